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

// Builds the result views for ping, speed, HTTP speed, stream and web tests.
class ResultsData(
    private val mActivity: Activity, private val mResultsView: ExpandableListView,
    private val mResultsExpanded: BooleanArray,
    private val mDetailsView: ExpandableListView?,
    private val mDetailsExpanded: BooleanArray?,
    private val mDbName: String,
    private val mTitletv: TextView
) {
    /**
     * The config stays null until the results are read, and every view builder dereferences it
     * with !!, so these builders must run only after it is set.
     */
    private var mConfig: CampaignConfig? = null
    private var mPingIp: String? = null

    /**
     * These sizes and the duration are shown as read and are not taken from the per-test results.
     */
    private var mDownloadFileSize: Long = 0
    private var mHttpDownloadFileSize: Long = 0
    private var mVideoDuration: Long = 0

    /**
     * The named database is read by a background task, which fills the config and the sizes before
     * any view is built.
     */
    fun loadResults() {
        val mDbReadTask = ReadDbTask()
        mDbReadTask.execute(mDbName)
    }

    private fun getPingView(results: Database.PingResults): View {
        val view: View = getLayoutInflater().inflate(R.layout.results_ping, null)
        val sb = StringBuilder(mConfig!!.pingHost)
        // The resolved address is appended only when at least one iteration succeeded, so a host
        // that never answered is shown by name alone.
        if (results.successfulIterations > 0) {
            sb.append(" (").append(mPingIp).append(")")
        }
        Utils.setTextViewText(view, R.id.host, sb.toString())
        // Loss is an integer percentage rounded down, e.g. 3 lost of 10 sent gives 30 and 1 lost
        // of 3 gives 33. The sent == 0 branch avoids dividing by zero when nothing was sent.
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
        // The success rate is also integer division against the configured iteration count, e.g. 7
        // successful of 9 shows "7/9 (77 %)".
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

    private fun getSpeedView(result: Database.SpeedTestResult): View {
        val container = getLayoutInflater().inflate(R.layout.results_speed, null) as LinearLayout
        // With no upload file size, table column 2 is collapsed and every upload row and chart
        // below is skipped, so ulResult is only dereferenced when an upload was configured.
        if (mConfig!!.ftpFileSize == 0L) {
            val table = container.findViewById<TableLayout>(R.id.table)
            table.setColumnCollapsed(2, true)
        }

        //download
        Utils.setTextViewSpannable(
            container, R.id.download_average,
            getThroughputSpannable(true, getColorString(R.color.dl_avg), result.dlResult!!.avgBps)
        )
        Utils.setTextViewSpannable(
            container, R.id.download_peak,
            getThroughputSpannable(true, getColorString(R.color.dl_peak), result.dlResult.peakBps)
        )

        // With more than one connection the size is followed by the connection count, e.g. " x 4"
        // for four parallel connections.
        Utils.setTextViewText(
            container, R.id.download_filesize,
            (getFileSize(mDownloadFileSize)
                + if (mConfig!!.ftpConnections == 1) "" else " x " + mConfig!!.ftpConnections)
        )
        Utils.setTextViewText(container, R.id.download_iterations, result.dlResult.iterations.size.toString())

        Utils.setTextViewText(container, R.id.server_value, mConfig!!.ftpServer)

        //upload
        if (mConfig!!.ftpFileSize != 0L) {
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
        // The same params object is reused for the download and upload charts, so both get the
        // same height and top margin.
        params.topMargin = getDimension(R.dimen.speedchart_topmargin)
        // One unit choice is shared by both charts so that download and upload are drawn on the
        // same scale.
        val useMbps = shouldUseMbps(result)
        var chartView = getSpeedChartView(result.dlResult, true, useMbps)
        if (chartView != null) {
            container.addView(chartView, params)
        }
        if (mConfig!!.ftpFileSize != 0L) {
            chartView = getSpeedChartView(result.ulResult, false, useMbps)
            if (chartView != null) {
                container.addView(chartView, params)
            }
        }
        return container
    }

    private fun getHttpSpeedView(result: Database.HttpSpeedTestResult): View {
        val container = getLayoutInflater().inflate(R.layout.results_httpspeed, null) as LinearLayout
        // Without an upload size, column 2 is collapsed and the upload block is hidden. The upload
        // views stay at their layout default unless the branch below makes them visible.
        if (mConfig!!.httpUploadFileSize == 0L) {
            val table = container.findViewById<TableLayout>(R.id.httptable)
            table.setColumnCollapsed(2, true)
            container.findViewById<View>(R.id.httpuploadlayoutresult).visibility = View.GONE
        }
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
            for (id in intArrayOf(
                R.id.httpupload,
                R.id.httpupload_average,
                R.id.httpupload_peak,
                R.id.httpupload_filesize
            )) {
                container.findViewById<View>(id).visibility =
                    View.VISIBLE
            }
            container.findViewById<View>(R.id.httpserver_upload_scrollView).visibility =
                View.VISIBLE
            val uploadv = container.findViewById<TextView>(R.id.httpserver_upload)
            uploadv.visibility = View.VISIBLE
            uploadv.text = mConfig!!.httpUploadServer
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
        // The download chart goes into its own graph container, while the upload chart is appended
        // at the end of the outer container.
        val downloadlayout = container.findViewById<LinearLayout>(R.id.httpdownloadgraphview)
        val useMbps = httpshouldUseMbps(result)
        var HttpchartdlView = getHttpSpeedChartView(result.dlResult, true, useMbps)
        if (HttpchartdlView != null) {
            downloadlayout.addView(HttpchartdlView, params)
        }
        if (mConfig!!.httpUploadFileSize != 0L) {
            params.topMargin = getDimension(R.dimen.httpspeedchart_topmargin)
            HttpchartdlView = getHttpSpeedChartView(result.ulResult, false, useMbps)
            if (HttpchartdlView != null) {
                container.addView(HttpchartdlView, params)
            }
        }
        return container
    }

    private fun getStreamView(result: Database.StreamTestResult): View {
        val container = getLayoutInflater().inflate(R.layout.results_stream, null) as LinearLayout
        // Column 3 is collapsed whenever a stream URL is configured.
        if (mConfig!!.streamUrl != "") {
            val table = container.findViewById<TableLayout>(R.id.streamtable)
            table.setColumnCollapsed(3, true)
        }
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
        // The duration is shown in whole seconds with a fixed English unit label.
        Utils.setTextViewText(
            container,
            R.id.streamtest_durationValue,
            """${mVideoDuration} ${"Seconds"}"""
        )

        Utils.setTextViewText(
            container,
            R.id.streamtest_iterations,
            result.streamResult.iterations.size.toString()
        )


        //chart
        var params: LinearLayout.LayoutParams
        // Both branches currently build identical params.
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
        // The pie chart is drawn only when at least one rating total or the average load time is
        // nonzero, since all zeros would give an empty pie.
        val showPieChart =
            !(result.streamResult.TotalFairRating == 0L && result.streamResult.TotalGoodRating == 0L && result.streamResult.TotalPoorRating == 0L && result.streamResult.AvgLoadTime == 0L)
        if (mConfig!!.iterations == 1 && showPieChart) {
            // With one iteration the first entry is read directly. Any exception, such as an empty
            // list, is logged and the view is returned without the pie.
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
        // Units are chosen from the stream results so the chart and its values use one scale.
        val useMbps = streamshouldUseMbps(result)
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

    private fun getHttpWebLoadingView(results: Database.HttpWebResults): View {
        val container =
            getLayoutInflater().inflate(R.layout.results_http_web, null) as LinearLayout
        Utils.setTextViewText(container, R.id.http_web_url_value, mConfig!!.webtestURL)
        Utils.setTextViewText(
            container,
            R.id.http_web_iteration_value,
            mConfig!!.iterations.toString()
        )
        Utils.setTextViewText(
            container,
            R.id.http_web_data_value,
            getFileSize(results.totalData)
        )

        val helpbutton = container.findViewById<AppCompatImageView>(R.id.http_web_help_icon)
        helpbutton.setOnClickListener(View.OnClickListener {
        })
        // Total time and average rate are computed only for a positive load time, which keeps the
        // division below from seeing zero. Otherwise both fields show "NS".
        if (results.totalPageLoadingTime > 0) {
            Utils.setTextViewText(
                container,
                R.id.http_web_total_time_value,
                String.format(
                    Locale.UK, "%3.2f sec",
                    (results.totalPageLoadingTime / 1000F)
                )
            )
            // This is data per second from a time in milliseconds, e.g. 2,000,000 over 4000 ms
            // gives 500,000.
            val analysis = results.totalData * 1000 / results.totalPageLoadingTime
            Utils.setTextViewText(container, R.id.http_web_average_data_value, getFileSize(analysis))
        } else {
            Utils.setTextViewText(container, R.id.http_web_total_time_value,"NS")
            Utils.setTextViewText(container, R.id.http_web_average_data_value,"NS")
        }
        // With more than one iteration the multi-iteration pie is used, with exactly one the
        // single pie is used, and with zero or fewer iterations no pie chart is added.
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
     * Charts are inserted at fixed child positions 2, 5 and 9 of the inflated layout. Each insert
     * shifts the later children, so the order of these three addView calls and the indexes have to
     * stay in step with the layout.
     */
    private fun getHttpWebTimePieChart(
        results: Database.HttpWebResults,
        success: Boolean
    ): View {
        val container =
            getLayoutInflater().inflate(R.layout.results_http_web_pie_single, null) as LinearLayout
        // Failures are the configured iterations minus the successes, so aborted iterations are
        // counted as failures.
        val successCount = results.getSuccessCount()
        val failCount = mConfig!!.iterations - successCount
        val colors = intArrayOf(Color.GREEN, Color.RED)
        val values = arrayOf<Double?>(successCount.toDouble(), failCount.toDouble())
        val labels = arrayOf("OK", "Failed/Aborted")
        container.addView(
            createPieChart(mActivity, values, labels,colors),
            2,
            LayoutParams(-1, getDimension(R.dimen.streampiechart_height))
        )
        Utils.setTextViewText(container, R.id.http_web_success_value, successCount.toString())
        Utils.setTextViewText(container, R.id.http_web_failure_value, failCount.toString())
        val webresponseTime: Double
        // A value of -1 marks a time that was not measured and is shown as 0.0 sec.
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
        val Colors1 = intArrayOf(Color.parseColor("#9C45C8"), Color.parseColor("#00FFFF"))
        val values1 = arrayOf<Double?>(webresponseTime, pageLoadingTime)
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
        // Both slices default to 1.0 so that an unmeasured visible time still draws an evenly
        // split pie. With a total of 5200 ms and a visible time of 3000 ms, the slices become 3.0
        // and 2.2.
        var visiblTime = 1.0
        var remaining = 1.0
        if (results.visibleTime != -1L) {
            visiblTime = (results.visibleTime / 1000F).toDouble()
            if (results.totalPageLoadingTime != -1L) {
                remaining = ((results.totalPageLoadingTime - results.visibleTime).toDouble()) / 1000.0
            }
        }
        val colors2 = intArrayOf(Color.parseColor("#8C2352"), Color.parseColor("#00FFFF"))
        val values2 = arrayOf<Double?>(visiblTime, remaining)
        val label2 = arrayOf("Visible Time", "Total Webpage Load Time")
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
        // This field shows the total load time, the same value as the page load field.
        Utils.setTextViewText(
            container,
            R.id.http_web_different_value,
            String.format(Locale.UK, "%8.2f sec", totalTime)
        )
        // The rating legend table is always hidden in this view.
        val tableResult = container.findViewById<TableLayout>(R.id.ratinglegends)
        tableResult.visibility = View.GONE

        // The star rating is set only for a single successful iteration, read from the first
        // entry. Poor maps to 1, Fair to 2, Good to 3, and anything else, including no rating,
        // maps to 0.
        if (mConfig!!.iterations == 1 && success) {

            Utils.setRatingBar(container, R.id.webratingBar,0)


            ((results.totalIterations[0]) as Database.HttpWebResults.HttpWebTestIteration).getPerformanceString()


            // The performance string is compared exactly, so any other spelling or case falls
            // through to 0 stars.
            if (((results.totalIterations[0]) as Database.HttpWebResults.HttpWebTestIteration).getPerformanceString() == null) {

                // no performance rating, show 0 stars
                Utils.setRatingBar(container, R.id.webratingBar,0)
            } else {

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
}
