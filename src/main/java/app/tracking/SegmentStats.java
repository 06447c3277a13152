/*
 * Accumulates running statistics for a track segment from GPS locations: altitude extremes and
 * average, length, speeds, and slope and height figures split into rising and dropping parts. Each
 * location goes through addLocation, which stores it in a 20-entry ring buffer and updates all
 * totals at once; the getters only divide or combine those totals. Slope figures use points
 * already in the buffer, so only the last 20 locations influence them.
 */
package app.tracking;

import android.location.Location;
import android.location.LocationManager;

import com.obtania.android.track.TrainingLapPoint;

import java.util.ArrayList;
import java.util.List;

public class SegmentStats{
    // ring buffer of the most recent locations
    public Location[] locations = new Location[20];
    /**
     * Array position of the oldest stored location; it moves only once the buffer is full.
     */
    public int ringStart;
    public int pointCount;
	// sum of the corrected altitudes, divided by pointsAdded for the average
	public double avgAltitude = 0;

	// -100000.0 marks a value that has not been set yet
	public double maxAltitude = -100000.0;
	public double minAltitude = -100000.0;
	
	public float totalHeightDifference;
	
	public float maxSpeed = 0f;
	public float maxSlopeDropping;
	public float maxSlopeRising;
	
	public boolean disabled;
	
	public float totalLength = 0f;
	public int pointsAdded = 0;
	
	public int droppingCount;
	public int risingCount;
	public float slopeSumDropping;
	public float slopeSumRising;
	
	public float totalLengthDropping;
	public float totalLengthRising;
	public float heightDiffDropping;
	public float heightDiffRising;
	public long totalTimeDropping;
	public long totalTimeRising;
	public float maxSpeedDropping;
	public float maxSpeedRising;
	
	public WeightedSpeedTracker overallSpeed = new WeightedSpeedTracker();
	public WeightedSpeedTracker risingSpeed = new WeightedSpeedTracker();
	public WeightedSpeedTracker droppingSpeed = new WeightedSpeedTracker();
	
	public Float previousAltitude;

	/**
	 * Copies the lap point's fields into a GPS-provider Location, so lap points are counted
	 * exactly as addLocation counts locations.
	 */
	public void addLapPoint(TrainingLapPoint lapPoint) {
		if (disabled) return;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setAccuracy(lapPoint.getAccuracy());
		location.setAltitude(lapPoint.getAltitude());
		location.setBearing(lapPoint.getBearing());
		location.setLatitude(lapPoint.getLatitude());
		location.setLongitude(lapPoint.getLongitude());
		location.setSpeed(lapPoint.getSpeed());
		location.setTime(lapPoint.getTime());
		addLocation(location);
	}

	public float getAvgSlope() {
		if (totalLength == 0) return 0;
		return totalHeightDifference / totalLength;
	}
	public float getAvgSlopeDropping() {
		if (droppingCount == 0) return 0;
		return slopeSumDropping / droppingCount;
	}
	public float getAvgSlopeRising() {
		if (risingCount == 0) return 0;
		return slopeSumRising / risingCount;
	}
	public float getAvgSpeed() {
		return overallSpeed.getAverageSpeed();
	}
	public float getAvgSpeedDropping() {
		return droppingSpeed.getAverageSpeed();
	}
	public float getAvgSpeedRising() {
		return risingSpeed.getAverageSpeed();
	}
	public double getAvgAltitude() {
		if (pointsAdded == 0) return 0;
		return avgAltitude / pointsAdded;
	}
	public float getMaxSlope() {
		return Math.max(Math.abs(maxSlopeRising), Math.abs(maxSlopeDropping));
	}
	
