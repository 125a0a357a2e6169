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
 * Loader for event data at a caller-given URL, parsed by DataXmlHandler.
 */
public final class EventDataLoader extends androidx.g.b.a_2 {
    final PackageManager packageManager;
    EventData result;
    BaseActivity activity;
    String url;


    public EventDataLoader(Context context, String eventUrl) {
        super(context);

        packageManager = h.getPackageManager();
        activity = (BaseActivity) context;

        url = eventUrl;
    }


    /**
     * Gives null for failures and non-200 responses; the following parse then fails into the
     * catch.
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


    private void deliverResult(EventData data) {
        result = data;

        if (i_3)
            super.a(data);
    }


    /**
     * Returns an empty EventData offline or on error; the handler's data may still be null.
     */
    private EventData loadEventData() {
        // Load the event data
        EventData data = new EventData();

        try {
            if (activity.isNetworkConnected()) {

                SAXParserFactory factory = SAXParserFactory.newInstance();
                XMLReader xmlReader = factory.newSAXParser().getXMLReader();

                DataXmlHandler dataHandler = new DataXmlHandler();
                xmlReader.setContentHandler(dataHandler);

                // This string is built and dropped.
                new StringBuilder("Loading: ").append(url);
                URL downloadUrl = new URL(url);

                xmlReader.parse(new InputSource(openStream(downloadUrl)));
                data = dataHandler.data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }


    @Override
    public final void a(Object data) {
        deliverResult((EventData) data);
    }


    @Override
    public Object d() {
        return loadEventData();
    }


    @Override
    public void f() {
        if (result != null)
            deliverResult(result);

        // Starts loading when nothing is cached or m() is true.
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

        // Drops the cache so the loader starts fresh after a reset.
        if (result != null)
            result = null;
    }
}
