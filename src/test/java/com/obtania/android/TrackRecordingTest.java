package com.obtania.android;

import static com.obtania.android.RecordingHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.EditText;

import com.obtania.android.service.TrackRecordingService;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import app.local.storage.LocalDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingHost.TargetSdkCompatibility.class, RecordingHost.GpsStatusLocationManager.class})
public class TrackRecordingTest {

    TrackRecordingService service;
    TrackRecordingActivity activity;

    @Before
    public void setUp() {
        startApp();
    }

    /** Opens the recording screen as the tracks tab does and starts at the first fix. */
    void record(boolean closed) {
        service = service(TrackRecordingService.class);
        Intent intent = new Intent(app, TrackRecordingActivity.class).putExtra("trackMote", closed);
        activity = Robolectric.buildActivity(TrackRecordingActivity.class, intent).setup().get();
        idle(0);
        fix(0, 0, 5);
        activity.startButton.performClick();
    }

    static Cursor query(String sql, String... args) {
        Cursor c = LocalDatabase.getInstance(app).database.rawQuery(sql, args);
        assertTrue(c.moveToFirst());
        return c;
    }

    /** D3: an open track is recorded until the user stops it. */
    @Test
    public void openTrack() {
        record(false);
        for (int i = 1; i <= 4; i++) fix(20 * i, 0, 5);
        activity.stopButton.performClick();
        TrainingRecordingTest.confirm();
        assertEquals(100, shadowOf(activity).getResultCode());
        Track track = shadowOf(activity).getResultIntent().getParcelableExtra("recordedTrack");
        Training training = shadowOf(activity).getResultIntent().getParcelableExtra("recordedTraining");
        Cursor c = query("SELECT length, (SELECT count(*) FROM trackPoint WHERE trackUUID = uuid) FROM track WHERE uuid = ?", track.uuid);
        assertEquals(80, c.getInt(0), 1);
        assertEquals(5, c.getInt(1));
        assertEquals(0, query("SELECT status FROM training WHERE uuid = ?", training.uuid).getInt(0));
    }

    /** D3: a closed track ends by itself when the fixes come back to the start heading the same way. */
    @Test
    public void closedTrack() {
        record(true);
        fix(20, 0, 5);
        fix(40, 0, 5);
        fix(40, 20, 5, 0);
        fix(40, 40, 5, 0);
        fix(20, 40, 5, 270);
        fix(0, 40, 5, 270);
        fix(-20, 20, 5, 180);
        assertFalse(activity.isFinishing());
        fix(-5, 0, 5);
        assertTrue(service.isFinished());
        assertTrue(activity.isFinishing());
        assertEquals(100, shadowOf(activity).getResultCode());
        Track track = shadowOf(activity).getResultIntent().getParcelableExtra("recordedTrack");
        Cursor c = query("SELECT latitude, longitude FROM trackPoint WHERE trackUUID = ? ORDER BY progressive DESC", track.uuid);
        assertEquals(45, c.getFloat(0), 1e-6);
        assertEquals(9, c.getFloat(1), 1e-6);
    }

    /** D6: the add-note menu while recording puts a note on the point just recorded. */
    @Test
    public void noteWhileRecording() {
        record(false);
        fix(20, 0, 5);
        fix(40, 0, 5);
        shadowOf(activity).clickMenuItem(R.id.menu_add_note);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.TrackNoteEditNameText)).setText("Bridge");
        ((EditText) dialog.findViewById(R.id.TrackNoteEditNoteText)).setText("narrow");
        TrainingRecordingTest.confirm();
        Cursor c = query("SELECT name, note, trackPointProgressive FROM trackNote WHERE trackUUID = ?", activity.track.uuid);
        assertEquals("Bridge", c.getString(0));
        assertEquals("narrow", c.getString(1));
        assertEquals(3, c.getInt(2));
        assertEquals(1, activity.statsFragment.listView.getAdapter().getCount());
    }
}
