/*
 * Fetches a user's follow recommendation once from the REST client on a background thread and
 * caches it in a public field. The cached object is then kept current by editing its lists in
 * place as follow events arrive. onStartLoading registers the follow-event receiver on first
 * start, then either starts a fetch (nothing cached) or redelivers the cached object. onReset
 * drops both the cache and the receiver, so the next start fetches again. A failed fetch yields
 * null with the exception kept in lastError.
 */
package app.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import app.social.follow.FollowReceiver;

import com.obtania.android.net.UserFollowRecommandation;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;

public class FollowRecommandationLoader extends AsyncTaskLoader<UserFollowRecommandation> {

	public class RecommandationObserver extends FollowReceiver {

		@Override
		public void onFollowing(User follower, User followed) {
			Log.i(getLogTag(), new StringBuilder("onFollowing from ")
					.append(follower.getTrimmedName()).append(" to ")
					.append(followed.getTrimmedName()).toString());
			if (recommandation == null) {
				// Still loading or failed: there is nothing to edit, and the load below fetches it.
			} else if (userId == follower.uuid) {
				recommandation.getTopActiveUsers().remove(followed);
				recommandation.getTopSecondLevelUsers().remove(followed);
				recommandation.buildMixedRecommandation();
			} else
				Log.w(getLogTag(), "onFollowing called, but userUUIDs don't match");

			// startLoading redelivers the edited cache, or forces a fetch when none is cached.
			// onContentChanged then forces a load, which returns the same cached object, because
			// loadInBackground only calls the client while the field is null.
			startLoading();
			onContentChanged();
		}

		@Override
		public void onUnfollowing(User follower, User followed) {
			Log.i(getLogTag(), new StringBuilder("onUnfollowing from ")
					.append(follower.getTrimmedName()).append(" to ")
					.append(followed.getTrimmedName()).toString());
			if (recommandation == null) {
				// Still loading or failed: there is nothing to edit, and the load below fetches it.
			} else if (userId == follower.uuid) {
				// An unfollowed user returns only to the top-active list, not to the second-level
				// list.
				recommandation.getTopActiveUsers().add(followed);
				recommandation.buildMixedRecommandation();
			} else
				Log.w(getLogTag(), "onUnfollowing called, but userUUIDs don't match");

			startLoading();
			onContentChanged();
		}
	}

	public static String getLogTag() {
		return "FollowRecommandationLoader";
	}

	public RecommandationObserver observer;

	public long userId;

	public Throwable lastError;

	public UserFollowRecommandation recommandation;

	public FollowRecommandationLoader(Context context, long userId) {
		super(context);
		this.userId = userId;
	}

	@Override
	public UserFollowRecommandation loadInBackground() {
		UserFollowRecommandation rec = null;
		UserRESTClient client = new UserRESTClient();
		try {
			// Cleared first so an earlier failure is not reported after a successful load.
			lastError = null;
			Log.d(getLogTag(), "loadInBackground(): Loading follow recommandation for user " + userId);
			if (recommandation != null) {
				Log.d(getLogTag(), "loadInBackground(): Return previous result");
				rec = recommandation;
			} else {
				recommandation = client.retrieveUserFollowRecommandation(userId);
				Log.d(getLogTag(), "loadInBackground(): Loaded follow recommandation for user " + userId + " : " + recommandation);
				rec = recommandation;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			lastError = t;
		}
		return rec;
	}

	@Override
	public void onReset() {
		Log.d(getLogTag(), "onReset");
		// With the cache cleared, the next onStartLoading calls forceLoad and fetches from the
		// client again.
		recommandation = null;
		if (observer != null) {
			Log.d(getLogTag(), "onReset, unregister ContentObserver");
			observer.unregister(getContext());
			observer = null;
		}
		super.onReset();
	}

	@Override
	public void onStartLoading() {
		if (observer == null) {
			observer = new RecommandationObserver();
			observer.register(getContext());
		}
		if (recommandation == null)
			forceLoad();
		else
			deliverResult(recommandation);
	}
}
