package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;

import io.oblavio.stub.AdServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ExpandableAdTest extends ServerTest {

    static void click(AdWebView view, String url) {
        // Hands url to the view's WebViewClient as though the page had navigated there, which
        // drives the SDK's link handling; the boolean result is ignored.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Loads the banner, expands it, checks the child's dialog, then closes the child. */
    void expandAndClose(BannerAdView banner, String options, int gravity, int background) throws Exception {
        assertTrue(AdViewTest.load(banner).seen.contains("loaded"));
        AdServer.Request request = server.requests("/v1/ad").get(0);
        assertEquals("3", request.fields.get("t"));
        assertEquals(options, request.fields.get("eao"));

        click(banner, "oblavio://expand");
        // The dialog is read right after the click, so the expand link must show it without any
        // looper time.
        final SlidingAdDialog dialog = (SlidingAdDialog) ShadowDialog.getLatestDialog();
        final AdWebView child = dialog.adView;
        // The child gets attached later, so the test waits for a parent before reading its HTML.
        await(() -> child.getParent() != null);
        assertTrue(dialog.isShowing());
        assertTrue(AdViewTest.shown(child).contains("All offers"));
        // Only the vertical gravity bits are compared, so horizontal flags on the window do not
        // affect the check.
        assertEquals(gravity, dialog.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(background, ((ColorDrawable) shadowOf(dialog.getWindow()).getBackgroundDrawable()).getColor());

        click(child, "oblavio://close");
        await(() -> !dialog.isShowing());
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    @Test
    public void dialogOfAnotherStyleClosesAtOnce() {
        // dismiss is checked with no looper time in between, so a dialog built with these
        // arguments must close immediately.
        SlidingAdDialog dialog = new SlidingAdDialog(Robolectric.setupActivity(Activity.class), 0, 1, 0, null);
        dialog.show();
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void transformableChildSlidesDownFromTheTop() throws Exception {
        initialize();
        Activity activity = Robolectric.setupActivity(Activity.class);
        expandAndClose(new BannerAdView(activity, "expandable-top", Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN, true),
                "expandableAd_childEntrance1_transform1", Gravity.TOP, Color.TRANSPARENT);
    }

    @Test
    public void inflatedFixedChildComesUpFromTheBottomOnItsBackground() throws Exception {
        initialize();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The XML values up and false map to childEntrance2 and transform0 and give a bottom,
        // white dialog. The code-built banner with down and true gives childEntrance1, transform1,
        // top and transparent.
        expandAndClose(new BannerAdView(activity, Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.adUnitId, "expandable-top").addAttribute(R.attr.expandable, "true")
                        .addAttribute(R.attr.childEntranceType, "up").addAttribute(R.attr.transformable, "false").build()),
                "expandableAd_childEntrance2_transform0", Gravity.BOTTOM, Color.WHITE);
    }
}
