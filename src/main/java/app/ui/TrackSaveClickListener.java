package app.ui;

import android.view.View;

import com.obtania.android.TrackRecordingActivity;
import com.obtania.android.service.TrackRecordingService;
import app.session.SessionInfoPrompt;

public class TrackSaveClickListener
        implements  View.OnClickListener {

    public final TrackRecordingActivity activity;

    public TrackSaveClickListener(TrackRecordingActivity res){
        activity = res;
    }

    @Override
    public void onClick(View view) {
        TrackRecordingService service = activity.recordingService;
        // Saving does not depend on the service being present; the activity and its GPS status view
        // are passed on.
        SessionInfoPrompt.showGpsStatusDialog(activity,activity.gpsStatusView);
    }

}
