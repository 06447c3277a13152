/*
 * Records a training session as a bound service: each location fix goes into whole-session and
 * per-lap statistics, is checked against the start and finish lines of the reference tracks, is
 * stored as a lap point, and the training totals are written back to storage. A small state
 * machine decides which lines are tested. While waiting for a start, every reference track is
 * tested; once a start line is crossed, only that track's finish line is tested. A crossing is
 * placed between two fixes by linear interpolation, so the lap being closed gets a final point and
 * the next lap is backdated to the crossing. Notes tied to the points just ahead on the active
 * track are announced, broadcast and put into the notification. setMetadata must run before start;
 * pause, resume and stop close and open laps, and GPS loss is logged as gap entries in the
 * training notes.
 */
package com.obtania.android.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.format.SessionInfo;
import app.local.dao.StorageDao;
import app.service.AbstractRecordingService;
import app.service.TrainingSyncTask;
import app.tracking.GeoUtils;
import app.tracking.SegmentStats;
import app.util.DateUtils;
import app.voice.SpeechAnnouncer;
import app.workout.model.IntRange;
import app.workout.model.MeasureList;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.TrainingRecordingActivity;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lap bookkeeping is shared across methods through currentLap, lapStats, pointCount, startTime and
 * lapElapsedOffset; startLap resets the last three, and every lap point and saveLap read them.
 */
public class TrainingService extends AbstractRecordingService {
	
	public static final String LOG_TAG = TrainingService.class.getName();
	
	private static final int
		STATE_IDLE		= 0,
		STATE_AFTER		= 1,	// inside a track, waiting for its finish line
		STATE_BEFORE	= 2;	// waiting for a start line
	
	/**
	 * Stays STATE_IDLE until start(), then moves between STATE_BEFORE and STATE_AFTER inside
	 * onLocationUpdate.
	 */
	public int state = STATE_IDLE;
	
	public final IBinder binder = new LocalBinder();
	
	/**
	 * Non-recording track used as reference.
	 */
	public ArrayList<Track> tracks;
	/**
	 * Gets a single track when its start line is crossed, and is emptied on a finish crossing or
	 * when the fixes leave every active track.
	 */
	public ArrayList<Track> activeTracks;
	
	/**
	 * The first point collected ahead of the user on the last active track examined, or null when
	 * none was found.
	 */
	public TrackPoint upcomingPoint;

	/**
	 * Enabled more or less alerts
	 **/
	public boolean notesActivation;
	/**
	 * Look-ahead in seconds used to size the note search window; it comes from preferences, or is
	 * 3 when parsing fails.
	 */
	public int notesAdvanceTime;
	/**
	 * The note set from the previous fix, passed to getNewNotes so the current set can be compared
	 * against it.
	 */
	public ArrayList<TrackNote> notes;
	
