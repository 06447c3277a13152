package com.obtania.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.obtania.android.user.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.track.ui.FollowersListFragment;
import app.track.ui.ProfileFragment;

public class FollowListsTest extends PeopleTest {

	/** G3: the own profile's followings and followers come from the server, follows made elsewhere update them, and a restored profile keeps each tab. */
	@Test
	public void listsLoadAndFollowBroadcastsUpdateThem() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		User follower = signUp("Bruno", "cycling"), followed = signUp("Carla", "walking"), other = signUp("Dario", "running");
		server.follows.add(follower.uuid + ">" + me.uuid);
		server.follows.add(me.uuid + ">" + followed.uuid);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
		drawer.performItemClick(null, 0, 0);
		ProfileFragment profile = profile(main.get());
		await(() -> names(profile.followingsFragment).equals(List.of("Carla Rossi"))
				&& names(profile.followersFragment).equals(List.of("Bruno Rossi")));

		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent(app, UserDetailActivity.class).putExtra("user", other)).setup().get();
		Button follow = detail.detailFragment.profileInfoFragment.followButton;
		follow.performClick();
		await(() -> names(profile.followingsFragment).equals(List.of("Carla Rossi", "Dario Rossi")));
		follow.performClick();
		await(() -> names(profile.followingsFragment).equals(List.of("Carla Rossi")));

		Bundle state = new Bundle();
		main.saveInstanceState(state).pause().stop().destroy();
		ProfileFragment restored = profile(Robolectric.buildActivity(MainActivity.class).setup(state).get());
		await(() -> names(restored.followersFragment).equals(List.of("Bruno Rossi"))
				&& names(restored.followingsFragment).equals(List.of("Carla Rossi")));
	}

	private static ProfileFragment profile(MainActivity activity) {
		activity.getSupportFragmentManager().executePendingTransactions();
		return (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static List<String> names(FollowersListFragment list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.adapter != null && i < list.adapter.getCount(); i++)
			names.add(list.adapter.getItem(i).getFullName());
		return names;
	}
}
