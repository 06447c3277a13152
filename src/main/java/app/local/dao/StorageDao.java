/*
 * Maps the local SQLite tables for trainings, laps, lap points, tracks, track points and track
 * notes to and from model objects. Readers select on the parent's uuid, walk the cursor from first
 * row to after-last, build one object per row and close the cursor. Writers fill ContentValues and
 * report whether SQLiteDatabase.insert returned a row id. Child rows are tied to parents only by
 * uuid and progressive numbers; for example, a lap's points are found by the training uuid plus
 * the lap's progressive. The methods keep no state, and the caller owns the database handle.
 */
package app.local.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;

import app.social.Visibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of the training, trainingLap, trainingLapPoint, track, trackPoint and
 * trackNote tables (see DatabaseHelper) and turns cursor rows into model objects. Columns are read
 * by name, so any SELECT * cursor of these tables can be passed to the cursor readers.
 */
public class StorageDao {

    private static final String TAG = "StorageDao";

    // Trainings

    public static Training fromCursor(Cursor c) {
        // Builds one Training from the row the cursor currently points at without moving the
        // cursor, so callers drive the iteration.
        Training training = new Training();
        // Rows of the local database
        training.sourceType = 0;
        // Each column is looked up by name on every row, and a cursor missing any column named
        // here cannot be read by this method.
        training.uuid = c.getString(c.getColumnIndex("uuid"));
        training.name = c.getString(c.getColumnIndex("name"));
        training.notes = c.getString(c.getColumnIndex("notes"));
        training.description = c.getString(c.getColumnIndex("description"));
        training.weather = c.getString(c.getColumnIndex("weather"));
        training.latitude = c.getFloat(c.getColumnIndex("latitude"));
        training.longitude = c.getFloat(c.getColumnIndex("longitude"));
        training.altitude = c.getFloat(c.getColumnIndex("altitude"));
        training.totalTime = c.getLong(c.getColumnIndex("totalTime"));
        training.totalLength = c.getLong(c.getColumnIndex("totalLength"));
        training.maxSpeed = c.getFloat(c.getColumnIndex("maxSpeed"));
        training.avgSpeed = c.getFloat(c.getColumnIndex("avgSpeed"));
        training.maxAltitude = c.getFloat(c.getColumnIndex("maxAltitude"));
        training.minAltitude = c.getFloat(c.getColumnIndex("minAltitude"));
        training.avgAltitude = c.getFloat(c.getColumnIndex("avgAltitude"));
        training.maxSlope = c.getFloat(c.getColumnIndex("maxSlope"));
        training.avgSlope = c.getFloat(c.getColumnIndex("avgSlope"));
        training.date = c.getString(c.getColumnIndex("date"));
        training.lastEdit = c.getString(c.getColumnIndex("lastEdit"));
        // The base64image column is mapped to imageLastEdit, the same pairing used for tracks and
        // notes.
        training.imageLastEdit = c.getString(c.getColumnIndex("base64image"));
        int modeIndex = c.getColumnIndex("mode");
        // isNull is checked first so a NULL mode gives a null field instead of a Mode built from
        // whatever getInt returns.
        training.mode = c.isNull(modeIndex) ? null : new Mode(c.getInt(modeIndex));
        training.kind = c.getInt(c.getColumnIndex("kind"));
        training.groupTrainingUuid = c.getString(c.getColumnIndex("groupTrainingUuid"));
        training.status = c.getInt(c.getColumnIndex("status"));
        training.totalHeightDiff = c.getInt(c.getColumnIndex("totalHeightDiff"));
        training.maxSlopeDropping = c.getFloat(c.getColumnIndex("maxSlopeDropping"));
        training.maxSlopeRising = c.getFloat(c.getColumnIndex("maxSlopeRising"));
        training.avgSlopeDropping = c.getFloat(c.getColumnIndex("avgSlopeDropping"));
        training.avgSlopeRising = c.getFloat(c.getColumnIndex("avgSlopeRising"));
        training.totalLengthDropping = c.getFloat(c.getColumnIndex("totalLengthDropping"));
        training.totalLengthRising = c.getFloat(c.getColumnIndex("totalLengthRising"));
        training.heightDiffDropping = c.getFloat(c.getColumnIndex("heightDiffDropping"));
        training.heightDiffRising = c.getFloat(c.getColumnIndex("heightDiffRising"));
        training.totalTimeDropping = c.getFloat(c.getColumnIndex("totalTimeDropping"));
        training.totalTimeRising = c.getFloat(c.getColumnIndex("totalTimeRising"));
        training.maxSpeedDropping = c.getFloat(c.getColumnIndex("maxSpeedDropping"));
        training.maxSpeedRising = c.getFloat(c.getColumnIndex("maxSpeedRising"));
        training.avgSpeedDropping = c.getFloat(c.getColumnIndex("avgSpeedDropping"));
        training.avgSpeedRising = c.getFloat(c.getColumnIndex("avgSpeedRising"));
        training.burnedCalories = c.getFloat(c.getColumnIndex("burnedCalories"));
        training.youtubeId = c.getString(c.getColumnIndex("ytId"));
        training.visibility = Visibility.parse(c.getString(c.getColumnIndex("visibility")));
        training.authorId = c.getLong(c.getColumnIndex("authorId"));
        return training;
    }

