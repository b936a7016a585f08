/*
 * Configures a web-based ad view as type 4 and starts loading at construction. The unit id is
 * passed directly or read from XML attributes. Window focus changes go to the shared handler after
 * normal dispatch.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Native ad view which can load native ads.
 */

public class NativeExpressAdView extends AdWebView {


    public NativeExpressAdView(Context context, String adUnitId) {
        super(context);
        configureAd(adUnitId);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureAd(readAdUnitId(attrs));
    }

    public NativeExpressAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureAd(readAdUnitId(attrs));
    }

    /**
     * Sets the id and type before start() so loading sees both.
     */
    void configureAd(String adUnitId) {
        setAdUnitId(adUnitId);
        setType(4);
        start();
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        super.dispatchWindowFocusChanged(hasFocus);
        handleWindowFocusChanges(hasFocus);
    }
}
