/*
 * Pages through a user's followers or followings from the REST client, choosing the call by mode.
 * Each page is appended to overallUsers, and each load returns only that new page. canLoadMore
 * gates fetching: every fetch attempt clears it in finally, and loadMore sets it again and
 * requests a load unless the end was reached. The follow-event receiver registered at start edits
 * overallUsers directly and requests a load with canLoadMore false. That load returns an empty
 * list without fetching, and listeners read the edited list through getOverallUsers.
 */
package app.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import app.social.follow.FollowReceiver;

import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;

import java.util.ArrayList;
import java.util.List;

public class FollowingsFollowersLoader extends AsyncTaskLoader<List<User>> {

	private static final String TAG = "FollowingsFollowersLoader";

	public class FollowingsObserver extends FollowReceiver {

		@Override
		public void onFollowing(User follower, User followed) {
			// In followings mode only events where the tracked user follows someone matter; in
			// followers mode, only events where the tracked user is followed. The contains check
			// keeps a user from being listed twice.
			if (mode == MODE_FOLLOWINGS && follower.isSameUser(user)) {
				if (!overallUsers.contains(followed))
					overallUsers.add(followed);				
			}							
			else if (mode == MODE_FOLLOWERS
					&& followed.isSameUser(user)) {
				if (!overallUsers.contains(follower))
					overallUsers.add(follower);
			}
			canLoadMore = false;
			onContentChanged();
		}

		@Override
		public void onUnfollowing(User follower, User followed) {		
			if (mode == MODE_FOLLOWINGS && follower.isSameUser(user))
				overallUsers.remove(followed);
			else if (mode == MODE_FOLLOWERS
					&& followed.isSameUser(user)) {
				Log.d(TAG, "onUnfollowing with MODE_FOLLOWERS and overallUsers.size() = " + overallUsers.size());
				overallUsers.remove(follower);
				Log.d(TAG, "onUnfollowing with MODE_FOLLOWERS after <remove> with overallUsers.size() = " + overallUsers.size());				
			}
			canLoadMore = false;
			onContentChanged();			
		}		
	}

	public static final int MODE_FOLLOWERS 	= 0;
	public static final int MODE_FOLLOWINGS	= 1;

	public FollowingsObserver observer;
	
	public List<User> overallUsers; 
 
	public User user;
	
	public int loadSize;
	public int mode;
	
	public int loadedCount;
	/**
	 * Boxed flags: end starts not reached, and the first load is allowed to fetch.
	 */
	public Boolean endReached	= false;
	public Boolean canLoadMore = true;
	public Throwable lastError;

	public FollowingsFollowersLoader(Context context, User user, int mode) {
		super(context);
		this.user = user;
		this.mode = mode;
		loadSize = 50;
		overallUsers = new ArrayList<User>();
	}

	public List<User> getOverallUsers() {
		return overallUsers;
	}

	@Override
	public List<User> loadInBackground() {

		UserRESTClient client = new UserRESTClient();

		List<User> users = new ArrayList<User>(0);

		// Returns a new empty list rather than null, so a load triggered by an event or a repeated
		// start does no network request.
		if (endReached || !canLoadMore) {
			Log.w(TAG,
					"End of source reached (or loadMoreData flag disabled). Returns the previous result");
			return users;
		}

		try {
			lastError = null;

			// Pages are 1-based: with loadSize 50, loadedCount 0 gives page 1 and loadedCount 100
			// gives page 3.
			int pageToLoad = loadedCount / loadSize + 1;

			if (mode == MODE_FOLLOWERS)
				users = client.findFollowers(user.uuid, loadSize, pageToLoad);
			else if (mode == MODE_FOLLOWINGS) 
				users = client.findFollowings(user.uuid, loadSize, pageToLoad);
							
			// Any page shorter than loadSize, including an empty one, ends paging. A full final
			// page therefore costs one more request, which returns empty.
			endReached = (users.size() < loadSize ? true : false);
			loadedCount += users.size();
			overallUsers.addAll(users);
		} catch (Throwable t) {
			t.printStackTrace();
			users = null;
			lastError = t;
		} finally {
			Log.d(TAG, "" + this);
			// Cleared even on failure, so every further page needs an explicit loadMore.
			canLoadMore = false;
		}
		return users;
	}

	/**
	 * Returns true only when a new page was requested.
	 */
	public boolean loadMore() {
		canLoadMore = true;
		if (!endReached) {
			Log.d(TAG, "End not reached: need to load other content");
			onContentChanged();
		}
		else
			Log.d(TAG, "End reached: do not load other content");		
		return !endReached;
	}

	@Override
	public void onReset() {
		if (observer != null) {
			this.getContext().unregisterReceiver(observer);
			observer = null;
		}
		super.onReset();
	}

	@Override
	public void onStartLoading() {
		super.onStartLoading();
		if (observer == null) {
			observer = new FollowingsObserver();
			observer.register(getContext());
		}
		// Forces a load on every start: the first start fetches page 1, while later starts return
		// an empty list unless loadMore re-enabled fetching.
		onContentChanged();
	}

	@Override
	public String toString() {
		return new StringBuilder("FollowingsFollowersLoader [overallUsers=").append(overallUsers.size())
				.append(", userUUID=").append(user.uuid)
				.append(", loadSize=").append(loadSize)
				.append(", lastLoadSize=").append(loadedCount)
				.append(", mode=").append(mode)
				.append(", endReached=").append(endReached)
				.append(", error=").append(lastError)
				.append("]")				
				.toString();
	}
}
