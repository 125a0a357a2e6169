/*
 * Runs the beacon and geofence feature while the stored preference pref_beacons_enabled is on. On
 * create, resume and permission results, ensureBeaconsReady checks location permission, Bluetooth
 * and location settings, and may switch the preference off. loadBeaconData then starts loader 99,
 * and onLoadFinished turns the loaded regions into circular geofences. These are registered with
 * the Play Services geofencing API under one PendingIntent aimed at GeofenceTransitionsService,
 * and onResult logs failed add or remove calls. While in the foreground the activity stores itself
 * in BeaconApp.beaconActivity; onConnectionFailed shows a beacon's dialog or passes its action on
 * to onBeaconAction.
 */
package dk.jaldedex.common.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.data.BeaconData;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventDataLoader;
import dk.jaldedex.common.data.Region2;
import dk.jaldedex.common.services.GeofenceTransitionsService;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.util.ArrayList;

import org.altbeacon.beacon.BeaconManager;

public class BeaconActivity extends BaseLocationActivity implements ResultCallback {

    /**
     * Beacon whose dialog was shown last; the OK handler reads it at click time, so a later beacon
     * replaces the link that the button opens.
     */
    protected BeaconData currentBeacon = null;

    /**
     * Set only when the loader delivers data and cleared when the preference changes, so
     * loadBeaconData runs the loader once per enabled period.
     */
    private boolean dataLoaded = false;
    /**
     * Mirrors the preference after ensureBeaconsReady has had its say, so it can be false while
     * the user setting was true.
     */
    private boolean beaconsEnabled = false;

    private ArrayList<Geofence> geofences = new ArrayList<>();

    private PendingIntent geofencePendingIntent = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        beaconsEnabled = preferences.getBoolean("pref_beacons_enabled", false);

