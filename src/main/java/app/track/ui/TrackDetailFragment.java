/*
 * Shows a read-only summary of one Track: name, description, length, difficulty with a tinted
 * label, altitude and slope figures split into rising and dropping parts, and an optional picture.
 * onCreateView looks up the widgets and wires the buttons. The map and chart buttons start
 * activities with the current track as the "track" extra, the expand and reduce buttons toggle the
 * general section, and tapping the picture opens a full image view. The track comes from the
 * public field set by the host or from saved state, and updateUI copies it into the widgets.
 */
package app.track.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.local.storage.PictureStorage;
import app.format.SessionInfo;

import com.obtania.android.ImageDetailActivity;
import com.obtania.android.R;
import com.obtania.android.TrackChartActivity;
import com.obtania.android.TrackMapViewerActivity;
import com.obtania.android.track.Track;

public class TrackDetailFragment extends Fragment
{
	public ImageView imageView;
	public TextView nameText;
	public TextView descriptionText;
	public TextView lengthText;
	public TextView difficultyText;
	public ImageView difficultyLabel;
	public TextView maxAltitudeText;
	public TextView minAltitudeText;
	public TextView avgAltitudeText;
	public TextView heightDiffText;
	public TextView maxSlopeText;
	public TextView avgSlopeText;
	public TextView maxSlopeRisingText;
	public TextView avgSlopeRisingText;
	public TextView heightDiffRisingText;
	public TextView distanceRisingText;
	public TextView maxSlopeDroppingText;
	public TextView avgSlopeDroppingText;
	public TextView heightDiffDroppingText;
	public TextView distanceDroppingText;
	
	public View generalView;
	public View expandButton;
	public View reduceButton;
	public View mapsButton;
	public View chartButton;
	
	/**
	 * Set by the host before the view exists or restored from saved state; every button handler
	 * reads it at click time, so a later replacement is what gets sent.
	 */
	public Track track;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView root;
		
		// Without a container no view is built and every widget field stays null, so updateUI must
		// not be called in that case.
		if(container == null){
			
			return null;
		}
		
		root = (ScrollView) inflater.inflate(R.layout.track_detail, container, false);
		
