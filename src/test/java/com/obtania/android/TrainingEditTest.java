package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.local.storage.LocalDatabase;

@RunWith(RobolectricTestRunner.class)
public class TrainingEditTest {

    @Test
    public void savesNameVisibilityAndModeAndReturnsTheTraining() {
        MainApp app = TrainingFixtures.loggedInApp();
        Training stored = TrainingFixtures.stored("Ride", "20260601080000", 1);
        TrainingDetailActivity detail = Robolectric.buildActivity(TrainingDetailActivity.class,
                new Intent(app, TrainingDetailActivity.class).putExtra("training", stored)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.training_detail_activity_edit);
        ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();

        TrainingEditActivity edit = Robolectric.buildActivity(TrainingEditActivity.class, opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        edit.metadataFragment.nameEditText.setText("  Evening ride ");
        edit.metadataFragment.visibilitySpinner.setSelection(0);
        edit.metadataFragment.modeSpinner.setSelection(Mode.indexOf(4));
        shadowOf(edit).clickMenuItem(R.id.menu_save);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Training row = LocalDatabase.getInstance(app).getTraining(stored.uuid, false, false);
        assertEquals("Evening ride", row.name);
        assertFalse(row.visibility.everyone);
        assertEquals(4, row.mode.id);

        // The detail shows the returned training and hands it on to the history
        shadowOf(detail).receiveResult(opened.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Evening ride", detail.getTitle().toString());
        assertEquals(TrainingDetailActivity.TRAINING_EDITED_RESULT, shadowOf(detail).getResultCode());
        assertEquals(4, ((Training) shadowOf(detail).getResultIntent().getParcelableExtra("training")).mode.id);
    }
}
