/*
 * Runs on the UI thread after TrackChartFragment posts it, and turns the fragment's loaded track
 * and chart builder into a line chart view inside the fragment's chart container.
 */
package app.track.ui;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtania.android.R;
import com.obtania.android.track.TrackPoint;

import app.chart.AltitudeChart;

import java.util.List;

import org.achartengine.ChartFactory;

public class ChartRenderer implements Runnable {
    public final TrackChartFragment fragment;

    public ChartRenderer(TrackChartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The fragment's fields are read when this runs, so it sees the values the load callback
        // stored just before posting.
        List<TrackPoint> points = fragment.track == null ? null : fragment.track.points;
        // A missing track, or a missing or empty point list, shows a toast and finishes the
        // activity; no chart is added.
        if (points == null || points.size() <= 0) {
            Toast.makeText(fragment.getActivity(),
                    fragment.getString(R.string.track_map_chart_viewer_empty_track),
                    Toast.LENGTH_SHORT).show();
            fragment.getActivity().finish();
            return;
        }

        if (fragment.track != null) {
            AltitudeChart chartBuilder = fragment.chartBuilder;
            if (chartBuilder != null) {
                LinearLayout chartContainer = fragment.chartContainer;
                FragmentActivity activity = fragment.getActivity();

                // build the line chart view and add it into layout
                chartBuilder.setupChart();
                Log.d(AltitudeChart.class.getName(), "getChart() with dataset " + chartBuilder.dataset + " and renderer "
                        + chartBuilder.renderer);
                // The view is kept on the builder as well as added to the container.
                chartBuilder.chartView = ChartFactory.getLineChartView(activity, chartBuilder.dataset,
                        chartBuilder.renderer);
                chartContainer.addView(chartBuilder.chartView);
            } else {
                // A null builder only logs a warning; the container stays empty and the activity
                // stays open.
                Log.w(TrackChartFragment.TAG, "chartFactory is null");
            }
        }
    }
}
