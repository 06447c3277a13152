/*
 * Edits a track's name, description, visibility, access mode, difficulty and picture on a single
 * metadata page hosted in a ViewPager. The track comes in as the "track" extra, and the activity
 * finishes if it is missing. The save menu item calls saveMetadata on the fragment. saveTrack is
 * the listener callback that receives the edited values: it writes them to the local database,
 * stores any new picture, and finishes with RESULT_OK carrying the updated track.
 * TrackDetailActivity reads that result under request code 100.
 */
package com.obtania.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.ui.LaunchRedirectActivity;
import app.social.Visibility;
import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.track.ui.TrackMetadataFragment;
import app.util.DateUtils;
import app.util.TabPagerAdapter;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper activity allows to edit the metadata of a track.
 * 
 */

public class TrackEditActivity extends LaunchRedirectActivity implements TrackMetadataFragment.TrackMetadataListener {

    public static final String TAG = TrackEditActivity.class.getName();
    
    public List<Fragment> fragments;
    public TabPagerAdapter pagerAdapter;
    public ViewPager pager;
    
    public Track track;
    
    public TrackMetadataFragment metadataFragment;

    public TrackEditActivity() {
        // Capacity 1 because the pager holds only the metadata page.
        this.fragments = new ArrayList<Fragment>(1);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        track = getIntent().getParcelableExtra("track");
        
        if (track == null) {
            Log.d(TAG, "Started with no track to view");
            finish();
        } else {

            setContentView(R.layout.training_detail_total);
            setTitle(track.name);
            
            // A first launch creates the fragment; a restore takes back the one stored by
            // onSaveInstanceState.
            if (savedInstanceState == null) {
                // Create the fragment
                metadataFragment = (TrackMetadataFragment) Fragment.instantiate(this, TrackMetadataFragment.class.getName());
            } else {
                // Let the framework do the heavy lifting
                metadataFragment = (TrackMetadataFragment) getSupportFragmentManager().getFragment(
                        savedInstanceState, TrackMetadataFragment.class.getName());
            }
            
            this.fragments.add(this.metadataFragment);
            // Titles are null because the single page has no title strip.
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, null);
            this.pager = (ViewPager) super.findViewById(R.id.pager);
            this.pager.setAdapter(pagerAdapter);
            this.pager.setOffscreenPageLimit(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.track_metadata_fragment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.menu_track_metadata_save:
            // Saving goes through the fragment, which holds the edited values; the changes are
            // applied in saveTrack.
            this.metadataFragment.saveMetadata();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the class name key that onCreate reads back on restore.
        getSupportFragmentManager().putFragment(outState, TrackMetadataFragment.class.getName(),
                this.metadataFragment);
    }

    /**
     * The Mode argument goes into track.access, and lastEdit is stamped with the current time
     * before the database update, so the stored row carries the new edit time.
     */
    @Override
    public void saveTrack(String name, String description, Visibility visibility, Mode mode,
            int difficulty, Bitmap bitmap) {

        track.name = name;
        track.description = description;
        track.visibility = visibility;
        track.difficulty = difficulty;
        track.access = mode;

        track.lastEdit = DateUtils.nowString();

        LocalDatabase database = LocalDatabase.getInstance(this);

        database.updateTrack(track);

        // With a null bitmap no picture call is made, so any picture already stored for the uuid
        // is not touched.
        if (bitmap != null) {
            PictureStorage pictureStorage = new PictureStorage();
            pictureStorage.saveTrackPicture(track.uuid, bitmap);
        } else {
            Log.d(TAG, "Bitmap null");
        }

        Intent i = new Intent();
        i.putExtra("track", track);
        // The updated track travels back under "track", the extra
        // TrackDetailActivity.onActivityResult reads.
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public Track getTrack() {
        return track;
    }

}
