/*
 * Runs one two-way sync pass of trainings between the local database, the picture store and the
 * server. The pass first pushes locally recorded deletions. Then, for each given training not
 * deleted, it reconciles metadata, picture, laps and lap points. UploadReport keeps upload dates
 * and the last uploaded point per lap, and these decide what is still to push. Server state comes
 * either from a preloaded remoteTrainings list or from one request per training. Any exception
 * thrown along the way ends the whole pass and is returned by sync.
 */
package com.obtania.android.net;

import app.local.dao.StorageDao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;

import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpStatus;

public class TrainingSyncLogic {
	public static final String TAG = TrainingSyncLogic.class.getName();
	/**
	 * When false, trainings with status 2 are left out of the pass.
	 */
	public boolean syncRunningStatus;
    public List<Training> remoteTrainings;
    /**
     * Filled during the pass with every UUID in the local deleted list, and read afterwards
     * through getDeletedTrainingsUUIDs.
     */
    public List<String> deletedTrainingsUUIDs;

    public TrainingSyncLogic(boolean syncRunningStatus) {
		this.syncRunningStatus = syncRunningStatus;
	}

	/**
	 * Each training runs its steps in a fixed order. Metadata comes first, since a new UUID
	 * assigned there is used by the picture and lap steps after it. The picture comes next. Laps
	 * come last, and remote-only laps are inserted before local laps and points are pushed.
	 */
	private void innerSync(Training... trainings) throws Exception {
        MainApp app = MainApp.instance;
        LocalDatabase db = LocalDatabase.getInstance(app);
        PictureStorage storage = new PictureStorage();
		TrainingRESTClient client = new TrainingRESTClient();
		UploadReport uploadReport = new UploadReport(app);

        // Delete the previously deleted trainings
        List<String> deletedTrainingsUuids = db.auxInformationStore.getDeletedTrainingIds();
        // Every locally deleted UUID goes into this list, whether or not it was sent, so the loop
        // below never re-uploads it.
        deletedTrainingsUUIDs = new ArrayList<String>();
        // A deletion the server answers with any code other than 200 or 404 throws. That stops the
        // pass before any training is created or updated, though deletions already sent stay done.
        for (String deletedUUID : deletedTrainingsUuids) {
            // only deletions flagged with state 2 are sent to the server
            boolean delete = db.auxInformationStore.context
                    .getSharedPreferences("AuxInformations", Context.MODE_PRIVATE)
                    .getInt("TrainingsDeleted=" + deletedUUID, -1) == 2;

            if (delete) {
                int responseCode = client.deleteTrainingInfo(deletedUUID);
                switch (responseCode) {
                    case HttpStatus.SC_OK:
                        // Both 200 and 404 clear the local flag, because in either case the server
                        // no longer holds the training.
                        db.auxInformationStore.clearTrainingDeleted(deletedUUID);
                        Log.i(TAG, "Training " + deletedUUID + " properly deleted");
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        db.auxInformationStore.clearTrainingDeleted(deletedUUID);
                        Log.w(TAG, "Training " + deletedUUID + " already deleted");
                        break;
                    default:
                        throw new Exception("Exception deleting the Training " + deletedUUID);
                }
            }
            deletedTrainingsUUIDs.add(deletedUUID);
		}

		// Create/Update the not already deleted trainings
        for (Training training : trainings) {
			// status 2 is skipped unless syncRunningStatus is set
			if (!deletedTrainingsUUIDs.contains(training.uuid)
					&& (training.status != 2 || syncRunningStatus)) {

                // Looked up only after the deletion check, so deleted trainings cost no server
                // request.
                Training remoteTraining = searchRemoteTraining(client, training);

                // Detect if the training was deleted on the server
                if (remoteTraining == null && uploadReport.isTrainingUploaded(training)) {
                    Log.w(TAG, "Training " + training.uuid + " was already uploaded on the server but " +
                            "there is no longer. I will delete it locally too.");
					db.deleteTraining(training.uuid);
                    continue;
                }

                // Download remote (meta)changes if they exists
                if (remoteTraining != null && DateUtils.compareNullable(remoteTraining.lastEdit, training.lastEdit) > 0) {
                    Log.d(TAG, "[Meta] Remote changes for training " + training.uuid);
                    training.copyFrom(remoteTraining);
					db.updateTraining(training);
                    uploadReport.setTrainingUploadDate(training, DateUtils.nowString());
                } else if (uploadReport.hasTrainingEditToPush(training)) {
                    Log.d(TAG, "[Meta] Local changes for training " + training.uuid);
                    boolean success = false;
                    final int RETRY = 3;
                    // Makes up to three attempts. If the server answers not authorized for a
                    // training never uploaded, the training takes a fresh random UUID and the next
                    // attempt uploads under it. For a training already uploaded, the same request
                    // is simply repeated. After three failures the loop ends without throwing and
                    // the pass goes on to the picture. Other exceptions are not caught here and
                    // end the pass.
                    for (int i = 0; i < RETRY && !success; i++) {
                        Log.i(TAG, "Trying to upload training info for "
                                + training.uuid + ". Time#" + i);
                        try {
                            client.uploadTrainingInfo(training);
                            uploadReport.setTrainingUploadDate(training, DateUtils.nowString());
                            success = true;
                        } catch (NotAuthorizedException nae) {
                            Log.i(TAG, "Trying to upload training info for "
                                    + training.uuid + ". Time#" + i + ": not authorized, try to create a new UUID");

                            // a training that was never uploaded gets a new UUID
                            String newUUID = null;
                            if (!uploadReport.isTrainingUploaded(training)) {
                                String oldUUID = training.uuid;

                                // update SQLite info
                                SQLiteDatabase database = db.database;
                                try {
                                    // The new UUID goes on the object and on the training,
                                    // trainingLap and trainingLapPoint rows in one transaction, so
                                    // the rows stay linked. endTransaction rolls back unless
                                    // setTransactionSuccessful was reached.
                                    newUUID = training.uuid = UUID.randomUUID().toString();
                                    database.beginTransaction();
                                    ContentValues values = new ContentValues();
                                    values.put("uuid", newUUID);
                                    database.update("training", values, "uuid = ?", new String[]{
                                            oldUUID
                                            });

                                    values.clear();
                                    values.put("trainingUUID", newUUID);
                                    database.update("trainingLap", values, "trainingUUID = ?",
                                            new String[] { oldUUID });

                                    values.clear();
                                    values.put("trainingUUID", newUUID);
                                    database.update("trainingLapPoint", values, "trainingUUID = ?",
                                            new String[] { oldUUID });

                                    database.setTransactionSuccessful();
                                } finally {
                                    database.endTransaction();
                                }

                                // update picture cache
                                db.pictureStorage.renameTraining(oldUUID, newUUID);
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "[Meta] No changes for training " + training.uuid);
                }

				// Storing of picture on the server as needed
                String trainingUuid = training.uuid;
                // The local edit time is the picture file's modification time, and stays null when
                // there is no file.
                File file = new File(storage.context.getFilesDir(), "training/" + trainingUuid + "/picture.jpg");
                String localEdit = null;
                if (file.exists()) {
                    localEdit = DateUtils.formatCalendar(DateUtils.fromMillis(file.lastModified()));
                }
                String remoteEdit = null;
                if (remoteTraining != null) {
                    remoteEdit = remoteTraining.imageLastEdit;
                }
                Log.d(TAG, "[Image] Remote edit " + remoteEdit + " for training " + training.uuid);
                Log.d(TAG, "[Image] Local edit " + localEdit + " for training " + training.uuid);
                String lastUpload = uploadReport.getTrainingPictureUploadDate(training.uuid);
                // Worked case: the last picture upload is at T1 and the file was modified at T2,
                // later than T1, so localChanges is true. If the remote imageLastEdit is T3, later
                // than T2, remoteChanges is also true. Remote is checked first, so the server
                // picture replaces the local one. With no local file, the last upload date stands
                // in for the local edit.
                boolean localChanges = DateUtils.compareNullable(lastUpload, localEdit) < 0;
                String lastLocalEdit = localEdit != null ? localEdit : lastUpload;
                boolean remoteChanges = DateUtils.compareNullable(remoteEdit, lastLocalEdit) > 0;

                if (remoteChanges) {
                    Log.d(TAG, "[Image] Remote changes for training " + training.uuid);
                    Bitmap bmp = client.downloadTrainingPicture(training.uuid);
                    // Image cache
                    if (bmp != null) {
                        storage.saveTrainingPicture(training.uuid, bmp);
                        Log.i(TAG, "[Image] Bitmap saved for training " + training.uuid);
                        bmp.recycle();
                        // Recorded after the file is saved, so the date is not older than the
                        // file's timestamp; otherwise the next pass would see the downloaded file
                        // as a local edit. A failed download records nothing, so the next pass
                        // pulls again.
                        uploadReport.setTrainingPictureUploadDate(training.uuid, DateUtils.nowString());
                    }
                } else if (localChanges) {
                    Log.d(TAG, "[Image] Local changes for training " + training.uuid);
                    long begin = System.currentTimeMillis();
                    String picturePath = storage.getTrainingPicturePathById(training.uuid);
                    String base64Pic = null;
                    // The whole file is buffered and Base64-encoded in memory. A read error is
                    // only printed, which leaves base64Pic null, so nothing is sent and no date
                    // is recorded; the next pass tries again.
                    if (picturePath != null) {
                        java.io.FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new java.io.FileInputStream(picturePath);
                            ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
                            byte[] buf = new byte[1024];
                            int n;
                            while ((n = fileInputStream.read(buf)) != -1) {
                                streamOut.write(buf, 0, n);
                            }
                            base64Pic = Base64.encodeToString(streamOut.toByteArray(),
                                    Base64.DEFAULT);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        } finally {
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                        }
                    }
                    long end = System.currentTimeMillis();
                    long time = end - begin;
                    Log.v(TAG, "[Image] Bitmap processing in " + time + " milliseconds");

                    if (base64Pic != null) {
                        // The upload date is set only after the call returns, so a failed upload
                        // leaves the file newer than the recorded date for the next pass.
                        client.uploadTrainingPicture(training.uuid, base64Pic);
                        uploadReport.setTrainingPictureUploadDate(training.uuid, DateUtils.nowString());
                    }
                }

                // Laps
                Map<TrainingLap, List<TrainingLapPoint>> localTrainingLapPointsMap = new HashMap<TrainingLap, List<TrainingLapPoint>>();
                // Laps are loaded before remote-only laps are inserted below, so laps added in
                // this pass are left out of this pass's upload lists.
                List<TrainingLap> localLaps = StorageDao.loadLaps(db.database, training, false);
                List<TrainingLap> lapsToUpload = new ArrayList<TrainingLap>();
                for (TrainingLap lap : localLaps) {

                    boolean remoteLapUpToDate = false;
                    {
                        if (remoteTraining != null) {
                            TrainingLap remoteLap = null;
                            Log.d(TAG, "[Lap] " + remoteTraining.laps.size() + " laps found remotely for training " + remoteTraining.uuid);
                            // The scan does not stop at the first hit, so if several remote laps
                            // share a progressive, the last one is used.
                            for (TrainingLap remoteLapItem: remoteTraining.laps) {
                                if (remoteLapItem.progressive == lap.progressive) {
                                    Log.d(TAG, "[Lap] #" + lap.progressive + " found remotely with lastEdit " + remoteLapItem.lastEdit + " vs local with lastEdit " + lap.lastEdit);
                                    remoteLap = remoteLapItem;
                                }
                            }

                            // lastEdit values are compared as strings, lexicographically. A local
                            // lap whose lastEdit is null counts as older than a remote match that
                            // has one.
                            remoteLapUpToDate = remoteLap != null
                                    && remoteLap.lastEdit != null
                                    && DateUtils.compareNullable(remoteLap.lastEdit, lap.lastEdit) >= 0;
                        }
                    }
                    // A lap is pushed whole when it has no remote match, when the match has no
                    // lastEdit, or when the local lastEdit is newer. With no remote training at
                    // all, every local lap is pushed.
                    if (!remoteLapUpToDate) {
                        lapsToUpload.add(lap);
                    }

                    List<TrainingLapPoint> lapPoints = new ArrayList<TrainingLapPoint>();
                    // Only points after the last uploaded progressive are read. With 40 recorded
                    // and points 1 to 55 stored, rows 41 to 55 are queued, and after their upload
                    // 55 is recorded.
                    int previousPointProgressive = uploadReport.getLastTrainingLapPointUpload(training, lap);
                    SQLiteDatabase database = db.database;
                    String query = "trainingUUID = ? AND trainingLapProgressive = ? AND progressive > ?";
                    Cursor cursor = database.query("trainingLapPoint", null,
                            query, new String[] {
                                    training.uuid, lap.progressive + "", previousPointProgressive + ""
                            }, null, null, "progressive ASC");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        TrainingLapPoint point = StorageDao.readLapPoint(cursor);
                        lapPoints.add(point);
                        cursor.moveToNext();
                    }
                    cursor.close();

                    // Laps with no new points get no map entry, so no point request is sent for
                    // them.
                    if (!lapPoints.isEmpty()) {
                        localTrainingLapPointsMap.put(lap, lapPoints);
                    }
                }

                // download the laps that exist only remotely
                if (remoteTraining != null) {
                    // Each lap present remotely but not locally is stored with the server's
                    // points. Its last point progressive is recorded as uploaded, so those points
                    // are not sent back on a later pass. An empty point list records 0.
                    ArrayList<TrainingLap> newRemoteLaps = StorageDao.findNewLaps(remoteTraining.laps, localLaps);
                    if (newRemoteLaps.isEmpty()) {
                        Log.d(TAG, "[Lap] There aren't any new laps remotely");
                    } else {
                        Log.d(TAG, "[LAP] There are " + newRemoteLaps.size() + " new laps remotely");
                    }
                    for (TrainingLap lap : newRemoteLaps) {
                        List<TrainingLapPoint> trainingLapPoints = client
                                .retrieveTrainingLapPoints(remoteTraining, lap);
                        lap.points = trainingLapPoints;
                        StorageDao.insertTrainingLap(db.database, training, lap, true);
                        uploadReport.setLastTrainingLapPointUpload(training, lap, trainingLapPoints.isEmpty() ? 0 :
                                trainingLapPoints.get(trainingLapPoints.size() - 1).getProgressive());
                    }
                }

                // push laps
                if (lapsToUpload.size() > 0) {
                    // All outdated laps go in one request, and each lap then gets the same upload
                    // timestamp.
                    client.uploadTrainingLaps(training, lapsToUpload);
                    for (TrainingLap lap : lapsToUpload) {
                        uploadReport.setTrainingLapUploadDate(training, lap, DateUtils.nowString());
                    }
                }

                // push new lap points
                {
                    if (!localTrainingLapPointsMap.isEmpty()) {
                        for (Map.Entry<TrainingLap, List<TrainingLapPoint>> entry : localTrainingLapPointsMap
                                .entrySet()) {
                            TrainingLap lap = entry.getKey();
                            List<TrainingLapPoint> pointList = entry.getValue();
                            if (pointList.size() > 0) {
                                client.uploadTrainingLapPoints(training, lap, pointList);
                                uploadReport.setLastTrainingLapPointUpload(training, lap, pointList.get(pointList.size() - 1).getProgressive());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when a preloaded list lacks the UUID. With no list set, it makes one server
     * request per call.
     */
    private Training searchRemoteTraining(TrainingRESTClient client, Training training) throws Exception {
        // use the preloaded remote list when present, otherwise ask the server
        if (remoteTrainings == null) {
            return client.retrieveTrainingInfo(training.uuid);
        }

        for (Training remoteTraining: remoteTrainings) {
            if (remoteTraining.uuid.equals(training.uuid)) {
                return remoteTraining;
            }
        }
        return null;
    }

    public List<String> getDeletedTrainingsUUIDs() {
        return deletedTrainingsUUIDs;
    }

    public List<Training> getRemoteTrainings() {
        return remoteTrainings;
    }

    public void setDeletedTrainingsUUIDs(List<String> deletedTrainingsUUIDs) {
        this.deletedTrainingsUUIDs = deletedTrainingsUUIDs;
    }

    public void setRemoteTrainings(List<Training> remoteTrainings) {
        this.remoteTrainings = remoteTrainings;
    }

    /**
     * Returns null after a full pass, or the first exception, which is logged. Work done before
     * it, such as deletions and uploads already sent, stays done.
     */
    public Exception sync(Training... trainings) {
        try {
            innerSync(trainings);
            Log.i(TAG, "Training Sync successfull");
        } catch (Exception e) {
            Log.e(TAG, null, e);
            return e;
        }
        return null;
    }
}
