/*
 * Builds complete Track objects for a list of uuids. It takes each track from the remoteTracks
 * list given through setRemoteTracks, or from the server when it is not there. For each track it
 * stores the picture locally when imageLastEdit is non-blank, optionally loads points and notes
 * from the server, and appends the track to tracks. Failures are returned, not thrown, so the
 * caller inspects retrieve's result and then reads getTracks.
 */
package com.obtania.android.net;

import android.graphics.Bitmap;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackNote;
import com.obtania.android.track.TrackPoint;

import app.local.storage.PictureStorage;
import app.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackRetrieveLogic {

    public static final String TAG = TrackRetrieveLogic.class.getName();
    public List<Track> tracks;
    public List<Track> remoteTracks;

    public boolean retrieveNotes;
    public boolean retrievePoints;

    public TrackRetrieveLogic() {
        this(true, true);
    }

    /**
     * retrieveNotes keeps its default false here, unlike the no-argument constructor, which
     * enables both points and notes.
     */
    public TrackRetrieveLogic(final boolean withPoints) {
        retrievePoints = withPoints;
    }

    public TrackRetrieveLogic(final boolean withPoints, final boolean withNotes) {
        retrievePoints = withPoints;
        retrieveNotes = withNotes;
    }

    /**
     * Linear scan by uuid. Returns null when no list was set or nothing matches; each listed track
     * needs a non-null uuid.
     */
    private Track searchTrack(final String uuid) {

        if (remoteTracks == null) {
            return null;
        }

        for (final Track t : remoteTracks) {
            if (t.uuid.equals(uuid)) {
                return t;
            }
        }

        return null;
    }

    public List<Track> getRemoteTracks() {
        return remoteTracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    /**
     * Resets tracks on every call. Uuids found neither in remoteTracks nor on the server are
     * skipped silently. The first exception stops the loop and is logged and returned, leaving the
     * tracks already added in place. Returns null on success.
     */
    public Exception retrieve(final String... uuids) {
        tracks = new ArrayList<Track>();

        final UploadReport uploadReport = new UploadReport(MainApp.instance);
        final PictureStorage picStorage = new PictureStorage();

        final TrackRESTClient restClient = new TrackRESTClient();
        try {
            for (final String uuid : uuids) {
                // Try first to find tracks uuids information in local memory (tracks list)
                Track remoteTrack = searchTrack(uuid);
                if (remoteTrack == null) {
                    // If its not in memory, go find trackinfo in the server
                    remoteTrack = restClient.retrieveTrackInfo(uuid);
                }
                if (remoteTrack != null) {
                    Log.d(TAG,
                            "ImageLastEdit " + remoteTrack.imageLastEdit + " for track "
                                    + uuid);
                    if (remoteTrack.imageLastEdit != null &&
                            remoteTrack.imageLastEdit.trim().length() > 0) {
                        // Download picture
                        final Bitmap bitmap = restClient.downloadTrackPicture(uuid);
                        if (bitmap != null) {
                            // Save locally
                            picStorage.saveTrackPicture(uuid, bitmap);
                            Log.i(TAG, "Picture downloaded and saved for track " + uuid);
                            // Frees the bitmap's pixel memory before the next track's download;
                            // the bitmap must not be used after this.
                            bitmap.recycle();
                            System.gc();
                        } else {
                            Log.i(TAG, "Picture not found for track " + uuid);
                        }
                        // The upload date is recorded even when the picture was not found.
                        uploadReport.setTrackPictureUploadDate(remoteTrack.uuid, DateUtils.nowString());
                    }
                    if (retrievePoints) {
                        // Download points
                        final List<TrackPoint> trackPoints = restClient.retrieveTrackPoints(remoteTrack);
                        Log.d(TAG, "TrackPoints retrieved for track (" + uuid + ") = " + trackPoints.size());
                        // A track taken from remoteTracks is modified in place, so the caller's
                        // list entry also gets the new points and notes.
                        remoteTrack.points = trackPoints;
                    }
                    if (retrieveNotes) {
                        // Download notes
                        final List<TrackNote> trackNotes = restClient.retrieveTrackNotes(remoteTrack);
                        Log.d(TAG, "TrackNotes retrieved for track (" + uuid + ") = " + trackNotes.size());
                        remoteTrack.notes = trackNotes;
                    }
                    tracks.add(remoteTrack);
                }
            }
        } catch (final Exception e) {
            Log.e(TAG, null, e);
            return e;
        }
        return null;
    }

    public void setRemoteTracks(final List<Track> tracks) {
        remoteTracks = tracks;
    }
}
