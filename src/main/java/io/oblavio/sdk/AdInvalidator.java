/*
 * Reports a stored response's token to the invalidate endpoint and retries on failure. The
 * constructor starts attempt 0 of InvalidateTask on the thread pool. doInBackground sends the app
 * key and package fields through AdHttpClient.fetchJson and counts anything but code 200 as
 * failure. onPostExecute then schedules a new task with attempt+1 after the "rwt" delay while
 * attempt is below "rtie".
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONObject;

class AdInvalidator {
    AdInvalidator(Context context, String token, int reason) {
        new InvalidateTask(0, context, token, reason).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The reason is sent as the last URL path segment.
     */
    private static class InvalidateTask extends AsyncTask<String, String, String> {
        /**
         * Cleared by any exception or non-200 reply, then read by onPostExecute on the main
         * thread.
         */
        boolean success = true;
        JSONObject response;
        int reason;
        private Context context;
        private String token;
        int attempt;

        InvalidateTask(int attempt, Context context, String token, int reason) {
            this.attempt = attempt;
            this.context = context;
            this.token = token;
            this.reason = reason;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String url;
                // The body matches the one AdConsumer sends: the app key, plus publisher id and
                // package fields only when SdkStore has them.
                HashMap<String, String> body = new HashMap<>();
                body.put("ak", "YOUR_APP_KEY");
                String publisherId = SdkStore.getPbid(context);
                if (publisherId != null) body.put("pi", publisherId);
                String packageName = SdkStore.getPackageName(context);
                if (packageName != null) {
                    body.put("pkg", packageName);
                    String encodedPackageName = SdkStore.getEncodedPackageName(context);
                    if (encodedPackageName != null) body.put("en", encodedPackageName);
                }
                if (!SdkStore.isTestAdEnabled(context)) {
                    url = "https://core.adnetwork.example/v1/ad/invalidate/@req_token/";
                } else url = "https://core.adnetwork.example/v1/test/ad/invalidate/@req_token/";
                // Example: token abc with reason 2 gives a path ending in invalidate/abc/2,
                // because the template already ends with a slash.
                response = AdHttpClient.fetchJson(url.replace("@req_token", token) + reason, body);
                // A null response throws here and is treated as failure.
                if (response.getInt("code") != 200) success = false;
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
                    Diagnostics.logDebugWithTag("AdHelper", "invalidate ok");
                } else {
                    Diagnostics.logInfoWithTag("AdHelper", "invalidate error");
                    try {
                        // With the defaults, attempts 0 through 4 each schedule another, so up to
                        // six requests go out, 3000 ms apart. A new task is needed because an
                        // AsyncTask runs only once.
                        if (attempt < SdkStore.getIntPref(context, "rtie", 5))
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new InvalidateTask(attempt + 1, context, token, reason).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, SdkStore.getLongPref(context, "rwt", 3000));
                    } catch (Exception e) {
                        Diagnostics.logException(e);
                    }
                }
            } catch (Exception e) {
                Diagnostics.logException(e);
            }
        }
    }
}
