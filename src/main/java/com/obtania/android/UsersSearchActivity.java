/*
 * Puts a UserSearchFragment in its content frame on first creation and acts as that fragment's
 * UserSelectionListener. The action bar's Up button closes the screen.
 */
package com.obtania.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.obtania.android.user.User;

import app.track.ui.UserSearchFragment;
import app.track.ui.UserSelectionListener;

/**
 * Hosts the user search form. Selecting a user in the results opens UserDetailActivity with the
 * "user" extra.
 */
public class UsersSearchActivity extends AppCompatActivity implements UserSelectionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Up is shown and enabled here; a tap on it reaches onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A plain content_frame layout holds the search fragment.
        setContentView(R.layout.user_workouts_activity);
        setTitle(R.string.menu_search_users);

        // The fragment is only added on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, new UserSearchFragment());
            transaction.commit();
        }
    }

    @Override
    public void onUserSelected(User user) {
        // Every selection starts a new detail activity, and this search screen stays beneath it on
        // the back stack, so Back comes back to the results.
        Intent intent = new Intent(this, UserDetailActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up simply closes this screen and returns to whatever opened it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
