/*
 * Shows the user's events in two tabs, each a MyEventsFragment, in a ViewPager styled through a
 * PagerSlidingTabStrip. Selecting a page logs an analytics event whose key comes from getGroupKey
 * and whose label is the page title. onResume logs the current page through AnalyticsLogger only
 * while the inherited logContent flag is set, then clears it. The no-network dialog is shown from
 * onCreate only on a fresh start, when savedInstanceState is null, and from onResume on every
 * resume.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.app.R;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DisplayUtils;

public class MyEventsActivity extends DrawerActivity {

    private MyEventsPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Maps pager positions to analytics keys: 0 is results, 1 is registration, and any other
     * position is unknown.
     */
    private static String getGroupKey(int position) {
        String groupKey;
        switch (position) {
            case 0:
                groupKey = "my_events_group_results";
                break;
            case 1:
                groupKey = "my_events_group_registration";
                break;
            default:
                groupKey = "my_events_group_unknown";
                break;
        }
        return groupKey;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.fragment_tab_pager);
        setTitleFromResource(R.string.events_list_title);
        pagerAdapter = new MyEventsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int position) {
                // Do nothing
            }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }
            @Override public void onPageSelected(int position) {
                // The label is the tab text for the same position, so page 1 logs the registration
                // key with the upcoming-events label.
                logEvent("my_events_group", getGroupKey(position), pagerAdapter.getPageTitle(position).toString());
            }
        });
        PagerSlidingTabStrip slidingTabStrip = findViewById(R.id.tabs);
        slidingTabStrip.setViewPager(viewPager);
        // The 13 is converted from dp to pixels before it is used as the tab text size.
        slidingTabStrip.setTextSize(DisplayUtils.dpToPx( 13 ));
        slidingTabStrip.setDividerColorResource(R.color.tabBarDividerColor);
        slidingTabStrip.setUnderlineColorResource(R.color.tabBarShadowColor);
        slidingTabStrip.setUnderlineHeight(1);
        slidingTabStrip.setIndicatorColorResource(R.color.tabBarColor);
        if (savedInstanceState == null && !isNetworkConnected()) {
            showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (!isNetworkConnected()) {
            showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
        }
        // Clearing logContent after logging means this runs once until the flag is set again
        // elsewhere.
        if (pagerAdapter != null && logContent) {
            int position = viewPager.getCurrentItem();
            AnalyticsLogger.logSelectContent("my_events_group", getGroupKey(position), pagerAdapter.getPageTitle(position).toString());
            logContent = false;
        }
    }

    public final class MyEventsPagerAdapter extends FragmentPagerAdapter
    {
        FragmentManager fragmentManager;

        public MyEventsPagerAdapter(FragmentManager fm)
        {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public final Fragment getItem(int position)
        {
            // The nested ternary maps position 1 to 1 and every other position, 0 included, to 0;
            // with getCount at 2, only 0 and 1 are requested.
            return MyEventsFragment.newInstance(position != 0 ? position != 1 ? 0 : 1 : 0);
        }

        @Override
        public final int getCount()
        {
            // Fixed at two pages, matching the two named cases in getPageTitle.
            return 2;
        }

        @Override
        public final int getItemPosition(Object object) {
            // Returning POSITION_NONE marks every page as changed, so a data set change rebuilds all
            // fragments.
            return POSITION_NONE;
        }

        @Override
        public final CharSequence getPageTitle(int position)
        {
            switch (position) {
                case 0:
                    return getString(R.string.my_events_filter_completed_events_label);
                case 1:
                    return getString(R.string.my_events_filter_upcoming_events_label);
                default:
                    return "";
            }
        }
    }
}
