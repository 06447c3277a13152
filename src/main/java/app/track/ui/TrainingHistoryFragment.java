/*
 * Shows the workout list from TrackTrainingListFragment and links it to the training detail and
 * recording screens. A row tap or a finished recording opens the detail screen for a result.
 * onActivityResult then either puts a new recording at the top, reloads after a deletion, or
 * copies an edit into its visible row. The floating button starts recording; when fine location is
 * missing, the permission is asked for first and the recording mode travels as the permission
 * request code.
 */
package app.track.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtania.android.TrainingDetailActivity;
import com.obtania.android.TrainingRecordingActivity;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import java.util.ArrayList;

/**
 * Request codes are 100 for training detail and 400 for recording. onActivityResult tells the
 * returning screen and outcome apart by request code plus result code.
 */
public class TrainingHistoryFragment extends TrackTrainingListFragment {
    public static final String TAG = TrainingHistoryFragment.class.getName();

    /**
     * Both row selection and a finished recording open the detail screen this way, so every detail
     * result reaches the request-100 branches.
     */
    public void openTrainingDetail(Training training) {
        Intent intent = new Intent(getActivity(), TrainingDetailActivity.class);
        intent.putExtra("training", training);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + requestCode + " -> " + resultCode);
        // A recording returns result 100 with the new training. It goes to the top of the list,
        // and its detail opens under request 100 so that screen's result comes back here too.
        if (requestCode == 400 &&
                resultCode == 100)
        {
            // The extra is read without a check, so a recording that returns result 100 must
            // supply it.
            Training training = data.getParcelableExtra("recordedTraining");
            adapter.insert(training, 0);
            adapter.notifyDataSetChanged();
            Intent intent = new Intent(getActivity(), TrainingDetailActivity.class);
            intent.putExtra("training", training);
            startActivityForResult(intent, 100);
        }
        else if (requestCode == 100 &&
                resultCode == TrainingDetailActivity.DELETED_FEEDBACK_RESULT)
        {
            // Result 300 from the detail screen reloads the whole list rather than patching one
            // row.
            reloadWorkouts();
        }
        else if (requestCode == 100 &&
                resultCode == TrainingDetailActivity.TRAINING_EDITED_RESULT)
        {
            // Result 200 carries an edited training. Only a row inside the visible range is
            // updated in place; off-screen rows are left as they are.
            Training training = data.getParcelableExtra("training");
            // Only the visible positions are searched: with rows 5 to 9 visible, at most five
            // items are compared.
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();
            for (int i = firstVisible; i <= lastVisible; i++) {
                // Matching uses Training.equals, so the returned copy must compare equal to the
                // list item. The child index is relative to the first visible row: first visible 5
                // and position 7 give child 2.
                if (training.equals(listView.getItemAtPosition(i))) {
                    ((Training) listView.getItemAtPosition(i)).copyFrom(training);
                    // Rebind the visible row with the updated training
                    View v = listView.getChildAt(i - firstVisible);
                    // Passing the existing child as the convert view lets the adapter rebind that
                    // row in place, without notifyDataSetChanged redrawing the whole list.
                    listView.getAdapter().getView(i, v, listView);
                    // Only the first matching row is updated, and the method returns as soon as it
                    // is found.
                    return;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workoutType = 0;
        // Row taps open the detail screen and track selections are ignored; the base class calls
        // this listener.
        listener = new TrackSelectionListener() {
            @Override
            public void onTrackSelected(Track track) {
                // Not used
            }

            @Override
            public void onTrainingSelected(Training training) {
                openTrainingDetail(training);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view and the floating button, so fab can only be used after
        // this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button always starts recording in mode 0 with an empty track list.
                startRecording(0, new ArrayList<Track>());
            }
        });
        initLoader();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The permission request code is the recording mode, so a grant resumes in the same mode.
        // The original track list is not kept and recording resumes with an empty one.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            startRecording(requestCode, new ArrayList<Track>());
    }

    /**
     * Recording starts only if fine location is already granted. Otherwise the permission is
     * requested with the mode as request code, and onRequestPermissionsResult restarts it.
     */
    public void startRecording(int mode, ArrayList<Track> tracks) {
        int hasLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean permissionGranted = true;
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            // The request is made on the fragment, so the answer comes back to this fragment's
            // onRequestPermissionsResult and not to the activity's.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, mode);
        }
        if (permissionGranted) {
            Intent intent = new Intent(getActivity(), TrainingRecordingActivity.class);
            intent.putExtra("track", tracks);
            intent.putExtra("mode", mode);
            // Request code 400 routes the recorded training to the first branch of
            // onActivityResult.
            startActivityForResult(intent, 400);
        }
    }
}
