package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.text.DecimalFormat
import org.achartengine.GraphicalActivity
import org.achartengine.GraphicalView
import org.achartengine.chart.AbstractChart
import org.achartengine.chart.CombinedXYChart
import org.achartengine.chart.LineChart
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.model.XYSeries
import org.achartengine.renderer.XYMultipleSeriesRenderer
import org.achartengine.renderer.XYSeriesRenderer
import org.achartengine.tools.FitZoom
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils.setTextViewText

public class ResultsData {

    private val mActivity: Activity

    private var mConfig: CampaignConfig? = null

    private fun getResources(): Resources {
        return mActivity.resources
    }

    private fun getString(resId: Int, vararg formatArgs: Any): String {
        return mActivity.resources.getString(resId, *formatArgs)
    }

    private fun getDimension(id: Int): Int {
        return mActivity.resources.getDimensionPixelSize(id)
    }

    private fun getColor(id: Int): Int {
        return mActivity.resources.getColor(id)
    }

    private fun getColorString(id: Int): String {
        val tv = TypedValue()
        getResources().getValue(id, tv, false)
        val color = tv.coerceToString().toString()
        // Drops the leading '#' and the alpha byte
        return "#" + color.substring(3)
    }

    private fun getLayoutInflater(): LayoutInflater {
        return mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    private fun getFileSize(size: Long): String {
        var size = size
        var resp = "0"
        if (size != 0L) {
            size = size / 1024L
            if (size < 1024L) {
                resp = DecimalFormat("#.#").format(size.toLong()) + " " + "KB"
            } else {
                val sizeMb = size / 1024.0
                resp = if (sizeMb < 100) {
                    DecimalFormat("##.##").format(sizeMb) + " " + "MB"
                } else {
                    DecimalFormat("###.##").format(sizeMb) + " " + "MB"
                }
            }
        }
        return resp
    }

    /**
     * Builds the iperf results view: the summary table, then a download chart and, only when
     * upload is selected, an upload chart below it. mConfig must be set before this is called, or
     * the `!!` accesses throw.
     */
    private fun getIperfResultView(results: IperfResults): View {
        val mainLayout: View? =
            getLayoutInflater().inflate(R.layout.results_iperf, null)
        updateIperfTableView(mainLayout as LinearLayout, results)
        var dlXYRenderer: XYMultipleSeriesRenderer
        var ulXYRenderer: XYMultipleSeriesRenderer
        var chart: AbstractChart? = null
        dlXYRenderer = createIperfXYMultipleSeriesRenderer(
            true,
            isMbps = true,
            isInteractive = false
        )
        val dlBinaryChart = getIperfChart(
            results, true,
            isMbps = true, dlXYRenderer
        )
        // The chart is null when there are no matching details or no download iterations; the
        // chart view is then left out and only the table remains.
        if (dlBinaryChart != null) {
            chart = dlBinaryChart
            val mView1: GraphicalView = GraphicalView(mActivity, chart)
            mainLayout!!.addView(mView1, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 300
            ))
            // Each tap builds a new interactive renderer rather than reusing dlXYRenderer.
            // getIperfChart appends series renderers to whatever renderer it is given, so reusing
            // one would stack extra series renderers on it.
            mView1.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val chart: AbstractChart? = getIperfChart(
                        results, true,
                        isMbps = true, createIperfXYMultipleSeriesRenderer(
                            true,
                            isMbps = true, isInteractive = true
                        )
                    )
                    val myIntent: Intent = Intent(mActivity, GraphicalActivity::class.java)
                    myIntent.putExtra("chart", chart)
                    // "title" is passed as an explicit null String so GraphicalActivity gets a
                    // title extra with no text.
                    myIntent.putExtra("title", null as String?)
                    mActivity.startActivity(myIntent)
                }
            })
        }
        // Upload charts are built only for campaigns that selected upload. The table step likewise
        // fills upload fields only in that case.
        if (mConfig!!.isUploadSelectedForIperf) {
            ulXYRenderer = createIperfXYMultipleSeriesRenderer(
                false,
                isMbps = true,
                isInteractive = false
            )
            val ulBinaryChart = getIperfChart(
                results, false,
                isMbps = true, ulXYRenderer
            )
            if (ulBinaryChart != null) {
                chart = ulBinaryChart
                val mView2: GraphicalView = GraphicalView(mActivity, chart)
                mView2.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val chart: AbstractChart? = getIperfChart(
                            results, false,
                            isMbps = true, createIperfXYMultipleSeriesRenderer(
                                false,
                                isMbps = true, isInteractive = true
                            )
                        )
                        val myIntent: Intent =
                            Intent(mActivity, GraphicalActivity::class.java)
                        myIntent.putExtra("chart", chart)
                        myIntent.putExtra("title", null as String?)
                        mActivity.startActivity(myIntent)
                    }
                })
                mainLayout.addView(mView2, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 300
                ))
            }
        }
        return mainLayout
    }

    /**
     * isForDownload is not read here; download and upload charts get identical styling.
     */
    private fun createIperfXYMultipleSeriesRenderer(
        isForDownload: Boolean, isMbps: Boolean,
        isInteractive: Boolean
    ): XYMultipleSeriesRenderer {
        val renderer = XYMultipleSeriesRenderer()
        renderer.setChartTitleTextSize(getDimension(R.dimen.iperf_chart_title_text_size).toFloat())
        renderer.setAxisTitleTextSize(getDimension(R.dimen.iperf_chart_axis_text_size).toFloat())
        renderer.setFitLegend(true)
        renderer.setLegendTextSize(getDimension(R.dimen.iperf_chart_legend_text_size).toFloat())
        renderer.setShowGrid(true)
        renderer.setYLabelsAlign(Paint.Align.RIGHT)
        renderer.setXLabelsAlign(Paint.Align.CENTER)
        renderer.setYTitle(if (isMbps) "Mbps" else "Kbps")
        // Inline charts accept clicks (to open the full-screen chart) but cannot pan or zoom. The
        // interactive copy does the reverse and pans and zooms on the X axis only.
        renderer.setClickEnabled(!isInteractive)
        renderer.setPanEnabled(isInteractive, false)
        renderer.setZoomEnabled(isInteractive, false)
        renderer.setZoomButtonsVisible(isInteractive)
        // In-scroll mode lets the inline chart sit inside a scrolling layout.
        renderer.setInScroll(!isInteractive)
        return renderer
    }

    /**
     * Converts a byte count to kilo- or mega-bits using 1024-based units: megabits for download,
     * kilobits for upload. Example: 1,048,576 bytes gives 8.0 for download and 8192.0 for upload.
     * The same formula is repeated in the next two helpers.
     */
    private fun getHttpThroughput(size: Long, isDownload: Boolean): Double {
        return size * 8 / (if (isDownload) 1024 * 1024.0 else 1024.0)
    }

    private fun getStreamThroughput(size: Long, isDownload: Boolean): Double {
        return size * 8 / (if (isDownload) 1024 * 1024.0 else 1024.0)
    }

    private fun getThroughput(size: Long, isDownload: Boolean): Double {
        return size * 8 / (if (isDownload) 1024 * 1024.0 else 1024.0)
    }

    /**
     * Fills the results table. The UDP-only rows (lost datagrams, jitter, bandwidth) are shown
     * only when UDP is selected. In the TCP case the upload UDP rows are hidden here as well, so
     * they stay hidden even when upload is not selected.
     */
    private fun updateIperfTableView(iperfResults: LinearLayout, results: IperfResults?) {
        val decimalFormat: DecimalFormat = DecimalFormat("0.00")
        setTextViewText(
            iperfResults, R.id.download_bit_rate,
            decimalFormat.format(results!!.avgDownloadBitRate) + " Mbps"
        )
        setTextViewText(
            iperfResults, R.id.download_peak_bit_rate,
            decimalFormat.format(results!!.peakDownloadBitRate) + " Mbps"
        )
        setTextViewText(
            iperfResults, R.id.iperf_total_transfer_dl_data,
            decimalFormat.format(results!!.totalDownloadTransfer) + " Mb"
        )
        setTextViewText(
            iperfResults, R.id.iperf_download_iterations, results!!.downloadIteration
                .toString()
        )
        setTextViewText(
            iperfResults, R.id.download_timeduration, mConfig!!.iperfDuration.toString()
        )
        setTextViewText(
            iperfResults, R.id.iperf_dl_resultstatus,
            results!!.dl_success.toString()
        )
        // Download bit rates are formatted to two decimals, e.g. 12.345 becomes "12.35 Mbps".
        // Jitter and loss use plain toString.
        if (mConfig!!.iperfIsUDPSelected) {
            iperfResults.findViewById<View>(R.id.iperf_ldp).visibility = View.VISIBLE
            iperfResults.findViewById<View>(R.id.download_ldp).visibility = View.VISIBLE
            iperfResults.findViewById<View>(R.id.iperf_jitter).visibility = View.VISIBLE
            iperfResults.findViewById<View>(R.id.download_jitter).visibility = View.VISIBLE
            iperfResults.findViewById<View>(R.id.download_band).visibility = View.VISIBLE
            iperfResults.findViewById<View>(R.id.iperf_band).visibility = View.VISIBLE
            setTextViewText(
                iperfResults, R.id.download_band, mConfig!!.iperfBandwidth
                    .toString()
            )
            setTextViewText(
                iperfResults, R.id.download_jitter,
                results!!.avgDownloadjitter.toString()
            )
            setTextViewText(
                iperfResults, R.id.download_ldp,
                results!!.avgDownloadLDP.toString()
            )
        } else {
            iperfResults.findViewById<View>(R.id.iperf_ldp).visibility = View.GONE
            iperfResults.findViewById<View>(R.id.download_ldp).visibility = View.GONE
            iperfResults.findViewById<View>(R.id.iperf_jitter).visibility = View.GONE
            iperfResults.findViewById<View>(R.id.download_jitter).visibility = View.GONE
            iperfResults.findViewById<View>(R.id.download_band).visibility = View.GONE
            iperfResults.findViewById<View>(R.id.iperf_band).visibility = View.GONE
            iperfResults.findViewById<View>(R.id.upload_ldp).visibility = View.GONE
            iperfResults.findViewById<View>(R.id.upload_jitter).visibility = View.GONE
            iperfResults.findViewById<View>(R.id.upload_band).visibility = View.GONE
        }
        setTextViewText(
            iperfResults, R.id.iperf_server_value, mConfig!!.iperfUrl
                .toString()
        )
        setTextViewText(
            iperfResults, R.id.iperf_type_value,
            if (mConfig!!.iperfIsUDPSelected) "UDP" else "TCP"
        )
        setTextViewText(
            iperfResults, R.id.iperf_type_value1,
            if (mConfig!!.iperfIsUDPSelected) "UDP" else "TCP"
        )
        if (mConfig!!.isUploadSelectedForIperf) {
            setTextViewText(
                iperfResults, R.id.upload_bit_rate,
                decimalFormat.format(results!!.avgUploadBitRate) + " Mbps"
            )
            setTextViewText(
                iperfResults, R.id.upload_peak_bit_rate,
                decimalFormat.format(results!!.peakUploadBitRate) + " Mbps"
            )
            setTextViewText(
                iperfResults, R.id.iperf_total_transfer_ul_data,
                decimalFormat.format(results!!.totalUploadTransfer) + " Mb"
            )
            setTextViewText(
                iperfResults, R.id.iperf_upload_iterations,
                results!!.uploadIteration.toString()
            )
            setTextViewText(
                iperfResults, R.id.upload_timeduration, mConfig!!.iperfDuration.toString()
            )
            setTextViewText(
                iperfResults, R.id.iperf_ul_resultstatus,
                results!!.ul_success.toString()
            )
            // This toggles the shared iperf_ldp, iperf_jitter and iperf_band labels again,
            // following the same UDP flag as the download block.
            if (mConfig!!.iperfIsUDPSelected) {
                iperfResults.findViewById<View>(R.id.iperf_ldp).visibility = View.VISIBLE
                iperfResults.findViewById<View>(R.id.upload_ldp).visibility = View.VISIBLE
                iperfResults.findViewById<View>(R.id.upload_jitter).visibility = View.VISIBLE
                iperfResults.findViewById<View>(R.id.iperf_jitter).visibility = View.VISIBLE
                iperfResults.findViewById<View>(R.id.iperf_band).visibility = View.VISIBLE
                iperfResults.findViewById<View>(R.id.upload_band).visibility = View.VISIBLE
                setTextViewText(
                    iperfResults, R.id.upload_jitter,
                    results!!.avgUploadjitter.toString()
                )
                setTextViewText(
                    iperfResults, R.id.upload_band, mConfig!!.iperfBandwidth
                        .toString()
                )
                setTextViewText(
                    iperfResults, R.id.upload_ldp,
                    results!!.avgUploadLDP.toString()
                )
            } else {
                iperfResults.findViewById<View>(R.id.iperf_ldp).visibility = View.GONE
                iperfResults.findViewById<View>(R.id.upload_ldp).visibility = View.GONE
                iperfResults.findViewById<View>(R.id.upload_jitter).visibility = View.GONE
                iperfResults.findViewById<View>(R.id.iperf_jitter).visibility = View.GONE
                iperfResults.findViewById<View>(R.id.iperf_band).visibility = View.GONE
                iperfResults.findViewById<View>(R.id.upload_band).visibility = View.GONE
            }
        }
    }

    /**
     * With a single configured iteration, the result is a per-second time chart of the first
     * detail that matches the direction, or null if that direction ran no iterations. Otherwise it
     * is a per-iteration line chart over all matching details.
     */
    private fun getIperfChart(
        iperfResults: IperfResults?, isForDownload: Boolean, isMbps: Boolean,
        renderer: XYMultipleSeriesRenderer
    ): AbstractChart? {
        val iperfDetailsList: MutableList<IperfResults.IperfDetails?> = ArrayList<IperfResults.IperfDetails?>()
        var title = 0
        var colors: IntArray? = null
        for (detail: IperfResults.IperfDetails? in iperfResults!!.iperfDetailsList!!) {
            // This branch returns on the first match, so later details for the same direction are
            // ignored.
            if (mConfig!!.iterations == 1) {
                if (detail!!.isDownload && isForDownload) {
                    title = R.string.dl_throughput
                    colors = intArrayOf(R.color.dl_throughput, R.color.dl_peak, R.color.dl_fill)
                    return if (iperfResults.downloadIteration > 0) {
                        getIperfTimeChart(detail, true, isMbps, renderer)
                    } else {
                        null
                    }
                }
                if (!detail!!.isDownload && !isForDownload) {
                    title = R.string.ul_throughput
                    colors = intArrayOf(R.color.ul_throughput, R.color.ul_peak, R.color.ul_fill)
                    return if (iperfResults.uploadIteration > 0) {
                        getIperfTimeChart(detail, false, isMbps, renderer)
                    } else {
                        null
                    }
                }
            } else {
                // The title and colors come from the last matching detail; every match in a
                // direction sets the same values.
                if (detail!!.isDownload && isForDownload) {
                    title = R.string.dl_throughput
                    colors = intArrayOf(R.color.dl_throughput, R.color.dl_peak, R.color.dl_fill)
                    iperfDetailsList.add(detail)
                    continue
                }
                if (!detail.isDownload && !isForDownload) {
                    title = R.string.ul_throughput
                    colors = intArrayOf(R.color.ul_throughput, R.color.ul_peak, R.color.ul_fill)
                    iperfDetailsList.add(detail)
                }
            }
        }
        // Null when no detail matches the direction. Callers then add no chart view.
        if (iperfDetailsList.size == 0) {
            return null
        }
        val dataset = XYMultipleSeriesDataset()
        val avgThroughput =
            if (isForDownload) iperfResults.avgDownloadBitRate else iperfResults.avgUploadBitRate
        val iterations =
            if (isForDownload) iperfResults.downloadIteration else iperfResults.uploadIteration
        // The average line runs from x = 1 to x = iterations - 1. The average is truncated to a
        // whole number by toLong, so 7.9 Mbps draws at 7.
        dataset.addSeries(
            getAverageSeries(
                avgThroughput.toLong(),
                1,
                (iterations - 1).toLong(),
                isForDownload,
                isMbps
            )
        )
        var chartRenderer: XYSeriesRenderer
        var seriesRenderer: XYSeriesRenderer
        seriesRenderer = XYSeriesRenderer()
        // The first series renderer pairs with the first series, the average line. Renderers and
        // series must be added in the same order.
        seriesRenderer.setColor(-0x666601)
        chartRenderer = seriesRenderer
        renderer!!.addSeriesRenderer(chartRenderer)
        val lineSeries = getIperfXYSeries(iperfDetailsList, getString(title), isMbps)
        dataset.addSeries(lineSeries)
        seriesRenderer = XYSeriesRenderer()
        seriesRenderer.setColor(getColor(colors!![0]))
        seriesRenderer.setFillBelowLine(true)
        seriesRenderer.setFillBelowLineColor(getColor(colors[2]))
        seriesRenderer.setLineWidth(getDimension(R.dimen.iperf_chart_line_width).toFloat())
        chartRenderer = seriesRenderer
        renderer!!.addSeriesRenderer(chartRenderer)
        renderer!!.setXTitle(getString(R.string.iterations))
        renderer!!.setPanLimits(
            doubleArrayOf(
                lineSeries.minX - 1.0,
                lineSeries.maxX + 1.0,
                lineSeries.minY,
                lineSeries.maxY
            )
        )
        // Only the last 30 points are in view at first. With 50 points the range starts at the x
        // of item 20, and the rest is reachable by panning.
        renderer!!.setInitialRange(
            doubleArrayOf(
                if (lineSeries.itemCount > 30) lineSeries.getX(lineSeries.itemCount - 30) else lineSeries.minX,
                lineSeries.maxX,
                lineSeries.minY,
                lineSeries.maxY
            )
        )
        // Limits the label count to iterations - 2. For 5 iterations that gives at most 3 labels.
        renderer!!.setXLabels(
            Math.min(renderer!!.xLabels - 1, iterations - 2)
        )
        // The Y axis starts half a unit below the lowest point but never below zero.
        renderer!!.setYAxisMin(Math.max(0.0, lineSeries.minY - 0.5))
        renderer!!.setBarSpacing(0.618)
        val margins: IntArray? = renderer!!.margins
        // Widens the left margin by 6 and sets the bottom margin to the legend text size plus 1,
        // so the legend has room.
        margins!![1] = margins[1] + 6
        margins[2] = (renderer!!.legendTextSize + 1).toInt()
        renderer!!.setMargins(margins)
        // The type names pair by position with the dataset's series: the average as "Line" and the
        // throughput as "Bar".
        val dlCombinedChart: AbstractChart? = CombinedXYChart(
            dataset, renderer,
            arrayOf<String>("Line", "Bar")
        )
        // FitZoom resizes the axes to fit the data.
        val fitZoom: FitZoom = FitZoom(dlCombinedChart)
        fitZoom.apply()
        return dlCombinedChart
    }

    private fun getIperfXYSeries(
        iperfDetailsList: MutableList<IperfResults.IperfDetails?>,
        title: String?, isMbps: Boolean
    ): XYSeries {
        val series = XYSeries(title)
        for (iperfDetails: IperfResults.IperfDetails? in iperfDetailsList) {
            val bitRate: Float = getOnlyFloatValue(iperfDetails!!.bitRate)
            series.add(iperfDetails.iteration.toDouble(), bitRate.toDouble())
        }
        return series
    }

    // Parses an iperf rate text into Mbps; unparsable text gives 0
    private fun getOnlyFloatValue(value: String): Float {
        // The filter keeps digits, '.', '-', '?' and '!'. Leftover characters that toFloat cannot
        // read land in the catch and give 0. Example: "512 Kbits/sec" becomes 512 / 1024 = 0.5,
        // and "1.2 Gbits/sec" becomes 1228.8. Text with no unit is taken as Mbps.
        val number = value.replace("[^0-9?!\\.-]".toRegex(), "")
        var retVal = 0.0f
        try {
            if (value.contains("Kbps") || value.contains("Kbits")) {
                retVal = number.toFloat() / 1024
            } else if (value.contains("Gbps") || value.contains("Gbits")) {
                retVal = number.toFloat() * 1024
            } else {
                retVal = number.toFloat()
            }
        } catch (e: NumberFormatException) {
            Log.d("ResultsData", "getOnlyFloatValue: " + e.message)
        }
        return retVal
    }

    /**
     * Null when details are null or hold no per-interval samples.
     */
    private fun getIperfTimeChart(
        details: IperfResults.IperfDetails?,
        isForDownload: Boolean, isMbps: Boolean, renderer: XYMultipleSeriesRenderer
    ): LineChart? {
        if (details == null) {
            return null
        }
        val title: Int
        val lineColor: Int
        val fillColor: Int
        if (isForDownload) {
            title = R.string.dl_throughput
            lineColor = R.color.dl_throughput
            fillColor = R.color.dl_fill
        } else {
            title = R.string.ul_throughput
            lineColor = R.color.ul_throughput
            fillColor = R.color.ul_fill
        }
        if (details.iperfBinaryDetailsList.size == 0) {
            return null
        }
        val dataset = XYMultipleSeriesDataset()
        // The average line spans x = 0 to the number of samples, using the detail's overall bit
        // rate truncated to a whole number.
        dataset.addSeries(
            getAverageSeries(
                getOnlyFloatValue(details.bitRate).toLong(), 0,
                details.iperfBinaryDetailsList.size.toLong(), isForDownload, isMbps
            )
        )
        var chartRenderer: XYSeriesRenderer
        var seriesRenderer: XYSeriesRenderer
        seriesRenderer = XYSeriesRenderer()
        seriesRenderer.setColor(-0x666601)
        chartRenderer = seriesRenderer
        renderer.addSeriesRenderer(chartRenderer)
        val lineSeries: XYSeries =
            getIperfTimeThroughputSeries(details.iperfBinaryDetailsList, title, isMbps)
        dataset.addSeries(lineSeries)
        seriesRenderer = XYSeriesRenderer()
        seriesRenderer.setColor(getColor(lineColor))
        seriesRenderer.setFillBelowLine(true)
        seriesRenderer.setFillBelowLineColor(getColor(fillColor))
        seriesRenderer.setLineWidth(getDimension(R.dimen.speedchart_line_width).toFloat())
        chartRenderer = seriesRenderer
        renderer.addSeriesRenderer(chartRenderer)
        renderer.setXTitle(getString(R.string.time))
        renderer.setPanLimits(
            doubleArrayOf(
                lineSeries.minX - 1.0,
                lineSeries.maxX + 1.0,
                lineSeries.minY,
                lineSeries.maxY
            )
        )
        renderer.setInitialRange(
            doubleArrayOf(
                if (lineSeries.itemCount > 30) lineSeries.getX(lineSeries.itemCount - 30) else lineSeries.minX,
                lineSeries.maxX,
                lineSeries.minY,
                lineSeries.maxY
            )
        )
        // The Y axis is clamped at zero, as in the per-iteration chart.
        renderer.setYAxisMin(Math.max(0.0, lineSeries.minY - 0.5))

        val margins: IntArray? = renderer.margins
        margins!!.set(1, margins[1] + 6)
        margins[2] = (renderer.legendTextSize + 1).toInt()
        renderer.setMargins(margins)

        // The 0.1f argument is passed to TimeChart's constructor.
        val dlCombinedChart: TimeChart = TimeChart(dataset, renderer, .1f)
        val fitZoom: FitZoom = FitZoom(dlCombinedChart)
        fitZoom.apply()
        return dlCombinedChart
    }

    /**
     * Builds the throughput-over-time series. It opens with a (0, 0) point, then places each
     * sample at its time offset from the first sample plus 1000. The first sample lands at 1000,
     * after the origin point. Samples at 5000 and 6000 map to 1000 and 2000.
     */
    private fun getIperfTimeThroughputSeries(
        binaryDetailsList: MutableList<IperfResults.IperfBinaryDetails?>,
        title: Int, isMbps: Boolean
    ): XYSeries {
        val series = XYSeries(getString(title))
        // An empty list yields an empty series with only a title.
        if (!binaryDetailsList.isEmpty()) {
            val start = binaryDetailsList.get(0)!!.time
            series.add(0.0, 0.0)
            for (details: IperfResults.IperfBinaryDetails? in binaryDetailsList) {
                val `val`: Float = getOnlyFloatValue(details!!.bitRate)
                series.add((details.time - start + 1000).toDouble(), `val`.toDouble())
            }
        }
        return series
    }
}
