package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.obtania.android.track.Training;
import com.obtania.android.user.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.track.ui.StreamFragment;

public class StreamTest extends PeopleTest {

	/** G5: the stream lists the server's trainings, the source filter keeps followers' or followings' ones, a row opens the training. */
	@Test
	public void listsTrainingsBySource() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		User follower = signUp("Bruno", "cycling"), followed = signUp("Carla", "walking"), other = signUp("Dario", "running");
		server.follows.add(follower.uuid + ">" + me.uuid);
		server.follows.add(me.uuid + ">" + followed.uuid);
		training("t1", follower, "Bruno ride", "20261201080000");
		training("t2", followed, "Carla walk", "20261202080000");
		training("t3", other, "Dario run", "20261203080000");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
		main.getSupportFragmentManager().executePendingTransactions();
		StreamFragment stream = (StreamFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		await(() -> names(stream).equals(List.of("Dario run", "Carla walk", "Bruno ride")));

		String[] sources = { "Bruno ride", "Carla walk" };
		for (int choice = 1; choice <= 2; choice++) {
			shadowOf(main).clickMenuItem(R.id.stream_source_menu_item);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			String only = sources[choice - 1];
			await(() -> names(stream).equals(List.of(only)));
		}
		stream.listView.performItemClick(null, 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(TrainingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("t2", ((Training) detail.getParcelableExtra("training")).uuid);
	}

	private static List<String> names(StreamFragment stream) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; stream.adapter != null && i < stream.adapter.getCount(); i++)
			names.add(((Training) stream.adapter.getItem(i)).name);
		return names;
	}
}
