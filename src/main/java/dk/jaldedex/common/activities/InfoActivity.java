/*
 * Shows info content as a tabbed pager, with one InfoListFragment per content group of the app
 * language. The content comes either from a local info.xml parsed in onCreate (config file first,
 * else the raw resource), or, when the intent carries info_data_url, from a ContentLoader whose
 * result replaces infoData and reloads the fragments. The adapter and the page listener all read
 * the shared infoData field, so its group list sets the page count, the titles and the analytics
 * events. With only one group, the tabs and page-view logging are disabled.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentData;
import dk.jaldedex.common.data.ContentLoader;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/****************************************************************************************
 * Info page activity
 ****************************************************************************************/
public class InfoActivity extends DrawerActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    private InfoPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Current language content; every adapter method and every log call indexes into its groups.
     */
    private Language infoData;
    /**
     * Set in onCreate and read in onResume to decide whether to log a page view.
     */
    private boolean hasMultiplePages;
    private String dataUrl;

    /**
     * Ignores id, shows the loading indicator and returns a ContentLoader for dataUrl; the result
     * callback below hides the indicator again.
     */
    @Override
    public final androidx.loader.content.Loader<ContentData> onCreateLoader(int id, Bundle args) {
        showProgress(getString(R.string.app_loading_message));
        return new ContentLoader(this, dataUrl);
    }

    /**
     * Reloads the existing fragments from whatever infoData currently holds.
     */
    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        pagerAdapter.refreshFragments();
    }

    /**
     * Only a non-null result with at least one group for the app language replaces infoData;
     * otherwise the old content stays. The indicator is hidden either way, with 250 as its
     * argument.
     */
    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object result) {
        ContentData data = (ContentData) result;
        if (data != null && data.findLanguage(getString(R.string.app_language)).groups.size() > 0) {
            infoData = data.findLanguage(getString(R.string.app_language));
            pagerAdapter.refreshFragments();
            // Downloaded content decides on the tabs and view logging, as onCreate does for parsed content
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabs.notifyDataSetChanged();
            countPages(tabs);
        }
        dismissProgress(250);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.fragment_tab_pager);
        setTitleFromResource(R.string.info_title);

        dataUrl = getIntent().getStringExtra("info_data_url");
        if (StringUtils.isEmpty(dataUrl)) {
            // No need for asset loader - instead we read the content data from a XML resource file
            try {
                SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                ContentParser xmlParser = new ContentParser();
                xmlReader.setContentHandler(xmlParser);

                // Read XML data from file if config file exists, else read data from default raw resource file
                String dataFilename = getIntent().getStringExtra("info.xml");
                // An intent extra keyed "info.xml" can name another file; without it, info.xml is
                // used.
                if (dataFilename == null) dataFilename = "info.xml";

                BufferedInputStream file = AppConfig.openFile(this, dataFilename);
                try (InputStream input = file != null ? file : getResources().openRawResource(R.raw.info_data)) {
                    xmlReader.parse(new InputSource(input));
                }
                ContentData contentData = ContentParser.getContent();
                infoData = contentData.findLanguage(getString(R.string.app_language));
            } catch (Exception e) {
                // On any failure, infoData falls back to a new empty Language.
                infoData = new Language();
                System.out.println(e);
            }
        } else {
            // Download data from server before activity is rendered
            infoData = new Language(); // no pages until the content has loaded
            androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
        }

        // Initiate pager adapter
        pagerAdapter = new InfoPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Logs a page view on every selection, with the group at that position.
                logCountedEvent("info_group", position, infoData.groups.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Initiate tab header strip
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        tabs.setTextSize(DisplayUtils.dpToPx(13));
        tabs.setDividerColorResource(R.color.tabBarDividerColor);
        tabs.setUnderlineColorResource(R.color.tabBarShadowColor);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.tabBarColor);

        // start_page defaults to 0 and is applied after the adapter is set.
        int startPage = getIntent().getIntExtra("start_page", 0);
        pager.setCurrentItem(startPage);

        // Content that is still downloading is counted in onLoadFinished
        if (StringUtils.isEmpty(dataUrl)) {
            countPages(tabs);
        }
    }

    private void countPages(PagerSlidingTabStrip tabs) {
        // If we only have 1 group, then we dont want to show the tabs and log view events
        hasMultiplePages = infoData.groups.size() > 1;
        if (!hasMultiplePages) {
            // A zero-size layout hides the tab strip while it stays attached to the pager.
            tabs.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            // Clearing shouldLogView keeps onResume from logging anything for a single page.
            logContent = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Log view event in analytics
        if (hasMultiplePages && logContent) {
            int currentPage = pager.getCurrentItem();
            logCountedEvent("info_group", currentPage, infoData.groups.get(currentPage));
            logContent = false;
        }
    }

    public final class InfoPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public InfoPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public final androidx.fragment.app.Fragment getItem(int position) {
            // Creates a new fragment for the group and its position.
            return InfoListFragment.newInstance(infoData.groups.get(position), position);
        }

        // Loop through existing fragments and tell them to reload,
        // this is necessary when the Info data is downloaded, so the pager
        // can reload the views when new data is available
        public final void refreshFragments() {
            // Hands each page the pager has made its group i, then lets the pager add or drop
            // pages for the new group count.
            for (int i = 0; i < infoData.groups.size(); i++) {
                InfoListFragment fragment = (InfoListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
                if (fragment != null) fragment.reload(infoData.groups.get(i));
            }
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            // The page count follows infoData's group count, so replacing infoData changes it.
            return infoData.groups.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return infoData.groups.get(position).name;
        }
    }
}
