/*
 * Collects EventItem records from a results-history XML stream through SAX callbacks. A Records
 * start begins a new list and each Record start opens an item. Known child elements fill the item
 * from the base handler's textBuffer and its parse helpers, and closing Record appends it.
 * ResultsLoader2 reads the list after parsing.
 */
package dk.jaldedex.common.data;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;

/**
 * Results history handler
 */
public final class ResultsXmlHandler extends XmlValueHandler {

    List<EventItem> records;
    private EventItem current = null;

    /**
     * The list is also created here, so it is non-null even when the document has no Records
     * element.
     */
    public ResultsXmlHandler() {
        records = new ArrayList<>();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);

        // Child elements outside a Record are ignored, because current is null there.
        if (current != null) {
            if (localName.equalsIgnoreCase("EventId")) {
                current.eventId = parseInt();
            } else if (localName.equalsIgnoreCase("EntryId")) {
                current.entryId = parseInt();
            } else if (localName.equalsIgnoreCase("OnRegId")) {
                current.onRegId = parseInt();
            } else if (localName.equalsIgnoreCase("EventName")) {
                current.eventName = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("EventDate")) {
                // Dates are read with parseDateDmy in the device's default time zone.
                current.date = parseDateDmy(TimeZone.getDefault());
            } else if (localName.equalsIgnoreCase("Distance")) {
                current.distance = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("Category")) {
                current.category = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("TimeRace")) {
                current.duration = parseDuration();
            } else if (localName.equalsIgnoreCase("PosAll")) {
                current.positionAll = parseInt();
            } else if (localName.equalsIgnoreCase("PosSex")) {
                current.positionSex = parseInt();
            } else if (localName.equalsIgnoreCase("PosCat")) {
                current.positionCategory = parseInt();
            } else if (localName.equalsIgnoreCase("Record"))  {
                records.add(current);
                current = null;
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        // A second Records element discards everything collected so far.
        if (localName.equalsIgnoreCase("Records")) {
            records = new ArrayList<>();
        } else if (localName.equalsIgnoreCase("Record")) {
            current = new EventItem();
        }
    }
}
