/*
 * Writes one training to a GPX or KML file in a fixed folder on external storage, loading its laps
 * from the local database first when none are attached. Both methods run the same steps and differ
 * only in extension and writer.
 */
package app.tracking;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.local.storage.LocalDatabase;
import app.text.StringUtils;
import app.local.dao.StorageDao;

import com.obtania.android.track.Training;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class TrainingFileExporter
{

	private static final String TAG = "TrainingFileExporter";

	public Context context;

	public TrainingFileExporter(Context context) {
		this.context = context;
	}

	public void exportGpx(Training training)
			throws FileNotFoundException {
		// Laps are loaded only when the list is null or empty, and are stored back on the
		// training.
		if (training.laps == null || training.laps.size() == 0) training.setLaps(StorageDao.loadLaps(LocalDatabase.getInstance(context).database, training, true));
		// Slashes, colons and spaces are replaced so the name works as a file name; trainings with
		// the same sanitized name overwrite each other's file.
		String name = training.name.replace("/", "-").replace(" ", "_")
				.replace(":", "-");
		
		File dir = Environment.getExternalStorageDirectory();
		File exportDir = new File(dir.getAbsolutePath() + "/Pace Journal/");
		exportDir.mkdirs();
		
		File file = new File(exportDir, StringUtils.concat(name, ".gpx"));
		Log.d(TAG, StringUtils.newBuilder("File: ").append(file.getAbsolutePath()).toString());
		
		file.delete();
		// A FileNotFoundException from opening the stream goes to the caller, which treats it as a
		// failed export.
		PrintWriter writer = new PrintWriter(new FileOutputStream(file));
		GpxWriter.writeGpx(training, writer);
		writer.close();
		
	}

	public void exportKml(Training training)
			throws FileNotFoundException {
		if (training.laps == null || training.laps.size() == 0) training.setLaps(StorageDao.loadLaps(LocalDatabase.getInstance(context).database, training, true));
		String name = training.name.replace("/", "-").replace(" ", "_")
				.replace(":", "-");
		
		File dir = Environment.getExternalStorageDirectory();
		File exportDir = new File(dir.getAbsolutePath() + "/Pace Journal/");
		exportDir.mkdirs();
		
		File file = new File(exportDir, StringUtils.concat(name, ".kml"));
		Log.d(TAG, StringUtils.newBuilder("File: ").append(file.getAbsolutePath()).toString());

		file.delete();
		PrintWriter writer = new PrintWriter(new FileOutputStream(file));
		KmlWriter.writeKml(training, writer);
		writer.close();
		
	}
}
