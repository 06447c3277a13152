/*
 * Reads a user's stats from the app's stats cache on a background thread and keeps them in stats.
 * On failure it returns null and leaves stats at its previous value.
 */
package app.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.obtania.android.MainApp;
import com.obtania.android.user.UserStats;

public class UserStatsLoader extends AsyncTaskLoader<UserStats> {

	public long userId;
	public UserStats stats;

	public UserStatsLoader(Context context, long userId) {
		super(context);
		this.userId = userId;
	}

	@Override
	public UserStats loadInBackground() {
		UserStats result;
		try {
			stats = MainApp.instance.getCacheManager().statsCache.getUserStats(userId);
			result = stats;
		} catch (Throwable t) {
			t.printStackTrace();
			result = null;
		}
		return result;
	}
}
