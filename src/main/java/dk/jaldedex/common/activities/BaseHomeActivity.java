/*
 * Runs the app's home screen. On creation it loads the participant profile and app config, builds
 * feature buttons and two banners from the main menu XML, starts a countdown toward a configured
 * date, and routes deep links or launch extras to a participant or result screen. Menu rows come
 * from loadMenuItems, which parses the downloaded main.xml or a bundled fallback, and go to
 * setupFeatureButtons and the banner handlers; buildIntent then maps each chosen row to an Intent.
 * A static reference to the live instance makes a second creation forward its launch data to
 * MainActivity and close itself. Whenever this screen launches another, skipOfflineCheck is set so
 * the next onResume skips the offline alert once.
 */
package dk.jaldedex.common.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.BeaconData;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.ParticipantProfile;
import dk.jaldedex.common.objects.RelativeLayoutButton;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Subclasses only supply stopLocationUpdates; drawerLayout and the dialog, logging, toast and
 * network helpers used here are inherited.
 */
public abstract class BaseHomeActivity extends BaseMainActivity {

	/**
	 * Instance that passed the duplicate check in onCreate; onCreate tests it for null to detect a
	 * second home screen, and onBackPressed and onDestroy clear it so the next launch counts as
	 * the first.
	 */
	private static BaseHomeActivity current = null;

	/**
	 * Countdown digit views, looked up only when the layout has a view named counter_container;
	 * otherwise they stay null and startCountdown returns early.
	 */
	private TextView secondsText;
	private TextView minutesText;
	private TextView hoursText;
	private TextView daysText;
	private View counterContainer;
	/**
	 * Running timer; onStop cancels and clears it, and onRestart starts a new one from the
	 * recomputed remaining time.
	 */
	private CountDownTimer countdownTimer = null;
	private FirebaseAnalytics analytics;

//region Hidden Members
	protected ParticipantProfile settings;
	/**
	 * Set from App.getDataStore in onCreate, and only on the first instance; supplies the default
	 * event id, the required revision, the version string and the countdown target date.
	 */
	protected AppConfig appConfig;

	/**
	 * Ids parsed from a deep link or the launch extras, where zero means absent; a positive
	 * eventId opens a participant or result screen, after which eventId and entryId return to
	 * zero.
	 */
	protected int eventId = 0;
	protected int entryId = 0;
	protected int onRegId = 0;
	/**
	 * Message from the launch extras; shown as a dialog at once when no event id came with it,
	 * otherwise passed to the screen that gets opened.
	 */
	protected String pendingMessage = null;
	/**
	 * Set after this screen launches another so that returning through onResume does not raise the
	 * offline alert; onResume resets it on every call.
	 */
	protected boolean skipOfflineCheck = false;

//endregion

//region Private Methods

	private boolean isVersionSupported() {
		// With no config loaded the app always counts as supported.
		if (appConfig != null) {
			// Default used if the app's own package lookup fails; a required revision of 40 then
			// passes, while 1200 fails.
			int appRevision = 999;
			try {
				appRevision = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e) {
			}
			if (appRevision < appConfig.revision) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads a generated resource constant by field name through reflection, e.g. "feature_button3"
	 * on R.id; getInt on a static field ignores its object argument. Any lookup failure becomes a
	 * RuntimeException, which setupFeatureButtons catches per button or banner.
	 */
	private static int getResourceId(String name, Class<?> resClass) {
		try {
			Field field = resClass.getDeclaredField(name);
			return field.getInt(field);
		}
		catch (Exception e) {
			throw new RuntimeException("No resource ID found for: " + name + " / " + resClass, e);
		}
	}

	/**
	 * Ticks once per second over the given milliseconds, splitting the remaining time into days,
	 * hours, minutes and seconds; does nothing when the layout has no counter.
	 */
	private void startCountdown(long timeInterval) {
		if (counterContainer == null) {
			return;
		}

		countdownTimer = new CountDownTimer(timeInterval, 1000L) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Made visible on each tick because onCreate hides the container until the first
				// tick arrives.
				counterContainer.setVisibility(View.VISIBLE);
				// Each unit is the remainder below the next larger unit divided by its own size;
				// 90061000 ms shows 1 day, 1 hour, 1 minute and 1 second.
				secondsText.setText(String.format("%d", millisUntilFinished % 60000L / 1000L));
				minutesText.setText(String.format("%d", millisUntilFinished % 3600000L / 60000L));
				hoursText.setText(String.format("%d", millisUntilFinished % 86400000L / 3600000L));
				daysText.setText(String.format("%d", millisUntilFinished / 86400000L));
			}

			@Override
			public void onFinish() {
				// Once the target is reached the counter is hidden and every digit reset to zero.
				counterContainer.setVisibility(View.INVISIBLE);
				secondsText.setText("0");
				minutesText.setText("0");
				hoursText.setText("0");
				daysText.setText("0");
			}
		}.start();
	}
//endregion

//region Protected Methods

