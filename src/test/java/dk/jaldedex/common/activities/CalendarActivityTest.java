/*
 * Tests the calendar screen built from the program.xml content file. ContentScreens helpers store
 * the server's copy of the file, open the screen as a drawer row does, and read the pager's tab
 * titles and the text of one view in each list row. One test checks the groups, rows, section
 * header and date columns. The other checks that a truncated stored file makes the screen finish.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.column;
import static dk.jaldedex.common.activities.ContentScreens.download;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static dk.jaldedex.common.activities.ContentScreens.page;
import static dk.jaldedex.common.activities.ContentScreens.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.resources.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class CalendarActivityTest {

    /** The calendar row shows one tab per group of program.xml, each with its dated rows under their headers. */
    @Test
    public void showsOneTabPerGroupWithItsDatedRows() throws Exception {
        download("program.xml");
        // open takes extras as key and value pairs, so this passes one extra whose key and value
        // are both program.xml.
        CalendarActivity calendar = open(CalendarActivity.class, "program.xml", "program.xml");
        assertEquals(Arrays.asList("Races", "Race day"), tabs(calendar));

        StickyListHeadersListView list = page(calendar, 0).getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Sparta Winter Run", "Sparta Forest Run", "Sparta City Half", "Sparta Night Trail"),
                column(list.getAdapter(), list, R.id.eventTitle));
        assertEquals("12 km by headlamp", column(list.getAdapter(), list, R.id.eventDetails).get(3));
        // The header for row 3 marks the rows that are still to come.
        assertEquals("Coming up", ((TextView) list.getAdapter().getHeaderView(3, null, list)).getText());
        ContentRow nightTrail = (ContentRow) list.getAdapter().getItem(3);
        // Milliseconds to the start divided by 86400000, the milliseconds in a day, gives days. A
        // delta of 1 accepts 19 to 21, so for example 20.4 days passes whatever the time of day of
        // the run.
        assertEquals(20, (nightTrail.startDate.getTime() - System.currentTimeMillis()) / 86400000.0, 1);
        // The day and month columns are checked against the row's own start date formatted the
        // same way, so the test needs no fixed date. The month is the English short name in
        // capitals, such as "MAR".
        assertEquals(new SimpleDateFormat("d").format(nightTrail.startDate), column(list.getAdapter(), list, R.id.calendarDay).get(3));
        assertEquals(new SimpleDateFormat("MMM", Locale.ENGLISH).format(nightTrail.startDate).toUpperCase(),
                column(list.getAdapter(), list, R.id.calendarMonth).get(3));
    }

    /** A cut-off stored program.xml closes the calendar instead of crashing it. */
    @Test
    public void cutOffProgramFileClosesTheScreen() {
        App.getDataStore(); // a first start clears stored files
        // The text stops inside an element, so the file cannot be parsed. Finishing the screen is
        // the expected outcome.
        FileUtils.writeFileText(RuntimeEnvironment.getApplication(), "<CONTENT><CONFIG>Program</CONFIG><LANGUAGE>", "program.xml");
        assertTrue(open(CalendarActivity.class, "program.xml", "program.xml").isFinishing());
    }
}
