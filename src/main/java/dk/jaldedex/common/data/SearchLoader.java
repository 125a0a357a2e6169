/*
 * Runs a participant search for one event in the background and delivers the parsed list to the
 * calling activity, with a progress indicator and a toast for empty results. The constructor
 * builds the request URL from remote config values and the query. loadInBackground downloads that
 * URL and parses the XML with ResultsXmlHandler2. Results are cached, redelivered on each start
 * and cleared by onReset, and cancelling the progress dialog resets the loader. On a fetch or
 * parse exception the list stays empty rather than null, so the no-results toast appears.
 */
package dk.jaldedex.common.data;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.loader.content.AsyncTaskLoader;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class SearchLoader extends AsyncTaskLoader<List<Participant>> implements DialogInterface.OnCancelListener
{
    Event event;
    BaseActivity activity;
    Boolean showDialog;
    List<Participant> results;
    ProgressDialog progressDialog;
    String url;
    Toast toast = null;

    final PackageManager packageManager;

    public SearchLoader(BaseActivity activity, String queryString, Event event, Boolean showDialog)
    {
        super(activity);
        this.activity = activity;
        this.event = event;
        this.showDialog = showDialog;

        packageManager = getContext().getPackageManager();

        queryString = queryString.trim();
        try
        {
            String queryParam;

            // Digits only, including a query that is empty after trimming, means a bib search.
            // Anything else matches bib, name or club with %% on both sides: "ann lee" is sent as
            // "%25%25ann+lee%25%25".
            if (!queryString.matches("^[0-9]*$"))
            {
                queryParam = "search_bibnameclub=" + URLEncoder.encode("%%" + queryString + "%%", "UTF-8");
            }
            else
            {
                queryParam = "search_bib=" + URLEncoder.encode(queryString, "UTF-8");
            }

            // The base URL, API user and key come from remote config, the key through
            // RemoteConfigManager.decryptValue. The record limit is fixed at 500. If any step
            // throws, url stays null and no request can be built.
            url = String.format("%s&apiuser=%s&apikey=%s&eventid=%d&method=search&records=%d&%s",
                    FirebaseRemoteConfig.getInstance().getString("UL_BASE_URL"),
                    FirebaseRemoteConfig.getInstance().getString("UL_APU"),
                    RemoteConfigManager.decryptValue("UL_APK"),
                    event.eventId, 500, queryParam);
        }
        catch (Exception e)
        {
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
        // Starts as an empty list, so a failure anywhere below still returns a non-null result.
        List<Participant> runnerList = new ArrayList<>();
        InputStream stream = null;

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();

            ResultsXmlHandler2 resultsXmlHandler2 = new ResultsXmlHandler2(event);

            xmlReader.setContentHandler(resultsXmlHandler2);

            URL url = new URL(SearchLoader.this.url);
            stream = openStream(url);
            xmlReader.parse(new InputSource(stream));

            // Replaced only when parsing finishes without an exception.
            runnerList = resultsXmlHandler2.getSortedRecords(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally covers both success and failure. A close error is ignored so it
            // cannot replace the result.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        return runnerList;
    }

    /**
     * Stores the list and delivers it only while the loader is started.
     */
    private void publishResults(List<Participant> results)
    {
        this.results = results;
        if (isStarted())
        {
            super.deliverResult(results);

            // Only an empty list triggers the toast, posted to the UI thread. A null list is
            // delivered without one.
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

        // The progress dialog is dismissed here, as well as by onStopLoading or onCancel.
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

        // A new load starts only when content was flagged as changed or nothing is cached, and
        // only then is progress shown.
        if (takeContentChanged() || results == null)
        {
            forceLoad();

            if (this.showDialog)
            {
                // Indeterminate and cancelable, with this loader as cancel listener, so a back
                // press reaches onCancel.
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

        // Stopping first cancels the load and hides progress. Clearing the cache afterwards makes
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
