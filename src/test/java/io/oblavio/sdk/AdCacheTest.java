/*
 * Tests the cache of ready ads kept in "io_oblavio_sdk_inv_1" against the server from ServerTest.
 * It checks that a cached type is served from the store and refilled, that initialize and age
 * invalidate stored ads with different reasons, and that back-to-back misses start only one refill
 * per key.
 */
package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.HashMap;

import io.oblavio.stub.AdServer;

import org.json.JSONObject;
import org.junit.Test;

public class AdCacheTest extends ServerTest {

    SharedPreferences store() {
        return app.getSharedPreferences("io_oblavio_sdk_inv_1", 0);
    }

    @Test
    public void cachedTypeIsServedFromTheStoreAndInitializeInvalidatesIt() throws Exception {
        initialize();
        // The first load also fetches the install id, which every later request carries.
        AdViewTest.load(new NativeExpressAdView(app, "native-feed"));
        await(() -> SdkStore.getStringPref(app, "iid") != null && server.requests("/v1/ad").size() == 2);
        AdViewTest.load(new NativeExpressAdView(app, "native-feed"));
        // Each cached key takes three entries, so six means two stored ads, and no true value
        // means no refill is still marked as running; each load made two ad requests, four in all.
        await(() -> store().getAll().size() == 6 && !store().getAll().containsValue(true));
        assertEquals(4, server.requests("/v1/ad").size());

        NativeExpressAdView cached = new NativeExpressAdView(app, "native-feed");
        assertEquals("loaded", AdViewTest.load(cached).seen.get(0));
        assertTrue(AdViewTest.shown(cached).contains("Travel deals"));
        // Serving from the store triggers exactly one refill request, and settle confirms that no
        // further request follows.
        await(() -> server.requests("/v1/ad").size() == 5);
        settle();
        assertEquals(5, server.requests("/v1/ad").size());

        Oblavio.initialize(app, "pub-demo");
        // There is one invalidation per stored ad, each ending in reason 1, and the store is
        // emptied.
        await(() -> server.requests("/v1/ad/invalidate/").size() == 2);
        for (AdServer.Request request : server.requests("/v1/ad/invalidate/"))
            assertTrue(request.path.endsWith("/1"));
        assertTrue(store().getAll().isEmpty());
    }

    @Test
    public void staleEntryIsInvalidatedWithReasonTwoAndNotServed() throws Exception {
        // The max age for type 4 is 1000 ms and the entry is dated 5000 ms back, so it is too old:
        // getCachedAd returns null and invalidates "old-token" with reason 2.
        SdkStore.putLongPref(app, "ciatma4", 1000);
        AdCache.storeAd(app, "https://core.adnetwork.example/v1/ad?t=4",
                "{\"code\":200,\"result\":{\"rt\":\"old-token\",\"html\":\"old\"}}");
        store().edit().putLong("https://core.adnetwork.example/v1/ad?t=4_created_at", System.currentTimeMillis() - 5000).apply();
        HashMap<String, String> params = new HashMap<>();
        params.put("t", "4");
        assertNull(AdCache.getCachedAd(app, "https://core.adnetwork.example/v1/ad", params));
        await(() -> !server.requests("/v1/ad/invalidate/old-token/2").isEmpty());
    }

    @Test
    public void oneRefillRunsPerKeyAtATime() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("t", "4");
        params.put("aui", "native-feed");
        params.put("pi", "pub-demo");
        // Two misses in a row on an empty store: the first returns null, and the second must not
        // start another fetch, so only one ad request arrives.
        JSONObject first = AdCache.getCachedAd(app, "https://core.adnetwork.example/v1/ad", new HashMap<>(params));
        AdCache.getCachedAd(app, "https://core.adnetwork.example/v1/ad", new HashMap<>(params));
        assertNull(first);
        await(() -> store().getAll().size() == 3 && !store().getAll().containsValue(true));
        settle();
        assertEquals(1, server.requests("/v1/ad").size());

        JSONObject served = AdCache.getCachedAd(app, "https://core.adnetwork.example/v1/ad", new HashMap<>(params));
        assertEquals("at-native", served.getJSONObject("result").getString("at"));
    }
}
