/*
 * An ad dialog for interstitials that tears down its view on dismissal and can recolor its window
 * from the ad response.
 */
package io.oblavio.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Dialog to show interstitial ad to user
 */

class InterstitialDialog extends AdDialog {

    InterstitialDialog(Activity context) {
        super(context, 0, true);
    }

    InterstitialDialog(Activity context, int themeId) {
        super(context, themeId, true);
    }

    void applyBackgroundColor() {
        try {
            String dialogBackground = null;
            // Needs attachAdView first. A missing "dbc" leaves the window unchanged, and an
            // unparseable color throws and is only logged.
            if (adView.existInJSON(adView.getAdReqResult(), "dbc")) {
                dialogBackground = adView.getAdReqResult().getString("dbc");
            }

            if (getWindow() != null && dialogBackground != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(dialogBackground)));
            }
        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }
    }
}
