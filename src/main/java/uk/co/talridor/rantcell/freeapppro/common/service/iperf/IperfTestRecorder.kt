/*
 * Receives live iperf callbacks, passes each one to the call-test binder, and records it against
 * the running campaign. Per-second samples trigger a handover check and are written twice to the
 * campaign database, once as normal events and once as failed events. A final result is turned
 * into readable status text and stored. Failed results that match the current iteration and
 * direction are then posted to the server, and a successful post removes them. The status callback
 * sends the binder the same readable text and, once final, asks the handler to start the next
 * test.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.iperf

import android.content.Context
import android.os.Handler
import android.util.Log

import com.google.gson.Gson

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder
import uk.co.talridor.rantcell.freeapppro.common.service.Campaign
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction

/**
 * The binder, handler and campaign are public and nullable, and each callback checks them at call
 * time, so setting one to null stops only that part of the work.
 */
class IperfTestRecorder(
    var mBinder: CallTestBinder?,
    var handler: Handler?,
    var campaign: Campaign?
) : IperfService.IperfCallBackListener {
    companion object {
        /**
         * Sent to the handler by iperfTestStatus once printFinalResult is true; the handler's
         * owner uses it to move to the next test.
         */
        const val MSG_NEXT_TEST = 2

        private const val TAG = "IperfTest"
    }

    override fun iperfEverySecData(
        timeStamp: Long, isDownload: Boolean, transferData: String?, bitRate: String?
    ) {
        // The binder gets the raw sample before anything is stored, so the display does not wait
        // on database writes.
        mBinder?.iperfEverySecData(timeStamp, isDownload, transferData, bitRate)
        campaign?.apply {
            // The handover check uses the wall clock, not the sample's timeStamp, and is labelled
            // by protocol and direction.
            if (isDownload) checkForHandOver(
                System.currentTimeMillis(),
                "Iperf_Test_TCP_DL"
            )
            else checkForHandOver(System.currentTimeMillis(), "Iperf_Test_TCP_UL")
            // The qualified this is needed because inside apply the receiver is the Campaign,
            // which is passed on as the campaign argument.
            this@IperfTestRecorder.addCampaignEvent(timeStamp, this, isDownload, transferData, bitRate)
        }
    }


    override fun iperfUDPEverySecData(
        timeStamp: Long, isDownload: Boolean, transferData: String?, bitRate: String?,
        jitter: String?, DG: String
    ) {
        // The UDP path matches the TCP one but also carries jitter and the DG value through to the
        // binder and the database.
        mBinder?.iperfUDPEverySecData(timeStamp, isDownload, transferData, bitRate, jitter, DG)
        campaign?.apply {
            if (isDownload) checkForHandOver(
                System.currentTimeMillis(),
                "Iperf_Test_UDP_DL"
            )
            else checkForHandOver(System.currentTimeMillis(), "Iperf_Test_UDP_UL")
            this@IperfTestRecorder.addUDPCampaignEvent(
                timeStamp, this, isDownload, transferData, bitRate, jitter,
                DG
            )
        }
    }


    /**
     * A null or empty array is ignored, and only the first entry is logged.
     */
    override fun iperfErrorOutOfOrder(outOfOrder: Array<String?>?){
        outOfOrder?.let {
            if (it.isNotEmpty()) Log.e("IperfTest", "iperfErrorOutOfOrder: ${it[0]}")
        }
    }

    /**
     * This locks the recorder instance, the same lock as addCampaignEvent and addUDPCampaignEvent,
     * so a final result is never stored while a per-second write from this recorder is in
     * progress.
     */
    @Synchronized
     override fun iperfFinalResult(
        isDownload: Boolean, isTCP: Boolean, result: Array<String?>?, status: String?,
       startTime: Long,
        endTime: Long
    ) {
        try {
            // This makes a four-slot array of transfer, bitrate and two UDP-only slots. A TCP
            // result of ["10 MB","80 Mbps"] becomes ["10 MB","80 Mbps","-1","-1"], and a null
            // result becomes four "-1". A UDP array shorter than four throws, and the outer catch
            // then ends the method with nothing stored.
            val result1 = result?.let {
                Log.e("IperfTest", "iperfFinalResult: $isDownload   ${result.contentToString()}")
                if (isTCP) arrayOf(it[0], it[1], "-1", "-1")
                else arrayOf(it[0], it[1], it[2], it[3])
            } ?: arrayOf("-1", "-1", "-1", "-1")
            campaign?.let {
                // This turns raw iperf error text into readable text. The first substring that
                // matches wins, and text that matches nothing is kept as it is.
                var Statuss: String? = status
                try {
                    Statuss?.let {
                        if (it.contains("Bad file desc")) {
                            Statuss = "Failed to connect to iPerf server"
                            // return@let leaves only the lambda. The new text stays in the
                            // captured var and no later pattern is checked.
                            return@let
                        } else if (it.contains("control message: Broken pipe")) {
                            Statuss = "Broken pipe due to network error"
                            return@let
                        } else if (it.contains("Connection reset by peer")) {
                            Statuss = "Connection reset at Iperf server"
                            return@let
                        } else if (it.contains("server is busy running")) {
                            Statuss = "iPerf server busy as ports not available"
                            return@let
                        } else if (it.contains("Software caused")) {
                            Statuss = "Software caused Error"
                            return@let
                        } else if (it.contains("stream socket: Broken pipe")) {
                            Statuss = "Broken pipe due to network error"
                            return@let
                        } else if (it.contains("OK") && result!!.get(0).equals("0 MB") && result.get(
                                1
                            ).equals("0 Mbps")
                        ) {
                            Statuss = "Failed to connect to iPerf server"
                            return@let
                        } else if (it.contains("control socket has closed unexpectedly")) {
                            Statuss = "Failed to connect iPerf server"
                            return@let
                        } else if (it.contains("unable to connect stream: Connection timed out")) {
                            Statuss = "unable to connect stream: Connection timed out"
                            return@let
                        }
                    }
                } catch (ignored: Exception) {
                }
                val server_time_out = Statuss
                val mDb: Database? = it.mDb
                // Slot 3 is passed before slot 2, and !isTCP marks the row as UDP. A null mDb or a
                // null return skips the binder update below.
                val iperfResultIndex: String? = mDb?.addIperfResult(
                    isDownload, startTime, endTime, server_time_out, result1[0],
                    it.mIteration, result1[1], result1[3], result1[2], !isTCP
                )

                if (iperfResultIndex != null) {
                    // The database returns a comma-separated row, which is split here into the
                    // array the binder expects.
                    mBinder?.iperfFinalResult(
                        isDownload, isTCP, iperfResultIndex.split(",").toTypedArray(),
                        Statuss, startTime, endTime
                    )
                }

                // The resend only runs when a handler is set. mDb!! and the cast throw if the
                // database is missing or returns another type, and the outer catch ends the method
                // quietly.
                if (campaign != null && handler != null) {
                    // Send the stored failed iperf results of the current iteration and direction to the server
                    val failedResults =
                        mDb!!.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED) as IperfResultsFailed
                    val iperfDetailsList = failedResults.iperfDetailsList
                    // A null list gives no iterations, so nothing is sent.
                    for (details in iperfDetailsList ?: emptyList()) {
                        val mNetworkMonitor: NetworkMonitor? = it.mNetworkMonitor
                        // extraData is rebuilt from the network monitor for every stored row, even
                        // rows that are skipped below. Without a monitor it stays null.
                        val extraData: String? = if (mNetworkMonitor != null) {
                            var opName = mNetworkMonitor.getOpName()
                            if (opName == "") {
                                opName = "UNKNOWN"
                            }
                            val mcc = mNetworkMonitor.getMcc() ?: "UNKNOWN"
                            val mnc = mNetworkMonitor.getMnc() ?: "UNKNOWN"
                            // For example, mcc "234", mnc "10" and an empty operator name give
                            // "23410_UNKNOWN". A null mcc or mnc becomes "UNKNOWN" too.
                            val operator = mcc + mnc + "_" + opName
                            val rnCid: String = mNetworkMonitor.getRnCid()
                            val cid: String = mNetworkMonitor.getCid()
                            val deviceName: String = it.getDeviceName()
                            val lac = mNetworkMonitor.getLac()
                            val psc = mNetworkMonitor.getPsc()
                            val ltePci = mNetworkMonitor.getltePci()
                            val advanceNetworkType = mNetworkMonitor.getAdvanceNetworkType()
                            val advanceDataType = mNetworkMonitor.getAdvanceDataType()
                            val lat: String? = mNetworkMonitor.getLat()
                            // A null or empty latitude is sent as "0", and the same holds for
                            // longitude. Otherwise the monitor is read a second time for the
                            // value.
                            val latitude = if (lat != null && !lat.equals("", true)) mNetworkMonitor.getLat() else "0"
                            val lon: String? = mNetworkMonitor.getLong()
                            val longitude = if (lon != null && !lon.equals("", true)) mNetworkMonitor.getLong() else "0"
                            // A null campaign name appears as the text "null" in the slash-joined
                            // string.
                            val campaignName = it.mConfig?.campaignName
                            "$cid/$rnCid/$deviceName/$operator/$advanceNetworkType/$lac/$psc/$ltePci/" +
                                    "$advanceDataType/$campaignName/${it.download}/${it.upload}/" +
                                    "${it.httpdownload}/${it.httpupload}/${it.mobilenumber}/$latitude/$longitude"
                        } else {
                            null
                        }
                        try {
                            val dto = EnvelopeDto()
                            // Only rows from the campaign's current iteration and from the
                            // direction just finished are sent. continue inside the try still
                            // moves to the next row.
                            if (details.iteration != it.mIteration || details.isDownload != isDownload) {
                                continue
                            }
                            if (isDownload && details.isDownload) {
                                val downloadTest = IperfDownloadTestDto()
                                dto.IperfDownloadTest = downloadTest
                                downloadTest.CampaignId = it.campaignId
                                downloadTest.Iteration = details.iteration
                                downloadTest.StartTime = details.startTime
                                downloadTest.EndTime = details.endTime
                                downloadTest.Status = details.status
                                downloadTest.ExtraData = extraData
                                downloadTest.TransferData =
                                    UtilsFunction.getTDunitconversionforIperf(details.transferData)
                                downloadTest.BitRate =
                                    UtilsFunction.getbitrateUnitconversionforIperf(details.bitRate)
                                downloadTest.Jitter = details.jitter
                                downloadTest.LossDatagram = details.lossDatagram
                                downloadTest.PeakBitrate = details.iperfDetailspeakbitRate
                                downloadTest.IsUDP = details.isUDP
                            } else {
                                val uploadTest = IperfUploadTestDto()
                                dto.IperfUploadTest = uploadTest
                                uploadTest.CampaignId = it.campaignId
                                uploadTest.Iteration = details.iteration
                                uploadTest.StartTime = details.startTime
                                uploadTest.EndTime = details.endTime
                                uploadTest.Status = details.status
                                uploadTest.ExtraData = extraData
                                uploadTest.TransferData =
                                    UtilsFunction.getTDunitconversionforIperf(details.transferData)
                                uploadTest.BitRate =
                                    UtilsFunction.getbitrateUnitconversionforIperf(details.bitRate)
                                uploadTest.Jitter = details.jitter
                                uploadTest.LossDatagram = details.lossDatagram
                                uploadTest.PeakBitrate = details.iperfDetailspeakbitRate
                                uploadTest.IsUDP = details.isUDP
                            }
                            // Gson leaves out null fields by default, so the envelope carries only
                            // the one test object filled in above.
                            val json = Gson().toJson(dto)
                            Log.e("IperfTest", json)
                            val url = ApplicationSettings.getPref("url_address", null as String?).toString() +
                                    "/service/testresults"
                            val uploadPref = ApplicationSettings.getPref("UploadPref", true)
                            val canSend = ApplicationSettings.getPref("canSend", true)
                            // If either preference is off, the post is skipped and the stored row
                            // is left in place.
                            if (!uploadPref || !canSend) {
                                continue
                            }
                            val applicationContext: Context = it.mContext.applicationContext
                            // The post is asynchronous. The callback below runs later, so this
                            // loop does not wait for it.
                            HTTPUtils.postUploadToServerAsync10secs(
                                applicationContext, url, json,
                                object : HTTPUtils.IHTTPResponseCallback {
                                    override fun response(sc: Int) {
                                        // Only status 200 counts as success. Any other code is
                                        // logged and the stored rows are kept.
                                        if (200 == sc) {
                                            Log.e("IperfTest", "Iteratinn upload")
                                            try {
                                                // The outer isDownload captured by the callback
                                                // picks the failed table. The iteration and context
                                                // are read from the recorder's campaign property
                                                // when the response arrives, not when the row was
                                                // sent.
                                                if (isDownload) {
                                                    mDb!!.deleteFailedTableRow(
                                                        campaign!!.mContext.applicationContext,
                                                        "Iperf_Download_Result_Failed", campaign!!.mIteration
                                                    )
                                                } else {
                                                    mDb!!.deleteFailedTableRow(
                                                        campaign!!.mContext.applicationContext,
                                                        "Iperf_Upload_Result_Failed", campaign!!.mIteration
                                                    )
                                                }
                                            } catch (e1: Exception) {
                                                // A campaign set to null before the response comes
                                                // makes campaign!! throw, and that is logged here.
                                                uk.co.talridor.rantcell.freeapppro.common.Log.e("Error", e1)
                                            }
                                        } else {
                                            Log.e("IperfTest", "Iteratinn upload failed")
                                        }
                                    }
                                }
                            )
                        } catch (e: Exception) {
                            // A failure on one row is logged and the loop goes on to the next row.
                            uk.co.talridor.rantcell.freeapppro.common.Log.e(
                                "Campaign.IperfTestRecorder(): Iperf Results", e
                            )
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    fun uploaditerationdata() {
    }

    override fun iperfTestStatus(
        printFinalResult: Boolean,
        status: String, isDownload: Boolean, result: Array<String?>?
    ) {
        // The parameter is shadowed by a var so the same mapping as in iperfFinalResult can
        // replace it.
        var status: String? = status
        try {
            status?.let {
                if (it.contains("Bad file desc")) {
                    status = "Failed to connect to iPerf server"
                    return@let
                } else if (it.contains("control message: Broken pipe")) {
                    status = "Broken pipe due to network error"
                    return@let
                } else if (it.contains("Connection reset by peer")) {
                    status = "Connection reset at Iperf server"
                    return@let
                } else if (it.contains("server is busy running")) {
                    status = "iPerf server busy as ports not available"
                    return@let
                } else if (it.contains("Software caused")) {
                    status = "Software caused Error"
                    return@let
                } else if (it.contains("stream socket: Broken pipe")) {
                    status = "Broken pipe due to network error"
                    return@let
                } else if (it.contains("OK") && result!!.get(0).equals("0 MB") && result.get(
                        1
                    ).equals("0 Mbps")
                ) {
                    status = "Failed to connect to iPerf server"
                    return@let
                } else if (it.contains("control socket has closed unexpectedly")) {
                    status = "Failed to connect iPerf server"
                    return@let
                } else if (it.contains("unable to connect stream: Connection timed out")) {
                    status = "unable to connect stream: Connection timed out"
                    return@let
                }
            }
        } catch (ignored: Exception) {
        }
        // The binder always gets the mapped status before the handler is told. The elvis return
        // does nothing, because the var only ever holds non-null text.
        mBinder?.iperfTestStatus(printFinalResult, status ?: return, isDownload, result)
        if (printFinalResult)
            // Only a final status moves the test sequence on, so per-interval status updates never
            // start the next test.
            handler?.sendEmptyMessage(MSG_NEXT_TEST)
    }

    @Synchronized
    fun addCampaignEvent(
        timeStamp: Long,
        campaign: Campaign?,
        isDownload: Boolean,
        transferData: String?,
        bitRate: String?
    ) {
        // Names such as mLastCapturedCoordinate, mIteration and getCurrentTestType are resolved
        // through the nested apply receivers. Nothing is written if either the campaign or its
        // database is null.
        campaign?.apply {
            mDb?.apply {
                // The event type is IPERF_DL_TEST or IPERF_UL_TEST by direction. TCP and UDP share
                // these labels, and the UDP method adds jitter and DG.
                addCampaignEvent(
                    timeStamp, mLastCapturedCoordinate, if (isDownload) "IPERF_DL_TEST"
                    else "IPERF_UL_TEST", transferData, mIteration, getCurrentTestType(),
                    bitRate
                )

                // The same sample also goes into the failed-event store, so a copy is kept to
                // resend later.
                addCampaignEventFailed(
                    timeStamp, mLastCapturedCoordinate, if (isDownload) "IPERF_DL_TEST"
                    else "IPERF_UL_TEST", transferData, mIteration, getCurrentTestType(),
                    bitRate
                )
            }
        }
    }

    @Synchronized
    fun addUDPCampaignEvent(
        timeStamp: Long,
        campaign: Campaign?,
        isDownload: Boolean,
        transferData: String?,
        bitRate: String?,
        jitter: String?,
        DG: String?
    ) {
        campaign?.apply {
            mDb?.apply {
                addUDPCampaignEvent(
                    timeStamp, mLastCapturedCoordinate, if (isDownload) "IPERF_DL_TEST"
                    else "IPERF_UL_TEST", transferData, mIteration, getCurrentTestType(),
                    bitRate, jitter, DG
                )

                // This mirrors addCampaignEventFailed above, keeping a resend copy of each UDP
                // sample with its jitter and DG.
                addUDPCampaignEventFailed(
                    timeStamp, mLastCapturedCoordinate, if (isDownload) "IPERF_DL_TEST"
                    else "IPERF_UL_TEST", transferData, mIteration, getCurrentTestType(),
                    bitRate, jitter, DG
                )
            }
        }
    }
}
