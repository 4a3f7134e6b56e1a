package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import java.util.List;
import java.util.TimerTask;

import uk.co.talridor.rantcell.freeapppro.common.AlarmCallContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.StreamTestDto;

/**
 * Runs one test campaign on its own looper thread. It forwards stream-test callbacks to the
 * binder, records them in the database, and drives the stream alarms from the reported player
 * state.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
    private static final Gson gson = new Gson();
    public final Context mContext;
    private final CallTestBinder mBinder;
    public final CampaignConfig mConfig;
    public String mobilenumber;
    public String download;
    public String upload;
    public String httpdownload;
    private boolean canSendData;
    public int mIteration;
    private long mTestStartTime;
    private int level;
    public Database mDb;
    public String campaignId;
    private Handler mHandler;
    private boolean mUploadPref;
    private String mUploadUrl;
    public String streamteststatus;
    public String videoresolution;
    private boolean isStreamBuffering;
    private final AlarmCallContinuousBroadcastReceiver alarmcall;



    public static String status;
    static String psc = "UNKNOWN";
    double accuracy;
    private final NetworkMonitor.NetworkStateListener mNetworkStateListener;

    public final NetworkMonitor mNetworkMonitor;
    Location location;


    /**
     * Receives callbacks from StreamTest. It keeps the last byte rate and the previous timestamp
     * between calls.
     */
    private class StreamTestRecorder implements StreamTest.StreamTestListener {
        String networkOperator, networkOperatorName, networkType, networkData, ltePci, cdmaRssi,
                cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq;
        String ip, ispRegion, ispCountry, ispCity, rssi, lac, rnc, psc, cid, isp;
        public long dlbyteratestream = 0;
        private long prevTimeStamp = -1;
        private String latitude;
        private String longitude;

        @Override
        public void onStreamThroughput(long timestamp, long bytesTransferred, long startTime, long x, long y) {
            // store mbps data in database

            checkForHandOver(timestamp, "Stream_Test");
            mBinder.onStreamThroughput(timestamp, bytesTransferred, startTime, x, y);
            // The first call sees prevTimeStamp at -1, because it is saved only after the rate is
            // computed. Each later call measures against the previous callback.
            long byte_rate = bytesToByteRateAlongWithBps(bytesTransferred, prevTimeStamp, timestamp, startTime);
            dlbyteratestream = byte_rate;

            // Stream updates are persisted only when a database exists. The binder and the
            // floating window are updated either way.
            if (null != mDb) {
                mDb.addStreamTestUpdate(mIteration, timestamp, bytesTransferred);
                addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, streamteststatus, videoresolution);
            }

            updateFloatingWindow("Stream Test",
                    mIteration + "/" + mConfig.iterations, "Current Stream Test byterate" + getMbps(byte_rate));

            // save timestamp for next mbps measurement
            prevTimeStamp = timestamp;
        }

        @Override
        public void onStreamProgress(long bytesLoad, long videoDuration) {

            mBinder.onStreamProgress(bytesLoad, videoDuration);

            // Once a positive duration is known, the video has started loading, so the
            // initializing and loading timeouts are no longer needed.
            if (videoDuration > 0) {
                // This null check guards only this callback. Other callbacks call alarmcall
                // directly.
                if (alarmcall != null) {

                    alarmcall.CancelInitializingAlarm(mContext);
                    alarmcall.CancelLoadingAlarm(mContext);
                }
            }
        }

        @Override
        public void onStreamLoadedTime(long loadedTime) {
            mBinder.onStreamLoadedTime(loadedTime);

            long timestamp = System.currentTimeMillis();
            addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, "LOADED", videoresolution);


        }

        @Override
        public void onStreamInitialized(long initializedTime) {
            mBinder.onStreamInitialized(initializedTime);


            long timestamp = System.currentTimeMillis();

            // When no network is present at initialization, the network timeout is armed.
            // Otherwise any pending network alarm is cleared.
            boolean networkStatus = isNetworkAvailable();
            if (!networkStatus) {
                alarmcall.SetNetworkTimeout(mContext);
            } else {
                alarmcall.CancelNetworkAlarm(mContext);
            }

            addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, "INITIALIZED", videoresolution);
        }


    }


    /**
     * Receives callbacks from UrlStreamTest. On each result it gathers network, ISP and location
     * details and builds the upload envelope.
     */
    private class UrlStreamTestRecorder implements UrlStreamTest.StreamTestListener {

        String networkOperator, networkOperatorName, networkType, networkData, ltePci, cdmaRssi,
                cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq;
        String ip, ispRegion, ispCountry, ispCity, rssi, lac, rnc, psc, cid, isp;
        public long dlbyteratestream = 0;

        @Override
        public void onStreamResolutionChanged(String resolution) {
            mBinder.onStreamResolutionChanged(resolution);

            // Stored on the campaign, so later events from either recorder report the new
            // resolution.
            videoresolution = resolution;

            long timestamp = System.currentTimeMillis();
            addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, streamteststatus, videoresolution);
        }

        @Override
        public void onStreamVideoSize(long duration) {

        }

        @Override
        public void onStreamResult(String status, long totalBufferingDuration, long downloadedVideoSize, long avgBps, long peakBps, int lagCount, long initializedTime, long loadedTime, long lagTime, long totalTime, long s2resolution, long mediumResolution) {
            // With no database this returns before the binder is told of the result, so listeners
            // see nothing for this iteration.
            if (null == mDb) {
                // without a database the results are not stored
                return;
            }
            mBinder.onStreamResult(status, totalBufferingDuration, downloadedVideoSize, avgBps, peakBps, lagCount, initializedTime, loadedTime, lagTime, totalTime, s2resolution, mediumResolution);
            // An OK status keeps whatever label onStreamStatus last stored. Any other status
            // replaces it, so the event written below carries the failure text.
            if (!status.equals("OK")) {
                streamteststatus = status;
            }


            // A missing location permission shows a toast. Any other exception is only logged. In
            // both cases result recording carries on.
            try {
                mNetworkMonitor.addListener(mNetworkStateListener);
            } catch (SecurityException e) {
                Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                android.util.Log.d("NetworkMonitor", "Unexpected error: " + e.getMessage());
            }


            // Each key falls back to "unknown" when absent. A stored value that is empty or a
            // single space is ignored, and the field keeps its previous value.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String ispcountry = preferences.getString("ISP_COUNTRY", "unknown");
            String ispname = preferences.getString("ISP", "unknown");
            String ispcity = preferences.getString("ISP_CITY", "unknown");
            String ipnetwork = preferences.getString("ISP_IP", "unknown");
            String regionnetwork = preferences.getString("ISP_REGION", "unknown");

            // These fields belong to the recorder, so a getter that returns null keeps the value
            // from an earlier iteration rather than clearing it.
            if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                networkOperator = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
            }
            if (mNetworkMonitor.getOpName() != null) {
                networkOperatorName = mNetworkMonitor.getOpName();
            }
            if (mNetworkMonitor.getAdvanceNetworkType() != null) {
                networkType = mNetworkMonitor.getAdvanceNetworkType();
            }
            if (mNetworkMonitor.getAdvanceDataType() != null) {
                networkData = mNetworkMonitor.getAdvanceDataType();
            }

            if (!ispname.equals("") && !ispname.equals(" ")) {
                ip = ispname;
            }

            if (!ipnetwork.equals(" ") && !ipnetwork.equals("")) {
                isp = ipnetwork;
            }
            if (!regionnetwork.equals(" ") && !regionnetwork.equals("")) {
                ispRegion = regionnetwork;
            }
            if (!ispcountry.equals(" ") && !ispcountry.equals("")) {
                ispCountry = ispcountry;
            }
            if (!ispcity.equals(" ") && !ispcity.equals("")) {
                ispCity = ispcity;
            }
            if (mNetworkMonitor.getRnCid() != null) {
                rnc = mNetworkMonitor.getRnCid();
            }
            if (mNetworkMonitor.getCid() != null) {
                cid = mNetworkMonitor.getCid();
            }
            if (mNetworkMonitor.getPsc() != null) {
                psc = mNetworkMonitor.getPsc();
            }
            if (mNetworkMonitor.getLac() != null) {
                lac = mNetworkMonitor.getLac();
            }
            if (mNetworkMonitor.getRssi() != null) {
                rssi = mNetworkMonitor.getRssi();
            }

            if (mNetworkMonitor.getCDMARssi() != null) {
                cdmaRssi = mNetworkMonitor.getCDMARssi();
            }
            if (mNetworkMonitor.getCDMAEcno() != null) {
                cdmaEcNo = mNetworkMonitor.getCDMAEcno();
            }
            if (mNetworkMonitor.getCDMASnr() != null) {
                cdmaSnr = mNetworkMonitor.getCDMASnr();
            }
            if (mNetworkMonitor.getCDMACid() != null) {
                cdmaCellId = mNetworkMonitor.getCDMACid();
            }
            if (mNetworkMonitor.getlteRsrp() != null) {
                lteRsrp = mNetworkMonitor.getlteRsrp();
            }
            if (mNetworkMonitor.getlteRsrq() != null) {
                lteRsrq = mNetworkMonitor.getlteRsrq();
            }
            if (mNetworkMonitor.getltePCI() != null) {
                ltePci = mNetworkMonitor.getltePCI();
            }
            // A null or empty coordinate becomes "0", so the ExtraData string always has something
            // in that slot.
            String latitude = mNetworkMonitor.getLat();
            if (latitude == null || latitude.equalsIgnoreCase("")) {
                latitude = "0";
            } else {
                latitude = mNetworkMonitor.getLat();
            }

            String longitude = mNetworkMonitor.getLong();
            if (longitude == null || longitude.equalsIgnoreCase("")) {
                longitude = "0";
            } else {
                longitude = mNetworkMonitor.getLong();
            }
            Log.e("longitude in ping test:", longitude);


            updateFloatingWindow("Stream Test",
                    mIteration + "/" + mConfig.iterations, status);

            long timestamp = System.currentTimeMillis();


            // Both calls receive the same arguments, so each result is written through both
            // database methods.
            mDb.addStreamTestResult(mIteration, mTestStartTime, totalBufferingDuration, downloadedVideoSize, avgBps, peakBps, lagCount, timestamp, status, initializedTime, loadedTime, lagTime, totalTime, s2resolution, mediumResolution);
            mDb.addStreamTestResultFailed(mIteration, mTestStartTime, totalBufferingDuration, downloadedVideoSize, avgBps, peakBps, lagCount, timestamp, status, initializedTime, loadedTime, lagTime, totalTime, s2resolution, mediumResolution);

            addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, streamteststatus, videoresolution);

            mDb.setVideoDuration(totalBufferingDuration);

            EnvelopeDto envelope = new EnvelopeDto();

            String carrier = mNetworkMonitor.getOpName();
            if (carrier.equals("")) {
                carrier = "UNKNOWN";
            }
            String mcc = mNetworkMonitor.getMcc();
            if (mcc == null) {
                mcc = "UNKNOWN";
            }
            String mnc = mNetworkMonitor.getMnc();
            if (mnc == null) {
                mnc = "UNKNOWN";
            }
            // Built as mcc + mnc + "_" + carrier. For example, mcc "234", mnc "10" and carrier
            // "Net" give "23410_Net". A null mcc or mnc is written as "UNKNOWN".
            String opname = mcc + mnc + "_" + carrier;

            String ip1 = mNetworkMonitor.getRnCid();
            String ip6 = mNetworkMonitor.getCid();
            String ip8 = getDeviceName();
            String ip5 = mNetworkMonitor.getLac();
            String ip7 = mNetworkMonitor.getPsc();
            String ip9 = mNetworkMonitor.getltePci();
            // The fields are joined with "/" in a fixed order, which anyone reading ExtraData
            // relies on. String concatenation writes a null value as "null", so the slot count
            // stays the same.
            String appname = ip6 + "/" + ip1 + "/" + ip8 + "/" + opname + "/" + mNetworkMonitor.getAdvanceNetworkType() + "/" + ip5 + "/" + ip7 + "/" + ip9 + "/" + mNetworkMonitor.getAdvanceDataType() + "/" + mConfig.campaignName + "/" +
                    download + "/" + upload + "/" + httpdownload + "/" + mobilenumber + "/" + latitude + "/" + longitude;


            try {

                Database.StreamTestResult lastStreamTest = (Database.StreamTestResult) mDb.getResults(CampaignConfig.TestType.STREAM_TEST);

                List<Database.StreamTestResult.StreamResult.StreamTestIteration> streamTestList = lastStreamTest.streamResult.iterations;
                if (null != lastStreamTest) {
                    envelope.StreamTest = new StreamTestDto();

                    // mIteration counts from 1 and the iteration list from 0, so iteration 3 reads
                    // element 2.
                    Database.StreamTestResult.StreamResult.StreamTestIteration streamTest = streamTestList.get((mIteration - 1));
                    envelope.StreamTest.CampaignId = campaignId;
                    envelope.StreamTest.Iteration = streamTest.iteration;
                    envelope.StreamTest.StartTime = streamTest.starttime;
                    envelope.StreamTest.EndTime = streamTest.endtime;
                    envelope.StreamTest.Status = streamTest.status;
                    envelope.StreamTest.AvgBps = streamTest.avgBps;
                    envelope.StreamTest.PeakBps = streamTest.peakBps;
                    envelope.StreamTest.TotalBytes = streamTest.totalBytes;
                    envelope.StreamTest.TotalTime = streamTest.totalTime;
                    envelope.StreamTest.InitializedTime = streamTest.launchtime;
                    envelope.StreamTest.LoadedTime = streamTest.loadtime;
                    envelope.StreamTest.LagsTime = streamTest.lagtime;
                    envelope.StreamTest.LagCounts = streamTest.stallevent;
                    envelope.StreamTest.PerformanceRating = streamTest.perfomanceRatingString;
                    envelope.StreamTest.SmallResolutionCount = streamTest.res240;
                    envelope.StreamTest.MediumResolutionCount = streamTest.res360;
                    envelope.StreamTest.LargeResolutionCount = streamTest.res480;
                    envelope.StreamTest.Hd720ResolutionCount = streamTest.res720;
                    envelope.StreamTest.Hd1080ResolutionCount = streamTest.res1080;
                    envelope.StreamTest.HighResolutionCount = streamTest.resHigh;
                    envelope.StreamTest.ExtraData = appname;

                }

                gson.toJson(envelope);
                String serveradderess = ApplicationSettings.getPref("url_address", null);
                // The URL is rebuilt from the url_address preference on every result, so a changed
                // server address takes effect on the next iteration.
                mUploadUrl = serveradderess + "/service/testresults";


                // Message 2 is sent on every path, including the exception path, so the handler
                // moves on whether or not the envelope could be built.
                if (mUploadPref) {

                    mHandler.sendEmptyMessage(2);

                    if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
                        // connectivity is checked only; nothing is sent from here
                    }
                } else {
                    mHandler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onStreamResults(): JSON Exception;", e);
                mHandler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onStreamStatus(ProgressHandler.StreamTestStatus status) {
            mBinder.onStreamStatus(status);

            // Set before the alarms are adjusted, so the flag always reflects the latest status,
            // including the statuses not handled below.
            isStreamBuffering = status.equals(ProgressHandler.StreamTestStatus.BUFFERING);

            if (null != mDb) {
                long timestamp = System.currentTimeMillis();
                addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, streamteststatus, videoresolution);
            }


            // The level records how far playback got: 1 means initializing, 2 loading and 3
            // playing. A later BUFFERING status uses it to say which phase stalled.
            if (status.equals(ProgressHandler.StreamTestStatus.INITIALIZING)) {
                alarmcall.SetIntializeTimeout(mContext);

                alarmcall.CancelBufferingAlarm(mContext);
                level = 1;
            } else if (status.equals(ProgressHandler.StreamTestStatus.LOADING)) {

                alarmcall.SetLoadingTimeout(mContext);

                alarmcall.CancelBufferingAlarm(mContext);
                level = 2;
            } else if (status.equals(ProgressHandler.StreamTestStatus.BUFFERING)) {

                alarmcall.SetBufferTimeout(mContext);

            } else if (status.equals(ProgressHandler.StreamTestStatus.LOADED)) {

                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
            } else if (status.equals(ProgressHandler.StreamTestStatus.INITIALIZED)) {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
            } else if (status.equals(ProgressHandler.StreamTestStatus.PLAYING)) {

                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
                level = 3;
            } else if (status.equals(ProgressHandler.StreamTestStatus.STOPPED)) {

                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
            }


            // CLOSING is stored as "PLAYING" and CLOSED as "ENDED". Every other status except
            // BUFFERING is stored under its enum name.
            if (status.equals(ProgressHandler.StreamTestStatus.CLOSING)) {
                streamteststatus = "PLAYING";
            } else if (status.equals(ProgressHandler.StreamTestStatus.CLOSED)) {
                streamteststatus = "ENDED";
            } else if (status.equals(ProgressHandler.StreamTestStatus.BUFFERING)) {
                // Level 0 means no phase has been seen yet in this campaign, and it is labelled
                // the same as initializing.
                if (level == 1 || level == 0) {
                    streamteststatus = "INITIALIZING BUFFER";
                } else if (level == 2) {
                    streamteststatus = "LOADING BUFFERING";
                } else {
                    streamteststatus = status.toString();
                }
            } else {
                streamteststatus = status.toString();
            }


        }
    }

    /**
     * Each run picks a location sampling rate and an Indoor or Outdoor label from the accuracy of
     * the current fix.
     */
    private class TimerTaskToGetLocation extends TimerTask {
        @Override
        public void run() {

            // A handler is created on the main looper only if none exists yet. An existing
            // mHandler is reused, whatever looper it has.
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            if (mContext == null) {
                return;
            }

            // The fused location request is started from the handler's thread, and its listeners
            // are registered there.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (mContext == null) {
                        return;
                    }

                    FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
                    fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {

                                    // A null fix leaves the stored TestType and the sampling rate
                                    // as they were.
                                    if (location == null) {
                                        return;
                                    }
                                    accuracy = location.getAccuracy();
                                    SharedPreferences prefs = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();


                                    // getAccuracy is in metres. A fix accurate to 8 m or worse is
                                    // treated as indoor and calls fn_getlocation(5000, 20). A
                                    // better fix is treated as outdoor and calls
                                    // fn_getlocation(1000, 10).
                                    if (accuracy >= 8) {
                                        fn_getlocation(5000, 20);
                                        editor.putString("TestType", "Indoor");
                                    } else {
                                        fn_getlocation(1000, 10);
                                        editor.putString("TestType", "Outdoor");
                                    }

                                    // apply writes to disk in the background, so a read straight
                                    // after still sees the new value in memory.
                                    editor.apply();
                                }

                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                            });

                }
            });


        }
    }


}
