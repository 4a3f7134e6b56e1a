package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.database.Cursor
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import kotlin.text.Regex

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults

open class ResultsData {

    private val mActivity: Activity
    private val mTitletv: TextView
    private val mResultsView: ExpandableListView
    private val mDetailsView: ExpandableListView
    /**
     * One flag per TestType, indexed by group position in expandGroup; this only lines up while
     * the results list has at most as many groups as TestType values.
     */
    private val mResultsExpanded = BooleanArray(CampaignConfig.TestType.values().size)
    private val mDetailsExpanded = BooleanArray(CampaignConfig.TestType.values().size)

    private lateinit var mConfig: CampaignConfig
    private var mPingIp: String? = null
    private var mDownloadFileSize: Long = 0
    private var mHttpDownloadFileSize: Long = 0
    private var mVideoDuration: Long = 0

    private inner class ResultsExpandableListAdapter(private var mResultsList: List<Database.Results>) : BaseExpandableListAdapter() {
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return mResultsList[groupPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Each group gets its own view type, so a recycled convertView is only handed back for the
         * same group and never has to be rebuilt for a different test type.
         */
        override fun getChildType(groupPosition: Int, childPosition: Int): Int {
            return groupPosition
        }

        /**
         * Must match the number of distinct values getChildType can return, which is one per
         * group.
         */
        override fun getChildTypeCount(): Int {
            return mResultsList.size
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
            var aView = convertView
            // A non-null convertView is returned as is; this relies on getChildType keeping
            // recycled views within their own group.
            if (aView == null) {
                val results = mResultsList[groupPosition]
                when (results.testType) {
                    // The cast assumes Database.getResults returns the subclass matching its
                    // testType; a mismatch throws ClassCastException here.
                    CampaignConfig.TestType.CALL_TEST -> aView = getCallView(results as Database.CallTestResults)
                    CampaignConfig.TestType.SMS_TEST -> aView = getSmsView(results as Database.SmsTestResults)

                    CampaignConfig.TestType.STREAM_TEST -> aView = getStreamView(results as Database.StreamTestResult)
                    CampaignConfig.TestType.PING_TEST -> aView = getPingView(results as Database.PingResults)
                    CampaignConfig.TestType.WEB_TEST -> aView = getHttpWebLoadingView(results as Database.HttpWebResults)
                    CampaignConfig.TestType.SPEED_TEST -> aView = getSpeedView(results as Database.SpeedTestResult)
                    CampaignConfig.TestType.HTTPSPEED_TEST -> aView = getHttpSpeedView(results as Database.HttpSpeedTestResult)
                    // If a TestType has no branch here, aView stays null for that child.
                    CampaignConfig.TestType.IPERF_TEST -> aView = getIperfResultView(results as IperfResults)
                }
            }
            return aView
        }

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

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var aView: TextView? = convertView as TextView?
            if (aView == null) {
                aView = layoutInflater.inflate(R.layout.ongoing_group,
                        null) as TextView
            }
            // The header text is the localised name of the group's test type.
            aView.text = getGroup(groupPosition).toString(mActivity)
            return aView
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }
    }


