/*
 * Checks InterstitialAd. prepareAd loads the ad without showing it, a later show opens an
 * InterstitialDialog with the loaded page, and back dismisses the dialog and destroys its web
 * view. setCanShowFullScreen selects both the iao request field and the dialog's theme.
 */
package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialAdTest extends ServerTest {

    /** Prepares the interstitial ad and waits for its listener. */
    static InterstitialAd prepare(Activity activity, boolean fullScreen) throws Exception {
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId("interstitial-main");
        ad.setCanShowFullScreen(fullScreen);
        Events events = new Events();
        ad.setAdListener(events);
        // This show runs before anything is loaded; the first test's assertNull on the latest
        // dialog proves it opens nothing.
        ad.show(activity);
        ad.prepareAd();
        // The wait needs only loaded to appear, so earlier callbacks do not break it.
        await(() -> events.seen.contains("loaded"));
        return ad;
    }

    @Test
    public void showOpensTheLoadedAdAndBackTearsItDown() throws Exception {
        initialize();
        Activity activity = Robolectric.setupActivity(Activity.class);
        InterstitialAd ad = prepare(activity, true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("interstitialAd_video1_fullscreen1", server.requests("/v1/ad").get(0).fields.get("iao"));

        ad.show(activity);
        final InterstitialDialog dialog = (InterstitialDialog) ShadowDialog.getLatestDialog();
        final AdWebView view = dialog.adView;
        await(() -> view.getParent() != null);
        assertTrue(dialog.isShowing());
        assertTrue(AdViewTest.shown(view).contains("New phone"));
        // A non-cancelable Dialog ignores back by default, so the dismissal below relies on
        // InterstitialDialog handling back itself.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(Color.parseColor("#202020"), ((ColorDrawable) shadowOf(dialog.getWindow()).getBackgroundDrawable()).getColor());
        assertEquals(android.R.style.Theme_Black_NoTitleBar, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());

        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        // The dialog must drop its reference to the view it destroyed.
        await(() -> dialog.adView == null);
        assertTrue(shadowOf(view).wasDestroyCalled());
        ad.show(activity);
        // The latest dialog is still the closed one, so show alone does not reopen an ad already
        // shown.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fullScreenAdKeepsTheDefaultThemeWhenNotAllowed() throws Exception {
        initialize();
        Activity activity = Robolectric.setupActivity(Activity.class);
        prepare(activity, false).show(activity);
        int theme = ((ContextThemeWrapper) ShadowDialog.getLatestDialog().getContext()).getThemeResId();
        // Both black no-title themes are excluded, so without full screen the dialog must keep
        // some other theme.
        assertTrue(theme != android.R.style.Theme_Black_NoTitleBar && theme != android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        assertEquals("interstitialAd_video1_fullscreen0", server.requests("/v1/ad").get(0).fields.get("iao"));
    }
}
