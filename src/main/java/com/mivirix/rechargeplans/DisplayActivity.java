/*
 * Reads the operator, circle code and circle name from the launching Intent, sets a styled title
 * and starts PlansLoader. PlansLoader calls fetchPlans on a background thread; fetchPlans posts a
 * JSON request built from default SharedPreferences and the extras, and parses the "plans" array.
 * Back on the UI thread, the result is stored in the Mivirix application object and one ViewPager
 * tab is built per distinct plan category. The progressDialog field is shared by the loader's
 * onPreExecute and onPostExecute, and tests poll it to learn when loading has ended.
 */
package com.mivirix.rechargeplans;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the plans of the operator and circle chosen on MainActivity and shows one tab per plan
 * category, each a PlansFragment.
 */
public class DisplayActivity extends AppCompatActivity {
    static String sessionKey = "gI19rZZQk0";

    SharedPreferences prefs;
    ProgressDialog progressDialog;
    Typeface typeface;
    private String operator;
    private String circle;
    /**
     * The readable circle name from "selectedC", used in the title and in each tab's argument,
     * while circle holds the code sent in the request; for example "Delhi NCR" versus "DL".
     */
    private String selectedCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Called before PlansLoader starts, so any preference it writes is in place when
        // fetchPlans reads preferences.
        OfferDescription.saveOfferDescription(DisplayActivity.this);

        operator = getIntent().getStringExtra("operator");
        circle = getIntent().getStringExtra("circle");
        selectedCircle = getIntent().getStringExtra("selectedC");

        typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // For operator "Airtel" and circle name "Delhi NCR", the title reads "Airtel - Delhi NCR".
        SpannableString title = new SpannableString(operator + " - " + selectedCircle);
        // Setting custom typeface to title
        title.setSpan(new ActionbarCus("", typeface), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);

        // execute() runs onPreExecute at once on this thread, so the progress dialog is showing
        // before onCreate returns.
        new PlansLoader().execute();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, or null if hashing fails.
     */
    static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // %02x formats a negative byte as its unsigned value with two digits, so -1 gives "ff"
            // and 5 gives "05", and the result is always 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception exc) {
            exc.printStackTrace();
            // Callers get null instead of an exception.
            return null;
        }
    }

    /**
     * Posts the plans request with the fields and token of SplashActivity.sendUserData. Any
     * failure is logged and gives an empty list.
     */
    ArrayList<RechargePlan> fetchPlans() {
        ArrayList<RechargePlan> plans = new ArrayList<RechargePlan>();
        try {
            // Missing preferences fall back to "NA"; the same apikey and adId go into both the
            // body and the token.
            String apikey = prefs.getString("offerDesc", "NA");
            String adId = prefs.getString("adId", "NA");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("src", getPackageName());
            jsonObject.put("adid", adId);
            jsonObject.put("apikey", apikey);
            jsonObject.put("version", "1.0");
            jsonObject.put("apiname", "GetPlans");
            jsonObject.put("offername", "Recharge Plans");
            jsonObject.put("referrer", prefs.getString("referrer", "NA"));
            jsonObject.put("operator", operator);
            jsonObject.put("circle", circle);

            HttpURLConnection conn = (HttpURLConnection) new URL("https://backend.example/GetPlans").openConnection();
            // Connect and read each wait up to 60 seconds before failing into the catch below.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            // The token is the MD5 hex of the base64 of apikey+adId followed by the body text.
            // jsonObject is not changed between this toString and the one written below, so the
            // hashed text and the sent body match.
            String uEncodedToken = PlansFragment.base64Encode(apikey + adId);
            // If base64Encode gives null, the request goes out with no token header at all.
            if (uEncodedToken != null) {
                conn.setRequestProperty("token", md5Hex(uEncodedToken + jsonObject.toString()));
            }
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The body must be written and closed before getInputStream, which sends the request
            // and waits for the reply.
            dos.writeBytes(jsonObject.toString());
            dos.close();
            // The "\A" delimiter makes the whole reply one token. An empty reply, a non-JSON reply
            // or a missing "plans" key throws here and ends with an empty list.
            JSONArray array = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("plans");

            // The reply uses RechargePlan's field names; a missing field stays null.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                RechargePlan plan = new RechargePlan();
                plan.operator = item.optString("operator", null);
                plan.circle = item.optString("circle", null);
                plan.planType = item.optString("planType", null);
                plan.planCategory = item.optString("planCategory", null);
                plan.amount = item.optString("amount", null);
                plan.talktime = item.optString("talktime", null);
                plan.validity = item.optString("validity", null);
                plan.description = item.optString("description", null);
                plan.location = item.optString("location", null);
                // If a later item fails to parse, the plans already added are still returned.
                plans.add(plan);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return plans;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow finishes this screen and returns to the one below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches off the UI thread, then builds one tab per category in the order the plans come.
     */
    class PlansLoader extends AsyncTask<Void, Void, ArrayList<RechargePlan>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // It cannot be cancelled by the user, so only onPostExecute dismisses it.
            progressDialog = new ProgressDialog(DisplayActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ArrayList<RechargePlan> doInBackground(Void... params) {
            // Runs off the UI thread; fetchPlans never throws, so onPostExecute always gets a
            // list, possibly empty.
            return fetchPlans();
        }

        @Override
        protected void onPostExecute(ArrayList<RechargePlan> plans) {
            super.onPostExecute(plans);
            // Dismissed before anything else, so the dialog also closes when no plans came back.
            progressDialog.dismiss();
            ((Mivirix) getApplicationContext()).setPlans(plans);

            // Categories are kept in order of first appearance, without duplicates or nulls; for
            // example Unlimited, Unlimited, Data, Topup gives three tabs in that order.
            final ArrayList<String> categories = new ArrayList<String>();
            for (RechargePlan plan : plans) {
                if (plan.planCategory != null && !categories.contains(plan.planCategory)) {
                    categories.add(plan.planCategory);
                }
            }
            // With no categories the pager gets no adapter, so the TabLayout keeps zero tabs and
            // only the toast tells the user.
            if (categories.isEmpty()) {
                Toast.makeText(DisplayActivity.this, "No plans found. Please try again later.", Toast.LENGTH_LONG).show();
                return;
            }

            ViewPager pager = findViewById(R.id.pager);
            // With this behaviour only the visible page's fragment reaches the resumed state; the
            // others stop at started.
            pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                @Override
                public Fragment getItem(int position) {
                    // Each page gets one comma-joined string, for example "Unlimited,Airtel,Delhi
                    // NCR".
                    return PlansFragment.newInstance(categories.get(position) + "," + operator + "," + selectedCircle);
                }

                @Override
                public int getCount() {
                    return categories.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // Tab titles are the category names themselves.
                    return categories.get(position);
                }
            });
            ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        }
    }
}
