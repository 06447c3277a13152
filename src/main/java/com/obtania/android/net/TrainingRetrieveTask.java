/*
 * Runs a TrainingRetrieveLogic on an AsyncTask background thread and reports the outcome to an
 * optional listener on the main thread. The exception returned by the logic picks the callback. No
 * exception means success with the fetched list, NotLoggedException and NotAuthorizedException
 * each have their own callback, and anything else counts as a failure.
 */
package com.obtania.android.net;

import android.os.AsyncTask;

import com.obtania.android.track.Training;

import java.util.List;

public class TrainingRetrieveTask extends
        AsyncTask<String, Void, Exception> {
    public final static String TAG = TrainingRetrieveTask.class.getName();

    public TrainingRetrieveLogic retrieveLogic;
    public TrainingRetrieveTaskListener listener;

    public interface TrainingRetrieveTaskListener {
        public void onLoginExpired();

        public void onRestrictedResource();

        public void onSuccess(List<Training> trainings);

        public void onFailure();
    }

    public TrainingRetrieveTask() {
        this(true, true);
    }

    /**
     * The flags go straight to the logic, which fetches points only when both are true.
     */
    public TrainingRetrieveTask(boolean retrieveTrainingLaps,
                                boolean retrieveTrainingLapPoints) {
        super();
        retrieveLogic = new TrainingRetrieveLogic(retrieveTrainingLaps, retrieveTrainingLapPoints);
    }

    @Override
    public Exception doInBackground(String... trainingUuids) {
        return retrieveLogic.retrieve(trainingUuids);
    }

    public List<Training> getTrainings() {
        return retrieveLogic.getTrainings();
    }

    public void setListener(TrainingRetrieveTaskListener listener) {
        this.listener = listener;
    }

    public void unsetListener() {
        this.listener = null;
    }

    @Override
    public void onPostExecute(Exception exception) {
        // With no listener attached, for example after unsetListener, the result is dropped, but
        // getTrainings still returns what was fetched.
        if (listener != null) {
            if (exception == null) {
                listener.onSuccess(retrieveLogic.getTrainings());
            } else if (exception instanceof NotLoggedException) {
                listener.onLoginExpired();
            } else if (exception instanceof NotAuthorizedException) {
                listener.onRestrictedResource();
            } else {
                listener.onFailure();
            }
        }
    }
}
