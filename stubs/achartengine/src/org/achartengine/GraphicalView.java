// Stand-in for AChartEngine's GraphicalView (the library is not served): a view drawing x/y series as plain lines, or a category series as pie slices.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.Arrays;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Unlike AChartEngine's view, draws no axes, grid, labels, legend or point markers, and has no
 * zoom or pan.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final CategorySeries categories;
    private final DefaultRenderer renderer;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.categories = null;
        this.renderer = renderer;
    }

    GraphicalView(Context context, CategorySeries categories, DefaultRenderer renderer) {
        super(context);
        this.dataset = null;
        this.categories = categories;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(renderer.isAntialiasing());
        if (dataset != null) {
            drawLines(canvas, paint);
        } else {
            drawPie(canvas, paint);
        }
    }

    /** Each series is scaled on the x range of all series and the y range of its own scale. */
    private void drawLines(Canvas canvas, Paint paint) {
        int[] margins = renderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2];
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(((XYMultipleSeriesRenderer) renderer).getMarginsColor());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (right <= left || bottom <= top) {
            return;
        }

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        int scales = 0;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            if (s.getItemCount() > 0) {
                minX = Math.min(minX, s.getMinX());
                maxX = Math.max(maxX, s.getMaxX());
            }
            scales = Math.max(scales, s.getScaleNumber() + 1);
        }
        double[] minY = new double[scales];
        double[] maxY = new double[scales];
        Arrays.fill(minY, Double.MAX_VALUE);
        Arrays.fill(maxY, -Double.MAX_VALUE);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            if (s.getItemCount() > 0) {
                minY[s.getScaleNumber()] = Math.min(minY[s.getScaleNumber()], s.getMinY());
                maxY[s.getScaleNumber()] = Math.max(maxY[s.getScaleNumber()], s.getMaxY());
            }
        }

        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            // A series without a renderer at its index is skipped here, not reported.
            if (s.getItemCount() == 0 || i >= renderer.getSeriesRendererCount()) {
                continue;
            }
            XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            int scale = s.getScaleNumber();
            double spanX = Math.max(maxX - minX, 1e-9);
            double spanY = Math.max(maxY[scale] - minY[scale], 1e-9);
            Path line = new Path();
            float firstX = 0, lastX = 0;
            for (int k = 0; k < s.getItemCount(); k++) {
                float x = (float) (left + (s.getX(k) - minX) / spanX * (right - left));
                float y = (float) (bottom - (s.getY(k) - minY[scale]) / spanY * (bottom - top));
                if (k == 0) {
                    line.moveTo(x, y);
                    firstX = x;
                } else {
                    line.lineTo(x, y);
                }
                lastX = x;
            }
            for (XYSeriesRenderer.FillOutsideLine fill : r.getFillOutsideLine()) {
                Path area = new Path(line);
                area.lineTo(lastX, bottom);
                area.lineTo(firstX, bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r.getLineWidth());
            paint.setColor(r.getColor());
            canvas.drawPath(line, paint);
        }
    }

    /** One slice per value, sized by its share of the total, coloured by the renderer at its index. */
    private void drawPie(Canvas canvas, Paint paint) {
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        float titleHeight = 0;
        String title = renderer.getChartTitle();
        if (title != null && title.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getLabelsColor());
            paint.setTextSize(renderer.getChartTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            titleHeight = renderer.getChartTitleTextSize() * 1.5f;
            canvas.drawText(title, getWidth() / 2f, renderer.getChartTitleTextSize(), paint);
        }
        double total = 0;
        for (int i = 0; i < categories.getItemCount(); i++) {
            total += categories.getValue(i);
        }
        float size = Math.min(getWidth(), getHeight() - titleHeight) * 0.9f;
        if (total <= 0 || size <= 0 || renderer.getSeriesRendererCount() == 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = titleHeight + (getHeight() - titleHeight) / 2f;
        RectF oval = new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        paint.setStyle(Paint.Style.FILL);
        float start = 0;
        for (int i = 0; i < categories.getItemCount(); i++) {
            // Slices start at angle 0 and carry no labels, whereas AChartEngine's pie labels each
            // slice with its category.
            float sweep = (float) (categories.getValue(i) / total * 360.0);
            SimpleSeriesRenderer r = renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount());
            paint.setColor(r.getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
