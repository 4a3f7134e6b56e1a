/*
 * Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (no registry here serves the
 * library): the colour of one series or pie slice. Written from this app's calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

public class SimpleSeriesRenderer implements Serializable {
    private int mColor = Color.BLUE;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }
}
