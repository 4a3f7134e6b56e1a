/*
 * Stand-in for AChartEngine's org.achartengine.GraphicalView (no registry here serves the library): a View
 * that draws its chart over its whole area (less padding). Written from this app's calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {
    private final AbstractChart mChart;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        mChart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mChart.draw(canvas, getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), new Paint(Paint.ANTI_ALIAS_FLAG));
    }
}
