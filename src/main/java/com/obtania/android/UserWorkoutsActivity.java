/*
 * Lists the workouts of the user passed in the launching intent, or closes at once when no user
 * came with it. On first launch the list fragment is created, given the user and added to
 * content_frame; after recreation the restored fragment found there is given the user again. The
 * home button just finishes the activity, with no parent intent built.
 */
package com.obtania.android;

import android.support.v4.app.FragmentTransaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.obtania.android.user.User;

import app.track.ui.TrackTrainingListFragment;
import app.track.ui.TrainingListFragment;

public class UserWorkoutsActivity extends AppCompatActivity {

    /**
     * Read from the "user" extra in onCreate; it is non-null whenever the rest of onCreate runs.
     */
    public User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.user = getIntent().getParcelableExtra("user");

        if (this.user == null)
        {
            finish();
        }
        else
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            setContentView(R.layout.user_workouts_activity);

            // The fragment is only built on first creation and is not added again after
            // recreation; the restored one, which does not keep its user, is given it again.
            if (savedInstanceState == null) {

                TrackTrainingListFragment fragment = (TrainingListFragment) Fragment
                        .instantiate(this, TrainingListFragment.class.getName());
                fragment.user = this.user;
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.content_frame, fragment);
                transaction.commit();
            }
            else {
                ((TrackTrainingListFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).user = this.user;
            }
            // Rebuilds the options menu now that the content and fragment are in place.
            this.supportInvalidateOptionsMenu();
            this.setTitle(user.getFullName() + " - " +  this.getString(R.string.title_user_workouts_activity));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // Respond to the action bar's Up/Home button
                this.finish();
                // Returning true consumes the event, so the superclass does not handle home as
                // well.
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
