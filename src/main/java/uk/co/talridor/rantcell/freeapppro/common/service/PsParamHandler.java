/*
 * Measures packet-switched data activity for reports. It turns TrafficStats byte counters into
 * uplink and downlink throughput strings, labels the active network type, and runs a four-packet
 * ping to summarise loss and average round-trip time. All state lives in static fields shared by
 * every instance and caller: byte baselines, the last sample time, and per-direction sample slots
 * with their counters. mContext must be set before CalcAndGetPsStats, getDataType, isRoaming or
 * getPingResult run, and getDataType also reads the telephony manager held by ParamHandler.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

public class PsParamHandler implements Runnable {
    private static final Pattern PATTERN_HEADER = Pattern
            .compile("^PING.*?\\(([0-9.]{7,})\\).*?bytes of data.");
    private static final Pattern PATTERN_NORMAL_ECHO = Pattern
            .compile("^\\d+ bytes from ([^:]+): icmp_seq=(\\d+) ttl=(\\d+) time=(\\d+)(?:\\.\\d+)? ms");
    private static final Pattern PATTERN_ERROR_ECHO = Pattern
            .compile("^From (.*?):? icmp_seq=(\\d+) (.*)");
    private static final Pattern PATTERN_STATS_HEADER = Pattern
            .compile("^--- .*? ping statistics ---");
    /**
     * Group 1 is packets sent and group 2 packets received; group 3 is the optional errors clause,
     * with its count in group 4. For example, "4 packets transmitted, 4 received, 0% packet loss,
     * time 3004ms" matches with groups 3 and 4 null.
     */
    private static final Pattern PATTERN_STATS = Pattern
            .compile("^(\\d+) packets transmitted, (\\d+) received(, \\+?(\\d+) errors)?, (\\d+)(?:\\.\\d+)?% packet loss, time (\\d+)ms");
    /**
     * Groups 1 to 4 hold only the integer parts of min, avg, max and mdev. For "rtt
     * min/avg/max/mdev = 12.3/15.8/20.1/2.9 ms", group 2 is "15".
     */
    private static final Pattern PATTERN_STATS_RTT = Pattern
            .compile("^rtt min/avg/max/mdev = (\\d+)(?:\\.\\d+)?/(\\d+)(?:\\.\\d+)?/(\\d+)(?:\\.\\d+)?/(\\d+)(?:\\.\\d+)? .*");
    static final String ACTIVITY_SERVICE = "activity";
    public static final int MSECS_PER_SEC = 1000;
    public static final int MAX_NUM_OF_SAMPLES_TO_CAPTURE = 2;
    /**
     * Holds the running ping process, and is cleared in getPingResult's finally block once the
     * process is destroyed.
     */
    static Process mProcess = null;
    /**
     * The minimum gap in milliseconds between two throughput samples in CalcAndGetPsStats.
     */
    public static final float SAMPLING_TIME = (1 * MSECS_PER_SEC);
    public static Context mContext;
    public static BufferedWriter out = null;
    /**
     * These baselines are shared. CalcAndGetPsStats stores total-interface counters here, while
     * CalcUlStats and CalcDlStats store mobile-only counters, so a call to either side moves the
     * baseline the other compares against.
     */
    private static long mPrevTxBytes = 0, mPrevRxBytes = 0;
    private long mTotalBytes;
    Handler mPsParamHandler;
    private static double AvgUlThroughput = 0;
    private static double AvgDlThroughput = 0;
    private static long TotalTxBytes = 0;
    private static long TotalRxBytes = 0;
    private static int NumOfTxSamples = 0;
    private static int NumOfRxSamples = 0;
    /**
     * Zero means no baseline has been taken, so the next CalcAndGetPsStats call only records
     * counters and reports zeros.
     */
    private static long mPrevTime = 0;
    /**
     * Each slot holds one byte delta from CalcUlStats or CalcDlStats. Two slots fill per batch,
     * until ResetTpParams or CalcAndGetPsStats clears the counters.
     */
    private static long[] UlTxBytesSamples = new long[MAX_NUM_OF_SAMPLES_TO_CAPTURE];
    private static long[] DlRxBytesSamples = new long[MAX_NUM_OF_SAMPLES_TO_CAPTURE];
    public static boolean shouldContPsParamHdlrThread = false;

/**
 * Resets the shared static baselines, totals and sample arrays for every user of the class.
 * mPrevTime and the two sample counters keep their values.
 */
