/*
 * Runs a recording session on screen. It starts and binds the recording service, builds or
 * restores a track and a training, and shows three pager pages, start and stop buttons and a GPS
 * status icon. Once the service connects, its track and training replace the local ones. A worker
 * thread and a satellites broadcast then keep the values page and the GPS controls current through
 * updateGpsStatus. saveRecording must store the track before the training and only then hands both
 * to the service, while finishRecording sets a result from what the service recorded, stops the
 * service and closes the screen.
 */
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
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.android.logic.Mode;
import com.obtania.android.service.TrackRecordingService;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;
import com.viewpagerindicator.TitlePageIndicator;

import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.social.Visibility;
import app.track.ui.RecordingDetailFragment;
import app.track.ui.TrackMetadataFragment;
import app.track.ui.TrackNotesFragment;
import app.ui.LaunchRedirectActivity;
import app.ui.TrackPagerListener;
import app.ui.TrackGpsStatusClickListener;
import app.ui.TrackStartClickListener;
import app.ui.TrackStopClickListener;
import app.util.DateUtils;
import app.util.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TrackRecordingActivity extends LaunchRedirectActivity implements TrackMetadataFragment.TrackMetadataListener, TrackNotesFragment.TrackNotesHost {

    public static final String TAG = TrackRecordingActivity.class.getName();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; getTrackPoint,
     * updateGpsStatus, finishRecording and the update thread check it for null before use.
     */
    public TrackRecordingService recordingService;
    /**
     * Pages handed to the pager adapter; filled once in onCreate, in the order the titles list
     * expects.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>(4);
    public ViewPager pager;
    public TabPagerAdapter pagerAdapter;

    public Button startButton, stopButton;
    public View gpsTouchArea;
    public ImageView gpsIcon;
    public View gpsStatusView;
    public TextView accuracyText, satellitesText;
    public View gpsUnavailableText;
    public RecordingDetailFragment valuesFragment;
    public TrackMetadataFragment trackFragment;
    public TrackNotesFragment noteFragment;
    public UpdateThread updateThread;
    public Track track;
    public Training training;
    public LocalDatabase trackStorage;
    /**
     * Set by saveRecording once the matching database insert succeeds; saveTrack writes edits to
     * storage only after these are true, and they let a repeated saveRecording skip what is
     * already stored.
     */
    public boolean trainingSaved, trackSaved;
    /**
     * Taken from the "trackMote" extra, false when absent; it triggers a toast on a fresh start,
     * is passed to the service with the metadata, and lets a reconnect to a finished service end
     * the screen.
     */
    public boolean closedTrack;

    /**
     * Counts the satellites the app reports and those used in the fix, e.g. 9 satellites with 6 in
     * the fix shows "9 (6)", then refreshes the buttons and icon.
     */
    public BroadcastReceiver satellitesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obtania.android.service.abstractrecordingservice.satellites")) {
                List<GpsSatellite> sats = MainApp.instance.getSatellites();
                int useInFixCount = 0;
                for (GpsSatellite gp : sats) {
                    if (gp.usedInFix()) {
                        useInFixCount++;
                    }
                }
                satellitesText.setText(sats.size() + " (" + useInFixCount + ")");

                updateGpsStatus();
            }
        }
    };


    /**
     * On the service's finish broadcast, tells the user the track is complete and ends the screen
     * through finishRecording.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obtania.android.service.tourservice.finish")) {
                Toast.makeText(TrackRecordingActivity.this, getString(R.string.track_recording_activity_track_completed), Toast.LENGTH_LONG).show();
                finishActivity(TrackRecordingActivity.this);
            }
        }
    };

    /**
     * Latest point from the service, or null while no service is bound.
     */
    @Override
    public TrackPoint getTrackPoint() {
        if (recordingService == null) return null;
        return recordingService.getLastPoint();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.i(TAG, "Getting a reference to the foreground service");
            recordingService = ((TrackRecordingService.RecordingBinder) service).service;
            // Hands the service to the values page at once instead of waiting for the update
            // thread's next pass.
            valuesFragment.showRecording(recordingService);

            // The service's track and training win over those built or restored in onCreate, so a
            // screen reopened during a session shows the one in progress; if the service has none,
            // the local objects stay.
            if (recordingService.getTrack() != null) {
                track = recordingService.getTrack();
            }

            if (recordingService.getTraining() != null) {
                training = recordingService.getTraining();
            }

            // Covers a finish that happened while finishReceiver was not registered, since it is
            // only registered between onResume and onPause.
            if (closedTrack && recordingService.isFinished()) {
                Toast.makeText(TrackRecordingActivity.this, getString(R.string.track_recording_activity_track_completed), Toast.LENGTH_LONG).show();
                finishRecording();
            }

            updateGpsStatus();
        }

        ;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service disconnected");
            recordingService = null;
            // A null service clears what the values page shows.
            valuesFragment.showRecording(null);
        }

        ;
    };

    // Refreshes the values fragment every second until the recording is paused
    public class UpdateThread extends Thread {

        /**
         * Set by onStop or by the thread itself when the service is paused; checked once per loop
         * pass.
         */
        public boolean stopped;

        @Override
        public void run() {
            try {
                while (!stopped) {
                    // The refresh is posted to the main thread because views may only be changed
                    // there.
                    if (recordingService != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                valuesFragment.showRecording(recordingService);
                            }
                        });
                    }
                    // When paused, the loop ends after one last refresh instead of sleeping; the
                    // next onStart creates a fresh thread.
                    if (recordingService != null && recordingService.isPaused()) {
                        stopped = true;
                    } else {
                        Thread.sleep(1000);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        closedTrack = intent.getBooleanExtra("trackMote",false);

        trackStorage = LocalDatabase.getInstance(this);

        // On a fresh start the three pages are created and the hint dialog shown; on restore each
        // page is taken back from the fragment manager, with a new instance when none was saved,
        // since onSaveInstanceState only saves pages already added.
        if (savedInstanceState == null) {
            valuesFragment = (RecordingDetailFragment) Fragment.instantiate(this, RecordingDetailFragment.class.getName());
            trackFragment = (TrackMetadataFragment) Fragment.instantiate(this, TrackMetadataFragment.class.getName());
            noteFragment = (TrackNotesFragment) Fragment.instantiate(this, TrackNotesFragment.class.getName());

            SessionInfoPrompt.showHintDialog(this, R.layout.track_hint_dialog, R.string.dialog_track_recording_hint_title);

            if (closedTrack) {
                Toast toast = Toast.makeText(this, getString(R.string.track_recording_activity_closed_track_recording), Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            valuesFragment = (RecordingDetailFragment) getSupportFragmentManager().getFragment(savedInstanceState, RecordingDetailFragment.class.getName());
            if (valuesFragment == null) {
                valuesFragment = (RecordingDetailFragment) Fragment.instantiate(this, RecordingDetailFragment.class.getName());
            }
            trackFragment = (TrackMetadataFragment) getSupportFragmentManager().getFragment(savedInstanceState, TrackMetadataFragment.class.getName());
            if (trackFragment == null) {
                trackFragment = (TrackMetadataFragment) Fragment.instantiate(this, TrackMetadataFragment.class.getName());
            }
            noteFragment = (TrackNotesFragment) getSupportFragmentManager().getFragment(savedInstanceState, TrackNotesFragment.class.getName());
            if (noteFragment == null) {
                noteFragment = (TrackNotesFragment) Fragment.instantiate(this, TrackNotesFragment.class.getName());
            }
            // Restored objects are later replaced by the service's own when it connects and holds
            // a track or training.
            track = savedInstanceState.getParcelable("track");
            training = savedInstanceState.getParcelable("training");
        }

        // With no track yet, a new one is built for the current user: random uuid, everyone
        // visibility, the app's mode or Mode(1) when it has none, lastEdit equal to the creation
        // date, and a name of the formatted date followed by the time.
        if (track == null) {
            User user = MainApp.instance.getCurrentUser();
            track = new Track();
            track.uuid = UUID.randomUUID().toString();
            track.setUserUuid(user.uuid);
            track.visibility = Visibility.copy(Visibility.EVERYONE);
            Mode md = MainApp.instance.getMode();
            if (md == null) {
                md = new Mode(1);
            }
            track.access = md;
            track.date = DateUtils.nowString();
            track.lastEdit = track.date;
            String title = DateUtils.formatSocialDate(track.date) + " " + DateUtils.formatTime(track.date);
            track.name = title;
        }
        if (training == null){
            User user = MainApp.instance.getCurrentUser();
            // A training is created for the current user only when none was restored.
            training = Training.create(user,1);
        }


        setContentView(R.layout.track_recording_activity);

        // The page order must match the title order below: track metadata first, then values, then
        // the track's notes.
        this.fragments.add(trackFragment);
        this.fragments.add(valuesFragment);
        this.fragments.add(noteFragment);
        List<String> titles = new ArrayList<String>(3);
        titles.add(getString(R.string.title_tour_recording_fragment_track));
        titles.add(getString(R.string.title_tour_recording_fragment_values));
        titles.add(getString(R.string.title_track_detail_notes_fragment));

        pager = (ViewPager) super.findViewById(R.id.pager);

        TitlePageIndicator titlePageIndicator = (TitlePageIndicator) findViewById(R.id.titles);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        pager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all three pages alive while swiping, so their views are not rebuilt
        // on page changes.
        pager.setOffscreenPageLimit(3);
        titlePageIndicator.setViewPager(pager);
        titlePageIndicator.setOnPageChangeListener(new TrackPagerListener(this));

        startButton = (Button) super.findViewById(R.id.ActivityRecordingStartButton);
        startButton.setOnClickListener(new TrackStartClickListener(this));

        stopButton = (Button) super.findViewById(R.id.ActivityRecordingStopButton);
        stopButton.setOnClickListener(new TrackStopClickListener(this));

        gpsTouchArea = super.findViewById(R.id.ActivityRecordingGpsIconTouchDelegate);
        gpsTouchArea.setOnClickListener(new TrackGpsStatusClickListener(this));

        gpsIcon = (ImageView) super.findViewById(R.id.ActivityRecordingGpsIcon);

        // Inflated without a parent and not attached to the screen here; the satellites receiver
        // and updateGpsStatus write into its text views.
        gpsStatusView = getLayoutInflater().inflate(R.layout.gps_status_detail, null);
        accuracyText = (TextView) gpsStatusView.findViewById(R.id.ActivityRecordingAccuracyText);
        satellitesText = (TextView) gpsStatusView.findViewById(R.id.ActivityRecordingSatellitesText);
        gpsUnavailableText = gpsStatusView.findViewById(R.id.RecordingStatusFragmentGPSUnavailableText);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.track_recording_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_note:
                noteFragment.showNoteEditDialog(null);
                return true;
            case R.id.menu_track_recording_help:
                SessionInfoPrompt.showHintDialog(this, R.layout.track_hint_dialog, R.string.dialog_track_recording_hint_title);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registrations in onResume, which happen only on a device with GPS.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            unregisterReceiver(satellitesReceiver);
            unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the options menu each time the screen comes back.
        invalidateOptionsMenu();

        PackageManager pm = getPackageManager();
        // Without GPS hardware no receivers are registered and a no-GPS dialog appears; with
        // hardware but the provider off, a dialog prompts the user yet both receivers are still
        // registered.
        if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            LocationManager locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                SessionInfoPrompt.showGpsDialog(this, 1);
            }
            // Enable our receiver for satellite updates
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obtania.android.service.abstractrecordingservice.satellites");
            registerReceiver(satellitesReceiver, filter);

            IntentFilter filterFinish = new IntentFilter("com.obtania.android.service.tourservice.finish");
            registerReceiver(finishReceiver, filterFinish);

        } else {
            SessionInfoPrompt.showNoGpsDialog(this, 2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only fragments attached to the manager can be put into the bundle; onCreate creates new
        // ones for the rest.
        if (trackFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, TrackMetadataFragment.class.getName(), trackFragment);
        }
        if (valuesFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, RecordingDetailFragment.class.getName(), valuesFragment);
        }
        if (noteFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, TrackNotesFragment.class.getName(), noteFragment);
        }
        // Track and training are parcelled so onCreate can restore them before the service
        // reconnects.
        if (track != null) {
            outState.putParcelable("track", track);
        }
        if (training != null) {
            outState.putParcelable("training", training);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, TrackRecordingService.class);
        // Starting the service before binding keeps it running after unbindService in onStop, so a
        // session continues while the screen is hidden.
        startService(intent); // make sure it's started
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Each start gets a new thread; onStop only flags the old one to stop.
        updateThread = new UpdateThread();
        updateThread.start();
        // Before the connection exists the service is null and this changes nothing.
        updateGpsStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (updateThread != null) {
            updateThread.stopped = true;
        }
        updateThread = null;
        unbindService(serviceConnection);
        // Asks the metadata page to save its contents each time the screen stops.
        trackFragment.saveMetadata();
    }

    @Override
    public Track getTrack() {
        return track;
    }

    /**
     * Copies the edited fields onto both track and training and stamps lastEdit; each is written
     * to storage only if saveRecording already inserted it, otherwise the changes stay in memory
     * for that insert. Difficulty goes to the track only, and the picture is stored only with a
     * stored track and a non-null bitmap.
     */
    @Override
    public void saveTrack(String name, String description, Visibility visibility, Mode access, int difficulty, Bitmap bitmap) {

        track.name = name;
        track.description = description;
        track.visibility = visibility;
        track.difficulty = difficulty;
        track.access = access;
        track.lastEdit = DateUtils.nowString();

        if (trackSaved) {
            trackStorage.updateTrack(track);
            if (bitmap != null) {
                new PictureStorage().saveTrackPicture(track.uuid, bitmap);
            } else {
                Log.d(TAG, "Bitmap null");
            }
        }

        training.name = name;
        training.description = description;
        training.visibility = visibility;
        training.mode = access;
        training.lastEdit = DateUtils.nowString();

        if (trainingSaved) {
            trackStorage.updateTraining(training);
        }

    }

    /**
     * Sets the buttons from the service state: paused disables the start button with the stop
     * label; recording shows only the stop button; otherwise only the start button shows, enabled
     * once GPS is ready. Nothing changes while no service is bound.
     */
    public final void updateGpsStatus() {

        if (recordingService != null) {
            if (recordingService.isPaused()) {
                startButton.setEnabled(false);
                startButton.setText(getString(R.string.activity_recording_stop));
            } else if (recordingService.isRecording()) {
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
            } else {
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                if (!recordingService.isGpsReady()) {
                    startButton.setEnabled(false);
                    startButton.setText(getString(R.string.activity_recording_wait_gps));
                } else {
                    startButton.setEnabled(true);
                    startButton.setText(getString(R.string.activity_recording_start));
                }
            }

            // The icon's background is an animation that runs while GPS is not ready, with the
            // foreground image cleared; once ready the animation stops and the fixed icon is drawn
            // on top.
            AnimationDrawable gpsAnimation = (AnimationDrawable) gpsIcon.getBackground();
            if (!recordingService.isGpsReady()) {
                if (!gpsAnimation.isRunning()) {
                    gpsAnimation.start();
                }
                gpsIcon.setImageDrawable(null);
            } else {
                if (gpsAnimation.isRunning()) {
                    gpsAnimation.stop();
                }
                gpsIcon.setImageResource(R.drawable.gps_fixed);
                // Tint the fixed icon by accuracy: green, yellow, orange, red
                if (recordingService.getAccuracy() < 8f) {
                    gpsIcon.getDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else if (recordingService.getAccuracy() < 16f) {
                    gpsIcon.getDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
                } else if (recordingService.getAccuracy() < 32f) {
                    gpsIcon.getDrawable().setColorFilter(Color.rgb(255, 156, 0), PorterDuff.Mode.MULTIPLY);
                } else {
                    gpsIcon.getDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                }
            }

            if (recordingService.isGpsReady()) {
                gpsUnavailableText.setVisibility(View.GONE);
            } else {
                gpsUnavailableText.setVisibility(View.VISIBLE);
            }

            // An unknown accuracy (NaN) leaves the previous text unchanged.
            if (!Float.isNaN(recordingService.getAccuracy())) {
                accuracyText.setText(app.format.SessionInfo.formatAccuracy(this, recordingService.getAccuracy()));
            }
        }


    }

    /**
     * Yes stops the service's recording and takes it out of the foreground before finishRecording;
     * No only cancels the dialog.
     */
    public final void showStopConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_recording_stop_confirm_dialog_title));
        builder.setMessage(getString(R.string.activity_recording_stop_confirm_dialog_text));
        final AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                recordingService.stopAndLeaveForeground();
                finishRecording();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * The result is 300 when no service is bound, 100 with the service's training and track as
     * extras when it has a distance, and 200 after deleting the stored track and training when it
     * has none.
     */
    public final void finishRecording() {
        setResult(300);

        if (recordingService != null){
            if(recordingService.hasDistance()){
                Intent data = new Intent();
                data.putExtra("recordedTraining", recordingService.getTraining());
                data.putExtra("recordedTrack", recordingService.getTrack());
                setResult(100, data);
            } else {
                trackStorage.deleteTraining(training);
                trackStorage.deleteTrack(track);
                setResult(200);
                Toast.makeText(TrackRecordingActivity.this, getString(R.string.tour_recording_activity_nothing_recorded_toast), Toast.LENGTH_LONG).show();
            }
        }

        // The service is stopped in each case, after the result is set.
        stopService(new Intent(TrackRecordingActivity.this, TrackRecordingService.class));


        finish();
    }

    /**
     * Inserts the track first and the training only once the track is stored; the flags let a
     * later call retry just the failed part. Only when both are stored does the service receive
     * the metadata and start a lap, and the buttons switch to the recording state.
     */
    public void saveRecording(){

        if (!trackSaved){
            boolean res = trackStorage.insertTrack(track, false, false);
            if (res){
                trackSaved = true;
            } else {
                Log.w(TAG, "Unable to save the track "+ track);
            }
        }

        if (trackSaved){
            boolean res = trackStorage.insertTraining(training, false, false);
            if (res){
                trainingSaved = true;
            } else {
                Log.w(TAG, "Unable to save current training");
            }
        }

        if (trainingSaved){
            recordingService.setMetadata(track, training, closedTrack);
            recordingService.startLap();

            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Static entry point that finishReceiver uses to end the screen.
     */
    public static void finishActivity(TrackRecordingActivity that) {
        that.finishRecording();
    }

    /**
     * Back during an active recording asks for confirmation first; otherwise the screen ends
     * directly, also when no service is bound.
     */
    @Override
    public void onBackPressed() {
        if (recordingService != null && recordingService.isActivelyRecording()) {
            showStopConfirmDialog();
        } else {
            finishRecording();
        }
    }

}
