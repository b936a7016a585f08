/*
 * Persists the SDK's settings and device state as typed values in the private "io_oblavio_sdk"
 * preferences file, through generic get and put helpers that the named accessors wrap. Writes use
 * apply, so the next read sees a value at once while the disk write happens later. Other classes
 * read the same keys, such as "ciat" plus a type, so a key renamed here must be renamed wherever
 * it is read.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every setting of the SDK, in one preferences file of its own. The ad store
 * "io_oblavio_sdk_inv_1" is kept apart, because PreferenceFlusher clears it.
 */
class SdkStore {

    /**
     * Each call asks for the preferences again; the platform returns the same instance for the
     * same name within a process.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("io_oblavio_sdk", Context.MODE_PRIVATE);
    }

    static int getIntPref(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    static void putIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    static long getLongPref(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    static void putLongPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    static boolean getBoolPref(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    static void putBoolPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    static String getStringPref(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    static void putStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    static String getPbid(Context context) {
        return getStringPref(context, "pbid");
    }

    /**
     * The allow flag: false until initialize, and while ads are disabled.
     */
    static boolean canSendData(Context context) {
        // Diagnostics checks this before every parameter build; with the false default, nothing is
        // built until the flag is stored.
        return getBoolPref(context, "alw", false);
    }

    static void setAllowFlag(Context context, boolean allow) {
        putBoolPref(context, "alw", allow);
    }

    /**
     * Set once coarse location was asked for; initialize clears it.
     */
    static boolean isPermissionRequested(Context context) {
        return getBoolPref(context, "prf", false);
    }

    static void setPermissionRequested(Context context, boolean requested) {
        putBoolPref(context, "prf", requested);
    }

    static void setShowPermissionRequest(Context context, boolean showPermissionRequest) {
        putBoolPref(context, "spring", showPermissionRequest);
    }

    /**
     * The config's "spriingon" overrides the publisher's choice while "spriingov" is true.
     */
    static boolean shouldShowPermissionRequest(Context context) {
        // Example: with "spriingov" true and "spriingon" false, this returns false even when the
        // publisher stored "spring" as true.
        if (getBoolPref(context, "spriingov", false)) return getBoolPref(context, "spriingon", false);
        return getBoolPref(context, "spring", false);
    }

    static void setUserIdentifier(Context context, String uid) {
        putStringPref(context, "uid", uid);
    }

    static void setSocConfig(Context context, JSONObject csoc) {
        putStringPref(context, "csoc", csoc.toString());
    }

    static long getInstallTime(Context context) {
        return getLongPref(context, "iit", 0L);
    }

    static void setInstallTime(Context context, long time) {
        putLongPref(context, "iit", time);
    }

    static void setInstallId(Context context, String installId) {
        putStringPref(context, "iid", installId);
    }

    static long getAdvertisingIdTime(Context context) {
        return getLongPref(context, "gait", 0L);
    }

    static void setAdvertisingIdTime(Context context, long time) {
        putLongPref(context, "gait", time);
    }

    static void setAdvertisingId(Context context, String advertisingId) {
        putStringPref(context, "gaid", advertisingId);
    }

    static long getLocationTime(Context context) {
        return getLongPref(context, "lt", 0L);
    }

    static void setLocationTime(Context context, long time) {
        putLongPref(context, "lt", time);
    }

    static void saveLocation(Context context, HashMap<String, String> location) {
        putStringPref(context, "loc", new JSONObject(location).toString());
    }

    /**
     * Entry index of the "ugi" array from the device config, null past its end.
     */
    static String getUrlAt(Context context, int index) {
        // Gives null when "ugi" was never stored, the index is past the end, or parsing fails.
        // With ["a","b"], index 2 gives null, and a negative index throws inside the try and also
        // gives null.
        try {
            String ugi = getStringPref(context, "ugi");
            if (ugi != null) {
                JSONArray urls = new JSONArray(ugi);
                if (index < urls.length()) return urls.getString(index);
            }
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        return null;
    }

    static boolean hasValue(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so neither counts
        // as a value.
        return !json.isNull(key);
    }

    static String toJsonArrayString(ArrayList<String> data) {
        return new JSONArray(data).toString();
    }

    static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Hex SHA-1 of the package name, null when it cannot be computed.
     */
    static String getEncodedPackageName(Context context) {
        try {
            // Each digest byte becomes two lowercase hex digits, giving 40 characters for SHA-1's
            // 20 bytes.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(context.getPackageName().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            Diagnostics.logException(e);
            return null;
        }
    }

    /**
     * Test ads are served while the host app is debuggable.
     */
    static boolean isTestAdEnabled(Context context) {
        // The flag comes from the host application's own info, so a debuggable build of the app
        // gets test ads.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static void startBackgroundTask(Context context) {
        new DeviceRegistrar(context);
    }

    static void startInvalidateTask(Context context, String token, int reason) {
        new AdInvalidator(context, token, reason);
    }
}
