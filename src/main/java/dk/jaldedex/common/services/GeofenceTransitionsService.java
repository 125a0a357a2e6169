/*
 * Logs geofence transitions handed over by location services: each triggering geofence gives one
 * info line with the transition code and its request id.
 */
package dk.jaldedex.common.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the transitions (enter, exit) of the course regions that BeaconActivity registers as
 * geofences, and logs them.
 */
public class GeofenceTransitionsService extends IntentService {

    public GeofenceTransitionsService() {
        super("GeofenceTransitionsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An errored event is logged with its code and not read further.
        if (event.hasError()) {
            Log.e("GeofenceTransitions", "Geofence error: " + event.getErrorCode());
            return;
        }
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // One event has a single transition code, repeated on each region's line.
            Log.i("GeofenceTransitions", String.format("Transition %d for region %s", event.getGeofenceTransition(), geofence.getRequestId()));
        }
    }
}
