/*
 * Feeds inline config.xml through Xml.parse and a ConfigXmlHandler, then reads the result from the
 * static ConfigXmlHandler.getConfig. That makes the parse that just ran the one each check sees.
 * The checks pin how the tags map to fields, including fields named unlike their tags (Images to
 * name, Analytics to promptVolume, AndroidVersion to revision, and an event's Thumb and Location
 * to details and type). They also check that values that do not parse leave fields at their
 * defaults.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** config.xml: the app configuration and its events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ConfigXmlHandlerTest {

    @Test
    public void readsTheConfigAndItsEvents() throws Exception {
        Xml.parse(new ConfigXmlHandler(), "<Config><Version>2024-05-01 12:00:00</Version>"
                + "<AndroidVersion>120</AndroidVersion><Analytics>3</Analytics><MainEvent>4102</MainEvent>"
                + "<Date>2024-06-01 09:00:00</Date><Images>https://img/</Images>"
                + "<Results>https://x/event.xml</Results><Route2>https://x/r2.csv</Route2>"
                + "<Event><EventId>4102</EventId><Title>City Half</Title><Thumb>ic_events</Thumb>"
                + "<Location>Copenhagen</Location><GPS>55.6,12.5</GPS><Date>2024-06-01T09:30:00</Date></Event>"
                + "<Event><EventId>7</EventId><GPS>55.6</GPS><Date>June</Date></Event></Config>");
        // A static accessor, so it must be read after the parse above and before any other parse.
        AppConfig config = ConfigXmlHandler.getConfig();

        assertEquals("2024-05-01 12:00:00", config.version);
        assertEquals(120, config.revision);
        assertEquals(3, config.promptVolume);
        assertEquals(4102, config.eventId);
        // The config Date has seconds and a space separator; it is compared at minute precision.
        assertEquals("2024-06-01 09:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(config.updatedAt));
        assertEquals("https://img/", config.name);
        assertEquals("https://x/event.xml", config.eventUrl);
        assertEquals("https://x/r2.csv", config.map2RouteUrl);
        // an event's Title, Date and Location do not reach the main config
        assertEquals(2, config.places.size());
        MapPlace place = config.places.get(0);
        assertEquals(4102, place.id);
        assertEquals("City Half", place.title);
        assertEquals("ic_events", place.details);
        assertEquals("Copenhagen", place.type);
        // "55.6,12.5" is split at the comma, and the second part is the longitude.
        assertEquals(12.5, place.location.longitude, 0);
        // An event's Date uses a T separator, unlike the config's own Date.
        assertEquals("2024-06-01 09:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(place.date));
        // a GPS without a comma and a date that does not parse are left unset
        assertNull(config.places.get(1).location);
        assertNull(config.places.get(1).date);
    }

    @Test
    public void keepsOnlyAVersionThatIsATimestamp() throws Exception {
        // "2" is not a timestamp and "x" is not a number.
        Xml.parse(new ConfigXmlHandler(), "<Config><Version>2</Version><MainEvent>x</MainEvent></Config>");

        // The rejected version falls back to an empty string and the rejected event to 0.
        assertEquals("", ConfigXmlHandler.getConfig().version);
        assertEquals(0, ConfigXmlHandler.getConfig().eventId);
    }
}
