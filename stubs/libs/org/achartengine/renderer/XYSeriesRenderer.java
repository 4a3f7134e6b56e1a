/*
 * Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (no registry here serves the
 * library): how one XY series is drawn. Written from this app's calls.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private boolean mFillBelowLine;
    private int mFillBelowLineColor;
    private float mLineWidth = 1;

    public boolean isFillBelowLine() {
        return mFillBelowLine;
    }

    public void setFillBelowLine(boolean fill) {
        mFillBelowLine = fill;
    }

    public int getFillBelowLineColor() {
        return mFillBelowLineColor;
    }

    public void setFillBelowLineColor(int color) {
        mFillBelowLineColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    // This stand-in draws neither point markers nor the values beside them (nothing turns them on),
    // so these three settings have nothing to change.
    public void setFillPoints(boolean fill) {
    }

    public void setChartValuesTextAlign(Paint.Align align) {
    }

    public void setChartValuesTextSize(float size) {
    }
}
