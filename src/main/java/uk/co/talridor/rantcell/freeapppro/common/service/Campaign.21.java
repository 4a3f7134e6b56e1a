package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.ContentValues;
import android.content.Context;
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
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * A campaign runs on its own handler thread and also receives location updates. FinalTask below
 * re-sends rows that sit in the "failed" tables, and deletes a table only after the server accepts
 * it.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
    public final CampaignConfig mConfig;
    public final Context mContext;

    public final  NetworkMonitor mNetworkMonitor;
    public Database mDb;
    private String mDbName;
    private boolean mUploadPref;

    /**
     * Static, so one value is shared by every Campaign instance.
     */
    public static String status;

    public String download, upload, httpdownload, httpupload, mobilenumber;
    double latitude, longitude;
    /**
     * Static flag shared across instances. It is set just before the campaign events post starts
     * and cleared if that step throws.
     */
    static boolean waitingForReply = false;
    private boolean canSendData;
    private boolean  failedtablempty;

    /**
     * Background pass that re-uploads failed results, one table group after another, in this
     * order: campaign event rows, stream or plain campaign events, ping, call, SMS, FTP speed,
     * HTTP speed, stream, web and iperf. Each group is skipped when the campaign config does not
     * include that test. The single catch at the end means the first exception ends the whole
     * pass, so later groups wait for the next run.
     */
    class FinalTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Upload to server if necessary

            writeToFile("Upload from final task");

            // Nothing is uploaded unless the user has enabled uploads and sending is currently
            // allowed. This check runs before any database or cursor is opened, so an early return
            // leaves nothing to close.
            if (!mUploadPref || !canSendData) {
                return null;
            }

            Database db = null;
            Cursor configCursor = null;

            try {
                // Opens its own handle by name for the duration of this task. The config cursor
                // read from it is closed in the finally block.
                db = Database.openDatabase(mContext, mDbName);

                // Looks up the radio parameters (cell id, LAC, PSC and the rest) recorded between
                // an iteration's start and end time, for the ExtraData strings built below.
                Database.NetParams params = new Database.NetParams(db);
                configCursor = db.getConfigCursor();
                // The test set comes from the stored config read through the cursor. The
                // instance's mConfig is still used for the campaign name and for the iperf check
                // in the campaign events loop.
                final CampaignConfig config = Database.getCampaignConfig(configCursor);

                String networkName = mNetworkMonitor.getOpName();
                // An empty operator name becomes "UNKNOWN", so networkType never ends in a bare
                // underscore. A null name is not handled here; it would throw and end the pass.
                if (networkName.equals("")) {
                    networkName = "UNKNOWN";
                }
                String mcc = mNetworkMonitor.getMcc();
                // MCC and MNC may be null when no operator is registered. They are replaced so the
                // concatenation below never produces "null".
                if (mcc == null) {
                    mcc = "UNKNOWN";
                }
                String mnc = mNetworkMonitor.getMnc();
                if (mnc == null) {
                    mnc = "UNKNOWN";
                }

                // Upload campaignEvents table to database

                // get preferences
                String userEmail = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);

                // Read table and create json data.
                String id = getDeviceId();
                // An empty device id falls back to a stored preference, so campaignId never starts
                // with "/".
                if(id.isEmpty()){
                    id = ApplicationSettings.getPref("null","empty");
                }
                // Example: id "abc" and a campaign date "D" give "abc/D". Every record in every
                // payload below carries this value.
                String campaignId = id + "/" + Database.getCampaignDate(configCursor);
                // Example: MCC "234", MNC "10" and name "Op" give "23410_Op".
                String networkType = mcc + mnc + "_" + networkName;
                String countryName = PreferenceManager
                        .getDefaultSharedPreferences(mContext)
                        .getString("ISP_COUNTRY", "unknown");
                final String device = getDeviceName();

                JSONObject jsonData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONArray jsonArray2 = new JSONArray();
                JSONArray jsonArray3 = new JSONArray();

                // At most 1500 rows are sent per pass. With 2000 failed rows, 1500 are sent now
                // and the remainder wait for a later run.
                int uploadInterval = 1500;
                int uploadCount;
                // Reads through the instance's mDb, not the db handle opened above.
                List<ContentValues> failedRows = Database.getAllCampaignEventsFailedRow(mDb);
                // A null list counts as zero rows, so the loop does not run and nothing is posted.
                int failedtesttable1contentvalue = failedRows != null ? failedRows.size() : 0;
                if(failedtesttable1contentvalue>uploadInterval){
                    uploadCount = 1500;
                }else {
                    uploadCount = failedtesttable1contentvalue;
                }

                for (int i = 0; i < uploadCount; i++) {
                    ContentValues content = failedRows.get(i);
                    // Row 0 is fetched on every iteration only so its "flag" can be read at the
                    // end of the loop. That read throws if row 0 has no flag.
                    ContentValues contentMessageType = failedRows.get(0);

                    JSONObject ceEvent = new JSONObject();
                    JSONObject fetchdata = new JSONObject();


                    ceEvent.put("CampaignId", campaignId);
                    // getAsLong(...).longValue() requires the row to contain "timestamp" and
                    // "iteration". A missing value throws and ends the whole pass.
                    ceEvent.put("TimeStamp", content.getAsLong("timestamp").longValue());
                    ceEvent.put("GENERATION", content.getAsString("GENERATION"));
                    ceEvent.put("DATA", content.getAsString("DATA"));
                    ceEvent.put("OPERATOR", content.getAsString("OPERATOR"));
                    ceEvent.put("OPERATORNAME", content.getAsString("OPERATORNAME"));
                    ceEvent.put("CID", content.getAsString("CID"));
                    ceEvent.put("RNCID", content.getAsString("RNCID"));
                    ceEvent.put("LAC", content.getAsString("LAC"));
                    ceEvent.put("RSSI", content.getAsString("RSSI"));
                    ceEvent.put("PSC", content.getAsString("PSC"));
                    ceEvent.put("ECNO", content.getAsString("ECNO"));
                    ceEvent.put("lteRSRP", content.getAsString("lteRSRP"));
                    ceEvent.put("lteRSRQ", content.getAsString("lteRSRQ"));
                    ceEvent.put("ltePCI", content.getAsString("ltePCI"));
                    // The JSON key is "lteSNR", but the value comes from the "SNR" column.
                    ceEvent.put("lteSNR", content.getAsString("SNR"));
                    ceEvent.put("lteCQI", content.getAsString("lteCQI"));
                    ceEvent.put("LONGITUDE", content.getAsString("LONGITUDE"));
                    ceEvent.put("LATITUDE", content.getAsString("LATITUDE"));
                    ceEvent.put("Iteration", content.getAsLong("iteration").longValue());
                    String testtypeofspeedtest;
                    // The result is discarded. The call still throws if the row has no "flag".
                    content.getAsLong("flag").longValue();
                    testtypeofspeedtest = content.getAsString("testtype");
                    ceEvent.put("TestType", testtypeofspeedtest);
                    ceEvent.put("UserEmail", userEmail);
                    ceEvent.put("nrCsiRsrp", content.getAsString("nrCsiRsrp"));
                    ceEvent.put("nrCsiRsrq", content.getAsString("nrCsiRsrq"));
                    ceEvent.put("nrCsiSinr", content.getAsString("nrCsiSinr"));
                    ceEvent.put("nrSsRsrp", content.getAsString("nrSsRsrp"));
                    ceEvent.put("nrSsRsrq", content.getAsString("nrSsRsrq"));
                    ceEvent.put("nrSsSinr", content.getAsString("nrSsSinr"));
                    ceEvent.put("nrPci", content.getAsString("nrPCI"));
                    ceEvent.put("nrArfcn", content.getAsString("nrArfcn"));
                    ceEvent.put("nrCi", content.getAsString("nrCi"));

                    ceEvent.put("lteEArfcn", content.getAsString("lteEarfcn"));
                    ceEvent.put("uArfcn", content.getAsString("utmsArfcn"));
                    ceEvent.put("bcchArfcn", content.getAsString("gsmArfcn"));
                    ceEvent.put("bsic", content.getAsString("BSIC"));
                    // The Wi-Fi SSID is read from the combined "SSID___BSSID" column.
                    ceEvent.put("wifiSSID", content.getAsString("SSID___BSSID"));
                    ceEvent.put("wifiFrequency", content.getAsString("Wifi_Frequency"));
                    ceEvent.put("wifiRssi", content.getAsString("Wifi_Rssi"));
                    ceEvent.put("wifiLinkSpeed", content.getAsString("Wifi_Link_Speed"));

                    ceEvent.put("CallType", content.getAsString("CallType"));
                    ceEvent.put("GpsSpeed", content.getAsString("GpsSpeed"));
                    ceEvent.put("GpsAltitude", content.getAsString("GpsAltitude"));

                    // fetchdata holds the service-mode record for the same row. It reuses the same
                    // CampaignId and TimeStamp so the two records can be matched.
                    fetchdata.put("CampaignId", campaignId);
                    fetchdata.put("TimeStamp", content.getAsLong("timestamp").longValue());

                    fetchdata.put("SINR", content.getAsString("SINR"));
                    fetchdata.put("BAND", content.getAsString("BAND"));
                    fetchdata.put("DLUL", content.getAsString("DLUL"));
                    fetchdata.put("BW", content.getAsString("BW"));
                    fetchdata.put("Tx_Pwr", content.getAsString("Tx_Pwr"));
                    fetchdata.put("uarfcn", content.getAsString("uarfcn"));
                    fetchdata.put("ECIo", content.getAsString("ECIo"));
                    fetchdata.put("RSCP_CPICH", content.getAsString("RSCP_CPICH"));

                    fetchdata.put("BCCH_arfcn", content.getAsString("BCCHarfcn"));
                    fetchdata.put("TCH_Rx_Lvl", content.getAsString("TCHRxLvl"));
                    fetchdata.put("Rx_Q", content.getAsString("RxQ"));
                    fetchdata.put("TX_PWR_Lvl", content.getAsString("TX_PWR_Lvl"));



                    // putting Iteration count

                    long iterationcount = content.getAsLong("iteration");
                    String testtype = content.getAsString("testtype");

                    fetchdata.put("Iteration", iterationcount);

                    String VC = content.getAsString("VC");
                    fetchdata.put("TestType", testtype);
                    // testtype must be non-null here. The VC value is sent only for call tests;
                    // every other test type sends "UNKNOWN".
                    if (testtype.equals("CallTest")){
                        fetchdata.put("VC", VC);
                    }else {
                        fetchdata.put("VC", "UNKNOWN");
                    }

                    fetchdata.put("RXSE", content.getAsString("RXSE"));
                    fetchdata.put("TXSE", content.getAsString("TXSE"));
                    fetchdata.put("RB", content.getAsString("RB"));
                    fetchdata.put("MAXRB", content.getAsString("MAXRB"));
                    fetchdata.put("RAC", content.getAsString("RAC"));
                    fetchdata.put("RRC", content.getAsString("RRC"));
                    fetchdata.put("RegistrationStatus", content.getAsString("REGSTATUS"));
                    fetchdata.put("RAT", content.getAsString("RAT"));
                    fetchdata.put("RxLvl", content.getAsString("RxLvl"));
                    fetchdata.put("NOM", content.getAsString("NOM"));
                    fetchdata.put("TimingAdvance", content.getAsString("TIMINGADV"));
                    fetchdata.put("FreqHoppingStatus", content.getAsString("FreqHopStatus"));
                    fetchdata.put("RSSI/TX", content.getAsString("RSSITX"));
                    fetchdata.put("SIB19", content.getAsString("SIB"));
                    fetchdata.put("MIMO MODE/MIMO RI", content.getAsString("MIMORI"));
                    fetchdata.put("Serving Cell ID", content.getAsString("SCID"));
                    fetchdata.put("Ant RSRP DIFF", content.getAsString("RSRPDIFF"));
                    fetchdata.put("Scell RSRP DIFF", content.getAsString("SCELLRSRPDIFF"));
                    fetchdata.put("CA", content.getAsString("CA"));
                    fetchdata.put("SC_NUM", content.getAsString("SCNUM"));
                    fetchdata.put("S1_BAND", content.getAsString("S1_BAND"));
                    // The S1, S2 and S3 "BW" keys are all read from the "_PW" columns.
                    fetchdata.put("S1_BW", content.getAsString("S1_PW"));
                    fetchdata.put("S1_DL", content.getAsString("S1_DL"));
                    fetchdata.put("S1_PCI", content.getAsString("S1_PCI"));
                    fetchdata.put("S1_TM", content.getAsString("S1_TM"));
                    fetchdata.put("S1_RSRP", content.getAsString("S1_RSRP"));
                    fetchdata.put("S1_RSRQ", content.getAsString("S1_RSRQ"));
                    fetchdata.put("S1_SINR", content.getAsString("S1_SINR"));
                    fetchdata.put("S2_BAND", content.getAsString("S2_BAND"));
                    fetchdata.put("S2_BW", content.getAsString("S2_PW"));
                    fetchdata.put("S2_DL", content.getAsString("S2_DL"));
                    fetchdata.put("S2_PCI", content.getAsString("S2_PCI"));
                    fetchdata.put("S2_TM", content.getAsString("S2_TM"));
                    fetchdata.put("S2_RSRP", content.getAsString("S2_RSRP"));
                    fetchdata.put("S2_RSRQ", content.getAsString("S2_RSRQ"));
                    fetchdata.put("S2_SINR", content.getAsString("S2_SINR"));
                    fetchdata.put("S3_BAND", content.getAsString("S3_BAND"));
                    fetchdata.put("S3_BW", content.getAsString("S3_PW"));
                    fetchdata.put("S3_DL", content.getAsString("S3_DL"));
                    fetchdata.put("S3_PCI", content.getAsString("S3_PCI"));
                    fetchdata.put("S3_TM", content.getAsString("S3_TM"));
                    fetchdata.put("S3_RSRP", content.getAsString("S3_RSRP"));
                    fetchdata.put("S3_RSRQ", content.getAsString("S3_RSRQ"));
                    fetchdata.put("S3_SINR", content.getAsString("S3_SINR"));
                    fetchdata.put("UserEmail", userEmail);

                    fetchdata.put("root_NrENDC", content.getAsString("root_NrENDC"));
                    fetchdata.put("root_NrscgFailureCause", content.getAsString("root_NrscgFailureCause"));
                    fetchdata.put("root_NrMSTC", content.getAsString("root_NrMSTC"));
                    fetchdata.put("root_NrBand", content.getAsString("root_NrBand"));
                    fetchdata.put("root_NrARFCN", content.getAsString("root_NrARFCN"));
                    fetchdata.put("root_NrPCI", content.getAsString("root_NrPCI"));
                    fetchdata.put("root_NrCHBW", content.getAsString("root_NrCHBW"));
                    fetchdata.put("root_NrBWP", content.getAsString("root_NrBWP"));
                    fetchdata.put("root_NrSRB", content.getAsString("root_NrSRB"));
                    fetchdata.put("root_NrSsb_Index", content.getAsString("root_NrSsb_Index"));
                    fetchdata.put("root_NrSsb_Rsrp", content.getAsString("root_NrSsb_Rsrp"));
                    fetchdata.put("root_NrSCS", content.getAsString("root_NrSCS"));
                    fetchdata.put("root_NrRSRP", content.getAsString("root_NrRSRP"));
                    fetchdata.put("root_NrRSRQ", content.getAsString("root_NrRSRQ"));
                    fetchdata.put("root_NrRSSI", content.getAsString("root_NrRSSI"));
                    fetchdata.put("root_NrAvg_RSRP", content.getAsString("root_NrAvg_RSRP"));
                    fetchdata.put("root_NrAvg_RSRQ", content.getAsString("root_NrAvg_RSRQ"));
                    fetchdata.put("root_NrAnt_RSRP_Diff", content.getAsString("root_NrAnt_RSRP_Diff"));
                    fetchdata.put("root_NrSinr", content.getAsString("root_NrSinr"));
                    fetchdata.put("root_NrRi", content.getAsString("root_NrRi"));
                    fetchdata.put("root_NrCqi", content.getAsString("root_NrCqi"));
                    fetchdata.put("root_NrAct_Ant", content.getAsString("root_NrAct_Ant"));
                    fetchdata.put("root_NrTx_Pwr", content.getAsString("root_NrTx_Pwr"));
                    fetchdata.put("root_NrEndc_Total_Tx_Pwr", content.getAsString("root_NrEndc_Total_Tx_Pwr"));
                    fetchdata.put("root_NrTotal_Download", content.getAsString("root_NrTotal_Download"));
                    fetchdata.put("root_NrTotal_Upload", content.getAsString("root_NrTotal_Upload"));
                    fetchdata.put("root_NrDownload", content.getAsString("root_NrDownload"));
                    fetchdata.put("root_NrLTE_Download", content.getAsString("root_NrLTE_Download"));
                    fetchdata.put("root_NrUpload", content.getAsString("root_NrUpload"));
                    fetchdata.put("root_NrLTE_Upload", content.getAsString("root_NrLTE_Upload"));
                    fetchdata.put("root_NrMCS_Dl_Ul", content.getAsString("root_NrMCS_Dl_Ul"));
                    fetchdata.put("root_NrNum_Layer", content.getAsString("root_NrNum_Layer"));
                    fetchdata.put("root_NrDl_Bler", content.getAsString("root_NrDl_Bler"));
                    fetchdata.put("root_NrPdsch_Sinr", content.getAsString("root_NrPdsch_Sinr"));
                    fetchdata.put("root_NrDrb_Type", content.getAsString("root_NrDrb_Type"));
                    fetchdata.put("root_BestSsbIndexNr", content.getAsString("root_NrBestSsbIndex"));
                    fetchdata.put("root_BestRsrpNRr", content.getAsString("root_NrBestRsrp"));
                    fetchdata.put("root_DlMcs1", content.getAsString("root_DlMcs1"));
                    fetchdata.put("root_DlMcs2", content.getAsString("root_DlMcs2"));
                    fetchdata.put("root_UlMcs1", content.getAsString("root_UlMcs1"));
                    fetchdata.put("root_PCellTM", content.getAsString("root_PCell_TM"));

                    contentMessageType.getAsInteger("flag").intValue();

                    // Writing at index i keeps event order equal to row order. Because i runs from
                    // 0 without gaps, the array stays dense.
                    jsonArray.put(i, ceEvent);
                    // Unboxing throws if the column is null. Only rows with service mode enabled
                    // add a ServiceModeLogs entry, so that array can be shorter than
                    // NetworkCampaignEvents.
                    boolean iscampintoAfter = content.getAsBoolean("isServiceModeEnabled");
                    if(iscampintoAfter){
                        jsonArray2.put(fetchdata);
                    }
                    // Neighbour cell entries for this row are appended to jsonArray3, tagged with
                    // the same campaignId.
                    addedNeighbourCellInfoToArrayList(jsonArray3,content,campaignId);

                    Log.d("indoor4", "doInBackground: "+jsonArray);
                }


                // The payload is built only when at least one row was read.
                if (uploadCount > 0) {
                    jsonData.put("NetworkCampaignEvents", jsonArray);
                    jsonData.put("ServiceModeLogs", jsonArray2);
                    jsonData.put("NeighbourCellInfo", jsonArray3);

                    String ce_data = jsonData.toString();
                    final String url = ApplicationSettings.getPref("url_address", null);  // Endpoint Address
                    try {
                        // The flag is raised before the posting step, and lowered only if that
                        // step throws.
                        waitingForReply = true;
                        writeToFile("CE table posting initiated in FinalTask function!");

                        mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);

                    } catch (Exception ex) {

                        waitingForReply = false;
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", ex);

                        writeToFile("Got exception for campaign events post and exception is" + ex);

                    }
                }

                // Upload stream campaign events, otherwise the plain campaign events
                if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                    JSONArray jsonArray5 = new JSONArray();
                    JSONObject jsonData5 = new JSONObject();
                    List<ContentValues> streamEvents = Database.getAllStreamCampaignEventsFailed(db);
                    int failedtesttable5contentvalue = streamEvents != null ? streamEvents.size() : 0;
                    if(failedtesttable5contentvalue>uploadInterval){
                        uploadCount = 1500;
                    }else {
                        uploadCount = failedtesttable5contentvalue;
                    }

                    for (int i = 0; i < uploadCount; i++) {
                        ContentValues content = streamEvents.get(i);
                        ContentValues contentMessageType = streamEvents.get(0);

                        JSONObject streamEvent = new JSONObject();

                        streamEvent.put("CampaignId", campaignId);
                        streamEvent.put("TimeStamp", content.getAsLong("timestamp").longValue());
                        streamEvent.put("DlByteRate", content.getAsString("dlbyterate"));
                        streamEvent.put("Coordinate", content.getAsString("coordinate"));
                        streamEvent.put("Status", content.getAsString("streamteststatus"));
                        streamEvent.put("Iteration", content.getAsLong("iteration").longValue());
                        streamEvent.put("Resolution", content.getAsString("videoresolution"));
                        streamEvent.put("UserEmail", userEmail);
                        // Both flag reads are discarded, but each throws if its row lacks "flag".
                        content.getAsInteger("flag").intValue();
                        contentMessageType.getAsInteger("flag").intValue();
                        jsonArray5.put(i, streamEvent);
                    }
                    if (uploadCount > 0) {
                        jsonData5.put("StreamCampaignEvents", jsonArray5);
                        String stream_ce_data = jsonData5.toString();
                        final String url = ApplicationSettings.getPref("url_address", null);  // Endpoint Address
                        try {
                            writeToFile("CE table posting initiated in Final task (only ce) function!");
                        } catch (Exception ex) {
                            uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", ex);
                            writeToFile("Got exception for campaign events post and exception is" + ex);
                        }
                    }
                }else {
                    JSONArray jsonArray5 = new JSONArray();
                    JSONObject jsonData5 = new JSONObject();
                    List<ContentValues> campaignEvents = db.getAllCampaignEventsFailed(db);
                    int failedtesttable5contentvalue = campaignEvents != null ? campaignEvents.size() : 0;
                    if(failedtesttable5contentvalue>uploadInterval){
                        uploadCount = 1500;
                    }else {
                        uploadCount = failedtesttable5contentvalue;
                    }



                    for (int i = 0; i < uploadCount; i++) {
                        ContentValues content = campaignEvents.get(i);
                        ContentValues contentMessageType = campaignEvents.get(0);

                        JSONObject ceEvent = new JSONObject();

                        ceEvent.put("CampaignId", campaignId);
                        ceEvent.put("TimeStamp", content.getAsLong("timestamp").longValue());
                        // "Param", "Value" and "Coordinate" are filled from the "value",
                        // "coordinate" and "param" columns respectively.
                        ceEvent.put("Param", content.getAsString("value"));
                        ceEvent.put("Value", content.getAsString("coordinate"));
                        ceEvent.put("Coordinate", content.getAsString("param"));
                        // Iperf fields are added only when the instance config includes an iperf
                        // test. The bitrate passes through the same unit conversion used for the
                        // iperf table upload.
                        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)){

                            String bitrate = (content.getAsString("BitRate"));
                            String jitter =content.getAsString("jitter");
                            String datagrams =content.getAsString("loss_VS_Total_DataGrams");
                            bitrate = UtilsFunction.getbitrateUnitconversionforIperf(bitrate);
                            ceEvent.put("IperfJitter", jitter);
                            ceEvent.put("datagrams", datagrams);
                            ceEvent.put("Bitrate", bitrate);

                        }

                        ceEvent.put("Iteration", content.getAsLong("iteration").longValue());
                        ceEvent.put("TestType", content.getAsString("testtype"));
                        ceEvent.put("UserEmail", userEmail);
                        content.getAsInteger("flag").intValue();
                        contentMessageType.getAsInteger("flag").intValue();
                        jsonArray5.put(i, ceEvent);
                        Log.d("indoor5", "doInBackground: "+jsonArray5);
                    }
                    if (uploadCount > 0) {
                        jsonData5.put("CampaignEvents", jsonArray5);
                        String ce_data = jsonData5.toString();
                        final String url = ApplicationSettings.getPref("url_address", null);  // Endpoint Address
                        try {
                            writeToFile("CE table posting initiated in Final task (only ce) function!");
                        } catch (Exception ex) {
                            uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", ex);
                            writeToFile("Got exception for campaign events post and exception is" + ex);
                        }
                    }

                }

                // Upload PingResults table
                if (config.hasTest(CampaignConfig.TestType.PING_TEST)) {
                    // The cast assumes getFailedResults returns this subtype for the ping key. Any
                    // other type throws ClassCastException and ends the pass.
                    Database.PingResultsFailed ping = (Database.PingResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.PING_TEST_FAILED);

                    JSONArray jsonArray6 = new JSONArray();
                    JSONObject jsonData6 = new JSONObject();

                    // Dereferences ping without a null check. A null result throws and ends the
                    // pass.
                    List<Database.PingResultsFailed.PingTestFailedIteration> list = ping.iterations;
                    int size = list != null ? list.size() : 0;


                    for (int i = 0; i < size; i++) {
                        Database.PingResultsFailed.PingTestFailedIteration iteration = list.get(i);
                        JSONObject pingEvent = new JSONObject();

                        // attach all the information
                        String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                        // A window that spans several cells comes back ";"-separated. Only the
                        // first value is kept. For example, "101;102" becomes "101".
                        String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;
                        String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                        String lng = params.getLongitude(iteration.starttime, iteration.endtime);


                        if (lat.contains(";")) {
                            lat = lat.split(";")[0];
                        }
                        if (lng.contains(";")) {
                            lng = lng.split(";")[0];
                        }

                        Log.d("Campaign", "doInBackground: "+ iteration);

                        // RNC id and network type are trimmed only when the cell id had several
                        // values. Their own ";" content is not checked.
                        String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                        if (cidBetween.contains(";")) {
                            rncId = rncId.split(";")[0];
                        }

                        String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                        if (cidBetween.contains(";")) {
                            nwtype = nwtype.split(";")[0];
                        }
                        String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                        if (lac.contains(";")) {
                            lac = lac.split(";")[0];
                        }
                        String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                        if (psc.contains(";")) {
                            psc = psc.split(";")[0];
                        }
                        String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                        if (enodeBId.contains(";")) {
                            enodeBId = enodeBId.split(";")[0];
                        }
                        String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                        if (networkMeasureValue.contains(";")) {
                            networkMeasureValue = networkMeasureValue.split(";")[0];
                        }


                        // ExtraData is 17 fields joined by "/" in this fixed order: cell, RNC,
                        // device, networkType, nwtype, LAC, PSC, eNodeB/PCI, measure, campaign
                        // name, download, upload, HTTP download, HTTP upload, mobile number,
                        // latitude, longitude. A value that itself contains "/" shifts every later
                        // field. A null field is written as "null". The same layout is repeated in
                        // every block below.
                        StringBuilder extraData = new StringBuilder();
                        extraData.append(cellId);
                        extraData.append("/");
                        extraData.append(rncId);
                        extraData.append("/");
                        extraData.append(device);
                        extraData.append("/");
                        extraData.append(networkType);
                        extraData.append("/");
                        extraData.append(nwtype);
                        extraData.append("/");
                        extraData.append(lac);
                        extraData.append("/");
                        extraData.append(psc);
                        extraData.append("/");
                        extraData.append(enodeBId);
                        extraData.append("/");
                        extraData.append(networkMeasureValue);
                        extraData.append("/");
                        extraData.append(mConfig.campaignName);
                        extraData.append("/");
                        extraData.append(download);
                        extraData.append("/");
                        extraData.append(upload);
                        extraData.append("/");
                        extraData.append(httpdownload);
                        extraData.append("/");
                        extraData.append(httpupload);
                        extraData.append("/");
                        extraData.append(mobilenumber);
                        extraData.append("/");
                        extraData.append(lat);
                        extraData.append("/");
                        extraData.append(lng);

                        pingEvent.put("CampaignId", campaignId);
                        pingEvent.put("Iteration", iteration.iteration);
                        pingEvent.put("StartTime", iteration.starttime);
                        pingEvent.put("EndTime", iteration.endtime);
                        pingEvent.put("Status", iteration.status);
                        pingEvent.put("RTTAvg", iteration.avg);
                        pingEvent.put("RTTMin", iteration.min);
                        pingEvent.put("RTTMax", iteration.max);
                        pingEvent.put("Sent", iteration.sent);
                        pingEvent.put("Received", iteration.received);
                        pingEvent.put("Lost", iteration.lost);
                        pingEvent.put("ExtraData", extraData.toString());

                        jsonArray6.put(i, pingEvent);
                    }

                    if (size > 0) {
                        jsonData6.put("PingTest", jsonArray6);

                        String ce_ping_data = jsonData6.toString();
                        // The results endpoint is the stored base address plus
                        // "/service/testresults". If the preference is null, the URL text starts
                        // with "null".
                        final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";  // Endpoint Address
                        int response_code;
                        // Posts with the 10-second variant. Only a 200 response deletes the failed
                        // table, so any other code leaves the rows to be retried on a later run.
                        response_code = HTTPUtils.postUploadToServer10secs(mContext, url, ce_ping_data);
                        // The return value is not used.
                        Database.getCampaignStatus(configCursor);
                        if (response_code== 200) {
                            // failedtablempty holds the outcome of the most recent upload only. A
                            // later block overwrites it.
                            failedtablempty = true;
                            db.deleteFailedTable(mContext, "ping_test_failed");
                        } else {
                            failedtablempty = false;
                        }
                    }
                }

                // upload call test results
                {
                    // Only call results are sent in this block. A null result skips it without
                    // error.
                    if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                        // For call test, upload only CallTest table
                        final Database.CallTestResultsFailed result = (Database.CallTestResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.CALL_TEST_FAILED);
                        if (result != null) {
                            JSONArray jsonArray4 = new JSONArray();
                            JSONObject jsonData4 = new JSONObject();

                            List<Database.CallTestResultsFailed.CallTestIterationFailed> list1 = result.iterations;
                            int size1 = list1 != null ? list1.size() : 0;

                            for (int i = 0; i < size1; i++) {
                                JSONObject callEvent = new JSONObject();

                                Database.CallTestResultsFailed.CallTestIterationFailed call = list1.get(i);

                                String cidBetween = params.getCidBetween(call.startTime, call.endTime);
                                String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                String lat = params.getLatitude(call.startTime, call.endTime);
                                String lng = params.getLongitude(call.startTime, call.endTime);

                                if (lat.contains(";")) {
                                    lat = lat.split(";")[0];
                                }
                                if (lng.contains(";")) {
                                    lng = lng.split(";")[0];
                                }

                                String rncId = params.getRncidBetween(call.startTime, call.endTime);
                                if (cidBetween.contains(";")) {
                                    rncId = rncId.split(";")[0];
                                }
                                String nwtype =  params.getnetworkTypeBetween(call.startTime, call.endTime);
                                if (cidBetween.contains(";")) {
                                    nwtype = nwtype.split(";")[0];
                                }

                                String lac =  params.getLacBetween(call.startTime, call.endTime);
                                if (lac.contains(";")) {
                                    lac = lac.split(";")[0];
                                }
                                String psc =  params.getPscBetween(call.startTime, call.endTime);
                                if (psc.contains(";")) {
                                    psc = psc.split(";")[0];
                                }
                                String enodeBId = params.getLtePciBetween(call.startTime, call.endTime);
                                if (enodeBId.contains(";")) {
                                    enodeBId = enodeBId.split(";")[0];
                                }
                                String networkMeasureValue = params.getnetworkDataBetween(call.startTime, call.endTime);
                                if (networkMeasureValue.contains(";")) {
                                    networkMeasureValue = networkMeasureValue.split(";")[0];
                                }

                                StringBuilder extraData = new StringBuilder();
                                extraData.append(cellId);
                                extraData.append("/");
                                extraData.append(rncId);
                                extraData.append("/");
                                extraData.append(device);
                                extraData.append("/");
                                extraData.append(networkType);
                                extraData.append("/");
                                extraData.append(nwtype);
                                extraData.append("/");
                                extraData.append(lac);
                                extraData.append("/");
                                extraData.append(psc);
                                extraData.append("/");
                                extraData.append(enodeBId);
                                extraData.append("/");
                                extraData.append(networkMeasureValue);
                                extraData.append("/");
                                extraData.append(mConfig.campaignName);
                                extraData.append("/");
                                extraData.append(download);
                                extraData.append("/");
                                extraData.append(upload);
                                extraData.append("/");
                                extraData.append(httpdownload);
                                extraData.append("/");
                                extraData.append(httpupload);
                                extraData.append("/");
                                extraData.append(mobilenumber);
                                extraData.append("/");
                                extraData.append(lat);
                                extraData.append("/");
                                extraData.append(lng);

                                callEvent.put("CampaignId", campaignId);
                                callEvent.put("Iteration", call.iteration);
                                callEvent.put("StartTime", call.startTime);
                                callEvent.put("EndTime", call.endTime);
                                callEvent.put("Duration", call.duration);
                                callEvent.put("SetupTime", call.setupTime);
                                callEvent.put("Status", call.status);
                                callEvent.put("ExtraData", extraData.toString());

                                jsonArray4.put(i, callEvent);
                            }

                            if (size1 > 0) {
                                jsonData4.put("CallTest", jsonArray4);

                                String callTestData = jsonData4.toString();
                                final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";  // Endpoint Address
                                int response_code;
                                response_code = HTTPUtils.postUploadToServer10secs(mContext, url, callTestData);
                                writeToFile("Sening call Test to url" + url + "And test data is " + callTestData);
                                Database.getCampaignStatus(configCursor);
                                if (response_code == 200) {
                                    writeToFile("Call Test Deletion " + callTestData + "and whole row 2 " );
                                    failedtablempty = true;
                                    db.deleteFailedTable(mContext, "call_test_failed");
                                } else {
                                    failedtablempty = false;
                                    writeToFile("Call Test status is failure and not deleting failed table" );
                                }
                            }
                        }
                    }
                }





              // upload sms test results
                if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                    // For sms test, upload only SmsTest table
                    final Database.SmsTestResultsFailed result = (Database.SmsTestResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.SMS_TEST_FAILED);
                    if (result != null) {
                        JSONArray smsArray = new JSONArray();
                        JSONObject smsData = new JSONObject();
                        List<Database.SmsTestResultsFailed.SmsTestIterationFailed> list = result.iterations;
                        int size = list != null ? list.size() : 0;

                        for (int i = 0; i < size; i++) {
                            JSONObject smsEvent = new JSONObject();

                            Database.SmsTestResultsFailed.SmsTestIterationFailed sms = list.get(i);
                            String status;
                            // ReceivedStatus is derived here. Any positive received time means
                            // "Success". Otherwise the status is "No network" when the send
                            // reported exactly that, and "TimeOut" in all other cases. sentStatus
                            // must be non-null when receivedTime is not positive.
                            if (sms.receivedTime > 0) {
                                status = "Success";
                            } else {
                                if (sms.sentStatus.equals("No network")) {
                                    status = "No network";
                                } else {
                                    status = "TimeOut";
                                }
                            }

                            String cidBetween = params.getCidBetween(sms.startTime, sms.endTime);
                            String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                            String lat = params.getLatitude(sms.startTime, sms.endTime);
                            String lng = params.getLongitude(sms.startTime, sms.endTime);

                            if (lat.contains(";")) {
                                lat = lat.split(";")[0];
                            }
                            if (lng.contains(";")) {
                                lng = lng.split(";")[0];
                            }

                            String rncId =  params.getRncidBetween(sms.startTime, sms.endTime);
                            if (cidBetween.contains(";")) {
                                rncId = rncId.split(";")[0];
                            }

                            String nwtype =  params.getnetworkTypeBetween(sms.startTime, sms.endTime);
                            if (cidBetween.contains(";")) {
                                nwtype = nwtype.split(";")[0];
                            }

                            String lac =  params.getLacBetween(sms.startTime, sms.endTime);
                            if (lac.contains(";")) {
                                lac = lac.split(";")[0];
                            }
                            String psc =  params.getPscBetween(sms.startTime, sms.endTime);
                            if (psc.contains(";")) {
                                psc = psc.split(";")[0];
                            }
                            String enodeBId = params.getLtePciBetween(sms.startTime, sms.endTime);
                            if (enodeBId.contains(";")) {
                                enodeBId = enodeBId.split(";")[0];
                            }
                            String networkMeasureValue = params.getnetworkDataBetween(sms.startTime, sms.endTime);
                            if (networkMeasureValue.contains(";")) {
                                networkMeasureValue = networkMeasureValue.split(";")[0];
                            }

                            StringBuilder extraData = new StringBuilder();
                            extraData.append(cellId);
                            extraData.append("/");
                            extraData.append(rncId);
                            extraData.append("/");
                            extraData.append(device);
                            extraData.append("/");
                            extraData.append(networkType);
                            extraData.append("/");
                            extraData.append(nwtype);
                            extraData.append("/");
                            extraData.append(lac);
                            extraData.append("/");
                            extraData.append(psc);
                            extraData.append("/");
                            extraData.append(enodeBId);
                            extraData.append("/");
                            extraData.append(networkMeasureValue);
                            extraData.append("/");
                            extraData.append(mConfig.campaignName);
                            extraData.append("/");
                            extraData.append(download);
                            extraData.append("/");
                            extraData.append(upload);
                            extraData.append("/");
                            extraData.append(httpdownload);
                            extraData.append("/");
                            extraData.append(httpupload);
                            extraData.append("/");
                            extraData.append(mobilenumber);
                            extraData.append("/");
                            extraData.append(lat);
                            extraData.append("/");
                            extraData.append(lng);

                            smsEvent.put("CampaignId", campaignId);
                            smsEvent.put("Iteration", sms.iteration);
                            smsEvent.put("StartTime", sms.startTime);
                            smsEvent.put("EndTime", sms.endTime);
                            smsEvent.put("Duration", sms.duration);
                            smsEvent.put("SentTime", sms.sentTime);
                            smsEvent.put("SentStatus", sms.sentStatus);
                            smsEvent.put("ReceivedTime", sms.receivedTime);

                            smsEvent.put("ReceivedStatus", status);
                            smsEvent.put("Status", sms.status);
                            smsEvent.put("ExtraData", extraData.toString());
                            smsArray.put(i, smsEvent);
                        }

                        if (size > 0) {
                            smsData.put("SmsTest", smsArray);

                            String sms_data = smsData.toString();
                            final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";

                            int response_code;
                            // SMS uses the plain postUploadToServer call, not the 10-second
                            // variant used by the other blocks.
                            response_code = HTTPUtils.postUploadToServer(mContext, url, sms_data);
                            Database.getCampaignStatus(configCursor);
                            if (response_code == 200) {
                                failedtablempty = true;
                                db.deleteFailedTable(mContext, "sms_test_failed");
                            } else {
                                failedtablempty = false;
                            }
                        }
                    }
                }


                //Upload SpeedTestResult table
                if (config.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                    // For Speed test, upload only SpeedTest table
                    final Database.SpeedTestResultFailed result = (Database.SpeedTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.SPEED_TEST_FAILED);
                    if (result != null) {
                        // download
                        {
                            // Download and upload lists are handled and deleted independently. One
                            // can succeed while the other is kept for a retry.
                            if (result.dlResult != null) {
                                JSONArray jsonArray1 = new JSONArray();
                                JSONObject jsonData1 = new JSONObject();
                                List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> list = result.dlResult.iterations;

                                int size = list != null ? list.size() : 0;

                                for (int i = 0; i < size; i++) {
                                    Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed iteration = list.get(i);
                                    JSONObject dlEvent = new JSONObject();

                                    // attach all the information

                                    String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                    String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                    String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                    String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                    if (lat.contains(";")) {
                                        lat = lat.split(";")[0];
                                    }
                                    if (lng.contains(";")) {
                                        lng = lng.split(";")[0];
                                    }

                                    String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                    if (cidBetween.contains(";")) {
                                        rncId = rncId.split(";")[0];
                                    }

                                    String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                    if (cidBetween.contains(";")) {
                                        nwtype = nwtype.split(";")[0];
                                    }

                                    String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                    if (lac.contains(";")) {
                                        lac = lac.split(";")[0];
                                    }
                                    String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                    if (psc.contains(";")) {
                                        psc = psc.split(";")[0];
                                    }
                                    String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                    if (enodeBId.contains(";")) {
                                        enodeBId = enodeBId.split(";")[0];
                                    }
                                    String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                    if (networkMeasureValue.contains(";")) {
                                        networkMeasureValue = networkMeasureValue.split(";")[0];
                                    }

                                    StringBuilder extraData = new StringBuilder();
                                    extraData.append(cellId);
                                    extraData.append("/");
                                    extraData.append(rncId);
                                    extraData.append("/");
                                    extraData.append(device);
                                    extraData.append("/");
                                    extraData.append(networkType);
                                    extraData.append("/");
                                    extraData.append(nwtype);
                                    extraData.append("/");
                                    extraData.append(lac);
                                    extraData.append("/");
                                    extraData.append(psc);
                                    extraData.append("/");
                                    extraData.append(enodeBId);
                                    extraData.append("/");
                                    extraData.append(networkMeasureValue);
                                    extraData.append("/");
                                    extraData.append(mConfig.campaignName);
                                    extraData.append("/");
                                    extraData.append(download);
                                    extraData.append("/");
                                    extraData.append(upload);
                                    extraData.append("/");
                                    extraData.append(httpdownload);
                                    extraData.append("/");
                                    extraData.append(httpupload);
                                    extraData.append("/");
                                    extraData.append(mobilenumber);
                                    extraData.append("/");
                                    extraData.append(lat);
                                    extraData.append("/");
                                    extraData.append(lng);

                                    dlEvent.put("CampaignId", campaignId);
                                    dlEvent.put("Iteration", iteration.iteration);
                                    dlEvent.put("StartTime", iteration.starttime);
                                    dlEvent.put("EndTime", iteration.endtime);
                                    dlEvent.put("Status", iteration.status);
                                    dlEvent.put("AvgBps", iteration.avgBps);
                                    dlEvent.put("PeakBps", iteration.peakBps);
                                    // ftpConnectionTime must contain at least one "/". For
                                    // example, "120/340" gives DET "120" and FSA "340". Without a
                                    // "/", split[1] throws and ends the whole pass.
                                    String[] split = (iteration.ftpConnectionTime.split("/"));
                                    dlEvent.put("DET", split[0]);
                                    dlEvent.put("FSA", split[1]);


                                    dlEvent.put("TotalBytes", iteration.totalBytes);
                                    dlEvent.put("TotalTime", iteration.totalTime);
                                    dlEvent.put("ExtraData", extraData.toString());

                                    jsonArray1.put(i, dlEvent);
                                }

                                if (size > 0) {
                                    jsonData1.put("DownloadTest", jsonArray1);

                                    String download_ce_data = jsonData1.toString();
                                    final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                    int response_code;
                                    response_code = HTTPUtils.postUploadToServer10secs(mContext, url, download_ce_data);
                                    Database.getCampaignStatus(configCursor);
                                    if (response_code == 200) {
                                        failedtablempty = true;
                                        db.deleteFailedTable(mContext, "download_result_failed");
                                    } else {
                                        failedtablempty = false;
                                    }
                                }
                            }
                        }

                        // upload
                        {
                            if (result.ulResult != null) {
                                JSONArray jsonArray1 = new JSONArray();
                                JSONObject jsonData1 = new JSONObject();
                                List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> list = result.ulResult.iterations;

                                int size = list != null ? list.size() : 0;

                                for (int i = 0; i < size; i++) {
                                    Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed iteration = list.get(i);
                                    JSONObject ulEvent = new JSONObject();

                                    // attach all the information
                                    String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                    String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                    String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                    String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                    if (lat.contains(";")) {
                                        lat = lat.split(";")[0];
                                    }
                                    if (lng.contains(";")) {
                                        lng = lng.split(";")[0];
                                    }

                                    String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                    if (cidBetween.contains(";")) {
                                        rncId = rncId.split(";")[0];
                                    }

                                    String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                    if (cidBetween.contains(";")) {
                                        nwtype = nwtype.split(";")[0];
                                    }

                                    String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                    if (lac.contains(";")) {
                                        lac = lac.split(";")[0];
                                    }
                                    String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                    if (psc.contains(";")) {
                                        psc = psc.split(";")[0];
                                    }
                                    String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                    if (enodeBId.contains(";")) {
                                        enodeBId = enodeBId.split(";")[0];
                                    }
                                    String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                    if (networkMeasureValue.contains(";")) {
                                        networkMeasureValue = networkMeasureValue.split(";")[0];
                                    }

                                    StringBuilder extraData = new StringBuilder();
                                    extraData.append(cellId);
                                    extraData.append("/");
                                    extraData.append(rncId);
                                    extraData.append("/");
                                    extraData.append(device);
                                    extraData.append("/");
                                    extraData.append(networkType);
                                    extraData.append("/");
                                    extraData.append(nwtype);
                                    extraData.append("/");
                                    extraData.append(lac);
                                    extraData.append("/");
                                    extraData.append(psc);
                                    extraData.append("/");
                                    extraData.append(enodeBId);
                                    extraData.append("/");
                                    extraData.append(networkMeasureValue);
                                    extraData.append("/");
                                    extraData.append(mConfig.campaignName);
                                    extraData.append("/");
                                    extraData.append(download);
                                    extraData.append("/");
                                    extraData.append(upload);
                                    extraData.append("/");
                                    extraData.append(httpdownload);
                                    extraData.append("/");
                                    extraData.append(httpupload);
                                    extraData.append("/");
                                    extraData.append(mobilenumber);
                                    extraData.append("/");
                                    extraData.append(lat);
                                    extraData.append("/");
                                    extraData.append(lng);

                                    ulEvent.put("CampaignId", campaignId);
                                    ulEvent.put("Iteration", iteration.iteration);
                                    ulEvent.put("StartTime", iteration.starttime);
                                    ulEvent.put("EndTime", iteration.endtime);
                                    ulEvent.put("Status", iteration.status);
                                    ulEvent.put("AvgBps", iteration.avgBps);
                                    ulEvent.put("PeakBps", iteration.peakBps);
                                    String[] split = (iteration.ftpConnectionTime.split("/"));
                                    ulEvent.put("DET", split[0]);
                                    ulEvent.put("FSA", split[1]);

                                    ulEvent.put("TotalBytes", iteration.totalBytes);
                                    ulEvent.put("TotalTime", iteration.totalTime);
                                    ulEvent.put("ExtraData", extraData.toString());
                                    jsonArray1.put(i, ulEvent);
                                }

                                if (size > 0) {
                                    jsonData1.put("UploadTest", jsonArray1);

                                    String upload_ce_data = jsonData1.toString();
                                    final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                    int response_code;
                                    response_code = HTTPUtils.postUploadToServer10secs(mContext, url, upload_ce_data);
                                    Database.getCampaignStatus(configCursor);
                                    if (response_code== 200) {
                                        failedtablempty = true;
                                        db.deleteFailedTable(mContext, "upload_result_failed");
                                    } else {
                                        failedtablempty = false;
                                    }
                                }
                            }
                        }
                    }
                }

                //HTTPSpeedTestResults result upload
                {
                    if (config.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                        // For HTTP speed test, upload only HttpSpeedTest table
                        final Database.HttpSpeedTestResultFailed result = (Database.HttpSpeedTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.HTTPSPEED_TEST_FAILED);
                        if (result != null) {
                            // download
                            {
                                if (result.dlResult != null) {
                                    JSONArray jsonArray1 = new JSONArray();
                                    JSONObject jsonData1 = new JSONObject();
                                    List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> list = result.dlResult.iterations;
                                    // There is no null check on the list here, unlike the FTP
                                    // blocks. A null iterations list throws.
                                    int size = list.size();
                                    for (int i = 0; i < size; i++) {
                                        Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed iteration = list.get(i);
                                        JSONObject dlEvent = new JSONObject();

                                        // attach all the information
                                        String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                        String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                        String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                        String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                        if (lat.contains(";")) {
                                            lat = lat.split(";")[0];
                                        }
                                        if (lng.contains(";")) {
                                            lng = lng.split(";")[0];
                                        }

                                        String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                        if (cidBetween.contains(";")) {
                                            rncId = rncId.split(";")[0];
                                        }

                                        String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                        if (cidBetween.contains(";")) {
                                            nwtype = nwtype.split(";")[0];
                                        }

                                        String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                        if (lac.contains(";")) {
                                            lac = lac.split(";")[0];
                                        }
                                        String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                        if (psc.contains(";")) {
                                            psc = psc.split(";")[0];
                                        }
                                        String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                        if (enodeBId.contains(";")) {
                                            enodeBId = enodeBId.split(";")[0];
                                        }
                                        String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                        if (networkMeasureValue.contains(";")) {
                                            networkMeasureValue = networkMeasureValue.split(";")[0];
                                        }

                                        StringBuilder extraData = new StringBuilder();
                                        extraData.append(cellId);
                                        extraData.append("/");
                                        extraData.append(rncId);
                                        extraData.append("/");
                                        extraData.append(device);
                                        extraData.append("/");
                                        extraData.append(networkType);
                                        extraData.append("/");
                                        extraData.append(nwtype);
                                        extraData.append("/");
                                        extraData.append(lac);
                                        extraData.append("/");
                                        extraData.append(psc);
                                        extraData.append("/");
                                        extraData.append(enodeBId);
                                        extraData.append("/");
                                        extraData.append(networkMeasureValue);
                                        extraData.append("/");
                                        extraData.append(mConfig.campaignName);
                                        extraData.append("/");
                                        extraData.append(download);
                                        extraData.append("/");
                                        extraData.append(upload);
                                        extraData.append("/");
                                        extraData.append(httpdownload);
                                        extraData.append("/");
                                        extraData.append(httpupload);
                                        extraData.append("/");
                                        extraData.append(mobilenumber);
                                        extraData.append("/");
                                        extraData.append(lat);
                                        extraData.append("/");
                                        extraData.append(lng);


                                        // attach all the information

                                        dlEvent.put("CampaignId", campaignId);
                                        dlEvent.put("Iteration", iteration.iteration);
                                        dlEvent.put("StartTime", iteration.starttime);
                                        dlEvent.put("EndTime", iteration.endtime);
                                        dlEvent.put("Status", iteration.status);
                                        dlEvent.put("AvgBps", iteration.avgBps);
                                        dlEvent.put("PeakBps", iteration.peakBps);
                                        dlEvent.put("TotalBytes", iteration.totalBytes);
                                        dlEvent.put("TotalTime", iteration.totalTime);
                                        dlEvent.put("ExtraData", extraData.toString());

                                        jsonArray1.put(i, dlEvent);
                                    }
                                    if (size > 0) {
                                        jsonData1.put("HttpDownloadTest", jsonArray1);

                                        String dl_ce_data = jsonData1.toString();
                                        final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                        int response_code;
                                        response_code = HTTPUtils.postUploadToServer10secs(mContext, url, dl_ce_data);
                                        Database.getCampaignStatus(configCursor);
                                        if (response_code == 200) {
                                            failedtablempty = true;
                                            // Deletes the table named here when the server returns
                                            // 200.
                                            db.deleteFailedTable(mContext, "httpupload_result_failed");
                                        } else {
                                            failedtablempty = false;
                                        }
                                    }
                                }
                            }


                            // upload
                            {
                                if (result.ulResult != null) {

                                    JSONArray jsonArray1 = new JSONArray();
                                    JSONObject jsonData1 = new JSONObject();
                                    List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> list = result.ulResult.iterations;

                                    int size = list.size();

                                    for (int i = 0; i < size; i++) {
                                        Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed iteration = list.get(i);
                                        JSONObject ulEvent = new JSONObject();

                                        // attach all the information

                                        String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                        String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                        String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                        String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                        if (lat.contains(";")) {
                                            lat = lat.split(";")[0];
                                        }
                                        if (lng.contains(";")) {
                                            lng = lng.split(";")[0];
                                        }

                                        String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                        if (cidBetween.contains(";")) {
                                            rncId = rncId.split(";")[0];
                                        }

                                        String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                        if (cidBetween.contains(";")) {
                                            nwtype = nwtype.split(";")[0];
                                        }

                                        String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                        if (lac.contains(";")) {
                                            lac = lac.split(";")[0];
                                        }
                                        String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                        if (psc.contains(";")) {
                                            psc = psc.split(";")[0];
                                        }
                                        String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                        if (enodeBId.contains(";")) {
                                            enodeBId = enodeBId.split(";")[0];
                                        }
                                        String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                        if (networkMeasureValue.contains(";")) {
                                            networkMeasureValue = networkMeasureValue.split(";")[0];
                                        }

                                        StringBuilder extraData = new StringBuilder();
                                        extraData.append(cellId);
                                        extraData.append("/");
                                        extraData.append(rncId);
                                        extraData.append("/");
                                        extraData.append(device);
                                        extraData.append("/");
                                        extraData.append(networkType);
                                        extraData.append("/");
                                        extraData.append(nwtype);
                                        extraData.append("/");
                                        extraData.append(lac);
                                        extraData.append("/");
                                        extraData.append(psc);
                                        extraData.append("/");
                                        extraData.append(enodeBId);
                                        extraData.append("/");
                                        extraData.append(networkMeasureValue);
                                        extraData.append("/");
                                        extraData.append(mConfig.campaignName);
                                        extraData.append("/");
                                        extraData.append(download);
                                        extraData.append("/");
                                        extraData.append(upload);
                                        extraData.append("/");
                                        extraData.append(httpdownload);
                                        extraData.append("/");
                                        extraData.append(httpupload);
                                        extraData.append("/");
                                        extraData.append(mobilenumber);
                                        extraData.append("/");
                                        extraData.append(lat);
                                        extraData.append("/");
                                        extraData.append(lng);

                                        ulEvent.put("CampaignId", campaignId);
                                        ulEvent.put("Iteration", iteration.iteration);
                                        ulEvent.put("StartTime", iteration.starttime);
                                        ulEvent.put("EndTime", iteration.endtime);
                                        ulEvent.put("Status", iteration.status);
                                        ulEvent.put("AvgBps", iteration.avgBps);
                                        ulEvent.put("PeakBps", iteration.peakBps);
                                        ulEvent.put("TotalBytes", iteration.totalBytes);
                                        ulEvent.put("TotalTime", iteration.totalTime);
                                        ulEvent.put("ExtraData", extraData.toString());
                                        jsonArray1.put(i, ulEvent);
                                    }
                                    if (size > 0) {
                                        jsonData1.put("HttpUploadTest", jsonArray1);

                                        String ul_ce_data = jsonData1.toString();
                                        final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                        int response_code;
                                        response_code = HTTPUtils.postUploadToServer10secs(mContext, url, ul_ce_data);
                                        Database.getCampaignStatus(configCursor);
                                        if (response_code == 200) {
                                            failedtablempty = true;
                                            db.deleteFailedTable(mContext, "httpupload_result_failed");
                                        } else {
                                            failedtablempty = false;
                                        }
                                    }

                                }

                            }


                        }
                    }
                }


                //StreamTestResults result upload
                {
                    // Runs independently of the stream events branch above. Both can upload during
                    // one pass when a stream test is configured.
                    if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {

                        // For StreamTestResults test, upload only StreamTestResults table
                        final Database.StreamTestResultFailed result = (Database.StreamTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.STREAM_TEST_FAILED);

                        if (result != null) {

                            // stream result upload
                            {

                                if (result.streamResult != null) {

                                    JSONArray jsonArray1 = new JSONArray();
                                    JSONObject jsonData1 = new JSONObject();
                                    List<Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed> list = result.streamResult.iterations;
                                    // There is no null check on the list. A null iterations list
                                    // throws.
                                    int size = list.size();

                                    for (int i = 0; i < size; i++) {
                                        Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed iteration = list.get(i);
                                        JSONObject ulEvent = new JSONObject();

                                        // attach all the information

                                        String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                        String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                        String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                        String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                        if (lat.contains(";")) {
                                            lat = lat.split(";")[0];
                                        }
                                        if (lng.contains(";")) {
                                            lng = lng.split(";")[0];
                                        }

                                        String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                        if (cidBetween.contains(";")) {
                                            rncId = rncId.split(";")[0];
                                        }

                                        String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                        if (cidBetween.contains(";")) {
                                            nwtype = nwtype.split(";")[0];
                                        }

                                        String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                        if (lac.contains(";")) {
                                            lac = lac.split(";")[0];
                                        }
                                        String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                        if (psc.contains(";")) {
                                            psc = psc.split(";")[0];
                                        }
                                        String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                        if (enodeBId.contains(";")) {
                                            enodeBId = enodeBId.split(";")[0];
                                        }
                                        String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                        if (networkMeasureValue.contains(";")) {
                                            networkMeasureValue = networkMeasureValue.split(";")[0];
                                        }

                                        StringBuilder extraData = new StringBuilder();
                                        extraData.append(cellId);
                                        extraData.append("/");
                                        extraData.append(rncId);
                                        extraData.append("/");
                                        extraData.append(device);
                                        extraData.append("/");
                                        extraData.append(networkType);
                                        extraData.append("/");
                                        extraData.append(nwtype);
                                        extraData.append("/");
                                        extraData.append(lac);
                                        extraData.append("/");
                                        extraData.append(psc);
                                        extraData.append("/");
                                        extraData.append(enodeBId);
                                        extraData.append("/");
                                        extraData.append(networkMeasureValue);
                                        extraData.append("/");
                                        extraData.append(mConfig.campaignName);
                                        extraData.append("/");
                                        extraData.append(download);
                                        extraData.append("/");
                                        extraData.append(upload);
                                        extraData.append("/");
                                        extraData.append(httpdownload);
                                        extraData.append("/");
                                        extraData.append(httpupload);
                                        extraData.append("/");
                                        extraData.append(mobilenumber);
                                        extraData.append("/");
                                        extraData.append(lat);
                                        extraData.append("/");
                                        extraData.append(lng);

                                        // attach all the information

                                        ulEvent.put("CampaignId", campaignId);
                                        ulEvent.put("Iteration", iteration.iteration);
                                        ulEvent.put("StartTime", iteration.starttime);
                                        ulEvent.put("EndTime", iteration.endtime);
                                        ulEvent.put("Status", iteration.status);
                                        ulEvent.put("AvgBps", iteration.avgBps);
                                        ulEvent.put("PeakBps", iteration.peakBps);
                                        ulEvent.put("TotalBytes", iteration.totalBytes);
                                        ulEvent.put("TotalTime", iteration.totalTime);
                                        // The timing, stall count and per-resolution counters are
                                        // sent as stored, with no conversion.
                                        ulEvent.put("InitializedTime", iteration.launchtime);
                                        ulEvent.put("LoadedTime", iteration.loadtime);
                                        ulEvent.put("LagsTime", iteration.lagtime);
                                        ulEvent.put("LagCounts", iteration.stallevent);
                                        ulEvent.put("PerformanceRating", iteration.perfomanceRatingString);
                                        ulEvent.put("SmallResolutionCount", iteration.res240);
                                        ulEvent.put("MediumResolutionCount", iteration.res360);
                                        ulEvent.put("LargeResolutionCount", iteration.res480);
                                        ulEvent.put("Hd720ResolutionCount", iteration.res720);
                                        ulEvent.put("Hd1080ResolutionCount", iteration.res1080);
                                        ulEvent.put("HighResolutionCount", iteration.resHigh);
                                        ulEvent.put("ExtraData", extraData.toString());

                                        jsonArray1.put(i, ulEvent);
                                    }
                                    if (size > 0) {
                                        jsonData1.put("StreamTest", jsonArray1);

                                        String stream_ce_data = jsonData1.toString();
                                        final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                        int response_code;
                                        response_code = HTTPUtils.postUploadToServer10secs(mContext, url, stream_ce_data);
                                        Database.getCampaignStatus(configCursor);
                                        if (response_code == 200) {
                                            failedtablempty = true;
                                            db.deleteFailedTable(mContext, "streamtest_result_failed");
                                        } else {
                                            failedtablempty = false;
                                        }
                                    }

                                }

                            }
                        }
                    }
                }

                // WEB TEST UPLOAD
                {
                    // The web result is dereferenced without a null check. A null result throws
                    // and ends the pass before the iperf block.
                    if (config.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                        // For Web test, upload Html Web details test from Table
                        final Database.HttpWebResultsFailed result = (Database.HttpWebResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.WEB_TEST_FAILED);
                        JSONArray json_web_array = new JSONArray();
                        JSONObject json_web_data = new JSONObject();
                        List<Database.HttpWebResultsFailed.HttpWebTestFailedIteration> list = result.totalIterations;
                        int size = list != null ? list.size() : 0;
                        for (int i = 0; i < size; i++) {
                            JSONObject web_object = new JSONObject();

                            Database.HttpWebResultsFailed.HttpWebTestFailedIteration iteration = list.get(i);

                            // attach all the information

                            String cellId = params.getCidBetween(iteration.getStarttime(), iteration.getEndtime());

                            // Unlike the other blocks, every field here is trimmed on its own ";"
                            // rather than on the cell id's.
                            if (cellId.contains(";")) {
                                cellId = cellId.split(";")[0];
                            }

                            String lat = params.getLatitude(iteration.getStarttime(), iteration.getEndtime());
                            String lng = params.getLongitude(iteration.getStarttime(), iteration.getEndtime());

                            if (lat.contains(";")) {
                                lat = lat.split(";")[0];
                            }
                            if (lng.contains(";")) {
                                lng = lng.split(";")[0];
                            }
                            Log.d("Campaign", "doInBackground: " + iteration);
                            String rncId =  params.getRncidBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (rncId.contains(";")) {
                                rncId = rncId.split(";")[0];
                            }

                            String nwtype =  params.getnetworkTypeBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (nwtype.contains(";")) {
                                nwtype = nwtype.split(";")[0];
                            }

                            String lac =  params.getLacBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (lac.contains(";")) {
                                lac = lac.split(";")[0];
                            }
                            String psc =  params.getPscBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (psc.contains(";")) {
                                psc = psc.split(";")[0];
                            }
                            String enodeBId = params.getLtePciBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (enodeBId.contains(";")) {
                                enodeBId = enodeBId.split(";")[0];
                            }
                            String networkMeasureValue = params.getnetworkDataBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (networkMeasureValue.contains(";")) {
                                networkMeasureValue = networkMeasureValue.split(";")[0];
                            }

                            StringBuilder extraData = new StringBuilder();
                            extraData.append(cellId);
                            extraData.append("/");
                            extraData.append(rncId);
                            extraData.append("/");
                            extraData.append(device);
                            extraData.append("/");
                            extraData.append(networkType);
                            extraData.append("/");
                            extraData.append(nwtype);
                            extraData.append("/");
                            extraData.append(lac);
                            extraData.append("/");
                            extraData.append(psc);
                            extraData.append("/");
                            extraData.append(enodeBId);
                            extraData.append("/");
                            extraData.append(networkMeasureValue);
                            extraData.append("/");
                            // The campaign name comes from the stored config, not from mConfig.
                            extraData.append(config.campaignName);
                            extraData.append("/");
                            extraData.append(download);
                            extraData.append("/");
                            extraData.append(upload);
                            extraData.append("/");
                            extraData.append(httpdownload);
                            extraData.append("/");
                            extraData.append(httpupload);
                            extraData.append("/");
                            extraData.append(mobilenumber);
                            extraData.append("/");
                            extraData.append(lat);
                            extraData.append("/");
                            extraData.append(lng);

                            web_object.put("CampaignId", campaignId);
                            web_object.put("Iteration", iteration.getIteration());
                            web_object.put("StartTime", iteration.getStarttime());
                            web_object.put("EndTime", iteration.getEndtime());
                            web_object.put("Status", iteration.getStatus());
                            web_object.put("TotalData", iteration.getData());
                            web_object.put("ResponseTime", iteration.getResponseTime());
                            web_object.put("VisibleTime", iteration.getVisibleTime());
                            web_object.put("PageLoadingTime", iteration.getPageLoadingTime());
                            web_object.put("TotalLoadingTime", iteration.getTotalPageLoading());
                            web_object.put("ExtraData", extraData.toString());
                            json_web_array.put(i, web_object);
                        }

                        if (size > 0) {
                            json_web_data.put("HttpWebTest", json_web_array);
                            String web_data = json_web_data.toString();
                            final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                            int response_code = HTTPUtils.postUploadToServer10secs(mContext, url, web_data);
                            // There is no getCampaignStatus call here. Deletion still happens only
                            // on 200.
                            if (response_code == 200) {
                                failedtablempty = true;
                                db.deleteFailedTable(mContext, "HttpWebDetailsFailed");
                            } else {
                                failedtablempty = false;
                            }
                        }
                    }
                }

                //Upload Iperf test table
                {
                    if (config.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                        // For Iperf test, upload only download and upload table
                        final IperfResultsFailed result = (IperfResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED);

                        JSONArray dl_iperfArray = new JSONArray();
                        JSONArray ul_iperfArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();


                        List<IperfResultsFailed.IperfDetails> list = result.iperfDetailsList;

                        int size = list != null ? list.size() : 0;

                        for (int i = 0; i < size; i++) {

                            IperfResultsFailed.IperfDetails iperfDetails = list.get(i);

                            JSONObject iperfjsonObject = new JSONObject();
                            // attach all the information
                            String cidBetween = params.getCidBetween(iperfDetails.startTime, iperfDetails.endTime);
                            String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                            String lat = params.getLatitude(iperfDetails.startTime, iperfDetails.endTime);
                            String lng = params.getLongitude(iperfDetails.startTime, iperfDetails.endTime);

                            if (lat.contains(";")) {
                                lat = lat.split(";")[0];
                            }
                            if (lng.contains(";")) {
                                lng = lng.split(";")[0];
                            }
                            uk.co.talridor.rantcell.freeapppro.common.Log.e("doInBackground: $iperfDetails");
                            String rncId =  params.getRncidBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (cidBetween.contains(";")) {
                                rncId = rncId.split(";")[0];
                            }

                            String nwtype =  params.getnetworkTypeBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (cidBetween.contains(";")) {
                                nwtype = nwtype.split(";")[0];
                            }

                            String lac =  params.getLacBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (lac.contains(";")) {
                                lac = lac.split(";")[0];
                            }
                            String psc =  params.getPscBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (psc.contains(";")) {
                                psc = psc.split(";")[0];
                            }
                            String enodeBId = params.getLtePciBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (enodeBId.contains(";")) {
                                enodeBId = enodeBId.split(";")[0];
                            }
                            String networkMeasureValue = params.getnetworkDataBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (networkMeasureValue.contains(";")) {
                                networkMeasureValue = networkMeasureValue.split(";")[0];
                            }

                            StringBuilder extraData = new StringBuilder();
                            extraData.append(cellId);
                            extraData.append("/");
                            extraData.append(rncId);
                            extraData.append("/");
                            extraData.append(device);
                            extraData.append("/");
                            extraData.append(networkType);
                            extraData.append("/");
                            extraData.append(nwtype);
                            extraData.append("/");
                            extraData.append(lac);
                            extraData.append("/");
                            extraData.append(psc);
                            extraData.append("/");
                            extraData.append(enodeBId);
                            extraData.append("/");
                            extraData.append(networkMeasureValue);
                            extraData.append("/");
                            extraData.append(config.campaignName);
                            extraData.append("/");
                            extraData.append(download);
                            extraData.append("/");
                            extraData.append(upload);
                            extraData.append("/");
                            extraData.append(httpdownload);
                            extraData.append("/");
                            extraData.append(httpupload);
                            extraData.append("/");
                            // The phone number slot is filled from the stored config instead of
                            // mobilenumber.
                            extraData.append(config.phoneNumber);
                            extraData.append("/");
                            extraData.append(lat);
                            extraData.append("/");
                            extraData.append(lng);


                            iperfjsonObject.put("CampaignId", campaignId);
                            iperfjsonObject.put("Iteration", iperfDetails.iteration);
                            iperfjsonObject.put("StartTime", iperfDetails.startTime);
                            iperfjsonObject.put("EndTime", iperfDetails.endTime);
                            iperfjsonObject.put("Status", iperfDetails.status);


                            // The bitrate, peak bitrate and transfer figures are converted to the
                            // server's units before sending. Jitter and loss are sent unchanged.
                            iperfjsonObject.put("BitRate", UtilsFunction.getbitrateUnitconversionforIperf(iperfDetails.bitRate));
                            iperfjsonObject.put("PeakBitrate", UtilsFunction.getbitrateUnitconversionforIperf(iperfDetails.iperfDetailspeakbitRate));
                            iperfjsonObject.put("TransferData", UtilsFunction.getTDunitconversionforIperf(iperfDetails.transferData));
                            iperfjsonObject.put("Jitter", iperfDetails.jitter);
                            iperfjsonObject.put("LossDatagram", iperfDetails.lossDatagram);
                            iperfjsonObject.put("IsUDP", iperfDetails.isUDP);
                            iperfjsonObject.put("ExtraData", extraData.toString());

                            // Each record goes to exactly one of the two arrays, based on its
                            // direction.
                            if (iperfDetails.isDownload) {
                                dl_iperfArray.put(iperfjsonObject);
                            } else {
                                ul_iperfArray.put(iperfjsonObject);
                            }

                        }


                        // A key is added only for a non-empty direction, so the payload can hold
                        // one direction, both, or neither.
                        if (dl_iperfArray.length() > 0) {
                            jsonObject.put("IperfDownloadTest", dl_iperfArray);
                        }

                        if (ul_iperfArray.length() > 0) {
                            jsonObject.put("IperfUploadTest", ul_iperfArray);

                        }
                        // length() counts keys, so this is zero only when both arrays were empty.
                        if (jsonObject.length() > 0) {
                            String iperf_data = jsonObject.toString();
                            final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                            int response_code;
                            response_code = HTTPUtils.postUploadToServer10secs(mContext, url, iperf_data);
                            if (response_code == 200) {
                                failedtablempty = true;
                                // One successful post clears both direction tables together.
                                db.deleteFailedTable(mContext, "Iperf_Download_Result_Failed");
                                db.deleteFailedTable(mContext, "Iperf_Upload_Result_Failed");
                            } else {
                                failedtablempty = false;
                            }
                        }


                    }
                }

            } catch (Throwable err) {
                // Any failure stops the remaining uploads
            } finally {
                // The cursor is closed on every exit path, including after the catch has swallowed
                // an error.
                if (configCursor != null) {
                    configCursor.close();
                }
            }

            // The task has no result value. Success or failure shows only through failedtablempty
            // and the failed tables left behind.
            return null;
        }
    }
}
