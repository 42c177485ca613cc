/*
 * Home screen where the user picks an operator and a circle from two spinners and starts a plan
 * search, with a navigation drawer for rating, feedback, the privacy policy and a disclaimer.
 * onCreate sets up the toolbar, drawer toggle, menu fonts and search button. The search button
 * checks both selections and connectivity, logs an event through AppFlowTask, and sends the
 * operator name, circle code and circle label to DisplayActivity as extras. Each drawer entry logs
 * its own event the same way, then acts and closes the drawer. The flag drawerOpenPending on the
 * Mivirix application object makes the drawer open only on the first creation after the process
 * starts.
 */
package com.mivirix.rechargeplans;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    AppBarLayout appBarLayout;
    Toolbar toolbar;
    ProgressDialog progressDialog;
    /**
     * Circle codes from R.array.cir, indexed by the circle spinner's selected position, so their
     * order must match the spinner's entries one for one.
     */
    private String[] circles;
    private AppCompatSpinner operatorSpinner;
    private AppCompatSpinner circleSpinner;
    private Button plansSearchButton;

    String disclaimerText = "Complete information available in this app has been collected from the respective official websites. We are not responsible for the accuracy of the information listed in the app. We advice you also verify the respective information on official websites or please contact respective operator. ";
    private ActionBar actionBar;
    private SharedPreferences preferences;

    Typeface typeface;
    /**
     * True between onPause and onResume.
     */
    boolean paused = false;

    /**
     * Wraps the title, message and button label in a SpannableString each and spans the whole text
     * with ActionbarCus carrying the typeface, so typeface must already be loaded by onCreate. The
     * dialog is not cancelable, so back and outside taps do nothing. The only way out is the Ok
     * button, whose null listener still dismisses the dialog.
     */
    void showDisclaimer() {
        SpannableString disclaimer = new SpannableString(disclaimerText);
        SpannableString disclaimerTitle = new SpannableString("Disclaimer");
        SpannableString btnText = new SpannableString("Ok");
        // Setting custom typeface to message, title and button
        disclaimer.setSpan(
                new ActionbarCus("", typeface), 0,
                disclaimer.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        disclaimerTitle.setSpan(
                new ActionbarCus("", typeface), 0,
                disclaimerTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        btnText.setSpan(
                new ActionbarCus("", typeface), 0,
                btnText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder disclaimerDialog = new AlertDialog.Builder(MainActivity.this);

        disclaimerDialog.setTitle(disclaimerTitle).setCancelable(false);
        disclaimerDialog
                .setMessage(disclaimer)
                .setPositiveButton(btnText, null).show();
    }

    /**
     * Returns false when ACCESS_NETWORK_STATE is denied or no ConnectivityManager is available.
     * Otherwise it returns true as soon as any reported network is CONNECTED. A null array, or no
     * connected entry, gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        int accessNetworkState = context
                .checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        if (accessNetworkState == PackageManager.PERMISSION_DENIED) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo[] info = cm.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Every case starts an AppFlowTask on the thread pool with four strings: this class's simple
     * name, a label, the current time in milliseconds as text, and an event tag. Errors from
     * starting it are caught and printed, so the menu action still runs. Returning false leaves
     * the tapped item unmarked as the selected one.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.rate:
                try {
                    AppFlowTask task = new AppFlowTask(this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), "Rate App", System.currentTimeMillis() + "", "RateApp_MA_RP");

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // Opens the app's store page through the market: scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivirix.rechargeplans"));
                startActivity(intent);
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);

                break;
            case R.id.feedback:
                try {
                    AppFlowTask task = new AppFlowTask(this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), "Feedback", System.currentTimeMillis() + "", "Feedback_MA_RP");

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // ACTION_SEND wrapped in a chooser, so the user picks the mail client each time,
                // with the address and subject prefilled.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");

                startActivity(Intent.createChooser(emailIntent, "Choose your email client"));
                DrawerLayout drawer1 = findViewById(R.id.drawer_layout);
                drawer1.closeDrawer(Gravity.START);

                break;

            case R.id.privacy:
                try {
                    AppFlowTask task = new AppFlowTask(this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), "Privacy Policy", System.currentTimeMillis() + "", "PrivacyPolicy_MA_RP");

                } catch (Exception e) {
                    e.printStackTrace();

                }
                Intent intent1 = new Intent(MainActivity.this, Policy.class);
                startActivity(intent1);
                DrawerLayout drawer2 = findViewById(R.id.drawer_layout);
                drawer2.closeDrawer(Gravity.START);

                break;
            case R.id.disclaimer:
                try {
                    AppFlowTask task = new AppFlowTask(this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), "Disclaimer", System.currentTimeMillis() + "", "Disclaimer_MA_RP");

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // The drawer's close call comes first, and the dialog is posted 300 ms later on
                // the main thread rather than shown at once.
                DrawerLayout drawer3 = findViewById(R.id.drawer_layout);
                drawer3.closeDrawer(Gravity.START);
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDisclaimer();

                        }
                    }, 300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return false;
    }

    /**
     * When the drawer is open, back only closes it. When it is closed, back falls through to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        appBarLayout = findViewById(R.id.appBar);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Loaded once and reused for the title, the drawer menu, the info text, the search button
        // and the disclaimer dialog.
        typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        actionBar = getSupportActionBar();
        SpannableString title = new SpannableString("Recharge Plans");



        // Setting custom typeface to title
        title.setSpan(
                new ActionbarCus("", typeface), 0,
                title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar.setTitle(title);


        TextView textView = findViewById(R.id.textInfo);

        textView.setText("Mobile Recharge Plans Details");
        textView.setTypeface(typeface);



        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(MainActivity.this);
        Menu menu = navigationView.getMenu();
        // Walks only the top-level items of the drawer menu and replaces each title with a copy
        // spanned in the custom typeface.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            //for applying a font to subMenu ...
            SpannableString newTitle = new SpannableString(item.getTitle());
            newTitle.setSpan(new ActionbarCus("", typeface), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(newTitle);
        }
        // The drawer opens 800 ms after the check. The flag is cleared right away, so later
        // recreations in the same process, such as after a rotation, do not open it again.
        if (((Mivirix) getApplicationContext()).drawerOpenPending) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    drawer.openDrawer(GravityCompat.START);
                }
            }, 800);
            ((Mivirix) getApplicationContext()).drawerOpenPending = false;
        }

        circles = getResources().getStringArray(R.array.cir);

        operatorSpinner = findViewById(R.id.operator);
        circleSpinner = findViewById(R.id.circle);
        plansSearchButton = findViewById(R.id.plansSearch);

        plansSearchButton.setTypeface(typeface);
        plansSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The operator is read as displayed text, while the circle code comes from circles
                // at the spinner's position. For example, position 0 maps to circles[0], which
                // must equal "Select Circle" for the placeholder check below to catch an unchosen
                // circle.
                String operatorName = operatorSpinner.getSelectedItem().toString();
                String circleCode = circles[circleSpinner.getSelectedItemPosition()];

                String circleName = circleSpinner.getSelectedItem().toString();

                // If either spinner still shows its placeholder, a toast asks for both choices and
                // nothing else happens.
                if (operatorName.equals("Select Operator Name") || circleCode.equals("Select Circle")) {
                    Toast.makeText(MainActivity.this, "Select your operator name and circle.", Toast.LENGTH_SHORT).show();
                } else {

                    // The connectivity check runs before logging and navigation. The early return
                    // leaves the user on this screen.
                    if (!isNetworkAvailable(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, "Please check your network connection and try again", Toast.LENGTH_LONG).show();
                        return;
                    }

                    try {
                        AppFlowTask task = new AppFlowTask(MainActivity.this);
                        // The event label is the search button's current text.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class.getSimpleName(), plansSearchButton.getText().toString(), System.currentTimeMillis() + "", "Search_MA_RP");

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // Passes the operator name under "operator", the circle code under "circle"
                    // and the circle's display label under "selectedC".
                    Intent intent = new Intent(MainActivity.this, DisplayActivity.class);
                    intent.putExtra("operator", operatorName);
                    intent.putExtra("circle", circleCode);
                    intent.putExtra("selectedC", circleName);
                    startActivity(intent);
                }
            }
        });


        // Built once here as non-cancelable, with a "Loading..." message.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");


    }


    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }
}
