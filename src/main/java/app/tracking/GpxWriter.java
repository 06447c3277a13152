/*
 * Writes a Training to the given PrintWriter as GPX 1.1. The output has a fixed header, metadata
 * with the training's start time, and one trk named after the escaped training name. Each lap
 * becomes one trkseg, and each point's time is the lap's start time plus the point's own time
 * value. The writer is returned without being flushed or closed.
 */
package app.tracking;

import app.util.DateUtils;

import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;

import java.io.PrintWriter;
import java.util.Calendar;

public class GpxWriter {

	public static final PrintWriter writeGpx(Training training, PrintWriter gpx) {

		gpx.print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n" +
						"<gpx version=\"1.1\" creator=\"Stride Tracker App\" " +
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						"xmlns:ogr=\"http://osgeo.org/gdal\" " +
						"xmlns=\"http://www.topografix.com/GPX/1/1\" " +
						"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");

		// If training.date does not parse, the metadata is written without a time element.
		Calendar cal = DateUtils.parseCalendar(training.date);

		String metaData = "\t<metadata>\n" +
				"\t\t<link href=\"http://www.stride-tracker.example\">\n" +
				"\t\t\t<text>Stride Tracker - run your own way</text>\n" +
				"\t\t</link>\n" +
				"\t\t" + (cal != null ? "<time>"+formatTime(cal)+"</time>\n" : "") + "" +
				"\t</metadata>\n";

		gpx.print(metaData);
		
		// Replacing & first stops the entities added by the later replacements from being escaped
		// a second time. A null name gives an empty name element.
		String trackName = new StringBuilder().append("\t<trk>\n\t\t<name>").append(training.name != null ? training.name.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") : "").append("</name>\n").toString();

		gpx.print(trackName);
		
		StringBuilder segmentBuf = new StringBuilder("");
		
		for (TrainingLap lap : training.laps) {
			StringBuilder seg = new StringBuilder("\t\t<trkseg>\n");

			Calendar lapTime = DateUtils.parseCalendar(lap.date);
			// A lap date that does not parse falls back to the current time, so its point times
			// are counted from the moment of export.
			if (lapTime == null) {
				lapTime = Calendar.getInstance();
			}

			long millis = lapTime.getTimeInMillis();

			for (TrainingLapPoint point : lap.getPoints(true)) {
				seg.append(new StringBuilder("\t\t\t<trkpt lat=\"").append(point.getLatitude())
						.append("\" lon=\"")
						.append(point.getLongitude())
						.append("\"><ele>")
						.append(point.getAltitude())
						.append("</ele><time>").append(formatTime(DateUtils.fromMillis(point.getTime() + millis))).append("</time></trkpt>\n")
						.toString());
			}

			seg.append("\t\t</trkseg>\n");
			segmentBuf.append(seg);
		}

		gpx.print(segmentBuf.toString());

		gpx.print("\t</trk>\n");

		gpx.print("</gpx>\n");

		return gpx;
	}

	/**
	 * Reads the Calendar's fields in its own time zone but always appends Z, so the text is UTC
	 * only when the Calendar is in UTC. Calendar months start at 0, which is why 1 is added, so
	 * MONTH 0 prints as 01.
	 */
	public static final String formatTime(Calendar cal) {
		return  String.format("%04d", cal.get(Calendar.YEAR)) + "-" +
				String.format("%02d", cal.get(Calendar.MONTH) + 1) + "-" +
				String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "T" +
				String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
				String.format("%02d", cal.get(Calendar.MINUTE)) + ":" +
				String.format("%02d", cal.get(Calendar.SECOND)) + "Z";
		
	}

}
