/*
 * Loads pages of FeedItems on a background thread and keeps adding them to one growing list.
 * loadSource, user and mode pick where a page comes from: the local database, paged by a running
 * offset, or a REST client, paged by the key and date of the last item already held. Each page has
 * its tracks and trainings merged, has duplicates removed, is sorted, and is then appended to
 * workouts. onStartLoading hands back the list it already holds and starts a load when nothing is
 * loaded yet or content has changed. LocalWorkoutsReceiver watches local track and training
 * broadcasts, sets resetPending and calls onContentChanged, so the next load begins again at page
 * one.
 */
package app.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.local.storage.LocalDatabase;
import app.workout.model.FeedItem;

import com.obtania.android.net.TrainingRESTClient;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkoutsLoader extends android.support.v4.content.AsyncTaskLoader<List<FeedItem>> {

	private static final String TAG = WorkoutsLoader.getLogTag();

	/**
	 * loadSource is compared with these two values. Any other value loads nothing, so the load
	 * returns an empty list with endReached true.
	 */
	private static final int LOADER_SOURCE_LOCAL = 1;
	private static final int LOADER_SOURCE_LOCAL_AND_REMOTE = 2;

	/**
	 * When user is null, only LOAD_TRAININGS fetches anything. LOAD_TRACKS then yields an empty
	 * page.
	 */
	private static final int LOAD_TRAININGS = 0;
	private static final int LOAD_TRACKS = 1;

	/**
	 * The constructor uses 35 for the LOADER_SOURCE_LOCAL_AND_REMOTE source and 20 for every other
	 * source.
	 */
	private static final int LOADER_NUMBER_OF_ITEMS_PER_LOAD = 20;
	private static final int LOADER_NUMBER_OF_ITEMS_PER_LOAD_FOR_LOCAL = 35;

	public LocalWorkoutsReceiver localReceiver;

	public int loadSource;
	public User user;
	public int loadSize;
	/**
	 * Counts the items appended since the last reset. Local queries use it as their starting
	 * offset.
	 */
	public int lastLoadSize;
	public int mode;

	/**
	 * Becomes true once a page returns fewer than loadSize items, and goes back to false on reset.
	 */
	public Boolean endReached;

	/**
	 * Holds every page loaded since the last reset. Remote queries take their cursor from its last
	 * element, and onStartLoading delivers it.
	 */
	public List<FeedItem> workouts;

	public String lastTimestamp;
	/**
	 * Holds the Throwable from the most recent failed load. It is cleared at the start of each
	 * load.
	 */
	public Throwable error;

	// Set by a local change; the next load starts from the first page. The reset runs in that
	// load, after any load already running has finished with the old list.
	public volatile boolean resetPending;

    /**
     * These are only read when user is null. A value counts only when it is positive.
     */
    public Long followersId;
    public Long followingsId;


	public WorkoutsLoader(Context context, User user, int mode, int loadSource, Long followers, Long followings) {
		super(context);
		this.user = user;
		this.mode = mode;
		this.loadSource = loadSource;
		this.loadSize = LOADER_NUMBER_OF_ITEMS_PER_LOAD;
        this.followersId = followers;
        this.followingsId = followings;

		// resetState has to run here because onStartLoading and the remote branches read
		// workouts.size() before any load has happened.
		resetState();

		// special number of workouts to load for this source
		if (loadSource == LOADER_SOURCE_LOCAL_AND_REMOTE) {
			this.loadSize = LOADER_NUMBER_OF_ITEMS_PER_LOAD_FOR_LOCAL;
		}

	}


	@Override
	public List<FeedItem> loadInBackground() {
		// -- background
		List<FeedItem> results = null;
		// Both lists start empty, so the union below still works when a branch fetches only one
		// kind or nothing at all.
		List trainings = new ArrayList<>(0);
		List tracks = new ArrayList<>(0);
        // TEMPORARY STORE UNION OF ALL WORKOUTS IN FEED ITEM CONTAINER

		Log.d(TAG, "Loading workouts (source = " + loadSource + ") " + "(mode = " + mode + ") in background for user " + user
				               + " from last load size " + lastLoadSize);

		try {

			if (resetPending) {
				// The flag is cleared before the reset, so a broadcast that arrives later in this
				// load sets it again for the following load.
				resetPending = false;
				resetState();
			}
			error = null;
			if (loadSource == LOADER_SOURCE_LOCAL) {
				final LocalDatabase local = LocalDatabase.getInstance(getContext());
				if (mode == LOAD_TRAININGS) {
					// The query is offset by lastLoadSize. For example, after pages of 20 and 20,
					// the third page starts at offset 40.
					trainings = local.getTrainingsDescending(lastLoadSize, loadSize, true, false);

				} else if (mode == LOAD_TRACKS) {
					tracks = local.getTracksDescending(lastLoadSize, loadSize, false, false);

				}

			} else if (loadSource == LOADER_SOURCE_LOCAL_AND_REMOTE && user == null) {

				if (mode == LOAD_TRAININGS) {

                    Log.d(TAG, "Loading remotely mode list trainings" + " (followers of (" + followersId + ") "
                            + "(followings of (" + followingsId + ")");

					TrainingRESTClient trainingClient = new TrainingRESTClient();

					// On the first page lastItem is null, so a null date asks for the newest
					// items. After that, the date of the last held item acts as the cursor.
					FeedItem lastItem = workouts.size() == 0 ? null : workouts.get(workouts.size() - 1);

                    // followersId goes in the fourth argument and followingsId in the third. When
                    // both are positive, followersId wins and followingsId is ignored.
                    if (followersId != null && followersId > 0){            // followers list as Followed ID
                        Log.d(TAG, "Loading followers trainings");

                        trainings = trainingClient.findGlobally(lastItem == null ? null : lastItem.getDate(),
                                loadSize,
                                null,
                                followersId,
                                true);
                    } else if (followingsId != null && followingsId > 0){    // followings list over Follower ID
                        Log.d(TAG, "Loading followings trainings");

                        trainings = trainingClient.findGlobally(lastItem == null ? null : lastItem.getDate(),
                                loadSize,
                                followingsId,
                                null,
                                true);
                    } else {
                        Log.d(TAG, "Loading all world trainings");

                        trainings = trainingClient.findGlobally(lastItem == null ? null : lastItem.getDate(),
                                loadSize,
                                null,
                                null,
                                true);
                    }


				}

			} else if (loadSource == LOADER_SOURCE_LOCAL_AND_REMOTE) {

                Log.d(TAG, "Loading remotely mode list trainings for user (" + user.uuid + ")");

				UserRESTClient api = new UserRESTClient();
				FeedItem lastItem = workouts.size() == 0 ? null : workouts.get(workouts.size() - 1);

				if (mode == LOAD_TRAININGS) {
					trainings = api.findOnlineTrainings(user.uuid, loadSize,
					                                    lastItem == null ? null : lastItem.getKey(),
					                                    lastItem == null ? null : lastItem.getDate());

				} else if (mode == LOAD_TRACKS) {
					tracks = api.findOnlineTracks(user.uuid, loadSize,
					                                          lastItem == null ? null : lastItem.getKey(),
					                                          lastItem == null ? null : lastItem.getDate());

				}

			}

			// The HashSet drops items that are equal under FeedItem's equals and hashCode. It
			// loses their order, so the list is sorted by FeedItem's natural ordering afterwards.
			Set<FeedItem> set = new HashSet<FeedItem>();
			set.addAll(tracks);
			set.addAll(trainings);

            // UNION OF BOTH TRAININGS AND TRACKS

			results = new ArrayList<FeedItem>(set);

            // ORDER EVERYTHING

			Collections.sort(results);
			if (user != null) {
				for (FeedItem item : results) {
					item.setUser(user);
				}
			}

			// Counts are taken after duplicates are removed. For example, with loadSize 20 and 13
			// results, endReached becomes true and lastLoadSize grows by 13.
			endReached = results.size() < loadSize;
			lastLoadSize += results.size();
			workouts.addAll(results);

		} catch (Throwable t) {
			error = t;
			return null;
		}

		return results;
	}


	/**
	 * Assigns a new list instead of clearing the current one, so a list that was already delivered
	 * keeps its items.
	 */
	public final void resetState() {
		this.lastLoadSize = 0;
		this.endReached = false;
		this.workouts = new ArrayList<FeedItem>();
		this.error = null;
		this.lastTimestamp = null;
	}


	@Override
	public void onReset() {
		// The receiver is registered when onStartLoading creates it. Setting it to null here lets
		// a later start register a fresh one.
		if (localReceiver != null) {
			getContext().unregisterReceiver(localReceiver);
			localReceiver = null;
		}
		super.onReset();
	}


	@Override
	public void onStartLoading() {
		// -- ui
		if (workouts.size() > 0) {
			// The list held so far is delivered at once, before any new load.
			deliverResult(workouts);
		}

		if (localReceiver == null) {
			// Creating the receiver also registers it with the context.
			localReceiver = new LocalWorkoutsReceiver(this);
		}

		// takeContentChanged reports a change recorded by onContentChanged while the loader was
		// stopped. An empty list forces the first page.
		if (takeContentChanged() || workouts.size() == 0) {
			forceLoad();

		}
	}


	@Override
	public String toString() {
		return "WorkoutsLoader [" + "overallWorkouts="
				+ workouts.size() + ", loadSource=" + loadSource + ", user="
				+ user + ", loadSize=" + loadSize + ", lastLoadSize="
				+ lastLoadSize + ", mode=" + mode + ", endReached="
				+ endReached + ", lastTrainingTimestamp=" + lastTimestamp + ", error=" + error + "]";
	}


	public static String getLogTag() {
		return "WorkoutsLoader";
	}


	/**
	 * An inner class, so onReceive can set the enclosing loader's resetPending. It registers
	 * itself for the six local track and training add, edit and remove actions.
	 */
	public class LocalWorkoutsReceiver extends BroadcastReceiver {
		public android.support.v4.content.Loader<List<FeedItem>> loader;


		public LocalWorkoutsReceiver(android.support.v4.content.Loader<List<FeedItem>> loader) {
			this.loader = loader;
			IntentFilter filter = new IntentFilter("com.obtania.local.tracks.REMOVE");
			filter.addAction("com.obtania.local.tracks.NEW");
			filter.addAction("com.obtania.local.tracks.EDIT");
			filter.addAction("com.obtania.local.trainings.REMOVE");
			filter.addAction("com.obtania.local.trainings.NEW");
			filter.addAction("com.obtania.local.trainings.EDIT");
			loader.getContext().registerReceiver(this, filter);
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(getLogTag(), "LocalWorkoutsSource changed, notify loader");
			// The flag is set before onContentChanged, so whichever load that call leads to,
			// immediate or on the next start, sees the reset.
			resetPending = true;
			loader.onContentChanged();
		}
	}

}
