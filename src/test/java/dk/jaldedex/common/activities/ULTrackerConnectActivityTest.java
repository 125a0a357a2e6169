/*
 * Exercises the tracker connect screen and the stats screen it opens, against the tests' server.
 * connect types a tracker id, taps connect and polls until the expected bib appears. openStats
 * follows the tracker button's intent into the stats screen and polls until its clock leaves
 * "0:00". The tests check the runner's details and that connecting starts TrackerService, which
 * uploads a simulated GPS fix that the screen then counts. They also check a finisher's time and
 * splits against the running clock of a runner still on the course.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import dk.jaldedex.common.services.TrackerService;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;
import dk.jaldedex.spartaraces.SpartaApp;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The phone as tracker and its live stats, for bib 301 of the live event 4102 (tracker
 * code A + C1V5B7), who has finished the 10 km. Robolectric's location shadow stands in for the GPS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SpartaApp.class)
public class ULTrackerConnectActivityTest {

    /**
     * Connected to bib 301 before each test; the on-course tests ignore it and connect a second
     * tracker of their own.
     */
    private ULTrackerConnectActivity screen;

    /**
     * Also imported by the heart-rate test; the cast means the id must name a TextView.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Before
    public void connect() {
        screen = connect("AC1V5B7", "301");
    }

    private static ULTrackerConnectActivity connect(String trackerId, String bib) {
        // Runs before the screen is built, so the screen's setup finds the remote config ready.
        RemoteConfigManager.initRemoteConfig(); // as the home screen does at app start
        ULTrackerConnectActivity screen = Robolectric.buildActivity(ULTrackerConnectActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTrackerId)).setText(trackerId);
        screen.findViewById(R.id.connectButton).performClick();
        // The bib appears only once the server has answered, so polling for it waits out the
        // lookup and confirms which tracker connected.
        waitUntil(() -> text(screen, R.id.bib_value).equals(bib));
        return screen;
    }

    private static ULTrackerActivity openStats(ULTrackerConnectActivity screen) {
        // Robolectric records the started intent instead of opening the screen; the next lines
        // build the stats activity from that intent.
        screen.findViewById(R.id.trackerButton).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        ULTrackerActivity stats = Robolectric.buildActivity(ULTrackerActivity.class, next).setup().get();
        // "0:00" is the clock before data arrives, so leaving it means the stats have loaded.
        waitUntil(() -> !text(stats, R.id.time_value).equals("0:00"));
        return stats;
    }

    @Test
    public void aTrackerIdConnectsAndEachPositionIsUploadedAndCounted() {
        assertEquals("Sparta City Half", text(screen, R.id.event_value));
        assertEquals("Lars Bech", text(screen, R.id.name_value));
        assertEquals("30", text(screen, R.id.upload_interval_value));

        Application app = RuntimeEnvironment.getApplication();
        // Connecting started TrackerService; this takes the recorded intent so the service can be
        // run by hand.
        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), tracker.getComponent().getClassName());
        // Granted before the service starts, so its location requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(TrackerService.class, tracker).create().startCommand(0, 1);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(55.6805);
        position.setLongitude(12.585);
        position.setAccuracy(5);
        // Both the wall-clock time and the elapsed realtime are set so the shadow accepts the fix
        // as current; the wall time is also what the upload time is checked against.
        position.setTime(System.currentTimeMillis());
        position.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(position);

        // the server takes the position of a known tracker (HTTP 200) and the screen counts it
        waitUntil(() -> text(screen, R.id.upload_count_value).equals("1"));
        // The screen shows the fix's own time, not the upload time, as HH:mm:ss in the default
        // zone.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(position.getTime())), text(screen, R.id.upload_time_value));
    }

    @Test
    public void theStatsScreenShowsTheRunnersTimeDistanceAndSplits() {
        ULTrackerActivity stats = openStats(screen);
        assertEquals("0:39:40", text(stats, R.id.time_value));
        assertEquals("10", text(stats, R.id.distance_value));
        StickyListHeadersListView list = stats.findViewById(R.id.list);
        BaseAdapter splits = (BaseAdapter) list.getAdapter();
        // The split rows run from the 5 km split to the finish, with the finish split equal to the
        // total time shown above.
        assertEquals(List.of("5 km", "Finish"), ResultsScreens.column(splits, list.getWrappedList(), R.id.split_dist));
        assertEquals(List.of("0:19:30", "0:39:40"), ResultsScreens.column(splits, list.getWrappedList(), R.id.split_time));
    }

    /** A runner still on the half marathon (bib 206) gets the running clock, not a split as finish time. */
    @Test
    public void aRunnerOnTheCourseGetsTheRunningClock() {
        ULTrackerActivity stats = openStats(connect("AM4Q7R2", "206"));
        StickyListHeadersListView list = stats.findViewById(R.id.list);
        List<String> splits = ResultsScreens.column((BaseAdapter) list.getAdapter(), list.getWrappedList(), R.id.split_time);
        // For a runner on the course the shown time is the running clock, so it matches none of
        // the split times.
        assertFalse(splits.contains(text(stats, R.id.time_value)));
    }

    /** The stats screen's first refresh, by its reload timer about 30 s after it opens, keeps the clock running. */
    @Test
    public void theStatsScreenRefreshesARunnerOnTheCourse() {
        ULTrackerActivity stats = openStats(connect("AM4Q7R2", "206"));
        // Advancing the looper clock by 31 s fires the stats screen's 30 s reload timer once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Only the h:mm:ss form is checked, since the running clock's value depends on the current
        // time.
        assertTrue(text(stats, R.id.time_value).matches("\\d+:\\d\\d:\\d\\d"));
    }
}
