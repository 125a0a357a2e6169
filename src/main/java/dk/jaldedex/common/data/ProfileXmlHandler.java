/*
 * Builds a Profile from the SAX events of one account answer: startElement opens a Profile at each
 * Record, and endElement copies each known child element's trimmed text into it, or keeps an Error
 * element's text. Element names match without regard to case, and unknown names are ignored.
 */
package dk.jaldedex.common.data;

import org.xml.sax.Attributes;

import java.util.TimeZone;

/**
 * Handler for the account service's answer: {@code <Data><Record>...</Record></Data>} with the
 * profile, or {@code <Data><Error>text</Error></Data>}.
 */
public final class ProfileXmlHandler extends XmlValueHandler {

    /**
     * Null until a Record starts; a later Record replaces it, so only the last one is kept.
     */
    public Profile profile = null;
    public String error = null;

    @Override
    public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase("Record")) {
            profile = new Profile();
        }
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName) {
        super.endElement(uri, localName, qName);

        String text = textBuffer.toString().trim();
        // Checked before the null test, so an Error outside any Record is still kept.
        if (localName.equalsIgnoreCase("Error")) {
            error = text;
        }
        // Fields met before the first Record, such as a top-level Id, are skipped.
        if (profile == null) {
            return;
        }

        if (localName.equalsIgnoreCase("Id")) {
            profile.id = text;
        } else if (localName.equalsIgnoreCase("Email")) {
            profile.email = text;
        } else if (localName.equalsIgnoreCase("EmailVerified")) {
            profile.emailVerified = parseBoolean();
            // The mail opt-in has no element of its own and follows the verified flag.
            profile.mailOptIn = profile.emailVerified;
        } else if (localName.equalsIgnoreCase("FirstName")) {
            profile.firstName = text;
        } else if (localName.equalsIgnoreCase("LastName")) {
            profile.lastName = text;
        } else if (localName.equalsIgnoreCase("Gender")) {
            profile.gender = text;
        } else if (localName.equalsIgnoreCase("BirthDate")) {
            // Read in the device's default time zone.
            profile.birthDate = parseDateYmd(TimeZone.getDefault());
        } else if (localName.equalsIgnoreCase("Nation")) {
            profile.nation = text;
        } else if (localName.equalsIgnoreCase("Address")) {
            profile.address = text;
        } else if (localName.equalsIgnoreCase("City")) {
            profile.city = text;
        } else if (localName.equalsIgnoreCase("MemberId")) {
            profile.memberId = text;
        } else if (localName.equalsIgnoreCase("RecordId")) {
            profile.recordId = text;
        } else if (localName.equalsIgnoreCase("TimeA")) {
            // TimeA and TimeB go through the duration parser, Distance1 and Distance2 through the
            // integer parser.
            profile.timeA = parseDuration();
        } else if (localName.equalsIgnoreCase("Distance1")) {
            profile.distance1 = parseInt();
        } else if (localName.equalsIgnoreCase("TimeB")) {
            profile.timeB = parseDuration();
        } else if (localName.equalsIgnoreCase("Distance2")) {
            profile.distance2 = parseInt();
        }
    }
}
