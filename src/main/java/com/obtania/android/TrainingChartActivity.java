/*
 * Shows a chart for one training passed in the intent, optionally for a single lap. Without a
 * training the screen finishes at once; otherwise it prefers a cached copy and hands the training
 * and lap list to a chart fragment placed in the content frame. The fragment is added only on a
 * fresh start, since the fragment manager restores an existing one. The up button closes the
 * screen.
 */
package com.obtania.android;

import android.support.v4.app.FragmentTransaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;

import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;

import app.track.ui.TrainingChartFragment;
import app.ui.LaunchRedirectActivity;

import java.util.ArrayList;

public class TrainingChartActivity  extends LaunchRedirectActivity  {

    public static final String TAG = TrainingChartActivity.class.getName();

    public Training training;
    public ArrayList<TrainingLap> laps;
    public TrainingChartFragment chartFragment;
    public TrainingLap selectedLap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        training = getIntent().getParcelableExtra("training");
        selectedLap =  getIntent().getParcelableExtra("trainingLap");

        // Holds at most the one selected lap, empty when none is passed, and reaches the fragment
        // under "trainingLap".
        laps = new ArrayList<TrainingLap>();
        if (selectedLap != null) {
            laps.add(selectedLap);
        }

        if (training == null) {
            Log.d(TAG, "No training passed in the intent");
            // With no training, no layout is set and the screen closes.
            finish();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            this.setTitle(training.name);

            setContentView(R.layout.training_chart_viewer_activity_total_layout);

            // A training the cache already holds with the same uuid replaces the one passed
            // in.
            Training local = MainApp.instance.getCacheManager().trackCache.getTraining(training.uuid);
            if (local != null) {
                training = local;
            }

            // After a restore the fragment manager brings back the fragment already added, so
            // adding it again would show a second chart.
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putParcelable("training", training);
                args.putParcelableArrayList("trainingLap", laps);

                chartFragment = (TrainingChartFragment) Fragment.instantiate(this, TrainingChartFragment.class.getCanonicalName(), args);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, chartFragment);
                ft.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up closes this screen instead of opening a parent screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
