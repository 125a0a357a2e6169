/*
 * Models one event with its descriptive text, dates, time zone, courses and settings, and moves it
 * through an Android Parcel together with its nested courses, columns and result group. After
 * reading, each course and each of its splits get their back references to this event and course
 * restored. The remaining methods turn this data into display lists for pickers and headers, and
 * into query strings for the results service, where list positions chosen by the caller map to
 * genders, course columns and rankings by fixed offsets. A course counts as active from its
 * rounded start and end seconds, shifted by timeOffset.
 */
package dk.jaldedex.common.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

public class Event implements Parcelable {

	public int eventId = 0;
	public int startMode = 0;
	public int groupId = 0;
	public String title = "", subtitle = "";
	String organizer = "", name = "";
	public String venue = "", region = "";
	String country = "";
	String website = "", phone = "", email = "";
	public String contact = "", info = "", dateText = "";
	public String deadline = "", notes = "";
	public long startTime = 0;
	public boolean published = false;
	private boolean locked = false;
	public boolean hidden = false;
	boolean visible = true;
	long timeOffset = 0; // Added to the course start and end seconds

	public Date date;
	Date endDate;
	SimpleTimeZone timeZone;
	LatLng location;
	
	List<String> genders = new ArrayList<String>();

	public List<Course> courses = new ArrayList<Course>();
	List<Goal> teams = new ArrayList<Goal>();

	public ContentSection meta = null;
	public RaceData schedule = null;
	public ResultGroup resultGroup = null;
	public AppSettings settings = null;

	public Event() {}

	public Event(AppSettings appSettings) {
		settings = appSettings;
	}
	
	public Event(int id, Date date) {
		this.eventId = id;
		this.date = date;
		settings = new AppSettings();
	}

	public Event(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
	 * means changing both methods, or later values are read from the wrong position. Booleans
	 * travel as ints, and any positive value is read as true.
	 */
	private void readFromParcel(Parcel in) {
		eventId = in.readInt();
		startMode = in.readInt();
		groupId = in.readInt();
		title = in.readString();
		subtitle = in.readString();
		organizer = in.readString();
		name = in.readString();
		venue = in.readString();
		region = in.readString();
		country = in.readString();
		website = in.readString();
		phone = in.readString();
		email = in.readString();
		contact = in.readString();
		info = in.readString();
		dateText = in.readString();
		deadline = in.readString();
		notes = in.readString();
		startTime = in.readLong();
		published = in.readInt() > 0 ? true : false;
		locked = in.readInt() > 0 ? true : false;
		hidden = in.readInt() > 0 ? true : false;
		visible = in.readInt() > 0 ? true : false;
		date = (Date)in.readValue(Date.class.getClassLoader());
		endDate = (Date)in.readValue(Date.class.getClassLoader());
		timeZone = (SimpleTimeZone)in.readValue(SimpleTimeZone.class.getClassLoader());
		timeOffset = in.readLong();
		in.readList(genders, String.class.getClassLoader());
		in.readList(courses, Course.class.getClassLoader());
		in.readList(teams, Goal.class.getClassLoader());
		meta = in.readParcelable(ContentSection.class.getClassLoader());
		schedule = in.readParcelable(RaceData.class.getClassLoader());
		resultGroup = in.readParcelable(ResultGroup.class.getClassLoader());
		settings = in.readParcelable(AppSettings.class.getClassLoader());

		// Restore the back references lost in parceling
		for (Course course : courses) {
			course.event = this;
			for (Journey lap : course.splits)
				lap.parent = course;
		}
	}

	public static final Creator<Event> CREATOR = new Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(eventId);
		dest.writeInt(startMode);
		dest.writeInt(groupId);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(organizer);
		dest.writeString(name);
		dest.writeString(venue);
		dest.writeString(region);
		dest.writeString(country);
		dest.writeString(website);
		dest.writeString(phone);
		dest.writeString(email);
		dest.writeString(contact);
		dest.writeString(info);
		dest.writeString(dateText);
		dest.writeString(deadline);
		dest.writeString(notes);
		dest.writeLong(startTime);
		dest.writeInt(published ? 1 : 0);
		dest.writeInt(locked ? 1 : 0);
		dest.writeInt(hidden ? 1 : 0);
		dest.writeInt(visible ? 1 : 0);
		dest.writeValue(date);
		dest.writeValue(endDate);
		dest.writeValue(timeZone);
		dest.writeLong(timeOffset);
		dest.writeList(genders);
		dest.writeList(courses);
		dest.writeList(teams);
		dest.writeParcelable(meta, 0);
		dest.writeParcelable(schedule, 0);
		dest.writeParcelable(resultGroup, 0);
		dest.writeParcelable(settings, 0);
	}

