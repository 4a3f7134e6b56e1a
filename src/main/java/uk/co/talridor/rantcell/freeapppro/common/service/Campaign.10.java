package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.AlarmCallContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;

public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
    public Database mDb;
    private boolean failedtablempty, failedpingTableempty, failedSpeedDlTableempty, failedSpeedUlTableempty, failedCallTestTableempty;
    private boolean failedHttpTableempty, failedHttpUlTableempty, failedStreamTableempty, failedSmsTableempty, failedCETableempty, failedSCETableempty;
    private boolean failedCETableemptyrow, failedWebTableempty;
    private boolean failedIperfTableempty;
    public final Context mContext;
    public final CampaignConfig mConfig;
    private final Handler mServiceHandler;

    public void SetAlarm(Context context, String time) {
        long min = Long.parseLong(time);
        /*  This alarm is for calltestContinuous only  */
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmCallContinuousBroadcastReceiver.class);
        // Request code 404 with FLAG_CANCEL_CURRENT means each call replaces any earlier pending
        // continuous-call alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 404, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        Calendar wakeUpTime = Calendar.getInstance();
        // The value is read as minutes; the expression reduces to minutes times 60 seconds, e.g.
        // "5" gives 300 seconds. Long.parseLong throws NumberFormatException on a non-numeric or
        // empty string, and the int cast truncates very large minute counts.
        wakeUpTime.add(Calendar.SECOND, (int) (min * 60 * 1000 / 1000));
        // The exact, idle-permitted variant is used so the alarm still fires while the device is
        // in Doze; the trigger is wall-clock time, so a clock change moves it.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime.getTime().getTime(), pi);
        writeToFile("Call Continuous set in alarm manager at time(Marshmallow) Camp " + wakeUpTime.getTime().getTime());
        Log.d("remotetest", "setAlarm: ");
    }

    public void SetAlarmNonStop(Context context, CampaignConfig config) {

        Handler mHandler = new Handler(Looper.getMainLooper());
        // The non-stop test is started on the main looper one second later, not on this thread, so
        // the caller returns first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new CommonFunctions().startTestNonStopTest(context, config);
            }
        }, 1000);
    }

    /**
     * Each active test type refreshes its own flag, and failedtablempty is overwritten by every
     * check in turn. Its final value therefore reflects only the last check, the stream campaign
     * events table, not whether all tables are empty.
     */
    public void checkTables() {
        if (mConfig.hasTest(TestType.PING_TEST)) {
            // Unlike the other tests, this result is not null-checked, so a null return from
            // getFailedResults would throw here.
            Database.PingResultsFailed pingResults = (Database.PingResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.PING_TEST_FAILED);
            List<Database.PingResultsFailed.PingTestFailedIteration> iterationsFailed = pingResults.iterations;
            if (iterationsFailed != null && iterationsFailed.size() > 0) {
                failedtablempty = false;
                failedpingTableempty = false;
            } else {
                failedtablempty = true;
                failedpingTableempty = true;
            }
        }
        if (mConfig.hasTest(TestType.CALL_TEST)) {
            Database.CallTestResultsFailed failedresultst = (Database.CallTestResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.CALL_TEST_FAILED);
            // When the lookup returns null, the flags keep whatever value they had from an earlier
            // call.
            if (failedresultst != null) {
                List<Database.CallTestResultsFailed.CallTestIterationFailed> iterations = failedresultst.iterations;
                if (iterations != null && iterations.size() > 0) {
                    failedtablempty = false;
                    failedCallTestTableempty = false;
                } else {
                    failedtablempty = true;
                    failedCallTestTableempty = true;
                }
            }
        }
        if (mConfig.hasTest(TestType.SMS_TEST)) {
            Database.SmsTestResultsFailed failedresults = (Database.SmsTestResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.SMS_TEST_FAILED);
            if (failedresults != null) {
                List<Database.SmsTestResultsFailed.SmsTestIterationFailed> iterations = failedresults.iterations;
                if (iterations != null && iterations.size() > 0) {
                    failedtablempty = false;
                    failedSmsTableempty = false;
                    writeToFile("sms false in empty table");
                } else {
                    failedtablempty = true;
                    failedSmsTableempty = true;
                    writeToFile("sms true in empty table");
                }
            }
        }
        if (mConfig.hasTest(TestType.SPEED_TEST)) {
            Database.SpeedTestResultFailed speedresultFailed = (Database.SpeedTestResultFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.SPEED_TEST_FAILED);
            if (speedresultFailed != null) {
                // Download and upload results are checked independently; a missing side leaves its
                // flag unchanged.
                if (speedresultFailed.dlResult != null) {
                    List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> iterationsFailed = speedresultFailed.dlResult.iterations;
                    if (iterationsFailed != null && iterationsFailed.size() > 0) {
                        failedtablempty = false;
                        failedSpeedDlTableempty = false;
                    } else {
                        failedtablempty = true;
                        failedSpeedDlTableempty = true;
                    }
                }
                if (speedresultFailed.ulResult != null) {
                    List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> iterationsFailed = speedresultFailed.ulResult.iterations;
                    if (iterationsFailed != null && iterationsFailed.size() > 0) {
                        failedtablempty = false;
                        failedSpeedUlTableempty = false;
                    } else {
                        failedtablempty = true;
                        failedSpeedUlTableempty = true;
                    }
                }
            }
        }
        if (mConfig.hasTest(TestType.HTTPSPEED_TEST)) {
            Database.HttpSpeedTestResultFailed HttpSpeedresultFailed = (Database.HttpSpeedTestResultFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.HTTPSPEED_TEST_FAILED);
            if (HttpSpeedresultFailed != null) {
                if (HttpSpeedresultFailed.dlResult != null) {
                    // The iterations list is dereferenced without a null check, unlike the FTP
                    // speed test above.
                    if (HttpSpeedresultFailed.dlResult.iterations.size() > 0) {
                        failedtablempty = false;
                        failedHttpTableempty = false;
                    } else {
                        failedtablempty = true;
                        failedHttpTableempty = true;
                    }
                }
                if (HttpSpeedresultFailed.ulResult != null) {
                    if (HttpSpeedresultFailed.ulResult.iterations.size() > 0) {
                        failedtablempty = false;
                        failedHttpUlTableempty = false;
                    } else {
                        failedtablempty = true;
                        failedHttpUlTableempty = true;
                    }
                }
            }
        }
        if (mConfig.hasTest(TestType.STREAM_TEST)) {
            Database.StreamTestResultFailed streamResultFailed = (Database.StreamTestResultFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.STREAM_TEST_FAILED);
            if (streamResultFailed != null && streamResultFailed.streamResult != null) {
                if (streamResultFailed.streamResult.iterations.size() > 0) {
                    failedtablempty = false;
                    failedStreamTableempty = false;
                } else {
                    failedtablempty = true;
                    failedStreamTableempty = true;
                }
            }
        }
        if (mConfig.hasTest(TestType.WEB_TEST)) {
            Database.HttpWebResultsFailed failedresults = (Database.HttpWebResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.WEB_TEST_FAILED);
            if (failedresults != null) {
                if (failedresults.getIterations() > 0) {
                    failedtablempty = false;
                    failedWebTableempty = false;
                } else {
                    failedtablempty = true;
                    failedWebTableempty = true;
                }
            }
        }
        if (mConfig.hasTest(TestType.IPERF_TEST)) {
            IperfResultsFailed failedresults = (IperfResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED);
            if (failedresults != null) {
                if (failedresults.iperfDetailsList.size() > 0) {
                    failedtablempty = false;
                    failedIperfTableempty = false;
                } else {
                    failedtablempty = true;
                    failedIperfTableempty = true;
                }
            }
        }
        // The campaign event checks run regardless of which tests are configured.
        List<ContentValues> rowContents = Database.getAllCampaignEventsFailedRow(mDb);
        if (rowContents != null && rowContents.size() > 0) {
            failedtablempty = false;
            failedCETableemptyrow = false;
        } else {
            failedtablempty = true;
            failedCETableemptyrow = true;
        }
        List<ContentValues> failedrowContents = mDb.getAllCampaignEventsFailed(mDb);
        if (failedrowContents != null && failedrowContents.size() > 0) {
            failedtablempty = false;
            failedCETableempty = false;
        } else {
            failedtablempty = true;
            failedCETableempty = true;
        }
        List<ContentValues> sfailedrowContents = Database.getAllStreamCampaignEventsFailed(mDb);
        if (sfailedrowContents != null && sfailedrowContents.size() > 0) {
            failedtablempty = false;
            failedSCETableempty = false;
        } else {
            failedtablempty = true;
            failedSCETableempty = true;
        }

    }

    /**
     * The preference is cleared on every call, even for toasts unrelated to a server abort.
     */
    public void showToast(final String msg) {
        // Reset the server-abort toast flag before showing the toast.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("showServerAbortToast", false);
        ed.apply();

        // The toast is posted to the service handler because Toast must be shown from a thread
        // with a looper, not from this worker thread.
        mServiceHandler.post(() -> Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }

    private String getDeviceId() {
        AppDetails appDetails = new AppDetails(mContext);
        return appDetails.getAndroidID();
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand when the model string already starts with it, e.g. a model
        // "Pixel 7" whose manufacturer is "Pixel".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public String getAppVersion() {
        // Returns null when the package cannot be found, since the exception is swallowed.
        String version = null;
        try {
            // Return the build version name, e.g. "1.0"
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Returns an empty string for null or empty input; only the first character is changed.
     */
    private String capitalize(String s) {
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
     * Tests are returned in enum declaration order, not in the order they were configured.
     */
    private Iterator<TestType> getTestsIterator() {
        List<TestType> activeTests = new ArrayList<>();
        for (TestType ttype : TestType.values()) {
            if (mConfig.hasTest(ttype)) {
                activeTests.add(ttype);
            }
        }

        return activeTests.iterator();
    }

    /**
     * A startTs of -1 means no timing was recorded, so the raw byte count is returned unchanged.
     * Otherwise the result is bytes per second, e.g. 5000 bytes over 2000 ms gives 2500. Equal
     * timestamps divide by zero and throw ArithmeticException.
     */
    private long bytesToByteRate(long bytes, long startTs, long endTs) {
        long byteRate = bytes;
        if (startTs != -1L) {
            byteRate = 1000L * bytes / (endTs - startTs);
        }
        return byteRate;
    }

    /**
     * The landing page byte count is only a fallback used when no start time was recorded; if it
     * is also -1 the TCP byte count is returned as is.
     */
    private long bytesToByteRateAlongWithBps(long tcpBytesRx, long startTs, long endTs, long landingPgBytesRx) {
        long byteRate = tcpBytesRx;
        if (startTs != -1) {
            // The int literal 1000 is promoted to long by tcpBytesRx, so the product does not
            // overflow as an int.
            byteRate = 1000 * tcpBytesRx / (endTs - startTs);
        } else if (landingPgBytesRx != -1) {
            byteRate = landingPgBytesRx;
        }
        return byteRate;
    }
}
