/*
 * Builds EventListActivity without running its lifecycle and uses it as the context for two
 * loaders, each called synchronously on the test thread. The first loads the event list from its
 * URL, and the second loads the results of one participant of event 4101. Remote config is
 * initialised before either loader runs.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.activities.EventListActivity;
import dk.jaldedex.common.util.RemoteConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The event list and one participant's results from the stand-in server, through the screens' loaders. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoadersTest {

    @Test
    public void eventListAndParticipantResultsComeFromTheServer() {
        RemoteConfigManager.initRemoteConfig(); // as the home screen does at app start
        BaseActivity screen = Robolectric.buildActivity(EventListActivity.class).get();

        EventList list = new EventListLoader(screen, EventList.eventListUrl()).loadInBackground();
        Event forestRun = list.findById(4101);
        assertEquals("Sparta Forest Run", forestRun.title);

        RaceTracker results = new ResultsInfoLoader(screen, forestRun, "7101002", "").loadInBackground();
        Participant mads = results.runners.get(0);
        assertEquals("Holm", mads.lastName);
        // 40 minutes 52 seconds is 2452 seconds of moving time.
        assertEquals(40 * 60 + 52, mads.result.getMovingTime());
    }
}
