/*
 * Drives the tracks tab through Robolectric. One test lists stored tracks and opens one, then
 * walks each entry of the new-recording dialog, including the location permission round trip and
 * the picker result that starts a training recording. Another uploads tracks as a second account
 * and searches them as the first, paging the results, downloading one and cancelling another
 * download while the server is held. The picker tests cover selection, the empty-selection toast,
 * and a reorder made while the first load is blocked on a database transaction. The last test
 * checks row reuse in the search result adapter.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.*;

import com.obtania.android.fragments.TrackSearchFormFragment;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.*;
import com.obtania.android.service.TrackDownloaderService;
import com.obtania.android.track.*;

import java.util.*;

import app.adapter.ExternalWorkoutAdapter;
import app.track.ui.*;
import app.workout.model.FeedItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

/** The drawer's tracks tab: local list and new recordings (F1), server search and download (F7), the picker (F8). */
public class TracksTabTest extends TrackTest {

    @Test
    public void listsStoredTracksAndStartsEachRecordingChoice() throws Exception {
        // Both tracks belong to the same owner; only their dates differ, and the later one is
        // expected first.
        store("Old", "20240101100000", 1);
        Track recent = store("Recent", "20250101100000", 1);
        TrackRecordFragment tracks = tracksTab().trackListFragment;
        ShadowActivity main = shadowOf(tracks.getActivity());
        await(() -> tracks.adapter.getCount() == 2);
        // "Old" sitting in row 1 shows the list is newest first.
        assertEquals("Old", tracks.adapter.getItem(1).getName());
        shadowOf(tracks.listView).performItemClick(0);
        assertEquals(recent, main.getNextStartedActivity().getParcelableExtra("track"));

        // Without the location permission the choice asks for it, and the grant starts the recording
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        choose(tracks, 0);
        // Drops the permission request, which Robolectric records as a started activity, so the
        // next read returns the recording screen.
        main.getNextStartedActivity();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        tracks.getActivity().onRequestPermissionsResult(main.getLastRequestedPermission().requestCode, null, new int[] {0});
        Intent open = main.getNextStartedActivity();
        assertEquals(TrackRecordingActivity.class.getName(), open.getComponent().getClassName());
        // Choice 0 records with "trackMote" false, choice 1 with it true.
        assertFalse(open.getBooleanExtra("trackMote", true));
        choose(tracks, 1);
        assertTrue(main.getNextStartedActivity().getBooleanExtra("trackMote", false));
        choose(tracks, 2);
        Intent pick = main.getNextStartedActivity();
        // Choice 2 opens the picker for tracks (pickType 1), whose answer comes back with result
        // code 100, as the picker test shows.
        assertEquals(1, pick.getIntExtra("pickType", 0));
        main.receiveResult(pick, 100, new Intent().putExtra("track", new ArrayList<Track>(List.of(recent))));
        Intent train = main.getNextStartedActivity();
        assertEquals(TrainingRecordingActivity.class.getName(), train.getComponent().getClassName());
        assertEquals(2, train.getIntExtra("mode", 0));
        assertEquals(List.of(recent), train.getParcelableArrayListExtra("track"));

        // The tab's view made again on the same fragment keeps its two pages
        TrackCompositeFragment tab = (TrackCompositeFragment) tracks.getParentFragment();
        // Detaching and attaching destroys and rebuilds the tab's view while the same fragment
        // instance is kept.
        tab.getFragmentManager().beginTransaction().detach(tab).commitNow();
        tab.getFragmentManager().beginTransaction().attach(tab).commitNow();
        idle();
        assertEquals(2, tab.pagerAdapter.getCount());
    }

