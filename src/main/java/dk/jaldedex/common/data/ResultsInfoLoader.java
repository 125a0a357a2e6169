/*
 * Fetches the results for one registration in an event over HTTP on a loader background thread and
 * parses them with ResultsXmlHandler2. It returns a RaceTracker holding the sorted runners, or
 * null when there are none. The last delivered tracker is cached in result for delivery again on
 * start. failCount tracks consecutive failures across loads, so an error dialog appears on the
 * third. The context must be a BaseActivity, which supplies the connectivity check and the dialog.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loader for specific results
 */
public final class ResultsInfoLoader extends androidx.loader.content.AsyncTaskLoader<RaceTracker> {

    RaceTracker result;
    final PackageManager packageManager;
    int failCount = 0;
    String url;
    Event event;
    String onRegId;
    BaseActivity activity;

    public ResultsInfoLoader(final Context context, final Event event, final String onRegId, final String pin) {
        super(context);
        packageManager = getContext().getPackageManager();

        this.event = event;
        // The onRegId field receives the pin argument, not onRegId. A non-empty pin adds a
        // publicpin parameter, while search_onregid always takes the onRegId argument.
        this.onRegId = pin;
        this.activity = (BaseActivity) context;

        if (this.onRegId != null && this.onRegId.length() > 0) {
            url = String.format("%s&eventid=%d&method=resultsinfo&search_onregid=%s&publicpin=%s",
                    AppSettings.getApiUrl(), this.event.eventId, onRegId, this.onRegId);
        } else {
            url = String.format("%s&eventid=%d&method=resultsinfo&search_onregid=%s",
                    AppSettings.getApiUrl(), this.event.eventId, onRegId);
        }
    }

    /**
     * Returns null instead of throwing when the connection fails or the status is not 200. The
     * failure is only printed.
     */
    private static InputStream openStream(final URL url) {

        InputStream input = null;

        try {
            final HttpURLConnection conn =
                (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(true);
            // Starts the query
            conn.connect();

            int response = conn.getResponseCode();
            if (response == 200) {
                input = conn.getInputStream();
            } else {
                conn.disconnect();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return input;
    }

    @Override
    public final void deliverResult(final RaceTracker data) {
        publishResult(data);
    }

    private void publishResult(final RaceTracker data) {

        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }


    @Override
    public final RaceTracker loadInBackground() {

        RaceTracker raceTracker = new RaceTracker(event, false, false);

        try {
            if (activity.isNetworkConnected()) {
                final SAXParserFactory spf = SAXParserFactory.newInstance();
                final SAXParser sp = spf.newSAXParser();
                final XMLReader xr = sp.getXMLReader();
                final ResultsXmlHandler2 resultsXmlHandler = new ResultsXmlHandler2(event);

                xr.setContentHandler(resultsXmlHandler);

                final URL url = new URL(this.url);
                final InputStream stream = openStream(url);
                try {
                    xr.parse(new InputSource(stream));
                } finally {
                    // openStream may return null, so the stream is closed only when present.
                    if (stream != null) {
                        stream.close();
                    }
                }

                // Reached only after a parse that did not throw, which also resets the failure
                // count.
                raceTracker.setRunners(resultsXmlHandler.getSortedRecords(false));

                failCount = 0;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            failCount++;

            // The dialog shows only when the count reaches exactly 3, so a fourth failure in a row
            // shows nothing. A success resets the count. The dialog is skipped when the activity
            // has no window.
            if (failCount == 3) {
                if (activity.getWindow() != null) {
                    activity.showDialogFromResources(R.string.results_parser_error_title, R.string.results_parser_error_message, "results_parser_error");
                }

            }
        }

        // A tracker without runners becomes null, so an offline run or a failure delivers null
        // whenever the fresh tracker reports no runners.
        if (raceTracker.hasRunners()) {
            return raceTracker;
        } else {
            return null;
        }
    }

    @Override
    public final void onStartLoading() {
        // Handle if we have a cached result
        if (result != null) {
            // Goes through deliverResult, which reassigns result before it checks isStarted.
            deliverResult(result);
        }

        // Start the download if we have changed or if there is no result
        if (takeContentChanged() || result == null) {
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

        if (result != null) {
            result = null;
        }
    }
}
