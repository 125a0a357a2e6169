/*
 * Stand-in for Google Play services, the phone's services app, which is not on these machines:
 * its location services (the fused location provider, geofencing) and the GoogleApiClient that
 * connects to them. They hand on the device's own location, from Android's LocationManager (GPS).
 * Joined through src/test/resources/robolectric.properties.
 */
package stubplay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class PlayLocation {
    /** What forwards the device's fixes to each of the app's listeners, until it is removed. */
    private static final Map<Object, LocationListener> forwards = new HashMap<>();

    private static LocationManager device() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void forward(Object key, Looper looper, Consumer<Location> to) {
        LocationListener listener = to::accept;
        forwards.put(key, listener);
        device().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper != null ? looper : Looper.myLooper());
    }

    private static void stop(Object key) {
        LocationListener listener = forwards.remove(key);
        if (listener != null) device().removeUpdates(listener);
    }

    private static PendingResult<Status> done() {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /** The fused location provider's client (LocationServices.getFusedLocationProviderClient). */
    @Implements(FusedLocationProviderClient.class)
    public static class ShadowFusedLocationProviderClient {
        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // The request's interval and priority are ignored here: each fix from the device's GPS
            // provider is handed on at once as a one-location LocationResult, whereas the fused
            // provider mixes sources and paces its updates by the request.
            forward(callback, looper, location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            stop(callback);
            return Tasks.forResult(null);
        }
    }

    /** LocationServices.FusedLocationApi, used through a GoogleApiClient. */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class ShadowFusedLocationApi {
        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            // Only the GPS provider's last fix is read, so this is null until a GPS fix exists,
            // whereas the fused provider may also answer from other sources.
            return device().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                com.google.android.gms.location.LocationListener listener) {
            // As with the client above, the request is ignored, and each GPS fix reaches the
            // listener on the calling thread's looper.
            forward(listener, null, listener::onLocationChanged);
            return done();
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, com.google.android.gms.location.LocationListener listener) {
            stop(listener);
            return done();
        }
    }

    /**
     * LocationServices.GeofencingApi: each circle watches the device's location and sends its
     * PendingIntent on entry and exit (and on registration, as the request's initial trigger asks),
     * with the extras that GeofencingEvent.fromIntent reads.
     */
    @Implements(className = "com.google.android.gms.internal.location.zzaf")
    public static class ShadowGeofencingApi {
        private static final List<Fence> fences = new ArrayList<>();

        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            for (Geofence geofence : request.getGeofences()) {
                Fence fence = new Fence(geofence, intent);
                fences.add(fence);
                Location here = device().getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (here != null) fence.at(here, request.getInitialTrigger());
                // Each fence here watches for both entry and exit, whatever transition types,
                // expiration or loitering delay the Geofence asked for. A fence whose request ID
                // is already registered is added beside the old one, whereas Play services
                // replaces it.
                forward(fence, Looper.getMainLooper(), location -> fence.at(location, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT));
            }
            return done();
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
            for (Fence fence : new ArrayList<>(fences)) {
                if (fence.intent.equals(intent)) {
                    fences.remove(fence);
                    stop(fence);
                }
            }
            return done();
        }
    }

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        final double[] circle = new double[3]; // latitude, longitude, radius
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
            int i = 0;
            try {
                for (Field field : geofence.getClass().getDeclaredFields()) {
                    if (field.getType() == double.class || field.getType() == float.class) {
                        field.setAccessible(true);
                        circle[i++] = field.getDouble(geofence);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The device is at this location: sends the transition if it is one of these. */
        void at(Location location, int transitions) {
            float[] distance = new float[1];
            Location.distanceBetween(circle[0], circle[1], location.getLatitude(), location.getLongitude(), distance);
            boolean now = distance[0] <= circle[2];
            int transition = now ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((inside == null || inside != now) && (transitions & transition) != 0) {
                ArrayList<byte[]> list = new ArrayList<>();
                list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
                Intent data = new Intent()
                        .putExtra("com.google.android.location.intent.extra.transition", transition)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                        .putExtra("com.google.android.location.intent.extra.triggering_location", location);
                try {
                    intent.send(RuntimeEnvironment.getApplication(), 0, data);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
            inside = now;
        }
    }

    /** GoogleApiClient.Builder builds a client that connects to this stand-in. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowGoogleApiClientBuilder {
        @RealObject
        private GoogleApiClient.Builder builder;
        private final Client client = new Client();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return builder;
        }

        @Implementation
        protected GoogleApiClient build() {
            return client;
        }
    }

    /** Connects at once (reported on the main thread, as Play services does) and stays connected. */
    private static final class Client extends GoogleApiClient {
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        boolean connecting;
        boolean connected;

        @Override
        public void connect() {
            // Connecting never fails here, so the connection-failed listeners registered below are
            // not kept, whereas Play services can report a failed connection to them.
            if (connected || connecting) return;
            connecting = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) callback.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public ConnectionResult blockingConnect() {
            connected = true;
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return done();
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}
