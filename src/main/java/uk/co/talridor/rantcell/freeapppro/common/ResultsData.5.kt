package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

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

// Builds the charts, chart series and chart renderers, plus the summary text and
// views for speed, HTTP, stream, SMS and call results.
class ResultsData(private val mActivity: Activity) {

    private lateinit var mConfig: CampaignConfig

    /**
     * Builds the throughput-over-time chart for one stream iteration: a flat average line plus a
     * filled throughput line, on the renderer passed in, which this method changes.
     */
    private fun getStreamTimeChart(iteration: Database.StreamTestResult.StreamResult.StreamTestIteration?, mbit: Boolean, multiRenderer: XYMultipleSeriesRenderer): LineChart? {

        // Returns null rather than an empty chart when there is no iteration; callers must handle
        // a missing chart.
        if (iteration == null) { return null }

        val color_throughput = R.color.stream_throughput
        val color_throughputstr = R.string.stream_throughput
        val color_fill = R.color.stream_fill

        val numRecords = iteration.throughputs.size

        // An iteration with no samples gives no chart; the code below indexes the first and last
        // sample, which would fail on an empty list.
        if (numRecords == 0) { return null }

        val mDataset = XYMultipleSeriesDataset()
        val startTime = 0L
        // X values are milliseconds relative to the first sample, so the average line runs from 0
        // to the timestamp of the last sample minus that of the first, matching the throughput
        // series.
        val endTime = iteration.throughputs[numRecords - 1].timestamp - iteration.throughputs[0].timestamp
        mDataset.addSeries(getStreamAverageSeries(iteration.avgBps, startTime, endTime, mbit))

        val avgrender = XYSeriesRenderer()
        avgrender.color = 0xFF9999FF.toInt()
        multiRenderer.addSeriesRenderer(avgrender)

        val entry: XYSeries = getTimeStreamThroughputSeries(iteration, color_throughputstr, mbit)
        mDataset.addSeries(entry)
        val renderer = XYSeriesRenderer()
        renderer.color = getColor(color_throughput)
        renderer.isFillBelowLine = true
        renderer.fillBelowLineColor = getColor(color_fill)
        renderer.lineWidth = getDimension(R.dimen.streamchart_line_width).toFloat()
        multiRenderer.addSeriesRenderer(renderer)

        multiRenderer.setXTitle(getString(R.string.time))

        // Pan limits extend one unit past the first and last sample on the time axis so the end
        // points can be dragged slightly inside the view; the Y bounds stay at the data range.
        multiRenderer.setPanLimits(doubleArrayOf(entry.minX - 1, entry.maxX + 1, entry.minY, entry.maxY))
        multiRenderer.setInitialRange(doubleArrayOf(entry.minX, entry.maxX, entry.minY, entry.maxY))
        // Y axis starts half a unit below the lowest throughput but never below zero, e.g. a
        // minimum of 0.3 gives 0.0 and a minimum of 2.0 gives 1.5.
        multiRenderer.yAxisMin = Math.max(0.0, entry.minY - 0.5)
        val curMargins = multiRenderer.margins
        // Adds 6 to the left margin (index 1 of the top, left, bottom, right array) so the
        // right-aligned Y labels have room.
        curMargins[1] = curMargins[1] + 6
        // Bottom margin is sized from the legend text so the legend below the chart is not
        // clipped.
        curMargins[2] = (multiRenderer.legendTextSize + 1.0f).toInt()
        multiRenderer.margins = curMargins

        // Both series were added to the dataset in the same order as their renderers, average
        // first and throughput second; the library pairs each series with the renderer at the same
        // index, so the order must stay in step.
        val chart = TimeChart(mDataset, multiRenderer, 0.1f)
        // FitZoom is applied after all series and ranges are set, so it fits the view to the
        // finished dataset.
        val fzr = FitZoom(chart)
        fzr.apply()

        return chart
    }

    /**
     * A horizontal two-point line at the average throughput, spanning startTime to endTime, titled
     * as download or upload average.
     */
    private fun getAverageSeries(avgBps: Long, startTime: Long, endTime: Long,
                                 isDownload: Boolean, mbit: Boolean): XYSeries {
        val title = getString(if (isDownload) R.string.dl_avg else R.string.ul_avg)
        val series = XYSeries(title)
        val throughputValue = getThroughput(avgBps, mbit)
        series.add(startTime.toDouble(), throughputValue)
        series.add(endTime.toDouble(), throughputValue)
        return series
    }

