/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet (no registry here serves the
 * library): one line, drawn from the caller's own entry list (so clearing that list empties the line),
 * with its colours and what to draw. Written from this app's calls.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.CYAN;
    private int mCircleColor = Color.CYAN;
    private int mFillColor = Color.CYAN;
    private boolean mDrawFilled;
    private boolean mDrawValues = true;
    private boolean mDrawCircles = true;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public void addEntry(Entry entry) {
        mEntries.add(entry);
    }

    public void clear() {
        mEntries.clear();
    }

    public void removeFirst() {
        if (!mEntries.isEmpty()) mEntries.remove(0);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setDrawValues(boolean draw) {
        mDrawValues = draw;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setDrawCircles(boolean draw) {
        mDrawCircles = draw;
    }

    /** Entries here carry no icons, so there are none to draw. */
    public void setDrawIcons(boolean draw) {
    }
}
