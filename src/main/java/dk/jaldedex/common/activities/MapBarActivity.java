/*
 * Lists the map entries from "map.xml", or the bundled raw resource when that file cannot be
 * opened, parsed with EventDataParser. Entries are narrowed to the selected event when one is set.
 * Tapping an entry stores it as the current event and opens either a static image map or the
 * interactive map screen, depending on whether the entry has a pin drawable.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.jaldedex.common.adapters.MapBarListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventDataParser;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.util.Assertions;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MapBarActivity extends DrawerActivity implements AdapterView.OnItemClickListener {

	/**
	 * The empty list is always replaced in onCreate, by parsed entries or by null on failure.
	 */
	private List<Event> mapItems = new ArrayList<Event>();
	private MapBarListAdapter adapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.event_bar_list);
		setTitleFromResource(R.string.map_select_title);
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xtr = sp.getXMLReader();
			EventDataParser parser = new EventDataParser();
			xtr.setContentHandler(parser);
			
			BufferedInputStream is = AppConfig.openFile(this, "map.xml");
			try (InputStream input = is != null ? is : getResources().openRawResource(R.raw.map_data)) {
				xtr.parse(new InputSource(input));
			}
		
			// A selected event id above 0 keeps only entries with that id; otherwise all parsed
			// events are shown.
			mapItems = App.getSelectedEventId() > 0 ? parser.dataSet.findAllById(App.getSelectedEventId()) : parser.dataSet.events;
			
		}
		catch (Exception e) {
			mapItems = null;
		}

		// A NullPointerException from this check finishes the activity before the list view is
		// touched.
		try {
			Assertions.requireNonNull("Invalid map info", mapItems);
		}
		catch (NullPointerException e) {
			finish();
			return;
		}
		
		listView = (ListView)findViewById(R.id.list);
		adapter = new MapBarListAdapter(this, mapItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Event i = (Event) adapter.getItem(position);

		if (i == null) {
			// A position with no item shows a generic error dialog instead of opening a map.
			showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
			return;
		}

		// Set before launching, because both map screens read App.getCurrentEvent() for their
		// title.
		App.setCurrentEvent(i);

		// A positive pin resource id opens the zoomable image with that drawable as an extra; any
		// other value opens the interactive map.
		if (i.schedule.getPinResId() > 0) {

			Intent intent = new Intent(this, MapImageActivity.class);
			intent.putExtra("dk.jaldedex.extra_image_ref", i.schedule.getPinResId());
			startActivity(intent);

			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
		else {

			startActivity(new Intent(this, MapsActivity.class));
			overridePendingTransition(R.anim.fade_in, R.anim.hold);

		}
	}
	
}
