/*
 * Turns an RSS document into a NewsFeed through SAX callbacks. A channel start creates the feed
 * and an item start creates the current item. The end of each recognised child element copies the
 * base handler's textBuffer into that item, and the end of item appends it to the feed. Both the
 * feed and the current item live in static fields, so every instance shares them and NewsLoader
 * reads the feed after parsing. A channel element must open before the first item closes.
 */
package dk.jaldedex.common.data;

import android.text.Html;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * News XML Handler
 */
public final class NewsXmlHandler extends XmlValueHandler {

    public static NewsFeed feed;
    public static NewsFeed.NewsItem currentItem;

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
        super.endElement(uri, localName, qName);

        // Elements outside an item, such as the channel's own title and link, are skipped here.
        if (currentItem == null) {
            return;
        }

        if (localName.equalsIgnoreCase("title")) {


            String value = textBuffer.toString().trim();
            // Skip titles marked [NT]
            if (!value.startsWith("[NT]", 0)) {
                currentItem.title = value;
            }

        } else if (localName.equalsIgnoreCase("app_link")) {
            // app_link and link both go through setLink, so whichever of them closes later wins.
            currentItem.setLink(textBuffer.toString().trim());
        } else if (localName.equalsIgnoreCase("link")) {
            currentItem.setLink(textBuffer.toString().trim());
        } else if (localName.equalsIgnoreCase("guid")) {
            currentItem.guid = textBuffer.toString().trim();
        } else if (localName.equalsIgnoreCase("image_medium")) {
            try {
                // Encoding to UTF-8 and decoding back yields the same text. Only the http-to-https
                // rewrite changes it.
                byte[] bytes = textBuffer.toString().trim().getBytes("UTF-8");
                String s = new String(bytes, "UTF-8");
                s = s.replace("http:", "https:");
                currentItem.imageMedium = s;
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("image")) {
            try {
                byte[] bytes = textBuffer.toString().trim().getBytes("UTF-8");
                String s = new String(bytes, "UTF-8");
                currentItem.setImage(s);
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (localName.toLowerCase().startsWith("imageuri")) {
            try {
                byte[] bytes = textBuffer.toString().trim().getBytes("UTF-8");
                String s = new String(bytes, "UTF-8");
                currentItem.setImage(s);

            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else if (localName.equalsIgnoreCase("creator")) {
            currentItem.creator = textBuffer.toString().trim();
        } else if (localName.equalsIgnoreCase("pubDate")) {
            String dateString = textBuffer.toString().trim();
            try {
                // The date is parsed with the English RSS pattern and reformatted as day, month
                // name and time in the device's default locale. Text that does not parse leaves
                // date unchanged.
                SimpleDateFormat dateFmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                SimpleDateFormat dateFmt2 = new SimpleDateFormat("d. MMM HH:mm");
                Date pubDate = dateFmt.parse(dateString);
                currentItem.date = dateFmt2.format(pubDate);
            } catch (ParseException e) {
            }
        } else if (localName.equalsIgnoreCase("description")) {
            // Html.fromHtml strips the markup, so description holds plain text. Unlike the other
            // fields, it is not trimmed.
            String stDescription = Html.fromHtml(textBuffer.toString()).toString();
            currentItem.description = stDescription;
        } else if (qName.equalsIgnoreCase("content:encoded")) {

            // content:encoded is matched on qName, the prefixed name, while the other tags use
            // localName.
            currentItem.content = textBuffer.toString().trim();

        } else if (localName.equalsIgnoreCase("item")) {
            feed.items.add(currentItem);
            currentItem = null;
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
                             final Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase("channel")) {
            feed = new NewsFeed();
        } else if (localName.equalsIgnoreCase("item")) {
            currentItem = new NewsFeed.NewsItem();
        }
    }

}
