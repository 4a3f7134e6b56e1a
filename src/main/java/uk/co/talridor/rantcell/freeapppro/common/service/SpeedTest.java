/*
 * Runs a timed FTP speed test: a download pass over several parallel connections, followed by an
 * upload pass when an upload size is given. Worker tasks on a fixed thread pool connect, log in,
 * transfer and report through messages to FtpProgressHandler. That handler is the only place that
 * changes test state and calls the listener. Throughput is not counted from the sockets but
 * sampled once a second from the device-wide TrafficStats receive or transmit counters. The first
 * task to leave its transfer loop interrupts the rest, and the first completion reported ends the
 * pass with a single result.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Callers start a test with run() and can end it with abort(); everything else reaches the
 * listener on the thread that built the instance.
 */
class SpeedTest extends AbstractTest
{
    private static final String TAG = "SpeedTest";

    /**
     * Reported as the result when no error occurred, and also when the first error is an abort or
     * an interrupt caused by ending the pass.
     */
    public static final String STATUS_SUCCESS  = "OK";
    /**
     * FtpTask.run reads the number after this prefix in its thread name, so threads must be
     * created by NamedThreadFactory.
     */
    public static final String THREAD_NAME_PREFIX  = "SpeedTest_Thread_";

    /**
     * Every callback is made from FtpProgressHandler, so it runs on the handler's thread and not
     * on a transfer thread.
     */
    interface SpeedTestListener
    {
        /**
         * connectTime carries per-connection times as "connect;connect;.../login;login;..." in
         * milliseconds, for example "120;135;/80;95;" for two connections.
         */
        void onFtpResult(
            String errorMessage,
            String connectTime,
            boolean isDownloadMode
        );

        /**
         * Sent at most about once a second per thread, plus once when the transfer reaches
         * fileSizeBytes.
         */
        void onFtpProgress(
            int threadNumber,
            long numTransferredBytes,
            long fileSizeBytes,
            boolean isDownloadMode
        );

        /**
         * All rates are bytes per second; differenceBytes is the counter change since the previous
         * sample.
         */
        void onFtpThroughput(
                long timestamp,
                long differenceBytes,
                long throughputBps,
                long avgBps,
                long peakBps,
                boolean isDownloadMode
        );

        void onFtpStatus(
            int threadNumber,
            ProgressHandler.SpeedTestStatus status,
            boolean isDownloadMode
        );

        /**
         * Called once per download pass, with the size from the first progress message; it is 0
         * when the server listing was not a single file.
         */
        void onFtpDownloadSize(long fileSizeBytes);
    }

    // outlist of messages to be send to handleMessage
    private static final int MSG_DOWNLOADTEST   = FtpProgressHandler.MSG_DOWNLOADTEST;
    private static final int MSG_UPLOADTEST     = FtpProgressHandler.MSG_UPLOADTEST;
    private static final int MSG_STATUS         = FtpProgressHandler.MSG_STATUS;
    private static final int MSG_PROGRESS       = FtpProgressHandler.MSG_PROGRESS;
    private static final int MSG_COMPLETED      = FtpProgressHandler.MSG_COMPLETED;
    private static final int MSG_EXCEPTION      = FtpProgressHandler.MSG_EXCEPTION;
    private static final int MSG_BEGIN_TRANSFER = FtpProgressHandler.MSG_BEGIN_TRANSFER;
    private static final int MSG_UPDATE_THROUGHPUT = FtpProgressHandler.MSG_UPDATE_THROUGHPUT;

    private static final int MSG_FINISH_TRANSFER = FtpProgressHandler.MSG_FINISH_TRANSFER;


    private static final int MSG_ABORT          = FtpProgressHandler.MSG_ABORT;

    /**
     * %s is the worker thread name, giving for example "upload_SpeedTest_Thread_1.dat", so each
     * connection writes its own file.
     */
    private static final String UPLOAD_FILENAME_FORMAT = "upload_%s.dat";

    /**
     * Delay between throughput samples; onUpdateThroughput only computes a sample when at least
     * 1000 ms have passed since the last one.
     */
    private final long UPDATE_DELAY_MS  = Utils.samplingInterval;

    /**
     * 512 KiB, used both as the FTP client buffer size and as the read buffer of each download
     * task.
     */
    private final int BUFSIZE = 524288;
    private boolean mIsDownloadMode;

    private final String   mServer;
    private final String   mUser;
    private final String   mPassword;
    private final String   mFilePath;
    private final long     mUploadFileSize;

    private final int             mConnections;
    private final SpeedTestListener mListener;
    private final FtpProgressHandler mHandler;
    /**
     * Recreated for each pass with one count per connection; only download tasks count it down, so
     * their reads start together.
     */
    private CountDownLatch          mLatch;

