/*
 * Runs the system ping command against one host on a background thread and turns its text output
 * into listener callbacks. PingTest holds one PingThread: run starts it and abort raises its flag.
 * The thread posts each non-empty output line to a Handler, which parses it on the Handler's
 * thread. Parsing has two states: echo lines until the statistics header, then summary lines.
 * Jitter is gathered from consecutive echo times and reported with the RTT summary, and the thread
 * finishes by sending one closing message that leads to onPingResult.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.talridor.rantcell.freeapppro.common.Log;

/**
 * The ping thread is created in the constructor, so its Handler is bound to the Looper of the
 * thread that constructs this test, and all listener callbacks run on that thread.
 */
class PingTest extends AbstractTest {
    private final PingThread mPingThread;

    public PingTest(String host, int packetsize, PingTestListener listener) {
        // Thread.start may only be called once, so each PingTest instance can run at most once.
        this.mPingThread = new PingThread(host, packetsize, listener);
    }


    /**
     * Checks a fixed list of directories in order and stops at the first one that holds a file
     * with the given name. It only tests that the file exists, not that it can be executed.
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;

        // Liste der Speicherorte f√ºr Binaries
        String[] locations = {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        };

        for (String location : locations) {
            if (new File(location + binaryName).exists()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Treats the presence of a "su" file in any of the known binary directories as a rooted
     * device.
     */
    private static boolean isRooted() {
        return findBinary("su");
    }


    /**
     * Avoids repeating the maker when the model string already begins with it. For example,
     * manufacturer "acme" with model "X1" gives "Acme X1", while model "acme X1" gives "Acme X1"
     * from the model alone.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input and upper-cases only the first character, leaving the
     * rest unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void run() {
        this.mPingThread.start();
    }

    @Override
    public void abort() {
        // The flag set here is read only when the next output line arrives, so an abort takes
        // effect after the next line is read or when the output ends.
        super.abort();
        this.mPingThread.abort();
    }

    /**
     * Callbacks are invoked from PingThread.handleMessage, so they run on the Handler's Looper
     * thread and not on the ping thread.
     */
    interface PingTestListener {
        /**
         * Called when ping command has printed the IP address of the target.
         *
         * @param ip An IP address.
         */
        void onPingResolvedIp(String ip);

        /**
         * Called when ping command echoes success response.
         *
         * @param ttl The TTL value.
         * @param ms  The time spent, in milliseconds.
         */
        void onPingResponse(int ttl, int ms);

        /**
         * Called when ping command echoes error response.
         *
         * @param err An error text.
         */
        void onPingErrorResponse(String err);

        /**
         * Called when ping command has done and printed statistics for whole session.
         *
         * @param transmitted The number of transmitted packets.
         * @param received    The number of received packets.
         * @param errors      The number of errors.
         * @param loss        The percentage value of loss.
         */
        void onPingStatistics(int transmitted, int received, int errors, int loss);

        /**
         * Called when ping command has done and printed statistics about Round-Trip Time for whole session.
         *
         * @param min    The minimum time spent, in milliseconds.
         * @param avg    The average time spent, in milliseconds.
         * @param max    The maximum time spent, in milliseconds.
         * @param mdev   The absolute difference ("mean deviation") between given RTT values, in milliseconds.
         * @param jitter The average difference between consecutive RTT values, in milliseconds.
         */
        void onPingRttStatistics(int min, int avg, int max, int mdev, int jitter);

        /**
         * Called when ping test is finished.
         *
         * @param res "OK", "ABORTED", or an error text ("ERROR" by default).
         */
        void onPingResult(String res);
    }

    /**
     * Reads the process output on its own thread but handles messages on the constructing thread.
     * mState, the jitter fields and parsing are therefore used only from handleMessage, while
     * mIsAborted is volatile because abort is called from another thread.
     */
    private static class PingThread extends Thread implements Handler.Callback {
        private static final int MSG_PROGRESS = 0;
        private static final int MSG_RESULT = 1;
        private static final int MSG_ABORT = 2;

