/*
 * Turns Firebase data messages into device actions for a network-testing campaign service.
 * onCreate binds CallTestService and creates the toast handler, network monitor and schedule
 * helpers. For an authenticated account, onMessageReceived copies each payload value into a field
 * and into an extra of serviceIntent, and builds one CampaignConfig for the default network and
 * one each for 2G, 3G and 4G. It then acts on the "Request" value: it starts, schedules or aborts
 * tests, reports status to the delivery-report servers, or queues network and radio changes.
 * Continuous runs later rebuild their per-generation configs from a stored intent through the
 * restore methods.
 */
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
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Calendar;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.loadedData.PreLoadedImage;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;
import android.app.AlarmManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import java.util.Date;
import java.util.TimerTask;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.NonStopTest;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.SurveyModeActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.ForceUploadService;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;
import android.os.AsyncTask;
import android.os.Bundle;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.service.ISPUtils;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;
import android.app.NotificationChannel;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.os.IBinder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

/*
 * Push-message service that receives remote commands and applies their settings.
 *
 * This handles messages from Google Firebase cloud messaging (aka FCM),
 * looks for requests to start (or abort) campaigns and starts up a handler if need be.
 *
 * FCM Firebase cloud messaging services
 *
 * Reads the incoming FCM message extras into the 2G fields and builds the
 * CampaignConfig from them.
 *
 * Builds a CampaignConfig from intent extras sent for a 4G continuous test. Every extra arrives as
 * a String and is parsed here, and a missing extra leaves the matching CampaignConfig field at
 * whatever CampaignConfig sets by default.
 *
 * Firebase messaging service that starts campaign tests on request and posts delivery reports. It
 * also acts as a ServiceConnection. The methods shown rely on mContext, mNetworkMonitor and
 * mConfig having been set before they run.
 */
