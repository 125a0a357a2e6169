/*
 * Describes one result column (label, title, column index and sort order) and passes it through an
 * Android Parcel. The owning course is written first with writeValue. The reading constructor
 * takes the fields back in the same order, so the two methods must stay in step.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultColumn implements Parcelable {

	private Course owner = null;

	public String label = "";
	String title = "", gender = "";
	int columnIndex, sortOrder;

	protected ResultColumn() {}

	/**
	 * The gender field is never written to or read from the parcel, so it is always empty after
	 * unparceling.
	 */
	public ResultColumn(Parcel in) {
		owner = (Course)in.readValue(Course.class.getClassLoader());
		label = in.readString();
		title = in.readString();
		columnIndex = in.readInt();
		sortOrder = in.readInt();
	}

	public static final Creator<ResultColumn> CREATOR = new Creator<ResultColumn>() {
		@Override
		public ResultColumn createFromParcel(Parcel in) {
			return new ResultColumn(in);
		}

		@Override
		public ResultColumn[] newArray(int size) {
			return new ResultColumn[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(owner);
		dest.writeString(label);
		dest.writeString(title);
		dest.writeInt(columnIndex);
		dest.writeInt(sortOrder);
	}
}
