/*
 * Converts between Date, Calendar and seconds relative to the current time, builds a Central
 * European time zone with summer-time rules, and formats dates for display. The conversions take
 * "now" from a fresh GregorianCalendar and round millisecond gaps to the nearest second, returning
 * 0 for null or non-positive input. Formatting and number parsing use App.getAppLocale and pick
 * the Danish field order by its language. formatNumericDate is the exception: it reads the country
 * from the resource configuration.
 */
package dk.jaldedex.common.util;

import android.os.Build;

import dk.jaldedex.common.data.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Various utilities to deal with date formatting and time zones.
 */
public final class DateUtils {
	
	/**
	 * Built lazily by getCetZone and reused afterwards.
	 */
	private static SimpleTimeZone cetZone;
	
	/**
	 * Epoch milliseconds do not depend on the zone. Integer division truncates, so 1999 ms gives 1
	 * second, and a null date gives 0.
	 */
	public static long toUnixSeconds(final Date date) {
		if (date != null) {
			return calendarFor(date, TimeZone.getDefault()).getTimeInMillis() / 1000;
		} else {
			return 0;
		}
	}

	/**
	 * Formats the specified date as a three-letter abbreviation of the month.
	 *
	 * @param val localized date
	 * @param lang the language code
	 * @return the short name of the month.
	 */
	public static String formatMonthAbbrev(final Date val, final String lang) {
		// The month is formatted in the app locale, but the Danish replacements are chosen by
		// lang, so the two can differ. Only MAY and OCT are changed, to MAJ and OKT.
		final String month = new SimpleDateFormat("MMM", App.getAppLocale()).format(val).toUpperCase();

		if (lang.equals("da")) {// Danish abbreviations that differ from the English ones
			if (month.equals("MAY")) {
				return "MAJ";
			}

			if (month.equals("OCT")) {
				return "OKT";
			}
		}

		return month;
	}

	/**
	 * Gives "08:00 - 09:30", or only the start time when end is null. A null start formats as an
	 * empty string.
	 */
	public static String formatDateRange(final Date start, final Date end) {
		if (end != null) {
			return String.format("%s - %s", formatTime(start), formatTime(end));
		}

		return formatTime(start);
	}

	/** Creates a calendar for the specified number of seconds from now. */
	public static Calendar calendarAfterSeconds(final long seconds) {
		final Calendar result = newCalendar(TimeZone.getDefault());
		// A second calendar supplies the current time, and the result keeps the default zone.
		result.setTimeInMillis(newCalendar(TimeZone.getDefault()).getTimeInMillis() + seconds * 1000);
		return result;
	}