public PsParamHandler() {
    mPrevTxBytes = 0;
    mPrevRxBytes = 0;
    AvgUlThroughput = 0;
    AvgDlThroughput = 0;
    TotalTxBytes = 0;
    TotalRxBytes = 0;
    UlTxBytesSamples = new long[MAX_NUM_OF_SAMPLES_TO_CAPTURE];
    DlRxBytesSamples = new long[MAX_NUM_OF_SAMPLES_TO_CAPTURE];
    shouldContPsParamHdlrThread = false;
}

@Override
public void run() {
}

/**
 * Returns ",UL,DL,TxBytes,RxBytes,", with throughput in Kbit/s and byte counts for the last
 * sampled interval. A value is written as "0.0" when nothing moved or no network is connected. For
 * example, 128000 bytes sent over 2000 ms gives 128000*1000/2000 = 64000 B/s and 64000*8/1024 =
 * 500.0, so the output starts ",500.0,". Less than SAMPLING_TIME after the previous sample,
 * nothing is measured and the totals cleared below stay zero, so all four fields are zero.
 */
static String CalcAndGetPsStats(int dataIndex) {
    Log.e("PsParamHandler : CalcAndGetPsStats : Enter");
    String PsStatsStr = "";
    // Clearing the totals first means a call that takes no new sample reports zeros rather than
    // the previous interval's values.
    AvgUlThroughput = 0;
    AvgDlThroughput = 0;
    TotalTxBytes = 0;
    TotalRxBytes = 0;
    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    // "PrevData" is the network label saved at the end of the previous call, or "-" if none has
    // been saved.
    String mPrevSwitchData = mPref.getString("PrevData", "-");

    long currentTime = System.currentTimeMillis(), timeDelta = 0;

    if (mPrevTime == 0) {
        mPrevTime = currentTime;
        mPrevTxBytes = TrafficStats.getTotalTxBytes();
        mPrevRxBytes = TrafficStats.getTotalRxBytes();
    } else if ((timeDelta = (currentTime - mPrevTime)) >= SAMPLING_TIME) {
        long currentTxBytes, byteDeltaTx, txRate;
        long currentRxBytes, byteDeltaRx, rxRate;

        currentTxBytes = TrafficStats.getTotalTxBytes();
        currentRxBytes = TrafficStats.getTotalRxBytes();

        // TrafficStats totals can read lower than the stored baseline; this re-reads once, and a
        // delta that is still negative counts as zero.
        if (currentTxBytes < mPrevTxBytes) {
            currentTxBytes = TrafficStats.getTotalTxBytes();
        }
        byteDeltaTx = Math.max(0, currentTxBytes - mPrevTxBytes);
        timeDelta = (currentTime - mPrevTime);

        txRate = (currentTime != mPrevTime) &&
                (timeDelta != 0) ? ((byteDeltaTx * MSECS_PER_SEC) / timeDelta) : 0;
        TotalTxBytes = byteDeltaTx;

        AvgUlThroughput = (txRate * 8.0) / 1024;                                    //Kbits/sec

        if (currentRxBytes < mPrevRxBytes) {
            currentRxBytes = TrafficStats.getTotalRxBytes();
        }
        byteDeltaRx = Math.max(0, currentRxBytes - mPrevRxBytes);

        timeDelta = (currentTime - mPrevTime);

        rxRate = (currentTime != mPrevTime) &&
                (timeDelta != 0) ? ((byteDeltaRx * MSECS_PER_SEC) / timeDelta) : 0;
        TotalRxBytes = byteDeltaRx;

        AvgDlThroughput = (rxRate * 8.0) / 1024;                                    //Kbits/sec
        mPrevTime = currentTime;
        mPrevTxBytes = currentTxBytes;
        mPrevRxBytes = currentRxBytes;
    }

    // Report zeros when the previous sample was on WIFI and the network has changed since
    if (!mPrevSwitchData.equalsIgnoreCase("WIFI") || getDataType().equalsIgnoreCase(mPrevSwitchData)) {
        if ((TotalTxBytes > 0) && !(getDataType().equals("-"))) {
            PsStatsStr += "," + AvgUlThroughput;
        } else {
            PsStatsStr += ",0.0";
        }

        PsStatsStr += ",";

        if ((TotalRxBytes > 0) && !(getDataType().equals("-"))) {
            PsStatsStr += "" + AvgDlThroughput + ",";
        } else {
            PsStatsStr += "0.0,";
        }

        // Byte counts are written as integers, but their zero fallback is still the string "0.0".
        if ((TotalTxBytes > 0) && !(getDataType().equals("-"))) {
            PsStatsStr +=
                    (TotalTxBytes) + ",";
        } else {
            PsStatsStr += "0.0,";
        }

        if ((TotalRxBytes > 0) && !(getDataType().equals("-"))) {
            PsStatsStr += (TotalRxBytes) + ",";
        } else {
            PsStatsStr += "0.0,";
        }
    } else {
        writeToFile("Prev data" + mPrevSwitchData + "Current data" + getDataType());
        PsStatsStr += "," +
                "0.0,0.0," +
                "0.0,0.0,";
    }

    // Clearing the sample counters here also starts a fresh two-slot batch for CalcUlStats and
    // CalcDlStats.
    AvgUlThroughput = 0;
    AvgDlThroughput = 0;
    TotalTxBytes = 0;
    TotalRxBytes = 0;
    NumOfTxSamples = 0;
    NumOfRxSamples = 0;
    SharedPreferences.Editor editor = mPref.edit();
    // Saves the current label for the next call's WIFI comparison. apply() commits to memory at
    // once and writes to disk in the background.
    editor.putString("PrevData", getDataType());
    editor.apply();
    Log.e("PsParamHandler : CalcAndGetPsStats : PsStatsStr = " + PsStatsStr);
    Log.e("PsParamHandler : CalcAndGetPsStats : Exit");
    return PsStatsStr;
}

