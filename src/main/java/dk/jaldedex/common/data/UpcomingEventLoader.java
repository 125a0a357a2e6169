/*
 * Finds an upcoming event by its code and loads the tracker authentication for it. The first
 * request fetches the upcoming event list for the company set in Firebase Remote Config. The event
 * is then looked up by eventName. A second request, sent only if that event has a positive id, is
 * parsed by TrackerAuthHandler using the event's raw time zone offset. An empty EventInfo2 is
 * returned when offline, when no event matches, or when the first request throws. Otherwise the
 * handler's data is returned, which can be null when the response had no Data element.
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

public final class UpcomingEventLoader extends androidx.loader.content.AsyncTaskLoader<EventInfo2> {
    final PackageManager packageManager;
    EventInfo2 result;
    BaseActivity activity;
    String eventName;

    String trackerId;
    String baseUrl;


    public UpcomingEventLoader(Context context, String eventName, String trackerId, String apiUrl) {
        super(context);

        packageManager = getContext().getPackageManager();
        activity = (BaseActivity) context;
        this.eventName = eventName;
        this.trackerId = trackerId;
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


    private void publishResult(EventInfo2 data) {
        result = data;

        if (isStarted())
            super.deliverResult(data);
    }


    /**
     * Runs both requests in order on one XMLReader, switching its content handler between them.
     */
    private EventInfo2 loadResults() {
        // Find the event and load the tracker authentication for it
        EventInfo2 data = new EventInfo2();

        try {
            if (activity.isNetworkConnected()) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                XMLReader xmlReader = factory.newSAXParser().getXMLReader();

                // To match with the tracker we have to load the list of upcoming events
                EventDataParser evtHandler = new EventDataParser();
                xmlReader.setContentHandler(evtHandler);

                // For example, a company value "acme" gives baseUrl +
                // "&method=eventlist_upcoming&eventlist=true&company=acme"; baseUrl must already
                // hold a query string.
                String urlStr = String.format("%s&method=eventlist_upcoming&eventlist=true&company=%s",
                    baseUrl, com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("UL_COMPANY"));
                URL url = new URL(urlStr);
                InputStream eventStream = openStream(url);
                try {
                    xmlReader.parse(new InputSource(eventStream));
                } finally {
                    if (eventStream != null)
                        eventStream.close();
                }

                Event event = null;
                if (evtHandler.dataSet != null) {
                    // No data set, or no code matching eventName, leaves event null, and the empty
                    // default is returned.
                    event = evtHandler.dataSet.findByCode(eventName);
                }

                if (event != null && event.eventId > 0) {
                    // getRawOffset() is in milliseconds and excludes daylight saving; the handler
                    // divides it down to minutes.
                    TrackerAuthHandler trackerHandler = new TrackerAuthHandler(
                        event.getTimeZone().getRawOffset());
                    xmlReader.setContentHandler(trackerHandler);

                    // Uses the matched event's id; trackerId is inserted verbatim.
                    String urlStr2 = String.format("%s&method=trackerauth&eventid=%d&trackerid=%s",
                        baseUrl, event.eventId, trackerId);
                    URL url2 = new URL(urlStr2);

                    InputStream authStream = openStream(url2);
                    try {
                        xmlReader.parse(new InputSource(authStream));
                    } finally {
                        if (authStream != null)
                            authStream.close();
                    }

                    // Replaces the default even when the handler produced nothing, so the
                    // delivered result can be null. A null result is not cached, so the next start
                    // loads again.
                    data = trackerHandler.data;
                    // Link the event if a tracker id was read
                    if (data != null && data.description.length() > 0) {
                        data.organizer = event;
                        if (event != null)
                            data.year = event.eventId;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }


    @Override
    public final void deliverResult(EventInfo2 data) {
        publishResult(data);
    }


    @Override
    public EventInfo2 loadInBackground() {
        return loadResults();
    }


    @Override
    public void onStartLoading() {
        // Hands back a cached match at once, before any reload decision.
        if (result != null)
            deliverResult(result);

        // Loads again when nothing is cached or takeContentChanged() is true.
        if (takeContentChanged() || result == null)
            forceLoad();
    }


    @Override
    public void onStopLoading() {
        cancelLoad();  // Cancel loading
    }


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
