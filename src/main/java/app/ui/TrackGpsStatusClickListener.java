/*
 * Opens the GPS status dialog for a track recording screen when its view is tapped.
 */
package app.ui;

import android.view.View;

import com.obtania.android.TrackRecordingActivity;
import app.session.SessionInfoPrompt;

public class TrackGpsStatusClickListener
        implements  View.OnClickListener {

    /**
     * Held for as long as the listener lives; gpsStatusView is read on each click, not when the
     * listener is built.
     */
    public final TrackRecordingActivity activity;

    public TrackGpsStatusClickListener(TrackRecordingActivity res){
        activity = res;
    }

    @Override
    public void onClick(View view) {
        // The dialog does not depend on the service being present; the activity and its GPS status view
        // are passed on.
        SessionInfoPrompt.showGpsStatusDialog(activity,activity.gpsStatusView);
    }

}
