package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

// map image overlay
public class ImageOverlay implements Parcelable {
    public static final Parcelable.Creator<ImageOverlay> CREATOR = new Parcelable.Creator<ImageOverlay>() {
        public ImageOverlay createFromParcel(Parcel in) {
            return new ImageOverlay(in);
        }

        public ImageOverlay[] newArray(int size) {
            return new ImageOverlay[size];
        }
    };

    public String fileName = "";    // image file name without extension
    public LatLng topLeft = null;         // top left map position
    public LatLng bottomRight = null;     // bottom right map position

    public ImageOverlay() { /* default constructor */ }

    /**
     * Must read in the order writeToParcel writes.
     */
    public ImageOverlay(Parcel in) {
        fileName = in.readString();
        topLeft = (LatLng) in.readValue(LatLng.class.getClassLoader());
        bottomRight = (LatLng) in.readValue(LatLng.class.getClassLoader());
    }

    // image file name with png extension
    public String getImageFileName() {
        // "course" gives "course.png".
        return String.format("%s.png", fileName);
    }

    // parcel i/o methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeValue(topLeft);
        dest.writeValue(bottomRight);
    }
}
