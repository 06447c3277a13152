/*
 * Read-through memory cache for tracks and trainings keyed by UUID. Each getter checks its
 * LruCache first and, on a miss, loads from LocalDatabase, storing only non-null results, so a
 * record absent from the database is looked up again on every call. The put methods insert objects
 * directly under their own uuid.
 */
package app.cache;

import android.support.v4.util.LruCache;

import android.content.Context;

import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import app.local.storage.LocalDatabase;

public class TrackCache {

    public Context context;

    public LruCache<String, Track> tracks;

    public LruCache<String, Training> trainings;

    public TrackCache(Context context) {
        this.context = context;
        // sizeOf is not overridden, so the capacity counts entries: the eleventh distinct key
        // evicts the least recently used one.
        tracks = new LruCache<String, Track>(10);
        trainings = new LruCache<String, Training>(10);
    }

    public Track getTrack(String trackUuid) {
        Track track = tracks.get(trackUuid);
        if (track == null) {
            track = LocalDatabase.getInstance(context).getTrack(trackUuid, false, false);
            if (track != null)
                tracks.put(trackUuid, track);
        }
        return track;
    }

    public Training getTraining(String trainingUuid) {
        Training training = trainings.get(trainingUuid);
        if (training == null) {
            training = LocalDatabase.getInstance(context).getTraining(trainingUuid, false, false);
            if (training != null)
                trainings.put(trainingUuid, training);
        }
        return training;
    }

    public void putTrack(Track track) {
        tracks.put(track.uuid, track);
    }

    public void putTraining(Training training) {
        trainings.put(training.uuid, training);
    }
}
