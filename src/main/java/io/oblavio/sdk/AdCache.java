/*
 * Keeps at most one stored ad response for each request key in a private SharedPreferences file,
 * along with its creation time and a refresh-in-progress flag. getCachedAd builds the key from the
 * URL and parameters, takes any fresh stored response (reading and deleting it), and starts an
 * AdRegisterTask unless a refresh is already flagged. That task sets the flag, fetches a new
 * response, hands it to storeAd and then clears the flag. Stale entries go to applyInvalidation,
 * which reports their token to the server. The methods that touch storage catch their own
 * exceptions and fall back to null, false or no action.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

class AdCache {

    /**
     * Returns the stored response for this request, or null when none is fresh. The background
     * refill starts even after a hit, so a later call can find a new entry. params.get("t")
     * chooses which max-age preference applies.
     */
    static JSONObject getCachedAd(Context context, String url, HashMap<String, String> params) {
        JSONObject ad;
        try {
            String key = appendQuery(url, params);
            // The entry is taken before the flag is checked, so it is used up whether or not a
            // refill is already running.
            ad = popStoredAd(context, key, params.get("t"));
            // The flag keeps a second AdRegisterTask for the same key from starting while one is
            // between its onPreExecute and onPostExecute.
            if (!getRefreshFlag(context, key))
                new AdRegisterTask(context, params, key).execute();
        } catch (Exception e) {
            Diagnostics.logException(e);
            ad = null;
        }
        return ad;
    }

    /**
     * Returns the entry only if it exists and is within the max age. In both the stale and the
     * fresh case the response and its timestamp are removed, so each stored response is handed out
     * at most once. Worked case: created at 1,000,000 ms with now at 2,300,000 ms gives an age of
     * 1,300,000. That is above the default of 1,200,000, so the entry is invalidated with reason 2
     * and null is returned.
     */
    private static JSONObject popStoredAd(Context context, String key, String type) {
        JSONObject ad;
        try {
            SharedPreferences sp = context.getSharedPreferences("io_oblavio_sdk_inv_1", Context.MODE_PRIVATE);
            long createdAt = sp.getLong(key + "_created_at", 0L);
            // 0 is the default for a missing timestamp key, so it means nothing was stored.
            if (createdAt == 0) ad = null;
            else {
                long now = currentTimeMillis();
                // Entries older than the configured max age are invalidated and dropped
                if ((now - createdAt) > SdkStore.getLongPref(context, "ciatma" + type, 1200000)) {
                    AdCache.applyInvalidation(context, sp.getString(key, null), 2);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.remove(key);
                    edit.remove(key + "_created_at");
                    edit.apply();
                    ad = null;
                } else {
                    String s = sp.getString(key, null);
                    // When a timestamp exists without a response, nothing is removed and null is
                    // returned.
                    if (s == null) ad = null;
                    else {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.remove(key);
                        edit.remove(key + "_created_at");
                        edit.apply();
                        ad = new JSONObject(s);
                    }
                }
            }
        } catch (Exception e) {
            Diagnostics.logException(e);
            ad = null;
        }
        return ad;
    }

    /**
     * A token is sent only when the response has code 200 and a "result" object; its "rt" value
     * and the reason go to SdkStore.startInvalidateTask. Null input or any other code sends
     * nothing. A missing "rt" throws, is logged, and also sends nothing.
     */
    static void applyInvalidation(Context context, String storedResponse, int reason) {
        try {
            if (storedResponse != null) {
                Diagnostics.logInfoWithTag("invalidate", storedResponse);
                JSONObject json = new JSONObject(storedResponse);
                if (json.has("code") && json.getInt("code") == 200 && SdkStore.hasValue(json, "result")) {
                    JSONObject result = json.getJSONObject("result");
                    String token = result.getString("rt");
                    SdkStore.startInvalidateTask(context, token, reason);
                }
            }
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Overwrites any earlier entry for key and stamps it with the current time, which popStoredAd
     * later compares against the max age.
     */
    static void storeAd(Context context, String key, String response) {
        try {
            SharedPreferences sp = context.getSharedPreferences("io_oblavio_sdk_inv_1", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(key, response);
            // If the clock read fails, 0 is stored here, and popStoredAd treats 0 as no entry.
            edit.putLong(key + "_created_at", currentTimeMillis());
            edit.apply();
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Flag keys share the file with the cached entries and are told apart by the "irafi_" prefix.
     */
    static void setRefreshFlag(Context context, String key, boolean refreshing) {
        try {
            SharedPreferences sp = context.getSharedPreferences("io_oblavio_sdk_inv_1", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("irafi_" + key, refreshing);
            edit.apply();
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Defaults to false for an unknown key or a read error, which lets getCachedAd start a refill.
     */
    private static boolean getRefreshFlag(Context context, String key) {
        boolean refreshing;
        try {
            SharedPreferences sp = context.getSharedPreferences("io_oblavio_sdk_inv_1", Context.MODE_PRIVATE);
            refreshing = sp.getBoolean("irafi_" + key, false);
        } catch (Exception e) {
            Diagnostics.logException(e);
            refreshing = false;
        }
        return refreshing;
    }

    /**
     * Appends "key=value&" for each pair, then cuts off the last character. For example, {a=1,
     * b=2} gives url?a=1&b=2, with pair order following the HashMap's iteration. With null or
     * empty params the base URL is returned unchanged. Values are appended without encoding.
     */
    private static String appendQuery(String baseUrl, HashMap<String, String> params) {
        String finalUrl = baseUrl;
        if (params != null) {
            if (params.size() > 0) {
                StringBuilder url = new StringBuilder(baseUrl);
                url.append("?");
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    url.append(key).append("=").append(value).append("&");
                }
                String ans = url.toString();
                finalUrl = ans.substring(0, ans.length() - 1);
            }
        }
        return finalUrl;
    }

    static void startFlush(Context context) {
        new PreferenceFlusher(context);
    }

    private static long currentTimeMillis() {
        long millis;
        try {
            millis = Calendar.getInstance().getTimeInMillis();
        } catch (Exception e) {
            Diagnostics.logException(e);
            millis = 0;
        }
        return millis;
    }
}
