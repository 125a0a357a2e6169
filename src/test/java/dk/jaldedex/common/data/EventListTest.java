package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class EventListTest {

    /** Nearby stays at 25 km once five events of the last 30 days lie within it; else it widens to 50 and 250 km. */
    @Test
    public void nearbyWidensOnlyWithoutFiveRecentEventsClose() {
        EventList list = new EventList();
        for (int i = 0; i < 6; i++) {
            Event event = new Event();
            event.eventId = 4200 + i;
            event.date = new Date(System.currentTimeMillis() - 10 * 86400000L);
            // the sixth lies about 44 km north
            event.location = new LatLng(55.68 + (i == 5 ? 0.4 : 0.01 * i), 12.57);
            list.addEvent(event);
        }
        Location here = new Location("fused");
        here.setLatitude(55.68);
        here.setLongitude(12.57);
        assertEquals(5, list.nearbyEvents(here).size());
        list.events.remove(0);
        assertEquals(4205, list.nearbyEvents(here).get(4).eventId);
    }
}
