/*
 * Covers the people section (G4). Users are signed up on the fake server, and follow edges are
 * added as "follower>followed" strings. Section 4 of the main activity is opened, and the
 * recommendation list is awaited. The first test then opens a profile, goes through the user
 * search and recreates the tab's view. The second makes the first load fail by pointing the static
 * RestService.SERVER_URL at a bad path, restores it, and broadcasts a follow to trigger a new
 * load.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.social.follow.FollowReceiver;
import app.track.ui.*;
import com.obtania.android.net.RestService;
import com.obtania.android.user.User;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserDiscoveryTest extends PeopleTest {
	/** G4: recommended users come from the follow graph and open their profile; the search refuses short names and finds users by name. */
	@Test
	public void recommendsAndSearchesUsers() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		User followed = signUp("Bruno", "cycling"), secondLevel = signUp("Carla", "walking"), active = signUp("Dario", "running");
		signUp("Elena", "hiking");
		// Anna follows Bruno and Bruno follows Carla, so Carla is a second-level user for Anna.
		server.follows.add(me.uuid + ">" + followed.uuid);
		server.follows.add(followed.uuid + ">" + secondLevel.uuid);
		training("t1", active, "Tempo run", "20261201080000");

		MainActivity main = main();
		PeopleFragment people = section(main, 4);
		// Anna herself and Bruno, whom she already follows, are absent. Carla, Dario (who has a
		// training) and Elena are expected in this order.
		await(() -> names(people.usersFragment.adapter).equals(List.of("Carla Rossi", "Dario Rossi", "Elena Rossi")));
		// Position 0 is Carla, so the started profile must carry secondLevel as its "user" extra.
		people.usersFragment.recommendationList.performItemClick(null, 0, 0);
		assertEquals(secondLevel.uuid, ((User) shadowOf(main).getNextStartedActivity().getParcelableExtra("user")).uuid);

		shadowOf(main).clickMenuItem(R.id.users_composite_search);
		Intent searchIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(UsersSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
		UsersSearchActivity search = Robolectric.buildActivity(UsersSearchActivity.class, searchIntent).setup().get();
		UserSearchFragment form = (UserSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Text typed before loading ends could be lost, so the test waits for the progress view to
		// be gone.
		await(() -> form.loadingProgress.getVisibility() == View.GONE);
		form.searchField.setText("da");
		// Two letters are refused with a toast and no search; three letters, "dar", find Dario
		// alone.
		form.searchButton.performClick();
		assertEquals("At least 3 chars", ShadowToast.getTextOfLatestToast());
		form.searchField.setText("dar");
		form.searchButton.performClick();
		await(() -> names(form.adapter).equals(List.of("Dario Rossi")));
		form.list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(active.uuid, ((User) detail.getParcelableExtra("user")).uuid);

		// The people tab's view made again on the same fragment keeps its single page
		main.getSupportFragmentManager().beginTransaction().detach(people).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(people).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, people.pagerAdapter.getCount());
	}

	/** G4: a follow made while the recommendations could not load brings a new load, not a crash. */
	@Test
	public void reloadsAfterAFollowOnAFailedLoad() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		User followed = signUp("Bruno", "cycling");
		signUp("Carla", "walking");
		String url = RestService.SERVER_URL;
		// Appending "down/" makes every request of the people load fail until the URL is restored
		// below, before the follow.
		RestService.SERVER_URL = url + "down/";
		PeopleFragment people = section(main(), 4);
		await(() -> people.usersFragment.retryButton != null && people.usersFragment.retryButton.getVisibility() == View.VISIBLE);
		RestService.SERVER_URL = url;
		server.follows.add(me.uuid + ">" + followed.uuid);
		// After the follow, Bruno is no longer recommended, so the reload is shown by Carla being
		// the only entry left.
		app.sendBroadcast(FollowReceiver.buildIntent(me, followed, 0));
		await(() -> names(people.usersFragment.adapter).equals(List.of("Carla Rossi")));
	}
}
