package uk.co.talridor.rantcell.freeapppro.common;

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

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.service.CEHTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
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
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

public class AutoUploadBroadcastReceiver extends WakefulBroadcastReceiver {
    public String download;
    public String upload;
    public String httpdownload;
    public String httpupload;
    JSONObject lbs_object;
    public static int rowintialvalueStream;
    private static int rowfinalvalueStream;
    private static int rowintialvalue;
    private static int rowfinalvalue;
    private AlarmManagerBroadcastReceiver alarm;
    private String mDbName;
    Context mContext;
    private NetworkMonitor mNetworkMonitor;
    private UploadThreadRow mUploadThreadrow = null;
    private UploadThread mUploadThread = null;
    private UploadHandoverDetails mUploadHandoverDetails = null;

    private class ReadDbTask extends AsyncTask<String, Void, List<NewDBItem>> {

        @Override
        protected List<NewDBItem> doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(List<NewDBItem> list) {}
    }

    /**
     * NewDBItem holds a database file name and a campaign name.
     */
    public static class NewDBItem {
        private final Context context;
        String dbName;
        String campName;

        public NewDBItem(Context context, String dbName, String campName) {
            this.context = context;
            this.dbName = dbName;
            this.campName = campName;
        }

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
     * Background autoupload task
     */
    class MyTask extends AsyncTask<Void, Integer, Void> {
        String mDbName;
        Context mContext;
        /**
         * phoneNumber is accepted but not stored.
         */
        public MyTask(Context context, String dbName, String phoneNumber) {
            mContext = context;
            mDbName = dbName;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // mNetworkMonitor and alarm are outer-class fields that are not assigned in this
            // class. Both must be set before the task runs, or a NullPointerException stops the
            // upload.
            writeToFile("AUTO UPLOAD Started in background");
            try {
                Database database = Database.openDatabase(mContext, mDbName);
                NetParams netParams = new NetParams(database);
                Cursor cursor = database.getConfigCursor();
                JSONObject dataToPost = new JSONObject();
                String operator = mNetworkMonitor.getOpName();
                // An empty operator name is replaced with "UNKNOWN". getOpName returning null
                // would throw here.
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
                // If no device id is available, the stored "null" preference is used instead,
                // defaulting to "empty". The campaign id is built as "<deviceId>/<campaignDate>".
                if(did.isEmpty()) {
                    did = ApplicationSettings.getPref("null", "empty");
                }
                String campaignId = did + "/" + Database.getCampaignDate(cursor);
                CampaignConfig campaignConfig = Database.getCampaignConfig(cursor);
                String campaignName = mcc + mnc + "_" + operator;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                String publicIpCountry = sharedPreferences.getString("ISP_COUNTRY", "unknown");
                String publicIp = sharedPreferences.getString("ISP_IP", "unknown");
                String isp = sharedPreferences.getString("ISP", "unknown");
                String locationType = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE).getString("TestType", "Unknown");
                String deviceName = getDeviceName();
            dataToPost.put("DeviceId", did);
            dataToPost.put("CampaignName", mcc + mnc + "_" + operator);
            dataToPost.put("DeviceName",
                    getDeviceName());
            JSONObject lbs_summary = new JSONObject();
            SQLiteDatabase sqLiteDatabase = mContext.openOrCreateDatabase(mDbName, Context.MODE_PRIVATE, null);
            Cursor cursordbindoor = sqLiteDatabase.query("IndoorMap", null, null, null, null, null, null);
            // Only the first IndoorMap row is used. Columns 1, 2, 3 and 7 are read as place name,
            // latitude, longitude and floor id.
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
            // getLatLong is expected to return at least two entries, latitude first and then
            // longitude.
            String latlongs[] =database.getLatLong();
            lbs_summary.put("latitude",latlongs[0]);
            lbs_summary.put("longitude",latlongs[1]);
            lbs_summary.put("user_email",sp);
            lbs_summary.put("IsSSvTest",campaignConfig.isSsvModeSelected);
            lbs_summary.put("isSurveyTest",campaignConfig.isSurveyTest);
            lbs_summary.put("indoorTest",database.getIndoorCount()>0);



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
                    // The result of this call is discarded.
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
                // On 5G the NR SS values are reported; otherwise the LTE values are used. The
                // "rssi" key carries SINR when the connection is 5G.
                String rsrq = mNetworkMonitor.is5G() ? mNetworkMonitor.getNrSsRSRQ() :  mNetworkMonitor.getlteRsrq();

                lbs_radio.put("rsrq",rsrq);
                lbs_radio.put("rsrp", mNetworkMonitor.is5G() ? mNetworkMonitor.getNrSsRSRP() :  mNetworkMonitor.getlteRsrp());
                lbs_radio.put("rssi", mNetworkMonitor.is5G() ? mNetworkMonitor.getNrSsSINR() :  mNetworkMonitor.getRssi());

                // lbs_object is built and stored in a field but is not added to dataToPost.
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






                if (campaignConfig.hasTest(CALL_TEST)) {
                    CallTestResultsFailed resultsFailed = (CallTestResultsFailed)
                            database.getFailedResults(CALL_TEST_FAILED);
                    if (resultsFailed != null) {
                        JSONArray jsonArray = new JSONArray();
                        int count = resultsFailed.iterations == null ? 0 : resultsFailed.iterations.size();
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = new JSONObject();
                            CallTestIterationFailed iteration = resultsFailed.iterations.get(i);
                            // Each NetParams lookup covers the iteration's time window and may
                            // return several values joined by ";". Only the first value is kept,
                            // for example "1234;5678" becomes "1234".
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
                            // RNC id and network type are trimmed only when the cell id string
                            // contains ";". This assumes their ";" lists line up with the cell
                            // ids.
                            if(celltype.contains(";")){
                                String []cids=rncId.split(";");
                                rncId=cids[0];
                            }

                            String networkTypeCall = netParams.getnetworkTypeBetween(iteration.startTime, iteration.endTime);
                            if(celltype.contains(";")){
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
                            // ExtraData is a "/"-joined list of 17 fields whose positions the
                            // server reads. A field that itself contains "/" would shift every
                            // field after it. The download, upload, httpdownload and httpupload
                            // fields are never set in this class, so they are sent as "null".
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
                            String receivedStatus = "TimeOut";
                            // An SMS with a positive received time counts as "Success". Otherwise
                            // the status is "No network" when sending reported that, and "TimeOut"
                            // in every other case.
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
                                if (celltype.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }
                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.startTime, iteration.endTime);
                                if (celltype.contains(";")) {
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
                                if (celltype.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }

                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                if (celltype.contains(";")) {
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
                                // ftpConnectionTime is expected in "DET/FSA" form, for example
                                // "120/340" gives DET "120" and FSA "340". A value without "/"
                                // throws ArrayIndexOutOfBoundsException, and the whole upload is
                                // abandoned.
                                jsonObject.put("DET", iteration.ftpConnectionTime.split("/")[0]);
                                jsonObject.put("FSA", iteration.ftpConnectionTime.split("/")[1]);
                                jsonObject.put("ExtraData", extraData);
                                jsonArray.put(i, jsonObject);
                            }
                            dataToPost.put("DownloadTest", jsonArray);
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
                                if (celltype.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }
                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                if (celltype.contains(";")) {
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
                                if (celltype.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }

                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                if (celltype.contains(";")) {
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
                                if (celltype.contains(";")) {
                                    String[] cids = rncId.split(";");
                                    rncId = cids[0];
                                }

                                String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                if (celltype.contains(";")) {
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

                if (campaignConfig.hasTest(STREAM_TEST)) {
                        StreamTestResultFailed resultsFailed = (StreamTestResultFailed)
                                database.getFailedResults(STREAM_TEST_FAILED);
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
                                    if (celltype.contains(";")) {
                                        String[] cids = rncId.split(";");
                                        rncId = cids[0];
                                    }
                                    String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                    if (celltype.contains(";")) {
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
                                    // The stream ExtraData leaves out the phone number, so it has
                                    // 16 fields and latitude comes one position earlier than in
                                    // the other tests.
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
                            // This opens a second config cursor that is never closed.
                            dataToPost.put("StreamTest_VideoDuration",Database.getVideoDuration(database.getConfigCursor()));
                        }
                }
                if (campaignConfig.hasTest(PING_TEST)) {
                    PingResultsFailed resultsFailed = (PingResultsFailed)
                            database.getFailedResults(PING_TEST_FAILED);
                    JSONArray jsonArray = new JSONArray();
                    // The failed ping results are not checked for null before use, unlike the
                    // call, SMS and speed sections.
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
                        if (celltype.contains(";")) {
                            String[] cids = rncId.split(";");
                            rncId = cids[0];
                        }
                        String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                        if (celltype.contains(";")) {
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
                    dataToPost.put("PingTest_ResolvedIPAddress", Database.getPingResolvedIp(database.getConfigCursor()));
                    dataToPost.put("PingTest_PacketSize", campaignConfig.pingPacketSize);
                    dataToPost.put("PingTest_Host", campaignConfig.pingHost);
                }
                if(campaignConfig!=null) {
                    if (campaignConfig.hasTest(WEB_TEST)) {
                        HttpWebResultsFailed resultsFailed = (HttpWebResultsFailed)
                                database.getFailedResults(WEB_TEST_FAILED);
                        JSONArray jsonArray = new JSONArray();
                        // For the web test, totalIterations is read directly with no null check.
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
                            if (celltype.contains(";")) {
                                String[] cids = rncId.split(";");
                                rncId = cids[0];
                            }

                            String networkTypeCall = netParams.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                            if (celltype.contains(";")) {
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
                        // The iperf count stays 0 when the details list is empty. Download and
                        // upload entries are then split into separate arrays by isDownload.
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
                            if (celltype.contains(";")) {
                                String[] cids = rncId.split(";");
                                rncId = cids[0];
                            }

                            String networkTypeCall = netParams.getnetworkTypeBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (celltype.contains(";")) {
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
                            jsonObject.put("BitRate", UtilsFunction.getbitrateUnitconversionforIperf(iperfDetails.bitRate));
                            jsonObject.put("TransferData", UtilsFunction.getTDunitconversionforIperf(iperfDetails.transferData));
                            jsonObject.put("PeakBitrate", UtilsFunction.getTDunitconversionforIperf(iperfDetails.iperfDetailspeakbitRate));
                            jsonObject.put("Jitter", iperfDetails.jitter);
                            jsonObject.put("LossDatagram", iperfDetails.lossDatagram);
                            jsonObject.put("IsUDP", iperfDetails.isUDP?"true":"false");
                            jsonObject.put("ExtraData", extraData);
                            if (iperfDetails.isDownload)
                                iperfDownloadArray.put(jsonObject);
                            else
                                iperfUploadArray.put(jsonObject);
                        }
                        // Each iperf array is added to the payload only if it is non-empty.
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

                if( !campaignConfig.hasTest(STREAM_TEST)){
                    JSONArray jsonArrayce = new JSONArray();
                    List<ContentValues> drawerItems = database.getAllCampaignEventsFailed(database);
                    int count = drawerItems == null ? 0 : drawerItems.size();
                    // The payload holds at most 50 event rows. Reaching 50 means more may be
                    // waiting, so the flag asks the success callback to start an UploadThread for
                    // the rest. For example, 120 pending rows send rows 0 to 49 now and leave 70
                    // for later uploads.
                    if(count >= 50){
                        count = 50;
                        streamTestTable = true;
                    }
                    for (int i = 0; i < count; i++) {
                        ContentValues iteration = drawerItems.get(i);
                        // Row 0 of the list supplies the first "flag" of the range, and the
                        // current row supplies the last. After the loop, rowintialvalue and
                        // rowfinalvalue therefore hold the flag values of the first and last rows
                        // sent. The success callback deletes that range.
                        ContentValues iteration1 = drawerItems.get(0);
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("CampaignId", campaignId);
                        // getAsLong returns a Long, and unboxing it into a long throws if the
                        // column is null. The outer catch then stops the whole upload, and nothing
                        // is posted.
                        long timestamp = iteration.getAsLong("timestamp");
                        jsonObject.put("TimeStamp", timestamp);
                        jsonObject.put("Param", iteration.getAsString("value"));
                        // "Value" is filled from the "coordinate" column and "Coordinate" from the
                        // "param" column, while "Param" comes from "value". The server reads these
                        // keys exactly as they are, so the key-to-column pairing must stay as
                        // written.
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
                        // These are static fields, so every receiver instance shares them. A later
                        // upload can overwrite them before an earlier upload's success callback
                        // reads them.
                        rowfinalvalue = iteration.getAsInteger("flag");
                        rowintialvalue = iteration1.getAsInteger("flag");
                        jsonArrayce.put(i, jsonObject);
                        }
                    dataToPost.put("CampaignEvents", jsonArrayce);
            }
                if(campaignConfig.hasTest(STREAM_TEST)){
                    JSONArray jsonArrayce = new JSONArray();
                    List<ContentValues> drawerItems = Database.getAllStreamCampaignEventsFailed(database);
                    int count = drawerItems == null ? 0 : drawerItems.size();
                    // The stream event payload is capped at 50 rows in the same way as the plain
                    // events, and the same flag triggers the follow-up chunk upload.
                    if (count >= 50) {
                        count = 50;
                        streamTestTable = true;
                    }

                    for(int i=0; i<count; i++) {
                        ContentValues iteration = drawerItems.get(i);
                        // Row 0 gives the starting flag and the last row processed gives the
                        // ending flag. The callback uses these to delete the uploaded range from
                        // stream_campaign_events_failed.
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
                    // An empty stream event array is left out of the payload completely rather
                    // than sent as [].
                    if(count >0) {
                        dataToPost.put("StreamCampaignEvents", jsonArrayce);
                    }
                    JSONObject  CampaignEvents=new JSONObject();
                    JSONArray jsonArrayceNew = new JSONArray();
                    // In stream campaigns, the plain campaign events are sent in a separate post
                    // of up to 1500 rows, instead of going into the main payload.
                    List<ContentValues> drawerItems1 = database.getAllCampaignEventsFailed(database);
                    int count1 = drawerItems1 == null ? 0 : drawerItems1.size();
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
                        // rowStartValue and rowEndValue take the flags of the first and last rows
                        // in this batch. They are sent as the StartValue and EndValue query
                        // parameters, for example ...?StartValue=10&EndValue=1509 for 1500 rows
                        // whose flags run from 10 to 1509.
                        rowEndValue = iteration.getAsInteger("flag");
                        rowStartValue = iteration1.getAsInteger("flag");
                        jsonArrayceNew.put(i, jsonObject);
                        android.util.Log.d("indoor7", "doInBackground: " + jsonArrayceNew);
                    }
                    if(count1 >0) {
                        CampaignEvents.put("CampaignEvents", jsonArrayceNew);
                        String jsonCE = CampaignEvents.toString();

                        // If "url_address" was never saved, string concatenation turns the null
                        // into the literal text "null" at the start of the URL.
                        String baseUrl = ApplicationSettings.getPref("url_address", null)
                                +"/service/testresults"

                                + "?" + "StartValue" + "=" + rowStartValue
                                + "&" + "EndValue" + "="+ rowEndValue;
                        try {
                            writeToFile("CE table posting initiated in final task without service mdoe (only ce) function!");
                            CEHTTPUtils.postUploadToServerAsyncForCe(mContext, baseUrl, jsonCE, response -> {
                                // A response of "unknown" means the server did not return 200.
                                // Nothing is deleted in that case, so the rows stay and are sent
                                // again on the next run.
                                if (response.equals("unknown")) {
                                    writeToFile("other than 200 Reply got from server inside upload dynamic events and reply is=" + response + "And data failed is" + jsonCE);
                                } else {
                                    // The reply is read as "start$end", for example "10$1509". The
                                    // callback then deletes exactly the rows the server reports,
                                    // not the locally computed range. A reply missing either token
                                    // hands null to parseInt, which throws a
                                    // NumberFormatException.
                                    StringTokenizer stringTokenizer = new StringTokenizer(response, "$");
                                            // The "$" tokenizer depends on the server reply
                                            // format, so any change to that format has to be
                                            // matched here.
                                            int rowStart = Integer.parseInt(stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : null);
                                            int rowEnd = Integer.parseInt(stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : null);
                                            database.deleteFailedTableWithRowCount(mContext, "campaign_events_failed", rowStart, rowEnd);
                                            writeToFile("200 Reply got from server inside upload dynamic events");

                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("Campaign.closeCampaign(): JSON Exception;", e );
                                    writeToFile("Got exception for campaign events post and exception is"+e);
                                }
                          }
                    }
                dataToPost.put("NrOfIterations", campaignConfig.iterations);
                dataToPost.put("DelayBetweenIterations", campaignConfig.delay);
                dataToPost.put("StartTimeStamp", Database.getCampaignDate(cursor));
                dataToPost.put("EndTimeStamp", Database.getCampaignEndDate(cursor));
                // The elapsed time is the last failed-event timestamp minus the first, both read
                // from the events table. It is not taken from the campaign start and end stamps.
                dataToPost.put("TotalElapsedTime",Database.getAllCampaignEventsFailedRowLastTimeStamp(database)-Database.getAllCampaignEventsFailedRowFirstTimeStamp(database));
                dataToPost.put("ElapsedTimeUpdates", Database.getAllCampaignEventsFailedRowLastTimeStamp(database)-Database.getAllCampaignEventsFailedRowFirstTimeStamp(database));
                writeToFile("ELP1"+Database.getAllCampaignEventsFailedRowLastTimeStamp(database)+"_"+Database.getAllCampaignEventsFailedRowFirstTimeStamp(database));
                writeToFile(rowintialvalue+"_"+rowfinalvalue);
                dataToPost.put("PublicIpCountry", publicIpCountry);
                dataToPost.put("Ip", publicIp);
                dataToPost.put("Isp", isp);
                dataToPost.put("LocationType", locationType);
                dataToPost.put("CampaignId", campaignId);
                dataToPost.put("UploadedTime", System.currentTimeMillis());

                // A stored upload status is mapped back to the finished state it came from before
                // sending. "upload_failed" and "UPLOADED" become COMPLETED, and the aborted
                // variants become ABORTED. Any other status is sent unchanged.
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
                // A null name, or a name made of a single space, is sent as "UNTITLED".
                String campaignNameTest = campaignConfig.campaignName == null
                        || campaignConfig.campaignName.equals(" ")
                        ? "UNTITLED" : campaignConfig.campaignName;
                dataToPost.put("Status", finalStatus);
                dataToPost.put("UsersTestName", campaignNameTest);
                dataToPost.put("UserEmail",sp);
                dataToPost.put("Locale", Locale.getDefault().toString());
                dataToPost.put("AppVersion", getAppVersion(mContext));

                // PHONE_TYPE_NONE is reported as "GSM". Any type other than CDMA, GSM or NONE is
                // reported as "SIP".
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
                String toPost = dataToPost.toString();

                String url_address = ApplicationSettings.getPref("url_address", null);

                String baseUrl = url_address
                        + "/service/testresults";
                writeToFile("AUTO UPLOAD:: testresult json--- "+toPost);
                boolean rowTestTable = false;
                boolean handoverTest = false;
                // Leftover rows or handover data mark the campaign as still having chunks to
                // upload. That keeps the final status update from running after this post.
                List<ContentValues> drawerStreamItens = Database.getAllCampaignEventsFailedRow(database);
                if(drawerStreamItens != null && drawerStreamItens.size()>0){
                    rowTestTable = true;
                }
                if(database.getHandoverData(true).size()>0){
                    handoverTest = true;
                }
                final boolean finalStreamTestTable = streamTestTable;
                final boolean finalRowTestTable = rowTestTable;
                final boolean finalHandoverTest = handoverTest;
                CampaignConfig finalCampaignConfig = campaignConfig;
                // Everything in this callback runs only on HTTP 200. On any other code nothing is
                // deleted and the status is left as it is, so the next auto upload sends the same
                // data again.
                HTTPUtils.postUploadToServerAsync10secs(mContext, baseUrl, toPost, responseCode -> {
                        if (200 == responseCode) {
                            if (finalCampaignConfig.hasTest(STREAM_TEST)) {
                                // Only the event range recorded while this payload was built gets
                                // deleted: the stream range for stream campaigns, the plain range
                                // otherwise. Rows added after the range was captured stay for the
                                // next upload.
                                database.deleteFailedTableWithRowCount(mContext, "stream_campaign_events_failed", rowintialvalueStream, rowfinalvalueStream);
                                android.util.Log.d("mapdetailse", "response: " + rowintialvalueStream + "  " + rowfinalvalueStream);
                                writeToFile("MANUAL UPLOAD Success.Deleting from row " + rowintialvalueStream + " And final value " + rowfinalvalueStream);

                            } else {
                                database.deleteFailedTableWithRowCount(mContext, "campaign_events_failed", rowintialvalue, rowfinalvalue);
                                android.util.Log.d("mapdetailse", "response: " + rowintialvalue + "  " + rowfinalvalue);
                                writeToFile("MANUAL UPLOAD Success.Deleting from row " + rowintialvalue + " And final value " + rowfinalvalue);
                            }
                            // The per-test failed tables are wiped in full, because every row in
                            // them was just sent in this payload.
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

                            // When chunks remain, a follow-up upload thread starts for each kind.
                            // The campaign status is not changed here, so it is finalised only
                            // after a pass that has nothing left to send.
                            if (finalStreamTestTable || finalRowTestTable || finalHandoverTest) {
                                writeToFile("AUTO UPLOAD :still chunks are there calling");
                                if (finalStreamTestTable) {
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
                                if (finalStatus.equalsIgnoreCase("COMPLETED") ||
                                        finalStatus.equalsIgnoreCase("UPLOAD_FAILED")) {
                                    database.setCampaignStatus(Database.TestStatus.UPLOADED);
                                    // The reload alarm is set about 100 ms from now, so listeners
                                    // refresh soon after the status change.
                                    long now = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(now));
                                }
                                if (finalStatus.equalsIgnoreCase("ABORTED") ||
                                        finalStatus.equalsIgnoreCase("ABORTED_UPLOAD_FAILED")) {
                                    database.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                                    long now = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(now));
                                }
                                // A campaign that still reads EXECUTING while its service is no
                                // longer running is treated as aborted.
                                if (!Utils.isServiceRunning(mContext) &&
                                        finalStatus.equalsIgnoreCase("EXECUTING")) {
                                    database.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                                    long now = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(now));
                                }
                            }
                        }
                });
                // The callback runs asynchronously, so the cursor can be closed here before the
                // callback fires. The callback itself only uses the database and values it has
                // captured, not the cursor.
                if (cursor!=null) {
                    cursor.close();
                }
            } catch (Throwable throwable) {
                android.util.Log.e("", "CampaignListActivity.MyTask.doInBackground(): Exception ", throwable);
            }
            return null;
        }
    }
}
