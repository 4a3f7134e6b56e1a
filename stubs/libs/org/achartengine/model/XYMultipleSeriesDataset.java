/*
 * Stand-in for AChartEngine's org.achartengine.model.XYMultipleSeriesDataset (no registry here serves the
 * library): the series of one XY chart, in the order they were added. Written from this app's calls.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {
    private final List<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
