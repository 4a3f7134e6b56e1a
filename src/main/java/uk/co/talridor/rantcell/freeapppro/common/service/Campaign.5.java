package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.preference.PreferenceManager;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;

public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
    public Database mDb;
    public String campaignId;
    public final Context mContext;
    public final CampaignConfig mConfig;

    /**
     * Reads the stored failed campaign event rows and converts up to 1500 of them into three
     * parallel JSON arrays: network events, service mode logs and neighbour cell info. It then
     * attempts an upload when the device is online and the server is running. The user email comes
     * from default preferences and may be null, in which case the UserEmail key is dropped from
     * every object.
     */
    private void uploadDynamicEventsRow () {
        try {
            // The email is read once per batch and applied to every object, so all rows in one
            // upload carry the same value.
            String emailId = PreferenceManager.getDefaultSharedPreferences ( mContext ).getString ( "Email", null );
            JSONObject dynamicEventsJo = new JSONObject ();
            JSONArray dynamicEventsJa = new JSONArray ();
            JSONArray dynamicEventsJaSm = new JSONArray ();
            JSONArray dynamicEventsJaNCI = new JSONArray ();
            writeToFile("CE table posting initiated in upload dynamic events function from upload dynamic events row!");
            List<ContentValues> failedCampaignEventsList = Database.getAllCampaignEventsFailedRow ( mDb );
            int numRow = (failedCampaignEventsList != null ? failedCampaignEventsList.size () : 0);
            // At most 1500 rows are sent per upload
            numRow = (numRow < 1500 ? numRow : 1500);
            ContentValues values;
            ContentValues firstRowValue;
            for (int rowId = 0; rowId < numRow; rowId++) {
                values = failedCampaignEventsList.get ( rowId );
                // Row 0 is read again on every iteration. The loop only runs when numRow is at
                // least 1, so index 0 always exists here.
                firstRowValue = failedCampaignEventsList.get ( 0 );
                JSONObject dynamicEventsJobj = new JSONObject ();
                JSONObject dynamicEventsJobjsm = new JSONObject ();
                dynamicEventsJobj.put ( "CampaignId", campaignId );
                // timestamp and iteration are unboxed. A row lacking either throws a
                // NullPointerException, which the JSONException handler does not catch, so it
                // leaves this method.
                dynamicEventsJobj.put ( "TimeStamp", values.getAsLong ( "timestamp" ).longValue () );
                dynamicEventsJobj.put ( "GENERATION", values.getAsString ( "GENERATION" ) );
                dynamicEventsJobj.put ( "DATA", values.getAsString ( "DATA" ) );
                dynamicEventsJobj.put ( "OPERATOR", values.getAsString ( "OPERATOR" ) );
                dynamicEventsJobj.put ( "OPERATORNAME", values.getAsString ( "OPERATORNAME" ) );
                dynamicEventsJobj.put ( "CID", values.getAsString ( "CID" ) );
                dynamicEventsJobj.put ( "RNCID", values.getAsString ( "RNCID" ) );
                dynamicEventsJobj.put ( "LAC", values.getAsString ( "LAC" ) );
                dynamicEventsJobj.put ( "RSSI", values.getAsString ( "RSSI" ) );
                dynamicEventsJobj.put ( "PSC", values.getAsString ( "PSC" ) );
                dynamicEventsJobj.put ( "ECNO", values.getAsString ( "ECNO" ) );
                dynamicEventsJobj.put ( "lteRSRP", values.getAsString ( "lteRSRP" ) );
                dynamicEventsJobj.put ( "lteRSRQ", values.getAsString ( "lteRSRQ" ) );
                dynamicEventsJobj.put ( "ltePCI", values.getAsString ( "ltePCI" ) );
                // The JSON key and the column name differ in several places: lteSNR reads SNR,
                // nrPci reads nrPCI, uArfcn reads utmsArfcn, bcchArfcn reads gsmArfcn and wifiSSID
                // reads SSID___BSSID. Renaming either side alone breaks the mapping.
                dynamicEventsJobj.put ( "lteSNR", values.getAsString ( "SNR" ) );
                dynamicEventsJobj.put ( "lteCQI", values.getAsString ( "lteCQI" ) );
                dynamicEventsJobj.put ( "LONGITUDE", values.getAsString ( "LONGITUDE" ) );
                dynamicEventsJobj.put ( "LATITUDE", values.getAsString ( "LATITUDE" ) );
                dynamicEventsJobj.put ( "Iteration", values.getAsLong ( "iteration" ).longValue () );
                // A null column value removes the key from the object instead of sending JSON
                // null, so the server must treat an absent key as an empty field.
                dynamicEventsJobj.put ( "TestType", values.getAsString ( "testtype" ) );
                dynamicEventsJobj.put ( "UserEmail", emailId );
                dynamicEventsJobj.put ( "nrCsiRsrp", values.getAsString ( "nrCsiRsrp" ) );
                dynamicEventsJobj.put ( "nrCsiRsrq", values.getAsString ( "nrCsiRsrq" ) );
                dynamicEventsJobj.put ( "nrCsiSinr", values.getAsString ( "nrCsiSinr" ) );
                dynamicEventsJobj.put ( "nrSsRsrp", values.getAsString ( "nrSsRsrp" ) );
                dynamicEventsJobj.put ( "nrSsRsrq", values.getAsString ( "nrSsRsrq" ) );
                dynamicEventsJobj.put ( "nrSsSinr", values.getAsString ( "nrSsSinr" ) );
                dynamicEventsJobj.put ( "nrPci", values.getAsString ( "nrPCI" ) );
                dynamicEventsJobj.put ( "nrArfcn", values.getAsString ( "nrArfcn" ) );
                dynamicEventsJobj.put ( "nrCi", values.getAsString ( "nrCi" ) );
                dynamicEventsJobj.put ( "lteEArfcn", values.getAsString ( "lteEarfcn" ) );
                dynamicEventsJobj.put ( "uArfcn", values.getAsString ( "utmsArfcn" ) );
                dynamicEventsJobj.put ( "bcchArfcn", values.getAsString ( "gsmArfcn" ) );
                dynamicEventsJobj.put ( "bsic", values.getAsString ( "BSIC" ) );
                dynamicEventsJobj.put ( "wifiSSID", values.getAsString ( "SSID___BSSID" ) );
                dynamicEventsJobj.put ( "wifiFrequency", values.getAsString ( "Wifi_Frequency" ) );
                dynamicEventsJobj.put ( "wifiRssi", values.getAsString ( "Wifi_Rssi" ) );
                dynamicEventsJobj.put ( "wifiLinkSpeed", values.getAsString ( "Wifi_Link_Speed" ) );
                dynamicEventsJobj.put ( "CallType", values.getAsString ( "CallType" ) );
                dynamicEventsJobj.put ( "GpsSpeed", values.getAsString ( "GpsSpeed" ) );
                dynamicEventsJobj.put ( "GpsAltitude", values.getAsString ( "GpsAltitude" ) );

                // The service mode object repeats CampaignId, TimeStamp and Iteration so that each
                // log can be joined to its network event on the server.
                dynamicEventsJobjsm.put ( "CampaignId", campaignId );
                dynamicEventsJobjsm.put ( "TimeStamp", values.getAsLong ( "timestamp" ).longValue () );
                dynamicEventsJobjsm.put ( "SINR", values.getAsString ( "SINR" ) );
                dynamicEventsJobjsm.put ( "BAND", values.getAsString ( "BAND" ) );
                dynamicEventsJobjsm.put ( "DLUL", values.getAsString ( "DLUL" ) );
                dynamicEventsJobjsm.put ( "BW", values.getAsString ( "BW" ) );
                dynamicEventsJobjsm.put ( "Tx_Pwr", values.getAsString ( "Tx_Pwr" ) );
                dynamicEventsJobjsm.put ( "uarfcn", values.getAsString ( "uarfcn" ) );
                dynamicEventsJobjsm.put ( "ECIo", values.getAsString ( "ECIo" ) );
                dynamicEventsJobjsm.put ( "RSCP_CPICH", values.getAsString ( "RSCP_CPICH" ) );
                dynamicEventsJobjsm.put ( "BCCH_arfcn", values.getAsString ( "BCCHarfcn" ) );
                dynamicEventsJobjsm.put ( "TCH_Rx_Lvl", values.getAsString ( "TCHRxLvl" ) );
                dynamicEventsJobjsm.put ( "Rx_Q", values.getAsString ( "RxQ" ) );
                dynamicEventsJobjsm.put ( "TX_PWR_Lvl", values.getAsString ( "TX_PWR_Lvl" ) );
                dynamicEventsJobjsm.put ( "Iteration", values.getAsLong ( "iteration" ).longValue () );
                String testType = values.getAsString ( "testtype" );
                dynamicEventsJobjsm.put ( "TestType", testType );
                String voiceCodec = values.getAsString ( "VC" );
                // The VC value is only meaningful for call tests
                if (!testType.equals ( "CallTest" )) {
                    voiceCodec = "UNKNOWN";
                }
                dynamicEventsJobjsm.put ( "VC", voiceCodec );
                dynamicEventsJobjsm.put ( "RXSE", values.getAsString ( "RXSE" ) );
                dynamicEventsJobjsm.put ( "TXSE", values.getAsString ( "TXSE" ) );
                dynamicEventsJobjsm.put ( "RB", values.getAsString ( "RB" ) );
                dynamicEventsJobjsm.put ( "MAXRB", values.getAsString ( "MAXRB" ) );
                dynamicEventsJobjsm.put ( "RAC", values.getAsString ( "RAC" ) );
                dynamicEventsJobjsm.put ( "RRC", values.getAsString ( "RRC" ) );
                dynamicEventsJobjsm.put ( "RegistrationStatus", values.getAsString ( "REGSTATUS" ) );
                dynamicEventsJobjsm.put ( "RAT", values.getAsString ( "RAT" ) );
                dynamicEventsJobjsm.put ( "RxLvl", values.getAsString ( "RxLvl" ) );
                dynamicEventsJobjsm.put ( "NOM", values.getAsString ( "NOM" ) );
                dynamicEventsJobjsm.put ( "TimingAdvance", values.getAsString ( "TIMINGADV" ) );
                dynamicEventsJobjsm.put ( "FreqHoppingStatus", values.getAsString ( "FreqHopStatus" ) );
                dynamicEventsJobjsm.put ( "RSSI/TX", values.getAsString ( "RSSITX" ) );
                dynamicEventsJobjsm.put ( "SIB19", values.getAsString ( "SIB" ) );
                dynamicEventsJobjsm.put ( "MIMO MODE/MIMO RI", values.getAsString ( "MIMORI" ) );
                dynamicEventsJobjsm.put ( "Serving Cell ID", values.getAsString ( "SCID" ) );
                dynamicEventsJobjsm.put ( "Ant RSRP DIFF", values.getAsString ( "RSRPDIFF" ) );
                dynamicEventsJobjsm.put ( "Scell RSRP DIFF", values.getAsString ( "SCELLRSRPDIFF" ) );
                dynamicEventsJobjsm.put ( "CA", values.getAsString ( "CA" ) );
                dynamicEventsJobjsm.put ( "SC_NUM", values.getAsString ( "SCNUM" ) );
                dynamicEventsJobjsm.put ( "S1_BAND", values.getAsString ( "S1_BAND" ) );
                // The S1 to S3 "BW" keys are read from the *_PW columns. Keep both names in step
                // when the schema changes.
                dynamicEventsJobjsm.put ( "S1_BW", values.getAsString ( "S1_PW" ) );
                dynamicEventsJobjsm.put ( "S1_DL", values.getAsString ( "S1_DL" ) );
                dynamicEventsJobjsm.put ( "S1_PCI", values.getAsString ( "S1_PCI" ) );
                dynamicEventsJobjsm.put ( "S1_TM", values.getAsString ( "S1_TM" ) );
                dynamicEventsJobjsm.put ( "S1_RSRP", values.getAsString ( "S1_RSRP" ) );
                dynamicEventsJobjsm.put ( "S1_RSRQ", values.getAsString ( "S1_RSRQ" ) );
                dynamicEventsJobjsm.put ( "S1_SINR", values.getAsString ( "S1_SINR" ) );
                dynamicEventsJobjsm.put ( "S2_BAND", values.getAsString ( "S2_BAND" ) );
                dynamicEventsJobjsm.put ( "S2_BW", values.getAsString ( "S2_PW" ) );
                dynamicEventsJobjsm.put ( "S2_DL", values.getAsString ( "S2_DL" ) );
                dynamicEventsJobjsm.put ( "S2_PCI", values.getAsString ( "S2_PCI" ) );
                dynamicEventsJobjsm.put ( "S2_TM", values.getAsString ( "S2_TM" ) );
                dynamicEventsJobjsm.put ( "S2_RSRP", values.getAsString ( "S2_RSRP" ) );
                dynamicEventsJobjsm.put ( "S2_RSRQ", values.getAsString ( "S2_RSRQ" ) );
                dynamicEventsJobjsm.put ( "S2_SINR", values.getAsString ( "S2_SINR" ) );
                dynamicEventsJobjsm.put ( "S3_BAND", values.getAsString ( "S3_BAND" ) );
                dynamicEventsJobjsm.put ( "S3_BW", values.getAsString ( "S3_PW" ) );
                dynamicEventsJobjsm.put ( "S3_DL", values.getAsString ( "S3_DL" ) );
                dynamicEventsJobjsm.put ( "S3_PCI", values.getAsString ( "S3_PCI" ) );
                dynamicEventsJobjsm.put ( "S3_TM", values.getAsString ( "S3_TM" ) );
                dynamicEventsJobjsm.put ( "S3_RSRP", values.getAsString ( "S3_RSRP" ) );
                dynamicEventsJobjsm.put ( "S3_RSRQ", values.getAsString ( "S3_RSRQ" ) );
                dynamicEventsJobjsm.put ( "S3_SINR", values.getAsString ( "S3_SINR" ) );
                dynamicEventsJobjsm.put ( "UserEmail", emailId );
                dynamicEventsJobjsm.put ( "root_NrENDC", values.getAsString ( "root_NrENDC" ) );
                dynamicEventsJobjsm.put ( "root_NrscgFailureCause", values.getAsString ( "root_NrscgFailureCause" ) );
                dynamicEventsJobjsm.put ( "root_NrMSTC", values.getAsString ( "root_NrMSTC" ) );
                dynamicEventsJobjsm.put ( "root_NrBand", values.getAsString ( "root_NrBand" ) );
                dynamicEventsJobjsm.put ( "root_NrARFCN", values.getAsString ( "root_NrARFCN" ) );
                dynamicEventsJobjsm.put ( "root_NrPCI", values.getAsString ( "root_NrPCI" ) );
                dynamicEventsJobjsm.put ( "root_NrCHBW", values.getAsString ( "root_NrCHBW" ) );
                dynamicEventsJobjsm.put ( "root_NrBWP", values.getAsString ( "root_NrBWP" ) );
                dynamicEventsJobjsm.put ( "root_NrSRB", values.getAsString ( "root_NrSRB" ) );
                dynamicEventsJobjsm.put ( "root_NrSsb_Index", values.getAsString ( "root_NrSsb_Index" ) );
                dynamicEventsJobjsm.put ( "root_NrSsb_Rsrp", values.getAsString ( "root_NrSsb_Rsrp" ) );
                dynamicEventsJobjsm.put ( "root_NrSCS", values.getAsString ( "root_NrSCS" ) );
                dynamicEventsJobjsm.put ( "root_NrRSRP", values.getAsString ( "root_NrRSRP" ) );
                dynamicEventsJobjsm.put ( "root_NrRSRQ", values.getAsString ( "root_NrRSRQ" ) );
                dynamicEventsJobjsm.put ( "root_NrRSSI", values.getAsString ( "root_NrRSSI" ) );
                dynamicEventsJobjsm.put ( "root_NrAvg_RSRP", values.getAsString ( "root_NrAvg_RSRP" ) );
                dynamicEventsJobjsm.put ( "root_NrAvg_RSRQ", values.getAsString ( "root_NrAvg_RSRQ" ) );
                dynamicEventsJobjsm.put ( "root_NrAnt_RSRP_Diff", values.getAsString ( "root_NrAnt_RSRP_Diff" ) );
                dynamicEventsJobjsm.put ( "root_NrSinr", values.getAsString ( "root_NrSinr" ) );
                dynamicEventsJobjsm.put ( "root_NrRi", values.getAsString ( "root_NrRi" ) );
                dynamicEventsJobjsm.put ( "root_NrCqi", values.getAsString ( "root_NrCqi" ) );
                dynamicEventsJobjsm.put ( "root_NrAct_Ant", values.getAsString ( "root_NrAct_Ant" ) );
                dynamicEventsJobjsm.put ( "root_NrTx_Pwr", values.getAsString ( "root_NrTx_Pwr" ) );
                dynamicEventsJobjsm.put ( "root_NrEndc_Total_Tx_Pwr", values.getAsString ( "root_NrEndc_Total_Tx_Pwr" ) );
                dynamicEventsJobjsm.put ( "root_NrTotal_Download", values.getAsString ( "root_NrTotal_Download" ) );
                dynamicEventsJobjsm.put ( "root_NrTotal_Upload", values.getAsString ( "root_NrTotal_Upload" ) );
                dynamicEventsJobjsm.put ( "root_NrDownload", values.getAsString ( "root_NrDownload" ) );
                dynamicEventsJobjsm.put ( "root_NrLTE_Download", values.getAsString ( "root_NrLTE_Download" ) );
                dynamicEventsJobjsm.put ( "root_NrUpload", values.getAsString ( "root_NrUpload" ) );
                dynamicEventsJobjsm.put ( "root_NrLTE_Upload", values.getAsString ( "root_NrLTE_Upload" ) );
                dynamicEventsJobjsm.put ( "root_NrMCS_Dl_Ul", values.getAsString ( "root_NrMCS_Dl_Ul" ) );
                dynamicEventsJobjsm.put ( "root_NrNum_Layer", values.getAsString ( "root_NrNum_Layer" ) );
                dynamicEventsJobjsm.put ( "root_NrDl_Bler", values.getAsString ( "root_NrDl_Bler" ) );
                dynamicEventsJobjsm.put ( "root_NrPdsch_Sinr", values.getAsString ( "root_NrPdsch_Sinr" ) );
                dynamicEventsJobjsm.put ( "root_NrDrb_Type", values.getAsString ( "root_NrDrb_Type" ) );
                // The key and column names are ordered differently here and in the next key
                // (root_BestSsbIndexNr reads root_NrBestSsbIndex), so they cannot be derived from
                // each other.
                dynamicEventsJobjsm.put ( "root_BestSsbIndexNr", values.getAsString ( "root_NrBestSsbIndex" ) );
                dynamicEventsJobjsm.put ( "root_BestRsrpNRr", values.getAsString ( "root_NrBestRsrp" ) );
                dynamicEventsJobjsm.put ( "root_DlMcs1", values.getAsString ( "root_DlMcs1" ) );
                dynamicEventsJobjsm.put ( "root_DlMcs2", values.getAsString ( "root_DlMcs2" ) );
                dynamicEventsJobjsm.put ( "root_UlMcs1", values.getAsString ( "root_UlMcs1" ) );
                dynamicEventsJobjsm.put ( "root_PCellTM", values.getAsString ( "root_PCell_TM" ) );

                // The index is set explicitly here. It matches rowId because every earlier
                // iteration also stored exactly one event, so NetworkCampaignEvents always holds
                // numRow entries in row order.
                dynamicEventsJa.put ( rowId, dynamicEventsJobj );
                // The row must carry isServiceModeEnabled, since the Boolean is unboxed. Only rows
                // with it set add a ServiceModeLogs entry, so that array can be shorter than
                // NetworkCampaignEvents. For example, 10 rows with 4 flagged give 10 events and 4
                // service mode logs. Entries are appended, so their positions do not match the row
                // index.
                if (values.getAsBoolean ( "isServiceModeEnabled" )) {
                    dynamicEventsJaSm.put ( dynamicEventsJobjsm );
                }
                addedNeighbourCellInfoToArrayList ( dynamicEventsJaNCI, values, campaignId );
                values.getAsInteger ( "flag" ).intValue ();
                firstRowValue.getAsInteger ( "flag" ).intValue ();
                Log.d ( "indoor2", "uploadDynamicEvents: " + dynamicEventsJaSm );
            }

            // The payload is only built when at least one row was read, so an empty store never
            // posts an empty document.
            if (numRow > 0) {
                dynamicEventsJo.put ( "NetworkCampaignEvents", dynamicEventsJa );
                // The ServiceModeLogs and NeighbourCellInfo arrays are always attached, even when
                // no row was flagged, so the payload shape stays fixed with possibly empty arrays.
                dynamicEventsJo.put ( "ServiceModeLogs", dynamicEventsJaSm );
                dynamicEventsJo.put ( "NeighbourCellInfo", dynamicEventsJaNCI );
                dynamicEventsJo.toString ();
                ApplicationSettings.getPref ( "url_address", null );

                try {
                    // Connectivity and server state are checked only after the payload is built.
                    // When either check fails, the rows are left as they are and the outcome is
                    // only written to the log file.
                    if (ConnectionDetector.getInstance ( mContext ).isOnline ()
                            && ServerStatus.getInstance ( mContext ).isRunning ()) {
                        writeToFile("CE table posting initiated in upload dynamic events row function!");
                        mConfig.hasTest ( CampaignConfig.TestType.WEB_TEST );
                    } else {
                        writeToFile("Campaign events failed to upload due to connection failure or Server status");
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e ( "Campaign.closeCampaign(): JSON Exception;", e );
                    writeToFile("Campaign events failed to upload and exception is " + e);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Builds one NeighbourCellInfo object from the ten NeighbourCell_N columns of a row and
     * appends it to the shared array. Missing columns arrive as null, and JSONObject.put with a
     * null value removes the key rather than storing JSON null. The JSONException is passed to the
     * caller, which abandons the whole batch.
     */
    private void addedNeighbourCellInfoToArrayList ( JSONArray neighbourCellArray, ContentValues values, String eventCampaignId ) throws JSONException {
        // IsNeighbourCellEnabled must be present in the row, since the Boolean is unboxed. Only
        // flagged rows add an entry. Each entry repeats CampaignId and TimeStamp so the server can
        // match it to its event without relying on array position. The other rows contribute
        // nothing to this array.
        if (values.getAsBoolean ( "IsNeighbourCellEnabled" )) {
            JSONObject neighbourCellJobj = new JSONObject ();
            neighbourCellJobj.put ( "CampaignId", eventCampaignId );
            // Unlike the event builders, this puts the boxed Long without unboxing it. A missing
            // timestamp therefore drops the key instead of throwing.
            neighbourCellJobj.put ( "TimeStamp", values.getAsLong ( "timestamp" ) );
            neighbourCellJobj.put ( "NeighbourCell_1", values.getAsString ( "NeighbourCell_1" ) );
            neighbourCellJobj.put ( "NeighbourCell_2", values.getAsString ( "NeighbourCell_2" ) );
            neighbourCellJobj.put ( "NeighbourCell_3", values.getAsString ( "NeighbourCell_3" ) );
            neighbourCellJobj.put ( "NeighbourCell_4", values.getAsString ( "NeighbourCell_4" ) );
            neighbourCellJobj.put ( "NeighbourCell_5", values.getAsString ( "NeighbourCell_5" ) );
            neighbourCellJobj.put ( "NeighbourCell_6", values.getAsString ( "NeighbourCell_6" ) );
            neighbourCellJobj.put ( "NeighbourCell_7", values.getAsString ( "NeighbourCell_7" ) );
            neighbourCellJobj.put ( "NeighbourCell_8", values.getAsString ( "NeighbourCell_8" ) );
            neighbourCellJobj.put ( "NeighbourCell_9", values.getAsString ( "NeighbourCell_9" ) );
            neighbourCellJobj.put ( "NeighbourCell_10", values.getAsString ( "NeighbourCell_10" ) );
            neighbourCellArray.put ( neighbourCellJobj );
        }
    }

    /**
     * Same row selection, cap and payload as uploadDynamicEventsRow, but without the
     * ServiceModeLogs array, so the per-row service mode fields are never read. The method is
     * synchronized on this Campaign instance, so two calls to it cannot build batches at the same
     * time. That lock does not cover uploadDynamicEventsRow.
     */
    private synchronized void uploadDynamicEventsRowWithoutServiceMode () {
        try {
            String emailId = PreferenceManager.getDefaultSharedPreferences ( mContext ).getString ( "Email", null );
            JSONObject dynamicEventsJo = new JSONObject ();
            JSONArray dynamicEventsJa = new JSONArray ();
            JSONArray dynamicEventsJaNCI = new JSONArray ();
            List<ContentValues> failedCampaignEventsList = Database.getAllCampaignEventsFailedRow ( mDb );
            int numRow = (failedCampaignEventsList != null ? failedCampaignEventsList.size () : 0);
            // At most 1500 rows are sent per upload
            numRow = (numRow < 1500 ? numRow : 1500);
            ContentValues values;
            ContentValues firstRowValue;
            for (int rowId = 0; rowId < numRow; rowId++) {
                values = failedCampaignEventsList.get ( rowId );
                // Index 0 is always valid here for the same reason as in the other builder: the
                // loop body only runs when numRow is at least 1.
                firstRowValue = failedCampaignEventsList.get ( 0 );
                JSONObject dynamicEventsJobj = new JSONObject ();
                dynamicEventsJobj.put ( "CampaignId", campaignId );
                // timestamp and iteration must be present in every row. A missing value throws a
                // NullPointerException that escapes this method.
                dynamicEventsJobj.put ( "TimeStamp", values.getAsLong ( "timestamp" ).longValue () );
                dynamicEventsJobj.put ( "GENERATION", values.getAsString ( "GENERATION" ) );
                dynamicEventsJobj.put ( "DATA", values.getAsString ( "DATA" ) );
                dynamicEventsJobj.put ( "OPERATOR", values.getAsString ( "OPERATOR" ) );
                dynamicEventsJobj.put ( "OPERATORNAME", values.getAsString ( "OPERATORNAME" ) );
                dynamicEventsJobj.put ( "CID", values.getAsString ( "CID" ) );
                dynamicEventsJobj.put ( "RNCID", values.getAsString ( "RNCID" ) );
                dynamicEventsJobj.put ( "LAC", values.getAsString ( "LAC" ) );
                dynamicEventsJobj.put ( "RSSI", values.getAsString ( "RSSI" ) );
                dynamicEventsJobj.put ( "PSC", values.getAsString ( "PSC" ) );
                dynamicEventsJobj.put ( "ECNO", values.getAsString ( "ECNO" ) );
                dynamicEventsJobj.put ( "lteRSRP", values.getAsString ( "lteRSRP" ) );
                dynamicEventsJobj.put ( "lteRSRQ", values.getAsString ( "lteRSRQ" ) );
                dynamicEventsJobj.put ( "ltePCI", values.getAsString ( "ltePCI" ) );
                dynamicEventsJobj.put ( "lteSNR", values.getAsString ( "SNR" ) );
                dynamicEventsJobj.put ( "lteCQI", values.getAsString ( "lteCQI" ) );
                dynamicEventsJobj.put ( "LONGITUDE", values.getAsString ( "LONGITUDE" ) );
                dynamicEventsJobj.put ( "LATITUDE", values.getAsString ( "LATITUDE" ) );
                dynamicEventsJobj.put ( "Iteration", values.getAsLong ( "iteration" ).longValue () );
                dynamicEventsJobj.put ( "TestType", values.getAsString ( "testtype" ) );
                dynamicEventsJobj.put ( "UserEmail", emailId );
                dynamicEventsJobj.put ( "nrCsiRsrp", values.getAsString ( "nrCsiRsrp" ) );
                dynamicEventsJobj.put ( "nrCsiRsrq", values.getAsString ( "nrCsiRsrq" ) );
                dynamicEventsJobj.put ( "nrCsiSinr", values.getAsString ( "nrCsiSinr" ) );
                dynamicEventsJobj.put ( "nrSsRsrp", values.getAsString ( "nrSsRsrp" ) );
                dynamicEventsJobj.put ( "nrSsRsrq", values.getAsString ( "nrSsRsrq" ) );
                dynamicEventsJobj.put ( "nrSsSinr", values.getAsString ( "nrSsSinr" ) );
                dynamicEventsJobj.put ( "nrPci", values.getAsString ( "nrPCI" ) );
                dynamicEventsJobj.put ( "nrArfcn", values.getAsString ( "nrArfcn" ) );
                dynamicEventsJobj.put ( "nrCi", values.getAsString ( "nrCi" ) );
                dynamicEventsJobj.put ( "lteEArfcn", values.getAsString ( "lteEarfcn" ) );
                dynamicEventsJobj.put ( "uArfcn", values.getAsString ( "utmsArfcn" ) );
                dynamicEventsJobj.put ( "bcchArfcn", values.getAsString ( "gsmArfcn" ) );
                dynamicEventsJobj.put ( "bsic", values.getAsString ( "BSIC" ) );
                dynamicEventsJobj.put ( "wifiSSID", values.getAsString ( "SSID___BSSID" ) );
                dynamicEventsJobj.put ( "wifiFrequency", values.getAsString ( "Wifi_Frequency" ) );
                dynamicEventsJobj.put ( "wifiRssi", values.getAsString ( "Wifi_Rssi" ) );
                dynamicEventsJobj.put ( "wifiLinkSpeed", values.getAsString ( "Wifi_Link_Speed" ) );
                dynamicEventsJobj.put ( "CallType", values.getAsString ( "CallType" ) );
                dynamicEventsJobj.put ( "GpsSpeed", values.getAsString ( "GpsSpeed" ) );
                dynamicEventsJobj.put ( "GpsAltitude", values.getAsString ( "GpsAltitude" ) );
                dynamicEventsJa.put ( rowId, dynamicEventsJobj );
                addedNeighbourCellInfoToArrayList ( dynamicEventsJaNCI, values, campaignId );
                values.getAsInteger ( "flag" ).intValue ();
                firstRowValue.getAsInteger ( "flag" ).intValue ();
                Log.d ( "indoor3", "uploadDynamicEventsRowWithoutServiceMode: " + dynamicEventsJa );
            }

            if (numRow > 0) {
                // The payload has no ServiceModeLogs key, so receivers must accept its absence.
                dynamicEventsJo.put ( "NetworkCampaignEvents", dynamicEventsJa );
                dynamicEventsJo.put ( "NeighbourCellInfo", dynamicEventsJaNCI );
                dynamicEventsJo.toString ();
                ApplicationSettings.getPref ( "url_address", null );

                try {
                    // As in the other path, rows stay stored when the device is offline or the
                    // server is not running. Only a log line records the outcome.
                    if (ConnectionDetector.getInstance ( mContext ).isOnline ()
                            && ServerStatus.getInstance ( mContext ).isRunning ()) {
                        writeToFile("CE table posting initiated in upload dynamic events without service mode  function!");
                        mConfig.hasTest ( CampaignConfig.TestType.WEB_TEST );
                    } else {
                        writeToFile("Campaign events failed to upload due to connection failure or Server status");
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e ( "Campaign.closeCampaign(): JSON Exception;", e );
                    writeToFile("Campaign events failed to upload and exception is " + e);
                }
            }
        } catch (JSONException e) {
        }
    }
}
