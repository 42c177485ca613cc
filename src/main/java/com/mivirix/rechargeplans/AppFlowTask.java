/*
 * Posts one screen-and-button event as JSON over HTTPS from a background thread. execute must get
 * four strings: activity, button, time and button code. doInBackground checks the count, parses
 * the time and hands off to sendAppFlow. sendAppFlow merges the arguments with the package name
 * and with the ad ID, country code and header value read from default SharedPreferences, using
 * "NA" for a missing key. Every failure is printed and swallowed, so a caller never learns whether
 * the event arrived.
 */
package com.mivirix.rechargeplans;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFlowTask extends AsyncTask<String, Void, Void> {

    Context context;
    SharedPreferences prefs;

    public AppFlowTask(Context context) {
        this.context = context;
        // Each send reads keys from this object at call time, so values SplashActivity commits
        // after construction are still picked up.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Joins the lines with no separators, so a reply of several lines comes back as one line. On
     * an IOException it returns whatever was read before the failure, and closing the reader also
     * closes is.
     */
    private String readResponse(InputStream is) {
        BufferedReader br = null;
        StringBuilder response = new StringBuilder();
        String line;

        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                response.append(line);
            }

        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }  return response.toString();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Any other count, including a null array, sends nothing. params[2] must be a decimal
            // long: "12345" becomes 12345, while "abc" throws NumberFormatException, which is
            // printed and drops the event.
            if (params != null && params.length == 4) {
                String activityName = params[0];
                String buttonName = params[1];
                long time = Long.parseLong(params[2]);
                String buttonCd = params[3];
                sendAppFlow(activityName, buttonName, time, buttonCd);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    void sendAppFlow(String activityName, String buttonName, long time, String buttonCd) {
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;
        String result = null;

        try {
            // The version code goes out as the string "55", not a number, while "time" stays a
            // JSON number.
            int appVersionCode = 55;
            String versionCode = String.valueOf(appVersionCode);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activityname", activityName);
            jsonObject.put("button_name", buttonName);
            jsonObject.put("time", time);
            jsonObject.put("packagename", context.getPackageName());
            jsonObject.put("adid", prefs.getString("adId", "NA"));
            jsonObject.put("country", prefs.getString("countrycode", "NA"));
            jsonObject.put("appname", "Recharge Plans");
            jsonObject.put("appversion", "2.3.8");
            jsonObject.put("appversioncode", versionCode);
            jsonObject.put("button_cd", buttonCd);

            try {
                // Combines code and country: button code "b7" with stored country "in" gives
                // "b7_in", or "b7_NA" when no country is stored.
                jsonObject.put("button_cd_cty", buttonCd + "_" + prefs.getString("countrycode", "NA"));
            } catch(JSONException e) {
                e.printStackTrace();
            }

            URL url = new URL("https://flow.backend.example/parse/classes/AppFlow");

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // The header takes whatever is stored under "rplans_", or "NA" when that key is
            // absent.
            urlConnection.setRequestProperty("X-Parse-Application-Id", prefs.getString("rplans_", "NA"));
            urlConnection.setRequestProperty("Content-Type", "application/json");


            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(jsonObject.toString().getBytes("UTF-8"));
            dos.flush();
            dos.close();
            urlConnection.connect();
            // getResponseCode forces the request to complete. For an error status getInputStream
            // then throws, which lands in the catch below and skips reading.
            urlConnection.getResponseCode();
            inputStream = urlConnection.getInputStream();
            result = readResponse(inputStream);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Cleanup runs on every path, and the stream is closed before the connection is
            // released.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
