/*
 * Stand-in for AChartEngine's org.achartengine.chart.BarChart (no registry here serves the library): the
 * app names only its type, for series that CombinedXYChart draws as bars. Written from this app's calls.
 */
package org.achartengine.chart;

public final class BarChart {
    public static final String TYPE = "Bar";

    private BarChart() {
    }
}
