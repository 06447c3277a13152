package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import java.util.ArrayList;

import app.local.storage.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackPickerTest {

    @Test
    public void returnsSelectedTracksAndSelectedTrainings() throws Exception {
        TrackData.login(7);
        TrackData.store("Old", "20240101100000", 7);
        Track recent = TrackData.store("Recent", "20250101100000", 7);
        TrackTrainingPickerActivity tracks = pick(1);
        TrackData.await(() -> tracks.listFragment.listView.getCount() == 2);
        shadowOf(tracks).clickMenuItem(R.id.menu_confirm_selection);
        assertEquals(tracks.getString(R.string.track_training_picker_menu_empty_selection), ShadowToast.getTextOfLatestToast());
        assertFalse(tracks.isFinishing());
        shadowOf(tracks.listFragment.listView).performItemClick(0);
        shadowOf(tracks.listFragment.listView).performItemClick(1);
        shadowOf(tracks.listFragment.listView).performItemClick(1);
        shadowOf(tracks).clickMenuItem(R.id.menu_confirm_selection);
        assertEquals(100, shadowOf(tracks).getResultCode());
        ArrayList<Track> picked = shadowOf(tracks).getResultIntent().getParcelableArrayListExtra("track");
        assertEquals(1, picked.size());
        assertEquals(recent.uuid, picked.get(0).uuid);

        Training training = Training.create(TrackData.app().getCurrentUser(), 1);
        LocalDatabase.getInstance(TrackData.app()).insertTraining(training, false, false);
        TrackTrainingPickerActivity trainings = pick(2);
        TrackData.await(() -> trainings.listFragment.listView.getCount() == 1);
        shadowOf(trainings.listFragment.listView).performItemClick(0);
        shadowOf(trainings).clickMenuItem(R.id.menu_confirm_selection);
        assertEquals(200, shadowOf(trainings).getResultCode());
        ArrayList<Training> chosen = shadowOf(trainings).getResultIntent().getParcelableArrayListExtra("training");
        assertEquals(training.uuid, chosen.get(0).uuid);
    }

    static TrackTrainingPickerActivity pick(int type) {
        return Robolectric.buildActivity(TrackTrainingPickerActivity.class,
                new Intent(TrackData.app(), TrackTrainingPickerActivity.class).putExtra("pickType", type)).setup().get();
    }
}
