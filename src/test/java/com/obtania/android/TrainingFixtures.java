package com.obtania.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;
import com.obtania.android.user.User;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.local.storage.LocalDatabase;

/** The training screens' test data: a logged-in user and trainings stored as the recorder stores them. */
final class TrainingFixtures {
    static final long USER_ID = 7;

    /** The app started afresh (the static LocalDatabase outlives a test's application) and logged in as USER_ID (70 kg). */
    static MainApp loggedInApp() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        if (LocalDatabase.instance != null)
            LocalDatabase.instance.close();
        LocalDatabase.instance = null;
        app.onCreate();
        app.recoveryState = 2;
        app.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", USER_ID).commit();
        User user = new User();
        user.uuid = USER_ID;
        user.weight = 70;
        app.setUser(user);
        return app;
    }

    /**
     * A running training of the user, 10 km in 50 min, with laps of three points each (lap n at
     * altitudes 100n+10..100n+30 and speeds n+0.5..n+1.5), stored with its laps and points.
     */
    static Training stored(String name, String date, int laps) {
        Training t = Training.create(((MainApp) MainApp.instance).getCurrentUser(), 1);
        t.name = name;
        t.date = date;
        t.mode = new Mode(1);
        t.latitude = 45f;
        t.longitude = 9f;
        t.totalLength = 10000;
        t.totalTime = 3000000;
        t.avgSpeed = 10000f / 3000f;
        t.maxSpeed = 5f;
        t.laps = new ArrayList<TrainingLap>();
        for (int n = 1; n <= laps; n++) {
            TrainingLap lap = new TrainingLap(t);
            lap.progressive = n;
            lap.time = 1000000;
            lap.maxSpeed = n + 1.5f;
            for (int p = 1; p <= 3; p++) {
                TrainingLapPoint point = new TrainingLapPoint();
                point.progressive = p;
                point.latitude = 45f + n * 0.01f + p * 0.001f;
                point.longitude = 9f + n * 0.01f + p * 0.002f;
                point.altitude = 100 * n + 10 * p;
                point.speed = n + 0.5f * (p - 1) + 0.5f;
                lap.points.add(point);
            }
            t.laps.add(lap);
        }
        LocalDatabase.getInstance(MainApp.instance).insertTraining(t, true, true);
        return t;
    }

    /** Runs the main looper until the loaders' background work has reached the screen. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TrainingFixtures() {
    }
}
