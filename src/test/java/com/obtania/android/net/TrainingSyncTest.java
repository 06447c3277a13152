package com.obtania.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.util.DateUtils;

import com.obtania.android.ServerTest;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TrainingSyncTest extends ServerTest {
	@Test
	public void trainingWithLapsReachesTheServerComesDownAndIsDeletedRemotely() throws Exception {
		login("ann@x.org");
		assertEquals(1, sync());
		Training training = new Training();
		training.uuid = "r1";
		training.name = "Run";
		training.date = training.lastEdit = DateUtils.nowString();
		training.status = 1;
		training.mode = new Mode(1);
		training.authorId = 1;
		TrainingLap lap = new TrainingLap(training);
		lap.progressive = 1;
		lap.date = lap.lastEdit = training.date;
		for (int p = 1; p <= 3; p++) {
			TrainingLapPoint point = new TrainingLapPoint();
			point.progressive = p;
			point.time = p * 1000;
			lap.points.add(point);
		}
		training.laps = new ArrayList<>(List.of(lap));
		LocalDatabase db = LocalDatabase.getInstance(app);
		db.insertTraining(training, true, true);
		new PictureStorage().saveTrainingPicture("r1", Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
		assertEquals(1, sync());
		assertEquals("Run", server.trainings.get("r1").get("Name").getAsString());
		assertEquals(1, server.laps.get("r1").size());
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
}
