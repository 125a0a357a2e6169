/*
 * Adds an optional right-hand drawer next to the left drawer of BaseDrawerActivity. setupToolbar
 * always goes through setupDrawer with the left-right layout. When hasRightDrawer is true,
 * setupDrawer parses "rightmenu.xml", or the bundled raw resource if that fails, and takes the
 * first group for the app language. It then loads the participant profile and fills the right
 * list, and wires a button that toggles the drawer. hasRightDrawer must be set before setupToolbar
 * is called, because setupDrawer reads it only once. Item clicks open the entry and close the
 * drawer after a delay; reloadMenu refreshes the list from the same menu and profile.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import dk.jaldedex.common.adapters.SimpleProfileDrawerListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ParticipantProfile;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LeftRightDrawerActivity extends BaseDrawerActivity {

	private ContentGroup drawerMenu;

	private ListView rightDrawerList;
	private ParticipantProfile profile;
	private SimpleProfileDrawerListAdapter drawerAdapter2;
	private ImageButton rightDrawerButton;
	private Handler handler;
	/**
	 * Read by setupDrawer and reloadMenu; when false, drawerAdapter2 and rightDrawerList are never
	 * created.
	 */
	public boolean hasRightDrawer;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate; the click listener uses it for the delayed drawer close.
		handler = new Handler();
	}

	@Override
	public final void setupDrawer(int viewId, int layoutId) {
		super.setupDrawer(viewId, layoutId);
		if (hasRightDrawer) {
			rightDrawerList = (ListView)findViewById(R.id.right_drawer);
			
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xtr = sp.getXMLReader();
				xtr.setContentHandler(new ContentParser());
				
				// Any exception while opening, parsing or closing the app file sends parsing to
				// the bundled raw resource with the same reader.
				try {
					BufferedInputStream is = AppConfig.openFile(this, "rightmenu.xml");
					try {
						xtr.parse(new InputSource(is));
					} finally {
						is.close();
					}
				} catch (Exception e) {
					InputStream is = getResources().openRawResource(R.raw.rightmenu_data);
					try {
						xtr.parse(new InputSource(is));
					} finally {
						is.close();
					}
				}
	
				// If anything above throws, drawerMenu keeps its earlier value, null the first
				// time, and is still passed to the adapter below.
				drawerMenu = ContentParser.getContent().findLanguage(getString(R.string.app_language)).getFirstGroup();
			}
			catch (Exception e) {
				System.out.println(e);
			}
	
			// Uses the selected event id when it is positive, otherwise the data store's event id;
			// for example, a selected id of 0 falls through to the data store.
			final int profileId = App.getSelectedEventId() > 0 ? App.getSelectedEventId() : App.getDataStore().eventId;
			profile = ParticipantProfile.loadProfile(profileId);	
			drawerAdapter2 = new SimpleProfileDrawerListAdapter(this, drawerMenu, profile);
	
			rightDrawerList.setAdapter(drawerAdapter2);
			rightDrawerList.setOnItemClickListener(new DrawerItemClickListener());

			rightDrawerButton = (ImageButton) findViewByName("right_drawer_button");
			rightDrawerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (drawerLayout.isDrawerOpen(Gravity.END)) {
						drawerLayout.closeDrawer(Gravity.END, true);
					}
					else {
						drawerLayout.openDrawer(Gravity.END);
					}
				}
	
			});
			// Role 2 shows the profile icon; every other role shows the spectator icon.
			if (profile.role == 2) {
				rightDrawerButton.setImageResource(R.drawable.ic_profile);
			}
			else {
				rightDrawerButton.setImageResource(R.drawable.ic_spectator);
			}
		}
		else {
			// Without a right drawer the button, if the layout has one, is made INVISIBLE, so it
			// still keeps its space in the toolbar.
			rightDrawerButton = (ImageButton) findViewByName("right_drawer_button");
			if (rightDrawerButton != null) {
				rightDrawerButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public final void setupToolbar(int layoutId) {
		setupDrawer(layoutId, R.layout.activity_drawer_left_right);
	}

	final class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Closes the right drawer after 500 ms, leaving time for the checked state to show
			// before it slides shut.
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					drawerLayout.closeDrawer(Gravity.END, false);
				}
			}, 500);
			rightDrawerList.setItemChecked(position, true);
			onDrawerItemSelected(position);
		}
	}

	protected final void onDrawerItemSelected(int position) {
		
		// The row comes from the adapter at the clicked position; a null row ends handling before
		// logging or opening anything.
		ContentRow entry = (ContentRow)rightDrawerList.getAdapter().getItem(position);
		if (entry == null) {
			return;
		}
		logNumberedEvent("profile_menu_item", position, entry);
		openMenuItem(entry);		
	}
	
	@Override
	public final void reloadMenu() {
		super.reloadMenu();
		// Guarded because drawerAdapter2 exists only when the right drawer was set up.
		if (hasRightDrawer) {
			drawerAdapter2.reload(drawerMenu, App.getSelectedEventInfo(), profile);
		}
	}

}
