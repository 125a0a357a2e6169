/*
 * Loads event data in the background from one URL given at construction. The XML body is parsed
 * with a DataXmlHandler, and the result is cached in the loader. While the loader is started, the
 * result is handed to the caller. When the device is offline, or anything during download or
 * parsing throws, the empty EventData created first is returned. onStartLoading hands back the
 * cached result at once and downloads again only when nothing is cached or the content changed.
 * onReset clears the cache.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import dk.jaldedex.common.activities.BaseActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class EventDataLoader extends androidx.loader.content.AsyncTaskLoader<EventData> {
    final PackageManager packageManager;
    EventData result;
    BaseActivity activity;
    String url;


    public EventDataLoader(Context context, String eventUrl) {
        super(context);

        packageManager = getContext().getPackageManager();
        // The context must be a BaseActivity, since its network check is used on each load; any
        // other context fails this cast.
        activity = (BaseActivity) context;

        url = eventUrl;
    }


    /**
     * Sends a GET with a 15 s connect timeout and a 10 s read timeout. The body stream is returned
     * only on HTTP 200; other codes disconnect and give null, and exceptions are printed and also
     * give null. The caller must close the returned stream.
     */
    private static InputStream openStream(URL url) {
        InputStream is = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(true);
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
            } else {
                urlConnection.disconnect();
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return is;
    }


    /**
     * The result is kept even while stopped, so a later onStartLoading can deliver it without a
     * new download.
     */
    private void publishResult(EventData data) {
        result = data;

        if (isStarted())
            super.deliverResult(data);
    }


    private EventData loadEventData() {
        // Load the event data
        EventData data = new EventData();

        try {
            if (activity.isNetworkConnected()) {

                SAXParserFactory factory = SAXParserFactory.newInstance();
                XMLReader xmlReader = factory.newSAXParser().getXMLReader();

                DataXmlHandler dataHandler = new DataXmlHandler();
                xmlReader.setContentHandler(dataHandler);

                new StringBuilder("Loading: ").append(url);
                URL downloadUrl = new URL(url);

                InputStream is = openStream(downloadUrl);
                try {
                    xmlReader.parse(new InputSource(is));
                } finally {
                    // openStream may return null on a non-200 response, so the close is guarded;
                    // the finally closes the stream even when parsing throws.
                    if (is != null)
                        is.close();
                }
                // Reached only when parse returned normally; after a parse exception the empty
                // default is kept.
                data = dataHandler.data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }


    /**
     * Every delivery goes through publishResult, so the cached result always matches the last one
     * delivered.
     */
    @Override
    public final void deliverResult(EventData data) {
        publishResult(data);
    }


    @Override
    public EventData loadInBackground() {
        return loadEventData();
    }


    @Override
    public void onStartLoading() {
        if (result != null)
            deliverResult(result);

        // Starts loading when nothing is cached or takeContentChanged() is true.
        if (takeContentChanged() || result == null)
            forceLoad();
    }


    @Override
    public void onStopLoading() {
        cancelLoad();  // Cancel loading
    }


    /**
     * Cancels any running load and drops the cache, so the next start downloads again.
     */
    @Override
    public void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        cancelLoad();

        if (result != null)
            result = null;
    }
}
