/*
 * Stand-in for AChartEngine's org.achartengine.chart.XYChart (no registry here serves the library): draws
 * axes, labels, grid, titles, legend and every series of the dataset with its renderer (series i with
 * renderer i) as a line or as bars. Written from this app's calls and TimeChart's overrides.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class XYChart extends AbstractChart {
    private static final int Y_LABELS = 5;

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    public abstract String getChartType();

    /** How series i is drawn: LineChart.TYPE or BarChart.TYPE. */
    protected String getSeriesType(int index) {
        return getChartType();
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        int n = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
        paint.setAntiAlias(true);
        float ls = r.getLabelsTextSize();
        float ts = r.getAxisTitleTextSize();
        int[] m = r.getMargins();

        // range: what the renderer sets, the data's extent elsewhere
        double[] set = r.getInitialRange();
        double[] range = set.clone();
        boolean bars = false;
        for (int i = 0; i < n; i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            if (s.getItemCount() == 0) continue;
            double[] data = {s.getMinX(), s.getMaxX(), s.getMinY(), s.getMaxY()};
            for (int k = 0; k < 4; k++) {
                if (Double.isNaN(set[k])) {
                    range[k] = Double.isNaN(range[k]) ? data[k]
                            : k % 2 == 0 ? Math.min(range[k], data[k]) : Math.max(range[k], data[k]);
                }
            }
            bars |= BarChart.TYPE.equals(getSeriesType(i));
        }
        if (Double.isNaN(range[0]) || Double.isNaN(range[2])) return; // no points
        if (bars) { // room for the outer half bars
            range[0] -= 0.5;
            range[1] += 0.5;
        }
        for (int k = 0; k < 4; k += 2) {
            if (!(range[k + 1] > range[k])) {
                range[k] -= 1;
                range[k + 1] += 1;
            }
        }

        // legend at the bottom, then the X labels and title above it
        float bottom = y + height - m[2];
        if (r.isShowLegend() && n > 0) {
            String[] titles = new String[n];
            int[] colors = new int[n];
            for (int i = 0; i < n; i++) {
                titles[i] = mDataset.getSeriesAt(i).getTitle();
                colors[i] = r.getSeriesRendererAt(i).getColor();
            }
            bottom -= drawLegend(canvas, titles, colors, x + m[1], x + width - m[3], bottom,
                    r.getLegendTextSize(), paint);
        }
        paint.setTextSize(ts);
        paint.setColor(r.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        if (r.getXTitle() != null && !r.getXTitle().isEmpty()) {
            canvas.drawText(r.getXTitle(), x + m[1] + (width - m[1] - m[3]) / 2f, bottom - ts * 0.3f, paint);
            bottom -= ts * 1.4f;
        }
        bottom -= ls * 1.6f;

        List<Double> yLabels = getLabels(range[2], range[3], Y_LABELS);
        paint.setTextSize(ls);
        float yLabelWidth = 0;
        for (double v : yLabels) yLabelWidth = Math.max(yLabelWidth, paint.measureText(format(v)));
        float left = x + m[1] + yLabelWidth + ls / 2;
        if (r.getYTitle() != null && !r.getYTitle().isEmpty()) {
            paint.setTextSize(ts);
            drawText(canvas, r.getYTitle(), x + m[1] + ts, y + m[0] + (bottom - y - m[0]) / 2, paint, -90);
            left += ts * 1.4f;
        }
        float top = y + m[0];
        float right = x + width - m[3];
        if (right <= left || bottom <= top) return;
        double xPixelsPerUnit = (right - left) / (range[1] - range[0]);
        double yPixelsPerUnit = (bottom - top) / (range[3] - range[2]);

        // Y labels and grid
        paint.setTextSize(ls);
        paint.setTextAlign(r.getYLabelsAlign() == Paint.Align.LEFT ? Paint.Align.LEFT : Paint.Align.RIGHT);
        for (double v : yLabels) {
            float yl = (float) (bottom - yPixelsPerUnit * (v - range[2]));
            if (r.isShowLabels()) {
                paint.setColor(r.getLabelsColor());
                canvas.drawText(format(v), r.getYLabelsAlign() == Paint.Align.LEFT ? left + ls / 4 : left - ls / 4,
                        yl + ls / 3, paint);
            }
            if (r.isShowGridX()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(left, yl, right, yl, paint);
            }
        }
        // X labels and grid
        paint.setTextAlign(r.getXLabelsAlign());
        drawXLabels(getXLabels(range[0], range[1], r.getXLabels()), new Double[0], canvas, paint,
                (int) left, (int) top, (int) bottom, xPixelsPerUnit, range[0], range[1]);
        // axes
        paint.setColor(r.getLabelsColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // series, clipped to the plot
        float barWidth = (float) Math.max(1, xPixelsPerUnit / (1 + r.getBarSpacing()));
        float yAxis = (float) Math.min(bottom, bottom + yPixelsPerUnit * range[2]); // y = 0, or the bottom
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < n; i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            float[] points = new float[s.getItemCount() * 2];
            for (int k = 0; k < s.getItemCount(); k++) {
                points[2 * k] = (float) (left + xPixelsPerUnit * (s.getX(k) - range[0]));
                points[2 * k + 1] = (float) (bottom - yPixelsPerUnit * (s.getY(k) - range[2]));
            }
            drawSeries(canvas, paint, points, (XYSeriesRenderer) r.getSeriesRendererAt(i), yAxis,
                    getSeriesType(i), barWidth);
        }
        canvas.restore();
    }

    /** Draws one series' points (x0, y0, x1, y1 ...) as bars from yAxis or as a line, filled below if asked. */
    protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer renderer, float yAxis,
                              String type, float barWidth) {
        paint.setColor(renderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        if (BarChart.TYPE.equals(type)) {
            for (int k = 0; k < points.length; k += 2) {
                canvas.drawRect(points[k] - barWidth / 2, Math.min(points[k + 1], yAxis),
                        points[k] + barWidth / 2, Math.max(points[k + 1], yAxis), paint);
            }
            return;
        }
        if (points.length == 2) {
            canvas.drawCircle(points[0], points[1], Math.max(2, renderer.getLineWidth()), paint);
            return;
        }
        if (points.length == 0) return;
        Path line = getLinePath(points);
        if (renderer.isFillBelowLine()) {
            Path fill = new Path(line);
            fill.lineTo(points[points.length - 2], yAxis);
            fill.lineTo(points[0], yAxis);
            fill.close();
            paint.setColor(renderer.getFillBelowLineColor());
            canvas.drawPath(fill, paint);
        }
        paint.setColor(renderer.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(renderer.getLineWidth());
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
    }

    /** The line through the points: straight segments here. */
    protected Path getLinePath(float[] points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int k = 2; k < points.length; k += 2) path.lineTo(points[k], points[k + 1]);
        return path;
    }

    /** The X label values between start and end, about count of them. */
    protected List<Double> getXLabels(double start, double end, int count) {
        return getLabels(start, end, count);
    }

    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels, Canvas canvas, Paint paint, int left,
                               int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
        float ls = mRenderer.getLabelsTextSize();
        for (double v : xLabels) {
            float xl = (float) (left + xPixelsPerUnit * (v - minX));
            if (mRenderer.isShowLabels()) {
                paint.setColor(mRenderer.getXLabelsColor());
                canvas.drawLine(xl, bottom, xl, bottom + ls / 3, paint);
                drawText(canvas, format(v), xl, bottom + ls * 4 / 3, paint, mRenderer.getXLabelsAngle());
            }
            if (mRenderer.isShowGridY()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(xl, bottom, xl, top, paint);
            }
        }
        drawXTextLabels(xTextLabels, canvas, paint, true, left, top, bottom, xPixelsPerUnit, minX, maxX);
    }

    /**
     * Labels with text of their own at given X values. The app sets none, so TimeChart and this class
     * hand over an empty array and nothing is drawn.
     */
    protected void drawXTextLabels(Double[] xTextLabels, Canvas canvas, Paint paint, boolean showLabels, int left,
                                   int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
    }

    /** Round values (steps of 1, 2 or 5 times a power of ten) from start to end, about count of them. */
    private static List<Double> getLabels(double start, double end, int count) {
        List<Double> labels = new ArrayList<>();
        if (count <= 0 || !(end > start)) return labels;
        double raw = (end - start) / count;
        double step = Math.pow(10, Math.floor(Math.log10(raw)));
        for (int f : new int[] {1, 2, 5, 10}) {
            if (step * f >= raw) {
                step *= f;
                break;
            }
        }
        for (double v = Math.ceil(start / step) * step; v <= end + step / 1e6; v += step) {
            labels.add(Math.abs(v) < step / 1e6 ? 0 : v);
        }
        return labels;
    }

    private static String format(double v) {
        return new DecimalFormat("#.##").format(v);
    }
}
