/*
 * Loads participant search results for one event in the background, and shows progress and an
 * empty-result toast on the calling activity. The constructor turns the query into a request URL.
 * loadInBackground fetches that URL, parses the XML reply with ResultsXmlHandler2 and passes the
 * sorted records through a RaceTracker. The loader caches the last list in results and redelivers
 * it on each start. It reloads only when content changed or nothing is cached. onReset clears that
 * cache and hides progress, and cancelling the progress dialog calls onReset.
 */
package dk.jaldedex.common.data;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.loader.content.AsyncTaskLoader;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class LegacySearchLoader extends AsyncTaskLoader<List<Participant>> implements DialogInterface.OnCancelListener
{
    Event event;
    BaseActivity activity;
    Boolean showDialog;
    /**
     * Last published list, kept so that a restart can redeliver it without a new request. onReset
     * clears it.
     */
    List<Participant> results;
    /**
     * Created only when showDialog is true; otherwise the activity's indeterminate progress bar is
     * used.
     */
    ProgressDialog progressDialog;
    String url;
    Toast toast = null;

    final PackageManager packageManager;

    public LegacySearchLoader(BaseActivity activity, String queryString, Event event, Boolean showDialog)
    {
        super(activity);
        this.activity = activity;
        this.event = event;
        this.showDialog = showDialog;

        packageManager = getContext().getPackageManager();

        queryString = queryString.trim();
        try
        {
            // A query of digits only, including one that is empty after trimming, becomes a bib
            // search. Anything else searches bib, name and club together.
            if (!queryString.matches("^[0-9]*$"))
            {
                // Non-numeric queries always get a trailing %% wildcard. The leading %% is added
                // only when the wildcard setting is on: the live setting when isActiveAt("") is
                // true, the plain one otherwise. With the setting off, "anna" becomes "anna%%",
                // encoded as "anna%25%25".
                queryString = URLEncoder.encode((event.isActiveAt("")) ? ((event.settings.enableLiveWCSearch) ? "%%" + queryString + "%%" : queryString + "%%") : ((event.settings.enableWCSearch) ? "%%" + queryString + "%%" : queryString + "%%"), "UTF-8");

                url = String.format("%s&eventid=%d&method=search&records=%d&search_bibnameclub=%s",
                        AppSettings.getApiUrl(), event.eventId, event.settings.maxResults, queryString);
            }
            else
            {
                queryString = URLEncoder.encode(queryString, "UTF-8");

                url = String.format("%s&eventid=%d&method=search&records=%d&search_bib=%s",
                        AppSettings.getApiUrl(), event.eventId, event.settings.maxResults, queryString);
            }
        }
        catch (Exception e)
        {
            // If encoding or formatting throws, url stays null, and building the URL in
            // parseResults then throws into its catch.
            e.printStackTrace();
        }
    }

    /**
     * Returns the response stream only for HTTP 200. Any other status disconnects and returns
     * null, and any exception is swallowed and also yields null. Reads time out after 15 seconds
     * and connecting after 20.
     */
    private static InputStream openStream(URL url)
    {

        InputStream result = null;
        try
        {
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(true);

            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == 200)
            {
                result = conn.getInputStream();
            }
            else
            {
                conn.disconnect();
            }
        }
        catch (Exception e)
        {
        }
        return result;
    }

    private List<Participant> parseResults()
    {
        // Here the tracker only holds the parsed records through setRunners, and its runners list
        // is what gets returned.
        RaceTracker runnerList = new RaceTracker(event, false, false);

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();

            ResultsXmlHandler2 resultsXmlHandler2 = new ResultsXmlHandler2(event);

            xmlReader.setContentHandler(resultsXmlHandler2);

            URL url = new URL(LegacySearchLoader.this.url);
            InputStream stream = openStream(url);
            try
            {
                xmlReader.parse(new InputSource(stream));
            }
            finally
            {
                // openStream may have returned null, so the stream is checked before closing.
                if (stream != null) stream.close();
            }

            runnerList.setRunners(resultsXmlHandler2.getSortedRecords(false));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // On failure null is returned instead of an empty or partly filled list.
        return runnerList.runners;
    }

    /**
     * Stores the list and delivers it only while the loader is started. The no-results toast runs
     * on the UI thread and appears only for an empty list, not for null. Progress is hidden
     * whether or not the list was delivered.
     */
    private void publishResults(List<Participant> results)
    {
        this.results = results;
        if (isStarted())
        {
            super.deliverResult(results);

            if (this.results != null && this.results.size() == 0)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        activity.showToastFromResource(R.string.results_search_no_results_message, Toast.LENGTH_LONG);
                    }
                });
            }
        }

        if (progressDialog != null) progressDialog.dismiss();
        activity.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public final void deliverResult(List<Participant> results)
    {
        // Routes every framework delivery through publishResults, so caching and progress cleanup
        // happen on each path.
        publishResults((List<Participant>) results);
    }

    @Override
    public final List<Participant> loadInBackground()
    {
        return parseResults();
    }

    @Override
    public final void onStartLoading()
    {
        // A cached list is delivered at once, before any reload decision.
        if (results != null)
        {
            publishResults(results);
        }

        // A new load starts only when content was flagged as changed or nothing is cached. The
        // progress indicator is shown only in that case.
        if (takeContentChanged() || results == null)
        {
            forceLoad();

            if (this.showDialog)
            {
                // The dialog is indeterminate and cancelable, with this loader as its cancel
                // listener, so a back press reaches onCancel.
                progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.results_searching_message), true, true, this);
                progressDialog.setCancelable(true);
            }
            else
            {
                activity.setProgressBarIndeterminateVisibility(true);
            }
        }
    }

    @Override
    public final void onStopLoading()
    {
        // Cancels any running background load before progress is hidden.
        cancelLoad();

        if (progressDialog != null) progressDialog.dismiss();
        activity.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public final void onReset()
    {
        super.onReset();

        // Stopping first cancels the load and hides progress. Dropping the cache afterwards makes
        // the next start send a fresh request.
        onStopLoading();

        if (toast != null) toast.cancel();

        if (results != null)
        {
            results = null;
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Cancelling the progress dialog resets the loader, which abandons the search and its
        // cached list.
        onReset();
        dialog.dismiss();
    }
}
