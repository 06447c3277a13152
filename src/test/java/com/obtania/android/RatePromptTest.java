/*
 * Checks the rate prompt's thresholds by relaunching MainActivity with chosen state. launch adds
 * trainings until the app counts enough, restarting the app object after each one. It then writes
 * the install date and launch count to the RateThisApp prefs and returns the latest dialog.
 * Falling one short on trainings, days or launches shows nothing. The values 3, 11 and 9 show the
 * prompt and reset the count; declining sets the opt-out, after which the prompt stays away.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.obtania.android.track.Training;
import com.obtania.android.user.User;

import app.local.storage.LocalDatabase;
import app.local.storage.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A4: the rate prompt shows once there are 10 launches, 10 days since install and 3 trainings, and not before. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    MainApp app = MainApp.instance;
    SharedPreferences prefs = app.getSharedPreferences("RateThisApp", 0);

    /** The app starts again (user and trainings count read at start) with the given state, and its main screen opens. */
    AlertDialog launch(int trainings, int days, int launchesBefore) {
        LocalDatabase db = LocalDatabase.getInstance(app);
        // The uuid uses the current count, so the trainings get distinct ids t0, t1, t2.
        while (app.getTrainingCount() < trainings) {
            Training training = new Training();
            training.uuid = "t" + app.getTrainingCount();
            db.insertTraining(training, false, false);
            // onTerminate followed by onCreate acts as a restart, so the app reads the training
            // count again.
            app.onTerminate();
            app.onCreate();
        }
        // days * 86400000L is the age in milliseconds; the long literal keeps the product from
        // overflowing int, for example 11 days gives 950400000.
        prefs.edit().putLong("rta_install_date", System.currentTimeMillis() - days * 86400000L)
                .putInt("rta_launch_times", launchesBefore).commit();
        // Clears earlier dialogs, so null means this launch showed none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void promptNeedsTenLaunchesTenDaysAndThreeTrainings() {
        User user = new User();
        user.uuid = 7;
        UserDao.insertUser(LocalDatabase.getInstance(app).database, user, false, false);
        app.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", 7).commit();

        assertNull(launch(2, 11, 9));
        assertNull(launch(3, 9, 9));
        assertNull(launch(3, 11, 8));
        // The last launch stored 8 before the screen opened, and the launch itself added one,
        // giving 9.
        assertEquals(9, prefs.getInt("rta_launch_times", 0));

        AlertDialog prompt = launch(3, 11, 9);
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rta_dialog_title), shadowOf(prompt).getTitle().toString());
        // Showing the prompt sets the launch count back to 0.
        assertEquals(0, prefs.getInt("rta_launch_times", -1));

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("rta_opt_out", false));
        // With the opt-out stored, the same thresholds no longer bring the prompt.
        assertNull(launch(3, 11, 9));
    }
}
