package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceRegistrar {
    DeviceRegistrar(Context ctx) {

        // Attempts are counted from 0; retries pass attempt + 1.
        RegisterTask task = new RegisterTask(0, ctx);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class RegisterTask extends AsyncTask<String, String, String> {
        private boolean success = true;
        private Context context;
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
                if (packageName != null) {
                    additionalParams.put("pkg", packageName);
                    // add encoded package name if available
                    String packageNameHash = SdkStore.getEncodedPackageName(context);
                    if (packageNameHash != null)
                        additionalParams.put("en", packageNameHash);
                }
                // A null parameter map counts as a failure and goes down the retry path.
                HashMap<String, String> params = Diagnostics.buildRequestParams(context, 0,
                        additionalParams, false, false);
                if (params == null) {
                    success = false;
                    return null;
                }
                String url = SdkStore.isTestAdEnabled(context) ? "https://api.example/v1/test/device" : "https://api.example/v1/device";
                JSONObject jObj = AdHttpClient.postJson(url, params);
                // Any code other than 200 is a failure. A missing "code" throws into the outer
                // catch, which also marks failure.
                if (jObj.getInt("code") != 200) {
                    success = false;
                    return null;
                }
                // Errors from here on are logged only and leave success true, so a 200 reply with
                // a bad config is never retried.
                try {
                    JSONObject config = jObj.getJSONObject("result").getJSONObject("config");
                    // csoc has its own catch so a bad value there does not stop the keys below.
                    try {
                        if (SdkStore.hasValue(config, "csoc")) {
                            JSONObject csoc = config.getJSONObject("csoc");
                            SdkStore.setSocConfig(context, csoc);
                        }
                    } catch (Exception ex) {
                        Diagnostics.logException(ex);
                    }
                    // Each key is stored only when present; absent keys keep their earlier stored
                    // value.
                    if (SdkStore.hasValue(config, "ugi")) {
                        JSONArray ugis = config.getJSONArray("ugi");
                        SdkStore.putStringPref(context, "ugi", ugis.toString());
                    }
                    if (SdkStore.hasValue(config, "rtce")) {
                        int ac = config.getInt("rtce");
                        SdkStore.putIntPref(context, "rtce", ac);
                    }
                    if (SdkStore.hasValue(config, "rtie")) {
                        int ac = config.getInt("rtie");
                        SdkStore.putIntPref(context, "rtie", ac);
                    }
                    if (SdkStore.hasValue(config, "rtav")) {
                        int ac = config.getInt("rtav");
                        SdkStore.putIntPref(context, "rtav", ac);
                    }
                    if (SdkStore.hasValue(config, "rwt")) {
                        int ac = config.getInt("rwt");
                        // Seconds become milliseconds, e.g. 5 is stored as 5000. rets and rgwt
                        // below are stored without this conversion.
                        SdkStore.putLongPref(context, "rwt", ac * 1000);
                    }
                    if (SdkStore.hasValue(config, "ltil")) {
                        int ac = config.getInt("ltil");
                        SdkStore.putLongPref(context, "ltil", ac * 1000);
                    }
                    if (SdkStore.hasValue(config, "ltii")) {
                        int ac = config.getInt("ltii");
                        SdkStore.putLongPref(context, "ltii", ac * 1000);
                    }
                    if (SdkStore.hasValue(config, "ltig")) {
                        int ac = config.getInt("ltig");
                        SdkStore.putLongPref(context, "ltig", ac * 1000);
                    }
                    if (SdkStore.hasValue(config, "rtre")) {
                        int ac = config.getInt("rtre");
                        SdkStore.putIntPref(context, "rtre", ac);
                    }
                    if (SdkStore.hasValue(config, "rets")) {
                        int ac = config.getInt("rets");
                        SdkStore.putLongPref(context, "rets", ac);
                    }
                    if (SdkStore.hasValue(config, "rgwt")) {
                        int ac = config.getInt("rgwt");
                        SdkStore.putLongPref(context, "rgwt", ac);
                    }
                    if (SdkStore.hasValue(config, "spriingov")) {
                        boolean ac = config.getBoolean("spriingov");
                        SdkStore.putBoolPref(context, "spriingov", ac);
                    }
                    if (SdkStore.hasValue(config, "spriingon")) {
                        boolean ac = config.getBoolean("spriingon");
                        SdkStore.putBoolPref(context, "spriingon", ac);
                    }
                    if (SdkStore.hasValue(config, "avcbg")) {
                        int ac = config.getInt("avcbg");
                        SdkStore.putIntPref(context, "avcbg", ac);
                    }
                    if (SdkStore.hasValue(config, "fulgi")) {
                        int ac = config.getInt("fulgi");
                        SdkStore.putIntPref(context, "fulgi", ac);
                    }
                    // A bad cipat entry stops the remaining entries, but those already stored
                    // stay.
                    try {
                        if(SdkStore.hasValue(config, "cipat")){
                            JSONArray cipats = config.getJSONArray("cipat");
                            for (int n = 0; n < cipats.length(); n++)
                            {
                                JSONObject cipat = cipats.getJSONObject(n);
                                // Both prefs are keyed per type, e.g. ciat 2 writes "ciat2" and
                                // "ciatma2".
                                int atype = cipat.getInt("ciat");
                                // Only 1 means true; any other number is false.
                                boolean v = cipat.getInt("ciatv") == 1;
                                SdkStore.putBoolPref(context, "ciat" + atype, v);
                                // Seconds to milliseconds, as for rwt.
                                long ma = cipat.getInt("ciatma") * 1000;
                                SdkStore.putLongPref(context, "ciatma" + atype, ma);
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
         * Called from onPostExecute, so it runs on the main thread, and the Handler below is bound
         * to its looper.
         */
        protected void handleResult(String c) {
            super.onPostExecute(c);
            try {
                if (success) {
                    Diagnostics.logDebugWithTag("AdHelper", "Register ok");
                } else {
                    Diagnostics.logInfoWithTag("AdHelper", "Register error");
                    try {
                        // With the default of 3, attempts 0 to 3 run, i.e. at most four requests.
                        // A failure at attempt 3 stops.
                        int tryTotal = SdkStore.getIntPref(context, "rtre", 3);

                        if (attempt < tryTotal) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // A fresh task per retry, since an AsyncTask can be executed
                                    // only once.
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
