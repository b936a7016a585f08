package io.oblavio.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Interstitial ad object that used to show an interstitial ad.
 * show method should be called after onAdLoaded method of ad listener called.
 * <pre>{@code
 * @Override
 * public void onAdLoaded() {
 *     interstitialAd.show(activity);
 * }
 * }</pre>
 */

public class InterstitialAd {

    private Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean canShowVideo;
    private boolean canShowFullScreen;
    private boolean prepared;
    private AdWebView adView;

    public InterstitialAd(Context context) {
        this.context = context;
        prepared = false;
        canShowVideo = true;
        canShowFullScreen = true;
    }

    /**
     * Set Ad unit id of interstitial ad
     *
     * @param adUnitId add unit id of interstitial ad that is owned publisher
     */
    public void setAdUnitId(String adUnitId) {
        // Settings are frozen while prepared is true. Calls made between prepareAd() and a
        // successful show() are ignored.
        if (!prepared) {
            this.adUnitId = adUnitId;
        }
    }

    /**
     * Set ad listener to listen loading state of ad
     *
     * @param adListener ad listener object
     */
    public void setAdListener(AdListener adListener) {
        // The stored listener changes only before prepareAd(). A non-null listener is still handed
        // to an existing adView, so it reaches the ad already loading.
        if (!prepared) {
            this.adListener = adListener;
        }

        if (adView != null && adListener != null) {
            adView.setAdListener(adListener);
        }
    }

    /**
     * Set true if want to show video to users else set false
     *
     * @param show whether show video or not
     */
    public void setCanShowVideo(boolean show) {
        if (!prepared) {
            canShowVideo = show;
        }
    }

    /**
     * Set true if want to show full screen ads else set false
     *
     * @param show whether full screen is allowed or not
     */
    public void setCanShowFullScreen(boolean show) {
        if (!prepared) {
            canShowFullScreen = show;
        }
    }

    /**
     * Prefetch interstitial ad. you must call this method before show() call.
     */
    public void prepareAd() {
        try {
            // Runs once per show cycle. prepared stays true until show() succeeds or an exception
            // resets it, so repeated calls never create a second AdWebView. Does nothing while
            // SdkStore.canSendData is false.
            if (!prepared && SdkStore.canSendData(context)) {
                prepared = true;
                adView = new AdWebView(context);

                // Listener, unit id, type 2 and InterstitialAdOptions are all set before start()
                // is called.
                if (adListener != null) {
                    adView.setAdListener(adListener);
                }

                adView.setAdUnitId(adUnitId);
                adView.setType(2);
                adView.setInterstitialAdOptions(buildOptions());
                adView.start();
            }
        } catch (Exception ex) {
            // Any failure leaves the object unprepared, so prepareAd() can be called again.
            ex.printStackTrace();
            prepared = false;
            adView = null;
        }
    }

    private InterstitialAdOptions buildOptions() {
        return new InterstitialAdOptions.Builder().canShowFullScreen(canShowFullScreen).canShowVideo(canShowVideo).build();
    }

    /**
     * Show prefetched interstitial ad to user. Call this method only after the ad is loaded
     *
     * @param activity activity object that is owner of this instance and create dialog from it
     */
    public void show(Activity activity) {
        try {
            // Does nothing unless the ad is prepared and reports loaded, so calling show() early
            // is a silent no-op.
            if (SdkStore.canSendData(activity) && prepared && adView != null && adView.isAdLoaded()) {
                InterstitialDialog dialog;
                // Uses the default theme unless hasIfFlag() is true. Then "ssb" equal to 1 keeps
                // the status bar, and any other value or a missing key selects full screen.
                if (!adView.hasIfFlag()) {
                    dialog = new InterstitialDialog(activity);
                } else {
                    boolean showStatusBar = false;
                    if (adView.getAdReqResult() != null && adView.existInJSON(adView.getAdReqResult(), "ssb")) {
                        showStatusBar = adView.getAdReqResult().getInt("ssb") == 1;
                    }

                    if (showStatusBar) {
                        dialog = new InterstitialDialog(activity, android.R.style.Theme_Black_NoTitleBar);
                    } else {
                        dialog = new InterstitialDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    }
                }
                dialog.attachAdView(adView);
                dialog.applyBackgroundColor();
                dialog.show();
                // The dialog now holds adView. Dropping the reference and clearing prepared means
                // the next show needs a fresh prepareAd().
                adView = null;
                prepared = false;
            }
        } catch (Exception ex) {
            // A failed show discards the loaded ad, and prepareAd() must run again.
            ex.printStackTrace();
            prepared = false;
            adView = null;
        }
    }

}
