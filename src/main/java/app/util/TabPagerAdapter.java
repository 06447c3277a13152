/*
 * Shows a fixed list of fragments as ViewPager pages and adds each fragment to the manager under a
 * tag built from the container id and page position. During one update pass, instantiateItem and
 * destroyItem share the pending transaction in currentTransaction, and finishUpdate commits it at
 * once. Pages that leave are detached, not removed, so a later instantiateItem finds them by tag
 * and attaches them again. currentPrimary tracks the selected page, so setPrimaryItem can keep the
 * menu and user-visible hint on for that page only.
 */
package app.util;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends PagerAdapter {

	public final FragmentManager fragmentManager;
	public List<Fragment> fragments;
	public List<String> titles;
	public FragmentTransaction currentTransaction = null;
	public Fragment currentPrimary;
	
	public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
		currentPrimary = null;
		this.fragmentManager = fragmentManager;
		this.fragments = fragments;
		// Without titles, each fragment gets an empty title, so getPageTitle stays in range for
		// any valid position.
		if (titles == null) {
			this.titles = new ArrayList<String>(fragments.size());
			for (int i = 0; i < fragments.size(); i++) {
				this.titles.add("");
			}
		}
		else {
			this.titles = titles;
		}
	}

	/**
	 * The tag embeds the container's view id, so pagers with different ids use different tags.
	 * startUpdate rejects a container with no id, since every such pager would produce the same
	 * tags.
	 */
	public static String makeFragmentTag(int viewId, long index) {
		return "android:switcher:" + viewId + ":" + index;
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	/**
	 * Re-attaches the page's fragment when the manager still holds it under the page's tag, else
	 * adds it from the list. Pages other than the primary one keep their menu and hint off.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		String tag = makeFragmentTag(container.getId(), position);
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			currentTransaction.attach(fragment);
		} else {
			fragment = fragments.get(position);
			currentTransaction.add(container.getId(), fragment, tag);
		}
		if (fragment != currentPrimary) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}
	
	/**
	 * The adapter saves and restores nothing itself; fragments the manager brings back are found
	 * again by tag in instantiateItem.
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader classLoader) {	
	}
	
	@Override
	public Parcelable saveState() {
		return null;
	}
	
	@Override
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
		}
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// One transaction collects every removal until finishUpdate runs it and clears the field,
		// so the next pass starts a new one.
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		currentTransaction.detach((Fragment)object);
	}
	
	/**
	 * Compares by reference. On a change, the old primary's menu and hint go off before the new
	 * primary's go on.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment)object;
		if (fragment != currentPrimary) {
			if (currentPrimary != null) {
				currentPrimary.setMenuVisibility(false);
				currentPrimary.setUserVisibleHint(false);
			}
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
			currentPrimary = fragment;

		}
	}
	
	@Override
	public void finishUpdate(ViewGroup container) {
		// The commit allows state loss, so it still runs if the host's state was already saved.
		if (currentTransaction != null) {
			// run the pending transaction right away on its fragment manager
			currentTransaction.commitNowAllowingStateLoss();
			currentTransaction = null;
		}
	}
	
	/**
	 * A page matches when the view is its fragment's root view; that root is null until the
	 * fragment creates its view.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment)object).getView() == view;
	}
	
}
