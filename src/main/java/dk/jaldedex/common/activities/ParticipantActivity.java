/*
 * Shows one participant's live results page and the actions around it: favoriting, push
 * subscription, sharing, photos, video and a diploma page. onCreate builds the event and
 * participant from intent extras, parses optional share content, reads the stored favorite and
 * push lists, and starts loader 0, whose RaceTracker arrives in onLoadFinished, replaces
 * participant and feeds the adapter. After each load, while the participant is in the race and the
 * event has a timeout, a CountDownTimer advances the tracker locally and reloads from the network
 * when it runs out; pull-to-refresh, the refresh item and onRestart also go through loadResults.
 * Favorite and push state are comma-separated place numbers in files named by the event, mirrored
 * into participant.dsq and the lapped flag. Two AsyncTasks fetch a direct video link and send push
 * requests, and loader 999 builds the video list once a participant has loaded.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.common.util.ActivityLauncher;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.Assertions;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.common.util.MenuTinter;
import dk.jaldedex.common.util.ToolbarColorRunnable;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.common.adapters.ParticipantListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.AppSettings;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventDataParser;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.common.data.LabeledValue;
import dk.jaldedex.common.data.NamedCount;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.RaceData;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.ResultEntry;
import dk.jaldedex.common.data.ResultsInfoLoader;
import dk.jaldedex.common.data.SocialFeed;
import dk.jaldedex.common.data.SocialItem;
import dk.jaldedex.common.data.Split;
import dk.jaldedex.common.data.VideoStreamList;
import dk.jaldedex.common.data.VideoStreamLoader;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as its own callback for loader 0 and as the pull-to-refresh listener, so every reload path
 * ends in onLoadFinished.
 */
