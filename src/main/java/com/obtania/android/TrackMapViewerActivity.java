package com.obtania.android;

import android.support.v4.app.FragmentTransaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;

import app.ui.LaunchRedirectActivity;
import app.track.ui.TrackMapViewerFragment;

import com.obtania.android.track.Track;

/**
 * Simple activity showing a single track on a map.
 */

public class TrackMapViewerActivity extends LaunchRedirectActivity {

    public static final String TAG = TrackMapViewerActivity.class.getName();

    public Track track;

    public TrackMapViewerFragment mapFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        track = getIntent().getParcelableExtra("track");

        if (track == null) {
            Log.d(TAG, "No track passed in the intent");
            finish();
        } else {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            setTitle(track.name);

            setContentView(R.layout.track_map_viewer);

            // Use the cache's instance of the track when it still holds one
            Track activeTrack = MainApp.instance.getCacheManager().trackCache.getTrack(track.uuid);

            // The cache's instance replaces the intent's copy when one exists, so the map gets
            // that instance. The title was already set from the intent's copy.
            if (activeTrack != null)
                track = activeTrack;

            // On recreation no fragment is added here, so the map is never added twice.
            if (savedInstanceState == null) {

                // The fragment receives the track through its arguments under the key track.
                Bundle b = new Bundle();
                b.putParcelable("track", track);
                
                mapFragment = (TrackMapViewerFragment) Fragment.instantiate(this,
                        TrackMapViewerFragment.class.getCanonicalName(), b);

                // Put the map fragment inside the frame
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, mapFragment);
                ft.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
