package com.obtania.android;

import static com.obtania.android.TrainingFixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.track.ui.TrainingListFragment2;

@RunWith(RobolectricTestRunner.class)
public class TrainingHistoryTest {

    @Test
    public void listsNewestFirstPagesInMoreOpensTheDetailAndDropsADeletedTraining() throws Exception {
        MainApp app = TrainingFixtures.loggedInApp();
        for (int day = 1; day <= 25; day++) {
            TrainingFixtures.stored("Day " + day, String.format("202606%02d080000", day), 0);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TrainingListFragment2 history = (TrainingListFragment2) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        idleUntil(() -> history.adapter.getCount() > 0);
        assertEquals(20, history.adapter.getCount());
        assertEquals("Day 25", history.adapter.getItem(0).getName());
        assertEquals("Day 6", history.adapter.getItem(19).getName());

        // Reaching the list end loads the next page
        history.listView.setSelection(history.listView.getCount() - 1);
        idleUntil(() -> history.adapter.getCount() == 25);
        assertEquals("Day 1", history.adapter.getItem(24).getName());

        history.listView.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TrainingDetailActivity.class.getName(), opened.intent.getComponent().getClassName());

        TrainingDetailActivity detail = Robolectric.buildActivity(TrainingDetailActivity.class, opened.intent).setup().get();
        shadowOf(detail).clickMenuItem(R.id.training_detail_activity_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrainingDetailActivity.DELETED_FEEDBACK_RESULT, shadowOf(detail).getResultCode());
        shadowOf(main).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        idleUntil(() -> history.adapter.getCount() == 24);
        assertEquals("Day 24", history.adapter.getItem(0).getName());
    }
}
