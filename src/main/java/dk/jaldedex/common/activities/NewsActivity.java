/*
 * Builds a tabbed news screen from an XML content file. onCreate parses news.xml from AppConfig
 * storage when openFile returns a stream, otherwise the bundled raw resource, through a
 * ContentParser. It then reads the static parsed content for the feed source text and for the
 * language block matching the app language. Groups whose first row has the type "main" are
 * dropped, and each remaining group becomes one NewsFragment page, titled with the group name. The
 * tab strip is collapsed when only one group remains. setLoading swaps a progress view into the
 * refresh menu item and dismisses progress when loading ends.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import dk.jaldedex.app.R;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.common.util.DisplayUtils;

public class NewsActivity extends DrawerActivity {

    NewsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    private MenuItem refreshItem;
    private String feedSource;
    private Language newsFeed;
    private boolean hasMultiplePages;

    /**
     * refreshItem is null until onCreateOptionsMenu runs; calls before then only do the dismiss
     * part when loading ends.
     */
    public final void setLoading(boolean isLoading) {
        if (refreshItem != null) {
            if (isLoading) {
                refreshItem.setActionView(R.layout.actionbar_progress);
            } else {
                refreshItem.setActionView(null);
            }
        }
        if (!isLoading) {
            dismissProgress(250);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.fragment_tab_pager);
        setTitleFromResource(R.string.news_feed_title);

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Parameter entities are turned off as well as general ones.
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(new ContentParser());
            BufferedInputStream inputStream = AppConfig.openFile(this, "news.xml");
            // A null stream from openFile means there is no stored copy, so the bundled news_data
            // resource is parsed instead.
            if (inputStream != null) {
                InputSource source = new InputSource(inputStream);
                reader.parse(source);
            } else {
                InputSource source = new InputSource(getResources().openRawResource(R.raw.news_data));
                reader.parse(source);
            }
            // getContent is static, so it returns what the parse above just produced.
            feedSource = ContentParser.getContent().configText;
            // If findLanguage returns null, the loop below throws on newsFeed.groups, the catch
            // takes it, and the screen finishes.
            newsFeed = ContentParser.getContent().findLanguage(getString(R.string.app_language));
            // Exclude the main page from the pager
            // Loops over a copy, so groups can be removed from the list itself
            for (ContentGroup contentGroup : new ArrayList<>(newsFeed.groups)) {
                // Only the first row of a group's first section decides whether the group is the
                // main page.
                ContentRow row = contentGroup.getSection(0).getRow(0);
                if (row.type.equalsIgnoreCase("main")) {
                    List<ContentGroup> groupList = newsFeed.groups;
                    groupList.remove(contentGroup);
                }
            }

        } catch (Exception ex) {
            // On failure newsFeed may be null, and the screen then finishes.
            System.out.println(ex);
        }

        if (newsFeed == null) {
            finish();
            return;
        }

        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager());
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
                // The position counts the remaining groups, after the main page has been removed.
                logCountedEvent("news_group", position, newsFeed.groups.get(position));
            }
        });
        PagerSlidingTabStrip slidingTabStrip = findViewById(R.id.tabs);
        slidingTabStrip.setViewPager(viewPager);
        slidingTabStrip.setTextSize(DisplayUtils.dpToPx( 13 ));
        // The start_page extra defaults to 0; a value of 2 opens the third remaining group.
        int startPage = getIntent().getIntExtra("start_page", 0);
        viewPager.setCurrentItem(startPage);

        hasMultiplePages = newsFeed.groups.size() > 1;
        if (!hasMultiplePages) {
            // Hide tabs if there is only one news group
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            slidingTabStrip.setLayoutParams(params);
            // With one page there are no groups to compare, so the resume log is turned off as
            // well.
            logContent = false;
        }
        if (!isNetworkConnected() && savedInstanceState == null) {
            showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate( R.menu.news_menu, menu);
        refreshItem = menu.findItem(R.id.action_refresh);
        // Stores the item for setLoading to swap its action view.
        return super.onCreateOptionsMenu(menu);
    }

    @Override public void onResume() {
        super.onResume();
        // Logs the page shown on resume only when there are several groups and logContent is still
        // set, then clears the flag.
        if (hasMultiplePages && logContent) {
            int position = viewPager.getCurrentItem();
            logCountedEvent("news_group", position, newsFeed.groups.get(position));
            logContent = false;
        }
    }

    public final class NewsPagerAdapter extends FragmentPagerAdapter
    {
        FragmentManager fragmentManager;

        public NewsPagerAdapter(FragmentManager fm)
        {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public final Fragment getItem(int position)
        {
            // Each page receives its group's first row, the one checked for "main" in onCreate,
            // along with the shared feed source text.
            return NewsFragment.newInstance(newsFeed.groups.get(position).getSection(0).getRow(0), feedSource);
        }

        @Override
        public final int getCount()
        {
            // The count follows the group list after the main page has been removed, so it matches
            // the positions used in getItem and getPageTitle.
            return newsFeed.groups.size();
        }

        @Override
        public final CharSequence getPageTitle(int position)
        {
            return newsFeed.groups.get(position).name;
        }
    }
}
