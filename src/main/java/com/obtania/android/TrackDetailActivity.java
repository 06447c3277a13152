/*
 * Shows one track on two swipeable pages, statistics and notes, with share, delete, remote delete,
 * edit and navigation actions in the action bar. The track arrives as the "track" parcelable
 * extra, and without it the activity finishes at once. The options menu is filled only while the
 * first page is showing, and every page change invalidates it so it is rebuilt. Editing starts
 * TrackEditActivity with request code 100; the track it returns replaces the one shown here and is
 * handed on to this activity's caller with result 200. Deleting sets result 300 instead.
 */
package com.obtania.android;

import android.support.v4.view.MenuItemCompat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.ui.LaunchRedirectActivity;
import app.dialogs.ButtonDialogBuilder;
import app.local.storage.AuxInformationStore;
import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.track.ui.TrackDetailFragment;
import app.track.ui.TrackNotesFragment;
import app.util.PrefsCompat;
import app.util.TabPagerAdapter;

import com.obtania.android.net.UploadReport;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackPoint;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper activity allow to display a track summary, and to remove it.
 */

public class TrackDetailActivity extends LaunchRedirectActivity implements TrackNotesFragment.TrackNotesHost {

    public static final String TAG = TrackDetailActivity.class.getName();

    /**
     * Obtained again on every menu build, so it always points at the share item of the menu
     * currently shown.
     */
    public ShareActionProvider mShareActionProvider;
    /**
     * Created in onCreate before the menu is built, because onCreateOptionsMenu and deleteTrack
     * both ask it whether the track was uploaded.
     */
    public UploadReport report;

