/*
 * Runs one TrackSyncLogic pass on a background thread. The returned exception is then mapped on
 * the main thread to the listener's login-expired, restricted-resource or generic failure
 * callback, and null maps to success.
 */
package com.obtania.android.net;

import android.os.AsyncTask;

import com.obtania.android.track.Track;

import java.util.List;

public class TrackSyncTask extends AsyncTask<Track, Void, Exception> {
	public static final String TAG = TrackSyncTask.class.getName();

	public interface TrackSyncTaskListener {

		public void onSuccess();

		/**
		 * - Login no longer valid
		 */
		public void onLoginExpired();
		
		/**
		 * - Access to restricted resource
		 */
		public void onRestrictedResource();

		public void onFailure();
	}

	public TrackSyncTaskListener listener;
	public TrackSyncLogic syncLogic;

	public TrackSyncTask() {
		this.syncLogic = new TrackSyncLogic();
	}

	public List<Track> getRemoteTracks() {
		return syncLogic.getRemoteTracks();
	}

	public void setListener(TrackSyncTaskListener listener) {
		this.listener = listener;
	}

	/**
	 * To take effect, this must be called before execute, so the logic searches the supplied list
	 * instead of requesting each track.
	 */
	public void setRemoteTracks(List<Track> remoteTracks) {
		syncLogic.setRemoteTracks(remoteTracks);
	}

	/**
	 * Once the listener is cleared, the result of a running sync is dropped.
	 */
	public void unsetListener() {
		this.listener = null;
	}

	@Override
	public Exception doInBackground(Track... localTracks) {
		return syncLogic.sync(localTracks);
	}

	@Override
	public void onPostExecute(Exception exception) {
		if (listener != null) {
			if (exception ==  null) {
				listener.onSuccess();
			} else {
				if (exception instanceof NotLoggedException) {
					listener.onLoginExpired();
				} else if (exception instanceof NotAuthorizedException) {
					listener.onRestrictedResource();
				} else {
					listener.onFailure();
				}
			}
		}
	}
}
