/*
 * Shows the privacy policy, read from the asset policy.txt. onCreate styles the headings bold and
 * the body texts regular, then starts PolicyLoader. Its onPreExecute shows a non-cancelable
 * progress dialog, doInBackground reads the file through readAsset, and onPostExecute splits the
 * text into sections, fills the body views and dismisses the dialog. The class also holds static
 * string pieces, one of which OfferDescription concatenates.
 */
package com.mivirix.rechargeplans;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

public class Policy extends AppCompatActivity {
    static String keyFragmentK = "PBX7K27qaHZnC6";
    static String keyFragmentL = "0waIcBay4mB";

    Typeface boldTypeface;
    Typeface regularTypeface;
    private ActionBar actionBar;

    TextView policyHeading;
    TextView contentText;
    TextView infoHeading;
    TextView infoText;
    TextView contactHeading;
    TextView contactText;
    TextView optOutHeading;
    TextView optOutText;

    TextView securityHeading;
    TextView securityText;

    SharedPreferences preferences;
    ProgressDialog progressDialog;

    /**
     * Charset used to decode the policy asset.
     */
    Charset utf8 = Charset.forName("UTF-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        regularTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Bold.ttf");
        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        SpannableString title = new SpannableString("Privacy Policy");


        // Setting custom typeface to title
        title.setSpan(
                new ActionbarCus("", regularTypeface), 0,
                title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);

        policyHeading = findViewById(R.id.policy);
        policyHeading.setTypeface(boldTypeface);

        contentText = findViewById(R.id.content);
        contentText.setTypeface(regularTypeface);

        infoHeading = findViewById(R.id.info);

        infoHeading.setTypeface(boldTypeface);

        infoText = findViewById(R.id.info1);

        infoText.setTypeface(regularTypeface);

        contactHeading = findViewById(R.id.contact);
        contactHeading.setTypeface(boldTypeface);

        contactText = findViewById(R.id.contact1);

        contactText.setTypeface(regularTypeface);

        optOutHeading = findViewById(R.id.optout);

        optOutHeading.setTypeface(boldTypeface);

        optOutText = findViewById(R.id.optout1);

        optOutText.setTypeface(regularTypeface);

        securityHeading = findViewById(R.id.security);

        securityHeading.setTypeface(boldTypeface);

        securityText = findViewById(R.id.security1);

        securityText.setTypeface(regularTypeface);

        try {
            new PolicyLoader().execute();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }

    }

    /**
     * Reads the asset line by line through an 8192-char buffer and appends "\n" after every line,
     * so any line endings come out as "\n" and non-empty text ends with one. On an IOException it
     * prints the trace and returns what was read so far, possibly an empty string, so it does not
     * return null.
     */
    public String readAsset(Context context, String fileName) {
        String file_contents = "";
        try {
            InputStream stream = context.getAssets().open(fileName);

            BufferedReader in = new BufferedReader(new InputStreamReader(stream, utf8), 8192);
            String line;

            while ((line = in.readLine()) != null) {
                file_contents += line;
                file_contents += "\n";
            }
            in.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return file_contents;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class that writes straight into Policy's text views and progressDialog. It must start
     * after those views are looked up in onCreate.
     */
    class PolicyLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Stays null only if readAsset throws an unchecked exception. In that case no text is
            // set and only the dialog is dismissed.
            String result = null;
            try {
                result = readAsset(Policy.this, "policy.txt");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s != null) {

                // Only the even sections 0, 2, 4, 6 and 8 are read, so the text needs at least
                // nine "&&"-separated parts. Section 2 needs at least eight "seperate" parts and
                // section 8 at least two, or indexing throws. For example, "A&&x&&B" splits into
                // ["A","x","B"].
                String[] sections = s.split("&&");
                String[] infoA = sections[2].split("seperate");
                String opt = sections[4];
                String security = sections[6];
                String[] contact = sections[8].split("seperate");

                contentText.setText(sections[0]);
                // Joins info parts 0 to 7 with a line separator after each one. Any part from
                // index 8 on is dropped.
                infoText.setText(infoA[0] + System.getProperty("line.separator") + infoA[1] + System.getProperty("line.separator") + infoA[2] + System.getProperty("line.separator") + infoA[3] + System.getProperty("line.separator") + infoA[4] + System.getProperty("line.separator") + infoA[5] + System.getProperty("line.separator") + infoA[6] + System.getProperty("line.separator") + infoA[7] + System.getProperty("line.separator"));
                optOutText.setText(opt);
                securityText.setText(security);
                // Shows the first two contact parts on separate lines.
                contactText.setText(contact[0] + System.getProperty("line.separator") + contact[1]);

            }
            // Dismissed whether or not text was loaded. Any exception from dismissing is caught
            // and printed.
            try {
                progressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Policy.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
