/*
 * Checks how connectivity reaches ad loading. A banner created while no network is active reports
 * noNetwork and sends nothing, then loads once the network info is restored and a connectivity
 * broadcast arrives. ConnectivityReceiver is also driven directly to pin down when its listeners
 * get called.
 */
package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConnectivityTest extends ServerTest {

    static Intent broadcast(boolean noConnectivity) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity);
    }

    @Test
    public void viewStartedOfflineLoadsOnceTheConnectionIsBack() throws Exception {
        initialize();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back later; setting null makes the manager report no
        // active network.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // Requests already on record form the baseline, so the offline check asks for no new
        // request rather than for zero.
        int sent = server.requests("/v1/ad").size();

        final Events events = new Events();
        new BannerAdView(app, "banner-home").setAdListener(events);
        await(() -> !events.seen.isEmpty());
        // Extra looper time lets a late request or a second callback show up before the
        // assertions.
        settle();
        assertEquals(Collections.singletonList("noNetwork"), events.seen);
        assertEquals(sent, server.requests("/v1/ad").size());

        shadowOf(manager).setActiveNetworkInfo(online);
        app.sendBroadcast(broadcast(false));
        await(() -> events.seen.size() == 2);
        assertEquals(Arrays.asList("noNetwork", "loaded"), events.seen);
    }

    @Test
    public void listenersHearNothingBeforeTheFirstStateThenEachState() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        final List<String> heard = new ArrayList<>();
        ConnectivityReceiver.ConnectivityListener listener = new ConnectivityReceiver.ConnectivityListener() {
            @Override
            public void onConnected() {
                heard.add("connected");
            }

            @Override
            public void onDisconnected() {
                heard.add("disconnected");
            }
        };
        receiver.addListener(listener);
        // A bare action with no EXTRA_NO_CONNECTIVITY extra, sent while the manager reports no
        // network, must reach no listener.
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(heard.isEmpty());
        receiver.onReceive(app, broadcast(true));
        // Nothing else happens after this call, so the second disconnected must come from
        // re-adding the listener once a state is known. The same object is recorded twice.
        receiver.addListener(listener);
        assertEquals(Arrays.asList("disconnected", "disconnected"), heard);
    }
}
