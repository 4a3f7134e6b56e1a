/*
 * Records the outcome of one web page-load test iteration and passes it on. The web view service
 * calls the listener methods: timing callbacks store their value in a field and also send it to
 * the binder and database. Per-second samples become campaign events, and progress text goes only
 * to the binder. The final result callback saves and forwards the result, then builds one JSON
 * envelope from the stored timings and network details. It posts that envelope to the server and
 * tells the handler to start the next test.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.httpwebview

import android.content.Context
import android.os.Handler
import android.util.Log

import com.google.gson.Gson

import java.net.HttpURLConnection

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder
import uk.co.talridor.rantcell.freeapppro.common.service.Campaign
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto
import uk.co.talridor.rantcell.freeapppro.common.service.dto.WebTestLoadingTestDto

/**
 * The constructor's iteration is the key for every database row written here; a null binder or
 * database is skipped.
 */
class HttpWebViewTestRecorder(
    var mBinder: CallTestBinder?,
    var handler: Handler?,
    var mDb: Database?,
    var iteration: Int,
    var campaign: Campaign?
) : HttpWebViewTestService.HttpWebViewListener {

    /**
     * Set to true after any server response, whether 200 or not, and never reset here.
     */
    var netcheck = false

    companion object {
        private const val TAG = "HttpWebViewTestRecorder"

        /**
         * Held in the companion, so it is shared by all recorders and rebuilt on every upload.
         */
        private var mUploadUrl: String? = null

        /**
         * Sent to the handler as an empty message once per upload attempt, whatever its outcome.
         */
        const val MSG_NEXT_TEST = 2
    }


    /**
     * All four timings start at -1 and are read later by uploadHttpData.
     */
    private var responseTime: Long = -1
    private var pageVisible: Long = -1
    private var pageLoadingTime: Long = -1
    private var totalTime: Long = -1
    /**
     * Final callback of a test run: saves the result, forwards it, and then uploads it; the upload
     * is what advances to the next test.
     */
    override fun httpWebViewResult(
        statusCode: Int,
        message: String?,
        startTime: Long,
        endTime: Long,
        dataTx: Long
    ) {
        mDb?.let {
            it.putHttpWebResult(iteration, startTime, endTime, message, dataTx)
        }

        mBinder?.let {
            it.httpWebViewResult(statusCode, message, startTime, endTime, dataTx);
        }
        val mContext = campaign!!.mContext
        // Without a handler or context nothing is uploaded, and no next-test message comes from
        // this recorder.
        if (campaign != null && handler != null
            && mContext != null
        ) {
            uploadHttpData(campaign!!, mContext!!, handler!!, message, startTime, endTime, dataTx)
        }
        Log.d(TAG, "httpWebViewResult: ${dataTx}")
    }

    /**
     * Each timing callback first runs the campaign's handover check with the current time, then
     * keeps the value for the upload.
     */
    override fun httpWebTotalLoadingTime(totalTime: Long) {
        campaign!!.checkForHandOver(System.currentTimeMillis(), "Web_Test")
        this.totalTime = totalTime
        mBinder?.let {
            it.httpWebTotalLoadingTime(totalTime)
        }
        Log.d(TAG, "httpWebTotalLoadingTime: $totalTime")

        mDb ?.let {
            it.putHttpWebTotalPageLoadingTime(iteration,totalTime)
        }
    }

    /**
     * Same pattern as the total-time callback, for the page loading time.
     */
    override fun httpWebPageLoadingTime(pageLoadingTime: Long) {
        campaign!!.checkForHandOver(System.currentTimeMillis(), "Web_Test")
        this.pageLoadingTime = pageLoadingTime
        mBinder?.let {
            it.httpWebPageLoadingTime(pageLoadingTime)
        }
        mDb ?.let {
            it.putHttpWebPageLoadingTime(iteration,pageLoadingTime)
        }
    }

    /**
     * Same pattern, for the time the page became visible.
     */
    override fun httpWebVisibleTime(pageVisible: Long) {
        campaign!!.checkForHandOver(System.currentTimeMillis(), "Web_Test")
        this.pageVisible = pageVisible
        mBinder?.let {
            it.httpWebVisibleTime(pageVisible)
        }
        mDb ?.let {
            it.putHttpWebVisibleTime(iteration,pageVisible)
        }
    }

    /**
     * Same pattern, for the response time.
     */
    override fun httpWebResponseTime(responseTime: Long) {
        campaign!!.checkForHandOver(System.currentTimeMillis(), "Web_Test")
        this.responseTime = responseTime
        mBinder?.let {
            it.httpWebResponseTime(responseTime)
        }
        mDb ?.let {
            it.putHttpWebResponseTime(iteration,responseTime)
        }
    }


    /**
     * Progress text is only shown through the binder; it is neither stored nor uploaded.
     */
    override fun httpWebProgressStatus(status: String) {
        mBinder?.let {
            it.httpWebProgressStatus(status)
        }
    }

    /**
     * Each sample is saved as a campaign event, with the byte count as a decimal string, before it
     * goes to the binder.
     */
    override fun httpEverySecStatus(time: Long, data: Long, status: String?) {
        campaign?.let {
            campaign!!.addCampaignEvent(it.campaignId, time, status, data.toString())
        }
        mBinder?.let { it.httpEverySecStatus(time, data, status) }
        Log.d(TAG, "httpEverySecStatus: ${time} data ${data} status ${status}")
    }

    /**
     * Every path shown here ends in exactly one MSG_NEXT_TEST message: success, a non-200
     * response, being offline or barred, or an exception caught below.
     */
    private fun uploadHttpData(
        campaign: Campaign,
        mContext: Context,
        mHandler: Handler,
        message: String?,
        startTime: Long,
        endTime: Long,
        dataTx: Long
    ) {

        // Stays null if the campaign has no network monitor, so the envelope then has no
        // ExtraData.
        var mExtraData: String? = null

        val mNetworkMonitor = campaign.mNetworkMonitor

        if (mNetworkMonitor != null) {
            val opName = mNetworkMonitor.opName
            var plmnId: String? = if (opName == "") "UNKNOWN" else opName

            // Example: mcc "234", mnc "10" and an empty operator name give "23410_UNKNOWN"; a null
            // mcc or mnc becomes "UNKNOWN".
            plmnId = "${(mNetworkMonitor.mcc ?: "UNKNOWN")}${(mNetworkMonitor.mnc
                ?: "UNKNOWN")}" + "_" + plmnId

            val cellid: String = mNetworkMonitor.rnCid
            val glob_cid: String = mNetworkMonitor.cid
            val phone_name: String = campaign.deviceName
            val lac = mNetworkMonitor.lac
            val psc = mNetworkMonitor.psc
            val pci = mNetworkMonitor.getltePci()
            val network = mNetworkMonitor.advanceNetworkType
            val advDataStatus = mNetworkMonitor.advanceDataType

            // A missing or empty latitude or longitude is sent as "0".
            val lat: String = if (mNetworkMonitor.lat == null || mNetworkMonitor.lat == "") "0"
            else mNetworkMonitor.lat
            val lng: String = if (mNetworkMonitor.long == null || mNetworkMonitor.long == "") "0"
            else mNetworkMonitor.long

            // Slash-separated network and campaign details sent as ExtraData.
            mExtraData = "${glob_cid}/$cellid/" + "$phone_name/" + "$plmnId/" +
                    "$network/" +
                    "$lac/" + "$psc/" +
                    "$pci/" + "$advDataStatus/" +
                    "${campaign.mConfig?.campaignName}/" + "${campaign.download}/" + "${campaign.upload}/" +
                    "${campaign.httpdownload}/" + "${campaign.httpupload}/" + "${campaign.mobilenumber}/" + lat + "/"+
                    "$lng"
        }


        try {

            val envelope = EnvelopeDto()
            envelope.HttpWebTest = WebTestLoadingTestDto();
            envelope.HttpWebTest!!.CampaignId = campaign.campaignId
            // The upload uses campaign.mIteration, not this recorder's iteration; the same value
            // picks the failed row to delete after success.
            envelope.HttpWebTest!!.Iteration = campaign.mIteration.toLong()
            envelope.HttpWebTest!!.StartTime = startTime
            envelope.HttpWebTest!!.EndTime = endTime
            envelope.HttpWebTest!!.Status = message
            envelope.HttpWebTest!!.TotalData = dataTx

            // These four timings are whatever the listener callbacks last stored. They stay -1 if
            // a callback never ran.
            envelope.HttpWebTest!!.ResponseTime = responseTime
            envelope.HttpWebTest!!.VisibleTime = pageVisible
            envelope.HttpWebTest!!.PageLoadingTime = pageLoadingTime
            envelope.HttpWebTest!!.TotalLoadingTime = totalTime
            envelope.HttpWebTest!!.ExtraData = mExtraData
            // Gson leaves null fields out by default, so a null ExtraData or Status does not
            // appear in the JSON.
            val json = Gson().toJson(envelope) // Convert DTO to JSON

            val url_address = ApplicationSettings.getPref("url_address", null).toString()
            mUploadUrl = "$url_address/service/testresults"
            // Both preferences default to true, so uploading goes ahead unless a preference is
            // explicitly set to false.
            val autoUploadNWPref = ApplicationSettings.getPref("UploadPref", true)
            val canSendData = ApplicationSettings.getPref("canSend", true)

            writeToFile("Sending data from Http test")
            Log.d(TAG, "uploadHttpData: $json")
            // All three conditions must hold; otherwise the result is not sent and the else branch
            // moves on.
            if (ConnectionDetector.getInstance(mContext).isOnline() && autoUploadNWPref && canSendData) {
                HTTPUtils.postUploadToServerAsync_web(
                    mContext, mUploadUrl, json, object : HTTPUtils.IHTTPResponseCallback {
                        override fun response(sc: Int) {

                            Log.d(TAG, "uploadHttpData: $sc")
                            // Only 200 counts as success; any other code, including other 2xx
                            // codes, takes the failure branch.
                            if (HttpURLConnection.HTTP_OK == sc) {

                                netcheck = true

                                // Upload Successful - Delete the data from table.
                                writeToFile("Http Web test data is upload success! Deleting table")

                                try {
                                    // Errors while deleting are caught here, so the next-test
                                    // message below is still sent.
                                    mDb!!.deleteFailedTableRow(
                                        mContext,
                                        "HttpWebDetailsFailed",
                                        campaign.mIteration
                                    )
                                } catch (ex: Exception) {
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Error", ex)
                                }
                                //send next test.
                                mHandler.sendEmptyMessage(MSG_NEXT_TEST)
                                // Log the data.
                                writeToFile(
                                    "UPLOAD :: HttpWebViewTestRecorder() upload test results " +
                                            ",failed  uploads array added   " + json
                                )
                            } else {
                                // Upload Status Failed.
                                writeToFile("FAILED STATUS")
                                // A failed status also advances the campaign; the data is not
                                // retried here.
                                mHandler.sendEmptyMessage(MSG_NEXT_TEST)
                            }
                            // Reached after both branches, so any response marks the network check
                            // as done.
                            netcheck = true

                        }
                    })
            } else {
                // Offline or upload not allowed; move on to the next test.
                writeToFile("UPLOAD :: HttpWebViewTestRecorder() upload pref is not on")
                // No network or uploads turned off: the result stays only in the database, and the
                // campaign still advances.
                mHandler.sendEmptyMessage(MSG_NEXT_TEST)
            }
        } catch (ex: Exception) {
            // Any exception while building or sending the envelope is logged, and the campaign
            // still moves on to the next test.
            uk.co.talridor.rantcell.freeapppro.common.Log.e(
                "Campaign.HttpWebViewTestRecorder(): HttpWebViewTest Results",
                ex
            )
            mHandler.sendEmptyMessage(MSG_NEXT_TEST)
        }


    }

    /**
     * Despite its name, this only writes the message to the Android log at error level under TAG.
     */
    fun writeToFile(message: String) {
        try {
            Log.e(TAG, "$message")
        } catch (ex: Exception) {
            Log.d(TAG, "writeToFile: ${ex.message}")
            ex.printStackTrace()
        }
    }
}