    /**
     * Indexed by FtpTask.threadIndex, the pool loop index, so the number of connections must stay
     * at six or fewer; each entry is a millisecond string.
     */
    private final String[]          mDETDownload = new String[6];
    private final String[]          mFSADownload = new String[6];

    /**
     * Upload copies of the connect-time and login-time arrays, kept apart so the upload pass does
     * not overwrite the download figures.
     */
    private final String[]          mDETUpload = new String[6];
    private final String[]          mFSAUpload = new String[6];

    /**
     * Time of the last throughput sample; an update message arriving within 1000 ms of it is
     * postponed by a second.
     */
    public long             timestamptochecklogging;
    public static BufferedWriter out;
    /**
     * Set by each task as it enters its transfer loop, with the last writer winning; the stop-time
     * window is measured from here.
     */
    private long startDlTime = 0,startUlTime= 0;
    public void writeToFile(String data) {
    }

    /**
     * Each flag lets only the first task of its pass send MSG_BEGIN_TRANSFER; they are set once
     * per instance, so each pass begins throughput sampling once.
     */
    private boolean notBeginned, notDlBeginned;

    /**
     * Transfer time limit in seconds; 0 means tasks run until the file ends.
     */
    private final long mStopTime;
    private final boolean isDefaultServerSelected;
    private final String prefix;

    /**
     * Must be called on a thread with a Looper, because the handler created here binds to the
     * current thread's queue.
     */
    public SpeedTest(
        String server,
        String user,
        String password,
        String filePath,
        long uploadFileSize,
        int connections,
        long stopTime,
        boolean isDefaultServerSelected,
        String prefix,
        SpeedTestListener listener
    )
    {
        // The password itself is never logged; only whether it is null.
        Log.d(String.format(Locale.US,
            "SpeedTest: " +
            "Server=%s " +
            "User=%s " +
            "Password=%s " +
            "FilePath=%s " +
            "FileSize=%d " +
            "connections=%d",
            server,
            user,
            (password == null)? "null" : "(hidden)",
            filePath,
            uploadFileSize,
            connections
        ));

        mServer = server;
        mUser = user;
        mPassword = password;
        mFilePath = filePath;
        mUploadFileSize = uploadFileSize;
        mConnections = connections;
        mListener = listener;
        // The no-argument Handler constructor attaches to the calling thread's Looper, so every
        // message and listener callback runs there.
        mHandler = new FtpProgressHandler();
        notBeginned = true;
        notDlBeginned = true;

        mStopTime = stopTime;
        this.isDefaultServerSelected = isDefaultServerSelected;
        this.prefix = prefix;
    }

    /**
     * Only the download pass is scheduled here, 5 s ahead; the upload pass is chained from
     * onTestCompleted.
     */
    public void run() {
        long delayInMs = 5000;
        mHandler.sendEmptyMessageDelayed(MSG_DOWNLOADTEST, delayInMs);
    }

    /**
     * The abort flag is set before the message is posted, so onTestCompleted, reached from onAbort
     * or from later task completions, sees isAborted() and reports "ABORTED".
     */
    public void abort()
    {
        super.abort();
        mHandler.sendEmptyMessage(MSG_ABORT);
    }

    public boolean getIsDownloadMode() {return mIsDownloadMode;};
    /**
     * mIndex is static and reset by every constructor, so each new pool names its threads from 1
     * upward: 1, 2, 3 for three connections.
     */
    private static class NamedThreadFactory implements ThreadFactory
    {
        private static int mIndex;
        public NamedThreadFactory() {mIndex = 0;}
        public Thread newThread(Runnable r)
        {
            return new Thread(r, THREAD_NAME_PREFIX+Integer.toString(++mIndex));
        }
    }

    /**
     * Serializes all test state; the transfer threads only post messages to it and never touch
     * these fields directly.
     */
    private class FtpProgressHandler extends Handler
    {
        /**
         * 30 s, applied to the connect, control and data socket timeouts of every connection.
         */
        private static final long FTP_BLOCK_TIMEOUT_MS = 30*1000;

        // empty the queue and stop the handler
        public static final int MSG_ABORT          = 9;

        public static final int MSG_DOWNLOADTEST   = 0;
        public static final int MSG_UPLOADTEST     = 1;
        public static final int MSG_STATUS         = 2;
        public static final int MSG_BEGIN_TRANSFER = 3;
        public static final int MSG_FINISH_TRANSFER = 5;
        public static final int MSG_UPDATE_THROUGHPUT = 4;

        public static final int MSG_PROGRESS       = 6;
        // arg1 is the thread number, obj is long[] :
        // {numTransferredBytes, fileSizeBytes}

        public static final int MSG_COMPLETED      = 7;

