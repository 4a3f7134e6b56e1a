package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import java.util.Locale

import org.achartengine.ChartFactory
import org.achartengine.GraphicalActivity
import org.achartengine.GraphicalView
import org.achartengine.chart.AbstractChart
import org.achartengine.chart.BarChart
import org.achartengine.chart.CombinedXYChart
import org.achartengine.chart.LineChart
import org.achartengine.model.CategorySeries
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.renderer.DefaultRenderer
import org.achartengine.renderer.SimpleSeriesRenderer
import org.achartengine.renderer.XYMultipleSeriesRenderer
import org.achartengine.renderer.XYSeriesRenderer
import org.achartengine.tools.FitZoom

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils

class ResultsData(private val mActivity: Activity, private var mConfig: CampaignConfig) {

    private fun getHttpWebTimePieChartMultiple(aHttpWebResults: Database.HttpWebResults, showRating: Boolean): View {
        val v = getLayoutInflater().inflate(R.layout.results_http_web_pie_single, null) as LinearLayout
        var good = 0
        val success = aHttpWebResults.successCount
        // Failed also counts aborted runs, since it is the configured iteration count minus
        // successes; with 10 iterations and 7 successes the red slice is 3.
        val failed = mConfig.iterations - success
        var colors = intArrayOf(Color.GREEN, Color.RED)
        var values = arrayOf(success.toDouble(), failed.toDouble())
        var names = arrayOf("OK", "Failed/Aborted")
        val httpWebSuccessChart = createPieChart(mActivity, values, names, colors)
        // The index places the chart inside the inflated layout's child order, so the layout must
        // keep its text rows where these positions expect them.
        v.addView(httpWebSuccessChart, 1,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))

        Utils.setTextViewText(v, R.id.http_web_success_value, Integer.toString(success))
        Utils.setTextViewText(v, R.id.http_web_failure_value, Integer.toString(failed))

        //if response time
        var respTime = 0.0
        // A time of -1 marks a missing measurement and is shown as 0 seconds rather than a
        // negative duration.
        if (aHttpWebResults.responseTime != -1L) {
            // Stored times are in milliseconds; 2350 ms becomes 2.35 sec.
            respTime = (aHttpWebResults.responseTime.toFloat() / 1000).toDouble()
        }
        //if page load time
        var pageLoadingTime = 0.0
        if (aHttpWebResults.pageLoadingTime != -1L) {
            pageLoadingTime = (aHttpWebResults.pageLoadingTime.toFloat() / 1000).toDouble()

        }
        //If total page loading time
        var totalLoadTime = 0.0
        if (aHttpWebResults.totalPageLoadingTime != -1L) {
            totalLoadTime = (aHttpWebResults.totalPageLoadingTime.toFloat() / 1000).toDouble()

        }

