package app.service;

import static org.junit.Assert.assertEquals;

import com.obtania.android.ServerTest;
import com.obtania.android.track.Training;
import java.util.ArrayList;
import org.junit.Test;

public class LiveSyncTest extends ServerTest {
	@Test
	public void liveSyncUploadsTheTrainingWhileRecording() throws Exception {
		login("ann@x.org");
		Training training = storeTraining("live", 2);
		// what TrainingService.start does in live mode
		TrainingSyncTask task = new TrainingSyncTask(new ArrayList<>(), training);
		task.start();
		await(() -> server.laps.containsKey("live"));
		assertEquals(2, server.trainings.get("live").get("Status").getAsInt());
		task.stopped = task.cancelled = true;
		task.syncThread.interrupt();
	}
}
