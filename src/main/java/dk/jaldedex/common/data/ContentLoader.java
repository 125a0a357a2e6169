package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Background loader that downloads and parses the content XML into ContentData, caching the result
 * across starts.
 */
public final class ContentLoader extends androidx.loader.content.AsyncTaskLoader<ContentData>
{
	private ContentData content;
	final PackageManager packageManager;
	private String url;
	private BaseActivity activity;

	/**
	 * Supply the required initialization parameters for the loader.
	 * @param context Loader context.
	 * @param url The URL of the content XML to load.
	 */
	public ContentLoader (Context context, String url)
	{
		super (context);
		// Reads the package manager through the base class's context field, so super(context) must
		// run first.
		this.packageManager = getContext().getPackageManager ();
		this.url = url;
		// The context must be a BaseActivity, or this cast throws; it is used for the network
		// check and error dialogs.
		this.activity = (BaseActivity) context;
	}
	
	/**
	 * Open a connection to the supplied URL.
	 * @param url The url to open a connection to.
	 * @return The input stream connected to the supplied URL, or null on failure.
	 */
	private static InputStream openConnection (URL url) 
	{
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		try 
		{
			urlConnection = (HttpURLConnection) url.openConnection ();
			urlConnection.setReadTimeout (10000 /* milliseconds */);
			urlConnection.setConnectTimeout (15000 /* milliseconds */);
			urlConnection.setRequestMethod ("GET");
			urlConnection.setRequestProperty ("User-agent", "mozilla");
			urlConnection.setDoInput (true);
			urlConnection.setUseCaches (true);
			urlConnection.connect ();
			int statusCode = urlConnection.getResponseCode ();
			// Any status other than 200, or any exception, yields null rather than an error.
			if (statusCode == 200) 
			{
				inputStream = urlConnection.getInputStream ();
			}
			else { urlConnection.disconnect (); }
		} 
		catch (Exception ex) {}
		return inputStream;
	}
	
	/**
	 * Publish the loaded content to the UI.
	 * @param data The loaded content.
	 */
	private void publish (ContentData data)
	{
		this.content = data;
		// if loader started then publish
		if (isStarted())
		{
			// The base class delivers the result only while the loader is started.
			super.deliverResult (data);
		}
		// else hold publication till loader is started
	}
	
	/**
	 * Load the content from the URL.
	 * @return The content extracted from the XML.
	 */
	private ContentData loadContent () 
	{		
		ContentData content = new ContentData ();
        InputStream iStream = null;
        URL url = null;
        try
        {                       	
        	// Without a network connection, an empty ContentData is returned and no error is
        	// shown.
        	if (activity.isNetworkConnected ()) 
        	{        
	        	XMLReader reader = SAXParserFactory.newInstance ().newSAXParser ().getXMLReader ();
		        // ContentParser parses the XML
		        ContentParser handler = new ContentParser ();
		        reader.setContentHandler (handler);
	
		        // download the XML document
	    		url = new URL (this.url);

	            iStream = openConnection (url);
	            // A null stream from openConnection makes the parse throw, which lands in the
	            // catch and shows the parser error dialog.
	            reader.parse (new InputSource (iStream));
	            ContentData temp = null;
	            // getContent is static, so this reads the parser's shared result; an XML with no
	            // CONTENT element keeps the empty ContentData.
	            if ((temp = handler.getContent ()) != null)
	            {
	            	content = temp;
	            }
            }
        }
        // download and XML parsing exceptions
        catch (Exception e)
        {
        	e.printStackTrace ();
        	activity.showDialogFromResources (R.string.results_parser_error_title, 
                    R.string.results_parser_error_message, "results_parser_error");
        }
        finally
        {
        	if (iStream != null)
        	{
        		try { iStream.close (); } catch (Exception e) {}
        	}
        }
        return content;
	}
	
	/* 
	 * Runs on a worker thread.
	 */
	@Override
	public final ContentData loadInBackground ()
	{
		return loadContent ();
	}
	
	/* 
	 * Runs on the UI thread
	 */
	@Override
	public final void deliverResult (ContentData data)
	{
		publish ((ContentData) data);
	}
	
	/* 
	 * Runs on the UI thread when loading starts
	 */
	@Override
	public final void onStartLoading ()
	{
		// Cached content is redelivered immediately when loading starts.
		if (this.content != null)
		{
			publish (this.content);
		}

		// A new load starts when content changed while stopped or nothing is cached yet.
		if (takeContentChanged () == true || this.content == null)
		{
			forceLoad ();
		}
	}
	
	/* 
	 * Runs on the UI thread when loading stops
	 */
	@Override
	public final void onStopLoading ()
	{
		// Attempt to cancel the current load task if possible.
		cancelLoad ();
	}

	/* 
	 * Runs on the UI thread when the loader is reset
	 */
	@Override
	public final void onReset ()
	{
		// After a reset the cache is cleared, so the next start reloads.
		super.onReset ();
		// Ensure the loader is stopped
		cancelLoad ();			
		if (this.content != null)
		{ 
			this.content = null;
		}
	}
}
