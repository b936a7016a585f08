// Stand-in for Google Play services' FusedLocationProviderClient: the newest last known location
// of the enabled providers, from the framework's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            // Reads only cached framework fixes, unlike the library, which asks Play services'
            // fused provider.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }
            return new Task<>(newest, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
