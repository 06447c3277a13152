/*
 * Reacts to connectivity broadcasts by scheduling or cancelling a repeating alarm that starts
 * MainSyncService. The autosync preference decides: 0 always cancels, any other value allows
 * Wi-Fi, and 2 also allows mobile data. When no last sync date is stored or local updates exist
 * since the last sync, the service starts at once and the first alarm is due after fifteen minutes
 * instead of a day.
 */
package com.obtania.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtania.android.service.MainSyncService;

import app.local.storage.LocalDatabase;
import app.util.DateUtils;

public class NetworkChangedReceiver extends BroadcastReceiver {
  
  public static final String TAG = NetworkChangedReceiver.class.getCanonicalName();
  
  /**
   * Builds a PendingIntent equal to the scheduled one, with request code 0 and the same service
   * intent, so AlarmManager.cancel matches and removes it.
   */
  public final void cancelAutoSync(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent sender = 
        PendingIntent.getService(context, 0, new Intent(context, MainSyncService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    //Cancel sync requests in case it was cancelled
    alarmManager.cancel(sender);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   
	NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	
	String defAutoSync = context.getString(R.string.AutosyncPreferencesDefault);
	// The resource default is parsed first, so a missing or unparsable saved preference falls back
	// to it through the catch below.
	int autoSyncTag = Integer.parseInt(defAutoSync);
	
	try {
	  SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(MainApp.instance);
	  autoSyncTag = Integer.parseInt(appPref.getString(context.getString(R.string.preference_key_autosync_option), defAutoSync));
	} catch (Exception e) {
	  e.printStackTrace();
	}
	
	Log.d(TAG, "Pref: " + autoSyncTag + ".");
	
	if (wifi != null)
      Log.d(TAG, "Wifi state " + wifi.getDetailedState() + " | Connected: " + wifi.isConnected() + 
            " | Connected or connecting: " + wifi.isConnectedOrConnecting() + " | Available: " + wifi.isAvailable());

	//Sync is scheduled when wifi is connected, or mobile is connected and the user allows it
	if (autoSyncTag == 0) {
	  //For sure it doesn't want autosync
      Log.d(TAG, "Network state changed but user doesn't want autosync");
      cancelAutoSync(context);
	} else if (
		(wifi != null && wifi.isConnected()) || (autoSyncTag == 2 && mobile != null && mobile.isConnected())) {
	  Log.d(TAG, "Network state changed to a state for which user wants autosync");
	  
	  //Check if there are TODO's
      LocalDatabase storage = LocalDatabase.getInstance(MainApp.instance);
   
      //Set up automatic sync intent
      long delay = AlarmManager.INTERVAL_DAY;
      
      Log.d(TAG, "scheduleAutoSync with daily interval");
                
      PendingIntent pendingIntent = 
          PendingIntent.getService(context, 0, new Intent(context, MainSyncService.class), PendingIntent.FLAG_UPDATE_CURRENT);
      
      //On first sync or with local changes start after 15 mins and fire a sync now
      if (DateUtils.parseCalendar(storage.auxInformationStore.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).getString("LastSyncDate", null)) == null
          || storage.countUpdatesSinceLastSync() > 0) {
          // The earlier first alarm follows the immediate send below, and the later alarms keep
          // the daily interval.
          delay = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

          Log.d(TAG, "scheduleAutoSync with daily interval, but now fire a first shot since there are local changes.");
          
          //Send intent only once
          try {
              // Starts the service now, separately from the alarm.
              pendingIntent.send();
          } catch (PendingIntent.CanceledException e) {
              e.printStackTrace();
          }
      }
      
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);    
      // ELAPSED_REALTIME does not wake the device, and inexact timing lets the system batch the
      // alarm. Registering an equal PendingIntent again replaces the earlier alarm instead of
      // adding one.
      am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, AlarmManager.INTERVAL_DAY, pendingIntent);
	} else {
        Log.d(TAG, "Network state changed but is unreachable for user autosync specifications");
	    cancelAutoSync(context);
      }
  }
}