    public TrackDetailFragment detailFragment;
    public TrackNotesFragment notesFragment;
    public TabPagerAdapter pagerAdapter;
    /**
     * List order is page order: index 0 is the statistics page, which onCreateOptionsMenu tests
     * for with getCurrentItem() == 0, and index 1 is the notes page.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>(2);
    public ViewPager pager;

    public Track track;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 matches the edit launch in onOptionsItemSelected, so only a finished
        // edit with RESULT_OK is handled here.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {

            if (data != null && data.getParcelableExtra("track") != null) {

                // The edited copy replaces the field, so later menu builds, deletes and notes
                // lookups all use the new values.
                track = data.getParcelableExtra("track");
                detailFragment.track = track;
                detailFragment.updateUI();
                setTitle(track.name);

                Intent i = new Intent();
                i.putExtra("track", track);
                // Result 200 carries the edited track, so this activity's caller gets it when this
                // activity finishes.
                setResult(200, i);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        track = getIntent().getParcelableExtra("track");

        // Nothing else is set up on this path, so the pager and fragments stay null.
        if (track == null) {
            Log.d(TAG, "Started with no track to display");
            finish();
        } else {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            this.report = new UploadReport(this);

            setContentView(R.layout.training_detail_total);

            setTitle(track.name);

            // A first launch builds new fragments; a restore takes back the ones stored by
            // onSaveInstanceState under their class names.
            if (savedInstanceState == null) {
                // Create the fragment and pass the track as a param
                detailFragment = (TrackDetailFragment) Fragment.instantiate(this, TrackDetailFragment.class.getName());
                // The statistics page reads the track from this field, so it is set before the
                // fragment is attached.
                detailFragment.track = track;
                // The notes page reads the track through TrackNotesHost
                notesFragment = (TrackNotesFragment) Fragment.instantiate(this, TrackNotesFragment.class.getName());
            } else {
                // Let the framework do the heavy lifting
                detailFragment = (TrackDetailFragment) getSupportFragmentManager().getFragment(
                        savedInstanceState, TrackDetailFragment.class.getName());
                notesFragment = (TrackNotesFragment) getSupportFragmentManager().getFragment(
                        savedInstanceState, TrackNotesFragment.class.getName());
                // onSaveInstanceState stores the notes fragment only once it has been added, so a
                // restore can return null; a fresh instance is made in that case.
                if (notesFragment == null)
                    notesFragment = (TrackNotesFragment) Fragment.instantiate(this, TrackNotesFragment.class.getName());
            }

            // Added in the same order as the titles below, so each page gets its matching title.
            fragments.add(detailFragment);
            fragments.add(notesFragment);

            List<String> titles = new ArrayList<String>(2);

            titles.add(getString(R.string.title_track_detail_stats_fragment));
            titles.add(getString(R.string.title_track_detail_notes_fragment));

            pager = (ViewPager) super.findViewById(R.id.pager);
            TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);

            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);

            pager.setAdapter(pagerAdapter);
            // A limit of 2 keeps both pages alive while the user swipes between them.
            pager.setOffscreenPageLimit(2);
            titleIndicator.setViewPager(pager);

            // On every page selection the menu is rebuilt, so the track actions appear on page 0
            // and disappear on page 1.
            titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int arg0) {}

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {}
                   
                @Override
                public void onPageSelected(int arg0) {
                    // this will call onCreateOptionsMenu again
                    supportInvalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // On any other page nothing is inflated, so the notes page shows only what the superclass
        // adds.
        if (pager.getCurrentItem() == 0) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.track_detail_activity, menu);

            MenuItem shareButton = menu.findItem(R.id.menu_item_share);
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareButton);

            // The shared text ends with a link built from the track's uuid.
            String url = "https://www.trackshare.example/track/" + track.uuid;
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.SocialWatchMyTrackSubject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.SocialWatchMyTrackText) + " " + url);
            shareIntent.setType("text/plain");
            mShareActionProvider.setShareIntent(shareIntent);

            // Sharing is shown only when the track has been uploaded and belongs to the logged
            // user.
            shareButton.setVisible(report.isTrackUploaded(track) && MainApp.instance.isLoggedUser(track.userUuid));

            MenuItem delButton = menu.findItem(R.id.track_detail_activity_remove);
            MenuItem delRemotelyButton = menu.findItem(R.id.track_detail_activity_remove_remotely);
            MenuItem editTrackButton = menu.findItem(R.id.track_detail_activity_edit);

            // Local delete is shown only when pointsSource is 0, whoever owns the track.
            delButton.setVisible(track.pointsSource == 0);
            
            // Remote delete needs ownership, an upload and the logged user. Edit needs ownership
            // and the logged user. Both are hidden for tracks the current user does not own.
            if(track.isOwnedByCurrentUser()) {
                delRemotelyButton.setVisible(report.isTrackUploaded(track) && MainApp.instance.isLoggedUser(track.userUuid));
                editTrackButton.setVisible(MainApp.instance.isLoggedUser(track.userUuid));
            }
            else {
                delRemotelyButton.setVisible(false);
                editTrackButton.setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            // One of three dialog texts is chosen: the external text when the track's user is not
            // the logged user, the changes text when edits are still waiting to be pushed, and the
            // plain text otherwise.
            case R.id.track_detail_activity_remove:
                ButtonDialogBuilder delDialog = new ButtonDialogBuilder(this);

                if (!MainApp.instance.isLoggedUser(track.userUuid)) {
                    delDialog.setTitle(R.string.track_detail_layout_dialog_delete_external_title);
                    delDialog.setMessage(R.string.track_detail_layout_dialog_delete_external_message);
                } else {
                    if (report.hasTrackEditToPush(track)) {
                        delDialog.setTitle(R.string.track_detail_layout_dialog_delete_changes_title);
                        delDialog.setMessage(R.string.track_detail_layout_dialog_delete_changes_message);
                    } else {
                        delDialog.setTitle(R.string.track_detail_layout_dialog_delete_title);
                        delDialog.setMessage(R.string.track_detail_layout_dialog_delete_message);
                    }
                }
                delDialog.positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mode 1 marks a local delete; finish then returns the result 300 set in
                        // deleteTrack.
                        deleteTrack(1);
                        finish();
                    }
                };
                delDialog.buildDialog().show();
                return true;
                
            case R.id.track_detail_activity_remove_remotely:
                ButtonDialogBuilder delRemotelyDialog = new ButtonDialogBuilder(this);
                delRemotelyDialog.setTitle(R.string.track_detail_layout_dialog_delete_remotely_title);
                delRemotelyDialog.setMessage(R.string.track_detail_layout_dialog_delete_remotely_message);
                delRemotelyDialog.positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mode 2 marks a remote delete. deleteTrack records it for a logged owner
                        // whether or not the track was uploaded.
                        deleteTrack(2);
                        finish();
                    }
                };
                delRemotelyDialog.buildDialog().show();
                return true;

            case R.id.track_detail_activity_edit:

                Intent i = new Intent(this, TrackEditActivity.class);
                i.putExtra("track", track);
                // Request code 100 must stay in step with the check in onActivityResult.
                this.startActivityForResult(i, 100);
                return true;

            case R.id.track_detail_activity_navigate:
                try {
                    // The URI carries the track's latitude and longitude; if no app handles it, a
                    // toast is shown instead of a crash.
                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + track.latitude + "," + track.longitude)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.track_detail_activity_menu_navigate_no_app),
                            Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keyed by class name, the same keys onCreate reads back on restore.
		getSupportFragmentManager().putFragment(outState, TrackDetailFragment.class.getName(), detailFragment);
		if (notesFragment.isAdded())
			getSupportFragmentManager().putFragment(outState, TrackNotesFragment.class.getName(), notesFragment);
	}

    /**
     * Always removes the track row and its picture from this device, then, when the rule below
     * holds, stores a deletion record in the "AuxInformations" preferences so the deletion can be
     * pushed later.
     */
    public final void deleteTrack(int mode) {

        LocalDatabase ldb = LocalDatabase.getInstance(this);
        PictureStorage pictureStorage = new PictureStorage();
        ldb.deleteTrack(track.uuid);
        pictureStorage.deleteTrackPicture(track.uuid);

        // Worked cases for a logged owner: mode 1 on a track never uploaded stores nothing, mode 1
        // on an uploaded track stores a record, and mode 2 always stores one. When the track's
        // user is not the logged user, nothing is stored in any mode.
        if(!(mode==1 && !report.isTrackUploaded(track)) && MainApp.instance.isLoggedUser(track.userUuid)) {
            // Remember the deletion so it can be pushed later
            AuxInformationStore ais = ldb.auxInformationStore;
            SharedPreferences.Editor editor = ais.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).edit();
            // Every key ends with the track uuid, so each deleted track has its own set of four
            // entries. The first entry holds the mode, 1 or 2.
            editor.putInt("TracksDeleted=" + track.uuid, mode);
            editor.putString("TracksNameDeleted=" + track.uuid, track.name);
            editor.putInt("TracksModeDeleted=" + track.uuid, track.access.id);
            editor.putString("TracksDateDeleted=" + track.uuid, track.date);
            PrefsCompat.applyChanges(editor);
        }

        // Result 300 tells the caller the track is gone; it is set before the callers call finish.
        setResult(300);
    }


	@Override
	public Track getTrack() {
		return track;
	}


	/**
	 * Always returns null, so the notes page gets the whole track and no single point.
	 */
	@Override
	public TrackPoint getTrackPoint() {
		return null;
	}
}
