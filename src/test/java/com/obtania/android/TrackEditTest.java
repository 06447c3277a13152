package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Track;

import app.local.storage.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackEditTest {

    @Test
    public void editFromDetailSavesTheRowAndRefreshesTheDetail() {
        TrackData.login(7);
        Track track = TrackData.store("Ridge", "20250101100000", 7);
        TrackDetailActivity detail = Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(TrackData.app(), TrackDetailActivity.class).putExtra("track", track)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.track_detail_activity_edit);
        Intent edit = shadowOf(detail).getNextStartedActivity();

        TrackEditActivity editor = Robolectric.buildActivity(TrackEditActivity.class, edit).setup().get();
        editor.metadataFragment.nameEdit.setText(" Ridge loop ");
        editor.metadataFragment.ratingBar.setRating(4);
        editor.metadataFragment.visibilitySpinner.setSelection(0);
        editor.metadataFragment.modeSpinner.setSelection(Mode.indexOf(16));
        shadowOf(editor).clickMenuItem(R.id.menu_track_metadata_save);

        Track row = LocalDatabase.getInstance(editor).getTrack(track.uuid, false, false);
        assertEquals("Ridge loop", row.name);
        assertEquals(4, row.difficulty);
        assertFalse(row.visibility.everyone);
        assertEquals(16, row.access.id);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Ridge loop", detail.detailFragment.nameText.getText().toString());
        assertEquals(200, shadowOf(detail).getResultCode());
    }
}
