/*
 * Listens to telephony callbacks and keeps a process-wide picture of call state, signal strength,
 * display network type, data state and service state, which it turns into comma-separated text for
 * the rest of the app. onCallStateChanged records a coarse call state string, and getCallEventStr
 * later reports that state once per transition. A ContentObserver on the newest call-log row
 * counts outgoing, incoming, setup-failed and dropped calls in static counters, and it remembers
 * the previous call in default SharedPreferences. getSignalStrength chooses a 2G/3G, LTE or NR
 * path from the voice network type and the registered cell, and builds the seven-field block kept
 * in mRssi. Most state is static, so the last constructed instance and the shared mContext serve
 * the static getters, and ParamHandler.mTm must be set before most readings work.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;

import androidx.annotation.ColorInt;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executor;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * passively detect events occurred and takes the use of mobile network
 */

public class MyPassivePhoneStateListener extends PhoneStateListener implements Handler.Callback {

    /**
     * Coarse call state written by onCallStateChanged ("IDLE", "RINGING", "OFFHOOK", "CALLSETUP")
     * and read by getCallEventStr, which also rewrites "CALLSETUP" to "OFFHOOK" once it has been
     * reported.
     */
    public static String CsCallState = "NoCallEvents";
    /**
     * The most recently constructed instance, assigned in the constructor; getCallEventStr needs
     * it to be non-null before it can refresh mRssi from live signal data.
     */
    public static MyPassivePhoneStateListener myPassivePhoneStateListener = null;
    /**
     * Set on every OFFHOOK and cleared on the next IDLE, so the main-looper post in the IDLE
     * branch runs at most once per off-hook period.
     */
    private static boolean isPhoneUnHooked = false;
    public static boolean phoneRinging = false;
    public static boolean callintiated = false;
    static String prevCsCallEvent = "UNKNOWN";
    /**
     * Starts true so that a fresh IDLE state is not reported as a release; RINGING and OFFHOOK
     * polls clear it, and the first IDLE poll afterwards reports "CsCallReleased" once and sets it
     * again.
     */
    private static boolean isCallIdleEventConsumed = true;
    /**
     * While false, the next OFFHOOK callback is recorded as "CALLSETUP" instead of "OFFHOOK". A
     * RINGING poll sets it true, so answering an incoming call goes straight to "OFFHOOK" as long
     * as a poll ran while the phone was ringing.
     */
    static boolean isCallSetupEventConsumed = false;
    static String incomingNo;
    /**
     * Counters come in pairs: names ending in "id" count calls made while getLocationType()
     * returned "I", and the plain names count calls under any other location type.
     */
    static int outgoingcallcount = 0;
    static int outgoingcallcountid = 0;
    static int incomingcallcount = 0;
    static int incomingcallcountid = 0;
    static int droppedcallcount = 0;
    static int droppedcallcountid = 0;
    static int setupfailedcallcount = 0;
    static int setupfailedcallcountid = 0;
    static int setupcallcount = 0;
    static int setupcallcountid = 0;
    /**
     * Running sum of call-log durations (in seconds) of connected outgoing calls, paired with
     * countforcallavg, which counts the calls added; getAvgCallDuration divides one by the other.
     */
    private static int totalcallduration = 0;
    private static int countforcallavg = 0;
    public static BufferedWriter out = null;
    static SignalStrength mSignalStrength;
    /**
     * Seven comma-separated fields in the order of the feedback header's signal columns: RSRP,
     * RSRQ, SNR, ssRSRP, ssRSRQ, ssSINR, RSSI/RSCP. The default uses the literal text "null" for
     * each field.
     */
    static String mRssi = "null,null,null,null,null,null,null";
    private static WindowManager mWindowManager;
    private static final String TAG = "Mypassivephonestate";
    private static boolean callsetupfailure = false;

    /**
     * Static and shared by every instance and by the static helpers; the constructor or setContext
     * overwrites it, so the last assignment wins.
     */
    static Context mContext = null;

    /**
     * These four values equal the TelephonyManager DATA_* constants (0 to 3) that
     * onDataConnectionStateChanged receives, so the switch there can match the incoming state
     * directly.
     */
    final int DATA_DISCONNECTED = 0;
    final int DATA_CONNECTING = 1;
    static final int DATA_CONNECTED = 2;
    final int DATA_SUSPENDED = 3;
    Timer timer;
    /**
     * Starts at -1, which matches no DATA_* value, so isMobileDataActivated returns false until
     * the first data-state callback arrives.
     */
    static int dataConnectivityState = -1;
    private NetworkMonitor mNetworkMonitor;
    private static final String UNKNOWNOPNAME = "-";
    private ContentObserver mObserver;
    private Cursor mCursor;
    private boolean mHasCallLogChanged = false;
    private boolean mHasBecomeIdle = false;
    private boolean mHasEndedCall = false;
    private boolean mHasPublishedResult = false;
    private boolean mHandleMessageCalled = false;
    private boolean mHasBeenOffhook = false;
    /**
     * Duration in seconds of the newest call-log row, set by the observer. It is forced to 0 when
     * the cursor is empty, and a value of 0 or less counts as a setup failure.
     */
    private int mActualDuration = -1;
    private int mCallSetupMs = 0;
    private long mCallEndTime;
    private String UNKNOWN = "?";
    /**
     * Built with this listener as its callback, and the content observer delivers onChange through
     * it; the IDLE branch clears its pending "what == 0" messages.
     */
    private final Handler mHandler;
    private ParamHandler mParamHandler;
    private View feedbackView;
    private boolean is5gSignalActive;
    private boolean isCarrierAggregation;

    /**
     * Written only by the inner CustomPhoneStateListener, which also sets cellSig from the last
     * cell it examines in that list.
     */
    List<CellInfo> cellInfoList;
    Integer cellSig;

