/*
 * Downloads an RSS feed over HTTP on a loader background thread, parses it with NewsXmlHandler and
 * returns the feed's NewsItem list. The last delivered list is cached in items. onStartLoading
 * hands that list back at once and forces a new load only when content changed or nothing is
 * cached, and onReset drops the cache. Network and parse failures are reported through a dialog on
 * the hosting NewsActivity, which the constructor requires the context to be.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import dk.jaldedex.common.activities.NewsActivity;
import dk.jaldedex.resources.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * NewsLoader
 */
public final class NewsLoader extends androidx.loader.content.AsyncTaskLoader<List<NewsFeed.NewsItem>> {

    final PackageManager packageManager;
    private NewsActivity activity;
    private List<NewsFeed.NewsItem> items;
    private String url;
    private String encoding;

    public NewsLoader(final Context context, final String url, final String encoding) {
        super(context);
        packageManager = getContext().getPackageManager();

        this.url = url;
        this.encoding = encoding;
        // The cast fails at construction if the context is not a NewsActivity.
        this.activity = (NewsActivity) context;
    }

    /**
     * Returns the body stream only for HTTP 200. Any other status disconnects and throws. Every
     * failure is wrapped in a RuntimeException, so the catch in loadInBackground handles it.
     */
    private static InputStream openStream(final URL url) {

        InputStream input = null;

        try {
            final HttpURLConnection conn =
                    (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-agent", "mozilla");
            conn.setDoInput(true);
            conn.setUseCaches(true);
            // Starts the query
            conn.connect();

            int response = conn.getResponseCode();
            if (response == 200) {
                input = conn.getInputStream();
            } else {
                conn.disconnect();
                throw new IOException("HTTP response " + response + " for " + url);
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }

        return input;
    }

    @Override
    public final void deliverResult(final List<NewsFeed.NewsItem> data) {
        deliverItems((List<NewsFeed.NewsItem>) data);
    }

    private void deliverItems(final List<NewsFeed.NewsItem> data) {

        // The list is stored even while the loader is stopped, so the next onStartLoading can
        // deliver it again.
        this.items = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }


    @Override
    public final List<NewsFeed.NewsItem> loadInBackground() {

        NewsFeed newsFeed = new NewsFeed();
        InputStream stream = null;

        try {

            // When offline, nothing is fetched and the empty default feed's list is returned.
            if (activity.isNetworkConnected()) {
                final SAXParserFactory spf = SAXParserFactory.newInstance();
                final SAXParser sp = spf.newSAXParser();
                final XMLReader xr = sp.getXMLReader();
                final NewsXmlHandler newsXmlHandler = new NewsXmlHandler();

                xr.setContentHandler(newsXmlHandler);

                final URL urlToLoad = new URL(url);

                stream = openStream(urlToLoad);
                InputSource inputSource = new InputSource(stream);

                // An empty encoding leaves the choice to the parser. encoding must be non-null,
                // because length is called on it.
                if (encoding.length() > 0) {
                    inputSource.setEncoding(encoding);
                }

                xr.parse(inputSource);

                // The handler keeps its feed in a static field, so the result is read from the
                // class rather than from the handler instance. A null feed keeps the empty
                // default.
                if (NewsXmlHandler.feed != null) {
                    newsFeed = NewsXmlHandler.feed;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();

            // After a failure the empty default list is returned, so the caller gets no items
            // rather than null.
            activity.showDialogFromResources(R.string.results_parser_error_title, R.string.results_parser_error_message, "results_parser_error");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException ignored) {
                }
            }
        }

        return newsFeed.items;
    }

    @Override
    public final void onStartLoading() {
        // Handle if we have a cached result
        if (items != null) {
            deliverItems(items);
        }

        // Start the download if we have changed or if there is no result
        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    @Override
    public final void onStopLoading() {
        cancelLoad();
    }

    @Override
    public final void onReset() {
        super.onReset();
        cancelLoad();

        if (items != null) {
            items = null;
        }
    }
}
