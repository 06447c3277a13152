/*
 * Converts between UTC Calendars and 14-digit yyyyMMddHHmmss strings, and turns those strings or
 * millisecond counts into display text. now() supplies the UTC base for parsing, formatting and
 * the day checks. parseCalendar returns null on bad input, and the display methods then print "-".
 * formatRelativeTime chains parseCalendar, isInLastDays and difference to choose a relative
 * phrase, and otherwise falls back to a plain date.
 */
package app.util;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_WEEK_IN_MONTH;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.WEEK_OF_MONTH;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;

import android.content.Context;

import com.obtania.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	public static final Calendar now() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}
	public static final String nowString() {
		Calendar cal = now();
		return formatCalendar(cal);
	}

	public static final Calendar fromMillis(long millis) {
		Calendar cal = now();
		cal.setTimeInMillis(millis);
		return cal;		
	}
	/**
	 * Reads the first 14 characters as year, month, day, hour, minute and second in UTC; later
	 * characters are ignored. The string's month is 1-based, hence the minus one for Calendar's
	 * 0-based MONTH. A null, short or non-numeric string throws inside the try and yields null.
	 */
	public static final Calendar parseCalendar(String date) {
		Calendar cal = now();
		try {
			cal.set(YEAR,   Integer.parseInt(date.substring(0, 4)));
			cal.set(MONTH,  Integer.parseInt(date.substring(4, 6)) - 1);
			cal.set(DAY_OF_MONTH,	   Integer.parseInt(date.substring(6, 8)));
			
			cal.set(HOUR_OF_DAY,   Integer.parseInt(date.substring(8, 10)));
			cal.set(MINUTE,  Integer.parseInt(date.substring(10, 12)));
			cal.set(SECOND,  Integer.parseInt(date.substring(12, 14)));
		}
		catch(Exception e) {
			return null;
		}
		return cal;
	}
	
	/**
	 * Sets the passed calendar's zone to UTC before reading its fields, which changes the caller's
	 * object. Each part is zero-padded, so a four-digit year gives exactly 14 digits, in the same
	 * layout parseCalendar reads.
	 */
	public static final String formatCalendar(Calendar cal) {
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		return String.format("%04d",cal.get(YEAR)) + 
				String.format("%02d",cal.get(MONTH) + 1) + 
				String.format("%02d",cal.get(DAY_OF_MONTH)) + 
				
				String.format("%02d",cal.get(HOUR_OF_DAY)) + 
				String.format("%02d",cal.get(MINUTE)) + 
				String.format("%02d",cal.get(SECOND));
	}
	
	public static String formatFullDate(String date) {
		Calendar cal = parseCalendar(date);
		if (cal ==  null) return "-";
		
		// The formatter gets no zone, so the UTC instant prints in the device's default zone and
		// locale.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
		String str = format.format(cal.getTime());
		return str;
	}
	public static String formatTime(String date) {
		Calendar cal = parseCalendar(date);
		if (cal ==  null) return "-";
		
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		String str = format.format(cal.getTime());
		return str;
	}
	
	/**
	 * Compares the year and day of year of date, in its own zone, with today in UTC moved back by
	 * days; 0 means today. Calendar.add crosses year boundaries, so one day back from the first
	 * day of a year lands on the last day of the previous year.
	 */
	public static final boolean isDaysAgo(Calendar date, int days) {
		Calendar expected = now();
		expected.add(DAY_OF_YEAR, -days);
		return (date.get(YEAR) == expected.get(YEAR) &&
				date.get(DAY_OF_YEAR) == expected.get(DAY_OF_YEAR));
	}
	
	/**
	 * True when date falls on any day from today back to days days ago, which is days + 1 calendar
	 * days; a negative days checks only today.
	 */
	public static final boolean isInLastDays(Calendar date, int days) {
		boolean inDays = isDaysAgo(date, 0);		
		for (int i = 1;i<=days;i++) {
			inDays |= isDaysAgo(date, i);
		}
		return inDays;	
	}
	
	public static final String formatMillisDuration(long millis) {
		// The input is in milliseconds, so it is divided by 1000: 3723000 gives
		// "01:02:03".
		return formatDuration(millis,MILLISECOND);
		
	}
	
	// Difference c1 - c2 expressed in the unit of the given Calendar field
	private static final long difference(Calendar c1, Calendar c2, int calendarMeasure) {
		long millis = 0;
		// If either calendar is null, the result is 0.
		if (c1 != null && c2 != null) {
			long c1Millis = c1.getTimeInMillis();
			long c2Millis = c2.getTimeInMillis(); 			
			millis = c1Millis - c2Millis;
			// Integer division truncates toward zero at each step, so 119 seconds gives 1 minute
			// and 7,200,000 ms with HOUR gives 2. MONTH assumes 30 days and YEAR 365, and a field
			// not listed returns raw milliseconds.
			switch(calendarMeasure) {
			case SECOND:
				millis /= 1000;
				break;
			case MINUTE:
				millis /= 1000;
				millis /= 60;
				break;
			case HOUR:
			case HOUR_OF_DAY:
				millis /= 1000;
				millis /= 60;
				millis /= 60;
				break;
			case DAY_OF_MONTH:
			case DAY_OF_WEEK:
			case DAY_OF_WEEK_IN_MONTH:
				millis /= 1000;
				millis /= 60;
				millis /= 60;
				millis /= 24;
				break;	
			case WEEK_OF_YEAR:
			case WEEK_OF_MONTH:
				millis /= 1000;
				millis /= 60;
				millis /= 60;
				millis /= 24;
				millis /= 7;
				break;
			case DAY_OF_YEAR:
				millis /= 1000;
				millis /= 60;
				millis /= 60;
				millis /= 24;
				break;
			case MONTH:
				millis /= 1000;
				millis /= 60;
				millis /= 60;
				millis /= 24;
				millis /= 30;
				break;
			case YEAR:
				millis /= 1000;
				millis /= 60;
				millis /= 60;
				millis /= 24;
				millis /= 365;
			default: 
				break;
			}
		}
		return millis;
	}
	
	public static String formatRelativeTime(String date, Context context, boolean shortNotation) {
			
		Calendar parsed = parseCalendar(date);		
		if (parsed ==  null) return "-";
		
		// Relative phrases are tried only with shortNotation set and a date from today back to two
		// days earlier in UTC; otherwise the plain date at the end is used.
		boolean in2Days = shortNotation && isInLastDays(parseCalendar(date), 2);	
		if (in2Days) {
			boolean inDays = isInLastDays(parseCalendar(date), 1);	
			boolean in2daysNew = isInLastDays(parseCalendar(date), 2);	
							
			Calendar userTime = parseCalendar(nowString());
			Calendar dbTime = parseCalendar(date);
			
			// Example: 125 minutes gives hours 2 and the hours-ago text, and 61 to 119 minutes
			// give the one-hour text. A difference of 0 or 1 minute, or a negative one for a
			// future date, gives the now text.
			long diffNumber = difference(userTime, dbTime, MINUTE);

			long hours = diffNumber / 60;
			if (diffNumber <= 1) {				
				return context.getString(R.string.SocialTimeDescriptionNow);
			}
			else if (diffNumber < 60) {
				return diffNumber + " " + context.getString(R.string.SocialTimeDescriptionMinutesAgo);
			}
			else if (hours == 1) {
				return context.getString(R.string.SocialTimeDescription1HourAgo);
			}
			else if (hours < 24) {						
				return hours + " " + context.getString(R.string.SocialTimeDescriptionHoursAgo);
			}
			else if (inDays) {
				return context.getString(R.string.SocialTimeDescriptionYesterday);
			}
			else if (in2daysNew) {
				return new StringBuilder("2 ").append(context.getString(R.string.SocialTimeDescriptionDaysAgo)).toString();
			}
		}
		
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		String str = format.format(parsed.getTime());
		return str;
	}
	
	/**
	 * With shortNotation false, the branch that reads context is skipped, so the null context is
	 * never used.
	 */
	public static String formatSocialDate(String date) {
		return formatRelativeTime(date, null, false);
	}
	
	/**
	 * Nulls sort first, and two nulls are equal. Non-null strings compare character by character,
	 * which matches time order for equal-length yyyyMMddHHmmss strings.
	 */
	public static int compareNullable(String date1, String date2) {
		int value = 0;
		
		if (date1 == null && date2 != null) {
			value = -1;
		}
		else if (date1 == null && date2 == null) {
			value = 0;
		}
		else if (date1 != null && date2 == null) {
			value = 1;
		}
		else {
			value = date1.compareTo(date2);		
		}
		return value;
	}
	
	
	/**
	 * Splits milliseconds into hours, minutes, seconds and a three-digit millisecond part, showing
	 * hours only when non-zero. Example: 3723456 gives "01:02:03:456", and 62500 gives
	 * "01:02:500".
	 */
	public static final String formatElapsed(long elapsed) {

		String str = "";
		long millis = elapsed % 1000;
		elapsed /= 1000;
		
		long secondsO = elapsed % 60;
		elapsed /= 60;		

		long minutesO = elapsed % 60;
		elapsed /= 60;

		long hoursO = elapsed;
		if (hoursO > 0) {
			str += String.format("%02d", hoursO) + ":";
		}
		
		str += 	String.format("%02d", minutesO) + ":" + 
				String.format("%02d", secondsO) + ":" +
				String.format("%03d", millis);	
		
		return str;
	}

	/**
	 * Any type other than MILLISECOND treats the value as seconds. Hours do not wrap at 24, so
	 * 90000 seconds gives "25:00:00".
	 */
	public static final String formatDuration(long seconds, int type) {
		
		long secondsO = seconds;
		long hoursO;
		long minutesO;
		
		if (type == MILLISECOND) {
			secondsO /= 1000;
		}
		hoursO = (secondsO / 3600);
		minutesO = (secondsO / 60) % 60;		
		secondsO = (long)(secondsO % 60);
		
		return String.format("%02d", hoursO) + ":" + 
				String.format("%02d", minutesO) + ":" + 
				String.format("%02d", secondsO);	
		
	}
	
}
