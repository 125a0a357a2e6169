package dk.jaldedex.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Central European time, in which the content files' dates are read. */
public class DateUtilsTest {

    @Test
    public void summerTimeEndsAtThreeInTheMorning() {
        // 27 October 2024, 00:30 UTC is 02:30 summer time; at 01:00 UTC it is 02:00 winter time
        assertEquals(7200000, DateUtils.getCetZone().getOffset(1729989000000L));
        assertEquals(3600000, DateUtils.getCetZone().getOffset(1729990800000L));
        // 31 March 2024, 00:30 UTC is still winter time
        assertEquals(3600000, DateUtils.getCetZone().getOffset(1711845000000L));
    }
}
