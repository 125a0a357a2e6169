/*
 * Parses a fixed beacon XML document with DataXmlHandler and checks three things: records come out
 * ordered by priority, they are linked to their regions by ID, and their timing and action fields
 * are converted. A second test writes the parsed EventData through Java serialization, reads it
 * back, and checks that region links and beacon identifiers survive. Both tests parse the shared
 * BEACONS fixture afresh.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The beacon list: regions and beacons, kept between starts by Java serialization. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DataXmlHandlerTest {

    /**
     * Two regions: R1 is complete, while R2 has a centre without a longitude and an older,
     * date-only stamp. Three beacons follow in the order B1, B2, B3 with priorities 2, 1 and 3. B2
     * names its region in lower case, and B3 names R9, which no region has.
     */
    private static final String BEACONS = "<Data>"
            + "<Region><RegionID>R1</RegionID><RegionTitle>Finish area</RegionTitle><RegionGPSCentre>55.67,12.56</RegionGPSCentre>"
            + "<RegionGPSRadius>300</RegionGPSRadius><RegionLastUpdated>01-06-2024 10:00:00</RegionLastUpdated></Region>"
            + "<Region><RegionID>R2</RegionID><RegionGPSCentre>55.67</RegionGPSCentre>"
            + "<RegionLastUpdated>01-05-2024</RegionLastUpdated></Region>"
            + record("B1", 2, "R1") + record("B2", 1, "r1") + record("B3", 3, "R9") + "</Data>";

    private static String record(String id, int priority, String region) {
        // The priority argument fills both BeaconMinor and Priority, so a beacon's minor always
        // equals its priority; BeaconMajor is always 1.
        return "<Record><BeaconID>" + id + "</BeaconID><BeaconUUID>f7826da6-4fa2-4e98-8024-bc5b71e0893e</BeaconUUID>"
                + "<BeaconMajor>1</BeaconMajor><BeaconMinor>" + priority + "</BeaconMinor>"
                + "<DateStart>01-06-2024 00:00:00</DateStart><DateEnd>30-06-2024 23:59:59</DateEnd><RegionID>" + region
                + "</RegionID><Priority>" + priority + "</Priority><Recurrence>60</Recurrence><TrackerTimer>30</TrackerTimer>"
                + "<Title>Welcome</Title><Teaser>Find the finish</Teaser><Audio>1</Audio><ActionType>2</ActionType>"
                + "<ActionEventID>4102</ActionEventID><ActionRedirectURL>https://x/r</ActionRedirectURL>"
                + "<ActionTrackerURL>https://x/t?a=1</ActionTrackerURL></Record>";
    }

    @Test
    public void readsRegionsAndBeaconsByPriority() throws Exception {
        EventData data = Xml.parse(new DataXmlHandler(), BEACONS).data;

        // Priorities 1, 2 and 3 put B2, B1 and B3 first to last, whatever their document order.
        assertEquals("B2", data.beacons.get(0).id);
        assertEquals("B1", data.beacons.get(1).id);
        assertEquals("B3", data.beacons.get(2).id);
        BeaconData beacon = data.beacons.get(1);
        assertSame(data.distances.get(0), beacon.status);
        // Region R9 does not exist, so B3's link stays null instead of failing the parse.
        assertNull(data.beacons.get(2).status);
        // Recurrence 60 is expected as 3600 (times 60) and TrackerTimer 30 as 30000 (times 1000).
        assertEquals(3600, beacon.total);
        assertEquals(30000, beacon.trackerTimer);
        assertEquals("Welcome", beacon.label);
        assertEquals("Find the finish", beacon.note);
        assertTrue(beacon.audio);
        // ActionType lands in height and ActionEventID in width; the redirect URL goes to imageUrl
        // and the tracker URL to code.
        assertEquals(2, beacon.height);
        assertEquals(4102, beacon.width);
        assertEquals("https://x/r", beacon.imageUrl);
        assertEquals("https://x/t?a=1", beacon.code);
        assertSame(beacon, data.findBeacon(beacon.toRegion()));

        Region2 finish = data.distances.get(0);
        assertEquals(300, finish.radius);
        assertEquals(55.67, finish.toLatLng().latitude, 0);
        // a centre without a longitude is left at 0,0
        assertEquals(0, data.distances.get(1).toLatLng().latitude, 0);
        // the list's time stamp is the newest region's
        assertEquals(finish.lastUpdated, data.lastUpdated);
        // The cache key joins the region ID and its time stamp with a dot.
        assertEquals("R1." + finish.lastUpdated, finish.cacheKey());
    }

    @Test
    public void theListSurvivesSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Xml.parse(new DataXmlHandler(), BEACONS).data);
        }
        EventData data = (EventData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("B1", data.beacons.get(1).id);
        // Java serialization keeps shared references within one stream, so after reading back, the
        // beacon's status is still the same object as the first entry of distances.
        assertSame(data.distances.get(0), data.beacons.get(1).status);
        // The identifier is the UUID, major and minor joined by dots: major 1 and minor 2 for B1.
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e.1.2", data.beacons.get(1).getIdentifierString());
    }
}
