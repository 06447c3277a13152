/*
 * Shows a user's statistics in a UserStatsFragment and lets the action bar pick which year they
 * cover. On first creation the year comes from stored UI preferences and is handed to the
 * fragment. After recreation only the menu title is restored from saved state, since the fragment
 * manager brings back the fragment itself. yearTitle is the shared state: onCreate fills it,
 * onCreateOptionsMenu copies it onto the year item, and the year dialog uses it to check the
 * matching row.
 */
package com.obtania.android;

import android.support.v4.app.FragmentTransaction;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obtania.android.user.User;

import app.local.storage.LocalDatabase;
import app.ui.UserStatsYearSelectListener;
import app.track.ui.UserStatsFragment;

import java.util.Calendar;

public class UserStatsActivity extends AppCompatActivity {

    /**
     * Text for the year menu item, a year as a string; while null the item keeps the title given
     * in the menu resource.
     */
    public String yearTitle;
    public MenuItem yearMenuItem;

    private static final String MENU_TITLE_KEY = "menuTitle";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.user_stats, menu);
        this.yearMenuItem = menu.findItem(R.id.menu_user_stats_year);
        // supportInvalidateOptionsMenu at the end of onCreate rebuilds the menu, so a title set
        // there reaches the item here.
        if (this.yearTitle != null) {
            this.yearMenuItem.setTitle(this.yearTitle);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                return true;
            }
            case R.id.menu_user_stats_year: {

                // Row 0 is the "ever" entry, so it stays checked when yearTitle is null or matches
                // none of the offered years.
                int selected = 0;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked);

                adapter.add(this.getString(R.string.user_stats_menu_year_ever));
                int max = Calendar.getInstance().get(Calendar.YEAR);
                // Offered years run from 2013 to the current one, after the "ever" entry
                for (int i = 2013; i <= max; i++) {
                    adapter.add(i + "");
                    if ((i + "").equals(this.yearTitle)) {
                        // Maps a year to its row past the leading "ever" entry: for yearTitle
                        // "2015", selected is 2016 - 2013 = 3.
                        selected = (i + 1) - 2013;
                    }
                }
                builder.setAdapter(adapter, new UserStatsYearSelectListener(this, adapter));
                AlertDialog dialog = builder.show();
                // Single choice mode is set on the shown dialog's list so that setItemChecked can
                // mark the current row.
                dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                dialog.getListView().setItemChecked(selected, true);

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        User user = getIntent().getParcelableExtra("user");


        if (user == null)
        {
            finish();
        }
        else
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            setContentView(R.layout.user_stats_activity);

            if (savedInstanceState == null) {

                // A stored 0, which is also the default when nothing was saved, leaves yearTitle
                // unset below.
                int year = LocalDatabase.getInstance(this).appContext.context
                        .getSharedPreferences("UIPreferences", Context.MODE_PRIVATE)
                        .getInt("ProfileStatsFragmentReferenceYear", 0);
                UserStatsFragment fragment = (UserStatsFragment) Fragment.instantiate(this,
                        UserStatsFragment.class.getName());
                fragment.setUser(user);
                fragment.referenceYear = year;

                FragmentManager fragmentManager = this.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.content_frame, fragment);
                transaction.commit();

                if (fragment.referenceYear != 0) {
                    this.yearTitle = fragment.referenceYear + "";
                }
            }
            else {
                // The fragment is restored by the fragment manager, so only the menu title is
                // brought back here; it may be null.
                this.yearTitle = savedInstanceState.getString(MENU_TITLE_KEY);
            }

            this.supportInvalidateOptionsMenu();
            this.setTitle(user.getFullName() + " - " +  this.getString(R.string.title_user_stats_activity));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the title, possibly null, for the restore branch in onCreate.
        savedInstanceState.putString(MENU_TITLE_KEY, this.yearTitle);
    }
}
