package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.local.storage.LocalDatabase;
import com.obtania.android.fragments.RemovedTrainingListFragment;
import com.obtania.android.track.Training;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TrainingRemovalTest extends ServerTest {

	@Test
	public void removesLocallyOrAlsoRemotelyAndRestoresFromTheRemovedList() throws Exception {
		login("eve@x.org");
		assertEquals(1, sync());
		LocalDatabase db = LocalDatabase.getInstance(app);
		((MainApp) app).setUser(db.getUser(1L, false, false));
		Training never = storeTraining("never-sent", 1);
		remove(never, R.id.training_detail_activity_remove);
		storeTraining("kept", 1);
		storeTraining("gone", 1);
		assertEquals(1, sync());

		remove(db.getTraining("kept", true, false), R.id.training_detail_activity_remove);
		remove(db.getTraining("gone", true, false), R.id.training_detail_activity_remove_remotely);
		assertNull(db.getTraining("kept", false, false));
		assertNull(db.getTraining("gone", false, false));
		assertEquals(1, sync());
		assertFalse(server.trainings.containsKey("gone"));
		assertTrue(server.trainings.containsKey("kept"));
		assertNull(db.getTraining("kept", false, false));

		// Only the uploaded training removed from this device is listed; restoring it brings it back at the next sync
		RemovedTrainingListActivity removed = Robolectric.buildActivity(RemovedTrainingListActivity.class).setup().get();
		RemovedTrainingListFragment list = (RemovedTrainingListFragment) removed.getSupportFragmentManager().findFragmentByTag("RemovedTrainingListFragment");
		assertEquals(1, list.adapter.getCount());
		assertEquals("kept", ((Training) list.adapter.getItem(0)).uuid);
		list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, 0, 0);
		clickYes();
		assertEquals(0, list.adapter.getCount());
		assertEquals(View.VISIBLE, list.emptyMessageView.getVisibility());
		assertEquals(1, sync());
		assertNotNull(db.getTraining("kept", false, false));
	}

	private void remove(Training training, int menuItem) {
		TrainingDetailActivity detail = Robolectric.buildActivity(TrainingDetailActivity.class,
				new Intent(app, TrainingDetailActivity.class).putExtra("training", training)).setup().get();
		shadowOf(detail).clickMenuItem(menuItem);
		clickYes();
		assertTrue(detail.isFinishing());
	}

	private static void clickYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
