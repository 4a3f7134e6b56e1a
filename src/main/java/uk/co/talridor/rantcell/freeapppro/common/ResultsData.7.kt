package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.graphics.Paint
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

public class ResultsData {
    // data members -----------------------------------------------------------
    private var mActivity: Activity? = null
    private var mConfig: CampaignConfig? = null

    // speed test results
    private var mDownloadFileSize: Long = 0

    // table cell adapters --------------------------------------------------------
    private inner class StreamTestAdapter constructor(result: Database.StreamTestResult)
        : ResultsTableAdapter(result.streamResult.iterations.size, getLayoutInflater()) {

        private val mStreamIterations: List<Database.StreamTestResult.StreamResult.StreamTestIteration>
        private val mAllIterations: MutableList<Database.StreamTestResult.StreamResult.StreamTestIteration>

        init{
            mStreamIterations = result.streamResult.iterations
            mAllIterations = ArrayList(mStreamIterations.size)
            mAllIterations.addAll(mStreamIterations)
            initColumns(arrayOf(

                    object : Column() {
                        private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")

                        public override fun computeWidth(): Int {
                            // Sized from the last row plus one "W" of slack; every timestamp has
                            // the same fixed pattern, so any row's width stands for all. With zero
                            // rows this measures the header instead.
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
                            // Stored in milliseconds and shown as seconds with three decimals, so
                            // 1500 becomes 1.500. Uses the default locale, so the decimal
                            // separator may differ from the lag column, which is fixed to UK.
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

                        public override fun isColumnRightAligned(): Boolean {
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
                            // Locale.UK pins the decimal point to '.', unlike the neighbouring
                            // columns, which follow the device locale.
                            return String.format(Locale.UK,"%.3f", mAllIterations[i].lagtime / 1000.0f)
                        }

                        public override fun isColumnRightAligned(): Boolean {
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

                        public override fun isColumnRightAligned(): Boolean {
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

                        public override fun isColumnRightAligned(): Boolean {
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
                            // avgBps is taken as bytes per second: times 8 for bits, divided by
                            // 1024. For example 128000 B/s gives 1000.000.
                            return String.format("%.3f", mAllIterations[i].avgBps * 8L / 1024.0)
                        }

                        public override fun isColumnRightAligned(): Boolean {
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
                            return mAllIterations[i] .perfomanceRatingString
                        }
                        public override fun isColumnRightAligned(): Boolean {
                            return true
                        }
                    },

                    object : Column() {
                        // Only rows whose status is not "OK" are measured with the data paint;
                        // "OK" rows are assumed to fit within the header width.
                        public override fun computeWidth(): Int {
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

    private inner class SpeedTestAdapter constructor(result: Database.SpeedTestResult)
        : ResultsTableAdapter(result.dlResult.iterations.size + result.ulResult.iterations.size, getLayoutInflater()) {
        private val mDlIterations: List<Database.SpeedTestResult.FtpResult.SpeedTestIteration>
        private val mUlIterations: List<Database.SpeedTestResult.FtpResult.SpeedTestIteration>

        private val mAllIterations: MutableList<Database.SpeedTestResult.FtpResult.SpeedTestIteration>

        init {

            mDlIterations = result.dlResult.iterations
            mUlIterations = result.ulResult.iterations
            // Download rows come first, then upload rows; other columns rely on an index below
            // mDlIterations.size meaning a download row.
            mAllIterations = ArrayList(mDlIterations.size + mUlIterations.size)
            mAllIterations.addAll(mDlIterations)
            mAllIterations.addAll(mUlIterations)
            initColumns(arrayOf(

                    // Timestamp
                    object : Column() {
                        private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")

                        public override fun computeWidth(): Int {
                            // The timestamp column is sized from the last row only, plus the width
                            // of one "W" as padding; all rows share the fixed "MM-dd HH:mm:ss"
                            // pattern, so one sample stands for all. With no iterations the index
                            // is -1 and the header text is measured instead.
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
                            val value: Long
                            if (i < mDlIterations.size) {
                                // Download rows show the stored mDownloadFileSize, while upload
                                // rows use the configured FTP size, which needs mConfig to be set.
                                value = mDownloadFileSize
                            } else {
                                value = mConfig!!.ftpFileSize.toLong()
                            }
                            return value.toString()
                        }

                        public override fun isColumnRightAligned(): Boolean {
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

                            // Bytes per second to kilobits: for example 256000 * 8 / 1024 =
                            // 2000.000.
                            return String.format("%.3f", mAllIterations.get(i).avgBps * 8L / 1024.0)
                        }

                        public override fun isColumnRightAligned(): Boolean {
                            return true
                        }
                    },

                    // Status
                    object : Column() {
                        // Rows reporting "OK" are skipped; any other status text may be longer
                        // than the header, so those rows widen the column.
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

    private inner class SmsTestAdapter constructor(results: Database.SmsTestResults)
        : ResultsTableAdapter(results.iterations.size, getLayoutInflater()) {

        private val mIterations: List<Database.SmsTestResults.SmsTestIteration>

        init {
            mIterations = results.iterations
            initColumns(arrayOf(object : Column() {
                private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")

                public override fun computeWidth(): Int {
                    // Same fixed-pattern sizing as the other timestamp columns: last row's text
                    // plus one "W"; falls back to the header when the list is empty.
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
                    // Every row shows the same configured number, because the iteration records do
                    // not carry it here.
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
                    var time = mIterations.get(i).sentTime
                    // A zero send time means the message never went out; "0" is shown instead of
                    // formatting the epoch.
                    if (time == 0L)
                        return "0"
                    return mDf.format(Date(time))
                }

                public override fun isColumnRightAligned(): Boolean {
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

                public override fun isColumnRightAligned(): Boolean {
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
                            var time2 = mIterations.get(i).receivedTime
                            // A zero received time marks a message that did not arrive.
                            if (time2 == 0L) {
                                return "Not received";
                            }
                            return mDf.format(Date(time2))
                        }

                        public override fun isColumnRightAligned(): Boolean {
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

                            var receiveduration = mIterations.get(i).receivedTime
                            // A received time of zero is treated as failure; the send status
                            // decides whether this is reported as no network or as a timeout.
                            if (receiveduration == 0L) {
                                if (mIterations.get(i).sentStatus == "No network") {
                                    return "No network";
                                }
                                return "Timeout"
                            } else {
                                return "Success"
                            }

                        }

                        public override fun isColumnRightAligned(): Boolean {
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

                        public override fun isColumnRightAligned(): Boolean {
                            return true
                        }
                    },

                    object : Column() {
                        // Rows with an OK result are assumed to fit under the header width; only
                        // failed rows are measured.
                        public override fun computeWidth(): Int {
                            var width = getTextWidthForRow(-1, mPaints[0])
                            for (i in 0..mIterations.size - 1) {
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

    private open inner class ResultsTableAdapter(
            private val mRowCount: Int,
            private val mInflater: LayoutInflater
    ) : BaseTableAdapter() {

        private var mColumns: Array<Column>? = null

        private val mCachedFontMetrics = Paint.FontMetrics()
        /**
         * Indexed by view type (0 header, 1 left-aligned data, 2 right-aligned data), so the array
         * length must match getViewTypeCount(), which returns 3.
         */
        private val mCachedPaints = arrayOfNulls<Paint>(viewTypeCount)

        /**
         * Index 0 is the header text paint and index 1 the data cell paint; widths measured with
         * these must use the same paint as the cell that will draw the text.
         */
        protected val mPaints = arrayOf(
                // header
                getTextPaintForLayoutId(R.layout.cell_header),
                // cell
                getTextPaintForLayoutId(R.layout.cell_data))

        protected abstract inner class Column {

            private var mWidth = -1
            protected val MARGIN: Int
            private val mCachedRect = Rect()

            init {
                // Read once per column at construction, so mActivity must already be set before
                // any adapter is created or this throws.
                MARGIN = mActivity!!.getResources().getDimensionPixelSize(R.dimen.detail_result_cell_margin)
            }

            fun getWidth(): Int {
                // Width is computed once on first request and then cached; -1 marks "not yet
                // computed", so later changes to the rows do not widen the column.
                if (mWidth == -1) {
                    mWidth = computeWidth()
                }
                return mWidth
            }

            protected abstract fun computeWidth(): Int

            abstract fun getCellString(i: Int): String?

            open fun isColumnRightAligned(): Boolean {
                return false
            }

            protected fun getTextWidthForRow(i: Int, p: Paint): Int {
                // Row -1 measures the header label. Throws if the column returns null for that
                // row, so a column that can yield null must not be measured through this.
                return getTextWidth(getCellString(i)!!, p)
            }

            protected fun getTextWidth(text: String, p: Paint): Int {
                var width: Int
                var bounds = mCachedRect
                // The shared Rect is reused across calls to avoid allocating per measurement; it
                // is cleared first so a previous result cannot leak through.
                bounds.setEmpty()
                p.getTextBounds(text, 0, text.length, bounds)
                // Uses the right edge of the text bounds rather than width(), so any left-side
                // bearing is counted in the result.
                width = bounds.right
                return width
            }
        }

        override fun getColumnCount(): Int {
            return mColumns!!.size
        }

        override fun getWidth(col: Int): Int {
            // Negative columns are the row-header column; giving them zero width hides it.
            return if (col < 0) {
                0
            } else mColumns!![col].getWidth()
        }

        override fun getHeight(row: Int): Int {
            return getTextHeight(row)
        }

        override fun getItemViewType(row: Int, col: Int): Int {
            // Negative row or column indices are headers and always use the header layout; data
            // cells pick layout 1 or 2 by alignment.
            if (row < 0 || col < 0) {
                return 0 // header row or column
            }
            return if (mColumns!![col].isColumnRightAligned())
                2
            else 1
        }

        override fun getViewTypeCount(): Int {
            return 3
        }

        override fun getView(row: Int, col: Int, view: View?, group: ViewGroup?): View {
            var view = view
            // Recycled views are reused as they are; this depends on the table handing back only
            // views of the same item type.
            if (view == null) {
                view = getView(row, col, group)
            }

            var text = getCellString(row, col)
            setText(view, text)

            return view
        }

        protected fun initColumns(columns: Array<Column>) {
            // Only the first set of columns is kept; later calls are ignored.
            if (mColumns == null) {
                mColumns = columns
            }
        }

        override fun getRowCount(): Int {
            return mRowCount
        }

        private fun getTextPaintForLayoutId(layoutId: Int): Paint {
            // Inflated only to read the TextView's paint from the layout, so text is measured with
            // the same font and size as the real cells.
            val dummyView = getLayoutInflater().inflate(layoutId,
                    null, false) as TextView
            return dummyView.paint
        }

        private fun getCellString(row: Int, col: Int): String? {
            // The header column has no content, so it shows an empty string.
            if (col < 0) {
                return ""
            }
            return mColumns!![col].getCellString(row)
        }

        private fun getView(row: Int, col: Int, group: ViewGroup?): View {
            return mInflater.inflate(getLayoutResource(row, col), group, false)
        }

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

        private fun setText(view: View?, text: String?) {
            val textView = view!!.findViewById(android.R.id.text1) as TextView
            textView.setText(text)
        }

        private fun getTextHeight(row: Int): Int {
            getPaint(row).getFontMetrics(mCachedFontMetrics)
            // Height comes from bottom minus top of the font metrics, so it covers every glyph
            // extent, not only ascent plus descent.
            return Math.round(
                    mCachedFontMetrics.bottom - mCachedFontMetrics.top)
        }

        private fun getPaint(row: Int): Paint {
            val type = getItemViewType(row, 0)
            if (mCachedPaints[type] == null) {
                mCachedPaints[type] =
                        (getView(row, 0, null) as TextView).paint
            }
            return mCachedPaints[type]!!
        }

    }
}
