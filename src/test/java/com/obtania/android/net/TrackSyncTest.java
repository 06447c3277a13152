/*
 * Tests a full track sync round trip against the fake server. It uploads two local tracks: one
 * new, and one whose uuid the server already holds for another user. It checks the points, notes
 * and picture on the server, and checks that the clashing track was stored again under a new uuid.
 * After a fresh install and login, the sync must bring the track back with its points, note and
 * picture. Finally, a local delete plus a deletion entry in preferences must remove the track from
 * the server. Every sync here is expected to return 1.
 */
package com.obtania.android.net;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import app.local.storage.*;
import app.util.DateUtils;
import com.google.gson.JsonObject;
import com.obtania.android.ServerTest;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.*;
import java.util.*;
import org.junit.Test;

public class TrackSyncTest extends ServerTest {
	/**
	 * Builds an in-memory track owned by user 1, with two points and one note "Bend" whose uuid is
	 * the track uuid plus "-note".
	 */
	static Track track(String uuid, String name) {
		Track track = new Track();
		track.uuid = uuid;
		track.name = name;
		track.date = track.lastEdit = DateUtils.nowString();
		track.userUuid = 1;
		track.access = new Mode(1);
		track.points = new ArrayList<>();
		for (int p = 1; p <= 2; p++) {
			TrackPoint point = new TrackPoint();
			point.progressive = p;
			point.latitude = 45 + p / 1000f;
			track.points.add(point);
		}
		TrackNote note = new TrackNote();
		note.uuid = uuid + "-note";
		note.trackUuid = uuid;
		note.name = "Bend";
		note.date = note.lastEdit = track.date;
		track.notes = new ArrayList<>(List.of(note));
		return track;
	}

	@Test
	public void trackReachesTheServerComesDownAndIsDeletedRemotely() throws Exception {
		login("ann@x.org");
		server.signup(Map.of("email", "bob@x.org", "password", "pw"));
		JsonObject taken = new JsonObject();
		taken.addProperty("Uuid", "taken");
		taken.addProperty("Useruuid", 2);
		// "taken" already exists on the server, owned by user 2, so Anna's local "taken" track
		// cannot be uploaded under that uuid.
		server.tracks.put("taken", taken);
		assertEquals(1, sync());
		LocalDatabase db = LocalDatabase.getInstance(app);
		db.insertTrack(track("k1", "Hill"), true, true);
		db.insertTrack(track("taken", "Clash"), true, true);
		new PictureStorage().saveTrackPicture("k1", Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
		assertEquals(1, sync());
		assertEquals("Hill", server.tracks.get("k1").get("Name").getAsString());
		assertEquals(2, server.trackPoints.get("k1").size());
		assertNotNull(server.notes.get("k1").get("k1-note"));
		assertNotNull(server.pictures.get("tracks/k1"));
		// a 403 on a track never uploaded gives it a new uuid
		assertNull(db.getTrack("taken", false, false));
		// The clash track is found by its name, since its uuid is no longer "taken"; the server
		// must now hold it as Anna's (user 1).
		String renamed = db.getUserTracks(1, false, false).stream().filter(t -> t.name.equals("Clash")).findFirst().get().uuid;
		assertEquals(1, server.tracks.get(renamed).get("Useruuid").getAsLong());

		// After the reinstall, the local database holds nothing, so everything checked below came
		// from the server.
		freshInstall();
		login("ann@x.org");
		assertEquals(1, sync());
		Track down = db.getTrack("k1", true, true);
		assertEquals(2, down.points.size());
		assertEquals("Bend", down.notes.get(0).name);
		assertNotNull(new PictureStorage().getTrackPicturePath("k1"));

		db.deleteTrack("k1");
		// The sync reads this "TracksDeleted=k1" entry to delete k1 on the server; the local
		// delete alone is not what is checked.
		app.getSharedPreferences("AuxInformations", 0).edit().putInt("TracksDeleted=k1", 2).commit();
		assertEquals(1, sync());
		assertFalse(server.tracks.containsKey("k1"));
	}
}
