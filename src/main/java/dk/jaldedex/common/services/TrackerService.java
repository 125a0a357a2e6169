package dk.jaldedex.common.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.data.EventInfo2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The phone as a race tracker: uploads its GPS positions to the tracker URL. ULTrackerConnectActivity
 * starts it with the tracker's authentication (dk.jaldedex.tracker_info) and the upload URL
 * (dk.jaldedex.base_url); BeaconApp holds it as alertService and starts (event id, URL) or stops
 * (0, null) the uploads on a tracker beacon. A position is taken at the authentication's update
 * interval and sent as &trackerid=&lat=&lng=&time=; after each accepted upload the service
 * broadcasts dk.jaldedex.tracker_data_uploaded_message with the location and the upload count.
 */
public class TrackerService extends Service implements LocationListener {

    private EventInfo2 trackerInfo = null;
    private String trackerUrl = null;
    private int uploadCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        ((BeaconApp) getApplication()).alertService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("dk.jaldedex.tracker_info")) {
            trackerInfo = intent.getParcelableExtra("dk.jaldedex.tracker_info");
            startLocationUpdates(trackerInfo.year, intent.getStringExtra("dk.jaldedex.base_url"));
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        startLocationUpdates(0, null);
        ((BeaconApp) getApplication()).alertService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Uploads this event's positions to the URL from now on; (0, null) stops the uploads. */
    public void startLocationUpdates(int eventId, String url) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        this.trackerUrl = url;
        this.uploadCount = 0;
        if (eventId == 0 || url == null) {
            return;
        }
        // Seconds between positions: the tracker's UpdateInterval, else (a tracker beacon) 30.
        int interval = trackerInfo != null && trackerInfo.hour > 0 ? trackerInfo.hour : 30;
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval * 1000L, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        String trackerId = trackerInfo != null ? trackerInfo.description : "";
        new UploadTask(location).execute(String.format(Locale.US, "%s&trackerid=%s&lat=%f&lng=%f&time=%d",
                trackerUrl, trackerId, location.getLatitude(), location.getLongitude(), location.getTime() / 1000));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    final class UploadTask extends AsyncTask<String, Void, Boolean> {
        private final Location location;

        UploadTask(Location location) {
            this.location = location;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                return conn.getResponseCode() == 200;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // An upload that ends after the tracker stopped is not counted.
            if (success && trackerUrl != null) {
                Intent intent = new Intent("dk.jaldedex.tracker_data_uploaded_message");
                intent.putExtra("dk.jaldedex.location_data", location);
                intent.putExtra("dk.jaldedex.upload_count", ++uploadCount);
                LocalBroadcastManager.getInstance(TrackerService.this).sendBroadcast(intent);
            }
        }
    }
}
