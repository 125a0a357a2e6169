/*
 * Checks the my events screen for a logged-in profile: a saved Profile with only an id is enough
 * for MyEventsActivity to load its tabs, each tab's list is read once loadedList sees rows, and a
 * tap on a result is checked by the ParticipantActivity intent it starts.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.column;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static dk.jaldedex.common.activities.ContentScreens.page;
import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.resources.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MyEventsActivityTest {

    /**
     * Returns only after the adapter has a row; the tab's list fills after the fragment is shown,
     * so an earlier read could count zero.
     */
    static StickyListHeadersListView loadedList(MyEventsFragment tab) {
        StickyListHeadersListView list = tab.getView().findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** My events lists the results and registrations of the logged-in profile; a result opens the runner's page. */
    @Test
    public void listsResultsAndRegistrationsOfTheProfile() {
        Profile anna = new Profile();
        anna.id = "5001";
        Profile.saveProfile(anna);
        MyEventsActivity mine = open(MyEventsActivity.class);

        // Tab 0 holds the results; tab 1, read below, holds the registrations.
        MyEventsFragment results = page(mine, 0);
        StickyListHeadersListView list = loadedList(results);
        assertEquals(Arrays.asList("Sparta Forest Run", "Sparta Winter Run"), column(list.getAdapter(), list, R.id.eventTitle));
        assertEquals("10 km, Time: 47:15", column(list.getAdapter(), list, R.id.eventDescription).get(0));
        // Position 0 is the Sparta Forest Run result; its participant travels as a parcelable
        // extra.
        results.onItemClick(null, null, 0, 0);
        Intent runner = shadowOf(mine).getNextStartedActivity();
        assertEquals(ParticipantActivity.class.getName(), runner.getComponent().getClassName());
        assertEquals(7101001, ((Participant) runner.getParcelableExtra("dk.jaldedex.extra_participant_data")).place);

        // The registrations include both events that have results, listed after two that have
        // none.
        StickyListHeadersListView registrations = loadedList(page(mine, 1));
        assertEquals(Arrays.asList("Sparta Night Trail", "Sparta City Half", "Sparta Forest Run", "Sparta Winter Run"),
                column(registrations.getAdapter(), registrations, R.id.eventTitle));
    }
}
