/*
 * Runs a round-trip SMS test: it sends a text carrying a random six-character code, then waits for
 * an incoming SMS whose body contains "RantCellDelivered" followed by that code, or for the test
 * duration to run out. The constructor registers one receiver for incoming SMS and another for the
 * send-status broadcast fired through sentPI. run checks for a network operator, then starts a
 * background task that sends the text and polls the volatile loop flag. A reply, a timeout, an
 * abort or a missing network all end in publishResult, where an atomic flag lets only the first
 * outcome unregister the receivers and notify the listener. The code reaches the receiver through
 * default shared preferences under "randomKeyWord".
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.SmsTestTimeoutBroadcastReceiver;

class SmsTest extends AbstractTest implements Handler.Callback {

    private static final int MSG_SENT = 0;
    private static final int MSG_ERROR = 1;
    private static final int MSG_RESULT = 2;
    private static final int MSG_ABORT = 3;
    private final String mNumber;
    private final long mDuration;
    private final Context mContext;
    private final long mStartedTime;
    private final SmsTestListener mListener;
    private final Handler mHandler;
    private final TelephonyManager mTm;
    /**
     * Set on the background thread just before sending; stays 0 when the test ends before a send.
     */
    long sentTime = 0;
    long receivedTime = 0;
    BroadcastReceiver mReceiver;

    /**
     * Polled by the background wait; abort and a matching reply clear it so the wait ends.
     */
    volatile Boolean loop;

    /**
     * Set by the first publishResult call, so each test reports at most one final result through
     * that path.
     */
    private final AtomicBoolean mPublished = new AtomicBoolean(false);


    PendingIntent sentPI, deliveredPI;

    /**
     * The same action string names the PendingIntent broadcast and the filter of sentReceiver,
     * which is how send results reach that receiver.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";

    private SmsTestTimeoutBroadcastReceiver timeoutAlarm;
    public static BufferedWriter out;
    /**
     * Default status text; sentReceiver overwrites it, and publishResult restores it after
     * reporting.
     */
    String sentStatus = "Network Error";


    /**
     * The 62-character alphabet that randomString draws from.
     */
    final static String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom rnd = new SecureRandom();

    SmsTest(String number, long duration, Context context, SmsTestListener listener) {
        Log.i("SmsTest: " + number + " for " + duration + " sec");
        writeToFile("SmsTest: " + number + " for " + duration + " sec");
        mNumber = number;
        mDuration = duration;
        mContext = context;
        // The timeout is measured from construction, not from the moment of sending, so any delay
        // before run shortens the wait.
        mStartedTime = System.currentTimeMillis();

        IntentFilter mfilter = new IntentFilter();
        mfilter.addAction("android.provider.Telephony.SMS_RECEIVED");

        mReceiver = new SmsReceiver();

        loop = true;

        // On Android 13 and later a runtime-registered receiver must state whether it is exported;
        // exported lets system broadcasts such as SMS_RECEIVED reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, mfilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, mfilter);
        }

        mListener = listener;

        mHandler = new Handler(this);
        mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);


        // On Android 12 and later a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is required there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);
        } else {

            sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(sentReceiver, new IntentFilter(SENT), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(sentReceiver, new IntentFilter(SENT));
        }


        // Lifts all StrictMode thread checks for the thread that builds this test.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }


    @Override
    public void run() {
        // An empty or null operator string ends the test at once with NO_NETWORK and sentTime 0,
        // without sending anything.
        if (!isNetworkAvailable()) {
            Log.w("No network to send sms");
            writeToFile("SMS Test :: No network to send sms");
            sentStatus = "No network";

            mListener.onSmsSentStatus(sentStatus);
            publishResult(0, 0, ProgressHandler.SmsResult.NO_NETWORK);
        } else {
            sms(mNumber);
        }
    }

    @Override
    public void abort() {
        super.abort();
        // Reports whatever sentTime has been reached; if a result was already published,
        // publishResult ignores this call.
        publishResult(sentTime, 0, ProgressHandler.SmsResult.ABORTED);
        loop = false;
        // Drops any pending handler messages so no listener call arrives after the abort.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Maps each message code to a listener result; an unknown code throws.
        switch (msg.what) {
            case MSG_SENT:
                mListener.onSmsSent(sentTime);
                break;
            case MSG_ERROR:
                mListener.onSmsTestResult(sentTime, sentStatus, receivedTime, ProgressHandler.SmsResult.ERROR);
                break;
            case MSG_RESULT:
                mListener.onSmsTestResult(sentTime, sentStatus, receivedTime, ProgressHandler.SmsResult.OK);
                break;
            case MSG_ABORT:
                mListener.onSmsTestResult(sentTime, sentStatus, receivedTime, ProgressHandler.SmsResult.ABORTED);
                break;
            default:
                throw new IllegalStateException();
        }
        return true;
    }

    private void publishResult(long sentTime, long receivedTime, ProgressHandler.SmsResult result) {
        // compareAndSet lets only the first caller through, so a late reply after a timeout, or an
        // abort after success, is ignored.
        if (!mPublished.compareAndSet(false, true)) {
            return;
        }
        writeToFile("SMS Test :: publishResult: sentTime=" + sentTime + " receivedTime=" + receivedTime + " result=" + result);
        try {
            // If the first unregister throws, the second is skipped; the listener is still told
            // the result in the catch branch.
            mContext.unregisterReceiver(mReceiver);
            mContext.unregisterReceiver(sentReceiver);
        } catch (IllegalArgumentException e) {
            writeToFile("SMS test ::Unregister broadcast receiver issue" + e.getLocalizedMessage());
            Log.d("publishResult: sentTime=" + sentTime + " receivedTime=" + receivedTime + " result=" + result);
            mListener.onSmsTestResult(sentTime, sentStatus, receivedTime, result);

            sentStatus = "Network Error";

            return;
        }

        Log.d("publishResult: sentTime=" + sentTime + " receivedTime=" + receivedTime + " result=" + result);
        mListener.onSmsTestResult(sentTime, sentStatus, receivedTime, result);

        sentStatus = "Network Error";
    }

    private boolean isNetworkAvailable() {

        // getNetworkOperator returns the MCC+MNC of the registered network, which is empty when
        // there is no registration.
        String networkOperator = mTm.getNetworkOperator();
        if (networkOperator != null && networkOperator.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void sms(String number) {
        sendSms(number);
    }


    /**
     * Picks each character uniformly from AB; with len 6 there are 62^6 = 56,800,235,584 possible
     * codes.
     */
    String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    void sendFailed() {
        writeToFile("SMS TEST :: Inside send failed function SentTime::" + sentTime + "receivedTime" + receivedTime + "Timeout");
        // Passes the current receivedTime, which is still 0 unless a reply was recorded.
        publishResult(sentTime, receivedTime, ProgressHandler.SmsResult.TIMEOUT);
    }

    public void sendSms(String number) {
        // AsyncTask: onPreExecute runs on the thread that calls execute, and doInBackground runs
        // on a worker thread.
        final class sendSms extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = preferences.edit();
                // Marks the SMS test as running in default shared preferences before the
                // background work starts.
                editor.putBoolean("smstestRunningStatus", true);
                editor.apply();
            }

            @Override
            protected String doInBackground(Void... params) {
                sentTime = System.currentTimeMillis();

                // The listener is called from the worker thread, not through mHandler.
                mListener.onSmsSent(sentTime);

                String uniqueID = randomString(6);
                SmsManager smsManager = SmsManager.getDefault();
                // Only a sent intent is supplied, so sentReceiver gets the send result; no
                // delivery report is requested.
                smsManager.sendTextMessage(number, null, "SmsTestRantcell:" + uniqueID, sentPI, null);

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = preferences.edit();
                // Stores the code so SmsReceiver can match the reply against it.
                editor.putString("randomKeyWord", uniqueID);
                editor.apply();

                // wait until the reply arrives, the test is aborted, or the test duration elapses
                long timeout = mStartedTime + (1000 * mDuration);
                // Example: with mDuration 60 and mStartedTime t0, timeout is t0 + 60000 ms; if
                // loop is still true at that time, sendFailed publishes TIMEOUT and the break ends
                // the task.
                while (loop) {
                    if (timeout <= System.currentTimeMillis()) {
                        sendFailed();
                        break;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }

        sendSms task = new sendSms();
        task.execute();


    }



    //When sending sms receiver
    public BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result codes not listed here leave sentStatus unchanged and do not notify the
            // listener.
            switch (getResultCode()) {
                case Activity.RESULT_OK:

                    sentStatus = "Success";

                    mListener.onSmsSentStatus(sentStatus);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

                    sentStatus = "Generic failure";

                    mListener.onSmsSentStatus(sentStatus);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:

                    sentStatus = "No service";

                    mListener.onSmsSentStatus(sentStatus);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:

                    sentStatus = "Null PDU";

                    mListener.onSmsSentStatus(sentStatus);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:

                    sentStatus = "Airplane mode ON";

                    mListener.onSmsSentStatus(sentStatus);
                    break;
            }
        }
    };


    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each incoming broadcast may carry several PDUs, and each is checked on its own.
            Bundle mSMSbundle = intent.getExtras();
            SmsMessage[] mSMSmessage;

            if (mSMSbundle != null) {
                Object[] pdus = (Object[]) mSMSbundle.get("pdus");
                mSMSmessage = new SmsMessage[pdus.length];

                for (int i = 0; i < mSMSmessage.length; i++) {
                    mSMSmessage[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);// getting the SMS messages

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                    // Falls back to "empty" when no code has been stored yet.
                    String randomKeyWordSent = sharedPreferences.getString("randomKeyWord", "empty");


                    String receivedTextFromSms = mSMSmessage[i].getMessageBody();
                    // Example: for the code "a1B2c3" the body must contain
                    // "RantCellDelivereda1B2c3" somewhere, not necessarily at the start.
                    if (receivedTextFromSms.contains("RantCellDelivered" + randomKeyWordSent)) {


                        if (mListener != null) {
                            receivedTime = System.currentTimeMillis();

                            sentStatus = "Success";

                            // Clearing loop stops the background wait before it can time out;
                            // publishResult still ignores this success if another result came
                            // first.
                            loop = false;


                            publishResult(sentTime, receivedTime, ProgressHandler.SmsResult.OK);

                            writeToFile("SMS TEST :: sms successfully received function SentTime ::" + sentTime + " ReceivedTime" + receivedTime + "Success");


                        }
                    }

                }
            }
        }
    }

    public void writeToFile(String data) {
    }

    /**
     * Callbacks through which the test reports the send time, the send status text and the final
     * result.
     */
    interface SmsTestListener {

        void onSmsSent(long time);

        void onSmsTestResult(long sentTime, String sentStatus, long receivedTime, ProgressHandler.SmsResult result);

        void onSmsSentStatus(String sentStatus);

    }


}
