package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.obtania.android.R;
import com.obtania.android.track.Track;
import com.obtania.android.track.TrackPoint;

import java.util.List;

import app.tracking.GeoUtils;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Class for building a basic altitude chart on a track.
 */
public class AltitudeChart extends ChartBuilder {

	public GraphicalView chartView;
	public XYMultipleSeriesDataset dataset;
	public XYMultipleSeriesRenderer renderer;

	public XYSeries altitudeSeries;

	public Track track;

	public AltitudeChart(Context context, Track track) {
		super(context);
		this.track = track;
	}

	/**
	 * Builds the renderer and dataset only once. Later calls do nothing while both fields are set,
	 * and the results stay in the fields.
	 */
	public void setupChart() {
		if (dataset == null || renderer == null) {
			// Index 0 ties together the XYSeries scale, the colors and styles slots, and the Y
			// axis settings below.
			final int ALTITUDE_SERIES = 0;

			final int NUM_SERIES = 1;

			int[] colors = new int[NUM_SERIES];
			PointStyle[] styles = new PointStyle[NUM_SERIES];

			int altitudeColor = Color.rgb(204, 204, 204);

			// Altitude series
			altitudeSeries = new XYSeries(context.getString(R.string.chart_altitude_label),
					ALTITUDE_SERIES);

			colors[ALTITUDE_SERIES] = altitudeColor;
			styles[ALTITUDE_SERIES] = PointStyle.POINT;

			// Setting the renderer
			renderer = new XYMultipleSeriesRenderer(NUM_SERIES);
			renderer.setApplyBackgroundColor(true);

			// transparent background by default
			renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
			renderer.setBackgroundColor(Color.TRANSPARENT);

			renderer.setAntialiasing(true);
			renderer.setShowGrid(true);

			// enable zoom buttons and zoom
			renderer.setZoomButtonsVisible(true);
			renderer.setZoomEnabled(true);

			renderer.setLabelsColor(Color.BLACK);

			// text size for axis titles
			renderer.setAxisTitleTextSize(getAxisTitleTextSize());
			renderer.setLabelsTextSize(getLabelsTextSize());
			renderer.setLegendTextSize(getLegendTextSize());
			renderer.setPointSize(5f); // markerSize for the selected point of the track


			renderer.setMargins(new int[] { 5, 50, 0, 0 } );// top, left, bottom, right

			// generate renderers for all series
			for (int i=0; i<colors.length; i++) {
				XYSeriesRenderer r = new XYSeriesRenderer();
				r.setColor(colors[i]);
				r.setPointStyle(styles[i]);
				r.setLineWidth(3);

				// fill under altitude series
				if (i == ALTITUDE_SERIES) {
					XYSeriesRenderer.FillOutsideLine fill =
							new XYSeriesRenderer.FillOutsideLine(
									XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);

					fill.setColor(Color.argb(0x96, 0xcc, 0xcc, 0xcc)); // fill color
					r.addFillOutsideLine(fill);
				}

				renderer.addSeriesRenderer(r);
			}

			// x axis and labels
			renderer.setXTitle(context.getString(R.string.chart_distance_label));
			renderer.setXLabelsAlign(Paint.Align.RIGHT);
			renderer.setXLabelsColor(Color.GREEN);


			// first y axis
			renderer.setYTitle(context.getString(R.string.chart_altitude_label),
					ALTITUDE_SERIES);
			renderer.setYAxisAlign(Paint.Align.LEFT, ALTITUDE_SERIES);
			renderer.setYLabelsAlign(Paint.Align.RIGHT, ALTITUDE_SERIES);
			renderer.setYLabelsColor(ALTITUDE_SERIES, altitudeColor);


			// build the dataset
			dataset = new XYMultipleSeriesDataset();

			// limit the number of points to about 4000, dropping extra points (for large tracks)
			int totalPoints = track.points.size();
			// Keeps every toDrop-th point. For example, 10,000 points gives round(2.5) = 3, so
			// about 3,334 are kept. Fewer than 6,000 points rounds to 1, so all are kept. An empty
			// track also gives 1 and adds nothing.
			int toDrop = Math.max(1, (int) Math.round( ((double) totalPoints * 1.0 / (double) 4000)));

			int cumDistanceMeters = 0,
					lastInsertedCumDistanceMeters = -1;
			List <TrackPoint> points = track.points;
			TrackPoint tp;

			for (int k=0; k<points.size(); k++) {
				tp = points.get(k);

				// insert this point only if it is not the last with same distance
				if ((k % toDrop) == 0 && cumDistanceMeters != lastInsertedCumDistanceMeters) {
					altitudeSeries.add((double) cumDistanceMeters,
							tp.getAltitude());

					lastInsertedCumDistanceMeters = cumDistanceMeters;
				}

				// getProgressive is used as the index of the following point. Distance is added
				// after the insert, so each point is plotted at the distance covered before it,
				// and the first point at 0.
				if (tp.getProgressive() < points.size()) {
					// is not the last point
					TrackPoint nextTp = points.get(tp.getProgressive());
					cumDistanceMeters += GeoUtils.distanceBetweenTrackPoints(tp, nextTp);
				}
			}

			dataset.addSeries(altitudeSeries);
		}
	}
}
