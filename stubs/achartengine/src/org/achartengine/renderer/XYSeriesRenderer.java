// Stand-in for AChartEngine's XYSeriesRenderer (the library is not served): how one line series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle = PointStyle.POINT;
    private float lineWidth = 1f;
    private final List<FillOutsideLine> fills = new ArrayList<FillOutsideLine>();

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return fills.toArray(new FillOutsideLine[0]);
    }

    /** A colour filled between the line and the chart's edge. */
    public static class FillOutsideLine {
        /**
         * Only BOUNDS_ALL is defined here; AChartEngine's enum also has other fill types, such as
         * BELOW and ABOVE.
         */
        public enum Type {
            /** Fills from the line down to the bottom of the chart, all along it. */
            BOUNDS_ALL
        }

        private final Type type;
        private int color;

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