/**
 * Returns "-" with no connected network and "WIFI" for Wi-Fi. Any other connected network type is
 * labelled from the cellular data network type reported by ParamHandler.mTm.
 */
public static String getDataType() {
    String sActiveNet = "-";
    ConnectivityManager cm =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null &&
            activeNetwork.isConnected();

    if (isConnected) {
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            sActiveNet = "WIFI";
        else {
            int type=0;
            // getDataNetworkType is used from API 24 (N) on, and getNetworkType on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                type = ParamHandler.mTm.getDataNetworkType();
            } else {
                type = ParamHandler.mTm.getNetworkType();
            }
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    sActiveNet = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    sActiveNet = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    sActiveNet = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    sActiveNet = "EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    sActiveNet = "EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    sActiveNet = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    sActiveNet = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    sActiveNet = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    sActiveNet = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    sActiveNet = "UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    sActiveNet = "EHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    sActiveNet = "EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    sActiveNet = "HSPA+";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    sActiveNet = "IDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    sActiveNet = "LTE";
                    break;
                case 20:
                    sActiveNet = "5G";
                    break;
                // Cellular types not listed above, including the unknown type, are labelled
                // "UNKNOWN".
                default:
                    sActiveNet = "UNKNOWN";

            }
        }
    }
    return sActiveNet;
}

/**
 * Returns the package name of the top activity in the first task from getRunningTasks(1).
 */
private static String getCurrentForeGroundActivity() {
    return ((ActivityManager.RunningTaskInfo) ((ActivityManager)
            mContext.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0)).
            topActivity.getPackageName();
}

/**
 * Lists the numeric entries under /proc/uid_stat, keeps uids of 10000 and above or from 0 to 1999,
 * and maps each to its package name, or "NoAppToLog" when none exists. It collects at most three
 * names, each followed by a space. The result is padded with "NoApp" so it always has three
 * tokens; one match gives "name NoApp NoApp". The names follow the order File.list returns, which
 * is not sorted.
 */
private static String getPsStatsPerProcess() {
    String[] uidDirs;
    String CurrentApp = "";
    String appName = "", psTxString;

    File uidPath = new File("/proc/uid_stat/");
    uidDirs = uidPath.list();

    PackageManager pm = mContext.getPackageManager();
    int uid = -1, appCount = 0;

    if (uidDirs != null) {
        for (int i = 0; i < uidDirs.length; i++) {
            uid = Integer.parseInt(uidDirs[i]);
            if ((uid >= 10000) || (0 <= uid && uid < 2000)) {
                appName = pm.getNameForUid(uid);
                if (appName == null)
                    appName = "NoAppToLog";

                appName += " ";

                psTxString = appName;

                appCount++;
                if (appCount >= 3) {
                    CurrentApp += psTxString;
                    break;
                } else {
                    CurrentApp += psTxString;
                }
            }
        }
    }

    if (appCount == 2) {
        CurrentApp += "NoApp";
    } else if (appCount == 1) {
        CurrentApp += "NoApp NoApp";
    } else if (appCount == 0) {
        CurrentApp += "NoApp NoApp NoApp";
    }

    return CurrentApp;
}

