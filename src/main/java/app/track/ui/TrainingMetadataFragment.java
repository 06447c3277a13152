/*
 * Edits a training's name, description, weather, visibility, mode and photo. When the host
 * activity implements MetadataListener, it supplies the training whose values fill the form in
 * onCreateView; it is told of a new mode as soon as the spinner selects one, and it gets all
 * trimmed values when saveMetadata runs. A photo picked through the gallery intent is decoded into
 * a bitmap, and its uri is kept across recreation so that it can be decoded again. When no photo
 * has been picked, the form shows the stored picture of the training.
 */
package app.track.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.adapter.ModeSpinnerAdapter;
import app.adapter.VisibilityAdapter;
import app.local.storage.PictureStorage;
import app.social.Visibility;
import app.text.StringUtils;

import com.obtania.android.R;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;

public class TrainingMetadataFragment extends Fragment {

    public Training training;
    public Bitmap photo;
    public Uri photoUri;

    /**
     * Set in onAttach only when the activity implements the interface; every callback checks it
     * for null.
     */
    public MetadataListener listener;

    public ImageView photoView;
    public EditText nameEditText;
    public EditText descriptionEditText;
    public EditText weatherEditText;
    public PictureStorage photoHelper;
    public AppCompatSpinner visibilitySpinner;
    public AppCompatSpinner modeSpinner;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.training_metadata_fragment,
                container, false);

        photoView = view.findViewById(R.id.training_metadata_fragment_image_view);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchPhotoPicker();
            }
        });
        nameEditText = view.findViewById(R.id.training_metadata_fragment_name_edit_text);
        descriptionEditText = view.findViewById(R.id.training_metadata_fragment_description_edit_text);
        weatherEditText = view.findViewById(R.id.training_metadata_fragment_weather_edit_text);
        visibilitySpinner = view.findViewById(R.id.training_metadata_fragment_visibility_spinner);
        modeSpinner = view.findViewById(R.id.training_metadata_fragment_mode_spinner);

        // Reports the selected mode at once, apart from saveMetadata.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                                       long l) {
                if (listener != null) {
                    listener.onTrainingModeChanged(training,
                            (Mode) modeSpinner.getSelectedItem());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        ModeSpinnerAdapter modeSpinnerAdapter =
                new ModeSpinnerAdapter(getActivity());
        modeSpinner.setAdapter(modeSpinnerAdapter);

        VisibilityAdapter visibilityAdapter =
                new VisibilityAdapter(getActivity());
        visibilitySpinner.setAdapter(visibilityAdapter);


        // The key "profilePicture" must match the one written in onSaveInstanceState. It holds the
        // picked photo's uri, so the photo is decoded again from there.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("profilePicture");
            try {
                // Decoded with 1024 by 1024 as the requested bounds; if decoding throws, the error
                // is only printed and photo keeps its previous value.
                photo = photoUri == null ? null : PictureStorage.decodeSampledUri(photoUri, 1024, 1024);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without a listener the training keeps whatever the field held, which may be null and
        // then leads to the blank form below.
        if (listener != null) {
            this.training = listener.getTraining();
        }

        if (training != null) {
            String name = training.name == null ? null : training.name.trim();
            nameEditText.setText(name);

            String description = training.description == null ? null : training.description.trim();
            descriptionEditText.setText(description);

            String weather = training.weather == null ? null : training.weather.trim();
            weatherEditText.setText(weather);

            // Position 1 stands for visible to everyone and 0 for anything else, the same mapping
            // saveMetadata reads back.
            this.visibilitySpinner.setSelection(training.visibility != null && training.visibility.everyone ? 1 : 0);

            // Spinner positions are taken to follow Mode.indexOf, so the adapter has to list modes
            // in that order.
            this.modeSpinner.setSelection(Mode.indexOf(this.training.mode.id));

            // A picked or restored photo takes precedence over the picture already stored for the
            // training.
            if (photo != null) {
                photoView.setImageBitmap(photo);
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                String picturePath = photoHelper.getTrainingPicturePathById(training.uuid);
                if (picturePath != null) {
                    // The target size is 250 density-independent pixels; on a screen with density
                    // 2.0 it is 500 by 500.
                    int dimension = (int) (getActivity().getResources().getDisplayMetrics().density * 250.0F);
                    photoView.setImageBitmap(PictureStorage.decodeSampledFile(picturePath, dimension, dimension));
                    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        } else {
            // With no training the text fields and the visibility are reset, and the mode spinner
            // is left on its current item.
            nameEditText.setText("");
            descriptionEditText.setText("");
            weatherEditText.setText("");
            visibilitySpinner.setSelection(0);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MetadataListener) {
            this.listener = (MetadataListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreate runs before onCreateView, which looks up the stored
        // picture through it.
        photoHelper = new PictureStorage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the uri is saved, not the bitmap; onCreateView decodes it again under the same key.
        outState.putParcelable("profilePicture", photoUri);
    }

    public final void launchPhotoPicker() {
        try {
            Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 200 must match the check in onActivityResult.
            startActivityForResult(imagePickerIntent, 200);
        } catch (ActivityNotFoundException exc) {
            Toast.makeText(getActivity(), getString(R.string.toast_pick_photo_activity_not_found), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored. photo and photoUri change only
        // after a successful decode, so a failed pick keeps the previous choice and shows a toast.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            Uri chosenImageUri = data.getData();
            try {
                photo =
                        PictureStorage.decodeSampledUri(chosenImageUri, 1024, 1024);
                photoUri = chosenImageUri;
                photoView.setImageBitmap(photo);
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.toast_pick_photo_image_processing_error),
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    public void saveMetadata() {
        // Before onCreateView has run, or when it returned no view, the fields are unset and
        // nothing is saved.
        if (nameEditText == null) {
            return;
        }

        String trainingName = StringUtils.getTrimmedText(nameEditText);
        String description = StringUtils.getTrimmedText(descriptionEditText);
        String weather = StringUtils.getTrimmedText(weatherEditText);
        Mode mode = (Mode)modeSpinner.getSelectedItem();

        Visibility vis = new Visibility();
        vis.everyone = visibilitySpinner.getSelectedItemPosition() == 1;

        if (listener != null) {
            // photo is null unless one was picked or restored, so the listener receives null when
            // the photo was not changed.
            listener.onMetadataSaved(trainingName, description, weather, vis, mode, photo);
        }
    }


    /**
     * Implemented by the host activity: it supplies the training to edit and receives mode changes
     * and the saved values.
     */
    public interface MetadataListener {

        Training getTraining();

        void onTrainingModeChanged(Training t, Mode selectedMode);

        void onMetadataSaved(String name, String description, String weather,
                             Visibility visibility, Mode mode, Bitmap photo);
    }
}
