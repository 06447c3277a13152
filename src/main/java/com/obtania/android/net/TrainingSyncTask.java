/*
 * Runs one TrainingSyncLogic pass on an AsyncTask background thread and tells an optional listener
 * the outcome on the main thread. The exception returned by the pass picks onSuccess,
 * onLoginExpired, onRestrictedResource or onFailure.
 */
package com.obtania.android.net;

import android.os.AsyncTask;

import com.obtania.android.track.Training;

import java.util.List;

public class TrainingSyncTask extends AsyncTask<Training, Void, Exception> {
	public static final String TAG = TrainingSyncTask.class.getName();
	public TrainingSyncTaskListener listener;
    public TrainingSyncLogic syncLogic;

    public TrainingSyncTask(boolean syncRunningStatus) {
		super();
        syncLogic = new TrainingSyncLogic(syncRunningStatus);
	}

	@Override
	public Exception doInBackground(Training... trainings) {
        return syncLogic.sync(trainings);
	}

    /**
     * Returns only the list given through setRemoteTrainings, since the sync logic never fills it
     * itself.
     */
    public List<Training> getRemoteTrainings() {
        return syncLogic.getRemoteTrainings();
    }

    @Override
	public void onPostExecute(Exception result) {
		if (listener != null) {
			if (result == null) {
				listener.onSuccess();
			} else if (result instanceof NotLoggedException) {
				listener.onLoginExpired();
			} else if (result instanceof NotAuthorizedException) {
				listener.onRestrictedResource();
			} else {
				listener.onFailure();
			}
		}
	}

    public void setListener(TrainingSyncTaskListener listener) {
		this.listener = listener;
	}

    /**
     * Takes effect only if called before execute. Without it, the sync asks the server for each
     * training in turn.
     */
    public void setRemoteTrainings(List<Training> trainings) {
        syncLogic.setRemoteTrainings(trainings);
    }

    public void unsetListener() {
		this.listener = null;
	}

	public interface TrainingSyncTaskListener {
		public void onLoginExpired();

		public void onRestrictedResource();

		public void onSuccess();

		public void onFailure();
	}
}
