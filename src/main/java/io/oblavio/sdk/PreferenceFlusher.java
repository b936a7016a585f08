/*
 * Replays stored invalidations in the background, once per construction. It reads every entry of
 * the "io_oblavio_sdk_inv_1" preferences, empties that file and passes each qualifying value to
 * AdCache.applyInvalidation.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Map;

class PreferenceFlusher {
    PreferenceFlusher(Context ctx) {

        FlushTask task = new FlushTask(ctx);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class FlushTask extends AsyncTask<String, String, String> {
        private Context context;

        FlushTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected String doInBackground(String[] u) {
            try {
                SharedPreferences pref = context.getSharedPreferences("io_oblavio_sdk_inv_1", Context.MODE_PRIVATE);
                // The map is taken before the clear, so the loop still sees every entry after the
                // file has been emptied, and each entry leaves the file whether or not its
                // invalidation succeeds.
                Map<String, ?> keys = pref.getAll();
                SharedPreferences.Editor e = pref.edit();
                e.clear();
                e.apply();
                for(Map.Entry<String, ?> entry : keys.entrySet()) {
                    // Keys containing "_created_at" are skipped; other values are cast to String,
                    // and a failed cast or call is logged for that entry without stopping the
                    // loop.
                    if (!entry.getKey().contains("_created_at"))
                        if (entry.getValue() != null)
                        {
                            try {
                                AdCache.applyInvalidation(context, (String)entry.getValue(), 1);

                            } catch (Exception ex) {
                                Diagnostics.logException(ex);
                            }
                        }
                }

            } catch (Exception ex) {
                Diagnostics.logException(ex);
            }
            return null;
        }
    }
}
