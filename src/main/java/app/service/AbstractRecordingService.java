/*
 * Base for a foreground Android service that records a training from GPS. onCreate opens local
 * storage, creates the notification channel and reusable builder, and registers the service with a
 * LocationTracker. It then starts GPS updates under a partial wake lock, loads mode resources and
 * reads the speech alert intervals from preferences; onDestroy undoes the registration, updates
 * and wake lock. Subclasses supply the activity class, notification title and text, and elapsed
 * time, which updateNotification and announceProgress read. The recording, paused, active and
 * silent flags are public fields set by callers; pause and resume also cancel or start the sync
 * task.
 */
package app.service;

import app.tracking.LocationTracker;
import app.tracking.SegmentStats;
import app.local.storage.LocalDatabase;

import android.support.v4.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.UploadReport;
import com.obtania.android.track.Training;

import java.util.List;

public abstract class AbstractRecordingService extends Service
		implements LocationTracker.LocationTrackerListener
{
	public static final String logTag = AbstractRecordingService.class
			.getName();

	/**
	 * Set in onCreate and set to null in onDestroy.
	 */
	public LocalDatabase storage;
	public LocationTracker locationTracker;

	/**
	 * Created once in onCreate and reused; updateNotification changes its content and
	 * startNotification builds the posted notification from it.
	 */
	public NotificationCompat.Builder notificationBuilder;
	public UploadReport uploadReport;

	/**
	 * These three are loaded from resource arrays in onCreate.
	 */
	public TypedArray modeDrawables;
	public String[] modeNames;
	public int[] modeValues;

	public void announceProgress()
	{
		boolean shouldSpeak = false;
		int length = (int) this.recordingStats.totalLength;
		// The cast applies to the millisecond value before the division, so the result is whole
		// minutes, e.g. 150000 ms gives 2.
		int duration = (int) this.getElapsedMillis() / 60000;
		// An interval of zero turns that alert off. Example: interval 1000, last alert 0, length
		// 1450 fires and stores 1450, so the next is due at 2450, not 2000.
		if(this.distanceAlertInterval != 0 && length >= this.lastDistanceAlert +this.distanceAlertInterval)
		{
			this.lastDistanceAlert = length;
			shouldSpeak= true;
		}
		if(this.timeAlertInterval!=0 && duration>= this.lastTimeAlert +  this.timeAlertInterval)
		{
			this.lastTimeAlert = duration;
			shouldSpeak= true;
		}
		
		// Both last values are already updated here, so an alert due while silent or with no speech
		// helper is dropped, not deferred.
		if(!this.silent && shouldSpeak)
		{
			if (MainApp.instance.getTtsHelper() != null)
			{
				MainApp.instance.getTtsHelper().announceProgress(this.recordingStats.totalLength, this.getElapsedMillis(), this.recordingStats.getRecentAvgSpeed());
			}
		}
		
	}

	public long lastUpdateTime;

	public boolean recording;
	
	/**
	 * true if the service is paused or is currently not logging her location,
	 * false otherwise.
	 */
	public boolean paused;
	/**
	 * true while the service is resumed
	 */
	public boolean active;
	/**
	 * true if speech announcements are switched off
	 */
	public boolean silent;

	public NotificationManager notificationManager;

	/**
	 * Current training object. Could be null!
	 */
	public Training training;
	public SegmentStats recordingStats;

	// Sync subservice
	public TrainingSyncTask syncTask;
	
	public int notifyCounter;

	/**
	 * Action of the broadcast sent by onSatellitesUpdate; the satellite list itself is handed over
	 * through MainApp, not as an intent extra.
	 */
	public static final String INTENT_SATELLITES = "com.obtania.android.service.abstractrecordingservice.satellites";

	/**
	 * Both intervals come from string preferences in onCreate; zero disables them. The distance
	 * values use the units of recordingStats.totalLength, and the time values are whole minutes.
	 */
	public int distanceAlertInterval;
	public int timeAlertInterval;
	public int lastDistanceAlert;
	public int lastTimeAlert;
	public boolean speechLapsEnabled;

	/**
	 * Needs notificationBuilder to exist; refreshes its content, then puts the service in the
	 * foreground with notification id 1, the id cancelNotification removes.
	 */
	public void startNotification()
	{
		updateNotification();
		showForegroundNotification(notificationBuilder.build());
	}

	public boolean isTrainingUploaded(Training training)
	{
		return isTrainingUploaded(training.uuid);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.storage = LocalDatabase.getInstance(this);
		this.uploadReport = new UploadReport(this);


		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from API 26 on; this channel id must match the one passed to the
		// builder below.
		if (Build.VERSION.SDK_INT >= 26) {
			String CHANNEL_ID = "com.obtania.android";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name),
					NotificationManager.IMPORTANCE_NONE);

			channel.setDescription("My Background Service");

			notificationManager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder  = new NotificationCompat.Builder(
				this, "com.obtania.android"
		);
		// An ongoing notification cannot be swiped away by the user.
		builder.setOngoing(true);
		this.notificationBuilder = builder;
		
		this.locationTracker = new LocationTracker(this);
		// Registering here makes the tracker call this service's listener methods, such as
		// onSatellitesUpdate.
		this.locationTracker.listeners.add(this);

		// Start GPS updates and keep the CPU awake while tracking
		LocationTracker tracker = this.locationTracker;
		// The listening flag keeps listeners from being registered twice. It is set even when
		// requestLocationUpdates throws, so onDestroy still unregisters.
		if (!tracker.listening)
		{
			MainApp.instance.loadGeoidDelayed(2000);
			tracker.locationManager.addGpsStatusListener(tracker);
			try
			{
				// A minimum time of 0 and a minimum distance of 0 ask for every fix the GPS
				// provider delivers.
				tracker.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, tracker);
			} catch (Exception e)
			{
				Log.e(LocationTracker.TAG, "Mhm, it seems that GPS is not available on this device", e);
			}
			tracker.listening = true;
			try
			{
				PowerManager powerManager = (PowerManager) tracker.context.getSystemService(POWER_SERVICE);
				if (powerManager == null)
				{
					Log.e(LocationTracker.TAG, "powerManager is null.");
				} else
				{
					// An existing wake lock is reused, and it is acquired only when not already
					// held, so a reference-counted lock is not taken twice.
					if (tracker.wakeLock == null)
					{
						tracker.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LocationTracker.TAG);
					}
					if (tracker.wakeLock == null)
					{
						Log.e(LocationTracker.TAG, "wakeLock is null.");
					} else if (!tracker.wakeLock.isHeld())
					{
						tracker.wakeLock.acquire();
						// Only logged; onCreate goes on without the wake lock.
						if (!tracker.wakeLock.isHeld())
						{
							Log.e(LocationTracker.TAG, "Unable to hold wakeLock.");
						}
					}
				}
			} catch (RuntimeException e)
			{
				Log.e(LocationTracker.TAG, "Caught unexpected exception", e);
			}
		}

		// Calls the subclass's getContentTitle and getContentText during onCreate, before
		// recordingStats is created below.
		startNotification();

		// Fetch mode values
		this.modeNames = this.getResources().getStringArray(R.array.modes_string);
		this.modeValues = this.getResources().getIntArray(
				R.array.modes_int_values);
		this.modeDrawables = this.getResources().obtainTypedArray(
				R.array.modes_drawable);
		
		this.recordingStats = new SegmentStats();
		
		// Non-numeric preference text throws NumberFormatException; the catch then resets both
		// intervals to 0, even if one was parsed, and enables lap speech.
		try
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			String durationString = sp.getString(getString(R.string.preference_key_duration_speech_notification), "0");
			String distanceString = sp.getString(getString(R.string.preference_key_length_speech_notification), "0");
			this.timeAlertInterval = Integer.parseInt(durationString);
			this.distanceAlertInterval = Integer.parseInt(distanceString);
			this.speechLapsEnabled = sp.getBoolean(this.getString(R.string.preference_key_speech_laps_activation), true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.distanceAlertInterval =0;
			this.timeAlertInterval =0;
			this.speechLapsEnabled =true;
		}
		this.silent=false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Restart the service and redeliver the last intent if it gets killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		// Mirrors onCreate; GPS callbacks and the wake lock are released only if the tracker's
		// listening flag is set.
		super.onDestroy();
		cancelNotification();
		this.locationTracker.listeners.remove(this);
		LocationTracker tracker = this.locationTracker;
		if (tracker.listening)
		{
			tracker.locationManager.removeGpsStatusListener(tracker);
			tracker.locationManager.removeUpdates(tracker);
			tracker.listening = false;
			PowerManager.WakeLock wakeLock = tracker.wakeLock;
			if (wakeLock != null && wakeLock.isHeld())
			{
				tracker.wakeLock.release();
				tracker.wakeLock = null;
			}
		}
		// After this, isGpsEnabled returns false and getAccuracy returns NaN because both check
		// locationTracker for null.
		this.locationTracker=null;
		this.storage=null;
	}

	/**
	 * Not thread safe!
	 */
	public boolean hasDistance()
	{
		// Zero means no distance has been recorded yet.
		return this.recordingStats.totalLength > 0;
	}

	/**
	 * GPS provider is switched on
	 */
	public boolean isGpsEnabled()
	{
		return this.locationTracker!=null 
				&& this.locationTracker.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * GPS provider is switched on and providing a recent fix
	 */
	public boolean isGpsReady()
	{
		return isGpsEnabled() && this.locationTracker.hasRecentFix();
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isActivelyRecording()
	{
		// Paused recordings return false here; resume uses this to decide whether to start
		// syncing.
		return recording && !paused;
	}

	public boolean isSilent()
	{
		return silent;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * Helper method for notification
	 */
	public Intent getActivityIntent()
	{
		return new Intent(this, getActivityClass());
	}

	public abstract Class<?> getActivityClass();

	/**
	 * Purpose/activity of service
	 */
	public abstract String getContentTitle();

	/**
	 * Current value
	 */
	public abstract String getContentText();

	/**
	 * Update notification content
	 */
	public void updateNotification()
	{
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
		// notification opens the current activity class. Nothing is posted here; startNotification
		// does that with the built result.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this.getApplicationContext(), 0, this.getActivityIntent(),
				PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = this.notificationBuilder;
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(this.getContentTitle());
		builder.setContentText(this.getContentText());
		long time = System.currentTimeMillis();
		builder.setWhen(time);
		this.notificationBuilder.setContentIntent(contentIntent);
	}

	public void cancelNotification()
	{
		this.notificationManager.cancel(1);
	}

	public void pause()
	{
		// The sync thread reads cancelled only after its current pass, so it stops at its next
		// check, not at once.
		this.active = false;

		if (this.syncTask != null)
		{
			this.syncTask.cancelled = true;
		}
	}

	public void resume()
	{
		this.active = true;

		if (isActivelyRecording())
		{
			// start clears the stop flags and creates a thread only when none is running.
			this.syncTask.start();
		}
	}
	public void setSpeaking(boolean speaking)
	{
		// setSpeaking(false) makes announceProgress skip speech.
		this.silent= ! speaking;
	}
	public abstract long getElapsedMillis();

	

	public float getAccuracy()
	{
		// Returns NaN when GPS is off, the tracker is gone, the fix is old or there is no best
		// location; callers must test with isNaN.
		if (isGpsEnabled() && this.locationTracker.hasRecentFix()
				&& this.locationTracker.bestLocation != null)
		{
			return this.locationTracker.bestLocation.getAccuracy();
		}
		return Float.NaN;
	}

	public Mode getMode()
	{
		if (this.training == null)
		{
			return null;
		} else
		{
			return this.training.mode;
		}
	}

	public Training getTraining()
	{
		return training;
	}

	public SegmentStats getRecordingStats()
	{
		return recordingStats;
	}

	
	@Override
	public void onLocationUpdate(Location location)
	{
		// Only logs; subclasses override the listener hooks to act on updates.
		Log.d(logTag, "onNewLocation: " + location);
	}

	@Override
	public void onAccuracyRestored()
	{
	}

	@Override
	public void onAccuracyDegraded()
	{
	}

	@Override
	public void onGpsEnabled()
	{
	}

	@Override
	public void onGpsDisabled()
	{
	}

	@Override
	public void onGpsLost()
	{
	}

	@Override
	public void onGpsRegained(long gpsOutage)
	{
	}

	@Override
	public void onSatellitesUpdate(List<GpsSatellite> satellites)
	{
		Intent intent = new Intent();
		intent.setAction(this.INTENT_SATELLITES);
		// The list is stored before the broadcast so receivers can read it from MainApp when the
		// intent arrives.
		MainApp.instance.setSatellites(satellites);
		this.sendBroadcast(intent);
	}
	
	public boolean isTrainingUploaded(String uuid)
	{
		// A training counts as uploaded when the upload report holds a date for its uuid.
		return this.uploadReport.getTrainingUploadDate(uuid) != null;
	}

	public void showForegroundNotification(Notification notification)
	{
		startForeground(1, notification);
	}
}