    /**
     * Pages through the training table: offset rows are skipped and at most limit rows are read.
     * where and orderBy are SQL fragments of the caller (null for all rows / no order).
     */
    public static ArrayList<Training> getTrainings(SQLiteDatabase db, String where, String orderBy,
            int offset, int limit, boolean loadLaps, boolean loadLapPoints) {
        ArrayList<Training> trainings = new ArrayList<Training>();
        // offset and limit are joined into SQLite's "offset,count" form. For example, offset 20
        // with limit 10 gives "20,10", which is rows 21 to 30 of the ordered result.
        Cursor c = db.query("training", null, where, null, null, null, orderBy, offset + "," + limit);
        // On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Training training = fromCursor(c);
            if (loadLaps) {
                // Each training costs one more query for its laps, and with loadLapPoints one more
                // per lap. A page of 10 trainings with 5 laps each therefore runs 1 + 10 + 50
                // queries.
                training.setLaps(loadLaps(db, training, loadLapPoints));
            }
            trainings.add(training);
            c.moveToNext();
        }
        c.close();
        return trainings;
    }

    // Laps

    /**
     * The training's laps in progressive order, each linked back to the training; with
     * withPoints their points are read as well.
     */
    public static ArrayList<TrainingLap> loadLaps(SQLiteDatabase db, Training training, boolean withPoints) {
        ArrayList<TrainingLap> laps = new ArrayList<TrainingLap>();
        // The uuid goes in as a selection argument, not into the SQL text. Ordering by progressive
        // makes the list order match the lap numbering.
        Cursor c = db.query("trainingLap", null, "trainingUUID = ?", new String[] {training.uuid},
                null, null, "progressive ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            TrainingLap lap = new TrainingLap();
            // Every lap refers back to the Training instance passed in.
            lap.training = training;
            lap.progressive = c.getInt(c.getColumnIndex("progressive"));
            lap.date = c.getString(c.getColumnIndex("date"));
            lap.time = c.getLong(c.getColumnIndex("time"));
            lap.maxSpeed = c.getFloat(c.getColumnIndex("maxSpeed"));
            lap.avgSpeed = c.getFloat(c.getColumnIndex("avgSpeed"));
            lap.lastEdit = c.getString(c.getColumnIndex("lastEdit"));
            lap.type = c.getInt(c.getColumnIndex("type"));
            lap.trackUuid = c.getString(c.getColumnIndex("trackUUID"));
            if (withPoints) {
                // Needs lap.progressive, set above, because the point query selects on it.
                lap.points = loadLapPoints(db, training, lap);
            }
            laps.add(lap);
            c.moveToNext();
        }
        c.close();
        return laps;
    }

    /**
     * Inserts the lap row of the training (a row with the same training and progressive is
     * replaced); with withPoints also the lap's points.
     */
    public static boolean insertTrainingLap(SQLiteDatabase db, Training training, TrainingLap lap, boolean withPoints) {
        ContentValues values = new ContentValues();
        values.put("progressive", lap.progressive);
        values.put("date", lap.date);
        values.put("time", lap.time);
        values.put("maxSpeed", lap.maxSpeed);
        // The stored average speed is whatever getAvgSpeed() returns, not the raw field.
        values.put("avgSpeed", lap.getAvgSpeed());
        values.put("lastEdit", lap.lastEdit);
        // The training's uuid is the link loadLaps selects on, and lap points carry it together
        // with the lap's progressive.
        values.put("trainingUUID", training.uuid);
        values.put("type", lap.type);
        values.put("trackUUID", lap.trackUuid);

        // insert returns -1 on failure instead of throwing, and the failure is logged with the
        // training uuid and lap number.
        long id = db.insert("trainingLap", null, values);
        if (id == -1L) {
            Log.e(TAG, "Failing during lap creation (" + training.uuid + " #" + lap.progressive + ")");
        }
        // The return value reports only the lap row. Point inserts run whether or not the lap row
        // succeeded, and their results are not checked.
        if (withPoints && lap.points != null) {
            for (TrainingLapPoint point : lap.points) {
                insertTrainingLapPoint(db, training, lap, point);
            }
        }
        return id != -1L;
    }

    public static boolean insertTrainingLapPoint(SQLiteDatabase db, Training training, TrainingLap lap, TrainingLapPoint point) {
        ContentValues values = new ContentValues();
        values.put("progressive", point.progressive);
        values.put("latitude", point.latitude);
        values.put("longitude", point.longitude);
        values.put("altitude", point.altitude);
        values.put("accuracy", point.accuracy);
        values.put("bearing", point.bearing);
        values.put("speed", point.speed);
        values.put("time", point.time);
        // trainingUUID plus trainingLapProgressive is what loadLapPoints selects on, so both must
        // match the parent lap for the point to be found again.
        values.put("trainingUUID", training.uuid);
        values.put("trainingLapProgressive", lap.progressive);
        return db.insert("trainingLapPoint", null, values) != -1L;
    }

    public static ArrayList<TrainingLapPoint> loadLapPoints(SQLiteDatabase db, Training training, TrainingLap lap) {
        ArrayList<TrainingLapPoint> points = new ArrayList<TrainingLapPoint>();
        Cursor c = db.query("trainingLapPoint", null, "trainingUUID = ? AND trainingLapProgressive = ?",
                new String[] {training.uuid, "" + lap.progressive}, null, null, "progressive ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            points.add(readLapPoint(c));
            c.moveToNext();
        }
        c.close();
        return points;
    }

    public static TrainingLapPoint readLapPoint(Cursor c) {
        TrainingLapPoint point = new TrainingLapPoint();
        point.progressive = c.getInt(c.getColumnIndex("progressive"));
        point.latitude = c.getFloat(c.getColumnIndex("latitude"));
        point.longitude = c.getFloat(c.getColumnIndex("longitude"));
        // altitude, accuracy and bearing are read with getInt, as whole numbers, while speed and
        // time are read as float and long.
        point.altitude = c.getInt(c.getColumnIndex("altitude"));
        point.accuracy = c.getInt(c.getColumnIndex("accuracy"));
        point.bearing = c.getInt(c.getColumnIndex("bearing"));
        point.speed = c.getFloat(c.getColumnIndex("speed"));
        point.time = c.getLong(c.getColumnIndex("time"));
        return point;
    }

    /**
     * The laps of remoteLaps that localLaps lacks (laps are equal by progressive).
     */
    public static ArrayList<TrainingLap> findNewLaps(List<TrainingLap> remoteLaps, List<TrainingLap> localLaps) {
        ArrayList<TrainingLap> newLaps = new ArrayList<TrainingLap>();
        // A null remote list gives no new laps, and a null local list makes every remote lap new.
        // contains compares each remote lap with every local one.
        if (remoteLaps == null) return newLaps;
        for (TrainingLap remoteLap : remoteLaps) {
            if (localLaps == null || !localLaps.contains(remoteLap)) {
                newLaps.add(remoteLap);
            }
        }
        return newLaps;
    }

    // Tracks

    /**
     * Pages through the track table like getTrainings.
     */
    public static ArrayList<Track> getTracks(SQLiteDatabase db, String where, String orderBy,
            int offset, int limit, boolean loadPoints, boolean loadNotes) {
        ArrayList<Track> tracks = new ArrayList<Track>();
        // Uses the same "offset,count" paging as getTrainings.
        Cursor c = db.query("track", null, where, null, null, null, orderBy, offset + "," + limit);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Track track = getTrack(c);
            if (loadNotes) {
                // Notes and points each add one query per track when requested.
                track.notes = getTrackNotes(db, track);
            }
            if (loadPoints) {
                track.points = getTrackPoints(db, track);
            }
            tracks.add(track);
            c.moveToNext();
        }
        c.close();
        return tracks;
    }

    public static Track getTrack(Cursor c) {
        Track track = new Track();
        // Points come from the local database
        track.pointsSource = 0;
        track.uuid = c.getString(c.getColumnIndex("uuid"));
        track.name = c.getString(c.getColumnIndex("name"));
        track.description = c.getString(c.getColumnIndex("description"));
        track.length = c.getInt(c.getColumnIndex("length"));
        track.maxAltitude = c.getInt(c.getColumnIndex("maxAltitude"));
        track.minAltitude = c.getInt(c.getColumnIndex("minAltitude"));
        track.avgAltitude = c.getInt(c.getColumnIndex("avgAltitude"));
        track.maxSlope = c.getFloat(c.getColumnIndex("maxSlope"));
        track.avgSlope = c.getFloat(c.getColumnIndex("avgSlope"));
        track.totalHeightDiff = c.getInt(c.getColumnIndex("totalHeightDiff"));
        track.latitude = c.getFloat(c.getColumnIndex("latitude"));
        track.longitude = c.getFloat(c.getColumnIndex("longitude"));
        track.altitude = c.getInt(c.getColumnIndex("altitude"));
        track.distanceThreshold = c.getInt(c.getColumnIndex("distanceThreshold"));
        int accessIndex = c.getColumnIndex("access");
        // Same null handling as the training mode: a NULL access column leaves access null.
        track.access = c.isNull(accessIndex) ? null : new Mode(c.getInt(accessIndex));
        track.difficulty = c.getInt(c.getColumnIndex("difficulty"));
        track.imageLastEdit = c.getString(c.getColumnIndex("base64image"));
        track.visibility = Visibility.parse(c.getString(c.getColumnIndex("visibility")));
        track.date = c.getString(c.getColumnIndex("date"));
        track.lastEdit = c.getString(c.getColumnIndex("lastEdit"));
        // The userId column is stored in userUuid as a long.
        track.userUuid = c.getLong(c.getColumnIndex("userId"));
        track.maxSlopeRising = c.getFloat(c.getColumnIndex("maxSlopeRising"));
        track.maxSlopeDropping = c.getFloat(c.getColumnIndex("maxSlopeDropping"));
        track.avgSlopeRising = c.getFloat(c.getColumnIndex("avgSlopeRising"));
        track.avgSlopeDropping = c.getFloat(c.getColumnIndex("avgSlopeDropping"));
        track.totalLengthRising = c.getFloat(c.getColumnIndex("totalLengthRising"));
        track.totalLengthDropping = c.getFloat(c.getColumnIndex("totalLengthDropping"));
        track.heightDiffRising = c.getFloat(c.getColumnIndex("heightDiffRising"));
        track.heightDiffDropping = c.getFloat(c.getColumnIndex("heightDiffDropping"));
        track.type = c.getInt(c.getColumnIndex("type"));
        track.ytid = c.getString(c.getColumnIndex("ytId"));
        return track;
    }

    /**
     * Inserts the point under the track's uuid; a point with the same progressive is replaced.
     */
    public static boolean insertTrackPoint(SQLiteDatabase db, Track track, TrackPoint point) {
        ContentValues values = new ContentValues();
        values.put("progressive", point.progressive);
        values.put("latitude", point.latitude);
        values.put("longitude", point.longitude);
        values.put("altitude", point.altitude);
        values.put("accuracy", point.accuracy);
        values.put("bearing", point.bearing);
        // Track points store only position, accuracy and bearing under the track uuid; unlike lap
        // points, they carry no speed or time.
        values.put("trackUUID", track.uuid);
        return db.insert("trackPoint", null, values) != -1L;
    }

    public static ArrayList<TrackPoint> getTrackPoints(SQLiteDatabase db, Track track) {
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
        // Points come back in ascending progressive order, whatever order they were inserted in.
        Cursor c = db.query("trackPoint", null, "trackUUID = ?", new String[] {track.uuid},
                null, null, "progressive ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            points.add(cursorToTrackPoint(c));
            c.moveToNext();
        }
        c.close();
        return points;
    }

    public static TrackPoint cursorToTrackPoint(Cursor c) {
        TrackPoint point = new TrackPoint();
        // Reads the columns insertTrackPoint writes apart from trackUUID, which is not copied back
        // onto the point.
        point.progressive = c.getInt(c.getColumnIndex("progressive"));
        point.latitude = c.getFloat(c.getColumnIndex("latitude"));
        point.longitude = c.getFloat(c.getColumnIndex("longitude"));
        point.altitude = c.getInt(c.getColumnIndex("altitude"));
        point.accuracy = c.getInt(c.getColumnIndex("accuracy"));
        point.bearing = c.getInt(c.getColumnIndex("bearing"));
        return point;
    }

    // Track notes

    public static boolean insertTrackNote(SQLiteDatabase db, TrackNote note) {
        ContentValues values = new ContentValues();
        // The note's own uuid is stored, so it keeps its identity across a save and load;
        // getNewNotes compares notes through it.
        values.put("uuid", note.uuid);
        values.put("trackUUID", note.trackUuid);
        // trackPointProgressive ties the note to a point of the track and sets the order in which
        // getTrackNotes returns notes.
        values.put("trackPointProgressive", note.trackPointProgressive);
        values.put("date", note.date);
        values.put("name", note.name);
        values.put("note", note.note);
        values.put("lastEdit", note.lastEdit);
        values.put("base64image", note.imageLastEdit);
        values.put("type", note.type);
        // The author is written through getAuthorUuid and read back by readTrackNote through
        // setAuthorUuid from the same column as a long.
        values.put("authorUUID", note.getAuthorUuid());
        return db.insert("trackNote", null, values) != -1L;
    }

    public static ArrayList<TrackNote> getTrackNotes(SQLiteDatabase db, Track track) {
        ArrayList<TrackNote> notes = new ArrayList<TrackNote>();
        Cursor c = db.query("trackNote", null, "trackUUID = ?", new String[] {track.uuid},
                null, null, "trackPointProgressive ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            notes.add(readTrackNote(c));
            c.moveToNext();
        }
        c.close();
        return notes;
    }

    public static TrackNote readTrackNote(Cursor c) {
        TrackNote note = new TrackNote();
        // Mirrors insertTrackNote column for column.
        note.uuid = c.getString(c.getColumnIndex("uuid"));
        note.trackUuid = c.getString(c.getColumnIndex("trackUUID"));
        note.trackPointProgressive = c.getInt(c.getColumnIndex("trackPointProgressive"));
        note.date = c.getString(c.getColumnIndex("date"));
        note.name = c.getString(c.getColumnIndex("name"));
        note.note = c.getString(c.getColumnIndex("note"));
        note.lastEdit = c.getString(c.getColumnIndex("lastEdit"));
        note.imageLastEdit = c.getString(c.getColumnIndex("base64image"));
        note.type = c.getInt(c.getColumnIndex("type"));
        note.setAuthorUuid(c.getLong(c.getColumnIndex("authorUUID")));
        return note;
    }
}
