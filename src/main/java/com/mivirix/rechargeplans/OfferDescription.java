/*
 * Shows one plan's details, all taken from intent extras: price, validity, talktime, description,
 * and a "service,circle" title in the action bar. Price and talktime get the rupee string resource
 * as a prefix and are drawn in an icon font. The validity label and value are hidden when no
 * validity extra is present. The Up button finishes the activity. A static helper also joins
 * string pieces kept on several classes and writes them to the default shared preferences.
 */
package com.mivirix.rechargeplans;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class OfferDescription extends AppCompatActivity  {
    private TextView priceText;
    private TextView talktimeText;
    private TextView validityText;
    private TextView validityLabel;
    private View validityDivider;
    private TextView descriptionText;
    private String price;
    private String validity;
    private String talktime;
    private String description;
    private String service;

    private String circle;
    private ActionBar actionBar;


    SharedPreferences preferences;
    /**
     * Read from the "k1" extra. The activity must be started with extras, because getExtras() is
     * dereferenced without a null check.
     */
    int clickCount;
    static String keyFragmentM = "VgPwfgOGD4qpOu";
    static String keyFragmentN = "eXO7S78s";

    /**
     * Concatenates four static strings, in the order Policy, PlansFragment, DisplayActivity, then
     * this class, and writes the result under "offerDesc" synchronously with commit. The stored
     * value depends on DisplayActivity.sessionKey at the moment of the call.
     */
    static void saveOfferDescription(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("offerDesc", Policy.keyFragmentL+PlansFragment.keyPartOne+DisplayActivity.sessionKey+keyFragmentN).commit();
    }

    Typeface boldTypeface;
    Typeface regularTypeface;
    boolean paused = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.description);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        clickCount = getIntent().getExtras().getInt("k1");
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        boldTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");

        // The same tx2 view is fetched again below as validityLabel, so hiding that label also
        // hides this title.
        TextView validityTitle = findViewById(R.id.tx2);
        validityTitle.setText("Validity");
        validityTitle.setTypeface(boldTypeface);

        TextView talktimeTitle = findViewById(R.id.tx4);
        talktimeTitle.setText("Talktime");
        talktimeTitle.setTypeface(boldTypeface);

        price = getIntent().getExtras().getString("price");
        validity = getIntent().getExtras().getString("validity");
        talktime = getIntent().getExtras().getString("talktime");
        description = getIntent().getExtras().getString("description");
        service = getIntent().getExtras().getString("service");
        circle = getIntent().getExtras().getString("circle");

        SpannableString title = new SpannableString(service + "," + circle);

        // Setting custom boldTypeface to title
        title.setSpan(
                new ActionbarCus("", boldTypeface), 0,
                title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        actionBar.setTitle(title);


        // The icon font is applied to price and talktime so the R.string.rs prefix renders. It
        // overrides the regular typeface set on talktimeText just before.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "Rupee_Foradian.ttf");
        priceText = findViewById(R.id.tx1);
        validityLabel = findViewById(R.id.tx2);
        validityText = findViewById(R.id.tx3);
        talktimeText = findViewById(R.id.tx5);

        talktimeText.setTypeface(regularTypeface);

        // For example, a price extra of "199" shows as the rs string, a space, then 199.
        priceText.setText(getResources().getString(R.string.rs) + " " + price);
        priceText.setTypeface(iconFont);

        // INVISIBLE rather than GONE keeps the space these views take, so the layout below does
        // not shift.
        if (validity != null) {
            validityText.setText(validity);
        } else {
            validityText.setVisibility(View.INVISIBLE);
            validityLabel.setVisibility(View.INVISIBLE);
            // the divider view is never looked up, so it may be null here
            if (validityDivider != null) {
                validityDivider.setVisibility(View.INVISIBLE);
            }

        }
        talktimeText.setText(getResources().getString(R.string.rs) + " " + talktime);
        talktimeText.setTypeface(iconFont);

        descriptionText = findViewById(R.id.tx6);
        descriptionText.setText(description);
        descriptionText.setTypeface(regularTypeface);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow in the action bar simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
