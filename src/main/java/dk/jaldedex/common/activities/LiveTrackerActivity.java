/*
 * Shows race participants' positions, live or replayed, on a Google map or in a sticky-header
 * list, kept current by a repeating load-and-refresh cycle. A ResultsLoader delivers a RaceTracker
 * to onLoadFinished, which stores it, refreshes the follow spinner and then calls refreshData and
 * startReplayTimer. That timer's ticks refresh the display, and its finish calls reloadData, which
 * restarts the loader and so repeats the cycle. The inherited flags bit mask chooses which route
 * annotations and participant markers are drawn, and it is saved in shared preferences. When
 * replay is available, replayState, the seek bar and the speed buttons set the replay time and
 * speed through static RaceTracker calls.
 */
package dk.jaldedex.common.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.jaldedex.common.adapters.TrackerListAdapter;
import dk.jaldedex.common.data.Annotation;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.MapSection;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.RaceData;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.ResultsLoader;
import dk.jaldedex.common.data.Split;
import dk.jaldedex.common.util.ActivityLauncher;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LiveTrackerActivity extends BaseMapsActivity
        implements ActionBar.OnNavigationListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, LoaderManager.LoaderCallbacks<RaceTracker>, MultipleChoiceDialogFragment.OnChoiceSelectedListener
{
    /**
     * Event taken from App in onCreate; its settings supply the poll, retry and minimum-version
     * values used by the timer and by reloadData.
     */
    private Event event;

    private StickyListHeadersListView listView;
    /**
     * List adapter built on the initial results and reloaded with each fresh RaceTracker in
     * refreshData.
     */
    private TrackerListAdapter adapter;

    /**
     * 0 shows the map and any other value shows the list, as set by applyViewMode and toggled
     * between 0 and 1 by onMapTypeButtonClick.
     */
    private int viewMode = 0;
    /**
     * Toggle item captured in onCreateOptionsMenu; onMapTypeButtonClick retitles it, so the menu
     * must be created before that toggle runs.
     */
    private MenuItem viewMenuItem = null;

    /**
     * Non-null means single-participant mode: the mask is fixed, list clicks and the info item are
     * disabled, and route subtitles prefer this participant's schedule.
     */
    private Participant participant = null;
    /**
     * Latest tracker data; onCreate always gives it a value, and onLoadFinished replaces it only
     * when a load returns at least one runner.
     */
    private RaceTracker results = null;
    /**
     * The single pending refresh timer; startReplayTimer cancels any existing one first, so at
     * most one runs.
     */
    private CountDownTimer replayTimer = null;

    private Spinner sectionSpinner = null;
    private Spinner followSpinner = null;

    /**
     * Participant markers built by onRouteUpdated, kept apart from the inherited route markers.
     */
    private Marker[] markers = null;
    /**
     * Marker whose title matches the followed runner's full name; onRouteUpdated clears it on each
     * call and sets it only when it rebuilds the array.
     */
    private Marker selectedMarker = null;
    /**
     * Runner chosen in the follow spinner, or null to follow everyone; after each load it is
     * swapped for the matching object in the new results.
     */
    private Participant followed = null;
    private Participant leader = null;
    /**
     * Position in the follow spinner. Position 0 means follow all, so a runner at results index k
     * sits at position k+1.
     */
    private int followIndex = 0;
    /**
     * True for three seconds after a follow selection, so followCamera does not interrupt the
     * camera animation that selection started.
     */
    boolean followingCamera = false;

    /**
     * 0 no replay, 1 replay available but not started, 2 paused, 3 playing, 4 ended; the ended
     * state makes the next play start from zero.
     */
    private int replayState = 0;
    private TextView replayTimeText = null;
    private SeekBar replaySeekBar = null;
    private Button replayPlayButton = null;
    private Button replayPauseButton = null;
    private Button replayFastButton = null;
    private Button replayRewindButton = null;
    /**
     * Index into the speed table of getReplayStepSeconds, clamped to 0..4; the default of 2 is the
     * 90x level.
     */
    private int replaySpeedLevel = 2;

    /**
     * Shows the map or the list for viewMode. initLoader reuses loader 0 if it already exists, so
     * calling this again does not start a second load.
     */
    private void applyViewMode()
    {
        if (viewMode == 0)
        {
            findViewById(R.id.mapView).setVisibility(View.VISIBLE);
            findViewById(R.id.listView).setVisibility(View.INVISIBLE);
            // Only the map view redraws the route here; the list is refreshed through refreshData
            // instead.
            reloadRoute(true, false, false);
        }
        else
        {
            findViewById(R.id.mapView).setVisibility(View.INVISIBLE);
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
        }
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Updates the inherited route markers without rebuilding them. An IOException is printed and
     * swallowed, so a failed update leaves the old markers in place.
     */
    private void refreshMarkers()
    {
        try {
            if (routeData != null)
            {
                refreshRouteMarkers(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the participant markers, then recentres the map on the followed runner. The
     * recentre is skipped when that runner has no plan, when its flags are not positive, or while
     * followingCamera is set.
     */
    private void followCamera()
    {
        try {
            if (routeData != null)
            {
                onRouteUpdated(false);
            }

            if (followed != null && followed.result.plan != null && !followingCamera)
            {
                if (followed.result.flags > 0)
                {
                    // In replay the camera jumps at once and keeps its zoom; live, it animates
                    // there at the current zoom level.
                    if (isReplayEnabled())
                    {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(followed.result.settings.position);
                        map.moveCamera(cameraUpdate);
                    }
                    else
                    {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(followed.result.settings.position, map.getCameraPosition().zoom);
                        map.animateCamera(cameraUpdate);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isReplayEnabled()
    {
        return replayState != 0;
    }

    private boolean isReplayPlaying()
    {
        return replayState == 3;
    }

    private boolean isReplayStarted()
    {
        // Both paused (2) and playing (3) count as started, so refreshData passes the replay flag
        // to tick in either state.
        return replayState > 1;
    }

    /**
     * Converts the poll interval into replay seconds per step, scaled by the speed level. For a
     * poll interval of 5000 ms at level 3, the result is 5.0 × 180 = 900 seconds per step.
     */
    private double getReplayStepSeconds()
    {
        double seconds = event.settings.getPollIntervalMs(isReplayEnabled()) / 1000f;
        switch (replaySpeedLevel)
        {
            case 0: //  1x
                seconds *= 1;
                break;

            case 1: // 30x
                seconds *= 30;
                break;

            // The default label sits before case 2, so any level outside 0..4 falls through to the
            // 90x multiplier.
            default:
            case 2: // 90x
                seconds *= 90;
                break;

            case 3: // 180x
                seconds *= 180;
                break;

            case 4: //300x
                seconds *= 300;
                break;
        }

        return seconds;
    }

    /**
     * Shows the replay clock and progress for the followed runner, or for the leader when nobody
     * is followed. When that runner's result reports state 3, the replay moves to the ended state
     * and stops polling.
     */
    private void updateReplayUi()
    {
        // update replay progress bar and time text
        if (isReplayEnabled())
        {
            // follow participant or leader?
            Participant runner = followed != null ? followed : leader;
            if (runner != null)
            {
                // update replay time display
                if (runner.result.getState() == 2)
                {
                    replayTimeText.setText(runner.result.getElapsedText());
                }
                else
                {
                    replayTimeText.setText(runner.result.getLabelOrTime());
                    if (runner.result.getState() == 3)
                    {
                        replayPlayButton.setVisibility(View.VISIBLE);
                        replayPauseButton.setVisibility(View.GONE);
                        replayState = 4;
                        cancelReplayTimer();
                    }
                }
                // Progress is the runner's distance, in the same units onProgressChanged turns
                // back into seconds.
                replaySeekBar.setProgress(runner.result.getDistance());
            }
        }
    }

    /**
     * Always nulls the field, so replayTimer != null means a timer is pending.
     */
    private void cancelReplayTimer()
    {
        if (replayTimer != null)
        {
            replayTimer.cancel();
        }
        replayTimer = null;
    }

    /**
     * Schedules the next refresh and reload. No timer is started unless participant markers of
     * either type (0x20 or 0x40) are enabled, so with both off the display stops polling.
     */
    private void startReplayTimer()
    {
        cancelReplayTimer();

        if (((flags & 0x20) > 0) || ((flags & 0x40) > 0))
        {
            // start a timer to trigger in x seconds
            final int MILLIS = 1000;
            int duration = event.settings.getRetryIntervalMs(isReplayEnabled());
            int step = event.settings.getPollIntervalMs(isReplayEnabled());

            // A retry interval of zero or less disables polling altogether.
            if (duration <= 0)
            {
                return;
            }

            // only run the timer while the event is active or the replay is playing
            if (event.isActiveAt("") || isReplayPlaying())
            {
                // increase the duration slightly
                duration += (MILLIS / 2);

                // create and start the timer
                replayTimer = new CountDownTimer(duration, step)
                {
                    // CountDownTimer fires its first tick right away, with millisUntilFinished
                    // equal to the padded duration. That value exceeds the retry interval, so the
                    // first tick is skipped. With a retry interval of 30000 ms and a poll interval
                    // of 5000 ms, ticks come at 30500 (skipped), 25500, 20500 and so on, and each
                    // of those refreshes.
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        if (millisUntilFinished < event.settings.getRetryIntervalMs(isReplayEnabled()))
                        {
                            refreshData(false, isReplayStarted());
                        }
                    }

                    @Override
                    public void onFinish()
                    {
                        // reloadData restarts the loader, and onLoadFinished then calls
                        // startReplayTimer again, which closes the polling loop.
                        reloadData();
                    }
                };
                replayTimer.start();
            }
        }
    }

    /**
     * Restarts the results loader when the network is up and the installed app is recent enough.
     * With the network down, it shows a dialog and re-arms the timer so a later retry happens.
     */
    public void reloadData()
    {
        boolean isConnected = isNetworkConnected();
        if (isConnected)
        {
            // Used as the installed version if the package lookup fails, so the version check
            // compares against 100 in that case.
            int installedVersion = 100;
            try
            {
                installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                // keep 100 if not found
            }

            int latestVersion = event.settings.minVersion;
            // When the installed version is below event.settings.minVersion, only a dialog is
            // shown. No load is started and no timer is set, so polling stops.
            if (installedVersion < latestVersion)
            {
                showDialogFromResources(
                        R.string.app_wrong_version_title,
                        R.string.app_wrong_version_message,
                        "app_wrong_version");
            }
            else
            {
                // reload the results
                LoaderManager.getInstance(this).restartLoader(0, null, this);
            }
        }
        else
        {
            showDialogFromResources(
                    R.string.app_no_network_alert_title,
                    R.string.app_no_network_alert_message,
                    "app_no_network_alert");

            startReplayTimer();
        }
    }

    @Override
    public Loader<RaceTracker> onCreateLoader(int i, Bundle args)
    {
        // The loader receives the current filter mask and replay flag; later mask changes reach a
        // new loader through restartLoader in reloadData.
        return new ResultsLoader(this, this.event, participant, flags, isReplayEnabled());
    }

    @Override
    public void onLoaderReset(Loader<RaceTracker> raceTrackerLoader)
    {
        ResultsLoader loader = (ResultsLoader) raceTrackerLoader;
        // Brings the loader's filter up to the current mask when the loader is reset.
        loader.filterFlags = flags;
    }

    /**
     * Every call ends with refreshData and startReplayTimer, even for a null or empty result, so
     * polling continues after a failed or empty load while the display keeps the previous results.
     */
    @Override
    public void onLoadFinished(Loader<RaceTracker> raceTrackerLoader, RaceTracker data)
    {
        RaceTracker tracker = data;
        if (tracker != null)
        {
            if (tracker.runners.size() > 0)
            {
                results = tracker;
                // In single-participant mode the first runner of the new data becomes the
                // participant, so the loader is relied on to return that participant first.
                if (participant != null)
                {
                    // get the matching participant and save it
                    participant = results.runners.get(0);
                }

                // update the drop down
                List<String> items = results.getLabels();
                // A new adapter is needed only when the label count changes; otherwise the
                // existing adapter is refilled in place so the spinner keeps its position.
                if (items.size() != followSpinner.getAdapter().getCount())
                {
                    // item count changed, create new adapter
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            this, R.layout.spinner_item, items);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    followSpinner.setAdapter(adapter);
                }
                else
                {
                    // reload existing adapter with new set of data
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) followSpinner.getAdapter();
                    adapter.clear();
                    adapter.addAll(items);
                }

                // remember followed participant
                if (followed != null)
                {
                    // A not-found index of -1 gives 0, which drops the follow and resets the
                    // spinner to follow all.
                    followIndex = results.indexOf(followed) + 1;
                    if (followIndex > 0)
                    {
                        followed = results.runners.get(followIndex - 1);
                    }
                    else
                    {
                        followed = null;
                        followSpinner.setSelection(0);
                    }
                }

                // remember leader participant
                leader = results.getLeader();

                // Replay controls stay disabled from onCreate, or after a marker change, until a
                // load with runners arrives.
                if (isReplayEnabled())
                {
                    replayPlayButton.setEnabled(true);
                    replayPauseButton.setEnabled(true);
                    replayFastButton.setEnabled(true);
                    replayRewindButton.setEnabled(true);
                }
            }
        }

        // update data and re-schedule refresh timer
        refreshData(true, false);
        startReplayTimer();
    }

    @Override
    public void onMapReady(GoogleMap parMap)
    {
        super.onMapReady(parMap);
        // The loader is started only once the map exists, since the marker code draws on it.
        applyViewMode();
    }

    /**
     * Redraws everything from the current results without loading. withData also updates the route
     * markers, and enableReplay is passed to tick to advance the replay clock.
     */
    public void refreshData(boolean withData, boolean enableReplay)
    {
        if (results != null)
        {
            // update tracker
            results.tick(enableReplay);

            // update list
            adapter.reload(results);

            // update camera
            followCamera();

            // update markers
            if (withData)
            {
                refreshMarkers();
            }

            // update replay progress bar and time text
            updateReplayUi();
        }
    }

    /**
     * Applies the marker filter chosen in the dialog, saves it, resets replay and following, and
     * then redraws and reloads.
     */
    @Override
    public void onSelectionConfirmed(boolean[] selections)
    {
        int oldFlags = flags;

        // build new bit mask
        flags = routeData.computeMask(selections);

        // re-apply user pos flag
        if ((oldFlags & 0x10) > 0)
        {
            // computeMask does not carry bit 0x10 over, so it is restored from the previous mask.
            flags += 16;
        }

        SharedPreferences prefs = App.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("dk.jaldedex.tracker_markersV3", flags);
        // commit writes synchronously, so the new mask is stored before the reload below.
        editor.commit();

        // auto-reset replay
        if (isReplayEnabled())
        {
            replayPlayButton.setEnabled(false);
            replayPauseButton.setEnabled(false);
            replayFastButton.setEnabled(false);
            replayRewindButton.setEnabled(false);
            replaySeekBar.setProgress(0);
            replayTimeText.setText("0:00");
            // The replay clock returns to zero. The controls are enabled again by onLoadFinished
            // once the reload returns runners.
            RaceTracker.setReplayTime(0.0);
        }

        followSpinner.setSelection(0);

        // update map and list
        reloadRoute(true, false, true);
        reloadData();

        // The mask is part of the item id; a mask of 230 logs "tracker_select_markers_230".
        AnalyticsLogger.logSelectItem("tracker_select_markers",
                String.format("tracker_select_markers_%d", flags),
                routeData.buildMarkerQuery(selections));
    }

    /**
     * Draws the route annotations for the current mask and section. The marker array is rebuilt
     * when it is missing or too small; otherwise the markers are updated by index, so the
     * annotation order must stay stable between calls.
     */
    @Override
    public void refreshRouteMarkers(boolean withMarkerData) throws IOException
    {
        // recreate the markers
        if (withMarkerData)
        {
            // This only forgets the array, so the following code builds a fresh set of markers.
            routeMarkers = null;
        }

        // get the annotations
        List<Annotation> annos = routeData.getAnnotations(flags, selectedRoute);
        // With no route annotation no markers are created or updated, and any existing route
        // markers stay as they are.
        if (annos.size() <= 0)
        {
            return;
        }

        // see if we need to cleanup markers
        if (routeMarkers != null && annos.size() > routeMarkers.length)
        {
            // More annotations than markers means the array cannot hold them all, so every old
            // marker is removed from the map and the set is rebuilt.
            for (Marker marker : routeMarkers)
            {
                marker.remove();
            }
            routeMarkers = null;
        }

        if (routeMarkers == null)
        {
            routeMarkers = new Marker[annos.size()];
            for (int x=0; x<annos.size(); x++)
            {
                Annotation anno = annos.get(x);
                BitmapDescriptor icon = null;

                // Category 2 and 4 pins are drawn with the annotation's finishTime value; every
                // other category uses the default pin for its category.
                if (anno.category == 2)
                {
                    // use distance marker (with center alignment)
                    icon = createMarkerIcon(R.drawable.map_pin_dist_empty, anno.finishTime);
                }
                else if (anno.category == 4)
                {
                    // use timed display marker (with center alignment)
                    icon = createMarkerIcon(R.drawable.map_pin_time_empty, anno.finishTime);
                }
                else
                {
                    // use the default icons based on category
                    icon = BitmapDescriptorFactory.fromResource(RaceData.getMapPinRes(anno.category, false));
                }

                // pick the most detailed subtitle available
                String scheduleSubtitle = anno.subtitle;
                // Subtitle priority: the single participant when its state is above 1, otherwise
                // the followed runner's previous result during replay, otherwise the followed
                // runner's current result when its state is above 1. Only categories 2 and 4 get
                // schedule text; others keep the annotation subtitle.
                if (participant != null && participant.result.getState() > 1)
                {
                    // use this participant data (assuming we have it)
                    if (anno.category == 4)
                    {
                        scheduleSubtitle = participant.result.getScheduleAnnotation(anno.finishTime, true);
                    }
                    else if (anno.category == 2)
                    {
                        scheduleSubtitle = participant.result.getScheduleAnnotation(anno.finishTime, false);
                    }
                }
                else if (followed != null && isReplayEnabled())
                {
                    // we need to look back to previous data
                    if (anno.category == 4)
                    {
                        scheduleSubtitle = followed.previousResult.getScheduleAnnotation(anno.finishTime, true);
                    }
                    else if (anno.category == 2)
                    {
                        scheduleSubtitle = followed.previousResult.getScheduleAnnotation(anno.finishTime, false);
                    }
                }
                else if (followed != null && followed.result.getState() > 1)
                {
                    // use this participant data (assuming we have it)
                    if (anno.category == 4)
                    {
                        scheduleSubtitle = followed.result.getScheduleAnnotation(anno.finishTime, true);
                    }
                    else if (anno.category == 2)
                    {
                        scheduleSubtitle = followed.result.getScheduleAnnotation(anno.finishTime, false);
                    }
                }

                // add pin marker
                if (anno.category == 2 ||
                        anno.category == 4)
                {
                    // These pins are anchored at (0.5, 0.75) rather than the default bottom-centre
                    // anchor.
                    MarkerOptions opts = new MarkerOptions()
                            .position(anno.position)
                            .anchor(0.5f, 0.75f);
                    opts.title(anno.title);
                    opts.snippet(scheduleSubtitle);
                    opts.icon(icon);
                    routeMarkers[x] = map.addMarker(opts);
                }
                else
                {
                    MarkerOptions opts = new MarkerOptions()
                            .position(anno.position);
                    opts.title(anno.title);
                    opts.snippet(scheduleSubtitle);
                    opts.icon(icon);
                    routeMarkers[x] = map.addMarker(opts);
                    // Only default-category markers carry their annotation as the tag.
                    routeMarkers[x].setTag(anno);
                }
            }
        }
        else
        {
            // must update marker subtitles
            for (int x=0; x<annos.size(); x++)
            {
                // Index x pairs each annotation with the marker built for it. If there are fewer
                // annotations than markers, the extra markers are left unchanged.
                Annotation anno = annos.get(x);

                // pick the most detailed subtitle available
                String scheduleSubtitle = anno.subtitle;
                if (participant != null && participant.result.getState() > 1)
                {
                    // use this participant data (assuming we have it)
                    if (anno.category == 4)
                    {
                        scheduleSubtitle = participant.result.getScheduleAnnotation(anno.finishTime, true);
                    }
                    else if (anno.category == 2)
                    {
                        scheduleSubtitle = participant.result.getScheduleAnnotation(anno.finishTime, false);
                    }
                }
                else if (followed != null && isReplayEnabled())
                {
                    // we need to look back to previous data
                    if (anno.category == 4)
                    {
                        scheduleSubtitle = followed.previousResult.getScheduleAnnotation(anno.finishTime, true);
                    }
                    else if (anno.category == 2)
                    {
                        scheduleSubtitle = followed.previousResult.getScheduleAnnotation(anno.finishTime, false);
                    }
                }
                else if (followed != null && followed.result.getState() > 1)
                {
                    // use this participant data (assuming we have it)
                    if (anno.category == 4)
                    {
                        scheduleSubtitle = followed.result.getScheduleAnnotation(anno.finishTime, true);
                    }
                    else if (anno.category == 2)
                    {
                        scheduleSubtitle = followed.result.getScheduleAnnotation(anno.finishTime, false);
                    }
                }

                // apply update to marker
                Marker marker = routeMarkers[x];
                marker.setPosition(anno.getAdjustedPosition());
                marker.setSnippet(scheduleSubtitle);
                if (marker.isInfoWindowShown())
                {
                    // Hiding and reshowing an open info window makes it show the new snippet.
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
        }
    }

    /**
     * Builds one marker per participant in the selected section, as permitted by the mask. The
     * array is rebuilt when new or too small, otherwise markers are matched to runners by title
     * and moved.
     */
    @Override
    public void onRouteUpdated(boolean isNewRoute) throws IOException
    {
        if (isNewRoute)
        {
            markers = null;
        }

        // collect the participant annotations within the selected section
        List<Annotation> annos = new ArrayList<>();
        if (results != null)
        {
            int sectionStart;
            int sectionEnd;
            // A selectedRoute past the end of the checkpoint list, including any route when the
            // list is empty, shows runners over the full range from 0 to Integer.MAX_VALUE.
            if (selectedRoute < routeData.checkpoints.size())
            {
                MapSection section = routeData.checkpoints.get(selectedRoute);
                sectionStart = section.minOrder;
                sectionEnd = section.maxOrder;
            }
            else
            {
                sectionEnd = Integer.MAX_VALUE;
                sectionStart = 0;
            }

            for (Participant runner : results.runners)
            {
                Annotation anno;
                // Runners that did not finish are shown only with bit 0x40 and become category 64;
                // all others need bit 0x20 and become category 32.
                if (runner.dnf)
                {
                    if ((flags & 0x40) <= 0)
                    {
                        continue;
                    }
                    anno = new Annotation(64, runner, RaceData.getPointLatLng(runner));
                }
                else
                {
                    if ((flags & 0x20) <= 0)
                    {
                        continue;
                    }
                    anno = new Annotation(32, runner, RaceData.getPointLatLng(runner));
                }

                // Bounds are inclusive: for a section spanning 10 to 20, a value of 20 is kept and
                // 21 is skipped.
                if (anno.finishTime < sectionStart || anno.finishTime > sectionEnd)
                {
                    continue;
                }
                annos.add(anno);
            }
        }

        if (annos.size() > 0)
        {
            // A larger set of runners cannot fit in the array, so the old markers are removed and
            // rebuilt below.
            if (markers != null && annos.size() > markers.length)
            {
                for (Marker token : markers)
                {
                    token.remove();
                }
                markers = null;
            }

            // create the markers
            selectedMarker = null;
            if (markers == null)
            {
                markers = new Marker[annos.size()];
                for (int x=0; x<annos.size(); x++)
                {
                    BitmapDescriptor icon = null;
                    Annotation anno = annos.get(x);
                    if (anno.category == 32 ||
                            anno.category == 64)
                    {
                        // draw the bib number onto the pin bitmap
                        int res = R.drawable.map_pin_fav_empty;
                        String text = anno.code; // use bib number

                        // Decoded resource bitmaps are immutable, so a mutable ARGB_8888 copy is
                        // made for the Canvas to draw on.
                        Bitmap pinBitmap = BitmapFactory.decodeResource(
                                LiveTrackerActivity.this.getResources(), res)
                                    .copy(Bitmap.Config.ARGB_8888, true);

                        Paint paint = new Paint();
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.BLACK);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setAntiAlias(true);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setTextSize(dpToPx(10));

                        Canvas canvas = new Canvas(pinBitmap);
                        // The bib text is centred at x = 19 dp with its baseline at y = 13 dp on
                        // the pin image.
                        canvas.drawText(text, dpToPx(19), dpToPx(13), paint);
                        icon = BitmapDescriptorFactory.fromBitmap(pinBitmap);
                    }

                    // set item latlon
                    MarkerOptions opts = new MarkerOptions()
                            .position(anno.getAdjustedPosition());
                    opts.title(anno.title);
                    opts.snippet(anno.subtitle);
                    opts.icon(icon);
                    markers[x] = map.addMarker(opts);
                    if (followed != null)
                    {
                        // The followed runner's marker is found by comparing the marker title with
                        // the runner's full name.
                        if (markers[x].getTitle().equals(followed.getFullName()))
                        {
                            selectedMarker = markers[x];
                        }
                    }
                }
            }
            else
            {
                // update positions information for all markers
                for (Marker marker : markers)
                {
                    // Markers are matched to annotations by title rather than index, because
                    // runners can enter or leave the section between updates.
                    boolean found = false;
                    for (Annotation anno : annos)
                    {
                        if (anno.title.equals(marker.getTitle()))
                        {
                            marker.setPosition(anno.getAdjustedPosition());
                            marker.setSnippet(anno.subtitle);
                            if (marker.isInfoWindowShown())
                            {
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        // A marker with no matching runner is removed from the map in any section
                        // but the first; in the first it stays at its last position.
                        if (selectedRoute != 0)
                        {
                            // outside the first section, remove markers that don't match
                            marker.remove();
                        }
                    }
                }
            }
        }
        else if (markers != null)
        {
            // With no runners to show, all participant markers are cleared.
            for (Marker token : markers)
            {
                token.remove();
            }
            markers = null;
            selectedMarker = null;
        }
    }

    /**
     * Opens the filter dialog with the current mask's states; the confirmed choices come back
     * through onSelectionConfirmed.
     */
    public void onAnnotationsButtonClick(View view)
    {
        // show dialog with menu items
        MultipleChoiceDialogFragment.show(
                getSupportFragmentManager(),
                getString(R.string.map_select_markers_label),
                routeData.getFilterNames(),
                routeData.getFilterIds(),
                routeData.getFlagStates(this.flags));
    }

    /**
     * Reads the event and intent data, chooses the marker mask, decides whether replay is offered,
     * and wires the spinners and list. The loader starts later, from onMapReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.live_tracker);
        requestLocationPermission();

        setTitle(R.string.tracker_title);

        Intent intent = null;
        // Any failure while reading the event or extras closes the activity before any views are
        // wired.
        try
        {
            this.event = App.getCurrentEvent();
            // An event with no schedule gets an empty RaceData, so routeData is never null after
            // this point.
            this.routeData = event.schedule != null ? event.schedule : new RaceData();

            intent = getIntent();
            this.participant = intent.getParcelableExtra("dk.jaldedex.extra_participant_data");
            this.results = intent.getParcelableExtra("dk.jaldedex.extra_results_data");
            if (this.results == null)
            {
                this.results = new RaceTracker(this.event, false, false);
            }
        }
        catch (Exception ex)
        {
            finish();
            return;
        }

        SharedPreferences prefs = App.getPrefs();
        // 230 is 0xE6, with bits 0x80, 0x40, 0x20, 0x04 and 0x02 set; ORing 0x60 below forces both
        // participant marker types on.
        this.flags = prefs.getInt("dk.jaldedex.tracker_markersV3", 230);
        if (this.participant == null)
        {
            // list of all participants, turn on both participant marker types
            this.flags |= 0x60;
        }
        else
        {
            // 166 is 0xA6, which is the default without bit 0x40, so single-participant mode hides
            // DNF runners; the filter button is hidden so this mask cannot change.
            this.flags = 166;

            // hide markers select if possible
            View button = findViewByName("markers_select_button");
            if (button != null)
            {
                button.setVisibility(View.INVISIBLE);
            }
        }

        View replay = findViewById(R.id.replayContainer);
        if (replay != null)
        {
            // Replay is offered only when the start mode is above 1 and the first course's start
            // time, rounded to seconds, is negative; otherwise every replay field stays null and
            // replayState stays 0.
            if (event.startMode > 1 &&
                    DateUtils.toRoundedSeconds(event.courses.get(0).startTime) < 0)
            {
                replay.setVisibility(View.VISIBLE);
                results.replayMode = true;

                replayPlayButton = (Button) findViewById(R.id.replayPlayButton);
                replayPauseButton = (Button) findViewById(R.id.replayPauseButton);
                replayFastButton = (Button) findViewById(R.id.replayFFButton);
                replayRewindButton = (Button) findViewById(R.id.replayFRButton);
                replayTimeText = (TextView) findViewById(R.id.replayTime);
                replaySeekBar = (SeekBar) findViewById(R.id.replayProgress);

                // The seek range comes from App.getSessionCount(), and its progress is set from
                // runner distance in updateReplayUi.
                replaySeekBar.setMax(App.getSessionCount());
                replaySeekBar.setOnSeekBarChangeListener(this);

                replayPlayButton.setEnabled(false);
                replayPauseButton.setEnabled(false);
                replayFastButton.setEnabled(false);
                replayRewindButton.setEnabled(false);

                replayState = 1;
                setTitle(R.string.tracker_replay_title);
            }
            else
            {
                replay.setVisibility(View.GONE);
                results.replayMode = false;
            }
        }

        // no need for drop down?
        this.sectionSpinner = (Spinner)findViewById(R.id.spinner1);
        // The section spinner appears only when there are two or more checkpoints; with one or
        // none, selectedRoute stays at its inherited value.
        if (routeData.checkpoints.size() > 1)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, R.layout.spinner_item, routeData.getCheckpointNames());
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            this.sectionSpinner.setAdapter(adapter);
            this.sectionSpinner.setOnItemSelectedListener(this);
        }
        else
        {
            this.sectionSpinner.setVisibility(View.GONE);
        }

        // always show this spinner
        this.followSpinner = (Spinner)findViewById(R.id.spinner2);
        // Follow spinner labels come from the initial results, and onLoadFinished refreshes them
        // after each load.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.spinner_item, this.results.getLabels());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.followSpinner.setAdapter(adapter);
        this.followSpinner.setOnItemSelectedListener(this);

        this.listView = (StickyListHeadersListView) findViewById(R.id.list);
        this.listView.setEmptyView(findViewById(R.id.empty));
        this.adapter = new TrackerListAdapter(this, this.results);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.tracker_menu, menu);

        if (participant != null)
        {
            // hide menu item in special single-follow mode
            menu.findItem(R.id.action_info).setVisible(false);
        }

        // update the menu item
        viewMenuItem = menu.findItem(R.id.action_map_or_list);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the detail screen for a tapped runner; this does nothing in single-participant mode.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id)
    {
        // don't allow list selection in special single-participant mode
        if (participant == null)
        {
            Participant item = (Participant) adapter.getItem(i);
            Intent intent = ActivityLauncher.createIntent(getApplicationContext(), ParticipantActivity.class);
            intent.putExtra("dk.jaldedex.extra_participant_data", item);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            logNamedEvent("tracker_list_item", i, "Participant");
        }
    }

    /**
     * Handles both spinners. Each branch compares the new position with the stored one first, so
     * programmatic setSelection calls that land on the stored value do nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent.getId() == R.id.spinner1)
        {
            if (position != selectedRoute)
            {
                selectedRoute = position;
                // Changing the section drops any follow, since the followed runner may not be in
                // the new section.
                followed = null; followIndex = 0;
                followSpinner.setSelection(0);

                reloadRoute(true, false, true);
                startEvent("tracker_section", selectedRoute, routeData.getCheckpointNames()[selectedRoute]);
            }
        }
        else if (parent.getId() == R.id.spinner2)
        {
            // onLoadFinished keeps followIndex in step with the spinner, so a refill that keeps
            // the same position does not select again.
            if (position != followIndex)
            {
                followIndex = position;

                // follow selected participant
                if (position != 0)
                {
                    String label = results.getLabels().get(position);
                    for (Participant runner : results.runners)
                    {
                        // Runners are found by rebuilding their "bib - name" label and comparing
                        // it with the selected spinner text.
                        String text = String.format("%s - %s", runner.getBib(), runner.getFullName());
                        if (text.equals(label))
                        {
                            followed = runner;

                            // check that we have the current route shown; or else switch to a matching route
                            if (selectedRoute > 0)
                            {
                                // get the current position (in map section)
                                int dist;
                                // State 4 counts as distance 0, which matches the first section
                                // whose range includes 0.
                                if (followed.result.getState() == 4)
                                    dist = 0;
                                else
                                    dist = followed.result.getRecordedDistance();

                                int selected = 0;
                                // For sections spanning 0 to 10 and 10 to 20, a distance of 10
                                // matches both, and the loop ends on index 1.
                                for (int x=0; x<routeData.checkpoints.size(); x++)
                                {
                                    MapSection section = routeData.checkpoints.get(x);
                                    // Sections are matched inclusively and the last match wins.
                                    if (dist >= section.minOrder && dist <= section.maxOrder)
                                    {
                                        // we found the current section
                                        selected = x;
                                    }
                                }

                                // change route
                                if (selected != selectedRoute)
                                {
                                    // switch to the matching section
                                    this.selectedRoute = selected;
                                    // selectedRoute is set before setSelection, so the section
                                    // spinner's callback sees an unchanged position and does not
                                    // clear the follow.
                                    this.sectionSpinner.setSelection(this.selectedRoute);
                                }
                            }
                            break;
                        }
                    }

                    // analytics
                    startEvent("tracker_follow", followIndex, "Follow Participant");
                }
                else
                {
                    // follow all participants
                    followed = null;

                    // switch to section 0 if needed
                    if (selectedRoute > 0)
                    {
                        this.selectedRoute = 0;
                        this.sectionSpinner.setSelection(this.selectedRoute);
                    }

                    // analytics
                    startEvent("tracker_follow", followIndex, "Follow All");
                }

                // reload map route
                if (followed != null)
                {
                    reloadRoute(false, false, true);
                }
                else
                {
                    reloadRoute(true, false, true);
                }

                // follow the correct camera
                if (followed != null && followed.result.settings.position != null)
                {
                    CameraUpdate cameraUpdate;
                    if (isReplayEnabled())
                    {
                        cameraUpdate = CameraUpdateFactory.newLatLng(followed.result.settings.position);
                    }
                    else
                    {
                        // Live following zooms to level 15; replay keeps the current zoom, so the
                        // map does not jump zoom on every step.
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(followed.result.settings.position, 15f);
                    }
                    map.animateCamera(cameraUpdate);

                    // Blocks followCamera for three seconds so this animation is not overridden;
                    // the Handler posts to the main thread's looper.
                    followingCamera = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            followingCamera = false;
                        }
                    }, 3000);

                    // auto-click on the selection marker
                    if (selectedMarker != null && !isReplayEnabled())
                    {
                        // selectedMarker is set only while the marker array is being rebuilt, so
                        // when the markers were only updated it is null here.
                        selectedMarker.showInfoWindow();
                    }
                }
            }
        }
    }

    /**
     * Switches between the map and the list without calling applyViewMode, so the route is not
     * reloaded and the loader is not touched.
     */
    public void onMapTypeButtonClick(View view)
    {
        String settingId;
        String settingName;

        if (viewMode == 1)
        {
            viewMode = 0;
            viewMenuItem.setTitle(R.string.tracker_show_list_button);
            findViewById(R.id.mapView).setVisibility(View.VISIBLE);
            findViewById(R.id.listView).setVisibility(View.INVISIBLE);

            settingId = "tracker_toggle_view_map";
            settingName = "Map";
        }
        else
        {
            viewMode = 1;
            viewMenuItem.setTitle(R.string.tracker_show_map_button);
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            findViewById(R.id.mapView).setVisibility(View.INVISIBLE);

            settingId = "tracker_toggle_view_list";
            settingName = "List";
        }

        // log the activity
        AnalyticsLogger.logSelectContent("tracker_toggle_view", settingId, settingName);
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l)
    {
        // The navigation index is used directly as the view mode, so index 0 shows the map.
        viewMode = i;
        applyViewMode();

        return true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // nothing to do for this one
    }

    /**
     * Handles Up, info and view-toggle menu items; only Up returns early, and the other two also
     * go through the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
            return true;
        }
        else if (item.getItemId() == R.id.action_info)
        {
            showDialogFromResources(
                    R.string.tracker_info_title,
                    R.string.tracker_info_message,
                    null);

            AnalyticsLogger.logSelectContent("tracker_show_info", "tracker_show_info", item.getTitle().toString());
        }
        else if (item.getItemId() == R.id.action_map_or_list)
        {
            onMapTypeButtonClick(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns a dragged seek position, which is a distance, into replay seconds using the runner's
     * previous lap splits. A runner with no laps leaves the replay time unchanged.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
    {
        if (fromUser)
        {
            // find the runner we want to give data for
            Participant runner = followed != null ? followed : leader;

            // set replay seconds on calculator
            if (runner != null)
            {
                if (runner.previousResult.getLapCount() > 0)
                {
                    // start from the first lap
                    Split previousLap = runner.previousResult.laps.get(0);

                    // scan for section
                    double time = 0;
                    // On the first lap, with distance 5000 and speed 300, dragging to 2000 gives
                    // 2000 × 300 / 1000 = 600 seconds.
                    if (i > previousLap.distance)
                    {
                        for (Split lap : runner.previousResult.laps)
                        {
                            if (i <= lap.distance)
                            {
                                // get time elapsed from last point of session
                                int remaining = i - previousLap.distance;
                                // Later laps build on the previous split. With the previous split
                                // at distance 5000 and 1500 seconds, and this lap's speed 320,
                                // position 6000 gives 1500 + 1000 × 320 / 1000 = 1820 seconds.
                                time = previousLap.elapsedSeconds + ((remaining * lap.speed) / 1000.0);
                                break;
                            }
                            previousLap = lap;
                        }
                    }
                    else
                    {
                        // we are on the first lap
                        time = i * previousLap.speed / 1000.0;
                    }

                    RaceTracker.setReplayTime(time);
                    // Dragging from the available or ended state counts as paused, while a playing
                    // replay keeps playing.
                    if (replayState == 4 ||
                            replayState == 1)
                    {
                        replayState = 2;
                    }

                    // update data only (not the timer)
                    refreshData(false, isReplayStarted());
                }
            }
        }
    }

    /**
     * Raises the speed level by one, up to 4, and passes the new step size to RaceTracker. For
     * example, level 2 becomes 3 and a 5000 ms poll then steps 900 seconds.
     */
    public void onReplayFFButtonClick(View view)
    {
        this.replaySpeedLevel = Math.min(4, this.replaySpeedLevel + 1);
        // Each speed button is disabled at its end of the 0..4 range.
        this.replayFastButton.setEnabled(this.replaySpeedLevel < 4);
        this.replayRewindButton.setEnabled(this.replaySpeedLevel > 0);
        RaceTracker.setReplaySpeed(getReplayStepSeconds());

        // log the activity
        AnalyticsLogger.logSelectItem("tracker_replay", "tracker_replay_speed", "Replay Speed");
    }

    public void onReplayFRButtonClick(View view)
    {
        this.replaySpeedLevel = Math.max(0, this.replaySpeedLevel - 1);
        this.replayFastButton.setEnabled(this.replaySpeedLevel < 4);
        this.replayRewindButton.setEnabled(this.replaySpeedLevel > 0);
        RaceTracker.setReplaySpeed(getReplayStepSeconds());

        // log the activity
        AnalyticsLogger.logSelectItem("tracker_replay", "tracker_replay_speed", "Replay Speed");
    }

    /**
     * Pausing still re-arms the timer, so live data keeps polling while the replay clock is
     * frozen.
     */
    public void onReplayPauseButtonClick(View view)
    {
        this.replayPlayButton.setVisibility(View.VISIBLE);
        this.replayPauseButton.setVisibility(View.GONE);
        this.replayState = 2; // paused
        startReplayTimer();

        // log the activity
        AnalyticsLogger.logSelectItem("tracker_replay", "tracker_replay_pause", "Replay Pause");
    }

    public void onReplayPlayButtonClick(View view)
    {
        this.replayPlayButton.setVisibility(View.GONE);
        this.replayPauseButton.setVisibility(View.VISIBLE);
        // Playing again from the ended state rewinds the clock and the seek bar to zero first.
        if (replayState == 4)
        {
            // reset play time
            RaceTracker.setReplayTime(0.0);
            replaySeekBar.setProgress(0);
        }
        this.replayState = 3; // playing
        startReplayTimer();

        // log the activity
        AnalyticsLogger.logSelectItem("tracker_replay", "tracker_replay_start", "Replay Start");
    }

    /**
     * Redraws at once from the data already held, then reloads when online; otherwise it re-arms
     * the timer so the next retry happens.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();
        refreshData(false, isReplayStarted());

        if (isNetworkConnected())
        {
            reloadData();
        }
        else
        {
            startReplayTimer();
        }
    }

    /**
     * The timer is cancelled during a drag so its refreshes do not move the seek bar under the
     * finger; onStopTrackingTouch re-arms it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // stop the timer while we manually scroll
        cancelReplayTimer();
    }

    /**
     * Stops polling while the activity is not visible; onRestart starts it again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // cancel the timer since we're no longer active
        cancelReplayTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // re-start the timer
        startReplayTimer();
    }
}
