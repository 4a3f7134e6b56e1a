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

public class AutoUploadBroadcastReceiver extends WakefulBroadcastReceiver {

    /******************************************************************
     * FIELDS
     ******************************************************************/
    private static final String TAG = "AutoUploadBroadcastRece";
    private static final int ROW_VALUE = 50;
    public static BufferedWriter out;


    private static List<NewDBItem> result_new;

    private static int handoverStartRow;
    private static int handoverEndRow;

    private static int rowfinalvalue;
    private static int rowintialvalue;
    private static int rowfinalvaluerow;
    private static int rowintialvaluerow;
    private static int rowfinalvalueStream;
    public static int rowintialvalueStream;

    private static int retryvalue;
    private static int retryHandover,loopcheck;
    private static int retryvaluerow;
    public static Context rContext;

    private AlarmManagerBroadcastReceiver alarm;
    private NetworkMonitor mNetworkMonitor;

    SharedPreferences failedCampaign;
    private String imeId;
    JSONObject lbs_object;
    private String mCampaignName;
    private String mDbName;
    ReadDbTask mReadDbTask;
    boolean mServicePref;
    EligibityAsyncTask objEligibityTask;
    Handler sahandler;
    String upLoadServerUri = null;
    int serverResponseCode = 0;
    private PowerManager.WakeLock wlo = null;
    private UploadThreadRow mUploadThreadrow = null;
    private UploadThread mUploadThread = null;
    private UploadHandoverDetails mUploadHandoverDetails = null;

    boolean mTraceLogs;


    static MyTask objUploadTask;
    public String download,upload,httpdownload,httpupload;

    final Timer satimer = new Timer();


