/*
 * Averages speed over time by weighting the mean speed of each pair of consecutive locations by
 * their time gap, capped at 10 s. Example: speeds 2 and 4 a minute apart add 3 × 10000.
 */
package app.tracking;

import android.location.Location;

public class WeightedSpeedTracker {
	public Location lastLocation;
	public long maxGapMillis = 10000;
	public float weightedSpeedSum;
	public float weightTotal;
	
	public void addLocation(Location location) {
		if (lastLocation != null) {
			float speed1 = lastLocation.getSpeed();
			float speed2 = location.getSpeed();
			float avgSpeed = (speed1 + speed2) / 2f;
			// weight by elapsed time, capped so that gaps do not dominate
			long weight = Math.min(location.getTime() - lastLocation.getTime(), maxGapMillis);
			weightTotal += weight;
			weightedSpeedSum += avgSpeed * weight;
		}
		lastLocation = location;
	}
	
	public float getAverageSpeed() {
		if (weightTotal == 0f) return 0f;
		return weightedSpeedSum / weightTotal;
	}
}