	@Override
	public void onCreate() {
		super.onCreate();
		notes = new ArrayList<TrackNote>(1);
		// One SegmentStats is appended per lap opened, so this list must exist before start()
		// opens the first lap.
		lapStats = new ArrayList<SegmentStats>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * The broadcast carries no extras; receivers read laps and the current lap through the binder.
	 */
	public final void broadcastLapsUpdate() {
		Intent intent = new Intent();
		intent.setAction("com.obtania.android.service.trainingservice.laps");
		sendBroadcast(intent);
	}

	/**
	 * After finishLap discards a lap, this field still points at the discarded lap until the next
	 * startLap.
	 */
	public TrainingLap currentLap;
	public TrainingLap getCurrentLap() { return currentLap; }

	/**
	 * Start time and elapsed time of current lap
	 */
	public long startTime, lapElapsedOffset;
	/**
	 * While paused the lap's stored time is returned, because the running clock (startTime) no
	 * longer advances that lap.
	 */
	public long getLapElapsedTime() {
		if (currentLap == null)
			return 0;
		else if (trainingPaused)
			return currentLap.time;
		else
			return SystemClock.elapsedRealtime() - startTime;
	}

	/**
	 * Gives clients in the same process direct access to the service instance.
	 */
	public class LocalBinder extends Binder {
		public TrainingService getService() { return TrainingService.this; }
	}

	public ArrayList<Track> getActiveTracks() {
		return activeTracks;
	}
	
	public List<TrainingLap> getLaps() {
		// Null until setMetadata has supplied a training.
		return training == null ? null : training.laps;
	}
	
	public ArrayList<SegmentStats> lapStats;
	/**
	 * The last entry belongs to the most recently opened lap, since startLap appends and nothing
	 * removes entries; this throws if no lap was ever started.
	 */
	public final SegmentStats getLastLapStats() {
		return lapStats.get(lapStats.size() - 1);
	}
	
	public TrackPoint getUpcomingPoint() { return upcomingPoint; }

	public boolean trainingPaused;
	public boolean isTrainingPaused() { return trainingPaused; }
	public void pauseTraining() {
		if (trainingPaused) return;
		trainingPaused = true;
		// recordingStats.pointCount is separate from this class's pointCount, which finishLap
		// checks below.
		recordingStats.disabled = true;
		recordingStats.pointCount = 0;
		recordingStats.ringStart = 0;
		// Must precede finishLap, because saveLap stores lapElapsedOffset as the lap time.
		lapElapsedOffset = SystemClock.elapsedRealtime() - startTime;
		// The lap is saved as type 5, or deleted if it has no points yet.
		finishLap(5);
		broadcastLapsUpdate();
	}
	/**
	 * The new lap is opened with type 6 while trainingPaused is still true, and recording resumes only
	 * after that.
	 */
	public void resumeTraining() {
		if (trainingPaused) {
			recordingStats.disabled = false;
			// state and activeTracks are left as they were, so an interrupted track keeps being
			// tested against its finish line.
			startLap(null, 6, 0);
			trainingPaused = false;
			broadcastLapsUpdate();
		}
	}
	
	/**
	 * setMetadata must run first. The state is set before the last known fix is replayed so that
	 * the fix is checked against start lines.
	 */
	public void start() {
		if (tracks == null) throw new IllegalStateException("Call setMetadata() first");
		if (recording) return;
		
		recording = true;
		// The sync task only runs when the service is active; stop() cancels it under the same
		// condition.
		if (active)
			syncTask.start();
		lastUpdateTime = SystemClock.elapsedRealtime();
		
		// The opening lap has no track and type 2; track laps start only from a start-line
		// crossing.
		startLap(null, 2, 0);
		state = STATE_BEFORE;
		
		// Ensure first location is used
		Location location = locationTracker.lastLocation;
		if (location != null)
			onLocationUpdate(location);
		
		broadcastLapsUpdate();
	}
	
	public void stop() {
		// The paused flag guards against a second stop. A running type 0 lap is stored as type 3,
		// and the training is written with status 0. A lap that pauseTraining has closed stays as it is.
		if (paused) return;
		this.paused = true;
		
		if (currentLap != null && !trainingPaused) {
			if (currentLap.type == 0)
				currentLap.type = 3;
			lapElapsedOffset = SystemClock.elapsedRealtime() - startTime;
			
			// The last known fix is appended with its raw speed, unlike onLocationUpdate, which
			// uses recordingStats' current speed.
			if (hasDistance()) {
				Location location = locationTracker.lastLocation;
				getLastLapStats().addLocation(location);
				addLapPoint(
					(int) location.getAccuracy(),
					(int) GeoUtils.getCorrectedAltitude(location),
					(int) location.getBearing(),
					(float) location.getLatitude(),
					(float) location.getLongitude(),
					++pointCount,
					location.getSpeed(),
					lapElapsedOffset);
			}
			
			// With -1 the lap keeps type 3 here; a lap with at most two points is deleted under
			// the type 3 rule.
			finishLap(-1);
		}
		if (currentLap != null)
			updateTraining(0);
		
		if (active) {
			TrainingSyncTask task = syncTask;
			// Both flags are set and the thread is interrupted, so a sync that is sleeping or
			// blocked also ends; the reference is cleared so it is not interrupted twice.
			task.cancelled = true;
			task.stopped = true;
			Thread thread = task.syncThread;
			if (thread != null) {
				thread.interrupt();
				task.syncThread = null;
			}
		}
	}
	
	public void finish() {
		if (isRecording())
			updateNotification(null);
	}
	
	public final void saveLap() {
		// The lap time comes from lapElapsedOffset, so callers refresh it first; without that the
		// stored time would be stale.
		currentLap.avgSpeed = getLastLapStats().getAvgSpeed();
		currentLap.maxSpeed = getLastLapStats().maxSpeed;
		currentLap.time = lapElapsedOffset;
		currentLap.lastEdit = DateUtils.nowString();
		storage.updateTrainingLap(training, currentLap);
	}

	public void setMetadata(ArrayList<Track> tracks, Training training) {
		if (tracks == null) throw new NullPointerException();
		if (training == null) throw new NullPointerException();
		
		this.training = training;
		// Any laps already present on the passed training are replaced by an empty list, so lap
		// progressives restart at 1.
		this.training.setLaps(new ArrayList<TrainingLap>());
		this.tracks = tracks;
		activeTracks = new ArrayList<Track>();
		syncTask = new TrainingSyncTask(this.tracks, training);
		
		startNotification();
		
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Note alerts default to on; a missing advance-time value reads as "3", and a
			// non-numeric one falls to the catch.
			notesActivation = sharedPreferences.getBoolean(getString(R.string.preference_key_notes_activation), true);
			String notesAdvanceTimeStr = sharedPreferences.getString(getString(R.string.preference_key_notes_advance_time), "3");
			notesAdvanceTime = Integer.parseInt(notesAdvanceTimeStr);
		}
		catch (Exception e) {
			e.printStackTrace();
			notesAdvanceTime = 3;	// seconds in advance
		}	
	}
	
