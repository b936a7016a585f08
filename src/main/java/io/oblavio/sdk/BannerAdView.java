/*
 * Configures a web-based ad view for banner loading. Every constructor funnels into one
 * configureAd, which sets the unit id and picks type 1 for a plain banner or type 3 for an
 * expandable one with built options, then calls start(). XML constructors take all four settings
 * from attributes. The view forwards window focus changes to the shared handler.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Banner ad view which can load banner ads.
 */

public class BannerAdView extends AdWebView {

    public BannerAdView(Context context) {
        super(context);
        configureAd(null, false);
    }

    public BannerAdView(Context context, boolean isExpandableAd) {
        super(context);
        configureAd(null, isExpandableAd);
    }

    public BannerAdView(Context context, String adUnitId) {
        super(context);
        configureAd(adUnitId, false);
    }

    public BannerAdView(Context context, String adUnitId, boolean isExpandableAd) {
        super(context);
        configureAd(adUnitId, isExpandableAd);
    }

    public BannerAdView(Context context, String adUnitId, @Oblavio.ExpandableAdEntranceTypes int childEntranceType, boolean transformable) {
        super(context);
        configureAd(adUnitId, true, childEntranceType, transformable);
    }

    /**
     * Unlike the boolean-flag constructors, this one passes transformable false.
     */
    public BannerAdView(Context context, String adUnitId, @Oblavio.ExpandableAdEntranceTypes int childEntranceType) {
        super(context);
        configureAd(adUnitId, true, childEntranceType, false);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    /**
     * Used for non-expandable views and the plain expandable flag; e.g. BannerAdView(ctx, "u",
     * true) yields type 3 with entrance 0 (none) and transformable true.
     */
    private void configureAd(String adUnitId, boolean isExpandableAd) {
        configureAd(adUnitId, isExpandableAd, 0, true);
    }

    private void applyAttributes(AttributeSet attrs) {
        configureAd(readAdUnitId(attrs), readExpandable(attrs), readChildEntranceType(attrs), readTransformable(attrs));
    }

    private void configureAd(String adUnitId, boolean isExpandableAd, @Oblavio.ExpandableAdEntranceTypes int childEntranceType, boolean transformable) {
        setAdUnitId(adUnitId);
        if (!isExpandableAd) {
            setType(1);
        } else {
            setType(3);
            setExpandableAdOptions(buildExpandableOptions(childEntranceType, transformable));
        }
        // Runs last, so the unit id, type and options above are all set before loading begins.
        start();
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        super.dispatchWindowFocusChanged(hasFocus);
        // Called after the normal dispatch has finished.
        handleWindowFocusChanges(hasFocus);
    }

    private ExpandableAdOptions buildExpandableOptions(@Oblavio.ExpandableAdEntranceTypes int childEntranceType, boolean transformable) {
        return new ExpandableAdOptions.Builder().childEntranceType(childEntranceType).transformable(transformable).build();
    }

}
