package uk.co.talridor.rantcell.freeapppro.common;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;
import java.util.List;
import java.util.StringTokenizer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.service.CEHTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;

/**
 * Receiver that uploads rows from the failed campaign-events table to the server in chunks of at
 * most 50, deleting the range the server confirms. The static fields carry state across calls, so
 * every instance shares the last chunk bounds and the retry count.
 */
public class AutoUploadBroadcastReceiver extends WakefulBroadcastReceiver {

    private UploadThreadRow mUploadThreadrow = null;
    /**
     * rowintialvaluerow holds the "flag" of the first row of the last chunk built, and
     * rowfinalvaluerow the "flag" of its last row. They become StartValue and EndValue in the
     * upload URL, and rowintialvaluerow is compared on the next call to tell whether the previous
     * chunk has been deleted yet.
     */
    private static int rowintialvaluerow, rowfinalvaluerow = 0;
    /**
     * Counts consecutive calls that found the same first row as the previous chunk, meaning the
     * prior upload has not yet been confirmed and deleted. It is reset to 0 whenever a new chunk
     * is built.
     */
    private static int retryvaluerow = 0;

    /**
     * Builds one chunk from the failed-row table and posts it. The method is synchronized, so two
     * calls on the same instance cannot interleave chunk building, but the static state is still
     * shared across instances. The server reply is handled asynchronously, after this method has
     * returned.
     */
    private synchronized void uploadDynamicEventsRow(final Context context, String Key) {
        String Email = null;

        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Email = localSharedPreferences.getString("Email", null);

        Database database = Database.openDatabase(context, Key);
        JSONObject jsonObject = new JSONObject();
        JSONArray uploadEventsJsonArray = new JSONArray();
        JSONArray ServiceModeLogsJsonArray = new JSONArray();
        CommonFunctions commFuncRef = new CommonFunctions();
        // Array for holding neighbour cell info
        JSONArray neighbourCellInfoJSONArray = new JSONArray();
        Cursor configCursorrow = database.getConfigCursor();

        String deviceID = getDeviceId(context);

        // An empty device ID is replaced by a stored preference, so the campaign ID never begins
        // with a bare "/".
        if (deviceID.isEmpty()) {
            deviceID = ApplicationSettings.getPref("null", "empty");
        }

        List<ContentValues> campaignEventsFailedRowRow;


        // After 50 calls in a row where the head row was unchanged, the upload thread is stopped,
        // because the previous chunk is taken to be stuck. The counter is not reset here; it is
        // reset only when a new chunk is built.
        if (retryvaluerow == 50) {
            if (null != mUploadThreadrow) {
                mUploadThreadrow.shutdown();
            }
        }


        // The campaign ID is the device ID and the campaign date joined by "/". Every event,
        // service-mode log and neighbour-cell entry in the chunk carries it.
        final String CampaignName = deviceID + "/" + Database.getCampaignDate(configCursorrow);

        //----------------------------row wise upload data -----------------------------//
        try {
            campaignEventsFailedRowRow = Database.getAllCampaignEventsFailedRow(database);
            if (campaignEventsFailedRowRow != null && campaignEventsFailedRowRow.size() > 0) {

                // If the first pending row's flag still equals the start of the last chunk sent,
                // the previous upload has not been confirmed and deleted yet. In that case nothing
                // is resent and only the retry counter grows. On the very first call the static
                // start value is 0, so a head flag of 0 would be treated as already sent.
                if (campaignEventsFailedRowRow.get(0).getAsInteger("flag") != rowintialvaluerow) {
                    retryvaluerow = 0;
                    ContentValues contentValues, contentValues1;
                    // The list is read again so the chunk reflects the table as it stands at this
                    // point.
                    campaignEventsFailedRowRow = Database.getAllCampaignEventsFailedRow(database);
                    int campaignEventsFailedRowSize = campaignEventsFailedRowRow == null ? 0 : campaignEventsFailedRowRow.size();

                    // The chunk is capped at 50 rows. For example, 120 pending rows go out as 50
                    // now, and the rest on later calls once each range is deleted.
                    campaignEventsFailedRowSize = (campaignEventsFailedRowSize < 50) ? campaignEventsFailedRowSize : 50;

                    for (int i = 0; i < campaignEventsFailedRowSize; i++) {
                        contentValues = campaignEventsFailedRowRow.get(i); //failed log
                        // This is always the head row. Its flag becomes the chunk's start value,
                        // while the current row's flag becomes the end value, so after the loop
                        // the range spans the first to the last row sent.
                        contentValues1 = campaignEventsFailedRowRow.get(0);
                        JSONObject CampaignEventsJsonObject = new JSONObject();
                        JSONObject ServiceModeLogsJsonObject = new JSONObject();

                            /* CampaignEvents */
                        CampaignEventsJsonObject.put("CampaignId", CampaignName);
                        // getAsLong is unboxed by the cast, so a null timestamp or iteration
                        // column throws a NullPointerException, which the JSONException handler
                        // does not catch.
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

                        CampaignEventsJsonObject.put("wifiSSID", contentValues.getAsString("SSID___BSSID"));
                        CampaignEventsJsonObject.put("wifiFrequency", contentValues.getAsString("Wifi_Frequency"));
                        CampaignEventsJsonObject.put("wifiRssi", contentValues.getAsString("Wifi_Rssi"));
                        CampaignEventsJsonObject.put("wifiLinkSpeed", contentValues.getAsString("Wifi_Link_Speed"));

                        CampaignEventsJsonObject.put("CallType", contentValues.getAsString("CallType"));
                        CampaignEventsJsonObject.put("GpsSpeed", contentValues.getAsString("GpsSpeed"));
                        CampaignEventsJsonObject.put("GpsAltitude", contentValues.getAsString("GpsAltitude"));

            /* ServiceModeLogs */
                        ServiceModeLogsJsonObject.put("CampaignId", CampaignName);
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
                        String voiceCodecRow = contentValues.getAsString("VC");
                        // The voice codec is sent only for CallTest rows and is "UNKNOWN"
                        // otherwise. A null testtype throws here.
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
                        // The S1_BW key is read from the S1_PW column; the same mapping is used
                        // for scells 2 and 3.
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

                        // A service-mode log is added only when the row has service mode enabled,
                        // so this array can be shorter than the events array. A null column value
                        // throws on unboxing.
                        if (contentValues.getAsBoolean("isServiceModeEnabled"))
                            ServiceModeLogsJsonArray.put(ServiceModeLogsJsonObject);
                        // Neighbour-cell entries for the row are appended to the shared array
                        // under the same campaign ID.
                        commFuncRef.addedNeighbourCellInfoToArrayList(neighbourCellInfoJSONArray, contentValues, CampaignName);
                        rowfinalvaluerow = contentValues.getAsInteger("flag");
                        rowintialvaluerow = contentValues1.getAsInteger("flag");
                    }
                    // An empty chunk is not posted; instead the code checks whether everything has
                    // been uploaded.
                    if (campaignEventsFailedRowSize > 0) {
                        jsonObject.put("NetworkCampaignEvents", uploadEventsJsonArray);
                        jsonObject.put("ServiceModeLogs", ServiceModeLogsJsonArray);
                        jsonObject.put("NeighbourCellInfo", neighbourCellInfoJSONArray);
                        String TowerPostData = jsonObject.toString();
                        // The row-flag range travels in the query string so the server can echo it
                        // back, and the reply drives which rows get deleted. A missing url_address
                        // preference yields a URL that starts with "null".
                        String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults" + "?StartValue=" + rowintialvaluerow + "&EndValue=" + rowfinalvaluerow;
                        writeToFile("AUTO UPLOAD CE upload chunk : url" + url);
                        try {
                            ConnectionDetector conDetector = ConnectionDetector.getInstance(context);
                            if (conDetector.isOnline()) {
                                writeToFile("AUTO UPLOAD CE table posting initiated in upload chunk events function!");
                                // The callback runs later, possibly after the cursor has been
                                // closed below. It uses the database handle opened in this call.
                                CEHTTPUtils.postUploadToServerAsyncForCe(context, url, TowerPostData, response -> {
                                    // "unknown" marks a non-200 reply. The upload thread is
                                    // stopped and no rows are deleted, so the same chunk is
                                    // retried through the head-flag check.
                                    if (response.equals("unknown")) {
                                        if (null != mUploadThreadrow) {
                                            mUploadThreadrow.shutdown();
                                        }
                                        writeToFile("AUTO Upload :: Shutting upload thread :: other than 200 Reply got from server");
                                    } else {
                                        // A successful reply is expected as "start$end". Only that
                                        // echoed range is deleted from the failed table, which
                                        // moves the head row forward so the next call builds a new
                                        // chunk. A reply lacking either token makes parseInt throw
                                        // inside the callback.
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
                                // When offline, the thread is stopped and the rows are kept, to be
                                // sent on a later run.
                                writeToFile("AUTO UPLOAD Campaign events failed to upload due to connection failure or Server status");
                                if (null != mUploadThreadrow) {
                                    mUploadThreadrow.shutdown();
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while posting stops the upload thread; the failed rows
                            // stay in the table.
                            writeToFile("AUTO UPLOAD Campaign events failed to upload and exception is " + e);
                            if (null != mUploadThreadrow) {
                                mUploadThreadrow.shutdown();
                            }
                        }
                    } else {

                        checkIfDataIsCompletelyUploaded(database);
                    }

                } else {
                    // The previous chunk is still pending, so this call only counts toward the
                    // stop limit of 50.
                    retryvaluerow = retryvaluerow + 1;
                }
            } else {
                // No failed rows remain to send, so the code checks whether the upload is
                // complete.
                checkIfDataIsCompletelyUploaded(database);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The config cursor is only needed for the campaign date. It is closed on every normal
        // exit, but an unchecked exception skips this close.
        if (configCursorrow != null)
            configCursorrow.close();
    }

}
