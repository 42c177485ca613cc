/*
 * Consent screen shown with the action bar hidden. A tappable "Privacy Policy" link points at the
 * app's custom-scheme URI. The Continue button records consent as "verified" = true in the default
 * shared preferences, starts SplashActivity and finishes this screen.
 */
package com.mivirix.rechargeplans;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicy extends AppCompatActivity {
    Typeface typeface;
    ActionBar actionBar;
    Button continueButton;
    TextView policyText;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.hide();

        typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        SpannableString title = new SpannableString("Privacy Policy");
        // Setting custom typeface to title
        title.setSpan(
                new ActionbarCus("", typeface), 0,
                title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The styled title is set while the bar is hidden, so it only appears if the bar is shown
        // later.
        actionBar.setTitle(title);

        continueButton = findViewById(R.id.continueB);
        policyText = findViewById(R.id.policytxt);
        policyText.setClickable(true);
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        policyText.setText(Html.fromHtml("<font>By clicking continue, you agree to our </font><a href=" +
                "\"com.mivirix.rechargeplans://\">Privacy Policy</a>"));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        continueButton.setTypeface(typeface);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes the flag synchronously, so it is stored before SplashActivity
                // starts.
                preferences.edit().putBoolean("verified",true).commit();
                Intent i = new Intent(PrivacyPolicy.this,SplashActivity.class);
                startActivity(i);
                // Finishing removes the consent screen from the back stack.
                finish();
            }
        });
    }
}
