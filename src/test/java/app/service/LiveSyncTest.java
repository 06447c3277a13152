package app.service;

import static org.junit.Assert.assertEquals;

import app.local.storage.LocalDatabase;
import app.util.DateUtils;

import com.obtania.android.ServerTest;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveSyncTest extends ServerTest {
	@Test
	public void liveSyncUploadsTheTrainingWhileRecording() throws Exception {
		login("ann@x.org");
		Training training = new Training();
		training.uuid = "live";
		training.date = training.lastEdit = DateUtils.nowString();
		training.status = 2;
		training.mode = new Mode(1);
		training.authorId = 1;
		TrainingLap lap = new TrainingLap(training);
		lap.progressive = 1;
		lap.lastEdit = training.date;
		training.laps = new ArrayList<>(List.of(lap));
		LocalDatabase.getInstance(app).insertTraining(training, true, true);
		// what TrainingService.start does in live mode
		TrainingSyncTask task = new TrainingSyncTask(new ArrayList<>(), training);
		task.start();
		await(() -> server.laps.containsKey("live"));
		assertEquals(2, server.trainings.get("live").get("Status").getAsInt());
		task.stopped = task.cancelled = true;
		task.syncThread.interrupt();
	}
}
