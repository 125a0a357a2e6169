/*
 * Loads race results in the background by fetching XML over HTTP, parsing it with SAX into a
 * RaceTracker, and caching the outcome. With a registration it fetches that one runner. Otherwise
 * filterFlags bit 0x20 fetches the ids stored in the favorites file, and bit 0x40 fetches the
 * leaders, putting the first man and first woman at the head under resource labels. Every delivery
 * passes through storeResults, which caches the result and hands it on only while the loader is
 * started. onStartLoading replays the cache and reloads when content changed or nothing is cached.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.util.FileUtils;

import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class ResultsLoader extends androidx.loader.content.AsyncTaskLoader<RaceTracker> {
    BaseActivity activity;
    final PackageManager packageManager;
    Event event;
    Participant registration;
    /**
     * 32 is the 0x20 favorites bit; the constructor overwrites it.
     */
    public long filterFlags = 32L;
    boolean showAll = false;
    RaceTracker results;
    /**
     * Counts consecutive failed loads. It returns to zero only after a load that reached the
     * network branch without an exception.
     */
    int errorCount = 0;

    public ResultsLoader(Context context, Event e, Participant r, long f, boolean s) {
        super(context);
        packageManager = getContext().getPackageManager();
        // The context must be a BaseActivity, or this cast throws ClassCastException.
        activity = (BaseActivity) context;
        event = e;
        registration = r;
        filterFlags = f;
        showAll = s;
    }

    /**
     * Returns a stream only for HTTP 200. Any other status disconnects, and any exception is
     * printed; both cases return null.
     */
    private static InputStream openStream(URL url) {
        InputStream stream = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("GET"); // GET
            connection.setDoInput(true);
            connection.setUseCaches(true);
            connection.connect();
            if (connection.getResponseCode() == 200)
                stream = connection.getInputStream();
            else
                connection.disconnect();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return stream;
    }

    private static void parseUrl(XMLReader reader, URL url) throws Exception {
        InputStream stream = openStream(url);
        try {
            reader.parse(new InputSource(stream));
        } finally {
            if (stream != null) stream.close();
        }
    }

    // cache results if loader is active
    private void storeResults(RaceTracker r) {
        // The result is cached even when the loader is stopped, so the next onStartLoading can
        // deliver it.
        results = r;
        // Results are passed to the superclass only while the loader is started; otherwise they are just
        // kept.
        if (isStarted()) {
            super.deliverResult(results);
        }
    }

    private RaceTracker loadResults() {
        ResultsXmlHandler2 parser;
        XMLReader parserReader;
        // When offline or with no API URL, this empty tracker is returned as a success and
        // errorCount is left unchanged.
        RaceTracker resultsList = new RaceTracker(event, showAll, false);

        try {
            // check network status and settings to avoid exceptions
            if (activity.isNetworkConnected() && AppSettings.getApiUrl().length() > 0) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // never resolve external entities
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser sp = spf.newSAXParser();
                parserReader = sp.getXMLReader();
                parser = new ResultsXmlHandler2(event);
                parserReader.setContentHandler(parser);

                if (registration != null) {
                    String locationUrl = String
                            .format("%s&eventid=%d&method=resultsinfo&search_onregid=%s",
                                    AppSettings.getApiUrl(),
                                    event.eventId,
                                    String.valueOf(registration.place)
                            );
                    URL xmlUrl = new URL(locationUrl);
                    parseUrl(parserReader, xmlUrl);
                    resultsList.setRunners(parser.getSortedRecords(false));

                } else {
                    if ((filterFlags & 0x20L) > 0) {
                        // The file text is inserted into the query as is; an empty file skips the
                        // request.
                        String userLocation = FileUtils.readFileText(activity, event.getFavoritesFileName());
                        if (userLocation.length() > 0) {
                            String locationUrl = String
                                    .format("%s&eventid=%d&method=resultsinfo&search_onregid=%s",
                                            AppSettings.getApiUrl(),
                                            event.eventId,
                                            userLocation
                                    );

                            URL xmlUrl = new URL(locationUrl);
                            parseUrl(parserReader, xmlUrl);
                            resultsList.setRunners(parser.getSortedRecords(true));
                        }
                    }

                    if ((filterFlags & 0x40L) > 0) {
                        // Each %% in the format becomes a literal %, so the query carries %7c, the
                        // URL encoding of "|".
                        String locationUrl = String
                                .format("%s&eventid=%d&method=resultsinfo&search_onregid=leaders&leaders=1:1%%7cS_M*1%%7cS_W",
                                        AppSettings.getApiUrl(),
                                        event.eventId
                                );

                        URL xmlUrl = new URL(locationUrl);
                        // A new handler replaces the one that parsed the favorites, so this parse
                        // reads from a fresh handler.
                        parser = new ResultsXmlHandler2(event);
                        parserReader.setContentHandler(parser);
                        parseUrl(parserReader, xmlUrl);
                        List<Participant> runners = parser.getSortedRecords(false);
                        if (runners != null) {
                            Participant topM = null, topW = null;
                            // Only the first "M" and the first "W" in list order are used. Men
                            // always come first: if a woman is found first she goes to 0, and the
                            // man inserted later at 0 pushes her to 1.
                            for (Participant p : runners) {
                                if (topM == null && p.ageGroup.equals("M")) {
                                    p.bib = App.getResourceString(R.string.tracker_mens_front_no);
                                    p.firstName = App.getResourceString(R.string.tracker_mens_front_label);
                                    p.lastName = "";
                                    p.dnf = true;
                                    resultsList.insertRunner(0, p);
                                    topM = p;
                                } else if (topW == null && p.ageGroup.equals("W")) {
                                    p.bib = App.getResourceString(R.string.tracker_womens_front_no);
                                    p.firstName = App.getResourceString(R.string.tracker_womens_front_label);
                                    p.lastName = "";
                                    p.dnf = true;
                                    resultsList.insertRunner(topM != null ? 1 : 0, p);
                                    topW = p;
                                }
                            }
                        }
                    }
                }
                errorCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null result is returned on failure; storeResults then clears the cache, so the
            // next start reloads. The dialog appears only on the third consecutive failure, not on
            // later ones.
            ++errorCount;

            // show an error dialog at the third consecutive failure
            if (errorCount == 3) {
                activity.showDialogFromResources(R.string.results_parser_error_title,
                        R.string.results_parser_error_message,
                        "results_parser_error");
            }
            return null;
        }
        return resultsList;
    }

    /**
     * Called when there is new data to deliver to the client. The super class will take care of delivering it; the implementation here just adds
     * a little more logic.
     */

    @Override
    public final void deliverResult(RaceTracker r) {
        // All deliveries, including those from the background load, pass through the cache first.
        storeResults((RaceTracker) r);
    }

    @Override
    public final RaceTracker loadInBackground() {
        return loadResults();
    }

    /**
     * Handles a request to start the Loader.
     */

    @Override
    public final void onStartLoading() {
        // Replays the cached result to a newly started client before deciding whether to reload.
        if (results != null) {
            storeResults(results);
        }

        // Loads again when takeContentChanged() is set or nothing is cached.
        if (takeContentChanged() || results == null) {
            // forceLoad runs loadInBackground on a worker thread, and its result comes back
            // through deliverResult.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */

    @Override
    public final void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    public final void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        cancelLoad();

        // Dropping the cache makes the next onStartLoading run a full load.
        if (results != null) {
            results = null;
        }
    }
}
