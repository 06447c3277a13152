/*
 * Drives RegisterActivity against the test server: fill types a name plus a fixed surname, email
 * and password, presses the register button and returns the screen. The first test runs three
 * sign-ups in a row on one server, so the account made by the first turns the second into a
 * duplicate, and the third fails on the empty name before the server matters. The second test
 * swaps the server's handler for one that answers every request with status 500 and a JSON body.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends ServerTest {
	RegisterActivity fill(String name) {
		// A new screen on every call, but the email is always the same, so only the first call in
		// a test can create an account.
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((TextView) activity.findViewById(R.id.register_dialog_name_field)).setText(name);
		((TextView) activity.findViewById(R.id.register_dialog_surname_field)).setText("Bo");
		((TextView) activity.findViewById(R.id.register_dialog_email_field)).setText("ann@x.org");
		((TextView) activity.findViewById(R.id.register_dialog_password_field)).setText("secret");
		activity.findViewById(R.id.register_dialog_button).performClick();
		return activity;
	}

	@Test
	public void signUpCreatesTheAccountAndLogsIn() throws Exception {
		RegisterActivity first = fill("Ann");
		await(first::isFinishing);
		// The screen finishes with result code 10 once the account exists.
		assertEquals(10, shadowOf(first).getResultCode());
		assertEquals("Ann", server.users.get(1L).get("Name").getAsString());
		// The token saved in LoggedUserToken must map to user 1 on the server, tying the stored
		// login to the account just made.
		assertEquals(Long.valueOf(1), server.tokens.get(first.getSharedPreferences("LoggedStorageUtil", 0).getString("LoggedUserToken", null)));

		RegisterActivity again = fill("Ann");
		await(() -> again.duplicateEmailLabel.getVisibility() == View.VISIBLE);
		// The duplicate attempt leaves the server's user count at 1.
		assertEquals(1, server.users.size());

		RegisterActivity noName = fill("");
		assertEquals(noName.getString(R.string.register_dialog_name_label_error), noName.nameLabel.getText().toString());
		// An empty name is caught on the screen: the label shows the error and no progress dialog
		// is opened.
		assertEquals(null, RegisterActivity.getProgressDialog(noName));
	}

	@Test
	public void aServerErrorWithAJsonBodyIsNoSignUp() throws Exception {
		// The default handler is removed before the new one is registered on the same path.
		server.http.removeContext("/");
		server.http.createContext("/", ex -> {
			byte[] body = "{\"error\":\"busy\"}".getBytes();
			ex.sendResponseHeaders(500, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		RegisterActivity activity = fill("Ann");
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.register_dialog_fail_message), ShadowToast.getTextOfLatestToast());
		// The failure shows a toast and leaves the screen open.
		assertFalse(activity.isFinishing());
	}
}
