package app.ui;

import android.view.View;

import com.obtania.android.TrackRecordingActivity;
import com.obtania.android.service.TrackRecordingService;
import a.b.b.a.d_2;

public class TrackSaveClickListener
        implements  View.OnClickListener {

    public final TrackRecordingActivity activity;

    public TrackSaveClickListener(TrackRecordingActivity res){
        activity = res;
    }

    @Override
    public void onClick(View view) {
        TrackRecordingService service = activity.service;
        // Saving does not depend on the service being present; the activity and its saveRequest
        // are passed on.
        d_2.a(activity,activity.saveRequest);
    }

}
