/*
 * Hosts two swipeable pages under a title indicator: a track record list and a track search form.
 * It also manages downloading a track through TrackDownloaderService. downloadTrack starts the
 * service and shows a TrackDownloadDialog. A "TrackDownloaderServiceDownload" broadcast is handled
 * by downloadReceiver, which shows a toast, a login prompt or a list refresh and then dismisses
 * the dialog. The receiver is registered in onCreate and unregistered in onDestroy. The options
 * menu, menu selections and activity results are handed to the list page.
 */
package app.track.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obtania.android.LoginActivity;
import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.fragments.TrackSearchFormFragment;
import com.obtania.android.service.TrackDownloaderService;
import com.viewpagerindicator.TitlePageIndicator;

import app.util.PrefsCompat;
import app.util.TabPagerAdapter;
import app.local.storage.LocalDatabase;
import app.dialogs.HelpPopupDialog;
import app.session.SessionInfoPrompt;

import java.util.ArrayList;
import java.util.List;

public class TrackCompositeFragment extends Fragment
{
	public static final String TAG = TrackCompositeFragment.class
			.getCanonicalName();

	public TrackRecordFragment trackListFragment;
	public TrackSearchFormFragment searchFragment;

	public ViewPager viewPager;
	public TabPagerAdapter pagerAdapter;

