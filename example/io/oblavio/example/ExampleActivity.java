/*
 * Configures the SDK, stacks three ad views in one vertical layout and requests an interstitial.
 * Every ad gets a LoggingListener that writes its callbacks under TAG, and ExampleHost reads those
 * lines to tell when the ads have answered. All SDK settings are applied before any ad object is
 * created, and each listener is attached before its ad is requested.
 */
package io.oblavio.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import io.oblavio.sdk.AdListener;
import io.oblavio.sdk.BannerAdView;
import io.oblavio.sdk.InterstitialAd;
import io.oblavio.sdk.NativeExpressAdView;
import io.oblavio.sdk.Oblavio;

/**
 * An app's screen with a banner, a native ad and an expandable banner, and an interstitial ad
 * shown as soon as it is loaded.
 */
public class ExampleActivity extends Activity {
    /**
     * Shared log tag; ExampleHost counts and prints the lines logged under it.
     */
    static final String TAG = "OblavioExample";

    BannerAdView banner;
    NativeExpressAdView nativeAd;
    BannerAdView expandable;
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize runs first because the SDK's allow flag stays false until it runs, and
        // request parameters are not built while that flag is false.
        Oblavio.initialize(this, "pub-demo");
        Oblavio.setUserIdentifier(this, "user-7");
        Oblavio.setReleasedMarket(this, Oblavio.MARKET_GOOGLE_PLAY);
        Oblavio.setPrimaryColor(this, Color.parseColor("#00796B"));
        Oblavio.setShowPermissionRequestIfIsNotGranted(this, false);

        banner = new BannerAdView(this, "banner-home");
        banner.setAdListener(new LoggingListener("banner"));
        nativeAd = new NativeExpressAdView(this, "native-feed");
        nativeAd.setAdListener(new LoggingListener("native"));
        expandable = new BannerAdView(this, "expandable-top", Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN, true);
        expandable.setAdListener(new LoggingListener("expandable"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(banner);
        layout.addView(nativeAd);
        layout.addView(expandable);
        setContentView(layout);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("interstitial-main");
        // The subclass keeps the logging through super, then shows the interstitial on this
        // activity; the listener is set before prepareAd starts the request.
        interstitial.setAdListener(new LoggingListener("interstitial") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitial.show(ExampleActivity.this);
            }
        });
        interstitial.prepareAd();
    }

    /**
     * One instance per ad; its name prefixes every line so that the four ads' callbacks can be
     * told apart in one shared log.
     */
    static class LoggingListener implements AdListener {
        private final String ad;

        LoggingListener(String ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded() {
            Log.i(TAG, ad + ": onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad() {
            Log.i(TAG, ad + ": onAdFailedToLoad");
        }

        @Override
        public void onNoAd() {
            Log.i(TAG, ad + ": onNoAd");
        }

        @Override
        public void onNoNetwork() {
            Log.i(TAG, ad + ": onNoNetwork");
        }
    }
}
