/*
 * Adds fused location tracking to DrawerActivity. onCreate builds a GoogleApiClient only when Play
 * services are present; onStart connects it, onPause removes location updates and onStop
 * disconnects. fetchLastLocation passes the Play services, permission and location-enabled checks
 * in ensureLocationAvailable, reads the last known fix, and either delivers it through
 * onLocationChanged or starts updates. startLocationUpdates requests updates at once when the
 * client is connected, or sets pendingLocationRequest so onConnected resumes them. A granted
 * permission result with code 1 also starts updates, and every update lands in the shared
 * lastLocation.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.resources.R;

public class BaseLocationActivity extends DrawerActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    // Location listener
    protected LocationRequest locationRequest;
    /**
     * Null when Play services were missing in onCreate; the lifecycle methods check for this
     * before use.
     */
    protected GoogleApiClient apiClient;
    protected Location lastLocation = null;
    /**
     * Set when updates were asked for before the client connected; onConnected reads it to start
     * them.
     */
    protected boolean pendingLocationRequest = false;

    // Private accessors
    private void stopLocationUpdates() {

        // Removing updates is skipped while the client is disconnected.
        if (apiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /** Public accesors **/
    public final Location fetchLastLocation(boolean followLocation, boolean askUser, boolean alertMessage) {

        // Only after the Play services check inside ensureLocationAvailable succeeds, the same
        // check that gates creation of apiClient in onCreate, is the client used below.
        if (ensureLocationAvailable(askUser, alertMessage)) {

            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // examine the last know location!
            if (lastLocation != null) {
                long ageInMilliseconds = DateUtils.millisToSeconds(lastLocation.getTime());
                float accuracy = lastLocation.getAccuracy();
                String.format("LastKnowLocation = {%s, %s}, age=%d, accuracy=%f", lastLocation.getLatitude(), lastLocation.getLongitude(), ageInMilliseconds, accuracy);

                if (ageInMilliseconds < Integer.MIN_VALUE)
                    lastLocation = null;

                // A recent enough location is used directly and skips the update request
                if (ageInMilliseconds >= -900L) {
                    // The fix is handed to onLocationChanged, so subclass overrides receive it
                    // like a live update, and any running updates are stopped.
                    onLocationChanged(lastLocation);
                    stopLocationUpdates();
                } else {
                    // Without followLocation, an old or missing fix does not start updates, and
                    // the method returns whatever lastLocation holds.
                    if (followLocation) startLocationUpdates();
                }
            } else {
                if (followLocation) startLocationUpdates();
            }
        }

        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Subclasses that override this should call super so that getLastLocation and
        // fetchLastLocation keep returning the newest fix.
        lastLocation = location;
    }

    public final Location getLastLocation() {
        return this.lastLocation;
    }

    // Google API Client implementation
    // --------------------------------
    @Override
    public void onConnected(Bundle extras) {
        // Resumes a request made while the client was still connecting.
        if(pendingLocationRequest) {
            startLocationUpdates();
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        new StringBuilder("Location services connection failed with code ").append(result.getErrorCode());

        if (result.hasResolution()) {
            try {
                if(result.hasResolution()) {
                    // Starts the resolution with request code 9000, so its result arrives in
                    // onActivityResult under that code.
                    startIntentSenderForResult(result.getResolution().getIntentSender(), 9000, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when coarse location is already granted. When askUser is set, the system
     * prompt is shown and a preference records that it was asked, but this call still returns
     * false; the answer arrives later in onRequestPermissionsResult with code 1.
     */
    public final boolean requestLocationPermission(boolean askUser) {

        boolean hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            if (askUser) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("dk.jaldedex.did_request_location", true);
                // commit writes the flag synchronously before the method returns.
                edit.commit();
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Passes only when Play services are present, permission is already granted and location is
     * enabled in system settings; alertMessage controls whether the Play services and location-off
     * dialogs are shown.
     */
    public final boolean ensureLocationAvailable(boolean askUser, boolean alertMessage) {

        if (checkPlayServices(alertMessage)) {
            if (requestLocationPermission(askUser)) {

                final boolean locationEnabled = isLocationEnabled();
                if (!locationEnabled) {
                    if (alertMessage) {
                        showDialogFromResources(R.string.app_no_location_alert_title, R.string.app_no_location_alert_message, "app_no_location_alert");
                    }
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    protected final void startLocationUpdates() {

        // Without granted permission nothing is requested and the pending flag is left as it was.
        // The request is built once and reused, asking for a fix every 5000 ms but accepting one
        // as often as every 1000 ms.
        if (requestLocationPermission(false)) {
            // Priority 102: balanced power accuracy
            if (locationRequest == null)
                locationRequest = LocationRequest.create().setPriority(102).setInterval(5000L).setFastestInterval(1000L);

            // When the client is not connected yet, the request is deferred to onConnected through
            // pendingLocationRequest.
            if (apiClient.isConnected()) {
                pendingLocationRequest = false;
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                pendingLocationRequest = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)  {
        // Code 1 matches the request code used in requestLocationPermission.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the prompt is dismissed, hence the length check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startLocationUpdates();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check runs without an alert, so devices without Play services silently get no
        // client.
        boolean play = checkPlayServices(false);
        if (play) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            apiClient = builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this).addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this).addApi(LocationServices.API).build();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (apiClient != null) {
            // Connecting is asynchronous; onConnected or onConnectionFailed reports the outcome.
            if (!apiClient.isConnected())
                apiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (apiClient != null) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (apiClient != null) {
            if (apiClient.isConnected()) {
                // Updates stop on pause, but pendingLocationRequest is not set, so they resume
                // only after another startLocationUpdates or fetchLastLocation call.
                stopLocationUpdates();
            }
        }
    }
}
