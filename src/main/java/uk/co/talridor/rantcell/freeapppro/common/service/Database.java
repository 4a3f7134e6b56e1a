package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.IndoorSyncActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;

/**
 * One SQLite file per campaign in the app's database directory (Context.databaseList), named
 * after the campaign with ".db" appended; several screens open the same file directly with
 * openOrCreateDatabase and query its tables by name. Every result row is written twice: once to
 * its table and once to the "_failed" twin, which the uploaders empty after the server accepts the
 * rows. The three event tables key their rows with an autoincrement "flag" that the uploaders
 * send as StartValue/EndValue and delete by range.
 */
public class Database {

    /** Name of the campaign database created last; the indoor map setup writes its floor plan there. */
    public static String currentDb;

    public enum TestStatus {
        EXECUTING, COMPLETED, ABORTED, UPLOADED, UPLOAD_FAILED, ABORTED_UPLOADED, ABORTED_UPLOAD_FAILED;

        /** The string resource named after the constant, or the constant's name when there is none. */
        public String toLocalizedString(Context context) {
            int id = context.getResources().getIdentifier(name(), "string", context.getPackageName());
            return id != 0 ? context.getString(id) : name();
        }
    }

    /** Progress of a CSV export; a max of -1 means indeterminate. */
    public interface CsvProgressListener {
        void setMaxSteps(int steps);

        void setMessageId(int resId);

        void setMax(int max);

        void setProgress(int progress);

        void finished();
    }

    private static final String NETWORK_COLUMNS = "latitude TEXT, longitude TEXT, network_operator TEXT, "
            + "network_operator_name TEXT, network_data TEXT, network_type TEXT, ip TEXT, isp TEXT, isp_region TEXT, "
            + "isp_country TEXT, isp_city TEXT, rnc TEXT, cid TEXT, psc TEXT, lac TEXT, rssi TEXT, cdma_rssi TEXT, "
            + "cdma_ecno TEXT, cdma_snr TEXT, cdma_cellid TEXT, lte_rsrp TEXT, lte_rsrq TEXT, lte_pci TEXT, lte_snr TEXT, "
            + "lte_cqi TEXT, lte_earfcn TEXT, nr_csi_rsrp TEXT, nr_csi_rsrq TEXT, nr_csi_sinr TEXT, nr_ss_rsrp TEXT, "
            + "nr_ss_rsrq TEXT, nr_ss_sinr TEXT, nr_pci TEXT, nr_arfcn TEXT, nr_ci TEXT";

    /** Columns of campaign_events_row after timestamp, coordinate and iteration, in addCampaignEventRows order. */
    static final String[] ROW_COLUMNS = {"DATA", "OPERATOR", "OPERATORNAME", "CID", "ECI", "RNCID", "LAC", "RSSI",
            "PSC", "ECNO", "gsmArfcn", "utmsArfcn", "SNR", "lteRSRP", "lteRSRQ", "ltePCI", "lteCQI", "lteEarfcn",
            "nrCsiRsrp", "nrCsiRsrq", "nrCsiSinr", "nrSsRsrp", "nrSsRsrq", "nrSsSinr", "nrPCI", "nrArfcn", "nrCi",
            "LONGITUDE", "LATITUDE", "GpsAltitude", "GpsSpeed", "GENERATION", "testtype", "SINR", "BAND", "DLUL", "BW",
            "Tx_Pwr", "VC", "uarfcn", "ECIo", "SPSC", "RSCP_CPICH", "BCCHarfcn", "TCHRxLvl", "RxQ", "TX_PWR_Lvl",
            "RXSE", "TXSE", "RB", "MAXRB", "RAC", "RRC", "REGSTATUS", "RAT", "RxLvl", "NOM", "TIMINGADV",
            "FreqHopStatus", "BSIC", "RSSITX", "SIB", "MIMORI", "SCID", "RSRPDIFF", "SCELLRSRPDIFF", "CA", "SCNUM",
            "S1_BAND", "S1_PW", "S1_DL", "S1_PCI", "S1_TM", "S1_RSRP", "S1_RSRQ", "S1_SINR",
            "S2_BAND", "S2_PW", "S2_DL", "S2_PCI", "S2_TM", "S2_RSRP", "S2_RSRQ", "S2_SINR",
            "S3_BAND", "S3_PW", "S3_DL", "S3_PCI", "S3_TM", "S3_RSRP", "S3_RSRQ", "S3_SINR",
            "SSID___BSSID", "Wifi_Frequency", "Wifi_Distance", "Wifi_Rssi", "Wifi_Link_Speed", "CallType",
            "root_NrENDC", "root_NrscgFailureCause", "root_NrMSTC", "root_NrBand", "root_NrARFCN", "root_NrPCI",
            "root_NrCHBW", "root_NrBWP", "root_NrSRB", "root_NrSsb_Index", "root_NrSsb_Rsrp", "root_NrSCS",
            "root_NrRSRP", "root_NrRSRQ", "root_NrRSSI", "root_NrAvg_RSRP", "root_NrAvg_RSRQ", "root_NrAnt_RSRP_Diff",
            "root_NrSinr", "root_NrRi", "root_NrCqi", "root_NrAct_Ant", "root_NrTx_Pwr", "root_NrEndc_Total_Tx_Pwr",
            "root_NrTotal_Download", "root_NrTotal_Upload", "root_NrDownload", "root_NrLTE_Download", "root_NrUpload",
            "root_NrLTE_Upload", "root_NrMCS_Dl_Ul", "root_NrNum_Layer", "root_NrDl_Bler", "root_NrPdsch_Sinr",
            "root_NrDrb_Type", "root_NrBestSsbIndex", "root_NrBestRsrp", "root_DlMcs1", "root_DlMcs2", "root_UlMcs1",
            "root_PCell_TM"};

    private static final String[] SCHEMA;

    static {
        StringBuilder row = new StringBuilder("(flag INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, coordinate TEXT, iteration INTEGER");
        for (String c : ROW_COLUMNS) {
            row.append(", ").append(c).append(" TEXT");
        }
        row.append(", isServiceModeEnabled INTEGER, IsNeighbourCellEnabled INTEGER");
        for (int i = 1; i <= 10; i++) {
            row.append(", NeighbourCell_").append(i).append(" TEXT");
        }
        row.append(")");
        String events = "(flag INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, coordinate TEXT, param TEXT, value TEXT, "
                + "iteration INTEGER, testtype TEXT, BitRate TEXT, jitter TEXT DEFAULT '', loss_VS_Total_DataGrams TEXT DEFAULT '')";
        String stream = "(flag INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, coordinate TEXT, dlbyterate INTEGER, "
                + "streamteststatus TEXT, iteration INTEGER, videoresolution TEXT)";
        String ping = "(iteration INTEGER, start_time INTEGER, end_time INTEGER, status TEXT, sent INTEGER, received INTEGER, "
                + "errors INTEGER, rtt_min INTEGER, rtt_avg INTEGER, rtt_max INTEGER, rtt_mdev INTEGER, jitter INTEGER, " + NETWORK_COLUMNS + ")";
        String call = "(iteration INTEGER, start_time INTEGER, end_time INTEGER, duration INTEGER, setup_time INTEGER, status TEXT, "
                + NETWORK_COLUMNS + ", call_number TEXT)";
        String sms = "(iteration INTEGER, start_time INTEGER, end_time INTEGER, status TEXT, sms_sent_time INTEGER, "
                + "sms_sent_status TEXT, received_time INTEGER, " + NETWORK_COLUMNS + ")";
        String speed = "(iteration INTEGER, start_time INTEGER, end_time INTEGER, status TEXT, ftp_connection_time TEXT)";
        String update = "(iteration INTEGER, timestamp INTEGER, bytes INTEGER)";
        String streamResult = "(iteration INTEGER, start_time INTEGER, end_time INTEGER, status TEXT, video_duration INTEGER, "
                + "initialized_time INTEGER, loaded_time INTEGER, lag_time INTEGER, lag_count INTEGER, res240 INTEGER, "
                + "res360 INTEGER, res480 INTEGER, res720 INTEGER, res1080 INTEGER, res_high INTEGER)";
        String web = "(iteration INTEGER PRIMARY KEY, start_time INTEGER, end_time INTEGER, status TEXT, data INTEGER, "
                + "response_time INTEGER DEFAULT -1, visible_time INTEGER DEFAULT -1, page_loading_time INTEGER DEFAULT -1, "
                + "total_page_loading_time INTEGER DEFAULT -1)";
        String iperf = "(iteration INTEGER, start_time INTEGER, end_time INTEGER, status TEXT, TransferData TEXT, BitRate TEXT, "
                + "jitter TEXT, loss_VS_Total_DataGrams TEXT, isTCPorUDP INTEGER)";
        SCHEMA = new String[]{
                "config (campaign_name TEXT, start_time INTEGER, end_time INTEGER, status TEXT, apn TEXT, iterations INTEGER, "
                        + "delay INTEGER, ps_call_test INTEGER, ping_host TEXT, ping_packetsize INTEGER, ftp_server TEXT, "
                        + "ftp_user TEXT, ftp_password TEXT, ftp_file_path TEXT, ftp_file_size INTEGER, ftp_connections INTEGER, "
                        + "ftp_stop_time INTEGER, http_server TEXT, http_upload_server TEXT, phone_number TEXT, "
                        + "call_duration INTEGER, sms_phone_number TEXT, sms_wait_duration INTEGER, stream_url TEXT, "
                        + "stream_res TEXT, http_upload_file_size INTEGER, http_connections INTEGER, http_stop_time INTEGER, "
                        + "Is_Ssv_Enabled INTEGER, default_ftp_server INTEGER, Is_Survey INTEGER, webtest_url TEXT, "
                        + "iperf_url TEXT, Iperf_Duration INTEGER, iperf_upload INTEGER, Is_UDP_Test INTEGER, iperf_bandwidth TEXT, "
                        + "ftp_download_size INTEGER DEFAULT 0, http_download_size INTEGER DEFAULT 0, "
                        + "video_duration INTEGER DEFAULT 0, ping_resolved_ip TEXT, latitude TEXT, longitude TEXT, "
                        + "lbs_value INTEGER DEFAULT 0)",
                "campaign_events " + events, "campaign_events_failed " + events,
                "campaign_events_row " + row, "campaign_events_row_failed " + row,
                "stream_campaign_events " + stream, "stream_campaign_events_failed " + stream,
                "network_params (timestamp INTEGER, param TEXT, value TEXT)",
                "Handover (ID INTEGER PRIMARY KEY AUTOINCREMENT, CampaignId TEXT, TimeStamp INTEGER, Latitude TEXT, "
                        + "Longitude TEXT, PreviousCell TEXT, CurrentCell TEXT, PreviousNetwork TEXT, CurrentNetwork TEXT, "
                        + "Status TEXT, TestType TEXT, Operator TEXT, MNC TEXT, MCC TEXT, IsUpload INTEGER DEFAULT 0)",
                "IndoorMap (ID INTEGER PRIMARY KEY AUTOINCREMENT, PlaceName TEXT, Latitude REAL, Longitude REAL, Height REAL, "
                        + "Width REAL, Bearing REAL, FloorId TEXT, Image TEXT, IsSurvey INTEGER)",
                "Snapshot (snaplat REAL, snaplong REAL, snapimageurl TEXT, snaptimestamp INTEGER)",
                "Ssv_Cell_Details (Latitude REAL, Longitude REAL, Angle INTEGER, Cell_Id INTEGER, Color TEXT)",
                "ping_test " + ping, "ping_test_failed " + ping,
                "call_test " + call, "call_test_failed " + call,
                "sms_test " + sms, "sms_test_failed " + sms,
                "download_result " + speed, "download_result_failed " + speed,
                "upload_result " + speed, "upload_result_failed " + speed,
                "download_updates " + update, "upload_updates " + update,
                "httpdownload_result " + speed, "httpdownload_result_failed " + speed,
                "httpupload_result " + speed, "httpupload_result_failed " + speed,
                "httpdownload_updates " + update, "httpupload_updates " + update,
                "streamtest_result " + streamResult, "streamtest_result_failed " + streamResult,
                "stream_updates " + update,
                "HttpWebDetails " + web, "HttpWebDetailsFailed " + web,
                "Iperf_Download_Result " + iperf, "Iperf_Download_Result_Failed " + iperf,
                "Iperf_Upload_Result " + iperf, "Iperf_Upload_Result_Failed " + iperf,
                "Notifications (countposition INTEGER PRIMARY KEY, devicename TEXT, UUID TEXT, btstatus INTEGER)",
                "TestScript (script_name TEXT PRIMARY KEY, script TEXT)"};
    }

    private final Context mContext;
    private final SQLiteDatabase mDb;

