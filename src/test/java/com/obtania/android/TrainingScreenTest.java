/*
 * Base for the training-screen Robolectric tests. Before each test it resets the fixtures, writes
 * user 7 into the logged-in preference and sets that same user on the app, so screens and storage
 * agree on who is logged in. Subclasses then call stored to put a training with laps and points
 * into the LocalDatabase, and detail to open it. clickYes presses the positive button of the
 * latest dialog and runs the main looper so the dialog's work is done before the test asserts.
 */
package com.obtania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import app.local.storage.Fixtures;
import app.local.storage.LocalDatabase;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.*;
import com.obtania.android.user.User;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** The training screens' tests: the app logged in, and trainings stored as the recorder stores them. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrainingScreenTest {
	protected MainApp app = (MainApp) RuntimeEnvironment.getApplication();

	/** Starts the app afresh (the static LocalDatabase outlives a test's application), logged in as user 7 (70 kg). */
	@Before
	public void startApp() {
		Fixtures.app();
		app.recoveryState = 2;
		// The id saved here matches user.uuid below, so the stored login and the in-memory user
		// point at the same user.
		app.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", 7).commit();
		User user = new User();
		user.uuid = 7;
		user.weight = 70;
		app.setUser(user);
	}

	/**
	 * A running training of the user, 10 km in 50 min, stored with its laps of three points: lap n
	 * heads north-east from 45+n/100, 9+n/100 at altitudes 100n+10..100n+30 and speeds n+0.5..n+1.5.
	 */
	static Training stored(String name, String date, int laps) {
		// Reads MainApp.instance's current user, so startApp must already have run or the training
		// has no owner.
		Training t = Training.create(MainApp.instance.getCurrentUser(), 1);
		t.name = name;
		t.date = date;
		t.mode = new Mode(1);
		t.latitude = 45f;
		t.longitude = 9f;
		t.totalLength = 10000;
		// The 50 minutes are kept in milliseconds; the average speed below is 10000 m / 3000 s,
		// about 3.33 m/s.
		t.totalTime = 3000000;
		t.avgSpeed = 10000f / 3000f;
		t.maxSpeed = 5f;
		t.laps = new ArrayList<TrainingLap>();
		for (int n = 1; n <= laps; n++) {
			TrainingLap lap = new TrainingLap(t);
			lap.progressive = n;
			lap.maxSpeed = n + 1.5f;
			for (int p = 1; p <= 3; p++) {
				TrainingLapPoint point = new TrainingLapPoint();
				point.progressive = p;
				// Lap 1, point 2 gives latitude 45.012, longitude 9.014, altitude 120 and speed
				// 2.0, so every point of every lap differs.
				point.latitude = 45f + n * 0.01f + p * 0.001f;
				point.longitude = 9f + n * 0.01f + p * 0.002f;
				point.altitude = 100 * n + 10 * p;
				point.speed = n + 0.5f * p;
				lap.points.add(point);
			}
			t.laps.add(lap);
		}
		LocalDatabase.getInstance(MainApp.instance).insertTraining(t, true, true);
		return t;
	}

	/** The training as the history list hands it on: with its laps, without their points. */
	static Training listed(Training stored) {
		return LocalDatabase.getInstance(MainApp.instance).getTraining(stored.uuid, true, false);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible, so its views and
		// menu exist when this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static TrainingDetailActivity detail(Training training) {
		return start(TrainingDetailActivity.class, new Intent(MainApp.instance, TrainingDetailActivity.class).putExtra("training", training));
	}

	static void clickYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's follow-up work is posted to the main looper; without idling it, the test
		// would see the state from before the click.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
