/*
 * Click handler that opens the activity's stop confirmation dialog when its recordingService is
 * set; with a null service the click only logs a warning and nothing is stopped.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.obtania.android.TrackRecordingActivity;

public class TrackStopClickListener
        implements View.OnClickListener {
    public final TrackRecordingActivity activity;

    public TrackStopClickListener(TrackRecordingActivity res)
    {
        activity = res;
    }

    @Override
    public void onClick(View view) {
        if(activity.recordingService == null){
            Log.w(TrackRecordingActivity.TAG, "mService null...there are some problem ");
        } else {
            activity.showStopConfirmDialog();
        }
    }
}
