/*
 * Drives MainActivity under Robolectric and checks what the home screen shows and which screen
 * each tap or link starts. open() builds and resumes the activity from a launcher or link intent
 * and stores it in the shared home field, and the @After hook ends that same activity, so every
 * test must go through open(). Each test then reads the intent Robolectric recorded with
 * getNextStartedActivity() and checks its target class and extras.
 */
package dk.jaldedex.spartaraces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.SettingsActivity;
import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The home screen, its drawers and links, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by open() and read by leave(); stays null when a test fails before opening the app.
     */
    private MainActivity home;

    /** Opens the app from the launcher, or with the intent of a link. */
    MainActivity open(Intent intent) {
        // setup() carries the activity through create, start and resume, so its views and lists
        // exist when the test reads them.
        home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return home;
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Taps the drawer row with this title. */
    static void tapRow(ListView drawer, String title) {
        // Only ContentRow items are matched, by exact title; the first match is clicked, so a
        // later row with the same title is never reached.
        for (int i = 0; i < drawer.getCount(); i++) {
            Object row = drawer.getItemAtPosition(i);
            if (row instanceof ContentRow && ((ContentRow) row).title.equals(title)) {
                // The row view is built fresh from the adapter, so the click does not depend on
                // the row being laid out on screen.
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @After
    public void leave() {
        if (home == null) return;
        // Back on the home screen, with its drawers closed, ends it, so the next test starts the app afresh.
        DrawerLayout drawers = home.findViewById(R.id.drawer_layout);
        // Closing without animation takes effect at once, before the back press.
        drawers.closeDrawer(GravityCompat.START, false);
        drawers.closeDrawer(GravityCompat.END, false);
        home.onBackPressed();
    }

    @Test
    public void homeShowsTheNextProgramEventWithACountdownAndItsButtonsOpenTheirScreens() {
        // The first start picks the spectator profile; from the next start on the home record is filled.
        open(launcher()).onBackPressed();
        // a program.xml stored as the content update stores it, its race 400 days ahead (the bundled races have fixed dates)
        Date race = new Date(System.currentTimeMillis() + 400L * 24 * 3600 * 1000);
        // The pattern prints the day 400 days ahead, in the default time zone, with a fixed
        // 09:00:00 time.
        FileUtils.writeFileText(home, "<CONTENT><LANGUAGE><CODE>en</CODE><GROUP><NAME>Program</NAME><SECTION><HEADER>Coming up</HEADER>"
                + "<ROW><TITLE>Sparta City Half</TITLE><EXTRA>4102</EXTRA><DATE>" + new SimpleDateFormat("yyyy-MM-dd'T'09:00:00").format(race)
                + "</DATE></ROW></SECTION></GROUP></LANGUAGE></CONTENT>", "program.xml");
        open(launcher());

        // The title is shown in capitals although the file holds it in mixed case.
        assertEquals("SPARTA CITY HALF", text(home, R.id.textline1));
        assertEquals(new SimpleDateFormat("MMMM d", Locale.ENGLISH).format(race), text(home, R.id.textline2));
        assertEquals("Next race", text(home, R.id.textline3));

        assertEquals(View.VISIBLE, home.findViewById(R.id.counter_container).getVisibility());
        // With the race about 400 days away, more than 300 days stays true whatever the hour or
        // zone.
        assertTrue(Integer.parseInt(text(home, R.id.dayValue)) > 300);
        String seconds = text(home, R.id.secValue);
        // Advancing the main looper's clock by one second must run the countdown's next update and
        // change the seconds shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(seconds, text(home, R.id.secValue));

        assertEquals("Course", ((TextView) home.findViewById(R.id.feature_button5).findViewById(R.id.main_button_text)).getText());
        home.findViewById(R.id.feature_button5).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://results.example/pages/course.html", next.getStringExtra("dk.jaldedex.url_string"));
        // no "My race" (a participant's page) for this app's spectator: "Sign up" follows "Social"
        assertEquals("Sign up", ((TextView) home.findViewById(R.id.feature_button7).findViewById(R.id.main_button_text)).getText());
    }

    @Test
    public void aLeftDrawerRowOpensItsScreenOverTheHome() {
        open(launcher());
        // The left drawer is tapped without opening it first.
        tapRow(home.findViewById(R.id.left_drawer), "Settings");

        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The home screen stays under the new screen instead of finishing.
        assertFalse(home.isFinishing());
    }

    @Test
    public void aRightDrawerRowOpensItsScreenAndTheDrawerCloses() {
        open(launcher());
        DrawerLayout drawers = home.findViewById(R.id.drawer_layout);
        drawers.openDrawer(GravityCompat.END, false);
        tapRow(home.findViewById(R.id.right_drawer), "Terms");

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://results.example/pages/terms.html", next.getStringExtra("dk.jaldedex.url_string"));
        // Half a second of looper time lets the drawer's close run to its end before the check.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(drawers.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void aLinkWithEventAndEntryOpensTheParticipantPage() {
        // No launcher start here: the link intent alone must lead straight to the participant
        // screen.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://results.example/results?eventid=4102&entryid=23")));

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ParticipantActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4102, next.getIntExtra("dk.jaldedex.event_id", 0));
        // Both ids arrive as numbers: the event id as an int extra, the entry id as the
        // Participant's id.
        assertEquals(23, ((Participant) next.getParcelableExtra("dk.jaldedex.extra_participant_data")).id);
    }
}
