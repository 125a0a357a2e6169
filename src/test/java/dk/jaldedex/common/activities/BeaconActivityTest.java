package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.services.GeofenceTransitionsService;
import dk.jaldedex.spartaraces.MainActivity;
import dk.jaldedex.spartaraces.SpartaApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Beacons: switched on in the settings, the home screen loads the stand-in server's beacon list
 * and monitors its regions (as beacon regions and as geofences); the beacon library's entry
 * callback (the radio has no stand-in) then acts on the beacon's ActionType.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SpartaApp.class)
public class BeaconActivityTest {

    @Test
    public void enteringAnActionType1BeaconPostsItsNotificationAndItsDialogOpensItsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Location start = new Location(LocationManager.GPS_PROVIDER);
        start.setLatitude(55.6761);  // the centre of region R1, 60 m from R2's
        start.setLongitude(12.5683);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(start);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();

        // the beacons switch of the settings, then back on the home screen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_beacons_enabled", true).commit();
        home.pause().resume();
        BeaconApp beacons = (BeaconApp) app;
        BeaconManager monitor = BeaconManager.getInstanceForApplication(app);
        waitUntil(() -> monitor.getMonitoredRegions().size() == 2); // B1 and B2 of company 2
        // the regions are geofences too: the device in the start area enters both
        List<String> entered = new ArrayList<>();
        waitUntil(() -> {
            Intent sent = shadowOf(app).getNextStartedService();
            if (sent != null && sent.getComponent().getClassName().equals(GeofenceTransitionsService.class.getName())) {
                GeofencingEvent event = GeofencingEvent.fromIntent(sent);
                assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getGeofenceTransition());
                entered.add(event.getTriggeringGeofences().get(0).getRequestId().split("\\.")[0]);
            }
            return entered.size() == 2;
        });
        assertEquals(Arrays.asList("R1", "R2"), entered);

        beacons.didEnterRegion(beacons.getBeaconInfo().beacons.get(0).toRegion()); // B1, ActionType 1

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Bag drop is to your left.", shadowOf(notification).getContentText());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Welcome to the start area", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://results.example/pages/course.html", link.getDataString());
        home.get().onBackPressed(); // leaves the home screen, so the next start is not a second instance
    }
}
