/*
 * Forwards progress and result callbacks from the ping, FTP and HTTP speed, call, SMS, stream, web
 * view and iperf tests onto the thread of the Handler given at construction. Each dispatch method
 * wraps its arguments in a Runnable and posts it. When the Handler runs it, the Runnable makes a
 * virtual call to the matching listener method, so a subclass override runs on the Handler's
 * thread in the order the posts were made. The default listener methods only log, or do nothing
 * for most web view and iperf callbacks. The nested enums turn their constants into display text
 * by ordinal lookup in string-array resources, and writeToFile appends timestamped text to a log
 * file in the app's external cache directory.
 */
package uk.co.talridor.rantcell.freeapppro.common.service

import android.content.Context
import android.os.Handler

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar

import uk.co.talridor.rantcell.freeapppro.common.Log
import uk.co.talridor.rantcell.freeapppro.common.R
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebview.HttpWebViewTestService
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfService

/**
 * This class receives call backs from child tests. A handler is used to post
 * each call back on to the handler's thread.
 */
abstract class ProgressHandler constructor(private val mHandler: Handler) : PingTest.PingTestListener,
    SpeedTest.SpeedTestListener, CallTest.CallTestListener,
    HttpSpeedTest.HttpSpeedTestListener,
    SmsTest.SmsTestListener, StreamTest.StreamTestListener, HttpWebViewTestService.HttpWebViewListener,
    IperfService.IperfCallBackListener {
    /**
     * Status of one FTP speed test connection. toString(context) indexes a string array by
     * ordinal, so the constants must stay in the same order as the entries of speed_test_statuses,
     * and new constants need new array entries at the same position.
     */
    enum class SpeedTestStatus {
        CONNECT, LOGIN, PASV, BINARY, FILESIZE, FILESTREAM, DELETE, TRANSFER, CLOSE, LOGOUT, DONE;

        /**
         * Example: DONE has ordinal 10, so it reads entry 10 of the array, which therefore needs
         * at least 11 entries or the lookup throws ArrayIndexOutOfBoundsException.
         */
        fun toString(context: Context): String? {
            return context.resources.getStringArray(R.array.speed_test_statuses)[ordinal]
        }
    }

    /**
     * Same constants as SpeedTestStatus but a separate type with its own array,
     * httpspeed_test_statuses, so the two arrays can be worded differently but must each match
     * this order.
     */
    enum class HttpSpeedTestStatus {
        CONNECT, LOGIN, PASV, BINARY, FILESIZE, FILESTREAM, DELETE, TRANSFER, CLOSE, LOGOUT, DONE;

        fun toString(context: Context): String? {
            return context.resources.getStringArray(R.array.httpspeed_test_statuses)[ordinal]
        }
    }

    enum class StreamTestStatus {
        CONNECT, INITIALIZING, INITIALIZED, INITIALIZE_FAILED, BUFFERING, PAUSED, PLAYING, STOPPED, LOADED, LOADING, VIDEOSIZE, VIDEOSTREAM, CLOSING, CLOSED, ABORTED, INTERRUPTED, NETWORK_TIMEOUT, INITIAL_TIMEOUT, LOAD_TIMEOUT, BUFFER_TIMEOUT, DONE;

        /**
         * Example: DONE is ordinal 20, so stream_test_statuses needs at least 21 entries.
         * Inserting a constant anywhere but the end shifts every later label by one.
         */
        fun toString(context: Context): String? {
            return context.resources.getStringArray(R.array.stream_test_statuses)[ordinal]
        }
    }

    enum class SmsResult {
        OK, DELEIVERED, NOT_DELEIVERED, NO_NETWORK, SMS_FAILED, NOT_RECEIVED, ERROR, ABORTED, TIMEOUT;

        /**
         * Example: TIMEOUT is ordinal 8, so sms_results needs at least 9 entries in this order.
         */
        fun toString(context: Context): String? {
            return context.resources.getStringArray(R.array.sms_results)[ordinal]
        }
    }

    enum class CallResult {
        OK, DROPPED, CALL_SETUP_FAILURE, NO_NETWORK, DIAL_FAILED, ERROR, ABORTED;

        /**
         * Example: ABORTED is ordinal 6, so call_results needs at least 7 entries.
         */
        fun toString(context: Context): String? {
            return context.resources.getStringArray(R.array.call_results)[ordinal]
        }
    }

    enum class PsCallResult {
        OK, TIMED_OUT, ERROR, ABORTED;

        /**
         * Looks up a string resource whose name equals the constant name instead of using an
         * array, so reordering these constants changes no text. Example: TIMED_OUT looks for a
         * string named TIMED_OUT in the app package.
         */
        fun toLocalizedString(context: Context): String {
            var pname = name
            var id_str = context.resources.getIdentifier(pname, "string", context.packageName)
            // getIdentifier returns 0 when no such resource exists. The raw constant name, such as
            // "TIMED_OUT", is then returned unchanged rather than failing.
            if (id_str != 0) {
                pname = context.resources.getString(id_str)
            }

            return pname
        }
    }

    /**
     * onNewCampaign is not part of any listener interface, so this dispatch method is the only
     * route in this class that moves it onto the Handler thread. Example: if the campaign setup
     * runs on the Handler's own thread, this queues onNewCampaign behind any earlier callbacks
     * instead of calling it at once.
     */
    fun dispatchNewCampaign(config: CampaignConfig?) {
        // Handler.post returns false and drops the Runnable when the Handler's looper is quitting.
        // The result is ignored, so a late callback can be lost without any error.
        mHandler.post(Runnable { this@ProgressHandler.onNewCampaign(config) })
    }

    fun dispatchNewIteration(iteration: Int) {
        mHandler.post(Runnable { this@ProgressHandler.onNewIteration(iteration) })
    }

    /**
     * The six values are captured by the Runnable when this is called, so the listener sees them
     * as they were at that moment even if it runs later.
     */
    fun dispatchFtpThroughput(
        timeStamp: Long,
        cumulativeBytes: Long,
        currentBps: Long,
        averageBps: Long,
        peakBps: Long,
        isDownload: Boolean
    ) {
        mHandler.post(Runnable {
            this@ProgressHandler.onFtpThroughput(
                timeStamp,
                cumulativeBytes,
                currentBps,
                averageBps,
                peakBps,
                isDownload
            )
        })
    }

    /**
     * A separate abstract overload taking an Int elapsed value, which every concrete subclass must
     * implement. Nothing in this class calls it. dispatchStreamProgress passes a Long and so
     * resolves to the Long overload further down.
     */
    abstract fun onStreamProgress(duration: Long, elapsed: Int)

    fun dispatchStreamThroughput(
        timeStamp: Long,
        cumulativeBytes: Long,
        currentBps: Long,
        averageBps: Long,
        peakBps: Long
    ) {
        mHandler.post(Runnable {
            this@ProgressHandler.onStreamThroughput(
                timeStamp,
                cumulativeBytes,
                currentBps,
                averageBps,
                peakBps
            )
        })
    }

    fun dispatchHttpThroughput(
        timeStamp: Long,
        cumulativeBytes: Long,
        currentBps: Long,
        averageBps: Long,
        peakBps: Long,
        isDownload: Boolean
    ) {
        mHandler.post(Runnable {
            this@ProgressHandler.onHttpThroughput(
                timeStamp,
                cumulativeBytes,
                currentBps,
                averageBps,
                peakBps,
                isDownload
            )
        })
    }

    /**
     * Example: a progress update with transferred 512000 of fileSize 1024000 is delivered
     * unchanged. No percentage is worked out here, so any ratio must be computed by the receiver.
     */
    fun dispatchFtpProgress(
        connection: Int,
        transferred: Long,
        fileSize: Long,
        isDownloadMode: Boolean
    ) {
        mHandler.post(Runnable {
            this@ProgressHandler.onFtpProgress(
                connection,
                transferred,
                fileSize,
                isDownloadMode
            )
        })
    }

    fun dispatchHttpProgress(
        httpconnection: Int,
        transferred: Long,
        fileSize: Long,
        isDownload: Boolean
    ) {
        mHandler.post(Runnable { this@ProgressHandler.onHttpProgress(httpconnection, transferred, fileSize, isDownload) })
    }

    /**
     * elapsed is a Long here, so the posted call goes to the overridden Long overload of
     * onStreamProgress, not the abstract Int one.
     */
    fun dispatchStreamProgress(duration: Long, elapsed: Long) {
        mHandler.post(Runnable { this@ProgressHandler.onStreamProgress(duration, elapsed) })
    }

    /**
     * status may be null. The default onFtpStatus then logs the text "null", so a subclass that
     * calls status.toString(context) must check for null first.
     */
    fun dispatchFtpStatus(connection: Int, status: SpeedTestStatus?, isDownloadMode: Boolean) {
        mHandler.post(Runnable { this@ProgressHandler.onFtpStatus(connection, status, isDownloadMode) })
    }

    fun dispatchHttpStatus(httpconnection: Int, status: HttpSpeedTestStatus?, isDownload: Boolean) {
        mHandler.post(Runnable {
            this@ProgressHandler.onHttpStatus(
                httpconnection,
                status,
                isDownload
            )
        })
    }

    fun dispatchStreamStatus(status: StreamTestStatus?) {
        mHandler.post(Runnable { this@ProgressHandler.onStreamStatus(status) })
    }

    fun dispatchFtpResult(message: String?, ftpCET: String?, isDownload: Boolean) {
        mHandler.post(Runnable { this@ProgressHandler.onFtpResult(message, ftpCET, isDownload) })
    }

    fun dispatchStreamLoadedTime(message: Long) {
        mHandler.post(Runnable { this@ProgressHandler.onStreamLoadedTime(message) })
    }

    /**
     * The lag time and an event count are forwarded together as onStreamLagged(message, event).
     * The default handler logs only the time.
     */
    fun dispatchStreamLaggedTime(message: Long, event: Int) {
        mHandler.post(Runnable { this@ProgressHandler.onStreamLagged(message, event) })
    }

    fun dispatchStreamInitializedTime(message: Long) {
        mHandler.post(Runnable { this@ProgressHandler.onStreamInitialized(message) })
    }

    fun dispatchStreamResolutionChange(message: String?) {
        mHandler.post(Runnable { this@ProgressHandler.onStreamResolutionChanged(message) })
    }

    /**
     * Twelve positional Long and Int arguments are passed straight through in the same order.
     * Swapping two of the per-resolution elapsed values would compile and go unnoticed, so callers
     * and overrides must keep this order.
     */
    fun dispatchStreamResult(
        message: String?,
        duration: Long,
        launchtime: Long,
        loadtime: Long,
        lagtime: Long,
        events: Int,
        mElapsed240pxsecs: Long,
        mElapsed360pxsecs: Long,
        mElapsed480pxpxsecs: Long,
        mElapsed720pxpxsecs: Long,
        mElapsed1080pxsecs: Long,
        mElapsedhignpxsecs: Long
    ) {
        mHandler.post(Runnable {
            this@ProgressHandler.onStreamResult(
                message, duration, launchtime, loadtime, lagtime,
                events, mElapsed240pxsecs, mElapsed360pxsecs, mElapsed480pxpxsecs,
                mElapsed720pxpxsecs, mElapsed1080pxsecs, mElapsedhignpxsecs
            )
        })
    }

    fun dispatchHttpResult(message: String?, isDownload: Boolean) {
        mHandler.post(Runnable { this@ProgressHandler.onHttpResult(message, isDownload) })
    }

    fun dispatchPingResolvedIp(ip: String?) {
        mHandler.post(Runnable { this@ProgressHandler.onPingResolvedIp(ip) })
    }

    fun dispatchPingResponse(ttl: Int, rtt: Int) {
        mHandler.post(Runnable { this@ProgressHandler.onPingResponse(ttl, rtt) })
    }

    fun dispatchPingErrorResponse(message: String?) {
        mHandler.post(Runnable { this@ProgressHandler.onPingErrorResponse(message) })
    }

    /**
     * The four counts are forwarded as given. The loss value is not recomputed from sent and
     * received here.
     */
    fun dispatchPingStatistics(sent: Int, received: Int, errors: Int, loss: Int) {
        mHandler.post(Runnable { this@ProgressHandler.onPingStatistics(sent, received, errors, loss) })
    }

    fun dispatchPingRttStatistics(min: Int, avg: Int, max: Int, mdev: Int, jitter: Int) {
        mHandler.post(Runnable {
            this@ProgressHandler.onPingRttStatistics(
                min,
                avg,
                max,
                mdev,
                jitter
            )
        })
    }

    fun dispatchPingResult(message: String?) {
        mHandler.post(Runnable { this@ProgressHandler.onPingResult(message) })
    }

    fun dispatchSmsSent(sentTime: Long) {
        mHandler.post(Runnable { this@ProgressHandler.onSmsSent(sentTime) })
    }

    fun dispatchSentStatus(sentStatus: String?) {
        mHandler.post(Runnable { this@ProgressHandler.onSmsSentStatus(sentStatus) })
    }

    /**
     * The full SMS outcome arrives in one posted call. onSmsSent and onSmsSentStatus are posted
     * separately by their own dispatch methods, and the Handler runs them in the order they were
     * posted.
     */
    fun dispatchSmsTestResult(
        sentTime: Long,
        sentStatus: String?,
        receivedTime: Long,
        result: SmsResult?
    ) {
        mHandler.post(Runnable {
            this@ProgressHandler.onSmsTestResult(
                sentTime,
                sentStatus,
                receivedTime,
                result
            )
        })
    }

    /**
     * devicename is forwarded to onCallTestResult, but the default implementation below leaves it
     * out of the log line.
     */
    fun dispatchCallTestResult(duration: Int, callSetupMs: Long, result: CallResult?, devicename: String?) {
        mHandler.post(Runnable {
            this@ProgressHandler.onCallTestResult(
                duration,
                callSetupMs,
                result,
                devicename
            )
        })
    }

    /**
     * Open default, not an interface override. Subclasses may override it to react to a new
     * campaign configuration, which may be null.
     */
    open fun onNewCampaign(config: CampaignConfig?) {
        Log.d("onNewCampaign")
    }

    open fun onNewIteration(iteration: Int) {
        Log.e("onNewIteration: $iteration")
    }

    /**
     * Default listener methods from here on only log their arguments. A subclass overrides the
     * ones it needs. Because dispatch uses a virtual call, the override runs on the Handler
     * thread.
     */
    override fun onFtpThroughput(
        timeStamp: Long,
        cumulativeBytes: Long,
        currentBps: Long,
        averageBps: Long,
        peakBps: Long,
        isDownload: Boolean
    ) {
        Log.d(
            String.format(
                "onFtpThroughput: timestamp=%d bytes=%d curr=%d avg=%d peak=%d isDownload=%b",
                timeStamp, cumulativeBytes, currentBps, averageBps, peakBps, isDownload
            )
        )
    }

    override fun onHttpThroughput(
        timeStamp: Long,
        cumulativeBytes: Long,
        currentBps: Long,
        averageBps: Long,
        peakBps: Long,
        isDownload: Boolean
    ) {
        Log.d(
            String.format(
                "onHttpThroughput: timestamp=%d bytes=%d curr=%d avg=%d peak=%d isDownload=%b",
                timeStamp, cumulativeBytes, currentBps, averageBps, peakBps, isDownload
            )
        )
    }

    /**
     * isDownloadMode is accepted but not logged, so upload and download lines look the same in
     * this default output.
     */
    override fun onFtpProgress(connection: Int, transferred: Long, fileSize: Long, isDownloadMode: Boolean) {
        Log.d(String.format("onFtpProgress: connection=%d transferred=%d fileSize=%d", connection, transferred, fileSize))
    }
    //Used for Http Testing
    override fun onHttpProgress(
        httpconnection: Int,
        transferred: Long,
        fileSize: Long,
        isDownload: Boolean
    ) {
        Log.d(String.format("onHttpProgress: connection=%d transferred=%d fileSize=%d", httpconnection, transferred, fileSize))
    }

    /**
     * String templates print the enum constant name, such as TRANSFER, not the localized text from
     * toString(context).
     */
    override fun onFtpStatus(connection: Int, status: SpeedTestStatus?, isDownloadMode: Boolean) {
        Log.d("onFtpStatus: connection=$connection status=$status")
    }
    //Used for Http Testing
    override fun onHttpStatus(httpconnection: Int, status: HttpSpeedTestStatus?, isDownload: Boolean) {
        Log.d("onHttpStatus: connection=$httpconnection status=$status")
    }

    /**
     * No dispatch method in this class posts onFtpDownloadSize or onHttpDownloadSize, so a test
     * that calls them directly runs them on its own thread.
     */
    override fun onFtpDownloadSize(size: Long) {
        Log.d("onFtpDownloadSize: size=$size")
    }
    //Used for Http Testing
    override fun onHttpDownloadSize(size: Long) {
        Log.d("onHttpDownloadSize: size=$size")
    }

    /**
     * ftpCET is appended right after the message with no separator before its label.
     */
    override fun onFtpResult(message: String?, ftpCET: String?, isDownload: Boolean) {
        Log.d("onFtpResult: message=" + message + "FtpConnection Time : " + ftpCET + " isDownload=" + isDownload)
    }
    //Used for Http Testing
    override fun onHttpResult(message: String?, isDownload: Boolean) {
        Log.d("onHttpResult: message=$message isDownload=$isDownload")
    }

    override fun onPingResolvedIp(ip: String?) {
        Log.d("onPingResolvedIp: $ip")
    }

    override fun onPingResponse(ttl: Int, rtt: Int) {
        Log.d("onPingResponse: ttl=" + ttl + " rtt=" + rtt)
    }

    override fun onPingErrorResponse(message: String?) {
        Log.d("onPingErrorResponse: $message")
    }

    override fun onPingStatistics(sent: Int, received: Int, errors: Int, loss: Int) {
        Log.d(
            String.format(
                "onPingStatistics: sent=%d recd=%d errors=%d loss=%d", sent, received, errors, loss
            )
        )
    }

    override fun onPingRttStatistics(min: Int, avg: Int, max: Int, mdev: Int, jitter: Int) {
        Log.d(
            String.format(
                "onPingRttStatistics: min=%d avg=%d max=%d mdev=%d jitter=%d", min, avg, max, mdev, jitter
            )
        )
    }

    override fun onPingResult(message: String?) {
        Log.d("onPingResult: $message")
    }

    /**
     * Default log omits devicename.
     */
    override fun onCallTestResult(duration: Int, callSetupMs: Long, result: CallResult?, devicename: String?) {
        Log.d("onCallTestResult: result=" + result + " dur=" + duration + " setupTime=" + callSetupMs)
    }

    override fun onSmsSent(sentTime: Long) {
        Log.d("onSmsSent: $sentTime")
    }
    override fun onSmsSentStatus(sentStatus: String?) {
        Log.d("onSmsSentStatus: $sentStatus")
    }

    override fun onSmsTestResult(sentTime: Long, sentStatus: String?, receivedTime: Long, result: SmsResult?) {
        Log.d("onSmsTestResult: result=" + result + " receivedTime=" + receivedTime + " sentTime=" + sentTime + " sentStatus=" + sentStatus)
    }
    override fun onStreamThroughput(timeStamp: Long, cumulativeBytes: Long, currentBps: Long, averageBps: Long, peakBps: Long) {
        Log.d(
            String.format(
                "onStreamThroughput: timestamp=%d bytes=%d curr=%d avg=%d peak=%d ",
                timeStamp, cumulativeBytes, currentBps, averageBps, peakBps
            )
        )
    }

    /**
     * Receives the calls posted by dispatchStreamProgress and logs duration and elapsed as plain
     * integers.
     */
    override fun onStreamProgress(duration: Long, elapsed: Long) {
        Log.d(
            String.format(
                "onStreamProgress: duration=%d currenttime=%d",
                duration, elapsed
            )
        )
    }

    /**
     * Like the download-size callbacks, no dispatch method here posts this one, so it runs on
     * whichever thread calls it.
     */
    override fun onStreamVideoSize(size: Long) {
        Log.d("onStreamVideoSize: size=$size")
    }
    override fun onStreamResolutionChanged(message: String?) {
        Log.d("onStreamResult: message=$message")
    }

    /**
     * Only the message is logged. The per-resolution durations and the timing values are passed to
     * overrides but ignored by this default.
     */
    override fun onStreamResult(message: String?, duration: Long, launchtime: Long,
                                loadtime: Long, lagtime: Long, events: Int,
                                mElapsed240pxsecs: Long, mElapsed360pxsecs: Long,
                                mElapsed480pxpxsecs: Long, mElapsed720pxpxsecs: Long,
                                mElapsed1080pxsecs: Long, mElapsedhignpxsecs: Long) {

        Log.d("onStreamResult: message=$message")
    }

    override fun onStreamLoadedTime(message: Long) {
        Log.d("onStreamVideoSize: size=$message")
    }

    override fun onStreamInitialized(message: Long) {
        Log.d("initilized: size=$message")
    }

    override fun onStreamLagged(message: Long, event: Int) {
        Log.d("lagged: Time=$message")
    }

    override fun onStreamStatus(status: StreamTestStatus?) {
        Log.d("onStreamStatus:  status=$status")
    }

    //Webview
    override fun httpWebViewResult(status: Int, message: String?, startTime: Long, endTime: Long, dataTx: Long) {
    }

    /**
     * Logs through android.util.Log with the tag "ProgressHandler" rather than the project's own
     * Log class.
     */
    override fun httpWebResponseTime(responseTime: Long) {
        android.util.Log.d("ProgressHandler", "httpWebResponseTime: $responseTime")
    }

    /**
     * Empty default. Receives the strings posted by dispatchWebStatus when a subclass overrides
     * it.
     */
    override fun httpWebProgressStatus(status: String) {

    }

    /**
     * Empty default for the posts made by dispatchWebEverySecStatus.
     */
    override fun httpEverySecStatus(time: Long, data: Long, status: String?) {

    }

    /**
     * message is non-null here, while the listener method accepts a nullable String, so a null
     * message cannot reach the default handler through this path.
     */
    fun dispatchWebLoadingResult(status: Int, message: String, startTime: Long, endTime: Long, dataTx: Long) {
        mHandler.post(Runnable {
            this@ProgressHandler.httpWebViewResult(status,
                    message, startTime, endTime, dataTx)
        })
    }

    fun dispatchWebStatus(status: String) {
        mHandler.post(Runnable { this@ProgressHandler.httpWebProgressStatus(status) })
    }

    fun dispatchWebEverySecStatus(time: Long, data: Long, status: String) {
        mHandler.post(Runnable { this@ProgressHandler.httpEverySecStatus(time, data, status) })
    }

    fun dispatchPageResponseTime(responseTime: Long) {
        mHandler.post(Runnable { this@ProgressHandler.httpWebResponseTime(responseTime) })
    }

    /**
     * Empty defaults for the three page timing callbacks. The dispatch methods below post them.
     */
    override fun httpWebVisibleTime(pageCommit: Long) {
    }

    override fun httpWebPageLoadingTime(pageLoadingTime: Long) {

    }

    override fun httpWebTotalLoadingTime(totalPageLoadingTime: Long) {
    }

    /**
     * Posts to httpWebVisibleTime, so the page commit time reaches the listener under that name.
     */
    fun dispatchPageCommitTime(pageCommit: Long) {
        mHandler.post(Runnable { this@ProgressHandler.httpWebVisibleTime(pageCommit) })
    }

    fun dispatchPageLoadingTime(pageLoadingTime: Long) {
        mHandler.post(Runnable { this@ProgressHandler.httpWebPageLoadingTime(pageLoadingTime) })
    }

    fun dispatchTotalLoadingTime(totalPageLoadingTime: Long) {
        mHandler.post(Runnable { this@ProgressHandler.httpWebTotalLoadingTime(totalPageLoadingTime) })
    }

    /**
     * No dispatch method in this class posts iperfErrorOutOfOrder, so it runs on the calling
     * thread when invoked.
     */
    override fun iperfErrorOutOfOrder(lines: Array<String?>?) {

    }

    //TCP Results
    override fun iperfEverySecData(timeStamp: Long, isDownload: Boolean, transferData: String?, bitRate: String?) {

    }

    //UDP Result
    override fun iperfUDPEverySecData(timeStamp: Long, isDownload: Boolean, transferData: String?, bitRate: String?, jitter: String?, DG: String) {
    }

    /**
     * Empty default. Receives the final iperf summary posted by dispatchIperfFinalResult.
     */
    override fun iperfFinalResult(isDownload: Boolean, isTCP: Boolean, result: Array<String?>?, status: String?, startTime: Long, endTime: Long) {

    }

    /**
     * Empty default. dispatchIperfEverySecTestStatus always passes null for lines, so overrides
     * must accept a null array.
     */
    override fun iperfTestStatus(printFinalResult: Boolean, status: String, isDownload: Boolean, lines: Array<String?>?) {

    }

    /**
     * Per-second TCP values arrive as strings, forwarded without parsing.
     */
    fun dispatchIperfEverySecData(timeStamp: Long, isDownload: Boolean, transferData: String?, bitRate: String?) {
        mHandler.post(Runnable { this@ProgressHandler.iperfEverySecData(timeStamp, isDownload, transferData, bitRate) })
    }

    /**
     * UDP variant adds jitter and the DG string, forwarded unchanged in this order.
     */
    fun dispatchIperfUDPEverySecData(timeStamp: Long, isDownload: Boolean, transferData: String?, bitRate: String?, jitter: String?, DG: String) {
        mHandler.post(Runnable {
            this@ProgressHandler.iperfUDPEverySecData(timeStamp,
                    isDownload, transferData, bitRate, jitter, DG)
        })
    }

    /**
     * No lines parameter is accepted here, so the posted call always carries null lines.
     */
    fun dispatchIperfEverySecTestStatus(printFinalResult: Boolean, status: String, isDownload: Boolean) {
        mHandler.post(Runnable {
            this@ProgressHandler.iperfTestStatus(printFinalResult, status, isDownload,
                    null)
        })
    }

    /**
     * The result array reference itself is captured, not a copy. If the caller changes its
     * elements before the Handler runs the Runnable, the listener sees the changed values.
     */
    fun dispatchIperfFinalResult(isDownload: Boolean, isTCP: Boolean, result: Array<String?>?, status: String?, startTime: Long, endTime: Long) {
        mHandler.post(Runnable {
            this@ProgressHandler.iperfFinalResult(isDownload, isTCP, result,
                    status, startTime, endTime)
        })
    }

    /**
     * Appends one timestamped entry to RantcellLogs.txt in the external cache directory. Open so
     * subclasses can replace it.
     */
    open fun writeToFile(s: String, context: Context) {
        try {
            // externalCacheDir can be null when shared storage is unavailable. In that case, or
            // when the directory is not writable, the call returns without writing anything.
            val dir = context.externalCacheDir
            if (dir != null && dir.canWrite()) {
                val logFile = File(dir, "RantcellLogs.txt")
                // The true argument opens the file in append mode, so entries accumulate across
                // calls and across app runs until the cache is cleared.
                val fWriter = FileWriter(logFile, true)
                // Each call writes through its own local writer. The latest one is also kept in the
                // shared companion field, which other instances and threads may replace.
                val writer = BufferedWriter(fWriter)
                out = writer

                val calender = Calendar.getInstance()
                // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
                val month = calender[Calendar.MONTH] + 1
                val year = calender[Calendar.YEAR]

                // Fields are not zero-padded, and HOUR is the 12-hour field 0 to 11 with 0 shown
                // as 12. Example: 12:05:09 in the afternoon gives "- Time :12:5:9 :PM". The header
                // line is followed by s and a newline.
                val timeFormat = StringBuilder("Logged at")
                    .append(calender[Calendar.DAY_OF_MONTH]).append("/").append(month).append("/").append(year)
                    .append("- Time :").append(if (calender[Calendar.HOUR] == 0) 12 else calender[Calendar.HOUR])
                    .append(":").append(calender[Calendar.MINUTE])
                    .append(":").append(calender[Calendar.SECOND])
                    .append(" :").append(if (calender[Calendar.AM_PM] == 0) "AM" else "PM")
                    .append("\n")
                    .append(s)
                    .append("\n")
                    .toString()
                // The writer is closed right after one write, so each call opens and closes the
                // file. Nothing stays open between calls, even if the write throws.
                writer.use { it.write(timeFormat) }
            }
        } catch (e: IOException) {
            // Only IOException is caught and printed, so the method returns normally after a
            // failed open or write. Other exceptions, such as SecurityException, still reach the
            // caller.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * lateinit, so reading out before any writeToFile call has reached the writer assignment
         * throws UninitializedPropertyAccessException.
         */
        lateinit var out: BufferedWriter

        const val PING_OK = "OK"
        const val PING_ERROR = "ERROR"
        const val ABORTED = "ABORTED"
    }
}
