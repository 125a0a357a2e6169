package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppSettings;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventDataParser;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackerActivityTest {

    /** The event picked in an event list (from the stand-in server), with these favourites starred. */
    static Event pickEvent(int id, String favourites) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RemoteConfigManager.initRemoteConfig();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        EventDataParser parser = new EventDataParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new URL(AppSettings.getApiUrl() + "&method=eventinfo&fullinfo=true&eventid=" + id).openStream()));
        Event event = parser.dataSet.findById(id);
        App.setCurrentEvent(event);
        FileUtils.writeFileText(app, favourites, event.getFavoritesFileName());
        return event;
    }

    /** The live tracker opened on that event with these favourites. */
    static LiveTrackerActivity openTracker(int id, String favourites) throws Exception {
        pickEvent(id, favourites);
        return Robolectric.buildActivity(LiveTrackerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveTrackerActivity.class)).setup().get();
    }

    static List<String> column(StickyListHeadersListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The tracker follows the favourites and the leaders, also after the marker dialog; replay runs the race clock and the runners on. */
    @Test
    public void listShowsFollowedRunnersAndReplayAdvancesTheClock() throws Exception {
        LiveTrackerActivity tracker = openTracker(4102, "7102001,7102003");
        tracker.onOptionsItemSelected(new RoboMenuItem(R.id.action_map_or_list));
        shadowOf(Looper.getMainLooper()).idle();   // the map fragment hands on the map; the runners load then
        StickyListHeadersListView list = tracker.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("#M1: Men's leader", "#W1: Women's leader",
                "#203: Jonas Lund", "#201: Anna Berg"), column(list, R.id.name));
        assertEquals("M1 - Men's leader", tracker.<Spinner>findViewById(R.id.spinner2).getAdapter().getItem(1));
        assertEquals("0 km / 21.097 km", column(list, R.id.distance).get(2));

        // the marker dialog confirmed as it opens keeps the runners and the replay
        tracker.findViewById(R.id.markers_select_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MultipleChoiceDialogFragment) tracker.getSupportFragmentManager().findFragmentByTag("MultibleChoiceDialogFragment"))
                .getView().findViewById(R.id.ok).performClick();
        waitUntil(() -> tracker.findViewById(R.id.replayPlayButton).isEnabled());
        assertTrue(MapsActivityTest.titles().containsAll(Arrays.asList("Men's leader", "Women's leader", "Jonas Lund", "Anna Berg")));

        TextView clock = tracker.findViewById(R.id.replayTime);
        tracker.findViewById(R.id.replayPlayButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotEquals("0:00:00", clock.getText().toString());
        assertEquals(clock.getText().toString(), column(list, R.id.time).get(2));
        // Jonas Lund passed 5 km at 0:17:40, Anna Berg at 0:24:10
        assertEquals(Arrays.asList("5.00 km / 21.097 km", "0 km / 21.097 km"), column(list, R.id.distance).subList(2, 4));
        // Jonas Lund (finish 1:15:48) gets the men's course record 1:15:30 as goal; at 0:17:40 he is under it
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.raceRecordDescription).getVisibility());
    }

    /** A favourite who did not start (no start clock, no times) is listed. */
    @Test
    public void listShowsFavouriteWhoHasNotStarted() throws Exception {
        LiveTrackerActivity tracker = openTracker(4101, "7101013");
        tracker.onOptionsItemSelected(new RoboMenuItem(R.id.action_map_or_list));
        shadowOf(Looper.getMainLooper()).idle();
        StickyListHeadersListView list = tracker.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertTrue(column(list, R.id.name).contains("#153: Ole Brandt"));
    }

    /** Markers picked so that one route marker matches show that one pin. */
    @Test
    public void aSingleMatchingMarkerShowsItsPin() throws Exception {
        LiveTrackerActivity tracker = openTracker(4102, "7102001");
        shadowOf(Looper.getMainLooper()).idle();
        tracker.onSelectionConfirmed(new boolean[] {false, false, false, true, false, false}); // first aid only
        assertTrue(MapsActivityTest.titles().contains("First aid"));
    }
}
