/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData (no registry here serves the
 * library): the lines a LineChart draws. Written from this app's calls.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> mDataSets;

    public LineData(LineDataSet... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    public void addDataSet(LineDataSet dataSet) {
        mDataSets.add(dataSet);
    }

    public void clearValues() {
        mDataSets.clear();
    }

    public void removeDataSet(int index) {
        if (index < mDataSets.size()) mDataSets.remove(index);
    }
}
