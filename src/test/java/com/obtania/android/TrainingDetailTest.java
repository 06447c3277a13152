/*
 * Opens the training detail screen for a stored training and checks the figures its info part
 * shows. It then runs each lap action: map and chart for a lap, and the track detail for a lap
 * linked to a stored track. A second test hands over a training read straight from the database
 * and checks that the laps list still fills.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.*;
import app.local.storage.LocalDatabase;
import com.obtania.android.track.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TrainingDetailTest extends TrainingScreenTest {
	@Test
	public void showsFiguresAndLapsAndOpensEachLapAction() throws Exception {
		// The weight feeds the calorie figure checked below.
		app.getCurrentUser().weight = 72;
		Training stored = stored("Run", "20260601080000", 2);
		Track track = new Track();
		track.uuid = "ring";
		LocalDatabase db = LocalDatabase.getInstance(app);
		db.insertTrack(track, false, false);
		// Only lap 1 gets a track, which the third lap action opens.
		stored.laps.get(1).trackUuid = track.uuid;
		db.updateTrainingLap(stored, stored.laps.get(1));

		TrainingDetailActivity activity = detail(listed(stored));
		ServerTest.await(() -> activity.lapsFragment.lapsListView != null);
		// Ten km in 50 minutes gives 12.0 km/h on average and 5:00 per km.
		String[] shown = { "10.00", "km", "00:50:00", "12.0 km/h", "18.0 km/h", "5:00", "745" };
		int[] views = { R.id.TrainingDetailLayoutLengthText, R.id.TrainingDetailLayoutLengthUnit, R.id.TrainingDetailLayoutDurationText,
				R.id.TrainingDetailLayoutAvgSpeedText, R.id.TrainingDetailLayoutMaxSpeedText, R.id.TrainingDetailLayoutPaceText,
				R.id.TrainingDetailLayoutCaloriesText /* MET 12.43 at 200 m/min x 72 kg x 5/6 h */ };
		for (int i = 0; i < views.length; i++)
			assertEquals(shown[i], ((TextView) activity.infoFragment.getView().findViewById(views[i])).getText().toString());

		ListView laps = activity.lapsFragment.lapsListView;
		assertEquals(2, laps.getCount());
		Class<?>[] opened = { TrainingMapViewerActivity.class, TrainingChartActivity.class, TrackDetailActivity.class };
		for (int action = 0; action < 3; action++) {
			// action / 2 taps lap 0 for the map and chart actions and lap 1, the one with a track,
			// for the third.
			laps.performItemClick(null, action / 2, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(opened[action].getName(), next.getComponent().getClassName());
			if (action < 2) {
				// The map and chart get the lap with its three points and the training it belongs
				// to.
				assertEquals(3, ((TrainingLap) next.getParcelableExtra("trainingLap")).points.size());
				assertEquals(stored.uuid, ((Training) next.getParcelableExtra("training")).uuid);
			} else
				assertEquals(track.uuid, ((Track) next.getParcelableExtra("track")).uuid);
		}
	}

	/** A training handed on before its laps were loaded still shows them. */
	@Test
	public void loadsLapsNotYetLoaded() throws Exception {
		Training stored = stored("Run", "20260601080000", 2);
		// Read from the database rather than passed through listed(), so the activity itself must
		// load the laps.
		TrainingDetailActivity activity = detail(LocalDatabase.getInstance(app).getTraining(stored.uuid, false, false));
		ServerTest.await(() -> activity.lapsFragment.lapsListView != null);
		assertEquals(2, activity.lapsFragment.lapsListView.getCount());
	}
}
