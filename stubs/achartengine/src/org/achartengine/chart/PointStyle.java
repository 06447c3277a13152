// Stand-in for AChartEngine's PointStyle (the library is not served): how a series marks its points.
package org.achartengine.chart;

public enum PointStyle {
    /**
     * Only POINT; AChartEngine also has X, CIRCLE, TRIANGLE, SQUARE, DIAMOND.
     */
    POINT
}
