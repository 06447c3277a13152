/*
 * Lets the user pick tracks or trainings from a list fragment and returns the selection to the
 * caller. The "pickType" extra, 1 by default, chooses tracks, and any other value chooses
 * trainings. That value routes taps, selection reads and the result through pickListener.
 * Confirming an empty selection only shows a toast; otherwise the selection is returned as an
 * extra with result 100 for tracks or 200 for trainings.
 */
package com.obtania.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obtania.android.fragments.TrackTrainingListFragment;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import app.ui.LaunchRedirectActivity;

import java.util.List;

public class TrackTrainingPickerActivity extends LaunchRedirectActivity {

    public static final String TAG = TrackTrainingPickerActivity.class.getName();
    /**
     * 1 picks tracks; any other value picks trainings.
     */
    public int pickType;
    public TrackTrainingListFragment listFragment;
    /**
     * Given to the list fragment, which calls it for taps and to read the current selection.
     */
    public TrackTrainingListFragment.SelectionListener pickListener = new TrackTrainingListFragment.SelectionListener() {

        // A tap toggles the item in the list of the kind being picked
        @Override
        public void toggleItem(Object item) {
            if (pickType == 1)
                listFragment.toggleTrack((Track) item);
            else
                listFragment.toggleTraining((Training) item);
        }

        @Override
        public List getSelectedItems() {
            // Only the list for the kind being picked is returned, so the confirm action checks
            // emptiness for that kind alone.
            return pickType == 1 ? listFragment.getSelectedTracks() : listFragment.getSelectedTrainings();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_training_picker_activity);

        Intent intent = getIntent();
        pickType = intent.getIntExtra("pickType",1);

        // The fragment comes from the layout, so setContentView must run before this lookup.
        listFragment = (TrackTrainingListFragment)getSupportFragmentManager().findFragmentById(R.id.TrackTrainingListFragment);
        listFragment.setSelectionListener(pickListener);
        View fab = findViewById(R.id.TrackTrainingListFAB);
        // The list's floating button is hidden on this screen.
        fab.setVisibility(View.GONE);

        Log.d(TAG, "onCreate activity");

        if (savedInstanceState == null) {
            if (pickType == 1){
                listFragment.setOrder(2);
                listFragment.showTracks();
                this.setTitle(getString(R.string.title_track_training_picker_activity));
            } else {
                listFragment.setOrder(2);
                listFragment.showTrainings();
                // A new list fragment already shows trainings in order 2, so neither call above
                // loads anything: the first block is asked for here.
                listFragment.reset();
                this.setTitle(getString(R.string.title_track_training_picker_activity_training));
            }
        } else {
            // After a restore the order and kind are not set again; reset asks the fragment for
            // its first block.
            listFragment.reset();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.track_training_picker_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_confirm_selection:
                // An empty selection keeps the screen open and sets no result.
                if (pickListener.getSelectedItems().size() == 0){
                    Toast.makeText(TrackTrainingPickerActivity.this, getString(R.string.track_training_picker_menu_empty_selection), Toast.LENGTH_SHORT).show();
                } else {
                    Intent data = new Intent();
                    if (pickType == 1){
                        data.putExtra("track", listFragment.getSelectedTracks());
                        setResult(100, data);
                    } else {
                        data.putExtra("training", listFragment.getSelectedTrainings());
                        setResult(200, data);
                    }
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