	public final void updateTraining(int status) {
		// Copies the session-wide statistics, not the per-lap ones, so training totals span all
		// laps including discarded ones.
		training.avgAltitude = (int) recordingStats.getAvgAltitude();
		training.avgSlope = recordingStats.getAvgSlope();
		training.avgSpeed = recordingStats.getAvgSpeed();
		training.maxAltitude = (int) recordingStats.maxAltitude;
		training.maxSlope = recordingStats.getMaxSlope();
		training.maxSpeed = recordingStats.maxSpeed;
		training.minAltitude = (int) recordingStats.minAltitude;
		training.totalHeightDiff = (int) recordingStats.totalHeightDifference;
		training.totalLength = (int) recordingStats.totalLength;
		training.totalTime = getElapsedMillis();
		
		training.avgSlopeDropping = recordingStats.getAvgSlopeDropping();
		training.avgSlopeRising = recordingStats.getAvgSlopeRising();
		training.avgSpeedDropping = recordingStats.getAvgSpeedDropping();
		training.avgSpeedRising = recordingStats.getAvgSpeedRising();
		training.heightDiffDropping = recordingStats.heightDiffDropping;
		training.heightDiffRising = recordingStats.heightDiffRising;
		training.maxSlopeDropping = recordingStats.maxSlopeDropping;
		training.maxSlopeRising = recordingStats.maxSlopeRising;
		training.maxSpeedDropping = recordingStats.maxSpeedDropping;
		training.maxSpeedRising = recordingStats.maxSpeedRising;
		training.totalLengthDropping = recordingStats.totalLengthDropping;
		training.totalLengthRising = recordingStats.totalLengthRising;
		training.totalTimeDropping = recordingStats.totalTimeDropping;
		training.totalTimeRising = recordingStats.totalTimeRising;
		
		// totalTime is in milliseconds, and 3.6E06 ms make an hour; for example, 1,800,000 ms
		// gives 0.5 h for the calorie formula.
		float hours = training.totalTime / 3.6E06F;
		float burned = (float) SessionInfo.getCaloriesBurned(MainApp.instance.getCurrentUser(), training.avgSpeed, training.totalLength, hours, training.mode);
		training.burnedCalories = burned;
		
		training.lastEdit = DateUtils.nowString();
		training.status = status;
		storage.updateTraining(training);
	}
	
	@Override
	public String getContentTitle() {
		return getString(R.string.training_service_notification_title);
	}

	@Override
	public String getContentText() {
		return getString(R.string.training_service_notification_text_waiting_move);
	}

	@Override
	public Intent getActivityIntent() {
		Intent intent = super.getActivityIntent();
		if (training != null) {
			// Passes the reference track list and training kind, so a reopened activity can
			// rebuild its view of the session.
			intent.putExtra("track", tracks);
			intent.putExtra("mode", training.kind);
		}
		return intent;
	}

