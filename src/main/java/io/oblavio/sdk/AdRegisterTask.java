/*
 * Fills AdCache's store for one key in the background, with the refresh flag set for the whole
 * run. onPreExecute sets the flag on the main thread before any work starts. doInBackground posts
 * params and checks the reply. onPostExecute stores the raw text on success and always clears the
 * flag, so a later getCachedAd can start another refill.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Prefetches one ad response into the "io_oblavio_sdk_inv_1" store under key, for a later
 * getCachedAd to take.
 */
class AdRegisterTask extends AsyncTask<String, String, String> {
    private Context context;
    private String key;
    private HashMap<String, String> params;
    private String response;
    private boolean success = true;

    AdRegisterTask(Context context, HashMap<String, String> params, String key) {
        this.context = context;
        this.params = params;
        this.key = key;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AdCache.setRefreshFlag(context, key, true);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            SharedPreferences sp = context.getSharedPreferences("io_oblavio_sdk_inv_1", Context.MODE_PRIVATE);
            // An existing entry means the slot is already filled, so no request is made and
            // nothing is overwritten.
            String s = sp.getString(key, null);
            if (s == null) {
                if (params == null) success = false;
                else {
                    String path = "https://core.adnetwork.example/v1/ad";
                    // Puts "ak" into the caller's map itself, not into a copy.
                    params.put("ak", "YOUR_APP_KEY");
                    response = AdHttpClient.postText(path, params);
                    JSONObject json = new JSONObject(response);
                    // A reply without "code" still counts as success and is stored. A null or
                    // non-JSON reply throws and is not stored.
                    if (json.has("code") && json.getInt("code") != 200) {
                        success = false;
                    }
                }
            } else success = false;
        } catch (Exception e) {
            Diagnostics.logException(e);
            success = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            if (success)
                AdCache.storeAd(context, key, response);
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        // Sits outside the try so the flag is cleared even when storing fails; otherwise
        // getCachedAd would never start another refill for this key.
        AdCache.setRefreshFlag(context, key, false);
    }
}
