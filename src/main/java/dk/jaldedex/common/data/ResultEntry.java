package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video stream of an event (a Record of the videostreams XML). The stream covers the timing
 * point timingPoint ("Finish", "Time" + split id or "PreTime" + id) for race times from timeFrom
 * to timeTo; it plays from httpServer + url. Times are in seconds.
 */
public class ResultEntry implements Parcelable {

	public String id = "";
	public String distanceId = "";
	public String title = "";
	public String timingPoint = "";		// ResultsField
	public String url = "";
	public String httpServer = "";
	public int timeFrom = 0;
	public int timeTo = 0;
	public int duration = 0;
	public int offset = 0;

	public ResultEntry() {}

	public ResultEntry(Parcel in) {
		id = in.readString();
		distanceId = in.readString();
		title = in.readString();
		timingPoint = in.readString();
		url = in.readString();
		httpServer = in.readString();
		timeFrom = in.readInt();
		timeTo = in.readInt();
		duration = in.readInt();
		offset = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(distanceId);
		dest.writeString(title);
		dest.writeString(timingPoint);
		dest.writeString(url);
		dest.writeString(httpServer);
		dest.writeInt(timeFrom);
		dest.writeInt(timeTo);
		dest.writeInt(duration);
		dest.writeInt(offset);
	}

	public static final Creator<ResultEntry> CREATOR = new Creator<ResultEntry>() {
		@Override
		public ResultEntry createFromParcel(Parcel in) {
			return new ResultEntry(in);
		}

		@Override
		public ResultEntry[] newArray(int size) {
			return new ResultEntry[size];
		}
	};
}
