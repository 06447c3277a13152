package com.obtania.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.RestService;
import com.obtania.android.track.*;
import com.obtania.android.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.local.storage.LocalDatabase;
import app.social.Visibility;
import app.track.ui.TrackCompositeFragment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import server.RestServer;

/** The track tests' shared steps: log in, store tracks as the app does, open screens, wait on background work. */
public class TrackData {

    public static MainApp app() {
        return (MainApp) MainApp.instance;
    }

    public static LocalDatabase db() {
        return LocalDatabase.getInstance(app());
    }

    /** Stores the session as the login screen does (token "token" + id) and sets the app's user. */
    public static void login(long id) {
        // Each test gets a new application, but the database singleton outlives it: reopen it on this one
        LocalDatabase.instance = null;
        (app().storage = db()).open();
        app().getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", id)
                .putString("LoggedUserToken", "token" + id).commit();
        User user = new User();
        user.uuid = id;
        app().setUser(user);
        app().recoverTrainings();
    }

    public static Track store(String name, String date, long owner) {
        Track t = build(name, date, owner);
        db().insertTrack(t, true, true);
        t.points = null;
        return t;
    }

    /** A 1.5 km track of three points climbing 10 m each. */
    public static Track build(String name, String date, long owner) {
        Track t = new Track();
        t.uuid = UUID.randomUUID().toString();
        t.name = name;
        t.date = t.lastEdit = date;
        t.userUuid = owner;
        t.access = new Mode(1);
        t.visibility = Visibility.copy(Visibility.EVERYONE);
        t.difficulty = 2;
        t.length = 1500;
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

    /** Points the app at a new stand-in server that knows users 1..users by their tokens. */
    public static RestServer server(int users) throws IOException {
        RestServer server = new RestServer(0);
        RestService.SERVER_URL = server.url();
        for (long id = 1; id <= users; id++) {
            JsonObject user = new JsonObject();
            user.addProperty("Uuid", id);
            server.users.put(id, user);
            server.tokens.put("token" + id, id);
        }
        return server;
    }

    public static TrackDetailActivity detail(Track track) {
        return Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(app(), TrackDetailActivity.class).putExtra("track", track)).setup().get();
    }

    /** The main screen on the drawer's tracks section. */
    public static TrackCompositeFragment tracksTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.drawerList).performItemClick(2);
        idle();
        return (TrackCompositeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
