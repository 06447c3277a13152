/*
 * Prepares users for the people tests. signUp registers a user on the server and reads the stored
 * JSON back as a User. logIn makes the app treat that user as logged in, and training adds a
 * workout on the server. section, main and names open screens and read their lists. logIn needs
 * the e-mail that signUp gave the server, so signUp comes first.
 */
package com.obtania.android;

import android.support.v4.app.Fragment;
import android.widget.*;
import app.local.storage.*;
import com.google.gson.*;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;
import java.util.*;
import org.robolectric.Robolectric;

/** Users signed up on the stand-in server, the app logged in as one of them as login and sync leave it, and the screens' lists. */
public abstract class PeopleTest extends ServerTest {
	protected MainApp mainApp() {
		return (MainApp) app;
	}

	protected User signUp(String name, String sport) {
		// The e-mail is built from the name, so two users with the same name get the same e-mail.
		JsonObject token = (JsonObject) server.signup(Map.of("email", name + "@x.org", "password", "pw", "name", name, "surname", "Rossi", "sport", sport));
		// The signup answer carries the new id under Useruuid, and that id looks up the user's
		// JSON in the server's users map.
		return new Gson().fromJson(server.users.get(token.get("Useruuid").getAsLong()), User.class);
	}

	protected User logIn(User user) {
		login(user.email);
		// Besides the server login, the user is written to the local database and made the app's
		// current user, and then the recovery runs.
		UserDao.insertUser(LocalDatabase.getInstance(app).database, user, false, false);
		mainApp().setUser(user);
		mainApp().recoverTrainings();
		return user;
	}

	protected void training(String uuid, User author, String name, String date) {
		// The values are pasted unescaped into single-quoted lenient JSON, so they must not
		// contain a quote.
		server.trainings.put(uuid, new Gson().fromJson("{Uuid:'" + uuid + "',Authoruuid:" + author.uuid + ",Name:'" + name + "',Date:'" + date
				+ "',Mode:1,Totallength:5000,Totaltime:1800000}", JsonObject.class));
	}

	/** MainActivity with the drawer section at position chosen, and that section's fragment. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T section(MainActivity main, int position) {
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		// Runs the fragment change that the click queued, so the content frame holds the new
		// section.
		main.getSupportFragmentManager().executePendingTransactions();
		return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The rows of a user or workout list: full names or training names. */
	protected static List<String> names(Adapter adapter) {
		List<String> names = new ArrayList<String>();
		// A null adapter gives an empty list, and any item that is not a User is cast to Training.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(adapter.getItem(i) instanceof User ? ((User) adapter.getItem(i)).getFullName() : ((Training) adapter.getItem(i)).name);
		return names;
	}

}
