/*
 * Shared base for the track screen tests. Before each test it logs in through the inherited login,
 * then gives the app a current user whose uuid is read back from the session store, so screens
 * open as they would after a login and sync. The static helpers build tracks with a fixed shape
 * and insert them into the local database. They also launch the track detail, or the main screen
 * on its tracks section. idle() runs everything queued on the main looper, so posted work has
 * finished before a test asserts; confirm() presses the positive button of the newest alert dialog
 * and then idles.
 */
package com.obtania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.*;
import com.obtania.android.user.User;
import app.session.SessionStore;

import java.util.ArrayList;
import java.util.UUID;

import app.local.storage.LocalDatabase;
import app.social.Visibility;
import app.track.ui.TrackCompositeFragment;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The track screens' tests: the app logged in as user 1 of the stand-in server, tracks stored as the app stores them. */
public abstract class TrackTest extends ServerTest {

    /**
     * Runs before every test of each subclass; a test that needs another account calls loginAs
     * again, which replaces this user.
     */
    @Before
    public void loginAnn() {
        loginAs("ann@x.org");
    }

    /** Logs in as the login screen does, and sets the app's user as the sync does. */
    public void loginAs(String email) {
        login(email);
        User user = new User();
        // The uuid can only be read after login(email) has stored the session, so these two lines
        // must stay in this order.
        user.uuid = new SessionStore(app).getUserId();
        app().setUser(user);
        app().recoveryState = 2;
    }

    static MainApp app() {
        return MainApp.instance;
    }

    static LocalDatabase db() {
        return LocalDatabase.getInstance(app());
    }

    static Track store(String name, String date, long owner) {
        Track t = build(name, date, owner);
        db().insertTrack(t, true, true);
        // The points go to the insert, but the returned object has none, so tests hold a track
        // without its point list.
        t.points = null;
        return t;
    }

    /** A 1.5 km track of three points climbing 10 m each. */
    static Track build(String name, String date, long owner) {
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
        // Three points numbered 1 to 3, at latitudes 45.000, 45.001 and 45.002 and altitudes 100,
        // 110 and 120 m.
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

    static TrackDetailActivity detail(Track track) {
        return Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(app(), TrackDetailActivity.class).putExtra("track", track)).setup().get();
    }

    /** The main screen on the drawer's tracks section. */
    static TrackCompositeFragment tracksTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 2 of the drawer list opens the tracks section; the idle lets the fragment
        // transaction commit before content_frame is looked up.
        shadowOf(main.drawerList).performItemClick(2);
        idle();
        return (TrackCompositeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