        /**
         * processLine moves from STATE_PING to STATE_STATS once, when it sees the statistics
         * header, and never moves back.
         */
        private static final int STATE_PING = 0;
        private static final int STATE_STATS = 1;

        /**
         * Matches only when the resolved address is printed in parentheses as digits and dots at
         * least seven characters long, which is the shortest dotted IPv4 form.
         */
        private final static Pattern PATTERN_HEADER = Pattern.compile(
                "^PING.*?\\(([0-9.]{7,})\\).*?bytes of data."
        );

        /**
         * Group 4 is the whole milliseconds and group 5 the optional fraction. matches() requires
         * the line to end at "ms", so any trailing text makes the line fall through to the later
         * patterns.
         */
        private final static Pattern PATTERN_NORMAL_ECHO = Pattern.compile(
                "^\\d+ bytes from ([^:]+): icmp_seq=(\\d+) ttl=(\\d+) time=(\\d+)(?:\\.(\\d+))? ms"
        );

        private final static Pattern PATTERN_ERROR_ECHO = Pattern.compile(
                "^From (.*?):? icmp_seq=(\\d+) (.*)"
        );

        private final static Pattern PATTERN_STATS_HEADER = Pattern.compile(
                "^--- .*? ping statistics ---"
        );

        /**
         * Group 3 is present only when an errors clause exists, and group 4 holds its count. A
         * fractional loss such as "12.5%" is captured as 12 in group 5.
         */
        private final static Pattern PATTERN_STATS = Pattern.compile(
                "^(\\d+) packets transmitted, (\\d+) received(, \\+?(\\d+) errors)?, (\\d+)(?:\\.\\d+)?% packet loss, time (\\d+)ms"
        );

        private final static Pattern PATTERN_STATS_RTT = Pattern.compile(
                "^rtt min/avg/max/mdev = (\\d+\\.\\d+)/(\\d+\\.\\d+)/(\\d+\\.\\d+)/(\\d+\\.\\d+) .*"
        );

        private final String mHost;
        /**
         * Stored as a single argument, such as "-s56", so the size is passed joined to the flag.
         */
        private final String mPacketSize;
        private final PingTestListener mListener;
        private final Handler mHandler;
        private Process mProcess = null;
        /**
         * Starts as "ERROR" and is replaced by unrecognised output lines, exception messages, or
         * "OK" once the RTT summary is parsed.
         */
        private String mResult = "ERROR";
        private int mState = STATE_PING;
        private volatile boolean mIsAborted = false;
        /**
         * mTempJitter holds the previous echo time, with 0 meaning none yet; mTotalJitter sums
         * absolute differences; mCountJitter counts those differences.
         */
        private float mTempJitter, mTotalJitter;
        private int mCountJitter;
        String Model;


        public PingThread(String host, int packetsize, PingTestListener listener) {
            mHost = host;
            mPacketSize = "-s" + packetsize;
            mListener = listener;
            // Handler(Callback) uses the Looper of the current thread, so this constructor must
            // run on a thread that has a Looper.
            mHandler = new Handler(this);
        }