    @Test
    public void searchesByNameAndModePagesDownloadsAndCancels() throws Exception {
        loginAs("bob@x.org");
        // Days 10 to 40 give 31 tracks with mode 4 named "Lake …"; "Lake walk" keeps build's mode
        // 1 and "River" misses the name, so the search below matches exactly 31.
        for (int day = 10; day <= 40; day++) {
            Track lake = build("Lake " + day, "202501" + day + "0000", 2);
            lake.access = new Mode(4);
            new TrackRESTClient().uploadTrackInfo(lake);
        }
        new TrackRESTClient().uploadTrackInfo(build("Lake walk", "20250101000000", 2));
        new TrackRESTClient().uploadTrackInfo(build("River", "20250101000000", 2));
        loginAs("ann@x.org");
        TrackCompositeFragment tab = tracksTab();
        TrackSearchFormFragment search = tab.searchFragment;
        search.nameEditText.setText("lake");
        search.modeSpinner.setSelection(Mode.indexOf(4));
        search.searchButton.performClick();
        // The first page holds 30 results, latest date first, so "Lake 40" leads; load more then
        // fetches the one left.
        await(() -> search.resultAdapter.items.size() == 30);
        assertEquals("Lake 40", search.resultAdapter.items.get(0).getName());
        search.loadMoreButton.performClick();
        await(() -> search.resultAdapter.items.size() == 31);

        String uuid = search.resultAdapter.items.get(0).getKey();
        // Start id 1 runs the first result's download: its three built points must land in the
        // local database, the progress dialog must be gone and the track must show in the local
        // list.
        download(search, 0).startCommand(0, 1);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.ExternalTrackDownloaded), ShadowToast.getTextOfLatestToast());
        assertEquals(3, db().getTrackPoints(db().getTrack(uuid, false, false)).size());
        assertNull(tab.getChildFragmentManager().findFragmentByTag(TrackDownloadDialog.class.getName()));
        await(() -> tab.trackListFragment.adapter.getCount() == 1);

        ServiceController<TrackDownloaderService> service = download(search, 1);
        TrackRetrieveTask task;
        // The service starts, the dialog is cancelled and the cancel intent is delivered, all
        // before the retrieve task can get its answer.
        synchronized (server) { // holds the server's answer until the download is cancelled
            service.startCommand(0, 1);
            assertTrue(app().isTrackDownloading());
            task = service.get().retrieveTask;
            ((TrackDownloadDialog) tab.getChildFragmentManager().findFragmentByTag(TrackDownloadDialog.class.getName()))
                    .getDialog().cancel();
            idle();
            // Cancelling makes the app start the service again; that intent is delivered here as
            // start id 2.
            service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        }
        // Once the lock is released the service has stopped itself and the app no longer reports a
        // download; after the task finishes, nothing was stored for the second result.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app().isTrackDownloading());
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(db().getTrack(search.resultAdapter.items.get(1).getKey(), false, false));
    }

    @Test
    public void pickerReturnsSelectedTracksAndSelectedTrainings() throws Exception {
        store("Old", "20240101100000", 1);
        Track recent = store("Recent", "20250101100000", 1);
        TrackTrainingPickerActivity tracks = pick(1);
        await(() -> tracks.listFragment.listView.getCount() == 2);
        // With nothing selected, confirming only shows a toast and returns no result.
        shadowOf(tracks).clickMenuItem(R.id.menu_confirm_selection);
        assertEquals(tracks.getString(R.string.track_training_picker_menu_empty_selection), ShadowToast.getTextOfLatestToast());
        // Row 1 is tapped twice and so ends unselected, leaving only row 0, the newest track.
        for (int row : new int[] {0, 1, 1})
            shadowOf(tracks.listFragment.listView).performItemClick(row);
        shadowOf(tracks).clickMenuItem(R.id.menu_confirm_selection);
        assertEquals(100, shadowOf(tracks).getResultCode());
        assertEquals(List.of(recent), shadowOf(tracks).getResultIntent().getParcelableArrayListExtra("track"));

        Training training = Training.create(app().getCurrentUser(), 1);
        db().insertTraining(training, false, false);
        TrackTrainingPickerActivity trainings = pick(2);
        await(() -> trainings.listFragment.listView.getCount() == 1);
        shadowOf(trainings.listFragment.listView).performItemClick(0);
        shadowOf(trainings).clickMenuItem(R.id.menu_confirm_selection);
        // Trainings come back with result code 200 under "training", tracks with 100 under
        // "track".
        assertEquals(200, shadowOf(trainings).getResultCode());
        assertEquals(List.of(training), shadowOf(trainings).getResultIntent().getParcelableArrayListExtra("training"));
    }

    /** F8: a new order asked for while the first block is still loading lists only the new order's first block. */
    @Test
    public void pickerReorderedWhileLoadingShowsOnlyTheNewBlock() throws Exception {
        for (int i = 0; i < 25; i++)
            db().insertTraining(Training.create(app().getCurrentUser(), 1), false, false);
        Thread[] worker = new Thread[1];
        // A single worker thread the test can see, so it can wait until the first block's load is
        // blocked.
        ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(r -> worker[0] = new Thread(r)));
        // The test thread's open transaction makes the worker's query wait, which shows as
        // TIMED_WAITING below.
        db().database.beginTransaction(); // the first block's query waits for the database
        TrackTrainingPickerActivity trainings = pick(2);
        await(() -> worker[0] != null && worker[0].getState() == Thread.State.TIMED_WAITING);
        // The reorder is asked for while the first block has not yet been delivered.
        trainings.listFragment.setOrder(1);
        db().database.endTransaction();
        await(() -> trainings.listFragment.trainingLoadTask.getStatus() == AsyncTask.Status.FINISHED);
        // 25 trainings but 20 rows: one block of the new order, with nothing from the first load
        // added.
        assertEquals(20, trainings.listFragment.listView.getCount());
    }

    /** F7: a result row reused for a result without an author shows no author. */
    @Test
    public void searchRowReusedForResultWithoutAuthorShowsNoAuthor() {
        Track bobs = build("Lake", "20250101000000", 2);
        bobs.user = new UserProxy();
        bobs.user.name = "Bob";
        ExternalWorkoutAdapter adapter = new ExternalWorkoutAdapter(app(), new ArrayList<FeedItem>(List.of(bobs, build("River", "20250101000000", 3))));
        // The row is first bound to Bob's track with an author, then passed back as the convert
        // view for a track with no user.
        View row = adapter.getView(0, null, new FrameLayout(app()));
        adapter.getView(1, row, new FrameLayout(app()));
        assertEquals("", ((TextView) row.findViewById(R.id.ExternalWorkoutAuthorTextView)).getText().toString());
    }

    static void choose(TrackRecordFragment tracks, int choice) {
        // The floating button opens the dialog of recording choices; choice is the item index in
        // it.
        tracks.fab.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
    }

    /** Taps a result's download button and hands the service the intent the app started. */
    static ServiceController<TrackDownloaderService> download(TrackSearchFormFragment search, int row) {
        // A fresh row is built from a null convert view; the idle lets the click's work run so the
        // service intent has been sent.
        search.resultAdapter.getView(row, null, search.resultList).findViewById(R.id.ExternalWorkoutDownloadButton).performClick();
        idle();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("Download", start.getAction());
        // The service is only created here; callers call startCommand themselves, so the cancel
        // test can hold the server first.
        return Robolectric.buildService(TrackDownloaderService.class, start).create();
    }

    /**
     * pickType 1 lists tracks and 2 trainings, as the result extras in the tests show.
     */
    static TrackTrainingPickerActivity pick(int type) {
        return Robolectric.buildActivity(TrackTrainingPickerActivity.class,
                new Intent(app(), TrackTrainingPickerActivity.class).putExtra("pickType", type)).setup().get();
    }
}
