/*
 * Holds a named group of Split members and MapPoint labels with position, sort key, time span in
 * milliseconds, rating and an enabled flag, and copies it through an Android Parcel. Write and
 * read order must match: name, position, sortKey, three longs, rating, enabled, then members. size
 * and labels are not written, so a restored group has size 0 and no labels.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PostGroup implements Parcelable {
	String name = "";
	public int position = 0;
	int sortKey = 0;
	public int size = 0;
	public long startMillis = 0;
	public long endMillis = 0;
	public long updatedMillis = 0;
	public double rating = 0;
	public boolean enabled = false; 
	List<Split> members = new ArrayList<Split>();
	List<MapPoint> labels = new ArrayList<MapPoint>();
	
	public PostGroup() {
	}
	
	/**
	 * Null members are ignored, so members never holds null.
	 */
	public final void addMember(Split member) {
		if(member != null)
			members.add(member);
	}
	
	/**
	 * The check is on the list, not the point, so a null label is still added.
	 */
	public final void addGpsPoint(MapPoint label) {
		if(labels != null)
			labels.add(label);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public PostGroup(Parcel in) {
		name = in.readString();
		position = in.readInt();
		sortKey = in.readInt();
		startMillis = in.readLong();
		endMillis = in.readLong();
		updatedMillis = in.readLong();
		rating = in.readDouble();
		// The flag travels as a one-element boolean array; the reader passes an array of the same
		// length as the one written.
		boolean[] boolArray = new boolean[1];
		in.readBooleanArray(boolArray);
		enabled = boolArray[0];
		// readList appends into the list created by the field initializer, which starts empty.
		in.readList(members, Split.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(position);
		dest.writeInt(sortKey);
		dest.writeLong(startMillis);
		dest.writeLong(endMillis);
		dest.writeLong(updatedMillis);
		dest.writeDouble(rating);
		boolean[] boolArray = new boolean[1];
		boolArray[0] = enabled;
		dest.writeBooleanArray(boolArray);
		dest.writeList(members);
	}
	public static final Parcelable.Creator<PostGroup> CREATOR = new Parcelable.Creator() {
		
		@Override
		public Object createFromParcel(Parcel source) {
			return new PostGroup(source);
		}
		
		@Override
		public Object[] newArray(int size) {
			return new PostGroup[size];
		}
	};

}
