/*
 * Click handler that shows the activity's stop confirmation dialog only when trainingService is
 * set; otherwise it logs a warning, and the dialog decides whether training actually stops.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.obtania.android.TrainingRecordingActivity;

public class TrainingStopClickListener
        implements View.OnClickListener {

    public final TrainingRecordingActivity activity;

    public TrainingStopClickListener(TrainingRecordingActivity recordingActivity)
    {
        activity = recordingActivity;
    }

    @Override
    public void onClick(View view) {
        if (activity.trainingService == null) {
            Log.w(TrainingRecordingActivity.TAG, "mService null...there are some problem ");
        } else {
            activity.showStopConfirmDialog();
        }
    }

}
