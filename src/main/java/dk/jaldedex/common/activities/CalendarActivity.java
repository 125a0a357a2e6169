/*
 * Shows a schedule as swipeable tabs, one tab per group. onCreate parses an XML file with a SAX
 * reader and ContentParser. The file comes from AppConfig.openFile when available and from a
 * bundled raw resource otherwise. It then picks the entry matching the app language from
 * ContentParser.getContent() into schedule. CalendarPagerAdapter builds a CalendarListFragment and
 * a tab title for each group. If parsing fails or yields no schedule, the activity finishes before
 * any view is bound.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CalendarActivity extends DrawerActivity {

    private CalendarPagerAdapter pagerAdapter;
    private ViewPager pager;

    /**
     * Set only by a successful parse; the adapter's methods read its groups, so they run only
     * after the null check in onCreate.
     */
    private Language schedule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.fragment_tab_pager);
        setTitleFromResource(R.string.schedule_events_title);

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader reader = saxParser.getXMLReader();
            reader.setContentHandler(new ContentParser());
            // External entities are never resolved
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            InputSource input = null;

            // The extra named program.xml holds the file name; without it the main program file is
            // used.
            String path = getIntent().getStringExtra("program.xml");
            if (path == null) {
                path = "program.xml";
            }

            // May return null, in which case the bundled raw resource for the chosen file stands
            // in.
            BufferedInputStream inputStream = AppConfig.openFile(this, path);

            // Only the exact name training.xml picks the training title and training fallback;
            // every other path uses the event title and program fallback.
            if (path.equals("training.xml")) {
                setTitle(R.string.schedule_training_title);
                if (inputStream != null) {
                    input = new InputSource(inputStream);
                } else {
                    input = new InputSource(getResources().openRawResource(R.raw.training_data));
                }
            } else {
                setTitle(R.string.schedule_events_title);
                if (inputStream != null) {
                    input = new InputSource(inputStream);
                } else {
                    input = new InputSource(getResources().openRawResource(R.raw.program_data));
                }
            }

            reader.parse(input);
            // Closes whichever stream was chosen, file or raw resource, once parsing is done.
            input.getByteStream().close();

            // If parsing throws, schedule stays null and the screen finishes below.
            schedule = ContentParser.getContent().findLanguage(getString(R.string.app_language));
        } catch (Exception e) {
            // Any failure in setup, parsing or lookup is only printed, leaving schedule null.
            System.out.println(e);
        }

        // Finishing here keeps the pager from being built with a null schedule.
        if (schedule == null) {
            finish();
            return;
        }

        pagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        // The tab text size is given as 13 dp and converted to pixels for the tab strip.
        tabs.setTextSize(DisplayUtils.dpToPx(13));

        // start_page defaults to 0, the first group.
        int startPage = getIntent().getIntExtra("start_page", 0);
        pager.setCurrentItem(startPage);

        // With a single group the tab strip is collapsed to zero size, so only the page itself
        // shows.
        if (schedule.groups.size() < 2) {
            tabs.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
    }

    /**
     * FragmentPagerAdapter builds each page once through getItem; count, titles and pages all come
     * from schedule.groups by position.
     */
    public final class CalendarPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public CalendarPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public final androidx.fragment.app.Fragment getItem(int position) {
            return CalendarListFragment.newInstance(schedule.groups.get(position));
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
