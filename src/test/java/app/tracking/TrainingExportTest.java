/*
 * Exports a stored training to GPX and KML through ExportTask and parses the written files to
 * check structure, coordinates and times. The helper wires a callback that stores the result text
 * in message and registers the task with MainApp. It then waits for the background work and idles
 * the main looper so the post-execute callback runs before the checks. The training is reread
 * without laps, so the six points found in the files show the export loads laps and points itself.
 */
package app.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.track.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import app.local.storage.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class TrainingExportTest {

    /**
     * Written by onPostExecute on the main looper, so it is read only after that looper is idled.
     */
    private String message;

    /** Runs the export as the detail screen's menu does, and parses the file it wrote. */
    private Document export(MainApp app, Training training, int mode, String extension) throws Exception {
        ExportTask task = new ExportTask(app, mode);
        task.callback = new ExportTask.ExportCallback() {
            public void onPreExecute() {}
            public void onPostExecute(String text) { message = text; }
            public void onCancelled() {}
        };
        app.setExportTask(task);
        // get() waits up to 10 s for the background part. The completion callback still needs the
        // main looper to run.
        task.execute(training).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.training_detail_export_toast_success), message);
        // Once finished, the app no longer holds the export task.
        assertNull(app.getExportTask());
        // The file name comes from the training name: spaces become underscores, "/" and ":"
        // become hyphens, and "&" is kept.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(Environment.getExternalStorageDirectory(), "Pace Journal/Hills_&_dales_1-2-3." + extension));
    }

    @Test
    public void exportsGpxAndKml() throws Exception {
        // External storage must read as mounted for the export to write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainApp app = Fixtures.app();
        Training training = Fixtures.training("20240108100000", 2, 0);
        training.name = "Hills & dales 1/2:3";
        app.storage.insertTraining(training, true, true);
        // the detail screen holds the training without its laps
        training = app.storage.getTraining(training.uuid, false, false);

        // Mode 1 writes GPX and mode 2 writes KML, matching the extensions passed.
        Document doc = export(app, training, 1, "gpx");
        Element root = doc.getDocumentElement();
        assertEquals("http://www.topografix.com/GPX/1/1 1.1", root.getAttribute("xmlns") + " " + root.getAttribute("version"));
        assertEquals(training.name, doc.getElementsByTagName("name").item(0).getTextContent());
        // One trkseg per lap, 2 laps of 3 points each, so 6 trkpt.
        assertEquals("2 6", doc.getElementsByTagName("trkseg").getLength() + " " + doc.getElementsByTagName("trkpt").getLength());
        // item(4) is the fifth track point, lap 2 point 2, with latitude 45 + 0.02 + 0.002 =
        // 45.022.
        Element point = (Element) doc.getElementsByTagName("trkpt").item(4);
        assertArrayEquals(new double[] {45.022, 9.5}, new double[] {Double.parseDouble(point.getAttribute("lat")),
                Double.parseDouble(point.getAttribute("lon"))}, 1e-5);
        // lap 2 point 2: the lap's start plus 2 s
        assertEquals("1022024-01-08T10:00:02Z", point.getTextContent());

        doc = export(app, training, 2, "kml");
        assertEquals("http://www.opengis.net/kml/2.2", doc.getDocumentElement().getAttribute("xmlns"));
        // item(1) is the second lap's coordinates. Splitting on whitespace gives one tuple per
        // point, 3 in all.
        String[] line = doc.getElementsByTagName("coordinates").item(1).getTextContent().trim().split("\\s+");
        // KML orders each tuple as longitude, latitude, altitude, so point 2 reads 9.5, 45.022,
        // 102.
        String[] lonLatAlt = line[1].split(",");
        assertEquals(3, line.length);
        assertArrayEquals(new double[] {9.5, 45.022, 102}, new double[] {Double.parseDouble(lonLatAlt[0]),
                Double.parseDouble(lonLatAlt[1]), Double.parseDouble(lonLatAlt[2])}, 1e-5);
    }
}
