/*
 * Uploads one user's profile on a background thread through UserRESTClient.uploadUserInfo and
 * hands the server's copy to an optional listener on the UI thread. A null result, from a logged
 * failure or an empty reply, calls onFailure. Only params[0] is sent.
 */
package com.obtania.android.net;

import android.os.AsyncTask;
import android.util.Log;

import com.obtania.android.user.User;

public class UserUploadTask extends AsyncTask<User, Void, User> {

	public final static String TAG = UserUploadTask.class.getName();

	public UserUploadTaskListener listener;

	public void setListener(UserUploadTaskListener listener) {
		this.listener = listener;
	}

	public void unsetListener() {
		this.listener = null;
	}

	@Override
	public User doInBackground(User... params) {
		User finalUser = null;
		User localUser = params[0];
		try {
			UserRESTClient client = new UserRESTClient();
			finalUser = client.uploadUserInfo(localUser);
		} catch (Exception e) {
			Log.e(TAG, null, e);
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

	public interface UserUploadTaskListener {
		void onSuccess(User user);

		void onFailure();
	}

}