    /**
     * Registers the call-log observer on a cursor over the newest call-log row, so that a later
     * change to that row triggers OutgoingCallLogObserver.onChange. The static mContext and
     * myPassivePhoneStateListener are replaced each time an instance is built.
     */
    public MyPassivePhoneStateListener(Context context) {
        super();
        mContext = context;
        mHandler = new Handler(this);
        mNetworkMonitor = NetworkMonitor.getInstance(context);
        mObserver = new OutgoingCallLogObserver(mHandler);
        mParamHandler = ParamHandler.getInstance(mContext);
        myPassivePhoneStateListener = this;

        // getCallCursor can return null, for example when the provider gives no cursor; in that
        // case no observer is registered and call counting never runs for this instance.
        try {
            mCursor = getCallCursor();
            if (mCursor != null) {
                mCursor.registerContentObserver(mObserver);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the ASU level of a GSM cell, or -1 for a null cell or any other cell type.
     */
    public static int getgsmrssi(CellInfo cellinfo) {
        int asulevel = -1;
        if (cellinfo instanceof CellInfoGsm) {
            CellInfoGsm cellInfogsm = (CellInfoGsm) cellinfo;
            asulevel = cellInfogsm.getCellSignalStrength().getAsuLevel();
        }
        return asulevel;
    }

    /**
     * Returns the WCDMA cell's ASU level, or -1 when the cell is not WCDMA.
     */
    public static int getWcdmaRscp(CellInfo cellinfo) {
        int asulevel = -1;
        if (cellinfo instanceof CellInfoWcdma) {
            CellInfoWcdma ce = (CellInfoWcdma) cellinfo;
            asulevel = ce.getCellSignalStrength().getAsuLevel();
        }
        return asulevel;
    }

    /**
     * Avoids repeating the maker when the model string already begins with it: maker "maker" and
     * model "maker Z2" give "Maker Z2", while model "Z2" gives "Maker Z2".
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
     * Upper-cases only the first character and leaves the rest as it is; null or empty input gives
     * "".
     */
    private static String capitalize(final String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char firstChar = str.charAt(0);
        if (Character.isUpperCase(firstChar)) {
            return str;
        } else {
            return Character.toUpperCase(firstChar) + str.substring(1);
        }
    }

    /**
     * Builds "NS,<wifi rssi>,<event>" and, as a side effect, refreshes the static mRssi block.
     * Each branch also updates the consumed flags, so that a release or a setup is reported on one
     * poll only and later polls fall back to "NoCallEvents" or "CallInProgress".
     */
    public static String getCallEventStr() {
        String callEventStr = "NS";
        if (MyPassivePhoneStateListener.myPassivePhoneStateListener != null) {
            // From API 28 the strength is read fresh from the TelephonyManager; on older releases
            // the last value stored by onSignalStrengthsChanged is used.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                mSignalStrength = ParamHandler.mTm.getSignalStrength();
            }
            mRssi = myPassivePhoneStateListener.getSignalStrength(mSignalStrength);
        } else {
            mRssi = "null,null,null,null,null,null,null";
        }

        callEventStr += "," + getWifiRssi() + ",";
        // IDLE is reported as a release only once; after that, isCallIdleEventConsumed is true and
        // an unchanged "IDLE" state falls through to the final else branch.
        if (CsCallState.contains("IDLE") && (isCallIdleEventConsumed == false)) {
            callEventStr += "CsCallReleased";
            isCallIdleEventConsumed = true;
            Log.e("FILTER" + "Call released");
        } else if (CsCallState.contains("RINGING")) {
            callEventStr += "Ringing";
            isCallIdleEventConsumed = false;
            isCallSetupEventConsumed = true;
            Log.e("FILTER" + "Ringing");
        } else if (CsCallState.contains("OFFHOOK")) {
            callEventStr += "CallInProgress";
            isCallIdleEventConsumed = false;
            isCallSetupEventConsumed = false;
            Log.e("FILTER" + "Call in progress");
        } else if (CsCallState.contains("CALLSETUP")) {
            callEventStr += "CallSetup";
            Log.e("ATTEN : MyPhoneStateListener : getCallEventStr : CALLSETUP being reported");
            isCallSetupEventConsumed = true;
            CsCallState = "OFFHOOK";
            callintiated = true;
            callsetupfailure = false;
            Log.e("FILTER" + "Call setup");
        } else {
            callEventStr += "NoCallEvents";
            isCallSetupEventConsumed = false;
            Log.e("FILTER" + "No call events");
        }
        return callEventStr;
    }

    /**
     * Returns the connected Wi-Fi RSSI in dBm as text, or "NS" when Wi-Fi is not connected or any
     * step throws, since every exception is swallowed.
     */
    public static String getWifiRssi() {
        String wifiStrength = "NS";
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi != null) {
                if (mWifi.isConnected()) {
                    WifiManager wifiManager = null;
                    wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wifiInfo = null;
                    if (wifiManager != null) {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                    int wifi = wifiInfo.getRssi();
                    if (String.valueOf(wifi) != null) {
                        wifiStrength = String.valueOf(wifiInfo.getRssi());
                    }
                }
            }
        } catch (Exception e) {
        }
        return wifiStrength;
    }

    /**
     * Integer average in seconds, and 0 when there are no samples; for example a total of 7 over 2
     * calls gives 3.
     */
    public static int getAvgCallDuration() {
        if (totalcallduration != 0 && countforcallavg != 0) {
            return (totalcallduration / countforcallavg);
        }
        return 0;
    }

    /**
     * Falls back to "unknown" when the application reports a null location type; the lookup is
     * done twice, once to test and once to read.
     */
    public static String getLocationType() {
        String locationType = "unknown";
        if (GpsHandlerLocationType() != null) {
            locationType = GpsHandlerLocationType();
        }
        return locationType;

    }

    public static String GpsHandlerLocationType() {
        CallTestApplication callTestApplication = ((CallTestApplication) mContext.getApplicationContext());
        return callTestApplication.getLocationType();
    }

    /**
     * Pulls one NR field out of SignalStrength.toString() on API 29 and later. It splits on
     * commas, finds the "mNr=CellSignalStrengthNr:" part, strips that prefix and the braces, then
     * splits on "=". If no part matches, or on older releases, it returns "UNKNOWN", which
     * getValidString turns into "NS".
     */
    private static String nrSignalParsing(TelephonyManager telephonyManager, String type) {
        String fieldValue = "UNKNOWN";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            SignalStrength strength = telephonyManager.getSignalStrength();
            if (strength == null) {
                return fieldValue;
            }
            String signalStrength = strength.toString();
            String[] parts = signalStrength.split(",");

            for (int i = 0; i < parts.length; i++) {
                if (parts[i].contains("mNr=CellSignalStrengthNr:")) {

                    String replceFirst = parts[i].replace("mNr=CellSignalStrengthNr:{", "");
                    replceFirst = replceFirst.replace("}", "");
                    // The "=" split leaves each value at the start of the next piece, with
                    // surrounding spaces; for a fragment "ssRsrp = -95 ssRsrq = -11", the piece
                    // after "ssRsrp" is " -95 ssRsrq ", and its second space-separated token is
                    // "-95".
                    String[] values = replceFirst.split("=");
                    for (int j = 0; j < values.length; j++) {
                        if (values[j].contains(type)) {
                            // Any later piece that also contains the type name overwrites the
                            // value, so the last match wins.
                            String value = values[j + 1].split(" ")[1];
                            fieldValue = value;
                        }
                    }
                }
            }
        }
        return fieldValue;
    }

