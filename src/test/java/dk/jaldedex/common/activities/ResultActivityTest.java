/*
 * Exercises the results board through ResultsScreens: the leaderboard and its category filter, the
 * live board of event 4102 with its leader's row, the favourites page, and search through to a
 * runner's page. openBoard stores the updated config and event list, resets the App event state
 * and starts ResultActivity as the drawer would. page() returns only once that tab's adapter has
 * rows. column() reads one text view per row and skips rows that lack it.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ResultsScreens.column;
import static dk.jaldedex.common.activities.ResultsScreens.openBoard;
import static dk.jaldedex.common.activities.ResultsScreens.page;
import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import dk.jaldedex.common.data.Participant;

import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.resources.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Each test gets a fresh board because openBoard clears the event document and the current event
 * before it builds the activity.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the https stand-in server in this JVM
public class ResultActivityTest {

    /** The leaderboard lists the leaders of the first distance; a category narrows it. */
    @Test
    public void boardShowsLeadersAndCategoryChangesList() {
        ResultFragment page = page(openBoard(), 0);
        ViewGroup parent = (ViewGroup) page.getView();
        // The first distance is selected before any category is chosen.
        assertEquals("10 km", page.distanceSpinner.getSelectedItem());
        List<String> names = column(page.resultAdapter, parent, R.id.name);
        assertEquals(Arrays.asList("Jonas Lund", "Mads Holm", "Ida Mose"), names.subList(0, 3));

        // The women's category is looked up by its header text in distance 0's headers, and its
        // index serves as both position and id.
        int women = page.resultRepository.getHeaders(0).indexOf(page.requireContext().getString(R.string.app_gender_women));
        // Calls the listener directly, as a spinner selection would.
        page.onItemSelected(page.categorySpinner, null, women, women);
        // Both halves of the condition matter: the first alone would pass on a list emptied while
        // the results reload.
        waitUntil(() -> !column(page.resultAdapter, parent, R.id.name).contains("Jonas Lund")
                && page.resultAdapter.getCount() > 0);
        assertEquals("Ida Mose", column(page.resultAdapter, parent, R.id.name).get(0));
    }

    /** On the live board the leader running for the course record heads the list above the rows. */
    @Test
    public void liveBoardShowsLeaderAboveRows() {
        // Event 4102 gives the live board.
        ResultFragment page = page(openBoard(4102), 0);
        ViewGroup parent = (ViewGroup) page.getView();
        // Only the leader's row has a group-name view, so this column holds exactly one entry.
        assertEquals(Arrays.asList("Men's leader"), column(page.resultAdapter, parent, R.id.group_name));
        // The first name the adapter makes is the leader's.
        assertEquals("Jonas Lund", column(page.resultAdapter, parent, R.id.name).get(0));
    }

    /** The rows below the leader's row are numbered from 1. */
    @Test
    public void liveBoardNumbersRowsBelowLeaderFromOne() {
        ResultFragment page = page(openBoard(4102), 0);
        List<String> positions = column(page.resultAdapter, (ViewGroup) page.getView(), R.id.position);
        // The rows are numbered from 1, not from the leader's row.
        assertEquals(Arrays.asList("1", "2"), positions.subList(0, 2));
    }

    /** The favourites page lists the runners starred in favorites<event>.txt, fastest first. */
    @Test
    public void favouritesPageListsStarredRunners() {
        // The favourites file must exist before openBoard, named for event 4101 with
        // comma-separated ids.
        FileUtils.writeFileText(RuntimeEnvironment.getApplication(), "7101006,7101002", "favorites4101.txt");
        ResultFragment page = page(openBoard(), 1);
        // Tab 1 is the favourites page, whose page value is 13.
        assertEquals(13, page.page);
        List<String> names = column(page.resultAdapter, (ViewGroup) page.getView(), R.id.name);
        assertEquals(Arrays.asList("Mads Holm", "Ida Mose"), names);
    }

    /** The search menu opens the search; a name lists the matches and a tap opens the runner. */
    @Test
    public void searchListsMatchesAndOpensParticipant() {
        ResultActivity board = openBoard();
        // Waits for the first tab's results before the search menu is used.
        page(board, 0);
        board.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Intent intent = shadowOf(board).getNextStartedActivity();
        // The search screen is built from the intent the board recorded, the same way a started
        // activity would be.
        SearchParticipantActivity search = Robolectric.buildActivity(SearchParticipantActivity.class, intent).setup().get();
        search.<EditText>findViewById(R.id.searchText).setText("Berg");
        // The view argument is not used in this call, so null is passed.
        search.onSearchButtonClick(null);
        StickyListHeadersListView list = search.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The list's adapter is cast because column() takes a BaseAdapter.
        assertEquals(Arrays.asList("Anna Berg"), column((BaseAdapter) list.getAdapter(), list, R.id.name));

        search.onItemClick(null, null, 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(ParticipantActivity.class.getName(), opened.getComponent().getClassName());
        // The runner is handed over as a Parcelable extra.
        Participant participant = opened.getParcelableExtra("dk.jaldedex.extra_participant_data");
        assertEquals("Anna Berg", participant.getFullName());
    }
}
