package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import com.inqbarna.tablefixheaders.TableFixHeaders

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.max

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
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
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults

public open class ResultsData {
	private lateinit var mConfig: CampaignConfig
	private var mHttpDownloadFileSize: Long = 0
	private lateinit var mActivity: Activity

	private open inner class HttpWebTestAdapter(results: HttpWebResults) : ResultsTableAdapter(results.totalIterations.size, getLayoutInflater()) {
		private val mIterations: List<HttpWebTestIteration> = results.totalIterations

		private var columns: kotlin.Array<Column> = arrayOf(
			object : Column() {
				// SimpleDateFormat is not thread-safe. Each column object keeps its own instance
				// and uses it only for cell text.
				private val mDf = SimpleDateFormat("MM-dd HH:mm:ss")
				override fun computeWidth(): Int {
					// The widest timestamp is measured from the last row plus the width of one
					// "W". Every row uses the same fixed "MM-dd HH:mm:ss" pattern, so one row
					// stands for all of them. This indexes size - 1, so it reads row -1, the
					// header, when there are no iterations.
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
					// Numeric columns here are sized from the header text only (row -1), not from
					// their values.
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

		init {
			initColumns(columns)
		}
	}

	/**
	 * The row count is downloads plus uploads, matching the combined list built in init. For
	 * example, 3 download and 2 upload iterations give 5 rows, with rows 0–2 labelled DL and rows
	 * 3–4 labelled UL.
	 */
	private inner class HttpSpeedTestAdapter(result: HttpSpeedTestResult) :
		ResultsTableAdapter(result.dlResult.iterations.size + result.ulResult.iterations.size, getLayoutInflater()) {
		private val mDlIterations: List<HttpSpeedTestIteration> = result.dlResult.iterations
		private val mUlIterations: List<HttpSpeedTestIteration> = result.ulResult.iterations
		private val mAllIterations: MutableList<HttpSpeedTestIteration> =
			ArrayList(mDlIterations.size + mUlIterations.size)

		/**
		 * The column lambdas read mAllIterations lazily, so they can be declared here even though
		 * the list is still empty until init runs.
		 */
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
						// totalTime is divided by 1000 and shown with three decimals. For example,
						// 1234 gives "1.234".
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
						// avgBps is multiplied by 8 and divided by 1024 for display. For example,
						// 128000 gives 128000 × 8 / 1024 = 1000.000.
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
				// The status column starts at the width of its header. It widens only for rows
				// whose status is not "OK", measured with the second paint, so rows that print
				// differently get room.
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
		 * Download rows must be appended before upload rows: the DL/UL label and file-size columns
		 * treat any row index below mDlIterations.size as a download. Swapping these two calls
		 * would mislabel every row.
		 */
		init {
			mAllIterations.addAll(mDlIterations)
			mAllIterations.addAll(mUlIterations)
			// Columns are registered only after mAllIterations is filled, so any width computed
			// during initColumns sees every row rather than an empty list.
			initColumns(columns)
		}
	}

	private open inner class DetailsExpandableListAdapter(private val mResultsList: List<Results>) :
		BaseExpandableListAdapter() {
		override fun getGroupCount(): Int {
			return mResultsList.size
		}

		/**
		 * Each test result group has exactly one child, a whole table of that test's iterations.
		 */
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

		/**
		 * IDs are positions. They stay stable only while mResultsList is not reordered.
		 */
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
			// A recycled group view is reused and only its text is replaced.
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
			var convertView = convertView
			// A child view is built only when nothing can be recycled. A recycled table keeps its
			// existing adapter, so this relies on getChildType giving each group its own view
			// type.
			if (convertView == null) {
				val results = mResultsList[groupPosition]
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
		 * Each group is its own view type, so a table built for one result is never recycled into
		 * another group's child.
		 */
		override fun getChildType(groupPosition: Int, childPosition: Int): Int {
			return groupPosition
		}

		/**
		 * This must match the range of getChildType, which is 0 until the group count minus 1.
		 */
		override fun getChildTypeCount(): Int {
			return mResultsList.size
		}
	}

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
						// Every row shows the same configured number from mConfig rather than a
						// per-iteration value.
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
				// This follows the same rule as the HTTP status column, but compares against
				// ProgressHandler.CallResult.OK instead of a string.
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
					// Latitude and longitude columns are sized from the last row plus one "W", the
					// same way as the timestamp column.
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
