/*
 * Stores a user, marks it as logged in and sets it on MainApp, all before MainActivity is built,
 * so the activity is created with that user in place. Each drawer item is then clicked in turn and
 * checked for the fragment that fills content_frame and for the matching title. Finally, the
 * settings menu item must start OverallPrefsActivity.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.obtania.android.user.User;

import app.local.storage.LocalDatabase;
import app.local.storage.UserDao;
import app.track.ui.ProfileFragment;
import app.track.ui.PeopleFragment;
import app.track.ui.StreamFragment;
import app.track.ui.TrackCompositeFragment;
import app.track.ui.TrainingHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A3: the drawer's items put their sections in content_frame; the settings item opens the settings. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerItemsShowTheirSectionsAndSettingsOpens() {
        MainApp app = MainApp.instance;
        User user = new User();
        user.uuid = 7;
        user.name = "Ann";
        user.surname = "Lee";
        UserDao.insertUser(LocalDatabase.getInstance(app).database, user, false, false);
        // The LoggedStorageUtil preference holds the same id as the stored user.
        app.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", 7).commit();
        app.setUser(user);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // first run: the drawer is open and the history is shown
        assertTrue(activity.drawerLayout.isDrawerOpen(drawer));
        // Sections are listed in drawer order, so index i pairs a drawer row with its expected
        // fragment.
        Class<?>[] sections = {ProfileFragment.class, TrainingHistoryFragment.class, TrackCompositeFragment.class,
                StreamFragment.class, PeopleFragment.class};
        assertEquals(TrainingHistoryFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        for (int i = 0; i < sections.length; i++) {
            // getView builds the row to pass as the clicked view, with position and id both set to
            // i.
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            // Idling the main looper lets the fragment transaction commit before content_frame is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sections[i], activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
            // The activity title must equal the drawer adapter's title at the same index.
            assertEquals(activity.drawerAdapter.titles[i], activity.getTitle().toString());
        }

        shadowOf(activity).clickMenuItem(R.id.main_menu_settings);
        // The shadow records activities started through the app, and the next one must be the
        // settings screen.
        assertEquals(OverallPrefsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
