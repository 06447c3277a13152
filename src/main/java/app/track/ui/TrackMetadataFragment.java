/*
 * Edit form for a track's name, description, difficulty, visibility, mode and picture. The host
 * activity provides the track and receives the result through TrackMetadataListener; without it,
 * the form starts empty and saves are dropped. Tapping the image starts a gallery pick, and
 * onActivityResult decodes the result into picture and shows it. Only the picked uri survives
 * recreation and is decoded again in onCreateView. saveMetadata reads the widgets and hands the
 * values to saveTrack.
 */
package app.track.ui;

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
import android.widget.RatingBar;

import app.adapter.ModeSpinnerAdapter;
import app.adapter.VisibilityAdapter;
import app.local.storage.PictureStorage;
import app.social.Visibility;
import app.text.StringUtils;

import com.obtania.android.R;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Track;

import java.io.IOException;

public class TrackMetadataFragment extends Fragment{

	public Track track;
	public EditText nameEdit;
	public EditText descriptionEdit;
	public AppCompatSpinner visibilitySpinner;
	public AppCompatSpinner modeSpinner;
	/**
	 * Bitmap of a newly picked image, null until a pick succeeds; this is the picture passed to
	 * saveTrack.
	 */
	public Bitmap picture;
	/**
	 * Source of picture, kept under "profilePicture" so the bitmap can be decoded again after
	 * recreation.
	 */
	public Uri pictureUri;

	public RatingBar ratingBar;

	public ImageView imageView;

	public TrackMetadataListener listener;	//for every parent passed to onAttach (e.g. activity)

	public PictureStorage imageHelper;

	/**
	 * getTrack may return null, which leaves the form empty; saveTrack receives trimmed text and a
	 * picture that is null unless a new one was picked.
	 */
	public interface TrackMetadataListener{

		Track getTrack();

		void saveTrack(String name, String description, Visibility visibility, Mode mode, int difficulty, Bitmap picture);
	}

	public static void onImageClicked(TrackMetadataFragment fragment){
		fragment.pickImage();
	}

	public void saveMetadata(){

		String name = StringUtils.getTrimmedText(nameEdit);
		String description = StringUtils.getTrimmedText(descriptionEdit);

		// The rating is truncated: 3.5 becomes 3. The change listener keeps it at 1 or more.
		int difficulty = (int) ratingBar.getRating();

		Mode mode = (Mode) modeSpinner.getSelectedItem();

		Visibility visibility = new Visibility();
		// Position 1 means everyone and every other position means not, matching the selection
		// rule in onCreateView.
		visibility.everyone = (visibilitySpinner.getSelectedItemPosition() == 1);

		if(listener != null)
			listener.saveTrack(name, description, visibility, mode, difficulty, picture);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		// Must equal the code used in pickImage; both are declared locally as 200.
		final int REQUEST_PICTURE = 200;

		if(requestCode == REQUEST_PICTURE && resultCode == Activity.RESULT_OK){

			// pictureUri is assigned only after the decode succeeds. On IOException, the previous
			// picture and uri stay unchanged.
			Uri targetUri = data.getData();
			try{
				picture = PictureStorage.decodeSampledUri(targetUri, 1024, 1024);
				pictureUri = targetUri;
				imageView.setImageBitmap(picture);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			catch(IOException e){

				e.printStackTrace();
			}

		}

	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		// Any other activity leaves listener null.
		if (activity instanceof TrackMetadataListener) {
			listener = (TrackMetadataListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		imageHelper = new PictureStorage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root;

		// With no container, no widgets exist, so saveMetadata can only be used once a view has
		// been created.
		if(container == null){

			return null;
		}

		root = inflater.inflate(R.layout.track_metadata_fragment, container, false);


		imageView = (ImageView) root.findViewById(R.id.track_metadata_fragment_image_view);
		imageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){

				TrackMetadataFragment.onImageClicked(TrackMetadataFragment.this);
			}
		});

		nameEdit = (EditText) root.findViewById(R.id.track_metadata_fragment_name_edit_text);
		descriptionEdit = (EditText) root.findViewById(R.id.track_metadata_fragment_description_edit_text);

		ratingBar = (RatingBar) root.findViewById(R.id.track_metadata_fragment_difficulty_ratingbar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser){

				// Keeps the difficulty at least 1: a user who drags to 0.5 or 0 gets 1.
				if(rating <= 1)
					ratingBar.setRating(1);
			}
		});

		visibilitySpinner = (AppCompatSpinner) root.findViewById(R.id.track_metadata_fragment_visibility_spinner);
		modeSpinner = (AppCompatSpinner) root.findViewById(R.id.track_metadata_fragment_mode_spinner);

		ModeSpinnerAdapter modeAdapter = new ModeSpinnerAdapter(getActivity());

		modeSpinner.setAdapter(modeAdapter);
		VisibilityAdapter visibilityAdapter = new VisibilityAdapter(getActivity());
		visibilitySpinner.setAdapter(visibilityAdapter);

		// Restores a picked but unsaved picture across recreation from its uri. It takes priority
		// over the stored picture below.
		if(savedInstanceState != null){

			pictureUri = savedInstanceState.getParcelable("profilePicture");
			try{
				picture = pictureUri == null ? null : PictureStorage.decodeSampledUri(pictureUri, 1024, 1024);
			}
			catch(IOException e){

				e.printStackTrace();
			}
		}

		if(listener != null){

			track = listener.getTrack();
		}
		if(track != null){

			// A null name or description sets null text; other values are trimmed.
			nameEdit.setText(track.name == null ? null : track.name.trim());
			descriptionEdit.setText(track.description != null ? track.description.trim() : null);

			ratingBar.setRating(track.difficulty);
			// Mirrors saveMetadata: position 1 only when the visibility exists and is open to
			// everyone.
			visibilitySpinner.setSelection(track.visibility != null && track.visibility.everyone ? 1 : 0);

			modeSpinner.setSelection(Mode.indexOf(track.access.id));

			if(picture != null){

				imageView.setImageBitmap(picture);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else{

				// The stored picture is only displayed, not copied into the picture field. A save
				// without a new pick therefore passes null.
				String picturePath = imageHelper.getTrackPicturePath(track.uuid);
				if(picturePath != null){
					
					// 250 density-independent pixels in pixels, so at a density of 3.0 the decode
					// asks for 750 by 750.
					int size = (int) (250 * getActivity().getResources().getDisplayMetrics().density);
					
					imageView.setImageBitmap(PictureStorage.decodeSampledFile(picturePath, size, size));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
		}
		else{

			// Without a track, the rating and mode keep their layout defaults and visibility falls
			// to position 0.
			nameEdit.setText("");
			descriptionEdit.setText("");
			visibilitySpinner.setSelection(0);
		}

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stores only the uri, not the bitmap; onCreateView decodes it again under the same key.
		outState.putParcelable("profilePicture", pictureUri);
	}

	/**
	 * Opens a picker over external images; the result returns to onActivityResult with code 200.
	 */
	public final void pickImage(){

		final int REQUEST_PICTURE = 200;

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, REQUEST_PICTURE);
	}
}
