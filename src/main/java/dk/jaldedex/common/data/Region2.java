package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Region2 data.
 */
public class Region2 implements Parcelable, Serializable {

    /** id/name */
    public String id = "";
    /** title */
    String title = "";
    /** country code */
    String countryCode = "";
    /** latitude */
    double latitude = 0;
    /** longitude */
    double longitude = 0;
    private int reserved1 = 0;
    /** radius */
    public int radius = 0;
    private int reserved2 = 0;
    /**
     * timestamp
     */
    long lastUpdated = 0;

    public boolean selected = false;
    public boolean active = false;
    
    /**
     * Default constructor.
     */
    public Region2() {

    }

    /**
     * Deserializing constructor.
     * @param in Parcel reference
     */
    public Region2(Parcel in) {
        id = in.readString();
        title = in.readString();
        countryCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        reserved1 = in.readInt();
        radius = in.readInt();
        reserved2 = in.readInt();
        lastUpdated = in.readLong();
        boolean[] bools = {false, false};
        in.readBooleanArray(bools);
        selected = bools[0];
        active = bools[1];
    }

    /**
     * Region to map coordinate.
     * @return map coordinate object.
     */
    public final LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Cache key for objects based on this region.
     * @return id and timestamp joined by a dot.
     */
    public final String cacheKey() {
        return String.format("%s.%d", id, lastUpdated);
    }
    
    /**
     * Implement Parcelable.
     * @return zero, not used
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Implement Parcelable.
     * @param dest package container
     * @param flags ignored
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(countryCode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(reserved1);
        dest.writeInt(radius);
        dest.writeInt(reserved2);
        dest.writeLong(lastUpdated);
        boolean[] bools = {selected, active};
        dest.writeBooleanArray(bools);
    }
    
   /**
    * Required by Parcelable.
    */
    public static final Parcelable.Creator<Region2> CREATOR = new Parcelable.Creator<Region2>() {

        public Region2 createFromParcel(Parcel in) {
            return new Region2(in);
        }

        public Region2[] newArray(int size) {
            return new Region2[size];
        }
    };

}
