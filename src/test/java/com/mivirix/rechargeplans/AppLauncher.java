/*
 * Drives the app headlessly under Robolectric from a list of actions read from a system property,
 * keeping its own stack of ActivityControllers in place of the system's back stack. run starts
 * SplashActivity, then calls act and step for each action. step advances the main looper and waits
 * for AsyncTask's pool until things settle, pushing activities the app asked to start and popping
 * finished ones, then prints a report of the top screen. All actions, reports and the final
 * screenshot work on the top of the stack.
 */
package com.mivirix.rechargeplans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import playservices.ShadowGoogleApiAvailability;

/**
 * The host's part of starting the app, outside the default test run:
 * bash stubs/with-backend.sh mvn test -Dtest=AppLauncher -Dactions="tap:continueB pick:operator=1"
 * Actions: tap:ID (a view, or the link in a text), pick:ID=N (spinner or tab page), row:N (shown
 * list), drawer:ID (drawer item), back, up. -DplayServices=9 makes Play services unavailable. After each step it prints the top screen's visible
 * texts, new toasts, a showing dialog and intents no activity takes; the last screen goes to
 * target/screen.png (or -Dpng=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bottom to top; each controller is fully set up when pushed, and the last one is the current
     * screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Number of toasts already reported, so report prints a toast line only when a new one
     * appears.
     */
    private int toastsShown;

    @Test
    public void run() throws Exception {
        // The network's country and the manifest's install-time permissions, as the system gives them.
        ShadowGoogleApiAvailability.availability = Integer.getInteger("playServices", ConnectionResult.SUCCESS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The splash screen is pushed directly, so it is on the stack before the first step runs.
        start(new Intent(app, SplashActivity.class));
        step("start");
        String actions = System.getProperty("actions", "").trim();
        // An empty property gives no actions and only the start report; actions are split on any
        // run of whitespace.
        for (String action : actions.isEmpty() ? new String[0] : actions.split("\\s+")) {
            act(action);
            step(action);
        }
        // No screenshot is taken when every activity has finished.
        if (!stack.isEmpty()) savePng(new File(System.getProperty("png", "target/screen.png")));
    }

    private Activity top() {
        // Throws IndexOutOfBoundsException once the stack is empty.
        return stack.get(stack.size() - 1).get();
    }

    private void act(String action) {
        // Limit 2 keeps any further colons in the argument, so "tap:a:b" looks up the id "a:b".
        String[] parts = action.split(":", 2);
        Activity top = top();
        if (action.equals("back")) {
            // "back" and "up" are matched before parts[1] is read, since they have no argument.
            top.onBackPressed();
        } else if (action.equals("up")) {
            shadowOf(top).clickMenuItem(android.R.id.home);
        } else if (parts[0].equals("tap")) {
            View view = find(parts[1]);
            // The first ClickableSpan in a TextView's text is found so that a link inside text can
            // be tapped.
            ClickableSpan[] links = view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                    ? ((Spanned) ((TextView) view).getText()).getSpans(0, ((TextView) view).length(), ClickableSpan.class)
                    : new ClickableSpan[0];
            // The link is clicked only when the view has no click listener of its own; otherwise
            // the whole view is clicked.
            if (links.length > 0 && !view.hasOnClickListeners()) {
                links[0].onClick(view);
            } else {
                view.performClick();
            }
        } else if (parts[0].equals("pick")) {
            // "operator=1" gives id "operator" and position 1; an argument without "=" throws.
            String[] idAndPosition = parts[1].split("=");
            View view = find(idAndPosition[0]);
            int position = Integer.parseInt(idAndPosition[1]);
            // A ViewPager switches pages, while a Spinner or any other AdapterView changes its
            // selection.
            if (view instanceof ViewPager) {
                ((ViewPager) view).setCurrentItem(position);
            } else {
                ((AdapterView<?>) view).setSelection(position);
            }
        } else if (parts[0].equals("row")) {
            // The first on-screen ListView in the top window, so list pages of a pager that are
            // off to the side are skipped.
            ListView list = (ListView) first(top.getWindow().getDecorView(), ListView.class, true);
            int position = Integer.parseInt(parts[1]);
            // getChildAt takes an index among laid-out rows, so position 5 with first visible
            // position 3 uses child 2; a row that is not laid out gives a null view.
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        } else if (parts[0].equals("drawer")) {
            // Visibility is not required here, because a closed drawer is off-screen.
            NavigationView nav = (NavigationView) first(top.getWindow().getDecorView(), NavigationView.class, false);
            // The user opens the drawer first when it is closed.
            if (!onScreen(nav)) ((DrawerLayout) nav.getParent()).openDrawer(nav, false);
            // The item acts through its menu id, as a tap on that drawer entry would.
            nav.getMenu().performIdentifierAction(id(parts[1]), 0);
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private int id(String name) {
        // Falls back to platform ids such as "list" for android.R.id.list; if neither is found the
        // result is 0.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private View find(String name) {
        // A showing dialog is searched first, so its views win over views with the same id in the
        // activity.
        Dialog dialog = showingDialog();
        View view = dialog != null ? dialog.findViewById(id(name)) : null;
        view = view != null ? view : top().findViewById(id(name));
        if (view == null) throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
        return view;
    }

    private static View first(View view, Class<?> type, boolean visibleOnly) {
        // Depth-first and parent before children; a non-matching parent's children are still
        // searched even when the parent is off-screen.
        if (type.isInstance(view) && (!visibleOnly || onScreen(view))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), type, visibleOnly);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper, delayed posts and background tasks until nothing is left. */
    private void step(String name) throws InterruptedException {
        // The pool is inspected directly so that running or queued AsyncTask work counts as busy.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Ends after 20 quiet ticks in a row (2 seconds of looper time) or after 600 ticks (60
        // seconds) at most.
        for (int quiet = 0, i = 0; quiet < 20 && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A frame is drawn each tick, as a display would; drawing drives scroll animations.
            if (!stack.isEmpty()) draw(top().getWindow().getDecorView());
            // The single | makes both calls run every tick; with || a started activity would leave
            // finished ones on the stack until a later tick.
            boolean changed = startPending() | removeFinished();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = changed || busy ? 0 : quiet + 1;
            // A real sleep lets background threads progress, since idling the looper does not
            // advance them.
            if (busy) Thread.sleep(50);
        }
        report(name);
    }

    private boolean startPending() {
        boolean started = false;
        Intent intent;
        // Drains every start the app has requested since the last tick.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            // Implicit intents are resolved through the package manager; explicit ones keep their
            // component.
            ResolveInfo info = component == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
            if (info != null) component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            // Unresolved intents and intents aimed at other packages are only printed, because no
            // activity here can take them.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("intent no activity takes: " + describe(intent));
                continue;
            }
            start(intent.setComponent(component));
            started = true;
        }
        return started;
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The covered activity is paused and stopped first, as the system does; one that is
            // already finishing is left to removeFinished.
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean removeFinished() {
        boolean removed = false;
        // Walks from the top down, so removing an entry never shifts the indices still to be
        // visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            (wasTop ? controller.pause().stop() : controller).destroy();
            // The revealed activity is restarted and resumed unless it is finishing too, in which
            // case the next iteration removes it.
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).restart().resume();
            removed = true;
        }
        return removed;
    }

    private void report(String name) {
        System.out.println("== " + name + " -> " + (stack.isEmpty() ? "(no activity)" : top().getClass().getSimpleName()));
        if (!stack.isEmpty()) System.out.println("   screen: " + texts(top().getWindow().getDecorView(), new ArrayList<>()));
        // When several toasts appeared in one step, only the latest one's text is printed.
        if (shadowOf(app).getShownToasts().size() > toastsShown) {
            toastsShown = shadowOf(app).getShownToasts().size();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = showingDialog();
        if (dialog != null) System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recently created dialog is considered, and only while it is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Shown and not beside the screen, as pages of a pager and closed drawers are. */
    private static boolean onScreen(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // Only the horizontal position is checked. On a 1080-wide root, a pager page at x=1080 is
        // off-screen, and a closed drawer at x=-w with width w is too, because -w+w is not greater
        // than 0.
        return view.isShown() && xy[0] < view.getRootView().getWidth() && xy[0] + view.getWidth() > 0;
    }

    private static List<String> texts(View view, List<String> out) {
        // An off-screen view hides its whole subtree, so texts of other pager pages and closed
        // drawers are skipped.
        if (!onScreen(view)) return out;
        // Texts are collected parent-first in child order, which roughly follows the layout's
        // order on screen.
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        // Extras are listed by key; a nested Intent, such as a chooser's target, is described
        // recursively, and object arrays are printed element by element.
        for (String key : extras == null ? new ArrayList<String>() : new ArrayList<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(" ").append(key).append("=").append(value instanceof Intent ? describe((Intent) value)
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }

    private static Bitmap draw(View root) {
        // Sizes are clamped to at least 1 because createBitmap throws on a zero width or height,
        // which a view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void savePng(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = draw(root);
        Canvas canvas = new Canvas(bitmap);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // A half-transparent black layer (alpha 128) dims the activity before the dialog is
            // drawn on top.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog: on a 1080-wide root a 900-wide dialog is shifted 90 pixels
            // right.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
