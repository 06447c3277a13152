/*
 * Hosts the profile editing fragment declared in the layout. It hands a picked image to the
 * fragment and returns the edited user to the caller on save. onCreate must find the fragment,
 * because the result handler and the save item call into editFragment.
 */
package com.obtania.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.ui.LaunchRedirectActivity;

import com.obtania.android.fragments.EditProfileFragment;

public class ProfileEditActivity extends LaunchRedirectActivity {
    public EditProfileFragment editFragment;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        //300: profile image picked
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // The picked image URI comes from the returned intent's data.
            Uri imageUri = data.getData();
            
            editFragment.loadProfileImage(imageUri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);
        
        // The up arrow arrives as android.R.id.home and only finishes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // The fragment is declared in edit_profile_activity under this id.
        editFragment = (EditProfileFragment) getSupportFragmentManager().findFragmentById(R.id.edit_profile_fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        switch (itemId) {
            case android.R.id.home:
                this.finish();
                return true;
            
            case R.id.menu_profile_social:
                startActivity(new Intent(this, SocialInfoActivity.class));
                return true;
            
            case R.id.menu_save:
                // saveProfile runs first, then the fragment's user goes back as a "user" extra
                // with RESULT_OK. Putting it in the extra requires User to be Serializable or
                // Parcelable.
                editFragment.saveProfile();
                
                Intent intent = new Intent();
                intent.putExtra("user", editFragment.getUser());
                
                this.setResult(Activity.RESULT_OK, intent);
                
                this.finish();
                return true;
            
            default:
                return super.onOptionsItemSelected(item);
        }
    } 
}
