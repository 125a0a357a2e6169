/*
 * Extends the App base to monitor Bluetooth beacon regions with the AltBeacon library and react
 * when the device enters or leaves them. Beacon definitions arrive as EventData through
 * setBeaconInfo, are kept in memory, serialized to a file in the files directory and reloaded from
 * it at startup. startMonitoring rebuilds the RegionBootstrap from active beacons inside their
 * date window; the library then calls didEnterRegion and didExitRegion, which update each beacon's
 * visibility and trigger time, save the state again, and by the beacon's height show a
 * notification, drive TrackerService location updates or send a device registration request. The
 * public beaconActivity and alertService fields, when set, receive these events.
 */
package dk.jaldedex.common.data;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.jaldedex.common.activities.BaseMainActivity;
import dk.jaldedex.common.activities.BeaconActivity;
import dk.jaldedex.common.services.TrackerService;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconApp extends App implements BootstrapNotifier {

    /**
     * Fixed request URL returned as is by getEventListUrl.
     */
    private static String eventListUrl = "http://beacons.example/api/data/?type=xml&apiuser=app&apikey=API_KEY_PLACEHOLDER&method=ibeacons&eventlist=true&company=2";
    public BeaconActivity beaconActivity = null;
    public TrackerService alertService = null;
    /**
     * Null until loaded from file by getBeaconInfo or set through setBeaconInfo.
     */
    private EventData beaconInfo = null;
    /**
     * Kept so the next startMonitoring call can disable this bootstrap before creating another.
     */
    private RegionBootstrap regionBootstrap = null;
    private BackgroundPowerSaver powerSaver = null;

    /**
     * Stores the whole EventData with Java object serialization, not as XML text, replacing the
     * previous file. Failures are printed and swallowed, so callers get no sign the state was not
     * saved; a null argument writes a serialized null.
     */
    private static void saveBeaconInfo(EventData eventData) {
        try {
            String destPath = App.getAppContext().getFilesDir() + "";
            File destFile = new File(destPath + java.io.File.separator + "beacon_info.xml");
            FileOutputStream fileOutput = new FileOutputStream(destFile);
            try {
                ObjectOutput beaconOutput = new ObjectOutputStream(fileOutput);
                beaconOutput.writeObject(eventData);
                beaconOutput.close();
            } finally {
                fileOutput.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getEventListUrl() {
        return eventListUrl;
    }

    /**
     * Reads back what saveBeaconInfo wrote; returns null when the file is missing, unreadable or
     * holds another type, as every exception is caught.
     */
    private static EventData loadBeaconInfo() {
        EventData events = null;
        try {
            String destPath = App.getAppContext().getFilesDir() + "";
            File destFile = new File(destPath + java.io.File.separator + "beacon_info.xml");
            FileInputStream fileInput = new FileInputStream(destFile);
            try {
                ObjectInputStream beaconInput = new ObjectInputStream(fileInput);
                events = (EventData) beaconInput.readObject();
                beaconInput.close();
            } finally {
                fileInput.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return events;
    }

    private void startMonitoring(EventData beaconData) {
        // Any current bootstrap is disabled first, so passing null simply stops monitoring.
        if (regionBootstrap != null) {
            regionBootstrap.disable();
            regionBootstrap = null;
            powerSaver = null;
        }

        if (beaconData == null) {
            return;
        }

        List<Region> regions = new ArrayList<>();
        for (BeaconData beacon : beaconData.beacons) {
            // Only beacons with an active status become regions, and only when toRoundedSeconds of
            // the start date is below 0 and of the end date above 0.
            if (beacon.status != null && beacon.status.active) {
                String.format("BEACON: %s REGION: %s isInside: %b", beacon.getIdentifierString(),
                        beacon.status.cacheKey(), beacon.status.active);
                if (DateUtils.toRoundedSeconds(beacon.startDate) < 0 && DateUtils.toRoundedSeconds(beacon.endDate) > 0) {
                    regions.add(beacon.toRegion());
                    String.format("Start Monitoring Beacon: %d.%d", beacon.major, beacon.minor);
                }
            }
        }

        // With no qualifying region nothing is started, leaving monitoring off after the teardown
        // above.
        if (regions.size() > 0) {
            try {
                BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
                beaconManager.getBeaconParsers().add(new BeaconParser().
                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

                regionBootstrap = new RegionBootstrap(this, regions);
                powerSaver = new BackgroundPowerSaver(this);
                // In the background the library scans for 2 seconds, then waits 60 seconds between
                // scans.
                beaconManager.setBackgroundScanPeriod(2000L);
                beaconManager.setBackgroundBetweenScanPeriod(60000L);
                startService(new Intent(this, TrackerService.class)); // alertService of the tracker beacons
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyBeaconEvent(String message, BeaconData beaconInfo) {
        // Produces a notification only when App.isDebugEnabled is true; otherwise the message is
        // dropped.
        if (App.isDebugEnabled()) {
            showBeaconNotification(App.getLogTag(), message, beaconInfo);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void showBeaconNotification(String title, String message, BeaconData context) {
        Resources resources = this.getResources();
        Bitmap largeIcon = BitmapFactory.decodeResource(resources, R.drawable.app_icon);
        largeIcon = largeIcon.copy(Bitmap.Config.ARGB_8888, true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(title).setContentText(message).setAutoCancel(true).setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_action_info);
        // The default notification sound plays only for beacons flagged audio.
        if (context.audio) {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(ringtoneUri);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Opens the home screen, which reads the beacon extra (as App.restartApp starts it).
        Intent resultIntent = new Intent().setComponent(new android.content.ComponentName(this, getPackageName() + ".MainActivity"));
        resultIntent.putExtra("dk.jaldedex.Beacon", (Parcelable) context);
        stackBuilder.addNextIntent(resultIntent);

        builder.setContentIntent(stackBuilder.getPendingIntent(context.getMajor(), PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(BeaconApp.this.NOTIFICATION_SERVICE);
        notificationManager.notify(context.getMajor(), builder.build());
    }

    /**
     * Replaces the definitions only when forced or when lastUpdated differs, with a missing
     * EventData counted as 0. With stored lastUpdated 100, a new set with 100 and forceUpdate
     * false is ignored, while 200 replaces it, restarts monitoring and saves the file. Passing
     * null when the stored value is non-zero clears the set and stops monitoring.
     */
    public final void setBeaconInfo(EventData eventData, boolean forceUpdate) {
        long beaconCacheId = 0, eventCacheId = this.beaconInfo != null ? this.beaconInfo.lastUpdated : 0;
        if (eventData != null) {
            beaconCacheId = eventData.lastUpdated;
        }

        String.format("SetBeaconInfo for cacheId: %d (was %d) forceUpdate: %b", beaconCacheId, eventCacheId, forceUpdate);
        if (forceUpdate || beaconCacheId != eventCacheId) {
            this.beaconInfo = eventData;
            this.startMonitoring(this.beaconInfo);
            saveBeaconInfo(this.beaconInfo);
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        if (region.getId2() != null && region.getId3() != null) {
            String.format("didDetermineState: %d forRegion: %s.%s", i, region.getId2().toString(),
                    region.getId3().toString());
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        if (region.getId2() != null && region.getId3() != null) {
            String.format("didEnterRegion: %s.%s", region.getId2().toString(), region.getId3().toString());
        }

        if (this.beaconInfo != null) {
            // Enter events for regions matching no stored beacon are ignored.
            BeaconData beacon = this.beaconInfo.findBeacon(region);
            if (beacon != null) {
                // visible blocks repeated enter callbacks until didExitRegion clears it.
                if (beacon.visible) {
                    String.format("Beacon already detected");
                    return;
                }
                // Held back while -toRoundedSeconds(createdDate) is below total: with total 300
                // and toRoundedSeconds(createdDate) of -100, 100 < 300 so it is deferred, and the
                // debug message shows 300 + (-100) = 200.
                if (beacon.createdDate != null && -DateUtils.toRoundedSeconds(beacon.createdDate) < beacon.total) {
                    String.format("Beacon deferred. Last trigger: %s", beacon.createdDate.toString());
                    this.notifyBeaconEvent(String.format("BEACON_DEFERRED: %d.%d (%d)", beacon.major, beacon.minor,
                            beacon.total + DateUtils.toRoundedSeconds(beacon.createdDate)), beacon);
                } else {
                    // The new trigger time starts the deferral window checked on the next enter.
                    beacon.createdDate = new Date();
                    beacon.visible = true;
                    if (this.beaconActivity != null) {
                        this.beaconActivity.onConnectionFailed(beacon);
                    }
                    // Height 1 and 5 show a notification with the beacon's note, height 2 starts
                    // location updates with the beacon's width and code, and other heights take no
                    // action here.
                    switch (beacon.height) {
                        case 1:
                            this.showBeaconNotification(App.getLogTag(), beacon.note, beacon);
                            break;

                        case 2:
                            if (this.alertService != null) {
                                this.alertService.startLocationUpdates(beacon.width, beacon.code);
                            }
                            break;

                        case 5:
                            this.showBeaconNotification(App.getLogTag(), beacon.note, beacon);
                            break;
                    }

                    // A non-empty code also sends the device registration request on a background
                    // thread.
                    if (beacon.code.length() > 0) {
                        new DeviceRegistrationTask().execute(beacon.code);
                    }
                    // Saved after the changes above so visibility and trigger time survive a
                    // process restart.
                    saveBeaconInfo(this.beaconInfo);
                    this.notifyBeaconEvent(String.format("BEACON_ENTER: %d.%d", beacon.major, beacon.minor), beacon);
                }
            }
        }
    }

    @Override
    public void didExitRegion(Region region) {
        if (region.getId2() != null && region.getId3() != null) {
            String.format("didExitRegion: %s.%s", region.getId2().toString(), region.getId3().toString());
        }

        if (this.beaconInfo != null) {
            BeaconData beacon = this.beaconInfo.findBeacon(region);
            if (beacon != null) {
                // Clearing visible lets the next enter be handled again, subject to the deferral
                // check.
                beacon.visible = false;
                if (this.beaconActivity != null) {
                    BeaconActivity.logBeaconExit(beacon);
                }
                switch (beacon.height) {
                    case 1:
                        break;

                    case 2:
                        if (this.alertService != null) {
                            // Passes 0 and null in place of the width and code given on enter.
                            this.alertService.startLocationUpdates(0, null);
                        }
                        break;

                    case 5:
                        break;

                }
                saveBeaconInfo(this.beaconInfo);
                this.notifyBeaconEvent(String.format("BEACON_EXIT: %d.%d", beacon.major, beacon.minor), beacon);
            }
        }
    }

    @Override
    public void onCreate() {
        // Must run first, because App.onCreate sets the application context that loadBeaconInfo
        // reads for the files directory.
        super.onCreate();
        // A failure while restoring monitoring is printed and does not stop startup.
        try {
            this.startMonitoring(this.getBeaconInfo());
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public final EventData getBeaconInfo() {
        // If loading yields null, the next call reads the file again.
        if (this.beaconInfo == null) {
            this.beaconInfo = BeaconApp.loadBeaconInfo();
        }
        return this.beaconInfo;
    }

    static final class DeviceRegistrationTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return BeaconApp.DeviceRegistrationTask.doPostRequest(params);
        }

        /**
         * Appends os (the SDK level), device and pid parameters to the URL in params[0] and issues
         * a GET. device joins manufacturer and model with "-" and turns spaces into "_", so
         * manufacturer "Foo Inc" and model "X 2" give "Foo_Inc-X_2"; pid is the Firebase instance
         * id. Returns true only for HTTP 200; other codes and any exception give false.
         */
        private static Boolean doPostRequest(String... params) {
            HttpURLConnection conn = null;
            try {
                String os = Build.VERSION.SDK_INT +"";

                String MANUFACTURER = Build.MANUFACTURER != null ? Build.MANUFACTURER + "-" : "";
                String MODEL = Build.MODEL != null ? Build.MODEL : "";
                String model = (MANUFACTURER+MODEL).replace(" ", "_");

                String pidString = FirebaseInstanceId.getInstance().getId();
                String urlString = String.format("%s&os=android%s&device=%s&pid=%s", params[0], os, model, pidString);
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                // These timeouts bound how long the background thread can block on the request.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.connect();

                if (conn.getResponseCode() == 200) {
                    return true;
                }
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
        protected final void onPostExecute(Boolean success) {
            if (success != null) {
                success.booleanValue();
            }
        }
    }
}
