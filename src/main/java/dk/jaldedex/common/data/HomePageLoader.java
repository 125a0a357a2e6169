/*
 * Loads the home page record list in the background for an Android loader. loadInBackground builds
 * a request URL from remote config values and the participant's profile, fetches it over HTTP and
 * streams the XML through a RecordHandler. The loaded list is cached in data, and setData hands it
 * to the loader framework only while the loader is started. This lets onStartLoading redeliver the
 * cached list at once and reload only when it is missing or the content changed. An exception or
 * no network yields an empty list.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.loader.content.AsyncTaskLoader;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.util.RemoteConfigManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class HomePageLoader extends AsyncTaskLoader<RecordList> {

    final PackageManager packageManager;
    BaseActivity activity;
    RecordList data;
    ParticipantProfile request;

    public HomePageLoader(Context context, ParticipantProfile request) {
        super(context);
        packageManager = getContext().getPackageManager();
        // The context must be a BaseActivity, or this cast fails; it is kept for the network check
        // in parseHomePage.
        this.activity = (BaseActivity)context;
        this.request = request;
    }

    /**
     * Returns the response body stream only for HTTP 200. Any other status disconnects and returns
     * null, and any exception is printed and also gives null. Connecting waits up to 15 s and
     * reading up to 10 s.
     */
    private static InputStream openStream(URL feedUrl)  {
        HttpURLConnection conn = null;
        InputStream stream = null;
        try {
            conn = (HttpURLConnection)feedUrl.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(true);
            conn.connect();
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                stream = conn.getInputStream();
            } else {
                conn.disconnect();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return stream;
    }

    private void setData(RecordList data) {
        this.data = data;
        // While stopped, the list is only cached, and onStartLoading delivers it on the next
        // start.
        if (isStarted())
            super.deliverResult(data);
    }

    private RecordList parseHomePage() {
        RecordList res = new RecordList();
        try {

            // Offline, no request is made and the empty list created above is returned.
            if (this.activity.isNetworkConnected()) {

                // Construct a parser
                SAXParserFactory fabrik = SAXParserFactory.newInstance();
                SAXParser parser = fabrik.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();

                // Do not resolve external entities where the parser supports switching them off
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (SAXException ignored) {
                }

                // Create the handler that collects the records
                RecordHandler recHandler = new RecordHandler();
                xmlReader.setContentHandler(recHandler);

                // The base URL is joined with '&', so it must already carry a query part; a null
                // place is sent as "0".
                String query = String.format("%s&apiuser=%s&apikey=%s&eventid=%d&method=apphomepage&onregid=%s",
                        FirebaseRemoteConfig.getInstance().getString("UL_BASE_URL"),
                        FirebaseRemoteConfig.getInstance().getString("UL_APU"),
                        RemoteConfigManager.decryptValue("UL_APK"),
                        this.request.profileId,
                        (this.request.place != null) ? this.request.place : "0");

                URL feedUrl = new URL(query);

                // Open a connection to the URL and parse its InputStream
                InputStream stream = openStream(feedUrl);
                InputSource source = new InputSource(stream);
                try {
                    xmlReader.parse(source);
                } finally {
                    if (stream != null) stream.close();
                }
                // Stays null if the response had no Data element.
                res = recHandler.result;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    // Runs on the UI thread
    @Override
    public void deliverResult(RecordList data) {
        setData((RecordList)data);
    }

    // Runs on a worker thread
    @Override
    public RecordList loadInBackground() {
        RecordList result = parseHomePage();
        return result;
    }

    @Override
    public void onStartLoading() {

        if (data != null) {
            // Deliver any previously loaded data immediately.
            setData(this.data);
        }

        if (takeContentChanged() || data == null) {
            // Reload when the content changed or nothing has been loaded yet
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task.
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();

        // Attempt to cancel the current load task.
        cancelLoad();

        // At this point we can release the resources associated with 'data'.
        if (this.data != null) {
            // Clearing the cache makes the next onStartLoading call forceLoad.
            this.data = null;
        }
    }
}
