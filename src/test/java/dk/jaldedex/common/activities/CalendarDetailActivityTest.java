/*
 * Opens calendar entries the way a tap on a calendar row does. entry() calls the list fragment's
 * onItemClick, passes the started intent through a Parcel with delivered(), and builds the detail
 * screen from the copy. The test checks the register link for the bundled program first, then
 * downloads program.xml and checks an entry's title, time span, distances, place, and its two
 * buttons.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.delivered;
import static dk.jaldedex.common.activities.ContentScreens.download;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static dk.jaldedex.common.activities.ContentScreens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class CalendarDetailActivityTest {

    static String text(CalendarDetailActivity entry, int id) {
        return ((TextView) entry.findViewById(id)).getText().toString();
    }

    /** Taps the calendar row at this position and opens the entry it starts. */
    private static CalendarDetailActivity entry(CalendarActivity calendar, int position) {
        ((CalendarListFragment) page(calendar, 0)).onItemClick(null, null, position, position);
        // Sending the intent through a Parcel gives the entry only the extras that survive that
        // trip, as on a device, so an extra that cannot be parcelled fails here.
        Intent intent = delivered(shadowOf(calendar).getNextStartedActivity());
        return Robolectric.buildActivity(CalendarDetailActivity.class, intent).setup().get();
    }

    /** A calendar row opens its entry: time span, distance, place, and the info and register buttons. */
    @Test
    public void entryShowsTimeDistancePlaceAndItsButtons() throws Exception {
        // the bundled program, before any content update
        CalendarDetailActivity bundled = entry(open(CalendarActivity.class, "program.xml", "program.xml"), 1);
        // Row 1 of the bundled program already opens a registration page through a plain view
        // intent, with the event id as a query parameter.
        bundled.findViewById(R.id.event_register_button).performClick();
        assertEquals("https://results.example/pages/register.html?eventid=4102", shadowOf(bundled).getNextStartedActivity().getDataString());

        download("program.xml");
        CalendarActivity calendar = open(CalendarActivity.class, "program.xml", "program.xml");
        CalendarListFragment races = page(calendar, 0);
        CalendarDetailActivity entry = entry(calendar, 2);

        // The expected times come from the same row the adapter holds, formatted as 24-hour HH:mm,
        // so they match whatever date the file gives.
        ContentRow cityHalf = (ContentRow) races.adapter.getItem(2);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        assertEquals("Sparta City Half", text(entry, R.id.event_title));
        assertEquals("Time: " + time.format(cityHalf.startDate) + " - " + time.format(cityHalf.endDate), text(entry, R.id.event_time));
        // Several distances of one entry are shown joined by a comma and a space.
        assertEquals("Distance: 21.1 km, 10 km", text(entry, R.id.event_distance));
        assertEquals("Copenhagen", text(entry, R.id.event_location));

        entry.findViewById(R.id.event_info_button).performClick();
        Intent info = shadowOf(entry).getNextStartedActivity();
        // The info button opens the page inside the app's WebViewActivity with the URL as an
        // extra, while the register button below hands its URL to the system as the intent's data.
        assertEquals(WebViewActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("https://results.example/pages/course.html", info.getStringExtra("dk.jaldedex.url_string"));

        assertTrue(entry.findViewById(R.id.event_register_button).isEnabled());
        entry.findViewById(R.id.event_register_button).performClick();
        assertEquals("https://results.example/pages/register.html?eventid=4102",
                shadowOf(entry).getNextStartedActivity().getDataString());
    }
}
