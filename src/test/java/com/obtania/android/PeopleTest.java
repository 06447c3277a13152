package com.obtania.android;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obtania.android.user.User;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import app.local.storage.UserDao;

/** Users signed up on the stand-in server, and the app logged in as one of them as login and sync leave it. */
public abstract class PeopleTest extends ServerTest {
	protected final MainApp app = (MainApp) RuntimeEnvironment.getApplication();

	protected User signUp(String name, String sport) {
		JsonObject token = (JsonObject) server.signup(Map.of("email", name + "@x.org", "password", "pw",
				"name", name, "surname", "Rossi", "sport", sport));
		return new Gson().fromJson(server.users.get(token.get("Useruuid").getAsLong()), User.class);
	}

	protected User logIn(User user) {
		app.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", user.uuid)
				.putString("LoggedUserToken", server.token(user.uuid).get("Token").getAsString())
				.putString("LoggedUserEmail", user.email).commit();
		UserDao.insertUser(app.storage.database, user, false, false);
		app.setUser(user);
		app.recoverTrainings();
		return user;
	}

	protected void training(String uuid, User author, String name, String date) {
		server.trainings.put(uuid, new Gson().fromJson("{\"Uuid\":\"" + uuid + "\",\"Authoruuid\":" + author.uuid + ",\"Name\":\""
				+ name + "\",\"Date\":\"" + date + "\",\"Mode\":1,\"Totallength\":5000,\"Totaltime\":1800000}", JsonObject.class));
	}
}
