package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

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
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;

//    Campaign to run the Tests
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

    public final Context mContext;
    public final CampaignConfig mConfig;
    private final CallTestBinder mBinder;

    private final Handler mServiceHandler;
    public Database mDb;
    private EventLoggerThread mEventLogger;
    public int mIteration;
    private AbstractTest mCurrentTest;
    private boolean mUploadPref;


    final Handler handler = new Handler();
    public String streamteststatus;
    public String videoresolution;
    private final List<Object> failedUploads;
    JSONObject lbs_object;
    private boolean canSendData;

    private boolean failedpingTableempty;
    private boolean failedSpeedDlTableempty;
    private boolean failedSpeedUlTableempty;
    private boolean failedCallTestTableempty;
    private boolean failedHttpTableempty;
    private boolean failedHttpUlTableempty;
    private boolean failedStreamTableempty;
    private boolean failedSmsTableempty;
    private boolean failedCETableempty;
    private boolean failedSCETableempty, failedCETableemptyrow;
    private boolean failedWebTableempty;
    private boolean failedIperfTableempty;


    private final AlarmCallContinuousBroadcastReceiver alarmcall;
    static boolean waitingForReply = false;
    private static boolean canOpen = false;
    public String campaignId;
    PowerManager.WakeLock wl;


    // A thread that waits till all the uploads are done
    private class waitThread extends Thread {
        private boolean bwLoop = true;

        public waitThread() {
        }

        @Override
        public void run() {
            while (bwLoop) {
                try {
                    Thread.sleep(100);
                    if (!waitingForReply) {
                        bwLoop = false;
                        checkTables();
                        // The config cursor is read and closed before any status is written, so
                        // the status below reflects the state at the end of the run.
                        final Cursor cursor = mDb.getConfigCursor();

                        final String campaignStatus = Database.getCampaignStatus(cursor);
                        if (cursor != null) {
                            cursor.close();
                        }
                        boolean isHandOverDone = false;
                        // Handover counts as done only when no handover rows are pending. If mDb
                        // is null the flag stays false, which makes the upload count as failed.
                        if (mDb != null && mDb.getHandoverData(true).size() == 0) {
                            isHandOverDone = true;
                        }

                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // Final status needs every failed-upload check to pass: the in-memory list
                        // is empty, sending was allowed, each per-test failed table is empty, the
                        // CE row check passed and no handover rows remain. Any one failing marks
                        // the upload as failed below.
                        if (failedUploads.isEmpty() && canSendData && failedpingTableempty && failedSpeedDlTableempty && failedSpeedUlTableempty && failedCallTestTableempty && failedHttpTableempty && failedHttpUlTableempty && failedSmsTableempty && failedStreamTableempty && failedSCETableempty && failedCETableempty && failedCETableemptyrow && isHandOverDone && failedWebTableempty && failedIperfTableempty) {
                            // Status changes only when uploading is enabled. With uploading off,
                            // the stored COMPLETED or ABORTED status is left as it is.
                            if (mUploadPref) {
                                if (campaignStatus.equalsIgnoreCase("COMPLETED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.UPLOADED);
                                }
                                if (campaignStatus.equalsIgnoreCase("ABORTED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                                }
                            }
                        } else if (!canSendData) {
                            if (mUploadPref) {
                                if (campaignStatus.equalsIgnoreCase("COMPLETED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
                                }
                                if (campaignStatus.equalsIgnoreCase("ABORTED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.ABORTED_UPLOAD_FAILED);
                                }
                            }
                        } else if (!failedUploads.isEmpty() || !failedpingTableempty || !failedSpeedDlTableempty || !failedSpeedUlTableempty || !failedCallTestTableempty || !failedHttpTableempty || !failedHttpUlTableempty || !failedSmsTableempty || !failedStreamTableempty || !failedSCETableempty || !failedCETableempty || !failedCETableemptyrow || !isHandOverDone || !failedWebTableempty || !failedIperfTableempty) {

                            if (mUploadPref) {
                                if (campaignStatus.equalsIgnoreCase("COMPLETED")) {
                                    writeToFile("Failed array" + failedUploads.toString());
                                    mDb.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
                                }
                                if (campaignStatus.equalsIgnoreCase("ABORTED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.ABORTED_UPLOAD_FAILED);
                                }
                            }
                        }

                        //reset the value
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("needToSwap", false);
                        edit.apply();

                        // Failed uploads are cleared and canOpen reset before the database is
                        // closed, so the next campaign starts from an empty state.
                        failedUploads.clear();
                        canOpen = false;

                        closeServiceMode();
                        // mDb is nulled after closing. Listener callbacks check mDb for null
                        // before inserting, so late stream updates are dropped instead of writing
                        // to a closed database.
                        mDb.closeDatabase();
                        mDb = null;
                        // Call update campaign handler
                        mServiceHandler.sendEmptyMessage(0);

                        if (mEventLogger != null) {
                            mEventLogger.shutdown();
                        }
                        mCurrentTest = null;

                        //Release wakelock
                        if (wl != null) {
                            // The wake lock is released only when it is held and only on SDK
                            // levels above 23. On lower levels it stays held.
                            if (Build.VERSION.SDK_INT > 23) {
                                if (wl.isHeld()) {
                                    wl.release();
                                }
                            }
                        }

                        // Start next scheduled test or stop scheduler
                        checkNextTest();
                        quit();

                        // Non-stop test
                        final SharedPreferences preferencesnonstop = PreferenceManager.getDefaultSharedPreferences(mContext);
                        if (preferencesnonstop.getBoolean("Nonstoptest", false)) {

                            String campaignName = preferencesnonstop.getString("CampaignName", "UNTITLED");
                            // The campaign name is cut back to the part before the first space or
                            // underscore, so repeated runs don't pile up timestamps. For example
                            // "Drive_01012024_10.30" becomes "Drive", then a new "_ddMMyyyy_HH.mm"
                            // suffix is added.
                            if (campaignName.contains("_")) {
                                String[] split = campaignName.split("[\\s_]+");
                                campaignName = split[0];
                            }
                            // The saved name can hold the literal text "null", so it is treated
                            // the same as a missing name.
                            if (campaignName == null || campaignName.equals("null")) {
                                campaignName = "UNTITLED";
                            }
                            final String timeStampsff = new SimpleDateFormat("ddMMyyyy_HH.mm", Locale.UK).format(new java.util.Date());
                            campaignName = campaignName + "_" + timeStampsff;
                            mConfig.campaignName = campaignName;
                            Log.d("nonstoptest", "run: " + new Gson().toJson(mConfig));
                            SetAlarmNonStop(mContext, mConfig);
                        }

                        final SharedPreferences cctpreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        boolean ccEnabledCCT = cctpreferences.getBoolean("EnabledCCT", false);
                        int total_Count = cctpreferences.getInt("TotalCount", 0);
                        if (ccEnabledCCT) {
                            // CCT repeats are rescheduled only while TotalCount is positive. At
                            // zero the CCT flag is cleared so the cycle stops.
                            if (total_Count > 0) {
                                SetAlarm(mContext, "1");
                            } else {
                                SharedPreferences.Editor editor = cctpreferences.edit();
                                editor.putBoolean("EnabledCCT", false);
                                editor.apply();
                            }
                        }


                        boolean dsenabledcct = cctpreferences.getBoolean("DSEnabledCCT", false);
                        cctpreferences.getString("DSlist", "");
                        int dstotal_count = cctpreferences.getInt("DSTotalCount", 0);
                        if (dsenabledcct) {
                            if (dstotal_count > 0) {
                                uk.co.talridor.rantcell.freeapppro.common.Log.i("INVOKED----------------");
                                if (dsenabledcct) {
                                    String dsdn = cctpreferences.getString("DSlist", "");
                                    // DSlist holds "key-value" entries separated by commas, for
                                    // example "111-A,222-B". A LinkedHashMap keeps their order so
                                    // the index below picks a stable entry. An entry without a "-"
                                    // throws, and the outer catch logs it.
                                    StringTokenizer token = new StringTokenizer(dsdn, ",");
                                    HashMap<String, String> map = new LinkedHashMap<String, String>();
                                    // Entries are "key-value" pairs separated by commas
                                    while (token.hasMoreTokens()) {
                                        String e = token.nextToken();
                                        String[] split = e.split("-");
                                        map.put(split[0], split[1]);
                                    }
                                    List<String> keyset = null;
                                    // keyset is built only on API N and above. On lower levels it
                                    // stays null, the keyset.get call below throws, and that pass
                                    // is logged by the outer catch.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        keyset = map.keySet().stream().collect(Collectors.toList());
                                    }
                                    // The selection index moves on by one entry each run and wraps
                                    // to 0 past the end. With 3 entries and a stored index of 2,
                                    // it becomes 3 and then wraps to 0.
                                    int abc = cctpreferences.getInt("DSNumberNeedtoBeSelected", 0);
                                    abc++;
                                    // DSTotalCount counts the runs left. The next run is scheduled
                                    // only if more than one remained. Otherwise all DS settings
                                    // are reset so no further runs start.
                                    int size = dstotal_count - 1;
                                    if (size > 0) {
                                        SharedPreferences.Editor editor = cctpreferences.edit();
                                        // Wrap around to the first entry after the last one
                                        if (abc >= map.size()) {
                                            abc = 0;
                                        }
                                        editor.putInt("DSNumberNeedtoBeSelected", abc);
                                        editor.putInt("DSTotalCount", size);
                                        editor.putString("DSDN", map.get(keyset.get(abc)));
                                        editor.apply();
                                        uk.co.talridor.rantcell.freeapppro.common.Log.e("IN-------" + abc + "." + size + map.get(keyset.get(abc)));
                                        mConfig.phoneNumber = keyset.get(abc);
                                        final SimpleDateFormat gmtDateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                                        String timeStamp = gmtDateFormat.format(new java.util.Date());
                                        mConfig.campaignName = cctpreferences.getString("DScn", "") + "_" + keyset.get(abc) + "_" + timeStamp;
                                        // The next test is posted on the looper of the handler
                                        // created with this object, 30 seconds later, which gives
                                        // this campaign time to finish shutting down.
                                        Looper looper = handler.getLooper();
                                        Handler mainHandler = new Handler(looper);
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                CommonFunctions commonFunctions = new CommonFunctions();
                                                commonFunctions.startTestNonStopTest(mContext, mConfig);
                                            }
                                        }, 30000L);
                                    } else {
                                        SharedPreferences.Editor editor = cctpreferences.edit();
                                        editor.putBoolean("DSEnabledCCT", false);
                                        editor.putString("DSDN", "");
                                        editor.putInt("DSNumberNeedtoBeSelected", 0);
                                        editor.putInt("DSTotalCount", 0);
                                        editor.apply();
                                    }
                                }
                            } else {
                                SharedPreferences.Editor editor = cctpreferences.edit();
                                editor.putBoolean("DSEnabledCCT", false);
                                editor.putString("DSDN", "");
                                editor.putInt("DSNumberNeedtoBeSelected", 0);
                                editor.putInt("DSTotalCount", 0);
                                editor.apply();
                            }
                        }

                        // The break leaves the polling loop after a single pass once no reply is
                        // awaited. bwLoop is already false at this point as well.
                        break;

                    }
                } catch (InterruptedException e) {
                    bwLoop = false;

                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("EventLoggerThread.run(): Exception: ", e);
                }
            }
            uk.co.talridor.rantcell.freeapppro.common.Log.d("EventLoggerThread.run(): Escaped the loop; thread exiting...");
        }

        public void shutdown() {
            bwLoop = false;
        }
    }

    private class UrlStreamTestRecorder implements UrlStreamTest.StreamTestListener {
        public long dlbyteratestream = 0;
        private long prevTimeStamp = -1;

        String lteRsrp, lteRsrq, rssi, cdmaRssi, cdmaEcNo, cdmaCellId, cdmaSnr, ltePci, isp, rnc, psc, lac, cid, networkOperator, networkOperatorName, networkType, networkData, ispCity, ispRegion, ispCountry, ip;

        public UrlStreamTestRecorder() {
        }

        @Override
        public void onStreamThroughput(long timeStamp, long bytes, long bps, long tt, long filesize) {
            checkForHandOver(timeStamp, "Stream_Test");
            //Broadcast
            mBinder.onStreamThroughput(timeStamp, bytes, bps, tt, filesize);
            // database insert
            dlbyteratestream = bytesToByteRateAlongWithBps(bytes, prevTimeStamp, timeStamp, bps);
            if (mDb != null) {
                mDb.addStreamTestUpdate(mIteration, timeStamp, bytes);
                addStreamCampaignEvent(campaignId, timeStamp, dlbyteratestream, streamteststatus, videoresolution);
            }

            updateFloatingWindow("Stream Test", mIteration + "/" + mConfig.iterations, "Current Stream Test byterate" + getMbps(dlbyteratestream));
            // The timestamp is saved after the rate is worked out, so the next callback measures
            // against this one.
            prevTimeStamp = timeStamp;
        }

        @Override
        public void onStreamProgress(long max, long bytes) {
            //Broadcast
            mBinder.onStreamProgress(max, bytes);
            //Canceling Alarm

            if (bytes > 0 && alarmcall != null) {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
            }
        }

        @Override
        public void onStreamLoadedTime(long loadedTime) {
            //Broadcast
            mBinder.onStreamLoadedTime(loadedTime);
            // database insert
            long currentTimeMillis = System.currentTimeMillis();
            // The LOADED event reuses the last throughput rate worked out, or 0 if no throughput
            // callback has arrived yet.
            addStreamCampaignEvent(campaignId, currentTimeMillis, dlbyteratestream, "LOADED", videoresolution);
        }

        @Override
        public void onStreamInitialized(long initTime) {
            //Broadcast
            mBinder.onStreamInitialized(initTime);
            long currentTimeMillis = System.currentTimeMillis();

            // With no network at initialization a network timeout alarm is set. Otherwise any
            // pending one is cancelled.
            if (!isNetworkAvailable()) {
                // Initialising Alarm
                alarmcall.SetNetworkTimeout(mContext);
            } else {
                alarmcall.CancelNetworkAlarm(mContext);
            }
            // database insert
            addStreamCampaignEvent(campaignId, currentTimeMillis, dlbyteratestream, "INITIALIZED", videoresolution);
        }

        @Override
        public void onStreamLagged(long lagTime, int lagCount) {
            //Broadcast
            mBinder.onStreamLagged(lagTime, lagCount);
        }
    }


}
