/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (no registry here serves the
 * library): one (x, y) point of a line. Written from this app's calls.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
