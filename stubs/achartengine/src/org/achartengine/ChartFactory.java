// Stand-in for AChartEngine's ChartFactory (the library is not served): makes the chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {
    private ChartFactory() {
    }

    /**
     * No check that dataset and renderer match, unlike AChartEngine, which throws
     * IllegalArgumentException.
     */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset,
            DefaultRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
