package com.obtania.android;

import app.session.SessionInfoPrompt;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsSatellite;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.android.logic.Mode;
import com.obtania.android.service.TrainingService;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.viewpagerindicator.TitlePageIndicator;

import app.local.dao.StorageDao;
import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.social.Visibility;
import app.track.ui.RealTimeMapFragment;
import app.track.ui.RecordingDetailFragment;
import app.track.ui.TrackNotesFragment;
import app.track.ui.TrainingLapsFragment;
import app.track.ui.TrainingMetadataFragment;
import app.ui.LaunchRedirectActivity;
import app.ui.TrainingPagerListener;
import app.ui.TrainingGpsStatusClickListener;
import app.ui.TrainingStartClickListener;
import app.ui.TrainingStopClickListener;
import app.ui.TrainingToggleClickListener;
import app.util.DateUtils;
import app.util.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one recording session. It starts and binds TrainingService, shows four tabs (training,
 * values, laps, map) and drives the start, pause and stop buttons from the service state. The
 * training shown here is replaced by the service's training once bound, so a recording already in
 * progress is picked up.
 */
public class TrainingRecordingActivity extends LaunchRedirectActivity implements TrainingMetadataFragment.MetadataListener, TrackNotesFragment.TrackNotesHost {

    public static final String TAG = TrainingRecordingActivity.class.getName();

    // Interface to the service that runs in the background to listen for GPS signals
    public TrainingService trainingService;

    // The track the service works on. This object is not global to allow flexible switching in the future
    public ArrayList<Track> tracks;

    // The training being recorded
    public Training training;

    // Activity controls
    public Menu optionsMenu;
    public Button startButton;
    public Button pauseButton;
    public Button stopButton;
    public TextView satellitesText;
    public TextView accuracyText;
    public ImageView gpsIcon;
    public View gpsDetailView;
    public View gpsUnavailableText;

    /**
     * Becomes true only in startRecording after a successful insert. It gates every updateTraining
     * call.
     */
    public boolean trainingSaved;

    // The pager widget, which handles animation and allows swiping horizontally between the pages.
    public ViewPager pager;

    // Shared local database storage
    public LocalDatabase storage;

    // The fragment that shows the notes of the first track, in the last tab.
    public TrackNotesFragment noteFragment;

    // The detail fragment showing recording detail, e.g. distance time, pace
    public RecordingDetailFragment statusFragment;

    // The laps fragment showing the lap results
    public TrainingLapsFragment lapsFragment;

    // The detail fragment showing training details
    public TrainingMetadataFragment trainingFragment;

    // The map fragment
    public RealTimeMapFragment mapFragment;

    // The fragments to show
    public List<Fragment> fragments = new ArrayList<Fragment>(2);

