package app.tracking;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.obtania.android.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import app.local.storage.Fixtures;
import egm.geoid.GeoidModel;

@RunWith(RobolectricTestRunner.class)
public class GeoidOffsetTest {

    @Test
    public void altitudeIsCorrectedByTheGridOffset() throws Exception {
        MainApp app = Fixtures.app();
        Location fix = new Location("gps");
        fix.setLatitude(45.1);
        fix.setLongitude(10.3);
        fix.setAltitude(300);
        // no grid shipped: the fixed fallback
        assertEquals(265f, GeoUtils.getCorrectedAltitude(fix), 1e-3);

        // a WW15MGH.DAC-format grid: 721 rows from 90N, 1440 columns from 0E, big-endian cm,
        // rising 10 cm a row southwards and 1 cm a column eastwards
        ByteBuffer grid = ByteBuffer.allocate(721 * 1440 * 2);
        for (int row = 0; row < 721; row++) {
            for (int col = 0; col < 1440; col++) grid.putShort((short) (row * 10 + col));
        }
        app.geoid = new GeoidModel(new ByteArrayInputStream(grid.array()));
        // row 179.6, column 41.2: 1796 + 41.2 cm of geoid height, 5 m added back
        assertEquals(300 - 18.372 + 5, GeoUtils.getCorrectedAltitude(fix), 1e-3);
        // west of Greenwich wraps to the last column and column 0: row 0.4, column 1439 + 0.6
        // gives 0.24 * 1439 + 0.24 * 10 + 0.16 * 1449 = 579.6 cm
        assertEquals(5 - 5.796, GeoUtils.getGeoidOffset(89.9, -0.1), 1e-3);
    }
}
