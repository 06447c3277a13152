package app.track.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.obtania.android.MainActivity;
import com.obtania.android.TrackData;
import com.obtania.android.TrackDetailActivity;
import com.obtania.android.TrackRecordingActivity;
import com.obtania.android.TrackTrainingPickerActivity;
import com.obtania.android.TrainingRecordingActivity;
import com.obtania.android.track.Track;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TracksTabTest {

    @Test
    public void listsStoredTracksAndStartsEachRecordingChoice() throws Exception {
        TrackData.login(7);
        TrackData.store("Old", "20240101100000", 7);
        Track recent = TrackData.store("Recent", "20250101100000", 7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        shadowOf(main.drawerList).performItemClick(2);
        TrackData.await(() -> main.getSupportFragmentManager().findFragmentById(com.obtania.android.R.id.content_frame)
                instanceof TrackCompositeFragment);
        TrackRecordFragment tracks = ((TrackCompositeFragment) main.getSupportFragmentManager()
                .findFragmentById(com.obtania.android.R.id.content_frame)).trackListFragment;
        ListView list = tracks.listView;
        TrackData.await(() -> tracks.adapter.getCount() == 2);
        assertEquals("Recent", tracks.adapter.getItem(0).getName());
        assertEquals("Old", tracks.adapter.getItem(1).getName());

        shadowOf(list).performItemClick(0);
        Intent detail = shadow.getNextStartedActivity();
        assertEquals(TrackDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(recent.uuid, ((Track) detail.getParcelableExtra("track")).uuid);

        // Without the location permission the choice asks for it; the grant starts the recording
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chooseRecording(tracks, 0);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        Intent open = shadow.getNextStartedActivity();
        assertEquals(TrackRecordingActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getBooleanExtra("trackMote", true));

        chooseRecording(tracks, 1);
        Intent closed = shadow.getNextStartedActivity();
        assertEquals(TrackRecordingActivity.class.getName(), closed.getComponent().getClassName());
        assertTrue(closed.getBooleanExtra("trackMote", false));

        chooseRecording(tracks, 2);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(TrackTrainingPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("pickType", 0));
        ArrayList<Track> picked = new ArrayList<Track>();
        picked.add(recent);
        shadow.receiveResult(pick, 100, new Intent().putExtra("track", picked));
        Intent train = shadow.getNextStartedActivity();
        assertEquals(TrainingRecordingActivity.class.getName(), train.getComponent().getClassName());
        assertEquals(2, train.getIntExtra("mode", 0));
        assertEquals(recent.uuid, ((Track) train.getParcelableArrayListExtra("track").get(0)).uuid);
    }

    static void chooseRecording(TrackRecordFragment tracks, int choice) {
        tracks.fab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(choice);
    }
}
