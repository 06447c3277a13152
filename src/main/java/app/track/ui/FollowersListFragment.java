/*
 * Lists a user's followers or followings page by page. onCreateView wires the list, a load-more
 * footer and the adapter, then starts a FollowingsFollowersLoader under id 100; onLoadFinished
 * shows an error with a retry button, an empty message, or the loaded users. Reaching the list end
 * asks that loader for more, and the retry button restarts it. Set user and followType before
 * onCreateView, since onCreateLoader reads them.
 */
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

import app.adapter.UserAdapter;
import app.loaders.FollowingsFollowersLoader;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.user.User;
import com.obtania.android.view.SuperListView;

import java.util.ArrayList;
import java.util.List;

public class FollowersListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    public static final String TAG = FollowersListFragment.class.getName();
    // Actual user for which the loaders' results should be displayed
    public User user = null;
    // Type of follow
    public int followType = 1;
    /**
     * onLoadFinished checks lastError on this instance, so it is reassigned whenever the loader is
     * restarted.
     */
    public FollowingsFollowersLoader loader;
    public SuperListView listView;
    public UserAdapter adapter;
    // The Loading failed view
    public TextView errorView;
    public View loadMoreProgress;
    public Button loadMoreButton;
    // Empty placeholder
    public TextView emptyMessageView;
    /**
     * When null, row taps are ignored.
     */
    public UserSelectionListener listener;

    public FollowersListFragment() {
    }


    // Hides the empty and error views and shows the list
    // with the loading progress
    public final void showContent() {
        emptyMessageView.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        loadMoreProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<List<User>> onCreateLoader(int i, Bundle bundle) {
        // forceLoad starts fetching right away with the user and followType current at this
        // moment.
        Loader l = new FollowingsFollowersLoader(getActivity(), user, followType);
        l.forceLoad();
        return l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.followers_followings_list, container, false);
        emptyMessageView = (TextView) view.findViewById(R.id.FollowersFollowingsEmptyMessageView);
        listView = (SuperListView) view.findViewById(R.id.FollowersFollowingsList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The instanceof check skips rows that are not users, such as the footer.
                    Object item = listView.getItemAtPosition(position);
                    if (item instanceof User) {
                        listener.onUserSelected((User) item);
                    }
                }
            }
        });

        listView.setOnLastItemVisibileListener(new SuperListView.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible(ListView listView) {
                // The list's adapter counts the footer, so a count of 1 means there are no user
                // rows to page past.
                if (listView.getAdapter().getCount() == 1) {
                    return;
                }
                // When loadMore returns true the footer progress is shown again until a finished
                // load hides it; false leaves the screen unchanged.
                if (loader.loadMore()) {
                    Log.d(TAG, "End of the ListView reached, but the " +
                            "Source has not reached the end: need to load other content");
                    showContent();
                } else {
                    Log.d(TAG, "End of the ListView reached, and also the " +
                            "Source has reached the end: do not load other content");
                }
            }

        });

        // Footer
        View footerView = inflater.inflate(R.layout.list_footer_load_more, null, false);
        // Added before setAdapter, which older ListView versions require for footers.
        listView.addFooterView(footerView);
        adapter = new UserAdapter(getActivity(), new ArrayList<User>());
        listView.setAdapter(adapter);
        errorView = (TextView) footerView.findViewById(R.id.ListFooterLoadMoreErrorTextView);
        loadMoreButton = (Button) footerView.findViewById(R.id.ListFooterLoadMoreButton);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restartLoader drops the old loader and builds a new one through onCreateLoader;
                // storing it keeps the lastError check on the new instance.
                FollowersListFragment.this.loader = (FollowingsFollowersLoader) FollowersListFragment.this
                        .getLoaderManager().restartLoader(100, null, FollowersListFragment.this);
                FollowersListFragment.this.showContent();
            }
        });
        loadMoreProgress = footerView.findViewById(R.id.ListFooterLoadMoreProgress);
        // Id 100 returns any loader the manager already holds under that id, so onCreateLoader
        // runs only when none exists.
        loader = (FollowingsFollowersLoader) getLoaderManager().initLoader(100, null, this);
        showContent();
        return view;
    }


    @Override
    public void onLoadFinished(Loader loader, Object o) {
        FollowingsFollowersLoader cloader = (FollowingsFollowersLoader) loader;

        // Hidden for all three outcomes below.
        loadMoreProgress.setVisibility(View.GONE);

        // Loading failed
        if (this.loader.lastError != null) {
            // The error is read from the field's loader, not the one passed in. A connected device
            // gets the temporary-problem text; offline, followType 0 picks the followers text and
            // any other value the followings text.
            if (MainApp.instance.isNetworkConnected()) {
                errorView.setText(getString(R.string.TemporaryNetProblem));
            } else {
                // Set the 'no connection' text
                if (followType == 0) {
                    errorView.setText(getString(R.string.FollowersFragmentLoadingNoNetworkText));
                } else {
                    errorView.setText(getString(R.string.FollowingsFragmentLoadingNoNetworkText));
                }
            }
            // Display text view and buttons
            errorView.setVisibility(View.VISIBLE);
            // The footer button turns into a retry that restarts the loader.
            loadMoreButton.setText(R.string.LoadMoreRetryButtonText);
            loadMoreButton.setVisibility(View.VISIBLE);
        } else if (cloader.getOverallUsers().size() == 0) {
            // No users
            // Set the text
            if (followType == 0) {
                emptyMessageView.setText(R.string.FollowersFragmentEmptyList);
            } else {
                emptyMessageView.setText(R.string.FollowingsFragmentEmptyList);
            }

            // Hiding the list hides its footer too, so the empty state shows neither retry nor
            // progress.
            emptyMessageView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            // On success the adapter is handed the loader's whole getOverallUsers list through
            // replaceUsers, then redrawn.
            adapter.replaceUsers(cloader.getOverallUsers());
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            emptyMessageView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(TAG, "onLoaderReset " + loader);
    }

    /**
     * Implemented by the host to react to a tapped user row.
     */
    public interface UserSelectionListener {
        void onUserSelected(User u);
    }

}