	@Override
	public Class<TrainingRecordingActivity> getActivityClass() {
		return TrainingRecordingActivity.class;
	}
	
	/**
	 * This method is called any time a new location is available.
	 */
	@Override
	public void onLocationUpdate(Location location) {
		Log.v(LOG_TAG, "onNewLocation: " + location);
		// Fixes are ignored before start, after stop and during a pause, so neither stats nor laps
		// move in those states.
		if (!recording || paused || trainingPaused) return;
		
		// Only the first accepted fix sets the training's stored position.
		if (notifyCounter == 0) {
			training.altitude = (int) GeoUtils.getCorrectedAltitude(location);
			training.latitude = (float) location.getLatitude();
			training.longitude = (float) location.getLongitude();
			training.lastEdit = DateUtils.nowString();
		}
		
		++notifyCounter;
		if (notifyCounter == 2) {
			// On the second fix, the first stored location takes this fix's bearing.
			recordingStats.getLocation(0).setBearing(location.getBearing());
		}
		
		recordingStats.addLocation(location);
		
		getLastLapStats().addLocation(location);
		
		Location lastLocation = recordingStats.getLastLocation();
		// Each crossing test uses the segment from recordingStats' last location to the new fix,
		// with a tolerance argument of 20.
		if (lastLocation != null) {
			// Crossing finish line...
			if (state == STATE_AFTER) {
				// Check if not off track
				boolean out = true;
				for (Track track : activeTracks) {
					if (track.isCrossingFinishLine(recordingStats.getLastLocation(), location, 20)) {
						Log.w(LOG_TAG, "Crossed now finish line of track " + track.uuid);
						// Order matters: addPointBetween closes the running track lap with the
						// interpolated crossing point, then addInterpolatedPoint opens a type 3
						// lap with no track starting at that crossing.
						addPointBetween(recordingStats.getLastLocation(), location,
							track.distanceToFinish(recordingStats.getLastLocation()),
							GeoUtils.distanceToPoint(location, track.getLastPoint()));
						addInterpolatedPoint(recordingStats.getLastLocation(), location,
							track.distanceToFinish(recordingStats.getLastLocation()),
							GeoUtils.distanceToPoint(location, track.getLastPoint()),
							null, 3);
						broadcastLapsUpdate();
						state = STATE_BEFORE;
						// Clearing the list being iterated is only safe because the loop breaks
						// straight after.
						activeTracks.clear();
						break;
					}
					else {
						// Unrelated when no track point is within 100 meters
						boolean unrelated = true;
						// A fix counts as off a track when none of its points is within 100 m; out
						// stays true only if that holds for every active track checked.
						if (track.points != null) {
							for (TrackPoint tp : track.points) {
								if (GeoUtils.distanceToPoint(location, tp) <= 100) {
									unrelated = false;
									break;
								}
							}
						}
						out &= unrelated;
					}
				}
				// Two consecutive off-track fixes are needed: the lap is closed as type 4 and a
				// new type 2 lap waits for a start line again.
				if (outOfTracks && out) {
					// Just quite out of current successful track
					Log.w(LOG_TAG, "Location out of all tracks");
					finishLap(4);
					startLap(null, 2, 0);
					broadcastLapsUpdate();
					state = STATE_BEFORE;
					activeTracks.clear();
				}
				outOfTracks = out;
			}
			// This is not an else, so after a finish crossing the same segment is at once tested
			// against every start line, and a start that coincides with a finish opens the next
			// lap on this fix.
			if (state == STATE_BEFORE) {
				for (Track track : tracks) {
					// Only the first track whose start line is crossed becomes active.
					if (track.isCrossingStartLine(recordingStats.getLastLocation(), location, 20)) {
						Log.w(LOG_TAG, "Crossed now start line of track " + track.uuid);
						addPointBetween(recordingStats.getLastLocation(), location,
							track.distanceToStart(recordingStats.getLastLocation()),
							GeoUtils.distanceToPoint(location, track.getFirstPoint()));
						addInterpolatedPoint(recordingStats.getLastLocation(), location,
							track.distanceToStart(recordingStats.getLastLocation()),
							GeoUtils.distanceToPoint(location, track.getFirstPoint()),
							track, 0);
						broadcastLapsUpdate();
						state = STATE_AFTER;
						outOfTracks = false;
						activeTracks.add(track);
						break;
					}
				}
			}
		}
		
		// Import track notes
		final int buffer = 30;
		// Track points at or beyond this distance cannot be the closest point, so a fix far from
		// the track collects no notes.
		final int minNoteDistance = 100;
		final Location currentLocation = location;
		TrackPoint closestTrackPoint = null;
		ArrayList<TrackPoint> nextTrackPoints = null;
		ArrayList<TrackNote> inAreaTrackNotes = new ArrayList<TrackNote>(10);
		for (Track track : activeTracks) {
			List<TrackPoint> trackPoints = track.points;
			List<TrackNote> trackNotes = track.notes;
			
			int inSeconds = notesAdvanceTime;
			float currentSpeed = currentLocation.getSpeed();
			// The float speed is truncated before multiplying; with 5.8 m/s and 3 s, nextX = 5 * 3
			// + 30 = 45 m.
			int nextX = (int) currentSpeed * inSeconds + buffer;
			nextTrackPoints = new ArrayList<TrackPoint>();
			
			// Closest point on track
			closestTrackPoint = null;
			int closestTrackPointDistance = Integer.MAX_VALUE;
			// Keeps the nearest point under 100 m; if none qualifies, closestTrackPoint stays null
			// and nothing is collected for this track.
			for (TrackPoint p : trackPoints) {
				int distance = GeoUtils.distanceToPointInt(currentLocation, p);
				if (
						distance < closestTrackPointDistance
						&&
						distance < minNoteDistance
					) {
					closestTrackPointDistance = GeoUtils.distanceToPointInt(currentLocation, p);
					closestTrackPoint = p;
				}
			}
			
			// Next points in N seconds based on its speed
			if (closestTrackPoint != null) {
				// Point progressives are 1-based, so progressive - 1 is the list index.
				int i = closestTrackPoint.getProgressive() - 1;	// to index
				// With nextX = 45 and 20 m segments, nextX goes 25, 5, then -15, so three points
				// are collected; the track's final point is never collected because each step
				// needs a following point.
				while (i+1 < trackPoints.size() && nextX >= 0) {
					nextX -= GeoUtils.distanceBetweenTrackPoints(trackPoints.get(i), trackPoints.get(i+1));
					nextTrackPoints.add(trackPoints.get(i));
					++i;
				}
			}
			
			// Collect the notes of the upcoming points
			for (TrackPoint p : nextTrackPoints) {
				// Notes are matched to points by trackPointProgressive.
				ArrayList<TrackNote> list = new ArrayList<TrackNote>(1);
				for (TrackNote tn : trackNotes)
					if (p.getProgressive() == tn.trackPointProgressive)
						list.add(tn);
				
				// To avoid duplicates
				Set<TrackNote> set = new HashSet<TrackNote>();
				// The union uses TrackNote equality, so duplicate notes appear once, and the list
				// order is not preserved.
				if (inAreaTrackNotes != null)
					set.addAll(inAreaTrackNotes);
				set.addAll(list);
				inAreaTrackNotes = new ArrayList<TrackNote>(set);
			}
		}
		
		// Fire audio and show text... (if subscribed)
		if (notesActivation && alertsEnabled) {
			// Each note returned is shown as a toast with the default notification sound; a
			// failure on one note is logged and the loop moves on.
			List<TrackNote> audioShowNotes = SessionInfo.getNewNotes(inAreaTrackNotes, notes);
			Iterator<TrackNote> it = audioShowNotes.iterator();
			while (it.hasNext()) {
				TrackNote trackNote = it.next();
				try {
					Toast.makeText(getApplicationContext(), trackNote.name + " " + trackNote.note, Toast.LENGTH_LONG).show();
			        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			        r.play();
				}
				catch(Exception e) {
					Log.e(LOG_TAG, "Exception playing ringtone", e);
				}
			}
		}
		// Replaced even when alerts are off, so turning alerts on later does not replay notes
		// already in range.
		notes = inAreaTrackNotes;
		
		Log.i(LOG_TAG, "Broadcasting " + inAreaTrackNotes.size() + " notes");
		Intent broadcastIntent = new Intent();
		// The current notes travel under the extra "track-notes" and also reach the notification's
		// content intent.
		broadcastIntent.setAction("com.obtania.android.service.trainingservice.notes");
		Bundle dataBundle = new Bundle();
		dataBundle.putParcelableArrayList("track-notes", inAreaTrackNotes);
		broadcastIntent.putExtras(dataBundle);
		sendBroadcast(broadcastIntent);
		
		updateNotification(dataBundle);
		
		// Location nearest point
		upcomingPoint = nextTrackPoints != null && !nextTrackPoints.isEmpty() ? nextTrackPoints.get(0) : null;
		
		// Measured from startTime, which addInterpolatedPoint may have moved back to the crossing
		// time.
		lapElapsedOffset = SystemClock.elapsedRealtime() - startTime;
		addLapPoint(
			(int) location.getAccuracy(),
			(int) GeoUtils.getCorrectedAltitude(location),
			(int) location.getBearing(),
			(float) location.getLatitude(),
			(float) location.getLongitude(),
			++pointCount,
			recordingStats.getCurrentSpeed(),
			lapElapsedOffset);
		// Lap and training are written on every fix, so storage stays current if the service dies.
		saveLap();
		updateTraining(2);
		
		announceProgress();
	}

