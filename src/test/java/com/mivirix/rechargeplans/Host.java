/*
 * Static helpers shared by the tests: grant all manifest permissions, advance the main looper
 * while drawing frames until a condition holds, and read the stored AppFlow events over HTTP as
 * one line of text.
 */
package com.mivirix.rechargeplans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the device gives the app in the tests: permissions, time, frames and the back end. */
final class Host {
    /**
     * Private so that only the static helpers are used.
     */
    private Host() {
    }

    static Application grantManifestPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so runtime permission checks in the app
        // pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        return app;
    }

    /** Lets time, background tasks and frames of the given screen run until the condition holds. */
    static void runUntil(Activity screen, BooleanSupplier condition) throws InterruptedException {
        // At most 300 ticks of 100 ms of looper time, 30 seconds in all; if the condition never
        // holds it returns quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drawing a 320x480 frame each tick lets animations that advance on draw make
            // progress.
            if (screen != null) screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
            // A short real sleep lets AsyncTask and network threads progress between ticks.
            Thread.sleep(20);
        }
    }

    /** The AppFlow events the back end's stand-in has stored. */
    static String storedEvents() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://flow.backend.example/parse/classes/AppFlow").openConnection();
        conn.setRequestProperty("X-Parse-Application-Id", "test");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            // Only the first line is returned, so a reply spread over several lines would be cut
            // off.
            return in.readLine();
        }
    }
}
