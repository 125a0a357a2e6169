package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One home screen record (a Record of home.xml or of the apphomepage answer): a background image
 * and up to three text lines, each with its text size in dp.
 */
public class EventInfo implements Parcelable {

	public String recordType = "";
	public String imageUrl = "";		// BackgroundPath
	public String textLine1 = "";
	public String textLine2 = "";
	public String textLine3 = "";
	public int size1 = 0;
	public int size2 = 0;
	public int size3 = 0;

	public EventInfo() {}

	public EventInfo(Parcel in) {
		recordType = in.readString();
		imageUrl = in.readString();
		textLine1 = in.readString();
		textLine2 = in.readString();
		textLine3 = in.readString();
		size1 = in.readInt();
		size2 = in.readInt();
		size3 = in.readInt();
	}

	public final void setBackgroundPath(String path) {
		imageUrl = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(recordType);
		dest.writeString(imageUrl);
		dest.writeString(textLine1);
		dest.writeString(textLine2);
		dest.writeString(textLine3);
		dest.writeInt(size1);
		dest.writeInt(size2);
		dest.writeInt(size3);
	}

	public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
		@Override
		public EventInfo createFromParcel(Parcel in) {
			return new EventInfo(in);
		}

		@Override
		public EventInfo[] newArray(int size) {
			return new EventInfo[size];
		}
	};
}