public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {

    public static final String MY_PREFS_NAME = "MyPrefsFile";

    /**
     * Notification id for the indoor-config notice that is posted when the app has no running
     * task. onMessageReceived treats any active notification with id 2 or 3 as a running test.
     * While this auto-cancelling notice is on screen, it therefore also stops the running-test
     * flags from being cleared.
     */
    private static final int NOTIFICATION_INDOOR = 3;
    private static final String TEST_STATUS = "IndoorTest";

    /**
     * One timer shared by every scheduleTechnologyChange call. Its single background thread runs
     * each one-shot task at its due time, and each task only posts the real work to the main
     * looper through shandler. A task that is slow to post can delay the tasks queued after it.
     */
    final Timer stimer = new Timer();
    TelephonyManager tm;
    /**
     * A new carrier intent is built for each authenticated message, holding every payload value as
     * a String extra under the payload key. It is never started here. It is handed to the one-time
     * and continuous alarm helpers, and the restore methods read the same key names from the
     * intent kept in the "lastcontinuosIntent" preference.
     */
    Intent serviceIntent;
    /**
     * Main-looper handler, replaced on each scheduleTechnologyChange call. Timer tasks post
     * through whichever handler is current when they fire. Each one wraps the main looper, so
     * network broadcasts and Wi-Fi changes always run on the main thread.
     */
    Handler shandler;

    /**
     * Intent parsed from the "lastcontinuosIntent" preference by restoreContinuousIntent. The
     * per-generation tasks and checkNextTest overwrite it. When parsing throws URISyntaxException,
     * the previous value stays, because the assignment never happens.
     */
    Intent innew;
    /**
     * Static writer that writeToFile reassigns on every call and closes at the end of that call.
     * Between calls it therefore refers to a closed stream.
     */
    public static BufferedWriter out;
    // GCM Attributes
    String regid;
    /**
     * Created in onCreate on the thread that runs onCreate, which for a service is the main
     * thread. showToast posts through it, so toasts requested from the FCM thread and from
     * AsyncTask workers are shown on the main thread. A showToast call made before onCreate would
     * dereference null.
     */
    private Handler handler;

    /**
     * Set from isenabledefault, isenable2g, isenable3g and isenable4g by Boolean.parseBoolean. A
     * missing key, or any text other than "true" (case ignored), gives false. The ContinuousTest
     * and StartContinuousTest branches use the default flag to choose the automatic network, and
     * the other three to decide which generations to walk through.
     */
    boolean runInDefaultNetwork;
    boolean runIn2gNetwork;
    boolean runIn3gNetwork;
    boolean runIn4gNetwork;
    String nearestServerHttp;

    /**
     * Start latch. Only onCreate clears it, and it is set true by StartTest, StartScheduleTest,
     * the delayed auto test and each per-generation task. Once any of these has set it, later
     * StartScheduleTest requests and per-generation tasks in the same service instance start
     * nothing.
     */
    private boolean mRunning;
    /**
     * Known server addresses, used only to choose the FTP password when the default FTP server is
     * picked. The stored nearest server is compared with DefaultServer first and then with the
     * regional list. Several fields share one value, and an address that matches none of them
     * keeps the password already set.
     */
    String DefaultServer = "203.0.113.1"; // "203.0.113.10" in two parts of the split source
    /**
     * Also the fallback used whenever the "NearestServer" preference is missing: for the FTP and
     * iperf defaults, and for nearestServerHttp.
     */
    String SingaporeServer = "203.0.113.2"; // "203.0.113.11" in two parts of the split source
    String BrasilServer = "203.0.113.3"; // "203.0.113.12" in two parts of the split source
    String EuropeServer ="203.0.113.4"; // "203.0.113.13" in two parts of the split source
    String Ireland ="203.0.113.4"; // "203.0.113.13" in two parts of the split source
    String OhioServer ="203.0.113.5"; // "203.0.113.14" in two parts of the split source
    String LondonServer ="203.0.113.4"; // "203.0.113.13" in two parts of the split source
    String AustraliaServer ="203.0.113.2"; // "203.0.113.11" in two parts of the split source
    String NVirginiaServer ="203.0.113.6"; // "203.0.113.15" in two parts of the split source

    final String DefaultServerKey="YOUR_DEFAULT_SERVER_KEY";
    final String SecondryServerKey="YOUR_SECONDARY_SERVER_KEY";


    String IsDefaultNonYoutubeSelected3g;
    String IsDefaultNonYoutubeSelected2g;
    String IsDefaultNonYoutubeSelected4g;
    String IsDefaultNonYoutubeSelected;
    /**
     * Shared by getBatteryStatus and getCBatteryStatus, which both write it and return it. For a
     * status code that neither method maps, each returns the value left by the last call of either
     * method, or null if nothing has matched yet.
     */
    public static String status;
    /**
     * This field is static, so its value is shared by every instance of the handler. It is the
     * prefix of every campaign name built here.
     *
     * This field is static, so the last campaign name received is shared across every instance of
     * this service.
     *
     * Static, so the last received campaign name is shared by every instance of this handler and
     * outlives any one message.
     */
    static String inComingCampaignName;
    /**
     * Copy of the "RemotePref" preference, true when unset. Every Request command branch requires
     * it to be true. The indoor handling, remote upload and weekday schedule-list changes run
     * outside that check, so they still act when it is false.
     */
    private boolean RemotePref;

    /**
     * Cached value of "testRunningStatusnew". The Swapping branch, both startTest variants and
     * startTestMulti read the preference again before using it. multipleDevice reads the field as
     * left by the last of those reads.
     */
    private boolean isTestRunning;

    /**
     * Default-network config, rebuilt on each authenticated message. The no-argument startTest
     * validates and launches it. changetechnology renames and launches it after a 30 s wait, so a
     * newer message can replace it before that delayed task reads it.
     */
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
    /**
     * Command name from the "Request" key. It is read this early so that the comma-separated
     * phone-number check below can see a ContinuousTest request. It is read again just before the
     * command dispatch.
     */
    String inComingRequest;
    /**
     * Target time as epoch-millisecond text, used only by the ScheduleTest branch. A ScheduleTest
     * request without it makes Long.parseLong throw, which ends onMessageReceived with a
     * NumberFormatException.
     */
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
    /**
     * JSON array text listing one weekday's tests. These values are not put into serviceIntent. A
     * non-empty array replaces that day's list through the matching helper, while an empty array
     * or invalid JSON leaves the list as it was.
     */
    String inComingScheduleListsForMonday;
    String inComingScheduleListsForTuesday;
    String inComingScheduleListsForWednesday;
    String inComingScheduleListsForThursday;
    String inComingScheduleListsForFriday;
    String inComingScheduleListsForSaturday;
    String inComingScheduleListsForSunday;

    /**
     * Per-day clear flags. Any value containing "true" clears that day's list. They are checked
     * after the new lists are set, so a message carrying both a list and a clear for the same day
     * ends with that day cleared.
     */
    String inCancelScheduleListsForMonday;
    String inCancelScheduleListsForTuesday;
    String inCancelScheduleListsForWednesday;
    String inCancelScheduleListsForThursday;
    String inCancelScheduleListsForFriday;
    String inCancelScheduleListsForSaturday;
    String inCancelScheduleListsForSunday;

    /**
     * Clears all seven day lists when its text contains "true". It is checked after the per-day
     * sets and clears, so it overrides any list sent in the same message.
     */
    String clearListofAllWeekDays;
    /**
     * Call target for the default network. For a ContinuousTest request it may be a
     * comma-separated list. In that case its token count and a starting index of 0 are saved, so
     * the auto test can name the campaign after the selected number.
     */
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


    /**
     * Threshold texts. A ContinuousTest request saves them to the Download, Upload, HttpDownload
     * and HttpUpload preferences, and AbortContinuousTest resets those four preferences to
     * "unknown".
     */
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
    /**
     * Day helpers created in onCreate. In this class they are used only as objects whose
     * clearScheduleList and setListOfTest methods are called with the application context; they
     * are not registered here as receivers.
     */
    private MondayScheduleListAlarmBroadcastReceiver mondayScheduleTestList;
    private TuesdayScheduleListAlarmBroadcastReceiver tuesdayScheduleTestList;
    private WednesdayScheduleListAlarmBroadcastReceiver wednesdayScheduleTestList;
    private ThursdayScheduleListAlarmBroadcastReceiver thursdayScheduleTestList;
    private FridayScheduleListAlarmBroadcastReceiver fridayScheduleTestList;
    private SaturdayScheduleListAlarmBroadcastReceiver saturdayScheduleTestList;
    private SundayScheduleListAlarmBroadcastReceiver sundayScheduleTestList;

    String passPhrase;


    /**
     * Set to this service in onCreate. CheckIperfPort and the anonymous report tasks use it for
     * service starts, broadcasts and preference reads.
     */
    private Context mContext;
    /**
     * The one-time alarm helper: ScheduleTest sets it with the converted time and serviceIntent,
     * and AbortScheduleTest cancels it.
     */
    private AlarmManagerBroadcastReceiver alarm;
    /**
     * Continuous alarm helper. ContinuousTest cancels and re-sets it, the continuous abort cancels
     * it, and checkNextTest hands a stored intent back through it.
     */
    private AlarmContinuousBroadcastReceiver continuousAlarm;
    /**
     * Cancelled together with continuousAlarm whenever a continuous run is restarted or aborted.
     */
    private AlarmCallContinuousBroadcastReceiver callContinuousAlarm;

    /**
     * Account e-mail, read once in onCreate. It is sent as UserEmail in delivery reports and as
     * Email in alarm heartbeats, so a change made after onCreate is not seen until the service is
     * created again.
     */
    String Email = null;
    /**
     * Per-generation configs. onMessageReceived fills them from the payload. Each restore method
     * replaces its own config with a fresh one built from the stored intent before a
     * per-generation test starts.
     */
    private CampaignConfig m2gConfig;
    private CampaignConfig m3gConfig;
    private CampaignConfig m4gConfig;

    /**
     * Binder from CallTestService. It is set in onServiceConnected after the bind started in
     * onCreate, and cleared on disconnect. Until that asynchronous connection arrives it is null,
     * and AbortTest and the indoor abort then skip abortCampaign.
     */
    private CallTestBinder mBinder;
    /**
     * Shared NetworkMonitor from getInstance. The per-generation tasks ask it which generation is
     * active, and the report builders read cell, operator and signal values from it.
     */
    private NetworkMonitor mNetworkMonitor;


    /**
     * Prepares what every later call uses: the toast handler, mContext, mNetworkMonitor, the
     * schedule and alarm helper objects, and the binding to CallTestService. It also reads the
     * account values that reports send.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        handler = new Handler();
        Intent intent = new Intent(this, CallTestService.class);
        // The bind is asynchronous, so mBinder stays null until onServiceConnected runs.
        // BIND_AUTO_CREATE creates CallTestService if it is not already running.
        bindService(intent, this, BIND_AUTO_CREATE);
        mRunning = false;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        regid = prefs.getString("AppGcmId", null);

        SharedPreferences prefpa = PreferenceManager.getDefaultSharedPreferences(this);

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

        // If Utils.isServiceRunning reports false, a leftover true in "testRunningStatusnew" is
        // cleared here. Otherwise the busy checks in the start paths would keep refusing because
        // of a run that has already ended.
        boolean isRunning = Utils.isServiceRunning(FcmMessageHandler.this);

        if(!isRunning)
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FcmMessageHandler.this);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("testRunningStatusnew",false);
            edit.apply();
        }


    }


    /**
     * Second attempt at a reboot, used when RestartDevice cannot exec su at its fixed path. It
     * starts a su process, writes the reboot command to its standard input, closes the stream, and
     * blocks in waitFor until that process exits. If su cannot be started, the IOException is
     * printed, the process stays null and the wait is skipped. The exit value is read but not
     * kept.
     */
    public static void rebootSU() {
        Runtime r = Runtime.getRuntime();
        Process proccess = null;
        OutputStreamWriter writer = null;

        try {
            // r.exec looks su up through the process path, while RestartDevice names a fixed su
            // location; that difference is what makes this a separate try.
            proccess = r.exec("su");
            writer = new OutputStreamWriter(proccess.getOutputStream());
            writer.write("/system/bin/reboot");
            writer.flush();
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
                proccess.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            proccess.exitValue();
        }
    }

    /**
     * Returns the LTE reference signal received power in dBm for an LTE cell, and -1 for any other
     * cell type. From Android 8.0 it asks getRsrp directly; before that it parses the text form of
     * the signal strength.
     */
    public static int getLteRsrp(CellInfo cellInfo) {
        int mRssi = -1;

        if (cellInfo instanceof CellInfoLte) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mRssi = ((CellInfoLte) cellInfo).getCellSignalStrength().getRsrp();
            } else {
                // Pre-8.0 path. It takes the third space-separated token of the signal-strength
                // text, drops every non-digit, then puts a minus sign in front. A token such as
                // "x=-95" gives -95, so the result is never positive. A token with no digits
                // leaves just "-", and parseInt then throws NumberFormatException to the caller.
                String dbm = ((CellInfoLte) cellInfo).getCellSignalStrength().toString().split(" ")[2].replaceAll("[^0-9]", "");
                dbm = "-" + dbm;
                mRssi = Integer.parseInt(dbm);
            }
        }
        return mRssi;
    }
    /**
     * Returns the ASU level from getAsuLevel for a WCDMA cell, not a dBm value, and -1 for any
     * other cell. sendAlarmMessage feeds the result into its ASU-to-dBm mapping, where -1 matches
     * no case and leaves the signal text unchanged.
     */
    public static int getWcdmaRscp(CellInfo cellInfo) {
        int mRssi = -1;

        if (cellInfo instanceof CellInfoWcdma) {
            mRssi = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getAsuLevel();
        }
        return mRssi;
    }

    /**
     * Keeps the CPU awake for the delayed work that messages and technology changes queue. The
     * wake lock is created once, made non-reference-counted and acquired with no timeout. Later
     * calls only acquire it again if it is not held, and the single release happens in onDestroy.
     */
    protected void onTimerEnabled() {
        // acquire a partial wake-lock to keep the CPU running
            if (wl == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RantcellEnterprise:RantcellFcm");
                } else wl = null;
                // If POWER_SERVICE is unavailable, wl stays null and requireNonNull throws
                // NullPointerException here. setReferenceCounted(false) means repeated acquire
                // calls do not stack, so one release frees the lock.
                Objects.requireNonNull(wl).setReferenceCounted(false);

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


    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent (registering a null receiver only returns
     * that intent) and turns level over scale into a whole percentage.
     */
    public static int getBatteryPercentage(Context context) {

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Float division, then truncation. Level 57 of scale 100 gives 57, and level 150 of scale
        // 200 gives 75. With no sticky intent both values are -1, so the ratio is 1 and the result
        // reads 100.
        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    /**
     * Maps the battery status to short codes: charging gives "1", discharging "0 " with a trailing
     * space, full "+1" and not charging "0". It expects the sticky battery intent to exist; a null
     * intent throws NullPointerException at getIntExtra.
     */
    public static String getBatteryStatus(Context context) {

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            status="1";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            status="0 ";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
            status="+1";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            status="0";
        }
        return status;
    }

    /**
     * Same lookup as getBatteryStatus, but it returns readable labels such as "Charging" and
     * "NotCharging"; the discharging label keeps a trailing space. Delivery and failed-campaign
     * reports use this form, while alarm heartbeats use the short codes.
     */
    public static String getCBatteryStatus(Context context) {

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            status="Charging";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            status="Discharging ";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
            status="BatterytFull";
        }
        if (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            status="NotCharging";
        }
        return status;
    }


    /**
     * True when any listed task has a base activity in this package. The indoor branch uses it to
     * open NewCampaignActivity directly instead of posting a notification. From Android 5.0,
     * getRunningTasks returns only the caller's own tasks, which is still enough for this package
     * check.
     */
    public static boolean isRunning(Context mContext) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (mContext.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }


    /**
     * Called on a worker thread for each FCM data message. Nothing happens unless the
     * AppAuthenticated and AccountStatus preferences are both true. Otherwise the steps run in
     * this order: clear stale running flags, handle indoor configs, try a remote upload, copy the
     * payload, build the four configs, apply weekday schedules, then act on the Request value.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();
        // Only the keys are logged: the payload can carry FTP credentials
        Log.d("remotetest", "onMessageReceived: "+remoteMessage.getData().keySet().toString());

        // Appends the arrival time and the payload's key names to the debug log. The time is
        // written twice, as epoch milliseconds and as Date text, with no separator between them.
        writeToFile("Notification at "+System.currentTimeMillis()+ Calendar.getInstance().getTime()+"-"+remoteMessage.getData().keySet().toString());


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("AppAuthenticated", false) &&
                prefs.getBoolean("AccountStatus", false)) {

            // Constructs PreLoadedImage only while its static floorPlanImage is null, so an image
            // already held is not rebuilt on every message.
            if (PreLoadedImage.floorPlanImage == null)
                new PreLoadedImage(this);


            SharedPreferences prefss = PreferenceManager.getDefaultSharedPreferences(this);
            boolean issvreceined = prefs.getBoolean("IsSsvEnabled", false);

            // Matches the running flags with what is on screen. When testRunningStatusnew or
            // IsSsvEnabled is set, an active notification with id 2 or 3 counts as a live test.
            // When neither id is present, or there are no active notifications at all,
            // testRunningStatusnew is cleared, and IsSsvEnabled too if it was set.
            if(prefss.getBoolean("testRunningStatusnew",false)||issvreceined){

                SharedPreferences.Editor editors = prefss.edit();

                int testrun = 0;

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] activeNotifications = mNotificationManager.getActiveNotifications();
                if(activeNotifications.length!=0){
                    for (StatusBarNotification statusBarNotification : activeNotifications) {
                        if(statusBarNotification.getId() ==2||statusBarNotification.getId() ==3) {
                                Log.d("teststatus", "onMessageReceived: Test is Running");
                                testrun = 1;
                        }
                    }
                    if(testrun==0){
                        if(issvreceined){
                            editors.putBoolean("IsSsvEnabled", false);
                        }
                        editors.putBoolean("testRunningStatusnew",false);
                        editors.apply();
                        Log.d("teststatus", "onMessageReceived: No Test is running");
                    }
                }
                else {
                    if(issvreceined){
                        editors.putBoolean("IsSsvEnabled", false);
                    }
                    editors.putBoolean("testRunningStatusnew",false);
                    editors.apply();

                }
            }

            if (params.get("testtype") != null) {
                if (params.get("testtype").equals("Indoor")) {
                    final Intent startintent = new Intent(mContext, NewCampaignActivity.class);
                    startintent.putExtra("testtype", "Indoor");
                    startintent.putExtra("config", params.get("mapconfig"));
                    startintent.putExtra("testconfig", params.get("testconfig"));
                    startintent.putExtra("marker", params.get("marker"));
                    Log.d("fcmtest", "onMessageReceived: " + params.get("testconfig"));
                    // When a task of this app exists, the activity opens at once with NEW_TASK and
                    // CLEAR_TOP. Otherwise the config waits in an auto-cancelling notification
                    // whose tap opens the same intent.
                    if (isRunning(this.getApplicationContext())) {
                        startintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startintent);
                    } else {
                        createNotificationChannel();
                        // Request code 0 with FLAG_UPDATE_CURRENT means a newer indoor config
                        // replaces the extras of a pending notification intent, rather than adding
                        // a second one.
                        PendingIntent piServiceRestrart = PendingIntent.getActivity(this.getApplicationContext(), 0, startintent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_MUTABLE);

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "IndoorTest")
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("IndoorMap Test")
                                .setContentText("indoor test Config received")
                                .setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                // Set the intent that will fire when the user taps the notification
                                .setContentIntent(piServiceRestrart);
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
                        notificationManager.notify(NOTIFICATION_INDOOR, mBuilder.build());
                    }
                }
            } else if (params.get("IndoorSync") != null) {
                // Sync messages drive an indoor session shared across devices.
                // SyncIndoorTestConfig returns at once unless the IndoorStatus preference is set
                // and the payload carries IsSurvey.
                SyncIndoorTestConfig(params, prefs);
            } else {
                SharedPreferences indooreditor = PreferenceManager.getDefaultSharedPreferences(this);
                boolean istest = indooreditor.getBoolean("IndoorPref", false);
                if (istest) {
                    SharedPreferences.Editor editor = indooreditor.edit();
                    editor.putBoolean("IndoorPref", true);
                    editor.apply();
                }
            }

            // Runs for every authenticated message, whatever the indoor branches did. It tries an
            // upload or a failed-campaign report only when the payload asks for one, but its
            // toasts can also appear for messages without those keys.
            remoteUploading(params);

            // Every value below is stored under the same key it had in the payload, so the alarm
            // helpers and the restore methods can read the payload back by name.
            serviceIntent = new Intent(mContext, FcmMessageHandler.class);
            // Acquires the partial wake lock again for every authenticated message, before any
            // test is started.
            onTimerEnabled();
            // The field is static, so the delayed tasks that build names such as name_2G_stamp use
            // the name from the latest message, or the one a restore method read last.
            inComingCampaignName = params.get("CampaignName");
            serviceIntent.putExtra("CampaignName", inComingCampaignName);
            inComingIterations = params.get("Iterations");
            serviceIntent.putExtra("Iterations", inComingIterations);

            inComingNonStopTest = params.get("NonStopTest");
            serviceIntent.putExtra("NonStopTest", inComingNonStopTest);
            inComingDelay = params.get("Delay");
            serviceIntent.putExtra("Delay", inComingDelay);



            inComingScheduleTime = params.get("scheduleDate");
            serviceIntent.putExtra("scheduleDate", inComingScheduleTime);


            inComingScheduleListsForMonday = params.get("ListOfTestForMonday");
            inComingScheduleListsForTuesday = params.get("ListOfTestForTuesday");
            inComingScheduleListsForWednesday = params.get("ListOfTestForWednesday");
            inComingScheduleListsForThursday = params.get("ListOfTestForThursday");
            inComingScheduleListsForFriday = params.get("ListOfTestForFriday");
            inComingScheduleListsForSaturday = params.get("ListOfTestForSaturday");
            inComingScheduleListsForSunday = params.get("ListOfTestForSunday");


            inCancelScheduleListsForMonday = params.get("ListOfTestClearForMonday");
            inCancelScheduleListsForTuesday = params.get("ListOfTestClearForTuesday");
            inCancelScheduleListsForWednesday = params.get("ListOfTestClearForWednesday");
            inCancelScheduleListsForThursday = params.get("ListOfTestClearForThursday");
            inCancelScheduleListsForFriday = params.get("ListOfTestClearForFriday");
            inCancelScheduleListsForSaturday = params.get("ListOfTestClearForSaturday");
            inCancelScheduleListsForSunday = params.get("ListOfTestClearForSunday");
            clearListofAllWeekDays = params.get("ClearListofAllWeekDays");

            // Interval text, passed unchanged to continuousAlarm.SetAlarm by the ContinuousTest
            // branch.
            inComingContinuosInterval = params.get("continuousTime");
            serviceIntent.putExtra("continuousTime", inComingContinuosInterval);

            inComingPingHost = params.get("PingHost");
            serviceIntent.putExtra("PingHost", inComingPingHost);

            inComingPingHost2g = params.get("PingHost2g");
            serviceIntent.putExtra("PingHost2g", inComingPingHost2g);

            inComingPingHost3g = params.get("PingHost3g");
            serviceIntent.putExtra("PingHost3g", inComingPingHost3g);

            inComingPingHost4g = params.get("PingHost4g");
            serviceIntent.putExtra("PingHost4g", inComingPingHost4g);

            inComingPingPacketSize = params.get("pingPacketSize");
            serviceIntent.putExtra("pingPacketSize", inComingPingPacketSize);
            inComingPingPacketSize2g = params.get("pingPacketSize2g");
            serviceIntent.putExtra("pingPacketSize2g", inComingPingPacketSize2g);
            inComingPingPacketSize3g = params.get("pingPacketSize3g");
            serviceIntent.putExtra("pingPacketSize3g", inComingPingPacketSize3g);
            inComingPingPacketSize4g = params.get("pingPacketSize4g");
            serviceIntent.putExtra("pingPacketSize4g", inComingPingPacketSize4g);


            // Default-network FTP keys. The raw text is stored here and in serviceIntent. Parsing,
            // and the choice between the given server and the nearest default server, happen later
            // when mConfig is filled.
            inComingFtpConnections = params.get("FtpConnections");
            serviceIntent.putExtra("FtpConnections", inComingFtpConnections);
            inComingFtpFilePath = params.get("FilePath");
            serviceIntent.putExtra("FilePath", inComingFtpFilePath);
            inComingFtpFileSize = params.get("FileSize");
            serviceIntent.putExtra("FileSize", inComingFtpFileSize);
            inComingFtpPassword = params.get("FtpPassword");
            serviceIntent.putExtra("FtpPassword", inComingFtpPassword);
            inComingFtpServer = params.get("FtpServer");
            serviceIntent.putExtra("FtpServer", inComingFtpServer);
            inComingSavePassword = params.get("SavePassword");
            serviceIntent.putExtra("SavePassword", inComingSavePassword);
            inComingFtpUser = params.get("FtpUser");
            serviceIntent.putExtra("FtpUser", inComingFtpUser);
            inComingFtpStopTime = params.get("ftptimetorun");
            serviceIntent.putExtra("ftptimetorun", inComingFtpStopTime);


            inComingFtpConnections2g = params.get("FtpConnections2g");
            serviceIntent.putExtra("FtpConnections2g", inComingFtpConnections2g);
            inComingFtpFilePath2g = params.get("FilePath2g");
            serviceIntent.putExtra("FilePath2g", inComingFtpFilePath2g);
            inComingFtpFileSize2g = params.get("FileSize2g");
            serviceIntent.putExtra("FileSize2g", inComingFtpFileSize2g);
            inComingFtpPassword2g = params.get("FtpPassword2g");
            serviceIntent.putExtra("FtpPassword2g", inComingFtpPassword2g);
            inComingFtpServer2g = params.get("FtpServer2g");
            serviceIntent.putExtra("FtpServer2g", inComingFtpServer2g);
            inComingSavePassword2g = params.get("SavePassword2g");
            serviceIntent.putExtra("SavePassword2g", inComingSavePassword2g);
            inComingFtpUser2g = params.get("FtpUser2g");
            serviceIntent.putExtra("FtpUser2g", inComingFtpUser2g);
            inComingFtpStopTime2g = params.get("ftptimetorun2g");
            serviceIntent.putExtra("ftptimetorun2g", inComingFtpStopTime2g);


            inComingFtpConnections3g = params.get("FtpConnections3g");
            serviceIntent.putExtra("FtpConnections3g", inComingFtpConnections3g);
            inComingFtpFilePath3g = params.get("FilePath3g");
            serviceIntent.putExtra("FilePath3g", inComingFtpFilePath3g);
            inComingFtpFileSize3g = params.get("FileSize3g");
            serviceIntent.putExtra("FileSize3g", inComingFtpFileSize3g);
            inComingFtpPassword3g = params.get("FtpPassword3g");
            serviceIntent.putExtra("FtpPassword3g", inComingFtpPassword3g);
            inComingFtpServer3g = params.get("FtpServer3g");
            serviceIntent.putExtra("FtpServer3g", inComingFtpServer3g);
            inComingSavePassword3g = params.get("SavePassword3g");
            serviceIntent.putExtra("SavePassword3g", inComingSavePassword3g);
            inComingFtpUser3g = params.get("FtpUser3g");
            serviceIntent.putExtra("FtpUser3g", inComingFtpUser3g);
            inComingFtpStopTime3g = params.get("ftptimetorun3g");
            serviceIntent.putExtra("ftptimetorun3g", inComingFtpStopTime3g);


            inComingFtpConnections4g = params.get("FtpConnections4g");
            serviceIntent.putExtra("FtpConnections4g", inComingFtpConnections4g);
            inComingFtpFilePath4g = params.get("FilePath4g");
            serviceIntent.putExtra("FilePath4g", inComingFtpFilePath4g);
            inComingFtpFileSize4g = params.get("FileSize4g");
            serviceIntent.putExtra("FileSize4g", inComingFtpFileSize4g);
            inComingFtpPassword4g = params.get("FtpPassword4g");
            serviceIntent.putExtra("FtpPassword4g", inComingFtpPassword4g);
            inComingFtpServer4g = params.get("FtpServer4g");
            serviceIntent.putExtra("FtpServer4g", inComingFtpServer4g);
            inComingSavePassword4g = params.get("SavePassword4g");
            serviceIntent.putExtra("SavePassword4g", inComingSavePassword4g);
            inComingFtpUser4g = params.get("FtpUser4g");
            serviceIntent.putExtra("FtpUser4g", inComingFtpUser4g);
            inComingFtpStopTime4g = params.get("ftptimetorun4g");
            serviceIntent.putExtra("ftptimetorun4g", inComingFtpStopTime4g);


            // Upload sizes in megabytes as text, one per network choice. They become ftpFileSize
            // in bytes once the configs exist.
            inComingUploadFileSize = params.get("UploadFileSize");
            serviceIntent.putExtra("UploadFileSize", inComingUploadFileSize);
            inComingUploadFileSize2g = params.get("UploadFileSize2g");
            serviceIntent.putExtra("UploadFileSize2g", inComingUploadFileSize2g);
            inComingUploadFileSize3g = params.get("UploadFileSize3g");
            serviceIntent.putExtra("UploadFileSize3g", inComingUploadFileSize3g);
            inComingUploadFileSize4g = params.get("UploadFileSize4g");
            serviceIntent.putExtra("UploadFileSize4g", inComingUploadFileSize4g);

            inComingRequest = params.get("Request");

            inComingCallDuration = params.get("CallDuration");
            serviceIntent.putExtra("CallDuration", inComingCallDuration);
            inComingPhoneNumber = params.get("PhoneNumber");
            serviceIntent.putExtra("PhoneNumber", inComingPhoneNumber);

            // For a ContinuousTest whose phone number is a comma list, the count of numbers is
            // stored with EnabledCCT set true and a starting index of 0. For example,
            // "111,222,333" stores a TotalCount of 3. The auto path later names the campaign after
            // the number at the stored index.
            SharedPreferences prefss2 = PreferenceManager.getDefaultSharedPreferences(mContext);

            if(inComingPhoneNumber!=null){
                if(inComingPhoneNumber.contains(",")&&"ContinuousTest".equals(inComingRequest)){
                    int c = new StringTokenizer(inComingPhoneNumber, ",").countTokens();
                    SharedPreferences.Editor editor = prefss2.edit();
                    editor.putInt("TotalCount", c);
                    editor.putBoolean("EnabledCCT", true);
                    editor.putInt("NumberNeedtoBeSelected", 0);
                    editor.apply();
                }
            }


            inComingCallDuration2g = params.get("CallDuration2g");
            serviceIntent.putExtra("CallDuration2g", inComingCallDuration2g);
            inComingPhoneNumber2g = params.get("PhoneNumber2g");
            serviceIntent.putExtra("PhoneNumber2g", inComingPhoneNumber2g);

            inComingCallDuration3g = params.get("CallDuration3g");
            serviceIntent.putExtra("CallDuration3g", inComingCallDuration3g);
            inComingPhoneNumber3g = params.get("PhoneNumber3g");
            serviceIntent.putExtra("PhoneNumber3g", inComingPhoneNumber3g);

            inComingCallDuration4g = params.get("CallDuration4g");
            serviceIntent.putExtra("CallDuration4g", inComingCallDuration4g);
            inComingPhoneNumber4g = params.get("PhoneNumber4g");
            serviceIntent.putExtra("PhoneNumber4g", inComingPhoneNumber4g);


            inComingSmsDuration = params.get("SmsWaitDuration");
            serviceIntent.putExtra("SmsWaitDuration", inComingSmsDuration);
            inComingSmsPhoneNumber = params.get("SmsPhoneNumber");
            serviceIntent.putExtra("SmsPhoneNumber", inComingSmsPhoneNumber);

            inComingSmsDuration2g = params.get("SmsWaitDuration2g");
            serviceIntent.putExtra("SmsWaitDuration2g", inComingSmsDuration2g);
            inComingSmsPhoneNumber2g = params.get("SmsPhoneNumber2g");
            serviceIntent.putExtra("SmsPhoneNumber2g", inComingSmsPhoneNumber2g);

            inComingSmsDuration3g = params.get("SmsWaitDuration3g");
            serviceIntent.putExtra("SmsWaitDuration3g", inComingSmsDuration3g);
            inComingSmsPhoneNumber3g = params.get("SmsPhoneNumber3g");
            serviceIntent.putExtra("SmsPhoneNumber3g", inComingSmsPhoneNumber3g);

            inComingSmsDuration4g = params.get("SmsWaitDuration4g");
            serviceIntent.putExtra("SmsWaitDuration4g", inComingSmsDuration4g);
            inComingSmsPhoneNumber4g = params.get("SmsPhoneNumber4g");
            serviceIntent.putExtra("SmsPhoneNumber4g", inComingSmsPhoneNumber4g);


            inComingHttpDownloadFileSize = params.get("HttpFileSize");
            serviceIntent.putExtra("HttpFileSize", inComingHttpDownloadFileSize);
            inComingHttpUrl = params.get("HttpUrl");
            serviceIntent.putExtra("HttpUrl", inComingHttpUrl);

            inComingHttpUploadFileSize = params.get("HttpUploadFileSize");
            // Upload sizes are added only when present, while other keys are added even when null.
            // A null String extra reads back as null through getString, so the restore methods see
            // the same result either way.
            if (inComingHttpUploadFileSize != null) {
                serviceIntent.putExtra("HttpUploadFileSize", inComingHttpUploadFileSize);
            }

            inComingHttpConnections = params.get("HttpConnections");
            serviceIntent.putExtra("HttpConnections", inComingHttpConnections);
            inComingHttpStopTime = params.get("httptimetorun");
            serviceIntent.putExtra("httptimetorun", inComingHttpStopTime);

            inComingHttpDownloadFileSize2g = params.get("HttpFileSize2g");
            serviceIntent.putExtra("HttpFileSize2g", inComingHttpDownloadFileSize2g);
            inComingHttpUrl2g = params.get("HttpUrl2g");
            serviceIntent.putExtra("HttpUrl2g", inComingHttpUrl2g);

            inComingHttpUploadFileSize2g = params.get("HttpUploadFileSize2g");
            if (inComingHttpUploadFileSize2g != null) {
                serviceIntent.putExtra("HttpUploadFileSize2g", inComingHttpUploadFileSize2g);
            }

            inComingHttpConnections2g = params.get("HttpConnections2g");
            serviceIntent.putExtra("HttpConnections2g", inComingHttpConnections2g);

            inComingHttpStopTime2g = params.get("httptimetorun2g");
            serviceIntent.putExtra("httptimetorun2g", inComingHttpStopTime2g);

            inComingHttpDownloadFileSize3g = params.get("HttpFileSize3g");
            serviceIntent.putExtra("HttpFileSize3g", inComingHttpDownloadFileSize3g);
            inComingHttpUrl3g = params.get("HttpUrl3g");
            serviceIntent.putExtra("HttpUrl3g", inComingHttpUrl3g);

            inComingHttpUploadFileSize3g = params.get("HttpUploadFileSize3g");
            if (inComingHttpUploadFileSize3g != null) {
                serviceIntent.putExtra("HttpUploadFileSize3g", inComingHttpUploadFileSize3g);
            }

            inComingHttpConnections3g = params.get("HttpConnections3g");
            serviceIntent.putExtra("HttpConnections3g", inComingHttpConnections3g);

            inComingHttpStopTime3g = params.get("httptimetorun3g");
            serviceIntent.putExtra("httptimetorun3g", inComingHttpStopTime3g);

            inComingHttpDownloadFileSize4g = params.get("HttpFileSize4g");
            serviceIntent.putExtra("HttpFileSize4g", inComingHttpDownloadFileSize4g);
            inComingHttpUrl4g = params.get("HttpUrl4g");
            serviceIntent.putExtra("HttpUrl4g", inComingHttpUrl4g);

            inComingHttpUploadFileSize4g = params.get("HttpUploadFileSize4g");
            if (inComingHttpUploadFileSize4g != null) {
                serviceIntent.putExtra("HttpUploadFileSize4g", inComingHttpUploadFileSize4g);
            }

            inComingHttpConnections4g = params.get("HttpConnections4g");
            serviceIntent.putExtra("HttpConnections4g", inComingHttpConnections4g);
            inComingHttpStopTime4g = params.get("httptimetorun4g");
            serviceIntent.putExtra("httptimetorun4g", inComingHttpStopTime4g);

            inComingStreamUrl = params.get("streamVideoUrl");
            serviceIntent.putExtra("streamVideoUrl", inComingStreamUrl);
            inComingStreamRes = params.get("streamVideoRes");
            serviceIntent.putExtra("streamVideoRes", inComingStreamRes);

            IsDefaultNonYoutubeSelected = params.get("IsDefaultNonYoutubeSelected");
            serviceIntent.putExtra("IsDefaultNonYoutubeSelected", IsDefaultNonYoutubeSelected);

            inComingStreamUrl2g = params.get("streamVideoUrl2g");
            serviceIntent.putExtra("streamVideoUrl2g", inComingStreamUrl2g);
            inComingStreamRes2g = params.get("streamVideoRes2g");
            serviceIntent.putExtra("streamVideoRes2g", inComingStreamRes2g);
            IsDefaultNonYoutubeSelected2g = params.get("IsDefaultNonYoutubeSelected2g");
            serviceIntent.putExtra("IsDefaultNonYoutubeSelected2g", IsDefaultNonYoutubeSelected2g);

            inComingStreamUrl3g = params.get("streamVideoUrl3g");
            serviceIntent.putExtra("streamVideoUrl3g", inComingStreamUrl3g);
            inComingStreamRes3g = params.get("streamVideoRes3g");
            serviceIntent.putExtra("streamVideoRes3g", inComingStreamRes3g);
            IsDefaultNonYoutubeSelected3g = params.get("IsDefaultNonYoutubeSelected3g");
            serviceIntent.putExtra("IsDefaultNonYoutubeSelected3g", IsDefaultNonYoutubeSelected3g);

            inComingStreamUrl4g = params.get("streamVideoUrl4g");
            serviceIntent.putExtra("streamVideoUrl4g", inComingStreamUrl4g);
            inComingStreamRes4g = params.get("streamVideoRes4g");
            serviceIntent.putExtra("streamVideoRes4g", inComingStreamRes4g);
            IsDefaultNonYoutubeSelected4g = params.get("IsDefaultNonYoutubeSelected4g");
            serviceIntent.putExtra("IsDefaultNonYoutubeSelected4g", IsDefaultNonYoutubeSelected4g);

            inComingDefaultEnabled = params.get("isenabledefault");
            serviceIntent.putExtra("isenabledefault", inComingDefaultEnabled);



            inComing2gEnabled = params.get("isenable2g");
            serviceIntent.putExtra("isenable2g", inComing2gEnabled);

            inComing3gEnabled = params.get("isenable3g");
            serviceIntent.putExtra("isenable3g", inComing3gEnabled);

            inComing4gEnabled = params.get("isenable4g");
            serviceIntent.putExtra("isenable4g", inComing4gEnabled);




            inComingWebUrl = params.get("httpWebUrl");
            serviceIntent.putExtra("httpWebUrl", inComingWebUrl);
            inComingWebUrl2g = params.get("httpWebUrl2g");
            serviceIntent.putExtra("httpWebUrl2g", inComingWebUrl2g);
            inComingWebUrl3g = params.get("httpWebUrl3g");
            serviceIntent.putExtra("httpWebUrl3g", inComingWebUrl3g);
            inComingWebUrl4g = params.get("httpWebUrl4g");
            serviceIntent.putExtra("httpWebUrl4g", inComingWebUrl4g);

            // When IperfDefaultServer reads "true", the nearest server and a random port from
            // UtilsFunction replace the payload's iperf URL and port; otherwise both come from the
            // payload. Boolean.valueOf(null) is false, so a missing key means the payload values
            // are used.
            if (Boolean.valueOf(params.get("IperfDefaultServer"))) {
                SharedPreferences perfPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                inComingIperfUrl = perfPrefs.getString("NearestServer", SingaporeServer);
                inComingIperfPort = String.valueOf(UtilsFunction.getRandomPort());
            } else {
                inComingIperfUrl = params.get("IperfUrl");
                inComingIperfPort = params.get("IperfPort");
            }
            serviceIntent.putExtra("IperfPort", inComingIperfPort);
            serviceIntent.putExtra("IperfUrl", inComingIperfUrl);


            inComingIperfDuration = params.get("IperfDuration");
            serviceIntent.putExtra("IperfDuration", inComingIperfDuration);

            inComingIperfBandwidth = params.get("IperfBandwidth");
            serviceIntent.putExtra("IperfBandwidth", inComingIperfBandwidth);
            inComingIperfUploadSelected = params.get("IperfUploadSelected");
            serviceIntent.putExtra("IperfUploadSelected", inComingIperfUploadSelected);
            inComingIperfUDPTest = params.get("IperfIsUdp");
            serviceIntent.putExtra("IperfIsUdp", inComingIperfUDPTest);



            if (Boolean.valueOf(params.get("IperfDefaultServer2g"))) {
                SharedPreferences perfPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                inComingIperfUrl2g = perfPrefs.getString("NearestServer", SingaporeServer);
                inComingIperfPort2g = String.valueOf(UtilsFunction.getRandomPort());
            } else {
                inComingIperfUrl2g = params.get("IperfUrl2g");
                inComingIperfPort2g = params.get("IperfPort2g");
            }
            serviceIntent.putExtra("IperfPort2g", inComingIperfPort2g);
            serviceIntent.putExtra("IperfUrl2g", inComingIperfUrl2g);

            inComingIperfDuration2g = params.get("IperfDuration2g");
            serviceIntent.putExtra("IperfDuration2g", inComingIperfDuration2g);
            inComingIperfBandwidth2g = params.get("IperfBandwidth2g");
            serviceIntent.putExtra("IperfBandwidth2g", inComingIperfBandwidth2g);
            inComingIperfUploadSelected2g = params.get("IperfUploadSelected2g");
            serviceIntent.putExtra("IperfUploadSelected2g", inComingIperfUploadSelected2g);
            inComingIperfUDPTest2g = params.get("IperfIsUdp2g");
            serviceIntent.putExtra("IperfIsUdp2g", inComingIperfUDPTest2g);
            if (Boolean.valueOf(params.get("IperfDefaultServer3g"))) {
                SharedPreferences perfPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                inComingIperfUrl3g = perfPrefs.getString("NearestServer", SingaporeServer);
                inComingIperfPort3g = String.valueOf(UtilsFunction.getRandomPort());
            } else {
                inComingIperfUrl3g = params.get("IperfUrl3g");
                inComingIperfPort3g = params.get("IperfPort3g");
            }
            serviceIntent.putExtra("IperfPort3g", inComingIperfPort3g);
            serviceIntent.putExtra("IperfUrl3g", inComingIperfUrl3g);

            inComingIperfDuration3g = params.get("IperfDuration3g");
            serviceIntent.putExtra("IperfDuration3g", inComingIperfDuration3g);
            inComingIperfBandwidth3g = params.get("IperfBandwidth3g");
            serviceIntent.putExtra("IperfBandwidth3g", inComingIperfBandwidth3g);
            inComingIperfUploadSelected3g = params.get("IperfUploadSelected3g");
            serviceIntent.putExtra("IperfUploadSelected3g", inComingIperfUploadSelected3g);
            inComingIperfUDPTest3g = params.get("IperfIsUdp3g");
            serviceIntent.putExtra("IperfIsUdp3g", inComingIperfUDPTest3g);

            if (Boolean.valueOf(params.get("IperfDefaultServer4g"))) {
                SharedPreferences perfPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                inComingIperfUrl4g = perfPrefs.getString("NearestServer", SingaporeServer);
                inComingIperfPort4g = String.valueOf(UtilsFunction.getRandomPort());
            } else {
                inComingIperfUrl4g = params.get("IperfUrl4g");
                inComingIperfPort4g = params.get("IperfPort4g");
            }
            serviceIntent.putExtra("IperfPort4g", inComingIperfPort4g);
            serviceIntent.putExtra("IperfUrl4g", inComingIperfUrl4g);

            inComingIperfDuration4g = params.get("IperfDuration4g");
            serviceIntent.putExtra("IperfDuration4g", inComingIperfDuration4g);
            inComingIperfBandwidth4g = params.get("IperfBandwidth4g");
            serviceIntent.putExtra("IperfBandwidth4g", inComingIperfBandwidth4g);
            inComingIperfUploadSelected4g = params.get("IperfUploadSelected4g");
            serviceIntent.putExtra("IperfUploadSelected4g", inComingIperfUploadSelected4g);
            inComingIperfUDPTest4g = params.get("IperfIsUdp4g");
            serviceIntent.putExtra("IperfIsUdp4g", inComingIperfUDPTest4g);

            runInDefaultNetwork = Boolean.parseBoolean(inComingDefaultEnabled);
            runIn2gNetwork = Boolean.parseBoolean(inComing2gEnabled);
            runIn3gNetwork = Boolean.parseBoolean(inComing3gEnabled);
            runIn4gNetwork = Boolean.parseBoolean(inComing4gEnabled);


            // Four new configs per message, one per network choice, each starting from
            // CampaignConfig's own defaults and named after the incoming campaign. Any value left
            // out of the payload keeps its default.
            mConfig = new CampaignConfig(this.getApplicationContext());
            m2gConfig = new CampaignConfig(this.getApplicationContext());
            m3gConfig = new CampaignConfig(this.getApplicationContext());
            m4gConfig = new CampaignConfig(this.getApplicationContext());

            mConfig.campaignName = inComingCampaignName;
            m2gConfig.campaignName = inComingCampaignName;
            m3gConfig.campaignName = inComingCampaignName;
            m4gConfig.campaignName = inComingCampaignName;


            inComingUploadThreshold = params.get("UploadTestAvg");
            serviceIntent.putExtra("UploadTestAvg", inComingUploadThreshold);

            inComingDownloadThreshold = params.get("DownloadTestAvg");
            serviceIntent.putExtra("DownloadTestAvg", inComingDownloadThreshold);

            inComingHttpDownloadThreshold = params.get("HttpDownloadTestAvg");
            serviceIntent.putExtra("HttpDownloadTestAvg", inComingHttpDownloadThreshold);

            inComingHttpUploadThreshold = params.get("HttpUploadTestAvg");
            serviceIntent.putExtra("HttpUploadTestAvg", inComingHttpUploadThreshold);


            // Read before any HTTP or stream URL below is built, because those URLs embed this
            // host.
            SharedPreferences prefss3 = PreferenceManager.getDefaultSharedPreferences(mContext);
            nearestServerHttp = prefss3.getString("NearestServer", SingaporeServer);

            writeToFile("getting name from bundle" + mConfig.campaignName);
            // Delay and iteration counts are shared by all four configs. On bad text the first
            // parse throws before any assignment, so a bad value leaves all four configs at their
            // defaults rather than only some of them.
            if (inComingDelay != null) {
                try {
                    mConfig.delay = Integer.parseInt(inComingDelay);
                    m2gConfig.delay = Integer.parseInt(inComingDelay);
                    m3gConfig.delay = Integer.parseInt(inComingDelay);
                    m4gConfig.delay = Integer.parseInt(inComingDelay);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingIterations != null) {
                try {
                    mConfig.iterations = Integer.parseInt(inComingIterations);
                    m2gConfig.iterations = Integer.parseInt(inComingIterations);
                    m3gConfig.iterations = Integer.parseInt(inComingIterations);
                    m4gConfig.iterations = Integer.parseInt(inComingIterations);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingNonStopTest != null) {
                try {
                    mConfig.nonstoptest = inComingNonStopTest;
                    m2gConfig.nonstoptest = inComingNonStopTest2g;
                    m3gConfig.nonstoptest = inComingNonStopTest3g;
                    m4gConfig.nonstoptest = inComingNonStopTest;
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingPingHost != null){
                mConfig.pingHost = inComingPingHost;
            }

            // Unlike delay and iterations, this parse has no try. Non-numeric packet-size text
            // ends onMessageReceived with NumberFormatException before any Request is handled. The
            // same applies to the other packet sizes, FTP and HTTP stop times, HTTP upload sizes
            // and iperf durations below.
            if(inComingPingPacketSize != null)
                mConfig.pingPacketSize = Integer.parseInt(inComingPingPacketSize);


            if (inComingPingHost2g != null){
                m2gConfig.pingHost = inComingPingHost2g;
            }

            if(inComingPingPacketSize2g != null)
                m2gConfig.pingPacketSize = Integer.parseInt(inComingPingPacketSize2g);


            if (inComingPingHost3g != null){
                m3gConfig.pingHost = inComingPingHost3g;
            }

            if(inComingPingPacketSize3g != null)
                m3gConfig.pingPacketSize = Integer.parseInt(inComingPingPacketSize3g);


            if (inComingPingHost4g != null){
                m4gConfig.pingHost = inComingPingHost4g;
            }

            if(inComingPingPacketSize4g != null)
                m4gConfig.pingPacketSize = Integer.parseInt(inComingPingPacketSize4g);


            // FTP settings apply only when a connection count is given. A named server with a file
            // path is used as sent, unless the name is a single space. A single space, or a
            // missing server key, selects the stored nearest server with a fixed user and a
            // password chosen by address. A named server without a file path changes only the
            // connection count and the save-password flag.
            if ((inComingFtpConnections != null) && (inComingFtpConnections != null)) {
                try {
                    mConfig.ftpConnections = Integer.parseInt(inComingFtpConnections);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
                if (inComingSavePassword != null) {
                    try {
                        mConfig.savePassword = Boolean.parseBoolean(inComingSavePassword);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                if (inComingFtpServer != null) {
                    if (inComingFtpFilePath != null) {
                        mConfig.ftpFilePath = inComingFtpFilePath;
                        mConfig.ftpPassword = inComingFtpPassword;
                        mConfig.ftpServer = inComingFtpServer;
                        mConfig.ftpUser = inComingFtpUser;
                        mConfig.isDefaultFTPServer = false;
                        mConfig.ftpStopTime = inComingFtpStopTime == null ? 0 : Long.parseLong(inComingFtpStopTime);

                        // A single space asks for the default server even though a path was sent.
                        // User, server, password and the default flag are then overwritten.
                        if (inComingFtpServer.equals(" ")) {
                            SharedPreferences prefss4 = PreferenceManager.getDefaultSharedPreferences(this);
                            String server = prefss4.getString("NearestServer", SingaporeServer);
                            mConfig.ftpServer = server;
                            mConfig.ftpUser = "AndroidTest";
                            mConfig.isDefaultFTPServer = true;
                            // The password is chosen only by comparing the stored nearest server
                            // with the known addresses, with DefaultServer checked first. An
                            // address that matches none keeps the password copied from the payload
                            // above.
                            if (mConfig.ftpServer.equals(DefaultServer)) {
                                mConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                            } else if (mConfig.ftpServer.equals(SingaporeServer) || mConfig.ftpServer.equals(BrasilServer) ||
                                    mConfig.ftpServer.equals(EuropeServer) || mConfig.ftpServer.equals(OhioServer) ||
                                    mConfig.ftpServer.equals(Ireland) || mConfig.ftpServer.equals(LondonServer)
                                    || mConfig.ftpServer.equals(AustraliaServer) || mConfig.ftpServer.equals(NVirginiaServer)) {
                                mConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                            }
                            // On the default server, the FileSize text, not FilePath, becomes
                            // ftpFilePath. A single space or a missing value keeps the path that
                            // is already set.
                            if (inComingFtpFileSize != null && !inComingFtpFileSize.equals(" ")) {
                                mConfig.ftpFilePath = inComingFtpFileSize;
                            }
                        }
                    }
                } else {
                    // No server key: the same defaults as the single-space case, except that
                    // ftpFilePath comes only from FileSize, and an address that matches none keeps
                    // CampaignConfig's own password.
                    SharedPreferences prefss4 = PreferenceManager.getDefaultSharedPreferences(this);
                    String server = prefss4.getString("NearestServer", SingaporeServer);
                    mConfig.ftpServer = server;
                    mConfig.ftpUser = "AndroidTest";
                    mConfig.isDefaultFTPServer = true;
                    mConfig.ftpStopTime = inComingFtpStopTime == null ? 0 : Long.parseLong(inComingFtpStopTime);
                    if (mConfig.ftpServer.equals(DefaultServer)) {
                        mConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                    } else if (mConfig.ftpServer.equals(SingaporeServer) || mConfig.ftpServer.equals(BrasilServer) ||
                            mConfig.ftpServer.equals(EuropeServer) || mConfig.ftpServer.equals(OhioServer) ||
                            mConfig.ftpServer.equals(Ireland) || mConfig.ftpServer.equals(LondonServer)
                            || mConfig.ftpServer.equals(AustraliaServer) || mConfig.ftpServer.equals(NVirginiaServer)) {
                        mConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                    }
                    if (inComingFtpFileSize != null && !inComingFtpFileSize.equals(" ")) {
                        mConfig.ftpFilePath = inComingFtpFileSize;
                    }
                }
            }


            // Same connection gate and three-way server choice as the default-network block,
            // applied to m2gConfig with the 2g keys.
            if ((inComingFtpConnections2g != null) && (inComingFtpConnections2g != null)) {
                try {
                    m2gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections2g);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
                if (inComingSavePassword2g != null) {
                    try {
                        m2gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                if (inComingFtpServer2g != null) {
                    if (inComingFtpFilePath2g != null) {
                        m2gConfig.ftpFilePath = inComingFtpFilePath2g;
                        m2gConfig.ftpPassword = inComingFtpPassword2g;
                        m2gConfig.ftpServer = inComingFtpServer2g;
                        m2gConfig.ftpUser = inComingFtpUser2g;
                        m2gConfig.isDefaultFTPServer = false;
                        m2gConfig.ftpStopTime = inComingFtpStopTime2g == null ? 0 : Long.parseLong(inComingFtpStopTime2g);

                        if (inComingFtpServer2g.equals(" ")) {
                            SharedPreferences prefss5 = PreferenceManager.getDefaultSharedPreferences(this);
                            String server = prefss5.getString("NearestServer", SingaporeServer);
                            m2gConfig.ftpServer = server;
                            m2gConfig.ftpUser = "AndroidTest";
                            m2gConfig.isDefaultFTPServer = true;
                            if (m2gConfig.ftpServer.equals(DefaultServer)) {
                                m2gConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                            } else if (m2gConfig.ftpServer.equals(SingaporeServer) || m2gConfig.ftpServer.equals(BrasilServer) ||
                                    m2gConfig.ftpServer.equals(EuropeServer) || m2gConfig.ftpServer.equals(OhioServer) ||
                                    m2gConfig.ftpServer.equals(Ireland) || m2gConfig.ftpServer.equals(LondonServer)
                                    || m2gConfig.ftpServer.equals(AustraliaServer) || m2gConfig.ftpServer.equals(NVirginiaServer)) {
                                m2gConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                            }
                            if (inComingFtpFileSize2g != null && !inComingFtpFileSize2g.equals(" ")) {
                                m2gConfig.ftpFilePath = inComingFtpFileSize2g;
                            }
                        }
                    }
                } else {
                    SharedPreferences prefss5 = PreferenceManager.getDefaultSharedPreferences(this);
                    String server = prefss5.getString("NearestServer", SingaporeServer);
                    m2gConfig.ftpServer = server;
                    m2gConfig.ftpUser = "AndroidTest";
                    m2gConfig.isDefaultFTPServer = true;
                    m2gConfig.ftpStopTime = inComingFtpStopTime2g == null ? 0 : Long.parseLong(inComingFtpStopTime2g);
                    if (m2gConfig.ftpServer.equals(DefaultServer)) {
                        m2gConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                    } else if (m2gConfig.ftpServer.equals(SingaporeServer) || m2gConfig.ftpServer.equals(BrasilServer) ||
                            m2gConfig.ftpServer.equals(EuropeServer) || m2gConfig.ftpServer.equals(OhioServer) ||
                            m2gConfig.ftpServer.equals(Ireland) || m2gConfig.ftpServer.equals(LondonServer)
                            || m2gConfig.ftpServer.equals(AustraliaServer) || m2gConfig.ftpServer.equals(NVirginiaServer)) {
                        m2gConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                    }
                    if (inComingFtpFileSize2g != null && !inComingFtpFileSize2g.equals(" ")) {
                        m2gConfig.ftpFilePath = inComingFtpFileSize2g;
                    }
                }
            }


            // Same rules again for m3gConfig with the 3g keys.
            if ((inComingFtpConnections3g != null) && (inComingFtpConnections3g != null)) {
                try {
                    m3gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections3g);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
                if (inComingSavePassword3g != null) {
                    try {
                        m3gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                if (inComingFtpServer3g != null) {
                    if (inComingFtpFilePath3g != null) {
                        m3gConfig.ftpFilePath = inComingFtpFilePath3g;
                        m3gConfig.ftpPassword = inComingFtpPassword3g;
                        m3gConfig.ftpServer = inComingFtpServer3g;
                        m3gConfig.ftpUser = inComingFtpUser3g;
                        m3gConfig.isDefaultFTPServer = false;
                        m3gConfig.ftpStopTime = inComingFtpStopTime3g == null ? 0 : Long.parseLong(inComingFtpStopTime3g);

                        if (inComingFtpServer3g.equals(" ")) {
                            SharedPreferences prefss6 = PreferenceManager.getDefaultSharedPreferences(this);
                            String server = prefss6.getString("NearestServer", SingaporeServer);
                            m3gConfig.ftpServer = server;
                            m3gConfig.ftpUser = "AndroidTest";
                            m3gConfig.isDefaultFTPServer = true;
                            if (m3gConfig.ftpServer.equals(DefaultServer)) {
                                m3gConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                            } else if (m3gConfig.ftpServer.equals(SingaporeServer) || m3gConfig.ftpServer.equals(BrasilServer) ||
                                    m3gConfig.ftpServer.equals(EuropeServer) || m3gConfig.ftpServer.equals(OhioServer) ||
                                    m3gConfig.ftpServer.equals(Ireland) || m3gConfig.ftpServer.equals(LondonServer)
                                    || m3gConfig.ftpServer.equals(AustraliaServer) || m3gConfig.ftpServer.equals(NVirginiaServer)) {
                                m3gConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                            }
                            if (inComingFtpFileSize3g != null && !inComingFtpFileSize3g.equals(" ")) {
                                m3gConfig.ftpFilePath = inComingFtpFileSize3g;
                            }
                        }
                    }
                } else {
                    SharedPreferences prefss6 = PreferenceManager.getDefaultSharedPreferences(this);
                    String server = prefss6.getString("NearestServer", SingaporeServer);
                    m3gConfig.ftpServer = server;
                    m3gConfig.ftpUser = "AndroidTest";
                    m3gConfig.isDefaultFTPServer = true;
                    m3gConfig.ftpStopTime = inComingFtpStopTime3g == null ? 0 : Long.parseLong(inComingFtpStopTime3g);
                    if (m3gConfig.ftpServer.equals(DefaultServer)) {
                        m3gConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                    } else if (m3gConfig.ftpServer.equals(SingaporeServer) || m3gConfig.ftpServer.equals(BrasilServer) ||
                            m3gConfig.ftpServer.equals(EuropeServer) || m3gConfig.ftpServer.equals(OhioServer) ||
                            m3gConfig.ftpServer.equals(Ireland) || m3gConfig.ftpServer.equals(LondonServer)
                            || m3gConfig.ftpServer.equals(AustraliaServer) || m3gConfig.ftpServer.equals(NVirginiaServer)) {
                        m3gConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                    }
                    if (inComingFtpFileSize3g != null && !inComingFtpFileSize3g.equals(" ")) {
                        m3gConfig.ftpFilePath = inComingFtpFileSize3g;
                    }
                }
            }

            // Same rules again for m4gConfig with the 4g keys.
            if ((inComingFtpConnections4g != null) && (inComingFtpConnections4g != null)) {
                try {
                    m4gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections4g);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
                if (inComingSavePassword4g != null) {
                    try {
                        m4gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword4g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                if (inComingFtpServer4g != null) {
                    if (inComingFtpFilePath4g != null) {
                        m4gConfig.ftpFilePath = inComingFtpFilePath4g;
                        m4gConfig.ftpPassword = inComingFtpPassword4g;
                        m4gConfig.ftpServer = inComingFtpServer4g;
                        m4gConfig.ftpUser = inComingFtpUser4g;
                        m4gConfig.isDefaultFTPServer = false;
                        m4gConfig.ftpStopTime = inComingFtpStopTime4g == null ? 0 : Long.parseLong(inComingFtpStopTime4g);

                        if (inComingFtpServer4g.equals(" ")) {
                            SharedPreferences prefss7 = PreferenceManager.getDefaultSharedPreferences(this);
                            String server = prefss7.getString("NearestServer", SingaporeServer);
                            m4gConfig.ftpServer = server;
                            m4gConfig.ftpUser = "AndroidTest";
                            m4gConfig.isDefaultFTPServer = true;
                            if (m4gConfig.ftpServer.equals(DefaultServer)) {
                                m4gConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                            } else if (m4gConfig.ftpServer.equals(SingaporeServer) || m4gConfig.ftpServer.equals(BrasilServer) ||
                                    m4gConfig.ftpServer.equals(EuropeServer) || m4gConfig.ftpServer.equals(OhioServer) ||
                                    m4gConfig.ftpServer.equals(Ireland) || m4gConfig.ftpServer.equals(LondonServer)
                                    || m4gConfig.ftpServer.equals(AustraliaServer) || m4gConfig.ftpServer.equals(NVirginiaServer)) {
                                m4gConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                            }
                            if (inComingFtpFileSize4g != null && !inComingFtpFileSize4g.equals(" ")) {
                                m4gConfig.ftpFilePath = inComingFtpFileSize4g;
                            }
                        }
                    }
                } else {
                    SharedPreferences prefss7 = PreferenceManager.getDefaultSharedPreferences(this);
                    String server = prefss7.getString("NearestServer", SingaporeServer);
                    m4gConfig.ftpServer = server;
                    m4gConfig.ftpUser = "AndroidTest";
                    m4gConfig.isDefaultFTPServer = true;
                    m4gConfig.ftpStopTime = inComingFtpStopTime4g == null ? 0 : Long.parseLong(inComingFtpStopTime4g);
                    if (m4gConfig.ftpServer.equals(DefaultServer)) {
                        m4gConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                    } else if (m4gConfig.ftpServer.equals(SingaporeServer) || m4gConfig.ftpServer.equals(BrasilServer) ||
                            m4gConfig.ftpServer.equals(EuropeServer) || m4gConfig.ftpServer.equals(OhioServer) ||
                            m4gConfig.ftpServer.equals(Ireland) || m4gConfig.ftpServer.equals(LondonServer)
                            || m4gConfig.ftpServer.equals(AustraliaServer) || m4gConfig.ftpServer.equals(NVirginiaServer)) {
                        m4gConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                    }
                    if (inComingFtpFileSize4g != null && !inComingFtpFileSize4g.equals(" ")) {
                        m4gConfig.ftpFilePath = inComingFtpFileSize4g;
                    }
                }
            }

            if (inComingUploadFileSize != null) {
                try {
                    // isDouble also accepts whole numbers, so "5" takes this branch: 5.0 × 1024 ×
                    // 1024 = 5242880 bytes, and "0.5" gives 524288. Text that neither parse
                    // accepts is logged, and the default size stays.
                    if (isDouble(inComingUploadFileSize)) {
                        double sizeOfFtpFile = Double.parseDouble(inComingUploadFileSize);
                        mConfig.ftpFileSize = (long) (sizeOfFtpFile * 1024 * 1024);
                    } else {
                        // Whole numbers are widened to long before multiplying. For example, "5"
                        // gives 5242880 bytes.
                        int sizeOfFtpFile = Integer.parseInt(inComingUploadFileSize);
                        mConfig.ftpFileSize = (long) sizeOfFtpFile * 1024 * 1024;
                    }
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingUploadFileSize2g != null) {
                try {
                    if (isDouble(inComingUploadFileSize2g)) {
                        double sizeOfFtpFile = Double.parseDouble(inComingUploadFileSize2g);
                        m2gConfig.ftpFileSize = (long) (sizeOfFtpFile * 1024 * 1024);
                    } else {
                        int sizeOfFtpFile = Integer.parseInt(inComingUploadFileSize2g);
                        m2gConfig.ftpFileSize = (long) sizeOfFtpFile * 1024 * 1024;
                    }
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingUploadFileSize3g != null) {
                try {
                    if (isDouble(inComingUploadFileSize3g)) {
                        double sizeOfFtpFile = Double.parseDouble(inComingUploadFileSize3g);
                        m3gConfig.ftpFileSize = (long) (sizeOfFtpFile * 1024 * 1024);
                    } else {
                        int sizeOfFtpFile = Integer.parseInt(inComingUploadFileSize3g);
                        m3gConfig.ftpFileSize = (long) sizeOfFtpFile * 1024 * 1024;
                    }
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingUploadFileSize4g != null) {
                try {
                    if (isDouble(inComingUploadFileSize4g)) {
                        double sizeOfFtpFile = Double.parseDouble(inComingUploadFileSize4g);
                        m4gConfig.ftpFileSize = (long) (sizeOfFtpFile * 1024 * 1024);
                    } else {
                        int sizeOfFtpFile = Integer.parseInt(inComingUploadFileSize4g);
                        m4gConfig.ftpFileSize = (long) sizeOfFtpFile * 1024 * 1024;
                    }
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            // Number and duration only take effect together. With a number but no duration nothing
            // changes. With a bad duration the number is still set, and callDuration keeps its
            // default.
            if (inComingPhoneNumber != null) {
                if (inComingCallDuration != null) {
                    try {
                        mConfig.callDuration = Integer.parseInt(inComingCallDuration);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                    mConfig.phoneNumber = inComingPhoneNumber;
                }
            }



            if (inComingPhoneNumber2g != null) {
                if (inComingCallDuration2g != null) {
                    try {
                        m2gConfig.callDuration = Integer.parseInt(inComingCallDuration2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                    m2gConfig.phoneNumber = inComingPhoneNumber2g;
                }
            }


            if (inComingPhoneNumber3g != null) {
                if (inComingCallDuration3g != null) {
                    try {
                        m3gConfig.callDuration = Integer.parseInt(inComingCallDuration3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                    m3gConfig.phoneNumber = inComingPhoneNumber3g;
                }
            }

            if (inComingPhoneNumber4g != null) {
                if (inComingCallDuration4g != null) {
                    try {
                        m4gConfig.callDuration = Integer.parseInt(inComingCallDuration4g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                    m4gConfig.phoneNumber = inComingPhoneNumber4g;
                }
            }


            // SMS settings follow the same pairing rule as calls: the number and the wait duration
            // must both be present.
            if (inComingSmsPhoneNumber != null) {
                if (inComingSmsDuration != null) {
                    try {
                        mConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                    mConfig.smsPhoneNumber = inComingSmsPhoneNumber;
                }
            }

            if (inComingSmsPhoneNumber2g != null) {
                if (inComingSmsDuration2g != null) {
                    try {
                        m2gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                    m2gConfig.smsPhoneNumber = inComingSmsPhoneNumber2g;
                }
            }

            if (inComingSmsPhoneNumber3g != null) {
                if (inComingSmsDuration3g != null) {
                    try {
                        m3gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                    m3gConfig.smsPhoneNumber = inComingSmsPhoneNumber3g;
                }
            }


            if (inComingSmsPhoneNumber4g != null) {
                if (inComingSmsDuration4g != null) {
                    try {
                        m4gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration4g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                    m4gConfig.smsPhoneNumber = inComingSmsPhoneNumber4g;
                }
            }



            if (inComingHttpUrl != null) {
                mConfig.httpStopTime = inComingHttpStopTime == null ? 0 : Long.parseLong(inComingHttpStopTime);
                mConfig.httpServer = inComingHttpUrl;
                if (inComingHttpConnections != null) {
                    try {
                        mConfig.httpConnections = Integer.parseInt(inComingHttpConnections);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                } else {
                    mConfig.httpConnections = 1;
                }
                if (inComingHttpUploadFileSize != null) {
                    // The upload target is always the nearest server's /upload path, whatever the
                    // download URL is. The size is megabytes × 1024 × 1024, so "3" gives 3145728
                    // bytes.
                    mConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    mConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize) * 1024 * 1024;
                }
            } else {
                if (inComingHttpDownloadFileSize != null) {
                    mConfig.httpStopTime = inComingHttpStopTime == null ? 0 : Long.parseLong(inComingHttpStopTime);
                    mConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize;
                    if (inComingHttpConnections != null) {
                        try {
                            mConfig.httpConnections = Integer.parseInt(inComingHttpConnections);
                        } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    } else {
                        mConfig.httpConnections = 1;
                    }
                    if (inComingHttpUploadFileSize != null) {
                        mConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                        mConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize) * 1024 * 1024;
                    }
                }
            }

            // Same rules for 2G: an explicit URL first, then the nearest-server file URL, with one
            // connection by default.
            if (inComingHttpUrl2g != null) {
                m2gConfig.httpStopTime = inComingHttpStopTime2g == null ? 0 : Long.parseLong(inComingHttpStopTime2g);
                m2gConfig.httpServer = inComingHttpUrl2g;
                if (inComingHttpConnections2g != null) {
                    try {
                        m2gConfig.httpConnections = Integer.parseInt(inComingHttpConnections2g);
                    } catch (Exception e) {

                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                } else {
                    m2gConfig.httpConnections = 1;
                }

                if (inComingHttpUploadFileSize2g != null) {
                    m2gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m2gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize2g) * 1024 * 1024;
                }

            } else {
                if (inComingHttpDownloadFileSize2g != null) {
                    m2gConfig.httpStopTime = inComingHttpStopTime2g == null ? 0 : Long.parseLong(inComingHttpStopTime2g);
                    m2gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize2g;

                    if (inComingHttpConnections2g != null) {
                        try {
                            m2gConfig.httpConnections = Integer.parseInt(inComingHttpConnections2g);
                        } catch (Exception e) {

                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    } else {
                        m2gConfig.httpConnections = 1;
                    }

                    if (inComingHttpUploadFileSize2g != null) {
                        m2gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                        m2gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize2g) * 1024 * 1024;
                    }

                }
            }

            if (inComingHttpUrl3g != null) {
                m3gConfig.httpStopTime = inComingHttpStopTime3g == null ? 0 : Long.parseLong(inComingHttpStopTime3g);
                m3gConfig.httpServer = inComingHttpUrl3g;
                if (inComingHttpConnections3g != null) {
                    try {
                        m3gConfig.httpConnections = Integer.parseInt(inComingHttpConnections3g);
                    } catch (Exception e) {

                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                } else {
                    m3gConfig.httpConnections = 1;
                }

                if (inComingHttpUploadFileSize3g != null) {
                    m3gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m3gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize3g) * 1024 * 1024;
                }

            } else {
                if (inComingHttpDownloadFileSize3g != null) {
                    m3gConfig.httpStopTime = inComingHttpStopTime3g == null ? 0 : Long.parseLong(inComingHttpStopTime3g);
                    m3gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize3g;
                    if (inComingHttpConnections3g != null) {
                        try {
                            m3gConfig.httpConnections = Integer.parseInt(inComingHttpConnections3g);
                        } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    } else {
                        m3gConfig.httpConnections = 1;
                    }

                    if (inComingHttpUploadFileSize3g != null) {
                        m3gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                        m3gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize3g) * 1024 * 1024;
                    }

                }
            }

            if (inComingHttpUrl4g != null) {
                m4gConfig.httpServer = inComingHttpUrl4g;
                m4gConfig.httpStopTime = inComingHttpStopTime4g == null ? 0 : Long.parseLong(inComingHttpStopTime4g);
                if (inComingHttpConnections4g != null) {
                    try {
                        m4gConfig.httpConnections = Integer.parseInt(inComingHttpConnections4g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                } else {
                    m4gConfig.httpConnections = 1;
                }

                if (inComingHttpUploadFileSize4g != null) {
                    m4gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m4gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize4g) * 1024 * 1024;
                }

            } else {
                if (inComingHttpDownloadFileSize4g != null) {
                    m4gConfig.httpStopTime = inComingHttpStopTime4g == null ? 0 : Long.parseLong(inComingHttpStopTime4g);
                    m4gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize4g;
                    if (inComingHttpConnections4g != null) {
                        try {
                            m4gConfig.httpConnections = Integer.parseInt(inComingHttpConnections4g);
                        } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    } else {
                        m4gConfig.httpConnections = 1;
                    }

                    if (inComingHttpUploadFileSize4g != null) {
                        m4gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                        m4gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize4g) * 1024 * 1024;
                    }

                }
            }


            if (inComingStreamUrl != null) {
                mConfig.streamUrl = inComingStreamUrl;
                if (inComingStreamRes != null) {
                    mConfig.streamRes = inComingStreamRes;
                    if(IsDefaultNonYoutubeSelected!=null && Boolean.parseBoolean(IsDefaultNonYoutubeSelected)){
                        String[] split = inComingStreamUrl.split("videos");
                        mConfig.streamUrl = "http://"+nearestServerHttp+":5551/videos"+split[1];
                    }
                }
            }

            if (inComingWebUrl != null) {
                mConfig.webtestURL = inComingWebUrl;
            }
            if (inComingWebUrl2g != null) {
                m2gConfig.webtestURL = inComingWebUrl2g;

            }
            if (inComingWebUrl3g != null) {
                m3gConfig.webtestURL = inComingWebUrl3g;


            }
            if (inComingWebUrl4g != null) {
                m4gConfig.webtestURL = inComingWebUrl4g;
            }

            // Iperf settings need a URL, either from the payload or from the nearest-server
            // default above. Each optional value overrides its CampaignConfig default only when
            // present.
            if (inComingIperfUrl != null) {
                mConfig.iperfUrl = inComingIperfUrl;


                if (inComingIperfDuration != null) {
                    mConfig.iperfDuration = Integer.parseInt(inComingIperfDuration);
                }

                if (inComingIperfUploadSelected != null) {
                    mConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected);
                }

                if (inComingIperfUDPTest != null) {
                    mConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest);
                }
                if (inComingIperfBandwidth != null) {
                    mConfig.iperfBandwidth = inComingIperfBandwidth;
                }
                if (inComingIperfPort != null) {
                    mConfig.iperfport = inComingIperfPort;
                }


            }


            if (inComingIperfUrl2g != null) {
                m2gConfig.iperfUrl = inComingIperfUrl2g;

                if (inComingIperfDuration2g != null) {
                    m2gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration2g);
                }
                if (inComingIperfUploadSelected2g != null) {
                    m2gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected2g);
                }
                if (inComingIperfUDPTest2g != null) {
                    m2gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest2g);
                }
                if (inComingIperfBandwidth2g != null) {
                    m2gConfig.iperfBandwidth = inComingIperfBandwidth2g;
                }
                if (inComingIperfPort2g != null) {
                    m2gConfig.iperfport = inComingIperfPort2g;
                }

            }


            if (inComingIperfUrl3g != null) {
                m3gConfig.iperfUrl = inComingIperfUrl3g;

                if (inComingIperfDuration3g != null) {
                    m3gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration3g);
                }
                if (inComingIperfUploadSelected3g != null) {
                    m3gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected3g);
                }
                if (inComingIperfUDPTest3g != null) {
                    m3gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest3g);
                }
                if (inComingIperfBandwidth3g != null) {
                    m3gConfig.iperfBandwidth = inComingIperfBandwidth3g;
                }
                if (inComingIperfPort3g != null) {
                    m3gConfig.iperfport = inComingIperfPort3g;
                }
            }


            if (inComingIperfUrl4g != null) {
                m4gConfig.iperfUrl = inComingIperfUrl4g;

                if (inComingIperfDuration4g != null) {
                    m4gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration4g);
                }
                if (inComingIperfUploadSelected4g != null) {
                    m4gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected4g);
                }
                if (inComingIperfUDPTest4g != null) {
                    m4gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest4g);
                }
                if (inComingIperfBandwidth4g != null) {
                    m4gConfig.iperfBandwidth = inComingIperfBandwidth4g;
                }
                if (inComingIperfPort4g != null) {
                    m4gConfig.iperfport = inComingIperfPort4g;
                }
            }


            // Each generation's stream follows the same rebuild rule as the default stream,
            // controlled by its own flag.
            if (inComingStreamUrl2g != null) {
                m2gConfig.streamUrl = inComingStreamUrl2g;
                if (inComingStreamRes2g != null) {
                    m2gConfig.streamRes = inComingStreamRes2g;
                    if(IsDefaultNonYoutubeSelected2g!=null && Boolean.parseBoolean(IsDefaultNonYoutubeSelected2g)){
                        String[] split = inComingStreamUrl2g.split("videos");
                        m2gConfig.streamUrl = "http://"+nearestServerHttp+":5551/videos"+split[1];
                    }
                }
            }

            if (inComingStreamUrl3g != null) {
                m3gConfig.streamUrl = inComingStreamUrl3g;
                if (inComingStreamRes3g != null) {
                    m3gConfig.streamRes = inComingStreamRes3g;
                    if(IsDefaultNonYoutubeSelected3g!=null && Boolean.parseBoolean(IsDefaultNonYoutubeSelected3g)){
                        String[] split = inComingStreamUrl3g.split("videos");
                        m3gConfig.streamUrl = "http://"+nearestServerHttp+":5551/videos"+split[1];
                    }
                }
            }

            if (inComingStreamUrl4g != null) {
                m4gConfig.streamUrl = inComingStreamUrl4g;
                if (inComingStreamRes4g != null) {
                    m4gConfig.streamRes = inComingStreamRes4g;
                    if(IsDefaultNonYoutubeSelected4g!=null && Boolean.parseBoolean(IsDefaultNonYoutubeSelected4g)){
                        String[] split = inComingStreamUrl4g.split("videos");
                        m4gConfig.streamUrl = "http://"+nearestServerHttp+":5551/videos"+split[1];
                    }
                }
            }

            // Request is read again and added to serviceIntent last, after all the other extras,
            // so the one-time and continuous alarms receive it along with the rest of the payload.
            inComingRequest = params.get("Request");
            serviceIntent.putExtra("Request", inComingRequest);

            SharedPreferences prefssTest = PreferenceManager.getDefaultSharedPreferences(this);
            boolean testrunning = prefssTest.getBoolean("Nonstoptest",false);
            // A nonstop request that arrives while no nonstop test runs stores the campaign name.
            // A nonstop test that is already running keeps the name it stored.
            if(inComingNonStopTest != null) {
                if (!testrunning && inComingNonStopTest.equals("enable")) {
                    String value2 = (String) params.get("CampaignName");
                    SharedPreferences.Editor editorr2 = prefssTest.edit();
                    editorr2.putString("CampaignName", value2);
                    editorr2.apply();
                }
            }
            RemotePref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("RemotePref", true);

            // Clears a stale running flag once more just before dispatch, for the same reason as
            // in onCreate: the busy checks in startTest read that flag.
            if(!Utils.isServiceRunning(this)) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor1 = pref.edit();
                editor1.putBoolean("testRunningStatusnew", false);
                editor1.apply();
            }
            // StartTest is checked on its own, apart from the else-if chain below, and that chain
            // is still evaluated afterwards, although no other branch matches this name. The
            // report is sent even when startTest refuses because something else is busy.
            if ((inComingRequest != null) && (inComingRequest.equals(
                    "StartTest" + ""))&& (RemotePref == true)) {
                mRunning = true;
                startTest();
                sendMessage("StartTest");
                showToast(getApplicationContext().getString(R.string.start_test_received));


            }
            // Tracking request. needToSwap is set only while testRunningStatusnew is true; with no
            // running test the request is dropped without a toast.
            if ((inComingRequest != null) && (inComingRequest.equals(
                    "Swapping"))&& (RemotePref == true)) {
                    isTestRunning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testRunningStatusnew", false);
                    if (isTestRunning) {
                        SharedPreferences airprefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor aireditor = airprefs.edit();
                        aireditor.putBoolean("needToSwap", true);
                        aireditor.apply();

                        showToast("Tracking request received!");
                    }
            }
            if (inComingScheduleListsForMonday != null){
                try {
                    // The day's list is cleared first and then set, so the new array replaces that
                    // day's schedule instead of adding to it.
                    JSONArray arr=new JSONArray(inComingScheduleListsForMonday);
                    if(arr.length()>0){
                        if(mondayScheduleTestList != null) {
                            mondayScheduleTestList.clearScheduleList(getApplicationContext());
                            mondayScheduleTestList.setListOfTest(getApplicationContext(),arr);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (inComingScheduleListsForTuesday != null){
                try {
                    JSONArray arr=new JSONArray(inComingScheduleListsForTuesday);
                    if(arr.length()>0){
                        if(tuesdayScheduleTestList != null) {
                            tuesdayScheduleTestList.clearScheduleList(getApplicationContext());
                            tuesdayScheduleTestList.setListOfTest(getApplicationContext(),arr);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (inComingScheduleListsForWednesday != null){
                try {
                    JSONArray arr=new JSONArray(inComingScheduleListsForWednesday);
                    if(arr.length()>0){
                        if(wednesdayScheduleTestList != null) {
                            wednesdayScheduleTestList.clearScheduleList(getApplicationContext());
                            wednesdayScheduleTestList.setListOfTest(getApplicationContext(),arr);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (inComingScheduleListsForThursday != null){
                try {
                    JSONArray arr=new JSONArray(inComingScheduleListsForThursday);
                    if(arr.length()>0){
                        if(thursdayScheduleTestList != null) {
                            thursdayScheduleTestList.clearScheduleList(getApplicationContext());
                            thursdayScheduleTestList.setListOfTest(getApplicationContext(),arr);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (inComingScheduleListsForFriday != null){
                try {
                    JSONArray arr=new JSONArray(inComingScheduleListsForFriday);
                    if(arr.length()>0){
                        if(fridayScheduleTestList != null) {
                            fridayScheduleTestList.clearScheduleList(getApplicationContext());
                            fridayScheduleTestList.setListOfTest(getApplicationContext(),arr);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (inComingScheduleListsForSaturday != null){
                try {
                    JSONArray arr=new JSONArray(inComingScheduleListsForSaturday);
                    if(arr.length()>0){
                        if(saturdayScheduleTestList != null) {
                            saturdayScheduleTestList.clearScheduleList(getApplicationContext());
                            saturdayScheduleTestList.setListOfTest(getApplicationContext(),arr);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (inComingScheduleListsForSunday != null){
                try {
                    JSONArray arr=new JSONArray(inComingScheduleListsForSunday);
                    if(arr.length()>0){
                        if(sundayScheduleTestList != null) {
                            sundayScheduleTestList.clearScheduleList(getApplicationContext());
                            sundayScheduleTestList.setListOfTest(getApplicationContext(),arr);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(inCancelScheduleListsForMonday != null && inCancelScheduleListsForMonday.contains("true")){
                mondayScheduleTestList.clearScheduleList(getApplicationContext());
                showToast("Cleared Schedule List for Monday");
                Log.d("schedulelist", "Monday : Cleared Schedule Data");
            }
            if(inCancelScheduleListsForTuesday != null && inCancelScheduleListsForTuesday.contains("true")){
                tuesdayScheduleTestList.clearScheduleList(getApplicationContext());
                showToast("Cleared Schedule List for Tuesday");
                Log.d("schedulelist", "Tuesday : Cleared Schedule Data");
            }
            if(inCancelScheduleListsForWednesday != null && inCancelScheduleListsForWednesday.contains("true")){
                wednesdayScheduleTestList.clearScheduleList(getApplicationContext());
                showToast("Cleared Schedule List for Wednesday");
                Log.d("schedulelist", "Wednesday : Cleared Schedule Data");
            }
            if(inCancelScheduleListsForThursday != null && inCancelScheduleListsForThursday.contains("true")){
                thursdayScheduleTestList.clearScheduleList(getApplicationContext());
                showToast("Cleared Schedule List for Thursday");
                Log.d("schedulelist", "Thursday : Cleared Schedule Data");
            }
            if(inCancelScheduleListsForFriday != null && inCancelScheduleListsForFriday.contains("true")){
                fridayScheduleTestList.clearScheduleList(getApplicationContext());
                showToast("Cleared Schedule List for Friday");
                Log.d("schedulelist", "Friday : Cleared Schedule Data");
            }
            if(inCancelScheduleListsForSaturday != null && inCancelScheduleListsForSaturday.contains("true")){
                saturdayScheduleTestList.clearScheduleList(getApplicationContext());
                showToast("Cleared Schedule List for Saturday");
                Log.d("schedulelist", "Saturday : Cleared Schedule Data");
            }
            if(inCancelScheduleListsForSunday != null && inCancelScheduleListsForSunday.contains("true")){
                sundayScheduleTestList.clearScheduleList(getApplicationContext());
                showToast("Cleared Schedule List for Sunday");
                Log.d("schedulelist", "Sunday : Cleared Schedule Data");
            }
            if(clearListofAllWeekDays != null && clearListofAllWeekDays.contains("true")){
                showToast("Cleared All Schedule List");
                if(sundayScheduleTestList != null)
                    sundayScheduleTestList.clearScheduleList(getApplicationContext());
                if(mondayScheduleTestList != null)
                    mondayScheduleTestList.clearScheduleList(getApplicationContext());
                if(tuesdayScheduleTestList != null)
                    tuesdayScheduleTestList.clearScheduleList(getApplicationContext());
                if(wednesdayScheduleTestList != null)
                    wednesdayScheduleTestList.clearScheduleList(getApplicationContext());
                if(thursdayScheduleTestList != null)
                    thursdayScheduleTestList.clearScheduleList(getApplicationContext());
                if(fridayScheduleTestList != null)
                    fridayScheduleTestList.clearScheduleList(getApplicationContext());
                if(saturdayScheduleTestList != null)
                    saturdayScheduleTestList.clearScheduleList(getApplicationContext());
            }
            if ((inComingRequest != null) && (inComingRequest.equals(
                    "ScheduleTest" + ""))&& RemotePref == true) {
                long now = System.currentTimeMillis();
                TimeZone mTimeZone = TimeZone.getDefault();
                // scheduleDate is shifted by the device's raw zone offset, then by the daylight
                // saving in force at that time. For example, at UTC+5:30, 19800000 ms is
                // subtracted.
                long timeToSchedule = Long.parseLong(inComingScheduleTime)-mTimeZone.getRawOffset();
                // The second step removes the daylight saving in force at the shifted time. With
                // one hour of DST active, another 3600000 ms is subtracted; outside DST, getOffset
                // equals getRawOffset and nothing changes.
                timeToSchedule -= mTimeZone.getOffset(timeToSchedule)-mTimeZone.getRawOffset();
                // A converted time in the past only shows a toast; no alarm is set and no report
                // is sent. Otherwise the one-time alarm receives the converted time and
                // serviceIntent, which carries the whole payload.
                if(timeToSchedule<now) {
                    showToast("Set valid time!");
                }else{
                    if (alarm != null)
                        alarm.setOnetimeTimer(mContext, String.valueOf(timeToSchedule), serviceIntent);
                    else
                        Toast.makeText(mContext, "Schedule Test is not set", Toast.LENGTH_SHORT).show();
                    sendMessage("StartTest");
                    showToast(getApplicationContext().getString(R.string.remote_schedule_start_test_received));
                }
            }else if((inComingRequest != null) && (inComingRequest.equals("AbortTest" + ""))&& (RemotePref == true)){
                    // Plain abort: AbortTest stops any nonstop series and the bound campaign, then
                    // AbortRequest is reported. Scheduled and continuous alarms are left in place.
                    showToast("Abort request received!");
                    AbortTest();
                    sendMessage("AbortRequest");
            } else if((inComingRequest != null) && (inComingRequest.equals("AbortContinuousTest" + "")) && (RemotePref == true)){
                // The continuous abort also cancels both continuous alarms and clears the
                // thresholds and the phone-number cycling state, so a later continuous start
                // begins again at number index 0.
                AbortTest();
                if(continuousAlarm != null)
                    continuousAlarm.CancelAlarm(mContext);
                if(callContinuousAlarm != null)
                    callContinuousAlarm.CancelAlarm(mContext);

                SharedPreferences testdownload = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edittestdownload = testdownload.edit();
                edittestdownload.putString("Download", "unknown");
                edittestdownload.putString("Upload", "unknown");
                edittestdownload.putString("HttpDownload", "unknown");
                edittestdownload.putString("HttpUpload", "unknown");
                edittestdownload.apply();

                SharedPreferences.Editor editor = prefss2.edit();
                editor.putInt("TotalCount", 0);
                editor.putBoolean("EnabledCCT", false);
                editor.putInt("NumberNeedtoBeSelected", 0);
                editor.apply();
                showToast("Continuous Abort request received!");
                sendMessage("AbortRequest");

            }else if((inComingRequest != null) && (inComingRequest.equals("AbortScheduleTest" + ""))&& RemotePref == true){
                showToast("Schedule Test Abort request received!");
                AbortTest();
                if(alarm != null)
                    alarm.CancelAlarm(mContext);
                sendMessage("AbortRequest");
            }
            else if ((inComingRequest != null) && (inComingRequest.equals("OnlineTest" + ""))&& RemotePref == true) {
                // Heartbeat: only the delivery report is sent, and no test starts.
                sendMessage("OnlineTest");
                showToast(getApplicationContext().getString(R.string.online_check_received));
            }
            else if ((inComingRequest != null) && (inComingRequest.equals("ActiveAlarmOnlineTest" + ""))&& RemotePref == true) {
                // Alarm heartbeat: a shorter report with signal and battery goes to the
                // active-alarm endpoint instead of the delivery-report servers.
                sendAlarmMessage("AlarmTest");
                writeToFile("ALARM:: FCM received for Alarm online test");
                showToast("Server heartbeat received");

            } else if ((inComingRequest != null) && (inComingRequest.equals("ContinousTest" + ""))&& RemotePref == true) {
                // "ContinousTest", spelled as the payload sends it, is a separate command from
                // "ContinuousTest". It only sends a report with that text.
                sendMessage("ContinousTest");
                showToast(getApplicationContext().getString(R.string.online_check_received));
            } else if ((inComingRequest != null) && (inComingRequest.equals("ContinuousTest"))&& RemotePref == true) {
                // Both continuous alarms are cancelled before the new one is set, so a repeated
                // ContinuousTest request replaces the schedule instead of adding a second one. The
                // interval text and the full serviceIntent go to SetAlarm.
                if(continuousAlarm != null) {
                    continuousAlarm.CancelAlarm(mContext);
                    callContinuousAlarm.CancelAlarm(mContext);
                    continuousAlarm.SetAlarm(mContext, inComingContinuosInterval, serviceIntent);
                }else {
                    Toast.makeText(mContext, "Continuous Test is not set", Toast.LENGTH_SHORT).show();
                }
                sendMessage("StartTest");
                SharedPreferences testdownload = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edittestdownload = testdownload.edit();
                edittestdownload.putString("Download", inComingDownloadThreshold);
                edittestdownload.putString("Upload", inComingUploadThreshold);
                edittestdownload.putString("HttpDownload", inComingHttpDownloadThreshold);
                edittestdownload.putString("HttpUpload", inComingHttpUploadThreshold);
                edittestdownload.apply();
                showToast(getApplicationContext().getString(R.string.remote_continuous_start_test_received));

                // Default network: the network-type broadcast is scheduled about 10 s ahead, while
                // changetechnology starts the renamed mConfig about 30 s ahead. The switch is
                // therefore requested before the test begins.
                if(runInDefaultNetwork){

                    SharedPreferences networktest = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editornetworktest = networktest.edit();
                    editornetworktest.putString("currentNetworkTest", "Default");
                    editornetworktest.apply();

                    changetechnology("auto");
                    scheduleTechnologyChange("auto");
                }else {

                    // Other networks: each generation's ran flag is set to the opposite of its
                    // enabled flag, so disabled generations count as done and enabled ones as
                    // pending. The first pending one among 2G, 3G and 4G is marked done and
                    // started; the others stay pending.
                    SharedPreferences firebaseservice = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editorfirebase = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editorfirebase.putString("currentNetworkTest", "OtherNetworks");
                    editorfirebase.apply();

                    if (!runIn2gNetwork) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("2gTechnologyRan", true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("2gTechnologyRan", false);
                        editor.apply();
                    }


                    if (!runIn3gNetwork) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("3gTechnologyRan", true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("3gTechnologyRan", false);
                        editor.apply();
                    }

                    if (!runIn4gNetwork) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("4gTechnologyRan", true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("4gTechnologyRan", false);
                        editor.apply();
                    }

                    // apply() updates the in-memory preferences at once, so these reads see the
                    // values just written even while the disk write is still pending.
                    boolean is2gRan = firebaseservice.getBoolean("2gTechnologyRan", false);
                    boolean is3gRan = firebaseservice.getBoolean("3gTechnologyRan", false);
                    boolean is4gRan = firebaseservice.getBoolean("4gTechnologyRan", false);

                    // Example: 2G off, 3G and 4G on. The flags then read 2G done and 3G and 4G
                    // pending, so 3G is taken. The "3g" broadcast fires about 10 s later, and
                    // changetechnology3G starts the 3G test about 60 s later.
                    if (runIn2gNetwork && !is2gRan) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("2gTechnologyRan", true);
                        editor.apply();
                        scheduleTechnologyChange("2g");
                        changetechnology2G();
                    } else if (runIn3gNetwork && !is3gRan) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("3gTechnologyRan", true);
                        editor.apply();
                        scheduleTechnologyChange("3g");
                        changetechnology3G();
                    } else if (runIn4gNetwork && !is4gRan) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("4gTechnologyRan", true);
                        editor.apply();
                        scheduleTechnologyChange("4g");
                        changetechnology4G();
                    }
                }

            }
            else if ((inComingRequest != null) && (inComingRequest.equals("StartContinuousTest"))&& RemotePref == true) {

                // This branch sends the network-type broadcast at once rather than through the
                // timer, and does not reset pending flags. In the default case it still starts the
                // auto test about 30 s later.
                if(runInDefaultNetwork){
                    SharedPreferences networktest = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editorTest = networktest.edit();
                    editorTest.putString("currentNetworkTest", "Default");
                    editorTest.apply();
                    // Network type 9 is the value that the "auto" case of scheduleTechnologyChange
                    // sends; 1, 2 and 11 below match its "2g", "3g" and "4g" cases.
                    Intent i = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                    i.putExtra("networkType", 9);
                    sendBroadcast(i);
                    changetechnology("auto");
                }
                else{
                    SharedPreferences firebaseservice = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editorNetwork = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editorNetwork.putString("currentNetworkTest", "OtherNetworks");
                    editorNetwork.apply();

                    // Only disabled generations are forced to done; enabled ones keep the flags
                    // left by earlier runs. For example, after a ContinuousTest that took 3G, 3G
                    // reads done, so this branch takes 4G next.
                    if(!runIn2gNetwork){
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("2gTechnologyRan", true);
                        editor.apply();
                    }
                    if(!runIn3gNetwork){
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("3gTechnologyRan", true);
                        editor.apply();
                    }
                    if(!runIn4gNetwork){
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("4gTechnologyRan", true);
                        editor.apply();
                    }

                    boolean is2gRan = firebaseservice.getBoolean("2gTechnologyRan", false);
                    boolean is3gRan = firebaseservice.getBoolean("3gTechnologyRan", false);
                    boolean is4gRan = firebaseservice.getBoolean("4gTechnologyRan", false);

                    if (runIn2gNetwork && !is2gRan) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("2gTechnologyRan", true);
                        editor.apply();
                        Intent i = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                        i.putExtra("networkType", 1);
                        sendBroadcast(i);
                        changetechnology2G();
                    } else if (runIn3gNetwork && !is3gRan) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("3gTechnologyRan", true);
                        editor.apply();
                        Intent i = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                        i.putExtra("networkType", 2);
                        sendBroadcast(i);
                        changetechnology3G();
                    } else if (runIn4gNetwork && !is4gRan) {
                        SharedPreferences.Editor editor = firebaseservice.edit();
                        editor.putBoolean("4gTechnologyRan", true);
                        editor.apply();
                        Intent i = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                        i.putExtra("networkType", 11);
                        sendBroadcast(i);
                        changetechnology4G();
                    }
                }

            } else if ((inComingRequest != null) && (inComingRequest.equals("StartScheduleTest"))&& RemotePref == true) {
                // Starts mConfig only while mRunning is false, so within the same service instance
                // this request does nothing after any earlier start.
                if(!mRunning) {
                    mRunning = true;
                    startTest();
                }
            } else if ((inComingRequest != null) && (inComingRequest.equals("switch2G"))&& RemotePref == true) {
                // The switch commands all report OnlineTest at once and then queue the
                // network-type broadcast about 10 s later through scheduleTechnologyChange.
                sendMessage("OnlineTest");
                showToast("Technology request change to 2G is received");
                scheduleTechnologyChange("2g");

            } else if ((inComingRequest != null) && (inComingRequest.equals("switch3G"))&& RemotePref == true) {
                sendMessage("OnlineTest");
                showToast("Technology request change to 3G is received");
                scheduleTechnologyChange("3g");

            } else if ((inComingRequest != null) && (inComingRequest.equals("switchLTE"))&& RemotePref == true) {
                sendMessage("OnlineTest");
                showToast("Technology request change to LTE is received");
                scheduleTechnologyChange("4g");


            } else if ((inComingRequest != null) && (inComingRequest.equals("switchAuto"))&& RemotePref == true) {
                sendMessage("OnlineTest");
                showToast("Technology request change to choose default is received");
                scheduleTechnologyChange("auto");


            } else if ((inComingRequest != null) && (inComingRequest.equals("restartDevice"))&& RemotePref == true) {
                // The restart is queued with the longer 30 s delay, after the OnlineTest report
                // has already been queued.
                sendMessage("OnlineTest");
                showToast("Restart request is received");
                scheduleTechnologyChange("RestartDevice");
                writeToFile("Boot Request Recieved from server");

            } else if ((inComingRequest != null) && (inComingRequest.equals("TurnOnWifi"))&& RemotePref == true) {
                sendMessage("OnlineTest");
                scheduleTechnologyChange("TurnOnWifi");
                showToast("Request for wifi turn on is received");

            } else if ((inComingRequest != null) && (inComingRequest.equals("TurnOffWifi"))&& RemotePref == true) {
                sendMessage("OnlineTest");
                scheduleTechnologyChange("TurnOffWifi");
                showToast("Request for wifi turn off is received");

            } else if ((inComingRequest != null) && (inComingRequest.equals("ToggleMobileData"))&& RemotePref == true) {
                sendMessage("OnlineTest");


                // The mobile-data toggle is broadcast at once with EXTRA_ENABLE true, with no
                // timer delay.
                Intent intent = new Intent("gravitybox.intent.action.TOGGLE_MOBILE_DATA");
                intent.putExtra("EXTRA_ENABLE", true);
                sendBroadcast(intent);
                showToast("Request for data restart is received");

            } else if ((inComingRequest != null) && (inComingRequest.equals("ToggleAirplanceMode"))&& RemotePref == true) {
                sendMessage("OnlineTest");
                // APTask waits about 15 s off the main thread, then broadcasts the airplane
                // toggle, and queues a second toggle through scheduleTechnologyChange for about 30
                // s after that.
                new APTask(this).execute();
                showToast("Request for Airplane mode is received");

            }

        }
        else{
            Log.d("remotetest", "onMessageReceived: User is Logged Out");
        }
    }

    /**
     * Gate for remote uploads. With UploadPref off it only shows a toast. Otherwise a stored
     * force-upload time of 0 means nothing is pending, and a nonzero time blocks a new attempt for
     * 70 s after that time.
     */
    private void remoteUploading(Map<String, String> sdata) {
        Boolean uploadPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("UploadPref", true);
        SessionManagement sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
        Long currTime = System.currentTimeMillis();
        Long enebaledTime = Long.parseLong(sessionManagement.getForceUpload());
        if (uploadPref) {
            if (enebaledTime == 0) {
                tryToUploadTheFailedCampaign(sdata);
            } else {
                // Example: force upload enabled at time T. A message at T + 60000 ms shows the
                // in-progress toast, and one at T + 71000 ms tries again. Within that window the
                // toast appears for any message, with or without upload keys.
                if (currTime > enebaledTime + 70000L)
                    tryToUploadTheFailedCampaign(sdata);
                else
                    showToast("Upload Request is in progress!");
            }
        } else {
            showToast("Share Data disabled");
        }
    }

    /**
     * A RemoteUpload of "true" (case ignored) enqueues ForceUploadService as unique work named
     * "AUUP". Any other RemoteUpload value falls through to the failed-campaign listing. Without a
     * RemoteUpload key nothing happens, so FailedCampaignList on its own is never read.
     */
    private void tryToUploadTheFailedCampaign(Map<String, String> sdata) {
        if (sdata.get("RemoteUpload") != null) {
            if (sdata.get("RemoteUpload").equalsIgnoreCase("true")) {
                Log.d("remoteupload", "onMessageReceived: ");
                OneTimeWorkRequest.Builder build = new OneTimeWorkRequest.Builder(ForceUploadService.class);
                WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("AUUP", null, build.build());
                showToast(getApplicationContext().getString(R.string.online_check_received));
            } else {
                listFailedToUploadCampaign(sdata);
            }
        }
    }

    /**
     * Reports stored campaigns that finished or failed. Every database of the app whose name ends
     * in ".db", apart from one fixed file name, is opened and its config row is read. Campaigns
     * with status ABORTED_UPLOAD_FAILED, UPLOAD_FAILED, COMPLETED or ABORTED are listed; EXECUTING
     * ones are listed only once they started more than 86400000 ms ago.
     */
    private void listFailedToUploadCampaign(Map<String, String> sdata) {
        if (sdata.get("FailedCampaignList") != null) {
            if (sdata.get("FailedCampaignList").equalsIgnoreCase("true")) {
                String[] dbSpace = mContext.databaseList();
                Log.d("remoteupload", "onMessageReceived: " + dbSpace.length);
                JSONArray listcampaign = new JSONArray();
                for (String s : dbSpace) {
                    Database db = null;
                    Cursor cursor = null;
                    if (!s.endsWith(".db") || s.equals("google_app_measurement_local.db")) {
                        continue;
                    }
                    try {
                        db = Database.openDatabase(mContext, s);
                        cursor = db.getConfigCursor();
                        if (cursor.moveToFirst()) {
                            // Each entry is the text of a JSON object with TestName and Time, so
                            // the array that is sent holds strings, not nested objects.
                            if (Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.ABORTED_UPLOAD_FAILED) ||
                                    Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.UPLOAD_FAILED) ||
                                    Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.COMPLETED) ||
                                    Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.ABORTED)) {
                                JSONObject temp = new JSONObject();
                                temp.put("TestName", Database.getCampaignConfig(cursor).campaignName);
                                temp.put("Time", Database.getCampaignConfig(cursor).testStartTime);
                                listcampaign.put(temp.toString());
                            } else if (Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.EXECUTING)) {
                                // Executing campaigns count as failed once they are older than a day
                                if (Database.getCampaignConfig(cursor).testStartTime < System.currentTimeMillis() - (24 * 3600 *1000)) {
                                        JSONObject temp = new JSONObject();
                                        temp.put("TestName", Database.getCampaignConfig(cursor).campaignName);
                                        temp.put("Time", Database.getCampaignConfig(cursor).testStartTime);
                                        listcampaign.put(temp.toString());
                                    }
                                }

                            }
                    } catch (Exception ex) {

                    } finally {
                        // A failure in one database is swallowed so the others are still read. The
                        // finally block closes the cursor and the database whether or not reading
                        // succeeded.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.closeDatabase();
                        }
                    }
                }
                // Sent even when nothing matched, in which case the list text is "[]".
                sendFailedCampaign(listcampaign.toString());
                showToast("Failed Campaign count sent!");
            } else return;
        }
    }

    /**
     * A message with ClickPoint true whose syncTestStartTime equals the stored one belongs to the
     * session this device already joined, and it either aborts that session or replays a map
     * click. Any other message that carries a config (or a TestName for surveys) starts a new
     * session and stores its start time.
     */
    private void SyncIndoorTestConfig(Map<String, String> sdata, SharedPreferences sharedPreferences) {
        if (!sharedPreferences.getBoolean("IndoorStatus", false) || sdata.get("IsSurvey") == null) {
            return;
        }
        writeToFile("Indoor Sync Test:\n" + sdata.toString());
        // IsSurvey false: an indoor test session, driven through OngoingResultsActivity. IsSurvey
        // true: a survey session, driven through SurveyModeActivity.
        if (!Boolean.parseBoolean(sdata.get("IsSurvey"))) {

            if (sdata.get("ClickPoint") != null && sdata.get("syncTestStartTime") != null) {

                boolean clickPoint = Boolean.parseBoolean(sdata.get("ClickPoint"));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                long time = sharedPreferences.getLong("syncTestStartTime", 0l);
                long remoteTime = Long.parseLong(sdata.get("syncTestStartTime"));
                Log.d("remotetesttime1", "onMapClick: " + time + "  " + remoteTime);
                // The stored start time serves as the session id; equal values mean the message
                // refers to this device's current session.
                if (clickPoint && time == remoteTime) {

                    if (sdata.get("AbortRequest") != null) {

                        // This abort runs on the FCM thread. It acts only when the activity is
                        // still reachable and the test service is bound; the stored time is then
                        // reset to 0, so later click messages for that session no longer match.
                        if (OngoingResultsActivity.weakReference != null) {

                            OngoingResultsActivity activity = OngoingResultsActivity.weakReference.get();
                            if (activity != null) {
                                activity.mIsAborted = true;
                                if (mBinder != null) {
                                    mBinder.abortCampaign();
                                    editor.putLong("syncTestStartTime", 0);
                                    editor.apply();
                                    OngoingResultsActivity.weakReference = null;
                                    showToast("Abort requested");
                                }
                            }
                        } else Log.d("remotetest", "Abort: ");
                    } else {
                        // The click is posted to the main looper, and the activity is fetched
                        // inside the runnable, so an activity that closed in the meantime is
                        // skipped.
                        LatLng latLng = new Gson().fromJson(sdata.get("latLng"), LatLng.class);
                        (new Handler(getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                if (OngoingResultsActivity.weakReference != null) {
                                    OngoingResultsActivity activity = OngoingResultsActivity.weakReference.get();
                                    if (activity != null) {
                                        activity.ClickOnMap(latLng);
                                    }
                                } else Log.d("remotetest", "run: ");
                            }
                        });


                    }
                } else {
                    // New session: the remote start time is stored, the map position is handed
                    // over through the static NewCampaignActivity.mLatLong, and Gson reads the
                    // config from its JSON text.
                    if (sdata.get("config") != null) {
                        editor.putLong("syncTestStartTime", remoteTime);
                        editor.apply();
                        NewCampaignActivity.mLatLong = new Gson().fromJson(sdata.get("latLng"), LatLng.class);
                        CampaignConfig config = new Gson().fromJson(sdata.get("config"), CampaignConfig.class);
                        multipleDevice(config,false,null);


                    }
                }
                editor.apply();
            }

        } else {

            if (sdata.get("ClickPoint") != null && sdata.get("syncTestStartTime") != null) {
                boolean clickPoint = Boolean.parseBoolean(sdata.get("ClickPoint"));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                long time = sharedPreferences.getLong("syncTestStartTime", 0l);
                long remoteTime = Long.parseLong(sdata.get("syncTestStartTime"));
                if (clickPoint && time == remoteTime) {

                    // The survey abort runs on the main looper, and the stored time is reset only
                    // when the activity is still there to stop.
                    if (sdata.get("AbortRequest") != null) {

                        (new Handler(getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                if (SurveyModeActivity.weakReference != null) {
                                    SurveyModeActivity activity = SurveyModeActivity.weakReference.get();
                                    if (activity != null) {
                                        activity.StopSurveyTest();
                                        editor.putLong("syncTestStartTime", 0);
                                        editor.apply();
                                        SurveyModeActivity.weakReference = null;
                                    }
                                }
                            }
                        });

                    } else {
                        LatLng latLng = new Gson().fromJson(sdata.get("latLng"), LatLng.class);
                        (new Handler(getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                if (SurveyModeActivity.weakReference != null) {
                                    SurveyModeActivity activity = SurveyModeActivity.weakReference.get();
                                    if (activity != null) {
                                        activity.ClickOnMap(latLng);
                                    }
                                } else Log.d("remotetest", "run: ");
                            }
                        });


                    }
                } else {
                    // New survey session: the start time is stored and survey mode starts under
                    // the sent test name.
                    if (sdata.get("TestName") != null) {
                        editor.putLong("syncTestStartTime", remoteTime);
                        editor.apply();
                        multipleDevice(null,true,sdata.get("TestName"));

                    }
                }

            }

        }

    }

    /**
     * Starts this device's part of a synced session. For a survey it refuses while a nonstop test
     * or a survey is running; otherwise it starts SurveyService (as a foreground service from
     * Android 8.0) and opens SurveyModeActivity with the test name. For an indoor test it needs a
     * floor-plan image stored in the Indoormap preferences.
     */
    private void multipleDevice(CampaignConfig config, boolean isSurvey,String testname) {

        // Here the survey state is read from the "Indoormap" file, while startTestMulti and both
        // startTest variants read surveyTestStarted from "SurveyTest".
        SharedPreferences preferences = getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
        if (isSurvey) {
            Boolean status = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Nonstoptest", false);
            Boolean surveyStatus = preferences.getBoolean("surveyTestStarted", false);
            if (status) {
                showToast(getApplicationContext().getString(R.string.busy));
            } else if (surveyStatus && Utils.isSurveyServiceRunning(this)) {
                showToast(getApplicationContext().getString(R.string.busy));
            } else if (!Utils.isServiceRunning(this) || !isTestRunning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, SurveyService.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startService(new Intent(this, SurveyService.class).
                            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

                }
                Intent intent = new Intent(this, SurveyModeActivity.class);
                intent.putExtra("testname", testname);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        } else {
            String s = preferences.getString("indoormapimage", null);
            Log.d("remotetest", "onMessageReceived: " + (s != null));
            if (s != null) {
                startTestMulti(config);
            }
        }
    }

    /**
     * This starts a test based on the received config. It first validates and if valid then
     * request the campaign to run, and starts the Results Activity.
     */
    public void startTestMulti(CampaignConfig config) {
        // Uses the same busy rules as startTest(config): a nonstop test, a running survey, or a
        // running service with the running flag set each lead only to a toast. IndoorPref is
        // forced on before the test service starts.
        if (!validate(config)) {
            return;
        }
        SharedPreferences defaultPrefs
                = PreferenceManager.getDefaultSharedPreferences(this);
        isTestRunning = defaultPrefs.getBoolean("testRunningStatusnew", false);
        boolean status = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Nonstoptest", false);
        SharedPreferences preferences = getSharedPreferences("SurveyTest", Context.MODE_PRIVATE);
        boolean surveyStatus = preferences.getBoolean("surveyTestStarted", false);
        if (status) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else if (surveyStatus && Utils.isSurveyServiceRunning(this)) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else {
            if (Utils.isServiceRunning(this) && isTestRunning) {
                showToast(getApplicationContext().getString(R.string.busy));
            } else {
                if (!defaultPrefs.getBoolean("IndoorPref", false)) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("IndoorPref", true);
                    editor.apply();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startService(new Intent(this, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

                }

                startActivity(new Intent(this, OngoingResultsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                // Every start of CallTestService in this class ends with a broadcast of this same
                // action name.
                Intent intent = new Intent("Start nonstop test list");
                mContext.sendBroadcast(intent);
            }
        }

    }

    /**
     * Stops a nonstop series and the bound campaign. The nonstop flag is cleared before its alarm
     * is cancelled, and showServerAbortToast is set true before abortCampaign is called.
     */
    private void AbortTest() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean status = preferences.getBoolean("Nonstoptest", false);
        if (status) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("Nonstoptest", false);
            editor.apply();
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // The PendingIntent is rebuilt with request code 7845 and the NonStopTest target, so
            // AlarmManager.cancel matches the alarm that was set with those same values. Both
            // values must match the ones used where that alarm is set.
            Intent intent1 = new Intent(mContext, NonStopTest.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 7845, intent1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
        // With no bound service, no campaign is aborted and no flag is written; only the
        // nonstop-alarm part above takes effect.
        if (mBinder != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("showServerAbortToast", true);
            editor.apply();
            mBinder.abortCampaign();
        }
    }

    /**
     * Returns true if we can convert given string to double, otherwise false.
     *
     * @param def Given default value string .
     * @return true if we can convert given string to double, otherwise false.
     */
    boolean isDouble(String def) {
        // It only asks Double.parseDouble, so whole numbers, "NaN", "Infinity" and hex floats such
        // as "0x1p3" all count. A null argument throws NullPointerException, which is not caught,
        // so callers check for null first.
        try {
            Double.parseDouble(def);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Can be called from worker threads once onCreate has set handler. The toast itself is shown
     * on the handler's thread, using the application context.
     */
    public void showToast(final String msg) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Function to call when call for technology change is received.
     */

    private void scheduleTechnologyChange(String technolgyRequest) {
        // Queues one delayed device action. Airplane toggles and restarts run about 30 s ahead and
        // everything else about 10 s ahead. The timer thread only posts the work to the main
        // looper, where any exception is swallowed. The wake lock is acquired again so the CPU
        // stays awake until then.
        shandler = new Handler(getMainLooper());
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        long onTimerStartAtMillis = currentTimeMillis;

        // Worked delays: a "2g" request at time T runs at T + 10000 ms, and "RestartDevice" runs
        // at T + 30000 ms.
        if (technolgyRequest.equals("AirplaneToggle") ||
                technolgyRequest.equals("RestartDevice")) {
            onTimerStartAtMillis += (30 * 1000);
        } else {
            onTimerStartAtMillis += (10 * 1000);
        }

        if (onTimerStartAtMillis < currentTimeMillis) {
            showToast("Set valid time!");
        } else {
            long delay = onTimerStartAtMillis - currentTimeMillis;
            Date date = new Date(onTimerStartAtMillis);

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    shandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (technolgyRequest != null) {
                                    switch (technolgyRequest) {
                                        case "2g":
                                            // Each network choice is a single broadcast with a
                                            // networkType extra: "2g" sends 1, "3g" sends 2, "4g"
                                            // sends 11 and "auto" sends 9. The switch itself is
                                            // left to whatever handles the action; nothing here
                                            // checks the result.
                                            Intent intent = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                                            intent.putExtra("networkType", 1);
                                            sendBroadcast(intent);
                                            break;
                                        case "3g":
                                            intent = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                                            intent.putExtra("networkType", 2);
                                            sendBroadcast(intent);
                                            break;
                                        case "4g":
                                            intent = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                                            intent.putExtra("networkType", 11);
                                            sendBroadcast(intent);
                                            break;
                                        case "auto":
                                            intent = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                                            intent.putExtra("networkType", 9);
                                            sendBroadcast(intent);
                                            break;
                                        case "TurnOnWifi":
                                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                            if (wifiManager != null) {
                                                if (!wifiManager.isWifiEnabled()) {
                                                    wifiManager.setWifiEnabled(true);
                                                }
                                            }
                                            break;
                                        case "TurnOffWifi":
                                            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                            if (wifiManager != null) {
                                                if (wifiManager.isWifiEnabled()) {
                                                    wifiManager.setWifiEnabled(false);
                                                }
                                            }
                                            break;
                                        case "AirplaneToggle":
                                            intent = new Intent("gravitybox.intent.action.TOGGLE_AIRPLANE_MODE");
                                            intent.putExtra("EXTRA_ENABLE", true);
                                            sendBroadcast(intent);
                                            break;

                                        // The reboot first runs su at a fixed system path. An
                                        // IOException, such as the binary being absent there,
                                        // falls back to rebootSU, which starts su found through
                                        // the path.
                                        case "RestartDevice": {
                                            try {
                                                Runtime.getRuntime().exec(new String[]{"/system/xbin/su", "-c", "reboot now"});
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                rebootSU();
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }


                            } catch (Exception e) {
                            }
                        }

                    });

                }
            };
            // stimer is final and stays alive, so each request schedules a fresh task on it. An
            // IllegalStateException from schedule is caught and logged here.
            try {
                // The task runs once, at date.
                stimer.schedule(timerTask, date);
            } catch (IllegalStateException e) {
                Log.e("error", "onMessageReceived: fcmHandler");
            }
            // The wake lock is acquired again after scheduling, since the timer thread does not
            // hold one of its own.
            onTimerEnabled();
        }

    }

// Auto command to change technology

    public void changetechnology(final String technolgyRequest) {
        // Local AsyncTask for the default-network run. It sleeps 30 s in the background; then,
        // only for "auto", it renames mConfig and starts it. execute() uses AsyncTask's serial
        // executor, so report tasks started later in this process wait behind the sleep.
        final class ChangeTechnology extends AsyncTask<Void, Void, String>
        {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (null != technolgyRequest && technolgyRequest.equals("auto")) {
                    SharedPreferences getDeviceMode = PreferenceManager.getDefaultSharedPreferences(mContext);
                    boolean enableCCT = getDeviceMode.getBoolean("EnabledCCT", false);
                    int PhoneNumberIndexPosition = getDeviceMode.getInt("NumberNeedtoBeSelected", 0);
                    // With call cycling on (EnabledCCT) and a comma list of numbers, the name uses
                    // the number at the stored index. Campaign "Drive", numbers "111,222" and
                    // index 1 give Drive_222_ followed by the ddMMyyyy_HH.mm stamp. In every other
                    // case the name is the campaign name, then _AUTO_, then the stamp.
                    if (enableCCT) {
                    /*
                     * seperate phonenumber from phone number list
                     */
                        if (mConfig.phoneNumber.contains(",")) {
                            StringTokenizer tokens = new StringTokenizer(mConfig.phoneNumber, ",");
                            List<String> phoneNumberArray = new ArrayList<>();
                            while (tokens.hasMoreTokens()) {

                                phoneNumberArray.add(tokens.nextToken());
                            }
                            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                            Date date = new Date();
                            String DateStamp = dateFormat.format(date);
                            mConfig.campaignName = inComingCampaignName + "_" + phoneNumberArray.get(PhoneNumberIndexPosition) + "_" + DateStamp;
                        } else {

                            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                            Date date = new Date();
                            String DateStamp = dateFormat.format(date);
                            mConfig.campaignName = inComingCampaignName +"_AUTO_"+ DateStamp;
                            }
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                        Date date = new Date();
                        String DateStamp = dateFormat.format(date);
                        mConfig.campaignName = inComingCampaignName +"_AUTO_"+ DateStamp;
                    }
                    
                    // mRunning is set here but not tested, so this path starts even after another
                    // start in the same instance. The busy checks inside startTest still apply.
                    mRunning = true;
                    startTest(mConfig);

                }
        return null;
    }
}
        new ChangeTechnology().execute();
        }

// Auto command to change technology to 2G
        
public void changetechnology2G() {

// 2G run after a 60 s wait for the network switch. If NetworkMonitor reports 2G, the campaign is
// named name_2G_stamp; otherwise it is name_2GTF_stamp, with a toast that 2G is unavailable. In
// both cases the config is rebuilt from the stored intent and started, but only while mRunning is
// false.
final class ChangeTechnology2G extends AsyncTask<Void, Void, String>
{

    @Override
    protected String doInBackground(Void... params) {
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (mNetworkMonitor.is2G()) {

            if (!mRunning) {

                mRunning = true;

                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                Date date = new Date();
                String DateStamp = dateFormat.format(date);

                try {
                    // The stored intent supplies the 2G settings, not the payload of the current
                    // message. If the stored text cannot be parsed, the previous innew is reused;
                    // if there never was one, nothing starts.
                    innew = restoreContinuousIntent(mContext);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (innew != null) {

                    m2gConfig = restoreContinuousTest2gConfig(innew);
                    // The restore call has already rewritten inComingCampaignName from the stored
                    // intent, so the name here comes from that intent.
                    m2gConfig.campaignName = inComingCampaignName + "_2G_" + DateStamp;
                    startTest(m2gConfig);
                }
            }
        } else {

            if (!mRunning) {

                mRunning = true;

                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                Date date = new Date();
                String DateStamp = dateFormat.format(date);

                try {
                    innew = restoreContinuousIntent(mContext);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (innew != null) {

                    m2gConfig = restoreContinuousTest2gConfig(innew);
                    m2gConfig.campaignName = inComingCampaignName + "_2GTF_" + DateStamp;
                    startTest(m2gConfig);
                }
            }
            showToast("2G network is not available");
        }
        return null;
    }
}
        new ChangeTechnology2G().execute();



        }

// Auto command to change technology to 3G

public void changetechnology3G() {
        // Same flow as changetechnology2G, for 3G: wait 60 s, check is3G, choose the _3G_ or
        // _3GTF_ suffix, then rebuild from the stored intent and start while mRunning is false.
        final class ChangeTechnology3G extends AsyncTask<Void, Void, String>
        {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (mNetworkMonitor.is3G()) {
                    if (!mRunning) {
                        mRunning = true;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                        Date date = new Date();
                        String DateStamp = dateFormat.format(date);
                        try {
                            innew = restoreContinuousIntent(mContext);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if (innew != null) {

                            m3gConfig = restoreContinuousTest3gConfig(innew);
                            m3gConfig.campaignName = inComingCampaignName + "_3G_" + DateStamp;
                            startTest(m3gConfig);
                        }
                    }
                } else {
                    if (!mRunning) {

                        mRunning = true;

                        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                        Date date = new Date();
                        String DateStamp = dateFormat.format(date);

                        try {
                            innew = restoreContinuousIntent(mContext);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if (innew != null) {

                            m3gConfig = restoreContinuousTest3gConfig(innew);
                            m3gConfig.campaignName = inComingCampaignName + "_3GTF_" + DateStamp;
                            startTest(m3gConfig);
                        }
                    }


                    showToast("3G network is not available!");
                }
                return null;
            }
        }
        new ChangeTechnology3G().execute();
        }

// Auto command to change technology to 4G

public void changetechnology4G() {

// Same flow for 4G, with the _4G_ and _4GTF_ suffixes, using restoreContinuousTest4gConfig.
final class ChangeTechnology4G extends AsyncTask<Void, Void, String>
{
    @Override
    protected String doInBackground(Void... params) {
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (mNetworkMonitor.is4G()) {
            if (!mRunning) {
                mRunning = true;
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                Date date = new Date();
                String DateStamp = dateFormat.format(date);

                try {
                    innew = restoreContinuousIntent(mContext);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (innew != null) {

                    m4gConfig = restoreContinuousTest4gConfig(innew);
                    m4gConfig.campaignName = inComingCampaignName + "_4G_" + DateStamp;
                    startTest(m4gConfig);
                }
            }
        } else {
            if (!mRunning) {

                mRunning = true;
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                Date date = new Date();
                String DateStamp = dateFormat.format(date);
                try {
                    innew = restoreContinuousIntent(mContext);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (innew != null) {

                    m4gConfig = restoreContinuousTest4gConfig(innew);
                    m4gConfig.campaignName = inComingCampaignName + "_4GTF_" + DateStamp;
                    startTest(m4gConfig);
                }
            }
            showToast("4G network is not available!");
        }
        return null;
    }
}
        new ChangeTechnology4G().execute();

        }

// Auto command to check & change Next technology

private void checkNextTest() {

        // Hands the stored continuous intent back to the continuous alarm while the other-networks
        // walk still has a generation pending. All four values come from the default preferences;
        // reading them through separate handles makes no difference.
        SharedPreferences get2gCampaign = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean get2gBool = get2gCampaign.getBoolean("2gTechnologyRan", false);

        SharedPreferences get3gCampaign = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean get3gBool = get3gCampaign.getBoolean("3gTechnologyRan", false);

        SharedPreferences get4gCampaign = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean get4gBool = get4gCampaign.getBoolean("4gTechnologyRan", false);

        SharedPreferences getNT = PreferenceManager.getDefaultSharedPreferences(mContext);
        String networkTest = getNT.getString("currentNetworkTest", "null");

        // Applies only to the other-networks walk; a default-network run stores "Default" in
        // currentNetworkTest and does not continue here.
        if (networkTest.equals("OtherNetworks")) {
        /*
                     * continue with the next test
                     */
        if (!get2gBool || !get3gBool || !get4gBool) {
        try {
        innew = restoreContinuousIntent(mContext);
        } catch (URISyntaxException e) {
        e.printStackTrace();
        }
        Bundle extras = innew.getExtras();

        if (extras != null) {


        String mRequest = extras.getString("Request");

        if (mRequest != null) {
        if (mRequest.equals("ContinuousTest")) {
        // ContinuousTest is rewritten to StartContinuousTest, the branch that keeps the stored ran
        // flags. A replayed ContinuousTest would reset those flags and begin the walk again at the
        // first enabled generation.
        innew.removeExtra("Request");
        innew.putExtra("Request",
        "StartContinuousTest");
        }

        }
        // continuousAlarm comes from onCreate; the rewritten intent reaches it together with
        // mContext.
        continuousAlarm.runContinuousTest(mContext,
        innew);
        }
        }
        }
        }

    /**
     * Parses the intent URI text kept under "lastcontinuosIntent", which defaults to a single
     * space. A URISyntaxException is passed to the caller.
     */
    public Intent restoreContinuousIntent(Context context)
            throws URISyntaxException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String intentString = preferences.getString(
                "lastcontinuosIntent", " ");
        return Intent.getIntent(intentString);
        }

    /**
     * Builds a new 2G config from a stored intent's extras. Along the way it overwrites the shared
     * inComing fields it reads, including the static campaign name, and it uses nearestServerHttp
     * as the latest message left it. When the intent has no extras, the existing m2gConfig is
     * returned unchanged.
     */
    public CampaignConfig restoreContinuousTest2gConfig(Intent intent) {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {

            inComingCampaignName = bundle.getString("CampaignName");
            inComingIterations = bundle.getString("Iterations");
            // NonStopTest has no per-generation key; its text goes into the 2G field here.
            inComingNonStopTest2g = bundle.getString("NonStopTest");
            inComingDelay = bundle.getString("Delay");
            inComingPingHost2g = bundle.getString("PingHost2g");
            inComingPingPacketSize2g = bundle.getString("pingPacketSize2g");
            inComingFtpConnections2g = bundle.getString("FtpConnections2g");
            inComingFtpFilePath2g = bundle.getString("FilePath2g");
            inComingFtpFileSize2g = bundle.getString("FileSize2g");
            inComingFtpPassword2g = bundle.getString("FtpPassword2g");
            inComingFtpServer2g = bundle.getString("FtpServer2g");
            inComingSavePassword2g = bundle.getString("SavePassword2g");
            inComingFtpUser2g = bundle.getString("FtpUser2g");
            inComingFtpStopTime2g = bundle.getString("ftptimetorun2g");
            inComingUploadFileSize2g = bundle.getString("UploadFileSize2g");
            inComingCallDuration2g = bundle.getString("CallDuration2g");
            inComingPhoneNumber2g = bundle.getString("PhoneNumber2g");
            inComingSmsDuration2g = bundle.getString("SmsWaitDuration2g");
            inComingSmsPhoneNumber2g = bundle.getString("SmsPhoneNumber2g");
            inComingHttpDownloadFileSize2g = bundle.getString("HttpFileSize2g");
            inComingHttpUrl2g = bundle.getString("HttpUrl2g");
            inComingHttpUploadFileSize2g = bundle.getString("HttpUploadFileSize2g");
            inComingHttpConnections2g = bundle.getString("HttpConnections2g");
            inComingHttpStopTime2g = bundle.getString("httptimetorun2g");
            inComingStreamUrl2g = bundle.getString("streamVideoUrl2g");
            inComingStreamRes2g = bundle.getString("streamVideoRes2g");
            IsDefaultNonYoutubeSelected2g = bundle.getString("IsDefaultNonYoutubeSelected2g");


            long stopTime = 0;
            long httpStopTime = 0;
            m2gConfig = new CampaignConfig(getApplicationContext());
            m2gConfig.campaignName = inComingCampaignName;
            if (inComingDelay != null) {
                try {
                    m2gConfig.delay = Integer.parseInt(inComingDelay);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingIterations != null) {
                try {
                    m2gConfig.iterations = Integer.parseInt(inComingIterations);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingNonStopTest2g != null) {
                try {
                    m2gConfig.nonstoptest = inComingNonStopTest2g;
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingPingHost2g != null) {
                m2gConfig.pingHost = inComingPingHost2g;
            }
            if (inComingPingPacketSize2g != null) {
                m2gConfig.pingPacketSize = Integer.parseInt(inComingPingPacketSize2g);
            }
            // FTP settings again depend on a connection count. A missing server key selects the
            // nearest server with a fixed user. A named server needs a file path to be used, and a
            // single space as its name then falls back to those same defaults.
            if (inComingFtpConnections2g != null)
            {
                if (inComingFtpConnections2g != null) {
                    try {
                        m2gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                // The nearest server is read once and used by both default cases below.
                String string = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                if (inComingSavePassword2g != null) {
                    try {
                        m2gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                if (inComingFtpServer2g == null) {
                    m2gConfig.ftpServer = string;
                    m2gConfig.ftpUser = "sample_user";
                    m2gConfig.isDefaultFTPServer = true;
                    if(inComingFtpStopTime2g == null){
                        stopTime = 0;
                    }else {
                        stopTime = Long.parseLong(inComingFtpStopTime2g);
                    }
                    m2gConfig.ftpStopTime = stopTime;
                    if(m2gConfig.ftpServer.equals(DefaultServer)){
                        m2gConfig.ftpPassword = "PASSWORD_PLACEHOLDER_1";
                    }else if(m2gConfig.ftpServer.equals(SingaporeServer)
                            ||m2gConfig.ftpServer.equals(BrasilServer)
                            ||m2gConfig.ftpServer.equals(EuropeServer)
                            ||m2gConfig.ftpServer.equals(OhioServer)
                            ||m2gConfig.ftpServer.equals(Ireland)
                            ||m2gConfig.ftpServer.equals(LondonServer)
                            ||m2gConfig.ftpServer.equals(AustraliaServer)
                            ||m2gConfig.ftpServer.equals(NVirginiaServer)){
                        m2gConfig.ftpPassword = "PASSWORD_PLACEHOLDER_2";
                    }

                    if (inComingFtpFileSize2g != null && !(inComingFtpFileSize2g.equals(" "))) {
                        m2gConfig.ftpFilePath = inComingFtpFileSize2g;
                    }
                } else if (inComingFtpFilePath2g != null && inComingFtpServer2g != null) {
                    m2gConfig.ftpFilePath = inComingFtpFilePath2g;
                    m2gConfig.ftpPassword = inComingFtpPassword2g;
                    m2gConfig.ftpServer = inComingFtpServer2g;
                    m2gConfig.ftpUser = inComingFtpUser2g;
                    m2gConfig.isDefaultFTPServer = false;
                    if(inComingFtpStopTime2g == null){
                        stopTime = 0;
                    }else {
                        stopTime = Long.parseLong(inComingFtpStopTime2g);
                    }
                    m2gConfig.ftpStopTime = stopTime;
                    if (inComingFtpServer2g.equals(" ")) {
                        m2gConfig.ftpServer = string;
                        m2gConfig.ftpUser = "sample_user";
                        m2gConfig.isDefaultFTPServer = true;
                        if(m2gConfig.ftpServer.equals(DefaultServer)){
                            m2gConfig.ftpPassword = "PASSWORD_PLACEHOLDER_1";
                        }else if(m2gConfig.ftpServer.equals(SingaporeServer)
                                ||m2gConfig.ftpServer.equals(BrasilServer)
                                ||m2gConfig.ftpServer.equals(EuropeServer)
                                ||m2gConfig.ftpServer.equals(OhioServer)
                                ||m2gConfig.ftpServer.equals(Ireland)
                                ||m2gConfig.ftpServer.equals(LondonServer)
                                ||m2gConfig.ftpServer.equals(AustraliaServer)
                                ||m2gConfig.ftpServer.equals(NVirginiaServer)){
                            m2gConfig.ftpPassword = "PASSWORD_PLACEHOLDER_2";
                        }

                        if (inComingFtpFileSize2g != null && !(inComingFtpFileSize2g.equals(" "))) {
                            m2gConfig.ftpFilePath = inComingFtpFileSize2g;
                        }
                    }
                }
            }
            if (inComingUploadFileSize2g != null) {
                try {
                    if(isDouble(inComingUploadFileSize2g)){
                        double size=Double.parseDouble(inComingUploadFileSize2g);
                        // 1048576 is 1024 × 1024, so "1.5" gives 1572864 bytes. Whole numbers also
                        // pass isDouble and take this branch.
                        m2gConfig.ftpFileSize = (long) (size*1048576);
                    }else{
                        int size=Integer.parseInt(inComingUploadFileSize2g);
                        m2gConfig.ftpFileSize = (long) size * 1024* 1024;
                    }

                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            // Call settings need both a number and a duration; a bad duration still lets the
            // number be set.
            if(inComingPhoneNumber2g != null && inComingCallDuration2g != null){
                if (inComingCallDuration2g != null) {
                    try {
                        m2gConfig.callDuration = Integer.parseInt(inComingCallDuration2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                m2gConfig.phoneNumber = inComingPhoneNumber2g;
            }
            if(inComingSmsPhoneNumber2g != null && inComingSmsDuration2g != null){
                if (inComingSmsDuration2g != null) {
                    try {
                        m2gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                m2gConfig.smsPhoneNumber = inComingSmsPhoneNumber2g;
            }

            // Same HTTP rules as in onMessageReceived, with the host taken from the
            // nearestServerHttp value left by the latest message.
            if(inComingHttpUrl2g != null)
            {
                if(inComingHttpStopTime2g == null){
                    httpStopTime = 0;
                }else {
                    httpStopTime = Long.parseLong(inComingHttpStopTime2g);
                }
                m2gConfig.httpStopTime = httpStopTime;
                m2gConfig.httpServer = inComingHttpUrl2g;
                if(inComingHttpConnections2g != null) {
                    try {
                        m2gConfig.httpConnections = Integer.parseInt(inComingHttpConnections2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }else{
                    m2gConfig.httpConnections = 1;
                }
                if(inComingHttpUploadFileSize2g != null) {
                    m2gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m2gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize2g) * 1048576;
                }
            }
            else if(inComingHttpDownloadFileSize2g != null)
            {
                if(inComingHttpStopTime2g == null){
                    httpStopTime = 0;
                }else {
                    httpStopTime = Long.parseLong(inComingHttpStopTime2g);
                }
                m2gConfig.httpStopTime = httpStopTime;
                m2gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize2g;
                if(inComingHttpConnections2g != null) {
                    try {
                        m2gConfig.httpConnections = Integer.parseInt(inComingHttpConnections2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }else{
                    m2gConfig.httpConnections = 1;
                }
                if(inComingHttpUploadFileSize2g != null) {
                    m2gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m2gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize2g) * 1048576;
                }
            }
            if(inComingStreamUrl2g != null ){
                m2gConfig.streamUrl = inComingStreamUrl2g ;
                if(inComingStreamRes2g != null) {
                    m2gConfig.streamRes = inComingStreamRes2g;
                    if (IsDefaultNonYoutubeSelected2g != null && Boolean.parseBoolean(IsDefaultNonYoutubeSelected2g)){
                        String [] filename =  inComingStreamUrl2g.split("videos");
                        m2gConfig.streamUrl =  "http://" + nearestServerHttp + ":5551/videos" + filename[1];
                    }
                }
            }
            String httpWebUrl = bundle.getString("httpWebUrl2g");
            inComingWebUrl2g = httpWebUrl;
            if (httpWebUrl != null) {
                m2gConfig.webtestURL = inComingWebUrl2g;
            }

            // The default iperf server is chosen again at restore time, with a new random port, so
            // each restore can use a different port from the one the message used.
            Boolean isIperfDefaultServer2g = Boolean.valueOf(bundle.getString("IperfDefaultServer2g"));
            if (isIperfDefaultServer2g) {
                inComingIperfUrl2g = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                inComingIperfPort2g = String.valueOf(UtilsFunction.getRandomPort());



            } else {
                inComingIperfUrl2g = bundle.getString("IperfUrl2g");
                inComingIperfPort2g = bundle.getString("IperfPort2g");
            }

            inComingIperfDuration2g = bundle.getString("IperfDuration2g");
            inComingIperfBandwidth2g = bundle.getString("IperfBandwidth2g");
            inComingIperfUploadSelected2g = bundle.getString("IperfUploadSelected2g");
            inComingIperfUDPTest2g = bundle.getString("IperfIsUdp2g");
            if (inComingIperfUrl2g != null) {
                m2gConfig.iperfUrl = inComingIperfUrl2g;
                if(inComingIperfDuration2g != null)
                m2gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration2g);
                if(inComingIperfUploadSelected2g != null)
                m2gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected2g);
                if(inComingIperfUDPTest2g != null)
                m2gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest2g);
                if(inComingIperfBandwidth2g != null)
                m2gConfig.iperfBandwidth = inComingIperfBandwidth2g;
                if(inComingIperfPort2g != null)
                m2gConfig.iperfport = inComingIperfPort2g;


            }

        }
        // Returns the field itself, so the caller and m2gConfig refer to the same object.
        return m2gConfig;
    }

    /**
     * Same rebuild for 3G from the 3g keys, with the same side effects on the shared inComing
     * fields.
     */
    public CampaignConfig restoreContinuousTest3gConfig(Intent intent){
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            inComingCampaignName = bundle.getString("CampaignName");
            inComingDelay = bundle.getString("Delay");
            inComingIterations = bundle.getString("Iterations");
            inComingNonStopTest3g = bundle.getString("NonStopTest");
            inComingPingHost3g = bundle.getString("PingHost3g");
            inComingPingPacketSize3g = bundle.getString("pingPacketSize3g");
            inComingFtpConnections3g = bundle.getString("FtpConnections3g");
            inComingFtpFilePath3g = bundle.getString("FilePath3g");
            inComingFtpFileSize3g = bundle.getString("FileSize3g");
            inComingFtpPassword3g = bundle.getString("FtpPassword3g");
            inComingFtpServer3g = bundle.getString("FtpServer3g");
            inComingSavePassword3g = bundle.getString("SavePassword3g");
            inComingFtpUser3g = bundle.getString("FtpUser3g");
            inComingFtpStopTime3g = bundle.getString("ftptimetorun3g");
            inComingUploadFileSize3g = bundle.getString("UploadFileSize3g");

            inComingCallDuration3g = bundle.getString("CallDuration3g");
            inComingPhoneNumber3g = bundle.getString("PhoneNumber3g");
            inComingSmsDuration3g = bundle.getString("SmsWaitDuration3g");
            inComingSmsPhoneNumber3g = bundle.getString("SmsPhoneNumber3g");
            inComingHttpDownloadFileSize3g = bundle.getString("HttpFileSize3g");
            inComingHttpUrl3g = bundle.getString("HttpUrl3g");
            inComingHttpUploadFileSize3g = bundle.getString("HttpUploadFileSize3g");
            inComingHttpConnections3g = bundle.getString("HttpConnections3g");
            inComingHttpStopTime3g = bundle.getString("httptimetorun3g");
            inComingStreamUrl3g = bundle.getString("streamVideoUrl3g");
            inComingStreamRes3g = bundle.getString("streamVideoRes3g");
            IsDefaultNonYoutubeSelected3g = bundle.getString("IsDefaultNonYoutubeSelected3g");

            // The config is created before the iperf keys are read. Each optional value below
            // overrides its default only when present.
            m3gConfig = new CampaignConfig(getApplicationContext());
            inComingWebUrl3g = bundle.getString("httpWebUrl3g");
            Boolean isDefaultIperfServer = Boolean.valueOf(bundle.getString("IperfDefaultServer3g"));
            // default iperf server: the nearest server on a random port
            if(isDefaultIperfServer){
                inComingIperfUrl3g = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                inComingIperfPort3g = String.valueOf(UtilsFunction.getRandomPort());
            }else {
                inComingIperfUrl3g = bundle.getString("IperfUrl3g");
                inComingIperfPort3g = bundle.getString("IperfPort3g");
            }
            inComingIperfDuration3g = bundle.getString("IperfDuration3g");
            inComingIperfBandwidth3g = bundle.getString("IperfBandwidth3g");
            inComingIperfUploadSelected3g = bundle.getString("IperfUploadSelected3g");
            inComingIperfUDPTest3g =bundle.getString("IperfIsUdp3g");


            m3gConfig.campaignName = inComingCampaignName;

            if (inComingDelay != null) {
                try {
                    m3gConfig.delay = Integer.parseInt(inComingDelay);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingIterations != null) {
                try {
                    m3gConfig.iterations = Integer.parseInt(inComingIterations);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingNonStopTest3g != null) {
                try {
                    m3gConfig.nonstoptest = inComingNonStopTest3g;
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }


            if (inComingPingHost3g != null) {
                m3gConfig.pingHost = inComingPingHost3g;
            }
            if (inComingPingPacketSize3g != null) {
                m3gConfig.pingPacketSize = Integer.parseInt(inComingPingPacketSize3g);
            }

            if (inComingFtpConnections3g != null) {
                if (inComingFtpConnections3g != null) {
                    try {
                        m3gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                if (inComingSavePassword3g != null) {
                    try {
                        m3gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }

                // Missing server key: the nearest server, a fixed user and a password chosen by
                // address. FileSize becomes the path when it is not a single space.
                if (inComingFtpServer3g == null) {
                    String defaultServer = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                    m3gConfig.ftpServer = defaultServer;
                    m3gConfig.ftpUser = "sample_login";
                    m3gConfig.isDefaultFTPServer = true;
                    m3gConfig.ftpStopTime = inComingFtpStopTime3g == null ? 0 : Long.parseLong(inComingFtpStopTime3g);
                    if (m3gConfig.ftpServer.equals(DefaultServer)) {
                        m3gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
                    } else if (m3gConfig.ftpServer.equals(SingaporeServer) || m3gConfig.ftpServer.equals(BrasilServer)
                            || m3gConfig.ftpServer.equals(EuropeServer) || m3gConfig.ftpServer.equals(OhioServer) ||
                            m3gConfig.ftpServer.equals(Ireland) || m3gConfig.ftpServer.equals(LondonServer) || m3gConfig.ftpServer.equals(AustraliaServer) ||
                            m3gConfig.ftpServer.equals(NVirginiaServer)) {
                        m3gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER_2";
                    }
                    if (inComingFtpFileSize3g != null) {
                        if(!inComingFtpFileSize3g.equals(" ")){
                            m3gConfig.ftpFilePath =  inComingFtpFileSize3g;
                        }
                    }
                } else {
                    if (inComingFtpFilePath3g != null && inComingFtpServer3g != null) {
                        m3gConfig.ftpFilePath = inComingFtpFilePath3g;
                        m3gConfig.ftpPassword = inComingFtpPassword3g;
                        m3gConfig.ftpServer = inComingFtpServer3g;
                        m3gConfig.ftpUser = inComingFtpUser3g;
                        m3gConfig.isDefaultFTPServer = false;
                        m3gConfig.ftpStopTime = inComingFtpStopTime3g == null ? 0 : Long.parseLong(inComingFtpStopTime3g);
                        // a blank server name falls back to the nearest default server
                        if(inComingFtpServer3g.equals(" ")){
                            String defaultServer = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                            m3gConfig.ftpServer = defaultServer;
                            m3gConfig.ftpUser = "sample_login";
                            m3gConfig.isDefaultFTPServer = true;
                            if (m3gConfig.ftpServer.equals(DefaultServer)) {
                                m3gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
                            } else if (m3gConfig.ftpServer.equals(SingaporeServer) || m3gConfig.ftpServer.equals(BrasilServer)
                                    || m3gConfig.ftpServer.equals(EuropeServer) || m3gConfig.ftpServer.equals(OhioServer) ||
                                    m3gConfig.ftpServer.equals(Ireland) || m3gConfig.ftpServer.equals(LondonServer) || m3gConfig.ftpServer.equals(AustraliaServer) ||
                                    m3gConfig.ftpServer.equals(NVirginiaServer)) {
                                m3gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER_2";
                            }
                            if (inComingFtpFileSize3g != null) {
                                if(!inComingFtpFileSize3g.equals(" ")){
                                    m3gConfig.ftpFilePath =  inComingFtpFileSize3g;
                                }
                            }
                        }
                    }
                }
            }

            if (inComingUploadFileSize3g != null) {
                try {
                    if (isDouble(inComingUploadFileSize3g)) {
                        double ftpFileSize = Double.parseDouble(inComingUploadFileSize3g);
                        m3gConfig.ftpFileSize = (long) (ftpFileSize * 1048576);
                    } else {
                        // Integer path: "2" gives 2 * 1048576 = 2097152. The product is computed
                        // in long, so values above 2047 do not overflow.
                        int ftpFileSize = Integer.parseInt(inComingUploadFileSize3g);
                        m3gConfig.ftpFileSize = (long) ftpFileSize * 1048576;
                    }
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingPhoneNumber3g != null && inComingCallDuration3g != null) {
                if (inComingCallDuration3g != null) {
                    try {
                        m3gConfig.callDuration = Integer.parseInt(inComingCallDuration3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                m3gConfig.phoneNumber = inComingPhoneNumber3g;
            }

            if (inComingSmsPhoneNumber3g != null && inComingSmsDuration3g != null) {
                if (inComingSmsDuration3g != null) {
                    try {
                        m3gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                m3gConfig.smsPhoneNumber = inComingSmsPhoneNumber3g;
            }

            if (inComingHttpUrl3g != null) {
                m3gConfig.httpServer = inComingHttpUrl3g;
                m3gConfig.httpStopTime = inComingHttpStopTime3g == null ? 0 : Long.parseLong(inComingHttpStopTime3g);
                if (inComingHttpConnections3g != null) {
                    try {
                        m3gConfig.httpConnections = Integer.parseInt(inComingHttpConnections3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                } else {
                    m3gConfig.httpConnections = 1;
                }

                if (inComingHttpUploadFileSize3g != null) {
                    m3gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m3gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize3g) * 1048576;

                }

            }else if (inComingHttpDownloadFileSize3g != null) {
                m3gConfig.httpStopTime = inComingHttpStopTime3g == null ? 0 : Long.parseLong(inComingHttpStopTime3g);

                m3gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize3g;
                if (inComingHttpConnections3g != null) {
                    try {
                        m3gConfig.httpConnections = Integer.parseInt(inComingHttpConnections3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                } else {
                    m3gConfig.httpConnections = 1;
                }

                if (inComingHttpUploadFileSize3g != null) {
                    m3gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m3gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize3g) * 1048576;
                }
            }

            // The stream URL is moved to the nearest server only when a resolution is present and
            // the flag reads "true".
            if (inComingStreamUrl3g != null) {
                m3gConfig.streamUrl = inComingStreamUrl3g;

                if (inComingStreamRes3g != null) {
                    m3gConfig.streamRes = inComingStreamRes3g;
                    if (IsDefaultNonYoutubeSelected3g != null) {
                        if(Boolean.parseBoolean(IsDefaultNonYoutubeSelected3g)) {
                            // point the default non-YouTube video at the nearest server
                            String[] servernameVal = inComingStreamUrl3g.split("videos");
                            m3gConfig.streamUrl = "http://"+nearestServerHttp+":5551/videos" + servernameVal[1];
                        }
                    }
                }
            }


            if (inComingWebUrl3g != null) {
                m3gConfig.webtestURL = inComingWebUrl3g;
            }

            if (inComingIperfUrl3g != null) {
                m3gConfig.iperfUrl = inComingIperfUrl3g;
                if (inComingIperfDuration3g != null) {
                    m3gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration3g);
                }
                if (inComingIperfUploadSelected3g != null) {
                    m3gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected3g);
                }
                if (inComingIperfUDPTest3g != null) {
                    m3gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest3g);
                }
                if (inComingIperfBandwidth3g != null) {
                    m3gConfig.iperfBandwidth = inComingIperfBandwidth3g;
                }
                if (inComingIperfPort3g != null) {
                    m3gConfig.iperfport = inComingIperfPort3g;
                }

            }
        }
        return m3gConfig;
    }

    /**
     * Same rebuild for 4G from the 4g keys. The iperf default is decided before the config object
     * is created, and each call draws a new random port.
     */
    public CampaignConfig restoreContinuousTest4gConfig(Intent intent){


        Bundle extras = intent.getExtras();
        if(extras != null) {

            inComingCampaignName = extras.getString("CampaignName");
            inComingIterations = extras.getString("Iterations");

            inComingNonStopTest4g = extras.getString("NonStopTest");
            inComingDelay = extras.getString("Delay");

            inComingPingHost4g = extras.getString("PingHost4g");
            inComingPingPacketSize4g = extras.getString("pingPacketSize4g");

            inComingFtpConnections4g = extras.getString("FtpConnections4g");
            inComingFtpFilePath4g = extras.getString("FilePath4g");
            inComingFtpFileSize4g = extras.getString("FileSize4g");
            inComingFtpPassword4g = extras.getString("FtpPassword4g");
            inComingFtpServer4g = extras.getString("FtpServer4g");
            inComingSavePassword4g = extras.getString("SavePassword4g");
            inComingFtpUser4g = extras.getString("FtpUser4g");
            inComingFtpStopTime4g = extras.getString("ftptimetorun4g");

            inComingUploadFileSize4g = extras.getString("UploadFileSize4g");

            inComingCallDuration4g = extras.getString("CallDuration4g");
            inComingPhoneNumber4g = extras.getString("PhoneNumber4g");

            inComingSmsDuration4g = extras.getString("SmsWaitDuration4g");
            inComingSmsPhoneNumber4g = extras.getString("SmsPhoneNumber4g");


            inComingHttpDownloadFileSize4g = extras.getString("HttpFileSize4g");
            inComingHttpUrl4g = extras.getString("HttpUrl4g");
            inComingHttpUploadFileSize4g = extras.getString("HttpUploadFileSize4g");
            inComingHttpConnections4g = extras.getString("HttpConnections4g");
            inComingHttpStopTime4g = extras.getString("httptimetorun4g");

            inComingStreamUrl4g = extras.getString("streamVideoUrl4g");
            inComingStreamRes4g = extras.getString("streamVideoRes4g");
            IsDefaultNonYoutubeSelected4g = extras.getString("IsDefaultNonYoutubeSelected4g");

            inComingWebUrl4g = extras.getString("httpWebUrl4g");

            String isDefaultServerSelected = extras.getString("IperfDefaultServer4g");
            if(Boolean.valueOf(isDefaultServerSelected)){

                // Default iperf server: the stored nearest server on a random port
                inComingIperfUrl4g = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                int randomPort = UtilsFunction.getRandomPort();
                inComingIperfPort4g = String.valueOf(randomPort);

            }else {
                inComingIperfUrl4g = extras.getString("IperfUrl4g");
                inComingIperfPort4g = extras.getString("IperfPort4g");
            }


            inComingIperfDuration4g = extras.getString("IperfDuration4g");
            inComingIperfBandwidth4g = extras.getString("IperfBandwidth4g");
            inComingIperfUploadSelected4g = extras.getString("IperfUploadSelected4g");
            inComingIperfUDPTest4g = extras.getString("IperfIsUdp4g");
            m4gConfig = new CampaignConfig(getApplicationContext());

            m4gConfig.campaignName = inComingCampaignName;
            if (inComingDelay != null) {
                try {
                    m4gConfig.delay = Integer.parseInt(inComingDelay);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingIterations != null) {
                try {
                    m4gConfig.iterations = Integer.parseInt(inComingIterations);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingNonStopTest4g != null) {
                try {
                    m4gConfig.nonstoptest = inComingNonStopTest4g;
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingPingHost4g != null)
                m4gConfig.pingHost = inComingPingHost4g;
            if (inComingPingPacketSize4g != null)
                m4gConfig.pingPacketSize = Integer.parseInt( inComingPingPacketSize4g);


            if (inComingFtpConnections4g!= null) {
                if (inComingFtpConnections4g != null)
                        try {
                        m4gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                if (inComingSavePassword4g != null)
                        try {
                        m4gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                // A missing server key selects the nearest server. A named server is used only
                // together with a file path, and a single space as its name then falls back to the
                // same defaults.
                if (inComingFtpServer4g == null) {
                    // No FTP server given: use the stored nearest default server
                    String nearestServer = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                       m4gConfig.ftpServer = nearestServer;
                    m4gConfig.ftpUser = "FTP_USER_PLACEHOLDER";
                    m4gConfig.isDefaultFTPServer = true;
                    m4gConfig.ftpStopTime = inComingFtpStopTime4g == null ? 0:Long.parseLong(inComingFtpStopTime4g);
                    if (m4gConfig.ftpServer.equals(DefaultServer)) {
                            m4gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
                        } else if (m4gConfig.ftpServer.equals(SingaporeServer) ||
                                m4gConfig.ftpServer.equals(BrasilServer) ||
                                m4gConfig.ftpServer.equals(EuropeServer) ||
                                m4gConfig.ftpServer.equals(OhioServer) ||
                                m4gConfig.ftpServer.equals(Ireland) ||
                                m4gConfig.ftpServer.equals(LondonServer) ||
                                m4gConfig.ftpServer.equals(AustraliaServer) ||
                                m4gConfig.ftpServer.equals(NVirginiaServer)) {
                            m4gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER_2";
                        }

                    if (inComingFtpFileSize4g != null && !inComingFtpFileSize4g.equals(" ")) {
                            m4gConfig.ftpFilePath = inComingFtpFileSize4g;
                        }
                } else if (inComingFtpFilePath4g != null) {
                    if (inComingFtpServer4g != null) {
                            m4gConfig.ftpFilePath = inComingFtpFilePath4g;
                            m4gConfig.ftpPassword = inComingFtpPassword4g;
                            m4gConfig.ftpServer = inComingFtpServer4g;
                            m4gConfig.ftpUser = inComingFtpUser4g;
                            m4gConfig.isDefaultFTPServer = false;
                            m4gConfig.ftpStopTime = inComingFtpStopTime4g == null ? 0:Long.parseLong(inComingFtpStopTime4g);
                            // A blank server name also selects the default server
                            if (inComingFtpServer4g.equals(" ")) {
                                String nearestServer = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                                m4gConfig.ftpServer = nearestServer;
                                m4gConfig.ftpUser = "FTP_USER_PLACEHOLDER";
                                m4gConfig.isDefaultFTPServer = true;
                                if (m4gConfig.ftpServer.equals(DefaultServer)) {
                                    m4gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
                                } else if (m4gConfig.ftpServer.equals(SingaporeServer) ||
                                        m4gConfig.ftpServer.equals(BrasilServer) ||
                                        m4gConfig.ftpServer.equals(EuropeServer) ||
                                        m4gConfig.ftpServer.equals(OhioServer) ||
                                        m4gConfig.ftpServer.equals(Ireland) ||
                                        m4gConfig.ftpServer.equals(LondonServer) ||
                                        m4gConfig.ftpServer.equals(AustraliaServer) ||
                                        m4gConfig.ftpServer.equals(NVirginiaServer)) {
                                    m4gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER_2";
                                }

                                if (inComingFtpFileSize4g != null && !inComingFtpFileSize4g.equals(" ")) {
                                    m4gConfig.ftpFilePath = inComingFtpFileSize4g;
                                }
                            }

                        }

                    }

                }

            // Upload size in megabytes converted to bytes: "2" goes through the double branch and
            // gives 2097152. Parse failures keep the default.
            if (inComingUploadFileSize4g != null)
                try {
                        if (isDouble(inComingUploadFileSize4g)) {
                            double ftpFileSize = Double.parseDouble(inComingUploadFileSize4g);
                            m4gConfig.ftpFileSize = (long)(ftpFileSize*1048576);
                        } else {
                            int ftpFileSize = Integer.parseInt(inComingUploadFileSize4g);
                            // The multiplication is done in long, so values of 2048 or more
                            // do not overflow; 2048 × 1024 × 1024 gives 2147483648.
                            m4gConfig.ftpFileSize = (long) ftpFileSize * 1024 * 1024;

                        }
                    } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
                if (inComingPhoneNumber4g != null && inComingCallDuration4g != null) {
                    if (inComingCallDuration4g != null)
                        try {
                        m4gConfig.callDuration = Integer.parseInt(inComingCallDuration4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    m4gConfig.phoneNumber = inComingPhoneNumber4g;
                }


                if (inComingSmsPhoneNumber4g != null && inComingSmsDuration4g != null) {
                    if (inComingSmsDuration4g != null)
                        try {
                        m4gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    m4gConfig.smsPhoneNumber = inComingSmsPhoneNumber4g;
                }


                if (inComingHttpUrl4g != null) {
                    m4gConfig.httpStopTime = inComingHttpStopTime4g != null ? Long.parseLong(inComingHttpStopTime4g):0;
                    m4gConfig.httpServer = inComingHttpUrl4g;
                    if (inComingHttpConnections4g != null)
                        try {
                        m4gConfig.httpConnections = Integer.parseInt(inComingHttpConnections4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    else m4gConfig.httpConnections = 1;

                    if (inComingHttpUploadFileSize4g != null) {
                        m4gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/" + "upload";
                        m4gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize4g) * 1024 * 1024;
                    }
                } else if (inComingHttpDownloadFileSize4g != null) {
                    m4gConfig.httpStopTime = inComingHttpStopTime4g == null ? 0:Long.parseLong(inComingHttpStopTime4g);
                    m4gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize4g;
                    if (inComingHttpConnections4g != null) {
                        try {
                            m4gConfig.httpConnections = Integer.parseInt(inComingHttpConnections4g);
                        } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    } else m4gConfig.httpConnections = 1;

                    if (inComingHttpUploadFileSize4g != null) {
                        m4gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/" + "upload";
                        m4gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize4g) * 1024 * 1024;
                    }
                }

                if (inComingStreamUrl4g != null) {
                    m4gConfig.streamUrl = inComingStreamUrl4g;
                    if (inComingStreamRes4g != null) {
                        m4gConfig.streamRes = inComingStreamRes4g;
                        if (IsDefaultNonYoutubeSelected4g != null) {
                            if (Boolean.parseBoolean(IsDefaultNonYoutubeSelected4g)) {
                                // The piece after the first "videos" is kept; a URL without that
                                // word throws ArrayIndexOutOfBoundsException here.
                                String[] splitVideoName = inComingStreamUrl4g.split("videos");
                                String videoName = splitVideoName[1];
                                m4gConfig.streamUrl = "http://" + nearestServerHttp + ":5551/" + "videos" + videoName;
                            }
                        }

                    }
                }

                if (inComingWebUrl4g != null) {
                    m4gConfig.webtestURL = inComingWebUrl4g;
                }
                if (inComingIperfUrl4g != null) {
                    m4gConfig.iperfUrl = inComingIperfUrl4g;
                    if (inComingIperfDuration4g != null) {
                        m4gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration4g);
                    }

                    if (inComingIperfUploadSelected4g != null) {
                        m4gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected4g);
                    }

                    if (inComingIperfUDPTest4g != null) {
                        m4gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest4g);
                    }
                    if (inComingIperfBandwidth4g != null) {
                        m4gConfig.iperfBandwidth = inComingIperfBandwidth4g;
                    }

                    if (inComingIperfPort4g != null) {
                        m4gConfig.iperfport = inComingIperfPort4g;
                    }
                }
            }

        return m4gConfig;

    }

    /**
     * Starts mConfig unless something is busy. The checks run in order: a nonstop test (with its
     * own abort hint), a running survey service, then a running test service with
     * testRunningStatusnew set. A NonStopTest value of "enable" marks a nonstop run before the
     * launch.
     */
    public void startTest() {
        Log.e("CAMP123", "config.toString()");
        if (!validate()) {
            return;
        }
        isTestRunning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testRunningStatusnew", false);
        SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences SurveyPref = getSharedPreferences("SurveyTest", 0);
        boolean surveyTestRunning = SurveyPref.getBoolean("surveyTestStarted", false);
        boolean nStopTest = pref1.getBoolean("Nonstoptest", false);
        if (nStopTest) {
            String nstopAlert = "Non stop test is running,Please abort Non stop test";
            showToast(nstopAlert);
        } else if (surveyTestRunning && Utils.isSurveyServiceRunning(FcmMessageHandler.this)) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else if (Utils.isServiceRunning(FcmMessageHandler.this) && isTestRunning) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else {
            // The Nonstoptest flag is written before the launch, and the first busy check reads
            // it, so later StartTest requests are refused until something clears it, such as
            // AbortTest.
            if (inComingNonStopTest != null && inComingNonStopTest.equals("enable")) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FcmMessageHandler.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("Nonstoptest", true);
                editor.apply();
                showToast(getApplicationContext().getString(R.string.nonstop_alert));
            }
            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
            }

            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
                // Iperf runs longer than 600 seconds are refused with a toast. Otherwise
                // CheckIperfPort probes the port up to four times before the test service starts.
                if (mConfig.iperfDuration > 600){
                    showToast("Please try with less Test duration/iterations");
                }else {
                    new CheckIperfPort(mConfig, 4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                // Tests without iperf start at once. From Android 8.0 they start as a foreground
                // service, which must call startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(FcmMessageHandler.this, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

                } else {
                    startService(new Intent(FcmMessageHandler.this, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

                }

                // With no stream, web or iperf URL, the campaign list opens; otherwise the live
                // results screen opens.
                if (mConfig.streamUrl == null && mConfig.webtestURL == null && mConfig.iperfUrl == null) {
                    startActivity(new Intent(FcmMessageHandler.this, CampaignListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startActivity(new Intent(FcmMessageHandler.this, OngoingResultsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                Intent showIntent = new Intent("Start nonstop test list");
                mContext.sendBroadcast(showIntent);
            }
        }
    }

    /**
     * Same flow for a given config, used by the delayed technology tasks. A running nonstop test
     * only produces the busy toast here, and no nonstop flag is set.
     */
    public void startTest(CampaignConfig campaignConfig) {
        Log.e("CAMP123", campaignConfig.toString());
        if (!validate(campaignConfig)) {
            return;
        }
        isTestRunning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testRunningStatusnew", false);
        boolean nStopTest = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Nonstoptest", false);

        SharedPreferences SurveyPref = getSharedPreferences("SurveyTest", 0);
        boolean surveyTestRunning = SurveyPref.getBoolean("surveyTestStarted", false);

        if (nStopTest) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else if (surveyTestRunning && Utils.isSurveyServiceRunning(FcmMessageHandler.this)) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else if (Utils.isServiceRunning(FcmMessageHandler.this) && isTestRunning) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else {

            if (campaignConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                campaignConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
            }

            if (campaignConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                campaignConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
                if (campaignConfig.iperfDuration > 600){
                    showToast("Please try with less Test duration/iterations");
                }else {
                    new CheckIperfPort(campaignConfig, 4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(FcmMessageHandler.this, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", campaignConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startService(new Intent(FcmMessageHandler.this, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", campaignConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                if (campaignConfig.streamUrl == null && campaignConfig.webtestURL == null && campaignConfig.iperfUrl == null) {
                    startActivity(new Intent(FcmMessageHandler.this, CampaignListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startActivity(new Intent(FcmMessageHandler.this, OngoingResultsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                Intent showIntent = new Intent("Start nonstop test list");
                mContext.sendBroadcast(showIntent);
            }
        }
    }

    /**
     * Posts a delivery report for one event, such as StartTest, AbortRequest or OnlineTest, on
     * AsyncTask's serial executor. Nothing is sent while ConnectionDetector reports offline. The
     * report carries location, network, cell, ISP, battery and device fields under DeliveryInfo,
     * and goes to both the primary and the secondary server named in ApplicationSettings.
     */
    private void sendMessage(final String inmsg) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {

                String deviceId = getDeviceId(mContext);
                String deviceName = getDeviceName();
                long timeInMicroSeconds = System.currentTimeMillis();
                if (ConnectionDetector.getInstance(getBaseContext()).isOnline()) {
                    try {
                        // The ISP lookup is asynchronous and only updates preferences when it
                        // answers, so this report uses the ISP values stored by an earlier lookup.
                        ISPUtils.getISPAsync(new ISPUtils.ISPResponseCallback() {
                            @Override
                            public void response(String ip) {
                                addIspDetails(ip);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSONObject deliverReportJsonObject = new JSONObject();
                    JSONObject jsonObject = new JSONObject();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String latitude = pref2.getString("Latitude", null);
                    String longtitude = pref2.getString("Longitude", null);
                    String ispCountry = pref.getString("ISP_COUNTRY", "unknown");
                    String isp = pref.getString("ISP", "unknown");
                    String ispCity = pref.getString("ISP_CITY", "unknown");
                    String ispPublicIp = pref.getString("ISP_IP", "unknown");
                    String ispRegion = pref.getString("ISP_REGION", "unknown");
                    String cid, rssi = null, ltepci = null;
                    int batteryline = getBatteryPercentage(mContext);
                    String batteryStatus = getCBatteryStatus(mContext);
                    String networkTypeStr = mNetworkMonitor.getNetworkType();
                    String operatorName;
                    String mccmnc = null;
                    if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                        mccmnc = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
                    }
                    if (mNetworkMonitor.getOpName() != null) {
                        operatorName = mNetworkMonitor.getOpName();
                    } else {
                        operatorName = null;
                    }

                    String DataType = null;
                    if (mNetworkMonitor.getNetworkType() != null) {

                        DataType = mNetworkMonitor.getAdvanceDataType();
                    }
                    // A stored single space counts as no value and becomes null. JSONObject.put
                    // with a null value removes the key, so such fields are left out of the report
                    // rather than sent as null.
                    if (isp.equals(" ")) {
                        isp = null;
                    }
                    // Isp carries the device's own addresses, not the provider. With one IPv4
                    // address A and one IPv6 address B the text is "IPv4-//A", a newline, then "
                    // IPv6-//B". Both getters return an empty string when they find nothing, so
                    // "IPv4-" can appear with no address after it.
                    String ipv4address = getIpv4();
                    String ipv6address = getLocalIpV6();
                    String ispcheck = "";
                    if (ipv4address != null) {
                        ispcheck = "IPv4-" + ipv4address;
                    }
                    if (ipv6address != null) {
                        ispcheck = ispcheck + "\n IPv6-" + ipv6address;
                    }

                    if (ispRegion.equals(" ")) {
                        ispRegion = null;
                    }
                    if (ispCountry.equals(" ")) {
                        ispCountry = null;
                    }
                    if (ispCity.equals(" ")) {
                        ispCity = null;
                    }


                    if (mNetworkMonitor.getCid() != null) {
                        cid = mNetworkMonitor.getCid();
                    } else cid = null;


                    String psc;
                    if (mNetworkMonitor.getPsc() != null) {
                        psc = mNetworkMonitor.getPsc();
                    } else psc = null;


                    String lac;
                    if (mNetworkMonitor.getLac() != null) {
                        lac = mNetworkMonitor.getLac();
                    } else lac = null;

                    if (mNetworkMonitor.getRssi() != null) {
                        rssi = mNetworkMonitor.getRssi();
                    } else rssi = null;

                    String cdmaRssi;
                    if (mNetworkMonitor.getCDMARssi() != null) {
                        cdmaRssi = mNetworkMonitor.getCDMARssi();
                    } else cdmaRssi = null;

                    String cdmaEcno;
                    if (mNetworkMonitor.getCDMAEcno() != null) {
                        cdmaEcno = mNetworkMonitor.getCDMAEcno();
                    } else cdmaEcno = null;

                    String cdmasnr;
                    if (mNetworkMonitor.getCDMASnr() != null) {
                        cdmasnr = mNetworkMonitor.getCDMASnr();
                    } else cdmasnr = null;

                    String cdmacid;
                    if (mNetworkMonitor.getCDMACid() != null) {
                        cdmacid = mNetworkMonitor.getCDMACid();
                    } else cdmacid = null;

                    String rsrp;
                    if (mNetworkMonitor.getlteRsrp() != null) {
                        rsrp = mNetworkMonitor.getlteRsrp();
                    } else rsrp = null;

                    String rsrq;
                    if (mNetworkMonitor.getlteRsrq() != null) {
                        rsrq = mNetworkMonitor.getlteRsrq();
                    } else rsrq = null;

                    if (mNetworkMonitor.getltePCI() != null) {
                        ltepci = mNetworkMonitor.getltePCI();
                    } else ltepci = null;

                    String nr_rsrp;
                    if (mNetworkMonitor.getNrSsRSRP() != null) {
                        nr_rsrp = mNetworkMonitor.getNrSsRSRP();
                    } else nr_rsrp = null;

                    String nr_rsrq;
                    if (mNetworkMonitor.getNrSsRSRQ() != null) {
                        nr_rsrq = mNetworkMonitor.getNrSsRSRQ();
                    } else nr_rsrq = null;

                    String nr_sinr;
                    if (mNetworkMonitor.getNrSsSINR() != null) {
                        nr_sinr = mNetworkMonitor.getNrSsSINR();
                    } else nr_sinr = null;

                    String nr_csi_rsrp;
                    if (mNetworkMonitor.getNrCsiRSRP() != null) {
                        nr_csi_rsrp = mNetworkMonitor.getNrCsiRSRP();
                    } else nr_csi_rsrp = null;

                    String nr_rsrq_csi;
                    if (mNetworkMonitor.getNrCsiRSRQ() != null) {
                        nr_rsrq_csi = mNetworkMonitor.getNrCsiRSRQ();
                    } else nr_rsrq_csi = null;

                    String nr_sinr_csi;
                    if (mNetworkMonitor.getNrCsiSINR() != null) {
                        nr_sinr_csi = mNetworkMonitor.getNrCsiSINR();
                    } else nr_sinr_csi = null;


                    // A missing or empty location is sent as "0" rather than left out.
                    if (latitude == null || latitude.equalsIgnoreCase("")) {
                        latitude = "0";
                    }
                    if (longtitude == null || longtitude.equalsIgnoreCase("")) {
                        longtitude = "0";
                    }

                    try {
                        jsonObject.put("Latitude", latitude);
                        jsonObject.put("Longitude", longtitude);
                        jsonObject.put("NetworkType", mNetworkMonitor.getAdvanceNetworkType());
                        if (mccmnc != null) {
                            jsonObject.put("Mcc", mNetworkMonitor.getMcc());
                            jsonObject.put("Mnc", mNetworkMonitor.getMnc());
                        }

                        jsonObject.put("DataType", DataType);
                        jsonObject.put("OperatorName", operatorName);
                        // Ip carries the stored ISP organisation name from addIspDetails, while
                        // Isp above carries the local addresses.
                        jsonObject.put("Isp", ispcheck);
                        jsonObject.put("Ip", isp);
                        jsonObject.put("IspRegion", ispRegion);
                        jsonObject.put("IspCountry", ispCountry);
                        // a blank city was cleared to null above
                        if (ispCity != null && !ispCity.equals(" ")) {
                            jsonObject.put("IspCity", ispCity);
                        } else {
                            jsonObject.put("IspCity", "unknown");
                        }


                        jsonObject.put("Cid", cid);
                        jsonObject.put("Psc", psc);
                        jsonObject.put("Lac", lac);
                        jsonObject.put("Rssi", rssi);
                        jsonObject.put("CdmaRssi", cdmaRssi);
                        jsonObject.put("CdmaCellId", cdmacid);
                        jsonObject.put("EcNo", cdmaEcno);
                        jsonObject.put("CdmaSnr", cdmasnr);
                        // LTE cell values are sent only when the generation type contains "LTE",
                        // and 5G values only when the advanced network type contains "5G".
                        // Otherwise each of them is sent as "unknown".
                        if (mNetworkMonitor.getNetworkGenerationType().contains("LTE")) {
                            jsonObject.put("Pci", ltepci);
                            jsonObject.put("Rsrq", rsrq);
                            jsonObject.put("Rsrp", rsrp);
                        } else {
                            jsonObject.put("Pci", "unknown");
                            jsonObject.put("Rsrq", "unknown");
                            jsonObject.put("Rsrp", "unknown");
                        }

                        if (mNetworkMonitor.getAdvanceNetworkType().contains("5G")) {
                            jsonObject.put("ssRsrp", nr_rsrp);
                            jsonObject.put("ssRsrq", nr_rsrq);
                            jsonObject.put("ssSinr", nr_sinr);
                            jsonObject.put("csiRsrp", nr_csi_rsrp);
                            jsonObject.put("csiRsrq", nr_rsrq_csi);
                            jsonObject.put("csiSinr", nr_sinr_csi);
                        } else {
                            jsonObject.put("ssRsrp", "unknown");
                            jsonObject.put("ssRsrq", "unknown");
                            jsonObject.put("ssSinr", "unknown");
                            jsonObject.put("csiRsrp", "unknown");
                            jsonObject.put("csiRsrq", "unknown");
                            jsonObject.put("csiSinr", "unknown");
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }


                    try {
                        jsonObject.put("UserEmail", Email);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        jsonObject.put("DeviceId", deviceId);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        jsonObject.put("DeliveredTime", timeInMicroSeconds);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }


                    try {
                        jsonObject.put("Message", inmsg);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        jsonObject.put("DeviceName", deviceName);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        deliverReportJsonObject.put("DeliveryInfo", jsonObject);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // org.json keeps a reference to jsonObject inside the wrapper, so bat and
                    // batStat, added after the wrap, still appear when the outer object is
                    // serialized.
                    try {
                        jsonObject.put("bat", batteryline);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        jsonObject.put("batStat", batteryStatus);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // The same body is posted twice, once per server. HTTPUtils sends each post
                    // asynchronously, and the responses are ignored.
                    String main_serverip = ApplicationSettings.getPref("ip_address", null);
                    String secondary_serverip = ApplicationSettings.getPref("secondary_ip", null);
                    String primaryserver = "https://" + main_serverip + "/service/deliveryreports";
                    sendMessageToBothServer(primaryserver, mContext, deliverReportJsonObject.toString());
                    String secondaryserver = "https://" + secondary_serverip + "/service/deliveryreports";
                    sendMessageToBothServer(secondaryserver, mContext, deliverReportJsonObject.toString());
                }
                return "Sent message";
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(inmsg, "NOTIFICATION");
    }

    /**
     * Despite its name, it posts to the single URL it is given; callers call it once per server.
     */
    private void sendMessageToBothServer(String url, Context context, String message) {
        HTTPUtils.postUploadToServerAsync(context, url, message, new HTTPUtils.IHTTPResponseCallback() {
            @Override
            public void response(int i) {
            }
        });
    }

    /**
     * Failed-campaign report with the same layout as sendMessage, but FailedCampaignList replaces
     * Message, and the Isp and Ip fields take the stored ISP_IP and ISP preferences instead of the
     * local addresses.
     */
    private void sendFailedCampaign(String inmsg) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                {
                    String deviceId = getDeviceId(mContext);
                    String deviceName = getDeviceName();
                    long millis = System.currentTimeMillis();
                    if (ConnectionDetector.getInstance(getBaseContext()).isOnline()) {
                        try {
                            ISPUtils.getISPAsync(new ISPUtils.ISPResponseCallback() {
                                @Override
                                public void response(String s) {
                                    addIspDetails(s);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        JSONObject jsonObject = new JSONObject();
                        JSONObject idObject = new JSONObject();
                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        final SharedPreferences location_sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        String latitude = location_sharedPref.getString("Latitude", null);
                        String longitude = location_sharedPref.getString("Longitude", null);
                        String isp_country = sharedPref.getString("ISP_COUNTRY", "unknown");
                        String isp_ip = sharedPref.getString("ISP", "unknown");
                        String isp_city = sharedPref.getString("ISP_CITY", "unknown");
                        String isp_name = sharedPref.getString("ISP_IP", "unknown");
                        String isp_region = sharedPref.getString("ISP_REGION", "unknown");
                        String dataType = null;
                        String Mob = null;
                        int batPercentage = getBatteryPercentage(mContext);
                        String batStatus = getCBatteryStatus(mContext);
                        mNetworkMonitor.getAdvanceNetworkType();
                        String mmc;
                        String mnc;
                        String operName;
                        String psc = null;
                        String lac = null;
                        String pci = null;
                        String rssi = null;
                        String ecno = null;
                        String rnc = null;
                        String lteRsrq = null;
                        String lteRsrp = null;
                        String lteRssi = null;
                        String lteRssiqual = null;
                        String sstRsrp = null;
                        String sstRsrq = null;
                        String sstSinr = null;
                        String CsiRsrp = null;
                        String CsiRsrq = null;
                        String CsiSinr = null;
                        String cid = null;

                        if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                            mmc = mNetworkMonitor.getMcc();
                            mnc = mNetworkMonitor.getMnc();
                            Mob = mmc + mnc;
                        }
                        if (mNetworkMonitor.getOpName() != null) {
                            operName = mNetworkMonitor.getOpName();
                        } else operName = null;
                        if (mNetworkMonitor.getNetworkType() != null) {
                            dataType = mNetworkMonitor.getAdvanceDataType();
                        }
                        if (isp_ip.equals(" ")) isp_ip = null;
                        if (isp_name.equals(" ")) isp_name = null;
                        if (isp_region.equals(" ")) isp_region = null;
                        if (isp_country.equals(" ")) isp_country = null;
                        if (isp_city.equals(" ")) isp_city = null;

                        if (mNetworkMonitor.getCid() != null) cid = mNetworkMonitor.getCid();
                        if (mNetworkMonitor.getPsc() != null) psc = mNetworkMonitor.getPsc();
                        if (mNetworkMonitor.getLac() != null) lac = mNetworkMonitor.getLac();
                        if (mNetworkMonitor.getRssi() != null) rssi = mNetworkMonitor.getRssi();
                        if (mNetworkMonitor.getCDMARssi() != null)
                            lteRssi = mNetworkMonitor.getCDMARssi();
                        if (mNetworkMonitor.getCDMAEcno() != null) ecno = mNetworkMonitor.getCDMAEcno();
                        if (mNetworkMonitor.getCDMASnr() != null)
                            lteRssiqual = mNetworkMonitor.getCDMASnr();
                        if (mNetworkMonitor.getCDMACid() != null) rnc = mNetworkMonitor.getCDMACid();
                        if (mNetworkMonitor.getlteRsrp() != null)
                            lteRsrp = mNetworkMonitor.getlteRsrp();
                        if (mNetworkMonitor.getlteRsrq() != null)
                            lteRsrq = mNetworkMonitor.getlteRsrq();
                        if (mNetworkMonitor.getltePCI() != null) pci = mNetworkMonitor.getltePCI();

                        if (mNetworkMonitor.getNrSsRSRP() != null)
                            sstRsrp = mNetworkMonitor.getNrSsRSRP();
                        if (mNetworkMonitor.getNrSsRSRQ() != null)
                            sstRsrq = mNetworkMonitor.getNrSsRSRQ();
                        if (mNetworkMonitor.getNrSsSINR() != null)
                            sstSinr = mNetworkMonitor.getNrSsSINR();

                        if (mNetworkMonitor.getNrCsiRSRP() != null)
                            CsiRsrp = mNetworkMonitor.getNrCsiRSRP();
                        if (mNetworkMonitor.getNrCsiRSRQ() != null)
                            CsiRsrq = mNetworkMonitor.getNrCsiRSRQ();
                        if (mNetworkMonitor.getNrCsiSINR() != null)
                            CsiSinr = mNetworkMonitor.getNrCsiSINR();


                        // Empty if-branches: a present, non-empty coordinate is kept, and anything
                        // else becomes "0".
                        if (latitude != null && !latitude.equalsIgnoreCase(""))
                            ;
                        else latitude = "0";
                        if (longitude != null && !longitude.equalsIgnoreCase(""))
                            ;
                        else longitude = "0";

                        try {

                            jsonObject.put("Latitude", latitude);
                            jsonObject.put("Longitude", longitude);
                            jsonObject.put("NetworkType", mNetworkMonitor.getAdvanceNetworkType());
                            if (Mob != null) {
                                jsonObject.put("Mcc", mNetworkMonitor.getMcc());
                                jsonObject.put("Mnc", mNetworkMonitor.getMnc());
                            }
                            jsonObject.put("DataType", dataType);
                            jsonObject.put("OperatorName", operName);
                            jsonObject.put("Isp", isp_name);
                            jsonObject.put("Ip", isp_ip);
                            jsonObject.put("IspRegion", isp_region);
                            jsonObject.put("IspCountry", isp_country);
                            if (isp_city != null && !isp_city.equals(" ")) {
                                jsonObject.put("IspCity", isp_city);
                            } else
                                jsonObject.put("IspCity", "unknown");

                            jsonObject.put("Cid", cid);
                            jsonObject.put("Psc", psc);
                            jsonObject.put("Lac", lac);
                            jsonObject.put("Rssi", rssi);
                            jsonObject.put("CdmaRssi", lteRssi);
                            jsonObject.put("CdmaCellId", rnc);
                            jsonObject.put("EcNo", ecno);
                            jsonObject.put("CdmaSnr", lteRssiqual);

                            if (mNetworkMonitor.getNetworkGenerationType().contains("LTE")) {
                                jsonObject.put("Pci", pci);
                                jsonObject.put("Rsrq", lteRsrq);
                                jsonObject.put("Rsrp", lteRsrp);

                            } else {
                                jsonObject.put("Pci", "unknown");
                                jsonObject.put("Rsrq", "unknown");
                                jsonObject.put("Rsrp", "unknown");

                            }
                            if (mNetworkMonitor.getAdvanceNetworkType().contains("5G")) {
                                jsonObject.put("ssRsrp", sstRsrp);
                                jsonObject.put("ssRsrq", sstRsrq);
                                jsonObject.put("ssSinr", sstSinr);
                                jsonObject.put("csiRsrp", CsiRsrp);
                                jsonObject.put("csiRsrq", CsiRsrq);
                                jsonObject.put("csiSinr", CsiSinr);
                            } else {
                                jsonObject.put("ssRsrp", "unknown");
                                jsonObject.put("ssRsrq", "unknown");
                                jsonObject.put("ssSinr", "unknown");
                                jsonObject.put("csiRsrp", "unknown");
                                jsonObject.put("csiRsrq", "unknown");
                                jsonObject.put("csiSinr", "unknown");
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        try {
                            jsonObject.put("UserEmail", Email);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("DeviceId", deviceId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("DeliveredTime", millis);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("FailedCampaignList", inmsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("DeviceName", deviceName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // As in sendMessage, bat and batStat are added after the wrap and still
                        // appear, because the wrapper holds a reference to the same object.
                        try {
                            idObject.put("DeliveryInfo", jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("bat", batPercentage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            jsonObject.put("batStat", batStatus);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String anIn = ApplicationSettings.getPref("ip_address", null);
                        String anOut = ApplicationSettings.getPref("secondary_ip", null);

                        String DLR_INDIA_URL = "https://" + anIn + "/service/deliveryreports";
                        sendMessageToBothServer(DLR_INDIA_URL, mContext, idObject.toString());

                        String DLR_OUT = "https://" + anOut + "/service/deliveryreports";
                        sendMessageToBothServer(DLR_OUT, mContext, idObject.toString());
                    }

                }
                return "Sent message";

            }


            @Override
            protected void onPostExecute(String result) {

            }

        }.execute(inmsg, "NOTIFICATION");
    }

    /**
     * Heartbeat for ActiveAlarmOnlineTest. It works out a signal text from the cell list, starting
     * from the stored "signalStrength" preference, then posts device, cell and battery fields to
     * the active-alarm path of the url_address server.
     */
    private void sendAlarmMessage(String inmsg) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String signalStrength = PreferenceManager.getDefaultSharedPreferences(mContext).getString("signalStrength", "UNKNOWN");
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                    // Each cell in the list picks the branch, but the value always comes from the
                    // first cell of a new list, so the last matching cell type wins. A cell that
                    // is not GSM, CDMA or LTE throws, the catch logs it, and the value worked out
                    // so far is kept. A null cell list is caught the same way.
                    for (CellInfo cellInfos : telephonyManager.getAllCellInfo()) {
                        if (cellInfos instanceof CellInfoGsm) {
                            final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                            if (cellInfoList != null && cellInfoList.size() > 0) {

                                CellInfo cellInfo = cellInfoList.get(0);
                                // A GSM first cell gives its ASU level. Any other first cell goes
                                // through getWcdmaRscp, which gives an ASU for WCDMA and -1
                                // otherwise.
                                int asu = (cellInfo instanceof CellInfoGsm) ? ((CellInfoGsm) cellInfo).getCellSignalStrength().getAsuLevel() : getWcdmaRscp(cellInfo);
                                // Map the ASU reading to a dBm value
                                if (asu == 0) {
                                    signalStrength =  "-113";
                                } else if (asu == 31) {
                                    signalStrength =  "-51";
                                } else if (asu == 99) {
                                    signalStrength= "UNKNOWN";
                                } else if (asu > 0 & asu < 31) {
                                    // Linear ASU-to-dBm mapping for 1 to 30: ASU 10 gives 2 × 10 −
                                    // 113 = −93, and ASU 30 gives −53. ASU 0 and 31 are the ends
                                    // of the scale, 99 means unknown, and -1 or any other value
                                    // leaves the text unchanged.
                                    signalStrength =  String.valueOf((2 * asu - 113));
                                }

                            }

                        } else if (cellInfos instanceof CellInfoCdma) {
                            ((CellInfoCdma) cellInfos).getCellSignalStrength();
                        } else if (cellInfos instanceof CellInfoLte) {
                            final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                            if (cellInfoList != null && cellInfoList.size() > 0) {

                                CellInfo cellInfo = cellInfoList.get(0);
                                // For LTE, the first cell's RSRP from getLteRsrp is used as it is,
                                // or -1 when that first cell is not LTE.
                                signalStrength = String.valueOf(getLteRsrp(cellInfo));


                            }
                        } else {
                            throw new Exception("Unknown type of cell signal!");
                        }
                    }
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }


                int batPercentage = getBatteryPercentage(mContext);
                // Alarm heartbeats use the short status codes, while the other reports use the
                // readable labels.
                String batStatus = getBatteryStatus(mContext);
                String deviceId = getDeviceId(mContext);
                String deviceName = getDeviceName();
                String rnCid = mNetworkMonitor.getRnCid();
                String psc = mNetworkMonitor.getPsc();
                String lac = mNetworkMonitor.getLac();
                String opName = mNetworkMonitor.getOpName();
                String mcc = mNetworkMonitor.getMcc();
                String mnc = mNetworkMonitor.getMnc();
                String netWorkType = mNetworkMonitor.getNetworkGenerationType();
                String pci = mNetworkMonitor.getltePci();
                String cellId = mNetworkMonitor.getCid();
                String networkType = mNetworkMonitor.getNetworkType();

                if (ConnectionDetector.getInstance(getBaseContext()).isOnline()) {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject1 = new JSONObject();

                    try {
                        jsonObject1.put("Email", Email);
                        jsonObject1.put("Id", deviceId);
                        jsonObject1.put("Msg", inmsg);
                        jsonObject1.put("Device", deviceName);

                        jsonObject.put("CellId", cellId);
                        jsonObject.put("Sig", signalStrength);
                        jsonObject.put("rncid", rnCid);
                        jsonObject.put("psc", psc);
                        jsonObject.put("lac", lac);
                        jsonObject.put("operatorname", opName);
                        jsonObject.put("pci", pci);
                        jsonObject.put("mcc", mcc);
                        jsonObject.put("mnc", mnc);
                        jsonObject.put("networktype", netWorkType);
                        jsonObject.put("nettype", networkType);
                        jsonObject.put("Bat", batPercentage);
                        jsonObject.put("BatStat", batStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        jsonObject.put("DelInf", jsonObject1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ApplicationSettings.getPref("ip_address", null);
                    ApplicationSettings.getPref("secondary_ip", null);
                    // The post goes to url_address plus /service/activealarm, a single server,
                    // unlike the delivery reports, which go to two.
                    String baseUrl = ApplicationSettings.getPref("url_address", null);
                    String activeAlarmUrl = baseUrl + "/service/activealarm";
                    sendMessageToBothServer(activeAlarmUrl, mContext, jsonObject.toString());

                    writeToFile("Message Sent for AlarmONline FCM " + jsonObject.toString());
                }
                return "Sent message";
            }


            @Override
            protected void onPostExecute(String result) {

            }

        }.execute(inmsg, "NOTIFICATION");
    }

    /**
     * Stores ISP lookup results. The JSON is read in the order country, org, city, ip, region. A
     * missing key throws JSONException, which leaves that key and all later ones as "unknown"
     * while earlier ones keep the values already read. Empty or single-space values become
     * "unknown" before saving.
     */
    private void addIspDetails(String data) {

        String ip = "unknown";
        String region = "unknown";
        String country = "unknown";
        String city = "unknown";
        String org = "unknown";
        JSONObject jsonObject;
        try {
            String datacleared = data.replace("\n", "");
            jsonObject = new JSONObject(datacleared);

            country = (String) jsonObject.get("country");
            org = (String) jsonObject.get("org");
            city = (String) jsonObject.get("city");
            ip = (String) jsonObject.get("ip");
            region = (String) jsonObject.get("region");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (country.equals("") || country.equals(" ")) {
            country = "unknown";
        }
        if (region.equals("") || region.equals(" ")) {
            region = "unknown";
        }
        if (city.equals("") || city.equals(" ")) {
            city = "unknown";
        }
        if (ip.equals("") || ip.equals(" ")) {
            ip = "unknown";
        }
        if (org.equals("") || org.equals(" ")) {
            org = "unknown";
        }
        // Each apply writes all edits made so far, so the last apply carries every key. The saved
        // keys are ISP_COUNTRY, ISP_REGION, ISP_CITY, ISP_IP (from ip) and ISP (from org).
        editor.putString("ISP_COUNTRY", country);

        editor.apply();
        editor.putString("ISP_REGION", region);
        editor.apply();

        if (city.equals(" ")) {
            editor.putString("ISP_CITY", "unknown");
        } else {
            editor.putString("ISP_CITY", city);
        }

        editor.apply();
        editor.putString("ISP_IP", ip);
        editor.apply();
        editor.putString("ISP", org);
        editor.apply();

    }

    /**
     * Builds a readable device name. A model that already starts with the manufacturer is used
     * alone; otherwise manufacturer and model are joined. Maker "maker" with model "Z1" gives
     * "Maker Z1", and with model "maker Z1" also gives "Maker Z1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character. Null or empty input gives "", and a string that
     * already starts upper-case is returned as it is.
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
     * The device id sent in every report comes from AppDetails.getAndroidID.
     */
    private String getDeviceId(Context context) {
        AppDetails app = new AppDetails(context);
        return app.getAndroidID();
    }

    /**
     * True when mConfig contains at least one test type, with an iperf test counted only if the
     * IperfAllowed preference is true. For example, a config with only an iperf test and
     * IperfAllowed false shows the no-test toast and returns false.
     */
    private boolean validate(){
        boolean valid = false;

        for(CampaignConfig.TestType testType : CampaignConfig.TestType.values()){
            if(mConfig.hasTest(testType)){

                if(testType == CampaignConfig.TestType.IPERF_TEST
                        && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IperfAllowed",false)){
                   continue;
                }
                valid = true;
                break;
            }
        }
        if(!valid){
            showToast(getApplicationContext().getString(R.string.no_test_configured));
        }
        return valid;
    }

    /**
     * Same check for a given config; startTest(config) and startTestMulti use this form.
     */
    private boolean validate(CampaignConfig config) {
        boolean valid = false;

        for (CampaignConfig.TestType testType : CampaignConfig.TestType.values()) {
            if (config.hasTest(testType)) {

                if (testType == CampaignConfig.TestType.IPERF_TEST
                        && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IperfAllowed", false)) {
                    continue;
                }
                valid = true;
                break;
            }
        }
        if (!valid) {
            showToast(getApplicationContext().getString(R.string.no_test_configured));
        }
        return valid;
    }

    /**
     * The bound service must return a CallTestBinder; any other binder type makes this cast throw.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mBinder = (CallTestBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mBinder = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(this); // Unbind from the bound service to avoid leaks.
        // Releases the wake lock taken by onTimerEnabled. With reference counting off, one release
        // frees it however many acquires came before.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
    }

    /**
     * Appends a timestamped entry to a log file in the app's external cache directory when that
     * directory exists and is writable; otherwise the entry is dropped. IOExceptions are printed,
     * not thrown.
     */
    public void writeToFile(String data) {
        try {
            File dir = getApplicationContext().getExternalCacheDir();
            if (dir != null && dir.canWrite()) {
                File file = new File(dir, "RantcellLogs.txt");
                FileWriter fstream = new FileWriter(file, true);
                out = new BufferedWriter(fstream);
                Calendar c = Calendar.getInstance();
                int mYear, mMonth, mDay, mHour, mMinute, mSeconds, mTime;
                mDay = c.get(Calendar.DAY_OF_MONTH);
                mMonth = c.get(Calendar.MONTH);
                mYear = c.get(Calendar.YEAR);

                // Current Hour
                mHour = c.get(Calendar.HOUR);
                // Calendar.HOUR runs from 0 to 11, so 0 becomes 12 for a 12-hour clock. At
                // 13:05:09 the line reads "1:5:9 :PM", because fields are not zero-padded. The
                // month is written as Calendar.MONTH plus 1, since that field counts from 0.
                if (mHour == 0) mHour = 12;


                mMinute = c.get(Calendar.MINUTE);
                mSeconds = c.get(Calendar.SECOND);

                mTime = c.get(Calendar.AM_PM);

                try {
                    out.write("Logged at" + mDay + "/" + (mMonth + 1) + "/" + mYear + "- Time :" + mHour + ":" +
                            mMinute + ":" + mSeconds + " :" + ((mTime == 0) ? "AM" : "PM") + "\n");
                    out.write(data + "\n");
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Registers the channel whose id matches the builder used for indoor notifications; from
     * Android 8.0 a notification posted to an unregistered channel is not shown. Creating a
     * channel that already exists again only updates its name and description.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "IndoorTest";
            String name = "Indoor Test";
            String description = "Indoor Test Config Received";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Collects every non-loopback IPv4 address, each with a "//" prefix. Text containing "dummy"
     * is skipped, and any "%" suffix is cut off. Two addresses A and B give "//A//B", no addresses
     * give "", and an exception gives null.
     */
    public String getIpv4() {
        try {
            String localip = "";
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.e("4ip1--:", inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            String data = inetAddress.getHostAddress().toString();
                            if (!data.contains("dummy") && (data.contains("%"))) {
                                String[] splitted = data.split("%");
                                Log.e("4ip2--:", splitted[0]);
                                localip = localip + "//" + splitted[0];
                            } else if (!data.contains("dummy")) {
                                localip = localip + "//" + data;
                            }
                        }
                    }
                }
            }
            Log.e("Final string--:", localip);


            return localip;
        } catch (Exception ex) {
            Log.e("4IP Address", ex.toString());
            return null;
        }
    }

    /**
     * Collects non-loopback IPv6 addresses in the same "//" form, but skips any whose text has a
     * "%" zone suffix, which Java adds for scoped addresses such as link-local ones.
     */
    public String getLocalIpV6() {
        try {
            String localip = "";
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.e("6ip1--:", inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet6Address) {
                            String data = inetAddress.getHostAddress().toString();
                            if (!data.contains("dummy") && !(data.contains("%"))) {
                                localip = localip + "//" + data;
                            }
                        }
                    }
                }
            }
            Log.e("Final string 666--:", localip);

            return localip;

        } catch (Exception ex) {
            Log.e("6IP Address", ex.toString());
            return null;
        }
    }

    /**
     * Returns only the first non-loopback IPv6 address that carries a "%" zone suffix, with the
     * suffix removed, or null when there is none or an exception occurs.
     */
    public String getLocalIpV6_old() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet6Address) {
                            String data = inetAddress.getHostAddress().toString();
                            if (!data.contains("dummy") && (data.contains("%"))) {
                                String[] splitted = data.split("%");
                                Log.e("6ip3--:", splitted[0]);
                                return splitted[0];
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("6IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Probes an iperf server port before a test. The task's own mConfig field shadows the
     * service's field, so every use inside refers to the config passed in. The remaining retry
     * count is carried from one task to the next through the constructor.
     */
    class CheckIperfPort extends AsyncTask<Void, Integer, String> {
        String data;
        ProgressDialog progressDialog;
        CampaignConfig mConfig;
        int iperfchecktemp;


        public CheckIperfPort(CampaignConfig config, int ipercheckintent) {
            mConfig = config;
            iperfchecktemp = ipercheckintent;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        // Runs a short reverse iperf3 test to check that the server port answers.
        @Override
        protected String doInBackground(Void... params) {
            Process process = null;
            String CheckPort = null;
            String Final = "";

            String iperf3cmd = "";

            String command = getApplicationInfo().nativeLibraryDir + "/libiperf3.9.so";
            if (mConfig.iperfIsUDPSelected)
                iperf3cmd = "-i 1 -t 2 -R -b " + mConfig.iperfBandwidth + "m -u -p " + mConfig.iperfport;
            else
                iperf3cmd = "-i 1 -t 2 -R -p " + mConfig.iperfport;
            // For TCP with host H and port "5201" the arguments are -c H -i 1 -t 2 -R -p 5201
            // --forceflush. With UDP and bandwidth "10" they also include -b 10m -u before -p. The
            // command line is split on single spaces, so no part may contain a space.
            String runIperf = command + " -c " + mConfig.iperfUrl + " " + iperf3cmd + " --forceflush";
            String[] cmdBuilder = runIperf.split(" ");

            try {

                ProcessBuilder builder = new ProcessBuilder(cmdBuilder);
                builder.redirectErrorStream(true);
                // Error output is merged into standard output, so the markers below are found in
                // either stream.
                process = builder.start();

                InputStream in = (process != null) ? process.getInputStream() : null;
                InputStreamReader inReader = new InputStreamReader(in);
                BufferedReader bufferReader = new BufferedReader(inReader);


                String currentLine;

                while (((currentLine = bufferReader.readLine()) != null) || (process.exitValue() != 0)) {

                    // Any output line containing "Done", "sender" or "order" ends the probe as a
                    // success, and the process is destroyed at once without waiting for the run to
                    // finish.
                    if (currentLine.contains("Done") || currentLine.contains("sender")) {
                        Final = "success";

                        bufferReader.close();
                        inReader.close();
                        if (null != process) process.destroy();
                        return Final;
                    } else if (currentLine.contains("order")) {
                        Final = "success";
                        bufferReader.close();
                        inReader.close();
                        if (null != process) process.destroy();
                        return Final;

                    }
                }

                if (null != process) process.waitFor();
                bufferReader.close();
                inReader.close();
                if (null != process) process.destroy();
                // The output ended without a marker: this returns null, which onPostExecute treats
                // as neither error nor success.
                return CheckPort;

            } catch (InterruptedException e) {
                Final = "";
                // Interruption and I/O failures return "error", which leads to a retry on a new
                // random port.
                Final = "error";
                if (null != process) process.destroy();
                return Final;

            } catch (IOException e) {
                Final = "";
                Final = "error";
                if (null != process) process.destroy();
                return Final;

            } catch (Exception e) {
                // Any other exception also yields "error". The finally block destroys the process
                // on every path.
                Final = "error";
            } finally {
                if (null != process) process.destroy();
            }
            return Final;
        }

        /**
         * Runs on the main thread. "error" draws a new random port and retries until the count
         * runs out, then starts the test anyway. "success" starts it. Anything else, such as null,
         * draws a new port and shows a toast without starting.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if ("error".equals(s)) {
                mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());

                // Both startTest variants start the count at 4. Each error lowers it to 3, 2 and
                // then 1, with a new probe each time; the fourth error reaches 0 and starts the
                // test on a port that was drawn but not probed. At most four probes run.
                if (--iperfchecktemp == 0) {

                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(new Intent(mContext, CallTestService.class)
                                .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                                .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else
                        startService(new Intent(mContext, CallTestService.class)
                                .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                                .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                    if (mConfig.streamUrl == null && mConfig.webtestURL == null && mConfig.iperfUrl == null) {
                        startActivity(new Intent(mContext, CampaignListActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else {
                        startActivity(new Intent(mContext, OngoingResultsActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    String action = "Start nonstop test list";
                    Intent startNotscintent = new Intent(action);
                    // Sets the Action for the intent
                    startNotscintent.setAction(action);
                    mContext.sendBroadcast(startNotscintent);
                } else {
                    Log.e("CHECKCHECK", iperfchecktemp + " times");
                    CheckIperfPort checkiperf = new CheckIperfPort(mConfig, iperfchecktemp);
                    checkiperf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                    );
                }


            } else if ("success".equals(s)) {
                // Success launches the same way as a plain test: the test service, then the
                // campaign list or the results screen, then the start broadcast.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(new Intent(mContext, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else
                    startService(new Intent(mContext, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                if (mConfig.streamUrl == null && mConfig.webtestURL == null && mConfig.iperfUrl == null) {
                    startActivity(new Intent(mContext, CampaignListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    startActivity(new Intent(mContext, OngoingResultsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                String action = "Start nonstop test list";
                Intent startNotscintent = new Intent(action);
                // Sets the Action for the intent
                startNotscintent.setAction(action);
                mContext.sendBroadcast(startNotscintent);

            } else {
                // The toast shows the null or unexpected result text, and no test starts on this
                // path.
                mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
                Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Static task that holds the service through a WeakReference, so the 15 s sleep does not keep
     * a destroyed service reachable. After the wait it acts only if the service can still be
     * reached.
     */
    static class APTask extends AsyncTask<Object, Object, Object> {
        private final WeakReference<FcmMessageHandler> weakReference;

        public APTask(FcmMessageHandler context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            FcmMessageHandler activity = weakReference.get();
            if (activity != null) {
                activity.showToast("Turning on Airplane Mode");
                final Intent i = new Intent("gravitybox.intent.action.TOGGLE_AIRPLANE_MODE");
                i.putExtra("EXTRA_ENABLE", true);
                activity.sendBroadcast(i);
                // Schedules the second airplane toggle on the service's timer, about 30 s after
                // the first.
                activity.scheduleTechnologyChange("AirplaneToggle");
            }
            return null;
        }


    }
}
