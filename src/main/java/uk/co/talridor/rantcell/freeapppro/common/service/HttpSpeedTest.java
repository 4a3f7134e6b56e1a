/*
 * Runs an HTTP download test and then, if an upload size is set, an upload test, each across a
 * fixed number of parallel worker threads, and reports status, progress, throughput and a final
 * result to a listener. run() posts a delayed start message to an inner Handler, which builds a
 * thread pool of HttpTask workers. Each worker opens its own connection, streams data, and posts
 * status, progress, exception and completion messages back to that handler. The handler samples
 * device-wide TrafficStats counters on a timer to derive instantaneous, average and peak rates.
 * Once every worker has completed, it reports the result and may schedule the upload phase.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler.HttpSpeedTestStatus;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * One instance drives both phases, and the handler and the workers share its fields. The one-shot
 * begin flags are set true only in the constructor, so a further test needs a new instance.
 */
class HttpSpeedTest extends AbstractTest {
    // Throughput sampling interval in ms
    private final long UPDATE_DELAY_MS = Utils.samplingInterval;

    // Thread name prefix
    public static final String THREAD_NAME_PREFIX = "HttpSpeedTest_Thread_";

    // Possible message types received by the handler
    private static final int MSG_HTTPDOWNLOADTEST = 0;
    /**
     * The handler's switch falls through from the download case into this one, so both start codes
     * reach onStartTest, which tells them apart by msg.what.
     */
    private static final int MSG_HTTPUPLOADTEST = 1;
    /**
     * For this code, arg1 carries the worker's zero-based index and obj carries the
     * HttpSpeedTestStatus.
     */
    private static final int MSG_STATUS = 2;
    /**
     * Posted by the first worker to start moving data in each phase; it resets the throughput
     * baselines and starts sampling.
     */
    private static final int MSG_BEGIN_TRANSFER = 3;
    /**
     * A self-rescheduling sampling tick; onUpdateThroughput removes pending copies before posting
     * the next one, so only one stays queued.
     */
    private static final int MSG_UPDATE_THROUGHPUT = 4;
    /**
     * Workers post this at the front of the queue, so it stops sampling before any queued tick can
     * run.
     */
    private static final int MSG_FINISH_TRANSFER = 5;
    /**
     * obj is a long[] holding {bytes transferred so far by that worker, expected total size}.
     */
    private static final int MSG_PROGRESS = 6;
    /**
     * Each worker posts one of these from its finally block, and onTestCompleted counts them.
     */
    private static final int MSG_COMPLETED = 7;
    /**
     * obj is the Throwable a worker recorded; the handler keeps only the first one of a phase.
     */
    private static final int MSG_EXCEPTION = 8;
    private static final int MSG_ABORT = 9;

    /**
     * Reported through onHttpResult when a phase ends without an error, or when its error message
     * marks an abort or interrupt.
     */
    public static final String STATUS_SUCCESS = "OK";

    private final GrabWebPage grabpage;

    /**
     * 512 KiB buffer, allocated afresh for each download and each upload call. For example, a
     * 1,000,000-byte upload is written as chunks of 524,288 and 475,712 bytes.
     */
    private final int BUFSIZE = 512 * 1024;

    // Parameters of the test
    private final String mServer;
    /**
     * Used as given for the upload POST; unlike mServer, it gets no scheme prepended.
     */
    private final String mUploadServer;
    /**
     * Number of workers started per phase, and also the number of MSG_COMPLETED messages needed
     * before a phase's result is reported.
     */
    private final int mConnections;
    /**
     * Only used to locate the external cache directory for the log file and the download scratch
     * folder.
     */
    private Context mContext;
    /**
     * Bytes each upload worker writes. When this is not positive, no upload phase is scheduled
     * after the download.
     */
    private final long mUploadFileSize;
    /**
     * Phase time limit in seconds, measured from startDlTime or startUlTime; 0 turns off the stop
     * timer and the reporting cut-off.
     */
    private final long mStopTime;

    // Test listener
    private final HttpSpeedTestListener mListener;

    // Progress handler
    private final HttpProgressHandler mHandler;

    /**
     * Recreated with a count of mConnections each time a phase starts.
     */
    private CountDownLatch mLatch;

    /**
     * Shared by all workers; each download worker assigns it from mServer before opening its
     * connection.
     */
    URL url= null;


    /**
     * Handler() binds to the Looper of the calling thread, so every handler callback below, and
     * the listener calls made from them, run on the thread that constructs this test.
     */
    public HttpSpeedTest(Context context, String url, int connections, long stoptime, long fileSize, String uploadServer,  HttpSpeedTestListener listener) {
        mContext = context;
        Log.d(String.format(Locale.US, "HttpSpeedTest: Server=%s connections=%d", url, connections));
        android.util.Log.d("testinghttp","HttpSpeedTest: "+fileSize);
        mUploadFileSize = fileSize;
        mServer = url;
        mUploadServer = uploadServer;
        mConnections = connections;
        mListener = listener;
        mHandler = new HttpProgressHandler();
        grabpage = new GrabWebPage();
        this.mStopTime = stoptime;
        // Both one-shot flags start true, so the first worker to reach a transfer in each
        // direction posts MSG_BEGIN_TRANSFER.
        notBeginned=true;
        notDlBeginned=true;
    }

