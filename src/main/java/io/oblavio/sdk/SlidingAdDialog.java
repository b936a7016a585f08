/*
 * Shows an ad dialog placed and animated by a position code and a window style, and replaces
 * normal dismissal with an animated exit. The constructor sets up the window once: style picks
 * size and background, and position picks gravity and the entrance animation that show() plays.
 * dismiss() goes through animateDismiss, which for style 1 runs an exit animation and only then
 * calls finishDismiss. finishDismiss destroys the ad view and performs the real Dialog dismissal,
 * and the dismissing flag makes that sequence run once.
 */
package io.oblavio.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Dialog to show an sliding ad to user
 */

class SlidingAdDialog extends AdDialog {

    /**
     * Set on the first dismiss request and never reset, so later dismiss calls, such as the second
     * one from the base Back handler, are ignored.
     */
    boolean dismissing;
    private int position;
    private int style;
    private Animation animation;
    private Window window;
    /**
     * Used only by style 2, which passes it to Color.parseColor.
     */
    private String backgroundColor;

    SlidingAdDialog(Activity context, int themeId, int position, int style, String backgroundColor) {
        // false keeps the base class from destroying the view on dismiss, since finishDismiss does
        // that after the exit animation.
        super(context, themeId, false);
        this.position = position;
        this.style = style;
        this.backgroundColor = backgroundColor;
        this.dismissing = false;

        try {
            // If this fails, window stays null and any later window call in setupWindow throws
            // into its catch.
            this.window = getWindow();
        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }

        setupWindow();
    }

    private void setupWindow() {
        try {
            // Style 1 wraps the content over a transparent background, and style 2 fills the
            // window with backgroundColor, where a bad color throws. Other styles leave the
            // theme's window as is.
            switch (style) {
                case 1:
                    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    break;

                case 2:
                    window.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
                    break;
            }

            // Down anchors to the top and slides down, up anchors to the bottom and slides up, and
            // fade keeps gravity and fades in. Other codes, including none, leave animation null.
            switch (position) {
                case Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN:
                    window.setGravity(Gravity.TOP);
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                    break;

                case Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_UP:
                    window.setGravity(Gravity.BOTTOM);
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                    break;

                case Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_FADE:
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                    break;
            }
        } catch (Exception ex) {
            Diagnostics.logException(ex);
            // Dialog's own dismiss, bypassing the animated override.
            super.dismiss();
        }
    }

    /**
     * Only style 1 animates out, with an exit animation matching position, and finishDismiss runs
     * from onAnimationEnd. Style 1 with another position, and any other style, finish at once.
     */
    private void animateDismiss() {
        try {
            if(!dismissing) {
                dismissing = true;
                Animation exitAnim = null;
                switch (style) {
                    case 1:
                        switch (position) {
                            case Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN:
                                // Each exit mirrors the entrance: a view that slid down from the
                                // top leaves upward, and one that slid up leaves downward.
                                exitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);
                                exitAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The real dismissal waits for the animation to end, so
                                        // the ad stays on screen while it plays.
                                        finishDismiss();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                adView.startAnimation(exitAnim);
                                break;

                            case Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_UP:
                                exitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
                                exitAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        finishDismiss();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                adView.startAnimation(exitAnim);
                                break;

                            case Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_FADE:
                                exitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                                exitAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        finishDismiss();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                adView.startAnimation(exitAnim);
                                break;
                        }

                        if (exitAnim == null) {
                            finishDismiss();
                        }
                        break;

                    case 2:
                    default:
                        finishDismiss();
                        break;
                }
            }
        } catch (Exception ex) {
            // Any failure, such as having no ad view to animate, still completes the dismissal.
            // adView is cleared afterwards because finishDismiss releases it only when container
            // is set.
            finishDismiss();
            Diagnostics.logException(ex);
            adView = null;
        }
    }

    private void finishDismiss() {
        try {
            // Same teardown as AdDialog's, detaching before destroy; it is skipped if the delayed
            // attach never built the container.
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

        Diagnostics.logInfoWithTag("dialog", "dismissed");

        // Always reached, even if teardown failed, so the dialog closes.
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();

        // animation is null for none or unknown positions, or if setupWindow failed first, and
        // then the ad appears without an entrance.
        if (adView != null && animation != null) {
            adView.startAnimation(animation);
        }
    }
    @Override
    public void dismiss() {
        // Every dismiss, including the one Dialog.cancel issues, goes through the animated path.
        animateDismiss();
    }
}
