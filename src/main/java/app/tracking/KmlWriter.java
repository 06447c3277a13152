/*
 * Writes a Training to the given PrintWriter as a KML 2.2 Document. The Document has one shared
 * line style, the training's name and description, and one Placemark LineString per lap, each with
 * the same name and description. Text goes through escapeText, and the writer is returned without
 * being flushed or closed.
 */
package app.tracking;

import com.obtania.android.track.Training;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;

import java.io.PrintWriter;

public class KmlWriter {

	public static final PrintWriter writeKml(Training training, PrintWriter kml) {
		kml.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n\t" +
				"<Document>");

		// Each Placemark points to this style through its styleUrl #obtaniaStyle, so the id must
		// stay the same in both places.
		kml.print("<Style id=\"obtaniaStyle\">\n" +
				"\t<LineStyle>\n" +
				"\t\t<color>7f00ffff</color>\n" +
				"\t\t<width>4</width>\n" +
				"\t</LineStyle>\n" +
				"\t<PolyStyle>\n" +
				"\t\t<color>7f00ff00</color>\n" +
				"\t</PolyStyle>\n" +
				"</Style>");

		kml.print("<name>"+escapeText(training.name)+"</name>\n<description>"+escapeText(training.description)+"</description>\n");

		StringBuilder segmentBuf = new StringBuilder("");
		for (TrainingLap lap : training.laps) {
			StringBuilder seg = new StringBuilder(new StringBuilder("<Placemark>")
					.append("\n\t<name>")
					.append(escapeText(training.name))
					.append("</name>")
					.append("\n\t<description>")
					.append(escapeText(training.description))
					.append("</description>\n")
					.append("\t<styleUrl>#obtaniaStyle</styleUrl>" +
								"\t<LineString>\n" +
								"\t\t<extrude>1</extrude>\n" +
								"\t\t<tessellate>1</tessellate>\n" +
								"\t\t<altitudeMode>absolute</altitudeMode>\n" +
								"\t\t<coordinates>")
					.toString());

			// KML expects longitude first, then latitude, then altitude, one tuple per line. With
			// altitudeMode absolute, the altitude is drawn as given.
			for (TrainingLapPoint point : lap.getPoints(true)) {
				seg.append(point.getLongitude() + ","
						+ point.getLatitude() + "," + point.getAltitude() + "\n");
			}

			seg.append("\t</coordinates>\n" +
					"\t</LineString>\n" +
					"</Placemark>\n");
			segmentBuf.append(seg);
		}

		kml.print(segmentBuf.toString());

		kml.print("\t</Document>\n" +
				"</kml>");
		return kml;
	}

	/**
	 * Replaces & first so the ampersands added by the later replacements are not escaped twice.
	 * null becomes an empty string. None of the patterns contain regex metacharacters, so
	 * replaceAll matches them literally.
	 */
	public static final String escapeText(String text) {
		return text != null ? text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") : "";
	}
}
