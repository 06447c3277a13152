/*
 * Builds MainActivity with nobody logged in and checks its login request: request code 1, no
 * e-mail and the forced flag false. Answering with result 1 starts MainSyncService and keeps the
 * activity open. A second MainActivity that gets RESULT_CANCELED finishes and starts no service.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obtania.android.service.MainSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A2: with nobody logged in MainActivity opens LoginActivity; result 1 starts a sync, anything else finishes. */
@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {

    @Test
    public void nobodyLoggedInOpensLoginAndItsResultDecides() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
        assertNull(login.intent.getStringExtra("logged_email"));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(login.intent.getBooleanExtra("logged_forced", true));

        // Passing the request's own intent tells the shadow which pending request this result
        // answers.
        shadowOf(main).receiveResult(login.intent, 1, null);
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainSyncService.class.getName(), sync.getComponent().getClassName());
        assertFalse(main.isFinishing());

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(other.isFinishing());
        // The first service was already taken from the queue above, so null means the cancelled
        // login started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
