/*
 * Builds an AppConfig from a SAX stream of configuration XML and keeps the result in static
 * fields, which getConfig reads. startElement opens a fresh AppConfig on Config and a fresh
 * MapPlace on Event. endElement sends each closing element's buffered text either to the open
 * MapPlace or, when no event is open, to the AppConfig, where most elements become plain URL
 * strings. Closing Event appends the place to config.places and hands routing back to the
 * AppConfig. Elements closed before any Config start are ignored, and element names match
 * case-insensitively. Because the state is static, only one parse at a time may use it.
 */
package dk.jaldedex.common.data;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;

import dk.jaldedex.common.util.AnalyticsLogger;

// Parses the app configuration XML
public final class ConfigXmlHandler extends XmlValueHandler
{
    /**
     * Result of the latest parse. It is replaced whenever a Config element starts, so a second
     * parse discards the first result.
     */
    private static AppConfig config;
    /**
     * The MapPlace between an Event start tag and its end tag. While it is non-null, every closing
     * element is applied to it instead of to config, so a name both levels share, such as Date,
     * goes to the event when it appears inside Event.
     */
    private static MapPlace currentEvent = null;

    /**
     * Returns the config extracted from the parsed XML file.
     */
    public static AppConfig getConfig () {return config;}

    /*
     * There is a distinct difference between an event and the main event configuration. 
     * The event is a value in config.places and the main event configuration is the AppConfig.
     */
    public final void endElement (String uri, String localName, String qName) 
    {
        // Base handling runs first, and only then is the buffered text read below.
        super.endElement (uri, localName, qName);

        // if an event is under construction
        if (currentEvent != null) 
        {
        	// EventId goes through the inherited parseInt. Any event field whose element is absent
        	// keeps its MapPlace default.
        	if (localName.equalsIgnoreCase ("EventId")) { currentEvent.id = parseInt (); }
        	else if (localName.equalsIgnoreCase ("Title")) { currentEvent.title = this.textBuffer.toString(); }
        	else if (localName.equalsIgnoreCase ("Thumb")) 
        	{
        		// Inside an event, Thumb text is stored in details and Location text in type.
        		currentEvent.details = this.textBuffer.toString ();
        	}
        	else if (localName.equalsIgnoreCase ("Location"))
        	{
        		currentEvent.type = this.textBuffer.toString ();
        	}
        	else if (localName.equalsIgnoreCase ("GPS"))
        	{
        		MapPlace event = currentEvent;
        		String text = this.textBuffer.toString ();
        		try
        		{
        			// "latitude,longitude"
        			String[] parts = text.split (",");
        			// A single value such as "55.5" yields one part, so location is left
        			// untouched. Any parts after the second are ignored, so "55.5,12.25,9" still
        			// gives LatLng(55.5, 12.25).
        			if (parts.length >= 2)
        			{
        				// A non-numeric part throws NumberFormatException, which is caught below,
        				// so location keeps its previous value.
        				event.location = new LatLng (Double.parseDouble (parts[0]), Double.parseDouble (parts[1]));
        			}
        		}
        		catch (NumberFormatException e) {}
        	}
        	else if (localName.equalsIgnoreCase ("Date"))
        	{
        		MapPlace event = currentEvent;
        		String text = this.textBuffer.toString ();
        		// Event dates use a literal T between date and time, unlike the space-separated
        		// Version and config Date patterns. No time zone is set, so the device default
        		// applies.
        		SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
        		try
        		{
        			// Unparseable text leaves date unchanged. parse(String) can also succeed on a
        			// valid leading part of the text and ignore what follows.
        			event.date = format.parse (text);
        		}
        		catch (ParseException e) {}
        	}
            else if (localName.equalsIgnoreCase ("Event"))
            {
            	/* 
            	 * current Event is completely parsed so 
            	 * add it to the places list 
            	 */
                AppConfig cfg = config;
                MapPlace event = currentEvent;
                // Finished places are appended in document order.
                cfg.places.add (event);
                // Clearing this ends event mode, so later elements, including Date, fill the
                // AppConfig again.
                currentEvent = null;
            }
        }
        // if not constructing an event then construct the main event configuration
        else if (config != null) 
        {
            // Only reached outside any Event, and only after a Config start has created the
            // AppConfig.
            if (localName.equalsIgnoreCase ("Version"))
            {
            	AppConfig cfg = config;
            	String text = this.textBuffer.toString ();
            	// Version text must parse with this space-separated date-time pattern. It is
            	// stored as the original string, not as a Date.
            	SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            	try
            	{
            		// only accept a version that is a valid timestamp
            		if (format.parse (text) != null)
            		{
            			// On a parse failure the ParseException skips this assignment, so the
            			// earlier version stays.
            			cfg.version = text;
            		}
            	}
            	catch (ParseException e) {}
            }
            else if (localName.equalsIgnoreCase ("AndroidVersion")) { config.revision = parseInt (); }
            else if (localName.equalsIgnoreCase ("Analytics")) { AnalyticsLogger.setEnabledFlags (config.promptVolume = parseInt ()); }
            else if (localName.equalsIgnoreCase ("MainEvent")) { config.eventId = parseInt (); }
            else if (localName.equalsIgnoreCase ("Date"))
            {
            	AppConfig cfg = config;
            	String text = this.textBuffer.toString ();
            	// Outside events, Date uses the space-separated pattern and fills updatedAt. Text
            	// that does not parse leaves updatedAt as it was.
            	SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            	try
            	{
            		cfg.updatedAt = format.parse (text);
            	}
            	catch (ParseException e) {}
            } 
            else if (localName.equalsIgnoreCase ("Images")) { config.name = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Main")) { config.mainUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Home")) { config.homeUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Menu")) { config.menuUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("RightMenu")) { config.rightMenuUrl = this.textBuffer.toString (); } 
            else if (localName.equalsIgnoreCase ("Program")) { config.programUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Training")) { config.trainingUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("News")) { config.newsUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Info")) { config.infoUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Results")) { config.eventUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Social")) { config.socialUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Share")) { config.shareUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Video")) { config.videoUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Map")) { config.mapUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Route")) { config.routeUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Route1")) { config.map1RouteUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Route2")) { config.map2RouteUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Route3")) { config.map3RouteUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Route4")) { config.map4RouteUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Route5")) { config.map5RouteUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Annotations")) { config.annotationsUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Annotations1")) { config.map1AnnotationsUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Annotations2")) { config.map2AnnotationsUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Annotations3")) { config.map3AnnotationsUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Annotations4")) { config.map4AnnotationsUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Annotations5")) { config.map5AnnotationsUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Image")) { config.mapOverlayUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Image1")) { config.map1ImageUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Image2")) { config.map2ImageUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Image3")) { config.map3ImageUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Image4")) { config.map4ImageUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase ("Image5")) { config.map5ImageUrl = this.textBuffer.toString (); }
            else if (localName.equalsIgnoreCase("Stafet")) { config.stafetUrl = this.textBuffer.toString(); }
        }
    }

    /*
     * There is a distinct difference between an event and the main event configuration. 
     * The event is a value in config.places and the main event configuration is the AppConfig.
     */
    public final void startElement (String uri, String localName, String qName, Attributes attributes) 
    {
        super.startElement (uri, localName, qName, attributes);
        // Config discards any earlier AppConfig. Event opens a new MapPlace, replacing one left
        // open by an unclosed Event.
        if (localName.equalsIgnoreCase ("Config")) { config =  new AppConfig (); }
        else if (localName.equalsIgnoreCase ("Event")) { currentEvent = new MapPlace (); }
    }
}
