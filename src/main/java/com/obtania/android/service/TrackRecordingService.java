/*
 * setMetadata stores the track and training, builds the periodic TrainingSyncTask and shows the
 * foreground notification; startLap then creates and stores the lap and starts the clock. Each
 * location fix accepted while recording and not paused feeds the inherited statistics and becomes
 * a stored track point and lap point. Each such fix also refreshes the track, lap and training
 * rows. For a closed track, a fix that re-enters the start point's neighbourhood snaps onto it and
 * stops the recording; otherwise stopRecording ends it on request. GPS outages are logged into the
 * training notes and dropped again if they are short.
 */
package com.obtania.android.service;

import app.format.SessionInfo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.TrackRecordingActivity;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;
import com.obtania.android.user.User;

import app.workout.model.IntRange;
import app.workout.model.MeasureList;
import app.local.dao.StorageDao;
import app.service.AbstractRecordingService;
import app.service.TrainingSyncTask;
import app.tracking.GeoUtils;
import app.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Records one run as a Track with TrackPoints and, in parallel, a Training with a single
 * TrainingLap and its lap points. setMetadata must run before startLap.
 */
public class TrackRecordingService extends AbstractRecordingService {

    public static final String TAG = TrackRecordingService.class.getName();

    /**
     * Handed to clients in onBind; its service field gives them direct access to this instance.
     */
    public final IBinder binder = new RecordingBinder();

    public Track track;

    /**
     * When true, recording ends by itself once the run returns to firstPoint.
     */
    public boolean closedTrack;
    /**
     * Set from the first accepted fix; its bearing is later replaced by the second fix's bearing.
     */
    public TrackPoint firstPoint;

    /**
     * SystemClock.elapsedRealtime taken at startLap. It is 0 until then, which getElapsedMillis
     * treats as not started.
     */
    public long startTime;
    /**
     * Milliseconds from startTime to the latest accepted fix. It is copied into the lap time and
     * from there into the training's total time.
     */
    public long lapDuration;
    /**
     * Running maximum of the current speed, kept apart from the statistics' own maxSpeed, which is
     * the value the lap and training store.
     */
    public float maxSpeed;

    public TrackPoint lastPoint;
    /**
     * Becomes true only when a closed track is completed in onLocationUpdate.
     */
    public boolean finished;

    public TrainingLap currentLap;

    public class RecordingBinder extends Binder {
        public final TrackRecordingService service = TrackRecordingService.this;
    }

    public Track getTrack() {
        return track;
    }

