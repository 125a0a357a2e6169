/*
 * Parses a tracker authentication record with TrackerAuthHandler, created with a one-hour zone
 * offset in ms, and checks the participant, the upload interval and the start. The auth helper
 * varies only the start date text and the record's zone in minutes.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tracker authentication (trackerauth): the tracker's participant, upload interval and start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class TrackerAuthHandlerTest {

    private static EventInfo2 auth(String startDate, int timeZone) throws Exception {
        // the handler starts in the event list's zone, UTC+1 (in ms)
        return Xml.parse(new TrackerAuthHandler(3600000), "<Data><Info><Event>City Half</Event></Info><Record>"
                + "<EntryID>28</EntryID><OnRegId>7102011</OnRegId><FirstName>Lars</FirstName><Bib>301</Bib>"
                + "<TrackerId>C1V5B7</TrackerId><UpdateInterval>00:00:30</UpdateInterval><StartTime>10:20:30</StartTime>"
                + "<StartDate>" + startDate + "</StartDate><TimeZoneInternet>" + timeZone + "</TimeZoneInternet>"
                + "</Record></Data>").data;
    }

    @Test
    public void readsTheParticipantTheIntervalAndTheStartInTheEventsZone() throws Exception {
        // A zone of 60 minutes equals the handler's starting zone, so nothing moves. The date uses
        // slashes here and dashes in the other test; both forms are read.
        EventInfo2 info = auth("01/06/2024 10:00:00", 60);

        assertEquals("City Half", info.title);
        assertEquals("C1V5B7", info.description);
        assertEquals(28, info.venue.id);
        assertEquals(7102011, info.venue.place);
        assertEquals("City Half", info.venue.eventName);
        // UpdateInterval 00:00:30 is 30 seconds, and StartTime 10:20:30 is 36000 + 1200 + 30 =
        // 37230 seconds.
        assertEquals(30, info.hour);
        assertEquals(37230, info.day);
        // Start time 10:20:30 at UTC+1 is 09:20:30 UTC.
        assertEquals(Instant.parse("2024-06-01T09:20:30Z").toEpochMilli(), info.calendar.getTimeInMillis());
    }

    @Test
    public void aZoneGivenAfterTheStartDateMovesIt() throws Exception {
        // read as 10:00 at UTC+1, then the record's zone is UTC+2: 10:00 there
        EventInfo2 info = auth("01-06-2024 10:00:00", 120);

        assertEquals(Instant.parse("2024-06-01T08:00:00Z").toEpochMilli(), info.startDate.getTime());
        // The start time is added to the moved date: 08:00 plus 20:30 gives 08:20:30 UTC.
        assertEquals(Instant.parse("2024-06-01T08:20:30Z").toEpochMilli(), info.calendar.getTimeInMillis());
    }
}
