/*
 * Checks MainApp.recoverTrainings at start-up on two stored trainings and two stats cache files.
 * The training stored with status 2 must come back with status 1 and a new lastEdit, while the one
 * with status 0 keeps both. A stats file older than a day must be deleted and a new one kept, and
 * the app must report itself recovered.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obtania.android.track.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import app.local.storage.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class StartupRecoveryTest {

    @Test
    public void interruptedRecordingIsMarkedAndOldStatsExpire() throws Exception {
        MainApp app = Fixtures.app();
        Training recording = Fixtures.training("20240110100000", 2, 2), stopped = Fixtures.training("20240111100000", 2, 0);
        // Both get the same lastEdit, so only a change made by recovery can make them differ.
        recording.lastEdit = stopped.lastEdit = "20240111100000";
        app.storage.insertTrainings(Arrays.asList(recording, stopped), false, false);
        File stale = app.getCacheManager().statsCache.fileCache.getFile("1"), fresh = app.getCacheManager().statsCache.fileCache.getFile("2");
        assertTrue(stale.createNewFile() && fresh.createNewFile());
        // One day plus one minute (86400000 + 60000 ms) back, just past the age the stale file
        // must exceed; the fresh file keeps the current time.
        stale.setLastModified(System.currentTimeMillis() - 86400000L - 60000L);

        app.recoverTrainings();

        assertTrue(app.isRecovered());
        Training recovered = app.storage.getTraining(recording.uuid, false, false);
        assertEquals(1, recovered.status);
        assertNotEquals("20240111100000", recovered.lastEdit);
        assertEquals(0, app.storage.getTraining(stopped.uuid, false, false).status);
        assertEquals("20240111100000", app.storage.getTraining(stopped.uuid, false, false).lastEdit);
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }
}
