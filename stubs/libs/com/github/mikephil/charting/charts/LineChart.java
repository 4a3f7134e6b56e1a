/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (no registry here serves the
 * library): a View drawing the lines of its LineData scaled to fit, with Y labels at the sides, X labels
 * below and an optional legend, in the colours the caller sets. Written from this app's calls.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.util.List;

public class LineChart extends View {
    private final ComponentBase mXAxis = new ComponentBase();
    private final ComponentBase mAxisLeft = new ComponentBase();
    private final ComponentBase mAxisRight = new ComponentBase();
    private final ComponentBase mLegend = new ComponentBase();
    /** The app sets no description text, so there is none to draw. */
    private final ComponentBase mDescription = new ComponentBase();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    /** Share of each line drawn, from left; animateX runs it from 0 to 1. */
    private float mPhaseX = 1;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getXAxis() {
        return mXAxis;
    }

    public ComponentBase getAxisLeft() {
        return mAxisLeft;
    }

    public ComponentBase getAxisRight() {
        return mAxisRight;
    }

    public ComponentBase getLegend() {
        return mLegend;
    }

    public ComponentBase getDescription() {
        return mDescription;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /** Scales and labels are worked out from the data at each draw, so a redraw is all it takes. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            mPhaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0, maxY = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return; // no entries
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;

        float dp = getResources().getDisplayMetrics().density;
        float ts = 10 * dp;
        mPaint.setTextSize(ts);
        DecimalFormat format = new DecimalFormat("#.##");
        float labelWidth = Math.max(mPaint.measureText(format.format(maxY)), mPaint.measureText(format.format(minY))) + ts / 2;
        float left = getPaddingLeft() + (mAxisLeft.isDrawLabelsEnabled() ? labelWidth : ts / 2);
        float right = getWidth() - getPaddingRight() - (mAxisRight.isDrawLabelsEnabled() ? labelWidth : ts / 2);
        float top = getPaddingTop() + ts / 2;
        float legendTop = getHeight() - getPaddingBottom() - (mLegend.isEnabled() ? ts * 1.6f : 0);
        float bottom = legendTop - (mXAxis.isDrawLabelsEnabled() ? ts * 1.6f : 0);
        if (right <= left || bottom <= top) return;
        float sx = (right - left) / (maxX - minX), sy = (bottom - top) / (maxY - minY);

        for (float v : new float[] {minY, (minY + maxY) / 2, maxY}) {
            float y = bottom - (v - minY) * sy + ts / 3;
            drawLabel(canvas, mAxisLeft, format.format(v), left - ts / 4, y, Paint.Align.RIGHT);
            drawLabel(canvas, mAxisRight, format.format(v), right + ts / 4, y, Paint.Align.LEFT);
        }
        for (float v : new float[] {minX, (minX + maxX) / 2, maxX}) {
            drawLabel(canvas, mXAxis, format.format(v), left + (v - minX) * sx, bottom + ts * 1.3f, Paint.Align.CENTER);
        }

        float legendX = left;
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getEntries();
            int count = (int) Math.ceil(entries.size() * mPhaseX);
            if (count == 0) continue;
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                float x = left + (entries.get(i).getX() - minX) * sx, y = bottom - (entries.get(i).getY() - minY) * sy;
                if (i == 0) line.moveTo(x, y);
                else line.lineTo(x, y);
            }
            mPaint.setStyle(Paint.Style.FILL);
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(left + (entries.get(count - 1).getX() - minX) * sx, bottom);
                fill.lineTo(left + (entries.get(0).getX() - minX) * sx, bottom);
                fill.close();
                mPaint.setColor(set.getFillColor());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setColor(set.getColor());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp);
            canvas.drawPath(line, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                float x = left + (entries.get(i).getX() - minX) * sx, y = bottom - (entries.get(i).getY() - minY) * sy;
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, 3 * dp, mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    mPaint.setColor(set.getColor());
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(format.format(entries.get(i).getY()), x, y - ts / 2, mPaint);
                }
            }
            if (mLegend.isEnabled()) {
                mPaint.setColor(set.getColor());
                canvas.drawRect(legendX, legendTop + ts * 0.4f, legendX + ts, legendTop + ts * 1.4f, mPaint);
                mPaint.setColor(mLegend.getTextColor());
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel(), legendX + ts * 1.4f, legendTop + ts * 1.3f, mPaint);
                legendX += ts * 3 + mPaint.measureText(set.getLabel());
            }
        }
    }

    private void drawLabel(Canvas canvas, ComponentBase part, String text, float x, float y, Paint.Align align) {
        if (!part.isDrawLabelsEnabled()) return;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(part.getTextColor());
        mPaint.setTextAlign(align);
        canvas.drawText(text, x, y, mPaint);
    }
}
