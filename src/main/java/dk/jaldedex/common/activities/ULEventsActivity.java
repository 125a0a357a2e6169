/*
 * Event finder: three EventListFragment pages under a tab strip, the page index being the page's
 * list type: 0 events near the last location, 1 events by nation, 2 online events. Loader 0 reads
 * the event list for pages 0 and 1; page 2 starts loader 2 (loaderCallbacks2), the upcoming events,
 * when it is first shown. A finished load reaches the pages through the pager adapter's
 * getItemPosition, which reloads each page with its list, the last location and the nation picked
 * on the nearby page. A pull on a page loads its list again.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.AppSettings;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.data.EventListLoader;
import dk.jaldedex.resources.R;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ULEventsActivity extends BaseLocationActivity
        implements LoaderManager.LoaderCallbacks<EventList>, OnRefreshListener {

    ViewPager pager;
    EventPagerAdapter pagerAdapter;
    private EventList eventList = new EventList();
    EventList onlineEventList = new EventList();
    /** The nation name picked on the nearby page; page 1 filters by it at its next reload. */
    String pendingTrackerId;
    /** Set by a page when it opens the screen of an event. */
    boolean launchingActivity;

    /** Loader 2: the online events, those still open for entry. */
    final LoaderManager.LoaderCallbacks<EventList> loaderCallbacks2 = new LoaderManager.LoaderCallbacks<EventList>() {
        @Override
        public Loader<EventList> onCreateLoader(int id, Bundle args) {
            return new EventListLoader(ULEventsActivity.this, String.format("%s&method=eventlist_upcoming&eventlist=true&company=%s",
                    AppSettings.getMapApiUrl(), AppSettings.getCompanyId()));
        }

        @Override
        public void onLoadFinished(Loader<EventList> loader, EventList data) {
            onlineEventList = data;
            pagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<EventList> loader) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar(R.layout.fragment_tab_pager);
        setTitleFromResource(R.string.events_finder_title);

        pagerAdapter = new EventPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabsStrip = findViewById(R.id.tabs);
        tabsStrip.setViewPager(pager);

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<EventList> onCreateLoader(int id, Bundle args) {
        return new EventListLoader(this, EventList.eventListUrl());
    }

    @Override
    public void onLoadFinished(Loader<EventList> loader, EventList data) {
        eventList = data;
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<EventList> loader) {
    }

    @Override
    public void onRefreshStarted(View view) {
        if (pager.getCurrentItem() == 2) {
            LoaderManager.getInstance(this).restartLoader(2, null, loaderCallbacks2);
        } else {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    final class EventPagerAdapter extends FragmentPagerAdapter {

        EventPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return EventListFragment.newInstance(position, position == 2 ? onlineEventList : eventList);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.events_nearby_label
                    : position == 1 ? R.string.events_nations_label : R.string.events_online_label);
        }

        /** Puts the new lists into the pages in place. */
        @Override
        public int getItemPosition(Object object) {
            EventListFragment page = (EventListFragment) object;
            page.reload(page.eventListType == 2 ? onlineEventList : eventList, getLastLocation(), pendingTrackerId);
            return POSITION_UNCHANGED;
        }

        /** The nation from the nearby page is applied once. */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            pendingTrackerId = null;
        }
    }
}
