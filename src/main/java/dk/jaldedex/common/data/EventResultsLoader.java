/*
 * Loads race results for one event and one registration id into a RaceTracker. Each load builds
 * the tracker from the cached event field. When the tracker has no race, it first requests the
 * event info and takes the first event returned. If that event has a positive id, it then requests
 * the results filtered by registration id and stores the sorted records. Both requests share one
 * XMLReader, and the content handler is swapped before each parse. Any exception is printed, and
 * whatever the tracker holds by then is returned.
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

public final class EventResultsLoader extends androidx.loader.content.AsyncTaskLoader<RaceTracker> {
    final PackageManager packageManager;
    /**
     * Null until an eventinfo request returns at least one event. It then feeds every later
     * RaceTracker this loader builds, and onReset leaves it as it is.
     */
    Event event;
    RaceTracker result;
    BaseActivity activity;
    int eventId;
    String registrationId;
    String baseUrl;


    public EventResultsLoader(Context context, int eventId, String registrationId, String apiUrl) {
        super(context);

        packageManager = getContext().getPackageManager();
        activity = (BaseActivity) context;
        this.eventId = eventId;
        this.registrationId = registrationId;
        this.baseUrl = apiUrl;
    }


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
     * Opens the URL and parses it with the reader's current handler, closing the stream even if
     * parsing throws. On a non-200 response openStream returns null, and that null stream is
     * handed to the parser as is.
     */
    private static void parseUrl(XMLReader reader, URL url) throws Exception {
        InputStream stream = openStream(url);
        try {
            reader.parse(new InputSource(stream));
        } finally {
            if (stream != null) stream.close();
        }
    }


    private void publishResult(RaceTracker data) {
        result = data;

        // Passes the result on only while the loader is started; the result is kept either way so
        // onStartLoading can deliver it later.
        if (isStarted())
            super.deliverResult(data);
    }


    /**
     * Builds the tracker from the cached event, fetches event info only if no race is set, then
     * fetches results when an event with a positive id is known.
     */
    private RaceTracker loadResults() {
        // Load results or event data, if necessary.
        RaceTracker data = new RaceTracker(event, false, false);

        try {
            if (activity.isNetworkConnected()) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                XMLReader xmlReader = factory.newSAXParser().getXMLReader();

                // Load the event data
                if (data.race == null) {
                    EventDataParser evtHandler = new EventDataParser();
                    xmlReader.setContentHandler(evtHandler);

                    // baseUrl must already carry a query string, because parameters are appended
                    // with '&'. For example eventId 42 gives baseUrl +
                    // "&method=eventinfo&eventid=42".
                    String urlStr = String.format("%s&method=eventinfo&eventid=%d",
                        baseUrl, eventId);
                    URL url = new URL(urlStr);
                    parseUrl(xmlReader, url);

                    // A null data set or an empty event list leaves event unset, so the results
                    // request below is skipped.
                    if (evtHandler.dataSet != null && evtHandler.dataSet.events.size() > 0) {
                        // Take the first one we find.
                        event = evtHandler.dataSet.events.get(0);
                        data.race = event;
                    }
                }

                // Load results
                if (event != null && event.eventId > 0) {
                    // The handler is built with the event just found or cached, and the reader is
                    // switched to it before the second parse.
                    ResultsXmlHandler2 resultHandler = new ResultsXmlHandler2(event);
                    xmlReader.setContentHandler(resultHandler);

                    // The URL takes eventId from the constructor, not event.eventId, and inserts
                    // registrationId verbatim. For example eventId 42 and registration id "abc"
                    // gives baseUrl + "&eventid=42&method=resultsinfo&search_onregid=abc".
                    String urlStr = String.format("%s&eventid=%d&method=resultsinfo&search_onregid=%s",
                        baseUrl, eventId, registrationId);
                    URL url = new URL(urlStr);

                    parseUrl(xmlReader, url);
                    // Runners are set only after the results parse completes; if it throws, the
                    // tracker keeps no runners from this load.
                    data.setRunners(resultHandler.getSortedRecords(false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }


    @Override
    public final void deliverResult(RaceTracker data) {
        publishResult(data);
    }


    @Override
    public RaceTracker loadInBackground() {
        return loadResults();
    }


    @Override
    public void onStartLoading() {
        // Hands the cached tracker straight back so the UI shows it while any reload runs.
        if (result != null)
            deliverResult(result);

        // Starts a new load when there is no cached result or takeContentChanged() is true.
        if (takeContentChanged() || result == null)
            forceLoad();
    }


    @Override
    public void onStopLoading() {
        cancelLoad();  // Cancel loading
    }


    /**
     * Clears only the delivered result; the cached event survives, so a restarted load can skip
     * the eventinfo request.
     */
    @Override
    public void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        cancelLoad();

        if (result != null) {
            result = null;
        }
    }
}
