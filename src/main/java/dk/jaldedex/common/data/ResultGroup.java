/*
 * Groups three lists of config fields (entries, categories and results) under a title and
 * subtitle, and passes them through an Android Parcel. The reading constructor takes the title,
 * the subtitle and then the three lists in the order writeToParcel writes them. Adding a field
 * therefore means changing both methods at the same position.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ResultGroup implements Parcelable {

	public List<ConfigField> entries = new ArrayList<ConfigField>();
	public List<ConfigField> categories = new ArrayList<ConfigField>();
	public List<ConfigField> results = new ArrayList<ConfigField>();

	public String title = "";
	public String subtitle = "";

	protected ResultGroup() {}

	/**
	 * Parcel.readList appends to the list it is given, so the fields start as empty lists and not
	 * as null.
	 */
	public ResultGroup(Parcel in) {
		title = in.readString();
		subtitle = in.readString();
		in.readList(entries, ConfigField.class.getClassLoader());
		in.readList(categories, ConfigField.class.getClassLoader());
		in.readList(results, ConfigField.class.getClassLoader());
	}

	public static final Creator<ResultGroup> CREATOR = new Creator<ResultGroup>() {
		@Override
		public ResultGroup createFromParcel(Parcel in) {
			return new ResultGroup(in);
		}

		@Override
		public ResultGroup[] newArray(int size) {
			return new ResultGroup[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeList(entries);
		dest.writeList(categories);
		dest.writeList(results);
	}
}
