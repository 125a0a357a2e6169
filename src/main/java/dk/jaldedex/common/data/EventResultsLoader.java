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

/**
 * Background loader that fetches event info and then the results filtered by registration id.
 */
public final class EventResultsLoader extends androidx.g.b.a_2 {
    final PackageManager packageManager;
    Event event;
    RaceTracker result;
    BaseActivity activity;
    int eventId;
    String registrationId;
    String baseUrl;


    public EventResultsLoader(Context context, int eventId, String registrationId, String apiUrl) {
        super(context);

        packageManager = h.getPackageManager();
        activity = (BaseActivity) context;
        this.eventId = eventId;
        this.registrationId = registrationId;
        this.baseUrl = apiUrl;
    }


    /**
     * Returns null on any failure or non-200 response; the caller hands that null stream to the
     * parser, which then throws into the caller's catch.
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
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return is;
    }


    private void deliverResult(RaceTracker data) {
        result = data;

        // Passes the result on only when i_3 is set; the result is kept either way so f() can
        // deliver it later.
        if (i_3)
            super.a(data);
    }


    /**
     * Never returns null; without network or on an error the caller gets an empty RaceTracker.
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

                    String urlStr = String.format("%s&method=eventinfo&eventid=%d",
                        baseUrl, eventId);
                    URL url = new URL(urlStr);
                    xmlReader.parse(new InputSource(openStream(url)));

                    // Only the first distance of the event info is used.
                    if (evtHandler.dataSet != null && evtHandler.dataSet.distances.size() > 0) {
                        // Take the first one we find.
                        event = evtHandler.dataSet.distances.get(0);
                        data.race = event;
                    }
                }

                // Load results
                if (event != null && event.eventId > 0) {
                    ResultsXmlHandler2 resultHandler = new ResultsXmlHandler2(event);
                    xmlReader.setContentHandler(resultHandler);

                    String urlStr = String.format("%s&eventid=%d&method=resultsinfo&search_onregid=%s",
                        baseUrl, eventId, registrationId);
                    URL url = new URL(urlStr);

                    xmlReader.parse(new InputSource(openStream(url)));
                    data.setRunners(resultHandler.getSortedRecords(false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }


    @Override
    public final void a(Object data) {
        deliverResult((RaceTracker) data);
    }


    @Override
    public Object d() {
        return loadResults();
    }


    @Override
    public void f() {
        // Redelivers a cached result at once.
        if (result != null)
            deliverResult(result);

        // Starts a new load when there is no cached result or m() is true.
        if (m() || result == null)
            h();
    }


    @Override
    public void j() {
        g();  // Cancel loading
    }


    @Override
    public void l() {
        super.l();

        // Ensure the loader is stopped
        g();

        // Drops the cached result so a reset loader loads again.
        if (result != null) {
            result = null;
        }
    }
}