	@Override
	protected String getSearchProviders() {
		// Provider string for filtering menu content: "google," is prefixed only when
		// checkPlayServices(false) returns true, giving "google,<role>", else just the profile
		// role.
		return (checkPlayServices(false) ? "google," : "") + settings.getRole();
	}

	/**
	 * Value returned here is passed to setupDrawer as its second argument in onCreate, before the
	 * config or views are set up.
	 */
	public abstract int stopLocationUpdates();

	/**
	 * Countdown target date from appConfig.updatedAt; onCreate and onRestart convert it with
	 * DateUtils.toRoundedSeconds, and both check appConfig for null before calling.
	 */
	protected Date getGeofencePendingIntent() {
		return appConfig.updatedAt;
	}

	/**
	 * Maps a row type, compared case-insensitively, to the screen it opens; some types add an
	 * extra naming the XML file that screen loads. Link types (shop, banner, signup, browser,
	 * safari) give a VIEW intent on the row url and log a browser event first. An unknown type
	 * yields an empty Intent with no component or action, which callers test to skip launching;
	 * any exception, such as a null type, is rethrown with the type in its message.
	 */
	protected Intent buildIntent(ContentRow m) {
		try {
			if (m.type.equalsIgnoreCase("results")) {
				return new Intent(this, ResultActivity.class);
			}
			else if (m.type.equalsIgnoreCase("event_bar")) {
				return new Intent(this, EventBarActivity.class);
			}
			else if (m.type.equalsIgnoreCase("event_list")) {
				return new Intent(this, EventListActivity.class);
			}
			else if (m.type.equalsIgnoreCase("my_events")) {
				return new Intent(this, MyEventsActivity.class);
			}
			else if (m.type.equalsIgnoreCase("training")) {
				Intent intent = new Intent(this, ProgramActivity.class);
				intent.putExtra("program.xml", "training.xml");
				intent.putExtra("screen_name", "Training");
				return intent;
			}
			else if (m.type.equalsIgnoreCase("schedule")) {
				Intent intent = new Intent(this, ProgramActivity.class);
				intent.putExtra("program.xml", "program.xml");
				return intent;
			}
			else if (m.type.equalsIgnoreCase("calendar")) {
				Intent intent = new Intent(this, CalendarActivity.class);
				intent.putExtra("program.xml", "program.xml");
				return intent;
			}
			else if (m.type.equalsIgnoreCase("news")) {
				return new Intent(this, NewsActivity.class);
			}
			else if (m.type.equalsIgnoreCase("info")) {
				Intent intent = new Intent(this, InfoActivity.class);
				intent.putExtra("info.xml", "info.xml");
				return intent;
			}
			else if (m.type.equalsIgnoreCase("info_bar")) {
				Intent intent = new Intent(this, InfoBarActivity.class);
				intent.putExtra("info.xml", "info.xml");
				return intent;
			}
			else if (m.type.equalsIgnoreCase("map")) {
				Intent intent = new Intent(this, MapsActivity.class);
				intent.putExtra("enable_route_section", true);
				return intent;
			}
			else if (m.type.equalsIgnoreCase("map_select")) {
				return new Intent(this, MapBarActivity.class);
			}
			else if (m.type.equalsIgnoreCase("media")) {
				return new Intent(this, VideoActivity.class);
			}
			else if (m.type.equalsIgnoreCase("photo")) {
				Intent intent = new Intent(getApplicationContext(), PhotoActivity.class);
				intent.putExtra("social.xml", "photo.xml");
				return intent;
			}
			else if (m.type.equalsIgnoreCase("pace")) {
				return new Intent(this, PaceActivity.class);
			}
			else if (m.type.equalsIgnoreCase("share")) {
				Intent intent = new Intent(this, ImageShareActivity.class);
				intent.putExtra("dk.jaldedex.extra_share_type", 200);
				return intent;
			}
			else if (m.type.equalsIgnoreCase("social")) {
				return new Intent(this, SocialActivity.class);
			}
			else if (m.type.equalsIgnoreCase("shop")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m.url));
				logBrowserEvent(m.getResolvedUrl(), m.title);
				return intent;
			}
			else if (m.type.equalsIgnoreCase("banner") || m.type.equalsIgnoreCase("signup")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m.url));
				logBrowserEvent(m.getResolvedUrl(), m.title);
				return intent;
			}
			else if (m.type.equalsIgnoreCase("browser") || m.type.equalsIgnoreCase("safari")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m.url));
				logBrowserEvent(m.getResolvedUrl(), m.title);
				return intent;
			}
			else if (m.type.equalsIgnoreCase("webview")) {
				// Passes the display text, section title, raw url and resolved url, the last under
				// the page_id key.
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("dk.jaldedex.title", m.getDisplayText());
				intent.putExtra("dk.jaldedex.config", m.sectionTitle);
				intent.putExtra("dk.jaldedex.url_string", m.url);
				intent.putExtra("dk.jaldedex.page_id", m.getResolvedUrl());
				return intent;
			}
		}
		catch (Exception e) {
			throw new RuntimeException("No Intent found for type: " + m.type, e);
		}
		// Reached only for unrecognised types; the result has neither component nor action.
		return new Intent();
	}

	/**
	 * Parses main.xml with SAX and returns one section of the first group after filtering by app
	 * language and search providers; callers use section 0 for feature buttons and section 1 for
	 * banners. Every call re-reads and re-parses the whole file. On any failure the error is
	 * printed and an empty section returned, so callers see zero rows instead of an exception.
	 */
	protected ContentSection loadMenuItems(int section) {
		ContentSection content = new ContentSection();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			ContentParser contentHandler = new ContentParser();
			xr.setContentHandler(contentHandler);

			InputStream is = AppConfig.openFile(this, "main.xml");
			// A null stream from AppConfig.openFile falls back to the bundled raw main_data
			// resource.
			if (is == null) {
				is = getResources().openRawResource(R.raw.main_data);
			}
			try {
				xr.parse(new InputSource(is));
			}
			finally {
				// Closed in finally so the stream is released even when parsing throws.
				is.close();
			}

			// The parsed tree is read back through the static ContentParser.getContent rather than
			// from the handler instance created above.
			content = ContentParser.getContent().filterLanguage(getString(R.string.app_language), getSearchProviders()).getFirstGroup().getSection(section);
		}
		catch (Exception e) {
			System.out.println(e);
		}
		return content;
	}
