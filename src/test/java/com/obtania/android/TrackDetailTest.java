/*
 * Tests the screens a stored track opens, using TrackTest's store(name, date, author), detail, db,
 * app and confirm and ServerTest's server, sync and pickAndSave. Screens are built with
 * Robolectric, menu items are clicked through shadows, and the started intents are either checked
 * or fed into the next screen. Results are read back from the database row, the server's maps, the
 * auxiliary store or the drawn map and chart. The static helpers at the end chain these steps:
 * uploaded puts a track on the server, remove clicks a removal item and confirms it, fillNote
 * completes the latest note dialog and layers picks a row in a map layers list.
 */
package com.obtania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.SubMenu;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.obtania.android.fragments.RemovedTrackListFragment;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.*;
import com.obtania.android.track.*;

import app.format.SessionInfo;
import app.track.ui.*;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The screens a stored track opens: detail (F2), edit (F3), removal (F4), notes (F5), map and chart (F6). */
public class TrackDetailTest extends TrackTest {

    @Test
    public void showsFiguresSharesAndNavigates() {
        Track track = store("Ridge", "20250101100000", 1);
        // The upload record is set to the track's current lastEdit before the screen opens, as
        // uploaded() does.
        new UploadReport(app()).setTrackUploadDate(track, track.lastEdit);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.packageName = mail.activityInfo.applicationInfo.packageName = mail.activityInfo.name = "org.mail";
        // A fake mail app that handles plain-text ACTION_SEND, so the share provider has exactly
        // one target to list.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        TrackDetailActivity detail = detail(track);
        assertEquals("Ridge", detail.detailFragment.nameText.getText().toString());
        // The expected text comes from the app's own formatter, so the check holds whatever unit
        // format it uses.
        assertEquals(SessionInfo.formatDistance(1500), detail.detailFragment.lengthText.getText().toString());
        assertEquals("Easy", detail.detailFragment.difficultyText.getText().toString());

        // The menu is built by hand; the share provider fills a submenu with targets, and the
        // first target, the fake mail app, is picked.
        MenuBuilder menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        SubMenu targets = menu.addSubMenu("share");
        ((ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share))).onPrepareSubMenu(targets);
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/track/" + track.uuid));
        shadowOf(detail).clickMenuItem(R.id.track_detail_activity_navigate);
        // The navigate item starts a navigation intent whose data holds the stored track's
        // coordinates.
        assertEquals("google.navigation:q=45.0,9.0", shadowOf(detail).getNextStartedActivity().getDataString());

