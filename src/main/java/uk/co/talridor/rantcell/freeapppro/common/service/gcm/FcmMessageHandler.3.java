package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivity;
import uk.co.talridor.rantcell.freeapppro.common.NonStopTest;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.SurveyModeActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.ForceUploadService;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * This handles messages from Google Firebase cloud messaging (aka FCM),
 * looks for requests to start (or abort) campaigns and starts up a handler if need be.
 */
public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {
    Handler shandler;
    final Timer stimer = new Timer();
    private Context mContext;
    private Handler handler;
    private boolean isTestRunning;
    private CallTestBinder mBinder;

    private void remoteUploading(Map<String, String> sdata) {
        // Sharing defaults to enabled when the preference was never set.
        Boolean uploadPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("UploadPref", true);
        SessionManagement sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
        Long currTime = System.currentTimeMillis();
        // The stored force-upload value must be a decimal string in milliseconds, or parseLong
        // throws. A value of 0 means no upload is pending, so the request is acted on at once.
        Long enebaledTime = Long.parseLong(sessionManagement.getForceUpload());
        if (uploadPref) {
            if (enebaledTime == 0) {
                tryToUploadTheFailedCampaign(sdata);
            } else {
                // The upload window is 70000 ms, or 70 s. With a stored force-upload time of
                // 1,000,000 a new upload starts only once the current time passes 1,070,000;
                // earlier requests only show a toast.
                if (currTime > enebaledTime + 70000L)
                    tryToUploadTheFailedCampaign(sdata);
                else
                    showToast("Upload Request is in progress!");
            }
        } else {
            showToast("Share Data disabled");
        }
    }

    private void tryToUploadTheFailedCampaign(Map<String, String> sdata) {
        // Without a RemoteUpload key nothing happens. Any value other than "true" falls through to
        // the failed-campaign listing.
        if (sdata.get("RemoteUpload") != null) {
            if (sdata.get("RemoteUpload").equalsIgnoreCase("true")) {
                Log.d("remoteupload", "onMessageReceived: ");
                OneTimeWorkRequest.Builder build = new OneTimeWorkRequest.Builder(ForceUploadService.class);
                // The work is enqueued under the unique name "AUUP", so repeated requests share
                // one work chain.
                WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("AUUP", null, build.build());
                showToast(getApplicationContext().getString(R.string.online_check_received));
            } else {
                listFailedToUploadCampaign(sdata);
            }
        }
    }

    private void listFailedToUploadCampaign(Map<String, String> sdata) {
        if (sdata.get("FailedCampaignList") != null) {
            if (sdata.get("FailedCampaignList").equalsIgnoreCase("true")) {
                String[] dbSpace = mContext.databaseList();
                Log.d("remoteupload", "onMessageReceived: " + dbSpace.length);
                JSONArray listcampaign = new JSONArray();
                for (String s : dbSpace) {
                    Database db = null;
                    Cursor cursor = null;
                    // Only ".db" files are scanned, and the analytics database is skipped because
                    // it has no campaign config.
                    if (!s.endsWith(".db") || s.equals("google_app_measurement_local.db")) {
                        continue;
                    }
                    try {
                        db = Database.openDatabase(mContext, s);
                        cursor = db.getConfigCursor();
                        if (cursor.moveToFirst()) {
                            // Completed, aborted and upload-failed campaigns are always reported.
                            if (Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.ABORTED_UPLOAD_FAILED) ||
                                    Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.UPLOAD_FAILED) ||
                                    Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.COMPLETED) ||
                                    Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.ABORTED)) {
                                JSONObject temp = new JSONObject();
                                temp.put("TestName", Database.getCampaignConfig(cursor).campaignName);
                                temp.put("Time", Database.getCampaignConfig(cursor).testStartTime);
                                // Each entry is added as a JSON string, not a nested object, so
                                // the result is an array of strings.
                                listcampaign.put(temp.toString());
                            } else if (Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.EXECUTING)) {
                                // Executing campaigns count as failed once they are older than a day
                                if (Database.getCampaignConfig(cursor).testStartTime < System.currentTimeMillis() - (24 * 3600 *1000)) {
                                        // The one-day cutoff is 24 * 3600 * 1000 = 86,400,000 ms,
                                        // which fits in an int.
                                        JSONObject temp = new JSONObject();
                                        temp.put("TestName", Database.getCampaignConfig(cursor).campaignName);
                                        temp.put("Time", Database.getCampaignConfig(cursor).testStartTime);
                                        listcampaign.put(temp.toString());
                                    }
                                }

                            }
                    } catch (Exception ex) {

                    } finally {
                        // The cursor is closed before its database, even when reading the status
                        // threw.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.closeDatabase();
                        }
                    }
                }
                // The list is sent even when it is empty, as "[]".
                sendFailedCampaign(listcampaign.toString());
                showToast("Failed Campaign count sent!");
            } else return;
        }
    }

    private void SyncIndoorTestConfig(Map<String, String> sdata, SharedPreferences sharedPreferences) {
        // Messages are ignored unless indoor sync is on and the message says whether it is a
        // survey.
        if (!sharedPreferences.getBoolean("IndoorStatus", false) || sdata.get("IsSurvey") == null) {
            return;
        }
        writeToFile("Indoor Sync Test:\n" + sdata.toString());
        // parseBoolean gives false for anything other than "true" in any case, so a missing or odd
        // value is handled as a non-survey test.
        if (!Boolean.parseBoolean(sdata.get("IsSurvey"))) {

            if (sdata.get("ClickPoint") != null && sdata.get("syncTestStartTime") != null) {

                boolean clickPoint = Boolean.parseBoolean(sdata.get("ClickPoint"));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                long time = sharedPreferences.getLong("syncTestStartTime", 0l);
                long remoteTime = Long.parseLong(sdata.get("syncTestStartTime"));
                Log.d("remotetesttime1", "onMapClick: " + time + "  " + remoteTime);
                // A matching start time means this message belongs to the synced test already
                // running here, so it is treated as a click or an abort. Any other start time,
                // when a config is present, starts a new test.
                if (clickPoint && time == remoteTime) {

                    if (sdata.get("AbortRequest") != null) {

                        if (OngoingResultsActivity.weakReference != null) {

                            OngoingResultsActivity activity = OngoingResultsActivity.weakReference.get();
                            if (activity != null) {
                                activity.mIsAborted = true;
                                // The start time and activity reference are cleared only when a
                                // binder is bound. Without one the abort is marked on the activity
                                // but nothing else changes.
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
                        // The point is parsed on the messaging thread. ClickOnMap is posted to the
                        // main looper because it touches the activity.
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
                    if (sdata.get("config") != null) {
                        // The remote start time is saved before the test starts, so later click
                        // and abort messages with the same time match the check above.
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

                    if (sdata.get("AbortRequest") != null) {

                        (new Handler(getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                if (SurveyModeActivity.weakReference != null) {
                                    SurveyModeActivity activity = SurveyModeActivity.weakReference.get();
                                    if (activity != null) {
                                        activity.StopSurveyTest();
                                        // The editor is captured from the enclosing call. Clearing
                                        // the start time on the main thread stops any later
                                        // message from matching this survey.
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
                    if (sdata.get("TestName") != null) {
                        editor.putLong("syncTestStartTime", remoteTime);
                        editor.apply();
                        multipleDevice(null,true,sdata.get("TestName"));

                    }
                }

            }

        }

    }


    private void multipleDevice(CampaignConfig config, boolean isSurvey,String testname) {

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
            // An indoor test starts only when an indoor map image has been saved. Otherwise
            // nothing happens.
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
            // The device is busy only when the service is running and the running flag is set. A
            // stale flag alone does not block a start.
            if (Utils.isServiceRunning(this) && isTestRunning) {
                showToast(getApplicationContext().getString(R.string.busy));
            } else {
                // Indoor mode is switched on before the test service starts, so the service sees
                // it.
                if (!defaultPrefs.getBoolean("IndoorPref", false)) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("IndoorPref", true);
                    editor.apply();
                }
                // From Android O on, a background start needs startForegroundService, and the
                // service must then call startForeground soon.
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
                // The broadcast goes out only after the service and the results screen were
                // started.
                Intent intent = new Intent("Start nonstop test list");
                mContext.sendBroadcast(intent);
            }
        }

    }


    private void AbortTest() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean status = preferences.getBoolean("Nonstoptest", false);
        if (status) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("Nonstoptest", false);
            editor.apply();
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent1 = new Intent(mContext, NonStopTest.class);
            // cancel matches an alarm by request code and an equal intent, so both must stay the
            // same as where the alarm is set.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 7845, intent1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
        // The toast flag is written before the abort, so it is already set when the abort is
        // handled.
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
        try {
            // Only NumberFormatException is caught, so a null string still throws.
            Double.parseDouble(def);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    public void showToast(final String msg) {
        // Toasts need a looper thread, so they are posted to handler, which must be set before any
        // message arrives.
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
        // A new main-looper handler is created on every request. A task still queued keeps the
        // handler it captured when it was made.
        shandler = new Handler(getMainLooper());
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        long onTimerStartAtMillis = currentTimeMillis;

        if (technolgyRequest.equals("AirplaneToggle") ||
                technolgyRequest.equals("RestartDevice")) {
            // Airplane toggle and restart get a 30 s lead and every other request gets 10 s. Both
            // offsets are positive, so the "Set valid time!" branch below is not reached with
            // these values.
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
                    // The TimerTask runs on the Timer's own thread. The work is posted to the main
                    // looper through shandler.
                    shandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Cancelling the timer here stops the periodic repeats set up by
                                // schedule. The work below still runs this time because we are
                                // already inside the posted Runnable.
                                if (stimer != null) {
                                    stimer.cancel();
                                }

                                if (technolgyRequest != null) {
                                    switch (technolgyRequest) {
                                        case "2g":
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

                                        case "RestartDevice": {
                                            try {
                                                // If the su binary cannot be run, exec throws
                                                // IOException and rebootSU is tried instead.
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
            // stimer is final and is cancelled by the first run. Any later schedule call on it
            // throws IllegalStateException, which is caught here, and then no task runs.
            try {
                // The third argument is the repeat period, here delay / 1000. For the 10000 ms
                // delay that gives a 10 ms period, and for 30000 ms it gives 30 ms. The first run
                // cancels stimer, so in practice the task acts once.
                stimer.schedule(timerTask, date, delay / 1000);
            } catch (IllegalStateException e) {
                Log.e("error", "onMessageReceived: fcmHandler");
            }
            onTimerEnabled();
        }

    }


}
