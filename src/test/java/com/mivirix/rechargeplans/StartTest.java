/*
 * Checks the app's first screens under Robolectric: each test builds SplashActivity or
 * PrivacyPolicy with setup(), then inspects the default SharedPreferences, the activity intents
 * recorded by the application's shadow, the latest toast or dialog, and whether the screen is
 * finishing. Tests of start-up after consent first commit verified as true and then wait with
 * Host.runUntil, since the move to MainActivity comes after setup returns. The two tests that
 * change a static answer of the Play services shadows restore it in finally, so later tests see a
 * device with an ad ID and working Play services again.
 */
package com.mivirix.rechargeplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import playservices.ShadowAdvertisingIdClient;
import playservices.ShadowGoogleApiAvailability;

/** Jobs 1 to 3: launch, consent and start-up after consent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The only set-up difference from the no-network test below is Host.grantManifestPermissions,
     * so that call is what lets splash get past the connection toast.
     */
    @Test
    public void firstRunStoresKeysAndOpensConsent() throws Exception {
        Application app = Host.grantManifestPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertNotNull(prefs.getString("rplans_", null));
        assertNotNull(prefs.getString("listFragment", null));
        // getNextStartedActivity removes the intent it returns, so each later call in a test sees
        // the next one, or null when none is left.
        assertEquals(PrivacyPolicy.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkSplashToastsAndStays() {
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("Please Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void consentStoresVerifiedAndItsLinkOpensPolicy() {
        Application app = RuntimeEnvironment.getApplication();
        PrivacyPolicy consent = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        TextView link = consent.findViewById(R.id.policytxt);
        Spanned text = (Spanned) link.getText();
        // Invokes the first clickable span in the policy text as a tap would; if the text had no
        // span, [0] would throw before any assertion.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);

        // The link's intent is checked by its data URI, and the package manager resolves which
        // activity handles it, proving the manifest routes that scheme to Policy.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("com.mivirix.rechargeplans://"), view.getData());
        assertEquals(Policy.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // The link's intent was already taken above, so the next started activity now is the one
        // Continue opens.
        consent.findViewById(R.id.continueB).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("verified", false));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void afterConsentStartUpReportsTheDeviceAndOpensHome() throws Exception {
        Application app = Host.grantManifestPermissions();
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("in");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("verified", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();

        // A one-element array lets the lambda keep the intent, which must be saved at once because
        // getNextStartedActivity consumes it.
        Intent[] next = new Intent[1];
        Host.runUntil(null, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("in", prefs.getString("countrycode", null));
        // The lookup default is NA, so this passes only if some ID other than NA was stored; the
        // advertising ID shadow supplies a random UUID.
        assertNotEquals("NA", prefs.getString("adId", "NA"));
        // The default here is true, so passing proves false was actually written, matching the
        // shadow's fixed limit-ad-tracking answer.
        assertFalse(prefs.getBoolean("isLimitAdTrack", true));
        // Stored only when the back end accepted the SendUser token and answered.
        assertNotNull(prefs.getString("objectId", null));
    }

    @Test
    public void withoutAnAdIdStartUpStillOpensHome() throws Exception {
        Application app = Host.grantManifestPermissions();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("verified", true).commit();
        // The shadow's ID is static; it is saved here and put back in finally so later tests get
        // an ID again.
        String deviceAdId = ShadowAdvertisingIdClient.adId;
        ShadowAdvertisingIdClient.adId = null;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Waits for splash to finish rather than for an intent, leaving the started intent for
            // the assertion below to take.
            Host.runUntil(null, () -> splash.isFinishing());

            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertEquals("NA", prefs.getString("adId", null));
            assertNull(prefs.getString("objectId", null));
        } finally {
            ShadowAdvertisingIdClient.adId = deviceAdId;
        }
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShows() throws Exception {
        Application app = Host.grantManifestPermissions();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("verified", true).commit();
        ShadowGoogleApiAvailability.availability = ConnectionResult.SERVICE_INVALID;
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            // The dialog appears after setup returns, so the test waits for it; the asserts then
            // show splash neither moved on nor finished.
            Host.runUntil(null, () -> ShadowDialog.getLatestDialog() != null);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(splash.get().isFinishing());
        } finally {
            ShadowGoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        }
    }
}
