package com.obtania.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.user.User;

import com.google.gson.JsonObject;
import com.obtania.android.net.RestService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.local.storage.LocalDatabase;
import app.social.Visibility;
import server.RestServer;

/** Track tests' shared steps: log a user in, store a track with points as the app does, wait on background work. */
public class TrackData {

    public static MainApp app() {
        return (MainApp) MainApp.instance;
    }

    public static User login(long id) {
        app().getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", id)
                .putString("LoggedUserEmail", "u" + id + "@x.org").putString("LoggedUserToken", "token" + id).commit();
        User user = new User();
        user.uuid = id;
        user.email = "u" + id + "@x.org";
        app().setUser(user);
        app().recoverTrainings();
        return user;
    }

    /** A track of three points climbing 10 m each, stored with its points. */
    public static Track store(String name, String date, long owner) {
        Track t = build(name, date, owner);
        LocalDatabase.getInstance(app()).insertTrack(t, true, true);
        t.points = null;
        return t;
    }

    public static Track build(String name, String date, long owner) {
        Track t = new Track();
        t.uuid = UUID.randomUUID().toString();
        t.name = name;
        t.date = date;
        t.lastEdit = date;
        t.userUuid = owner;
        t.access = new Mode(1);
        t.visibility = Visibility.copy(Visibility.EVERYONE);
        t.difficulty = 2;
        t.length = 1500;
        t.maxAltitude = 120;
        t.minAltitude = 100;
        t.latitude = 45f;
        t.longitude = 9f;
        t.points = new ArrayList<TrackPoint>();
        for (int i = 0; i < 3; i++) {
            TrackPoint p = new TrackPoint();
            p.progressive = i + 1;
            p.latitude = 45f + i / 1000f;
            p.longitude = 9f;
            p.altitude = 100 + 10 * i;
            t.points.add(p);
        }
        return t;
    }

    /** Points the app at a new stand-in server that knows users 1..users, each logged in with token "token" + id. */
    public static RestServer server(int users) throws IOException {
        RestServer server = new RestServer(0);
        RestService.SERVER_URL = server.url();
        for (long id = 1; id <= users; id++) {
            JsonObject user = new JsonObject();
            user.addProperty("Uuid", id);
            user.addProperty("Email", "u" + id + "@x.org");
            user.addProperty("Name", "U" + id);
            server.users.put(id, user);
            server.tokens.put("token" + id, id);
        }
        return server;
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