	/**
	 * Returns the entry before the newest one; with fewer than two points the index is negative,
	 * the array access throws and null is returned.
	 */
	public Location getLastLocation() {
		try {
			return getLocation(pointCount - 2);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Plain mean of the newest reported speeds, walking back until their summed spacing reaches
	 * 100 m or the buffer runs out. Example: points 60 m apart give three speeds, since the sum
	 * reaches 120 m at the third.
	 */
	public float getRecentAvgSpeed() {
		float avgSpeed = 0f;
		int count = 0;
		float segmentLength = 0;
		Location lastLocation = null;
		float speedSum = 0;
		// walk backwards from the newest location until about 100 m are covered
		for (int i = 1; segmentLength < 100f && i <= pointCount; i++) {
			Location location = getLocation(pointCount - i);
			if (lastLocation != null) segmentLength += GeoUtils.distanceBetween(lastLocation, location);
			speedSum += location.getSpeed();
			count++;
			lastLocation = location;
		}
		if (count != 0) avgSpeed = speedSum / count;
		return avgSpeed;
	}
	
	/**
	 * Mean of the two newest speeds; with one point its speed is halved as if averaged with zero,
	 * and with none the result is 0.
	 */
	public float getCurrentSpeed() {
		float currentSpeed = 0f;
		if (pointCount == 1) {
			currentSpeed = getLocation(pointCount-1).getSpeed() / 2f;
		} else if (pointCount > 1) {
			currentSpeed = (getLocation(pointCount-1).getSpeed() + getLocation(pointCount-2).getSpeed()) / 2f;
		}
		return currentSpeed;
	}
	
	@Override
	public String toString() {
		return "MeasureHandler [getAvgSpeed()=" + getAvgSpeed()
				+ ", getAvgAltitude()=" + getAvgAltitude() + ", getAvgSlope()="
				+ getAvgSlope() + ", getMaxSpeed()=" + maxSpeed + ", getMaxSlope()="
				+ getMaxSlope() + ", getMaxAltitude()=" + maxAltitude
				+ ", getMinAltitude()=" + minAltitude + ", getMaxSlopeDropping()="
				+ maxSlopeDropping + ", getMaxSlopeRising()=" + maxSlopeRising
				+ ", getAvgSlopeDropping()=" + getAvgSlopeDropping() + ", getAvgSlopeRising()="
				+ getAvgSlopeRising() + ", getTotalLengthDropping()=" + totalLengthDropping
				+ ", getTotalLengthRising()=" + totalLengthRising + ", getHeightDiffDropping()="
				+ heightDiffDropping + ", getHeightDiffRising()=" + heightDiffRising
				+ ", getTotalTimeDropping()=" + totalTimeDropping + ", getTotalTimeRising()="
				+ totalTimeRising + ", getMaxSpeedDropping()=" + maxSpeedDropping
				+ ", getMaxSpeedRising()=" + maxSpeedRising + ", getAvgSpeedRising()="
				+ getAvgSpeedRising() + ", getAvgSpeedDropping()="
				+ getAvgSpeedDropping() + ", getTotalHeightDifference()="
				+ totalHeightDifference + "]";
	}

	public void addLocation(Location location) {
		if (disabled) return;
		// Once full, the new location replaces the oldest slot and ringStart advances. Example:
		// full with ringStart 0, the next location goes to slot 0, ringStart becomes 1 and
		// getLocation(19) reads slot 0.
		if (pointCount == locations.length) {
			// buffer full: overwrite the oldest entry
			locations[ringStart] = location;
			ringStart = (ringStart + 1) % locations.length;
		} else {
			locations[pointCount] = location;
			pointCount++;
		}

		pointsAdded++;

		double correctedAltitude = GeoUtils.getCorrectedAltitude(location);
		if (correctedAltitude > maxAltitude || maxAltitude == -100000.0) {
			maxAltitude = GeoUtils.getCorrectedAltitude(location);
		}
		if (minAltitude == -100000.0 || GeoUtils.getCorrectedAltitude(location) < minAltitude) minAltitude = GeoUtils.getCorrectedAltitude(location);

		maxSpeed = Math.max(maxSpeed, getCurrentSpeed());
		overallSpeed.addLocation(location);

		totalLength += pointCount > 1 ? GeoUtils.distanceBetween(getLocation(pointCount-1), getLocation(pointCount-2)) : 0f;
		avgAltitude += GeoUtils.getCorrectedAltitude(location);

		// Slope work needs five points and uses the pair two and one steps before the newest,
		// leaving the newest point out of the pair.
		if (pointCount > 4) {
			int index1 = pointCount - 3;
			int index2 = pointCount - 2;
			// Copies the buffer in logical order, oldest first, so list indexes match getLocation
			// indexes for medianAltitude.
			List<Location> tmpLocations = new ArrayList<Location>(pointCount);
			for (int i = 0; i < pointCount; i++) {
				tmpLocations.add(getLocation(i));
			}

			float altitude1 = GeoUtils.medianAltitude(tmpLocations, index1, 2);
			float altitude2 = GeoUtils.medianAltitude(tmpLocations, index2, 2);

			float speed1 = getLocation(index1).getSpeed();
			float speed2 = getLocation(index2).getSpeed();
			float localFixedSpeed = (speed1 + speed2) / 2.0f;

			// only height changes above 12 m count towards the height difference
			if (previousAltitude == null) {
				previousAltitude = altitude2;
			} else {
				float heightDif = Math.abs(altitude2 - previousAltitude);
				if (heightDif > 12f) {
					totalHeightDifference += heightDif;
					if (altitude2 > previousAltitude) {
						heightDiffRising += heightDif;
					} else {
						heightDiffDropping += heightDif;
					}
					previousAltitude = altitude2;
				}
			}

			// segmentDistance and segmentTime keep the single pair's span, which is what the
			// rising and dropping totals add; only the slope uses the widened segment.
			float segmentLength = GeoUtils.distanceBetween(getLocation(index1), getLocation(index2));
			float segmentDistance = segmentLength;
			long segmentTime = getLocation(index2).getTime() - getLocation(index1).getTime();
			// Older minus newer altitude, so a climb gives a negative value and the slope sign
			// follows.
			float heightDif = altitude1 - altitude2;
			// extend the segment backwards until it is long enough to measure a slope
			for (int backCount = 0; backCount < 20; backCount++) {
				int offsetIndex1 = index1 - backCount;
				int offsetIndex2 = offsetIndex1 - 1;
				if (segmentLength >= 200f) break;
				if (offsetIndex2 < 0) break;
				segmentLength += GeoUtils.distanceBetween(getLocation(offsetIndex2), getLocation(offsetIndex1));
				heightDif += GeoUtils.medianAltitude(tmpLocations, offsetIndex2, 2) - GeoUtils.medianAltitude(tmpLocations, offsetIndex1, 2);
			}

			// Segments under 75 m give no slope. The slope is height change over the hypotenuse.
			// Example: 100 m with heightDif -5 gives about -0.0499, past -0.045, so it counts as
			// rising.
			if (segmentLength >= 75f) {
				float slope = (float) (heightDif / Math.sqrt(Math.pow(segmentLength, 2.0) + Math.pow(heightDif, 2.0)));
				// These maxima take any slope, even ones too flat for the rising or dropping
				// buckets below.
				if (slope < 0 && -slope > maxSlopeRising) {
					maxSlopeRising = Math.abs(slope);
				}
				if (slope > 0 && slope > maxSlopeDropping) {
					maxSlopeDropping = Math.abs(slope);
				}
				if (slope <= -0.045) {
					risingCount++;
					risingSpeed.addLocation(getLocation(index2));
					slopeSumRising += Math.abs(slope);
					totalLengthRising += segmentDistance;
					totalTimeRising += segmentTime;
					maxSpeedRising = Math.max(localFixedSpeed, maxSpeedRising);
					maxSlopeRising = Math.max(Math.abs(slope), Math.abs(maxSlopeRising));
				} else if (slope >= 0.045) {
					droppingCount++;
					droppingSpeed.addLocation(getLocation(index2));
					slopeSumDropping += Math.abs(slope);
					totalLengthDropping += segmentDistance;
					totalTimeDropping += segmentTime;
					maxSpeedDropping = Math.max(localFixedSpeed, maxSpeedDropping);
					maxSlopeDropping = Math.max(Math.abs(slope), Math.abs(maxSlopeDropping));
				}
			}
		}
	}

	/**
	 * Maps a logical index, 0 being the oldest, to its array slot; callers keep it within 0 to
	 * pointCount - 1.
	 */
	public Location getLocation(int index) {
		return locations[(ringStart + index) % locations.length];
	}


}
