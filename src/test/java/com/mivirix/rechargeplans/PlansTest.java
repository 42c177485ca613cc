/*
 * Robolectric tests of the plans screen, a plan's detail screen and the privacy policy screen.
 * showPlans launches DisplayActivity with the three extras MainActivity sends and waits through
 * Host.runUntil until loading has ended. The tests then check tabs, list rows, the detail texts
 * built from a row or from a hand-made Intent, and the up button finishing each screen.
 */
package com.mivirix.rechargeplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 7: the plans of a pair, a plan's details and the privacy policy screen. */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {

    /**
     * circle is the code sent in the request, while circleName is what the title shows.
     */
    private static DisplayActivity showPlans(String operator, String circle, String circleName) throws Exception {
        Application app = Host.grantManifestPermissions();
        Intent intent = new Intent(app, DisplayActivity.class)
                .putExtra("operator", operator).putExtra("circle", circle).putExtra("selectedC", circleName);
        DisplayActivity plans = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        // getPlans is set only in onPostExecute and progressDialog only in onPreExecute; requiring
        // both, plus a dismissed dialog, means the whole load has finished, even with an empty
        // result.
        Host.runUntil(plans, () -> ((Mivirix) app).getPlans() != null && plans.progressDialog != null && !plans.progressDialog.isShowing());
        return plans;
    }

    @Test
    public void plansOfThePairShowAsOneTabACategory() throws Exception {
        DisplayActivity plans = showPlans("Airtel", "DL", "Delhi NCR");
        TabLayout tabs = plans.findViewById(R.id.tabs);
        // The reply for this pair has three distinct categories, with "Unlimited" first and
        // "Topup" third in order of first appearance.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Unlimited", tabs.getTabAt(0).getText());
        assertEquals("Topup", tabs.getTabAt(2).getText());
        assertEquals("Airtel - Delhi NCR", plans.getSupportActionBar().getTitle().toString());
        // The first fragment is the first tab's page, the only one resumed and holding its list.
        ListView list = plans.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listview);
        assertEquals(2, list.getCount());
        // The amount is shown with a rupee prefix.
        assertEquals("₹ 299", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tx1)).getText().toString());
    }

    @Test
    public void aRowOpensItsPlanDetails() throws Exception {
        DisplayActivity plans = showPlans("Airtel", "DL", "Delhi NCR");
        ListView list = plans.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listview);
        // The second row, position 1, opens OfferDescription with that plan's details.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(plans.getApplication()).getNextStartedActivity();
        assertEquals(OfferDescription.class.getName(), details.getComponent().getClassName());

        OfferDescription offer = Robolectric.buildActivity(OfferDescription.class, details).setup().get();
        assertEquals("₹ 719", ((TextView) offer.findViewById(R.id.tx1)).getText().toString());
        assertEquals("84 Days", ((TextView) offer.findViewById(R.id.tx3)).getText().toString());
        assertEquals("₹ 0", ((TextView) offer.findViewById(R.id.tx5)).getText().toString());
        assertEquals("Unlimited calls, 1.5GB/day, 100 SMS/day", ((TextView) offer.findViewById(R.id.tx6)).getText().toString());
        // The details title joins operator and circle name with a comma and no spaces.
        assertEquals("Airtel,Delhi NCR", offer.getSupportActionBar().getTitle().toString());
        shadowOf(offer).clickMenuItem(android.R.id.home);
        assertTrue(offer.isFinishing());
    }

    @Test
    public void detailsWithoutValidityHideTheValidity() {
        // No "validity" extra is given, so the screen must hide the validity label and value
        // rather than show them empty.
        Intent details = new Intent().putExtra("price", "50").putExtra("talktime", "39.37").putExtra("service", "BSNL").putExtra("circle", "Karnataka");
        OfferDescription offer = Robolectric.buildActivity(OfferDescription.class, details).setup().get();
        assertEquals(View.INVISIBLE, offer.findViewById(R.id.tx2).getVisibility());
        assertEquals(View.INVISIBLE, offer.findViewById(R.id.tx3).getVisibility());
        assertEquals("₹ 50", ((TextView) offer.findViewById(R.id.tx1)).getText().toString());
    }

    @Test
    public void aPairWithoutPlansGivesAToastAndNoTabs() throws Exception {
        // This pair has no plans in the reply, so the loader shows the toast and the pager gets no
        // adapter.
        DisplayActivity plans = showPlans("Vi", "AP", "Andhra Pradesh");
        assertEquals(0, ((TabLayout) plans.findViewById(R.id.tabs)).getTabCount());
        assertEquals("No plans found. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyFillsItsSectionsFromTheAsset() throws Exception {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        // Waits until contact1 has text before reading any section.
        Host.runUntil(policy, () -> ((TextView) policy.findViewById(R.id.contact1)).length() > 0);
        String info = ((TextView) policy.findViewById(R.id.info1)).getText().toString();
        // The info section has eight lines, split on the platform line separator.
        assertEquals(8, info.split(System.getProperty("line.separator")).length);
        assertTrue(((TextView) policy.findViewById(R.id.contact1)).getText().toString().contains("feedback@mail.example"));
        assertTrue(((TextView) policy.findViewById(R.id.security1)).length() > 0);
        shadowOf(policy).clickMenuItem(android.R.id.home);
        assertTrue(policy.isFinishing());
    }
}
