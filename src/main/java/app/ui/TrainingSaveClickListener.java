package app.ui;

import android.view.View;

import com.obtania.android.TrainingRecordingActivity;
import com.obtania.android.service.TrainingService;
import a.b.b.a.d_2;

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
        TrainingService service = activity.service;
        // Unlike start, pause and stop, saving runs whether or not the service is present; the
        // activity and its saveRequest are passed on.
        d_2.a(activity, activity.saveRequest);
    }

}
