/*
 * Downloads a value from a list of stored URLs, trying each in turn, and saves it through
 * SdkStore.setInstallId. The constructor decides whether to start, sets the "iiirc" guard and the
 * install time, and starts AdDownloadTask at index 0. Each task fetches its URL as text, and
 * onPostExecute either saves the result or moves on to the next index. The guard is cleared only
 * when a download succeeds or the list runs out, so no second chain starts while one is active.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Calendar;

class AdPrefetcher {
    /**
     * When online, fetches if "ltii" ms have passed since the stored install time (default one
     * hour) or force is true. The "iiirc" flag blocks overlapping downloads. Install time is
     * updated before the download, so the interval counts from this attempt.
     */
    AdPrefetcher(Context context, boolean force) {
        boolean online = Network.isOnline(context);
        if (online) {
            long now = Calendar.getInstance().getTimeInMillis();
            long installTime = SdkStore.getInstallTime(context);
            // Example: a stored time 5,000,000 ms in the past exceeds the default of 3,600,000 ms,
            // so a fetch may start.
            if ((now - installTime > SdkStore.getLongPref(context, "ltii", 60 * 60 * 1000)) || force) {
                String url = SdkStore.getUrlAt(context, 0);
                if (url != null) {
                    boolean shouldFetch = !SdkStore.getBoolPref(context, "iiirc", false);
                    if (shouldFetch) {
                        SdkStore.putBoolPref(context, "iiirc", true);
                        SdkStore.setInstallTime(context, now);
                        new AdDownloadTask(context, url, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // With no URL at index 0 there is nothing to fetch, so the stored id is
                    // cleared instead.
                    SdkStore.setInstallId(context, null);
                }
            }
        }
    }

    /**
     * Holds one URL and its index in the stored list; on failure the index is used to look up the
     * next URL.
     */
    private static class AdDownloadTask extends AsyncTask<String, String, String> {
        private String result;
        private boolean success = true;
        private int attempt;
        private Context context;
        private String url;

        AdDownloadTask(Context context, String url, int attempt) {
            this.url = url;
            this.attempt = attempt;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                result = AdHttpClient.fetchText(url, null);
            } catch (Exception e) {
                success = false;
                Diagnostics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // fetchText returns null instead of throwing, so a null result is the usual failure
            // signal here; success turns false only on an unexpected exception.
            if (success && result != null) {
                SdkStore.putBoolPref(context, "iiirc", false);
                SdkStore.setInstallId(context, result);
            } else {
                // Fall back to the next stored URL until none is left
                attempt++;
                String nextUrl = SdkStore.getUrlAt(context, attempt);
                if (nextUrl != null) {
                    new AdDownloadTask(context, nextUrl, attempt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Every URL has failed, so the guard is released and the stored id cleared.
                    SdkStore.putBoolPref(context, "iiirc", false);
                    SdkStore.setInstallId(context, null);
                }
            }
        }
    }
}
