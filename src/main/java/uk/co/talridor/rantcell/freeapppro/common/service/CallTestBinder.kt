/*
 * Relays progress and result callbacks from the ping, FTP and HTTP speed, call, SMS, streaming,
 * web page and iperf tests to whichever ProgressHandler is attached. Each listener callback packs
 * its arguments into one entry of the private Result enum and then asks that entry to dispatch.
 * The entry forwards them to the handler only when both a handler and a stored result exist. Enum
 * entries are process-wide singletons, so the latest value for each event kind outlives any single
 * binder and is replayed when setProgressHandler attaches a handler.
 */
package uk.co.talridor.rantcell.freeapppro.common.service

import android.os.Binder

import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler.CallResult
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler.HttpSpeedTestStatus
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler.SmsResult
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler.SpeedTestStatus
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler.StreamTestStatus
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebview.HttpWebViewTestService
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfService

/**
 * Extends Binder and implements every test's listener interface, so one object receives all test
 * callbacks; mService is used only by abortCampaign.
 */
class CallTestBinder(private val mService: CallTestService) : Binder(),
    PingTest.PingTestListener, SpeedTest.SpeedTestListener, HttpSpeedTest.HttpSpeedTestListener,
    CallTest.CallTestListener, SmsTest.SmsTestListener, StreamTest.StreamTestListener,
    HttpWebViewTestService.HttpWebViewListener, IperfService.IperfCallBackListener {

    /**
     * Attaches the handler to every Result entry and at once replays each entry's last stored
     * value. Replay follows enum declaration order, CAMPAIGN first and CALL_RESULT last, not the
     * order the events arrived. Entries that never fired are skipped by dispatchResult. Passing
     * null detaches the handler: later callbacks still update the cache but nothing is dispatched
     * until a handler is set again.
     */
    fun setProgressHandler(progressHandler: ProgressHandler?) {
        Result.values().forEach { result ->
            result.setProgressHandler(progressHandler)
            result.dispatchResult()
        }
    }

    fun abortCampaign() {
        // Cached results are not touched here; they stay available for replay until clearResults
        // runs.
        mService.abortCampaign()
    }

    fun clearResults() {
        // Nulls the stored arguments of every entry but keeps the attached handler, so the next
        // setProgressHandler replays nothing and each entry dispatches again only after its
        // callback fires anew.
        Result.values().forEach { result ->
            result.clearResult()
        }
    }


    fun onNewCampaign(campaignConfig: CampaignConfig?) {
        // Stored as a one-element array, so a null config is still cached and forwarded: the array
        // itself is non-null and CAMPAIGN.dispatch casts index 0 to CampaignConfig?.
        Result.CAMPAIGN.setResult(campaignConfig)
        Result.CAMPAIGN.dispatchResult()
    }

    fun onNewIteration(iterationNumber: Int) {
        // The Int is boxed into the vararg array and unboxed by the cast in ITERATION.dispatch;
        // onNewIteration(3) stores [3] and the handler receives dispatchNewIteration(3).
        Result.ITERATION.setResult(iterationNumber)
        Result.ITERATION.dispatchResult()
    }

    override fun onFtpThroughput(
        id: Long,
        timestamp: Long,
        bytes: Long,
        elapsed: Long,
        total: Long,
        istx: Boolean
    ) {
        // Argument order here is the index contract with FTP_THROUGHPUT.dispatch: id at index 0
        // through istx at index 5. Reordering either side swaps values silently or fails a cast
        // with ClassCastException.
        Result.FTP_THROUGHPUT.setResult(id, timestamp, bytes, elapsed, total, istx)
        Result.FTP_THROUGHPUT.dispatchResult()
    }

    override fun onHttpThroughput(
        id: Long,
        timestamp: Long,
        bytes: Long,
        elapsed: Long,
        total: Long,
        istx: Boolean
    ) {
        // Same six-slot layout as the FTP variant, read back by HTTP_THROUGHPUT.dispatch.
        Result.HTTP_THROUGHPUT.setResult(id, timestamp, bytes, elapsed, total, istx)
        Result.HTTP_THROUGHPUT.dispatchResult()
    }

    override fun onFtpProgress(progress: Int, bytes: Long, timestamp: Long, istx: Boolean) {
        // progress is boxed as Int and the rest as Long, Long and Boolean; FTP_PROGRESS.dispatch
        // casts in exactly that order.
        Result.FTP_PROGRESS.setResult(progress, bytes, timestamp, istx)
        Result.FTP_PROGRESS.dispatchResult()
    }

    override fun onHttpProgress(progress: Int, bytes: Long, timestamp: Long, istx: Boolean) {
        Result.HTTP_PROGRESS.setResult(progress, bytes, timestamp, istx)
        Result.HTTP_PROGRESS.dispatchResult()
    }

    override fun onFtpStatus(
        status: Int,
        errno: SpeedTestStatus?,
        istx: Boolean
    ) {
        // errno may be null; the cast to SpeedTestStatus? in FTP_STATUS.dispatch accepts null,
        // while the status and istx slots are cast to non-null types.
        Result.FTP_STATUS.setResult(status, errno, istx)
        Result.FTP_STATUS.dispatchResult()
    }

    override fun onHttpStatus(
        status: Int,
        errno: HttpSpeedTestStatus?,
        istx: Boolean
    ) {
        Result.HTTP_STATUS.setResult(status, errno, istx)
        Result.HTTP_STATUS.dispatchResult()
    }

    override fun onFtpDownloadSize(size: Long) {
        // No Result entry carries download sizes; a call here throws UnsupportedOperationException
        // back to the caller and stores nothing.
        throw UnsupportedOperationException("onFtpDownloadSize")
    }

    override fun onHttpDownloadSize(size: Long) {
        throw UnsupportedOperationException("onHttpDownloadSize")
    }

    override fun onFtpResult(localIp: String?, serverIp: String?, success: Boolean) {
        // Both IP strings may be null and are forwarded as they are; only success is cast to a
        // non-null Boolean.
        Result.FTP_RESULT.setResult(localIp, serverIp, success)
        Result.FTP_RESULT.dispatchResult()
    }

    override fun onHttpResult(ip: String?, success: Boolean) {
        Result.HTTP_RESULT.setResult(ip, success)
        Result.HTTP_RESULT.dispatchResult()
    }

    override fun onPingResolvedIp(ip: String?) {
        // A null ip is cached and forwarded too, since PING_IP.dispatch casts to String?.
        Result.PING_IP.setResult(ip)
        Result.PING_IP.dispatchResult()
    }

    override fun onPingResponse(bytes: Int, sequenceNumber: Int) {
        // Example: a 64-byte reply with sequence 5 is cached as [64, 5], and
        // PING_RESPONSE.dispatch passes bytes first, sequence second.
        Result.PING_RESPONSE.setResult(bytes, sequenceNumber)
        Result.PING_RESPONSE.dispatchResult()
    }

    override fun onPingErrorResponse(msg: String?) {
        Result.PING_ERROR_RESPONSE.setResult(msg)
        Result.PING_ERROR_RESPONSE.dispatchResult()
    }

    override fun onPingStatistics(
        icmpEcho: Int,
        icmpDrop: Int,
        icmpError: Int,
        totalElapsedTime: Int
    ) {
        // Three counters plus total elapsed time, each cast back to Int by PING_STATS.dispatch in
        // this same order.
        Result.PING_STATS.setResult(icmpEcho, icmpDrop, icmpError, totalElapsedTime)
        Result.PING_STATS.dispatchResult()
    }

    override fun onPingRttStatistics(
        min: Int,
        max: Int,
        avg: Int,
        mdev: Int,
        totalElapsedTime: Int
    ) {
        // min, max, avg, mdev and total elapsed time take indices 0 to 4 of PING_RTTSTATS.
        Result.PING_RTTSTATS.setResult(min, max, avg, mdev, totalElapsedTime)
        Result.PING_RTTSTATS.dispatchResult()
    }

    override fun onPingResult(host: String?) {
        Result.PING_RESULT.setResult(host)
        Result.PING_RESULT.dispatchResult()
    }

    override fun onCallTestResult(
        event: Int,
        duration: Long,
        result: CallResult?,
        callMode: String?
    ) {
        // result and callMode may be null. CALL_RESULT is the last enum entry, so on replay it
        // reaches the handler after every other event kind.
        Result.CALL_RESULT.setResult(event, duration, result, callMode)
        Result.CALL_RESULT.dispatchResult()
    }

    override fun onSmsSent(timestamp: Long) {
        // Cached as a boxed Long and read back with a Long cast in SMS_SENT.dispatch.
        Result.SMS_SENT.setResult(timestamp)
        Result.SMS_SENT.dispatchResult()
    }
    override fun onSmsSentStatus(status: String?) {
        Result.SMS_SENTSTATUS.setResult( status)
        Result.SMS_SENTSTATUS.dispatchResult()
    }

    override fun onSmsTestResult(
        id: Long,
        msg: String?,
        resultCode: Long,
        result: SmsResult?
    ) {
        // Four slots in the order id, msg, resultCode, result; msg and result may be null, the two
        // Longs may not.
        Result.SMS_RESULT.setResult(id, msg, resultCode, result)
        Result.SMS_RESULT.dispatchResult()
    }

    override fun onStreamProgress(bytes: Long, timestamp: Long) {
        // bytes at index 0 and timestamp at index 1, both Long, as STREAM_PROGRESS.dispatch
        // expects.
        Result.STREAM_PROGRESS.setResult(bytes, timestamp)
        Result.STREAM_PROGRESS.dispatchResult()
    }

    override fun onStreamThroughput(
        id: Long,
        timestamp: Long,
        bytes: Long,
        elapsed: Long,
        total: Long
    ) {
        // Five slots with no istx flag, unlike the FTP and HTTP throughput entries;
        // STREAM_THROUGHPUT.dispatch reads indices 0 to 4.
        Result.STREAM_THROUGHPUT.setResult(id, timestamp, bytes, elapsed, total)
        Result.STREAM_THROUGHPUT.dispatchResult()
    }

    override fun onStreamStatus(status: StreamTestStatus?) {
        Result.STREAM_STATUS.setResult(status)
        Result.STREAM_STATUS.dispatchResult()
    }

    override fun onStreamVideoSize(size: Long) {
        // No Result entry carries the video size; a call here throws UnsupportedOperationException
        // and stores nothing.
        throw UnsupportedOperationException("onStreamVideoSize")
    }

    override fun onStreamResolutionChanged(resolution: String?) {
        Result.STREAM_RESOLUTION_CHANGE.setResult(resolution)
        Result.STREAM_RESOLUTION_CHANGE.dispatchResult()
    }

    override fun onStreamResult(
        serverIp: String?,
        testDuration: Long,
        bytesDownloaded: Long,
        initialBufSize: Long,
        initialBufTime: Long,
        initialResolutionHeight: Int,
        startupTime: Long,
        droppedFrames: Long,
        totalFrames: Long,
        stallDuration: Long,
        stallCount: Long,
        testNumber: Long
    ) {
        // Twelve slots. Index 5, initialResolutionHeight, is the only Int among the numbers, and
        // STREAM_RESULT.dispatch casts it as Int, so this argument order must stay aligned with
        // that cast list.
        Result.STREAM_RESULT.setResult(
            serverIp,
            testDuration,
            bytesDownloaded,
            initialBufSize,
            initialBufTime,
            initialResolutionHeight,
            startupTime,
            droppedFrames,
            totalFrames,
            stallDuration,
            stallCount,
            testNumber
        )
        Result.STREAM_RESULT.dispatchResult()
    }

    override fun onStreamLoadedTime(loadedTime: Long) {
        Result.STREAM_LOADED_TIME.setResult(loadedTime)
        Result.STREAM_LOADED_TIME.dispatchResult()
    }

    override fun onStreamInitialized(streamInitializedTime: Long) {
        Result.STREAM_INITIALIZED_TIME.setResult(streamInitializedTime)
        Result.STREAM_INITIALIZED_TIME.dispatchResult()
    }

    override fun onStreamLagged(streamLaggedTime: Long, streamStallTime: Int) {
        // Mixed types: lagged time is a Long at index 0 and stall time an Int at index 1.
        Result.STREAM_LAGGED_TIME.setResult(streamLaggedTime, streamStallTime)
        Result.STREAM_LAGGED_TIME.dispatchResult()
    }

    override fun httpWebViewResult(
        bytesDownloaded: Int,
        message: String?,
        startRamSize: Long,
        endRamSize: Long,
        maxRamSize: Long
    ) {
        // message may be null here; HTTP_WEB_RESULT.dispatch turns a null message into an empty
        // string before forwarding.
        Result.HTTP_WEB_RESULT.setResult(
            bytesDownloaded,
            message,
            startRamSize,
            endRamSize,
            maxRamSize
        )
        Result.HTTP_WEB_RESULT.dispatchResult()
    }

    override fun httpWebTotalLoadingTime(time: Long) {
        Result.HTTP_WEB_TOTAL_LOAD_TIME.setResult(time)
        Result.HTTP_WEB_TOTAL_LOAD_TIME.dispatchResult()
    }

    override fun httpWebPageLoadingTime(time: Long) {
        Result.HTTP_WEB_PAGE_LOAD_TIME.setResult(time)
        Result.HTTP_WEB_PAGE_LOAD_TIME.dispatchResult()
    }

    override fun httpWebVisibleTime(time: Long) {
        // Goes through HTTP_WEB_VISIBLE_TIME, which calls the handler's dispatchPageCommitTime.
        Result.HTTP_WEB_VISIBLE_TIME.setResult(time)
        Result.HTTP_WEB_VISIBLE_TIME.dispatchResult()
    }

    override fun httpWebResponseTime(time: Long) {
        // Goes through HTTP_WEB_RESPONSE_TIME, which calls the handler's dispatchPageResponseTime.
        Result.HTTP_WEB_RESPONSE_TIME.setResult(time)
        Result.HTTP_WEB_RESPONSE_TIME.dispatchResult()
    }

    override fun httpWebProgressStatus(url: String) {
        if (url != null) {
            Result.HTTP_WEB_STATUS.setResult(url)
        }
        Result.HTTP_WEB_STATUS.dispatchResult()
    }

    override fun httpEverySecStatus(
        time: Long,
        ramUsage: Long,
        statusMsg: String?
    ) {
        // A null statusMsg is not cached, because HTTP_WEB_EVERY_SEC_STATUS.dispatch casts index 2
        // to a non-null String. The dispatch below still runs, so in that case the previously
        // cached time, RAM usage and message are sent again. If nothing was cached since the last
        // clearResults, nothing is sent.
        if (statusMsg != null) {
            Result.HTTP_WEB_EVERY_SEC_STATUS.setResult(time, ramUsage, statusMsg)
        }
        Result.HTTP_WEB_EVERY_SEC_STATUS.dispatchResult()
    }

    //region IPerf Listener
    override fun iperfEverySecData(
        testNo: Long,
        testRunning: Boolean,
        iperfColorLogData: String?,
        iperfLogData: String?
    ) {
        // The log strings may be null; IPERF_EVERY_SEC_DATA.dispatch reads testNo, testRunning and
        // the two logs back from indices 0 to 3.
        Result.IPERF_EVERY_SEC_DATA.setResult(
            testNo,
            testRunning,
            iperfColorLogData,
            iperfLogData
        )
        Result.IPERF_EVERY_SEC_DATA.dispatchResult()
    }

    override fun iperfUDPEverySecData(
        testNo: Long,
        testRunning: Boolean,
        iperfUDPStreamList: String?,
        iperfUDPSumRow: String?,
        iperfColorLogData: String?,
        iperfLogData: String
    ) {
        // Six slots; only iperfLogData at index 5 is non-null, and
        // IPERF_UDP_EVERY_SEC_DATA.dispatch casts it to String.
        Result.IPERF_UDP_EVERY_SEC_DATA.setResult(
            testNo,
            testRunning,
            iperfUDPStreamList,
            iperfUDPSumRow,
            iperfColorLogData,
            iperfLogData
        )
        Result.IPERF_UDP_EVERY_SEC_DATA.dispatchResult()
    }

    override fun iperfFinalResult(
        successfullyTestComplete: Boolean,
        successfullyTestStoppedByForce: Boolean,
        resultArray: Array<String?>?,
        iperfCmdString: String?,
        iperfTestId: Long,
        secondsRun: Long
    ) {
        // Caching requires both resultArray and iperfCmdString, because
        // IPERF_FINAL_RESULT.dispatch casts the command string to a non-null String. When either
        // is null, the dispatch below repeats the last cached final result, or does nothing if
        // none is cached.
        if (resultArray != null && iperfCmdString != null) {
            Result.IPERF_FINAL_RESULT.setResult(
                successfullyTestComplete,
                successfullyTestStoppedByForce,
                resultArray,
                iperfCmdString,
                iperfTestId,
                secondsRun
            )
        }
        Result.IPERF_FINAL_RESULT.dispatchResult()
    }

    override fun iperfErrorOutOfOrder(iperfOutOfOrderErrorLog: Array<String?>?) {
    }

    override fun iperfTestStatus(
        everySecondStatusCall: Boolean,
        iperfCmdOutputString: String,
        finalResultFlag: Boolean,
        iperfStreamOutputRefrenceLog: Array<String?>?
    ) {

        // Only the first three arguments are cached; iperfStreamOutputRefrenceLog is not passed to
        // the handler.
        Result.IPERF_EVERY_SEC_TEST_STATUS.setResult(
            everySecondStatusCall,
            iperfCmdOutputString,
            finalResultFlag
        )
        Result.IPERF_EVERY_SEC_TEST_STATUS.dispatchResult()

    }
    //endregion IPerf

    private enum class Result {
        /**
         * Each constant caches the arguments of one callback kind and unpacks them by index in the
         * order setResult received them. A mismatch in count or type throws
         * ArrayIndexOutOfBoundsException or ClassCastException inside dispatch. The constants are
         * singletons, so their handler and result live as long as the process, not the binder.
         */
        CAMPAIGN {
            override fun dispatch() {
                // The !! operators cannot fail when reached through dispatchResult, which checks
                // both fields for null first.
                mHandler!!.dispatchNewCampaign((mResult!![0] as CampaignConfig?))
            }
        },
        ITERATION {
            override fun dispatch() {
                mHandler!!.dispatchNewIteration(mResult!![0] as Int)
            }
        },
        PING_IP {
            override fun dispatch() {
                mHandler!!.dispatchPingResolvedIp((mResult!![0] as String?))
            }
        },
        PING_RESPONSE {
            override fun dispatch() {
                // Two Int slots: a cached [32, 7] becomes dispatchPingResponse(32, 7).
                mHandler!!.dispatchPingResponse(mResult!![0] as Int, mResult!![1] as Int)
            }
        },
        PING_ERROR_RESPONSE {
            override fun dispatch() {
                mHandler!!.dispatchPingErrorResponse((mResult!![0] as String?))
            }
        },
        PING_STATS {
            override fun dispatch() {
                mHandler!!.dispatchPingStatistics(
                    mResult!![0] as Int,
                    mResult!![1] as Int,
                    mResult!![2] as Int,
                    mResult!![3] as Int
                )
            }
        },
        PING_RTTSTATS {
            override fun dispatch() {
                mHandler!!.dispatchPingRttStatistics(
                    mResult!![0] as Int,
                    mResult!![1] as Int,
                    mResult!![2] as Int,
                    mResult!![3] as Int,
                    mResult!![4] as Int
                )
            }
        },
        PING_RESULT {
            override fun dispatch() {
                mHandler!!.dispatchPingResult((mResult!![0] as String?))
            }
        },
        SMS_SENT {
            override fun dispatch() {
                mHandler!!.dispatchSmsSent(mResult!![0] as Long)
            }
        },
        SMS_SENTSTATUS {
            override fun dispatch() {
                mHandler!!.dispatchSentStatus((mResult!![0] as String?))
            }
        },
        SMS_RESULT {
            override fun dispatch() {
                mHandler!!.dispatchSmsTestResult(
                    mResult!![0] as Long,
                    mResult!![1] as String?,
                    mResult!![2] as Long,
                    mResult!![3] as SmsResult?
                )
            }
        },
        FTP_THROUGHPUT {
            override fun dispatch() {
                mHandler!!.dispatchFtpThroughput(
                    mResult!![0] as Long,
                    mResult!![1] as Long,
                    mResult!![2] as Long,
                    mResult!![3] as Long,
                    mResult!![4] as Long,
                    mResult!![5] as Boolean
                )
            }
        },
        HTTP_THROUGHPUT {
            override fun dispatch() {
                mHandler!!.dispatchHttpThroughput(
                    mResult!![0] as Long,
                    mResult!![1] as Long,
                    mResult!![2] as Long,
                    mResult!![3] as Long,
                    mResult!![4] as Long,
                    mResult!![5] as Boolean
                )
            }
        },
        STREAM_THROUGHPUT {
            override fun dispatch() {
                mHandler!!.dispatchStreamThroughput(
                    mResult!![0] as Long,
                    mResult!![1] as Long,
                    mResult!![2] as Long,
                    mResult!![3] as Long,
                    mResult!![4] as Long
                )
            }
        },
        FTP_PROGRESS {
            override fun dispatch() {
                mHandler!!.dispatchFtpProgress(
                    mResult!![0] as Int,
                    mResult!![1] as Long,
                    mResult!![2] as Long,
                    mResult!![3] as Boolean
                )
            }
        },
        HTTP_PROGRESS {
            override fun dispatch() {
                mHandler!!.dispatchHttpProgress(
                    mResult!![0] as Int,
                    mResult!![1] as Long,
                    mResult!![2] as Long,
                    mResult!![3] as Boolean
                )
            }
        },
        STREAM_PROGRESS {
            override fun dispatch() {
                mHandler!!.dispatchStreamProgress(mResult!![0] as Long, mResult!![1] as Long)
            }
        },
        FTP_STATUS {
            override fun dispatch() {
                // Index 1 keeps the nullable SpeedTestStatus? cast, so a null errno reaches the
                // handler unchanged.
                mHandler!!.dispatchFtpStatus(
                    mResult!![0] as Int,
                    mResult!![1] as SpeedTestStatus?,
                    mResult!![2] as Boolean
                )
            }
        },
        HTTP_STATUS {
            override fun dispatch() {
                mHandler!!.dispatchHttpStatus(
                    mResult!![0] as Int,
                    mResult!![1] as HttpSpeedTestStatus?,
                    mResult!![2] as Boolean
                )
            }
        },
        STREAM_STATUS {
            override fun dispatch() {
                mHandler!!.dispatchStreamStatus((mResult!![0] as StreamTestStatus?))
            }
        },
        FTP_RESULT {
            override fun dispatch() {
                mHandler!!.dispatchFtpResult(
                    (mResult!![0] as String?),
                    (mResult!![1] as String?),
                    mResult!![2] as Boolean
                )
            }
        },
        HTTP_RESULT {
            override fun dispatch() {
                mHandler!!.dispatchHttpResult((mResult!![0] as String?), mResult!![1] as Boolean)
            }
        },
        STREAM_RESULT {
            override fun dispatch() {
                // The casts mirror onStreamResult's parameter order; only index 0 may be null and
                // only index 5 is an Int.
                mHandler!!.dispatchStreamResult(
                    (mResult!![0] as String?),
                    mResult!![1] as Long,
                    mResult!![2] as Long,
                    mResult!![3] as Long,
                    mResult!![4] as Long,
                    mResult!![5] as Int,
                    mResult!![6] as Long,
                    mResult!![7] as Long,
                    mResult!![8] as Long,
                    mResult!![9] as Long,
                    mResult!![10] as Long,
                    mResult!![11] as Long
                )
            }
        },
        STREAM_LOADED_TIME {
            override fun dispatch() {
                mHandler!!.dispatchStreamLoadedTime(mResult!![0] as Long)
            }
        },
        STREAM_RESOLUTION_CHANGE {
            override fun dispatch() {
                mHandler!!.dispatchStreamResolutionChange((mResult!![0] as String?))
            }
        },
        STREAM_INITIALIZED_TIME {
            override fun dispatch() {
                mHandler!!.dispatchStreamInitializedTime(mResult!![0] as Long)
            }
        },
        STREAM_LAGGED_TIME {
            override fun dispatch() {
                mHandler!!.dispatchStreamLaggedTime(mResult!![0] as Long, mResult!![1] as Int)
            }
        },
        HTTP_WEB_RESULT {
            override fun dispatch() {
                // The Elvis operator maps a null message at index 1 to an empty string, so the
                // handler always gets a non-null message.
                mHandler!!.dispatchWebLoadingResult(
                    mResult!![0] as Int,
                    (mResult!![1] as String?) ?: "",
                    mResult!![2] as Long,
                    mResult!![3] as Long,
                    mResult!![4] as Long
                )
            }
        },
        HTTP_WEB_STATUS {
            override fun dispatch() {
                // Cast to non-null String; the value is only cached by httpWebProgressStatus,
                // whose url parameter is non-null.
                mHandler!!.dispatchWebStatus((mResult!![0] as String))
            }
        },
        HTTP_WEB_EVERY_SEC_STATUS {
            override fun dispatch() {
                // Index 2 is cast to non-null String, which is why httpEverySecStatus refuses to
                // cache a null statusMsg.
                mHandler!!.dispatchWebEverySecStatus(
                    mResult!![0] as Long,
                    mResult!![1] as Long,
                    (mResult!![2] as String)
                )
            }
        },
        HTTP_WEB_RESPONSE_TIME {
            override fun dispatch() {
                mHandler!!.dispatchPageResponseTime(mResult!![0] as Long)
            }
        },
        HTTP_WEB_VISIBLE_TIME {
            override fun dispatch() {
                mHandler!!.dispatchPageCommitTime(mResult!![0] as Long)
            }
        },
        HTTP_WEB_PAGE_LOAD_TIME {
            override fun dispatch() {
                // Forwards to the handler method named httpWebPageLoadingTime rather than one with
                // a dispatch prefix.
                mHandler!!.httpWebPageLoadingTime(mResult!![0] as Long)
            }
        },
        HTTP_WEB_TOTAL_LOAD_TIME {
            override fun dispatch() {
                mHandler!!.httpWebTotalLoadingTime(mResult!![0] as Long)
            }
        },

        //region Iperf Status
        IPERF_EVERY_SEC_DATA {
            override fun dispatch() {

                // Both log strings keep nullable casts, so null logs pass through to the handler.
                mHandler!!.dispatchIperfEverySecData(
                    (mResult!![0] as Long),
                    (mResult!![1] as Boolean),
                    (mResult!![2] as String?),
                    (mResult!![3] as String?)
                )
            }
        },
        IPERF_UDP_EVERY_SEC_DATA {
            override fun dispatch() {
                mHandler!!.dispatchIperfUDPEverySecData(
                    (mResult!![0] as Long),
                    (mResult!![1] as Boolean),
                    (mResult!![2] as String?),
                    (mResult!![3] as String?),
                    (mResult!![4] as String?),
                    (mResult!![5] as String)
                )
            }
        },
        IPERF_EVERY_SEC_TEST_STATUS {
            override fun dispatch() {

                // Index 1 is cast to non-null String, matching the non-null iperfCmdOutputString
                // parameter that fills it.
                mHandler!!.dispatchIperfEverySecTestStatus(
                    (mResult!![0] as Boolean),
                    (mResult!![1] as String),
                    mResult!![2] as Boolean
                )

            }
        },
        IPERF_FINAL_RESULT {
            override fun dispatch() {
                // Index 2 keeps a nullable array cast, though iperfFinalResult caches the array
                // only when it is non-null.
                mHandler!!.dispatchIperfFinalResult(
                    (mResult!![0] as Boolean),
                    (mResult!![1] as Boolean),
                    (mResult!![2] as Array<String?>?),
                    (mResult!![3] as String),
                    (mResult!![4] as Long),
                    (mResult!![5] as Long)
                )
            }
        },
        //endregion Iperf Status

        CALL_RESULT {
            override fun dispatch() {
                // Slots come from onCallTestResult in the order event, duration, result, callMode.
                mHandler!!.dispatchCallTestResult(
                    mResult!![0] as Int,
                    mResult!![1] as Long,
                    mResult!![2] as CallResult?,
                    mResult!![3] as String?
                )
            }
        };

        /**
         * Handler for this constant; setProgressHandler sets it on all constants together. It
         * stays null until then, or after null is passed.
         */
        protected var mHandler: ProgressHandler? = null

        /**
         * Arguments from the most recent setResult, kept until replaced or cleared so they can be
         * replayed to a handler attached later.
         */
        protected var mResult: Array<out Any?>? = null
        fun dispatchResult() {
            // This check gates every dispatch: with no handler, events are cached silently; with
            // no result, replay skips entries that never fired.
            if (mHandler != null && mResult != null) {
                dispatch()
            }
        }

        /**
         * Each constant overrides this to unpack mResult into its own handler call; it assumes
         * both fields are non-null.
         */
        protected abstract fun dispatch()

        fun setProgressHandler(progressHandler: ProgressHandler?) {
            mHandler = progressHandler
        }

        fun setResult(vararg result: Any?) {
            // Kotlin builds a new array for each call made with separate arguments, and it
            // replaces the previous result whole; nothing is merged across calls.
            this.mResult = result
        }

        fun clearResult() {
            // The handler is kept; only the cached arguments are dropped, so dispatchResult does
            // nothing here until setResult runs again.
            mResult = null
        }
    }
}
