/*
 * Uploads the results of finished test campaigns, each kept in its own SQLite database, to the
 * results server when a broadcast arrives. A broadcast starts ReadDbTask, which posts a one-time
 * summary for any database whose summary flag is 0 and picks the first finished campaign.
 * EligibityAsyncTask then asks the server how much time the user has left and, if that covers the
 * campaign's span, runs MyTask to post the full results. When event, row or handover tables still
 * hold rows after that post, MyTask starts UploadThread, UploadThreadRow and
 * UploadHandoverDetails, which send those tables in chunks and delete the rows the server
 * confirms. Static row markers and retry counters are shared by these threads and by MyTask, and
 * the campaign is marked uploaded once every table is empty. Helper methods write a timestamped
 * local log, zip it and send it by FTP, and push snapshot images.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;
import java.io.BufferedWriter;
import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.service.CEHTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import uk.co.talridor.rantcell.freeapppro.common.utils.S3Upload;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import java.util.ArrayList;
import java.util.Collections;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.FailedTestType.CALL_TEST_FAILED;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.FailedTestType.HTTPSPEED_TEST_FAILED;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.FailedTestType.IPERF_TEST_FAILED;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.FailedTestType.PING_TEST_FAILED;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.FailedTestType.SMS_TEST_FAILED;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.FailedTestType.SPEED_TEST_FAILED;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.FailedTestType.STREAM_TEST_FAILED;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.FailedTestType.WEB_TEST_FAILED;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.CALL_TEST;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.HTTPSPEED_TEST;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.IPERF_TEST;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.PING_TEST;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.SMS_TEST;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.SPEED_TEST;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.STREAM_TEST;
import static uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType.WEB_TEST;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.CallTestResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.CallTestResultsFailed.CallTestIterationFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.HttpSpeedTestResult;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.HttpWebResults;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.HttpWebResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.HttpWebResultsFailed.HttpWebTestFailedIteration;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.NetParams;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.PingResults;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.PingResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.PingResultsFailed.PingTestFailedIteration;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SmsTestResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SmsTestResultsFailed.SmsTestIterationFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SpeedTestResult;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SpeedTestResultFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.StreamTestResult;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.StreamTestResultFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.StreamTestResultFailed.StreamResultFailed;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.text.ParseException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Works both as a broadcast receiver and as a helper object whose four-argument onReceive skips
 * database discovery. All upload state for one campaign lives in its instance fields and in static
 * counters shared with the chunk threads. The inner threads call back into this instance for
 * writeToFile, checkIfDataIsCompletelyUploaded and the shutdown handles, so they report into the
 * receiver object whose MyTask started them.
 */
public class AutoUploadBroadcastReceiver extends WakefulBroadcastReceiver {

    /******************************************************************
     * FIELDS
     ******************************************************************/
    private static final String TAG = "AutoUploadBroadcastRece";
    /**
     * Most rows put into one chunk by uploadDynamicEvents and uploadDynamicEventsRow, and the
     * cut-off MyTask uses to decide whether more event chunks follow. uploadHandoverData breaks
     * only once its counter exceeds this value, so its chunks hold up to 51 rows.
     */
    private static final int ROW_VALUE = 50;
    public static BufferedWriter out;


    /**
     * Candidate campaigns found by the latest ReadDbTask run; the list is rebuilt from empty on
     * each run and returned to onPostExecute, which uses only its first entry.
     */
    private static List<NewDBItem> result_new;

    /**
     * ID of the first handover row in the chunk last built by uploadHandoverData; it becomes the
     * StartValue query parameter and is reset to 0 by shutDown or an interrupt of the handover
     * thread.
     */
    private static int handoverStartRow;
    /**
     * ID of the last handover row in that chunk, sent as EndValue; 0 when the chunk was empty or
     * the thread was stopped.
     */
    private static int handoverEndRow;

    /**
     * Flag of the last row in the most recent campaign-event chunk; both MyTask and
     * uploadDynamicEvents set it, and MyTask's success callback deletes up to it.
     */
    private static int rowfinalvalue;
    /**
     * Flag of the first row in that chunk. uploadDynamicEvents compares the current first pending
     * row against it: an equal value means the previous chunk has not been deleted yet, so the
     * pass only counts a retry instead of resending.
     */
    private static int rowintialvalue;
    /**
     * Last and first flags of the chunk from the network row table, handled only by
     * uploadDynamicEventsRow and reset to 0 by UploadThreadRow.shutdown.
     */
    private static int rowfinalvaluerow;
    private static int rowintialvaluerow;
    /**
     * Last and first flags of the chunk from the stream event table, used on campaigns with a
     * stream test both by MyTask's success callback and by uploadDynamicEvents; the first flag is
     * public.
     */
    private static int rowfinalvalueStream;
    public static int rowintialvalueStream;

    /**
     * Consecutive passes of uploadDynamicEvents in which the first pending row did not change. Any
     * progress sets it back to 0, and when it reaches exactly 50 the event thread is told to stop,
     * which also resets it.
     */
    private static int retryvalue;
    /**
     * retryHandover counts non-200 replies to handover posts; once it reaches 10,
     * uploadHandoverData stops posting and shuts the handover thread down, and shutDown sets it
     * back to 0.
     */
    private static int retryHandover,loopcheck;
    /**
     * Stall counter for uploadDynamicEventsRow with the same rule as retryvalue, reset by
     * UploadThreadRow.shutdown.
     */
    private static int retryvaluerow;
    /**
     * Context that writeToFile uses to find the external cache directory; while it is null every
     * log call throws inside its own try and the entry is dropped.
     */
    public static Context rContext;

    /**
     * Scheduler used to set a one-time reload alarm 100 ms after a campaign status change; both
     * onReceive entries create it before any upload task runs.
     */
    private AlarmManagerBroadcastReceiver alarm;
    /**
     * Source of operator name, MCC, MNC and live radio values for the summaries and the main post;
     * set in both onReceive entries.
     */
    private NetworkMonitor mNetworkMonitor;

    SharedPreferences failedCampaign;
    private String imeId;
    /**
     * Latest summary object, replaced by ReadDbTask for each database it summarises and again by
     * MyTask.
     */
    JSONObject lbs_object;
    /**
     * Campaign name and database file name of the campaign being uploaded, written by the
     * EligibityAsyncTask constructor; being instance fields, they hold one campaign at a time per
     * receiver instance.
     */
    private String mCampaignName;
    private String mDbName;
    ReadDbTask mReadDbTask;
    boolean mServicePref;
    EligibityAsyncTask objEligibityTask;
    Handler sahandler;
    /**
     * Target URL read by uploadFile; a null value makes new URL throw MalformedURLException, which
     * is caught, and the method then returns the previous serverResponseCode.
     */
    String upLoadServerUri = null;
    /**
     * Last HTTP status read by uploadFile, returned as is when an exception stops an upload before
     * a new status arrives.
     */
    int serverResponseCode = 0;
    /**
     * Partial wake lock created lazily by onTimerEnabled and kept for the life of the instance.
     */
    private PowerManager.WakeLock wlo = null;
    /**
     * Handles to the three chunk-upload threads started by MyTask's success callback;
     * checkIfDataIsCompletelyUploaded and the upload methods stop them through these handles, and
     * each is null until its first start.
     */
    private UploadThreadRow mUploadThreadrow = null;
    // upload thread class
    private UploadThread mUploadThread = null;
    private UploadHandoverDetails mUploadHandoverDetails = null;

    /**
     * Value of the tracelogs preference, refreshed by DeleteAutoLogFile; true when the preference
     * is unset.
     */
    boolean mTraceLogs;


    /**
     * Last MyTask started by EligibityAsyncTask; static, so it is shared by every receiver
     * instance.
     */
    static MyTask objUploadTask;
    /**
     * Speed values concatenated into each ExtraData string built by MyTask, in the order download,
     * upload, HTTP download, HTTP upload, exactly as they stand when MyTask runs.
     */
    public String download,upload,httpdownload,httpupload;

    final Timer satimer = new Timer();


    private LBSUploadTask LBSuploadtask;
    /**
     * Context of the campaign being uploaded, set by the EligibityAsyncTask constructor and read
     * by updateTestStatus, getDeviceId(), uploadtos3 and the log uploader.
     */
    @SuppressLint("StaticFieldLeak")
    Context mContext;
    /**
     * Pairs a database file name with its campaign name for the list of completed or failed
     * campaigns.
     *
     * NewDBItem holds a database file name and a campaign name.
     */
    public static class NewDBItem {
        public NewDBItem(Context context, String dbName, String campName) {
            this.context = context;
            this.dbName = dbName;
            this.campName = campName;

        }

        private final Context context;
        String campName, dbName;

        public String getCampName() {
            return campName;
        }
        public String getDbName() {
            return dbName;
        }

        public void setCampName(String campName) {
            this.campName = campName;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

    }

    /**
     * Posts a prepared summary string to the geohash TestResultsSummary endpoint on a background
     * thread, using the 10-second post helper; the returned status is not examined, so nothing is
     * retried or recorded here.
     */
    final class LBSUploadTask extends AsyncTask<Void, Integer, Void> {

        String data;
        public LBSUploadTask(String text) {
            data = text;
        }


        @Override
        protected Void doInBackground(Void... params) {
            String stLBSURL = ApplicationSettings.getPref("url_address", null) +"/service/geohash?TestResultsSummary";
            HTTPUtils.postUploadToServer10secs(mContext,stLBSURL, data);
            return null;
        }
    }


    /**
     * Builds and posts one chunk of handover rows for a campaign database; UploadHandoverDetails
     * calls it every 5 seconds. It reads the rows from getHandoverData(true), sends up to 51 of
     * them with their ID range in the query string, and lets the reply callback mark that range
     * through updateHandoverData. The handover thread is shut down when no rows remain, after 10
     * failed replies, when the device is offline, or when JSON building fails. Being static
     * synchronized, only one call builds a chunk at any moment.
     */
    private static synchronized void uploadHandoverData(UploadHandoverDetails uploadHandover, Context context, String mDbName) {
        // The database is opened by name on every pass; the handle is then captured by the reply
        // callback, which uses it after this method returns.
        final Database db = Database.openDatabase(context, mDbName);
        List<ContentValues> list = db.getHandoverData(true);
        // retryHandover grows only on non-200 replies, so after ten of them this test fails even
        // with rows pending and control goes to the final else, which stops the loop.
        if (list.size() > 0 && retryHandover < 10) {
            try {
                JSONObject reqObject = new JSONObject();
                JSONArray handoverDetails = new JSONArray();

                int rowcount = 0;

                for (ContentValues row : list) {
                    // Worked count: with 80 pending rows, objects are added while rowcount is 0
                    // through 50, so the chunk holds 51 rows and the other 29 wait for a later
                    // pass.
                    if (rowcount > ROW_VALUE) {
                        break;
                    }
                    JSONObject object = new JSONObject();
                    object.put("ID", row.getAsInteger("ID"));
                    object.put("CampaignId", row.getAsString("CampaignId"));
                    object.put("TimeStamp", row.getAsString("TimeStamp"));
                    object.put("Latitude", row.getAsString("Latitude"));
                    object.put("Longitude", row.getAsString("Longitude"));
                    object.put("PreviousCell", row.getAsString("PreviousCell"));
                    object.put("CurrentCell", row.getAsString("CurrentCell"));
                    object.put("PreviousNetwork", row.getAsString("PreviousNetwork"));
                    object.put("CurrentNetwork", row.getAsString("CurrentNetwork"));
                    object.put("Status", row.getAsString("Status"));
                    object.put("Operator", row.getAsString("Operator"));
                    object.put("MNC", row.getAsString("MNC"));
                    object.put("MCC", row.getAsString("MCC"));
                    object.put("TestType", row.getAsString("TestType"));
                    handoverDetails.put(object);
                    rowcount++;
                }
                int jsonarrlength = handoverDetails.length();
                if (jsonarrlength > 0) {
                    // The range comes from the first and last objects in list order; for rows with
                    // IDs 12 through 62 the URL ends with StartValue=12&EndValue=62. The else
                    // branch is reached only if the loop added nothing.
                    handoverStartRow = handoverDetails.getJSONObject(0).getInt("ID");
                    handoverEndRow = handoverDetails.getJSONObject(jsonarrlength - 1).getInt("ID");
                }else{
                    handoverStartRow =0;
                    handoverEndRow = 0;
                }
                reqObject.put("HandoverDetails", handoverDetails);

                // The query parameters carry the range the server is told about; the JSON body
                // carries the same rows under HandoverDetails.
                String url = ApplicationSettings.getPref("url_address", null) +"/service/testresults?StartValue="+ String.valueOf(handoverStartRow)+"&EndValue="+String.valueOf(handoverEndRow);

                // Offline is handled as the end of work: the thread is shut down instead of
                // waiting for the network, and the rows stay unmarked in the table.
                if (ConnectionDetector.getInstance(context).isOnline()) {

                    final int startRow = handoverStartRow;
                    final int endRow = handoverEndRow;
                    // The lambda receives the reply code; only this callback marks rows or changes
                    // the retry count for the chunk sent here.
                    HTTPUtils.postUploadToServerAsync10secs(context, url, reqObject.toString(), response -> {
                        if (200 == response) {
                            // Only a 200 reply marks the ID range as uploaded. The range is
                            // captured before the post, so later changes to the static fields do
                            // not affect which rows are marked.
                            db.updateHandoverData(startRow, endRow);
                        } else {
                            // Counts toward the limit of ten tested at the top of the method; the
                            // rows of this chunk stay unmarked.
                            retryHandover++;
                        }
                        Log.d(TAG,"response: "+response);
                    });
                }else{
                    if(uploadHandover != null)
                        uploadHandover.shutDown();
                }
            } catch (JSONException e) {
                // A JSON failure stops the handover thread; no row is marked, so the data remains
                // in the table.
                e.printStackTrace();
                if(uploadHandover != null)
                    uploadHandover.shutDown();
            }
        }else {
            if(uploadHandover != null)
                uploadHandover.shutDown();
        }
    }

