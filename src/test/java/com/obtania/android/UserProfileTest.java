/*
 * Tests another user's profile screen (G2). It opens on a user Anna already follows and waits for
 * the follow button to show the unfollow label. It recreates the activity and checks that only one
 * ProfileFragment exists, then toggles the follow twice against the server's follow set. It opens
 * the workouts list, fresh and after a saved-state rebuild, and then the picture. A second test
 * adds a FollowFragment to a host activity that is itself a FollowListener and checks that the
 * fragment reaches resumed.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import app.track.ui.*;
import com.obtania.android.user.User;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UserProfileTest extends PeopleTest {
	/** G2: another user's profile checks the follow state on open (also recreated), follows and unfollows on the server, opens their workouts (also restored) and picture. */
	@Test
	public void followsAndOpensWorkoutsAndPicture() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		User other = signUp("Bruno", "cycling");
		// Because this edge exists before the screen opens, the first label awaited is the
		// unfollow one.
		server.follows.add(me.uuid + ">" + other.uuid);
		training("t1", other, "Hill repeats", "20261201080000");
		// Anna's own training is stored too, so the workouts list must show only Bruno's "Hill
		// repeats".
		training("t2", me, "Easy jog", "20261202080000");
		other.active = true;
		// Set before the intent is built, so the picture URL below ends with this value as its
		// query.
		other.lastImageEdit = "20261201090000";

		ActivityController<UserDetailActivity> screen = Robolectric.buildActivity(UserDetailActivity.class, new Intent(app, UserDetailActivity.class).putExtra("user", other)).setup();
		String followLabel = app.getString(R.string.profile_follow_button), unfollowLabel = app.getString(R.string.profile_unfollow_button);
		await(() -> screen.get().detailFragment.profileInfoFragment.followButton.getText().toString().equals(unfollowLabel));
		screen.recreate();
		UserDetailActivity activity = screen.get();
		// After recreate, exactly one ProfileFragment must exist; a second one added on the
		// rebuild would fail here.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProfileFragment).count());
		ProfileInfoFragment header = activity.detailFragment.profileInfoFragment;
		Button follow = header.followButton;
		await(() -> follow.getText().toString().equals(unfollowLabel));
		assertEquals("Bruno Rossi", header.nameText.getText().toString());
		// Each click is checked both on the label and in server.follows: the first removes the
		// edge, the second puts it back.
		follow.performClick();
		await(() -> follow.getText().toString().equals(followLabel));
		assertFalse(server.follows.contains(me.uuid + ">" + other.uuid));
		follow.performClick();
		await(() -> follow.getText().toString().equals(unfollowLabel));
		assertTrue(server.follows.contains(me.uuid + ">" + other.uuid));

		header.workoutsButton.performClick();
		Intent workouts = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserWorkoutsActivity.class.getName(), workouts.getComponent().getClassName());
		ActivityController<UserWorkoutsActivity> list = Robolectric.buildActivity(UserWorkoutsActivity.class, workouts).setup();
		// Pass 0 checks the freshly built list; pass 1 checks the one rebuilt from the saved
		// Bundle.
		for (int restored = 0; restored < 2; restored++) {
			TrainingListFragment trainings = (TrainingListFragment) list.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
			await(() -> names(trainings.adapter).equals(List.of("Hill repeats")));
			Bundle state = new Bundle();
			// The state is saved before the activity is torn down, and the next controller is set
			// up from that Bundle.
			list.saveInstanceState(state).pause().stop().destroy();
			list = Robolectric.buildActivity(UserWorkoutsActivity.class, workouts).setup(state);
		}

		header.registryImage.performClick();
		Intent picture = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), picture.getComponent().getClassName());
		// The expected URL is the server URL, then data/users/<uuid>/pictures/picture.jpg, then
		// "?" and lastImageEdit.
		assertEquals(server.url() + "data/users/" + other.uuid + "/pictures/picture.jpg?20261201090000", picture.getStringExtra("imageURI"));
	}

	/** A host activity that is a FollowListener itself, stored on attach, is not cast when the follow state is replayed on resume. */
	@Test
	public void followStateSkipsActivityListener() {
		FollowFragment follow = new FollowFragment();
		follow.targetUser = new User();
		follow.state = 6;
		// The fragment is added without a container. The only assertion is that it reached
		// resumed, so any exception thrown while it starts fails the test.
		FollowHost host = Robolectric.buildActivity(FollowHost.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(follow, FollowFragment.TAG).commitNow();
		assertTrue(follow.isResumed());
	}

	/**
	 * Empty on purpose: being a FollowListener is all this host needs to have.
	 */
	public static class FollowHost extends FragmentActivity implements FollowFragment.FollowListener {
	}
}
