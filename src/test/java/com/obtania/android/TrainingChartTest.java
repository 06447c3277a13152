/*
 * Opens the training chart screen for a stored training, once whole and once with one lap passed
 * as "trainingLap". It then compares the altitude and speed series the chart built against
 * expected values rounded to one decimal.
 */
package com.obtania.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import app.chart.LapChart;
import com.obtania.android.track.Training;
import java.util.*;
import org.achartengine.model.XYSeries;
import org.junit.Test;

public class TrainingChartTest extends TrainingScreenTest {
	@Test
	public void chartsTheTrainingAndOneLapAlone() throws Exception {
		Training stored = stored("Ride", "20260601080000", 2);
		Intent intent = new Intent(app, TrainingChartActivity.class).putExtra("training", listed(stored));
		// Laps follow each other on the distance axis; a lap's first point repeats the last one's distance
		LapChart chart = start(intent);
		// The whole training shows five points, three from the first lap and two from the second,
		// while the second lap alone shows all three, from 210 m.
		assertEquals(Arrays.asList(110.0, 120.0, 130.0, 220.0, 230.0), values(chart.altitudeSeries));
		assertEquals(Arrays.asList(5.4, 7.2, 9.0, 10.8, 12.6), values(chart.speedSeries));

		LapChart lapChart = start(intent.putExtra("trainingLap", stored.laps.get(1)));
		assertEquals(Arrays.asList(210.0, 220.0, 230.0), values(lapChart.altitudeSeries));
		assertEquals(Arrays.asList(9.0, 10.8, 12.6), values(lapChart.speedSeries));
	}

	static LapChart start(Intent intent) throws InterruptedException {
		TrainingChartActivity activity = start(TrainingChartActivity.class, intent);
		// The chart's view being added to chartLayout marks the chart as built.
		ServerTest.await(() -> activity.chartFragment.chartLayout.getChildCount() == 1);
		return activity.chartFragment.chartFactory;
	}

	static List<Double> values(XYSeries series) {
		List<Double> values = new ArrayList<>();
		// Rounds each value to one decimal so float noise cannot fail the comparison, e.g. 5.3999
		// becomes 54 tenths, then 5.4.
		for (int i = 0; i < series.getItemCount(); i++)
			values.add(Math.round(series.getY(i) * 10) / 10.0);
		return values;
	}
}
