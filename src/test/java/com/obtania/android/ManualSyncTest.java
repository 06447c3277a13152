/*
 * Drives the sync menu of MainActivity against the test server. A logged-in sync shows the success
 * toast and a badge count of 0. Once the server drops its tokens, the next sync opens
 * LoginActivity with the forced flag set. Other tests check the sync receiver's permission level
 * and where the badge draws its count.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.content.pm.PermissionInfo;
import app.chart.RefreshBadgeDrawable;
import com.obtania.android.service.MainSyncService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class ManualSyncTest extends ServerTest {
	/** Clicks the sync menu and runs the service it starts. */
	static void sync(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_sync);
		// Services started by the click are skipped until MainSyncService is reached. That service
		// is then built and run here, because a started service intent is only recorded, not run.
		Intent service;
		while (!(service = shadowOf(activity).getNextStartedService()).getComponent().getClassName().equals(MainSyncService.class.getName()))
			;
		Robolectric.buildService(MainSyncService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void syncShowsSuccessAndBadgeThenAsksLoginWhenRevoked() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		login("ann@x.org");
		sync(activity);
		// The toast comes from the service's work, so the check waits until one exists.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.sync_dialog_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((RefreshBadgeDrawable) activity.syncMenuItem.getIcon()).count);

		// With the server's tokens gone, the stored login no longer holds, and the sync must
		// answer with a forced login.
		server.tokens.clear();
		// Drops the activities started so far, so the peek below sees only what the second sync
		// opens.
		shadowOf(activity).clearNextStartedActivities();
		sync(activity);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("logged_forced", false));
	}

	@Test
	public void syncResultsAreTakenOnlyFromTheAppItself() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the host does not check a sender's permission: the receiver asks for one that only apps signed alike hold
		String permission = shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver == activity.syncReceiver).findFirst().get().broadcastPermission;
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager().getPermissionInfo(permission, 0).protectionLevel);
	}

	/** The badge's count is drawn inside the icon, for a small count and for "9+". */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void badgeCountIsDrawnInsideTheIcon() {
		for (int count : new int[] {3, 12}) {
			float[] top = {-1, -1};
			// The Canvas subclass records the text position instead of drawing. top[0] is the
			// baseline plus the negative ascent, which is the top of the glyphs; top[1] is the
			// baseline.
			new RefreshBadgeDrawable(app, count).draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					top[0] = y + paint.ascent();
					top[1] = y;
				}
			});
			// Both values must lie inside the 96-pixel bitmap. If no text was drawn, top[0] stays
			// -1 and the check fails.
			assertTrue(top[0] >= 0 && top[1] <= 96);
		}
	}
}
