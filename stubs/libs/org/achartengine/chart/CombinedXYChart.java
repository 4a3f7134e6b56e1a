/*
 * Stand-in for AChartEngine's org.achartengine.chart.CombinedXYChart (no registry here serves the
 * library): an XY chart drawing series i as types[i] (LineChart.TYPE or BarChart.TYPE). Written from
 * this app's calls.
 */
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CombinedXYChart extends XYChart {
    private final String[] mTypes;

    public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        super(dataset, renderer);
        mTypes = types;
    }

    @Override
    protected String getSeriesType(int index) {
        return mTypes[index];
    }

    @Override
    public String getChartType() {
        return "Combined";
    }
}
