package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ResultsScreens.column;
import static dk.jaldedex.common.activities.ResultsScreens.openParticipant;
import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;

import dk.jaldedex.common.util.DiskCache;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.resources.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the https stand-in server in this JVM
public class ParticipantActivityTest {

    private static String text(ParticipantActivity page, int id) {
        StickyListHeadersListView list = page.findViewById(R.id.list);
        return column((BaseAdapter) list.getAdapter(), list, id).get(0);
    }

    /** A board row opens the runner's page with name, time and splits. */
    @Test
    public void participantPageShowsNameTimeAndSplits() {
        ParticipantActivity page = openParticipant("Mads Holm");
        assertEquals("Mads Holm", text(page, R.id.name_value));
        assertEquals("0:40:52", text(page, R.id.time_value));
        assertEquals("Top 34%", text(page, R.id.top_total_value));
        StickyListHeadersListView list = page.findViewById(R.id.list);
        List<String> labels = column((BaseAdapter) list.getAdapter(), list, R.id.split_dist);
        List<String> times = column((BaseAdapter) list.getAdapter(), list, R.id.split_time);
        assertTrue(times.contains("0:20:10"));
        assertEquals("Finish", labels.get(labels.size() - 1));
        assertEquals("0:40:52", times.get(times.size() - 1));
    }

    /** The page of a runner on the course (live event) labels the splits still ahead, which the tracker estimates. */
    @Test
    public void runnerOnTheCourseHasLabelledEstimates() {
        ParticipantActivity page = openParticipant(4102, "Anna Berg", true);
        StickyListHeadersListView list = page.findViewById(R.id.list);
        // passed 15 km (1:13:30) and not yet 20 km (1:38:35) while the suite runs: the 20 km row is an estimate
        assertEquals(Arrays.asList("5 km", "10 km", "15 km", "20 km"), column((BaseAdapter) list.getAdapter(), list, R.id.split_dist));
    }

    /** The map button opens the live tracker, whose map shows the runner. */
    @Test
    public void mapButtonOpensLiveTrackerWithTheRunner() {
        ParticipantActivity page = openParticipant("Mads Holm");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        Intent intent = shadowOf(page).getNextStartedActivity();
        Robolectric.buildActivity(LiveTrackerActivity.class, intent).setup();
        waitUntil(() -> MapsActivityTest.titles().contains("Mads Holm"));
    }

    /** The star writes the runner into the event's favourites file. */
    @Test
    public void starringWritesFavouritesFile() {
        ParticipantActivity page = openParticipant("Mads Holm");
        page.onFavoriteButtonClick(null);
        assertEquals("7101002", FileUtils.readFileText(page, "favorites4101.txt"));
    }

    /** The bell of a favourite subscribes at the push server; the channels file notes it. */
    @Test
    public void subscribeReachesServer() {
        ParticipantActivity page = openParticipant("Mads Holm");
        page.onFavoriteButtonClick(null);
        page.onNotificationButtonClick(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> FileUtils.readFileText(page, "channels4101.txt").equals("7101002"));
    }

    /** Unstarring a runner without push sends an unsubscribe; once it is answered, the channels file still lacks the runner. */
    @Test
    public void unstarringLeavesPushUnsubscribed() {
        ParticipantActivity page = openParticipant("Mads Holm");
        page.onFavoriteButtonClick(null);
        page.onFavoriteButtonClick(null);
        ResultsScreens.awaitQueuedTasks(); // the unsubscribe request has answered
        assertEquals("", FileUtils.readFileText(page, "channels4101.txt"));
    }

    /** A private runner's results need the PIN; a wrong one is refused, the right one shows them. */
    @Test
    public void privateParticipantNeedsPin() {
        ParticipantActivity page = openParticipant("Sofie Krag");
        View login = page.findViewById(R.id.private_results_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        page.<EditText>findViewById(R.id.editPin).setText("24680");
        page.onLoginButtonClick(null);
        waitUntil(() -> login.getVisibility() == View.GONE);
        assertEquals("0:53:40", text(page, R.id.time_value));
    }

    /** The photo button opens the photo browser on the runner's own photos. */
    @Test
    public void photoButtonShowsRunnersPhotos() throws Exception {
        ParticipantActivity page = openParticipant("Mads Holm");
        page.findViewById(R.id.photo_button).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        PhotoSetBrowserActivity browser = Robolectric.buildActivity(PhotoSetBrowserActivity.class, intent).setup().get();
        File cached = new DiskCache(browser).getFile("https://results.example/img/runner_102.png", true);
        waitUntil(cached::exists);
    }

    /** The diploma button opens the certificate of the runner in the browser. */
    @Test
    public void diplomaOpensCertificate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ParticipantActivity page = openParticipant("Mads Holm");
        page.findViewById(R.id.diploma_button).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://results.example/desktop/front/certificate.php?eventid=4101&pid=12", intent.getDataString());
        // out after 5 km: no diploma
        assertFalse(openParticipant("Erik Dahl").findViewById(R.id.diploma_button).isEnabled());
    }

    /** On the bundled content, share sends the capture of the result with the share group's text. */
    @Test
    public void shareSendsResultText() {
        ParticipantActivity page = openParticipant("Mads Holm", false);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mads Holm finished 10 km in 0:40:52, place 2 - Sparta Forest Run", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** After the content update, share sends the capture of the result with the share group's text. */
    @Test
    public void shareAfterContentUpdateSendsShareText() throws Exception {
        ContentScreens.download("share.xml");
        ParticipantActivity page = openParticipant("Mads Holm");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mads Holm finished 10 km in 0:40:52, place 2 - Sparta Forest Run", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
