package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.obtania.android.fragments.RemovedTrackListFragment;
import com.obtania.android.net.SyncTask;
import com.obtania.android.net.TrackRESTClient;
import com.obtania.android.net.UploadReport;
import com.obtania.android.track.Track;

import app.local.storage.LocalDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.RestServer;

@RunWith(RobolectricTestRunner.class)
public class TrackRemoveTest {
    RestServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void removesLocallyAndRemotelyAndRestoresFromTheRemovedList() throws Exception {
        server = TrackData.server(1);
        TrackData.login(1);
        LocalDatabase db = LocalDatabase.getInstance(TrackData.app());
        Track kept = uploaded("Kept");
        Track gone = uploaded("Gone");

        TrackDetailActivity local = remove(kept, R.id.track_detail_activity_remove);
        assertNull(db.getTrack(kept.uuid, false, false));
        assertEquals(300, shadowOf(local).getResultCode());
        assertTrue(local.isFinishing());
        remove(gone, R.id.track_detail_activity_remove_remotely);
        assertNull(db.getTrack(gone.uuid, false, false));

        // Only the local removal can be restored
        RemovedTrackListFragment removed = (RemovedTrackListFragment) Robolectric.buildActivity(RemovedTrackListActivity.class)
                .setup().get().getSupportFragmentManager().findFragmentByTag("RemovedTrackListFragment");
        assertEquals(1, removed.listView.getCount());
        assertEquals("Kept", ((Track) removed.listView.getItemAtPosition(0)).name);
        removed.listView.getOnItemLongClickListener().onItemLongClick(removed.listView, null, 0, 0);
        confirm();
        assertEquals(View.VISIBLE, removed.emptyMessageView.getVisibility());

        // The next sync deletes the remote removal on the server and brings the restored track back
        SyncTask sync = new SyncTask(TrackData.app());
        sync.execute();
        TrackData.await(() -> sync.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(server.tracks.containsKey(gone.uuid));
        assertTrue(server.tracks.containsKey(kept.uuid));
        assertNotNull(db.getTrack(kept.uuid, false, false));
        assertNull(db.getTrack(gone.uuid, false, false));
        assertTrue(db.contextHolder.getDeletedTrackIds().isEmpty());
    }

    static Track uploaded(String name) throws Exception {
        Track track = TrackData.store(name, "20250101100000", 1);
        new TrackRESTClient().uploadTrackInfo(track);
        new UploadReport(TrackData.app()).setTrackUploadDate(track, track.lastEdit);
        return track;
    }

    static TrackDetailActivity remove(Track track, int item) {
        TrackDetailActivity detail = Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(TrackData.app(), TrackDetailActivity.class).putExtra("track", track)).setup().get();
        shadowOf(detail).clickMenuItem(item);
        confirm();
        return detail;
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
