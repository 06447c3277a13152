/*
 * Static helpers that turn raw session values into display strings and choose the unit from the
 * size of a distance. They also estimate calories from speed, weight and duration, and pick out
 * the notes that are new since an earlier list. The methods share no state, and the shorter
 * overloads only fill in defaults for the full formatDistance and formatSpeed.
 */
package app.format;

import android.content.Context;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.TrackNote;
import com.obtania.android.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats recorded values for display in metric units (m and km, km/h, min/km, kcal) and
 * estimates the calories burned in a session. Distances and altitudes are in metres, speeds in
 * metres per second.
 */
public class SessionInfo {

	/**
	 * Distances from this length on are shown in kilometres, shorter ones in whole metres.
	 */
	public static final double KILOMETRE = 1000d;

	public static String formatDistance(double meters) {
		return formatDistance(meters, true, 2);
	}

	public static String formatDistance(double meters, boolean withUnit) {
		return formatDistance(meters, withUnit, 2);
	}

	/**
	 * For example 12345 m gives "12.35 km" with two decimals, and 850 m gives "850 m". Without the
	 * unit only the number is returned; formatDistanceUnit gives the matching unit.
	 */
	public static String formatDistance(double meters, boolean withUnit, int decimals) {
		String value;
		// The unit is chosen on the absolute value, so -1500 m also becomes kilometres ("-1.50
		// km"). The choice is made before rounding, so 999.6 m gives "1000 m".
		if (Math.abs(meters) >= KILOMETRE) {
			// The decimals count is spliced into the pattern, so 3 gives "%.3f". String.format
			// uses the default locale, so the decimal separator can be a comma.
			value = String.format("%." + decimals + "f", meters / KILOMETRE);
		} else {
			value = String.valueOf(Math.round(meters));
		}
		return withUnit ? value + " " + formatDistanceUnit(meters) : value;
	}

	public static String formatDistanceUnit(double meters) {
		// Uses the same threshold as formatDistance, so a number and its unit shown apart always
		// agree.
		return Math.abs(meters) >= KILOMETRE ? "km" : "m";
	}

	public static String formatSpeed(double metersPerSecond) {
		return formatSpeed(metersPerSecond, true);
	}

	/**
	 * m/s shown in km/h with one decimal: 2.5 m/s gives "9.0 km/h".
	 */
	public static String formatSpeed(double metersPerSecond, boolean withUnit) {
		// 3.6 converts m/s to km/h (3600 s per hour over 1000 m per km).
		String value = String.format("%.1f", metersPerSecond * 3.6d);
		return withUnit ? value + " km/h" : value;
	}

	/**
	 * Minutes per kilometre as minutes and seconds: 6.67 gives "6:40".
	 */
	public static String formatPace(double minutesPerKm, boolean withUnit) {
		// Rounding the total seconds before splitting keeps the seconds below 60. For example,
		// 5.999 minutes is 359.94 s, which rounds to 360 and shows as "6:00" rather than "5:60".
		long totalSeconds = Math.round(minutesPerKm * 60d);
		String value = String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
		return withUnit ? value + " min/km" : value;
	}

	public static String formatAltitude(double meters) {
		return Math.round(meters) + " m";
	}

	public static String formatHeightDifference(double meters) {
		return Math.round(meters) + " m";
	}

	/**
	 * One decimal: 12.34 gives "12.3%".
	 */
	public static String formatPercent(double percent) {
		return String.format("%.1f%%", percent);
	}

	public static String formatCalories(double kcal, boolean withUnit) {
		long value = Math.round(kcal);
		return withUnit ? value + " kcal" : String.valueOf(value);
	}

	/**
	 * The GPS accuracy radius in whole metres, or "-" while there is no fix (NaN).
	 */
	public static String formatAccuracy(Context context, float accuracy) {
		if (Float.isNaN(accuracy)) return "-";
		return Math.round(accuracy) + " m";
	}

	/**
	 * Calories burned by the user in the session: MET x body weight in kg x hours. The MET comes
	 * from the oxygen cost of moving at the average speed (ACSM walking equation below 134 m/min,
	 * running equation above), with the speed taken as at most 16 km/h. Without a user or a weight
	 * the result is 0.
	 */
	public static double getCaloriesBurned(User user, float avgSpeed, double totalLength, float hours, Mode mode) {
		if (user == null || user.weight <= 0) return 0;
		// 16000/60 is about 266.7 m/min, the 16 km/h cap. A speed of 5 m/s is 300 m/min and is
		// lowered to it.
		double metersPerMinute = Math.min(avgSpeed * 60d, 16000d / 60d);
		// Example: 2.5 m/s is 150 m/min, at or above 134, so the running branch gives 3.5 + 0.2 x
		// 150 = 33.5. Divided by 3.5 that is a MET of about 9.57, and 70 kg over 0.5 h gives about
		// 335 kcal.
		double oxygen = metersPerMinute < 134d ? 3.5d + 0.1d * metersPerMinute : 3.5d + 0.2d * metersPerMinute;
		double met = oxygen / 3.5d;
		return met * user.weight * hours;
	}

	/**
	 * The notes of the first list that the second does not hold (TrackNote.equals, by uuid), in
	 * the first list's order.
	 */
	public static List<TrackNote> getNewNotes(List<TrackNote> current, List<TrackNote> previous) {
		List<TrackNote> newNotes = new ArrayList<TrackNote>();
		// A null current list gives an empty result, and a null previous list makes every current
		// note new.
		if (current == null) return newNotes;
		for (TrackNote note : current) {
			if (previous == null || !previous.contains(note)) newNotes.add(note);
		}
		return newNotes;
	}
}
