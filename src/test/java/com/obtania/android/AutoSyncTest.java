/*
 * Checks that a connectivity change schedules or cancels MainSyncService's daily alarm according
 * to the autosync preference. networkChanged writes the option and marks exactly one of Wi-Fi and
 * mobile as connected. It then sends CONNECTIVITY_ACTION and idles the main looper so the receiver
 * has run before the alarm is read. By the assertions, option 2 schedules on a mobile network, 1
 * only on Wi-Fi, and 0 not even on Wi-Fi.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.obtania.android.service.MainSyncService;
import org.junit.Test;
import org.robolectric.shadows.*;

public class AutoSyncTest extends ServerTest {
	/**
	 * Built per test instance from ServerTest's app, so each test sees only its own alarms.
	 */
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

	void networkChanged(String option, int type) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.preference_key_autosync_option), option).commit();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Both network types are set on every call, so the type not chosen is explicitly
		// disconnected rather than left from a previous call.
		for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(null, t, 0, true,
					t == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkChangeSchedulesOrCancelsTheDailySync() {
		networkChanged("2", ConnectivityManager.TYPE_MOBILE);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The alarm's PendingIntent must target MainSyncService.
		assertEquals(MainSyncService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// no sync yet: one is fired at once
		assertEquals(MainSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		networkChanged("1", ConnectivityManager.TYPE_MOBILE);
		// Option 1 on a mobile network leaves no alarm scheduled.
		assertNull(alarms.getNextScheduledAlarm());
		networkChanged("1", ConnectivityManager.TYPE_WIFI);
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().interval);
		networkChanged("0", ConnectivityManager.TYPE_WIFI);
		assertNull(alarms.getNextScheduledAlarm());
	}
}
