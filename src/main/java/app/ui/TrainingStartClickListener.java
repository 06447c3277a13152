/*
 * When the activity's trainingService is set, the handler starts recording and only then calls
 * updateStatus, so the status refresh runs after the start. With a null service, the click only
 * logs a warning.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.obtania.android.TrainingRecordingActivity;

/**
 * Clase para manejar el evento {@code onClick} que inicia el entrenamiento.
 */
public class TrainingStartClickListener
        implements View.OnClickListener {

    public final TrainingRecordingActivity activity;

    public TrainingStartClickListener(TrainingRecordingActivity res)
    {
        activity = res;
    }

    @Override
    public void onClick(View view)
    {
        if (activity.trainingService == null) {
            Log.w(TrainingRecordingActivity.TAG, "mService null...there are some problem ");
        } else {
            activity.startRecording();
            activity.updateStatus();
        }
    }

}
