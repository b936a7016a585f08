/*
 * Sends a request carrying a request token and an action token to the ad server, and retries on
 * failure. The constructor starts attempt 0 of ConsumeTask on the thread pool. doInBackground
 * picks one of four endpoints from type and the test-ad setting, calls AdHttpClient.fetchJson and
 * records whether the reply had code 200. onPostExecute, back on the main thread, schedules a new
 * task with attempt+1 after a delay when it did not.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONObject;

class AdConsumer {
    AdConsumer(Context context, String reqToken, String actionToken, int type) {
        new ConsumeTask(0, context, reqToken, actionToken,type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each instance makes one attempt; a retry is a new instance with the same tokens and type,
     * because an AsyncTask can be executed only once.
     */
    private static class ConsumeTask extends AsyncTask<String, String, String> {
        JSONObject response;
        /**
         * Starts true and is cleared by any exception or non-200 code; onPostExecute reads it.
         */
        boolean success = true;
        int type;
        private Context context;
        private String reqToken;
        private String actionToken;
        int attempt;

        ConsumeTask(int attempt, Context context, String reqToken, String actionToken, int type) {
            this.attempt = attempt;
            this.context = context;
            this.reqToken = reqToken;
            this.actionToken = actionToken;
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String url;
                HashMap<String, String> body = new HashMap<>();
                // Every attempt sends the app key, plus the publisher id and package name when
                // SdkStore has them. The encoded package name is added only when the plain package
                // name is known.
                body.put("ak", "YOUR_APP_KEY");
                String publisherId = SdkStore.getPbid(context);
                if (publisherId != null) body.put("pi", publisherId);
                String packageName = SdkStore.getPackageName(context);
                if (packageName != null) {
                    body.put("pkg", packageName);
                    String encodedPackageName = SdkStore.getEncodedPackageName(context);
                    if (encodedPackageName != null) body.put("en", encodedPackageName);
                }
                // type 1 selects the "soc" endpoints and every other value the plain ones; test
                // mode swaps in the test path prefix.
                if (type != 1) {
                    if (!SdkStore.isTestAdEnabled(context)) {
                        url = "https://core.adnetwork.example/v1/ad/@req_token/@action_token";
                    } else
                        url = "https://core.adnetwork.example/v1/test/ad/@req_token/@action_token";
                    // Both tokens are put into the path as given, without encoding.
                    response = AdHttpClient.fetchJson(url.replace("@req_token", reqToken).replace("@action_token", actionToken), body);
                } else {
                    if (!SdkStore.isTestAdEnabled(context)) {
                        url = "https://core.adnetwork.example/v1/ad/soc/@req_token/@action_token";
                    } else
                        url = "https://core.adnetwork.example/v1/test/ad/soc/@req_token/@action_token";
                    response = AdHttpClient.fetchJson(url.replace("@req_token", reqToken).replace("@action_token", actionToken), body);
                }
                // fetchJson returns null on any failure, so a null response throws here, is caught
                // below and counts as failure.
                if (response.getInt("code") != 200)
                    success = false;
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
                    Diagnostics.logDebugWithTag("AdHelper", "Consume ok");
                } else {
                    Diagnostics.logInfoWithTag("AdHelper", "Consume error");
                    try {
                        // With the default "rtce" of 5, attempts 0 through 4 each schedule one
                        // more, so up to six requests go out, 3000 ms apart by default. The
                        // Handler is created in onPostExecute, so the delayed run starts the next
                        // task from the main thread.
                        if (attempt < SdkStore.getIntPref(context, "rtce", 5))
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new ConsumeTask(attempt + 1, context, reqToken, actionToken, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
