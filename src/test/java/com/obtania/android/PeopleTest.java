package com.obtania.android;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obtania.android.user.User;

import java.util.Map;

import app.local.storage.LocalDatabase;
import app.local.storage.UserDao;

/** Users signed up on the stand-in server, and the app logged in as one of them as login and sync leave it. */
public abstract class PeopleTest extends ServerTest {

	protected MainApp mainApp() {
		return (MainApp) app;
	}

	protected User signUp(String name, String sport) {
		JsonObject token = (JsonObject) server.signup(Map.of("email", name + "@x.org", "password", "pw",
				"name", name, "surname", "Rossi", "sport", sport));
		return new Gson().fromJson(server.users.get(token.get("Useruuid").getAsLong()), User.class);
	}

	protected User logIn(User user) {
		login(user.email);
		UserDao.insertUser(LocalDatabase.getInstance(app).database, user, false, false);
		mainApp().setUser(user);
		mainApp().recoverTrainings();
		return user;
	}

	protected void training(String uuid, User author, String name, String date) {
		server.trainings.put(uuid, new Gson().fromJson("{\"Uuid\":\"" + uuid + "\",\"Authoruuid\":" + author.uuid + ",\"Name\":\""
				+ name + "\",\"Date\":\"" + date + "\",\"Mode\":1,\"Totallength\":5000,\"Totaltime\":1800000}", JsonObject.class));
	}
}
