package com.obtania.android.net;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import app.local.storage.*;
import app.util.DateUtils;
import com.obtania.android.ServerTest;
import com.obtania.android.user.User;
import org.junit.Test;

public class UserSyncTest extends ServerTest {
	@Test
	public void profileAndPictureReachTheServerAndComeDownOnAFreshInstall() throws Exception {
		login("ann@x.org");
		assertEquals(1, sync());
		LocalDatabase db = LocalDatabase.getInstance(app);
		User user = db.getUser(1L, false, false);
		Thread.sleep(1000);
		user.city = "Turin";
		user.lastEdit = DateUtils.nowString();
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
}
