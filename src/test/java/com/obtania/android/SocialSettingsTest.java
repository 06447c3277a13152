/*
 * Tests SocialInfoActivity with PeopleTest's signUp and logIn helpers and the server's socialInfos
 * map, which is keyed by user uuid. The first test stores a record on the server, checks that the
 * screen's checkboxes load from it, toggles two of them and saves through the menu. The second
 * makes every request fail by clearing the server's tokens, then checks the warning on load and
 * the error dialog after a confirmed save.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import com.google.gson.JsonObject;
import com.obtania.android.user.User;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class SocialSettingsTest extends PeopleTest {
	/** G7: the social settings load from the server and save the Facebook auto-sync and auto-share choices. */
	@Test
	public void loadsAndSavesFacebookChoices() throws Exception {
		User me = logIn(signUp("Anna", "running"));
		// Facebookautoshare is left out of the record, and the screen is expected to show it
		// unchecked.
		JsonObject stored = new JsonObject();
		stored.addProperty("Facebookautosync", true);
		stored.addProperty("Googleautoshare", true);
		stored.addProperty("Facebooktoken", "fb-token");
		server.socialInfos.put(me.uuid, stored);

		SocialInfoActivity activity = Robolectric.buildActivity(SocialInfoActivity.class).setup().get();
		await(() -> activity.socialInfo != null);
		assertTrue(activity.facebookAutosyncCheckbox.isChecked());
		assertFalse(activity.facebookAutoshareCheckbox.isChecked());
		assertTrue(activity.googleAutoshareCheckbox.isChecked());
		assertEquals(View.GONE, activity.facebookLoginButton.getVisibility());
		// Each click toggles a box: auto-sync goes from checked to unchecked and auto-share from
		// unchecked to checked, which is what the server must hold after the save.
		activity.facebookAutosyncCheckbox.performClick();
		activity.facebookAutoshareCheckbox.performClick();
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		// The screen finishes only once the save has completed.
		await(activity::isFinishing);
		assertFalse(server.socialInfos.get(me.uuid).get("Facebookautosync").getAsBoolean());
		assertTrue(server.socialInfos.get(me.uuid).get("Facebookautoshare").getAsBoolean());
	}

	/** A failed load warns and leaves the defaults; leaving with changes asks, and a failed save shows the error dialog. */
	@Test
	public void failedLoadAndFailedSave() throws Exception {
		logIn(signUp("Anna", "running"));
		// With no tokens left, the server no longer knows the token the app sends.
		server.tokens.clear();
		SocialInfoActivity activity = Robolectric.buildActivity(SocialInfoActivity.class).setup().get();
		// loadingDialog goes back to null when the load ends, failed or not.
		await(() -> activity.loadingDialog == null);
		assertEquals(activity.getString(R.string.TemporaryNetProblem), ShadowToast.getTextOfLatestToast());
		// One changed box is enough for leaving to ask first.
		activity.facebookAutoshareCheckbox.performClick();
		activity.onBackPressed();
		// Choosing the positive button saves, and that save fails like the load did.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> activity.getSupportFragmentManager().findFragmentByTag("errorDialog") != null);
		// After the failed save the screen stays open.
		assertFalse(activity.isFinishing());
	}
}
