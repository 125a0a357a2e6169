package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named count: a PreTime of the results XML holds its Id as text and its TimeOfDay (seconds) as
 * count.
 */
public class NamedCount implements Parcelable {

	public String text = "";
	public int count = 0;

	public NamedCount() {}

	public NamedCount(Parcel in) {
		text = in.readString();
		count = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeInt(count);
	}

	public static final Creator<NamedCount> CREATOR = new Creator<NamedCount>() {
		@Override
		public NamedCount createFromParcel(Parcel in) {
			return new NamedCount(in);
		}

		@Override
		public NamedCount[] newArray(int size) {
			return new NamedCount[size];
		}
	};
}
