/*
 * Loads race results in the background as an AndroidX AsyncTaskLoader and hands them to the owning
 * ResultActivity. loadInBackground calls parseResults, which fetches the URL with openStream, runs
 * the XML through ResultsXmlHandler2 and wraps the participants in a RaceTracker. Both delivery
 * paths go through setResult, which caches the tracker and passes it on only while the loader is
 * started. onStartLoading re-delivers the cached tracker and starts a fresh load when there is
 * none or the content has changed.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class ResultsLoader3
        extends androidx.loader.content.AsyncTaskLoader {

    final
    PackageManager       packageManager = getContext().getPackageManager();

    /**
     * Cached tracker from the last load; onStartLoading re-delivers it and onReset drops it.
     */
    RaceTracker          result;

    ResultActivity       activity;
    int                  eventType;
    public String        url;
    /**
     * Counts consecutive failed loads; a successful parse sets it back to zero.
     */
    int                  failCount                  = 0;
    Event                dataSource;

    public ResultsLoader3(Context context, int eventType, String url, 
            Event dataSource) {
        super(context);
        // The context must be a ResultActivity or this cast throws ClassCastException; the
        // activity is used for the network check and the error dialog.
        this.activity = (ResultActivity) context;
        this.eventType = eventType;
        this.url = url;
        this.dataSource = dataSource;

    }

    /**
     * Returns the body stream only for an HTTP 200 reply; any other status disconnects and returns
     * null, and any exception is printed and also gives null.
     */
    private static InputStream openStream(URL url) {
        InputStream stream = null;
        try {
            // Open a stream from the URL
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(true);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = conn.getInputStream();
            } else {
                conn.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Sends the result of load to registered listener.
     */
    private void setResult(RaceTracker result) {
        this.result = result;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(result);
        }
    }

    private RaceTracker parseResults() {
        // Created before the try so every path returns a tracker, which has no runners when
        // offline, when the URL is empty or when parsing fails.
        RaceTracker tracker = new RaceTracker(dataSource, false, true);
        try {
            if (!activity.isNetworkConnected()
                || (url.length() == 0)) {
                return tracker;
            }

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;
            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            ResultsXmlHandler2 dataHandler = new ResultsXmlHandler2(dataSource);
            xr.setContentHandler(dataHandler);

            URL sourceUrl = new URL(url);
            new StringBuilder("Loading: ").append(url);
            InputStream dataStream = openStream(sourceUrl);
            try {
                xr.parse(new InputSource(dataStream));
            } finally {
                if (dataStream != null) {
                    dataStream.close();
                }
            }
            // Only event type 13 asks the handler for the distance-then-time ordering; every other
            // type keeps document order.
            List<Participant> results = dataHandler.getSortedRecords(eventType == 13);

            tracker.setRunners(results);
            failCount = 0;

        } catch (Exception e) 
        {
            e.printStackTrace();
            failCount++;

            // Tested with == rather than >=, so the dialog appears once, on the third failure in a
            // row, and not again until a success resets the count.
            if (failCount == 3) {
                activity.showDialogFromResources(R.string.results_parser_error_title,
                        R.string.results_parser_error_message,
                        "results_parser_error");
            }
        }

        return tracker;
    }

    @Override
    public final void deliverResult(Object tracker) {
        // Routed through setResult so the result is cached even when the loader is stopped and
        // nothing is delivered.
        setResult((RaceTracker) tracker);
    }

    @Override
    public final Object loadInBackground() {
        return parseResults();
    }

    @Override
    public final void onStartLoading() {
        // Re-delivers the cached tracker at once so a restarted screen shows data before any new
        // load finishes.
        if (this.result != null) {
            setResult(result);
        }

        if (takeContentChanged()
            || (result == null)) {
            forceLoad();
        }
    }

    // Handles a request to stop the Loader.
    @Override
    public final void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public final void onReset() {
        // Stops any running load before the cached tracker is discarded, so the next start loads
        // from scratch.
        super.onReset();

        onStopLoading();

        if (result != null) {
            // cleanup
            result = null;
        }
    }

}
