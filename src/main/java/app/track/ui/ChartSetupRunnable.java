/*
 * Attaches the chart for a TrainingChartFragment once its loader has finished, reading and writing
 * the fragment's lap, training, chartFactory and chartLayout fields directly.
 * TrainingChartFragment posts it to its own view, so it runs on the UI thread. A set lap gets a
 * new single-lap LapChart. Otherwise the chartFactory the loader built for the whole training is
 * used. An empty lap or training shows a short toast and closes the activity.
 */
package app.track.ui;

import android.util.Log;
import android.widget.Toast;

import com.obtania.android.R;
import com.obtania.android.track.TrainingLap;

import app.chart.LapChart;

import java.util.ArrayList;
import java.util.List;

public class ChartSetupRunnable implements Runnable {
    public final TrainingChartFragment chartFragment;
    public ChartSetupRunnable(TrainingChartFragment chart) { chartFragment = chart; }

    @Override
    public void run() {
        // A lap from the fragment arguments takes precedence over the loaded training.
        if (chartFragment.lap != null) {
            if (null != chartFragment.lap.points && !chartFragment.lap.points.isEmpty()) {
                List<TrainingLap> laps = new ArrayList<TrainingLap>();
                laps.add(chartFragment.lap);
                // Replaces the chartFactory the loader prepared for the whole training with one
                // built from this lap alone.
                chartFragment.chartFactory = new LapChart(chartFragment.getActivity(), laps);
                if (null != chartFragment.chartFactory)
                    chartFragment.chartLayout.addView( chartFragment.chartFactory.getChartView(chartFragment.getActivity()) );
                else Log.w(TrainingChartFragment.TAG, "chartFactory is null");

            } else {
                Toast.makeText(chartFragment.getActivity(), chartFragment.getString(R.string.training_chart_activity_empty_lap), Toast.LENGTH_SHORT).show();
                chartFragment.getActivity().finish();
            }
        } else {
            // The check covers both a null and an empty lap list after loading.
            if (chartFragment.training.laps != null && chartFragment.training.laps.size() > 0) {
                if (null != chartFragment.chartFactory)
                    chartFragment.chartLayout.addView( chartFragment.chartFactory.getChartView(chartFragment.getActivity()) );
                else Log.w(TrainingChartFragment.TAG, "chartFactory is null");
            } else {
                Toast.makeText(chartFragment.getActivity(), chartFragment.getString(R.string.training_chart_activity_empty_training), Toast.LENGTH_SHORT).show();
                chartFragment.getActivity().finish();
            }
        }
    }
}