	/**
	 * True when the previous fix in STATE_AFTER was off every active track; start-line crossings
	 * reset it.
	 */
	public boolean outOfTracks;

	/**
	 * Per-lap counter: startLap resets it, it numbers the lap points, and finishLap uses it to
	 * decide whether to discard a lap.
	 */
	public int pointCount;

	@Override
	public long getElapsedMillis() {
		if (training == null)
			return 0;
		
		// Every lap but the current one, which a pause may already have dropped from the list.
		long time = 0;
		for (int i = 0; i < training.laps.size(); ++i) {
			if (training.laps.get(i) != currentLap)
				time += training.laps.get(i).time;
		}
		time += getLapElapsedTime();
		return time;
	}
	
	public final void startLap(Track track, int type, long timeOffset) {
		// Type codes used here: 2 at start and after leaving the tracks, 0 at a start crossing, 3
		// after a finish crossing, 4 when off track, 5 on pause, 6 on resume.
		currentLap = new TrainingLap(training);
		currentLap.type = type;
		lapStats.add(new SegmentStats());
		// Progressive is list size + 1, which depends on finishLap removing a discarded lap from
		// the end of the list.
		currentLap.progressive = training.laps.size() + 1;
		Calendar date = DateUtils.now();
		// A negative offset backdates the lap date; addInterpolatedPoint passes minus the time
		// since the crossing.
		date.setTimeInMillis(date.getTimeInMillis() + (int) timeOffset);
		currentLap.date = DateUtils.formatCalendar(date);
		currentLap.lastEdit = DateUtils.nowString();
		if (track != null)
			currentLap.trackUuid = track.uuid;
		// The database row is inserted before the lap joins the list, so a discard can delete it
		// by training UUID and progressive.
		StorageDao.insertTrainingLap(storage.database, training, currentLap, false);
		training.laps.add(currentLap);
		pointCount = 0;
		startTime = SystemClock.elapsedRealtime();
		lapElapsedOffset = 0;
		
		if (currentLap.trackUuid != null && speechLapsEnabled && MainApp.instance.getTtsHelper() != null && !silent) {
			SpeechAnnouncer announcer = MainApp.instance.getTtsHelper();
			announcer.speak(announcer.context.getString(R.string.tts_lap_started));
		}
	}
	