/**
 * Runs ping for 4 packets with a 32-byte payload and numeric output, with stderr merged into
 * stdout. It then scans the output for the summary and RTT lines and returns
 * ",total,received,lost,avgRtt". For example, "4 packets transmitted, 3 received, 25% packet loss,
 * time 3005ms" gives ",4,3,1," followed by the average. If the process cannot start or its output
 * cannot be read, the zeros set at the top are returned.
 */
public static String getPingResult() throws UnknownHostException {
    int mTotal    = 0;
    int mReceived = 0;
    int mLost     = 0;
    int mRttAvg   = 0;
    String deviceName;

    deviceName = getDeviceName();

    try {
        // On one specific device with an su binary present, ping is run through busybox under su;
        // all other devices use the system ping binary.
        if (isRooted() && (deviceName.equals("Samsung SM-G900F"))) {
            mProcess = new ProcessBuilder()
                    .command("su", "/system/xbin/busybox",
                    "ping", "-nc", "4", "-s32",
                    "www.google.com").redirectErrorStream(true).start();
        } else {
           mProcess = new ProcessBuilder()
                    .command("/system/bin/ping", "-nc", "4", "-s32",
                    "www.google.com").redirectErrorStream(true).start();
        }

        // Reads the process output with a 512-character buffer.
        LineNumberReader r = new LineNumberReader(
                new InputStreamReader(
                        mProcess.getInputStream()), 512);
        String currentLine;
        try {
            while ((currentLine = r.readLine()) != null) {
                if (currentLine.length() > 0) {

                    // Stats always go at the end
                    Matcher statsMatcher = PATTERN_STATS.matcher(currentLine);
                    if (statsMatcher.matches()) {
                        mTotal = Integer.parseInt(statsMatcher.group(1));
                        mReceived = Integer.parseInt(statsMatcher.group(2));
                        // Lost packets are derived as sent minus received, not read from the loss
                        // percentage.
                        mLost = mTotal - mReceived;
                        continue;
                    }

                    Matcher statsRttMatcher = PATTERN_STATS_RTT.matcher(currentLine);
                    if (statsRttMatcher.matches()) {
                        mRttAvg     = Integer.parseInt(statsRttMatcher.group(2));
                        continue;
                    }

                }
            }
        } catch (IOException e) {
        } finally {
            // Closing the reader and destroying the process ensures the ping does not outlive this
            // call, even after a read error.
            try {
                r.close();
                if (mProcess != null) {
                    mProcess.destroy();
                    mProcess = null;
                }
            } catch (IOException e2) {
            }
        }
    } catch (IOException e) {
    }

    return "," +
            mTotal +
            "," +
            mReceived +
            "," +
            mLost +
            "," +
            mRttAvg;
}
/**
 * Reports the telephony roaming flag. Any exception during the lookup, such as a null context,
 * yields false.
 */
public static final Boolean isRoaming() {
    Boolean result = false;
    try {
        TelephonyManager s_telephonyManager = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean s_roaming = s_telephonyManager.isNetworkRoaming();
        if( s_roaming ) {
            result = true;
        }
    } catch (Exception e) {
        result = false;
    }
    return result;
}

/**
 * Checks a fixed list of directories in order and returns true at the first path where the named
 * file exists.
 */
public static boolean findBinary(String binaryName) {
    boolean found = false;
    String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
            "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
    for (String where : places) {
        if (new File(where + binaryName).exists()) {
            found = true;
            break;
        }
    }
    return found;
}

/**
 * Treats the device as rooted when a file named su exists in any directory findBinary checks.
 */
private static boolean isRooted() {
    if (PsParamHandler.findBinary("su")) {
        return true;
    } else return false;
}

/**
 * The startsWith test is case-sensitive. Manufacturer "maker" with model "M1" gives "Maker M1",
 * and with model "maker M1" gives "Maker M1".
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
 * Null or empty input gives "". Only the first character is upper-cased and the rest is left
 * unchanged.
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

/**
 * Nothing is done when mContext is null.
 */
public static void writeToFile(String data) {
    if (mContext != null) {
        AppDetails mAppDet = new AppDetails(mContext);
    }
}

/**
 * Records one uplink sample from the mobile-only transmit counter into the next free slot. A
 * reading below the baseline is retried once. The first sample after a zero baseline stores 0, and
 * later samples store current minus baseline, so 5000 followed by 8000 stores 3000.
 */
