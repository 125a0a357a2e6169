/*
 * Feeds the UL tracker screen a favourites list built the way the favourites page builds it: the
 * event's results XML is parsed with ResultsXmlHandler2, the sorted records go into a RaceTracker,
 * and that tracker rides in the start intent of MapsActivityUL. The shared check then reads marker
 * titles from the map, switches the screen to its list and compares the name, distance and time
 * columns. The two tests differ only in where the event comes from.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.LiveTrackerActivityTest.column;
import static dk.jaldedex.common.activities.LiveTrackerActivityTest.pickEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.ResultsXmlHandler2;
import dk.jaldedex.resources.R;

import java.net.URL;
import java.util.Arrays;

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
public class MapsActivityULTest {

    /** The track button of the favourites page sends them; the UL tracker maps and lists them with their distances. */
    @Test
    public void listsFavouritesWithDistances() throws Exception {
        listsFavourites(pickEvent(4102, "7102012,7102011"));
    }

    /** On the bundled content: the bundled event's courses carry the splits the tracker starts from. */
    @Test
    public void listsFavouritesOfTheBundledEvent() throws Exception {
        // Its returned event is not used here; the bundled event with the same id 4102 takes its
        // place below.
        pickEvent(4102, "7102012,7102011");
        App.setEventDocument(null);   // no event.xml stored: the bundled event list
        Event bundled = App.getEventDocument().findById(4102);
        App.setCurrentEvent(bundled);
        listsFavourites(bundled);
    }

    private static void listsFavourites(Event event) throws Exception {
        // the favourites page's runners (ResultsLoader3 with Event.buildUrl), which the track button sends
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        ResultsXmlHandler2 parser = new ResultsXmlHandler2(event);
        reader.setContentHandler(parser);
        // The parse runs to the end of the stream before getSortedRecords is called, so the
        // handler has seen the whole page.
        reader.parse(new InputSource(new URL(event.buildUrl(13, event.settings, 0, 0, 0, 25)).openStream()));
        RaceTracker favourites = new RaceTracker(event, false, false);
        favourites.setRunners(parser.getSortedRecords(true));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivityUL.class)
                .putExtra("dk.jaldedex.extra_results_data", favourites);
        MapsActivityUL tracker = Robolectric.buildActivity(MapsActivityUL.class, intent).setup().get();
        // titles() idles the main looper first, so markers placed in posted work are counted.
        assertTrue(MapsActivityTest.titles().containsAll(Arrays.asList("Lars Bech", "Emma Lind")));   // on the map too
        tracker.onOptionsItemSelected(new RoboMenuItem(R.id.action_map_or_list));
        StickyListHeadersListView list = tracker.findViewById(R.id.list);
        assertEquals(Arrays.asList("#301: Lars Bech", "#302: Emma Lind"), column(list, R.id.name));
        // Each row shows two distances joined by a slash; both runners here have 10 km on each
        // side.
        assertEquals(Arrays.asList("10 km / 10 km", "10 km / 10 km"), column(list, R.id.distance));
        assertEquals(Arrays.asList("0:39:40", "0:50:10"), column(list, R.id.time));
    }
}