	/**
	 * Holds the pages in tab order, with index 0 the list and index 1 the search form, and is
	 * rebuilt on each onCreateView.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>(2);;

	public TrackCompositeFragment() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the list page, whatever its request code.
		trackListFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
		setHasOptionsMenu(true);

		IntentFilter filter = new IntentFilter(
				"TrackDownloaderServiceDownload");
		// Must stay paired with unregisterReceiver in onDestroy; both calls use getActivity, so
		// the activity must be attached at both points.
		getActivity().registerReceiver(downloadReceiver, filter);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only page 0, the track list, adds menu items; the search page shows none, and before the
        // pager exists no items are added.
        if(viewPager != null && viewPager.getCurrentItem() == 0) {
            trackListFragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Opens the login screen with the current user's email passed as "logged_email".
     */
    public final void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("logged_email", MainApp.instance.getCurrentUser().email);
        startActivity(intent);
    }

    /**
     * A logged-in user starts the download service with action "Download" and the track id as
     * "trackUUID", then sees a TrackDownloadDialog; otherwise the login prompt shows and nothing
     * downloads.
     */
    public void downloadTrack(String trackId) {
        if (MainApp.instance.session.isLoggedIn()) {
            Intent intent = new Intent(TrackCompositeFragment.this.getActivity(),
                    TrackDownloaderService.class);
            intent.setAction("Download");
            intent.putExtra("trackUUID", trackId);
            getActivity().startService(intent);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag(TrackDownloadDialog.class
                    .getName());
            // Any dialog already shown under the same tag is removed in the same transaction, so
            // only one download dialog exists at a time.
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            TrackDownloadDialog downloadDialog = new TrackDownloadDialog();
            downloadDialog.show(ft, TrackDownloadDialog.class.getName());
        } else {
            SessionInfoPrompt.promptLogin(getActivity());
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.track_composite_fragment,
				container, false);

		// Child fragments are looked up by the class-name keys written in onSaveInstanceState; a
		// page that was not saved stays null and is created below.
		if (savedInstanceState != null) {
			trackListFragment = (TrackRecordFragment) getChildFragmentManager().getFragment(
					savedInstanceState, TrackRecordFragment.class.getName());

            searchFragment = (TrackSearchFormFragment) getChildFragmentManager().getFragment(
					savedInstanceState, TrackSearchFormFragment.class.getName());
		}

		if (trackListFragment == null) {
			trackListFragment = (TrackRecordFragment) Fragment.instantiate(
					getActivity(), TrackRecordFragment.class.getName());
		}

		if (searchFragment == null) {
            searchFragment = (TrackSearchFormFragment) Fragment.instantiate(
					getActivity(), TrackSearchFormFragment.class.getName());
		}

		// List order sets page indexes, so titles must be added in the same order. onCreateView can
		// run again on the same instance, so the list is emptied to avoid adding the pages twice.
		this.fragments.clear();
		this.fragments.add(trackListFragment);
        this.fragments.add(searchFragment);

		List<String> titles = new ArrayList<String>(2);
		titles.add(this.getString(R.string.title_tracks_fragment));
		titles.add(this.getString(R.string.title_tracks_download_fragment));

		viewPager = (ViewPager) view.findViewById(R.id.track_pager);
		TitlePageIndicator pageIndicator = (TitlePageIndicator) view.findViewById(R.id.titles);
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(),
				fragments, titles);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 2 keeps both pages attached while the other is shown, so neither page is
		// destroyed on swiping.
		viewPager.setOffscreenPageLimit(2);
		pageIndicator.setViewPager(viewPager);

		// Only page selection matters here: it rebuilds the options menu so that
		// onCreateOptionsMenu checks the new current page.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int arg0) {
                FragmentActivity activity = getActivity();
                // view modifiers
                if(activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
			}
		});

        // Display popup "external track tutorial"
        LocalDatabase db = LocalDatabase.getInstance(getActivity());

        // The tutorial popup shows only when the view is first created, not on restore, and only
        // while the "ExternalTrackFirstOpenPopup" flag is true, which is its default when never
        // set.
        if (savedInstanceState == null && db.auxInformationStore.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE)
                .getBoolean("ExternalTrackFirstOpenPopup", true)) {
            FragmentManager fm = getChildFragmentManager();
            String helpText = getString(R.string.ExternalTrackHelpPopupText);
            HelpPopupDialog helpPopup = new HelpPopupDialog();
            Bundle args = new Bundle();
            args.putString("text", helpText);
            helpPopup.setArguments(args);
            helpPopup.show(fm, HelpPopupDialog.class.getCanonicalName());

            SharedPreferences.Editor edit = db.auxInformationStore.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).edit();
            // Clearing the flag right after showing the popup means it is displayed only once.
            edit.putBoolean("ExternalTrackFirstOpenPopup", false);
            PrefsCompat.applyChanges(edit);
        }

		return view;
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return trackListFragment.onOptionsItemSelected(item);
    }

	/**
	 * Handles download broadcasts: the "result" extra picks the feedback, and the download dialog
	 * is dismissed afterwards whatever the code.
	 */
	public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "TrackDownloaderServiceReceiver");
			String action = intent
					.getAction();
			if (action.equals("TrackDownloaderServiceDownload")) {
				int errorCode = intent.getIntExtra(
						"result", -1);

				switch (errorCode) {
                    // Code 2 shows the network-problem toast if the session is logged in, and the
                    // login prompt otherwise.
                    case 2:
                        if (MainApp.instance.session.isLoggedIn()) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.TemporaryNetProblem),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            SessionInfoPrompt.promptLogin(getActivity());
                        }
                        break;
					case 4:
						Toast.makeText(getActivity(),
								getString(R.string.RestrictedResource),
								Toast.LENGTH_LONG).show();
						break;
					case 3:
						TrackCompositeFragment.this.startLoginActivity();
						break;
                    // Code 1 shows a success toast and refreshes the search page's list.
                    case 1:
                        Toast.makeText(getActivity(),
                                getString(R.string.ExternalTrackDownloaded),
                                Toast.LENGTH_LONG).show();
                        searchFragment.refreshList();
                        break;
				}
                FragmentManager fm = TrackCompositeFragment.this
                        .getChildFragmentManager();
                TrackDownloadDialog downloadDialog = (TrackDownloadDialog) fm
                        .findFragmentByTag(TrackDownloadDialog.class
                                .getName());
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Any exception while saving a page is logged rather than thrown; pages saved before it
		// stay in outState.
		try {
			// Only pages currently added can be saved by the fragment manager; a page that is not
			// saved is recreated in onCreateView.
			if (trackListFragment.isAdded()) {
				getChildFragmentManager().putFragment(outState,
						TrackRecordFragment.class.getName(), trackListFragment);
			}

			if (searchFragment.isAdded()) {
				getChildFragmentManager().putFragment(outState,
						TrackSearchFormFragment.class.getName(), searchFragment);
			}
		} catch (Exception e) {
			Log.e(TAG, "There would be an exception saving fragment state.", e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// When no download is in progress, any download dialog still showing is dismissed on
		// start.
		if (!MainApp.instance.isTrackDownloading()) {
			FragmentManager fm = TrackCompositeFragment.this.getChildFragmentManager();
			TrackDownloadDialog downloadDialog = (TrackDownloadDialog) fm
					.findFragmentByTag(TrackDownloadDialog.class.getName());
			if (downloadDialog != null) {
				downloadDialog.dismiss();
			}
		}
	}

}
