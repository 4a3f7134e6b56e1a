/*
 * Stand-in for AChartEngine's org.achartengine.model.XYSeries (no registry here serves the library):
 * a titled list of (x, y) points. Written from this app's calls; only what they use.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYSeries implements Serializable {
    private final String mTitle;
    private final List<double[]> mPoints = new ArrayList<>();
    private double mMinX = Double.MAX_VALUE, mMaxX = -Double.MAX_VALUE, mMinY = Double.MAX_VALUE, mMaxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        mTitle = title;
    }

    public void add(double x, double y) {
        mPoints.add(new double[] {x, y});
        mMinX = Math.min(mMinX, x);
        mMaxX = Math.max(mMaxX, x);
        mMinY = Math.min(mMinY, y);
        mMaxY = Math.max(mMaxY, y);
    }

    public String getTitle() {
        return mTitle;
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }

    public double getMinX() {
        return mMinX;
    }

    public double getMaxX() {
        return mMaxX;
    }

    public double getMinY() {
        return mMinY;
    }

    public double getMaxY() {
        return mMaxY;
    }
}
