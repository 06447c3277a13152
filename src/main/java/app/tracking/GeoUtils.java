/*
 * Static geodesy helpers. They compute haversine distances in meters, bearings from microdegree
 * points, and altitudes corrected by a geoid offset. The offset is interpolated from the grid of
 * the GeoidModel held by MainApp.instance, which is the only outside state read. medianAltitude
 * builds on getCorrectedAltitude to smooth a window of fixes, and toLocation turns a TrackPoint
 * into a Location so it can be used with these helpers.
 */
package app.tracking;

import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.TrainingLapPoint;
import com.google.android.gms.maps.model.LatLng;

import egm.geoid.GeoidModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoUtils {

	/**
	 * Adds getGeoidOffset to the raw altitude. For example, with no geoid model loaded the offset
	 * is -35, so a raw altitude of 100 becomes 65.
	 */
	public static final float getCorrectedAltitude(Location location) {

		float corr = 0;
		corr += getGeoidOffset(location.getLatitude(), location.getLongitude());

		return (float) (location.getAltitude() + corr);
	}


	public static final float distanceBetween(Location src, Location dest) {

		return haversineDistance(src.getLatitude(), src.getLongitude(),
				                 dest.getLatitude(), dest.getLongitude());

	}

	/**
	 * Compares the plain difference, and the >270 test covers the wrap at north. For example, 350
	 * and 10 differ by -340, whose absolute value is above 270, so this returns true. 0 and 180
	 * return false.
	 */
	public static boolean isWithinHalfTurn(float bearing, float newBearing) {
		float diff = newBearing-bearing;
		return Math.abs(diff) < 90 || Math.abs(diff) > 270;
	}


	/**
	 * Returns the great-circle distance in meters on a sphere of radius 6372800 m. For example,
	 * one degree of latitude comes out at about 111226 m.
	 */
	public static final float haversineDistance(double lat1, double long1,
			double lat2, double long2) {

		double dLat = toRadians(lat2 - lat1);
		double dLon = toRadians(long2 - long1);

		double H1 = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);

		double H2 = 2 * Math.asin(Math.sqrt(H1));

		double R = 6372800;

		double d = R * H2;

		return (float) d;
	}


	public static double toRadians(double degrees) {
		return (degrees / (double) 180) * Math.PI;
	}


	/**
	 * The cast truncates toward zero, so 7.9 m becomes 7.
	 */
	public static final int distanceToPointInt(Location location, TrackPoint point) {
		return (int) distanceToPoint(location, point);
	}


	public static Point toMicroDegreePoint(Location loc) {
		// x is longitude and y is latitude, each times one million. For example, 45.5 degrees
		// becomes 45500000, and ±180 degrees still fits in an int.
		return new Point((int) (loc.getLongitude() * 1E6), (int) (loc.getLatitude() * 1E6));
	}


	public static float bearingBetween(Location loc, Location loc2) {
		return bearing(toMicroDegreePoint(loc), toMicroDegreePoint(loc2));
	}

	public static Point toMicroDegreePointFromLatLng(LatLng loc) {
		return new Point((int) (loc.longitude * 1E6), (int) (loc.latitude * 1E6));
	}


	/**
	 * A flat atan2 on microdegree differences, turned into a compass angle that runs clockwise
	 * from north. Due north gives 0, east 90, south 180 and west -90, which becomes 270. Results
	 * lie in [0, 360), and identical points give 90.
	 */
	public static float bearing(Point start, Point end) {
		double dLon = end.x - start.x;
		double dLat = end.y - start.y;
		float angle = (float) (-Math.atan2(dLat, dLon) * 180.0 / Math.PI);
		angle = angle + 90;

		Log.d("", "Bearing: " + angle);

		if (angle < 0) {
			angle = angle + 360;
		}

		return angle;
	}


	public static final float distanceToPoint(Location location, TrackPoint point) {
		return haversineDistance(location.getLatitude(), location.getLongitude(),
				                 point.getLatitude(), point.getLongitude());
	}


	/**
	 * Without a model it returns -35. With a model but no grid, the offset stays 0 and it returns
	 * 5.
	 */
	public static final float getGeoidOffset(double latitude, double longitude) {
		double offset = 0; // meters
        // Get a Geoid model
        if(MainApp.instance.getGeoid() == null) {
            return -35f;
        }
        GeoidModel earthGravitationalModel = MainApp.instance.getGeoid();

		if (earthGravitationalModel.grid != null) {

			// Moves longitude into [0, 360) so it can index the grid columns. For example, -10
			// becomes 350.
			if (!(longitude >= 0d)) {
				longitude += 360d;
			}

			// grid with 0.25 degree resolution
			int lat = (int) ((90 - latitude) / 0.25);
			// Rows count from the north pole in 0.25 degree steps. For example, latitude 45.1
			// gives row 179, because (90-45.1)/0.25 is 179.6.
			if (latitude <= -90)
				lat = 719;
			int latPlus1 = lat + 1;

			int lon = (int) (longitude / 0.25);
			int lonPlus1 = lon + 1;

			// Past the last column, the eastern neighbour wraps around to column 0.
			if (longitude >= 359.75) {
				lon = 1439;
				lonPlus1 = 0;
			}

			// ku and lm are the fractions 0 to 1 within the cell. For example, 45.1 and 10.1 give
			// ku 0.6 and lm 0.4, so corner H1 is weighted 0.6 times 0.4, which is 0.24.
			double ku = 90 - 0.25 * (double) lat - latitude;
			ku = ku / 0.25;
			double lm = longitude - 0.25 * (double) lon;
			lm = lm / 0.25;
			double H1 = earthGravitationalModel.getHeight(lat, lon);
			double H2 = earthGravitationalModel.getHeight(latPlus1, lon);
			double H3 = earthGravitationalModel.getHeight(latPlus1, lonPlus1);
			double H4 = earthGravitationalModel.getHeight(lat, lonPlus1);

			// Bilinear interpolation of the four corner heights, which is then divided by 100.
			double H = (1 - lm) * (1 - ku) * H1 + (lm * (1 - ku) * H4 + (ku * lm * H3 + (1 - lm) * ku * H2));
			offset = H / 100;
		}

		return -(float) (offset - 5);
	}


	public static final int distanceBetweenTrackPoints(TrackPoint src, TrackPoint dest) {
		return (int) haversineDistance(src.getLatitude(), src.getLongitude(), dest.getLatitude(),
		                               dest.getLongitude());
	}


	public static final int distanceBetweenLapPoints(TrainingLapPoint src, TrainingLapPoint dest) {
		return (int) haversineDistance(src.getLatitude(), src.getLongitude(), dest.getLatitude(),
		                               dest.getLongitude());
	}


	/**
	 * Takes the median of 2*medianDelta+1 corrected altitudes centred on fromIndex. Indices past
	 * either end repeat the edge fix. For example, with 5 fixes, fromIndex 0 and delta 2, it reads
	 * indices 0,0,0,1,2 and returns the third value after sorting. If fromIndex is at or past the
	 * end, it returns 0.
	 */
	public static final float medianAltitude(List<Location> list, int fromIndex, int medianDelta) {

		List<Float> altitudes = new ArrayList<Float>();
		if (fromIndex < list.size()) {

			for (int i = 1; i <= medianDelta; i++) {
				int idx = fromIndex - i;
				if (idx < 0)
					idx = 0;
				altitudes.add(getCorrectedAltitude(list.get(idx)));
			}

			altitudes.add(getCorrectedAltitude(list.get(fromIndex)));

			for (int i = 1; i <= medianDelta; i++) {
				int idx = fromIndex + i;
				if (idx >= list.size())
					idx = list.size() - 1;
				altitudes.add(getCorrectedAltitude(list.get(idx)));
			}

		}

		Collections.sort(altitudes);
		return altitudes.size() == 0 ? 0 : altitudes.get(altitudes.size() / 2);
	}


	/**
	 * Only accuracy, position, bearing and altitude are copied. Time, speed and the provider name
	 * stay at their defaults.
	 */
	public static final Location toLocation(TrackPoint point) {
		Location loc = new Location("");
		loc.setAccuracy(point.getAccuracy());
		loc.setLatitude(point.getLatitude());
		loc.setLongitude(point.getLongitude());
		loc.setBearing(point.getBearing());
		loc.setAltitude(point.getAltitude());
		return loc;
	}

}
