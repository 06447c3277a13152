/*
 * Runs one background sync per start command. onStartCommand creates a SyncTask, marks the app as
 * syncing and executes it, and the task's listener sends every outcome to finishSync. finishSync
 * records the sync date on success, clears the in-progress flag, broadcasts the numeric result
 * under RESULT_PERMISSION and stops the service. The syncTask field doubles as the busy flag, so
 * finishSync must clear it for a later start to sync again.
 */
package com.obtania.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.net.NotReallyOnlineException;
import com.obtania.android.net.SyncTask;

import app.local.storage.AuxInformationStore;
import app.local.storage.LocalDatabase;
import app.util.DateUtils;
import app.util.PrefsCompat;

public class MainSyncService extends Service {

    public static final String TAG = MainSyncService.class.getName();

    /** The signature permission, declared in the manifest, that the result broadcast is sent and received with. */
    public static final String RESULT_PERMISSION = "com.obtania.android.permission.SYNC_RESULT";

    /**
     * Non-null from the start of a sync until finishSync; a start command that arrives in between
     * only logs a warning.
     */
    public SyncTask syncTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service, so there is no binding interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (syncTask == null) {
            syncTask = new SyncTask(this);
            // Result codes passed on: 1 for success, 2 for a failure or a connection needing user
            // action, 3 for an expired login, 4 for a restricted resource.
            syncTask.setListener(new SyncTask.SyncTaskListener() {
                @Override
                public void onFailure(Exception ex) {
                    MainSyncService.this.finishSync(2, ex);
                    Log.e(TAG, "On failure");
                }

                @Override
                public void onConnectionRequireAction(NotReallyOnlineException ex) {
                    MainSyncService.this.finishSync(2, ex);
                    Log.e(TAG, "On connection require action");
                }

                @Override
                public void onSuccess() {
                    MainSyncService.this.finishSync(1, null);
                    Log.d(TAG, "On success");
                }

                @Override
                public void onLoginExpired() {
                    MainSyncService.this.finishSync(3, null);
                    Log.w(TAG, "On Login expired");
                }

                @Override
                public void onRestrictedResource() {
                    MainSyncService.this.finishSync(4, null);
                    Log.w(TAG, "On Restricted Resource");
                }
            });
            // UI
            MainApp.instance.setSyncInProgress(true);
            syncTask.execute();
        } else {
            Log.w(TAG, "A sync task is already running");
        }
        // Asks the system to restart the service and redeliver the last intent if the process is
        // killed before stopSelf.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Receivers read the action "MainSyncService" and the int extra "result". The "exception"
     * extra carries only the exception's class name and is present only when ex is non-null.
     */
    public final void finishSync(int result, Exception ex) {
        if (result == 1) {
            updateSyncDate();
        }
        // UI
        MainApp.instance.setSyncInProgress(false);
        // BROADCAST
        Intent intent = new Intent();
        intent.setAction("MainSyncService");
        intent.putExtra("result", result);
        if (ex != null) {
            intent.putExtra("exception", ex.getClass().getName());
        }
        sendBroadcast(intent, RESULT_PERMISSION);
        // PULIZIA
        syncTask = null;
        // syncTask was cleared just above, so a later start command builds a fresh task instead of
        // being refused.
        stopSelf();
    }

    /**
     * Stores DateUtils.nowString under LastSyncDate. This is reached only for result 1, so a
     * failed sync leaves the previous date in place.
     */
    private void updateSyncDate() {
        AuxInformationStore aux = LocalDatabase.getInstance(getApplicationContext()).auxInformationStore;
        // Aggiornamento
        String nowString = DateUtils.nowString();
        // Written directly into the "AuxInformations" preferences file through the store's
        // context.
        SharedPreferences.Editor editor = aux.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).edit();
        editor.putString("LastSyncDate", nowString);
        PrefsCompat.applyChanges(editor);
    }
}
