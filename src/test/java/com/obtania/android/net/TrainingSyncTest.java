/*
 * Checks a training sync round trip: upload with its lap, its three points and its picture,
 * download after a fresh install, and remote deletion through a "TrainingsDeleted=" preference
 * entry. A second test checks that a lap row with a null lastEdit does not make the sync fail.
 */
package com.obtania.android.net;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import app.local.storage.*;
import com.obtania.android.ServerTest;
import com.obtania.android.track.Training;
import org.junit.Test;

public class TrainingSyncTest extends ServerTest {
	@Test
	public void trainingWithLapsReachesTheServerComesDownAndIsDeletedRemotely() throws Exception {
		login("ann@x.org");
		assertEquals(1, sync());
		storeTraining("r1", 1);
		LocalDatabase db = LocalDatabase.getInstance(app);
		new PictureStorage().saveTrainingPicture("r1", Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
		assertEquals(1, sync());
		assertEquals("Run", server.trainings.get("r1").get("Name").getAsString());
		assertEquals(1, server.laps.get("r1").size());
		// The lap points on the server are keyed by training uuid and lap progressive, joined by
		// "|".
		assertEquals(3, server.lapPoints.get("r1|1").size());
		assertNotNull(server.pictures.get("trainings/r1"));

		freshInstall();
		login("ann@x.org");
		assertEquals(1, sync());
		Training down = db.getTraining("r1", true, true);
		assertEquals("Run", down.name);
		assertEquals(3, down.laps.get(0).points.size());
		assertNotNull(new PictureStorage().getTrainingPicturePathById("r1"));

		db.deleteTraining("r1");
		app.getSharedPreferences("AuxInformations", 0).edit().putInt("TrainingsDeleted=r1", 2).commit();
		assertEquals(1, sync());
		assertFalse(server.trainings.containsKey("r1"));
	}

	@Test
	public void aLocalLapWithoutEditTimeDoesNotStopTheSync() throws Exception {
		login("ann@x.org");
		storeTraining("r2", 1);
		assertEquals(1, sync());
		// Nulls lastEdit on every local lap row after the first sync, so the second sync meets
		// only such laps.
		LocalDatabase.getInstance(app).database.execSQL("UPDATE trainingLap SET lastEdit = NULL");
		assertEquals(1, sync());
	}
}
