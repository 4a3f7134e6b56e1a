/*
 * Stand-in for AChartEngine's org.achartengine.tools.FitZoom (no registry here serves the library): sets an
 * XY chart's shown range so that it holds all of its data. X spans the data; Y keeps a lower bound the
 * caller set below the data and otherwise starts at 0 (or the data's minimum, when negative). Written from
 * this app's calls.
 */
package org.achartengine.tools;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class FitZoom {
    private final AbstractChart mChart;

    public FitZoom(AbstractChart chart) {
        mChart = chart;
    }

    public void apply() {
        if (!(mChart instanceof XYChart)) return;
        XYMultipleSeriesDataset dataset = ((XYChart) mChart).getDataset();
        XYMultipleSeriesRenderer renderer = ((XYChart) mChart).getRenderer();
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            if (s.getItemCount() == 0) continue;
            data[0] = Math.min(data[0], s.getMinX());
            data[1] = Math.max(data[1], s.getMaxX());
            data[2] = Math.min(data[2], s.getMinY());
            data[3] = Math.max(data[3], s.getMaxY());
        }
        if (data[0] > data[1]) return; // no points
        double yMin = renderer.getYAxisMin();
        data[2] = Double.isNaN(yMin) ? Math.min(0, data[2]) : Math.min(yMin, data[2]);
        renderer.setInitialRange(data);
    }
}
