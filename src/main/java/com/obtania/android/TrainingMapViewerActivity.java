/*
 * Shows a training on a map inside a TrainingMapFragment, optionally limited to the one lap sent
 * in the intent. The cached training with the same uuid takes the place of the intent copy when
 * the cache has one. The fragment gets the training and lap list as arguments and is added only on
 * first creation.
 */
package com.obtania.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import app.ui.LaunchRedirectActivity;
import app.track.ui.TrainingMapFragment;

import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;

import java.util.ArrayList;

public class TrainingMapViewerActivity extends LaunchRedirectActivity {

    public static final String TAG = TrainingMapViewerActivity.class.getName();

    public TrainingMapFragment mapFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Training training = getIntent().getParcelableExtra("training");
        TrainingLap lap = getIntent().getParcelableExtra("trainingLap");
        // The list holds zero or one lap and is passed to the fragment under the "trainingLap"
        // key.
        ArrayList<TrainingLap> laps = new ArrayList<>();
        if (lap != null)
            laps.add(lap);
        // Without a training the activity finishes, and no layout or fragment is set up.
        if (training == null) {
            Log.d(TAG, "No training passed in the intent");
            finish();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            setTitle(training.name);
            setContentView(R.layout.training_map_viewer);

            // The cached training, found by uuid, replaces the intent copy. If none is
            // found, the intent copy is used.
            Training stored = MainApp.instance.getCacheManager().trackCache.getTraining(training.uuid);
            if (stored != null) {
                training = stored;
            }

            // After recreation the fragment manager brings the map fragment back with its
            // arguments, so adding it again would put a second copy in content_frame.
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle();
                arguments.putParcelable("training", training);
                arguments.putParcelableArrayList("trainingLap", laps);
                mapFragment = (TrainingMapFragment) Fragment.instantiate(this, TrainingMapFragment.class.getCanonicalName(), arguments);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, mapFragment);
                ft.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