	// Replaces bracketed tags such as [M] or [Y] with localized labels
	private static String formatLabel(String s) {
		String r = "";

		if (s.length() > 0) {
			int i = 0;
			int b = s.indexOf('[', i);
			int e = s.indexOf(']', b);

			// Loops while a '[' exists and a ']' follows it, copying the text between tags
			// unchanged. For "Open [m] 20" the result is "Open ", then the men label, then " 20".
			// An unknown tag is kept in upper case without brackets, so "[ab]" becomes "AB". A '['
			// with no later ']' ends the loop and is copied literally with the rest of the string.
			while (b >= 0 && b < e) {
				if (b > i)
					r += s.substring(i, b);
				String tag = s.substring(b + 1, e).toUpperCase();

				if (tag.equals("M"))
					tag = App.getResourceString(R.string.app_gender_men);
				else if (tag.equals("W"))
					tag = App.getResourceString(R.string.app_gender_women);
				else if (tag.equals("B"))
					tag = App.getResourceString(R.string.app_gender_boys);
				else if (tag.equals("G"))
					tag = App.getResourceString(R.string.app_gender_girls);
				else if (tag.equals("X"))
					tag = App.getResourceString(R.string.app_gender_mix);
				else if (tag.equals("Y"))
					tag = App.getResourceString(R.string.app_years);

				r += tag;

				i = e + 1;
				b = s.indexOf('[', i);
				e = s.indexOf(']', b);
			}

			if (i < s.length())
				r += s.substring(i, s.length());
		}

		return r;
	}

	private String getDisplayName() {
		return name.length() > 0 ? name : organizer;
	}
	
