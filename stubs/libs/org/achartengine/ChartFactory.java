/*
 * Stand-in for AChartEngine's org.achartengine.ChartFactory (no registry here serves the library): makes
 * the view of a pie chart, slice i in the colour of series renderer i, starting at the renderer's start
 * angle, with slice labels and a legend where the renderer shows them. Written from this app's calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {
    private ChartFactory() {
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        return new GraphicalView(context, new PieChart(dataset, renderer));
    }

    private static final class PieChart extends AbstractChart {
        private final CategorySeries mDataset;
        private final DefaultRenderer mRenderer;

        PieChart(CategorySeries dataset, DefaultRenderer renderer) {
            mDataset = dataset;
            mRenderer = renderer;
        }

        @Override
        public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
            int n = Math.min(mDataset.getItemCount(), mRenderer.getSeriesRendererCount());
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            if (mRenderer.isShowLegend() && n > 0) {
                String[] titles = new String[n];
                int[] colors = new int[n];
                for (int i = 0; i < n; i++) {
                    titles[i] = mDataset.getCategory(i);
                    colors[i] = mRenderer.getSeriesRendererAt(i).getColor();
                }
                height -= drawLegend(canvas, titles, colors, x, x + width, y + height, mRenderer.getLegendTextSize(), paint);
            }
            double total = 0;
            for (int i = 0; i < n; i++) total += mDataset.getValue(i);
            if (total <= 0) return;
            boolean labels = mRenderer.isShowLabels();
            float radius = Math.min(width, height) * (labels ? 0.3f : 0.45f);
            float cx = x + width / 2f, cy = y + height / 2f;
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float ls = mRenderer.getLabelsTextSize();
            paint.setTextSize(ls);
            float angle = mRenderer.getStartAngle();
            for (int i = 0; i < n; i++) {
                float sweep = (float) (mDataset.getValue(i) / total * 360);
                paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
                canvas.drawArc(oval, angle, sweep, true, paint);
                if (labels && sweep > 0) {
                    double mid = Math.toRadians(angle + sweep / 2);
                    float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
                    float lx = cx + cos * (radius + ls), ly = cy + sin * (radius + ls);
                    paint.setColor(mRenderer.getLabelsColor());
                    canvas.drawLine(cx + cos * radius, cy + sin * radius, lx, ly, paint);
                    paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(mDataset.getCategory(i), lx + (cos >= 0 ? ls / 4 : -ls / 4), ly + ls / 3, paint);
                }
                angle += sweep;
            }
        }
    }
}
