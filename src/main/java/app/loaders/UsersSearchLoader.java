/*
 * Searches users by name through the REST client in pages of loadSize. Each page is appended to
 * the users field, and each load returns only that page, or null on failure with the exception in
 * lastError. resetState clears the accumulated list, count, end flag and error, so paging restarts
 * at page 1. The lifecycle overrides only log and then defer to the base class.
 */
package app.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;

import java.util.ArrayList;
import java.util.List;

public class UsersSearchLoader extends AsyncTaskLoader<List<User>> {

	private static final String TAG = "UsersSearchLoader";
	
	public List<User> users;

	/**
	 * A single space is searched until a name is set.
	 */
	public String name = " ";
	
	public int loadSize = 50;
	public int loadedCount;
	public Boolean endReached;
	public Throwable lastError;

	public UsersSearchLoader(Context context) {
		super(context);
		resetState();
	}

	public List<User> getUsers() {
		return users;
	}

	@Override
	public void onCanceled(List<User> users) {
		Log.w(TAG, new StringBuilder()
								.append("onCanceled() by ")
								.append(Thread.currentThread()).toString());
	}

	@Override
	public List<User> loadInBackground() {

		UserRESTClient client = new UserRESTClient();
		List<User> users = new ArrayList<User>(0);

		Log.d(TAG, new StringBuilder()
									.append("Loading users in background for name ")
									.append(name)
									.append(" from last load size ")
									.append(loadedCount)
									.toString());

		// After a short page, every load returns an empty list without a request until resetState
		// clears the flag.
		if (endReached) {
			Log.w(TAG,
					"End of source reached. Returns an empty list");
			return users;
		}

		try {
			lastError = null;
			users = null;

			// Pages are 1-based: loadedCount 50 with loadSize 50 requests page 2.
			int pageToLoad = loadedCount / loadSize + 1;

			users = client.findUsers(name, loadSize, pageToLoad);

			endReached = (users.size() < loadSize ? true : false);
			loadedCount += users.size();
			// this.users accumulates all pages, while the local users holds only the page just
			// fetched.
			this.users.addAll(users);
		} catch (Throwable t) {
			t.printStackTrace();
			users = null;
			lastError = t;
		} finally {
			Log.d(TAG, "" + this);
		}
		return users;
	}

	/**
	 * Called by the constructor, so the accumulated list is never null, even before the first
	 * load.
	 */
	public final void resetState() {
		users = new ArrayList<User>();
		endReached = false;
		loadedCount = 0;
		lastError = null;
	}

	@Override
	public void onReset() {
		Log.w(TAG, new StringBuilder()
									.append("onReset() by ")
									.append(Thread.currentThread()).toString());
		super.onReset();
	}

	@Override
	public void onStopLoading() {
		Log.w(TAG, new StringBuilder()
									.append("onStopLoading() by ")
									.append(Thread.currentThread()).toString());
		super.onStopLoading();
	}

	@Override
	public String toString() {
		return new StringBuilder("UsersLoader [name=")
									.append(name)
				.append(", loadSize=").append(loadSize)
				.append(", lastLoadedSize=").append(loadedCount)
				.append(", endReached=").append(endReached)
				.append(", overallUsers=").append(this.users)
				.append(", error=").append(lastError).append("]").toString();
	}
}
