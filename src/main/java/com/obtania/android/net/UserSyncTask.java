/*
 * Runs UserSyncLogic.sync off the UI thread and maps the returned exception to a listener callback
 * on the UI thread. null calls onSuccess, NotLoggedException calls onLoginExpired and
 * NotAuthorizedException calls onRestrictedResource, while any other exception calls onFailure.
 * With no listener set, the result is dropped.
 */
package com.obtania.android.net;

import android.os.AsyncTask;

public class UserSyncTask extends AsyncTask<Long, Void, Exception> {

	public static final String TAG = UserSyncTask.class.getName();

	public UserSyncTaskListener listener;

	public UserSyncLogic syncLogic = new UserSyncLogic();
	
	public void setListener(UserSyncTaskListener listener) {
		this.listener = listener;
	}

	public void unsetListener() {
		this.listener = null;
	}

	@Override
	public Exception doInBackground(Long... params) {
		return syncLogic.sync(params);
	}

	@Override
	public void onPostExecute(Exception exception) {
		if (listener != null) {
			if (exception == null) {
				listener.onSuccess();
			} else if (exception instanceof NotLoggedException) {
				listener.onLoginExpired();
			} else if (exception instanceof NotAuthorizedException) {
				listener.onRestrictedResource();
			} else {
				listener.onFailure();
			}
		}
	}

	public interface UserSyncTaskListener {
		void onSuccess();

		void onFailure();

		void onLoginExpired();

		void onRestrictedResource();
	}
}
