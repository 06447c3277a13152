/*
 * Builds a pie chart view of the user's per-sport totals, one slice per active sport, showing
 * either length (statsType 1) or duration (any other value). The constructor loads the mode names,
 * mode colors and titles from resources once, and createChart can then be called repeatedly to get
 * a new view. When no sport is active, a plain TextView with a message is returned instead of a
 * chart.
 */
package app.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.obtania.android.R;
import com.obtania.android.logic.Mode;
import com.obtania.android.user.UserStats;

import java.util.ArrayList;

import app.util.DateUtils;
import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class SportPieChart extends ChartBuilder {

	public UserStats userStats;
	public TypedArray modeColors;
	public String[] modeNames;

	public String title,
		lengthTitle,
		durationTitle;

	public SportPieChart(Context context, UserStats userStats) {
		super(context);
		this.userStats = userStats;
		// Both resource arrays are indexed by Mode.indexOf, so their entries must follow the same
		// order as the mode indices.
		modeNames = context.getResources().getStringArray(R.array.modes_string);
		modeColors = context.getResources().obtainTypedArray(R.array.modes_colors);

		title = context.getString(R.string.StatsFragmentTitle);
		lengthTitle = context.getString(R.string.StatsChartLengthTitle);
		durationTitle = context.getString(R.string.StatsChartDurationTitle);
	}

	/**
	 * Each call builds a new series and renderer from the current result of getActiveSports. The
	 * legend flag also decides whether a chart title is set at all.
	 */
	public final View createChart(int statsType, boolean legend) {
		ArrayList<UserStats.SportStats> sportsStats = userStats.getActiveSports();
		// An empty list yields a text placeholder, so callers must not assume the returned View is
		// a chart.
		if (sportsStats.size() == 0) {
			TextView tv = new TextView(context);
			tv.setText(context.getString(R.string.StatsChartNoActivityYet));
			return tv;
		}

		CategorySeries pieSeries = new CategorySeries(title);

		DefaultRenderer pieRenderer = new DefaultRenderer();

		pieRenderer.setAntialiasing(true);
		pieRenderer.setLabelsTextSize(getLabelsTextSize());
		pieRenderer.setLabelsColor(Color.BLACK);

		// disable pan and zoom
		pieRenderer.setZoomButtonsVisible(false);
		pieRenderer.setZoomEnabled(false);
		pieRenderer.setPanEnabled(false);

		// legend text size
		pieRenderer.setLegendTextSize(getLegendTextSize());

		// pie chart title
		pieRenderer.setChartTitleTextSize(dpToPx(18));

		if (legend) {
			pieRenderer.setShowLegend(true);
			pieRenderer.setFitLegend(true);

			// chart title
			if (statsType == 1) {
				pieRenderer.setChartTitle(lengthTitle);
			} else {
				pieRenderer.setChartTitle(durationTitle);
			}
		} else {
			// Without a legend the chart drops its axes and legend and has no title, which suits a
			// compact embedded view.
			pieRenderer.setShowAxes(false);
			pieRenderer.setFitLegend(false);

			// hide legend
			pieRenderer.setShowLegend(false);
		}

		// generate colors
		SimpleSeriesRenderer renderer;
		// This loop and the values loop below walk the same list in the same order, so the n-th
		// series renderer colors the n-th slice.
		for (UserStats.SportStats s : sportsStats) {
			renderer = new SimpleSeriesRenderer();
			// Colors are looked up by Mode.indexOf on the sport id. If the typed array has no
			// usable color at that index, the default 0 is used, which is fully transparent.
			renderer.setColor(modeColors.getColor(Mode.indexOf(s.id), 0));
			pieRenderer.addSeriesRenderer(renderer);
		}

		// generate values and labels
		for (UserStats.SportStats ss : sportsStats) {
			// Length labels show the value divided by 1000 with " km" appended, and the slice size
			// uses that same scaled value. Duration labels are formatted by DateUtils, while the
			// slice uses the raw duration.
			if (statsType == 1) {
				pieSeries.add(modeNames[Mode.indexOf(ss.id)] + " - " + ss.length / 1000L +
						" km", ss.length / 1000L);
			} else {
				pieSeries.add(modeNames[Mode.indexOf(ss.id)] + " - " +
						DateUtils.formatMillisDuration(ss.duration), ss.duration);
			}
		}

		return ChartFactory.getPieChartView(context, pieSeries, pieRenderer);
	}
}
