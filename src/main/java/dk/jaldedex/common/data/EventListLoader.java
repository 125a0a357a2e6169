/*
 * Loads an event list in the background for an Android loader: it fetches XML over HTTP, parses it
 * with a SAX handler and caches the result for redelivery. The framework calls loadInBackground
 * off the main thread, while deliverResult, onStartLoading, onStopLoading and onReset manage the
 * cached loadedEvents. Failed loads are counted, and the third one in a row asks the activity to
 * show an error dialog. Both constructors cast the context to BaseActivity, so it must be one.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// Utility class, just provides higher level interface to network/parsing layer
public final class EventListLoader extends androidx.loader.content.AsyncTaskLoader<EventList> {
	/**
	 * Used to check connectivity and to show the error dialog.
	 */
	BaseActivity activity;
	String url;
	/**
	 * When true, three demo events are added at the front of each parsed list.
	 */
	boolean demo = false;

	/**
	 * Last list passed to deliverEvents; it is handed out again on restart until onReset clears
	 * it.
	 */
	EventList loadedEvents;
	/**
	 * Counts consecutive failures; a successful parse resets it to 0.
	 */
	int failCount = 0;

	final PackageManager packageManager = getContext().getPackageManager();

	public EventListLoader(Context context, String url) {
		super(context);

		activity = (BaseActivity) context;
		this.url = url;
	}

	public EventListLoader(Context context, String url, boolean demo) {
		super(context);

		activity = (BaseActivity) context;
		this.url = url;
		this.demo = demo;
	}

	/**
	 * Returns the response body only for HTTP 200. Any other code or an exception disconnects an
	 * opened connection and returns null. The read timeout is 10 seconds and the connect timeout
	 * 15 seconds.
	 */
	private static InputStream openStream(URL xmlUrl) {
		try {
			InputStream stream = null;
			HttpURLConnection con = null;

			try {
				con = (HttpURLConnection) xmlUrl.openConnection();
				con.setReadTimeout(10000 /* milliseconds */);
				con.setConnectTimeout(15000 /* milliseconds */);
				con.setRequestMethod("GET");
				con.setDoInput(true);

				con.setUseCaches(true);
				con.connect();

				int responseCode = con.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					stream = con.getInputStream();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (stream == null && con != null) {
				con.disconnect();
			}

			return stream;
		} finally { }
	}

	/**
	 * The list is cached even while the loader is stopped, so onStartLoading can deliver it later.
	 */
	private void deliverEvents(EventList events) {
		loadedEvents = events;

		// The loader machinery ensures that the result is only
		// delivered if the loader is started so same condition here.
		if (isStarted()) {
			super.deliverResult(events);
		}
	}

	/**
	 * Without a network connection it returns an empty EventList and makes no request. An
	 * exception thrown before parsing finishes leaves that empty list as the result.
	 */
	private EventList loadEvents() {
		EventList result = new EventList();

		try {
			if (activity.isNetworkConnected()) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				EventDataParser parser = new EventDataParser();

				xr.setContentHandler(parser);

				StringBuilder sb = new StringBuilder();

				sb.append("Loading: ");
				sb.append(url);

				URL xmlUrl = new URL(url);

				InputStream stream = openStream(xmlUrl);
				// Closes the stream even when parsing throws.
				try {
					xr.parse(new InputSource(stream));
				} finally {
					if (stream != null) {
						stream.close();
					}
				}
				result = parser.dataSet;

				// Each demo event is inserted at index 0, so they end up reversed: 9999996,
				// 9999998, 9999999, then the parsed events, all dated at load time.
				if (demo) {
					Event event = new Event(result.info);

					event.setEventId("9999999");
					event.title = "USS Demo Event (9999999)";
					event.setGroupId("4");
					event.date = new Date();
					event.organizer = "DEN";
					event.name = "Denmark";
					event.region = "K\u00f8benhavn";

					result.events.add(0, event);

					event = new Event(result.info);

					event.setEventId("9999998");
					event.title = "USS Demo Event (9999998)";
					event.setGroupId("1");
					event.date = new Date();
					event.organizer = "DEN";
					event.name = "Denmark";
					event.region = "K\u00f8benhavn";

					result.events.add(0, event);

					event = new Event(result.info);

					event.setEventId("9999996");
					event.title = "USS Demo Event (9999996)";
					event.setGroupId("1");
					event.date = new Date();
					event.organizer = "DEN";
					event.name = "Denmark";
					event.region = "K\u00f8benhavn";

					result.events.add(0, event);
				}

				failCount = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();

			failCount ++;

			// The test is equality, so the dialog appears once, at the third failure in a row; a
			// success must reset the count before it can appear again.
			if (failCount == 3) {
				activity.showDialogFromResources(R.string.results_parser_error_title, R.string.results_parser_error_message,
						"results_parser_error");
			}

		}

		return (result != null) ? result : null;
	}

	/**
	 * Framework deliveries go through deliverEvents so every result is also cached.
	 */
	@Override
	public void deliverResult(EventList result) {
		deliverEvents(((EventList) result));
	}

	@Override
	public EventList loadInBackground() {
		return loadEvents();
	}

	@Override
	public void onStartLoading() {
		// We already have an event load available, go with that first
		if (loadedEvents != null) {
			deliverEvents(loadedEvents);
		}

		// Delivers any cached list at once, then still reloads when content changed or nothing is
		// cached yet.
		if (takeContentChanged() || loadedEvents == null) {
			// Has something changed or no result yet? Load it
			forceLoad();
		}
	}

	/**
	 * Cancels any load in progress; loadedEvents is kept for the next start.
	 */
	@Override
	public void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onReset() {
		super.onReset();

		// cancelLoad() runs before the cached list is discarded.
		cancelLoad();

		// Discard the loaded list
		if (loadedEvents != null) {
			loadedEvents = null;
		}
	}
}
