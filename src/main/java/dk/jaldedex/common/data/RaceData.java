package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.util.CsvReader;
import dk.jaldedex.common.util.StringUtils;

import dk.jaldedex.resources.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

// race map data: route, checkpoints, filters, annotations and image overlay;
// the route, annotation and relay lists are loaded from csv files on first use

public class RaceData  implements Parcelable {

    /**
     * Rebuilds a RaceData from a parcel written by writeToParcel below.
     */
    public static final Parcelable.Creator<RaceData> CREATOR = new Parcelable.Creator<RaceData>() {
        public RaceData createFromParcel(Parcel in) {
            return new RaceData(in);
        }

        public RaceData[] newArray(int size) {
            return new RaceData[size];
        }
    };

	// map pin drawable for a category bit; 0 for unknown categories
    public static int getMapPinRes(int category, boolean isHeader) {
        // Only single-bit values match a case, so a combined mask or an unlisted bit gives 0.
        int r = 0;
        switch(category) {
            case 2:
                r = (isHeader) ? R.drawable.map_pin_dist : R.drawable.map_pin_dist_empty;
                break;
            case 4:
                r = (isHeader) ? R.drawable.map_pin_time : R.drawable.map_pin_time_empty;
                break;
            case 32:
                r = (isHeader) ? R.drawable.map_pin_fav : R.drawable.map_pin_fav_empty;
                break;
            case 64:
                // The non-header variant reuses the fav empty pin, not a top pin.
                r = (isHeader) ? R.drawable.map_pin_top : R.drawable.map_pin_fav_empty;
                break;
            case 128:
                r = R.drawable.map_pin7;
                break;
            case 256:
                r = R.drawable.map_pin8;
                break;
            case 512:
                r = R.drawable.map_pin9;
                break;
            case 1024:
                r = R.drawable.map_pin10;
                break;
            case 2048:
                r = R.drawable.map_pin11;
                break;
            case 4096:
                r = R.drawable.map_pin12;
                break;
            case 8192:
                r = R.drawable.map_pin13;
                break;
            case 16384:
                r = R.drawable.map_pin14;
                break;
            case 32768:
                r = R.drawable.map_pin15;
                break;
            case 65536:
                r = R.drawable.map_pin16;
                break;
            case 131072:
                r = R.drawable.map_pin17;
                break;
            case 262144:
                r = R.drawable.map_pin18;
                break;
            case 524288:
                r = R.drawable.map_pin19;
                break;
            case 1048576:
                r = R.drawable.map_pin20;
                break;
            case 2097152:
                r = R.drawable.map_pin21;
                break;
            case 4194304:
                r = R.drawable.map_pin22;
                break;
            case 8388608:
                r = R.drawable.map_pin23;
                break;
            case 16777216:
                r = R.drawable.map_pin24;
                break;
            case 33554432:
                r = R.drawable.map_pin25;
                break;
        }
        return r;
    }

	public static LatLng getPointLatLng(Participant runner) {
		return runner.result.settings.position;
	}

	// annotations for the runners on the given course whose current split equals the given split
	public static List<Annotation> findAnnotations(Course course, Journey split, final RaceTracker results) {
		List<Annotation> points = new ArrayList<>();

		if (results == null)
			return points;

		for (Participant runner : results.runners) {
			// Runners whose note differs from the course code are skipped; a null note throws
			// here.
			if (!runner.note.equals(course.code))
				continue;

            // A result of kind 4 is placed at split 0, and any other kind at the split indexed by
            // its rank.
            Journey runnerSplit = course.findSplitAt((runner.result.getState() == 4) ? 0 : runner.result.getDistance());
			if (runnerSplit.equals(split)) {
				points.add(new Annotation(runner, getPointLatLng(runner)));
			}
		}

		return points;
	}

