package app.util;

import a.b.c.a.k;
import a.b.c.j.l;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends l {

	public final FragmentManager fragmentManager;
	public List<Fragment> fragments;
	public List<String> titles;
	public k currentTransaction = null;
	public Fragment currentPrimary;
	
	/**
	 * With null titles, one empty title per fragment is made so the two lists keep the same size.
	 */
	public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
		currentPrimary = null;
		this.fragmentManager = fragmentManager;
		this.fragments = fragments;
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

	public static String makeFragmentTag(int viewId, long index) {
		return "android:switcher:" + viewId + ":" + index;
	}
	
	@Override
	public int a() {
		return fragments.size();
	}
	
	@Override
	public void a(Parcelable state, ClassLoader classLoader) {	
	}
	
	@Override
	public Parcelable d() {
		return null;
	}
	
	/**
	 * Throws when the container has no view id.
	 */
	@Override
	public void b(ViewGroup container) {
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
		}
	}
	
	@Override
	public void a(ViewGroup container, int position, Object object) {
		// One transaction collects every removal until a(ViewGroup) runs it and clears the field,
		// so the next pass starts a new one.
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.a();
		}
		currentTransaction.b((Fragment)object);
	}
	
	@Override
	public void b(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment)object;
		// Acts only on change; the previous page is hidden first, so at most one fragment has menu
		// and hint set to true by this adapter.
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
	public void a(ViewGroup container) {
		if (currentTransaction != null) {
			// run the pending transaction right away on its fragment manager
			a.b.c.a.a_2 transaction = (a.b.c.a.a_2)currentTransaction;
			transaction.b();
			transaction.a.b(transaction, true);
			currentTransaction = null;
		}
	}
	
	@Override
	public boolean a(View view, Object object) {
		// A page matches a view only when that view is the fragment's own root view.
		return ((Fragment)object).getView() == view;
	}
	
}
