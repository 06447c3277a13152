/*
 * Edits the metadata of the training passed in the intent, using a one-page pager that holds a
 * TrainingMetadataFragment. The fragment can read the training through getTraining, and the save
 * menu item asks it to saveMetadata. When the MetadataListener callback onMetadataSaved arrives,
 * the new values are written into the training, the edit time is stamped, and the local database
 * is updated. The updated training is then returned to the caller with RESULT_OK and the activity
 * finishes.
 */
package com.obtania.android;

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
import app.track.ui.TrainingMetadataFragment;
import app.util.DateUtils;
import app.util.TabPagerAdapter;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;

import java.util.ArrayList;
import java.util.List;

public class TrainingEditActivity extends LaunchRedirectActivity implements TrainingMetadataFragment.MetadataListener {

    public static final String TAG = TrainingEditActivity.class.getName();
    public Training training;
    public TabPagerAdapter pagerAdapter;
    public List<Fragment> fragments = new ArrayList(2);
    public ViewPager pager;
    public TrainingMetadataFragment metadataFragment;

    @Override
    public void onMetadataSaved(String name, String description, String weather, Visibility visibility, Mode mode, Bitmap picture) {
        training.name = name;
        training.description = description;
        training.weather = weather;
        training.visibility = visibility;
        training.mode = mode;
        // The edit time is set before updateTraining so it is stored together with the new values.
        training.lastEdit = DateUtils.nowString();

        LocalDatabase localDb = LocalDatabase.getInstance(this);

        localDb.updateTraining(this.training);

        // A null picture leaves any stored picture untouched and is only logged.
        if (picture != null) {
            PictureStorage storage = new PictureStorage();
            storage.saveTrainingPicture(this.training.uuid, picture);
        } else {
            Log.d(TAG, "Bitmap null");
        }

        Intent result = new Intent();
        result.putExtra("training", training);
        // TrainingDetailActivity accepts this result only when the code is RESULT_OK and the
        // "training" extra is present.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public Training getTraining() {
        return training;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the passed training
        training = getIntent().getParcelableExtra("training");
        // Without a training the activity finishes at once, and no layout or fragment is created.
        if (training == null) {
            Log.d(TAG, "Started with no training to edit");
            finish();
        } else {
            setContentView(R.layout.training_edit_activity);
            setTitle(training.name);
            // A new fragment is made only on first creation; after recreation the one stored in
            // onSaveInstanceState is fetched back under its class name.
            if (savedInstanceState == null) {
                metadataFragment = (TrainingMetadataFragment) Fragment.instantiate(this, TrainingMetadataFragment.class.getName());
            } else {
                // Restore the fragment
                metadataFragment = (TrainingMetadataFragment) getSupportFragmentManager().getFragment(savedInstanceState, TrainingMetadataFragment.class.getName());
            }

            fragments.add(metadataFragment);

            // No labels are given, since the pager holds the single metadata page.
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, null);
            pager = (ViewPager) super.findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(2);
            pager.setCurrentItem(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the fragment
        getSupportFragmentManager().putFragment(outState, TrainingMetadataFragment.class.getName(), metadataFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.training_metadata_fragment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                // Saving is delegated to the fragment; this activity closes only when
                // onMetadataSaved runs.
                metadataFragment.saveMetadata();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrainingModeChanged(Training changed, Mode mode) {
        //Not being used in this activity
    }
}
