/*
 * Parses an inline RSS document with NewsXmlHandler, then reads the result from the static
 * NewsXmlHandler.feed field, so the parse has to run first. It checks item fields, URL clean-up,
 * HTML stripping and date formatting.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** News: the RSS feed NewsLoader reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NewsXmlHandlerTest {

    @Test
    public void readsTheItemsOfAFeed() throws Exception {
        Xml.parse(new NewsXmlHandler(), "<rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>News</title>"
                + "<item><title>Race day</title><link>http://x/news/1/</link><dc:creator>Ann</dc:creator>"
                + "<pubDate>Sat, 1 Jun 2024 09:30:00 +0000</pubDate><description>&lt;b&gt;Go&lt;/b&gt; now</description>"
                + "<content:encoded>Full text</content:encoded><image>http://x/1.jpg</image></item>"
                + "<item><title>[NT] hidden title</title><link>https://x/news/2</link><guid>https://x/p?id=2</guid>"
                + "<pubDate>June</pubDate></item></channel></rss>");
        NewsFeed feed = NewsXmlHandler.feed;

        NewsFeed.NewsItem first = feed.items.get(0);
        assertEquals("Race day", first.title);
        // trailing slash dropped, https forced
        assertEquals("https://x/news/1", first.getUrl());
        assertEquals("Ann", first.creator);
        // The escaped HTML in description is stripped, leaving only its text.
        assertEquals("Go now", first.description);
        assertEquals("Full text", first.content);
        // The image URL is switched to https as well.
        assertEquals("https://x/1.jpg", first.image);
        // The expected text formats 09:30 UTC in the default zone with the same pattern, so the
        // assertion holds in any zone.
        assertEquals(new java.text.SimpleDateFormat("d. MMM HH:mm").format(new java.util.Date(1717234200000L)), first.date);

        NewsFeed.NewsItem second = feed.items.get(1);
        // A title starting with [NT] is blanked.
        assertEquals("", second.title);
        // When an item has a guid, the URL comes from it rather than from the link.
        assertEquals("https://x/p?id=2", second.getUrl());
        // An unparsable pubDate leaves the date empty.
        assertEquals("", second.date);
    }
}
