package app.track.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.obtania.android.MainActivity;
import com.obtania.android.R;
import com.obtania.android.TrackData;
import com.obtania.android.fragments.TrackSearchFormFragment;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.TrackRESTClient;
import com.obtania.android.net.TrackRetrieveTask;
import com.obtania.android.service.TrackDownloaderService;
import com.obtania.android.track.Track;

import app.local.storage.LocalDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import server.RestServer;

@RunWith(RobolectricTestRunner.class)
public class TrackSearchDownloadTest {
    RestServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchesByNameAndModePagesDownloadsAndCancels() throws Exception {
        server = TrackData.server(2);
        TrackData.login(2);
        for (int i = 10; i <= 40; i++) {
            Track lake = TrackData.build("Lake " + i, "202501" + i + "0000", 2);
            lake.access = new Mode(4);
            new TrackRESTClient().uploadTrackInfo(lake);
        }
        new TrackRESTClient().uploadTrackInfo(TrackData.build("Lake walk", "20250101000000", 2));
        new TrackRESTClient().uploadTrackInfo(TrackData.build("River", "20250101000000", 2));
        TrackData.login(1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.drawerList).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        TrackCompositeFragment tab = (TrackCompositeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TrackSearchFormFragment search = tab.searchFragment;
        search.nameEditText.setText("lake");
        search.modeSpinner.setSelection(Mode.indexOf(4));
        search.searchButton.performClick();
        TrackData.await(() -> search.adapter2.items.size() == 30);
        assertEquals("Lake 40", search.adapter2.items.get(0).getName());
        assertEquals(View.VISIBLE, search.loadMoreButton2.getVisibility());
        search.loadMoreButton2.performClick();
        TrackData.await(() -> search.adapter2.items.size() == 31);
        assertEquals(View.GONE, search.loadMoreButton2.getVisibility());

        String uuid = search.adapter2.items.get(0).getKey();
        download(search, 0).startCommand(0, 1);
        LocalDatabase db = LocalDatabase.getInstance(main);
        TrackData.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.ExternalTrackDownloaded), ShadowToast.getTextOfLatestToast());
        assertEquals("Lake 40", db.getTrack(uuid, false, false).name);
        assertEquals(3, db.getTrackPoints(db.getTrack(uuid, false, false)).size());
        assertNull(tab.getChildFragmentManager().findFragmentByTag(TrackDownloadDialog.class.getName()));
        assertFalse(TrackData.app().isTracking());
        TrackData.await(() -> tab.trackListFragment.adapter.getCount() == 1);

        String other = search.adapter2.items.get(1).getKey();
        ServiceController<TrackDownloaderService> service = download(search, 1);
        TrackRetrieveTask task;
        synchronized (server) { // holds the server's answer until the download is cancelled
            service.startCommand(0, 1);
            assertTrue(TrackData.app().isTracking());
            task = service.get().retrieveTask;
            ((TrackDownloadDialog) tab.getChildFragmentManager().findFragmentByTag(TrackDownloadDialog.class.getName()))
                    .getDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            Intent cancel = shadowOf(main.getApplication()).getNextStartedService();
            assertEquals("Cancel", cancel.getAction());
            service.withIntent(cancel).startCommand(0, 2);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(TrackData.app().isTracking());
        TrackData.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(db.getTrack(other, false, false));
    }

    /** Taps a result's download button and hands the service the intent the app started. */
    static ServiceController<TrackDownloaderService> download(TrackSearchFormFragment search, int row) {
        search.adapter2.getView(row, null, search.resultList).findViewById(R.id.ExternalWorkoutDownloadButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(search.getActivity().getApplication()).getNextStartedService();
        assertEquals("Download", start.getAction());
        return Robolectric.buildService(TrackDownloaderService.class, start).create();
    }
}
