/*
 * Robolectric tests of the info screen under App. It is opened through ContentScreens.open with a
 * data URL, the test waits for the two pages loaded from the server, then checks the tab strip,
 * the titles in the first page's list, and the intents that tapped rows start. Rows open either a
 * WebViewActivity carrying a url_string extra or an intent carrying a data address. The screen is
 * then opened again on the bundled info.xml, and status checks that the addresses its rows open
 * answer with HTTP 200.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.column;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static dk.jaldedex.common.activities.ContentScreens.page;
import static dk.jaldedex.common.activities.ContentScreens.status;
import static dk.jaldedex.common.activities.ContentScreens.tabs;
import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class InfoActivityTest {

    /** An event menu's info row opens the info pages of its data URL, loaded from the server; a row opens its page. */
    @Test
    public void showsThePagesOfItsDataUrl() throws Exception {
        InfoActivity info = open(InfoActivity.class, "info_data_url", "https://results.example/content/info.xml");
        // The pages come from the server, so the test polls until both tabs exist.
        waitUntil(() -> tabs(info).size() == 2);
        assertEquals(Arrays.asList("Race info", "Contact"), tabs(info));
        ViewGroup strip = info.findViewById(R.id.tabs); // the tab strip shows a tab for each page
        assertTrue(strip.getLayoutParams().height > 0);
        // The first child of the strip holds one view per tab, two in all.
        assertEquals(2, ((ViewGroup) strip.getChildAt(0)).getChildCount());

        InfoListFragment raceInfo = page(info, 0);
        StickyListHeadersListView list = raceInfo.getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("The course", "Registration", "Terms"), column(list.getAdapter(), list, R.id.info_title));
        raceInfo.onItemClick(null, null, 0, 0);
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://results.example/pages/course.html", page.getStringExtra("dk.jaldedex.url_string"));
        // Row 1 opens its address outside the app, so the intent carries it as data and not as a
        // url_string extra.
        raceInfo.onItemClick(null, null, 1, 1);
        assertEquals("https://results.example/pages/register.html", shadowOf(info).getNextStartedActivity().getDataString());

        // The bundled pages (row "info", before any content update) open pages the server serves, in the app and outside it
        InfoActivity bundled = open(InfoActivity.class, "info.xml", "info.xml");
        InfoListFragment race = page(bundled, 0);
        race.onItemClick(null, null, 0, 0);
        assertEquals(200, status(shadowOf(bundled).getNextStartedActivity().getStringExtra("dk.jaldedex.url_string")));
        // Row 3 of the bundled page opens outside the app, so its data string is the address that
        // is checked.
        race.onItemClick(null, null, 3, 3);
        assertEquals(200, status(shadowOf(bundled).getNextStartedActivity().getDataString()));
    }
}
