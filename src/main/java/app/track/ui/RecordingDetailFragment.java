/*
 * Shows the live statistics of a recording in progress, taken from a recording service that a
 * caller passes in. onCreateView inflates the layout, keeps every text and value view in a public
 * field and wires the toggles that expand and collapse the general section. showRecording reads
 * the service's elapsed time, segment stats and training, and writes formatted values into those
 * views, so it can only do its work after onCreateView has filled them. Mode colours and drawables
 * are loaded as typed arrays and chosen by the position of the training's mode to tint the winter
 * sports label.
 */
package app.track.ui;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.format.SessionInfo;

import app.service.AbstractRecordingService;
import app.tracking.GeoUtils;
import app.tracking.SegmentStats;
import app.util.DateUtils;
import app.workout.model.IntRange;
import app.workout.model.MeasureList;

import java.util.Calendar;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.logic.Mode;
import com.obtania.android.view.LabeledValue;

public class RecordingDetailFragment extends Fragment {
    public TextView gpsLostText;
    public View gpsLostLayout;

    public TextView lengthText;
    public TextView lengthUnitText;
    public TextView timeText;
    public TextView paceText;
    public TextView speedText;
    public TextView caloriesText;
    public View reduceGeneralView;
    public View expandGeneralView;
    public View generalView;
    /**
     * Belongs with the rising group below; showRecording fills it from totalLengthRising.
     */
    public LabeledValue distanceRisingValue;


    /**
     * Overall altitude, slope and speed values.
     */
    public LabeledValue altitudeValue;
    public LabeledValue maxAltitudeValue;
    public LabeledValue minAltitudeValue;
    public LabeledValue heightDiffValue;
    public LabeledValue maxSlopeValue;
    public LabeledValue avgSlopeValue;
    public LabeledValue maxSpeedValue;
    public LabeledValue avgSpeedValue;


    /**
     * Values for the rising part of the recording, each filled from the matching rising field or
     * getter of the stats in showRecording.
     */
    public LabeledValue maxSlopeRisingValue;
    public LabeledValue avgSlopeRisingValue;
    public LabeledValue maxSpeedRisingValue;
    public LabeledValue avgSpeedRisingValue;
    public LabeledValue timeRisingValue;
    public LabeledValue heightDiffRisingValue;

    /**
     * Values for the dropping part, filled from the matching dropping fields and getters.
     */
    public LabeledValue maxSlopeDroppingValue;
    public LabeledValue avgSlopeDroppingValue;
    public LabeledValue maxSpeedDroppingValue;
    public LabeledValue avgSpeedDroppingValue;
    public LabeledValue distanceDroppingValue;
    public LabeledValue timeDroppingValue;
    public LabeledValue heightDiffDroppingValue;


    /**
     * The panel is shown only for two mode ids in showRecording, with the rising distance as the
     * funicular length and the rest of the distance as the skiing length.
     */
    public View winterSportsPanel;
    public TextView funicularText;
    public TextView skiingText;
    public ImageView skiingLabel;
    /**
     * Both arrays are read at the position that Mode.indexOf returns, so their entries must follow
     * the same order of modes.
     */
    public TypedArray modeColors;
    public TypedArray modeDrawables;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no parent container no view is inflated and none of the view fields are set.
        if (container == null) {
            return null;
        }

        // Loaded each time the view is created, so they are ready before showRecording tints the
        // label.
        this.modeColors = getResources().obtainTypedArray(R.array.modes_colors);
        this.modeDrawables = getResources().obtainTypedArray(R.array.modes_drawable);

        View view = inflater.inflate(R.layout.recording_detail_fragment, container, false);

        gpsLostLayout = view.findViewById(R.id.training_detail_gps_lost_layout);


