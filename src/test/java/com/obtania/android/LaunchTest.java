/*
 * Checks the startup path. A training in status 2 and a two-day-old stats cache file are planted,
 * then the test waits for the splash to finish. It expects MainActivity to be opened, the app
 * marked recovered, the training set to status 1, the file deleted and text to speech created. A
 * second test opens another screen first; that screen redirects to the splash, which then finishes
 * without starting anything.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obtania.android.track.Training;

import app.local.storage.LocalDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A1: the splash runs the startup recovery off the UI thread, then opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    MainApp app = MainApp.instance;

    /** Runs the main looper until the splash, whose recovery runs on its own thread, has finished. */
    Intent awaitFinish(Activity splash) throws InterruptedException {
        // Makes at most 200 rounds of 25 ms, about five seconds, so the recovery thread can post
        // its result, which the idle main looper then runs.
        for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(splash.isFinishing());
        // Returns null when the splash finished without starting an activity, which the second
        // test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void splashRecoversTrainingsAndOpensMain() throws Exception {
        Training training = new Training();
        training.uuid = "interrupted";
        training.date = "20240501100000";
        training.status = 2;
        LocalDatabase.getInstance(app).insertTraining(training, false, false);
        File stale = app.getCacheManager().statsCache.fileCache.getFile("7");
        // Backdating the file by 2 × 86400000 ms makes it two days old, so the recovery is
        // expected to delete it.
        assertTrue(stale.createNewFile() && stale.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Intent next = awaitFinish(Robolectric.buildActivity(SplashActivity.class).setup().get());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.isRecovered());
        assertEquals(1, LocalDatabase.getInstance(app).getTraining("interrupted", false, false).status);
        assertFalse(stale.exists());
        assertNotNull(app.tts);
    }

    @Test
    public void screenBeforeStartSendsToSplashWhichOpensNothingMore() throws Exception {
        Robolectric.buildActivity(RemovedTrackListActivity.class).setup();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        // The splash built from the redirect intent finishes, and no further activity follows.
        assertNull(awaitFinish(Robolectric.buildActivity(SplashActivity.class, splash).setup().get()));
        assertTrue(app.isRecovered());
    }
}
