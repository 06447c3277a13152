/*
 * Checks that a fresh DatabaseHelper database holds exactly the expected tables and reports
 * version 10.
 */
package app.local.storage;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createsEverySchemaTable() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // group_concat over the names in sorted order gives one comma-separated string, so a
        // missing or extra table fails a single comparison; the Android and SQLite bookkeeping
        // tables are left out.
        Cursor c = db.rawQuery("SELECT group_concat(name, ',') FROM (SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name)", null);
        c.moveToFirst();
        assertEquals("circle,circleMap,track,trackNote,trackPoint,training,trainingLap,trainingLapPoint,user", c.getString(0));
        c.close();
        assertEquals(10, db.getVersion());
    }
}
