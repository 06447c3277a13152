/*
 * Shows users recommended to follow for userId in a list, loaded by a FollowRecommandationLoader
 * under loader id 100. The list footer holds error text, a retry button and a progress view.
 * showLoadingState hides the side views and shows progress; showLoaderResult then shows either the
 * error with retry, an empty message, or the users. Retry restarts the loader, and onStart
 * re-shows a result the loader already holds. Tapping a user passes it to userSelectionListener
 * when one is set.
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
import android.widget.TextView;

import com.obtania.android.R;
import com.obtania.android.net.UserFollowRecommandation;
import com.obtania.android.user.User;
import com.obtania.android.view.SuperListView;

import app.adapter.UserAdapter;
import app.loaders.FollowRecommandationLoader;

import java.util.ArrayList;

public class UserRecommendationFragment extends Fragment implements LoaderManager.LoaderCallbacks<UserFollowRecommandation> {

    public static final String TAG = UserRecommendationFragment.class.getCanonicalName();

    public SuperListView recommendationList;
    public UserAdapter adapter;

    public Button retryButton;
    public TextView errorText;
    public View progressView;

    public View notSearchedView;
    public View emptyMessageView;

    public FollowRecommandationLoader loader;
    /**
     * Read when the loader is created; within this class it is set only from saved state under
     * "userId".
     */
    public long userId ;
    public UserSelectionListener userSelectionListener;

    /**
     * Used before each load: the list stays visible because the progress view and retry controls
     * live in its footer.
     */
    public void showLoadingState() {
        notSearchedView.setVisibility(View.GONE);
        emptyMessageView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        recommendationList.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    public void reloadRecommendations() {
        Log.d(TAG, "Try to re-init loader");
        // Old users are cleared first, so the list shows only the footer while reloading.
        adapter.clear();
        adapter.notifyDataSetChanged();
        // Unlike initLoader, restartLoader drops the existing loader with id 100 and creates a new
        // one through onCreateLoader.
        getLoaderManager().restartLoader(100, null, UserRecommendationFragment.this);
        showLoadingState();
    }

    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (savedInstance != null) {
            userId = savedInstance.getLong("userId");
        }
    }

    public Loader<UserFollowRecommandation> onCreateLoader(int id, Bundle args) {
        // The loader is kept in a field so onStart can re-show its result without waiting for a
        // new callback.
        loader = new FollowRecommandationLoader(getActivity(), userId);
        loader.forceLoad();
        return loader;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.user_recommandation_fragment, container, false);
        notSearchedView = view.findViewById(R.id.UserRecommandationNotSearchedYetView);
        emptyMessageView = view.findViewById(R.id.UserRecommandationEmptyMessageView);
        recommendationList = (SuperListView) view.findViewById(R.id.UserRecommandationTopActiveUsersList);

        recommendationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                if (userSelectionListener != null) {
                    User user = (User) recommendationList.getItemAtPosition(position);
                    userSelectionListener.onUserSelected(user);
                }
            }
        });

        // footer with error text, retry button and progress
        View footerListView = inflater.inflate(R.layout.list_footer_load_more, null, false);
        // The footer is added before setAdapter, as older ListView versions require.
        recommendationList.addFooterView(footerListView);
        adapter = new UserAdapter(this.getActivity(), new ArrayList<User>());
        recommendationList.setAdapter(adapter);

        errorText = (TextView) footerListView.findViewById(R.id.ListFooterLoadMoreErrorTextView);
        retryButton = (Button) footerListView.findViewById(R.id.ListFooterLoadMoreButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadRecommendations();
            }
        });
        progressView = footerListView.findViewById(R.id.ListFooterLoadMoreProgress);
        Log.d(TAG, "Try to init loader");
        // initLoader reuses an existing loader with id 100, such as after a configuration change,
        // and otherwise calls onCreateLoader.
        getLoaderManager().initLoader(100, null, UserRecommendationFragment.this);
        showLoadingState();
        return view;
    }

    /**
     * Callbacks when loader data is available.
     */
    public void onLoadFinished(Loader<UserFollowRecommandation> loader, UserFollowRecommandation recommandation) {
        Log.i(TAG, "onLoadFinished with recommandation " + recommandation);
        showLoaderResult((FollowRecommandationLoader) loader);
    }

    /**
     * Callback when loader data is reset.
     */
    public void onLoaderReset(Loader<UserFollowRecommandation> loader) {
        Log.d(TAG, "onLoaderReset");
        // The field is cleared so onStart does not show results from a reset loader.
        this.loader = null;
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("userId", userId ); 
    }

    @Override
    public void onStart() {
        super.onStart();
        FollowRecommandationLoader loader = this.loader;
        // Results already loaded are shown again, for example when the view was recreated while
        // the loader kept its data.
        if (loader != null && loader.recommandation != null) {
            showLoaderResult(loader);
        }
    }

    public void showLoaderResult(FollowRecommandationLoader recommendationLoader) {
        progressView.setVisibility(View.GONE);

        // An error leaves the list visible, so its footer shows the network-problem text and the
        // retry button.
        if (recommendationLoader.lastError != null) {
            errorText.setText(R.string.TemporaryNetProblem);
            errorText.setVisibility(View.VISIBLE);
            retryButton.setText(R.string.LoadMoreRetryButtonText);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            // An empty recommendation hides the list, footer included, and shows the empty message
            // instead, so no retry control is shown.
            if (recommendationLoader.recommandation.getMixedRecommendation().size() == 0) {
                emptyMessageView.setVisibility(View.VISIBLE);
                recommendationList.setVisibility(View.GONE);
            } else {
                recommendationList.setVisibility(View.VISIBLE);
                emptyMessageView.setVisibility(View.GONE);

                adapter.replaceUsers(recommendationLoader.recommandation.getMixedRecommendation());
                adapter.notifyDataSetChanged();
            }
        }
    }

}
