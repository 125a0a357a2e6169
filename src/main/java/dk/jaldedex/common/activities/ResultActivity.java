/*
 * Shows race results for one event in a tabbed pager, and keeps that event's data loaded and
 * refreshed. onCreate picks the event from the App cache, a stored event.xml file or a bundled
 * resource, and starts a network load when the event has no courses. The loader callbacks check
 * the downloaded event, store it in `event` and in App, and then tell the pager adapter to push
 * the new data into the existing ResultFragment pages. The fullInfo and wasFullInfo flags split a
 * first, basic load from a later full load. Two CountDownTimers drive a splash countdown and a
 * periodic reload, and both are cancelled in onStop.
 */
package dk.jaldedex.common.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.AppSettings;
import dk.jaldedex.common.data.BitmapDownloadTask;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventDataParser;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.data.EventListLoader;
import dk.jaldedex.common.data.Course;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.PostGroup;
import dk.jaldedex.common.util.ActivityLauncher;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.Assertions;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.common.util.MenuTinter;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ResultActivity extends DrawerActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<EventList> {
    /**
     * Replaced by a new instance in selectEvent, so other code must read this field each time
     * instead of keeping its own reference.
     */
    ResultPagerAdapter pagerAdapter;
    ViewPager viewPager;
    private MenuItem refreshItem;
    /**
     * The event whose results are shown. Every code path that replaces it also passes it to
     * App.setCurrentEvent, so the App copy and this field refer to the same object.
     */
    Event event;
    private EventList eventList;
    /**
     * Non-null only while a reload countdown is running; cancelReloadTimer is the only place that
     * sets it back to null.
     */
    private CountDownTimer reloadTimer = null;
    /**
     * Non-null while the splash countdown runs, and search in onOptionsItemSelected does nothing
     * during that time.
     */
    CountDownTimer splashTimer = null;
    Bitmap logo = null;
    /**
     * Participant id from the launch intent. Once the event has courses, the loader result opens
     * ParticipantActivity for this id and then resets it to 0, so the screen opens only once.
     */
    private int participantId = 0;
    private int eventId = 0;
    /**
     * Message from the launch intent. It goes to ParticipantActivity when a participant is
     * pending; otherwise onCreate shows it and clears it.
     */
    private String pendingMessage = null;
    /**
     * The value fullInfo had before the latest successful load. ResultPagerAdapter.getItemPosition
     * reads it to decide between a light refresh and a full rebuild of each page.
     */
    private boolean wasFullInfo = false;
    /**
     * Becomes true after the first successful load. The next request then asks for the full event
     * info when the event is published.
     */
    private boolean fullInfo = false;
    /**
     * Set until the first onResume has logged the selected tab.
     */
    private boolean resumeRefresh = true;

    // Show error alerts on the main thread
    Handler handler = new Handler(new Handler.Callback() {
        public final boolean handleMessage(final Message msg) {
            // 200 and 300 are the only codes handled here, and both are posted from the loader
            // result when a load fails. Any other code returns false and is left unhandled.
            if (msg.what == 200) {
                showDialogFromResources(R.string.results_no_participants_alert_title, R.string.results_no_participants_alert_message, "results_no_participants_alert");
            } else if (msg.what == 300) {
                showDialogFromResources(R.string.events_config_error_title, R.string.events_config_error_message, "events_config_error");
            } else {
                return false;
            }

            return true;
        }
    });

    /**
     * Turns a pager position into an analytics key. Positions outside 0..2 all map to the unknown
     * key, which means the gender-tab titles from getPageTitle still get leaderboard, favorites
     * and national keys.
     */
    public final static String getGroupKey(final int which) {
        switch (which) {
            case 0: return "results_group_leaderboard";
            case 1: return "results_group_favorites";
            case 2: return "results_group_national";
            default: return "results_group_unknown";
        }
    }

    private boolean isVersionSupported() {
        // The check runs only for a real event (eventId > 0); with no event, or an id of 0, the
        // version is always treated as supported.
        if (event != null && event.eventId > 0) {
            // Get current package version
            int version;
            final PackageManager pm = getPackageManager();
            try {
                final PackageInfo app = pm.getPackageInfo(getPackageName(), 0);
                version = app.versionCode;
            } catch (final PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the code falls back to 100 and compares that value
                // against the required version instead.
                version = 100;
            }

            // Example: an installed versionCode of 40 and eventList.info.minVersion of 42 gives 40 <
            // 42, so the method returns false and onCreate shows the wrong-version alert.
            if (version < eventList.info.minVersion) {
                return false;
            }
        }

        return true;
    }

    /*
     * Loader.
     */
    @Override
    public final androidx.loader.content.Loader<EventList> onCreateLoader(final int id, final Bundle args) {
        // The progress message appears only for the first, basic load. The later full-info load
        // runs quietly in the background.
        if (!fullInfo) {
            showProgress(getString(R.string.results_loading_message));
        }

        final int eventId = event.eventId;
        final String url;
        // fullinfo=true is added only when the event is published and a basic load has already
        // succeeded. Example: on the first load fullInfo is false, so the plain eventinfo URL is
        // used; after that load succeeds, fullInfo is true and a published event gets the fullinfo
        // URL.
        if (event.published && fullInfo) {
            url = String.format("%s&method=eventinfo&eventid=%d&fullinfo=true", AppSettings.getApiUrl(), eventId);
        } else {
            url = String.format("%s&method=eventinfo&eventid=%d", AppSettings.getApiUrl(), eventId);
        }

        return new EventListLoader(this, url);
    }

    @Override
    public final void onLoaderReset(final androidx.loader.content.Loader<EventList> loader) {
        // Refreshes the pager so its pages let go of data from the loader being reset.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onLoadFinished(final androidx.loader.content.Loader<EventList> loader, final EventList dataSet) {
        boolean loaded = false;

        // A result is accepted only if it has at least one event and that event has at least one
        // course. Anything else, including a null dataSet, takes the error path below.
        if (dataSet != null && dataSet.events.size() > 0 && dataSet.events.get(0).courses.size() > 0) {
            final Event newEvent = dataSet.events.get(0);

            // Check if result group is valid
            if (getResources().getBoolean(R.bool.config_enableDynamicFieldConfig) && (newEvent.resultGroup == null ||
                newEvent.resultGroup.entries.size() < 6 || newEvent.resultGroup.categories.size() < 6 ||
                newEvent.resultGroup.results.size() < 6)) {
                loaded = false;
            } else {
                event = newEvent;
                App.setCurrentEvent(event);
                loaded = true;
            }

            if (loaded) {
                // The previous flag is saved before fullInfo is forced to true. On the first
                // success wasFullInfo is therefore false, and the one-time setup below runs. On
                // later successes it is true and the setup is skipped.
                wasFullInfo = fullInfo;
                fullInfo = true;
            }
        }

        // On failure fullInfo keeps its old value, so a retry asks for the same kind of data
        // again.
        if (!loaded) {
            // Error loading data
            showRefreshProgress(false);

            // Show error
            final long tomorrow = DateUtils.toRoundedSeconds(event.date);
            if (tomorrow > 0) {
                handler.sendEmptyMessage(200);
            } else {
                handler.sendEmptyMessage(300);
            }
        } else {
            // Update event info
            event = dataSet.events.get(0);
            App.setCurrentEvent(event);

            // This block runs only after the first successful load of this event. selectEvent
            // resets wasFullInfo, so it runs again after switching events.
            if (!wasFullInfo) {
                // Start live tracking
                if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking) && event.published) {
                    // fullInfo is already true at this point and event.published holds. A URL
                    // built by onCreateLoader now would therefore carry fullinfo=true.
                    final int LOADER_LIVE_TRACKER = 0;
                    final Bundle bundle = getIntent().getExtras();
                    androidx.loader.app.LoaderManager.getInstance(this).restartLoader(LOADER_LIVE_TRACKER, bundle, this);
                }

                // Pre-load event logo
                if (event.resultGroup != null && event.resultGroup.subtitle.length() > 0) {
                    // After download the logo is saved as share_logo_<eventId>.jpg, and a failed
                    // download is only logged.
                    new BitmapDownloadTask(event.resultGroup.subtitle, logo, new BitmapDownloadTask.BitmapListener() {
                        final public void onBitmapLoaded(final Bitmap bitmap) {
                            if (bitmap != null) {
                                logo = bitmap;
                                FileUtils.saveBitmap(bitmap, String.format("share_logo_%s.jpg", event.eventId), Bitmap.CompressFormat.JPEG);
                            } else {
                                Log.e("ERROR", "Error downloading image");
                            }
                        }
                    }).execute();
                }

                // Show splash screen image
                if (getResources().getBoolean(R.bool.config_enableUltimateLiveSplashScreen) && event.notes.length() > 0) {
                    new BitmapDownloadTask(event.notes, null, new BitmapDownloadTask.BitmapListener() {
                        public final void onBitmapLoaded(final Bitmap bitmap) {
                            if (bitmap != null) {
                                // Show splash screen image
                                final ImageView image = (ImageView) findViewById(R.id.splashImage);
                                image.setImageBitmap(bitmap);
                                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.splashLayout);
                                layout.setVisibility(View.VISIBLE);

                                // Auto-hide splash screen image
                                final ResultActivity activity = ResultActivity.this;
                                activity.cancelSplashTimer();
                                // The countdown runs for startTime seconds plus half a second.
                                // Example: startTime 5 gives a 5500 ms timer with a tick each
                                // second. startTime 0 still gives 500 ms. Only a negative
                                // startTime makes millis zero or less and skips the countdown.
                                final long millis = event.startTime * 1000L + 500L;
                                if (millis > 0) {
                                    Button button = (Button) activity.findViewById(R.id.splashCloseButton);
                                    button.setText(String.format("%d", event.startTime));
                                    // The close button shows the remaining seconds and cannot be
                                    // clicked until onFinish shows X.
                                    button.setClickable(false);
                                    splashTimer = new CountDownTimer(millis, 1000) {
                                        public void onFinish() {
                                            Button button = (Button) activity.findViewById(R.id.splashCloseButton);
                                            button.setText("X");
                                            button.setClickable(true);
                                            activity.cancelSplashTimer();
                                        }

                                        // Each tick shows the current startTime and then lowers it
                                        // by one, down to 0. This changes the shared Event object
                                        // itself, so later reads of startTime see the reduced
                                        // value.
                                        public void onTick(final long millisUntilFinished) {
                                            final long seconds = activity.event.startTime;
                                            Button button = (Button) activity.findViewById(R.id.splashCloseButton);
                                            button.setText(String.format("%d", seconds));
                                            if (seconds > 0) {
                                                activity.event.startTime -= 1;
                                            }
                                        }
                                    };
                                    splashTimer.start();
                                }
                            } else {
                                Log.e("ERROR", "Error downloading image: " + event.notes);
                            }
                        }
                    }).execute();
                }
            }

            // View participant details
            if (participantId > 0) {
                // The participant screen opens only once the event has courses. If it has none,
                // participantId stays set and the next successful load tries again.
                if (event.courses.size() > 0) {
                    final Participant item = new Participant();
                    // Only the id is filled in; the participant screen receives this partly built
                    // Participant.
                    item.id = participantId;
                    final Intent intent = ActivityLauncher.createIntent(getApplicationContext(), ParticipantActivity.class);
                    intent.putExtra("dk.jaldedex.extra_participant_data", item);
                    if (pendingMessage != null) {
                        intent.putExtra("dk.jaldedex.message", pendingMessage);
                    }
                    // Whether the map is offered depends on the tracking mode. Plain live tracking
                    // needs a positive startMode and a schedule, while ultimate live tracking
                    // needs only a published event.
                    if (getResources().getBoolean(R.bool.config_enableLiveTracking)) {
                        intent.putExtra("dk.jaldedex.event_map", event.startMode > 0 && event.schedule != null);
                    } else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                        intent.putExtra("dk.jaldedex.event_map", event.published);
                    }
                    if (logo != null) {
                        intent.putExtra("dk.jaldedex.event_logo", logo);
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.hold);
                    participantId = 0;
                    pendingMessage = null;
                }
            }

            // Existing pages receive the new event through ResultPagerAdapter.getItemPosition,
            // which runs when the data set changes.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public final void showRefreshProgress(final boolean isRefreshing) {
        // refreshItem is null until onCreateOptionsMenu runs. Before then, only the progress
        // message is hidden here.
        if (refreshItem != null) {
            if (isRefreshing) {
                refreshItem.setActionView(R.layout.actionbar_progress);
            } else {
                refreshItem.setActionView(null);
            }
        }

        if (!isRefreshing) {
            // Only the end of a refresh hides the progress message. Starting a refresh changes
            // just the menu item.
            dismissProgress(250);
        }
    }

    public final boolean checkConnection(final boolean showAlert) {
        if (!isNetworkConnected() && showAlert) {
            showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
        }
        return isNetworkConnected();
    }

    public final void refreshResults(final boolean refresh) {
        // The fragment is found through the pager's tag format and may be null, for example before
        // the current page has been created.
        final ResultFragment page = (ResultFragment) pagerAdapter.getCurrentFragment(viewPager);

        if (isNetworkConnected()) {
            // With a real event the current page reloads its results. With no event the page is
            // just told that the refresh is finished, so its refresh spinner stops.
            if (event != null && event.eventId > 0) {
                if (page != null) {
                    page.reloadResults(false, refresh);
                }
            } else {
                if (page != null) {
                    page.completeRefresh();
                }
            }
        } else {
            // No network connection
            showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
            // When offline, a reload countdown is started, so results refresh again once the
            // countdown ends.
            startReloadTimer();
            if (page != null) {
                page.completeRefresh();
            }
        }
    }

    public final void selectEvent(final int index) {
        // This throws if index is outside eventList.events, so callers must pass an index from the
        // same list that getEventNames returns.
        event = eventList.events.get(index);
        App.setCurrentEvent(event);
        // Clearing wasFullInfo makes the next successful load run the first-load setup again for
        // this event.
        wasFullInfo = false;
        final ActionBar ab = getSupportActionBar();
        ab.setSubtitle(event.title);

        // An event with no courses has to be fetched first, with fullInfo reset so the basic URL
        // is used. An event that already has courses gets a fresh adapter at once.
        if (event.courses.size() == 0) {
            fullInfo = false;
            final int LOADER_EVENT_LIST = 0;
            androidx.loader.app.LoaderManager.getInstance(this).restartLoader(LOADER_EVENT_LIST, null, this);
        } else {
            // The old adapter is detached and a new one is created, so the pages are rebuilt for
            // the new event. The tab strip must then be bound to the pager again.
            pagerAdapter = null;
            viewPager.setAdapter(null);
            pagerAdapter = new ResultPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);

            final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabs.setViewPager(viewPager);
            tabs.notifyDataSetChanged();

            pagerAdapter.notifyDataSetChanged();
        }
    }

    final public String getEventName(final int index) {
        // Returns the subtitle at this index, while getEventNames returns titles. The two are not
        // interchangeable.
        return eventList.events.get(index).subtitle;
    }

    public final String[] getEventNames() {
        // The names are in the same order as eventList.events, so an index chosen from this array
        // can be passed straight to selectEvent.
        final String[] items = new String[eventList.events.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = eventList.events.get(i).title;
        }

        return items;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The event title is set as the subtitle first. The block below may then clear it in
        // landscape when there is more than one event.
        if (getResources().getBoolean(R.bool.config_enableResultSubtitles)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(event.title);
            } else {
                final ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setSubtitle(event.title);
                }
            }
        }

        // Conditionally update subtitle
        if (getResources().getBoolean(R.bool.config_enableResultSubtitles)) {
            // This applies only when there are several events. With one event the subtitle stays
            // as set above, whatever the orientation.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (eventList.events.size() > 1) {
                    getSupportActionBar().setSubtitle(null);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (eventList.events.size() > 1) {
                    getSupportActionBar().setSubtitle(event.title);
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // null is passed to the superclass rather than savedInstanceState. savedInstanceState is
        // still checked at the end of this method, so the startup alerts appear only on a fresh
        // start.
        super.onCreate(null);

        // Initialize view
        setupToolbar(getResources().getBoolean(R.bool.config_enableUltimateLiveSplashScreen) ? R.layout.fragment_tab_pager_splash : R.layout.fragment_tab_pager);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pendingMessage = extras.getString("dk.jaldedex.message");
            eventId = extras.getInt("dk.jaldedex.event_id", 0);
            participantId = extras.getInt("dk.jaldedex.extra_participant_id", 0);
        }

        // Initialize data repository
        try {
            eventList = App.getEventDocument();
            event = App.getCurrentEvent();
            // If App has no cached list, the list is parsed from event.xml in app storage, or from
            // the bundled event_data resource when that file cannot be opened.
            if (eventList == null) {
                try {
                    final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                    final XMLReader reader = parser.getXMLReader();

                    final EventDataParser dataParser = new EventDataParser();
                    reader.setContentHandler(dataParser);

                    // Load data from event file on internal storage
                    final BufferedInputStream stream = AppConfig.openFile(this, "event.xml");
                    try (InputStream in = (stream != null) ? stream : getResources().openRawResource(R.raw.event_data)) {
                        reader.parse(new InputSource(in));
                    }
                    // Any parse failure is swallowed and eventList stays null, leaving the check
                    // below to end the activity.
                    eventList = dataParser.dataSet;
                } catch (final Exception e) {
                    // Do nothing
                }
            }

            Assertions.requireNonNull("Invalid event info", eventList);
            if (event == null) {
                // The event is chosen in this order: the id from the intent, then the id App
                // remembers, then the event nearestEvent returns.
                final int id = eventId > 0 ? eventId : App.getSelectedEventId();
                event = eventList.findById(id);
                if (event == null) {
                    event = eventList.nearestEvent();
                }
                App.setCurrentEvent(event);
            }

            Assertions.requireNonNull("Invalid event data", event);
        } catch (final NullPointerException e) {
            // Any NullPointerException from this block closes the activity before any view state
            // is set up.
            finish();
            return;
        }

        // Load full info if no data is available
        if (event.courses.size() == 0) {
            final int LOADER_EVENT_LIST = 0;
            androidx.loader.app.LoaderManager.getInstance(this).initLoader(LOADER_EVENT_LIST, null, this);
        }

        setTitleFromResource(R.string.results_title);
        if (getResources().getBoolean(R.bool.config_enableResultSubtitles)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(event.title);
            } else {
                final ActionBar wideActionBar = getSupportActionBar();
                if (wideActionBar != null) {
                    wideActionBar.setSubtitle(event.title);
                }
            }
        }

        // The pager must have its adapter before the tab strip below is bound to it.
        pagerAdapter = new ResultPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // With at most three pages and a limit of 2, every page is kept alive. getItemPosition can
        // therefore update all of them in place.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Do nothing
            }

            public void onPageSelected(int position) {
                // Track selected pager fragment
                AnalyticsLogger.logSelectContent("results_group", getGroupKey(position), pagerAdapter.getPageTitle(position).toString());
            }
        });

        // Initialize tabs
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        // The tab text size is given in pixels, converted from 13 dp so it scales with screen
        // density.
        tabs.setTextSize(DisplayUtils.dpToPx(13));
        tabs.setDividerColorResource(R.color.tabBarDividerColor);
        tabs.setUnderlineColorResource(R.color.tabBarShadowColor);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.tabBarColor);

        // Display app message
        if (getResources().getBoolean(R.bool.config_enableUltimateLiveAppMessage) && event.contact.length() > 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            final AlertDialog dialog = builder.setMessage(getString(R.string.events_show_app_alert_message))
                .setTitle(getString(R.string.events_show_app_alert_title))
                .setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (event.contact.length() > 0) {
                            try {
                                // Opening the URI can fail, for example when no app can handle it.
                                // The catch then only prints the stack trace, and the link is not
                                // tracked.
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.contact));
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.hold);
                                ResultActivity.logBrowserEvent(event.contact, StringUtils.getHost(event.contact));
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }})
                .setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                }).create();
            dialog.show();
        }

        // Display pending message
        if (pendingMessage != null && participantId == 0) {
            showDialog(getString(R.string.app_name), pendingMessage, "pending_message");
            pendingMessage = null;
        }

        // Only the first matching alert is shown: no network first, then no event, then an app
        // version that is too old.
        if (savedInstanceState == null) {
            // If device does not have connection, show alert
            if (!isNetworkConnected()) {
                // No network connection
                showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
            } else if (event == null || event.eventId == 0) {
                // Show alert error
                showDialogFromResources(R.string.results_no_participants_alert_title, R.string.results_no_participants_alert_message, "results_no_participants_alert");
            } else if (!isVersionSupported()) {
                // App version is not supported
                showDialogFromResources(R.string.app_wrong_version_title, R.string.app_wrong_version_message, "app_wrong_version");
            }
        }
    }

    /*
     * Menu.
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.results_menu, menu);

        // Tint menu item icons
        MenuTinter.tintMenuIcons(this, menu);

        // refreshItem is captured here, and only after this do calls to showRefreshProgress change
        // the menu item.
        refreshItem = menu.findItem(R.id.action_refresh);
        showRefreshProgress(androidx.loader.app.LoaderManager.getInstance(this).hasRunningLoaders());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refreshResults(true);
        } else if (item.getItemId() == R.id.action_search) {
            // Search stays disabled while the splash countdown runs. cancelSplashTimer sets the
            // field back to null, which turns it on again.
            if (splashTimer == null) {
                if (!isNetworkConnected()) {
                    // No network connection
                    showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
                } else if (event == null || event.eventId == 0) {
                    // Show alert error
                    showDialogFromResources(R.string.results_no_participants_alert_title, R.string.results_no_participants_alert_message, "results_no_participants_alert");
                } else {
                    // Search opens without the navigation drawer, and a successful launch is
                    // logged.
                    final Intent intent = new Intent(getApplicationContext(), SearchParticipantActivity.class);
                    intent.putExtra("dk.jaldedex.navigation.drawer", false);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.hold);

                    AnalyticsLogger.logSelectContent("results_search", "results_search", "Search Results");
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // After the activity restarts, results are refreshed quietly if online. Otherwise a reload
        // countdown starts instead.
        if (isNetworkConnected()) {
            refreshResults(false);
        } else {
            startReloadTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Track selected group
        if (pagerAdapter != null && resumeRefresh) {
            AnalyticsLogger.logSelectContent("results_group", getGroupKey(viewPager.getCurrentItem()),
                    pagerAdapter.getPageTitle(viewPager.getCurrentItem()).toString());

            resumeRefresh = false;
        }
    }

    public void onSplashCloseButtonClick(final View v) {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.splashLayout);
        // Hiding the splash also cancels its countdown, which turns search back on.
        layout.setVisibility(View.GONE);
        cancelSplashTimer();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both timers are stopped so no tick or finish callback touches views or starts a reload
        // while the activity is stopped.
        cancelReloadTimer();
        cancelSplashTimer();
    }

    /**
     * Safe to call many times: it cancels any running timer and always leaves the field null.
     */
    public final void cancelSplashTimer() {
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        splashTimer = null;
    }

    public final void cancelReloadTimer() {
        if (reloadTimer != null) {
            reloadTimer.cancel();
        }
        reloadTimer = null;
    }

    public final void startReloadTimer() {
        // Any earlier countdown is cancelled first, so at most one reload timer runs at a time.
        cancelReloadTimer();

        // The countdown lasts getTimeoutMs plus 500 ms, with a tick every normalPollMs. A refresh
        // interval of zero or less, or an event that fails the isActiveAt check, means no timer is
        // started.
        final int millis = eventList.info.getTimeoutMs();
        final int interval = eventList.info.normalPollMs;
        if (millis > 0 && event.isActiveAt("")) {
            reloadTimer = new CountDownTimer(millis + 500, interval) {
                public void onFinish() {
                    // Results are refreshed when the countdown ends. This does not start a new
                    // timer; only refreshResults while offline, or a later call, starts one.
                    refreshResults(false);
                }

                public void onTick(final long millisUntilFinished) {
                    // The first tick comes right at the start, with about refreshMillis + 500 ms
                    // left, and this check skips it. Example: with 30000 ms and a ttl of 1000, the
                    // tick at 30500 is skipped, and each tick from about 29500 down does the work
                    // below.
                    if (millisUntilFinished < eventList.info.getTimeoutMs()) {
                        ResultFragment fragment = (ResultFragment) pagerAdapter.getCurrentFragment(viewPager);
                        if (fragment != null && fragment.results != null) {
                            // Estimate the position of the leading runner
                            if (fragment.results.trackLeader && fragment.results.runners.size() > 0) {
                                Participant runner = fragment.results.runners.get(0);
                                // The estimate runs only for the first runner, and only when the
                                // result status is 2.
                                if (runner.result.getState() == 2) {
                                    PostGroup group = runner.result.plan;
                                    if (group != null) {
                                        group.endMillis = -DateUtils.offsetMillisOf(runner.result.startDate) - group.updatedMillis;
                                    }
                                    if (group != null && group.endMillis > 0 && group.rating > 0.0) {
                                        // The leader's position is endMillis × 1000 divided by the
                                        // rating. Example: endMillis 120 and rating 3.0 give
                                        // 120000 / 3 = 40000.
                                        group.position = (int) (group.endMillis * 1000L / group.rating);
                                    }

                                    Course course = fragment.results.race.findCourse(runner.note);
                                    // A position at or past the course's sortIndex is set to five
                                    // below it, and the group is enabled. Example: position 40
                                    // with sortIndex 30 becomes 25.
                                    if (course != null && group != null && group.position >= course.sortIndex) {
                                        group.position = course.sortIndex - 5;
                                        group.enabled = true;
                                    }
                                }
                            }

                            // Reload trackable positions
                            if (fragment.resultAdapter != null && fragment.page == 10) {
                                String split = null;
                                // splitIndex 0 means no split, so split stays null. Higher values
                                // pick ranking splitIndex - 1 of the selected course.
                                if (fragment.splitIndex > 0 && fragment.distanceIndex < fragment.resultRepository.courses.size()) {
                                    split = fragment.resultRepository.courses.get(fragment.distanceIndex).rankings.get(fragment.splitIndex - 1).name;
                                }

                                fragment.resultAdapter.reload(fragment.results.runners, fragment.resultRepository, split, false, ResultFragment.findFirstTrackable(fragment.results));
                            }
                        }
                    }
                }
            };
            reloadTimer.start();
        }
    }

    public final void loadMoreResults() {
        final ResultFragment fragment = (ResultFragment) pagerAdapter.getCurrentFragment(viewPager);
        if (fragment != null) {
            // With a valid course, the page size grows by 100 on each call and is capped at the
            // max chosen for that course. Example: 50 becomes 100, then 200, and so on until it
            // reaches max. Without a valid course, settings.maxItems is used instead.
            if (fragment.distanceIndex < fragment.resultRepository.courses.size()) {
                Course course = fragment.resultRepository.courses.get(fragment.distanceIndex);
                int max = fragment.resultRepository.isActiveAt(course.code) ? fragment.resultRepository.settings.pageSize : fragment.resultRepository.settings.updateIntervalMs;
                fragment.resultsPerPage = fragment.resultsPerPage >= 100 ? 100 + fragment.resultsPerPage : 100;
                fragment.resultsPerPage = Math.min(max, fragment.resultsPerPage);
            } else {
                fragment.resultsPerPage = fragment.resultRepository.settings.maxItems;
            }

            // The current page is reloaded without a refresh, using the resultsPerPage just set.
            fragment.reloadResults(false, false);
        }
    }

    /*
     * View Pager
     */

    public final class ResultPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Kept so getCurrentFragment can look up existing pages by tag.
         */
        androidx.fragment.app.FragmentManager fragmentManager;

        public ResultPagerAdapter(final androidx.fragment.app.FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        /**
         * getCurrentFragment searches the fragment manager for this exact tag. Example: pager id
         * 42 at position 1 gives "android:switcher:42:1", and the lookup returns null if no
         * fragment was added under that tag.
         */
        private static String makeSwitcherTag(final int viewId, final int position) {
            return "android:switcher:" + viewId + ":" + position;
        }

        @Override
        public final androidx.fragment.app.Fragment getItem(final int position) {
            // Maps a position to the page type that ResultFragment uses. With gender tabs the
            // types are 11, 12 and 13; without them they are 10 (leaderboard), 13 and 14.
            // Positions beyond 2 get type 0.
            final int pageType;
            if (getResources().getBoolean(R.bool.config_enableResultGenderTabs)) {
                switch (position) {
                    case 0 : pageType = 11;
                        break;
                    case 1 : pageType = 12;
                        break;
                    case 2 : pageType = 13;
                        break;
                    default: pageType = 0;
                        break;
                }
            } else {
                switch (position) {
                    case 0 : pageType = 10;
                        break;
                    case 1 : pageType = 13;
                        break;
                    case 2 : pageType = 14;
                        break;
                    default: pageType = 0;
                        break;
                }
            }

            // Each page gets the current event's index in eventList, so pages follow whatever
            // `event` holds when they are created.
            return ResultFragment.newInstance(pageType, eventList.indexOfId(event.eventId));
        }

        public final androidx.fragment.app.Fragment getCurrentFragment(final ViewPager container) {
            final String tag = makeSwitcherTag(container.getId(), container.getCurrentItem());
            return fragmentManager.findFragmentByTag(tag);
        }

        @Override
        public final int getCount() {
            // Without gender tabs, the third tab appears only when the first course has time
            // headers. Otherwise there are two pages, and page type 14 is never created.
            if (getResources().getBoolean(R.bool.config_enableResultGenderTabs)) {
                return 3;
            } else if (event.courses.size() > 0 && event.courses.get(0).timeHeaders.size() > 0) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public final int getItemPosition(final Object object) {
            // This runs for each existing page when the data set changes. Every path returns -1,
            // so the pages are updated in place through the side effects below.
            final ResultFragment fragment = (ResultFragment) object;
            // After a full-info load, only the event object and the tracking UI are updated. After
            // a basic load, the spinners are rebuilt and the results reloaded.
            if (wasFullInfo) {
                final Event eventObject = event;
                if (!fragment.isAdded()) {
                    return -1;
                }

                fragment.resultRepository = eventObject;
                if (!fragment.requireContext().getResources().getBoolean(R.bool.config_enableLiveTracking)) {
                    if (fragment.requireContext().getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                        if (fragment.resultRepository.published && fragment.favoritesPanel != null)
                            fragment.favoritesPanel.setVisibility(View.VISIBLE);
                        if (fragment.page == 13 && fragment.trackButton != null) {
                            fragment.trackButton.setEnabled(fragment.resultRepository.hasRanking());
                            fragment.trackButton.setText(R.string.results_live_tracker_button);
                        } else return -1;
                    } else return -1;
                } else {
                    // With plain live tracking, a startMode of 0 or less means no map data. A
                    // startMode above 1 whose first course has ended (rounded seconds < 0) offers
                    // the map view. Any other positive startMode offers live tracking.
                    if (fragment.trackButton == null) {
                        return -1;
                    }
                    if (fragment.resultRepository.startMode <= 0) {
                        fragment.trackButton.setEnabled(false);
                        fragment.trackButton.setText(R.string.results_no_map_data_label);
                    } else {
                        fragment.trackButton.setEnabled(true);
                        if (fragment.resultRepository.startMode > 1 && DateUtils.toRoundedSeconds(fragment.resultRepository.courses.get(0).endTime) < 0) {
                            fragment.trackButton.setText(R.string.results_view_map_button);
                        } else {
                            fragment.trackButton.setText(R.string.results_live_tracker_button);
                        }
                    }
                }
            } else {
                final Event eventObject = event;
                final int categoryIndex = eventList.indexOfId(eventObject.eventId);
                if (!fragment.isAdded()) {
                    return -1;
                }

                // The new event and its index go into the fragment before its spinners are
                // rebuilt, because the adapters below read from resultRepository.
                fragment.resultRepository = eventObject;
                fragment.eventIndex = categoryIndex;
                if (fragment.eventSpinner != null) {
                    // Dropdown menu
                    ResultFragment.EventSpinnerAdapter adapter = fragment.new EventSpinnerAdapter(
                            fragment.activity, R.layout.spinner_item, fragment.activity.getEventNames());
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    fragment.eventSpinner.setAdapter(adapter);
                    fragment.eventSpinner.setSelection(fragment.eventIndex);
                }

                // Only the leaderboard (10) and type 14 pages have the distance, category and
                // split filters. They are all reset to their first item.
                if (fragment.page == 10 || fragment.page == 14) {
                    fragment.distanceIndex = 0;
                    if (fragment.distanceSpinner != null) {
                        // Dropdown menu
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(fragment.activity, R.layout.spinner_item, fragment.resultRepository.getCourseNames());
                        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                        fragment.distanceSpinner.setAdapter(adapter);
                    }

                    if (fragment.categorySpinner != null) {
                        fragment.categoryIndex = 0;
                        // The leaderboard lists the course's headers, while type 14 lists its time
                        // headers.
                        List<String> list = fragment.page == 10 ? fragment.resultRepository.getHeaders(fragment.distanceIndex) : fragment.resultRepository.getTimeHeaders(fragment.distanceIndex);
                        // Dropdown menu
                        ResultFragment.CategorySpinnerAdapter adapter = fragment.new CategorySpinnerAdapter(fragment.activity, R.layout.spinner_item, list);
                        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                        fragment.categorySpinner.setAdapter(adapter);
                    }

                    if (fragment.splitSpinner != null) {
                        fragment.splitIndex = 0;
                        // Dropdown menu
                        ResultFragment.SplitSpinnerAdapter adapter = fragment.new SplitSpinnerAdapter(
                                fragment.activity, R.layout.spinner_item, fragment.resultRepository.getStandingsHeaders(fragment.distanceIndex));
                        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                        fragment.splitSpinner.setAdapter(adapter);
                    }
                }
                // The results are reloaded after the filters are reset, so the page reads the new
                // indexes.
                fragment.reloadResults(true, true);

                // Set button label
                if (!fragment.requireContext().getResources().getBoolean(R.bool.config_enableLiveTracking) || fragment.trackButton == null) {
                    if (fragment.requireContext().getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                        if (fragment.resultRepository.published && fragment.favoritesPanel != null)
                            fragment.favoritesPanel.setVisibility(View.VISIBLE);
                        if (fragment.page == 13 && fragment.trackButton != null) {
                            fragment.trackButton.setEnabled(fragment.resultRepository.hasRanking());
                            fragment.trackButton.setText(R.string.results_live_tracker_button);
                        } else return -1;
                    } else return -1;
                } else {
                    if (fragment.resultRepository.startMode <= 0) {
                        fragment.trackButton.setEnabled(false);
                        fragment.trackButton.setText(R.string.results_no_map_data_label);
                    } else {
                        fragment.trackButton.setEnabled(true);
                        if (fragment.resultRepository.startMode > 1 && DateUtils.toRoundedSeconds(fragment.resultRepository.courses.get(0).endTime) < 0) {
                            fragment.trackButton.setText(R.string.results_view_map_button);
                        } else {
                            fragment.trackButton.setText(R.string.results_live_tracker_button);
                        }
                    }
                }
            }

            // Reached only after the live-tracking button has been updated. The return value
            // matches the early returns above.
            return -1;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            // The tab titles must stay in step with the page types in getItem(position) and with
            // getCount. Positions outside the known tabs get an empty title.
            if (getResources().getBoolean(R.bool.config_enableResultGenderTabs)) {
                switch (position) {
                    case 0 : return getString(R.string.app_gender_men);
                    case 1 : return getString(R.string.app_gender_women);
                    case 2 : return getString(R.string.results_segment_favorites_title);
                    default: return "";
                }
            } else {
                switch (position) {
                    case 0 : return getString(R.string.results_segment_leaderboard_title);
                    case 1 : return getString(R.string.results_segment_favorites_title);
                    case 2 : return "DM";
                    default: return "";
                }
            }
        }
    }
}
