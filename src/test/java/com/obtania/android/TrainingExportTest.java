package com.obtania.android;

import static com.obtania.android.TrainingFixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.obtania.android.track.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.local.storage.LocalDatabase;

@RunWith(RobolectricTestRunner.class)
public class TrainingExportTest {

    @Test
    public void gpxAndKmlMenuItemsWriteTheFiles() throws Exception {
        MainApp app = TrainingFixtures.loggedInApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Training stored = TrainingFixtures.stored("Lake ride", "20260601080000", 2);
        final TrainingDetailActivity detail = Robolectric.buildActivity(TrainingDetailActivity.class,
                new Intent(app, TrainingDetailActivity.class)
                        .putExtra("training", LocalDatabase.getInstance(app).getTraining(stored.uuid, true, false))).setup().get();
        File dir = new File(Environment.getExternalStorageDirectory(), "Pace Journal");

        int[] items = {R.id.training_detail_activity_to_gpx, R.id.training_detail_activity_to_kml};
        String[] files = {"Lake_ride.gpx", "Lake_ride.kml"};
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            shadowOf(detail).clickMenuItem(items[i]);
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.training_detail_export_toast_success), ShadowToast.getTextOfLatestToast());
            assertTrue(new File(dir, files[i]).length() > 0);
        }
    }
}