	public static Calendar withSecondsOfDay(final Date origin, final int seconds, final TimeZone forTimezone) {
		final Calendar result = calendarFor(origin, forTimezone);
		final int year = result.get(Calendar.YEAR), month = result.get(Calendar.MONTH), day = result.get(Calendar.DATE);
		// Splits the count into hours, minutes and seconds, so 3725 gives 01:02:05. The lenient
		// calendar rolls larger values forward, so 90000 gives 01:00:00 on the next day.
		result.set(year, month, day, seconds / 3600, (seconds % 3600) / 60, seconds % 60);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	public static Calendar calendarFor(final Date time, final TimeZone timezone) {
		final Calendar cal = new GregorianCalendar(timezone);
		cal.setTime(time);
		return cal;
	}

	private static Calendar newCalendar(final TimeZone timezone) {
		final Calendar result = new GregorianCalendar(timezone);
		return result;
	}

	/** Converts a calendar to a date. */
	public static Date toDate(final Calendar calendar) {
		return new Date(calendar.getTimeInMillis());
	}
	
	public static SimpleTimeZone getCetZone(){
		if (cetZone == null){
			// Names the zone after the first id whose raw offset is one hour (3600000 ms), or
			// "GMT+01:00" if there is none.
			String[] availableIds = TimeZone.getAvailableIDs(3600000);
			if(availableIds.length > 0) {
				cetZone = new SimpleTimeZone(3600000, availableIds[0]);
				// Summer time starts on the last Sunday of March at 02:00 (7200000 ms).
				cetZone.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 7200000);
			} else {
				cetZone = new SimpleTimeZone(3600000, "GMT+01:00");
				cetZone.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 7200000);
			}
			
			// Summer time ends on the last Sunday of October at 03:00 (10800000 ms), whichever
			// name was chosen.
			cetZone.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 10800000);
		}
		return cetZone;
	}
	
	public static long unixSecondsOf(final Calendar calendar) {
		// Returns the signed seconds from now to the calendar's time, rounded by adding 500 ms. A
		// gap of 1499 ms gives 1 and 1500 ms gives 2, while -1600 ms gives -1 because division
		// rounds toward zero.
		return (calendar.getTimeInMillis() - newCalendar(calendar.getTimeZone()).getTimeInMillis() + 500) / 1000;
	}
	
	/**
	 * Milliseconds from now to time, negative for past dates. A null time gives 0.
	 */
	public static long offsetMillisOf(final Date time) {
		if (time != null) {
			return calendarFor(time, TimeZone.getDefault()).getTimeInMillis() - newCalendar(TimeZone.getDefault()).getTimeInMillis();
		} else {
			return 0L;
		}
	}
	
	public static Date today() {
		// Midnight of the current day in the default zone.
		final Calendar calendar = withSecondsOfDay(new Date(), 0, TimeZone.getDefault());
		return toDate(calendar);
	}
	
	public static Date dateAfterSeconds(final long seconds) {
		return toDate(calendarAfterSeconds(seconds));
	}
	
	/** Converts a Unix timestamp in milliseconds to seconds offset from now. */
	public static long millisToSeconds(final long millis) {
		// millis is read as an epoch time. A value of 0 or less gives 0 rather than a large
		// negative offset.
		if (millis > 0) {
			return (millis - newCalendar(TimeZone.getDefault()).getTimeInMillis() + 500) / 1000;
		} else {
			return 0;
		}
	}
	
	/** Converts a date to a number of seconds from now that's rounded to closest. */
	public static long toRoundedSeconds(final Date time) {
		if (time != null) {
			return (offsetMillisOf(time) + 500) / 1000;
		} else {
			return 0;
		}
	}
	
	/**
	 * Counts whole years. For someone born 15 June 2000, on 14 June 2024 the month matches but the
	 * day is earlier, so the result is 2024 - 2000 - 1 = 23. On 15 June it is 24.
	 */
	public static int getAge(final Date dateFrom) {
		Date now = new Date();
		if((getMonth(now) > getMonth(dateFrom)) || ((getMonth(now) == getMonth(dateFrom) && (getDayOfMonth(now) >= getDayOfMonth(dateFrom))))) {
			return getYear(now) - getYear(dateFrom);
		}
		return getYear(now) - getYear(dateFrom) - 1;
	}
	
	/**
	 * Returns 0 when the formatted year does not parse as an integer.
	 */
	public static int getYear(final Date loc) {
		SimpleDateFormat format = new SimpleDateFormat("y", App.getAppLocale());
		
		int year = 0;
		try {
			year = Integer.parseInt(format.format(loc));
		} catch (NumberFormatException ignored) {
			
		}
		return year;
	}
	
	public static int getMonth(final Date loc) {
		SimpleDateFormat format = new SimpleDateFormat("M", App.getAppLocale());
		
		int month = 0;
		try {
			month = Integer.parseInt(format.format(loc));
		} catch (NumberFormatException ignored) {
			
		}
		return month;
	}
	
	public static String formatYear(final Date loc) {
		return new SimpleDateFormat("y", App.getAppLocale()).format(loc);
	}
	
	public static String formatMonthYear(final Date loc) {
		char[] chars;
		// On API 9 and above "LLLL" gives the stand-alone month form. The first character is then
		// upper-cased in either case.
		if (Build.VERSION.SDK_INT >= 9) {
			chars = new SimpleDateFormat("LLLL yyyy", App.getAppLocale()).format(loc).toCharArray();
		} else {
			chars = new SimpleDateFormat("MMMM yyyy", App.getAppLocale()).format(loc).toCharArray();
		}
		chars[0] = Character.toUpperCase(chars[0]);
		return new String(chars);
	}
	
	public static String formatDayOfMonth(final Date loc) {
		return new SimpleDateFormat("d", App.getAppLocale()).format(loc);
	}
	
	public static String formatNumericDate(final Date loc) {
		Locale locale;
		if (Build.VERSION.SDK_INT >= 24) {
			locale = App.getAppContext().getResources().getConfiguration().getLocales().get(0);
		} else {
			locale = App.getAppContext().getResources().getConfiguration().locale;
		}

		// The US gives month/day and other countries give day/month, both zero-padded: 5 March
		// gives "03/05" or "05/03".
		if (locale.getCountry().equalsIgnoreCase("us")) {
			return String.format("%02d/%02d", getMonth(loc), getDayOfMonth(loc));
		} else {
			return String.format("%02d/%02d", getDayOfMonth(loc), getMonth(loc));
		}
	}
	
	public static String formatDayMonthName(final Date loc) {
		SimpleDateFormat format;
		// Danish puts the day first with a period, as in "5. marts". Other languages give "March
		// 5".
		if (App.getAppLocale().getLanguage().equals("da"))
			format = new SimpleDateFormat("d. MMMM", App.getAppLocale());
		else
			format = new SimpleDateFormat("MMMM d", App.getAppLocale());
		
		return format.format(loc);
	}
	
	public static String formatFullDate(final Date loc) {
		SimpleDateFormat format;
		if (App.getAppLocale().getLanguage().equals("da"))
			format = new SimpleDateFormat("d. MMMM yyyy", App.getAppLocale());
		else
			format = new SimpleDateFormat("MMMM d yyyy", App.getAppLocale());
		
		return format.format(loc);
	}
	
	public static String formatShortDate(final Date loc) {
		SimpleDateFormat format;
		// Unlike formatNumericDate, the order here depends on the app locale's language, not on
		// the country.
		if (App.getAppLocale().getLanguage().equals("da"))
			format = new SimpleDateFormat("dd/MM", App.getAppLocale());
		else
			format = new SimpleDateFormat("MM/dd", App.getAppLocale());
		
		return format.format(loc);
	}
	
	/** Formats the specified date according to the standard 24-hour HH:mm time format. */
	private static String formatTime(final Date time) {
		if (time == null)
			return "";
		
		return new SimpleDateFormat("HH:mm", App.getAppLocale()).format(time);
	}
	
	/**
	 * Returns 0 when the formatted day does not parse as an integer.
	 */
	private static int getDayOfMonth(final Date loc) {
		SimpleDateFormat format = new SimpleDateFormat("d", App.getAppLocale());
		
		int day = 0;
		try {
			day = Integer.parseInt(format.format(loc));
		} catch (NumberFormatException ignored) {
			
		}
		return day;
	}
}
