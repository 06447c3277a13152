/*
 * Shows a chart for the track passed in the intent under "track", using the track cache's copy
 * with the same uuid when one exists. The chart is a TrackChartFragment placed in content_frame.
 * Without a track the activity finishes at once, and the home button also finishes it.
 */
package com.obtania.android;

import android.support.v4.app.FragmentTransaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;

import com.obtania.android.track.Track;

import app.ui.LaunchRedirectActivity;
import app.track.ui.TrackChartFragment;

public class TrackChartActivity extends LaunchRedirectActivity {

	public static final String TAG = TrackChartActivity.class.getName();
	public Track track;
	public TrackChartFragment chartFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		track = getIntent().getParcelableExtra("track");
		if (track == null) {
			Log.d(TAG, "No track UUID passed in the intent");
			finish();
		} else {
			//Titolo e Indietro
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			setTitle(track.name);

			setContentView(R.layout.track_chart_viewer_activity_total_layout);

			// When the cache holds a track with the same uuid, it replaces the copy parsed from
			// the intent before being passed to the fragment.
			Track updatedTrack = MainApp.instance.getCacheManager()
					.trackCache
					.getTrack(track.uuid);
			if (updatedTrack != null)
				track = updatedTrack;
			
			// On recreation the fragment manager restores the fragment it already holds, so a new
			// one is added only on first creation; chartFragment stays null in that case.
			if (savedInstanceState == null) {
				Bundle args = new Bundle();
				args.putParcelable("track", track);
				//ChartFragment
				chartFragment = (TrackChartFragment) Fragment.instantiate(
						this,
						TrackChartFragment.class.getCanonicalName(),
						args
				);
				//AttachChart
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.content_frame, chartFragment);
				transaction.commit();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home finishes this activity instead of navigating to a parent.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
