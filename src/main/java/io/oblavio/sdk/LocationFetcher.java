/*
 * Captures the device's last known location at most once per interval and stores it through
 * SdkStore with a reverse-geocoded address. The constructor checks connectivity, the "ltil"
 * interval and the "ilrc" in-progress flag, then sets the flag and calls ensureLocation.
 * ensureLocation either asks for coarse permission or asks the fused location provider for the
 * last location. On success, saveLocation runs on a pool thread and geocodes the position. It then
 * saves the coordinates, address parts and permission level, and updates the capture time. The
 * no-permission, no-location and failure paths, and saveLocation after its save, each clear "ilrc"
 * so that a later call can try again.
 */
package io.oblavio.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

class LocationFetcher {
    private boolean requestPermission;
    private Context context;
    /**
     * Time of this attempt; it is stored as the location time only after a save, so the interval
     * counts from attempts that saved something.
     */
    private long timestamp;

    /**
     * force makes a capture despite the interval but not while "ilrc" is set. requestPermission
     * allows asking for coarse location.
     */
    LocationFetcher(Context context, boolean force, boolean requestPermission) {
        this.context = context;
        this.requestPermission = requestPermission;
        boolean online = Network.isOnline(context);
        if (online) {
            timestamp = Calendar.getInstance().getTimeInMillis();
            long lastCapture = SdkStore.getLocationTime(context);
            // Example: a last capture at 1,000,000 ms and now at 4,700,000 ms gives 3,700,000,
            // above the default of 3,600,000, so a capture starts if "ilrc" is clear.
            boolean shouldGetLocation = ((timestamp - lastCapture > SdkStore.getLongPref(context, "ltil", 60 * 60 * 1000)) || force) && !SdkStore.getBoolPref(context, "ilrc", false);
            if (shouldGetLocation) {
                SdkStore.putBoolPref(context, "ilrc", true);
                ensureLocation();
            }
        }
    }

    /**
     * Without coarse permission, the request is made at most once (tracked by the
     * permission-requested flag), and only when allowed and the context is an Activity. "ilrc" is
     * cleared first because nothing is captured here and the grant result arrives outside this
     * class.
     */
    private void ensureLocation() {
        try {
            if (lacksCoarsePermission()) {
                SdkStore.putBoolPref(context, "ilrc", false);
                boolean alreadyRequestedPermission = SdkStore.isPermissionRequested(context);
                if (!alreadyRequestedPermission) {
                    if (requestPermission) {
                        if (context instanceof Activity) {
                            SdkStore.setPermissionRequested(context, true);
                            // Request code 1; Android delivers the grant result to the Activity's
                            // onRequestPermissionsResult, not to this class.
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                        }
                    }
                }
            } else {
                requestLastLocation();
            }
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Reached only after lacksCoarsePermission returned false, which is the permission the
     * suppressed lint check is about.
     */
    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        locationProviderClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        try {
                            // A successful task can still carry null when no location is known, so
                            // both are checked.
                            if (task.isSuccessful() && task.getResult() != null) {
                                Diagnostics.logDebugWithTag("LocationManager", "isSuccessful");
                                final Location location = task.getResult();
                                // Reverse geocoding blocks on the network, so it runs off the
                                // thread the listener is called on, the main one.
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveLocation(location);
                                    }
                                });
                            } else {
                                Diagnostics.logDebugWithTag("LocationManager", "onNoLocationFound");
                                // No save will follow, so the flag is released here.
                                SdkStore.putBoolPref(context, "ilrc", false);
                            }
                        } catch (Exception e) {
                            Diagnostics.logException(e);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try {
                            Diagnostics.logDebugWithTag("LocationManager", "onFailure");
                            // The lookup failed and no save will follow, so the flag is released.
                            SdkStore.putBoolPref(context, "ilrc", false);
                        } catch (Exception e1) {
                            Diagnostics.logException(e1);
                        }
                    }
                });
    }

    private boolean lacksCoarsePermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A geocoding failure, including an empty address list where get(0) throws, leaves the address
     * null, but the coordinates are still saved.
     */
    private void saveLocation(Location location) {
        try {
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                String jsonArray;
                try {
                    // Asks for one result and reads only its first entry.
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                    ArrayList<String> data = new ArrayList<>();
                    data.add(addresses.get(0).getCountryName());
                    data.add(addresses.get(0).getAdminArea());
                    data.add(addresses.get(0).getLocality());
                    data.add(addresses.get(0).getThoroughfare());
                    // The parts go in a fixed order: country, admin area, locality, thoroughfare.
                    // Any of them may be null.
                    jsonArray = SdkStore.toJsonArrayString(data);
                } catch (Exception e) {
                    jsonArray = null;
                    Diagnostics.logException(e);
                }
                // Coordinates and level become strings by concatenation; for example, latitude
                // 52.5 gives "52.5" and level 0 gives "0".
                SdkStore.saveLocation(context, Diagnostics.buildLocationMap(latitude + "", longitude + "", jsonArray, getPermissionLevel() + ""));
                SdkStore.setLocationTime(context, timestamp);
            }
            // Cleared even when location is null, so the attempt ends instead of staying marked as
            // running.
            SdkStore.putBoolPref(context, "ilrc", false);
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Returns 1 when fine location is granted, 0 when only coarse is, and -1 for neither or on
     * error. Fine is checked first, so an app holding both gets 1.
     */
    private int getPermissionLevel() {
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return 1;
            } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        return -1;
    }
}
