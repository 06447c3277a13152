/*
 * Checks how MainApp chooses its current sport mode. Ten trainings of user 7 are stored newest
 * first and that user is set. getMode() must then favour the recent sports over the six older
 * hiking trainings. After reloadMode() the mode is expected to follow the user's bestSport
 * instead.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;

import com.obtania.android.MainApp;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.local.storage.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class DominantSportTest {

    @Test
    public void recentTrainingsOutweighTheBestSport() {
        MainApp app = Fixtures.app();
        // newest first: walking, 2 x mountain biking, walking, then 6 x hiking; only the newest
        // seven count, weighted 1.5 .. 0.5: walking 2.5, mountain biking 2.35, hiking 2.15
        int[] modes = {2, 8, 8, 2, 16, 16, 16, 16, 16, 16};
        List<Training> trainings = new ArrayList<Training>();
        for (int i = 0; i < modes.length; i++) {
            // The day part runs from 20 down to 11, always two digits, so index 0 is the newest
            // training and the timestamps sort correctly as text.
            trainings.add(Fixtures.training("202401" + (20 - i) + "100000", modes[i], 0));
        }
        app.storage.insertTrainings(trainings, false, false);
        User user = new User();
        user.uuid = 7;
        user.bestSport = "cycling";
        // The user is set after the trainings are stored, and uuid 7 matches their owner in
        // Fixtures.
        app.setUser(user);

        assertEquals(new Mode(2), app.getMode());
        // after a sync the mode falls back to the user's best sport
        app.reloadMode();
        // With bestSport set to "cycling", the reloaded mode must have id 4.
        assertEquals(new Mode(4), app.getMode());
    }
}