    /**
     * Returns the LTE cell's RSRP, or -1 for non-LTE cells. Below API 26 it reads the third
     * space-separated token of the strength text, keeps only its digits and negates them, so a
     * token "rsrp=-98" becomes -98.
     */
    public static int getLteRsrp(CellInfo cellInfo) {
        int rsrp = -1;
        if (cellInfo instanceof CellInfoLte) {
            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                rsrp = cellInfoLte.getCellSignalStrength().getRsrp();
            } else {
                String rssi = cellInfoLte.getCellSignalStrength().toString();
                String[] parts = rssi.split(" ");
                String test = parts[2].replaceAll("[^0-9]", "");
                rsrp = Integer.parseInt("-" + test);
            }
        }
        return rsrp;
    }

    /**
     * Same approach as getLteRsrp, but for RSRQ: below API 26 it reads the fourth token, so
     * "rsrq=-11" becomes -11.
     */
    public static int getLteRsrq(CellInfo cellInfo) {
        int rsrq = -1;
        if (cellInfo instanceof CellInfoLte) {
            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                rsrq = cellInfoLte.getCellSignalStrength().getRsrq();
            } else {
                String rssi = cellInfoLte.getCellSignalStrength().toString();
                String[] parts = rssi.split(" ");
                String test = parts[3].replaceAll("[^0-9]", "");
                rsrq = Integer.parseInt("-" + test);
            }
        }
        return rsrq;
    }

    /**
     * Maps the sentinel values to "NS": "-1", "UNKNOWN", a single space, the decimal text of
     * Integer.MAX_VALUE and the listed floating-point spelling. Any other string, such as "-95",
     * is returned unchanged. A null value throws.
     */
    public static String getValidString(String value) {
        if (value.equals("-1") || value.equals("UNKNOWN") || value.equals(" ") || value.equals("2147483647") || value.equals("2.1474836E9")) {
            value = "NS";
        }
        return value;
    }

    /**
     * Returns the same value as getgsmrssi: the GSM cell's ASU level, or -1 for other cell types.
     */
    public static int getGsmRssi(CellInfo cellinfo) {
        int asulevel = -1;
        if (cellinfo instanceof CellInfoGsm) {
            CellInfoGsm cellInfogsm = (CellInfoGsm) cellinfo;
            asulevel = cellInfogsm.getCellSignalStrength().getAsuLevel();
        }
        return asulevel;
    }

    /**
     * Returns false, so no message sent to mHandler is treated as handled here.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * Waits 350 ms on the calling thread's Looper, so it must be called from a thread that has
     * one. It then appends one feedback row: radio params, the current mRssi block, the stored
     * previous call time and type, the rating, and the text only when the rating is below 5 (a 5.0
     * rating writes "None"). Finally it removes feedbackView from mWindowManager.
     */
    private void submitFeedback(String feedbackText, float feedbackRate) {
        Looper looper = Looper.myLooper();
        Handler mHandler = new Handler(looper);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferencesPhoneTest = PreferenceManager.getDefaultSharedPreferences(mContext);
                String type = preferencesPhoneTest.getString("previousCallType", "unknown");
                long callTime = preferencesPhoneTest.getLong("previousCallTime", 0);
                // The previous call time and type come from the preferences that the call-log
                // observer writes after each call, so the row describes the last logged call.
                writeToFileUserFeedbackFile(getRadioParams(mParamHandler) + "," + mRssi + "," + callTime + "," + type + "," + feedbackRate + "," + (feedbackRate < 5 ? feedbackText : "None"));
                mWindowManager.removeView(feedbackView);
            }
        }, 350);
    }

    /**
     * Tints layers 2 and 1 of the rating bar's LayerDrawable white; the code assumes the progress
     * drawable is a LayerDrawable with at least three layers.
     */
    private void colorSelect(RatingBar ratingBar) {
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        setRatingStarColor(stars.getDrawable(2), Color.parseColor("#FFFFFF"));
        setRatingStarColor(stars.getDrawable(1), Color.parseColor("#FFFFFF"));
    }

    private void setRatingStarColor(Drawable drawable, @ColorInt int color) {
        DrawableCompat.setTint(drawable, color);
    }

    /**
     * Asks the platform for fresh cell info on API 29 and later. It returns early, with no
     * request, when fine location permission is missing or the shared TelephonyManager is null.
     */
    private void requestCellInfoUpdate() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            // A direct executor: the callback runs on whatever thread delivers it, not on a
            // Looper.
            Executor executor = new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    runnable.run();
                }
            };


            if (ParamHandler.mTm != null) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                ParamHandler.mTm.requestCellInfoUpdate(executor, new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(List<CellInfo> list) {


                        ParamHandler.mTm.getAllCellInfo();
                        if (list.isEmpty()) {
                            writeToFile("Cell info is empty");
                        }
                    }
                });

            }
        }
    }

    /**
     * Reads the latitude from the application object; getLong and getSpeed below read longitude
     * and GPS speed the same way, and all three require mContext's application to be a
     * CallTestApplication.
     */
    public double getLat() {
        CallTestApplication callTestApplication = ((CallTestApplication) mContext.getApplicationContext());
        return callTestApplication.getLatitude();
    }

    /**
     * Tracks the display override network type on API 30 and later, updating is5gSignalActive and
     * isCarrierAggregation. Unknown types change nothing because the switch has no default.
     */
    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            switch (telephonyDisplayInfo.getOverrideNetworkType()) {
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE:
                    android.util.Log.d("networkTypenr", "onDisplayInfoChanged: NONE");
                    writeToFile("PhoneNetwork Type :- None");
                    // The flags change only on API 31 and later; on API 30 the event is passed to
                    // writeToFile and the flags keep their old values.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        is5gSignalActive = false;
                        isCarrierAggregation = false;
                    }
                    break;
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA:
                    android.util.Log.d("networkTypenr", "onDisplayInfoChanged: lte CA");
                    writeToFile("PhoneNetwork Type :- Lte Ca");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        is5gSignalActive = false;
                        isCarrierAggregation = true;
                    }
                    break;
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO:
                    android.util.Log.d("networkTypenr", "onDisplayInfoChanged: lte Advance");
                    writeToFile("PhoneNetwork Type :- lte Advance");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        is5gSignalActive = false;
                        isCarrierAggregation = true;
                    }
                    break;
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA:
                    android.util.Log.d("networkTypenr", "onDisplayInfoChanged: NR NSA");
                    writeToFile("PhoneNetwork Type :- NR NSA");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        is5gSignalActive = true;
                        isCarrierAggregation = false;
                    }
                    break;
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE:
                    android.util.Log.d("networkTypenr", "onDisplayInfoChanged: NR NSA NMWAVE");
                    writeToFile("PhoneNetwork Type :- NR NSA NMWAVE");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        is5gSignalActive = true;
                        isCarrierAggregation = false;
                    }
                    break;
                case 5: // NR advanced
                    android.util.Log.d("networkTypenr", "onDisplayInfoChanged: Nr Advanced");
                    writeToFile("PhoneNetwork Type :- Nr Advanced");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        is5gSignalActive = true;
                        isCarrierAggregation = false;
                    }
                    break;
            }
        }
    }

    public double getLong() {
        CallTestApplication callTestApplication = ((CallTestApplication) mContext.getApplicationContext());
        return callTestApplication.getLongitude();
    }

    public double getSpeed() {
        CallTestApplication callTestApplication = ((CallTestApplication) mContext.getApplicationContext());
        return callTestApplication.getGpsSpeed();
    }

    /**
     * Runs when the call-log row under mCursor changes. It rereads the newest row, updates the
     * static call counters, and records that call in preferences for comparison with the next one.
     */
    private class OutgoingCallLogObserver extends ContentObserver {
        public OutgoingCallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            writeToFile("CALL" + mHasBecomeIdle + " " + mHasBecomeIdle + " " + mHasPublishedResult);
            // Only acts once a call has ended or the phone has gone idle after being off-hook, and
            // not after a result was published.
            if ((mHasEndedCall || mHasBecomeIdle) && !mHasPublishedResult) {
                mHasCallLogChanged = true;

                Cursor cursor = null;
                try {
                    cursor = getCallCursor();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Use best available method to figure out the actual duration the user spent on the call.
                if (cursor != null && cursor.moveToFirst()) {
                    // Column indexes follow the projection order in getCallCursor (duration, date,
                    // number, type); changing one without the other breaks these reads.
                    mActualDuration = (int) cursor.getLong(0);
                    long callStartTime = cursor.getLong(1);
                    String callNumber = cursor.getString(2);
                    String callType = cursor.getString(3);
                    Log.e("Call Number" + callNumber);


                    // The type column holds CallLog.Calls type codes; any code other than the four
                    // handled here becomes "null", and that skips both counting branches below.
                    switch (Integer.parseInt(callType)) {
                        case CallLog.Calls.OUTGOING_TYPE:
                            callType = "OUTGOING";
                            break;
                        case CallLog.Calls.INCOMING_TYPE:
                            callType = "INCOMING";
                            break;
                        case CallLog.Calls.MISSED_TYPE:
                            callType = "MISSED";
                            writeToFile("CALLMISSED");
                            break;
                        case CallLog.Calls.REJECTED_TYPE:
                            callType = "REJECTED";
                            writeToFile("CALLREJECTED");
                            break;
                        default:
                            callType = "null";
                            break;

                    }

                    Log.e("Call startime" + callStartTime + "--called number" + callNumber + "--call type" + callType + "--actual duration" + mActualDuration);
                    writeToFile("Call startime" + callStartTime + "--called number" + callNumber + "--call type" + callType + "--actual duration" + mActualDuration);

                    if (callType.equals("OUTGOING")) {

                        SharedPreferences preferencesPhoneTest = PreferenceManager.getDefaultSharedPreferences(mContext);
                        String previousCallMobileNumber = preferencesPhoneTest.getString("previousCallMobileNumber", "unknown");
                        String previousCallType = preferencesPhoneTest.getString("previousCallType", "unknown");
                        long previousCallTime = preferencesPhoneTest.getLong("previousCallTime", 0);
                        long startTime = preferencesPhoneTest.getLong("PreviousCallStartTime", 0);
                        // Comparing with the stored start time prevents counting the same call
                        // twice when onChange fires more than once for one call-log row.
                        if (startTime != callStartTime) {
                            String type = getLocationType();
                            if (type.equals("I")) {
                                outgoingcallcountid = outgoingcallcountid + 1;
                            } else {
                                outgoingcallcount = outgoingcallcount + 1;
                            }

                            // A zero or negative duration counts as a setup failure; otherwise the
                            // duration goes into the average. For example, 10 outgoing calls with
                            // 3 failures give getSetupcallcount() = 7.
                            if (mActualDuration <= 0) {
                                if (type.equals("I")) {
                                    setupfailedcallcountid = setupfailedcallcountid + 1;
                                } else {
                                    setupfailedcallcount = setupfailedcallcount + 1;
                                }
                            } else {
                                totalcallduration = totalcallduration + mActualDuration;
                                countforcallavg = countforcallavg + 1;
                            }
                        }
                        // The stored previousCallTime is the previous call's end in milliseconds
                        // (its start plus its duration times 1000, since DURATION is in seconds).
                        // This check needs the same type and number and a different end time.
                        if (previousCallType.equals(callType) && previousCallMobileNumber.equals(callNumber) && previousCallTime != ((mActualDuration * 1000) + callStartTime)) {
                            writeToFile("Previous call type" + previousCallType + "previous number" + previousCallMobileNumber + "previous call time" + previousCallTime);
                            writeToFile("CALL" + (((mActualDuration * 1000) + callStartTime) - previousCallTime));
                            long diff = (((mActualDuration * 1000) + callStartTime) - previousCallTime);
                            // Counts a drop when this call ends within 30 s of the previous one
                            // ending. For example, a previous call that ended at T, followed by a
                            // 10 s call starting at T+15000 ms, ends at T+25000 ms, gives a diff
                            // of 25000 and counts as dropped.
                            if (diff <= 30000) {
                                writeToFile("Dropped call true");
                                if (getLocationType().equals("I")) {
                                    droppedcallcountid = droppedcallcountid + 1;
                                } else {
                                    droppedcallcount = droppedcallcount + 1;
                                }
                                Location loc = new Location("geohash");
                                loc.setLatitude(getLat());
                                loc.setLongitude(getLong());
                            }
                        }
                        // Stores this call as the new "previous" call; an end time of 1,000,000 ms
                        // plus a 42 s duration is saved as 1,042,000.
                        SharedPreferences.Editor editor = preferencesPhoneTest.edit();
                        editor.putString("previousCallMobileNumber", callNumber);
                        editor.putLong("previousCallTime", (mActualDuration * 1000) + callStartTime);
                        editor.putLong("PreviousCallStartTime", callStartTime);
                        editor.putString("previousCallType", callType);
                        editor.apply();


                    } else if (callType.equals("INCOMING") || callType.equals("MISSED") || callType.equals("REJECTED")) {
                        SharedPreferences preferencesPhoneTest = PreferenceManager.getDefaultSharedPreferences(mContext);
                        String previousCallMobileNumber = preferencesPhoneTest.getString("previousCallMobileNumber", "unknown");
                        String previousCallType = preferencesPhoneTest.getString("previousCallType", "unknown");
                        long previousCallTime = preferencesPhoneTest.getLong("previousCallTime", 0);

                        long startTime = preferencesPhoneTest.getLong("PreviousCallStartTime", 0);
                        // Incoming, missed and rejected calls all increase the incoming counters,
                        // deduplicated by start time just like outgoing calls.
                        if (startTime != callStartTime) {
                            writeToFile("Previous call type" + previousCallType + "previous number" + previousCallMobileNumber + "previous call time" + previousCallTime);
                            String type = getLocationType();
                            if (type.equals("I")) {
                                incomingcallcountid = incomingcallcountid + 1;
                            } else {
                                incomingcallcount = incomingcallcount + 1;
                            }
                        }
                        if (previousCallType.equals("OUTGOING") && previousCallMobileNumber.equals(incomingNo) && mActualDuration <= 0) {

                        }

                        // Overwrites the same preference keys as the outgoing branch, so the next
                        // dropped-call check compares against the last call of any handled type.
                        SharedPreferences.Editor editor = preferencesPhoneTest.edit();
                        editor.putString("previousCallMobileNumber", callNumber);
                        editor.putLong("previousCallTime", (mActualDuration * 1000) + callStartTime);
                        editor.putLong("PreviousCallStartTime", callStartTime);
                        editor.putString("previousCallType", callType);
                        editor.apply();
                    }

                } else {
                    // Either the cursor was empty, null or it failed moving to the first position.
                    Log.e("OutgoingCallLogObserver: cursor is null or empty");
                    mActualDuration = 0;
                }
                if (cursor != null) {
                    cursor.close();
                }
                // A call that went idle with no duration, after getCallEventStr had reported a
                // setup, is flagged as a setup failure. callintiated is cleared so that the same
                // call is not flagged again.
                if (mHasBecomeIdle && mActualDuration <= 0) {
                    if (callsetupfailure == false) {
                        if (callintiated == true) {
                            callsetupfailure = true;
                            callintiated = false;
                        }
                    }

                }

            }

        }

    }

    /**
     * Unregisters the observer before closing, and nulls the field so that a second call does
     * nothing.
     */
    private void closeCursor() {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mObserver);
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Returns a cursor over at most one call-log row with the four columns that the observer reads
     * by index. The caller closes it, except for mCursor, which closeCursor owns.
     */
    private Cursor getCallCursor() {
        Cursor cursor = null;
        String[] callCursorFields = {android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.DATE, android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE};

        // From API 26, the limit and sort direction go in a query-argument Bundle; older releases
        // put "DESC LIMIT 1" into the sort-order string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Bundle bundle = new Bundle();

            bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);

            bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);

            cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, callCursorFields, bundle, null);
        } else {

            cursor = mContext.getContentResolver().query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    callCursorFields,
                    null,
                    null,
                    android.provider.CallLog.Calls.DATE + " DESC LIMIT 1");
        }
        return cursor;
    }

    /**
     * Appends to a file in the app's private files directory named by getFeedbackFilename. The
     * header line is written ahead of the content on each call, and the static out writer is
     * closed in the finally block. Nothing is written when the directory is not writable, and
     * IOExceptions are only printed.
     */
    @SuppressLint("SimpleDateFormat")
    public void writeToFileUserFeedbackFile(String content) {
        File filesDir;
        try {
            filesDir = mContext.getFilesDir();
            if (filesDir.canWrite()) {
                File feedbackFile = new File(filesDir, getFeedbackFilename());

                FileWriter fwriter = new FileWriter(feedbackFile, true);
                out = new BufferedWriter(fwriter); // writes are buffered in memory before
                // writing into file

                String headers = "TimeStamp,NetworkData,NetworkType,MCC,MNC,CID/ECI,LCID,eNodeBId,RNC ID,PCI,LAC/TAC,PSC,LteEarfcn,Latitude,Longitude,Accuracy(Meters),Location Type,GPS Speed,Active/Passive,RSRP,RSRQ,SNR,ssRSRP,ssRSRQ,ssSINR,RSSI/RSCP,Time,CallType,Rating,UserFeedback\n";
                try {
                    out.write(headers + content + "\n");
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void writeToFile(String content) {
        if (mContext != null) {
            AppDetails details = new AppDetails(mContext);
        }
    }

    /**
     * Builds "<yyyyMMdd>_<HHmmss>_<android id>_<email>_<mobile>_<MNC>_<MCC>_<device
     * name>_DroppedCalls.csv", padding each time part to two digits (minute 7 becomes "07"). A
     * missing email or mobile preference appears as the text "null" through string concatenation.
     */
    private String GetLogFilename() {
        Log.e("MasterThread : GetLogFilename : Enter");
        String LogFilename = "";
        Calendar calendar = Calendar.getInstance();
        calendar
                .setTimeInMillis(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder("");
        builder.append(calendar.get(Calendar.YEAR));
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month < 10)
            builder.append(0);
        builder.append(month);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10)
            builder.append(0);
        builder.append(day);
        builder.append("_");
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10)
            builder.append(0);
        builder.append(hour);
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10)
            builder.append(0);
        builder.append(minute);
        int second = calendar.get(Calendar.SECOND);
        if (second < 10)
            builder.append(0);
        builder.append(second);

        LogFilename = builder.toString();
        Log.e("MasterThread : GetLogFilename : LogFilename time stamp = " + LogFilename);
        LogFilename += "_";

        // Append the id of the device
        AppDetails appdetails = new AppDetails(mContext);
        LogFilename += appdetails.getAndroidID();

        LogFilename += "_";

        String email;
        String mobilenumber;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        email = preferences.getString("Email", null);
        mobilenumber = preferences.getString("Mobilenumber", null);
        LogFilename += (email);

        LogFilename += "_";
        LogFilename += (mobilenumber);

        LogFilename += "_";
        LogFilename += mParamHandler.getSimMnc();
        LogFilename += "_";
        LogFilename += mParamHandler.getSimMcc();


        LogFilename += "_";

        LogFilename += getDeviceName().trim();
        LogFilename += "_DroppedCalls.csv";
        Log.e("MasterThread : GetLogFilename : LogFilename time stamp and device id = " + LogFilename);

        Log.e("MasterThread : GetLogFilename : Exit");
        return LogFilename;
    }

    /**
     * Same name layout as GetLogFilename but ending in "_UserFeedback.csv". Because it includes
     * the current second, two calls in different seconds give different names.
     */
    private String getFeedbackFilename() {
        Log.e("MasterThread : GetLogFilename : Enter");
        String LogFilename = "";
        Calendar calendar = Calendar.getInstance();
        calendar
                .setTimeInMillis(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder("");
        builder.append(calendar.get(Calendar.YEAR));
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month < 10)
            builder.append(0);
        builder.append(month);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10)
            builder.append(0);
        builder.append(day);
        builder.append("_");
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10)
            builder.append(0);
        builder.append(hour);
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10)
            builder.append(0);
        builder.append(minute);
        int second = calendar.get(Calendar.SECOND);
        if (second < 10)
            builder.append(0);
        builder.append(second);

        LogFilename = builder.toString();
        Log.e("MasterThread : GetLogFilename : LogFilename time stamp = " + LogFilename);
        LogFilename += "_";

        // Append the id of the device
        AppDetails appdetails = new AppDetails(mContext);
        LogFilename += appdetails.getAndroidID();

        LogFilename += "_";
        String email;
        String mobilenumber;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        email = preferences.getString("Email", null);
        mobilenumber = preferences.getString("Mobilenumber", null);

        LogFilename += (email);
        LogFilename += "_";
        LogFilename += (mobilenumber);

        LogFilename += "_";
        LogFilename += mParamHandler.getSimMnc();
        LogFilename += "_";
        LogFilename += mParamHandler.getSimMcc();

        LogFilename += "_";

        LogFilename += getDeviceName().trim();
        LogFilename += "_UserFeedback.csv";
        Log.e("MasterThread : GetLogFilename : LogFilename time stamp and device id = " + LogFilename);

        Log.e("MasterThread : GetLogFilename : Exit");
        return LogFilename;
    }

    /**
     * Maps each telephony call state onto CsCallState and the ringing and off-hook flags, and
     * saves the number passed in as incomingNo. getCallEventStr and the call-log observer later
     * read these values.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.e("MyPhoneStateListener : onCallStateChanged : Enter");
        incomingNo = incomingNumber;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:

                CsCallState = "IDLE";
                phoneRinging = false;
                // mHasBecomeIdle is set only after a real off-hook period, so the IDLE broadcast
                // delivered at registration does not make the observer count a call.
                if (mHasBeenOffhook) {
                    mHasBecomeIdle = true;
                    if (!mHasCallLogChanged && !mHandleMessageCalled) {
                        mCallEndTime = System.currentTimeMillis();
                        mHandler.removeMessages(0);
                    }
                }
                Log.e("MyPhoneStateListener : onCallStateChanged : IDLE - incomingNumber =" + incomingNumber);
                if (isPhoneUnHooked) {
                    isPhoneUnHooked = false;
                    Looper looper = Looper.getMainLooper();
                    Handler mHandler = new Handler(looper);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences preferencesPhoneTest = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean isRecordOnHangupChecked = preferencesPhoneTest.getBoolean("enablePassiveMode", true);
                            boolean enableBtSco = preferencesPhoneTest.getBoolean("CallTestRunning", false);
                        }
                    });

                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:

                mHasBeenOffhook = true;

                // An off-hook that no RINGING poll has flagged is treated as the start of a new
                // call; see the handling of isCallSetupEventConsumed in getCallEventStr.
                if ((isCallSetupEventConsumed == false)) {
                    CsCallState = "CALLSETUP";
                    Log.e("ATTEN : MyPhoneStateListener : onCallStateChanged : Call state moved from IDLE -> CALLSETUP");
                } else {
                    CsCallState = "OFFHOOK";
                    Log.e("ATTEN : MyPhoneStateListener : onCallStateChanged : Call state moved tp -> OFFHOOK");
                }
                phoneRinging = false;
                Log.e("MyPhoneStateListener : onCallStateChanged : OFFHOOK - incomingNumber =" + incomingNumber);
                isPhoneUnHooked = true;

                break;
            case TelephonyManager.CALL_STATE_RINGING: // Ringing
                CsCallState = "RINGING";
                Log.e("MyPhoneStateListener : onCallStateChanged : RINGING - incomingNumber =" + incomingNumber);
                phoneRinging = true;
                break;
        }
        Log.e("MyPhoneStateListener : onCallStateChanged : Exit");

    }

    /**
     * Runs requestCellInfoUpdate before storing the new strength; mRssi is not recomputed here, so
     * the logged RSSI is the value from the last getCallEventStr poll.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        Log.e("MyPhoneStateListener : NetworkMonitor: Enter");
        super.onSignalStrengthsChanged(signalStrength);
        requestCellInfoUpdate();
        mSignalStrength = signalStrength;
        Log.d("MyPhoneStateListener : NetworkMonitor: RSSI = " + mRssi);
        Log.e("MyPhoneStateListener : NetworkMonitor: RSSI = " + mRssi);
        Log.e("MyPhoneStateListener : NetworkMonitor: Enter");
    }

    /*
     * Get the Signal strength (RSSI) acc to the Network type UMTS-RSCP, GSM-ASU
     */
    @SuppressLint("NewApi")
    private String getSignalStrength(SignalStrength signalStrength) {
        // Returns the seven-field block for mRssi. The 2G/3G path fills only the last field with a
        // dBm value. The LTE/NR path fills the first six with getLteDetails and getNrDetails and
        // the last with "null". CDMA yields "-?-", and a null strength or TelephonyManager yields
        // all seven fields as "null".
        String RSSI = null;
        int asuLevel = 0;
        String text = null;
        // Set as soon as the per-cell strength list is read; the result is then reported as dBm text
        boolean hasText = false;
        if (signalStrength != null) {
            boolean gsmOrlte = signalStrength.isGsm();
            if (ParamHandler.mTm != null) {
                if (signalStrength.isGsm()) {
                    // The 2G/3G path is used only when neither NR nor LTE is detected; if the
                    // voice network type turns out to be LTE anyway, RSSI stays null and the last
                    // field becomes "null".
                    if (!isNRConnected() && !is4G()) {
                        if (gsmOrlte && getCurrentNetwork() != TelephonyManager.NETWORK_TYPE_LTE) {
                            writeToFile("NM : is GSM true");
                            if (is3G()) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                                    writeToFile("Above oreo true");
                                    try {
                                        // Without coarse location permission this branch leaves
                                        // asuLevel at 0, which later maps to the floor value or to
                                        // the manufacturer-specific parse.
                                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                            List<CellInfo> cellinfo = ParamHandler.mTm.getAllCellInfo();


                                            if (cellinfo == null) {
                                                asuLevel = signalStrength.getGsmSignalStrength();
                                                writeToFile("cell info null gsm signal strength is  " + asuLevel);
                                            } else {
                                                writeToFile("Cell info not null");
                                                if (cellinfo.size() > 0) {

                                                    asuLevel = getWcdmaRscp(getRegisteredCellInfo(cellinfo));
                                                    // The cast assumes the registered cell is WCDMA; if
                                                    // it is not, the ClassCastException lands in the
                                                    // catch below and asuLevel keeps any value already
                                                    // read.
                                                    CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) getRegisteredCellInfo(cellinfo)).getCellSignalStrength();
                                                    if (Build.VERSION.SDK_INT >= 29) {

                                                        List<CellSignalStrength> cellSignalStrengthList = ParamHandler.mTm.getSignalStrength().getCellSignalStrengths();
                                                        hasText = true;

                                                        // On API 29 and later, the first CellSignalStrength
                                                        // overrides the WCDMA ASU. When its ASU is not 255,
                                                        // the dBm text is taken from the second
                                                        // space-separated token of the list's text, if that
                                                        // token contains "ss="; otherwise the WCDMA cell's
                                                        // dBm is used.
                                                        if (cellSignalStrengthList.size() != 0) {

                                                            asuLevel = cellSignalStrengthList.get(0).getAsuLevel();

                                                            android.util.Log.d("cellinfor", "updated " + asuLevel);

                                                            if (asuLevel != 255) {

                                                                String signalStr = cellSignalStrengthList.toString();
                                                                String[] splitStr = signalStr.split(" ");

                                                                if (splitStr.length >= 1 && splitStr[1].contains("ss=")) {
                                                                    text = splitStr[1].replace("ss=", "");
                                                                } else {
                                                                    text = "NS";
                                                                }

                                                                android.util.Log.d("cellinfor11", "updated " + text + " " + cellSignalStrengthList.toString());

                                                            } else {
                                                                text = getValidString(String.valueOf(cellSignalStrengthWcdma.getDbm()));
                                                            }
                                                        } else {
                                                            text = getValidString(String.valueOf(cellSignalStrengthWcdma.getDbm()));
                                                        }


                                                        android.util.Log.d("3gparams", "getSignal: " + asuLevel + " " + (asuLevel - 120));
                                                    } else {

                                                        android.util.Log.d("3gparams", "getSignal: " + asuLevel + " " + (asuLevel - 120));

                                                    }
                                                    writeToFile("Strenth from cell info  " + asuLevel);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
                                        writeToFile("Exception obtaining stregth  " + e.toString());

                                    }
                                } else {
                                    asuLevel = signalStrength.getGsmSignalStrength();
                                    writeToFile("Below oreo signal strength is  " + asuLevel);
                                }

                            } else {
                                writeToFile("Not 3G signal strength is  " + 0);
                                asuLevel = signalStrength.getGsmSignalStrength();

                                if (Build.VERSION.SDK_INT >= 29) {
                                    // Only when the legacy GSM reading is 99 does this fall back
                                    // to the first CellSignalStrength. If that gives 31, it goes
                                    // further to the registered GSM cell's ASU.
                                    if (signalStrength.getGsmSignalStrength() == 99) {


                                        List<CellSignalStrength> cellSignalStrengthList = ParamHandler.mTm.getSignalStrength().getCellSignalStrengths();

                                        if (cellSignalStrengthList.size() != 0) {

                                            asuLevel = cellSignalStrengthList.get(0).getAsuLevel();

                                            if (asuLevel == 31) {
                                                List<CellInfo> cellInfos = ParamHandler.mTm.getAllCellInfo();
                                                if (cellInfos != null) {
                                                    writeToFile("Cell info not null");
                                                    if (cellInfos.size() > 0) {
                                                        asuLevel = getGsmRssi(getRegisteredCellInfo(cellInfos));
                                                        writeToFile("Strenth from cell info  " + asuLevel);

                                                    }

                                                }
                                            }
                                            writeToFile("signal strength is asu " + asuLevel);


                                            android.util.Log.d("2gparams", "getSignal: " + cellSignalStrengthList.get(0).getLevel());

                                            android.util.Log.d("2gparams", "getSignal: " + cellSignalStrengthList.get(0).getDbm());


                                        }


                                    }
                                }

                                android.util.Log.d("2gparams", "getSignalStrength: " + asuLevel + "   " + ((2 * asuLevel) - 113));

                            }

                            // When the API 29 path produced text, it is reported with a "dBm"
                            // suffix, for example "-85" becomes "-85dBm"; otherwise the ASU value
                            // is converted below.
                            if (hasText) {
                                RSSI = text + "dBm";
                            } else {
                                if (asuLevel <= 0) {
                                    // For devices whose name contains the checked maker string,
                                    // the value is taken from the raw strength text instead: token
                                    // 1 on 2G and token 3 otherwise. Every other device gets the
                                    // floor value -113.
                                    if (getDeviceName().contains("HUAWEI")) {

                                        String signalStr = signalStrength.toString();
                                        String[] splitStr = signalStr.split(" ");
                                        RSSI = String.valueOf((is2G()) ? Integer.parseInt(splitStr[1]) : Integer.parseInt(splitStr[3]));

                                    } else {
                                        RSSI = "-113";

                                    }
                                } else if (asuLevel == 31) {
                                    RSSI = "-51";
                                } else if (asuLevel == 99) {
                                    RSSI = null;
                                } else if (asuLevel > 0 && asuLevel < 31) {
                                    // Standard GSM ASU-to-dBm conversion, dBm = 2 × ASU − 113: ASU
                                    // 20 gives -73, and ASU 31 gives -51, which matches the branch
                                    // above. ASU 99 yields no value.
                                    RSSI = String.valueOf((2 * asuLevel) - 113);
                                } else {
                                    if (getDeviceName().contains("HUAWEI") && is2G()) {
                                        RSSI = String.valueOf(asuLevel);
                                    } else {
                                        RSSI = null;
                                    }
                                    Log.e("getSignalStrength(): invalid strength value: " + asuLevel);
                                }
                            }
                        }
                        writeToFile("text formatted" + RSSI);

                        return "null,null,null,null,null,null," + RSSI;
                    } else {
                        RSSI = getLteDetails(mContext, ParamHandler.mTm, signalStrength) + "," + getNrDetails(ParamHandler.mTm) + ",null";
                        return RSSI;
                    }


                } else {
                    Log.w("getSignalStrength(): CDMA is unsupported.");
                    return "-?-";
                }
            }
        }

        return "null,null,null,null,null,null,null";
    }

    /**
     * Returns "ssRSRP,ssRSRQ,ssSINR" parsed from the NR part of the strength text. Unavailable
     * fields become "NS".
     */
    private String getNrDetails(TelephonyManager tm) {

        String nr_ssRSRP = getValidString(nrSignalParsing(tm, "ssRsrp"));
        String nr_ssRSRQ = getValidString(nrSignalParsing(tm, "ssRsrq"));
        String nr_ssSINR = getValidString(nrSignalParsing(tm, "ssSinr"));

        if (nr_ssSINR.contains("NS") || nr_ssSINR.contains("null")) {
            nr_ssSINR = "NS";
        } else {
            // Below API 30 the SINR is stored in tenths of a dB, so "150" becomes "15.0".
            if (Build.VERSION.SDK_INT < 30) {
                // Convert SS-SINR in dB / 10 for below Android 11
                nr_ssSINR = String.valueOf(Float.parseFloat(nr_ssSINR) / 10);
            }
        }

        return nr_ssRSRP + "," + nr_ssRSRQ + "," + nr_ssSINR;
    }

    /**
     * Returns "RSRP,RSRQ,SNR" for the LTE part of the block, or "NS,NS,NS" without fine location
     * permission. On API 29 and later it prefers the registered LTE cell's values and falls back
     * to parsing the strength text when a cell value is "NS". A non-LTE registered cell leaves
     * RSRP and RSRQ as "NS".
     */
    private String getLteDetails(Context context, TelephonyManager tm, SignalStrength signalStrength) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "NS,NS,NS";
        }
        List<CellInfo> cellinfo = tm.getAllCellInfo();
        String lte_RSRP = "NS";
        String lte_RSRQ;
        String lte_SNR;
        if (cellinfo != null) {
            if (cellinfo.size() > 0) {
                CellInfo cInfo = getRegisteredCellInfo(cellinfo);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (cInfo instanceof CellInfoLte) {
                        CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cInfo).getCellSignalStrength();
                        String rsrp = getValidString(String.valueOf(cellSignalStrengthLte.getRsrp()));
                        lte_RSRP = rsrp.equals("NS") ? getlteRsrp(signalStrength) : rsrp;
                        String rsrq = getValidString(String.valueOf(cellSignalStrengthLte.getRsrq()));
                        lte_RSRQ = rsrq.equals("NS") ? getlteRsrq(signalStrength) : rsrq;
                    } else {
                        lte_RSRQ = "NS";
                    }
                } else {
                    lte_RSRP = getValidString(String.valueOf(getLteRsrp(cInfo)));
                    lte_RSRQ = getValidString(String.valueOf(getLteRsrq(cInfo)));
                }
            } else {
                // An empty cell list falls back to parsing the strength text; a null list, handled
                // in the else branch below, gives "NS" for all three fields.
                lte_RSRP = getlteRsrp(signalStrength);
                lte_RSRQ = getlteRsrq(signalStrength);
            }
            lte_SNR = getlteSnr(signalStrength.toString());
        } else {
            lte_RSRQ = "NS";
            lte_SNR = "NS";
        }
        return lte_RSRP + "," + lte_RSRQ + "," + lte_SNR;
    }

    /**
     * Parses LTE RSRQ from the strength text, but only when the voice network type is LTE;
     * otherwise it returns "NS". From API 29 it reads the "rsrq=" token of the
     * "mLte=CellSignalStrengthLte" part, and before that the eleventh space-separated token.
     * Parsing errors are logged and give "NS".
     */
    public String getlteRsrq(SignalStrength signalStrength) {

        String rscp = "UNKNOWN";
        if (getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_LTE) {
            try {
                String signalStrength1 = signalStrength.toString();
                String[] parts = signalStrength1.split(" ");

                if (getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_LTE) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String signalStr = signalStrength1;
                        String[] splitStr = signalStr.split(",");
                        for (int j = 0; j < splitStr.length; j++) {
                            if (splitStr[j].contains("mLte=CellSignalStrengthLte")) {
                                String[] splitStr1 = splitStr[j].split(" ");

                                for (int k = 0; k < splitStr1.length; k++) {
                                    if (splitStr1[k].contains("rsrq")) {
                                        String replceFirst = splitStr1[k].replace("rsrq=", "");
                                        rscp = replceFirst;


                                    }
                                }
                            }
                        }

                    } else {
                        rscp = parts[10];
                    }

                }
            } catch (Exception e) {
                android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
            }
        }
        return getValidString(rscp);
    }

    /**
     * Mirrors getlteRsrq, but for RSRP: the "rsrp=" token from API 29, or the tenth
     * space-separated token before that.
     */
    public String getlteRsrp(SignalStrength signalStrength) {

        String rscp = "UNKNOWN";
        if (getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_LTE) {
            try {
                String signalStrength1 = signalStrength.toString();
                String[] parts = signalStrength1.split(" ");

                if (getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_LTE) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String signalStr = signalStrength1;
                        String[] splitStr = signalStr.split(",");
                        for (int j = 0; j < splitStr.length; j++) {
                            if (splitStr[j].contains("mLte=CellSignalStrengthLte")) {
                                String[] splitStr1 = splitStr[j].split(" ");

                                for (int k = 0; k < splitStr1.length; k++) {
                                    if (splitStr1[k].contains("rsrp")) {
                                        String replceFirst = splitStr1[k].replace("rsrp=", "");
                                        rscp = replceFirst;


                                    }
                                }
                            }
                        }

                    } else {
                        rscp = parts[9];
                    }

                }
            } catch (Exception e) {
                android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
            }
        }
        return getValidString(rscp);
    }

    /**
     * Starts from Integer.MAX_VALUE, so a missing "rssnr=" token reports "NS". Below API 30 the
     * value is divided by 10, so "125" becomes "12.5". Below API 29 it reads the twelfth
     * space-separated token, or the whole string when it has no spaces.
     */
    private String getlteSnr(String signalStrength) {
        String SNR = null;
        String[] losParts = signalStrength.split(" ");
        String snr = String.valueOf(Integer.MAX_VALUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String signalStr = signalStrength;
            String[] splitStr = signalStr.split(",");
            for (int j = 0; j < splitStr.length; j++) {
                if (splitStr[j].contains("mLte=CellSignalStrengthLte")) {
                    String[] splitStr1 = splitStr[j].split(" ");

                    for (int k = 0; k < splitStr1.length; k++) {
                        if (splitStr1[k].contains("rssnr")) {
                            String replceFirst = splitStr1[k].replace("rssnr=", "");
                            snr = replceFirst;


                        }
                    }
                }
            }

        } else {
            if (losParts.length == 1) {
                snr = losParts[0];
            } else {
                snr = losParts[11]; // 12th element in toString()
            }
        }
        // The value is parsed as a long only for this comparison; non-numeric text throws
        // NumberFormatException to the caller.
        if ((Long.parseLong(snr)) == Integer.MAX_VALUE) {
            SNR = "NS";
        } else {
            if (Build.VERSION.SDK_INT < 30) {
                snr = String.valueOf(Float.parseFloat(snr) / 10);
            }
            SNR = getValidString(snr);
        }
        return SNR;
    }


    /**
     * On API 31 and later, NR counts as connected whenever a valid NR ss-RSRP can be parsed. Older
     * releases inspect the service state text instead.
     */
    public boolean isNRConnected() {
        if (Build.VERSION.SDK_INT >= 31) {
            return isNrConnectedIn12();
        } else {
            return isNrConnectedInBelow12();
        }

    }

    //NR Connected check for Android 12
    private boolean isNrConnectedIn12() {
        if (getNrSsRSRP().equals("NS")) {
            return false;
        } else {
            return true;
        }
    }

    //NR Connected check for Below Android 12
    private boolean isNrConnectedInBelow12() {
        // Calls getServiceState through reflection and searches its text for the NR markers. Any
        // reflection or invocation failure is printed and gives false.
        boolean isNRConnected = false;
        if (ParamHandler.mTm != null) {
            try {
                Method getSS = null;
                Class classSS;

                classSS = Class.forName(ParamHandler.mTm.getClass().getName());
                getSS = classSS.getDeclaredMethod("getServiceState");

                Object sSState = getSS.invoke(ParamHandler.mTm);
                String mNrState = sSState.toString();
                if (mNrState.contains("nrState=CONNECTED") || mNrState.contains("nsaState=5")) {
                    isNRConnected = true;
                } else {
                    if (mNrState.contains("EnDc=true")) {
                        if (mNrState.contains("5G Allocated=true")) {
                            isNRConnected = true;
                        } else {
                            isNRConnected = false;
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isNRConnected;
    }

    /**
     * Parses only while the voice network is LTE or NR and on API 29 or later; in all other cases
     * it returns "NS".
     */
    public String getNrSsRSRP() {
        String nr_ssRSRP = "UNKNOWN";
        if (is4G() || is5G()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                nr_ssRSRP = nrSignalParsing(ParamHandler.mTm, "ssRsrp");

            }
        }
        return getValidString(nr_ssRSRP);
    }


    /**
     * Checks the voice network type on API 24 and later and the overall network type before that.
     * For any other type it falls back to whether the registered cell is a GSM cell.
     */
    public boolean is2G() {
        int network = 0;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            network = ParamHandler.mTm.getVoiceNetworkType();
        } else {
            network = ParamHandler.mTm.getNetworkType();
        }

        switch (network) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return true;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return true;
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
        }
        boolean gsm = false;
        try {
            List<CellInfo> cellinfo = ParamHandler.mTm.getAllCellInfo();
            if (cellinfo != null) {
                if (cellinfo.size() > 0) {
                    CellInfo cInfo = getRegisteredCellInfo(cellinfo);
                    gsm = getNetworkTypeOfCell(cInfo).equals("GSM");
                }
            }
        } catch (Exception e) {
            android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
        }
        return gsm;
    }

    /**
     * Voice network type on API 24 and later, otherwise the legacy network type; ParamHandler.mTm
     * must be non-null.
     */
    private int getCurrentNetwork() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return ParamHandler.mTm.getVoiceNetworkType();
        } else {
            return ParamHandler.mTm.getNetworkType();
        }
    }

    /**
     * A listed UMTS, HSPA or EVDO-family network type returns true immediately; otherwise the
     * result depends on whether the registered cell is WCDMA.
     */
    public boolean is3G() {

        boolean ws = false;
        switch (getCurrentNetwork()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
        }

        try {
            List<CellInfo> cellinfo = ParamHandler.mTm.getAllCellInfo();
            if (cellinfo != null) {
                if (cellinfo.size() > 0) {
                    CellInfo cInfo = getRegisteredCellInfo(cellinfo);
                    ws = getNetworkTypeOfCell(cInfo).equals("WCDMA");
                }
            }
        } catch (Exception e) {
            android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
        }
        return ws;
    }

    /**
     * Relies on the voice network type alone, with no cell-info fallback; below API 29 it always
     * returns false.
     */
    public boolean is5G() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean is5G = getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_NR;
            return is5G;
        } else {
            return false;
        }
    }

    /**
     * True when the voice network type is LTE or the registered cell is an LTE cell.
     */
    public boolean is4G() {
        boolean lte = false;
        if (getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_LTE) {
            return true;
        }

        try {
            List<CellInfo> cellinfo = ParamHandler.mTm.getAllCellInfo();
            if (cellinfo != null) {
                if (cellinfo.size() > 0) {
                    CellInfo cInfo = getRegisteredCellInfo(cellinfo);
                    lte = getNetworkTypeOfCell(cInfo).equals("LTE");
                }
            }
        } catch (Exception e) {
            android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
        }
        return lte;

    }

    /**
     * Returns the first registered cell, or the first cell when none is registered. The list must
     * not be empty, and every caller checks its size first.
     */
    private CellInfo getRegisteredCellInfo(final List<CellInfo> Cellinfolist) {
        for (CellInfo cInfo : Cellinfolist) {

            if (cInfo.isRegistered()) {
                android.util.Log.d("registeredCellInfo", cInfo.toString());
                return cInfo;
            }
        }

        return Cellinfolist.get(0);
    }

    /**
     * Returns the text checked by is2G, is3G and is4G; NR and other cell types give "UNKNOWN".
     */
    private String getNetworkTypeOfCell(CellInfo info) {
        if (info != null) {
            if (info instanceof CellInfoGsm)
                return "GSM";
            else if (info instanceof CellInfoCdma)
                return "CDMA";
            else if (info instanceof CellInfoLte)
                return "LTE";
            else if (info instanceof CellInfoWcdma)
                return "WCDMA";
        }
        return "UNKNOWN";
    }

    /**
     * A separate listener that writes into the outer instance's cellInfoList and cellSig; it has
     * to be registered on its own to receive events.
     */
    public class CustomPhoneStateListener extends PhoneStateListener {

        /**
         * Loops over every cell, so cellSig ends up holding the value computed for the last cell
         * in the list. LTE reads the tenth token of the strength text; other types use 2 × GSM ASU
         * − 113, so 15 gives -83. Errors, including a null list, are logged and leave cellSig
         * unchanged.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            TelephonyManager tel = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            try {
                cellInfoList = tel.getAllCellInfo();
            } catch (Exception s) {
                // is null
                Log.d("SignalStrength++++++++++++++++++++++++++ null array spot 1: " + s);
            }

            try {
                for (final CellInfo cellInfo : cellInfoList) {

                    // cell signal strength changed, rssi value available to be pulled
                    if (cellInfo instanceof CellInfoLte) {
                        String rssi = signalStrength.toString();
                        String[] parts = rssi.split(" ");
                        cellSig = Integer.valueOf(parts[9]);
                    }
                    else if (cellInfo instanceof CellInfoGsm) {
                        cellSig = ((2 * signalStrength.getGsmSignalStrength()) - 113);
                    }

                    if (cellInfo instanceof CellInfoCdma) {
                        cellSig = ((2 * signalStrength.getGsmSignalStrength()) - 113);
                    }

                    if (cellInfo instanceof CellInfoWcdma) {
                        cellSig = ((2 * signalStrength.getGsmSignalStrength()) - 113);
                    }

                }
            } catch (Exception e) {
                android.util.Log.d("Mypassivephone", "onSignalStrengthsChanged: error ");
            }

        }
    }

    /**
     * Tracks the current data connectivity state.
     */
    public void onDataConnectionStateChanged(int state) {
        // Unknown state codes are logged and leave dataConnectivityState unchanged.
        switch (state) {
            case DATA_DISCONNECTED:
                Log.e("onDataConnectionStateChanged(): DATA_DISCONNECTED");
                dataConnectivityState = DATA_DISCONNECTED;
                break;
            case DATA_CONNECTING:
                Log.e("onDataConnectionStateChanged(): DATA_CONNECTING");
                dataConnectivityState = DATA_CONNECTING;
                break;
            case DATA_CONNECTED:
                Log.e("onDataConnectionStateChanged(): DATA_CONNECTED");
                dataConnectivityState = DATA_CONNECTED;
                break;
            case DATA_SUSPENDED:
                Log.e("onDataConnectionStateChanged(): DATA_SUSPENDED");
                dataConnectivityState = DATA_SUSPENDED;
                break;
            default:
                Log.e("onDataConnectionStateChanged(): Unknown data state");
                break;
        }
    }

    /**
     * Calls getServiceStateName for its side effect of storing the state text, then logs the name
     * it returns.
     */
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        Log.d(getServiceStateName(serviceState.getState()));
    }

    /**
     * Codes 11 to 13 are reduced by 10 before matching, so 13 is treated as POWER OFF, and 10
     * returns "unknown" straight away. Each matched state is stored under the preference key
     * "unknown" (the value serviceState holds at that point), which getRadioParams reads back.
     */
    public String getServiceStateName(int state) {
        String serviceState = "unknown";
        if (state >= 10) {
            if (state == 10) {
                return "unknown";
            }
            state = state - 10;
            serviceState = "unknown";
            writeToFile("Service state-" + state);
        }
        switch (state) {
            case ServiceState.STATE_IN_SERVICE: // network acquired
                ApplicationSettings.putPref(serviceState, "IN SERVICE");
                serviceState = "IN SERVICE";
                writeToFile("STATE IS");
                break;
            case ServiceState.STATE_OUT_OF_SERVICE: // No network
                ApplicationSettings.putPref(serviceState, "OUT OF SERVICE");
                serviceState = "OUT OF SERVICE";
                writeToFile("STATE OOS");
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                ApplicationSettings.putPref(serviceState, "EMERGENCY");
                serviceState = "EMERGENCY";
                writeToFile("STATE EO");
                break;
            case ServiceState.STATE_POWER_OFF:
                ApplicationSettings.putPref(serviceState, "POWER OFF");
                serviceState = "POWER OFF";
                writeToFile("STATE PO");
                break;
        }
        return serviceState;
    }

    /**
     * Uses reflection on the platform's ActivityThread to walk its activity records and return the
     * first one whose paused field is false, or null when the map is null or every activity is
     * paused.
     */
    public Activity getActivity() throws NoSuchMethodException, NoSuchFieldException,
            IllegalAccessException {
        Class activityThreadClass = null;
        Activity activity = null;
        Object activityThread = null;
        Field activitiesField = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Method m = activityThreadClass.getMethod("currentActivityThread");
            activityThread = m.invoke(null);

            activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

        if (activities == null)
            return null;

        for (Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if (!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                activity = (Activity) activityField.get(activityRecord);
                break;
            }
        }
        return activity;
    }

    /**
     * Builds the radio parameters as a CSV row.
     **/
    public String getRadioParams(ParamHandler mParamhandler) {
        // Row layout: time, data type, network type, MCC, MNC, CID, then six identity columns
        // chosen by technology, then EARFCN, location fields and active flag. This matches the
        // feedback header up to Active/Passive. A service state other than IN SERVICE or unknown,
        // with an operator name of "-", is appended as "<type>_<state>", for example "X_OUT OF
        // SERVICE".
        Log.e("ParamHandler : GetRadioParams : Enter");
        String ConsolParamsString = String.valueOf(System.currentTimeMillis()) + ",";

        ConsolParamsString += mParamhandler.getAdvanceDataType();
        ConsolParamsString += ",";
        String tempstr = ApplicationSettings.getPref("unknown", "unknown");
        if (tempstr.equals("IN SERVICE") || tempstr.equals("unknown") || !mParamhandler.getOpName().equalsIgnoreCase("-")) {
            ConsolParamsString += mParamhandler.getAdvanceNetworkType();
        } else {
            ConsolParamsString += (mParamhandler.getAdvanceNetworkType() + "_" + tempstr);
        }

        ConsolParamsString += ",";
        ConsolParamsString += mParamhandler.getMcc();
        ConsolParamsString += ",";
        ConsolParamsString += mParamhandler.getMnc();
        ConsolParamsString += ",";
        ConsolParamsString += mParamhandler.getCid();
        ConsolParamsString += ",";
        if (is4G()) {
            String val = mParamhandler.getCid();
            try {
                // Splits an LTE cell ID into the eNodeB ID and the local cell ID: 2561 gives eNB
                // 10 and cell 1, because 2561 = 10 × 256 + 1. A non-numeric ID writes 0 for both.
                int enbValue = Integer.parseInt(val) / 256;
                int cellId = Integer.parseInt(val) % 256;

                ConsolParamsString += cellId;
                ConsolParamsString += ",";
                ConsolParamsString += enbValue;
                ConsolParamsString += ",";
            } catch (NumberFormatException e) {
                ConsolParamsString += 0;
                ConsolParamsString += ",";
                ConsolParamsString += 0;
                ConsolParamsString += ",";
            }

            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
            ConsolParamsString += mParamhandler.getltePCI();
            ConsolParamsString += ",";
            ConsolParamsString += mParamhandler.getLac();
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
        } else if (is3G()) {
            ConsolParamsString += 0;
            ConsolParamsString += ",";
            ConsolParamsString += 0;
            ConsolParamsString += ",";
            ConsolParamsString += mParamhandler.getRnCid();
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
            ConsolParamsString += mParamhandler.getLac();
            ConsolParamsString += ",";
            ConsolParamsString += mParamhandler.getPSC();
            ConsolParamsString += ",";
        } else if (is2G()) {
            ConsolParamsString += 0;
            ConsolParamsString += ",";
            ConsolParamsString += 0;
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
            ConsolParamsString += mParamhandler.getLac();
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
        } else {
            ConsolParamsString += 0;
            ConsolParamsString += ",";
            ConsolParamsString += 0;
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString += ",";
        }

        ConsolParamsString += mParamhandler.getlteEarfcn();
        ConsolParamsString += ",";
        ConsolParamsString += mParamhandler.getLat() + "," + mParamhandler.getLong() + "," + mParamhandler.getAccuracy() + ","
                + mParamhandler.getLocationType() + "," + mParamhandler.getGpsSpeed();
        ConsolParamsString += ",";
        ConsolParamsString += Utils.isActive(mContext);

        Log.e("ParamHandler : GetRadioParams : ConsolParamsString = " + ConsolParamsString);
        Log.e("ParamHandler : GetRadioParams : Exit");
        return ConsolParamsString;
    }

    /**
     * Resets every call counter and the duration average; callers decide when a counting period
     * starts.
     */
    public static void clearCallCounts() {
        outgoingcallcount = 0;
        outgoingcallcountid = 0;
        incomingcallcount = 0;
        incomingcallcountid = 0;
        droppedcallcount = 0;
        droppedcallcountid = 0;
        setupfailedcallcount = 0;
        setupfailedcallcountid = 0;
        totalcallduration = 0;
        countforcallavg = 0;
    }

    public static int getDroppedcallcount() {
        return droppedcallcount;
    }

    public static int getDroppedcallcountid() {
        return droppedcallcountid;
    }

    /**
     * Connected outgoing calls: outgoing calls minus setup failures, both counted by the call-log
     * observer.
     */
    public static int getSetupcallcount() {
        return (outgoingcallcount - setupfailedcallcount);
    }

    public static int getSetupcallcountid() {
        return (outgoingcallcountid - setupfailedcallcountid);
    }

    public static int getSetupfailedcallcount() {
        return setupfailedcallcount;
    }

    public static int getSetupfailedcallcountid() {
        return setupfailedcallcountid;
    }

    public static int getcallcount() {
        return outgoingcallcount;
    }

    public static int getcallcountid() {
        return outgoingcallcountid;
    }

    public static int getincomingcallcount() {
        return incomingcallcount;
    }

    public static int getincomingcallcountid() {
        return incomingcallcountid;
    }

    /**
     * True only after a DATA_CONNECTED callback and until a different data state arrives.
     */
    public static boolean isMobileDataActivated() {
        return (dataConnectivityState == DATA_CONNECTED);
    }

    /**
     * Replaces the shared static context used by every static helper and by all instances.
     */
    public static void setContext(Context context) {
        mContext = context;
    }
}
