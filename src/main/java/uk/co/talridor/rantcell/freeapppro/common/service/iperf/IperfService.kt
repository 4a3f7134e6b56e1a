/*
 * Runs an iperf3 client as a native child process to measure downlink throughput, and optionally
 * uplink after it, over TCP or UDP, turning its text output into listener callbacks. run() posts a
 * delayed start message to a Handler on the constructing thread's looper; the handler picks
 * download or upload mode and calls startTest, which starts a background thread that calls an HTTP
 * port-reset hook and then launches the binary and reads its output line by line. Each line passes
 * through parseIperfData, which tracks connection, per-second intervals and the summary rows
 * through flags kept in the companion object, so every instance shares them. Most status updates
 * go through publishFinalResult, which either schedules the upload pass after a finished download
 * or forwards the status.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.iperf

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.StringTokenizer
import java.util.regex.Matcher
import java.util.regex.Pattern
import uk.co.talridor.rantcell.freeapppro.common.service.AbstractTest
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder
import uk.co.talridor.rantcell.freeapppro.common.service.dto.IperfUDPTestDao

/**
 * This class is used to perform iperf test for UDP/TCP
 */
class IperfService(
    iperfUrl: String,
    iperfDuration: Int,
    context: Context?,
    iperfCallBackListener: IperfCallBackListener,
    hasUploadTest: Boolean,
    isUdpSelected: Boolean,
    udpBandwidth: String?,
    iperfPort: String
) : AbstractTest() {
    /**
     * Server host, used both as the "-c" target passed in startTest and as the host of the
     * port-reset HTTP request.
     */
    var iperfUrl: String

    private val mContext: Context?

    private var iperfDuration: Int

    var iperfPort: String

    /**
     * Space-separated iperf arguments, tokenized into the process command; the upload pass
     * rewrites it by removing " -R".
     */
    var iperfCmd: String?

    var listener: IperfCallBackListener

    /**
     * Reported with every final result; set at construction and set again when the upload pass
     * starts.
     */
    private var startTime: Long

    private var endTime: Long = 0
    /**
     * When true, a second pass without reverse mode runs after the download pass ends.
     */
    private val hasUploadTest: Boolean
    /**
     * Set by publishFinalResult once the download pass of a two-pass test ends; it selects upload
     * mode in the handler and drives isDownloadMode.
     */
    private var isDownloadCompleted = false
    /**
     * Set by cancelIperfTest; afterwards publishFinalResult reports only the Aborted status.
     */
    private var isIperTestAborted = false
    private var iscompletednull = false
    private var issenderorreceiver = false

    /**
     * Start and abort messages are handled on the looper captured at construction, not on the
     * worker thread.
     */
    var handler: Handler

    private var mBinder: CallTestBinder? = null

    /**
     * Child process of the current pass; destroyed on error lines, on abort and when reading ends.
     */
    private var process: Process? = null

    init {
        this.iperfUrl = iperfUrl
        this.iperfDuration = iperfDuration
        this.hasUploadTest = hasUploadTest
        this.iperfPort = iperfPort
        mContext = context

        // Example: duration 10, port 5201, TCP gives "-i 1 -t 10 -R -p 5201"; UDP with bandwidth
        // "20" gives "-i 1 -t 10 -R -b 20m -u -p 5201". "-R" makes the server send, so the first
        // pass is a download.
        iperfCmd = if (isUdpSelected) {
            "-i 1 -t " + this.iperfDuration + " -R -b " + udpBandwidth + "m -u -p " + iperfPort
        } else {
            "-i 1 -t " + this.iperfDuration + " -R -p " + iperfPort
        }

        listener = iperfCallBackListener

        startTime = System.currentTimeMillis()
        // Looper.myLooper()!! throws when the constructing thread has no looper, so the object
        // must be built on such a thread.
        handler = IperfTestHandler(Looper.myLooper()!!)

        // isTCPTest lives in the companion object, so building another instance changes it for all
        // instances.
        isTCPTest = !isUdpSelected
    }

    /**
     * This method converts the iperf parameter IP address and duration to iperf command format
     */
    private fun convertUserInputToIperfCmd(context: Context, iperfUrl: String, iperfCmd: String?): Array<String> {
        // The first element is the binary path, which ProcessBuilder runs; the remaining elements
        // are its arguments in order.
        val cmd: MutableList<String> = ArrayList()
        cmd.add(getIperfFilePath(context))
        cmd.add("sudo iperf3")
        cmd.add("-c")
        cmd.add(iperfUrl)
        // Splits the stored argument string on spaces so each option and value becomes its own
        // argument.
        val st = StringTokenizer(iperfCmd, " ")
        while (st.hasMoreTokens()) {
            cmd.add(st.nextToken())
        }
        // Makes iperf3 flush each line as it is written, so interval lines reach the read loop
        // during the test rather than at exit.
        cmd.add("--forceflush")
        Log.e("CMD--", cmd.joinToString())
        return cmd.toTypedArray()
    }

    /**
     * This method is used to get the iperf binary from the native library folder
     */
    private fun getIperfFilePath(context: Context?): String {
        // Stays empty when there is no context, in which case starting the process fails and
        // runIPerf reports that exception's message.
        var iperfPath = ""
        if (context != null) {
            iperfPath = context.applicationInfo.nativeLibraryDir + "/libiperf3.9.so"
        }
        return iperfPath
    }

    /**
     * This method is used to make http connection for reseting the iperf port
     */
    private fun httpconnection() {

        var urlConnection: HttpURLConnection? = null
        try {
           // Asks a hook on port 9000 of the same host to reset the iperf port; the first
           // character of the reply is read and discarded, and any failure is ignored so the iperf
           // run still follows.
           val url = URL("http://$iperfUrl:9000/hooks/reset-iperf?port=" + iperfPort)
            urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            val inStream: InputStream = urlConnection.getInputStream()
            val isrw = InputStreamReader(inStream)
            isrw.read()
        } catch (e: Exception) {
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect()
        }
    }

    /**
     * This method takes the command as input and execute it as command line and gives the output
     */
    private fun runIPerf(context: Context?, command: Array<String>) {
        // With a null context nothing runs and no status is published.
        if (context != null) {
            try {
                val pb = ProcessBuilder(*command)
                // Merges stderr into stdout so "iperf3: error" lines reach parseIperfData.
                pb.redirectErrorStream(true)
                process = pb.start()
                val isr = InputStreamReader(process?.inputStream)
                val rd = BufferedReader(isr)
                try {
                    var inputLine: String?
                    val endTime = System.currentTimeMillis() + (iperfDuration - 2) * 1000
                    // Blocks until the process closes its output; every line is parsed on this
                    // worker thread, in order.
                    while (rd.readLine().also { inputLine = it } != null) {
                        parseIperfData(inputLine!!)
                    }
                    if (System.currentTimeMillis() > endTime) println("smooth")
                    val outofOrderResult =  matchPattern("result", "sec (.*) datagrams")
                    println("finally iperf")
                    // The fallback holds "-1" for each field: two for TCP and four for UDP,
                    // matching the group counts of the summary patterns.
                    var finallResult: Array<String?> = outofOrderResult ?: (if(isTCPTest) arrayOf("-1", "-1") else arrayOf("-1", "-1", "-1", "-1"))
                    // A parsed summary row has already reported this pass.
                    if (!isFResult) {
                        // Only reached when no summary row set isFResult, so completion is
                        // reported once, with placeholder values.
                        this.endTime = System.currentTimeMillis()
                        listener.iperfFinalResult(isDownloadTest, isTCPTest, finallResult, IPERF_COMPLETED, this.startTime, this.endTime)
                        publishFinalResult(true, IPERF_COMPLETED)
                    }
                    println("finally iperf1")

                } catch (e: InterruptedException) {
                    publishFinalResult(true, "Connection Interrupted")
                } catch (e: IOException) {
                    // Destroying the process from parseIperfData or cancelIperfTest closes the
                    // stream under the read loop; those "Stream closed" errors are not reported.
                    if(!e.message.toString().contains("Stream closed")) {
                        publishFinalResult(true, e.message.toString())
                    }
                } finally {
                    rd.close()
                    isr.close()
                    process?.destroy()
                }
            } catch (e: Exception) {
                // Covers failures to start the process, such as an empty binary path.
                publishFinalResult(true, e.message.toString())
            } finally {
                process?.destroy()
            }
        }
    }

    /**
     * This method resets the iperf port and runs the given iperf command on a background thread
     */
    fun iperfCommandExecution(context: Context, ipAddress: String, cmd: String?): Boolean {
        // writeToFile has an empty body, so this call has no effect.
        writeToFile(cmd.toString())

        // The thread is held in the companion object, so only one run can be active per process;
        // if one is alive it is interrupted and this call returns false without starting a new
        // one.
        if (iPerfExecutionThread != null) {
            if (iPerfExecutionThread!!.isAlive) {
                iPerfExecutionThread!!.interrupt()
                return false
            }
        }
        // Clears the parse flags before the worker starts, so the new pass begins in the
        // not-connected state.
        resetFlag()
        iPerfExecutionThread = Thread {
            // The reset request completes or fails before iperf launches, because both run in
            // sequence on the same thread.
            httpconnection()
            runIPerf(context, convertUserInputToIperfCmd(context, ipAddress, cmd))
        }
        iPerfExecutionThread!!.start()
        return true
    }

    /**
     * Parses an iperf output line without checking for error lines
     */
    private fun parseIperfDataNew(iperFinaldata: String) {
        var iperFinaldata1 = iperFinaldata
        var iperFinaldata2 = iperFinaldata
        if (!isConnected) {
            if (iperFinaldata1!!.contains("Reverse mode")) {
                isDownloadTest = true
            } else if (iperFinaldata1!!.contains("connected")) {
                isConnected = true
                publishFinalResult(false, "Connected")
            }
        } else if (!isDataTransferStarted)
            isDataTransferStarted = true
        else {


            if (!isTCPTest) {
                if (!isDownloadTest && !iperFinaldata1!!.contains("receiver")) {
                    isFResult = true
                    parseIperfUDPDataResult(iperFinaldata1, isDownloadTest)
                } else if (isDownloadTest && !iperFinaldata1!!.contains("sender")) {
                    isFResult = true
                    parseIperfUDPDataResult(iperFinaldata1, isDownloadTest)
                }

            } else if (!isDownloadTest && !iperFinaldata2!!.contains("receiver")) {
                isFResult = true
                parseIperfTCPDataResult(iperFinaldata2, isDownloadTest)
            } else if (isDownloadTest && !iperFinaldata1!!.contains("sender")) {
                isFResult = true
                parseIperfTCPDataResult(iperFinaldata1, isDownloadTest)
            }


        }

    }

    /**
     * This method parses the iperf data output lines and reports the details to the listener.
     */
    private fun parseIperfData(iperFinaldata: String) {
        try {
            // An error line seen before any summary row ends the pass: the line is offered to the
            // interval parser, the text after the last "iperf3: " is published as final, and the
            // process is killed. Example: "iperf3: error - unable to connect" publishes "error -
            // unable to connect", which contains "rror" and so also triggers a final result.
            if (iperFinaldata.contains("iperf3: error")) {
                if (!isFResult) {
                    parseIperfUDPAndTCPData(iperFinaldata, isDownloadTest)
                    publishFinalResult(true, iperFinaldata.substringAfterLast("iperf3: "))
                    if(process!=null) {
                        process!!.destroy()
                    }
                    return
                }

            } else if (iperFinaldata.contains("order")) {
                if (!isFResult) {
                    parseIperfUDPAndTCPData(iperFinaldata, isDownloadTest)
                    if(iperFinaldata.contains("iperf3"))
                        publishFinalResult(true, iperFinaldata.substringAfterLast("iperf3: "))
                    else
                        publishFinalResult(true, iperFinaldata)
                    if(process!=null) {
                        process!!.destroy()
                    }
                    return
                }

            }
            // Before connection, "Reverse mode" marks a download and a line containing "connected"
            // flips to the connected state and publishes "Connected".
            if (!isConnected) {

                if (iperFinaldata.contains("Reverse mode")) {
                    isDownloadTest = true
                } else if (iperFinaldata.contains("connected")) {
                    isConnected = true
                    publishFinalResult(false, "Connected")
                }
            } else if (!isDataTransferStarted)
                isDataTransferStarted = true
            else {

                // The next line containing "Transfer" switches to summary mode; from then on no
                // per-second data is reported.
                if (iperFinaldata.contains("Transfer")) {
                    isPrintResult = true
                }
                if (!isPrintResult) {

                    // Separator rows made of "- - -" are skipped in per-second mode.
                    if (!iperFinaldata.contains("- - -"))
                        parseIperfUDPAndTCPData(iperFinaldata, isDownloadTest)

                } else if (!isTCPTest) {
                    // In summary mode a download keeps rows without "sender" and an upload keeps
                    // rows without "receiver". Each kept row sets isFResult, but the result
                    // parsers report only rows that contain the matching word, so a download TCP
                    // run reports its "receiver" row.
                    if (!isDownloadTest && !iperFinaldata!!.contains("receiver")) {
                        isFResult = true
                        parseIperfUDPDataResult(iperFinaldata, isDownloadTest)
                    } else if (isDownloadTest && !iperFinaldata!!.contains("sender")) {
                        isFResult = true
                        parseIperfUDPDataResult(iperFinaldata, isDownloadTest)
                    }

                } else if (!isDownloadTest && !iperFinaldata!!.contains("receiver")) {
                    isFResult = true
                    parseIperfTCPDataResult(iperFinaldata, isDownloadTest)
                } else if (isDownloadTest && !iperFinaldata!!.contains("sender")) {
                    isFResult = true
                    parseIperfTCPDataResult(iperFinaldata, isDownloadTest)
                }
            }


        } catch (e: Exception) {
        }

    }

    /**
     * This method is used to give callback for finish all the process
     */
    @Synchronized
    private fun publishFinalResult(publishResult: Boolean, iperfStatus: String) {
        // Placeholder values sent whenever no parsed result is available.
        val finallResult: Array<String?> = arrayOf("-1", "-1", "-1", "-1")
        try {
            // After an abort, a final result is sent only for terminal calls; the Aborted status
            // is sent in both cases.
            if (isIperTestAborted) {
                if (publishResult) {
                    endTime = System.currentTimeMillis()
                    listener.iperfFinalResult(isDownloadTest, isTCPTest, finallResult, IPERF_ABORT, startTime, endTime)
                }
                listener.iperfTestStatus(publishResult, IPERF_ABORT, isDownloadTest, null)
            } else if (hasUploadTest && publishResult && !isDownloadCompleted) {
                //iperf upload and download functionality
                listener.iperfTestStatus(false, iperfStatus, isDownloadTest, finallResult)
                if (publishResult && iperfStatus.contains("rror")) {
                    endTime = System.currentTimeMillis()
                    listener.iperfFinalResult(isDownloadTest, isTCPTest, finallResult, iperfStatus, startTime, endTime)
                }
                isDownloadCompleted = true
                listener.iperfTestStatus(false, IPERF_WAITING, false, finallResult)
                handler!!.sendEmptyMessageDelayed(START_THE_IPERF_TEST, gapBetweenUpload.toLong())
            } else {
                // Single-pass tests and the upload pass: statuses containing "rror", which matches
                // both "error" and "Error", also produce a final result before the status is
                // forwarded.
                if (publishResult && iperfStatus.contains("rror")) {
                    endTime = System.currentTimeMillis()
                    listener.iperfFinalResult(isDownloadTest, isTCPTest, finallResult, iperfStatus, startTime, endTime)
                }
                listener.iperfTestStatus(publishResult, iperfStatus, isDownloadTest, finallResult)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * This method is used to give details to the final result part while iperf tcp test completes.
     */
    private fun parseIperfTCPDataResult(data: String, isDownloadTest: Boolean) {
        try {
            if (data.contains("receiver")) {
                // Groups are the text between "sec " and "ytes" and the text before "/sec".
                // Example: "0.00-10.00 sec 112 MBytes 94.0 Mbits/sec receiver" gives roughly "112
                // M" and "94.0 Mbits", each with its surrounding spaces.
                val finallResult: Array<String?> = matchPattern(data, "sec (.*)ytes (.*)/sec")
                        ?: arrayOf("-1", "-1")
                endTime = System.currentTimeMillis()
                listener.iperfFinalResult(isDownloadTest, true, finallResult, IPERF_COMPLETED, this.startTime, endTime)
                publishFinalResult(true, IPERF_COMPLETED)
            }
            if (data.contains("sender")) {
                val finallResult: Array<String?> = matchPattern(data, "sec (.*)ytes (.*)/sec")
                        ?: arrayOf("-1", "-1")
                endTime = System.currentTimeMillis()
                listener.iperfFinalResult(isDownloadTest, true, finallResult, IPERF_COMPLETED, this.startTime, endTime)
                publishFinalResult(true, IPERF_COMPLETED)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * This method is used to give details to the final result part while iperf udp test completes.
     */
    private fun parseIperfUDPDataResult(data: String, isDownloadTest: Boolean) {
        try {
            // Out-of-order rows are sent to iperfErrorOutOfOrder with the text between "sec " and
            // " datagrams", or null when that text does not match; no final result is published
            // for them.
            if (data.contains("out-of-order")) {
                val result = matchPattern(data, "sec (.*) datagrams")
                listener.iperfErrorOutOfOrder(result)
            } else if (data.contains("receiver")) {
                // Four groups: transfer prefix, bitrate prefix, jitter before " ms" and the loss
                // columns before "receiver"; if there is no match, four "-1" values are used.
                val finallResult: Array<String?> = matchPattern(data, "sec (.*)ytes (.*)/sec (.*) ms (.*) receiver")
                        ?: arrayOf("-1", "-1", "-1", "-1")
                endTime = System.currentTimeMillis()
                listener.iperfFinalResult(isDownloadTest, false, finallResult, IPERF_COMPLETED, this.startTime, endTime)
                publishFinalResult(true, IPERF_COMPLETED)
            } else if (data.contains("sender")) {
                val finallResult: Array<String?> = matchPattern(data, "sec (.*)ytes (.*)/sec (.*) ms (.*) sender")
                        ?: arrayOf("-1", "-1", "-1", "-1")
                endTime = System.currentTimeMillis()
                listener.iperfFinalResult(isDownloadTest, false, finallResult, IPERF_COMPLETED, this.startTime, endTime)
                publishFinalResult(true, IPERF_COMPLETED)
            }
        } catch (e: Exception) {
        }
    }


    /**
     * This method is used to report the every second data of the iperf test.
     */
    private fun parseIperfUDPAndTCPData(iperfcmdstatus: String, isDownloadTest: Boolean) {
        // Reports one interval to the listener, then publishes In Progress without ending the
        // pass; when an abort has been requested it publishes Aborted instead.
        val iperUDPData = parseIperfUDPAndTCPData(iperfcmdstatus)
        if (!isIperTestAborted) {

            // If either field is still "NS", zero values are reported for that interval.
            if (iperUDPData.transferData != "NS" && iperUDPData.bitRate != "NS") {

                if (isTCPTest) {
                    listener.iperfEverySecData(System.currentTimeMillis(), isDownloadTest, iperUDPData.transferData, iperUDPData.bitRate)
                } else {
                    listener.iperfUDPEverySecData(System.currentTimeMillis(), isDownloadTest,
                            iperUDPData.transferData, iperUDPData.bitRate, iperUDPData.jitter, iperUDPData.getDG())
                }
            } else {
                if (isTCPTest) {

                    listener.iperfEverySecData(System.currentTimeMillis(), isDownloadTest, "0 MB", "0 Mbps")
                } else {

                    listener.iperfUDPEverySecData(System.currentTimeMillis(), isDownloadTest, "0 MB", "0 Mbps", "0", "0")

                }
            }
            publishFinalResult(false, IPERF_IN_PROGRESS)
        } else {
            publishFinalResult(true, IPERF_ABORT)
        }

    }

    /**
     * This method is used to parse iperf udp and TCP data
     */
    private fun parseIperfUDPAndTCPData(data: String): IperfUDPTestDao {
        // Fills transfer and bitrate from the first two regex groups; the loop index i reads group
        // i+1.
        val iperUDPData = IperfUDPTestDao()
        val p: Pattern
        val m: Matcher
        if (isTCPTest) {
            p = Pattern.compile("sec (.*)ytes (.*)/sec")
            m = p.matcher(data)
            try {
                if (m.find()) {
                    val start = 1 // starting point to get requested output
                    val end = m.groupCount()
                    for (i in start - 1 until end) {
                        val b = m.group(i + 1)
                        when (i) {
                            0 -> iperUDPData.transferData = b
                            1 -> iperUDPData.bitRate = b
                        }
                    }
                }
            } catch (e: Exception) {
            }

        } else {
            // UDP download rows also carry jitter. The datagram field is all text after the first
            // "ms"; a row without "ms" throws on mm[1], and the catch drops it, leaving any fields
            // already set.
            if (isDownloadTest) {
                p = Pattern.compile("sec (.*)ytes (.*)/sec (.*)ms") // regex
                m = p.matcher(data) // get a matcher object
                try {
                    if (m.find()) {
                        val start = 1 // starting point to get requested output
                        val end = m.groupCount()
                        for (i in start - 1 until end) {
                            val b = m.group(i + 1)
                            when (i) {
                                0 -> iperUDPData.transferData = b
                                1 -> iperUDPData.bitRate = b
                                2 -> iperUDPData.setjitter(b)
                            }
                        }
                    }
                    // Example: "... 10.5 Mbits/sec 0.012 ms 0/906 (0%)" gives " 0/906 (0%)" as the
                    // datagram field.
                    val mm = data.split("ms").toTypedArray()
                    val m1 = mm[1]
                    if (m1 != null) iperUDPData.setdg(m1)
                } catch (e: Exception) {
                }

            } else {
                p = Pattern.compile("sec (.*)ytes (.*)/sec") // regex
                m = p.matcher(data) // get a matcher object
                try {
                    if (m.find()) {
                        val start = 1 // starting point to get requested output
                        val end = m.groupCount()
                        for (i in start - 1 until end) {
                            val b = m.group(i + 1)
                            when (i) {
                                0 -> iperUDPData.transferData = b
                                1 -> iperUDPData.bitRate = b
                            }
                        }
                    }
                    // UDP upload rows have no jitter column: the last space-separated token
                    // becomes the datagram count and jitter is set to "0"; for a row ending "906",
                    // "906" is used.
                    val mm = data.trim()
                    val m1 = mm.substring(mm.lastIndexOf(" ") + 1)
                    iperUDPData.setdg(m1)
                    iperUDPData.setjitter("0")

                } catch (e: Exception) {
                }
            }
        }

        return iperUDPData
    }

    /**
     * Currently does nothing with the given message
     */
    fun writeToFile(message: String) {
    }

    /**
     * This method is used to give callback after iperf test abort
     */
    fun cancelIperfTest() {
        try {
            // The flag is set before destroy so that the ending read loop and this publish both
            // take the abort branch.
            isIperTestAborted = true
            if (process != null) {
                process!!.destroy()
            }
            publishFinalResult(true, IPERF_ABORT)
        } catch (e: Exception) {
        }

    }


    override fun run() {
        // Announces waiting for the download pass and starts it after 10 s through the handler.
        listener.iperfTestStatus(false, IPERF_WAITING, true, null)
        handler.sendEmptyMessageDelayed(
            START_THE_IPERF_TEST,
            10000.toLong()
        )
    }

    override fun abort() {
        super.abort()
        // Posts the abort so that cancelIperfTest runs on the handler's looper thread.
        handler.sendEmptyMessage(ABORT_THE_IPERF_TEST)
    }

    private fun startTest() {
        if (mContext != null) {
            try {
                // An abort requested during the start delay publishes Aborted instead of launching
                // iperf.
                if (!isIperTestAborted) {
                    publishFinalResult(false, IPERF_INITIALIZE)
                    iperfCommandExecution(mContext, iperfUrl, iperfCmd)
                } else {
                    publishFinalResult(true, IPERF_ABORT)
                }
            } catch (e: Exception) {
                publishFinalResult(true, IPERF_ERROR)
            }

        }
    }

    /**
     * These flags are in the companion object, so a reset also affects any other instance.
     */
    private fun resetFlag() {
        isConnected = false
        isDataTransferStarted = false
        isPrintResult = false
        isFResult = false
    }


    private inner class IperfTestHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Chooses the pass: after a completed download in a two-pass test, startTime is
                // reset and " -R" is removed so the client sends. Example: "-i 1 -t 10 -R -p 5201"
                // becomes "-i 1 -t 10 -p 5201".
                START_THE_IPERF_TEST -> {
                    if (hasUploadTest && isDownloadCompleted) {
                        startTime = System.currentTimeMillis()
                        iperfCmd = iperfCmd!!.replace(" -R", "")
                        isDownloadTest = false
                    } else {
                        isDownloadTest = true
                    }
                    startTest()
                }
                ABORT_THE_IPERF_TEST -> cancelIperfTest()
            }
        }
    }

    internal class SimpleRunnable : Runnable {
        override fun run() {
            val s = Thread.currentThread().toString() + " has run."
            println(s)
        }

        fun stopPolling() {
        }
    }

    /**
     * Receives all callbacks; they are invoked from the worker thread and from the handler thread.
     */
    interface IperfCallBackListener {
        /**
         * This defines the final result iperf test
         */
        fun iperfFinalResult(isDownload: Boolean, isTCP: Boolean, finalResult: Array<String?>?, testStatus: String?, startTime: Long, endTime: Long)

        /**
         * This defines the result details for every second process
         */
        fun iperfEverySecData(time: Long, isDownload: Boolean, transferData: String?, bitRate: String?)

        /**
         * This defines the result details for every second process for UDP test
         */
        fun iperfUDPEverySecData(time: Long, isDownload: Boolean, transferData: String?, bitRate: String?, jitter: String?, outofOrder: String)

        /**
         * This gives the error details for out of order
         */
        fun iperfErrorOutOfOrder(finalResult: Array<String?>?)

        /**
         * This gives the status of the test
         */
        fun iperfTestStatus(status: Boolean, statusMessage: String, isDownloadMode: Boolean, finalResult: Array<String?>?)
    }

    /**
     * Flags and the execution thread here are shared by every instance in the process.
     */
    companion object {
        private const val TAG = "IperfService"
        private var iPerfExecutionThread: Thread? = null

        /**
         * Delay in ms between the end of the download pass and the start of the upload pass.
         */
        private const val gapBetweenUpload = 10000
        private const val START_THE_IPERF_TEST = 1
        private const val ABORT_THE_IPERF_TEST = 2

        private var isTCPTest: Boolean = false
        const val IPERF_WAITING = "Connecting.."
        const val IPERF_INITIALIZE = "Initialize"
        const val IPERF_ABORT = "Aborted"
        const val IPERF_CONNECTED = "Connected"
        const val IPERF_COMPLETED = "OK"
        const val IPERF_IN_PROGRESS = "In Progress"
        const val IPERF_ERROR = "Error"
        private var isDownloadTest = false
        private var isConnected = false
        private var isDataTransferStarted = false
        private var isFResult = false
        private var isPrintResult = false

        /**
         * This method is used to find matching pattern in given input
         */
        private fun matchPattern(data: String, pat: String): Array<String?>? {
            try {
                val p = Pattern.compile(pat)
                val m = p.matcher(data) // get a matcher object
                if (m.find()) {
                    val end = m.groupCount()
                    val ee = arrayOfNulls<String>(end)
                    for (i in 0 until end) {
                        ee[i] = m.group(i + 1)
                    }
                    return ee
                }
            } catch (e: Exception) {
            }

            return null
        }


    }

    /**
     * True until the download pass of a two-pass test is marked complete; it stays true for
     * download-only tests.
     */
    val isDownloadMode: Boolean
        get() = !isDownloadCompleted
}
