/*
 * Exercises three ways a training leaves the device: removing one never synced, removing an
 * uploaded one only locally, and removing one remotely too. sync() runs a round with the server
 * between steps, and the server's and database's records are then checked. The removed list then
 * offers only the locally removed uploaded training, and restoring it brings it back at the next
 * sync.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import app.local.storage.LocalDatabase;
import com.obtania.android.fragments.RemovedTrainingListFragment;
import com.obtania.android.track.Training;
import org.junit.Test;

public class TrainingRemovalTest extends ServerTest {

	@Test
	public void removesLocallyOrAlsoRemotelyAndRestoresFromTheRemovedList() throws Exception {
		login("eve@x.org");
		assertEquals(1, sync());
		// After the sync the local database holds user 1, who becomes the app's current user
		// before trainings are stored for it.
		LocalDatabase db = LocalDatabase.getInstance(app);
		((MainApp) app).setUser(db.getUser(1L, false, false));
		// Removed before any sync, so it never reaches the server and is not listed later.
		Training never = storeTraining("never-sent", 1);
		remove(never, R.id.training_detail_activity_remove);
		storeTraining("kept", 1);
		storeTraining("gone", 1);
		// This sync uploads "kept" and "gone".
		assertEquals(1, sync());

		remove(db.getTraining("kept", true, false), R.id.training_detail_activity_remove);
		// The remote item also deletes it on the server at the next sync; the plain item leaves
		// the server copy.
		remove(db.getTraining("gone", true, false), R.id.training_detail_activity_remove_remotely);
		assertEquals(1, sync());
		assertFalse(server.trainings.containsKey("gone"));
		assertTrue(server.trainings.containsKey("kept"));
		assertNull(db.getTraining("kept", false, false));
		assertNull(db.getTraining("gone", false, false));

		// Only the uploaded training removed from this device is listed; restoring it brings it back at the next sync
		RemovedTrainingListActivity removed = TrainingScreenTest.start(RemovedTrainingListActivity.class, null);
		RemovedTrainingListFragment list = (RemovedTrainingListFragment) removed.getSupportFragmentManager().findFragmentByTag("RemovedTrainingListFragment");
		assertEquals(1, list.adapter.getCount());
		assertEquals("kept", ((Training) list.adapter.getItem(0)).uuid);
		// A long press asks to restore; the confirmed answer empties the list and shows the empty
		// message.
		list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, 0, 0);
		TrainingScreenTest.clickYes();
		assertEquals(0, list.adapter.getCount());
		assertEquals(View.VISIBLE, list.emptyMessageView.getVisibility());
		assertEquals(1, sync());
		assertNotNull(db.getTraining("kept", false, false));
	}

	/**
	 * Opens the detail, picks the removal item, confirms it, and expects the detail to close.
	 */
	private void remove(Training training, int menuItem) {
		TrainingDetailActivity detail = TrainingScreenTest.detail(training);
		shadowOf(detail).clickMenuItem(menuItem);
		TrainingScreenTest.clickYes();
		assertTrue(detail.isFinishing());
	}
}
