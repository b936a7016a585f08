package io.oblavio.sdk;

/**
 * Listen for ad loading state change
 */

public interface AdListener {

    /**
     * Called when ad is finished loading and ready to show
     */
    void onAdLoaded();

    /**
     * Called when ad could not be loaded so it can not be shown
     */
    void onAdFailedToLoad();

    /**
     * Called when no ad found
     */
    void onNoAd();

    /**
     * Called when user has disconnected and no ads found to show
     */
    void onNoNetwork();

}
