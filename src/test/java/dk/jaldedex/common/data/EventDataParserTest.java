/*
 * Parses one fixed event-list document with EventDataParser and checks each layer the format
 * carries. These are list-wide settings, the events and which one is selected, courses with timing
 * points, segments and GPS objects, map sections, markers and the overlay, race records, display
 * configuration and menu items. A last test builds an EventList in code to check the nearby
 * search. Each parsing test works on its own fresh parse of EVENTS.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Event list, event info, event.xml and map.xml: the event format. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class EventDataParserTest {

    /**
     * Event 4 is a bare record with tracker and zone fields; event 5 carries every nested block,
     * and MainEventId points at it. The negative delay, the Yes/No/On flags, the empty WebTitle,
     * the non-numeric MinAge and the stray Field outside LeaderBoard and Search are there for edge
     * cases.
     */
    private static final String EVENTS = "<Data><RefreshInterval>10</RefreshInterval><MainEventId>5</MainEventId>"
            + "<TopResults>25</TopResults><MaxSearchResults>300</MaxSearchResults><MinTrackingDelay>-300</MinTrackingDelay>"
            + "<EnablePreResults>Yes</EnablePreResults><EnableWCSearch>No</EnableWCSearch><EnableAutoSearch>On</EnableAutoSearch>"
            + "<Record><EventId>4</EventId><Title>Forest Run</Title><TitleDa>Skovløbet</TitleDa><Nation>DEN</Nation>"
            + "<NationName>Denmark</NationName><TrackerID>A</TrackerID><UseAppTracker>1</UseAppTracker>"
            + "<TimeZoneInternet>-90</TimeZoneInternet><Date>01-06-2024 09:00:00</Date></Record>"
            + "<Record><EventId>5</EventId><Title>City Half</Title><GenderID>M</GenderID><GenderID>W</GenderID>"
            + "<Distance><DistanceID>HM</DistanceID><DistanceTitle>Half</DistanceTitle><DistanceLength>21097</DistanceLength>"
            + "<Category><Id>M40</Id><WebTitle></WebTitle><PrintTitle>[M] 40</PrintTitle><Sex>M</Sex><MinAge>x</MinAge></Category>"
            + "<NCCategory><Id>DK</Id><WebTitle>Danes</WebTitle></NCCategory>"
            + "<Time><Id>5K</Id><Segment>Run</Segment><Title>5 km</Title><Length>5000</Length></Time>"
            + "<Time><Id>FIN</Id><Title>Finish</Title><Length>21097</Length></Time>"
            + "<Segment><Id>Run</Id><Title>Running</Title><StartPoint>5K</StartPoint><EndPoint>FIN</EndPoint>"
            + "<GPSTrack>55.60,12.50 55.61,12.51</GPSTrack>"
            + "<GPSObject><Title>Water</Title><Distance>1249</Distance><Type>1</Type><GPS>55.6,12.5</GPS></GPSObject></Segment>"
            + "</Distance>"
            + "<MapInfo><FilePrefix>map1_</FilePrefix><EnableMultiSelect>Yes</EnableMultiSelect>"
            + "<MapSection><StartDistance>0</StartDistance><EndDistance>10000</EndDistance><SectionMap>2</SectionMap>"
            + "<SectionTitle>First half</SectionTitle><SectionTitleDa>Første</SectionTitleDa></MapSection>"
            + "<MapMarker><MarkerID>3</MarkerID><MarkerName>map_pin7</MarkerName><MarkerTitle>Toilets</MarkerTitle></MapMarker>"
            + "<MapOverlay><OverlayFile>course</OverlayFile><TopLeft>55.7,12.4</TopLeft><BottomRight>55.5,12.6</BottomRight></MapOverlay></MapInfo>"
            + "<RaceRecord><RRTitle>Record</RRTitle><RRGender>M</RRGender><RRTime>01:02:03</RRTime><RRMaxDelay>60</RRMaxDelay></RaceRecord>"
            + "<Configurations><ShareMessage>[NAME] ran</ShareMessage><ShareLogo>https://x/logo.png</ShareLogo>"
            + "<LeaderBoard><Field><id>1</id><data>[BIB]</data><align>center</align><width>auto</width></Field></LeaderBoard>"
            + "<Search><Field><id>2</id><data>[NAME]</data><align>middle</align><width>40</width></Field></Search>"
            + "<Field><id>3</id></Field></Configurations>"
            + "<MenuItems><MenuItem><Name>Course</Name><Type>web</Type><Url>https://x/course</Url></MenuItem></MenuItems>"
            + "</Record></Data>";

    @Test
    public void readsTheListSettingsAndEvents() throws Exception {
        EventList list = Xml.parse(new EventDataParser(), EVENTS).dataSet;

        // RefreshInterval is given in seconds and expected in milliseconds: 10 becomes 10000.
        assertEquals(10000, list.info.normalPollMs);
        assertEquals(25, list.info.maxItems);
        assertEquals(300, list.info.maxResults);
        // A negative MinTrackingDelay is kept as it is.
        assertEquals(-300, list.info.resultOffset);
        assertTrue(list.info.enablePreResults);
        assertFalse(list.info.enableWCSearch);
        // On counts as true, just as Yes does.
        assertTrue(list.info.enableLiveAutoSearch);
        // MainEventId selects the event
        assertEquals(5, list.getSelected().eventId);

        // TrackerID A is found with the lower-case code a, so the lookup ignores case.
        Event forest = list.findByCode("a");
        assertEquals("Forest Run", forest.title);
        assertEquals("Denmark (DEN)", forest.getFullName());
        assertTrue(forest.published);
        // TimeZoneInternet is in minutes: -90 gives GMT-01:30.
        assertEquals("GMT-01:30", forest.getTimeZone().getID());
        // 09:00 local time in GMT-01:30 is 10:30 UTC, so Date is read in the event's own zone.
        assertEquals(1717237800000L, forest.date.getTime());
        // With no Distance blocks, the only header is Overall.
        assertEquals(Arrays.asList("Overall"), forest.getHeaders(0));
    }

    @Test
    public void readsCoursesTimingPointsAndSegments() throws Exception {
        Event event = Xml.parse(new EventDataParser(), EVENTS).dataSet.findById(5);
        Course course = event.findCourse("HM");

        // The course's sort index is its DistanceLength, 21097.
        assertEquals(21097, course.sortIndex);
        assertEquals(Arrays.asList("Half"), event.getCourseNames());
        // PrintTitle stands in for an empty WebTitle; [M] becomes the label
        assertEquals(Arrays.asList("Overall", "Men", "Women", "Men 40"), event.getHeaders(0));
        // Time headers list the genders and the NCCategory titles, without Overall or the age
        // category.
        assertEquals(Arrays.asList("Men", "Women", "Danes"), event.getTimeHeaders(0));
        assertEquals(0, course.headers.get(0).columnIndex);
        // Standings headers start with one fixed entry, followed by the Time titles in document
        // order.
        assertEquals(Arrays.asList("Current standings", "5 km", "Finish"), event.getStandingsHeaders(0));
        assertEquals("Run", course.rankings.get(0).segment);

        Journey run = course.splits.get(0);
        assertEquals("Running", run.code);
        // The segment runs from timing point 5K at 5000 to FIN at 21097, so its duration is 21097
        // - 5000 = 16097, and 20000 falls inside it.
        assertEquals(16097, run.getDuration());
        assertEquals(run, course.findSplitAt(20000));
        // The GPSTrack pairs are separated by a space, and each lat,lng pair gives one point.
        assertEquals(2, run.details.points.size());
        Annotation water = run.details.annotations.get(0);
        // a GPSObject's Distance is rounded to 100 m and starts no course; type 1 is a time pin
        assertEquals(1200, water.finishTime);
        assertEquals(4, water.category);
        assertEquals(1, event.courses.size());
        assertTrue(event.hasRanking());
    }

    @Test
    public void readsMapRecordsAndConfigurations() throws Exception {
        Event event = Xml.parse(new EventDataParser(), EVENTS).dataSet.findById(5);

        RaceData map = event.schedule;
        assertEquals("map1_", map.folder);
        assertTrue(map.selected);
        // With a single MapSection, the last checkpoint is that section: EndDistance becomes
        // maxOrder and SectionMap becomes flagMask. The SectionTitle is chosen, not
        // SectionTitleDa.
        MapSection section = map.getLastCheckpoint();
        assertEquals(10000, section.maxOrder);
        assertEquals(2, section.flagMask);
        assertEquals("First half", section.name);
        // MarkerID 3 gives the bit value 8, which is 2 to the power 3.
        assertEquals(8, map.filters.get(0).getBitValue());
        // MarkerName is resolved to the drawable resource of the same name.
        assertEquals(dk.jaldedex.resources.R.drawable.map_pin7, map.getFilterIds()[0]);
        // OverlayFile gets a .png extension.
        assertEquals("course.png", map.overlay.getImageFileName());

        Goal record = event.teams.get(0);
        // RRTime 01:02:03 is 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, record.recordTime);
        assertEquals(60, record.maxDelay);

        ResultGroup group = event.resultGroup;
        // ShareMessage keeps its [NAME] tag unreplaced, and ShareLogo goes into subtitle.
        assertEquals("[NAME] ran", group.title);
        assertEquals("https://x/logo.png", group.subtitle);
        // Align center becomes both horizontal and vertical centring, and width auto becomes 0.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, group.entries.get(0).align);
        assertEquals(0, group.entries.get(0).width);
        // An align value such as middle falls back to Gravity.LEFT, and a numeric width is kept as
        // it is.
        assertEquals(Gravity.LEFT, group.categories.get(0).align);
        assertEquals(40, group.categories.get(0).width);
        // a Field outside LeaderBoard, Search and Favourites is dropped
        assertEquals(0, group.results.size());
        assertEquals("https://x/course", event.meta.getRow(0).url);
    }

    @Test
    public void findsNearbyEventsThatAreStillToCome() {
        EventList list = new EventList();
        for (int i = 0; i < 6; i++) {
            // Event i starts i + 1 days from now (86400000 ms per day), so every event lies in the
            // future; each one sits 0.01 degrees further north.
            Event event = new Event(i, new java.util.Date(System.currentTimeMillis() + 86400000L * (i + 1)));
            event.location = new com.google.android.gms.maps.model.LatLng(55.6 + i * 0.01, 12.5);
            list.addEvent(event);
        }
        Event far = new Event(9, new java.util.Date(System.currentTimeMillis() + 86400000L));
        // 0.9 degrees of latitude north, about 100 km away.
        far.location = new com.google.android.gms.maps.model.LatLng(56.5, 12.5);
        list.addEvent(far);
        android.location.Location here = new android.location.Location("test");
        here.setLatitude(55.6);
        here.setLongitude(12.5);

        // five upcoming events within 25 km: the search does not widen to the event 100 km away
        assertEquals(6, list.nearbyEvents(here).size());
        // An Event built from an ID and a date has no map schedule.
        assertNull(list.findById(3).schedule);
    }
}
