/*
 * Exercises LocalDatabase round trips for trainings, tracks, pictures and users under Robolectric.
 * Each test inserts, reads back, edits, pages and deletes. It then counts rows left in the child
 * tables and lists the broadcasts the database sent. The db field is built per test instance, so
 * every test has a fresh database and an empty broadcast record. Helpers turn results into strings
 * so one assertion covers several values.
 */
package app.local.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.*;
import com.obtania.android.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.social.SocialGroup;
import app.social.UserRef;
import app.social.Visibility;
import app.workout.model.FeedItem;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /**
     * JUnit creates a new instance per test method, so this initializer, and with it
     * Fixtures.app(), runs once per test.
     */
    private final LocalDatabase db = Fixtures.app().storage;

    /**
     * Names are joined with no separator, so "ec" means the item named e followed by the one named
     * c.
     */
    private static String names(List<? extends FeedItem> items) {
        String names = "";
        for (FeedItem item : items) names += item.getName();
        return names;
    }

    private String broadcasts() {
        String actions = "";
        // The shared action prefix becomes a space and trim() drops the leading one, giving
        // space-separated actions such as "trainings.NEW".
        for (Intent intent : shadowOf((Application) db.context).getBroadcastIntents()) actions += intent.getAction().replace("com.obtania.local.", " ");
        return actions.trim();
    }

    private long rows(String table, String where) {
        // queryNumEntries counts the rows of the table that match the raw where clause; the uuids
        // are pasted in quoted.
        return DatabaseUtils.queryNumEntries(db.database, table, where);
    }

    @Test
    public void keepsTrainingsWithLapsAndPoints() {
        Training a = Fixtures.training("20240101100000", 4, 0), b = Fixtures.training("20240103100000", 8, 0),
                c = Fixtures.training("20240102100000", 8, 0), d = Fixtures.training("20240104100000", 1, 0);
        a.name = "a"; b.name = "b"; c.name = "c";
        assertTrue(db.insertTrainings(Arrays.asList(a, b, c), true, true));
        // a second time: the whole batch rolls back
        assertFalse(db.insertTrainings(Arrays.asList(d, a), true, true));
        assertNull(db.getTraining(d.uuid, false, false));

        Training read = db.getTraining(a.uuid, true, true);
        assertEquals(new Mode(4), read.mode);
        assertTrue(read.visibility.everyone);
        // laps.get(1) is the lap with progressive 2 and points.get(2) is its third point. That
        // gives altitude 100 + 3 = 103 and time 3 × 1000 = 3000.
        TrainingLap lap = read.laps.get(1);
        TrainingLapPoint point = lap.points.get(2);
        assertEquals("2 3000 3 103 3000", lap.progressive + " " + lap.time + " " + point.progressive + " " + point.altitude + " " + point.time);
        // Floats are compared with a tolerance, since 45 + 0.02 + 0.003 is not exact in float.
        assertEquals(45.023f, point.latitude, 1e-5);

        read.name = "e";
        db.updateTraining(read);
        lap.time = 9000;
        db.updateTrainingLap(read, lap);
        // With only the first flag true, the laps still come back with the time written by
        // updateTrainingLap.
        read = db.getTraining(a.uuid, true, false);
        assertEquals("e 9000", read.name + " " + read.laps.get(1).time);

        // Paging is by ascending timestamp: a (renamed e) is oldest, then c, then b. Offset 0 with
        // limit 2 gives "ec" and offset 2 gives "b".
        assertEquals("ec", names(db.getTrainings(0, 2, false, false)));
        assertEquals("b", names(db.getTrainings(2, 2, false, false)));
        // Descending order starts from the newest, b, then c.
        assertEquals("bc", names(db.getTrainingsDescending(0, 2, false, false)));

        db.deleteTraining(c.uuid);
        assertNull(db.getTraining(c.uuid, false, false));
        // Deleting c also removes its lap and lap-point rows, so the two counts add up to 0.
        assertEquals(0, rows("trainingLap", "trainingUUID = '" + c.uuid + "'") + rows("trainingLapPoint", "trainingUUID = '" + c.uuid + "'"));
        // b keeps all its point rows: 2 laps × 3 points = 6.
        assertEquals(6, rows("trainingLapPoint", "trainingUUID = '" + b.uuid + "'"));
        // The broadcast record holds every action this test sent, in order, so both the count and
        // the sequence are checked.
        assertEquals("trainings.NEW trainings.NEW trainings.EDIT trainings.REMOVE", broadcasts());
    }

    @Test
    public void keepsTracksWithPointsAndNotes() {
        for (int i = 1; i <= 3; i++) {
            Track track = new Track();
            track.uuid = "track-" + i;
            track.name = "t" + i;
            // 4 - i makes track-1 the latest and track-3 the earliest, which fixes the paging
            // order checked below.
            track.date = "2024010" + (4 - i) + "100000";
            track.userUuid = 7;
            track.access = new Mode(2);
            track.visibility = Visibility.EVERYONE;
            track.points = new ArrayList<TrackPoint>();
            for (int p = 1; p <= 4; p++) {
                TrackPoint point = new TrackPoint();
                point.progressive = p;
                point.altitude = 500 + p;
                track.points.add(point);
            }
            TrackNote note = new TrackNote();
            note.trackUuid = track.uuid;
            note.uuid = "note-" + i;
            note.trackPointProgressive = 3;
            track.notes = Arrays.asList(note);
            assertTrue(db.insertTrack(track, true, true));
        }

        Track read = db.getTrack("track-1", true, true);
        assertEquals(new Mode(2), read.access);
        // points.get(3) is the fourth point, altitude 500 + 4 = 504, and the note is anchored at
        // point 3.
        assertEquals("4 504 3", read.points.size() + " " + read.points.get(3).altitude + " " + read.notes.get(0).trackPointProgressive);
        read.name = "u";
        db.updateTrack(read);
        read.notes.get(0).note = "narrow";
        db.updateTrackNote(read.notes.get(0));
        // With flags false, true, the notes are read back, carrying the text saved by
        // updateTrackNote.
        read = db.getTrack("track-1", false, true);
        assertEquals("u narrow", read.name + " " + read.notes.get(0).note);

        // Ascending gives t3 then t2 on the first page and the renamed track-1, "u", alone at
        // offset 2. Descending begins with u, then t2.
        assertEquals("t3t2", names(db.getTracks(0, 2, false, false)));
        assertEquals("u", names(db.getTracks(2, 2, false, false)));
        assertEquals("ut2", names(db.getTracksDescending(0, 2, false, false)));

        db.deleteTrack("track-2");
        assertNull(db.getTrack("track-2", false, false));
        // Deleting track-2 removes its point and note rows, while track-3 keeps its 4 points.
        assertEquals(0, rows("trackPoint", "trackUUID = 'track-2'") + rows("trackNote", "trackUUID = 'track-2'"));
        assertEquals(4, rows("trackPoint", "trackUUID = 'track-3'"));
        assertEquals("tracks.NEW tracks.NEW tracks.NEW tracks.EDIT tracks.REMOVE", broadcasts());

        // a track without access or visibility is stored and edited too
        Track bare = new Track();
        bare.uuid = "track-0";
        // This track carries only a uuid, so insert and update must cope with the unset access and
        // visibility.
        assertTrue(db.insertTrack(bare, false, false));
        bare.name = "bare";
        db.updateTrack(bare);
        assertEquals("bare", db.getTrack("track-0", false, false).name);
    }

    /** Each saved picture is closed: no descriptor of this process stays on it. */
    @Test
    public void savesPicturesClosed() throws Exception {
        PictureStorage pictures = db.pictureStorage;
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        pictures.saveTrainingPicture("tr-1", bitmap);
        pictures.saveTrackPicture("track-1", bitmap);
        pictures.saveUserPicture(42L, bitmap);
        String open = "";
        // Each entry of /proc/self/fd resolves to the file a descriptor of this process holds. Any
        // path ending in picture.jpg would be a picture left open.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().endsWith("picture.jpg")) open += fd.getCanonicalPath();
        assertEquals("", open);
        // The user picture file exists with content, so the closing did not leave an empty file.
        assertTrue(new File(pictures.getUserPicturePath(42L)).length() > 0);
    }

    @Test
    public void keepsUsers() {
        User user = new User();
        user.uuid = 42;
        user.email = "ann@example.org";
        user.name = "Ann ";
        user.password = "s3cret";
        SocialGroup circle = new SocialGroup();
        circle.groupId = "g1";
        circle.members = Arrays.asList(new UserRef());
        user.circles = Arrays.asList(circle);
        // as the user sync stores the server's user, and the profile editor saves it
        assertTrue(UserDao.insertUser(db.database, user, true, true));
        User read = db.getUser(42L, true, true);
        // The trailing space in the stored name is gone on reading, so the read-back value is
        // trimmed.
        assertEquals("ann@example.org Ann", read.email + " " + read.name);
        assertEquals("g1 1", read.circles.get(0).groupId + " " + read.circles.get(0).members.size());
        // toString() must not expose the password.
        assertFalse(read.toString().contains("s3cret"));
        // 30 years ago tomorrow: 29 until then
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        born.add(Calendar.DAY_OF_MONTH, 1);
        // Birthday text is year, month and day followed by six zeros. Calendar.MONTH counts from
        // 0, hence the + 1.
        read.birthday = String.format("%04d%02d%02d000000", born.get(Calendar.YEAR), born.get(Calendar.MONTH) + 1, born.get(Calendar.DAY_OF_MONTH));
        assertEquals(29, read.getAge());
        read.weight = 59;
        assertTrue(UserDao.updateUser(db.database, read, false));
        assertEquals(59, db.getUser(42L, false, false).weight);
        // A uuid with no row gives null rather than an empty user.
        assertNull(db.getUser(43L, false, false));
    }
}
