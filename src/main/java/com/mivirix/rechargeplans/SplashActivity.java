/*
 * Launch screen that decides which screen comes next. onCreate calls ActionbarCus.saveRechargeKey
 * and PlansFragment.storeListKey. It then stops at a toast without a network, sends users without
 * the "verified" flag to PrivacyPolicy, or else starts Mobile Ads, saves the network country and
 * runs AdIdFetchTask. That task stores the advertising ID and posts it through sendUserData on a
 * worker thread, then on the main thread either loads an interstitial or handles missing Play
 * services. The interstitial callbacks and the paused flag decide when MainActivity starts, and
 * onActivityResult reruns the fetch after the Play services dialog.
 */
package com.mivirix.rechargeplans;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SplashActivity extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * Holds the loaded ad between onAdLoaded and show, and is set back to null once the ad fails
     * or is dismissed.
     */
    InterstitialAd interstitialAd;
    /**
     * Set by onPause and cleared by onResume; a loaded ad is shown only while it is false.
     */
    boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        try {
            // Failures here are printed and do not stop the launch.
            ActionbarCus.saveRechargeKey(SplashActivity.this);
        } catch(Exception exc) {
            exc.printStackTrace();
        }

        // Commits the "listFragment" key synchronously before AdIdFetchTask can start, because
        // sendUserData reads it for both the body and the token.
        PlansFragment.storeListKey(SplashActivity.this);

        getSupportActionBar().hide();


        // Without a connected network only a toast appears; no next screen is started and the
        // splash stays open.
        if (!isNetworkAvailable(SplashActivity.this)) {
            Toast.makeText(SplashActivity.this, "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();


        } else {
            // The default false routes to PrivacyPolicy.
            boolean verified = prefs.getBoolean("verified", false);

            if (verified) {

                // Initialization runs asynchronously, and test devices are configured only in its
                // completion callback.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        configureTestDevices();
                    }
                });

                try {
                    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // The network country code is stored under "countrycode"; a null result leaves
                    // any earlier value in place.
                    String cty = manager.getNetworkCountryIso();

                    if (cty != null) {
                        prefs.edit().putString("countrycode", cty).commit();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                // The ad ID is read off the main thread, since
                // AdvertisingIdClient.getAdvertisingIdInfo blocks and refuses to run on it.
                new AdIdFetchTask().execute();
            } else {
                startActivity(new Intent(SplashActivity.this, PrivacyPolicy.class));
                finish();
            }
        }
    }

    /**
     * Reads the advertising ID in the background. Back on the main thread, it picks the next step
     * from whether an ID was obtained.
     */
    private class AdIdFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String adId = null;
            try {
                // When Play services are unavailable, nothing is stored or sent and null is
                // returned.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SplashActivity.this) == ConnectionResult.SUCCESS) {
                    adId = AdvertisingIdClient.getAdvertisingIdInfo(SplashActivity.this).getId();
                    // The ID info is requested a second time for the limit flag, and both calls
                    // block the worker thread.
                    boolean isLimitAdTrackingEnabled = AdvertisingIdClient.getAdvertisingIdInfo(SplashActivity.this).isLimitAdTrackingEnabled();

                    // A null ID is recorded as "NA" with limit tracking true; "NA" is the same
                    // default AppFlowTask uses for a missing ID.
                    if (adId != null) {
                        prefs.edit().putString("adId", adId).commit();
                        prefs.edit().putBoolean("isLimitAdTrack", isLimitAdTrackingEnabled).commit();
                    } else {
                        prefs.edit().putString("adId", "NA").commit();
                        prefs.edit().putBoolean("isLimitAdTrack", true).commit();
                    }

                    if (adId != null) {
                        // Only a real ID is posted. sendUserData runs on this worker thread, so
                        // the ad load waits for its network round trip.
                        sendUserData(adId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception after the ID was read still returns it, so onPostExecute may load an
            // ad even if storing or sending failed.
            return adId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String adId) {
            super.onPostExecute(adId);
            if (adId != null) {
                loadInterstitialAd();
            } else {
                try {
                    // Availability is checked again to tell why no ID came back.
                    int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SplashActivity.this);
                    if (errorCode == ConnectionResult.SUCCESS) {
                        // Play services are available but no ID was read: MainActivity opens
                        // without an ad.
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
                        // Request code 123 ties the dialog's result to onActivityResult, which
                        // restarts this task. Cancelling only shows a toast and leaves the splash
                        // open.
                        GoogleApiAvailability.getInstance().getErrorDialog(SplashActivity.this, errorCode, 123, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Toast.makeText(SplashActivity.this, "Missing Google Play services", Toast.LENGTH_SHORT).show();
                            }
                        }).show();
                    } else {
                        // An unresolvable error closes the splash without opening another screen.
                        finish();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Load failure (after 500 ms), dismissal, a failure to show, a paused screen and an exception
     * while showing each lead on to MainActivity.
     */
    private void loadInterstitialAd() {
        // Loading is asynchronous; the callbacks below arrive on the main thread and decide when
        // MainActivity starts.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                interstitialAd = null;

                // new Handler() binds to this thread's Looper, so the delayed start runs on the
                // main thread 500 ms after the failure.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 500);
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;

                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        interstitialAd = null;

                        // MainActivity is started at once while finish waits 500 ms, so the splash
                        // closes after the next screen has begun.
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        interstitialAd = null;

                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                try {
                    // If the activity was paused while the ad loaded, the ad is dropped and
                    // MainActivity opens directly.
                    if (!paused) {
                        interstitialAd.show(SplashActivity.this);
                    } else {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();

                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                }
            }
        });
    }

    private void configureTestDevices() {
        // These IDs are passed as written to RequestConfiguration, and the setting applies to ad
        // requests made after it is set.
        List<String> testDevices = Arrays.asList("9B0BB6412E89B1536468E25A352EF13F", "F696803CD8D04DFB0D533EE275661CF3");
        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    /**
     * Lines are joined without separators. An IOException returns what was read so far, and the
     * reader is closed in the finally block.
     */
    private String readStream(InputStream is) {
        BufferedReader rd = null;
        StringBuilder sb = new StringBuilder();
        String s = null;
        try {
            rd = new BufferedReader(new InputStreamReader(is));
            while ((s = rd.readLine()) != null) {
                sb.append(s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rd != null)
                    rd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    void sendUserData(String adId) {
        try {
            // The body names the package, ad ID, stored key, referrer and fixed labels; missing
            // preferences become "NA".
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("src", getPackageName());
            jsonObject.put("adid", adId);
            jsonObject.put("apikey", prefs.getString("listFragment", "NA"));
            jsonObject.put("version", "1.0");
            jsonObject.put("apiname", "SendUser");
            jsonObject.put("offername", "Recharge Plans");
            jsonObject.put("referrer", prefs.getString("referrer", "NA"));

            URL url = new URL("https://backend.example/SendUser");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            // The token input is the Base64 of the stored key followed by the ad ID, joined with
            // the same JSON text that is written as the body, and passed to
            // DisplayActivity.md5Hex. If Base64 encoding returns null, the request goes out
            // without a token header.
            String uEncodedToken = PlansFragment.base64Encode(prefs.getString("listFragment", "NA") + adId);
            String encodedToken = null;

            if (uEncodedToken != null) {
                encodedToken = DisplayActivity.md5Hex(uEncodedToken + jsonObject.toString());
            }

            if (encodedToken != null) {
                conn.setRequestProperty("token", encodedToken);
            }

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(jsonObject.toString());
            dos.flush();
            dos.close();
            conn.connect();
            // An error status makes getInputStream throw, so the outer catch skips the objectId
            // step.
            conn.getResponseCode();
            String responseJsonString = readStream(conn.getInputStream());

            try {
                // A reply without a string objectId throws here and leaves any earlier stored
                // objectId unchanged.
                JSONObject responseJsonObject = new JSONObject(responseJsonString);
                String objectId = responseJsonObject.getString("objectId");

                prefs.edit().putString("objectId", objectId).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }

    /**
     * Returns false when network-state permission is denied or no ConnectivityManager exists.
     * Otherwise it returns true as soon as any network reports CONNECTED, for example mobile data
     * up with Wi-Fi off.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 matches the request code given to the Play services error dialog. Its return reruns
        // the ID fetch whatever resultCode is, and other codes are ignored.
        switch (requestCode) {
            case 123:
                new AdIdFetchTask().execute();
                break;
        }
    }
}
