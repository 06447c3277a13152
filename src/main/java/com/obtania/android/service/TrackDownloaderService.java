/*
 * Downloads one track on request. A "Download" intent starts a TrackRetrieveTask for the trackUUID
 * extra with this service as listener, and a "Cancel" intent cancels the task and stops the
 * service. Each listener callback ends in finishService, which broadcasts a numeric result, clears
 * the task, resets the app's downloading flag and stops the service. On success the first
 * downloaded track is also inserted locally, and intents with any other action are ignored.
 */
package com.obtania.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.net.TrackRetrieveTask;
import com.obtania.android.track.Track;

import app.local.storage.LocalDatabase;

import java.util.List;

public class TrackDownloaderService extends Service implements TrackRetrieveTask.TrackRetrieveTaskListener {

    public static final String TAG = TrackDownloaderService.class.getName();

    /**
     * Acts as the busy flag: while it is non-null, further Download intents are refused with a
     * warning.
     */
    public TrackRetrieveTask retrieveTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("Download".equals(intent.getAction())) {
            Log.d(TAG, "Service started to download");
            if (retrieveTask == null) {
                String trackUuid = intent.getStringExtra("trackUUID");
                retrieveTask = new TrackRetrieveTask();
                retrieveTask.setListener(this);
                retrieveTask.execute(trackUuid);
                // UI
                MainApp.instance.setTrackDownloading(true);
            } else {
                Log.w(TAG, "A sync task is already running");
            }
        } else if ("Cancel".equals(intent.getAction())) {
            Log.d(TAG, "Service started to cancel");
            // Cancel also works with no running task: it still resets the downloading flag and
            // stops the service.
            if (retrieveTask != null)
                retrieveTask.cancel(true);
            // UI
            MainApp.instance.setTrackDownloading(false);
            retrieveTask = null;
            stopSelf();
        }
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onFailure() {
        finishService(2);
    }

    @Override
    public void onLoginExpired() {
        finishService(3);
    }

    @Override
    public void onRestrictedResource() {
        finishService(4);
    }

    /**
     * Codes are 1 for success, 2 for failure, 3 for an expired login and 4 for a restricted
     * resource, sent under the action TrackDownloaderServiceDownload.
     */
    public final void finishService(int result) {
        Log.d(TAG, "Finishing service with result: " + result);
        // BROADCAST
        Intent intent = new Intent();
        intent.setAction("TrackDownloaderServiceDownload");
        intent.putExtra("result", result);
        sendBroadcast(intent);
        // PULIZIA
        retrieveTask = null;
        // UI
        MainApp.instance.setTrackDownloading(false);
        // STOP
        stopSelf();
    }

    @Override
    public void onSuccess(List<Track> remoteTracks) {
        // The result is broadcast and the service stopped before the insert below. An empty list
        // stores nothing, and of several tracks only the first is kept.
        finishService(1);
        if (remoteTracks.size() > 0) {
            LocalDatabase storage = LocalDatabase.getInstance(this);
            Track remoteTrack = remoteTracks.get(0);
            storage.insertTrack(remoteTrack, true, true);
        }
    }

}
