/*
 * Shows a workout stream on top of TrackTrainingListFragment, filtered by the followersOf and
 * followingsOf user uuids, which are saved and restored with the instance state. An options-menu
 * dialog picks the filter through StreamSourceClickListener, and each filter change reloads the
 * workouts. The floating button starts a recording after the fine-location permission is granted,
 * and a recording result with code 100 for request 400 switches the main activity's item and opens
 * the recorded training's detail. Selecting a training in the list opens its detail screen.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtania.android.MainActivity;
import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.TrainingDetailActivity;
import com.obtania.android.TrainingRecordingActivity;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import java.util.ArrayList;

/**
 * Follower stream fragment
 */
public class StreamFragment extends TrackTrainingListFragment {

    public StreamFragment() {
        super();

		// Inherited list settings are fixed in the constructor so they are in place before the
		// parent builds its views and loader.
		this.workoutType = 0;
        this.user = null;
		this.loadSource = 2;
        setHasOptionsMenu(true);


        // Only training selection acts; track selection is ignored.
        this.listener = new TrackSelectionListener() {

            @Override
            public void onTrainingSelected(Training training) {
                openTraining(training);
            }

            @Override
            public void onTrackSelected(Track track) {
            }
        };
    }

    public void openTraining(Training training) {
        Intent intent = new Intent(getActivity(), TrainingDetailActivity.class);
        intent.putExtra("training", training);
        startActivity(intent);
    }

	/**
	 * followersOf holds a user uuid whose followers are shown and followingsOf one whose followings
	 * are shown, as the saved-state keys show. 0 means unset, and both 0 shows everything.
	 */
	public static void showAll(StreamFragment f) {
        f.followersOf = 0;
        f.followingsOf = 0;
        // Both filters are cleared before reloading, so the stream is not limited to one user's
        // followers or followings.
        f.reloadWorkouts();
	}

	/**
	 * Delegates to showFollowers, which sets followersOf to the current user and clears
	 * followingsOf.
	 */
	public static void selectFollowers(StreamFragment f) {
		f.showFollowers();
	}

	/**
	 * Only followingsOf is set, to the current user, which selects followings.
	 */
	public static void showFollowings(StreamFragment f) {
        f.followersOf = 0;
        f.followingsOf = MainApp.instance.getCurrentUser().uuid;
        f.reloadWorkouts();
	}

    /**
     * Only followersOf is set, to the current user, which selects followers.
     */
    public final void showFollowers() {
        followersOf = MainApp.instance.getCurrentUser().uuid;
        followingsOf = 0;
        reloadWorkouts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + requestCode + " -> " + resultCode);

        // 400 is the request code startRecording uses; any other result code, or any other
        // request, is ignored.
        if (requestCode == 400) {
            if (resultCode == 100) {
                ((MainActivity)getActivity()).selectItem(1, true);

                // The result intent is expected to carry the recorded training under
                // "recordedTraining", which is forwarded to the detail screen under "training".
                Training training = data.getParcelableExtra("recordedTraining");
                Intent intent = new Intent(getActivity(), TrainingDetailActivity.class);
                intent.putExtra("training", training);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the restored filter is in place when onCreateView calls
        // initLoader.
        if (savedInstanceState != null) {
            this.followersOf = savedInstanceState.getLong("followersUUID");
            this.followingsOf = savedInstanceState.getLong("followingsUUID");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stream_fragment, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // fab comes from the parent's onCreateView, so this must follow the super call.
        fab.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                startRecording(0);
            }
        });


        initLoader();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.stream_source_menu_item:

            String dialogTitle = getActivity().getString(R.string.StreamSourceDialogTitle);
            final String[] sources = getResources().getStringArray(R.array.StreamSourceDialogOptions);

            // The dialog item index is passed to StreamSourceClickListener, which maps it to a
            // filter.
            new AlertDialog.Builder(getActivity()).setTitle(dialogTitle).setItems(sources, new StreamSourceClickListener(this)).show();

            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code carries the recording mode, so a grant restarts with the same mode; for
        // example, startRecording(0) requests with code 0 and a grant calls startRecording(0). A
        // denial or an empty result array starts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording(requestCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("followersUUID", this.followersOf);
        outState.putLong("followingsUUID", this.followingsOf);
    }

    public void startRecording(int mode) {
        boolean canStart = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted: request it, the mode comes back as request code
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, mode);
        } else {
            canStart = true;
        }


        // When the permission was missing nothing starts now; onRequestPermissionsResult calls
        // this method again after a grant.
        if (canStart) {
            Intent trainingIntent = new Intent(getActivity(), TrainingRecordingActivity.class);
            // An empty list is passed as the track, together with the mode.
            trainingIntent.putExtra("track", new ArrayList<Object>());
            trainingIntent.putExtra("mode", mode);
            startActivityForResult(trainingIntent, 400);
        }

    }
}