    private Database(Context context, String name) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mDb = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        for (String table : SCHEMA) {
            mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    public static Database openDatabase(Context context, String name) {
        return new Database(context, name);
    }

    /**
     * Creates a new file for the campaign: "name.db", or "name_N.db" when that exists already, and
     * records its name under the "dbName" and "dbNameCreated" preferences and in currentDb.
     */
    public static Database createDatabase(Context context, String name) {
        String dbName = name + ".db";
        for (int i = 1; context.getDatabasePath(dbName).exists(); i++) {
            dbName = name + "_" + i + ".db";
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("dbName", dbName).putString("dbNameCreated", dbName).apply();
        currentDb = dbName;
        return new Database(context, dbName);
    }

    public void closeDatabase() {
        mDb.close();
    }

    /******************************* Campaign configuration *******************************/

    public boolean setCampaignConfig(String campaignName, long startTime, long endTime, String apn, int iterations,
                                     int delay, boolean psCallTest, String pingHost, int pingPacketSize,
                                     String ftpServer, String ftpUser, String ftpPassword, String ftpFilePath,
                                     long ftpFileSize, int ftpConnections, long ftpStopTime, String httpServer,
                                     String httpUploadServer, String phoneNumber, int callDuration,
                                     String smsPhoneNumber, int smsWaitDuration, String streamUrl, String streamRes,
                                     long httpUploadFileSize, int httpConnections, long httpStopTime,
                                     boolean ssvMode, boolean defaultFtpServer, boolean surveyTest, String webtestUrl,
                                     String iperfUrl, int iperfDuration, boolean iperfUpload, boolean iperfUdp,
                                     String iperfBandwidth) {
        ContentValues cv = new ContentValues();
        cv.put("campaign_name", campaignName);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("status", TestStatus.EXECUTING.name());
        cv.put("apn", apn);
        cv.put("iterations", iterations);
        cv.put("delay", delay);
        cv.put("ps_call_test", psCallTest);
        cv.put("ping_host", pingHost);
        cv.put("ping_packetsize", pingPacketSize);
        cv.put("ftp_server", ftpServer);
        cv.put("ftp_user", ftpUser);
        cv.put("ftp_password", ftpPassword);
        cv.put("ftp_file_path", ftpFilePath);
        cv.put("ftp_file_size", ftpFileSize);
        cv.put("ftp_connections", ftpConnections);
        cv.put("ftp_stop_time", ftpStopTime);
        cv.put("http_server", httpServer);
        cv.put("http_upload_server", httpUploadServer);
        cv.put("phone_number", phoneNumber);
        cv.put("call_duration", callDuration);
        cv.put("sms_phone_number", smsPhoneNumber);
        cv.put("sms_wait_duration", smsWaitDuration);
        cv.put("stream_url", streamUrl);
        cv.put("stream_res", streamRes);
        cv.put("http_upload_file_size", httpUploadFileSize);
        cv.put("http_connections", httpConnections);
        cv.put("http_stop_time", httpStopTime);
        cv.put("Is_Ssv_Enabled", ssvMode);
        cv.put("default_ftp_server", defaultFtpServer);
        cv.put("Is_Survey", surveyTest);
        cv.put("webtest_url", webtestUrl);
        cv.put("iperf_url", iperfUrl);
        cv.put("Iperf_Duration", iperfDuration);
        cv.put("iperf_upload", iperfUpload);
        cv.put("Is_UDP_Test", iperfUdp);
        cv.put("iperf_bandwidth", iperfBandwidth);
        mDb.delete("config", null, null);
        return mDb.insert("config", null, cv) != -1;
    }

    /** The config row; the static getters below read its first row. */
    public Cursor getConfigCursor() {
        Cursor c = mDb.query("config", null, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private static boolean first(Cursor c) {
        return c != null && c.moveToFirst();
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    /** The configuration the campaign ran with, or null when the cursor has no config row. */
    public static CampaignConfig getCampaignConfig(Cursor c) {
        if (!first(c)) {
            return null;
        }
        CampaignConfig cfg = new CampaignConfig(null);
        cfg.campaignName = string(c, "campaign_name");
        cfg.testStartTime = number(c, "start_time");
        cfg.apn = string(c, "apn");
        cfg.iterations = (int) number(c, "iterations");
        cfg.delay = (int) number(c, "delay");
        cfg.hasPsCallTest = number(c, "ps_call_test") != 0;
        cfg.pingHost = string(c, "ping_host");
        cfg.pingPacketSize = (int) number(c, "ping_packetsize");
        cfg.ftpServer = string(c, "ftp_server");
        cfg.ftpUser = string(c, "ftp_user");
        cfg.ftpPassword = string(c, "ftp_password");
        cfg.savePassword = cfg.ftpPassword != null;
        cfg.ftpFilePath = string(c, "ftp_file_path");
        cfg.ftpFileSize = number(c, "ftp_file_size");
        cfg.ftpConnections = (int) number(c, "ftp_connections");
        cfg.ftpStopTime = number(c, "ftp_stop_time");
        cfg.httpServer = string(c, "http_server");
        cfg.httpUploadServer = string(c, "http_upload_server");
        cfg.phoneNumber = string(c, "phone_number");
        cfg.callDuration = (int) number(c, "call_duration");
        cfg.smsPhoneNumber = string(c, "sms_phone_number");
        cfg.smsWaitDuration = (int) number(c, "sms_wait_duration");
        cfg.streamUrl = string(c, "stream_url");
        cfg.streamRes = string(c, "stream_res");
        cfg.videoduration = number(c, "video_duration");
        cfg.httpUploadFileSize = number(c, "http_upload_file_size");
        cfg.httpConnections = (int) number(c, "http_connections");
        cfg.httpStopTime = number(c, "http_stop_time");
        cfg.isSsvModeSelected = number(c, "Is_Ssv_Enabled") != 0;
        cfg.isDefaultFTPServer = number(c, "default_ftp_server") != 0;
        cfg.isSurveyTest = number(c, "Is_Survey") != 0;
        cfg.webtestURL = string(c, "webtest_url");
        cfg.iperfUrl = string(c, "iperf_url");
        cfg.iperfDuration = (int) number(c, "Iperf_Duration");
        cfg.isUploadSelectedForIperf = number(c, "iperf_upload") != 0;
        cfg.iperfIsUDPSelected = number(c, "Is_UDP_Test") != 0;
        cfg.iperfBandwidth = string(c, "iperf_bandwidth");
        return cfg;
    }

    /** Start time in ms; the campaign id is the device id, "/" and this value. */
    public static long getCampaignDate(Cursor c) {
        return first(c) ? number(c, "start_time") : 0;
    }

    public static long getCampaignEndDate(Cursor c) {
        return first(c) ? number(c, "end_time") : 0;
    }

    /** The TestStatus name stored for the campaign. */
    public static String getCampaignStatus(Cursor c) {
        return first(c) ? string(c, "status") : null;
    }

    public static long getFtpDownloadSize(Cursor c) {
        return first(c) ? number(c, "ftp_download_size") : 0;
    }

    public static long getHttpDownloadSize(Cursor c) {
        return first(c) ? number(c, "http_download_size") : 0;
    }

    public static long getVideoDuration(Cursor c) {
        return first(c) ? number(c, "video_duration") : 0;
    }

    public static String getPingResolvedIp(Cursor c) {
        return first(c) ? string(c, "ping_resolved_ip") : null;
    }

    public static int getLBSvalueNew(Cursor c) {
        return first(c) ? (int) number(c, "lbs_value") : 0;
    }

    private void setConfig(String column, Object value) {
        ContentValues cv = new ContentValues();
        if (value instanceof Long) {
            cv.put(column, (Long) value);
        } else if (value instanceof Integer) {
            cv.put(column, (Integer) value);
        } else {
            cv.put(column, (String) value);
        }
        mDb.update("config", cv, null, null);
    }

    public void setCampaignStatus(TestStatus status) {
        setConfig("status", status.name());
    }

    public void setCampaignEndTime(long endTime) {
        setConfig("end_time", endTime);
    }

    public void setFtpDownloadSize(long size) {
        setConfig("ftp_download_size", size);
    }

    public void setHttpDownloadSize(long size) {
        setConfig("http_download_size", size);
    }

    public void setVideoDuration(long duration) {
        setConfig("video_duration", duration);
    }

    public void setPingResolvedIp(String ip) throws IOException {
        setConfig("ping_resolved_ip", ip);
    }

    public void setLBSvalue(int value) {
        setConfig("lbs_value", value);
    }

    public void setLatLong(String latitude, String longitude) {
        ContentValues cv = new ContentValues();
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        mDb.update("config", cv, null, null);
    }

    /** Latitude and longitude stored at the start of the campaign, "0" when none were stored. */
    public String[] getLatLong() {
        String[] latLong = {"0", "0"};
        Cursor c = getConfigCursor();
        try {
            if (c.getCount() > 0) {
                String lat = string(c, "latitude");
                String lon = string(c, "longitude");
                latLong[0] = lat != null ? lat : "0";
                latLong[1] = lon != null ? lon : "0";
            }
        } finally {
            c.close();
        }
        return latLong;
    }

    /** Number of floor plans stored for the campaign (indoor test when above 0), -1 on error. */
    public int getIndoorCount() {
        try {
            Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM IndoorMap", null);
            try {
                return c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.e("Database.getIndoorCount()", e);
            return -1;
        }
    }

    /******************************* Event tables *******************************/

    private void addEvent(String table, long timeStamp, String coordinate, String param, String value, int iteration,
                          String testType, String bitRate, String jitter, String lossDatagrams) {
        ContentValues cv = new ContentValues();
        cv.put("timestamp", timeStamp);
        cv.put("coordinate", coordinate);
        cv.put("param", param);
        cv.put("value", value);
        cv.put("iteration", iteration);
        cv.put("testtype", testType);
        cv.put("BitRate", bitRate);
        if (jitter != null) {
            cv.put("jitter", jitter);
            cv.put("loss_VS_Total_DataGrams", lossDatagrams);
        }
        mDb.insert(table, null, cv);
    }

    public void addCampaignEvent(long timeStamp, String coordinate, String param, String value, int iteration,
                                 String testType, String bitRate) {
        addEvent("campaign_events", timeStamp, coordinate, param, value, iteration, testType, bitRate, null, null);
    }

    public void addCampaignEventFailed(long timeStamp, String coordinate, String param, String value, int iteration,
                                       String testType, String bitRate) {
        addEvent("campaign_events_failed", timeStamp, coordinate, param, value, iteration, testType, bitRate, null, null);
    }

    public void addUDPCampaignEvent(long timeStamp, String coordinate, String param, String value, int iteration,
                                    String testType, String bitRate, String jitter, String lossDatagrams) {
        addEvent("campaign_events", timeStamp, coordinate, param, value, iteration, testType, bitRate, jitter, lossDatagrams);
    }

    public void addUDPCampaignEventFailed(long timeStamp, String coordinate, String param, String value, int iteration,
                                          String testType, String bitRate, String jitter, String lossDatagrams) {
        addEvent("campaign_events_failed", timeStamp, coordinate, param, value, iteration, testType, bitRate, jitter,
                lossDatagrams);
    }

    private void addRow(String table, long timeStamp, String coordinate, long iteration, String[] values,
                        int serviceModeEnabled, int neighbourCellEnabled, String[] neighbours) {
        ContentValues cv = new ContentValues();
        cv.put("timestamp", timeStamp);
        cv.put("coordinate", coordinate);
        cv.put("iteration", iteration);
        for (int i = 0; i < ROW_COLUMNS.length; i++) {
            cv.put(ROW_COLUMNS[i], values[i]);
        }
        cv.put("isServiceModeEnabled", serviceModeEnabled);
        cv.put("IsNeighbourCellEnabled", neighbourCellEnabled);
        for (int i = 0; i < neighbours.length; i++) {
            cv.put("NeighbourCell_" + (i + 1), neighbours[i]);
        }
        mDb.insert(table, null, cv);
    }

    /** One radio sample per call; the values land in the ROW_COLUMNS columns in the same order. */
    public void addCampaignEventRows(long timeStamp, String coordinate, long iteration,
            String data, String operator, String operatorName, String cid, String eci, String rncid,
            String lac, String rssi, String psc, String ecno, String gsmArfcn, String utmsArfcn, String snr,
            String rsrp, String rsrq, String pci, String cqi, String earfcn, String nrCsiRsrp,
            String nrCsiRsrq, String nrCsiSinr, String nrSsRsrp, String nrSsRsrq, String nrSsSinr,
            String nrPci, String nrArfcn, String nrCi, String longitude, String latitiude, String extra1,
            String extra2, String generation, String testType, String sinr, String band, String dlUl,
            String bandWidth, String txpwr, String vc, String uarfcn, String ecio, String rscp1, String rscp,
            String bcch, String rxLvl, String rxq, String txpwrlvl, String rxse, String txse, String rbdlul,
            String maxrbdlul, String rac, String rrc, String regStatus, String rat, String tch, String nom,
            String timAdv, String freqHopStatus, String bsic, String rssitx, String sib19, String ri,
            String scid, String rsrpdiff, String scellrsrpdiff, String ca, String scnum, String s1Band,
            String s1Bw, String s1dl, String s1pci, String s1tm, String s1rsrp, String s1rsrq, String s1sinr,
            String s2Band, String s2Bw, String s2dl, String s2pci, String s2tm, String s2rsrp, String s2rsrq,
            String s2sinr, String s3Band, String s3Bw, String s3dl, String s3pci, String s3tm, String s3rsrp,
            String s3rsrq, String s3sinr, String wifiSSID, String wifiFrequecny, String wifiDistance,
            String wifiRSSI, String wifiLinkSpeed, String callType, String endcNr, String scgFailureCauseNr,
            String mstcNr, String bandNr, String arfcnNr, String pciNr, String chbwNr, String bwpNr,
            String srb3Nr, String ssbIndexNr, String ssbRsrpNr, String scsNr, String rsrpNr, String rsrqNr,
            String rssiNr, String avgRSRPNr, String avgRSRQNr, String antRsrpDiff, String sinrNr,
            String riNr, String cqiNr, String actAntNr, String txPwrNr, String enDCTotalTxPwr,
            String totalDownloadNr, String totalUploadNr, String downloadNr, String downloadLte,
            String uploadNr, String uploadLte, String mcsDlUlNr, String numLayerNr, String dlBlerNr,
            String pdschSinrNr, String drbTypeNr, String extra3, String extra4, String extra5, String extra6,
            String extra7, String extra8,
            int serviceModeEnabled, int neighbourCellEnabled, String neighbour1, String neighbour2,
            String neighbour3, String neighbour4, String neighbour5, String neighbour6, String neighbour7,
            String neighbour8, String neighbour9, String neighbour10) {
        addRow("campaign_events_row", timeStamp, coordinate, iteration, new String[]{
                data, operator, operatorName, cid, eci, rncid, lac, rssi, psc, ecno, gsmArfcn, utmsArfcn, snr,
                rsrp, rsrq, pci, cqi, earfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr,
                nrPci, nrArfcn, nrCi, longitude, latitiude, extra1, extra2, generation, testType, sinr, band,
                dlUl, bandWidth, txpwr, vc, uarfcn, ecio, rscp1, rscp, bcch, rxLvl, rxq, txpwrlvl, rxse, txse,
                rbdlul, maxrbdlul, rac, rrc, regStatus, rat, tch, nom, timAdv, freqHopStatus, bsic, rssitx,
                sib19, ri, scid, rsrpdiff, scellrsrpdiff, ca, scnum, s1Band, s1Bw, s1dl, s1pci, s1tm, s1rsrp,
                s1rsrq, s1sinr, s2Band, s2Bw, s2dl, s2pci, s2tm, s2rsrp, s2rsrq, s2sinr, s3Band, s3Bw, s3dl,
                s3pci, s3tm, s3rsrp, s3rsrq, s3sinr, wifiSSID, wifiFrequecny, wifiDistance, wifiRSSI,
                wifiLinkSpeed, callType, endcNr, scgFailureCauseNr, mstcNr, bandNr, arfcnNr, pciNr, chbwNr,
                bwpNr, srb3Nr, ssbIndexNr, ssbRsrpNr, scsNr, rsrpNr, rsrqNr, rssiNr, avgRSRPNr, avgRSRQNr,
                antRsrpDiff, sinrNr, riNr, cqiNr, actAntNr, txPwrNr, enDCTotalTxPwr, totalDownloadNr,
                totalUploadNr, downloadNr, downloadLte, uploadNr, uploadLte, mcsDlUlNr, numLayerNr, dlBlerNr,
                pdschSinrNr, drbTypeNr, extra3, extra4, extra5, extra6, extra7, extra8
        }, serviceModeEnabled, neighbourCellEnabled, new String[]{neighbour1, neighbour2, neighbour3, neighbour4,
                neighbour5, neighbour6, neighbour7, neighbour8, neighbour9, neighbour10});
    }

    public void addCampaignEventRowsFailed(long timeStamp, String coordinate, long iteration,
            String data, String operator, String operatorName, String cid, String eci, String rncid,
            String lac, String rssi, String psc, String ecno, String gsmArfcn, String utmsArfcn, String snr,
            String rsrp, String rsrq, String pci, String cqi, String earfcn, String nrCsiRsrp,
            String nrCsiRsrq, String nrCsiSinr, String nrSsRsrp, String nrSsRsrq, String nrSsSinr,
            String nrPci, String nrArfcn, String nrCi, String longitude, String latitiude, String extra1,
            String extra2, String generation, String testType, String sinr, String band, String dlUl,
            String bandWidth, String txpwr, String vc, String uarfcn, String ecio, String rscp1, String rscp,
            String bcch, String rxLvl, String rxq, String txpwrlvl, String rxse, String txse, String rbdlul,
            String maxrbdlul, String rac, String rrc, String regStatus, String rat, String tch, String nom,
            String timAdv, String freqHopStatus, String bsic, String rssitx, String sib19, String ri,
            String scid, String rsrpdiff, String scellrsrpdiff, String ca, String scnum, String s1Band,
            String s1Bw, String s1dl, String s1pci, String s1tm, String s1rsrp, String s1rsrq, String s1sinr,
            String s2Band, String s2Bw, String s2dl, String s2pci, String s2tm, String s2rsrp, String s2rsrq,
            String s2sinr, String s3Band, String s3Bw, String s3dl, String s3pci, String s3tm, String s3rsrp,
            String s3rsrq, String s3sinr, String wifiSSID, String wifiFrequecny, String wifiDistance,
            String wifiRSSI, String wifiLinkSpeed, String callType, String endcNr, String scgFailureCauseNr,
            String mstcNr, String bandNr, String arfcnNr, String pciNr, String chbwNr, String bwpNr,
            String srb3Nr, String ssbIndexNr, String ssbRsrpNr, String scsNr, String rsrpNr, String rsrqNr,
            String rssiNr, String avgRSRPNr, String avgRSRQNr, String antRsrpDiff, String sinrNr,
            String riNr, String cqiNr, String actAntNr, String txPwrNr, String enDCTotalTxPwr,
            String totalDownloadNr, String totalUploadNr, String downloadNr, String downloadLte,
            String uploadNr, String uploadLte, String mcsDlUlNr, String numLayerNr, String dlBlerNr,
            String pdschSinrNr, String drbTypeNr, String extra3, String extra4, String extra5, String extra6,
            String extra7, String extra8,
            int serviceModeEnabled, int neighbourCellEnabled, String neighbour1, String neighbour2,
            String neighbour3, String neighbour4, String neighbour5, String neighbour6, String neighbour7,
            String neighbour8, String neighbour9, String neighbour10) {
        addRow("campaign_events_row_failed", timeStamp, coordinate, iteration, new String[]{
                data, operator, operatorName, cid, eci, rncid, lac, rssi, psc, ecno, gsmArfcn, utmsArfcn, snr,
                rsrp, rsrq, pci, cqi, earfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr,
                nrPci, nrArfcn, nrCi, longitude, latitiude, extra1, extra2, generation, testType, sinr, band,
                dlUl, bandWidth, txpwr, vc, uarfcn, ecio, rscp1, rscp, bcch, rxLvl, rxq, txpwrlvl, rxse, txse,
                rbdlul, maxrbdlul, rac, rrc, regStatus, rat, tch, nom, timAdv, freqHopStatus, bsic, rssitx,
                sib19, ri, scid, rsrpdiff, scellrsrpdiff, ca, scnum, s1Band, s1Bw, s1dl, s1pci, s1tm, s1rsrp,
                s1rsrq, s1sinr, s2Band, s2Bw, s2dl, s2pci, s2tm, s2rsrp, s2rsrq, s2sinr, s3Band, s3Bw, s3dl,
                s3pci, s3tm, s3rsrp, s3rsrq, s3sinr, wifiSSID, wifiFrequecny, wifiDistance, wifiRSSI,
                wifiLinkSpeed, callType, endcNr, scgFailureCauseNr, mstcNr, bandNr, arfcnNr, pciNr, chbwNr,
                bwpNr, srb3Nr, ssbIndexNr, ssbRsrpNr, scsNr, rsrpNr, rsrqNr, rssiNr, avgRSRPNr, avgRSRQNr,
                antRsrpDiff, sinrNr, riNr, cqiNr, actAntNr, txPwrNr, enDCTotalTxPwr, totalDownloadNr,
                totalUploadNr, downloadNr, downloadLte, uploadNr, uploadLte, mcsDlUlNr, numLayerNr, dlBlerNr,
                pdschSinrNr, drbTypeNr, extra3, extra4, extra5, extra6, extra7, extra8
        }, serviceModeEnabled, neighbourCellEnabled, new String[]{neighbour1, neighbour2, neighbour3, neighbour4,
                neighbour5, neighbour6, neighbour7, neighbour8, neighbour9, neighbour10});
    }

    private void addStreamEvent(String table, long timeStamp, String coordinate, long dlByteRate, String status,
                                int iteration, String resolution) {
        ContentValues cv = new ContentValues();
        cv.put("timestamp", timeStamp);
        cv.put("coordinate", coordinate);
        cv.put("dlbyterate", dlByteRate);
        cv.put("streamteststatus", status);
        cv.put("iteration", iteration);
        cv.put("videoresolution", resolution);
        mDb.insert(table, null, cv);
    }

    public void addStreamCampaignEvent(long timeStamp, String coordinate, long dlByteRate, String status, int iteration,
                                       String resolution) {
        addStreamEvent("stream_campaign_events", timeStamp, coordinate, dlByteRate, status, iteration, resolution);
    }

    public void addStreamCampaignEventFailed(long timeStamp, String coordinate, long dlByteRate, String status,
                                             int iteration, String resolution) {
        addStreamEvent("stream_campaign_events_failed", timeStamp, coordinate, dlByteRate, status, iteration, resolution);
    }

    /** Rows of a table in insertion order, each as column name to value (numbers as Long/Double). */
    List<ContentValues> rows(String table, String selection, String[] args, String orderBy) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        Cursor c = mDb.query(table, null, selection, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String name = c.getColumnName(i);
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            cv.put(name, c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            cv.put(name, c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            cv.putNull(name);
                            break;
                        default:
                            cv.put(name, c.getString(i));
                    }
                }
                list.add(cv);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static List<ContentValues> getAllCampaignEventsFailed(Database db) {
        return db.rows("campaign_events_failed", null, null, "flag");
    }

    public static List<ContentValues> getAllCampaignEventsFailedRow(Database db) {
        return db.rows("campaign_events_row_failed", null, null, "flag");
    }

    public static List<ContentValues> getAllStreamCampaignEventsFailed(Database db) {
        return db.rows("stream_campaign_events_failed", null, null, "flag");
    }

    private long timeStamp(String function) {
        Cursor c = mDb.rawQuery("SELECT " + function + "(timestamp) FROM campaign_events_row_failed", null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public static long getAllCampaignEventsFailedRowFirstTimeStamp(Database db) {
        return db.timeStamp("MIN");
    }

    public static long getAllCampaignEventsFailedRowLastTimeStamp(Database db) {
        return db.timeStamp("MAX");
    }

    /** Empties a table once its rows have been accepted by the server. */
    public void deleteFailedTable(Context context, String table) {
        mDb.delete(table, null, null);
    }

    /** Deletes the event rows whose flag lies in [start, end], the range the server confirmed. */
    public void deleteFailedTableWithRowCount(Context context, String table, int start, int end) {
        mDb.delete(table, "flag BETWEEN ? AND ?", new String[]{String.valueOf(start), String.valueOf(end)});
    }

    public void deleteFailedTableRow(Context context, String table, int iteration) {
        mDb.delete(table, "iteration = ?", new String[]{String.valueOf(iteration)});
    }

    /******************************* Network parameters, handovers, indoor data *******************************/

    /** Logs the new value of a radio or location parameter; NetParams reads the log back by time. */
    public void addNetworkParameterChange(String param, String value) {
        ContentValues cv = new ContentValues();
        cv.put("timestamp", System.currentTimeMillis());
        cv.put("param", param);
        cv.put("value", value);
        mDb.insert("network_params", null, cv);
    }

    public void putHandoverData(String campaignId, long timeStamp, String latitude, String longitude,
                                String previousCell, String currentCell, String previousNetwork,
                                String currentNetwork, String status, String testType, String operator, String mnc,
                                String mcc) {
        ContentValues cv = new ContentValues();
        cv.put("CampaignId", campaignId);
        cv.put("TimeStamp", timeStamp);
        cv.put("Latitude", latitude);
        cv.put("Longitude", longitude);
        cv.put("PreviousCell", previousCell);
        cv.put("CurrentCell", currentCell);
        cv.put("PreviousNetwork", previousNetwork);
        cv.put("CurrentNetwork", currentNetwork);
        cv.put("Status", status);
        cv.put("TestType", testType);
        cv.put("Operator", operator);
        cv.put("MNC", mnc);
        cv.put("MCC", mcc);
        mDb.insert("Handover", null, cv);
    }

    /** Handover rows by ID; only those not yet uploaded when pendingOnly is set. */
    public List<ContentValues> getHandoverData(boolean pendingOnly) {
        return rows("Handover", pendingOnly ? "IsUpload = 0" : null, null, "ID");
    }

    /** Marks the handover rows with ID in [startId, endId] as uploaded. */
    public void updateHandoverData(int startId, int endId) {
        ContentValues cv = new ContentValues();
        cv.put("IsUpload", 1);
        mDb.update("Handover", cv, "ID BETWEEN ? AND ?", new String[]{String.valueOf(startId), String.valueOf(endId)});
    }

    /**
     * Stores the cell towers picked for an SSV campaign ({"Lat", "Long", "CID", "AzimuthAngle"}
     * objects) with the colour of their azimuth sector.
     */
    public void addedMultipleData(JSONArray towers) {
        if (towers == null) {
            return;
        }
        String[] colours = mContext.getResources().getStringArray(R.array.azimuth_hex_color_code);
        for (int i = 0; i < towers.length(); i++) {
            JSONObject tower = towers.optJSONObject(i);
            if (tower == null) {
                continue;
            }
            int angle = tower.optInt("AzimuthAngle");
            ContentValues cv = new ContentValues();
            cv.put("Latitude", tower.optDouble("Lat"));
            cv.put("Longitude", tower.optDouble("Long"));
            cv.put("Angle", angle);
            cv.put("Cell_Id", tower.optInt("CID"));
            cv.put("Color", angle >= 1 && angle <= colours.length ? colours[angle - 1] : null);
            mDb.insert("Ssv_Cell_Details", null, cv);
        }
    }

    /******************************* Bluetooth sync channels and test scripts (SyncUUIDtable.db) *******************************/

    /**
     * Stores the UUID of sync channel countposition (1 to 4); a new channel row starts with btStatus.
     * A known row keeps its device name and connection state, which the links set.
     */
    public void insertOrUpdateNotificationsTableNew(String deviceName, String uuid, int btStatus, int countPosition) {
        ContentValues cv = new ContentValues();
        cv.put("UUID", uuid);
        if (mDb.update("Notifications", cv, "countposition = ?", new String[]{String.valueOf(countPosition)}) == 0) {
            cv.put("btstatus", btStatus);
            cv.put("countposition", countPosition);
            cv.put("devicename", deviceName);
            mDb.insert("Notifications", null, cv);
        }
    }

    /** Names the paired device that serves sync channel countPosition. */
    public void updateNotificationReadStatus(String deviceName, int countPosition) {
        ContentValues cv = new ContentValues();
        cv.put("devicename", deviceName);
        mDb.update("Notifications", cv, "countposition = ?", new String[]{String.valueOf(countPosition)});
    }

    /** Connection state (1 connected, 0 not) of sync channel countPosition. */
    public void updateBTStatus(int countPosition, int btStatus) {
        ContentValues cv = new ContentValues();
        cv.put("btstatus", btStatus);
        mDb.update("Notifications", cv, "countposition = ?", new String[]{String.valueOf(countPosition)});
    }

    public ArrayList<IndoorSyncActivity.DeviceModel> getDeviceModelList() {
        ArrayList<IndoorSyncActivity.DeviceModel> list = new ArrayList<IndoorSyncActivity.DeviceModel>();
        for (ContentValues row : rows("Notifications", null, null, "countposition")) {
            IndoorSyncActivity.DeviceModel model = new IndoorSyncActivity.DeviceModel();
            model.UUID = row.getAsString("UUID");
            model.countposition = row.getAsInteger("countposition");
            model.btstatus = row.getAsInteger("btstatus");
            model.devicename = row.getAsString("devicename");
            list.add(model);
        }
        return list;
    }

    /** Saves a test script fetched from the server under its "CampaignName". */
    public void insertOrUpdateTestScriptTableNew(JSONObject script) {
        ContentValues cv = new ContentValues();
        cv.put("script_name", script.optString("CampaignName"));
        cv.put("script", script.toString());
        mDb.insertWithOnConflict("TestScript", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<String> getTestScriptListSpinner() {
        List<String> names = new ArrayList<String>();
        for (ContentValues row : rows("TestScript", null, null, "script_name")) {
            names.add(row.getAsString("script_name"));
        }
        return names;
    }

    public ArrayList<CampaignConfig> getTestScriptList() {
        ArrayList<CampaignConfig> list = new ArrayList<CampaignConfig>();
        for (String name : getTestScriptListSpinner()) {
            list.add(getTestScriptvalues(name));
        }
        return list;
    }

    /** The name and the call and SMS numbers of a stored test script; empty when there is none. */
    public CampaignConfig getTestScriptvalues(String name) {
        CampaignConfig cfg = new CampaignConfig(null);
        List<ContentValues> found = rows("TestScript", "script_name = ?", new String[]{name}, null);
        if (!found.isEmpty()) {
            try {
                JSONObject script = new JSONObject(found.get(0).getAsString("script"));
                cfg.campaignName = script.optString("CampaignName", null);
                cfg.phoneNumber = script.optString("PhoneNumber", null);
                cfg.smsPhoneNumber = script.optString("SmsPhoneNumber", null);
            } catch (Exception e) {
                Log.e("Database.getTestScriptvalues()", e);
            }
        }
        return cfg;
    }

    /**
     * Radio and location parameters over a time window, as text for uploads and CSV files. The plain
     * getters give every value the parameter had in [start, end], in order and joined by ";", starting
     * with the one in force at start: from the network_params change log for the parameters Campaign
     * logs there, from the campaign_events_row samples for the others. The "Binary" getters give the
     * single sample of the window (the first one, or the last one before it) from campaign_events_row.
     * An empty string means no value was recorded.
     */
    public static class NetParams {
        private final Database mDatabase;
        private final Map<String, List<Object[]>> mChanges = new HashMap<String, List<Object[]>>();
        private long mWindowStart = -1;
        private long mWindowEnd = -1;
        private List<ContentValues> mWindowRows;

        public NetParams(Database db) {
            mDatabase = db;
            for (ContentValues change : db.rows("network_params", null, null, "timestamp, rowid")) {
                List<Object[]> list = mChanges.get(change.getAsString("param"));
                if (list == null) {
                    list = new ArrayList<Object[]>();
                    mChanges.put(change.getAsString("param"), list);
                }
                list.add(new Object[]{change.getAsLong("timestamp"), change.getAsString("value")});
            }
        }

        private static String join(LinkedHashSet<String> values) {
            StringBuilder sb = new StringBuilder();
            for (String v : values) {
                sb.append(sb.length() > 0 ? ";" : "").append(v);
            }
            return sb.toString();
        }

        private String logged(String param, long start, long end) {
            LinkedHashSet<String> values = new LinkedHashSet<String>();
            String inForce = null;
            List<Object[]> changes = mChanges.get(param);
            if (changes != null) {
                for (Object[] change : changes) {
                    long ts = (Long) change[0];
                    if (ts > end) {
                        break;
                    }
                    if (ts <= start) {
                        inForce = (String) change[1];
                    } else {
                        if (inForce != null) {
                            values.add(inForce);
                            inForce = null;
                        }
                        values.add((String) change[1]);
                    }
                }
            }
            if (inForce != null) {
                values.add(inForce);
            }
            values.remove(null);
            return join(values);
        }

        /** The samples of [start, end], or the last sample before start when the window has none. */
        private List<ContentValues> window(long start, long end) {
            if (mWindowRows == null || start != mWindowStart || end != mWindowEnd) {
                String[] args = {String.valueOf(start), String.valueOf(end)};
                mWindowRows = mDatabase.rows("campaign_events_row", "timestamp BETWEEN ? AND ?", args, "timestamp, flag");
                if (mWindowRows.isEmpty()) {
                    mWindowRows = mDatabase.rows("campaign_events_row", "timestamp < ?", new String[]{args[0]},
                            "timestamp DESC, flag DESC LIMIT 1");
                }
                mWindowStart = start;
                mWindowEnd = end;
            }
            return mWindowRows;
        }

        private String between(String column, long start, long end) {
            LinkedHashSet<String> values = new LinkedHashSet<String>();
            for (ContentValues row : window(start, end)) {
                values.add(row.getAsString(column));
            }
            values.remove(null);
            return join(values);
        }

        private String sample(String column, long start, long end) {
            List<ContentValues> rows = window(start, end);
            String value = rows.isEmpty() ? null : rows.get(0).getAsString(column);
            return value != null ? value : "";
        }

        /** eNB id (ECI / 256) or local cell id (ECI % 256) of each ECI value; other text is kept. */
        private static String cell(String ecis, boolean enb) {
            LinkedHashSet<String> values = new LinkedHashSet<String>();
            for (String eci : ecis.split(";")) {
                try {
                    long v = Long.parseLong(eci.trim());
                    values.add(String.valueOf(enb ? v / 256 : v % 256));
                } catch (NumberFormatException e) {
                    values.add(eci);
                }
            }
            return join(values);
        }

        public String getBSIC(long start, long end) { return between("BSIC", start, end); }
        public String getBand(long start, long end) { return between("BAND", start, end); }
        public String getBcchArfcn(long start, long end) { return between("BCCHarfcn", start, end); }
        public String getBinaryBSIC(long start, long end) { return sample("BSIC", start, end); }
        public String getBinaryBand(long start, long end) { return sample("BAND", start, end); }
        public String getBinaryBcchArfcn(long start, long end) { return sample("BCCHarfcn", start, end); }
        public String getBinaryBw(long start, long end) { return sample("BW", start, end); }
        public String getBinaryCA(long start, long end) { return sample("CA", start, end); }
        public String getBinaryCidBetween(long start, long end) { return sample("CID", start, end); }
        public String getBinaryDlulfrequency(long start, long end) { return sample("DLUL", start, end); }
        public String getBinaryEcio(long start, long end) { return sample("ECIo", start, end); }
        public String getBinaryEcnoBetween(long start, long end) { return sample("ECNO", start, end); }
        public String getBinaryFreqHopStatus(long start, long end) { return sample("FreqHopStatus", start, end); }
        public String getBinaryGPSAltitudeBetween(long start, long end) { return sample("GpsAltitude", start, end); }
        public String getBinaryGPSSpeedBetween(long start, long end) { return sample("GpsSpeed", start, end); }
        public String getBinaryGsmArfcnBetween(long start, long end) { return sample("gsmArfcn", start, end); }
        public String getBinaryLCidBetween(long start, long end) { return cell(sample("ECI", start, end), false); }
        public String getBinaryLacBetween(long start, long end) { return sample("LAC", start, end); }
        public String getBinaryLatitude(long start, long end) { return sample("LATITUDE", start, end); }
        public String getBinaryLongitude(long start, long end) { return sample("LONGITUDE", start, end); }
        public String getBinaryLteCqiBetween(long start, long end) { return sample("lteCQI", start, end); }
        public String getBinaryLteEarfcnBetween(long start, long end) { return sample("lteEarfcn", start, end); }
        public String getBinaryLtePciBetween(long start, long end) { return sample("ltePCI", start, end); }
        public String getBinaryLteRsrpBetween(long start, long end) { return sample("lteRSRP", start, end); }
        public String getBinaryLteRsrqBetween(long start, long end) { return sample("lteRSRQ", start, end); }
        public String getBinaryLteSnrBetween(long start, long end) { return sample("SNR", start, end); }
        public String getBinaryMAXRB(long start, long end) { return sample("MAXRB", start, end); }
        public String getBinaryMIMORI(long start, long end) { return sample("MIMORI", start, end); }
        public String getBinaryNOM(long start, long end) { return sample("NOM", start, end); }
        public String getBinaryNrArfcnBetween(long start, long end) { return sample("nrArfcn", start, end); }
        public String getBinaryNrCiBetween(long start, long end) { return sample("nrCi", start, end); }
        public String getBinaryNrCsiRsrpBetween(long start, long end) { return sample("nrCsiRsrp", start, end); }
        public String getBinaryNrCsiRsrqBetween(long start, long end) { return sample("nrCsiRsrq", start, end); }
        public String getBinaryNrCsiSinrBetween(long start, long end) { return sample("nrCsiSinr", start, end); }
        public String getBinaryNrPciBetween(long start, long end) { return sample("nrPCI", start, end); }
        public String getBinaryNrSsRsrpBetween(long start, long end) { return sample("nrSsRsrp", start, end); }
        public String getBinaryNrSsRsrqBetween(long start, long end) { return sample("nrSsRsrq", start, end); }
        public String getBinaryNrSsSinrBetween(long start, long end) { return sample("nrSsSinr", start, end); }
        public String getBinaryNr_Service_Act_Ant(long start, long end) { return sample("root_NrAct_Ant", start, end); }
        public String getBinaryNr_Service_Ant_Rsrp_Diff(long start, long end) { return sample("root_NrAnt_RSRP_Diff", start, end); }
        public String getBinaryNr_Service_Arfcn(long start, long end) { return sample("root_NrARFCN", start, end); }
        public String getBinaryNr_Service_Avg_Rsrp(long start, long end) { return sample("root_NrAvg_RSRP", start, end); }
        public String getBinaryNr_Service_Avg_Rsrq(long start, long end) { return sample("root_NrAvg_RSRQ", start, end); }
        public String getBinaryNr_Service_Band(long start, long end) { return sample("root_NrBand", start, end); }
        public String getBinaryNr_Service_Best_Rsrp(long start, long end) { return sample("root_NrBestRsrp", start, end); }
        public String getBinaryNr_Service_Best_Ssb_Index(long start, long end) { return sample("root_NrBestSsbIndex", start, end); }
        public String getBinaryNr_Service_Bwp(long start, long end) { return sample("root_NrBWP", start, end); }
        public String getBinaryNr_Service_Chbw(long start, long end) { return sample("root_NrCHBW", start, end); }
        public String getBinaryNr_Service_Cqi(long start, long end) { return sample("root_NrCqi", start, end); }
        public String getBinaryNr_Service_Dl_Bler(long start, long end) { return sample("root_NrDl_Bler", start, end); }
        public String getBinaryNr_Service_Download(long start, long end) { return sample("root_NrDownload", start, end); }
        public String getBinaryNr_Service_Drb_Type(long start, long end) { return sample("root_NrDrb_Type", start, end); }
        public String getBinaryNr_Service_Endc(long start, long end) { return sample("root_NrENDC", start, end); }
        public String getBinaryNr_Service_Endc_Total_Tx_Pwr(long start, long end) { return sample("root_NrEndc_Total_Tx_Pwr", start, end); }
        public String getBinaryNr_Service_Lte_Download(long start, long end) { return sample("root_NrLTE_Download", start, end); }
        public String getBinaryNr_Service_Lte_Upload(long start, long end) { return sample("root_NrLTE_Upload", start, end); }
        public String getBinaryNr_Service_MSTC(long start, long end) { return sample("root_NrMSTC", start, end); }
        public String getBinaryNr_Service_Mcs_Dl_Ul(long start, long end) { return sample("root_NrMCS_Dl_Ul", start, end); }
        public String getBinaryNr_Service_Num_Layer(long start, long end) { return sample("root_NrNum_Layer", start, end); }
        public String getBinaryNr_Service_Pci(long start, long end) { return sample("root_NrPCI", start, end); }
        public String getBinaryNr_Service_Pdsch_Sinr(long start, long end) { return sample("root_NrPdsch_Sinr", start, end); }
        public String getBinaryNr_Service_Ri(long start, long end) { return sample("root_NrRi", start, end); }
        public String getBinaryNr_Service_Rsrp(long start, long end) { return sample("root_NrRSRP", start, end); }
        public String getBinaryNr_Service_Rsrq(long start, long end) { return sample("root_NrRSRQ", start, end); }
        public String getBinaryNr_Service_Rssi(long start, long end) { return sample("root_NrRSSI", start, end); }
        public String getBinaryNr_Service_SCG_Failure_Cause(long start, long end) { return sample("root_NrscgFailureCause", start, end); }
        public String getBinaryNr_Service_Scs(long start, long end) { return sample("root_NrSCS", start, end); }
        public String getBinaryNr_Service_Sinr(long start, long end) { return sample("root_NrSinr", start, end); }
        public String getBinaryNr_Service_Srb(long start, long end) { return sample("root_NrSRB", start, end); }
        public String getBinaryNr_Service_Ssb_Index(long start, long end) { return sample("root_NrSsb_Index", start, end); }
        public String getBinaryNr_Service_Ssb_RSRP(long start, long end) { return sample("root_NrSsb_Rsrp", start, end); }
        public String getBinaryNr_Service_Total_Download(long start, long end) { return sample("root_NrTotal_Download", start, end); }
        public String getBinaryNr_Service_Total_Upload(long start, long end) { return sample("root_NrTotal_Upload", start, end); }
        public String getBinaryNr_Service_Tx_Power(long start, long end) { return sample("root_NrTx_Pwr", start, end); }
        public String getBinaryNr_Service_Upload(long start, long end) { return sample("root_NrUpload", start, end); }
        public String getBinaryPscBetween(long start, long end) { return sample("PSC", start, end); }
        public String getBinaryRAC(long start, long end) { return sample("RAC", start, end); }
        public String getBinaryRAT(long start, long end) { return sample("RAT", start, end); }
        public String getBinaryRB(long start, long end) { return sample("RB", start, end); }
        public String getBinaryRRC(long start, long end) { return sample("RRC", start, end); }
        public String getBinaryRSRPDIFF(long start, long end) { return sample("RSRPDIFF", start, end); }
        public String getBinaryRSSITX(long start, long end) { return sample("RSSITX", start, end); }
        public String getBinaryRXSE(long start, long end) { return sample("RXSE", start, end); }
        public String getBinaryRegistrationStatus(long start, long end) { return sample("REGSTATUS", start, end); }
        public String getBinaryRncidBetween(long start, long end) { return sample("RNCID", start, end); }
        public String getBinaryRscpCpich(long start, long end) { return sample("RSCP_CPICH", start, end); }
        public String getBinaryRssiBetween(long start, long end) { return sample("RSSI", start, end); }
        public String getBinaryRxLvl(long start, long end) { return sample("RxLvl", start, end); }
        public String getBinaryRxQ(long start, long end) { return sample("RxQ", start, end); }
        public String getBinaryS1_BAND(long start, long end) { return sample("S1_BAND", start, end); }
        public String getBinaryS1_DL(long start, long end) { return sample("S1_DL", start, end); }
        public String getBinaryS1_PCI(long start, long end) { return sample("S1_PCI", start, end); }
        public String getBinaryS1_PW(long start, long end) { return sample("S1_PW", start, end); }
        public String getBinaryS1_RSRP(long start, long end) { return sample("S1_RSRP", start, end); }
        public String getBinaryS1_RSRQ(long start, long end) { return sample("S1_RSRQ", start, end); }
        public String getBinaryS1_SINR(long start, long end) { return sample("S1_SINR", start, end); }
        public String getBinaryS1_TM(long start, long end) { return sample("S1_TM", start, end); }
        public String getBinaryS2_BAND(long start, long end) { return sample("S2_BAND", start, end); }
        public String getBinaryS2_DL(long start, long end) { return sample("S2_DL", start, end); }
        public String getBinaryS2_PCI(long start, long end) { return sample("S2_PCI", start, end); }
        public String getBinaryS2_PW(long start, long end) { return sample("S2_PW", start, end); }
        public String getBinaryS2_RSRP(long start, long end) { return sample("S2_RSRP", start, end); }
        public String getBinaryS2_RSRQ(long start, long end) { return sample("S2_RSRQ", start, end); }
        public String getBinaryS2_SINR(long start, long end) { return sample("S2_SINR", start, end); }
        public String getBinaryS2_TM(long start, long end) { return sample("S2_TM", start, end); }
        public String getBinaryS3_BAND(long start, long end) { return sample("S3_BAND", start, end); }
        public String getBinaryS3_DL(long start, long end) { return sample("S3_DL", start, end); }
        public String getBinaryS3_PCI(long start, long end) { return sample("S3_PCI", start, end); }
        public String getBinaryS3_PW(long start, long end) { return sample("S3_PW", start, end); }
        public String getBinaryS3_RSRP(long start, long end) { return sample("S3_RSRP", start, end); }
        public String getBinaryS3_RSRQ(long start, long end) { return sample("S3_RSRQ", start, end); }
        public String getBinaryS3_SINR(long start, long end) { return sample("S3_SINR", start, end); }
        public String getBinaryS3_TM(long start, long end) { return sample("S3_TM", start, end); }
        public String getBinarySCELLRSRPDIFF(long start, long end) { return sample("SCELLRSRPDIFF", start, end); }
        public String getBinarySCID(long start, long end) { return sample("SCID", start, end); }
        public String getBinarySC_NUM(long start, long end) { return sample("SCNUM", start, end); }
        public String getBinarySIB(long start, long end) { return sample("SIB", start, end); }
        public String getBinarySPSC(long start, long end) { return sample("SPSC", start, end); }
        public String getBinarySinr(long start, long end) { return sample("SINR", start, end); }
        public String getBinaryTXSE(long start, long end) { return sample("TXSE", start, end); }
        public String getBinaryTchRxLvl(long start, long end) { return sample("TCHRxLvl", start, end); }
        public String getBinaryTimingAdvance(long start, long end) { return sample("TIMINGADV", start, end); }
        public String getBinaryTxPwr(long start, long end) { return sample("Tx_Pwr", start, end); }
        public String getBinaryTxPwrLvl(long start, long end) { return sample("TX_PWR_Lvl", start, end); }
        public String getBinaryUarfcn(long start, long end) { return sample("uarfcn", start, end); }
        public String getBinaryUtmsArfcnBetween(long start, long end) { return sample("utmsArfcn", start, end); }
        public String getBinaryWifiDistanceBetween(long start, long end) { return sample("Wifi_Distance", start, end); }
        public String getBinaryWifiFrequencyBetween(long start, long end) { return sample("Wifi_Frequency", start, end); }
        public String getBinaryWifiLinkSpeedBetween(long start, long end) { return sample("Wifi_Link_Speed", start, end); }
        public String getBinaryWifiRSSIBetween(long start, long end) { return sample("Wifi_Rssi", start, end); }
        public String getBinaryWifiSSIDBetween(long start, long end) { return sample("SSID___BSSID", start, end); }
        public String getBinary_NeighbourCell_1(long start, long end) { return sample("NeighbourCell_1", start, end); }
        public String getBinary_NeighbourCell_10(long start, long end) { return sample("NeighbourCell_10", start, end); }
        public String getBinary_NeighbourCell_2(long start, long end) { return sample("NeighbourCell_2", start, end); }
        public String getBinary_NeighbourCell_3(long start, long end) { return sample("NeighbourCell_3", start, end); }
        public String getBinary_NeighbourCell_4(long start, long end) { return sample("NeighbourCell_4", start, end); }
        public String getBinary_NeighbourCell_5(long start, long end) { return sample("NeighbourCell_5", start, end); }
        public String getBinary_NeighbourCell_6(long start, long end) { return sample("NeighbourCell_6", start, end); }
        public String getBinary_NeighbourCell_7(long start, long end) { return sample("NeighbourCell_7", start, end); }
        public String getBinary_NeighbourCell_8(long start, long end) { return sample("NeighbourCell_8", start, end); }
        public String getBinary_NeighbourCell_9(long start, long end) { return sample("NeighbourCell_9", start, end); }
        public String getBinary_Service_Dl_Mcs_1(long start, long end) { return sample("root_DlMcs1", start, end); }
        public String getBinary_Service_Dl_Mcs_2(long start, long end) { return sample("root_DlMcs2", start, end); }
        public String getBinary_Service_Pcell_Tm(long start, long end) { return sample("root_PCell_TM", start, end); }
        public String getBinary_Service_Ul_Mcs_1(long start, long end) { return sample("root_UlMcs1", start, end); }
        public String getBinaryeNBidBetween(long start, long end) { return cell(sample("ECI", start, end), true); }
        public String getBinarynetworkDataBetween(long start, long end) { return sample("DATA", start, end); }
        public String getBinarynetworkOperatorBetween(long start, long end) { return sample("OPERATOR", start, end); }
        public String getBinarynetworkOperatorNameBetween(long start, long end) { return sample("OPERATORNAME", start, end); }
        public String getBinarynetworkTypeBetween(long start, long end) { return sample("GENERATION", start, end); }
        public String getBw(long start, long end) { return between("BW", start, end); }
        public String getCA(long start, long end) { return between("CA", start, end); }
        public String getCidBetween(long start, long end) { return logged("CID", start, end); }
        public String getDlulfrequency(long start, long end) { return between("DLUL", start, end); }
        public String getEcio(long start, long end) { return between("ECIo", start, end); }
        public String getEcnoBetween(long start, long end) { return between("ECNO", start, end); }
        public String getFreqHopStatus(long start, long end) { return between("FreqHopStatus", start, end); }
        public String getGsmArfcnBetween(long start, long end) { return between("gsmArfcn", start, end); }
        public String getLCidBetween(long start, long end) { return cell(between("ECI", start, end), false); }
        public String getLacBetween(long start, long end) { return logged("LAC", start, end); }
        public String getLatitude(long start, long end) { return logged("LATITUDE", start, end); }
        public String getLongitude(long start, long end) { return logged("LONGITUDE", start, end); }
        public String getLteCqiBetween(long start, long end) { return logged("lteCQI", start, end); }
        public String getLteEarfcnBetween(long start, long end) { return between("lteEarfcn", start, end); }
        public String getLtePciBetween(long start, long end) { return logged("ltePCI", start, end); }
        public String getLteRsrpBetween(long start, long end) { return logged("lteRSRP", start, end); }
        public String getLteRsrqBetween(long start, long end) { return logged("lteRSRQ", start, end); }
        public String getLteSnrBetween(long start, long end) { return logged("SNR", start, end); }
        public String getMAXRB(long start, long end) { return between("MAXRB", start, end); }
        public String getMIMORI(long start, long end) { return between("MIMORI", start, end); }
        public String getNOM(long start, long end) { return between("NOM", start, end); }
        public String getNrArfcnBetween(long start, long end) { return between("nrArfcn", start, end); }
        public String getNrCiBetween(long start, long end) { return between("nrCi", start, end); }
        public String getNrCsiRsrpBetween(long start, long end) { return between("nrCsiRsrp", start, end); }
        public String getNrCsiRsrqBetween(long start, long end) { return between("nrCsiRsrq", start, end); }
        public String getNrCsiSinrBetween(long start, long end) { return between("nrCsiSinr", start, end); }
        public String getNrPciBetween(long start, long end) { return between("nrPCI", start, end); }
        public String getNrSsRsrpBetween(long start, long end) { return between("nrSsRsrp", start, end); }
        public String getNrSsRsrqBetween(long start, long end) { return between("nrSsRsrq", start, end); }
        public String getNrSsSinrBetween(long start, long end) { return between("nrSsSinr", start, end); }
        public String getNr_Service_Act_Ant(long start, long end) { return between("root_NrAct_Ant", start, end); }
        public String getNr_Service_Ant_Rsrp_Diff(long start, long end) { return between("root_NrAnt_RSRP_Diff", start, end); }
        public String getNr_Service_Arfcn(long start, long end) { return between("root_NrARFCN", start, end); }
        public String getNr_Service_Avg_Rsrp(long start, long end) { return between("root_NrAvg_RSRP", start, end); }
        public String getNr_Service_Avg_Rsrq(long start, long end) { return between("root_NrAvg_RSRQ", start, end); }
        public String getNr_Service_Band(long start, long end) { return between("root_NrBand", start, end); }
        public String getNr_Service_Best_Rsrp(long start, long end) { return between("root_NrBestRsrp", start, end); }
        public String getNr_Service_Best_Ssb_Index(long start, long end) { return between("root_NrBestSsbIndex", start, end); }
        public String getNr_Service_Bwp(long start, long end) { return between("root_NrBWP", start, end); }
        public String getNr_Service_Chbw(long start, long end) { return between("root_NrCHBW", start, end); }
        public String getNr_Service_Cqi(long start, long end) { return between("root_NrCqi", start, end); }
        public String getNr_Service_Dl_Bler(long start, long end) { return between("root_NrDl_Bler", start, end); }
        public String getNr_Service_Download(long start, long end) { return between("root_NrDownload", start, end); }
        public String getNr_Service_Drb_Type(long start, long end) { return between("root_NrDrb_Type", start, end); }
        public String getNr_Service_Endc(long start, long end) { return between("root_NrENDC", start, end); }
        public String getNr_Service_Endc_Total_Tx_Pwr(long start, long end) { return between("root_NrEndc_Total_Tx_Pwr", start, end); }
        public String getNr_Service_Lte_Download(long start, long end) { return between("root_NrLTE_Download", start, end); }
        public String getNr_Service_Lte_Upload(long start, long end) { return between("root_NrLTE_Upload", start, end); }
        public String getNr_Service_MSTC(long start, long end) { return between("root_NrMSTC", start, end); }
        public String getNr_Service_Mcs_Dl_Ul(long start, long end) { return between("root_NrMCS_Dl_Ul", start, end); }
        public String getNr_Service_Num_Layer(long start, long end) { return between("root_NrNum_Layer", start, end); }
        public String getNr_Service_Pci(long start, long end) { return between("root_NrPCI", start, end); }
        public String getNr_Service_Pdsch_Sinr(long start, long end) { return between("root_NrPdsch_Sinr", start, end); }
        public String getNr_Service_Ri(long start, long end) { return between("root_NrRi", start, end); }
        public String getNr_Service_Rsrp(long start, long end) { return between("root_NrRSRP", start, end); }
        public String getNr_Service_Rsrq(long start, long end) { return between("root_NrRSRQ", start, end); }
        public String getNr_Service_Rssi(long start, long end) { return between("root_NrRSSI", start, end); }
        public String getNr_Service_SCG_Failure_Cause(long start, long end) { return between("root_NrscgFailureCause", start, end); }
        public String getNr_Service_Scs(long start, long end) { return between("root_NrSCS", start, end); }
        public String getNr_Service_Sinr(long start, long end) { return between("root_NrSinr", start, end); }
        public String getNr_Service_Srb(long start, long end) { return between("root_NrSRB", start, end); }
        public String getNr_Service_Ssb_Index(long start, long end) { return between("root_NrSsb_Index", start, end); }
        public String getNr_Service_Ssb_RSRP(long start, long end) { return between("root_NrSsb_Rsrp", start, end); }
        public String getNr_Service_Total_Download(long start, long end) { return between("root_NrTotal_Download", start, end); }
        public String getNr_Service_Total_Upload(long start, long end) { return between("root_NrTotal_Upload", start, end); }
        public String getNr_Service_Tx_Power(long start, long end) { return between("root_NrTx_Pwr", start, end); }
        public String getNr_Service_Upload(long start, long end) { return between("root_NrUpload", start, end); }
        public String getPscBetween(long start, long end) { return logged("PSC", start, end); }
        public String getRAC(long start, long end) { return between("RAC", start, end); }
        public String getRAT(long start, long end) { return between("RAT", start, end); }
        public String getRB(long start, long end) { return between("RB", start, end); }
        public String getRRC(long start, long end) { return between("RRC", start, end); }
        public String getRSRPDIFF(long start, long end) { return between("RSRPDIFF", start, end); }
        public String getRSSITX(long start, long end) { return between("RSSITX", start, end); }
        public String getRXSE(long start, long end) { return between("RXSE", start, end); }
        public String getRegistrationStatus(long start, long end) { return between("REGSTATUS", start, end); }
        public String getRncidBetween(long start, long end) { return logged("RNCID", start, end); }
        public String getRscpCpich(long start, long end) { return between("RSCP_CPICH", start, end); }
        public String getRssiBetween(long start, long end) { return logged("RSSI", start, end); }
        public String getRxLvl(long start, long end) { return between("RxLvl", start, end); }
        public String getRxQ(long start, long end) { return between("RxQ", start, end); }
        public String getS1_BAND(long start, long end) { return between("S1_BAND", start, end); }
        public String getS1_DL(long start, long end) { return between("S1_DL", start, end); }
        public String getS1_PCI(long start, long end) { return between("S1_PCI", start, end); }
        public String getS1_PW(long start, long end) { return between("S1_PW", start, end); }
        public String getS1_RSRP(long start, long end) { return between("S1_RSRP", start, end); }
        public String getS1_RSRQ(long start, long end) { return between("S1_RSRQ", start, end); }
        public String getS1_SINR(long start, long end) { return between("S1_SINR", start, end); }
        public String getS1_TM(long start, long end) { return between("S1_TM", start, end); }
        public String getS2_BAND(long start, long end) { return between("S2_BAND", start, end); }
        public String getS2_DL(long start, long end) { return between("S2_DL", start, end); }
        public String getS2_PCI(long start, long end) { return between("S2_PCI", start, end); }
        public String getS2_PW(long start, long end) { return between("S2_PW", start, end); }
        public String getS2_RSRP(long start, long end) { return between("S2_RSRP", start, end); }
        public String getS2_RSRQ(long start, long end) { return between("S2_RSRQ", start, end); }
        public String getS2_SINR(long start, long end) { return between("S2_SINR", start, end); }
        public String getS2_TM(long start, long end) { return between("S2_TM", start, end); }
        public String getS3_BAND(long start, long end) { return between("S3_BAND", start, end); }
        public String getS3_DL(long start, long end) { return between("S3_DL", start, end); }
        public String getS3_PCI(long start, long end) { return between("S3_PCI", start, end); }
        public String getS3_PW(long start, long end) { return between("S3_PW", start, end); }
        public String getS3_RSRP(long start, long end) { return between("S3_RSRP", start, end); }
        public String getS3_RSRQ(long start, long end) { return between("S3_RSRQ", start, end); }
        public String getS3_SINR(long start, long end) { return between("S3_SINR", start, end); }
        public String getS3_TM(long start, long end) { return between("S3_TM", start, end); }
        public String getSCELLRSRPDIFF(long start, long end) { return between("SCELLRSRPDIFF", start, end); }
        public String getSCID(long start, long end) { return between("SCID", start, end); }
        public String getSC_NUM(long start, long end) { return between("SCNUM", start, end); }
        public String getSIB(long start, long end) { return between("SIB", start, end); }
        public String getSPSC(long start, long end) { return between("SPSC", start, end); }
        public String getService_Dl_Mcs_1(long start, long end) { return between("root_DlMcs1", start, end); }
        public String getService_Dl_Mcs_2(long start, long end) { return between("root_DlMcs2", start, end); }
        public String getService_Pcell_Tm(long start, long end) { return between("root_PCell_TM", start, end); }
        public String getService_Ul_Mcs_1(long start, long end) { return between("root_UlMcs1", start, end); }
        public String getSinr(long start, long end) { return between("SINR", start, end); }
        public String getTXSE(long start, long end) { return between("TXSE", start, end); }
        public String getTchRxLvl(long start, long end) { return between("TCHRxLvl", start, end); }
        public String getTimingAdvance(long start, long end) { return between("TIMINGADV", start, end); }
        public String getTxPwr(long start, long end) { return between("Tx_Pwr", start, end); }
        public String getTxPwrLvl(long start, long end) { return between("TX_PWR_Lvl", start, end); }
        public String getUarfcn(long start, long end) { return between("uarfcn", start, end); }
        public String getUtmsArfcnBetween(long start, long end) { return between("utmsArfcn", start, end); }
        public String getWifiDistanceBetween(long start, long end) { return between("Wifi_Distance", start, end); }
        public String getWifiFrequencyBetween(long start, long end) { return between("Wifi_Frequency", start, end); }
        public String getWifiLinkSpeedBetween(long start, long end) { return between("Wifi_Link_Speed", start, end); }
        public String getWifiRSSIBetween(long start, long end) { return between("Wifi_Rssi", start, end); }
        public String getWifiSSIDBetween(long start, long end) { return between("SSID___BSSID", start, end); }
        public String geteNBidBetween(long start, long end) { return cell(between("ECI", start, end), true); }
        public String getnetworkDataBetween(long start, long end) { return logged("DATA", start, end); }
        public String getnetworkOperatorBetween(long start, long end) { return logged("OPERATOR", start, end); }
        public String getnetworkOperatorNameBetween(long start, long end) { return logged("OPERATORNAME", start, end); }
        public String getnetworkTypeBetween(long start, long end) { return logged("NETWORKTYPE", start, end); }
    }

    /******************************* Test results *******************************/

    private static void putNetwork(ContentValues cv, String latitude, String longitude, String operator,
                                   String operatorName, String data, String type, String ip, String isp,
                                   String ispRegion, String ispCountry, String ispCity, String rnc, String cid,
                                   String psc, String lac, String rssi, String cdmaRssi, String cdmaEcNo,
                                   String cdmaSnr, String cdmaCellId, String lteRsrp, String lteRsrq, String ltePci,
                                   String lteSnr, String lteCqi, String lteEarfcn, String nrCsiRsrp, String nrCsiRsrq,
                                   String nrCsiSinr, String nrSsRsrp, String nrSsRsrq, String nrSsSinr, String nrPci,
                                   String nrArfcn, String nrCi) {
        String[] names = NETWORK_COLUMNS.replace(" TEXT", "").split(", ");
        String[] values = {latitude, longitude, operator, operatorName, data, type, ip, isp, ispRegion, ispCountry,
                ispCity, rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci,
                lteSnr, lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci,
                nrArfcn, nrCi};
        for (int i = 0; i < names.length; i++) {
            cv.put(names[i], values[i]);
        }
    }

    private ContentValues ping(int iteration, long startTime, long endTime, String status, int sent, int received,
                               int errors, int min, int avg, int max, int mdev, int jitter) {
        ContentValues cv = new ContentValues();
        cv.put("iteration", iteration);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("status", status);
        cv.put("sent", sent);
        cv.put("received", received);
        cv.put("errors", errors);
        cv.put("rtt_min", min);
        cv.put("rtt_avg", avg);
        cv.put("rtt_max", max);
        cv.put("rtt_mdev", mdev);
        cv.put("jitter", jitter);
        return cv;
    }

    public void addPingTestResult(int iteration, long startTime, long endTime, String status, int sent, int received,
                                  int errors, int min, int avg, int max, int mdev, int jitter, String latitude,
                                  String longitude, String operator, String operatorName, String data, String type,
                                  String ip, String isp, String ispRegion, String ispCountry, String ispCity,
                                  String rnc, String cid, String psc, String lac, String rssi, String cdmaRssi,
                                  String cdmaEcNo, String cdmaSnr, String cdmaCellId, String lteRsrp, String lteRsrq,
                                  String ltePci, String lteSnr, String lteCqi, String lteEarfcn, String nrCsiRsrp,
                                  String nrCsiRsrq, String nrCsiSinr, String nrSsRsrp, String nrSsRsrq,
                                  String nrSsSinr, String nrPci, String nrArfcn, String nrCi) {
        ContentValues cv = ping(iteration, startTime, endTime, status, sent, received, errors, min, avg, max, mdev, jitter);
        putNetwork(cv, latitude, longitude, operator, operatorName, data, type, ip, isp, ispRegion, ispCountry, ispCity,
                rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr,
                lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi);
        mDb.insert("ping_test", null, cv);
    }

    public void addPingTestFailedResult(int iteration, long startTime, long endTime, String status, int sent,
                                        int received, int errors, int min, int avg, int max, int mdev, int jitter,
                                        String latitude, String longitude, String operator, String operatorName,
                                        String data, String type, String ip, String isp, String ispRegion,
                                        String ispCountry, String ispCity, String rnc, String cid, String psc,
                                        String lac, String rssi, String cdmaRssi, String cdmaEcNo, String cdmaSnr,
                                        String cdmaCellId, String lteRsrp, String lteRsrq, String ltePci,
                                        String lteSnr, String lteCqi, String lteEarfcn, String nrCsiRsrp,
                                        String nrCsiRsrq, String nrCsiSinr, String nrSsRsrp, String nrSsRsrq,
                                        String nrSsSinr, String nrPci, String nrArfcn, String nrCi) {
        ContentValues cv = ping(iteration, startTime, endTime, status, sent, received, errors, min, avg, max, mdev, jitter);
        putNetwork(cv, latitude, longitude, operator, operatorName, data, type, ip, isp, ispRegion, ispCountry, ispCity,
                rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr,
                lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi);
        mDb.insert("ping_test_failed", null, cv);
    }

    private ContentValues call(int iteration, long startTime, long endTime, int duration, long setupTime,
                               ProgressHandler.CallResult result, String callNumber) {
        ContentValues cv = new ContentValues();
        cv.put("iteration", iteration);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("duration", duration);
        cv.put("setup_time", setupTime);
        cv.put("status", result.name());
        cv.put("call_number", callNumber);
        return cv;
    }

    public void addCallTestResult(int iteration, long startTime, long endTime, int duration, long setupTime,
                                  ProgressHandler.CallResult result, String latitude, String longitude,
                                  String operator, String type, String ip, String isp, String ispRegion,
                                  String ispCountry, String ispCity, String operatorName, String data, String rnc,
                                  String cid, String psc, String lac, String rssi, String cdmaRssi, String cdmaEcNo,
                                  String cdmaSnr, String cdmaCellId, String lteRsrp, String lteRsrq, String ltePci,
                                  String lteSnr, String lteCqi, String lteEarfcn, String nrCsiRsrp, String nrCsiRsrq,
                                  String nrCsiSinr, String nrSsRsrp, String nrSsRsrq, String nrSsSinr, String nrPci,
                                  String nrArfcn, String nrCi, String callNumber) {
        ContentValues cv = call(iteration, startTime, endTime, duration, setupTime, result, callNumber);
        putNetwork(cv, latitude, longitude, operator, operatorName, data, type, ip, isp, ispRegion, ispCountry, ispCity,
                rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr,
                lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi);
        mDb.insert("call_test", null, cv);
    }

    public void addCallTestFailedResult(int iteration, long startTime, long endTime, int duration, long setupTime,
                                        ProgressHandler.CallResult result, String latitude, String longitude,
                                        String operator, String type, String ip, String isp, String ispRegion,
                                        String ispCountry, String ispCity, String operatorName, String data,
                                        String rnc, String cid, String psc, String lac, String rssi, String cdmaRssi,
                                        String cdmaEcNo, String cdmaSnr, String cdmaCellId, String lteRsrp,
                                        String lteRsrq, String ltePci, String lteSnr, String lteCqi,
                                        String lteEarfcn, String nrCsiRsrp, String nrCsiRsrq, String nrCsiSinr,
                                        String nrSsRsrp, String nrSsRsrq, String nrSsSinr, String nrPci,
                                        String nrArfcn, String nrCi, String callNumber) {
        ContentValues cv = call(iteration, startTime, endTime, duration, setupTime, result, callNumber);
        putNetwork(cv, latitude, longitude, operator, operatorName, data, type, ip, isp, ispRegion, ispCountry, ispCity,
                rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr,
                lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi);
        mDb.insert("call_test_failed", null, cv);
    }

    private ContentValues sms(int iteration, long startTime, long endTime, ProgressHandler.SmsResult result,
                              long sentTime, String sentStatus, long receivedTime) {
        ContentValues cv = new ContentValues();
        cv.put("iteration", iteration);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("status", result.name());
        cv.put("sms_sent_time", sentTime);
        cv.put("sms_sent_status", sentStatus);
        cv.put("received_time", receivedTime);
        return cv;
    }

    public void addSmsTestResult(int iteration, long startTime, long endTime, ProgressHandler.SmsResult result,
                                 long sentTime, String sentStatus, long receivedTime, String latitude,
                                 String longitude, String operator, String operatorName, String data, String type,
                                 String ip, String isp, String ispRegion, String ispCountry, String ispCity,
                                 String rnc, String cid, String psc, String lac, String rssi, String cdmaRssi,
                                 String cdmaEcNo, String cdmaSnr, String cdmaCellId, String lteRsrp, String lteRsrq,
                                 String ltePci, String lteSnr, String lteCqi, String lteEarfcn, String nrCsiRsrp,
                                 String nrCsiRsrq, String nrCsiSinr, String nrSsRsrp, String nrSsRsrq,
                                 String nrSsSinr, String nrPci, String nrArfcn, String nrCi) {
        ContentValues cv = sms(iteration, startTime, endTime, result, sentTime, sentStatus, receivedTime);
        putNetwork(cv, latitude, longitude, operator, operatorName, data, type, ip, isp, ispRegion, ispCountry, ispCity,
                rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr,
                lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi);
        mDb.insert("sms_test", null, cv);
    }

    public void addSmsTestFailedResult(int iteration, long startTime, long endTime, ProgressHandler.SmsResult result,
                                       long sentTime, String sentStatus, long receivedTime, String latitude,
                                       String longitude, String operator, String operatorName, String data,
                                       String type, String ip, String isp, String ispRegion, String ispCountry,
                                       String ispCity, String rnc, String cid, String psc, String lac, String rssi,
                                       String cdmaRssi, String cdmaEcNo, String cdmaSnr, String cdmaCellId,
                                       String lteRsrp, String lteRsrq, String ltePci, String lteSnr, String lteCqi,
                                       String lteEarfcn, String nrCsiRsrp, String nrCsiRsrq, String nrCsiSinr,
                                       String nrSsRsrp, String nrSsRsrq, String nrSsSinr, String nrPci,
                                       String nrArfcn, String nrCi) {
        ContentValues cv = sms(iteration, startTime, endTime, result, sentTime, sentStatus, receivedTime);
        putNetwork(cv, latitude, longitude, operator, operatorName, data, type, ip, isp, ispRegion, ispCountry, ispCity,
                rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr,
                lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi);
        mDb.insert("sms_test_failed", null, cv);
    }

    private void addTransfer(String table, int iteration, long startTime, long endTime, String status,
                             String connectionTime) {
        ContentValues cv = new ContentValues();
        cv.put("iteration", iteration);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("status", status);
        cv.put("ftp_connection_time", connectionTime);
        mDb.insert(table, null, cv);
    }

    /** description is the FTP connect and first-byte times, "DET/FSA". */
    public void addDownloadResult(int iteration, long startTime, long endTime, String status, String description) {
        addTransfer("download_result", iteration, startTime, endTime, status, description);
    }

    public void addDownloadResultFailed(int iteration, long startTime, long endTime, String status, String description) {
        addTransfer("download_result_failed", iteration, startTime, endTime, status, description);
    }

    public void addUploadResult(int iteration, long startTime, long endTime, String status, String description) {
        addTransfer("upload_result", iteration, startTime, endTime, status, description);
    }

    public void addUploadResultFailed(int iteration, long startTime, long endTime, String status, String description) {
        addTransfer("upload_result_failed", iteration, startTime, endTime, status, description);
    }

    public void addHttpDownloadResult(int iteration, long startTime, long endTime, String status) {
        addTransfer("httpdownload_result", iteration, startTime, endTime, status, null);
    }

    public void addHttpDownloadResultFailed(int iteration, long startTime, long endTime, String status) {
        addTransfer("httpdownload_result_failed", iteration, startTime, endTime, status, null);
    }

    public void addHttpUploadResult(int iteration, long startTime, long endTime, String status) {
        addTransfer("httpupload_result", iteration, startTime, endTime, status, null);
    }

    public void addHttpUploadResultFailed(int iteration, long startTime, long endTime, String status) {
        addTransfer("httpupload_result_failed", iteration, startTime, endTime, status, null);
    }

    private void addUpdate(String table, int iteration, long timeStamp, long bytes) {
        ContentValues cv = new ContentValues();
        cv.put("iteration", iteration);
        cv.put("timestamp", timeStamp);
        cv.put("bytes", bytes);
        mDb.insert(table, null, cv);
    }

    private int updateCount(String table, int iteration) {
        Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE iteration = ?",
                new String[]{String.valueOf(iteration)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Bytes moved since the previous sample of the iteration. */
    public void addDownloadUpdate(int iteration, long timeStamp, long bytes) {
        addUpdate("download_updates", iteration, timeStamp, bytes);
    }

    public void addUploadUpdate(int iteration, long timeStamp, long bytes) {
        addUpdate("upload_updates", iteration, timeStamp, bytes);
    }

    public void addHttpDownloadUpdate(int iteration, long timeStamp, long bytes) {
        addUpdate("httpdownload_updates", iteration, timeStamp, bytes);
    }

    public void addHttpUploadUpdate(int iteration, long timeStamp, long bytes) {
        addUpdate("httpupload_updates", iteration, timeStamp, bytes);
    }

    public void addStreamTestUpdate(int iteration, long timeStamp, long bytes) {
        addUpdate("stream_updates", iteration, timeStamp, bytes);
    }

    public int getDownloadCount(int iteration) {
        return updateCount("download_updates", iteration);
    }

    public int getUploadCount(int iteration) {
        return updateCount("upload_updates", iteration);
    }

    public int getHttpDownloadCount(int iteration) {
        return updateCount("httpdownload_updates", iteration);
    }

    public int getHttpUploadCount(int iteration) {
        return updateCount("httpupload_updates", iteration);
    }

    private void addStream(String table, int iteration, long startTime, long videoDuration, long initializedTime,
                           long loadedTime, long lagTime, int lagCount, long endTime, String status, long res240,
                           long res360, long res480, long res720, long res1080, long resHigh) {
        ContentValues cv = new ContentValues();
        cv.put("iteration", iteration);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("status", status);
        cv.put("video_duration", videoDuration);
        cv.put("initialized_time", initializedTime);
        cv.put("loaded_time", loadedTime);
        cv.put("lag_time", lagTime);
        cv.put("lag_count", lagCount);
        cv.put("res240", res240);
        cv.put("res360", res360);
        cv.put("res480", res480);
        cv.put("res720", res720);
        cv.put("res1080", res1080);
        cv.put("res_high", resHigh);
        mDb.insert(table, null, cv);
    }

    /**
     * One played video: its length, the launch (initialisation) and load times, the time and count
     * of stalls, and the time spent at each resolution (240p to above 1080p), all times in ms.
     */
    public void addStreamTestResult(int iteration, long startTime, long videoDuration, long initializedTime,
                                    long loadedTime, long lagTime, int lagCount, long endTime, String status,
                                    long res240, long res360, long res480, long res720, long res1080, long resHigh) {
        addStream("streamtest_result", iteration, startTime, videoDuration, initializedTime, loadedTime, lagTime,
                lagCount, endTime, status, res240, res360, res480, res720, res1080, resHigh);
    }

    public void addStreamTestResultFailed(int iteration, long startTime, long videoDuration, long initializedTime,
                                          long loadedTime, long lagTime, int lagCount, long endTime, String status,
                                          long res240, long res360, long res480, long res720, long res1080,
                                          long resHigh) {
        addStream("streamtest_result_failed", iteration, startTime, videoDuration, initializedTime, loadedTime,
                lagTime, lagCount, endTime, status, res240, res360, res480, res720, res1080, resHigh);
    }

    /** Sets one column of the iteration's web row in both web tables, creating the rows as needed. */
    private void putHttpWeb(int iteration, ContentValues cv) {
        for (String table : new String[]{"HttpWebDetails", "HttpWebDetailsFailed"}) {
            if (mDb.update(table, cv, "iteration = ?", new String[]{String.valueOf(iteration)}) == 0) {
                ContentValues row = new ContentValues(cv);
                row.put("iteration", iteration);
                mDb.insert(table, null, row);
            }
        }
    }

    private void putHttpWebTime(int iteration, String column, long time) {
        ContentValues cv = new ContentValues();
        cv.put(column, time);
        putHttpWeb(iteration, cv);
    }

    public void putHttpWebResult(int iteration, long startTime, long endTime, String status, long data) {
        ContentValues cv = new ContentValues();
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("status", status);
        cv.put("data", data);
        putHttpWeb(iteration, cv);
    }

    public void putHttpWebResponseTime(int iteration, long time) {
        putHttpWebTime(iteration, "response_time", time);
    }

    public void putHttpWebVisibleTime(int iteration, long time) {
        putHttpWebTime(iteration, "visible_time", time);
    }

    public void putHttpWebPageLoadingTime(int iteration, long time) {
        putHttpWebTime(iteration, "page_loading_time", time);
    }

    public void putHttpWebTotalPageLoadingTime(int iteration, long time) {
        putHttpWebTime(iteration, "total_page_loading_time", time);
    }

    private void addIperf(String table, long startTime, long endTime, String status, String transferData,
                          int iteration, String bitRate, String lossDatagrams, String jitter, boolean isUdp) {
        ContentValues cv = new ContentValues();
        cv.put("iteration", iteration);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("status", status);
        cv.put("TransferData", transferData);
        cv.put("BitRate", bitRate);
        cv.put("jitter", jitter);
        cv.put("loss_VS_Total_DataGrams", lossDatagrams);
        cv.put("isTCPorUDP", isUdp ? 1 : 0);
        mDb.insert(table, null, cv);
    }

    /**
     * Stores one iperf run in the result and failed tables of its direction and returns the stored
     * transfer, bit rate, jitter and lost/total datagrams joined by commas.
     */
    public String addIperfResult(boolean isDownload, long startTime, long endTime, String status,
                                 String transferData, int iteration, String bitRate, String lossDatagrams,
                                 String jitter, boolean isUdp) {
        String table = isDownload ? "Iperf_Download_Result" : "Iperf_Upload_Result";
        addIperf(table, startTime, endTime, status, transferData, iteration, bitRate, lossDatagrams, jitter, isUdp);
        addIperf(table + "_Failed", startTime, endTime, status, transferData, iteration, bitRate, lossDatagrams,
                jitter, isUdp);
        return transferData + "," + bitRate + "," + jitter + "," + lossDatagrams;
    }

    /** Results of one test type read back from the database, as the results screen, CSV files and uploads show them. */
    public static abstract class Results {
        public final CampaignConfig.TestType testType;

        public Results(CampaignConfig.TestType testType) {
            this.testType = testType;
        }
    }

    /** Whether the stored status is the tests' success status "OK". */
    private static boolean ok(String status) {
        return "OK".equalsIgnoreCase(status);
    }

    private static long number(ContentValues row, String column) {
        Long value = row.getAsLong(column);
        return value != null ? value : 0;
    }

    /** The results of a test type, or null when the campaign stored none. */
    public Results getResults(CampaignConfig.TestType type) {
        Results results;
        switch (type) {
            case PING_TEST:
                results = new PingResults(this, "ping_test");
                return ((PingResults) results).iterations.isEmpty() ? null : results;
            case CALL_TEST:
                results = new CallTestResults(this);
                return ((CallTestResults) results).iterations.isEmpty() ? null : results;
            case SMS_TEST:
                results = new SmsTestResults(this);
                return ((SmsTestResults) results).iterations.isEmpty() ? null : results;
            case SPEED_TEST:
                SpeedTestResult speed = new SpeedTestResult(this, "download_result", "upload_result");
                return speed.dlResult.iterations.isEmpty() && speed.ulResult.iterations.isEmpty() ? null : speed;
            case HTTPSPEED_TEST:
                HttpSpeedTestResult http = new HttpSpeedTestResult(this, "httpdownload_result", "httpupload_result");
                return http.dlResult.iterations.isEmpty() && http.ulResult.iterations.isEmpty() ? null : http;
            case STREAM_TEST:
                StreamTestResult stream = new StreamTestResult(this);
                return stream.streamResult.iterations.isEmpty() ? null : stream;
            case WEB_TEST:
                HttpWebResults web = new HttpWebResults(this);
                return web.totalIterations.isEmpty() ? null : web;
            case IPERF_TEST:
                return DatabaseUtils.queryNumEntries(mDb, "Iperf_Download_Result")
                        + DatabaseUtils.queryNumEntries(mDb, "Iperf_Upload_Result") == 0 ? null : new IperfResults(mDb);
            default:
                return null;
        }
    }

    /** The rows still waiting for upload, as results of the matching type (empty when none wait). */
    public Results getFailedResults(CampaignConfig.FailedTestType type) {
        switch (type) {
            case PING_TEST_FAILED:
                return new PingResultsFailed(this);
            case CALL_TEST_FAILED:
                return new CallTestResultsFailed(this);
            case SMS_TEST_FAILED:
                return new SmsTestResultsFailed(this);
            case SPEED_TEST_FAILED:
                return new SpeedTestResultFailed(this);
            case HTTPSPEED_TEST_FAILED:
                return new HttpSpeedTestResultFailed(this);
            case STREAM_TEST_FAILED:
                return new StreamTestResultFailed(this);
            case WEB_TEST_FAILED:
                return new HttpWebResultsFailed(this);
            case IPERF_TEST_FAILED:
                return new IperfResultsFailed(mDb);
            default:
                return null;
        }
    }

    /******************************* Ping *******************************/

    public static class PingResults extends Results {
        public final List<PingTestIteration> iterations = new ArrayList<PingTestIteration>();
        /** Sums over all iterations; the RTT figures cover the successful ones and stay -1 without any. */
        public int successfulIterations, sent, received, lost;
        public int min = -1, avg = -1, max = -1, jitter = -1;

        public static class PingTestIteration {
            public final int iteration, sent, received, lost, min, avg, max, jitter;
            public final long starttime, endtime;
            public final String status, latitide, longitude;

            PingTestIteration(ContentValues row) {
                iteration = (int) number(row, "iteration");
                starttime = number(row, "start_time");
                endtime = number(row, "end_time");
                status = row.getAsString("status");
                sent = (int) number(row, "sent");
                received = (int) number(row, "received");
                lost = sent - received;
                min = (int) number(row, "rtt_min");
                avg = (int) number(row, "rtt_avg");
                max = (int) number(row, "rtt_max");
                jitter = (int) number(row, "jitter");
                latitide = row.getAsString("latitude");
                longitude = row.getAsString("longitude");
            }
        }

        PingResults(Database db, String table) {
            super(CampaignConfig.TestType.PING_TEST);
            long avgSum = 0;
            long jitterSum = 0;
            for (ContentValues row : db.rows(table, null, null, "rowid")) {
                PingTestIteration i = new PingTestIteration(row);
                iterations.add(i);
                sent += i.sent;
                received += i.received;
                lost += i.lost;
                if (ok(i.status)) {
                    successfulIterations++;
                    min = min == -1 ? i.min : Math.min(min, i.min);
                    max = Math.max(max, i.max);
                    avgSum += i.avg;
                    jitterSum += i.jitter;
                }
            }
            if (successfulIterations > 0) {
                avg = (int) (avgSum / successfulIterations);
                jitter = (int) (jitterSum / successfulIterations);
            }
        }
    }

    public static class PingResultsFailed extends Results {
        public final List<PingTestFailedIteration> iterations = new ArrayList<PingTestFailedIteration>();

        public static class PingTestFailedIteration extends PingResults.PingTestIteration {
            PingTestFailedIteration(ContentValues row) {
                super(row);
            }
        }

        PingResultsFailed(Database db) {
            super(CampaignConfig.TestType.PING_TEST);
            for (ContentValues row : db.rows("ping_test_failed", null, null, "rowid")) {
                iterations.add(new PingTestFailedIteration(row));
            }
        }
    }

    /******************************* Call *******************************/

    /**
     * attempted, successful, failed, then the average, maximum and minimum setup time of the
     * successful calls (0 without any).
     */
    private static long[] callSummary(List<? extends CallTestResults.CallTestIteration> iterations) {
        long[] s = {iterations.size(), 0, 0, 0, 0, Long.MAX_VALUE};
        for (CallTestResults.CallTestIteration i : iterations) {
            if (i.status == ProgressHandler.CallResult.OK) {
                s[1]++;
                s[3] += i.setupTime;
                s[4] = Math.max(s[4], i.setupTime);
                s[5] = Math.min(s[5], i.setupTime);
            }
        }
        s[2] = s[0] - s[1];
        s[3] = s[1] > 0 ? s[3] / s[1] : 0;
        s[5] = s[1] > 0 ? s[5] : 0;
        return s;
    }

    public static class CallTestResults extends Results {
        public final List<CallTestIteration> iterations = new ArrayList<CallTestIteration>();
        public final int attempted, successful, failed;
        public final long avgSetupTime, maxSetupTime, minSetupTime;

        public static class CallTestIteration {
            public final int iteration, duration;
            public final long startTime, endTime, setupTime;
            public final ProgressHandler.CallResult status;
            public final String latitude, longitude;

            CallTestIteration(ContentValues row) {
                iteration = (int) number(row, "iteration");
                startTime = number(row, "start_time");
                endTime = number(row, "end_time");
                duration = (int) number(row, "duration");
                setupTime = number(row, "setup_time");
                status = ProgressHandler.CallResult.valueOf(row.getAsString("status"));
                latitude = row.getAsString("latitude");
                longitude = row.getAsString("longitude");
            }
        }

        CallTestResults(Database db) {
            super(CampaignConfig.TestType.CALL_TEST);
            for (ContentValues row : db.rows("call_test", null, null, "rowid")) {
                iterations.add(new CallTestIteration(row));
            }
            long[] s = callSummary(iterations);
            attempted = (int) s[0];
            successful = (int) s[1];
            failed = (int) s[2];
            avgSetupTime = s[3];
            maxSetupTime = s[4];
            minSetupTime = s[5];
        }
    }

    public static class CallTestResultsFailed extends Results {
        public final List<CallTestIterationFailed> iterations = new ArrayList<CallTestIterationFailed>();
        public final int attempted, successful, failed;
        public final long avgSetupTime, maxSetupTime, minSetupTime;

        public static class CallTestIterationFailed extends CallTestResults.CallTestIteration {
            CallTestIterationFailed(ContentValues row) {
                super(row);
            }
        }

        CallTestResultsFailed(Database db) {
            super(CampaignConfig.TestType.CALL_TEST);
            for (ContentValues row : db.rows("call_test_failed", null, null, "rowid")) {
                iterations.add(new CallTestIterationFailed(row));
            }
            long[] s = callSummary(iterations);
            attempted = (int) s[0];
            successful = (int) s[1];
            failed = (int) s[2];
            avgSetupTime = s[3];
            maxSetupTime = s[4];
            minSetupTime = s[5];
        }
    }

    /******************************* SMS *******************************/

    /** attempted, received (successful), not received, sent, not sent. */
    private static int[] smsSummary(List<? extends SmsTestResults.SmsTestIteration> iterations) {
        int[] s = {iterations.size(), 0, 0, 0, 0};
        for (SmsTestResults.SmsTestIteration i : iterations) {
            if (i.status == ProgressHandler.SmsResult.OK) {
                s[1]++;
            }
            if ("Success".equals(i.sentStatus)) {
                s[3]++;
            }
        }
        s[2] = s[0] - s[1];
        s[4] = s[0] - s[3];
        return s;
    }

    public static class SmsTestResults extends Results {
        public final List<SmsTestIteration> iterations = new ArrayList<SmsTestIteration>();
        public final int attempted, successful, failed, sent, sentfailed;

        public static class SmsTestIteration {
            public final int iteration;
            /** Time from sending to receipt, 0 when the message was not received. */
            public final long startTime, endTime, sentTime, receivedTime, duration;
            public final String sentStatus;
            public final ProgressHandler.SmsResult status;

            SmsTestIteration(ContentValues row) {
                iteration = (int) number(row, "iteration");
                startTime = number(row, "start_time");
                endTime = number(row, "end_time");
                sentTime = number(row, "sms_sent_time");
                receivedTime = number(row, "received_time");
                duration = receivedTime != 0 ? receivedTime - sentTime : 0;
                sentStatus = row.getAsString("sms_sent_status");
                status = ProgressHandler.SmsResult.valueOf(row.getAsString("status"));
            }
        }

        SmsTestResults(Database db) {
            super(CampaignConfig.TestType.SMS_TEST);
            for (ContentValues row : db.rows("sms_test", null, null, "rowid")) {
                iterations.add(new SmsTestIteration(row));
            }
            int[] s = smsSummary(iterations);
            attempted = s[0];
            successful = s[1];
            failed = s[2];
            sent = s[3];
            sentfailed = s[4];
        }
    }

    public static class SmsTestResultsFailed extends Results {
        public final List<SmsTestIterationFailed> iterations = new ArrayList<SmsTestIterationFailed>();
        public final int attempted, successful, failed, sent, sentfailed;

        public static class SmsTestIterationFailed extends SmsTestResults.SmsTestIteration {
            SmsTestIterationFailed(ContentValues row) {
                super(row);
            }
        }

        SmsTestResultsFailed(Database db) {
            super(CampaignConfig.TestType.SMS_TEST);
            for (ContentValues row : db.rows("sms_test_failed", null, null, "rowid")) {
                iterations.add(new SmsTestIterationFailed(row));
            }
            int[] s = smsSummary(iterations);
            attempted = s[0];
            successful = s[1];
            failed = s[2];
            sent = s[3];
            sentfailed = s[4];
        }
    }

    /******************************* FTP and HTTP speed, stream *******************************/

    /** One throughput sample: the bytes of the interval ending at timestamp, per second. */
    public static class Throughput {
        public final long timestamp, bytesPerSec;

        Throughput(long timestamp, long bytesPerSec) {
            this.timestamp = timestamp;
            this.bytesPerSec = bytesPerSec;
        }
    }

    /**
     * Throughput samples of an iteration from its per-interval byte counts; the first sample has no
     * previous one and counts as one second. Index 0 of sums gets the bytes, index 1 the peak.
     */
    List<Throughput> throughputs(String table, int iteration, long[] sums) {
        List<Throughput> list = new ArrayList<Throughput>();
        long previous = -1;
        for (ContentValues row : rows(table, "iteration = ?", new String[]{String.valueOf(iteration)}, "timestamp, rowid")) {
            long ts = number(row, "timestamp");
            long bytes = number(row, "bytes");
            long rate = previous != -1 && ts > previous ? 1000 * bytes / (ts - previous) : bytes;
            list.add(new Throughput(ts, rate));
            sums[0] += bytes;
            sums[1] = Math.max(sums[1], rate);
            previous = ts;
        }
        return list;
    }

    /**
     * Transfer figures of one iteration: totalBytes moved, avgBps the mean of its samples, peakBps
     * the highest sample, totalTime the iteration's duration in ms.
     */
    public static class Transfer {
        public int iteration;
        public long starttime, endtime, avgBps, peakBps, totalBytes, totalTime;
        public String status;
        public List<Throughput> throughputs;

        Transfer(Database db, ContentValues row, String updates) {
            iteration = (int) number(row, "iteration");
            starttime = number(row, "start_time");
            endtime = number(row, "end_time");
            status = row.getAsString("status");
            long[] sums = new long[2];
            throughputs = db.throughputs(updates, iteration, sums);
            long rates = 0;
            for (Throughput t : throughputs) {
                rates += t.bytesPerSec;
            }
            avgBps = throughputs.isEmpty() ? 0 : rates / throughputs.size();
            peakBps = sums[1];
            totalBytes = sums[0];
            totalTime = endtime - starttime;
        }
    }

    /** Mean avgBps of the successful iterations and highest peakBps of all, at 0 and 1. */
    private static long[] rates(List<? extends Transfer> iterations) {
        long[] r = new long[2];
        int n = 0;
        for (Transfer i : iterations) {
            if (ok(i.status)) {
                r[0] += i.avgBps;
                n++;
            }
            r[1] = Math.max(r[1], i.peakBps);
        }
        r[0] = n > 0 ? r[0] / n : 0;
        return r;
    }

    public static class SpeedTestResult extends Results {
        public final FtpResult dlResult, ulResult;

        public static class FtpResult {
            public final List<SpeedTestIteration> iterations = new ArrayList<SpeedTestIteration>();
            public final long avgBps, peakBps;

            public static class SpeedTestIteration extends Transfer {
                /** FTP connect time and time to the first byte of each connection, "DET/FSA". */
                public final String ftpConnectionTime;

                SpeedTestIteration(Database db, ContentValues row, String updates) {
                    super(db, row, updates);
                    ftpConnectionTime = row.getAsString("ftp_connection_time");
                }
            }

            FtpResult(Database db, String table, String updates) {
                for (ContentValues row : db.rows(table, null, null, "rowid")) {
                    iterations.add(new SpeedTestIteration(db, row, updates));
                }
                long[] r = rates(iterations);
                avgBps = r[0];
                peakBps = r[1];
            }
        }

        SpeedTestResult(Database db, String download, String upload) {
            super(CampaignConfig.TestType.SPEED_TEST);
            dlResult = new FtpResult(db, download, "download_updates");
            ulResult = new FtpResult(db, upload, "upload_updates");
        }
    }

    public static class SpeedTestResultFailed extends Results {
        public final FtpResult dlResult, ulResult;

        public static class FtpResult {
            public final List<SpeedTestIterationFailed> iterations = new ArrayList<SpeedTestIterationFailed>();

            public static class SpeedTestIterationFailed extends SpeedTestResult.FtpResult.SpeedTestIteration {
                SpeedTestIterationFailed(Database db, ContentValues row, String updates) {
                    super(db, row, updates);
                }
            }

            FtpResult(Database db, String table, String updates) {
                for (ContentValues row : db.rows(table, null, null, "rowid")) {
                    iterations.add(new SpeedTestIterationFailed(db, row, updates));
                }
            }
        }

        SpeedTestResultFailed(Database db) {
            super(CampaignConfig.TestType.SPEED_TEST);
            dlResult = new FtpResult(db, "download_result_failed", "download_updates");
            ulResult = new FtpResult(db, "upload_result_failed", "upload_updates");
        }
    }

    public static class HttpSpeedTestResult extends Results {
        public final HttpResult dlResult, ulResult;

        public static class HttpResult {
            public final List<HttpSpeedTestIteration> iterations = new ArrayList<HttpSpeedTestIteration>();
            public final long avgBps, peakBps;

            public static class HttpSpeedTestIteration extends Transfer {
                HttpSpeedTestIteration(Database db, ContentValues row, String updates) {
                    super(db, row, updates);
                }
            }

            HttpResult(Database db, String table, String updates) {
                for (ContentValues row : db.rows(table, null, null, "rowid")) {
                    iterations.add(new HttpSpeedTestIteration(db, row, updates));
                }
                long[] r = rates(iterations);
                avgBps = r[0];
                peakBps = r[1];
            }
        }

        HttpSpeedTestResult(Database db, String download, String upload) {
            super(CampaignConfig.TestType.HTTPSPEED_TEST);
            dlResult = new HttpResult(db, download, "httpdownload_updates");
            ulResult = new HttpResult(db, upload, "httpupload_updates");
        }
    }

    public static class HttpSpeedTestResultFailed extends Results {
        public final HttpResult dlResult, ulResult;

        public static class HttpResult {
            public final List<HttpSpeedTestIterationFailed> iterations = new ArrayList<HttpSpeedTestIterationFailed>();

            public static class HttpSpeedTestIterationFailed extends HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration {
                HttpSpeedTestIterationFailed(Database db, ContentValues row, String updates) {
                    super(db, row, updates);
                }
            }

            HttpResult(Database db, String table, String updates) {
                for (ContentValues row : db.rows(table, null, null, "rowid")) {
                    iterations.add(new HttpSpeedTestIterationFailed(db, row, updates));
                }
            }
        }

        HttpSpeedTestResultFailed(Database db) {
            super(CampaignConfig.TestType.HTTPSPEED_TEST);
            dlResult = new HttpResult(db, "httpdownload_result_failed", "httpdownload_updates");
            ulResult = new HttpResult(db, "httpupload_result_failed", "httpupload_updates");
        }
    }

    /** Stream iterations and their totals: mean lag and load times, stalls and ratings added up. */
    public static class StreamTestResult extends Results {
        public final StreamResult streamResult;

        public static class StreamResult {
            public final List<StreamTestIteration> iterations = new ArrayList<StreamTestIteration>();
            public long avgBps, peakBps, AvgLagTime, AvgLoadTime, TotalStalledEvents;
            public long TotalGoodRating, TotalFairRating, TotalPoorRating;

            /**
             * launchtime, loadtime and lagtime are the video's initialisation, load and stall times,
             * totalTime its length and res240 to resHigh the time played at each resolution, in ms.
             * The rating is "Good" without stalls and a load under 2 s, "Fair" with up to 2 stalls
             * and a load under 5 s, otherwise "Poor"; null when the video did not play to the end.
             */
            public static class StreamTestIteration extends Transfer {
                public final long launchtime, loadtime, lagtime, res240, res360, res480, res720, res1080, resHigh;
                public final int stallevent;
                public final String perfomanceRatingString;

                StreamTestIteration(Database db, ContentValues row) {
                    super(db, row, "stream_updates");
                    totalTime = number(row, "video_duration");
                    launchtime = number(row, "initialized_time");
                    loadtime = number(row, "loaded_time");
                    lagtime = number(row, "lag_time");
                    stallevent = (int) number(row, "lag_count");
                    res240 = number(row, "res240");
                    res360 = number(row, "res360");
                    res480 = number(row, "res480");
                    res720 = number(row, "res720");
                    res1080 = number(row, "res1080");
                    resHigh = number(row, "res_high");
                    if (!ok(status)) {
                        perfomanceRatingString = null;
                    } else if (stallevent == 0 && loadtime < 2000) {
                        perfomanceRatingString = "Good";
                    } else if (stallevent <= 2 && loadtime < 5000) {
                        perfomanceRatingString = "Fair";
                    } else {
                        perfomanceRatingString = "Poor";
                    }
                }
            }

            void add(StreamTestIteration i) {
                iterations.add(i);
                AvgLagTime += i.lagtime;
                AvgLoadTime += i.loadtime;
                TotalStalledEvents += i.stallevent;
                TotalGoodRating += "Good".equals(i.perfomanceRatingString) ? 1 : 0;
                TotalFairRating += "Fair".equals(i.perfomanceRatingString) ? 1 : 0;
                TotalPoorRating += "Poor".equals(i.perfomanceRatingString) ? 1 : 0;
            }

            void finish() {
                if (!iterations.isEmpty()) {
                    AvgLagTime /= iterations.size();
                    AvgLoadTime /= iterations.size();
                }
                long[] r = rates(iterations);
                avgBps = r[0];
                peakBps = r[1];
            }
        }

        StreamTestResult(Database db) {
            super(CampaignConfig.TestType.STREAM_TEST);
            streamResult = new StreamResult();
            for (ContentValues row : db.rows("streamtest_result", null, null, "rowid")) {
                streamResult.add(new StreamResult.StreamTestIteration(db, row));
            }
            streamResult.finish();
        }
    }

    public static class StreamTestResultFailed extends Results {
        public final StreamResultFailed streamResult;

        public static class StreamResultFailed {
            public final List<StreamTestIterationFailed> iterations = new ArrayList<StreamTestIterationFailed>();
            public long TotalGoodRating, TotalFairRating, TotalPoorRating;

            public static class StreamTestIterationFailed extends StreamTestResult.StreamResult.StreamTestIteration {
                StreamTestIterationFailed(Database db, ContentValues row) {
                    super(db, row);
                }
            }
        }

        StreamTestResultFailed(Database db) {
            super(CampaignConfig.TestType.STREAM_TEST);
            streamResult = new StreamResultFailed();
            for (ContentValues row : db.rows("streamtest_result_failed", null, null, "rowid")) {
                StreamResultFailed.StreamTestIterationFailed i = new StreamResultFailed.StreamTestIterationFailed(db, row);
                streamResult.iterations.add(i);
                streamResult.TotalGoodRating += "Good".equals(i.perfomanceRatingString) ? 1 : 0;
                streamResult.TotalFairRating += "Fair".equals(i.perfomanceRatingString) ? 1 : 0;
                streamResult.TotalPoorRating += "Poor".equals(i.perfomanceRatingString) ? 1 : 0;
            }
        }
    }

    /******************************* Web page loading *******************************/

    /**
     * The times are the mean of the successful iterations' values, -1 when none was measured;
     * totalData is the bytes of all iterations.
     */
    public static class HttpWebResults extends Results {
        public final List<HttpWebTestIteration> totalIterations = new ArrayList<HttpWebTestIteration>();
        public int successCount;
        public long responseTime = -1, visibleTime = -1, pageLoadingTime = -1, totalPageLoadingTime = -1, totalData;

        /** Times in ms, -1 when not measured. */
        public static class HttpWebTestIteration {
            public final int iteration;
            public final long starttime, endtime, data, responseTime, visibleTime, pageLoadingTime, totalPageLoading;
            public final String status;

            HttpWebTestIteration(ContentValues row) {
                iteration = (int) number(row, "iteration");
                starttime = number(row, "start_time");
                endtime = number(row, "end_time");
                status = row.getAsString("status");
                data = number(row, "data");
                responseTime = number(row, "response_time");
                visibleTime = number(row, "visible_time");
                pageLoadingTime = number(row, "page_loading_time");
                totalPageLoading = number(row, "total_page_loading_time");
            }

            public int getIteration() {
                return iteration;
            }

            public long getStarttime() {
                return starttime;
            }

            public long getEndtime() {
                return endtime;
            }

            public String getStatus() {
                return status;
            }

            public long getData() {
                return data;
            }

            public long getResponseTime() {
                return responseTime;
            }

            public long getVisibleTime() {
                return visibleTime;
            }

            public long getPageLoadingTime() {
                return pageLoadingTime;
            }

            public long getTotalPageLoading() {
                return totalPageLoading;
            }

            /** "Good" for a page loaded within 3 s, "Fair" within 6 s, else "Poor"; null when it failed. */
            public String getPerformanceString() {
                if (!ok(status) || totalPageLoading < 0) {
                    return null;
                }
                return totalPageLoading <= 3000 ? "Good" : totalPageLoading <= 6000 ? "Fair" : "Poor";
            }
        }

        private static long mean(long sum, int count) {
            return count > 0 ? sum / count : -1;
        }

        HttpWebResults(Database db) {
            super(CampaignConfig.TestType.WEB_TEST);
            long[] sums = new long[4];
            int[] counts = new int[4];
            for (ContentValues row : db.rows("HttpWebDetails", null, null, "iteration")) {
                HttpWebTestIteration i = new HttpWebTestIteration(row);
                totalIterations.add(i);
                totalData += i.data;
                if (ok(i.status)) {
                    successCount++;
                    long[] times = {i.responseTime, i.visibleTime, i.pageLoadingTime, i.totalPageLoading};
                    for (int t = 0; t < times.length; t++) {
                        if (times[t] >= 0) {
                            sums[t] += times[t];
                            counts[t]++;
                        }
                    }
                }
            }
            responseTime = mean(sums[0], counts[0]);
            visibleTime = mean(sums[1], counts[1]);
            pageLoadingTime = mean(sums[2], counts[2]);
            totalPageLoadingTime = mean(sums[3], counts[3]);
        }

        public int getSuccessCount() {
            return successCount;
        }

        public List<HttpWebTestIteration> getTotalIterations() {
            return totalIterations;
        }
    }

    public static class HttpWebResultsFailed extends Results {
        public final List<HttpWebTestFailedIteration> totalIterations = new ArrayList<HttpWebTestFailedIteration>();

        public static class HttpWebTestFailedIteration extends HttpWebResults.HttpWebTestIteration {
            HttpWebTestFailedIteration(ContentValues row) {
                super(row);
            }
        }

        HttpWebResultsFailed(Database db) {
            super(CampaignConfig.TestType.WEB_TEST);
            for (ContentValues row : db.rows("HttpWebDetailsFailed", null, null, "iteration")) {
                totalIterations.add(new HttpWebTestFailedIteration(row));
            }
        }

        /** Number of iterations waiting for upload. */
        public int getIterations() {
            return totalIterations.size();
        }
    }
}
