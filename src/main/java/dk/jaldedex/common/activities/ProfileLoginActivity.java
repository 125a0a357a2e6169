/*
 * Shows a two-page tabbed pager, with a login page at position 0 and a create-profile page at
 * position 1, and logs an analytics event for the page in view. onCreate wires LoginPagerAdapter
 * to the ViewPager and the tab strip, then jumps to the page given by the "start_page" extra.
 * Results from gender and nation selection dialogs arrive through the DialogListener methods. They
 * are forwarded to the fragment on the current page, which the adapter finds again by its tag in
 * the fragment manager.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.resources.R;

public class ProfileLoginActivity extends DrawerActivity implements SingleChoiceDialog.SingleChoiceListener {
    LoginPagerAdapter pagerAdapter;
    ViewPager viewPager;

    /**
     * Both dialog tags get the same handling: the fragment on the current page receives the
     * selection. This assumes the create page is showing whenever these dialogs are open, because
     * the result is cast to ProfileCreateFragment.
     */
    @Override
    public final void onItemChosen(String tag, int selected) {
        if (tag.equals("dk.jaldedex.dialog_gender")) {
            ProfileCreateFragment frag = (ProfileCreateFragment)
                    pagerAdapter.getCurrentFragment(viewPager);
            frag.onDialogItemSelected(tag, selected);
        } else if (tag.equals("dk.jaldedex.dialog_nation")) {
            ProfileCreateFragment frag = (ProfileCreateFragment)
                    pagerAdapter.getCurrentFragment(viewPager);
            frag.onDialogItemSelected(tag, selected);
        }
    }

    /**
     * Mirrors onItemChosen for dismissal: the create fragment clears the focus it holds for that
     * dialog tag. Other tags are ignored.
     */
    @Override
    public final void onDismissed(String tag) {
        if (tag.equals("dk.jaldedex.dialog_gender")) {
            ProfileCreateFragment frag = (ProfileCreateFragment)
                    pagerAdapter.getCurrentFragment(viewPager);
            frag.clearDialogFocus(tag);
        } else if (tag.equals("dk.jaldedex.dialog_nation")) {
            ProfileCreateFragment frag = (ProfileCreateFragment)
                    pagerAdapter.getCurrentFragment(viewPager);
            frag.clearDialogFocus(tag);
        }
    }

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.fragment_tab_pager);

        setTitleFromResource(R.string.profile_login_title);

        pagerAdapter = new LoginPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Logs each page the user switches to, pairing a fixed group name from getGroupName with
        // the page's localized title.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                AnalyticsLogger.logSelectContent("profile_login_group", getGroupName(position),
                        pagerAdapter.getPageTitle(position).toString());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        // The text size is converted from 13 dp to pixels so it scales with screen density.
        tabs.setTextSize(DisplayUtils.dpToPx(13));
        tabs.setDividerColorResource(R.color.tabBarDividerColor);
        tabs.setUnderlineColorResource(R.color.tabBarShadowColor);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.tabBarColor);

        // A missing extra gives page 0, the login page; the creation page is reached by passing 1.
        int startPage = getIntent().getIntExtra("start_page", 0);
        viewPager.setCurrentItem(startPage);
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // Logs the page shown on resume only while logOnResume is set, and clears it afterwards,
        // so one resume produces at most one event.
        if (pagerAdapter != null && logContent) {
            int position = viewPager.getCurrentItem();
            AnalyticsLogger.logSelectContent("profile_login_group", getGroupName(position),
                    pagerAdapter.getPageTitle(position).toString());
            logContent = false;
        }
    }

    /**
     * Positions match the adapter's order: 0 is login, 1 is create, and anything else gets the
     * unknown name.
     */
    private static String getGroupName(int position) {
        String name;

        switch (position) {
            case 0:
                name = "profile_login_group_login";
                break;
            case 1:
                name = "profile_login_group_create";
                break;
            default:
                name = "profile_login_group_unknown";
                break;
        }

        return name;
    }

    public final class LoginPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept so getFragmentAt can look fragments up by tag after they are created.
         */
        FragmentManager fragmentManager;

        public LoginPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        /**
         * For example, a container id of 42 and index 1 give "android:switcher:42:1".
         */
        private static String getSwitcherTag(int container, int index) {
            return "android:switcher:" + container + ":" + index;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.profile_login_header);
                case 1:
                    return getString(R.string.profile_create_header);
                default:
                    return "";
            }
        }

        @Override
        public final Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return ProfileLoginFragment.newInstance();
                default:
                    return ProfileCreateFragment.newInstance();
            }
        }

        @Override
        public final int getCount() {
            return 2;
        }

        public final Fragment getCurrentFragment(ViewPager container) {
            return getFragmentAt(container, container.getCurrentItem());
        }

        /**
         * Returns only a fragment already registered under the switcher tag for that container and
         * position; the result is whatever fragmentManager.a finds for that tag.
         */
        public final Fragment getFragmentAt(ViewPager container, int position) {
            return fragmentManager.findFragmentByTag(getSwitcherTag(container.getId(), position));
        }
    }
}
