package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import java.util.List;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.HttpDownloadTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.HttpUploadTestDto;

/**
 * Runs a campaign on its own handler thread; handleMessage receives messages such as code 2 and
 * location updates arrive through LocationListener.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
    public static String status;
    private static final Gson gson = new Gson();
    static String psc = "UNKNOWN";

    public final CampaignConfig mConfig;
    public final NetworkMonitor mNetworkMonitor;
    public final Context mContext;

    private Handler mHandler;

    private boolean mIsAborted;
    private final CallTestBinder mBinder;
    public int mIteration;
    private int mErrId;
    public String campaignId;
    private String mDbName;
    public Database mDb;
    private long mTestStartTime;
    private String mUploadUrl;
    public String mobilenumber;


    public String download, upload, httpdownload, httpupload;

    private boolean mUploadPref;
    private boolean canSendData;

    /**
     * Receives HTTP speed-test callbacks, passes each one on to the binder and records the samples
     * and results for the current iteration in the campaign database.
     */
    private class HttpSpeedTestRecorder implements HttpSpeedTest.HttpSpeedTestListener {
        private long prevTimeStamp = -1;

        @Override
        public void onHttpThroughput(long timeStamp, long totalBytes,
                                     long totalTime, long totalBytes2, long totalTime2, boolean isdownload) {
            mBinder.onHttpThroughput(timeStamp, totalBytes, totalTime,
                    totalBytes2, totalTime2, isdownload);
            String btype = isdownload ? "Http_Download_Test" : "Http_Upload_Test";
            checkForHandOver(timeStamp, btype);
            // The byte rate is taken from the gap since the previous sample; on the first sample
            // prevTimeStamp is still -1.
            long byteRate = bytesToByteRateAlongWithBps(totalBytes, prevTimeStamp, timeStamp, totalTime);
            if (mDb != null) {
                if (isdownload) {
                    mDb.addHttpDownloadUpdate(mIteration, timeStamp, totalBytes);
                    addCampaignEvent(campaignId, timeStamp, "HTTPDL_BYTERATE", String.valueOf(byteRate));
                } else {
                    mDb.addHttpUploadUpdate(mIteration, timeStamp, totalBytes);
                    addCampaignEvent(campaignId, timeStamp, "HTTPUL_BYTERATE", String.valueOf(byteRate));
                }
                // The previous timestamp only moves on when the sample was stored, so samples seen
                // while the database is closed do not count as intervals.
                prevTimeStamp = timeStamp;
            }
            // This label reads "DL" for upload samples too.
            updateFloatingWindow("Http Test", mIteration + "/" + mConfig.iterations, "Current Http DL byterate" + getMbps(byteRate));
        }

        @Override
        public void onHttpProgress(int percentage, long totalBytes, long totalTime, boolean isdownload) {
            mBinder.onHttpProgress(percentage, totalBytes, totalTime, isdownload);
        }

        @Override
        public void onHttpStatus(int retries, ProgressHandler.HttpSpeedTestStatus status, boolean isdownload) {
            mBinder.onHttpStatus(retries, status, isdownload);
        }

        @Override
        public void onHttpDownloadSize(long totalBytes) {
            // Unlike the other callbacks, this one does not check mDb for null first.
            mDb.setHttpDownloadSize(totalBytes);
        }

        @Override
        public void onHttpResult(String result, boolean isdownload) {
            // Nothing is recorded or reported when the database is not open; the binder is not
            // told of the result either.
            if (mDb != null) {
                // Only "ok" and "abort requested" count as normal endings; any other text,
                // including an empty string, is treated as a failure and may insert zero samples.
                String lowerResult = result.toLowerCase();
                switch (lowerResult) {
                    case "abort requested":
                    case "ok":
                        break;
                    default:
                        long time = System.currentTimeMillis();
                        if (isdownload) {
                            // When a failed run left no samples for this iteration, two zero-rate
                            // points one second apart are written so the iteration still has a
                            // flat zero trace to plot and average.
                            if (mDb.getHttpDownloadCount(mIteration) == 0) {
                                mDb.addHttpDownloadUpdate(mIteration, time - 1000L, 0);
                                addCampaignEvent(campaignId, time - 1000L, "HTTPDL_BYTERATE", String.valueOf(0));
                                mDb.addHttpDownloadUpdate(mIteration, time, 0);
                                addCampaignEvent(campaignId, time, "HTTPDL_BYTERATE", String.valueOf(0));
                            }
                        } else {
                            if (mDb.getHttpUploadCount(mIteration) == 0) {
                                mDb.addHttpUploadUpdate(mIteration, time - 1000L, 0);
                                addCampaignEvent(campaignId, time - 1000L, "HTTPUL_BYTERATE", String.valueOf(0));
                                mDb.addHttpUploadUpdate(mIteration, time, 0);
                                addCampaignEvent(campaignId, time, "HTTPUL_BYTERATE", String.valueOf(0));
                            }
                        }

                        break;
                }
                mBinder.onHttpResult(result, isdownload);
                if (isdownload) {
                    updateFloatingWindow("Http Test", mIteration + "/" + mConfig.iterations, result);
                    long end_time = System.currentTimeMillis();
                    mDb.addHttpDownloadResult(mIteration, mTestStartTime, end_time, result);
                    mDb.addHttpDownloadResultFailed(mIteration, mTestStartTime, end_time, result);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored so a following upload result can use the download end as its own
                    // start time.
                    editor.putLong("dlEndTime", System.currentTimeMillis());
                    editor.apply();
                } else {
                    long end_time = System.currentTimeMillis();
                    updateFloatingWindow("Http Test", mIteration + "/" + mConfig.iterations, result);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // The upload interval starts where the last download ended, read from
                    // preferences; if no download end was ever stored, the test start time is used
                    // instead.
                    long time = prefs.getLong("dlEndTime", mTestStartTime);
                    mDb.addHttpUploadResult(mIteration, time, end_time, result);
                    mDb.addHttpUploadResultFailed(mIteration, time, end_time, result);
                }
                EnvelopeDto envelop = new EnvelopeDto();
                String operatorName = mNetworkMonitor.getOpName();
                if (operatorName.equals(""))
                    operatorName = "UNKNOWN";

                String MCC = mNetworkMonitor.getMcc();
                if (MCC == null)
                    MCC = "UNKNOWN";
                String MNC = mNetworkMonitor.getMnc();
                if (MNC == null)
                    MNC = "UNKNOWN";
                // For example an MCC of "234" and an MNC of "10" with an empty operator name give
                // "23410_UNKNOWN".
                String opName = MCC + MNC + "_" + operatorName;
                String rnci = mNetworkMonitor.getRnCid();
                String ci = mNetworkMonitor.getCid();
                String deviceName = getDeviceName();
                String lac = mNetworkMonitor.getLac();
                String psc = mNetworkMonitor.getPsc();
                String pci = mNetworkMonitor.getltePci();
                String networkType = mNetworkMonitor.getAdvanceNetworkType();
                String datatype = mNetworkMonitor.getAdvanceDataType();
                String latitude = mNetworkMonitor.getLat();

                // A missing or empty coordinate is sent as "0" so the slash-separated field is
                // never empty.
                if (latitude == null || latitude.equalsIgnoreCase(""))
                    latitude = "0";
                else
                    latitude = mNetworkMonitor.getLat();

                String longitude = mNetworkMonitor.getLong();

                if (longitude == null || longitude.equalsIgnoreCase(""))
                    longitude = "0";
                else
                    longitude = mNetworkMonitor.getLong();

                // The order of these seventeen slash-separated fields forms the record layout, so
                // reordering or adding fields changes every parsed position; a value that itself
                // holds "/" shifts the later fields.
                String extraData = ci + "/" + rnci + "/" + deviceName + "/" + opName + "/" + networkType + "/" + lac + "/" + psc + "/"
                        + pci + "/" + datatype + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/"
                        + httpupload + "/" + mobilenumber + "/" + latitude + "/" + longitude;
                Database.HttpSpeedTestResult httpTestFullResults;
                List<Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration> httpDlResults;
                List<Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration> httpUlResults;
                try {
                    httpTestFullResults = (Database.HttpSpeedTestResult) mDb.getResults(CampaignConfig.TestType.HTTPSPEED_TEST);
                    // These lines dereference the results before the null checks below, so a null
                    // result from getResults also ends in the catch block.
                    httpDlResults = httpTestFullResults.dlResult.iterations;
                    httpUlResults = httpTestFullResults.ulResult.iterations;
                    if (isdownload) {
                        Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration dlIteration;
                        if (httpTestFullResults != null) {
                            envelop.HttpDownloadTest = new HttpDownloadTestDto();
                            // Iterations are counted from 1 while the list is indexed from 0; if
                            // the list has fewer entries than mIteration, get throws and the catch
                            // block below runs.
                            dlIteration = httpDlResults.get(mIteration - 1);
                            envelop.HttpDownloadTest.CampaignId = campaignId;
                            envelop.HttpDownloadTest.Iteration = dlIteration.iteration;
                            envelop.HttpDownloadTest.StartTime = dlIteration.starttime;
                            envelop.HttpDownloadTest.EndTime = dlIteration.endtime;
                            envelop.HttpDownloadTest.Status = dlIteration.status;
                            envelop.HttpDownloadTest.AvgBps = dlIteration.avgBps;
                            envelop.HttpDownloadTest.PeakBps = dlIteration.peakBps;
                            envelop.HttpDownloadTest.TotalBytes = dlIteration.totalBytes;
                            envelop.HttpDownloadTest.TotalTime = dlIteration.totalTime;
                            envelop.HttpDownloadTest.ExtraData = extraData;
                        }
                    } else {
                        if (httpTestFullResults != null) {
                            envelop.HttpUploadTest = new HttpUploadTestDto();
                            Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration ulIteration = httpUlResults.get(mIteration - 1);
                            envelop.HttpUploadTest.CampaignId = campaignId;
                            envelop.HttpUploadTest.Iteration = ulIteration.iteration;
                            envelop.HttpUploadTest.StartTime = ulIteration.starttime;
                            envelop.HttpUploadTest.EndTime = ulIteration.endtime;
                            envelop.HttpUploadTest.Status = ulIteration.status;
                            envelop.HttpUploadTest.AvgBps = ulIteration.avgBps;
                            envelop.HttpUploadTest.PeakBps = ulIteration.peakBps;
                            envelop.HttpUploadTest.TotalBytes = ulIteration.totalBytes;
                            envelop.HttpUploadTest.TotalTime = ulIteration.totalTime;
                            envelop.HttpUploadTest.ExtraData = extraData;
                        }
                    }
                    String campaignJson = gson.toJson(envelop);
                    String urlPath = ApplicationSettings.getPref("url_address", null);
                    mUploadUrl = urlPath + "/service/testresults";
                    if (mUploadPref) {
                        // Message 2 is sent after the upload result, or after the download result
                        // when no upload is configured (size 0) or the run was aborted, so it
                        // fires once per iteration pair.
                        if (!isdownload || mConfig.httpUploadFileSize == 0 || mIsAborted) {
                            mHandler.sendEmptyMessage(2);
                        }
                        if (ConnectionDetector.getInstance(mContext).isOnline()
                                && ServerStatus.getInstance(mContext).isRunning()) {
                            if (!canSendData) {
                            }
                        }
                    } else {
                        if (!isdownload || mConfig.httpUploadFileSize == 0 || mIsAborted) {
                            mHandler.sendEmptyMessage(2);
                        }

                    }
                } catch (Exception e) {
                    // The same completion rule is applied on any failure while building the
                    // envelope, so an exception here does not stop the handler from getting
                    // message 2.
                    if (!isdownload || mConfig.httpUploadFileSize == 0 || mIsAborted) {
                        mHandler.sendEmptyMessage(2);
                    }
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onFtpResults(): JSON Exception;", e);
                }
            }
        }
    }

    /**
     * The constructor writes the database name and error id into the enclosing campaign, so
     * building an instance changes that campaign's state even before the task is executed.
     */
    public class FinalTaskWithoutServiceMode extends AsyncTask<Void, Integer, Void> {

        public FinalTaskWithoutServiceMode(String mDbName, int mErrorId) {
            Campaign.this.mDbName = mDbName;
            Campaign.this.mErrId = mErrorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background step, so this log line is
            // written even though doInBackground does nothing.
            writeToFile("CE table posting initiated in upload dynamic events function from final task 1!");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }
}
