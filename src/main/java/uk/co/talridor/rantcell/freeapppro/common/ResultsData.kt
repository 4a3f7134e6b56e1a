package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.graphics.Color
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import java.util.Locale
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils
import android.content.Intent
import android.view.ViewGroup
import android.widget.RatingBar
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
import android.graphics.Paint
import org.achartengine.model.XYSeries
import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import java.text.DecimalFormat
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils.setTextViewText
import android.graphics.Rect
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler
import java.text.SimpleDateFormat
import java.util.Date
import android.database.Cursor
import android.os.AsyncTask
import android.widget.BaseExpandableListAdapter
import android.widget.Toast
import java.text.DateFormat
import java.util.ArrayList
import kotlin.text.Regex
import com.inqbarna.tablefixheaders.TableFixHeaders
import kotlin.math.max
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.CALL_TEST
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.HTTPSPEED_TEST
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.IPERF_TEST
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.PING_TEST
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.SMS_TEST
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.SPEED_TEST
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.STREAM_TEST
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.WEB_TEST
import uk.co.talridor.rantcell.freeapppro.common.service.Database.CallTestResults
import uk.co.talridor.rantcell.freeapppro.common.service.Database.HttpSpeedTestResult
import uk.co.talridor.rantcell.freeapppro.common.service.Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration
import uk.co.talridor.rantcell.freeapppro.common.service.Database.HttpWebResults
import uk.co.talridor.rantcell.freeapppro.common.service.Database.HttpWebResults.HttpWebTestIteration
import uk.co.talridor.rantcell.freeapppro.common.service.Database.PingResults
import uk.co.talridor.rantcell.freeapppro.common.service.Database.Results
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SmsTestResults
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SpeedTestResult
import uk.co.talridor.rantcell.freeapppro.common.service.Database.StreamTestResult

