/*
 * Holds one event's date parts, title, description, location, calendar, start and end dates and
 * time zone, and copies them through an Android Parcel. writeToParcel and the Parcel constructor
 * must keep the same order: five ints, three strings, then four objects through
 * writeValue/readValue. Any field added to one side must be added to the other at the same
 * position, or every later read shifts. setTimeZoneOffset turns a minute offset into the stored
 * SimpleTimeZone.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public final class EventInfo2 implements Parcelable {
	Date startDate;
	public int year = 0;
	public int month = 0;
	public int day = 0;
	public int hour = 0;
	int minute = 0;
	public String title = "";
	public String description = "";
	private String location = "";
	public Calendar calendar = null;
	public Date endDate = null;
	SimpleTimeZone timeZone = null;
	public Participant venue = null;
	public Event organizer = null;
	
	public EventInfo2() {
		startDate = null;
		endDate = null;
	}
	
	/**
	 * Builds a GMT id and a SimpleTimeZone whose raw offset is mins * 60000 ms; for example -90
	 * gives "GMT-01:30" with -5400000 ms, 330 gives "GMT+05:30", and 0 gives plain "GMT".
	 */
	public void setTimeZoneOffset(int mins) {
		String id;
		if(mins < 0)
			id = String.format("GMT-%02d:%02d", -mins / 60, -mins % 60);
		else if(mins > 0)
			id = String.format("GMT+%02d:%02d", mins / 60, mins % 60);
		else
			id = "GMT";
		timeZone = new SimpleTimeZone(mins * 60000, id);
		new StringBuilder("EventTimeZone: ").append(timeZone.getDisplayName()).append(" // ").append(id);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
		dest.writeInt(hour);
		dest.writeInt(minute);
		
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(location);
		
		// writeValue records a type tag with each object, so a null calendar, date or time zone
		// reads back as null.
		dest.writeValue(calendar);
		dest.writeValue(startDate);
		dest.writeValue(endDate);
		dest.writeValue(timeZone);
	}
	
	public static final Parcelable.Creator<EventInfo2> CREATOR = new Parcelable.Creator() {         
		@Override
		public Object createFromParcel(Parcel source) {             
			return new EventInfo2(source);          
		}                  
		@Override         
		public Object[] newArray(int size) {             
			return new EventInfo2[size];         
		}     
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel wrote them; the cast on each readValue
	 * result fails if the order drifts.
	 */
	public EventInfo2(Parcel in) {
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
		hour = in.readInt();
		minute = in.readInt();
		
		title = in.readString();
		description = in.readString();
		location = in.readString();
		
		calendar = (Calendar)in.readValue(Calendar.class.getClassLoader());
		startDate = (Date)in.readValue(Date.class.getClassLoader());
		endDate = (Date)in.readValue(Date.class.getClassLoader());
		timeZone = (SimpleTimeZone)in.readValue(SimpleTimeZone.class.getClassLoader());
		
		// venue and organizer are not parcelled and are always null after restoring.
		venue = null;
		organizer = null;
	}
}
