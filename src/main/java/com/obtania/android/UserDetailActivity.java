package com.obtania.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.obtania.android.user.User;

import app.track.ui.FollowFragment;
import app.track.ui.ProfileFragment;

/**
 * Shows one user's profile, with a headless FollowFragment that runs the follow check and follow
 * toggle tasks for the profile fragment.
 */
public class UserDetailActivity extends AppCompatActivity implements ProfileFragment.ProfileActionListener {

    public User user;
    public ProfileFragment detailFragment;
    public FollowFragment dataFragment;

    @Override
    public void onPictureClick(User user) {

        if (user.getPicturePath() != null) {
            Intent display = new Intent(UserDetailActivity.this, ImageDetailActivity.class);
            display.putExtra("imageName", user.getFullName());
            display.putExtra("imageURI", user.getPicturePath());
            startActivity(display);
        }
    }

    @Override
    public void onWorkoutsClick(User selectedUser) {
        Intent viewWorkouts = new Intent(UserDetailActivity.this, UserWorkoutsActivity.class);
        viewWorkouts.putExtra("user", selectedUser);
        startActivity(viewWorkouts);
    }

    @Override
    public void onFollowClick() {

        User currentUser = MainApp.instance.getCurrentUser();
        if (!currentUser.isSameUser(this.user))
        {
            if (!this.dataFragment.busy) {

                // Mode 2 when already following, 1 otherwise. Any running FollowTask is cancelled
                // first so only the newest one runs.
                if (this.dataFragment.isFollowing()) {
                    this.dataFragment.mode = 2;
                    if (dataFragment.followTask != null) {
                        dataFragment.followTask.cancel(true);
                    }
                    this.dataFragment.followTask = dataFragment.new FollowTask();
                    this.dataFragment.followTask.execute();
                }
                else {
                    this.dataFragment.mode = 1;
                    if (dataFragment.followTask != null) {
                        dataFragment.followTask.cancel(true);
                    }
                    this.dataFragment.followTask = dataFragment.new FollowTask();
                    this.dataFragment.followTask.execute();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.user = getIntent().getParcelableExtra("user");

        // Without a "user" extra the activity closes, and no layout or fragments are set up.
        if (this.user == null)
        {
            finish();
        }
        else
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // The layout must be set before showFragments, whose transaction targets
            // content_frame.
            this.setContentView(R.layout.user_detail_activity);
            this.showFragments();
            // Rebuilds the options menu now that the user is known.
            this.supportInvalidateOptionsMenu();
            this.setTitle(user.getFullName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:

                // Respond to the action bar's Up/Home button
                Intent upIntent = NavUtils.getParentActivityIntent(this);

                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {

                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder builder = TaskStackBuilder.create(this);
                    // Add all of this activity's parents to the back stack, then the up intent
                    builder.addNextIntentWithParentStack(upIntent);
                    // Start the synthesized back stack
                    builder.startActivities();
                }
                else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        navigateUpTo(upIntent);
                    }
                    else {
                        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(upIntent);
                        finish();
                    }
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The profile fragment is new on first creation and the restored one afterwards, while the
     * FollowFragment is looked up under its canonical class name. Everything is queued on one
     * transaction that is finished at the end.
     */
    private void showFragments() {

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        detailFragment = (ProfileFragment) fragmentManager.findFragmentById(R.id.content_frame);
        if (detailFragment == null) {
            detailFragment = new ProfileFragment();
            detailFragment.user = this.user;
            transaction.add(R.id.content_frame, detailFragment);
        }

        this.dataFragment = (FollowFragment) fragmentManager.findFragmentByTag(FollowFragment.class.getCanonicalName());
        // A null lookup means there is no FollowFragment yet, so one is built with the logged-in
        // user and the shown user.
        if (dataFragment == null) {

            User currentUser = MainApp.instance.getCurrentUser();
            this.dataFragment = new FollowFragment();
            this.dataFragment.currentUser = currentUser;
            this.dataFragment.targetUser = this.user;
            transaction.add(dataFragment, FollowFragment.class.getCanonicalName());
        }
        // Both a new and a reused FollowFragment are pointed at the new profile fragment and
        // report to it right away.
        this.dataFragment.listener = this.detailFragment;
        this.dataFragment.notifyListener();

        // The follow state is only checked for active (followable) users, in mode 0; an earlier CheckTask
        // is cancelled first.
        if (this.user.active)
        {
            this.dataFragment.mode = 0;
            if (this.dataFragment.checkTask != null)
            {
                this.dataFragment.checkTask.cancel(true);
            }
            this.dataFragment.checkTask = this.dataFragment.new CheckFollowTask();
            this.dataFragment.checkTask.execute();
        }
        transaction.commit();
    }
}
