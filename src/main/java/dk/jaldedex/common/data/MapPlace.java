/*
 * A Parcelable value object for one map place, carrying id, date, title, details, type and
 * location. writeToParcel and the Parcel constructor must use the same order, which puts date
 * after type, unlike the field declarations. The CREATOR rebuilds instances for Android to unpack
 * from a Parcel, for example when AppConfig reads its places list.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Map place.
 */
public class MapPlace implements Parcelable {

    public int id = 0;
    /** date */
    Date date = null;
    public String title = "";
    /** description */
    public String details = "";
    /** type */
    String type = "";
    /** geo coordinate */
    LatLng location = null;

    /**
     * Constructor.
     */
    public MapPlace() { }

    /**
     * Construction with deserialising.
     * @param in package
     */
    public MapPlace(Parcel in) {
        id = in.readInt();
        title = in.readString();
        details = in.readString();
        type = in.readString();
        // readValue returns null for a null written by writeValue, so a place without a date or
        // location comes back with null there.
        date = (Date) in.readValue(Date.class.getClassLoader());
        location = (LatLng) in.readValue(LatLng.class.getClassLoader());
    }

    /**
     * Implement Parcelable.
     * @return zero, not used.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Implement Parcelable.
     * @param dest package containter
     * @param flags ignored
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(details);
        dest.writeString(type);
        dest.writeValue(date);
        dest.writeValue(location);
    }

   /**
    * Required by Parcelable.
    */
    public static final Parcelable.Creator<MapPlace> CREATOR = new Parcelable.Creator<MapPlace>() {

        public MapPlace createFromParcel(Parcel in) {
            return new MapPlace(in);
        }

        public MapPlace[] newArray(int size) {
            return new MapPlace[size];
        }
    };
    
}
