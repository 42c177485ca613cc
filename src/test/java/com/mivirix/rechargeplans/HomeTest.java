/*
 * Robolectric tests of MainActivity: the search validation and the intent it starts, the drawer's
 * first-launch opening and its menu items, and an app-flow event reaching the back end. Each test
 * first grants the manifest permissions through Host, then uses Host.runUntil to let time, frames
 * and background work proceed until the awaited state appears. Started activities are read from
 * the shadow application, not launched.
 */
package com.mivirix.rechargeplans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 8 and 9: the search, the drawer and the app-flow reports. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void searchNeedsBothChoicesThenOpensPlansWithTheCircleCode() throws Exception {
        Application app = Host.grantManifestPermissions();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) home.findViewById(R.id.operator)).setSelection(1);
        // With only an operator chosen, the search is refused with a toast and no activity is
        // started.
        home.findViewById(R.id.plansSearch).performClick();
        assertEquals("Select your operator name and circle.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((Spinner) home.findViewById(R.id.circle)).setSelection(5);
        // With operator position 1 and circle position 5 chosen, the search starts DisplayActivity
        // carrying the circle code in "circle" and the readable name in "selectedC".
        home.findViewById(R.id.plansSearch).performClick();
        Intent plans = shadowOf(app).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("Airtel", plans.getStringExtra("operator"));
        assertEquals("DL", plans.getStringExtra("circle"));
        assertEquals("Delhi NCR", plans.getStringExtra("selectedC"));
    }

    @Test
    public void drawerOpensOnceAndEachItemDoesItsJob() throws Exception {
        Application app = Host.grantManifestPermissions();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // On the first MainActivity the drawer opens on its own; runUntil gives the open animation
        // frames to run.
        Host.runUntil(home, () -> drawer.isDrawerOpen(Gravity.START));
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back closes the open drawer instead of finishing the activity.
        home.onBackPressed();
        Host.runUntil(home, () -> !drawer.isDrawerVisible(Gravity.START));
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        assertFalse(home.isFinishing());

        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.rate, 0);
        assertEquals("market://details?id=com.mivirix.rechargeplans", shadowOf(app).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.feedback, 0);
        // Feedback starts a chooser, so the email intent is read from its EXTRA_INTENT.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        menu.performIdentifierAction(R.id.privacy, 0);
        assertEquals(Policy.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.disclaimer, 0);
        // The disclaimer dialog appears only after the looper has run.
        Host.runUntil(home, () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A second instance in the same test must not open the drawer, so the opening depends on
        // state kept beyond the first instance; here runUntil runs all its ticks because the
        // condition never holds.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout second = again.findViewById(R.id.drawer_layout);
        Host.runUntil(again, () -> second.isDrawerOpen(Gravity.START));
        assertFalse(second.isDrawerOpen(Gravity.START));
    }

    @Test
    public void feedbackEventReachesTheFlowBackEndWithItsCode() throws Exception {
        Host.grantManifestPermissions();
        // A SplashActivity built but not created serves only as a Context for storing the
        // "rplans_" value before MainActivity starts.
        ActionbarCus.saveRechargeKey(Robolectric.buildActivity(SplashActivity.class).get());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken before the tap, so any change in the stored events comes from the feedback event.
        String before = Host.storedEvents();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.feedback, 0);

        // A one-element array lets the lambda keep the last reading, which a local variable
        // captured by the lambda could not.
        String[] after = new String[1];
        // A null screen means no frames are drawn; only time and background work move on.
        Host.runUntil(null, () -> {
            try {
                return !(after[0] = Host.storedEvents()).equals(before);
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so network errors are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        // Starts two characters before the old text's end; with an old reply of "[]" the whole new
        // reply is kept, and an old reply shorter than two characters would throw.
        String event = after[0].substring(before.length() - 2);
        assertTrue(event, event.contains("\"button_cd\":\"Feedback_MA_RP\""));
        assertTrue(event, event.contains("\"button_name\":\"Feedback\""));
    }
}