    /*********************** Async task to read data from the the Database ****************/
    private inner class ReadDbTask : AsyncTask<String, Void, List<Database.Results>?>() {
        override fun onPreExecute() {
            mActivity.setProgressBarIndeterminateVisibility(true)
        }

        /**
         * Runs off the UI thread but writes the config fields that onPostExecute and the table
         * adapters read later; onPostExecute runs only after this method finishes.
         */
        override fun doInBackground(vararg filename: String): List<Database.Results>? {
            val list = ArrayList<Database.Results>()
            var c: Cursor? = null
            var db: Database? = null
            try {
                db = Database.openDatabase(mActivity, filename[0])

                c = db.configCursor
                // Every read from the config cursor comes before the results loop, so mConfig is
                // set before onPostExecute or any column reads it.
                mConfig = Database.getCampaignConfig(c)
                mPingIp = Database.getPingResolvedIp(c)
                mDownloadFileSize = Database.getFtpDownloadSize(c)
                mVideoDuration = Database.getVideoDuration(c)
                mHttpDownloadFileSize = Database.getHttpDownloadSize(c)

                // Iterating in enum order keeps the group order stable; test types with no stored
                // results are skipped, so group positions are not the same as enum ordinals.
                for (type in CampaignConfig.TestType.values()) {
                    val results = db.getResults(type)
                    if (results != null) {
                        list.add(results)
                    }
                }

                return list
            } catch (e: Exception) {
                Log.e(e.message, e)
                return null
            } finally {
                if (c != null) {
                    c.close()
                }
                if (db != null) {
                    db.closeDatabase()
                }
            }
        }

        override fun onPostExecute(list: List<Database.Results>?) {
            // On failure this returns before the progress indicator is hidden, and mConfig may
            // still be unset, so the title is never touched.
            if (list == null) {
                Toast.makeText(mActivity.applicationContext,
                        R.string.generic_error,
                        Toast.LENGTH_SHORT).show()
                return
            }
            mActivity.title = mConfig.campaignName
            mTitletv.text = mConfig.campaignName

            mActivity.setProgressBarIndeterminateVisibility(false)
            // The adapter has to be attached before expandGroup, because expandGroup reads
            // groupCount from the view's current adapter.
            mResultsView.setAdapter(ResultsExpandableListAdapter(list))
            expandGroup(mResultsView, mResultsExpanded)
            mDetailsView.setAdapter(DetailsExpandableListAdapter(list))
            expandGroup(mDetailsView, mDetailsExpanded)
        }

        private fun expandGroup(view: ExpandableListView,
                                expandedGroup: BooleanArray?) {
            if (expandedGroup != null) {
                val count = view.expandableListAdapter.groupCount
                for (i in 0 until count) {
                    // Index i is a group position, and it must stay below the size of the flag
                    // array.
                    if (expandedGroup[i]) {
                        view.expandGroup(i)
                    }
                }
            }
        }
    }

    /******************************* Results table adapters  **********************************/
    private inner class PingAdapter(results: Database.PingResults) :
            ResultsTableAdapter(results.iterations.size, layoutInflater) {
        private val mIterations: List<Database.PingResults.PingTestIteration>

        init {
            mIterations = results.iterations

            initColumns(arrayOf(
                    object : Column() {
                        private val mDf: DateFormat = SimpleDateFormat("MM-dd HH:mm:ss")

                        override fun computeWidth(): Int {
                            // The width is the text of the last row plus one "W" as padding; this
                            // assumes every formatted timestamp is about the same width.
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
                    // Sized from the header text only, so the values in this column are assumed to
                    // be no wider than the header.
                    return MARGIN + getTextWidthForRow(-1,
                            mPaints[0])
                }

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
                override fun computeWidth(): Int {
                    // Starts from the header width and widens only for rows whose status is not
                    // "OK"; those rows are measured with mPaints[1], presumably the paint used to
                    // highlight them.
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
                    // Measured the same way as the timestamp column, from the last row plus one
                    // "W", so longer coordinates in earlier rows are not counted.
                    return MARGIN + getTextWidth( /* it's approx the widest char */"W",
                            mPaints[0]) + getTextWidthForRow(mIterations.size - 1,
                            mPaints[0])
                }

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
     * Builds one table row per iperf iteration; the row count given to the superclass has to match
     * the size of mAllIterations.
     */
    private inner class IperfTestAdapter(results: IperfResults) :
            ResultsTableAdapter(results.iperfDetailsList.size, layoutInflater) {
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

                        // Normalises to megabytes by the unit text: "512 KBytes" gives 512 / 1024
                        // = 0.5, "1.5 GBytes" gives 1.5 * 1024 = 1536.0, and any other unit,
                        // including MB, passes through unchanged.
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
                        // Same stripping as the transfer column, so "94.3 Mbits/sec" becomes 94.3;
                        // the unit is checked against the raw string afterwards.
                        val value = Regex("[^0-9?!\\.-]")
                                .replace(mAllIterations[position].bitRate, "").toDouble()

                        // Converts to Mbps by dividing or multiplying by 1024 rather than 1000, so
                        // "2048 Kbits/sec" shows as 2.0 and "1 Gbits/sec" as 1024.0; any other
                        // unit passes through unchanged.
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
                    // Both branches do the same measurement, so an exception thrown by the first
                    // call is likely to be thrown again by the second.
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
}