	public final float distanceTo(Location loc) {
		// Location.distanceBetween writes the distance in metres into result[0]. When location is
		// null, that slot keeps Integer.MAX_VALUE as a float.
		float[] result = new float[] { Integer.MAX_VALUE, 0, 0 };
		
		if (location != null)
			Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), location.latitude, location.longitude, result);
		
		return result[0];
	}
	
	public final String getFullName() {
		// Uses "name (organizer)" only when both are non-empty; otherwise it falls back to name,
		// or to organizer when name is empty.
		if (name.length() > 0 && organizer.length() > 0)
			return String.format("%s (%s)", name, organizer);
		else
			return getDisplayName();
	}

	/**
	 * Builds the results-service query for one course and returns it appended to
	 * AppSettings.getApiUrl(). Returns an empty string when courseIndex is out of range, or when
	 * source type 13 finds an empty favorites file. Every query starts with the event id and ends
	 * with a record count: numItems when positive, otherwise appSettings.maxItems.
	 */
	public final String buildUrl(int sourceType, AppSettings appSettings, int courseIndex, int genderIndex, int categoryIndex, int numItems) {
		if (courseIndex >= courses.size())
			return "";

		String url;
		Course course = courses.get(courseIndex);

		url = String.format("&eventid=%d", eventId);

		if (sourceType == 13) {
			// Search for the registration ids stored in the favorites file
			String ids = FileUtils.readFileText(App.getAppContext(), getFavoritesFileName());

			if (ids.length() == 0)
				return "";

			url += "&method=search&search_onregid=" + ids;
		}
		else {
			// When the course's rounded start seconds are positive and pre-results are enabled, a
			// bib search sorted ascending by e.Pid is requested. Otherwise a categoryIndex above
			// zero selects timing-point standings, and zero selects the latest standings.
			if (DateUtils.toRoundedSeconds(course.startTime) > 0 && appSettings.enablePreResults)
				url += "&method=search&search_bib=%25&sortby=e.Pid%20ASC";
			else
				url += categoryIndex > 0 ? "&method=timingpointstandings" : "&method=lateststandings";

			if (sourceType == 10) {
				url += "&distance=" + course.code;

				// Here genderIndex counts from one: 0 adds no filter, 1 to genders.size() picks
				// genders[genderIndex-1], and larger values pick course.headers after subtracting
				// genders.size(). With two genders, 3 selects headers[0]; values past both lists
				// add nothing.
				if (genderIndex > 0) {
					if ((genderIndex - 1) < genders.size()) {
						url += "&sex=" + genders.get(genderIndex - 1);
					}
					else if ((genderIndex - 1 - genders.size()) < course.headers.size()) {
						url += "&category=" + course.headers.get(genderIndex - 1 - genders.size()).label;
					}
				}

				// categoryIndex lines up with getStandingsHeaders, whose entry 0 is the current
				// standings and entry k is rankings[k-1]. A value above rankings.size() throws
				// IndexOutOfBoundsException.
				if (categoryIndex > 0)
					url += "&time=" + course.rankings.get(categoryIndex - 1).getTimeParam();
			}
			else if (sourceType == 14) {
				url += "&distance=" + course.code;

				// Unlike source type 10, genderIndex counts from zero and the column part reads
				// timeHeaders. With two genders, 0 selects genders[0] and 2 selects
				// timeHeaders[0].
				if (genderIndex >= 0) {
					if (genderIndex < genders.size())
						url += "&sex=" + genders.get(genderIndex);
					else if ((genderIndex - genders.size()) < course.timeHeaders.size())
						url += "&nccategory=" + course.timeHeaders.get(genderIndex - genders.size()).label;
				}

				if (categoryIndex > 0)
					url += "&time=" + course.rankings.get(categoryIndex - 1).getTimeParam();

				url += "&ncall=1";
			}
			else if (sourceType == 11)
				url += "&sex=M";
			else if (sourceType == 12)
				url += "&sex=W";
		}

		url += String.format("&records=%d", numItems > 0 ? numItems : appSettings.maxItems);
		return AppSettings.getApiUrl() + url;
	}

	public final String getFavoritesFileName() {
		// File names are keyed by eventId, so event 42 uses "favorites42.txt" and
		// "channels42.txt".
		return String.format("favorites%d.txt", eventId);
	}

	public final String getChannelsFileName() {
		return String.format("channels%d.txt", eventId);
	}

	/**
	 * Input that does not parse as an int, null included, leaves groupId unchanged.
	 */
	public final void setGroupId(String v) {
		try {
			groupId = Integer.parseInt(v);
		}
		catch (NumberFormatException ex) {
		}
	}
	
	/**
	 * Follows the same rule as setGroupId: unparsable input leaves eventId unchanged.
	 */
	public final void setEventId(String v) {
		try {
			eventId = Integer.parseInt(v);
		}
		catch (NumberFormatException ex) {
		}
	}

	public final void setDate(Calendar v) {
		// A null calendar leaves date unchanged.
		if (v != null)
			date = DateUtils.toDate(v);
	}

	public final SimpleTimeZone getTimeZone() {
		// Without a stored zone, falls back to DateUtils.getCetZone().
		if (timeZone != null)
			return timeZone;

		return DateUtils.getCetZone();
	}

	public final Course findCourse(String code) {
		for (Course course : courses) {
			if (course.code.equals(code))
				return course;
		}

		return null;
	}

	/**
	 * Returns true as soon as any split of any course carries details with at least one
	 * annotation; splits without details are skipped.
	 */
	public final boolean hasRanking() {
		for (Course course : courses) {
			for (Journey lap : course.splits)
				if (lap.details != null && lap.details.annotations.size() > 0)
					return true;
		}

		return false;
	}

	public final boolean isStarred() {
		// An empty code makes isActiveAt test every course, so the live setting applies while any
		// course is active. settings must be non-null here.
		return isActiveAt("") ? settings.enableLiveAutoSearch : settings.enableAutoSearch;
	}
	
	public final String getDateRangeText() {
		// Shows "start - end" when endDate is set, only the start date when just date is set, and
		// an empty string when neither is set.
		if (endDate != null)
			return String.format("%s - %s", DateUtils.formatNumericDate(date), DateUtils.formatNumericDate(endDate));
		else if (date != null)
			return DateUtils.formatNumericDate(date);
		else
			return "";
	}

	/**
	 * Maps gender codes M, W and X to localized labels and skips any other code, so the result can
	 * be shorter than genders. withTotal puts the overall label first.
	 */
	public final List<String> getGenderLabels(boolean withTotal) {
		List<String> list = new ArrayList<String>();
		
		if (withTotal)
			list.add(App.getResourceString(R.string.results_overall_label));
		
		if (genders != null) {
			for (String gender : genders) {
				if (gender.equals("M"))
					list.add(App.getResourceString(R.string.app_gender_men));
				else if (gender.equals("W"))
					list.add(App.getResourceString(R.string.app_gender_women));
				else if (gender.equals("X"))
					list.add(App.getResourceString(R.string.app_gender_mix));
			}
		}
		
		return list;
	}

	public final List<String> getHeaders(int courseIndex) {
		List<String> list = getGenderLabels(true);

		if (courseIndex < courses.size()) {
			for (ResultColumn column : courses.get(courseIndex).headers) {
				String s = formatLabel(column.title);

				// When dynamic field config is off, fixed fragments in each title are replaced by
				// the localized men, women and years labels after tag expansion.
				if (!App.getResourceBoolean(R.bool.config_enableDynamicFieldConfig))
					s = s.replace("M\ufffdnd", App.getResourceString(R.string.app_gender_men)).replace("Kvinder", App.getResourceString(R.string.app_gender_women))
							.replace("\ufffdr", App.getResourceString(R.string.app_years));

				list.add(s);
			}
		}

		return list;
	}

	public final List<String> getTimeHeaders(int courseIndex) {
		// No overall entry is added here, so index 0 is the first gender label, in line with
		// genderIndex 0 selecting genders[0] for source type 14 in buildUrl.
		List<String> list = getGenderLabels(false);

		if (courseIndex < courses.size()) {
			for (ResultColumn column : courses.get(courseIndex).timeHeaders) {
				String s = formatLabel(column.title);

				if (!App.getResourceBoolean(R.bool.config_enableDynamicFieldConfig))
					s = s.replace("M\ufffdnd", App.getResourceString(R.string.app_gender_men)).replace("Kvinder", App.getResourceString(R.string.app_gender_women))
							.replace("\ufffdr", App.getResourceString(R.string.app_years));

				list.add(s);
			}
		}

		return list;
	}

	public final List<String> getCourseNames() {
		List<String> list = new ArrayList<String>();

		for (Course course : courses)
			list.add(course.label);

		// An empty course list yields a single "-" entry, so the result always has at least one
		// item.
		if (list.size() == 0)
			list.add("-");

		return list;
	}

	public final List<String> getSplitNames() {
		List<String> list = new ArrayList<String>();

		for (Course course : courses) {
			// A course with more than one split lists each split of positive duration, prefixed by
			// the course label when the event has several courses. A course with one split or none
			// contributes only its label.
			if (course.splits.size() > 1) {
				for (Journey lap : course.splits)
					if (lap.getDuration() > 0)
						list.add(courses.size() > 1 ? String.format("%s - %s", course.label, lap.code) : lap.code);
			}
			else {
				list.add(course.label);
			}
		}

		return list;
	}

	public final List<String> getStandingsHeaders(int courseIndex) {
		List<String> list = new ArrayList<String>();

		// Entry 0 is the current standings, so ranking k sits at index k+1, matching categoryIndex
		// in buildUrl.
		list.add(App.getResourceString(R.string.results_current_standings_label));

		if (courseIndex < courses.size()) {
			for (Ranking ranking : courses.get(courseIndex).rankings)
				list.add(ranking.name);
		}

		return list;
	}
	
	/**
	 * With a code, checks that one course; with an empty code, returns true if any course is
	 * active. A course is active when start plus timeOffset is at most zero and end plus
	 * timeOffset is at least zero. With offset 0, start -600 and end 1800 count as active, while
	 * start 120 does not.
	 */
	public final boolean isActiveAt(String code) {
		if (code.length() > 0) {
			Course course = findCourse(code);
			long start = DateUtils.toRoundedSeconds(course.startTime) + timeOffset;
			long finish = DateUtils.toRoundedSeconds(course.endTime) + timeOffset;
			return start <= 0 && finish >= 0;
		}
		else {
			for (Course course : courses) {
				long start = DateUtils.toRoundedSeconds(course.startTime) + timeOffset;
				long finish = DateUtils.toRoundedSeconds(course.endTime) + timeOffset;
				if (start <= 0 && finish >= 0)
					return true;
			}

			return false;
		}
	}
}
