package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import stubplay.StandInMap;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /** The drawer row "map" with no event picked: the course map of map.xml, before a content update the bundled one. */
    static MapsActivity openCourseMap() {
        return courseMap().get();
    }

    private static ActivityController<MapsActivity> courseMap() {
        App.setCurrentEvent(null);
        return Robolectric.buildActivity(MapsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)).setup();
    }

    /** The titles of the markers on the map that Play services' stand-in handed the screen last. */
    static List<String> titles() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (Marker marker : StandInMap.last.markers()) titles.add(marker.getTitle());
        return titles;
    }

    /** The map files config.xml names (Map, Route, Annotations), stored as the app's content update stores them. */
    static void updateMaps() throws Exception {
        ContentScreens.download("https://results.example/api/data/?type=xml&apiuser=app&method=eventinfo&eventid=4102&fullinfo=true", "map.xml");
        ContentScreens.download("https://results.example/content/route.csv?eventid=4102&distance=HM", "route.csv");
        ContentScreens.download("annotations.csv");
    }

    /** The sections switch the markers shown (either way), the filters are the map's, a choice is kept for that map. */
    @Test
    public void sectionsAndMarkerFiltersOfTheMapData() {
        sectionsAndFilters(Arrays.asList("Start, finish and timing", "Distance markers", "Water", "First aid"), 4 | 2 | 256);
    }

    /** After the content update: the served course map has the bundled one's sections, filters and markers. */
    @Test
    public void servedMapHasTheSameSectionsAndFilters() throws Exception {
        updateMaps();
        // the served map is also the live tracker's: it offers the runner filters too (bits 0x20, 0x40)
        sectionsAndFilters(Arrays.asList("Start, finish and timing", "Distance markers", "Water", "First aid",
                "Favourites", "Leaders"), 4 | 2 | 256 | 32 | 64);
    }

    private static void sectionsAndFilters(List<String> filterNames, int kept) {
        MapsActivity map = openCourseMap();
        List<String> markers = titles();
        assertTrue(markers.containsAll(Arrays.asList("Start", "15 km timing", "Water station", "First aid")));

        RadioGroup sections = map.findViewById(R.id.section_control);
        sections.getChildAt(1).performClick();   // "10 km"
        markers = titles();
        assertTrue(markers.contains("5 km timing"));
        assertFalse(markers.contains("15 km timing"));
        assertFalse(markers.contains("First aid"));
        sections.getChildAt(0).performClick();   // "Half marathon" again
        assertTrue(titles().contains("15 km timing"));
        assertFalse(((RadioButton) sections.getChildAt(1)).isChecked());

        assertEquals(filterNames, confirmFilters(map, 2));   // water off
        markers = titles();
        assertFalse(markers.contains("Water station"));
        assertTrue(markers.containsAll(Arrays.asList("Start", "15 km timing", "First aid")));
        assertEquals(kept, App.getPrefs().getInt("city_course", 0));
        assertEquals(kept, openCourseMap().flags);
    }

    /** The marker filter dialog: unchecks the rows at these positions and confirms; gives the rows' names. */
    private static List<String> confirmFilters(MapsActivity map, int... off) {
        map.findViewById(R.id.markers_select_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MultipleChoiceDialogFragment dialog = (MultipleChoiceDialogFragment)
                map.getSupportFragmentManager().findFragmentByTag("MultibleChoiceDialogFragment");
        ListView filters = dialog.getView().findViewById(R.id.cashItemsList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            View row = filters.getAdapter().getView(i, null, filters);
            names.add(((TextView) row.findViewById(R.id.dialog_list_title)).getText().toString());
            for (int position : off) {
                if (position == i) row.findViewById(R.id.dialog_list_checkBox).performClick();
            }
        }
        dialog.getView().findViewById(R.id.ok).performClick();
        return names;
    }

    /** After a filter change made with the own location on, the map opened again turns the location on at a tap. */
    @Test
    public void locationButtonWorksOnTheMapOpenedAgain() {
        MapsActivity map = openCourseMap();
        titles();
        ImageButton location = map.findViewById(R.id.user_location_button);
        location.performClick();
        assertEquals(R.drawable.map_location_on, shadowOf(location.getDrawable()).getCreatedFromResId());
        confirmFilters(map);

        MapsActivity again = openCourseMap();
        titles();
        location = again.findViewById(R.id.user_location_button);
        location.performClick();
        assertEquals(R.drawable.map_location_on, shadowOf(location.getDrawable()).getCreatedFromResId());
    }

    /** A tap on a marker's info window opens the marker's page in the app's browser, a marker without one opens nothing (bundled and served). */
    @Test
    public void infoWindowOpensOnlyAPage() throws Exception {
        infoWindows();
        updateMaps();
        infoWindows();
    }

    private static void infoWindows() throws Exception {
        MapsActivity map = openCourseMap();
        titles();
        StandInMap.last.clickInfoWindow("Water station");
        assertNull(shadowOf(map).getNextStartedActivity());
        StandInMap.last.clickInfoWindow("Start");
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://results.example/pages/waves.html", page.getStringExtra("dk.jaldedex.url_string"));
    }

    /** The map's search finds the places and relay teams with a word that starts with the query; the map shows the pick. */
    @Test
    public void searchReturnsTheMatchingPlace() {
        MapsActivity map = openCourseMap();
        titles();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        SearchMapActivity search = Robolectric.buildActivity(SearchMapActivity.class, intent).setup().get();
        StickyListHeadersListView list = search.findViewById(R.id.list);
        int all = list.getAdapter().getCount();

        search.<EditText>findViewById(R.id.searchText).setText("aid");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("First aid", ((TextView) row.findViewById(R.id.marker_title)).getText());
        search.<EditText>findViewById(R.id.searchText).setText("");
        assertEquals(all, list.getAdapter().getCount());

        search.<EditText>findViewById(R.id.searchText).setText("aid");
        search.onItemClick(null, row, 0, 0);
        assertEquals("A1", shadowOf(search).getResultIntent().getStringExtra("search_selection"));

        search.<EditText>findViewById(R.id.searchText).setText("sparta");
        assertEquals("Team Sparta", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.marker_title)).getText());
        search.onItemClick(null, null, 0, 0);
        shadowOf(map).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        for (Marker marker : StandInMap.last.markers()) {
            assertEquals(marker.getTitle(), marker.getTitle().equals("10 km timing"), marker.isInfoWindowShown());
        }
        assertEquals(new LatLng(55.71042, 12.54604), StandInMap.last.camera.target);
    }

    /** The location button shows the device's own position on the course map, and again after the search screen paused the map. */
    @Test
    public void locationButtonShowsTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapsActivity> controller = courseMap();
        MapsActivity map = controller.get();
        map.findViewById(R.id.user_location_button).performClick();
        assertEquals(new LatLng(55.6800, 12.5700), ownLocation(app, 55.6800, 12.5700));

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        controller.pause().stop();
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        assertEquals(new LatLng(55.6900, 12.5800), ownLocation(app, 55.6900, 12.5800));
    }

    /** Gives the device a fix at this place; the position of the map's "My Location" marker. */
    private static LatLng ownLocation(Application app, double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        Marker own = StandInMap.last.markers().get(StandInMap.last.markers().size() - 1);
        assertEquals("My Location", own.getTitle());
        return own.getPosition();
    }
}
