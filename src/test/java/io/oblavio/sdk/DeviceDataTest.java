/*
 * Checks the device data sent with ad requests: the advertising id read from a bound service, a
 * coarse location with its geocoded address, and the install id fetched from the URLs stored under
 * ugi. Robolectric shadows supply the id binder, the location fix and a geocoder with a single
 * address. The other tests construct AdvertisingIdRefresher, AdPrefetcher and LocationFetcher
 * directly, with SdkStore flags preset to select each path, and watch the prefs and server
 * requests they change.
 */
package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class DeviceDataTest extends ServerTest {

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void advertisingIdLocationAndInstallIdGoWithAdRequests() throws Exception {
        // The Play services app's advertising id service answers its first call with the id.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        // Every transaction code gets the same reply. AdvertisingIdClient sends
                        // FIRST_CALL_TRANSACTION and reads a single string back, which becomes
                        // gaid.
                        reply.writeString("gaid-42");
                        return true;
                    }
                });
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.5);
        location.setLongitude(51.25);
        // Stamped with the current time because FusedLocationProviderClient keeps the fix with the
        // latest time across enabled providers.
        location.setTime(System.currentTimeMillis());
        // getProviders(true) lists only enabled providers, so the provider must be enabled or the
        // simulated fix is never read.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);

        initialize();
        // The next start fetches the install id from the config's URLs, the failing one first.
        Oblavio.initialize(app, "pub-demo");
        // Both the iid and loc prefs must be set before the checks, since either may be stored
        // last.
        await(() -> SdkStore.getStringPref(app, "iid") != null && SdkStore.getStringPref(app, "loc") != null);
        // The shadow records the thread of its last call, and the assertion requires that call to
        // have run off the main looper's thread.
        assertFalse("geocoded on the main thread", OneAddressGeocoder.onMainThread);
        // requests("/v1/ugi") returns both paths, so the order check shows /v1/ugi/down was tried
        // before /v1/ugi.
        assertEquals(Arrays.asList("/v1/ugi/down", "/v1/ugi"), Arrays.asList(
                server.requests("/v1/ugi").get(0).path, server.requests("/v1/ugi").get(1).path));

        AdViewTest.load(new BannerAdView(app, "banner-home"));
        Map<String, String> fields = server.requests("/v1/ad").get(0).fields;
        // lat and lng come back as the plain decimal text of the simulated doubles. adr is a JSON
        // array of country, admin area, locality and thoroughfare, in the order the geocoder
        // shadow sets them.
        assertEquals(Arrays.asList("gaid-42", SdkStore.getStringPref(app, "iid"), "35.5", "51.25", "0",
                        "[\"Iran\",\"Tehran Province\",\"Tehran\",\"Valiasr\"]"),
                Arrays.asList(fields.get("gaid"), fields.get("iid"), fields.get("lat"), fields.get("lng"),
                        fields.get("lpl"), fields.get("adr")));
    }

    @Test
    public void refreshesWaitForTheirIntervalUnlessForcedAndNeverOverlap() throws Exception {
        // With the advertising id time set to now, the unforced refresher below must leave igairc
        // false.
        SdkStore.setAdvertisingIdTime(app, System.currentTimeMillis());
        new AdvertisingIdRefresher(app, false);
        assertFalse(SdkStore.getBoolPref(app, "igairc", false));
        // A forced refresher sets igairc to true before its constructor returns, because the check
        // follows with no looper time.
        new AdvertisingIdRefresher(app, true);
        assertTrue(SdkStore.getBoolPref(app, "igairc", false));
        // A failed read lets the next refresh run.
        SdkStore.putBoolPref(app, "igairc", false);
        // Once the action is unbindable, bindService returns false and AdvertisingIdClient throws
        // IOException; the await then shows that failure resets igairc.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        new AdvertisingIdRefresher(app, true);
        await(() -> !SdkStore.getBoolPref(app, "igairc", true));

        SdkStore.putStringPref(app, "ugi", "[\"https://api.example/v1/ugi\"]");
        SdkStore.putBoolPref(app, "iiirc", true);
        // With iiirc already true, even a forced prefetcher sends no ugi request although a URL is
        // stored; settle gives any stray request time to arrive.
        new AdPrefetcher(app, true);
        settle();
        assertTrue(server.requests("/v1/ugi").isEmpty());
    }

    @Test
    public void installIdIsClearedWhenNoUrlAnswers() throws Exception {
        SdkStore.putStringPref(app, "ugi", "[\"https://api.example/v1/ugi/down\", \"https://api.example/v1/ugi/gone\"]");
        // Both URLs are tried and neither yields an id, so the stale iid must be removed and iiirc
        // left false.
        SdkStore.setInstallId(app, "iid-old");
        new AdPrefetcher(app, true);
        await(() -> SdkStore.getStringPref(app, "iid") == null);
        // Two requests under the /v1/ugi/ prefix means each URL was tried exactly once.
        assertEquals(2, server.requests("/v1/ugi/").size());
        assertFalse(SdkStore.getBoolPref(app, "iiirc", true));
    }

    @Test
    public void adLoadAsksForCoarseLocationAtMostOncePerInitializeWhereAllowed() throws Exception {
        initialize();
        Activity first = Robolectric.setupActivity(Activity.class);
        // A second activity lets the test show that the prompt is raised on the first only.
        Activity second = Robolectric.setupActivity(Activity.class);
        AdViewTest.load(new BannerAdView(first, "banner-home"));
        // The publisher has not opted in yet, so no permission is requested.
        assertNull(shadowOf(first).getLastRequestedPermission());

        Oblavio.setShowPermissionRequestIfIsNotGranted(first, true);
        AdViewTest.load(new BannerAdView(first, "banner-home"));
        AdViewTest.load(new BannerAdView(second, "banner-home"));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // The SDK asks at most once until the requested flag is cleared, so the second activity
        // gets no prompt.
        assertNull(shadowOf(second).getLastRequestedPermission());

        // A new initialize clears the privacy flag; the config may override the publisher.
        SdkStore.setPermissionRequested(second, false);
        SdkStore.putBoolPref(second, "spriingov", true);
        // shouldShowPermissionRequest is read when the call is made, so it reflects the flags just
        // stored. With spriingov set, the fetcher raises no prompt.
        new LocationFetcher(second, true, SdkStore.shouldShowPermissionRequest(second));
        assertNull(shadowOf(second).getLastRequestedPermission());
        SdkStore.putBoolPref(second, "spriingon", true);
        // Once spriingon is set as well, the same call does raise the prompt.
        new LocationFetcher(second, true, SdkStore.shouldShowPermissionRequest(second));
        assertNotNull(shadowOf(second).getLastRequestedPermission());
    }

    /** The device's geocoder, which knows one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Static so the test method can read what the shadow saw; each call overwrites it.
         */
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            onMainThread = Looper.getMainLooper().isCurrentThread();
            Address address = new Address(Locale.US);
            address.setCountryName("Iran");
            address.setAdminArea("Tehran Province");
            address.setLocality("Tehran");
            address.setThoroughfare("Valiasr");
            // One address, whatever the coordinates or maxResults.
            return Collections.singletonList(address);
        }
    }
}
