/*
 * Reads and clears deletion markers kept in the private "AuxInformations" shared preferences file,
 * where each deleted track, training or track note is stored under a key made of a prefix plus its
 * uuid. The getters scan every entry returned by getAll, keep the keys with a matching prefix and
 * cut that prefix off by a fixed character count. The track and training getters then read name,
 * mode and date from companion keys under the same uuid. Each clear method removes one marker
 * through PrefsCompat.applyChanges. Nothing is cached, so every call re-reads the preferences.
 */
package app.local.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.PrefsCompat;

public class AuxInformationStore {

    /**
     * Used to open the preferences on every call, so it must be set before any method runs.
     */
    public Context context;

    public AuxInformationStore(Context context) {
        this.context = context;
    }

    /**
     * Removes only the status marker for this uuid; the TracksNameDeleted, TracksModeDeleted and
     * TracksDateDeleted keys for it stay stored.
     */
    public void clearTrackDeleted(String uuid) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).edit();
        editor.remove("TracksDeleted=" + uuid);
        PrefsCompat.applyChanges(editor);
    }

    public void clearTrackNotesDeleted(String uuid) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).edit();
        prefs.remove("TrackNotesDeleted=" + uuid);
        PrefsCompat.applyChanges(prefs);
    }

    /**
     * Maps each note uuid to its stored value turned into text with toString, so an int value 3
     * becomes "3".
     */
    public Map<String, String> getTrackNotesDeleted() {
        Map<String, String> trackNotesDeleted = new HashMap<String, String>();

        SharedPreferences auxInfoPrefs = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE);

        Map<String, ?> allEntries = auxInfoPrefs.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("TrackNotesDeleted=")) {
                // 18 is the length of "TrackNotesDeleted=", so the key "TrackNotesDeleted=abc"
                // yields the uuid "abc".
                trackNotesDeleted.put(entry.getKey().substring(18), entry.getValue().toString());
            }
        }

        return trackNotesDeleted;
    }

    /**
     * Returns every marked uuid whatever its stored status, unlike getDeletedTracks, which skips
     * some statuses.
     */
    public List<String> getDeletedTrackIds() {
        List<String> deletedTrackIds = new ArrayList<String>();

        SharedPreferences auxInfoPrefs = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE);

        Map<String, ?> allEntries = auxInfoPrefs.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("TracksDeleted=")) {
                // 14 is the length of "TracksDeleted=", so the key "TracksDeleted=abc" yields
                // "abc".
                deletedTrackIds.add(entry.getKey().substring(14));
            }
        }
        return deletedTrackIds;
    }

    public List<String> getDeletedTrainingIds() {
        List<String> deletedTrainingIds = new ArrayList<String>();

        SharedPreferences auxInfoPrefs = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE);

        Map<String, ?> allEntries = auxInfoPrefs.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("TrainingsDeleted=")) {
                // 17 is the length of "TrainingsDeleted=".
                deletedTrainingIds.add(entry.getKey().substring(17));
            }
        }
        return deletedTrainingIds;
    }

    /**
     * Builds a Track for each marker whose int status is neither the default -1 nor 2; markers
     * with either value are skipped.
     */
    public List<Track> getDeletedTracks() {
        List<Track> deletedTracks = new ArrayList<Track>();

        SharedPreferences auxInfoPrefs = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE);

        Map<String, ?> allEntries = auxInfoPrefs.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("TracksDeleted=")) {
                String uuid = entry.getKey().substring(14);

                Track track = null;
                SharedPreferences prefs = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE);

                // getInt throws ClassCastException if this key holds a non-int value, and -1
                // stands for a missing key.
                int trackStatus = prefs.getInt("TracksDeleted=" + uuid, -1);
                if (trackStatus != -1 && trackStatus != 2) {
                    track = new Track();
                    track.uuid = uuid;
                    // Name and date come back null when their companion keys are absent, and the
                    // mode id falls back to 0.
                    track.name = prefs.getString("TracksNameDeleted=" + uuid, null);
                    int accessId = prefs.getInt("TracksModeDeleted=" + uuid, 0);
                    Mode access = new Mode(accessId);
                    track.access = access;
                    track.date = prefs.getString("TracksDateDeleted=" + uuid, null);
                }
                if (track != null) deletedTracks.add(track);
            }
        }
        return deletedTracks;
    }

    /**
     * Same scan as getDeletedTracks, applied to the TrainingsDeleted= keys; statuses -1 and 2 are
     * skipped, and a missing mode id becomes 0.
     */
    public List<Training> getDeletedTrainings() {
        List<Training> deletedTrainings = new ArrayList<Training>();

        SharedPreferences auxInfoPrefs = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE);

        Map<String, ?> allEntries = auxInfoPrefs.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("TrainingsDeleted=")) {
                String uuid = entry.getKey().substring(17);

                Training training = null;
                SharedPreferences prefs = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE);

                int trainingStatus = prefs.getInt("TrainingsDeleted=" + uuid, -1);
                if (trainingStatus != -1 && trainingStatus != 2) {
                    training = new Training();
                    training.uuid = uuid;
                    training.name = prefs.getString("TrainingsNameDeleted=" + uuid, null);
                    int modeId = prefs.getInt("TrainingsModeDeleted=" + uuid, 0);
                    Mode mode = new Mode(modeId);
                    training.mode = mode;
                    training.date = prefs.getString("TrainingsDateDeleted=" + uuid, null);
                }
                if (training != null) deletedTrainings.add(training);
            }
        }
        return deletedTrainings;
    }

    public void clearTrainingDeleted(String uuid)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).edit();
        editor.remove("TrainingsDeleted=" + uuid);
        PrefsCompat.applyChanges(editor);
    }
}
