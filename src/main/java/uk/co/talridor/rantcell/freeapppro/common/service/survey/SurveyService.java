/*
 * An Android foreground service that runs one survey test at a time. A start command that carries
 * a test name writes a config row and can start a background loop. On every sampling interval the
 * loop records network, Wi-Fi and location readings as a campaign-event row, and logs cell changes
 * as handover rows. stopSurveyTest sets the static endTest flag and ends the loop, then either
 * closes the test at once or posts the pending handover rows and a TestResultDto summary to the
 * server. The HTTP callbacks lead into uploadCompleted, which can retry the queued failed rows
 * once through FinalTaskWithoutServiceMode. beforeCloseTest then stores the final status and, one
 * second later, closeTest stops the service and sends BROADCAST_ACTION.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.survey;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.NotificationHandler;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.CEHTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.CsvExporter;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.LocationTracker;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CampaignEventsRowDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CoOrdinatesAndAltitude;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.TestResultDto;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * Implements LocationListener so that getCurrentCoordinate and onLocationChanged can register this
 * same instance for GPS updates. onCreate publishes the instance in the static surveyService for
 * getInstance, so only the most recently created service is reachable that way.
 */
public class SurveyService extends Service implements LocationListener {

    /**
     * Action of the broadcast Intent built once in onCreate and sent from closeTest after the
     * service has asked to be stopped.
     */
    public static final String BROADCAST_ACTION = "surveyservice";
    private static final String TAG = "SurveyService";
    /**
     * Shared serializer, used only to turn the TestResultDto summary into the request body in
     * uploadSurveyTestResults. It holds no per-test state.
     */
    private static final Gson gson = new Gson();
    /**
     * Milliseconds the sampling loop sleeps after each pass. It is copied from
     * Utils.samplingInterval when the instance is constructed, so a later change to that value
     * does not affect a running service.
     */
    private final long SAMPLE_INTERVAL = Utils.samplingInterval;
    private final boolean isAppProEdition = true;
    /**
     * Static, so it can be read without an instance. Every updateDynamicEvents call rebuilds it as
     * deviceId + "/" + testStartTime, and handoverDataLogging uses it as the key of each handover
     * row. For example, device id "abc" and a start time of 1234 give "abc/1234".
     */
    public static String campaignId;
    /**
     * Name of the test database, read from the "dbName" default preference in onStartCommand.
     * Until then it holds "untitled". Every later open of the test tables in this class, including
     * the retry task, goes through this value.
     */
    public String dbName = "untitled";
    /**
     * Taken from the "isSsv" start extra. When true, onStartCommand adds the cell details to the
     * database, and the summary sets IsSsvTest.
     */
    public boolean isSsv = false;
    private SurveyService mContext;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private boolean mUploadPref;
    /**
     * Speed and altitude strings, captured once in startLogging. updateDynamicEvents copies them
     * into every row. onLocationChanged only rewrites coord, so after start these two stay at the
     * values from the first fix, or at "0".
     */
    private String gpsSpeed = "0";
    private String gpsAltitude = "0";
    private static SurveyService surveyService;
    /**
     * NetworkMonitor singleton. It is the source of every cell, operator and Wi-Fi value that this
     * service samples or compares.
     */
    private NetworkMonitor mNetworkMonitor;
    /**
     * Test status written into the config row. It starts as "COMPLETED", and uploadCompleted and
     * beforeCloseTest set it to "UPLOADED" or "COMPLETED" as the test closes.
     */
    String testStatus = "COMPLETED";
    private String testName;
    /**
     * Start time in epoch milliseconds, set in onStartCommand. It forms part of campaignId and is
     * sent as the summary's StartTimeStamp.
     */
    private long testStartTime;
    /**
     * Starts equal to testStartTime. It moves forward to currentTime only after a 200 response
     * from either the handover upload or the summary upload.
     */
    private long testElapsedTime;

    /**
     * Read from the "url_address" setting when the instance is constructed. mUploadUrl below is
     * built from it once, so the summary upload keeps the address current at creation time. The
     * handover and retry uploads re-read the setting on each call.
     */
    String server_address = ApplicationSettings.getPref("url_address", null);
    private final String mUploadUrl = server_address + "/service/testresults";

    /**
     * Once true, saveLatitudeAndLongitude writes nothing more, so the database keeps the first
     * usable coordinate of the test.
     */
    private boolean isLatLongUpdated;
    /**
     * Default preferences. They hold the upload switches, the database name, the indoor flag and
     * the running-status flag that closeTest clears.
     */
    private SharedPreferences defaultSharedprefence;
    /**
     * Per-radio parameters that all start as "UNKNOWN". Only BSIC is assigned in this class, by
     * the 2G branch of updateDynamicEvents. updateDynamicEvents passes the whole set unchanged
     * into every campaign-event row, so whatever values they hold at sampling time are what gets
     * stored.
     */
    static String RegStatus = "UNKNOWN";
    static String RAT = "UNKNOWN";
    static String bcch = "UNKNOWN";
    static String RxLvl = "UNKNOWN";
    static String Tch = "UNKNOWN";
    static String rxq = "UNKNOWN";
    static String NOM = "UNKNOWN";
    static String TimAdv = "UNKNOWN";
    static String txpwrlvl = "UNKNOWN";
    static String FreqHopStatus = "UNKNOWN";
    static String BSIC = "UNKNOWN";
    static String uarfcn = "UNKNOWN";
    static String ecio = "UNKNOWN";
    static String psc = "UNKNOWN";
    static String Rscp = "UNKNOWN";
    static String RSSITX = "UNKNOWN";
    static String SIB19 = "UNKNOWN";
    static String Rac = "UNKNOWN";
    static String RXSE = "UNKNOWN";
    static String TXSE = "UNKNOWN";
    static String RBDL_UL = "UNKNOWN";
    static String MAXRBDL_UL = "UNKNOWN";
    static String Band = "UNKNOWN";
    static String vc = "UNKNOWN";
    static String Rrc = "UNKNOWN";
    static String BandWidth = "UNKNOWN";
    static String Dl = "UNKNOWN";
    static String Ul = "UNKNOWN";
    static String RI = "UNKNOWN";
    static String sinr = "UNKNOWN";
    static String SCID = "UNKNOWN";
    static String txpwr = "UNKNOWN";
    static String RSRPDIFF = "UNKNOWN";
    static String SCELLRSRPDIFF = "UNKNOWN";
    static String CA = "UNKNOWN";
    static String SCNUM = "UNKNOWN";
    static String S1Band = "UNKNOWN";
    static String S1Bw = "UNKNOWN";
    static String S1DL = "UNKNOWN";
    static String S1PCI = "UNKNOWN";
    static String S1TM = "UNKNOWN";
    static String S1RSRP = "UNKNOWN";
    static String S1RSRQ = "UNKNOWN";
    static String S1SINR = "UNKNOWN";
    static String S2Band = "UNKNOWN";
    static String S2Bw = "UNKNOWN";
    static String S2DL = "UNKNOWN";
    static String S2PCI = "UNKNOWN";
    static String S2TM = "UNKNOWN";
    static String S2RSRP = "UNKNOWN";
    static String S2RSRQ = "UNKNOWN";
    static String S2SINR = "UNKNOWN";
    static String S3Band = "UNKNOWN";
    static String S3Bw = "UNKNOWN";
    static String S3DL = "UNKNOWN";
    static String S3PCI = "UNKNOWN";
    static String S3TM = "UNKNOWN";
    static String S3RSRP = "UNKNOWN";
    static String S3RSRQ = "UNKNOWN";
    static String S3SINR = "UNKNOWN";
    static String ENDCNr = "UNKNOWN";
    static String scgFailureCauseNr = "UNKNOWN";
    static String MSTCNr = "UNKNOWN";
    static String BandNr = "UNKNOWN";
    static String arfcnNr = "UNKNOWN";
    static String pciNr = "UNKNOWN";
    static String chbwNr = "UNKNOWN";
    static String bwpNr = "UNKNOWN";
    static String srb3Nr = "UNKNOWN";
    static String ssbIndexNr = "UNKNOWN";
    static String ssbRsrpNr = "UNKNOWN";
    static String scsNr = "UNKNOWN";
    static String rsrpNr = "UNKNOWN";
    static String rsrqNr = "UNKNOWN";
    static String rssiNr = "UNKNOWN";
    static String avgRSRPNr = "UNKNOWN";
    static String avgRSRQNr = "UNKNOWN";
    static String antRsrpDiff = "UNKNOWN";
    static String sinrNr = "UNKNOWN";
    static String riNr = "UNKNOWN";
    static String cqiNr = "UNKNOWN";
    static String actAntNr = "UNKNOWN";
    static String txPwrNr = "UNKNOWN";
    static String enDCTotalTxPwr = "UNKNOWN";
    static String totalDownloadNr = "UNKNOWN";
    static String totalUploadNr = "UNKNOWN";
    static String DownloadNr = "UNKNOWN";
    static String DownloadLte = "UNKNOWN";
    static String uploadNr = "UNKNOWN";
    static String uploadLte = "UNKNOWN";
    static String mcsDlUlNr = "UNKNOWN";
    static String numLayerNr = "UNKNOWN";
    static String dlBlerNr = "UNKNOWN";
    static String pdschSinrNr = "UNKNOWN";
    static String drbTypeNr = "UNKNOWN";
    static String bestSsbIndexNr = "UNKNOWN";
    static String bestRsrpNRr = "UNKNOWN";
    static String DlMcs1 = "UNKNOWN";
    static String DlMcs2 = "UNKNOWN";
    static String UlMcs1 = "UNKNOWN";
    static String pCellTM = "UNKNOWN";


    /**
     * uploadSurveyTestResults sets this just before posting the summary. Both upload callbacks
     * copy it into testElapsedTime on success, so the next ElapsedTimeUpdates is measured from
     * this moment.
     */
    private long currentTime = 0;// For updating the correct values corresponding to network parameters when stop button is pressed
    /**
     * Zero until uploadSurveyTestResults reads the phone type. Zero equals
     * TelephonyManager.PHONE_TYPE_NONE, so updateDynamicEvents already takes its GSM-family branch
     * before any summary upload.
     */
    private int mPhoneType;
    /**
     * Read only in FinalTaskWithoutServiceMode.onPostExecute, where it is compared with
     * R.string.campaign_aborted to decide on the server-abort toast.
     */
    private int mErrId;
    /**
     * Value of the "canSend" preference, default true. Together with mUploadPref and network
     * availability, it decides whether a stop uploads data or only closes the test.
     */
    private boolean canSendData;
    Intent intent;
    private static long testEndtime = 0;// For updating the correct values corresponding to network parameters when stop button is pressed
    Intent uploadstartintent;
    /**
     * Listener set by addListener and cleared in onDestroy. The sampling loop sends it the current
     * coordinate on every pass.
     */
    SurveyService.SurveyTestData surveyTestDataListener;
    private SharedPreferences sharedPrefs;
    /**
     * Loop condition of the sampling thread: true keeps it running. startLogging sets it to true,
     * and stopSurveyTest and onDestroy set it to false. The thread notices the change at its next
     * check, which can take up to one SAMPLE_INTERVAL.
     */
    public static boolean isInterrupted = true;


    /**
     * BadThread runs the sampling loop created in startLogging.
     */
    Thread BadThread,loggingThread;

    /**
     * Values from the previous sample that handoverDataLogging compares against.
     * initializeTheHandover seeds them at start; otherwise the first comparison would be against
     * "0" and "none".
     */
    private String previousCid = "0", previousDataType = "none", previousNetworkType = "none";


