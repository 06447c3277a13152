package app.tracking;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.TrainingDetailActivity;
import com.obtania.android.track.Training;

public class ExportTask extends AsyncTask<Training, Boolean, Boolean> {

	public static interface ExportCallback {

	}

	public Context context;

	public int mode;

	public ExportCallback callback;

	public ExportTask(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	@Override
	public Boolean doInBackground(Training... params) {
		boolean saveSuccessful = false;
		try {
			for (Training training : params) {
				TrainingFileExporter exporter = new TrainingFileExporter(context);
				// mode 1 exports GPX, anything else KML
				if (this.mode == 1) {
					exporter.exportGpx(training);
				} else {
					exporter.exportKml(training);
				}
			}
			saveSuccessful = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saveSuccessful;
	}

	@Override
	public void onCancelled(Boolean result) {
		if (callback != null) {
			// The callback must be a TrainingDetailActivity.ExportHandler, otherwise these casts
			// throw.
			TrainingDetailActivity.onExportFinished(((TrainingDetailActivity.ExportHandler)callback).activity);
			// Cancellation always reports an error. Duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(((TrainingDetailActivity.ExportHandler)callback).activity, ((TrainingDetailActivity.ExportHandler)callback).activity.getString(R.string.training_detail_export_toast_error), 1).show();
			((MainApp) MainApp.instance).setExportTask((ExportTask)null);
		}
	}

	@Override
	public void onPostExecute(Boolean result) {
		if (callback != null) {
			TrainingDetailActivity.onExportFinished(((TrainingDetailActivity.ExportHandler)callback).activity);
			// A null result counts as failure.
			int message = Boolean.TRUE.equals(result) ? R.string.training_detail_export_toast_success : R.string.training_detail_export_toast_error;
			Toast.makeText(((TrainingDetailActivity.ExportHandler)callback).activity, ((TrainingDetailActivity.ExportHandler)callback).activity.getString(message), 1).show();
			((MainApp) MainApp.instance).setExportTask((ExportTask)null);
		}
	}

}
