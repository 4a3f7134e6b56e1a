package uk.co.talridor.rantcell.freeapppro.common;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.achartengine.chart.CubicLineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TimeChart extends CubicLineChart {
    /** The constant to identify this chart type. */
    public static final String TYPE = "Time";
    /** One hour in milliseconds. */
    public static final long HOUR = 3600 * 1000;
    public static final long DAY = 24 * HOUR;
    /** The time from which the X labels are aligned. */
    private Double mStartPoint;

    private static final long serialVersionUID = -5905257953773162011L;

    /**
     * Builds a new time chart instance.
     *
     * @param dataset the multiple series dataset
     * @param renderer the multiple series renderer
     */
    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float xy) {
        super(dataset, renderer, xy);
    }

    /**
     * The graphical representation of the labels on the X axis.
     *
     * @param xLabels the X labels values
     * @param xTextLabels the X text labels values
     * @param canvas the canvas to paint to
     * @param paint the paint to be used for drawing
     * @param left the left value of the labels area
     * @param top the top value of the labels area
     * @param bottom the bottom value of the labels area
     * @param xPixelsPerUnit the amount of pixels per one unit in the chart labels
     * @param minX the minimum value on the X axis in the chart
     * @param maxX the maximum value on the X axis in the chart
     */
    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels, Canvas canvas, Paint paint, int left, int top,
                               int bottom, double xPixelsPerUnit, double minX, double maxX) {
        int length = xLabels.size();
        if (length > 0) {
            boolean showLabels = this.mRenderer.isShowLabels();
            boolean showGridY = this.mRenderer.isShowGridY();
            DateFormat format = getDateFormat(xLabels.get(0), xLabels.get(length - 1));
            for (int i = 0; i < length; i++) {
                long label = Math.round(xLabels.get(i));
                float xLabel = (float) (left + xPixelsPerUnit * (label - minX));
                if (showLabels) {
                    paint.setColor(this.mRenderer.getXLabelsColor());
                    canvas.drawLine(xLabel, bottom, xLabel, bottom + this.mRenderer.getLabelsTextSize() / 3, paint);
                    drawText(canvas, format.format(new Date(label)), xLabel, bottom + this.mRenderer.getLabelsTextSize() * 4 / 3, paint,
                            this.mRenderer.getXLabelsAngle());
                }
                if (showGridY) {
                    paint.setColor(this.mRenderer.getGridColor());
                    canvas.drawLine(xLabel, bottom, xLabel, top, paint);
                }
            }
        }
        drawXTextLabels(xTextLabels, canvas, paint, true, left, top, bottom, xPixelsPerUnit, minX, maxX);
    }

    /**
     * Returns the date format pattern to be used, based on the date range.
     *
     * @param start the start date in milliseconds
     * @param end the end date in milliseconds
     * @return the date format
     */
    private DateFormat getDateFormat(double start, double end) {
        DateFormat format = new SimpleDateFormat(end - start >= 60 * 60 * 1000 ? "H:mm" : "mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns the date labels (X label values).
     *
     * @param start the first time the chart is using
     * @param end the last time the chart is using
     * @param count the number of labels on the X axis in that interval
     * @return the list of X labels
     */
    protected List<Double> getXLabels(double start, double end, int count) {
        if (this.mStartPoint == null) {
            // initialize on first call
            this.mStartPoint = start - start % DAY + DAY + new Date(Math.round(start)).getTimezoneOffset() * 60 * 1000;
        }

        if (count > 25) {
            count = 25;
        }

        double range = end - start;
        double divisionRatio = range / count;
        double length = DAY; // one day
        if (divisionRatio <= DAY) {
            while (divisionRatio < length / 2) {
                length = length / 2;
            }
        } else {
            while (divisionRatio > length) {
                length = length * 2;
            }
        }

        // initial starting point
        double minI = (this.mStartPoint - Math.floor((this.mStartPoint - start) / length) * length);
        List<Double> xLabels = new ArrayList<Double>();
        for (int i = 0; (minI + i * length) < end; i++) {
            if (i > count) {
                // limit the number of labels
                break;
            }

            xLabels.add(minI + i * length);
        }

        return xLabels;
    }

    /**
     * The chart type identifier.
     *
     * @return the chart type
     */
    public String getChartType() {
        return TYPE;
    }
}
