package com.obtania.android;

import static com.obtania.android.RecordingHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.obtania.android.service.TrainingService;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;

import app.local.storage.LocalDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingHost.TargetSdkCompatibility.class, RecordingHost.GpsStatusLocationManager.class})
public class TrainingRecordingTest {

    @Before
    public void setUp() {
        startApp();
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** D1: a free training from the history's new-training button, paused, resumed and stopped. */
    @Test
    public void freeTraining() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        main.findViewById(R.id.TrackTrainingListFAB).performClick();
        Intent recording = shadowOf(main).getNextStartedActivity();
        TrainingService service = service(TrainingService.class);
        ActivityController<TrainingRecordingActivity> controller = Robolectric.buildActivity(TrainingRecordingActivity.class, recording).setup();
        TrainingRecordingActivity activity = controller.get();
        idle(0);
        fix(0, 0, 0);
        assertTrue(activity.startButton.isEnabled());
        activity.startButton.performClick();
        for (int i = 1; i <= 5; i++) fix(10 * i, 0, 10);
        activity.pauseButton.performClick();
        confirm();
        fix(60, 0, 10);
        activity.pauseButton.performClick();
        for (int i = 7; i <= 10; i++) fix(10 * i, 0, 10);
        activity.stopButton.performClick();
        confirm();

        assertEquals(100, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Training training = result.getParcelableExtra("recordedTraining");
        Cursor c = LocalDatabase.getInstance(app).database.rawQuery("SELECT status, totalLength, maxSpeed, avgSpeed, longitude,"
                + " (SELECT count(*) FROM trainingLapPoint WHERE trainingUUID = uuid) FROM training WHERE uuid = ?", new String[]{training.uuid});
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        assertEquals(80, c.getInt(1), 1);
        assertEquals(10, c.getFloat(2), 0.01);
        assertTrue(c.getFloat(3) > 5 && c.getFloat(3) <= 10);
        assertEquals(9, c.getFloat(4), 1e-5);
        assertEquals(11, c.getInt(5));
        assertEquals("5,6", laps(training));

        shadowOf(main).receiveResult(recording, 100, result);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TrainingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(training.uuid, ((Training) detail.getParcelableExtra("training")).uuid);
        controller.pause().stop().destroy();
    }

    /** A track stored with points every 20 m eastwards, and a note on its sixth point. */
    static Track storedTrack() {
        Track track = new Track();
        track.uuid = "track-1";
        track.points = new ArrayList<>();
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
        note.trackPointProgressive = 6;
        track.notes = new ArrayList<>();
        track.notes.add(note);
        LocalDatabase.getInstance(app).insertTrack(track, true, true);
        return track;
    }

    static ActivityController<TrainingRecordingActivity> trainOn(ArrayList<Track> tracks) {
        Intent intent = new Intent(app, TrainingRecordingActivity.class).putExtra("track", tracks).putExtra("mode", 2);
        ActivityController<TrainingRecordingActivity> controller = Robolectric.buildActivity(TrainingRecordingActivity.class, intent).setup();
        idle(0);
        return controller;
    }

    static String laps(Training training) {
        Cursor c = LocalDatabase.getInstance(app).database.rawQuery("SELECT group_concat(type) FROM trainingLap WHERE trainingUUID = ? ORDER BY progressive", new String[]{training.uuid});
        c.moveToFirst();
        return c.getString(0);
    }

    /** D2: the start line opens a track lap, leaving the track ends it, the finish line closes the next one. */
    @Test
    public void trainingOnTrack() {
        ArrayList<Track> tracks = new ArrayList<>();
        tracks.add(storedTrack());
        TrainingService service = service(TrainingService.class);
        ActivityController<TrainingRecordingActivity> controller = trainOn(tracks);
        TrainingRecordingActivity activity = controller.get();
        fix(-30, 0, 10);
        activity.startButton.performClick();
        fix(-10, 0, 10);
        fix(10, 0, 10);
        assertEquals("track-1", service.getCurrentLap().trackUuid);
        fix(30, 0, 10);
        fix(50, 0, 10);
        boolean noteAhead = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            noteAhead |= i.getAction().endsWith("trainingservice.notes") && i.getParcelableArrayListExtra("track-notes").size() == 1;
        assertTrue(noteAhead);
        fix(60, 120, 10);
        fix(70, 150, 10);
        for (int x = -30; x <= 210; x += 20) fix(x, 0, 10);
        // round again: one stray fix off the track keeps the lap, two end it
        for (int x = -30; x <= 10; x += 20) fix(x, 0, 10);
        fix(30, 150, 10);
        fix(50, 0, 10);
        assertEquals("2,4,2,1,3,0", laps(service.getTraining()));
        controller.pause().stop().destroy();
    }

    /** D4: the GPS icon shows accuracy and satellites; a switched-off GPS raises its dialog. */
    @Test
    public void gpsStatus() {
        service(TrainingService.class);
        ActivityController<TrainingRecordingActivity> controller = trainOn(new ArrayList<Track>());
        TrainingRecordingActivity activity = controller.get();
        fix(0, 0, 0);
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int svid = 1; svid <= 3; svid++)
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid < 3, false, 0, false, 0);
        location().simulateGnssStatus(satellites.build());
        idle(0);
        activity.findViewById(R.id.ActivityRecordingGpsIconTouchDelegate).performClick();
        assertSame(activity.gpsDetailView, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        assertEquals("3 (2)", activity.satellitesText.getText().toString());
        assertTrue(activity.accuracyText.getText().toString().contains("5"));

        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.dialog_gps_disabled_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** D5: every 500 m the announcer tells the progress, until the speaker is switched off. */
    @Test
    public void voice() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_key_length_speech_notification), "500").commit();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech tts = shadowOf(((MainApp) app).tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        service(TrainingService.class);
        TrainingRecordingActivity activity = trainOn(new ArrayList<Track>()).get();
        fix(0, 0, 0);
        activity.startButton.performClick();
        for (int x = 100; x <= 600; x += 100) fix(x, 0, 10);
        assertEquals(1, tts.getSpokenTextList().size());
        assertTrue(tts.getLastSpokenText().contains("500"));
        shadowOf(activity).clickMenuItem(R.id.training_recording_activity_menu_speaker_toggle);
        for (int x = 700; x <= 1200; x += 100) fix(x, 0, 10);
        assertEquals(1, tts.getSpokenTextList().size());
    }

    /** D7: while recording, the values page, the laps page and the live map follow the fixes. */
    @Test
    public void livePages() throws InterruptedException {
        service(TrainingService.class);
        TrainingRecordingActivity activity = trainOn(new ArrayList<Track>()).get();
        fix(0, 0, 0);
        activity.startButton.performClick();
        for (int x = 50; x <= 250; x += 50) fix(x, 0, 10);
        // the screen refreshes its pages once a second
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !"250".equals(activity.statusFragment.lengthText.getText().toString()); idle(0)) Thread.sleep(100);
        assertEquals("250", activity.statusFragment.lengthText.getText().toString());
        assertEquals("36.0", activity.statusFragment.speedText.getText().toString());
        assertEquals(1, activity.lapsFragment.lapsListView.getAdapter().getCount());
        assertEquals(6, activity.mapFragment.map.getPolylines().get(0).getPoints().size());
    }
}
