/*
 * Checks user profile sync. A local edit and a picture must reach the server and come back after a
 * fresh install. When both sides were edited after the last sync, the server's edit must win, even
 * though the local edit is later. A city name with letters outside Latin-1 must reach the server
 * unchanged. editAfterSync logs in, syncs, then writes an edit with a given lastEdit straight into
 * the local user row.
 */
package com.obtania.android.net;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import app.local.storage.*;
import app.util.DateUtils;
import com.obtania.android.ServerTest;
import com.obtania.android.user.User;
import java.util.function.Consumer;
import org.junit.Test;

public class UserSyncTest extends ServerTest {
	@Test
	public void profileAndPictureReachTheServerAndComeDownOnAFreshInstall() throws Exception {
		login("ann@x.org");
		assertEquals(1, sync());
		LocalDatabase db = LocalDatabase.getInstance(app);
		User user = db.getUser(1L, false, false);
		// The edit times are whole-second strings, so the pause keeps the new lastEdit from
		// equalling the one from the sync above.
		Thread.sleep(1000);
		user.city = "Turin";
		user.lastEdit = DateUtils.nowString();
		// The edit goes straight to the row through UserDao, with lastEdit already set, so the
		// sync sees it as a local change.
		UserDao.updateUser(db.database, user, false);
		new PictureStorage().saveUserPicture(1L, Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
		assertEquals(1, sync());
		assertEquals("Turin", server.users.get(1L).get("City").getAsString());
		assertTrue(server.pictures.containsKey("users/1"));

		freshInstall();
		login("ann@x.org");
		assertEquals(1, sync());
		assertEquals("Turin", LocalDatabase.getInstance(app).getUser(1L, false, false).city);
		assertNotNull(new PictureStorage().getUserPicturePath(1L));
	}

	@Test
	public void aServerEditSinceTheLastSyncWinsOverALaterLocalEdit() throws Exception {
		// both edits come after the last sync, the local one last
		LocalDatabase db = editAfterSync("20990101000001", user -> user.surname = "Ross");
		// The server's edit is one second earlier than the local one (…000000 vs …000001), yet
		// both sides must end with "Rome".
		server.users.get(1L).addProperty("City", "Rome");
		server.users.get(1L).addProperty("Lastedit", "20990101000000");
		assertEquals(1, sync());
		assertEquals("Rome", server.users.get(1L).get("City").getAsString());
		assertEquals("Rome", db.getUser(1L, false, false).city);
	}

	@Test
	public void lettersOutsideLatin1ReachTheServer() throws Exception {
		// "Ł" and "ź" fall outside Latin-1; "ó" falls inside it. The server must store the whole
		// string unchanged.
		editAfterSync("20990101000000", user -> user.city = "\u0141\u00f3d\u017a");
		assertEquals(1, sync());
		assertEquals("\u0141\u00f3d\u017a", server.users.get(1L).get("City").getAsString());
	}

	/** Logs in and syncs, then edits the user's local row with that last edit. */
	LocalDatabase editAfterSync(String lastEdit, Consumer<User> edit) throws Exception {
		login("ann@x.org");
		assertEquals(1, sync());
		LocalDatabase db = LocalDatabase.getInstance(app);
		User user = db.getUser(1L, false, false);
		edit.accept(user);
		user.lastEdit = lastEdit;
		UserDao.updateUser(db.database, user, false);
		return db;
	}
}
