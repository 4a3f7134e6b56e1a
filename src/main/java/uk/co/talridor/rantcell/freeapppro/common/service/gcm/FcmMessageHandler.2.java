package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Calendar;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.talridor.rantcell.freeapppro.common.AlarmCallContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.AlarmContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.AlarmManagerBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.loadedData.PreLoadedImage;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.FridayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/*
 * Push-message service that receives remote commands and applies their settings.
 */
public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {

    String inComingPingHost;
    String inComingFtpServer2g,inComingFtpFilePath2g,inComingFtpUser2g,inComingFtpPassword2g;
    String inComingFtpServer3g,inComingFtpFilePath3g,inComingFtpUser3g,inComingFtpPassword3g;
    String inComingFtpServer4g,inComingFtpFilePath4g,inComingFtpUser4g,inComingFtpPassword4g;

    static String inComingCampaignName;
    String inComingIterations;
    String inComingNonStopTest;
    String inComingNonStopTest2g;
    String inComingNonStopTest3g;
    String inComingDelay;
    String inComingScheduleTime;
    String inComingRequest;

    String inComingContinuosInterval;
    String inComingFtpConnections, inComingFtpFilePath, inComingFtpFileSize, inComingFtpPassword, inComingFtpServer, inComingSavePassword, inComingFtpUser;
    String inComingFtpConnections2g, inComingFtpFileSize2g, inComingSavePassword2g;
    String inComingFtpConnections3g, inComingFtpFileSize3g, inComingSavePassword3g;
    String inComingFtpConnections4g, inComingFtpFileSize4g, inComingSavePassword4g;
    String inComingFtpStopTime, inComingFtpStopTime2g, inComingFtpStopTime3g, inComingFtpStopTime4g;

    String inComingCallDuration;
    String inComingCallDuration2g;
    String inComingCallDuration3g;
    String inComingCallDuration4g;

    String inComingHttpUrl,inComingHttpStopTime,inComingHttpConnections,inComingHttpDownloadFileSize,inComingHttpUploadFileSize;
    String inComingHttpDownloadThreshold, inComingDownloadThreshold, inComingHttpUploadThreshold;
    String inComingHttpUrl2g,inComingHttpStopTime2g,inComingHttpConnections2g,inComingHttpDownloadFileSize2g,inComingHttpUploadFileSize2g;
    String inComingHttpUrl3g,inComingHttpStopTime3g,inComingHttpConnections3g,inComingHttpDownloadFileSize3g,inComingHttpUploadFileSize3g;
    String inComingHttpUrl4g,inComingHttpStopTime4g,inComingHttpConnections4g,inComingHttpDownloadFileSize4g,inComingHttpUploadFileSize4g;
    String inComing2gEnabled,inComing3gEnabled,inComing4gEnabled, inComingDefaultEnabled;
    String IsDefaultNonYoutubeSelected;
    String IsDefaultNonYoutubeSelected2g;
    String IsDefaultNonYoutubeSelected3g;
    String IsDefaultNonYoutubeSelected4g;
    String inComingIperfUrl, inComingIperfDuration, inComingIperfBandwidth, inComingIperfUploadSelected, inComingIperfUDPTest, inComingIperfPort;
    String inComingIperfUrl2g, inComingIperfDuration2g, inComingIperfBandwidth2g, inComingIperfUploadSelected2g, inComingIperfUDPTest2g, inComingIperfPort2g;
    String inComingIperfUrl3g, inComingIperfDuration3g, inComingIperfBandwidth3g, inComingIperfUploadSelected3g, inComingIperfUDPTest3g, inComingIperfPort3g;
    String inComingIperfUrl4g, inComingIperfDuration4g, inComingIperfBandwidth4g, inComingIperfUploadSelected4g, inComingIperfUDPTest4g, inComingIperfPort4g;

    String inComingPhoneNumber;
    String inComingPhoneNumber2g;
    String inComingPhoneNumber3g;
    String inComingPhoneNumber4g;

    String inComingPingPacketSize;
    String inComingPingPacketSize2g;
    String inComingPingPacketSize3g;
    String inComingPingPacketSize4g;

    String inComingPingHost2g;
    String inComingPingHost3g;
    String inComingPingHost4g;

    String inComingScheduleListsForFriday;
    private FridayScheduleListAlarmBroadcastReceiver fridayScheduleTestList;

    private AlarmManagerBroadcastReceiver alarm;
    private AlarmContinuousBroadcastReceiver continuousAlarm;
    private AlarmCallContinuousBroadcastReceiver callContinuousAlarm;

    private boolean RemotePref;

    String inCancelScheduleListsForMonday, inCancelScheduleListsForTuesday,inCancelScheduleListsForWednesday,
    inCancelScheduleListsForThursday,inCancelScheduleListsForFriday,inCancelScheduleListsForSaturday,
    inCancelScheduleListsForSunday,clearListofAllWeekDays;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();
        // Only the keys are logged: the payload can carry FTP credentials
        Log.d("remotetest", "onMessageReceived: "+remoteMessage.getData().keySet().toString());

        writeToFile("Notification at "+System.currentTimeMillis()+ Calendar.getInstance().getTime()+"-"+remoteMessage.getData().keySet().toString());


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Every remote command is ignored unless the app is both authenticated and has an active
        // account. Logged-out devices only log the message.
        if (prefs.getBoolean("AppAuthenticated", false) &&
                prefs.getBoolean("AccountStatus", false)) {

            // Makes sure the floor-plan image holder exists before any indoor path can use it.
            if (PreLoadedImage.floorPlanImage == null)
                new PreLoadedImage(this);


            SharedPreferences prefss = PreferenceManager.getDefaultSharedPreferences(this);
            boolean issvreceined = prefs.getBoolean("IsSsvEnabled", false);

            // Reconciles the stored running flags with what is actually on screen. An ongoing test
            // is recognised only by an active notification with id 2 or 3. Without this, a flag
            // left set by a killed test would make every later message treat the device as busy.
            if(prefss.getBoolean("testRunningStatusnew",false)||issvreceined){

                SharedPreferences.Editor editors = prefss.edit();

                int testrun = 0;

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] activeNotifications = mNotificationManager.getActiveNotifications();
                // With no active notifications nothing can be running, so both flags are cleared
                // at once.
                if(activeNotifications.length!=0){
                    for (StatusBarNotification statusBarNotification : activeNotifications) {
                        // Any notification with id 2 or 3 counts as a running test. That includes
                        // the indoor-config notification posted below with id 3.
                        if(statusBarNotification.getId() ==2||statusBarNotification.getId() ==3) {
                                Log.d("teststatus", "onMessageReceived: Test is Running");
                                testrun = 1;
                        }
                    }
                    // Flags are cleared only when no matching notification was found. A running
                    // test keeps its "testRunningStatusnew" and "IsSsvEnabled" state.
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

            // A "testtype" key marks an indoor-map message. It is handled here, and the general
            // configuration parsing below still runs afterwards for the same message.
            if (params.get("testtype") != null) {
                if (params.get("testtype").equals("Indoor")) {
                    final Intent startintent = new Intent(mContext, NewCampaignActivity.class);
                    startintent.putExtra("testtype", "Indoor");
                    startintent.putExtra("config", params.get("mapconfig"));
                    startintent.putExtra("testconfig", params.get("testconfig"));
                    startintent.putExtra("marker", params.get("marker"));
                    Log.d("fcmtest", "onMessageReceived: " + params.get("testconfig"));
                    // If the app is in the foreground, the campaign screen opens directly.
                    // CLEAR_TOP reuses an existing instance instead of stacking a new one.
                    if (isRunning(this.getApplicationContext())) {
                        startintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startintent);
                    } else {
                        createNotificationChannel();
                        // Request code 0 with FLAG_UPDATE_CURRENT means a newer indoor message
                        // replaces the extras of an earlier pending tap. Only the latest config is
                        // opened.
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
                        // Id 3 is fixed, so a new indoor notification replaces the previous one
                        // rather than adding another.
                        notificationManager.notify(3, mBuilder.build());
                    }
                }
            } else if (params.get("IndoorSync") != null) {
                // An "IndoorSync" message only synchronises stored indoor settings. No test is
                // launched from this branch.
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

            // Uploading is handled before the test configuration is parsed, for every
            // authenticated message.
            remoteUploading(params);

            // This intent collects every received setting as extras. Alarms get it later, so
            // scheduled and continuous runs replay the same configuration.
            serviceIntent = new Intent(mContext, FcmMessageHandler.class);
            onTimerEnabled();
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


            // The per-day lists arrive as JSON array text. Clearing uses separate
            // "ListOfTestClearFor..." keys, so one message can both set and clear lists.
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

            SharedPreferences prefss2 = PreferenceManager.getDefaultSharedPreferences(mContext);

            // A comma-separated number list turns a continuous test into a call cycle. For
            // example, "111,222,333" gives TotalCount 3, and selection restarts at index 0.
            if(inComingPhoneNumber!=null){
                if(inComingPhoneNumber.contains(",")&&inComingRequest.equals("ContinuousTest")){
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

            // Boolean.valueOf yields false for a missing key, so the explicit URL and port are
            // used unless the server sends exactly "true".
            if (Boolean.valueOf(params.get("IperfDefaultServer"))) {
                SharedPreferences perfPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The default iperf target is the stored nearest server, falling back to
                // SingaporeServer. A random port is drawn each time a message arrives.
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

            // A missing enable flag parses as false. With no flags at all, no network mode is
            // selected.
            runInDefaultNetwork = Boolean.parseBoolean(inComingDefaultEnabled);
            runIn2gNetwork = Boolean.parseBoolean(inComing2gEnabled);
            runIn3gNetwork = Boolean.parseBoolean(inComing3gEnabled);
            runIn4gNetwork = Boolean.parseBoolean(inComing4gEnabled);


            // There are four independent configs, one per network mode. Shared values such as the
            // campaign name, delay and iterations are copied into each of them.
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


            SharedPreferences prefss3 = PreferenceManager.getDefaultSharedPreferences(mContext);
            nearestServerHttp = prefss3.getString("NearestServer", SingaporeServer);

            writeToFile("getting name from bundle" + mConfig.campaignName);
            // If a number fails to parse, the error is logged and the config keeps its prior
            // default. The message is still processed.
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

            // These packet sizes are parsed without a catch. A non-numeric value throws out of the
            // whole handler, and no later step runs.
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


            // FTP settings are applied only when a connection count is present. The server then
            // decides between an explicit server and the default one.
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
                    // An explicit server is used only together with a file path. With a server but
                    // no path, the config keeps its defaults.
                    if (inComingFtpFilePath != null) {
                        mConfig.ftpFilePath = inComingFtpFilePath;
                        mConfig.ftpPassword = inComingFtpPassword;
                        mConfig.ftpServer = inComingFtpServer;
                        mConfig.ftpUser = inComingFtpUser;
                        mConfig.isDefaultFTPServer = false;
                        // A missing stop time is stored as 0.
                        mConfig.ftpStopTime = inComingFtpStopTime == null ? 0 : Long.parseLong(inComingFtpStopTime);

                        // A single space as the server name means "use the default server".
                        // Server, user and password are then replaced by the nearest-server
                        // values.
                        if (inComingFtpServer.equals(" ")) {
                            SharedPreferences prefss4 = PreferenceManager.getDefaultSharedPreferences(this);
                            String server = prefss4.getString("NearestServer", SingaporeServer);
                            mConfig.ftpServer = server;
                            mConfig.ftpUser = "AndroidTest";
                            mConfig.isDefaultFTPServer = true;
                            // The password depends on which known server was stored. For any other
                            // stored host, the password is left as set above.
                            if (mConfig.ftpServer.equals(DefaultServer)) {
                                mConfig.ftpPassword = "DEFAULT_FTP_PASSWORD";
                            } else if (mConfig.ftpServer.equals(SingaporeServer) || mConfig.ftpServer.equals(BrasilServer) ||
                                    mConfig.ftpServer.equals(EuropeServer) || mConfig.ftpServer.equals(OhioServer) ||
                                    mConfig.ftpServer.equals(Ireland) || mConfig.ftpServer.equals(LondonServer)
                                    || mConfig.ftpServer.equals(AustraliaServer) || mConfig.ftpServer.equals(NVirginiaServer)) {
                                mConfig.ftpPassword = "REGIONAL_FTP_PASSWORD";
                            }
                            // In default-server mode, the "FileSize" value is used as the path on
                            // the server. A single space keeps the path as it was.
                            if (inComingFtpFileSize != null && !inComingFtpFileSize.equals(" ")) {
                                mConfig.ftpFilePath = inComingFtpFileSize;
                            }
                        }
                    }
                } else {
                    // With no server at all, the default nearest server is used.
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
                    // Sizes arrive in megabytes. For example, "1.5" gives 1.5 × 1024 × 1024 =
                    // 1572864 bytes.
                    if (isDouble(inComingUploadFileSize)) {
                        double sizeOfFtpFile = Double.parseDouble(inComingUploadFileSize);
                        mConfig.ftpFileSize = (long) (sizeOfFtpFile * 1024 * 1024);
                    } else {
                        // Whole numbers are multiplied in int before widening. For example, "5"
                        // gives 5242880 bytes.
                        int sizeOfFtpFile = Integer.parseInt(inComingUploadFileSize);
                        mConfig.ftpFileSize = sizeOfFtpFile * 1024 * 1024;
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
                        m2gConfig.ftpFileSize = sizeOfFtpFile * 1024 * 1024;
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
                        m3gConfig.ftpFileSize = sizeOfFtpFile * 1024 * 1024;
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
                        m4gConfig.ftpFileSize = sizeOfFtpFile * 1024 * 1024;
                    }
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            // The call number and duration are applied only together. A number without a duration
            // leaves the call config unchanged.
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


            // The same pairing rule applies to SMS: the number is stored only when a wait duration
            // also arrives.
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



            // An explicit URL is the download target. Otherwise the target is built from the
            // nearest server and the file-size key.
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
                    // With no connection count given, HTTP runs over a single connection.
                    mConfig.httpConnections = 1;
                }
                if (inComingHttpUploadFileSize != null) {
                    mConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    // The upload size is in megabytes and is computed in long. For example, "10"
                    // gives 10485760 bytes, sent to the nearest server's upload path on port 5551.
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

            if (inComingIperfUrl != null) {
                mConfig.iperfUrl = inComingIperfUrl;


                // The iperf duration is parsed without a catch. A bad value stops the handler
                // here.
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

            // The request is read again here and stored on the intent, so scheduled alarms replay
            // the same request name.
            inComingRequest = params.get("Request");
            serviceIntent.putExtra("Request", inComingRequest);

            SharedPreferences prefssTest = PreferenceManager.getDefaultSharedPreferences(this);
            boolean testrunning = prefssTest.getBoolean("Nonstoptest",false);
            // The campaign name is saved only when a non-stop run is enabled and none is already
            // running. A running non-stop test keeps its name.
            if(inComingNonStopTest != null) {
                if (!testrunning && inComingNonStopTest.equals("enable")) {
                    String value2 = (String) params.get("CampaignName");
                    SharedPreferences.Editor editorr2 = prefssTest.edit();
                    editorr2.putString("CampaignName", value2);
                    editorr2.apply();
                }
            }
            // Remote control defaults to on. When the user turns it off, every request branch
            // below is skipped, but the settings above are still parsed.
            RemotePref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("RemotePref", true);

            // If the test service is not alive, the running flag is cleared so that the swap check
            // below does not act on a stale value.
            if(!Utils.isServiceRunning(this)) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor1 = pref.edit();
                editor1.putBoolean("testRunningStatusnew", false);
                editor1.apply();
            }
            // StartTest runs immediately, then reports back and notifies the user.
            if ((inComingRequest != null) && (inComingRequest.equals(
                    "StartTest" + ""))&& (RemotePref == true)) {
                mRunning = true;
                startTest();
                sendMessage("StartTest");
                showToast(getApplicationContext().getString(R.string.start_test_received));


            }
            if ((inComingRequest != null) && (inComingRequest.equals(
                    "Swapping"))&& (RemotePref == true)) {
                    isTestRunning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testRunningStatusnew", false);
                    // A swap is only flagged while a test runs. The running test is expected to
                    // pick up "needToSwap".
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
                    JSONArray arr=new JSONArray(inComingScheduleListsForMonday);
                    // An empty array leaves the existing list for that day untouched. A non-empty
                    // one replaces it completely, because it is cleared before being set.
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
            // A clear request matches any value containing "true".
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
            // Clearing all days checks each list for null, so days without a receiver are skipped.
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
                // scheduleDate is shifted by the device's raw zone offset. For example, at
                // UTC+5:30, 19800000 ms is subtracted. Daylight saving is not part of
                // getRawOffset.
                long timeToSchedule = Long.parseLong(inComingScheduleTime)-mTimeZone.getRawOffset();
                // A time already in the past is rejected and nothing is scheduled.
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
                    showToast("Abort request received!");
                    AbortTest();
                    sendMessage("AbortRequest");
            } else if((inComingRequest != null) && (inComingRequest.equals("AbortContinuousTest" + "")) && (RemotePref == true)){
                // A continuous abort also cancels both repeating alarms and resets the thresholds
                // and the call-cycle state set when the run started.
                AbortTest();
                if(continuousAlarm != null)
                    continuousAlarm.CancelAlarm(mContext);
                if(callContinuousAlarm != null)
                    callContinuousAlarm.CancelAlarm(mContext);

                // The thresholds reset to "unknown", which matches the reset stored when a
                // continuous run is aborted.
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
                // Only the one-time schedule alarm is cancelled. Continuous alarms stay.
                if(alarm != null)
                    alarm.CancelAlarm(mContext);
                sendMessage("AbortRequest");
            }
            else if ((inComingRequest != null) && (inComingRequest.equals("OnlineTest" + ""))&& RemotePref == true) {
                sendMessage("OnlineTest");
                showToast(getApplicationContext().getString(R.string.online_check_received));
            }
            else if ((inComingRequest != null) && (inComingRequest.equals("ActiveAlarmOnlineTest" + ""))&& RemotePref == true) {
                sendAlarmMessage("AlarmTest");
                writeToFile("ALARM:: FCM received for Alarm online test");
                showToast("Server heartbeat received");

            } else if ((inComingRequest != null) && (inComingRequest.equals("ContinousTest" + ""))&& RemotePref == true) {
                sendMessage("ContinousTest");
                showToast(getApplicationContext().getString(R.string.online_check_received));
            } else if ((inComingRequest != null) && (inComingRequest.equals("ContinuousTest"))&& RemotePref == true) {
                // Any previous continuous alarms are cancelled before the new interval is set, so
                // only one repeating cycle exists.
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
                // The pass thresholds for this continuous run are stored for the test to read, and
                // are reset to "unknown" on abort.
                edittestdownload.putString("Download", inComingDownloadThreshold);
                edittestdownload.putString("Upload", inComingUploadThreshold);
                edittestdownload.putString("HttpDownload", inComingHttpDownloadThreshold);
                edittestdownload.putString("HttpUpload", inComingHttpUploadThreshold);
                edittestdownload.apply();
                showToast(getApplicationContext().getString(R.string.remote_continuous_start_test_received));
                if (stimer != null) {
                    stimer.cancel();
                }

                // Default mode runs on automatic technology. Otherwise the modes are stepped
                // through one at a time.
                if(runInDefaultNetwork){

                    SharedPreferences networktest = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editornetworktest = networktest.edit();
                    editornetworktest.putString("currentNetworkTest", "Default");
                    editornetworktest.apply();

                    changetechnology("auto");
                    scheduleTechnologyChange("auto");
                }else {

                    SharedPreferences firebaseservice = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editorfirebase = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editorfirebase.putString("currentNetworkTest", "OtherNetworks");
                    editorfirebase.apply();

                    // Disabled technologies are marked as already run, so the selection below
                    // skips them. Enabled ones are reset, so each new ContinuousTest starts a
                    // fresh pass.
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

                    boolean is2gRan = firebaseservice.getBoolean("2gTechnologyRan", false);
                    boolean is3gRan = firebaseservice.getBoolean("3gTechnologyRan", false);
                    boolean is4gRan = firebaseservice.getBoolean("4gTechnologyRan", false);

                    // Order is 2G, then 3G, then 4G. Only the first enabled mode not yet run is
                    // started, and it is marked as run first. For example, with 3G and 4G enabled,
                    // 3G starts now and 4G is left for the next pass.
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

                if(runInDefaultNetwork){
                    SharedPreferences networktest = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editorTest = networktest.edit();
                    editorTest.putString("currentNetworkTest", "Default");
                    editorTest.apply();
                    // Each branch broadcasts a different network-type value next to the matching
                    // technology change.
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

                    // Unlike ContinuousTest, enabled modes are not reset here. A mode already
                    // marked as run stays skipped until the flags are reset elsewhere.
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
                // This prevents a second start if a scheduled start arrives while a test is
                // already flagged as running.
                if(!mRunning) {
                    mRunning = true;
                    startTest();
                }
            } else if ((inComingRequest != null) && (inComingRequest.equals("switch2G"))&& RemotePref == true) {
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


                // The mobile-data toggle is requested by broadcast. Any effect depends on a
                // receiver for that action.
                Intent intent = new Intent("gravitybox.intent.action.TOGGLE_MOBILE_DATA");
                intent.putExtra("EXTRA_ENABLE", true);
                sendBroadcast(intent);
                showToast("Request for data restart is received");

            } else if ((inComingRequest != null) && (inComingRequest.equals("ToggleAirplanceMode"))&& RemotePref == true) {
                sendMessage("OnlineTest");
                // Airplane-mode handling runs in a background task.
                new APTask(this).execute();
                showToast("Request for Airplane mode is received");

            }

        }
        else{
            // Messages for logged-out or inactive accounts are dropped without applying anything.
            Log.d("remotetest", "onMessageReceived: User is Logged Out");
        }
    }

}
