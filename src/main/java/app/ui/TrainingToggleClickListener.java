/*
 * Toggle handler that takes one of three branches. A null service only logs a warning. A paused
 * training resumes at once, and updateStatus then refreshes the screen. A running training is not
 * paused here; instead the pause confirmation dialog is shown.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.obtania.android.TrainingRecordingActivity;
import com.obtania.android.service.TrainingService;

/**
 * Clase para manejar el evento {@code onClick} que pausa o reanuda el entrenamiento.
 */
public class TrainingToggleClickListener
        implements View.OnClickListener {

    public final TrainingRecordingActivity activity;

    public TrainingToggleClickListener(TrainingRecordingActivity recordingActivity)
    {
        activity = recordingActivity;
    }

    @Override
    public void onClick(View view)
    {
        // The service is read once into a local, so the null check and the paused check both test
        // the same instance.
        TrainingService service = activity.trainingService;
        if (service == null) {
            Log.w(TrainingRecordingActivity.TAG, "mService null...there are some problem ");
        } else if (service.isTrainingPaused()) {
            activity.trainingService.resumeTraining();
            activity.updateStatus();
        } else {
            activity.showPauseConfirmDialog();
        }
    }

}
