/*
 * Shows one training, passed in the launching intent, as two swipeable pages: a summary page and a
 * laps page. Taps on a lap open the map, chart or track screen. Menu actions can open the editor,
 * whose result replaces the shown training and is passed back to the caller. They can also delete
 * the training locally or remotely after a confirmation dialog, or start a GPX or KML export. The
 * export task is held by MainApp, so onStart can reattach the progress dialog and callback to a
 * running export, and onStop detaches them again.
 */
package com.obtania.android;

import app.session.SessionInfoPrompt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.ui.LaunchRedirectActivity;
import app.dialogs.ButtonDialogBuilder;
import app.tracking.ExportTask;
import app.local.storage.AuxInformationStore;
import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.track.ui.TrainingDetailFragment;
import app.track.ui.TrainingLapsFragment;
import app.util.PrefsCompat;
import app.util.TabPagerAdapter;

import com.obtania.android.net.UploadReport;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TrainingDetailActivity extends LaunchRedirectActivity {
    /**
     * Both values are passed to recordTrainingDeletion, which stores the chosen one as the value
     * of the "TrainingsDeleted=" preference key for this training.
     */
    public static final int DELETE_OPERATION = 1;
    public static final int DELETE_REMOTELY_OPERATION = 2;
    /**
     * The caller receives 300 after a deletion and 200 after an edit; 100 is the request code that
     * routes the editor's answer into onActivityResult.
     */
    public static final int DELETED_FEEDBACK_RESULT = 300;
    public static final int TRAINING_EDITED_REQUEST_CODE = 100;
    public static final int TRAINING_EDITED_RESULT = 200;
    public Training training;
    public TrainingDetailFragment infoFragment;
    public TrainingLapsFragment lapsFragment;
    /**
     * Filled in onCreate with infoFragment and then lapsFragment, so they sit at pager positions 0
     * and 1, matching the order of the labels list; onBackPressed relies on position 0 being the
     * info page.
     */
    public List<Fragment> fragments = new ArrayList(2);
    public ViewPager pager;
    public TabPagerAdapter pagerAdapter;
    public ShareActionProvider shareProvider;
    public ProgressDialog exportDialog;
    public UploadReport uploadReport;
    /**
     * Installed on lapsFragment in onCreate. The action index chooses the target screen: 0 opens
     * the map viewer, 1 opens the chart, and any other value opens the detail screen of the lap's
     * track.
     */
    public TrainingLapsFragment.LapActionListener lapClickListener = new TrainingLapsFragment.LapActionListener() {
        @Override
        public void onLapAction(int lapClicked, TrainingLap trainingLap, int trainingLapActionClicked) {
            // 0 shows the map, 1 the chart, anything else the track
            if (trainingLapActionClicked == 0) {
                //ugly hack
                List<TrainingLapPoint> tlp = trainingLap.points;
                // Points are loaded into the lap before it is put into the intent, so the map
                // screen receives the lap with its points. If loading throws, the error is only
                // printed and the screen still opens.
                if (tlp == null || tlp.isEmpty()) {
                    try {
                        trainingLap.getPoints(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(TrainingDetailActivity.this, TrainingMapViewerActivity.class);
                //Need set the training
                intent.putExtra("training", TrainingDetailActivity.this.training);
                intent.putExtra("trainingLap", trainingLap);
                TrainingDetailActivity.this.startActivity(intent);
            } else {
                if (trainingLapActionClicked == 1) {
                    List<TrainingLapPoint> tlp = trainingLap.points;
                    if (tlp == null || tlp.isEmpty()) {
                        try {
                            trainingLap.getPoints(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent(TrainingDetailActivity.this, TrainingChartActivity.class);
                    //Need set the training
                    intent.putExtra("training", TrainingDetailActivity.this.training);
                    intent.putExtra("trainingLap", trainingLap);
                    TrainingDetailActivity.this.startActivity(intent);
                } else {
                    //Clicked on the track
                    //Track uuid and not track.uuid
                    Track track = MainApp.instance.getCacheManager().trackCache.getTrack(trainingLap.trackUuid);
                    // The track is looked up in the cache by the lap's trackUuid, and whatever
                    // getTrack returns is put into the intent unchanged.
                    Intent intent = new Intent(TrainingDetailActivity.this, TrackDetailActivity.class);
                    intent.putExtra("track", track);
                    TrainingDetailActivity.this.startActivity(intent);
                }
            }
        }
    };

    /**
     * Bound to the shared export task when an export starts here or when onStart finds one
     * running. onStop sets the task's callback back to null.
     */
    public ExportTask.ExportCallback exportListener = new ExportTask.ExportCallback() {

        @Override
        public void onPreExecute() {
            showExportDialog();
        }

        @Override
        public void onPostExecute(String result) {
            dismissExportDialog(TrainingDetailActivity.this);
            // A non-null result string is shown as a long toast; a null result closes the dialog
            // and shows nothing.
            if (result != null) {
                Toast.makeText(TrainingDetailActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled() {
            // Cancellation only acts while the progress dialog is up. It cancels the task stored
            // in MainApp, which is the one started or reattached by this screen.
            if (TrainingDetailActivity.this.exportDialog != null && TrainingDetailActivity.this.exportDialog.isShowing()) {
                MainApp.instance.getExportTask().cancel(true);
                dismissExportDialog(TrainingDetailActivity.this);
            }
        }
    };

    /**
     * Static entry point used by the two delete confirmation listeners; it delegates to
     * recordTrainingDeletion on the given activity.
     */
    public static void deleteTraining(TrainingDetailActivity activity, int operation) {
        activity.recordTrainingDeletion(operation);
    }

    public final void showExportDialog() {
        // The null check keeps one dialog at a time, because both onStart and the export menu case
        // call this method. dismissExportDialog and onStop reset the field, so the next call
        // builds a new dialog.
        if (this.exportDialog == null) {
            this.exportDialog = ProgressDialog.show(this, getString(R.string.training_detail_export_dialog_title),
                    getString(R.string.training_detail_export_dialog_message));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit that carries a training updates the screen. An editor closed
        // without saving returns no RESULT_OK, so nothing changes.
        if (requestCode == TRAINING_EDITED_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getParcelableExtra("training") != null) {
            TrainingDetailActivity.this.training = data.getParcelableExtra("training");
            TrainingDetailActivity.this.infoFragment.training = TrainingDetailActivity.this.training;
            infoFragment.updateUI();
            TrainingDetailActivity.this.setTitle(TrainingDetailActivity.this.training.name);
            // Tell the caller the training has been edited
            Intent trainingEdited = new Intent();
            trainingEdited.putExtra("training", TrainingDetailActivity.this.training);
            // The result is only set here, not delivered; the caller gets 200 with the edited
            // training when this screen finishes. A later deletion replaces it with 300.
            setResult(TRAINING_EDITED_RESULT, trainingEdited);
        }
    }

    @Override
    public void onBackPressed() {
        // On the laps page, back first scrolls to the info page; a second back leaves the
        // activity.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(0, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The training was pass from the intent
        final Training trainingPassedIntent = getIntent().getParcelableExtra("training");

        // Without a training the activity finishes before any view or fragment is built, so every
        // field set below stays null.
        if (trainingPassedIntent == null) {
            //Couldn't find the training in the intent redirect to the previous activity
            finish();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            uploadReport = new UploadReport(this);

            this.training = trainingPassedIntent;

            setContentView(R.layout.training_detail_total);
            setTitle(this.training.name);
            // After recreation, the fragments stored in onSaveInstanceState are fetched back by
            // their class names. New instances are created only for any that were not stored.
            if (savedInstanceState != null) {
                // Restore the fragments
                infoFragment = (TrainingDetailFragment) getSupportFragmentManager().getFragment(savedInstanceState, TrainingDetailFragment.class.getName());
                this.lapsFragment = (TrainingLapsFragment) getSupportFragmentManager().getFragment(savedInstanceState, TrainingLapsFragment.class.getName());
            }
            if (infoFragment == null) {
                infoFragment = (TrainingDetailFragment) Fragment.instantiate(this, TrainingDetailFragment.class.getName());
            }
            if (this.lapsFragment == null) {
                this.lapsFragment = (TrainingLapsFragment) Fragment.instantiate(this, TrainingLapsFragment.class.getName());
            }
            // This step and the lap loading run on every creation, restored or not, so both pages
            // take the training from the current intent.
            infoFragment.training = this.training;
            // Load the laps
            try {
                // getLaps(true) is cast to ArrayList for setLaps. If loading throws, the error is
                // printed and no laps are set here.
                lapsFragment.setLaps((ArrayList<TrainingLap>) this.training.getLaps(true));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reassigned on each creation, because a restored fragment would otherwise keep a
            // listener bound to the previous activity instance.
            this.lapsFragment.lapActionListener = this.lapClickListener;
            fragments.add(infoFragment);
            fragments.add(this.lapsFragment);
            ArrayList<String> labels = new ArrayList(2);
            labels.add(getString(R.string.title_training_detail_fragment_info));
            labels.add(getString(R.string.title_training_detail_fragment_laps));
            this.pager = (ViewPager) super.findViewById(R.id.pager);
            TitlePageIndicator indicator = (TitlePageIndicator) this.findViewById(R.id.titles);
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, labels);
            pager.setAdapter(this.pagerAdapter);
            // With only two pages, a limit of 2 keeps both fragments alive while swiping.
            pager.setOffscreenPageLimit(2);
            indicator.setViewPager(pager);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Two menu resources can be merged into one menu. When the training has a user, the
        // external menu is added and its show-user item is titled with that user's full name; a
        // locally authored training adds the owner menu. Either, both or neither may apply.
        if (this.training.user != null) {
            inflater.inflate(R.menu.external_training_detail_activity, menu);
            MenuItem showUser = menu.findItem(R.id.training_detail_activity_show_user);
            showUser.setTitle(this.training.user.toUser().getFullName());
        }
        if (this.training.isAuthoredLocally()) {
            inflater.inflate(R.menu.training_detail_activity, menu);
            MenuItem item = menu.findItem(R.id.menu_item_share);
            shareProvider = (ShareActionProvider) android.support.v4.view.MenuItemCompat.getActionProvider(item);
            shareProvider.setShareIntent(SessionInfoPrompt.createShareIntent(this, this.training));
            // Share and remote removal are offered only once uploadReport says the training has
            // been uploaded.
            item.setVisible(this.uploadReport.isTrainingUploaded(this.training));
            MenuItem removePost = menu.findItem(R.id.training_detail_activity_remove_remotely);
            removePost.setVisible(this.uploadReport.isTrainingUploaded(this.training));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.training_detail_activity_edit:
                Intent intent = new Intent(TrainingDetailActivity.this, TrainingEditActivity.class);
                intent.putExtra("training", this.training);
                startActivityForResult(intent, TRAINING_EDITED_REQUEST_CODE);
                return true;
            //REMOVE THIS TRAINING? DIALOG HERE
            case R.id.training_detail_activity_remove:
                ButtonDialogBuilder builder = new ButtonDialogBuilder(TrainingDetailActivity.this);
                // When local edits are still waiting to be pushed, the dialog uses the wording
                // about losing changes; otherwise it uses the plain delete wording.
                if (this.uploadReport.hasTrainingEditToPush(this.training)) {
                    builder.setTitle(R.string.training_detail_layout_dialog_delete_changes_title);
                    builder.setMessage(R.string.training_detail_layout_dialog_delete_changes_message);
                } else {
                    builder.setTitle(R.string.training_detail_layout_dialog_delete_title);
                    builder.setMessage(R.string.training_detail_layout_dialog_delete_message);
                }
                builder.positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Indicates tha training has been deleted
                        TrainingDetailActivity.deleteTraining(TrainingDetailActivity.this, DELETE_OPERATION);
                        // Finishing right after the deletion returns the result 300 that
                        // recordTrainingDeletion has set.
                        TrainingDetailActivity.this.finish();
                    }
                };
                builder.buildDialog().show();
                return true;
            case R.id.training_detail_activity_remove_remotely:
                ButtonDialogBuilder remotelyBuilder = new ButtonDialogBuilder(TrainingDetailActivity.this);
                remotelyBuilder.setTitle(R.string.training_detail_layout_dialog_delete_remotely_title);
                remotelyBuilder.setMessage(R.string.training_detail_layout_dialog_delete_remotely_message);

                remotelyBuilder.positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Indicates tha training has been deleted
                        TrainingDetailActivity.deleteTraining(TrainingDetailActivity.this, DELETE_REMOTELY_OPERATION);
                        TrainingDetailActivity.this.finish();
                    }
                };
                remotelyBuilder.buildDialog().show();
                return true;
            case R.id.training_detail_activity_to_gpx:
            case R.id.training_detail_activity_to_kml:
                // Exports need mounted external storage; without it a toast is shown and no task
                // is started.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    Toast.makeText(TrainingDetailActivity.this, getString(R.string.training_detail_export_toast_require_sd), Toast.LENGTH_LONG).show();
                } else {
                    // Only one export runs at a time across the app: while the shared task is
                    // RUNNING, a second request only shows a toast.
                    if (MainApp.instance.getExportTask() != null
                            && MainApp.instance.getExportTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
                        Toast.makeText(TrainingDetailActivity.this, getString(R.string.training_detail_export_toast_exporting), Toast.LENGTH_LONG).show();
                    } else {
                        showExportDialog();
                        ExportTask task = null;
                        // 1 exports to GPX, 2 exports to KML
                        if (item.getItemId() == R.id.training_detail_activity_to_gpx)
                            task = new ExportTask(TrainingDetailActivity.this.getApplicationContext(), 1);
                        else {
                            task = new ExportTask(TrainingDetailActivity.this.getApplicationContext(), 2);
                        }
                        task.callback = TrainingDetailActivity.this.exportListener;
                        // The task is stored in MainApp before it runs, so a recreated activity
                        // can find it in onStart and reattach its dialog and callback.
                        MainApp.instance.setExportTask(task);
                        task.execute(this.training);
                    }
                }
                return true;
            case R.id.training_detail_activity_show_user:
                Intent intUserDetail = new Intent(TrainingDetailActivity.this, UserDetailActivity.class);
                intUserDetail.putExtra("user", this.training.user.toUser());
                startActivity(intUserDetail);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the fragments
        if (infoFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, TrainingDetailFragment.class.getName(), infoFragment);
        // Only fragments already added to the manager can be stored. A fragment that is not stored
        // here is created anew in onCreate.
        if (lapsFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, TrainingLapsFragment.class.getName(), lapsFragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A running export gets a new progress dialog and this instance's listener. A finished
        // task is cleared from MainApp, and a task in any other state is left as it is.
        if (MainApp.instance.getExportTask() != null
                && MainApp.instance.getExportTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
            showExportDialog();
            MainApp.instance.getExportTask().callback = this.exportListener;
        } else {
            if (MainApp.instance.getExportTask() != null
                    && MainApp.instance.getExportTask().getStatus().equals(AsyncTask.Status.FINISHED)) {
                MainApp.instance.setExportTask(null);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed and cleared so the next onStart builds a new one. Nulling the
        // callback means the task holds no listener of a stopped activity.
        if (this.exportDialog != null) {
            this.exportDialog.dismiss();
        }
        this.exportDialog = null;
        if (MainApp.instance.getExportTask() != null) {
            MainApp.instance.getExportTask().callback = null;
        }
    }

    /**
     * Static so the export callback can close the dialog through the outer instance. Clearing the
     * field allows showExportDialog to create a new dialog later.
     */
    public static void dismissExportDialog(TrainingDetailActivity activity) {
        if (activity.exportDialog != null) {
            activity.exportDialog.dismiss();
        }
        activity.exportDialog = null;
    }

    /**
     * Deletes the training's row and picture locally, then records the deletion in the
     * "AuxInformations" preferences under keys ending in the training's uuid: operation, name,
     * mode id and date. For example, a local delete (1) of a never-uploaded training writes no
     * keys, while a remote delete (2) writes all four keys.
     */
    public final void recordTrainingDeletion(int operation) {
        LocalDatabase localDb = LocalDatabase.getInstance(this);
        PictureStorage localPictureStorage = new PictureStorage();

        localDb.deleteTraining(training.uuid);
        localPictureStorage.deleteTrainingPicture(training.uuid);

        // Record the deleted training in the auxiliary information
        if (operation != DELETE_OPERATION || uploadReport.isTrainingUploaded(this.training)) {
            AuxInformationStore auxStore = localDb.auxInformationStore;
            SharedPreferences.Editor editor = auxStore.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE).edit();
            editor.putInt("TrainingsDeleted=" + this.training.uuid, operation);
            editor.putString("TrainingsNameDeleted=" + this.training.uuid, this.training.name);
            editor.putInt("TrainingsModeDeleted=" + this.training.uuid, this.training.mode.id);
            editor.putString("TrainingsDateDeleted=" + this.training.uuid, this.training.date);
            PrefsCompat.applyChanges(editor);
        }

        // Set in every case, so it overrides any 200 left by an earlier edit in this session.
        setResult(DELETED_FEEDBACK_RESULT);
    }
}
