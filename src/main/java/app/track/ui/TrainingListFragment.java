/*
 * Training list screen on top of the shared list fragment: it sets workoutType 0 and loadSource 2,
 * opens a detail screen for a tapped training, ignores tapped tracks, hides the floating button
 * and starts the loader once the view exists.
 */
package app.track.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtania.android.TrainingDetailActivity;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

public class TrainingListFragment extends TrackTrainingListFragment {

    public TrainingListFragment() {
    }

    public void openTrainingDetail(Training t) {
        Intent it = new Intent(getActivity(), TrainingDetailActivity.class);
        it.putExtra("training", t);
        // Started without a request code, so no result comes back to this fragment.
        startActivity(it);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the view and loader read them. loadSource 2 gives adapter mode 1
        // and hides the tutorial hint.
        this.workoutType = 0;
        this.loadSource = 2;
        this.listener = new TrackTrainingListFragment.TrackSelectionListener() {

            @Override
            public void onTrainingSelected(Training t) {
                openTrainingDetail(t);
            }

            @Override
            public void onTrackSelected(Track track) {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.fab.setVisibility(View.GONE);
        // Called after the parent view setup, since the loader callbacks update the footer and
        // list views it creates.
        initLoader();
        return view;
    }

}
