/*
 * Runs a SAX handler over an XML string with a new parser from the default factory and hands back
 * the same handler, so a test can read what it gathered.
 */
package dk.jaldedex.common.data;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Parses test XML with the app's SAX set-up. */
final class Xml {
    static <H extends DefaultHandler> H parse(H handler, String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }
}
