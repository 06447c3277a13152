/*
 * Builds a two-series line chart of altitude and speed against cumulative distance over a list of
 * training laps. getChartView calls setupChart, which builds the renderer and dataset only on the
 * first call and reuses them afterwards, then wraps them in a new line chart view. Points from all
 * laps are thinned toward about 4000 samples, and the distance carries over from lap to lap, so
 * the x axis runs continuously from the start of the first lap.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.obtania.android.R;
import com.obtania.android.track.TrainingLap;
import com.obtania.android.track.TrainingLapPoint;

import java.util.List;

import app.tracking.GeoUtils;
import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Class for building a basic altitude+speed chart on a recorded training session.
 * 
 */
public class LapChart extends ChartBuilder {

	public GraphicalView chartView;
	public XYMultipleSeriesDataset dataset;
	public XYMultipleSeriesRenderer renderer;

	public XYSeries speedSeries,
		altitudeSeries;

	public List<TrainingLap> laps;

    public LapChart(Context context, List<TrainingLap> laps) {
        super(context);
        this.laps = laps;
    }

	/**
	 * The context passed here is used only to create the view. Strings, colors and dimensions come
	 * from the constructor's context.
	 */
	public View getChartView(Context context) {
		setupChart();

		Log.d(LapChart.class.getName(), "getChart() with dataset " + dataset + " and renderer " + renderer);

		// Every call creates a fresh view and overwrites chartView, although dataset and renderer
		// stay shared.
		chartView = ChartFactory.getLineChartView(context, dataset, renderer); 
		return chartView;
	}

	public void setupChart() {
		// Once both objects exist, later calls change nothing, so edits to laps made after the
		// first call are not reflected in the chart.
		if (dataset == null || renderer == null) {
			// These indices serve as positions in colors and styles, as scale numbers for the
			// series and y axes, and as the order of series renderers. They must match the order
			// in which series are added to the dataset.
			final int ALTITUDE_SERIES = 0;
			final int SPEED_SERIES = 1;

			final int NUM_SERIES = 2;

			int[] colors = new int[NUM_SERIES];
			PointStyle[] styles = new PointStyle[NUM_SERIES];

			int altitudeColor = Color.rgb(204, 204, 204);
			int speedColor = context.getResources()
					.getColor(R.color.obtania_light_blue);

			// altitude series
			altitudeSeries = new XYSeries(context.getString(R.string.chart_altitude_label),
					ALTITUDE_SERIES);

			colors[ALTITUDE_SERIES] = altitudeColor;
			styles[ALTITUDE_SERIES] = PointStyle.POINT;

			// speed series
			speedSeries = new XYSeries(context.getString(R.string.chart_speed_label),
					SPEED_SERIES);

			colors[SPEED_SERIES] = speedColor;
			styles[SPEED_SERIES] = PointStyle.POINT;

			// setting the renderer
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


			// The 40 px right margin leaves room for the speed labels, which sit on the right-hand
			// axis.
			renderer.setMargins(new int[] { 5, 50, 0, 40 } );// top, left, bottom, right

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

			// second y axis
			renderer.setYTitle(context.getString(R.string.chart_speed_label),
					SPEED_SERIES);
			// Speed gets its own scale on the right, so it does not share the altitude range.
			renderer.setYAxisAlign(Paint.Align.RIGHT, SPEED_SERIES);
			renderer.setYLabelsAlign(Paint.Align.LEFT, SPEED_SERIES);
			renderer.setYLabelsColor(SPEED_SERIES, speedColor);


			// build the dataset
			dataset = new XYMultipleSeriesDataset();

			// limit the number of points to about 4000, dropping extra points (for large tracks)
			int totalPoints = 0;
			for (TrainingLap tl  : laps) {
				totalPoints += tl.points.size();
			}
			// toDrop is the sampling step. For 10000 points, 10000/4000 = 2.5 rounds to 3, so
			// every third point is kept. For 1000 points, 0.25 rounds to 0 and max raises it to 1,
			// so every point is kept.
			int toDrop = Math.max(1, (int) Math.round( ((double) totalPoints * 1.0 / (double) 4000)));

			// Starting lastInserted at -1 guarantees that the first point, at distance 0, is
			// added.
			int cumDistanceMeters = 0,
					lastInsertedCumDistanceMeters = -1;
			List<TrainingLapPoint> pointsList;
			TrainingLapPoint lapPoint;
			for (TrainingLap lap : laps) {
				pointsList = lap.points;
				// i restarts at 0 in each lap, so the step is applied within each lap and the
				// first point of every lap is a sampling candidate.
				for (int i=0; i<pointsList.size(); i++) {
					lapPoint = pointsList.get(i);
					// insert this point only if it is not the last with same distance
					if ((i % toDrop) == 0 && cumDistanceMeters != lastInsertedCumDistanceMeters) {
						// speed in km/h
						speedSeries.add((double) cumDistanceMeters, lapPoint.getSpeed() * 3.6);
						altitudeSeries.add((double) cumDistanceMeters, lapPoint.getAltitude());
						// A sampled point is added only if its distance differs from the last one
						// added. A run of points at the same distance therefore gives a single
						// sample, and both series always receive the same x values.
						lastInsertedCumDistanceMeters = cumDistanceMeters;
					}
					// getProgressive() is used directly as the index of the following point in the
					// same lap. A point whose progressive is not below the lap size adds no
					// distance, so no distance is counted from one lap's last point to the next
					// lap's first point.
					if (lapPoint.getProgressive() < pointsList.size()) {
						// is not the last point
						TrainingLapPoint nextTp = pointsList.get(lapPoint.getProgressive());
						cumDistanceMeters += GeoUtils.distanceBetweenLapPoints(lapPoint, nextTp);
					}
				}
			}

			// Altitude must be added before speed so that the series indices line up with the
			// renderers created in the loop above.
			dataset.addSeries(altitudeSeries);
			dataset.addSeries(speedSeries);
		}
	}
}
