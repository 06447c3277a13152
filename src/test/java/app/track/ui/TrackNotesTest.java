package app.track.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtania.android.R;
import com.obtania.android.TrackData;
import com.obtania.android.TrackDetailActivity;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;

import app.local.storage.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackNotesTest {

    @Test
    public void addEditAndDeleteNotesRecordingTheDeletion() {
        TrackData.login(7);
        LocalDatabase db = LocalDatabase.getInstance(TrackData.app());
        Track track = TrackData.store("Ridge", "20250101100000", 7);
        TrackDetailActivity detail = Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(TrackData.app(), TrackDetailActivity.class).putExtra("track", track)).setup().get();
        TrackNotesFragment notes = detail.notesFragment;
        // The recording screens' "add note" item calls this
        notes.showNoteEditDialog(null);
        fillNoteDialog("Bridge", "Narrow", 3);
        TrackNote added = db.getTrack(track.uuid, false, true).notes.get(0);
        assertEquals("Bridge", added.name);
        assertEquals("Narrow", added.note);
        assertEquals(4, added.type);
        assertEquals(7, added.authorUuid);
        assertEquals(1, notes.listView.getCount());
        shadowOf(notes.listView).performItemClick(0);
        fillNoteDialog("Bridge", "Closed", 1);
        TrackNote edited = db.getTrack(track.uuid, false, true).notes.get(0);
        assertEquals("Closed", edited.note);
        assertEquals(1, edited.type);

        notes.listView.getOnItemLongClickListener().onItemLongClick(notes.listView, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getTrack(track.uuid, false, true).notes.size());
        assertEquals(track.uuid, db.contextHolder.getTrackNotesDeleted().get(added.uuid));
        assertEquals(View.VISIBLE, notes.emptyMessageView.getVisibility());
    }

    static void fillNoteDialog(String name, String text, int typeIndex) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.TrackNoteEditNameText)).setText(name);
        ((EditText) dialog.findViewById(R.id.TrackNoteEditNoteText)).setText(text);
        ((Spinner) dialog.findViewById(R.id.TrackNoteEditTypeSpinner)).setSelection(typeIndex);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
