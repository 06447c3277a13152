/*
 * Drives the training edit screen opened from the detail menu: name, visibility and mode are
 * changed and saved, and the row is read back from the database. The edit result is then fed back
 * to the detail, which retitles itself and passes the edited training on as its own result. A
 * second test picks a photo, checks the saved state size, and recreates the activity to see the
 * photo kept.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import app.local.storage.LocalDatabase;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class TrainingEditTest extends TrainingScreenTest {
	@Test
	public void savesNameVisibilityAndModeAndReturnsTheTraining() {
		Training stored = stored("Ride", "20260601080000", 1);
		TrainingDetailActivity detail = detail(stored);
		shadowOf(detail).clickMenuItem(R.id.training_detail_activity_edit);
		ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();

		TrainingEditActivity edit = start(TrainingEditActivity.class, opened.intent);
		// The surrounding spaces are trimmed on save, as the assertion on the stored name shows.
		edit.metadataFragment.nameEditText.setText(" Evening ride ");
		// Position 0 of the visibility spinner saves a visibility not open to everyone.
		edit.metadataFragment.visibilitySpinner.setSelection(0);
		// Mode.indexOf maps mode id 4 to its spinner position.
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

	/** A picked photo stays across recreation, and the saved state stays far below the binder's 1 MB. */
	@Test
	public void keepsThePickedPhotoOutOfTheSavedState() throws IOException {
		Training stored = stored("Ride", "20260601080000", 1);
		ActivityController<TrainingEditActivity> screen = Robolectric.buildActivity(TrainingEditActivity.class,
				new Intent(app, TrainingEditActivity.class).putExtra("training", stored)).setup();
		// pickAndSave's measured size must stay under 100000 with a 1024 by 768 photo picked.
		assertTrue(ServerTest.pickAndSave(screen, screen.get().metadataFragment.photoView, 1024, 768) < 100000);
		// After recreation the photo is still there at its full width.
		assertEquals(1024, screen.recreate().get().metadataFragment.photo.getWidth());
	}
}