    private fun getHttpAverageSeries(httpavgBps: Long, httpstartTime: Long, httpendTime: Long,
                                 httpisDownload: Boolean, httpmbit: Boolean): XYSeries {
        val httptitle = getString(if (httpisDownload) R.string.httpdl_avg else R.string.httpup_avg)
        val httpseries = XYSeries(httptitle)
        val httpthroughputValue = getHttpThroughput(httpavgBps, httpmbit)
        httpseries.add(httpstartTime.toDouble(), httpthroughputValue)
        httpseries.add(httpendTime.toDouble(), httpthroughputValue)
        return httpseries
    }

    private fun getStreamAverageSeries(streamavgBps: Long, streamstartTime: Long, streamendTime: Long,
                                 streammbit: Boolean): XYSeries {
        val streamtitle = getString(R.string.streamtest_avg)
        val streamseries = XYSeries(streamtitle)
        val streamthroughputValue = getStreamThroughput(streamavgBps, streammbit)
        streamseries.add(streamstartTime.toDouble(), streamthroughputValue)
        streamseries.add(streamendTime.toDouble(), streamthroughputValue)
        return streamseries
    }

    /**
     * Small charts allow horizontal pan and zoom only and are not clickable; full-size charts are
     * clickable and set to scroll, with pan and zoom left off.
     */
    private fun createXYMultipleSeriesRenderer(isDownload: Boolean, mbit: Boolean, smallCharts: Boolean): XYMultipleSeriesRenderer {
        val multiRenderer = XYMultipleSeriesRenderer()
        multiRenderer.chartTitleTextSize = getDimension(R.dimen.speedchart_title_text_size).toFloat()
        multiRenderer.axisTitleTextSize = getDimension(R.dimen.speedchart_axis_text_size).toFloat()
        multiRenderer.setFitLegend(true)
        multiRenderer.legendTextSize = getDimension(R.dimen.speedchart_legend_text_size).toFloat()
        multiRenderer.setShowGrid(true)
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT)
        multiRenderer.xLabelsAlign = Paint.Align.CENTER
        // Axis unit label follows the mbit flag, which must match the unit used to scale the
        // series values.
        multiRenderer.yTitle = "Mbps".takeIf { mbit } ?: "Kbps"
        multiRenderer.isClickEnabled = !smallCharts
        multiRenderer.setPanEnabled(smallCharts, false)
        multiRenderer.setZoomEnabled(smallCharts, false)
        multiRenderer.setZoomButtonsVisible(smallCharts)
        multiRenderer.isInScroll = !smallCharts
        return multiRenderer
    }

    private fun createHttpXYMultipleSeriesRenderer(isDownload: Boolean, mbit: Boolean, smallCharts: Boolean): XYMultipleSeriesRenderer {
        val multiRenderer = XYMultipleSeriesRenderer()
        multiRenderer.chartTitleTextSize = getDimension(R.dimen.httpspeedchart_title_text_size).toFloat()
        multiRenderer.axisTitleTextSize = getDimension(R.dimen.httpspeedchart_axis_text_size).toFloat()
        multiRenderer.setFitLegend(true)
        multiRenderer.legendTextSize = getDimension(R.dimen.httpspeedchart_legend_text_size).toFloat()
        multiRenderer.setShowGrid(true)
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT)
        multiRenderer.xLabelsAlign = Paint.Align.CENTER
        multiRenderer.yTitle = "Mbps".takeIf { mbit } ?: "Kbps"
        multiRenderer.isClickEnabled = !smallCharts
        multiRenderer.setPanEnabled(smallCharts, false)
        multiRenderer.setZoomEnabled(smallCharts, false)
        multiRenderer.setZoomButtonsVisible(smallCharts)
        multiRenderer.isInScroll = !smallCharts
        return multiRenderer
    }

    private fun createStreamXYMultipleSeriesRenderer(mbit: Boolean, smallCharts: Boolean): XYMultipleSeriesRenderer {
        val multiRenderer = XYMultipleSeriesRenderer()
        multiRenderer.chartTitleTextSize = getDimension(R.dimen.streamchart_title_text_size).toFloat()
        multiRenderer.axisTitleTextSize = getDimension(R.dimen.streamchart_axis_text_size).toFloat()
        multiRenderer.setFitLegend(true)
        multiRenderer.legendTextSize = getDimension(R.dimen.streamchart_legend_text_size).toFloat()
        multiRenderer.setShowGrid(true)
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT)
        multiRenderer.xLabelsAlign = Paint.Align.CENTER
        multiRenderer.yTitle = "Mbps".takeIf { mbit } ?: "Kbps"
        multiRenderer.isClickEnabled = !smallCharts
        multiRenderer.setPanEnabled(smallCharts, false)
        multiRenderer.setZoomEnabled(smallCharts, false)
        multiRenderer.setZoomButtonsVisible(smallCharts)
        multiRenderer.isInScroll = !smallCharts
        return multiRenderer
    }

    private fun createStreamTimeXYMultipleSeriesRenderer(smallCharts: Boolean): XYMultipleSeriesRenderer {
        val multiRenderer = XYMultipleSeriesRenderer()
        multiRenderer.chartTitleTextSize = getDimension(R.dimen.streamchart_title_text_size).toFloat()
        multiRenderer.axisTitleTextSize = getDimension(R.dimen.streamchart_axis_text_size).toFloat()
        multiRenderer.setFitLegend(true)
        multiRenderer.legendTextSize = getDimension(R.dimen.streamchart_legend_text_size).toFloat()
        multiRenderer.setShowGrid(true)
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT)
        multiRenderer.xLabelsAlign = Paint.Align.CENTER
        multiRenderer.yTitle = "Elapsed time"
        multiRenderer.isClickEnabled = !smallCharts
        multiRenderer.setPanEnabled(smallCharts, false)
        multiRenderer.setZoomEnabled(smallCharts, false)
        multiRenderer.setZoomButtonsVisible(smallCharts)
        multiRenderer.isInScroll = !smallCharts
        return multiRenderer
    }

    private fun createStreamResolutionXYMultipleSeriesRenderer(smallCharts: Boolean): XYMultipleSeriesRenderer {
        val multiRenderer = XYMultipleSeriesRenderer()
        multiRenderer.chartTitleTextSize = getDimension(R.dimen.streamchart_title_text_size).toFloat()
        multiRenderer.axisTitleTextSize = getDimension(R.dimen.streamchart_axis_text_size).toFloat()
        multiRenderer.setFitLegend(true)
        multiRenderer.legendTextSize = getDimension(R.dimen.streamchart_legend_text_size).toFloat()
        multiRenderer.setShowGrid(true)
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT)
        multiRenderer.xLabelsAlign = Paint.Align.CENTER
        multiRenderer.yTitle = "Elapsed time"
        multiRenderer.isClickEnabled = !smallCharts
        multiRenderer.setPanEnabled(smallCharts, false)
        multiRenderer.setZoomEnabled(smallCharts, false)
        multiRenderer.setZoomButtonsVisible(smallCharts)
        multiRenderer.isInScroll = !smallCharts
        return multiRenderer
    }

    private fun getTimeThroughputSeries(iteration: Database.SpeedTestResult.FtpResult.SpeedTestIteration, titleId: Int, mbit: Boolean): XYSeries {
        val series = XYSeries(getString(titleId))
        // Times are made relative to the first sample, so the series starts at 0. The list must
        // not be empty, because index 0 is read before the loop runs.
        val startTime = iteration.throughputs[0]?.timestamp ?: 0L
        for (x in iteration.throughputs) {
            series.add((x.timestamp - startTime).toDouble(),
                getThroughput(x.bytesPerSec, mbit)
            )
        }
        return series
    }

    private fun getTimeHttpThroughputSeries(httpiteration: Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration, titlehttpId: Int, httpmbit: Boolean): XYSeries {
        val httpseries = XYSeries(getString(titlehttpId))
        val httpstartTime = httpiteration.throughputs[0]?.timestamp ?: 0L
        for (httpx in httpiteration.throughputs) {
            httpseries.add((httpx.timestamp - httpstartTime).toDouble(),
                getHttpThroughput(httpx.bytesPerSec, httpmbit)
            )
        }
        return httpseries
    }

    private fun getTimeStreamThroughputSeries(streamiteration: Database.StreamTestResult.StreamResult.StreamTestIteration, titlestreamId: Int, streammbit: Boolean): XYSeries {
        val streamseries = XYSeries(getString(titlestreamId))
        // The stream samples are scaled with getHttpThroughput rather than getStreamThroughput, so
        // the units follow that function.
        val streamstartTime = streamiteration.throughputs[0]?.timestamp ?: 0L
        for (streamx in streamiteration.throughputs) {
            streamseries.add((streamx.timestamp - streamstartTime).toDouble(),
                getHttpThroughput(streamx.bytesPerSec, streammbit)
            )
        }
        return streamseries
    }

    private fun getXYSeries(result: Database.SpeedTestResult.FtpResult, title: String, mbit: Boolean): XYSeries {
        val series = XYSeries(title)
        for (iteration in result.iterations) {
            // X is the iteration number and Y is that iteration's average throughput, giving one
            // point per iteration.
            series.add(iteration.iteration.toDouble(), getThroughput(iteration.avgBps, mbit))
        }
        return series
    }

    private fun getHttpXYSeries(httpresult: Database.HttpSpeedTestResult.HttpResult, httptitle: String, httpmbit: Boolean): XYSeries {
        val httpseries = XYSeries(httptitle)
        for (httpiteration in httpresult.iterations) {
            httpseries.add(httpiteration.iteration.toDouble(), getHttpThroughput(httpiteration.avgBps, httpmbit))
        }
        return httpseries
    }

    private fun getStreamXYSeries(streamresult: Database.StreamTestResult.StreamResult, streamtitle: String, streammbit: Boolean): XYSeries {
        val streamseries = XYSeries(streamtitle)
        for (streamiteration in streamresult.iterations) {
            streamseries.add(streamiteration.iteration.toDouble(), getStreamThroughput(streamiteration.avgBps, streammbit))
        }
        return streamseries
    }

    private fun getThroughputSpannable(isDownload: Boolean, title: String, bytesPerSec: Long): CharSequence {
        // Bytes per second times 8 gives bits per second. At 1048576 bps (1024 x 1024) and above
        // the value is shown in Mbps, otherwise in Kbps. For example, 200000 B/s is 1600000 bps,
        // which shows as about 1.53 Mbps.
        val bps = bytesPerSec * 8
        val mbit = bps >= 1048576
        val bitrate = bps / (if (mbit) 1024 * 1024.toDouble() else 1024.toDouble())
        val spectxt = getString(R.string.arrow_throughput, title,
            if (isDownload) "\u2193" else "\u2191",
            bitrate, if (mbit) "Mbps" else "Kbps")
        // The formatted string holds HTML markup, so it is parsed into styled text here.
        return Html.fromHtml(spectxt)
    }

    private fun getIperfSpannableDownload(): CharSequence {
        val iperfspectxt = "<html><body><font color='green'> \u2193 </font> Download </body><html>"
        return Html.fromHtml(iperfspectxt)
    }

    private fun getHttpThroughputSpannable(httpisDownload: Boolean, httptitle: String, httpbytesPerSec: Long): CharSequence {
        val httpbps = httpbytesPerSec * 8
        val httpmbit = httpbps >= 1048576
        val httpbitrate = httpbps / (if (httpmbit) 1024 * 1024.toDouble() else 1024.toDouble())
        val httpspectxt = getString(R.string.arrow_httpthroughput, httptitle,
            if (httpisDownload) "\u2193" else "\u2191",
            httpbitrate, if (httpmbit) "Mbps" else "Kbps")
        return Html.fromHtml(httpspectxt)
    }

    private fun getStreamThroughputPie(streamisDownload: Boolean, streamtitle: String, streambytesPerSec: Long): CharSequence {
        val streambps = streambytesPerSec * 8
        val streammbit = streambps >= 1048576
        val streambitrate = streambps / (if (streammbit) 1024 * 1024.toDouble() else 1024.toDouble())
        val streampietxt = getString(R.string.arrow_throughput, streamtitle,
            if (streamisDownload) "\u2193" else "\u2191",
            streambitrate, if (streammbit) "Mbps" else "Kbps")
        return Html.fromHtml(streampietxt)
    }

    private fun getStreamThroughputSpannable(streamtitle: String, streambytesPerSec: Long): CharSequence {
        val streambps = streambytesPerSec * 8
        val streammbit = streambps >= 1048576
        val streambitrate = streambps / (if (streammbit) 1024 * 1024.toDouble() else 1024.toDouble())
        val streamspectxt = getString(R.string.arrow_streamthroughput, streamtitle,
            "\u2193",
            streambitrate, if (streammbit) "Mbps" else "Kbps")
        return Html.fromHtml(streamspectxt)
    }

    private fun shouldUseMbps(result: Database.SpeedTestResult): Boolean {
        // Mbps is chosen for the whole result when either the download or the upload peak reaches
        // 1048576 bits per second, so both charts share one unit.
        return result.dlResult.peakBps * 8 >= 1048576 || result.ulResult.peakBps * 8 >= 1048576
    }

    private fun httpshouldUseMbps(httpresult: Database.HttpSpeedTestResult): Boolean {
        return httpresult.dlResult.peakBps * 8 >= 1048576 || httpresult.ulResult.peakBps * 8 >= 1048576
    }

    private fun streamshouldUseMbps(streamresult: Database.StreamTestResult): Boolean {
        // Only one stream peak is checked, with the same 1048576 bps threshold as the speed tests.
        return streamresult.streamResult.peakBps * 8 >= 1048576
    }

    private fun getSmsView(results: Database.SmsTestResults): View {
        // Values, colors and formats line up by index: entry 0 is the successful count in green,
        // entry 1 is the failed count in red. The format arrays must have at least two entries.
        val sent_values = intArrayOf(results.sent, results.sentfailed)
        val sent_colors = intArrayOf(Color.GREEN, Color.RED)
        val sent_formats = getResources().getStringArray(R.array.sms_sent_result_formats)
        val result_values = intArrayOf(results.successful, results.failed)
        val result_colors = intArrayOf(Color.GREEN, Color.RED)
        val result_formats = getResources().getStringArray(R.array.sms_result_formats)

        val sentDataset = CategorySeries("")
        val sentrenderer = DefaultRenderer()
        for (i in sent_values.indices) {
            sentDataset.add(String.format(sent_formats[i], sent_values[i]), sent_values[i].toDouble())
            val r = SimpleSeriesRenderer()
            r.color = sent_colors[i]
            sentrenderer.addSeriesRenderer(r)
        }
        // Slices start at 90 degrees. Pan and zoom are turned off and the legend is hidden,
        // because the labels already carry the counts.
        sentrenderer.startAngle = 90f
        sentrenderer.isInScroll = true
        sentrenderer.setPanEnabled(false)
        sentrenderer.setZoomEnabled(false)
        sentrenderer.setShowLegend(false)
        val rootView = getLayoutInflater().inflate(R.layout.results_sms, null) as LinearLayout
        
        val dataset = CategorySeries("")
        val renderer = DefaultRenderer()
        for (i in result_values.indices) {
            dataset.add(String.format(result_formats[i], result_values[i]), result_values[i].toDouble())
            val r = SimpleSeriesRenderer()
            r.color = result_colors[i]
            renderer.addSeriesRenderer(r)
        }
        renderer.startAngle = 90f
        renderer.isInScroll = true
        renderer.setPanEnabled(false)
        renderer.setZoomEnabled(false)
        renderer.setShowLegend(false)
        
        // Pie charts are added only when at least one SMS was attempted, since an all-zero pie has
        // nothing to draw.
        if (results.attempted > 0) {
            val sent_pieChartView = ChartFactory.getPieChartView(mActivity, sentDataset, sentrenderer)
            val piechartview = ChartFactory.getPieChartView(mActivity, dataset, renderer)
            rootView.addView(piechartview, 2,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.smschart_height)))
            // Both charts are inserted at index 2, so the sent chart added second sits above the
            // received chart.
            rootView.addView(sent_pieChartView, 2,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.smschart_height)))
        }

        // Percentages use integer division and round down, e.g. 7 sent of 9 attempted gives 77%.
        // The zero check avoids dividing by zero.
        val sentsendingRate = if (results.attempted == 0) 0 else results.sent * 100 / results.attempted
        Utils.setTextViewText(rootView, R.id.sms_sentRate, "$sentsendingRate%")
        
        val receiveRate = if (results.attempted == 0) 0 else results.successful * 100 / results.attempted
        Utils.setTextViewText(rootView, R.id.sms_receiveRate, "$receiveRate%")
        Utils.setTextViewText(rootView, R.id.sms_attempted, results.attempted.toString())
        Utils.setTextViewText(rootView, R.id.sms_successful, results.successful.toString())
        Utils.setTextViewText(rootView, R.id.sms_failed, results.failed.toString())
        Utils.setTextViewText(rootView, R.id.sms_sent_successful, results.sent.toString())
        Utils.setTextViewText(rootView, R.id.sms_sent_failed, results.sentfailed.toString())
        // mConfig is lateinit and is read here, so it must be assigned before this view is built,
        // or the access throws.
        Utils.setTextViewText(rootView, R.id.phone_number, mConfig.smsPhoneNumber)

        val phoneNumber = rootView.findViewById<View>(R.id.phone_number)
        // Selecting the phone number view lets a marquee-style text view scroll a long number.
        phoneNumber.isSelected = true
        return rootView
    }
    private fun getCallView(results: Database.CallTestResults): View {
        val values = intArrayOf(results.successful, results.failed)
        val colors = intArrayOf(Color.GREEN, Color.RED)
        val formats = getResources().getStringArray(R.array.call_result_formats)

        val dataset = CategorySeries("")
        val renderer = DefaultRenderer()
        for (i in values.indices) {
            dataset.add(String.format(formats[i], values[i]), values[i].toDouble())
            val r = SimpleSeriesRenderer()
            r.color = colors[i]
            renderer.addSeriesRenderer(r)
        }
        renderer.startAngle = 90f
        renderer.isInScroll = true
        renderer.setPanEnabled(false)
        renderer.setZoomEnabled(false)
        renderer.setShowLegend(false)
        val rootView = getLayoutInflater().inflate(R.layout.results_call, null) as LinearLayout
        if (results.attempted > 0) {
            val piechartview = ChartFactory.getPieChartView(mActivity, dataset, renderer)
            val layoutparms = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getDimension(R.dimen.callchart_height))
            // The pie chart is inserted at child index 2 of the layout, so the layout must have at
            // least two children before it.
            rootView.addView(piechartview, 2, layoutparms)
        }

        Utils.setTextViewText(rootView, R.id.calls_attempted, results.attempted.toString())
        Utils.setTextViewText(rootView, R.id.calls_successful, results.successful.toString())
        Utils.setTextViewText(rootView, R.id.calls_failed, results.failed.toString())
        // Setup rate is the successful calls over the attempted calls, as a rounded-down integer
        // percentage; it shows 0% when nothing was attempted.
        val setupRate = if (results.attempted == 0) 0 else results.successful * 100 / results.attempted
        Utils.setTextViewText(rootView, R.id.call_setup_rate, "$setupRate%")
        Utils.setTextViewText(rootView, R.id.phone_number, mConfig.phoneNumber)
        if (results.successful > 0) {
            // Setup times are stored in milliseconds and shown in seconds, e.g. 1500 becomes 1.5.
            val setupTimesText = getString(R.string.setup_times_format,
                results.minSetupTime / 1000.0f, results.avgSetupTime / 1000.0f,
                results.maxSetupTime / 1000.0f)
            Utils.setTextViewText(rootView, R.id.call_setup_times, setupTimesText)
        } else {
            // Without a successful call there are no setup times to show, so both the label and
            // the value are hidden.
            rootView.findViewById<View>(R.id.call_setup_times_label).visibility = View.GONE
            rootView.findViewById<View>(R.id.call_setup_times).visibility = View.GONE
        }
        return rootView
    }
}
