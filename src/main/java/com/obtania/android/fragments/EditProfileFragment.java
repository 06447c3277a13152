/*
 * Edits the logged-in user's profile: name, surname, city, state, favourite sport, gender, height,
 * weight and picture. onCreateView wires the spinners to their adapters, restores a picked but
 * unsaved picture, then fills the fields from the app's current user through setUser and showUser.
 * A tap on the picture opens the system picker, and onActivityResult decodes the chosen image into
 * profileBitmap and profileUri. saveProfile copies the fields back into the user, writes a picked
 * picture, updates the local database and the app's current user, and tells the hosting activity
 * when it listens.
 */
package com.obtania.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.user.User;

import app.adapter.GenderAdapter;
import app.adapter.HeightAdapter;
import app.adapter.SportSpinnerAdapter;
import app.adapter.WeightAdapter;
import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.local.storage.UserDao;
import app.text.StringUtils;
import app.tracking.SportMapper;
import app.util.DateUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class EditProfileFragment extends Fragment {

    /**
     * The user being edited; saveProfile changes this object in place, so it has to be set before
     * saving.
     */
    public User user;
    public EditText registryName;
    public EditText registrySurname;
    public AppCompatSpinner heightSpinner;
    public AppCompatSpinner weightSpinner;
    public AppCompatSpinner sportSpinner;
    public ImageView profileImage;
    public AppCompatSpinner genderSpinner;
    public EditText cityText;
    public EditText stateText;
    /**
     * Picked image waiting to be saved; null until the picker returns one, and while null showUser
     * loads the stored picture instead.
     */
    public Bitmap profileBitmap;
    /** Where profileBitmap was decoded from; saved state keeps this and not the bitmap. */
    public Uri profileUri;

    public LocalDatabase dataComponent;

    /**
     * Request code that lets onActivityResult tell the picker's result apart from others.
     */
    private static final int SELECT_PICTURE = 200;

    public interface OnProfileSavedListener {
        void onProfileSaved(User updatedUser);
    }
    /**
     * Null unless the attaching activity implements OnProfileSavedListener, in which case
     * saveProfile skips the callback.
     */
    public OnProfileSavedListener saveListener;

    @Override
    public void onAttach(Activity activity) {
        // Taken in onAttach so dataComponent is set before the view is built and before
        // saveProfile can run.
        this.dataComponent = LocalDatabase.getInstance(activity);
        super.onAttach(activity);
        if (activity instanceof OnProfileSavedListener) {
            this.saveListener = (OnProfileSavedListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View newView = inflater.inflate(R.layout.edit_profile, container, false);

        this.registryName = (EditText) newView.findViewById(R.id.main_info_layout_registry_name);
        this.registrySurname = (EditText) newView.findViewById(R.id.main_info_layout_registry_surname);

        this.cityText = (EditText) newView.findViewById(R.id.main_info_layout_city_text);
        this.stateText = (EditText) newView.findViewById(R.id.main_info_layout_state_text);

        this.heightSpinner = (AppCompatSpinner)newView.findViewById(R.id.main_info_layout_height_spinner);
        this.weightSpinner = (AppCompatSpinner)newView.findViewById(R.id.main_info_layout_weight_spinner);
        this.profileImage = (ImageView) newView.findViewById(R.id.main_info_layout_registry_image);
        this.sportSpinner = (AppCompatSpinner) newView.findViewById(R.id.main_info_layout_sport_spinner);
        this.genderSpinner = (AppCompatSpinner) newView.findViewById(R.id.main_info_layout_gender_spinner);

        SportSpinnerAdapter spinnerAdapter = new SportSpinnerAdapter(this.getActivity());
        this.sportSpinner.setAdapter(spinnerAdapter);

        this.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker(EditProfileFragment.this);
            }
        });

        GenderAdapter genderAdapter = new GenderAdapter(this.getActivity());
        this.genderSpinner.setAdapter(genderAdapter);

        HeightAdapter heightAdapter = new HeightAdapter(this.getActivity());
        this.heightSpinner.setAdapter(heightAdapter);

        WeightAdapter weightAdapter = new WeightAdapter(this.getActivity());
        this.weightSpinner.setAdapter(weightAdapter);

        // A picked but unsaved picture is kept across recreation by its address and decoded again,
        // and showUser prefers it over the stored picture.
        if (savedInstanceState != null && savedInstanceState.getParcelable("profilePicture") != null) {
            this.loadProfileImage((Uri) savedInstanceState.getParcelable("profilePicture"));
        }
        // Runs after the picture restore so that showUser finds profileBitmap and shows it instead
        // of the stored picture.
        this.setUser(MainApp.instance.getCurrentUser());

        return newView;
    }

    public User getUser() {
        return this.user;
    }

    public static void openImagePicker(EditProfileFragment fragment) {
        fragment.startImagePicker();
    }

    /**
     * Asks for an image from the external media store; the answer arrives in onActivityResult
     * under SELECT_PICTURE.
     */
    public final void startImagePicker() {
        Intent image = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images
                        .Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(image, SELECT_PICTURE);
    }

    public void setUser(User user) {
        this.user = user;
        if (this.user != null) {
            this.showUser(user);
        }
    }

    /**
     * Decodes the image at uri with 1536 by 1536 passed as size bounds and shows it. On
     * IOException the stack trace is printed and profileBitmap, profileUri and the view keep what
     * they had; a null uri only shows a toast.
     */
    public void loadProfileImage(Uri uri) {
        if (uri != null) {
            try {
                this.profileBitmap = PictureStorage.decodeSampledUri(uri, 1536, 1536);
                // Set only after a successful decode, so the saved state only ever holds an
                // address whose image was read.
                this.profileUri = uri;
                this.profileImage.setImageBitmap(this.profileBitmap);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(this.getActivity(),
                    "Oops, something went wrong with your image", Toast.LENGTH_LONG).show();
        }
    }

    public void saveProfile() {

        this.user.name = StringUtils.getTrimmedText(this.registryName);
        this.user.surname = StringUtils.getTrimmedText(this.registrySurname);
        this.user.city = StringUtils.getTrimmedText(this.cityText);
        this.user.state = StringUtils.getTrimmedText(this.stateText);
        this.user.bestSport = (String)this.sportSpinner.getSelectedItem();
        // Gender row id 0 means male and any other id female, matching the 0 or 1 selection made
        // in showUser.
        int genderLong = (int)this.genderSpinner.getSelectedItemId();
        int weightRow = (int) this.weightSpinner.getSelectedItemId();
        int heightRow = (int) this.heightSpinner.getSelectedItemId();

        boolean isFemale = true;
        if (genderLong == 0) {
            isFemale = false;
        }
        this.user.gender = isFemale;
        // Weight and height are stored as the selected rows' ids, as they stand.
        this.user.weight = weightRow;
        this.user.height = heightRow;
        this.user.lastEdit = DateUtils.nowString();

        // Only a newly picked picture is written, keyed by the user's uuid read as a long;
        // Long.valueOf throws NumberFormatException if uuid is not numeric.
        if (this.profileBitmap != null) {
            new PictureStorage().saveUserPicture(Long.valueOf(this.user.uuid), this.profileBitmap);
        }
        // Database first, then the in-memory current user, then the listener, so the listener runs
        // once both hold the edited values.
        UserDao.updateUser(this.dataComponent.database, this.user, false);
        MainApp.instance.setUser(this.user);

        if (this.saveListener != null) {
            this.saveListener.onProfileSaved(this.user);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // A cancelled pick leaves the current picture as it was.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                this.loadProfileImage(selectedImageUri);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the address is kept, not the bitmap; it is null when nothing was picked, which
        // onCreateView checks for.
        outState.putParcelable("profilePicture", this.profileUri);
    }

    public void showUser(User user){

        this.registryName.setText(user.getTrimmedName());
        this.registrySurname.setText(user.getTrimmedSurname());

        // A null city or state becomes empty text; other values are trimmed.
        String city = null;
        if (user.city != null) {
            city = user.city.trim();
        }
        else {
            city = "";
        }
        this.cityText.setText(city);

        String state = null;
        if (user.state != null) {
            state = user.state.trim();
        }
        else {
            state = "";
        }
        this.stateText.setText(state);

        String sportTitle = user.bestSport;
        int sportIndex = SportMapper.getSportIndex(sportTitle);

        this.sportSpinner.setSelection(sportIndex);
        this.genderSpinner.setSelection(user.gender ? 1 : 0);
        this.heightSpinner.setSelection(HeightAdapter.heightToPosition(user.height));
        this.weightSpinner.setSelection(WeightAdapter.weightToIndex(user.weight));

        // The gender-specific icon is shown while loading, for an empty address and on failure.
        int resourceId;
        if (user.gender) {
            resourceId = R.drawable.female_icon;
        }
        else {
            // male
            resourceId = R.drawable.male_icon;
        }

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Starts from a copy of the app-wide options, so the placeholders set next apply to this
        // display only.
        builder.cloneFrom(MainApp.instance.getImageOptions());
        builder.showImageOnLoading(resourceId);
        builder.showImageForEmptyUri(resourceId);
        builder.showImageOnFail(resourceId);
        DisplayImageOptions options = builder.build();

        // A picked but unsaved bitmap wins over the stored picture file.
        if (this.profileBitmap != null) {
            this.profileImage.setImageBitmap(this.profileBitmap);
        }
        else {
            ImageLoader.getInstance()
                    .displayImage("file://" + MainApp.instance.getLoggedPicturePath(),
                            this.profileImage, options);
        }
    }
}
