package app.ui;

import android.view.View;

import com.obtania.android.TrainingRecordingActivity;
import com.obtania.android.service.TrainingService;
import app.session.SessionInfoPrompt;

/**
 * Clase para manejar el evento {@code onClick} sobre un botón del layout correspondiente.
 */
public class TrainingSaveClickListener
        implements View.OnClickListener {

    public final TrainingRecordingActivity activity;

    public TrainingSaveClickListener(TrainingRecordingActivity res) {
        activity = res;
    }

    @Override
    public void onClick(View view) {
        TrainingService service = activity.trainingService;
        // Unlike start, pause and stop, saving runs whether or not the service is present; the
        // activity and its GPS status view are passed on.
        SessionInfoPrompt.showGpsStatusDialog(activity, activity.gpsDetailView);
    }

}
