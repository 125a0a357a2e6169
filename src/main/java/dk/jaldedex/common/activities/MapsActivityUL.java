package dk.jaldedex.common.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.jaldedex.common.adapters.TrackerListAdapterUL;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Annotation;
import dk.jaldedex.common.data.Course;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.Journey;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.RaceData;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.ResultsLoader;
import dk.jaldedex.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * This is the activity for the global map view it shows the route and position of athletes
 */
public class MapsActivityUL extends BaseDrawerActivity implements
        AdapterView.OnItemSelectedListener, androidx.loader.app.LoaderManager.LoaderCallbacks, OnMapReadyCallback {
    // The map
    private GoogleMap googleMap;

    // Reference to associated ListView for use with sticky headers
    private StickyListHeadersListView stickyListView;

    // Reference to the custom adapter for the ListView
    private TrackerListAdapterUL trackerListAdapter;

    // Bitfield indicating which markers to display and how to display units
    protected int displayFlags;

    private Event appData;

    // View mode. 0 is map, 1 is list
    private int viewMode = 0;

    // Reference to the map/list menu item (changes text from map/list depending on current view mode)
    private MenuItem mapListMenuItem = null;

    // Reference to currently loaded route data
    private RaceData routeQuery = null;

    // Reference to currently loaded tracker data
    private RaceTracker resultsData = null;

    // Reference to participant currently tracked
    private Participant participantData = null;

    // Used for timed, repeated refresh of tracker data
    private CountDownTimer refreshTimer = null;

    // Reference to current route annotation markers
    private Marker[] routeMarkers = null;

    // Reference to current favorite markers
    private Marker[] favoriteMarkers = null;

    // Selected marker
    private Marker selectedMarker = null;

    // List of available splits
    private List<Journey> segments = null;

    // Reference to selected course
    private Course selectedRoute = null;

    // Reference to currently selected split
    private Journey selectedSegment = null;

    // Reference to currently selected Participant
    private Participant selectedParticipant = null;

    // Reference to spinner with routes (splits)
    private Spinner routeSpinner = null;

    // Reference to spinner with participants
    private Spinner participantSpinner = null;

    // Currently selected route (split) spinner position
    private int routeSpinnerPosition = 0;

    // Currently selected participant spinner position
    private int participantSpinnerPosition = 0;

    /**
     * Starts the timer used to refresh tracker data and markers
     */
    private void startRefreshTimer() {
        // Cancelling first ensures only one timer runs; without it, repeated load callbacks would
        // stack timers that all reload and fetch.
        cancelRefreshTimer();

        int total = appData.settings.getRetryIntervalMs(false);
        int step = appData.settings.getPollIntervalMs(false);

        // No timer is started when the interval is zero or negative, or when the event is not
        // active, so data then refreshes only on restart or selection changes.
        if (total > 0 && appData.isActiveAt("")) {
            // The extra 500 ms keeps the first tick above the refresh interval, so onTick skips
            // reloading at the start; reloads happen only once the remaining time drops below the
            // interval, and onFinish starts a fresh network load.
            final int fTotal = total + 500;
            refreshTimer = new CountDownTimer(fTotal, step) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // With step smaller than the interval, every tick after the first window
                    // reloads local results, so the list and markers move between network fetches.
                    if (millisUntilFinished < appData.settings.getRetryIntervalMs(false)) {
                        reloadResults();
                    }
                }

                @Override
                public void onFinish() {
                    checkNetworkAndLoad();
                }
            }.start();
        }
    }

    /**
     * Creates a map icon with title drawn on it
     *
     * @param drawableRes  Id of the drawable resource
     * @param drawableText The text to add to the image
     * @return BitmapDescriptor
     */
    private BitmapDescriptor createLabelIcon(int drawableRes, String drawableText) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableRes);
        // Decoded resource bitmaps are immutable, so a mutable ARGB_8888 copy is needed before a
        // Canvas can draw text on it.
        Bitmap textCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Sizes and offsets are in dp and converted per device, so the label lands at the same
        // spot on the pin at every screen density.
        mPaint.setTextSize(dpToPx(10));

        Canvas canvas = new Canvas(textCopy);
        float x = dpToPx(18);
        float y = dpToPx(12);
        canvas.drawText(drawableText, x, y, mPaint);

        return BitmapDescriptorFactory.fromBitmap(textCopy);
    }

    /**
     * Updates or creates map markers for the supplied list of annotations
     *
     * @param annotations List of annotations to create markers for
     */
    private void updateRouteMarkers(List<Annotation> annotations) {
        if (annotations == null || annotations.size() <= 0) {
            return;
        }

        // When there are more annotations than existing markers, the old ones are removed and
        // rebuilt, because the update branch indexes routeMarkers by annotation position and would
        // overrun the array.
        if (routeMarkers != null && annotations.size() > routeMarkers.length) {
            for (final Marker m : routeMarkers) {
                m.remove();
            }

            routeMarkers = null;
        }

        if (routeMarkers == null) {
            routeMarkers = new Marker[annotations.size()];

            for (int i = 0; i < annotations.size(); i++) {
                final Annotation point = annotations.get(i);
                BitmapDescriptor icon = null;

                // Only timing (4) and distance (2) annotations produce markers; other categories
                // leave a null slot in routeMarkers at that index.
                switch (point.category) {
                    case 4: // timing
                        icon = createPinIcon(R.drawable.map_pin_time_empty, point.category, point.title);
                        break;
                    case 2: // distance
                        icon = createPinIcon(R.drawable.map_pin_dist_empty, point.category, point.title);
                        break;
                }

                if (point.category == 2) {
                    MarkerOptions options = new MarkerOptions()
                            .position(point.position)
                            .anchor(0.5f, 0.5f);
                    options.icon(icon);
                    routeMarkers[i] = googleMap.addMarker(options);
                } else if (point.category == 4) {
                    MarkerOptions options = new MarkerOptions()
                            .position(point.position);
                    options.title(point.title);
                    options.icon(icon);
                    routeMarkers[i] = googleMap.addMarker(options);
                }
            }
        } else {
            // Update existing markers
            for (int i = 0; i < annotations.size(); i++) {
                final Annotation point = annotations.get(i);
                final Marker marker = routeMarkers[i];

                // The update path assumes annotation i matches marker i from the original build,
                // so the annotation order must stay stable between calls.
                marker.setPosition(point.getAdjustedPosition());
                marker.setSnippet(point.subtitle);
                // An open info window is hidden and shown again so it redraws with the new
                // subtitle.
                if (marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
        }
    }

    /**
     * Updates or creates map markers for the supplied list of annotations
     *
     * @param annotations List of annotations to create markers for
     */
    private void updateFavoriteMarkers(List<Annotation> annotations) throws IOException {
        if (annotations == null) {
            return;
        }

        if (annotations.size() > 0) {
            if (favoriteMarkers != null && annotations.size() > favoriteMarkers.length) {
                for (final Marker m : favoriteMarkers) {
                    if (m != null) {
                        m.remove();
                    }
                }

                favoriteMarkers = null;
            }

            // The selected marker is cleared before rebuilding so it never points to a marker that
            // was removed; it is only set again when a favorite title matches the selected
            // participant's full name.
            selectedMarker = null;
            if (favoriteMarkers == null) {
                favoriteMarkers = new Marker[annotations.size()];
                int markerIndex = 0;
                // The icon is declared inside the loop, so only category 32 annotations get
                // markers.
                for (int i = 0; i < annotations.size(); i++) {
                    final Annotation point = annotations.get(i);
                    BitmapDescriptor icon = null;

                    // Favorite annotations
                    if (point.category == 32) {
                        icon = createLabelIcon(R.drawable.map_pin_fav_empty, point.code);
                    }

                    if (icon != null) {
                        MarkerOptions options = new MarkerOptions()
                                .position(point.getAdjustedPosition());
                        options.title(point.title);
                        options.snippet(point.subtitle);
                        options.icon(icon);
                        final Marker marker = googleMap.addMarker(options);
                        // markerIndex counts only annotations that got a marker, so the array may
                        // end with null slots when some annotations are skipped.
                        favoriteMarkers[markerIndex++] = marker;

                        if (selectedParticipant != null && marker.getTitle().equals(selectedParticipant.getFullName())) {
                            selectedMarker = marker;
                        }
                    }
                }
            } else {
                // Update existing markers
                for (final Marker marker : favoriteMarkers) {
                    if (marker == null) {
                        continue;
                    }
                    // Existing markers are matched to annotations by title rather than by index,
                    // so favorites can reorder between loads.
                    boolean exists = false;

                    for (int i = 0; i < annotations.size() && !exists; i++) {
                        final Annotation point = annotations.get(i);
                        if (point.title.equals(marker.getTitle())) {
                            point.getAdjustedPosition();
                            marker.setPosition(point.getAdjustedPosition());
                            marker.setSnippet(point.subtitle);
                            if (marker.isInfoWindowShown()) {
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }

                            exists = true;
                        }
                    }

                    // A marker with no matching annotation is removed from the map but stays in
                    // the array; only a rebuild or an empty list clears the array.
                    if (!exists) {
                        // If no longer has data, remove it
                        marker.remove();
                    }
                }
            }
        } else if (favoriteMarkers != null) {
            for (final Marker m : favoriteMarkers) {
                if (m != null) {
                    m.remove();
                }
            }

            favoriteMarkers = null;
        }
    }

    /**
     * Create a pin to show on the map with text on the pin
     *
     * @param drawableRes  Id of the drawable resource to display as a pin
     * @param markerType   marker type
     * @param drawableText Text to write on the pin image
     * @return BitmapDescriptor
     */
    private BitmapDescriptor createPinIcon(int drawableRes, int markerType, String drawableText) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableRes);
        Bitmap textCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextSize(dpToPx(10));

        // Pin text is cut to at most 10 characters so it fits on the pin image; shorter text is
        // kept whole.
        drawableText = drawableText.substring(0, Math.min(10, drawableText.length()));

        Canvas canvas = new Canvas(textCopy);
        float x;
        float y;

        // Only categories 2 and 4 get text drawn; any other type returns the plain pin bitmap.
        if (markerType == 2) {
            x = dpToPx(11);
            y = dpToPx(15);
            canvas.drawText(drawableText, x, y, mPaint);
        } else if (markerType == 4) {
            x = dpToPx(28);
            y = dpToPx(13);
            canvas.drawText(drawableText, x, y, mPaint);
        }

        return BitmapDescriptorFactory.fromBitmap(textCopy);
    }

    /**
     * Draws the route on the map
     * By default it also zooms the view to show the full route
     *
     * @param zoom True if the view should change to show the full route
     */
    private void drawRoute(boolean zoom) {
        final int color = getResources().getColor(R.color.routeColor);
        List<LatLng> routePoints = this.routeQuery.points;
        PolylineOptions options = new PolylineOptions();
        options.width(this.dpToPx(3));
        options.color(color);

        // Define bounds to use for focus of camera in final update
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // A route needs at least two points to draw a line; with fewer, no line, zoom or start and
        // end circles are drawn.
        if (routePoints != null && routePoints.size() > 1) {
            LatLng point;
            for (int i = 0; i < routePoints.size(); i++) {
                point = routePoints.get(i);
                options.add(point);
                boundsBuilder.include(point);
            }

            this.googleMap.addPolyline(options);

            if (zoom) {
                // Increase bounds of view so that we have a border
                try {
                    LatLngBounds b = boundsBuilder.build();

                    // The bounds are widened by 5% of their span on each side. For example, a
                    // latitude span of 0.2 degrees gives dlat 0.01, adding 0.01 above the north
                    // edge and 0.01 below the south edge.
                    final double dlat = (b.northeast.latitude - b.southwest.latitude) * 0.05f;
                    final double dlng = (b.northeast.longitude - b.southwest.longitude) * 0.05f;

                    LatLng ne = new LatLng(b.northeast.latitude + dlat, b.northeast.longitude + dlng);
                    LatLng sw = new LatLng(b.southwest.latitude - dlat, b.southwest.longitude - dlng);

                    boundsBuilder.include(ne);
                    boundsBuilder.include(sw);

                    final LatLngBounds bounds = boundsBuilder.build();
                    final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, this.dpToPx(20));
                    this.googleMap.moveCamera(update);
                } catch (IllegalStateException ex) {
                    // Map not ready for bounds yet, retry once the callback fires
                    this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            setupMap(true);
                            // The callback clears itself after one run so later map loads do not
                            // reset the map again.
                            googleMap.setOnMapLoadedCallback((GoogleMap.OnMapLoadedCallback) null);
                        }
                    });
                }
            }

            // Start and end points are marked with filled circles in the route color, so the
            // route's direction can be seen.
            point = routePoints.get(0);
            CircleOptions startCircle = new CircleOptions();
            startCircle.center(point);
            startCircle = startCircle.strokeWidth(2.0f);
            startCircle.strokeColor(color);
            startCircle.radius(6.0f);
            startCircle.fillColor(color);
            this.googleMap.addCircle(startCircle);

            point = routePoints.get(routePoints.size() - 1);
            CircleOptions endCircle = new CircleOptions();
            endCircle.center(point);
            endCircle = endCircle.strokeWidth(2.0f);
            endCircle.strokeColor(color);
            endCircle.radius(6.0f);
            endCircle.fillColor(color);
            this.googleMap.addCircle(endCircle);
        }
    }

    /**
     * Convert DP to pixels matching the current pixel density
     *
     * @param dp Density points
     * @return Pixel size as int
     */
    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adds 0.75 before truncating so values round up slightly. For example, 10 dp at density
        // 1.5 gives 15.75, which becomes 15 pixels.
        return (int) (dp * scale + 0.75f);
    }

    /**
     * Loads the map if not already loaded
     */
    private void initMapIfNeeded() {
        // The map is requested only once; the fragment calls back asynchronously to set googleMap.
        if (googleMap == null) {
            if (checkPlayServices()) {
                MapFragment mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                mMapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Checks if Google Play Services is available on the current device
     *
     * @return True if play services were available
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A result code of 0 means Play Services is ready; a resolvable error shows the library's
        // dialog, and anything else ends the activity with a toast.
        if (resultCode == 0) {
            return true;
        } else {
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            } else {
                showToastFromResource(R.string.android_no_google_map_message, Toast.LENGTH_SHORT);
                finish();
            }

            return false;
        }
    }

    /**
     * Updates or creates the map annotations and zooms to selected participant
     */
    private void refreshMarkers() {
        try {
            updateFavoriteMarkers(RaceData.findAnnotations(
                    selectedRoute,
                    selectedSegment,
                    resultsData));

            // The camera follows the selected participant only when tracking level is at least 3,
            // keeping the current zoom level.
            if (selectedParticipant != null &&
                    selectedParticipant.result.plan != null &&
                    selectedParticipant.result.plan.size >= 3) {
                final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                        selectedParticipant.result.settings.position,
                        this.googleMap.getCameraPosition().zoom);
                this.googleMap.animateCamera(update);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels and unloads the timer used to refresh the results.
     */
    private void cancelRefreshTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }

        this.refreshTimer = null;
    }

    /**
     * Create the loader that will fetch the results
     *
     * @param id The creation id
     * @return A loader.
     */
    @Override
    public final androidx.loader.content.Loader<RaceTracker> onCreateLoader(int id, Bundle args) {
        // The loader fetches results for the participant passed in the intent, or for all
        // participants when that is null.
        return new ResultsLoader(
                this,
                this.appData,
                this.participantData,
                32L,
                false);
    }

    /**
     * Required by the loader callbacks interface.
     */
    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {

    }

    /**
     * Handler for when data is loaded.
     *
     * @param loader A loader.
     * @param result The returned data.
     */
    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object result) {
        RaceTracker data = (RaceTracker) result;
        // An empty or null result keeps the previous data, but the reload and timer restart still
        // run so polling continues.
        if (data != null && data.runners.size() > 0) {
            this.resultsData = data;
            this.trackerListAdapter.reload(data);

            List<String> items = this.resultsData.getLabels();

            // The adapter is replaced when the number of labels changes, otherwise its contents
            // are refreshed in place to keep the spinner selection.
            if (items.size() != this.participantSpinner.getAdapter().getCount()) {
                // The participant list is new, we need to fill it
                final ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(this, R.layout.spinner_item, items);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                this.participantSpinner.setAdapter(adapter);
            } else {
                final ArrayAdapter<String> adapter = (ArrayAdapter<String>) this.participantSpinner.getAdapter();
                adapter.clear();
                adapter.addAll(items);
            }

            if (this.selectedParticipant != null) {
                // Get new index and set new reference if necessary
                this.participantSpinnerPosition = this.resultsData.indexOf(this.selectedParticipant) + 1;

                if (this.participantSpinnerPosition > 0) {
                    // The reference is swapped to the new runner object so later reads use fresh
                    // result data.
                    this.selectedParticipant = this.resultsData.runners.get(this.participantSpinnerPosition - 1);
                } else {
                    this.selectedParticipant = null;
                    this.participantSpinner.setSelection(0);
                }
            }
        }

        this.reloadResults();
        this.startRefreshTimer();
    }

    /**
     * Called when the map is ready.
     *
     * @param map A GoogleMap.
     */
    @Override
    public final void onMapReady(GoogleMap map) {
        // The placeholder marker at 0,0 is removed straight away, since setupMap clears the map
        // before redrawing.
        googleMap = map;
        final MarkerOptions options = new MarkerOptions()
                .position(new LatLng(0, 0));
        options.title("Marker");
        googleMap.addMarker(options);
        setupMap(true);

        // Loader 0 starts here, only after the map exists, because its results are drawn on the
        // map.
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Sets up the map.
     *
     * @param zoom True if bounds should be updated based on marker positions.
     */
    public final void setupMap(boolean zoom) {
        // Remove markers that will be reloaded
        this.routeMarkers = null;
        // Marker arrays are cleared because the map clear below removes every marker, and the
        // update paths would otherwise edit removed markers.
        this.favoriteMarkers = null;

        try {
            // Clearing first, then redrawing the route and markers, keeps redraws from piling up
            // duplicate lines and pins.
            this.googleMap.clear();
            this.googleMap.getUiSettings().setCompassEnabled(false);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);

            this.drawRoute(zoom);
            this.updateRouteMarkers(this.routeQuery.getAnnotations(this.displayFlags, 0));
            this.updateFavoriteMarkers(RaceData.findAnnotations(
                    this.selectedRoute,
                    this.selectedSegment,
                    this.resultsData));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setupToolbar(R.layout.mapview_ul);
        this.setTitle(R.string.tracker_title);

        try {
            this.appData = App.getCurrentEvent();
            // A missing schedule gets an empty RaceData, so routeQuery is never null before the
            // selected split replaces it.
            this.routeQuery = this.appData.schedule != null ? this.appData.schedule : new RaceData();

            Intent intent = getIntent();

            this.resultsData = intent.getParcelableExtra("dk.jaldedex.extra_results_data");
            this.participantData = intent.getParcelableExtra("dk.jaldedex.extra_participant_data");

            if (this.resultsData == null) {
                this.resultsData = new RaceTracker(this.appData, false, false);
            }

            this.initMapIfNeeded();
        } catch (Exception e) {
            // Any setup failure, such as a missing current event, closes the activity rather than
            // showing a broken map.
            finish();
            return;
        }

        // Default marker and unit flags
        this.displayFlags = 38;

        this.segments = new ArrayList();
        for (final Course route : this.appData.courses) {
            for (final Journey split : route.splits) {
                // Only splits with a positive duration can be chosen, so segment positions line up
                // with the route spinner entries.
                if (split.getDuration() > 0) {
                    this.segments.add(split);
                }
            }
        }

        if (this.resultsData != null && this.resultsData.runners.size() > 0) {
            Participant participant = this.resultsData.runners.get(0);
            this.selectedRoute = this.appData.findCourse(participant.note);
            // The first runner's course and current split pick the starting route when results
            // were passed in.
            this.selectedSegment = this.selectedRoute.findSplitAt(participant.result.getDistance());
            this.routeSpinnerPosition = this.segments.indexOf(this.selectedSegment);
        } else {
            // With no runners the first selectable split is used, which fails if no course has a
            // split with a positive duration.
            this.selectedSegment = this.segments.get(0);
            this.selectedRoute = this.selectedSegment.parent;
        }

        this.routeQuery = this.selectedSegment.details;

        this.routeSpinner = findViewById(R.id.spinner1);

        final ArrayAdapter<String> adapter1 =
                new ArrayAdapter<>(this, R.layout.spinner_item, this.appData.getSplitNames());
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.routeSpinner.setAdapter(adapter1);
        this.routeSpinner.setOnItemSelectedListener(this);

        if (this.routeSpinnerPosition > 0) {
            this.routeSpinner.setSelection(this.routeSpinnerPosition);
        }

        this.participantSpinner = findViewById(R.id.spinner2);

        final ArrayAdapter<String> adapter2 =
                new ArrayAdapter<>(this, R.layout.spinner_item, this.resultsData.getLabels());
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.participantSpinner.setAdapter(adapter2);
        this.participantSpinner.setOnItemSelectedListener(this);

        // A count of 2 means the "all" entry plus one participant; the route spinner is then
        // locked to that participant's split.
        if (this.participantData != null && adapter2.getCount() == 2) {
            // We have selected only one participant, set spinner
            this.participantSpinnerPosition = 1;
            this.selectedParticipant = this.participantData;
            this.participantSpinner.setSelection(this.participantSpinnerPosition);

            this.routeSpinner.setEnabled(false);
        }

        this.stickyListView = findViewById(R.id.list);
        this.stickyListView.setEmptyView(findViewById(R.id.empty));
        // Create an adapter for the ListView
        this.trackerListAdapter = new TrackerListAdapterUL(this, this.resultsData);

        // Set the ListView adapter
        this.stickyListView.setAdapter(this.trackerListAdapter);
    }

    /**
     * Create the menu.
     *
     * @param menu The menu to inflate into.
     * @return Boolean value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.maps_menu_ul, menu);
        this.mapListMenuItem = menu.findItem(R.id.action_map_or_list);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an item has been selected.
     *
     * @param parent   The parent view.
     * @param view     The active view.
     * @param position The position in the list.
     * @param id       The id of the item.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        boolean changed = false;

        if (parent.getId() == R.id.spinner1) {
            // Repeated selection events for the current position are ignored, which also stops the
            // programmatic setSelection calls below from looping back into this method.
            if (position == this.routeSpinnerPosition) {
                return;
            }

            this.routeSpinnerPosition = position;
            this.selectedSegment = this.segments.get(position);
            this.selectedRoute = this.selectedSegment.parent;
            this.routeQuery = this.selectedSegment.details;
            this.selectedParticipant = null;
            this.participantSpinnerPosition = 0;
            // Changing the route drops the participant selection, since that participant may not
            // be on the new split.
            this.participantSpinner.setSelection(0);

            changed = true;
        } else if (parent.getId() == R.id.spinner2) {
            if (position == this.participantSpinnerPosition) {
                return;
            }

            this.participantSpinnerPosition = position;

            if (position != 0) {
                final String entry = (String) this.resultsData.getLabels().get(position);

                for (final Participant p : this.resultsData.runners) {
                    // Participants are matched by their displayed "bib - full name" label, so this
                    // format must match the labels the spinner shows.
                    if (String.format("%s - %s", p.getBib(), p.getFullName()).equals(entry)) {
                        this.selectedParticipant = p;
                        this.selectedRoute = this.appData.findCourse(this.selectedParticipant.note);
                        // Status 4 uses the first split instead of the participant's current split
                        // index.
                        int index = this.selectedParticipant.result.getState() == 4
                                ? 0
                                : this.selectedParticipant.result.getDistance();
                        this.selectedSegment = this.selectedRoute.findSplitAt(index);
                        this.routeSpinnerPosition = this.segments.indexOf(this.selectedSegment);
                        this.routeQuery = this.selectedSegment.details;
                        this.routeSpinner.setSelection(this.routeSpinnerPosition);
                        break;
                    }
                }
            } else {
                this.selectedParticipant = null;
            }

            // This compares the position with the value it was just given, so it is always false
            // here and a participant change never triggers a network load.
            changed = position != this.participantSpinnerPosition;
        } else {
            return;
        }

        if (this.selectedParticipant != null) {
            this.setupMap(false);

            if (this.selectedParticipant.result.settings.position != null) {
                final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(this.selectedParticipant.result.settings.position, 14.0f);
                this.googleMap.animateCamera(update);
                // selectedMarker is set only when a favorite title matched the participant's full
                // name during setupMap.
                if (this.selectedMarker != null) this.selectedMarker.showInfoWindow();
            }
        } else {
            this.setupMap(true);
        }

        if (changed) {
            checkNetworkAndLoad();
        }
    }

    /**
     * Handler for when the kilometer button is clicked
     *
     * @param v The button clicked.
     */
    public void onKmButtonClick(View v) {
        Button button = (Button) v;
        // XOR flips only the unit bit and leaves the marker bits unchanged.
        this.displayFlags ^= 2;

        if ((this.displayFlags & 2) > 0) {
            button.setTextColor(getResources().getColor(R.color.textColor));
        } else {
            button.setTextColor(getResources().getColor(R.color.lightTextColor));
        }

        this.setupMap(false);
    }

    /**
     * Called when nothing has been selected.
     *
     * @param parent The parent view.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Handler for on options item selected.
     *
     * @param item The selected menu item.
     * @return True if successful.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
            return true;
        } else if (id == R.id.action_map_or_list) {
            int viewId;

            if (this.viewMode == 1) {
                // Display map
                this.viewMode = 0;
                this.mapListMenuItem.setTitle(R.string.tracker_show_list_button);
                viewId = R.id.mapView;
                findViewById(viewId).setVisibility(View.VISIBLE);
                viewId = R.id.listView;
            } else {
                // Display list
                this.viewMode = 1;
                this.mapListMenuItem.setTitle(R.string.tracker_show_map_button);
                viewId = R.id.listView;
                findViewById(viewId).setVisibility(View.VISIBLE);
                viewId = R.id.mapView;
            }

            // The hidden view is set INVISIBLE rather than GONE, so it keeps its layout and the
            // map fragment is not torn down.
            findViewById(viewId).setVisibility(View.INVISIBLE);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When user activity returns we check its up to date
     */
    @Override
    public void onRestart() {
        super.onRestart();

        this.reloadResults();
        this.checkNetworkAndLoad();
    }

    /**
     * On resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.initMapIfNeeded();
    }

    /**
     * On stop.
     */
    @Override
    public void onStop() {
        super.onStop();

        this.cancelRefreshTimer();
    }

    /**
     * Reloads results and updates all UI elements
     */
    public final void reloadResults() {
        if (this.resultsData != null) {
            this.resultsData.tick(false);
            this.trackerListAdapter.reload(this.resultsData);
            this.refreshMarkers();
        }
    }

    /**
     * Starts the loader after checking that it is allowed.
     */
    public final void checkNetworkAndLoad() {
        // Check if device is online
        if (this.isNetworkConnected()) {
            // If the package lookup fails, version 100 is used for the minimum version check.
            int version = 100;

            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = info.versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
            }

            if (version < this.appData.settings.minVersion) {
                this.showDialogFromResources(R.string.app_wrong_version_title,
                        R.string.app_wrong_version_message,
                        "app_wrong_version");
            } else {
                // Restarting loader 0 discards the cached results and fetches again.
                androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
            }
        } else {
            this.showDialogFromResources(R.string.app_no_network_alert_title,
                    R.string.app_no_network_alert_message,
                    "app_no_network_alert");
            // Offline, the timer is still restarted so a later tick retries the network check.
            this.startRefreshTimer();
        }
    }
}
