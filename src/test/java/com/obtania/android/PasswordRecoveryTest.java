/*
 * Clicks the recovery menu of LoginActivity and expects a view intent for the server's URL
 * followed by "recovery".
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordRecoveryTest extends ServerTest {
	@Test
	public void recoveryMenuOpensTheServersPage() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_recovery_pswd);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(server.url() + "recovery", intent.getDataString());
	}
}
