/*
 * Describes one leg of a course between two stops and can be passed between components as a
 * Parcelable. Duration and end time are worked out lazily from the parent course's rankings for
 * the from and to stops, then cached. Only the strings, the cached numbers and details travel
 * through a parcel; parent does not.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Journey implements Parcelable {
	public Course parent = null;
	public String name = "";
	public String code = "";
	
	String lineName = "";
	String direction = "";
	String fromStop = "";
	String toStop = "";
	
	public RaceData details = new RaceData();
	
	/**
	 * Zero marks a value not yet computed, so a leg whose real result is 0 is recomputed on each
	 * call.
	 */
	private int duration = 0;
	private int endTime = 0;	
	
	/**
	 * The parcel constructor leaves parent null, so getDuration and getEndTime then return only the
	 * cached value.
	 */
	protected Journey() {}
	
	protected Journey(Course parent) {
		this.parent = parent;
	}
	
	/**
	 * Duration is the to-stop ranking distance minus the from-stop one, or the to-stop distance
	 * alone if the from stop has no ranking; 300 and 120 give 180. With no to-stop ranking it
	 * stays 0.
	 */
	public int getDuration() {
		if (duration == 0 && parent != null) {
			Ranking fromRank = parent.findRanking(fromStop);
			Ranking toRank = parent.findRanking(toStop);
			
			if (toRank != null) {
				if (fromRank != null)
					duration = toRank.distance - fromRank.distance;
				else
					duration = toRank.distance;
			}
		}
		
		return duration;
	} 
	
	/**
	 * The to-stop ranking's distance, cached like duration.
	 */
	public int getEndTime() {
		if (endTime == 0 && parent != null) {
			Ranking toRank = parent.findRanking(toStop);
			
			if (toRank != null)
				endTime = toRank.distance;
		}
		
		return endTime;
	}	
	
	// START parcel implementation
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later field.
	 */
	public Journey(Parcel src) {
		name = src.readString();
		code = src.readString();
		lineName = src.readString();
		direction = src.readString();
		fromStop = src.readString();
		toStop = src.readString();
		
		duration = src.readInt();
		endTime = src.readInt();
		
		details = src.readParcelable(RaceData.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(code);
		dest.writeString(lineName);
		dest.writeString(direction);
		dest.writeString(fromStop);
		dest.writeString(toStop);
		
		dest.writeInt(duration);
		dest.writeInt(endTime);
		
		dest.writeParcelable(details, 0);
	}
	
	public static final Creator<Journey> CREATOR = new Creator<Journey>() {

		@Override
		public Journey createFromParcel(Parcel src) {
			return new Journey(src);
		}

		@Override
		public Journey[] newArray(int size) {
			return new Journey[size];
		}
	};
	// END parcel implementation
}
