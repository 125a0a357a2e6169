package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One timing point of a result: a Time or EstimatedTime element of the results XML, or a split
 * the tracker estimates ahead of the runner. Times are in seconds, distances in metres.
 */
public class Split implements Parcelable {

	public String splitName = "";			// Id: the timing point code
	public String name = "";				// Segment
	public String distanceTitle = "";
	public int distance = 0;				// DistanceLength
	public int elapsedSeconds = 0;			// TimeRace: race time at this point
	public int duration = 0;				// TimeSplit: time since the previous point
	public int timeTrans = 0;
	public int timeSegment = 0;
	public int timeOfDay = 0;
	public double speed = 0;				// AvgSplit: a pace (s/km) or, with avgPrecision 2, km/h
	public double avgSegment = 0;
	public int avgPrecision = 0;			// 1 = pace read as h:mm:ss, 2 = decimal km/h
	public int rank = 0;					// TimeRaceRankDistance...
	public int rankGroup = 0;
	public int rankCategory = 0;
	public int rankClass = 0;
	public boolean estimated = false;

	public Split() {}

	// Texts of a split row on the participant page; a split the tracker estimates has its label in name.
	public String getDistanceText() {
		return distanceTitle.isEmpty() ? name : distanceTitle;
	}

	public String getRaceTimeText() {
		return RunSummary.formatTimeHms(elapsedSeconds);
	}

	public String getSplitTimeText() {
		return RunSummary.formatTimeHms(duration);
	}

	// km/h: AvgSplit is a pace (s/km) unless it was given as decimal km/h.
	public String getSpeedText() {
		return (avgPrecision == 2) ? String.format("%.2f", speed) : RunSummary.formatPace(speed);
	}

	// Header id of the tracker's split list: the splits of one Segment share a section.
	public int getSectionIndex() {
		return name.hashCode();
	}

	public Split(Parcel in) {
		splitName = in.readString();
		name = in.readString();
		distanceTitle = in.readString();
		distance = in.readInt();
		elapsedSeconds = in.readInt();
		duration = in.readInt();
		timeTrans = in.readInt();
		timeSegment = in.readInt();
		timeOfDay = in.readInt();
		speed = in.readDouble();
		avgSegment = in.readDouble();
		avgPrecision = in.readInt();
		rank = in.readInt();
		rankGroup = in.readInt();
		rankCategory = in.readInt();
		rankClass = in.readInt();
		estimated = in.readInt() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(splitName);
		dest.writeString(name);
		dest.writeString(distanceTitle);
		dest.writeInt(distance);
		dest.writeInt(elapsedSeconds);
		dest.writeInt(duration);
		dest.writeInt(timeTrans);
		dest.writeInt(timeSegment);
		dest.writeInt(timeOfDay);
		dest.writeDouble(speed);
		dest.writeDouble(avgSegment);
		dest.writeInt(avgPrecision);
		dest.writeInt(rank);
		dest.writeInt(rankGroup);
		dest.writeInt(rankCategory);
		dest.writeInt(rankClass);
		dest.writeInt(estimated ? 1 : 0);
	}

	public static final Creator<Split> CREATOR = new Creator<Split>() {
		@Override
		public Split createFromParcel(Parcel in) {
			return new Split(in);
		}

		@Override
		public Split[] newArray(int size) {
			return new Split[size];
		}
	};
}
