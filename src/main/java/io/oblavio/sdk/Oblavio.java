package io.oblavio.sdk;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Oblavio ad network
 * Use this class to config and optimize ad network request
 */

public class Oblavio {

    /**
     * Market identifier in market parameter. Android app can upload in Google Play store
     *
     * @see Oblavio#setReleasedMarket
     */
    public static final int MARKET_GOOGLE_PLAY = 1;

    /**
     * Market identifier in market parameter. Android app can upload in Cafe Bazaar
     *
     * @see Oblavio#setReleasedMarket
     */
    public static final int MARKET_CAFE_BAZAAR = 2;

    /**
     * Market identifier in market parameter. Android app can upload in Myket
     *
     * @see Oblavio#setReleasedMarket
     */
    public static final int MARKET_MYKET = 3;

    /**
     * Market identifier in market parameter. Android app can upload in IranApps
     *
     * @see Oblavio#setReleasedMarket
     */
    public static final int MARKET_IRAN_APPS = 4;

    /**
     * Market identifier in market parameter. Android app can upload in AvvalMarket
     *
     * @see Oblavio#setReleasedMarket
     */
    public static final int MARKET_AVVAL_MARKET = 5;

    /**
     * Market identifier in market parameter. Android app can upload in Cando
     *
     * @see Oblavio#setReleasedMarket
     */
    public static final int MARKET_CANDO = 6;

    /**
     * Market identifier in market parameter. Android app can upload in Charkhoneh
     *
     * @see Oblavio#setReleasedMarket
     */
    public static final int MARKET_CHARKHONEH = 7;

    /**
     * Market identifier in market parameter. Android app can upload in other markets
     *
     * @see Oblavio#setReleasedMarket
     */
    public static final int MARKET_OTHER = 100;


    /**
     * Do not set child entrance type - Default value
     */
    public static final int EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE = 0;

    /**
     * Set child entrance type to down
     *
     * @see Oblavio#EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE
     */
    public static final int EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN = 1;

    /**
     * Set child entrance type to up
     *
     * @see Oblavio#EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE
     */
    public static final int EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_UP = 2;

    /**
     * Set child entrance type to fade in
     *
     * @see Oblavio#EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE
     */
    public static final int EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_FADE = 3;

    /**
     * Markets
     *
     * <ul>
     *      <li>{@link Oblavio#MARKET_GOOGLE_PLAY}</li>
     *      <li>{@link Oblavio#MARKET_CAFE_BAZAAR}</li>
     *      <li>{@link Oblavio#MARKET_MYKET}</li>
     *      <li>{@link Oblavio#MARKET_IRAN_APPS}</li>
     *      <li>{@link Oblavio#MARKET_AVVAL_MARKET}</li>
     *      <li>{@link Oblavio#MARKET_CANDO}</li>
     *      <li>{@link Oblavio#MARKET_CHARKHONEH}</li>
     *      <li>{@link Oblavio#MARKET_OTHER}</li>
     * </ul>
     */
    @IntDef({MARKET_GOOGLE_PLAY, MARKET_CAFE_BAZAAR, MARKET_MYKET, MARKET_IRAN_APPS,
            MARKET_AVVAL_MARKET, MARKET_CANDO, MARKET_CHARKHONEH, MARKET_OTHER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Markets {
    }

    /**
     * Expandable banner ad child entrance types
     *
     * <ul>
     *      <li>{@link Oblavio#EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE}</li>
     *      <li>{@link Oblavio#EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN}</li>
     *      <li>{@link Oblavio#EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_UP}</li>
     *      <li>{@link Oblavio#EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_FADE}</li>
     * </ul>
     */
    @IntDef({EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE, EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN,
            EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_UP, EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_FADE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExpandableAdEntranceTypes {
    }

    /**
     * Initialize library services and config ad environment
     *
     * @param ctx          current context
     * @param pubid        publisher id
     */
    public static void initialize(final Context ctx, String pubid) {
        // Order matters here. The publisher id and defaults are stored before request params are
        // built, and the background task starts last. Exceptions are logged, not thrown to the
        // caller.
        try {

            savePublisherId(ctx, pubid);

            applyDefaults(ctx);

            // "fulgi" defaults to 1, so the fourth argument is true unless a different value was
            // stored.
            Diagnostics.buildRequestParams(ctx, 0, null, SdkStore.getIntPref(ctx, "fulgi", 1) == 1, false);

            // new Handler() binds to the calling thread's Looper. On a thread without one it
            // throws, and initialize only logs the exception. The task starts after "rgwt"
            // milliseconds, 1000 when unset.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SdkStore.startBackgroundTask(ctx);
                }
            }, SdkStore.getLongPref(ctx, "rgwt", 1000L));

        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }
    }

    private static void savePublisherId(Context context, String publisherId) {
        SdkStore.putStringPref(context, "pbid", publisherId);
    }

    /**
     * Runs on every initialize and resets the three flags, the permission-requested flag and the
     * allow flag. A disableAds() call made before initialize is therefore undone. If
     * AdCache.startFlush throws, the allow flag keeps its previous value.
     */
    private static void applyDefaults(Context context) {
        try {
            SdkStore.putBoolPref(context, "iiirc", false);
            SdkStore.putBoolPref(context, "igairc", false);
            SdkStore.putBoolPref(context, "ilrc", false);

            SdkStore.setPermissionRequested(context, false);

            AdCache.startFlush(context);

            SdkStore.setAllowFlag(context, true);

        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }
    }

    /**
     * Set whether a dialog requesting the permissions needed for ad loading is shown if they are not granted.
     *
     * @param ctx                              current context
     * @param showPermissionRequestIfIsNotGranted    if set to true and permission not granted dialog show to user else never show
     */
    public static void setShowPermissionRequestIfIsNotGranted(Context ctx, boolean showPermissionRequestIfIsNotGranted) {
        try {
            SdkStore.setShowPermissionRequest(ctx, showPermissionRequestIfIsNotGranted);
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Set user identifier.
     *
     * @param ctx current context
     * @param uid user identifier
     */
    public static void setUserIdentifier(Context ctx, String uid) {
        try {
            SdkStore.setUserIdentifier(ctx, uid);
        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }
    }

    /**
     * Disable ads service
     *
     * @see Oblavio#enableAds
     */
    public static void disableAds(Context context) {
        // Unlike the other setters there is no try/catch here, so SdkStore exceptions reach the
        // caller. A later initialize sets the flag back to true.
        SdkStore.setAllowFlag(context, false);
    }

    /**
     * Enable ads service
     *
     * @see Oblavio#disableAds
     */
    public static void enableAds(Context context) {
        SdkStore.setAllowFlag(context, true);
    }

    /**
     * Set primary color of app.
     *
     * @param color primary color integer
     */
    public static void setPrimaryColor(Context context, int color) {
        // Stored as a raw int under "apc" with no range check.
        SdkStore.putIntPref(context, "apc", color);
    }

    /**
     * Set the app market that app released in.
     *
     * @param market market identifier
     */
    public static void setReleasedMarket(Context context, @Markets int market) {
        // @Markets has SOURCE retention, so at runtime any int is stored under "arm", including
        // values outside the list.
        SdkStore.putIntPref(context, "arm", market);
    }
}
