/*
 * Shows grouped info content as swipeable tabs, one page per group. Unless an "info_data_url"
 * extra is given, onCreate parses an info XML file, falling back to a bundled raw resource. It
 * then picks the variant for the app language and the selected event. Every later step reads the
 * resulting `info.groups` list: the pager adapter, the tab titles, the page-change logging and
 * onResume. The tab strip is collapsed when there are fewer than two groups.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.App;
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

public class InfoBarActivity extends DrawerActivity {

	/**
	 * Never null once onCreate returns, because every failure path assigns a fresh Language.
	 */
	private Language info;
	private InfoPagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * Set only after the pager is built. onResume reads it to decide whether the current page is
	 * logged.
	 */
	private boolean multipleGroups;
	private String dataUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.fragment_tab_pager);
		setTitleFromResource(R.string.info_title);

		dataUrl = getIntent().getStringExtra("info_data_url");

		// With a data URL extra nothing is parsed, and the page list comes from a blank Language.
		if (StringUtils.isEmpty(dataUrl)) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xtr = sp.getXMLReader();
				ContentParser parser = new ContentParser();
				xtr.setContentHandler(parser);

				// The extra named "info.xml" holds the file name to open; without it the name
				// defaults to "info.xml".
				String filename = getIntent().getStringExtra("info.xml");
				if (filename == null) {
					filename = "info.xml";
				}

				BufferedInputStream is = AppConfig.openFile(this, filename);
				// openFile may give null, in which case the bundled raw resource is parsed
				// instead; try-with-resources closes whichever stream was used.
				try (InputStream input = is != null ? is : getResources().openRawResource(R.raw.info_data)) {
					xtr.parse(new InputSource(input));
				}

				// The parsed content is read back through ContentParser's static accessor after
				// parse returns, not from the handler instance.
				this.info = ContentParser.getContent().findLanguageVariant(getString(R.string.app_language), App.getSelectedEventId());
			}
			catch (Exception e) {
				info = new Language();
				System.out.println(e);
			}
		}
		else {
			info = new Language();
		}

		pagerAdapter = new InfoPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public final void onPageSelected(int position) {
				logCountedEvent("info_group", position, info.groups.get(position));
			}

			@Override public final void onPageScrolled(final int arg0, float arg1, int arg2) {}
			@Override public final void onPageScrollStateChanged(int arg0) {}
		});

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
		tabs.setViewPager(pager);
		tabs.setTextSize(DisplayUtils.dpToPx(13));
		tabs.setDividerColorResource(R.color.tabBarDividerColor);
		tabs.setUnderlineColorResource(R.color.tabBarShadowColor);
		tabs.setUnderlineHeight(1);
		tabs.setIndicatorColorResource(R.color.tabBarColor);
		// The "start_page" extra defaults to 0, the first group.
		int startPage = getIntent().getIntExtra("start_page", 0);
		pager.setCurrentItem(startPage);

		multipleGroups = info.groups.size() > 1;
		// With zero or one group the tab strip gets 0x0 layout params so it takes no space, and
		// logContent is cleared so onResume logs nothing.
		if (!multipleGroups) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, 0);
			tabs.setLayoutParams(p);
			logContent = false;
		}
	}

	@Override
    public void onResume() {
	    super.onResume();
	    // Logs the visible group once on resume, then clears logContent so the next resume does
	    // not log again unless the flag is set elsewhere.
	    if (multipleGroups && logContent) {
			int position = pager.getCurrentItem();
			logCountedEvent("info_group", position, info.groups.get(position));
			logContent = false;
		}
    }

	/**
	 * Each page is an InfoListFragment2 built from the group at the same index, titled with that
	 * group's name.
	 */
	public final class InfoPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

		public InfoPagerAdapter(androidx.fragment.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public final androidx.fragment.app.Fragment getItem(int position) {
			return InfoListFragment2.newInstance(info.groups.get(position), position);
		}

		@Override
		public final int getCount() {
			return info.groups.size();
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			return info.groups.get(position).name;
		}
	}



}
