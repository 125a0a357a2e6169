/*
 * Parses home-screen records with RecordHandler and a results history with ResultsXmlHandler, both
 * from inline XML. It checks which record is picked as the entry, which text line wins, and how
 * missing or non-numeric fields default.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** home.xml / apphomepage (RecordHandler) and the results history (ResultsXmlHandler). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class HomeAndHistoryHandlersTest {

    @Test
    public void theHomeScreenShowsTheEntryRecord() throws Exception {
        // The entry record sits between two INFO records. It gives TextLine1Us before TextLine1,
        // leaves out TextLine2 and has a non-numeric TextSize3.
        RecordList records = Xml.parse(new RecordHandler(), "<Data>"
                + "<Record><RecordType>INFO</RecordType><TextLine1>Other</TextLine1></Record>"
                + "<Record><RecordType>entry</RecordType><BackgroundPath>https://x/bg.jpg</BackgroundPath>"
                + "<TextLine1Us>Race day</TextLine1Us><TextLine1>Later</TextLine1><TextLine1Dk>Løbsdag</TextLine1Dk>"
                + "<TextSize1>24</TextSize1><TextLine3>Go</TextLine3><TextSize3>x</TextSize3></Record>"
                + "<Record><RecordType>INFO</RecordType></Record></Data>").result;

        // RecordType entry is lower case yet is still found, so the match ignores case.
        EventInfo entry = records.findEntry();
        assertEquals("https://x/bg.jpg", entry.imageUrl);
        // the first of TextLine1 and TextLine1Us wins; the Danish line only in a Danish app
        assertEquals("Race day", entry.textLine1);
        assertEquals(24, entry.size1);
        // A missing line becomes an empty string, not null.
        assertEquals("", entry.textLine2);
        assertEquals("Go", entry.textLine3);
        // TextSize3 x is not a number, so the size is 0.
        assertEquals(0, entry.size3);
        // without an ENTRY record the last one is shown
        records.records.remove(entry);
        assertEquals("INFO", records.findEntry().recordType);
    }

    @Test
    public void readsTheResultsHistory() throws Exception {
        List<EventItem> items = Xml.parse(new ResultsXmlHandler(), "<Records><Record><EventId>4101</EventId>"
                + "<EntryId>7</EntryId><OnRegId>123</OnRegId><EventName>Forest Run</EventName><EventDate>01-06-2024</EventDate>"
                + "<Distance>10 km</Distance><Category>W40</Category><TimeRace>00:48:10</TimeRace><PosAll>12</PosAll>"
                + "<PosSex>4</PosSex><PosCat>x</PosCat></Record></Records>").records;

        EventItem item = items.get(0);
        assertEquals(4101, item.eventId);
        assertEquals(123, item.onRegId);
        assertEquals("Forest Run", item.eventName);
        // EventDate is read day first, then month, then year.
        assertEquals("2024-06-01", new SimpleDateFormat("yyyy-MM-dd").format(item.date));
        assertEquals("10 km", item.distance);
        // TimeRace 00:48:10 is 48 minutes and 10 seconds, 2890 seconds.
        assertEquals(2890, item.duration);
        assertEquals(12, item.positionAll);
        // PosCat x is not a number, so the category position is 0.
        assertEquals(0, item.positionCategory);
    }
}