        public List<LatLng> points = new ArrayList<>();     // race area points
        private List<MapPoint> routeEntries = new ArrayList<>();     // the route points
        List<Annotation> annotations = new ArrayList<>();    // annotations loaded from the annotations file
        private List<Annotation> relays = new ArrayList<>();             // list of relay annotations
        public List<MapSection> checkpoints = new ArrayList<>(); // list of checkpoints
        public List<BitFlag> filters = new ArrayList<>(); // list of map filter names and bitflags (name, bit)
        public ImageOverlay overlay = null;                         // map image overlay definition
        public String name = "";						// race description
        String pinFieldName = "";	        // field name of drawable for pin icon
        String folder = "";         // folder name prefix for loading the csv files
        private LatLng northEast = null;		// bounding box northeast corner
        private LatLng southWest = null;		// bounding box southwest corner
        private int maxSequence = 0;			// maximum mappoint order number
        public boolean selected = false;    // selection state flag

	public RaceData() { /* default constructor */ }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or every later value
     * shifts.
     */
    public RaceData(Parcel in) {
        in.readList(checkpoints, MapSection.class.getClassLoader());
        in.readList(annotations, Annotation.class.getClassLoader());
        in.readList(filters, BitFlag.class.getClassLoader());
        in.readList(points, LatLng.class.getClassLoader());
        name = in.readString();
        folder = in.readString();
        pinFieldName = in.readString();
        overlay = (ImageOverlay) in.readValue(ImageOverlay.class.getClassLoader());
        // The selected flag travels as a one-element boolean array, so this array's length must
        // match the written one.
        boolean[] bv = {false};
        in.readBooleanArray(bv);
        selected = bv[0];
        // reset path point cache
        routeEntries = new ArrayList<>();
        northEast = null;
        southWest = null;
    }

	// get marker or cluster icon id from bit position
	public int getMarkerIcon(int category) {
		// first come first serve
		for (BitFlag f : filters) {
			// Filter bits are positions, so bit 3 matches category 8; the first matching filter
			// wins over the default pin.
			if ((1 << f.bit) == category)
				return f.getValue(false);
		}
        return getMapPinRes(category, false);
	}

	// get marker or cluster icon resource id
	public int getPinResId() {
		// The pin field name is looked up by reflection on R.drawable; an empty name or unknown
		// field gives 0.
		if (StringUtils.isEmpty(pinFieldName))
			return 0;
		try {
			Field field = R.drawable.class.getDeclaredField(pinFieldName);
			return field.getInt(field);
		} catch (Exception e) {
			return 0;
		}

	}

	// compute bitmask from filter selection state array
	public int computeMask(boolean[] selected) {
		// Starting from 0, the clear branch has no effect, so the mask is just the OR of the
		// selected filters. The selected array must not be longer than filters.
		int flagMask = 0;
		for (int ndx = 0; ndx < selected.length; ndx++) {
			if (selected[ndx])
				flagMask |= filters.get(ndx).getBitValue();
			else
				flagMask &= ~filters.get(ndx).getBitValue();
		}
		return flagMask;
	}

    // returns a list of annotations matching mask for checkpoint
	// - an empty list is returned if no points are found between minorder and maxorder
	public List<Annotation> getAnnotations(int flagMask, int checkpoint) {
		// load annotations once
		if (annotations.size() == 0) {
			// An empty list means not loaded yet, so a file with no valid rows is read again on
			// every call.
			try {
                String fileName = folder + "annotations.csv";
                InputStream source = AppConfig.openFile(App.getAppContext(), fileName);
                // A file from AppConfig takes precedence over the bundled asset of the same name.
                if (source == null)
                    source = App.getAppContext().getAssets().open(fileName);
				CsvReader parser = new CsvReader(new InputStreamReader(source));
				try {
				String[] items;
				while ((items = parser.readRecord()) != null)  {
					// Loading stops at the first record with fewer than 8 fields; later rows are
					// ignored.
					if (items.length < 8)
						break;
					Annotation point = new Annotation(items);
					annotations.add(point);
				}
				} finally { source.close(); }
			} catch  (IOException e) { /* we can't do anything about it here */ e.printStackTrace(); }
		}

		// With no checkpoint at that index, every order and every flag is accepted.
		int start = 0, i, finish = Integer.MAX_VALUE, flag = Integer.MAX_VALUE;
		// get active order range from current checkpoint
		if (checkpoint < checkpoints.size()) {
			MapSection cp = checkpoints.get(checkpoint);
			start = cp.minOrder;
			finish = cp.maxOrder;
			flag = cp.flagMask;
		}

		List<Annotation> points = new ArrayList<>();
		for (i = 0; i < annotations.size(); i++) {
			Annotation a = annotations.get(i);
			// An annotation is kept if its category is in the mask and it either has no flags and
			// a finishTime within the checkpoint range, or has flags sharing a bit with the
			// checkpoint flag mask.
			boolean set = (a.category & flagMask) > 0;
			// Unless ultimate tracking is on, distance pins (category 2) are dropped while the
			// time filter (4) is set if they lie on 5000 multiples or at 21097, 42195 or 1609.
			if ((set && a.flags == 0 && a.finishTime >= start && a.finishTime <= finish
                && (App.getResourceBoolean(R.bool.config_enableUltimateLiveTracking) || a.category != 2 ||
                    (flagMask & 4) == 0 || (a.finishTime <= 0 || a.finishTime % 5000 != 0) && a.finishTime != 21097 && a.finishTime != 42195 && a.finishTime != 1609)
			    || (set && (a.flags > 0) && ((a.flags & flag) > 0)))) {
				points.add(a);
			}
		}

		return points;
	}