    /**
     * Checks the size of the log text file at the root of external storage and, once it passes
     * 5120 KB, zips it and starts the FTP upload if trace logs are enabled. Both the text file and
     * the archive are then deleted 150 seconds later, whether or not the upload ran. File.length
     * of a missing file is 0, so with no log nothing happens.
     */
    public void DeleteAutoLogFile(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The preference is read on each call, so turning trace logs off takes effect at the next
        // size check.
        mTraceLogs = appSharedPrefs.getBoolean("tracelogs", true);

        File file = Environment.getExternalStorageDirectory();
        String v = (file.getAbsolutePath() +
                "/RantcellLogs.txt");
        String zippingfile = file.getAbsolutePath() + "/RantcellLogs.zip";
        String deletefile = file.getAbsolutePath() + "/RantcellLogs.txt";
        File mfile1 = new File(v);
        long filesize1 = mfile1.length();
        // Integer division gives whole kilobytes: a 5,243,904-byte file is 5121 KB and passes the
        // limit, while 5,242,880 bytes gives exactly 5120 and does not.
        String filesize2 = String.valueOf((filesize1 / 1024));

        int filesizeactual = Integer.parseInt(filesize2);

        Log.v("upload logs", "file size" + filesizeactual);


        // The size is also written through writeToFile, whose log lives in the external cache
        // directory, a different place from the file measured here.
        writeToFile("upload logs file size" +filesizeactual);

        // Logs larger than 5 MB are zipped, uploaded and then removed
        if (filesizeactual > 5120) {

            // Zipping and upload happen only with trace logs on; the delayed delete below runs in
            // either case, so a large log is removed even when it is not sent.
            if (mTraceLogs) {
                zip(deletefile, zippingfile);
                // zip runs synchronously on this thread, so the archive is complete before
                // UploadAutoLogs opens it, unless zipping failed and left no file.
                new UploadAutoLogs().execute();
            }

            // The delete is posted to the main looper and rechecks each file's existence, so a
            // file that was already removed is skipped.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                File file1 = Environment.getExternalStorageDirectory();
                String v1 = file1.getAbsolutePath() +
                        "/RantcellLogs.txt";
                String v2 = file1.getAbsolutePath() +
                        "/RantcellLogs.zip";
                File fdelete = new File(v1);
                File zipdelete = new File(v2);
                if (fdelete.exists()) {
                    fdelete.delete();
                }
                if (zipdelete.exists()) {
                    zipdelete.delete();
                }
            }, 150000); // after 150 sec (2.5 min)

        }
    }

    /**
     * Creates the partial wake lock once and acquires it when it is not held. With reference
     * counting off, repeated acquires do not stack and a single release frees it; acquire without
     * a timeout keeps the CPU awake until that release.
     */
    protected void onTimerEnabled(Context context) {
        if (wlo == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wlo = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Rantcell:doWork()");
            wlo.setReferenceCounted(false);
        }
        if (!wlo.isHeld()) {
            wlo.acquire();
        }
    }

    /******************************************************************
     * PRIVATE METHODS
     ******************************************************************/
    /**
     * Uploads the next chunk of failed campaign events (or stream campaign events) to the server
     */
    private synchronized void uploadDynamicEvents(Context context, String mDbName) {

        // Each call sends at most one chunk of up to 50 rows and returns; UploadThread calls it
        // every 180 ms, and rows are deleted only by the reply callback, not by this method.
        String mUserEmail = (PreferenceManager.getDefaultSharedPreferences(context)).getString("Email", null);
        final Database database = Database.openDatabase(context, mDbName);
        JSONObject reqObject = new JSONObject();
        JSONArray tputObjectArray = new JSONArray();
        Cursor c = database.getConfigCursor();
        // The campaign config, parsed once per pass from the config cursor, decides which event
        // table is read and whether iperf fields are added.
        CampaignConfig campaignConfig = Database.getCampaignConfig(c);
        JSONArray streampointsarray = new JSONArray();
        writeToFile("Upload dynamic events called!");
        String deviceID = getDeviceId(context);
        // An empty device ID falls back to the preference stored under the key "null", or the text
        // "empty" when that is unset; the result is the prefix of CampaignId.
        if (deviceID.isEmpty()) {
            deviceID = ApplicationSettings.getPref("null", "empty");
        }

        // Checked before this pass's own stall test, so the shutdown comes on the first call after
        // 50 stalled passes; at one call every 180 ms plus run time that is at least 9 seconds
        // without progress. The method still runs to the end afterwards, because the flag only
        // ends the loop at its next check.
        if (retryvalue == 50) {
            writeToFile("Retry value reached " +retryvalue+ "Cancelling upload");
            if (mUploadThread != null) {
                mUploadThread.shutdown();
            }
        }

        // CampaignId is the device ID, a slash and the campaign date from the config cursor, the
        // same form MyTask and the row upload use.
        String CampaignID = deviceID + "/" + Database.getCampaignDate(c);
        // Stream campaigns drain only the stream event table here; all others drain
        // campaign_events_failed. MyTask uses the same split when it decides which chunk to
        // attach.
        if (campaignConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            List<ContentValues> streamcampaignevents = Database.getAllStreamCampaignEventsFailed(database);
            if (streamcampaignevents != null && streamcampaignevents.size() > 0) {
                // Progress test: a first-row flag equal to the start of the last chunk means that
                // chunk is still in the table, so posting again would resend it. With chunk 101 to
                // 150 not yet deleted, the first flag is 101, equal to rowintialvalueStream, and
                // only the retry count grows. The flag is unboxed, so a row without one throws and
                // UploadThread logs it.
                if (streamcampaignevents.get(0).getAsInteger("flag") != rowintialvalueStream) {
                    retryvalue = 0;
                    try {
                        // The table is read a second time to build the chunk, so rows deleted by a
                        // reply between the two reads are already gone from this list.
                        List<ContentValues> streamcampaignevents1 = Database.getAllStreamCampaignEventsFailed(database);
                        int size = 0;
                        if (streamcampaignevents1 != null) {
                            size = streamcampaignevents1.size();
                        }
                        // Clamped to ROW_VALUE: 130 pending rows give a chunk of 50, and the other
                        // 80 go out on later passes after this chunk is confirmed and deleted.
                        if (size >= ROW_VALUE) {
                            size = ROW_VALUE;
                        }

                        for (int i = 0; i < size; i++) {


                            ContentValues eqiVals1 = streamcampaignevents1.get(i);
                            // Row 0 is read on every iteration, so after the loop
                            // rowintialvalueStream holds the first row's flag and
                            // rowfinalvalueStream the last included row's flag; for flags 101 to
                            // 150 the URL carries StartValue=101&EndValue=150.
                            ContentValues eqiVals2 = streamcampaignevents1.get(0);

                            JSONObject eachTputSummarryObject1 = new JSONObject();

                            eachTputSummarryObject1.put("CampaignId", CampaignID);

                            // The cast unboxes the Long, so a row without a timestamp throws a
                            // NullPointerException, which is not a JSONException and reaches the
                            // thread loop.
                            eachTputSummarryObject1.put("TimeStamp", (long) eqiVals1.getAsLong("timestamp"));


                            eachTputSummarryObject1.put("DlByteRate", eqiVals1.getAsString("dlbyterate"));

                            eachTputSummarryObject1.put("Coordinate", eqiVals1.getAsString("coordinate"));

                            eachTputSummarryObject1.put("Status", eqiVals1.getAsString("streamteststatus"));

                            eachTputSummarryObject1.put("Iteration", (long) eqiVals1.getAsLong("iteration"));

                            eachTputSummarryObject1.put("Resolution", eqiVals1.getAsString("videoresolution"));

                            eachTputSummarryObject1.put("UserEmail", mUserEmail);

                            streampointsarray.put(i, eachTputSummarryObject1);

                            rowfinalvalueStream = eqiVals1.getAsInteger("flag");
                            rowintialvalueStream = eqiVals2.getAsInteger("flag");
                        }
                        // size is 0 only when the second read came back empty; the else branch
                        // then checks whether every table is finished.
                        if (size > 0) {
                            reqObject.put("StreamCampaignEvents", streampointsarray);
                            String data = reqObject.toString();

                            String stCEURL = ApplicationSettings.getPref("url_address", null) +  "/service/testresults?StartValue="+ rowintialvalueStream +"&EndValue="+rowfinalvalueStream;
                            writeToFile("CE upload chunk : url" + stCEURL);
                            try {

                                // Offline ends the loop rather than polling every 180 ms; the rows
                                // stay in the table and the stored range stays as it is.
                                if (ConnectionDetector.getInstance(context).isOnline()) {

                                    writeToFile("CE table posting initiated in upload  events function!");

                                    // The reply arrives as text: "unknown" stops the thread, and
                                    // anything else is read as the confirmed range and deleted,
                                    // after which the next pass sees a new first row and resets
                                    // retryvalue.
                                    CEHTTPUtils.postUploadToServerAsyncForCe(context, stCEURL, data, response -> {
                                        if(response.equals("unknown"))
                                        {
                                           if (mUploadThread != null) {
                                                mUploadThread.shutdown();
                                            }
                                            writeToFile("Manual Upload :: Shutting upload thread :: other than 200 Reply got from server");
                                        }else {
                                            // response carries the confirmed start and end rows as "start$end"
                                            StringTokenizer st = new StringTokenizer(response, "$");

                                            // With the reply "101$150" the two tokens parse to 101
                                            // and 150; a reply with fewer than two tokens hands
                                            // null to parseInt, which throws NumberFormatException
                                            // inside the callback.
                                            int initalValue = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : null);
                                            int endValue = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : null);

                                            // Deletion is bounded by the range the server
                                            // returned, not the range sent, so a reply covering
                                            // fewer rows leaves the rest for a later pass.
                                            database.deleteFailedTableWithRowCount(context, "stream_campaign_events_failed", initalValue, endValue); //delete CE table
                                            Log.d("mapdetailse", "response: " + initalValue + "  " + endValue);
                                            String text = "200 Reply got from server inside upload dynamic events with intial and endvalues" + initalValue + "and" + endValue;
                                            writeToFile(text);
                                        }
                                    });
                                } else {
                                    writeToFile("Campaign events failed to upload due to connection failure or Server status");
                                   if (mUploadThread != null) {
                                        mUploadThread.shutdown();
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while starting the post stops the thread and
                                // leaves the rows in the table.
                                String text = null;
                                text = "Campaign events failed to upload and exception is " + e;
                                writeToFile(text);

                               if (mUploadThread != null) {
                                    mUploadThread.shutdown();
                                }
                            }
                        } else {
                            // Reached when the second read found no rows; completion is then
                            // checked across all four pending tables.
                            checkIfDataIsCompletelyUploaded(database);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else { // there is no change on value ! cancel recursion
                    // No progress since the last chunk: nothing is posted, and the counter moves
                    // one step toward the shutdown limit of 50 tested at the top.
                    retryvalue++;
                }
            } else {
                // An empty stream table: checkIfDataIsCompletelyUploaded stops this thread when
                // the other event table is empty too, and finishes the campaign when every table
                // is.
                checkIfDataIsCompletelyUploaded(database);
            }

        } else {

            // Non-stream campaigns follow the same chunking, progress test and reply handling as
            // above, but over campaign_events_failed with rowintialvalue and rowfinalvalue.
            List<ContentValues> campaignevents = database.getAllCampaignEventsFailed(database);


            if (campaignevents != null && campaignevents.size() > 0) {
                if (campaignevents.get(0).getAsInteger("flag") != rowintialvalue) {
                    retryvalue = 0;
                    try {
                        List<ContentValues> campaignevents1 = database.getAllCampaignEventsFailed(database);
                        int size = 0;
                        if (campaignevents1 != null) {
                            size = campaignevents1.size();
                        }
                        if (size >= ROW_VALUE) {
                            size = ROW_VALUE;
                        }

                        for (int i = 0; i < size; i++) {


                            ContentValues eqiVals1 = campaignevents1.get(i);
                            ContentValues eqiVals2 = campaignevents1.get(0);

                            JSONObject eachTputSummarryObject1 = new JSONObject();

                            eachTputSummarryObject1.put("CampaignId", CampaignID);

                            eachTputSummarryObject1.put("TimeStamp", (long) eqiVals1.getAsLong("timestamp"));


                            eachTputSummarryObject1.put("Param", eqiVals1.getAsString("value"));

                            eachTputSummarryObject1.put("Value", eqiVals1.getAsString("coordinate"));

                            eachTputSummarryObject1.put("Coordinate", eqiVals1.getAsString("param"));
                            // Iperf campaigns add the row's BitRate after unit conversion by
                            // UtilsFunction, plus the jitter and datagram-loss text from the same
                            // row.
                            if (campaignConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {

                                eachTputSummarryObject1.put("Bitrate", UtilsFunction.getbitrateUnitconversionforIperf(eqiVals1.getAsString("BitRate")));

                                String jitter = eqiVals1.getAsString("jitter");

                                String loss_datagrams = eqiVals1.getAsString("loss_VS_Total_DataGrams");

                                eachTputSummarryObject1.put("IperfJitter", jitter);
                                eachTputSummarryObject1.put("datagrams", loss_datagrams);
                            }


                            eachTputSummarryObject1.put("Iteration", (long) eqiVals1.getAsLong("iteration"));


                            eachTputSummarryObject1.put("TestType", eqiVals1.getAsString("testtype"));

                            eachTputSummarryObject1.put("UserEmail", mUserEmail);

                            tputObjectArray.put(i, eachTputSummarryObject1);

                            rowfinalvalue = eqiVals1.getAsInteger("flag");
                            // As in the stream branch, the loop leaves rowintialvalue at row 0's
                            // flag and rowfinalvalue at the last included row's flag; MyTask's
                            // success callback reads the same two fields.
                            rowintialvalue = eqiVals2.getAsInteger("flag");
                        }
                        if (size > 0) {
                            reqObject.put("CampaignEvents", tputObjectArray);
                            String data = reqObject.toString();
                            // The URL reports the flag range of this chunk, and the reply names
                            // the range that is then deleted.
                            String stCEURL = ApplicationSettings.getPref("url_address", null) +  "/service/testresults?StartValue="+ rowintialvalue +"&EndValue="+rowfinalvalue;
                            writeToFile("CE upload chunk : url" + stCEURL);
                            try {

                                if (ConnectionDetector.getInstance(context).isOnline()) {

                                    writeToFile("CE table posting initiated in upload  events function!");

                                    CEHTTPUtils.postUploadToServerAsyncForCe(context, stCEURL, data, response -> {
                                        if(response.equals("unknown"))
                                        {
                                            if (mUploadThread != null) {
                                             mUploadThread.shutdown();
                                            }
                                            writeToFile("AUTO Upload :: Shutting upload thread :: other than 200 Reply got from server");
                                        }else {
                                            // response carries the confirmed start and end rows as "start$end"
                                            StringTokenizer st = new StringTokenizer(response, "$");

                                            // A reply such as "201$250" deletes rows 201 to 250 of
                                            // campaign_events_failed; a reply with a missing token
                                            // makes parseInt throw inside the callback.
                                            int initalValue = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : null);
                                            int endValue = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : null);

                                            database.deleteFailedTableWithRowCount(context, "campaign_events_failed", initalValue, endValue); //delete CE table
                                            Log.d("mapdetailse", "response: " + initalValue + "  " + endValue);
                                            String text = "AUTO UPLOAD 200 Reply got from server inside upload dynamic events with intial and endvalues" + initalValue + "and" + endValue;
                                            writeToFile(text);
                                        }
                                    });
                                } else {
                                    writeToFile("AUTO UPLOAD Campaign events failed to upload due to connection failure or Server status");
                                   if (mUploadThread != null) {
                                        mUploadThread.shutdown();
                                    }
                                }
                            } catch (Exception e) {
                                String text = null;
                                text = "AUTO UPLOAD Campaign events failed to upload and exception is " + e;
                                writeToFile(text);

                                if (mUploadThread != null) {
                                   mUploadThread.shutdown();
                                }
                            }
                        } else {
                            checkIfDataIsCompletelyUploaded(database);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else { // there is no change on value ! cancel recursion
                    // No progress on campaign_events_failed: nothing is sent this pass, and the
                    // counter moves toward 50.
                    retryvalue++;
                }
            } else {
                checkIfDataIsCompletelyUploaded(database);
            }


        }


        if (c != null)
            c.close();

    }


    /**
     * Sends one chunk of up to 50 rows from the network row table, campaign_events_row_failed, for
     * the database named by Key; UploadThreadRow calls it every 180 ms. Each row gives one
     * NetworkCampaignEvents entry, a ServiceModeLogs entry when its isServiceModeEnabled value is
     * true, and neighbour cell entries added by CommonFunctions, all posted together with the flag
     * range in the URL. Progress detection, the 50-pass stall limit and reply handling mirror
     * uploadDynamicEvents, using rowintialvaluerow, rowfinalvaluerow and retryvaluerow.
     */
    private synchronized void uploadDynamicEventsRow(final Context context, String Key) {
        String Email = null;

        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Email = localSharedPreferences.getString("Email", null);

        // Key is the database file name, opened on every pass.
        Database database = Database.openDatabase(context, Key);
        JSONObject jsonObject = new JSONObject();
        JSONArray uploadEventsJsonArray = new JSONArray();
        JSONArray ServiceModeLogsJsonArray = new JSONArray();
        CommonFunctions commFuncRef = new CommonFunctions();
        // Array for holding neighbour cell info
        JSONArray neighbourCellInfoJSONArray = new JSONArray();
        Cursor configCursorrow = database.getConfigCursor();

        String deviceID = getDeviceId(context);

        // Same device ID fallback as the event upload: the preference under the key "null", or
        // "empty".
        if (deviceID.isEmpty()) {
            deviceID = ApplicationSettings.getPref("null", "empty");
        }

        List<ContentValues> campaignEventsFailedRowRow;


        // As in uploadDynamicEvents, the limit is tested before this pass's own check, and the
        // method keeps running after the shutdown request.
        if (retryvaluerow == 50) {
            if (null != mUploadThreadrow) {
                mUploadThreadrow.shutdown();
            }
        }


        // Every object in the chunk, event or service mode, carries this "<device id>/<campaign
        // date>" value as CampaignId.
        final String CampaignName = deviceID + "/" + Database.getCampaignDate(configCursorrow);

        //----------------------------row wise upload data -----------------------------//
        try {
            campaignEventsFailedRowRow = Database.getAllCampaignEventsFailedRow(database);
            if (campaignEventsFailedRowRow != null && campaignEventsFailedRowRow.size() > 0) {

                // An unchanged first flag means the last chunk has not been deleted yet, so
                // nothing is resent and retryvaluerow grows instead.
                if (campaignEventsFailedRowRow.get(0).getAsInteger("flag") != rowintialvaluerow) {
                    retryvaluerow = 0;
                    ContentValues contentValues, contentValues1;
                    campaignEventsFailedRowRow = Database.getAllCampaignEventsFailedRow(database);
                    int campaignEventsFailedRowSize = campaignEventsFailedRowRow == null ? 0 : campaignEventsFailedRowRow.size();

                    // Clamped to ROW_VALUE the same way: 73 pending rows give 50 now and 23 on a
                    // later pass.
                    campaignEventsFailedRowSize = (campaignEventsFailedRowSize < ROW_VALUE) ? campaignEventsFailedRowSize : ROW_VALUE;

                    for (int i = 0; i < campaignEventsFailedRowSize; i++) {
                        contentValues = campaignEventsFailedRowRow.get(i); //failed log
                        contentValues1 = campaignEventsFailedRowRow.get(0);
                        JSONObject CampaignEventsJsonObject = new JSONObject();
                        JSONObject ServiceModeLogsJsonObject = new JSONObject();

                            /* CampaignEvents */
                        CampaignEventsJsonObject.put("CampaignId", CampaignName);
                        CampaignEventsJsonObject.put("TimeStamp", (long) contentValues.getAsLong("timestamp"));
                        CampaignEventsJsonObject.put("GENERATION", contentValues.getAsString("GENERATION"));
                        CampaignEventsJsonObject.put("DATA", contentValues.getAsString("DATA"));
                        CampaignEventsJsonObject.put("OPERATOR", contentValues.getAsString("OPERATOR"));
                        CampaignEventsJsonObject.put("OPERATORNAME", contentValues.getAsString("OPERATORNAME"));
                        CampaignEventsJsonObject.put("CID", contentValues.getAsString("CID"));
                        CampaignEventsJsonObject.put("RNCID", contentValues.getAsString("RNCID"));
                        CampaignEventsJsonObject.put("LAC", contentValues.getAsString("LAC"));
                        CampaignEventsJsonObject.put("RSSI", contentValues.getAsString("RSSI"));
                        CampaignEventsJsonObject.put("PSC", contentValues.getAsString("PSC"));
                        CampaignEventsJsonObject.put("ECNO", contentValues.getAsString("ECNO"));
                        CampaignEventsJsonObject.put("lteRSRP", contentValues.getAsString("lteRSRP"));
                        CampaignEventsJsonObject.put("lteRSRQ", contentValues.getAsString("lteRSRQ"));
                        CampaignEventsJsonObject.put("ltePCI", contentValues.getAsString("ltePCI"));
                        // Some JSON keys differ from their column names: lteSNR is read from SNR,
                        // nrPci from nrPCI, uArfcn from utmsArfcn and bcchArfcn from gsmArfcn; the
                        // key is what is sent, the column is where the value comes from.
                        CampaignEventsJsonObject.put("lteSNR", contentValues.getAsString("SNR"));
                        CampaignEventsJsonObject.put("lteCQI", contentValues.getAsString("lteCQI"));
                        CampaignEventsJsonObject.put("LONGITUDE", contentValues.getAsString("LONGITUDE"));
                        CampaignEventsJsonObject.put("LATITUDE", contentValues.getAsString("LATITUDE"));
                        CampaignEventsJsonObject.put("Iteration", (long) contentValues.getAsLong("iteration"));
                        CampaignEventsJsonObject.put("TestType", contentValues.getAsString("testtype"));
                        CampaignEventsJsonObject.put("UserEmail", Email);

                        CampaignEventsJsonObject.put("nrCsiRsrp", contentValues.getAsString("nrCsiRsrp"));
                        CampaignEventsJsonObject.put("nrCsiRsrq", contentValues.getAsString("nrCsiRsrq"));
                        CampaignEventsJsonObject.put("nrCsiSinr", contentValues.getAsString("nrCsiSinr"));
                        CampaignEventsJsonObject.put("nrSsRsrp", contentValues.getAsString("nrSsRsrp"));
                        CampaignEventsJsonObject.put("nrSsRsrq", contentValues.getAsString("nrSsRsrq"));
                        CampaignEventsJsonObject.put("nrSsSinr", contentValues.getAsString("nrSsSinr"));

                        CampaignEventsJsonObject.put("nrPci", contentValues.getAsString("nrPCI"));
                        CampaignEventsJsonObject.put("nrArfcn", contentValues.getAsString("nrArfcn"));
                        CampaignEventsJsonObject.put("nrCi", contentValues.getAsString("nrCi"));
                        CampaignEventsJsonObject.put("lteEArfcn", contentValues.getAsString("lteEarfcn"));
                        CampaignEventsJsonObject.put("uArfcn", contentValues.getAsString("utmsArfcn"));
                        CampaignEventsJsonObject.put("bcchArfcn", contentValues.getAsString("gsmArfcn"));
                        CampaignEventsJsonObject.put("bsic", contentValues.getAsString("BSIC"));

                        // The Wi-Fi name is read from a column whose name joins SSID and BSSID,
                        // and the other three Wi-Fi values from their own columns.
                        CampaignEventsJsonObject.put("wifiSSID", contentValues.getAsString("SSID___BSSID"));
                        CampaignEventsJsonObject.put("wifiFrequency", contentValues.getAsString("Wifi_Frequency"));
                        CampaignEventsJsonObject.put("wifiRssi", contentValues.getAsString("Wifi_Rssi"));
                        CampaignEventsJsonObject.put("wifiLinkSpeed", contentValues.getAsString("Wifi_Link_Speed"));

                        CampaignEventsJsonObject.put("CallType", contentValues.getAsString("CallType"));
                        CampaignEventsJsonObject.put("GpsSpeed", contentValues.getAsString("GpsSpeed"));
                        CampaignEventsJsonObject.put("GpsAltitude", contentValues.getAsString("GpsAltitude"));

            /* ServiceModeLogs */
                        ServiceModeLogsJsonObject.put("CampaignId", CampaignName);
                        // The service mode entry repeats the timestamp, iteration, test type and
                        // user email so it can stand alone in its own array.
                        ServiceModeLogsJsonObject.put("TimeStamp", (long) contentValues.getAsLong("timestamp"));
                        ServiceModeLogsJsonObject.put("SINR", contentValues.getAsString("SINR"));
                        ServiceModeLogsJsonObject.put("BAND", contentValues.getAsString("BAND"));
                        ServiceModeLogsJsonObject.put("DLUL", contentValues.getAsString("DLUL"));
                        ServiceModeLogsJsonObject.put("BW", contentValues.getAsString("BW"));
                        ServiceModeLogsJsonObject.put("Tx_Pwr", contentValues.getAsString("Tx_Pwr"));
                        ServiceModeLogsJsonObject.put("uarfcn", contentValues.getAsString("uarfcn"));
                        ServiceModeLogsJsonObject.put("ECIo", contentValues.getAsString("ECIo"));
                        ServiceModeLogsJsonObject.put("RSCP_CPICH", contentValues.getAsString("RSCP_CPICH"));
                        ServiceModeLogsJsonObject.put("BCCH_arfcn", contentValues.getAsString("BCCHarfcn"));
                        ServiceModeLogsJsonObject.put("TCH_Rx_Lvl", contentValues.getAsString("TCHRxLvl"));
                        ServiceModeLogsJsonObject.put("Rx_Q", contentValues.getAsString("RxQ"));
                        ServiceModeLogsJsonObject.put("TX_PWR_Lvl", contentValues.getAsString("TX_PWR_Lvl"));
                        ServiceModeLogsJsonObject.put("Iteration", (long) contentValues.getAsLong("iteration"));
                        String testTypeCSRow = contentValues.getAsString("testtype");
                        ServiceModeLogsJsonObject.put("TestType", testTypeCSRow);

                        ServiceModeLogsJsonObject.put("UserEmail", Email);
                        // The voice codec is kept only for rows whose testtype is exactly
                        // "CallTest"; any other test type is sent as "UNKNOWN". A null testtype
                        // throws here, and the thread loop logs it.
                        String voiceCodecRow = contentValues.getAsString("VC");
                        if (!(testTypeCSRow.equals("CallTest"))) {
                            voiceCodecRow = "UNKNOWN";
                        }
                        ServiceModeLogsJsonObject.put("VC", voiceCodecRow);

                        ServiceModeLogsJsonObject.put("RXSE", contentValues.getAsString("RXSE"));
                        ServiceModeLogsJsonObject.put("TXSE", contentValues.getAsString("TXSE"));
                        ServiceModeLogsJsonObject.put("RB", contentValues.getAsString("RB"));
                        ServiceModeLogsJsonObject.put("MAXRB", contentValues.getAsString("MAXRB"));
                        ServiceModeLogsJsonObject.put("RAC", contentValues.getAsString("RAC"));
                        ServiceModeLogsJsonObject.put("RRC", contentValues.getAsString("RRC"));

                        ServiceModeLogsJsonObject.put("RegistrationStatus", contentValues.getAsString("REGSTATUS"));
                        ServiceModeLogsJsonObject.put("RAT", contentValues.getAsString("RAT"));
                        ServiceModeLogsJsonObject.put("RxLvl", contentValues.getAsString("RxLvl"));
                        ServiceModeLogsJsonObject.put("NOM", contentValues.getAsString("NOM"));
                        ServiceModeLogsJsonObject.put("TimingAdvance", contentValues.getAsString("TIMINGADV"));
                        ServiceModeLogsJsonObject.put("FreqHoppingStatus", contentValues.getAsString("FreqHopStatus"));
                        // Some keys contain spaces or "/" and are sent exactly as written.
                        ServiceModeLogsJsonObject.put("RSSI/TX", contentValues.getAsString("RSSITX"));
                        ServiceModeLogsJsonObject.put("SIB19", contentValues.getAsString("SIB"));
                        ServiceModeLogsJsonObject.put("MIMO MODE/MIMO RI", contentValues.getAsString("MIMORI"));
                        ServiceModeLogsJsonObject.put("Serving Cell ID", contentValues.getAsString("SCID"));
                        ServiceModeLogsJsonObject.put("Ant RSRP DIFF", contentValues.getAsString("RSRPDIFF"));
                        ServiceModeLogsJsonObject.put("Scell RSRP DIFF", contentValues.getAsString("SCELLRSRPDIFF"));
                        ServiceModeLogsJsonObject.put("CA", contentValues.getAsString("CA"));
                        ServiceModeLogsJsonObject.put("SC_NUM", contentValues.getAsString("SCNUM"));

                        // scell 1

                        ServiceModeLogsJsonObject.put("S1_BAND", contentValues.getAsString("S1_BAND"));
                        // For each secondary cell, the BW key is read from the column ending in
                        // _PW.
                        ServiceModeLogsJsonObject.put("S1_BW", contentValues.getAsString("S1_PW"));
                        ServiceModeLogsJsonObject.put("S1_DL", contentValues.getAsString("S1_DL"));
                        ServiceModeLogsJsonObject.put("S1_PCI", contentValues.getAsString("S1_PCI"));
                        ServiceModeLogsJsonObject.put("S1_TM", contentValues.getAsString("S1_TM"));
                        ServiceModeLogsJsonObject.put("S1_RSRP", contentValues.getAsString("S1_RSRP"));
                        ServiceModeLogsJsonObject.put("S1_RSRQ", contentValues.getAsString("S1_RSRQ"));
                        ServiceModeLogsJsonObject.put("S1_SINR", contentValues.getAsString("S1_SINR"));

                        // scell 2
                        ServiceModeLogsJsonObject.put("S2_BAND", contentValues.getAsString("S2_BAND"));
                        ServiceModeLogsJsonObject.put("S2_BW", contentValues.getAsString("S2_PW"));
                        ServiceModeLogsJsonObject.put("S2_DL", contentValues.getAsString("S2_DL"));
                        ServiceModeLogsJsonObject.put("S2_PCI", contentValues.getAsString("S2_PCI"));
                        ServiceModeLogsJsonObject.put("S2_TM", contentValues.getAsString("S2_TM"));
                        ServiceModeLogsJsonObject.put("S2_RSRP", contentValues.getAsString("S2_RSRP"));
                        ServiceModeLogsJsonObject.put("S2_RSRQ", contentValues.getAsString("S2_RSRQ"));
                        ServiceModeLogsJsonObject.put("S2_SINR", contentValues.getAsString("S2_SINR"));

                        // scell 3
                        ServiceModeLogsJsonObject.put("S3_BAND", contentValues.getAsString("S3_BAND"));
                        ServiceModeLogsJsonObject.put("S3_BW", contentValues.getAsString("S3_PW"));
                        ServiceModeLogsJsonObject.put("S3_DL", contentValues.getAsString("S3_DL"));
                        ServiceModeLogsJsonObject.put("S3_PCI", contentValues.getAsString("S3_PCI"));
                        ServiceModeLogsJsonObject.put("S3_TM", contentValues.getAsString("S3_TM"));
                        ServiceModeLogsJsonObject.put("S3_RSRP", contentValues.getAsString("S3_RSRP"));
                        ServiceModeLogsJsonObject.put("S3_RSRQ", contentValues.getAsString("S3_RSRQ"));
                        ServiceModeLogsJsonObject.put("S3_SINR", contentValues.getAsString("S3_SINR"));

                        // The root_Nr keys are copied from columns of the same names, except
                        // root_BestSsbIndexNr and root_BestRsrpNRr, which read root_NrBestSsbIndex
                        // and root_NrBestRsrp, and root_PCellTM, which reads root_PCell_TM.
                        ServiceModeLogsJsonObject.put("root_NrENDC", contentValues.getAsString("root_NrENDC"));
                        ServiceModeLogsJsonObject.put("root_NrscgFailureCause", contentValues.getAsString("root_NrscgFailureCause"));
                        ServiceModeLogsJsonObject.put("root_NrMSTC", contentValues.getAsString("root_NrMSTC"));
                        ServiceModeLogsJsonObject.put("root_NrBand", contentValues.getAsString("root_NrBand"));
                        ServiceModeLogsJsonObject.put("root_NrARFCN", contentValues.getAsString("root_NrARFCN"));
                        ServiceModeLogsJsonObject.put("root_NrPCI", contentValues.getAsString("root_NrPCI"));
                        ServiceModeLogsJsonObject.put("root_NrCHBW", contentValues.getAsString("root_NrCHBW"));
                        ServiceModeLogsJsonObject.put("root_NrBWP", contentValues.getAsString("root_NrBWP"));
                        ServiceModeLogsJsonObject.put("root_NrSRB", contentValues.getAsString("root_NrSRB"));
                        ServiceModeLogsJsonObject.put("root_NrSsb_Index", contentValues.getAsString("root_NrSsb_Index"));
                        ServiceModeLogsJsonObject.put("root_NrSsb_Rsrp", contentValues.getAsString("root_NrSsb_Rsrp"));
                        ServiceModeLogsJsonObject.put("root_NrSCS", contentValues.getAsString("root_NrSCS"));
                        ServiceModeLogsJsonObject.put("root_NrRSRP", contentValues.getAsString("root_NrRSRP"));
                        ServiceModeLogsJsonObject.put("root_NrRSRQ", contentValues.getAsString("root_NrRSRQ"));
                        ServiceModeLogsJsonObject.put("root_NrRSSI", contentValues.getAsString("root_NrRSSI"));
                        ServiceModeLogsJsonObject.put("root_NrAvg_RSRP", contentValues.getAsString("root_NrAvg_RSRP"));
                        ServiceModeLogsJsonObject.put("root_NrAvg_RSRQ", contentValues.getAsString("root_NrAvg_RSRQ"));
                        ServiceModeLogsJsonObject.put("root_NrAnt_RSRP_Diff", contentValues.getAsString("root_NrAnt_RSRP_Diff"));
                        ServiceModeLogsJsonObject.put("root_NrSinr", contentValues.getAsString("root_NrSinr"));
                        ServiceModeLogsJsonObject.put("root_NrRi", contentValues.getAsString("root_NrRi"));
                        ServiceModeLogsJsonObject.put("root_NrCqi", contentValues.getAsString("root_NrCqi"));
                        ServiceModeLogsJsonObject.put("root_NrAct_Ant", contentValues.getAsString("root_NrAct_Ant"));
                        ServiceModeLogsJsonObject.put("root_NrTx_Pwr", contentValues.getAsString("root_NrTx_Pwr"));
                        ServiceModeLogsJsonObject.put("root_NrEndc_Total_Tx_Pwr", contentValues.getAsString("root_NrEndc_Total_Tx_Pwr"));
                        ServiceModeLogsJsonObject.put("root_NrTotal_Download", contentValues.getAsString("root_NrTotal_Download"));
                        ServiceModeLogsJsonObject.put("root_NrTotal_Upload", contentValues.getAsString("root_NrTotal_Upload"));
                        ServiceModeLogsJsonObject.put("root_NrDownload", contentValues.getAsString("root_NrDownload"));
                        ServiceModeLogsJsonObject.put("root_NrLTE_Download", contentValues.getAsString("root_NrLTE_Download"));
                        ServiceModeLogsJsonObject.put("root_NrUpload", contentValues.getAsString("root_NrUpload"));
                        ServiceModeLogsJsonObject.put("root_NrLTE_Upload", contentValues.getAsString("root_NrLTE_Upload"));
                        ServiceModeLogsJsonObject.put("root_NrMCS_Dl_Ul", contentValues.getAsString("root_NrMCS_Dl_Ul"));
                        ServiceModeLogsJsonObject.put("root_NrNum_Layer", contentValues.getAsString("root_NrNum_Layer"));
                        ServiceModeLogsJsonObject.put("root_NrDl_Bler", contentValues.getAsString("root_NrDl_Bler"));
                        ServiceModeLogsJsonObject.put("root_NrPdsch_Sinr", contentValues.getAsString("root_NrPdsch_Sinr"));
                        ServiceModeLogsJsonObject.put("root_NrDrb_Type", contentValues.getAsString("root_NrDrb_Type"));
                        ServiceModeLogsJsonObject.put("root_BestSsbIndexNr", contentValues.getAsString("root_NrBestSsbIndex"));
                        ServiceModeLogsJsonObject.put("root_BestRsrpNRr", contentValues.getAsString("root_NrBestRsrp"));
                        ServiceModeLogsJsonObject.put("root_DlMcs1", contentValues.getAsString("root_DlMcs1"));
                        ServiceModeLogsJsonObject.put("root_DlMcs2", contentValues.getAsString("root_DlMcs2"));
                        ServiceModeLogsJsonObject.put("root_UlMcs1", contentValues.getAsString("root_UlMcs1"));
                        ServiceModeLogsJsonObject.put("root_PCellTM", contentValues.getAsString("root_PCell_TM"));
            /* Adding the objects */
                        uploadEventsJsonArray.put(i, CampaignEventsJsonObject);

                        // The Boolean is unboxed, so a row without this column throws; with false
                        // the row still appears in NetworkCampaignEvents and only its service mode
                        // entry is left out.
                        if (contentValues.getAsBoolean("isServiceModeEnabled"))
                            ServiceModeLogsJsonArray.put(ServiceModeLogsJsonObject);
                        // Appends any neighbour cells carried by this row to the shared array,
                        // tagged with the same CampaignId.
                        commFuncRef.addedNeighbourCellInfoToArrayList(neighbourCellInfoJSONArray, contentValues, CampaignName);
                        // As in the event chunks, rowintialvaluerow ends at the first row's flag
                        // and rowfinalvaluerow at the last included row's flag.
                        rowfinalvaluerow = contentValues.getAsInteger("flag");
                        rowintialvaluerow = contentValues1.getAsInteger("flag");
                    }
                    // The three arrays go out in one body; ServiceModeLogs and NeighbourCellInfo
                    // may be empty while NetworkCampaignEvents is not.
                    if (campaignEventsFailedRowSize > 0) {
                        jsonObject.put("NetworkCampaignEvents", uploadEventsJsonArray);
                        jsonObject.put("ServiceModeLogs", ServiceModeLogsJsonArray);
                        jsonObject.put("NeighbourCellInfo", neighbourCellInfoJSONArray);
                        String TowerPostData = jsonObject.toString();
                        String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults" + "?StartValue=" + rowintialvaluerow + "&EndValue=" + rowfinalvaluerow;
                        writeToFile("AUTO UPLOAD CE upload chunk : url" + url);
                        try {
                            ConnectionDetector conDetector = ConnectionDetector.getInstance(context);
                            // Offline stops the row thread at once; its rows stay in the table.
                            if (conDetector.isOnline()) {
                                writeToFile("AUTO UPLOAD CE table posting initiated in upload chunk events function!");
                                CEHTTPUtils.postUploadToServerAsyncForCe(context, url, TowerPostData, response -> {
                                    if (response.equals("unknown")) {
                                        if (null != mUploadThreadrow) {
                                            mUploadThreadrow.shutdown();
                                        }
                                        writeToFile("AUTO Upload :: Shutting upload thread :: other than 200 Reply got from server");
                                    } else {
                                        // The reply "201$250" deletes rows 201 to 250 of
                                        // campaign_events_row_failed; with a token missing, null
                                        // reaches parseInt and it throws inside the callback.
                                        StringTokenizer stringTokenizerRow = new StringTokenizer(response, "$");
                                        String StartValueRow = null, EndValueRow = null;
                                        StartValueRow = (stringTokenizerRow.hasMoreTokens()) ? stringTokenizerRow.nextToken() : null;
                                        EndValueRow = (stringTokenizerRow.hasMoreTokens()) ? stringTokenizerRow.nextToken() : null;
                                        int StartValueRow1 = Integer.parseInt(StartValueRow);
                                        int EndValueRow1 = Integer.parseInt(EndValueRow);
                                        database.deleteFailedTableWithRowCount(context, "campaign_events_row_failed", StartValueRow1, EndValueRow1);
                                        Log.d("mapdetailser", "response: " + StartValueRow1 + "  " + EndValueRow1);
                                        writeToFile("AUTO UPLOAD 200 Reply got from server inside upload dynamic events");
                                    }
                                });

                            } else {
                                writeToFile("AUTO UPLOAD Campaign events failed to upload due to connection failure or Server status");
                                if (null != mUploadThreadrow) {
                                    mUploadThreadrow.shutdown();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while starting the post stops the row thread and keeps
                            // the rows.
                            writeToFile("AUTO UPLOAD Campaign events failed to upload and exception is " + e);
                            if (null != mUploadThreadrow) {
                                mUploadThreadrow.shutdown();
                            }
                        }
                    } else {

                        // Reached when the second read found no rows; completion is then checked
                        // across all tables.
                        checkIfDataIsCompletelyUploaded(database);
                    }

                } else {
                    // No progress: nothing is posted this pass, and after 50 such passes the test
                    // at the top stops the thread.
                    retryvaluerow = retryvaluerow + 1;
                }
            } else {
                // No pending network rows: this thread is stopped by the completion check, and the
                // campaign finishes if the other tables are empty too.
                checkIfDataIsCompletelyUploaded(database);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (configCursorrow != null)
            configCursorrow.close();
    }

    /**
     * Appends one entry to the log text file in the app's external cache directory: a "Logged at"
     * line with day/month/year and 12-hour time, then the message. The file is opened in append
     * mode and closed on every call. Any failure, including a null rContext or a missing or
     * unwritable directory, is caught and only printed.
     */
    public void writeToFile(String data) {
        try {
            File exDir = rContext.getApplicationContext().getExternalCacheDir();
            if (exDir.canWrite()) {
                File file = null;
                file = new File(exDir, "RantcellLogs" + ".txt");
                FileWriter fw = new FileWriter(file, true);
                BufferedWriter out = new BufferedWriter(fw);
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence the +1: a value of 2 prints as 3.
                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR);
                // Calendar.HOUR runs 0 to 11, so midnight and noon print as 12; fields are not
                // zero-padded, so 00:05:09 prints as 12:5:9 :AM.
                if (hour == 0) {
                    hour = 12;
                }
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                int ampm = calendar.get(Calendar.AM_PM);



                String stringtowrite = ("Logged at" + day + "/" + month
                        + "/" + year + "- Time :" + hour + ":"
                        + minute + ":" + second + " :" + (ampm==0?"AM":"PM") + "\n");
                stringtowrite = stringtowrite + data + "\n";
                try {
                    // The writer is closed in finally, so the file handle is released even if the
                    // write fails.
                    out.write(stringtowrite);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the TelephonyManager phone type that MyTask turns into the PhoneType text.
     */
    private int getPhoneType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType();
    }

    /**
     * Reads the Android ID through AppDetails for the given context; callers replace an empty
     * result with the fallback preference.
     */
    private String getDeviceId(Context context) {
        String deviceId = "";
        deviceId = new AppDetails(context).getAndroidID();
        return deviceId;
    }

    /**
     * Same lookup through the mContext field, which must already be set by the EligibityAsyncTask
     * constructor.
     */
    private String getDeviceId() {
        String deviceId = "";
        deviceId = new AppDetails(mContext).getAndroidID();
        return deviceId;
    }

    /**
     * Returns the installed versionName, or null when the package lookup fails.
     */
    public String getAppVersion(Context context) {
        String version = null;
        try {
        version = context.getPackageManager().getPackageInfo(context.getPackageName(),
      0).versionName;
        } catch (PackageManager.NameNotFoundException except) {
        except.printStackTrace();
        }
        return version;
  }

    /**
     * Builds a display name from Build values: manufacturer "acme" and model "X1" give "Acme X1",
     * while a model that already starts with the manufacturer is used alone, so "acme X1" also
     * becomes "Acme X1". The prefix test is case-sensitive.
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
     * Upper-cases only the first character; null or empty input returns "", and text that already
     * starts with a capital comes back unchanged.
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
     * Returns true when the string form of any running task's top activity contains
     * "CampaignListActivity"; no match, or no tasks, gives false.
     */
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);


        // Integer.MAX_VALUE asks for as many tasks as the system will return.
        List<ActivityManager.RunningTaskInfo> services = manager.getRunningTasks(Integer.MAX_VALUE);

        boolean isRunning = false;
        for (int i = 0; i < services.size(); i++) {
            String className = services.get(i).topActivity.toString();

            if (className.contains("CampaignListActivity")) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    /**
     * Sends one file as a multipart/form-data POST to upLoadServerUri and returns the HTTP status,
     * or 0 when the path is not a regular file. The file is streamed in blocks sized by
     * available() and capped at 1 MiB, and the loop ends when a read returns 0 or -1. On an
     * exception the stack trace is logged and the last stored serverResponseCode is returned.
     */
    public int uploadFile(String sourceFileUri) {
        int maxBufferSize = 1 * 1024 * 1024;
        String boundary = "*****";
        String lineEnd = "\r\n";
        int bytesRead, bytesAvailable, bufferSize;
        String twoHyphens1 = "--";
        byte[] buffer;


        InputStream inputStream;
        DataOutputStream outputStream;

        File sourceFile = new File(sourceFileUri);

        if (sourceFile.isFile()) {
            try {
                inputStream = new FileInputStream(sourceFile);
                URL url = new URL(upLoadServerUri);

                // FirebasePerfUrlConnection.instrument wraps the connection for performance
                // monitoring; the wrapped object is used like a plain HttpURLConnection.
                HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Allow Inputs & Outputs
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                // Set HTTP method to POST
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                // The boundary frames the single part: the body opens with --***** and closes with
                // --*****--, each followed by CRLF.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("uploaded_file", sourceFileUri);

                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(twoHyphens1 + boundary + lineEnd);
                // The full source path, as passed in, serves as both the part name and the
                // filename.
                String filecontent = "Content-Disposition: form-data; name=" + sourceFileUri + ";filename=" + sourceFileUri + lineEnd;
                outputStream.writeBytes(filecontent);
                outputStream.writeBytes(lineEnd);

                bytesAvailable = inputStream.available();
                // For a 3 MiB file the first read asks for 1,048,576 bytes, and each later read
                // asks for the smaller of what is still available and that cap.
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];
                bytesRead = inputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = inputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = inputStream.read(buffer, 0, bufferSize);
                }

                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens1 + boundary + twoHyphens1 + lineEnd);

                // getResponseCode finishes the request; the status is kept in the field and
                // returned.
                serverResponseCode = conn.getResponseCode();

                android.util.Log.i("uploadFile", "HTTP Response is : "
                        + conn.getResponseMessage() + ": " + serverResponseCode);

                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                android.util.Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.i("error", "Upload file to server Exception" + e.getMessage(), e);
            }

        } else {
            // A missing or non-regular path returns 0 without opening a connection and without
            // changing serverResponseCode.
            android.util.Log.i("error", "\"Source File not exist :\"");
            return 0;
        }


        return serverResponseCode;
    }

    /**
     * Compresses the single file at _files into a new archive at zipFileName, with one entry named
     * after the last path segment, so /storage/x/log.txt becomes entry log.txt. The file is copied
     * in 1,024-byte reads until read returns -1. Failures are logged through writeToFile and
     * swallowed, and the return value is the text form of the input stream reference, "null" when
     * the source could not be opened.
     */
    public String zip(String _files, String zipFileName) {
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(zipFileName);
            writeToFile("zip Fileoutputstream" + dest);
            ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(dest));
            writeToFile("ZipOutputStream" + out);
            byte data[] = new byte[1024];
                android.util.Log.v("Compress", "Adding: " + _files);
                FileInputStream fi = new FileInputStream(_files);
                writeToFile("zip Fileoutputstream" + fi);
                origin = new BufferedInputStream(fi, 1024);
                writeToFile("origin  " + origin);
                // Only the part after the last "/" is kept, so the archive holds no directory
                // path; a name with no "/" is used whole.
                ZipEntry entry = new ZipEntry(_files.substring(_files.lastIndexOf("/") + 1));
                writeToFile("zip entry  " + entry);
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 1024)) != -1) {

                    out.write(data, 0, count);
                }
                origin.close();
                // Closing the ZipOutputStream finishes the entry and writes the archive's central
                // directory, without which the archive cannot be read.
                out.close();
        } catch (Exception e) {
            e.printStackTrace();
            writeToFile("zip  Exception error" + e.toString());
        } finally {
            // The finally block closes the streams again in case an exception skipped the closes
            // above; each close error is ignored.
            try {
                if (origin != null) origin.close();
            } catch (IOException ignored) {
            }
            try {
                if (dest != null) dest.close();
            } catch (IOException ignored) {
            }
        }
        writeToFile("zip  entryvalue" + origin);
        return String.valueOf(origin);
    }

    /**
     * Counts pending rows in the four tables that the chunk threads drain: stream events, campaign
     * events, network rows and handover rows. When all are empty it updates the campaign status
     * and stops every chunk thread; otherwise it stops only the threads whose own tables are empty
     * and leaves the others running. The event thread serves both event tables, so it is stopped
     * only when both are empty.
     */
    private void checkIfDataIsCompletelyUploaded(Database database) {
        if (database != null) {
            Cursor campaignCursor = database.getConfigCursor();
            String currentStatus = database.getCampaignStatus(campaignCursor);
            List<ContentValues> failedStreamCampaignEvents = database.getAllStreamCampaignEventsFailed(database);
            // A null list counts as 0 rows; the handover list is used directly.
            int failedStreamCampaignEventsSize = failedStreamCampaignEvents != null ? failedStreamCampaignEvents.size() : 0;
            List<ContentValues> failedCampaignEvents = database.getAllCampaignEventsFailed(database);
            int failedCampaignEventSize = failedCampaignEvents != null ? failedCampaignEvents.size() : 0;
            List<ContentValues> failedCampaignEventsRow = database.getAllCampaignEventsFailedRow(database);
            int failedCampaignEventSizeRow = failedCampaignEventsRow != null ? failedCampaignEventsRow.size() : 0;

            int failedHandOverDataSize = database.getHandoverData(true).size();
            if (failedCampaignEventSize <= 0
                    && failedCampaignEventSizeRow <= 0
                    && failedHandOverDataSize <= 0
                    && failedStreamCampaignEventsSize <= 0) {
                // updateTestStatus receives the status read from this cursor before any change,
                // and the threads are stopped only after the status is written.
                updateTestStatus(currentStatus, database);
                shutdownAllUploadThreads();
            } else {
                if (failedHandOverDataSize == 0) {
                    if (mUploadHandoverDetails != null) {
                        mUploadHandoverDetails.shutDown();
                    }
                }
                if (failedCampaignEventSizeRow == 0) {
                    if (mUploadThreadrow != null) {
                        mUploadThreadrow.shutdown();
                    }
                }
                if (failedCampaignEventSize == 0
                        && failedStreamCampaignEventsSize == 0) {
                    if (mUploadThread != null) {
                        mUploadThread.shutdown();
                    }
                }
                android.util.Log.d("AutoUploadBroadcastRece", "checkIfDataIsCompletelyUploaded: ");
                // Logs that rows remain in at least one table, so at least one thread is left
                // running.
                writeToFile("MANUAL UPLOAD chunk task.Still Data is there in failed Array.Closing task");
            }
            if (campaignCursor != null) {
                campaignCursor.close();
            }

        }
    }

    /**
     * Moves a campaign to its uploaded state once nothing is left: COMPLETED or UPLOAD_FAILED
     * becomes UPLOADED, and ABORTED, EXECUTING or ABORTED_UPLOAD_FAILED becomes ABORTED_UPLOADED,
     * each followed by a reload alarm 100 ms later. Matching ignores case. Any other status, such
     * as one already uploaded, is left alone with no alarm, and a null status throws.
     */
    private void updateTestStatus(String campStatus, Database database) {
        if (database != null) {
            android.util.Log.d("AutoUploadBroadcastRece", "updateTestStatus: " + campStatus);
            if (campStatus.equalsIgnoreCase("COMPLETED") || campStatus.equalsIgnoreCase("UPLOAD_FAILED")) {
                writeToFile("UPLOAD :: failed upload is empty .So changed status to Completed/uploaded");
                database.setCampaignStatus(Database.TestStatus.UPLOADED);
                long alaramtimer = System.currentTimeMillis() + 100L;
                // The alarm time goes in as a millisecond timestamp string, with the mContext
                // field as context, so that field must be set by this point.
                alarm.setOnetimeTimerForReload(mContext, String.valueOf((alaramtimer)));
            }
            if (campStatus.equalsIgnoreCase("ABORTED") || campStatus.equalsIgnoreCase("EXECUTING") || campStatus.equalsIgnoreCase("ABORTED_UPLOAD_FAILED")) {
                writeToFile("UPLOAD :: failed upload is empty .So changed status to Aborted/uploaded");
                database.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                long alaramtimer = System.currentTimeMillis() + 100L;
                alarm.setOnetimeTimerForReload(mContext, String.valueOf((alaramtimer)));
                android.util.Log.d("AutoUploadBroadcastRece", "updateTestStatus: "+alarm);
            }
        }
    }

    /**
     * Asks all three loops to end. Each thread finishes its current pass first, because the flag
     * is checked only at the top of its loop, and each shutdown resets that thread's counters.
     */
    private void shutdownAllUploadThreads() {
        if (mUploadHandoverDetails != null) {
            mUploadHandoverDetails.shutDown();
        }
        if (mUploadThreadrow != null) {
            mUploadThreadrow.shutdown();
        }
        if (mUploadThread != null) {
            mUploadThread.shutdown();
        }
    }

    // Uploads the snapshot images of this device to S3 in the background
    public void uploadtos3(Context context) {
        final class uploadtos3 extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("MasterThread : run : Going to upload file as part of cleanup : ");
                String deviceId = new AppDetails(mContext).getAndroidID();
                if (deviceId.isEmpty()) {
                    deviceId = ApplicationSettings.getPref("null", "empty");
                }
                // Snapshot files sit in snapimages under the app's data directory, the parent of
                // the cache directory; only names containing the device ID are sent.
                String snapDirectory = mContext.getApplicationContext().getCacheDir()
                        .getParentFile().toString() + "/snapimages/";
                File snapFolder = new File(snapDirectory);
                if (snapFolder.exists()) {
                    final String fileFilter = deviceId;
                    File[] snapFiles = snapFolder.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.contains(fileFilter);
                        }
                    });
                    if (snapFiles != null && snapFiles.length > 0) {
                        for (File snapFile : snapFiles) {
                            // One new thread per file, none joined, so doInBackground returns
                            // before the uploads finish and their results are not collected here.
                            new Thread(new S3Upload(snapFile.getPath(), mContext, "", "", "", 21)).start();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }
        new uploadtos3().execute();
    }

    /**
     * Broadcast entry: passes the names of all the app's databases to ReadDbTask, which picks the
     * campaign and starts the eligibility check. completeWakefulIntent is called as soon as the
     * task is queued, so any wake lock tied to this intent is released while the upload work
     * continues on background threads.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mNetworkMonitor = NetworkMonitor.getInstance(context);
        // mNetworkMonitor and alarm are set before ReadDbTask runs, because it and the tasks it
        // starts read them.
        alarm = new AlarmManagerBroadcastReceiver();
        new ReadDbTask(context).execute(context.databaseList());
        completeWakefulIntent(intent);
    }

    /**
     * AutoUploadService's entry: the campaign is already chosen, so only the eligibility check
     * and the upload of that one database run. The intent is not used.
     */
    public void onReceive(Context context, Intent intent, String campName, String dbName) {
        mNetworkMonitor = NetworkMonitor.getInstance(context);
        alarm = new AlarmManagerBroadcastReceiver();
        new EligibityAsyncTask(context, dbName, campName).execute();
    }

    /**
     * Loop that calls uploadDynamicEventsRow every 180 ms until shutdown clears its flag or the
     * thread is interrupted. Exceptions from a pass are logged and the loop goes on; only an
     * interrupt ends it directly.
     */
    public class UploadThreadRow extends Thread {
        private final Context context;
        String mDbName;
        private boolean bLooprow = true;

        public UploadThreadRow(Context context, String dbName) {
            this.context = context;
            this.mDbName = dbName;
        }

        public void run() {
            // The flag is checked only here, so a shutdown during a pass takes effect after that
            // pass finishes.
            while (bLooprow) {
                try {
                    Thread.sleep(180); // time to sleep in milliseconds
                    uploadDynamicEventsRow(this.context, mDbName);
                } catch (InterruptedException excep) {
                    // An interrupt during the sleep ends the loop but does not reset the shared
                    // row markers; only shutdown does that.
                    writeToFile("AUTO upload interuppted exception " + excep.toString());
                    bLooprow = false;
                } catch (Exception excep) {
                    // Any other exception from a pass, such as one from missing row data, is
                    // logged and the next pass starts after the usual sleep.
                    writeToFile("AUTO upload exception " + excep.toString());
                }
            }
        }
        public void shutdown() {
            bLooprow = false;
            // Resetting the shared markers means the next row thread treats its first chunk as new
            // progress and starts its stall count from zero.
            rowintialvaluerow = rowfinalvaluerow = retryvaluerow = 0;
        }
    }

    /**
     * Same loop for uploadDynamicEvents, which drains either the stream event table or
     * campaign_events_failed, depending on the campaign config.
     */
    public class UploadThread extends Thread {

        private final Context context;
        String mDbName;
        private boolean bLoop = true;

        public UploadThread(Context context, String dbName) {
            this.context = context;
            this.mDbName = dbName;
        }

        public void run() {
            while (bLoop) {
                try {
                    Thread.sleep(180); // time to sleep in milliseconds
                    uploadDynamicEvents(this.context, mDbName);
                } catch (InterruptedException excep) {
                    writeToFile("AUTO upload interuppted exception " + excep.toString());
                    bLoop = false;
                } catch (Exception excep) {
                    writeToFile("AUTO upload exception " + excep.toString());
                }
            }
        }

        public void shutdown() {
            bLoop = false;
            // Resets the event chunk markers shared with MyTask and the stall count; the stream
            // markers are not reset here.
            rowintialvalue = rowfinalvalue = retryvalue = 0;
        }
    }

    /**
     * Handover loop: it waits 5 seconds, then calls the static uploadHandoverData with itself as
     * the first argument so that method can stop it. Being static, it reaches only the static
     * handover fields, and both an interrupt and shutDown reset the same three of them.
     */
    private static class UploadHandoverDetails extends Thread {

        private final Context context;
        private final String dbName;
        private boolean allowLooping = true;

        public UploadHandoverDetails(Context context, String dbName) {
            this.context = context;
            this.dbName = dbName;
        }

        @Override
        public void run() {
            while (allowLooping) {
                try {
                    // The wait comes before each pass, including the first, so the first handover
                    // chunk is sent about 5 seconds after start.
                    Thread.sleep(5000); // time to sleep in milliseconds
                    uploadHandoverData(this, context, dbName);
                } catch (InterruptedException e) {
                    allowLooping = false;
                    handoverStartRow = 0;
                    handoverEndRow = 0;
                    retryHandover = 0;
                } catch (Exception e) {
                    // Other exceptions are only logged, and the loop tries again after the next
                    // wait.
                    android.util.Log.d("AutoUploadBroadcastRece", "run: " + e.getMessage());
                }
            }
        }

        public void shutDown() {
            allowLooping = false;
            handoverStartRow = 0;
            handoverEndRow = 0;
            retryHandover = 0;
        }
    }

    /**
     * Sends the zipped log from the root of external storage to an FTP server whose host comes
     * from the LogsFtpHostName preference, under a remote name built from the device ID and the
     * current time. Passive mode and binary type are set before the transfer. A rejected login
     * skips the transfer without a log entry, any exception is logged, and the finally block
     * disconnects if still connected.
     */
    class UploadAutoLogs extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            // Time text for the remote name: two-digit day and month, four-digit year, an
            // underscore, then 24-hour hour and minute separated by a dot.
            SimpleDateFormat s = new SimpleDateFormat("ddMMyyyy_HH.mm", Locale.UK);
            String format = s.format(new Date());
            String filename = "";
            String server = "";
            String ftpUserName = "";
            String ftpPassword = "";
            FTPClient ftp = null;
            try {
                ftp = new FTPClient();
                filename = "/RantcellLogs.zip";
                server = ApplicationSettings.getPref("LogsFtpHostName", "203.0.113.5");
                ftpUserName = "FTP_USERNAME";
                ftpPassword = "FTP_PASSWORD";
                String file = Environment.getExternalStorageDirectory().getAbsolutePath() + filename;
                ftp.connect(server);
                if (ftp.login(ftpUserName, ftpPassword)) {
                    ftp.enterLocalPassiveMode();
                    // Binary mode sends the zip bytes unchanged; ASCII mode, the FTP default, may
                    // rewrite line endings.
                    ftp.setFileType(ftp.BINARY_FILE_TYPE);
                    InputStream in = new FileInputStream(file);
                    boolean result;
                    try {
                        // The input stream is closed in finally whether storeFile succeeds, fails
                        // or throws.
                        result = ftp.storeFile("/RantcellAppLogs/RantcellLogs_" + getDeviceId() + "_" + format + ".zip", in);
                    } finally {
                        in.close();
                    }
                    if (result) {
                        android.util.Log.v("upload result", "succeeded");
                    }
                    ftp.logout();
                    ftp.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.v("upload result", "error" + e);
                writeToFile("upload logs exception" + e.toString());
            } finally {
                // Reached on every path, so a connection left open by a failed login or an
                // exception is closed.
                if (ftp != null && ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }

        protected void onPostExecute() {

        }
    }

    /**
     * Scans the database names handed to it, and for each campaign database that has a config row
     * does two things: posts a one-time results summary when its summary flag is 0, and records it
     * as a candidate when its status is ABORTED_UPLOAD_FAILED, UPLOAD_FAILED, COMPLETED or
     * ABORTED. An error in either step skips only that step for that database, and the cursor and
     * database are closed in finally. onPostExecute starts the eligibility check for the first
     * candidate.
     */
    private class ReadDbTask extends AsyncTask<String, Void, List<NewDBItem>> {
        Context mContext;

        public ReadDbTask(Context context) {
            this.mContext = context;
        }


        @Override
        protected List<NewDBItem> doInBackground(String... strings) {
            Database database = null;
            List<ItemData> itemdata = new ArrayList<>();

            // The static list is replaced on each run, so candidates never carry over between
            // broadcasts.
            result_new = new ArrayList<NewDBItem>();
            int count = 0;
            for(String db:strings)
                if(db.endsWith(".db") && !db.equals("google_app_measurement_local.db")) {
                    Cursor cfg = null;
                    try {
                        database = Database.openDatabase(mContext, db);
                        cfg = database.getConfigCursor();
                        // A database without a config row is skipped entirely, both summary and
                        // candidacy.
                        if (cfg.moveToFirst()) {
                           ///-- Any failure while building or sending the summary only skips the upload
                           try
                           {
                           // Flag 0 means the summary has not been accepted yet; it is set to 1
                           // only after a 200 reply below, so a failed post is tried again on the
                           // next broadcast.
                           if(Database.getLBSvalueNew(cfg) == 0)
                           {
                               String oprName = mNetworkMonitor.getOpName();
                               String tmpOpName = "UNKNOWN";
                               String tmpMCC = "UNKNOWN";
                               String tmpMNC = "UNKNOWN";

                               // Missing operator values are replaced with "UNKNOWN", so
                               // campaign_name always has three parts: MCC 404, MNC 45 and
                               // operator "Op" give 40445_Op.
                               if (!oprName.equals(""))
                               {
                                   tmpOpName = oprName;
                               }

                               String mcc = mNetworkMonitor.getMcc();
                               if (mcc != null) {
                                   tmpMCC = mcc;
                               }
                               String mnc = mNetworkMonitor.getMnc();
                               if (mnc != null) {
                                   tmpMNC = mnc;
                               }

                               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                               String pref_Email = prefs.getString("Email", null);
                               String DeviceId = getDeviceId(mContext);
                               if (DeviceId.isEmpty()) {
                                   DeviceId = ApplicationSettings.getPref("null", "empty");
                               }

                               String Device_ID = DeviceId + "/";

                               String campaignId = Device_ID + Database.getCampaignDate(cfg);
                               CampaignConfig CampConfig = Database.getCampaignConfig(cfg);
                               String campaign_name = tmpMCC + tmpMNC + "_" + tmpOpName;
                               String pref_Country = prefs.getString("ISP_COUNTRY", "unknown");
                               String pref_DeviceName = getDeviceName();

                               ///-- Read indoor details and add to Results summary
                               ///-- mean lbs summary contains indoor details also
                               JSONObject lbs_summary = new JSONObject();
                               // The IndoorMap table is read by column position: 1 place name, 2
                               // latitude, 3 longitude, 7 floor ID; only the first row is used,
                               // and an empty table adds nothing.
                               SQLiteDatabase indoor_mDb = mContext.openOrCreateDatabase(db, Context.MODE_PRIVATE, null);
                               Cursor cIndoor = indoor_mDb.query(
                                       "IndoorMap",
                                       null /*select*/,
                                       null /*where*/,
                                       null /*where args*/,
                                       null /*group by*/,
                                       null /*having*/,
                                       null /*order by*/);

                               int IndoorCount = cIndoor.getCount();
                               if (IndoorCount > 0)
                               {
                                   cIndoor.moveToNext();
                                   lbs_summary.put("cFloorId", cIndoor.getDouble(7));
                                   lbs_summary.put("cLat", cIndoor.getDouble(2));
                                   lbs_summary.put("cLong", cIndoor.getDouble(3));
                                   lbs_summary.put("placeName", cIndoor.getString(1));
                               }
                               cIndoor.close();
                               indoor_mDb.close();

                               ///-- Format the data based on Test name
                               lbs_object = new JSONObject();
                               JSONObject lbs_ping = new JSONObject();
                               JSONObject lbs_call = new JSONObject();
                               JSONObject lbs_sms = new JSONObject();
                               JSONObject lbs_speed = new JSONObject();
                               JSONObject lbs_http = new JSONObject();
                               JSONObject lbs_web = new JSONObject();
                               JSONObject lbs_stream = new JSONObject();
                               JSONObject lbs_iperf = new JSONObject();
                               JSONObject lbs_radio = new JSONObject();

                               lbs_summary.put("campaign_id", campaignId);
                               lbs_summary.put("usertest_name", CampConfig.campaignName);
                               lbs_summary.put("device_name", getDeviceName());
                               lbs_summary.put("operator_name", tmpOpName);
                               lbs_summary.put("start_time", CampConfig.testStartTime);
                               lbs_summary.put("end_time", Database.getCampaignEndDate(cfg));
                               lbs_summary.put("status", Database.getCampaignStatus(cfg));
                               lbs_summary.put("campaign_name", campaign_name);
                               // Index 0 of the returned array is sent as latitude and index 1 as
                               // longitude; a shorter array throws and drops this summary.
                               String[] LatLong = database.getLatLong();
                               lbs_summary.put("latitude", LatLong[0]);
                               lbs_summary.put("longitude", LatLong[1]);
                               lbs_summary.put("user_email", pref_Email);

                               lbs_summary.put("IsSSvTest", CampConfig.isSsvModeSelected);
                               lbs_summary.put("isSurveyTest", CampConfig.isSurveyTest);
                               // indoorTest is true when the database reports at least one indoor
                               // entry.
                               lbs_summary.put("indoorTest", (database.getIndoorCount()>0));


                               CampaignConfig.TestType type = CampaignConfig.TestType.PING_TEST;
                               Database.PingResults pingResults;
                               ///-- parse PING result
                               try
                               {
                                       // Ping results are fetched before the hasTest check, so
                                       // they are queried even for campaigns without a ping test;
                                       // only the JSON fill depends on the check.
                                       pingResults = (Database.PingResults) database.getResults(type);
                                       if(CampConfig.hasTest(CampaignConfig.TestType.PING_TEST))
                                       {
                                           lbs_ping.put("iterations", pingResults.successfulIterations);
                                           lbs_ping.put("min", pingResults.min);
                                           lbs_ping.put("max", pingResults.max);
                                           lbs_ping.put("average", pingResults.avg);
                                       }


                                       ///-- Read call results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.CALL_TEST))
                                       {
                                           CampaignConfig.FailedTestType f_type = CampaignConfig.FailedTestType.CALL_TEST_FAILED;
                                           // Call and SMS counts come from the failed-results
                                           // records and are added only when those records exist.
                                           Database.CallTestResultsFailed f_callresults = (Database.CallTestResultsFailed) database.getFailedResults(f_type);
                                           if(f_callresults != null)
                                           {
                                               lbs_call.put("CallTest_Successful", f_callresults.successful);
                                               lbs_call.put("CallTest_Attempted", f_callresults.attempted);
                                               lbs_call.put("CallTest_Failed", f_callresults.failed);
                                               lbs_call.put("CallTest_AvgSetupTime", f_callresults.avgSetupTime);
                                               lbs_call.put("CallTest_MaxSetupTime", f_callresults.maxSetupTime);
                                               lbs_call.put("CallTest_MinSetupTime", f_callresults.minSetupTime);
                                           }
                                       }


                                       ///-- Read SMS results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.SMS_TEST))
                                       {
                                           CampaignConfig.FailedTestType f_type = CampaignConfig.FailedTestType.SMS_TEST_FAILED;
                                           Database.SmsTestResultsFailed callresults = (Database.SmsTestResultsFailed) database.getFailedResults(f_type);
                                           if (callresults != null)
                                           {
                                               lbs_sms.put("SmsTest_Attempted", callresults.attempted);
                                               lbs_sms.put("SmsTest_ReceivedFailed", callresults.failed);
                                               lbs_sms.put("SmsTest_ReceivedSuccess", callresults.successful);
                                               lbs_sms.put("SmsTest_SentSuccessful", callresults.sent);
                                               lbs_sms.put("SmsTest_SentFailed", callresults.sentfailed);
                                           }
                                       }

                                       ///-- Read SPEED results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.SPEED_TEST))
                                       {
                                           // Speed, HTTP speed, web and iperf results are used
                                           // without a null check, so a null result throws and the
                                           // catch below drops this database's summary for this
                                           // run.
                                           Database.SpeedTestResult callresults = (Database.SpeedTestResult) database.getResults(CampaignConfig.TestType.SPEED_TEST);
                                           lbs_speed.put("dlResult_avg", callresults.dlResult.avgBps);
                                           lbs_speed.put("ulResult_avg", callresults.ulResult.avgBps);
                                           lbs_speed.put("dlResult_peak", callresults.dlResult.peakBps);
                                           lbs_speed.put("ulResult_peak", callresults.ulResult.peakBps);
                                       }


                                       ///-- Read HTTPSPEED Test results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST))
                                       {
                                           Database.HttpSpeedTestResult httpcallresults = (Database.HttpSpeedTestResult) database.getResults(CampaignConfig.TestType.HTTPSPEED_TEST);
                                           lbs_http.put("http_dlResult_avg", httpcallresults.dlResult.avgBps);
                                           lbs_http.put("http_dlResult_peak", httpcallresults.dlResult.peakBps);
                                           lbs_http.put("http_ulResult_avg", httpcallresults.ulResult.avgBps);
                                           lbs_http.put("http_ulResult_peak", httpcallresults.ulResult.peakBps);
                                       }


                                       ///-- Read WebTest results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.WEB_TEST))
                                       {
                                           Database.HttpWebResults callresults = (Database.HttpWebResults) database.getResults(CampaignConfig.TestType.WEB_TEST);
                                           lbs_web.put("iterations", callresults.successCount);
                                           lbs_web.put("pageLoadingTime", callresults.pageLoadingTime);
                                           lbs_web.put("responseTime", callresults.responseTime);
                                           lbs_web.put("webtestURL", CampConfig.webtestURL);
                                       }



                                       if(CampConfig.hasTest(CampaignConfig.TestType.STREAM_TEST))
                                       {
                                           CampaignConfig.FailedTestType f_type = CampaignConfig.FailedTestType.STREAM_TEST_FAILED;
                                           Database.StreamTestResultFailed f_callresults = (Database.StreamTestResultFailed) database.getFailedResults(f_type);
                                           Database.StreamTestResult s_callresults = (Database.StreamTestResult) database.getResults(CampaignConfig.TestType.STREAM_TEST);

                                           if(f_callresults != null)
                                           {
                                               // Stream counts come from the failed-results record;
                                               // the value from getResults is fetched but not used
                                               // in the summary.
                                               lbs_stream.put("iterations", f_callresults.streamResult.iterations);
                                               lbs_stream.put("TotalFairRating", f_callresults.streamResult.TotalFairRating);
                                               lbs_stream.put("TotalGoodRating", f_callresults.streamResult.TotalGoodRating);
                                               lbs_stream.put("TotalPoorRating", f_callresults.streamResult.TotalPoorRating);
                                           }
                                       }


                                       ///-- Read IPERF
                                       if(CampConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                                           IperfResults results = ((IperfResults) database.getResults(CampaignConfig.TestType.IPERF_TEST));
                                           lbs_iperf.put("avgDownloadBitRate", String.valueOf(results.avgDownloadBitRate));
                                           lbs_iperf.put("totalDownloadTransfer", String.valueOf(results.totalDownloadTransfer));
                                           lbs_iperf.put("totalUploadTransfer", String.valueOf(results.totalUploadTransfer));
                                           lbs_iperf.put("avgUploadBitRate", String.valueOf(results.avgUploadBitRate));
                                           lbs_iperf.put("avgDownloadjitter", String.valueOf(results.avgDownloadjitter));
                                           lbs_iperf.put("avgUploadjitter", String.valueOf(results.avgUploadjitter));
                                           lbs_iperf.put("uploadIteration", results.uploadIteration);
                                           lbs_iperf.put("downloadIteration", results.downloadIteration);
                                       }


                                       ///-- Read Radio parameters
                                       lbs_radio.put("rsrq", (mNetworkMonitor.is5G()) ? mNetworkMonitor.getNrSsRSRQ() : mNetworkMonitor.getlteRsrq());
                                       lbs_radio.put("rsrp", (mNetworkMonitor.is5G()) ? mNetworkMonitor.getNrSsRSRP() : mNetworkMonitor.getlteRsrp());
                                       lbs_radio.put("rssi", (mNetworkMonitor.is5G()) ? mNetworkMonitor.getNrSsSINR() : mNetworkMonitor.getRssi());

                                       lbs_object.put("lbs_call",lbs_call);
                                       lbs_object.put("lbs_sms",lbs_sms);
                                       lbs_object.put("lbs_ping",lbs_ping);
                                       lbs_object.put("lbs_speed",lbs_speed);
                                       lbs_object.put("lbs_http",lbs_http);
                                       lbs_object.put("lbs_web",lbs_web);
                                       lbs_object.put("lbs_summary", lbs_summary);
                                       lbs_object.put("lbs_stream",lbs_stream);
                                       lbs_object.put("lbs_iperf",lbs_iperf);
                                       lbs_object.put("lbs_radio",lbs_radio);


                                       // Synchronous post with the 10-second helper, running on
                                       // this background thread, so the scan waits for each
                                       // summary reply before moving on.
                                       int status = HTTPUtils.postUploadToServer10secs(mContext,
                                               ApplicationSettings.getPref("url_address", null) + "/service/geohash?TestResultsSummary", lbs_object.toString());
                                       if(status == 200){
                                           ///-- Mark the summary of this db as uploaded
                                           database.setLBSvalue(1);
                                       }
                               }catch (Exception e)
                               {

                               }
                           }
                           }catch (Exception e)
                           {

                           }

                            try {
                                // TestStatus.valueOf throws for names outside the enum, and the
                                // catch skips the database. Names are matched exactly here, unlike
                                // the case-insensitive checks elsewhere.
                                if (Database.TestStatus.valueOf(Database.getCampaignStatus(cfg)).equals(Database.TestStatus.ABORTED_UPLOAD_FAILED)
                                        || (Database.TestStatus.valueOf(Database.getCampaignStatus(cfg)).equals(Database.TestStatus.UPLOAD_FAILED))
                                        || (Database.TestStatus.valueOf(Database.getCampaignStatus(cfg)).equals(Database.TestStatus.COMPLETED))
                                        || (Database.TestStatus.valueOf(Database.getCampaignStatus(cfg)).equals(Database.TestStatus.ABORTED)))
                                {
                                    // Each qualifying database overwrites lastCampaignName and
                                    // lastdbName, so they end up naming the last one in scan
                                    // order, while the upload uses the first.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("lastCampaignName", Database.getCampaignConfig(cfg).campaignName);
                                    editor.putString("lastdbName", db);
                                    editor.apply();
                                    NewDBItem item = new NewDBItem(ConnectionDetector.context,db, Database.getCampaignConfig(cfg).campaignName);
                                    // count starts at 0 and admits values up to 10, so at most 11
                                    // candidates are kept; later ones still update the preferences
                                    // above.
                                    if(count <= 10) {
                                        result_new.add(item);
                                        count = count + 1;
                                    }

                                }
                            }catch(Exception ex)
                            {

                            }
                        }

                    }catch(Exception ex)
                    {

                    }finally {

                        // Cursor and database are closed for every database, including those
                        // skipped by an exception.
                        if(cfg != null)
                        {
                            cfg.close(); cfg = null;
                        }
                        if(database != null)
                        {
                            database.closeDatabase(); database = null;
                        }
                    }

                }

            for(NewDBItem ddd:result_new)
            {
                Log.i("--------DF------",ddd.dbName);
                Log.i("--------DF------",ddd.campName);
            }
            Collections.sort(itemdata);
            itemdata.add(0, new ItemData(mContext));
            return  result_new;
        }

        @Override
        protected void onPostExecute(List<NewDBItem> list) {
            // One campaign per broadcast: EligibityAsyncTask keeps its campaign in outer fields.
            if (!list.isEmpty()) new EligibityAsyncTask(mContext, list.get(0).getDbName(), list.get(0).getCampName()).execute();
        }
    }

    /**
     * Campaign entry that sorts newest first: compareTo returns -1 when this date is later, so
     * Collections.sort puts larger timestamps at the front, and equal dates compare as 0.
     */
    private static class ItemData implements Comparable<ItemData> {
        private final Context context;

        public ItemData(Context context) {
            this.context = context;
        }

        String dbName;
        CampaignConfig config;
        long date;
        Database.TestStatus status;

        /**
         * Formats date as a date and time with an abbreviated month, following the device's locale
         * and 12/24-hour settings.
         */
        public String getFormattedDate() {
            return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
        }

        @Override
        public int compareTo(ItemData another) {
            return date > another.date ? -1 : date < another.date ? 1 : 0;
        }

        @Override
        public String toString() {
            // Shows database name, campaign name and the formatted date; config must be non-null
            // for this to work.
            return String.format("%s: %s; %s", dbName, config.campaignName, getFormattedDate());
        }
    }

    /**
     * Background autoupload task
     */
    class MyTask extends AsyncTask<Void, Integer, Void> {
        String mDbName;
        Context mContext;
        public MyTask(Context context, String dbName, String phoneNumber) {
            mContext = context;
            mDbName = dbName;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds the main results document for one campaign, posts it, and chains chunk threads
         * for the rows that did not fit. In order it gathers identity and operator values, fills a
         * summary into the outer lbs_object, adds per-iteration arrays for each configured test
         * with cell and location context from NetParams, attaches the first chunk of event rows,
         * and posts everything to /service/testresults. Any throwable ends the task with a log
         * entry and, if it happens before the post, nothing is sent.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // mNetworkMonitor and alarm are outer-class fields that onReceive sets before it
            // starts the upload chain.
            writeToFile("AUTO UPLOAD Started in background");
            Cursor cursor = null;
            try {
                Database database = Database.openDatabase(mContext, mDbName);
                // NetParams answers the per-iteration questions below: which cell, location and
                // network values were recorded between an iteration's start and end time.
                NetParams netParams = new NetParams(database);
                cursor = database.getConfigCursor();
                JSONObject dataToPost = new JSONObject();
                // Missing operator, MCC or MNC become "UNKNOWN", so campaignName is always
                // MCC+MNC_operator, for example 40445_Op.
                String operator = mNetworkMonitor.getOpName();
                if(operator.equals("")) {
                    operator = "UNKNOWN";
                }
                String mcc = mNetworkMonitor.getMcc();
                if(mcc==null) {
                    mcc = "UNKNOWN";
                }
                String mnc = mNetworkMonitor.getMnc();
                if(mnc==null) {
                    mnc = "UNKNOWN";
                }
                String sp = PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("Email", null);
                String did = getDeviceId(mContext);
                if(did.isEmpty()) {
                    did = ApplicationSettings.getPref("null", "empty");
                }
                // Same "<device id>/<campaign date>" key that the chunk threads send, so every
                // part of the upload names one campaign.
                String campaignId = did + "/" + Database.getCampaignDate(cursor);
                CampaignConfig campaignConfig = Database.getCampaignConfig(cursor);
                String campaignName = mcc + mnc + "_" + operator;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                String publicIpCountry = sharedPreferences.getString("ISP_COUNTRY", "unknown");
                String publicIp = sharedPreferences.getString("ISP_IP", "unknown");
                String isp = sharedPreferences.getString("ISP", "unknown");
                // Location type comes from the separate TestPrefs file under the key TestType,
                // defaulting to "Unknown".
                String locationType = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE).getString("TestType", "Unknown");
                String deviceName = getDeviceName();
            dataToPost.put("DeviceId", did);
            dataToPost.put("CampaignName", mcc + mnc + "_" + operator);
            dataToPost.put("DeviceName",
                    getDeviceName());
            JSONObject lbs_summary = new JSONObject();
            // IndoorMap is read through a second SQLiteDatabase handle on the same file, using the
            // same column positions as ReadDbTask; its first row fills both the main post and the
            // summary.
            SQLiteDatabase sqLiteDatabase = mContext.openOrCreateDatabase(mDbName, Context.MODE_PRIVATE, null);
            Cursor cursordbindoor = sqLiteDatabase.query("IndoorMap", null, null, null, null, null, null);
            if (cursordbindoor.getCount() > 0) {
                cursordbindoor.moveToNext();
                dataToPost.put("placeName", cursordbindoor.getString(1));
                dataToPost.put("cLat", cursordbindoor.getDouble(2));
                dataToPost.put("cLong", cursordbindoor.getDouble(3));
                dataToPost.put("cFloorId", cursordbindoor.getDouble(7));
                lbs_summary.put("cFloorId", cursordbindoor.getDouble(7));
                lbs_summary.put("cLat", cursordbindoor.getDouble(2));
                lbs_summary.put("cLong", cursordbindoor.getDouble(3));
                lbs_summary.put("placeName", cursordbindoor.getString(1));
            }
            cursordbindoor.close();
            sqLiteDatabase.close();

            // Replaces whatever object ReadDbTask left in the outer field.
            lbs_object=new JSONObject();

            JSONObject lbscall = new JSONObject();
            JSONObject lbs_sms = new JSONObject();
            JSONObject lbs_ping = new JSONObject();
            JSONObject lbs_speed = new JSONObject();
            JSONObject lbs_http = new JSONObject();
            JSONObject lbs_stream = new JSONObject();
            JSONObject lbs_web = new JSONObject();
            JSONObject lbs_iperfUpload = new JSONObject();
            JSONObject lbs_radio = new JSONObject();


            lbs_summary.put("campaign_id", campaignId);
            lbs_summary.put("usertest_name", campaignConfig.campaignName);
            lbs_summary.put("device_name",getDeviceName());
            lbs_summary.put("operator_name",operator);
            lbs_summary.put("start_time", campaignConfig.testStartTime);
            lbs_summary.put("end_time", Database.getCampaignEndDate(cursor));
            lbs_summary.put("status",Database.getCampaignStatus(cursor));
            lbs_summary.put("campaign_name",campaignName);
            String latlongs[] =database.getLatLong();
            lbs_summary.put("latitude",latlongs[0]);
            lbs_summary.put("longitude",latlongs[1]);
            lbs_summary.put("user_email",sp);
            lbs_summary.put("IsSSvTest",campaignConfig.isSsvModeSelected);
            lbs_summary.put("isSurveyTest",campaignConfig.isSurveyTest);
            lbs_summary.put("indoorTest",database.getIndoorCount()>0);



                // As in ReadDbTask, ping results are fetched before the hasTest check and used
                // only when the campaign has a ping test.
                PingResults pingResults = (PingResults) database.getResults(PING_TEST);
                if (campaignConfig.hasTest(PING_TEST)) {
                    lbs_ping.put("iterations",pingResults.successfulIterations);
                    lbs_ping.put("min",pingResults.min);
                    lbs_ping.put("max",pingResults.max);
                    lbs_ping.put("average",pingResults.avg);

                }
                if (campaignConfig.hasTest(CALL_TEST)) {
                    CallTestResultsFailed resultsFailed = (CallTestResultsFailed)
                            database.getFailedResults(CALL_TEST_FAILED);
                    if (resultsFailed != null) {
                        lbscall.put("CallTest_Successful",resultsFailed.successful);
                        lbscall.put("CallTest_Attempted",resultsFailed.attempted);
                        lbscall.put("CallTest_Failed",resultsFailed.failed);
                        lbscall.put("CallTest_AvgSetupTime",resultsFailed.avgSetupTime);
                        lbscall.put("CallTest_MaxSetupTime",resultsFailed.maxSetupTime);
                        lbscall.put("CallTest_MinSetupTime",resultsFailed.minSetupTime);


                    }
                }

                if (campaignConfig.hasTest(SMS_TEST)) {
                    SmsTestResultsFailed smsResultsFailed = (SmsTestResultsFailed)
                            database.getFailedResults(SMS_TEST_FAILED);

                    if (smsResultsFailed != null) {
                        lbs_sms.put("SmsTest_Attempted",smsResultsFailed.attempted);
                        lbs_sms.put("SmsTest_ReceivedFailed",smsResultsFailed.failed);
                        lbs_sms.put("SmsTest_ReceivedSuccess",smsResultsFailed.successful);
                        lbs_sms.put("SmsTest_SentSuccessful",smsResultsFailed.sent);
                        lbs_sms.put("SmsTest_SentFailed",smsResultsFailed.sentfailed);

                    }
                }
                if (campaignConfig.hasTest(SPEED_TEST)) {
                    SpeedTestResult speedTestResults = (SpeedTestResult)
                            database.getResults(SPEED_TEST);
                    lbs_speed.put("dlResult_avg",speedTestResults.dlResult.avgBps);
                    lbs_speed.put("ulResult_avg",speedTestResults.ulResult.avgBps);
                    lbs_speed.put("dlResult_peak",speedTestResults.dlResult.peakBps);
                    lbs_speed.put("ulResult_peak",speedTestResults.ulResult.peakBps);

                }
                if (campaignConfig.hasTest(HTTPSPEED_TEST)) {
                    HttpSpeedTestResult httpSpeedTestResult = (HttpSpeedTestResult)
                            database.getResults(HTTPSPEED_TEST);
                    lbs_http.put("http_dlResult_avg",httpSpeedTestResult.dlResult.avgBps);
                    lbs_http.put("http_dlResult_peak",httpSpeedTestResult.dlResult.peakBps);
                    lbs_http.put("http_ulResult_avg",httpSpeedTestResult.ulResult.avgBps);
                    lbs_http.put("http_ulResult_peak",httpSpeedTestResult.ulResult.peakBps);
                }
                if (campaignConfig.hasTest(WEB_TEST)) {
                    HttpWebResults results = (HttpWebResults) database.getResults(WEB_TEST);

                    lbs_web.put("iterations",results.successCount);
                    lbs_web.put("pageLoadingTime",results.pageLoadingTime);
                    lbs_web.put("responseTime",results.responseTime);
                    lbs_web.put("webtestURL",campaignConfig.webtestURL);

                }
                if (campaignConfig.hasTest(STREAM_TEST)) {
                    StreamTestResultFailed streamResultsFailed = (StreamTestResultFailed)
                            database.getFailedResults(STREAM_TEST_FAILED);
                    database.getResults(STREAM_TEST);
                    if (streamResultsFailed != null) {
                        lbs_stream.put("iterations",streamResultsFailed.streamResult.iterations);
                        lbs_stream.put("TotalFairRating",streamResultsFailed.streamResult.TotalFairRating);
                        lbs_stream.put("TotalGoodRating",streamResultsFailed.streamResult.TotalGoodRating);
                        lbs_stream.put("TotalPoorRating",streamResultsFailed.streamResult.TotalPoorRating);
                    }
                }
                if (campaignConfig.hasTest(IPERF_TEST)) {
                    IperfResults iperfResults = (IperfResults) database.getResults(IPERF_TEST);
                    lbs_iperfUpload.put("avgDownloadBitRate",String.valueOf(iperfResults.avgDownloadBitRate));
                    lbs_iperfUpload.put("totalDownloadTransfer",String.valueOf(iperfResults.totalDownloadTransfer));
                    lbs_iperfUpload.put("totalUploadTransfer",String.valueOf(iperfResults.totalUploadTransfer));
                    lbs_iperfUpload.put("avgUploadBitRate",String.valueOf(iperfResults.avgUploadBitRate));
                    lbs_iperfUpload.put("avgDownloadjitter",String.valueOf(iperfResults.avgDownloadjitter));
                    lbs_iperfUpload.put("avgUploadjitter",String.valueOf(iperfResults.avgUploadjitter));
                    lbs_iperfUpload.put("uploadIteration",iperfResults.uploadIteration);
                    lbs_iperfUpload.put("downloadIteration",iperfResults.downloadIteration);
                }
                String rsrq = mNetworkMonitor.is5G() ? mNetworkMonitor.getNrSsRSRQ() :  mNetworkMonitor.getlteRsrq();

                lbs_radio.put("rsrq",rsrq);
                lbs_radio.put("rsrp", mNetworkMonitor.is5G() ? mNetworkMonitor.getNrSsRSRP() :  mNetworkMonitor.getlteRsrp());
                lbs_radio.put("rssi", mNetworkMonitor.is5G() ? mNetworkMonitor.getNrSsSINR() :  mNetworkMonitor.getRssi());

                lbs_object.put("lbs_call",lbscall);
                lbs_object.put("lbs_sms",lbs_sms);
                lbs_object.put("lbs_ping",lbs_ping);
                lbs_object.put("lbs_speed",lbs_speed);
                lbs_object.put("lbs_http",lbs_http);
                lbs_object.put("lbs_web",lbs_web);
                lbs_object.put("lbs_summary",lbs_summary);
                lbs_object.put("lbs_stream",lbs_stream);
                lbs_object.put("lbs_iperf",lbs_iperfUpload);
                lbs_object.put("lbs_radio",lbs_radio);
                android.util.Log.d("mapdetails", "doInBackground: auto ");






                // Per-test detail: each call iteration becomes one object with its timing, setup
                // time, status and an ExtraData string describing the radio context between its
                // start and end.
                if (campaignConfig.hasTest(CALL_TEST)) {
                    CallTestResultsFailed resultsFailed = (CallTestResultsFailed)
                            database.getFailedResults(CALL_TEST_FAILED);
                    if (resultsFailed != null) {
                        JSONArray jsonArray = new JSONArray();
                        // A null iteration list gives an empty array rather than an exception.
                        int count = resultsFailed.iterations == null ? 0 : resultsFailed.iterations.size();
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = new JSONObject();
                            CallTestIterationFailed iteration = resultsFailed.iterations.get(i);
                            // NetParams values for a time window may hold several entries joined
                            // by ";", and only the first is kept: "1234;1240" becomes "1234",
                            // while a single value is used whole. The same trimming is applied to
                            // latitude, longitude, LAC, PSC, network data and LTE PCI below.
                            String celltype = netParams.getCidBetween(iteration.startTime,iteration.endTime);
                            String cellid="";
                            if(celltype.contains(";")){
                                String []cellids=celltype.split(";");
                                cellid=cellids[0];
                            }else{
                                cellid=celltype;
                            }
                            String latitudestr =netParams.getLatitude(iteration.startTime, iteration.endTime);
                            String longstr =netParams.getLongitude(iteration.startTime, iteration.endTime);
                            String latitude ="";
                            String longitude ="" ;
                            if(latitudestr.contains(";")) {
                                String[] latitidestring=latitudestr.split(";");
                                 latitude=latitidestring[0];
                            }else{
                                latitude=latitudestr;
                            }
                            if(longstr.contains(";")) {
                                String[] longstring=longstr.split(";");
                                longitude=longstring[0];

                            }else{
                                longitude=longstr;
                            }

                            String rncId =netParams.getRncidBetween(iteration.startTime, iteration.endTime);
                            // RNC id and network type are trimmed when their own string contains
                            // ";", as the other fields are.
                            if(rncId.contains(";")){
                                String []cids=rncId.split(";");
                                rncId=cids[0];
                            }

                            String networkTypeCall = netParams.getnetworkTypeBetween(iteration.startTime, iteration.endTime);
                            if(networkTypeCall.contains(";")){
                                String []network=networkTypeCall.split(";");
                                networkTypeCall=network[0];
                            }


                            String lacstr = netParams.getLacBetween(iteration.startTime, iteration.endTime);
                            if(lacstr.contains(";")) {
                                String lac = lacstr.split(";")[0];
                                lacstr=lac;
                            }

                            String pscstr = netParams.getPscBetween(iteration.startTime, iteration.endTime);
                            if(pscstr.contains(";")) {
                                String psc = pscstr.split(";")[0];
                                pscstr=psc;
                            }

                            String networkdatstr =netParams.getnetworkDataBetween(iteration.startTime, iteration.endTime);
                            if(networkdatstr.contains(";")) {
                                String network=networkdatstr.split(";")[0];
                                networkdatstr=network;
                            }
                            String ltePcistr =netParams.getLtePciBetween(iteration.startTime, iteration.endTime);
                            if(ltePcistr.contains(";")) {
                                String ltePci=ltePcistr.split(";")[0];
                                ltePcistr=ltePci;
                            }
                            // ExtraData is a "/"-joined string in fixed order: cell ID, RNC ID,
                            // device name, MCC+MNC_operator, network type, LAC, PSC, LTE PCI,
                            // network data, the user's campaign name, the four speed fields, phone
                            // number, latitude, longitude.
                            String extraData = cellid + "/" +rncId + "/" +
                                    deviceName + "/" + campaignName + "/" +
                                    networkTypeCall+ "/" +
                                    lacstr + "/" +
                                    pscstr + "/" +
                                    ltePcistr + "/" +
                                    networkdatstr + "/" + campaignConfig.campaignName + "/" +
                                    download + "/" + upload + "/" +
                                    httpdownload + "/" + httpupload + "/" +
                                    campaignConfig.phoneNumber + "/" + latitude + "/" + longitude;
                            jsonObject.put("CampaignId", campaignId);
                            jsonObject.put("Iteration", iteration.iteration);
                            jsonObject.put("StartTime", iteration.startTime);
                            jsonObject.put("EndTime", iteration.endTime);
                            jsonObject.put("Duration", iteration.duration);
                            jsonObject.put("SetupTime", iteration.setupTime);
                            jsonObject.put("Status", iteration.status);
                            jsonObject.put("ExtraData", extraData);
                            jsonArray.put(i, jsonObject);
                        }
                        dataToPost.put("CallTest", jsonArray);
                    }
                    // Phone number and call duration are added whenever the campaign has a call
                    // test; the totals only when the failed record exists.
                    dataToPost.put("CallTest_PhoneNumber", campaignConfig.phoneNumber);
                    dataToPost.put("CallTest_Duration", campaignConfig.callDuration);
                    if (resultsFailed != null) {
                        dataToPost.put("CallTest_AvgSetupTime",resultsFailed.avgSetupTime);
                        dataToPost.put("CallTest_MaxSetupTime",resultsFailed.maxSetupTime);
                        dataToPost.put("CallTest_MinSetupTime",resultsFailed.minSetupTime);
                        dataToPost.put("CallTest_Attempted",resultsFailed.attempted);
                        dataToPost.put("CallTest_Successful",resultsFailed.successful);
                        dataToPost.put("CallTest_Failed",resultsFailed.failed);

                    }
                }
                if (campaignConfig.hasTest(SMS_TEST)) {
                    SmsTestResultsFailed smsResultsFailed = (SmsTestResultsFailed)
                            database.getFailedResults(SMS_TEST_FAILED);
                    if (smsResultsFailed != null) {
                        JSONArray jsonArray = new JSONArray();
                        int count = smsResultsFailed.iterations == null ? 0 : smsResultsFailed.iterations.size();
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = new JSONObject();
                            SmsTestIterationFailed iteration = smsResultsFailed.iterations.get(i);
                            // Received status: a positive received time means Success; otherwise
                            // "No network" is copied from the sent status, and anything else
                            // counts as TimeOut. A null sentStatus with no received time throws
                            // and ends the task.
                            String receivedStatus = "TimeOut";
                            if (iteration.receivedTime > 0) {
                                receivedStatus = "Success";
                            }else if (iteration.sentStatus.equals("No network")) {
                                receivedStatus = "No network";
                            }
                                String celltype = netParams.getCidBetween(iteration.startTime, iteration.endTime);
                                String cellid = "";
                                if (celltype.contains(";")) {
                                    String[] cellids = celltype.split(";");
                                    cellid = cellids[0];
                                } else {
                                    cellid = celltype;
                                }

                                String latitudestr = netParams.getLatitude(iteration.startTime, iteration.endTime);
                                String longstr = netParams.getLongitude(iteration.startTime, iteration.endTime);
                                String latitude = "";
                                String longitude = "";
                                if (latitudestr.contains(";")) {
                                    String[] latitidestring = latitudestr.split(";");
                                    latitude = latitidestring[0];
                                } else {
                                    latitude = latitudestr;
                                }
                                if (longstr.contains(";")) {
                                    String[] longstring = longstr.split(";");
                                    longitude = longstring[0];

                                } else {
                                    longitude = longstr;
                                }

                                String rncId = netParams.getRncidBetween(iteration.startTime, iteration.endTime);
                                if (rncId.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }
                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.startTime, iteration.endTime);
                                if (networkTypeCall.contains(";")) {
                                    String[] network = networkTypeCall.split(";");
                                    networkTypeCall = network[0];
                                }
                                String lacstr = netParams.getLacBetween(iteration.startTime, iteration.endTime);
                                if (lacstr.contains(";")) {
                                    String lac = lacstr.split(";")[0];
                                    lacstr = lac;
                                }

                                String pscstr = netParams.getPscBetween(iteration.startTime, iteration.endTime);
                                if (pscstr.contains(";")) {
                                    String psc = pscstr.split(";")[0];
                                    pscstr = psc;
                                }

                                String networkdatstr = netParams.getnetworkDataBetween(iteration.startTime, iteration.endTime);
                                if (networkdatstr.contains(";")) {
                                    String network = networkdatstr.split(";")[0];
                                    networkdatstr = network;
                                }
                                String ltePcistr = netParams.getLtePciBetween(iteration.startTime, iteration.endTime);
                                if (ltePcistr.contains(";")) {
                                    String ltePci = ltePcistr.split(";")[0];
                                    ltePcistr = ltePci;
                                }
                                String extraData = cellid + "/" + rncId + "/" +
                                    deviceName + "/" + campaignName + "/" +
                                    networkTypeCall + "/" +
                                        lacstr + "/" +
                                        pscstr + "/" +
                                        ltePcistr + "/" +
                                        networkdatstr + "/" + campaignConfig.campaignName + "/" +
                                        download + "/" + upload + "/" +
                                        httpdownload + "/" + httpupload + "/" +
                                        campaignConfig.phoneNumber + "/" + latitude + "/" + longitude;
                                jsonObject.put("CampaignId", campaignId);
                                jsonObject.put("Iteration", iteration.iteration);
                                jsonObject.put("StartTime", iteration.startTime);
                                jsonObject.put("EndTime", iteration.endTime);
                                jsonObject.put("Duration", iteration.duration);
                                jsonObject.put("SentTime", iteration.sentTime);
                                jsonObject.put("SentStatus", iteration.sentStatus);
                                jsonObject.put("ReceivedTime", iteration.receivedTime);
                                jsonObject.put("ReceivedStatus", receivedStatus);
                                jsonObject.put("Status", iteration.status);
                                jsonObject.put("ExtraData", extraData);
                                jsonArray.put(i, jsonObject);
                        }
                        dataToPost.put("SmsTest", jsonArray);
                    }
                    // SMS phone number and wait duration come from the config, while the five
                    // counters come from the failed record.
                    dataToPost.put("SmsTest_PhoneNumber", campaignConfig.smsPhoneNumber);
                    dataToPost.put("SmsTest_Duration", campaignConfig.smsWaitDuration);
                    if (smsResultsFailed != null) {
                        dataToPost.put("SmsTest_Attempted", smsResultsFailed.attempted);
                        dataToPost.put("SmsTest_ReceivedFailed", smsResultsFailed.failed);
                        dataToPost.put("SmsTest_ReceivedSuccess", smsResultsFailed.successful);
                        dataToPost.put("SmsTest_SentSuccessful",smsResultsFailed.sent);
                        dataToPost.put("SmsTest_SentFailed",smsResultsFailed.sentfailed);
                    }
                }
                if (campaignConfig.hasTest(SPEED_TEST)) {
                    SpeedTestResultFailed resultsFailed = (SpeedTestResultFailed)
                            database.getFailedResults(SPEED_TEST_FAILED);
                    // Speed test: download and upload iterations go to separate arrays with their
                    // own size fields, and the FTP host, connection count and stop time are added
                    // once the failed record exists.
                    if (resultsFailed != null) {
                        if (resultsFailed.dlResult != null) {
                            JSONArray jsonArray = new JSONArray();
                            int count = resultsFailed.dlResult.iterations == null ? 0 : resultsFailed.dlResult.iterations.size();
                            for (int i = 0; i < count; i++) {
                                SpeedTestIterationFailed iteration = resultsFailed.dlResult.iterations.get(i);
                                JSONObject jsonObject = new JSONObject();
                                String celltype = netParams.getCidBetween(iteration.starttime, iteration.endtime);
                                String cellid = "";
                                if (celltype.contains(";")) {
                                    String[] cellids = celltype.split(";");
                                    cellid = cellids[0];
                                } else {
                                    cellid = celltype;
                                }

                                String latitudestr = netParams.getLatitude(iteration.starttime, iteration.endtime);
                                String longstr = netParams.getLongitude(iteration.starttime, iteration.endtime);
                                String latitude = "";
                                String longitude = "";
                                if (latitudestr.contains(";")) {
                                    String[] latitidestring = latitudestr.split(";");
                                    latitude = latitidestring[0];
                                } else {
                                    latitude = latitudestr;
                                }
                                if (longstr.contains(";")) {
                                    String[] longstring = longstr.split(";");
                                    longitude = longstring[0];

                                } else {
                                    longitude = longstr;
                                }

                                String rncId = netParams.getRncidBetween(iteration.starttime, iteration.endtime);
                                if (rncId.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }

                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                if (networkTypeCall.contains(";")) {
                                    String[] network = networkTypeCall.split(";");
                                    networkTypeCall = network[0];
                                }
                                String lacstr = netParams.getLacBetween(iteration.starttime, iteration.endtime);
                                if (lacstr.contains(";")) {
                                    String lac = lacstr.split(";")[0];
                                    lacstr = lac;
                                }

                                String pscstr = netParams.getPscBetween(iteration.starttime, iteration.endtime);
                                if (pscstr.contains(";")) {
                                    String psc = pscstr.split(";")[0];
                                    pscstr = psc;
                                }

                                String networkdatstr = netParams.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                if (networkdatstr.contains(";")) {
                                    String network = networkdatstr.split(";")[0];
                                    networkdatstr = network;
                                }
                                String ltePcistr = netParams.getLtePciBetween(iteration.starttime, iteration.endtime);
                                if (ltePcistr.contains(";")) {
                                    String ltePci = ltePcistr.split(";")[0];
                                    ltePcistr = ltePci;
                                }
                                String extraData = cellid + "/" + rncId + "/" + deviceName + "/" + campaignName + "/" + networkTypeCall + "/" +
                                        lacstr + "/" +
                                        pscstr + "/" +
                                        ltePcistr + "/" +
                                        networkdatstr + "/" + campaignConfig.campaignName + "/" +
                                        download + "/" + upload + "/" +
                                        httpdownload + "/" + httpupload + "/" +
                                        campaignConfig.phoneNumber + "/" + latitude + "/" + longitude;
                                jsonObject.put("CampaignId", campaignId);
                                jsonObject.put("Iteration", iteration.iteration);
                                jsonObject.put("StartTime", iteration.starttime);
                                jsonObject.put("EndTime", iteration.endtime);
                                jsonObject.put("Status", iteration.status);
                                jsonObject.put("AvgBps", iteration.avgBps);
                                jsonObject.put("PeakBps", iteration.peakBps);
                                jsonObject.put("TotalBytes", iteration.totalBytes);
                                jsonObject.put("TotalTime", iteration.totalTime);
                                // ftpConnectionTime holds two parts joined by "/": "120/340" gives
                                // DET "120" and FSA "340". Without a "/" index 1 is missing, and
                                // the exception ends the whole task through the outer catch.
                                jsonObject.put("DET", iteration.ftpConnectionTime.split("/")[0]);
                                jsonObject.put("FSA", iteration.ftpConnectionTime.split("/")[1]);
                                jsonObject.put("ExtraData", extraData);
                                jsonArray.put(i, jsonObject);
                            }
                            dataToPost.put("DownloadTest", jsonArray);
                            // The download size is read from the config cursor, while the upload
                            // size below comes from the config's FTP file size.
                            dataToPost.put("SpeedTest_FtpDownloadSize", Database.getFtpDownloadSize(cursor));
                            }
                        if (resultsFailed.ulResult != null) {
                            JSONArray jsonArray = new JSONArray();
                            int count = resultsFailed.ulResult.iterations == null ? 0 : resultsFailed.ulResult.iterations.size();
                            for (int i = 0; i < count; i++) {
                                SpeedTestIterationFailed iteration = resultsFailed.ulResult.iterations.get(i);
                                JSONObject jsonObject = new JSONObject();
                                String celltype = netParams.getCidBetween(iteration.starttime, iteration.endtime);
                                String cellid = "";
                                if (celltype.contains(";")) {
                                    String[] cellids = celltype.split(";");
                                    cellid = cellids[0];
                                } else {
                                    cellid = celltype;
                                }
                                String latitudestr = netParams.getLatitude(iteration.starttime, iteration.endtime);
                                String longstr = netParams.getLongitude(iteration.starttime, iteration.endtime);
                                String latitude = "";
                                String longitude = "";
                                if (latitudestr.contains(";")) {
                                    String[] latitidestring = latitudestr.split(";");
                                    latitude = latitidestring[0];
                                } else {
                                    latitude = latitudestr;
                                }
                                if (longstr.contains(";")) {
                                    String[] longstring = longstr.split(";");
                                    longitude = longstring[0];

                                } else {
                                    longitude = longstr;
                                }

                                String rncId = netParams.getRncidBetween(iteration.starttime, iteration.endtime);
                                if (rncId.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }
                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                if (networkTypeCall.contains(";")) {
                                    String[] network = networkTypeCall.split(";");
                                    networkTypeCall = network[0];
                                }

                                String lacstr = netParams.getLacBetween(iteration.starttime, iteration.endtime);
                                if (lacstr.contains(";")) {
                                    String lac = lacstr.split(";")[0];
                                    lacstr = lac;
                                }

                                String pscstr = netParams.getPscBetween(iteration.starttime, iteration.endtime);
                                if (pscstr.contains(";")) {
                                    String psc = pscstr.split(";")[0];
                                    pscstr = psc;
                                }

                                String networkdatstr = netParams.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                if (networkdatstr.contains(";")) {
                                    String network = networkdatstr.split(";")[0];
                                    networkdatstr = network;
                                }
                                String ltePcistr = netParams.getLtePciBetween(iteration.starttime, iteration.endtime);
                                if (ltePcistr.contains(";")) {
                                    String ltePci = ltePcistr.split(";")[0];
                                    ltePcistr = ltePci;
                                }
                                String extraData =cellid + "/" +rncId + "/" +deviceName + "/" + campaignName + "/"
                                        + networkTypeCall+ "/" +
                                        lacstr + "/" +
                                        pscstr + "/" +
                                        ltePcistr + "/" +
                                        networkdatstr + "/"+ campaignConfig.campaignName + "/" +
                                        download + "/" + upload + "/" +
                                        httpdownload + "/" + httpupload + "/" +
                                        campaignConfig.phoneNumber + "/" + latitude + "/" + longitude;
                                jsonObject.put("CampaignId", campaignId);
                                jsonObject.put("Iteration", iteration.iteration);
                                jsonObject.put("StartTime", iteration.starttime);
                                jsonObject.put("EndTime", iteration.endtime);
                                jsonObject.put("Status", iteration.status);
                                jsonObject.put("AvgBps", iteration.avgBps);
                                jsonObject.put("PeakBps", iteration.peakBps);
                                jsonObject.put("TotalBytes", iteration.totalBytes);
                                jsonObject.put("TotalTime", iteration.totalTime);
                                jsonObject.put("DET", iteration.ftpConnectionTime.split("/")[0]);
                                jsonObject.put("FSA", iteration.ftpConnectionTime.split("/")[1]);
                                jsonObject.put("ExtraData", extraData);
                                jsonArray.put(i, jsonObject);
                            }
                            dataToPost.put("UploadTest", jsonArray);
                            dataToPost.put("SpeedTest_FtpUploadSize", campaignConfig.ftpFileSize);

                        }
                        dataToPost.put("SpeedTest_FtpHost", campaignConfig.ftpServer);
                        dataToPost.put("SpeedTest_FtpNrConnections", campaignConfig.ftpConnections);
                        dataToPost.put("SpeedTest_FtpStopTime", campaignConfig.ftpStopTime);
                    }
                }
                // HTTP speed follows the speed-test layout, with separate host fields for download
                // and upload and no DET/FSA split.
                if (campaignConfig.hasTest(HTTPSPEED_TEST)) {
                    Database.HttpSpeedTestResultFailed resultsFailed = (Database.HttpSpeedTestResultFailed)
                            database.getFailedResults(HTTPSPEED_TEST_FAILED);
                    if (resultsFailed != null) {
                        if (resultsFailed.dlResult != null) {

                            JSONArray jsonArray = new JSONArray();
                            int count = resultsFailed.dlResult.iterations == null ? 0 : resultsFailed.dlResult.iterations.size();
                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject = new JSONObject();
                                Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed iteration = resultsFailed.dlResult.iterations.get(i);
                                String celltype = netParams.getCidBetween(iteration.starttime, iteration.endtime);
                                String cellid = "";
                                if (celltype.contains(";")) {
                                    String[] cellids = celltype.split(";");
                                    cellid = cellids[0];
                                } else {
                                    cellid = celltype;
                                }
                                String latitudestr = netParams.getLatitude(iteration.starttime, iteration.endtime);
                                String longstr = netParams.getLongitude(iteration.starttime, iteration.endtime);
                                String latitude = "";
                                String longitude = "";
                                if (latitudestr.contains(";")) {
                                    String[] latitidestring = latitudestr.split(";");
                                    latitude = latitidestring[0];
                                } else {
                                    latitude = latitudestr;
                                }
                                if (longstr.contains(";")) {
                                    String[] longstring = longstr.split(";");
                                    longitude = longstring[0];

                                } else {
                                    longitude = longstr;
                                }

                                String rncId = netParams.getRncidBetween(iteration.starttime, iteration.endtime);
                                if (rncId.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }

                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                if (networkTypeCall.contains(";")) {
                                    String[] network = networkTypeCall.split(";");
                                    networkTypeCall = network[0];
                                }

                                String lacstr = netParams.getLacBetween(iteration.starttime, iteration.endtime);
                                if (lacstr.contains(";")) {
                                    String lac = lacstr.split(";")[0];
                                    lacstr = lac;
                                }

                                String pscstr = netParams.getPscBetween(iteration.starttime, iteration.endtime);
                                if (pscstr.contains(";")) {
                                    String psc = pscstr.split(";")[0];
                                    pscstr = psc;
                                }

                                String networkdatstr = netParams.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                if (networkdatstr.contains(";")) {
                                    String network = networkdatstr.split(";")[0];
                                    networkdatstr = network;
                                }
                                String ltePcistr = netParams.getLtePciBetween(iteration.starttime, iteration.endtime);
                                if (ltePcistr.contains(";")) {
                                    String ltePci = ltePcistr.split(";")[0];
                                    ltePcistr = ltePci;
                                }
                                String extraData = cellid + "/" + rncId + "/" + deviceName + "/" + campaignName +
                                        "/" +  networkTypeCall + "/" +
                                        lacstr + "/" +
                                        pscstr + "/" +
                                        ltePcistr + "/" +
                                        networkdatstr + "/"+ campaignConfig.campaignName + "/" +
                                        download + "/" + upload + "/" +
                                        httpdownload + "/" + httpupload + "/" +
                                        campaignConfig.phoneNumber + "/" + latitude + "/" + longitude;
                                jsonObject.put("CampaignId", campaignId);
                                jsonObject.put("Iteration", iteration.iteration);
                                jsonObject.put("StartTime", iteration.starttime);
                                jsonObject.put("EndTime", iteration.endtime);
                                jsonObject.put("Status", iteration.status);
                                jsonObject.put("AvgBps", iteration.avgBps);
                                jsonObject.put("PeakBps", iteration.peakBps);
                                jsonObject.put("TotalBytes", iteration.totalBytes);
                                jsonObject.put("TotalTime", iteration.totalTime);
                                jsonObject.put("ExtraData", extraData);
                                jsonArray.put(i, jsonObject);
                            }
                            dataToPost.put("HttpDownloadTest", jsonArray);
                            // As with FTP, the HTTP download size comes from the config cursor and
                            // the upload size from the campaign config.
                            dataToPost.put("SpeedTest_HttpDownloadSize", Database.getHttpDownloadSize(cursor));
                            }
                        if (resultsFailed.ulResult != null) {
                            JSONArray jsonArray = new JSONArray();
                            int count = resultsFailed.ulResult.iterations == null ? 0 : resultsFailed.ulResult.iterations.size();
                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject = new JSONObject();
                                Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed iteration = resultsFailed.ulResult.iterations.get(i);
                                String celltype = netParams.getCidBetween(iteration.starttime, iteration.endtime);
                                String cellid = "";
                                if (celltype.contains(";")) {
                                    String[] cellids = celltype.split(";");
                                    cellid = cellids[0];
                                } else {
                                    cellid = celltype;
                                }
                                String latitudestr = netParams.getLatitude(iteration.starttime, iteration.endtime);
                                String longstr = netParams.getLongitude(iteration.starttime, iteration.endtime);
                                String latitude = "";
                                String longitude = "";
                                if (latitudestr.contains(";")) {
                                    String[] latitidestring = latitudestr.split(";");
                                    latitude = latitidestring[0];
                                } else {
                                    latitude = latitudestr;
                                }
                                if (longstr.contains(";")) {
                                    String[] longstring = longstr.split(";");
                                    longitude = longstring[0];

                                } else {
                                    longitude = longstr;
                                }

                                String rncId = netParams.getRncidBetween(iteration.starttime, iteration.endtime);
                                if (rncId.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }

                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                if (networkTypeCall.contains(";")) {
                                    String[] network = networkTypeCall.split(";");
                                    networkTypeCall = network[0];
                                }

                                String lacstr = netParams.getLacBetween(iteration.starttime, iteration.endtime);
                                if (lacstr.contains(";")) {
                                    String lac = lacstr.split(";")[0];
                                    lacstr = lac;
                                }

                                String pscstr = netParams.getPscBetween(iteration.starttime, iteration.endtime);
                                if (pscstr.contains(";")) {
                                    String psc = pscstr.split(";")[0];
                                    pscstr = psc;
                                }

                                String networkdatstr = netParams.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                if (networkdatstr.contains(";")) {
                                    String network = networkdatstr.split(";")[0];
                                    networkdatstr = network;
                                }
                                String ltePcistr = netParams.getLtePciBetween(iteration.starttime, iteration.endtime);
                                if (ltePcistr.contains(";")) {
                                    String ltePci = ltePcistr.split(";")[0];
                                    ltePcistr = ltePci;
                                }
                                String extraData =  cellid + "/" +
                                        rncId + "/" +
                                        deviceName + "/" +
                                        campaignName + "/" +
                                        networkTypeCall + "/" +
                                        lacstr + "/" +
                                        pscstr + "/" +
                                        ltePcistr + "/" +
                                        networkdatstr + "/" +campaignConfig.campaignName + "/" +
                                        download + "/" + upload + "/" +
                                        httpdownload + "/" + httpupload + "/" +
                                        campaignConfig.phoneNumber + "/" + latitude + "/" + longitude;
                                jsonObject.put("CampaignId", campaignId);
                                jsonObject.put("Iteration", iteration.iteration);
                                jsonObject.put("StartTime", iteration.starttime);
                                jsonObject.put("EndTime", iteration.endtime);
                                jsonObject.put("Status", iteration.status);
                                jsonObject.put("AvgBps", iteration.avgBps);
                                jsonObject.put("PeakBps", iteration.peakBps);
                                jsonObject.put("TotalBytes", iteration.totalBytes);
                                jsonObject.put("TotalTime", iteration.totalTime);
                                jsonObject.put("ExtraData", extraData);
                                jsonArray.put(i, jsonObject);
                            }
                            dataToPost.put("HttpUploadTest", jsonArray);
                            dataToPost.put("SpeedTest_HttpUploadSize", campaignConfig.httpUploadFileSize);

                        }
                        dataToPost.put("SpeedTest_HttpHost", campaignConfig.httpServer);
                        dataToPost.put("SpeedTest_HttpUploadHost", campaignConfig.httpUploadServer);
                        dataToPost.put("SpeedTest_HttpConnections", campaignConfig.httpConnections);
                        dataToPost.put("SpeedTest_HttpStopTime", campaignConfig.httpStopTime);
                    }
                }

                // Stream iterations add playback timings, stall count, rating and how many samples
                // fell in each resolution class. The ExtraData here has no phone number, so it has
                // one field fewer than the other tests.
                if (campaignConfig.hasTest(STREAM_TEST)) {
                        StreamTestResultFailed resultsFailed = (StreamTestResultFailed)
                                database.getFailedResults(STREAM_TEST_FAILED);
                        // Averages come from getResults, the iteration list from getFailedResults;
                        // averages are added only when the getResults value is non-null.
                        StreamTestResult resultsFailedStr = (StreamTestResult)
                                database.getResults(STREAM_TEST);

                        if (resultsFailed != null) {
                            if (resultsFailed.streamResult != null) {
                                JSONArray jsonArray = new JSONArray();
                                int count = resultsFailed.streamResult.iterations == null ? 0 : resultsFailed.streamResult.iterations.size();
                                for (int i = 0; i < count; i++) {
                                    JSONObject jsonObject = new JSONObject();
                                    StreamResultFailed.StreamTestIterationFailed iteration = (StreamResultFailed.StreamTestIterationFailed) resultsFailed.streamResult.iterations.get(i);
                                    String celltype = netParams.getCidBetween(iteration.starttime, iteration.endtime);
                                    String cellid = "";
                                    if (celltype.contains(";")) {
                                        String[] cellids = celltype.split(";");
                                        cellid = cellids[0];
                                    } else {
                                        cellid = celltype;
                                    }

                                    String latitudestr = netParams.getLatitude(iteration.starttime, iteration.endtime);
                                    String longstr = netParams.getLongitude(iteration.starttime, iteration.endtime);
                                    String latitude = "";
                                    String longitude = "";
                                    if (latitudestr.contains(";")) {
                                        String[] latitidestring = latitudestr.split(";");
                                        latitude = latitidestring[0];
                                    } else {
                                        latitude = latitudestr;
                                    }
                                    if (longstr.contains(";")) {
                                        String[] longstring = longstr.split(";");
                                        longitude = longstring[0];

                                    } else {
                                        longitude = longstr;
                                    }

                                    String rncId = netParams.getRncidBetween(iteration.starttime, iteration.endtime);
                                    if (rncId.contains(";")) {
                                        String[] cids = rncId.split(";");
                                        rncId = cids[0];
                                    }
                                    String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                    if (networkTypeCall.contains(";")) {
                                        String[] network = networkTypeCall.split(";");
                                        networkTypeCall = network[0];
                                    }
                                    String lacstr = netParams.getLacBetween(iteration.starttime, iteration.endtime);
                                    if (lacstr.contains(";")) {
                                        String lac = lacstr.split(";")[0];
                                        lacstr = lac;
                                    }

                                    String pscstr = netParams.getPscBetween(iteration.starttime, iteration.endtime);
                                    if (pscstr.contains(";")) {
                                        String psc = pscstr.split(";")[0];
                                        pscstr = psc;
                                    }
                                    String networkdatstr = netParams.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                    if (networkdatstr.contains(";")) {
                                        String network = networkdatstr.split(";")[0];
                                        networkdatstr = network;
                                    }
                                    String ltePcistr = netParams.getLtePciBetween(iteration.starttime, iteration.endtime);
                                    if (ltePcistr.contains(";")) {
                                        String ltePci = ltePcistr.split(";")[0];
                                        ltePcistr = ltePci;
                                    }
                                    String extraData = cellid + "/" +
                                            rncId + "/" +
                                            deviceName + "/" +
                                            campaignName + "/" +
                                            networkTypeCall + "/" +
                                            lacstr + "/" +
                                            pscstr + "/" +
                                            ltePcistr + "/" +
                                            networkdatstr + "/" +
                                            campaignConfig.campaignName + "/" +
                                            download + "/" + upload + "/" +
                                            httpdownload + "/" + httpupload + "/" +
                                            latitude + "/" + longitude;
                                    jsonObject.put("CampaignId", campaignId);
                                    jsonObject.put("Iteration", iteration.iteration);
                                    jsonObject.put("StartTime", iteration.starttime);
                                    jsonObject.put("EndTime", iteration.endtime);
                                    jsonObject.put("Status", iteration.status);
                                    jsonObject.put("AvgBps", iteration.avgBps);
                                    jsonObject.put("PeakBps", iteration.peakBps);
                                    jsonObject.put("TotalBytes", iteration.totalBytes);
                                    jsonObject.put("TotalTime", iteration.totalTime);
                                    jsonObject.put("InitializedTime", iteration.launchtime);
                                    jsonObject.put("LagsTime", iteration.lagtime);
                                    jsonObject.put("LoadedTime", iteration.loadtime);
                                    jsonObject.put("LagCounts", iteration.stallevent);
                                    jsonObject.put("PerformanceRating", iteration.perfomanceRatingString);
                                    jsonObject.put("SmallResolutionCount", iteration.res240);
                                    jsonObject.put("MediumResolutionCount", iteration.res360);
                                    jsonObject.put("LargeResolutionCount", iteration.res480);
                                    jsonObject.put("Hd720ResolutionCount", iteration.res720);
                                    jsonObject.put("Hd1080ResolutionCount", iteration.res1080);
                                    jsonObject.put("HighResolutionCount", iteration.resHigh);
                                    jsonObject.put("ExtraData", extraData);
                                    jsonArray.put(i, jsonObject);
                                }
                                dataToPost.put("StreamTest", jsonArray);
                            }
                            dataToPost.put("StreamTest_VideoId", campaignConfig.streamUrl);
                            if (resultsFailedStr != null) {
                                dataToPost.put("StreamTest_AvgLoadTime",resultsFailedStr.streamResult.AvgLoadTime);
                                dataToPost.put("StreamTest_AvgLagTime",resultsFailedStr.streamResult.AvgLagTime);
                                dataToPost.put("StreamTest_TotalStalledEvents",resultsFailedStr.streamResult.TotalStalledEvents);
                            }
                            // The video duration is read from the config cursor and is added
                            // whenever the failed record exists.
                            dataToPost.put("StreamTest_VideoDuration",Database.getVideoDuration(cursor));
                        }
                }
                // Here the failed record is used without a null check, so a null record ends the
                // task through the outer catch.
                if (campaignConfig.hasTest(PING_TEST)) {
                    PingResultsFailed resultsFailed = (PingResultsFailed)
                            database.getFailedResults(PING_TEST_FAILED);
                    JSONArray jsonArray = new JSONArray();
                    int count = resultsFailed.iterations == null ? 0 : resultsFailed.iterations.size();
                    for (int i = 0; i < count; i++) {
                        PingTestFailedIteration iteration = resultsFailed.iterations.get(i);
                        JSONObject jsonObject = new JSONObject();
                        String celltype = netParams.getCidBetween(iteration.starttime, iteration.endtime);
                        String cellid = "";
                        if (celltype.contains(";")) {
                            String[] cellids = celltype.split(";");
                            cellid = cellids[0];
                        } else {
                            cellid = celltype;
                        }
                        String latitudestr = netParams.getLatitude(iteration.starttime, iteration.endtime);
                        String longstr = netParams.getLongitude(iteration.starttime, iteration.endtime);
                        String latitude = "";
                        String longitude = "";
                        if (latitudestr.contains(";")) {
                            String[] latitidestring = latitudestr.split(";");
                            latitude = latitidestring[0];
                        } else {
                            latitude = latitudestr;
                        }
                        if (longstr.contains(";")) {
                            String[] longstring = longstr.split(";");
                            longitude = longstring[0];

                        } else {
                            longitude = longstr;
                        }

                        String rncId = netParams.getRncidBetween(iteration.starttime, iteration.endtime);
                        if (rncId.contains(";")) {
                            String[] cids = rncId.split(";");
                            rncId = cids[0];
                        }
                        String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                        if (networkTypeCall.contains(";")) {
                            String[] network = networkTypeCall.split(";");
                            networkTypeCall = network[0];
                        }
                        String lacstr = netParams.getLacBetween(iteration.starttime, iteration.endtime);
                        if (lacstr.contains(";")) {
                            String lac = lacstr.split(";")[0];
                            lacstr = lac;
                        }
                        String pscstr = netParams.getPscBetween(iteration.starttime, iteration.endtime);
                        if (pscstr.contains(";")) {
                            String psc = pscstr.split(";")[0];
                            pscstr = psc;
                        }
                        String networkdatstr = netParams.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                        if (networkdatstr.contains(";")) {
                            String network = networkdatstr.split(";")[0];
                            networkdatstr = network;
                        }
                        String ltePcistr = netParams.getLtePciBetween(iteration.starttime, iteration.endtime);
                        if (ltePcistr.contains(";")) {
                            String ltePci = ltePcistr.split(";")[0];
                            ltePcistr = ltePci;
                        }
                        String extraData = (cellid + "/" +rncId + "/" +
                                deviceName + "/" +
                                campaignName + "/" +
                                networkTypeCall + "/" +
                                lacstr+ "/" +
                                pscstr + "/" +
                                ltePcistr + "/" + networkdatstr + "/" +
                                campaignConfig.campaignName + "/" +
                                download + "/" + upload + "/" +
                                httpdownload + "/" + httpupload + "/" +
                                campaignConfig.phoneNumber + "/" + latitude + "/" + longitude);

                        jsonObject.put("CampaignId", campaignId);
                        jsonObject.put("Iteration", iteration.iteration);
                        jsonObject.put("StartTime", iteration.starttime);
                        jsonObject.put("EndTime", iteration.endtime);
                        jsonObject.put("Status", iteration.status);
                        // Each ping iteration reports round-trip average, minimum and maximum,
                        // packet counts and jitter.
                        jsonObject.put("RTTAvg", iteration.avg);
                        jsonObject.put("RTTMin", iteration.min);
                        jsonObject.put("RTTMax", iteration.max);
                        jsonObject.put("Sent", iteration.sent);
                        jsonObject.put("Received", iteration.received);
                        jsonObject.put("Lost", iteration.lost);
                        jsonObject.put("Jitter", iteration.jitter);
                        jsonObject.put("ExtraData", extraData);
                        jsonArray.put(i, jsonObject);
                    }
                    dataToPost.put("PingTest", jsonArray);
                    // The resolved address is read from the config cursor; the packet size and
                    // host come from the campaign config.
                    dataToPost.put("PingTest_ResolvedIPAddress", Database.getPingResolvedIp(cursor));
                    dataToPost.put("PingTest_PacketSize", campaignConfig.pingPacketSize);
                    dataToPost.put("PingTest_Host", campaignConfig.pingHost);
                }
                if(campaignConfig!=null) {
                    if (campaignConfig.hasTest(WEB_TEST)) {
                        HttpWebResultsFailed resultsFailed = (HttpWebResultsFailed)
                                database.getFailedResults(WEB_TEST_FAILED);
                        JSONArray jsonArray = new JSONArray();
                        // totalIterations is used directly, so its size drives the loop and it
                        // must not be null.
                        int count = resultsFailed.totalIterations.size();
                        for (int i = 0; i < count; i++) {
                            HttpWebTestFailedIteration iteration = resultsFailed.totalIterations.get(i);
                            JSONObject jsonObject = new JSONObject();
                            String celltype = netParams.getCidBetween(iteration.starttime, iteration.endtime);
                            String cellid = "";
                            if (celltype.contains(";")) {
                                String[] cellids = celltype.split(";");
                                cellid = cellids[0];
                            } else {
                                cellid = celltype;
                            }
                            String latitudestr = netParams.getLatitude(iteration.starttime, iteration.endtime);
                            String longstr = netParams.getLongitude(iteration.starttime, iteration.endtime);
                            String latitude = "";
                            String longitude = "";
                            if (latitudestr.contains(";")) {
                                String[] latitidestring = latitudestr.split(";");
                                latitude = latitidestring[0];
                            } else {
                                latitude = latitudestr;
                            }
                            if (longstr.contains(";")) {
                                String[] longstring = longstr.split(";");
                                longitude = longstring[0];

                            } else {
                                longitude = longstr;
                            }
                            android.util.Log.d("AutoUploadBroadcastRece", "doInBackground: $webDetails");
                            String rncId = netParams.getRncidBetween(iteration.starttime, iteration.endtime);
                            if (rncId.contains(";")) {
                                String[] cids = rncId.split(";");
                                rncId = cids[0];
                            }

                            String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                            if (networkTypeCall.contains(";")) {
                                String[] network = networkTypeCall.split(";");
                                networkTypeCall = network[0];
                            }
                            String lacstr = netParams.getLacBetween(iteration.starttime, iteration.endtime);
                            if (lacstr.contains(";")) {
                                String lac = lacstr.split(";")[0];
                                lacstr = lac;
                            }
                            String pscstr = netParams.getPscBetween(iteration.starttime, iteration.endtime);
                            if (pscstr.contains(";")) {
                                String psc = pscstr.split(";")[0];
                                pscstr = psc;
                            }
                            String networkdatstr = netParams.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                            if (networkdatstr.contains(";")) {
                                String network = networkdatstr.split(";")[0];
                                networkdatstr = network;
                            }
                            String ltePcistr = netParams.getLtePciBetween(iteration.starttime, iteration.endtime);
                            if (ltePcistr.contains(";")) {
                                String ltePci = ltePcistr.split(";")[0];
                                ltePcistr = ltePci;
                            }
                            String extraData = (cellid + "/" +rncId + "/" +
                                    deviceName + "/" +
                                    campaignName + "/" +
                                    networkTypeCall + "/" +
                                    lacstr + "/" +
                                    pscstr + "/" +
                                    ltePcistr + "/" +
                                    networkdatstr + "/" + campaignConfig.campaignName + "/" +
                                    download + "/" + upload + "/" +
                                    httpdownload + "/" + httpupload + "/" +
                                    campaignConfig.phoneNumber + "/" + latitude + "/" + longitude);
                            jsonObject.put("CampaignId", campaignId);
                            jsonObject.put("Iteration", iteration.iteration);
                            jsonObject.put("StartTime", iteration.starttime);
                            jsonObject.put("EndTime", iteration.endtime);
                            jsonObject.put("Status", iteration.status);
                            jsonObject.put("TotalData", iteration.data);
                            jsonObject.put("ResponseTime", iteration.responseTime);
                            jsonObject.put("VisibleTime", iteration.visibleTime);
                            jsonObject.put("PageLoadingTime", iteration.pageLoadingTime);
                            jsonObject.put("TotalLoadingTime", iteration.totalPageLoading);
                            jsonObject.put("ExtraData", extraData);
                            jsonArray.put(i, jsonObject);
                        }
                        dataToPost.put("HttpWebTest", jsonArray);
                        dataToPost.put("HttpWebTest_WebUrl", campaignConfig.webtestURL);
                    }
                }
                if(campaignConfig!=null) {
                    if (campaignConfig.hasTest(IPERF_TEST)) {
                        IperfResultsFailed resultsFailed = (IperfResultsFailed)
                                database.getFailedResults(IPERF_TEST_FAILED);
                        JSONArray iperfDownloadArray = new JSONArray();
                        JSONArray iperfUploadArray = new JSONArray();

                        List<IperfResultsFailed.IperfDetails> iperfDetailsList = resultsFailed.iperfDetailsList;
                        int count = 0;
                        // An empty list leaves count at 0; the list itself must not be null.
                        if (iperfDetailsList.size() > 0) {
                            count = iperfDetailsList.size();
                        }
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = new JSONObject();
                            IperfResultsFailed.IperfDetails iperfDetails = iperfDetailsList.get(i);
                            String celltype = netParams.getCidBetween(iperfDetails.startTime, iperfDetails.endTime);
                            String cellid = "";
                            if (celltype.contains(";")) {
                                String[] cellids = celltype.split(";");
                                cellid = cellids[0];
                            } else {
                                cellid = celltype;
                            }
                            String latitudestr = netParams.getLatitude(iperfDetails.startTime, iperfDetails.endTime);
                            String longstr = netParams.getLongitude(iperfDetails.startTime, iperfDetails.endTime);
                            String latitude = "";
                            String longitude = "";
                            if (latitudestr.contains(";")) {
                                String[] latitidestring = latitudestr.split(";");
                                latitude = latitidestring[0];
                            } else {
                                latitude = latitudestr;
                            }
                            if (longstr.contains(";")) {
                                String[] longstring = longstr.split(";");
                                longitude = longstring[0];

                            } else {
                                longitude = longstr;
                            }
                            android.util.Log.d("AutoUploadBroadcastRece", "doInBackground: $iperfDetails");
                            String rncId = netParams.getRncidBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (rncId.contains(";")) {
                                String[] cids = rncId.split(";");
                                rncId = cids[0];
                            }

                            String networkTypeCall = netParams.getnetworkTypeBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (networkTypeCall.contains(";")) {
                                String[] network = networkTypeCall.split(";");
                                networkTypeCall = network[0];
                            }
                            String lacstr = netParams.getLacBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (lacstr.contains(";")) {
                                String lac = lacstr.split(";")[0];
                                lacstr = lac;
                            }
                            String pscstr = netParams.getPscBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (pscstr.contains(";")) {
                                String psc = pscstr.split(";")[0];
                                pscstr = psc;
                            }
                            String networkdatstr = netParams.getnetworkDataBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (networkdatstr.contains(";")) {
                                String network = networkdatstr.split(";")[0];
                                networkdatstr = network;
                            }
                            String ltePcistr = netParams.getLtePciBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (ltePcistr.contains(";")) {
                                String ltePci = ltePcistr.split(";")[0];
                                ltePcistr = ltePci;
                            }
                            String extraData = (cellid + "/" +rncId + "/" +
                                    deviceName + "/" +
                                    campaignName + "/" +
                                    networkTypeCall + "/" +
                                    lacstr + "/" +
                                    pscstr + "/" +
                                    ltePcistr + "/" +
                                    networkdatstr + "/" + campaignConfig.campaignName + "/" +
                                    download + "/" + upload + "/" +
                                    httpdownload + "/" + httpupload + "/" +
                                    campaignConfig.phoneNumber + "/" + latitude + "/" + longitude);
                            jsonObject.put("CampaignId", campaignId);
                            jsonObject.put("Iteration", iperfDetails.iteration);
                            jsonObject.put("StartTime", iperfDetails.startTime);
                            jsonObject.put("EndTime", iperfDetails.endTime);
                            jsonObject.put("Status", iperfDetails.status);
                            // Bit rate, transfer and peak values are converted by the
                            // UtilsFunction helpers before sending; the peak uses the transfer
                            // converter.
                            jsonObject.put("BitRate", UtilsFunction.getbitrateUnitconversionforIperf(iperfDetails.bitRate));
                            jsonObject.put("TransferData", UtilsFunction.getTDunitconversionforIperf(iperfDetails.transferData));
                            jsonObject.put("PeakBitrate", UtilsFunction.getTDunitconversionforIperf(iperfDetails.iperfDetailspeakbitRate));
                            jsonObject.put("Jitter", iperfDetails.jitter);
                            jsonObject.put("LossDatagram", iperfDetails.lossDatagram);
                            // Booleans are sent as the strings "true" and "false", not as JSON
                            // booleans, here and in the config fields below.
                            jsonObject.put("IsUDP", iperfDetails.isUDP?"true":"false");
                            jsonObject.put("ExtraData", extraData);
                            // Iterations are split by direction, and an empty direction array is
                            // left out of the post.
                            if (iperfDetails.isDownload)
                                iperfDownloadArray.put(jsonObject);
                            else
                                iperfUploadArray.put(jsonObject);
                        }
                        if (iperfDownloadArray.length() > 0) {
                            dataToPost.put("IperfDownloadTest", iperfDownloadArray);
                        }
                        if (iperfUploadArray.length() > 0) {
                            dataToPost.put("IperfUploadTest", iperfUploadArray);
                        }
                        dataToPost.put("IperfTest_Url", campaignConfig.iperfUrl);
                        dataToPost.put("IperfTest_Duration", campaignConfig.iperfDuration);
                        dataToPost.put("IperfTest_Bandwidth", campaignConfig.iperfBandwidth);
                        dataToPost.put("IperfTest_IsUdp", campaignConfig.iperfIsUDPSelected?"true":"false");
                        dataToPost.put("IperfTest_IsUpload", campaignConfig.isUploadSelectedForIperf?"true":"false");

                    }
                }

                // Set when at least 50 event rows are pending, so more chunks are uploaded afterwards
                boolean streamTestTable = false;

                // Non-stream campaigns attach the first chunk of campaign_events_failed to the
                // main post and record its flag range in the shared row fields, so the success
                // callback deletes exactly those rows.
                if( !campaignConfig.hasTest(STREAM_TEST)){
                    JSONArray jsonArrayce = new JSONArray();
                    List<ContentValues> drawerItems = database.getAllCampaignEventsFailed(database);
                    int count = drawerItems == null ? 0 : drawerItems.size();
                    // Capped at 50 like the chunk threads: 120 pending rows give 50 here and leave
                    // 70 for UploadThread.
                    if(count >= 50){
                        count = 50;
                        streamTestTable = true;
                    }
                    for (int i = 0; i < count; i++) {
                        ContentValues iteration = drawerItems.get(i);
                        ContentValues iteration1 = drawerItems.get(0);
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("CampaignId", campaignId);
                        long timestamp = iteration.getAsLong("timestamp");
                        jsonObject.put("TimeStamp", timestamp);
                        jsonObject.put("Param", iteration.getAsString("value"));
                        jsonObject.put("Value", iteration.getAsString("coordinate"));
                        jsonObject.put("Coordinate", iteration.getAsString("param"));
                        if (campaignConfig.hasTest(IPERF_TEST)) {
                            jsonObject.put("Bitrate", UtilsFunction.getbitrateUnitconversionforIperf(iteration.getAsString("BitRate")));
                            String Iperfjitter = iteration.getAsString("jitter");
                            String datagrams = iteration.getAsString("loss_VS_Total_DataGrams");
                            jsonObject.put("IperfJitter", Iperfjitter);
                            jsonObject.put("datagrams", datagrams);
                        }
                        jsonObject.put("Iteration", iteration.getAsLong("iteration").longValue());
                        jsonObject.put("TestType", iteration.getAsString("testtype"));
                        jsonObject.put("UserEmail",sp);
                        // After the loop rowintialvalue holds row 0's flag and rowfinalvalue the
                        // last attached row's flag; the success callback reads these fields when
                        // the reply comes.
                        rowfinalvalue = iteration.getAsInteger("flag");
                        rowintialvalue = iteration1.getAsInteger("flag");
                        jsonArrayce.put(i, jsonObject);
                        }
                    // The array is attached even when empty; in that case the callback's delete
                    // uses whatever range the fields already hold.
                    dataToPost.put("CampaignEvents", jsonArrayce);
            }
                // Stream campaigns attach a chunk of the stream event table and, separately, post
                // up to 1500 rows of campaign_events_failed in a request of their own.
                if(campaignConfig.hasTest(STREAM_TEST)){
                    JSONArray jsonArrayce = new JSONArray();
                    List<ContentValues> drawerItems = Database.getAllStreamCampaignEventsFailed(database);
                    int count = drawerItems == null ? 0 : drawerItems.size();
                    if (count >= 50) {
                        count = 50;
                        streamTestTable = true;
                    }

                    for(int i=0; i<count; i++) {
                        ContentValues iteration = drawerItems.get(i);
                        ContentValues iteration1 = drawerItems.get(0);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("CampaignId", campaignId);
                        long timestamp = iteration.getAsLong("timestamp");
                        jsonObject.put("TimeStamp", timestamp);
                        jsonObject.put("DlByteRate", iteration.getAsString("dlbyterate"));
                        jsonObject.put("Coordinate", iteration.getAsString("coordinate"));
                        jsonObject.put("Status", iteration.getAsString("streamteststatus"));
                        jsonObject.put("Iteration", iteration.getAsLong("iteration").longValue());
                        jsonObject.put("Resolution", iteration.getAsString("videoresolution"));
                        jsonObject.put("UserEmail", sp);
                        rowfinalvalueStream = iteration.getAsInteger("flag");
                        rowintialvalueStream = iteration1.getAsInteger("flag");
                        jsonArrayce.put(i, jsonObject);

                    }
                    // The stream array is attached only when it holds rows.
                    if(count >0) {
                        dataToPost.put("StreamCampaignEvents", jsonArrayce);
                    }
                    JSONObject  CampaignEvents=new JSONObject();
                    JSONArray jsonArrayceNew = new JSONArray();
                    List<ContentValues> drawerItems1 = database.getAllCampaignEventsFailed(database);
                    int count1 = drawerItems1 == null ? 0 : drawerItems1.size();
                        // The separate event post takes up to 1500 rows at once: with 2000
                        // pending, 1500 are sent now and 500 stay in the table.
                        if (count1 >= 1500) {
                            count1 = 1500;
                    }

                    int rowEndValue = 0;
                    int rowStartValue = 0;
                       for(int i=0; i<count1; i++) {
                        ContentValues iteration = drawerItems1.get(i);
                        ContentValues iteration1 = drawerItems1.get(0);
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("CampaignId", campaignId);
                        long timestamp = iteration.getAsLong("timestamp");
                        jsonObject.put("TimeStamp", timestamp);
                        jsonObject.put("Param", iteration.getAsString("value"));
                        jsonObject.put("Value", iteration.getAsString("coordinate"));
                        jsonObject.put("Coordinate", iteration.getAsString("param"));
                        if (campaignConfig.hasTest(IPERF_TEST)) {
                            jsonObject.put("Bitrate", UtilsFunction.getbitrateUnitconversionforIperf(iteration.getAsString("BitRate")));
                            String Iperfjitter = iteration.getAsString("jitter");
                            String datagrams = iteration.getAsString("loss_VS_Total_DataGrams");
                            jsonObject.put("IperfJitter", Iperfjitter);
                            jsonObject.put("datagrams", datagrams);
                        }
                        jsonObject.put("Iteration", iteration.getAsLong("iteration").longValue());
                        jsonObject.put("TestType", iteration.getAsString("testtype"));
                        jsonObject.put("UserEmail",sp);
                        // Local range for this separate post only; the shared fields stay as they
                        // were.
                        rowEndValue = iteration.getAsInteger("flag");
                        rowStartValue = iteration1.getAsInteger("flag");
                        jsonArrayceNew.put(i, jsonObject);
                        android.util.Log.d("indoor7", "doInBackground: " + jsonArrayceNew);
                    }
                    if(count1 >0) {
                        CampaignEvents.put("CampaignEvents", jsonArrayceNew);
                        String jsonCE = CampaignEvents.toString();

                        String baseUrl = ApplicationSettings.getPref("url_address", null)
                                +"/service/testresults"

                                + "?" + "StartValue" + "=" + rowStartValue
                                + "&" + "EndValue" + "="+ rowEndValue;
                        try {
                            writeToFile("CE table posting initiated in final task without service mdoe (only ce) function!");
                            // This post's reply decides its own deletion: "unknown" only logs, and
                            // any other reply is read as start$end and that range of
                            // campaign_events_failed is removed. It neither waits for nor affects
                            // the main post.
                            CEHTTPUtils.postUploadToServerAsyncForCe(mContext, baseUrl, jsonCE, response -> {
                                if (response.equals("unknown")) {
                                    writeToFile("other than 200 Reply got from server inside upload dynamic events and reply is=" + response + "And data failed is" + jsonCE);
                                } else {
                                    StringTokenizer stringTokenizer = new StringTokenizer(response, "$");
                                            int rowStart = Integer.parseInt(stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : null);
                                            int rowEnd = Integer.parseInt(stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : null);
                                            database.deleteFailedTableWithRowCount(mContext, "campaign_events_failed", rowStart, rowEnd);
                                            writeToFile("200 Reply got from server inside upload dynamic events");

                                        }
                                    });
                                } catch (Exception e) {
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e );
                                    writeToFile("Got exception for campaign events post and exception is"+e);
                                }
                          }
                    }
                // Iteration count and delay come from the campaign config, and the start and end
                // stamps from the config cursor.
                dataToPost.put("NrOfIterations", campaignConfig.iterations);
                dataToPost.put("DelayBetweenIterations", campaignConfig.delay);
                dataToPost.put("StartTimeStamp", Database.getCampaignDate(cursor));
                dataToPost.put("EndTimeStamp", Database.getCampaignEndDate(cursor));
                // Elapsed time is the last minus the first timestamp of the network row table,
                // sent both as TotalElapsedTime and as ElapsedTimeUpdates.
                dataToPost.put("TotalElapsedTime",Database.getAllCampaignEventsFailedRowLastTimeStamp(database)-Database.getAllCampaignEventsFailedRowFirstTimeStamp(database));
                dataToPost.put("ElapsedTimeUpdates", Database.getAllCampaignEventsFailedRowLastTimeStamp(database)-Database.getAllCampaignEventsFailedRowFirstTimeStamp(database));
                writeToFile("ELP1"+Database.getAllCampaignEventsFailedRowLastTimeStamp(database)+"_"+Database.getAllCampaignEventsFailedRowFirstTimeStamp(database));
                // Logs the event chunk range that the success callback will delete.
                writeToFile(rowintialvalue+"_"+rowfinalvalue);
                dataToPost.put("PublicIpCountry", publicIpCountry);
                dataToPost.put("Ip", publicIp);
                dataToPost.put("Isp", isp);
                dataToPost.put("LocationType", locationType);
                dataToPost.put("CampaignId", campaignId);
                // UploadedTime is the device clock in milliseconds at the moment the body is
                // built.
                dataToPost.put("UploadedTime", System.currentTimeMillis());

                // Stored states are reported by their base outcome: UPLOAD_FAILED and UPLOADED
                // become COMPLETED, ABORTED_UPLOAD_FAILED and ABORTED_UPLOADED become ABORTED,
                // matched without case; anything else, such as EXECUTING, is sent as stored.
                String status = Database.getCampaignStatus(cursor);
                if (status.equalsIgnoreCase("upload_failed")) {
                    status = "COMPLETED";
                } else if (status.equalsIgnoreCase("Aborted_upload_failed")) {
                    status = "ABORTED";
                } else if (status.equalsIgnoreCase("UPLOADED")) {
                    status = "COMPLETED";
                } else if (status.equalsIgnoreCase("ABORTED_UPLOADED")) {
                    status = "ABORTED";
                }
                final String finalStatus = status;
                // A null or single-space campaign name is sent as UNTITLED; an empty string passes
                // through unchanged.
                String campaignNameTest = campaignConfig.campaignName == null
                        || campaignConfig.campaignName.equals(" ")
                        ? "UNTITLED" : campaignConfig.campaignName;
                dataToPost.put("Status", finalStatus);
                dataToPost.put("UsersTestName", campaignNameTest);
                dataToPost.put("UserEmail",sp);
                dataToPost.put("Locale", Locale.getDefault().toString());
                dataToPost.put("AppVersion", getAppVersion(mContext));

                // CDMA phones report CDMA, GSM and no-radio devices report GSM, and any other
                // type, such as SIP, reports SIP.
                if (getPhoneType(mContext) == TelephonyManager.PHONE_TYPE_CDMA) {
                    dataToPost.put("PhoneType", "CDMA");
                } else if (getPhoneType(mContext) == TelephonyManager.PHONE_TYPE_GSM
                        || getPhoneType(mContext) == TelephonyManager.PHONE_TYPE_NONE) {
                    dataToPost.put("PhoneType", "GSM");
                } else{
                    dataToPost.put("PhoneType", "SIP");
                }

                dataToPost.put("IsSsvTest",campaignConfig.isSsvModeSelected);
                String []latlong =database.getLatLong();
                dataToPost.put("latitude",latlong[0]);
                dataToPost.put("longitude",latlong[1]);
                // The whole body is serialised once, logged in full by writeToFile, and posted as
                // one request.
                String toPost = dataToPost.toString();

                String url_address = ApplicationSettings.getPref("url_address", null);

                String baseUrl = url_address
                        + "/service/testresults";
                writeToFile("AUTO UPLOAD:: testresult json--- "+toPost);
                // These flags decide which chunk threads start after a successful post: the event
                // thread when its chunk was capped at 50, the row thread when any network rows
                // exist, and the handover thread when any handover rows exist.
                boolean rowTestTable = false;
                boolean handoverTest = false;
                List<ContentValues> drawerStreamItens = Database.getAllCampaignEventsFailedRow(database);
                if(drawerStreamItens != null && drawerStreamItens.size()>0){
                    rowTestTable = true;
                }
                if(database.getHandoverData(true).size()>0){
                    handoverTest = true;
                }
                // Final copies let the reply lambda use the values as they stand at this point.
                final boolean finalStreamTestTable = streamTestTable;
                final boolean finalRowTestTable = rowTestTable;
                final boolean finalHandoverTest = handoverTest;
                CampaignConfig finalCampaignConfig = campaignConfig;
                // Only a 200 reply changes the database; any other code leaves every failed table
                // as it is.
                HTTPUtils.postUploadToServerAsync10secs(mContext, baseUrl, toPost, responseCode -> {
                        if (200 == responseCode) {
                            if (finalCampaignConfig.hasTest(STREAM_TEST)) {
                                // Deletes the event chunk attached to this post, reading the
                                // shared range fields as they are when the reply arrives.
                                database.deleteFailedTableWithRowCount(mContext, "stream_campaign_events_failed", rowintialvalueStream, rowfinalvalueStream);
                                android.util.Log.d("mapdetailse", "response: " + rowintialvalueStream + "  " + rowfinalvalueStream);
                                writeToFile("MANUAL UPLOAD Success.Deleting from row " + rowintialvalueStream + " And final value " + rowfinalvalueStream);

                            } else {
                                database.deleteFailedTableWithRowCount(mContext, "campaign_events_failed", rowintialvalue, rowfinalvalue);
                                android.util.Log.d("mapdetailse", "response: " + rowintialvalue + "  " + rowfinalvalue);
                                writeToFile("MANUAL UPLOAD Success.Deleting from row " + rowintialvalue + " And final value " + rowfinalvalue);
                            }
                            // Per-test failed tables are emptied in full, since all of their
                            // iterations went out in this post.
                            database.deleteFailedTable(mContext, "ping_test_failed");
                            database.deleteFailedTable(mContext, "call_test_failed");
                            database.deleteFailedTable(mContext, "sms_test_failed");
                            database.deleteFailedTable(mContext, "httpdownload_result_failed");
                            database.deleteFailedTable(mContext, "httpupload_result_failed");
                            database.deleteFailedTable(mContext, "download_result_failed");
                            database.deleteFailedTable(mContext, "upload_result_failed");
                            database.deleteFailedTable(mContext, "streamtest_result_failed");
                            database.deleteFailedTable(mContext, "HttpWebDetailsFailed");
                            database.deleteFailedTable(mContext, "Iperf_Download_Result_Failed");
                            database.deleteFailedTable(mContext, "Iperf_Upload_Result_Failed");

                            // When data remains, the status is not changed here; the threads
                            // finish the campaign through checkIfDataIsCompletelyUploaded once
                            // every table is empty.
                            if (finalStreamTestTable || finalRowTestTable || finalHandoverTest) {
                                writeToFile("AUTO UPLOAD :still chunks are there calling");
                                if (finalStreamTestTable) {
                                    // Each thread gets this task's context and database name, and
                                    // its handle is stored in the outer field used for shutdown.
                                    mUploadThread = new UploadThread(mContext, mDbName);
                                    mUploadThread.start();
                                }
                                if (finalRowTestTable) {
                                    mUploadThreadrow = new UploadThreadRow(mContext, mDbName);
                                    mUploadThreadrow.start();
                                }
                                if (finalHandoverTest) {
                                    mUploadHandoverDetails = new UploadHandoverDetails(mContext, mDbName);
                                    mUploadHandoverDetails.start();
                                }
                            } else {
                                // Nothing is left, so the campaign is finished now; after the
                                // mapping above finalStatus is COMPLETED, ABORTED or a status that
                                // was not mapped.
                                if (finalStatus.equalsIgnoreCase("COMPLETED") ||
                                        finalStatus.equalsIgnoreCase("UPLOAD_FAILED")) {
                                    database.setCampaignStatus(Database.TestStatus.UPLOADED);
                                    long now = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(now));
                                }
                                if (finalStatus.equalsIgnoreCase("ABORTED") ||
                                        finalStatus.equalsIgnoreCase("ABORTED_UPLOAD_FAILED")) {
                                    database.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                                    long now = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(now));
                                }
                                // A campaign still marked EXECUTING is treated as aborted when
                                // Utils.isServiceRunning reports false.
                                if (!Utils.isServiceRunning(mContext) &&
                                        finalStatus.equalsIgnoreCase("EXECUTING")) {
                                    database.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                                    long now = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(now));
                                }
                            }
                        }
                });
                // The config cursor is closed on success and in the catch; the database handle
                // stays in use by the reply callbacks after this method returns.
                if (cursor!=null) {
                    cursor.close();
                }
            } catch (Throwable throwable) {
                // Any throwable, including those from missing data in the test sections, is logged
                // and ends the task.
                android.util.Log.e("", "CampaignListActivity.MyTask.doInBackground(): Exception ", throwable);
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Asks /service/checktimeusage how much test time the user has left and starts MyTask for the
     * chosen campaign only if it covers the campaign's span. The constructor writes the outer
     * mContext, mDbName and mCampaignName fields, which MyTask and the helpers read. Replies 200,
     * 402 and 412 set the canSend preference to true, false and false; other codes and any network
     * or JSON failure leave it unchanged and start nothing.
     */
    class EligibityAsyncTask extends AsyncTask<Void, Integer, Void> {

        public EligibityAsyncTask(Context context, String dbName, String campaignName) {
            mContext = context;
            mDbName = dbName;
            mCampaignName = campaignName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String UserEmail = pref.getString("Email", null);

            try {
                JSONObject updates = new JSONObject();
                JSONObject UserInfo = new JSONObject();
                UserInfo.put("UserEmail", UserEmail);
                // The request body is just the user's email under UserInfo.
                updates.put("UserInfo", UserInfo);

                String strUrl = ApplicationSettings.getPref("url_address", null) + "/service/checktimeusage";
                SSLSocketFactory client = null;

                try {
                    // An empty KeyStore of the default type is loaded with no stream and passed to
                    // HTTPUtils.SSLSocketFactoryEx; if any step throws, the exception is printed
                    // and client stays null.
                    KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    localTrustStore.load(null, null);

                    client = new HTTPUtils.SSLSocketFactoryEx(localTrustStore);
                    client.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                } catch (KeyStoreException d) {
                    d.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnrecoverableKeyException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }

                BasicHttpParams params = new BasicHttpParams();
                {
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, "UTF-8");
                }

                SchemeRegistry registry = new SchemeRegistry();
                {
                    // The registry maps http to port 80 with a plain socket factory and https to
                    // port 443 with the factory built above.
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", client, 443));
                }

                ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);

                DefaultHttpClient objClient = new DefaultHttpClient(manager, params);

                // Both timeouts are 10 seconds and are set on the params object the client was
                // built with.
                int connectionTimeout = 10000;
                int socketTimeout = 10000;
                HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
                HttpConnectionParams.setSoTimeout(params, socketTimeout);

                HttpPost httpPost = new HttpPost(strUrl);
                StringEntity se = new StringEntity(updates.toString());
                se.setContentType("application/json");
                httpPost.setEntity(se);

                // Runs the POST through the Firebase Performance wrapper for Apache HttpClient,
                // which records timing and returns the normal response.
                HttpResponse response = FirebasePerfHttpClient.execute(objClient, httpPost);
                HttpEntity httpEntity = response.getEntity();

                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);

                //Checking response
                int statusCode = response.getStatusLine().getStatusCode();
                writeToFile("AUTO UPLOAD::Remaining time task status code is" + statusCode);

                if (statusCode == 200) {
                    // canSend is set to true before the body is read, so it stays true even if
                    // parsing below fails.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend", true);
                    editor.apply();

                    String text = EntityUtils.toString(httpEntity);
                    JSONObject response1 = new JSONObject(text);
                    // The message field holds the remaining amount as text, and NumberFormat in
                    // the default locale reads its leading number, so "120 minutes" gives 120.
                    // Text it cannot parse leaves 0. A non-string message throws a
                    // ClassCastException, which none of the catches below handle.
                    String msg = (String) response1.get("message");
                    long remainingMinutes = 0;
                    try {
                        remainingMinutes = NumberFormat.getInstance().parse(msg).longValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Database db = Database.openDatabase(mContext, mDbName);

                    long TestFirstTimeStamp = Database.getAllCampaignEventsFailedRowFirstTimeStamp(db);
                    long TestLastTimeStamp = Database.getAllCampaignEventsFailedRowLastTimeStamp(db);
                    // The campaign span is the last minus the first timestamp of the network row
                    // table, compared directly with the remaining amount.
                    long TestInMinutes = TestLastTimeStamp - TestFirstTimeStamp;

                    writeToFile("Eligibility task found remaining minutes as" + remainingMinutes);
                    // Upload runs only when the remaining amount covers the span: remaining 120
                    // against a span of 90 starts MyTask, while a span of 150 cancels and logs it.
                    // MyTask receives ConnectionDetector.context rather than this task's context.
                    if (remainingMinutes >= TestInMinutes) {
                        objUploadTask = new MyTask(ConnectionDetector.context, mDbName, mCampaignName);
                        objUploadTask.execute();
                    } else {
                        writeToFile("Eligibility task found remaining minutes as" + remainingMinutes + "and test minutes for campaign= " + mCampaignName + " is " + TestInMinutes + " . So cancelling auto upload");
                    }

                    // Closes the database opened for the check; MyTask opens its own.
                    db.closeDatabase();
                } else if (statusCode == 402) {
                    // Replies 402 and 412 both turn canSend off and start nothing.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend", false);
                    editor.apply();
                } else if (statusCode == 412) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend", false);
                    editor.apply();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }
}
