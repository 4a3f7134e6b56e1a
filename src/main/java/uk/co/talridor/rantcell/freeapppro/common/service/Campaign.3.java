package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import com.jrummyapps.android.shell.Shell;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import uk.co.talridor.rantcell.freeapppro.common.AlarmCallContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.TestResultDto;

/**
 * HandlerThread that runs one campaign: onLooperPrepared builds a Handler on this thread's looper
 * and posts message 0, so campaign work is handled here and not on the thread that started it.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

    /**
     * Static, so a later eligibility check replaces the reference for every Campaign instance;
     * handleBeginCampaign and runTaskForTImeUsage both assign it.
     */
    static CheckEligibilityTask eligibilityTask;
    private static final Gson gson = new Gson();
    /**
     * Static and read in handleBeginCampaign: while true, the service mode broadcast is skipped
     * for any campaign that begins.
     */
    static boolean abortRequested = false;
    /**
     * Static; set to true only when the service mode screen is about to be opened, and never reset
     * in this class.
     */
    private static boolean canOpen = false;

    public String campaignId;

    public String mLastCapturedCoordinate;
    public String mobilenumber;
    public final Context mContext;
    public final CampaignConfig mConfig;
    private boolean mUploadPref;
    private long startTimeStamp, endTimeStamp;
    private long totalElaspedTime;
    private long elapsedStartTimeStamp;
    boolean isAppProEdition;
    private String mUploadUrl;
    private int mPhoneType;
    private EventLoggerThread mEventLogger;
    public final NetworkMonitor mNetworkMonitor;
    private String downloadFileSize;
    private final boolean mIndoormap;
    private boolean canSendData;
    private final List<Object> failedUploads;

    private Handler mHandler;
    private boolean isLatLongUpdated;

    public Database mDb;
    private final CallTestBinder mBinder;
    private final AlarmCallContinuousBroadcastReceiver alarmcall;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * Campaign, not to this HandlerThread.
     */
    final Handler handler = new Handler();

    /**
     * Waits 10 seconds on a background task, then broadcasts a network type change intent with
     * networkType 9. An interrupt during the wait is ignored and the broadcast still goes out.
     */
    public void changetechnology(final Context context) {
        AsyncTask task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                }
                final Intent setNetworkTypeIntent = new Intent(
                        "gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                setNetworkTypeIntent.putExtra("networkType", 9);
                context.sendBroadcast(setNetworkTypeIntent);
                return null;
            }
        };
        // The task is fire and forget; no reference is kept, so it cannot be cancelled.
        task.execute();
    }

    /**
     * Parses the argument with the default locale's NumberFormat and uses the result directly as a
     * delay in milliseconds. For example, "1,500" in an English locale gives 1500 ms. Nothing
     * converts hours.
     */
    private void runTaskForTImeUsage(String hours) {
        uk.co.talridor.rantcell.freeapppro.common.Log.e("in NextTime Usage");
        long number = 0;
        // If parsing fails, number stays 0 and the upload runs almost at once instead of being
        // skipped.
        try {
            number = NumberFormat.getInstance().parse(hours).longValue();
        } catch (ParseException e) {
        }

        // A negative value skips the scheduling entirely.
        if (number >= 0) {
            final long millisecondsToSeconds = number;
            handler.postDelayed(() -> {
                // Skipped on a 2G network, and it is not rescheduled here, so that time slot is
                // lost.
                if (!mNetworkMonitor.is2G()) {
                    uploadTestResultsOnTime();
                    eligibilityTask = new CheckEligibilityTask();
                    eligibilityTask.execute();
                }

            }, millisecondsToSeconds);

        }
    }

    /**
     * Runs the commands one after another: each command's completion callback starts the next one.
     * The list is consumed as it runs, so the caller's list is empty at the end. An empty list
     * returns at once.
     */
    private void runComamnds(final Shell.Interactive shell, final List<String> commands) {
        if (commands.size() == 0) {
            return;
        }

        try {
            // remove(0) takes the head of the list before adding it, so a callback never runs the
            // same command twice.
            shell.addCommand(
                    commands.remove(0),
                    0,
                    new Shell.OnCommandLineListener() {
                        public void onCommandResult(int commandCode, int exitCode) {
                            // Recursion happens on the callback and does not depend on exitCode,
                            // so a failing command does not stop the rest.
                            runComamnds(shell, commands);
                        }

                        public void onLine(String line) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // mHandler can only be built here, once the looper exists; before this point it is null.
        mHandler = new Handler(getLooper(), this);
        uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign: Created handler: " + mHandler);
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Sets up a new campaign: ids, phone number choice, database config, service mode screen,
     * alarms, monitors, and the first upload of the config. If the database cannot be created or
     * configured, it calls closeCampaign instead.
     */
    private void handleBeginCampaign(){
        startTimeStamp = System.currentTimeMillis();
        
        String deviceId = getDeviceId();

        eligibilityTask = new CheckEligibilityTask();
        eligibilityTask.execute();
        // The id has the form deviceId/startMillis, for example "abc/1700000000000". If there is
        // no device id, the stored "null" preference is used, falling back to "empty".
        campaignId = (deviceId == null ? ApplicationSettings.getPref("null", "empty") : deviceId) + "/" + startTimeStamp;

        elapsedStartTimeStamp = System.currentTimeMillis();

        String password = mConfig.savePassword ? mConfig.ftpPassword : null;
        String campaignName = mConfig.campaignName == null ? "UNTITLED" : mConfig.campaignName;

        boolean isCCEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("EnabledCCT", false);
        int numbertobeselected = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("NumberNeedtoBeSelected", 0);

        boolean isDDenabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("DSEnabledCCT", false);
        int selectedNumberIndx = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("DSNumberNeedtoBeSelected", 0);
        String dslist = PreferenceManager.getDefaultSharedPreferences(mContext).getString("DSlist", "");

        mDb = Database.createDatabase(mContext, mConfig.campaignName);

        if (mConfig.phoneNumber != null) {
            // Comma separated numbers with the CCT option on: numbertobeselected picks the zero
            // based entry. An index past the list throws, and it is not caught here.
            if (mConfig.phoneNumber.contains(",") && isCCEnabled) {
                StringTokenizer DualPhoneNo = new StringTokenizer(mConfig.phoneNumber, ",");
                List<String> myList = new ArrayList<String>();
                while (DualPhoneNo.hasMoreTokens()) {
                    String token = DualPhoneNo.nextToken();
                    myList.add(token);
                }
                mobilenumber = myList.get(numbertobeselected);

            } else if (isDDenabled) {
                try {
                    // DSlist holds comma separated "key-value" pairs. The LinkedHashMap keeps
                    // insertion order, so the index picks the n-th key. A duplicate key keeps its
                    // first position.
                    StringTokenizer tokenizer = new StringTokenizer(dslist, ",");

                    // A map to store key-value pairs
                    HashMap<String, String> tokenMap = new LinkedHashMap<>();

                    // Split key-value pairs and store them in the map
                    while (tokenizer.hasMoreTokens()) {
                        String pair = tokenizer.nextToken();
                        String[] keyValue = pair.split("-");
                        // A pair with no "-" throws here; the catch below then clears the DS
                        // preferences.
                        tokenMap.put(keyValue[0], keyValue[1]);
                    }

                    List<String> slotKeyList = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On API levels below N the list stays null, so the get call below throws
                        // and the fallback in the catch is used.
                        slotKeyList = tokenMap.keySet().stream().collect(Collectors.toList());
                    }

                    mobilenumber = slotKeyList.get(selectedNumberIndx);

                } catch (Exception e) {
                    // Any failure turns off the DS selection for good and falls back to the
                    // configured number.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString("DSDN", "");
                    editor.putInt("DSNumberNeedtoBeSelected", 0);
                    editor.putInt("DSTotalCount", 0);
                    editor.putBoolean("DSEnabledCCT", false);
                    editor.apply();
                    mobilenumber = mConfig.phoneNumber;
                }

            } else {
                // Without multi-number selection, the DS preferences are reset every time so a
                // stale selection cannot carry over.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putString("DSDN", "");
                editor.putInt("DSNumberNeedtoBeSelected", 0);
                editor.putInt("DSTotalCount", 0);
                editor.putBoolean("DSEnabledCCT", false);
                editor.apply();
                mobilenumber = mConfig.phoneNumber;
            }
        }

        // Continues only when the database exists and setCampaignConfig reports success; otherwise
        // the campaign is closed with db_creation_failed. The mobilenumber passed here is the one
        // chosen above and may be null if no phone number is configured.
        if (!(mDb == null || !mDb.setCampaignConfig(
                campaignName,
                startTimeStamp,
                0,
                mConfig.apn,
                mConfig.iterations,
                mConfig.delay,
                mConfig.hasPsCallTest,
                mConfig.pingHost,
                mConfig.pingPacketSize,
                mConfig.ftpServer,
                mConfig.ftpUser,
                password,
                mConfig.ftpFilePath,
                mConfig.ftpFileSize,
                mConfig.ftpConnections,
                mConfig.ftpStopTime,
                mConfig.httpServer,
                mConfig.httpUploadServer,
                mobilenumber,
                mConfig.callDuration,
                mConfig.smsPhoneNumber,
                mConfig.smsWaitDuration,

                mConfig.streamUrl,
                mConfig.streamRes,
                mConfig.httpUploadFileSize,
                mConfig.httpConnections,
                mConfig.httpStopTime,
                mConfig.isSsvModeSelected,
                mConfig.isDefaultFTPServer,

                mConfig.isSurveyTest,
                mConfig.webtestURL,
                mConfig.iperfUrl,
                mConfig.iperfDuration,
                mConfig.isUploadSelectedForIperf,
                mConfig.iperfIsUDPSelected,
                mConfig.iperfBandwidth
        ))) {
            if (mConfig.isSsvModeSelected) {
                updateDbWithSsvCellDetails();
            }
            // Must run after mDb is set up, because it writes the coordinates into the database.
            saveLatitudeAndLongitude();

            // Whether to open the service mode screen through a root broadcast
            boolean check = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false);

            // Only checks the permission; the floating window is not shown without it.
            boolean overlayPermission = Settings.canDrawOverlays(Campaign.this.mContext);
            if (overlayPermission)
                openFloatingWindow();

            if (check) {
                // The service mode screen is not opened for stream tests or indoor map campaigns.
                // On Q and later, the broadcast names the service mode package and createClick
                // follows; on older levels it is sent without a package.
                if (!abortRequested) {
                    if (!mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                        canOpen = true;
                        if (!this.mIndoormap) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Shell.SU
                                        .run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://0011 com.sec.android.RilServiceModeApp");
                                createClick();
                            } else {
                                Shell.SU
                                        .run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://0011");
                            }
                        }
                    }
                }
            }
            // Any earlier stream limit alarm is always cancelled first, so at most one is active,
            // and only when this campaign has a stream test.
            if (alarmcall != null) {
                alarmcall.CancelStreamTestLimitAlarm(mContext);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                if (alarmcall != null) {
                    // sets alarm for stopping the test running
                    alarmcall.SetStreamLimitTimeout(mContext);
                }
            }

            startNetworkMonitor();


            updateDynamicEvents();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putString("CampaignName", mConfig.campaignName);
            editor.apply();
            // The CampaignName preference is written before listeners are told about the new
            // campaign.
            mBinder.onNewCampaign(mConfig);

            mUploadPref = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("UploadPref", false);
            String Email = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);
            // The event logger starts only after continueBeginCampaign returns.
            continueBeginCampaign();
            mEventLogger = new EventLoggerThread(Campaign.this);
            mEventLogger.start();
            writeToFile("Db created with name :" + PreferenceManager.getDefaultSharedPreferences(mContext).getString("dbNameCreated", null));

            // The same condition is checked again below. canSendData and the server status are
            // read twice, and the second result decides.
            if (canSendData && ServerStatus.getInstance(mContext).isRunning()) {

                String url_address = ApplicationSettings.getPref("url_address", null);
                mUploadUrl = url_address + "/service/testresults";
                uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign.handleMessage(): At starting of campaign trying to upload campaign config" + mUploadUrl);
                mPhoneType = mNetworkMonitor.getPhoneType();
                String operatorName = mNetworkMonitor.getOpName();

                // A null operator name would throw here; the exception is not caught, because this
                // line is outside the try block.
                if (operatorName.equals(""))
                    operatorName = "UNKNOWN";

                String mcc = mNetworkMonitor.getMcc();
                if (mcc == null)
                    mcc = "UNKNOWN";
                String mnc = mNetworkMonitor.getMnc();
                if (mnc == null)
                    mnc = "UNKNOWN";

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String ip = prefs.getString("ISP_IP", "unknown");
                String publicipcountry = prefs.getString("ISP_COUNTRY", "unknown");
                String isp = prefs.getString("ISP", "unknown");

                if (canSendData && ServerStatus.getInstance(mContext).isRunning()) {
                    try {
                        TestResultDto r = new TestResultDto();

                        if (mConfig.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                            r.CallTest_Duration = mConfig.callDuration;
                            if (isAppProEdition) {
                                r.CallTest_PhoneNumber = mobilenumber;
                            } else {
                                // The free edition replaces every digit with '*', for example "+44
                                // 123" becomes "+** ***". A null number throws, and the catch
                                // below drops the whole upload.
                                r.CallTest_PhoneNumber = mobilenumber.replaceAll("[0-9]", "*");
                            }
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.SMS_TEST)) {

                            r.SmsTest_Duration = mConfig.smsWaitDuration;
                            if (isAppProEdition) {
                                r.SmsTest_PhoneNumber = mConfig.smsPhoneNumber;
                            } else {
                                r.SmsTest_PhoneNumber = mConfig.smsPhoneNumber.replaceAll("[0-9]", "*");
                            }
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                            r.StreamTest_VideoId = mConfig.streamUrl;
                            r.StreamTest_VideoDuration = 0;
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST)) {
                            r.PingTest_Host = mConfig.pingHost;
                            r.PingTest_PacketSize = mConfig.pingPacketSize;
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                            r.HttpWebTest_WebUrl = mConfig.webtestURL;
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                            r.IperfTest_Url = mConfig.iperfUrl;
                            r.IperfTest_Duration = mConfig.iperfDuration;
                            r.IperfTest_Bandwidth = mConfig.iperfBandwidth;
                            r.IperfTest_IsUdp = mConfig.iperfIsUDPSelected;
                            r.IperfTest_IsUpload = mConfig.isUploadSelectedForIperf;

                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                            // The free edition reports a region name instead of the server address
                            String ipAddress = "";
                            String mNetworkOperator = mConfig.ftpServer;
                            // Only the free edition uses the region label; any server not in the
                            // list is reported as "users server". A null ftpServer throws.
                            switch (mNetworkOperator) {
                                case "203.0.113.1":
                                    ipAddress = "Default";
                                    break;

                                case "203.0.113.2":
                                    ipAddress = "Brasil";
                                    break;

                                case "203.0.113.3":
                                    ipAddress = "Europe";
                                    break;

                                case "203.0.113.4":
                                    ipAddress = "Singapore";
                                    break;

                                case "203.0.113.5":
                                    ipAddress = "Ohio";
                                    break;

                                case "203.0.113.6":
                                    ipAddress = "Ireland";
                                    break;

                                case "203.0.113.7":
                                    ipAddress = "London";
                                    break;

                                case "203.0.113.8":
                                    ipAddress = "Australia";
                                    break;

                                case "203.0.113.9":
                                    ipAddress = "Virginia";
                                    break;

                                case "203.0.113.10":
                                    ipAddress = "India";
                                    break;

                                case "203.0.113.11":
                                    ipAddress = "Dallas";
                                    break;

                                case "203.0.113.12":
                                    ipAddress = "CA";
                                    break;

                                default:

                                    ipAddress = "users server";

                                    break;
                            }

                            if (isAppProEdition) {
                                r.SpeedTest_FtpHost = mConfig.ftpServer;
                            } else {
                                r.SpeedTest_FtpHost = ipAddress;
                            }
                            // Sizes are in bytes, with KB and MB as powers of 1024. For example,
                            // 5mb gives 5 × 1048576 = 5242880. An unlisted file name leaves
                            // downloadFileSize as it was; if it is still null, the equals call
                            // below throws.
                            switch (mConfig.ftpFilePath) {
                                case "5mb.txt":
                                    downloadFileSize = "5242880";
                                    break;
                                case "1mb.txt":
                                    downloadFileSize = "1048576";
                                    break;
                                case "10mb.txt":
                                    downloadFileSize = "10485760";
                                    break;
                                case "15mb.txt":
                                    downloadFileSize = "15728640";
                                    break;
                                case "20mb.txt":
                                    downloadFileSize = "20971520";
                                    break;
                                case "50kb.txt":
                                    downloadFileSize = "51200";
                                    break;
                                case "100kb.txt":
                                    downloadFileSize = "102400";
                                    break;
                                case "150kb.txt":
                                    downloadFileSize = "153600";
                                    break;
                                case "200kb.txt":
                                    downloadFileSize = "204800";
                                    break;
                                case "300kb.txt":
                                    downloadFileSize = "307200";
                                    break;
                                case "50mb.txt":
                                    downloadFileSize = "6553600";
                                    break;
                                case "100mb.txt":
                                    downloadFileSize = "13107200";
                                    break;
                                case "200mb.txt":
                                    downloadFileSize = "209715200";
                                    break;
                                case "1.5gb.txt":
                                    downloadFileSize = "1610612736";
                                    break;
                            }
                            // Only the exact single space string makes it read the size from the
                            // database config.
                            if (!downloadFileSize.equals(" ")) {
                                r.SpeedTest_FtpDownloadSize = downloadFileSize;
                            } else {
                                r.SpeedTest_FtpDownloadSize = String.valueOf(Database.getFtpDownloadSize(mDb.getConfigCursor()));
                            }
                            r.SpeedTest_FtpUploadSize = mConfig.ftpFileSize;
                            r.SpeedTest_FtpNrConnections = mConfig.ftpConnections;
                            r.SpeedTest_FtpStopTime = mConfig.ftpStopTime;
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                            r.SpeedTest_HttpHost = mConfig.httpServer;
                            r.SpeedTest_HttpDownloadSize = Database.getHttpDownloadSize(mDb.getConfigCursor());
                            r.SpeedTest_HttpUploadSize = mConfig.httpUploadFileSize;
                            r.SpeedTest_HttpUploadHost = mConfig.httpUploadServer;
                            r.SpeedTest_HttpConnections = mConfig.httpConnections;
                            r.SpeedTest_HttpStopTime = mConfig.httpStopTime;
                        }
                        // CampaignName is built as mcc + mnc + "_" + operator, for example
                        // "23410_UNKNOWN". The user's own name goes in UsersTestName, and a name
                        // of exactly " " is treated as untitled.
                        String usersTestName = mConfig.campaignName != null && !mConfig.campaignName.equals(" ") ? mConfig.campaignName : "UNTITLED";
                        r.DeviceId = getDeviceId();

                        r.CampaignName = mcc + mnc + "_" + operatorName;
                        r.NrOfIterations = mConfig.iterations;
                        r.DelayBetweenIterations = mConfig.delay;
                        r.StartTimeStamp = startTimeStamp;
                        r.EndTimeStamp = endTimeStamp;
                        // Both elapsed fields get the same total.
                        r.ElapsedTimeUpdates = totalElaspedTime;
                        r.TotalElapsedTime = totalElaspedTime;
                        r.CampaignId = campaignId;
                        r.Status = "EXECUTING";
                        r.UploadedTime = System.currentTimeMillis();
                        r.UsersTestName = usersTestName;
                        r.UserEmail = Email;
                        r.Locale = Locale.getDefault().toString();
                        r.DeviceName = getDeviceName();
                        r.PublicIpCountry = publicipcountry;
                        r.LocationType = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE).getString("TestType", "Unknown");
                        r.Isp = isp;
                        r.Isp_Country = publicipcountry;
                        r.Ip = ip;
                        if (isAppProEdition) {
                            r.PingTest_ResolvedIPAddress = "resolving..";
                        } else {
                            r.PingTest_ResolvedIPAddress = "Free version app's test Resolved ip";
                        }
                        r.AppVersion = getAppVersion();
                        if (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                            r.PhoneType = "CDMA";
                        } else if (mPhoneType == TelephonyManager.PHONE_TYPE_GSM || mPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                            r.PhoneType = "GSM";
                        } else {
                            r.PhoneType = "SIP";
                        }


                        // mDb is used here before the null check below.
                        if (this.mDb.getIndoorCount() > 0) {

                            SharedPreferences sharedPreferences = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
                            r.placeName = sharedPreferences.getString("placename", "unknown");
                            r.cLat = sharedPreferences.getString("latitude", "unknown");
                            r.cLong = sharedPreferences.getString("longitude", "unknown");
                            r.cFloorId = sharedPreferences.getString("floorid", "unknown");

                        }

                        r.IsSsvTest = mConfig.isSsvModeSelected;

                        if (mDb != null) {
                            String[] latlong = mDb.getLatLong();
                            r.latitude = latlong[0];
                            r.longitude = latlong[1];
                        }

                        String serializable = gson.toJson(r);

                        Log.d("mapdetails", "handleBeginCampaign: 1" + serializable);
                        // The serialized config is only queued when the device is offline or the
                        // server is down. When online, nothing in this block sends it.
                        if (!ConnectionDetector.getInstance(mContext).isOnline() || !ServerStatus.getInstance(mContext).isRunning()) {
                            failedUploads.add(serializable);
                        }


                    } catch (Exception e) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onHandleBeginCampaign(): Campaign config ", e);
                    }

                }

            }
        } else {
            closeCampaign(R.string.db_creation_failed);
        }
    }

    /**
     * Records the campaign position once per Campaign. The last GPS fix wins; the stored indoor
     * map point is used only when no GPS fix was written and indoor records exist.
     */
    private void saveLatitudeAndLongitude() {
        // This call uses mDb before the null check.
        Log.d("savelatlong", "saveLatitudeAndLongitude: " + isLatLongUpdated + "  " + mContext + "   " + mDb.getIndoorCount());
        if (mDb != null && mLastCapturedCoordinate != null && !isLatLongUpdated) {
            // Skip coordinates that carry no real position
            if (!(mLastCapturedCoordinate.contains("0/0") || mLastCapturedCoordinate.contains("0.0/0.0") || mLastCapturedCoordinate.equals("unknown/unknown"))) {
                String latitude = mLastCapturedCoordinate.split("/")[0];
                String longitude = mLastCapturedCoordinate.split("/")[1];


                mDb.setLatLong(latitude, longitude);
                isLatLongUpdated = true;
            }

        }
        // Runs only when the GPS branch did not set the flag, so an indoor point never overwrites
        // a GPS fix.
        if (mDb != null && !isLatLongUpdated && mContext != null && mDb.getIndoorCount() > 0) {

            SharedPreferences sharedPreferences = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
            String dlatitude = sharedPreferences.getString("latitude", "unknown");
            String dlongitude = sharedPreferences.getString("longitude", "unknown");
            mDb.setLatLong(dlatitude, dlongitude);
            isLatLongUpdated = true;
        }
    }

}