public void CalcUlStats() {
    long mCurrentTxBytes;

    Log.e("PsParamHandler : CalcUlStats : Enter");
    writeToFile("DLI ::PsParamHandler : CalcUlStats : Enter");
    mCurrentTxBytes = TrafficStats.getMobileTxBytes();
    if (mCurrentTxBytes < mPrevTxBytes) {
        writeToFile("Issue with current bytes " +
                mCurrentTxBytes + "and previous bytes" +
                mPrevTxBytes + "So trying second time to fetch values");
        mCurrentTxBytes = TrafficStats.getMobileTxBytes();
    }
    writeToFile("DLI ::CurrentTxbytes" + mCurrentTxBytes);
    // UNSUPPORTED is negative, so with a positive baseline the retry above runs once before this
    // check is reached.
    if (mCurrentTxBytes == TrafficStats.UNSUPPORTED) {
        Log.e("PsParamHandler : CalcUlStats : TrafficStats API is unsupported on this device!");
        writeToFile("DLI  ::PsParamHandler : CalcUlStats : TrafficStats API is unsupported on this device!");
        //TODO: TrafficStats API unsupported handling
    } else {
        writeToFile("DLI :: number of tx samples" + NumOfTxSamples);
        if (NumOfTxSamples < MAX_NUM_OF_SAMPLES_TO_CAPTURE) {
            writeToFile("DLI :: Prevbytes"+mPrevTxBytes);
            if (mPrevTxBytes != 0) {
                // Math.max keeps a counter that is still lower after the retry from producing a
                // negative sample.
                UlTxBytesSamples[NumOfTxSamples] = Math.max(0, mCurrentTxBytes - mPrevTxBytes);
            } else {
                UlTxBytesSamples[NumOfTxSamples] = 0;
            }
            NumOfTxSamples++;
            writeToFile("DLI ::PsParamHandler : CalcUlStats : mPrevTxBytes = " + mPrevTxBytes +
                    " : mCurrentTxBytes = " + mCurrentTxBytes);
            Log.e("PsParamHandler : CalcUlStats : mPrevTxBytes = " + mPrevTxBytes +
                    " : mCurrentTxBytes = " + mCurrentTxBytes);

            mPrevTxBytes = mCurrentTxBytes;
        } else {
            writeToFile("DLI ::PsParamHandler : CalcUlStats : Couldn't log Tx stats as the samples got exhausted");
            Log.e("PsParamHandler : CalcUlStats : Couldn't log Tx stats as the samples got exhausted");
        }
    }

    Log.e("PsParamHandler : CalcUlStats : Exit");
    writeToFile("DLI ::PsParamHandler : CalcUlStats : Exit");
}

/**
 * Mirrors CalcUlStats for the mobile-only receive counter and DlRxBytesSamples, with the same
 * retry, two-slot limit and baseline rules.
 */
public void CalcDlStats() {
    long mCurrentRxBytes;

    Log.e("PsParamHandler : CalcDlStats : Enter");
    mCurrentRxBytes = TrafficStats.getMobileRxBytes();
    if (mCurrentRxBytes < mPrevRxBytes) {
        writeToFile("Issue with current bytes " + mCurrentRxBytes + "and previous bytes" + mPrevRxBytes + "So trying second time to fetch values");
        mCurrentRxBytes = TrafficStats.getMobileRxBytes();
    }
    if (mCurrentRxBytes == TrafficStats.UNSUPPORTED) {
	Log.e("PsParamHandler : CalcDlStats : TrafficStats API is unsupported on this device!");
        //TODO: TrafficStats API unsupported handling
    } else {
        if (NumOfRxSamples < MAX_NUM_OF_SAMPLES_TO_CAPTURE) {
            if (mPrevRxBytes != 0) {
                DlRxBytesSamples[NumOfRxSamples] = Math.max(0, mCurrentRxBytes - mPrevRxBytes);
            } else {
                DlRxBytesSamples[NumOfRxSamples] = 0;
            }
            NumOfRxSamples++;
            Log.e("PsParamHandler : CalcUlStats : mPrevRxBytes = " + mPrevRxBytes +
                    " : mCurrentRxBytes = " + mCurrentRxBytes);

            mPrevRxBytes = mCurrentRxBytes;
        } else {
            Log.e("PsParamHandler : CalcDlStats : Couldn't log Rx stats as the samples got exhausted");
        }
    }
    Log.e("PsParamHandler : CalcDlThroughput : Exit");
}

/**
 * Clears the totals and sample counters only. Byte baselines, mPrevTime and old slot contents
 * remain, and the slots are overwritten by the next samples.
 */
void ResetTpParams() {
    AvgUlThroughput = 0;
    AvgDlThroughput = 0;
    TotalTxBytes = 0;
    TotalRxBytes = 0;
    NumOfTxSamples = 0;
    NumOfRxSamples = 0;
}

}