	/**
	 * Replaces the race area points and recomputes the bounding box from them.
	 */
	public void setPointsAndBounds(List<LatLng> bounds) {
		points = bounds;
		// An empty list leaves the bounds at (0,0) for both corners.
		double maxNorth = 0, maxEast = 0, maxSouth = 0, maxWest = 0;
		boolean first = true;
		for(LatLng p : bounds) {
			if (first) {
				first = false;
				maxNorth = p.latitude;
				maxEast = p.longitude;
				maxSouth = p.latitude;
				maxWest = p.longitude;
				continue;
			}

			if (p.latitude > maxNorth)
				maxNorth = p.latitude;
			if (p.longitude > maxEast)
				maxEast = p.longitude;
			if (p.latitude < maxSouth)
				maxSouth = p.latitude;
			if (p.longitude < maxWest)
				maxWest = p.longitude;
		}
		northEast = new LatLng(maxNorth, maxEast);
		southWest = new LatLng(maxSouth, maxWest);
	}
	
	// marker filter query built from the filter selection state
	public String buildMarkerQuery(boolean[] selected) {
		// With filter bits 1 and 5 selected this gives "map_markers[1,5]".
		String query = "map_markers[";
		boolean first = true;
    	for (int ndx = 0; ndx < selected.length; ndx++) {
    		if (selected[ndx])
    			if (first) {
    				query += String.format("%d", filters.get(ndx).bit);
    				first = false;
    			} else
    				query += String.format(",%d", filters.get(ndx).bit);
    	}
    	return query + "]";
	}

	// checkpoint name array for distance selector
	public String[] getCheckpointNames() {
		String[] values = new String[checkpoints.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = checkpoints.get(i).name;
		}
		return values;
	}
	
	// flag selection state array for filter selector dialog
	public boolean[] getFlagStates(int category) {
		boolean[] values = new boolean[filters.size()];
		for (int i = 0; i < filters.size(); i++) {
			values[i] = (filters.get(i).getBitValue() & category) > 0;
		}
		return values;
	}

	// last checkpoint of this track record
	public MapSection getLastCheckpoint() {
		// Returns null when there are no checkpoints.
		if (checkpoints.size() > 0)
			return checkpoints.get(checkpoints.size()-1);
		else
			return null;
	}
	
