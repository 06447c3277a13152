/*
 * Hosts a three-page swipeable profile screen: a profile info page, then a followings list and a
 * followers list. The two lists are the same list fragment class, told apart by followType 1 and
 * 0. The fragment owns the shown user and copies it into each child when the view is built and
 * again after the profile edit screen returns a changed user. The user and the child fragments go
 * into the saved state and are looked up again when the view is rebuilt. The options menu comes
 * from the info page while it is the current page, and its profile clicks are forwarded to the
 * host activity through ProfileActionListener.
 */
package app.track.ui;

import android.app.Activity;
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

import com.obtania.android.ProfileEditActivity;
import com.obtania.android.R;
import com.obtania.android.UserDetailActivity;
import com.obtania.android.user.User;
import com.viewpagerindicator.TitlePageIndicator;

import app.util.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment implements FollowFragment.FollowListener{
	public static final String TAG = ProfileFragment.class.getCanonicalName();
	public ProfileInfoFragment profileInfoFragment;
	public FollowersListFragment followingsFragment;
	public FollowersListFragment followersFragment;
	/**
	 * Pages in pager order; cleared and refilled on each onCreateView so a rebuilt view does not
	 * append duplicates to the same list.
	 */
	public List<Fragment> fragments;
	
	public TabPagerAdapter pagerAdapter;
	public ViewPager pager;
	/**
	 * Set only when the host activity implements ProfileActionListener; otherwise it stays null.
	 */
	public ProfileActionListener listener;
	/**
	 * The user shown on every page; restored in onCreate and replaced by a successful profile
	 * edit.
	 */
	public User user;
	
	/**
	 * Host callbacks for the info page's clicks; the two user arguments carry this fragment's
	 * current user.
	 */
	public static interface ProfileActionListener{
		public void onPictureClick(User otherUser);
		public void onWorkoutsClick(User otherUser);
		public void onFollowClick();
	}
	
	public ProfileFragment(){	
		this.fragments = new ArrayList<Fragment>(4);
	}
		
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		if(activity instanceof ProfileActionListener){
			listener = (ProfileActionListener)activity;
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			// onCreate runs before onCreateView, so a restored user is ready to hand to the
			// children there.
			user = savedInstanceState.getParcelable("user");
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// The info page's items are added only while it is the current page, or before the pager
		// exists; the page listener set in onCreateView invalidates the menu so this runs again on
		// each page change.
		if(profileInfoFragment != null &&
				(pager == null || pager.getCurrentItem() == 0))
			profileInfoFragment.onCreateOptionsMenu(menu, inflater);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate(R.layout.profile_fragment, container, false);
						
		if(savedInstanceState == null){ // fragment creating
			profileInfoFragment = (ProfileInfoFragment)Fragment.instantiate(getActivity(), ProfileInfoFragment.class.getName());
			followingsFragment = (FollowersListFragment)Fragment.instantiate(getActivity(), FollowersListFragment.class.getName());
			// The shared list class is set to followType 1 for this followings page and 0 for the
			// followers page.
			followingsFragment.followType = 1;
			followersFragment = (FollowersListFragment)Fragment.instantiate(getActivity(), FollowersListFragment.class.getName());
			followersFragment.followType = 0;
		}else{ // fragment resuming
			// Each child is looked up under the key onSaveInstanceState stored it with, and any
			// child not found is created fresh.
			profileInfoFragment = (ProfileInfoFragment)getChildFragmentManager().getFragment(savedInstanceState, ProfileInfoFragment.class.getName());
		
			if(profileInfoFragment == null){
				profileInfoFragment = (ProfileInfoFragment)Fragment.instantiate(getActivity(), ProfileInfoFragment.class.getName());
			}
			
			followingsFragment = (FollowersListFragment)getChildFragmentManager().getFragment(savedInstanceState, FollowersListFragment.class.getName());
			if(followingsFragment == null)
				followingsFragment = (FollowersListFragment)Fragment.instantiate(getActivity(), FollowersListFragment.class.getName());
			
			// The followers list shares its class with the followings list, so its key carries a
			// suffix to keep the two saved entries apart.
			followersFragment = (FollowersListFragment)getChildFragmentManager().getFragment(savedInstanceState, FollowersListFragment.class.getName() + "followers");
			if(followersFragment == null)
				followersFragment = (FollowersListFragment)Fragment.instantiate(getActivity(), FollowersListFragment.class.getName());			
			followersFragment.followType = 0;
		}		
		
		// When no user is known, the children keep whatever user they already hold.
		if(user != null){
			profileInfoFragment.user = this.user;
			followingsFragment.user = this.user;
			followersFragment.user = this.user;
		}
		
		// Both lists open the detail screen of the picked user the same way, passing it under the
		// "user" extra.
		followingsFragment.listener = new FollowersListFragment.UserSelectionListener(){
			@Override
			public void onUserSelected(User user) {
				Intent intent = new Intent(getActivity(), UserDetailActivity.class);
				intent.putExtra("user", user);
				startActivity(intent);
			}
		};
		
		followersFragment.listener = new FollowersListFragment.UserSelectionListener(){
			@Override
			public void onUserSelected(User user) {
				Intent intent = new Intent(getActivity(), UserDetailActivity.class);
				intent.putExtra("user", user);
				startActivity(intent);
			}
		};
		
		// Profile editing is handled here; the other actions go to the host, about the shown user.
		profileInfoFragment.profileListener = new ProfileInfoFragment.ProfileActionListener(){
			@Override
			public void onProfileEdit() {
				startProfileEdit();
			}
			@Override
			public void onFollowClick() {
				listener.onFollowClick();
			}
			@Override
			public void onWorkoutsClick() {
				listener.onWorkoutsClick(user);
			}
			@Override
			public void onPictureClick() {
				listener.onPictureClick(user);
			}
		};
		
		fragments.clear();
		fragments.add(profileInfoFragment);
		fragments.add(followingsFragment);
		fragments.add(followersFragment);
		
		List<String> titles = new ArrayList<String>(3);
		titles.add(getString(R.string.title_profile_fragment));
		titles.add(getString(R.string.title_followings_fragment));
		titles.add(getString(R.string.title_followers_fragment));
		
		pager = (ViewPager)root.findViewById(R.id.profile_pager);
		TitlePageIndicator titleIndicator = (TitlePageIndicator) root.findViewById(R.id.titles);
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
		pager.setAdapter(pagerAdapter);
		// A limit of 3 is at least the page count, so none of the three pages is dropped while off
		// screen.
		pager.setOffscreenPageLimit(3);
		titleIndicator.setViewPager(pager);
		// Only onPageSelected acts: it rebuilds the options menu for the new page, skipping this when
		// the fragment is detached.
		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {		}
			@Override
			public void onPageScrollStateChanged(int arg0) {	}
			@Override
			public void onPageSelected(int position) {
				if(getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
		});
					
		return root;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item){
		// Every item click goes to the info page, whichever page is shown.
		return profileInfoFragment.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// The user is stored first, so it survives if a later putFragment throws; an exception
		// skips the remaining puts and is only logged. Only children currently added are stored.
		try{
			if(user != null)
				outState.putParcelable("user", user);	
			if(profileInfoFragment.isAdded())
				getChildFragmentManager().putFragment(outState, ProfileInfoFragment.class.getName(), profileInfoFragment);
			if(followingsFragment.isAdded())
				getChildFragmentManager().putFragment(outState, FollowersListFragment.class.getName(), followingsFragment); 
			if(followersFragment.isAdded())
				getChildFragmentManager().putFragment(outState, FollowersListFragment.class.getName() + "followers", followersFragment);
		}catch(Exception e){
			Log.e(TAG, "There would be an exception saving fragment state.", e);
		}
	}
	
	public final void startProfileEdit(){
		Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
		// Request code 100 is the one onActivityResult matches; started from the fragment, the
		// result comes back to this fragment.
		startActivityForResult(intent, 100);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 100 && resultCode == Activity.RESULT_OK){
			// The edited user arrives under the same "user" key used for saved state.
			user = data.getParcelableExtra("user");
			updateUser();
		}
	}
	
	public void updateUser(){
		profileInfoFragment.user = this.user;
		followingsFragment.user = this.user;
		followersFragment.user = this.user;
		// Without a view there is nothing to bind, so only the fields change.
		if(profileInfoFragment.getView() != null)
			profileInfoFragment.bindUser(this.user);
	}
}
