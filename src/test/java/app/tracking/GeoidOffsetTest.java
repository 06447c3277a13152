/*
 * Checks GeoUtils' geoid correction with the grid the app loads itself. getGeoidOffset at two
 * places must equal 5 m minus the geoid height interpolated by hand in the comments.
 * getCorrectedAltitude must add that offset to a fix's altitude.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.obtania.android.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.local.storage.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class GeoidOffsetTest {

    @Test
    public void altitudeIsCorrectedByTheShippedGrid() {
        // Fixtures.app() runs onCreate, where, per the comment below, the app loads the grid that
        // GeoUtils reads.
        MainApp app = Fixtures.app();
        // The app loads assets/WW15MGH.DAC itself. Below Everest, row 248.2, column 347.6 between the
        // nodes -28.19, -28.94 m (row 248) and -31.65, -31.89 m (row 249): a geoid at -29.2708 m,
        // and the 5 m the app adds back
        assertEquals(29.2708 + 5, GeoUtils.getGeoidOffset(27.95, 86.9), 1e-3);
        // West of Greenwich wraps to the last column and column 0: London, row 154.2, column 1439.6
        // between 46.10, 45.82 m and 45.76, 45.57 m gives 45.8748 m
        assertEquals(5 - 45.8748, GeoUtils.getGeoidOffset(51.45, -0.1), 1e-3);

        Location fix = new Location("gps");
        fix.setLatitude(27.95);
        fix.setLongitude(86.9);
        fix.setAltitude(5000);
        // 5000 + (5 - (-29.2708)) = 5034.2708 m, checked with a looser tolerance.
        assertEquals(5000 + 34.2708, GeoUtils.getCorrectedAltitude(fix), 1e-2);
    }
}
