/*
 * Tests what follows a link in a loaded ad: the click is reported on a path chosen by ad type, the
 * link opens as a custom tab intent, a refused report is retried, and the close link dismisses an
 * interstitial's dialog.
 */
package io.oblavio.sdk;

import static io.oblavio.sdk.ExpandableAdTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.customtabs.CustomTabsIntent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AdClickTest extends ServerTest {

    @Test
    public void clickReportsTheAdAndOpensItsLinkInACustomTab() throws Exception {
        initialize();
        Oblavio.setPrimaryColor(app, Color.RED);
        Activity activity = Robolectric.setupActivity(Activity.class);
        BannerAdView banner = new BannerAdView(activity, "banner-home");
        AdViewTest.load(banner);
        click(banner, "https://shop.example/shoes");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The primary color set through Oblavio becomes the custom tab's toolbar color, and the
        // intent targets the Chrome package.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "https://shop.example/shoes", "com.android.chrome", Color.RED),
                Arrays.asList(intent.getAction(), intent.getDataString(), intent.getPackage(),
                        intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0)));
        await(() -> !server.requests("/v1/ad/soc/").isEmpty());
        // Banner clicks are reported under /soc/ with the result's "rt" and the ad's "at".
        assertEquals("/v1/ad/soc/" + banner.getAdReqResult().getString("rt") + "/at-banner",
                server.requests("/v1/ad/soc/").get(0).path);
    }

    @Test
    public void nativeClickReportsOnThePlainPath() throws Exception {
        initialize();
        NativeExpressAdView view = new NativeExpressAdView(Robolectric.setupActivity(Activity.class), "native-feed");
        AdViewTest.load(view);
        click(view, "https://travel.example/deals");
        // Native ads report the same token pair without the /soc/ segment.
        final String path = "/v1/ad/" + view.getAdReqResult().getString("rt") + "/at-native";
        await(() -> !server.requests(path).isEmpty());
    }

    @Test
    public void refusedConsumeReportIsRetriedRtceTimes() throws Exception {
        SdkStore.putIntPref(app, "rtce", 2);
        new AdConsumer(app, "not-issued", "at-banner", 1);
        // With "rtce" at 2, the server sees the first try plus two retries, three in all; settle
        // confirms that no fourth arrives.
        await(() -> server.requests("/v1/ad/soc/not-issued").size() == 3);
        settle();
        assertEquals(3, server.requests("/v1/ad/soc/not-issued").size());
    }

    @Test
    public void interstitialCloseLinkDismissesItsDialog() throws Exception {
        initialize();
        Activity activity = Robolectric.setupActivity(Activity.class);
        InterstitialAdTest.prepare(activity, true).show(activity);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The link goes to the dialog's own ad view, and its close handling must dismiss that
        // dialog.
        click(((InterstitialDialog) dialog).adView, "oblavio://close");
        assertFalse(dialog.isShowing());
    }
}
