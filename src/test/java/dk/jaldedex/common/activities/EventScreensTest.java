/*
 * Robolectric tests that open each event screen with the intent a drawer row sends, read the
 * titles back out of its list adapter, and check which screen or address a tap starts. The helpers
 * build on each other: intent makes the launch intent, open builds and sets up the activity, texts
 * inflates every adapter row to read one TextView, and loaded polls texts through waitUntil until
 * the list has been filled. Paged screens are reached through their fragments' "android:switcher"
 * tags. The finder tests first grant location permissions and simulate a position in Copenhagen
 * before the screen opens.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** The event screens, opened as the app opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    /**
     * Runs before every test, so the remote config is initialised before any activity below is
     * built and set up.
     */
    @Before
    public void remoteConfig() {
        RemoteConfigManager.initRemoteConfig(); // as the home screen does at app start
    }

    /** The intent a drawer row (or another screen) sends. */
    static Intent intent(Class<? extends Activity> screen) {
        // Every screen opened through this helper gets the drawer flag set to true and the title
        // Events, whatever screen it is.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("dk.jaldedex.navigation.drawer", true).putExtra(Intent.EXTRA_TITLE, "Events");
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume, so its views can be looked
        // up as soon as this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The texts the view with this id shows in each row of the list. */
    static List<String> texts(View list, int id) {
        // A StickyListHeadersListView is not a ListView, so its adapter is read through its own
        // getAdapter; any other view is cast to ListView and throws if it is not one.
        ListAdapter adapter = list instanceof StickyListHeadersListView
                ? ((StickyListHeadersListView) list).getAdapter() : ((ListView) list).getAdapter();
        List<String> texts = new ArrayList<>();
        // A list with no adapter yet yields an empty result instead of failing, which lets loaded
        // poll a list before its data arrives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as the convert view inflates a fresh row for each position; the list
            // itself serves as the parent, and a row without a TextView of this id throws.
            texts.add(((TextView) adapter.getView(i, null, (android.view.ViewGroup) list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static List<String> loaded(View list) {
        // Polls until at least one eventTitle row exists; a list that stays empty leaves the
        // outcome to waitUntil.
        waitUntil(() -> !texts(list, R.id.eventTitle).isEmpty());
        return texts(list, R.id.eventTitle);
    }

    static String next(Activity from) {
        // Takes the next started intent off the shadow's queue, so a second call reads the intent
        // started after it.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** The bar lists the events; a tap opens that event's results. */
    @Test
    public void eventBarListsEventsAndOpensResults() {
        EventBarActivity bar = open(EventBarActivity.class, intent(EventBarActivity.class));
        ListView list = bar.findViewById(R.id.list);
        assertEquals(asList("Sparta City Half", "Sparta Night Trail", "Sparta Forest Run"), texts(list, R.id.bar_title));
        // Position 2 is the third bar, "Sparta Forest Run", whose results are expected for event
        // 4101.
        bar.onItemClick(list, null, 2, 2);
        Intent results = shadowOf(bar).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        // A missing extra falls back to 0, so this also fails when the id is not sent.
        assertEquals(4101, results.getIntExtra("dk.jaldedex.event_id", 0));
    }

    /** Completed and upcoming tabs split the server's events by date; a pull reloads and stops. */
    @Test
    public void eventListTabsSplitCompletedAndUpcoming() {
        EventListActivity events = open(EventListActivity.class, intent(EventListActivity.class));
        // A FragmentPagerAdapter tags each page "android:switcher:<pager id>:<index>"; index 0 is
        // the completed tab and index 1 the upcoming tab.
        EventListFragment2 completed = (EventListFragment2) events.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        EventListFragment2 upcoming = (EventListFragment2) events.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        assertEquals(asList("Sparta City Half", "Sparta Forest Run", "Sparta Winter Run"), loaded(completed.getView().findViewById(R.id.list)));
        assertEquals(asList("Sparta Night Trail", "Sparta Stockholm 10K"), loaded(upcoming.getView().findViewById(R.id.list)));

        // Marking the layout as refreshing before starting the refresh means the wait below only
        // passes once the refresh handler turns it off again.
        completed.refreshLayout.setRefreshing(true);
        completed.onRefreshStarted(completed.refreshLayout);
        waitUntil(() -> !completed.refreshLayout.isRefreshing());
    }

    /** The older single list shows the completed events, and the upcoming ones on the filter. */
    @Test
    public void olderEventListShowsEvents() {
        EventListActivityOld events = open(EventListActivityOld.class, intent(EventListActivityOld.class));
        View list = events.findViewById(R.id.list);
        assertEquals(asList("Sparta City Half", "Sparta Forest Run", "Sparta Winter Run"), loaded(list));
        Spinner filter = events.findViewById(R.id.spinner1);
        // The spinner reports a selection change through a posted callback, so the main looper is
        // idled before the list is read again.
        filter.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Sparta Night Trail", "Sparta Stockholm 10K"), texts(list, R.id.eventTitle));
    }

    /** The event finder on a device in Copenhagen, its first two pages loaded. */
    static ULEventsActivity openFinder() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the finder opens, so its location lookup is
        // not refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location copenhagen = new Location(LocationManager.GPS_PROVIDER);
        copenhagen.setLatitude(55.6761);
        copenhagen.setLongitude(12.5683);
        // The simulated position is stamped with the current time.
        copenhagen.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(copenhagen);
        return open(ULEventsActivity.class, intent(ULEventsActivity.class));
    }

    static EventListFragment page(ULEventsActivity finder, int index) {
        // Index 0 is the nearby page, index 1 the nation page and index 2 the online page.
        return (EventListFragment) finder.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    /** Nearby lists the events within range, a nation filters, online lists the events open for entry. */
    @Test
    public void finderListsNearbyByNationAndOnline() {
        ULEventsActivity finder = openFinder();
        // Nearby events are checked in the order the adapter holds them, not in alphabetical
        // order.
        assertEquals(asList("Sparta Night Trail", "Sparta City Half", "Sparta Forest Run"), loaded(page(finder, 0).getView().findViewById(R.id.list)));

        EventListFragment nations = page(finder, 1);
        View list = nations.getView().findViewById(R.id.list);
        loaded(list);
        Spinner spinner = nations.getView().findViewById(R.id.spinner1);
        assertEquals("Sweden (SWE)", spinner.getItemAtPosition(2));
        // Calling onItemSelected directly filters the list at once, with no looper idle in
        // between.
        nations.onItemSelected(spinner, null, 2, 2);
        assertEquals(asList("Sparta Stockholm 10K"), texts(list, R.id.eventTitle));

        // Moving to page 1 and idling first lets the pager create page 2 before it is read.
        finder.pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        finder.pager.setCurrentItem(2);
        EventListFragment online = page(finder, 2);
        assertEquals(asList("Sparta Stockholm 10K", "Sparta Night Trail", "Sparta City Half"), loaded(online.getView().findViewById(R.id.list)));
        // Row 0 of the online list is "Sparta Stockholm 10K", so its entry address carries
        // eventid=4104.
        online.onItemClick(null, null, 0, 0);
        Intent entry = shadowOf(finder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, entry.getAction());
        assertEquals("https://results.example/pages/register.html?eventid=4104", entry.getDataString());
    }

    /** A nation picked on a device whose country has no event stays picked, and filters the list, after a pull reloads it. */
    @Test
    public void pickedNationSurvivesReload() {
        ULEventsActivity finder = openFinder();
        finder.pager.setCurrentItem(1);
        EventListFragment nations = page(finder, 1);
        View list = nations.getView().findViewById(R.id.list);
        loaded(list);
        Spinner spinner = nations.getView().findViewById(R.id.spinner1);
        // Position 2 is the "Sweden (SWE)" entry, the same one the previous test checks.
        nations.onItemSelected(spinner, null, 2, 2);

        PullToRefreshLayout pull = nations.getView().findViewById(R.id.ptr_layout);
        pull.setRefreshing(true);
        // The refresh is started through the finder activity instead of the fragment, and the
        // layout is marked refreshing beforehand, so the wait ends only once the reload completes.
        finder.onRefreshStarted(pull);
        waitUntil(() -> !pull.isRefreshing());
        // Idling after the reload runs any posted spinner and adapter updates before the kept
        // selection is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sweden (SWE)", spinner.getSelectedItem());
        assertEquals(asList("Sparta Stockholm 10K"), texts(list, R.id.eventTitle));
    }

    /** A tap on a place of the bundled config makes its event the selected one and closes the picker. */
    @Test
    public void eventSelectChangesSelectedEvent() {
        // The selected event starts at 4101, so the change to 4102 caused by the tap can be seen.
        App.setSelectedEventId(4101);
        EventSelectActivity select = open(EventSelectActivity.class, intent(EventSelectActivity.class));
        ListView list = select.findViewById(R.id.list);
        assertEquals(asList("Sparta City Half"), texts(list, R.id.bar_title));
        // Tapping the only row, "Sparta City Half", makes event 4102 the selected one.
        select.onItemClick(list, null, 0, 0);
        assertEquals(4102, App.getSelectedEventId());
        assertTrue(select.isFinishing());
    }

    /** An event with menu items opens its menu; a row opens its page. */
    @Test
    public void eventMenuListsItemsAndOpensOne() {
        ULEventsActivity finder = openFinder();
        EventListFragment nations = page(finder, 1);
        // The row is looked up by its title instead of a fixed position; indexOf returns -1 when
        // the title is missing.
        int row = loaded(nations.getView().findViewById(R.id.list)).indexOf("Sparta City Half");
        nations.onItemClick(null, null, row, row);
        // The intent started by the tap is used to build the menu screen directly.
        MenuBarActivity menu = open(MenuBarActivity.class, shadowOf(finder).getNextStartedActivity());
        ListView list = menu.findViewById(R.id.list);
        assertEquals(asList("Results", "Race info", "Social", "Course"), texts(list, R.id.bar_title));
        // Position 3 is "Course", which opens its page in the in-app web view.
        menu.onItemClick(list, null, 3, 3);
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://results.example/pages/course.html", page.getStringExtra("dk.jaldedex.url_string"));
    }

    /** The event list's search narrows the events to the titles with a word starting so. */
    @Test
    public void searchNarrowsEventsByTitle() {
        EventListActivity events = open(EventListActivity.class, intent(EventListActivity.class));
        EventListFragment2 completed = (EventListFragment2) events.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        loaded(completed.getView().findViewById(R.id.list));
        // A RoboMenuItem carrying only the search id stands for the action bar button being
        // tapped.
        events.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        SearchEventListActivity search = open(SearchEventListActivity.class, shadowOf(events).getNextStartedActivity());
        // The assertion follows the text change with no looper idle, so the list narrows as the
        // text changes: "run" matches "Forest Run" and "Winter Run".
        search.<EditText>findViewById(R.id.searchText).setText("run");
        assertEquals(asList("Sparta Forest Run", "Sparta Winter Run"), texts(search.findViewById(R.id.list), R.id.eventTitle));
    }

    /** The UL search finds an event; one with menu items opens its menu, another its results. */
    @Test
    public void ulSearchOpensMenuOrResults() {
        App.setEventDocument(null); // the bundled event list, as at app start
        ULSearchEventActivity search = open(ULSearchEventActivity.class, intent(ULSearchEventActivity.class));
        EditText text = search.findViewById(R.id.searchText);
        text.setText("city");
        assertEquals(asList("Sparta City Half"), texts(search.findViewById(R.id.list), R.id.eventTitle));
        // "city" leaves only "Sparta City Half", an event with menu items, so its menu opens.
        search.onItemClick(null, null, 0, 0);
        assertEquals(MenuBarActivity.class.getName(), next(search));
        text.setText("forest");
        // next consumed the previous intent, so this check reads only the intent started by the
        // "forest" tap.
        search.onItemClick(null, null, 0, 0);
        assertEquals(ResultActivity.class.getName(), next(search));
    }
}
