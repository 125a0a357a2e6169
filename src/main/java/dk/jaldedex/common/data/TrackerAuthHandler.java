/*
 * Builds one EventInfo2 with one Participant from a tracker authentication XML response, fed
 * through SAX callbacks. A Data element creates the EventInfo2 with the default time zone. Inside
 * Info, the Event element's text becomes the title. A Record element creates the participant,
 * whose fields, along with the tracker id, intervals, start offset and dates, are filled as child
 * elements close. Text is gathered into a buffer that is reset at every start tag. A
 * TimeZoneInternet value that differs from the current offset shifts any dates already parsed.
 */
package dk.jaldedex.common.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import dk.jaldedex.common.util.DateUtils;

public final class TrackerAuthHandler extends DefaultHandler {
    private StringBuffer text = null;
    private Boolean inElement = false;
    private Boolean inInfo = false;
    EventInfo2 data = null;
    /**
     * Current offset in minutes. It starts from the constructor value and is replaced when a
     * differing TimeZoneInternet element is read.
     */
    private int timezoneMinutes;


    /**
     * The argument is in milliseconds despite its name; for example 3600000 becomes 60 minutes.
     */
    public TrackerAuthHandler(int offsetMinutes) {
        timezoneMinutes = offsetMinutes / 60000;
    }


    /**
     * Reads colon-separated parts from right to left, each one 60 times the weight of the part
     * after it. "01:02:03" gives 3 + 2*60 + 1*3600 = 3723, and "90" gives 90. A part that does not
     * parse stops the loop, keeping the sum of the parts to its right, so "x:30" gives 30.
     */
    private int parseDuration() {
        int result = 0;
        int multiply = 1;

        String[] timeStr = text.toString().split(":");
        for (int i = timeStr.length; i > 0; ) {
            try {
                int time = Integer.parseInt(timeStr[--i]);
                result += time * multiply;
                multiply *= 60;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return result;
    }


    // Parse inner text to integer
    private int readInt() {
        // Empty or non-numeric text yields 0 after printing the exception.
        int result = 0;
        try {
            result = Integer.parseInt(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * A slash in the text selects the dd/MM/yyyy pattern, and anything else selects dd-MM-yyyy.
     * The text is read in data's time zone, and text that does not parse yields null. Callers run
     * only after data has been checked for null.
     */
    private Date parseDate() {
        String dateStr = text.toString();
        SimpleDateFormat sdf;
        if (dateStr.contains("/"))
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        else
            sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date result = null;
        try {
            sdf.setTimeZone(data.timeZone);
            result = sdf.parse(dateStr);
        } catch (ParseException e) {
        }
        return result;
    }


    /**
     * SAX may split one element's text across several calls, so pieces are appended. A literal
     * backslash followed by n is turned into a real newline.
     */
    public final void characters(char[] ch, int start, int length) {
        if (inElement) {
            // Read inner text
            String value = new String(ch, start, length)
                .replace("\\n","\n");
            text.append(value);
        }
    }


    /**
     * Text between an end tag and the next start tag is dropped, because inElement is cleared
     * here.
     */
    public final void endElement(String uri, String localName, String qName) {
        inElement = false;

        if (data == null)
            return;

        // No Record has started yet, so only the title inside Info is taken; child tags of a
        // Record are ignored until then.
        if (data.venue == null) {
            if (inInfo) {
                if (localName.equalsIgnoreCase("Event"))
                    data.title = text.toString();
                else if (localName.equalsIgnoreCase("Info"))
                    inInfo = false;
            }
        } else {
            // The same integer goes to both data.month and the participant id.
            if (localName.equalsIgnoreCase("EntryID")) {
                data.month = readInt();
                data.venue.id = readInt();
            } else if (localName.equalsIgnoreCase("FirstName"))
                data.venue.firstName = text.toString();
            else if (localName.equalsIgnoreCase("LastName"))
                data.venue.lastName = text.toString();
            else if (localName.equalsIgnoreCase("Bib"))
                data.venue.bib = text.toString();
            else if (localName.equalsIgnoreCase("Club"))
                data.venue.club = text.toString();
            else if (localName.equalsIgnoreCase("NationCode"))
                data.venue.nationCode = text.toString();
            else if (localName.equalsIgnoreCase("Distance"))
                data.venue.distanceTitle = text.toString();
            else if (localName.equalsIgnoreCase("Category"))
                data.venue.categoryTitle = text.toString();
            else if (localName.equalsIgnoreCase("StartGroup"))
                data.venue.extra = text.toString();
            else if (localName.equalsIgnoreCase("OnRegId"))
                data.venue.setPlace(text.toString());
            else if (localName.equalsIgnoreCase("TrackerId"))
                data.description = text.toString();
            else if (localName.equalsIgnoreCase("UpdateInterval"))
                data.hour = parseDuration();
            else if (localName.equalsIgnoreCase("DataInterval"))
                data.minute = parseDuration();
            else if (localName.equalsIgnoreCase("StartTime"))
                data.day = parseDuration();
            else if (localName.equalsIgnoreCase("StartDate"))
                data.startDate = parseDate();
            else if (localName.equalsIgnoreCase("EndDate"))
                data.endDate = parseDate();
            else if (localName.equalsIgnoreCase("TimeZoneInternet")) {
                // Timezone offset in minutes
                int tzOffset = readInt();
                // For example, a handler built with 60 minutes that reads 120 shifts each date by
                // 60*60000 - 120*60000 = -3600000 ms, one hour earlier. It then stores 120, so a
                // repeated element with the same value shifts nothing. Only dates parsed before
                // this element are shifted.
                if (tzOffset != timezoneMinutes) {
                    data.setTimeZoneOffset(readInt());
                    // If timezone from authentication is different
                    // then local time zone and timezone from info XML
                    // then adjust the start and end dates
                    if (data.startDate != null)
                        data.startDate.setTime(data.startDate.getTime()
                            + timezoneMinutes * 60000 - tzOffset * 60000);
                    if (data.endDate != null)
                        data.endDate.setTime(data.endDate.getTime()
                            + timezoneMinutes * 60000 - tzOffset * 60000);
                    timezoneMinutes = tzOffset;
                }
            } else if (localName.equalsIgnoreCase("Record") && data.startDate != null) {
                // When the Record closes, the start date is combined with the seconds read from
                // StartTime, in the event's time zone. Without a StartDate this step is skipped.
                data.calendar = DateUtils.withSecondsOfDay(data.startDate, data.day, data.timeZone);
            }
        }
    }


    /**
     * Resetting the buffer here means a parent element's text read before a child tag is lost.
     */
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        inElement = true;
        text = new StringBuffer();

        if (localName.equalsIgnoreCase("Data")) {
            // A second Data element would replace everything read so far.
            data = new EventInfo2();
            // Set default timezone (in minutes)
            data.setTimeZoneOffset(timezoneMinutes);
        } else if (localName.equalsIgnoreCase("Info"))
            inInfo = true;
        else if (localName.equalsIgnoreCase("Record") && data != null) {
            // Participant
            Participant venue = new Participant();
            // The participant takes the title known at this point, so Info must come before Record
            // for the event name to be set.
            venue.eventName = data.title;
            data.venue = venue;
        }
    }
}
