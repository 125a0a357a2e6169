/*
 * Holds one course of an event (start and end times, code, label, split legs, rankings and two
 * lists of result columns) and copies it through an Android Parcel. writeToParcel and the reading
 * constructor handle fields in the same fixed order, so both must change together. The event back
 * reference and the cached split count are not parceled: Event restores the reference after
 * reading, and the count is rebuilt on first use.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Course implements Parcelable {

	public Date startTime = null;
	public Date endTime = null;
	public String code = "";
	String label = "";

	public List<Journey> splits = new ArrayList<Journey>();
	public List<Ranking> rankings = new ArrayList<Ranking>();

	public List<ResultColumn> headers = new ArrayList<ResultColumn>();
	public List<ResultColumn> timeHeaders = new ArrayList<ResultColumn>();
	public int sortIndex = 0;

	private int splitCount = 0;

	Event event = null;

	public Course() {}

	protected Course(Event event) {
		this.event = event;
	}

	public Course(Parcel in) {
		startTime = (Date)in.readValue(Date.class.getClassLoader());
		endTime = (Date)in.readValue(Date.class.getClassLoader());
		code = in.readString();
		label = in.readString();
		in.readList(splits, Journey.class.getClassLoader());
		in.readList(rankings, Ranking.class.getClassLoader());
		in.readList(headers, ResultColumn.class.getClassLoader());
		in.readList(timeHeaders, ResultColumn.class.getClassLoader());
		sortIndex = in.readInt();
	}

	public static final Creator<Course> CREATOR = new Creator<Course>() {
		@Override
		public Course createFromParcel(Parcel in) {
			return new Course(in);
		}

		@Override
		public Course[] newArray(int size) {
			return new Course[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(startTime);
		dest.writeValue(endTime);
		dest.writeString(code);
		dest.writeString(label);
		dest.writeList(splits);
		dest.writeList(rankings);
		dest.writeList(headers);
		dest.writeList(timeHeaders);
		dest.writeInt(sortIndex);
	}

	/**
	 * Counts the splits with a positive duration and caches the total. A total of zero is
	 * recomputed on every call, and the cache is not reset if splits changes later.
	 */
	public final int countSplits() {
		if (splitCount == 0) {
			for (Journey lap : splits) {
				if (lap.getDuration() > 0)
					splitCount++;
			}
		}

		return splitCount;
	}

	public final Ranking findRanking(String code) {
		for (Ranking ranking : rankings) {
			if (ranking.splitName.equals(code))
				return ranking;
		}

		return null;
	}

	/**
	 * Returns the first split whose end time is at or after the given time. If none qualifies it
	 * falls back to the first split, and it returns null only for an empty list. With end times
	 * 300 and 600, time 450 gives the second split and time 900 gives the first.
	 */
	public final Journey findSplitAt(int time) {
		for (Journey split : splits) {
			if (split.getEndTime() >= time)
				return split;
		}

		return splits.size() > 0 ? splits.get(0) : null;
	}
}
