/*
 * Signs a user up on the test server, then drives LoginActivity's email form twice. A wrong
 * password must show the failure toast. The right password must finish the activity with result 1
 * and save the user's id, email and a token that the server maps to user 1.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EmailLoginTest extends ServerTest {
	@Test
	public void loginStoresSessionAndReturnsOne() throws Exception {
		server.signup(Map.of("email", "ann@x.org", "password", "pw", "name", "Ann", "surname", "Bo"));
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Switches the screen to the form for an existing account, where the email and password
		// fields are filled.
		activity.findViewById(R.id.LoginSwitchPanelAlreadyAccount).performClick();
		((TextView) activity.findViewById(R.id.login_dialog_email_field)).setText("ann@x.org");
		((TextView) activity.findViewById(R.id.login_dialog_password_field)).setText("wrong");
		activity.findViewById(R.id.login_dialog_button).performClick();
		// The reply is awaited, not assumed: await() polls until a toast appears.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.login_dialog_trying_access_failure), ShadowToast.getTextOfLatestToast());

		((TextView) activity.findViewById(R.id.login_dialog_password_field)).setText("pw");
		activity.findViewById(R.id.login_dialog_button).performClick();
		await(activity::isFinishing);
		assertEquals(1, shadowOf(activity).getResultCode());
		SharedPreferences prefs = activity.getSharedPreferences("LoggedStorageUtil", 0);
		assertEquals(1, prefs.getLong("LoggedUserId", -1));
		assertEquals("ann@x.org", prefs.getString("LoggedUserEmail", null));
		// server.tokens maps each issued token to a user id, so the saved token must belong to
		// user 1.
		assertEquals(Long.valueOf(1), server.tokens.get(prefs.getString("LoggedUserToken", null)));
	}
}
