/*
 * Runs TrackRetrieveLogic.retrieve on a background thread, then on the UI thread turns the
 * exception it returned into exactly one listener callback. Tracks collected before a failure stay
 * readable through getTracks.
 */
package com.obtania.android.net;

import android.os.AsyncTask;

import com.obtania.android.track.Track;

import java.util.List;

/**
 * Retrieves track info from the course uuid with points server source
 */
public class TrackRetrieveTask extends AsyncTask<String, Void, Exception> {

    public static final String TAG = TrackRetrieveTask.class.getName();
    public TrackRetrieveTaskListener listener;
    public TrackRetrieveLogic retrieveLogic;

    /**
     * Points only: the single-argument TrackRetrieveLogic constructor leaves notes retrieval off.
     */
    public TrackRetrieveTask() {
        this(true);
    }

    public TrackRetrieveTask(final boolean withPoints) {
        retrieveLogic = new TrackRetrieveLogic(withPoints);
    }

    public TrackRetrieveTask(final boolean withPoints, final boolean withNotes) {
        retrieveLogic = new TrackRetrieveLogic(withPoints, withNotes);
    }

    @Override
    public Exception doInBackground(final String... uuids) {
        return retrieveLogic.retrieve(uuids);
    }

    public List<Track> getTracks() {
        return retrieveLogic.getTracks();
    }

    /**
     * Does nothing when no listener is set. NotLoggedException is tested before
     * NotAuthorizedException, and every other exception goes to onFailure. onSuccess may receive
     * an empty list when no uuid matched.
     */
    @Override
    public void onPostExecute(final Exception e) {
        if (listener != null) {
            if (e == null) {
                listener.onSuccess(retrieveLogic.getTracks());
            } else if (e instanceof NotLoggedException) {
                listener.onLoginExpired();
            } else if (e instanceof NotAuthorizedException) {
                listener.onRestrictedResource();
            } else {
                listener.onFailure();
            }
        }
    }

    public void setListener(final TrackRetrieveTaskListener l) {
        listener = l;
    }

    /**
     * After this call the task's result is dropped without any callback.
     */
    public void unsetListener() {
        listener = null;
    }

    public interface TrackRetrieveTaskListener {

        void onFailure();

        void onLoginExpired();

        void onRestrictedResource();

        void onSuccess(List<Track> tracks);

    }
}
