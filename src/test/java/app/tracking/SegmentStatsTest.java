/*
 * Feeds SegmentStats sixty synthetic GPS fixes over a flat geoid and checks its results. These
 * cover total length, the altitude range and average, the average speed, the steepest slopes, the
 * height climbed and descended, and how length and time split into rising and dropping parts.
 */
package app.tracking;

import static org.junit.Assert.assertArrayEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import app.local.storage.Fixtures;
import egm.geoid.GeoidModel;

@RunWith(RobolectricTestRunner.class)
public class SegmentStatsTest {

    @Test
    public void climbAndDescentStats() throws Exception {
        // a flat geoid: every corrected altitude is the fix's plus 5 m
        Fixtures.app().geoid = new GeoidModel(new ByteArrayInputStream(new byte[721 * 1440 * 2]));
        SegmentStats stats = new SegmentStats();
        // 30 fixes climbing 1 m every 11 m northwards, then 30 descending; 5 m/s on average, one every 2 s
        for (int i = 0; i < 60; i++) {
            Location fix = new Location("gps");
            // Each step north is 11 / 6372800 radians, 11 m on a sphere of that radius in metres.
            // 59 steps give a total length of 649 m.
            fix.setLatitude(45 + i * Math.toDegrees(11 / 6372800.0));
            fix.setLongitude(9);
            // Altitudes run 100 to 129 and back down to 100. Adding 5 m gives max 134, min 105 and
            // average 114.5 + 5 = 119.5.
            fix.setAltitude(100 + (i < 30 ? i : 59 - i));
            // Speeds alternate 4 and 6 m/s, so their average is 5.
            fix.setSpeed(i % 2 == 0 ? 4 : 6);
            fix.setTime(i * 2000L);
            stats.addLocation(fix);
        }
        // Expected values in order: length, max and min altitude, average altitude, average speed.
        assertArrayEquals(new float[] {649, 134, 105, 119.5f, 5}, new float[] {stats.totalLength, (float) stats.maxAltitude,
                (float) stats.minAltitude, (float) stats.getAvgAltitude(), stats.getAvgSpeed()}, 0.01f);
        // 1 m in 11 m, the sine 1 / sqrt(122) both ways; 29 m each way counts twice 13 m past the
        // 12 m threshold
        assertArrayEquals(new float[] {0.0905f, 0.0905f, 26, 26, 52}, new float[] {stats.maxSlopeRising, stats.maxSlopeDropping,
                stats.heightDiffRising, stats.heightDiffDropping, stats.totalHeightDifference}, 1e-4f);
        // the slope window (75 to 200 m back) lags the turn at the top
        assertArrayEquals(new float[] {308, 56, 176, 32}, new float[] {stats.totalLengthRising, stats.totalTimeRising / 1000f,
                stats.totalLengthDropping, stats.totalTimeDropping / 1000f}, 0.01f);
    }
}
