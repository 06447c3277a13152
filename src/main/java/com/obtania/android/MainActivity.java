package com.obtania.android;

import android.support.v4.app.FragmentTransaction;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obtania.android.fragments.TrackSearchFormFragment;
import com.obtania.android.service.MainSyncService;
import com.obtania.android.user.User;

import app.ui.LaunchRedirectActivity;
import app.adapter.NavigationDrawerAdapter;
import app.chart.RefreshBadgeDrawable;
import app.local.storage.LocalDatabase;
import app.session.SessionStore;
import app.track.ui.ProfileFragment;
import app.track.ui.PeopleFragment;
import app.track.ui.StreamFragment;
import app.track.ui.TrackCompositeFragment;
import app.track.ui.TrainingHistoryFragment;
import app.util.PrefsCompat;

import d.d.a.b_2;
import d.d.a.c_2;
import d.d.a.e_2;
import d.d.a.f_2;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * MainActivity: main layout with the navigation drawer and its sections.
 */
public class MainActivity extends LaunchRedirectActivity
        implements TrackSearchFormFragment.SearchListener, ProfileFragment.ProfileActionListener {

    // Tag
    public static final String TAG = MainActivity.class.getName();
    // Drawer
    public NavigationDrawerAdapter drawerAdapter;
    public int selectedItem;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public ListView drawerList;
    public String appTitle;
    public MenuItem syncMenuItem;
    // Sync progress
    public ProgressDialog progressDialog;
    public boolean syncInProgress;
    // Logged user utils
    public SessionStore loggedUtil;
    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("MainSyncService")) {
                // The flag and dialog are cleared before the user lookup, so they are reset even
                // when the method returns early to redirect to login.
                syncInProgress = false;
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = null;

                // Query user from database using LoggedUserUtil
                User user = LocalDatabase.getInstance(MainActivity.this).getUser(Long.valueOf(loggedUtil.getUserId()), false, false);
                if (user != null) {
                    // Set global application user as it should be used on the rest of queries
                    MainApp.instance.setUser(user);
                    // Reload mode preference
                    MainApp.instance.reloadMode();
                } else {
                    // No user? => Redirect to login in order to retry login
                    Toast.makeText(getApplicationContext(), getString(R.string.OnLoginNetworkErrorRetry), Toast.LENGTH_LONG).show();
                    startLogin(false);
                    return;
                }

                // -1 is returned when the extra is absent. No case matches it, so only the profile
                // update below runs.
                int result = intent.getIntExtra("result", -1);
                switch (result) {
                    case 1:
                        // Sync completed: refresh the sync menu icon badge
                        if (syncMenuItem != null) {
                            // The badge count is recomputed here, so the pending updates just
                            // synced are no longer counted.
                            syncMenuItem.setIcon(new RefreshBadgeDrawable(MainActivity.this, LocalDatabase.getInstance(MainActivity.this).countUpdatesSinceLastSync()));
                        }
                        // Inform the user that sync task has finished successfully
                        Toast.makeText(getApplicationContext(), getString(R.string.sync_dialog_success), Toast.LENGTH_LONG).show();
                        Log.d(TAG, "Fetching all fragments");
                        // Because sync has finished we have to ensure that current fragments showed to the user are refreshed
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof TrainingHistoryFragment) {
                                Log.d(TAG, "HistoryFragment should auto-refresh thanks to WorkoutsContentObserver");
                            } else if (fragment instanceof ProfileFragment) {
                                // Refresh ProfileFragment
                                Log.d(TAG, "Fetching all fragments: ProfileFragment -> refresh()");
                                ((ProfileFragment) fragment).updateUser(); // refreshes the user injected in it
                            } else if (fragment instanceof TrackCompositeFragment) {
                                Log.d(TAG, "TracksListFragment should auto-refresh thanks to WorkoutsContentObserver");
                            }
                        }
                        break;
                    case 2:
                        // Sync failure: the exception class tells whether it was a network failure
                        String exceptionClass = intent.getStringExtra("exception");
                        showSyncFailure(exceptionClass);
                        break;
                    case 3:
                        // Login required: redirect user to Login
                        startLogin(true);
                        break;
                    case 4:
                        // User is trying to access to a restricted resource
                        Toast.makeText(getApplicationContext(), getString(R.string.RestrictedResource), Toast.LENGTH_LONG).show();
                        break;
                }

                // Profile: set the up-to-date user, as the instance that has been injected in it may be outdated
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof ProfileFragment) {
                        ProfileFragment profileFragment = (ProfileFragment) fragment;
                        profileFragment.user = user;
                        profileFragment.updateUser();
                    }
                }
            }
        }
    };

    public void selectItem(int position, boolean closeDrawer) {
        // This must be set before the menu is invalidated, because onCreateOptionsMenu shows the
        // sync item only when selectedItem is 1.
        selectedItem = position;
        // Put the fragment of the selected drawer section into content_frame
        Fragment fragment;
        // Positions 0–3 map to fixed sections, and anything higher opens PeopleFragment. That
        // branch needs a non-null application user, or reading uuid throws NullPointerException.
        if (position == 0) {
            User user = MainApp.instance.getCurrentUser();
            fragment = new ProfileFragment();
            ((ProfileFragment)fragment).user = user;
        } else if (position == 1) {
            fragment = new TrainingHistoryFragment();
        } else if (position == 2) {
            fragment = new TrackCompositeFragment();
        } else if (position == 3) {
            fragment = new StreamFragment();
        } else {
            long userId = MainApp.instance.getCurrentUser().uuid;
            fragment = new PeopleFragment();
            ((PeopleFragment)fragment).userId = userId;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
        // Hide Sync icon when not in a tab that depends on sync
        supportInvalidateOptionsMenu();
        // Update selected item (and) title, then close the drawer
        updateNavigation(closeDrawer);
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position, true);
        }
    }

    /**
     * selectedItem must be a valid index into drawerAdapter.titles, or setTitle throws
     * ArrayIndexOutOfBoundsException. This applies to restored values too.
     */
    public final void updateNavigation (boolean closeDrawer) {
        // Set item checked
        drawerList.setItemChecked(selectedItem, true);
        // Update content title
        setTitle(drawerAdapter.titles[selectedItem]);
        // Close the drawer
        if (closeDrawer) drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public void onDownloadRequested(String query) {
        // Download track using TrackSearchFormFragment
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TrackCompositeFragment) {
                ((TrackCompositeFragment)fragment).downloadTrack(query);
            }
        }
    }

    @Override
    public void onWorkoutsClick(User user) {
        if (user.isCurrentUser()) {
            // Select the second drawer section and close the drawer
            selectItem(1, true);
        } else {
            // Start UserWorkoutsActivity for the given user
            Intent intent = new Intent(this, UserWorkoutsActivity.class);
            intent.putExtra("user", user);
            startActivity(intent);
        }
    }

    @Override
    public void onPictureClick(User user) {
        if (user.getPicturePath() != null) {
            // In order to view profile image fullscreen, use ImageDetailActivity
            Intent intent = new Intent(this, ImageDetailActivity.class);
            intent.putExtra("imageName", user.getFullName());
            intent.putExtra("imageURI", user.getPicturePath());
            startActivity(intent);
        }
    }

    @Override
    public void onFollowClick() {
    }

    /**
     * If a dialog already exists it is reused, so calls from onResume and startSync never stack
     * two dialogs. It is always made non-cancelable, so only the sync broadcast or onPause removes
     * it.
     */
    public final ProgressDialog ensureProgressDialog() {
        // Create the dialog only if there is none yet
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, getString(R.string.sync_dialog_title), getString(R.string.sync_dialog_message));
        }
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public void startSync () {
        // Launch sync service
        startService (new Intent(this, MainSyncService.class));
        ensureProgressDialog();
    }

    /**
     * Called when an activity started for a result finishes. (1) LoginActivity
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " -> " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // LOGIN case
                if (resultCode == 1) {
                    // Wait until BroadcastReceiver gets the results
                    this.syncInProgress = true;
                    startSync();
                } else
                // Other cases, including case of back pressed
                {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle has to be told about configuration changes so its drawer indicator stays in
        // step with the new layout.
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
     * containing the activity's previous state, if that state was captured. Always followed by
     * onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        this.appTitle = getString(R.string.app_name);
        // drawerAdapter
        this.drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        this.drawerList = (ListView)findViewById(R.id.left_drawer);
        drawerAdapter = new NavigationDrawerAdapter(this);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new ItemClickListener());
        // Android Toolbar: ActionBar
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override public void onDrawerClosed(View view) {
                // Once the drawer closes, the title goes back to the selected section's title.
                // While it is open, the app title is shown instead.
                setTitle(drawerAdapter.titles[selectedItem]);
                supportInvalidateOptionsMenu();
            }
            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View view) {
                setTitle(appTitle);
                supportInvalidateOptionsMenu();
                // Set the drawer as manually opened in order to distinct between automatic and manual opening at the first run
                SharedPreferences preferences = LocalDatabase.getInstance(MainActivity.this).appContext.context.getSharedPreferences("UIPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("NavDrawerManuallyOpened", true);
                PrefsCompat.applyChanges(editor);
            }
        };

        // Set the drawer toggle as the DrawerListener
        this.drawerLayout.addDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A null bundle means a fresh launch, so the default section is added. On recreation the
        // fragment manager restores the existing fragment, so only the selection and title are
        // restored.
        if (savedInstanceState == null) {
            //detecting the first time the app is launched
            SharedPreferences preferences = LocalDatabase.getInstance(this).appContext.context.getSharedPreferences("UIPreferences", Context.MODE_PRIVATE);
            boolean manuallyOpen = preferences.getBoolean("NavDrawerManuallyOpened",false);
            // The flag is written in onDrawerOpened under the same "UIPreferences" file and key.
            // Both names must stay in step.
            if (!manuallyOpen) {
                // Open the navigation drawer until the user has opened it manually
                this.drawerLayout.openDrawer(drawerList);
            }
            // Section 1 is the default. It is also the only section where the sync item is
            // visible.
            selectItem(1, false);
        } else {
            // The key "item" must match the one written in onSaveInstanceState.
            selectedItem = savedInstanceState.getInt("item");
            updateNavigation(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This is read back in onCreate, so the drawer selection and title survive recreation.
        savedInstanceState.putInt("item", selectedItem);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     * @param menu The options menu in which you place your items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_shared, menu);
        this.syncMenuItem = menu.findItem(R.id.menu_sync);
        // Sync icon with a badge showing the number of pending updates
        syncMenuItem.setIcon(new RefreshBadgeDrawable(this, LocalDatabase.getInstance(this).countUpdatesSinceLastSync()));
        // The sync item is shown only on section 1. Other sections hide it after every invalidate.
        syncMenuItem.setVisible(selectedItem == 1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Toggle the navigation drawer
                if (drawerLayout.isDrawerOpen(drawerList)) {
                    drawerLayout.closeDrawer(drawerList);
                } else {
                    drawerLayout.openDrawer(drawerList);
                }
                return true;
            }
            case R.id.menu_sync: {
                if (MainApp.instance.isNetworkConnected()) {
                    startSync();
                } else {
                    // There is no Network available
                    app.session.SessionInfoPrompt.showNoConnection(this);
                }
                return true;
            }
            case R.id.menu_website: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fitness-app.example"));
                startActivity(intent);
                return true;
            }
            case R.id.main_menu_settings: {
                Intent intent = new Intent(this, OverallPrefsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.main_menu_legend: {
                app.session.SessionInfoPrompt.showHintDialog(this, R.layout.legend, R.string.title_legend_fragment);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed.  The counterpart to
     * {@link #onResume}.
     */
    @Override
    public void onPause() {
        // Dismiss dialog
        if (this.progressDialog != null) progressDialog.dismiss(); this.progressDialog = null;
        super.onPause();
    }

    @Override
    public void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Called after onPause, when the activity is being resumed.
     */
    @Override
    public void onResume () {
        // The dialog dismissed in onPause is recreated here, as long as the application-wide sync
        // flag says the service is still running.
        super.onResume();
        // Show progress while the sync service is running
        if (MainApp.instance.isSyncInProgress()) {
            ensureProgressDialog();
        }
    }

    /**
     * Called when the Activity is made visible, and this happens either when the Activity
     * is created for the first time or after an onRestart operation when the activity is being
     * restarted after having been stopped previously. It is followed by onResume when the
     * activity starts interacting with the user, or by onStop if it is no longer visible on screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // Create filter intent to receive when sync finish
        IntentFilter intentFilter = new IntentFilter("MainSyncService");
        // Register receiver for senders holding the app's signature permission, so only the app's
        // own MainSyncService results reach it
        registerReceiver(syncReceiver, intentFilter, MainSyncService.RESULT_PERMISSION, null);
        this.loggedUtil = new SessionStore(this);
        // If logged util is logged out then start login again
        if (!loggedUtil.isLoggedIn()) {
            Log.w(TAG, "LoggedUtil has not a logged user");
            startLogin (false);
            // If logged user is null and sync service is not running then start login again
        } else if (MainApp.instance.getCurrentUser() == null && !this.syncInProgress && !MainApp.instance.isSyncInProgress()) {
            Log.d(TAG, "Logged user is null and sync service is not running -> requireLogin");
            startLogin (false);
        } else {
            // Valid login
            // Rate dialog
            f_2.c = MainApp.instance.getTrainingCount();
            SharedPreferences prefs = getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Init default values if no preference value
            if (prefs.getLong("rta_install_date", 0) == 0L) {
                Date date= new Date();
                editor.putLong("rta_install_date", date.getTime());
            }
            int launchTimes = prefs.getInt("rta_launch_times", 0);
            // The pre-increment stores a count that includes this launch. commit() writes before
            // returning, so the reads below see the new value.
            editor.putInt("rta_launch_times", ++launchTimes);
            editor.commit(); // store
            {
                // These are read after the commit above, so they reflect this launch's count and a
                // just-written install date.
                f_2.a = new Date(prefs.getLong("rta_install_date", 0));
                f_2.b = prefs.getInt("rta_launch_times", 0);
                f_2.d = prefs.getBoolean("rta_opt_out", false);
            }
            /** Check if the rate dialog should be shown: not opted out, 10 launches, 10 days since install and 3 trainings */
            boolean canShowRateDialog = !(f_2.d || f_2.b < 10 || new Date().getTime() - f_2.a.getTime() < 864000000 || f_2.c < 3L);
            if (canShowRateDialog) {
                SharedPreferences sp = this.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                // Only the launch count is reset. The install date and opt-out flag stay as they
                // are, so the dialog can return after 10 more launches, and the 10-day test will
                // already be met.
                ed.putInt("rta_launch_times", 0);
                ed.commit();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.rta_dialog_title);
                builder.setMessage(R.string.rta_dialog_message);
                builder.setPositiveButton(R.string.rta_dialog_ok,new b_2(this));
                builder.setNeutralButton(R.string.rta_dialog_cancel,new c_2(this));
                builder.setNegativeButton(R.string.rta_dialog_no,new d.d.a.d_2(this));
                builder.setOnCancelListener(new e_2(this));
                builder.create().show();
            }
        }
        // Refresh the sync menu icon badge
        if (this.syncMenuItem != null) {
            syncMenuItem.setIcon(new RefreshBadgeDrawable(this, LocalDatabase.getInstance(this).countUpdatesSinceLastSync()));
        }
    }

    @Override
    public void onStop() {
        // Unregister
        unregisterReceiver(syncReceiver);
        super.onStop();
    }

    public final void showSyncFailure (String exceptionClass) {
        // MainActivity syncReceiver => sync failure => showSyncFailure
        Log.e(TAG, "Failure, exception " + exceptionClass);
        // Matching is by exact class name, passed as a string extra. Subclasses such as
        // ConnectException therefore get the generic failure message. The extra must be present,
        // or equals() is called on null.
        if (exceptionClass.equals(UnknownHostException.class.getName()) ||
            exceptionClass.equals(SocketException.class.getName()) ||
            exceptionClass.equals(SocketTimeoutException.class.getName())) {
            // Network failure
            app.session.SessionInfoPrompt.showDialog(this, getString(R.string.sync_dialog_failure_check_net));
        } else {
            app.session.SessionInfoPrompt.showDialog(this, getString(R.string.sync_dialog_failure));
        }
    }

    public final void startLogin(boolean forced) {
        Intent intent = new Intent(this, LoginActivity.class);
        // Initialize UI fields with the logged email
        SharedPreferences prefs = this.loggedUtil.context.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE);
        // This is null when no email has been stored. The login screen then starts with an empty
        // field.
        intent.putExtra("logged_email", prefs.getString("LoggedUserEmail", null));
        intent.putExtra("logged_forced", forced);
        // Request code 1 is the one handled by the LOGIN case in onActivityResult.
        startActivityForResult(intent, 1);
    }
}
