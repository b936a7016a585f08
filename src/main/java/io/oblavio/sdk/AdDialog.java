/*
 * Hosts an AdWebView inside a dialog: attachAdView takes the view, applies the server's cancel
 * setting, and after a short delay wraps the view in a centered LinearLayout that becomes the
 * content. Teardown removes the view from that container and destroys it. That happens either on
 * dismiss here, or in a subclass that opts out through the constructor flag.
 */
package io.oblavio.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Dialog to show ad to user
 */

class AdDialog extends Dialog {

    /**
     * Created only in the delayed attach step, so it is null until then and teardown skips while
     * it is null.
     */
    protected LinearLayout container;
    AdWebView adView;
    private Activity ownerActivity;

    /**
     * clearOnDismiss decides whether dismissal tears down the WebView here. SlidingAdDialog
     * passes false and does its own teardown in finishDismiss.
     */
    AdDialog(Activity context, @StyleRes int themeId, boolean clearOnDismiss) {
        super(context, themeId);
        ownerActivity = context;
        if (clearOnDismiss) {
            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    clearAdView();
                    Diagnostics.logInfoWithTag("dialog", "onDismiss");
                }
            });
        }
    }

    private void clearAdView() {
        try {
            // Both must be set; the view is detached from the container before destroy, and
            // nulling adView makes a second call do nothing.
            if (adView != null && container != null) {
                adView.setTag(null);
                adView.clearHistory();
                adView.removeAllViews();
                container.removeView(adView);
                adView.destroy();

                adView = null;
            }
        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }
    }

    void attachAdView(AdWebView webView) {

        adView = webView;
        adView.setParentDialog(this);

        // Key "cn" equal to 1 makes the dialog cancelable and any other number makes it not;
        // without the key the Dialog default stays, and a read failure falls back to cancelable.
        if (adView.existInJSON(adView.getAdReqResult(), "cn")) {
            try {
                this.setCancelable(adView.getAdReqResult().getInt("cn") == 1);
            } catch (Exception ex) {
                this.setCancelable(true);
                Diagnostics.logException(ex);
            }
        }

        // The Handler is bound to the calling thread's looper; if wrapping the view fails the
        // dialog dismisses itself.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    container = new LinearLayout(ownerActivity);
                    container.setGravity(Gravity.CENTER);
                    container.addView(adView);
                    setContentView(container);
                } catch (Exception ex) {
                    Diagnostics.logException(ex);
                    dismiss();
                }
            }
        }, 50);
    }

    @Override
    public void onBackPressed() {
        // super cancels only when cancelable, so the extra dismiss makes Back close the dialog in
        // every case.
        super.onBackPressed();
        dismiss();
    }
}
