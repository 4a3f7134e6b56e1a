/*
 * Places an outgoing call to a number, ends it after a set time and reads the outgoing call log to
 * report how long it lasted and how long setup took. The run method checks for a network operator
 * and an idle phone, registers a call-state listener, starts the call on a worker thread, arms a
 * timeout on the handler and registers a call-log observer on a cursor. Call-state changes, the
 * timeout and call-log changes all run on the handler's thread and coordinate through shared
 * flags: off-hook, became idle, ended, log changed and published. Any path that finishes ends in
 * publishResult, which reports to the listener at most once. A deadline on the worker thread posts
 * a failure result if nothing else finishes the test.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Calls a number and after a fixed amount of time hangs up the call and checks that the outgoing
 * call log records it as a valid call.
 * <p/>
 * The test fails in the following conditions:
 * <ul>
 * <li>The network is not available when the test is being run</li>
 * <li>The phone is not idle when the test is being run</li>
 * <li>After calling, the call can't be ended</li>
 * <li>getCallCursor() failed to get the cursor for the outgoing call log</li>
 * </ul>
 * <p/>
 * The result is published once the phone state becomes idle and the call log updates.
 */
class CallTest extends AbstractTest implements Handler.Callback {

    private static final String TAG = "CallTest";
    public static BufferedWriter out;
    /**
     * Set when a ringing call is auto-rejected, so the next OFFHOOK is taken as that call's and is
     * consumed once without marking this test's call as off-hook.
     */
    private boolean newCallReceived;
    private final String mNumber;
    /**
     * Call length in seconds; the handler timeout uses (mDuration + 10) s and the worker deadline
     * uses (mDuration + 30) s.
     */
    private final int mDuration;
    /**
     * Wall-clock ms when the call was ended or went idle; it stays 0 until set and is the end
     * point of the setup-time calculation.
     */
    private long mCallEndTime;
    /**
     * Construction time in ms, the base of the worker thread's deadline.
     */
    private final long mStartedTime;
    private final Handler mHandler;
    private final ContentObserver mObserver;
    private final Context mContext;
    private final CallTestListener mListener;
    private final SharedPreferences callRejectEnabled;
    private final PhoneStateListener mCallListener;
    private final TelephonyManager mTm;
    /**
     * Kept open only to host mObserver; publishResult closes it and clears it.
     */
    private Cursor mCursor;
    /**
     * Cleared by publishResult on the handler thread and read in the worker's wait loop, so it
     * must stay volatile.
     */
    private volatile boolean loop;
    /**
     * Set once the observer has read the call log after the call ended, so an IDLE event that
     * comes later can publish at once.
     */
    private boolean mHasCallLogChanged = false;
    /**
     * Set only by an IDLE state seen after OFFHOOK; it lets the observer publish.
     */
    private boolean mHasBecomeIdle = false;
    /**
     * Set at the start of every endCall attempt, so log changes after our own hang-up are
     * processed even before IDLE arrives.
     */
    private boolean mHasEndedCall = false;
    /**
     * Guards publishResult so the listener receives exactly one result.
     */
    private boolean mHasPublishedResult = false;
    /**
     * Marks that the timeout branch has run, so an IDLE event does not run it a second time.
     */
    private boolean mHandleMessageCalled = false;
    /**
     * Stays OK unless handleMessage sees the call go idle before the log is read; then it becomes
     * DROPPED or ABORTED.
     */
    private ProgressHandler.CallResult mResult = ProgressHandler.CallResult.OK;
    /**
     * True once this test's call reaches OFFHOOK; without it, idle states and the timeout count as
     * a setup failure.
     */
    private boolean mHasBeenOffhook = false;
    /**
     * -1 means the call log has not been read yet; 0 means no connected seconds were logged.
     */
    private int mActualDuration = -1;
    /**
     * Setup time in ms as computed by the observer; -1 when the logged duration is not positive.
     */
    private int mCallSetupMs = 0;

