/*
 * Fetches a set of trainings by UUID for local use, taking each one from a preloaded remote list
 * when that list has it and from the server otherwise. For each training found it also pulls the
 * training picture into local picture storage when the server reports one. When both flags are
 * set, it also fetches the points of each lap. Results build up in trainings, which retrieve
 * resets on every call. Callers set remoteTrainings first if they already hold the server list.
 */
package com.obtania.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;

import app.local.storage.PictureStorage;
import app.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class TrainingRetrieveLogic {
    public final static String TAG = TrainingRetrieveLogic.class.getName();
	public boolean retrieveLaps;
	public boolean retrieveLapPoints;
	public List<Training> trainings;
    public List<Training> remoteTrainings;

    public TrainingRetrieveLogic() {
		this(true, true);
	}

	public TrainingRetrieveLogic(boolean retrieveTrainingLap,
			boolean retrieveTrainingLapPoints) {
		this.retrieveLapPoints = retrieveTrainingLapPoints;
		this.retrieveLaps = retrieveTrainingLap;
	}

	/**
	 * Returns null on success, or the first exception thrown. That exception stops the loop, so
	 * trainings then holds only the UUIDs handled before it. A UUID with no training, either
	 * preloaded or on the server, is skipped without an error.
	 */
	public Exception retrieve(String... trainingUuids) {
        trainings = new ArrayList<Training>();
        Context ctx = MainApp.instance;
        UploadReport uploadReport = new UploadReport(ctx);
        PictureStorage storage = new PictureStorage();

		TrainingRESTClient client = new TrainingRESTClient();
		try {
            for (String trainingUuid: trainingUuids) {
                Training training = searchTraining(trainingUuid);
                if (training == null) {
                    training = client.retrieveTrainingInfo(trainingUuid);
                }

                if (training != null) {
                    Log.d(TAG, "ImageLastEdit " + training.imageLastEdit + " for training " + training.uuid);
                    // A blank or null imageLastEdit skips the picture step. Otherwise the picture
                    // date is stored whether or not a bitmap came back.
                    if (training.imageLastEdit != null && training.imageLastEdit.trim().length() > 0) {
                        Bitmap bmp = client.downloadTrainingPicture(trainingUuid);
                        if (bmp != null) {
                            storage.saveTrainingPicture(trainingUuid, bmp);
                            Log.i(TAG, "Picture downloaded and saved for training " + trainingUuid);
                            bmp.recycle();
                            System.gc();
                        } else {
                            Log.i(TAG, "Picture not found for training " + trainingUuid);
                        }

                        uploadReport.setTrainingPictureUploadDate(training.uuid, DateUtils.nowString());
                    }

                    // Lap points are fetched only when both flags are true. Each lap in
                    // training.laps then has its point list replaced by the server's.
                    if (retrieveLaps && retrieveLapPoints) {
                        List<TrainingLap> trainingLaps = training.laps;
                        for (TrainingLap lap : trainingLaps) {
                            List<TrainingLapPoint> trainingLapPoints = client
                                    .retrieveTrainingLapPoints(training, lap);
                            lap.points = trainingLapPoints;
                        }
                    }

                    trainings.add(training);
                }
            }
		} catch (Exception e) {
			Log.e(TAG, null, e);
			return e;
		}

		return null;
	}

    private Training searchTraining(String trainingUuid) {
        // Linear scan by uuid. It returns null when no list was set or nothing matches, which
        // makes retrieve ask the server.
        if (remoteTrainings == null) return null;

        for (Training training: remoteTrainings) {
            if (training.uuid.equals(trainingUuid)) {
                return training;
            }
        }
        return null;
    }

    public List<Training> getTrainings() {
		return trainings;
	}

    public List<Training> getRemoteTrainings() {
        return remoteTrainings;
    }

    public void setRemoteTrainings(List<Training> remoteTrainings) {
        this.remoteTrainings = remoteTrainings;
    }
}
