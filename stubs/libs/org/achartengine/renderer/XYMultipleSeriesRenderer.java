/*
 * Stand-in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (no registry here serves
 * the library): the axes, titles, labels, range and margins of an XY chart. Written from this app's calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private String mXTitle = "";
    private String mYTitle = "";
    private int mXLabels = 5;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    /** minX, maxX, minY, maxY shown; NaN where the data decides. */
    private final double[] mRange = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    private double[] mPanLimits;
    private double mBarSpacing;
    /** top, left, bottom, right */
    private int[] mMargins = {20, 30, 10, 20};

    public String getXTitle() {
        return mXTitle;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getYTitle() {
        return mYTitle;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    /** About how many X labels to draw; none when 0 or less. */
    public int getXLabels() {
        return mXLabels;
    }

    public void setXLabels(int count) {
        mXLabels = count;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public float getXLabelsAngle() {
        return 0;
    }

    public int getXLabelsColor() {
        return getLabelsColor();
    }

    public int getGridColor() {
        return Color.argb(0x60, 0x80, 0x80, 0x80);
    }

    /** The range shown: {minX, maxX, minY, maxY}, NaN where unset. */
    public double[] getInitialRange() {
        return mRange.clone();
    }

    public void setInitialRange(double[] range) {
        System.arraycopy(range, 0, mRange, 0, 4);
    }

    public double getYAxisMin() {
        return mRange[2];
    }

    public void setYAxisMin(double min) {
        mRange[2] = min;
    }

    /** Kept for panning, which this stand-in has no gestures for. */
    public double[] getPanLimits() {
        return mPanLimits;
    }

    public void setPanLimits(double[] limits) {
        mPanLimits = limits;
    }

    public void setPanEnabled(boolean x, boolean y) {
        setPanEnabled(x || y);
    }

    public void setZoomEnabled(boolean x, boolean y) {
        setZoomEnabled(x || y);
    }

    /** No zoom buttons are drawn here. */
    public void setZoomButtonsVisible(boolean visible) {
    }

    /** Gap between bars as a fraction of the bar width. */
    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }
}