    // The notes receiver.
    public BroadcastReceiver notesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals("com.obtania.android.service.trainingservice.notes");
        }
    };

    public BroadcastReceiver lapsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mLapsReceiver.onReceive " + intent);
            if (intent.getAction().equals("com.obtania.android.service.trainingservice.laps")) {
                Log.d(TAG, "mLapsReceiver.onReceive. Laps in the service " + trainingService.getLaps().size());
                lapsFragment.setLaps(trainingService.getLaps());
                lapsFragment.updateViews();
            }
        }
    };

    /**
     * Receive satellites updates.
     */
    public BroadcastReceiver satellitesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obtania.android.service.abstractrecordingservice.satellites")) {
                List<GpsSatellite> satellites = MainApp.instance.getSatellites();
                int count = 0;
                for (GpsSatellite satellite : satellites) {
                    if (satellite.usedInFix()) {
                        count++;
                    }
                }
                // Shown as total satellites with those used in the fix in brackets. For example, 9
                // visible with 6 used gives "9 (6)".
                satellitesText.setText(satellites.size() + " (" + count + ")");

                updateStatus();
            }
        }
    };

    /**
     * Callbacks for service binding, passed to bindService().
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            Log.i(TAG, "Getting a reference to the foreground service");

            // Because we have bound to an explicit service that is running in our own process,
            // we can cast its IBinder
            trainingService = ((TrainingService.LocalBinder) service).getService();
            statusFragment.showRecording(trainingService);

            // Tracks from the service are taken only when the intent supplied none. The training,
            // however, is always replaced when the service has one, which discards the fresh
            // training built in onCreate.
            if (trainingService.getActiveTracks() != null && tracks == null) {
                tracks = trainingService.getActiveTracks();
            }
            if (trainingService.getTraining() != null) {
                training = trainingService.getTraining();
            }

            // Alerts stay off while this screen is bound. onStop switches them back on.
            trainingService.setAlertsEnabled(false);
            // training is non-null here because onCreate always creates one when none was
            // restored.
            lapsFragment.setLaps(training.laps);

            // Update the status because we've been connected to the service.
            updateStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected
            Log.i(TAG, "Service disconnected");
            // Clearing the reference makes the rest of the activity treat the service as unbound.
            trainingService = null;
            statusFragment.showRecording(trainingService);
        }
    };

    /**
     * Handle the interaction with the training laps fragment
     */
    public TrainingLapsFragment.LapActionListener lapListener = new TrainingLapsFragment.LapActionListener() {
        @Override
        public void onLapAction(int position, TrainingLap lap, int actionCommand) {
            // Get data points
            lap.points = StorageDao.loadLapPoints(storage.database, training, lap);

            // Open the map viewer or the chart, as the action asks
            if (actionCommand == TrainingLapsFragment.LapActionListener.LAP_ACTION_SHOW_LAP_ON_MAP) {
                Intent intent = new Intent(TrainingRecordingActivity.this, TrainingMapViewerActivity.class);
                intent.putExtra("training", training);
                intent.putExtra("trainingLap", lap);
                startActivity(intent);
            } else {
                Intent intent = new Intent(TrainingRecordingActivity.this, TrainingChartActivity.class);
                intent.putExtra("training", training);
                intent.putExtra("trainingLap", lap);
                startActivity(intent);
            }
        }
    };

    /**
     * Called from metadata fragment when metadata changes
     */
    @Override
    public void onMetadataSaved(String name, String description, String weatherId, Visibility visibility, Mode mode, Bitmap picture) {
        this.training.name = name;
        this.training.description = description;
        this.training.weather = weatherId;
        this.training.visibility = visibility;
        this.training.mode = mode;
        this.training.lastEdit = DateUtils.nowString();

        // Save and update the track
        if (trainingSaved) {
            // Fields are always applied to the in-memory training. They are written to storage
            // only after startRecording has inserted it. Before that point, the edits travel with
            // the object into insertTraining.
            storage.updateTraining(training);
            // Save the new picture
            if (picture != null) {
                // The picture is stored only for an already saved training. An unsaved training's
                // picture is not kept.
                new PictureStorage().saveTrainingPicture(training.uuid, picture);
            } else {
                Log.d(TAG, "Bitmap null");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for any passed settings
        tracks = this.getIntent().getParcelableArrayListExtra("track");
        // When the intent carries no "mode", 2 is used.
        int startMode = this.getIntent().getIntExtra("mode", 2);
        // Without tracks in the intent the activity ends here. None of the views or fragments
        // below are set up.
        if (tracks == null) {
            Log.d(TAG, "Arguments not passed to this activity");
            finish();
        } else {

            // Read the local database
            storage = LocalDatabase.getInstance(this);
            // Points and notes are loaded from the database before the fragments are built, so the
            // map and notes tabs start with full track data.
            for (Track track : tracks) {
                Log.d(TAG, "Loading track " + track.name);
                ArrayList<TrackPoint> trackPoints = StorageDao.getTrackPoints(storage.database, track);
                ArrayList<TrackNote> trackNotes = StorageDao.getTrackNotes(storage.database, track);
                track.points = trackPoints;
                track.notes = trackNotes;
            }

            // Show the layout
            setContentView(R.layout.training_recording_total);

            // Get or create the fragments (with the set track)
            if (savedInstanceState == null) {
                statusFragment = (RecordingDetailFragment) RecordingDetailFragment.instantiate(this, RecordingDetailFragment.class.getName());
                trainingFragment = (TrainingMetadataFragment) TrainingMetadataFragment.instantiate(this, TrainingMetadataFragment.class.getName());
                lapsFragment = (TrainingLapsFragment) TrainingLapsFragment.instantiate(this, TrainingLapsFragment.class.getName());
                mapFragment = (RealTimeMapFragment) RealTimeMapFragment.instantiate(this, RealTimeMapFragment.class.getName());
                noteFragment = (TrackNotesFragment) TrackNotesFragment.instantiate(this, TrackNotesFragment.class.getName());
            } else {
                statusFragment = (RecordingDetailFragment) getSupportFragmentManager().getFragment(savedInstanceState, RecordingDetailFragment.class.getName());
                trainingFragment = (TrainingMetadataFragment) getSupportFragmentManager().getFragment(savedInstanceState, TrainingMetadataFragment.class.getName());
                lapsFragment = (TrainingLapsFragment) getSupportFragmentManager().getFragment(savedInstanceState, TrainingLapsFragment.class.getName());
                mapFragment = (RealTimeMapFragment) getSupportFragmentManager().getFragment(savedInstanceState, RealTimeMapFragment.class.getName());
                noteFragment = (TrackNotesFragment) getSupportFragmentManager().getFragment(savedInstanceState, TrackNotesFragment.class.getName());
                if (noteFragment == null) {
                    noteFragment = (TrackNotesFragment) TrackNotesFragment.instantiate(this, TrackNotesFragment.class.getName());
                }
                this.training = savedInstanceState.getParcelable("training");
            }

            if (training == null) {
                training = Training.create(MainApp.instance.getCurrentUser(), startMode);
            }

            setContentView(R.layout.training_recording_total);
            // Lap taps are routed to lapListener, which opens the map viewer or the chart.
            lapsFragment.lapActionListener = lapListener;

            // Fill the list of fragments: training detail, recording values, laps, map and, when
            // training on tracks, the notes of the first track
            fragments.add(trainingFragment);
            fragments.add(statusFragment);
            fragments.add(lapsFragment);
            fragments.add(mapFragment);
            if (!tracks.isEmpty()) fragments.add(noteFragment);

            ArrayList<String> titles = new ArrayList<String>(4);
            titles.add(getString(R.string.title_training_recording_fragment_training));
            titles.add(getString(R.string.title_training_recording_fragment_values));
            titles.add(getString(R.string.title_training_recording_fragment_laps));
            titles.add(getString(R.string.title_training_recording_fragment_map));
            if (!tracks.isEmpty()) titles.add(getString(R.string.title_track_detail_notes_fragment));

            // Instantiate a ViewPager and a PagerAdapter.
            pager = (ViewPager) super.findViewById(R.id.pager);
            TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);

            TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
            pager.setAdapter(pagerAdapter);

            // Prevent the page from re-initializing.
            pager.setOffscreenPageLimit(4);
            titleIndicator.setViewPager(pager);

            // Notify the text headers of page changes
            titleIndicator.setOnPageChangeListener(new TrainingPagerListener(this));

            // Set the training start button event handler
            startButton = (Button) super.findViewById(R.id.ActivityRecordingStartButton);
            startButton.setOnClickListener(new TrainingStartClickListener(this));

            // Set the pause button event handler
            pauseButton = (Button) findViewById(R.id.ActivityRecordingPauseButton);
            pauseButton.setOnClickListener(new TrainingToggleClickListener(this));

            stopButton = (Button) findViewById(R.id.ActivityRecordingStopButton);
            stopButton.setOnClickListener(new TrainingStopClickListener(this));

            // Set the GPS icon event handler
            View gpsTouchArea = findViewById(R.id.ActivityRecordingGpsIconTouchDelegate);
            gpsTouchArea.setOnClickListener(new TrainingGpsStatusClickListener(this));

            // Get hold of the GPS icon and inflate the GPS detail view
            gpsIcon = (ImageView) findViewById(R.id.ActivityRecordingGpsIcon);
            // Inflated without a parent. The accuracy, satellite and GPS-unavailable views live in
            // this detached layout and are updated through these fields.
            gpsDetailView = this.getLayoutInflater().inflate(R.layout.gps_status_detail, null);
            accuracyText = (TextView) gpsDetailView.findViewById(R.id.ActivityRecordingAccuracyText);
            satellitesText = (TextView) gpsDetailView.findViewById(R.id.ActivityRecordingSatellitesText);
            gpsUnavailableText = gpsDetailView.findViewById(R.id.RecordingStatusFragmentGPSUnavailableText);
        }

    }

    /**
     * Called when user presses the back button
     */
    @Override
    public void onBackPressed() {
        // If we are recording, we show a confirm dialog
        if (trainingService != null && trainingService.isActivelyRecording()) {
            showStopConfirmDialog();
        } else {
            finishRecording();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.training_recording_activity, menu);

        // Initialize the menu
        optionsMenu = menu;
        // Notes belong to a track, so a free training has none to add
        menu.findItem(R.id.menu_add_note).setVisible(!tracks.isEmpty());
        updateMenu();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when starting a new intent to an existing activity (launchMode = singleTask)
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.training_recording_activity_menu_speaker_toggle: {
                // Toggle the switch between enabled / disabled
                if (trainingService.isSilent()) {
                    trainingService.setSpeaking(true);
                } else {
                    trainingService.setSpeaking(false);
                }
                updateMenu();
                return true;
            }
            case R.id.training_recording_activity_menu_sync: {
                // Toggle
                if (trainingService.isActive()) {
                    trainingService.pause();
                    Toast.makeText(this, getString(R.string.recording_activity_realtime_sync_disabled), Toast.LENGTH_SHORT).show();
                } else {
                    trainingService.resume();
                    // This toast is executed to give an indication to the user
                    if (MainApp.instance.isNetworkConnected()) {
                        Toast.makeText(this, getString(R.string.recording_activity_realtime_sync_enabled), Toast.LENGTH_SHORT).show();
                    } else {
                        SessionInfoPrompt.showDialog(this, getString(R.string.dialog_training_live_mode_but_offline));
                    }
                }
                updateMenu();
                return true;
            }
            case R.id.menu_add_note: {
                // Start showing the add note dialog
                noteFragment.showNoteEditDialog(null);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if the device supports GPS
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            SessionInfoPrompt.showNoGpsDialog(this, 2);
        } else {
            // Ok it does let's see if it is enabled
            android.location.LocationManager locationManager = (android.location.LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if ((!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))) {
                SessionInfoPrompt.showGpsDialog(this, 1);
            }
        }
    }

    /**
     * When the activity is rotated, the activity may be completely destroyed. In order to
     * be able to restore the activity itself, but also the subtasks the latter have to store their
     * state in a savedInstanceState object.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store the fragments (when the fragment is actually active)
        if (trainingFragment.isAdded()) {
            getSupportFragmentManager().putFragment(savedInstanceState, TrainingMetadataFragment.class.getName(), trainingFragment);
        }
        if (statusFragment.isAdded()) {
            getSupportFragmentManager().putFragment(savedInstanceState, RecordingDetailFragment.class.getName(), statusFragment);
        }
        if (lapsFragment.isAdded()) {
            getSupportFragmentManager().putFragment(savedInstanceState, TrainingLapsFragment.class.getName(), lapsFragment);
        }
        if (mapFragment.isAdded()) {
            getSupportFragmentManager().putFragment(savedInstanceState, RealTimeMapFragment.class.getName(), mapFragment);
        }
        if (noteFragment.isAdded()) {
            getSupportFragmentManager().putFragment(savedInstanceState, TrackNotesFragment.class.getName(), noteFragment);
        }

        // Store the training
        if (training != null) {
            // Saving the training keeps the same instance across rotation. Without it onCreate
            // would create a new one.
            savedInstanceState.putParcelable("training", training);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start and bind the service
        Intent startServiceIntent = new Intent(this, TrainingService.class);
        // The service is started as well as bound so it keeps running after onStop unbinds it.
        // Only the stopService call in finishRecording ends it.
        this.startService(startServiceIntent);
        this.bindService(startServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        // Register the broadcast receivers
        registerReceiver(satellitesReceiver, new IntentFilter("com.obtania.android.service.abstractrecordingservice.satellites"));
        registerReceiver(notesReceiver, new IntentFilter("com.obtania.android.service.trainingservice.notes"));
        registerReceiver(lapsReceiver, new IntentFilter("com.obtania.android.service.trainingservice.laps"));

        // Start the update loop for the clock
        updateThread = new UpdateThread();
        updateThread.start();

        // Force an update of the status
        updateStatus();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop the update thread
        if (updateThread != null) {
            // Setting the flag stops the thread within about one second, when its sleep ends.
            updateThread.stopRequested = true;
        }
        updateThread = null;

        // Unregister the broadcaster receiver
        unregisterReceiver(this.satellitesReceiver);
        unregisterReceiver(notesReceiver);
        unregisterReceiver(lapsReceiver);

        // Re-enable the alerts of the service
        if (trainingService != null) {
            // Mirrors setAlertsEnabled(false) in onServiceConnected.
            trainingService.setAlertsEnabled(true);
        }

        // Make sure any text fields are stored
        trainingFragment.saveMetadata();

        // Disconnect the service
        this.unbindService(serviceConnection);
    }

    /**
     * Called from metadata fragment when the training mode changes
     */
    @Override
    public void onTrainingModeChanged(Training training, Mode newSettings) {
        this.training.mode = newSettings;

        // Save and update the training itself
        if (trainingSaved) {
            // Mode changes are persisted only for a training already saved by startRecording.
            storage.updateTraining(this.training);
        }

        // Notify the service
        if (trainingService != null) {
            trainingService.finish();
        }
    }

    @Override
    public Track getTrack() {
        // Only the first track is exposed. An empty list gives null.
        return tracks.size() == 0 ? null : tracks.get(0);
    }

    @Override
    public Training getTraining() {
        return training;
    }

    @Override
    public TrackPoint getTrackPoint() {
        // Without a bound service there is no upcoming point.
        if (trainingService == null) {
            return null;
        } else {
            return trainingService.getUpcomingPoint();
        }
    }

    /**
     * Finishes the recording
     */
    public final void finishRecording() {
        // We overwrite the default result code
        setResult(300);

        // Result codes: 300 when no service is bound, 200 when nothing was recorded and the
        // training row was deleted, 100 with the recorded training attached as "recordedTraining".
        if (trainingService != null) {
            if (!trainingService.hasDistance()) {
                // Delete the track
                storage.deleteTraining(training);
                // Set the return code so that the parent knows the track has been deleted
                setResult(200);
                Toast.makeText(this, getString(R.string.tour_recording_activity_nothing_recorded_toast), Toast.LENGTH_LONG).show();
            } else {
                Intent recordingResult = new Intent();
                recordingResult.putExtra("recordedTraining", trainingService.getTraining());
                setResult(100, recordingResult);
            }
        }
        // Stop the service regardless
        this.stopService(new Intent(this, TrainingService.class));

        // And we're done
        finish();
    }

    /**
     * Show the confirm dialog for pausing
     */
    public final void showPauseConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.activity_recording_pause_confirm_dialog_title));
        builder.setMessage(this.getString(R.string.activity_recording_pause_confirm_dialog_text));
        final AlertDialog alert = builder.create();

        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The status is refreshed right away so the buttons reflect the toggled pause
                // state.
                if (trainingService.isTrainingPaused()) trainingService.resumeTraining(); else trainingService.pauseTraining();
                updateStatus();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                alert.cancel();
            }
        });

        // Show the dialog
        alert.show();
    }

    /**
     * Updates all the elements on the menu
     */
    public final void updateMenu() {
        // optionsMenu is null until onCreateOptionsMenu runs, so earlier calls do nothing.
        if (optionsMenu != null) {
            // Set the correct icon and status on the toggle speaker button
            MenuItem syncItemButton = optionsMenu.findItem(R.id.training_recording_activity_menu_sync);
            MenuItem speakerItemButton = optionsMenu.findItem(R.id.training_recording_activity_menu_speaker_toggle);
            MenuItem shareItemMenu = optionsMenu.findItem(R.id.menu_item_share);

            // Only do this when the items are available
            if (syncItemButton != null) {
                if (trainingService != null && trainingService.isActive()) {
                    syncItemButton.setIcon(R.drawable.live_on);
                    // When synced, the share icon is also available
                    if (trainingService.isTrainingUploaded(training)) {
                        shareItemMenu.setVisible(true);
                        ShareActionProvider shareProvider = (ShareActionProvider) android.support.v4.view.MenuItemCompat.getActionProvider(shareItemMenu);
                        shareProvider.setShareIntent(SessionInfoPrompt.createShareIntent(this, trainingService.getTraining()));
                    } else {
                        shareItemMenu.setVisible(false);
                    }
                } else {
                    syncItemButton.setIcon(R.drawable.live_off);
                }
            }

            if (speakerItemButton != null && trainingService != null) {
                if (trainingService.isSilent()) {
                    speakerItemButton.setIcon(R.drawable.speaker_off);
                    speakerItemButton.setTitle(R.string.activity_recording_speaker_disabled_menu);
                } else {
                    speakerItemButton.setIcon(R.drawable.speaker_on);
                    speakerItemButton.setTitle(R.string.activity_recording_speaker_enabled_menu);
                }
            }
        }
    }

    /**
     * Updates the status of the buttons and the GPS icon
     */
    public final void updateStatus() {
        if (trainingService != null) {
            // Three states are handled. Paused disables the start button with the stop label.
            // Recording shows pause and stop. Idle shows only start, enabled once GPS is ready.
            if (trainingService.isPaused()) {
                // The start button is disabled
                startButton.setEnabled(false);
                // Update the state of the start button
                startButton.setText(this.getString(R.string.activity_recording_stop));
            } else if (trainingService.isRecording()) {
                updateButtons();
            } else {
                startButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                // Update the state of the start button
                if (!trainingService.isGpsReady()) {
                    startButton.setEnabled(false);
                    startButton.setText(this.getString(R.string.activity_recording_wait_gps));
                } else {
                    startButton.setEnabled(true);
                    startButton.setText(this.getString(R.string.activity_recording_start));
                }
            }

            // The icon background is an animation that runs while searching. The image is cleared
            // so the animation is visible, then set to the fixed icon once GPS is ready.
            AnimationDrawable gpsSearching = (AnimationDrawable) gpsIcon.getBackground();
            if (!trainingService.isGpsReady()) {
                // Staring is not allowed, show a searching gps icon and the fact that we're not
                // recording
                if (!gpsSearching.isRunning()) {
                    gpsSearching.start();
                }
                gpsIcon.setImageDrawable(null);
            } else {
                // Staring is allowed, show the full satellite icon
                if (gpsSearching.isRunning()) {
                    gpsSearching.stop();
                }
                gpsIcon.setImageResource(R.drawable.gps_fixed);

                // Change the color of the icon depending on the accuracy
                if (trainingService.getAccuracy() < 8) {
                    gpsIcon.getDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else if (trainingService.getAccuracy() < 16) {
                    gpsIcon.getDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
                } else if (trainingService.getAccuracy() < 32) {
                    gpsIcon.getDrawable().setColorFilter(Color.rgb(255, 156, 0), PorterDuff.Mode.MULTIPLY);
                } else {
                    gpsIcon.getDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                }
            }

            // Show or hide the no gps text on the main recording tab
            if (trainingService.isGpsReady()) {
                gpsUnavailableText.setVisibility(View.GONE);
            } else {
                gpsUnavailableText.setVisibility(View.VISIBLE);
            }

            // Show the accuracy when known (NaN when unknown)
            if (!Float.isNaN(trainingService.getAccuracy())) {
                accuracyText.setText(app.format.SessionInfo.formatAccuracy(this, trainingService.getAccuracy()));
            }
        }

        // Update the menu
        updateMenu();
    }

    /**
     * Saves the training if needed and starts the recording
     */
    public void startRecording() {
        // The training is inserted only once. Later calls reuse the stored row.
        if (!trainingSaved) {
            if (storage.insertTraining(training, false, false)) {
                trainingSaved = true;
            } else {
                // On failure trainingSaved stays false and the service is not started. The pager
                // still switches to the values tab below.
                Log.w(TAG, "Unable to save current training");
            }
        }

        if (trainingSaved) {
            // Tell the track recording service that it needs to start himself.
            trainingService.setMetadata(tracks, training);
            trainingService.start();
            updateButtons();
        }
        // Activate the values tab
        pager.setCurrentItem(1);
    }

    /**
     * Show the dialog that we're recording
     */
    public final void showStopConfirmDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.activity_recording_stop_confirm_dialog_title));
        builder.setMessage(this.getString(R.string.activity_recording_stop_confirm_dialog_text));
        final AlertDialog alert = builder.create();

        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The service is stopped before finishRecording reads hasDistance and the training
                // from it.
                trainingService.stop();
                finishRecording();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                alert.cancel();
            }
        });

        // Show the dialog
        alert.show();
    }

    /**
     * Updates the stop and pause buttons
     */
    public final void updateButtons() {
        startButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);

        // A manual pause shows a green resume button. Otherwise the button shows pause in yellow.
        if (trainingService.isTrainingPaused()) {
            pauseButton.setText(this.getString(R.string.activity_recording_resume));
            pauseButton.setBackgroundResource(R.drawable.br_button_green_background);
        } else {
            pauseButton.setText(this.getString(R.string.activity_recording_pause));
            pauseButton.setBackgroundResource(R.drawable.br_button_yellow_background);
        }
    }

    /**
     * Thread responsible for keeping the clock updated.
     */
    public UpdateThread updateThread;

    public class UpdateThread extends Thread {
        /**
         * A flag that indicates that the clock thread should stop.
         */
        public boolean stopRequested;

        /**
         * Updates the clock.
         */
        @Override
        public void run() {
            try {
                // Refresh the fragments every second until this thread is stopped
                while (!stopRequested) {
                    if (trainingService != null) {
                        // Fragment views may only be touched on the UI thread, so the refresh is
                        // posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusFragment.showRecording(trainingService);
                                lapsFragment.updateLapTime(trainingService.getCurrentLap(), trainingService.getLapElapsedTime());
                                mapFragment.updateLayer(trainingService);
                            }
                        });
                    }

                    // Once the service is paused, we also want to stop
                    if (trainingService != null && trainingService.isPaused()) {
                        stopRequested = true;
                    } else {
                        sleep(1000);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt only ends the loop. Nothing restarts the thread.
                e.printStackTrace();
            }
        }
    }
}
