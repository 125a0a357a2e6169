/*
 * Shows a race route on a Google map. At creation it loads the event's route data into routeData.
 * requestLocationPermission checks for Play services and asks for the map asynchronously, and
 * onMapReady stores the map and sets up its listeners. reloadRoute then redraws the whole map from
 * routeData, selectedRoute and flags: the route polyline, an optional image overlay, the
 * annotation markers and the user-location marker. It is called from onRouteButtonClick and from a
 * deferred map-loaded callback. setLocationMode moves between four location modes, keeps bit 0x10
 * of flags in step with whether location is shown, and starts or stops location updates, sensors
 * and a compass timer.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import dk.jaldedex.common.data.Annotation;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventDataParser;
import dk.jaldedex.common.data.RaceData;
import dk.jaldedex.common.data.MapPoint;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Activity base that owns the map and its markers and handles the map's camera, marker and
 * info-window callbacks; the map-using methods expect onMapReady to have set map first.
 */
public class BaseMapsActivity extends BaseOrientationActivity 
	implements GoogleMap.OnCameraMoveStartedListener, 
				GoogleMap.OnInfoWindowClickListener, 
				GoogleMap.OnMarkerClickListener,
				OnMapReadyCallback {

	/**
	 * Location display modes, in the order the location button cycles through them: off, shown,
	 * camera following the user, and camera following the user and rotated to the compass azimuth.
	 */
	protected final int MODE_OFF		= 0;
	protected final int MODE_ON 		= 1;
	protected final int MODE_FOLLOW 	= 2;
	protected final int MODE_COMPASS	= 3;
	
	/**
	 * Null until onMapReady runs.
	 */
	protected GoogleMap map;

	/**
	 * Recreated on every location fix rather than moved, so its icon can follow the current mode.
	 */
	protected Marker locationMarker = null;
	/**
	 * Index i holds the marker for annotation i of the list from routeData.getAnnotations, which
	 * lets refreshRouteMarkers update markers in place when the count is unchanged.
	 */
	protected Marker[] routeMarkers = null;
	/**
	 * Starts as an empty RaceData so that drawing never sees null, even when loading in onCreate
	 * fails.
	 */
	protected RaceData routeData = null;
	private CountDownTimer refreshTimer = null;

	/**
	 * Route index passed to getPoints and getAnnotations; it is set from a route button's tag.
	 */
	protected int selectedRoute = 0;
	/**
	 * All bits are set except 0x10, so location starts off; setLocationMode sets bit 0x10 for
	 * every mode except MODE_OFF.
	 */
	protected int flags = 0xffffffef;
	protected int locationMode = 0;
	
    @Override
    public final void onLocationDenied() {
    	super.onLocationDenied();
    	setLocationMode(MODE_OFF);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no current event is set, the event is parsed from map.xml via AppConfig.openFile, or
        // from the bundled raw map_data when that returns null. Any failure is printed, and
        // routeData stays empty.
        setTitleFromResource(R.string.map_title);
    	
        routeData = new RaceData();
        
        try {
        	Event event = App.getCurrentEvent();
        	if(event == null) {
		        XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		        // External entities are never resolved
		        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        EventDataParser dataParser = new EventDataParser();
		        xmlReader.setContentHandler(dataParser);
		
		        BufferedInputStream inStream = AppConfig.openFile(this, "map.xml");
	
		        // try-with-resources closes whichever stream was chosen once parsing ends.
		        try (InputStream input = inStream != null ? inStream : getResources().openRawResource(R.raw.map_data)) {
		        	xmlReader.parse(new InputSource(input));
		        }
	        	event = dataParser.dataSet.getSelected();
        	}
        	
	        // Only a non-null schedule replaces the empty RaceData.
	        if (event.schedule != null) {
	        	routeData = event.schedule;
	        }
        } catch (Exception e) {
        	System.out.println(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer is cancelled in onPause, so compass rotation has to be restarted on return.
        if (locationMode == MODE_COMPASS) {
            startRefreshTimer();
        }
    }

    @Override
    public void onPause() {
        cancelRefreshTimer();
        super.onPause();
    }

    
    /**
     * Does nothing once the map exists. A Play services result other than 0 (success) shows a
     * recovery dialog when the error is user-recoverable. Otherwise it shows a toast and finishes
     * the activity. In both failure cases no map is requested.
     */
    protected final void requestLocationPermission() {
    	if (map != null) { return; }
    	
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean mapsEnabled = true;
        if (resultCode != 0) {
        	if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        		com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
        	} else {
        		showToastFromResource(R.string.android_no_google_map_message, Toast.LENGTH_LONG);
        		finish();
        	}
        	mapsEnabled = false;
        }
        
        if (mapsEnabled) {
        	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        	// Request the map asynchronously; queued until the map is created
        	// When the map already exists the callback runs now, otherwise it waits in the
        	// delegate's pending list.
        	mapFragment.getMapAsync(this);
        }
    }
    
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// Adds a hidden placeholder marker at 0,0 before the listeners are registered.
		MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(0, 0));
		markerOptions.title("Marker");
		markerOptions.visible(false);
		map.addMarker(markerOptions);
		map.setOnCameraMoveStartedListener(this);
		// Because getInfoWindow returns a full view, the map uses it for the whole window and does
		// not call getInfoContents. The window shows the marker title in bold 16sp and the snippet
		// in 14sp.
		GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
			@Override
			public final View getInfoWindow(Marker marker) {
				LinearLayout infoWindow = new LinearLayout(BaseMapsActivity.this);
				infoWindow.setOrientation(LinearLayout.VERTICAL);
				TextView title = new TextView(BaseMapsActivity.this);
				title.setTextColor(Color.DKGRAY);
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(16);
				title.setText(marker.getTitle());
				TextView desc = new TextView(BaseMapsActivity.this);
				desc.setTextColor(Color.DKGRAY);
				desc.setTextSize(14);
				desc.setText(marker.getSnippet());
				infoWindow.addView(title);
				infoWindow.addView(desc);
				return infoWindow;
			}
			@Override
			public final View getInfoContents(Marker marker) {
				return null;
			}
		};
		map.setInfoWindowAdapter(infoWindowAdapter);
		map.setOnInfoWindowClickListener(this);
		map.setOnMarkerClickListener(this);
	}

	/**
	 * True only in MODE_FOLLOW with a marker already placed, so it is false before the first
	 * location fix.
	 */
	private boolean isFollowingLocation() {
		return locationMode == MODE_FOLLOW && locationMarker != null;
	}
	
	private void cancelRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = null;
	}
	
	/**
	 * The timer runs 60 s and ticks each second, rotating the camera to azimuth while in compass
	 * mode. When it finishes it starts a new timer if the mode is still compass, so the rotation
	 * continues until the timer is cancelled.
	 */
	private void startRefreshTimer() {
		cancelRefreshTimer();
		refreshTimer = new CountDownTimer(60000, 1000) {
		     @Override
		     public final void onTick(long millisUntilFinished) {
		    	 if (locationMode == MODE_COMPASS) {
		    		 updateCameraBearing(azimuth);
		    	 }
		     }
		     @Override
		     public final void onFinish() {
		    	 if (locationMode == MODE_COMPASS) {
		    		 startRefreshTimer();
		    	 }
		     }
		}.start();
	}
	
	/**
	 * The overlay corners are rebuilt from topLeft and bottomRight. For example, topLeft (55.7,
	 * 12.5) and bottomRight (55.6, 12.6) give ne (55.7, 12.6) and sw (55.6, 12.5), the order
	 * LatLngBounds requires.
	 */
	private void addRouteOverlay() {
        // Route overlay image
        if (routeData.overlay != null) {
        	LatLng southwest = routeData.overlay.topLeft;
        	LatLng northeast = routeData.overlay.bottomRight;
        	LatLng ne = new LatLng(southwest.latitude, northeast.longitude);
        	LatLng sw = new LatLng(northeast.latitude, southwest.longitude);
            LatLngBounds bounds = new LatLngBounds(sw, ne);

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            
            // An image file stored in the app's files directory takes precedence.
            // BitmapDescriptorFactory.fromFile reads from that same directory by name.
            File file = new File(getFilesDir(), routeData.overlay.getImageFileName());
            if (file.exists()) {
	            // Adds a ground overlay from the stored file
	        	GroundOverlayOptions overlay1 = new GroundOverlayOptions()
	        		.image(BitmapDescriptorFactory.fromFile(routeData.overlay.getImageFileName()))
	        		.positionFromBounds(bounds);
	            map.addGroundOverlay(overlay1);
	        } else {
	            // Adds a ground overlay from the bundled drawable
	            int overlayResId = getResourceId(routeData.overlay.fileName, R.drawable.class);
	            // A result of 0 means no drawable field has that name, so no overlay is added.
	            if (overlayResId > 0) {
		        	GroundOverlayOptions overlay1 = new GroundOverlayOptions()
			        	.image(BitmapDescriptorFactory.fromResource(overlayResId))
			        	.positionFromBounds(bounds);
			        map.addGroundOverlay(overlay1);
	            }
	        }
        }		
	}
	
	/**
	 * When location is on (bit 0x10), the marker is redrawn at bestLocation with the icon for the
	 * current mode; otherwise it is removed.
	 */
	private void clearLocationMarker() {
		if ((flags & 0x10) > 0) {
			updateLocationMarker(bestLocation);
		} else {
			if (locationMarker != null) {
				locationMarker.remove();
			}
			locationMarker = null;
		}		
	}

	/**
	 * Looks up a static int field such as a drawable ID by its name through reflection. Any
	 * failure, including an unknown name, returns 0.
	 */
	private static int getResourceId(String pVariableName, Class<?> pc) {
	    try {
	        Field idField = pc.getDeclaredField(pVariableName);
	        return idField.getInt(idField);
	    } catch (Exception e) {
	    	new StringBuilder("No resource ID found for: ").append(pVariableName).append(" / ").append(pc);
	        return 0;
	    }
	}
	
	/**
	 * Keeps the current zoom and tilt, then centers on the last known position and turns to the
	 * given bearing. It does nothing without a map or a known position.
	 */
	private void updateCameraBearing(float bearing) {
		if (map == null) return;
		
		String.format("updateCameraBearing: %f", bearing);
		
		if (getLastLatLng() == null) return;
		
		CameraPosition.Builder builder = CameraPosition.builder(map.getCameraPosition());
		builder.target(getLastLatLng());
		builder.bearing(bearing);
		CameraPosition pos1 = builder.build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(pos1));
	}
	

	/**
	 * Draws only when there are at least two points. Every point also goes into the bounds
	 * builder, so the camera can be fitted to the line.
	 */
	private void drawRoute(List<MapPoint> routeEntries, boolean fit, boolean animate) {
		int color = getResources().getColor(R.color.routeColor);

		PolylineOptions routeOptions = new PolylineOptions();
		routeOptions.width(dpToPx(3));
		routeOptions.color(color);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (routeEntries != null && routeEntries.size() > 1) {
        	for (int i = 0; i < routeEntries.size(); i++) {
        		LatLng pos = routeEntries.get(i).position;
                routeOptions.add(pos);
                builder.include(pos);
            }
	        map.addPolyline(routeOptions);
	        
			if (fit) {
				try {
					LatLngBounds routeBounds = builder.build();
					
					// Adds headroom of 5% of the latitude span above the route. For example, a
					// span from 55.60 to 55.70 adds a point at 55.705.
					builder.include(new LatLng(
							routeBounds.northeast.latitude + ((routeBounds.northeast.latitude - routeBounds.southwest.latitude) * 0.05f), 
							routeBounds.northeast.longitude));
					
					// Building bounds throws IllegalStateException before the map has been laid
					// out. In that case the route is redrawn once the map loads, with fit on and
					// no animation, and the callback clears itself so it runs only once.
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(20));
			    	if (animate) {
			    		map.animateCamera(cu);
			    	} else {
			    		map.moveCamera(cu);
			    	}
				} catch (IllegalStateException e) {
					/* This happens when loading routes before map is fully loaded */
					map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					    @Override
					    public final void onMapLoaded() {
					    	reloadRoute(true, false, false);
					    	map.setOnMapLoadedCallback((GoogleMap.OnMapLoadedCallback) null);
					    }
					});
				}
			}
        }
	}

    @Override
    public final void updateLocation(Location location) {
    	super.updateLocation(location);
    	updateLocationMarker(location);
    }
    
	/**
	 * Null fixes are ignored, and the old marker is kept. The icon is the arrow in compass mode
	 * and the plain dot otherwise, anchored at its center.
	 */
	private void updateLocationMarker(Location location) {
		if (location == null) return;
        
		if (locationMarker != null) {
			locationMarker.remove();
        }
		locationMarker = null;

		LatLng coords = new LatLng(location.getLatitude(), location.getLongitude());
	     
    	MarkerOptions location_opts = new MarkerOptions().position(coords);
	     
	    if (locationMode == MODE_COMPASS) {
			location_opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_my_location_arrow));
	    } else {
			location_opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_my_location));
	    }	    
	    location_opts = location_opts.anchor(0.5f, 0.5f);
	    location_opts.title("My Location");
	     
	    locationMarker = map.addMarker(location_opts);

	    // While following, the camera is refitted on each fix so that the route markers and the
	    // user stay in view.
	    if (isFollowingLocation()) {
            if (locationMode == MODE_COMPASS) {
            	updateCameraBearing(azimuth);
            } else {
	        	fitCameraToRoute(true);
            }
	    }
	}

	/**
	 * map.clear removes every polyline, overlay and marker, so each layer is redrawn in order:
	 * route line, overlay, annotation markers, subclass hook, then the location marker. After that
	 * the camera is fitted to the markers when fitMarkers is set. Any exception, including a null
	 * map, is printed, and the map may be left partly drawn.
	 */
	public final void reloadRoute(boolean fit, boolean fitMarkers, boolean animate) {
		try {
			map.clear(); // Clear map
	        map.getUiSettings().setCompassEnabled(true);
	        map.getUiSettings().setMyLocationButtonEnabled(false);
	        map.getUiSettings().setMapToolbarEnabled(false);
	        map.getUiSettings().setZoomControlsEnabled(false);

	        // fit and animate apply to the polyline's own camera fit, which is separate from the
	        // marker fit below.
	        drawRoute(routeData.getPoints(selectedRoute), fit, animate);
	        addRouteOverlay();
	        // Passing true discards the old marker references, whose markers were already removed
	        // by clear, and forces new ones.
	        refreshRouteMarkers(true);        	        
	        onRouteUpdated(true);
	        clearLocationMarker();
	        
	        if (fitMarkers) {
	        	fitCameraToRoute(animate);
	        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}	
	    
	/**
	 * Empty hook, called after markers are redrawn; reloadRoute always passes true.
	 */
	public void onRouteUpdated(boolean loadedFromUrl) throws IOException {
    }

	/**
	 * The button's tag must hold the route index as text. A null or non-numeric tag throws and no
	 * route is loaded.
	 */
	public void onRouteButtonClick(View v) {
	    Object tag = v.getTag();
	    selectedRoute = Integer.parseInt(tag.toString());
	    reloadRoute(true, false, true);
	}

	@Override
	public final void onCameraMoveStarted(int reason) {
		// A user gesture moved the camera: stop following the location
		if (reason == 1 && locationMode == MODE_FOLLOW) {
			setLocationMode(MODE_ON);
		}
	}
  
    /**
     * Rounds by adding 0.75 and truncating. For example, 3 dp at density 1.5 gives 4.5 + 0.75 =
     * 5.25, which becomes 5 px.
     */
    public final int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.75f);
    }
	
	/**
	 * With location on, each press moves ON to FOLLOW, FOLLOW to COMPASS, and any other mode to
	 * OFF, refitting the camera when entering FOLLOW or OFF. With location off, a press goes
	 * straight to FOLLOW.
	 */
	public void onUserLocationButtonClick(View v) {
    	if ((flags & 0x10) > 0) {
    		// Location updates requested
    		if (locationMode == MODE_ON) {
    			AnalyticsLogger.logSelectItem("map_toggle_location", "map_location_user", "Location Mode User");
    	        setLocationMode(MODE_FOLLOW);
    	        fitCameraToRoute(true);
	    	} else if (locationMode == MODE_FOLLOW) {
        		AnalyticsLogger.logSelectItem("map_toggle_location", "map_location_heading", "Location Mode Heading");
    	        setLocationMode(MODE_COMPASS);
	    	} else {
	    		AnalyticsLogger.logSelectItem("map_toggle_location", "map_location_off", "Location Mode Off");
	    		// Turn off
	    		setLocationMode(MODE_OFF);
        		fitCameraToRoute(true);
	    	}
    	} else {
    		AnalyticsLogger.logSelectItem("map_toggle_location", "map_location_user", "Location Mode User");
	        setLocationMode(MODE_FOLLOW);
    	}
	}  	

	@Override
	public final boolean onMarkerClick(Marker marker) {
		Annotation tag = (Annotation) marker.getTag();
		if (tag != null && tag.label.length() > 0) {
			AnalyticsLogger.logSelectItem("map_show_marker", String.format("map_show_marker_%s", tag.label), tag.title);
		} else {
			AnalyticsLogger.logSelectItem("map_show_marker", "map_show_marker", marker.getTitle());
		}
		return false;
	}

	@Override
	public final void onInfoWindowClick(Marker m) {
	    Annotation tag = (Annotation) m.getTag();
	    
	    if (tag != null && tag.extra.length() > 10) {
			if (tag.category == 128) {
				// Url action
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tag.extra)));
				overridePendingTransition(R.anim.fade_in, R.anim.hold);
			
				logBrowserEvent(StringUtils.combine(tag.label, StringUtils.fromUrl(tag.extra)), tag.title);
			} else {
			    // Launch web view
			    Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
			    i.putExtra("dk.jaldedex.title", m.getTitle());
			    i.putExtra("dk.jaldedex.url_string", tag.extra);
			    startActivity(i);
			
				overridePendingTransition(R.anim.fade_in, R.anim.hold);
			}
	    }
	}
	
	/**
	 * When reset is true, or when the annotation count no longer matches the marker array, all
	 * markers are rebuilt. Otherwise the existing markers are moved and re-labelled in place. An
	 * empty annotation list leaves any existing markers on the map.
	 */
	public void refreshRouteMarkers(boolean reset) throws IOException {
		if (reset && routeMarkers != null) {
			for (Marker marker : routeMarkers) {
				marker.remove();
			}
			routeMarkers = null;
		}
    	List<Annotation> annotations = routeData.getAnnotations(flags, selectedRoute);
    	if (annotations.size() > 0) {
    		if (routeMarkers != null && annotations.size() != routeMarkers.length) {
    			for (Marker marker : routeMarkers) {
    				marker.remove();
    			}
    			routeMarkers = null;
    		}
    		if (routeMarkers == null) {
	        	routeMarkers = new Marker[annotations.size()];
	        	for (int i = 0; i < annotations.size(); i++) {
	        		Annotation tag = annotations.get(i);
	        		BitmapDescriptor icon;
	        		// Category 4 is a time timer, 2 a distance timer
	        		switch(tag.category) {
	        			case 4:
	        				icon = createMarkerIcon(R.drawable.map_pin_time_empty, tag.finishTime);
	        				break;
	        			case 2:
	        				icon = createMarkerIcon(R.drawable.map_pin_dist_empty, tag.finishTime);
	        				break;
        				default:
        					icon = BitmapDescriptorFactory.fromResource(routeData.getMarkerIcon(tag.category));
	        		}
        			
	        		Marker newMarker;
	        		// Timer pins are anchored three quarters down rather than at the bottom
	        		// center, so that point sits on the position.
	        		if (tag.category == 2 || tag.category == 4) {
	        			MarkerOptions crossHair = new MarkerOptions()
		        			.position(tag.position)
				        	.anchor(0.5f, 0.75f);
	        			crossHair.title(tag.title);
	        			crossHair.snippet(tag.subtitle);
	        			crossHair.icon(icon);
	        			
	        			newMarker = map.addMarker(crossHair);
	        			       
	        		} else {
	        			MarkerOptions markerOptions = new MarkerOptions()
	        				.position(tag.position);
	        			markerOptions.title(tag.title);
	        			markerOptions.snippet(tag.subtitle);
	        			markerOptions.icon(icon);

	        			newMarker = map.addMarker(markerOptions);
	        		}
	        		// The annotation is stored on the marker, so the click handlers can read its
	        		// category, label and extra.
	        		newMarker.setTag((Object) tag);
	        		
	        		routeMarkers[i] = newMarker;
	        	}
    		} else {
	        	for (int i = 0; i < annotations.size(); i++) {
	        		Annotation tag = annotations.get(i);
	        		Marker marker = routeMarkers[i];
	        		// Updates use getAdjustedPosition, whereas newly created markers use position.
	        		marker.setPosition(tag.getAdjustedPosition());
	        		marker.setSnippet(tag.subtitle);
	        		// Hiding and reshowing an open info window makes it show the new snippet.
	        		if (marker.isInfoWindowShown()) {
	        			marker.hideInfoWindow();
	        			marker.showInfoWindow();
	        		}
	        	}
    		}
    	}
	}
	
	/**
	 * Setting the current mode again does nothing. locationMode still holds the old mode inside
	 * the switch, so the ON and FOLLOW case reacts to the mode being left: it starts updates when
	 * leaving OFF and stops updates, sensors and timer when leaving COMPASS.
	 */
	public final void setLocationMode(int mode) {
    	if (mode == locationMode) {
    		return;
    	}
        
    	ImageButton locationButton;
    	        
        // Update location button when GPS changes
        flags = flags | 0x10;
        
        switch (mode) {
        	case MODE_OFF:
            	// flags was just ORed with 0x10, so subtracting 0x10 clears exactly that bit.
            	flags -= 0x10;
        		stopLocationUpdates();
    			unregisterSensors();
    			cancelRefreshTimer();
            	locationButton = (ImageButton)findViewById(R.id.user_location_button);
        		locationButton.setImageResource(R.drawable.map_location_off);
        		break;
        		
        	case MODE_ON:
        	case MODE_FOLLOW:
        		if (locationMode == MODE_OFF) {
        			startLocationUpdates(true);
        		}
        		if (locationMode == MODE_COMPASS) {
        			stopLocationUpdates();
        			unregisterSensors();
        			cancelRefreshTimer();
        		}
            	locationButton = (ImageButton)findViewById(R.id.user_location_button);
        		locationButton.setImageResource(R.drawable.map_location_on);
        		break;
        		
        	case MODE_COMPASS:
        		didRequestLocationPermission();
		    	startRefreshTimer();
		    	updateCameraBearing(azimuth);
                locationButton = (ImageButton)findViewById(R.id.user_location_button);
        		locationButton.setImageResource(R.drawable.map_location_compass);
        		break;
        }
        
        // The mode is stored before the marker is redrawn, so clearLocationMarker picks the icon
        // for the new mode.
        locationMode = mode;
    	clearLocationMarker();
	}
	
	/**
	 * Draws white bold centered text on a mutable copy of the pin; a Canvas needs a mutable
	 * bitmap. 0 draws "S". A value equal to the session count or to the last checkpoint's maxOrder
	 * draws the finish label, and so do 42195 and 1609. 21097 draws "H". Any other value draws
	 * value/1000: 5000 gives "5" at x 11 dp, and 25000 gives "25" at x 12 dp.
	 */
	public final BitmapDescriptor createMarkerIcon(int drawableId, int minutes) {
		Resources resources = this.getResources();
		Bitmap drawableBitmap = BitmapFactory.decodeResource(resources, drawableId);
		drawableBitmap = drawableBitmap.copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Align.CENTER);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paint.setTextSize(dpToPx(10));

		int raceEntranceTime = App.getSessionCount();
		
		Canvas canvas = new Canvas(drawableBitmap);

		if (minutes == 0) {
			canvas.drawText("S", dpToPx(11), dpToPx(15), paint);
		} else if (minutes == raceEntranceTime ||
				(routeData.getLastCheckpoint() != null && minutes == routeData.getLastCheckpoint().maxOrder)) {
			canvas.drawText(getResources().getString(R.string.map_marker_finish), dpToPx(11), dpToPx(15), paint);
		} else if (minutes == 42195 || minutes == 1609) {
			canvas.drawText(getResources().getString(R.string.map_marker_finish), dpToPx(11), dpToPx(15), paint);
		} else if (minutes == 21097) {
			canvas.drawText("H", dpToPx(11), dpToPx(15), paint);
		} else if (minutes / 1000 > 19) {
			canvas.drawText(String.valueOf(minutes / 1000), dpToPx(12), dpToPx(15), paint);			
		} else {
			canvas.drawText(String.valueOf(minutes / 1000), dpToPx(11), dpToPx(15), paint);
		}
		return BitmapDescriptorFactory.fromBitmap(drawableBitmap); 
	}
	
	/**
	 * Returns early when no markers exist. Here fit selects an animated move rather than an
	 * instant one.
	 */
	public final void fitCameraToRoute(boolean fit) {
		if (routeMarkers == null) {
			return;
		}
		try {
			// Zoom to route
			if (!isFollowingLocation() && routeMarkers.length == 1) {
				Marker marker = routeMarkers[0];
				if (marker != null) {
				    CameraPosition.Builder posBuilder = CameraPosition.builder(map.getCameraPosition());
				    posBuilder.target(marker.getPosition());
				    posBuilder.bearing(0.0f);
				    posBuilder.zoom(17.0f);
				    CameraPosition pos = posBuilder.build();
			    	if (fit) {
			    		map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
			    	} else {
		    			map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));			        		
			    	}
				}
				return;
			}
			   	
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			for (Marker marker : routeMarkers) {
				if (marker != null) {
					builder.include(marker.getPosition());
				}
			}
			if (isFollowingLocation()) {
				builder.include(locationMarker.getPosition());
			}
			
			LatLngBounds routeBounds = builder.build();
			
			double latDiff = routeBounds.northeast.latitude - routeBounds.southwest.latitude;
			float minDiff = 0.002f; // minimum latitude span
			// Widens the bounds to a latitude span of at least 0.002, split evenly. For example, a
			// span of 0.0008 is extended by 0.0006 north and 0.0006 south.
			if (latDiff < minDiff) {
				LatLng routeNE = new LatLng(routeBounds.northeast.latitude + (0.5 * (minDiff - latDiff)), routeBounds.northeast.longitude);
				LatLng routeSW = new LatLng(routeBounds.southwest.latitude - (0.5 * (minDiff - latDiff)), routeBounds.southwest.longitude);
				builder.include(routeNE);
				builder.include(routeSW);
				routeBounds = builder.build();
			}
	        
			builder.include(new LatLng(
							routeBounds.northeast.latitude + ((routeBounds.northeast.latitude - routeBounds.southwest.latitude) * 0.05f), 
							routeBounds.northeast.longitude));

			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(20));
            		
	    	if (fit) {
	    		map.animateCamera(cu);
	    	} else {
	    		map.moveCamera(cu);
	    	}
		} catch (IllegalStateException e) {
			// This happens when loading routes before map is fully loaded
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			    @Override
			    public final void onMapLoaded() {
			    	fitCameraToRoute(fit);
			    	map.setOnMapLoadedCallback((GoogleMap.OnMapLoadedCallback) null);
			    }
			});
		}
	}
}
