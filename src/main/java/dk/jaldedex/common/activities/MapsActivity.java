/*
 * Adds marker filtering, section switching and search to BaseMapsActivity. The int `flags` is a
 * bit mask of chosen marker filters. Bit 0x10 is handled apart from the filter bits: it is cleared
 * on create and carried over when the multiple-choice dialog is confirmed. The mask is loaded from
 * preferences in onCreate and saved back after a multiple-choice confirmation, under a key taken
 * from the route name. A single-choice pick replaces the mask with one filter's bit value. Search
 * sends the route data and mask to SearchMapActivity, and its result focuses the marker whose
 * label matches.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dk.jaldedex.common.data.Annotation;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.MenuTinter;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.IOException;

public class MapsActivity extends BaseMapsActivity
	implements MultipleChoiceDialogFragment.OnChoiceSelectedListener, SingleChoiceDialog.SingleChoiceListener {

	private boolean suppressPrefsSave = false;

	@Override
	public final void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
		super.onMapReady(googleMap);
		// The section control is wired only when the route has more than one checkpoint; each
		// radio button's tag holds the route index as text.
		if (routeData.checkpoints.size() > 1) {
			RadioGroup radioGroup = (RadioGroup)findViewByName("section_control");
			if (radioGroup != null) {
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	
					@Override
					public final void onCheckedChanged(RadioGroup group, int checkedId) {
						RadioButton button = ((RadioButton)findViewById(checkedId));
						selectedRoute = Integer.parseInt(button.getTag().toString());
						reloadRoute(true, false, true);
						startEvent("map_toggle_section", checkedId, button.getText().toString());
					}
				});
			}
		}
		reloadRoute(false, true, false);
	}

	@Override
	public final void onSelectionConfirmed(boolean[] selected) {
		// Example: flags 0x13 has 0x10 set; if computeMask returns 0x05, the new mask becomes 0x05
		// + 0x10 = 0x15.
		boolean wasEnabled = (flags & 0x10) > 0;

		flags = routeData.computeMask(selected);
		// keep the 0x10 flag across the new selection
		if (wasEnabled) {
			flags += 1<<4;
		}

		if (!suppressPrefsSave) {
			SharedPreferences.Editor ed = App.getPrefs().edit();
			// Saved under the key onCreate reads: the map's own id when it has one.
			ed.putInt(StringUtils.isEmpty(routeData.name) ? "dk.jaldedex.map_markersV2" : routeData.name, flags);
			ed.commit();
		}
		startEvent("map_select_markers", flags, routeData.buildMarkerQuery(selected));

		reloadRoute(true, false, false);

	}

	@Override
	public final void onItemChosen(String type, int selected) {
		// A single-choice pick replaces the whole mask, so 0x10 is dropped as well.
		flags = routeData.filters.get(selected).getBitValue();
		// Any location mode above 1 is reset to 1 before the markers are redrawn and the camera is
		// refit.
		if (locationMode > 1) {
			setLocationMode(1);
		}

		try {
			refreshRouteMarkers(true);
			fitCameraToRoute(false);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onDismissed(String type) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data, such as a cancelled search, leaves the map unchanged; the request
		// code is not checked.
		if (data == null) {
			return;
		}
		
		String query = data.getStringExtra("search_selection");
		
		if (routeMarkers != null) {
			for (com.google.android.gms.maps.model.Marker marker : routeMarkers) {
				Annotation p = (Annotation) marker.getTag();
				// Matching ignores case, and only the first marker whose label matches gets its
				// info window and a zoom-17 camera move.
				if (p != null && p.label.equalsIgnoreCase(query)) {
					marker.showInfoWindow();
					map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17));
					AnalyticsLogger.logSelectItem("map_show_marker", String.format("map_show_marker_%s", p.label), p.title);
					break;
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.mapview_v2);
		requestLocationPermission();

		setTitleFromResource(R.string.map_title);
		if (App.getCurrentEvent() != null && !StringUtils.isEmpty(App.getCurrentEvent().title)) {
			setActionBarTitle(App.getCurrentEvent().title);
		}

		// Default -17 sets every bit except 0x10, so all filters start selected; a saved selection
		// keeps its filters, and 0x10 is off either way.
		flags = App.getPrefs().getInt(StringUtils.isEmpty(routeData.name) ? "dk.jaldedex.map_markersV2" : routeData.name, -17) & ~0x10;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.maps_menu, menu);
		MenuTinter.tintMenuIcons(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen with a fade-out, mirroring the fade-in used to open it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.fade_out);
			return true;
		}

		if(item.getItemId() == R.id.action_info) {
			showDialogFromResources(R.string.tracker_info_title, R.string.tracker_info_message, "tracker_info");
		}
		else if (item.getItemId() == R.id.action_search) {
			onSearchButtonClick(null);
		}
		return super.onOptionsItemSelected(item);
	}

	public void onMarkerSelectButtonClick(View v) {
		// The two button handlers send work to each other by routeData.selected. Each branch ends
		// in a dialog, so they never loop: selected routes get the multiple-choice dialog, others
		// the single-choice one.
		if (routeData.selected) {
			onAnnotationsButtonClick(v);
		}
		else {
			SingleChoiceDialog.show(getSupportFragmentManager(), "marker", getString(R.string.map_marker_select_title), routeData.getFilterNames(), routeData.getFilterIds(), 0);
		}
	}

	public void onAnnotationsButtonClick(View v) {
		if (routeData.selected) {
			MultipleChoiceDialogFragment.show(getSupportFragmentManager(), getString(R.string.map_select_markers_label), routeData.getFilterNames(), routeData.getFilterIds(), routeData.getFlagStates(flags));
		}
		else {
			onMarkerSelectButtonClick(v);
		}
	}


	public void onSearchButtonClick(View v) {
		if (!routeData.selected) {
			// With no route selected, the mask becomes -17, every bit except 0x10, so all filters
			// are on before searching.
			this.flags = -17;
			if (locationMode > 1) {
				setLocationMode(1);
			}
			reloadRoute(false, true, false);
		}
		
		Intent intent = new Intent(getApplicationContext(), SearchMapActivity.class);
		intent.putExtra("extra_map_data", routeData);
		intent.putExtra("extra_map_selection", flags);
		intent.putExtra("dk.jaldedex.navigation.drawer", false);
		// Request code 100 is used here, but onActivityResult handles any code that returns data.
		startActivityForResult(intent, 100);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}


}
