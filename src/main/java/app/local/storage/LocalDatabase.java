/*
 * Keeps one writable SQLite database behind a shared instance and uses it to store trainings with
 * their laps and lap points, and tracks with their points and notes, and to read users.
 * getInstance builds the object from the application context, and open() must then run to create
 * the helper objects and fetch the database; every data method reads that shared database field.
 * Training and track writes run inside transactions and end by broadcasting an intent that names
 * the kind of change. Row mapping, lap, point and note inserts and paged queries go through
 * StorageDao, and deletes also remove the stored picture through pictureStorage.
 */
package app.local.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.user.User;

import app.local.dao.StorageDao;

import java.util.ArrayList;
import java.util.List;

public class LocalDatabase {
    /**
     * Shared instance, set by the first getInstance call and never cleared, not even by close().
     */
    public static LocalDatabase instance;

    /**
     * Writable handle obtained from dbHelper in open(); close() closes the helper but leaves this
     * reference set.
     */
    public SQLiteDatabase database;
    public DatabaseHelper dbHelper;
    public AuxInformationStore auxInformationStore;
    public AppContext appContext;
    public PictureStorage pictureStorage;

    /**
     * Holds the application context when built through getInstance; it is also the sender of every
     * change broadcast below.
     */
    public Context context;

    /**
     * Keeps whatever context the caller passes; only getInstance converts it to the application
     * context first.
     */
    public LocalDatabase(Context context){
        this.context = context;
    }

