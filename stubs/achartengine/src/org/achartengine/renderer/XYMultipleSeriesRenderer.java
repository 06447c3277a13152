// Stand-in for AChartEngine's XYMultipleSeriesRenderer (the library is not served): x/y chart settings, with one y axis per scale.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

/**
 * Sizes each per-scale y array from scaleNumber and fills it with defaults, so a scale index
 * outside 0 to scaleNumber−1 throws ArrayIndexOutOfBoundsException. Only the margins colour has a
 * getter here.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private int marginsColor = Color.TRANSPARENT;
    private float axisTitleTextSize = 12;
    private float pointSize = 3;
    private String xTitle = "";
    private Align xLabelsAlign = Align.CENTER;
    private int xLabelsColor = Color.LTGRAY;
    private final String[] yTitles;
    private final Align[] yAxisAligns;
    private final Align[] yLabelsAligns;
    private final int[] yLabelsColors;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        yTitles = new String[scaleNumber];
        yAxisAligns = new Align[scaleNumber];
        yLabelsAligns = new Align[scaleNumber];
        yLabelsColors = new int[scaleNumber];
        for (int i = 0; i < scaleNumber; i++) {
            yTitles[i] = "";
            yAxisAligns[i] = Align.LEFT;
            yLabelsAligns[i] = Align.CENTER;
            yLabelsColors[i] = Color.LTGRAY;
        }
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setXLabelsAlign(Align align) {
        xLabelsAlign = align;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public void setYTitle(String title, int scale) {
        yTitles[scale] = title;
    }

    public void setYAxisAlign(Align align, int scale) {
        yAxisAligns[scale] = align;
    }

    public void setYLabelsAlign(Align align, int scale) {
        yLabelsAligns[scale] = align;
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColors[scale] = color;
    }
}
