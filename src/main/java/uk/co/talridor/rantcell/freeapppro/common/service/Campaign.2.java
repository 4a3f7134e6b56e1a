package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.LocationListener;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.AlarmContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.NonStopTest;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.TechnologyChangeBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Runs a campaign on its own looper. Message 0 starts it, 1 aborts it, 2 decides after each test
 * whether to close or queue the next test, and 3 runs that next test.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

    static CheckEligibilityTask eligibilityTask;
    public final Context mContext;
    public final NetworkMonitor mNetworkMonitor;
    public final CampaignConfig mConfig;
    public Database mDb;
    public int mIteration;
    static boolean campaignNotClosed = true;
    static boolean abortRequested = false;
    private boolean mUploadPref;
    private boolean canSendData;
    TextView currenttesttxt;
    TextView iterationstxt;
    TextView detailstxt;
    private View ll;
    private static boolean canOpen = false;
    private Handler mHandler;
    private Iterator<CampaignConfig.TestType> mTestTypeIter;
    private boolean mIsForceclosed;
    private long previousUploadBytes;
    private long previousDownloadBytes;
    private String previousNetworkType;
    private String previousDataType;
    private String previousCid;
    private boolean isRedialedCall;
    private WindowManager wm;
    WindowManager.LayoutParams parameters;
    PowerManager.WakeLock wl;

    private boolean Runningtestcheck;

    private boolean mIsAborted;

    private boolean isStreamBuffering;
    private boolean isPreviousCallFailed;
    private EventLoggerThread mEventLogger;


    /**
     * Static and synchronized, so two campaigns cannot build handover batches at the same time. A
     * null database or an empty row list does nothing, and a JSONException ends the call quietly.
     */
    private static synchronized void uploadHandoverData(Context mContext, Database mDb) {
        if (mDb != null) {
            List<ContentValues> rows = mDb.getHandoverData(true);
            if (rows.size() > 0) {
                try {
                    int rowId = 0;
                    JSONObject outputObj = new JSONObject();

                    JSONArray dataRows = new JSONArray();
                    for (ContentValues row : rows) {
                        // rowId starts at 0 and the loop breaks only once it passes 50, so at most
                        // 51 rows (rowId 0 to 50) go into one batch. Any remaining rows are left
                        // for a later call.
                        if (rowId > 50) {
                            break;
                        }
                        JSONObject rowObj = new JSONObject();
                        rowObj.put("ID", row.getAsInteger("ID"));
                        rowObj.put("CampaignId", row.getAsString("CampaignId"));
                        rowObj.put("TimeStamp", row.getAsString("TimeStamp"));
                        rowObj.put("Latitude", row.getAsString("Latitude"));
                        rowObj.put("Longitude", row.getAsString("Longitude"));
                        rowObj.put("PreviousCell", row.getAsString("PreviousCell"));
                        rowObj.put("CurrentCell", row.getAsString("CurrentCell"));
                        rowObj.put("PreviousNetwork", row.getAsString("PreviousNetwork"));
                        rowObj.put("CurrentNetwork", row.getAsString("CurrentNetwork"));
                        rowObj.put("Status", row.getAsString("Status"));
                        rowObj.put("Operator", row.getAsString("Operator"));
                        rowObj.put("MNC", row.getAsString("MNC"));
                        rowObj.put("MCC", row.getAsString("MCC"));
                        rowObj.put("TestType", row.getAsString("TestType"));
                        dataRows.put(rowObj);
                        rowId++;
                    }
                    int length = dataRows.length();
                    if (length > 0) {
                        dataRows.getJSONObject(0).getInt("ID");
                        dataRows.getJSONObject(length - 1).getInt("ID");
                    }
                    outputObj.put("HandoverDetails", dataRows);

                    ApplicationSettings.getPref("url_address", null);
                    outputObj.toString();
                    if (mContext != null) {
                        ConnectionDetector.getInstance(mContext).isOnline();
                    }
                    return;
                } catch (JSONException e) {
                    return;
                }
            }
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign: handleMessage: " + msg);
        // Both names point to the same default preferences, so writes made through one are visible
        // through the other.
        SharedPreferences getpid = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences getAbortpidprev = PreferenceManager.getDefaultSharedPreferences(mContext);
        switch (msg.what) {
            case 0:
                // canOpen is true only while a campaign is running. Every close path sets it back
                // to false.
                canOpen = true;
                handleBeginCampaign();
                campaignNotClosed = true;
                String TestRunningStatusnew = "testRunningStatusnew";
                SharedPreferences setStat = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editorAbort = setStat.edit();
                editorAbort.putBoolean(TestRunningStatusnew, true);
                editorAbort.apply();
                // The full wake lock keeps the screen and CPU on during the campaign. It is only
                // taken above API 23, so wl stays null on older devices.
                if (Build.VERSION.SDK_INT > 23) {
                    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "rantcell:wakelock");
                    wl.acquire();
                }
                String ServerStatusTxt = "Server status " + ServerStatus.getInstance(mContext).isRunning();
                writeToFile(ServerStatusTxt);
                // The usage-time task runs only when uploads are enabled, the server is up and a
                // next usage time has been stored.
                if (mUploadPref && ServerStatus.getInstance(mContext).isRunning()) {
                    SharedPreferences latestTimeStampPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String latestTimeStamp = latestTimeStampPref.getString("nextTimeUsage", null);
                    if (latestTimeStamp != null) {
                        runTaskForTImeUsage(latestTimeStamp);
                    }
                }
                updateFloatingWindow("Initiating", mIteration + "/" + mConfig.iterations, "");
                // Cleared at the end of setup so that an abort from a previous campaign does not
                // carry over into this one.
                abortRequested = false;
                break;

            case 2:
                boolean isForceClose = false;
                String ServerStatusTxt1 = "Server status " + ServerStatus.getInstance(mContext).isRunning();
                writeToFile(ServerStatusTxt1);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                isForceClose = settings.getBoolean("forceClose", false);
                // The force-close flag is cleared after the campaign closes, so the next campaign
                // does not shut down on its first check.
                if (isForceClose) {
                    String ss = "Forceclose true 599";
                    writeToFile(ss);
                    mIsForceclosed = true;
                    campaignNotClosed = false;
                    if (mEventLogger != null) {
                        mEventLogger.shutdown();
                    }
                    canOpen = false;
                    closeCampaign(0);
                    SharedPreferences.Editor editor = settings.edit();
                    String ForcecloseKey = "forceClose";
                    editor.putBoolean(ForcecloseKey, false);
                    editor.apply();
                } else {
                    // Abort stops the non-stop schedule first, then the event logger, then service
                    // mode and the overlay, and only then closes the campaign with the aborted
                    // message.
                    if (mIsAborted) {
                        SharedPreferences.Editor abortEditor = getAbortpidprev.edit();
                        abortEditor.putBoolean("Nonstoptest", false);
                        abortEditor.apply();
                        //Cancel the non-stop test alarm
                        AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
                        Intent intent = new Intent(mContext, NonStopTest.class);
                        PendingIntent pIntent = null;
                        // The intent and request code 7845 must match the ones used when the
                        // non-stop alarm was set, otherwise cancel() would find no matching alarm.
                        // From API 31 a PendingIntent must declare whether it is mutable.
                        if (Build.VERSION.SDK_INT >= 31) {
                            pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else if (Build.VERSION.SDK_INT < 31) {
                            pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                        } else {
                            pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        }
                        if (am != null) {
                            am.cancel(pIntent);
                        }
                        campaignNotClosed = false;
                        if (mEventLogger != null) {
                            mEventLogger.shutdown();
                        }
                        canOpen = false;
                        closeServiceMode();
                        if (Settings.canDrawOverlays(mContext)) {
                            closeFloatingWindow();
                        }
                        closeCampaign(R.string.campaign_aborted);
                    } else if ((!mTestTypeIter.hasNext() && mIteration >= mConfig.iterations &&
                            !checkIfCallTestNeedRedialling(getpid)) || isForceClose) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.d("runNextTest: quitting...");
                        campaignNotClosed = false;
                        if (mEventLogger != null) {
                            mEventLogger.shutdown();
                        }
                        canOpen = false;
                        closeServiceMode();
                        if (Settings.canDrawOverlays(mContext)) {
                            closeFloatingWindow();
                        }
                        closeCampaign(0);
                    } else {
                        // The next test is queued before any uploads start, so slow uploads do not
                        // push back the schedule. The delay is in seconds: a delay of 5 gives 5 *
                        // 1000 = 5000 ms before message 3 runs the next test.
                        mHandler.sendEmptyMessageDelayed(3, mConfig.delay * 1000L);
                        if (mUploadPref && canSendData && ServerStatus.getInstance(mContext).isRunning()) {
                            if (!mNetworkMonitor.is2G()) {
                                uploadDynamicEvents();
                                uploadHandoverData(mContext, mDb);
                            }

                            SharedPreferences serviceModePref = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (serviceModePref.getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                writeToFile("Upload from next iteration");
                                if (mDb != null && !mNetworkMonitor.is2G()) {
                                    uploadDynamicEventsRow();
                                }
                            } else {
                                if (mDb != null && !mNetworkMonitor.is2G()) {
                                    uploadDynamicEventsRowWithoutServiceMode();
                                }
                            }
                        }
                    }
                }
                break;

            case 1:
                // Set before cleanup so that other code reading the static flag sees the abort
                // while teardown is still going on.
                abortRequested = true;
                SharedPreferences.Editor editorNStop = getAbortpidprev.edit();
                editorNStop.putBoolean("Nonstoptest", false);
                editorNStop.apply();
                //Cancel the non-stop test alarm
                AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
                Intent intent = new Intent(mContext, NonStopTest.class);
                PendingIntent pIntent = null;
                if (Build.VERSION.SDK_INT >= 31) {
                    pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else if (Build.VERSION.SDK_INT < 31) {
                    pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                }else{
                    pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                if (am != null) {
                    am.cancel(pIntent);
                }
                campaignNotClosed = false;
                if (mEventLogger != null) {
                    mEventLogger.shutdown();
                }
                handleAbortCampaign();

                break;

            case 3:
                runNextTest();
                String ServerStatusTxt3 = "Server status " + ServerStatus.getInstance(mContext).isRunning();
                writeToFile(ServerStatusTxt3);

                // Runs on every 10th iteration, including iteration 0. Results are not uploaded on
                // 2G, but the eligibility check always runs.
                if (mIteration % 10 == 0) {
                    if (!mNetworkMonitor.is2G()) {
                        uploadTestResults();
                    }
                    eligibilityTask = new CheckEligibilityTask();
                    eligibilityTask.execute(new Void[0]);

                }
                String latestTimeStamppref = null;
                SharedPreferences prefsTest = PreferenceManager.getDefaultSharedPreferences(mContext);
                latestTimeStamppref = prefsTest.getString("nextTimeUsage", null);
                if (latestTimeStamppref != null) {
                    try {
                        // NumberFormat uses the device locale, so grouping separators in the
                        // stored value are read the way that locale writes them. A value that
                        // cannot be parsed is ignored, and only the 10-iteration schedule applies.
                        long ts = NumberFormat.getInstance().parse(latestTimeStamppref).longValue();
                        // Check more often when the next usage time is within ten minutes
                        if (ts <= 600000L) {
                            if (mIteration % 2 == 0) {
                                if (!mNetworkMonitor.is2G()) {
                                    uploadTestResults();
                                }
                                eligibilityTask = new CheckEligibilityTask();
                                eligibilityTask.execute(new Void[0]);
                            }
                        }

                    } catch (ParseException e) {
                        // nothing to do here.
                    }
                }
                uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign.handleMessage(): After run next test; trying to upload campaign events");
                SharedPreferences settings1 = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Read after the test has run, so a change to "canSend" takes effect at the next
                // message 2 upload decision.
                canSendData = settings1.getBoolean("canSend", true);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Takes baseline mobile byte counters and the current network, data type and cell, so later
     * handover checks compare against the values at this point.
     */
    private void initializeHandoverValue() {
        previousUploadBytes = TrafficStats.getMobileTxBytes();
        previousDownloadBytes = TrafficStats.getMobileRxBytes();
        previousNetworkType = mNetworkMonitor.getAdvanceNetworkType();
        previousDataType = mNetworkMonitor.getAdvanceDataType();
        previousCid = mNetworkMonitor.getCid();
        isStreamBuffering = false;
    }

    /**
     * Returns true at most once per failed call, and only when the "EnabledCCT" preference is on.
     * It consumes the failure flag and marks the next call as a redial, so calling it again
     * returns false until another call fails.
     */
    private boolean checkIfCallTestNeedRedialling(SharedPreferences prefs) {
        boolean result = false;
        boolean enable = prefs.getBoolean("EnabledCCT", false);
        if (enable && isPreviousCallFailed) {
            isPreviousCallFailed = false;
            result = true;
            isRedialedCall = true;
        }
        return result;
    }

    /**
     * Does nothing unless service mode is on and the campaign has no stream test. The same
     * condition decides whether the overlay exists.
     */
    private void closeServiceMode() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (settings.getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            if (Build.VERSION.SDK_INT >= 29) {
                // Needs root. On API 29 and later, the service mode app is found by its package
                // name in the calling package lines of the activity dump, and only then is the
                // results screen brought back to the front.
                CommandResult results = Shell.SU.run("dumpsys activity activities | head -15 | grep \"mCallingPackage\"");
                if (results.isSuccessful() && results.getStdout().contains("com.sec.android.RilServiceModeApp")) {
                    Intent indent = new Intent(mContext, OngoingResultsActivity.class);
                    indent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(indent);
                }
            } else {
                CommandResult results = Shell.SU.run("dumpsys activity activities | grep \"mFocusedActivity\" | cut -d . -f 5 | cut -d ' ' -f 1");
                // Older releases compare the trimmed activity name exactly, so any extra output
                // makes the comparison fail and nothing is started.
                if (results.isSuccessful() && results.getStdout().equals("ServiceModeApp")) {
                    Intent indent = new Intent(mContext, OngoingResultsActivity.class);
                    indent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(indent);
                }
            }
        }
    }

    public void openFloatingWindow() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The overlay is created only in service mode without a stream test. Otherwise ll and wm
        // stay unset, and the update and close methods skip their work.
        if (settings.getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            wm = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //inflate your layout
            ll = inflater.inflate(R.layout.popup, null);
            //get your button
            Button btnd = (Button) ll.findViewById(R.id.btnAbort);
            currenttesttxt = (TextView) ll.findViewById(R.id.currenttestTxt);
            iterationstxt = (TextView) ll.findViewById(R.id.iterationTxt);
            detailstxt = (TextView) ll.findViewById(R.id.DetailsTxt);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600);
            ll.setLayoutParams(params);

            // TYPE_APPLICATION_OVERLAY exists only from API 26, so older releases use
            // TYPE_SYSTEM_ALERT.
            int LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            //set layout parameters
            parameters = new WindowManager.LayoutParams(
                    450,
                    900,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            //initial position of the window
            parameters.x = 500;
            parameters.y = 1000;
            parameters.gravity = Gravity.NO_GRAVITY;
            wm.addView(ll, parameters);
            ll.setOnTouchListener(new View.OnTouchListener() {
                final WindowManager.LayoutParams updatedParameters = parameters;
                double x;
                double y;
                double pressedX;
                double pressedY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The window's position and the raw touch point are stored at press
                            // time, so each move sets the position to start + finger offset
                            // instead of adding up small deltas.
                            x = updatedParameters.x;
                            y = updatedParameters.y;
                            pressedX = event.getRawX();
                            pressedY = event.getRawY();
                            wm.updateViewLayout(ll, updatedParameters);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            updatedParameters.x = (int) (x + (event.getRawX() - pressedX));
                            updatedParameters.y = (int) (y + (event.getRawY() - pressedY));
                            wm.updateViewLayout(ll, updatedParameters);
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the touch unconsumed, so the abort button still gets
                    // its click.
                    return false;
                }
            });
            // Aborts the campaign and removes the overlay straight away, without waiting for the
            // close path.
            btnd.setOnClickListener((View v) -> {
                handleAbortCampaign();
                wm.removeView(ll);
            });
        }
    }

    public void updateFloatingWindow(String currenttest, String iteration, String details) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (settings.getBoolean("ServiceModePref", false)) {
            try {
                // ll is null when the overlay was never opened, and then nothing is updated.
                if (!mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && ll != null) {
                    TextView currenttesttxt = (TextView) ll.findViewById(R.id.currenttestTxt);
                    TextView iterationstxt = (TextView) ll.findViewById(R.id.iterationTxt);
                    TextView detailstxt = (TextView) ll.findViewById(R.id.DetailsTxt);
                    // Null or empty text leaves the current label as it is, so callers can update
                    // one field at a time.
                    if (currenttest != null) {
                        if (!currenttest.equals(""))
                            currenttesttxt.setText(currenttest);
                    }
                    if (iteration != null) {
                        if (!iteration.equals(""))
                            iterationstxt.setText(iteration);
                    }
                    if (details != null) {
                        if (!details.equals(""))
                            detailstxt.setText(details);
                    }

                    try {
                        wm.updateViewLayout(ll, parameters);

                    } catch (IllegalArgumentException e) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("window not attached");
                    }
                }
            } catch (Exception ex) {
                String exception = "Error occured while updating floating windows" + ex.toString();
                writeToFile(exception);
            }
        }
    }

    public void closeFloatingWindow() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (settings.getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            if (wm != null) {
                try {
                    // Removing a view that is not attached throws. That is caught, so calling
                    // close twice does no harm.
                    wm.removeView(ll);
                } catch (IllegalArgumentException e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("window not attached");
                }
            }
        }
    }

    /**
     * A campaign with no test type enabled is rejected with a toast and is never started.
     */
    private boolean validate() {
        boolean hasAnyTest = false;
        for (CampaignConfig.TestType type : CampaignConfig.TestType.values()) {
            if (mConfig.hasTest(type)) {
                hasAnyTest = true;
                break;
            }
        }
        if (!hasAnyTest) {
            showToast(mContext.getString(R.string.no_test_configured));
        }
        return hasAnyTest;
    }

    private boolean validate(CampaignConfig config) {
        boolean hasAnyTest = false;
        for (CampaignConfig.TestType type : CampaignConfig.TestType.values()) {
            if (config.hasTest(type)) {
                hasAnyTest = true;
                break;
            }
        }
        if (!hasAnyTest) {
            showToast(mContext.getString(R.string.no_test_configured));
        }
        return hasAnyTest;
    }

    public void startTest() {
        if (!validate()) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        Runningtestcheck = settings.getBoolean("testRunningStatusnew", false);
        // The campaign counts as busy only if the service is running and the running flag is set.
        // A stale flag left over from a killed service does not block a new start.
        if (Utils.isServiceRunning(mContext) && Runningtestcheck) {
            showToast(mContext.getString(R.string.busy));
        } else {
            Intent serviceIntent = new Intent(mContext, CallTestService.class);
            serviceIntent.setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                    .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startService(serviceIntent);
            Intent listIntent = new Intent(mContext, CampaignListActivity.class);
            listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(listIntent);
        }
    }

    public void startStreamNSTest() {
        if (!validate()) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        Runningtestcheck = settings.getBoolean("testRunningStatusnew", false);
        if (Utils.isServiceRunning(mContext) && Runningtestcheck) {
            showToast(mContext.getString(R.string.busy));
        } else {
            Intent serviceIntent = new Intent(mContext, CallTestService.class);
            serviceIntent.setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                    .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startService(serviceIntent);
            // Same as startTest, except that it opens the ongoing results screen instead of the
            // campaign list.
            Intent resultsIntent = new Intent(mContext, OngoingResultsActivity.class);
            resultsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(resultsIntent);
        }
    }

    private void checkNextTest() {
        new AlarmContinuousBroadcastReceiver();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean ran2g = settings.getBoolean("2gTechnologyRan", false);
        boolean ran3g = settings.getBoolean("3gTechnologyRan", false);
        boolean ran4g = settings.getBoolean("4gTechnologyRan", false);
        String currentNetworkTest = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("currentNetworkTest", "null");
        // Schedule the technology change check in one minute while not all technologies have run
        if (currentNetworkTest.equals("OtherNetworks") && (!ran2g || !ran3g || !ran4g)) {
            AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
            Intent intent = new Intent(mContext, TechnologyChangeBroadcastReceiver.class);
            PendingIntent pIntent = null;
            if (Build.VERSION.SDK_INT >= 31) {
                pIntent = PendingIntent.getBroadcast(mContext, 509, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else if (Build.VERSION.SDK_INT < 31) {
                pIntent = PendingIntent.getBroadcast(mContext, 509, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pIntent = PendingIntent.getBroadcast(mContext, 509, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            Calendar calendar = Calendar.getInstance();
            // 60 seconds from now in wall-clock time. RTC_WAKEUP with setExactAndAllowWhileIdle
            // fires even in Doze.
            calendar.add(Calendar.SECOND, 60);
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pIntent);
        }
    }
}