	public final void finishLap(int type) {
		// With a negative type, a type 0 lap becomes NORMAL and any other lap keeps its type.
		if (type < 0 && currentLap.type == 0)
			type = TrainingLap.NORMAL;
		else if (type < 0)
			type = currentLap.type;
		// Checks the lap's type before it is overwritten; a type 3 lap with two points or fewer,
		// for example the interpolated point plus one fix, is dropped.
		if (pointCount == 0 || (pointCount <= 2 && currentLap.type == 3)) {	// Discard
			// Assumes the current lap is the last in the list, as startLap always appends it.
			training.laps.remove(training.laps.size() - 1);
			SQLiteDatabase db = storage.database;
			try {
				// The lap and its points are deleted in one transaction, so no orphan points
				// remain if one delete fails.
				db.beginTransaction();
				db.delete("trainingLap", "trainingUUID = ? AND progressive = ?",
						new String[] { training.uuid, "" + currentLap.progressive });
				db.delete("trainingLapPoint", "trainingUUID = ? AND trainingLapProgressive = ?",
						new String[] { training.uuid, "" + currentLap.progressive });
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		else {
			currentLap.type = type;
			saveLap();
			
			if (currentLap.trackUuid != null && speechLapsEnabled && MainApp.instance.getTtsHelper() != null && !silent) {
				SpeechAnnouncer announcer = MainApp.instance.getTtsHelper();
				long time = currentLap.time;
				announcer.speak(announcer.context.getString(R.string.tts_lap_finished) + " " + announcer.formatDuration(time) + ".");
			}
		}
	}
	
	public void setAlertsEnabled(boolean alertsEnabled) {
		this.alertsEnabled = alertsEnabled;
	}
	public boolean alertsEnabled = true;
	
 	/**
 	 * Each point is written to the database and added to the current lap's list, under the given
 	 * progressive and lap time.
 	 */
 	public final TrainingLapPoint addLapPoint(int accuracy, int altitude, int bearing,
			float latitude, float longitude, int pointProgressive, float speed, long time) {
		TrainingLapPoint tlp = new TrainingLapPoint();
		tlp.setAccuracy(accuracy);
		tlp.setAltitude(altitude);
		tlp.setBearing(bearing);
		tlp.setLatitude(latitude);
		tlp.setLongitude(longitude);
		tlp.setProgressive(pointProgressive);
		tlp.setSpeed(speed);
		tlp.setTime(time);
		StorageDao.insertTrainingLapPoint(storage.database, training, currentLap, tlp);
		currentLap.points.add(tlp);
		return tlp;
	}
	
	/**
	 * The weights work out to dvf2 = d2/(d1+d2) and dvf1 = d1/(d1+d2), so values lie d1/(d1+d2) of
	 * the way from l1 to l2; with d1 = 30 and d2 = 10, latitude = l1 * 0.25 + l2 * 0.75.
	 */
	public final void addInterpolatedPoint(Location l1, Location l2, float d1, float d2, Track track, int lapType) {
		// Offsetting values between the two limites points
		float dvTotal = d1 + d2;
		float dv2 = d1 / dvTotal;
		float dvf2 = 1 - dv2;
		float dv1 = d2 / dvTotal;
		float dvf1 = 1 - dv1;

		// Add lap
		long td = l2.getTime() - l1.getTime();
		// This is the time from the line to l2: with td = 4000 ms and dvf2 = 0.25, the new lap is
		// 1000 ms old at this fix.
		long timeOffset = (long) (td * dvf2);
		float speed = l1.getSpeed() * dvf2 + l2.getSpeed() * dvf1;
		float latitude = (float) (l1.getLatitude() * dvf2 + l2.getLatitude() * dvf1);
		float longitude = (float) (l1.getLongitude() * dvf2 + l2.getLongitude() * dvf1);
		double correctedAltitude = l1.getAltitude() * dvf2 + l2.getAltitude() * dvf1;
		double geoidCorrection = GeoUtils.getGeoidOffset(latitude, longitude);
		correctedAltitude += geoidCorrection;
		
		startLap(track, lapType, -timeOffset);
		// Moving startTime back makes the live lap time include the stretch since the crossing;
		// startLap has just set lapElapsedOffset to 0, so the point is stored at time 0.
		startTime -= timeOffset;
		// startLap reset the counter, so the crossing point is point 1 of the new lap.
		++pointCount;
		TrainingLapPoint point = addLapPoint(
				(int) l2.getAccuracy(),
				(int) (float) correctedAltitude,
				(int) l2.getBearing(),
				latitude,
				longitude,
				pointCount,
				speed,
				lapElapsedOffset);
		getLastLapStats().addLapPoint(point);
	}
	
	/**
	 * Uses the same weights as addInterpolatedPoint; the time from l1 to the line is td * dvf1. Example:
	 * d1 = 30, d2 = 10 and td = 4000 ms give 3000 ms added to the lap time. The interpolated point
	 * becomes the final point of the current lap, which is then closed.
	 */
	public final void addPointBetween(Location l1, Location l2, float d1, float d2) {
		// Offsetting values between the two limites points
		float dvTotal = d1 + d2;
		float dv2 = d1 / dvTotal;
		float dvf2 = 1 - dv2;
		float dv1 = d2 / dvTotal;
		float dvf1 = 1 - dv1;
		
		long td = l2.getTime() - l1.getTime();
		long timeOffset = (long) (td * dvf1);
		float speed = l1.getSpeed() * dvf2 + l2.getSpeed() * dvf1;
		float latitude = (float) (l1.getLatitude() * dvf2 + l2.getLatitude() * dvf1);
		float longitude = (float) (l1.getLongitude() * dvf2 + l2.getLongitude() * dvf1);
		double correctedAltitude = l1.getAltitude() * dvf2 + l2.getAltitude() * dvf1;
		double geoidCorrection = GeoUtils.getGeoidOffset(latitude, longitude);
		correctedAltitude += geoidCorrection;
		
		// lapElapsedOffset still holds the value stored at the end of the previous update, so
		// adding the time from l1 gives the lap time at the line.
		lapElapsedOffset += timeOffset;
		++pointCount;
		TrainingLapPoint point = addLapPoint(
				(int) l2.getAccuracy(),
				(int) (float) correctedAltitude,
				(int) l2.getBearing(),
				latitude,
				longitude,
				pointCount,
				speed,
				lapElapsedOffset);
		getLastLapStats().addLapPoint(point);
		// A running type 0 track lap is saved as NORMAL here.
		finishLap(-1);
	}

	@Override
	public void onGpsLost() {
		// Nothing is logged during a pause or before a lap exists.
		if (trainingPaused) return;

		if (currentLap == null)
			return;
		
		Training t = training;
		TrainingLap l = currentLap;
		MeasureList notes = t.parseNotes();
		if (notes == null) notes = new MeasureList();
		IntRange gap = new IntRange();
		// Each gap entry records the lap progressive, the lap distance so far and, in count, the
		// seconds since the lap started.
		gap.start = l.progressive;
		gap.end = (int) getLastLapStats().totalLength;
		// The cast applies before dividing, so, for example, 125,400 ms gives 125 seconds.
		gap.count = (int) (SystemClock.elapsedRealtime() - startTime) / 1000;
		notes.items.add(gap);
		t.setNotesFrom(notes);
		storage.updateTraining(t);
	}
	
	@Override
	public void onGpsRegained(long timeSpentMs) {
		if (trainingPaused) return;
		
		if (training == null) return;
		
		// A gap of 6 s or longer stays recorded; a shorter one removes the newest entry, which
		// onGpsLost added.
		if (timeSpentMs >= 1000*6) return;
		
		// Discard the last entry, the gap was short
		MeasureList list = training.parseNotes();
		if (list == null) return;
		if (list.items.size() > 0) {
			list.items.remove(list.items.size() - 1);
			training.setNotesFrom(list);
			storage.updateTraining(training);
		}
	}

	public void updateNotification(Bundle data) {
		// The notification text substitutes the formatted total distance for the [distance]
		// placeholder.
		String distance = SessionInfo.formatDistance(recordingStats.totalLength);

		String modeMsg = getString(R.string.training_service_notification_text_travelled).replace("[distance]", distance);
		
		int iconIndex = com.obtania.android.logic.Mode.indexOf(training.mode.id);
		// When the training mode has an icon, it also prefixes the mode name to the text.
		if (iconIndex != -1 && modeDrawables.getResourceId(iconIndex, -1) != -1) {
			notificationBuilder.setSmallIcon(modeDrawables.getResourceId(iconIndex, -1));
			modeMsg = modeNames[iconIndex] + ". " + modeMsg;
		}
		
		notificationBuilder.setContentText(modeMsg);
		
		if (data != null) {
			if (notificationBuilder == null)
				updateNotification();
			Intent intent = getActivityIntent();
			intent.putExtras(data);
			// FLAG_CANCEL_CURRENT replaces the earlier pending intent, so the activity receives
			// the latest notes bundle.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);
		}
		
		showForegroundNotification(notificationBuilder.build());
	}
}
