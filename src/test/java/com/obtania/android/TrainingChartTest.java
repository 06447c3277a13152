package com.obtania.android;

import static com.obtania.android.TrainingFixtures.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.obtania.android.track.Training;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chart.LapChart;
import app.local.storage.LocalDatabase;

@RunWith(RobolectricTestRunner.class)
public class TrainingChartTest {

    @Test
    public void chartsTheTrainingAndOneLapAlone() throws Exception {
        MainApp app = TrainingFixtures.loggedInApp();
        Training stored = TrainingFixtures.stored("Ride", "20260601080000", 2);
        Training listed = LocalDatabase.getInstance(app).getTraining(stored.uuid, true, false);

        // Laps follow each other on the distance axis; a lap's first point repeats the last one's distance
        LapChart chart = start(new Intent(app, TrainingChartActivity.class).putExtra("training", listed));
        assertEquals(Arrays.asList(110.0, 120.0, 130.0, 220.0, 230.0), values(chart.altitudeSeries));
        assertEquals(Arrays.asList(5.4, 7.2, 9.0, 10.8, 12.6), values(chart.speedSeries));

        LapChart lapChart = start(new Intent(app, TrainingChartActivity.class)
                .putExtra("training", listed)
                .putExtra("trainingLap", stored.laps.get(1)));
        assertEquals(Arrays.asList(210.0, 220.0, 230.0), values(lapChart.altitudeSeries));
        assertEquals(Arrays.asList(9.0, 10.8, 12.6), values(lapChart.speedSeries));
    }

    private static LapChart start(Intent intent) throws InterruptedException {
        final TrainingChartActivity activity = Robolectric.buildActivity(TrainingChartActivity.class, intent).setup().get();
        idleUntil(() -> activity.chartFragment.chartLayout.getChildCount() > 0);
        assertEquals(1, activity.chartFragment.chartLayout.getChildCount());
        return activity.chartFragment.chartFactory;
    }

    private static List<Double> values(XYSeries series) {
        List<Double> values = new ArrayList<Double>();
        for (int i = 0; i < series.getItemCount(); i++) {
            values.add(Math.round(series.getY(i) * 10) / 10.0);
        }
        return values;
    }
}
