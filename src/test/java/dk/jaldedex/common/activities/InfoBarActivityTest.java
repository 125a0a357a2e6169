/*
 * A Robolectric test that opens the info bar screen on the bundled info.xml and checks its two tab
 * names. It then reads the bar titles of the first page through ContentScreens.column, which reads
 * every row of the adapter. Tapping the first bar must start a WebViewActivity with that bar's
 * title as its title extra.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.column;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static dk.jaldedex.common.activities.ContentScreens.page;
import static dk.jaldedex.common.activities.ContentScreens.tabs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class InfoBarActivityTest {

    /** The info bar row shows the bundled info pages as bars; a bar opens its page. */
    @Test
    public void showsTheInfoGroupsAsBars() {
        InfoBarActivity info = open(InfoBarActivity.class, "info.xml", "info.xml");
        assertEquals(Arrays.asList("Race", "Practical"), tabs(info));

        InfoListFragment2 race = page(info, 0);
        ListView bars = race.getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Race rules", "Start waves", "Course video", "Event website"),
                column(bars.getAdapter(), bars, R.id.bar_title));
        // Row 0 is "Race rules", the title expected in the started intent.
        race.onItemClick(null, null, 0, 0);
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Race rules", page.getStringExtra("dk.jaldedex.title"));
    }
}
