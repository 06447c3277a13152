/*
 * Searches users by name with a paged UsersSearchLoader and shows the results in a SuperListView
 * whose footer holds the progress indicator, an error text and a load-more or retry button.
 * search() is the single entry point: the search button starts a new query, while reaching the
 * last row or tapping the footer button asks for more of the same query. Loader results arrive in
 * onLoadFinished, which either shows a network error with a retry button or hands the loader's
 * users to the adapter. Tapping a row passes the user to the activity if it implements
 * UserSelectionListener. The loader and view fields are set in onCreateView, so search must not
 * run before the view exists.
 */
package app.track.ui;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.user.User;
import com.obtania.android.view.SuperListView;

import app.adapter.UserAdapter;
import app.loaders.UsersSearchLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Allow User to search other users
 */
public class UserSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<User>> {

    public static final String TAG = UserSearchFragment.class.getName();
    public EditText searchField;
    public View searchButton;
    public Button loadMoreButton;
    public View loadingProgress;
    public TextView errorText;
    public SuperListView list;

    public UserSelectionListener listener;

    public UserAdapter adapter;

    public UsersSearchLoader loader;

    public View notSearchedView;
    public View emptyView;


    /**
     * resetSearch starts a new query and requires at least 3 characters; forceLoad skips the
     * connectivity check. For example, "ab" with resetSearch true only shows a toast, while the
     * same text with resetSearch false loads more of the current query.
     */
    public static void search(final UserSearchFragment f, boolean resetSearch, boolean forceLoad) {
        boolean longEnough = f.searchField.getText().length() >= 3;
        // Offline and not forced: the no-connection prompt is shown and nothing else changes.
        if (!MainApp.instance.isNetworkConnected() && !forceLoad) {
            app.session.SessionInfoPrompt.showNoConnection(f.getActivity());
        } else if (resetSearch && !longEnough) {
            Toast.makeText(f.getActivity(), "At least 3 chars", Toast.LENGTH_LONG).show();
        } else {
			// The old results are cleared and the new name given to the loader before it is asked
			// for content, so the next load uses the new query.
			if (resetSearch) {
				f.adapter.clear();
				f.adapter.notifyDataSetChanged();
				f.loader.name = f.searchField.getText().toString();
				f.loader.resetState();
			}
			// onContentChanged asks a started loader to load again; once endReached is true, no
			// further request is made.
			if (!f.loader.endReached) {
				Log.d(TAG, "End not reached: need to load other content");
				f.loader.onContentChanged();
			} else {
				Log.d(TAG, "End reached: do not load other content");
			}
			// Switches the footer to the loading look only when a load was requested.
			if (!f.loader.endReached) {
				Log.d(TAG, "End of the ListView reached, but the Source has not reached the end: need to load other content");
				f.showState();
			} else {
				Log.d(TAG, "End of the ListView reached, and also the Source has reached the end: do not load other content");
			}
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface is accepted, and row taps are then
        // ignored.
        if (activity instanceof UserSelectionListener) {
            listener = (UserSelectionListener) activity;
        }
    }

    @Override
    public Loader<List<User>> onCreateLoader(int id, Bundle args) {
        UsersSearchLoader l = new UsersSearchLoader(getActivity());
        // forceLoad starts a first load as soon as the loader is created.
        l.forceLoad();
        return l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.user_search_form_fragment, container, false);

        notSearchedView = v.findViewById(R.id.SearchUserNotSearchedYetView);
        emptyView = v.findViewById(R.id.SearchUserEmptyMessageView);

        searchField = (EditText) v.findViewById(R.id.SearchUserNameEditText);
        searchButton = v.findViewById(R.id.SearchUserButton);

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                UserSearchFragment.search(UserSearchFragment.this, true, false);

            }
        });

        list = (SuperListView) v.findViewById(R.id.SearchUserList);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    final Object item = list.getItemAtPosition(position);
                    // The row item is cast to User before being passed on.
                    listener.onUserSelected((User) item);
                }
            }
        });



		list.setOnLastItemVisibileListener(new SuperListView.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible(ListView list) {
                // If list is empty do not auto-load page, user need to re-search an user
                if (list.getAdapter().getCount() == 1) return;

				// No reset here, so the 3-character check is skipped and the current query's next
				// content is requested.
				UserSearchFragment.search(UserSearchFragment.this, false, false);
			}
		});

        /* Footer actions to activity indicator status */
        View footer = inflater.inflate(R.layout.list_footer_load_more, null, false);
        // With a footer, list.getAdapter() returns a wrapper whose count includes it, so a count
        // of 1 in the last-item listener means no users are listed.
        list.addFooterView(footer);

        ArrayList<User> users = new ArrayList<User>();
        adapter = new UserAdapter(getActivity(), users);
        list.setAdapter(adapter);

        /* Setup footer views */
        errorText = (TextView) footer.findViewById(R.id.ListFooterLoadMoreErrorTextView);
        loadMoreButton = (Button) footer.findViewById(R.id.ListFooterLoadMoreButton);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserSearchFragment.search(UserSearchFragment.this, false, false);
            }
        });

        loadingProgress = footer.findViewById(R.id.ListFooterLoadMoreProgress);

        /* Setup search loader */
        Log.d(TAG, "Try to init loader");
        // initLoader reuses an existing loader with id 100 if there is one, for example after
        // recreation, and otherwise calls onCreateLoader.
        loader = (UsersSearchLoader) getLoaderManager().initLoader(100, null, this);
        // Shows the loading look, matching the load that onCreateLoader starts with forceLoad.
        showState();
        return v;
    }

    @Override
    public void onLoadFinished(Loader<List<User>> loader, List<User> data) {
        UsersSearchLoader l = (UsersSearchLoader) loader;


        loadingProgress.setVisibility(View.GONE);
        // On error the current rows stay and the footer offers a retry, which calls search without
        // reset.
        if (this.loader.lastError != null) {
            errorText.setText(R.string.TemporaryNetProblem);
            errorText.setVisibility(View.VISIBLE);
            loadMoreButton.setText(R.string.LoadMoreRetryButtonText);
            loadMoreButton.setVisibility(View.VISIBLE);
        } else {
            // Zero users hides the list behind the empty view; otherwise the loader's user list
            // replaces the adapter's content.
            if (l.getUsers().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            } else {
                adapter.replaceUsers(l.getUsers());
                adapter.notifyDataSetChanged();
                list.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<User>> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    /**
     * Puts every view into the loading look: placeholders, error text and button hidden, list and
     * progress shown; onLoadFinished later hides the progress.
     */
    public void showState() {
        notSearchedView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
    }
}
