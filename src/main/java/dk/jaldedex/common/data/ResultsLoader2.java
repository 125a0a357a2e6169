/*
 * Fetches a person's registration or results history over HTTP on a loader background thread,
 * parses it with ResultsXmlHandler and returns the EventItem list. buildUrl chooses the API method
 * from resultType and reads the base URL and API credentials from remote config. The last
 * delivered list is cached in results for delivery again on start. failCount counts consecutive
 * failed loads, and an error dialog on the BaseActivity context appears at the third.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loader for results using XML Handler
 */
public final class ResultsLoader2 extends androidx.loader.content.AsyncTaskLoader<List<EventItem>> {

    int resultType;
    String identityId;
    List<EventItem> results;
    final PackageManager packageManager;
    int failCount = 0;
    BaseActivity activity;

    /**
     * The context must be a BaseActivity, or the cast throws here. resultType 1 selects
     * registration history, and any other value selects results history.
     */
    public ResultsLoader2(final Context context, final String identityId, final int resultType) {
        super(context);

        packageManager = getContext().getPackageManager();

        this.activity = (BaseActivity) context;
        this.resultType = resultType;
        this.identityId = identityId;
    }


    /**
     * Returns null rather than throwing on a connection failure or a status other than 200. Such
     * failures are only printed.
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
    public final void deliverResult(final List<EventItem> data) {
        deliverResults((List<EventItem>) data);
    }

    private void deliverResults(final List<EventItem> data) {

        results = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * Both branches use the same base URL, user and key and differ only in the method and its
     * matching flag. The key goes through RemoteConfigManager.decryptValue, while the other values
     * are read as plain strings.
     */
    private String buildUrl() {
        String url;

        if (resultType == 1) {
            url = String.format("%s&apiuser=%s&apikey=%s&method=registrationshistory&registrationshistory=true&identityid=%s",
                    FirebaseRemoteConfig.getInstance().getString("UL_DATA_URL"),
                    FirebaseRemoteConfig.getInstance().getString("UL_MAPU"),
                    RemoteConfigManager.decryptValue("UL_MAPK"),
                    identityId);
        } else {

            url = String.format("%s&apiuser=%s&apikey=%s&method=resultshistory&resultshistory=true&identityid=%s",
                    FirebaseRemoteConfig.getInstance().getString("UL_DATA_URL"),
                    FirebaseRemoteConfig.getInstance().getString("UL_MAPU"),
                    RemoteConfigManager.decryptValue("UL_MAPK"),
                    identityId);
        }

        return url;
    }

    @Override
    public final List<EventItem> loadInBackground() {

        List<EventItem> records = new ArrayList<>();

        try {
            // When offline, nothing is fetched and the empty list is returned without changing
            // failCount.
            if (activity.isNetworkConnected()) {
                final SAXParserFactory spf = SAXParserFactory.newInstance();
                final SAXParser sp = spf.newSAXParser();
                final XMLReader xr = sp.getXMLReader();
                final ResultsXmlHandler resultsXmlHandler = new ResultsXmlHandler();

                xr.setContentHandler(resultsXmlHandler);

                final URL url = new URL(buildUrl());
                final InputStream input = openStream(url);
                try {
                    xr.parse(new InputSource(input));
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }

                // Assigned only after a parse that did not throw, so a failed load returns the
                // empty list rather than partial records.
                records = resultsXmlHandler.records;

                failCount = 0;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            failCount++;

            // Because the test is equality, the dialog shows on the third failure in a row and not
            // on the fourth or later. A success resets the count to 0. Unlike ResultsInfoLoader,
            // there is no window check here.
            if (failCount == 3) {
                activity.showDialogFromResources(R.string.results_parser_error_title, R.string.results_parser_error_message, "results_parser_error");
            }
        }

        return records;
    }

    @Override
    public final void onStartLoading() {
        // Handle if we have a cached result
        if (results != null) {
            deliverResults(results);
        }

        // Start the download if we have changed or if there is no result
        if (takeContentChanged() || results == null) {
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

        // Clearing the cache makes the next onStartLoading force a fresh download.
        if (results != null) {
            results = null;
        }
    }
}
