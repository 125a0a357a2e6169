/*
 * Before each test, writes route, annotation and relay CSV files into the app's private storage.
 * It then checks what RaceData reads back from them through the map1_ folder prefix. The route and
 * annotation files mix valid rows with malformed ones, and the single MapSection ends at order
 * 6000.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The map's route, annotation and relay CSV files, downloaded by the config update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class RaceDataTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets a fresh RaceData.
     */
    private final RaceData map = new RaceData();

    private static void write(String name, String text) throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Before
    public void downloadedFiles() throws Exception {
        write("map1_route.csv", "55.60;12.50;0;0\n55.61;12.51;0;2500\n55.62;12.52;0;7000\n55.63;12.53;0;21097\nx;y\n55.7;12.7;0;30000\n");
        write("map1_annotations.csv", "0;55.6;12.5;0;0;S;Start;Start;Go;Go;Details\n"
                + "2;55.61;12.51;5000;0;5;5 km time;5 km;;;x\n1;55.61;12.51;5000;0;5K;5 km;5 km;;;x\n"
                + "1;55.61;12.51;3000;0;3K;3 km;3 km;;;x\n3;55.63;12.53;0;2;W;Water;Vand;;;x\n"
                + "0;1;2;3;4;5;6;7\nx;y\n0;55.6;12.5;0;0;L;Late;Late;;;x\n");
        write("map1_stafet.csv", "Leg 1;Start;Bridge\nLeg 2;Bridge;Finish\nbad\n");
        // The folder is the file-name prefix, matching the map1_ names written above.
        map.folder = "map1_";
        MapSection first = new MapSection();
        first.maxOrder = 6000;
        first.flagMask = 2;
        map.checkpoints.add(first);
    }

    @Test
    public void readsTheRouteOfASection() throws Exception {
        // Five route rows would parse, yet four points are expected: the row after the malformed
        // x;y line is not read. This call also sets the value App.getSessionCount() returns on the
        // next line, so the order matters.
        assertEquals(4, map.getPoints(1).size());
        // the course length is the last route point's
        assertEquals(21097, App.getSessionCount());
        assertEquals(2, map.getPoints(0).size());
        // Section 0 ends at maxOrder 6000, so only orders 0 and 2500 remain.
        assertEquals(2500, map.getPoints(0).get(1).order);
    }

    @Test
    public void showsTheAnnotationsOfTheSelectedKinds() {
        List<String> titles = new ArrayList<>();
        // The mask 1 | 2 | 4 | 8 selects four kinds. A title comes from the column before the
        // Danish one, so the test sees Water rather than Vand.
        for (Annotation annotation : map.getAnnotations(1 | 2 | 4 | 8, 0))
            titles.add(annotation.title);

        // distance pins on a 5 km mark give way to the time pin there
        assertEquals(List.of("Start", "5 km time", "3 km", "Water"), titles);
        assertEquals(1, map.getAnnotations(1, 0).size());
    }

    @Test
    public void readsTheRelayLegs() {
        List<Annotation> legs = map.getRelays();

        // The one-field line bad is skipped.
        assertEquals(2, legs.size());
        assertEquals("Leg 2", legs.get(1).title);
        // The subtitle joins the leg's start and end points with a dash.
        assertEquals("Bridge - Finish", legs.get(1).subtitle);
    }
}
