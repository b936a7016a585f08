package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;

public class BannerAdViewTest extends ServerTest {

    @Test
    public void knownUnitLoadsAndShowsItsAd() throws Exception {
        initialize();
        BannerAdView view = new BannerAdView(app, "banner-home");
        Events events = new Events();
        view.setAdListener(events);
        await(() -> !events.seen.isEmpty());
        assertEquals(Collections.singletonList("loaded"), events.seen);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Shoes, half price"));
    }
}
