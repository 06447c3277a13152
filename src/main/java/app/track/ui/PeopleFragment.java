/*
 * Hosts a single-page ViewPager, titled by a TitlePageIndicator, whose only page is a
 * UserRecommendationFragment for userId. This fragment listens for a user being picked on that
 * page and opens the user's detail screen. On a restore it takes userId from the saved bundle in
 * onCreate and the child fragment from the child fragment manager in onCreateView. It also adds an
 * options menu whose search entry opens user search.
 */
package app.track.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtania.android.R;
import com.obtania.android.UserDetailActivity;
import com.obtania.android.UsersSearchActivity;
import com.obtania.android.user.User;
import com.viewpagerindicator.TitlePageIndicator;

import app.util.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PeopleFragment extends Fragment implements UserSelectionListener {

    public final static String TAG = PeopleFragment.class.getCanonicalName();

    /**
     * Set by the creator before the fragment is shown, saved under "userId" and read back in
     * onCreate.
     */
    public long userId;

    public UserRecommendationFragment usersFragment;
    public TabPagerAdapter pagerAdapter;
    public ViewPager pager;

    /**
     * The list handed to TabPagerAdapter, refilled on each onCreateView.
     */
    public List<Fragment> fragments;

    public PeopleFragment() {
        // Capacity 1: the pager holds a single page.
        fragments = new ArrayList<Fragment>(1);
    }

    @Override
    public void onUserSelected(User user) {

        // The picked user travels as the "user" extra of the detail activity.
        Intent i = new Intent(getActivity(), UserDetailActivity.class);
        i.putExtra("user", user);
        getActivity().startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        /* Create or retrieve main fragment */
        if (savedInstanceState == null) {
            UserRecommendationFragment fragment = new UserRecommendationFragment();
            // A fresh child receives userId before it is attached to the pager.
            fragment.userId = userId;
            this.usersFragment = fragment;
        } else {
            // The key is the class name, the same key onSaveInstanceState stores the child under.
            this.usersFragment = (UserRecommendationFragment) getChildFragmentManager().getFragment(savedInstanceState,
                                                                                          UserRecommendationFragment.class.getName());
            if (this.usersFragment == null) {
                // When nothing was stored, for example because the child was not added at save
                // time, a new instance is created by class name.
                this.usersFragment = (UserRecommendationFragment) Fragment.instantiate(getActivity(),
                                                                                        UserRecommendationFragment.class.getName());
            }
        }

        // Set on every path, so a restored child also reports selections to this fragment.
        usersFragment.userSelectionListener = this;
        // onCreateView can run again on the same instance, so the list is emptied to avoid adding
        // the page twice.
        fragments.clear();
        fragments.add(usersFragment);

        ArrayList<String> titles = new ArrayList<String>(1);
        titles.add(getString(R.string.title_users_suggested_fragment));

        this.pager = (ViewPager) rootView.findViewById(R.id.profile_pager);
        TitlePageIndicator titleIndicator = (TitlePageIndicator) rootView.findViewById(R.id.titles);
        // Built on the child fragment manager because the page is a fragment nested inside this
        // one.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(1);

        titleIndicator.setViewPager(pager);
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Rebuilds the menu for the newly selected page. The guard covers a page change
                // after the activity is gone.
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the host would not ask this fragment for its options menu or pass it
        // item clicks.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restored in onCreate, which runs before onCreateView reads it.
            this.userId = savedInstanceState.getLong("userId");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.users_composite, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Opens user search and reports the item as handled; other items fall through to the
        // default handling.
        case R.id.users_composite_search:
            Intent i = new Intent(getActivity(), UsersSearchActivity.class);
            getActivity().startActivity(i);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putLong("userId", this.userId);

            // putFragment only accepts a fragment currently added to this manager and throws
            // otherwise. Any other exception is logged so that saving state never crashes.
            if (this.usersFragment.isAdded()) {
                // Stored under the class-name key that onCreateView looks up.
                getChildFragmentManager().putFragment(outState, UserRecommendationFragment.class.getName(),
                                                          this.usersFragment);
            }
        } catch (Exception e) {
            Log.e(TAG, "There would be an exception saving fragment state.", e);
        }
    }
}
