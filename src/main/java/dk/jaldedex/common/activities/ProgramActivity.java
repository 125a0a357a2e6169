/*
 * Builds a tabbed schedule screen from an XML file. onCreate parses the file named in the intent,
 * or program.xml, with ContentParser, and falls back to a bundled raw resource when AppConfig
 * cannot open the file. It then asks the parsed content for the schedule matching the app language
 * and the selected event. Each group of that schedule becomes one pager page and one tab. A group
 * selection is logged on page changes and once on resume; with a single group the tab strip is
 * collapsed and that logging is turned off. If parsing fails or no schedule is found, the activity
 * finishes before any view setup.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.app.R;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.common.util.DisplayUtils;

import java.io.BufferedInputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ProgramActivity extends DrawerActivity {

    private ProgramPagerAdapter pagerAdapter;
    private ViewPager pager;

    /**
     * Stays null unless parsing succeeds and a matching schedule exists. In that case onCreate
     * finishes early and hasMultipleGroups stays false, so onResume never reads it.
     */
    private Language schedule;

    /**
     * Set once in onCreate; it gates the resume logging so that a screen without tabs never logs a
     * group selection.
     */
    private boolean hasMultipleGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This default is replaced when the intent carries a file name under the key
        // "program.xml".
        String filename = "program.xml";

        super.onCreate(savedInstanceState);

        this.setupToolbar(R.layout.fragment_tab_pager);
        this.setTitleFromResource(R.string.schedule_title);

        // An optional screen name from the intent overrides the inherited analyticsScreenName; a
        // missing or empty value keeps the default.
        String screenName = getIntent().getStringExtra("screen_name");
        if (!TextUtils.isEmpty(screenName)) {
            this.screenName = screenName;
        }

        try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxParser = spf.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // The parsed result is read back afterwards through the static
            // ContentParser.getContent(), not from this instance.
            ContentParser contentParser = new ContentParser();
            xmlReader.setContentHandler(contentParser);

            // External entities are never loaded
            xmlReader.setEntityResolver(new EntityResolver() {

                @Override
                public InputSource resolveEntity(String publicId, String systemId) {

                    return new InputSource(new StringReader(""));
                }
            });

            String optionalFileName = getIntent().getStringExtra("program.xml");
            if (optionalFileName != null) {

                filename = optionalFileName;
            }

            // openFile may return null, and in that case the matching raw resource is parsed
            // instead.
            BufferedInputStream bufferedInputStream = AppConfig.openFile(this, filename);
            // Only the exact name training.xml selects the training title and the training
            // fallback data; any other name gets the program title and the program fallback.
            if (filename.equals("training.xml")) {

                this.setTitle(R.string.schedule_training_title);

                xmlReader.parse(bufferedInputStream != null ?
                                new InputSource(bufferedInputStream) :
                                new InputSource(this.getResources().openRawResource(R.raw.training_data))
                );

            } else {

                this.setTitle(R.string.schedule_title);

                xmlReader.parse(bufferedInputStream != null ?
                                new InputSource(bufferedInputStream) :
                                new InputSource(this.getResources().openRawResource(R.raw.program_data))
                );
            }
            if (bufferedInputStream != null) bufferedInputStream.close();

            // Looks the schedule up by the app_language string and the currently selected event
            // id; a null result leads to finish below.
            schedule = ContentParser.getContent().findLanguageVariant(getString(R.string.app_language), App.getSelectedEventId());

        } catch (Exception e) {

            // Any failure, whether in parsing or opening, is only printed, and schedule stays null
            // because its assignment is the last step in the try block.
            System.out.println(e);
        }

        if (schedule == null) {

            // The return is needed because finish does not stop this method; without it, the pager
            // setup below would read a null schedule.
            finish();
            return;
        }

        // The adapter reads schedule.groups on every call, so the page count, fragments and titles
        // all follow that one list.
        pagerAdapter = new ProgramPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {

                // The selected index is also the adapter's position into schedule.groups, so the
                // logged group is the page on screen.
                logCountedEvent("schedule_group", arg0, schedule.groups.get(arg0));
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        // The text size is passed in pixels, converted from 13 dp.
        tabs.setTextSize(DisplayUtils.dpToPx(13));
        tabs.setDividerColorResource(R.color.tabBarDividerColor);
        tabs.setUnderlineColorResource(R.color.tabBarShadowColor);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.tabBarColor);

        // The intent's start_page picks the initial page, and 0 is used when it is absent.
        int selectedPage = getIntent().getIntExtra("start_page", 0);
        pager.setCurrentItem(selectedPage);

        hasMultipleGroups = schedule.groups.size() > 1;

        // With one group the strip is kept but given a 0 by 0 size, and resume logging is switched
        // off.
        if (!hasMultipleGroups) {

            tabs.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

            logContent = false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Logs the current group once and then clears the flag, so later resumes log nothing until
        // logScreenOnResume is true again.
        if (hasMultipleGroups && logContent) {

            int currentItem = pager.getCurrentItem();

            logCountedEvent("schedule_group", currentItem, schedule.groups.get(currentItem));

            logContent = false;
        }
    }

    public final class ProgramPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public ProgramPagerAdapter(androidx.fragment.app.FragmentManager fm) {

            super(fm);
        }

        @Override
        public final androidx.fragment.app.Fragment getItem(int position) {

            // The fragment, the tab title and the page-change log all index schedule.groups by the
            // same position.
            return ProgramListFragment.newInstance(schedule.groups.get(position));
        }

        @Override
        public final int getCount() {

            return schedule.groups.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {

            return schedule.groups.get(position).title;
        }
    }
}
