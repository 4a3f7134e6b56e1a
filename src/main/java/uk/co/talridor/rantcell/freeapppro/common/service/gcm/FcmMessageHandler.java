package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import androidx.preference.PreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

import uk.co.talridor.rantcell.freeapppro.common.AlarmCallContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.AlarmContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.AlarmManagerBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.FridayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.MondayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.SaturdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.SundayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ThursdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.TuesdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.WednesdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {

    public static final String MY_PREFS_NAME = "MyPrefsFile";

    private static final int NOTIFICATION_INDOOR = 3;
    private static final String TEST_STATUS = "IndoorTest";

    final Timer stimer = new Timer();
    TelephonyManager tm;
    Intent serviceIntent;
    Handler shandler;

    Intent innew;
    /**
     * This static writer is shared across every instance of the class.
     */
    public static BufferedWriter out;
    // GCM Attributes
    String regid;
    private Handler handler;

    boolean runInDefaultNetwork;
    boolean runIn2gNetwork;
    boolean runIn3gNetwork;
    boolean runIn4gNetwork;
    String nearestServerHttp;

    private boolean mRunning;
    String DefaultServer = "203.0.113.1";
    String SingaporeServer = "203.0.113.2";
    String BrasilServer = "203.0.113.3";
    String EuropeServer ="203.0.113.4";
    String Ireland ="203.0.113.4";
    String OhioServer ="203.0.113.5";
    String LondonServer ="203.0.113.4";
    String AustraliaServer ="203.0.113.2";
    String NVirginiaServer ="203.0.113.6";

    final String DefaultServerKey="YOUR_DEFAULT_SERVER_KEY";
    final String SecondryServerKey="YOUR_SECONDARY_SERVER_KEY";


    String IsDefaultNonYoutubeSelected3g;
    String IsDefaultNonYoutubeSelected2g;
    String IsDefaultNonYoutubeSelected4g;
    String IsDefaultNonYoutubeSelected;
    /**
     * This static field is shared by both battery-status methods and by any other class that reads
     * it.
     */
    public static String status;
    static String inComingCampaignName;
    private boolean RemotePref;

    private boolean isTestRunning;

    private CampaignConfig mConfig;

    String inComingDefaultEnabled;

    String inComingNonStopTest;
    String inComingNonStopTest2g;
    String inComingNonStopTest3g;
    String inComingNonStopTest4g;

    String inComingWebUrl;
    String inComingWebUrl2g;
    String inComingWebUrl3g;
    String inComingWebUrl4g;
    String inComingRequest;
    String inComingScheduleTime;
    String inComingStreamUrl;
    String inComingStreamUrl2g;
    String inComingStreamUrl3g;
    String inComingStreamUrl4g;
    String inComingStreamRes;
    String inComingStreamRes2g;
    String inComingStreamRes3g;
    String inComingStreamRes4g;
    String inComingIperfUrl;
    String inComingIperfUrl2g;
    String inComingIperfUrl3g;
    String inComingIperfUrl4g;
    String inComingIperfDefaultServer;
    String inComingIperfDefaultServer2g;
    String inComingIperfDefaultServer3g;
    String inComingIperfDefaultServer4g;
    String inComingIperfBandwidth;
    String inComingIperfBandwidth2g;
    String inComingIperfBandwidth3g;
    String inComingIperfBandwidth4g;
    String inComingIperfDuration;
    String inComingIperfDuration2g;
    String inComingIperfDuration3g;
    String inComingIperfDuration4g;
    String inComingIperfUDPTest;
    String inComingIperfUDPTest2g;
    String inComingIperfUDPTest3g;
    String inComingIperfUDPTest4g;
    String inComingIperfPort;
    String inComingIperfPort2g;
    String inComingIperfPort3g;
    String inComingIperfPort4g;
    String inComingIperfUploadSelected;
    String inComingIperfUploadSelected2g;
    String inComingIperfUploadSelected3g;
    String inComingIperfUploadSelected4g;
    String inComingScheduleListsForMonday;
    String inComingScheduleListsForTuesday;
    String inComingScheduleListsForWednesday;
    String inComingScheduleListsForThursday;
    String inComingScheduleListsForFriday;
    String inComingScheduleListsForSaturday;
    String inComingScheduleListsForSunday;

    String inCancelScheduleListsForMonday;
    String inCancelScheduleListsForTuesday;
    String inCancelScheduleListsForWednesday;
    String inCancelScheduleListsForThursday;
    String inCancelScheduleListsForFriday;
    String inCancelScheduleListsForSaturday;
    String inCancelScheduleListsForSunday;

    String clearListofAllWeekDays;
    String inComingPhoneNumber;
    String inComingSmsPhoneNumber;
    String inComingSmsDuration;
    String inComingCallDuration;

    String inComingPhoneNumber2g;
    String inComingSmsPhoneNumber2g;
    String inComingSmsDuration2g;
    String inComingCallDuration2g;

    String inComingPhoneNumber3g;
    String inComingSmsPhoneNumber3g;
    String inComingSmsDuration3g;
    String inComingCallDuration3g;

    String inComingPhoneNumber4g;
    String inComingSmsPhoneNumber4g;
    String inComingSmsDuration4g;
    String inComingCallDuration4g;

    String inComing2gEnabled;
    String inComing3gEnabled;
    String inComing4gEnabled;


    String inComingDownloadThreshold;
    String inComingUploadThreshold;
    String inComingHttpDownloadThreshold;
    String inComingHttpUploadThreshold;

    String inComingPingHost;
    String inComingPingHost2g;
    String inComingPingHost3g;
    String inComingPingHost4g;
    String inComingPingPacketSize;
    String inComingPingPacketSize2g;
    String inComingPingPacketSize3g;
    String inComingPingPacketSize4g;


    String inComingFtpServer;
    String inComingFtpServer2g;
    String inComingFtpServer3g;
    String inComingFtpServer4g;

    String inComingFtpUser;
    String inComingFtpUser2g;
    String inComingFtpUser3g;
    String inComingFtpUser4g;

    String inComingFtpPassword;
    String inComingFtpPassword2g;
    String inComingFtpPassword3g;
    String inComingFtpPassword4g;

    String inComingSavePassword;
    String inComingSavePassword2g;
    String inComingSavePassword3g;
    String inComingSavePassword4g;

    String inComingFtpFileSize;
    String inComingFtpFileSize2g;
    String inComingFtpFileSize3g;
    String inComingFtpFileSize4g;

    String inComingFtpStopTime;
    String inComingFtpStopTime2g;
    String inComingFtpStopTime3g;
    String inComingFtpStopTime4g;

    String inComingFtpConnections;
    String inComingFtpConnections2g;
    String inComingFtpConnections3g;
    String inComingFtpConnections4g;

    String inComingFtpFilePath;
    String inComingFtpFilePath2g;
    String inComingFtpFilePath3g;
    String inComingFtpFilePath4g;

    String inComingUploadFileSize;
    String inComingUploadFileSize2g;
    String inComingUploadFileSize3g;
    String inComingUploadFileSize4g;

    String inComingHttpDownloadFileSize;
    String inComingHttpDownloadFileSize2g;
    String inComingHttpDownloadFileSize3g;
    String inComingHttpDownloadFileSize4g;


    String inComingHttpUploadFileSize;
    String inComingHttpUploadFileSize2g;
    String inComingHttpUploadFileSize3g;
    String inComingHttpUploadFileSize4g;


    String inComingHttpStopTime;
    String inComingHttpStopTime2g;
    String inComingHttpStopTime3g;
    String inComingHttpStopTime4g;

    String inComingHttpConnections;
    String inComingHttpConnections2g;
    String inComingHttpConnections3g;
    String inComingHttpConnections4g;

    String inComingDelay;
    String inComingContinuosInterval;
    String inComingHttpUrl;
    String inComingHttpUrl2g;
    String inComingHttpUrl3g;
    String inComingHttpUrl4g;

    String inComingIterations;
    private MondayScheduleListAlarmBroadcastReceiver mondayScheduleTestList;
    private TuesdayScheduleListAlarmBroadcastReceiver tuesdayScheduleTestList;
    private WednesdayScheduleListAlarmBroadcastReceiver wednesdayScheduleTestList;
    private ThursdayScheduleListAlarmBroadcastReceiver thursdayScheduleTestList;
    private FridayScheduleListAlarmBroadcastReceiver fridayScheduleTestList;
    private SaturdayScheduleListAlarmBroadcastReceiver saturdayScheduleTestList;
    private SundayScheduleListAlarmBroadcastReceiver sundayScheduleTestList;

    String passPhrase;


    private Context mContext;
    private AlarmManagerBroadcastReceiver alarm;
    private AlarmContinuousBroadcastReceiver continuousAlarm;
    private AlarmCallContinuousBroadcastReceiver callContinuousAlarm;

    String Email = null;
    private CampaignConfig m2gConfig;
    private CampaignConfig m3gConfig;
    private CampaignConfig m4gConfig;

    private CallTestBinder mBinder;
    private NetworkMonitor mNetworkMonitor;


    @Override
    public void onCreate() {

        super.onCreate();
        handler = new Handler();
        Intent intent = new Intent(this, CallTestService.class);
        // This binds to CallTestService; the connection callbacks come back to this object because
        // it implements ServiceConnection. BIND_AUTO_CREATE starts the service if it is not
        // already running.
        bindService(intent, this, BIND_AUTO_CREATE);
        mRunning = false;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The value is null until "AppGcmId" has been saved.
        regid = prefs.getString("AppGcmId", null);

        SharedPreferences prefpa = PreferenceManager.getDefaultSharedPreferences(this);

        // "unknown" is used when no passphrase has been stored.
        passPhrase = prefpa.getString("PWPassphrase","unknown");

        SharedPreferences mprefs = PreferenceManager.getDefaultSharedPreferences(this);
        Email = mprefs.getString("Email", null);

        mondayScheduleTestList = new MondayScheduleListAlarmBroadcastReceiver();
        tuesdayScheduleTestList = new TuesdayScheduleListAlarmBroadcastReceiver();
        wednesdayScheduleTestList = new WednesdayScheduleListAlarmBroadcastReceiver();
        thursdayScheduleTestList = new ThursdayScheduleListAlarmBroadcastReceiver();
        fridayScheduleTestList = new FridayScheduleListAlarmBroadcastReceiver();
        saturdayScheduleTestList = new SaturdayScheduleListAlarmBroadcastReceiver();
        sundayScheduleTestList = new SundayScheduleListAlarmBroadcastReceiver();
        alarm = new AlarmManagerBroadcastReceiver();
        continuousAlarm = new AlarmContinuousBroadcastReceiver();
        callContinuousAlarm = new AlarmCallContinuousBroadcastReceiver();
        mContext = FcmMessageHandler.this;

        mNetworkMonitor = NetworkMonitor.getInstance(this);

        boolean isRunning = Utils.isServiceRunning(FcmMessageHandler.this);

        // When the helper reports no running service, the persisted running flag is forced to
        // false, so a stale true from a killed process does not survive a restart.
        if(!isRunning)
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FcmMessageHandler.this);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("testRunningStatusnew",false);
            edit.apply();
        }


    }


    /**
     * Runs reboot through a root shell. On a device without su, exec throws IOException, which is
     * only printed, and process stays null.
     */
    public static void rebootSU() {
        Runtime r = Runtime.getRuntime();
        Process proccess = null;
        OutputStreamWriter writer = null;

        try {
            proccess = r.exec("su");
            writer = new OutputStreamWriter(proccess.getOutputStream());
            writer.write("/system/bin/reboot");
            writer.flush();
            // The writer is closed here and again in finally. Closing an already closed
            // OutputStreamWriter has no effect.
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (proccess != null) {
            try {
                // waitFor blocks the calling thread until the su process exits. exitValue is
                // called after it, so it does not throw IllegalThreadStateException unless the
                // wait was interrupted.
                proccess.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            proccess.exitValue();
        }
    }

    public static int getLteRsrp(CellInfo cellInfo) {
        // -1 is returned for any cell that is not LTE, so callers cannot tell "no LTE cell" from a
        // real reading of -1.
        int mRssi = -1;

        if (cellInfo instanceof CellInfoLte) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mRssi = ((CellInfoLte) cellInfo).getCellSignalStrength().getRsrp();
            } else {
                // Before API 26 the RSRP is parsed from the toString() text: the third
                // space-separated token has every non-digit removed and a minus sign added. If
                // that token's digits are not the RSRP, or the layout has fewer than three tokens,
                // this throws or returns a wrong value.
                String dbm = ((CellInfoLte) cellInfo).getCellSignalStrength().toString().split(" ")[2].replaceAll("[^0-9]", "");
                dbm = "-" + dbm;
                // An empty digit string leaves "-", which makes parseInt throw
                // NumberFormatException.
                mRssi = Integer.parseInt(dbm);
            }
        }
        return mRssi;
    }
    public static int getWcdmaRscp(CellInfo cellInfo) {
        // This returns the ASU level, not a dBm value, and -1 when the cell is not WCDMA.
        int mRssi = -1;

        if (cellInfo instanceof CellInfoWcdma) {
            mRssi = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getAsuLevel();
        }
        return mRssi;
    }

    /**
     * Lazily creates one partial wake lock for this service and makes sure it is held, which keeps
     * the CPU awake while the screen is off.
     */
    protected void onTimerEnabled() {
        // acquire a partial wake-lock to keep the CPU running
            if (wl == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RantcellEnterprise:RantcellFcm");
                } else wl = null;
                // With reference counting off, a single release() frees the lock no matter how
                // many times acquire() ran. If getSystemService returned null, this throws
                // NullPointerException instead of continuing with a null lock.
                Objects.requireNonNull(wl).setReferenceCounted(false);

                // The isHeld check keeps a second call from acquiring again. The acquire has no
                // timeout, so the lock stays held until something releases it.
                if (!wl.isHeld()) {
                    wl.acquire();
                }
            } else {
                if (!wl.isHeld()) {
                    wl.acquire();
                }
            }
    }

    private PowerManager.WakeLock wl = null;


    public static int getBatteryPercentage(Context context) {

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // If the broadcast is missing, level and scale are both -1 and the ratio is 1.0, so this
        // returns 100 rather than an error value. A scale of 0 would give infinity or NaN, and the
        // int cast turns those into Integer.MAX_VALUE or 0. For level 45 and scale 100 the result
        // is 45.
        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    public static String getBatteryStatus(Context context) {

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Unlike getBatteryPercentage, this dereferences the sticky intent without a null check.
        int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            status="1";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            // The discharging value carries a trailing space, so exact comparisons against "0"
            // will not match it.
            status="0 ";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
            status="+1";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            status="0";
        }
        // The shared static status is only overwritten for the four listed states. For any other
        // status code, the value from the previous call, or from getCBatteryStatus, is returned
        // unchanged, or null if neither has set it yet.
        return status;
    }

    public static String getCBatteryStatus(Context context) {

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            status="Charging";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            // The trailing space here is part of the returned value.
            status="Discharging ";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
            status="BatterytFull";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            status="NotCharging";
        }
        // This writes the same static status field as getBatteryStatus, so the two methods
        // overwrite each other's last result.
        return status;
    }


    public static boolean isRunning(Context mContext) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // getRunningTasks has been restricted since API 21: it may return only the caller's own
        // tasks. Integer.MAX_VALUE asks for every entry the system will give.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            // A task with a null baseActivity would throw NullPointerException here. The package
            // match ignores case.
            if (mContext.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

}