public class ParticipantActivity extends BaseDrawerActivity
        implements LoaderManager.LoaderCallbacks<RaceTracker>, OnRefreshListener {

    protected StickyListHeadersListView listView;
    protected PullToRefreshLayout refreshLayout;
    protected ParticipantListAdapter adapter;
    /**
     * Latest tracker from loader 0; the refresh timer advances it locally between network loads,
     * and the map screen receives it as an extra. Null until the first successful load.
     */
    protected RaceTracker results;
    /**
     * Starts as the parcel from the intent and is replaced by results.first() on each load and
     * timer tick; its place number is the key in the favorite and push lists and in the loader
     * request.
     */
    protected Participant participant;
    /**
     * Section 0 of the last share content group with layout 101, or null when share content is
     * missing or fails to parse; its row 0 or row 1 supplies share and photo captions.
     */
    protected ContentSection photoSet = null;
    /**
     * Video groups built by the stream loader callbacks; the video button uses them only when
     * videoUrl is empty.
     */
    protected Language videoConfig = null;
    protected Event event;
    protected Bitmap logo = null;
    /**
     * Direct video link found by RemoteTextTask; when non-empty it takes precedence over
     * videoConfig.
     */
    protected String videoUrl = "";
    /**
     * Place numbers of favorites as stored in the event's favorites file, for example "12,34"; an
     * empty string means none.
     */
    protected String favoriteIds = "";
    /**
     * Same format as favoriteIds, for participants with a confirmed push subscription, stored in
     * the event's channels file.
     */
    protected String pushIds = "";
    /**
     * PIN for private results; empty until submitted, and reset to empty when a load with it
     * returns no data.
     */
    protected String pin = "";
    protected MenuItem favoriteItem;
    protected MenuItem mapItem;
    protected MenuItem pushItem;
    protected MenuItem shareItem;
    protected MenuItem photoItem;
    protected MenuItem refreshItem;
    protected Button photoButton;
    protected View optionsContainer;
    protected Button videoButton;
    protected Button diplomaButton;
    /**
     * At most one timer runs at a time, because scheduleRefreshTimer cancels the existing one
     * before starting another.
     */
    protected CountDownTimer refreshTimer = null;
    protected EditText pinEdit;
    /**
     * Whether the map action is offered; computed from the event when live tracking is configured,
     * then overridable by an intent extra.
     */
    protected boolean mapEnabled = false;
    /**
     * Set after the first non-null load so later reloads skip the progress message.
     */
    protected boolean resultsLoaded = false;
    /**
     * Marks that the current pin has been accepted, so onLoadFinished handles a login outcome once
     * per submission.
     */
    protected boolean pinSubmitted = false;
    /**
     * Keeps the video stream loader from being started more than once per activity instance.
     */
    protected boolean photoLoaderStarted = false;
    protected boolean shareReady = false;

    /**
     * Requires the build flag, a visible participant (not behind a PIN) and dsq, which setFavorite
     * and onLoadFinished keep equal to the favorite state.
     */
    private boolean notificationsAvailable() {
        return getResources().getBoolean(R.bool.config_enableParticipantNotifications)
                && participant.visible && participant.dsq; // Do not allow setting push before favoriting
    }

    /**
     * Requests the opposite of the stored state in the background; the stored list only changes in
     * PushSubscribeTask.onPostExecute after the server confirms, and the progress shown here is
     * dismissed there.
     */
    final void togglePushSubscription() {
        if (!isPushSubscribed()) {
            showProgress(getString(R.string.participant_push_subscribe_toast));
            AnalyticsLogger.logSelectItem("results_details_push",
                    "results_details_push_subscribe", "Subscribe Notification");
            new PushSubscribeTask().execute(true);
        } else {
            showProgress(getString(R.string.participant_push_unsubscribe_toast));
            AnalyticsLogger.logSelectItem("results_details_push",
                    "results_details_push_unsubscribe", "Unsubscribe Notification");
            new PushSubscribeTask().execute(false);
        }
    }

    /**
     * restartLoader discards the loader's previous data and makes a fresh request. Offline, the
     * timer is still scheduled so another attempt happens without user action, and the pull
     * indicator is stopped because no load will finish it.
     */
    private void loadResults() {
        if (isNetworkConnected()) {
            LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);
            setLoading(true);
        } else {
            showDialogFromResources(R.string.app_no_network_alert_title,
                    R.string.app_no_network_alert_message, "app_no_network_alert");
            scheduleRefreshTimer();
            refreshLayout.setRefreshComplete();
        }
    }

    /**
     * Works with no timer running; afterwards refreshTimer is always null.
     */
    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    private void scheduleRefreshTimer() {
        cancelRefreshTimer();

        int timeout = event.settings.getTimeoutMs();
        int interval = event.settings.normalPollMs;

        // No timer starts when the timeout is zero or less or the participant is not in the race,
        // so finished runners are not polled.
        if ((timeout > 0) && participant.result.isInRace()) {
            // The extra 500 ms makes the first onTick, which CountDownTimer fires at start with
            // almost the full time left, fail the l < timeout test. Example: timeout 30000 and
            // interval 5000 give a 30500 ms timer; the tick near 30500 is skipped, ticks near
            // 25500, 20500 and so on advance the tracker, and onFinish reloads.
            timeout += 500;
            refreshTimer = new CountDownTimer(timeout, interval) {
                @Override
                public void onTick(long l) {
                    // Advances the cached tracker without the network and redraws its first
                    // participant; skipped before any results exist or when the tracker has no
                    // runners.
                    if ((l < event.settings.getTimeoutMs()) && (results != null)
                            && results.hasRunners()) {
                        results.tick(false);
                        participant = results.first();
                        adapter.reload(participant);
                    }
                }

                @Override
                public void onFinish() {
                    // The network reload ends in onLoadFinished, which schedules the next timer,
                    // so the cycle repeats while the participant stays in the race.
                    loadResults();
                }
            }.start();
        }
    }

    @NonNull
    @Override
    public Loader<RaceTracker> onCreateLoader(int i, @Nullable Bundle bundle) {
        // The progress message appears only for the first load; later reloads rely on the refresh
        // action view and the pull indicator.
        if (!resultsLoaded) {
            showProgress(getString(R.string.results_loading_message));
        }

        // The participant is requested by its place number as text, together with the current pin,
        // which is empty for public results.
        return new ResultsInfoLoader(this, event, String.valueOf(participant.place), pin);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<RaceTracker> loader) {
        // Clears the list and stops every loading indicator when the loader's data is released.
        adapter.reload(null);
        setLoading(false);
        refreshLayout.setRefreshComplete();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<RaceTracker> loader, RaceTracker data) {
        // A null result keeps the previous participant and results, so the list is redrawn with
        // the last known data.
        if (data != null) {
            results = data;
            participant = data.first();
            if (participant != null) {
                // The loaded participant is a new object, so favorite and push flags from the
                // local lists are copied onto it again.
                participant.dsq = isFavorite();
                participant.setLapped(isPushSubscribed());

                // The photo menu item exists only after the menu is created, and the button only
                // when the layout has it.
                if (photoItem != null) {
                    photoItem.setVisible(participant.hasAttachments());
                }

                if (photoButton != null && participant.hasAttachments()) {
                    photoButton.setEnabled(true);
                    photoButton.setTextColor(getResources().getColor(R.color.textColor));
                }

                // The diploma button needs a positive finish time and the event's hidden flag.
                if (diplomaButton != null && participant.result.finishTime > 0 && event.hidden) {
                    diplomaButton.setEnabled(true);
                    diplomaButton.setTextColor(getResources().getColor(R.color.textColor));
                }

                // Loader 999 reads the participant's timing, so it starts after the first
                // participant arrives and only when the layout has a video button.
                if (videoButton != null && !photoLoaderStarted) {
                    photoLoaderStarted = true;

                    LoaderManager.getInstance(this).initLoader(999, null, photoLoaderCallbacks);
                }
            }

            resultsLoaded = true;
        }

        adapter.reload(participant);

        boolean loaded = (data != null);

        // A pin outcome is handled only while a freshly submitted pin is pending: success hides
        // the login panel and enables the map, failure clears the pin so the next load is treated
        // as public.
        if (pin.length() > 0 && !pinSubmitted) {
            if (loaded) {
                pinSubmitted = true;
                findViewById(R.id.private_results_login).setVisibility(View.GONE);
                mapItem.setEnabled(mapEnabled && event.hasRanking());
            } else {
                pin = "";
                pinSubmitted = false;

                // The error dialog is posted to run 250 ms later on the main thread instead of
                // being shown inside the loader callback.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDialogFromResources(R.string.participant_private_results_title,
                                R.string.participant_private_results_message,
                                "participant_private_results");
                    }
                }, 250);
            }
        }

        // Runs for null and non-null data alike, so indicators always stop and the timer is
        // rescheduled after every load.
        setLoading(false);
        scheduleRefreshTimer();
        refreshLayout.setRefreshComplete();
    }

    /**
     * Only a PIN of exactly five characters is sent; any other length, including empty, shows the
     * private-results dialog without a request.
     */
    private void submitPin() {
        if (pinEdit.getText().length() == 5) {
            if (isNetworkConnected()) {
                pin = pinEdit.getText().toString();
                // Reset so that onLoadFinished evaluates the outcome of this new pin.
                pinSubmitted = false;
                LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);
            } else {
                showDialogFromResources(R.string.app_no_network_alert_title,
                        R.string.app_no_network_alert_message, "app_no_network_alert");
            }
            return;
        }

        showDialogFromResources(R.string.participant_private_results_title,
                R.string.participant_private_results_message, "participant_private_results");
    }

    /**
     * Reads event.xml from AppConfig storage when present, otherwise the bundled raw event data,
     * and returns the event the parser's data set finds for this id.
     */
    private Event loadEvent(int id) {
        try {
            BufferedInputStream inStream;
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            EventDataParser parser = new EventDataParser();

            reader.setContentHandler(parser);

            inStream = AppConfig.openFile(this, "event.xml");
            // The try-with-resources closes whichever stream was chosen, also when parsing throws.
            try (InputStream in = (inStream != null) ? inStream : getResources().openRawResource(R.raw.event_data)) {
                reader.parse(new InputSource(in));
            }

            return parser.dataSet.findById(id);
        } catch (Exception e) {
            // Parse failure, fall back to an empty event
        }
        // Any parsing or lookup exception yields a bare event with this id and the current date
        // instead of propagating.
        return new Event(id, new Date());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        String.format("onConfigurationChanged: %d", configuration.orientation);

        // Landscape hides the action bar and the option buttons; portrait restores them. Other
        // orientation values change neither, but the adapter still receives the new orientation.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getDelegate().getSupportActionBar().hide();

            if (optionsContainer != null) {
                optionsContainer.setVisibility(View.GONE);
            }
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getDelegate().getSupportActionBar().show();

            if (optionsContainer != null) {
                optionsContainer.setVisibility(View.VISIBLE);
            }
        }
        if (adapter != null) {
            adapter.reload(participant, configuration.orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        setupToolbar(R.layout.participant_results_list);

        setTitleFromResource(R.string.participant_title);

        // Any exception in this block, including the Assertions for a missing participant or
        // event, finishes the activity before the view wiring below runs.
        try {
            final Intent intent = getIntent();

            participant = intent.getParcelableExtra("dk.jaldedex.extra_participant_data");

            // A positive event id means the event is parsed from storage and made current;
            // otherwise the event already current in App is reused.
            final int eventId = intent.getIntExtra("dk.jaldedex.event_id", 0);
            if (eventId > 0) {
                event = loadEvent(eventId);
                App.setCurrentEvent(event);

                if (getResources().getBoolean(R.bool.config_enableLiveTracking)) {
                    // Live tracking needs a start mode above zero and a schedule.
                    mapEnabled = event.startMode > 0 && event.schedule != null;
                }
            } else {
                event = App.getCurrentEvent();
            }

            Assertions.requireNonNull("Missing participant data", participant);
            Assertions.requireNonNull("Missing event data", event);

            // After this point event.schedule is never null.
            if (event.schedule == null) {
                event.schedule = new RaceData();
            }

            logo = intent.getParcelableExtra("dk.jaldedex.event_logo");
            // The intent extra overrides the computed map flag; without the extra the computed
            // value stays.
            mapEnabled = intent.getBooleanExtra("dk.jaldedex.event_map", mapEnabled);

            InputStream shareData =
                    getResources().openRawResource(R.raw.share_data);
            if (shareData != null) {
                // Share content comes from share.xml in AppConfig storage when available,
                // otherwise from the raw share_data stream, which the try-with-resources closes
                // either way.
                try (shareData) {
                    BufferedInputStream stream;
                    XMLReader reader =
                            SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    reader.setContentHandler(new ContentParser());
                    stream = AppConfig.openFile(this, "share.xml");
                    if (stream != null) {
                        try {
                            reader.parse(new InputSource(stream));
                        } finally {
                            stream.close();
                        }
                    } else {
                        reader.parse(new InputSource(shareData));
                    }
                    final Language lang = ContentParser.getContent()
                            .findLanguage(getString(R.string.app_language));
                    // The loop has no break, so when several groups have layout 101 the last one
                    // wins.
                    for (final ContentGroup g : lang.groups) {
                        if (g.layout == 101) {
                            photoSet = g.getSection(0);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure only leaves photoSet null; setup continues.
                    System.out.println(e);
                }
            }

            // initLoader reuses an existing loader 0 and its result; onCreateLoader reads
            // participant, event and pin, which are all set by now.
            LoaderManager.getInstance(this).initLoader(0, getIntent().getExtras(), this);

            // Both lists are read before isFavorite and isPushSubscribed are used further down.
            favoriteIds = FileUtils.readFileText(this, event.getFavoritesFileName());

            pushIds = FileUtils.readFileText(this, event.getChannelsFileName());

            final Bundle bundle = getIntent().getExtras();
            // An optional message extra is shown in a dialog titled with the app name.
            if (bundle != null) {
                String message = bundle.getString("dk.jaldedex.message");

                if (message != null) {
                    showDialog(getString(R.string.app_name), message, null);
                }
            }
        } catch (Exception e) {
            // A default event replaces the current one before finishing, so event is not null
            // afterwards.
            event = new Event(new AppSettings());
            finish();
            return;
        }

        // Flags on the intent's participant are set from the stored lists before the adapter first
        // draws it.
        participant.dsq = isFavorite();
        participant.setLapped(isPushSubscribed());

        // A participant that is not visible needs a PIN: the login panel is shown and the PIN
        // field submits on the Done action.
        if (participant.visible) {
            findViewById(R.id.private_results_login).setVisibility(View.GONE);
        } else {
            findViewById(R.id.private_results_login).setVisibility(View.VISIBLE);

            pinEdit = findViewById(R.id.editPin);
            // The raw phone input type brings up a numeric keypad while leaving the field's other
            // input settings unchanged.
            pinEdit.setRawInputType(InputType.TYPE_CLASS_PHONE);
            pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitPin();
                    }
                    // Returning false leaves the event unconsumed, so the default Done handling
                    // still runs.
                    return false;
                }
            });
        }

        // Each of these lookups may return null when the layout lacks the view, and the code using
        // them checks for that.
        optionsContainer = findViewByName("options_container");
        photoButton = (Button) findViewByName("photo_button");
        videoButton = (Button) findViewByName("video_button");
        diplomaButton = (Button) findViewByName("diploma_button");

        // Features disabled in resources hide their buttons; the buttons that stay are enabled
        // later as data arrives.
        if (!getResources().getBoolean(R.bool.config_enableParticipantPhoto)
                && (photoButton != null)) {
            photoButton.setVisibility(View.GONE);
        }

        if (!getResources().getBoolean(R.bool.config_enableParticipantVideo)
                && (videoButton != null)) {
            videoButton.setVisibility(View.GONE);
        }

        if (!getResources().getBoolean(R.bool.config_enableParticipantDiploma)
                && (diplomaButton != null)) {
            diplomaButton.setVisibility(View.GONE);
        }

        listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));

        adapter = (ParticipantListAdapter) ActivityLauncher.newInstance(ParticipantListAdapter.class,
                this, participant, event);
        listView.setAdapter(adapter);
        // From Android O the list and all its children are excluded from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        refreshLayout = findViewById(R.id.ptr_layout);
        // The delegate is registered for StickyListHeadersListView so the library asks it whether
        // the list can be pulled.
        StickyListPullDelegate delegate = new StickyListPullDelegate();
        ActionBarPullToRefresh.from(this)
                .theseChildrenArePullable(listView)
                .useViewDelegate(StickyListHeadersListView.class, delegate)
                .listener(this)
                .setup(refreshLayout);

        // When the event's deadline field holds an http template, its [eventid] and [bib]
        // placeholders are filled in; event 42 and bib 7 turn ...e=[eventid]&b=[bib] into
        // ...e=42&b=7. RemoteTextTask then fetches that address to find a direct video link.
        String url = null;
        if (!StringUtils.isNullOrEmpty(event.deadline) && event.deadline.startsWith("http")) {
            url = event.deadline
                    .replace("[eventid]", String.valueOf(event.eventId))
                    .replace("[bib]", String.valueOf(participant.getBib()));
        }

        if (!StringUtils.isNullOrEmpty(url)) {
            new RemoteTextTask().execute(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.participant_menu, menu);
        MenuTinter.tintMenuIcons(this, menu);

        mapItem = menu.findItem(R.id.action_map);
        if (mapItem != null) {
            // With the Ultimate tracking flag the map item also needs a ranking and stays disabled
            // until the participant is visible; otherwise it shows whenever mapEnabled holds.
            if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                mapItem.setVisible(mapEnabled && event.hasRanking());
                mapItem.setEnabled(mapEnabled && event.hasRanking() && participant.visible);
            } else {
                mapItem.setVisible(mapEnabled);
                if (mapEnabled) {
                    // A start mode above 1 together with a negative rounded start value for the
                    // first course selects the replay title; any other case gets the tracker
                    // title.
                    if (event.startMode > 1
                            && DateUtils.toRoundedSeconds(event.courses.get(0).startTime) < 0) {
                        mapItem.setTitle(R.string.participant_replay_button);
                    } else {
                        mapItem.setTitle(R.string.participant_tracker_button);
                    }
                }
            }

            // Posted to run on the toolbar after this method returns, once the menu items are in
            // place.
            toolbar.post(new ToolbarColorRunnable(toolbar, R.id.action_map, this,
                    R.color.actionBarHighlightTextColor));
        }

        // Passing the current state leaves the stored list alone; the call only refreshes the push
        // item's title.
        setPushSubscribed(isPushSubscribed());

        favoriteItem = menu.findItem(R.id.action_favorite);
        if (favoriteItem != null) {
            favoriteItem.setVisible(participant.visible);
        }

        // Same pattern: only the star icon, its title and the push item's visibility are
        // refreshed.
        setFavorite(isFavorite());

        photoItem = menu.findItem(R.id.action_photo);

        // Hidden until a participant with attachments is known; onLoadFinished updates it after
        // each load.
        if (photoItem != null) {
            photoItem.setVisible(false);
            if (participant != null) {
                photoItem.setVisible(participant.hasAttachments());
            }
        }

        shareItem = menu.findItem(R.id.action_share);

        if (shareItem != null) {
            // Sharing needs a visible participant and a caption source: the photo set or a
            // non-empty result group title.
            boolean hasItems = participant.visible && (photoSet != null
                    || (event.resultGroup != null && event.resultGroup.title.length() > 0));

            shareItem.setVisible(hasItems);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (isNetworkConnected()) {
            loadResults();
        } else {
            scheduleRefreshTimer();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen with a fade-out instead of the default transition.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
            return true;
        }

        if (item.getItemId() == R.id.action_favorite) {
            String action;
            String label;

            // The logged action is decided before the toggle, so it names the change about to
            // happen.
            if (isFavorite()) {
                action = "results_details_favorite_remove";
                label = "Remove Favorite";
            } else {
                action = "results_details_favorite_add";
                label = "Add Favorite";
            }

            AnalyticsLogger.logSelectItem("results_details_favorite", action, label);
            toggleFavorite();
        } else if (item.getItemId() == R.id.action_refresh) {
            loadResults();
        } else if (item.getItemId() == R.id.action_photo) {
            // The photo list holds the profile photo first, then each attachment, all as items of
            // type 4, and the browser opens at position 0.
            SocialFeed photoList = new SocialFeed(4);

            if (participant.photoUrl.length() > 0) {
                SocialItem item1 = new SocialItem(4);
                item1.setImageUrl(participant.photoUrl);
                photoList.addPost(item1);
            }

            for (String attachment : participant.attachments) {
                SocialItem item1 = new SocialItem(4);
                item1.setImageUrl(attachment);
                photoList.addPost(item1);
            }

            final Intent intent = new Intent(getApplicationContext(), PhotoSetBrowserActivity.class);
            intent.putExtra("dk.jaldedex.photoset_data", photoList);
            intent.putExtra("dk.jaldedex.photoset_pos", 0);
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            if (photoSet != null) {
                String descr = "";
                // Result state 3 picks row 1 of the photo set for the caption, every other state
                // row 0; the row text goes through the participant's template.
                final ContentRow row = (participant.result.getState() == 3) ? photoSet.getRow(1)
                        : photoSet.getRow(0);

                if (row.details.length() > 0) {
                    descr = row.details;
                    descr = participant.applyTemplate(descr);
                    intent.putExtra("dk.jaldedex.photoset_message", descr);
                }
            } else if (event.resultGroup != null && event.resultGroup.title.length() > 0) {
                intent.putExtra("dk.jaldedex.photoset_message",
                        participant.applyTemplate(event.resultGroup.title));
            }
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
        } else if (item.getItemId() == R.id.action_map) {
            if (checkPlayServices(true)) {
                Intent intent;
                // Live tracking takes precedence when both tracking flags are set; with neither,
                // no screen opens and the superclass handles the item.
                if (getResources().getBoolean(R.bool.config_enableLiveTracking)) {
                    intent = ActivityLauncher.createIntent(
                            getApplicationContext(), LiveTrackerActivity.class);
                } else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                    intent = ActivityLauncher.createIntent(
                            getApplicationContext(), MapsActivityUL.class);
                } else {
                    return super.onOptionsItemSelected(item);
                }
                intent.putExtra("dk.jaldedex.extra_participant_data", participant);
                intent.putExtra("dk.jaldedex.extra_results_data", results);
                intent.putExtra("dk.jaldedex.navigation.drawer", false);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
            }
        } else if (item.getItemId() == R.id.action_share) {
            final Intent sharingIntent = buildShareIntent();
            startActivity(Intent.createChooser(sharingIntent,
                    getResources().getText(R.string.results_share_menu_title)));
        } else if (item.getItemId() == R.id.action_image_share) {
            final Intent intent = ActivityLauncher.createIntent(this, ImageShareActivity.class);
            intent.putExtra("dk.jaldedex.extra_participant_data", participant);
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }

        return super.onOptionsItemSelected(item);
    }

    private Intent buildShareIntent() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (photoSet != null) {
            ContentRow row = (participant.result.getState() == 3)
                    ? photoSet.getRow(1) : photoSet.getRow(0);

            Bitmap img = null;
            // A thumb value of screenshot shares a capture of the result view; any other value
            // shares the bundled default image.
            if (row.thumb.equalsIgnoreCase("screenshot")) {
                img = captureResultView();
            } else {
                img = BitmapFactory.decodeResource(getResources(), R.drawable.share_default);
            }

            final String fileName = "share.png";
            FileUtils.saveBitmap(img, fileName, Bitmap.CompressFormat.PNG);
            Uri uri = FileUtils.getImageUri(fileName);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            if (row.details.length() > 0) {
                String descr = participant.applyTemplate(row.details);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, descr);
            }
        } else {
            final String fileName = "share.png";
            Bitmap img = captureResultView();
            FileUtils.saveBitmap(img, fileName, Bitmap.CompressFormat.PNG);
            Uri uri = FileUtils.getImageUri(fileName);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

            if (event.resultGroup != null && event.resultGroup.title.length() > 0) {
                String descr = participant.applyTemplate(event.resultGroup.title);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, descr);
            }
        }
        return sharingIntent;
    }

    /**
     * Draws the result view into a new ARGB_8888 bitmap of its current size; the view must already
     * be laid out, since Bitmap.createBitmap rejects a zero width or height.
     */
    private Bitmap captureResultView() {
        View view = findViewById(R.id.resultView);

        Bitmap returnedBitmap =
                Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Compares the place number with whole comma-separated entries, so place 34 is not found in
     * "12,345". An empty list splits into one empty entry, which never equals a place number.
     */
    private boolean isFavorite() {
        final String[] ids = favoriteIds.split(",");
        for (final String id : ids) {
            if (String.valueOf(participant.place).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same whole-entry match as isFavorite, against the push list.
     */
    private boolean isPushSubscribed() {
        final String[] ids = pushIds.split(",");
        for (final String id : ids) {
            if (String.valueOf(participant.place).equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void toggleFavorite() {
        setFavorite(!isFavorite());
    }

    /**
     * Changes the stored list only when the requested state differs, then always refreshes the
     * favorite item's icon and title from participant.dsq and the push item's visibility.
     */
    private void setFavorite(boolean favorite) {
        if (favorite != isFavorite()) {
            final String[] ids = favoriteIds.split(",");

            // Removal rebuilds the list without this place, so "12,34,56" without 34 becomes
            // "12,56", and also requests a push unsubscribe, since notificationsAvailable offers
            // push only for favorites.
            if (!favorite) {
                favoriteIds = "";
                for (String id : ids) {
                    if (!String.valueOf(participant.place).equals(id)) {
                        if (favoriteIds.length() != 0) {
                            favoriteIds += ",";
                        }
                        favoriteIds += id;
                    }
                }

                new PushSubscribeTask().execute(false);
                showToast(participant.getFullName() + " " +
                        getResources().getString(R.string.participant_favorites_remove_message_android), 0);
                FileUtils.writeFileText(this, favoriteIds, event.getFavoritesFileName());

                participant.dsq = false;
            } else if (ids.length >= 20) {
                showDialogFromResources(R.string.results_max_favorites_alert_title,
                        R.string.results_max_favorites_alert_message, "results_max_favorites_alert");
            } else {
                // The first entry is written without a leading comma.
                favoriteIds += (favoriteIds.length() == 0) ? String.valueOf(participant.place)
                        : "," + String.valueOf(participant.place);

                showToast(participant.getFullName() + " "
                        + getResources().getString(R.string.participant_favorites_add_message_android), 0);
                FileUtils.writeFileText(this, favoriteIds, event.getFavoritesFileName());

                participant.dsq = true;
            }

            adapter.reload(participant);
        }

        if (favoriteItem != null) {
            favoriteItem.setIcon(participant.dsq
                    ? getResources().getDrawable(R.drawable.ic_action_star_selected)
                    : getResources().getDrawable(R.drawable.ic_action_star));
            favoriteItem.setTitle(participant.dsq ? R.string.android_menu_item_favorite_remove
                    : R.string.android_menu_item_favorite_add);
        }

        if (pushItem != null) {
            pushItem.setVisible(notificationsAvailable());
        }
    }

    /**
     * Mirrors setFavorite for the push list but sends no request; it records a state the server
     * has already confirmed, or only refreshes the title when nothing changed.
     */
    private void setPushSubscribed(boolean lapped) {
        if (lapped != isPushSubscribed()) {
            final String[] ids = pushIds.split(",");

            if (!lapped) {
                pushIds = "";
                for (String id : ids) {
                    if (!String.valueOf(participant.place).equals(id)) {
                        if (pushIds.length() != 0) {
                            pushIds += ",";
                        }
                        pushIds += id;
                    }
                }

                FileUtils.writeFileText(this, pushIds, event.getChannelsFileName());

                participant.setLapped(false);
            } else {
                pushIds += (pushIds.length() == 0) ? String.valueOf(participant.place)
                        : "," + String.valueOf(participant.place);

                FileUtils.writeFileText(this, pushIds, event.getChannelsFileName());

                participant.setLapped(true);
            }
            adapter.reload(participant);
        }

        if (pushItem != null) {
            pushItem.setTitle(participant.lapped ? R.string.android_menu_item_push_unsubscribe
                    : R.string.android_menu_item_push_subscribe);
        }
    }

    /**
     * Layout click handler with the same logging and toggle as the favorite menu item.
     */
    public void onFavoriteButtonClick(View view) {
        String action;
        String label;

        if (isFavorite()) {
            action = "results_details_favorite_remove";
            label = "Remove Favorite";
        } else {
            action = "results_details_favorite_add";
            label = "Add Favorite";
        }

        AnalyticsLogger.logSelectItem("results_details_favorite", action, label);
        toggleFavorite();
    }

    /**
     * After submitting, focus is cleared and the soft keyboard is hidden using the PIN field's
     * window token.
     */
    public void onLoginButtonClick(View view) {
        submitPin();
        pinEdit.clearFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
    }

    /**
     * Subscribing asks for confirmation first and records a cancel through stopEvent;
     * unsubscribing proceeds at once.
     */
    public void onNotificationButtonClick(View view) {
        if (!isPushSubscribed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage(getString(R.string.participant_push_subscribe_alert_message))
                    .setTitle(getString(R.string.participant_push_subscribe_alert_title))
                    .setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            togglePushSubscription();
                        }
                    })
                    .setNegativeButton(getString(R.string.app_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    stopEvent("results_details_push", "results_details_push_cancel", "Cancel Notification");
                                }
                            });
            builder.show();
        } else {
            togglePushSubscription();
        }
    }

    public void onShareButtonClick(View view) {
        // With image sharing enabled, a two-entry dialog offers the photo booth screen at index 0
        // or the system share chooser at index 1; otherwise the chooser opens directly.
        if (getResources().getBoolean(R.bool.config_enableImageShare)) {
            LabeledValue[] items = {
                    new LabeledValue(getString(R.string.share_photo_booth_label),
                            android.R.drawable.ic_menu_camera),
                    new LabeledValue(getString(R.string.share_show_more_label),
                            android.R.drawable.ic_menu_share)};

            // A final copy is needed inside the anonymous adapter; each entry's value is a
            // drawable resource drawn left of its text with 8 dp padding.
            final LabeledValue[] finalItems = items;
            ArrayAdapter<LabeledValue> adapter = new ArrayAdapter<LabeledValue>(this,
                    android.R.layout.select_dialog_item, android.R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            finalItems[position].value, 0, 0, 0);
                    textView.setCompoundDrawablePadding(DisplayUtils.dpToPx(8));

                    return view;
                }
            };

            new AlertDialog.Builder(this)
                    .setTitle(R.string.results_share_menu_title)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name;
                            String key;

                            if (which == 0) {
                                final Intent intent =
                                        ActivityLauncher.createIntent(
                                                ParticipantActivity.this, ImageShareActivity.class);
                                intent.putExtra("dk.jaldedex.extra_participant_data", participant);
                                intent.putExtra("dk.jaldedex.navigation.drawer", false);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.hold);

                                name = getString(R.string.share_photo_booth_label);
                                key = "results_details_share_image";
                            } else {
                                final Intent sharingIntent = buildShareIntent();
                                startActivity(Intent.createChooser(sharingIntent,
                                        getResources().getText(R.string.results_share_menu_title)));

                                name = getString(R.string.share_show_more_label);
                                key = "results_details_share_default";
                            }

                            // Logged after the chosen screen starts, with that entry's key and
                            // label.
                            ParticipantActivity.logEvent("results_details_share", key, name);
                        }
                    }).show();
        } else {
            final Intent sharingIntent = buildShareIntent();
            startActivity(Intent.createChooser(sharingIntent,
                    getResources().getText(R.string.results_share_menu_title)));
        }
    }

    /**
     * Builds the same photo list and row caption as the photo menu item, but has no result group
     * caption when the photo set is missing; it also logs a content selection.
     */
    public void onPhotoButtonClick(View view) {
        SocialFeed photoList = new SocialFeed(4);

        if (participant.photoUrl.length() > 0) {
            SocialItem item = new SocialItem(4);
            item.setImageUrl(participant.photoUrl);
            photoList.addPost(item);
        }

        for (String attachment : participant.attachments) {
            SocialItem item = new SocialItem(4);
            item.setImageUrl(attachment);
            photoList.addPost(item);
        }

        final Intent intent = new Intent(getApplicationContext(), PhotoSetBrowserActivity.class);
        intent.putExtra("dk.jaldedex.photoset_data", photoList);
        intent.putExtra("dk.jaldedex.photoset_pos", 0);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);

        if (photoSet != null) {
            String descr = "";
            final ContentRow row = (participant.result.getState() == 3) ? photoSet.getRow(1)
                    : photoSet.getRow(0);

            if (row.details.length() > 0) {
                descr = row.details;
                descr = participant.applyTemplate(descr);
                intent.putExtra("dk.jaldedex.photoset_message", descr);
            }
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        AnalyticsLogger.logSelectContent("results_details_photo",
                "results_details_photo", getString(R.string.participant_photo_button));
    }

    public void onDiplomaButtonClick(View view) {
        // Below Android M the storage permission is granted at install, so only newer systems ask
        // at runtime, with request code 1. Once permission is held, the certificate page for this
        // event and participant id opens in a browser.
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            final String url = String.format(
                    "http://results.example/desktop/front/certificate.php?eventid=%d&pid=%s",
                    event.eventId, String.valueOf(participant.id));
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            AnalyticsLogger.logSelectContent("results_details_diploma",
                    "results_details_diploma", getString(R.string.participant_diploma_button));
            logBrowserEvent("results_details_diploma",
                    getString(R.string.participant_diploma_button));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first grant result decides; when granted, the same certificate page opens as in
        // onDiplomaButtonClick, with the same logging.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            final String url = String.format(
                    "http://results.example/desktop/front/certificate.php?eventid=%d&pid=%s",
                    event.eventId, String.valueOf(participant.id));
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            AnalyticsLogger.logSelectContent("results_details_diploma",
                    "results_details_diploma", getString(R.string.participant_diploma_button));
            logBrowserEvent("results_details_diploma",
                    getString(R.string.participant_diploma_button));
        }
    }

    public void onVideoButtonClick(View view) {
        // A direct link from RemoteTextTask opens in a browser; otherwise the in-app video screen
        // receives the stream groups in videoConfig.
        if (!StringUtils.isNullOrEmpty(videoUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            AnalyticsLogger.logSelectContent("results_details_video",
                    "results_details_video_url", getString(R.string.participant_video_button));
            logBrowserEvent("results_details_video_url",
                    getString(R.string.participant_video_button));
        } else {
            final Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("dk.jaldedex.video-config", videoConfig);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            AnalyticsLogger.logSelectContent("results_details_video",
                    "results_details_video_config", getString(R.string.participant_video_button));
        }
    }

    /**
     * Loading swaps the refresh item's action view for a progress layout; finishing removes it and
     * calls dismissProgress(250).
     */
    private void setLoading(boolean loading) {
        if (refreshItem != null) {
            if (loading) {
                refreshItem.setActionView(R.layout.actionbar_progress);
            } else {
                refreshItem.setActionView(null);
            }
        }

        if (!loading) {
            dismissProgress(250);
        }
    }

    @Override
    public void onRefreshStarted(final View view) {
        // Pull-to-refresh goes through the same path as the refresh menu item, including the
        // offline dialog.
        loadResults();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The timer stops while the activity is not visible; onRestart reloads or reschedules it.
        cancelRefreshTimer();
    }

    /**
     * Callbacks for loader 999 that turn the event's video streams into groups matching this
     * participant's times.
     */
    private LoaderManager.LoaderCallbacks<VideoStreamList> photoLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<VideoStreamList>() {
                @NonNull
                @Override
                public Loader<VideoStreamList> onCreateLoader(int i, @Nullable Bundle bundle) {
                    return new VideoStreamLoader(ParticipantActivity.this, event);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<VideoStreamList> loader,
                                           VideoStreamList data) {
                    // Each stream is matched to a time taken from the participant: Finish uses
                    // elapsedSeconds plus finishTime once finished, Time<name> the timeOfDay of
                    // the lap split called name, PreTime<name> the count of the marker called
                    // name. Entry Time10K, for example, looks up split 10K.
                    if (data != null) {
                        videoConfig = new Language();
                        for (ResultEntry entry : data.streams) {
                            // Stays 0 when the timing point is unknown or no split or marker
                            // matches, so such entries are kept only when their window starts at 0
                            // or below.
                            int elapsed = 0;
                            if (entry.timingPoint.equalsIgnoreCase("Finish")
                                    && participant.result.finishTime > 0) {
                                elapsed = participant.result.elapsedSeconds
                                        + participant.result.finishTime;
                            } else if (entry.timingPoint.startsWith("Time")) {
                                Split find = null;
                                String name = entry.timingPoint.replace("Time", "");
                                for (Split split : participant.result.laps) {
                                    if (split.splitName.equalsIgnoreCase(name)) {
                                        find = split;
                                        break;
                                    }
                                }
                                if (find != null) {
                                    elapsed = find.timeOfDay;
                                }
                            } else if (entry.timingPoint.startsWith("PreTime")) {
                                NamedCount find = null;
                                String name = entry.timingPoint.replace("PreTime", "");
                                for (NamedCount count : participant.result.markers) {
                                    if (count.text.equalsIgnoreCase(name)) {
                                        find = count;
                                        break;
                                    }
                                }
                                if (find != null) {
                                    elapsed = find.count;
                                }
                            }

                            // The window is inclusive at both ends: timeFrom 100 and timeTo 200
                            // accept both 100 and 200.
                            if ((elapsed >= entry.timeFrom) && (elapsed <= entry.timeTo)) {
                                ContentRow row = new ContentRow();

                                row.rank = elapsed;
                                // The playable address joins the stream server with the path after
                                // removing every mp4: occurrence; the offset and timing point
                                // travel in weight and extra.
                                row.url = String.format(
                                        "%s%s", entry.httpServer, entry.url.replace("mp4:", ""));
                                row.weight = entry.offset;
                                row.extra = entry.timingPoint;
                                row.type = "video";

                                ContentSection section = new ContentSection();
                                section.addRow(row);

                                ContentGroup group = new ContentGroup();

                                // An empty title falls back to the timing point as the group name.
                                group.name = (entry.title.length() > 0) ? entry.title : entry.timingPoint;

                                group.addSection(section);

                                videoConfig.addGroup(group);

                            }
                        }

                        // The button is enabled only when at least one stream matched; this
                        // callback only runs when videoButton exists, because loader 999 starts
                        // only then.
                        if (videoConfig.groups.size() > 0) {
                            videoButton.setEnabled(true);
                            videoButton.setTextColor(getResources().getColor(R.color.textColor));
                        }
                    }
                }

                @Override
                public void onLoaderReset(@NonNull Loader<VideoStreamList> loader) {
                    // Ignore
                }
            };

    /**
     * Fetches a text document and, when its body starts with http, stores the trimmed text as the
     * direct video link and enables the video button.
     */
    final class RemoteTextTask extends AsyncTask<String, String, String> {

        private static final int READ_TIMEOUT = 10000;
        private static final int CONNECTION_TIMEOUT = 15000;

        @Override
        protected String doInBackground(String... values) {
            String response;
            try {
                // values[0] is the single address passed from onCreate.
                URL url = new URL(values[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);

                conn.connect();

                int responseCode = conn.getResponseCode();
                // Any status other than 200 yields null, which onPostExecute ignores.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream is = conn.getInputStream();

                // Convert the InputStream into a string
                if (is != null) {
                    // This reads the whole response line by line and keeps each newline; the
                    // link is trimmed before use.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();
                        response = sb.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    response = "";
                }

                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Network and I/O failures are printed and end as null.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Only a body beginning with http is accepted; trim removes the trailing newline added
            // while reading.
            if (s != null && s.startsWith("http")) {
                if (!StringUtils.isNullOrEmpty(s) && (videoButton != null)) {
                    videoUrl = s.trim();
                    videoButton.setEnabled(true);
                    videoButton.setTextColor(getResources().getColor(R.color.textColor));
                }
            }
        }
    }

    /**
     * Sends one subscribe or unsubscribe request for this participant and reports whether the
     * server confirmed it; the requested direction is kept in subscribe for onPostExecute.
     */
    final class PushSubscribeTask extends AsyncTask<Boolean, String, Boolean> {

        private static final int READ_TIMEOUT = 10000;
        private static final int CONNECTION_TIMEOUT = 15000;

        private boolean subscribe;

        @Override
        protected Boolean doInBackground(Boolean... values) {
            // Written on the background thread and read in onPostExecute; AsyncTask makes the
            // value visible there.
            subscribe = values[0];
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            // The current messaging token is stored in default preferences under
            // pref_last_fcm_token and committed synchronously before the request.
            editor.putString("pref_last_fcm_token", FirebaseInstanceId.getInstance().getToken());
            editor.commit();

            String response;
            try {
                String url = "";
                // The checksum is the MD5 of the UL_SID remote config value, the instance id, the
                // event id, a fixed 0 entry id and the method, joined with @; the same values
                // appear in the query string.
                String hashSrc = String.format("ResultsService@AppPushRequest@%s@%s@%s@%s@%s",
                        FirebaseRemoteConfig.getInstance().getString("UL_SID"),
                        FirebaseInstanceId.getInstance().getId(), event.eventId, "0",
                        values[0] ? "subscribe" : "unsubscribe");
                String hash = DisplayUtils.md5(hashSrc);

                // Only the subscribe request carries the token; both send the place number as
                // onregid.
                if (values[0]) {
                    url = String.format("https://results.example/api/push/?" +
                            "serviceid=%s&deviceid=%s&token=%s&eventid=%s&entryid=0&onregid=%s&method=%s&checksum=%s",
                            FirebaseRemoteConfig.getInstance().getString("UL_SID"),
                            FirebaseInstanceId.getInstance().getId(),
                            FirebaseInstanceId.getInstance().getToken(),
                            event.eventId, String.valueOf(participant.place), "subscribe", hash);
                } else {
                    url = String.format("https://results.example/api/push/?" +
                            "serviceid=%s&deviceid=%s&eventid=%s&entryid=0&onregid=%s&method=%s&checksum=%s",
                            FirebaseRemoteConfig.getInstance().getString("UL_SID"),
                            FirebaseInstanceId.getInstance().getId(),
                            event.eventId, String.valueOf(participant.place), "unsubscribe", hash);
                }

                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);

                conn.connect();

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }

                InputStream is = conn.getInputStream();

                // Convert the InputStream into a string
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();
                        response = sb.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    response = "";
                }

                // Success needs status 200 and a body containing subscribed in any letter case; a
                // body containing unsubscribed also matches.
                return response.toLowerCase().contains("subscribed");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if ((result != null) && result) {
                // On a successful request, the stored subscription becomes the requested state.
                // On failure, the stored list is left unchanged.
                setPushSubscribed(subscribe);
            } else {
                // Any failure, including a null result, ends here in an error dialog.
                showDialogFromResources(R.string.participant_push_subscribe_error_title,
                        R.string.participant_push_subscribe_error_message,
                        "participant_push_subscribe_error");
            }
            // Runs after both outcomes, ending the progress message shown by
            // togglePushSubscription.
            dismissProgress(100);
        }
    }
}
