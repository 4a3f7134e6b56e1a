package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.preference.PreferenceManager;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * A HandlerThread that also acts as the handler callback and a location listener for one
 * measurement campaign. Its nested tasks read the outer fields directly, so FinalTask must set
 * mDbName and mErrId before FinalTaskWithoutServiceMode runs.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

    public static String status;

    private String mDbName;
    private int mErrId;

    public Database mDb;
    public final NetworkMonitor mNetworkMonitor;
    public final CampaignConfig mConfig;
    public final Context mContext;
    private boolean canSendData;
    private boolean mUploadPref;
    private boolean failedtablempty;

    /**
     * This flag is static, so it is shared by every Campaign instance. It is set to true when
     * network-event posting starts and reset only if that step throws.
     */
    static boolean waitingForReply = false;

    public String httpdownload,httpupload;
    double latitude, longitude;

    public String download,upload;
    public String mobilenumber;

    private waitThread mWaiter;


    /**
     * Re-sends rows from the "failed" tables to the server, one test type at a time. A test type's
     * failed table is deleted only after its own POST returns HTTP 200, so rows that fail to send
     * stay for a later attempt.
     */
    public class FinalTaskWithoutServiceMode extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // When the upload preference is off or sending is not allowed, nothing is read or
            // posted, but onPostExecute still runs and finishes the campaign.
            if(mUploadPref && canSendData) {
                Database.NetParams np = null;
                Cursor config = null;
                try {
                    // Failed results are read from a database opened by mDbName. The network-event
                    // rows below are read from mDb instead, so both must refer to the campaign
                    // being closed.
                    Database db_obj = Database.openDatabase(mContext, mDbName);
                    final String TAG = "Campaign";
                    np = new Database.NetParams(db_obj);
                    config = db_obj.getConfigCursor();
                    CampaignConfig conf = Database.getCampaignConfig(config);


                    String mOperatorName = mNetworkMonitor.getOpName();

                    // An empty operator name becomes "UNKNOWN" so that PLMN always has a name
                    // part.
                    if (mOperatorName.equals("")) {
                        mOperatorName = "UNKNOWN";
                    }
                    String MCC = mNetworkMonitor.getMcc();
                    // A null MCC or MNC becomes "UNKNOWN". If both are null, PLMN starts with
                    // "UNKNOWNUNKNOWN_".
                    if (MCC == null) {
                        MCC = "UNKNOWN";
                    }

                    String MNC = mNetworkMonitor.getMnc();
                    if (MNC == null) {
                        MNC = "UNKNOWN";
                    }

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                    String UserEmail = preferences.getString("Email", null);


                    String userid = getDeviceId();


                    // An empty device id is replaced by a stored preference value, so CampaignId
                    // never starts with a bare "/".
                    if (userid.isEmpty()) {

                        userid = ApplicationSettings.getPref("null", "empty");
                    }
                    String campaignDate = Database.getCampaignDate(config);
                    // CampaignId joins the device id and the campaign date with "/", for example
                    // "dev1" and "D" give "dev1/D". The same id is put on every record sent below.
                    String CampaignId = userid + "/" + campaignDate;
                    // PLMN joins MCC, MNC and the operator name, for example "234" + "10" + "_" +
                    // "OpX" gives "23410_OpX".
                    String PLMN = MCC + MNC + "_" + mOperatorName;

                    String country = PreferenceManager.getDefaultSharedPreferences(mContext).getString("ISP_COUNTRY", "unknown");

                    String deviceName = getDeviceName();

                    JSONObject campaignEventsJsonObject = new JSONObject();
                    JSONArray campaignEventsJsonArray = new JSONArray();

                    JSONArray neighborJsonArray = new JSONArray();

                    // A null list is treated like an empty one. end stays 0, so the loop and the
                    // post are skipped.
                    List<ContentValues> campaignEventArrayList = Database.getAllCampaignEventsFailedRow(mDb);
                    // If there are 2000 failed rows, only the first 1500 (indexes 0 to 1499) are
                    // built into this batch.
                    int start = 0, end = 0;

                    if (campaignEventArrayList != null) {
                        end = campaignEventArrayList.size();
                    }
                    // at most 1500 rows are sent in one batch
                    if (end >= 1500) {
                        end = 1500;
                    }

                    try {
                        if (campaignEventArrayList != null && end > 0) {
                            while (start < end) {
                                ContentValues content = campaignEventArrayList.get(start);

                                ContentValues content_last = campaignEventArrayList.get(0);

                                JSONObject where = new JSONObject();

                                where.put("CampaignId", CampaignId);
                                where.put("TimeStamp", content.getAsLong("timestamp").longValue());

                                where.put("GENERATION", content.getAsString("GENERATION"));
                                where.put("DATA", content.getAsString("DATA"));
                                where.put("OPERATOR", content.getAsString("OPERATOR"));
                                where.put("OPERATORNAME", content.getAsString("OPERATORNAME"));
                                where.put("CID", content.getAsString("CID"));
                                where.put("RNCID", content.getAsString("RNCID"));
                                where.put("LAC", content.getAsString("LAC"));
                                where.put("RSSI", content.getAsString("RSSI"));
                                where.put("PSC", content.getAsString("PSC"));
                                where.put("ECNO", content.getAsString("ECNO"));
                                where.put("lteRSRP", content.getAsString("lteRSRP"));
                                where.put("lteRSRQ", content.getAsString("lteRSRQ"));
                                where.put("ltePCI", content.getAsString("ltePCI"));
                                where.put("lteSNR", content.getAsString("SNR"));
                                where.put("lteCQI", content.getAsString("lteCQI"));
                                where.put("LONGITUDE", content.getAsString("LONGITUDE"));
                                where.put("LATITUDE", content.getAsString("LATITUDE"));
                                where.put("Iteration", content.getAsLong("iteration").longValue());
                                where.put("TestType", content.getAsString("testtype"));
                                where.put("UserEmail", UserEmail);

                                where.put("nrCsiRsrp", content.getAsString("nrCsiRsrp"));
                                where.put("nrCsiRsrq", content.getAsString("nrCsiRsrq"));
                                where.put("nrCsiSinr", content.getAsString("nrCsiSinr"));
                                where.put("nrSsRsrp", content.getAsString("nrSsRsrp"));
                                where.put("nrSsRsrq", content.getAsString("nrSsRsrq"));
                                where.put("nrSsSinr", content.getAsString("nrSsSinr"));
                                where.put("nrPci", content.getAsString("nrPCI"));
                                where.put("nrArfcn", content.getAsString("nrArfcn"));
                                where.put("nrCi", content.getAsString("nrCi"));
                                where.put("lteEArfcn", content.getAsString("lteEarfcn"));
                                where.put("uArfcn", content.getAsString("utmsArfcn"));
                                where.put("bcchArfcn", content.getAsString("gsmArfcn"));
                                where.put("bsic", content.getAsString("BSIC"));
                                where.put("wifiSSID", content.getAsString("SSID___BSSID"));
                                where.put("wifiFrequency", content.getAsString("Wifi_Frequency"));
                                where.put("wifiRssi", content.getAsString("Wifi_Rssi"));
                                where.put("wifiLinkSpeed", content.getAsString("Wifi_Link_Speed"));

                                where.put("CallType", content.getAsString("CallType"));

                                where.put("GpsSpeed", content.getAsString("GpsSpeed"));
                                where.put("GpsAltitude", content.getAsString("GpsAltitude"));


                                // The JSON index equals the loop index, so the array has no gaps.
                                campaignEventsJsonArray.put(start, where);

                                // Neighbour cells for each row are added to a separate array that
                                // goes into the same payload under "NeighbourCellInfo".
                                addedNeighbourCellInfoToArrayList(neighborJsonArray, content, CampaignId);

                                // the flags are read but not acted upon
                                content.getAsInteger("flag").intValue();
                                content_last.getAsInteger("flag").intValue();
                                start++;
                            }

                            if (end > 0) {
                                campaignEventsJsonObject.put("NetworkCampaignEvents", campaignEventsJsonArray);
                                campaignEventsJsonObject.put("NeighbourCellInfo", neighborJsonArray);
                                String json = campaignEventsJsonObject.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                try {
                                    waitingForReply = true;
                                    writeToFile("CE table posting initiated in upload dynamic events function from final task witohut service mode!");
                                    mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);

                                } catch (Exception e) {
                                    waitingForReply = false;
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                                    writeToFile("Got exception for campaign events post and exception is" + e);
                                }

                            }
                        }
                        // Handover data is uploaded every time, whether or not any network events
                        // were found.
                        uploadHandoverData(mContext, mDb);

                        // When a stream test is configured, stream events are built first and then
                        // generic campaign events. Otherwise only generic events are built, with
                        // iperf fields added.
                        if (conf.hasTest(CampaignConfig.TestType.STREAM_TEST)) {// STREAM EVENTS

                            JSONObject campaignEventsJsonObject1 = new JSONObject();
                            JSONArray campaignEventsJsonArray1 = new JSONArray();

                            List<ContentValues> campaignEventArrayList1 = Database.getAllStreamCampaignEventsFailed(db_obj);
                            start = 0;
                            end = 0;

                            if (campaignEventArrayList1 != null) {
                                end = campaignEventArrayList1.size();
                            }
                            // The same 1500-row cap applies to stream events.
                            if (end >= 1500) {
                                end = 1500;
                            }


                            // Any row with a null timestamp, iteration or flag throws here. This
                            // ends the whole upload, including every later test module.
                            while (start < end) {
                                ContentValues content = campaignEventArrayList1.get(start);

                                ContentValues content_last = campaignEventArrayList1.get(0);

                                JSONObject where = new JSONObject();

                                where.put("CampaignId", CampaignId);
                                where.put("TimeStamp", content.getAsLong("timestamp").longValue());

                                where.put("DlByteRate", content.getAsString("dlbyterate"));
                                where.put("Coordinate", content.getAsString("coordinate"));
                                where.put("Status", content.getAsString("streamteststatus"));
                                where.put("Iteration", content.getAsLong("iteration").longValue());
                                where.put("Resolution", content.getAsString("videoresolution"));
                                where.put("UserEmail", UserEmail);


                                campaignEventsJsonArray1.put(start, where);

                                // the flags are read but not acted upon
                                content.getAsInteger("flag").intValue();
                                content_last.getAsInteger("flag").intValue();
                                start++;
                            }

                            if (end > 0) {
                                campaignEventsJsonObject1.put("StreamCampaignEvents", campaignEventsJsonArray1);
                                String json = campaignEventsJsonObject1.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                try {
                                    writeToFile("CE table posting initiated in final task without service mdoe (only ce) function!");


                                } catch (Exception e) {
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                                    writeToFile("Got exception for campaign events post and exception is" + e);
                                }

                            }

                            JSONObject campaignEventsJsonObject2 = new JSONObject();
                            JSONArray campaignEventsJsonArray2 = new JSONArray();

                            // Generic campaign events come from db_obj, not from mDb.
                            List<ContentValues> campaignEventArrayList2 = db_obj.getAllCampaignEventsFailed(db_obj);
                            start = 0;
                            end = 0;

                            if (campaignEventArrayList2 != null) {
                                end = campaignEventArrayList2.size();
                            }
                            // The same 1500-row cap applies to generic events.
                            if (end >= 1500) {
                                end = 1500;
                            }


                            while (start < end) {
                                ContentValues content = campaignEventArrayList2.get(start);

                                ContentValues content_last = campaignEventArrayList2.get(0);

                                JSONObject where = new JSONObject();


                                where.put("CampaignId", CampaignId);
                                where.put("TimeStamp", content.getAsLong("timestamp").longValue());
                                where.put("Param", content.getAsString("value"));
                                where.put("Value", content.getAsString("coordinate"));
                                where.put("Coordinate", content.getAsString("param"));
                                where.put("Iteration", content.getAsLong("iteration").longValue());
                                where.put("TestType", content.getAsString("testtype"));
                                where.put("UserEmail", UserEmail);


                                campaignEventsJsonArray2.put(start, where);

                                // the flags are read but not acted upon
                                content.getAsInteger("flag").intValue();
                                content_last.getAsInteger("flag").intValue();
                                start++;
                            }

                            if (end > 0) {
                                campaignEventsJsonObject2.put("CampaignEvents", campaignEventsJsonArray2);
                                String json = campaignEventsJsonObject2.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                try {
                                    writeToFile("CE table posting initiated in final task without service mdoe (only ce) function!");



                                } catch (Exception e) {
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                                    writeToFile("Got exception for campaign events post and exception is" + e);
                                }

                            }

                        }

                        else {

                            JSONObject campaignEventsJsonObject2 = new JSONObject();
                            JSONArray campaignEventsJsonArray2 = new JSONArray();

                            List<ContentValues> campaignEventArrayList2 = db_obj.getAllCampaignEventsFailed(db_obj);
                            start = 0;
                            end = 0;

                            if (campaignEventArrayList2 != null) {
                                end = campaignEventArrayList2.size();
                            }
                            if (end >= 1500) {
                                end = 1500;
                            }


                            while (start < end) {
                                ContentValues content = campaignEventArrayList2.get(start);

                                ContentValues content_last = campaignEventArrayList2.get(0);

                                JSONObject where = new JSONObject();


                                where.put("CampaignId", CampaignId);
                                where.put("TimeStamp", content.getAsLong("timestamp").longValue());
                                where.put("Param", content.getAsString("value"));
                                where.put("Value", content.getAsString("coordinate"));
                                where.put("Coordinate", content.getAsString("param"));

                                // This checks mConfig, the live campaign config, not conf, which
                                // is read from the database. The iperf fields therefore follow the
                                // running campaign's settings.
                                if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                                    String BitRate = content.getAsString("BitRate");
                                    // The raw bit-rate string is converted by the shared iperf
                                    // unit helper before it is sent.
                                    String bitratenew = UtilsFunction.getbitrateUnitconversionforIperf(BitRate);
                                    String jitter = content.getAsString("jitter");
                                    String loss_VS_Total = content.getAsString("loss_VS_Total_DataGrams");
                                    where.put("IperfJitter", jitter);

                                    where.put("datagrams",loss_VS_Total);
                                    where.put("Bitrate", bitratenew);
                                }



                                where.put("Iteration", content.getAsLong("iteration").longValue());
                                where.put("TestType", content.getAsString("testtype"));
                                where.put("UserEmail", UserEmail);


                                campaignEventsJsonArray2.put(start, where);

                                // the flags are read but not acted upon
                                content.getAsInteger("flag").intValue();
                                content_last.getAsInteger("flag").intValue();
                                start++;
                            }

                            if (end > 0) {
                                campaignEventsJsonObject2.put("CampaignEvents", campaignEventsJsonArray2);
                                String json = campaignEventsJsonObject2.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                try {


                                    writeToFile("CE table posting initiated in final task without service mdoe (only ce) function!");
                                    mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);



                                } catch (Exception e) {
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                                    writeToFile("Got exception for campaign events post and exception is" + e);
                                }

                            }

                        }

                        // Everything from here down runs once per configured test type. Each
                        // section builds its own payload and makes its own POST.
                        Log.d(TAG, "doInBackground: 2 ");

                        if (conf.hasTest(CampaignConfig.TestType.PING_TEST)) {// PING MODULE
                            Log.d(TAG, "doInBackground: 21 ");
                            Database.PingResultsFailed pingFailed =
                                    (Database.PingResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.PING_TEST_FAILED);

                            JSONArray jsonArrayPing = new JSONArray();
                            JSONObject jsonObjMainPing = new JSONObject();


                            // The result of getFailedResults is used without a null check here. A
                            // null result throws and ends the remaining uploads.
                            List<Database.PingResultsFailed.PingTestFailedIteration> pingFailedIterations = pingFailed.iterations;
                            int size = 0;
                            if (pingFailedIterations != null)
                                size = pingFailedIterations.size();
                            for (int i = 0; i < size; ++i) {
                                Log.d(TAG, "doInBackground: 212 ");
                                Database.PingResultsFailed.PingTestFailedIteration failedIteration = pingFailedIterations.get(i);


                                JSONObject json = new JSONObject();

                                // A range lookup can return several values separated by ";". Only
                                // the first value is kept, for example "101;102" becomes "101".
                                String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                String cidVal = "";
                                if (cidSet.contains(";"))
                                    cidVal = cidSet.split(";")[0];
                                else cidVal = cidSet;


                                String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                String lat, lon;

                                if (latSet.contains(";"))
                                    lat = latSet.split(";")[0];
                                else lat = latSet;

                                if (lonSet.contains(";"))
                                    lon = lonSet.split(";")[0];
                                else lon = lonSet;

                                String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                // The rncid and network type are cut to their first value only
                                // when the cell-id list has several entries, not when their own
                                // value does.
                                if (cidSet.contains(";")) {
                                    rnsSet = rnsSet.split(";")[0];
                                }
                                String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                if (cidSet.contains(";")) {
                                    networkTypeSet = networkTypeSet.split(";")[0];
                                }
                                String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                if (lacSet.contains(";")) {
                                    lacSet = lacSet.split(";")[0];
                                }

                                String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                if (pscSet.contains(";")) {
                                    pscSet = pscSet.split(";")[0];
                                }

                                String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                if (dataNetworkSet.contains(";")) {
                                    dataNetworkSet = dataNetworkSet.split(";")[0];
                                }
                                String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                if (ltePciSet.contains(";")) {
                                    ltePciSet = ltePciSet.split(";")[0];
                                }

                                // ExtraData is 17 fields joined by "/" in a fixed order. A field
                                // that itself contains "/" shifts every later field when the
                                // string is split.
                                String extraData = cidVal + '/' + rnsSet + '/' + deviceName + '/' + PLMN + '/' + networkTypeSet + '/' + lacSet + '/' +
                                        pscSet + '/' + ltePciSet + '/' + dataNetworkSet + '/' + mConfig.campaignName + '/' + download + '/' + upload + '/' + httpdownload + '/' + httpupload + '/' + mobilenumber + '/' + lat + '/' + lon;

                                json.put("CampaignId", CampaignId);
                                json.put("Iteration", failedIteration.iteration);
                                json.put("StartTime", failedIteration.starttime);
                                json.put("EndTime", failedIteration.endtime);
                                json.put("Status", failedIteration.status);
                                json.put("RTTAvg", failedIteration.avg);
                                json.put("RTTMin", failedIteration.min);
                                json.put("RTTMax", failedIteration.max);
                                json.put("Sent", failedIteration.sent);
                                json.put("Received", failedIteration.received);
                                json.put("Lost", failedIteration.lost);
                                json.put("ExtraData", extraData);

                                jsonArrayPing.put(i, json);
                            }
                            // The POST is made only when at least one failed iteration exists, so
                            // an empty table causes no request.
                            if (size > 0) {

                                jsonObjMainPing.put("PingTest", jsonArrayPing);
                                String resultVector = jsonObjMainPing.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                String Url = mServer_Url + "/service/testresults";
                                // This is the 10-second variant of the POST helper. The SMS
                                // section uses the plain one.
                                int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                Database.getCampaignStatus(config);
                                // Only HTTP 200 counts as success. Any other code keeps the failed
                                // table for the next attempt.
                                if (serviceAccess == 200) {
                                    // failedtablempty is overwritten by each module, so after the
                                    // task it reflects only the last module that posted.
                                    failedtablempty = true;
                                    db_obj.deleteFailedTable(mContext, "ping_test_failed");

                                } else {
                                    failedtablempty = false;

                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.CALL_TEST)) {// CALL MODULE
                            Database.CallTestResultsFailed pingFailed =
                                    (Database.CallTestResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.CALL_TEST_FAILED);


                            // Unlike the ping section, a null failed-result object is skipped here
                            // without throwing.
                            if (pingFailed != null) {
                                JSONArray jsonArrayCall = new JSONArray();
                                JSONObject jsonObjMainCall = new JSONObject();


                                List<Database.CallTestResultsFailed.CallTestIterationFailed> failedIterations = pingFailed.iterations;
                                int size = 0;
                                if (failedIterations != null)
                                    size = failedIterations.size();
                                for (int i = 0; i < size; ++i) {
                                    JSONObject json = new JSONObject();
                                    Database.CallTestResultsFailed.CallTestIterationFailed failedIteration = failedIterations.get(i);

                                    String cidSet = np.getCidBetween(failedIteration.startTime, failedIteration.endTime);
                                    String cidVal = "";
                                    if (cidSet.contains(";"))
                                        cidVal = cidSet.split(";")[0];
                                    else cidVal = cidSet;


                                    String latSet = np.getLatitude(failedIteration.startTime, failedIteration.endTime);
                                    String lonSet = np.getLongitude(failedIteration.startTime, failedIteration.endTime);

                                    String lat, lon;

                                    if (latSet.contains(";"))
                                        lat = latSet.split(";")[0];
                                    else lat = latSet;

                                    if (lonSet.contains(";"))
                                        lon = lonSet.split(";")[0];
                                    else lon = lonSet;

                                    String rnsSet = np.getRncidBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (cidSet.contains(";")) {
                                        rnsSet = rnsSet.split(";")[0];
                                    }
                                    String networkTypeSet = np.getnetworkTypeBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (cidSet.contains(";")) {
                                        networkTypeSet = networkTypeSet.split(";")[0];
                                    }
                                    String lacSet = np.getLacBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (lacSet.contains(";")) {
                                        lacSet = lacSet.split(";")[0];
                                    }

                                    String pscSet = np.getPscBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (pscSet.contains(";")) {
                                        pscSet = pscSet.split(";")[0];
                                    }

                                    String dataNetworkSet = np.getnetworkDataBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (dataNetworkSet.contains(";")) {
                                        dataNetworkSet = dataNetworkSet.split(";")[0];
                                    }
                                    String ltePciSet = np.getLtePciBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (ltePciSet.contains(";")) {
                                        ltePciSet = ltePciSet.split(";")[0];
                                    }

                                    String extraData = cidVal + '/' + rnsSet + '/' + deviceName + '/' + PLMN + '/' + networkTypeSet + '/' + lacSet + '/' +
                                            pscSet + '/' + ltePciSet + '/' + dataNetworkSet + '/' + mConfig.campaignName + '/' + download + '/' + upload + '/' + httpdownload + '/' + httpupload + '/' + mobilenumber + '/' + lat + '/' + lon;


                                    json.put("CampaignId", CampaignId);
                                    json.put("Iteration", failedIteration.iteration);
                                    json.put("StartTime", failedIteration.startTime);
                                    json.put("EndTime", failedIteration.endTime);
                                    json.put("Duration", failedIteration.duration);
                                    json.put("SetupTime", failedIteration.setupTime);
                                    json.put("Status", failedIteration.status);
                                    json.put("ExtraData", extraData);

                                    jsonArrayCall.put(i, json);
                                }
                                if (size > 0) {

                                    jsonObjMainCall.put("CallTest", jsonArrayCall);
                                    String resultVector = jsonObjMainCall.toString();
                                    String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                    String Url = mServer_Url + "/service/testresults";
                                    int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                    Database.getCampaignStatus(config);
                                    if (serviceAccess == 200) {
                                        failedtablempty = true;
                                        writeToFile("Call Test Deletion " + resultVector + "and whole row 1 ");
                                        db_obj.deleteFailedTable(mContext, "call_test_failed");


                                    } else {
                                        failedtablempty = false;

                                    }
                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.SMS_TEST)) {// SMS MODULE
                            Database.SmsTestResultsFailed pingFailed =
                                    (Database.SmsTestResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.SMS_TEST_FAILED);


                            if (pingFailed != null) {
                                JSONArray jsonArray = new JSONArray();
                                JSONObject jsonObjMain = new JSONObject();


                                List<Database.SmsTestResultsFailed.SmsTestIterationFailed> failedIterations = pingFailed.iterations;
                                int size = 0;
                                if (failedIterations != null)
                                    size = failedIterations.size();
                                for (int i = 0; i < size; ++i) {
                                    JSONObject json = new JSONObject();
                                    Database.SmsTestResultsFailed.SmsTestIterationFailed failedIteration = failedIterations.get(i);
                                    String receivedStatus = "";
                                    // A positive received time means "Success". Otherwise the sent
                                    // status "No network" is passed through, and anything else
                                    // becomes "TimeOut".
                                    if (failedIteration.receivedTime > 0) {
                                        receivedStatus = "Success";
                                    } else {
                                        if (failedIteration.sentStatus.equals("No network")) {
                                            receivedStatus = "No network";
                                        } else {
                                            receivedStatus = "TimeOut";
                                        }

                                    }

                                    String cidSet = np.getCidBetween(failedIteration.startTime, failedIteration.endTime);
                                    String cidVal = "";
                                    if (cidSet.contains(";"))
                                        cidVal = cidSet.split(";")[0];
                                    else cidVal = cidSet;


                                    String latSet = np.getLatitude(failedIteration.startTime, failedIteration.endTime);
                                    String lonSet = np.getLongitude(failedIteration.startTime, failedIteration.endTime);

                                    String lat, lon;

                                    if (latSet.contains(";"))
                                        lat = latSet.split(";")[0];
                                    else lat = latSet;

                                    if (lonSet.contains(";"))
                                        lon = lonSet.split(";")[0];
                                    else lon = lonSet;

                                    String rnsSet = np.getRncidBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (cidSet.contains(";")) {
                                        rnsSet = rnsSet.split(";")[0];
                                    }
                                    String networkTypeSet = np.getnetworkTypeBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (cidSet.contains(";")) {
                                        networkTypeSet = networkTypeSet.split(";")[0];
                                    }
                                    String lacSet = np.getLacBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (lacSet.contains(";")) {
                                        lacSet = lacSet.split(";")[0];
                                    }

                                    String pscSet = np.getPscBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (pscSet.contains(";")) {
                                        pscSet = pscSet.split(";")[0];
                                    }

                                    String dataNetworkSet = np.getnetworkDataBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (dataNetworkSet.contains(";")) {
                                        dataNetworkSet = dataNetworkSet.split(";")[0];
                                    }
                                    String ltePciSet = np.getLtePciBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (ltePciSet.contains(";")) {
                                        ltePciSet = ltePciSet.split(";")[0];
                                    }
                                    String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                            pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                    json.put("CampaignId", CampaignId);
                                    json.put("Iteration", failedIteration.iteration);
                                    json.put("StartTime", failedIteration.startTime);
                                    json.put("EndTime", failedIteration.endTime);
                                    json.put("Duration", failedIteration.duration);
                                    json.put("SentTime", failedIteration.sentTime);
                                    json.put("SentStatus", failedIteration.sentStatus);
                                    json.put("ReceivedTime", failedIteration.receivedTime);
                                    json.put("ReceivedStatus", receivedStatus);
                                    json.put("Status", failedIteration.status);
                                    json.put("ExtraData", extraData);

                                    jsonArray.put(i, json);
                                }
                                if (size > 0) {

                                    jsonObjMain.put("SmsTest", jsonArray);
                                    String resultVector = jsonObjMain.toString();
                                    String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                    String Url = mServer_Url + "/service/testresults";
                                    // SMS results use the plain POST helper rather than the
                                    // 10-second one.
                                    int serviceAccess = HTTPUtils.postUploadToServer(mContext, Url, resultVector);
                                    Database.getCampaignStatus(config);
                                    if (serviceAccess == 200) {
                                        failedtablempty = true;
                                        db_obj.deleteFailedTable(mContext, "sms_test_failed");


                                    } else {
                                        failedtablempty = false;

                                    }
                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.SPEED_TEST)) {// FTP SPEED MODULE

                            // Download and upload FTP failures come from one result object and are
                            // posted as two separate requests. A failed upload POST does not undo
                            // a successful download deletion.
                            Database.SpeedTestResultFailed dlFailed = (Database.SpeedTestResultFailed)
                                    db_obj.getFailedResults(CampaignConfig.FailedTestType.SPEED_TEST_FAILED);
                            if (dlFailed != null) {
                                if (dlFailed.dlResult != null) {

                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();

                                    List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> failedIterations = dlFailed.dlResult.iterations;
                                    int size = 0;
                                    if (failedIterations != null)
                                        size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);

                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);
                                        String ftpConnection = failedIteration.ftpConnectionTime;
                                        // ftpConnectionTime must contain a "/" so that split[1]
                                        // exists. For example "120/340" gives DET "120" and FSA
                                        // "340". A value without "/" throws and ends all remaining
                                        // uploads.
                                        String split[] = ftpConnection.split("/");

                                        json.put("DET", split[0]);
                                        json.put("FSA", split[1]);
                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);
                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("DownloadTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            db_obj.deleteFailedTable(mContext, "download_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }
                                    }
                                }
                                if (dlFailed.ulResult != null) {
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();
                                    Database.SpeedTestResultFailed.FtpResult failedFtp = dlFailed.ulResult;

                                    List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> failedIterations = failedFtp.iterations;
                                    int size = 0;
                                    if (failedIterations != null)
                                        size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);

                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);
                                        String ftpConnection = failedIteration.ftpConnectionTime;
                                        String split[] = ftpConnection.split("/");

                                        json.put("DET", split[0]);
                                        json.put("FSA", split[1]);
                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);
                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("UploadTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            db_obj.deleteFailedTable(mContext, "upload_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }
                                    }
                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {// HTTP SPEED module
                            Database.HttpSpeedTestResultFailed dlFailed = (Database.HttpSpeedTestResultFailed)
                                    db_obj.getFailedResults(CampaignConfig.FailedTestType.HTTPSPEED_TEST_FAILED);
                            if (dlFailed != null) {
                                if (dlFailed.dlResult != null) {

                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();
                                    Database.HttpSpeedTestResultFailed.HttpResult failedFtp = dlFailed.dlResult;

                                    List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> failedIterations = failedFtp.iterations;
                                    // The iterations list is not null-checked here. A null list
                                    // throws and skips the remaining modules.
                                    int size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);


                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);

                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);
                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("HttpDownloadTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            // This deletes the table named
                                            // httpupload_result_failed after the HTTP download
                                            // POST succeeds.
                                            db_obj.deleteFailedTable(mContext, "httpupload_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }
                                    }
                                }
                                if (dlFailed.ulResult != null) {
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();
                                    Database.HttpSpeedTestResultFailed.HttpResult failedFtp = dlFailed.ulResult;

                                    List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> failedIterations = failedFtp.iterations;
                                    int size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);


                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);

                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);
                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("HttpUploadTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            // The same table is deleted after the HTTP upload POST
                                            // succeeds.
                                            db_obj.deleteFailedTable(mContext, "httpupload_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }
                                    }
                                }
                            }

                        }

                        if (conf.hasTest(CampaignConfig.TestType.STREAM_TEST)) {// STREAM MODULE
                            Database.StreamTestResultFailed slFailed = (Database.StreamTestResultFailed)
                                    db_obj.getFailedResults(CampaignConfig.FailedTestType.STREAM_TEST_FAILED);
                            if (slFailed != null) {
                                if (slFailed.streamResult != null) {

                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();
                                    Database.StreamTestResultFailed.StreamResultFailed failedFtp = slFailed.streamResult;

                                    List<Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed> failedIterations = failedFtp.iterations;
                                    // As in the HTTP section, a null iteration list throws here.
                                    int size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (cidSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);

                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);

                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);

                                        // The stream timing and per-resolution counters are copied
                                        // unchanged from the failed iteration.
                                        json.put("InitializedTime", failedIteration.launchtime);
                                        json.put("LoadedTime", failedIteration.loadtime);
                                        json.put("LagsTime", failedIteration.lagtime);

                                        json.put("LagCounts", failedIteration.stallevent);
                                        json.put("PerformanceRating", failedIteration.perfomanceRatingString);
                                        json.put("SmallResolutionCount", failedIteration.res240);
                                        json.put("MediumResolutionCount", failedIteration.res360);
                                        json.put("LargeResolutionCount", failedIteration.res480);
                                        json.put("Hd720ResolutionCount", failedIteration.res720);
                                        json.put("Hd1080ResolutionCount", failedIteration.res1080);
                                        json.put("HighResolutionCount", failedIteration.resHigh);

                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("StreamTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            db_obj.deleteFailedTable(mContext, "streamtest_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }

                                    }
                                }


                            }

                        }
                        if (conf.hasTest(CampaignConfig.TestType.WEB_TEST)) {// HTTPWEB MODULE

                            // The result is dereferenced without a null check below.
                            Database.HttpWebResultsFailed webFailed =
                                    (Database.HttpWebResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.WEB_TEST_FAILED);

                            JSONArray jsonArrayWebs = new JSONArray();
                            JSONObject jsonObjMainWeb = new JSONObject();


                            List<Database.HttpWebResultsFailed.HttpWebTestFailedIteration> failedIterations = webFailed.totalIterations;
                            int size = 0;
                            if (failedIterations != null)
                                size = failedIterations.size();
                            for (int i = 0; i < size; ++i) {
                                Database.HttpWebResultsFailed.HttpWebTestFailedIteration failedIteration = failedIterations.get(i);
                                JSONObject json = new JSONObject();

                                String cidSet = np.getCidBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                String cidVal = "";
                                if (cidSet.contains(";"))
                                    cidVal = cidSet.split(";")[0];
                                else cidVal = cidSet;


                                String latSet = np.getLatitude(failedIteration.getStarttime(), failedIteration.getEndtime());
                                String lonSet = np.getLongitude(failedIteration.getStarttime(), failedIteration.getEndtime());

                                String lat, lon;

                                if (latSet.contains(";"))
                                    lat = latSet.split(";")[0];
                                else lat = latSet;

                                if (lonSet.contains(";"))
                                    lon = lonSet.split(";")[0];
                                else lon = lonSet;

                                String rnsSet = np.getRncidBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                // Here each value is trimmed by its own ";" check, unlike the
                                // other sections, which key off the cell-id list.
                                if (rnsSet.contains(";")) {
                                    rnsSet = rnsSet.split(";")[0];
                                }
                                String networkTypeSet = np.getnetworkTypeBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (networkTypeSet.contains(";")) {
                                    networkTypeSet = networkTypeSet.split(";")[0];
                                }
                                String lacSet = np.getLacBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (lacSet.contains(";")) {
                                    lacSet = lacSet.split(";")[0];
                                }

                                String pscSet = np.getPscBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (pscSet.contains(";")) {
                                    pscSet = pscSet.split(";")[0];
                                }

                                String dataNetworkSet = np.getnetworkDataBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (dataNetworkSet.contains(";")) {
                                    dataNetworkSet = dataNetworkSet.split(";")[0];
                                }
                                String ltePciSet = np.getLtePciBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (ltePciSet.contains(";")) {
                                    ltePciSet = ltePciSet.split(";")[0];
                                }

                                // The web and iperf sections take campaignName from conf, the
                                // stored config, rather than mConfig.
                                String extraData = cidVal + '/' + rnsSet + '/' + deviceName + '/' + PLMN + '/' + networkTypeSet + '/' + lacSet + '/' +
                                        pscSet + '/' + ltePciSet + '/' + dataNetworkSet + '/' + conf.campaignName + '/' + download + '/' + upload + '/' + httpdownload + '/' + httpupload + '/' + mobilenumber + '/' + lat + '/' + lon;

                                json.put("CampaignId", CampaignId);
                                json.put("Iteration", failedIteration.getIteration());
                                json.put("StartTime", failedIteration.getStarttime());
                                json.put("EndTime", failedIteration.getEndtime());
                                json.put("Status", failedIteration.getStatus());

                                json.put("TotalData", failedIteration.getData());

                                json.put("ResponseTime", failedIteration.getResponseTime());
                                json.put("VisibleTime", failedIteration.getVisibleTime());
                                json.put("PageLoadingTime", failedIteration.getPageLoadingTime());
                                json.put("TotalLoadingTime", failedIteration.getTotalPageLoading());

                                json.put("ExtraData", extraData);

                                jsonArrayWebs.put(i, json);
                            }
                            if (size > 0) {

                                jsonObjMainWeb.put("HttpWebTest", jsonArrayWebs);
                                String resultVector = jsonObjMainWeb.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                String Url = mServer_Url + "/service/testresults";
                                int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                if (serviceAccess == 200) {
                                    failedtablempty = true;
                                    db_obj.deleteFailedTable(mContext, "HttpWebDetailsFailed");

                                } else {
                                    failedtablempty = false;

                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.IPERF_TEST)) {// iperf MODULE
                            IperfResultsFailed ptFailed =
                                    (IperfResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED);

                            JSONObject jsonObjMainWeb = new JSONObject();
                            JSONArray downloadJsonArrayWebs = new JSONArray();
                            JSONArray uploadJsonArrayWebs = new JSONArray();

                            List<IperfResultsFailed.IperfDetails> failedIterations = ptFailed.iperfDetailsList;
                            int size = 0;
                            if (failedIterations != null)
                                size = failedIterations.size();
                            for (int i = 0; i < size; ++i) {
                                IperfResultsFailed.IperfDetails failedIteration = failedIterations.get(i);
                                JSONObject json = new JSONObject();

                                String cidSet = np.getCidBetween(failedIteration.startTime, failedIteration.endTime);
                                String cidVal = "";
                                if (cidSet.contains(";"))
                                    cidVal = cidSet.split(";")[0];
                                else cidVal = cidSet;


                                String latSet = np.getLatitude(failedIteration.startTime,failedIteration.endTime);
                                String lonSet = np.getLongitude(failedIteration.startTime,failedIteration.endTime);

                                String lat, lon;

                                if (latSet.contains(";"))
                                    lat = latSet.split(";")[0];
                                else lat = latSet;

                                if (lonSet.contains(";"))
                                    lon = lonSet.split(";")[0];
                                else lon = lonSet;
                                uk.co.talridor.rantcell.freeapppro.common.Log.e("doInBackground: $iperfDetails" );
                                String rnsSet = np.getRncidBetween(failedIteration.startTime, failedIteration.endTime);
                                if (cidSet.contains(";")) {
                                    rnsSet = rnsSet.split(";")[0];
                                }
                                String networkTypeSet = np.getnetworkTypeBetween(failedIteration.startTime, failedIteration.endTime);
                                if (cidSet.contains(";")) {
                                    networkTypeSet = networkTypeSet.split(";")[0];
                                }
                                String lacSet = np.getLacBetween(failedIteration.startTime, failedIteration.endTime);
                                if (lacSet.contains(";")) {
                                    lacSet = lacSet.split(";")[0];
                                }

                                String pscSet = np.getPscBetween(failedIteration.startTime,failedIteration.endTime);
                                if (pscSet.contains(";")) {
                                    pscSet = pscSet.split(";")[0];
                                }

                                String dataNetworkSet = np.getnetworkDataBetween(failedIteration.startTime, failedIteration.endTime);
                                if (dataNetworkSet.contains(";")) {
                                    dataNetworkSet = dataNetworkSet.split(";")[0];
                                }
                                String ltePciSet = np.getLtePciBetween(failedIteration.startTime, failedIteration.endTime);
                                if (ltePciSet.contains(";")) {
                                    ltePciSet = ltePciSet.split(";")[0];
                                }

                                // The iperf ExtraData uses conf.phoneNumber where the other
                                // sections use mobilenumber.
                                String extraData = cidVal + '/' + rnsSet + '/' + deviceName + '/' + PLMN + '/' + networkTypeSet + '/' + lacSet + '/' +
                                        pscSet + '/' + ltePciSet + '/' + dataNetworkSet + '/' + conf.campaignName + '/' + download + '/' + upload + '/' + httpdownload + '/' + httpupload + '/' + conf.phoneNumber + '/' + lat + '/' + lon;

                                json.put("CampaignId", CampaignId);
                                json.put("Iteration", failedIteration.iteration);
                                json.put("StartTime", failedIteration.startTime);
                                json.put("EndTime", failedIteration.endTime);
                                json.put("Status", failedIteration.status);

                                String bitRate= failedIteration.bitRate;
                                String bitratenew = UtilsFunction.getbitrateUnitconversionforIperf(bitRate);
                                json.put("BitRate", bitratenew);

                                String transferdata= failedIteration.transferData;
                                // Transfer data and peak bit rate both go through the
                                // transfer-data unit helper. Only BitRate uses the bit-rate
                                // helper.
                                String transferdatanew = UtilsFunction.getTDunitconversionforIperf(transferdata);
                                json.put("TransferData", transferdatanew);

                                String peakbitrate= failedIteration.iperfDetailspeakbitRate;
                                String peakbitratenew = UtilsFunction.getTDunitconversionforIperf(peakbitrate);
                                json.put("PeakBitrate", peakbitratenew);
                                json.put("Jitter", failedIteration.jitter);
                                json.put("LossDatagram", failedIteration.lossDatagram);

                                json.put("IsUDP", failedIteration.isUDP);

                                json.put("ExtraData", extraData);


                                // Each iteration goes to exactly one array, chosen by its
                                // direction. Here put appends, so indexes do not follow i.
                                if (failedIteration.isDownload) {
                                    downloadJsonArrayWebs.put(json);
                                } else {
                                    uploadJsonArrayWebs.put(json);
                                }
                            }

                            if (downloadJsonArrayWebs.length() > 0) {
                                jsonObjMainWeb.put("IperfDownloadTest", downloadJsonArrayWebs);
                            }

                            if (uploadJsonArrayWebs.length() > 0) {
                                jsonObjMainWeb.put("IperfUploadTest", uploadJsonArrayWebs);
                            }

                            // The POST is made only when at least one direction has rows. A single
                            // 200 then deletes both the download and the upload tables.
                            if (jsonObjMainWeb.length() > 0) {
                                String resultVector = jsonObjMainWeb.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                String Url = mServer_Url + "/service/testresults";
                                int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);

                                if (serviceAccess == 200) {
                                    failedtablempty = true;
                                    db_obj.deleteFailedTable(mContext, "Iperf_Download_Result_Failed");
                                    db_obj.deleteFailedTable(mContext, "Iperf_Upload_Result_Failed");

                                } else {
                                    failedtablempty = false;

                                }
                            }
                        }
                    } catch (Throwable e) {
                        // any failure ends the upload; the config cursor is still closed below
                    }

                } catch (Throwable e) {
                    // any failure ends the upload; the config cursor is still closed below
                }

                // The cursor is closed on both the success path and the Throwable path, because
                // both catch blocks fall through to here.
                if (config != null)
                    config.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Without mDb no status is written and the wait thread is not started.
            if (mDb != null) {
                SharedPreferences mainPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor prefEditor = mainPref.edit();
                // The running flag is cleared and applied first. The editor is applied a second
                // time after the SSV flag may have been cleared.
                prefEditor.putBoolean("testRunningStatusnew", false);
                prefEditor.apply();
                if (mainPref.getBoolean("isSsvEnabled", false)) {
                    prefEditor.putBoolean("isSsvEnabled", false);
                }
                prefEditor.apply();

                // The campaign is recorded as ABORTED only when mErrId is campaign_aborted. Every
                // other id records COMPLETED.
                mDb.setCampaignStatus((mErrId == R.string.campaign_aborted) ?
                        Database.TestStatus.ABORTED : Database.TestStatus.COMPLETED);

                // The abort toast is shown only when the preference allows it.
                if (mErrId == R.string.campaign_aborted &&
                        PreferenceManager.getDefaultSharedPreferences(mContext).
                                getBoolean("showServerAbortToast", false)) {
                    showToast(mContext.getString(R.string.abort_test_received));
                }

                // The wait thread starts only after the final status has been written.
                mWaiter = new waitThread();
                mWaiter.start();
            }
        }
    }

    /**
     * Holds the database name and error id for the closing steps, storing them in the outer
     * Campaign.
     */
    class FinalTask extends AsyncTask<Void, Integer, Void>{

        /**
         * These values are written into the outer instance, where FinalTaskWithoutServiceMode
         * later reads them. A later FinalTask overwrites them.
         */
        public FinalTask(String dbName, int errId) {
            mDbName = dbName;
            mErrId = errId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }

}