//endregion

//region Event Handlers

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		// Requests a 32-bit RGBA window format once attached, the same format onCreate sets.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open left drawer first, then an open right drawer, and only then clears
		// the static reference and finishes, so a later launch is not taken for a duplicate.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START, true);
		}
		else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
			drawerLayout.closeDrawer(GravityCompat.END, true);
		}
		else {
			current = null;
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		// Load the participant profile for the selected event
		settings = ParticipantProfile.loadProfile(App.getSelectedEventId());

		// Both drawer flags are set before setupDrawer builds the main layout.
		useDrawer = getResources().getBoolean(R.bool.config_enableLeftDrawer);
		rightDrawerEnabled = getResources().getBoolean(R.bool.config_enableRightDrawer);
		setupDrawer(R.layout.main, stopLocationUpdates());

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// A home instance already exists: this one finishes and relaunches the package's
		// MainActivity with NEW_TASK and CLEAR_TOP, forwarding beacon data, message, event and
		// entry ids from the extras and, for VIEW links, the eventid, entryid and profileid query
		// values. It returns before touching appConfig, analytics or views.
		if (current != null) {
			current = null;

			finish();

			Intent intent = new Intent();
			// The target class name is derived from the package name, so the launch needs a
			// MainActivity in the app's root package.
			intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".MainActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Launch main with intent filter.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				BeaconData beaconData = bundle.getParcelable("dk.jaldedex.Beacon");
				if (beaconData != null) {
					intent.putExtra("dk.jaldedex.Beacon", (android.os.Parcelable) beaconData);
				}
				String pendingMessage = bundle.getString("message");
				if (pendingMessage != null) {
					intent.putExtra("message", pendingMessage);
				}
				String eventIdStr = bundle.getString("eventid");
				if (eventIdStr != null) {
					intent.putExtra("eventid", eventIdStr);
				}
				String entryIdStr = bundle.getString("entryid");
				if (entryIdStr != null) {
					intent.putExtra("entryid", entryIdStr);
				}

				for (String key : bundle.keySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append("Key: ").append(key).append(" Value: ").append(bundle.get(key));
				}

				// Query values replace extras of the same name because they are put afterwards.
				if (Intent.ACTION_VIEW.equals(this.getIntent().getAction())) {
					Uri data = this.getIntent().getData();
					String queryEventId = data.getQueryParameter("eventid");
					if (queryEventId != null) {
						intent.putExtra("eventid", queryEventId);
					}
					String queryEntryId = data.getQueryParameter("entryid");
					if (queryEntryId != null) {
						intent.putExtra("entryid", queryEntryId);
					}
					String profileIdStr = data.getQueryParameter("profileid");
					if (profileIdStr != null) {
						intent.putExtra("profileid", profileIdStr);
					}
					StringBuilder sb = new StringBuilder();
					sb.append("URL Query: ").append(data.getQuery());
				}
			}

			startActivity(intent);
			return;
		}

		// Set current activity to "this"
		current = this;

		// Read only after the duplicate check, so a relaunching instance never sets appConfig.
		appConfig = App.getDataStore();

		// Use the event from the app config if no event is selected yet
		if (App.getSelectedEventId() == 0) {
			// The config's event becomes the selection only when none is set; the profile loaded
			// at the top used the selection as it stood before this default.
			App.setSelectedEventId(appConfig.eventId);
		}

		analytics = FirebaseAnalytics.getInstance(this);
		// AnalyticsLogger gets the instance before the user properties below are set.
		AnalyticsLogger.setFirebaseAnalytics(analytics);

		StringBuilder sb = new StringBuilder();
		sb.append("FIR ID: ").append(FirebaseInstanceId.getInstance());

		// Load Remote Config
		RemoteConfigManager.initRemoteConfig();
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
			@Override
			public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					return;
				}

				task.getResult();
			}
		});

		// Collect device data for analytics
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		String screenSize = "UNKNOWN";
		Configuration config2 = getResources().getConfiguration();
		// Maps the size bits of screenLayout to a label; values outside the four cases keep
		// UNKNOWN.
		switch (config2.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = "LARGE";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenSize = "NORMAL";
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = "SMALL";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = "XLARGE";
				break;
		}

		boolean longScreen = (config2.screenLayout & Configuration.SCREENLAYOUT_LONG_YES) > 0;
		if (longScreen) {
			new StringBuilder().append(screenSize).append("_LONG");
		}

		String dpSize = String.format("%dx%d@%.2f", (int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density), metrics.density);

		sb.append("| VERSION = ").append(Build.VERSION.SDK_INT);
		sb.append("| METRICS = ").append(String.valueOf(metrics.toString()));
		sb.append("| LOCALE = ").append(getResources().getConfiguration().locale);
		sb.append("| MODEL = ").append(Build.MODEL);
		sb.append("| MANUFACTURER = ").append(Build.MANUFACTURER);

		// The config version loses '-', ':' and spaces before the "v" prefix, e.g. "1.2-3" becomes
		// "v1.23".
		AnalyticsLogger.setUserProperty(Build.MODEL, AnalyticsLogger.deviceMakeKey);
		AnalyticsLogger.setUserProperty("v" + appConfig.version.replaceAll("[-: ]", ""),
				AnalyticsLogger.appConfigKey);
		// Screen size in dp is pixels divided by density, truncated; 1080x1920 pixels at density
		// 2.625 gives 411 by 731.
		AnalyticsLogger.setUserProperty(String.format("dp_%dx%dx%.2f", (int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density), metrics.density),
				AnalyticsLogger.deviceScreenKey);

		setupFeatureButtons();
		// The counter block runs only when findViewByName finds counter_container; digits start at
		// zero and the container stays hidden until the first tick.
		counterContainer = findViewByName("counter_container");
		if (counterContainer != null) {
			secondsText = (TextView) findViewById(R.id.secValue);
			minutesText = (TextView) findViewById(R.id.minValue);
			hoursText = (TextView) findViewById(R.id.hourValue);
			daysText = (TextView) findViewById(R.id.dayValue);

			counterContainer.setVisibility(View.INVISIBLE);
			secondsText.setText("0");
			minutesText.setText("0");
			hoursText.setText("0");
			daysText.setText("0");

			// Remaining time in milliseconds; it stays 0 without a config, and a value of zero or
			// less starts no timer, leaving the counter hidden.
			long timeLeft = 0;
			if (appConfig != null) {
				timeLeft = 1000L * DateUtils.toRoundedSeconds(getGeofencePendingIntent());
			}

			if (timeLeft > 0) {
				startCountdown(timeLeft);
			}
		}

		// Get event id to load from URI
		if (Intent.ACTION_VIEW.equals(this.getIntent().getAction())) {
			Uri data = this.getIntent().getData();
			eventId = StringUtils.toInt(data.getQueryParameter("eventid"));
			entryId = StringUtils.toInt(data.getQueryParameter("entryid"));
			onRegId = StringUtils.toInt(data.getQueryParameter("onregid"));
		}
		else {
			// Get event id to load from Intent
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				BeaconData beaconData = extras.getParcelable("dk.jaldedex.Beacon");
				if (beaconData != null) {
					onConnectionFailed(beaconData);
				}

				pendingMessage = extras.getString("message");
				eventId = StringUtils.toInt(extras.getString("eventid", "0"));
				entryId = StringUtils.toInt(extras.getString("entryid", "0"));
				onRegId = StringUtils.toInt(extras.getString("onregid", "0"));

				// A message without an event is shown here and cleared so it is not attached to a
				// screen below.
				if (pendingMessage != null && eventId == 0) {
					showDialog(getString(R.string.app_name), pendingMessage, "pending_message");
					pendingMessage = null;
				}
			}
		}

		// A positive eventId opens ParticipantActivity when an entry or registration id is
		// present, otherwise ResultActivity for the event, attaching any pending message either
		// way.
		if (eventId > 0) {
			if (entryId > 0 || onRegId > 0) {
				Intent myIntent = new Intent(this, ParticipantActivity.class);
				myIntent.putExtra("dk.jaldedex.extra_participant_data", new Participant(entryId, onRegId));
				myIntent.putExtra("dk.jaldedex.event_id", eventId);
				myIntent.putExtra("dk.jaldedex.navigation.drawer", true);
				if (pendingMessage != null) {
					myIntent.putExtra("dk.jaldedex.message", pendingMessage);
				}
				startActivity(myIntent);
			}
			else {
				Intent myIntent = new Intent(this, ResultActivity.class);
				myIntent.putExtra("dk.jaldedex.navigation.drawer", true);
				myIntent.putExtra("dk.jaldedex.event_id", eventId);
				if (pendingMessage != null) {
					myIntent.putExtra("dk.jaldedex.message", pendingMessage);
				}
				startActivity(myIntent);
			}
			overridePendingTransition(R.anim.fade_in, R.anim.hold);

			// Only eventId and entryId are reset here; onRegId and pendingMessage keep their
			// values.
			eventId = 0;
			entryId = 0;
		}

		// Checked after any deep-link launch; isVersionSupported passes when appConfig is null.
		if (!isVersionSupported()) {
			showDialogFromResources(R.string.app_old_version_title, R.string.app_old_version_message, "app_old_version");
		}
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points here, so destroying an older instance does not clear a
		// newer live one.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/**
	 * Re-reads section 1 of main.xml on each click, logs the left banner as index 0, and asks for
	 * confirmation through showPageDialog before opening it.
	 */
	public void onLeftBannerClick(View view) {
		ContentSection mainMenuBannerItems = loadMenuItems(1);

		ContentRow m = mainMenuBannerItems.getRow(0);
		logNumberedEvent("main_banner", 0, m);

		showPageDialog(m);
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Restarts the countdown that onStop cancelled, recomputing the remaining time from the
		// target date.
		long timeLeft = 0;
		if (appConfig != null) {
			timeLeft = 1000L * DateUtils.toRoundedSeconds(getGeofencePendingIntent());
		}

		if (timeLeft > 0) {
			startCountdown(timeLeft);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The current event is cleared every time the home screen returns to the front.
		App.setCurrentEvent(null);

		// The offline alert is skipped once after this screen launched another; the flag is reset
		// on every resume so the next return checks again.
		if (!skipOfflineCheck && !isNetworkConnected()) {
			showDialogFromResources(R.string.app_offline_alert_title, R.string.app_offline_alert_mesage, "app_offline_alert");
		}
		skipOfflineCheck = false;
	}

	/**
	 * Same as the left banner but uses row 1 and logs index 1.
	 */
	public void onRightBannerClick(View view) {
		ContentSection mainMenuBannerItems = loadMenuItems(1);

		ContentRow m = mainMenuBannerItems.getRow(1);
		logNumberedEvent("main_banner", 1, m);
		showPageDialog(m);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancelling stops tick callbacks while the screen is hidden; the null check covers
		// layouts without a counter and countdowns that never started.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

//endregion

	public final void setupFeatureButtons() {
		// Builds one button per row of section 0, bound to the views feature_button1,
		// feature_button2 and so on; a row without a matching view id or drawable throws inside
		// the try and only that button is skipped. Then the first two rows of section 1 set the
		// left and right banner images when their thumb names a drawable.
		ContentSection featureItems = loadMenuItems(0);

		for (int i = 0; i < featureItems.rows.size(); i++) {
			final ContentRow m = featureItems.getRow(i);
			final int index = i;
			try {
				RelativeLayoutButton featureButton = new RelativeLayoutButton(this, getResourceId(String.format("feature_button%d", i + 1), R.id.class));

				// A non-empty thumb names a drawable, tinted with actionBarTintColor unless that
				// color resolves to 0; an empty thumb clears the image.
				if (m.thumb.length() > 0) {
					final int resId = getResourceId(m.thumb, R.drawable.class);
					int filterColor = ContextCompat.getColor(this, R.color.actionBarTintColor);
					View v = featureButton.findViewById(R.id.main_button_image);
					if (v != null && v instanceof ImageView) {
						ImageView imageView = (ImageView) v;
						imageView.setImageResource(resId);
						if (filterColor != 0) {
							ImageViewCompat.setImageTintList((ImageView) v, ColorStateList.valueOf(filterColor));
						}
					}
				}
				else {
					View v = featureButton.findViewById(R.id.main_button_image);
					if (v != null && v instanceof ImageView) {
						ImageView imageView = (ImageView) v;
						imageView.setImageDrawable(null);
					}
				}

				View v = featureButton.findViewById(R.id.main_button_text);
				if (v != null && v instanceof TextView) {
					TextView textView = (TextView) v;
					textView.setText(m.title);
				}

				// Each click is logged first; signup rows then ask for confirmation and injurymap
				// rows show their own dialog. Other rows open buildIntent's result with drawer and
				// title extras, and a row that maps to an empty intent does nothing.
				featureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logNumberedEvent("main_feature", index, m);
						if (m.type.equalsIgnoreCase("signup")) {
							final BaseHomeActivity activity = BaseHomeActivity.this;
							final ContentRow row = m;

							AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
							builder.setMessage(activity.getString(R.string.app_signup_alert_message))
									.setTitle(activity.getString(R.string.app_signup_alert_title))
									.setPositiveButton(activity.getString(R.string.app_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											logEvent("main_show_signup_dialog", "main_show_signup_dialog_ok", activity.getString(R.string.app_ok));
											activity.startActivity(activity.buildIntent(row));
											activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
											// Set after the launch so the return skips the offline
											// alert.
											activity.skipOfflineCheck = true;
										}
									})
									.setNegativeButton(activity.getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											logEvent("main_show_signup_dialog", "main_show_signup_dialog_cancel", activity.getString(R.string.app_cancel));
										}
									});
							builder.show();

							return;
						}
						else if (m.type.equalsIgnoreCase("injurymap")) {
							showInjuryMapDialog(m);
							return;
						}

						Intent intent = buildIntent(m);
						// Neither component nor action means buildIntent did not recognise the row
						// type.
						if (intent.getComponent() == null && intent.getAction() == null) {
							return;
						}
						intent.putExtra("dk.jaldedex.navigation.drawer", true);
						intent.putExtra(Intent.EXTRA_TITLE, m.getDisplayText());
						try {
							startActivity(intent);
						}
						catch (ActivityNotFoundException e) {
							showToast("You don't have any browser to open web pages", android.widget.Toast.LENGTH_LONG);
							return;
						}
						overridePendingTransition(R.anim.fade_in, R.anim.hold);
						skipOfflineCheck = true;
					}
				});

				// Rows whose extra is "alert", in any case, get the alert colors on their icon and
				// label.
				if (m.extra.equalsIgnoreCase("alert")) {
					ImageView featureImage = (ImageView) featureButton.findViewById(R.id.main_button_image);
					featureImage.setColorFilter(getResources().getColor(R.color.alertColor));

					TextView featureText = (TextView) featureButton.findViewById(R.id.main_button_text);
					featureText.setTextColor(getResources().getColor(R.color.alertTextColor));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		ContentSection mainMenuBannerItems = loadMenuItems(1);

		// Banner images are set only for rows that exist, so a menu with one banner row leaves the
		// right banner untouched.
		if (mainMenuBannerItems.rows.size() > 0) {
			ContentRow m0 = mainMenuBannerItems.getRow(0);

			try {
				ImageView leftBanner = (ImageView) findViewByName("left_banner_image");
				if (!StringUtils.isEmpty(m0.thumb) && leftBanner != null) {
					leftBanner.setImageResource(getResourceId(m0.thumb, R.drawable.class));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mainMenuBannerItems.rows.size() > 1) {
			ContentRow m1 = mainMenuBannerItems.getRow(1);

			try {
				ImageView rightBanner = (ImageView) findViewByName("right_banner_image");
				if (!StringUtils.isEmpty(m1.thumb) && rightBanner != null) {
					rightBanner.setImageResource(getResourceId(m1.thumb, R.drawable.class));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Confirms opening the named page, replacing [Page] in the title with the row title; on OK the
	 * row's intent is launched unless it is empty, and the next resume skips the offline check.
	 */
	private void showPageDialog(final ContentRow row) {
		final BaseHomeActivity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setMessage(getString(R.string.app_page_alert_message))
				.setTitle(getString(R.string.app_page_alert_title).replace("[Page]", row.title))
				.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						logEvent("main_show_page_dialog", "main_show_page_dialog_ok", getString(R.string.app_ok));
						Intent intent = activity.buildIntent(row);
						if (intent.getComponent() == null && intent.getAction() == null) {
							return;
						}
						activity.startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.hold);
						skipOfflineCheck = true;
					}
				})
				.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						logEvent("main_show_page_dialog", "main_show_page_dialog_cancel", getString(R.string.app_cancel));
					}
				});
		builder.show();
	}

	/**
	 * Offers two links for an injurymap row: the positive button opens row.url, and the negative
	 * button opens row.extra when it is non-empty, its label then reading "read more" instead of
	 * cancel. Browser events log the cleaned resolved url, and a missing browser shows a toast.
	 */
	@Override
	public final void showInjuryMapDialog(final ContentRow row) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setMessage(getString(R.string.injurymap_alert_message))
				.setTitle(getString(R.string.injurymap_alert_title))
				.setPositiveButton(getString(R.string.app_get_app), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							logEvent("main_injurymap_dialog", "main_injurymap_dialog_app", getString(R.string.app_get_app));
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.url));
							// Logged after startActivity, so a failed launch records no browser
							// event.
							startActivity(intent);
							logBrowserEvent(StringUtils.cleanUrl(row.getResolvedUrl()), row.title);
						}
						catch (ActivityNotFoundException e) {
							showToast("You don't have any browser to open web pages", android.widget.Toast.LENGTH_LONG);
						}
					}
				})
				.setNegativeButton(getString(StringUtils.isEmpty(row.extra) ? R.string.app_cancel : R.string.app_read_more), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Repeats the emptiness test used for the label, so the cancel variant of
						// the button does nothing.
						if (!StringUtils.isEmpty(row.extra)) {
							try {
								logEvent("main_injurymap_dialog", "main_injurymap_dialog_more", getString(R.string.app_read_more));
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.extra));
								startActivity(intent);
								logBrowserEvent(StringUtils.cleanUrl(row.getResolvedExtra()), row.title);
							}
							catch (ActivityNotFoundException e) {
								showToast("You don't have any browser to open web pages", android.widget.Toast.LENGTH_LONG);
							}

						}
					}
				});
		builder.show();
	}
}
