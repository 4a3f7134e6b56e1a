package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.util.Locale

import org.achartengine.ChartFactory
import org.achartengine.chart.LineChart
import org.achartengine.model.CategorySeries
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.model.XYSeries
import org.achartengine.renderer.DefaultRenderer
import org.achartengine.renderer.SimpleSeriesRenderer
import org.achartengine.renderer.XYMultipleSeriesRenderer
import org.achartengine.renderer.XYSeriesRenderer
import org.achartengine.tools.FitZoom

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils

// This file shows one part of the ResultsData class. It builds the stream test pie charts and
// legend view, the per-iteration series for streaming metrics, and the speed and HTTP speed
// time charts. The members below are declared in other parts of the class and used here:
//   private fun getAverageSeries(avgBps: Long, startTime: Long, duration: Long, isDownload: Boolean, isCombined: Boolean): XYSeries
//   private fun getHttpAverageSeries(avgBps: Long, startTime: Long, duration: Long, isDownload: Boolean, isCombined: Boolean): XYSeries
//   private fun getTimeThroughputSeries(iteration: Database.SpeedTestResult.FtpResult.SpeedTestIteration, titleRes: Int, isCombined: Boolean): XYSeries
//   private fun getTimeHttpThroughputSeries(iteration: Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration, titleRes: Int, isCombined: Boolean): XYSeries
//   private fun getResources(): Resources
//   private fun getString(resId: Int, vararg args: Any): String
//   private fun getDimension(resId: Int): Int
//   private fun getColor(resId: Int): Int
//   private fun getLayoutInflater(): LayoutInflater
class ResultsData {
    private val mActivity: Activity
    private var mConfig: CampaignConfig? = null

    private fun getStreamTimePieChartMultiple(result: Database.StreamTestResult.StreamResult): View? {
        var totalTime: Long = 0
        var totalLoadTime: Long = 0
        var loadTime: Long = 0
        var launchTime: Long = 0
        var buffredTime: Long = 0

        var res240: Long = 0
        var res360: Long = 0
        var res480: Long = 0
        var res720: Long = 0
        var res1080: Long = 0
        var resHigh: Long = 0

        var goodCount: Long = 0

        var fairCount: Long = 0

        var poorCount: Long = 0

        for (iteration in result.iterations) {
            // Ratings other than these three exact strings are not counted in any bucket.
            when (iteration.perfomanceRatingString) {
                "Good" -> goodCount++
                "Fair" -> fairCount++
                "Poor" -> poorCount++
            }
            totalLoadTime += iteration.loadtime
            launchTime += iteration.launchtime
        }

        for (iteration in result.iterations) {
            buffredTime += iteration.lagtime
            totalTime += iteration.totalTime
            res240 += iteration.res240.toLong()
            res360 += iteration.res360.toLong()
            res480 += iteration.res480.toLong()
            res720 += iteration.res720.toLong()
            res1080 += iteration.res1080.toLong()
            resHigh += iteration.resHigh.toLong()
        }

        if (totalLoadTime != 0L)
            // Average over all iterations, including those with zero load time. The guard also
            // avoids dividing by zero when there are no iterations, since the sum is then 0.
            loadTime = totalLoadTime / result.iterations.size

        // Whole seconds shown in the main pie chart
        val tTime = totalTime / 1000

        val bTime = buffredTime / 1000

        val lTime = loadTime / 1000

        var avgLaunchTime: Long = 0
        if (launchTime != 0L)
            avgLaunchTime = launchTime / result.iterations.size

        val con = avgLaunchTime / 1000


        val langs: LongArray
        val format: Array<String>
        val colors: IntArray
        // The buffered slice is dropped when no iteration lagged, and a format array with one
        // fewer entry is used; langs, format and colors must stay the same length and order or
        // format[i] and colors[i] go out of step.
        if (buffredTime != 0L) {
            langs = longArrayOf(tTime, lTime, bTime, con)
            format = getResources().getStringArray(R.array.stream_result_formats)
            colors = intArrayOf(Color.BLUE, Color.YELLOW, Color.RED, Color.GREEN)
        } else {
            langs = longArrayOf(tTime, lTime, con)
            format = getResources().getStringArray(R.array.streamwb_result_formats)
            colors = intArrayOf(Color.BLUE, Color.YELLOW, Color.GREEN)
        }
        val dataset = CategorySeries("")
        val renderer = DefaultRenderer()

        for (i in langs.indices) {
            dataset.add(String.format(format[i], langs[i]), langs[i].toDouble())
            val r = SimpleSeriesRenderer()
            r.color = colors[i]
            renderer.addSeriesRenderer(r)
        }
        renderer.startAngle = 90f
        renderer.isInScroll = true
        renderer.isPanEnabled = false
        renderer.isZoomEnabled = false
        renderer.setShowLegend(false)

        val mainchartView = ChartFactory.getPieChartView(mActivity, dataset, renderer)

        val container = getLayoutInflater().inflate(R.layout.results_stream_pie,
                null) as LinearLayout

        // The insertion index places the chart among the children of results_stream_pie; the later
        // inserts at 7 and 1 depend on this view already being in place, so the order of these
        // addView calls matters.
        container.addView(mainchartView, 3,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))

