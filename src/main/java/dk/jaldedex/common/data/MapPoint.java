/*
 * A waypoint of a route: an order number and a LatLng position, built from a split text record or
 * read from a parcel, and written to a parcel as order, latitude, longitude.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class MapPoint implements Parcelable {

    int order = 0;
    public LatLng position = null;

    protected MapPoint() {

    }

    public MapPoint(final Parcel in) {
        // Reads the fields in the order writeToParcel writes them.
        order = in.readInt();
        final double latitude = in.readDouble();
        final double longitude = in.readDouble();
        position = new LatLng(latitude, longitude);
    }

    /**
     * Set waypoint data from array
     *
     * @param data data array
     */
    public MapPoint(final String[] data) {

        // Fewer than four entries leave order 0 and position null; entry 2 is not read, so
        // {"55.6","12.5","x","7"} gives order 7 at (55.6, 12.5).
        if (data.length >= 4) {
            try {
                order = Integer.parseInt(data[3]);
                position = new LatLng(Double.parseDouble(data[0]), Double.parseDouble(data[1]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(order);
        // A null position is written as 0,0, so it comes back from the parcel as LatLng(0, 0), not
        // null.
        double latitude = 0.0;
        double longitude = 0.0;
        if (position != null) {
            latitude = position.latitude;
            longitude = position.longitude;
        }
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Parcelable.Creator<MapPoint> CREATOR =
            new Parcelable.Creator<MapPoint>() {

                @Override
                public MapPoint createFromParcel(final Parcel in) {
                    return new MapPoint(in);
                }

                @Override
                public MapPoint[] newArray(final int size) {
                    return new MapPoint[size];
                }
            };
}
