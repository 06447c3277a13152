/*
 * Exports trainings to files on a background thread and reports the outcome through an optional
 * callback, which gets a localized success or error message. After reporting, the task clears
 * itself from the application's export-task slot; with no callback set, neither happens.
 */
package app.tracking;

import android.content.Context;
import android.os.AsyncTask;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.track.Training;

public class ExportTask extends AsyncTask<Training, Boolean, Boolean> {

	public static interface ExportCallback {

		public void onPreExecute();

		public void onPostExecute(String message);

		public void onCancelled();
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
		// Any exception stops the loop, so trainings after the failing one are skipped while files
		// already written stay; the result is then false.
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
			// The callback closes the export dialog and shows the message as a long toast.
			// Cancellation always reports an error.
			callback.onPostExecute(context.getString(R.string.training_detail_export_toast_error));
			MainApp.instance.setExportTask(null);
		}
	}

	@Override
	public void onPostExecute(Boolean result) {
		// Only a TRUE result counts as success; false or null gives the error message.
		if (callback != null) {
			int message = Boolean.TRUE.equals(result) ? R.string.training_detail_export_toast_success : R.string.training_detail_export_toast_error;
			callback.onPostExecute(context.getString(message));
			MainApp.instance.setExportTask(null);
		}
	}

}
