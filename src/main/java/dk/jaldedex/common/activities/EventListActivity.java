/*
 * Shows events in two swipeable tabs, completed and upcoming, backed by one EventList held by the
 * activity. onCreate attaches a ViewPager of EventListFragment2 pages to a tab strip and, unless
 * this is a fresh start with no network, asks the LoaderManager to start id 0 with this activity as
 * the callback. onCreateLoader creates an EventListLoader for the configured URL. onLoadFinished swaps in
 * the loaded list and calls notifyDataSetChanged, which makes the adapter's getItemPosition push
 * the new list into each existing fragment. Progress shows in the refresh menu item and in the
 * loading message.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.app.R;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.data.EventListLoader;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.util.MenuTinter;

public class EventListActivity extends DrawerActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks {

    private EventPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Starts as an empty list rather than null, so the size checks in onCreateLoader and in the search
     * action work before any load finishes.
     */
    private EventList events = new EventList();
    private MenuItem refreshItem;

    /**
     * Handles {@link ViewPager} page changed events, triggering tracking for the new page.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    // Logs the tab group and its title. For example, when the pager reports item
                    // 1, the group is events_group_upcoming and position 1 supplies the
                    // upcoming-events label.
                    EventListActivity.stopEvent(
                            "event_group",
                            groupName(pager.getCurrentItem()),
                            pagerAdapter.getPageTitle(position).toString());
                }

                @Override
                public void onPageScrollStateChanged(final int state) {
                    // do nothing
                }

                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                    // do nothing
                }
            };

    /**
     * Maps a tab index to its analytics group name: 0 is completed, 1 is upcoming, and any other
     * value falls back to events_group_unknown.
     */
    public static String groupName(final int position) {
        switch (position) {
            case 0:
                return "events_group_completed";
            case 1:
                return "events_group_upcoming";
            default:
                return "events_group_unknown";
        }
    }

    @Override
    public final androidx.loader.content.Loader<EventList> onCreateLoader(final int id, final Bundle args) {

        // The refresh indicator goes on when a load is created; the result callback turns it off
        // with showProgress(false).
        showProgress(true);

        // The loading message appears only when there is nothing to show yet, so a refresh over
        // existing data keeps the list visible.
        if (events.events.size() == 0) {
            showProgress(getString(R.string.events_loading_message));
        }

        // config_enableUpcommingEvents picks the URL: allEventsUrl when upcoming events are
        // enabled, otherwise eventListUrl.
        if (getResources().getBoolean(R.bool.config_enableUpcommingEvents)) {
            return new EventListLoader(this, EventList.allEventsUrl());
        }

        return new EventListLoader(this, EventList.eventListUrl());
    }

    @Override
    public final void onLoaderReset(final androidx.loader.content.Loader loader) {
        // Only refreshes the pages; events keeps its last value.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onLoadFinished(final androidx.loader.content.Loader loader, final Object data) {
        final EventList result = (EventList) data;
        // A null result keeps the previous list on screen, but progress is still cleared below.
        if (result != null) {
            events = result;
            pagerAdapter.notifyDataSetChanged();
        }
        showProgress(false);
    }

    /**
     * refreshItem is null until onCreateOptionsMenu runs, so an earlier call changes only the
     * loading message and leaves the menu alone.
     */
    final void showProgress(final boolean isLoading) {
        if (refreshItem != null) {
            if (isLoading) {
                refreshItem.setActionView(R.layout.actionbar_progress);
            } else {
                refreshItem.setActionView(null);
            }
        }
        // Only stopping hides the loading message, through hideLoadingMessage with 250; starting
        // leaves it to onCreateLoader, which shows it only for an empty list.
        if (!isLoading) {
            dismissProgress(250);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupToolbar(R.layout.fragment_tab_pager);
        setTitleFromResource(R.string.events_list_title);

        // Create the pager adapter and setup ViewPager.
        pagerAdapter = new EventPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter must exist before any load result arrives, because both result callbacks
        // call pagerAdapter.notifyDataSetChanged.
        pager.setAdapter(pagerAdapter);

        // Enable interactive tab title strip.
        pager.addOnPageChangeListener(pageChangeListener);
        // The strip is attached after the pager has its adapter, and it takes the tab titles from
        // that adapter.
        final PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabsStrip.setViewPager(pager);
        // Converts a text size of 13 dp to pixels for the current screen density.
        tabsStrip.setTextSize(DisplayUtils.dpToPx(13));
        tabsStrip.setDividerColorResource(R.color.tabBarDividerColor);
        tabsStrip.setUnderlineColorResource(R.color.tabBarShadowColor);
        tabsStrip.setUnderlineHeight(1);
        tabsStrip.setIndicatorColorResource(R.color.tabBarColor);

        // On a fresh start without network, only the alert is shown and no load begins; after
        // recreation, when savedInstanceState is non-null, the load is requested even when
        // offline.
        if (savedInstanceState == null && !isNetworkConnected()) {
            showDialogFromResources(R.string.app_no_network_alert_title,
                    R.string.app_no_network_alert_message,
                    "app_unknown_error_alert");
        } else {
            // Uses id 0, the same id that the refresh action passes to restartLoader.
            androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.events_list_menu, menu);
        MenuTinter.tintMenuIcons(this, menu);
        // Captured here so showProgress can swap this item's action view; it is null before this
        // point.
        refreshItem = menu.findItem(R.id.action_refresh);
        // Passes hasRunningLoaders() as the isLoading flag, so a menu built during a
        // load shows the right state.
        showProgress(androidx.loader.app.LoaderManager.getInstance(this).hasRunningLoaders());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
        } else if (item.getItemId() == R.id.action_search) {
            if (!isNetworkConnected()) {
                showDialogFromResources(R.string.app_no_network_alert_title,
                        R.string.app_no_network_alert_message,
                        "app_no_network_alert");
            } else if (events.events.size() == 0) {
                showDialogFromResources(R.string.results_no_participants_alert_title,
                        R.string.results_no_participants_alert_message,
                        "results_no_participants_alert");
            } else {
                final Intent intent = new Intent(getApplicationContext(), SearchEventListActivity.class);
                // The whole EventList goes to the search screen as an extra, together with a
                // drawer flag of false.
                intent.putExtra("dk.jaldedex.event_list", events);
                intent.putExtra("dk.jaldedex.navigation.drawer", false);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
                AnalyticsLogger.logSelectContent("events_search", "events_search", "Search Events");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isNetworkConnected()) {
            showDialogFromResources(R.string.app_no_network_alert_title,
                    R.string.app_no_network_alert_message,
                    "app_no_network_alert");
        }

        if (pagerAdapter != null && logContent) {
            // Logs the initial page once. Later pages are logged when they are selected.
            AnalyticsLogger.logSelectContent("event_group", groupName(pager.getCurrentItem()), pagerAdapter.getPageTitle(pager.getCurrentItem()).toString());
            logContent = false;
        }
    }

    /**
     * Pager adapter that returns a tab fragment for each page in the ViewPager.
     */
    public final class EventPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        FragmentManager activity;

        /**
         * Create a new adapter for the specified fragment manager.
         *
         * @param fm The {@link FragmentManager} the fragments will be added to.
         */
        public EventPagerAdapter(final FragmentManager fm) {
            super(fm);
            activity = fm;
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page comes from EventListFragment2.newInstance with its tab index; any position
            // other than 0 or 1 gets tab 0's page.
            switch (position) {
                case 0:
                    return EventListFragment2.newInstance(0);
                case 1:
                    return EventListFragment2.newInstance(1);
                default:
                    // should never happen
                    return EventListFragment2.newInstance(0);
            }
        }

        @Override
        public int getCount() {
            // Fixed at two tabs, matching the two cases handled in getItem, getPageTitle and
            // groupName.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
                case 0:
                    return getString(R.string.events_filter_completed_events_label);
                case 1:
                    return getString(R.string.events_filter_upcoming_events_label);
                default:
                    // should never happen
                    return "";
            }
        }

        @Override
        public int getItemPosition(final Object object) {
            // Runs for each existing page after notifyDataSetChanged, and puts the current events
            // into that fragment instead of recreating it.
            final EventListFragment2 f = (EventListFragment2) object;
            // The fragment gets the activity's current list object, the same one that a later
            // search action sends.
            f.eventRepository = events;

            // Both null checks let a fragment that has no adapter or year spinner yet simply take
            // the new list.
            if (f.adapter != null) {
                // trigger adapter to reload current data
                f.adapter.reload(f.getFilteredEvents());
                // a pull-to-refresh on the page ends with the load
                f.refreshLayout.setRefreshComplete();
            }

            if (f.yearSpinner != null) {
                // repopulate year list for filter
                final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(f.activity, R.layout.spinner_item, f.getYearLabels());
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                f.yearSpinner.setAdapter(spinnerAdapter);
            }

            // POSITION_UNCHANGED: the pages have been updated in place
            return -1;
        }
    }

}
