/*
 * Loads one ad for an AdWebView and hands the parsed JSON back to it on the main thread.
 * doInBackground builds the request parameters through Diagnostics.buildRequestParams. In live
 * mode with useCache it first asks AdCache for a stored response and posts to the server only on a
 * miss; test mode always posts. onPostExecute calls handleResponse with the result, or
 * onAdFailed("getAd") when the parameters or the response are missing.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

class AdFetchTask extends AsyncTask<String, String, String> {
    private boolean success = true;
    private Context context;
    private JSONObject response;
    private int type;
    private AdWebView callback;
    private HashMap<String, String> params;
    private boolean useCache;

    AdFetchTask(Context context, AdWebView callback, int type, HashMap<String, String> params, boolean useCache) {
        this.context = context;
        this.callback = callback;
        this.type = type;
        this.params = params;
        this.useCache = useCache;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HashMap<String, String> body = Diagnostics.buildRequestParams(context, type, this.params, false, SdkStore.shouldShowPermissionRequest(context));
            // Null parameters mean no request is made, and the caller is told the ad failed.
            if (body == null) success = false;
            else {
                if (!SdkStore.isTestAdEnabled(context)) {
                    String path = "https://core.adnetwork.example/v1/ad";
                    // The cache key is built from body before "ak" is added, so the key does not
                    // contain the app key.
                    if (useCache) response = AdCache.getCachedAd(context, path, body);
                    if (response == null) {
                        body.put("ak", "YOUR_APP_KEY");
                        response = AdHttpClient.postJson(path, body);
                    }
                } else {
                    String path = "https://core.adnetwork.example/v1/test/ad";
                    body.put("ak", "YOUR_APP_KEY");
                    response = AdHttpClient.postJson(path, body);
                }
                // Also covers a failed post, which AdHttpClient reports as null.
                if (response == null) success = false;
            }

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
            if (success) {
                if (callback != null && response != null) callback.handleResponse(response);
            } else {
                if (callback != null) callback.onAdFailed("getAd");
            }
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
    }
}
