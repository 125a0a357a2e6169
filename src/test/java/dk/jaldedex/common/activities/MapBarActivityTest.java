/*
 * Exercises the map chooser: openChooser builds a resumed MapBarActivity, the tests read row
 * titles straight from the list adapter and call onItemClick themselves, then check which screen
 * the recorded start intent names. The first test stores the served map files with
 * MapsActivityTest.updateMaps and builds a second chooser to read them; the second test builds
 * MapImageActivity from the captured intent.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapBarActivityTest {

    /** The drawer row "map_select". */
    private static MapBarActivity openChooser() {
        App.setSelectedEventId(0); // a fresh start: App keeps the event in a static field across tests
        // setup() runs the create, start and resume steps, so the list is already filled when the
        // activity is returned.
        return Robolectric.buildActivity(MapBarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapBarActivity.class)).setup().get();
    }

    /** The chooser lists the bundled maps, after the content update the served one; the course map opens the map screen. */
    @Test
    public void chooserListsTheMapsAndOpensTheCourseMap() throws Exception {
        MapBarActivity chooser = openChooser();
        ListView list = chooser.findViewById(R.id.list);
        // The bundled content gives two rows: the course map at position 0 and the venue map at
        // position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sparta City Half course", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bar_title)).getText());
        assertEquals("Venue map", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.bar_title)).getText());

        chooser.onItemClick(list, null, 0, 0);
        // getNextStartedActivity hands over the intent the shadow recorded for the tap.
        assertEquals(MapsActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());

        MapsActivityTest.updateMaps();
        // A new chooser is needed here: the first one was filled before the update and still shows
        // the bundled titles.
        MapBarActivity served = openChooser();
        ListView rows = served.findViewById(R.id.list);
        assertEquals("Sparta City Half", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.bar_title)).getText());
        served.onItemClick(rows, null, 0, 0);
        assertEquals(MapsActivity.class.getName(), shadowOf(served).getNextStartedActivity().getComponent().getClassName());
    }

    /** A map given as an image opens the image screen, which shows that drawable. */
    @Test
    public void imageMapShowsItsDrawable() {
        MapBarActivity chooser = openChooser();
        // Position 1 is the venue map row, whose map is given as an image.
        chooser.onItemClick(chooser.findViewById(R.id.list), null, 1, 1);
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MapImageActivity.class.getName(), intent.getComponent().getClassName());

        MapImageActivity image = Robolectric.buildActivity(MapImageActivity.class, intent).setup().get();
        ImageViewTouch view = image.findViewById(R.id.image_view);
        assertEquals(R.drawable.map_venue, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertEquals("Venue map", image.getSupportActionBar().getTitle());
    }
}
