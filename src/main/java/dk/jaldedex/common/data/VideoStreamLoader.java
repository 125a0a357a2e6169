/*
 * Loads the list of video streams for one event in the background and caches it for delivery to
 * the UI. The request URL is fixed at construction from the API base URL and the event id. The XML
 * is parsed by VideoStreamHandler, and its list becomes the result. When offline or when the load
 * throws, an empty list is returned instead. The start, stop and reset rules match the other
 * loaders: a cached result is re-delivered, and a reload happens only when nothing is cached or
 * the content changed.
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

public final class VideoStreamLoader extends androidx.loader.content.AsyncTaskLoader<VideoStreamList> {
    final PackageManager packageManager;
    VideoStreamList result;
    BaseActivity activity;
    String url;


    /**
     * The event must be non-null, since its id is read here; later changes to the event do not
     * change the URL.
     */
    public VideoStreamLoader(Context context, Event event) {
        super(context);

        packageManager = getContext().getPackageManager();
        activity = (BaseActivity) context;

        // Build list of streams URL
        url = String.format("%s&method=videostreams&eventid=%d",
            AppSettings.getApiUrl(), event.eventId);
    }


    /**
     * Same request settings as the other loaders, but this one also disconnects when an exception
     * is thrown after the connection was opened.
     */
    private static InputStream openStream(URL url) {
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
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
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return is;
    }


    private void publishResult(VideoStreamList data) {
        result = data;

        if (isStarted())
            super.deliverResult(data);
    }


    /**
     * The result is the handler's list. It is null when the response had no records element, so a
     * null can be delivered and is then not cached.
     */
    private VideoStreamList loadStreams() {
        // Load the list of video streams
        VideoStreamList data = new VideoStreamList();
        // Declared outside the try so the finally block can close it on every path.
        InputStream stream = null;

        try {
            if (activity.isNetworkConnected()) {

                SAXParserFactory factory = SAXParserFactory.newInstance();
                XMLReader xmlReader = factory.newSAXParser().getXMLReader();

                VideoStreamHandler dataHandler = new VideoStreamHandler();
                xmlReader.setContentHandler(dataHandler);

                new StringBuilder("Loading: ").append(url);
                URL downloadUrl = new URL(url);

                stream = openStream(downloadUrl);
                xmlReader.parse(new InputSource(stream));
                data = dataHandler.streamList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failure while closing is printed rather than thrown, so it never replaces the
            // result.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }


    /**
     * Routing through publishResult keeps the cached list in step with what was delivered.
     */
    @Override
    public final void deliverResult(VideoStreamList data) {
        publishResult(data);
    }


    @Override
    public VideoStreamList loadInBackground() {
        return loadStreams();
    }


    @Override
    public void onStartLoading() {
        if (result != null)
            deliverResult(result);

        // Reloads when nothing is cached or takeContentChanged() is true.
        if (takeContentChanged() || result == null)
            forceLoad();
    }


    @Override
    public void onStopLoading() {
        cancelLoad();  // Cancel loading
    }


    /**
     * Cancels any running load and drops the cached list, so the next start downloads it again.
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
