/*
 * Builds a list of NationEntry objects from a SAX stream. A reportdata element starts a fresh list
 * and each record element opens an entry. NationCode and NationName fill that entry from the base
 * handler's textBuffer, and closing Record appends it. Tag matching ignores case.
 */
package dk.jaldedex.common.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Handler for nation XML
 */
public final class NationsXmlHandler extends XmlValueHandler {

    public List<NationEntry> nations = null;
    private NationEntry current = null;

    public NationsXmlHandler() {
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName) {
        super.endElement(uri, localName, qName);

        // Until a reportdata element arrives the list is null, so every end tag is ignored.
        if (nations == null) {
            return;
        }

        if (current != null) {
            if (localName.equalsIgnoreCase("NationCode")) {
                current.nationCode = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("NationName")) {
                current.nationName = textBuffer.toString();
            }  else if (localName.equalsIgnoreCase("Record"))  {
                nations.add(current);
                current = null;
            }
        }
    }

    @Override
    public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase("reportdata")) {
            nations = new ArrayList<>();
        } else if (localName.equalsIgnoreCase("record")) {
            current = new NationEntry();
        }
    }


}