    private LBSUploadTask LBSuploadtask;
    @SuppressLint("StaticFieldLeak")
    Context mContext;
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
     * Sends one batch of pending handover rows and shuts the handover thread down when there is
     * nothing to send, the device is offline, or the JSON cannot be built. Static synchronized, so
     * only one call runs at a time across all instances.
     */
    private static synchronized void uploadHandoverData(UploadHandoverDetails uploadHandover, Context context, String mDbName) {
        final Database db = Database.openDatabase(context, mDbName);
        List<ContentValues> list = db.getHandoverData(true);
        // Handover rows are sent only while fewer than 10 non-200 replies have been seen.
        // retryHandover is static and is never reset here, so after 10 failures handover upload
        // stops for the life of the process.
        if (list.size() > 0 && retryHandover < 10) {
            try {
                JSONObject reqObject = new JSONObject();
                JSONArray handoverDetails = new JSONArray();

                int rowcount = 0;

                for (ContentValues row : list) {
                    // The check runs before the add, so rows with rowcount 0 through 50 are sent:
                    // up to 51 rows per request, one more than the event upload sends.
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
                    // The URL carries the ID range from the first and last rows in the batch. It
                    // assumes getHandoverData returns rows in ID order; otherwise the range would
                    // not cover the rows that were sent.
                    handoverStartRow = handoverDetails.getJSONObject(0).getInt("ID");
                    handoverEndRow = handoverDetails.getJSONObject(jsonarrlength - 1).getInt("ID");
                }else{
                    handoverStartRow =0;
                    handoverEndRow = 0;
                }
                reqObject.put("HandoverDetails", handoverDetails);

                String url = ApplicationSettings.getPref("url_address", null) +"/service/testresults?StartValue="+ String.valueOf(handoverStartRow)+"&EndValue="+String.valueOf(handoverEndRow);

                if (ConnectionDetector.getInstance(context).isOnline()) {

                    HTTPUtils.postUploadToServerAsync10secs(context, url, reqObject.toString(), response -> {
                        if (200 == response) {
                            // Only a 200 reply marks the ID range as uploaded. The range is read
                            // from the static fields when the callback runs, so a later call that
                            // reassigns them first would mark a different range.
                            db.updateHandoverData(handoverStartRow, handoverEndRow);
                        } else {
                            retryHandover++;
                        }
                        Log.d(TAG,"response: "+response);
                    });
                }else{
                    if(uploadHandover != null)
                        uploadHandover.shutDown();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(uploadHandover != null)
                    uploadHandover.shutDown();
            }
        }else {
            if(uploadHandover != null)
                uploadHandover.shutDown();
        }
    }

    public void DeleteAutoLogFile(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        mTraceLogs = appSharedPrefs.getBoolean("tracelogs", true);

        File file = Environment.getExternalStorageDirectory();
        String v = (file.getAbsolutePath() +
                "/RantcellLogs.txt");
        String zippingfile = file.getAbsolutePath() + "/RantcellLogs.zip";
        String deletefile = file.getAbsolutePath() + "/RantcellLogs.txt";
        File mfile1 = new File(v);
        long filesize1 = mfile1.length();
        // Integer division truncates to whole KB; for example a 5,243,904-byte file gives 5121 KB,
        // which is over the limit, and 5,243,903 bytes gives 5120, which is not.
        String filesize2 = String.valueOf((filesize1 / 1024));

        int filesizeactual = Integer.parseInt(filesize2);

        Log.v("upload logs", "file size" + filesizeactual);


        writeToFile("upload logs file size" +filesizeactual);

        // Logs larger than 5 MB are zipped, uploaded and then removed
        if (filesizeactual > 5120) {

            if (mTraceLogs) {
                zip(deletefile, zippingfile);
                new UploadAutoLogs().execute();
            }

            // The text log and zip are deleted 150 s later whether or not the upload finished, and
            // even when trace logs are off and no zip was made. The delay is measured on the main
            // looper, so it runs only if the process is still alive.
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
     * Creates one partial wake lock per receiver and reuses it. With reference counting off,
     * repeat calls do not stack, and a single release frees it however often acquire ran.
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

        String mUserEmail = (PreferenceManager.getDefaultSharedPreferences(context)).getString("Email", null);
        final Database database = Database.openDatabase(context, mDbName);
        JSONObject reqObject = new JSONObject();
        JSONArray tputObjectArray = new JSONArray();
        Cursor c = database.getConfigCursor();
        CampaignConfig campaignConfig = Database.getCampaignConfig(c);
        JSONArray streampointsarray = new JSONArray();
        writeToFile("Upload dynamic events called!");
        String deviceID = getDeviceId(context);
        // An empty device ID is replaced by the stored preference under the key "null", with
        // "empty" as the default.
        if (deviceID.isEmpty()) {
            deviceID = ApplicationSettings.getPref("null", "empty");
        }

        // The shutdown fires only when the counter is exactly 50. Counting resumes past 50 if the
        // thread keeps calling, and the counter resets to 0 as soon as the first pending row
        // changes.
        if (retryvalue == 50) {
            writeToFile("Retry value reached " +retryvalue+ "Cancelling upload");
            if (mUploadThread != null) {
                mUploadThread.shutdown();
            }
        }

        String CampaignID = deviceID + "/" + Database.getCampaignDate(c);
        if (campaignConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            List<ContentValues> streamcampaignevents = Database.getAllStreamCampaignEventsFailed(database);
            if (streamcampaignevents != null && streamcampaignevents.size() > 0) {
                // A first pending row whose flag equals the start of the last chunk sent means the
                // previous upload has not yet been confirmed and deleted; the call only counts a
                // retry instead of sending the same rows again.
                if (streamcampaignevents.get(0).getAsInteger("flag") != rowintialvalueStream) {
                    retryvalue = 0;
                    try {
                        // The failed rows are read a second time, so the batch reflects the table
                        // at this moment, not the list used for the check above.
                        List<ContentValues> streamcampaignevents1 = Database.getAllStreamCampaignEventsFailed(database);
                        int size = 0;
                        if (streamcampaignevents1 != null) {
                            size = streamcampaignevents1.size();
                        }
                        if (size >= ROW_VALUE) {
                            size = ROW_VALUE;
                        }

                        for (int i = 0; i < size; i++) {


                            ContentValues eqiVals1 = streamcampaignevents1.get(i);
                            // The start flag is taken from row 0 and the end flag from the last
                            // row in the batch. For a 50-row batch with flags 101 through 150, the
                            // URL carries StartValue=101&EndValue=150.
                            ContentValues eqiVals2 = streamcampaignevents1.get(0);

                            JSONObject eachTputSummarryObject1 = new JSONObject();

                            eachTputSummarryObject1.put("CampaignId", CampaignID);

                            eachTputSummarryObject1.put("TimeStamp", (long) eqiVals1.getAsLong("timestamp"));


                            eachTputSummarryObject1.put("DlByteRate", eqiVals1.getAsString("dlbyterate"));

                            eachTputSummarryObject1.put("Coordinate", eqiVals1.getAsString("coordinate"));

                            eachTputSummarryObject1.put("Status", eqiVals1.getAsString("streamteststatus"));

                            eachTputSummarryObject1.put("Iteration", (long) eqiVals1.getAsLong("iteration"));

                            eachTputSummarryObject1.put("Resolution", eqiVals1.getAsString("videoresolution"));

                            eachTputSummarryObject1.put("UserEmail", mUserEmail);

                            streampointsarray.put(i, eachTputSummarryObject1);

                            rowfinalvalueStream = eqiVals1.getAsInteger("flag");
                            // This start value is what the check above compares against on the
                            // next call to detect an unconfirmed chunk.
                            rowintialvalueStream = eqiVals2.getAsInteger("flag");
                        }
                        if (size > 0) {
                            reqObject.put("StreamCampaignEvents", streampointsarray);
                            String data = reqObject.toString();

                            String stCEURL = ApplicationSettings.getPref("url_address", null) +  "/service/testresults?StartValue="+ rowintialvalueStream +"&EndValue="+rowfinalvalueStream;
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
                                            writeToFile("Manual Upload :: Shutting upload thread :: other than 200 Reply got from server");
                                        }else {
                                            // response carries the confirmed start and end rows as "start$end"
                                            StringTokenizer st = new StringTokenizer(response, "$");

                                            // The server reply is expected as "start$end"; a reply
                                            // with no token passes null to parseInt, which throws
                                            // NumberFormatException inside the callback.
                                            int initalValue = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : null);
                                            int endValue = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : null);

                                            // Deletes the range the server confirmed, which may
                                            // differ from the range that was sent.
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
                                String text = null;
                                text = "Campaign events failed to upload and exception is " + e;
                                writeToFile(text);

                               if (mUploadThread != null) {
                                    mUploadThread.shutdown();
                                }
                            }
                        } else {
                            // Reached when the second read finds no rows, meaning the table
                            // emptied between the two reads.
                            checkIfDataIsCompletelyUploaded(database);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else { // there is no change on value ! cancel recursion
                    retryvalue++;
                }
            } else {
                checkIfDataIsCompletelyUploaded(database);
            }

        } else {

            List<ContentValues> campaignevents = database.getAllCampaignEventsFailed(database);


            if (campaignevents != null && campaignevents.size() > 0) {
                // Same unconfirmed-chunk guard as the stream branch, tracked in rowintialvalue.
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

                            // The "Value" field is filled from the "coordinate" column and the
                            // "Coordinate" field from "param", matching the key names used at
                            // upload.
                            eachTputSummarryObject1.put("Value", eqiVals1.getAsString("coordinate"));

                            eachTputSummarryObject1.put("Coordinate", eqiVals1.getAsString("param"));
                            // Iperf bitrate, jitter and datagram fields are added only when the
                            // campaign config has an iperf test.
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
                            // rowintialvalue is what the guard above compares against on the next
                            // call.
                            rowintialvalue = eqiVals2.getAsInteger("flag");
                        }
                        if (size > 0) {
                            reqObject.put("CampaignEvents", tputObjectArray);
                            String data = reqObject.toString();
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

                                            int initalValue = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : null);
                                            int endValue = Integer.parseInt(st.hasMoreTokens() ? st.nextToken() : null);

                                            // Confirmed rows are removed from
                                            // campaign_events_failed using the range returned by
                                            // the server.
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
                    retryvalue++;
                }
            } else {
                checkIfDataIsCompletelyUploaded(database);
            }


        }


        // The config cursor is closed only here, so it stays open until both branches finish.
        if (c != null)
            c.close();

    }

}
