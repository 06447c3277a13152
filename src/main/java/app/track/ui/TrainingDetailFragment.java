/*
 * Shows one recorded training's figures: name, description, start and finish times, duration,
 * distance, calories, pace, speeds, altitudes, slopes, rising and dropping splits, a picture and
 * any GPS-lost ranges. onCreateView looks up every view and wires the buttons, then calls updateUI
 * when a training is already set, either assigned beforehand or restored from saved state.
 * updateUI reads only the training field and fills all views, so it needs both a built view and a
 * non-null training. The map, chart and picture controls open other activities with the training
 * or its picture, and two typed arrays obtained with the view supply the mode icon and tint.
 */
package app.track.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtania.android.ImageDetailActivity;
import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.TrainingChartActivity;
import com.obtania.android.TrainingMapViewerActivity;
import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;

import app.format.SessionInfo;
import app.util.DateUtils;
import app.workout.model.IntRange;
import app.workout.model.MeasureList;

import java.util.Calendar;

public class TrainingDetailFragment extends Fragment {
	/**
	 * The shown record; survives recreation under the "training" saved-state key and is what the
	 * map and chart buttons pass on.
	 */
	public Training training;
		
	/**
	 * Parallel resource arrays indexed by Mode.indexOf; obtained in onCreateView and recycled in
	 * onDestroyView.
	 */
	public TypedArray modeColors;
	public TypedArray modeDrawables;
	
	public TextView synthInfoText;
	public TextView nameText;
	public TextView descriptionText;
	public TextView startText;
	public TextView finishText;

	public TextView durationText;
	public TextView caloriesText;
	public TextView paceText;
	public TextView lengthText;
	public TextView lengthUnitText;
	
	public TextView maxSpeedText;
	public TextView avgSpeedText;
	
	public TextView maxAltitudeText;
	public TextView minAltitudeText;
	public TextView avgAltitudeText;
	public TextView heightDiffText;
	
	public TextView maxSlopeText;
	public TextView avgSlopeText;
	
	public TextView maxSlopeRisingText;
	public TextView avgSlopeRisingText;
	public TextView maxSpeedRisingText;
	public TextView avgSpeedRisingText;
	
	public TextView distanceRisingText;
	public TextView timeRisingText;
	public TextView heightDiffRisingText;
	
	public TextView maxSlopeDroppingText;
	public TextView avgSlopeDroppingText;
	public TextView maxSpeedDroppingText;
	public TextView avgSpeedDroppingText;
	
	public TextView distanceDroppingText;
	public TextView timeDroppingText;
	public TextView heightDiffDroppingText;
	
	public TextView funicolarText;
	public TextView skiingText;
	
	public ImageView skiingLabel;
	
	public View mapsButton;
	public View chartButton;
	
	public View winterSportsPanel;
	
	public ImageView detailImage;
	
	public View gpsLostLayout;
	public TextView gpsLostText;
	
	/**
	 * Expand and reduce swap visibility so only one of them shows at a time, and generalView
	 * follows them.
	 */
	public View expandGeneralButton;
	public View reduceGeneralButton;
	public View generalView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// With no container no view is built and every field stays null, so updateUI must not run
		// on such an instance.
		if(container == null)
			return null;
				
		modeColors = getResources().obtainTypedArray(R.array.modes_colors);
		modeDrawables = getResources().obtainTypedArray(R.array.modes_drawable);
		
		final ScrollView root = (ScrollView) inflater.inflate(R.layout.training_detail, container, false);
		
		// set attributes
		
