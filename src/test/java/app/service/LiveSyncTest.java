/*
 * Runs TrainingSyncTask against ServerTest's test server the way a live recording does. start()
 * launches syncThread, and await() polls until the server holds laps for the training. Each test
 * ends by setting stopped and cancelled and then interrupting the thread. The second test clears
 * the server's tokens so the first pass fails. It waits up to ten seconds for the thread to end,
 * logs in again and calls start() a second time on the same task.
 */
package app.service;

import static org.junit.Assert.assertEquals;

import app.local.storage.LocalDatabase;
import com.obtania.android.ServerTest;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;
import java.util.ArrayList;
import java.util.List;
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
		// Both flags are set before the interrupt, so the thread finds them once it wakes.
		task.stopped = task.cancelled = true;
		task.syncThread.interrupt();
	}

	@Test
	public void liveSyncStartsAgainAfterAFailedPass() throws Exception {
		login("ann@x.org");
		Training training = storeTraining("live", 2);
		Track track = new Track();
		track.uuid = "lt";
		track.name = "Hill";
		track.date = track.lastEdit = training.date;
		track.userUuid = 1;
		track.access = new Mode(1);
		track.points = new ArrayList<>();
		track.notes = new ArrayList<>();
		// The track is stored locally before the task starts, and List.of(track) hands it to the
		// task to sync along with the training.
		LocalDatabase.getInstance(app).insertTrack(track, true, true);
		TrainingSyncTask task = new TrainingSyncTask(List.of(track), training);
		server.tokens.clear(); // the track sync fails for a while
		task.start();
		// join() has a timeout, so the test goes on after 10 s even if the thread is still
		// running.
		task.syncThread.join(10000);
		login("ann@x.org");
		task.start(); // what a resume does
		await(() -> server.laps.containsKey("live"));
		task.stopped = task.cancelled = true;
		task.syncThread.interrupt();
	}
}
