/*
 * Stand-in for AChartEngine's org.achartengine.renderer.DefaultRenderer (no registry here serves the
 * library): the settings of a chart and its series renderers, in series order. Written from this app's
 * calls. There are no pan/zoom gestures here; those flags are kept for whoever reads them.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer implements Serializable {
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();
    private float mStartAngle;
    private boolean mShowLabels = true;
    private boolean mShowLegend = true;
    private boolean mShowGrid;
    private boolean mInScroll;
    private boolean mPanEnabled = true;
    private boolean mZoomEnabled = true;
    private boolean mClickEnabled;
    private float mChartTitleTextSize = 24;
    private float mAxisTitleTextSize = 20;
    private float mLegendTextSize = 20;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    /** Where a pie's first slice starts, in degrees clockwise from 3 o'clock. */
    public float getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(float angle) {
        mStartAngle = angle;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    /** Grid lines at the X and Y labels. */
    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public boolean isShowGridX() {
        return mShowGrid;
    }

    public boolean isShowGridY() {
        return mShowGrid;
    }

    public boolean isInScroll() {
        return mInScroll;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }

    public boolean isPanEnabled() {
        return mPanEnabled;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public boolean isClickEnabled() {
        return mClickEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    /** The legend always wraps to fit the chart's width here. */
    public void setFitLegend(boolean fit) {
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    /** Axis and slice labels take the legend's size (the app sets no size of their own). */
    public float getLabelsTextSize() {
        return mLegendTextSize;
    }

    /** Mid grey, readable on light and dark screens. */
    public int getLabelsColor() {
        return Color.GRAY;
    }
}
