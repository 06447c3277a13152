/*
 * Loads one user on a background thread through UserRESTClient and reports to an optional listener
 * on the UI thread. A null result, from a logged request failure or an empty reply, goes to
 * onFailure, and any user goes to onSuccess. Only params[0] is read.
 */
package com.obtania.android.net;

import android.os.AsyncTask;
import android.util.Log;

import com.obtania.android.user.User;

public class UserRetrieveTask extends AsyncTask<Long, Void, User> {

	public final static String TAG = UserRetrieveTask.class.getName();

	public UserRetrieveTaskListener listener;

	public void setListener(UserRetrieveTaskListener listener) {
		this.listener = listener;
	}

	public void unsetListener() {
		this.listener = null;
	}

	@Override
	public User doInBackground(Long... params) {
		User finalUser = null;
		Long userId = params[0];
		try {
			UserRESTClient client = new UserRESTClient();
			finalUser = client.retrieveUserInfo(userId);
		} catch (Exception e) {
			Log.e(TAG, null,  e);
		} 
		return finalUser;
	}

	@Override
	public void onPostExecute(User newUser) {
		if (listener != null) {
			if (newUser == null) {
				listener.onFailure();
			} else {
				listener.onSuccess(newUser);
			}
		}
	}

	public interface UserRetrieveTaskListener {
		void onSuccess(User user);

		void onFailure();
	}
}