    public TrackPoint getLastPoint() {
        return lastPoint;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Both setMetadata arguments must be present. A second call while recording does nothing, so
     * the lap is created only once.
     */
    public void startLap() {
        if (track == null || training == null)
            throw new IllegalStateException("Call setMetadata() first");
        if (!recording) {
            currentLap = new TrainingLap(training);
            currentLap.progressive = 1;
            currentLap.date = DateUtils.nowString();
            currentLap.lastEdit = DateUtils.nowString();
            lastUpdateTime = SystemClock.elapsedRealtime();
            lapDuration = 0;
            StorageDao.insertTrainingLap(storage.database, training, currentLap, false);
            // Status 3 is set when the lap starts; location updates then write 2 and stopRecording
            // writes 0.
            training.status = 3;
            recording = true;
            startTime = SystemClock.elapsedRealtime();
            // la inforazioni ottenute per ultima vengono innanzitutto applicate
            Location lastLoc = locationTracker.lastLocation;
            // Replaying the last known fix records the starting position at once instead of
            // waiting for the next update. It runs after recording is set to true because
            // onLocationUpdate ignores fixes otherwise.
            if (lastLoc != null) {
                onLocationUpdate(lastLoc);
            }
            // The sync task exists at this point, because the check above requires setMetadata to
            // have run.
            if (active)
                syncTask.start();
        }
    }

    /**
     * Must run before updateTraining, which copies currentLap.time as the training's total time.
     */
    public final void updateLap() {
        currentLap.avgSpeed = recordingStats.getAvgSpeed();
        currentLap.maxSpeed = recordingStats.maxSpeed;
        currentLap.time = lapDuration;
        currentLap.lastEdit = DateUtils.nowString();
        storage.updateTrainingLap(training, currentLap);
    }

    public final void updateTraining(int status) {
        // Float statistics cast to int are truncated, not rounded.
        training.avgAltitude = (int) recordingStats.getAvgAltitude();
        training.avgSlope = recordingStats.getAvgSlope();
        training.avgSpeed = recordingStats.getAvgSpeed();
        training.maxAltitude = (int) recordingStats.maxAltitude;
        training.maxSlope = recordingStats.getMaxSlope();
        training.maxSpeed = recordingStats.maxSpeed;
        training.minAltitude = (int) recordingStats.minAltitude;
        training.totalHeightDiff = (int) recordingStats.totalHeightDifference;
        training.totalLength = (int) recordingStats.totalLength;
        training.totalTime = currentLap.time;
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
        // calorie
        float totalHours = training.totalTime / (1000f * 60f * 60f);
        MainApp app = MainApp.instance;
        User user = app.getCurrentUser();
        float burnedCalories = (float) SessionInfo.getCaloriesBurned(
                user, training.avgSpeed, training.totalLength, totalHours, training.mode);
        training.burnedCalories = burnedCalories;

        training.lastEdit = DateUtils.nowString();
        training.status = status;
        storage.updateTraining(training);
    }

    public final void updateTrack() {
        track.avgAltitude = (int) recordingStats.getAvgAltitude();
        track.avgSlope = recordingStats.getAvgSlope();
        track.maxAltitude = (int) recordingStats.maxAltitude;
        track.maxSlope = recordingStats.getMaxSlope();
        track.minAltitude = (int) recordingStats.minAltitude;
        track.length = (int) recordingStats.totalLength;
        track.totalHeightDiff = (int) recordingStats.totalHeightDifference;
        track.avgSlopeDropping = recordingStats.getAvgSlopeDropping();
        track.avgSlopeRising = recordingStats.getAvgSlopeRising();
        track.heightDiffDropping = recordingStats.heightDiffDropping;
        track.heightDiffRising = recordingStats.heightDiffRising;
        track.maxSlopeDropping = recordingStats.maxSlopeDropping;
        track.maxSlopeRising = recordingStats.maxSlopeRising;
        track.totalLengthDropping = recordingStats.totalLengthDropping;
        track.totalLengthRising = recordingStats.totalLengthRising;
        track.lastEdit = DateUtils.nowString();
        storage.updateTrack(track);
    }

    @Override
    public String getContentText() {
        return getString(R.string.tour_service_start_notification_text_waiting_move);
    }

    @Override
    public String getContentTitle() {
        return getString(R.string.tour_service_start_notification_title);
    }

    @Override
    public Intent getActivityIntent() {
        Intent intent = super.getActivityIntent();
        if (track != null) {
            // Tells the opened activity whether this is a closed track; the extra is absent before
            // setMetadata.
            intent.putExtra("trackMote", closedTrack);
        }
        return intent;
    }

    @Override
    public Class<TrackRecordingActivity> getActivityClass() {
        return TrackRecordingActivity.class;
    }

    @Override
    public long getElapsedMillis() {
        // Keeps counting after stopRecording, since startTime is not reset.
        return startTime != 0 ? (SystemClock.elapsedRealtime() - startTime) : 0;
    }

    @Override
    public void onGpsLost() {
        // Appends an outage entry to the training notes. Its start is the lap's progressive, its
        // end the truncated total length, and its count the whole seconds since lastUpdateTime;
        // for example, 25,400 ms gives 25.
        if (currentLap != null) {
            MeasureList measures = training.parseNotes();
            if (measures == null) measures = new MeasureList();
            IntRange item = new IntRange();
            item.start = currentLap.progressive;
            item.end = (int) recordingStats.totalLength;
            item.count = (int) (SystemClock.elapsedRealtime() - lastUpdateTime) / 1000; // seconds
            measures.items.add(item);
            training.setNotesFrom(measures);
            storage.updateTraining(training);
        }
    }

    @Override
    public void onGpsRegained(long duration) {
        // Outages shorter than ten seconds are not kept: the last notes entry is removed and the
        // training is saved again.
        if (training != null && duration < 10000) { // dieci secondi
            MeasureList measures = training.parseNotes();
            if (measures != null && measures.items.size() > 0) {
                List<IntRange> items = measures.items;
                items.remove(items.size() - 1);
                training.setNotesFrom(measures);
                storage.updateTraining(training);
            }
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        Log.d(TAG, "onNewLocation: " + location);

        // Fixes before startLap or after stopRecording are dropped, so neither statistics nor
        // points change.
        if (!recording || paused) {
            return;
        }

        // Aggiornamento delle statistiche
        recordingStats.addLocation(location);

        // notifyCounter counts accepted fixes and, after the increment below, becomes each point's
        // progressive. So the first fix is point 1, which matches firstPoint.
        if (notifyCounter == 0) {
            firstPoint = new TrackPoint();
            firstPoint.setAccuracy((int) location.getAccuracy());
            firstPoint.setAltitude((int) GeoUtils.getCorrectedAltitude(location));
            firstPoint.setBearing((int) location.getBearing());
            firstPoint.setLatitude((float) location.getLatitude());
            firstPoint.setLongitude((float) location.getLongitude());
            firstPoint.setProgressive(1);
            // Reference point (update: beginning)
            track.altitude = (int) GeoUtils.getCorrectedAltitude(location);
            track.latitude = (float) location.getLatitude();
            track.longitude = (float) location.getLongitude();
            track.lastEdit = DateUtils.nowString();
            // Training
            training.altitude = (int) GeoUtils.getCorrectedAltitude(location);
            training.latitude = (float) location.getLatitude();
            training.longitude = (float) location.getLongitude();
            training.lastEdit = DateUtils.nowString();
        } else if (notifyCounter == 1) {
            firstPoint.setBearing((int) location.getBearing());
            recordingStats.getLastLocation().setBearing(location.getBearing());
            // update bearing of first point
            SQLiteDatabase database = storage.database;
            ContentValues values = new ContentValues();
            values.put("progressive", firstPoint.getProgressive());
            values.put("latitude", firstPoint.getLatitude());
            values.put("longitude", firstPoint.getLongitude());
            values.put("altitude", firstPoint.getAltitude());
            values.put("accuracy", firstPoint.getAccuracy());
            values.put("bearing", firstPoint.getBearing());
            values.put("trackUUID", track.uuid);
            database.update("trackPoint", values, "trackUUID = ? AND progressive = ?",
                    new String[]{track.uuid, "" + firstPoint.getProgressive()});
        }

        notifyCounter++;

        maxSpeed = Math.max(maxSpeed, recordingStats.getCurrentSpeed());
        lapDuration = SystemClock.elapsedRealtime() - startTime;

        // Posizione TRACK
        TrackPoint trackPoint = new TrackPoint();
        trackPoint.setAccuracy((int) location.getAccuracy());
        trackPoint.setAltitude((int) GeoUtils.getCorrectedAltitude(location));
        trackPoint.setBearing((int) location.getBearing());
        trackPoint.setLatitude((float) location.getLatitude());
        trackPoint.setLongitude((float) location.getLongitude());
        trackPoint.setProgressive(notifyCounter);
        lastPoint = trackPoint;

        boolean reached = false;

        if (closedTrack) {
            Location trackLocation = recordingStats.getLastLocation();
            if (trackLocation != null) {

                // is the last point back at the first one?
                float markDistance = GeoUtils.distanceToPoint(trackLocation, firstPoint);
                boolean markBearing = GeoUtils.isWithinHalfTurn(trackLocation.getBearing(), firstPoint.getBearing());
                float pointDistance = GeoUtils.distanceToPoint(location, firstPoint);
                boolean pointBearing = GeoUtils.isWithinHalfTurn(location.getBearing(), firstPoint.getBearing());

                // Entry test: true only if the current fix is under 20 from firstPoint with a
                // bearing within half a turn, while the stats' last location is not. For example,
                // markDistance 35 and pointDistance 12 with both bearings matching gives true.
                // markDistance 15 with a matching bearing gives false, so lingering near the start
                // does not trigger it.
                reached = !(markDistance < 20 && markBearing) && (pointDistance < 20 && pointBearing);
            }
        }

        // Snapping makes the stored track end exactly on its first point; the lap point below
        // keeps the raw fix.
        if (reached) {
            trackPoint.setLatitude(firstPoint.getLatitude());
            trackPoint.setLongitude(firstPoint.getLongitude());
            trackPoint.setAltitude(firstPoint.getAltitude());
            trackPoint.setBearing(firstPoint.getBearing());
        }

        // The track row is updated before its point is inserted, and the lap is updated before the
        // training because updateTraining reads the lap time.
        updateTrack();
        StorageDao.insertTrackPoint(storage.database, track, trackPoint);

        // Posizione LAP
        TrainingLapPoint lapPoint = new TrainingLapPoint();
        lapPoint.setAccuracy((int) location.getAccuracy());
        lapPoint.setAltitude((int) GeoUtils.getCorrectedAltitude(location));
        lapPoint.setBearing((int) location.getBearing());
        lapPoint.setLatitude((float) location.getLatitude());
        lapPoint.setLongitude((float) location.getLongitude());
        lapPoint.setProgressive(notifyCounter);
        // Lap points also carry the current speed and the elapsed lap time, which track points do
        // not.
        lapPoint.setSpeed(recordingStats.getCurrentSpeed());
        lapPoint.setTime(lapDuration);

        updateLap();
        updateTraining(2);
        StorageDao.insertTrainingLapPoint(storage.database, training, currentLap, lapPoint);

        // Completing a closed track pauses recording, switches the notification to the waiting
        // text and announces the finish by broadcast.
        if (reached && !paused) {
            stopRecording();
            String notificationTitle = getString(R.string.training_service_notification_title);
            String notificationText = getString(R.string.training_service_notification_text_waiting_move);
            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setWhen(System.currentTimeMillis());
            showForegroundNotification(notificationBuilder.build());
            // comunica che il tracciamento è finito
            Intent intent = new Intent();
            intent.setAction("com.obtania.android.service.tourservice.finish");
            sendBroadcast(intent);
            finished = true;
        }
    }

    /**
     * Runs only once, because paused guards against repeating the final saves. The training is
     * stored with status 0, and the periodic sync is told to stop.
     */
    public final void stopRecording() {
        if (!paused) {
            paused = true;
            updateLap();
            updateTraining(0);
            updateTrack();
            // interrompi la sincronizzazione periodica
            if (active)
                syncTask.cancelled = true;
        }
    }

    /**
     * If recording has already stopped, the foreground notification stays.
     */
    public void stopAndLeaveForeground() {
        if (!paused) {
            stopRecording();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A null track or training throws NullPointerException before the sync task and notification
     * are set up. The sync task covers this single track and its training.
     */
    public void setMetadata(Track track, Training training, boolean closedTrack) {
        this.track = track;
        this.training = training;
        this.closedTrack = closedTrack;
        if (this.track == null) throw new NullPointerException();
        if (this.training == null) throw new NullPointerException();
        // Sincronizzazione
        List<Track> tracks = new ArrayList<Track>();
        tracks.add(track);
        syncTask = new TrainingSyncTask(tracks, training);
        // Notifica foreground
        startNotification();
    }
}
