/*
 * Settings screen built from the prefs XML. It shows the stored login email and attaches click
 * handlers to the preferences. Most entries open an external page or a send intent. The logout
 * entry asks for confirmation, then clears the login and auxiliary preferences, deletes and
 * reopens the local database, removes the track, training and users folders, recreates the base
 * directories and closes the screen.
 */
package com.obtania.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.dialogs.ButtonDialogBuilder;
import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;

import java.io.File;

public class OverallPrefsActivity extends PreferenceActivity {
    
    /**
     * This and the other open methods call startActivity directly, so ActivityNotFoundException is
     * thrown if no installed app handles the intent.
     */
    public void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.obtania.android"));
        startActivity(intent);
    }
    
    public void openFacebookPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
    }
    
    public void openFeedbackForm() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.SocialFeedbackFormUrl)));
        startActivity(intent);
    }
    
    public void openGooglePlusPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExampleApp/")));
    }
    
    public void openTwitterPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleApp")));
    }
    
    public void shareApp() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.SocialSpreadTheVoiceSubject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.SocialSpreadTheVoiceText));
        // The intent is sent as plain text without a chooser, so the system resolves it against
        // apps that accept ACTION_SEND with this type.
        sharingIntent.setType("text/plain");
        
        startActivity(sharingIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Each findPreference below expects its key in this XML. A missing key returns null, and
        // the following setter call then throws.
        addPreferencesFromResource(R.xml.prefs);
        
        Preference emailPref = findPreference(getString(R.string.preference_key_email));
        // Shows no summary when no email is stored.
        emailPref.setSummary(
    		getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE).getString("LoggedUserEmail", null));
        
        //Logout
        Preference logoutPref = findPreference(getString(R.string.preference_key_logout));
        
        // Returning true from a handler marks the click as handled.
        logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {   
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ButtonDialogBuilder dialogBuilder = new ButtonDialogBuilder(OverallPrefsActivity.this);
                dialogBuilder.setTitle(R.string.main_logout_title);
                dialogBuilder.setMessage(R.string.main_logout_message);
                // The wipe runs only when the positive button is pressed. Dismissing the dialog
                // changes nothing.
                dialogBuilder.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = OverallPrefsActivity.this;
                            
                            //Clear session information                        
                            context.getSharedPreferences("LoggedStorageUtil", Context.MODE_PRIVATE)
                                .edit()
                                .clear()
                                .commit();
                            
                            //Delete stored data
                            LocalDatabase storage = LocalDatabase.getInstance(context);
                            // The database is closed before deletion so no open handle remains. It
                            // is reopened on the same shared LocalDatabase instance so later code
                            // can use it again.
                            storage.close();
                            storage.context.deleteDatabase("obtania");
                            storage.open();
                            // commit writes synchronously, so the cleared values are on disk
                            // before the files are deleted.
                            storage.auxInformationStore.context.getSharedPreferences("AuxInformations", Context.MODE_PRIVATE)
                                .edit()
                                .clear()
                                .commit();
                            
                            PictureStorage pictureStorage = new PictureStorage();
                            
                            File track = new File(pictureStorage.context.getFilesDir(), "track/");
                            File training = new File(pictureStorage.context.getFilesDir(), "training/");
                            // All three folders sit under the app's internal files directory.
                            File user = new File(pictureStorage.context.getFilesDir(), "users/");
                            
                            pictureStorage.deleteRecursively(track);
                            pictureStorage.deleteRecursively(training);
                            pictureStorage.deleteRecursively(user);
                            
                            //Create base directories
                            pictureStorage.createDirectories();
                            
                            // Leaving the screen returns to the previous activity.
                            OverallPrefsActivity.this.finish();
                        }
                    };
                dialogBuilder.buildDialog().show();

                return true;
            }
        });  
        
        // Each social handler below only delegates to its open method.
        Preference facebookPref = findPreference(getString(R.string.preference_key_social_facebook));
        
        facebookPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {   
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openFacebookPage();

                return true;
            }
        }); 
        
        Preference twitterPref = findPreference(getString(R.string.preference_key_social_twitter));
        
        twitterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {   
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openTwitterPage();

                return true;
            }
        });
        
        Preference googlePref = findPreference(getString(R.string.preference_key_social_google));
        
        googlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {   
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGooglePlusPage();

                return true;
            }
        });
        
        Preference recommendPref = findPreference(getString(R.string.preference_key_reccomend));
        
        recommendPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {   
            @Override
            public boolean onPreferenceClick(Preference preference) {
                shareApp();

                return true;
            }
        });
        
        Preference evaluatePref = findPreference(getString(R.string.preference_key_evaluate));
        
        evaluatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {   
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openMarketPage();

                return true;
            }
        });
        
        Preference feedbackPref = findPreference(getString(R.string.preference_key_feedback));
        
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {   
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openFeedbackForm();

                return true;
            }
        });
    }
}
