/*
 * Runs one account request on a loader's background thread: loadInBackground builds the service
 * URL from remote config, posts the subclass's buildQuery body through openStream, and feeds the
 * answer to a ProfileXmlHandler. deliverResult caches the result in data, so onStartLoading can
 * hand it back at once and only requests again when the content changed or nothing is cached.
 */
package dk.jaldedex.common.data;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.common.util.RemoteConfigManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Base of the account loaders: a POST on the account service (remote config UL_DATA_URL, the
 * identity API of ResultsLoader2) with the subclass's method and parameters as its form body, so
 * that no password goes in the URL; its answer parsed by ProfileXmlHandler. Delivers the Profile,
 * or null with the service's error text in message.
 */
public abstract class ProfileRequestLoader extends AsyncTaskLoader<Profile> {

    /**
     * Last delivered Profile; null until a load succeeds, and null again after onReset.
     */
    Profile data;
    /** Error text of the last answer, null when there was none. */
    public String message;

    ProfileRequestLoader(final Context context) {
        super(context);
    }

    /** The method and its parameters, e.g. "method=view&id=5001". */
    abstract String buildQuery() throws UnsupportedEncodingException;

    /**
     * A null value is sent as an empty parameter, e.g. a missing city gives "city=".
     */
    static String encode(final String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }

    /**
     * Returns the response stream only for HTTP 200; any other status disconnects and any
     * exception is printed, and both give null.
     */
    private static InputStream openStream(final URL url, final String body) {
        InputStream input = null;
        try {
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.connect();
            try (OutputStream output = conn.getOutputStream()) {
                output.write(body.getBytes("UTF-8"));
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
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
    public final Profile loadInBackground() {
        InputStream input = null;
        try {
            // The credentials are appended with "&", so UL_DATA_URL must already carry a query
            // string.
            final String url = String.format("%s&apiuser=%s&apikey=%s",
                    FirebaseRemoteConfig.getInstance().getString("UL_DATA_URL"),
                    FirebaseRemoteConfig.getInstance().getString("UL_MAPU"),
                    RemoteConfigManager.decryptValue("UL_MAPK"));

            final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            final XMLReader xmlReader = parser.getXMLReader();
            final ProfileXmlHandler handler = new ProfileXmlHandler();
            xmlReader.setContentHandler(handler);
            input = openStream(new URL(url), buildQuery());
            // A null stream from openStream makes the parse throw, so the load ends in the catch
            // and returns null with message left unchanged.
            xmlReader.parse(new InputSource(input));

            message = handler.error;
            // An Error element wins: the Profile is dropped even if a Record was parsed too.
            return handler.error == null ? handler.profile : null;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public final void deliverResult(final Profile profile) {
        // Cached even while stopped, so the next start redelivers it.
        data = profile;
        if (isStarted()) {
            super.deliverResult(profile);
        }
    }

    @Override
    protected final void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // A null result leaves nothing cached, so every start retries the request.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        super.onReset();
        cancelLoad();
        // Cleared after cancelling, so a restarted loader fetches afresh.
        data = null;
    }
}
