/*
 * Checks two uses of the program screen, the race-day schedule and the training plans, through the
 * ContentScreens helpers. The helpers open the screen, pick a pager page, read one text view from
 * every row, and fetch a URL's status. The schedule is checked on bundled content and again after
 * program.xml is downloaded, with the same expected rows both times. Tapping a row is simulated by
 * calling the fragment's onItemClick directly and reading the intent Robolectric records.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.column;
import static dk.jaldedex.common.activities.ContentScreens.download;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static dk.jaldedex.common.activities.ContentScreens.page;
import static dk.jaldedex.common.activities.ContentScreens.status;
import static dk.jaldedex.common.activities.ContentScreens.tabs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ProgramActivityTest {

    /** The schedule row lists the race-day times of the event the home screen selects, bundled and from program.xml,
     *  the training row the bundled plans; a linked row opens its page. */
    @Test
    public void scheduleAndTrainingListTheirRows() throws Exception {
        // Set before either schedule opens, so the bundled and the downloaded schedule both read
        // the same selected event.
        App.setSelectedEventId(App.getDataStore().eventId); // as the home screen does at app start
        StickyListHeadersListView bundled = page(open(ProgramActivity.class, "program.xml", "program.xml"), 0).getView().findViewById(R.id.list);
        // This is an exact list, so rows that were added twice or lost would fail it.
        assertEquals(Arrays.asList("07:30", "09:00", "09:10", "12:30"), column(bundled.getAdapter(), bundled, R.id.program_time));
        // The download comes after the bundled check, so the next open reads the stored
        // program.xml.
        download("program.xml");
        ProgramActivity schedule = open(ProgramActivity.class, "program.xml", "program.xml");
        ProgramListFragment raceDay = page(schedule, 0);
        StickyListHeadersListView list = raceDay.getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("07:30", "09:00", "09:10", "12:30"), column(list.getAdapter(), list, R.id.program_time));
        // Index 3 is the 12:30 row, the same row the tap below uses.
        assertEquals("Prize giving", column(list.getAdapter(), list, R.id.program_title).get(3));
        // The parent and view are null and the position doubles as the id, so the handler can use
        // only the row position.
        raceDay.onItemClick(null, null, 3, 3);
        Intent page = shadowOf(schedule).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page's title extra is the tapped row's title.
        assertEquals("Prize giving", page.getStringExtra("dk.jaldedex.title"));

        // The training.xml source and the screen_name extra switch the same activity to the
        // training plans, one tab for each plan.
        ProgramActivity training = open(ProgramActivity.class, "program.xml", "training.xml", "screen_name", "Training");
        assertEquals(Arrays.asList("Beginner", "Advanced"), tabs(training));
        ProgramListFragment beginner = page(training, 0);
        StickyListHeadersListView plan = beginner.getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Easy run", "Strength", "Long run", "Intervals", "Obstacle practice"),
                column(plan.getAdapter(), plan, R.id.program_title));
        // On training rows the time column holds a weekday rather than a clock time.
        assertEquals("Mon", column(plan.getAdapter(), plan, R.id.program_time).get(0));
        beginner.onItemClick(null, null, 1, 1);
        // The address the started intent carries must answer with status 200.
        assertEquals(200, status(shadowOf(training).getNextStartedActivity().getStringExtra("dk.jaldedex.url_string")));
    }
}
