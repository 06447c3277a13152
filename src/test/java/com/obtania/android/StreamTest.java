/*
 * Tests the stream section of MainActivity with PeopleTest's signUp, logIn, training, main,
 * section and names helpers. Follow links are written straight into the server's follows set as
 * "from>to" uuid pairs, so each source filter has a known result. The second test holds the
 * server's monitor so the next-page request stays on the server while a local change is broadcast,
 * then checks that the list starts over from the first page.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import app.track.ui.StreamFragment;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StreamTest extends PeopleTest {
	/** G5: the stream lists the server's trainings, the source filter keeps followers' or followings' ones, a row opens the training. */
	@Test
	public void listsTrainingsBySource() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		User follower = signUp("Bruno", "cycling"), followed = signUp("Carla", "walking"), other = signUp("Dario", "running");
		// Bruno is linked as following me and me as following Carla; Dario has no link.
		server.follows.add(follower.uuid + ">" + me.uuid);
		server.follows.add(me.uuid + ">" + followed.uuid);
		training("t1", follower, "Bruno ride", "20261201080000");
		training("t2", followed, "Carla walk", "20261202080000");
		training("t3", other, "Dario run", "20261203080000");

		MainActivity main = main();
		StreamFragment stream = section(main, 3);
		// Unfiltered, the rows come newest first: Dario, Carla, Bruno.
		await(() -> names(stream.adapter).equals(List.of("Dario run", "Carla walk", "Bruno ride")));
		String[] sources = { "Bruno ride", "Carla walk" };
		// Source choice 1 keeps only Bruno's training (a follower) and choice 2 only Carla's (a
		// following); sources maps each choice to that name.
		for (int choice = 1; choice <= 2; choice++) {
			shadowOf(main).clickMenuItem(R.id.stream_source_menu_item);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			// Copied to a final local so the lambda can use it.
			String only = sources[choice - 1];
			await(() -> names(stream.adapter).equals(List.of(only)));
		}
		// The last filter left only Carla's training, so row 0 opens t2.
		stream.listView.performItemClick(null, 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(TrainingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("t2", ((Training) detail.getParcelableExtra("training")).uuid);

		// Recording asks for the location first, and the grant starts it
		stream.fab.performClick();
		// Without the location permission, the button first starts the permission request.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// 0 is PackageManager.PERMISSION_GRANTED.
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, null, new int[] {0});
		assertEquals(TrainingRecordingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** G5: a local change while the next page loads brings the stream back to its first page. */
	@Test
	public void localChangeWhileLoadingMoreReloadsTheFirstPage() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		// 40 trainings, t10 to t49; the index ends each timestamp, so Run 49 is the newest.
		for (int i = 10; i < 50; i++)
			training("t" + i, me, "Run " + i, "202612011000" + i);
		StreamFragment stream = section(main(), 3);
		// Waits up to about 5 s for the loader's first page.
		for (int i = 0; i < 500 && stream.mLoader.workouts.isEmpty(); i++)
			Thread.sleep(10);
		synchronized (server) {
			// the first page shown reaches the list's end; the next page is held at the server while a training is saved
			shadowOf(Looper.getMainLooper()).idle();
			// Polls until some thread's stack shows RestServer.handle, that is until the next-page
			// request has reached the server.
			for (int i = 0; i < 500 && Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.toString(t).contains("RestServer.handle")); i++)
				Thread.sleep(10);
			// The change is broadcast, and the looper idled, while that request is still held.
			app.sendBroadcast(new Intent("com.obtania.local.trainings.NEW"));
			shadowOf(Looper.getMainLooper()).idle();
		}
		await(() -> stream.loadMoreProgress.getVisibility() == View.GONE);
		// One string carries both checks: the count must equal one page and the first row must be
		// Run 49, so the held page was not appended.
		assertEquals(stream.mLoader.loadSize + " Run 49", stream.adapter.getCount() + " " + names(stream.adapter).get(0));
	}
}
