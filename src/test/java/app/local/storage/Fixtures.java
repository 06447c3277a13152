/*
 * Builds the application and sample trainings shared by the storage and tracking tests. app()
 * gives a MainApp whose LocalDatabase was opened anew. training() gives a two-lap training whose
 * coordinates, altitudes and times encode the lap and point numbers, so tests can check exact
 * read-back values.
 */
package app.local.storage;

import com.obtania.android.MainApp;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;
import com.obtania.android.user.User;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Shared by the data-layer tests. */
public class Fixtures {

    /** Robolectric makes a MainApp per test, but LocalDatabase.instance (static) keeps the last one's: start afresh. */
    public static MainApp app() {
        // The previous test's database is closed before its reference is dropped, so its
        // connection is not left open when a new one is made.
        if (LocalDatabase.instance != null) LocalDatabase.instance.close();
        LocalDatabase.instance = null;
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        // onCreate runs again on the same Application after the reset, so it sets up against a
        // null LocalDatabase.instance.
        app.onCreate();
        return app;
    }

    /** A training of user 7 as the recording makes it: lap l has points p = 1..3 at 45.0lp N. */
    public static Training training(String date, int mode, int status) {
        User user = new User();
        // Uuid 7 is the owner that DominantSportTest later sets as the current user.
        user.uuid = 7;
        Training training = Training.create(user, 0);
        training.date = date;
        training.mode = new Mode(mode);
        training.status = status;
        training.laps = new ArrayList<TrainingLap>();
        for (int l = 1; l <= 2; l++) {
            TrainingLap lap = new TrainingLap(training);
            lap.progressive = l;
            lap.date = date;
            lap.time = 3000;
            for (int p = 1; p <= 3; p++) {
                TrainingLapPoint point = new TrainingLapPoint();
                point.progressive = p;
                // Example: lap 2, point 3 gives 45 + 0.02 + 0.003 = 45.023, the latitude
                // LocalDatabaseTest reads back.
                point.latitude = 45f + l / 100f + p / 1000f;
                point.longitude = 9.5f;
                point.altitude = 100 + p;
                // Point times are 1000, 2000 and 3000 ms, so the last point ends at the lap's time
                // of 3000.
                point.time = p * 1000;
                lap.points.add(point);
            }
            training.laps.add(lap);
        }
        return training;
    }
}
