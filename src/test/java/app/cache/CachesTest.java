/*
 * Robolectric tests that the track/training cache and the user stats cache load from their backing
 * store on the first read. After that they answer from memory, even once that store has been
 * cleared.
 */
package app.cache;

import static org.junit.Assert.*;

import com.obtania.android.MainApp;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;
import com.obtania.android.user.UserStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import app.local.storage.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class CachesTest {

    @Test
    public void trackCacheKeepsWhatTheDatabaseGave() {
        MainApp app = Fixtures.app();
        Training training = Fixtures.training("20240108100000", 2, 0);
        Track track = new Track();
        track.uuid = "track-c";
        app.storage.insertTraining(training, true, true);
        app.storage.insertTrack(track, false, false);

        // The first lookups read the rows just inserted, and the cache keeps the objects it
        // returns.
        TrackCache cache = app.getCacheManager().trackCache;
        Training cached = cache.getTraining(training.uuid);
        Track cachedTrack = cache.getTrack("track-c");
        assertEquals(training.name, cached.name);
        // later lookups come from memory, even once the rows are gone
        app.storage.deleteTraining(training.uuid);
        app.storage.deleteTrack("track-c");
        // assertSame rather than assertEquals: the cache must return the very same instance, which
        // shows the deleted rows were not read again.
        assertSame(cached, cache.getTraining(training.uuid));
        assertSame(cachedTrack, cache.getTrack("track-c"));
        assertNull(cache.getTrack("track-x"));
        // what the training loader puts is what the detail screens read
        Training loaded = Fixtures.training("20240109100000", 2, 0);
        cache.putTraining(loaded);
        assertSame(loaded, cache.getTraining(loaded.uuid));
    }

    @Test
    public void userStatsComeFromTheFileThenFromMemory() throws Exception {
        UserStatsCache cache = Fixtures.app().getCacheManager().statsCache;
        UserStats stats = new UserStats();
        stats.referenceYear = 2024;
        stats.history = new ArrayList<UserStats>();
        // The file for id 42 is written by hand with Java serialization before the first lookup,
        // so the cache has to read it from disk.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache.fileCache.getFile("42")));
        out.writeObject(stats);
        out.close();

        UserStats read = cache.getUserStats(42L);
        assertEquals(2024, read.referenceYear);
        cache.fileCache.getFile("42").delete();
        // Deleting the file and still getting the same instance shows the second lookup never
        // touched disk.
        assertSame(read, cache.getUserStats(42L));
    }
}