        colors = intArrayOf(Color.parseColor("#9C45C8"), Color.parseColor("#00FFFF"))
        values = arrayOf(respTime, totalLoadTime)
        names = arrayOf<String>("Web Response Time", "Total Webpage Load Time")
        val httpWebResponseTimeChart = createPieChart(mActivity, values, names, colors)
        // This index and the later ones (9, 13) count the charts added before them, since each
        // addView shifts the following children by one.
        v.addView(httpWebResponseTimeChart, 5,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))
        Utils.setTextViewText(v, R.id.http_web_response_time_value,
                String.format(Locale.UK, "%8.2f sec", respTime))
        Utils.setTextViewText(v, R.id.http_web_page_load_value,
                String.format(Locale.UK, "%8.2f sec", totalLoadTime))

        // Both slices default to 1.0 so that a missing visible time still draws an even pie
        // instead of an empty one.
        var visibleTime = 1.0
        var difference = 1.0
        if (aHttpWebResults.visibleTime != -1L) {
            visibleTime = (aHttpWebResults.visibleTime.toFloat() / 1000).toDouble()
            if (aHttpWebResults.totalPageLoadingTime != -1L) {
                // The second slice is the part of the total load that comes after the page is
                // visible; with a total of 3000 ms and 1200 ms visible, the slices are 1.2 and 1.8
                // sec.
                difference = (aHttpWebResults.totalPageLoadingTime - aHttpWebResults.visibleTime).toDouble() / 1000
            }
        }

        colors = intArrayOf(Color.parseColor("#8C2352"), Color.parseColor("#00FFFF"))
        values = arrayOf(visibleTime, difference)
        names = arrayOf<String>("Visible Time", "Total Webpage Load Time")
        val httpWebVisibleTimeChart = createPieChart(mActivity, values, names, colors)
        v.addView(httpWebVisibleTimeChart, 9,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))
        Utils.setTextViewText(v, R.id.http_web_visible_time_value, String.format(Locale.UK, "%8.2f sec", visibleTime))
        // This label shows the full total load time, not the difference drawn in the chart.
        Utils.setTextViewText(v, R.id.http_web_different_value, String.format(Locale.UK, "%8.2f sec", totalLoadTime))

        //Rating Bar
        if (mConfig.iterations > 1 && showRating) {
            val rating_bar = v.findViewById<RatingBar>(R.id.webratingBar)
            rating_bar.visibility = View.GONE

            val rating_good = v.findViewById<TextView>(R.id.http_web_rating_value1)
            val rating_fair = v.findViewById<TextView>(R.id.http_web_rating_value2)
            val rating_poor = v.findViewById<TextView>(R.id.http_web_rating_value3)

            var fair = 0
            var poor = 0
            // Iterations without a performance string are skipped, and strings other than Good,
            // Fair or Poor are ignored, so the three counts can sum to less than the iteration
            // count.
            for (i in aHttpWebResults.totalIterations) {
                i.performanceString ?: continue
                when (i.performanceString) {
                    "Good" -> good++
                    "Fair" -> fair++
                    "Poor" -> poor++
                    else -> {
                    }
                }
            }

            rating_good.text = Integer.toString(good)
            rating_fair.text = Integer.toString(fair)
            rating_poor.text = Integer.toString(poor)

            values = arrayOf(good.toDouble(), fair.toDouble(), poor.toDouble())
            colors = intArrayOf(Color.GREEN, Color.YELLOW, Color.RED)
            names = arrayOf<String>("Good", "Fair", "Poor")

            val remain_chart = createPieChart(mActivity, values, names, colors)



            // The rating pie is added only when at least one iteration was rated, because a pie
            // with all-zero slices has nothing to draw.
            if (good != 0 || fair != 0 || poor != 0) {

                v.addView(remain_chart, 13,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))

            }

        }

        return v
    }
    private fun createPieChart(activity: Activity,
                               values: Array<Double>,
                               names: Array<String>,
                               colors: IntArray): GraphicalView {
        val series = CategorySeries("")
        val renderer = DefaultRenderer()
        val seriesRenderer = SimpleSeriesRenderer()

        for (i in values.indices) {
            // Each name is used as a format string with its value; a name without format
            // specifiers passes through unchanged, and a literal percent sign in a name would
            // break the formatting.
            series.add(String.format(names[i], values[i]), values[i])
            val r = SimpleSeriesRenderer()
            // colors must be at least as long as values, or this indexing throws.
            r.color = colors[i]
            renderer.addSeriesRenderer(r)
        }
        // Starting at 90 degrees draws the first slice from the bottom of the circle.
        renderer.startAngle = 90f
        renderer.setShowLabels(false)
        // isInScroll lets the chart sit inside a scrolling parent without taking over touch
        // scrolling.
        renderer.isInScroll = true
        renderer.isPanEnabled = false
        renderer.isZoomEnabled = false
        renderer.setShowLegend(false)
        return ChartFactory.getPieChartView(activity, series, renderer)
    }

    private fun getSpeedChartView(result: Database.SpeedTestResult.FtpResult,
                                  down: Boolean, isUdp: Boolean): View? {
        val renderer = createXYMultipleSeriesRenderer(down, isUdp, false)
        val chart = getSpeedChart(result, down, isUdp, renderer) ?: return null

        val view = GraphicalView(mActivity, chart)
        // A tap rebuilds both renderer and chart with the full-screen flag set, so the inline
        // chart's renderer is never reused by the expanded view.
        view.setOnClickListener {
            val renderer = createXYMultipleSeriesRenderer(down, isUdp, true)
            val chart = getSpeedChart(result, down, isUdp, renderer)

            mActivity.startActivity(Intent(mActivity, GraphicalActivity::class.java)
                    .putExtra("chart", chart)
                    .putExtra("title", null as String?))
        }
        return view
    }

    private fun getStreamChartView(result: Database.StreamTestResult.StreamResult,
                                   down: Boolean): View? {
        val renderer = createStreamXYMultipleSeriesRenderer(down, false)
        val chart = getStreamChart(result, down, renderer) ?: return null

        val view = GraphicalView(mActivity, chart)
        view.setOnClickListener {
            val renderer = createStreamXYMultipleSeriesRenderer(down, true)
            val chart = getStreamChart(result, down, renderer)

            mActivity.startActivity(Intent(mActivity, GraphicalActivity::class.java)
                    .putExtra("chart", chart)
                    .putExtra("title", null as String?))
        }
        return view
    }

    private fun getStreamChartViewForTime(result: Database.StreamTestResult.StreamResult): View? {
        val renderer = createStreamTimeXYMultipleSeriesRenderer(false)
        val chart = getStreamChartForTimeValues(result, renderer) ?: return null

        val view = GraphicalView(mActivity, chart)
        view.setOnClickListener {
            val renderer = createStreamTimeXYMultipleSeriesRenderer(true)
            val chart = getStreamChartForTimeValues(result, renderer)

            mActivity.startActivity(Intent(mActivity, GraphicalActivity::class.java)
                    .putExtra("chart", chart)
                    .putExtra("title", null as String?))
        }
        return view
    }

    private fun getStreamChartViewForResolution(result: Database.StreamTestResult.StreamResult): View? {
        val renderer = createStreamResolutionXYMultipleSeriesRenderer(false)
        val chart = getStreamChartForResolutionValues(result, renderer) ?: return null

        val view = GraphicalView(mActivity, chart)
        view.setOnClickListener {
            val renderer = createStreamResolutionXYMultipleSeriesRenderer(true)
            val chart = getStreamChartForResolutionValues(result, renderer)

            mActivity.startActivity(Intent(mActivity, GraphicalActivity::class.java)
                    .putExtra("chart", chart)
                    .putExtra("title", null as String?))
        }
        return view
    }


    private fun getHttpSpeedChartView(result: Database.HttpSpeedTestResult.HttpResult,
                                      down: Boolean, isUdp: Boolean): View? {
        val renderer = createHttpXYMultipleSeriesRenderer(down, isUdp, false)
        val chart = getHttpSpeedChart(result, down, isUdp, renderer) ?: return null

        val view = GraphicalView(mActivity, chart)
        view.setOnClickListener {
            val renderer = createHttpXYMultipleSeriesRenderer(down, isUdp, true)
            val chart = getHttpSpeedChart(result, down, isUdp, renderer)

            mActivity.startActivity(Intent(mActivity, GraphicalActivity::class.java)
                    .putExtra("chart", chart)
                    .putExtra("title", null as String?))
        }
        return view
    }

    private fun getSpeedChart(result: Database.SpeedTestResult.FtpResult, down: Boolean,
                              isUdp: Boolean,
                              renderer: XYMultipleSeriesRenderer): AbstractChart? {
        // A single-iteration campaign shows the speed-over-time chart of its only iteration
        // instead of a per-iteration chart; with no iterations there is nothing to draw.
        if (mConfig.iterations == 1) {
            return if (result.iterations.isNotEmpty()) {
                getSpeedTimeChart(result.iterations[0], down, isUdp, renderer)
            } else null
        }

        val s: Int
        val colors: IntArray
        if (down) {
            s = R.string.dl_throughput
            colors = intArrayOf(R.color.dl_throughput, R.color.dl_peak, R.color.dl_fill)
        } else {
            s = R.string.ul_throughput
            colors = intArrayOf(R.color.ul_throughput, R.color.ul_peak, R.color.ul_fill)
        }

        if (result.iterations.isEmpty()) return null

        // average speed over all iterations
        val dataset = XYMultipleSeriesDataset()
        // The average line runs across the whole x range, from 1 to the iteration count minus one.
        dataset.addSeries(getAverageSeries(result.avgBps, 1, (result.iterations.size - 1).toLong(), down, isUdp))
        val avgRenderer = XYSeriesRenderer()
        // This is the ARGB value 0xFF9999FF.
        avgRenderer.color = -0x666601 // #9999FF
        // Renderers are matched to series by the order they are added, so this one must follow the
        // average series and come before the throughput renderer.
        renderer.addSeriesRenderer(avgRenderer)

        val series = getXYSeries(result, getString(s), isUdp)
        dataset.addSeries(series)

        val renderers = XYSeriesRenderer()
        renderers.color = getColor(colors[0])
        renderers.isFillBelowLine = true
        renderers.fillBelowLineColor = getColor(colors[2])
        renderers.lineWidth = getDimension(R.dimen.speedchart_line_width).toFloat()
        renderer.addSeriesRenderer(renderers)

        // X axis limits
        renderer.xTitle = getString(R.string.iterations)
        // One unit of padding on each side of x keeps the first and last bars from being clipped
        // while panning.
        renderer.setPanLimits(doubleArrayOf(series.minX - 1, series.maxX + 1, series.minY, series.maxY))
        renderer.setInitialRange(doubleArrayOf(
                if (series.itemCount > 30) series.getX(series.itemCount - 30)
                else series.minX,
                series.maxX, series.minY, series.maxY))
        // The label count is kept at least two below the iteration count so that few iterations do
        // not produce duplicate or fractional tick labels.
        renderer.setXLabels(Math.min(renderer.xLabels - 1, result.iterations.size - 2))
        // y axis starts a little below minY, but never below 0
        renderer.yAxisMin = Math.max(0.0, series.minY - 0.5)

        // 0.618 makes the gap between bars about 62% of the bar width.
        renderer.barSpacing = 0.618

        // a little more room on the left
        val margins = renderer.margins
        margins[1] = margins[1] + 6
        // at least one line of axis text
        margins[2] = (renderer.legendTextSize + 1).toInt()
        renderer.margins = margins

        // The chart types follow the dataset order: the average series is drawn as a line and the
        // throughput series as bars.
        val chart = CombinedXYChart(dataset, renderer, arrayOf(LineChart.TYPE, BarChart.TYPE))

        // FitZoom runs after all series and ranges are set, so it fits the final data.
        FitZoom(chart).apply()
        return chart
    }
    private fun getHttpSpeedChart(result: Database.HttpSpeedTestResult.HttpResult, down: Boolean, isUdp: Boolean,
                                  renderer: XYMultipleSeriesRenderer): AbstractChart? {
        if (mConfig.iterations == 1) {
            return if (result.iterations.isNotEmpty()) {
                getHttpSpeedTimeChart(result.iterations[0], down, isUdp, renderer)
            } else null

        }

        val s: Int
        val colors: IntArray
        if (down) {
            s = R.string.httpdl_throughput
            colors = intArrayOf(R.color.httpdl_throughput, R.color.httpdl_peak, R.color.httpdl_fill)
        } else {
            s = R.string.httpup_throughput
            colors = intArrayOf(R.color.httpul_throughput, R.color.httpul_peak, R.color.httpul_fill)
        }

        if (result.iterations.isEmpty()) return null

        // average speed over all iterations
        val dataset = XYMultipleSeriesDataset()
        dataset.addSeries(getHttpAverageSeries(result.avgBps, 1, (result.iterations.size - 1).toLong(), down, isUdp))
        val avgRenderer = XYSeriesRenderer()
        avgRenderer.color = -0x666601 // #9999FF
        renderer.addSeriesRenderer(avgRenderer)

        val series = getHttpXYSeries(result, getString(s), isUdp)
        dataset.addSeries(series)

        val renderers = XYSeriesRenderer()
        renderers.color = getColor(colors[0])
        renderers.isFillBelowLine = true
        renderers.fillBelowLineColor = getColor(colors[2])
        renderers.lineWidth = getDimension(R.dimen.httpspeedchart_line_width).toFloat()
        renderer.addSeriesRenderer(renderers)

        // X axis limits
        renderer.xTitle = getString(R.string.httpiterations)
        renderer.setPanLimits(doubleArrayOf(series.minX - 1, series.maxX + 1, series.minY, series.maxY))
        renderer.setInitialRange(doubleArrayOf(
                if (series.itemCount > 30) series.getX(series.itemCount - 30)
                else series.minX,
                series.maxX, series.minY, series.maxY))
        renderer.setXLabels(Math.min(renderer.xLabels - 1, result.iterations.size - 2))
        // y axis starts a little below minY, but never below 0
        renderer.yAxisMin = Math.max(0.0, series.minY - 0.5)

        renderer.barSpacing = 0.618

        // a little more room on the left
        val margins = renderer.margins
        margins[1] = margins[1] + 6
        // at least one line of axis text
        margins[2] = (renderer.legendTextSize + 12).toInt()
        renderer.margins = margins

        val chart = CombinedXYChart(dataset, renderer, arrayOf(LineChart.TYPE, BarChart.TYPE))

        FitZoom(chart).apply()
        return chart
    }

    private fun getStreamChart(result: Database.StreamTestResult.StreamResult,
                               down: Boolean,renderer: XYMultipleSeriesRenderer): AbstractChart? {
        if (mConfig.iterations == 1) {
            return if (result.iterations.isNotEmpty()) {
                getStreamTimeChart(result.iterations[0], down, renderer)
            } else null

        }
        val s = R.string.stream_throughput
        val colors = intArrayOf(R.color.stream_throughput, R.color.stream_peak, R.color.stream_fill)
        if (result.iterations.isEmpty()) return null

        // average speed over all iterations
        val dataset = XYMultipleSeriesDataset()
        // The stream average series takes the down flag but no UDP flag, unlike the FTP and HTTP
        // versions.
        dataset.addSeries(getStreamAverageSeries(result.avgBps, 1, (result.iterations.size - 1).toLong(), down))
        val avgRenderer = XYSeriesRenderer()
        avgRenderer.color = -0x666601 // #9999FF
        renderer.addSeriesRenderer(avgRenderer)

        val series = getStreamXYSeries(result, getString(s), down)
        dataset.addSeries(series)

        val renderers = XYSeriesRenderer()
        renderers.color = getColor(colors[0])
        renderers.isFillBelowLine = true
        renderers.fillBelowLineColor = getColor(colors[2])
        renderers.lineWidth = getDimension(R.dimen.streamchart_line_width).toFloat()
        renderer.addSeriesRenderer(renderers)

        // X axis limits
        renderer.xTitle = getString(R.string.streamiterations)
        renderer.setPanLimits(doubleArrayOf(series.minX - 1, series.maxX + 1, series.minY, series.maxY))
        renderer.setInitialRange(doubleArrayOf(
                if (series.itemCount > 30) series.getX(series.itemCount - 30) else series.minX,
                series.maxX, series.minY, series.maxY))
        renderer.setXLabels(Math.min(renderer.xLabels - 1, result.iterations.size - 2))
        // y axis starts a little below minY, but never below 0
        renderer.yAxisMin = Math.max(0.0, series.minY - 0.5)

        renderer.barSpacing = 0.618

        // a little more room on the left
        val margins = renderer.margins
        margins[1] = margins[1] + 6
        // at least one line of axis text
        margins[2] = (renderer.legendTextSize + 1).toInt()
        renderer.margins = margins

        val chart = CombinedXYChart(dataset, renderer, arrayOf(LineChart.TYPE, BarChart.TYPE))

        FitZoom(chart).apply()
        return chart
    }
}
