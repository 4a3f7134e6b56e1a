package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import java.util.List;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.DownloadTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.UploadTestDto;

/**
 * Runs a test campaign on its own handler thread, handling messages and location updates, and
 * records throughput samples and results in mDb.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

    private static final Gson gson = new Gson();
    static String psc = "UNKNOWN";

    public final Context mContext;

    public Database mDb;

    public final CampaignConfig mConfig;

    private long mTestStartTime;

    private String mUploadUrl;

    private final CallTestBinder mBinder;

    private Handler mHandler;

    private boolean mIsAborted;

    public int mIteration;

    private boolean mUploadPref;

    public final NetworkMonitor mNetworkMonitor;

    public String campaignId;
    public String download;
    public String upload;
    public String httpdownload;
    public String httpupload;
    public String mobilenumber;
    private boolean canSendData;
    public static String status;

    /**
     * Receive the results for throughput tests
     */
    private class SpeedTestRecorder implements SpeedTest.SpeedTestListener {
        /**
         * -1 means no sample has been seen yet in this direction. Download and upload keep
         * separate previous timestamps so each rate is measured only against its own last sample.
         */
        private long prevTimeStamp = -1;
        private long prevTimeStampUL = -1;

        @Override
        public void onFtpThroughput(long ts, long bytesRead, long txTime, long bps, long peakBps, boolean isDownload) {
            mBinder.onFtpThroughput(ts, bytesRead, txTime, bps, peakBps, isDownload);

            String testName = isDownload ? "Ftp_Download_Test" : "Ftp_Upload_Test";
            checkForHandOver(ts, testName);

            if (mDb != null) {
                if (isDownload) {
                    // The byte rate is derived from this sample and the previous download
                    // timestamp. prevTimeStamp must be updated only after this call, or the
                    // interval would collapse to zero.
                    long bytesPerSec = bytesToByteRateAlongWithBps(bytesRead, prevTimeStamp, ts, txTime);
                    mDb.addDownloadUpdate(mIteration, ts, bytesRead);
                    addCampaignEvent(campaignId, ts, "DL_BYTERATE", String.valueOf(bytesPerSec));
                    updateFloatingWindow("DL Test", mIteration + "/" + mConfig.iterations, "Current DL rate " + getMbps(bytesPerSec));
                    prevTimeStamp = ts;
                }else{
                    long bytesPerSec = bytesToByteRateAlongWithBps(bytesRead, prevTimeStampUL, ts, txTime);
                    mDb.addUploadUpdate(mIteration, ts, bytesRead);
                    addCampaignEvent(campaignId, ts, "UL_BYTERATE", String.valueOf(bytesPerSec));
                    updateFloatingWindow("UL Test", mIteration + "/" + mConfig.iterations, "Current UL rate" + getMbps(bytesPerSec));
                    prevTimeStampUL = ts;
                }
            }
        }

        @Override
        public void onFtpProgress(int bytesChecked, long fileSize, long txTime, boolean isDownload) {
            mBinder.onFtpProgress(bytesChecked, fileSize, txTime, isDownload);
        }

        @Override
        public void onFtpStatus(int status, ProgressHandler.SpeedTestStatus state, boolean isDownload) {
            mBinder.onFtpStatus(status, state, isDownload);
        }

        @Override
        public void onFtpDownloadSize(long downloadSize) {
            mDb.setFtpDownloadSize(downloadSize);
        }

        @Override
        public void onFtpResult(String resultCode, String description, boolean isDownload) {
            if (mDb != null) {
                // Only "ok" and "abort requested" skip the zero-sample fill below. Any other
                // result code, compared in lower case, is treated as a failed test.
                switch (resultCode.toLowerCase()) {
                    case "abort requested":
                    case "ok":

                        break;
                    default:
                        // In case of failed testcases
                        long ts = System.currentTimeMillis();

                        if (isDownload) {
                            // A failed iteration that produced no samples gets two zero-byte
                            // samples one second apart, for example at ts-1000 and ts. This gives
                            // the iteration a time span with zero throughput instead of no data.
                            // It is skipped if any sample already exists.
                            if (mDb.getDownloadCount(mIteration) == 0) {
                                mDb.addDownloadUpdate(mIteration, (ts - 1000), 0);
                                addCampaignEvent(campaignId, (ts - 1000), "DL_BYTERATE", String.valueOf(0));

                                mDb.addDownloadUpdate(mIteration, ts, 0);
                                addCampaignEvent(campaignId, ts, "DL_BYTERATE", String.valueOf(0));
                            }
                        } else {
                            if (mDb.getUploadCount(mIteration) == 0) {
                                mDb.addUploadUpdate(mIteration, (ts - 1000), 0);
                                addCampaignEvent(campaignId, (ts - 1000), "UL_BYTERATE", String.valueOf(0));

                                mDb.addUploadUpdate(mIteration, ts, 0);
                                addCampaignEvent(campaignId, ts, "UL_BYTERATE", String.valueOf(0));
                            }
                        }
                }

                mBinder.onFtpResult(resultCode, description, isDownload);
                long ts = System.currentTimeMillis();

                if (isDownload){
                    // Each result is written both to the result table and to the failed table. The
                    // failed row is removed only after the server answers 200, so rows that were
                    // never sent stay in the failed table.
                    mDb.addDownloadResult(mIteration, mTestStartTime, ts, resultCode, description);
                    mDb.addDownloadResultFailed(mIteration, mTestStartTime, ts, resultCode, description);

                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = p.edit();
                    // The download end time is stored so that the following upload result can use
                    // it as its start time.
                    editor.putLong("dlEndTime", System.currentTimeMillis());
                    editor.apply();

                    updateFloatingWindow("DL Test", mIteration + "/" + mConfig.iterations, resultCode);
                }
                else {
                    updateFloatingWindow("UL Test", mIteration + "/" + mConfig.iterations, resultCode);

                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // If no download end time was ever stored, the upload start falls back to the
                    // campaign's test start time.
                    long dlEndTime = p.getLong("dlEndTime", mTestStartTime);

                    mDb.addUploadResult(mIteration, dlEndTime, ts, resultCode, description);
                    mDb.addUploadResultFailed(mIteration, dlEndTime, ts, resultCode, description);
                }

                // Message 2 is sent after every upload result. A download result sends it only
                // when ftpFileSize is 0 or the campaign was aborted.
                if (!isDownload || ((mConfig.ftpFileSize == 0) || (mIsAborted))) {
                    mHandler.sendEmptyMessage(2);
                }

                EnvelopeDto model = new EnvelopeDto();

                String operatorName = mNetworkMonitor.getOpName();
                // An empty operator name becomes "UNKNOWN". For example, mcc "234", mnc "10" and
                // an empty name give "23410_UNKNOWN".
                operatorName = operatorName.equals("") ? "UNKNOWN" : operatorName;

                // Safely get the values for concatenation
                String mcc = mNetworkMonitor.getMcc();
                String mccValue = (mcc != null) ? mcc : "UNKNOWN"; // Defaults to non-null string

                String mnc = mNetworkMonitor.getMnc();
                String mncValue = (mnc != null) ? mnc : "UNKNOWN"; // Defaults to non-null string

                String mccmnc = mccValue + mncValue + "_" + operatorName;
                String rncid = mNetworkMonitor.getRnCid();
                String cid = mNetworkMonitor.getCid();

                String DeviceName = getDeviceName();
                String advanceNetworkType = mNetworkMonitor.getAdvanceNetworkType();
                String lac = mNetworkMonitor.getLac();
                String psc = mNetworkMonitor.getPsc();
                String ltePci1 = mNetworkMonitor.getltePci();
                String advanceDataType = mNetworkMonitor.getAdvanceDataType();

                String lat = mNetworkMonitor.getLat();
                // A missing or empty latitude or longitude is sent as "0".
                if (lat == null || lat.equalsIgnoreCase(""))
                    lat = "0";
                else
                    lat = mNetworkMonitor.getLat();

                // Longitude
                String longitude = mNetworkMonitor.getLong();
                if (longitude == null || longitude.equalsIgnoreCase(""))
                    longitude = "0";
                else
                    longitude = mNetworkMonitor.getLong();

                // Details sent as extra data with the result
                String eventDetails = cid + "/" + rncid + "/" + DeviceName + "/" + mccmnc + "/" +
                        advanceNetworkType + "/" + lac + "/" + psc + "/" + ltePci1 + "/" + advanceDataType + "/" + mConfig.campaignName + "/"
                        + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/"  + lat + "/" + longitude;

                Database.SpeedTestResult result = null;

                try {
                    // Any exception from here on, including a cast failure, a missing iteration or
                    // a malformed connection time, is caught below. When that happens, the result
                    // is logged and not uploaded.
                    result = (Database.SpeedTestResult) mDb.getResults(CampaignConfig.TestType.SPEED_TEST);

                    List<Database.SpeedTestResult.FtpResult.SpeedTestIteration> dlSpeedTestResults = result.dlResult.iterations;
                    List<Database.SpeedTestResult.FtpResult.SpeedTestIteration> ulSpeedTestResults = result.ulResult.iterations;
                    Database.SpeedTestResult.FtpResult.SpeedTestIteration iterationResult;

                    if (isDownload){
                        // Download Test
                        model.DownloadTest = new DownloadTestDto();

                        // -1 because dlSpeedTestResults must have an index starting 0 not 1
                        iterationResult = dlSpeedTestResults.get(mIteration-1);
                        model.DownloadTest.CampaignId = campaignId;
                        model.DownloadTest.Iteration = iterationResult.iteration;
                        model.DownloadTest.StartTime = iterationResult.starttime;
                        model.DownloadTest.EndTime = iterationResult.endtime;
                        model.DownloadTest.Status = iterationResult.status;
                        model.DownloadTest.AvgBps = iterationResult.avgBps;
                        model.DownloadTest.PeakBps = iterationResult.peakBps;
                        model.DownloadTest.TotalBytes = iterationResult.totalBytes;
                        model.DownloadTest.TotalTime = iterationResult.totalTime;
                        String ftpConnSetupTime = iterationResult.ftpConnectionTime;
                        // ftpConnectionTime is expected to be "DET/FSA". Without a "/", index 1
                        // throws and the result is not sent.
                        String DET = ftpConnSetupTime.split("/")[0];
                        String FSA = ftpConnSetupTime.split("/")[1];
                        model.DownloadTest.DET = DET;
                        model.DownloadTest.FSA = FSA;
                        model.DownloadTest.ExtraData = eventDetails;
                    }
                    else{
                        // Upload Test
                        model.UploadTest = new UploadTestDto();

                        // -1 because ulSpeedTestResults must have an index starting 0 not 1
                        iterationResult = ulSpeedTestResults.get(mIteration-1);
                        model.UploadTest.CampaignId = campaignId;
                        model.UploadTest.Iteration = iterationResult.iteration;
                        model.UploadTest.StartTime = iterationResult.starttime;
                        model.UploadTest.EndTime = iterationResult.endtime;
                        model.UploadTest.Status = iterationResult.status;
                        model.UploadTest.AvgBps = iterationResult.avgBps;
                        model.UploadTest.PeakBps = iterationResult.peakBps;
                        model.UploadTest.TotalBytes = iterationResult.totalBytes;
                        model.UploadTest.TotalTime = iterationResult.totalTime;
                        String ftpConnSetupTime = iterationResult.ftpConnectionTime;
                        // ftpConnectionTime is expected to be "DET/FSA". Without a "/", index 1
                        // throws and the result is not sent.
                        String DET = ftpConnSetupTime.split("/")[0];
                        String FSA = ftpConnSetupTime.split("/")[1];
                        model.UploadTest.DET = DET;
                        model.UploadTest.FSA = FSA;
                        model.UploadTest.ExtraData = eventDetails;
                    }

                    String jsonTest = gson.toJson(model);

                    String appUrlPref = ApplicationSettings.getPref("url_address", null);
                    // The upload URL is rebuilt from the stored server address on every result, so
                    // a change to the address applies to the next result.
                    mUploadUrl = appUrlPref + "/service/testresults";

                    // The result is sent only when uploading is enabled, the device is online, the
                    // server reports that it is running, and canSendData is set. Otherwise the row
                    // stays in the failed table.
                    if (mUploadPref && ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
                        if (canSendData) {
                            HTTPUtils.postUploadToServerAsync10secs(mContext, mUploadUrl, jsonTest, response -> {
                                // This callback runs after the asynchronous post completes. Only a
                                // 200 response clears the failed-table row for this iteration. A
                                // deletion error is logged and does not affect the campaign.
                                if (200 == response) {
                                    if (isDownload) {
                                        try {
                                            mDb.deleteFailedTableRow(mContext, "download_result_failed", mIteration);
                                        } catch (Exception e) {
                                            Log.e("Error", e);
                                        }
                                    } else {
                                        try {
                                            mDb.deleteFailedTableRow(mContext, "upload_result_failed", mIteration);
                                        } catch (Exception e) {
                                            Log.e("Error", e);
                                        }
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    Log.e("Campaign.onFtpResults(): JSON Exception;", e);
                }
            }
        }
    }

}
