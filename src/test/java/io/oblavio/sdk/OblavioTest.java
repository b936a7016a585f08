/*
 * Checks Oblavio's publisher-facing calls. initialize stores the pbid, clears the iiirc and
 * permission-requested flags and re-enables data sending at once, then registers with /v1/device
 * off the calling path and stores the returned config. A refused registration is retried,
 * publisher settings appear as ad request fields, and disableAds blocks ad requests until
 * enableAds is called.
 */
package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class OblavioTest extends ServerTest {

    @Test
    public void initializeResetsFlagsThenRegistersAndStoresTheConfig() throws Exception {
        SdkStore.putBoolPref(app, "iiirc", true);
        SdkStore.setPermissionRequested(app, true);
        Oblavio.disableAds(app);

        Oblavio.initialize(app, "pub-demo");
        assertEquals("pub-demo", SdkStore.getPbid(app));
        assertFalse(SdkStore.getBoolPref(app, "iiirc", true));
        assertFalse(SdkStore.isPermissionRequested(app));
        assertTrue(SdkStore.canSendData(app));
        // Asserted empty right after initialize, so registration must not be sent within the
        // initialize call itself.
        assertTrue(server.requests("/v1/device").isEmpty());

        // ciatma4 becoming nonzero is the sign that the config was stored, the same wait
        // ServerTest.initialize uses.
        await(() -> SdkStore.getLongPref(app, "ciatma4", 0) != 0);
        assertEquals("pub-demo", server.requests("/v1/device").get(0).fields.get("pi"));
        assertEquals(2, SdkStore.getIntPref(app, "rtce", 0));
        assertEquals(1000L, SdkStore.getLongPref(app, "rwt", 0));
        assertTrue(SdkStore.getBoolPref(app, "ciat4", false));
        assertEquals(600000L, SdkStore.getLongPref(app, "ciatma4", 0));
    }

    @Test
    public void refusedRegistrationIsRetriedThreeTimesByDefault() throws Exception {
        Oblavio.initialize(app, "pub-unknown");
        // Four requests are one first try plus three retries; settle then confirms that no fifth
        // follows.
        await(() -> server.requests("/v1/device").size() == 4);
        settle();
        assertEquals(4, server.requests("/v1/device").size());
        // After the refusals no ugi list is stored.
        assertEquals(null, SdkStore.getStringPref(app, "ugi"));
    }

    @Test
    public void publisherSettingsReachTheAdRequest() throws Exception {
        initialize();
        Oblavio.setUserIdentifier(app, "user-7");
        Oblavio.setReleasedMarket(app, Oblavio.MARKET_MYKET);
        // No listener is set, yet the banner still sends its request, which is why the test
        // watches the server.
        new BannerAdView(app, "banner-home");
        await(() -> !server.requests("/v1/ad").isEmpty());
        Map<String, String> fields = server.requests("/v1/ad").get(0).fields;
        // Expected arm "3" for MARKET_MYKET and t "1" for a plain banner, next to the user id,
        // pbid and unit id.
        assertEquals(Arrays.asList("user-7", "3", "1", "pub-demo", "banner-home"), Arrays.asList(
                fields.get("uid"), fields.get("arm"), fields.get("t"), fields.get("pi"), fields.get("aui")));
    }

    @Test
    public void disabledAdsSendNoRequestUntilEnabled() throws Exception {
        initialize();
        Oblavio.disableAds(app);
        Events events = new Events();
        new BannerAdView(app, "banner-home").setAdListener(events);
        InterstitialAd interstitial = new InterstitialAd(app);
        interstitial.setAdUnitId("interstitial-main");
        // The interstitial is prepared too, so the empty /v1/ad check covers both ad kinds.
        interstitial.prepareAd();
        await(() -> !events.seen.isEmpty());
        // Disabled ads report failed rather than noAd, and no request reaches the server.
        assertEquals(Collections.singletonList("failed"), events.seen);
        assertTrue(server.requests("/v1/ad").isEmpty());

        Oblavio.enableAds(app);
        Events enabled = new Events();
        new BannerAdView(app, "banner-home").setAdListener(enabled);
        await(() -> !enabled.seen.isEmpty());
        assertEquals(Collections.singletonList("loaded"), enabled.seen);
    }
}
