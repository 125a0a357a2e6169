/*
 * Parses one fixed results document with ResultsXmlHandler2 for a bare Event and checks two
 * runners. Ann has finished and has splits, pre-start times, laps and pictures; Bo is still on the
 * course, with tracking and estimates. The parse helper chooses between the sorted list and
 * document order. The last tests check an empty birth year and a wrong root element.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Results (standings, search, one participant): the results format. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ResultsXmlHandler2Test {

    /**
     * Bo comes first in the document and Ann second. Bo has no ClockStart, and his second
     * GPSDistance is not a number.
     */
    private static final String RESULTS = "<Data><Info><Event>City Half</Event></Info>"
            + "<Record><EntryID>2</EntryID><OnRegId>124</OnRegId><FirstName>Bo</FirstName><Bib>102</Bib><Status>DNF</Status>"
            + "<ClockGun>09:00:00</ClockGun><Tracking><Segment>Run</Segment><DistanceCompleted>7400</DistanceCompleted>"
            + "<AvgHHMMSS>00:04:05</AvgHHMMSS><RaceTimerHHMMSS>00:30:00</RaceTimerHHMMSS><SlowDownWarning>Yes</SlowDownWarning>"
            + "<GPSUpdatedMillisecs>3000</GPSUpdatedMillisecs><GPSPosition>55.6,12.5</GPSPosition></Tracking>"
            + "<TimesEstimated><EstimatedTime><Segment>Run</Segment><DistanceLength>10000</DistanceLength>"
            + "<TimeRace>00:41:00</TimeRace></EstimatedTime></TimesEstimated>"
            + "<GPSEstimated><GPSSequence>1</GPSSequence><GPSDistance>8000</GPSDistance><GPSEstimate>55.61,12.51</GPSEstimate>"
            + "<GPSSequence>2</GPSSequence><GPSDistance>x</GPSDistance></GPSEstimated></Record>"
            + "<Record><EntryID>1</EntryID><OnRegId>123</OnRegId><AllowPublic>Yes</AllowPublic><FirstName>Ann</FirstName>"
            + "<LastName>Lee</LastName><Bib>101</Bib><Gender>W</Gender><BirthYear>1980</BirthYear><NationCode>DK</NationCode>"
            + "<Distance>HM</Distance><CategoryTitle>[W] 40</CategoryTitle><RankAll>3</RankAll><StartersAll>200</StartersAll>"
            + "<Time>01:40:00</Time><DistanceCompleted>21097</DistanceCompleted><Laps>2</Laps>"
            + "<DistanceStartDate>01-06-2024 09:00:00</DistanceStartDate><LastTimeNet>01:39:30</LastTimeNet>"
            + "<ClockGun>09:00:00</ClockGun><ClockStart>09:01:10</ClockStart>"
            + "<Times><Time><Id>5K</Id><Segment>Run</Segment><DistanceLength>5000</DistanceLength>"
            + "<TimeRaceRankDistance>4</TimeRaceRankDistance><TimeRace>00:24:00</TimeRace><TimeSplit>00:24:00</TimeSplit>"
            + "<AvgSplit>04:48</AvgSplit></Time><Time><Id>FIN</Id><Segment>Run</Segment><DistanceLength>21097</DistanceLength>"
            + "<TimeRace>01:40:00</TimeRace><AvgSplit>12.5</AvgSplit></Time></Times>"
            + "<PreTimes><PreTime><Id>Gate</Id><TimeOfDay>08:50:00</TimeOfDay></PreTime></PreTimes>"
            + "<LapTimes><LapTime><LapFullName>Lap 1</LapFullName><LapTimeRace>00:50:00</LapTimeRace></LapTime></LapTimes>"
            + "<Pictures><PictureUrl>https://x/1.jpg</PictureUrl></Pictures></Record></Data>";

    private static List<Participant> parse(boolean sorted) throws Exception {
        Event event = new Event(1, new java.util.Date());
        // Each call parses afresh, so tests never share parsed records.
        return Xml.parse(new ResultsXmlHandler2(event), RESULTS).getSortedRecords(sorted);
    }

    @Test
    public void readsAFinishedRunnerWithSplits() throws Exception {
        Participant ann = parse(true).get(0);

        assertEquals("#101: Ann Lee", ann.getBibAndName());
        // place holds OnRegId, 123.
        assertEquals(123, ann.place);
        assertEquals("City Half", ann.eventName);
        // The [W] tag in CategoryTitle is written out as Women.
        assertEquals("Women 40", ann.formatCategoryTitle());
        RunSummary result = ann.result;
        assertEquals(3, result.getState());
        // A leading zero in the hours is dropped: 01:40:00 shows as 1:40:00.
        assertEquals("1:40:00", result.getMovingTimeText());
        // The finish time comes from LastTimeNet, not from Time.
        assertEquals("1:39:30", result.getFinishTimeText());
        assertEquals("3", result.getRankText());
        assertTrue(result.isRanked());
        // ClockStart 09:01:10 is 9 hours plus 70 seconds, 32470 seconds, and takes precedence over
        // ClockGun.
        assertEquals(32470, result.elapsedSeconds);
        // [DISTANCE] shows 21097 m as 21.097 km, and [LAPS] shows the Laps value.
        assertEquals("Ann Lee 21.097 2", ann.applyTemplate("[NAME] [DISTANCE] [LAPS]"));

        Split first = result.laps.get(0);
        assertEquals("5K", first.splitName);
        assertEquals("Run", first.name);
        assertEquals(5000, first.distance);
        assertEquals(1440, first.elapsedSeconds);
        // TimeRace and TimeSplit are both 00:24:00, which is 1440 seconds.
        assertEquals(1440, first.duration);
        // AvgSplit 04:48 is a pace of 4 minutes 48 seconds, 288 seconds, read with precision 1.
        assertEquals(288, first.speed, 0);
        assertEquals(1, first.avgPrecision);
        assertEquals(4, first.rank);
        // a decimal average is a speed in km/h
        assertEquals(12.5, result.getLastLap().speed, 0);
        assertEquals(2, result.getLastLap().avgPrecision);
        // Both Times share Segment Run and form a single group.
        assertEquals(1, result.getLapGroups().size());

        assertEquals("Gate", result.markers.get(0).text);
        // TimeOfDay 08:50:00 is 8 hours 50 minutes, 31800 seconds.
        assertEquals(31800, result.markers.get(0).count);
        assertEquals("Lap 1", result.notes.get(0).label);
        assertEquals("https://x/1.jpg", ann.attachments.get(0));
    }

    @Test
    public void readsTrackingAndEstimatesOfARunnerOnTheCourse() throws Exception {
        Participant bo = parse(false).get(0);
        RunSummary result = bo.result;

        // A Status such as DNF is shown instead of a time.
        assertEquals("DNF", result.getLabelOrTime());
        // without ClockStart the gun time is the start
        assertEquals(32400, result.elapsedSeconds);
        PostGroup plan = result.plan;
        assertEquals("Run", plan.name);
        assertEquals(7400, plan.position);
        // AvgHHMMSS 00:04:05 is 245 seconds.
        assertEquals(245, plan.rating, 0);
        // RaceTimerHHMMSS 00:30:00 is 1800 seconds.
        assertEquals(1800, plan.startMillis);
        assertEquals(1800, plan.endMillis);
        // SlowDownWarning Yes sets enabled.
        assertTrue(plan.enabled);
        assertEquals(3, plan.sortKey);
        // The first label is the current GPSPosition at DistanceCompleted 7400; the next two come
        // from the GPSEstimated sequences.
        assertEquals(3, plan.labels.size());
        assertEquals(7400, plan.labels.get(0).order);
        assertEquals(8000, plan.labels.get(1).order);
        // a distance that is no number leaves the point without order and position
        assertEquals(0, plan.labels.get(2).order);
        assertNull(plan.labels.get(2).position);
        Split estimate = plan.members.get(0);
        assertTrue(estimate.estimated);
        assertEquals(10000, estimate.distance);
        // TimeRace 00:41:00 is 41 minutes, 2460 seconds.
        assertEquals(2460, estimate.elapsedSeconds);
    }

    /** A runner sent with an empty birth year is still listed, and so is everyone else. */
    @Test
    public void keepsTheListWhenABirthYearIsEmpty() throws Exception {
        Event event = new Event(1, new java.util.Date());
        List<Participant> runners = Xml.parse(new ResultsXmlHandler2(event),
                RESULTS.replace("<BirthYear>1980</BirthYear>", "<BirthYear></BirthYear>")).getSortedRecords(true);

        // The empty BirthYear neither drops Ann nor aborts the parse, so both runners remain.
        assertEquals(2, runners.size());
        assertEquals("#101: Ann Lee", runners.get(0).getBibAndName());
    }

    @Test
    public void sortsByDistanceThenTimeAndSkipsTagsBeforeData() throws Exception {
        assertEquals("Ann", parse(true).get(0).firstName);
        // The sorted list puts Ann first; the unsorted list keeps document order, with Bo first.
        assertEquals("Bo", parse(false).get(0).firstName);
        Event event = new Event(1, new java.util.Date());
        // With root X instead of Data, the Record is not read and the list is empty.
        assertEquals(0, Xml.parse(new ResultsXmlHandler2(event), "<X><Record><Bib>1</Bib></Record></X>")
                .getSortedRecords(false).size());
    }
}
