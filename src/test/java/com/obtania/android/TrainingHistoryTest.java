/*
 * Checks the training history on the main screen: newest first in pages of 20, the next page
 * loaded on reaching the list end, and a detail opened for result. A delete in that detail reloads
 * the list from its first page. The second test taps the new-training button, answers the location
 * permission request and expects the recording screen.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import androidx.test.platform.app.InstrumentationRegistry;
import app.track.ui.TrainingHistoryFragment;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class TrainingHistoryTest extends TrainingScreenTest {
	@Test
	public void listsNewestFirstPagesInMoreOpensTheDetailAndDropsADeletedTraining() throws Exception {
		// 25 trainings, one per day, named after their day, so "Day 25" is the newest.
		for (int day = 1; day <= 25; day++)
			stored("Day " + day, String.format("202606%02d080000", day), 0);
		// A finger on the screen: no row is selected, so the list stays at its top when the page arrives
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		MainActivity main = start(MainActivity.class, null);
		TrainingHistoryFragment history = (TrainingHistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ServerTest.await(() -> history.adapter.getCount() > 0);
		// The first page holds 20, newest first.
		assertEquals(20, history.adapter.getCount());
		assertEquals("Day 25", history.adapter.getItem(0).getName());

		// Reaching the list end loads the next page
		history.listView.setSelection(history.listView.getCount() - 1);
		// Moves the main looper's clock on one second so work posted after the scroll gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ServerTest.await(() -> history.adapter.getCount() == 25);
		assertEquals("Day 1", history.adapter.getItem(24).getName());

		// Row 0 is "Day 25"; the detail is started for a result so the list can react to the
		// deletion.
		history.listView.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		TrainingDetailActivity detail = start(TrainingDetailActivity.class, opened.intent);
		shadowOf(detail).clickMenuItem(R.id.training_detail_activity_remove);
		// Confirms the removal dialog.
		clickYes();
		assertEquals(TrainingDetailActivity.DELETED_FEEDBACK_RESULT, shadowOf(detail).getResultCode());
		// Hands the deletion result back to the main screen as Android would.
		shadowOf(main).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// The list reloads from its first page
		ServerTest.await(() -> history.adapter.getCount() == 20 && history.adapter.getItem(0).getName().equals("Day 24"));
	}

	/** The new-training button asks for the location first, and the grant starts the recording. */
	@Test
	public void newTrainingButtonRecordsOnceLocationIsGranted() {
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.TrackTrainingListFAB).performClick();
		ShadowActivity screen = shadowOf(main);
		// Robolectric records the permission request as a started activity with this action.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getNextStartedActivity().getAction());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A grant result of 0 is PERMISSION_GRANTED.
		main.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode, null, new int[] {0});
		assertEquals(TrainingRecordingActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
	}
}