        @Override
        public void run() {
            Log.d("Running ping test. Host: " + mHost);
            // The jitter state is reset on each run so that sums from an earlier session do not
            // carry over.
            mTempJitter = 0;
            mCountJitter = 0;
            mTotalJitter = 0;
            Model = getDeviceName();
            boolean abortSent = false;

            try {

                // The busybox ping under su is used only on rooted devices whose name equals one
                // exact string; every other device uses the system ping.
                if (isRooted() && Model.equals("Samsung SM-G900F")) {
                    mProcess = new ProcessBuilder()
                            .command("su", "/system/xbin/busybox", "ping", "-nc", "4", mPacketSize, mHost)
                            .redirectErrorStream(true)
                            .start();
                } else {
                    mProcess = new ProcessBuilder()
                            .command("/system/bin/ping", "-nc", "4", mPacketSize, mHost)
                            .redirectErrorStream(true)
                            .start();
                }
                // Standard error is merged into this stream, so error text from ping is parsed as
                // ordinary lines too.
                LineNumberReader reader = new LineNumberReader(
                        new InputStreamReader(mProcess.getInputStream()), 512);
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The flag is checked before a line is forwarded, so the line read after
                        // an abort is dropped and no further output is parsed.
                        if (mIsAborted) {
                            mHandler.sendEmptyMessage(MSG_ABORT);
                            abortSent = true;
                            break;
                        }
                        if (line.length() > 0) {
                            mHandler.obtainMessage(MSG_PROGRESS, line).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    handleException(e);
                } finally {
                    // Closing the reader in finally frees the stream even when reading throws; a
                    // failure in close itself reaches the outer catch.
                    reader.close();
                }
            } catch (IOException e) {
                handleException(e);
            }

            // After an abort, MSG_ABORT is sent once (here if the loop did not send it), so the
            // normal result message is skipped to report one outcome only.
            if (!mIsAborted) {
                mHandler.sendEmptyMessage(MSG_RESULT);
            } else if (!abortSent) {
                mHandler.sendEmptyMessage(MSG_ABORT);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Lines are parsed here, on the Handler thread, in the order the ping thread
                // posted them.
                case MSG_PROGRESS: {
                    final String line = (String) msg.obj;
                    processLine(line);
                    break;
                }
                case MSG_RESULT: {
                    // The process is destroyed when the result is delivered, not when reading
                    // stops; clearing the field makes a second destroy impossible.
                    if (mProcess != null) {
                        mProcess.destroy();
                        mProcess = null;
                    }
                    mListener.onPingResult(mResult);
                    break;
                }
                case MSG_ABORT: {
                    if (mProcess != null) {
                        mProcess.destroy();
                        mProcess = null;
                    }
                    mListener.onPingResult("ABORTED");
                    break;
                }
                default: {
                    // Only the three message codes above are ever sent, so any other code stops
                    // with an exception.
                    throw new IllegalStateException();
                }
            }
            return true;
        }

