/*
 * Loads all laps of the given training on a background thread and stores it in the track cache
 * unless its status is 2.
 */
package app.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.obtania.android.MainApp;
import com.obtania.android.track.Training;

public class TrainingLoader extends AsyncTaskLoader<Training> {

	public Training training;
	public Exception lastError;

	public TrainingLoader(Context context, Training training) {
		super(context);
		this.training = training;
	}

	@Override
	public Training loadInBackground() {
		try {
			Log.d("TrainingLoader", "completelyLoadData for training ");
			training.loadAllLaps();
			if (training.status != 2) {
				MainApp.instance.getCacheManager().trackCache.putTraining(training);
			}
		} catch (Exception e) {
			lastError = e;
			e.printStackTrace();
		}
		// The same training object is returned even on failure, so callers check lastError.
		return training;
	}
}