	// returns the route points between the checkpoint's minorder and maxorder
	// the entries list is retained, to avoid the IO overhead
	// of re-reading it every time; re-creating the object forces the list to be reloaded
	public List<MapPoint> getPoints(int checkpoint) throws IOException {
		// load route points once
		if (routeEntries.size() == 0) {
			try {
                String fileName = folder + "route.csv";
                InputStream source = AppConfig.openFile(App.getAppContext(), fileName);
                // A missing asset is tolerated here, unlike annotations and relays, so the race
                // can have no route.
                if (source == null)
                try {
                    source = App.getAppContext().getAssets().open(fileName);
                } catch (FileNotFoundException e) {
                    source = null;
                }
			    if (source != null) {
                    CsvReader parser = new CsvReader(new InputStreamReader(source));
                    try {
                    String[] items;
                    boolean first = true;
                    double maxNorth = 0, maxEast = 0, maxSouth = 0, maxWest = 0;

                    while ((items = parser.readRecord()) != null) {
                        // Loading stops at the first record with fewer than 4 fields.
                        if (items.length < 4)
                            break;
                        MapPoint point = new MapPoint(items);
                        routeEntries.add(point);

                        if (first) {
                            first = false;
                            maxNorth = point.position.latitude;
                            maxEast = point.position.longitude;
                            maxSouth = point.position.latitude;
                            maxWest = point.position.longitude;
                            continue;
                        }

                        if (point.position.latitude > maxNorth)
                            maxNorth = point.position.latitude;
                        if (point.position.longitude > maxEast)
                            maxEast = point.position.longitude;
                        if (point.position.latitude < maxSouth)
                            maxSouth = point.position.latitude;
                        if (point.position.longitude < maxWest)
                            maxWest = point.position.longitude;
                    }

                    // update race bounding box
                    northEast = new LatLng(maxNorth, maxEast);
                    southWest = new LatLng(maxSouth, maxWest);

                    // Route points are taken to be in ascending order, so the last order is the
                    // maximum sequence.
                    if (routeEntries.size() > 0)
                        maxSequence = routeEntries.get(routeEntries.size() - 1).order;
                    App.setSessionCount(maxSequence);
                    } finally { source.close(); }
                }
			} catch  (IOException e) { /* we can't do anything about it here */ e.printStackTrace();}
		}
		int i;
		MapPoint p;
		// get active order range from current checkpoint
		int start = 0, finish = Integer.MAX_VALUE;
		if (checkpoint < checkpoints.size()) {
			MapSection cp = checkpoints.get(checkpoint);
			start = cp.minOrder;
			finish = cp.maxOrder;
		}

		// When the range covers the whole route the cached list itself is returned, so callers
		// must not modify it.
		if (start != 0 || finish < maxSequence) {
			List<MapPoint> points = new ArrayList<>();
			// copy relevant point range to points array
			if (routeEntries.size() > 0)
			for (i = 0; i < routeEntries.size(); i++) {
				p = routeEntries.get(i);
				// Relies on ascending order: the first point past finish ends the copy.
				if (p.order > finish)
					return points;
				if (p.order >= start)
					points.add(p);
			}
			return points;
		} else {
			return routeEntries;
		}
	}

	// filter name list array
	public String[] getFilterNames() {
		String[] values = new String[filters.size()];
		for (int i = 0; i < filters.size(); i++) {
			values[i] = filters.get(i).label;
		}
		return values;
	}

	// filter flag list array
	public int[] getFilterIds() {
		int[] values = new int[filters.size()];
		for (int i = 0; i < filters.size(); i++) {
			values[i] = filters.get(i).getValue(true);
		}
		return values;
	}

    // the relay list is loaded once and cached
	public List<Annotation> getRelays() {
		// Reloads on each call while the list is still empty.
		if (relays.size() == 0) {
			try {
                String fileName = folder + "stafet.csv";
                InputStream source = AppConfig.openFile(App.getAppContext(), fileName);
                if (source == null)
                    source = App.getAppContext().getAssets().open(fileName);
				CsvReader parser = new CsvReader(new InputStreamReader(source));
				try {
				String[] items;
				while ((items = parser.readRecord()) != null)  {
					// Relay rows must have exactly 3 fields; loading stops at the first row that
					// does not.
					if (items.length != 3)
						break;
					Annotation point = new Annotation(items);
					relays.add(point);
				}
				} finally { source.close(); }
			} catch  (IOException e) { /* we can't do anything about it here */ e.printStackTrace();}
		}
		return relays;
	}

    // parcel i/o methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the Parcel constructor above.
        dest.writeList(checkpoints);
        dest.writeList(annotations);
        dest.writeList(filters);
        dest.writeList(points);
        dest.writeString(name);
        dest.writeString(folder);
        dest.writeString(pinFieldName);
        dest.writeValue(overlay);
        boolean[] bv = {selected};
        dest.writeBooleanArray(bv);
    }
}
