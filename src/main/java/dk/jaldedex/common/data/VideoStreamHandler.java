/*
 * Turns a video stream XML list into a VideoStreamList, using the text buffer and duration parsing
 * inherited from XmlValueHandler. A records element creates the list, and each Record element
 * starts a new ResultEntry. The entry's fields are set as its child elements close, and the entry
 * is appended when the Record closes. Tag names are compared ignoring case.
 */
package dk.jaldedex.common.data;

import org.xml.sax.Attributes;

public final class VideoStreamHandler extends XmlValueHandler {
    private ResultEntry currentStream = null;
    VideoStreamList streamList = null;


    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);

        // Until a records element is seen, every end tag is ignored, and the list stays null.
        if (streamList == null)
            return;

        if (currentStream != null) {
            // We are inside a Record element
            if (localName.equalsIgnoreCase("Id"))
                currentStream.id = textBuffer.toString();
            else if (localName.equalsIgnoreCase("DistanceId"))
                currentStream.distanceId = textBuffer.toString();
            else if (localName.equalsIgnoreCase("Title"))
                currentStream.title = textBuffer.toString();
            else if (localName.equalsIgnoreCase("ResultsField"))
                currentStream.timingPoint = textBuffer.toString();
            else if (localName.equalsIgnoreCase("Url"))
                currentStream.url = textBuffer.toString();
            else if (localName.equalsIgnoreCase("HttpServer"))
                currentStream.httpServer = textBuffer.toString();
            else if (localName.equalsIgnoreCase("TimeFrom"))
                currentStream.timeFrom = parseDuration();
            else if (localName.equalsIgnoreCase("TimeTo"))
                currentStream.timeTo = parseDuration();
            else if (localName.equalsIgnoreCase("Duration"))
                currentStream.duration = parseDuration();
            else if (localName.equalsIgnoreCase("Offset"))
                currentStream.offset = parseDuration();
            else if (localName.equalsIgnoreCase("Record")) {
                // Last tag for the stream
                streamList.streams.add(currentStream);
                // Clearing the entry makes child tags outside a Record be ignored until the next
                // Record starts.
                currentStream = null;
            }
        }
    }


    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        // A second records element replaces the list, dropping streams read before it.
        if (localName.equalsIgnoreCase("records")) {
            streamList = new VideoStreamList();
        } else if (localName.equalsIgnoreCase("Record")) {
            currentStream = new ResultEntry();
        }
    }
}
