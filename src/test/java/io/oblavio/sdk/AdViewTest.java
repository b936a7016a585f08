/*
 * Runs banner and native ad views against the local ad server, built both from code and from an
 * XML attribute set that holds only adUnitId. Each view must start loading with no call beyond
 * setting its listener. The tests check which callbacks the listener hears, what HTML the web view
 * shows and which fields the ad request carried.
 */
package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.AttributeSet;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdViewTest extends ServerTest {

    static Events load(AdWebView view) throws Exception {
        Events events = new Events();
        view.setAdListener(events);
        await(() -> !events.seen.isEmpty());
        return events;
    }

    static String shown(AdWebView view) {
        // Only the most recent loadDataWithBaseURL call counts here. If the view never loaded that
        // way, the shadow returns null and reading data throws.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static AttributeSet unit(String adUnitId) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adUnitId, adUnitId).build();
    }

    @Test
    public void bannerFromCodeAndXmlLoadsShowsAndEasesToItsHeight() throws Exception {
        initialize();
        for (int i = 0; i < 2; i++) {
            // Pass 0 builds the view from code and pass 1 from the inflated attributes, so both
            // constructors must end in the same load and layout.
            final BannerAdView view = i == 0 ? new BannerAdView(app, "banner-home") : new BannerAdView(app, unit("banner-home"));
            assertEquals(Collections.singletonList("loaded"), load(view).seen);
            assertTrue(shown(view).contains("Shoes, half price"));
            // Expected height is 50 dp converted to pixels and truncated. At density 1.5 it is 75;
            // at density 2.75 it is 137.
            final int height = (int) (50 * app.getResources().getDisplayMetrics().density);
            await(() -> view.getLayoutParams() != null && view.getLayoutParams().height == height);
        }
        // Index 1 is the second pass's request, from the XML-built view, so only that request's t
        // field is checked.
        assertEquals("1", server.requests("/v1/ad").get(1).fields.get("t"));
    }

    @Test
    public void windowFocusPausesAndResumesTheAd() {
        NativeExpressAdView view = new NativeExpressAdView(app, "native-feed");
        view.dispatchWindowFocusChanged(false);
        assertTrue(shadowOf(view).wasOnPauseCalled() && !shadowOf(view).wasOnResumeCalled());
        view.dispatchWindowFocusChanged(true);
        assertTrue(shadowOf(view).wasOnResumeCalled());
    }

    @Test
    public void nativeFromCodeAndXmlLoadsTypeFourAds() throws Exception {
        initialize();
        for (int i = 0; i < 2; i++) {
            AdWebView view = i == 0 ? new NativeExpressAdView(app, "native-feed") : new NativeExpressAdView(app, unit("native-feed"));
            assertEquals(Collections.singletonList("loaded"), load(view).seen);
            assertTrue(shown(view).contains("Travel deals"));
        }
        assertEquals("4", server.requests("/v1/ad").get(0).fields.get("t"));
    }

    @Test
    public void unknownUnitHasNoAdAndRefusedRequestFails() throws Exception {
        initialize();
        assertEquals(Collections.singletonList("noAd"), load(new BannerAdView(app, "no-such-unit")).seen);
        // With the stored pbid switched to one the server refuses, the next load reports failed
        // instead of noAd, which keeps a refused request apart from an empty answer.
        SdkStore.putStringPref(app, "pbid", "pub-unknown");
        assertEquals(Collections.singletonList("failed"), load(new BannerAdView(app, "banner-home")).seen);
    }
}
