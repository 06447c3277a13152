/*
 * Repeatedly syncs one training and its tracks on a background thread. The constructor keeps only
 * uuids, and each pass reloads every track and the training from LocalDatabase, syncs each track
 * found, then the training. start launches a SyncThread unless one exists; the thread repeats the
 * pass every syncInterval until stopped is set, or ends after a pass once cancelled is set.
 */
package app.service;

import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.net.TrackSyncLogic;
import com.obtania.android.net.TrainingSyncLogic;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import app.local.storage.LocalDatabase;

import java.util.ArrayList;
import java.util.List;

public class TrainingSyncTask
{
	public static final String TAG = TrainingSyncTask.class.getName();

	public List<String> trackUuids;
	public String trainingUuid;
	public SyncThread syncThread;
	public boolean stopped;
	public boolean cancelled;
	public LocalDatabase storage = LocalDatabase.getInstance(MainApp.instance);
	// 60 seconds default sync interval
	public int syncInterval = 60 * 1000;
	public boolean syncWhenPossible;

	public TrainingSyncTask(List<Track> tracks, Training training)
	{
		List<String> trackUUIDs = new ArrayList<String>();
		for (Track track : tracks)
		{
			trackUUIDs.add(track.uuid);
		}
		this.trackUuids = trackUUIDs;
		this.trainingUuid = training.uuid;
	}

	public class SyncThread extends Thread
	{
		public void run()
		{
			try
			{
				Log.i(TAG, "InnerThread started");
				while (!stopped)
				{
					Log.i(TAG, "InnerThread starting sync");
					TrainingSyncTask.syncAll(TrainingSyncTask.this);
					if (cancelled)
					{
						syncThread = null;
						// Clearing syncThread first lets a later start create a new thread; the
						// catch below then runs one more pass if syncWhenPossible is set.
						throw new InterruptedException();
					}
					Log.i(TAG, "InnerThread going sleep");
					// wait a given time
					Thread.sleep(syncInterval);
				}
			} catch (InterruptedException ex)
			{
				Log.w(TAG, "WorkThread interrupted", ex);
				ex.printStackTrace();
				if (syncWhenPossible)
				{
					try
					{
						TrainingSyncTask.syncAll(TrainingSyncTask.this);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} catch (Exception ex)
			{
				Log.w(TAG, "Execution exception", ex);
				ex.printStackTrace();
				// The thread ends here, so start() must be able to create a new one.
				syncThread = null;
			} finally
			{
				Log.i(TAG, "Finishing thread.");
			}
		}
	}


	public void start()
	{
		this.stopped = false;
		this.cancelled = false;
		if(this.syncThread == null)
		{
			this.syncThread = new SyncThread();
			this.syncThread.start();
		}
	}

	public static void syncAll(TrainingSyncTask task)  throws Exception
	{
		Training training = task.storage.getTraining(
				task.trainingUuid,
				false, false);
		for (String key : task.trackUuids)
		{
			Track track = task.storage.getTrack(key, false, false);
			if (track != null)
			{
				Exception ex = new TrackSyncLogic().sync(track);
				// A track error ends the pass, skipping later tracks and the training, and ends
				// the thread through run's generic catch.
				if (ex != null)
					throw ex;
			}
		}

		(new TrainingSyncLogic(true)).sync(training);
	}
}
