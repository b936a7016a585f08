/*
 * Logging helpers under their own tags, plus builders for the parameter maps that ad requests
 * send. buildRequestParams starts the identifier and location refreshers and then reads the values
 * SdkStore already holds, so refreshed values can reach later requests.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class Diagnostics {
    private static final String TAG = "Oblavio";

    static void logException(Exception e) {
        // String.valueOf keeps a null message from failing; it is logged as "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    static void logWithTag(String message, String tag) {
        Log.v(tag, message);
    }

    static void logInfoWithTag(String tag, String message) {
        Log.i(tag, message);
    }

    static void logDebugWithTag(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The address, a JSON array string, is left out when null.
     */
    static HashMap<String, String> buildLocationMap(String latitude, String longitude, String address, String permissionLevel) {
        HashMap<String, String> location = new HashMap<>();
        location.put("lat", latitude);
        location.put("lng", longitude);
        if (address != null) location.put("adr", address);
        location.put("lpl", permissionLevel);
        return location;
    }

    /**
     * Starts the advertising id, location and install id refreshes, then returns the entries every
     * request carries plus extra. Null while sending data is not allowed. The same stored state
     * gives the same map, which AdCache keys stored ads on.
     */
    static HashMap<String, String> buildRequestParams(Context context, int type, HashMap<String, String> extra, boolean force, boolean requestPermission) {
        // Returns before any refresher is started.
        if (!SdkStore.canSendData(context)) return null;
        new AdvertisingIdRefresher(context, force);
        new LocationFetcher(context, force, requestPermission);
        new AdPrefetcher(context, force);

        // Order matters: stored location keys can overwrite the entries above, and extra is added
        // last so its entries win, e.g. an extra "t" replaces the type.
        HashMap<String, String> params = new HashMap<>();
        params.put("t", String.valueOf(type));
        putIfSet(params, "pi", SdkStore.getPbid(context));
        putIfSet(params, "pkg", SdkStore.getPackageName(context));
        putIfSet(params, "uid", SdkStore.getStringPref(context, "uid"));
        // This entry is always present, as "0" when nothing is stored.
        params.put("arm", String.valueOf(SdkStore.getIntPref(context, "arm", 0)));
        putIfSet(params, "gaid", SdkStore.getStringPref(context, "gaid"));
        putIfSet(params, "iid", SdkStore.getStringPref(context, "iid"));
        // A location string that fails to parse is logged and skipped; the rest of the map is
        // still returned.
        try {
            String location = SdkStore.getStringPref(context, "loc");
            if (location != null) {
                JSONObject json = new JSONObject(location);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.getString(key));
                }
            }
        } catch (Exception e) {
            logException(e);
        }
        if (extra != null) params.putAll(extra);
        return params;
    }

    private static void putIfSet(HashMap<String, String> params, String key, String value) {
        if (value != null) params.put(key, value);
    }
}
