package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.android.track.Track;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.local.storage.LocalDatabase;

@RunWith(RobolectricTestRunner.class)
public class TrainingDetailTest {

    @Test
    public void showsFiguresAndLapsAndOpensEachLapAction() {
        MainApp app = TrainingFixtures.loggedInApp();
        app.getCurrentUser().weight = 72;
        Training stored = TrainingFixtures.stored("Morning run", "20260601080000", 2);
        Track track = new Track();
        track.uuid = "track-1";
        track.name = "Ring";
        LocalDatabase db = LocalDatabase.getInstance(app);
        db.insertTrack(track, false, false);
        stored.laps.get(1).trackUuid = track.uuid;
        db.updateTrainingLap(stored, stored.laps.get(1));

        // The history list hands over the training with its laps, without their points
        Intent intent = new Intent(app, TrainingDetailActivity.class)
                .putExtra("training", db.getTraining(stored.uuid, true, false));
        TrainingDetailActivity activity = Robolectric.buildActivity(TrainingDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10.00", text(activity, R.id.TrainingDetailLayoutLengthText));
        assertEquals("km", text(activity, R.id.TrainingDetailLayoutLengthUnit));
        assertEquals("00:50:00", text(activity, R.id.TrainingDetailLayoutDurationText));
        assertEquals("12.0 km/h", text(activity, R.id.TrainingDetailLayoutAvgSpeedText));
        assertEquals("18.0 km/h", text(activity, R.id.TrainingDetailLayoutMaxSpeedText));
        assertEquals("5:00", text(activity, R.id.TrainingDetailLayoutPaceText));
        // MET 12.43 (200 m/min) x 72 kg x 5/6 h
        assertEquals("745", text(activity, R.id.TrainingDetailLayoutCaloriesText));

        ListView laps = activity.lapsFragment.lapsListView;
        assertEquals(2, laps.getCount());
        Class<?>[] opened = {TrainingMapViewerActivity.class, TrainingChartActivity.class, TrackDetailActivity.class};
        for (int action = 0; action < 3; action++) {
            int row = action == 2 ? 1 : 0;
            laps.performItemClick(null, row, row);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(opened[action].getName(), next.getComponent().getClassName());
            if (action < 2) {
                TrainingLap lap = next.getParcelableExtra("trainingLap");
                assertEquals(1, lap.progressive);
                assertEquals(3, lap.points.size());
                assertEquals(stored.uuid, ((Training) next.getParcelableExtra("training")).uuid);
            } else {
                assertEquals(track.uuid, ((Track) next.getParcelableExtra("track")).uuid);
            }
        }
    }

    private static String text(TrainingDetailActivity activity, int id) {
        return ((TextView) activity.infoFragment.getView().findViewById(id)).getText().toString();
    }
}
