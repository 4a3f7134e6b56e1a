/*
 * Stand-in for AChartEngine's org.achartengine.chart.CubicLineChart (no registry here serves the library):
 * a line chart whose lines are smoothed with cubic curves; smoothness (0 = straight) sets how far each
 * control point reaches towards the neighbouring points. Written from this app's calls (TimeChart).
 */
package org.achartengine.chart;

import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CubicLineChart extends LineChart {
    private final float mSmoothness;

    public CubicLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness) {
        super(dataset, renderer);
        mSmoothness = smoothness;
    }

    @Override
    protected Path getLinePath(float[] p) {
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        int last = p.length - 2;
        for (int k = 0; k < last; k += 2) {
            int prev = Math.max(k - 2, 0);
            int next = Math.min(k + 4, last);
            path.cubicTo(p[k] + (p[k + 2] - p[prev]) * mSmoothness, p[k + 1] + (p[k + 3] - p[prev + 1]) * mSmoothness,
                    p[k + 2] - (p[next] - p[k]) * mSmoothness, p[k + 3] - (p[next + 1] - p[k + 1]) * mSmoothness,
                    p[k + 2], p[k + 3]);
        }
        return path;
    }
}