		detailImage = (ImageView) root.findViewById(R.id.training_detail_image);
		detailImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openImageDetail();
			}
		});
		gpsLostLayout = root.findViewById(R.id.training_detail_gps_lost_layout);
		gpsLostText = (TextView) root.findViewById(R.id.training_detail_gps_lost_text);
		synthInfoText = (TextView) root.findViewById(R.id.training_detail_synthetic_info);
		nameText = (TextView) root.findViewById(R.id.training_detail_name);
		descriptionText = (TextView) root.findViewById(R.id.training_detail_description);
		startText =  (TextView) root.findViewById(R.id.TrainingDetailLayoutStartText);
		finishText =  (TextView) root.findViewById(R.id.TrainingDetailLayoutFinishText);
		durationText = (TextView) root.findViewById(R.id.TrainingDetailLayoutDurationText);
		caloriesText = (TextView) root.findViewById(R.id.TrainingDetailLayoutCaloriesText);
		paceText = (TextView)root.findViewById(R.id.TrainingDetailLayoutPaceText);
		lengthText = (TextView) root.findViewById(R.id.TrainingDetailLayoutLengthText);
		lengthUnitText = (TextView) root.findViewById(R.id.TrainingDetailLayoutLengthUnit);
		maxSpeedText =  (TextView) root.findViewById(R.id.TrainingDetailLayoutMaxSpeedText);
		avgSpeedText =  (TextView) root.findViewById(R.id.TrainingDetailLayoutAvgSpeedText);
		maxAltitudeText = (TextView)root.findViewById(R.id.TrainingDetailLayoutMaxAltitudeText);
		minAltitudeText = (TextView)root.findViewById(R.id.TrainingDetailLayoutMinAltitudeText);
		avgAltitudeText = (TextView)root.findViewById(R.id.TrainingDetailLayoutAvgAltitudeText);
		heightDiffText = (TextView) root.findViewById(R.id.TrainingDetailLayoutHeightDiffText);
		maxSlopeText = (TextView) root.findViewById(R.id.TrainingDetailLayoutMaxSlopeText);
		avgSlopeText = (TextView) root.findViewById(R.id.TrainingDetailLayoutAvgSlopeText);
		maxSlopeRisingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutMaxSlopeRisingText);
		avgSlopeRisingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutAvgSlopeRisingText);
		maxSpeedRisingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutMaxSpeedRisingText);
		avgSpeedRisingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutAvgSpeedRisingText);
		distanceRisingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutDistanceRisingText);
		timeRisingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutTimeRisingText);
		heightDiffRisingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutHeightDiffRisingText);
		maxSlopeDroppingText = (TextView) root.findViewById(R.id.RecordingDetailLayoutMaxSlopeDroppingText);
		avgSlopeDroppingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutAvgSlopeDroppingText);
		maxSpeedDroppingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutMaxSpeedDroppingText);
		avgSpeedDroppingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutAvgSpeedDroppingText);
		distanceDroppingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutDistanceDroppingText);
		timeDroppingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutTimeDroppingText);
		heightDiffDroppingText = (TextView)root.findViewById(R.id.RecordingDetailLayoutHeightDiffDroppingText);
		
		winterSportsPanel = root.findViewById(R.id.TrainingDetailLayoutWinterSportsPanel);
		funicolarText = (TextView) root.findViewById(R.id.TrainingDetailLayoutFunicolarText);
		skiingText = (TextView) root.findViewById(R.id.TrainingDetailLayoutSkiingText);
		
		skiingLabel = (ImageView) root.findViewById(R.id.TrainingDetailLayoutSkiingLabel);
		
		// set buttons
		mapsButton = root.findViewById(R.id.TrainingDetailLayoutMapsButton);
		mapsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(getActivity(), TrainingMapViewerActivity.class);
				intent.putExtra("training", training);
				startActivity(intent);
			}
		});
		
		chartButton = root.findViewById(R.id.TrainingDetailLayoutChartButton);
		chartButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(getActivity(), TrainingChartActivity.class);
				intent.putExtra("training", training);
				startActivity(intent);
			}
		});
	
		// The listeners below read generalView at click time, so assigning it after them is
		// enough.
		expandGeneralButton = root.findViewById(R.id.TrainingDetailLayoutExpandGeneralView);
		expandGeneralButton.setOnClickListener(new OnClickListener(){
			@Override 
			public void onClick(View v) {
				generalView.setVisibility(View.VISIBLE);
				reduceGeneralButton.setVisibility(View.VISIBLE);
				expandGeneralButton.setVisibility(View.GONE);
				// The scroll is posted so it runs after the newly visible block has been laid out;
				// scrolling at once would not reach it.
				root.post(new Runnable(){

					@Override
					public void run() {
						root.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		});
		reduceGeneralButton = root.findViewById(R.id.TrainingDetailLayoutReduceGeneralView);
		reduceGeneralButton.setOnClickListener(new OnClickListener(){
			@Override 
			public void onClick(View v){
				generalView.setVisibility(View.GONE);
				reduceGeneralButton.setVisibility(View.GONE);
				expandGeneralButton.setVisibility(View.VISIBLE);
			}
		});
		
		generalView = root.findViewById(R.id.TrainingDetailLayoutGeneralView);
		
		// A saved training replaces one assigned before the view was built.
		if(savedInstanceState != null)
			training = savedInstanceState.getParcelable("training");
		if(training != null)
			updateUI();
		
		return root;
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored even when null; onCreateView then restores null and skips updateUI.
		outState.putParcelable("training", training);
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The typed arrays obtained with the view go back with it; none were obtained without one.
		if(modeColors != null){
			modeColors.recycle();
			modeDrawables.recycle();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void updateUI(){
		nameText.setText(training.name);
		String description = training.description;
		// A null or blank description hides the field; otherwise the trimmed text shows.
		if(description == null || description.trim().length() <= 0){
			descriptionText.setVisibility(View.GONE);
		}else{
			descriptionText.setText(training.description.trim());
			descriptionText.setVisibility(View.VISIBLE);
		}
		
		String startDate = DateUtils.formatFullDate(training.date);
		startText.setText(startDate);
		// Finish time is the start plus totalTime in milliseconds, e.g. a start at 10:00:00 plus
		// 5,400,000 ms gives 11:30:00; a date that does not parse yields "-".
		Calendar calendar = DateUtils.parseCalendar(training.date);
		String finishDate;
		if(calendar != null){
			calendar.add(Calendar.MILLISECOND, (int)training.totalTime);
			finishDate = DateUtils.formatFullDate(DateUtils.formatCalendar(calendar));
		}else{
			finishDate = "-";
		}
		finishText.setText(finishDate);
		
		durationText.setText(DateUtils.formatMillisDuration(training.totalTime));
			
		lengthText.setText(SessionInfo.formatDistance(training.totalLength, false));
		lengthUnitText.setText(SessionInfo.formatDistanceUnit(training.totalLength));
		
		// The stored calorie figure is used unless the training belongs to the logged-in user, in
		// which case it is recomputed from that user's profile; hours is totalTime over 3,600,000,
		// so 5,400,000 ms gives 1.5. A result of zero or less shows "-".
		int burnedCalories = (int)training.burnedCalories;
		
		if(MainApp.instance.isLoggedUser(training.authorId)){
			float hours = (float)training.totalTime/(1000 * 60 * 60);
			burnedCalories = (int)SessionInfo.getCaloriesBurned(MainApp.instance.getCurrentUser(), training.avgSpeed, training.totalLength, hours, training.mode);
		}
		if(burnedCalories <= 0){
			caloriesText.setText("-");
		}else{
			caloriesText.setText(SessionInfo.formatCalories((double) burnedCalories, false));
		}
		
		// Pace stays at the -1 marker, shown as "-", unless time and length are non-zero and
		// length per second exceeds 1. Then pace is 1000 / (speed * 60): 5000 over 1500 s gives
		// about 3.33 per second and a pace of about 5.0, the minutes per 1000 length units.
		float pace = -1.0f;
		// whole seconds only
		long totalSeconds = training.totalTime / 1000;
		if(totalSeconds > 0 && training.totalLength != 0){
			float avgSpeed = ((float) training.totalLength / (totalSeconds));
			if(!(avgSpeed <= 1))
				pace = (1000.0f/(avgSpeed * 60.0f));
		}
		if(pace != -1){
			paceText.setText(SessionInfo.formatPace(pace, false));
		}else{
			paceText.setText("-");
		}
			
		maxSpeedText.setText(SessionInfo.formatSpeed(training.maxSpeed));
		avgSpeedText.setText(SessionInfo.formatSpeed(training.avgSpeed));
		
		// Altitudes below -2 are shown as -2, so -15 displays as -2; values from -2 upward show as
		// stored.
		if(training.maxAltitude < -2)
			maxAltitudeText.setText(SessionInfo.formatAltitude(-2.0));
		else
			maxAltitudeText.setText(SessionInfo.formatAltitude(training.maxAltitude));
		
		if(training.avgAltitude < -2)
			avgAltitudeText.setText(SessionInfo.formatAltitude(-2.0));
		else
			avgAltitudeText.setText(SessionInfo.formatAltitude(training.avgAltitude));
		
		if(training.minAltitude < -2)
			minAltitudeText.setText(SessionInfo.formatAltitude(-2.0));
		else
			minAltitudeText.setText(SessionInfo.formatAltitude(training.minAltitude));
		heightDiffText.setText(SessionInfo.formatHeightDifference((double) training.totalHeightDiff));
		// Slopes are scaled by 100 for percent and lose their sign, so -0.08 shows as 8.
		maxSlopeText.setText(SessionInfo.formatPercent(Math.abs(training.maxSlope * 100)));
		avgSlopeText.setText(SessionInfo.formatPercent(Math.abs(training.avgSlope * 100)));
		maxSpeedRisingText.setText(SessionInfo.formatSpeed(training.maxSpeedRising));
		avgSpeedRisingText.setText(SessionInfo.formatSpeed(training.avgSpeedRising));
		maxSlopeRisingText.setText(SessionInfo.formatPercent(Math.abs(training.maxSlopeRising * 100)));
		avgSlopeRisingText.setText(SessionInfo.formatPercent(Math.abs(training.avgSlopeRising * 100)));
		heightDiffRisingText.setText(SessionInfo.formatHeightDifference(training.heightDiffRising));
		distanceRisingText.setText(SessionInfo.formatDistance(training.totalLengthRising));
		timeRisingText.setText(DateUtils.formatMillisDuration((long) training.totalTimeRising));
		
		maxSpeedDroppingText.setText(SessionInfo.formatSpeed(training.maxSpeedDropping));
		avgSpeedDroppingText.setText(SessionInfo.formatSpeed(training.avgSpeedDropping));
		maxSlopeDroppingText.setText(SessionInfo.formatPercent(Math.abs(training.maxSlopeDropping * 100)));
		avgSlopeDroppingText.setText(SessionInfo.formatPercent(Math.abs(training.avgSlopeDropping * 100)));
		heightDiffDroppingText.setText(SessionInfo.formatHeightDifference(training.heightDiffDropping));
		distanceDroppingText.setText(SessionInfo.formatDistance(training.totalLengthDropping));
		timeDroppingText.setText(DateUtils.formatMillisDuration((long) training.totalTimeDropping));
		
		// The winter panel splits length into the rising part and the rest: 12000 total with 4000
		// rising shows 4000 and 8000.
		funicolarText.setText(SessionInfo.formatDistance(training.totalLengthRising, false));
		skiingText.setText(SessionInfo.formatDistance(training.totalLength - training.totalLengthRising, false));
				
		// One index picks both the icon and its tint, and the icon is tinted by multiplying with
		// the mode's colour.
		int modeIndex = Mode.indexOf(training.mode.id);
		skiingLabel.setImageResource(modeDrawables.getResourceId(modeIndex, -1));
		skiingLabel.setColorFilter(modeColors.getColor(modeIndex, 0), android.graphics.PorterDuff.Mode.MULTIPLY);
		
		int mode = training.mode.id;
		// Only mode ids 256 and 128 show the winter panel; all others hide it.
		if(mode == 256 || mode == 128){
			winterSportsPanel.setVisibility(View.VISIBLE);
		}else{
			winterSportsPanel.setVisibility(View.GONE);
		}
		
		String uri = training.getPicturePath();
		if(uri == null){
			detailImage.setVisibility(View.GONE);
		}else if(uri.startsWith("http")){
			detailImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(uri, detailImage);
		}else{
			detailImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage("file://" + uri, detailImage);
		}
		
		MeasureList gpsMeasureList = training.parseNotes();
		// Each range becomes one line: start follows the lap row label, count goes through
		// formatDuration, and end is shown as a distance. An empty or null list hides the block.
		if(gpsMeasureList != null && gpsMeasureList.items.size() > 0){
			gpsLostLayout.setVisibility(View.VISIBLE);
			String labels = "";
			for(IntRange range : gpsMeasureList.items){
				String header = getActivity().getString(R.string.training_laps_row_title_label) + range.start;
				labels += header + " @ " + DateUtils.formatDuration(range.count, Calendar.SECOND) + " " + SessionInfo.formatDistance((double) range.end) + "\n";
			}
			gpsLostText.setText(labels);
		}else{
			gpsLostLayout.setVisibility(View.GONE);
		}
		
		// When kind is 4 the synthetic note shows and the map, chart, expand, reduce and general
		// views are hidden; otherwise only the note is hidden and those five views keep their
		// current visibility.
		if(training.kind == 4){
			synthInfoText.setVisibility(View.VISIBLE);
			mapsButton.setVisibility(View.GONE);
			chartButton.setVisibility(View.GONE);
			expandGeneralButton.setVisibility(View.GONE);
			reduceGeneralButton.setVisibility(View.GONE);
			generalView.setVisibility(View.GONE);
		}else{
			synthInfoText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Triggered by the picture, which updateUI shows only when a picture path exists.
	 */
	public final void openImageDetail(){
		Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
		intent.putExtra("imageName", training.name);
		intent.putExtra("imageURI", training.getPicturePath());
		startActivity(intent);
	}		
}