		imageView = (ImageView) root.findViewById(R.id.TrackDetailImage);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				TrackDetailFragment.onImageClicked(TrackDetailFragment.this);
			}
		});

		
		nameText = (TextView) root.findViewById(R.id.TrackDetailName);
		
		descriptionText = (TextView) root.findViewById(R.id.TrackDetailDescription);

		lengthText = (TextView) root.findViewById(R.id.TrackDetailLayoutLengthText);

		difficultyText = (TextView) root.findViewById(R.id.TrackDetailLayoutDifficultyText);
		
		difficultyLabel = (ImageView) root.findViewById(R.id.TrackDetailLayoutDifficultyLabel);
		
		maxAltitudeText = (TextView) root.findViewById(R.id.TrackDetailLayoutMaxAltitudeText);

		minAltitudeText = (TextView) root.findViewById(R.id.TrackDetailLayoutMinAltitudeText);
		
		avgAltitudeText = (TextView) root.findViewById(R.id.TrackDetailLayoutAvgAltitudeText);
		
		heightDiffText = (TextView) root.findViewById(R.id.TrackDetailLayoutHeightDiffText);

		maxSlopeText = (TextView) root.findViewById(R.id.TrackDetailLayoutMaxSlopeText);
		
		avgSlopeText = (TextView) root.findViewById(R.id.TrackDetailLayoutAvgSlopeText);
		
		maxSlopeRisingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutMaxSlopeRisingText);

		avgSlopeRisingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutAvgSlopeRisingText);
		
		distanceRisingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutDistanceRisingText);
		
		heightDiffRisingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutHeightDiffRisingText);

		
		maxSlopeDroppingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutMaxSlopeDroppingText);

		avgSlopeDroppingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutAvgSlopeDroppingText);

		distanceDroppingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutDistanceDroppingText);

		heightDiffDroppingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutHeightDiffDroppingText);
		
		mapsButton = root.findViewById(R.id.TrackDetailLayoutMapsButton);
		mapsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent mapIntent;
				
				mapIntent = new Intent(getActivity(), TrackMapViewerActivity.class);
				// Sends the track as it is at click time under the key "track", the same key used
				// for saved state.
				mapIntent.putExtra("track", track);
				startActivity(mapIntent);
			}
		});
		
		chartButton = root.findViewById(R.id.TrackDetailLayoutChartButton);
		chartButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent chartIntent;
				
				chartIntent = new Intent(getActivity(), TrackChartActivity.class);
				chartIntent.putExtra("track", track);
				startActivity(chartIntent);
			}
		});
		
		expandButton = root.findViewById(R.id.TrackDetailLayoutExpandGeneralView);
		expandButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view){
				
				generalView.setVisibility(View.VISIBLE);
				
				reduceButton.setVisibility(View.VISIBLE);
				expandButton.setVisibility(View.GONE);
				
				// The scroll is posted so that it runs after the newly visible section has been
				// laid out; scrolling at once would use the old, shorter content height.
				root.post(new Runnable(){
					@Override
					public void run(){
						root.fullScroll(View.FOCUS_DOWN);						
					}
				});	
			}	
		});
		reduceButton = root.findViewById(R.id.TrackDetailLayoutReduceGeneralView);
		reduceButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view){
				
				generalView.setVisibility(View.GONE);
				
				reduceButton.setVisibility(View.GONE);
				expandButton.setVisibility(View.VISIBLE);
				
			}	
		});
		// Looked up after the listeners that use it; this works because those listeners only read
		// the field when clicked.
		generalView = root.findViewById(R.id.TrackDetailLayoutGeneralView);
		
		
		// A saved track replaces any track the host assigned before the view was recreated.
		if(savedInstanceState != null){
			
			track = savedInstanceState.getParcelable("track");
		}
		// With no track yet, the widgets keep their layout defaults until the host sets one and
		// calls updateUI itself.
		if(track != null){
			
			updateUI();
		}
		
		return root;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putParcelable("track", track);
	}
	
	public static void onImageClicked(TrackDetailFragment fragment)
	{
		fragment.openImageDetail();
	}
	
	/**
	 * Requires a created view, a non-null track and an attached activity, because it reads
	 * resources through getActivity().
	 */
	public void updateUI(){
		
		nameText.setText(track.name);
		
		// Whitespace-only text counts as empty, so a description of "   " hides the view instead
		// of showing blank space.
		if(track.description != null && track.description.trim().length() > 0){
			
			descriptionText.setText(track.description.trim());
			descriptionText.setVisibility(View.VISIBLE);
		}
		else{
			
			descriptionText.setVisibility(View.GONE);
		}
		
		lengthText.setText(SessionInfo.formatDistance(track.length));
		
		{
			String[] difficulties;
			int difficulty = track.difficulty;
			
			difficulties = getActivity().getResources().getStringArray(R.array.difficulties_string);
			// An out-of-range value falls back to the first entry: with 5 entries, a difficulty of
			// 7 or -1 shows entry 0.
			if(difficulty < 0 || difficulty >= difficulties.length)
				difficulty = 0;
			difficultyText.setText(difficulties[difficulty]);
		}
		
		
		{
			int color;
			TypedArray colors;
			int difficulty = track.difficulty;
			
			// Colors come from a second resource array indexed like the names. Any exception on
			// that lookup falls back to the first entry's color, and the finally block recycles
			// the TypedArray on both paths.
			colors = getActivity().getResources().obtainTypedArray(R.array.difficulties_colors);
			try
			{
				color = colors.getColor(difficulty, Color.LTGRAY);
			}
			catch(Exception ex)
			{
				color = colors.getColor(0, Color.LTGRAY);
			}
			finally
			{
				colors.recycle();
			}
			
			// MULTIPLY tints the label image with the chosen color.
			difficultyLabel.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		
		// Altitudes below -2 are shown as -2: a value of -120 displays as -2, while -1.5 is shown
		// unchanged. The same rule applies to the minimum and the average.
		if(track.maxAltitude < -2)
		{
			maxAltitudeText.setText(SessionInfo.formatAltitude((double) -2.0f));
		}else{
			
			maxAltitudeText.setText(SessionInfo.formatAltitude(track.maxAltitude));
		}
		
		if(track.minAltitude < -2)
		{
			minAltitudeText.setText(SessionInfo.formatAltitude((double) -2.0f));
		}else{
			
			minAltitudeText.setText(SessionInfo.formatAltitude(track.minAltitude));
		}
		if(track.avgAltitude < -2)
		{
			avgAltitudeText.setText(SessionInfo.formatAltitude((double) -2.0f));
		}else{
			
			avgAltitudeText.setText(SessionInfo.formatAltitude(track.avgAltitude));
		}
		
		heightDiffText.setText(SessionInfo.formatAltitude(track.totalHeightDiff));
		// Slopes are stored as ratios and shown as percentages, so 0.125 becomes 12.5.
		maxSlopeText.setText(SessionInfo.formatPercent(track.maxSlope * 100));
		avgSlopeText.setText(SessionInfo.formatPercent(track.avgSlope * 100));
		
		// Absolute values make dropping slopes read as positive: a value of -0.08 shows as 8.
		maxSlopeRisingText.setText(SessionInfo.formatPercent(Math.abs(track.maxSlopeRising) * 100));
		avgSlopeRisingText.setText(SessionInfo.formatPercent(Math.abs(track.avgSlopeRising) * 100));
		heightDiffRisingText.setText(SessionInfo.formatHeightDifference(track.heightDiffRising));
		distanceRisingText.setText(SessionInfo.formatDistance(track.totalLengthRising));
		
		maxSlopeDroppingText.setText(SessionInfo.formatPercent(Math.abs(track.maxSlopeDropping) * 100));
		avgSlopeDroppingText.setText(SessionInfo.formatPercent(Math.abs(track.avgSlopeDropping) * 100));
		heightDiffDroppingText.setText(SessionInfo.formatHeightDifference(track.heightDiffDropping));
		distanceDroppingText.setText(SessionInfo.formatDistance(track.totalLengthDropping));
		
		
		Bitmap bm = null;
		
		// The picture is found by the track's uuid. A missing path or a failed decode leaves bm
		// null and hides the image view.
		String picturePath = new PictureStorage().getTrackPicturePath(track.uuid);
		if(picturePath != null){
			
			// The request is 200 density-independent pixels converted to pixels; at a density of
			// 1.5 it asks for 300 by 300.
			int size = (int) (200 * getActivity().getResources().getDisplayMetrics().density);
			bm = PictureStorage.decodeSampledFile(picturePath, size, size);
		}
		
		if(bm != null)
		{
			imageView.setImageBitmap(bm);
			imageView.setVisibility(View.VISIBLE);
		}
		else
		{
			imageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks the picture path up again rather than keeping it from updateUI, then passes it with
	 * the track name to the image viewer.
	 */
	public final void openImageDetail()
	{
		String picturePath = new PictureStorage().getTrackPicturePath(track.uuid);
		Intent detailIntent = new Intent(getActivity(), ImageDetailActivity.class);
		detailIntent.putExtra("imageName", track.name);
		detailIntent.putExtra("imageURI", picturePath);
		startActivity(detailIntent);
	}
}
