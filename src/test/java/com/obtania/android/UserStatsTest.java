package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obtania.android.user.User;
import com.obtania.android.user.UserStats;

import org.achartengine.model.CategorySeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import app.track.ui.UserStatsFragment;

public class UserStatsTest extends PeopleTest {

    /** G6: the stats screen charts the cached stats by distance and duration; the year choice switches to that year. */
    @Test
    public void chartsStatsAndChangesYear() throws Exception {
        UserStats ever = stats(0, 1, 30000, 3600000);
        ever.history = new ArrayList<UserStats>();
        ever.history.add(stats(2015, 4, 52000, 7200000));
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                mainApp().getScheduler().statsCache.fileCache.getFile("42")));
        out.writeObject(ever);
        out.close();
        User user = new User();
        user.uuid = 42;
        user.name = "Anna";
        user.surname = "Bianchi";

        final UserStatsActivity activity = Robolectric.buildActivity(UserStatsActivity.class,
                new Intent(app, UserStatsActivity.class).putExtra("user", user)).setup().get();
        final UserStatsFragment fragment = (UserStatsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        await(() -> fragment.stats != null);
        assertEquals(View.VISIBLE, fragment.lengthChartLayout.getVisibility());
        assertEquals("Running - 30 km", slice(fragment.lengthChartLayout));
        assertEquals("Running - 01:00:00", slice(fragment.durationChartLayout));
        fragment.switchChartButton.performClick();
        assertEquals(View.VISIBLE, fragment.durationChartLayout.getVisibility());
        assertEquals(View.GONE, fragment.lengthChartLayout.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_user_stats_year);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2015 - 2013 + 1);
        assertEquals("Cycling - 52 km", slice(fragment.lengthChartLayout));
        assertEquals("Cycling - 02:00:00", slice(fragment.durationChartLayout));
        assertEquals("2015", activity.yearMenuItem.getTitle().toString());
        assertEquals(2015, app.getSharedPreferences("UIPreferences", 0).getInt("ProfileStatsFragmentReferenceYear", 0));
    }

    /** A failed load shows its error, a year chosen meanwhile is kept, and retry draws that year from the server. */
    @Test
    public void keepsYearChosenAfterFailedLoadAndRetries() throws Exception {
        User user = signUp("Anna", "running");
        final UserStatsActivity activity = Robolectric.buildActivity(UserStatsActivity.class,
                new Intent(app, UserStatsActivity.class).putExtra("user", user)).setup().get();
        final UserStatsFragment fragment = (UserStatsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        await(() -> fragment.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.StatsFragmentLoadingErrorText), fragment.errorText.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_user_stats_year);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2015 - 2013 + 1);
        assertEquals(2015, fragment.referenceYear);

        logIn(user);
        training("t1", user, "Spring run", "20150601080000");
        fragment.retryButton.performClick();
        await(() -> fragment.stats != null);
        assertEquals("Running - 5 km", slice(fragment.lengthChartLayout));
        assertEquals("Running - 00:30:00", slice(fragment.durationChartLayout));
    }

    private static UserStats stats(int year, int mode, long length, long duration) {
        UserStats stats = new UserStats();
        stats.referenceYear = year;
        UserStats.SportStats sport = stats.new SportStats();
        sport.id = mode;
        sport.length = length;
        sport.duration = duration;
        stats.sports = new ArrayList<UserStats.SportStats>();
        stats.sports.add(sport);
        return stats;
    }

    private static String slice(ViewGroup chartLayout) {
        CategorySeries series = ReflectionHelpers.getField(chartLayout.getChildAt(0), "categories");
        assertEquals(1, series.getItemCount());
        return series.getCategory(0);
    }
}
