/*
 * Provides a SAX handler base that collects the text of the element being read and converts it
 * into dates, coordinates, numbers, durations and booleans. startElement replaces the buffer,
 * characters appends to it while an element is open and endElement closes it, so a subclass must
 * call a parse helper before the next startElement discards the text. Most helpers return a
 * default such as null, 0 or false instead of throwing on bad text.
 */
package dk.jaldedex.common.data;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlValueHandler extends DefaultHandler {
    /**
     * Null until the first startElement, so calling a helper before any element throws
     * NullPointerException.
     */
    StringBuffer textBuffer = null;
    /**
     * Cleared at each end tag, so parent text that follows a closed child element, before the
     * parent's own end tag, is dropped.
     */
    private Boolean insideElement = false;

    /**
     * Parse dateTime String using formats 'yyyy/MM/dd HH:mm:ss' or 'yyyy-MM-dd HH:mm:ss'
     */
    public final Date parseDateYmd(TimeZone timeZone) {
        String textValue = this.textBuffer.toString();
        SimpleDateFormat dateFormatter;
        // A date-only value with a four-digit year is 10 characters, so anything over 12 is read
        // with the " HH:mm:ss" part; a slash selects the slash pattern. Unparseable text yields
        // null.
        if (textValue.length() > 12) {
            if (textValue.contains("/")) {
                dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            } else {
                dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
        } else {
            if (textValue.contains("/")) {
                dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
            } else {
                dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            }
        }
        Date result = null;
        try {
            // Text is read in the given zone, not the device default.
            dateFormatter.setTimeZone(timeZone);
            result = dateFormatter.parse(textValue);
        } catch (ParseException ignored) {
        }

        return result;
    }

    /**
     * Parse dateTime String using formats 'dd/MM/yyyy HH:mm:ss' or 'dd-MM-yyyy HH:mm:ss'
     */
    public final Date parseDateDmy(TimeZone timeZone) {
        String textValue = this.textBuffer.toString();
        SimpleDateFormat dateFormatter;
        if (textValue.length() > 12) {
            if (textValue.contains("/")) {
                dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            } else {
                dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            }
        } else {
            if (textValue.contains("/")) {
                dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
            }
        }
        Date result = null;
        try {
            dateFormatter.setTimeZone(timeZone);
            result = dateFormatter.parse(textValue);
        } catch (ParseException ignored) {
        }

        return result;
    }

    /**
     * Parse latitude,longitude decimal format value
     */
    public final LatLng parseLatLng() {
        String[] values = this.textBuffer.toString().split(",");
        // Needs exactly two comma-separated parts, as in "1.5,2.5"; otherwise null. A non-numeric
        // part throws NumberFormatException, which is not caught here.
        if (values.length == 2) {
            return new LatLng(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
        }
        return null;
    }

    /**
     * Parse double value
     */
    public final double parseDouble() {
        double doubleValue = 0d;
        try {
            String stringValue = this.textBuffer.toString();
            doubleValue = Double.parseDouble(stringValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return doubleValue;
    }

    /**
     * Parse int value
     */
    public final int parseInt() {
        int intValue = 0;
        try {
            String stringValue = this.textBuffer.toString();
            // Integer.parseInt does not trim, so " 5" or an empty element yields 0.
            intValue = Integer.parseInt(stringValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return intValue;
    }

    /**
     * Parse hh:mm:ss format duration
     */
    public final int parseDuration() {
        String stringValue = this.textBuffer.toString();
        String[] stringArray = stringValue.split(":");
        int result = 0;
        int denom = 1;
        // Walks the parts right to left with multipliers 1, 60 and 3600: "1:02:03" gives 3 + 120 +
        // 3600 = 3723. It stops at the first unreadable part keeping the sum so far, so "x:02:03"
        // gives 123 and empty text gives 0.
        for (int i = stringArray.length; i > 0; i--) {
            try {
                int Val = Integer.parseInt(stringArray[i - 1]);
                result += Val * denom;
                denom *= 60;
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
        }
        return result;
    }

    public final boolean parseBoolean() {
        String textValue = this.textBuffer.toString();

        // Yes, True, On and 1 count as true in any letter case; anything else, including empty
        // text, is false.
        if (textValue.equalsIgnoreCase("Yes")) {
            return true;
        }
        if (textValue.equalsIgnoreCase("True")) {
            return true;
        }
        if (textValue.equalsIgnoreCase("On")) {
            return true;
        }
        if (textValue.equalsIgnoreCase("1")) {
            return true;
        }

        return false;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (this.insideElement) {
            // Text may arrive in several chunks per element, hence appending; a literal backslash
            // followed by n becomes a real newline.
            String chars = (new String(ch, start, length)).replace("\\n", "\n");
            this.textBuffer.append(chars);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        this.insideElement = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        this.insideElement = true;
        this.textBuffer = new StringBuffer();
    }
}
