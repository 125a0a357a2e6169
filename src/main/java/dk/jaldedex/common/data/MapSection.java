package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A section of a race map (a MapSection of the event XML): the route from minOrder to maxOrder
 * metres, the annotation flags it shows and its name.
 */
public class MapSection implements Parcelable {

	public int minOrder = 0;			// StartDistance
	public int maxOrder = 0;			// EndDistance
	public int flagMask = 0;			// SectionMap
	public String name = "";			// SectionTitle

	public MapSection() {}

	public MapSection(Parcel in) {
		minOrder = in.readInt();
		maxOrder = in.readInt();
		flagMask = in.readInt();
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(minOrder);
		dest.writeInt(maxOrder);
		dest.writeInt(flagMask);
		dest.writeString(name);
	}

	public static final Creator<MapSection> CREATOR = new Creator<MapSection>() {
		@Override
		public MapSection createFromParcel(Parcel in) {
			return new MapSection(in);
		}

		@Override
		public MapSection[] newArray(int size) {
			return new MapSection[size];
		}
	};
}
