/*
 * Stand-in for MPAndroidChart's chart parts (X axis, left/right Y axis, legend, description) in
 * com.github.mikephil.charting.components (no registry here serves the library): whether a part is drawn,
 * its labels, and its text colour. Written from this app's calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class ComponentBase {
    private boolean mEnabled = true;
    private boolean mDrawLabels = true;
    private int mTextColor = Color.GRAY;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mEnabled && mDrawLabels;
    }

    public void setDrawLabels(boolean draw) {
        mDrawLabels = draw;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }
}
