/*
 * Tracks the device position through the fused location provider and keeps the best fix seen in
 * bestLocation. onCreate builds the client and a callback that picks the best fix of each batch
 * and passes it to updateLocation. startLocationUpdates either asks for permission, storing a flag
 * in default shared preferences, or starts high-accuracy updates. Permission results and onResume
 * return through requestLocationPermission, which allows the dialog only while no request is
 * stored. onPause removes updates; stopLocationUpdates also clears pendingLocationRequest so
 * onResume leaves them off.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import dk.jaldedex.common.util.DateUtils;

public class BaseLocationV2Activity extends DrawerActivity {
    /**
     * Best fix so far; null until the first callback batch, and getLastLatLng returns null while
     * it stays so.
     */
    Location bestLocation = null;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    /**
     * Chooses which permission the dialog asks for; the grant check reads fine location either
     * way.
     */
    private boolean useCoarseLocation = false;

    /** Set while updates run, so that a pause stops them and the resume starts them again. */
    private boolean pendingLocationRequest = false;

    /**
     * Ranks a candidate against the current fix: a gap over two minutes decides by time alone,
     * otherwise a smaller accuracy radius wins, then a newer fix that is not less accurate, then a
     * newer one at most 200 worse from the same provider; a null current fix always loses.
     */
    protected static boolean isBetterLocation(Location location, Location lastKnown) {
        if (lastKnown == null) {
            return true;
        }
        boolean newer = false;
        boolean older = false;

        // Example: a candidate 150000 ms newer passes the 120000 limit and wins without any
        // accuracy check; at -150000 it loses.
        long diffMillis = location.getTime() - lastKnown.getTime();
        if (diffMillis > 2 * 60 * 1000) {
            newer = true;
        } else if (diffMillis < -2 * 60 * 1000) {
            older = true;
        }
        boolean isNewer = diffMillis > 0;

        if (newer) {
            return true;
        } else if (older) {
            return false;
        }

        // Are we more or less accurate?
        int diffAccuracy = (int) (location.getAccuracy() - lastKnown.getAccuracy());
        boolean moreAccurate = diffAccuracy < 0;
        boolean lessAccurate = diffAccuracy > 0;
        boolean muchLessAccurate = diffAccuracy > 200;

        // If the provider is the same (null check)
        String locationProvider = location.getProvider();
        String lastKnownProvider = lastKnown.getProvider();
        // Two null providers count as the same.
        boolean sameProvider = locationProvider == null ? lastKnownProvider == null : locationProvider.equals(lastKnownProvider);

        if (moreAccurate) {
            return true;
        }
        if (isNewer && !lessAccurate) {
            return true;
        }
        if (isNewer && !muchLessAccurate && sameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Prompts only while no earlier request is stored, so this path shows the dialog at most
     * before the first recorded request.
     */
    private void requestLocationPermission() {
        boolean allowDialog = !didRequestLocationPermission();
        startLocationUpdates(allowDialog);
    }

    /**
     * Kept in default shared preferences, so the flag outlives the activity.
     */
    private boolean didRequestLocationPermission() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("dk.jaldedex.did_request_location", false);
    }

    /**
     * bestLocation changes only when isBetterLocation prefers the new fix, so a worse later fix
     * leaves the stored one in place.
     */
    public void updateLocation(Location location) {
        long age = DateUtils.millisToSeconds(location.getTime());
        float accuracy = location.getAccuracy();
        boolean isBetterLocation = isBetterLocation(location, bestLocation);
        if (isBetterLocation) {
            bestLocation = location;
        }

        String.format(
                "onLocationChanged: {%s, %s}, age=%d, accuracy=%f, bearing=%f, best=%s",
                location.getLatitude(), location.getLongitude(), age, accuracy,
                location.getBearing(), isBetterLocation ? "true" : "false"
        );
    }

    /**
     * Needs onCreate first, since locationClient and locationCallback are set there. The dialog
     * uses request code 888, answered in onRequestPermissionsResult.
     */
    protected final void startLocationUpdates(boolean allowDialog) {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (allowDialog) {
                String locationPermission = useCoarseLocation ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
                ActivityCompat.requestPermissions(this, new String[]{locationPermission}, 888);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("dk.jaldedex.did_request_location", true);
                // commit writes synchronously, so the flag is stored before this method goes on to
                // the checks below.
                editor.commit();
            }
        }

        if (hasPermission) {
            // Normal interval 5 s, fastest 2 s.
            LocationRequest locationRequest = LocationRequest
                    .create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5 * 1000)
                    .setFastestInterval(2 * 1000);

            // No looper given: callbacks arrive on the calling thread's looper
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            pendingLocationRequest = true;
        } else {
            // onLocationDenied fires whenever a request is stored, including the one just stored
            // above, and stays silent before any request.
            if (didRequestLocationPermission()) {
                onLocationDenied();
            }
        }
    }

    /**
     * Empty hook for subclasses to react to denial.
     */
    public void onLocationDenied() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Folds isBetterLocation from null over the batch, so the first entry is taken and later
        // ones replace it only when preferred.
        locationCallback = new LocationCallback() {
            @Override
            public final void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                Location location = null;
                for (Location newLocation : locationResult.getLocations()) {
                    if (isBetterLocation(newLocation, location)) {
                        location = newLocation;
                    }
                }
                updateLocation(location);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop whenever the activity leaves the foreground; onResume starts them again.
        locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * A grant re-enters through requestLocationPermission, which finds the stored flag and starts
     * updates without a dialog; an empty or denied result calls onLocationDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 888:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                } else {
                    onLocationDenied();
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only if updates ran before the pause.
        if (pendingLocationRequest) {
            requestLocationPermission();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds a new LatLng from bestLocation on each call.
     */
    protected final LatLng getLastLatLng() {
        if (bestLocation != null) {
            return new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
        }
        return null;
    }

    /**
     * Clearing the flag first keeps onResume from restarting updates.
     */
    protected final void stopLocationUpdates() {
        pendingLocationRequest = false;
        locationClient.removeLocationUpdates(locationCallback);
    }
}
