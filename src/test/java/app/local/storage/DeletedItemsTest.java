/*
 * Checks that deletions recorded in the "AuxInformations" shared preferences come back through
 * AuxInformationStore. Two trainings and a track are first deleted from LocalDatabase. Keyed
 * entries are then written by hand into one editor, and the store's getters and clear methods are
 * exercised. Nothing in the editor is visible until the single commit at the end of the recording
 * block, so every getter runs after that commit.
 */
package app.local.storage;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DeletedItemsTest {

    @Test
    public void removedListsAndSyncIdsFollowTheDeletions() {
        // Fixtures.app() resets the static database instance, so this test starts from empty
        // tables.
        LocalDatabase db = Fixtures.app().storage;
        Training local = Fixtures.training("20240105100000", 8, 0), remote = Fixtures.training("20240106100000", 2, 0);
        db.insertTrainings(Arrays.asList(local, remote), true, true);
        Track track = new Track();
        track.uuid = "track-9";
        track.name = "ridge";
        db.insertTrack(track, false, false);

        // deleted and recorded as the detail screens and the notes list do
        SharedPreferences.Editor editor = db.auxInformationStore.context.getSharedPreferences("AuxInformations", 0).edit();
        db.deleteTraining(local.uuid);
        // The local removal gets a flag of 1 plus its name, mode and date keys. Together they make
        // up the row that getDeletedTrainings rebuilds.
        editor.putInt("TrainingsDeleted=" + local.uuid, 1).putString("TrainingsNameDeleted=" + local.uuid, local.name)
                .putInt("TrainingsModeDeleted=" + local.uuid, 8).putString("TrainingsDateDeleted=" + local.uuid, local.date);
        db.deleteTraining(remote.uuid);
        // A flag of 2 with no name keys: by the assertions below, the sync's id list includes this
        // removal, but the removed-trainings list does not.
        editor.putInt("TrainingsDeleted=" + remote.uuid, 2);
        db.deleteTrack(track.uuid);
        // The value stored under TracksModeDeleted comes back as the track's access id.
        editor.putInt("TracksDeleted=track-9", 1).putString("TracksNameDeleted=track-9", "ridge").putInt("TracksModeDeleted=track-9", 16);
        // TrackNotesDeleted keys carry the note uuid and hold the owning track's uuid as the
        // value. commit() publishes every put made on this editor above.
        editor.putString("TrackNotesDeleted=note-5", "track-8").commit();
        assertNull(db.getTraining(local.uuid, false, false));

        AuxInformationStore store = db.auxInformationStore;
        // the removed-trainings list shows the local-only removal; the sync sees both
        Training removed = store.getDeletedTrainings().get(0);
        // Count, uuid, name, date and mode id are joined into one string, so one assertion checks
        // all five; the leading "1" is the list size.
        assertEquals(1 + local.uuid + local.name + "20240105100000" + 8, store.getDeletedTrainings().size() + removed.uuid
                + removed.name + removed.date + removed.mode.id);
        // Both sides become TreeSets, so the check ignores the order in which the store lists the
        // ids.
        assertEquals(new TreeSet<String>(Arrays.asList(local.uuid, remote.uuid)), new TreeSet<String>(store.getDeletedTrainingIds()));
        assertEquals("ridge 16", store.getDeletedTracks().get(0).name + " " + store.getDeletedTracks().get(0).access.id);
        assertEquals(Collections.singletonList("track-9"), store.getDeletedTrackIds());
        // The map read back pairs the note uuid with the track uuid, as written by the last put.
        assertEquals(Collections.singletonMap("note-5", "track-8"), store.getTrackNotesDeleted());

        // restored from the removed lists, or done by the sync
        store.clearTrainingDeleted(local.uuid);
        store.clearTrainingDeleted(remote.uuid);
        store.clearTrackDeleted("track-9");
        store.clearTrackNotesDeleted("note-5");
        // Empty lists print as "[]" and an empty map as "{}". The joined string therefore proves
        // that all five collections are empty after the clears.
        assertEquals("[][][][]{}", "" + store.getDeletedTrainings() + store.getDeletedTrainingIds() + store.getDeletedTracks()
                + store.getDeletedTrackIds() + store.getTrackNotesDeleted());
    }
}
