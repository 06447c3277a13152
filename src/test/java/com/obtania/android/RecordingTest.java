/*
 * Exercises training and track recording through their screens on a main looper that is advanced
 * by hand. startApp sets up a logged user, GPS present, allowed and on, and a bound
 * TrainingService. open and recordTrack build the screens. fix moves the clock one second and
 * delivers a fix given in metres from latitude 45, longitude 9. Results are read from the local
 * database with SQL, and leave destroys every screen kept in screens.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.obtania.android.service.TrackRecordingService;
import com.obtania.android.service.TrainingService;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;

import app.local.storage.LocalDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The recording jobs D1-D7 through their screens, with fixes fed to the location manager. As on a
 * device, GpsStatus calls follow the manifest's targetSdkVersion and hear the simulated GnssStatus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.GpsStatusLocationManager.class)
public class RecordingTest {

    /**
     * The service fields hold the TrainingService whose binder bindService hands out; the tests
     * read the recorded training from it.
     */
    Application app = RuntimeEnvironment.getApplication();
    TrainingService service;
    /**
     * controller and activity point at the latest training recording screen and are set by open.
     */
    ActivityController<TrainingRecordingActivity> controller;
    TrainingRecordingActivity activity;
    /**
     * Holds every screen built, so leave can destroy each one.
     */
    List<ActivityController<?>> screens = new ArrayList<>();

    /** D1: a free training from the history's button, paused, resumed, stopped, then shown. */
    @Test
    public void freeTraining() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The history's floating button starts the recording screen. The same intent is answered
        // later with the recording's result.
        main.findViewById(R.id.TrackTrainingListFAB).performClick();
        Intent recording = shadowOf(main).getNextStartedActivity();
        open(recording);
        start(0);
        // Five fixes 10 m apart at 10 m/s, one second apart, follow the start fix at 0.
        for (int x = 10; x <= 50; x += 10) fix(x, 0, 10);
        // The first click pauses after the dialog is confirmed; the second click resumes without a
        // dialog.
        activity.pauseButton.performClick();
        confirm();
        // This fix at 60 m arrives while the training is paused.
        fix(60, 0, 10);
        activity.pauseButton.performClick();
        for (int x = 70; x <= 100; x += 10) fix(x, 0, 10);
        activity.stopButton.performClick();
        confirm();

        // The screen returns result code 100 with the recorded training, and MainActivity answers
        // it further down.
        assertEquals(100, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Training training = result.getParcelableExtra("recordedTraining");
        Cursor c = query("SELECT status, totalLength, avgSpeed, longitude, (SELECT count(*)"
                + " FROM trainingLapPoint WHERE trainingUUID = uuid) FROM training WHERE uuid = ?", training.uuid);
        assertEquals(0, c.getInt(0));
        // 0 to 50 gives 50 m and 70 to 100 gives 30 m, so the gaps around the pause are not
        // counted, giving 80 ± 1.
        assertEquals(80, c.getInt(1), 1);
        assertEquals(9.5, c.getFloat(2), 0.05);
        // The training keeps the start's longitude of 9.
        assertEquals(9, c.getFloat(3), 1e-5);
        // All eleven fixes, 0 to 100 m in 10 m steps and including the paused one at 60, are
        // stored as lap points.
        assertEquals(11, c.getInt(4));
        // Two laps remain, one on each side of the pause.
        assertEquals("5,6", laps(training));

        // Giving the result back to MainActivity makes it open the detail screen for the recorded
        // training.
        shadowOf(main).receiveResult(recording, 100, result);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TrainingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(training.uuid, ((Training) detail.getParcelableExtra("training")).uuid);
    }

    /** D1: stopped while paused, after a lap that the pause dropped, the laps stay as the pauses left them. */
    @Test
    public void stopWhilePaused() {
        open(null);
        start(0);
        for (int x = 10; x <= 30; x += 10) fix(x, 0, 10);
        // Pause with confirm, resume, then pause again with confirm.
        activity.pauseButton.performClick();
        confirm();
        activity.pauseButton.performClick();
        activity.pauseButton.performClick();
        confirm();
        // A minute passes while paused before the stop.
        idle(60000);
        activity.stopButton.performClick();
        confirm();
        Training training = service.getTraining();
        assertEquals("5", laps(training));
        Cursor c = query("SELECT l.time, t.totalTime FROM trainingLap l, training t WHERE t.uuid = ? AND l.trainingUUID = t.uuid", training.uuid);
        // The lap time and the training's total time are both about 3000 ms, the three seconds of
        // fixes before the first pause. The paused minute is not counted.
        assertEquals(3000, c.getLong(0), 100);
        assertEquals(3000, c.getLong(1), 100);
    }

    /** D2: start and finish lines open and close track laps, leaving the track opens a free one; a note can be added. */
    @Test
    public void trainingOnTrack() {
        Track track = new Track();
        track.uuid = "track-1";
        track.points = new ArrayList<>();
        // Eleven points on latitude 45 lie 20 m apart eastwards from longitude 9, so the track
        // runs from 0 to 200 m with bearing 90.
        for (int i = 0; i <= 10; i++) {
            TrackPoint p = new TrackPoint();
            p.setProgressive(i + 1);
            p.setLatitude(45f);
            p.setLongitude((float) (9 + 20.0 * i / 78626));
            p.setBearing(90);
            track.points.add(p);
        }
        TrackNote note = new TrackNote();
        note.uuid = "note-1";
        note.trackUuid = track.uuid;
        // The note sits on progressive 6, which is i = 5, or 100 m along the track.
        note.trackPointProgressive = 6;
        track.notes = new ArrayList<>();
        track.notes.add(note);
        LocalDatabase.getInstance(app).insertTrack(track, true, true);
        open(null, track);
        // The training starts 30 m before the track's first point.
        start(-30);
        fix(-10, 0, 10);
        // Going from -10 to 10 m crosses the start line at 0, which puts the current lap on the
        // track.
        fix(10, 0, 10);
        assertEquals("track-1", service.getCurrentLap().trackUuid);
        fix(30, 0, 10);
        fix(50, 0, 10);
        boolean noteAhead = false;
        // Scans all broadcasts for a notes broadcast that carries exactly one note, the one ahead
        // at 100 m.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            noteAhead |= i.getAction().endsWith("trainingservice.notes") && i.getParcelableArrayListExtra("track-notes").size() == 1;
        assertTrue(noteAhead);
        // Two fixes 120 and 150 m north of the line leave the track.
        fix(60, 120, 10);
        fix(70, 150, 10);
        // One full pass from -30 to 210 m crosses both the start and the finish.
        for (int x = -30; x <= 210; x += 20) fix(x, 0, 10);
        // round again: one stray fix off the track keeps the lap, two end it
        for (int x = -30; x <= 10; x += 20) fix(x, 0, 10);
        // A single fix 150 m off the track sits between on-track fixes at 10 and 50.
        fix(30, 150, 10);
        fix(50, 0, 10);
        // The lap types of the whole training, in order, after all these crossings.
        assertEquals("2,4,2,1,3,0", laps(service.getTraining()));
        shadowOf(activity).clickMenuItem(R.id.menu_add_note);
        // The note menu opens an alert dialog that holds the note name field.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TrackNoteEditNameText));
    }

    /** D3: an open track runs until stopped; a closed one ends at the start, heading the same way. */
    @Test
    public void newTrack() {
        // An open track comes first, and it ends only when stop is pressed.
        TrackRecordingActivity activity = recordTrack(false);
        for (int x = 20; x <= 80; x += 20) fix(x, 0, 5);
        activity.stopButton.performClick();
        confirm();
        assertEquals(100, shadowOf(activity).getResultCode());
        Track track = shadowOf(activity).getResultIntent().getParcelableExtra("recordedTrack");
        Cursor c = query("SELECT length, (SELECT count(*) FROM trackPoint WHERE trackUUID = uuid) FROM track WHERE uuid = ?", track.uuid);
        // 80 m long with 5 points: the start fix plus the fixes at 20, 40, 60 and 80.
        assertEquals(80, c.getInt(0), 1);
        assertEquals(5, c.getInt(1));

        activity = recordTrack(true);
        fix(20, 0, 5);
        fix(40, 0, 5);
        // The closed route goes east, then north with bearing 0, then west with 270, then 180 back
        // toward the start.
        fix(40, 20, 5, 0);
        fix(40, 40, 5, 0);
        fix(0, 40, 5, 270);
        fix(-20, 20, 5, 180);
        // At (-20, 20) the recording has not ended yet.
        assertFalse(activity.isFinishing());
        // A fix 5 m west of the start heading 90, like the start, ends the recording without a
        // stop click.
        fix(-5, 0, 5);
        assertEquals(100, shadowOf(activity).getResultCode());
        track = shadowOf(activity).getResultIntent().getParcelableExtra("recordedTrack");
        c = query("SELECT longitude FROM trackPoint WHERE trackUUID = ? ORDER BY progressive DESC", track.uuid);
        // The last point's longitude equals 9 within 1e-6 degrees. The fix at -5 m would be about
        // 6.4e-5 degrees off, so the closing point is the start itself.
        assertEquals(9, c.getFloat(0), 1e-6);
    }

    /** D4: the GPS icon shows accuracy and satellites; a switched-off GPS raises its dialog; a device without GPS copes. */
    @Test
    public void gpsStatus() {
        open(null);
        // A fix at the start gives the 5 m accuracy that the view shows later.
        fix(0, 0, 0);
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int svid = 1; svid <= 3; svid++)
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid < 3, false, 0, false, 0);
        // Reaches the app's GpsStatus listener through the callback that the shadow's
        // addGpsStatusListener registered.
        location().simulateGnssStatus(satellites.build());
        idle(0);
        activity.findViewById(R.id.ActivityRecordingGpsIconTouchDelegate).performClick();
        // The GPS icon opens a dialog whose view is the activity's gpsDetailView.
        assertSame(activity.gpsDetailView, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        assertEquals("3 (2)", activity.satellitesText.getText().toString());
        assertTrue(activity.accuracyText.getText().toString().contains("5"));

        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Pausing and resuming makes the screen check the provider again, and this time it finds
        // it switched off.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.dialog_gps_disabled_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // a device without GPS shows the track recording and leaves it
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        // Binds a TrackRecordingService so the track screen has one to connect to.
        service(TrackRecordingService.class);
        // Runs the track screen through its whole life without the GPS feature; the test passes if
        // nothing throws.
        Robolectric.buildActivity(TrackRecordingActivity.class).setup().pause().stop().destroy();
    }

    /** D5: every 500 m the announcer tells the progress, until the speaker is switched off. */
    @Test
    public void voice() {
        // Stores a speech interval of 500 before the service and screen are created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_key_length_speech_notification), "500").commit();
        // English is made available and init is reported as successful, so the app's text to
        // speech can speak.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech tts = shadowOf(((MainApp) app).tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        service = service(TrainingService.class);
        open(null);
        start(0);
        // Fixes up to 600 m cross 500 once, giving one announcement that mentions 500.
        for (int x = 100; x <= 600; x += 100) fix(x, 0, 10);
        assertEquals(1, tts.getSpokenTextList().size());
        assertTrue(tts.getLastSpokenText().contains("500"));
        shadowOf(activity).clickMenuItem(R.id.training_recording_activity_menu_speaker_toggle);
        // The fixes pass 1000 m with the speaker off, and no further announcement is spoken.
        for (int x = 700; x <= 1200; x += 100) fix(x, 0, 10);
        assertEquals(1, tts.getSpokenTextList().size());
    }

    /** D6: the add-note menu while recording a track puts a note on the point just recorded. */
    @Test
    public void noteWhileRecording() {
        TrackRecordingActivity activity = recordTrack(false);
        fix(20, 0, 5);
        fix(40, 0, 5);
        shadowOf(activity).clickMenuItem(R.id.menu_add_note);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.TrackNoteEditNameText)).setText("Bridge");
        confirm();
        Cursor c = query("SELECT name, trackPointProgressive FROM trackNote WHERE trackUUID = ?", activity.track.uuid);
        assertEquals("Bridge", c.getString(0));
        // Progressive 3 is the third point: the start fix is 1, 20 m is 2 and 40 m is 3.
        assertEquals(3, c.getInt(1));
        // The note list of the track screen shows the new note.
        assertEquals(1, activity.noteFragment.listView.getAdapter().getCount());
    }

    /**
     * D7: while recording, the values page, the laps page and the live map follow the fixes, also after
     * an early turn; the laps page also follows a pause and a resume.
     */
    @Test
    public void livePages() throws InterruptedException {
        open(null);
        // turned within the first second, before the live map was set up
        controller.recreate();
        activity = controller.get();
        start(0);
        for (int x = 50; x <= 250; x += 50) fix(x, 0, 10);
        // the screen refreshes its pages once a second
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !"250".equals(activity.statusFragment.lengthText.getText().toString()); idle(0)) Thread.sleep(100);
        assertEquals("250", activity.statusFragment.lengthText.getText().toString());
        // 36.0 is the last fix's 10 m/s expressed in km/h.
        assertEquals("36.0", activity.statusFragment.speedText.getText().toString());
        assertEquals("1", activity.statusFragment.caloriesText.getText().toString());
        assertEquals(1, activity.lapsFragment.lapsListView.getAdapter().getCount());
        // The polyline has six points: the start fix plus the five fixes.
        assertEquals(6, activity.mapFragment.map.getPolylines().get(0).getPoints().size());
        activity.pauseButton.performClick();
        confirm();
        activity.pauseButton.performClick();
        idle(0);
        // Pausing and resuming adds a second row to the laps list.
        assertEquals(2, activity.lapsFragment.lapsListView.getAdapter().getCount());
    }

    /** A logged user, the startup recovery done, a device with GPS switched on and allowed. */
    @Before
    public void startApp() {
        User user = new User();
        user.uuid = 7;
        user.weight = 70;
        // The stored id 7 matches the uuid of the user set as the app's current user.
        app.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", 7).commit();
        ((MainApp) app).setUser(user);
        ((MainApp) app).recoverTrainings();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service is bound before any screen opens, so screens built afterwards can connect to
        // it.
        service = service(TrainingService.class);
    }

    /** Leaving the screens ends their refresh threads. */
    @After
    public void leave() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    /** Creates the service and lets bindService hand its binder over. */
    <T extends Service> T service(Class<T> type) {
        // The binder from onBind(null) is handed to every bindService for this component.
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** Opens the training recording as the track picker does; no tracks make a free training. */
    void open(Intent intent, Track... tracks) {
        ArrayList<Track> list = new ArrayList<>();
        for (Track t : tracks) list.add(t);
        // Without an intent, an empty track list and mode 2 give a free training.
        if (intent == null) intent = new Intent(app, TrainingRecordingActivity.class).putExtra("track", list).putExtra("mode", 2);
        // Records the screen for leave and keeps its controller for recreate and pause.
        screens.add(controller = Robolectric.buildActivity(TrainingRecordingActivity.class, intent).setup());
        activity = controller.get();
        // Runs what the setup posted before any fix is delivered.
        idle(0);
    }

    void start(double east) {
        fix(east, 0, 0);
        activity.startButton.performClick();
    }

    /** Opens the track recording as the tracks tab does and starts at a first fix. */
    TrackRecordingActivity recordTrack(boolean closed) {
        service(TrackRecordingService.class);
        // The extra "trackMote" carries whether the track is closed.
        Intent intent = new Intent(app, TrackRecordingActivity.class).putExtra("trackMote", closed);
        ActivityController<TrackRecordingActivity> screen = Robolectric.buildActivity(TrackRecordingActivity.class, intent).setup();
        screens.add(screen);
        TrackRecordingActivity activity = screen.get();
        idle(0);
        fix(0, 0, 5);
        activity.startButton.performClick();
        return activity;
    }

    void fix(double east, double north, float speed) {
        fix(east, north, speed, 90);
    }

    /** One second later, a fix this many metres east and north of the start. */
    void fix(double east, double north, float speed, float bearing) {
        // The looper clock moves one second first, and the fix's time comes from that same clock.
        idle(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The divisions turn metres into degrees around latitude 45: 111195 per degree north and
        // 78626 per degree east, so 20 m east adds about 0.000254 degrees.
        l.setLatitude(45 + north / 111195);
        l.setLongitude(9 + east / 78626);
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setTime(ShadowSystem.currentTimeMillis());
        location().simulateLocation(l);
        // Runs the callbacks of the delivered fix before the test continues.
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Presses the positive button of whichever dialog was shown last.
     */
    void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    Cursor query(String sql, String... args) {
        Cursor c = LocalDatabase.getInstance(app).database.rawQuery(sql, args);
        // Fails when no row comes back, and otherwise leaves the cursor on the first row.
        assertTrue(c.moveToFirst());
        return c;
    }

    String laps(Training training) {
        // Returns the lap types joined with commas, as the tests compare them, for example "5,6".
        return query("SELECT group_concat(type) FROM trainingLap WHERE trainingUUID = ? ORDER BY progressive", training.uuid).getString(0);
    }

    GpsStatusLocationManager location() {
        // The shadow is a GpsStatusLocationManager because the Config on the class registers it.
        return Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Keeps GpsStatus listeners, as the platform does for apps targeting 30 or lower. */
    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        /**
         * Starts as an empty status until a simulated one arrives.
         */
        GnssStatus gnssStatus = new GnssStatus.Builder().build();

        @Implementation
        protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
            // Calling getGpsStatus first makes the target SDK check throw before any callback is
            // registered.
            getGpsStatus(null);
            // Runnable::run delivers each callback at once on the calling thread. Every new status
            // is stored and then passed on as a satellite status event.
            return registerGnssStatusCallback(Runnable::run, new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    gnssStatus = status;
                    listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                }
            });
        }

        /**
         * Nothing is removed, so listeners stay registered for the rest of the test.
         */
        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // Above target 30 the GpsStatus calls throw, as they do on a device.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30)
                throw new UnsupportedOperationException("GpsStatus APIs not supported");
            // Builds the GpsStatus from the last stored GnssStatus.
            return GpsStatus.create(gnssStatus, 0);
        }
    }
}
