/*
 * Holds the beacons and distance regions of one event, plus a timestamp, and moves them through an
 * Android Parcel. Reading a parcel restores the beacon list, then the distance list, then gives
 * each beacon the distance whose id matches its regionId, then reads the timestamp. Lookups scan
 * the lists in order and return the first match or null.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Region;

public final class EventData implements Parcelable, Serializable {
    public List<BeaconData> beacons = new ArrayList<>();
    public List<Region2> distances = new ArrayList<>();
    long lastUpdated = 0;


    public EventData() {
    }


    public EventData(Parcel in) {
        readFromParcel(in);
    }


    /**
     * The read order must mirror writeToParcel exactly: beacon list, distance list, then the long.
     * Linking has to come after the distances are read, because findDistance searches that list.
     */
    private void readFromParcel(Parcel in) {
        // Load beacons
        in.readList(beacons, BeaconData.class.getClassLoader());
        // Load distances
        in.readList(distances, Region2.class.getClassLoader());
        // Now hook up the related distances in beacons
        for(BeaconData beacon : beacons) {
            // Stays null when no distance id equals the beacon's regionId, ignoring case.
            beacon.status = findDistance(beacon.regionId);
        }

        lastUpdated = in.readLong();
    }


    /**
     * Matches the region's second and third identifiers against major and minor. Any exception
     * thrown while reading them is swallowed, so the result is null, the same as no match.
     */
    public BeaconData findBeacon(Region region) {
        try {
            for (BeaconData beacon : beacons) {
                if (region.getId2().toInt() == beacon.major
                    && region.getId3().toInt() == beacon.minor)
                    return beacon;
            }
        } catch(Exception e) { }
        return null;
    }


    public Region2 findDistance(String title) {
        for (Region2 distance : distances) {
            if (distance.id.equalsIgnoreCase(title))
                return distance;
        }

        return null;
    }


    /**
     * Like findDistance, but it compares against each region's cacheKey() instead of its id.
     */
    public Region2 findDistanceById(String id) {
        for (Region2 distance : distances) {
            if (distance.cacheKey().equalsIgnoreCase(id))
                return distance;
        }

        return null;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes the same three values in the order readFromParcel expects.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(beacons);
        out.writeList(distances);
        out.writeLong(lastUpdated);
    }


    public static final Parcelable.Creator<EventData> CREATOR
        = new Parcelable.Creator<EventData>() {
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };
}
