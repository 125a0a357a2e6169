package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One column of a result list layout (a Field of the LeaderBoard, Search or Favourites
 * configuration): data is a template of [TAGS] filled by Participant.applyTemplate, align a
 * Gravity value and width a width in dp, 0 for auto.
 */
public class ConfigField implements Parcelable {

	public int id = 0;
	public String data = "";
	public int align = 0;
	public int width = 0;

	public ConfigField() {}

	public ConfigField(Parcel in) {
		id = in.readInt();
		data = in.readString();
		align = in.readInt();
		width = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(data);
		dest.writeInt(align);
		dest.writeInt(width);
	}

	public static final Creator<ConfigField> CREATOR = new Creator<ConfigField>() {
		@Override
		public ConfigField createFromParcel(Parcel in) {
			return new ConfigField(in);
		}

		@Override
		public ConfigField[] newArray(int size) {
			return new ConfigField[size];
		}
	};
}
