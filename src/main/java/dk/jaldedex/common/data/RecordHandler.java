package dk.jaldedex.common.data;

import org.xml.sax.Attributes;

import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

/**
 * Builds a RecordList from SAX events. A Data start tag creates the list, and each Record start
 * tag opens an EventInfo. The end tags of its child elements set that record's type, background
 * path, three text lines and three sizes from the collected text, and a Record end tag appends the
 * record and closes it. Elements before Data or outside a Record are ignored, and a second Data
 * element replaces the list.
 */
public final class RecordHandler extends XmlValueHandler {

    private EventInfo currentRecord = null;
    public RecordList result = null;

    @Override
    public void endElement(String uri, String localName, String name) {

        super.endElement(uri, localName, name);

        if (result == null)
            return;

        if (currentRecord == null)
            return;

        if (localName.equalsIgnoreCase("RecordType")) {
            currentRecord.recordType = textBuffer.toString();
            return;
        }

        if (localName.equalsIgnoreCase("BackgroundPath")) {
            currentRecord.setBackgroundPath(textBuffer.toString());
            return;
        }

        // The plain and Us variants fill a line only while it is empty, so the first of them to
        // arrive wins.
        if (localName.equalsIgnoreCase("TextLine1") || localName.equalsIgnoreCase("TextLine1Us")) {
            if (StringUtils.isNullOrEmpty(currentRecord.textLine1))
                currentRecord.textLine1 = textBuffer.toString();
            return;
        }

        if (localName.equalsIgnoreCase("TextLine2") || localName.equalsIgnoreCase("TextLine2Us")) {
            if (StringUtils.isNullOrEmpty(currentRecord.textLine2))
                currentRecord.textLine2 = textBuffer.toString();
            return;
        }

        if (localName.equalsIgnoreCase("TextLine3") || localName.equalsIgnoreCase("TextLine3Us")) {
            if (StringUtils.isNullOrEmpty(currentRecord.textLine3))
                currentRecord.textLine3 = textBuffer.toString();
            return;
        }

        // The Dk variant overwrites whenever the app language is "da", so it wins in either order:
        // with TextLine1 "Hello" and TextLine1Dk "Hej", a Danish build shows "Hej" and others
        // "Hello".
        if (localName.equalsIgnoreCase("TextLine1Dk")) {
            if (App.getResourceString(R.string.app_language).equalsIgnoreCase("da"))
                currentRecord.textLine1 = textBuffer.toString();
            return;
        }

        if (localName.equalsIgnoreCase("TextLine2Dk")) {
            if (App.getResourceString(R.string.app_language).equalsIgnoreCase("da"))
                currentRecord.textLine2 = textBuffer.toString();
            return;
        }

        if (localName.equalsIgnoreCase("TextLine3Dk")) {
            if (App.getResourceString(R.string.app_language).equalsIgnoreCase("da"))
                currentRecord.textLine3 = textBuffer.toString();
            return;
        }

        // Uses the inherited parseInt on the collected element text.
        if (localName.equalsIgnoreCase("TextSize1")) {
            currentRecord.size1 = parseInt();
            return;
        }

        if (localName.equalsIgnoreCase("TextSize2")) {
            currentRecord.size2 = parseInt();
            return;
        }

        if (localName.equalsIgnoreCase("TextSize3")) {
            currentRecord.size3 = parseInt();
            return;
        }

        if (localName.equalsIgnoreCase("Record")) {
            // Clearing currentRecord makes later child tags ignored until the next Record start
            // tag.
            result.records.add(currentRecord);
            currentRecord = null;
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        super.startElement(uri, localName, name, attributes);

        if (localName.equalsIgnoreCase("Data")) {
            result = new RecordList();
            return;
        }

        if (localName.equalsIgnoreCase("Record")) {
            currentRecord = new EventInfo();
        }
    }
}
