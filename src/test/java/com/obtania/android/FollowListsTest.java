/*
 * Runs the own profile's follow lists against the test server through PeopleTest's helpers.
 * Follows are seeded as "follower>followed" uuid strings, and await() polls the adapters' names
 * until they match. The same ProfileFragment is watched while a separate UserDetailActivity's
 * follow button is clicked twice. Finally the activity is saved, destroyed and rebuilt from the
 * Bundle to check that the restored fragment reloads both lists.
 */
package com.obtania.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import app.track.ui.ProfileFragment;
import com.obtania.android.user.User;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FollowListsTest extends PeopleTest {
	/** G3: the own profile's followings and followers come from the server, a followed user opened from the list shows Unfollow after the follow check, follows made elsewhere update them, and a restored profile keeps each tab. */
	@Test
	public void listsLoadAndFollowBroadcastsUpdateThem() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		User follower = signUp("Bruno", "cycling"), followed = signUp("Carla", "walking"), other = signUp("Dario", "running");
		// The first entry makes the second user follow the logged-in one, and the next makes the
		// logged-in user follow the third.
		server.follows.add(follower.uuid + ">" + me.uuid);
		server.follows.add(me.uuid + ">" + followed.uuid);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Section 0 is the profile, the first drawer item.
		ProfileFragment profile = section(main.get(), 0);
		await(() -> names(profile.followingsFragment.adapter).equals(List.of("Carla Rossi")) && names(profile.followersFragment.adapter).equals(List.of("Bruno Rossi")));
		// Position 0 is the only following. No row view is needed for the click.
		profile.followingsFragment.listView.performItemClick(null, 0, 0);
		// The intent the list started is used to build the detail activity, as the system would.
		UserDetailActivity carla = Robolectric.buildActivity(UserDetailActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// Waits for the data fragment's state to reach 5 and for the follow button to read the
		// unfollow label.
		await(() -> carla.dataFragment.state == 5 && carla.detailFragment.profileInfoFragment.followButton.getText().toString().equals(app.getString(R.string.profile_unfollow_button)));

		// The fourth user is passed in the "user" extra, and only its follow button is kept.
		Button follow = Robolectric.buildActivity(UserDetailActivity.class, new Intent(app, UserDetailActivity.class).putExtra("user", other)).setup().get()
				.detailFragment.profileInfoFragment.followButton;
		// The first click follows the fourth user, so the profile's followings grow to two; the
		// second click takes them back to one.
		follow.performClick();
		await(() -> names(profile.followingsFragment.adapter).equals(List.of("Carla Rossi", "Dario Rossi")));
		follow.performClick();
		await(() -> names(profile.followingsFragment.adapter).equals(List.of("Carla Rossi")));

		Bundle state = new Bundle();
		// saveInstanceState runs before the teardown, so the Bundle holds the fragment state the
		// rebuilt activity restores.
		main.saveInstanceState(state).pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		// Pending transactions are run so the restored ProfileFragment is in content_frame before
		// it is looked up.
		again.getSupportFragmentManager().executePendingTransactions();
		ProfileFragment restored = (ProfileFragment) again.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		await(() -> names(restored.followersFragment.adapter).equals(List.of("Bruno Rossi")) && names(restored.followingsFragment.adapter).equals(List.of("Carla Rossi")));
	}
}
