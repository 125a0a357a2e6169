/*
 * Covers the news screen: the feed test opens NewsActivity, waits for the news tab's list to fill,
 * checks the item titles in order and then taps the first item to inspect the HTML the
 * WebViewActivity intent carries. The second test stores a truncated news.xml and checks that the
 * screen finishes itself on opening.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.column;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static dk.jaldedex.common.activities.ContentScreens.page;
import static dk.jaldedex.common.activities.ContentScreens.tabs;
import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.resources.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NewsActivityTest {

    /** The news row lists the RSS feed's items newest first, without the main group; a tap opens the article. */
    @Test
    public void listsTheFeedAndOpensAnArticle() {
        NewsActivity news = open(NewsActivity.class);
        // Only one tab is built, titled "News".
        assertEquals(Arrays.asList("News"), tabs(news));

        NewsFragment feed = page(news, 0);
        StickyListHeadersListView list = feed.getView().findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The third item has an empty title and still keeps its row.
        assertEquals(Arrays.asList("City Half under way", "Night Trail registration open", "", "Forest Run results"),
                column(list.getAdapter(), list, R.id.title));

        feed.onItemClick(null, null, 0, 0);
        Intent article = shadowOf(news).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
        // The article arrives as ready HTML, with the heading, the body text and a style rule.
        String html = article.getStringExtra("dk.jaldedex.html_string");
        assertTrue(html, html.contains("<h1>City Half under way</h1>"));
        assertTrue(html, html.contains("Follow the runners live in the app."));
        assertTrue(html, html.contains("font-family: sans-serif"));
    }

    /** A cut-off stored news.xml closes the news screen instead of crashing it. */
    @Test
    public void cutOffNewsFileClosesTheScreen() {
        // It must run before the write: done after it, the first-start clearing would remove the
        // file just written.
        App.getDataStore(); // a first start clears stored files
        // The XML stops inside the LANGUAGE element with no closing tags.
        FileUtils.writeFileText(RuntimeEnvironment.getApplication(), "<CONTENT><CONFIG>News</CONFIG><LANGUAGE>", "news.xml");
        assertTrue(open(NewsActivity.class).isFinishing());
    }
}