        private void processLine(String line) {
            Log.d("PingResponse " + line);
            switch (mState) {
                case STATE_PING: {
                    Matcher m;
                    // Order matters: the header and normal echo are tried before the looser error
                    // pattern. A line that matches none of the four is kept as the result text.
                    if ((m = PATTERN_HEADER.matcher(line)).matches()) {
                        mListener.onPingResolvedIp(m.group(1));
                    } else if ((m = PATTERN_NORMAL_ECHO.matcher(line)).matches()) {
                        final int ttl = Integer.parseInt(m.group(3));

                        String timeStr = m.group(4);
                        String fractionPart = m.group(5);

                        android.util.Log.d("PingResponse", "Original timeStr: " + timeStr);
                        android.util.Log.d("PingResponse", "Original timeDecimal: " + fractionPart);


                        if (fractionPart != null && !fractionPart.isEmpty()) {
                            timeStr = timeStr + "." + fractionPart;
                            // Update timeStr to include decimal part
                        }
                        android.util.Log.d("PingResponse", "Original timeStr: " + timeStr);

                        // Determine ms and round if necessary
                        int ms;
                        // Rounds a fractional time to the nearest millisecond. For example,
                        // "time=12.6 ms" gives "12" and "6", which become "12.6" and round to 13.
                        if (timeStr.contains(".")) {
                            // If decimal point exists, parse as float and round
                            ms = Math.round(Float.parseFloat(timeStr));
                            android.util.Log.d("PingResponse", "Rounded rtt: " + ms);
                        } else {
                            // If no decimal point, parse directly as integer
                            ms = Integer.parseInt(timeStr);
                            android.util.Log.d("PingResponse", "Parsed rtt: " + ms);
                        }
                        android.util.Log.d("rttcheck", "rtt:" + ms);

                        float timeFloat;
                        if (fractionPart == null) {
                            timeFloat = Float.parseFloat(m.group(4));
                        } else {
                            timeFloat = Float.parseFloat(m.group(4) + "." + fractionPart);
                        }

                        // Accumulate the difference between consecutive RTTs for the jitter
                        if (mTempJitter == 0) {
                            mTempJitter = timeFloat;

                        } else {
                            mTotalJitter = mTotalJitter + Math.abs(mTempJitter - timeFloat);
                            mTempJitter = timeFloat;
                            mCountJitter++;

                        }
                        android.util.Log.d("processline", m.group(4) + "  " + mCountJitter + "  " + mTotalJitter);
                        mListener.onPingResponse(ttl, ms);
                    } else if ((m = PATTERN_ERROR_ECHO.matcher(line)).matches()) {
                        mListener.onPingErrorResponse(m.group(3));
                    } else if (PATTERN_STATS_HEADER.matcher(line).matches()) {
                        Log.d("PATTERN_STATS_HEADER");
                        mState = STATE_STATS;
                    } else {
                        // The last unmatched ping-phase line becomes the result, so an error
                        // message printed by ping is passed to onPingResult unless the RTT summary
                        // later sets "OK".
                        mResult = line;
                    }
                    break;
                }
                case STATE_STATS: {
                    Matcher m;
                    if ((m = PATTERN_STATS.matcher(line)).matches()) {
                        final int transmit = Integer.parseInt(m.group(1));
                        final int received = Integer.parseInt(m.group(2));
                        // The errors count is read from group 4 only when the optional clause in
                        // group 3 matched; otherwise it is 0. For example, "4 packets transmitted,
                        // 3 received, 25% packet loss, time 3004ms" gives 4, 3, 0 and 25.
                        final int errors = m.group(3) != null ? Integer.parseInt(m.group(4)) : 0;
                        final int loss = Integer.parseInt(m.group(5));
                        mListener.onPingStatistics(transmit, received, errors, loss);
                    } else if ((m = PATTERN_STATS_RTT.matcher(line)).matches()) {
                        float minFloat = Float.parseFloat(m.group(1));
                        float avgFloat = Float.parseFloat(m.group(2));
                        float maxFloat = Float.parseFloat(m.group(3));
                        float mdevFloat = Float.parseFloat(m.group(4));
                        android.util.Log.d("PingResponse", "Raw minFloat: " + minFloat);
                        android.util.Log.d("PingResponse", "Raw avgFloat: " + avgFloat);
                        android.util.Log.d("PingResponse", "Raw maxFloat: " + maxFloat);
                        android.util.Log.d("PingResponse", "Raw mdevFloat: " + mdevFloat);

                        int min = Math.round(minFloat);
                        int avg = Math.round(avgFloat);
                        int max = Math.round(maxFloat);
                        int mdev = Math.round(mdevFloat);


                        android.util.Log.d("PingResponse", "min: " + min);
                        android.util.Log.d("PingResponse", "avg: " + avg);
                        android.util.Log.d("PingResponse", "max: " + max);
                        android.util.Log.d("PingResponse", "mdev: " + mdev);

                        int avgJitter;
                        // The average jitter is truncated toward zero and then raised to at least
                        // 1 whenever one or more differences were recorded. With a total of 1.6
                        // over 2, for example, 0.8 truncates to 0 and is reported as 1; with no
                        // differences at all, 0 is reported.
                        if (mCountJitter > 0) {
                            avgJitter = (int) (mTotalJitter / mCountJitter);
                            if (avgJitter == 0) {
                                avgJitter = 1;
                            }
                        } else {
                            avgJitter = 0;
                        }
                        Log.d("processLine1: avg Jitter : " + avgJitter + " " + mTotalJitter / mCountJitter);
                        mListener.onPingRttStatistics(min, avg, max, mdev, avgJitter);
                        // "OK" is set only when the RTT summary line is parsed, so a session that
                        // prints no RTT line keeps the earlier error text.
                        mResult = "OK";
                    }
                    break;
                }
            }
        }

        /**
         * Runs on the ping thread. A null exception message leaves the previous result text in
         * place.
         */
        private void handleException(Exception e) {
            final String msg = e.getMessage();
            Log.e(msg, e);
            if (msg != null) {
                mResult = e.getMessage();
            }
        }

        public void abort() {
            mIsAborted = true;
        }
    }
}