        expandGeneralView = view.findViewById(R.id.RecordingDetailLayoutExpandGeneralView);
        // The listener reads generalView and reduceGeneralView only when clicked, so those fields
        // can be assigned after this line; clicks only arrive after onCreateView has returned.
        expandGeneralView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Expanding shows the section and the collapse control and hides the expand
                // control; the reduce listener below does the reverse, so only one of the two
                // controls is visible at a time.
                generalView.setVisibility(View.VISIBLE);
                reduceGeneralView.setVisibility(View.VISIBLE);
                expandGeneralView.setVisibility(View.GONE);
            }
        });
        reduceGeneralView = view.findViewById(R.id.RecordingDetailLayoutReduceGeneralView);
        reduceGeneralView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                generalView.setVisibility(View.GONE);
                reduceGeneralView.setVisibility(View.GONE);
                expandGeneralView.setVisibility(View.VISIBLE);
            }
        });
        generalView = view.findViewById(R.id.RecordingDetailLayoutGeneralView);


        gpsLostText = (TextView) view.findViewById(R.id.training_detail_gps_lost_text);

        lengthText = (TextView) view.findViewById(R.id.RecordingDetailLayoutLengthText);
        lengthUnitText = (TextView) view
                .findViewById(R.id.RecordingDetailLayoutLengthUnit);
        timeText = (TextView) view.findViewById(R.id.RecordinggDetailLayoutTimeText);
        speedText = (TextView) view.findViewById(R.id.RecordingDetailLayoutSpeedText);
        caloriesText = (TextView) view.findViewById(R.id.RecordingDetailLayoutCaloriesText);
        paceText = (TextView) view.findViewById(R.id.RecordingDetailLayoutPaceText);


        altitudeValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutAltitudeText);
        maxAltitudeValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutMaxAltitudeText);
        minAltitudeValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutMinAltitudeText);
        heightDiffValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutHeightDiffText);
        maxSlopeValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutMaxSlopeText);
        avgSlopeValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutAvgSlopeText);
        maxSpeedValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutMaxSpeedText);
        avgSpeedValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutAvgSpeedText);


        maxSlopeRisingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutMaxSlopeRisingText);
        avgSlopeRisingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutAvgSlopeRisingText);
        maxSpeedRisingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutMaxSpeedRisingText);
        avgSpeedRisingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutAvgSpeedRisingText);
        distanceRisingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutDistanceRisingText);
        timeRisingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutTimeRisingText);
        heightDiffRisingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutHeightDiffRisingText);


        maxSlopeDroppingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutMaxSlopeDroppingText);
        avgSlopeDroppingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutAvgSlopeDroppingText);
        maxSpeedDroppingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutMaxSpeedDroppingText);
        avgSpeedDroppingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutAvgSpeedDroppingText);
        distanceDroppingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutDistanceDroppingText);
        timeDroppingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutTimeDroppingText);
        heightDiffDroppingValue = (LabeledValue) view.findViewById(R.id.RecordingDetailLayoutHeightDiffDroppingText);


        winterSportsPanel = view.findViewById(R.id.RecordingDetailLayoutWinterSportsPanel);
        funicularText = (TextView) view.findViewById(R.id.RecordingDetailLayoutFunicolarText);
        skiingText = (TextView) view.findViewById(R.id.RecordingDetailLayoutSkiingText);
        skiingLabel = (ImageView) view.findViewById(R.id.RecordingDetailLayoutSkiingLabel);

        return view;
    }

    public void showRecording(AbstractRecordingService service) {
        // Updates that arrive while the fragment is not resumed are dropped; the next call after
        // resuming sets every value again from the service.
        if (service == null || !isResumed()) {
            return;
        }

        // The elapsed time is shown even before any point has been recorded.
        long time = service.getElapsedMillis();
        timeText.setText(DateUtils.formatMillisDuration(time));

        SegmentStats pts = service.getRecordingStats();

        // Distance, speed, pace, calories, altitude, slope and GPS note values wait for at least
        // one recorded point; until then they keep whatever they last showed.
        if (service.getRecordingStats().pointCount > 0) {
            lengthText.setText(SessionInfo.formatDistance(pts.totalLength, false));
            lengthUnitText.setText(SessionInfo.formatDistanceUnit(pts.totalLength));
            speedText.setText(SessionInfo.formatSpeed(pts.getCurrentSpeed(), false));

            // A zero elapsed time would give zero hours to the calorie estimate, so the calories
            // are left as they were.
            if(time != 0) {
                // Hours elapsed, with their fraction
                float hours = time / 3.6E06F;
                // For example, 5,400,000 ms gives hours = 1.5, and 1,800,000 ms gives 0.5.
                int calories = (int) SessionInfo.getCaloriesBurned(MainApp.instance.getCurrentUser(),
                        pts.getAvgSpeed(), pts.totalLength, hours, service.getMode());
                // A negative estimate is shown as 0.
                calories = calories < 0 ? 0 : calories;
                caloriesText.setText(SessionInfo.formatCalories(calories, false));
            }

            float speed = pts.getRecentAvgSpeed();
            float pace;

            // Pace uses the recent average speed; at 1.0 or below it is marked -1 and shown as a
            // dash, which also keeps the division below away from zero.
            if (speed <= 1.0f) {
                pace = -1;
            } else {
                // For example, speed 2.5 gives 1000 / 150, about 6.67, and speed 5 gives 1000 /
                // 300, about 3.33.
                pace = 1000 / (speed * 60);
            }

            if (pace != -1) {
                paceText.setText(SessionInfo.formatPace(pace, false));
            } else {
                paceText.setText("-");
            }

            // The current altitude is the corrected altitude of the last recorded point.
            altitudeValue.setValue(SessionInfo
                    .formatAltitude(pts.pointCount == 0 ? 0 : GeoUtils.getCorrectedAltitude(pts.getLocation(pts.pointCount - 1))));
            // Extremes below -2 are shown as -2; for example a minimum of -15 is displayed as -2,
            // while 40 stays 40.
            maxAltitudeValue.setValue(SessionInfo.formatAltitude(pts.maxAltitude < -2 ? -2 : pts.maxAltitude));
            minAltitudeValue.setValue(SessionInfo.formatAltitude(pts.minAltitude < -2 ? -2 : pts.minAltitude));
            heightDiffValue.setValue(SessionInfo.formatHeightDifference(pts.totalHeightDifference));
            // Slopes are held as fractions and shown as percentages, so 0.08 is shown as 8.
            maxSlopeValue.setValue(SessionInfo.formatPercent(pts.getMaxSlope() * 100));
            avgSlopeValue.setValue(SessionInfo.formatPercent(pts.getAvgSlope() * 100));
            maxSpeedValue.setValue(SessionInfo.formatSpeed(pts.maxSpeed));
            avgSpeedValue.setValue(SessionInfo.formatSpeed(pts.getAvgSpeed()));
            maxSpeedRisingValue.setValue(SessionInfo.formatSpeed(pts.maxSpeedRising));
            avgSpeedRisingValue.setValue(SessionInfo.formatSpeed(pts.getAvgSpeedRising()));
            maxSlopeRisingValue.setValue(SessionInfo.formatPercent(pts.maxSlopeRising * 100));
            avgSlopeRisingValue.setValue(SessionInfo.formatPercent(pts.getAvgSlopeRising() * 100));
            heightDiffRisingValue.setValue(SessionInfo.formatHeightDifference(pts.heightDiffRising));

            distanceRisingValue.setValue(SessionInfo.formatDistance(pts.totalLengthRising, true));

            timeRisingValue.setValue(DateUtils.formatMillisDuration(pts.totalTimeRising));


            maxSpeedDroppingValue.setValue(SessionInfo.formatSpeed(pts.maxSpeedDropping));
            avgSpeedDroppingValue.setValue(SessionInfo.formatSpeed(pts.getAvgSpeedDropping()));
            maxSlopeDroppingValue.setValue(SessionInfo.formatPercent(pts.maxSlopeDropping * 100));
            avgSlopeDroppingValue.setValue(SessionInfo.formatPercent(pts.getAvgSlopeDropping() * 100));
            heightDiffDroppingValue.setValue(SessionInfo.formatHeightDifference(pts.heightDiffDropping));

            distanceDroppingValue.setValue(SessionInfo.formatDistance(pts.totalLengthDropping, true));

            timeDroppingValue.setValue(DateUtils.formatMillisDuration(pts.totalTimeDropping));

            // Notes parsed from the training feed the GPS lost list; with no training there are no
            // notes and the list is hidden.
            MeasureList notes;
            if (service.getTraining() != null) {
                notes = service.getTraining().parseNotes();
            } else {
                notes = null;
            }

            if (notes != null && notes.items.size() > 0) {
                gpsLostLayout.setVisibility(View.VISIBLE);

                String text = "";
                // Each item adds one line, reading its count as seconds and its end as a distance,
                // so two items give two lines.
                for (IntRange in : notes.items) {
                    text += "GPS lost @ " + DateUtils.formatDuration(in.count, Calendar.SECOND) + " "
                            + SessionInfo.formatDistance(in.end, true) + "\n";
                }
                gpsLostText.setText(text);
            } else {
                gpsLostLayout.setVisibility(View.GONE);
            }
        }

        // The winter panel is decided apart from the point count, so it updates even before the
        // first point.
        if (service.getTraining() != null) {
            this.funicularText.setText(SessionInfo.formatDistance(pts.totalLengthRising, false));
            // The skiing length is all distance not counted as rising; for example 5000 in total
            // with 1800 rising shows 3200.
            this.skiingText.setText(SessionInfo.formatDistance(pts.totalLength - pts.totalLengthRising, false));

            // The mode's position selects both the label drawable and its tint; an entry with no
            // value yields resource -1 and colour 0.
            int index = Mode.indexOf(service.getTraining().mode.id);
            this.skiingLabel.setImageResource(this.modeDrawables.getResourceId(index, -1));
            this.skiingLabel.setColorFilter(this.modeColors.getColor(index, 0), PorterDuff.Mode.MULTIPLY);

            // Only the mode ids 1 << 8 (256) and 1 << 7 (128) show the panel; every other mode
            // hides it.
            if (service.getTraining().mode.id == (1 << 8) ||service.getTraining().mode.id == (1 << 7)) {
                this.winterSportsPanel.setVisibility(View.VISIBLE);
            } else {
                this.winterSportsPanel.setVisibility(View.GONE);
            }
        } else {
            // Without a training there is no mode to test, so the panel is hidden.
            this.winterSportsPanel.setVisibility(View.GONE);
        }
    }
}
