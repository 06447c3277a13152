/*
 * Tests the user stats screen (G6). The first test writes a serialized UserStats with one all-time
 * entry and one 2015 history entry into the stats cache file of user 42. It opens the screen and
 * reads the first pie slice label of each chart. It then switches charts and chooses 2015 from the
 * year dialog. The second test lets the load fail for a new user, picks a year while the error
 * shows, then logs in, adds a 2015 training and retries.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import app.track.ui.UserStatsFragment;
import com.obtania.android.user.*;
import java.io.*;
import java.util.ArrayList;
import org.achartengine.model.CategorySeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class UserStatsTest extends PeopleTest {
	/** G6: the stats screen charts the cached stats by distance and duration; the year choice switches to that year's. */
	@Test
	public void chartsStatsAndChangesYear() throws Exception {
		// Year 0 is the all-time entry. Mode 1 with 30000 m and 3600000 ms is expected to show as
		// "Running - 30 km" and "Running - 01:00:00".
		UserStats ever = stats(0, 1, 30000, 3600000);
		ever.history = new ArrayList<UserStats>();
		ever.history.add(stats(2015, 4, 52000, 7200000));
		// The file key "42" matches user.uuid below, so the screen finds these stats in the cache.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mainApp().getCacheManager().statsCache.fileCache.getFile("42")))) {
			out.writeObject(ever);
		}
		User user = new User();
		user.uuid = 42;
		UserStatsActivity activity = open(user);
		UserStatsFragment fragment = (UserStatsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		await(() -> fragment.stats != null);
		assertEquals("Running - 30 km", slice(fragment.lengthChartLayout));
		assertEquals("Running - 01:00:00", slice(fragment.durationChartLayout));
		fragment.switchChartButton.performClick();
		// The switch button hides the length chart; the slice labels are still read from both
		// layouts afterwards.
		assertEquals(View.GONE, fragment.lengthChartLayout.getVisibility());

		chooseYear(activity, 2015);
		assertEquals("Cycling - 52 km", slice(fragment.lengthChartLayout));
		assertEquals("Cycling - 02:00:00", slice(fragment.durationChartLayout));
		// The chosen year is written to UIPreferences, so it is expected to persist beyond this
		// screen.
		assertEquals(2015, app.getSharedPreferences("UIPreferences", 0).getInt("ProfileStatsFragmentReferenceYear", 0));
	}

	/** A failed load shows its error, a year chosen meanwhile is kept, and retry draws that year from the server. */
	@Test
	public void keepsYearChosenAfterFailedLoadAndRetries() throws Exception {
		User user = signUp("Anna", "running");
		UserStatsActivity activity = open(user);
		UserStatsFragment fragment = (UserStatsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Anna is signed up but not logged in here, and no cache file exists, so the test waits
		// for the error layout.
		await(() -> fragment.errorLayout.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.StatsFragmentLoadingErrorText), fragment.errorText.getText().toString());
		// The year is picked while the error shows; the retry below must load 2015, not the
		// default year.
		chooseYear(activity, 2015);

		logIn(user);
		training("t1", user, "Spring run", "20150601080000");
		fragment.retryButton.performClick();
		await(() -> fragment.stats != null);
		// The 5 km and 00:30:00 come from the one 2015 training added just above.
		assertEquals("Running - 5 km", slice(fragment.lengthChartLayout));
		assertEquals("Running - 00:30:00", slice(fragment.durationChartLayout));
	}

	private UserStatsActivity open(User user) {
		return Robolectric.buildActivity(UserStatsActivity.class, new Intent(app, UserStatsActivity.class).putExtra("user", user)).setup().get();
	}

	private static void chooseYear(UserStatsActivity activity, int year) {
		shadowOf(activity).clickMenuItem(R.id.menu_user_stats_year);
		// The dialog item index is year - 2012, so 2015 picks item 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(year - 2013 + 1);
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
		// Reads the private "categories" field of the first chart child by reflection and returns
		// its first label, such as "Cycling - 52 km".
		return ReflectionHelpers.<CategorySeries>getField(chartLayout.getChildAt(0), "categories").getCategory(0);
	}
}
