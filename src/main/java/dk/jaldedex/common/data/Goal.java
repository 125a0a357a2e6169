package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A race record of an event (a RaceRecord element of the event XML): a runner of the given gender,
 * and nation when one is set, who finishes within recordTime plus the allowed delay is on record
 * pace. Times are in seconds.
 */
public class Goal implements Parcelable {

	public String title = "";
	public String longTitle = "";
	public String gender = "";
	public String nation = "";
	public String nationCode = "";
	public String time = "";			// RRTime as given, for display
	public int recordTime = 0;			// RRTime in seconds
	public int maxDelay = 0;			// allowed delay
	public int maxDelayFg = 0;			// allowed delay of a front runner

	public Goal() {}

	public Goal(Parcel in) {
		title = in.readString();
		longTitle = in.readString();
		gender = in.readString();
		nation = in.readString();
		nationCode = in.readString();
		time = in.readString();
		recordTime = in.readInt();
		maxDelay = in.readInt();
		maxDelayFg = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(longTitle);
		dest.writeString(gender);
		dest.writeString(nation);
		dest.writeString(nationCode);
		dest.writeString(time);
		dest.writeInt(recordTime);
		dest.writeInt(maxDelay);
		dest.writeInt(maxDelayFg);
	}

	public static final Creator<Goal> CREATOR = new Creator<Goal>() {
		@Override
		public Goal createFromParcel(Parcel in) {
			return new Goal(in);
		}

		@Override
		public Goal[] newArray(int size) {
			return new Goal[size];
		}
	};
}