        // Another user's track is neither shared nor edited
        TrackDetailActivity other = detail(store("Foreign", "20250101100000", 99));
        other.onCreateOptionsMenu(menu = new MenuBuilder(other));
        assertFalse(menu.findItem(R.id.menu_item_share).isVisible() || menu.findItem(R.id.track_detail_activity_edit).isVisible());
    }

    @Test
    public void editSavesTheRowAndRefreshesTheDetail() throws Exception {
        Track track = store("Ridge", "20250101100000", 1);
        TrackDetailActivity detail = detail(track);
        shadowOf(detail).clickMenuItem(R.id.track_detail_activity_edit);
        // The started intent is kept, so the editor's result can be routed back to this detail
        // screen.
        Intent edit = shadowOf(detail).getNextStartedActivity();
        ActivityController<TrackEditActivity> screen = Robolectric.buildActivity(TrackEditActivity.class, edit).setup();
        // A picked photo outlives a rotation, kept out of the saved state
        assertTrue(pickAndSave(screen, screen.get().metadataFragment.imageView, 1024, 768) < 100000);
        // recreate destroys the screen and builds it again from the saved state; the picture still
        // has width 1024 afterwards.
        TrackEditActivity editor = screen.recreate().get();
        assertEquals(1024, editor.metadataFragment.picture.getWidth());
        // Spaces at both ends; the saved row holds "Ridge loop", so the name is trimmed.
        editor.metadataFragment.nameEdit.setText(" Ridge loop ");
        editor.metadataFragment.ratingBar.setRating(4);
        editor.metadataFragment.visibilitySpinner.setSelection(0);
        editor.metadataFragment.modeSpinner.setSelection(Mode.indexOf(16));
        shadowOf(editor).clickMenuItem(R.id.menu_track_metadata_save);
        Track row = db().getTrack(track.uuid, false, false);
        // Four fields in one string: the name, difficulty 4 from the rating, visibility.everyone
        // false from spinner position 0, and access id 16 from the mode spinner.
        assertEquals("Ridge loop 4 false 16", row.name + " " + row.difficulty + " " + row.visibility.everyone + " " + row.access.id);
        // The editor's result is handed back as the framework would; the detail then shows the new
        // name and sets its own result code 200.
        shadowOf(detail).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Ridge loop", detail.detailFragment.nameText.getText().toString());
        assertEquals(200, shadowOf(detail).getResultCode());
    }

    @Test
    public void removesLocallyAndRemotelyAndRestoresFromTheRemovedList() throws Exception {
        Track kept = uploaded("Kept"), gone = uploaded("Gone");
        // A local removal sets result code 300 and finishes the screen.
        TrackDetailActivity local = remove(kept, R.id.track_detail_activity_remove);
        assertEquals(300, shadowOf(local).getResultCode());
        assertTrue(local.isFinishing());
        // Both removals drop the track from the local database.
        remove(gone, R.id.track_detail_activity_remove_remotely);
        assertNull(db().getTrack(kept.uuid, false, false));
        assertNull(db().getTrack(gone.uuid, false, false));

        // Only the local removal is listed, and a long press restores it
        RemovedTrackListFragment removed = (RemovedTrackListFragment) Robolectric.buildActivity(RemovedTrackListActivity.class)
                .setup().get().getSupportFragmentManager().findFragmentByTag("RemovedTrackListFragment");
        // Only the local removal is listed, so the remote one is not restored from here.
        assertEquals(1, removed.listView.getCount());
        assertEquals(kept, removed.listView.getItemAtPosition(0));
        removed.listView.getOnItemLongClickListener().onItemLongClick(removed.listView, null, 0, 0);
        confirm();
        // The restored track leaves the removed list.
        assertTrue(removed.tracks.isEmpty());

        // The next sync deletes the remote removal on the server and brings the restored track back
        assertEquals(1, sync());
        assertFalse(server.tracks.containsKey(gone.uuid));
        assertEquals("Kept", db().getTrack(kept.uuid, false, false).name);
        assertNull(db().getTrack(gone.uuid, false, false));
        assertTrue(db().auxInformationStore.getDeletedTrackIds().isEmpty());
    }

    @Test
    public void notesAddEditAndDeleteRecordingTheDeletion() {
        Track track = store("Ridge", "20250101100000", 1);
        TrackNotesFragment notes = detail(track).notesFragment;
        notes.showNoteEditDialog(null); // what the recording screens' "add note" item calls
        // Spinner position 3 is stored as type 4, while position 1 below is stored as type 1.
        fillNote("Bridge", "Narrow", 3);
        TrackNote added = db().getTrack(track.uuid, false, true).notes.get(0);
        assertEquals("Bridge Narrow 4 1", added.name + " " + added.note + " " + added.type + " " + added.authorUuid);
        // A tap on the row opens the same edit dialog, which fillNote fills as the latest dialog.
        shadowOf(notes.listView).performItemClick(0);
        fillNote("Bridge", "Closed", 1);
        TrackNote edited = db().getTrack(track.uuid, false, true).notes.get(0);
        assertEquals("Closed 1", edited.note + " " + edited.type);
        notes.listView.getOnItemLongClickListener().onItemLongClick(notes.listView, null, 0, 0);
        confirm();
        assertTrue(db().getTrack(track.uuid, false, true).notes.isEmpty());
        // The deletion is recorded under the note's uuid with its track's uuid, read from the note
        // loaded before it was deleted.
        assertEquals(track.uuid, db().auxInformationStore.getTrackNotesDeleted().get(added.uuid));
    }

    @Test
    public void mapDrawsTrackAndAltitudeLayerAndChartGetsAltitudes() throws Exception {
        TrackDetailActivity detail = detail(store("Ridge", "20250101100000", 1));
        detail.detailFragment.mapsButton.performClick();
        TrackMapViewerActivity screen = Robolectric.buildActivity(TrackMapViewerActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        TrackMapView view = screen.mapFragment.mapFragment;
        // The map is ready only after it exists and holds a polyline.
        await(() -> view.getMap() != null && !view.getMap().getPolylines().isEmpty());
        GoogleMap map = view.getMap();
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(1, map.getMarkers().size());
        // Row 1 of the layers list turns the altitude layer on, which adds a second polyline in
        // another colour.
        layers(screen, R.id.MapLayersDialogLayersListView, 1);
        assertTrue(view.isAltitudeShown);
        assertNotEquals(map.getPolylines().get(0).getColor(), map.getPolylines().get(1).getColor());
        // Row 1 of the terrain list gives the normal map type.
        layers(screen, R.id.MapLayersDialogTerrainListView, 1);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        detail.detailFragment.chartButton.performClick();
        TrackChartFragment chart = Robolectric.buildActivity(TrackChartActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get().chartFragment;
        // The chart counts as drawn once its container holds one child view.
        await(() -> chart.chartContainer.getChildCount() == 1);
        XYSeries altitudes = chart.chartBuilder.dataset.getSeriesAt(0);
        assertEquals(3, altitudes.getItemCount());
        // The third altitude is 120, and its x value exceeds 200.
        assertEquals(120, altitudes.getY(2), 0);
        assertTrue(altitudes.getX(2) > 200);
    }

    static Track uploaded(String name) throws Exception {
        Track track = store(name, "20250101100000", 1);
        // Uploaded straight through the REST client from the test thread; the upload date is then
        // set to the track's lastEdit.
        new TrackRESTClient().uploadTrackInfo(track);
        new UploadReport(app()).setTrackUploadDate(track, track.lastEdit);
        return track;
    }

    /**
     * Opens the detail, clicks the removal item and confirms; the screen is returned so its result
     * can be checked.
     */
    static TrackDetailActivity remove(Track track, int item) {
        TrackDetailActivity detail = detail(track);
        shadowOf(detail).clickMenuItem(item);
        confirm();
        return detail;
    }

    static void fillNote(String name, String text, int typeIndex) {
        // Needs the note dialog to be the latest dialog shown; confirm then saves it.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.TrackNoteEditNameText)).setText(name);
        ((EditText) dialog.findViewById(R.id.TrackNoteEditNoteText)).setText(text);
        ((Spinner) dialog.findViewById(R.id.TrackNoteEditTypeSpinner)).setSelection(typeIndex);
        confirm();
    }

    /**
     * Opens the layers dialog and clicks the given row in the named list.
     */
    static void layers(TrackMapViewerActivity screen, int list, int row) {
        shadowOf(screen).clickMenuItem(R.id.map_viewer_menu_layers);
        shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(list)).performItemClick(row);
    }
}
