/*
 * Opens the GPS status dialog for a training recording screen when tapped, passing
 * SessionInfoPrompt the activity and its gpsDetailView.
 */
package app.ui;

import android.view.View;

import com.obtania.android.TrainingRecordingActivity;
import app.session.SessionInfoPrompt;

/**
 * Clase para manejar el evento {@code onClick} sobre un botón del layout correspondiente.
 */
public class TrainingGpsStatusClickListener
        implements View.OnClickListener {

    /**
     * gpsDetailView is read on every click, so it may be assigned after this listener is built.
     */
    public final TrainingRecordingActivity activity;

    public TrainingGpsStatusClickListener(TrainingRecordingActivity res) {
        activity = res;
    }

    @Override
    public void onClick(View view) {
        // Unlike start, pause and stop, the dialog opens whether or not the service is present; the
        // activity and its GPS status view are passed on.
        SessionInfoPrompt.showGpsStatusDialog(activity, activity.gpsDetailView);
    }

}