// Builds the result views for ping, speed, HTTP speed, stream and web tests.
// It also builds the stream test pie charts and
// legend view, the per-iteration series for streaming metrics, and the speed and HTTP speed
// time charts.
// Builds the charts, chart series and chart renderers, plus the summary text and
// views for speed, HTTP, stream, SMS and call results.
open class ResultsData(
    private val mActivity: Activity, private val mResultsView: ExpandableListView,
    // Expanded-group flags restored by ResultsActivity, indexed by group position in
    // expandGroup; null on a fresh start.
    private val mResultsExpanded: BooleanArray?,
    private val mDetailsView: ExpandableListView,
    private val mDetailsExpanded: BooleanArray?,
    private val mDbName: String,
    private val mTitletv: TextView
) {
    /**
     * The config stays unset until the results are read, and every view builder dereferences it
     * with !!, so these builders must run only after it is set.
     */
    private lateinit var mConfig: CampaignConfig
    /**
     * Resolved address of the ping host, read from the config cursor in doInBackground.
     * getPingView shows it in parentheses beside the host name only when at least one ping
     * iteration succeeded; otherwise it is never displayed.
     */
    private var mPingIp: String? = null

    /**
     * FTP download size in bytes, read from the config cursor. The speed summary formats it with
     * getFileSize, and the speed details table prints the raw byte count for download rows; upload
     * rows use mConfig.ftpFileSize instead.
     */
    private var mDownloadFileSize: Long = 0
    /**
     * HTTP download size in bytes, read from the config cursor. It plays the same part for the
     * HTTP speed summary and the HTTP speed details table that mDownloadFileSize plays for FTP.
     */
    private var mHttpDownloadFileSize: Long = 0
    /**
     * Stream video duration read from the config cursor. getStreamView prints it as is, followed
     * by the word Seconds, with no unit conversion.
     */
    private var mVideoDuration: Long = 0

    /**
     * Entry point for showing results. It only starts the background read and returns at once; the
     * lists are filled later, on the UI thread, in ReadDbTask.onPostExecute.
     */
    fun loadResults() {
        // A fresh task object is needed for every call because an AsyncTask instance can be
        // executed only once. The database name becomes the task's single vararg parameter, read
        // back as filename[0].
        val mDbReadTask = ReadDbTask()
        mDbReadTask.execute(mDbName)
    }

    /**
     * Builds the ping summary from the aggregated PingResults plus the host and iteration count in
     * mConfig. Each text field is filled through a string resource that takes the numbers as
     * format arguments.
     */
    private fun getPingView(results: Database.PingResults): View {
        val view: View = getLayoutInflater().inflate(R.layout.results_ping, null)
        // The host comes from the config. The resolved address is appended only when some
        // iteration succeeded: a run with two successes shows the host followed by the address in
        // parentheses, while an all-failed run shows the bare host.
        val sb = StringBuilder(mConfig!!.pingHost)
        if (results.successfulIterations > 0) {
            sb.append(" (").append(mPingIp).append(")")
        }
        Utils.setTextViewText(view, R.id.host, sb.toString())
        // Packet loss is an integer percentage of packets sent. For example, 3 lost of 7 sent
        // gives 300 / 7 = 42. When nothing was sent the percentage is forced to 0 instead of
        // dividing.
        val spanText: Spanned = Html.fromHtml(
            getString(
                R.string.ping_packets,
                results.sent, results.received, results.lost,
                if (results.sent == 0) 0 else (results.lost * 100 / results.sent)
            )
        )
        Utils.setTextViewSpannable(view, R.id.packets, spanText)
        Utils.setTextViewText(
            view, R.id.rtt,
            getString(R.string.ping_rtt, results.min, results.avg, results.max)
        )
        Utils.setTextViewText(view, R.id.jitter, getString(R.string.ping_jitter, results.jitter))
        // Success rate as successful/configured iterations followed by an integer percentage. For
        // example, 4 successes in 5 configured iterations prints 4/5 (80 %); 2 of 3 prints 2/3 (66
        // %) because the division truncates.
        Utils.setTextViewText(
            view, R.id.success_rate,
            String.format(
                "%d/%d (%d %%)",
                results.successfulIterations,
                mConfig!!.iterations,
                (results.successfulIterations * 100) / mConfig!!.iterations
            )
        )
        return view
    }

    /**
     * Builds the FTP speed summary: a table of average and peak throughput, file size and
     * iteration counts per direction, followed by up to two charts appended below it.
     */
    private fun getSpeedView(result: Database.SpeedTestResult): View {
        val container = getLayoutInflater().inflate(R.layout.results_speed, null) as LinearLayout
        // A zero ftpFileSize is the only test this method uses for a missing upload. When it is
        // zero, column 2 of the table collapses, the upload fields are never written and no upload
        // chart is built.
        if (mConfig!!.ftpFileSize == 0L) {
            val table = container.findViewById<TableLayout>(R.id.table)
            table.setColumnCollapsed(2, true)
        }

        //download
        Utils.setTextViewSpannable(
            container, R.id.download_average,
            getThroughputSpannable(true, getColorString(R.color.dl_avg), result.dlResult!!.avgBps)
        )
        // Average and peak text come from getThroughputSpannable, which picks Mbps or Kbps per
        // value on its own. The two figures can therefore carry different units; for example, the
        // peak may be in Mbps while the average is still in Kbps.
        Utils.setTextViewSpannable(
            container, R.id.download_peak,
            getThroughputSpannable(true, getColorString(R.color.dl_peak), result.dlResult.peakBps)
        )

        // The file size label gets an "x N" suffix when several connections were configured. For
        // example, 5,242,880 bytes with 4 connections becomes 5120 KB, then 5.0 MB, and prints as
        // "5 MB x 4".
        Utils.setTextViewText(
            container, R.id.download_filesize,
            (getFileSize(mDownloadFileSize)
                + if (mConfig!!.ftpConnections == 1) "" else " x " + mConfig!!.ftpConnections)
        )
        // The iteration count is the number of stored download iterations, not mConfig.iterations,
        // so iterations that wrote no row are not counted.
        Utils.setTextViewText(container, R.id.download_iterations, result.dlResult.iterations.size.toString())

        Utils.setTextViewText(container, R.id.server_value, mConfig!!.ftpServer)

        //upload
        if (mConfig!!.ftpFileSize != 0L) {
            // Upload figures are read from ulResult only inside this guard, because with no upload
            // file configured the upload section is left at its layout defaults.
            Utils.setTextViewSpannable(
                container, R.id.upload_average,
                getThroughputSpannable(
                    false,
                    getColorString(R.color.ul_avg),
                    result.ulResult!!.avgBps
                )
            )
            Utils.setTextViewSpannable(
                container, R.id.upload_peak,
                getThroughputSpannable(
                    false,
                    getColorString(R.color.ul_peak),
                    result.ulResult.peakBps
                )
            )
            Utils.setTextViewText(
                container, R.id.upload_filesize,
                (getFileSize(mConfig!!.ftpFileSize)
                    + if (mConfig!!.ftpConnections == 1) "" else " x " + mConfig!!.ftpConnections)
            )
            Utils.setTextViewText(container, R.id.upload_iterations, result.ulResult.iterations.size.toString())
        }

        //chart
        val params = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            getDimension(R.dimen.speedchart_height)
        )
        // The same LayoutParams object is passed to both addView calls, so the download and upload
        // charts share one height and top margin.
        params.topMargin = getDimension(R.dimen.speedchart_topmargin)
        // The unit is chosen once from the higher of the two peaks so that the download and upload
        // charts use the same axis unit. The flag travels through the parameter named isUdp into
        // the renderer title and the throughput conversion.
        val useMbps = shouldUseMbps(result)
        // Null comes back when there is nothing to plot, for example no iterations, or a single
        // iteration with no throughput samples. In that case no chart space is reserved.
        var chartView = getSpeedChartView(result.dlResult, true, useMbps)
        if (chartView != null) {
            container.addView(chartView, params)
        }
        // The upload chart is built under the same zero-size test as the upload table column, so
        // the table and the chart appear or disappear together.
        if (mConfig!!.ftpFileSize != 0L) {
            chartView = getSpeedChartView(result.ulResult, false, useMbps)
            if (chartView != null) {
                container.addView(chartView, params)
            }
        }
        return container
    }

    /**
     * Builds the HTTP speed summary. Its structure mirrors getSpeedView, but the upload parts
     * start hidden in the layout and are revealed one by one when an upload size is configured.
     */
    private fun getHttpSpeedView(result: Database.HttpSpeedTestResult): View {
        val container = getLayoutInflater().inflate(R.layout.results_httpspeed, null) as LinearLayout
        // With no HTTP upload size, the upload column collapses and the whole upload result layout
        // is set to GONE, so nothing about upload is shown.
        if (mConfig!!.httpUploadFileSize == 0L) {
            val table = container.findViewById<TableLayout>(R.id.httptable)
            table.setColumnCollapsed(2, true)
            container.findViewById<View>(R.id.httpuploadlayoutresult).visibility = View.GONE
        }
        // The server field is made visible explicitly before it is filled, so it appears even if
        // the layout declares it hidden.
        container.findViewById<View>(R.id.httpserver_value).visibility = View.VISIBLE
        Utils.setTextViewSpannable(container, R.id.httpserver_value, mConfig!!.httpServer)
        Utils.setTextViewSpannable(
            container, R.id.httpdownload_average,
            getHttpThroughputSpannable(
                true,
                getColorString(R.color.httpdl_avg),
                result.dlResult.avgBps
            )
        )
        Utils.setTextViewSpannable(
            container, R.id.httpdownload_peak,
            getHttpThroughputSpannable(true, getColorString(R.color.httpdl_peak),result.dlResult.peakBps)
        )
        Utils.setTextViewText(
            container, R.id.httpdownload_filesize,
            (getFileSize(mHttpDownloadFileSize) + if (mConfig!!.httpConnections == 1) ""
            else " x " + mConfig!!.httpConnections)
        )
        Utils.setTextViewText(
            container,
            R.id.httpdownload_iterations,
            result.dlResult.iterations.size.toString()
        )
        if (mConfig!!.httpUploadFileSize != 0L) {
            // These upload rows are turned visible only in this branch; without an upload size
            // they keep the visibility the layout gives them.
            for (id in intArrayOf(
                R.id.httpupload,
                R.id.httpupload_average,
                R.id.httpupload_peak,
                R.id.httpupload_filesize
            )) {
                container.findViewById<View>(id).visibility =
                    View.VISIBLE
            }
            // The upload server address has its own scroll container, and both the container and
            // the text must be made visible for the address to appear.
            container.findViewById<View>(R.id.httpserver_upload_scrollView).visibility =
                View.VISIBLE
            val uploadv = container.findViewById<TextView>(R.id.httpserver_upload)
            uploadv.visibility = View.VISIBLE
            uploadv.text = mConfig!!.httpUploadServer
            // The upload average and peak use getThroughputSpannable with the HTTP upload colours.
            // The numbers are computed exactly as getHttpThroughputSpannable computes the download
            // figures; only the string resource differs.
            Utils.setTextViewSpannable(
                container, R.id.httpupload_average,
                getThroughputSpannable(
                    false,
                    getColorString(R.color.httpul_avg),
                    result.ulResult.avgBps
                )
            )
            Utils.setTextViewSpannable(
                container, R.id.httpupload_peak,
                getThroughputSpannable(
                    false,
                    getColorString(R.color.httpul_peak),
                    result.ulResult.peakBps
                )
            )
            Utils.setTextViewText(
                container, R.id.httpupload_filesize,
                (getFileSize(mConfig!!.httpUploadFileSize) + if (mConfig!!.httpConnections == 1) ""
                else " x " + mConfig!!.httpConnections)
            )
            Utils.setTextViewText(
                container,
                R.id.httpupload_iterations,
                result.ulResult.iterations.size.toString()
            )
        }
        //chart
        val params = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            getDimension(R.dimen.httpspeedchart_height)
        )
        params.topMargin = getDimension(R.dimen.httpspeedchart_topmargin)
        // The download chart goes into the dedicated httpdownloadgraphview layout. The upload
        // chart, further down, is appended to the end of the outer container instead.
        val downloadlayout = container.findViewById<LinearLayout>(R.id.httpdownloadgraphview)
        // As for FTP, one unit is picked from the higher peak of download and upload, so both HTTP
        // charts share it.
        val useMbps = httpshouldUseMbps(result)
        var HttpchartdlView = getHttpSpeedChartView(result.dlResult, true, useMbps)
        if (HttpchartdlView != null) {
            downloadlayout.addView(HttpchartdlView, params)
        }
        if (mConfig!!.httpUploadFileSize != 0L) {
            // This assigns the same top margin the params already hold, so the upload chart is
            // added with exactly the download chart's params.
            params.topMargin = getDimension(R.dimen.httpspeedchart_topmargin)
            HttpchartdlView = getHttpSpeedChartView(result.ulResult, false, useMbps)
            if (HttpchartdlView != null) {
                container.addView(HttpchartdlView, params)
            }
        }
        return container
    }

    /**
     * Builds the streaming summary: the URL, throughput and duration fields, then zero, one or
     * three pie charts, followed by the throughput chart.
     */
    private fun getStreamView(result: Database.StreamTestResult): View {
        val container = getLayoutInflater().inflate(R.layout.results_stream, null) as LinearLayout
        if (mConfig!!.streamUrl != "") {
            val table = container.findViewById<TableLayout>(R.id.streamtable)
            table.setColumnCollapsed(3, true)
        }
        // The stream URL is written into a spannable field, so the text is shown as given.
        Utils.setTextViewSpannable(container, R.id.streamVideoId_value, mConfig!!.streamUrl)
        Utils.setTextViewSpannable(
            container, R.id.streamtest_average,
            getHttpThroughputSpannable(
                true,
                getColorString(R.color.stream_avg),
                result.streamResult.avgBps
            )
        )
        Utils.setTextViewSpannable(
            container, R.id.streamtest_peak,
            getHttpThroughputSpannable(
                true,
                getColorString(R.color.stream_peak),
                result.streamResult.peakBps
            )
        )
        // The duration is printed as the stored number followed by the word Seconds, with no
        // conversion. For example, a stored 30 prints "30 Seconds".
        Utils.setTextViewText(
            container,
            R.id.streamtest_durationValue,
            """${mVideoDuration} ${"Seconds"}"""
        )

        // The iteration count is the size of the stored iteration list, not the configured count.
        Utils.setTextViewText(
            container,
            R.id.streamtest_iterations,
            result.streamResult.iterations.size.toString()
        )


        //chart
        var params: LinearLayout.LayoutParams
        if (mConfig!!.iterations == 1) {
            params = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            params.topMargin = getDimension(R.dimen.streamchart_topmargin)
        } else {
            params = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            params.topMargin = getDimension(R.dimen.streamchart_topmargin)
        }
        // Pie charts are drawn unless the three rating totals and the average load time are all
        // zero; any one non-zero total is enough to show them.
        val showPieChart =
            !(result.streamResult.TotalFairRating == 0L && result.streamResult.TotalGoodRating == 0L && result.streamResult.TotalPoorRating == 0L && result.streamResult.AvgLoadTime == 0L)
        // With one configured iteration, the pies describe that iteration's own times and
        // resolutions. Any exception, including a missing first iteration, is caught and only
        // logged, so the summary still appears without the pie.
        if (mConfig!!.iterations == 1 && showPieChart) {
            try {
                val iteration: Database.StreamTestResult.StreamResult.StreamTestIteration =
                    result.streamResult.iterations[0]
                val pieChartView = getStreamTimePieChart(iteration)
                if (pieChartView != null) {
                    container.addView(pieChartView, params)
                }
            } catch (ex: Exception) {
                Log.e(ex.toString())
            }
        } else if (showPieChart) {
            val pieChartView = getStreamTimePieChartMultiple(result.streamResult)
            if (pieChartView != null) {
                container.addView(pieChartView, params)
            }
        }
        // Mbps is chosen when the stream peak reaches 1,048,576 bits per second, that is 131,072
        // bytes per second; below that the chart uses Kbps.
        val useMbps = streamshouldUseMbps(result)
        // The chart is a time plot for a single iteration or an average-plus-bars chart for
        // several; it is skipped when it would be empty.
        val chartView = getStreamChartView(result.streamResult, useMbps)
        if (chartView != null) {
            container.addView(
                chartView, LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    getDimension(R.dimen.streamchart_height)
                )
            )
        }
        return container
    }

    /**
     * Builds the web page load summary: the URL, the iteration count, the total data, the total
     * and average timing, and then the single or multiple iteration pie block.
     */
    private fun getHttpWebLoadingView(results: Database.HttpWebResults): View {
        val container =
            getLayoutInflater().inflate(R.layout.results_http_web, null) as LinearLayout
        Utils.setTextViewText(container, R.id.http_web_url_value, mConfig!!.webtestURL)
        Utils.setTextViewText(
            container,
            R.id.http_web_iteration_value,
            mConfig!!.iterations.toString()
        )
        // Total data is stored in bytes and shown through getFileSize, so anything under 1024
        // bytes shows as 0 KB.
        Utils.setTextViewText(
            container,
            R.id.http_web_data_value,
            getFileSize(results.totalData)
        )

        val helpbutton = container.findViewById<AppCompatImageView>(R.id.http_web_help_icon)
        helpbutton.setOnClickListener(View.OnClickListener {
        })
        // The timing figures are computed only when a positive total load time exists; otherwise
        // both fields show NS, and this also keeps the average from dividing by zero.
        if (results.totalPageLoadingTime > 0) {
            Utils.setTextViewText(
                container,
                R.id.http_web_total_time_value,
                String.format(
                    Locale.UK, "%3.2f sec",
                    (results.totalPageLoadingTime / 1000F)
                )
            )
            // The average rate is bytes per second, because the load time is in milliseconds. For
            // example, 2,048,000 bytes over 4000 ms gives 512,000, which getFileSize shows as 500
            // KB.
            val analysis = results.totalData * 1000 / results.totalPageLoadingTime
            Utils.setTextViewText(container, R.id.http_web_average_data_value, getFileSize(analysis))
        } else {
            Utils.setTextViewText(container, R.id.http_web_total_time_value,"NS")
            Utils.setTextViewText(container, R.id.http_web_average_data_value,"NS")
        }
        // More than one configured iteration selects the aggregate pies, exactly one selects the
        // single iteration pies, and zero adds no pie block at all.
        if (mConfig!!.iterations > 1) {
            val pieChart = getHttpWebTimePieChartMultiple(
                results,
                results.successCount > 0
            )
            container.addView(pieChart, LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT))
        } else if (mConfig!!.iterations == 1) {
            val pieChart = getHttpWebTimePieChart(
                results,
                results.successCount > 0
            )
            container.addView(pieChart, LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT))
        }

        return container
    }

    /**
     * Builds the single iteration web pie block by inserting three pie charts at fixed child
     * indices of an inflated layout and filling the text beside each chart. Child indices 2, 5 and
     * 9 count the charts already inserted, so the insert order must stay ascending.
     */
    private fun getHttpWebTimePieChart(
        results: Database.HttpWebResults,
        success: Boolean
    ): View {
        val container =
            getLayoutInflater().inflate(R.layout.results_http_web_pie_single, null) as LinearLayout
        // Failures are derived, not stored: configured iterations minus successes. For example, 1
        // configured iteration with 0 successes gives 1 failed slice.
        val successCount = results.getSuccessCount()
        val failCount = mConfig!!.iterations - successCount
        val colors = intArrayOf(Color.GREEN, Color.RED)
        val values = arrayOf<Double>(successCount.toDouble(), failCount.toDouble())
        val labels = arrayOf("OK", "Failed/Aborted")
        // The chart is inserted as child 2, ahead of the layout's own views from that index on.
        // Each later fixed index counts this inserted chart.
        container.addView(
            createPieChart(mActivity, values, labels,colors),
            2,
            LayoutParams(-1, getDimension(R.dimen.streampiechart_height))
        )
        Utils.setTextViewText(container, R.id.http_web_success_value, successCount.toString())
        Utils.setTextViewText(container, R.id.http_web_failure_value, failCount.toString())
        val webresponseTime: Double
        // A stored value of -1 means the time was not recorded, and it is shown as 0.0 seconds;
        // other values are converted from milliseconds to seconds.
        webresponseTime = if (results.responseTime != -1L) {
            (results.responseTime / 1000F).toDouble()
        } else {
            0.0
        }
        val pageLoadingTime: Double
        pageLoadingTime = if (results.pageLoadingTime != -1L) {
            (results.pageLoadingTime / 1000F).toDouble()
        } else {
            0.0
        }
        val totalTime: Double
        totalTime = if (results.totalPageLoadingTime != -1L) {
            (results.totalPageLoadingTime / 1000F).toDouble()
        } else {
            0.0
        }
        // This pie compares the response time with pageLoadingTime, while the label written below
        // it shows totalPageLoadingTime.
        val Colors1 = intArrayOf(Color.parseColor("#9C45C8"), Color.parseColor("#00FFFF"))
        val values1 = arrayOf<Double>(webresponseTime, pageLoadingTime)
        val label1 = arrayOf("Web Response Time", "Total Webpage Load Time")
        container.addView(
            createPieChart(mActivity, values1, label1,Colors1),
            5,
            LayoutParams(-1, getDimension(R.dimen.streampiechart_height))
        )
        Utils.setTextViewText(
            container,
            R.id.http_web_response_time_value,
            String.format(Locale.UK, "%8.2f sec", webresponseTime)
        )
        Utils.setTextViewText(
            container,
            R.id.http_web_page_load_value,
            String.format(Locale.UK, "%8.2f sec", totalTime)
        )
        // Both slices default to 1.0, so a page with no recorded visible time draws two equal
        // halves while the label still reads 1.00 sec.
        var visiblTime = 1.0
        var remaining = 1.0
        if (results.visibleTime != -1L) {
            visiblTime = (results.visibleTime / 1000F).toDouble()
            if (results.totalPageLoadingTime != -1L) {
                // The remainder is total minus visible load time, in seconds. For example, visible
                // 1500 ms and total 4000 ms give slices of 1.5 and 2.5.
                remaining = ((results.totalPageLoadingTime - results.visibleTime).toDouble()) / 1000.0
            }
        }
        val colors2 = intArrayOf(Color.parseColor("#8C2352"), Color.parseColor("#00FFFF"))
        val values2 = arrayOf<Double>(visiblTime, remaining)
        val label2 = arrayOf("Visible Time", "Total Webpage Load Time")
        // Inserted at 9, after the two earlier inserts at 2 and 5 have already shifted the
        // layout's children.
        val pieChart2 = createPieChart(mActivity, values2, label2,colors2)
        container.addView(
            pieChart2,
            9,
            LayoutParams(LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height))
        )
        Utils.setTextViewText(
            container,
            R.id.http_web_visible_time_value,
            String.format(Locale.UK, "%8.2f sec", visiblTime)
        )
        // The difference field is filled with the total load time, not with the remainder value
        // used in the pie.
        Utils.setTextViewText(
            container,
            R.id.http_web_different_value,
            String.format(Locale.UK, "%8.2f sec", totalTime)
        )
        // The good, fair and poor legend table belongs to the multiple iteration view and is
        // always hidden here.
        val tableResult = container.findViewById<TableLayout>(R.id.ratinglegends)
        tableResult.visibility = View.GONE

        // Stars are set only for one configured iteration that succeeded; otherwise the rating bar
        // keeps the state it has in the layout.
        if (mConfig!!.iterations == 1 && success) {

            Utils.setRatingBar(container, R.id.webratingBar,0)


            ((results.totalIterations[0]) as Database.HttpWebResults.HttpWebTestIteration).getPerformanceString()


            // The first stored iteration carries the rating; a null rating leaves zero stars.
            if (((results.totalIterations[0]) as Database.HttpWebResults.HttpWebTestIteration).getPerformanceString() == null) {

                // no performance rating, show 0 stars
                Utils.setRatingBar(container, R.id.webratingBar,0)
            } else {

                // The rating text maps to stars: Poor gives 1, Fair gives 2 and Good gives 3. Any
                // other text gives 0 stars.
                when(((results.totalIterations[0] as Database.HttpWebResults.HttpWebTestIteration).getPerformanceString())){

                    "Poor" ->(Utils.setRatingBar(container, R.id.webratingBar,1))

                    "Fair"->(Utils.setRatingBar(container, R.id.webratingBar,2))
				
                    "Good"->(Utils.setRatingBar(container, R.id.webratingBar,3))
	
				else -> {
						Utils.setRatingBar(container, R.id.webratingBar,0)}
                }
            }

        }
        return container
    }

    /**
     * Builds the aggregate web pie block from the same layout as the single view. It adds a good,
     * fair and poor pie when more than one iteration ran and showRating is true.
     */
    private fun getHttpWebTimePieChartMultiple(aHttpWebResults: Database.HttpWebResults, showRating: Boolean): View {
        val v = getLayoutInflater().inflate(R.layout.results_http_web_pie_single, null) as LinearLayout
        var good = 0
        val success = aHttpWebResults.successCount
        // Failures are again configured iterations minus successes, so iterations that stored no
        // row count as failures. For example, 5 configured with 3 successes gives 2 failures.
        val failed = mConfig.iterations - success
        var colors = intArrayOf(Color.GREEN, Color.RED)
        var values = arrayOf(success.toDouble(), failed.toDouble())
        var names = arrayOf("OK", "Failed/Aborted")
        val httpWebSuccessChart = createPieChart(mActivity, values, names, colors)
        // This view inserts its first chart at child 1, while the single iteration view inserts it
        // at child 2, so the two views place the success pie differently in the same layout.
        v.addView(httpWebSuccessChart, 1,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))

        Utils.setTextViewText(v, R.id.http_web_success_value, Integer.toString(success))
        Utils.setTextViewText(v, R.id.http_web_failure_value, Integer.toString(failed))

        //if response time
        var respTime = 0.0
        if (aHttpWebResults.responseTime != -1L) {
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

        // In this view the response-time pie compares the response time with the total page load
        // time, not with pageLoadingTime as the single view does.
        colors = intArrayOf(Color.parseColor("#9C45C8"), Color.parseColor("#00FFFF"))
        values = arrayOf(respTime, totalLoadTime)
        names = arrayOf<String>("Web Response Time", "Total Webpage Load Time")
        val httpWebResponseTimeChart = createPieChart(mActivity, values, names, colors)
        v.addView(httpWebResponseTimeChart, 5,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))
        Utils.setTextViewText(v, R.id.http_web_response_time_value,
                String.format(Locale.UK, "%8.2f sec", respTime))
        Utils.setTextViewText(v, R.id.http_web_page_load_value,
                String.format(Locale.UK, "%8.2f sec", totalLoadTime))

        // As in the single view, a missing visible time leaves both slices at 1.0.
        var visibleTime = 1.0
        var difference = 1.0
        if (aHttpWebResults.visibleTime != -1L) {
            visibleTime = (aHttpWebResults.visibleTime.toFloat() / 1000).toDouble()
            if (aHttpWebResults.totalPageLoadingTime != -1L) {
                difference = (aHttpWebResults.totalPageLoadingTime - aHttpWebResults.visibleTime).toDouble() / 1000
            }
        }

        colors = intArrayOf(Color.parseColor("#8C2352"), Color.parseColor("#00FFFF"))
        values = arrayOf(visibleTime, difference)
        names = arrayOf<String>("Visible Time", "Total Webpage Load Time")
        val httpWebVisibleTimeChart = createPieChart(mActivity, values, names, colors)
        // Index 9 counts the two charts inserted at 1 and 5.
        v.addView(httpWebVisibleTimeChart, 9,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))
        Utils.setTextViewText(v, R.id.http_web_visible_time_value, String.format(Locale.UK, "%8.2f sec", visibleTime))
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
            for (i in aHttpWebResults.totalIterations) {
                // Iterations with no rating are skipped, and unknown rating texts fall into the
                // empty else branch, so they count toward none of the three totals.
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



            // The rating pie is added only if at least one iteration has a known rating. For
            // example, 2 Good, 0 Fair and 1 Poor draws a two-slice pie.
            if (good != 0 || fair != 0 || poor != 0) {

                v.addView(remain_chart, 13,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))

            }

        }

        return v
    }
    /**
     * Shared pie builder. Slice i takes values[i], names[i] and colors[i], so all three arrays
     * must have the same length and order.
     */
    private fun createPieChart(activity: Activity,
                               values: Array<Double>,
                               names: Array<String>,
                               colors: IntArray): GraphicalView {
        val series = CategorySeries("")
        val renderer = DefaultRenderer()
        val seriesRenderer = SimpleSeriesRenderer()

        for (i in values.indices) {
            // Each name is passed through String.format with its value. A name containing a
            // specifier such as %.1f would show the value; the plain names used by the callers
            // come out unchanged.
            series.add(String.format(names[i], values[i]), values[i])
            val r = SimpleSeriesRenderer()
            r.color = colors[i]
            renderer.addSeriesRenderer(r)
        }
        // Labels and the legend are switched off, so the slice colours and the text views around
        // the chart carry all the meaning. Pan and zoom are off so the chart does not fight the
        // list's scrolling.
        renderer.startAngle = 90f
        renderer.setShowLabels(false)
        renderer.isInScroll = true
        renderer.isPanEnabled = false
        renderer.isZoomEnabled = false
        renderer.setShowLegend(false)
        return ChartFactory.getPieChartView(activity, series, renderer)
    }

    /**
     * Wraps the FTP chart in a GraphicalView for the list. Passing false to the renderer factory
     * gives the inline form: clicks on, pan and zoom off, in-scroll on.
     */
    private fun getSpeedChartView(result: Database.SpeedTestResult.FtpResult,
                                  down: Boolean, isUdp: Boolean): View? {
        val renderer = createXYMultipleSeriesRenderer(down, isUdp, false)
        // Returns null with no view when the chart builder has no data, so callers add nothing.
        val chart = getSpeedChart(result, down, isUdp, renderer) ?: return null

        val view = GraphicalView(mActivity, chart)
        // A tap rebuilds the chart with a new renderer in its interactive form. A new renderer is
        // needed because the chart builder appends series renderers and widens the margins of
        // whatever renderer it is given.
        view.setOnClickListener {
            val renderer = createXYMultipleSeriesRenderer(down, isUdp, true)
            val chart = getSpeedChart(result, down, isUdp, renderer)

            // The chart goes to GraphicalActivity as a Serializable extra under the key chart,
            // together with a null title.
            mActivity.startActivity(Intent(mActivity, GraphicalActivity::class.java)
                    .putExtra("chart", chart)
                    .putExtra("title", null as String?))
        }
        return view
    }

    /**
     * Stream version of the inline chart wrapper. Its second parameter carries the Mbps choice
     * from streamshouldUseMbps into both the renderer title and the throughput values.
     */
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

    /**
     * Wraps the per-iteration played, buffered and loaded time bars in a view. A tap opens an
     * interactive copy built with a new renderer.
     */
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

    /**
     * Wraps the per-iteration resolution bars in the same click-to-enlarge view as the other chart
     * wrappers.
     */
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


    /**
     * HTTP version of the inline chart wrapper, using the HTTP renderer factory and chart builder.
     */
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

    /**
     * Builds the FTP chart for one direction. A single configured iteration gives a time chart of
     * that iteration's samples; several iterations give an average line plus one bar per
     * iteration.
     */
    private fun getSpeedChart(result: Database.SpeedTestResult.FtpResult, down: Boolean,
                              isUdp: Boolean,
                              renderer: XYMultipleSeriesRenderer): AbstractChart? {
        // The branch depends on the configured count, not on how many iterations were stored; an
        // empty stored list still yields null.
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

        // Several configured iterations but no stored rows also returns null, so no empty chart
        // frame is drawn.
        if (result.iterations.isEmpty()) return null

        // average speed over all iterations
        val dataset = XYMultipleSeriesDataset()
        // The average is a flat line from x = 1 to x = stored iterations - 1. For example, 5
        // stored iterations draw it from 1 to 4 at the overall average converted to Mbps or Kbps.
        dataset.addSeries(getAverageSeries(result.avgBps, 1, (result.iterations.size - 1).toLong(), down, isUdp))
        val avgRenderer = XYSeriesRenderer()
        avgRenderer.color = -0x666601 // #9999FF
        renderer.addSeriesRenderer(avgRenderer)

        // One bar per stored iteration, with x set to the iteration's own number and y set to its
        // average throughput.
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
        // Panning may go one unit past the first and last iteration, and vertical panning is
        // bounded by the series' own minimum and maximum.
        renderer.setPanLimits(doubleArrayOf(series.minX - 1, series.maxX + 1, series.minY, series.maxY))
        // The initial view shows at most the last 30 bars. For example, with 45 items it starts at
        // the x of item 15; with 30 or fewer items it starts at the minimum.
        renderer.setInitialRange(doubleArrayOf(
                if (series.itemCount > 30) series.getX(series.itemCount - 30)
                else series.minX,
                series.maxX, series.minY, series.maxY))
        // Fewer x labels than the renderer default. For example, 5 iterations allow at most 3
        // labels, and 2 iterations allow 0.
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

        // The type array lines up with the series order: series 0, the average, is drawn as a line
        // and series 1, the iterations, as bars. The series renderers were added in the same
        // order.
        val chart = CombinedXYChart(dataset, renderer, arrayOf(LineChart.TYPE, BarChart.TYPE))

        // FitZoom adjusts the chart's range to fit its data.
        FitZoom(chart).apply()
        return chart
    }
    /**
     * HTTP counterpart of getSpeedChart, with HTTP strings, colours and line width. It also uses a
     * larger bottom margin.
     */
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

        // Returns null when the configured count is above one but no rows were stored.
        if (result.iterations.isEmpty()) return null

        // average speed over all iterations
        val dataset = XYMultipleSeriesDataset()
        // A flat average line from 1 to stored iterations - 1, at the direction's overall average.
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
        // The bottom margin here is legend text size + 12, against + 1 in the FTP and stream
        // charts, leaving the HTTP chart more room below.
        renderer.margins = margins

        val chart = CombinedXYChart(dataset, renderer, arrayOf(LineChart.TYPE, BarChart.TYPE))

        FitZoom(chart).apply()
        return chart
    }

    /**
     * Stream counterpart of the iteration chart. There is no direction; the parameter named down
     * is the Mbps choice used for the y values.
     */
    private fun getStreamChart(result: Database.StreamTestResult.StreamResult,
                               down: Boolean,renderer: XYMultipleSeriesRenderer): AbstractChart? {
        // A single configured iteration plots that iteration's throughput samples over time.
        if (mConfig.iterations == 1) {
            return if (result.iterations.isNotEmpty()) {
                getStreamTimeChart(result.iterations[0], down, renderer)
            } else null

        }
        // The title and colour resources are fixed for stream charts.
        val s = R.string.stream_throughput
        val colors = intArrayOf(R.color.stream_throughput, R.color.stream_peak, R.color.stream_fill)
        if (result.iterations.isEmpty()) return null

        // average speed over all iterations
        val dataset = XYMultipleSeriesDataset()
        dataset.addSeries(getStreamAverageSeries(result.avgBps, 1, (result.iterations.size - 1).toLong(), down))
        val avgRenderer = XYSeriesRenderer()
        avgRenderer.color = -0x666601 // #9999FF
        renderer.addSeriesRenderer(avgRenderer)

        // The flag passed on here selects Mbps or Kbps in getStreamThroughput.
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

    /**
     * Shared text size for the value labels on the stream time and resolution bar charts.
     */
    private companion object {
        const val TEXT_SIZE = 15f
    }

    /**
     * Builds three bar series per iteration, buffered, loaded and played time in seconds. Fixed x
     * offsets within the iteration make the bars sit side by side.
     */
    private fun getStreamChartForTimeValues(result: Database.StreamTestResult.StreamResult,
                                            renderer: XYMultipleSeriesRenderer): AbstractChart? {
        val titles = intArrayOf(R.string.stream_title_1, R.string.stream_title_2,
                R.string.stream_title_3)
        val colours = intArrayOf(R.color.playedtime, R.color.BufferedTime,
                R.color.LoadedTime)

        if (result.iterations.size == 0) {
            return null
        }
        val dataset = XYMultipleSeriesDataset()
        var rdr: XYSeriesRenderer
        // Each addSeries is followed by the matching addSeriesRenderer, so renderer i styles
        // series i; buffered comes first, loaded second and played third.
        dataset.addSeries(getStreamXYSeriesBufferedTime(result, getString(titles[1])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[1]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)

        dataset.addSeries(getStreamXYSeriesLoadedTime(result, getString(titles[2])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[2]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSeriesPlayedTime(result, getString(titles[0])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[0]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        // All three series are drawn as bars, one entry per series in the same order.
        val types = arrayOf("Bar", "Bar", "Bar")
        renderer.setXTitle(getString(R.string.streamiterations))
        // Fewer x labels than the default. For example, 4 iterations allow at most 2 labels.
        renderer.setXLabels(Math.min(renderer.getXLabels() - 1, result.iterations.size - 2))
        // A bar spacing of 3.0 leaves gaps between the bars of one iteration.
        renderer.setBarSpacing(3.0)
        val margins = renderer.getMargins()
        margins[1] += 6
        margins[2] = (renderer.getLegendTextSize() + 1).toInt()
        renderer.setMargins(margins)
        val chart = CombinedXYChart(dataset, renderer, types)
        val zoom = FitZoom(chart)
        zoom.apply()
        return chart
    }

    /**
     * Builds six bar series, one per resolution band, offset by 0.1 in x so each iteration shows a
     * small cluster of six bars.
     */
    private fun getStreamChartForResolutionValues(result: Database.StreamTestResult.StreamResult,
                                                  renderer: XYMultipleSeriesRenderer): AbstractChart? {
        val titles = intArrayOf(R.string.stream_title_1_res, R.string.stream_title_2_res,
                R.string.stream_title_3_res, R.string.stream_title_4_res,
                R.string.stream_title_5_res, R.string.stream_title_6_res)
        val colours = intArrayOf(R.color.small, R.color.medium,
                R.color.normal, R.color.hd, R.color.xhd, R.color.xxhd)

        if (result.iterations.size == 0) {
            return null
        }
        val dataset = XYMultipleSeriesDataset()
        var rdr: XYSeriesRenderer
        // The order is fixed: 240, 360, 480, 720, 1080 and higher. The titles and colours arrays
        // are indexed in the same order.
        dataset.addSeries(getStreamXYSeriessmallResolution(result, getString(titles[0])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[0]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)

        dataset.addSeries(getStreamXYSeriesmediumResolution(result, getString(titles[1])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[1]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSeriesnormalResolution(result, getString(titles[2])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[2]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSerieshdResolution(result, getString(titles[3])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[3]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSeriesxhdResolution(result, getString(titles[4])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[4]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSeriesxxhdResolution(result, getString(titles[5])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[5]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        // One Bar entry per series, six in total, matching the six series added above.
        val types = arrayOf("Bar", "Bar", "Bar", "Bar", "Bar", "Bar")
        renderer.setXTitle(getString(R.string.streamiterations))
        renderer.setXLabels(Math.min(renderer.getXLabels() - 1, result.iterations.size - 2))
        renderer.setBarSpacing(3.0)
        val margins = renderer.getMargins()
        margins[1] += 6
        margins[2] = (renderer.getLegendTextSize() + 1).toInt()
        renderer.setMargins(margins)
        val chart = CombinedXYChart(dataset, renderer, types)
        val zoom = FitZoom(chart)
        zoom.apply()
        return chart
    }

    /**
     * Creates the Stream Pie Charts single result
     */
    private fun getStreamTimePieChart(iteration: Database.StreamTestResult.StreamResult.StreamTestIteration): View {

        // Builds the single iteration stream block: a time pie inserted at child 4, a resolution
        // pie at child 7 when any resolution time exists, text fields with seconds and
        // percentages, and a star rating.
        var formats: Array<String>
        var colors: IntArray

        // Pie values are whole seconds, truncated by integer division. For example, 2500 ms gives
        // 2, and anything under 1000 ms gives 0.
        val totalTime = if (iteration.totalTime != 0L)
            iteration.totalTime / 1000
        else
            0L

        val bufferedTime = if (iteration.lagtime != 0L)
            iteration.lagtime / 1000
        else
            0L

        val loadedTime = if (iteration.loadtime != 0L)
            iteration.loadtime / 1000
        else
            0L

        val launchTime = if (iteration.launchtime != 0L)
            iteration.launchtime / 1000
        else
            0L

        // without a buffered time (lagtime == 0) the wb formats are used
        val values: LongArray
        if (iteration.lagtime != 0L) {
            // The order total, loaded, buffered, launch must match the colours and the four-entry
            // format array. The branch without buffered time drops the third entry from all three.
            values = longArrayOf(totalTime, loadedTime, bufferedTime, launchTime)
            // Chart variables
            colors = intArrayOf(Color.BLUE, Color.YELLOW, Color.RED, Color.GREEN) // colours
            formats = getResources().getStringArray(R.array.stream_result_formats) // formats
        } else {
            values = longArrayOf(totalTime, loadedTime, launchTime)
            // Chart variables
            colors = intArrayOf(Color.BLUE, Color.YELLOW, Color.GREEN) // colours
            formats = getResources().getStringArray(R.array.streamwb_result_formats) // formats
        }
        // create the pie chart
        val series = CategorySeries("")
        val renderer = DefaultRenderer()
        // update chart for each value entered
        for (idx in values.indices) {
            // Each slice label is formatted from the matching format string with the whole-second
            // value.
            series.add(String.format(formats[idx], values[idx]), values[idx].toDouble())
            val r = SimpleSeriesRenderer()
            r.setColor(colors[idx])
            renderer.addSeriesRenderer(r)
        }
        renderer.setStartAngle(90f)
        renderer.setInScroll(true)
        renderer.setPanEnabled(false)
        renderer.setZoomEnabled(false)
        renderer.setShowLegend(false)

        // The time pie is inserted at child 4 of the inflated layout; the resolution pie, if any,
        // goes in at 7 afterwards.
        val timepieChart = ChartFactory.getPieChartView(mActivity, series, renderer)
        // create the linear layout view
        val layout = getLayoutInflater().inflate(R.layout.results_stream_pie_single, null) as LinearLayout
        // add the chart to layout
        layout.addView(timepieChart, 4,
                ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getDimension(R.dimen.streampiechart_height)))
        //
        // Now for resolution results
        //
        val res240l = iteration.res240
        val res360l = iteration.res360
        val res480l = iteration.res480
        val res720l = iteration.res720
        val res1080l = iteration.res1080
        val resHl = iteration.resHigh
        // The six resolution counters in fixed order, matching the colours and the format array
        // below.
        val resarray = longArrayOf(res240l, res360l, res480l, res720l, res1080l, resHl)// resarray
        // Chart variables
        colors = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN,
                Color.BLUE, Color.MAGENTA, Color.WHITE) // colours
        formats = getResources().getStringArray(R.array.stream_resoultion_formats) // formats
        // create the pie chart
        val respieSeries = CategorySeries("")
        val resrenderer = DefaultRenderer()

        // update chart for each value entered

        for (idx in 0..5) {
            // Exactly six slices are built, so the resolution format array must have at least six
            // entries.
            respieSeries.add(String.format(formats[idx], resarray[idx]),

                    resarray[idx].toDouble())
            val r = SimpleSeriesRenderer()
            r.setColor(colors[idx])
            resrenderer.addSeriesRenderer(r)
        }
        resrenderer.setStartAngle(90f)
        resrenderer.setInScroll(true)
        resrenderer.setPanEnabled(false)
        resrenderer.setZoomEnabled(false)
        resrenderer.setShowLegend(false)


        val resolutionpieChart = ChartFactory.getPieChartView(mActivity, respieSeries, resrenderer)

        // The resolution pie is added only when some resolution received a non-zero value, so an
        // all-zero iteration leaves the slot empty.
        if (res240l != 0L || res360l != 0L || res480l != 0L || res720l != 0L
                || res1080l != 0L || resHl != 0L) {
            layout.addView(resolutionpieChart, 7,
                    ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getDimension(R.dimen.streampiechart_height)))
        }
        //
        // Used for the text/TextViews that show detailed result statistics.
        //
        if (iteration.totalTime != 0L) {
            // The text shows seconds with a fraction, unlike the pie values. For example, 2500 ms
            // prints 2.5secs, while zero prints 0.0Secs.
            Utils.setTextViewText(layout, R.id.stream_elapsed, "${iteration.totalTime / 1000.0f}secs")
        } else {
            Utils.setTextViewText(layout, R.id.stream_elapsed, "0.0Secs")
        }
        if (iteration.lagtime != 0L) {
            Utils.setTextViewText(layout, R.id.stream_buffered, "${iteration.lagtime / 1000.0f}secs")
        } else {
            Utils.setTextViewText(layout, R.id.stream_buffered, "0.0Secs")
        }
        if (iteration.loadtime != 0L) {
            Utils.setTextViewText(layout, R.id.stream_loaded, "${iteration.loadtime / 1000.0f}secs")
        } else {
            Utils.setTextViewText(layout, R.id.stream_loaded, "0.0Secs")
        }
        if (iteration.launchtime != 0L) {
            Utils.setTextViewText(layout, R.id.stream_launch, "${iteration.launchtime / 1000.0f}secs")
        } else {
            Utils.setTextViewText(layout, R.id.stream_launch, "0.0Secs")
        }
        // resolution text updates
        val resTotal = (iteration.res240 + iteration.res360 + iteration.res480 + iteration.res720 + iteration.res1080 + iteration.resHigh).toFloat()
        // Each band's share of the summed resolution values. For example, 30 at 240 and 90 at 720
        // give a total of 120 and show 25.00% and 75.00%. The zero branch also skips the division
        // when everything is zero.
        if (iteration.res240 != 0L) {
            // The format here has no Locale, so the decimal separator follows the device locale;
            // the multiple iteration view formats with Locale.UK.
            Utils.setTextViewText(layout, R.id.small_res, String.format("%.2f", res240l * 100 / resTotal) + '%')
        } else {
            Utils.setTextViewText(layout, R.id.small_res, "0.0%")
        }
        if (iteration.res360 != 0L) {
            Utils.setTextViewText(layout, R.id.medium_res, String.format("%.2f", res360l * 100 / resTotal) + '%')

        } else {
            Utils.setTextViewText(layout, R.id.medium_res, "0.0%")
        }
        if (iteration.res480 != 0L) {
            Utils.setTextViewText(layout, R.id.normal_res, String.format("%.2f", res480l * 100 / resTotal) + '%')
        } else {
            Utils.setTextViewText(layout, R.id.normal_res, "0.0%")
        }
        if (iteration.res720 != 0L) {
            Utils.setTextViewText(layout, R.id.hd_res, String.format("%.2f", res720l * 100 / resTotal) + '%')

        } else {
            Utils.setTextViewText(layout, R.id.hd_res, "0.0%")
        }
        if (iteration.res1080 != 0L) {
            Utils.setTextViewText(layout, R.id.xhd_res, String.format("%.2f", res1080l * 100 / resTotal) + '%')

        } else {
            Utils.setTextViewText(layout, R.id.xhd_res, "0.0%")
        }
        if (iteration.resHigh != 0L) {
            Utils.setTextViewText(layout, R.id.xxhd_res, String.format("%.2f", resHl * 100 / resTotal) + '%')

        } else {
            Utils.setTextViewText(layout, R.id.xxhd_res, "0.0%")
        }
        // rating bar

        Utils.setRatingBar(layout, R.id.ratingBar, 0)

        // Stars are reset to 0 first; Good, Fair and Poor then set 3, 2 and 1, and any other text
        // leaves 0.
        when (iteration.perfomanceRatingString) {
            "Good" -> Utils.setRatingBar(layout, R.id.ratingBar, 3)
            "Fair" -> Utils.setRatingBar(layout, R.id.ratingBar, 2)
            "Poor" -> Utils.setRatingBar(layout, R.id.ratingBar, 1)
        }
        return layout
    }

    /**
     * Builds the multiple iteration stream block. Totals and averages go into a time pie at child
     * 3, resolution sums into a pie at 7 and rating counts into a pie inserted at 1, followed by
     * the text fields.
     */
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

        // The first pass counts ratings and sums load and launch times, which are averaged below.
        for (iteration in result.iterations) {
            when (iteration.perfomanceRatingString) {
                "Good" -> goodCount++
                "Fair" -> fairCount++
                "Poor" -> poorCount++
            }
            totalLoadTime += iteration.loadtime
            launchTime += iteration.launchtime
        }

        // The second pass sums buffered time, total time and the six resolution values, which stay
        // as sums rather than averages.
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

        // The load time is averaged over the stored iterations. For example, loads of 2000 and
        // 4000 ms give 3000 ms, shown as a 3 s slice and as 3.0secs.
        if (totalLoadTime != 0L)
            loadTime = totalLoadTime / result.iterations.size

        // Whole seconds shown in the main pie chart
        val tTime = totalTime / 1000

        // Buffered and total time are sums, so two iterations of 60,000 ms each show 120 s in the
        // pie.
        val bTime = buffredTime / 1000

        val lTime = loadTime / 1000

        // The launch time is averaged over the stored list, then truncated to whole seconds for
        // the pie.
        var avgLaunchTime: Long = 0
        if (launchTime != 0L)
            avgLaunchTime = launchTime / result.iterations.size

        val con = avgLaunchTime / 1000


        val langs: LongArray
        val format: Array<String>
        val colors: IntArray
        // Summed buffered time decides between four slices with buffered time and three slices
        // without, each with its own format array.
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

        // The time pie is inserted first, at child 3. The performance pie inserted later at 1
        // pushes it one place down.
        container.addView(mainchartView, 3,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))

        val res = longArrayOf(res240, res360, res480, res720, res1080, resHigh)
        val colors1 = intArrayOf(Color.RED, Color.YELLOW,
                Color.GREEN, Color.BLUE, Color.MAGENTA, Color.WHITE)
        val dataset1 = CategorySeries("")
        val renderer1 = DefaultRenderer()
        val format2 = getResources().getStringArray(R.array.stream_resoultion_formats)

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

        // The resolution pie is added only when any summed band is non-zero.
        if (res240 != (0).toLong() || res360 != (0).toLong() || res480 != (0).toLong() || res720 != (0).toLong() || res1080 != (0).toLong() || resHigh != (0).toLong()) {
            container.addView(resView, 7,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.streampiechart_height)))
        }

        // The rating counts in the order good, fair, poor, matching the green, yellow and red
        // colours and the three-entry format array.
        val per = longArrayOf(goodCount, fairCount, poorCount)
        val perReson = intArrayOf(Color.GREEN, Color.YELLOW, Color.RED)
        val dataset2 = CategorySeries("")
        val renderer2 = DefaultRenderer()
        val format3 = getResources().getStringArray(R.array.perfomance_formats)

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

            // Inserted at index 1 after the other pies, so the rating pie ends up above them and
            // shifts their positions by one.
            container.addView(perView, 1, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getDimension(R.dimen.streampiechart_height)))
        }

        if (totalTime != (0).toLong()) {
            Utils.setTextViewText(container, R.id.stream_elapsed,
                    (totalTime / 1000.0f).toString() + "secs")
        } else
            Utils.setTextViewText(container, R.id.stream_elapsed, 0.0.toString() + "Secs")

        if (buffredTime != (0).toLong()) {
            Utils.setTextViewText(container, R.id.stream_buffered,
                    (buffredTime / 1000.0f).toString() + "secs")
        } else
            Utils.setTextViewText(container, R.id.stream_buffered, 0.0.toString() + "Secs")

        // The test is on the summed load time, but the value shown is the per-iteration average.
        if (totalLoadTime != (0).toLong()) {
            Utils.setTextViewText(container, R.id.stream_loaded,
                    (loadTime / 1000.0f).toString() + "secs")
        } else
            Utils.setTextViewText(container, R.id.stream_loaded, 0.0.toString() + "Secs")

        if (launchTime != 0L) {
            Utils.setTextViewText(container, R.id.stream_launch, (avgLaunchTime / 1000.0f).toString() + "secs")
        } else
            Utils.setTextViewText(container, R.id.stream_launch, 0.0.toString() + "Secs")

        // The resolution percentages divide each summed band by the sum of all bands, as in the
        // single iteration view, formatted with Locale.UK.
        val resolutionTotal = (res240 + res360 + res480 + res720 + res1080 + resHigh).toFloat()


        if (res240 != (0).toLong()) {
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

        // Rating counts are shown as plain integers, and zero prints 0.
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

    /**
     * Builds a legend of average launch and load time. Unlike the multiple pie, it divides by
     * mConfig.iterations, the configured count, rather than by the stored list size.
     */
    private fun getStreamTimeChartLegends(result: Database.StreamTestResult.StreamResult): View? {
        var launchTime: Long = 0
        for (iteration in result.iterations) {
            launchTime += iteration.launchtime
        }
        // Integer division before the seconds conversion. For example, 2500 ms summed over 2
        // configured iterations gives 1250 and prints 1.25secs.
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

    /**
     * Played time per iteration, in seconds, at the iteration's own x position with no offset.
     */
    private fun getStreamXYSeriesPlayedTime(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {
            series.add(iteration.iteration.toDouble(), (iteration.totalTime / 1000.0f).toDouble())
        }

        return series
    }

    /**
     * Buffered time sits at x + 0.6, so it draws to the right of the played (+0) and loaded (+0.3)
     * bars of the same iteration.
     */
    private fun getStreamXYSeriesBufferedTime(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {
            series.add(iteration.iteration + 0.6, (iteration.lagtime / 1000.0f).toDouble())
        }

        return series
    }

    /**
     * The 240 band at offset 0; the five higher bands follow at +0.1 to +0.5.
     */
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
            // The 360 band at x + 0.1.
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

    /**
     * Loaded time at x + 0.3, between the played and buffered bars.
     */
    private fun getStreamXYSeriesLoadedTime(result: Database.StreamTestResult.StreamResult, title: String): XYSeries? {
        val series = XYSeries(title)

        for (iteration in result.iterations) {
            series.add(iteration.iteration + 0.3, (iteration.loadtime / 1000.0f).toDouble())
        }
        return series
    }

    /**
     * Builds a time chart of one FTP iteration's samples with a flat average line over the same
     * span. It returns null for a missing iteration or one with no samples.
     */
    private fun getSpeedTimeChart(iteration: Database.SpeedTestResult.FtpResult.SpeedTestIteration?, isDownload: Boolean,
                                  isCombined: Boolean, renderer: XYMultipleSeriesRenderer): LineChart? {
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
        // The sample list must be non-empty before the first and last timestamps are read.
        val len = iteration.throughputs.size
        if (len == 0)
            return null
        val dataset = XYMultipleSeriesDataset()
        // The average runs from 0 to last minus first timestamp. For example, samples at 1000,
        // 1500 and 3000 draw it from 0 to 2000.
        val series1 = getAverageSeries(iteration.avgBps, 0,
                iteration.throughputs[len - 1].timestamp - iteration.throughputs[0].timestamp,
                isDownload, isCombined)
        dataset.addSeries(series1)
        val renderer1 = XYSeriesRenderer()
        renderer1.color = Color.rgb(0x99, 0x99, 0xFF)
        renderer.addSeriesRenderer(renderer1)
        // The sample series uses the same zero-based x values as the average line, so both lines
        // cover the same span.
        val series = getTimeThroughputSeries(iteration, dlThroughput, isCombined)
        dataset.addSeries(series)
        val renderer2 = XYSeriesRenderer()
        renderer2.color = getColor(dlThroughputColor)
        renderer2.isFillBelowLine = true
        renderer2.fillBelowLineColor = getColor(dlFill)
        renderer2.lineWidth = getDimension(R.dimen.speedchart_line_width).toFloat()
        renderer.addSeriesRenderer(renderer2)
        renderer.xTitle = getString(R.string.time)

        // The pan and initial range bounds mirror getSpeedChart, with the last 30 points shown
        // first when there are more.
        renderer.panLimits = doubleArrayOf(series.minX - 1, series.maxX + 1, series.minY, series.maxY)
        renderer.setInitialRange(doubleArrayOf(if (series.itemCount > 30)
            series.getX(series.itemCount - 30)
        else
            series.minX, series.maxX, series.minY, series.maxY))

        renderer.yAxisMin = Math.max(0.0, series.minY - 0.5)


        val margin = renderer.margins
        margin[1] += 6
        margin[2] = (renderer.legendTextSize + 1.0f).toInt()
        renderer.margins = margin

        // TimeChart is built from the same dataset and renderer; the result is returned as a
        // LineChart.
        val chart = TimeChart(dataset, renderer, 0.1f)
        FitZoom(chart).apply()
        return chart
    }

    /**
     * HTTP counterpart of getSpeedTimeChart, differing only in resources and bottom margin.
     */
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
        // The bottom margin is + 12, like the other HTTP chart.
        margin[2] = (renderer.legendTextSize + 12.0f).toInt()
        renderer.margins = margin

        val chart = TimeChart(dataset, renderer, 0.1f)
        FitZoom(chart).apply()
        return chart
    }

    /**
     * Builds a time chart of one stream iteration's samples against a flat average line. The mbit
     * flag picks Mbps or Kbps for both lines.
     */
    private fun getStreamTimeChart(iteration: Database.StreamTestResult.StreamResult.StreamTestIteration?, mbit: Boolean, multiRenderer: XYMultipleSeriesRenderer): LineChart? {

        if (iteration == null) { return null }

        val color_throughput = R.color.stream_throughput
        val color_throughputstr = R.string.stream_throughput
        val color_fill = R.color.stream_fill

        val numRecords = iteration.throughputs.size

        if (numRecords == 0) { return null }

        val mDataset = XYMultipleSeriesDataset()
        val startTime = 0L
        // The average line spans from 0 to the elapsed time between the first and last samples.
        val endTime = iteration.throughputs[numRecords - 1].timestamp - iteration.throughputs[0].timestamp
        mDataset.addSeries(getStreamAverageSeries(iteration.avgBps, startTime, endTime, mbit))

        val avgrender = XYSeriesRenderer()
        avgrender.color = 0xFF9999FF.toInt()
        multiRenderer.addSeriesRenderer(avgrender)

        // The samples are converted with getHttpThroughput, which applies the same formula as
        // getStreamThroughput.
        val entry: XYSeries = getTimeStreamThroughputSeries(iteration, color_throughputstr, mbit)
        mDataset.addSeries(entry)
        val renderer = XYSeriesRenderer()
        renderer.color = getColor(color_throughput)
        renderer.isFillBelowLine = true
        renderer.fillBelowLineColor = getColor(color_fill)
        renderer.lineWidth = getDimension(R.dimen.streamchart_line_width).toFloat()
        multiRenderer.addSeriesRenderer(renderer)

        multiRenderer.setXTitle(getString(R.string.time))

        multiRenderer.setPanLimits(doubleArrayOf(entry.minX - 1, entry.maxX + 1, entry.minY, entry.maxY))
        // Unlike the FTP and HTTP time charts, the initial range covers the whole series rather
        // than the last 30 points.
        multiRenderer.setInitialRange(doubleArrayOf(entry.minX, entry.maxX, entry.minY, entry.maxY))
        multiRenderer.yAxisMin = Math.max(0.0, entry.minY - 0.5)
        val curMargins = multiRenderer.margins
        curMargins[1] = curMargins[1] + 6
        curMargins[2] = (multiRenderer.legendTextSize + 1.0f).toInt()
        multiRenderer.margins = curMargins

        val chart = TimeChart(mDataset, multiRenderer, 0.1f)
        val fzr = FitZoom(chart)
        fzr.apply()

        return chart
    }

    /**
     * Two points at the same y give a horizontal line from startTime to endTime. The title depends
     * on the direction, and the value goes through getThroughput.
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

    /**
     * HTTP flat average line, titled by direction and converted with getHttpThroughput.
     */
    private fun getHttpAverageSeries(httpavgBps: Long, httpstartTime: Long, httpendTime: Long,
                                 httpisDownload: Boolean, httpmbit: Boolean): XYSeries {
        val httptitle = getString(if (httpisDownload) R.string.httpdl_avg else R.string.httpup_avg)
        val httpseries = XYSeries(httptitle)
        val httpthroughputValue = getHttpThroughput(httpavgBps, httpmbit)
        httpseries.add(httpstartTime.toDouble(), httpthroughputValue)
        httpseries.add(httpendTime.toDouble(), httpthroughputValue)
        return httpseries
    }

    /**
     * Stream flat average line with a fixed title.
     */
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
     * Base renderer for FTP charts. The last flag false gives the inline chart (clickable, no pan
     * or zoom, in scroll); true gives the full-screen chart with pan, zoom and zoom buttons.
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
        // The axis title follows the same flag that scales the values, so the label and the
        // numbers agree.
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

    /**
     * Renderer for the stream time bars. The y title is fixed text, since those values are seconds
     * rather than throughput.
     */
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

    /**
     * Renderer for the stream resolution bars, set up identically to the time renderer, including
     * the fixed y title.
     */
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

    /**
     * Converts one iteration's samples into x = milliseconds since the first sample and y =
     * throughput in the chosen unit. The list must not be empty, because element 0 is read.
     */
    private fun getTimeThroughputSeries(iteration: Database.SpeedTestResult.FtpResult.SpeedTestIteration, titleId: Int, mbit: Boolean): XYSeries {
        val series = XYSeries(getString(titleId))
        // If the first element is null, the start falls back to 0, so x becomes the absolute
        // timestamp.
        val startTime = iteration.throughputs[0]?.timestamp ?: 0L
        for (x in iteration.throughputs) {
            series.add((x.timestamp - startTime).toDouble(),
                getThroughput(x.bytesPerSec, mbit)
            )
        }
        return series
    }

    /**
     * HTTP sample series built the same way as the FTP one, with x counted from the first sample.
     */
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

    /**
     * Stream sample series, with x counted from the first sample and values converted with
     * getHttpThroughput.
     */
    private fun getTimeStreamThroughputSeries(streamiteration: Database.StreamTestResult.StreamResult.StreamTestIteration, titlestreamId: Int, streammbit: Boolean): XYSeries {
        val streamseries = XYSeries(getString(titlestreamId))
        val streamstartTime = streamiteration.throughputs[0]?.timestamp ?: 0L
        for (streamx in streamiteration.throughputs) {
            streamseries.add((streamx.timestamp - streamstartTime).toDouble(),
                getHttpThroughput(streamx.bytesPerSec, streammbit)
            )
        }
        return streamseries
    }

    /**
     * One point per stored FTP iteration, with x set to the iteration number and y set to the
     * iteration's average throughput.
     */
    private fun getXYSeries(result: Database.SpeedTestResult.FtpResult, title: String, mbit: Boolean): XYSeries {
        val series = XYSeries(title)
        for (iteration in result.iterations) {
            series.add(iteration.iteration.toDouble(), getThroughput(iteration.avgBps, mbit))
        }
        return series
    }

    /**
     * One point per stored HTTP iteration, as for FTP.
     */
    private fun getHttpXYSeries(httpresult: Database.HttpSpeedTestResult.HttpResult, httptitle: String, httpmbit: Boolean): XYSeries {
        val httpseries = XYSeries(httptitle)
        for (httpiteration in httpresult.iterations) {
            httpseries.add(httpiteration.iteration.toDouble(), getHttpThroughput(httpiteration.avgBps, httpmbit))
        }
        return httpseries
    }

    /**
     * One point per stored stream iteration, as for FTP.
     */
    private fun getStreamXYSeries(streamresult: Database.StreamTestResult.StreamResult, streamtitle: String, streammbit: Boolean): XYSeries {
        val streamseries = XYSeries(streamtitle)
        for (streamiteration in streamresult.iterations) {
            streamseries.add(streamiteration.iteration.toDouble(), getStreamThroughput(streamiteration.avgBps, streammbit))
        }
        return streamseries
    }

    /**
     * Formats a throughput for a text field. Bytes per second become bits; at 1,048,576 bits/s or
     * more the value is shown in Mbps, otherwise in Kbps, and the result goes into an HTML string
     * resource.
     */
    private fun getThroughputSpannable(isDownload: Boolean, title: String, bytesPerSec: Long): CharSequence {
        val bps = bytesPerSec * 8
        // For example, 200,000 B/s gives 1,600,000 bits/s, which is at least the threshold, so it
        // shows 1.53 Mbps. 50,000 B/s gives 400,000 bits/s, which shows as 390.625 Kbps before the
        // resource's own formatting.
        val mbit = bps >= 1048576
        val bitrate = bps / (if (mbit) 1024 * 1024.toDouble() else 1024.toDouble())
        val spectxt = getString(R.string.arrow_throughput, title,
            if (isDownload) "\u2193" else "\u2191",
            bitrate, if (mbit) "Mbps" else "Kbps")
        return Html.fromHtml(spectxt)
    }

    /**
     * Returns fixed HTML text: a green down arrow followed by the word Download.
     */
    private fun getIperfSpannableDownload(): CharSequence {
        val iperfspectxt = "<html><body><font color='green'> \u2193 </font> Download </body><html>"
        return Html.fromHtml(iperfspectxt)
    }

    /**
     * HTTP throughput text, with the same bits, threshold and unit choice as
     * getThroughputSpannable but its own string resource.
     */
    private fun getHttpThroughputSpannable(httpisDownload: Boolean, httptitle: String, httpbytesPerSec: Long): CharSequence {
        val httpbps = httpbytesPerSec * 8
        val httpmbit = httpbps >= 1048576
        val httpbitrate = httpbps / (if (httpmbit) 1024 * 1024.toDouble() else 1024.toDouble())
        val httpspectxt = getString(R.string.arrow_httpthroughput, httptitle,
            if (httpisDownload) "\u2193" else "\u2191",
            httpbitrate, if (httpmbit) "Mbps" else "Kbps")
        return Html.fromHtml(httpspectxt)
    }

    /**
     * Stream throughput text built through the FTP arrow string resource.
     */
    private fun getStreamThroughputPie(streamisDownload: Boolean, streamtitle: String, streambytesPerSec: Long): CharSequence {
        val streambps = streambytesPerSec * 8
        val streammbit = streambps >= 1048576
        val streambitrate = streambps / (if (streammbit) 1024 * 1024.toDouble() else 1024.toDouble())
        val streampietxt = getString(R.string.arrow_throughput, streamtitle,
            if (streamisDownload) "\u2193" else "\u2191",
            streambitrate, if (streammbit) "Mbps" else "Kbps")
        return Html.fromHtml(streampietxt)
    }

    /**
     * Stream throughput text that always uses the down arrow and its own string resource.
     */
    private fun getStreamThroughputSpannable(streamtitle: String, streambytesPerSec: Long): CharSequence {
        val streambps = streambytesPerSec * 8
        val streammbit = streambps >= 1048576
        val streambitrate = streambps / (if (streammbit) 1024 * 1024.toDouble() else 1024.toDouble())
        val streamspectxt = getString(R.string.arrow_streamthroughput, streamtitle,
            "\u2193",
            streambitrate, if (streammbit) "Mbps" else "Kbps")
        return Html.fromHtml(streamspectxt)
    }

    /**
     * True when either direction's peak reaches 1,048,576 bits per second, that is 131,072 bytes
     * per second. For example, a 150,000 B/s download peak with a 20,000 B/s upload peak gives
     * Mbps for both charts.
     */
    private fun shouldUseMbps(result: Database.SpeedTestResult): Boolean {
        return result.dlResult.peakBps * 8 >= 1048576 || result.ulResult.peakBps * 8 >= 1048576
    }

    /**
     * The same test over the HTTP download and upload peaks.
     */
    private fun httpshouldUseMbps(httpresult: Database.HttpSpeedTestResult): Boolean {
        return httpresult.dlResult.peakBps * 8 >= 1048576 || httpresult.ulResult.peakBps * 8 >= 1048576
    }

    /**
     * The same test over the single stream peak.
     */
    private fun streamshouldUseMbps(streamresult: Database.StreamTestResult): Boolean {
        return streamresult.streamResult.peakBps * 8 >= 1048576
    }

    /**
     * Builds the SMS summary: two pies, one for sent versus send-failed and one for delivered
     * versus failed, the rates as percentages of attempted messages, and the counters.
     */
    private fun getSmsView(results: Database.SmsTestResults): View {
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
        
        // Pies are drawn only when something was attempted. Both go in at index 2; the sent pie is
        // inserted second, so it lands above the result pie.
        if (results.attempted > 0) {
            val sent_pieChartView = ChartFactory.getPieChartView(mActivity, sentDataset, sentrenderer)
            val piechartview = ChartFactory.getPieChartView(mActivity, dataset, renderer)
            rootView.addView(piechartview, 2,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.smschart_height)))
            rootView.addView(sent_pieChartView, 2,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimension(R.dimen.smschart_height)))
        }

        // Integer percentages of the attempted count. For example, 9 sent of 10 attempted gives
        // 90%, and 0 attempted gives 0% without dividing.
        val sentsendingRate = if (results.attempted == 0) 0 else results.sent * 100 / results.attempted
        Utils.setTextViewText(rootView, R.id.sms_sentRate, "$sentsendingRate%")
        
        val receiveRate = if (results.attempted == 0) 0 else results.successful * 100 / results.attempted
        Utils.setTextViewText(rootView, R.id.sms_receiveRate, "$receiveRate%")
        Utils.setTextViewText(rootView, R.id.sms_attempted, results.attempted.toString())
        Utils.setTextViewText(rootView, R.id.sms_successful, results.successful.toString())
        Utils.setTextViewText(rootView, R.id.sms_failed, results.failed.toString())
        Utils.setTextViewText(rootView, R.id.sms_sent_successful, results.sent.toString())
        Utils.setTextViewText(rootView, R.id.sms_sent_failed, results.sentfailed.toString())
        Utils.setTextViewText(rootView, R.id.phone_number, mConfig.smsPhoneNumber)

        // Marks the number view as selected, which a TextView needs for marquee scrolling.
        val phoneNumber = rootView.findViewById<View>(R.id.phone_number)
        phoneNumber.isSelected = true
        return rootView
    }
    /**
     * Builds the call summary: a success and failure pie when any call was attempted, the
     * counters, the setup rate and setup times in seconds.
     */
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
        // With no attempts, no pie is inserted, so the layout keeps only its own rows.
        if (results.attempted > 0) {
            val piechartview = ChartFactory.getPieChartView(mActivity, dataset, renderer)
            val layoutparms = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getDimension(R.dimen.callchart_height))
            rootView.addView(piechartview, 2, layoutparms)
        }

        Utils.setTextViewText(rootView, R.id.calls_attempted, results.attempted.toString())
        Utils.setTextViewText(rootView, R.id.calls_successful, results.successful.toString())
        Utils.setTextViewText(rootView, R.id.calls_failed, results.failed.toString())
        // Integer percentage of attempts. For example, 7 of 8 gives 87%, and 0 attempts gives 0%.
        val setupRate = if (results.attempted == 0) 0 else results.successful * 100 / results.attempted
        Utils.setTextViewText(rootView, R.id.call_setup_rate, "$setupRate%")
        Utils.setTextViewText(rootView, R.id.phone_number, mConfig.phoneNumber)
        // Setup times are converted from milliseconds and shown only after a successful call;
        // otherwise both the label and the value are removed from the layout.
        if (results.successful > 0) {
            val setupTimesText = getString(R.string.setup_times_format,
                results.minSetupTime / 1000.0f, results.avgSetupTime / 1000.0f,
                results.maxSetupTime / 1000.0f)
            Utils.setTextViewText(rootView, R.id.call_setup_times, setupTimesText)
        } else {
            rootView.findViewById<View>(R.id.call_setup_times_label).visibility = View.GONE
            rootView.findViewById<View>(R.id.call_setup_times).visibility = View.GONE
        }
        return rootView
    }

    /**
     * Resources come from the activity passed in at construction.
     */
    private fun getResources(): Resources {
        return mActivity.resources
    }

    /**
     * Formats a string resource with the given arguments.
     */
    private fun getString(resId: Int, vararg formatArgs: Any): String {
        return mActivity.resources.getString(resId, *formatArgs)
    }

    /**
     * Returns the dimension in whole pixels, as getDimensionPixelSize rounds it.
     */
    private fun getDimension(id: Int): Int {
        return mActivity.resources.getDimensionPixelSize(id)
    }

    /**
     * Resolves a colour resource to an ARGB int for the chart renderers.
     */
    private fun getColor(id: Int): Int {
        return mActivity.resources.getColor(id)
    }

    /**
     * Produces an HTML colour string for the spannable text. It reads the raw colour resource as
     * text without resolving references.
     */
    private fun getColorString(id: Int): String {
        val tv = TypedValue()
        getResources().getValue(id, tv, false)
        // For example, #FF336699 becomes #336699; the code expects the eight-digit #AARRGGBB text
        // form.
        val color = tv.coerceToString().toString()
        // Drops the leading '#' and the alpha byte
        return "#" + color.substring(3)
    }

    /**
     * The inflater is fetched from the activity's system service.
     */
    private fun getLayoutInflater(): LayoutInflater {
        return mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Formats a byte count. Zero gives 0; otherwise whole kilobytes below 1024 KB, and megabytes
     * with up to two decimals from there.
     */
    private fun getFileSize(size: Long): String {
        var size = size
        var resp = "0"
        if (size != 0L) {
            // Integer division: 1536 bytes become 1 KB, and any non-zero count under 1024 bytes
            // prints 0 KB.
            size = size / 1024L
            if (size < 1024L) {
                resp = DecimalFormat("#.#").format(size.toLong()) + " " + "KB"
            } else {
                val sizeMb = size / 1024.0
                // For example, 3,500,000 bytes give 3417 KB, which is 3.337 MB and prints 3.34 MB.
                // Both patterns print the same digits.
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
     * Builds the iperf summary: the table from updateIperfTableView, then a download chart and,
     * when upload was selected, an upload chart, each 300 pixels high and clickable.
     */
    private fun getIperfResultView(results: IperfResults): View {
        val mainLayout: View? =
            getLayoutInflater().inflate(R.layout.results_iperf, null)
        updateIperfTableView(mainLayout as LinearLayout, results)
        var dlXYRenderer: XYMultipleSeriesRenderer
        var ulXYRenderer: XYMultipleSeriesRenderer
        var chart: AbstractChart? = null
        // Iperf charts are always built with Mbps, matching the Mbps text in the table.
        dlXYRenderer = createIperfXYMultipleSeriesRenderer(
            true,
            isMbps = true,
            isInteractive = false
        )
        val dlBinaryChart = getIperfChart(
            results, true,
            isMbps = true, dlXYRenderer
        )
        if (dlBinaryChart != null) {
            chart = dlBinaryChart
            val mView1: GraphicalView = GraphicalView(mActivity, chart)
            // The download chart view is appended below the table only when a chart was built.
            mainLayout!!.addView(mView1, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 300
            ))
            // A tap rebuilds the download chart with an interactive renderer and opens it in
            // GraphicalActivity.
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
                    myIntent.putExtra("title", null as String?)
                    mActivity.startActivity(myIntent)
                }
            })
        }
        // The upload chart is attempted only when upload was selected in the config.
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
     * Renderer for the iperf charts. isInteractive false gives the inline form, and true gives
     * pan, zoom and zoom buttons.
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
        renderer.setClickEnabled(!isInteractive)
        renderer.setPanEnabled(isInteractive, false)
        renderer.setZoomEnabled(isInteractive, false)
        renderer.setZoomButtonsVisible(isInteractive)
        renderer.setInScroll(!isInteractive)
        return renderer
    }

    /**
     * Bytes per second to bits, then divided by 1024 * 1024 when the flag is true, or by 1024
     * otherwise. For example, 262,144 B/s gives 2 Mbps or 2048 Kbps.
     */
    private fun getHttpThroughput(size: Long, isDownload: Boolean): Double {
        return size * 8 / (if (isDownload) 1024 * 1024.0 else 1024.0)
    }

    /**
     * The same conversion for stream values.
     */
    private fun getStreamThroughput(size: Long, isDownload: Boolean): Double {
        return size * 8 / (if (isDownload) 1024 * 1024.0 else 1024.0)
    }

    /**
     * The same conversion for FTP values.
     */
    private fun getThroughput(size: Long, isDownload: Boolean): Double {
        return size * 8 / (if (isDownload) 1024 * 1024.0 else 1024.0)
    }

    /**
     * Fills the iperf table from the results and config. Download fields are always written,
     * UDP-only fields are shown or hidden by the protocol, and upload fields are written only when
     * upload was selected.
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
        // UDP adds the jitter, loss and bandwidth rows for download; the upload ones are handled
        // below.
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
            // For TCP, the UDP-only rows of both directions are hidden here, including the upload
            // rows.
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
        // Upload values are written only when upload was selected; otherwise these fields keep
        // their layout text.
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
            // The UDP-only upload rows follow the same protocol test as the download rows.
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
     * Builds the iperf chart for one direction. With one configured iteration it returns a time
     * chart of the first matching detail; otherwise it collects every matching detail and draws an
     * average line with one bar per detail.
     */
    private fun getIperfChart(
        iperfResults: IperfResults?, isForDownload: Boolean, isMbps: Boolean,
        renderer: XYMultipleSeriesRenderer
    ): AbstractChart? {
        val iperfDetailsList: MutableList<IperfResults.IperfDetails?> = ArrayList<IperfResults.IperfDetails?>()
        var title = 0
        var colors: IntArray? = null
        // Details are matched on isDownload against the requested direction; the title and colours
        // are chosen from the direction as the details are matched.
        for (detail: IperfResults.IperfDetails? in iperfResults!!.iperfDetailsList!!) {
            // Single iteration: the first detail in the requested direction decides the result. It
            // gives a time chart when that direction's iteration count is above zero, and null
            // otherwise.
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
                // Several iterations: matching details are kept in list order, so the bars follow
                // the order of the stored list.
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
        // No matching detail means no chart, for example a download-only run asked for its upload
        // chart.
        if (iperfDetailsList.size == 0) {
            return null
        }
        val dataset = XYMultipleSeriesDataset()
        // The average and the iteration count come from the direction's totals in the results.
        val avgThroughput =
            if (isForDownload) iperfResults.avgDownloadBitRate else iperfResults.avgUploadBitRate
        val iterations =
            if (isForDownload) iperfResults.downloadIteration else iperfResults.uploadIteration
        // The average line runs from x = 1 to x = iterations - 1, drawn at the average in Mbps.
        val avgSeries = XYSeries(getString(if (isForDownload) R.string.dl_avg else R.string.ul_avg))
        avgSeries.add(1.0, avgThroughput.toDouble())
        avgSeries.add((iterations - 1).toDouble(), avgThroughput.toDouble())
        dataset.addSeries(avgSeries)
        var chartRenderer: XYSeriesRenderer
        var seriesRenderer: XYSeriesRenderer
        seriesRenderer = XYSeriesRenderer()
        seriesRenderer.setColor(-0x666601)
        chartRenderer = seriesRenderer
        // The average line's renderer is added first and the bars' renderer second, in the same
        // order as the series.
        renderer!!.addSeriesRenderer(chartRenderer)
        // The bar values are each detail's bit rate text parsed into Mbps.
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
        renderer!!.setInitialRange(
            doubleArrayOf(
                if (lineSeries.itemCount > 30) lineSeries.getX(lineSeries.itemCount - 30) else lineSeries.minX,
                lineSeries.maxX,
                lineSeries.minY,
                lineSeries.maxY
            )
        )
        // At most the default label count minus one, and at most the iterations minus two.
        renderer!!.setXLabels(
            Math.min(renderer!!.xLabels - 1, iterations - 2)
        )
        renderer!!.setYAxisMin(Math.max(0.0, lineSeries.minY - 0.5))
        renderer!!.setBarSpacing(0.618)
        val margins: IntArray? = renderer!!.margins
        margins!![1] = margins[1] + 6
        margins[2] = (renderer!!.legendTextSize + 1).toInt()
        renderer!!.setMargins(margins)
        // Series 0 is drawn as a line and series 1 as bars, fitted to the data by FitZoom.
        val dlCombinedChart: AbstractChart? = CombinedXYChart(
            dataset, renderer,
            arrayOf<String>("Line", "Bar")
        )
        val fitZoom: FitZoom = FitZoom(dlCombinedChart)
        fitZoom.apply()
        return dlCombinedChart
    }

    /**
     * One point per detail, with x set to the detail's iteration number and y set to its bit rate
     * parsed into Mbps.
     */
    private fun getIperfXYSeries(
        iperfDetailsList: MutableList<IperfResults.IperfDetails?>,
        title: String?, isMbps: Boolean
    ): XYSeries {
        val series = XYSeries(title)
        for (iperfDetails: IperfResults.IperfDetails? in iperfDetailsList) {
            // Unparsable bit rate text becomes 0 through getOnlyFloatValue.
            val bitRate: Float = getOnlyFloatValue(iperfDetails!!.bitRate)
            series.add(iperfDetails.iteration.toDouble(), bitRate.toDouble())
        }
        return series
    }

    // Parses an iperf rate text into Mbps; unparsable text gives 0
    private fun getOnlyFloatValue(value: String): Float {
        // Keeps digits, dots, minus signs and the ? and ! characters. For example, 12.5 Mbits/sec
        // becomes 12.5.
        val number = value.replace("[^0-9?!\\.-]".toRegex(), "")
        var retVal = 0.0f
        try {
            // The unit is read from the original text: 850 Kbits/sec gives 850 / 1024 = 0.83, 1.2
            // Gbits/sec gives 1228.8, and text with no K or G unit is taken as already in Mbps.
            if (value.contains("Kbps") || value.contains("Kbits")) {
                retVal = number.toFloat() / 1024
            } else if (value.contains("Gbps") || value.contains("Gbits")) {
                retVal = number.toFloat() * 1024
            } else {
                retVal = number.toFloat()
            }
        } catch (e: NumberFormatException) {
            // A parse failure, such as text with no digits, is logged at debug level, and the 0
            // set above is returned.
            android.util.Log.d("ResultsData", "getOnlyFloatValue: " + e.message)
        }
        return retVal
    }

    /**
     * Builds a time chart of one iperf detail's samples with a flat average at the detail's
     * overall bit rate. It returns null for a missing detail or one without samples.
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
        // Without samples there is nothing to plot, and the first and last sample times could not
        // be read.
        if (details.iperfBinaryDetailsList.size == 0) {
            return null
        }
        val dataset = XYMultipleSeriesDataset()
        // The average line spans x = 0 to the last sample's offset, matching the throughput
        // series, at the detail's overall bit rate in Mbps.
        val binaryList = details.iperfBinaryDetailsList
        val avgValue = getOnlyFloatValue(details.bitRate).toDouble()
        val avgSeries = XYSeries(getString(if (isForDownload) R.string.dl_avg else R.string.ul_avg))
        avgSeries.add(0.0, avgValue)
        // For example, samples at 5000, 6000 and 7000 put the end of the average line at 7000 -
        // 5000 + 1000 = 3000, level with the last sample.
        avgSeries.add((binaryList[binaryList.size - 1]!!.time - binaryList[0]!!.time + 1000).toDouble(), avgValue)
        dataset.addSeries(avgSeries)
        var chartRenderer: XYSeriesRenderer
        var seriesRenderer: XYSeriesRenderer
        seriesRenderer = XYSeriesRenderer()
        seriesRenderer.setColor(-0x666601)
        chartRenderer = seriesRenderer
        renderer.addSeriesRenderer(chartRenderer)
        // This series starts at (0, 0) and shifts each sample by 1000, so it lines up with the
        // average line's span.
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
        renderer.setYAxisMin(Math.max(0.0, lineSeries.minY - 0.5))

        val margins: IntArray? = renderer.margins
        margins!!.set(1, margins[1] + 6)
        margins[2] = (renderer.legendTextSize + 1).toInt()
        renderer.setMargins(margins)

        val dlCombinedChart: TimeChart = TimeChart(dataset, renderer, .1f)
        val fitZoom: FitZoom = FitZoom(dlCombinedChart)
        fitZoom.apply()
        return dlCombinedChart
    }

    /**
     * Turns the samples into points, adding a (0, 0) origin before the first sample when the list
     * is not empty.
     */
    private fun getIperfTimeThroughputSeries(
        binaryDetailsList: List<IperfResults.IperfBinaryDetails?>,
        title: Int, isMbps: Boolean
    ): XYSeries {
        val series = XYSeries(getString(title))
        if (!binaryDetailsList.isEmpty()) {
            // For example, sample times 5000, 6000 and 7000 become x values 1000, 2000 and 3000
            // after the origin point.
            val start = binaryDetailsList.get(0)!!.time
            series.add(0.0, 0.0)
            for (details: IperfResults.IperfBinaryDetails? in binaryDetailsList) {
                val `val`: Float = getOnlyFloatValue(details!!.bitRate)
                // Each y value is the sample's bit rate text parsed into Mbps.
                series.add((details.time - start + 1000).toDouble(), `val`.toDouble())
            }
        }
        return series
    }

    // table cell adapters --------------------------------------------------------
    private inner class StreamTestAdapter constructor(result: Database.StreamTestResult)
        : ResultsTableAdapter(result.streamResult.iterations.size, getLayoutInflater()) {

        /**
         * Streaming details table with one row per stored iteration. The nine columns are
         * timestamp, launch, load, lag, stall events, total time, throughput in Kbps, rating and
         * status.
         */
        private val mStreamIterations: List<Database.StreamTestResult.StreamResult.StreamTestIteration>
        private val mAllIterations: MutableList<Database.StreamTestResult.StreamResult.StreamTestIteration>

        init{
            mStreamIterations = result.streamResult.iterations
            // mAllIterations is a separate list holding the same iterations, and the column
            // objects read only from it.
            mAllIterations = ArrayList(mStreamIterations.size)
            mAllIterations.addAll(mStreamIterations)
            // The column array is built here, and initColumns keeps only the first array it is
            // given.
            initColumns(arrayOf(

                    object : Column() {
                        // Timestamps use this pattern with the device's default time zone.
                        private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")

                        public override fun computeWidth(): Int {
                            // Every timestamp has the same pattern length, so the width is
                            // measured on the last row alone, plus the width of one W as slack.
                            return MARGIN + getTextWidth("W", mPaints[0]) + getTextWidthForRow(mAllIterations.size - 1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.timestamp)
                            }
                            return mDf.format(Date(mAllIterations[i].starttime))
                        }
                    },
                    object : Column() {

                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.stream_test_lt)
                            }
                            // Times are stored in milliseconds and shown in seconds with three
                            // decimals. For example, 1234 ms shows 1.234.
                            return String.format("%.3f", mAllIterations[i].launchtime / 1000.0f)
                        }
                    },

                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.loaded_time)
                            }
                            return String.format("%.3f", mAllIterations[i].loadtime / 1000.0f )
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.lag_time)
                            }
                            return String.format(Locale.UK,"%.3f", mAllIterations[i].lagtime / 1000.0f)
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1){
                                return mActivity!!.getString(R.string.stall_event)
                            }
                            return mAllIterations[i].stallevent.toString()
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.transfered_time)
                            }
                            return String.format("%.3f", mAllIterations[i] .totalTime / 1000.0f)
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.stream_throughput)
                            }
                            // Throughput in Kbps: bytes per second times 8 over 1024. For example,
                            // 125,000 B/s shows 976.563.
                            return String.format("%.3f", mAllIterations[i].avgBps * 8L / 1024.0)
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.perfomance_rating)
                            }
                            // The rating text is shown as stored. getCellString must not return
                            // null for any row that a width computation measures.
                            return mAllIterations[i] .perfomanceRatingString
                        }
                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    object : Column() {
                        public override fun computeWidth(): Int {
                            // The status column is as wide as its header or its widest non-OK
                            // status, measured with the data cell paint.
                            var width = getTextWidthForRow(-1, mPaints[0])
                            for (i in 0..mAllIterations.size - 1) {
                                if ("OK" != mAllIterations.get(i) .status) {
                                    width = Math.max(
                                            width, getTextWidthForRow(i, mPaints[1]))
                                }
                            }
                            return MARGIN + width
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.status)
                            }

                            return mAllIterations[i] .status.toString()
                        }
                    }))
        }
    }

    /**
     * FTP details table. Download rows come first and upload rows follow, so a row index below the
     * download count is a download row.
     */
    private inner class SpeedTestAdapter constructor(result: Database.SpeedTestResult)
        : ResultsTableAdapter(result.dlResult.iterations.size + result.ulResult.iterations.size, getLayoutInflater()) {
        private val mDlIterations: List<Database.SpeedTestResult.FtpResult.SpeedTestIteration>
        private val mUlIterations: List<Database.SpeedTestResult.FtpResult.SpeedTestIteration>

        private val mAllIterations: MutableList<Database.SpeedTestResult.FtpResult.SpeedTestIteration>

        init {

            mDlIterations = result.dlResult.iterations
            mUlIterations = result.ulResult.iterations
            mAllIterations = ArrayList(mDlIterations.size + mUlIterations.size)
            // For example, with 3 download and 2 upload iterations, rows 0 to 2 are download rows
            // and rows 3 and 4 are upload rows.
            mAllIterations.addAll(mDlIterations)
            mAllIterations.addAll(mUlIterations)
            initColumns(arrayOf(

                    // Timestamp
                    object : Column() {
                        private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")

                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidth("W", mPaints[0]) + getTextWidthForRow(mAllIterations.size - 1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.timestamp)
                            }
                            return mDf.format(Date(mAllIterations.get(i).starttime))
                        }
                    },

                    // Download / upload direction
                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String {
                            val text: Int
                            // Row -1 is the header, so it gets the direction header text rather
                            // than DL or UL.
                            if (i == -1) {
                                text = R.string.ftp_dl_ul
                            } else if (i < mDlIterations.size) {
                                text = R.string.dl
                            } else {
                                text = R.string.ul
                            }
                            return mActivity!!.getString(text)
                        }
                    },

                    // File size
                    object : Column() {

                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.file_size)
                            }
                            // Download rows show the file size read from the database, and upload
                            // rows show the configured upload size, both as raw byte counts.
                            val value: Long
                            if (i < mDlIterations.size) {
                                value = mDownloadFileSize
                            } else {
                                value = mConfig!!.ftpFileSize.toLong()
                            }
                            return value.toString()
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    // Average throughput
                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.avg_throughput)
                            }

                            // The same Kbps conversion as the stream table.
                            return String.format("%.3f", mAllIterations.get(i).avgBps * 8L / 1024.0)
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    // Status
                    object : Column() {
                        public override fun computeWidth(): Int {
                            var width = getTextWidthForRow(-1, mPaints[0])
                            for (i in 0..mAllIterations.size - 1) {
                                if ("OK" != mAllIterations.get(i).status) {
                                    width = Math.max(
                                            width, getTextWidthForRow(i, mPaints[1]))
                                }
                            }
                            return MARGIN + width
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.status)
                            }
                            return mAllIterations.get(i).status.toString()
                        }
                    }))
        }
    }

    /**
     * SMS details table with one row per stored iteration. The cells come from the iteration's
     * times, sent status and duration, plus the configured number.
     */
    private inner class SmsTestAdapter constructor(results: Database.SmsTestResults)
        : ResultsTableAdapter(results.iterations.size, getLayoutInflater()) {

        private val mIterations: List<Database.SmsTestResults.SmsTestIteration>

        init {
            mIterations = results.iterations
            initColumns(arrayOf(object : Column() {
                private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")

                public override fun computeWidth(): Int {
                    return MARGIN + getTextWidth("W", mPaints[0]) + getTextWidthForRow(mIterations.size - 1, mPaints[0])
                }

                public override fun getCellString(i: Int): String {
                    if (i == -1) {
                        return mActivity!!.getString(R.string.timestamp)
                    }
                    return mDf.format(Date(mIterations.get(i).startTime))
                }
            }, object : Column() {

                public override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1, mPaints[0])
                }

                public override fun getCellString(i: Int): String? {
                    if (i == -1) {
                        return mActivity!!.getString(R.string.sms_party_number)
                    }
                    // Every row shows the same configured phone number.
                    return mConfig!!.smsPhoneNumber
                }
            }, object : Column() {

                private val mDf = SimpleDateFormat("HH:mm:ss")

                public override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1, mPaints[0])
                }

                public override fun getCellString(i: Int): String {
                    if (i == -1) {
                        return mActivity!!.getString(R.string.sms_senttime)
                    }
                    // A sent time of 0 prints 0 instead of a time.
                    var time = mIterations.get(i).sentTime
                    if (time == 0L)
                        return "0"
                    return mDf.format(Date(time))
                }

                public override val isColumnRightAligned: Boolean get() {
                    return true
                }
            }, object : Column() {
                public override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1, mPaints[0])
                }

                public override fun getCellString(i: Int): String? {
                    if (i == -1) {
                        return mActivity!!.getString(R.string.sms_sentstatus)
                    }
                    return mIterations.get(i).sentStatus
                }

                public override val isColumnRightAligned: Boolean get() {
                    return true
                }
            },
                    object : Column() {

                        private val mDf = SimpleDateFormat("HH:mm:ss")

                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.sms_receivedtime)
                            }
                            // A received time of 0 prints Not received.
                            var time2 = mIterations.get(i).receivedTime
                            if (time2 == 0L) {
                                return "Not received";
                            }
                            return mDf.format(Date(time2))
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    object : Column() {
                        private val mDf = SimpleDateFormat("HH:mm:ss")
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.sms_receivedstatus)
                            }

                            // The received status is derived, not stored. With no received time, a
                            // sent status of No network is repeated, and anything else reads
                            // Timeout; a non-zero received time reads Success.
                            var receiveduration = mIterations.get(i).receivedTime
                            if (receiveduration == 0L) {
                                if (mIterations.get(i).sentStatus == "No network") {
                                    return "No network";
                                }
                                return "Timeout"
                            } else {
                                return "Success"
                            }

                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },


                    object : Column() {
                        public override fun computeWidth(): Int {
                            return MARGIN + getTextWidthForRow(-1, mPaints[0])
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.sms_duration_total)
                            }
                            return mIterations.get(i).duration.toString()
                        }

                        public override val isColumnRightAligned: Boolean get() {
                            return true
                        }
                    },

                    object : Column() {
                        public override fun computeWidth(): Int {
                            var width = getTextWidthForRow(-1, mPaints[0])
                            for (i in 0..mIterations.size - 1) {
                                // Status width counts only rows whose status differs from
                                // ProgressHandler.SmsResult.OK, measured with the data cell paint.
                                if (ProgressHandler.SmsResult.OK != mIterations.get(i).status) {
                                    width = Math.max(
                                            width, getTextWidthForRow(i, mPaints[1]))
                                }
                            }
                            return MARGIN + width
                        }

                        public override fun getCellString(i: Int): String? {
                            if (i == -1) {
                                return mActivity!!.getString(R.string.sms_status)
                            }
                            return mIterations.get(i).status.toString()
                        }

                    }))
        }


    }

    /**
     * Base adapter for the fixed-header tables. Row -1 is the header row and column -1 is a
     * zero-width header column. Cell text comes from the subclass's Column objects, and row
     * heights come from font metrics.
     */
    private open inner class ResultsTableAdapter(
            private val mRowCount: Int,
            private val mInflater: LayoutInflater
    ) : BaseTableAdapter() {

        /**
         * Set once by initColumns from a subclass constructor; every other method reads it with
         * !!, so it must be set before the table asks for cells.
         */
        private var mColumns: Array<Column>? = null

        /**
         * Reused for every height query, so measuring heights allocates nothing.
         */
        private val mCachedFontMetrics = Paint.FontMetrics()
        /**
         * Sized from viewTypeCount during construction, which works because getViewTypeCount
         * returns a constant rather than reading state.
         */
        private val mCachedPaints = arrayOfNulls<Paint>(viewTypeCount)

        /**
         * Index 0 is the header text paint and index 1 the data cell paint. Both are taken from
         * throwaway views inflated from the cell layouts, so width measurement matches the real
         * cells.
         */
        protected val mPaints = arrayOf(
                // header
                getTextPaintForLayoutId(R.layout.cell_header),
                // cell
                getTextPaintForLayoutId(R.layout.cell_data))

        /**
         * One table column. It supplies header text for row -1 and cell text for other rows, and
         * computes its width on first request.
         */
        protected abstract inner class Column {

            // -1 marks a width not computed yet. After the first computation the width is fixed,
            // even if the rows change.
            private var mWidth = -1
            protected val MARGIN: Int
            private val mCachedRect = Rect()

            init {
                // Horizontal padding in pixels added to each measured text width.
                MARGIN = mActivity!!.getResources().getDimensionPixelSize(R.dimen.detail_result_cell_margin)
            }

            // Width is computed lazily, after the subclass has filled its lists, because the
            // computations read rows.
            fun getWidth(): Int {
                if (mWidth == -1) {
                    mWidth = computeWidth()
                }
                return mWidth
            }

            protected abstract fun computeWidth(): Int

            abstract fun getCellString(i: Int): String?

            open val isColumnRightAligned: Boolean get() {
                return false
            }

            // Measures a cell's text; the cell string must not be null.
            protected fun getTextWidthForRow(i: Int, p: Paint): Int {
                return getTextWidth(getCellString(i)!!, p)
            }

            // Measures the text's drawn bounds, not its advance width, through a reused Rect.
            protected fun getTextWidth(text: String, p: Paint): Int {
                var width: Int
                var bounds = mCachedRect
                bounds.setEmpty()
                // bounds.right, the right edge of the drawn text, is taken as the width.
                p.getTextBounds(text, 0, text.length, bounds)
                width = bounds.right
                return width
            }
        }

        /**
         * Column count comes straight from the column array.
         */
        override fun getColumnCount(): Int {
            return mColumns!!.size
        }

        /**
         * The header column (-1) is zero wide, so rows have no visible leading column.
         */
        override fun getWidth(col: Int): Int {
            return if (col < 0) {
                0
            } else mColumns!![col].getWidth()
        }

        /**
         * Height depends only on whether the row is the header row or a data row.
         */
        override fun getHeight(row: Int): Int {
            return getTextHeight(row)
        }

        /**
         * Type 0 is any header cell, type 1 a left-aligned data cell and type 2 a right-aligned
         * one. These values index mCachedPaints and the layout switch, so they must stay below 3.
         */
        override fun getItemViewType(row: Int, col: Int): Int {
            if (row < 0 || col < 0) {
                return 0 // header row or column
            }
            return if (mColumns!![col].isColumnRightAligned)
                2
            else 1
        }

        /**
         * Must cover every value getItemViewType returns.
         */
        override fun getViewTypeCount(): Int {
            return 3
        }

        /**
         * Reuses the recycled cell view when one is given, otherwise inflates the layout for the
         * cell's type, and then sets its text.
         */
        override fun getView(row: Int, col: Int, view: View?, group: ViewGroup?): View {
            var view = view
            if (view == null) {
                view = getView(row, col, group)
            }

            var text = getCellString(row, col)
            setText(view, text)

            return view
        }

        /**
         * Only the first call takes effect; later calls are ignored.
         */
        protected fun initColumns(columns: Array<Column>) {
            if (mColumns == null) {
                mColumns = columns
            }
        }

        override fun getRowCount(): Int {
            return mRowCount
        }

        /**
         * The view is inflated only to read its paint and is never attached.
         */
        private fun getTextPaintForLayoutId(layoutId: Int): Paint {
            val dummyView = getLayoutInflater().inflate(layoutId,
                    null, false) as TextView
            return dummyView.paint
        }

        /**
         * Header-column cells are always empty.
         */
        private fun getCellString(row: Int, col: Int): String? {
            if (col < 0) {
                return ""
            }
            return mColumns!![col].getCellString(row)
        }

        /**
         * Inflated against the parent for layout params but not attached, as the table attaches it
         * itself.
         */
        private fun getView(row: Int, col: Int, group: ViewGroup?): View {
            return mInflater.inflate(getLayoutResource(row, col), group, false)
        }

        /**
         * Maps the view type to its cell layout; any other type throws.
         */
        private fun getLayoutResource(row: Int, col: Int): Int {
            var layoutResource: Int
            when (getItemViewType(row, col)) {
                0 -> layoutResource = R.layout.cell_header
                1 -> layoutResource = R.layout.cell_data
                2 -> layoutResource = R.layout.cell_data_align_right
                else -> throw RuntimeException("Invalid getItemViewType")
            }
            return layoutResource
        }

        /**
         * Every cell layout must contain a TextView with id android.R.id.text1.
         */
        private fun setText(view: View?, text: String?) {
            val textView = view!!.findViewById(android.R.id.text1) as TextView
            textView.setText(text)
        }

        /**
         * Height is the font's bottom minus top, rounded. For example, metrics of top -30.5 and
         * bottom 8.2 give 39 pixels.
         */
        private fun getTextHeight(row: Int): Int {
            getPaint(row).getFontMetrics(mCachedFontMetrics)
            return Math.round(
                    mCachedFontMetrics.bottom - mCachedFontMetrics.top)
        }

        /**
         * The paint is chosen by the type of column 0 in the row and cached per type after
         * inflating one cell view.
         */
        private fun getPaint(row: Int): Paint {
            val type = getItemViewType(row, 0)
            if (mCachedPaints[type] == null) {
                mCachedPaints[type] =
                        (getView(row, 0, null) as TextView).paint
            }
            return mCachedPaints[type]!!
        }

    }

    /**
     * Summary list: each group is one test's results and has exactly one child, the summary view
     * built for that test type.
     */
    private inner class ResultsExpandableListAdapter(private var mResultsList: List<Database.Results>) : BaseExpandableListAdapter() {
        /**
         * The child item is the group's Results object itself.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return mResultsList[groupPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Each group has its own view type, and the type count equals the group count, so a
         * recycled child view is offered back only to the group that built it.
         */
        override fun getChildType(groupPosition: Int, childPosition: Int): Int {
            return groupPosition
        }

        override fun getChildTypeCount(): Int {
            return mResultsList.size
        }

        /**
         * Builds the summary view only when nothing is recycled; a recycled view is returned
         * unchanged.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
            var aView = convertView
            if (aView == null) {
                val results = mResultsList[groupPosition]
                // Dispatches on test type; a type without a case here leaves the child view null.
                when (results.testType) {
                    CampaignConfig.TestType.CALL_TEST -> aView = getCallView(results as Database.CallTestResults)
                    CampaignConfig.TestType.SMS_TEST -> aView = getSmsView(results as Database.SmsTestResults)

                    CampaignConfig.TestType.STREAM_TEST -> aView = getStreamView(results as Database.StreamTestResult)
                    CampaignConfig.TestType.PING_TEST -> aView = getPingView(results as Database.PingResults)
                    CampaignConfig.TestType.WEB_TEST -> aView = getHttpWebLoadingView(results as Database.HttpWebResults)
                    CampaignConfig.TestType.SPEED_TEST -> aView = getSpeedView(results as Database.SpeedTestResult)
                    CampaignConfig.TestType.HTTPSPEED_TEST -> aView = getHttpSpeedView(results as Database.HttpSpeedTestResult)
                    CampaignConfig.TestType.IPERF_TEST -> aView = getIperfResultView(results as IperfResults)
                }
            }
            return aView
        }

        /**
         * One child per group: the whole summary.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            return 1
        }

        override fun getGroup(groupPosition: Int): CampaignConfig.TestType {
            return mResultsList[groupPosition].testType
        }

        override fun getGroupCount(): Int {
            return mResultsList.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * Ids are positions, and the list does not change after loading.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Header row showing the test type's display name; a recycled header TextView is reused.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var aView: TextView? = convertView as TextView?
            if (aView == null) {
                aView = getLayoutInflater().inflate(R.layout.ongoing_group,
                        null) as TextView
            }
            aView.text = getGroup(groupPosition).toString(mActivity)
            return aView
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }
    }


    /*********************** Async task to read data from the the Database ****************/
    private inner class ReadDbTask : AsyncTask<String, Void, List<Database.Results>?>() {
        /**
         * Runs on the UI thread before the read and turns on the title bar progress indicator.
         */
        override fun onPreExecute() {
            mActivity.setProgressBarIndeterminateVisibility(true)
        }

        /**
         * Reads the whole campaign on a worker thread. The config cursor fills the shared fields
         * first, then every test type is queried, and a list is returned, or null on any
         * exception.
         */
        override fun doInBackground(vararg filename: String): List<Database.Results>? {
            val list = ArrayList<Database.Results>()
            var c: Cursor? = null
            var db: Database? = null
            try {
                // Opens the database file named by the single task parameter.
                db = Database.openDatabase(mActivity, filename[0])

                c = db.configCursor
                // mConfig and the four fields below are written on the worker thread; they are
                // read in onPostExecute and later in the view builders.
                mConfig = Database.getCampaignConfig(c)
                mPingIp = Database.getPingResolvedIp(c)
                mDownloadFileSize = Database.getFtpDownloadSize(c)
                mVideoDuration = Database.getVideoDuration(c)
                mHttpDownloadFileSize = Database.getHttpDownloadSize(c)

                // Types are queried in enum declaration order, and those with no results are
                // skipped, so the group order in both lists follows the enum.
                for (type in CampaignConfig.TestType.values()) {
                    val results = db.getResults(type)
                    if (results != null) {
                        list.add(results)
                    }
                }

                return list
            } catch (e: Exception) {
                // Any failure while opening or reading is logged, and the caller gets null.
                Log.e(e.message, e)
                return null
            } finally {
                // The cursor and the database are closed on both the success and failure paths.
                if (c != null) {
                    c.close()
                }
                if (db != null) {
                    db.closeDatabase()
                }
            }
        }

        /**
         * On success it sets the campaign name as the activity title and header text, turns off
         * the progress indicator, attaches both adapters to the same list and restores the
         * expanded groups.
         */
        override fun onPostExecute(list: List<Database.Results>?) {
            // On failure this hides the progress indicator and returns, and mConfig may
            // still be unset, so the title is never touched.
            if (list == null) {
                mActivity.setProgressBarIndeterminateVisibility(false)
                Toast.makeText(mActivity.applicationContext,
                        R.string.generic_error,
                        Toast.LENGTH_SHORT).show()
                return
            }
            mActivity.title = mConfig.campaignName
            mTitletv.text = mConfig.campaignName

            mActivity.setProgressBarIndeterminateVisibility(false)
            // Both lists share one results list, so their groups line up by position.
            mResultsView.setAdapter(ResultsExpandableListAdapter(list))
            expandGroup(mResultsView, mResultsExpanded)
            mDetailsView.setAdapter(DetailsExpandableListAdapter(list))
            expandGroup(mDetailsView, mDetailsExpanded)
        }

        /**
         * Expands the groups whose saved flag is true. The saved array must have at least as many
         * entries as the adapter has groups.
         */
        private fun expandGroup(view: ExpandableListView,
                                expandedGroup: BooleanArray?) {
            if (expandedGroup != null) {
                // The count comes from the adapter just attached, so this must run after
                // setAdapter.
                val count = view.expandableListAdapter.groupCount
                for (i in 0 until count) {
                    if (expandedGroup[i]) {
                        view.expandGroup(i)
                    }
                }
            }
        }
    }

    /******************************* Results table adapters  **********************************/
    private inner class PingAdapter(results: Database.PingResults) :
            ResultsTableAdapter(results.iterations.size, getLayoutInflater()) {
        /**
         * Ping details table with one row per stored iteration. The columns are timestamp, packet
         * size, average RTT, jitter, sent, received, status, latitude and longitude.
         */
        private val mIterations: List<Database.PingResults.PingTestIteration>

        init {
            mIterations = results.iterations

            initColumns(arrayOf(
                    object : Column() {
                        // Timestamp pattern with the default locale and time zone.
                        private val mDf: DateFormat = SimpleDateFormat("MM-dd HH:mm:ss")

                        override fun computeWidth(): Int {
                            // Fixed-pattern timestamps, so only the last row is measured, with one
                            // W added as slack.
                            return MARGIN + getTextWidth( /* it's approx the widest char */"W",
                                    mPaints[0]) + getTextWidthForRow(mIterations.size - 1,
                                    mPaints[0])
                        }

                        override fun getCellString(position: Int): String? {
                            return if (position == -1)
                                mActivity.getString(R.string.timestamp)
                            else
                                mDf.format(Date(mIterations[position].starttime))
                        }
                    }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                // Packet size comes from the config and is the same in every row.
                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        mActivity.getString(R.string.packetsize)
                    else
                        mConfig.pingPacketSize.toString()
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        mActivity.getString(R.string.rttavg)
                    else
                        mIterations[position].avg.toString()
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        mActivity.getString(R.string.jitteravg)
                    else
                        mIterations[position].jitter.toString()
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        mActivity.getString(R.string.sent)
                    else
                        mIterations[position].sent.toString()
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        mActivity.getString(R.string.received)
                    else
                        mIterations[position].received.toString()
                }
            }, object : Column() {
                // Status width is the header width or the widest non-OK status, with count
                // tracking the row index of each iteration.
                override fun computeWidth(): Int {
                    var maxw = getTextWidthForRow(-1,
                            mPaints[0])
                    var count = 0
                    for (i in mIterations) {
                        if ("OK" != i.status)
                            maxw = Math.max(maxw, getTextWidthForRow(count, mPaints[1]))
                        count++
                    }
                    return MARGIN + maxw
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        mActivity.getString(R.string.status)
                    else
                        mIterations[position].status.toString()
                }
            }, object : Column() {
                override fun computeWidth(): Int {
                    return MARGIN + getTextWidth( /* it's approx the widest char */"W",
                            mPaints[0]) + getTextWidthForRow(mIterations.size - 1,
                            mPaints[0])
                }

                // Coordinate widths are measured on the last row plus a W, so a longer value in an
                // earlier row can exceed the column.
                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        mActivity.getString(R.string.latitude)
                    else
                        mIterations[position].latitide.toString()
                }
            }, object : Column() {
                override fun computeWidth(): Int {
                    return MARGIN + getTextWidth( /* it's approx the widest char */"W",
                            mPaints[0]) + getTextWidthForRow(mIterations.size - 1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        mActivity.getString(R.string.longitude)
                    else
                        mIterations[position].longitude.toString()
                }
            }))
        }
    }

    /**
     * iperf details table with one row per stored detail. The columns are timestamp, host,
     * iteration, direction, protocol, transfer in MB, bit rate in Mbps, jitter, datagram loss and
     * status.
     */
    private inner class IperfTestAdapter(results: IperfResults) :
            ResultsTableAdapter(results.iperfDetailsList.size, getLayoutInflater()) {
        /**
         * Row data is read from this list by every column.
         */
        internal var mAllIterations: List<IperfResults.IperfDetails>

        init {
            mAllIterations = results.iperfDetailsList

            initColumns(arrayOf<Column>(
                    object : Column() {
                        private val mDf: DateFormat = SimpleDateFormat("MM-dd HH:mm:ss")

                        override fun computeWidth(): Int {
                            return MARGIN + getTextWidth( /* it's approx the widest char */"W",
                                    mPaints[0]) + getTextWidthForRow(mAllIterations.size - 1,
                                    mPaints[0])
                        }

                        override fun getCellString(position: Int): String? {
                            return if (position == -1)
                                mActivity.getString(R.string.timestamp)
                            else
                                mDf.format(Date(mAllIterations[position].startTime))
                        }
                    }, object : Column() {
                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                // Every row shows the configured iperf host.
                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        "Iperf Test Host"
                    else
                        mConfig.iperfUrl
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        "Iteration"
                    else
                        mAllIterations[position].iteration.toString() + ""
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        "Params"
                    else
                        if (mAllIterations[position].isDownload) "DL" else "UL"
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        "isUDP"
                    else
                        if (mAllIterations[position].isUDP) "UDP" else "TCP"
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    if (position == -1) return "Transfer Data(MB)"
                    else {
                        val value = Regex("[^0-9?!\\.-]")
                                .replace(mAllIterations[position].transferData, "").toDouble()

                        if (mAllIterations[position].transferData.contains("KB"))
                            return (value / 1024).toString() + ""
                        else if (mAllIterations[position].transferData.contains("GB"))
                            return (value * 1024).toString() + ""
                        else
                            return value.toString() + ""
                    }
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    if (position == -1)
                        return "Bit Rate(Mbps)"
                    else {
                        // Bit rate text scaled to Mbps like getOnlyFloatValue, but any parse
                        // failure throws instead of giving 0.
                        val value = Regex("[^0-9?!\\.-]")
                                .replace(mAllIterations[position].bitRate, "").toDouble()

                        if (mAllIterations[position].bitRate.contains("Kbps") || mAllIterations[position].bitRate.contains("Kbits"))
                            return (value / 1024).toString() + ""
                        else if (mAllIterations[position].bitRate.contains("Gbps") || mAllIterations[position].bitRate.contains("Gbits"))
                            return (value * 1024).toString() + ""
                        else
                            return value.toString() + ""
                    }
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        "Jitter(ms)"
                    else
                        mAllIterations[position].jitter
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        "Lost/Total datagrams"
                    else
                        mAllIterations[position].lossDatagram
                }
            }, object : Column() {
                override val isColumnRightAligned: Boolean
                    get() = true

                override fun computeWidth(): Int {
                    return try {
                        MARGIN + getTextWidthForRow(-1,
                                mPaints[0])
                    } catch (e: Exception) {
                        MARGIN + getTextWidthForRow(-1,
                                mPaints[0])
                    }

                }

                override fun getCellString(position: Int): String? {
                    return if (position == -1)
                        "Status                                                                                          `iperf test "
                    else
                        mAllIterations[position].status
                }
            }))
        }
    }

	/**
	 * Web details table with one row per stored iteration. The columns are timestamp, response,
	 * visible, page and total load times, data size and status.
	 */
	private open inner class HttpWebTestAdapter(results: HttpWebResults) : ResultsTableAdapter(results.totalIterations.size, getLayoutInflater()) {
		private val mIterations: List<HttpWebTestIteration> = results.totalIterations

		/**
		 * Property initializers run in declaration order, so mIterations is set before this array
		 * is built, and both are set before the init block below passes the array on.
		 */
		private var columns: kotlin.Array<Column> = arrayOf(
			object : Column() {
				private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")
				override fun computeWidth(): Int {
					return MARGIN + getTextWidth("W", mPaints[0]) + getTextWidthForRow(mIterations.size - 1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.timestamp)
					} else {
						mDf.format(Date(mIterations[row].starttime))
					}
				}
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.response_time)
					} else {
						mIterations[row].responseTime.toString()
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.visible_time)
					} else {
						mIterations[row].visibleTime.toString()
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.page_loading_time)
					} else {
						mIterations[row].pageLoadingTime.toString()
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.total_loading_time)
					} else {
						mIterations[row].totalPageLoading.toString()
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.data_in_byte)
					} else {
						mIterations[row].data.toString()
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				// Status width is measured on the last row with the header paint, not on the
				// widest row.
				override fun computeWidth(): Int {
					val textWidthForRow = getTextWidthForRow(mIterations.size - 1, mPaints[0])
					return MARGIN + textWidthForRow
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.status)
					} else {
						mIterations[row].status.toString()
					}
				}
			}
		)

		/**
		 * Hands the prepared columns to the base adapter, which keeps only this first set.
		 */
		init {
			initColumns(columns)
		}
	}

	/**
	 * HTTP speed details table. Download rows come before upload rows, as in the FTP table.
	 */
	private inner class HttpSpeedTestAdapter(result: HttpSpeedTestResult) :
		ResultsTableAdapter(result.dlResult.iterations.size + result.ulResult.iterations.size, getLayoutInflater()) {
		private val mDlIterations: List<HttpSpeedTestIteration> = result.dlResult.iterations
		private val mUlIterations: List<HttpSpeedTestIteration> = result.ulResult.iterations
		/**
		 * Created empty and filled in init, after the column objects exist; the columns read it
		 * only once the table asks for cells or widths.
		 */
		private val mAllIterations: MutableList<HttpSpeedTestIteration> =
			ArrayList(mDlIterations.size + mUlIterations.size)

		private var columns: kotlin.Array<Column> = arrayOf(
			object : Column() {
				private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")
				override fun computeWidth(): Int {
					return MARGIN + getTextWidth("W", mPaints[0]) + getTextWidthForRow(
						mAllIterations.size - 1,
						mPaints[0]
					)
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.timestamp)
					} else {
						mDf.format(Date(mAllIterations[row].starttime))
					}
				}
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					val res =
						if (row == -1) R.string.http_dl_ul else if (row < mDlIterations.size) R.string.dl else R.string.ul
					return mActivity.getString(res)
				}
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				// Download rows show the HTTP download size read from the database, and upload
				// rows show the configured upload size, in bytes.
				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.file_size)
					} else {
						(if (row < mDlIterations.size) mHttpDownloadFileSize else mConfig.httpUploadFileSize).toString()
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.transfered_time)
					} else {
						String.format("%.3f", mAllIterations[row].totalTime / 1000f)
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.httpavg_throughput)
					} else {
						String.format(
							"%.3f",
							mAllIterations[row].avgBps * 8L / 1024.0
						) //converted to Kbps
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				override fun computeWidth(): Int {
					var i = 0
					var textWidthForRow = getTextWidthForRow(-1, mPaints[0])
					for (iteration in mAllIterations) {
						if ("OK" != iteration.status) {
							textWidthForRow =
								max(textWidthForRow, getTextWidthForRow(i, mPaints[1]))
						}
						++i
					}
					return MARGIN + textWidthForRow
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.status)
					} else {
						mAllIterations[row].status.toString()
					}
				}
			}
		)

		/**
		 * Download rows are added before upload rows, so the direction and file size columns can
		 * compare the row index with the download count.
		 */
		init {
			mAllIterations.addAll(mDlIterations)
			mAllIterations.addAll(mUlIterations)
			initColumns(columns)
		}
	}

	/**
	 * Details list: each group is one test's results, and its single child is a fixed-header table
	 * whose adapter is chosen by test type.
	 */
	private open inner class DetailsExpandableListAdapter(private val mResultsList: List<Results>) :
		BaseExpandableListAdapter() {
		override fun getGroupCount(): Int {
			return mResultsList.size
		}

		override fun getChildrenCount(groupPosition: Int): Int {
			return 1
		}

		override fun getGroup(groupPosition: Int): CampaignConfig.TestType {
			return mResultsList[groupPosition].testType
		}

		override fun getChild(groupPosition: Int, childPosition: Int): Any {
			return mResultsList[groupPosition]
		}

		override fun getGroupId(groupPosition: Int): Long {
			return groupPosition.toLong()
		}

		override fun getChildId(groupPosition: Int, childPosition: Int): Long {
			return childPosition.toLong()
		}

		override fun hasStableIds(): Boolean {
			return true
		}

		override fun getGroupView(
			groupPosition: Int,
			isExpanded: Boolean,
			convertView: View?,
			parent: ViewGroup
		): View {
			var convertView = convertView
			val view =
				if (convertView == null) getLayoutInflater().inflate(
					R.layout.ongoing_group,
					null
				) as TextView else convertView as TextView
			view.text = getGroup(groupPosition).toString(mActivity)
			convertView = view
			return convertView
		}

		override fun getChildView(
			groupPosition: Int,
			childPosition: Int,
			isLastChild: Boolean,
			convertView: View?,
			parent: ViewGroup
		): View {
			// Builds the table only when no recycled view is given. Recycling stays within the
			// group, because each group has its own child type.
			var convertView = convertView
			if (convertView == null) {
				val results = mResultsList[groupPosition]
				// Each test type maps to its table adapter, and any other type throws with the
				// type in the message.
				val adapter: ResultsTableAdapter = when (results.testType) {
					PING_TEST -> PingAdapter((results as PingResults))
					SPEED_TEST -> SpeedTestAdapter((results as SpeedTestResult))
					CALL_TEST -> CallTestAdapter((results as CallTestResults))
					HTTPSPEED_TEST -> HttpSpeedTestAdapter((results as HttpSpeedTestResult))
					SMS_TEST -> SmsTestAdapter((results as SmsTestResults))
					STREAM_TEST -> StreamTestAdapter((results as StreamTestResult))
					WEB_TEST -> HttpWebTestAdapter((results as HttpWebResults))
					IPERF_TEST -> IperfTestAdapter((results as IperfResults))
					else -> throw RuntimeException("Invalid result type: " + results.testType)
				}
				// The table view is inflated without a parent and gets its adapter before it is
				// returned.
				val view =
					getLayoutInflater().inflate(R.layout.results_table, null) as TableFixHeaders
				view.setAdapter(adapter)
				convertView = view
			}
			return convertView
		}

		override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
			return false
		}

		/**
		 * One child type per group, so tables of different tests are never recycled into each
		 * other.
		 */
		override fun getChildType(groupPosition: Int, childPosition: Int): Int {
			return groupPosition
		}

		override fun getChildTypeCount(): Int {
			return mResultsList.size
		}
	}

	/**
	 * Call details table with one row per stored iteration. The columns are timestamp, called
	 * number, setup time, duration, status, latitude and longitude.
	 */
	private inner class CallTestAdapter(results: CallTestResults) :
		ResultsTableAdapter(results.iterations.size, getLayoutInflater()) {
		private val mIterations = results.iterations

		private var columns: kotlin.Array<Column> = arrayOf(
			object : Column() {
				private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")
				override fun computeWidth(): Int {
					return MARGIN + getTextWidth("W", mPaints[0]) + getTextWidthForRow(
						mIterations.size - 1,
						mPaints[0]
					)
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.timestamp)
					} else {
						mDf.format(Date(mIterations[row].startTime))
					}
				}
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.called_party_number)
					} else {
						// Every row shows the same configured phone number.
						mConfig.phoneNumber
					}
				}
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.call_setup_time)
					} else {
						mIterations[row].setupTime.toString()
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidthForRow(-1, mPaints[0])
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.call_duration_s)
					} else {
						mIterations[row].duration.toString()
					}
				}

				override val isColumnRightAligned: Boolean
					get() = true
			},
			object : Column() {
				// Status width counts rows whose status differs from
				// ProgressHandler.CallResult.OK, measured with the data paint; the index i follows
				// each iteration's row.
				override fun computeWidth(): Int {
					var i = 0
					var textWidthForRow = getTextWidthForRow(-1, mPaints[0])
					for (iteration in mIterations) {
						if (ProgressHandler.CallResult.OK != iteration.status) {
							textWidthForRow =
								max(textWidthForRow, getTextWidthForRow(i, mPaints[1]))
						}
						++i
					}
					// extra room beyond the measured status text
					return MARGIN + textWidthForRow + 500
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.status)
					} else {
						mIterations[row].status.toString()
					}
				}
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidth("W", mPaints[0]) + getTextWidthForRow(
						mIterations.size - 1,
						mPaints[0]
					)
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.latitude)
					} else {
						mIterations[row].latitude.toString()
					}
				}
			},
			object : Column() {
				override fun computeWidth(): Int {
					return MARGIN + getTextWidth("W", mPaints[0]) + getTextWidthForRow(
						mIterations.size - 1,
						mPaints[0]
					)
				}

				override fun getCellString(row: Int): String? {
					return if (row == -1) {
						mActivity.getString(R.string.longitude)
					} else {
						mIterations[row].longitude.toString()
					}
				}
			}
		)

		init {
			initColumns(columns)
		}
	}
}