    public static LocalDatabase getInstance(Context context){
        // The first call creates the instance from that caller's application context; later calls
        // return the same object and ignore their argument.
        if(instance == null) {
            instance = new LocalDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Must be called before any data method. Until then database, auxInformationStore and
     * pictureStorage are null.
     */
    public void open(){
        // Each call builds fresh helper objects and replaces the ones from an earlier call.
        dbHelper = new DatabaseHelper(context);
        auxInformationStore = new AuxInformationStore(context);
        appContext = new AppContext(context);
        pictureStorage = new PictureStorage();

        database = dbHelper.getWritableDatabase();
    }

    public void close(){
        // The null check lets close() run safely before open() has ever been called.
        if(dbHelper != null) dbHelper.close();
    }

    /**
     * Delegates to UserDao with the shared database; the two flags decide whether circles and the
     * circle map come along.
     */
    public User getUser(Long id, boolean loadCircles, boolean loadCircleMap) {
        return UserDao.getUser(database, id, loadCircles, loadCircleMap);
    }

    public Training getTraining(String uuid, boolean loadLaps, boolean loadLapPoints) {

        SQLiteDatabase db = this.database;

        Training training = null;
        // The uuid is a bound argument; with no match the cursor is empty, moveToFirst returns
        // false and null is returned.
        Cursor c = db.query("training", null, "uuid = ?", new String[] {uuid}, null, null, null);
        if(c.moveToFirst()){
            // Only the first row is mapped, so any further rows with the same uuid are ignored.
            training = StorageDao.fromCursor(c);

            // Load laps
            if(loadLaps){
                // loadLapPoints is passed through to StorageDao, which decides whether each lap
                // also gets its points.
                training.setLaps(StorageDao.loadLaps(db, training, loadLapPoints));
            }

            c.moveToNext();
        }
        c.close();
        return training;
    }

    public boolean insertTraining(Training training, boolean insertLaps, boolean insertLapsPoints){
        // Wraps the single training in a list, so it shares the transaction, error handling and
        // broadcast of the batch path.
        List<Training> trainings = new ArrayList<>(1);
        trainings.add(training);
        return insertTrainings(trainings, insertLaps, insertLapsPoints);
    }

    /**
     * Inserts all trainings in one transaction, so either every row commits or the first failure
     * rolls back the whole batch and false is returned. For example, with three trainings where
     * the second insert returns -1, the exception skips setTransactionSuccessful and
     * endTransaction also undoes the first one.
     */
    public boolean insertTrainings(List<Training> trainings, boolean insertLaps, boolean insertLapsPoints) {
        SQLiteDatabase db = this.database;

        // The same values are reused for every training of the list
        ContentValues values = new ContentValues();

        // Starting at -1 makes an empty list return false: the loop never runs and the check at
        // the end still sees -1.
        long insertResult = -1L;
        try{
            db.beginTransaction();
            // Every key is put again on each pass, even when its value is null, so no value
            // carries over from the previous training.
            for(Training training : trainings){
                values.put("uuid", training.uuid);
                values.put("name", training.name);
                values.put("notes", training.getNotes());
                values.put("description", training.description);
                values.put("weather", training.weather);
                values.put("latitude", training.latitude);
                values.put("longitude", training.longitude);
                values.put("altitude", training.getAltitude());
                values.put("totalTime", training.totalTime);
                values.put("totalLength", training.totalLength);
                values.put("maxSpeed", training.maxSpeed);
                values.put("avgSpeed", training.avgSpeed);
                values.put("maxAltitude", training.maxAltitude);
                values.put("minAltitude", training.minAltitude);
                values.put("avgAltitude", training.avgAltitude);
                values.put("maxSlope", training.maxSlope);
                values.put("avgSlope", training.avgSlope);
                values.put("date", training.date);
                values.put("lastEdit", training.lastEdit);
                values.put("base64image", training.imageLastEdit);
                // mode and visibility are stored as their id and serialized form, or as null when
                // they are absent.
                values.put("mode", training.mode == null ? null : training.mode.id);
                values.put("kind", training.kind);
                values.put("groupTrainingUuid", training.getGroupTrainingUuid());
                values.put("status", training.status);
                values.put("totalHeightDiff", training.totalHeightDiff);
                values.put("maxSlopeDropping", training.maxSlopeDropping);
                values.put("maxSlopeRising", training.maxSlopeRising);
                values.put("avgSlopeDropping", training.avgSlopeDropping);
                values.put("avgSlopeRising", training.avgSlopeRising);
                values.put("totalLengthDropping", training.totalLengthDropping);
                values.put("totalLengthRising", training.totalLengthRising);
                values.put("heightDiffDropping", training.heightDiffDropping);
                values.put("heightDiffRising", training.heightDiffRising);
                values.put("totalTimeDropping", training.totalTimeDropping);
                values.put("totalTimeRising", training.totalTimeRising);
                values.put("maxSpeedDropping", training.maxSpeedDropping);
                values.put("maxSpeedRising", training.maxSpeedRising);
                values.put("avgSpeedDropping", training.avgSpeedDropping);
                values.put("avgSpeedRising", training.avgSpeedRising);
                values.put("burnedCalories", training.burnedCalories);
                values.put("ytId", training.getYoutubeId());
                values.put("visibility", training.visibility == null ? null : training.visibility.serialize());
                values.put("authorId", training.authorId);

                // SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected,
                // rather than throwing.
                insertResult = db.insert("training", null, values);

                // Laps are written before the training's own result is checked; if that insert
                // failed, the exception below rolls them back with everything else.
                if (insertLaps && training.laps != null) {
                    for (TrainingLap lap : training.laps) {
                        StorageDao.insertTrainingLap(db, training, lap, insertLapsPoints);
                    }
                }

                if (insertResult == -1L) {
                    Log.e("TrainingStorageUtil", "Failing during training creation (" + training.name +")");
                    // Throwing leaves the loop and skips setTransactionSuccessful, which is how
                    // one failed row undoes the whole batch.
                    throw new Exception("Failing during training creation (" + training.name +")");
                }
            }
            // Reached only when every training inserted, so endTransaction commits.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("TrainingStorageUtil", "Failing during trainings creation", e);
            // Everything was rolled back, whatever the last insert returned.
            insertResult = -1L;
        } finally {
            // Commits if the transaction was marked successful above; otherwise it rolls back.
            db.endTransaction();
        }
        boolean success = insertResult != -1L;
        // The new-trainings broadcast goes out whether the batch committed or not.
        Intent intent = new Intent("com.obtania.local.trainings.NEW");
        context.sendBroadcast(intent);
        return success;
    }

    /**
     * Loads every training; on an empty table the cursor is already after last, so the loop is
     * skipped and an empty list is returned.
     */
    public ArrayList<Training> getAllTrainings(boolean loadLaps, boolean loadLapPoints) {
        SQLiteDatabase db = this.database;
        ArrayList<Training> trainings = new ArrayList<Training>();
        Training training = null;

        Cursor c = db.query("training", null, null, null, null, null, "_id DESC");
        c.moveToFirst();
        while(!c.isAfterLast()) {
            training = StorageDao.fromCursor(c);

            // Load laps
            if(loadLaps){
                // loadLaps is called once per training, so loading laps for N trainings makes N
                // extra calls.
                training.setLaps(StorageDao.loadLaps(db, training, loadLapPoints));
            }
            trainings.add(training);
            c.moveToNext();
        }
        c.close();

        return trainings;
    }

    /**
     * Updates the lap found by the training's uuid and the lap's progressive number, and returns
     * true when at least one row changed; false means no such lap row exists, because nothing is
     * inserted here.
     */
    public boolean updateTrainingLap(Training training, TrainingLap lap){
        SQLiteDatabase db = this.database;

        ContentValues values = new ContentValues();

        values.put("progressive", lap.progressive);
        values.put("date", lap.date);
        values.put("time", lap.time);
        values.put("maxSpeed", lap.maxSpeed);
        values.put("avgSpeed", lap.getAvgSpeed());
        values.put("lastEdit", lap.lastEdit);
        values.put("trainingUUID", training.uuid);
        values.put("trackUUID", lap.trackUuid);
        values.put("type", lap.type);

        // progressive is turned into text because selection arguments must be strings, so 3
        // becomes "3".
        return db.update("trainingLap", values,
            "trainingUUID = ? AND progressive = ?", new String[] {
                training.uuid, "" + lap.progressive
            }) > 0;
    }

    /**
     * Rewrites every column except uuid for the row with this training's uuid; laps and lap points
     * are not touched.
     */
    public void updateTraining(Training training){
        SQLiteDatabase db = database;
        ContentValues values = new ContentValues();

        values.put("name", training.name);
        values.put("notes", training.getNotes());
        values.put("description", training.description);
        values.put("weather", training.weather);
        values.put("latitude", training.latitude);
        values.put("longitude", training.longitude);
        values.put("altitude", training.getAltitude());
        values.put("totalTime", training.totalTime);
        values.put("totalLength", training.totalLength);
        values.put("maxSpeed", training.maxSpeed);
        values.put("avgSpeed", training.avgSpeed);
        values.put("maxAltitude", training.maxAltitude);
        values.put("minAltitude", training.minAltitude);
        values.put("avgAltitude", training.avgAltitude);
        values.put("maxSlope", training.maxSlope);
        values.put("avgSlope", training.avgSlope);
        values.put("date", training.date);
        values.put("lastEdit", training.lastEdit);
        values.put("base64image", training.imageLastEdit);
        values.put("mode", training.mode == null ? null : training.mode.id);
        values.put("kind", training.kind);
        values.put("groupTrainingUuid", training.getGroupTrainingUuid());
        values.put("status", training.status);

        values.put("totalHeightDiff", training.totalHeightDiff);
        values.put("maxSlopeDropping", training.maxSlopeDropping);
        values.put("maxSlopeRising", training.maxSlopeRising);
        values.put("avgSlopeDropping", training.avgSlopeDropping);
        values.put("avgSlopeRising", training.avgSlopeRising);
        values.put("totalLengthDropping", training.totalLengthDropping);
        values.put("totalLengthRising", training.totalLengthRising);
        values.put("heightDiffDropping", training.heightDiffDropping);
        values.put("heightDiffRising", training.heightDiffRising);
        values.put("totalTimeDropping", training.totalTimeDropping);
        values.put("totalTimeRising", training.totalTimeRising);
        values.put("maxSpeedDropping", training.maxSpeedDropping);
        values.put("maxSpeedRising", training.maxSpeedRising);
        values.put("avgSpeedDropping", training.avgSpeedDropping);
        values.put("avgSpeedRising", training.avgSpeedRising);
        values.put("burnedCalories", training.burnedCalories);
        values.put("ytId", training.getYoutubeId());
        values.put("visibility", training.visibility == null ? null : training.visibility.serialize());
        values.put("authorId", training.authorId);

        try{
            db.beginTransaction();

            // The update count is not checked, so the edit broadcast below is sent even when no
            // row matched.
            db.update("training", values,
                    "uuid = ?", new String[] {
                            training.uuid
                    });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Intent intent = new Intent("com.obtania.local.trainings.EDIT");
        context.sendBroadcast(intent);
    }

    /**
     * Removes the training, its laps and its lap points in one transaction, so none of the three
     * is left behind without the others.
     */
    public void deleteTraining(String uuid) {
        SQLiteDatabase db = database;

        try{
            db.beginTransaction();

            db.delete("training", "uuid = ?", new String[] {uuid});
            db.delete("trainingLap", "trainingUUID = ?", new String[] {uuid});
            db.delete("trainingLapPoint", "trainingUUID = ?", new String[] {uuid});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The picture is removed only after the rows commit; if the transaction throws, this line
        // and the broadcast are skipped.
        pictureStorage.deleteTrainingPicture(uuid);

        Intent intent = new Intent("com.obtania.local.trainings.REMOVE");
        context.sendBroadcast(intent);
    }

    public void deleteTraining(Training training) {
        deleteTraining(training.uuid);
    }

    /**
     * Returns a page of trainings ordered by date ascending, with no selection, using the given
     * offset and limit.
     */
    public ArrayList<Training> getTrainings(int offset, int limit, boolean loadLaps, boolean loadLapPoints) {
        return StorageDao.getTrainings(database, null, "date", offset, limit, loadLaps, loadLapPoints);
    }

    /**
     * Same page query with the order reversed, newest date first.
     */
    public ArrayList<Training> getTrainingsDescending(int offset, int limit, boolean loadLaps, boolean loadLapPoints) {
        return StorageDao.getTrainings(database, null, "date DESC", offset, limit, loadLaps, loadLapPoints);
    }

    /**
     * Inserts the track row and, only if it was accepted, its points and notes, all in one
     * transaction. A rejected row does not throw here, so the transaction still commits and the
     * method returns false.
     */
    public boolean insertTrack(Track track, boolean insertPoints, boolean insertNotes) {
        SQLiteDatabase db = this.database;

        ContentValues values = new ContentValues();
        values.put("uuid", track.uuid);
        values.put("name", track.name);
        values.put("date", track.date);
        values.put("description", track.description);
        values.put("length", track.length);
        values.put("maxAltitude", track.maxAltitude);
        values.put("minAltitude", track.minAltitude);
        values.put("avgAltitude", track.avgAltitude);
        values.put("maxSlope", track.maxSlope);
        values.put("avgSlope", track.avgSlope);
        values.put("totalHeightDiff", track.totalHeightDiff);
        values.put("type", track.getType());
        values.put("maxSlopeDropping", track.maxSlopeDropping);
        values.put("maxSlopeRising", track.maxSlopeRising);
        values.put("avgSlopeDropping", track.avgSlopeDropping);
        values.put("avgSlopeRising", track.avgSlopeRising);
        values.put("totalLengthDropping", track.totalLengthDropping);
        values.put("totalLengthRising", track.totalLengthRising);
        values.put("heightDiffDropping", track.heightDiffDropping);
        values.put("heightDiffRising", track.heightDiffRising);
        values.put("latitude", track.latitude);
        values.put("longitude", track.longitude);
        values.put("altitude", track.getAltitude());
        values.put("distanceThreshold", track.getDistanceThreshold());

        // access and visibility are left out when null, so their columns take the table default
        // instead of an explicit value.
        if(track.access != null) values.put("access", track.access.id);

        values.put("difficulty", track.difficulty);
        values.put("base64image", track.imageLastEdit);
        if(track.visibility != null) values.put("visibility", track.visibility.serialize());
        values.put("lastEdit", track.lastEdit);
        values.put("base64image", track.imageLastEdit);
        values.put("userId", track.userUuid);
        values.put("ytId", track.getYtid());

        long insertResult;
        try{
            db.beginTransaction();
            insertResult = db.insert("track", null, values);

            // Points and notes are written only when the track insert returned a row id.
            if (insertResult != -1) {
                if (insertPoints && track.points != null) {
                    for (TrackPoint trackPoint : track.points) {
                        StorageDao.insertTrackPoint(db, track, trackPoint);
                    }
                }
                if (insertNotes && track.notes != null) {
                    for (TrackNote trackNote : track.notes) {
                        StorageDao.insertTrackNote(db, trackNote);
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Success reflects only the track row; the results of the point and note inserts are not
        // checked.
        boolean success = insertResult != -1L;
        Intent intent = new Intent("com.obtania.local.tracks.NEW");
        context.sendBroadcast(intent);
        return success;
    }

    /**
     * Writes one note through StorageDao with no transaction opened here and returns its result.
     */
    public boolean insertTrackNote(TrackNote trackNote){
        return StorageDao.insertTrackNote(database, trackNote);
    }

    /**
     * Rewrites the note row matched by uuid, including its track link and point position; note
     * edits send no broadcast.
     */
    public void updateTrackNote(TrackNote note) {
        SQLiteDatabase db = this.database;

        ContentValues values = new ContentValues();
        values.put("uuid", note.uuid);
        values.put("trackUUID", note.trackUuid);
        values.put("trackPointProgressive", note.trackPointProgressive);
        values.put("date", note.date);

        values.put("name", note.name);
        values.put("note", note.note);
        values.put("lastEdit", note.lastEdit);
        values.put("base64image", note.imageLastEdit);
        values.put("type", note.type);
        values.put("authorUUID", note.getAuthorUuid());

        try{
            db.beginTransaction();

            db.update("trackNote", values,
                    "uuid = ?", new String[] {
                            note.uuid
                    });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the track row matched by uuid; its points and notes are left as they are.
     */
    public void updateTrack(Track track) {
        SQLiteDatabase db = this.database;

        ContentValues values = new ContentValues();

        values.put("name", track.name);
        values.put("date", track.date);
        values.put("description", track.description);
        values.put("length", track.length);
        values.put("maxAltitude", track.maxAltitude);
        values.put("minAltitude", track.minAltitude);
        values.put("avgAltitude", track.avgAltitude);
        values.put("maxSlope", track.maxSlope);
        values.put("avgSlope", track.avgSlope);
        values.put("totalHeightDiff", track.totalHeightDiff);
        values.put("type", track.getType());
        values.put("maxSlopeDropping", track.maxSlopeDropping);
        values.put("maxSlopeRising", track.maxSlopeRising);
        values.put("avgSlopeDropping", track.avgSlopeDropping);
        values.put("avgSlopeRising", track.avgSlopeRising);
        values.put("totalLengthDropping", track.totalLengthDropping);
        values.put("totalLengthRising", track.totalLengthRising);
        values.put("heightDiffDropping", track.heightDiffDropping);
        values.put("heightDiffRising", track.heightDiffRising);
        values.put("latitude", track.latitude);
        values.put("longitude", track.longitude);
        values.put("altitude", track.getAltitude());
        values.put("distanceThreshold", track.getDistanceThreshold());

        // A missing access or visibility is stored as null, as insertTrack leaves it.
        values.put("access", track.access == null ? null : track.access.id);

        values.put("difficulty", track.difficulty);
        values.put("base64image", track.imageLastEdit);
        values.put("visibility", track.visibility == null ? null : track.visibility.serialize());
        values.put("lastEdit", track.lastEdit);
        values.put("base64image", track.imageLastEdit);
        values.put("userId", track.userUuid);
        values.put("ytId", track.getYtid());

        try{
            db.beginTransaction();

            db.update("track", values,
                    "uuid = ?", new String[] {
                            track.uuid
                    });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Intent intent = new Intent("com.obtania.local.tracks.EDIT");
        context.sendBroadcast(intent);
    }

    /**
     * Deletes the track row with its points and notes in one transaction, then its picture, then
     * broadcasts the removal.
     */
    public void deleteTrack(String uuid) {
        SQLiteDatabase db = this.database;

        try{
            db.beginTransaction();

            db.delete("track", "uuid = ?", new String[] {uuid});
            db.delete("trackPoint", "trackUUID = ?", new String[] {uuid});
            db.delete("trackNote", "trackUUID = ?", new String[] {uuid});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        pictureStorage.deleteTrackPicture(uuid);

        Intent intent = new Intent("com.obtania.local.tracks.REMOVE");
        context.sendBroadcast(intent);
    }

    public void deleteTrack(Track track) {
        deleteTrack(track.uuid);
    }

    /**
     * Returns a page of tracks by ascending date, loading points and notes only when asked.
     */
    public ArrayList<Track> getTracks(int offset, int limit, boolean loadPoints, boolean loadNotes) {
        return StorageDao.getTracks(database, null, "date", offset, limit, loadPoints, loadNotes);
    }

    public ArrayList<Track> getTracksDescending(int offset, int limit, boolean loadPoints, boolean loadNotes) {
        return StorageDao.getTracks(database, null, "date DESC", offset, limit, loadPoints, loadNotes);
    }

    /**
     * Follows the same single-row pattern as getTraining: it returns null when no track has the
     * uuid, otherwise the first match, with notes and then points loaded on request.
     */
    public Track getTrack(String uuid, boolean loadPoints, boolean loadNotes) {

        SQLiteDatabase db = this.database;

        Track track = null;
        Cursor c = db.query("track", null, "uuid = ?", new String[] {uuid}, null, null, null);
        if(c.moveToFirst()){
            track = StorageDao.getTrack(c);

            if(loadNotes){
                track.notes = StorageDao.getTrackNotes(db, track);
            }
            if(loadPoints){
                track.points = StorageDao.getTrackPoints(db, track);
            }

            c.moveToNext();
        }
        c.close();

        return track;
    }

    public ArrayList<Track> getUserTracks(long userId, boolean loadPoints, boolean loadNotes) {
        SQLiteDatabase db = this.database;
        ArrayList<Track> tracks = new ArrayList<Track>();
        Track track = null;

        // userId is bound as text built from the long, so 42 becomes "42"; rows come back with the
        // highest _id first.
        Cursor c = db.query("track", null, "userId = ?", new String[] {"" + userId}, null, null, "_id DESC");
        c.moveToFirst();

        while(!c.isAfterLast()) {
            track = StorageDao.getTrack(c);

            if(loadNotes){
                track.notes = StorageDao.getTrackNotes(db, track);
            }

            if(loadPoints){
                track.points = StorageDao.getTrackPoints(db, track);
            }
            tracks.add(track);
            c.moveToNext();
        }
        c.close();

        return tracks;
    }

    /**
     * Reads the points of one track through StorageDao using the shared database.
     */
    public ArrayList<TrackPoint> getTrackPoints(Track track){
        return StorageDao.getTrackPoints(database, track);
    }

    // Counts the trainings, tracks and users edited after the last sync date
    public int countUpdatesSinceLastSync() {
        // Reads through auxInformationStore, which open() creates, so open() must have run first.
        SharedPreferences preferences = auxInformationStore.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE);
        // The same value is bound to all three placeholders, so a missing date is replaced before
        // binding.
        String lastSyncLocalDate = preferences.getString("LastSyncDate", null);
        if(lastSyncLocalDate == null) lastSyncLocalDate = "";

        // UNION drops duplicate rows, so two edits in one table with the same lastEdit count once;
        // the result is the number of distinct label and lastEdit pairs.
        String sql = "SELECT 'training' AS label, lastEdit FROM training WHERE lastEdit > ? ";
        sql += " UNION ";
        sql += "SELECT 'track' AS label, lastEdit FROM track WHERE lastEdit > ? ";
        sql += " UNION ";
        sql += "SELECT 'user' AS label, lastEdit FROM user WHERE lastEdit > ? ";

        Cursor c = null;
        try{
            c = database.rawQuery(sql, new String[]{lastSyncLocalDate, lastSyncLocalDate, lastSyncLocalDate});
            // Only the row count is used; the finally block still closes the cursor after the
            // value is returned from inside the try.
            return c.getCount();
        } finally {
            if(c != null){
                c.close();
            }
        }
    }
}