    /**
     * Returns at once; the download phase starts on the handler thread 5 seconds later.
     */
    @Override
    public void run() {
        // Post the first start download message
        mHandler.sendEmptyMessageDelayed(MSG_HTTPDOWNLOADTEST, 5000);
    }

    @Override
    public void abort() {
        // Marks the test aborted for isAborted(). The posted MSG_ABORT then shuts the pool down on
        // the handler thread, which interrupts the workers.
        super.abort();
        mHandler.sendEmptyMessage(MSG_ABORT);

    }

    /**
     * Appends a timestamped entry to a log file in the app's external cache directory. It does
     * nothing when that directory is null or not writable, and it prints and swallows
     * IOExceptions. Both workers and the handler call it.
     */
    public void writeToFile(String data) {
        try {
            File root = mContext.getExternalCacheDir();
            if (root != null && root.canWrite()){
                File logFile = new File(root, "RantcellLogs.txt");
                FileWriter logWriter = new FileWriter(logFile,true);
                BufferedWriter out = new BufferedWriter(logWriter);

                Calendar calendar = Calendar.getInstance();
                int month = calendar.get(Calendar.MONTH)+1;
                int year = calendar.get(Calendar.YEAR);
                // Uses a 12-hour clock without zero padding: HOUR 0 is shown as 12 and AM_PM 0 as
                // AM. For example, 00:05:09 becomes "12:5:9 :AM".
                String log = "Logged at"+calendar.get(Calendar.DAY_OF_MONTH)+"/"+month+"/"+year+"- Time :"+(calendar.get(Calendar.HOUR)==0?12:calendar.get(Calendar.HOUR))+":"+calendar.get(Calendar.MINUTE)+":"+calendar.get(Calendar.SECOND)+" :"+(calendar.get(Calendar.AM_PM)==0?"AM":"PM")+"\n"+data+"\n";
                try {
                    out.write(log);
                } finally {
                    // Closing in finally releases the file even when the write throws.
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker threads read and clear these one-shot flags in downloadFile and uploadFile; each
     * phase has its own flag.
     */
    private boolean notDlBeginned, notBeginned;

    /**
     * Time of the last throughput sample. It starts at 0, so the first tick always samples, and
     * later ticks arriving within 1000 ms of it are deferred.
     */
    public long timestamptochecklogging=0;

    /**
     * Set by onStartTest on the handler thread. Workers read it to choose download or upload, and
     * the sampler reads it to choose the Rx or Tx counter.
     */
    private boolean mIsDownloadMode= true;

    /**
     * Per-phase bookkeeping; its fields are touched only from handleMessage and the helpers it
     * calls, all on the handler's thread.
     */
    private class HttpProgressHandler extends Handler {
        private Throwable mThrowable;
        private int mFinishedThreads;
        /**
         * -1 means the download size has not yet been reported; the first download progress
         * message fills it in.
         */
        private long mDownloadFileSize;

        private ExecutorService mExecutor;

        /**
         * Sampling baselines: mPrevBytes holds the raw TrafficStats counter at the previous
         * sample, and mTotalBytes holds the bytes accumulated since MSG_BEGIN_TRANSFER.
         */
        private long mStartTime;
        private long mPrevTime;
        private long mPrevBytes;
        private long mTotalBytes;

        private long mPeakBps;

        @Override
        public void handleMessage(Message msg) {
            Log.d("HttpProgressHandler: handleMessage: " + msg);
            switch (msg.what) {
                case MSG_UPDATE_THROUGHPUT:

                    // Milliseconds since the last sample was taken.
                    long timetocheck = System .currentTimeMillis() - timestamptochecklogging ;

                    // A tick that comes within 1000 ms of the previous sample is pushed back 1000
                    // ms instead of sampling. For example, with a sample at 10,000 and a tick at
                    // 10,400, the difference is 400, so the next try is at 11,400.
                    if (timetocheck >=1000)
                    onUpdateThroughput();
                    else {
                        sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, 1000);
                    }
                    break;
                case MSG_HTTPDOWNLOADTEST:
                    // Intentional fall-through into the upload case. Only the download start
                    // resets the size marker to -1, so the first MSG_PROGRESS reports the size.
                    mDownloadFileSize = -1;
                case MSG_HTTPUPLOADTEST:
                    onStartTest(msg.what == MSG_HTTPDOWNLOADTEST);

                    break;
                case MSG_BEGIN_TRANSFER:
                    onBeginTransfer();
                    break;
                case MSG_FINISH_TRANSFER:
                    // Sampling stops first so no tick runs after the transfer is declared
                    // finished; shutdownNow then interrupts any workers still running.
                    removeMessages(MSG_UPDATE_THROUGHPUT);

                    // Stop the worker threads
                    try
                    {
                        if(!(mExecutor == null))
                            mExecutor.shutdownNow();


                    }
                    catch (Exception ex){}

                    try
                    {

                        if(!(mExecutor == null))
                            mExecutor.shutdownNow();

                    }
                    catch (Exception ex){}
                    break;
                case MSG_ABORT:
                    // Public static flag; onStartTest puts it back to 0 at the next phase start.
                    globalabort = 1;
                    onAbort();
                    break;
                case MSG_STATUS:
                    onStatusChanged(msg.arg1, (ProgressHandler.HttpSpeedTestStatus) msg.obj);
                    break;
                case MSG_PROGRESS:
                    onProgress(msg);
                    break;
                case MSG_COMPLETED:
                    onTestCompleted();
                    break;
                case MSG_EXCEPTION:
                    onException(msg);
                    break;
                default:
                    Log.e("Unknown message type: " + msg.what);
                    break;
            }
        }

        /**
         * Interrupts the workers through shutdownNow. Before any phase has started, the executor
         * is null and this only logs.
         */
        private void onAbort() {
            try {
                if (!(mExecutor==null)){
                    android.util.Log.d("aborthttp","executor is not null");
                    mExecutor.shutdownNow();
                }else {
                    android.util.Log.d("aborthttp","executor is null");
                }
            } catch (Exception e) {}

        }




        /**
         * Resets the per-phase counters, records the phase start time used by the stop timer and
         * the reporting cut-off, and then starts mConnections workers on a fresh fixed pool. A new
         * NamedThreadFactory restarts thread numbering at 1, so worker indexes run from 0 to
         * mConnections-1 in each phase.
         */
        private void onStartTest(boolean isDwnl) {
            mIsDownloadMode = isDwnl;

            mFinishedThreads = 0;
            mThrowable = null;

            mPeakBps = 0;
            mLatch = new CountDownLatch(mConnections);
            globalme = 0;
            globalabort = 0;
            // The start time is recorded before the workers are submitted, so the time limit
            // counts setup and connection time as well.
            if(mIsDownloadMode)
                startDlTime = System.currentTimeMillis();

            else
                startUlTime = System.currentTimeMillis();

            mExecutor = Executors.newFixedThreadPool(mConnections, new NamedThreadFactory());
            for (int i = 0; i < mConnections; i++)
                mExecutor.execute(new HttpTask());




        }

        /**
         * Keeps only the first error of the phase; onTestCompleted builds the result from it.
         */
        private void onException(Message msg) {
            if (mThrowable == null) {
                mThrowable = (Throwable) msg.obj;
            }
        }

        private void onStatusChanged(int threadNumber, HttpSpeedTestStatus status) {
            Log.i("Progress: thread=" + threadNumber + "; status=" + status.toString());

            android.util.Log.d("httptest", "onStatusChanged: "+getIsDownloadMode());

            mListener.onHttpStatus(threadNumber, status,getIsDownloadMode());
        }

        /**
         * In download mode, the first progress message to arrive supplies the total size, reported
         * once. For example, progress {524288, 10485760} reports a download size of 10,485,760.
         */
        private void onProgress(Message msg) {

            final long[] progress = (long[]) msg.obj;



            if (mIsDownloadMode && (mDownloadFileSize == -1)) {
                // This message arrive the first time
                mDownloadFileSize = progress[1];
                mListener.onHttpDownloadSize(mDownloadFileSize);
            }


            android.util.Log.d("httptest", "onStatusChanged: "+getIsDownloadMode());

            mListener.onHttpProgress(msg.arg1, progress[0], progress[1],getIsDownloadMode());

        }

        private void onTestCompleted() {
            Log.d("MSG_COMPLETED");
            // Only the last worker's MSG_COMPLETED produces a result; earlier completions just
            // bump the counter and return. onStartTest resets the counter to zero for the next
            // phase.
            if (++mFinishedThreads != mConnections) return;

            // Abort takes precedence over any error. A null message falls back to toString().
            // "Abort requested" and "thread interrupted" count as success, and any other message
            // becomes the result as is; for example, a stop-timer InterruptedException("OK")
            // yields "OK".
            String result;
            if (isAborted())
                result = "ABORTED";
            else if (mThrowable != null) {
                if(mThrowable.getMessage()==null)
                {
                    result =  mThrowable.toString();


                }
                else
                {
                    if (mThrowable.getMessage().equals("Abort requested") || mThrowable.getMessage().equals("thread interrupted"))
                    {

                        result = STATUS_SUCCESS;
                    }
                    else
                        result = mThrowable.getMessage();
                }

            }
            else
                result = STATUS_SUCCESS;

                // Every worker has already posted completion at this point; shutdown only releases
                // the pool.
                mExecutor.shutdown();
            try {
                // This sleeps on the handler thread, so no other message for this handler is
                // processed during these 5 seconds.
                Thread.sleep(5000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            Log.e("HTTP STATUS----"+result);

            mListener.onHttpResult(result,mIsDownloadMode);

            // check weather download or upload

            if (mIsDownloadMode && (mUploadFileSize > 0)) {

                // The upload is scheduled only after a download phase, when an upload size is set
                // and the test was not aborted, with another 5-second delay.
                if (isAborted()) return;

                // Start upload test
                sendEmptyMessageDelayed(MSG_HTTPUPLOADTEST, 5000);
            }



        }


        /**
         * Takes its baseline from the device-wide TrafficStats totals, which count all apps and
         * interfaces, so measured throughput includes any other traffic. It then reports a zero
         * sample and schedules the first tick.
         */
        private void onBeginTransfer() {
            mTotalBytes = 0;
            mPrevTime = mStartTime = System.currentTimeMillis();


            if(mIsDownloadMode)
                mPrevBytes = TrafficStats.getTotalRxBytes();
            else
                mPrevBytes = TrafficStats.getTotalTxBytes();

            // UNSUPPORTED is -1 per the TrafficStats API; sampling still goes ahead, only the log
            // differs.
            if (mPrevBytes == TrafficStats.UNSUPPORTED)
                Log.w("TrafficStats API is unsupported on this device!");
            else
                Log.d("Begin " + (mIsDownloadMode ? "download" : "upload") + ": Stats at start: " + mPrevBytes);
            mListener.onHttpThroughput(mPrevTime, 0, 0, 0, 0,mIsDownloadMode);
            sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, UPDATE_DELAY_MS);
        }

        private void onUpdateThroughput() {

            long currentBytes;

            if(mIsDownloadMode)
                currentBytes = TrafficStats.getTotalRxBytes();
            else
                currentBytes = TrafficStats.getTotalTxBytes();

            int i = 0;
            // TrafficStats counters are expected to only grow. A smaller reading is re-read once;
            // if it is still smaller, the counter is treated as reset, so bytesDiff is never
            // negative. The retry logs to a file.
            if(currentBytes < mPrevBytes)
            {

                // The counter is read a second time after this log entry; if it is still below the
                // baseline, the baseline is lowered to it, so this interval counts as zero bytes.
                writeToFile("Issue with current bytes " +currentBytes + "and previous bytes" + mPrevBytes + "So trying second time to fetch values " + i);

                //fetch values again

                if(mIsDownloadMode)
                    currentBytes = TrafficStats.getTotalRxBytes();
                else
                    currentBytes = TrafficStats.getTotalTxBytes();

                i++;
                if (currentBytes < mPrevBytes)
                    mPrevBytes = currentBytes;
            }


            final long timestamp = System.currentTimeMillis();

            // Both time differences are in milliseconds, so rates come out in bytes per second.
            // Example: previous 1,000,000 bytes at 10,000 ms and current 3,500,000 at 11,000 ms
            // give bytesDiff 2,500,000, nsecsDiff 1000 and bps 2,500,000.
            final long bytesDiff = currentBytes - mPrevBytes;
            final long nsecsDiff = timestamp - mPrevTime;

            final long bps;
            // Guards against division by zero when two samples share a millisecond.
            if (timestamp != mPrevTime)
                bps = (bytesDiff * 1000) / nsecsDiff;
            else
                bps = 0;

            mTotalBytes += bytesDiff;

            final long totalNsecs = timestamp - mStartTime;

            final long avgBps;
            // Average over the whole transfer: for example, 5,000,000 bytes in 2,000 ms since
            // begin gives 2,500,000 bytes per second.
            if (timestamp != mStartTime)
                avgBps = (mTotalBytes * 1000) / totalNsecs;
            else
                avgBps = 0;

            if (mPeakBps < bps) mPeakBps = bps;

            Log.d("HttpSpeedTest: onHttpThroughput: timestamp: "+timestamp+"mIsDownload: "+mIsDownloadMode);

            // With a time limit, samples after start + mStopTime*1000 are still computed but no
            // longer reported. For example, a 10 s limit with a start at 50,000 reports only up to
            // 60,000 ms, while the baselines keep advancing.
            if (mStopTime != 0)
            {
                if(mIsDownloadMode)
                {
                    if (System.currentTimeMillis() <= (startDlTime + mStopTime * 1000)) {

                        mListener.onHttpThroughput(timestamp, bytesDiff, bps, avgBps, mPeakBps, mIsDownloadMode);

                    }
                }
                else
                {
                    if (System.currentTimeMillis() <= (startUlTime + mStopTime * 1000)) {

                        mListener.onHttpThroughput(timestamp, bytesDiff, bps, avgBps, mPeakBps,mIsDownloadMode);

                    }
                }
            }

            else
            {
                mListener.onHttpThroughput(timestamp, bytesDiff, bps, avgBps, mPeakBps,mIsDownloadMode);

            }

            // The baselines advance whether or not the sample was reported, so the next interval
            // covers only the time since now.
            mPrevTime = timestamp;
            mPrevBytes = currentBytes;


            removeMessages(MSG_UPDATE_THROUGHPUT);
           timestamptochecklogging = timestamp;
            sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, UPDATE_DELAY_MS);
        }

    }


    /**
     * One worker per connection, run on a pool thread; it performs one transfer and reports
     * everything through mHandler. It always ends by posting MSG_COMPLETED, which the handler
     * counts.
     */
    private class HttpTask implements Runnable {
        private String mThreadName;
        private int mThreadNumber;
        private Throwable mThrowable;
        private long mLastProgressTime;

        HttpURLConnection _conn = null;

        /**
         * Built when the task is constructed in onStartTest, so it binds to the handler thread's
         * Looper rather than to the pool thread, and refre runs there.
         */
        Handler refrehandler = new Handler();

        // Checks the stop timer once per second while the transfer runs
        Runnable refre = new Runnable() {
            @Override
            public void run() {
                // Reposts itself before checking, so the check repeats every second until
                // checkTimer or the worker's finally block removes it.
                refrehandler.postDelayed(refre, 1000);
                try {
                    checkTimer(mIsDownloadMode);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };


        @Override
        public void run() {
            final String name = Thread.currentThread().getName();
            mThreadName = name;
            // The thread number comes from the name given by NamedThreadFactory:
            // "HttpSpeedTest_Thread_3" gives index 2.
            mThreadNumber = Integer.parseInt(name.substring(THREAD_NAME_PREFIX.length())) - 1;

            mThrowable = null;
            mLastProgressTime = 0;

            String tempServer = mServer;
            if(!(tempServer.startsWith("http://") || tempServer.startsWith("https://"))) {
                tempServer = "https://" + mServer;
            }

            try {
                url = new URL(tempServer);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                if(getIsDownloadMode()) {


                    try {
                        _conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        // Requesting identity encoding keeps the body uncompressed, so bytes read
                        // and Content-Length refer to the same data.
                        _conn.setRequestProperty("Accept-Encoding", "identity");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    _conn.setConnectTimeout(10000); //10sec for connect timeout
                    _conn.setReadTimeout(10*1000); //10sec
                    // The per-second stop check is scheduled only when a time limit is set; the
                    // read loop also checks the limit after every read.
                    if(mStopTime != 0)
                        refrehandler.postDelayed(refre, 1000);
                    checkCancelAndSendStatus(HttpSpeedTestStatus.CONNECT);

                    try {
                        // The request is sent here; any status other than 200 is turned into an
                        // exception below.
                        int responseCode = _conn.getResponseCode();

                        // always check HTTP response code first
                        if (responseCode == HttpURLConnection.HTTP_OK) {

                            checkCancelAndSendStatus(HttpSpeedTestStatus.LOGIN);



                            try {
                                checkCancelAndSendStatus(HttpSpeedTestStatus.PASV);

                                checkCancelAndSendStatus(HttpSpeedTestStatus.BINARY);

                                transferFile(_conn);


                            } catch (Exception e) {
                                writeToFile("HTTP" + e.getMessage());


                                // A "Socket closed" failure, as when the stop timer disconnects
                                // mid-read, is recorded as an exception with message "OK", so the
                                // result reads as success.
                                if("Socket closed".equals(e.getMessage())) {
                                    handleThrowable(new Exception("OK"));
                                }
                                else
                                    handleThrowable(e);
                            } finally {
                                // LOGOUT is reported only when the worker was neither interrupted
                                // nor failed.
                                if (!isCancelled())
                                    mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.LOGOUT).sendToTarget();
                            }
                        } else {
                            throw new RuntimeException("Connect failed: " + responseCode);
                        }

                    } catch (Exception e) {
                        writeToFile("HTTP" + e.getMessage());

                        if("Socket closed".equals(e.getMessage()))
                            handleThrowable(new Exception("OK"));
                        else
                            handleThrowable(e);

                    } finally {

                        // DONE is reported here, then the connection is closed and the repeating
                        // stop check is removed.
                        if (!isCancelled()) {
                            mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.DONE).sendToTarget();
                        }
                        _conn.disconnect();
                        if(refrehandler != null) {
                            refrehandler.removeCallbacks(refre);

                        }
                    }
                }
                else
                {

                    // The upload URL is taken as is; a malformed value throws here and is handled
                    // by the outer catch.
                    URL uploadUrl = new URL(mUploadServer);

                    try {
                        _conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(uploadUrl.openConnection());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        _conn.setConnectTimeout(10000); //10sec for connect timeout
                        _conn.setReadTimeout(10000); //10sec for socket timeout
                        if(mStopTime != 0)
                            refrehandler.postDelayed(refre, 1000);
                       checkCancelAndSendStatus(HttpSpeedTestStatus.CONNECT);

                        // In upload mode, transferFile performs the POST and writes the data
                        // itself.
                        transferFile(_conn);


                    } catch (Exception e) {
                        writeToFile("HTTP" + e.getMessage());

                        if("Socket closed".equals(e.getMessage()))
                            handleThrowable(new Exception("OK"));
                        else
                            handleThrowable(e);
                    }
                    finally
                    {
                       if(!(isCancelled())) {


                           // An upload worker reports LOGOUT and then DONE together once it ends
                           // without being cancelled.
                           mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.LOGOUT).sendToTarget();
                           mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.DONE).sendToTarget();
                       }
                       if (_conn != null)
                           _conn.disconnect();
                    }
                }

            } catch (Exception e) {
                writeToFile("HTTP" + e.getMessage());

                if("Socket closed".equals(e.getMessage()))
                  handleThrowable(new Exception("OK"));
                else
                    handleThrowable(e);
            }
            finally {
                // Signal to the listener that this thread completed the test
                mHandler.sendEmptyMessage(MSG_COMPLETED);
            }
        }

        /**
         * File.length() returns 0 when the file does not exist, so a missing file reports size 0.
         */
        private long getFileSize(String filename) throws Exception {
            checkCancelAndSendStatus(HttpSpeedTestStatus.FILESIZE);
            long size = new File(filename).length();
            Log.i("File size = " + size);
            return size;
        }

        /**
         * Reports FILESTREAM before opening the body; a non-200 status, or no stream, throws an
         * exception carrying the server's response message.
         */
        private InputStream retrieveFileStream(HttpURLConnection  _conn1) throws Exception {
            checkCancelAndSendStatus(HttpSpeedTestStatus.FILESTREAM);
            InputStream response = _conn1.getInputStream();

            int responseCode = _conn1.getResponseCode();

            if (response != null && responseCode == HttpURLConnection.HTTP_OK) {
                return response;
            } else {
                throw new Exception(_conn1.getResponseMessage());
            }
        }


        /**
         * Configures a POST with 1024-byte chunked streaming, so no Content-Length is needed and
         * the body is not buffered whole. It writes the entire upload before reading the status,
         * and any status other than 200 throws.
         */
        private OutputStream storeFileStream(HttpURLConnection conn) throws Exception {
            OutputStream output;

            byte[] dataUploaded = new byte[BUFSIZE];

            // These settings must be made before getOutputStream connects.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "multipart/form-data");
            conn.setChunkedStreamingMode(1024);
            conn.setConnectTimeout(10000); //10sec for connect timeout
            conn.setReadTimeout(10000); //10sec for socket timeout

            checkCancelAndSendStatus(HttpSpeedTestStatus.FILESTREAM);
            output = conn.getOutputStream();
            uploadFile(output,mUploadFileSize,dataUploaded);
            int responseCode = conn.getResponseCode();
            if (output != null && (responseCode == HttpURLConnection.HTTP_OK)) {
                android.util.Log.d("testing","storeFileStream: "+responseCode);
                return output;

            } else {
                throw new Exception(conn.getResponseMessage());
            }
        }


        private void transferFile(HttpURLConnection  _conn) throws Exception{

            if(mIsDownloadMode) {
                // In download mode, the headers determine a scratch file name and the expected
                // size, then the body is read and discarded through downloadFile; in upload mode,
                // everything happens in storeFileStream.
                String disposition = _conn.getHeaderField("Content-Disposition");
                String contentType = _conn.getContentType();
                int contentLength = _conn.getContentLength();

                File root = mContext.getExternalCacheDir();
                File dir = null;
                dir = new File(root.getAbsolutePath() + "/mnt/sdcard/RantCell");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String fileName = "";

                if (disposition != null) {
                    // extracts file name from header field
                    int index = disposition.indexOf("filename=");
                    // For a header like attachment; filename="data.bin", index+10 skips
                    // 'filename=' and the opening quote, and length-1 drops the closing quote,
                    // giving data.bin. A match at index 0 is not used.
                    if (index > 0) {
                        fileName = disposition.substring(index + 10,
                                disposition.length() - 1);
                    }
                } else {
                    // extracts file name from URL
                    fileName = mServer.substring(mServer.lastIndexOf("/") + 1);

                }

                System.out.println("Content-Type = " + contentType);
                System.out.println("Content-Disposition = " + disposition);
                System.out.println("Content-Length = " + contentLength);
                System.out.println("fileName = " + fileName);



                String saveFilePath = dir + File.separator + fileName;

                byte[] dataDownloaded = new byte[BUFSIZE];

                File saveFile = new File(saveFilePath);
                // Names that resolve outside the scratch directory, such as ones containing "../",
                // are rejected with an IOException.
                if (!saveFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + fileName);
                }

                // Creates or truncates an empty file; downloadFile reads into a buffer only and
                // writes nothing to disk.
                FileOutputStream outputStream = new FileOutputStream(saveFile);
                outputStream.close();

                long fileSize;
                // Without a Content-Length, the size is found by fetching the resource through
                // GrabWebPage.getFile into the scratch directory and summing the sizes of the
                // files there.
                if (contentLength != -1)
                    fileSize = contentLength;
                else {
                    checkCancelAndSendStatus(HttpSpeedTestStatus.FILESTREAM);
                    final String fileurl = dir + File.separator + mServer;
                    GrabWebPage.getFile(mServer, fileurl);
                    checkCancelAndSendStatus(HttpSpeedTestStatus.FILESIZE);
                    fileSize = getDirSize(dir);
                }

                checkCancelAndSendStatus(HttpSpeedTestStatus.DELETE);

                InputStream response = retrieveFileStream(_conn);
                downloadFile(response, dataDownloaded, fileSize);

                // The scratch directory is removed recursively once the body has been read.
                delete(dir);

                response.close();


            }
            else
            {
                // storeFileStream has already written the whole upload and checked the status, so
                // only closing remains.
                OutputStream output = storeFileStream(_conn);
                output.close();

            }

            checkCancelAndSendStatus(HttpSpeedTestStatus.CLOSE);


        }


        /**
         * Depth-first, so each directory's contents go before the directory itself; failures to
         * delete are ignored.
         */
        private void delete(File f)  {
            if (f.isDirectory()) {
                for (File c : f.listFiles()) {
                    delete(c);
                }
            }
            f.delete();



        }

        /**
         * Recursive sum of the lengths of every file under the directory.
         */
        private long getDirSize(File directory) {
            long size = 0;
            for (File file : directory.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                } else
                    size += getDirSize(file);
            }
            return size;
        }



        /**
         * Reads to end of stream and discards the data. Progress is reported at most once per
         * second, plus once more when the count equals the expected size, and cancellation and the
         * time limit are checked after each read.
         */
        private void downloadFile(InputStream input, byte[] data, long fileSize) throws Exception {
            mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.TRANSFER).sendToTarget();
            // Only the first worker of the download phase finds this flag set, posts
            // MSG_BEGIN_TRANSFER and clears it.
            if (notDlBeginned)
            {
                // Send this message only once (from the first thread)
                mHandler.sendEmptyMessage(MSG_BEGIN_TRANSFER);
                notDlBeginned= false;



            }

            try {
                long totalBytes = 0;
                int nread;
                while ((nread = input.read(data, 0, data.length)) != -1) {
                    totalBytes += nread;
                    final long currentTime = System.currentTimeMillis();
                    // mLastProgressTime starts at 0, so the first read always reports. For
                    // example, after a report at 5,000 ms, a read at 5,600 is skipped and one at
                    // 6,100 is reported.
                    if ((currentTime >= (mLastProgressTime + 1000)) || (totalBytes == fileSize)) {
                        mLastProgressTime = currentTime;
                        try {
                            mHandler.obtainMessage(MSG_PROGRESS, mThreadNumber, 0, new long[]{totalBytes, fileSize}).sendToTarget();
                            Log.e("TN-"+mThreadNumber+ " total read-"+totalBytes + " filesize-" + fileSize);
                        }
                        catch (Exception ex)
                        {}
                    }
                    // Throws once an interrupt or a recorded error, including the stop timer's
                    // "OK", is seen, which ends the loop.
                    checkCancel();
                    checkTimer(true);
                }
            } finally {
                // Posted whether the loop ends at end of stream or by exception, and at the front
                // of the queue, so sampling stops before any pending tick.
                mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_TRANSFER));
            }
        }


        /**
         * Writes fileSize bytes of random data in buffer-sized chunks, with the same progress
         * throttling, cancellation and timer checks as downloadFile.
         */
        private void uploadFile(OutputStream output, long fileSize, byte[] data) throws Exception {
            mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.TRANSFER).sendToTarget();

            if (notBeginned) {
                // Send this message only once (from the first thread)
                mHandler.sendEmptyMessage(MSG_BEGIN_TRANSFER);
                notBeginned= false;
            }

            try {
                Random rand  = new Random();
                long totalBytes = 0;
                while (totalBytes < fileSize) {
                    // Writing current chunk of random data
                    final int len = (int) Math.min(data.length, fileSize - totalBytes);
                    // The whole buffer is refilled with fresh random bytes on every pass.
                    rand.nextBytes(data);
                    output.write(data, 0, len);
                    totalBytes += len;

                    final long currentTime = System.currentTimeMillis();
                    if ((currentTime >= (mLastProgressTime + 1000)) || (totalBytes == fileSize)) {
                        mLastProgressTime = currentTime;
                        try {
                            mHandler.obtainMessage(MSG_PROGRESS, mThreadNumber, 0, new long[]{totalBytes, fileSize}).sendToTarget();
                        }
                        catch (Exception ex)
                        {}
                    }
                    checkCancel();
                    checkTimer(false);
                }
                output.flush();
            } finally {
                mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_TRANSFER));
            }
        }

        /**
         * True after shutdownNow interrupts this thread, or after this worker recorded any error,
         * including the stop timer's "OK".
         */
        private boolean isCancelled() {
            return (Thread.currentThread().isInterrupted() || mThrowable != null);
        }

        /**
         * Unlike checkCancel_New, this reports CLOSE before DONE. It then throws, so the read
         * and write loops stop.
         */
        private void checkCancel() throws InterruptedException {
            // "Abort requested" is one of the two messages that onTestCompleted turns into a
            // success result.
            if (isCancelled()) {
                mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.CLOSE).sendToTarget();
                mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.DONE).sendToTarget();
                throw new InterruptedException("Abort requested");
            }
        }

        /**
         * Called at each setup step through checkCancelAndSendStatus; besides the cancel check it
         * also applies the time limit for the current mode.
         */
        private void checkCancel_New() throws InterruptedException {
            if (isCancelled()) {
                mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, HttpSpeedTestStatus.DONE).sendToTarget();
                throw new InterruptedException("Abort requested");
            }

            checkTimer(mIsDownloadMode);
        }

        /**
         * flag selects which phase start time applies. Past the limit, it stops the repeating
         * check, logs, disconnects and records InterruptedException("OK"). The throw is caught by
         * its own catch, so nothing propagates; callers see the stop through isCancelled. Example:
         * with a 15 s limit and startDlTime 100,000, it fires at the first check after 115,000.
         */
        private void checkTimer(boolean flag) throws InterruptedException {

            if(mStopTime !=0)
            {
                if(flag) {
                    if (System.currentTimeMillis() > (startDlTime + mStopTime * 1000)) {
                        if(refrehandler != null) {
                            refrehandler.removeCallbacks(refre);

                        }
                        try
                        {
                            writeToFile("HTTP stop timer" + startDlTime + "-"+(System.currentTimeMillis() ));

                            // Disconnecting makes a read or write blocked on this connection fail,
                            // ending the transfer loop.
                            _conn.disconnect();
                           throw new InterruptedException("OK");
                        }
                        catch (Exception ex)
                        {
                            handleThrowable(new InterruptedException("OK"));
                        }





                    }
                }
                else
                {
                    if (System.currentTimeMillis() > (startUlTime + mStopTime * 1000)) {
                        if(refrehandler != null) {
                            refrehandler.removeCallbacks(refre);

                        }
                        try
                        {
                            writeToFile("HTTP stop timer" + startUlTime + "-"+(System.currentTimeMillis() ));

                            _conn.disconnect();
                            throw new InterruptedException("OK");
                        }
                        catch (Exception ex)
                        {
                            handleThrowable(new InterruptedException("OK"));
                        }


                    }
                }
            }

        }

        /**
         * The status is posted before the check, so the step at which a cancel is detected is
         * still reported.
         */
        private void checkCancelAndSendStatus(HttpSpeedTestStatus status) throws InterruptedException {
            mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0, status).sendToTarget();
            checkCancel_New();
        }

        /**
         * Records only the first throwable and posts it as MSG_EXCEPTION. When a time limit is
         * set, it also posts MSG_FINISH_TRANSFER at the front of the queue so sampling halts at
         * once.
         */
        private void handleThrowable(Throwable t) {
            Log.e("handleThrowable: " + t.getMessage(), t);
            if (mThrowable == null) {
                mThrowable = t;
                mHandler.obtainMessage(MSG_EXCEPTION, t).sendToTarget();

                if(mConnections >= 1) {
                    if(mStopTime != 0) {

                        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_TRANSFER));
                    }

                }
            }
        }

    }


    /**
     * Callbacks arrive on the handler's thread. For onHttpThroughput, the second argument receives
     * the bytes since the previous sample, and the speeds are in bytes per second.
     */
    interface HttpSpeedTestListener {
        void onHttpProgress(int threadNumber, long progress, long totalSize,boolean isDownload);
        void onHttpStatus(int threadNumber, HttpSpeedTestStatus status, boolean isDownload);
        void onHttpDownloadSize(long size);
        void onHttpThroughput(long timestamp, long interval, long instspeed, long avgspeed, long peakspeed,boolean isDownload);
        void onHttpResult(String Status,boolean isDownload);
    }





    /** The thread factory to provide the thread name. */
    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so it is shared by all factories; each new factory resets it, and the first
         * thread it makes is named HttpSpeedTest_Thread_1.
         */
        private static int mIndex;

        /** The default constructor. */
        public NamedThreadFactory() {
            mIndex = 0;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, THREAD_NAME_PREFIX + (++mIndex));
        }
    }



    public boolean getIsDownloadMode() {

        return mIsDownloadMode;
    }

    /**
     * Public statics shared by every instance: onStartTest sets both to 0, and MSG_ABORT sets
     * globalabort to 1.
     */
    public static int globalme = 0, globalabort = 0;
    /**
     * Set in onStartTest; checkTimer and onUpdateThroughput compare the current time against these
     * plus mStopTime*1000.
     */
    private long startDlTime, startUlTime;
}