        public static final int MSG_EXCEPTION      = 8;
        // obj is the throwable

        private int             mFinishedThreads;
        /**
         * First error reported by any task in the pass; later ones are dropped.
         */
        private Throwable       mThrowable;
        private ExecutorService mExecutor;

        /**
         * -1 means the download size has not been reported yet for this pass.
         */
        private long            mDownloadFileSize;

        private long mDlPrevBytes;

        /**
         * Bytes added up from counter differences since MSG_BEGIN_TRANSFER, used for the average
         * rate.
         */
        private long			mTotalBytes;
        private long			mPeakBps;
        /**
         * mStartTime anchors the average; mPrevTime and mPrevBytes are the previous sample used
         * for the instant rate.
         */
        private long			mStartTime;
        private long			mPrevBytes;
        private long			mPrevTime;






        @Override
        public void handleMessage(Message msg)
        {
            Log.d("FtpProgressHandler: handleMessage: " + msg);

            switch(msg.what)
            {
                // Falls through on purpose: a download resets the known size, then both modes
                // share onStartTest.
                case MSG_DOWNLOADTEST:
                    mDownloadFileSize = -1;
                case MSG_UPLOADTEST:
                    onStartTest(msg.what == MSG_DOWNLOADTEST);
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
                case MSG_STATUS:
                    onStatusChanged(msg.arg1, (ProgressHandler.SpeedTestStatus) msg.obj);
                    break;
                case MSG_BEGIN_TRANSFER:
                    onBeginTransfer();
                    break;
                case MSG_UPDATE_THROUGHPUT:
                    // Posting a new sample request just after a sample was taken would give a tiny
                    // interval, so such a request is re-posted one second later instead.
                    long nextInterval = System.currentTimeMillis();

                    if((nextInterval - timestamptochecklogging) >= 1000) {
                        this.onUpdateThroughput();
                    } else {
                        this.sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, 1000);
                    }
                    break;
                // Sent to the front of the queue by the first task to leave its transfer loop;
                // shutdownNow interrupts the remaining tasks so the pass ends together.
                case MSG_FINISH_TRANSFER:
                    this.removeMessages(MSG_UPDATE_THROUGHPUT);
                    mExecutor.shutdownNow();
                    break;
                case MSG_ABORT:
                    onAbort();
                    break;
                default:
                    Log.e("Unknown message type: "+msg.what);
            }
        }

        /**
         * Pending download starts and throughput samples are dropped before anything else, so no
         * new pass begins after an abort.
         */
        private void onAbort() {
            this.removeMessages(MSG_UPDATE_THROUGHPUT);
            this.removeMessages(MSG_DOWNLOADTEST);
            // With no executor the download pass never started; forcing download mode lets
            // onTestCompleted report it, and since isAborted() holds, no upload is chained.
            if (mExecutor == null) {
                // The download test has not started yet; it ends here as aborted.
                mIsDownloadMode = true;
                onTestCompleted();
                return;
            }
            mExecutor.shutdownNow();
            try {
                Log.i("SpeedTest: awaitTermination");
                // Blocks the handler's thread for up to 60 s while the interrupted tasks finish.
                Log.i("SpeedTest: isTerminated = "+mExecutor.awaitTermination(60, TimeUnit.SECONDS));

            } catch (InterruptedException e) {
                Log.e(e.getMessage(), e);
            }
        }

