/*
 * Track list screen that also starts recordings. onCreate sets workoutType 1 and opens a tapped
 * track's detail; the floating button shows a dialog whose choice starts a recording or opens the
 * track picker. Activity results then chain: a picked track starts a training recording, and a
 * finished recording opens the matching detail screen. Recording asks for fine location permission
 * under code 1 or 2, which onRequestPermissionsResult maps back to the same choice.
 */
package app.track.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtania.android.R;
import com.obtania.android.TrackDetailActivity;
import com.obtania.android.TrackRecordingActivity;
import com.obtania.android.TrackTrainingPickerActivity;
import com.obtania.android.TrainingDetailActivity;
import com.obtania.android.TrainingRecordingActivity;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import java.util.ArrayList;

public class TrackRecordFragment extends TrackTrainingListFragment {

    public static final String tag = TrackRecordFragment.class.getName();

    public TrackRecordFragment() {
    }

    public static void launchTrackPicker(TrackRecordFragment fragment) {
        fragment.startTrackPicker();
    }

    public void openTrackDetail(Track track) {
        Intent it = new Intent(getActivity(), TrackDetailActivity.class);
        it.putExtra("track", track);
        // Request code 200 has no case in onActivityResult, so the detail screen's result is
        // ignored here.
        startActivityForResult(it, 200);
    }

    /**
     * Opens the picker to select a track to train on
     */
    public final void startTrackPicker() {
        Intent it = new Intent(getActivity(), TrackTrainingPickerActivity.class);
        it.putExtra("pickType", 1);
        startActivityForResult(it, 600);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult " + requestCode + " -> " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 600:
                // On result code 100 the picked tracks are read as a parcelable list; the training
                // recording starts only if fine location is already granted, otherwise the request
                // goes out under code 3 and nothing starts here.
                if (resultCode == 100) {
                    ArrayList pickedTracks = data.getParcelableArrayListExtra("track");
                    if (ensureLocationPermission(3)) {
                        Intent it = new Intent(getActivity(), TrainingRecordingActivity.class);
                        it.putExtra("track", pickedTracks);
                        it.putExtra("mode", 2);
                        startActivityForResult(it, 400);
                    }
                }
                break;
            case 400:
                // A finished training recording opens its detail screen with the returned
                // recordedTraining.
                if (resultCode == 100) {
                    Training train = data.getParcelableExtra("recordedTraining");
                    Intent it = new Intent(getActivity(), TrainingDetailActivity.class);
                    it.putExtra("training", train);
                    startActivityForResult(it, 100);
                }
                break;
            case 300:
                // A finished track recording from startRecording opens the detail screen for the
                // returned recordedTrack.
                if (resultCode == 100) {
                    Track recordedTrack = data.getParcelableExtra("recordedTrack");
                    Intent it = new Intent(getActivity(), TrackDetailActivity.class);
                    it.putExtra("track", recordedTrack);
                    startActivityForResult(it, 200);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onCreateView creates the loader that reads workoutType.
        this.workoutType = 1;
        // Tapped trainings do nothing; only tracks open a detail screen.
        this.listener = new TrackSelectionListener() {
            @Override
            public void onTrackSelected(Track track) {
                openTrackDetail(track);
            }

            @Override
            public void onTrainingSelected(Training training) {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // fab exists only after the parent's onCreateView, hence the super call first.
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = TrackRecordFragment.this.getActivity().getString(R.string.history_recording_training_dialog_title);
                String[] items = TrackRecordFragment.this.getResources().getStringArray(R.array.tracks_new_dialog_options);
                // The item positions go to RecordingChoiceListener, so the string array's order
                // must match its 0, 1 and fallback cases.
                new AlertDialog.Builder(TrackRecordFragment.this.getActivity()).setTitle(title)
                        .setItems(items, new RecordingChoiceListener(TrackRecordFragment.this)).show();
            }
        });

        // Runs after the parent view setup, because the loader callbacks update the footer and
        // list views it creates.
        initLoader();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
                // An empty grant array, sent when the request is interrupted, counts as denied; on
                // a grant, startRecording now passes the permission check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean closedTrack = requestCode == 2;
                    startRecording(closedTrack);
                }
                return;
        }
    }

    /**
     * True only when fine location is already granted; otherwise it starts the asynchronous
     * request under requestCode and returns false, so the caller must resume from the permission
     * result.
     */
    public final boolean ensureLocationPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
            return false;
        }
        return true;
    }

    public void startRecording(boolean closedTrack) {
        // closedTrack false maps to code 1 and true to 2, letting the permission result restart
        // the same choice.
        int requestCode = closedTrack ? 2 : 1;
        if (ensureLocationPermission(requestCode)) {
            Intent i = new Intent(getActivity(), TrackRecordingActivity.class);
            i.putExtra("trackMote", closedTrack);

            startActivityForResult(i, 300);
        }
    }
}