        // false suppresses the not-supported dialog at startup; the result overrides the value
        // just read whenever the checks turn the feature off.
        beaconsEnabled = ensureBeaconsReady(false);
    }

    /**
     * Hook that subclasses override; it receives the beacon's width as an action code and does
     * nothing here.
     */
    protected void onBeaconAction(int beaconAction) {
    }

    public final void onConnectionFailed(BeaconData beacon) {
        if (beacon != null) {
            String.format("didEnterBeaconRegion: %d.%d", beacon.major, beacon.minor);

            // height selects the behavior: 1 shows a dialog with label and note, and 5 forwards a
            // positive width to onBeaconAction; other values are ignored.
            if (beacon.height == 1) {
                currentBeacon = beacon;
                String title = beacon.label;
                String message = beacon.note;

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

                builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens currentBeacon.imageUrl in an external viewer, then logs the
                            // host of that URL together with the label.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBeacon.imageUrl));
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.hold);

                            logBrowserEvent(StringUtils.getHost(currentBeacon.imageUrl), currentBeacon.label);
                        }
                    })
                    .setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                builder.show();
            } else if (beacon.height == 5) {
                if (beacon.width > 0) {
                    onBeaconAction(beacon.width);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BeaconApp) getApplicationContext()).beaconActivity = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the only code handled; any other request result is ignored.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                    // Re-running the checks after the grant lets loadBeaconData start the loader,
                    // since it needs beaconsEnabled to be true.
                    beaconsEnabled = ensureBeaconsReady(true);
                    loadBeaconData();
                } else {
	                // A denial turns the stored preference off, so later resumes don't compare
	                // against a setting that cannot work.
	                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
			                .edit();
	                editor.putBoolean("pref_beacons_enabled", false);
	                editor.commit();
	                beaconsEnabled = false;
	                showDialogFromResources(
			                R.string.android_location_access_restricted_title,
			                R.string.android_location_access_restricted_message,
			                "android_location_access_restricted"
	                );
                }
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Acts only when the stored preference differs from the field, which happens after the
        // setting is toggled elsewhere.
        if (beaconsEnabled != preferences.getBoolean("pref_beacons_enabled", false)) {
            beaconsEnabled = preferences.getBoolean("pref_beacons_enabled", false);
            beaconsEnabled = ensureBeaconsReady(true);
            // Cleared so the loader runs again for the new enabled state instead of being skipped.
            dataLoaded = false;
            if (beaconsEnabled) {
                loadBeaconData();
            } else {
                // On disable, removes registered geofences, publishes an empty EventData and
                // destroys loader 99, so re-enabling starts a fresh load.
                stopLocationUpdatesSafely();
                ((BeaconApp) getApplicationContext()).setBeaconInfo(new EventData(), true);
                androidx.loader.app.LoaderManager.getInstance(this).destroyLoader(99);
            }
        }
        ((BeaconApp)getApplicationContext()).beaconActivity = this;
    }

    public final void loadBeaconData() {
        // initLoader reuses an existing loader 99, so repeated calls while data is pending don't
        // start a second load.
        if (beaconsEnabled && !dataLoaded) {
            androidx.loader.app.LoaderManager.getInstance(this).initLoader(99, null, loaderCallbacks);
        }
    }

    private androidx.loader.app.LoaderManager.LoaderCallbacks<EventData> loaderCallbacks = new androidx.loader.app.LoaderManager.LoaderCallbacks<EventData>() {

        @Override
        public androidx.loader.content.Loader<EventData> onCreateLoader(int id, Bundle args) {
            return new EventDataLoader(BeaconActivity.this, BeaconApp.getEventListUrl());
        }

        @Override
        public void onLoadFinished(androidx.loader.content.Loader<EventData> loader, EventData eventData) {
            // A null result leaves dataLoaded false and the geofences untouched, so a later
            // loadBeaconData can try again.
            if (eventData != null) {
                dataLoaded = true;
                // Removes the previous registration before building the new list, so geofences
                // from older data don't linger.
                stopLocationUpdatesSafely();
                geofences.clear();

                // Reset the "active" attribute on all Regions
                for (Region2 region : eventData.distances) {
                    // Reset first so that only the beacon check below decides which regions get
                    // fences.
                    region.active = false;
                }

                //Set "active" attribute on Regions
                for (BeaconData beacon : eventData.beacons) {
                    // Beacons without a status are skipped, so they never activate anything.
                    if (beacon.status != null) {
                        // Activation needs toRoundedSeconds(startDate) below 86400 (24 * 3600) and
                        // toRoundedSeconds(endDate) above 0: start 3600 with end 7200 passes,
                        // while start 90000 does not.
                        if (DateUtils.toRoundedSeconds(beacon.startDate) < 24 * 3600
                                && DateUtils.toRoundedSeconds(beacon.endDate) > 0) {
                            beacon.status.active = true;
                        }
                    }
                }

                // Start listening for regions
                for (Region2 region : eventData.distances) {
                    if (region.active) {
                    	if (region != null) {
	                        new StringBuilder("Adding Geofence for Region: ").append(region.id);
	                        Geofence.Builder builder = new Geofence.Builder();
	                        // Set the request ID of the geofence. This is a string to identify this
	                        // geofence.
	                        builder.setRequestId(region.cacheKey());
	                        // The region's cacheKey serves as request id, which identifies the
	                        // fence in transition callbacks.
	                        double latitude = region.toLatLng().latitude;
	                        double longitude = region.toLatLng().longitude;
	                        float radius = region.radius;
	                        builder.setCircularRegion(latitude, longitude, radius);
	                        // Expiration duration; -1 means the geofence does not expire
	                        builder.setExpirationDuration(-1L);
	                        // Transition mask 3 covers entering and exiting only, so the loitering
	                        // delay may stay unset.
	                        builder.setTransitionTypes(3);
	                        // The geofences list is cleared at the start of each load, so a
	                        // repeated load adds no duplicates.
	                        geofences.add(builder.build());
                    	}
                    }
                }

                // Without a connected client nothing is registered, yet the event data below is
                // still published to BeaconApp.
                if (apiClient != null && apiClient.isConnected()) {
                    if (geofences != null) {
                        // Building a request with no geofences fails, so an empty list skips the
                        // call.
                        if (geofences.size() != 0) {
                            try {
                                GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
                                requestBuilder.setInitialTrigger(1);
                                requestBuilder.addGeofences(geofences);
                                LocationServices.GeofencingApi
                                        .addGeofences(
                                                apiClient,
                                                requestBuilder.build(),
                                                getGeofencePendingIntent()
                                        )
                                        .setResultCallback(BeaconActivity.this);
                            } catch (SecurityException ex) {
                                logLocationPermissionError(ex);
                            }
                        }
                    }
                }

                ((BeaconApp) getApplicationContext()).setBeaconInfo(eventData, false);
            }
        }

        @Override
        public void onLoaderReset(androidx.loader.content.Loader<EventData> loader) {
        }
    };

    /**
     * When the feature is enabled and permission is held, this returns true on every path except a
     * RuntimeException: Bluetooth off and location off each show a dialog but still return true.
     * Permission missing or an exception turns the preference off and returns false.
     */
    private boolean ensureBeaconsReady(boolean showError) {
        if (beaconsEnabled) {
            // false is passed through to the permission helper; only a true result continues to
            // the hardware checks.
            if (requestLocationPermission(false)) {
                try {
                    // The availability check itself may throw a RuntimeException when Bluetooth LE
                    // is unsupported, which lands in the catch below.
                    if (!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
                        showDialogFromResources(
                                R.string.app_beacon_bluetooth_disabled_title,
                                R.string.app_beacon_bluetooth_disabled_message,
                                "app_beacon_bluetooth_disabled"
                        );
                        return true;
                    }
                    // showError is passed on here; a false result falls out of the try and returns
                    // the still-true beaconsEnabled.
                    if (ensureLocationAvailable(false, showError)) {
                        if (!isLocationEnabled()) {
                            showDialogFromResources(
                                    R.string.app_beacon_location_disabled_title,
                                    R.string.app_beacon_location_disabled_message,
                                    "app_beacon_location_disabled"
                            );
                            return true;
                        }
                        return true;
                    }
                } catch (RuntimeException e) {
                    // Unsupported hardware turns the feature off permanently and clears the
                    // published beacon info; the dialog appears only when showError is true.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putBoolean("pref_beacons_enabled", false);
                    editor.commit();
                    beaconsEnabled = false;
                    ((BeaconApp) getApplicationContext()).setBeaconInfo(new EventData(), true);
                    if (showError) {
                        showDialogFromResources(
                                R.string.app_beacon_bluetooth_not_supported_title,
                                R.string.app_beacon_bluetooth_not_supported_message,
                                "app_beacon_bluetooth_not_supported"
                        );
                    }
                }
            } else {
                // Missing permission disables the feature without a dialog here.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("pref_beacons_enabled", false);
                editor.commit();
                beaconsEnabled = false;
                ((BeaconApp) getApplicationContext()).setBeaconInfo(new EventData(), true);
            }
        }
        // Returns the unchanged field when the feature was already off, with no side effects.
        return beaconsEnabled;
    }


    private void stopLocationUpdatesSafely() {
        // Removal is skipped when the client is not connected; a SecurityException is logged
        // rather than thrown.
        if (apiClient != null && apiClient.isConnected()) {
            try {
                LocationServices.GeofencingApi
                        .removeGeofences(
                                apiClient,
                                getGeofencePendingIntent()
                        )
                        .setResultCallback(this);
            } catch (SecurityException ex) {
                logLocationPermissionError(ex);
            }
        }
    }

    private static void logLocationPermissionError(SecurityException ex) {
        Log.e("ERROR", "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", ex);
    }

    public static void logBeaconExit(BeaconData beacon) {
        String.format("didExitBeaconRegion: %d.%d", beacon.major, beacon.minor);
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences.
     *
     * @return A PendingIntent for the service that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsService.class);
        // Same target service, request code 0 and FLAG_UPDATE_CURRENT yield a matching
        // PendingIntent on each call, so removeGeofences targets the fences that addGeofences
        // registered.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public final void onResult(Result result) {
        // Handles results of both add and remove calls; only failures are logged, under an
        // add-specific message.
        Status status = (Status)result;
        if (!status.isSuccess()) {
            Log.e("DEBUG", "Error adding Geofences: " + status.toString());
        }
    }
}