    /**
     * Sends at most one batch of handover rows as a JSON object under "HandoverDetails". The ID
     * range of the batch goes in the query string so that the callback can mark exactly those rows
     * on a 200 response. The method is synchronized on the service, and it is called from
     * stopSurveyTest while the test is being stopped.
     */
    private synchronized void uploadHandoverData(Context context, String dbName) {

        // If either argument is null, nothing is sent. No callback runs from here, so any close of
        // the test has to come from another path.
        if (context != null && dbName != null) {
            // A local connection, separate from the mDb field. The callback captures it to mark
            // the uploaded rows.
            Database mDb = Database.openDatabase(context, dbName);
            List<ContentValues> handoverData = mDb.getHandoverData(true);
            // With no rows returned, the method ends without a request and without calling
            // uploadCompleted.
            if (handoverData.size() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    int noOfRequets = 0;
                    int startValue = 0, endValue = 0;
                    for (ContentValues data : handoverData) {
                        // The check comes before the put, so one request carries up to 51 rows
                        // (counter values 0 to 50). For example, 80 pending rows send 51 and leave
                        // 29 for a later upload.
                        if (noOfRequets > 50) {
                            break;
                        }
                        JSONObject object = new JSONObject();
                        object.put("ID", data.getAsInteger("ID"));
                        object.put("CampaignId", data.getAsString("CampaignId"));
                        object.put("TimeStamp", data.getAsString("TimeStamp"));
                        object.put("Latitude", data.getAsString("Latitude"));
                        object.put("Longitude", data.getAsString("Longitude"));
                        object.put("PreviousCell", data.getAsString("PreviousCell"));
                        object.put("CurrentCell", data.getAsString("CurrentCell"));
                        object.put("PreviousNetwork", data.getAsString("PreviousNetwork"));
                        object.put("CurrentNetwork", data.getAsString("CurrentNetwork"));
                        object.put("Status", data.getAsString("Status"));
                        object.put("Operator", data.getAsString("Operator"));
                        object.put("MNC", data.getAsString("MNC"));
                        object.put("MCC", data.getAsString("MCC"));
                        object.put("TestType", data.getAsString("TestType"));
                        jsonArray.put(object);
                        noOfRequets++;
                    }
                    int arraySize = jsonArray.length();
                    // The range is the ID of the first and of the last object in list order. For
                    // example, a batch holding IDs 7 to 57 gives StartValue=7 and EndValue=57, and
                    // those two bounds are what updateHandoverData receives.
                    if (arraySize > 0) {
                        startValue = jsonArray.getJSONObject(0).getInt("ID");
                        endValue = jsonArray.getJSONObject(arraySize - 1).getInt("ID");
                    }
                    jsonObject.put("HandoverDetails", jsonArray);

                    // The address is re-read from settings on every call rather than taken from
                    // mUploadUrl, and the range is appended as query parameters.
                    final String mUploadUrl = ApplicationSettings.getPref("url_address", null) + "/service/testresults" +
                            "?StartValue=" + startValue + "&EndValue=" + endValue;

                    String data = jsonObject.toString();
                    // Copies into final locals so the lambda below can capture them.
                    final int finalStartValue = startValue;
                    final int finalEndValue = endValue;
                    Log.d("SurveyService", Calendar.getInstance().getTime().toString());
                    // Offline, nothing is posted and the callback never runs.
                    if (ConnectionDetector.getInstance(context).isOnline()) {
                        HTTPUtils.postUploadToServerAsync10secs(context, mUploadUrl, data, response -> {
                            Log.d("SurveyService", Calendar.getInstance().getTime().toString());
                            // The callback receives the HTTP status as an int. Only exactly 200
                            // counts as success.
                            if (HttpURLConnection.HTTP_OK == (response)) {
                                // Marks the sent ID range in the handover table and records
                                // currentTime, the time of the last summary attempt, as the last
                                // successful upload.
                                mDb.updateHandoverData(finalStartValue, finalEndValue);
                                testElapsedTime = currentTime;
                                // Only while a stop is in progress does a callback drive the close
                                // path; passing false reports a successful upload.
                                if (endTest) {
                                    uploadCompleted(false);
                                }
                            } else {

                                // Any non-200 status during a stop reports a failure (true) to
                                // uploadCompleted.
                                if (endTest) {
                                    uploadCompleted(true);
                                }
                            }
                            Log.d(TAG, "response: " + response);
                        });
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "uploadHandoverData: " + e.getMessage());
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both locks were created without reference counting, so a single release frees them
        // however many start commands acquired them.
        mWakeLock.release();
        mWifiLock.release();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the foreground notification that onStartCommand posted.
        nm.cancel(NotificationHandler.SURVEY_NOTIFICATION_SERVICE);
        // Makes the sampling loop exit at its next check, in case the service is destroyed without
        // going through stopSurveyTest.
        isInterrupted = false;
        // Drops the listener so the loop stops sending coordinates to it.
        surveyTestDataListener = null;


        Log.d("remotetest","Service Destroyed");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acquired on every start command. Because the locks are not reference-counted, repeated
        // starts still hold just one lock, which onDestroy releases.
        mWakeLock.acquire();
        mWifiLock.acquire();
        Log.d("remotetest","Service Started");

        // Assumes the service is started with an Intent. The test setup below runs only when the
        // extras contain "testname".
        Bundle extras = intent.getExtras();
        defaultSharedprefence = PreferenceManager.getDefaultSharedPreferences(SurveyService.this);
        sharedPrefs = getSharedPreferences("SurveyTest", Context.MODE_PRIVATE);

        // Both upload switches default to true. They are read once per start command and then used
        // as fields throughout the stop and upload path.
        mUploadPref = defaultSharedprefence.getBoolean("UploadPref", true);
        canSendData = defaultSharedprefence.getBoolean("canSend", true);

        if (extras != null) {
            // A start command without "testname" only (re)posts the foreground notification and
            // begins no test.
            if ((extras.getString("testname") != null)) {
                testName = extras.getString("testname");

                testStatus = "COMPLETED";

                //creating an entry in the Database
                mDb = Database.createDatabase(SurveyService.this, extras.getString("testname"));
                // The database name comes from the "dbName" preference, not from the extra. Every
                // later open in this class uses this value.
                dbName = defaultSharedprefence.getString("dbName", "untitled");


                Calendar now = Calendar.getInstance();

                // A raw SQLite handle opened by name to insert the config row; it is closed after
                // the insert.
                SQLiteDatabase sdb = getApplication().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Start time and elapsed time begin equal. Both are also saved in the "SurveyTest"
                // preferences.
                testElapsedTime = testStartTime = now.getTimeInMillis();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong("testStartTime", testStartTime);
                editor.putLong("testElapsedTime", testElapsedTime);
                editor.apply();
                ContentValues cv = new ContentValues();
                cv.put("campaign_name", testName);
                cv.put("start_time", testStartTime);
                // end_time stays 0 until beforeCloseTest writes the close time into this row.
                cv.put("end_time", 0);
                cv.put("iterations", 1);
                cv.put("delay", 0);
                cv.put("ping_packetsize", 0);
                cv.put("status", testStatus);
                cv.put("Is_Survey", true);
                isSsv = extras.getBoolean("isSsv");
                cv.put("Is_Ssv_Enabled", isSsv);
                // beforeCloseTest later finds this row by taking the value in column 1 of the
                // first config row and matching it against start_time.
                sdb.insert("config", null, cv);
                sdb.close();
                // Sampling and handover tracking start only when "IndoorPref" is false. When it is
                // true, the service runs in the foreground without the loop.
                if (!defaultSharedprefence.getBoolean("IndoorPref", false)) {
                    // Must run before startLogging, so that the first handover comparison is
                    // against the current cell rather than the default "0" and "none".
                    initializeTheHandover();
                    startLogging();
                }

                // Adds the cell details once, after the config row exists, and only for SSV tests.
                if (isSsv) updateDbWithSsvCellDetails(SurveyService.this);
            }
        }
        // foreground service
        startForeground(NotificationHandler.SURVEY_NOTIFICATION_SERVICE, new NotificationHandler(this).getSurveyServiceNotification());

        // START_NOT_STICKY: if the system kills the service, it is not recreated, so an
        // interrupted test is not resumed automatically.
        return START_NOT_STICKY;
    }

    /**
     * Copies the current cell id, data type and generation into the previous* fields. If the
     * monitor is null, the defaults are kept.
     */
    private void initializeTheHandover() {
        if (mNetworkMonitor != null){
            previousCid = mNetworkMonitor.getCid();
            previousDataType = mNetworkMonitor.getAdvanceDataType();
            previousNetworkType = mNetworkMonitor.getNetworkGenerationType();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A partial wake lock keeps the CPU running with the screen off, so the sampling loop and
        // the uploads continue.
        mWakeLock = ((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallTestService");
        mWakeLock.setReferenceCounted(false);

        // A high-performance Wi-Fi lock keeps the Wi-Fi radio active for uploads and Wi-Fi
        // readings during the test.
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getString(R.string.app_name));
        mWifiLock.setReferenceCounted(false);
        // Publishes this instance for getInstance. The next onCreate replaces it.
        surveyService = this;
        mNetworkMonitor = NetworkMonitor.getInstance(SurveyService.this);
        mContext = this;
        // Built once and reused by closeTest as the broadcast sent when the test ends.
        intent = new Intent(BROADCAST_ACTION);
        uploadstartintent = new Intent("SurveyUploadStartIntent");
    }

    /**
     * Takes an initial coordinate and then starts the sampling thread. Called from onStartCommand
     * when "IndoorPref" is off.
     */
    public void startLogging() {
        // Initial capturing of co-ordinates at the time of campaign start

        CoOrdinatesAndAltitude coOrdinatesAndAltitude = getCurrentCoordinate();
        // getCurrentCoordinate returns null when none of the three providers exists. coord then
        // keeps its current value.
        if (coOrdinatesAndAltitude != null) {
            coord = coOrdinatesAndAltitude.getCoOrdinates();
            gpsAltitude = String.valueOf(coOrdinatesAndAltitude.getAltitude());
            gpsSpeed = String.valueOf(coOrdinatesAndAltitude.getSpeed());
        }
        // The coordinate is formatted from doubles, so a missing fix reads "0.0/0.0". "0/0" is
        // coord's initial value and also the no-permission result. A real latitude such as "0.05"
        // also starts with "0.0" and so triggers the tracker too.
        if (coord.startsWith("0.0") || coord.startsWith("0/0")) {   // fall back to the location tracker if no coordinate was obtained
            LocationTracker locationTracker = new LocationTracker(getApplicationContext());
            // The tracker value is used only when both latitude and longitude are non-zero.
            // Otherwise coord keeps the earlier value.
            if (locationTracker.getLatitude() != 0.0 && locationTracker.getLongitude() != 0.0) {
                coord = locationTracker.getLatitude() + "/" + locationTracker.getLongitude();
                gpsAltitude = String.valueOf(locationTracker.getLocation().getAltitude());
                gpsSpeed = String.valueOf(locationTracker.getLocation().getSpeed());
            }
        }

        // Code for dynamic events logging starts from here
        isInterrupted = true;
        // On each pass the thread sends coord to the listener, samples and logs handovers unless a
        // stop is in progress, and then sleeps for SAMPLE_INTERVAL. It keeps looping while
        // isInterrupted is true.
        BadThread = new Thread(() -> {
            while (isInterrupted) {
                try {
                    Log.d("currentlatlong", "run: " + coord + "   ");
                    // Reads the field into a local, so that onDestroy clearing it between the null
                    // check and the call cannot cause a null dereference.
                    SurveyService.SurveyTestData listener = surveyTestDataListener;
                    if (listener != null) {
                        listener.updateLatLong(coord);
                    }
                    // Skipped once stopSurveyTest has set endTest, so that no new rows are added
                    // while the final uploads read the tables.
                    if (!endTest) {
                        Log.e(TAG, "before dynamic events");
                        // Sampling runs before handover detection. Both read mNetworkMonitor in
                        // the same pass, so a row and its handover entry reflect nearly the same
                        // moment.
                        updateDynamicEvents();
                        Log.e(TAG, "after dynamic events");

                        handoverDataLogging(coord);

                        Log.e(TAG, "after handoverDataLogging");
                    }
                    count += 1;
                    if (count == 10) {
                        if (isNetworkAvailable()) {
                            Log.e(TAG, "before FinalTaskWithoutServiceMode");
                            Log.e(TAG, "before uploadHandoverData");
                            Log.e(TAG, "before uploadSurveyTestResults");
                            count = 0;
                            Log.e(TAG, "after uploadSurveyTestResults");
                        }
                    }
                    // Also runs when the pass was skipped, so the loop polls isInterrupted at
                    // least once per interval.
                    Thread.sleep(SAMPLE_INTERVAL);

                } catch (Exception e) {
                    // Any exception in a pass is printed and the loop continues with the next
                    // pass. A single bad sample does not stop the thread.
                    e.printStackTrace();
                }
            }
        });
        if (!BadThread.isAlive()) {
            BadThread.start();
        }

    }

    //network Handover Logging
    private void handoverDataLogging(String coord) {

        String currentDataType = mNetworkMonitor.getAdvanceDataType();
        String currentNetworkType = mNetworkMonitor.getAdvanceNetworkType();
        String currentCid = mNetworkMonitor.getCid();
        String status = CommonFunctions.getIdleModeHandoverChange(currentCid, previousCid);
        // A null status means there is nothing to record, so no sound plays and no row is written.
        if (status != null) {

            /*If hand over is enabled in the settings*/
            if (ApplicationSettings.getPref("hand_over_enabled", false)) {
                /*If Handover occurred*/
                if (status.equalsIgnoreCase("success")) {

                    // -1 means the generation pair has no sound assigned.
                    int soundType = UtilsFunction.getHandoverSoundForIdleMode(currentNetworkType, previousNetworkType);
                    if (soundType != -1) {
                        UtilsFunction.playSound(mContext, soundType);
                    }
                }
            }

            // coord has the form "lat/lon". Commas are changed to dots, so "51,5/-0,12" becomes
            // "51.5" and "-0.12". A coord without "/" throws here, the exception reaches the
            // loop's catch, and the previous* fields are not updated in that pass.
            String currentCor = "0", lat, log;
            if (coord != null) {
                String[] parts1 = coord.split("/");
                lat = parts1[0].replace(",", ".");
                log = parts1[1].replace(",", ".");
            } else {
                lat = currentCor;
                log = currentCor;
            }
            // mDb is the field set in onStartCommand. If it is null, only the previous* fields
            // change.
            if (mDb != null) {
                // On Wi-Fi the row stores the previous and current network generations. On other
                // connections it stores the previous and current data types.
                if (mNetworkMonitor.getAdvanceDataType().equals("WIFI")) {
                    mDb.putHandoverData(campaignId, System.currentTimeMillis(), lat, log, previousCid, currentCid
                            , previousNetworkType, currentNetworkType, status, "Survey_Test", mNetworkMonitor.getOpName(),
                            mNetworkMonitor.getMnc(), mNetworkMonitor.getMcc());
                } else {
                    mDb.putHandoverData(campaignId, System.currentTimeMillis(), lat, log, previousCid, currentCid, previousDataType, currentDataType, status, "Survey_Test",
                            mNetworkMonitor.getOpName(), mNetworkMonitor.getMnc(), mNetworkMonitor.getMcc());
                }
            }
        }

        // Updated on every pass, whether or not a row was written, so each change is reported once
        // rather than on every later pass.
        previousNetworkType = currentNetworkType;
        previousDataType = currentDataType;
        previousCid = currentCid;

    }

    /**
     * Public entry point for pushing a coordinate from outside. It samples at once on a new
     * thread, and because updateDynamicEvents is synchronized, this extra sample waits for any
     * sample the loop is taking.
     */
    public void updateLatLong(String latlong) {
        coord = latlong;
        new Thread(() -> {
            updateDynamicEvents();
        }).start();
    }

    /**
     * Stores the cell details from UtilsFunction.getCellDetail in the test database through mDb.
     * If mDb is null, nothing is stored.
     */
    private void updateDbWithSsvCellDetails(Context context) {

        if (context != null) {
            JSONArray cellDetailedObject = UtilsFunction.getCellDetail(context);
            if (mDb != null) {
                mDb.addedMultipleData(cellDetailedObject);
            }
        }
    }


    //Method to check if the network is present or not
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean isAvail = false;
        boolean isAvail2 = false;
        for (NetworkInfo ni : connectivityManager.getAllNetworkInfo()) {
            if (ni.getTypeName().equals(ni.getTypeName()))
                if (ni.isConnected())
                    isAvail = true;

            if (ni.getTypeName().equalsIgnoreCase(ni.getTypeName()))
                if (ni.isConnected())
                    isAvail2 = true;
        }
        return isAvail || isAvail2;
    }


    /**
     * Builds and posts the TestResultDto summary of the test. It runs on a worker thread started
     * by stopSurveyTest. When a stop is in progress, its callback passes the outcome to
     * uploadCompleted.
     */
    private void uploadSurveyTestResults() {


        // Replaces the mDb field with a new connection to dbName. The indoor count and saved
        // coordinates below are read from it.
        mDb = Database.openDatabase(mContext, dbName);

        Calendar now = Calendar.getInstance();
        // Snapshot used both for ElapsedTimeUpdates and, on success, as the new testElapsedTime.
        currentTime = now.getTimeInMillis();
        SharedPreferences test = PreferenceManager.getDefaultSharedPreferences(this);
        String userTestName = test.getString("Email", null);

        // When any of the three conditions fails, nothing is sent and no completion call is made.
        // stopSurveyTest checks the same conditions first and closes the test directly in that
        // case.
        if (mUploadPref && canSendData && (isNetworkAvailable())) {

            uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign.handleMessage(): At starting of campaign trying to upload campaign config" + mUploadUrl);
            mPhoneType = mNetworkMonitor.getPhoneType();

            String opName = mNetworkMonitor.getOpName();
            // An empty operator name is reported as "UNKNOWN".
            if (opName.equals("")) {
                opName = "UNKNOWN";
            }
            // currentCountry receives getMcc and currentMCC receives getMnc. Each falls back to
            // "UNKNOWN" when null.
            String currentCountry = mNetworkMonitor.getMcc();
            if (currentCountry == null) {
                currentCountry = "UNKNOWN";
            }
            String currentMCC = mNetworkMonitor.getMnc();
            if (currentMCC == null) {
                currentMCC = "UNKNOWN";
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Public IP, its country and the ISP come from default preferences and default to
            // "unknown" when absent.
            String publicIpCountry = sharedPreferences.getString("ISP_COUNTRY", "unknown");
            String ip = sharedPreferences.getString("ISP_IP", "unknown");
            String isp = sharedPreferences.getString("ISP", "unknown");
            // The variable is reused for the "TestPrefs" file, where TestType is read.
            test = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE);

            String TestType = test.getString("TestType", "Unknown");
            if (mUploadPref && canSendData && (isNetworkAvailable())) {

                try {
                    TestResultDto testResultDto = new TestResultDto();
                    testResultDto.DeviceId = getdeviceId();
                    // Joins country code, network code and operator. For example, "234", "10" and
                    // "Op" give "23410_Op".
                    testResultDto.CampaignName = currentCountry + currentMCC + "_" + opName;
                    testResultDto.NrOfIterations = 1L;
                    testResultDto.DelayBetweenIterations = 0L;
                    testResultDto.StartTimeStamp = testStartTime;
                    // ElapsedTimeUpdates is the time since the last successful upload.
                    // testElapsedTime moves forward to currentTime only on HTTP 200.
                    testResultDto.ElapsedTimeUpdates = (currentTime - testElapsedTime);
                    // Uses the same Calendar snapshot as currentTime, so EndTimeStamp equals
                    // currentTime.
                    testEndtime = now.getTimeInMillis();
                    testResultDto.EndTimeStamp = testEndtime;
                    // For example, a start of 1,000,000 ms and an end of 1,600,000 ms give 600,000
                    // ms.
                    testResultDto.TotalElapsedTime = (testEndtime - testStartTime);
                    testResultDto.PublicIpCountry = publicIpCountry;
                    testResultDto.Isp = isp;
                    testResultDto.Ip = ip;
                    testResultDto.LocationType = TestType;
                    testResultDto.CampaignId = campaignId;
                    // During a stop the summary always reports COMPLETED. Otherwise it reports the
                    // current testStatus.
                    if (endTest) {
                        testResultDto.Status = "COMPLETED";
                    } else {
                        testResultDto.Status = testStatus;
                    }
                    testResultDto.UploadedTime = System.currentTimeMillis();
                    testResultDto.UsersTestName = testName;
                    testResultDto.UserEmail = userTestName;
                    testResultDto.Locale = Locale.getDefault().toString();
                    testResultDto.DeviceName = CsvExporter.getDeviceName();
                    testResultDto.PingTest_ResolvedIPAddress = "resolving..";
                    testResultDto.AppVersion = getAppVersion();
                    // Mapping: PHONE_TYPE_CDMA gives "CDMA", GSM or NONE give "GSM", and any other
                    // type gives "SIP".
                    if (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                        testResultDto.PhoneType = "CDMA";
                    } else if ((mPhoneType == TelephonyManager.PHONE_TYPE_GSM) ||
                            (mPhoneType == TelephonyManager.PHONE_TYPE_NONE)) {
                        testResultDto.PhoneType = "GSM";
                    } else {
                        testResultDto.PhoneType = "SIP";
                    }
                    // Indoor place, centre coordinates and floor come from the "Indoormap"
                    // preferences, and only when the database holds indoor rows.
                    if (mDb.getIndoorCount() > 0) {
                        SharedPreferences IndoorPrefs = mContext.getSharedPreferences("Indoormap", MODE_PRIVATE);
                        testResultDto.placeName = IndoorPrefs.getString("placename", "unknown");
                        testResultDto.cLat = IndoorPrefs.getString("latitude", "unknown");
                        testResultDto.cLong = IndoorPrefs.getString("longitude", "unknown");
                        testResultDto.cFloorId = IndoorPrefs.getString("floorid", "unknown");
                    }
                    //to set the campaign type
                    testResultDto.cSurvey = "SurveyTest";
                    testResultDto.IsSsvTest = isSsv;
                    // The first two elements of getLatLong are taken as latitude and longitude.
                    if (mDb != null) {
                        String[] latLong = mDb.getLatLong();
                        testResultDto.latitude = latLong[0];
                        testResultDto.longitude = latLong[1];
                    }
                    // The connection is closed before posting. The request body no longer needs
                    // it.
                    mDb.closeDatabase();

                    String reqBody = gson.toJson(testResultDto);
                    Log.d("mapdetails", "handleBeginCampaign: 1" + reqBody);

                    Log.d("SurveyService", Calendar.getInstance().getTime().toString());
                    // Both a network and a running server are required. ServerStatus.isRunning
                    // makes a network request, which is why this method runs off the main thread.
                    if ((isNetworkAvailable()) && ServerStatus.getInstance(mContext).isRunning()) {
                        try {
                            HTTPUtils.postUploadToServerAsync10secs(mContext, mUploadUrl, reqBody, response -> {
                                Log.d("SurveyService", Calendar.getInstance().getTime().toString());
                                // As in the handover upload, a non-200 response passes true
                                // (failed) to uploadCompleted, and 200 passes false.
                                if (HttpURLConnection.HTTP_OK != (response)) {

                                    if (endTest) {
                                        uploadCompleted(true);
                                    }
                                    Log.d("indoor7", "response: failed");
                                } else {
                                    testElapsedTime = currentTime;
                                    if (endTest) {
                                        uploadCompleted(false);
                                    }
                                    Log.d("indoor7", "response: complete" + response);
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "UPLOAD ERROR");
                        }
                    } else {
                        // Without a network or a running server, a stop is reported to
                        // uploadCompleted as a failed upload.
                        if (endTest) {
                            uploadCompleted(true);
                        }
                        Log.d("indoor7", "response: failed");

                    }
                    mDb.closeDatabase();
                } catch (Exception ex) {
                    // Any other exception while building or sending the summary is logged, and no
                    // completion call follows.
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onHandleBeginCampaign(): Campaign config ", ex);
                }
            }
        }

    }



    /**
     * Stores each new fix in coord for the sampling loop. It also re-registers for GPS updates
     * with a distance filter chosen from the speed in metres per second, always with a 1000 ms
     * minimum interval.
     */
    @Override
    public void onLocationChanged(Location location) {

        // Defaults used when location is null: the getters throw, the catch logs, and coord
        // becomes "0.0/0.0".
        double longitude = 0;
        double latitude = 0;

        try {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        } catch (Exception exc) {
            Log.d("Survey", "getCurrentCoordinate: " + exc.getMessage());
        }
        try {
            Log.e(TAG, "IDLE UPDATE-" + location);
            Log.e(TAG, "IDLE SPEED-" + location.getSpeed());
            writeToFile("IDLE UPDATE-" + location);
            writeToFile("IDLE SPEED-" + location.getSpeed());
            // Speed tiers: 0 gives a 10 m filter, 1 to under 2 gives 1 m, 5 to 10 inclusive gives
            // 5 m, and above 10 gives 10 m. Speeds between 0 and 1, or from 2 to under 5, leave
            // the current registration as it is.
            if (location.getSpeed() == 0) {
                // Without either location permission, this branch returns before coord is updated,
                // so the fix is dropped.
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)
                ) {

                    return;
                }
                // locationManager is set only by getCurrentCoordinate. If it is null, the request
                // below throws, and the outer catch writes the message to the log file.
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10,
                        this);
                writeToFile("IDLE INTERVAL- 10 meter");
                Log.e(TAG, "IDLE INTERVAL- 10 meter");
            } else if (location.getSpeed() < 2.0F && location.getSpeed() >= 1.0F) {
                // The permission check is done only in the zero-speed branch. In the other
                // branches a permission error is caught by the outer catch and written to the log
                // file.
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1,
                        this);
                writeToFile("IDLE INTERVAL- 1 meter");
                Log.e(TAG, "IDLE INTERVAL- 1 meter");
            } else if (location.getSpeed() >= 5.0F && location.getSpeed() <= 10.0F) {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5.0F,
                        this);
                writeToFile("IDLE INTERVAL- 5 meter");
                Log.e(TAG, "IDLE INTERVAL- 5 meter");
            } else if (location.getSpeed() > 10.0F) {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10.0F,
                        this);
                writeToFile("IDLE INTERVAL- 5 meter");
                Log.e(TAG, "IDLE INTERVAL- 5 meter");

            }
        } catch (Exception exc) {
            writeToFile(exc.getMessage());
        }
        // Written after the re-registration. The sampling loop picks it up on its next pass.
        coord = latitude + "/" + longitude;
        Log.d("Survey", "getCurrentCoordinate: " + coord);

    }

    // Shows a short toast on the main thread
    private void showToastMessage(String msg) {
        Context context = getApplicationContext();
        if (context != null) {

            Handler h = new Handler(getMainLooper());
            h.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Last coordinate with commas changed to dots. It is stored in every event row and checked by
     * saveLatitudeAndLongitude.
     */
    private String mLastCapturedCoordinate = "0/0";
    private int count = 0;
    /**
     * Current "lat/lon" string. startLogging, onLocationChanged and updateLatLong write it. The
     * sampling loop, handoverDataLogging and updateDynamicEvents read it.
     */
    private String coord = "0/0";


    /**
     * Logs vital network parameters at specific intervals which is set globally in milliseconds
     * e.g., current network type, current data typ, mno details, cell id, signal strength, snr ...
     * ...
     */
    private synchronized void updateDynamicEvents() {

        String currentGeneration = "unknown"; //Type 2G, 3G ...
        String data = "unknown";// Type Wifi/Cellular

        String currentCountry = "unknown"; // Operator name
        String currentMCC = "unknown";     // MCC + MNC
        String currentCID = "unknown";     //  Cell ID
        String currentECI = "unknown";     //  For 4G/5G - Cell ID
        String currentRNCID = "unknown";   //  For 3G - RNC Cell ID

        String GSMLac = "unknown"; //  For GSM - Location Area ID(0-65535)
        String currentBCCHarfcn = "UNKNOWN"; //  For 2G - BCCH Arfcn details(GSM)

        String currentUarfcn = "UNKNOWN";  //  For 3G - UTMS ARFCN details (WCDMA)

        String currentRSSI = "unknown";//  For 2G and 3G - Strength of Signal
        String currentPSC = "unknown";//  For 3G - Primary Scrambling Code
        String currentECNO = "unknown";//  For 3G - Ec/No
        String currentRsrp = "unknown";//  For 4G - LTE Reference signal received power(RSRP)
        String currentRsrq = "unknown";// For 4G - LTE Reference signal received quality(RSRQ)
        String currentPci = "unknown";//  For 4G - Physical cell identity
        String currentSNR = "unknown"; //  For 4G - Signal to Noise Ratio (SNR)
        String currentCqi = "unknown";//  For 4G - Channel Quality Indicator
        String currentLTEArfcn = "unknown";//  For 4G - Absolute Radio Frequency Channel Number
        String currentNRCsiRsrp = "unknown";// For 5G - CSI RSRP
        String currentNRCSIRsrq = "unknown";// For 5G - CSI RSRQ
        String currentNRCsiSINR = "unknown";// For 5G - CSI SINR
        String currentNRSsRsrp = "unknown";// For 5G - SS RSRP
        String currentNRSsRsrq = "unknown";// For 5G - SS RSRQ
        String currentNRSsSINR = "unknown";// For 5G - SS SINR
        String currentNRPci = "unknown";// For 5G - Physical cell identity
        String currentNRARfcn = "unknown";// For 5G - Absolute Radio Frequency Channel Number
        String currentCi = "unknown";//  For 5G - 5G Cell ID

        String longitude = "unknown";
        String latitude = "unknown";
        String speed = "unknown";
        String altitude = "unknown";
        // Device id used to build the campaign id
        String deviceId = getdeviceId();
        try {
            if (deviceId.isEmpty()) {
                deviceId = ApplicationSettings.getPref("null", "empty");
            }
        } catch (Exception e) {
        }
        // Holds the first ten neighbour cells. Unused slots keep "unknown".
        String[] neighbourData = {"unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown"};
        campaignId = deviceId + "/" + testStartTime;
        try {
            // With no coordinate, a warning is logged and latitude and longitude stay "unknown" in
            // the row.
            if (coord == null) {
                uk.co.talridor.rantcell.freeapppro.common.Log.w("updateDynamicEvents(): Got null");
            } else {
                // A coord without "/" throws. The catch below logs it, and the row is still
                // written with unknown coordinates.
                String[] parts = coord.split("/");

                String lat = parts[0].replace(",", ".");
                String lon = parts[1].replace(",", ".");
                if (mDb != null) {
                    // Also records the coordinate in the database as LONGITUDE and LATITUDE
                    // parameter changes.
                    mDb.addNetworkParameterChange("LONGITUDE", lon);
                    mDb.addNetworkParameterChange("LATITUDE", lat);
                }

                mLastCapturedCoordinate = coord.replace(",", ".");
                altitude = gpsAltitude;
                speed = gpsSpeed;
                Log.d("indoortestin", "updateDynamicEvents: " + lat + " " + mLastCapturedCoordinate);
                latitude = lat;
                longitude = lon;
            }
        } catch (Exception exc) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating current coordinate", exc);
        }
        // Runs on every sample but writes at most once per service instance, because of
        // isLatLongUpdated.
        saveLatitudeAndLongitude();

        try {

            data = mNetworkMonitor.getAdvanceDataType();
        } catch (Exception exc) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Data", exc);
        }

        try {

            currentGeneration = mNetworkMonitor.getAdvanceNetworkType();
        } catch (Exception exc) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Data", exc);
        }

        try {
            String opName = mNetworkMonitor.getOpName();
            // A null or empty operator name is stored as "unknown".
            if (opName == null || opName.equals("")) {

                opName = "unknown";
            }
            currentCountry = opName;

        } catch (Exception exc) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating OperatorName", exc);
        }
        try {

            // Concatenates country and network codes, for example "234" and "15" give "23415".
            currentMCC = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
        } catch (Exception exc) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Operator", exc);
        }
        boolean isNeighbourCalled = false;
        // Cell readings and neighbours are taken only for GSM or NONE phone types, or when the
        // monitor reports GSM. Otherwise the row carries only operator, Wi-Fi and coordinate
        // values.
        if (mPhoneType == TelephonyManager.PHONE_TYPE_GSM || mPhoneType ==
                TelephonyManager.PHONE_TYPE_NONE || mNetworkMonitor.isGsm())//for unknown
        {
            try {
                currentCID = mNetworkMonitor.getCid();
            } catch (Exception exc) {
                uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Cid", exc);
            }
            try {
                GSMLac = mNetworkMonitor.getLac();
            } catch (Exception exc) {
                uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating lac", exc);
            }

            // The 2G, 3G and 4G/5G branches are exclusive and are tested in that order.
            if (mNetworkMonitor.is2G()) {

                try { //2G and 3G parameter  update
                    // Every non-digit is removed, then a minus sign and "dBm" are added. For
                    // example, "-85 dBm" becomes "85" and then "-85dBm". No digits at all gives
                    // "?".
                    currentRSSI = mNetworkMonitor.getRssi().replaceAll
                            ("\\D+", "");
                    if (currentRSSI.equals(""))
                        currentRSSI = "?";
                    else
                        currentRSSI = "-" + currentRSSI + "dBm";
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rssi", exc);
                }
                try {
                    //gsmArfcn
                    currentBCCHarfcn = mNetworkMonitor.getBCCHarfcn();

                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating BcchArfcn", exc);
                }
                try {
                    // Overwrites the static BSIC. Because it is static, the last 2G value stays in
                    // later rows taken on other generations.
                    BSIC = mNetworkMonitor.getBSIC();

                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating BSIC", exc);
                }
            } else if (mNetworkMonitor.is3G()) {

                try { //2G and 3G parameter  update
                    String convertedRSSI = mNetworkMonitor.getRssi().replaceAll
                            ("\\D+", "");
                    if (convertedRSSI.equals(""))
                        currentRSSI = "?";
                    else {
                        currentRSSI = "-" + convertedRSSI + "dBm";
                    }
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rssi", exc);
                }
                try {//Primary Scrambling Code
                    currentPSC = mNetworkMonitor.getPsc();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating psc", exc);
                }
                try {//Ec/No value
                    currentECNO = mNetworkMonitor.getECNO();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating ecno", exc);
                }
                try {//RNC CID from 3G
                    currentRNCID = mNetworkMonitor.getRnCid();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating RnCid", exc);
                }
                try { //UMTS ARFCN (UARFCN)
                    currentUarfcn = mNetworkMonitor.getUarfcn();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating RnCid", exc);
                }
            }
            else if (mNetworkMonitor.is4G() || mNetworkMonitor.is5G()) {

                try {//Cell CID from 4G
                    currentECI = mNetworkMonitor.getCid();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Cid", exc);
                }


                try {//LTE Network Parameters  update
                    currentRsrp = mNetworkMonitor.getlteRsrp();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rsrp", exc);
                }
                try {
                    currentRsrq = mNetworkMonitor.getlteRsrq();

                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rsrq", exc);
                }
                try {
                    currentPci = mNetworkMonitor.getltePCI();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
                }
                try {
                    currentSNR = mNetworkMonitor.getMlteSnr();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
                }
                try {
                    currentCqi = mNetworkMonitor.getMlteCqi();

                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
                }
                try {
                    currentLTEArfcn = mNetworkMonitor.getlteEarfcn();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
                }

                // NR values are read in both the 4G and the 5G state. Failures leave them as
                // "unknown".
                try {//5G
                    currentNRCsiRsrp = mNetworkMonitor.getNrCsiRSRP();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiRsrp", exc);
                }
                try {//5G
                    currentNRCSIRsrq = mNetworkMonitor.getNrCsiRSRQ();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiRsrq", exc);
                }
                try {//5G
                    currentNRCsiSINR = mNetworkMonitor.getNrCsiSINR();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiSinr", exc);
                }
                try {//5G
                    currentNRSsRsrp = mNetworkMonitor.getNrSsRSRP();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsRsrp", exc);
                }
                try {//5G
                    currentNRSsRsrq = mNetworkMonitor.getNrSsRSRQ();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsRsrq", exc);
                }try {//5G
                    currentNRSsSINR = mNetworkMonitor.getNrSsSINR();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsSinr", exc);
                }
                try {//5G
                    currentNRPci = mNetworkMonitor.getNrPCI();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrPci", exc);
                }
                try {//5G
                    currentNRARfcn = mNetworkMonitor.getNrArfcn();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrArfcn", exc);
                }
                try {//5G
                    currentCi = mNetworkMonitor.getNrCi();
                } catch (Exception exc) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCi", exc);
                }

            }

            // The neighbour preference defaults to on. When it is on, the neighbour flag in the
            // row is 1 even if the monitor reports no neighbours.
            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("enableNeighbourCell", true)) {
                JSONArray neighbourJSON = mNetworkMonitor.getNeighbourDetailedObject();
                // Only the first ten neighbours fit; any further entries are left out.
                for (int i = 0; i < neighbourJSON.length() && i < neighbourData.length; i++) {
                    try {
                        // Each neighbour is stored as the string form of its JSON entry. An entry
                        // that cannot be read is stored as "unknown".
                        neighbourData[i] = neighbourJSON.get(i).toString();
                    } catch (JSONException e) {
                        neighbourData[i] = "unknown";
                    }
                }
                isNeighbourCalled = true;
            }
        }
        String currentSSID;
        // Wi-Fi values are read for every radio type. Each failure is stored as "unknown".
        try {
            currentSSID = mNetworkMonitor.getSSID();
        } catch (Exception exc) {
            currentSSID = "unknown";
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
        }
        String currentWifiFrequency;
        try {
            currentWifiFrequency = mNetworkMonitor.getWifiFrequency();
        } catch (Exception exc) {
            currentWifiFrequency = "unknown";
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
        }
        String currentWifiDistance;
        try {
            currentWifiDistance = mNetworkMonitor.getWifiDistance();
        } catch (Exception exc) {
            currentWifiDistance = "unknown";
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
        }
        String currentWifiRssi;
        try {
            currentWifiRssi = mNetworkMonitor.getWifiRssi();
        } catch (Exception exc) {
            currentWifiRssi = "unknown";
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
        }
        String currentWifiLinkSpeed;
        try {
            currentWifiLinkSpeed = mNetworkMonitor.getWifiLinkSpeed();
        } catch (Exception exc) {
            currentWifiLinkSpeed = "unknown";
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", exc);
        }
        /*After Parsing all the network parameters */
        addCampaignEventRow(campaignId, System.currentTimeMillis(), data, currentMCC, currentCountry,
                currentCID, currentECI, currentRNCID, GSMLac, currentRSSI, currentPSC, currentECNO,
                currentBCCHarfcn, currentUarfcn, currentSNR, currentRsrp, currentRsrq, currentPci, currentCqi,
                currentLTEArfcn, currentNRCsiRsrp, currentNRCSIRsrq, currentNRCsiSINR, currentNRSsRsrp, currentNRSsRsrq,
                currentNRSsSINR, currentNRPci, currentNRARfcn, currentCi, longitude, latitude, altitude, speed,
                currentGeneration, vc, RXSE, TXSE, RBDL_UL, MAXRBDL_UL, Band, Rac, Rrc, RegStatus, RAT, bcch, RxLvl, Tch, rxq, NOM, TimAdv,
                txpwrlvl, FreqHopStatus, BSIC, uarfcn, ecio, psc, Rscp, RSSITX, SIB19, BandWidth, Dl, Ul, RI, SCID, sinr, txpwr,
                RSRPDIFF, SCELLRSRPDIFF, CA, SCNUM, S1Band, S1Bw, S1DL, S1PCI, S1TM, S1RSRP, S1RSRQ, S1SINR, S2Band, S2Bw, S2DL,
                S2PCI, S2TM, S2RSRP, S2RSRQ, S2SINR, S3Band, S3Bw, S3DL, S3PCI, S3TM, S3RSRP, S3RSRQ, S3SINR, currentSSID, currentWifiFrequency, currentWifiDistance, currentWifiRssi, currentWifiLinkSpeed,
                "NS", ENDCNr, scgFailureCauseNr, MSTCNr, BandNr, arfcnNr, pciNr, chbwNr, bwpNr, srb3Nr, ssbIndexNr, ssbRsrpNr, scsNr,
                rsrpNr, rsrqNr, rssiNr, avgRSRPNr, avgRSRQNr, antRsrpDiff, sinrNr, riNr, cqiNr, actAntNr, txPwrNr, enDCTotalTxPwr,
                totalDownloadNr, totalUploadNr, DownloadNr, DownloadLte, uploadNr, uploadLte, mcsDlUlNr, numLayerNr, dlBlerNr, pdschSinrNr, drbTypeNr, bestSsbIndexNr, bestRsrpNRr, DlMcs1, DlMcs2, UlMcs1, pCellTM, 0,
                isNeighbourCalled ? 1 : 0, neighbourData[0], neighbourData[1], neighbourData[2], neighbourData[3],
                neighbourData[4], neighbourData[5], neighbourData[6], neighbourData[7], neighbourData[8], neighbourData[9]);
    }

    /**
     * Writes one sample to the test database, both to the main events table and to the failed-rows
     * queue. The DTO built first provides the TestType passed on to the database. The parameters
     * are positional strings, so reordering arguments at a call site still compiles but stores
     * values in the wrong columns. Synchronized on the service.
     */
    public synchronized void addCampaignEventRow(String campaignId, long timeStamp, String data, String operator, String operatorName, String cid, String eci, String rncid, String lac /* For GSM -Location Area ID(0-65535)*/
            , String rssi /* For 2G - Strength of Signal */, String psc /* For 3G - Primary Scrambling Code */, String ecno /* For 3G - Ec/No */
            , String gsmArfcn /* For 2G - BCCH Arfcn details(GSM) */, String utmsArfcn /* For 3G - ARFCN(WCDMA) */, String snr /* For 4G -Signal to Noise Ratio (SNR) */
            , String rsrp /* For 4G -LTE Reference signal received power(RSRP) */, String rsrq    /* For 4G - LTE Reference signal received quality(RSRQ)*/
            , String pci /* For 4G - Physical cell identity */, String cqi /* For 4G - The Channel Quality Indicator (CQI) */, String earfcn /* For 4G - Absolute Radio Frequency Channel Number */
            , String nrCsiRsrp /* For 5G - CSI RSRP */
            , String nrCsiRsrq    /* For 5G - CSI RSRQ */
            , String nrCsiSinr /* For 5G - CSI SINR */
            , String nrSsRsrp /* For 5G - SS RSRP */
            , String nrSsRsrq /* For 5G - SS RSRQ */
            , String nrSsSinr /* For 5G - SS SINR */
            , String nrPci /*For 5G -Physical cell identity */
            , String nrArfcn /*For 5G -Absolute Radio Frequency Channel Number*/
            , String ci /* For 5G - 5G Cell ID */
            , String longitude /* Longitude */
            , String latitiude /* Latitude */
            , String gpsAltitude, String gpsSpeed, String generation, String vc
            , String rxse
            , String txse
            , String rbdlUl
            , String maxRbdlUl
            , String band /* band */
            , String rac /* Rac */
            , String rrc /* Rrc - Radio Resource Control */
            , String regStatus /* Register Status */
            , String rat /* Radio Access Type */
            , String bcch /*Broadcast Control Channel */
            , String rxLvl /*RxLvl - Received Signal Level */
            , String tch /*Tch - Traffic Channel */
            , String rxq /*Received signal quality */
            , String nom /*NOM - Network Operation Mode */
            , String timAdv /*TimAdv - Timing Advance */
            , String txpwrlvl /*Transmit power level */
            , String freqHopStatus /*Frequency hopping status */
            , String bsic /*BSIC - Base transceiver station Signal Code */
            , String uarfcn /*UMTS Absolute Radio Frequency Channel Number */
            , String ecio /*Ec/Io */
            , String pscUmts /*UMTS Primary Scrambling Code */
            , String rscp /*Received signal code power */
            , String rssiTx
            , String sib19
            , String bandWidth, String dl /*Dl - Downlink Bandwidth*/, String ul  /*Ul - Uplink Bandwidth*/
            , String ri/*RI Rank Indicator*/
            , String scid
            , String sinr
            , String txpwr
            , String rsrpDiff
            , String scellRsrpDiff
            , String ca
            , String scNum
            , String s1Band
            , String s1Bw
            , String s1Dl
            , String s1Pci
            , String s1Tm
            , String s1Rsrp
            , String s1Rsrq
            , String s1Sinr
            , String s2Band
            , String s2Bw
            , String s2Dl
            , String s2Pci
            , String s2Tm
            , String s2Rsrp
            , String s2Rsrq
            , String s2Sinr
            , String s3Band
            , String s3Bw
            , String s3Dl
            , String s3Pci
            , String s3Tm
            , String s3Rsrp
            , String s3Rsrq
            , String s3Sinr,
                                       String wifiSSID, String wifiFrequecny, String wifiDistance, String wifiRSSI, String wifiLinkSpeed, String callType, String endcNr
            , String scgFailureCauseNr
            , String mstcNr
            , String bandNr
            , String arfcnNr
            , String pciNr
            , String chbwNr
            , String bwpNr
            , String srb3Nr
            , String ssbIndexNr
            , String ssbRsrpNr
            , String scsNr
            , String rsrpNr
            , String rsrqNr
            , String rssiNr
            , String avgRSRPNr//scell
            , String avgRSRQNr//scell
            , String antRsrpDiff
            , String sinrNr
            , String riNr
            , String cqiNr
            , String actAntNr
            , String txPwrNr
            , String enDCTotalTxPwr
            , String totalDownloadNr
            , String totalUploadNr
            , String DownloadNr
            , String DownloadLte
            , String uploadNr
            , String uploadLte
            , String mcsDlUlNr
            , String numLayerNr
            , String dlBlerNr
            , String pdschSinrNr
            , String drbTypeNr,
                                       String bestSsbIndexNr, String bestRsrpNr, String DlMcs1, String DlMcs2, String UlMcs1, String pCellTM,
                                       int flagA, int neighbourCellSize, String neighbour0, String neighbour1, String neighbour2, String neighbour3, String neighbour4, String neighbour5, String neighbour6, String neighbour7, String neighbour8, String neighbour9) {
        // The user e-mail is re-read from default preferences for each row.
        String email = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);
        CampaignEventsRowDto campaignEventsRowDto = new CampaignEventsRowDto();
        campaignEventsRowDto.CampaignId = campaignId;
        campaignEventsRowDto.TimeStamp = timeStamp;
        // The coordinate comes from mLastCapturedCoordinate, not from the longitude and latitude
        // parameters.
        campaignEventsRowDto.Coordinate = mLastCapturedCoordinate;
        campaignEventsRowDto.Iteration = 1L;
        campaignEventsRowDto.data = data;
        campaignEventsRowDto.operator = operator;
        campaignEventsRowDto.operatorName = operatorName;
        campaignEventsRowDto.cid = cid;
        campaignEventsRowDto.eci = eci;
        campaignEventsRowDto.rncid = rncid;
        campaignEventsRowDto.lac = lac;
        campaignEventsRowDto.rssi = rssi;
        campaignEventsRowDto.psc = psc;
        campaignEventsRowDto.ecno = ecno;
        campaignEventsRowDto.gsmArfcn = gsmArfcn;
        campaignEventsRowDto.utmsArfcn = utmsArfcn;
        campaignEventsRowDto.snr = snr;
        campaignEventsRowDto.rsrp = rsrp;
        campaignEventsRowDto.rsrq = rsrq;
        campaignEventsRowDto.pci = pci;
        campaignEventsRowDto.cqi = cqi;
        campaignEventsRowDto.earfcn = earfcn;
        campaignEventsRowDto.nrCsiRsrp = nrCsiRsrp;
        campaignEventsRowDto.nrCsiRsrq = nrCsiRsrq;
        campaignEventsRowDto.nrCsiSinr = nrCsiSinr;
        campaignEventsRowDto.nrSsRsrp = nrSsRsrp;
        campaignEventsRowDto.nrSsRsrq = nrSsRsrq;
        campaignEventsRowDto.nrSsSinr = nrSsSinr;
        campaignEventsRowDto.nrPci = nrPci;
        campaignEventsRowDto.nrArfcn = nrArfcn;
        campaignEventsRowDto.nrCi = ci;
        campaignEventsRowDto.longitude = longitude;
        campaignEventsRowDto.latitiude = latitiude;
        campaignEventsRowDto.generation = generation;
        campaignEventsRowDto.vc = vc;
        campaignEventsRowDto.RXSE = rxse;
        campaignEventsRowDto.TXSE = txse;
        campaignEventsRowDto.TXSE = txse;
        campaignEventsRowDto.RBDL_UL = rbdlUl;
        campaignEventsRowDto.MAXRBDL_UL = maxRbdlUl;
        campaignEventsRowDto.Band = band;
        campaignEventsRowDto.Rac = rac;
        campaignEventsRowDto.Rrc = rrc;
        campaignEventsRowDto.RegStatus = regStatus;
        campaignEventsRowDto.RAT = rat;
        campaignEventsRowDto.bcch = bcch;
        campaignEventsRowDto.RxLvl = rxLvl;
        campaignEventsRowDto.Tch = tch;
        campaignEventsRowDto.rxq = rxq;
        campaignEventsRowDto.NOM = nom;
        campaignEventsRowDto.TimAdv = timAdv;
        campaignEventsRowDto.txpwrlvl = txpwrlvl;
        campaignEventsRowDto.FreqHopStatus = freqHopStatus;
        campaignEventsRowDto.BSIC = bsic;
        campaignEventsRowDto.uarfcn = uarfcn;
        campaignEventsRowDto.ecio = ecio;
        // pscUmts replaces the psc value assigned earlier, so the DTO ends up with the UMTS
        // scrambling code.
        campaignEventsRowDto.psc = pscUmts;
        campaignEventsRowDto.Rscp = rscp;
        campaignEventsRowDto.RSSITX = rssiTx;
        campaignEventsRowDto.SIB19 = sib19;
        campaignEventsRowDto.BandWidth = bandWidth;
        campaignEventsRowDto.Dl = dl;
        campaignEventsRowDto.Ul = ul;
        campaignEventsRowDto.RI = ri;
        campaignEventsRowDto.SCID = scid;
        campaignEventsRowDto.sinr = sinr;
        campaignEventsRowDto.txpwr = txpwr;
        campaignEventsRowDto.RSRPDIFF = rsrpDiff;
        campaignEventsRowDto.SCELLRSRPDIFF = scellRsrpDiff;
        campaignEventsRowDto.CA = ca;
        campaignEventsRowDto.SCNUM = scNum;
        campaignEventsRowDto.S1Band = s1Band;
        campaignEventsRowDto.S1Bw = s1Bw;
        campaignEventsRowDto.S1DL = s1Dl;
        campaignEventsRowDto.S1PCI = s1Pci;
        campaignEventsRowDto.S1TM = s1Tm;
        campaignEventsRowDto.S1RSRP = s1Rsrp;
        campaignEventsRowDto.S1RSRQ = s1Rsrq;
        campaignEventsRowDto.S1SINR = s1Sinr;
        campaignEventsRowDto.S2Band = s2Band;
        campaignEventsRowDto.S2Bw = s2Bw;
        campaignEventsRowDto.S2DL = s2Dl;
        campaignEventsRowDto.S2PCI = s2Pci;
        campaignEventsRowDto.S2TM = s2Tm;
        campaignEventsRowDto.S2RSRP = s2Rsrp;
        campaignEventsRowDto.S2RSRQ = s2Rsrq;
        campaignEventsRowDto.S2SINR = s2Sinr;
        campaignEventsRowDto.S3Band = s3Band;
        campaignEventsRowDto.S3Bw = s3Bw;
        campaignEventsRowDto.S3DL = s3Dl;
        campaignEventsRowDto.S3PCI = s3Pci;
        campaignEventsRowDto.S3TM = s3Tm;
        campaignEventsRowDto.S3RSRP = s3Rsrp;
        campaignEventsRowDto.S3RSRQ = s3Rsrq;
        campaignEventsRowDto.S3SINR = s3Sinr;


        //5g

        campaignEventsRowDto.ENDCNr = endcNr;
        campaignEventsRowDto.scgFailureCauseNr = scgFailureCauseNr;
        campaignEventsRowDto.MSTCNr = mstcNr;
        campaignEventsRowDto.BandNr = bandNr;
        campaignEventsRowDto.arfcnNr = arfcnNr;
        campaignEventsRowDto.pciNr = pciNr;
        campaignEventsRowDto.chbwNr = chbwNr;
        campaignEventsRowDto.bwpNr = bwpNr;
        campaignEventsRowDto.srb3Nr = srb3Nr;
        campaignEventsRowDto.ssbIndexNr = ssbIndexNr;
        campaignEventsRowDto.ssbRsrpNr = ssbRsrpNr;
        campaignEventsRowDto.scsNr = scsNr;
        campaignEventsRowDto.rsrpNr = rsrpNr;
        campaignEventsRowDto.rsrqNr = rsrqNr;
        campaignEventsRowDto.rssiNr = rssiNr;
        campaignEventsRowDto.avgRSRPNr = avgRSRPNr;
        campaignEventsRowDto.avgRSRQNr = avgRSRQNr;
        campaignEventsRowDto.antRsrpDiff = antRsrpDiff;
        campaignEventsRowDto.sinrNr = sinrNr;
        campaignEventsRowDto.riNr = riNr;
        campaignEventsRowDto.cqiNr = cqiNr;
        campaignEventsRowDto.actAntNr = actAntNr;
        campaignEventsRowDto.txPwrNr = txPwrNr;
        campaignEventsRowDto.enDCTotalTxPwr = enDCTotalTxPwr;
        campaignEventsRowDto.totalDownloadNr = totalDownloadNr;
        campaignEventsRowDto.totalUploadNr = totalUploadNr;

        campaignEventsRowDto.DownloadNr = DownloadNr;
        campaignEventsRowDto.DownloadLte = DownloadLte;
        campaignEventsRowDto.uploadNr = uploadNr;
        campaignEventsRowDto.uploadLte = uploadLte;
        campaignEventsRowDto.mcsDlUlNr = mcsDlUlNr;
        campaignEventsRowDto.numLayerNr = numLayerNr;
        campaignEventsRowDto.dlBlerNr = dlBlerNr;
        campaignEventsRowDto.pdschSinrNr = pdschSinrNr;
        campaignEventsRowDto.drbTypeNr = drbTypeNr;
        campaignEventsRowDto.wifiSSID = wifiSSID;
        campaignEventsRowDto.wifiDistance = wifiDistance;
        campaignEventsRowDto.wifiFrequecny = wifiFrequecny;
        campaignEventsRowDto.wifiRSSI = wifiRSSI;
        campaignEventsRowDto.wifiLinkSpeed = wifiLinkSpeed;
        campaignEventsRowDto.UserEmail = email;

        // Every row from this service is tagged "SurveyTest", and the database calls below store
        // that tag.
        campaignEventsRowDto.TestType = "SurveyTest";
        campaignEventsRowDto.CallType = callType;
        // Every row is written twice, once to the main events table and once to the failed table.
        // The failed copy stays queued until the server confirms its range, and uploadCompleted
        // and FinalTaskWithoutServiceMode read it from there. The rows go through a connection of
        // their own, closed below; the service's mDb stays open for the handover rows.
        Database mDb = Database.openDatabase(mContext, dbName);
        if (mDb != null) {
            // Downlink and uplink bandwidth are stored as one value, for example "20" and "10"
            // become "20_10".
            mDb.addCampaignEventRows(timeStamp, mLastCapturedCoordinate, 1L, data, operator, operatorName, cid, eci, rncid, lac,
                    rssi, psc, ecno, gsmArfcn, utmsArfcn, snr, rsrp,
                    rsrq, pci, cqi, earfcn,
                    nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, ci,
                    longitude, latitiude, gpsAltitude, gpsSpeed, generation, campaignEventsRowDto.TestType, sinr,
                    band, dl + "_" + ul, bandWidth, txpwr, vc, uarfcn, ecio, pscUmts, rscp,
                    bcch, rxLvl, rxq, txpwrlvl, rxse, txse, rbdlUl, maxRbdlUl, rac, rrc,
                    regStatus, rat, tch, nom, timAdv, freqHopStatus, bsic, rssiTx,
                    sib19, ri, scid, rsrpDiff, scellRsrpDiff, ca, scNum,
                    s1Band, s1Bw, s1Dl, s1Pci, s1Tm, s1Rsrp, s1Rsrq, s1Sinr,
                    s2Band, s2Bw, s2Dl, s2Pci, s2Tm, s2Rsrp, s2Rsrq, s2Sinr,
                    s3Band, s3Bw, s3Dl, s3Pci, s3Tm, s3Rsrp, s3Rsrq, s3Sinr,
                    wifiSSID, wifiFrequecny, wifiDistance, wifiRSSI, wifiLinkSpeed, callType, endcNr
                    , scgFailureCauseNr
                    , mstcNr
                    , bandNr
                    , arfcnNr
                    , pciNr
                    , chbwNr
                    , bwpNr
                    , srb3Nr
                    , ssbIndexNr
                    , ssbRsrpNr
                    , scsNr
                    , rsrpNr
                    , rsrqNr
                    , rssiNr
                    , avgRSRPNr//scell
                    , avgRSRQNr//scell
                    , antRsrpDiff
                    , sinrNr
                    , riNr
                    , cqiNr
                    , actAntNr
                    , txPwrNr
                    , enDCTotalTxPwr
                    , totalDownloadNr
                    , totalUploadNr
                    , DownloadNr
                    , DownloadLte
                    , uploadNr
                    , uploadLte
                    , mcsDlUlNr
                    , numLayerNr
                    , dlBlerNr
                    , pdschSinrNr
                    , drbTypeNr,bestSsbIndexNr,
                     bestRsrpNr, DlMcs1, DlMcs2, UlMcs1, pCellTM, flagA,neighbourCellSize,
                    neighbour0, neighbour1, neighbour2, neighbour3, neighbour4, neighbour5, neighbour6,
                    neighbour7, neighbour8, neighbour9);


            // Same arguments as the main insert, so the queued copy matches the stored row column
            // for column.
            mDb.addCampaignEventRowsFailed(timeStamp, mLastCapturedCoordinate, 1L, data, operator, operatorName, cid, eci, rncid, lac,
                    rssi, psc, ecno, gsmArfcn, utmsArfcn, snr, rsrp,
                    rsrq, pci, cqi, earfcn,
                    nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, ci,
                    longitude, latitiude, gpsAltitude, gpsSpeed, generation, campaignEventsRowDto.TestType, sinr,
                    band, dl + "_" + ul, bandWidth, txpwr, vc, uarfcn, ecio, pscUmts, rscp,
                    bcch, rxLvl, rxq, txpwrlvl, rxse, txse, rbdlUl, maxRbdlUl, rac, rrc,
                    regStatus, rat, tch, nom, timAdv, freqHopStatus, bsic, rssiTx,
                    sib19, ri, scid, rsrpDiff, scellRsrpDiff, ca, scNum,
                    s1Band, s1Bw, s1Dl, s1Pci, s1Tm, s1Rsrp, s1Rsrq, s1Sinr,
                    s2Band, s2Bw, s2Dl, s2Pci, s2Tm, s2Rsrp, s2Rsrq, s2Sinr,
                    s3Band, s3Bw, s3Dl, s3Pci, s3Tm, s3Rsrp, s3Rsrq, s3Sinr,
                    wifiSSID, wifiFrequecny, wifiDistance, wifiRSSI, wifiLinkSpeed, callType, endcNr
                    , scgFailureCauseNr
                    , mstcNr
                    , bandNr
                    , arfcnNr
                    , pciNr
                    , chbwNr
                    , bwpNr
                    , srb3Nr
                    , ssbIndexNr
                    , ssbRsrpNr
                    , scsNr
                    , rsrpNr
                    , rsrqNr
                    , rssiNr
                    , avgRSRPNr//scell
                    , avgRSRQNr//scell
                    , antRsrpDiff
                    , sinrNr
                    , riNr
                    , cqiNr
                    , actAntNr
                    , txPwrNr
                    , enDCTotalTxPwr
                    , totalDownloadNr
                    , totalUploadNr
                    , DownloadNr
                    , DownloadLte
                    , uploadNr
                    , uploadLte
                    , mcsDlUlNr
                    , numLayerNr
                    , dlBlerNr
                    , pdschSinrNr
                    , drbTypeNr,bestSsbIndexNr,
                    bestRsrpNr, DlMcs1, DlMcs2, UlMcs1, pCellTM, flagA,neighbourCellSize,
                    neighbour0, neighbour1, neighbour2, neighbour3, neighbour4, neighbour5, neighbour6,
                    neighbour7, neighbour8, neighbour9);
        } else {
            // A database that cannot be opened is noted in the log file, and the sample is not
            // stored.
            writeToFile("3033 mdb null");
        }
        // Closes this call's own connection after both inserts.
        mDb.closeDatabase();
    }

    /**
     * Used for diagnostics from location handling, row writing and the retry task. If the external
     * cache directory is missing or not writable, the entry is dropped without an error.
     */
    public void writeToFile(String data) {
        // Appends a timestamped entry to the log file in the external cache directory
        try {
            File dir = this.getApplicationContext().getExternalCacheDir();
            if (dir != null && dir.canWrite()) {
                File file = new File(dir, "AppLogs.txt");
                FileWriter fw = new FileWriter(file, true);
                BufferedWriter bw = new BufferedWriter(fw);
                Calendar c = Calendar.getInstance();
                // Calendar.MONTH counts from zero, so 1 is added; January is stored as 1.
                int mm = c.get(Calendar.MONTH) + 1;
                int yy = c.get(Calendar.YEAR);
                try {
                    // Produces a day/month/year date and a 12-hour clock without zero padding. For
                    // example, 09:05:07 in the evening is written as "9:5:7 :PM", and hour 0 is
                    // shown as 12.
                    bw.write("Logged at" + c.get(Calendar.DATE) + "/" + mm + "/"
                            + yy + "- Time :"
                            + (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR))
                            + ":" + c.get(Calendar.MINUTE) + ":"
                            + c.get(Calendar.SECOND) + " :"
                            + (c.get(Calendar.AM_PM) == 0 ? "AM" : "PM") + "\n" + data + "\n");
                } finally {
                    // The writer is closed even if the write fails, and it is reopened in append
                    // mode on each call.
                    bw.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Provides the Android ID through AppDetails. It is used for campaignId and as the summary's
     * DeviceId.
     */
    private String getdeviceId() {
        AppDetails appDetails = new AppDetails(getApplicationContext());
        return appDetails.getAndroidID();
    }

    /**
     * Returns the package's version name for the summary, or null when the package lookup fails.
     */
    public String getAppVersion() {
        String appVersion = null;
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }


    /**
     * Final step after a stop's uploads. If uploads are off or the device is offline, the test is
     * closed as COMPLETED. Otherwise it counts rows still waiting: queued failed events and
     * handover rows with IsUpload 0. If any remain and no retry has happened, it starts
     * FinalTaskWithoutServiceMode once. If none remain and the upload reported success, it closes
     * as UPLOADED; in every other case, as COMPLETED.
     */
    public void uploadCompleted(boolean uploadFail) {
        SQLiteDatabase sdb = getApplication().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        if (!mUploadPref || !canSendData || !(isNetworkAvailable())) {
            beforeCloseTest("COMPLETED");
        } else {
            Cursor ce = sdb.query("campaign_events_row_failed", null, null, null, null, null, null);
            // Handover rows not yet marked as uploaded by updateHandoverData.
            Cursor hcursor = sdb.query("Handover", null, "IsUpload == 0", null, null, null, null);

            // Both the handover and the summary callbacks can reach this method during one stop.
            // The retry flag lets only the first call that finds pending rows start the background
            // task; later calls close the test.
            if (!((ce.getCount() > 0) || (hcursor.getCount() > 0)) || !retry) {
                if (ce.getCount() <= 0 && hcursor.getCount() <= 0 && !uploadFail) {

                    hcursor.close();
                    ce.close();
                    testStatus = "UPLOADED";
                    beforeCloseTest("UPLOADED");
                } else {
                    hcursor.close();
                    ce.close();
                    testStatus = "COMPLETED";
                    beforeCloseTest("COMPLETED");
                }
            } else {
                // Cleared before the task starts. The task's own callback closes the test through
                // beforeCloseTest and does not come back here.
                retry = false;
                hcursor.close();
                ce.close();
                new FinalTaskWithoutServiceMode().execute(dbName);
            }
        }
    }

    /**
     * One retry per service instance. Nothing in this class sets it back to true.
     */
    private boolean retry = true;


    /**
     * Writes end_time and the final status into the config row, then calls closeTest on a Timer
     * thread one second later.
     */
    private void beforeCloseTest(String status) {

        SQLiteDatabase sdb = getApplication().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

        Cursor cursor = sdb.query("config", null, null, null, null, null, null);

        cursor.moveToFirst();
        ContentValues cv = new ContentValues();
        // Epoch milliseconds from System.currentTimeMillis, which are not tied to a time zone.
        cv.put("end_time", System.currentTimeMillis()); //to store in UTC
        // A status beginning with "EXEC" is always replaced by COMPLETED. Otherwise the status
        // passed in is stored.
        if (testStatus.startsWith("EXEC")) {
            testStatus = "COMPLETED";
        } else {
            testStatus = status;
        }
        cv.put("status", testStatus);
        // Matches the config row by start_time, using the value in column 1 of the first config
        // row.
        sdb.update("config", cv, "start_time=?", new String[]{cursor.getString(1)});
        cursor.close();
        sdb.close();


        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                closeTest();
            }
        };
        Timer timer = new Timer();
        // Each call creates its own Timer, whose thread runs closeTest once after 1000 ms.
        timer.schedule(tt, 1000);
    }

    /**
     * The connection the sampling and handover code writes through. onStartCommand sets it with
     * createDatabase, uploadSurveyTestResults replaces it, and closeTest closes it.
     */
    public Database mDb;


    /**
     * Resets endTest so that the next test can be stopped, clears both test-running preference
     * flags, stops the service (which leads to onDestroy) and broadcasts BROADCAST_ACTION. An
     * exception anywhere in the first block skips the rest of that block, and the location updates
     * are still removed afterwards.
     */
    private void closeTest() {
        try {
            mDb.closeDatabase();
            endTest = false;
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("surveyTestStarted", false);
            editor.apply();
            SharedPreferences.Editor surveyEditor = defaultSharedprefence.edit();
            surveyEditor.putBoolean("testRunningStatusnew", false);
            surveyEditor.apply();
            stopService(new Intent(this, SurveyService.class));
            Log.e(TAG, "before closing");
            sendBroadcast(intent);
        } catch (Exception ignore) {

        }
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Set in getCurrentCoordinate. onLocationChanged re-registers through it, and closeTest
     * unregisters through it.
     */
    LocationManager locationManager;

    /**
     * Tries the GPS, network and passive providers in that order and returns the last known fix of
     * the first one that exists. It returns "0/0" without a location permission, and null when
     * none of the providers exists.
     */
    private CoOrdinatesAndAltitude getCurrentCoordinate() {
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        double latitude = 0;
        double longitude = 0;
        double altitude = 0;
        double speed = 0;
        int i = 0;
        String provider;
        do {
            try {
                locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
                Criteria crta = new Criteria();
                crta.setAccuracy(Criteria.ACCURACY_FINE);

                crta.setPowerRequirement(Criteria.POWER_MEDIUM);
                crta.setCostAllowed(true);
                provider = providers[i];
                LocationProvider lp = locationManager.getProvider(provider);
                if (lp != null) {
                    // Access could still fail if the user has specified not to track any apps or has switched off location access
                    if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)
                    ) {
                        return new CoOrdinatesAndAltitude("0/0", 0.0, 0.0);
                    }
                    // Registers for GPS updates (1000 ms, 10 m) whichever provider matched. This
                    // is what starts the onLocationChanged callbacks for the test.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10,
                            this);
                    // With no last known fix, the getters below throw and the zeros are kept,
                    // giving "0.0/0.0".
                    Location location = locationManager.getLastKnownLocation(lp.getName());
                    try {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                        altitude = location.getAltitude();
                        speed = location.getSpeed();
                    } catch (Exception exc) {
                        Log.d("Survey", "getCurrentCoordinate: " + exc.getMessage());
                    }
                    String coordinates = latitude + "/" + longitude;
                    Log.d(TAG, String.format("getCurrentCoordinate(): Provider %s yields co-ordinates %s", provider, coordinates));
                    return new CoOrdinatesAndAltitude(coordinates, altitude, speed);
                }
            } catch (Exception exc) {
                // An exception for one provider is logged, and the next provider in the list is
                // tried.
                uk.co.talridor.rantcell.freeapppro.common.Log.w(String.format("getCurrentCoordinate(): Exception getting coordinates; provider = %s", providers[i]), exc);
            }
            i++;
        } while (i < providers.length);
        return null;
    }

    /**
     * True from the first stopSurveyTest call until closeTest. While it is true, the loop stops
     * sampling and the upload callbacks call uploadCompleted.
     */
    public static boolean endTest = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    /**
     * The first call starts the stop: it ends the loop and then either closes at once or starts
     * the uploads whose callbacks close the test. A second call made before closeTest has run
     * forces the close with COMPLETED.
     */
    public void stopSurveyTest() {
        if (!endTest) {
            endTest = true;
            isInterrupted = false;
            showToastMessage("Stopping test");
            testStatus = "COMPLETED";    // without network or upload permission the test is just closed, otherwise data is uploaded first
            // Without a network, or with uploads turned off, nothing is sent and the config row is
            // closed as COMPLETED.
            if (!(isNetworkAvailable()) || !(canSendData) || !(mUploadPref)) {
                beforeCloseTest("COMPLETED");
            } else {
                // The handover batch is posted asynchronously. Its callback and the summary's
                // callback can each call uploadCompleted.
                uploadHandoverData(mContext, dbName);
                // The stop is asked for on the main thread, and the summary first asks ServerStatus,
                // a network request that the main thread may not make.
                new Thread(this::uploadSurveyTestResults).start();
            }
        } else {
            testStatus = "COMPLETED";
            showToastMessage("Please wait... closing the test.");
            beforeCloseTest("COMPLETED");

        }
    }


    /**
     * Runs once from uploadCompleted. It posts up to 1500 queued failed event rows in one request.
     * When the server returns a range, it deletes those rows from the queue and closes the test as
     * UPLOADED, or as COMPLETED if rows remain.
     */
    private class FinalTaskWithoutServiceMode extends AsyncTask<String, Integer, Void> {


        /**
         * Set only when the upload conditions hold, so the block in onPostExecute runs only after
         * an upload attempt.
         */
        private String dbName = null;
        // Set once the post is handed off; its callback then closes the test.
        private boolean posted = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            writeToFile("CE table posting initiated in upload dynamic events function from final task 1!");

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                if (mUploadPref && canSendData && (isNetworkAvailable())) //Upload data
                {
                    Database db = Database.openDatabase(mContext, params[0]);
                    dbName = params[0];
                    Cursor configCursor = db.getConfigCursor();
                    SharedPreferences test = PreferenceManager.getDefaultSharedPreferences(mContext);

                    String userTestName = test.getString("Email", null);

                    String deviceId = getdeviceId();
                    if (deviceId.isEmpty()) {
                        deviceId = ApplicationSettings.getPref("null", "empty");
                    }
                    // The campaign id here uses the date read from the config row, not
                    // testStartTime as in updateDynamicEvents.
                    String campaignId = deviceId + "/" + Database.getCampaignDate(configCursor);

                    try {
                        JSONObject json = new JSONObject();
                        JSONArray testsArray = new JSONArray();
                        List<ContentValues> cursor = Database.getAllCampaignEventsFailedRow(db);
                        int size = cursor != null ? cursor.size() : 0;
                        // Rows beyond the first 1500 stay in the queue. For example, 2000 queued
                        // rows send 1500 and leave 500.
                        if (size >= 1500) {
                            size = 1500;
                        }
                        int endFlag = 0;
                        int startFlag = 0;
                        for (int i = 0; i < size; i++) {
                            ContentValues cv = cursor.get(i);
                            // The first row's flag is the start of the range and the last sent
                            // row's flag is its end. For example, rows with flags 101 to 1600 give
                            // StartValue=101 and EndValue=1600.
                            ContentValues cve = cursor.get(0);
                            JSONObject testJSON = new JSONObject();

                            testJSON.put("CampaignId", campaignId);
                            testJSON.put("TimeStamp", cv.getAsLong("timestamp").longValue());
                            testJSON.put("GENERATION", cv.getAsString("GENERATION"));
                            testJSON.put("DATA", cv.getAsString("DATA"));
                            testJSON.put("OPERATOR", cv.getAsString("OPERATOR"));//MCC+MNC
                            testJSON.put("OPERATORNAME", cv.getAsString("OPERATORNAME"));
                            testJSON.put("CID", cv.getAsString("CID"));
                            testJSON.put("RNCID", cv.getAsString("RNCID"));
                            testJSON.put("LAC", cv.getAsString("LAC"));
                            testJSON.put("RSSI", cv.getAsString("RSSI"));
                            testJSON.put("PSC", cv.getAsString("PSC"));
                            testJSON.put("ECNO", cv.getAsString("ECNO"));
                            testJSON.put("lteRSRP", cv.getAsString("lteRSRP"));
                            testJSON.put("lteRSRQ", cv.getAsString("lteRSRQ"));
                            testJSON.put("ltePCI", cv.getAsString("ltePCI"));
                            testJSON.put("lteSNR", cv.getAsString("SNR"));//used SNR
                            testJSON.put("lteCQI", cv.getAsString("lteCQI"));
                            testJSON.put("LONGITUDE", cv.getAsString("LONGITUDE"));
                            testJSON.put("LATITUDE", cv.getAsString("LATITUDE"));
                            testJSON.put("Iteration", cv.getAsLong("iteration").longValue());
                            testJSON.put("TestType", cv.getAsString("testtype"));

                            testJSON.put("UserEmail", userTestName);
                            testJSON.put("nrCsiRsrp", cv.getAsString("nrCsiRsrp"));
                            testJSON.put("nrCsiRsrq", cv.getAsString("nrCsiRsrq"));
                            testJSON.put("nrCsiSinr", cv.getAsString("nrCsiSinr"));
                            testJSON.put("nrSsRsrp", cv.getAsString("nrSsRsrp"));
                            testJSON.put("nrSsRsrq", cv.getAsString("nrSsRsrq"));
                            testJSON.put("nrSsSinr", cv.getAsString("nrSsSinr"));
                            testJSON.put("nrPci", cv.getAsString("nrPCI"));
                            testJSON.put("nrArfcn", cv.getAsString("nrArfcn"));
                            testJSON.put("lteEArfcn", cv.getAsString("lteEarfcn"));
                            testJSON.put("uArfcn", cv.getAsString("utmsArfcn"));
                            testJSON.put("bcchArfcn", cv.getAsString("gsmArfcn"));
                            testJSON.put("bsic", cv.getAsString("BSIC"));
                            testJSON.put("wifiSSID", cv.getAsString("SSID___BSSID"));
                            testJSON.put("wifiFrequency", cv.getAsString("Wifi_Frequency"));
                            testJSON.put("wifiRssi", cv.getAsString("Wifi_Rssi"));
                            testJSON.put("wifiLinkSpeed", cv.getAsString("Wifi_Link_Speed"));
                            testJSON.put("CallType", cv.getAsString("CallType"));

                            testJSON.put("GpsSpeed", cv.getAsString("GpsSpeed"));
                            testJSON.put("GpsAltitude", cv.getAsString("GpsAltitude"));
                            testsArray.put(i, testJSON);
                            endFlag = cv.getAsInteger("flag");
                            startFlag = cve.getAsInteger("flag");
                            Log.d("indoor6", "doInBackground: " + testsArray);
                        }
                        if (size > 0) {
                            json.put("NetworkCampaignEvents", testsArray);
                            String reqBody = json.toString();
                            final String mUploadCEUrl = ApplicationSettings.getPref("url_address", null) + "/service/testresults" + "?StartValue=" + startFlag + "&EndValue=" + endFlag;
                            try {
                                Log.d("SurveyService", Calendar.getInstance().getTime().toString());
                                writeToFile("CE table posting initiated in upload dynamic events function from final task witohut service mode!");
                                CEHTTPUtils.postUploadToServerAsyncForCe(mContext, mUploadCEUrl, reqBody, response -> {
                                    Log.d("SurveyService", Calendar.getInstance().getTime().toString());
                                    // Check to see if we got an ack from the server
                                    Log.d("rowdata", "response: " + response);
                                    // "unknown" means the post failed: the test closes as
                                    // COMPLETED and the rows stay queued.
                                    if (response.equals("unknown")) {
                                        beforeCloseTest("COMPLETED");
                                        writeToFile("other than 200 Reply got from server inside upload dynamic events and reply is=" + response + "And data failed is" + reqBody);
                                    } else {
                                        // A successful reply has the form "start$end", for example
                                        // "101$1600". With fewer than two tokens, parseInt
                                        // receives null and throws inside the callback.
                                        StringTokenizer stringTokenizer = new StringTokenizer(response, "$");
                                        int startvalue = Integer.parseInt(stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : null);
                                        int endvalue = Integer.parseInt(stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : null);
                                        Database failedRowsDb = Database.openDatabase(mContext, params[0]);
                                        // Removes only the range the server confirmed. Any rows
                                        // left afterwards make the test close as COMPLETED.
                                        failedRowsDb.deleteFailedTableWithRowCount(mContext, "campaign_events_row_failed", startvalue, endvalue);
                                        writeToFile("200 Reply got from server inside upload dynamic events");
                                        List<ContentValues> cursorUpdate = Database.getAllCampaignEventsFailedRow(failedRowsDb);
                                        failedRowsDb.closeDatabase();
                                        if ((cursorUpdate != null && cursorUpdate.size() > 0)) {
                                            beforeCloseTest("COMPLETED");
                                        } else {
                                            beforeCloseTest("UPLOADED");
                                        }
                                    }
                                });
                                // Set once the post has been handed off. Its callback then closes
                                // the test, and onPostExecute skips the close.
                                posted = true;
                            } catch (Exception exc) {
                                uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", exc);
                                writeToFile("Got exception for campaign events post and exception is" + exc);
                            }
                        }
                    } catch (JSONException exc) {
                        // A JSON error returns early with posted still false, so onPostExecute
                        // closes the test.
                        return null;
                    }
                    configCursor.close();
                    db.closeDatabase();
                }
            } catch (Throwable e) {
                // Any throwable also ends the task with posted false and leads to the same close.
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing was posted (no failed rows, no network or uploads off, or an exception), so
            // no callback will close the test.
            if (!posted) {
                // Runs on the main thread after doInBackground, and is the fallback close when no
                // callback will run.
                beforeCloseTest("COMPLETED");
            }
            if (dbName != null) {
                Database mDB = Database.openDatabase(mContext, dbName);
                Log.e("crashing :  ", mErrId + "  " + mDB);
                // The toast appears only when mErrId equals the abort string id and the
                // "showServerAbortToast" preference is on.
                if (mErrId == R.string.campaign_aborted &&
                        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("showServerAbortToast", false))
                    showToastMessage("Abort received from server");
                mDB.closeDatabase();
            }
        }
    }

    /**
     * Saves one coordinate per test to the database. It takes the first captured coordinate that
     * is not a zero or unknown placeholder. Otherwise, when indoor rows exist, it uses the indoor
     * centre from the "Indoormap" preferences.
     */
    private void saveLatitudeAndLongitude() {
        if (mDb != null) {
            if (mLastCapturedCoordinate != null && !isLatLongUpdated && !mLastCapturedCoordinate.contains("0/0") && !mLastCapturedCoordinate.contains("0.0/0.0")
                    && !mLastCapturedCoordinate.equals("unknown/unknown")) {
                String latitude = mLastCapturedCoordinate.split("/")[0];
                String longitude = mLastCapturedCoordinate.split("/")[1];
                mDb.setLatLong(latitude, longitude);
                isLatLongUpdated = true;
            }
        }
        if (mDb != null) {

            // The indoor fallback runs only when no GPS coordinate has been saved yet. It may
            // store "unknown" values when those preferences are absent.
            if (!isLatLongUpdated && mDb.getIndoorCount() > 0) {
                SharedPreferences IndoorPrefs = getApplicationContext().getSharedPreferences("Indoormap", MODE_PRIVATE);
                String latitude = IndoorPrefs.getString("latitude", "unknown");
                String longitude = IndoorPrefs.getString("longitude", "unknown");
                mDb.setLatLong(latitude, longitude);
                isLatLongUpdated = true;
            }
        }
    }

    /**
     * Returns the most recently created service, or null before any onCreate.
     */
    public static SurveyService getInstance() {
        return surveyService;
    }

    /**
     * Callback interface. The sampling loop calls updateLatLong on each pass with the current
     * "lat/lon" string.
     */
    public interface SurveyTestData {
        void closeCampaign();
        void updateLatLong(String latLong);
    }

    /**
     * Only one listener is kept; a new call replaces the previous listener.
     */
    public void addListener(SurveyService.SurveyTestData surveyTestData) {
        surveyTestDataListener = surveyTestData;
    }

}