        /**
         * Resets the per-pass counters and builds a new latch and pool, each sized to
         * mConnections.
         */
        private void onStartTest(boolean downloadMode)
        {
            mIsDownloadMode = downloadMode;
            mFinishedThreads = 0;
            mThrowable = null;
            mPeakBps = 0;
            mLatch = new CountDownLatch(mConnections);
            mExecutor = Executors.newFixedThreadPool(mConnections, new NamedThreadFactory());

            for(int i = 0; i < mConnections; ++i)
            {
                // In upload mode only the first task is started directly; the others are submitted
                // through a runnable posted on the current thread, so they start after this
                // message has been handled.
                if(mIsDownloadMode || i ==0) {
                    mExecutor.execute(new FtpTask(i));
                } else {

                    // Further upload tasks are queued through a posted runnable.
                    final int finalI = i;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mExecutor.execute(new FtpTask(finalI));
                            } catch (Exception e){
                                android.util.Log.d("FtpTask error", "run: "+e.getMessage());
                            }
                        }
                    }, 0);
                }

            }
        }

        /**
         * Several tasks can fail when the pass is ended, so only the first error decides the
         * result.
         */
        private void onException(Message msg)
        {
            // Keep first exception only.
            if(mThrowable == null)
                mThrowable = (Throwable)msg.obj;
        }

        private void onStatusChanged(int threadNumber, ProgressHandler.SpeedTestStatus status)
        {
            Log.i("Progress: thread="+threadNumber+"; status="+status.toString());
            mListener.onFtpStatus(threadNumber, status, mIsDownloadMode);
        }

        /**
         * obj is {transferredBytes, fileSizeBytes}, and arg1 is the thread number.
         */
        private void onProgress(Message msg)
        {
            long[] progress = (long[])msg.obj;

            // Get the file size from the first progress message in download mode;
            // this is for calculating throughput.
            if(mIsDownloadMode && mDownloadFileSize == -1)
            {
                mDownloadFileSize = progress[1];
                mListener.onFtpDownloadSize(mDownloadFileSize);
            }
            mListener.onFtpProgress(
                msg.arg1,
                progress[0],
                progress[1],
                mIsDownloadMode
            );
        }

        // Start throughput updates when transfer begins.
        private void onBeginTransfer() {
            mTotalBytes = 0;

            mStartTime = System.currentTimeMillis();
            mPrevTime = mStartTime;

            if (mIsDownloadMode) {
                mPrevBytes = TrafficStats.getTotalRxBytes();
            } else {
                mPrevBytes = TrafficStats.getTotalTxBytes();
            }

            writeToFile("Previous bites in B T"+mPrevBytes+"Previous Time in B T"+mPrevTime+"Download or not "+mIsDownloadMode);

            // TrafficStats returns UNSUPPORTED when the counters are not available; rates are then
            // computed from that constant and are not meaningful.
            if(mPrevBytes == TrafficStats.UNSUPPORTED)
                Log.w("TrafficStats API is unsupported on this device!");
            else
                Log.d("Begin "+(mIsDownloadMode ? "download" : "upload")+": Stats at start: " + mPrevBytes);
            // Dispatch the first message now.
            mListener.onFtpThroughput(mPrevTime, 0, 0, 0, 0, mIsDownloadMode);
            sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, UPDATE_DELAY_MS);
        }

        // Called periodically to update throughput numbers.
        private void onUpdateThroughput()
        {
            long totalBytes;
            long currentTimeMs = System.currentTimeMillis();
            long diffTimeMs = currentTimeMs - mPrevTime;

            if (diffTimeMs >= 1000) {
                int count = 0;


                if (mIsDownloadMode) {
                    totalBytes = TrafficStats.getTotalRxBytes();
                } else {
                    totalBytes = TrafficStats.getTotalTxBytes();
                }


                // Re-reads the counter once if it is below the previous sample. If it is still
                // below, the counter was reset and the baseline restarts from it, so diffBytes is
                // never negative.
                if (totalBytes < mPrevBytes) {
                    // count is 0 here, so the logged attempt number is always the first retry.
                    writeToFile("Issue with current bytes "+totalBytes+"and previous bytes"+mPrevBytes+"So trying second time to fetch values "+count);
                    if (mIsDownloadMode) {
                        totalBytes = TrafficStats.getTotalRxBytes();
                    } else {
                        totalBytes = TrafficStats.getTotalTxBytes();
                    }

                    count++;
                    if (totalBytes < mPrevBytes) {
                        mPrevBytes = totalBytes;
                    }
                }
                // Time is read again after the counters so the interval covers any retry read.
                currentTimeMs = System.currentTimeMillis();
                diffTimeMs = currentTimeMs - mPrevTime;
                long diffBytes = totalBytes - mPrevBytes;
                writeToFile("CurrentBytes in OUT"+totalBytes+" PreviousBytes "+mPrevBytes+"Transfertime"+diffTimeMs+ "Diifbytes"+diffBytes);
                long throughputBps, averageBps;
                // Guards the division when no time has passed since the previous sample.
                if (currentTimeMs == mPrevTime || diffTimeMs == 0) {
                    throughputBps = 0;
                } else {
                    throughputBps = diffBytes * 1000 / diffTimeMs;
                    writeToFile("CurrentBPs"+throughputBps);
                }

                writeToFile("TotalBytes"+mTotalBytes);
                mTotalBytes += diffBytes;
                writeToFile("TotalBytes"+mTotalBytes);

                // Same guard for the average: no elapsed time since the start gives 0 instead of
                // dividing by zero.
                if (currentTimeMs == mStartTime) {

                    averageBps = 0;
                } else {
                    averageBps = mTotalBytes * 1000 / (currentTimeMs - mStartTime);
                    writeToFile("AverageBps"+averageBps);

                }


                // Peak is the highest instant rate in the pass; it is reset only in onStartTest.
                if (mPeakBps < throughputBps) {
                    mPeakBps = throughputBps;
                    writeToFile("PeakBps"+mPeakBps);
                }
                Log.d("SpeedTest: onFtpThroughput: timestamp: " + currentTimeMs+" mIsDownload: "+mIsDownloadMode);
                // With a time limit, samples taken after startDlTime or startUlTime plus mStopTime
                // seconds are still counted but not reported, which keeps the reported series
                // inside the window.
                if (mStopTime != 0) {
                    if (mIsDownloadMode) {
                        if (System.currentTimeMillis() <= startDlTime + (mStopTime * 1000)) {
                            mListener.onFtpThroughput(currentTimeMs, diffBytes, throughputBps, averageBps, mPeakBps, mIsDownloadMode);
                        }
                    } else {
                        if (System.currentTimeMillis() <= startUlTime + (mStopTime * 1000)) {
                            mListener.onFtpThroughput(currentTimeMs, diffBytes, throughputBps, averageBps, mPeakBps, mIsDownloadMode);
                        }
                    }

                } else {
                    mListener.onFtpThroughput(currentTimeMs, diffBytes, throughputBps, averageBps, mPeakBps, mIsDownloadMode);
                }
                // The current sample becomes the baseline for the next interval.
                mPrevBytes = totalBytes;
                mPrevTime = currentTimeMs;
            }
            // Removing pending updates before posting keeps at most one sample request queued.
            this.removeMessages(MSG_UPDATE_THROUGHPUT);

            timestamptochecklogging = currentTimeMs;
            sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, UPDATE_DELAY_MS);
        }

        /**
         * Runs on every MSG_COMPLETED, but only the first one reports; the other tasks'
         * completions only raise the counter.
         */
        private void onTestCompleted()
        {
            Log.d("MSG_COMPLETED");
            if(++mFinishedThreads == 1)
            {
                // Stop throughput updates.
                this.removeMessages(MSG_UPDATE_THROUGHPUT);

                StringBuilder fsabuilder = new StringBuilder();
                StringBuilder detbuilder = new StringBuilder();
                // A connection that failed before login leaves its entry unset, and it appears as
                // "null" in the joined string, for example "120;null;/80;null;".
                if(mIsDownloadMode){
                    for(int i = 0; i < mConnections; i++) {
                        fsabuilder.append(mFSADownload[i]);
                        fsabuilder.append(";");
                        detbuilder.append(mDETDownload[i]);
                        detbuilder.append(";");
                    }
                }else {
                    for(int i = 0; i < mConnections; i++) {
                        fsabuilder.append(mFSAUpload[i]);
                        fsabuilder.append(";");
                        detbuilder.append(mDETUpload[i]);
                        detbuilder.append(";");
                    }
                }

                String result;
                // Abort wins over errors; an error whose message is an abort or interrupt caused
                // by ending the pass counts as success, and a message-less error is reported by
                // its class name.
                if(isAborted())
                    result = "ABORTED";
                else if(mThrowable != null){
                    if(mThrowable.getMessage() == null) {
                        result = mThrowable.toString();
                    }else if(mThrowable.getMessage().equals("Abort requested")|| mThrowable.getMessage().equals("thread interrupted")){
                        result = STATUS_SUCCESS;
                    }
                    else result = mThrowable.getMessage();
                }
                else
                    result = STATUS_SUCCESS;

                // Lets running tasks finish but accepts no new ones; the executor is null only
                // when this runs from onAbort before any pass started.
                if (mExecutor != null)
                    mExecutor.shutdown();
                try {
                    // Blocks the handler's thread for 3 s before the result is delivered, which
                    // also delays any messages queued behind it.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(mStopTime != 0) {
                    mListener.onFtpResult(
                            result,
                            detbuilder + "/"+ fsabuilder, mIsDownloadMode
                    );
                }else {
                    mListener.onFtpResult(
                            result,
                            detbuilder + "/"+ fsabuilder, mIsDownloadMode
                    );
                }
                // Chains the upload pass 5 s after a completed download, only when an upload size
                // was given and the test was not aborted.
                if(mIsDownloadMode && mUploadFileSize > 0 && !isAborted())
                    sendEmptyMessageDelayed(MSG_UPLOADTEST, 5000);
                android.util.Log.d("SpeedTest", "onTestCompleted: OnCompleted");
            }
        }
    }

    /**
     * One connection of a pass: connect, log in, set passive and binary mode, transfer, log out,
     * disconnect, and always report completion.
     */
    private class FtpTask implements Runnable
    {
        private String      mThreadName;
        private int         mThreadNumber;
        private Throwable   mThrowable;
        private long        mLastProgressTime;

        int threadIndex;
        FtpTask(int threadIndex){
            this.threadIndex = threadIndex;
        }

        public void run()
        {
            // For example "SpeedTest_Thread_3" gives 3 and thread number 2; this number is used
            // for status and progress, while threadIndex indexes the timing arrays.
            String threadName = Thread.currentThread().getName();
            int len = THREAD_NAME_PREFIX.length();
            int threadNum = Integer.parseInt(threadName.substring(len));
            mThreadName = threadName;
            mThreadNumber = threadNum-1;
            mThrowable = null;
            mLastProgressTime = 0;

            try {

                FTPClient ftp = new FTPClient();
                PrintCommandListener listener =
                    new PrintCommandListener(
                        new PrintWriter(System.out),
                        true
                    );
                ftp.addProtocolCommandListener(listener);

                // The same 30 s limit covers socket reads on the control connection, data
                // transfers and connecting.
                ftp.setDefaultTimeout((int) FtpProgressHandler.FTP_BLOCK_TIMEOUT_MS);
                ftp.setDataTimeout((int) FtpProgressHandler.FTP_BLOCK_TIMEOUT_MS);
                ftp.setConnectTimeout((int) FtpProgressHandler.FTP_BLOCK_TIMEOUT_MS);

                // Connect
                checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.CONNECT);
                // Connect time spans from just before connect until the greeting reply code has
                // been read.
                long DET = System.currentTimeMillis();
                ftp.connect(mServer);
                try {
                    int reply = ftp.getReplyCode();
                    // This result is stored in the timing arrays only when the task reaches the
                    // transfer step, so a failed login leaves no entry.
                    DET = (System.currentTimeMillis()-DET);
                    if(!FTPReply.isPositiveCompletion(reply))
                        throw new RuntimeException("Connect failed: "+ftp.getReplyString());

                    // Login
                    checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.LOGIN);
                    // Login time is measured around login alone; on failure it is computed but
                    // never stored.
                    long FSA = System.currentTimeMillis();
                    if(!ftp.login(mUser, mPassword)) {
                        FSA = (System.currentTimeMillis()-FSA);
                        throw new RuntimeException("Login failed: "+ftp.getReplyString());
                    }
                    FSA = (System.currentTimeMillis()-FSA);

                    try {
                        // Use passive mode to operate in NAT without port forwarding.
                        checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.PASV);
                        ftp.enterLocalPassiveMode();

                        // Use binary mode to transfer contents unchanged.
                        checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.BINARY);
                        if(!ftp.setFileType(FTP.BINARY_FILE_TYPE))
                            Log.e("Setting binary file type failed.");
                        // The times are stored before the transfer starts, so they are present
                        // even when the transfer itself fails.
                        if(mIsDownloadMode) {
                            mFSADownload[threadIndex] = String.valueOf(FSA);
                            mDETDownload[threadIndex] = String.valueOf(DET);

                        }
                        else  {
                            mFSAUpload[threadIndex] = String.valueOf(FSA);
                            mDETUpload[threadIndex] = String.valueOf(DET);
                        }
                        // Errors thrown from the transfer are recorded here; logout is still
                        // attempted in the finally block unless the task was cancelled.
                        transferFile(ftp);

                    }catch (Exception ex)
                    {
                        handleThrowable(ex);
                    }
                    finally
                    {
                        // Logout is skipped once cancelled or failed; the connection is still
                        // closed by disconnect below.
                        if (!isCancelled())
                        {
                            // Logout status goes straight to the handler without a cancel check,
                            // so an interrupt at this point does not skip the logout.
                            mHandler.obtainMessage(MSG_STATUS, mThreadNumber,
                                                   0, ProgressHandler.SpeedTestStatus.LOGOUT).sendToTarget();
                            boolean logout = ftp.logout();
                            if(!logout) {
                                Log.e("Logout failed.");
                            }
                        }
                    }
                }catch (Exception ex){
                    handleThrowable(ex);
                }
                finally
                {
                    // DONE is reported only for tasks that were not interrupted and did not fail;
                    // cancelled tasks report DONE through checkCancel_New instead.
                    if(!isCancelled()) {
                        mHandler.obtainMessage(MSG_STATUS, mThreadNumber, 0,
                                ProgressHandler.SpeedTestStatus.DONE).sendToTarget();
                    }
                    // Runs even after errors, so the control connection is always closed once
                    // connect has returned.
                    ftp.disconnect();
                }
            }
            catch (java.net.UnknownHostException uhe)
            {
                // The host name is added to the message so the result names it.
                handleThrowable(new java.net.UnknownHostException(
                    "Unknown host: "+uhe.getMessage()
                ));
            }
            catch(Exception ex)
            {
                handleThrowable(ex);
            }
            finally
            {
                // Sent on every exit path, so the handler always gets one completion per task,
                // even on failure.
                mHandler.sendEmptyMessage(MSG_COMPLETED);
            }
        }

        /**
         * Returns 0 unless the listing holds exactly one entry and that entry is a file; a
         * directory path or a missing file gives 0.
         */
        private long getFileSize(FTPClient ftp, String server)
            throws Exception
        {
            checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.FILESIZE);
            FTPFile[] ftpfiles = ftp.listFiles(server);
            long fileSize = 0;
            if(ftpfiles.length == 1 && ftpfiles[0].isFile()) {
                fileSize = ftpfiles[0].getSize();
            }

            Log.i("File size = "+fileSize);
            return fileSize;
        }

        /**
         * Accepts a 1xx or 2xx reply; anything else, or a null stream, fails with the server's
         * reply text.
         */
        private InputStream retrieveFileStream(FTPClient ftp, String server)
            throws Exception
        {
            checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.FILESTREAM);

            InputStream is = ftp.retrieveFileStream(server);
            int reply = ftp.getReplyCode();

            if(is == null ||
               (!FTPReply.isPositivePreliminary(reply) &&
                !FTPReply.isPositiveCompletion(reply)))
            {
                throw new Exception(ftp.getReplyString());
            }
            return is;
        }

        /**
         * When a non-default server is chosen, prefix is put before the format, so any path in it
         * is part of the target name.
         */
        private OutputStream storeFileStream(FTPClient ftp)
            throws Exception {
            String outputDir = String.format(Locale.US, UPLOAD_FILENAME_FORMAT, mThreadName);
            if(!isDefaultServerSelected){
                outputDir = String.format(Locale.US, prefix+UPLOAD_FILENAME_FORMAT, mThreadName);
            }
            checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.DELETE);
            // The previous upload file is removed first; the result is ignored because the file
            // may not exist yet.
            ftp.deleteFile(outputDir);

            checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.FILESTREAM);
            OutputStream os = ftp.storeFileStream(outputDir);

            int reply = ftp.getReplyCode();
            if(os == null ||
               (!FTPReply.isPositivePreliminary(reply) &&
                !FTPReply.isPositiveCompletion(reply)))
            {
                throw new Exception(ftp.getReplyString());
            }
            return os;
        }

        /**
         * Waits up to six rounds of 30 s for all download tasks to open their streams, sending
         * NOOP between rounds to keep the control connection alive; after 180 s it goes on
         * regardless.
         */
        private void waitForOthers(FTPClient ftp)
            throws InterruptedException, IOException
        {
            mLatch.countDown();
            int i;
            for(i=0; i < 6; ++i)
                if(mLatch.await(30, TimeUnit.SECONDS))
                    break;
                else
                    ftp.noop();
        }

        /**
         * The stream must be closed and completePendingCommand called after a stream transfer, or
         * the server's final reply would stay unread on the control connection.
         */
        private void transferFile(FTPClient ftp)
            throws Exception {
            Closeable stream = null; // Instead of IOStream

            ftp.setBufferSize(BUFSIZE);
            byte[] buffer = new byte[BUFSIZE];
            try {
                if(mIsDownloadMode)
                {
                    long filesize = getFileSize(ftp, mFilePath);
                    stream = retrieveFileStream(ftp, mFilePath);
                    waitForOthers(ftp);
                    downloadFile(
                        (InputStream)stream, buffer, filesize
                    );
                }
                else
                {
                    stream = storeFileStream(ftp);
                    uploadFile(
                        (OutputStream)stream, mUploadFileSize, buffer
                    );
                }
                // Reports CLOSE and throws if the task was cancelled during the transfer, so the
                // cleanup path below runs instead.
                checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus.CLOSE);
            } catch (Exception e) {
                // A transfer that stops early, by an error or a cancel, still closes its stream.
                if (stream != null)
                    closeQuietly(stream);
                throw e;
            }
            // Only reached when the transfer finished without an exception.
            stream.close();
            if(!ftp.completePendingCommand()) {
                throw new Exception("Pending command failed: " + ftp.getReplyString());
            }
        }

        private void closeQuietly(Closeable c) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e("Closing stream failed: " + e.getMessage());
            }
        }

        /**
         * Reads until end of stream; the loop ends early through checkCancel or checkTimer, both
         * of which throw InterruptedException.
         */
        private void downloadFile(
            InputStream inputStream,
            byte[] buffer,
            long fileSize
        ) throws Exception {
            mHandler.obtainMessage(MSG_STATUS,
                mThreadNumber, 0,
                ProgressHandler.SpeedTestStatus.TRANSFER
            ).sendToTarget();


            if(notDlBeginned) {
                mHandler.sendEmptyMessage(MSG_BEGIN_TRANSFER);
                notDlBeginned = false;
            }

            try
            {

                // Setting the start time before the first read makes the stop-time limit cover
                // only the data transfer.
                startDlTime = System.currentTimeMillis();
                long tTotal=0;
                for(;;)
                {
                    int transfer = inputStream.read(buffer, 0, buffer.length);
                    if(transfer == -1)
                        break;
                    tTotal += transfer;
                    long curTime = System.currentTimeMillis();
                    // Progress is sent at most once a second, but always when the byte count
                    // equals the listed size, so a file whose size was listed ends at 100%.
                    if(curTime >= mLastProgressTime + 1000 || tTotal == fileSize) {
                        mLastProgressTime = curTime;
                        mHandler.obtainMessage(
                                MSG_PROGRESS, mThreadNumber, 0,
                                new long[]{tTotal, fileSize}
                        ).sendToTarget();
                    }
                    checkCancel();
                    checkTimer(true);
                }
            }
            finally
            {
                // Put ahead of queued progress so the other tasks are interrupted promptly; the
                // handler then stops sampling and shuts the pool down.
                mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_TRANSFER));
            }
        }

        /**
         * Writes random data in 1 KiB chunks; for example 2500 bytes are sent as 1024, 1024 and
         * 452.
         */
        private void uploadFile(
            OutputStream outputStream,
            long fileSize,
            byte[] buffer
        ) throws Exception {

            mHandler.obtainMessage(MSG_STATUS,
                mThreadNumber, 0,
                ProgressHandler.SpeedTestStatus.TRANSFER
            ).sendToTarget();
            if(notBeginned) {
                mHandler.sendEmptyMessage(MSG_BEGIN_TRANSFER);
                notBeginned = false;
            }
            int byteReadCount = 0;

            try {
                Random random = new Random();


                byte[] byteBuf = new byte[1024];

                // The upload time limit is measured from this point, after the data stream has
                // opened.
                startUlTime = System.currentTimeMillis();
                long tTotal = 0;

                while (tTotal < fileSize) {
                    byteReadCount = (int) Math.min(byteBuf.length, fileSize - tTotal);
                    random.nextBytes(byteBuf);
                    outputStream.write(byteBuf, 0, byteReadCount);

                    tTotal += byteReadCount;
                    long curTime = System.currentTimeMillis();
                    if (curTime >= mLastProgressTime + 1000 || tTotal == fileSize) {
                        mLastProgressTime = curTime;
                        mHandler.obtainMessage(
                                MSG_PROGRESS, mThreadNumber, 0,
                                new long[]{tTotal, fileSize}
                        ).sendToTarget();
                    }

                    checkCancel();
                    checkTimer(false);
                }
                // Flushed only after a complete write; early exits throw before reaching it.
                outputStream.flush();
            }
            finally
            {
                mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_TRANSFER));
            }
        }

        /**
         * A task counts as cancelled once its thread is interrupted or it has recorded its own
         * error.
         */
        private boolean isCancelled()
        {
            return Thread.currentThread().isInterrupted() || mThrowable != null;
        }

        private void checkCancel()
            throws InterruptedException
        {
            if(isCancelled())
                throw new InterruptedException("Abort requested");
        }

        // Like checkCancel, but also reports DONE for this thread before aborting.
        private void checkCancel_New()
                throws InterruptedException
        {
            if(isCancelled()) {
                mHandler.obtainMessage( MSG_STATUS, mThreadNumber, 0,
                        ProgressHandler.SpeedTestStatus.DONE).sendToTarget();
                throw new InterruptedException("Abort requested");
            }
        }

        /**
         * Throws with message "OK", which onTestCompleted passes on as the result; "OK" matches
         * STATUS_SUCCESS, so a timed stop is reported as success.
         */
        private void checkTimer(boolean isDownload) throws InterruptedException {
            if(mStopTime != 0) {
                if(isDownload) {
                    if (System.currentTimeMillis() > startDlTime + (mStopTime * 1000)) {
                        throw new InterruptedException("OK");
                    }
                } else {
                    if (System.currentTimeMillis() > startUlTime + (mStopTime * 1000)) {
                        throw new InterruptedException("OK");
                    }
                }

            } else{
                return;
            }
        }

        /**
         * Status is posted before the check, so even a cancelled step is shown before DONE and the
         * abort.
         */
        private void checkCancelAndSendStatus(ProgressHandler.SpeedTestStatus status)
            throws InterruptedException
        {
            mHandler.obtainMessage( MSG_STATUS, mThreadNumber, 0,
                                    status).sendToTarget();
            checkCancel_New();
        }

        /**
         * Recording the error also marks this task as cancelled through isCancelled, which skips
         * logout and DONE later.
         */
        private void handleThrowable(Throwable t)
        {
            Log.e("handleThrowable: "+t.getMessage(), t);

            // Throwables are only handled when they occur the first time
            if(mThrowable == null)
            {
                mThrowable = t;
                mHandler.obtainMessage(MSG_EXCEPTION, t).sendToTarget();
            }
        }
    }
}
