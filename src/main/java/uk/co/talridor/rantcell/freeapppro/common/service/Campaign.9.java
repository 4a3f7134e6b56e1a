package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.AlarmCallContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.AlarmManagerBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.TestResultDto;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults;
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;

/**
 * Runs one test campaign on its own handler thread and receives location updates. closeCampaign
 * ends the campaign, stores its end state, uploads or queues the results, and schedules the
 * automatic upload alarm.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

    // Campaign attributes
    public static String status;
    public final Context mContext;
    public final CampaignConfig mConfig;
    public final NetworkMonitor mNetworkMonitor;
    private static final Gson gson = new Gson();
    private static boolean canOpen = false;
    public String mobilenumber;
    private int mPhoneType;
    boolean isAppProEdition;
    private FinalTask FinalUploadTask;
    private FinalTaskWithoutServiceMode FinalUploadTaskWithoutServiceMode;
    private final Handler mServiceHandler;
    private final NetworkMonitor.NetworkStateListener mNetworkStateListener;
    public Database mDb;
    public String campaignId;
    private long startTimeStamp;
    private long endTimeStamp;
    private long elapsedStartTimeStamp;
    private String mUploadUrl;
    private waitThread mWaiter;
    private int mErrId;
    private boolean canSendData;
    private String downloadFileSize;
    double latitude;
    double longitude;
    JSONObject lbs_object;
    final Handler handler = new Handler();

    /**
     * Holds payloads that were not sent. Entries are added on a non-200 response, when offline, or
     * when building the payload fails.
     */
    private final List<Object> failedUploads;
    private final AlarmCallContinuousBroadcastReceiver alarmcall;

    /**
     * Finishes the campaign: fills in the indoor coordinates, sets the campaign status, uploads the
     * results when possible and schedules the automatic upload alarm.
     */
    private void closeCampaign(final int errResId) {
        Log.d("closeCampaign", "closcampaign entered");
        try {
            // Waits 2 s before telling listeners the test has completed, and only then starts the
            // cleanup.
            Thread.sleep(2000);
            Intent inte = new Intent("activeteststatus");
            inte.putExtra("TS", "completed");
            mContext.sendBroadcast(inte);
        } catch (Exception e) {

        }
        // Resets the preference with the key "true" to false.
        ApplicationSettings.putPref(
                "true", false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String presentLocation = sp.getString("dbNameCreated", null);
        // canOpen is static, so clearing it here affects every Campaign instance.
        canOpen = false;

        // Service mode is closed before the iperf follow-up and any database update.
        closeServiceMode();
        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
            httpconnection();
        }
        if (mDb != null) {
            // The -1 test is already covered by "> 0". Only a positive indoor count updates the
            // database.
            if (mDb.getIndoorCount() > 0 && mDb.getIndoorCount() != -1) {

                SharedPreferences sp1 = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);

                // The database named in dbNameCreated is opened directly. A null name makes
                // openOrCreateDatabase throw, and nothing outside the try block catches it.
                SQLiteDatabase database = mContext.openOrCreateDatabase(presentLocation, Context.MODE_PRIVATE, null);
                ContentValues contentValues = new ContentValues();
                String lastClickedLat = sp1.getString("lastClickedLat", "no data");
                String lastClickedLong = sp1.getString("lastClickedLong", "no data");
                // Rows still holding the "unknown/unknown" placeholder get the last clicked map
                // point. If no point was saved, they get "no data/no data".
                contentValues.put("coordinate", lastClickedLat+"/"+lastClickedLong);
                database.update("campaign_events", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.update("campaign_events_failed", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.update("stream_campaign_events", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.update("stream_campaign_events_failed", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});

                // The row tables also take separate LATITUDE and LONGITUDE columns. contentValues
                // keeps the coordinate value set above, so all three columns change together.
                contentValues.put("LATITUDE", lastClickedLat);
                contentValues.put("LONGITUDE", lastClickedLong);
                database.update("campaign_events_row", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.update("campaign_events_row_failed", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.close();
            }
        }
        if (Settings.canDrawOverlays(mContext)) {
            closeFloatingWindow();
        }

        try {
            // The end time is taken here, after the indoor fix-up, and that same value is stored
            // and uploaded.
            endTimeStamp = System.currentTimeMillis();
            if (mDb != null) {
                mDb.setCampaignEndTime(endTimeStamp);
            }
            saveLatitudeAndLongitude();

            if (alarmcall != null) {
                alarmcall.CancelStreamTestLimitAlarm(mContext);
            }


            // A missing url_address gives the literal prefix "null" in the upload URL.
            mUploadUrl = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
            String mOperator = mNetworkMonitor.getOpName();
            // An empty operator name is sent as UNKNOWN. A null operator name would throw and skip
            // straight to the outer catch.
            if (mOperator.equals("")) {
                mOperator = "UNKNOWN";
            }
            String mCountryCode = mNetworkMonitor.getMcc();
            if (mCountryCode == null) {
                mCountryCode = "UNKNOWN";
            }
            String mMobileNetworkCode = mNetworkMonitor.getMnc();
            if (mMobileNetworkCode == null) {
                mMobileNetworkCode = "UNKNOWN";
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String userEmail = prefs.getString("Email", null);

            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mContext);
            String ispCountry = sh.getString("ISP_COUNTRY", "unknown");
            String ispIp = sh.getString("ISP_IP", "unknown");
            String isp = sh.getString("ISP", "unknown");

            boolean CCEnabled = sh.getBoolean("DSEnabledCCT", false);

            // With the continuous-call option on, a None, EDGE or GPRS network takes this branch
            // instead of the upload paths below. No result upload or final task is started from
            // here.
            if (CCEnabled && (mNetworkMonitor.getAdvanceDataType().equals("None") ||

                    mNetworkMonitor.getAdvanceDataType().equals("EDGE") ||
                    (mNetworkMonitor.getAdvanceDataType().equals("GPRS"))
            )) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("EDGE entered---------");
                if (mDb != null) {
                    SharedPreferences sh1 = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor myEdit = sh1.edit();
                    myEdit.putBoolean("testRunningStatusnew", false);
                    myEdit.apply();
                    if (sh1.getBoolean("isSsvEnabled", false)) {
                        myEdit.putBoolean("isSsvEnabled", false);
                    }
                    myEdit.apply();
                    // An abort here is recorded as ABORTED, unlike the ABORTED_UPLOAD_FAILED used
                    // on the other paths.
                    mDb.setCampaignStatus((mErrId == R.string.campaign_aborted) ? Database.TestStatus.ABORTED :
                            Database.TestStatus.COMPLETED);
                    if (mErrId == R.string.campaign_aborted) {
                        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("showServerAbortToast", false);
                    }
                }
                boolean CCEnabl = sh.getBoolean("DSEnabledCCT", false);
                String name = sh.getString("DSlist", "");
                int totalCountNeedtoBeSelected = sh.getInt("DSTotalCount", 0);
                if (CCEnabl) {

                    if (totalCountNeedtoBeSelected > 0) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.i("INVOKED----------------");
                        if (CCEnabled) {
                            // DSlist is a comma-separated list of "key-value" entries. For
                            // example, "a-1,b-2" maps a to 1 and b to 2. An entry without '-'
                            // makes parts[1] throw, and the outer catch ends this step.
                            StringTokenizer tokenizer = new StringTokenizer(sh.getString("DSlist", ""), ",");
                            // LinkedHashMap keeps the order in which the entries were listed, so
                            // index-based selection below follows the stored list order. A
                            // duplicate key keeps its first position but takes the later value.
                            HashMap<String, String> totalCCList = new LinkedHashMap<>();
                            while (tokenizer.hasMoreTokens()) {
                                String member = tokenizer.nextToken();
                                String[] parts = member.split("-");
                                totalCCList.put(parts[0], parts[1]);
                            }
                            // result stays null below API level N, so result.size() further down
                            // throws there.
                            List<String> result = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                result = totalCCList.keySet().stream().collect(Collectors.toList());
                            }
                            // DSNumberNeedtoBeSelected is the index of the entry used last. It is
                            // advanced by one here for the next run.
                            int neededCCCount = sh.getInt("DSNumberNeedtoBeSelected", 0);
                            neededCCCount = neededCCCount + 1;
                            // DSTotalCount counts the runs still to go. For example, 3 becomes 2
                            // here and a further run is scheduled. A count of 1 becomes 0, and the
                            // else branch clears the state.
                            totalCountNeedtoBeSelected = totalCountNeedtoBeSelected - 1;
                            if (totalCountNeedtoBeSelected > 0) {
                                SharedPreferences.Editor edit = sh.edit();
                                // Start again from the first number once the end of the list is reached
                                if (neededCCCount == result.size()) {
                                    neededCCCount = 0;
                                }
                                edit.putInt("DSNumberNeedtoBeSelected", neededCCCount);
                                edit.putInt("DSTotalCount", totalCountNeedtoBeSelected);
                                // DSDN holds the value paired with the selected key. The key
                                // itself becomes the phone number for the next run.
                                edit.putString("DSDN", totalCCList.get(result.get(neededCCCount)));
                                edit.apply();
                                uk.co.talridor.rantcell.freeapppro.common.Log.e("IN-------" + neededCCCount + "." + totalCountNeedtoBeSelected
                                        + totalCCList.get(result.get(neededCCCount)));
                                mConfig.phoneNumber = result.get(neededCCCount);
                                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HH.mm");
                                String currentDateandTime = sdf.format(new Date());
                                // The next campaign name is the stored DScn prefix, then the key,
                                // then a local time stamp. For example, "X_k_05032024_14.30".
                                mConfig.campaignName = sh.getString("DScn", "") + "_" + result.get(neededCCCount) + "_" + currentDateandTime;
                                // The next run starts 15 s later on the looper of the field
                                // handler, after this campaign has finished closing.
                                new Handler(handler.getLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonFunctions commonFunctions = new CommonFunctions();
                                        commonFunctions.startTestNonStopTest(mContext, mConfig);
                                    }
                                }, 15000);
                            } else {
                                // No runs remain, so all continuous-call state is reset and the
                                // option is turned off.
                                SharedPreferences.Editor edit = sh.edit();
                                edit.putBoolean("DSEnabledCCT", false);
                                edit.putString("DSDN", "");
                                edit.putInt("DSNumberNeedtoBeSelected", 0);
                                edit.putInt("DSTotalCount", 0);
                                edit.apply();
                            }
                        }
                    } else {
                        // A total count of 0 or less means nothing is pending. The same reset runs
                        // so that later campaigns take the normal upload path.
                        SharedPreferences.Editor edit = sh.edit();
                        edit.putBoolean("DSEnabledCCT", false);
                        edit.putString("DSDN", "");
                        edit.putInt("DSNumberNeedtoBeSelected", 0);
                        edit.putInt("DSTotalCount", 0);
                        edit.apply();
                    }
                }

            } else {

                int rsrpcheck = 0;

                try {
                    // Any parse failure leaves rsrpcheck at 0. That counts as a strong signal in
                    // every "<= -106" test below.
                    rsrpcheck = Integer.parseInt(mNetworkMonitor.getlteRsrp());
                } catch (Exception e) {

                }

                SharedPreferences sharedPreferences = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);

                // Snapshot survey runs take priority over every other check. They only set the
                // status and start the waiter, and never upload from here.
                if (sharedPreferences.getBoolean("SnapshotPref", false) && sharedPreferences.getBoolean("surveytestRunningStatus", false)) {
                    SharedPreferences sh2 = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor myEdit = sh2.edit();
                    myEdit.putBoolean("testRunningStatusnew", false);
                    myEdit.apply();
                    if (sh2.getBoolean("isSsvEnabled", false)) {
                        myEdit.putBoolean("isSsvEnabled", false);
                    }
                    myEdit.apply();
                    // An abort here is recorded as ABORTED_UPLOAD_FAILED rather than ABORTED,
                    // because no upload is attempted on this path.
                    mDb.setCampaignStatus((errResId == R.string.campaign_aborted) ? Database.TestStatus.ABORTED_UPLOAD_FAILED :
                            Database.TestStatus.COMPLETED);
                    // The toast check reads mErrId, while the status above reads errResId. The two
                    // can differ.
                    if (mErrId == R.string.campaign_aborted) {
                        boolean isToastShow = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("showServerAbortToast", false);
                        if (isToastShow) {
                            showToast(mContext.getString(R.string.abort_test_received));
                        }
                    }

                    mWaiter = new waitThread();
                    mWaiter.start();

                } else if (errResId == R.string.campaign_aborted
                        || (mNetworkMonitor.getAdvanceDataType().equals("None") ||
                        mNetworkMonitor.getAdvanceDataType().equals("EDGE") ||
                        mNetworkMonitor.getAdvanceDataType().equals("GPRS") || rsrpcheck <= -106)) {

                    Log.d("ConditionCheck", "errResId: " + errResId + ", campaign_aborted: " + (errResId == R.string.campaign_aborted) +
                            ", AdvanceDataType: " + mNetworkMonitor.getAdvanceDataType() +
                            ", isNone: " + (mNetworkMonitor.getAdvanceDataType().equals("None")) +
                            ", isEDGE: " + (mNetworkMonitor.getAdvanceDataType().equals("EDGE")) +
                            ", isGPRS: " + (mNetworkMonitor.getAdvanceDataType().equals("GPRS")) +
                            ", rsrpcheck: " + rsrpcheck + ", rsrpcheck <= -106: " + (rsrpcheck <= -106));

                    SharedPreferences sh2 = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor myEdit = sh2.edit();
                    myEdit.putBoolean("testRunningStatusnew", false);
                    // apply is called twice. The second call only persists the isSsvEnabled change
                    // when it was set.
                    myEdit.apply();
                    if (sh2.getBoolean("isSsvEnabled", false)) {
                        myEdit.putBoolean("isSsvEnabled", false);
                    }
                    myEdit.apply();
                    mDb.setCampaignStatus((errResId == R.string.campaign_aborted) ? Database.TestStatus.ABORTED_UPLOAD_FAILED :
                            Database.TestStatus.COMPLETED);
                    if (mErrId == R.string.campaign_aborted) {
                        boolean isToastShow = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("showServerAbortToast", false);
                        if (isToastShow) {
                            showToast(mContext.getString(R.string.abort_test_received));
                        }
                    }

                    mWaiter = new waitThread();
                    mWaiter.start();
                } else if (errResId != R.string.campaign_aborted) {
                    // Results are built and sent only when sending is enabled and the server
                    // reports it is running. Otherwise the block further down only schedules a
                    // final task.
                    if (canSendData && ServerStatus.getInstance(mContext).isRunning()) {
                        // Stays a blank payload when the results fail before the JSON is built
                        String jsonPayload = " ";
                        try {
                            TestResultDto testResultDto = new TestResultDto();
                            // The results are fetched before hasTest is checked, so they are read
                            // from the database even when that test was not configured.
                            Database.CallTestResults callTestResult = (Database.CallTestResults) mDb
                                    .getResults(CampaignConfig.TestType.CALL_TEST);
                            if (mConfig.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                                // Digits are masked unless this is the Pro edition
                                String numbr = null;
                                // Outside the Pro edition every digit becomes '*'. For example,
                                // "+44123" is sent as "+*****".
                                if (!isAppProEdition) {
                                    numbr = mobilenumber.replaceAll("[0-9]", "*");
                                } else {
                                    numbr = mobilenumber;
                                }
                                testResultDto.CallTest_PhoneNumber = numbr;
                                testResultDto.CallTest_Duration = mConfig.callDuration;

                                testResultDto.CallTest_AvgSetupTime = callTestResult.avgSetupTime;
                                testResultDto.CallTest_MaxSetupTime = callTestResult.maxSetupTime;
                                testResultDto.CallTest_MinSetupTime = callTestResult.minSetupTime;
                                testResultDto.CallTest_Attempted = callTestResult.attempted;
                                testResultDto.CallTest_Successful = callTestResult.successful;
                                testResultDto.CallTest_Failed = callTestResult.failed;
                            }
                            Database.SmsTestResults smsTestResult = (Database.SmsTestResults) mDb
                                    .getResults(CampaignConfig.TestType.SMS_TEST);
                            if (mConfig.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                                // Digits are masked unless this is the Pro edition
                                String numb = null;
                                if (!isAppProEdition) {
                                    numb = mConfig.smsPhoneNumber.replaceAll("[0-9]", "*");
                                } else {
                                    numb = mConfig.smsPhoneNumber;
                                }
                                testResultDto.SmsTest_PhoneNumber = numb;

                                testResultDto.SmsTest_Duration = mConfig.smsWaitDuration;
                                testResultDto.SmsTest_Attempted = smsTestResult.attempted;
                                testResultDto.SmsTest_ReceivedFailed = smsTestResult.failed;
                                testResultDto.SmsTest_ReceivedSuccess = smsTestResult.successful;
                                testResultDto.SmsTest_SentSuccessful = smsTestResult.sent;
                                testResultDto.SmsTest_SentFailed = smsTestResult.sentfailed;
                            }
                            Database.StreamTestResult streamTestResult = (Database.StreamTestResult) mDb
                                    .getResults(CampaignConfig.TestType.STREAM_TEST);
                            if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                testResultDto.StreamTest_VideoId = mConfig.streamUrl;
                                testResultDto.StreamTest_VideoDuration = Database.getVideoDuration(mDb.getConfigCursor());

                                testResultDto.StreamTest_AvgLagTime = streamTestResult.streamResult.AvgLagTime;
                                testResultDto.StreamTest_AvgLoadTime = streamTestResult.streamResult.AvgLoadTime;
                                testResultDto.StreamTest_TotalStalledEvents = streamTestResult.streamResult.TotalStalledEvents;
                            }
                            if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST)) {
                                testResultDto.PingTest_ResolvedIPAddress = Database.getPingResolvedIp(mDb.getConfigCursor());
                                testResultDto.PingTest_Host = mConfig.pingHost;
                                testResultDto.PingTest_PacketSize = mConfig.pingPacketSize;
                            }
                            if (mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                                testResultDto.SpeedTest_FtpHost = mConfig.ftpServer;
                                // Download size in bytes for the known test files
                                switch (mConfig.ftpFilePath) {
                                    case "1mb.txt": {
                                        downloadFileSize = "1048576";
                                        break;
                                    }
                                    case "10mb.txt": {
                                        downloadFileSize = "10485760";
                                        break;
                                    }
                                    case "15mb.txt": {
                                        downloadFileSize = "15728640";
                                        break;
                                    }
                                    case "20mb.txt": {
                                        downloadFileSize = "20971520";
                                        break;
                                    }
                                    case "50kb.txt": {
                                        downloadFileSize = "51200";
                                        break;
                                    }
                                    case "5mb.txt": {
                                        downloadFileSize = "5242880";
                                        break;
                                    }
                                    case "100kb.txt": {
                                        downloadFileSize = "102400";
                                        break;
                                    }
                                    case "150kb.txt": {
                                        downloadFileSize = "153600";
                                        break;
                                    }
                                    case "200kb.txt": {
                                        downloadFileSize = "204800";
                                        break;
                                    }
                                    case "300kb.txt": {
                                        downloadFileSize = "307200";
                                        break;
                                    }
                                    case "50mb.txt": {
                                        downloadFileSize = "6553600";
                                        break;
                                    }
                                    case "100mb.txt": {
                                        downloadFileSize = "13107200";
                                        break;
                                    }
                                    case "200mb.txt": {
                                        downloadFileSize = "209715200";
                                        break;
                                    }
                                    case "1.5gb.txt": {
                                        downloadFileSize = "1610612736";
                                        break;
                                    }
                                }

                                // The fallback to the database size happens only when the field
                                // holds exactly " ".
                                if (this.downloadFileSize.equals(" ")) {
                                    testResultDto.SpeedTest_FtpDownloadSize = String.valueOf(Database.getFtpDownloadSize(mDb.getConfigCursor()));
                                } else {
                                    testResultDto.SpeedTest_FtpDownloadSize = this.downloadFileSize;
                                }
                                testResultDto.SpeedTest_FtpUploadSize = mConfig.ftpFileSize;
                                testResultDto.SpeedTest_FtpNrConnections = mConfig.ftpConnections;
                                testResultDto.SpeedTest_FtpStopTime = mConfig.ftpStopTime;
                            }

                            if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                                testResultDto.SpeedTest_HttpHost = mConfig.httpServer;
                                testResultDto.SpeedTest_HttpDownloadSize = Database.getHttpDownloadSize(mDb.getConfigCursor());
                                testResultDto.SpeedTest_HttpUploadSize = mConfig.httpUploadFileSize;
                                testResultDto.SpeedTest_HttpUploadHost = mConfig.httpUploadServer;
                                testResultDto.SpeedTest_HttpConnections = mConfig.httpConnections;
                            }
                            if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                                testResultDto.HttpWebTest_WebUrl = mConfig.webtestURL;
                            }
                            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                                testResultDto.IperfTest_Url = mConfig.iperfUrl;
                                testResultDto.IperfTest_Duration = mConfig.iperfDuration;
                                testResultDto.IperfTest_Bandwidth = mConfig.iperfBandwidth;
                                testResultDto.IperfTest_IsUdp = mConfig.iperfIsUDPSelected;
                                testResultDto.IperfTest_IsUpload = mConfig.isUploadSelectedForIperf;
                            }
                            testResultDto.DeviceId = getDeviceId();
                            String userCampaignName;
                            if ((mConfig.campaignName != null) && (!mConfig.campaignName.equals(" "))) {
                                userCampaignName = mConfig.campaignName;
                            } else {
                                userCampaignName = "UNTITLED";
                            }
                            testResultDto.UserEmail = userEmail;
                            // CampaignName here is built from MCC, MNC and operator, for example
                            // "23415_UNKNOWN". The user's chosen name goes into UsersTestName
                            // instead.
                            testResultDto.CampaignName = mCountryCode + mMobileNetworkCode + "_" + mOperator;
                            testResultDto.NrOfIterations = mConfig.iterations;
                            testResultDto.DelayBetweenIterations = mConfig.delay;
                            testResultDto.StartTimeStamp = startTimeStamp;
                            testResultDto.EndTimeStamp = endTimeStamp;

                            // ElapsedTimeUpdates is measured from elapsedStartTimeStamp, while
                            // TotalElapsedTime is measured from the campaign start. The two differ
                            // when the elapsed counter was reset during the run.
                            testResultDto.ElapsedTimeUpdates = endTimeStamp - elapsedStartTimeStamp;
                            testResultDto.TotalElapsedTime = endTimeStamp - startTimeStamp;

                            testResultDto.PublicIpCountry = ispCountry;
                            testResultDto.LocationType = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE).getString("TestType", "Unknown");

                            testResultDto.Isp = isp;
                            testResultDto.Isp_Country = ispCountry;
                            testResultDto.Ip = ispIp;
                            testResultDto.CampaignId = campaignId;
                            testResultDto.UsersTestName = userCampaignName;
                            testResultDto.UploadedTime = System.currentTimeMillis();
                            testResultDto.Status = (errResId != R.string.campaign_aborted)
                                    ? Database.TestStatus.COMPLETED.toString()
                                    : Database.TestStatus.ABORTED.toString();
                            testResultDto.AppVersion = getAppVersion();
                            testResultDto.Locale = Locale.getDefault().toString();
                            testResultDto.DeviceName = getDeviceName();
                            // PHONE_TYPE_NONE is reported as GSM. Any other unlisted type is
                            // reported as SIP.
                            if (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                                testResultDto.PhoneType = "CDMA";
                            } else if (mPhoneType == TelephonyManager.PHONE_TYPE_GSM || mPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                                testResultDto.PhoneType = "GSM";
                            } else {
                                testResultDto.PhoneType = "SIP";
                            }
                            if (mDb.getIndoorCount() > 0) {
                                SharedPreferences sp2 = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
                                testResultDto.placeName = sp2.getString("placename", "unknown");
                                testResultDto.cLat = sp2.getString("latitude", "unknown");
                                testResultDto.cLong = sp2.getString("longitude", "unknown");
                                testResultDto.cFloorId = sp2.getString("floorid", "unknown");
                            }
                            testResultDto.IsSsvTest = mConfig.isSsvModeSelected;

                            if (mDb != null) {
                                String[] latlong = mDb.getLatLong();
                                testResultDto.latitude = latlong[0];
                                testResultDto.longitude = latlong[1];
                            }
                            // The network listener is removed before the upload, so later network
                            // changes no longer reach this campaign.
                            mNetworkMonitor.removeListener(mNetworkStateListener);

                            writeToFile("UPLOAD :: Inside closecampagin step 2B");
                            // Only the Gson form of testResultDto is uploaded. lbs_object is built
                            // alongside it and kept in the field.
                            String data = gson.toJson(testResultDto);
                            lbs_object = new JSONObject();
                            JSONObject lbs_summary_object = new JSONObject();
                            JSONObject lbs_ping_object = new JSONObject();
                            JSONObject lbs_call_object = new JSONObject();
                            JSONObject lbs_sms_object = new JSONObject();
                            JSONObject lbs_speed_object = new JSONObject();
                            JSONObject lbs_http_object = new JSONObject();
                            JSONObject lbs_web_object = new JSONObject();
                            JSONObject lbs_stream_object = new JSONObject();
                            JSONObject lbs_iperf_object = new JSONObject();
                            JSONObject lbs_radio_object = new JSONObject();

                            lbs_summary_object.put("campaign_id", campaignId);
                            lbs_summary_object.put("usertest_name", userCampaignName);
                            lbs_summary_object.put("device_name", getDeviceName());
                            lbs_summary_object.put("operator_name", mOperator);
                            lbs_summary_object.put("start_time", startTimeStamp);
                            lbs_summary_object.put("end_time", endTimeStamp);

                            lbs_summary_object.put("status",
                                    testResultDto.Status);
                            lbs_summary_object.put("campaign_name",
                                    testResultDto.CampaignName);
                            lbs_summary_object.put("latitude",
                                    testResultDto.latitude);
                            lbs_summary_object.put("longitude",
                                    testResultDto.longitude);
                            lbs_summary_object.put("user_email",
                                    testResultDto.UserEmail);
                            lbs_summary_object.put("IsSSvTest",
                                    testResultDto.IsSsvTest);
                            lbs_summary_object.put("isSurveyTest",
                                    mConfig.isSurveyTest);
                            boolean indoor = mDb.getIndoorCount() > 0;
                            lbs_summary_object.put("indoorTest", indoor);

                            lbs_summary_object.put("cFloorId", testResultDto.cFloorId);
                            lbs_summary_object.put("cLat", testResultDto.cLat);
                            lbs_summary_object.put("cLong", testResultDto.cLong);
                            lbs_summary_object.put("placeName", testResultDto.placeName);
                            Database.PingResults pingResult = (Database.PingResults) mDb
                                    .getResults(CampaignConfig.TestType.PING_TEST);
                            if(
                                    mConfig.hasTest(CampaignConfig.TestType.PING_TEST)){
                                lbs_ping_object.put("iterations",
                                        pingResult.iterations.size());
                                lbs_ping_object.put("min", pingResult.min);
                                lbs_ping_object.put("max", pingResult.max);
                                lbs_ping_object.put("average",
                                        pingResult.avg);
                                lbs_ping_object.put(
                                        "success_iterations",
                                        pingResult.successfulIterations);
                                // Failed ping iterations are derived from the counts. For example,
                                // 10 iterations with 7 successful give 3 failed.
                                lbs_ping_object.put(
                                        "failed_iterations",
                                        pingResult.iterations.size()
                                                - pingResult.successfulIterations);
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.CALL_TEST)){
                                lbs_call_object.put("CallTest_Successful",
                                        callTestResult.successful);
                                lbs_call_object.put("CallTest_Attempted",
                                        callTestResult.attempted);
                                lbs_call_object.put("CallTest_Failed", callTestResult.failed);
                                lbs_call_object.put("CallTest_AvgSetupTime",
                                        callTestResult.avgSetupTime);
                                lbs_call_object.put("CallTest_MaxSetupTime",
                                        callTestResult.maxSetupTime);
                                lbs_call_object.put("CallTest_MinSetupTime",
                                        callTestResult.minSetupTime);
                                lbs_call_object.put(
                                        "success_iterations", callTestResult.successful);
                                lbs_call_object.put("failed_iterations",
                                        callTestResult.failed);
                                lbs_call_object.put("iterations",
                                        callTestResult.iterations.size());
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.SMS_TEST)){
                                lbs_sms_object.put("SmsTest_Attempted",
                                        smsTestResult.attempted);
                                lbs_sms_object.put("SmsTest_ReceivedFailed",
                                        smsTestResult.failed);
                                lbs_sms_object.put("SmsTest_ReceivedSuccess",
                                        smsTestResult.successful);
                                lbs_sms_object.put("SmsTest_SentSuccessful",
                                        smsTestResult.sent);
                                lbs_sms_object.put("SmsTest_SentFailed",
                                        smsTestResult.sentfailed);
                                lbs_sms_object.put(
                                        "success_iterations", smsTestResult.successful);
                                lbs_sms_object.put("failed_iterations",
                                        smsTestResult.failed);
                                lbs_sms_object.put("iterations",
                                        smsTestResult.iterations.size());
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.SPEED_TEST)){
                                Database.SpeedTestResult speedTestResult = (Database.SpeedTestResult) mDb
                                        .getResults(CampaignConfig.TestType.SPEED_TEST);
                                lbs_speed_object.put("dlResult_avg",
                                        speedTestResult.dlResult.avgBps);
                                lbs_speed_object.put("ulResult_avg",
                                        speedTestResult.ulResult.avgBps);
                                lbs_speed_object.put("dlResult_peak",
                                        speedTestResult.dlResult.peakBps);
                                lbs_speed_object.put("ulResult_peak",
                                        speedTestResult.ulResult.peakBps);
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)){
                                Database.HttpSpeedTestResult httpTestResult = (Database.HttpSpeedTestResult) mDb
                                        .getResults(CampaignConfig.TestType.HTTPSPEED_TEST);
                                lbs_http_object.put("http_dlResult_avg",
                                        httpTestResult.dlResult.avgBps);
                                lbs_http_object.put("http_dlResult_peak",
                                        httpTestResult.dlResult.peakBps);
                                lbs_http_object.put("http_ulResult_avg",
                                        httpTestResult.ulResult.avgBps);
                                lbs_http_object.put("http_ulResult_peak",
                                        httpTestResult.ulResult.peakBps);
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.WEB_TEST)){
                                Database.HttpWebResults httpWebResult = (Database.HttpWebResults) mDb
                                        .getResults(CampaignConfig.TestType.WEB_TEST);
                                lbs_web_object.put("pageLoadingTime",
                                        httpWebResult.pageLoadingTime);
                                lbs_web_object.put("responseTime",
                                        httpWebResult.responseTime);
                                lbs_web_object.put("webtestURL", mConfig.webtestURL);
                                lbs_web_object.put("success_iterations",
                                        httpWebResult.successCount);
                                // Failed web iterations are the total iterations minus the success
                                // count, as for ping.
                                lbs_web_object.put("failed_iterations",
                                        httpWebResult
                                                .getTotalIterations()
                                                .size()
                                                - httpWebResult.successCount);
                                lbs_web_object.put("iterations",
                                        httpWebResult.getTotalIterations()
                                                .size());
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.STREAM_TEST)){
                                lbs_stream_object.put("iterations",
                                        streamTestResult.streamResult.iterations);
                                lbs_stream_object.put("TotalFairRating",
                                        streamTestResult.streamResult.TotalFairRating);
                                lbs_stream_object.put("TotalGoodRating",
                                        streamTestResult.streamResult.TotalGoodRating);
                                lbs_stream_object.put("TotalPoorRating",
                                        streamTestResult.streamResult.TotalPoorRating);

                            }
                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.IPERF_TEST)){
                                IperfResults iperfTestResult = (IperfResults) mDb
                                        .getResults(CampaignConfig.TestType.IPERF_TEST);
                                lbs_iperf_object.put("avgDownloadBitRate",
                                        String.valueOf(iperfTestResult.avgDownloadBitRate));
                                lbs_iperf_object.put("totalDownloadTransfer",
                                        String.valueOf(iperfTestResult.totalDownloadTransfer));
                                lbs_iperf_object.put("totalUploadTransfer",
                                        String.valueOf(iperfTestResult.totalUploadTransfer));
                                lbs_iperf_object.put("avgUploadBitRate",
                                        String.valueOf(iperfTestResult.avgUploadBitRate));
                                lbs_iperf_object.put("avgDownloadjitter",
                                        String.valueOf(iperfTestResult.avgDownloadjitter));
                                lbs_iperf_object.put("avgUploadjitter",
                                        String.valueOf(iperfTestResult.avgUploadjitter));
                                lbs_iperf_object.put("uploadIteration",
                                        iperfTestResult.uploadIteration);
                                lbs_iperf_object.put("downloadIteration",
                                        iperfTestResult.downloadIteration);
                            }

                            // On 5G the NR SS values are reported under the LTE key names. The
                            // "rssi" key then carries SINR.
                            lbs_radio_object.put("rsrq", (!mNetworkMonitor.is5G())?mNetworkMonitor.getlteRsrq():mNetworkMonitor.getNrSsRSRQ());
                            lbs_radio_object.put("rsrp", (!mNetworkMonitor.is5G())?mNetworkMonitor.getlteRsrp():mNetworkMonitor.getNrSsRSRP());
                            lbs_radio_object.put("rssi", (!mNetworkMonitor.is5G())?mNetworkMonitor.getRssi():mNetworkMonitor.getNrSsSINR());

                            lbs_object.put("lbs_call", lbs_call_object);
                            lbs_object.put("lbs_sms", lbs_sms_object);
                            lbs_object.put("lbs_ping", lbs_ping_object);
                            lbs_object.put("lbs_speed", lbs_speed_object);
                            lbs_object.put("lbs_http", lbs_http_object);
                            lbs_object.put("lbs_web", lbs_web_object);
                            lbs_object.put("lbs_summary", lbs_summary_object);
                            lbs_object.put("lbs_stream", lbs_stream_object);
                            lbs_object.put("lbs_iperf", lbs_iperf_object);

                            lbs_object.put("lbs_radio", lbs_radio_object);

                            jsonPayload = data;
                            Log.d("mapdetails", "handleBeginCampaign: 2"+jsonPayload);
                            writeToFile("UPLOAD :: Inside closecampagin step 2B-2 and data is " + jsonPayload);


                            // Connectivity and server state are checked again here, because they
                            // may have changed while the payload was being built.
                            if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
                                ApplicationSettings.getPref("url_address",
                                        null);

                                writeToFile("UPLOAD :: Finally uploading into test results! And data is " + jsonPayload + "Upload url is" + mUploadUrl);
                                // The callback runs after the post completes. On either outcome
                                // the same final task is chosen, and only a non-200 response also
                                // records the payload in failedUploads.
                                HTTPUtils.postUploadToServerAsync(mContext, mUploadUrl, data, (statuscode)->{
                                    if (200 != statuscode) {
                                        writeToFile("UPLOAD (Failed array is not empty):: Upload failed and returned with status" + statuscode);
                                        writeToFile("UPLOAD ::Failed data is" + data);
                                        failedUploads.add(data);
                                        // Service mode with no stream test uses FinalTask. Every
                                        // other case uses FinalTaskWithoutServiceMode.
                                        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                            FinalUploadTask = new FinalTask(presentLocation, errResId);
                                            FinalUploadTask.execute();

                                        } else {
                                            FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                            FinalUploadTaskWithoutServiceMode.execute();
                                        }
                                    } else {
                                        writeToFile("UPLOAD ::Success data upload ");
                                        writeToFile("UPLOAD success" + statuscode);
                                        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                            FinalUploadTask = new FinalTask(presentLocation, errResId);
                                            FinalUploadTask.execute();

                                        } else {
                                            FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                            FinalUploadTaskWithoutServiceMode.execute();
                                        }


                                    }
                                });
                            } else {
                                // Offline or server down: the payload is recorded as failed before
                                // any final task is considered.
                                failedUploads.add(jsonPayload);
                                if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false)) {
                                    if (!mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                        // Java binds && tighter than ||, so this runs when the
                                        // data type is none of None, EDGE or GPRS, or when
                                        // rsrpcheck is above -106. A rsrpcheck left at 0 after a
                                        // failed parse counts as above -106, so that case always
                                        // queues the final task.
                                        if (!(mNetworkMonitor.getAdvanceDataType().equals("None")) && !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) && !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) || !(rsrpcheck <= -106)) {
                                            FinalUploadTask = new FinalTask(presentLocation, errResId);
                                            FinalUploadTask.execute();
                                        }

                                    } else {
                                        // Same precedence as the service-mode check above: the
                                        // task runs unless the data type is None, EDGE or GPRS and
                                        // rsrpcheck is also at or below -106.
                                        if (!(mNetworkMonitor.getAdvanceDataType().equals("None")) && !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) && !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) || !(rsrpcheck <= -106)) {
                                            FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                            FinalUploadTaskWithoutServiceMode.execute();
                                        }

                                    }

                                } else {
                                    // Same grouping as above. The final task is skipped only when
                                    // a legacy data type and rsrpcheck at or below -106 occur
                                    // together.
                                    if (!(mNetworkMonitor.getAdvanceDataType().equals("None")) && !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) && !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) || !(rsrpcheck <= -106)) {
                                        FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                        FinalUploadTaskWithoutServiceMode.execute();
                                    }

                                }

                            }
                        } catch (Exception e) {
                            // Holds " " if the failure came before the JSON was built, or the full
                            // payload if it came after.
                            failedUploads.add(jsonPayload);

                            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false)
                                    && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                // Uses the same grouping as the online path. The task is skipped
                                // only when a legacy type and a weak reading occur together. Any
                                // other combination falls through to the FinalTask.
                                if (!(mNetworkMonitor.getAdvanceDataType().equals("None")) &&
                                        !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) &&
                                        !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) ||
                                        !(rsrpcheck <= -106)) {
                                    FinalUploadTask = new FinalTask(presentLocation, errResId);
                                    FinalUploadTask.execute();

                                }
                            } else if (((!mNetworkMonitor.getAdvanceDataType().equals("None")) &&
                                    !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) &&
                                    !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) ||
                                    !(rsrpcheck <= -106))
                            ) {
                                FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                FinalUploadTaskWithoutServiceMode.execute();

                            }

                            writeToFile("Upload exception adding into failed array");

                            uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                        }
                    } else {
                        // The labelled block lets both weak-signal branches leave without starting
                        // a final task. Code after the block, such as the toast and the CSV
                        // export, still runs.
                        upload:
                        {
                            boolean isServiceModeEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false);
                            // Stream tests never use FinalTask, even with service mode on. This
                            // matches the routing in the upload callback.
                            if (!isServiceModeEnabled || mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                // Both conditions must hold to skip: a None, EDGE or GPRS data
                                // type and rsrpcheck at or below -106. Either one alone still
                                // queues the task.
                                if ((mNetworkMonitor.getAdvanceDataType().equals("None") ||
                                        mNetworkMonitor.getAdvanceDataType().equals("EDGE") ||
                                        mNetworkMonitor.getAdvanceDataType().equals("GPRS")) && (rsrpcheck <= -106)) {
                                    break upload;
                                }
                                FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                FinalUploadTaskWithoutServiceMode.execute();
                            } else if ((mNetworkMonitor.getAdvanceDataType().equals("None") ||
                                    mNetworkMonitor.getAdvanceDataType().equals("EDGE") ||
                                    mNetworkMonitor.getAdvanceDataType().equals("GPRS")) && (rsrpcheck <= -106)) {
                                break upload;
                            } else {
                                FinalUploadTask = new FinalTask(presentLocation, errResId);
                                FinalUploadTask.execute();
                            }
                        }
                    }

                }

            }

            // A non-zero errResId is shown as a toast on the service handler, because
            // closeCampaign runs on this thread and not the UI thread.
            if (errResId != 0) {
                mServiceHandler.post(() -> Toast.makeText(mContext.getApplicationContext(), errResId, Toast.LENGTH_LONG).show());
            }


            // The CSV export uses the database name with ".db" removed. A null presentLocation
            // throws here and skips the export.
            CSVtoS3 csv_to_s3 = new CSVtoS3(mContext, presentLocation, presentLocation.replace(".db", ""));
            csv_to_s3.start();


        } catch (Exception ex) {
            uk.co.talridor.rantcell.freeapppro.common.Log.e("closeCampaign(): Error while closing campaign", ex);
            Log.e("Error::::::::::::::::", "In Quitting");
        }
        SessionManagement sessionManagement = SessionManagement.getSessionManagement(mContext.getApplicationContext());
        AlarmManagerBroadcastReceiver alarmManagerBroadcastReceiver = new AlarmManagerBroadcastReceiver();
        long unixTime = System.currentTimeMillis();
        // The stored alarm time must parse as a long. Otherwise closeCampaign throws here, outside
        // the try block.
        long extract = Long.parseLong(sessionManagement.getalarm());
        Log.i("----------C1", unixTime + "");
        Log.i("----------C2", extract + "");
        // The very first close always sets the alarm and records that it has been set.
        if (sessionManagement.getalarmfirst() == 0) {
            alarmManagerBroadcastReceiver.SetAlarmForAutoUpload(mContext.getApplicationContext(), unixTime);
            sessionManagement.insertalarmfirst(1);
        } else {
            // Later closes reset the alarm only when more than 15 s have passed since the stored
            // alarm time. This avoids rescheduling on closes that come in quick succession.
            if (unixTime > extract + 15000L) {
                alarmManagerBroadcastReceiver.SetAlarmForAutoUpload(mContext.getApplicationContext(), unixTime);
                Log.d("AUTO", "Auto upload setting from CAMPAIGN LIST ACTIVITY");
            }
        }
    }
}
