/*
 * Stores a logged user's id and token, one training and that training's picture file, then clicks
 * the logout preference and confirms its dialog. Afterwards the settings screen must be finishing,
 * the login prefs empty, the trainings table empty and the picture gone. The training folder
 * itself must still exist.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import app.local.storage.LocalDatabase;
import com.obtania.android.track.Training;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogoutTest extends ServerTest {
	@Test
	public void logoutClearsPrefsDatabaseAndPictures() throws Exception {
		OverallPrefsActivity activity = Robolectric.buildActivity(OverallPrefsActivity.class).setup().get();
		activity.getSharedPreferences("LoggedStorageUtil", 0).edit().putLong("LoggedUserId", 1).putString("LoggedUserToken", "t").commit();
		Training training = new Training();
		training.uuid = "t1";
		LocalDatabase.getInstance(activity).insertTraining(training, false, false);
		File picture = new File(activity.getFilesDir(), "training/t1/picture.jpg");
		picture.getParentFile().mkdirs();
		assertTrue(picture.createNewFile());

		Preference logout = activity.findPreference(activity.getString(R.string.preference_key_logout));
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted to the main thread before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertTrue(activity.getSharedPreferences("LoggedStorageUtil", 0).getAll().isEmpty());
		assertEquals(0, LocalDatabase.getInstance(activity).getAllTrainings(false, false).size());
		assertFalse(picture.exists());
		// Logout empties the training folder but keeps the directory.
		assertTrue(new File(activity.getFilesDir(), "training").isDirectory());
	}
}
