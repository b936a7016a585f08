package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Calendar;

class AdvertisingIdRefresher {
    /**
     * Refreshes the advertising ID when online and either "ltig" ms have passed since the last
     * refresh (default one hour) or force is true. "igairc" marks a refresh in progress and blocks
     * overlapping ones.
     */
    AdvertisingIdRefresher(Context context, boolean force) {
        boolean online = Network.isOnline(context);
        if (online) {
            long now = Calendar.getInstance().getTimeInMillis();
            long lastRefresh = SdkStore.getAdvertisingIdTime(context);
            boolean shouldRefresh = (now - lastRefresh > SdkStore.getLongPref(context, "ltig", 60 * 60 * 1000) || force) && !SdkStore.getBoolPref(context, "igairc", false);
            if (shouldRefresh) {
                SdkStore.putBoolPref(context, "igairc", true);
                new AdvertisingIdTask(context, now).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private static class AdvertisingIdTask extends AsyncTask<String, String, String> {
        private Context context;
        private long timestamp;

        AdvertisingIdTask(Context context, long timestamp) {
            this.context = context;
            this.timestamp = timestamp;
        }

        @Override
        protected String doInBackground(String... values) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                SdkStore.setAdvertisingId(context, adInfo.getId());
                // The stored time is the one taken when the task was scheduled, not when it
                // finished.
                SdkStore.setAdvertisingIdTime(context, timestamp);
                SdkStore.putBoolPref(context, "igairc", false);
            } catch (Exception e) {
                Diagnostics.logException(e);
                // A failed read clears the in-progress flag too, so a later call tries again.
                SdkStore.putBoolPref(context, "igairc", false);
            }
            return null;
        }
    }
}
