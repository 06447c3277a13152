package app.track.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.TrackTrainingAdapter;
import app.loaders.WorkoutsLoader;
import app.workout.model.FeedItem;

import com.obtania.android.R;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;
import com.obtania.android.view.SuperListView;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list of tracks or trainings loaded by a WorkoutsLoader under loader id 100 and extended
 * when the list end is reached. Subclasses set workoutType and loadSource in onCreate and call
 * initLoader from onCreateView.
 */
public class TrackTrainingListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    public static final String TAG = TrackTrainingListFragment.class.getName();
    // 1 loads local workouts, 2 local and remote ones (WorkoutsLoader's loadSource)
    public int loadSource = 1;
    // 0 lists trainings, 1 tracks (WorkoutsLoader's mode)
    public int workoutType = 0;
    // The actual user for the fragment
    public User user = null;
    public TrackTrainingAdapter adapter;
    // Actual last workout loader running
    public WorkoutsLoader mLoader;
    /**
     * Useful data for the data list view
     */
    // Uuid of the user whose followers' workouts are listed, 0 for no such filter
    public long followersOf;
    // Uuid of the user whose followings' workouts are listed, 0 for no such filter
    public long followingsOf;
    public SuperListView listView;
    public TextView loadMoreError;
    public Button loadMoreButton;
    public View loadMoreProgress;
    public FloatingActionButton fab;
    // Placeholder shown when there are no items
    public View emptyView;
    public TrackSelectionListener listener;

    public TrackTrainingListFragment() {
    }

    /**
     * The error is read from mLoader, not from the loader passed in. On error the current items
     * stay and the footer offers a retry. An empty result hides the whole list, footer included.
     */
    public void displayResult(WorkoutsLoader loader) {
        loadMoreProgress.setVisibility(View.GONE);
        if (mLoader.error != null) {
            Log.w(TAG, "Error retrieving workouts for user " +
                    (user == null ? "null" : user.uuid), mLoader.error);
            loadMoreError.setText(R.string.TemporaryNetProblem);
            loadMoreError.setVisibility(View.VISIBLE);

            loadMoreButton.setText(R.string.LoadMoreRetryButtonText);
            loadMoreButton.setVisibility(View.VISIBLE);
        } else if (loader.workouts.size() == 0) {
            // No workouts
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            TrackTrainingAdapter alist = adapter;
            List<FeedItem> plist = loader.workouts;
            // The adapter is replaced with the loader's whole workouts list, not appended to.
            alist.clear();
            alist.addAll(plist);
            alist.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the screen into the loading state; called whenever a load starts.
     */
    public void showList() {
        emptyView.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.GONE);
        loadMoreError.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        loadMoreProgress.setVisibility(View.VISIBLE);
    }

    public void reloadWorkouts() {
        Log.d(TAG, "Try to re-init loader");
        // First of all, clear the adapter and tell it that views might be requested
        // once again from it. After this, force a new load of the loader.
        adapter.clear();
        adapter.notifyDataSetChanged();

        // Kept in mLoader, because displayResult and the scroll listener read its state.
        mLoader = (WorkoutsLoader) getLoaderManager().restartLoader(100, null, this);
        showList();
    }

    @Override
    public Loader<List<FeedItem>> onCreateLoader(int i, Bundle bundle) {
        // The loader copies these fields now; later changes to user, types or follow filter take
        // effect only for a newly created loader.
        Loader l = new WorkoutsLoader(getActivity(), user, workoutType, loadSource, followersOf, followingsOf);
        // WorkoutsLoader.onStartLoading starts the first load once the LoaderManager starts the
        // loader; a second forced load here would run the first page twice.
        return l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInInstance) {
        Log.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.track_training_list, container, false);

        this.emptyView = view.findViewById(R.id.TrackTrainingListEmptyPlaceholder);

        listView = (SuperListView) view.findViewById(R.id.TrackTrainingList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    Object item = listView.getItemAtPosition(position);
                    // Anything that is not a Training is cast to Track, so the adapter must hold
                    // only these two kinds.
                    if (item instanceof Training) {
                        listener.onTrainingSelected((Training) item);
                    } else {
                        listener.onTrackSelected((Track) item);
                    }
                }
            }
        });
        listView.setOnLastItemVisibileListener(
                new SuperListView.OnLastItemVisibleListener() {

                    @Override
                    public void onLastItemVisible(ListView listView) {
                        Log.d("GIO","bo");
                        // The list's adapter includes the footer, so a count of 1 means no items
                        // were loaded and no further load is requested.
                        if (listView.getAdapter().getCount() == 1) {
                            return;
                        }
                        WorkoutsLoader loader = mLoader;
                        if (!loader.endReached) {
                            Log.d(TAG, "End not reached: need to load other content");
                            // Makes the started loader load again; the new result arrives through
                            // onLoadFinished.
                            loader.onContentChanged();
                        } else {
                            Log.d(TAG, "End reached: do not load other content");
                        }

                        // The spinner is shown only when more content is coming.
                        if (!loader.endReached) {
                            Log.d(TAG, "End of the ListView reached, but the " +
                                    "Source has not reached the end: need to load other content");
                            showList();
                        } else {
                            Log.d(TAG, "End of the ListView reached, and also the " +
                                    "Source has reached the end: do not load other content");
                        }
                    }

                });

        // Fab
        this.fab = (FloatingActionButton) view.findViewById(R.id.TrackTrainingListFAB);
        listView.setFloatingActionButton(fab);

        // Footer
        View footerView = inflater.inflate(R.layout.list_footer_load_more, null, false);
        // Added before setAdapter, which older platform versions require for footers.
        listView.addFooterView(footerView);
        List<FeedItem> listData = new ArrayList<>();
        // loadSource 1 selects adapter mode 0; any other value selects mode 1.
        if (loadSource == 1) {
            adapter = new TrackTrainingAdapter(getActivity(), listData, 0);
        } else {
            adapter = new TrackTrainingAdapter(getActivity(), listData, 1);
        }
        listView.setAdapter(adapter);
        loadMoreError = (TextView) footerView.findViewById(R.id.ListFooterLoadMoreErrorTextView);
        loadMoreButton = (Button) footerView.findViewById(R.id.ListFooterLoadMoreButton);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadWorkouts();
            }
        });
        loadMoreProgress = footerView.findViewById(R.id.ListFooterLoadMoreProgress);

        // Other stuff
        View tutorialHintView = view.findViewById(R.id.TrackTrainingListTutorialHintView);
        // The tutorial hint stays visible only for loadSource 1.
        if (loadSource != 1) {
            tutorialHintView.setVisibility(View.GONE);
        }

        return view;
    }


    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // Display reads the workouts and error state from the loader itself.
        displayLoaderResult(loader);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(TAG, "onLoaderReset");
    }

    /**
     * Called after onCreateView; showList needs the list and footer views to be set.
     */
    public void initLoader() {
        Log.d(TAG, "Try to init loader");
        mLoader = (WorkoutsLoader) getLoaderManager().initLoader(100, null, this);
        showList();
    }

    public void displayLoaderResult(Loader loader) {
        displayResult((WorkoutsLoader) loader);
    }

    public interface TrackSelectionListener {

        void onTrackSelected(Track track);

        void onTrainingSelected(Training t);

    }

}