    /**
     * Must run on a thread with a Looper, because Handler(this) binds to the current thread's
     * looper; handleMessage, posted state changes and observer callbacks then all run on that one
     * thread.
     */
    CallTest(String number, int duration, Context context, CallTestListener callback) {
        Log.i("CallTest: " + number + " for " + duration + " sec");
        writeToFile("CallTest: " + number + " for " + duration + " sec");

        mNumber = number;
        mDuration = duration;
        mContext = context;
        mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mListener = callback;
        mCallListener = new MyPhoneStateListener();
        loop = true;
        mStartedTime = System.currentTimeMillis();
        newCallReceived = false;
        callRejectEnabled = PreferenceManager.getDefaultSharedPreferences(context);
        mHandler = new Handler(this);
        mObserver = new OutgoingCallLogObserver(mHandler);
    }

    @Override
    public void run() {
        // With no operator code, the test reports NO_NETWORK without dialing.
        if (!isNetworkAvailable()) {
            Log.w("No network to make call");
            writeToFile("No network to make call");

            publishResult(0, -1,
                    ProgressHandler.CallResult.NO_NETWORK);
            return;
        }
        // A call already in progress would be confused with the test call, so the test reports a
        // setup failure instead.
        if (mTm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Log.w("Phone not in idle state");
            writeToFile("Phone not in idle state");

            publishResult(0, -1,
                    ProgressHandler.CallResult.CALL_SETUP_FAILURE);
            return;
        }

        // The listener is registered before dialing so the OFFHOOK transition is not missed; if
        // registration throws, only the timeout and the worker deadline can finish the test.
        try {
            mTm.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (IllegalStateException e) {
            writeToFile("CallTest : telephony exception " + e.getMessage());
        }

        android.util.Log.d("CallTest", "run: ");
        callNumber(mNumber);

        // This is a safety net - if things don't progress in the expected order,
        // at least we won't screw up test ordering
        mHandler.sendEmptyMessageDelayed(0, (mDuration + 10)
                * 1000);

        // Open before any entry for the new call can be logged, so the insert triggers the
        // observer; with mDuration 30 the timeout posted above fires 40 s after this point.
        mCursor = getCallCursor();
        if (mCursor != null) {
            mCursor.registerContentObserver(mObserver);
        } else {
            Log.e("getCallCursor() failed!");
            writeToFile("getCallCursor() failed!");

            // The call has already been requested, so it is hung up before the ERROR result is
            // reported.
            try {
                endCall();
            } catch (Exception e) {
                writeToFile("Exception" + e.toString());

            }
            publishResult(0, -1,
                    ProgressHandler.CallResult.ERROR);
        }
    }

    /**
     * After the aborted state is recorded, the hang-up leads to IDLE, and handleMessage then
     * records ABORTED when the log has not been read yet.
     */
    @Override
    public void abort() {
        super.abort();
        try {
            writeToFile("CallTest Aborted");

            endCall();
        } catch (Exception e) {
            Log.e(e.getMessage(), e);
        }
    }

    /**
     * Reached either from the delayed timeout or directly from the IDLE handler; what it does
     * depends on whether the call went off-hook and whether it is still active.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.d("CallTest: handleMessage");

        writeToFile("CallTest handle message" + msg.toString());

        switch (msg.what) {
            case 0:
                // Fired by the safety-net timeout or once the phone has become idle
                mHandleMessageCalled = true;

                // The call never went off-hook, so no call was set up in time.
                if (!mHasBeenOffhook) {
                    publishResult(0, -1,
                            ProgressHandler.CallResult.CALL_SETUP_FAILURE);
                } else if (mTm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    // The call is already idle: the IDLE handler calls here directly, or the call
                    // ended before the timer fired.
                    Log.w("Call test: Call state became idle too soon.");
                    writeToFile("Call test: Call state became idle too soon.");

                    // Once the log has been read, a positive duration means the call connected and
                    // then ended early (DROPPED), and 0 means it never connected.
                    if (mActualDuration != -1) {
                        publishResult(mActualDuration, -1,
                                mActualDuration > 0 ? ProgressHandler.CallResult.DROPPED :
                                        ProgressHandler.CallResult.CALL_SETUP_FAILURE);
                    } else {
                        // Without a logged duration, only the outcome is stored for a later
                        // publish; on abort, clearing loop also stops the worker from posting
                        // sendFailed.
                        if (isAborted()) {
                            mResult = ProgressHandler.CallResult.ABORTED;
                            loop = false;
                        } else {
                            mResult = ProgressHandler.CallResult.DROPPED;
                        }
                    }
                } else {
                    // The call is still active after the timeout, so it is hung up here; the IDLE
                    // event and the log change that follow publish the result.
                    try {
                        Log.i("Ending call...");
                        writeToFile("Ending call...1");

                        if (!endCall()) {
                            Log.e("Attempting to end call failed");
                            writeToFile("Attempting to end call failed");

                            publishResult(0, -1,
                                    ProgressHandler.CallResult.ERROR);
                        }
                        // Stamped after the hang-up attempt; the observer subtracts the call's
                        // start and its length from it to get the setup time.
                        mCallEndTime = System.currentTimeMillis();
                    } catch (Exception ex) {
                        Log.e("Caught exception when ending call", ex);
                        writeToFile("Caught exception when ending call" + ex.toString());

                        publishResult(0, -1,
                                ProgressHandler.CallResult.ERROR);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * loop is cleared on every call, but cleanup and the listener callback happen only the first
     * time; the cursor and the state listener are released before the callback so later events
     * find the result already published.
     */
    private void publishResult(int duration, long setupMs, ProgressHandler.CallResult result) {
        Log.d("publishResult: duration=" + duration + " result=" + result);
        writeToFile("publishResult: duration=" + duration + " result=" + result);

        loop = false;
        if (!mHasPublishedResult) {
            mHasPublishedResult = true;
            closeCursor();

            try {
                mTm.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
            } catch (IllegalStateException e) {
                writeToFile("NetworkMonitor : telephony exception " + e.getMessage());
            }

            // The stored DSDN preference, "" if absent, is passed to the listener's phoneNumber
            // parameter.
            String DSDN = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext())
                    .getString("DSDN", "");

            Log.e("------" + DSDN);
            mListener.onCallTestResult(duration, setupMs, result, DSDN);
            try {
                // Final hang-up attempt so no call outlives the result; its failure is only
                // printed.
                endCall();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Safe to call twice, because the field is nulled after the first close.
     */
    private void closeCursor() {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mObserver);
            mCursor.close();
            mCursor = null;
        }
    }

    public void callNumber(final String mNumber) {
        // Dialing and waiting run off the handler thread, so the handler keeps processing state
        // changes during the wait.
        new Thread(() -> {
            android.util.Log.d("CallTest", "doInBackground: ");
            writeToFile("Calling number inside async task---" + mNumber);


            try {
                mContext.startActivity(
                        new Intent(Intent.ACTION_CALL)
                                .setData(Uri.parse("tel:" + mNumber))
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Log.e("Error on calling ", e);
                writeToFile("Calling number inside async task and got error" + e.toString());

            }

            // Example: with mDuration 30, the deadline is 60000 ms after construction, later than
            // the 40 s handler timeout counted from run.
            long waitTime = mStartedTime + ((mDuration + 30) * 1000);

            // Busy-waits on this worker thread until publishResult clears loop or the deadline
            // passes. loop is volatile, so the write on the handler thread is seen here.
            while (loop) {
                if (waitTime <= System.currentTimeMillis()) {
                    // sendFailed is posted to the handler thread, so it runs in order with the
                    // handler-side publish rather than alongside it.
                    mHandler.post(() -> sendFailed());

                    writeToFile("While loop break." +
                            "Sending failed publish result.");
                    break;
                }
            }

        }).start();
    }

    /**
     * Queries the outgoing call-log entries whose number equals mNumber, newest first; it returns
     * null if the query throws.
     */
    private Cursor getCallDetails() {


        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        String from = String.valueOf(cal.getTimeInMillis());



        // DURATION holds connected seconds and DATE holds the call's start in epoch ms; the
        // observer uses both.
        String[] projection = new String[]{CallLog.Calls.DURATION, CallLog.Calls.DATE};

        String qrytype = "type == ?";
        String qryNumber = " AND " + "number" + " == ? ";


        String where = qrytype + qryNumber;
        String[] selectionargswithnumber = new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), mNumber};

        writeToFile("mNumber---" + mNumber);
        Log.e("mNumber---" + mNumber);


        Bundle args = new Bundle();
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where);
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionargswithnumber);

        try {

            // With DATE DESC ordering, moveToFirst lands on the most recent call to this number.
            return mContext.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    projection,
                    where,
                    selectionargswithnumber,
                    CallLog.Calls.DATE + " DESC");

        } catch (Exception e) {

            return null;

        }

    }

    private void httpconnection() {
        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL("http://" + ApplicationSettings.getPref("ResetIperfHost", "203.0.113.10") + ":9000/hooks/reset-iperf?port=50034");
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStream in = urlConnection.getInputStream();
            InputStreamReader isw = new InputStreamReader(in);
            int data = isw.read();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * Each call makes a new query; the caller owns the cursor and must close it.
     */
    private Cursor getCallCursor() {

        return getCallDetails();
    }

    /**
     * Returns true unless the MCC or MNC are not set.
     */
    private boolean isNetworkAvailable() {
        // The operator code is MCC+MNC; an empty string means no registered network.
        String operator = mTm.getNetworkOperator();

        if (operator != null && operator.length() > 0) {
            return true;
        }

        return false;

    }

    private void call(String number) {

        try {
            mContext.startActivity(
                    new Intent(Intent.ACTION_CALL)
                            .setData(Uri.parse("tel:" + number))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.e("Error on calling ", e);
        }
    }

    /**
     * The flag is set before trying so the observer accepts the log change that follows even if
     * the hang-up fails; exceptions go to the caller.
     */
    @SuppressLint("MissingPermission")
    private boolean endCall() throws Exception {

        mHasEndedCall = true;
        boolean result = false;
        writeToFile("Ending call..");


        // API 28 and later use TelecomManager.endCall, which returns false when the service is
        // unavailable; older versions go through the telephony service from Utils.
        if (Build.VERSION.SDK_INT >= 28) {
            TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                result = telecomManager.endCall();
                android.util.Log.d("calltestend28", "endCall: " + result);

            }

        } else {
            result = Utils.getTelephonyService(mTm).endCall();
            android.util.Log.d("calltestendbelow28", "endCall: " + result);
        }

        return result;

    }

    /**
     * On API 28 and later nothing is rejected and false is returned; older versions end the
     * ringing call through the same telephony route as endCall.
     */
    private boolean rejectAnyIncomingCallWhenTestIsRunning() throws Exception {

        boolean result = false;

        writeToFile("Call rejected Since Call test is running..");

        if (Build.VERSION.SDK_INT >= 28) {
            result = false;
            android.util.Log.d("calltest", "RejectAnyIncomingCallWhenTestIsRunning: Cannot reject call for Android 10+");
        } else {
            result = Utils.getTelephonyService(mTm).endCall();
            android.util.Log.d("calltestendbelow28", "endCall: " + result);
        }

        return result;

    }

    /**
     * Run on the handler thread at the worker's deadline; a duration of -1 or 0 reports
     * CALL_SETUP_FAILURE with duration -1 or 0, and a positive duration reports mResult.
     */
    void sendFailed() {
        publishResult(mActualDuration, mCallSetupMs,
                mActualDuration > 0 ? mResult : ProgressHandler.CallResult.CALL_SETUP_FAILURE);
    }

    public void writeToFile(String s) {
    }

    /**
     * Receives one result per test: duration in seconds (-1 or 0 when unknown), setup ms (-1 when
     * unknown), the outcome and the stored DSDN value.
     */
    interface CallTestListener {
        void onCallTestResult(int duration, long setupMs, ProgressHandler.CallResult res, String phoneNumber);
    }

    /**
     * Each state change is posted to mHandler so the shared flags are only touched on the handler
     * thread.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d("onCallStateChanged: " + state);

            mHandler.post(() -> {
                Log.d("onCallStateChanged.run(): " + state);
                writeToFile("onCallStateChanged.run(): " + state);

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // An IDLE before OFFHOOK, such as the state reported at registration, is
                        // ignored.
                        if (mHasBeenOffhook) {
                            mHasBecomeIdle = true;

                            // If the log has already been read, the result is published now;
                            // otherwise the end time is stamped and the timeout branch runs at
                            // once, unless it already ran.
                            if (mHasCallLogChanged) {
                                publishResult(mActualDuration, mCallSetupMs,
                                        mActualDuration > 0 ? mResult :
                                                ProgressHandler.CallResult.CALL_SETUP_FAILURE);
                            } else {
                                if (!mHandleMessageCalled) {
                                    mCallEndTime = System.currentTimeMillis();
                                    // Drops the pending timeout so handleMessage does not run a
                                    // second time for this call.
                                    mHandler.removeMessages(0);
                                    handleMessage(mHandler.obtainMessage(0));

                                }
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Going off-hook shows the home screen, then brings the task whose id is
                        // in OngoingResultsActivity.mystaticvarTaskId to the front.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                        am.moveTaskToFront(OngoingResultsActivity.mystaticvarTaskId, ActivityManager.MOVE_TASK_WITH_HOME);


                        // An OFFHOOK caused by a rejected incoming call clears the marker instead
                        // of marking the test call as off-hook.
                        if (newCallReceived) {
                            newCallReceived = false;
                        } else {
                            mHasBeenOffhook = true;

                        }


                        break;
                    case TelephonyManager.CALL_STATE_RINGING:

                        try {
                            // Auto-reject is off unless the auto_reject_enabled preference is
                            // true.
                            if (callRejectEnabled.getBoolean("auto_reject_enabled", false)) {
                                newCallReceived = true;
                                rejectAnyIncomingCallWhenTestIsRunning();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        break;
                }
            });

        }
    }

    /**
     * Delivered on mHandler's thread, which orders it with the state handling and the timeout.
     */
    private class OutgoingCallLogObserver extends ContentObserver {
        public OutgoingCallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d("OutgoingCallLogObserver: mHasEndedCall=" + mHasEndedCall + "; mHasBecomeIdle=" + mHasBecomeIdle);
            writeToFile("OutgoingCallLogObserver: mHasEndedCall=" + mHasEndedCall + "; mHasBecomeIdle=" + mHasBecomeIdle);

            // Log changes before our hang-up or idle, and any after publishing, are ignored.
            if (mHasEndedCall || mHasBecomeIdle) {
                if (!mHasPublishedResult) {
                    mHasCallLogChanged = true;

                    Cursor cursor = getCallCursor();
                    long start = 0;
                    if (cursor != null && cursor.moveToFirst()) {
                        // DURATION is in seconds and DATE is the start time in epoch ms.
                        mActualDuration = (int) cursor.getLong(
                                cursor.getColumnIndex(CallLog.Calls.DURATION));

                        start = cursor.getLong(
                                cursor.getColumnIndex(CallLog.Calls.DATE));
                        // A zero duration is re-read once with a fresh query; if that query fails
                        // or is empty, both start and duration become 0.
                        if (mActualDuration == 0) {
                            writeToFile("Entered again");
                            cursor.close();
                            cursor = getCallCursor();
                            if (cursor != null && cursor.moveToFirst()) {
                                mActualDuration = (int) cursor.getLong(
                                        cursor.getColumnIndex(CallLog.Calls.DURATION));

                                start = cursor.getLong(
                                        cursor.getColumnIndex(CallLog.Calls.DATE));
                            } else {
                                start = 0;
                                mActualDuration = 0;
                            }
                        }
                    } else {
                        Log.e("OutgoingCallLogObserver: cursor is null or empty");
                        writeToFile("OutgoingCallLogObserver: cursor is null or empty");

                        mActualDuration = 0;
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // Example: start 1,000,000 ms, end 1,045,000 ms, duration 40 s gives 45,000 −
                    // 40,000 = 5,000 ms of setup; a non-positive duration gives -1.
                    mCallSetupMs = (int) (mActualDuration > 0 ?
                            (mCallEndTime - start - (mActualDuration * 1000)) : -1);
                    Log.d(String.format(Locale.US, "Call End=%d Start=%d Duration=%d setup=%d",
                            mCallEndTime, start, mActualDuration, mCallSetupMs));
                    writeToFile(String.format(Locale.US, "Call End=%d Start=%d Duration=%d setup=%d",
                            mCallEndTime, start, mActualDuration, mCallSetupMs));

                    // If IDLE has not been seen yet, the IDLE handler publishes later, since
                    // mHasCallLogChanged is now set.
                    if (mHasBecomeIdle) {
                        publishResult(mActualDuration, mCallSetupMs,
                                mActualDuration > 0 ? mResult :
                                        ProgressHandler.CallResult.CALL_SETUP_FAILURE);
                    }
                }
            }
        }
    }
}
