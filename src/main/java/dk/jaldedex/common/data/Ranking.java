package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A timing point of a course (a Time element inside a Distance of the event XML): its code, the
 * segment it belongs to, its name and its distance from the start in metres.
 */
public class Ranking implements Parcelable {

	public String splitName = "";		// Id
	public String segment = "";
	public String name = "";			// Title
	public int distance = 0;			// Length

	public Ranking() {}

	public Ranking(Parcel in) {
		splitName = in.readString();
		segment = in.readString();
		name = in.readString();
		distance = in.readInt();
	}

	/**
	 * The value of the results API's time parameter, which selects this timing point.
	 */
	public final String getTimeParam() {
		return splitName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(splitName);
		dest.writeString(segment);
		dest.writeString(name);
		dest.writeInt(distance);
	}

	public static final Creator<Ranking> CREATOR = new Creator<Ranking>() {
		@Override
		public Ranking createFromParcel(Parcel in) {
			return new Ranking(in);
		}

		@Override
		public Ranking[] newArray(int size) {
			return new Ranking[size];
		}
	};
}
