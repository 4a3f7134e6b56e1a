/*
 * Stand-in for AChartEngine's org.achartengine.chart.AbstractChart (no registry here serves the library):
 * a chart that draws itself into a rectangle of a Canvas. Serializable, as the app hands charts to
 * GraphicalActivity in an Intent. Written from this app's calls.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;

public abstract class AbstractChart implements Serializable {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** Draws text at (x, y) turned by angle degrees about that point, in the paint's alignment. */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        canvas.save();
        canvas.rotate(angle, x, y);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    /**
     * Draws a colour square and title per entry, wrapping within [left, right] upwards from bottom.
     * Returns the height used.
     */
    protected float drawLegend(Canvas canvas, String[] titles, int[] colors, float left, float right,
                               float bottom, float textSize, Paint paint) {
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        float line = textSize * 1.4f;
        int lines = 1;
        float x = left;
        for (String title : titles) {
            float w = textSize * 1.5f + paint.measureText(title) + textSize;
            if (x > left && x + w > right) {
                x = left;
                lines++;
            }
            x += w;
        }
        float y = bottom - (lines - 1) * line - textSize * 0.3f;
        x = left;
        for (int i = 0; i < titles.length; i++) {
            float w = textSize * 1.5f + paint.measureText(titles[i]) + textSize;
            if (x > left && x + w > right) {
                x = left;
                y += line;
            }
            paint.setColor(colors[i]);
            canvas.drawRect(x, y - textSize * 0.8f, x + textSize * 0.8f, y, paint);
            paint.setColor(Color.GRAY);
            canvas.drawText(titles[i], x + textSize * 1.2f, y, paint);
            x += w;
        }
        return lines * line;
    }
}
