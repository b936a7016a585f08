/*
 * Registers the device with a remote service in the background and saves the configuration it
 * returns into preferences. Creating the registrar starts one RegisterTask. Its doInBackground
 * builds request parameters, posts them and copies known config keys into SdkStore. Its
 * onPostExecute checks the success flag and, on failure, schedules a fresh task with the next
 * attempt number. The retry count and delay are read from preferences that an earlier successful
 * registration may have written.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceRegistrar {
    DeviceRegistrar(Context ctx) {

        RegisterTask task = new RegisterTask(0, ctx);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class RegisterTask extends AsyncTask<String, String, String> {
        /**
         * Starts true and is set false only when parameters cannot be built, the reply code is not
         * 200, or the request or reading the code throws; errors while reading config leave it
         * true.
         */
        private boolean success = true;
        private Context context;
        /**
         * Zero for the first run and raised by one on each retry; handleResult compares it with
         * the "rtre" limit.
         */
        private int attempt;

        RegisterTask(int attempt, Context ctx) {
            this.attempt = attempt;
            this.context = ctx;
        }

        @Override
        protected String doInBackground(String[] u) {
            try {
                HashMap<String, String> additionalParams = new HashMap<>();
                additionalParams.put("ak", "YOUR_APP_KEY");
                String packageName = SdkStore.getPackageName(context);
                // The encoded package name is sent only alongside a non-null plain package name.
                if (packageName != null) {
                    additionalParams.put("pkg", packageName);
                    // add encoded package name if available
                    String packageNameHash = SdkStore.getEncodedPackageName(context);
                    if (packageNameHash != null)
                        additionalParams.put("en", packageNameHash);
                }
                // A null result here ends the run as a failure before any request is sent.
                HashMap<String, String> params = Diagnostics.buildRequestParams(context, 0,
                        additionalParams, false, false);
                if (params == null) {
                    success = false;
                    return null;
                }
                String url = SdkStore.isTestAdEnabled(context) ? "https://api.example/v1/test/device" : "https://api.example/v1/device";
                JSONObject jObj = AdHttpClient.postJson(url, params);
                if (jObj.getInt("code") != 200) {
                    success = false;
                    return null;
                }
                // Config parsing has its own catch, so a malformed or missing result still counts
                // as a successful registration.
                try {
                    JSONObject config = jObj.getJSONObject("result").getJSONObject("config");
                    // Kept in a separate try so a bad "csoc" value does not stop the remaining
                    // keys from being stored.
                    try {
                        if (SdkStore.hasValue(config, "csoc")) {
                            SdkStore.setSocConfig(context, config.getJSONObject("csoc"));
                        }
                    } catch (Exception ex) {
                        Diagnostics.logException(ex);
                    }
                    if (SdkStore.hasValue(config, "ugi")) {
                        SdkStore.putStringPref(context, "ugi", config.getJSONArray("ugi").toString());
                    }
                    if (SdkStore.hasValue(config, "rtce")) {
                        SdkStore.putIntPref(context, "rtce", config.getInt("rtce"));
                    }
                    if (SdkStore.hasValue(config, "rtie")) {
                        SdkStore.putIntPref(context, "rtie", config.getInt("rtie"));
                    }
                    if (SdkStore.hasValue(config, "rtav")) {
                        SdkStore.putIntPref(context, "rtav", config.getInt("rtav"));
                    }
                    // These four values arrive in seconds and are stored multiplied by 1000, so 5
                    // becomes 5000; this matches the millisecond default that handleResult reads
                    // for "rwt".
                    if (SdkStore.hasValue(config, "rwt")) {
                        SdkStore.putLongPref(context, "rwt", config.getInt("rwt") * 1000);
                    }
                    if (SdkStore.hasValue(config, "ltil")) {
                        SdkStore.putLongPref(context, "ltil", config.getInt("ltil") * 1000);
                    }
                    if (SdkStore.hasValue(config, "ltii")) {
                        SdkStore.putLongPref(context, "ltii", config.getInt("ltii") * 1000);
                    }
                    if (SdkStore.hasValue(config, "ltig")) {
                        SdkStore.putLongPref(context, "ltig", config.getInt("ltig") * 1000);
                    }
                    if (SdkStore.hasValue(config, "rtre")) {
                        SdkStore.putIntPref(context, "rtre", config.getInt("rtre"));
                    }
                    // Unlike the scaled keys above, "rets" and "rgwt" are stored as received.
                    if (SdkStore.hasValue(config, "rets")) {
                        SdkStore.putLongPref(context, "rets", config.getInt("rets"));
                    }
                    if (SdkStore.hasValue(config, "rgwt")) {
                        SdkStore.putLongPref(context, "rgwt", config.getInt("rgwt"));
                    }
                    if (SdkStore.hasValue(config, "spriingov")) {
                        SdkStore.putBoolPref(context, "spriingov", config.getBoolean("spriingov"));
                    }
                    if (SdkStore.hasValue(config, "spriingon")) {
                        SdkStore.putBoolPref(context, "spriingon", config.getBoolean("spriingon"));
                    }
                    if (SdkStore.hasValue(config, "avcbg")) {
                        SdkStore.putIntPref(context, "avcbg", config.getInt("avcbg"));
                    }
                    if (SdkStore.hasValue(config, "fulgi")) {
                        SdkStore.putIntPref(context, "fulgi", config.getInt("fulgi"));
                    }
                    try {
                        if(SdkStore.hasValue(config, "cipat")){
                            JSONArray cipats = config.getJSONArray("cipat");
                            // Each entry stores two preferences keyed by its ad type, so ciat 2
                            // with ciatv 1 and ciatma 60 writes "ciat2" true and "ciatma2" 60000;
                            // an exception part way through leaves the earlier entries already
                            // written.
                            for (int n = 0; n < cipats.length(); n++)
                            {
                                JSONObject cipat = cipats.getJSONObject(n);
                                int adType = cipat.getInt("ciat");
                                boolean enabled = cipat.getInt("ciatv") == 1;
                                SdkStore.putBoolPref(context, "ciat" + adType, enabled);
                                long maxAge = cipat.getInt("ciatma") * 1000;
                                SdkStore.putLongPref(context, "ciatma" + adType, maxAge);
                            }
                        }
                    } catch (Exception ex) {
                        Diagnostics.logException(ex);
                    }
                } catch (Exception ex) {
                    Diagnostics.logException(ex);
                }
            } catch (Exception ex) {
                Diagnostics.logException(ex);
                success = false;
            }
            return null;
        }

        /**
         * Called from onPostExecute on the main thread, so the Handler created here posts the
         * retry to the main looper.
         */
        protected void handleResult(String c) {
            super.onPostExecute(c);
            try {
                if (success) {
                    Diagnostics.logDebugWithTag("AdHelper", "Register ok");
                } else {
                    Diagnostics.logInfoWithTag("AdHelper", "Register error");
                    try {
                        int tryTotal = SdkStore.getIntPref(context, "rtre", 3);

                        // With the default limit of 3, attempts 0, 1 and 2 each schedule another
                        // task after failing and attempt 3 does not, so at most four requests are
                        // made.
                        if (attempt < tryTotal) {
                            Handler handler = new Handler();
                            // The delay is read from "rwt" in milliseconds, 3000 if it was never
                            // stored, and the new task reuses the same context.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    RegisterTask task = new RegisterTask(attempt+1, context);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, SdkStore.getLongPref(context, "rwt", 3000L));
                        }
                    } catch (Exception ex) {
                        Diagnostics.logException(ex);
                    }
                }
            } catch (Exception ex) {
                Diagnostics.logException(ex);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            handleResult(s);
        }
    }
}