        val res = longArrayOf(res240, res360, res480, res720, res1080, resHigh)
        val colors1 = intArrayOf(Color.RED, Color.YELLOW,
                Color.GREEN, Color.BLUE, Color.MAGENTA, Color.WHITE)
        val dataset1 = CategorySeries("")
        val renderer1 = DefaultRenderer()
        val format2 = getResources().getStringArray(R.array.stream_resoultion_formats)

        // Fixed at six buckets; stream_resoultion_formats and colors1 must have at least six
        // entries in the same order as res.
        for (i in 0..5) {
            dataset1.add(String.format(format2[i], res[i]), res[i].toDouble())
            val rs = SimpleSeriesRenderer()
            rs.color = colors1[i]
            renderer1.addSeriesRenderer(rs)
        }
        renderer1.startAngle = 90f
        renderer1.isInScroll = true
        renderer1.isPanEnabled = false
        renderer1.isZoomEnabled = false
        renderer1.setShowLegend(false)

        val resView = ChartFactory.getPieChartView(mActivity, dataset1, renderer1)

        // The resolution pie is added only when at least one bucket is non-zero; an all-zero
        // dataset would draw an empty pie. Index 7 assumes the inflated layout already holds at
        // least seven children plus the main chart added at index 3.
        if (res240 != (0).toLong() || res360 != (0).toLong() || res480 != (0).toLong() || res720 != (0).toLong() || res1080 != (0).toLong() || resHigh != (0).toLong()) {
            container.addView(resView, 7,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))
        }

        val per = longArrayOf(goodCount, fairCount, poorCount)
        val perReson = intArrayOf(Color.GREEN, Color.YELLOW, Color.RED)
        val dataset2 = CategorySeries("")
        val renderer2 = DefaultRenderer()
        val format3 = getResources().getStringArray(R.array.perfomance_formats)

        // Fixed at three ratings; perfomance_formats must list Good, Fair, Poor in the order of
        // per.
        for (i in 0..2) {
            dataset2.add(String.format(format3[i], per[i]), per[i].toDouble())
            val p = SimpleSeriesRenderer()
            p.color = perReson[i]
            renderer2.addSeriesRenderer(p)

        }
        renderer2.startAngle = 90f
        renderer2.isInScroll = true
        renderer2.isPanEnabled = false
        renderer2.isZoomEnabled = false
        renderer2.setShowLegend(false)

        val perView = ChartFactory.getPieChartView(mActivity, dataset2, renderer2)

        if (goodCount != (0).toLong() || fairCount != (0).toLong() || poorCount != (0).toLong()) {

            // Inserted at index 1 after the other charts, so it shifts them down by one; moving
            // this call earlier would change where the index 3 and 7 inserts land.
            container.addView(perView, 1, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getDimension(R.dimen.streampiechart_height)))
        }

        if (totalTime != (0).toLong()) {
            // Milliseconds are shown as fractional seconds, e.g. 12,500 ms gives "12.5secs"; the
            // zero case uses a capitalised "Secs".
            Utils.setTextViewText(container, R.id.stream_elapsed,
                    (totalTime / 1000.0f).toString() + "secs")
        } else
            Utils.setTextViewText(container, R.id.stream_elapsed, 0.0.toString() + "Secs")

        if (buffredTime != (0).toLong()) {
            Utils.setTextViewText(container, R.id.stream_buffered,
                    (buffredTime / 1000.0f).toString() + "secs")
        } else
            Utils.setTextViewText(container, R.id.stream_buffered, 0.0.toString() + "Secs")

        if (totalLoadTime != (0).toLong()) {
            Utils.setTextViewText(container, R.id.stream_loaded,
                    (loadTime / 1000.0f).toString() + "secs")
        } else
            Utils.setTextViewText(container, R.id.stream_loaded, 0.0.toString() + "Secs")

        if (launchTime != 0L) {
            Utils.setTextViewText(container, R.id.stream_launch, (avgLaunchTime / 1000.0f).toString() + "secs")
        } else
            Utils.setTextViewText(container, R.id.stream_launch, 0.0.toString() + "Secs")

        // Percentages below divide by this total; each is only computed when its own bucket is
        // non-zero, so the total is then non-zero too. Example: res240 = 30, total = 120 gives
        // "25.00%".
        val resolutionTotal = (res240 + res360 + res480 + res720 + res1080 + resHigh).toFloat()


        if (res240 != (0).toLong()) {
            // Locale.UK keeps a dot as the decimal separator whatever the device locale.
            Utils.setTextViewText(container, R.id.small_res,
                    String.format(Locale.UK, "%.2f", res240 * 100 / resolutionTotal) + "%")
        } else
            Utils.setTextViewText(container, R.id.small_res, 0.0.toString() + "%")


        if (res360 != (0).toLong()) {
            Utils.setTextViewText(container, R.id.medium_res,
                    String.format(Locale.UK, "%.2f", res360 * 100 / resolutionTotal) + "%")
        } else
            Utils.setTextViewText(container, R.id.medium_res, 0.0.toString() + "%")


        if (res480 != (0).toLong()) {
            Utils.setTextViewText(container, R.id.normal_res,
                    String.format(Locale.UK, "%.2f", res480 * 100 / resolutionTotal) + "%")
        } else
            Utils.setTextViewText(container, R.id.normal_res, 0.0.toString() + "%")

        if (res720 != (0).toLong()) {
            Utils.setTextViewText(container, R.id.hd_res,
                    String.format(Locale.UK, "%.2f", res720 * 100 / resolutionTotal) + "%")
        } else
            Utils.setTextViewText(container, R.id.hd_res, 0.0.toString() + "%")

        if (res1080 != (0).toLong()) {
            Utils.setTextViewText(container, R.id.xhd_res,
                    String.format(Locale.UK, "%.2f", res1080 * 100 / resolutionTotal) + "%")
        } else
            Utils.setTextViewText(container, R.id.xhd_res, 0.0.toString() + "%")

        if (resHigh != (0).toLong()) {
            Utils.setTextViewText(container, R.id.xxhd_res,
                    String.format(Locale.UK, "%.2f", resHigh * 100 / resolutionTotal) + "%")
        } else
            Utils.setTextViewText(container, R.id.xxhd_res, 0.0.toString() + "%")

        if (goodCount != (0).toLong()) {
            Utils.setTextViewText(container, R.id.good_per, goodCount.toString())
        } else
            Utils.setTextViewText(container, R.id.good_per, 0.toString())

        if (fairCount != (0).toLong()) {
            Utils.setTextViewText(container, R.id.fair_per, fairCount.toString())
        } else
            Utils.setTextViewText(container, R.id.fair_per, 0.toString())

        if (poorCount != (0).toLong()) {
            Utils.setTextViewText(container, R.id.poor_per, poorCount.toString())
        } else
            Utils.setTextViewText(container, R.id.poor_per, 0.toString())
        return container


    }

    private fun getStreamTimeChartLegends(result: Database.StreamTestResult.StreamResult): View? {
        var launchTime: Long = 0
        for (iteration in result.iterations) {
            launchTime += iteration.launchtime
        }
        // Divides by the configured iteration count, not by result.iterations.size, so fewer
        // recorded iterations lower the average; mConfig must be set and its iterations non-zero
        // or this throws.
        val avgLt = launchTime / mConfig!!.iterations
        val launchtme = avgLt
        var loadtime: Long = 0
        for (iteration in result.iterations) {
            loadtime += iteration.loadtime
        }
        val avLt = loadtime / mConfig!!.iterations
        val lotime = avLt

        val container = getLayoutInflater().inflate(R.layout.results_stream_legend,
                null) as LinearLayout


        Utils.setTextViewText(container, R.id.stream_launched,
                (launchtme / 1000.0f).toString() + "secs")
        Utils.setTextViewText(container, R.id.stream_loaded, (lotime / 1000.0f).toString() + "secs")
        return container
    }

    private fun getStreamXYSeriesPlayedTime(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {
            series.add(iteration.iteration.toDouble(), (iteration.totalTime / 1000.0f).toDouble())
        }

        return series
    }

    private fun getStreamXYSeriesBufferedTime(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {
            // Each series is offset on x by a fixed fraction so bars of the same iteration sit
            // side by side instead of overlapping; played time has no offset, resolutions use 0.1
            // to 0.5 and buffered time 0.6. Loaded time at 0.3 shares its offset with the 720
            // series.
            series.add(iteration.iteration + 0.6, (iteration.lagtime / 1000.0f).toDouble())
        }

        return series
    }

    private fun getStreamXYSeriessmallResolution(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {

            series.add(iteration.iteration.toDouble(), iteration.res240.toDouble())

        }
        return series
    }

    private fun getStreamXYSeriesmediumResolution(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {
            series.add(iteration.iteration + 0.1, iteration.res360.toDouble())

        }
        return series
    }

    private fun getStreamXYSeriesnormalResolution(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {
            series.add(iteration.iteration + 0.2, iteration.res480.toDouble())

        }
        return series
    }

    private fun getStreamXYSerieshdResolution(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {

            series.add(iteration.iteration + 0.3, iteration.res720.toDouble())

        }
        return series
    }

    private fun getStreamXYSeriesxhdResolution(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {

            series.add(iteration.iteration + 0.4, iteration.res1080.toDouble())

        }
        return series
    }

    private fun getStreamXYSeriesxxhdResolution(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {

            series.add(iteration.iteration + 0.5, iteration.resHigh.toDouble())

        }
        return series
    }

    private fun getStreamXYSeriesLoadedTime(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {
            series.add(iteration.iteration + 0.3, (iteration.loadtime / 1000.0f).toDouble())
        }
        return series
    }

    private fun getSpeedTimeChart(iteration: Database.SpeedTestResult.FtpResult.SpeedTestIteration?, isDownload: Boolean,
                                  isCombined: Boolean, renderer: XYMultipleSeriesRenderer): LineChart? {
        // No chart for a missing iteration or one without throughput samples, so callers must
        // handle null.
        if (iteration == null)
            return null
        val dlThroughput: Int
        val dlThroughputColor: Int
        val dlFill: Int
        if (isDownload) {
            dlThroughput = R.string.dl_throughput
            dlThroughputColor = R.color.dl_throughput
            dlFill = R.color.dl_fill
        } else {
            dlThroughput = R.string.ul_throughput
            dlThroughputColor = R.color.ul_throughput
            dlFill = R.color.ul_fill
        }
        val len = iteration.throughputs.size
        if (len == 0)
            return null
        val dataset = XYMultipleSeriesDataset()
        // The average line spans from 0 to the time between the first and last sample, so it
        // covers the same x range as the throughput series.
        val series1 = getAverageSeries(iteration.avgBps, 0,
                iteration.throughputs[len - 1].timestamp - iteration.throughputs[0].timestamp,
                isDownload, isCombined)
        dataset.addSeries(series1)
        val renderer1 = XYSeriesRenderer()
        renderer1.color = Color.rgb(0x99, 0x99, 0xFF)
        // The average series is added to the dataset and renderer first so series index 0 maps to
        // renderer 0 and index 1 to renderer 1; the two lists must stay in the same order.
        renderer.addSeriesRenderer(renderer1)
        val series = getTimeThroughputSeries(iteration, dlThroughput, isCombined)
        dataset.addSeries(series)
        val renderer2 = XYSeriesRenderer()
        renderer2.color = getColor(dlThroughputColor)
        renderer2.isFillBelowLine = true
        renderer2.fillBelowLineColor = getColor(dlFill)
        renderer2.lineWidth = getDimension(R.dimen.speedchart_line_width).toFloat()
        renderer.addSeriesRenderer(renderer2)
        renderer.xTitle = getString(R.string.time)

        // Panning is allowed one unit beyond the data on each side of x but not past the data on
        // y.
        renderer.panLimits = doubleArrayOf(series.minX - 1, series.maxX + 1, series.minY, series.maxY)
        // With more than 30 samples the initial view starts at the 30th sample from the end,
        // showing only the most recent 30 points.
        renderer.setInitialRange(doubleArrayOf(if (series.itemCount > 30)
            series.getX(series.itemCount - 30)
        else
            series.minX, series.maxX, series.minY, series.maxY))

        // Leaves half a unit below the lowest value but never lets the axis go negative.
        renderer.yAxisMin = Math.max(0.0, series.minY - 0.5)


        val margin = renderer.margins
        margin[1] += 6
        // Bottom margin is sized from the legend text size so the legend fits under the chart; the
        // HTTP chart uses a larger addition of 12.
        margin[2] = (renderer.legendTextSize + 1.0f).toInt()
        renderer.margins = margin

        val chart = TimeChart(dataset, renderer, 0.1f)
        // Zoom is fitted after the chart is built, so it adjusts the range set above to the data.
        FitZoom(chart).apply()
        return chart
    }

    private fun getHttpSpeedTimeChart(iteration: Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration?, isDownload: Boolean,
                                      isCombined: Boolean, renderer: XYMultipleSeriesRenderer): LineChart? {
        if (iteration == null)
            return null
        val dlThroughput: Int
        val dlThroughputColor: Int
        val dlFill: Int
        if (isDownload) {
            dlThroughput = R.string.httpdl_throughput
            dlThroughputColor = R.color.httpdl_throughput
            dlFill = R.color.httpdl_fill
        } else {
            dlThroughput = R.string.httpup_throughput
            dlThroughputColor = R.color.httpul_throughput
            dlFill = R.color.httpul_fill
        }
        val len = iteration.throughputs.size
        if (len == 0)
            return null
        val dataset = XYMultipleSeriesDataset()
        val series1 = getHttpAverageSeries(iteration.avgBps, 0,
                iteration.throughputs[len - 1].timestamp - iteration.throughputs[0].timestamp,
                isDownload, isCombined)
        dataset.addSeries(series1)
        val renderer1 = XYSeriesRenderer()
        renderer1.color = Color.rgb(0x99, 0x99, 0xFF)
        renderer.addSeriesRenderer(renderer1)
        val series = getTimeHttpThroughputSeries(iteration, dlThroughput, isCombined)
        dataset.addSeries(series)
        val renderer2 = XYSeriesRenderer()
        renderer2.color = getColor(dlThroughputColor)
        renderer2.isFillBelowLine = true
        renderer2.fillBelowLineColor = getColor(dlFill)
        renderer2.lineWidth = getDimension(R.dimen.httpspeedchart_line_width).toFloat()
        renderer.addSeriesRenderer(renderer2)
        renderer.xTitle = getString(R.string.time)

        renderer.panLimits = doubleArrayOf(series.minX - 1, series.maxX + 1, series.minY, series.maxY)
        renderer.setInitialRange(doubleArrayOf(if (series.itemCount > 30)
            series.getX(series.itemCount - 30)
        else
            series.minX, series.maxX, series.minY, series.maxY))

        renderer.yAxisMin = Math.max(0.0, series.minY - 0.5)


        val margin = renderer.margins
        margin[1] += 6
        margin[2] = (renderer.legendTextSize + 12.0f).toInt()
        renderer.margins = margin

        val chart = TimeChart(dataset, renderer, 0.1f)
        FitZoom(chart).apply()
        return chart
    }

}
