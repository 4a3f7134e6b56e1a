/*
 * Stand-in for AChartEngine's org.achartengine.chart.LineChart (no registry here serves the library): an
 * XY chart whose series are lines. Written from this app's calls.
 */
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class LineChart extends XYChart {
    public static final String TYPE = "Line";

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public String getChartType() {
        return TYPE;
    }
}
