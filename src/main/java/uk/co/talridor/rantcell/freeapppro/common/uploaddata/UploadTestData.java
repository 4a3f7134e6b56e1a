/*
 * Uploads campaign test results that were kept as "failed" in per-campaign SQLite databases to the
 * server address stored in app settings, as JSON sent by HTTP POST. remoteUpload picks one
 * finished or stale campaign database. EligibityAsyncTask posts the user's email to a usage-check
 * endpoint and compares the number in the reply with the campaign's failed-event time span. When
 * that check passes, MyTask posts the per-test results together with the first chunk of events. If
 * events remain, up to three polling threads (UploadThread, UploadThreadRow,
 * UploadHandoverDetails) keep posting chunks of about 50 rows and delete each range the server
 * confirms. The threads and callbacks share static row-range and retry counters, and
 * checkIfDataIsCompletelyUploaded stops the threads and marks the campaign uploaded once every
 * queue is empty.
 */
package uk.co.talridor.rantcell.freeapppro.common.uploaddata;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.AlarmManagerBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.service.CEHTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * One instance holds a context and the three upload threads it may start. The row-range, retry and
 * handover fields are static, so every instance, thread and callback reads and writes the same
 * values, and resetting them in one place affects all uploaders.
 */
public class UploadTestData {
    private Context mContext;
    /**
     * Chunk size. MyTask and both event uploaders send at most this many rows per POST. The
     * handover uploader compares its counter against it with ">", so it can send one row more than
     * this.
     */
    private static final int ROW_VALUE = 50;
    /**
     * Supplies the operator name, MCC and MNC that MyTask puts into the operator label and
     * CampaignName.
     */
    private final NetworkMonitor mNetworkMonitor;
    /**
     * Used to schedule a one-shot reload timer 100 ms ahead whenever a campaign is moved to an
     * uploaded status.
     */
    private final AlarmManagerBroadcastReceiver alarm;
    private JSONObject lbs_object;
    ReadDbTask mReadDbTask;
    private static final String TAG = "UploadTestData";
    /**
     * Counts consecutive passes in which the first pending row still had the same flag as the
     * chunk already sent. The event uploaders ask their thread to stop at 50, and the handover
     * uploader stops at 10 failed replies.
     */
    private static int retryvaluerow, retryHandover, retryvalue;
    /**
     * Flag-column values of the last row put into the most recent chunk, for the stream, plain and
     * neighbour-row queues. They become the EndValue in the chunk URL and the upper bound of the
     * range MyTask deletes on success.
     */
    private static int rowfinalvalueStream, rowfinalvalue, rowfinalvaluerow;
    /**
     * Flag value of the first row in the most recent chunk. A later pass compares it with the
     * current first pending row to tell whether the previous chunk has been removed yet.
     */
    public static int rowintialvalueStream, rowintialvalue;
    private static int rowintialvaluerow;
    /**
     * Preference labels read in remoteUpload. They are copied into every ExtraData string that
     * MyTask builds, so they must be set before MyTask runs.
     */
    public String download, upload, httpdownload, httpupload;
    private UploadThreadRow mUploadThreadRow = null;
    private UploadThread mUploadThread = null;
    /**
     * ID range of the handover chunk currently in flight. The success callback deletes exactly
     * this range, so nothing should change it while a post is pending.
     */
    private static int handoverStartRow, handoverEndRow;
    /**
     * True from the start of a handover POST until its callback. It makes later passes return
     * without sending the same rows twice. It is volatile so the value written by the callback is
     * visible to the polling thread.
     */
    private static volatile boolean handoverPosting;
    private UploadHandoverDetails mUploadHandoverDetails = null;

    public UploadTestData(Context context) {
        mContext = context;
        mNetworkMonitor = NetworkMonitor.getInstance(context);
        alarm = new AlarmManagerBroadcastReceiver();
        // Starts a background scan of all the app's databases as soon as the object is built. The
        // scan records the last finished campaign's name and database name in default preferences.
        mReadDbTask = (ReadDbTask) new ReadDbTask(context)
                .execute(context.databaseList());
    }

    /**
     * Builds one chunk of pending handover rows, posts it, and deletes the posted ID range on a
     * 200 reply. It stops the owning thread when no rows remain, after 10 failed replies, when
     * offline, or on a JSON error. Being static synchronized, it locks the class, not the instance
     * lock used by the event uploaders, so handover and event chunks can be built at the same
     * time.
     */
    private static synchronized void uploadHandoverData(final UploadHandoverDetails uploadHandoverDetails, Context context, String mDbName) {
        Database db = Database.openDatabase(context, mDbName);
        List<ContentValues> allHandoverDetails = db.getHandoverData(true);
        // An empty list and the retry cap both end the loop through shutDown. shutDown also zeroes
        // retryHandover, so a newly started handover thread begins with a fresh failure count.
        if (allHandoverDetails.size() <= 0 || retryHandover >= 10) {
            if (uploadHandoverDetails != null) {
                uploadHandoverDetails.shutDown();
            }
            return;
        }
        // A previous post has not called back yet. This pass returns without sending or stopping,
        // so the check simply repeats on the next pass.
        if (handoverPosting) {
            return;
        }
        try {
            JSONObject post_dict = new JSONObject();
            JSONArray array = new JSONArray();
            int counter = 0;
            for (ContentValues val : allHandoverDetails) {
                // The counter starts at 0 and the break fires only after it exceeds ROW_VALUE, so
                // up to 51 rows go out. With 80 pending rows, counters 0 through 50 are added and
                // the 52nd row ends the loop.
                if (counter > ROW_VALUE) {
                    break;
                }
                JSONObject log_dict = new JSONObject();
                log_dict.put("ID", val.getAsInteger("ID"));
                log_dict.put("CampaignId", val.getAsString("CampaignId"));
                log_dict.put("TimeStamp", val.getAsString("TimeStamp"));
                log_dict.put("Latitude", val.getAsString("Latitude"));
                log_dict.put("Longitude", val.getAsString("Longitude"));
                log_dict.put("PreviousCell", val.getAsString("PreviousCell"));
                log_dict.put("CurrentCell", val.getAsString("CurrentCell"));
                log_dict.put("PreviousNetwork", val.getAsString("PreviousNetwork"));
                log_dict.put("CurrentNetwork", val.getAsString("CurrentNetwork"));
                log_dict.put("Status", val.getAsString("Status"));
                array.put(log_dict);
                counter++;
            }
            // Index of the last entry, or -1 when the array is empty; in that case both bounds are
            // set to 0.
            int handoverTotalArray = array.length() - 1;
            if (handoverTotalArray >= 0) {
                // The bounds are the first and last IDs in list order, and the delete covers
                // everything between them. For example, IDs 7 through 57 give
                // StartValue=7&EndValue=57 and a delete of 7..57 after a 200 reply.
                handoverStartRow = array.getJSONObject(0).getInt("ID");
                handoverEndRow = array.getJSONObject(handoverTotalArray).getInt("ID");
            } else {
                handoverStartRow = 0;
                handoverEndRow = 0;
            }
            post_dict.put("HandoverDetails", array);
            String personName = ApplicationSettings.getPref("url_address", null);
            String post_data = post_dict.toString();
            // The chunk's ID range goes in the query string, and the rows themselves go in the
            // body under HandoverDetails.
            String s = personName + "/service/testresults?StartValue=" + handoverStartRow + "&EndValue=" + handoverEndRow;
            Log.d(TAG, "uploadHandoverData: " + post_data);
            if (ConnectionDetector.getInstance(context).isOnline()) {
                // Set just before posting, so any pass that starts while the reply is outstanding
                // returns at the guard above.
                handoverPosting = true;
                HTTPUtils.postUploadToServerAsync10secs(context, s, post_data, responseCode -> {
                    // Only a 200 deletes the range. Any other code adds one to retryHandover, and
                    // the same rows are rebuilt and sent on a later pass, until the count reaches
                    // 10.
                    if (200 == responseCode) {
                        db.updateHandoverData(handoverStartRow, handoverEndRow);
                    } else {
                        retryHandover++;
                    }
                    Log.d(TAG, "response: " + responseCode);
                    // Cleared after the delete, so the next pass reads a table that no longer
                    // holds the confirmed rows.
                    handoverPosting = false;
                });
            } else {
                // No connection: the thread is stopped instead of polling, and the remaining
                // handover rows wait for a later upload run.
                if (uploadHandoverDetails != null) {
                    uploadHandoverDetails.shutDown();
                }
            }
        } catch (JSONException e) {
            // A JSON failure stops the thread so the same broken data is not rebuilt every 180 ms.
            e.printStackTrace();
            if (uploadHandoverDetails != null) {
                uploadHandoverDetails.shutDown();
            }
        }
    }

    /**
     * Polling thread that calls uploadHandoverData until shutDown or an interrupt clears its loop
     * flag. Its only state is the context and database name it was built with.
     */
    private static class UploadHandoverDetails extends Thread {
        private final Context context;
        private final String dbName;
        private boolean allowLooping = false;

        public UploadHandoverDetails(Context context, String dbName) {
            this.context = context;
            this.dbName = dbName;
            allowLooping = true;
        }

        @Override
        public void run() {
            while (allowLooping) {
                try {
                    // 60 * 3 is 180 milliseconds, so a pass runs about five times a second. Passes
                    // that hit the handoverPosting guard return at once.
                    Thread.sleep(60 * 3);
                    uploadHandoverData(this, context, dbName);
                } catch (InterruptedException e) {
                    allowLooping = false;
                    handoverStartRow = 0;
                    handoverEndRow = 0;
                    retryHandover = 0;
                } catch (Exception e) {
                    Log.d(TAG, "run: " + e.getMessage());
                }
            }
        }

        /**
         * Ends the loop after the current pass and zeroes the static handover bounds and retry
         * counter. These are static, so the reset also affects any other handover thread.
         */
        public void shutDown() {
            allowLooping = false;
            handoverStartRow = 0;
            handoverEndRow = 0;
            retryHandover = 0;
        }
    }

    /**
     * Polling thread for the neighbour-row event queue. It calls uploadDynamicEventsRow on the
     * owning UploadTestData until shutdown or an interrupt clears its loop flag.
     */
    public class UploadThreadRow extends Thread {
        private final Context context;
        String mDbName;
        private boolean bLooprow = false;

        public UploadThreadRow(Context context, String mDbName) {
            this.context = context;
            this.mDbName = mDbName;
            bLooprow = true;
        }

        @Override
        public void run() {
            while (bLooprow) {
                try {
                    // Same 180 ms pause as the other upload threads. The method it calls holds the
                    // instance lock, so this thread and UploadThread take turns.
                    Thread.sleep(60 * 3);
                    uploadDynamicEventsRow(context, mDbName);

                } catch (InterruptedException ie) {
                    bLooprow = false;
                } catch (Exception e) {
                    Log.d(TAG, "run: " + e.getMessage());
                }
            }
        }

        /**
         * Clears the loop flag and zeroes the plain-event and neighbour-row bounds and both retry
         * counters. A running UploadThread therefore also loses its last chunk bounds. The stream
         * bounds are not reset here.
         */
        public void shutdown() {
            bLooprow = false;
            rowfinalvalue = 0;
            rowintialvalue = 0;
            rowfinalvaluerow = 0;
            rowintialvaluerow = 0;
            retryvalue = 0;
            retryvaluerow = 0;
        }
    }

    /**
     * Chooses one campaign database to upload and starts the usage check for it. Databases are
     * scanned in list order, and the scan stops at the first one whose status is
     * ABORTED_UPLOAD_FAILED, UPLOAD_FAILED, ABORTED or COMPLETED, or which is EXECUTING but
     * started more than 24 hours ago. Nothing starts unless the preference allows it and such a
     * database was found.
     */
    public void remoteUpload(Context context) {
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The four throughput labels default to "unknown" and are stored in fields so MyTask can
        // add them to ExtraData.
        download = pref.getString("Download", "unknown");
        upload = pref.getString("Upload", "unknown");
        httpdownload = pref.getString("HttpDownload", "unknown");
        httpupload = pref.getString("HttpUpload", "unknown");
        // Defaults to true, so an unset preference allows the upload.
        boolean isClicked = pref.getBoolean("FailedUploadPref", true);
        String dbName = null;
        String campaignName = null;
        boolean isTrue = false;
        for (String name : mContext.databaseList()) {
            // Only names ending in ".db" are treated as campaign databases, and one fixed name is
            // excluded from the scan.
            if (name.endsWith(".db") && !name.equals("google_app_measurement_local.db")) {
                Database db = null;
                Cursor cursor = null;
                try {
                    db = Database.openDatabase(mContext, name);
                    cursor = db.getConfigCursor();
                    if (cursor.moveToFirst()) {
                        // valueOf throws IllegalArgumentException for a status string that is not
                        // a TestStatus constant. The catch below logs it and the scan moves on to
                        // the next database.
                        if (Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.ABORTED_UPLOAD_FAILED) || Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.UPLOAD_FAILED) || Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.ABORTED) || Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.COMPLETED)) {

                            CampaignConfig config = Database.getCampaignConfig(cursor);
                            campaignName = config.campaignName;
                            if (cursor != null) {
                                cursor.close();
                            }
                            if (db != null) {
                                db.closeDatabase();
                            }
                            dbName = name;
                            isTrue = true;
                            break;
                        } else if (Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.EXECUTING)) {
                            CampaignConfig config = Database.getCampaignConfig(cursor);
                            long testStart = config.testStartTime;
                            // 86400000 ms is 24 hours. A campaign still marked EXECUTING that
                            // started earlier than that is selected like a finished one; a newer
                            // EXECUTING campaign is passed over.
                            if (testStart < System.currentTimeMillis() - 86400000)        // 24 hours ago
                            {
                                campaignName = config.campaignName;
                                if (cursor != null) {
                                    cursor.close();
                                }
                                if (db != null) {
                                    db.closeDatabase();
                                }
                                dbName = name;
                                isTrue = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure while opening or reading one database skips only that database.
                    // The finally block closes whatever was opened.
                    Log.d(TAG, "RemoteUpload: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (db != null) {
                        db.closeDatabase();
                    }
                }
            }
        }
        // Both conditions must hold: the preference allows uploads and the scan selected a
        // database.
        if (isClicked == true && isTrue == true) {
            EligibityAsyncTask eligibityAsyncTask = new EligibityAsyncTask(context, dbName, campaignName);
            eligibityAsyncTask.execute();
            SharedPreferences.Editor edit = pref.edit();
            // Overwrites the values that ReadDbTask writes with the literal "empty".
            edit.putString("lastCampaignName", "empty");
            edit.putString("lastdbName", "empty");
            edit.apply();
        }
    }

    /**
     * Posts the user's email to the checktimeusage endpoint. On a 200 reply it sets canSend to
     * true and compares the number in the reply's "message" with the campaign's failed-event time
     * span to decide whether MyTask runs. A 402 or 412 reply sets canSend to false; other codes
     * leave preferences unchanged.
     */
    class EligibityAsyncTask extends AsyncTask<Void, Integer, Void> {
        private final String mDbName;
        private final String mCampaignName;

        public EligibityAsyncTask(Context context, String mDbName, String mCampaignName) {
            // Assigns the outer UploadTestData.mContext, because the task has no context field of
            // its own. Later outer methods therefore use this context.
            mContext = context;
            this.mDbName = mDbName;
            this.mCampaignName = mCampaignName;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String email = null;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            email = pref.getString("Email", null);
            try {
                JSONObject post_dict = new JSONObject();

                JSONObject userinfo = new JSONObject();

                // An unset Email preference leaves email null. org.json's put with a null value
                // removes the key, so UserInfo is then posted as an empty object.
                userinfo.put("UserEmail", email);

                post_dict.put("UserInfo", userinfo);

                String personName = ApplicationSettings.getPref("url_address", null);
                String s = personName + "/service/checktimeusage";

                SSLSocketFactory sslSocketFactoryNew = null;
                try {
                    // Creates an empty KeyStore (load with a null stream initialises it with no
                    // entries) and gives it to HTTPUtils.SSLSocketFactoryEx, which the https
                    // scheme uses.
                    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                    trusted.load(null, null);
                    HTTPUtils.SSLSocketFactoryEx factory_ = new HTTPUtils.SSLSocketFactoryEx(trusted);
                    factory_.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    sslSocketFactoryNew = factory_;
                } catch (KeyStoreException e) {
                    e.printStackTrace();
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

                //set timeout for HTTP connection
                BasicHttpParams httpParameters = new BasicHttpParams();

                HttpProtocolParams.setVersion(httpParameters, org.apache.http.HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

                // Register the "http" and "https" protocol schemes, they are
                // required by the default operator to look up socket factories.
                SchemeRegistry registry = new SchemeRegistry();
                // Plain sockets are used on port 80 and the custom SSL factory on 443. The URL
                // scheme of the configured address decides which one is used.
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sslSocketFactoryNew, 443));

                // A thread-safe connection manager over both schemes. A new client is built for
                // each task run and is not reused.
                org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager manager = new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager(httpParameters, registry);
                DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParameters);

                // 10000 ms (10 s) limits for connecting and for reading. They are set on the same
                // params object the client was built with.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);

                HttpPost post = new HttpPost(s);
                // The body is the JSON text, shaped {"UserInfo":{"UserEmail":...}}, sent as
                // application/json.
                StringEntity ent = new StringEntity(post_dict.toString());
                ent.setContentType("application/json");
                post.setEntity(ent);

                // Runs the request through the given client while Firebase Performance records the
                // call.
                HttpResponse response = FirebasePerfHttpClient.execute(httpClient, post);
                HttpEntity entity = response.getEntity();

                //set timeout for HTTP connection
                BasicHttpParams httpParametersForResponse = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParametersForResponse, 10000);
                HttpConnectionParams.setSoTimeout(httpParametersForResponse, 10000);

                int status = response.getStatusLine().getStatusCode();
                // On 200, canSend becomes true first. The body is then read as JSON and its
                // "message" string is used as a number.
                if (status == 200) {
                    SharedPreferences anotherPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = anotherPref.edit();
                    editor.putBoolean("canSend", true);
                    editor.apply();
                    String response1 = EntityUtils.toString(entity);
                    JSONObject jsonObj = new JSONObject(response1);
                    // A missing "message" key makes get throw JSONException, which the outer catch
                    // prints, and MyTask is not started.
                    String message = (String) jsonObj.get("message");
                    long dataUsage = 0;
                    try {
                        // NumberFormat.getInstance() follows the default locale, so in an English
                        // locale "1,500" parses to 1500. A parse failure leaves dataUsage at 0,
                        // and MyTask then starts only if the time span below is 0 or less.
                        dataUsage = NumberFormat.getInstance().parse(message).longValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Database db = Database.openDatabase(mContext, mDbName);
                    // Difference between the last and first failed-event timestamps. For example,
                    // 1000 and 61000 give 60000, and MyTask starts only when the reply's number is
                    // at least 60000.
                    long totalElapsedTime = Database.getAllCampaignEventsFailedRowLastTimeStamp(db) - Database.getAllCampaignEventsFailedRowFirstTimeStamp(db);
                    if (dataUsage >= totalElapsedTime) {
                        MyTask task = new MyTask(mContext, mDbName, mCampaignName);
                        task.execute();
                    }
                    db.closeDatabase();
                } else if (status == 402) {
                    SharedPreferences anotherPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = anotherPref.edit();
                    editor.putBoolean("canSend", false);
                    editor.apply();
                } else if (status == 412) {
                    SharedPreferences anotherPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = anotherPref.edit();
                    editor.putBoolean("canSend", false);
                    editor.apply();
                }
            } catch (UnsupportedEncodingException e) {
                // Encoding, protocol, IO and JSON errors are printed and the task ends without
                // starting MyTask.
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
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
        }
    }

    /**
     * Builds one JSON document from the campaign's failed per-test tables plus the first chunk of
     * failed events and posts it to /service/testresults. On a 200 reply it deletes what was sent.
     * If nothing else is pending, it moves the campaign to an uploaded status; otherwise it starts
     * a thread for each queue that still has rows.
     */
    class MyTask extends AsyncTask<Void, Integer, Void> {

        int startTimestamp = 0;

        /**
         * This field hides the outer mContext, so inside MyTask the name refers to the context
         * passed to this task.
         */
        Context mContext;
        String mDbName;

        public MyTask(Context context, String mDbName, String mCampaignName) {

            mContext = context;
            this.mDbName = mDbName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Cursor cursor = null;
            try {
                // Opens the campaign database by name. netparam is then queried with each
                // iteration's start and end time to fetch the radio values for that window.
                Database db = Database.openDatabase(mContext, mDbName);
                Database.NetParams netparam = new Database.NetParams(db);
                cursor = db.getConfigCursor();
                JSONObject post_dict = new JSONObject();
                // An empty operator name is replaced by "UNKNOWN". A null MCC or MNC gets the same
                // replacement below.
                String networkOperatorName = mNetworkMonitor.getOpName();
                if (networkOperatorName.equals("")) {
                    networkOperatorName = "UNKNOWN";
                }
                String networkOperatorCode = mNetworkMonitor.getMcc();
                if (networkOperatorCode == null) {
                    networkOperatorCode = "UNKNOWN";
                }
                String simMNC = mNetworkMonitor.getMnc();
                if (simMNC == null) {
                    simMNC = "UNKNOWN";
                }
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                String email = pref.getString("Email", null);
                String deviceid = getDeviceId(mContext);
                // An empty device id falls back to the preference read with key "null" and default
                // "empty".
                if (deviceid.isEmpty()) {
                    deviceid = ApplicationSettings.getPref("null", "empty");
                }
                // Campaign id sent with every record: the device id, "/", then the campaign date
                // from the config cursor.
                String campaginid = deviceid + "/" + Database.getCampaignDate(cursor);

                CampaignConfig config = Database.getCampaignConfig(cursor);
                // Operator label made of MCC, MNC, "_" and the operator name. For example, MCC
                // "001", MNC "01" and name "NET" give "00101_NET". The same string is sent as
                // CampaignName.
                String opname = networkOperatorCode + simMNC + "_" + networkOperatorName;

                SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(mContext);

                String isp_contry = pref1.getString("ISP_COUNTRY", "unknown");
                String isp_ip = pref1.getString("ISP_IP", "unknown");
                String isp = pref1.getString("ISP", "unknown");
                // TestType comes from the separate "TestPrefs" preference file, defaults to
                // "Unknown", and is sent as LocationType.
                SharedPreferences prefs = mContext.getSharedPreferences("TestPrefs", 0);
                String loct = prefs.getString("TestType", "Unknown");

                String devicename = getDeviceName();

                post_dict.put("DeviceId", deviceid);

                post_dict.put("CampaignName", networkOperatorCode + simMNC + "_" + networkOperatorName);

                post_dict.put("DeviceName", getDeviceName());
                // Opens the same database file directly to read the IndoorMap table. Only the
                // first row is used, and columns 1, 2, 3 and 7 become placeName, cLat, cLong and
                // cFloorId. If the table has no rows, none of these keys is sent.
                SQLiteDatabase db2 = mContext.openOrCreateDatabase(mDbName, mContext.MODE_PRIVATE, null);
                Cursor cursor2 = db2.query("IndoorMap", null, null, null, null, null, null);

                int data2 = cursor2.getCount();
                if (data2 > 0) {
                    cursor2.moveToNext();
                    post_dict.put("placeName", cursor2.getString(1));

                    post_dict.put("cLat", cursor2.getDouble(2));

                    post_dict.put("cLong", cursor2.getDouble(3));

                    post_dict.put("cFloorId", cursor2.getDouble(7));

                }
                cursor2.close();
                db2.close();

                Log.d("remoteupload", "doInBackground: remote ");

                // Call test
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    Database.CallTestResultsFailed result = (Database.CallTestResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.CALL_TEST_FAILED);
                    if (result != null) {
                        JSONArray array = new JSONArray();
                        List<Database.CallTestResultsFailed.CallTestIterationFailed> iterations = result.iterations;
                        // A null iteration list is treated as zero iterations, which gives an
                        // empty CallTest array.
                        int numIterations = iterations != null ? iterations.size() : 0;

                        for (int i = 0; i < numIterations; i++) {
                            JSONObject log_dict = new JSONObject();
                            Database.CallTestResultsFailed.CallTestIterationFailed iteration = iterations.get(i);

                            // Each radio value covers the iteration's start..end window and may
                            // hold several entries joined by ";". Only the first is kept: for
                            // example, "101;205" becomes "101", and a value without ";" is used as
                            // is.
                            String uniq_cid = netparam.getCidBetween(iteration.startTime, iteration.endTime);
                            String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                            String uniq_lati = netparam.getLatitude(iteration.startTime, iteration.endTime);
                            String uniq_logi = netparam.getLongitude(iteration.startTime, iteration.endTime);

                            String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                            String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                            String uniq_rncid = netparam.getRncidBetween(iteration.startTime, iteration.endTime);
                            String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                            String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.startTime, iteration.endTime);
                            String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                            String uniq_lac = netparam.getLacBetween(iteration.startTime, iteration.endTime);
                            String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                            String uniq_psc = netparam.getPscBetween(iteration.startTime, iteration.endTime);
                            String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                            String uniq_network = netparam.getnetworkDataBetween(iteration.startTime, iteration.endTime);
                            String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                            String uniq_ltepci = netparam.getLtePciBetween(iteration.startTime, iteration.endTime);
                            String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                            // ExtraData packs 17 values separated by "/" in a fixed order, from
                            // cell id through longitude. The call, SMS, FTP, HTTP, ping, web and
                            // iperf sections use this same order; the stream section leaves out
                            // the phone number.
                            String uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                            log_dict.put("CampaignId", campaginid);
                            log_dict.put("Iteration", iteration.iteration);
                            log_dict.put("StartTime", iteration.startTime);
                            log_dict.put("EndTime", iteration.endTime);
                            log_dict.put("Duration", iteration.duration);
                            log_dict.put("SetupTime", iteration.setupTime);
                            log_dict.put("Status", iteration.status);
                            log_dict.put("ExtraData", uniq_extraData);
                            // put(i, ...) stores each record at its iteration index, so the array
                            // follows the list order.
                            array.put(i, log_dict);
                        }
                        post_dict.put("CallTest", array);
                    }

                    // Configured phone number and call duration, followed by the aggregate setup
                    // times and counts from the same failed-result object.
                    post_dict.put("CallTest_PhoneNumber", config.phoneNumber);
                    post_dict.put("CallTest_Duration", config.callDuration);
                    post_dict.put("CallTest_AvgSetupTime", result.avgSetupTime);
                    post_dict.put("CallTest_MaxSetupTime", result.maxSetupTime);
                    post_dict.put("CallTest_MinSetupTime", result.minSetupTime);
                    post_dict.put("CallTest_Attempted", result.attempted);
                    post_dict.put("CallTest_Successful", result.successful);
                    post_dict.put("CallTest_Failed", result.failed);
                }

                // SMS Test
                if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                    Database.SmsTestResultsFailed result = (Database.SmsTestResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.SMS_TEST_FAILED);
                    if (result != null) {
                        JSONArray array = new JSONArray();
                        List<Database.SmsTestResultsFailed.SmsTestIterationFailed> iterations = result.iterations;
                        int numIterations = iterations != null ? iterations.size() : 0;

                        for (int i = 0; i < numIterations; i++) {
                            JSONObject log_dict = new JSONObject();
                            Database.SmsTestResultsFailed.SmsTestIterationFailed iteration = iterations.get(i);
                            // The received status is "Success" whenever receivedTime is positive.
                            // Otherwise a sentStatus of "No network" is passed through, and
                            // anything else becomes "TimeOut". For example, receivedTime 0 with
                            // sentStatus "Sent" gives "TimeOut".
                            String Received = iteration.receivedTime > 0 ? "Success" :
                                    iteration.sentStatus.equals("No network") ? "No network" : "TimeOut";

                            String uniq_cid = netparam.getCidBetween(iteration.startTime, iteration.endTime);
                            String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                            String uniq_lati = netparam.getLatitude(iteration.startTime, iteration.endTime);
                            String uniq_logi = netparam.getLongitude(iteration.startTime, iteration.endTime);

                            String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                            String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                            String uniq_rncid = netparam.getRncidBetween(iteration.startTime, iteration.endTime);
                            String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                            String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.startTime, iteration.endTime);
                            String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                            String uniq_lac = netparam.getLacBetween(iteration.startTime, iteration.endTime);
                            String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                            String uniq_psc = netparam.getPscBetween(iteration.startTime, iteration.endTime);
                            String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                            String uniq_network = netparam.getnetworkDataBetween(iteration.startTime, iteration.endTime);
                            String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                            String uniq_ltepci = netparam.getLtePciBetween(iteration.startTime, iteration.endTime);
                            String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                            String uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                            log_dict.put("CampaignId", campaginid);
                            log_dict.put("Iteration", iteration.iteration);
                            log_dict.put("StartTime", iteration.startTime);
                            log_dict.put("EndTime", iteration.endTime);
                            log_dict.put("Duration", iteration.duration);
                            log_dict.put("SentTime", iteration.sentTime);
                            log_dict.put("SentStatus", iteration.sentStatus);
                            log_dict.put("ReceivedTime", iteration.receivedTime);
                            log_dict.put("ReceivedStatus", Received);
                            log_dict.put("Status", iteration.status);
                            log_dict.put("ExtraData", uniq_extraData);
                            array.put(i, log_dict);
                        }
                        post_dict.put("SmsTest", array);
                    }

                    // SMS summary: target number, wait duration, attempts, received successes and
                    // failures, and sent successes and failures.
                    post_dict.put("SmsTest_PhoneNumber", config.smsPhoneNumber);
                    post_dict.put("SmsTest_Duration", config.smsWaitDuration);
                    post_dict.put("SmsTest_Attempted", result.attempted);
                    post_dict.put("SmsTest_ReceivedFailed", result.failed);
                    post_dict.put("SmsTest_ReceivedSuccess", result.successful);
                    post_dict.put("SmsTest_SentSuccessful", result.sent);
                    post_dict.put("SmsTest_SentFailed", result.sentfailed);
                }

                // Speed test
                if (config.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                    // Speed test results have separate download and upload halves, and each half
                    // is skipped when its result is null.
                    Database.SpeedTestResultFailed result = (Database.SpeedTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.SPEED_TEST_FAILED);
                    if (result != null) {
                        // Download results
                        if (result.dlResult != null) {
                            JSONArray array = new JSONArray();

                            List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> iterations = result.dlResult.iterations;
                            int numIterations = iterations != null ? iterations.size() : 0;

                            for (int i = 0; i < numIterations; i++) {
                                Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed iteration = iterations.get(i);

                                JSONObject log_dict = new JSONObject();

                                String uniq_cid = netparam.getCidBetween(iteration.starttime, iteration.endtime);
                                String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                                String uniq_lati = netparam.getLatitude(iteration.starttime, iteration.endtime);
                                String uniq_logi = netparam.getLongitude(iteration.starttime, iteration.endtime);
                                String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                                String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                                String uniq_rncid = netparam.getRncidBetween(iteration.starttime, iteration.endtime);
                                String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                                String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                                String uniq_lac = netparam.getLacBetween(iteration.starttime, iteration.endtime);
                                String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                                String uniq_psc = netparam.getPscBetween(iteration.starttime, iteration.endtime);
                                String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                                String uniq_network = netparam.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                                String uniq_ltepci = netparam.getLtePciBetween(iteration.starttime, iteration.endtime);
                                String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                                String uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                                log_dict.put("CampaignId", campaginid);
                                log_dict.put("Iteration", iteration.iteration);
                                log_dict.put("StartTime", iteration.starttime);
                                log_dict.put("EndTime", iteration.endtime);
                                log_dict.put("Status", iteration.status);
                                log_dict.put("AvgBps", iteration.avgBps);
                                log_dict.put("PeakBps", iteration.peakBps);
                                log_dict.put("TotalBytes", iteration.totalBytes);
                                log_dict.put("TotalTime", iteration.totalTime);
                                // ftpConnectionTime holds two values joined by "/". The first goes
                                // to DET and the second to FSA: for example, "120/340" gives "120"
                                // and "340". A value without "/" throws at index 1, and the
                                // Throwable catch at the end logs it with nothing posted.
                                log_dict.put("DET", iteration.ftpConnectionTime.split("/")[0]);
                                log_dict.put("FSA", iteration.ftpConnectionTime.split("/")[1]);
                                log_dict.put("ExtraData", uniq_extraData);
                                array.put(i, log_dict);
                            }
                            post_dict.put("DownloadTest", array);
                            // The download size is read from the config cursor, while the upload
                            // size below comes from CampaignConfig.
                            post_dict.put("SpeedTest_FtpDownloadSize", Database.getFtpDownloadSize(cursor));
                        }

                        // Upload results
                        if (result.ulResult != null) {
                            JSONArray array = new JSONArray();

                            List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> iterations = result.ulResult.iterations;
                            int numIterations = iterations != null ? iterations.size() : 0;

                            for (int i = 0; i < numIterations; i++) {
                                Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed iteration = iterations.get(i);
                                JSONObject log_dict = new JSONObject();

                                String uniq_cid = netparam.getCidBetween(iteration.starttime, iteration.endtime);
                                String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                                String uniq_lati = netparam.getLatitude(iteration.starttime, iteration.endtime);
                                String uniq_logi = netparam.getLongitude(iteration.starttime, iteration.endtime);
                                String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                                String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                                String uniq_rncid = netparam.getRncidBetween(iteration.starttime, iteration.endtime);
                                String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                                String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                                String uniq_lac = netparam.getLacBetween(iteration.starttime, iteration.endtime);
                                String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                                String uniq_psc = netparam.getPscBetween(iteration.starttime, iteration.endtime);
                                String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                                String uniq_network = netparam.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                                String uniq_ltepci = netparam.getLtePciBetween(iteration.starttime, iteration.endtime);
                                String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                                String uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                                log_dict.put("CampaignId", campaginid);
                                log_dict.put("Iteration", iteration.iteration);
                                log_dict.put("StartTime", iteration.starttime);
                                log_dict.put("EndTime", iteration.endtime);
                                log_dict.put("Status", iteration.status);
                                log_dict.put("AvgBps", iteration.avgBps);
                                log_dict.put("PeakBps", iteration.peakBps);
                                log_dict.put("TotalBytes", iteration.totalBytes);
                                log_dict.put("TotalTime", iteration.totalTime);
                                log_dict.put("DET", iteration.ftpConnectionTime.split("/")[0]);
                                log_dict.put("FSA", iteration.ftpConnectionTime.split("/")[1]);
                                log_dict.put("ExtraData", uniq_extraData);
                                array.put(i, log_dict);
                            }
                            post_dict.put("UploadTest", array);
                            post_dict.put("SpeedTest_FtpUploadSize", config.ftpFileSize);
                        }

                        // FTP server, connection count and stop time are added once per speed
                        // test, after both halves, whenever a failed speed result exists.
                        post_dict.put("SpeedTest_FtpHost", config.ftpServer);
                        post_dict.put("SpeedTest_FtpNrConnections", config.ftpConnections);
                        post_dict.put("SpeedTest_FtpStopTime", config.ftpStopTime);
                    }
                }

                // HTTP Speed test
                if (config.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                    // The HTTP speed test follows the same layout as the FTP section with its own
                    // keys, and has no DET or FSA split.
                    Database.HttpSpeedTestResultFailed result = (Database.HttpSpeedTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.HTTPSPEED_TEST_FAILED);
                    if (result != null) {
                        // Download results
                        if (result.dlResult != null) {
                            JSONArray array = new JSONArray();

                            List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> iterations = result.dlResult.iterations;
                            int numIterations = iterations != null ? iterations.size() : 0;

                            for (int i = 0; i < numIterations; i++) {
                                Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed iteration = iterations.get(i);

                                JSONObject log_dict = new JSONObject();

                                String uniq_cid = netparam.getCidBetween(iteration.starttime, iteration.endtime);
                                String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                                String uniq_lati = netparam.getLatitude(iteration.starttime, iteration.endtime);
                                String uniq_logi = netparam.getLongitude(iteration.starttime, iteration.endtime);
                                String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                                String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                                String uniq_rncid = netparam.getRncidBetween(iteration.starttime, iteration.endtime);
                                String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                                String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                                String uniq_lac = netparam.getLacBetween(iteration.starttime, iteration.endtime);
                                String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                                String uniq_psc = netparam.getPscBetween(iteration.starttime, iteration.endtime);
                                String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                                String uniq_network = netparam.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                                String uniq_ltepci = netparam.getLtePciBetween(iteration.starttime, iteration.endtime);
                                String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                                String uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                                log_dict.put("CampaignId", campaginid);
                                log_dict.put("Iteration", iteration.iteration);
                                log_dict.put("StartTime", iteration.starttime);
                                log_dict.put("EndTime", iteration.endtime);
                                log_dict.put("Status", iteration.status);
                                log_dict.put("AvgBps", iteration.avgBps);
                                log_dict.put("PeakBps", iteration.peakBps);
                                log_dict.put("TotalBytes", iteration.totalBytes);
                                log_dict.put("TotalTime", iteration.totalTime);
                                log_dict.put("ExtraData", uniq_extraData);
                                array.put(i, log_dict);
                            }
                            post_dict.put("HttpDownloadTest", array);
                            // The HTTP download size comes from the config cursor, while the
                            // upload size below comes from CampaignConfig.
                            post_dict.put("SpeedTest_HttpDownloadSize", Database.getHttpDownloadSize(cursor));
                        }

                        // Upload results
                        if (result.ulResult != null) {
                            JSONArray array = new JSONArray();

                            List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> iterations = result.ulResult.iterations;
                            int numIterations = iterations != null ? iterations.size() : 0;

                            for (int i = 0; i < numIterations; i++) {
                                Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed iteration = iterations.get(i);
                                JSONObject log_dict = new JSONObject();

                                String uniq_cid = netparam.getCidBetween(iteration.starttime, iteration.endtime);
                                String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                                String uniq_lati = netparam.getLatitude(iteration.starttime, iteration.endtime);
                                String uniq_logi = netparam.getLongitude(iteration.starttime, iteration.endtime);
                                String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                                String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                                String uniq_rncid = netparam.getRncidBetween(iteration.starttime, iteration.endtime);
                                String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                                String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                                String uniq_lac = netparam.getLacBetween(iteration.starttime, iteration.endtime);
                                String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                                String uniq_psc = netparam.getPscBetween(iteration.starttime, iteration.endtime);
                                String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                                String uniq_network = netparam.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                                String uniq_ltepci = netparam.getLtePciBetween(iteration.starttime, iteration.endtime);
                                String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                                String uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                                log_dict.put("CampaignId", campaginid);
                                log_dict.put("Iteration", iteration.iteration);
                                log_dict.put("StartTime", iteration.starttime);
                                log_dict.put("EndTime", iteration.endtime);
                                log_dict.put("Status", iteration.status);
                                log_dict.put("AvgBps", iteration.avgBps);
                                log_dict.put("PeakBps", iteration.peakBps);
                                log_dict.put("TotalBytes", iteration.totalBytes);
                                log_dict.put("TotalTime", iteration.totalTime);
                                log_dict.put("ExtraData", uniq_extraData);
                                array.put(i, log_dict);
                            }
                            post_dict.put("HttpUploadTest", array);
                            post_dict.put("SpeedTest_HttpUploadSize", config.httpUploadFileSize);
                        }

                        // The download server and upload server are sent separately, along with
                        // the connection count and stop time.
                        post_dict.put("SpeedTest_HttpHost", config.httpServer);
                        post_dict.put("SpeedTest_HttpUploadHost", config.httpUploadServer);
                        post_dict.put("SpeedTest_HttpConnections", config.httpConnections);
                        post_dict.put("SpeedTest_HttpStopTime", config.httpStopTime);
                    }
                }

                // Stream Test
                if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                    // Reads two results: the failed iterations feed the per-iteration array, and
                    // the regular stream results supply the averages.
                    Database.StreamTestResultFailed result1 = (Database.StreamTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.STREAM_TEST_FAILED);
                    Database.StreamTestResult result2 = (Database.StreamTestResult) db.getResults(CampaignConfig.TestType.STREAM_TEST);
                    if (result1 != null) {
                        // Stream results
                        if (result1.streamResult != null) {
                            JSONArray array = new JSONArray();
                            List<Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed> iterations = result1.streamResult.iterations;
                            int numIterations = iterations != null ? iterations.size() : 0;
                            for (int i = 0; i < numIterations; i++) {
                                Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed iteration = iterations.get(i);


                                JSONObject log_dict = new JSONObject();

                                String uniq_cid = netparam.getCidBetween(iteration.starttime, iteration.endtime);
                                String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                                String uniq_lati = netparam.getLatitude(iteration.starttime, iteration.endtime);
                                String uniq_logi = netparam.getLongitude(iteration.starttime, iteration.endtime);
                                String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                                String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                                String uniq_rncid = netparam.getRncidBetween(iteration.starttime, iteration.endtime);
                                String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                                String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                                String uniq_lac = netparam.getLacBetween(iteration.starttime, iteration.endtime);
                                String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                                String uniq_psc = netparam.getPscBetween(iteration.starttime, iteration.endtime);
                                String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                                String uniq_network = netparam.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                                String uniq_ltepci = netparam.getLtePciBetween(iteration.starttime, iteration.endtime);
                                String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                                // Stream ExtraData has 16 fields, the usual order without the
                                // phone number, so latitude is the 15th field rather than the
                                // 16th.
                                String uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + lati + "/" + logi;

                                log_dict.put("CampaignId", campaginid);
                                log_dict.put("Iteration", iteration.iteration);
                                log_dict.put("StartTime", iteration.starttime);
                                log_dict.put("EndTime", iteration.endtime);
                                log_dict.put("Status", iteration.status);
                                log_dict.put("AvgBps", iteration.avgBps);
                                log_dict.put("PeakBps", iteration.peakBps);
                                log_dict.put("TotalBytes", iteration.totalBytes);
                                log_dict.put("TotalTime", iteration.totalTime);

                                // Playback fields for each stream iteration: launch, lag and load
                                // times, stall count, rating text and per-resolution counts.
                                log_dict.put("InitializedTime", iteration.launchtime);
                                log_dict.put("LagsTime", iteration.lagtime);
                                log_dict.put("LoadedTime", iteration.loadtime);
                                log_dict.put("LagCounts", iteration.stallevent);
                                log_dict.put("PerformanceRating", iteration.perfomanceRatingString);
                                log_dict.put("SmallResolutionCount", iteration.res240);
                                log_dict.put("MediumResolutionCount", iteration.res360);
                                log_dict.put("LargeResolutionCount", iteration.res480);
                                log_dict.put("Hd720ResolutionCount", iteration.res720);
                                log_dict.put("Hd1080ResolutionCount", iteration.res1080);
                                log_dict.put("HighResolutionCount", iteration.resHigh);
                                log_dict.put("ExtraData", uniq_extraData);
                                array.put(i, log_dict);
                            }
                            post_dict.put("StreamTest", array);
                        }

                        post_dict.put("StreamTest_VideoId", config.streamUrl);

                        // The averages are added only when the regular stream result lookup
                        // returned an object.
                        if (result2 != null) {
                            post_dict.put("StreamTest_AvgLoadTime", result2.streamResult.AvgLoadTime);
                            post_dict.put("StreamTest_AvgLagTime", result2.streamResult.AvgLagTime);
                            post_dict.put("StreamTest_TotalStalledEvents", result2.streamResult.TotalStalledEvents);
                        }

                        // The video duration comes from the config cursor, not from
                        // CampaignConfig.
                        post_dict.put("StreamTest_VideoDuration", Database.getVideoDuration(cursor));
                    }
                }

                // Ping test
                if (config.hasTest(CampaignConfig.TestType.PING_TEST)) {
                    // Ping test: one record per iteration with average, minimum and maximum RTT,
                    // sent, received and lost counts, and jitter. Host, packet size and resolved
                    // IP follow once.
                    Database.PingResultsFailed result = (Database.PingResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.PING_TEST_FAILED);
                    JSONArray array = new JSONArray();

                    List<Database.PingResultsFailed.PingTestFailedIteration> iterations = result.iterations;
                    int numIterations = iterations != null ? iterations.size() : 0;
                    for (int i = 0; i < numIterations; i++) {
                        Database.PingResultsFailed.PingTestFailedIteration iteration = iterations.get(i);
                        JSONObject log_dict = new JSONObject();

                        String uniq_cid = netparam.getCidBetween(iteration.starttime, iteration.endtime);
                        String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                        String uniq_lati = netparam.getLatitude(iteration.starttime, iteration.endtime);
                        String uniq_logi = netparam.getLongitude(iteration.starttime, iteration.endtime);
                        String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                        String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                        String uniq_rncid = netparam.getRncidBetween(iteration.starttime, iteration.endtime);
                        String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                        String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                        String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                        String uniq_lac = netparam.getLacBetween(iteration.starttime, iteration.endtime);
                        String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                        String uniq_psc = netparam.getPscBetween(iteration.starttime, iteration.endtime);
                        String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                        String uniq_network = netparam.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                        String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                        String uniq_ltepci = netparam.getLtePciBetween(iteration.starttime, iteration.endtime);
                        String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                        String uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                        log_dict.put("CampaignId", campaginid);
                        log_dict.put("Iteration", iteration.iteration);
                        log_dict.put("StartTime", iteration.starttime);
                        log_dict.put("EndTime", iteration.endtime);
                        log_dict.put("Status", iteration.status);
                        log_dict.put("RTTAvg", iteration.avg);
                        log_dict.put("RTTMin", iteration.min);
                        log_dict.put("RTTMax", iteration.max);
                        log_dict.put("Sent", iteration.sent);
                        log_dict.put("Received", iteration.received);
                        log_dict.put("Lost", iteration.lost);
                        log_dict.put("Jitter", iteration.jitter);
                        log_dict.put("ExtraData", uniq_extraData);
                        array.put(i, log_dict);
                    }
                    post_dict.put("PingTest", array);
                    post_dict.put("PingTest_ResolvedIPAddress", Database.getPingResolvedIp(cursor));
                    post_dict.put("PingTest_PacketSize", config.pingPacketSize);
                    post_dict.put("PingTest_Host", config.pingHost);
                }

                //Http web Test
                if (config != null && config.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                    // Web test: one record per page load with data size and the response, visible,
                    // page-loading and total times. The configured URL is sent once.
                    Database.HttpWebResultsFailed result = (Database.HttpWebResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.WEB_TEST_FAILED);
                    JSONArray array = new JSONArray();
                    List<Database.HttpWebResultsFailed.HttpWebTestFailedIteration> iterations = result.totalIterations;
                    int numIterations = iterations.size();
                    for (int i = 0; i < numIterations; i++) {
                        Database.HttpWebResultsFailed.HttpWebTestFailedIteration iteration = iterations.get(i);
                        JSONObject log_dict = new JSONObject();

                        String uniq_cid = netparam.getCidBetween(iteration.starttime, iteration.endtime);
                        String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                        String uniq_lati = netparam.getLatitude(iteration.starttime, iteration.endtime);
                        String uniq_logi = netparam.getLongitude(iteration.starttime, iteration.endtime);
                        String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                        String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;
                        String uniq_extraData;
                        Log.d(TAG, "doInBackground: $webDetails");
                        String uniq_rncid = netparam.getRncidBetween(iteration.starttime, iteration.endtime);
                        String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                        String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                        String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                        String uniq_lac = netparam.getLacBetween(iteration.starttime, iteration.endtime);
                        String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                        String uniq_psc = netparam.getPscBetween(iteration.starttime, iteration.endtime);
                        String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                        String uniq_network = netparam.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                        String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                        String uniq_ltepci = netparam.getLtePciBetween(iteration.starttime, iteration.endtime);
                        String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                        uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                        log_dict.put("CampaignId", campaginid);
                        log_dict.put("Iteration", iteration.iteration);
                        log_dict.put("StartTime", iteration.starttime);
                        log_dict.put("EndTime", iteration.endtime);
                        log_dict.put("Status", iteration.status);

                        log_dict.put("TotalData", iteration.data);
                        log_dict.put("ResponseTime", iteration.responseTime);
                        log_dict.put("VisibleTime", iteration.visibleTime);
                        log_dict.put("PageLoadingTime", iteration.pageLoadingTime);
                        log_dict.put("TotalLoadingTime", iteration.totalPageLoading);
                        log_dict.put("ExtraData", uniq_extraData);
                        array.put(i, log_dict);
                    }
                    post_dict.put("HttpWebTest", array);
                    post_dict.put("HttpWebTest_WebUrl", config.webtestURL);
                }
                // Iperf Test
                if (config.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                    // Iperf records are split by direction. Rows with isDownload go to
                    // IperfDownloadTest and the rest to IperfUploadTest, and each key is added
                    // only when its array has at least one record.
                    IperfResultsFailed result = (IperfResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED);
                    JSONArray download_array = new JSONArray();
                    JSONArray upload_array = new JSONArray();
                    List<IperfResultsFailed.IperfDetails> iterations = result.iperfDetailsList;
                    int numIterations = iterations.size() > 0 ? iterations.size() : 0;
                    for (int i = 0; i < numIterations; i++) {
                        IperfResultsFailed.IperfDetails iteration = iterations.get(i);
                        JSONObject log_dict = new JSONObject();
                        String uniq_extraData;
                        String uniq_cid = netparam.getCidBetween(iteration.startTime, iteration.endTime);
                        String cid = uniq_cid.contains(";") ? uniq_cid.split(";")[0] : uniq_cid;
                        String uniq_lati = netparam.getLatitude(iteration.startTime, iteration.endTime);
                        String uniq_logi = netparam.getLongitude(iteration.startTime, iteration.endTime);
                        String lati = uniq_lati.contains(";") ? uniq_lati.split(";")[0] : uniq_lati;
                        String logi = uniq_logi.contains(";") ? uniq_logi.split(";")[0] : uniq_logi;

                        Log.d(TAG, "doInBackground: $iperfDetails");
                        String uniq_rncid = netparam.getRncidBetween(iteration.startTime, iteration.endTime);
                        String rncid = uniq_rncid.contains(";") ? uniq_rncid.split(";")[0] : uniq_rncid;
                        String uniq_radiotype = netparam.getnetworkTypeBetween(iteration.startTime, iteration.endTime);
                        String radiotype = uniq_radiotype.contains(";") ? uniq_radiotype.split(";")[0] : uniq_radiotype;
                        String uniq_lac = netparam.getLacBetween(iteration.startTime, iteration.endTime);
                        String lac = uniq_lac.contains(";") ? uniq_lac.split(";")[0] : uniq_lac;
                        String uniq_psc = netparam.getPscBetween(iteration.startTime, iteration.endTime);
                        String psc = uniq_psc.contains(";") ? uniq_psc.split(";")[0] : uniq_psc;
                        String uniq_network = netparam.getnetworkDataBetween(iteration.startTime, iteration.endTime);
                        String network = uniq_network.contains(";") ? uniq_network.split(";")[0] : uniq_network;
                        String uniq_ltepci = netparam.getLtePciBetween(iteration.startTime, iteration.endTime);
                        String ltepci = uniq_ltepci.contains(";") ? uniq_ltepci.split(";")[0] : uniq_ltepci;

                        uniq_extraData = cid + "/" + rncid + "/" + devicename + "/" + opname + "/" + radiotype + "/" + lac + "/" + psc + "/" + ltepci + "/" + network + "/" + config.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + config.phoneNumber + "/" + lati + "/" + logi;

                        log_dict.put("CampaignId", campaginid);
                        log_dict.put("Iteration", iteration.iteration);
                        log_dict.put("StartTime", iteration.startTime);
                        log_dict.put("EndTime", iteration.endTime);
                        log_dict.put("Status", iteration.status);
                        // Bit rate and transfer amounts pass through UtilsFunction's unit helpers
                        // before sending, and the peak bit rate uses the transfer-data helper.
                        log_dict.put("BitRate", UtilsFunction.getbitrateUnitconversionforIperf(iteration.bitRate));
                        log_dict.put("TransferData", UtilsFunction.getTDunitconversionforIperf(iteration.transferData));
                        log_dict.put("PeakBitrate", UtilsFunction.getTDunitconversionforIperf(iteration.iperfDetailspeakbitRate));
                        log_dict.put("Jitter", iteration.jitter);
                        log_dict.put("LossDatagram", iteration.lossDatagram);
                        // The booleans are sent as the strings "true" and "false", not as JSON
                        // booleans; the config flags below use the same form.
                        log_dict.put("IsUDP", iteration.isUDP ? "true" : "false");
                        log_dict.put("ExtraData", uniq_extraData);

                        if (iteration.isDownload) {
                            download_array.put(log_dict);
                        } else {
                            upload_array.put(log_dict);
                        }
                    }

                    if (download_array.length() > 0) {
                        post_dict.put("IperfDownloadTest", download_array);
                    }
                    if (upload_array.length() > 0) {
                        post_dict.put("IperfUploadTest", upload_array);
                    }
                    post_dict.put("IperfTest_Url", config.iperfUrl);
                    post_dict.put("IperfTest_Duration", config.iperfDuration);
                    post_dict.put("IperfTest_Bandwidth", config.iperfBandwidth);
                    post_dict.put("IperfTest_IsUdp", config.iperfIsUDPSelected ? "true" : "false");
                    post_dict.put("IperfTest_IsUpload", config.isUploadSelectedForIperf ? "true" : "false");
                }

                // Set when the selected event table holds ROW_VALUE rows or more, meaning rows may
                // remain after this chunk. It decides in the callback whether UploadThread is
                // started.
                boolean needToRunMoreTests = false;
                // Stream campaigns send rows from the stream event table; all others send from
                // campaign_events_failed below.
                if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                    JSONArray camp_array = new JSONArray();
                    int numRows = 0;
                    List<ContentValues> allCampaignEventsFailed = Database.getAllStreamCampaignEventsFailed(db);
                    if (allCampaignEventsFailed != null) {
                        numRows = allCampaignEventsFailed.size();
                    }
                    // At most ROW_VALUE rows go into this post. With 120 pending, rows 0 to 49 are
                    // sent and the flag is set; with exactly 50, the flag is also set, and
                    // UploadThread later finds the table empty and calls
                    // checkIfDataIsCompletelyUploaded.
                    if (numRows >= ROW_VALUE) {
                        numRows = ROW_VALUE;
                        needToRunMoreTests = true;
                    }


                    // For each sent row, the flag of the current row and of row 0 are written to
                    // the shared statics. After the loop they bound the chunk that the success
                    // callback deletes.
                    for (int i = 0; i < numRows; i++) {
                        ContentValues val = allCampaignEventsFailed.get(i);
                        ContentValues lastValInitial = allCampaignEventsFailed.get(0);
                        JSONObject log_dict = new JSONObject();
                        log_dict.put("CampaignId", campaginid);
                        log_dict.put("TimeStamp", val.getAsLong("timestamp").longValue());
                        log_dict.put("DlByteRate", val.getAsString("dlbyterate"));
                        log_dict.put("Coordinate", val.getAsString("coordinate"));
                        log_dict.put("Status", val.getAsString("streamteststatus"));
                        log_dict.put("Iteration", val.getAsLong("iteration").longValue());
                        log_dict.put("Resolution", val.getAsString("videoresolution"));

                        // Each event row carries the user's email as well as the campaign id.
                        log_dict.put("UserEmail", email);
                        camp_array.put(i, log_dict);
                        rowfinalvalueStream = val.getAsInteger("flag");
                        rowintialvalueStream = lastValInitial.getAsInteger("flag");

                    }
                    // Stream events are attached only when at least one row exists. The
                    // CampaignEvents key below is always added, even as an empty array.
                    if (numRows > 0) {
                        post_dict.put("StreamCampaignEvents", camp_array);
                    }
                } else {
                    JSONArray camp_array = new JSONArray();
                    int numRows = 0;
                    List<ContentValues> allCampaignEventsFailed = db.getAllCampaignEventsFailed(db);
                    if (allCampaignEventsFailed != null) {
                        numRows = allCampaignEventsFailed.size();
                    }

                    if (numRows >= ROW_VALUE) {
                        numRows = ROW_VALUE;
                        needToRunMoreTests = true;
                    }
                    for (int i = 0; i < numRows; i++) {
                        ContentValues val = allCampaignEventsFailed.get(i);
                        ContentValues lastValInitial = allCampaignEventsFailed.get(0);
                        JSONObject log_dict = new JSONObject();
                        log_dict.put("CampaignId", campaginid);
                        log_dict.put("TimeStamp", val.getAsLong("timestamp").longValue());
                        log_dict.put("Param", val.getAsString("value"));
                        log_dict.put("Value", val.getAsString("coordinate"));
                        // Keys and columns are paired crosswise here: Param takes value, Value
                        // takes coordinate, and Coordinate takes param. uploadDynamicEvents uses
                        // the same pairing, so changing one without the other would make the two
                        // upload paths send different shapes.
                        log_dict.put("Coordinate", val.getAsString("param"));  //coordinate - param
                        // Iperf campaigns add the converted bit rate, jitter and datagram-loss
                        // text from the same event row.
                        if (config.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                            log_dict.put("Bitrate", UtilsFunction.getbitrateUnitconversionforIperf(val.getAsString("BitRate")));
                            String iperf_Jitter = val.getAsString("jitter");
                            String lossVSTotalDataGrams = val.getAsString("loss_VS_Total_DataGrams");
                            log_dict.put("IperfJitter", iperf_Jitter);
                            log_dict.put("datagrams", lossVSTotalDataGrams);
                        }
                        log_dict.put("Iteration", val.getAsLong("iteration").longValue());
                        log_dict.put("TestType", val.getAsString("testtype"));
                        log_dict.put("UserEmail", email);
                        camp_array.put(i, log_dict);
                        rowfinalvalue = val.getAsInteger("flag");
                        rowintialvalue = lastValInitial.getAsInteger("flag");
                    }
                    post_dict.put("CampaignEvents", camp_array);
                }

                // rest info 
                post_dict.put("NrOfIterations", config.iterations);
                // Configured iteration count and delay, then the campaign start and end dates read
                // from the config cursor.
                post_dict.put("DelayBetweenIterations", config.delay);
                post_dict.put("StartTimeStamp", Database.getCampaignDate(cursor));
                post_dict.put("EndTimeStamp", Database.getCampaignEndDate(cursor));
                // TotalElapsedTime and ElapsedTimeUpdates carry the same last-minus-first
                // failed-event difference that EligibityAsyncTask compared against the server's
                // number.
                post_dict.put("TotalElapsedTime", Database.getAllCampaignEventsFailedRowLastTimeStamp(db) - Database.getAllCampaignEventsFailedRowFirstTimeStamp(db));
                post_dict.put("ElapsedTimeUpdates", Database.getAllCampaignEventsFailedRowLastTimeStamp(db) - Database.getAllCampaignEventsFailedRowFirstTimeStamp(db));
                // The public IP, country and ISP are read from default preferences, defaulting to
                // "unknown".
                post_dict.put("PublicIpCountry", isp_contry);
                post_dict.put("Ip", isp_ip);
                post_dict.put("Isp", isp);
                post_dict.put("LocationType", loct);
                post_dict.put("CampaignId", campaginid);
                // Upload time in milliseconds since the epoch, taken when the document is built,
                // not when the POST completes.
                post_dict.put("UploadedTime", System.currentTimeMillis());
                String statusnew = Database.getCampaignStatus(cursor);
                // Maps stored statuses to what the server receives, ignoring case. upload_failed
                // and UPLOADED become COMPLETED; Aborted_upload_failed and ABORTED_UPLOADED become
                // ABORTED. Any other status, such as EXECUTING, is sent unchanged.
                if (statusnew.equalsIgnoreCase("upload_failed")) {
                    statusnew = "COMPLETED";
                } else if (statusnew.equalsIgnoreCase("Aborted_upload_failed")) {
                    statusnew = "ABORTED";
                } else if (statusnew.equalsIgnoreCase("UPLOADED")) {
                    statusnew = "COMPLETED";
                } else if (statusnew.equalsIgnoreCase("ABORTED_UPLOADED")) {
                    statusnew = "ABORTED";
                }
                final String test_status = statusnew;

                String campName;
                // A campaign name of null or exactly one space is sent as "UNTITLED". Other names,
                // including the empty string, pass through.
                if (config.campaignName != null && !config.campaignName.equals(" ")) {
                    campName = config.campaignName;
                } else {
                    campName = "UNTITLED";
                }
                post_dict.put("Status", test_status);
                post_dict.put("UsersTestName", campName);
                post_dict.put("UserEmail", email);
                // Locale.toString form of the default locale, such as "en_GB".
                post_dict.put("Locale", Locale.getDefault().toString());
                post_dict.put("AppVersion", getAppVersion(mContext));
                // PHONE_TYPE_CDMA is sent as "CDMA", GSM and NONE both as "GSM", and any other
                // type as "SIP". getPhoneType queries TelephonyManager afresh on each of up to
                // three calls.
                if (getPhoneType(mContext) == TelephonyManager.PHONE_TYPE_CDMA) {
                    post_dict.put("PhoneType", "CDMA");
                } else if (getPhoneType(mContext) == TelephonyManager.PHONE_TYPE_GSM || getPhoneType(mContext) == TelephonyManager.PHONE_TYPE_NONE) {
                    post_dict.put("PhoneType", "GSM");
                } else {
                    post_dict.put("PhoneType", "SIP");
                }


                post_dict.put("IsSsvTest", config.isSsvModeSelected);
                // Index 0 is sent as latitude and index 1 as longitude.
                String[] latLong = db.getLatLong();
                post_dict.put("latitude", latLong[0]);
                post_dict.put("longitude", latLong[1]);
                final String post_data = post_dict.toString();
                String personName = ApplicationSettings.getPref("url_address", null);
                // The summary goes to /service/testresults with no StartValue/EndValue query. The
                // chunk uploaders add those.
                String s = personName + "/service/testresults";
                boolean needToRunMoreTestsRow;
                boolean isNeedToUploadHandOver;
                // Checks the other two queues before posting. Any pending neighbour-row event or
                // handover row means another thread must run after this post succeeds.
                List<ContentValues> result = Database.getAllCampaignEventsFailedRow(db);
                if (result != null && result.size() > 0) {
                    needToRunMoreTestsRow = true;
                } else {
                    needToRunMoreTestsRow = false;
                }
                List<ContentValues> allHandoverDetails = db.getHandoverData(true);
                if (allHandoverDetails.size() > 0) {
                    isNeedToUploadHandOver = true;
                } else {
                    isNeedToUploadHandOver = false;
                }
                // These copies are never reassigned, which Java requires for locals captured by
                // the anonymous callback below; needToRunMoreTests itself is assigned twice, so it
                // cannot be captured directly.
                boolean finalNeedToRunMoreTests = needToRunMoreTests;
                boolean finalNeedToRunMoreTestsRow = needToRunMoreTestsRow;
                boolean finalIsNeedToUploadHandOver = isNeedToUploadHandOver;
                CampaignConfig finalConfig = config;
                Database finalDb = db;
                HTTPUtils.postUploadToServerAsync10secs(mContext, s, post_data, new HTTPUtils.IHTTPResponseCallback() {
                    @Override
                    public void response(int response) {

                        // Only a 200 reply deletes anything. On any other code every failed table
                        // stays intact for a later attempt.
                        if (200 == response) {

                            // Nothing else is pending: the sent event range is deleted, every
                            // per-test failed table is cleared, and the campaign moves to an
                            // uploaded status.
                            if (!finalNeedToRunMoreTests && !finalNeedToRunMoreTestsRow && !finalIsNeedToUploadHandOver) {
                                if (finalConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                    // Deletes the flag range between the statics set while this
                                    // chunk was built. For example, bounds 12 and 61 delete rows
                                    // 12 to 61 from stream_campaign_events_failed.
                                    finalDb.deleteFailedTableWithRowCount(mContext, "stream_campaign_events_failed", rowintialvalueStream, rowfinalvalueStream);
                                    Log.d("remoteuploade", "response: " + rowintialvalueStream + "  " + rowfinalvalueStream);
                                    writeToFile("REMOTE UPLOAD Success.Deleting from row " + rowintialvalueStream + " And final value " + rowfinalvalueStream);

                                } else {

                                    finalDb.deleteFailedTableWithRowCount(mContext, "campaign_events_failed", rowintialvalue, rowfinalvalue);
                                    Log.d("remoteuploade", "response: " + rowintialvalue + "  " + rowfinalvalue);
                                    writeToFile("REMOTE UPLOAD Success.Deleting from row " + rowintialvalue + " And final value " + rowfinalvalue);
                                }
                                // Clears all eleven per-test failed tables, since their full
                                // contents were in this post.
                                finalDb.deleteFailedTable(mContext, "ping_test_failed");
                                finalDb.deleteFailedTable(mContext, "call_test_failed");
                                finalDb.deleteFailedTable(mContext, "sms_test_failed");
                                finalDb.deleteFailedTable(mContext, "httpdownload_result_failed");
                                finalDb.deleteFailedTable(mContext, "httpupload_result_failed");
                                finalDb.deleteFailedTable(mContext, "download_result_failed");
                                finalDb.deleteFailedTable(mContext, "upload_result_failed");
                                finalDb.deleteFailedTable(mContext, "streamtest_result_failed");
                                finalDb.deleteFailedTable(mContext, "HttpWebDetailsFailed");
                                finalDb.deleteFailedTable(mContext, "Iperf_Download_Result_Failed");
                                finalDb.deleteFailedTable(mContext, "Iperf_Upload_Result_Failed");


                                // test_status is the mapped value, so COMPLETED becomes UPLOADED
                                // here and ABORTED becomes ABORTED_UPLOADED below. Each change is
                                // followed by a one-shot reload timer 100 ms ahead.
                                if (test_status.equalsIgnoreCase("COMPLETED") || test_status.equalsIgnoreCase("UPLOAD_FAILED")) {
                                    finalDb.setCampaignStatus(Database.TestStatus.UPLOADED);

                                    long alarmStart = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(alarmStart));
                                }
                                if (test_status.equalsIgnoreCase("ABORTED") || test_status.equalsIgnoreCase("ABORTED_UPLOAD_FAILED")) {
                                    finalDb.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);

                                    long alarmStart = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(alarmStart));
                                }
                                // An EXECUTING campaign is closed as ABORTED_UPLOADED only when
                                // Utils.isServiceRunning returns false; otherwise its status is
                                // left alone.
                                if (!Utils.isServiceRunning(mContext) && test_status.equalsIgnoreCase("EXECUTING")) {
                                    finalDb.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);

                                    long alarmStart = System.currentTimeMillis() + 100;
                                    alarm.setOnetimeTimerForReload(mContext, String.valueOf(alarmStart));
                                }

                                Log.d("remoteupload", "response: Upload Completed");
                            } else {
                                // More remains: the same deletions run first, and the threads are
                                // started only after them, so each thread's first pass reads the
                                // shortened tables. The campaign status stays as it was until
                                // checkIfDataIsCompletelyUploaded finds every queue empty.
                                if (finalConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                    finalDb.deleteFailedTableWithRowCount(mContext, "stream_campaign_events_failed", rowintialvalueStream, rowfinalvalueStream);
                                    Log.d("remoteuploade", "response: " + rowintialvalueStream + "  " + rowfinalvalueStream);
                                } else {
                                    finalDb.deleteFailedTableWithRowCount(mContext, "campaign_events_failed", rowintialvalue, rowfinalvalue);
                                    Log.d("remoteuploade", "response: " + rowintialvalue + "  " + rowfinalvalue);
                                }
                                finalDb.deleteFailedTable(mContext, "ping_test_failed");
                                finalDb.deleteFailedTable(mContext, "call_test_failed");
                                finalDb.deleteFailedTable(mContext, "sms_test_failed");
                                finalDb.deleteFailedTable(mContext, "httpdownload_result_failed");
                                finalDb.deleteFailedTable(mContext, "httpupload_result_failed");
                                finalDb.deleteFailedTable(mContext, "download_result_failed");
                                finalDb.deleteFailedTable(mContext, "upload_result_failed");
                                finalDb.deleteFailedTable(mContext, "streamtest_result_failed");
                                finalDb.deleteFailedTable(mContext, "HttpWebDetailsFailed");
                                finalDb.deleteFailedTable(mContext, "Iperf_Download_Result_Failed");
                                finalDb.deleteFailedTable(mContext, "Iperf_Upload_Result_Failed");
                                // MyTask left rowintialvalue at the first flag of the deleted
                                // chunk. UploadThread's first pass therefore sees a different
                                // first row and sends the next chunk instead of counting a retry.
                                if (finalNeedToRunMoreTests) {
                                    // Each start replaces the field, so shutdown calls made later
                                    // reach only the newest thread of each kind.
                                    mUploadThread = new UploadThread(mContext, mDbName);
                                    mUploadThread.start();
                                }
                                if (finalNeedToRunMoreTestsRow) {
                                    mUploadThreadRow = new UploadThreadRow(mContext, mDbName);
                                    mUploadThreadRow.start();
                                }

                                if (finalIsNeedToUploadHandOver) {
                                    mUploadHandoverDetails = new UploadHandoverDetails(mContext, mDbName);
                                    mUploadHandoverDetails.start();
                                }
                            }

                        }

                    }


                });

            } catch (Throwable e) {
                // Any Throwable while building the document or starting the post, such as a
                // missing column, a bad split or a null lookup, is logged. The cursor is closed
                // and nothing is posted.
                Log.e("", "CampaignListActivity.MyTask.doInBackground(): Exception ", e);
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Runs the database scan again after each MyTask run, so the stored last-campaign
            // preferences reflect the current statuses.
            mReadDbTask = (ReadDbTask) new ReadDbTask(mContext)
                    .execute(mContext.databaseList());
        }
    }

    /**
     * Polling thread for the stream or plain event queue. It calls uploadDynamicEvents every 180
     * ms until shutdown or an interrupt clears its loop flag.
     */
    public class UploadThread extends Thread {
        private final Context context;
        String mDbName;
        private boolean bLoop = false;

        public UploadThread(Context context, String mDbName) {
            this.context = context;
            this.mDbName = mDbName;
            bLoop = true;
        }

        @Override
        public void run() {
            while (bLoop) {
                try {
                    // 180 ms pause. The call below holds the instance lock, which
                    // UploadThreadRow's method also uses.
                    Thread.sleep(60 * 3);
                    writeToFile("REMOTE upload logs called update dynamic function");
                    uploadDynamicEvents(context, mDbName);

                } catch (InterruptedException ie) {
                    // An interrupt ends the loop without resetting the shared counters.
                    writeToFile("REMOTE upload interrupted exception " + ie.toString());
                    bLoop = false;
                } catch (Exception e) {
                    // Other exceptions, for example a JSON failure or a null flag, leave the loop
                    // running for the next pass.
                    writeToFile("REMOTE upload exception " + e.toString());
                }
            }
        }

        /**
         * Same resets as UploadThreadRow.shutdown: both plain and neighbour-row bounds and both
         * retry counters go to 0, and the stream bounds stay as they were.
         */
        public void shutdown() {
            bLoop = false;
            rowfinalvalue = 0;
            rowintialvalue = 0;
            rowfinalvaluerow = 0;
            rowintialvaluerow = 0;
            retryvalue = 0;
            retryvaluerow = 0;
        }
    }

    /**
     * Sends the next chunk of up to ROW_VALUE neighbour-row events and deletes the range that the
     * server reports back. It is synchronized on this instance, the same lock as
     * uploadDynamicEvents, so the two never run at the same time. A pass that finds the same first
     * row as last time only counts a retry instead of posting again.
     */
    private synchronized void uploadDynamicEventsRow(Context context, String mDbName) {
        String email = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        email = pref.getString("Email", null);
        Database db = Database.openDatabase(context, mDbName);
        JSONObject post_dict = new JSONObject();
        JSONArray campainArray = new JSONArray();
        JSONArray campainlogArray = new JSONArray();
        CommonFunctions commonFunctions = new CommonFunctions();
        JSONArray campainneigbourArray = new JSONArray();
        Cursor cursor = db.getConfigCursor();
        String deviceId = getDeviceId(context);
        // Same device-id fallback as in MyTask, so campaign ids match across both paths.
        if (deviceId.isEmpty()) {
            deviceId = ApplicationSettings.getPref("null", "empty");
        }
        // The cap is checked before this pass adds to the count, so the stop takes effect on the
        // pass after the 50th unchanged chunk. shutdown also resets retryvaluerow to 0.
        if (retryvaluerow == 50 && mUploadThreadRow != null) {
            mUploadThreadRow.shutdown();
        }
        writeToFile("REMOTE upload interrupted function");
        // Campaign id sent with each row, built the same way as in MyTask.
        String currentCampaignId = deviceId + "/" + Database.getCampaignDate(cursor);
        int numRows = 0;
        List<ContentValues> allCampaignEventsFailedRow = Database.getAllCampaignEventsFailedRow(db);
        // Empty queue: check whether every queue is done. That check may update the status and
        // stop threads.
        if (allCampaignEventsFailedRow == null || allCampaignEventsFailedRow.size() <= 0) {
            checkIfDataIsCompletelyUploaded(db);
        } else if (allCampaignEventsFailedRow.get(0).getAsInteger("flag") != rowintialvaluerow) {
            retryvaluerow = 0;
            try {
                List<ContentValues> allCampaignEventsFailedNeighbour = Database.getAllCampaignEventsFailedRow(db);
                if (allCampaignEventsFailedNeighbour != null) {
                    numRows = allCampaignEventsFailedNeighbour.size();
                }
                // More than ROW_VALUE rows are cut to ROW_VALUE. With 73 pending, rows 0 to 49 are
                // sent now and the rest on a later pass.
                if (numRows >= ROW_VALUE) {
                    numRows = ROW_VALUE;
                }
                for (int i = 0; i < numRows; i++) {
                    ContentValues val = allCampaignEventsFailedNeighbour.get(i);
                    ContentValues lastValInitial = allCampaignEventsFailedNeighbour.get(0);

                    // Each row gives a main record (log_dict), an optional service-mode record
                    // (log_param) and any neighbour-cell entries. All three share the campaign id.
                    JSONObject log_dict = new JSONObject();
                    JSONObject log_param = new JSONObject();
                    log_dict.put("CampaignId", currentCampaignId);
                    log_dict.put("TimeStamp", val.getAsLong("timestamp").longValue());
                    log_dict.put("GENERATION", val.getAsString("GENERATION"));
                    log_dict.put("DATA", val.getAsString("DATA"));
                    log_dict.put("OPERATOR", val.getAsString("OPERATOR"));
                    log_dict.put("OPERATORNAME", val.getAsString("OPERATORNAME"));
                    log_dict.put("CID", val.getAsString("CID"));
                    log_dict.put("RNCID", val.getAsString("RNCID"));
                    log_dict.put("LAC", val.getAsString("LAC"));
                    log_dict.put("RSSI", val.getAsString("RSSI"));
                    log_dict.put("PSC", val.getAsString("PSC"));
                    log_dict.put("ECNO", val.getAsString("ECNO"));
                    log_dict.put("lteRSRP", val.getAsString("lteRSRP"));
                    log_dict.put("lteRSRQ", val.getAsString("lteRSRQ"));
                    log_dict.put("ltePCI", val.getAsString("ltePCI"));
                    // The lteSNR key takes the "SNR" column, while log_param's SINR key below
                    // takes the "SINR" column.
                    log_dict.put("lteSNR", val.getAsString("SNR"));
                    log_dict.put("lteCQI", val.getAsString("lteCQI"));

                    log_dict.put("LONGITUDE", val.getAsString("LONGITUDE"));
                    log_dict.put("LATITUDE", val.getAsString("LATITUDE"));

                    log_dict.put("Iteration", val.getAsLong("iteration").longValue());
                    log_dict.put("TestType", val.getAsString("testtype"));
                    log_dict.put("UserEmail", email);
                    log_dict.put("nrCsiRsrp", val.getAsString("nrCsiRsrp"));
                    log_dict.put("nrCsiRsrq", val.getAsString("nrCsiRsrq"));
                    log_dict.put("nrCsiSinr", val.getAsString("nrCsiSinr"));
                    log_dict.put("nrSsRsrp", val.getAsString("nrSsRsrp"));
                    log_dict.put("nrSsRsrq", val.getAsString("nrSsRsrq"));
                    log_dict.put("nrSsSinr", val.getAsString("nrSsSinr"));
                    log_dict.put("nrPci", val.getAsString("nrPCI"));
                    log_dict.put("nrArfcn", val.getAsString("nrArfcn"));
                    log_dict.put("nrCi", val.getAsString("nrCi"));
                    log_dict.put("lteEArfcn", val.getAsString("lteEarfcn"));
                    log_dict.put("uArfcn", val.getAsString("utmsArfcn"));
                    log_dict.put("bcchArfcn", val.getAsString("gsmArfcn"));
                    log_dict.put("bsic", val.getAsString("BSIC"));
                    log_dict.put("wifiSSID", val.getAsString("SSID___BSSID"));
                    log_dict.put("wifiFrequency", val.getAsString("Wifi_Frequency"));
                    log_dict.put("wifiRssi", val.getAsString("Wifi_Rssi"));
                    log_dict.put("wifiLinkSpeed", val.getAsString("Wifi_Link_Speed"));
                    log_dict.put("CallType", val.getAsString("CallType"));
                    log_dict.put("GpsSpeed", val.getAsString("GpsSpeed"));
                    log_dict.put("GpsAltitude", val.getAsString("GpsAltitude"));
                    // The service-mode record repeats the campaign id, timestamp, iteration, test
                    // type and email, so it can be matched to its main record.
                    log_param.put("CampaignId", currentCampaignId);
                    log_param.put("TimeStamp", val.getAsLong("timestamp").longValue());
                    log_param.put("SINR", val.getAsString("SINR"));
                    log_param.put("BAND", val.getAsString("BAND"));
                    log_param.put("DLUL", val.getAsString("DLUL"));
                    log_param.put("BW", val.getAsString("BW"));
                    log_param.put("Tx_Pwr", val.getAsString("Tx_Pwr"));
                    log_param.put("uarfcn", val.getAsString("uarfcn"));
                    log_param.put("ECIo", val.getAsString("ECIo"));
                    log_param.put("RSCP_CPICH", val.getAsString("RSCP_CPICH"));
                    log_param.put("BCCH_arfcn", val.getAsString("BCCHarfcn"));
                    log_param.put("TCH_Rx_Lvl", val.getAsString("TCHRxLvl"));
                    log_param.put("Rx_Q", val.getAsString("RxQ"));
                    log_param.put("TX_PWR_Lvl", val.getAsString("TX_PWR_Lvl"));
                    log_param.put("Iteration", val.getAsLong("iteration").longValue());
                    String testType = val.getAsString("testtype");
                    log_param.put("TestType", testType);
                    log_param.put("UserEmail", email);
                    String callType;
                    // VC is read only for rows whose test type is "CallTest"; every other test
                    // type sends "UNKNOWN".
                    if (testType.equals("CallTest"))
                        callType = val.getAsString("VC");
                    else
                        callType = "UNKNOWN";

                    log_param.put("VC", callType);
                    log_param.put("RXSE", val.getAsString("RXSE"));
                    log_param.put("TXSE", val.getAsString("TXSE"));
                    log_param.put("RB", val.getAsString("RB"));
                    log_param.put("MAXRB", val.getAsString("MAXRB"));
                    log_param.put("RAC", val.getAsString("RAC"));
                    log_param.put("RRC", val.getAsString("RRC"));
                    log_param.put("RegistrationStatus", val.getAsString("REGSTATUS"));
                    log_param.put("RAT", val.getAsString("RAT"));
                    log_param.put("RxLvl", val.getAsString("RxLvl"));
                    log_param.put("NOM", val.getAsString("NOM"));
                    log_param.put("TimingAdvance", val.getAsString("TIMINGADV"));
                    log_param.put("FreqHoppingStatus", val.getAsString("FreqHopStatus"));
                    log_param.put("RSSI/TX", val.getAsString("RSSITX"));
                    log_param.put("SIB19", val.getAsString("SIB"));
                    log_param.put("MIMO MODE/MIMO RI", val.getAsString("MIMORI"));
                    log_param.put("Serving Cell ID", val.getAsString("SCID"));
                    log_param.put("Ant RSRP DIFF", val.getAsString("RSRPDIFF"));
                    log_param.put("Scell RSRP DIFF", val.getAsString("SCELLRSRPDIFF"));
                    log_param.put("CA", val.getAsString("CA"));
                    log_param.put("SC_NUM", val.getAsString("SCNUM"));
                    log_param.put("S1_BAND", val.getAsString("S1_BAND"));
                    log_param.put("S1_BW", val.getAsString("S1_PW"));
                    log_param.put("S1_DL", val.getAsString("S1_DL"));
                    log_param.put("S1_PCI", val.getAsString("S1_PCI"));
                    log_param.put("S1_TM", val.getAsString("S1_TM"));
                    log_param.put("S1_RSRP", val.getAsString("S1_RSRP"));
                    log_param.put("S1_RSRQ", val.getAsString("S1_RSRQ"));
                    log_param.put("S1_SINR", val.getAsString("S1_SINR"));
                    log_param.put("S2_BAND", val.getAsString("S2_BAND"));
                    log_param.put("S2_BW", val.getAsString("S2_PW"));
                    log_param.put("S2_DL", val.getAsString("S2_DL"));
                    log_param.put("S2_PCI", val.getAsString("S2_PCI"));
                    log_param.put("S2_TM", val.getAsString("S2_TM"));
                    log_param.put("S2_RSRP", val.getAsString("S2_RSRP"));
                    log_param.put("S2_RSRQ", val.getAsString("S2_RSRQ"));
                    log_param.put("S2_SINR", val.getAsString("S2_SINR"));
                    log_param.put("S3_BAND", val.getAsString("S3_BAND"));
                    log_param.put("S3_BW", val.getAsString("S3_PW"));
                    log_param.put("S3_DL", val.getAsString("S3_DL"));
                    log_param.put("S3_PCI", val.getAsString("S3_PCI"));
                    log_param.put("S3_TM", val.getAsString("S3_TM"));
                    log_param.put("S3_RSRP", val.getAsString("S3_RSRP"));
                    log_param.put("S3_RSRQ", val.getAsString("S3_RSRQ"));
                    log_param.put("S3_SINR", val.getAsString("S3_SINR"));
                    log_param.put("root_NrENDC", val.getAsString("root_NrENDC"));
                    log_param.put("root_NrscgFailureCause", val.getAsString("root_NrscgFailureCause"));
                    log_param.put("root_NrMSTC", val.getAsString("root_NrMSTC"));
                    log_param.put("root_NrBand", val.getAsString("root_NrBand"));
                    log_param.put("root_NrARFCN", val.getAsString("root_NrARFCN"));
                    log_param.put("root_NrPCI", val.getAsString("root_NrPCI"));
                    log_param.put("root_NrCHBW", val.getAsString("root_NrCHBW"));
                    log_param.put("root_NrBWP", val.getAsString("root_NrBWP"));
                    log_param.put("root_NrSRB", val.getAsString("root_NrSRB"));
                    log_param.put("root_NrSsb_Index", val.getAsString("root_NrSsb_Index"));
                    log_param.put("root_NrSsb_Rsrp", val.getAsString("root_NrSsb_Rsrp"));
                    log_param.put("root_NrSCS", val.getAsString("root_NrSCS"));
                    log_param.put("root_NrRSRP", val.getAsString("root_NrRSRP"));
                    log_param.put("root_NrRSRQ", val.getAsString("root_NrRSRQ"));
                    log_param.put("root_NrRSSI", val.getAsString("root_NrRSSI"));
                    log_param.put("root_NrAvg_RSRP", val.getAsString("root_NrAvg_RSRP"));
                    log_param.put("root_NrAvg_RSRQ", val.getAsString("root_NrAvg_RSRQ"));
                    log_param.put("root_NrAnt_RSRP_Diff", val.getAsString("root_NrAnt_RSRP_Diff"));
                    log_param.put("root_NrSinr", val.getAsString("root_NrSinr"));
                    log_param.put("root_NrRi", val.getAsString("root_NrRi"));
                    log_param.put("root_NrCqi", val.getAsString("root_NrCqi"));
                    log_param.put("root_NrAct_Ant", val.getAsString("root_NrAct_Ant"));
                    log_param.put("root_NrTx_Pwr", val.getAsString("root_NrTx_Pwr"));
                    log_param.put("root_NrEndc_Total_Tx_Pwr", val.getAsString("root_NrEndc_Total_Tx_Pwr"));
                    log_param.put("root_NrTotal_Download", val.getAsString("root_NrTotal_Download"));
                    log_param.put("root_NrTotal_Upload", val.getAsString("root_NrTotal_Upload"));
                    log_param.put("root_NrDownload", val.getAsString("root_NrDownload"));
                    log_param.put("root_NrLTE_Download", val.getAsString("root_NrLTE_Download"));
                    log_param.put("root_NrUpload", val.getAsString("root_NrUpload"));
                    log_param.put("root_NrLTE_Upload", val.getAsString("root_NrLTE_Upload"));
                    log_param.put("root_NrMCS_Dl_Ul", val.getAsString("root_NrMCS_Dl_Ul"));
                    log_param.put("root_NrNum_Layer", val.getAsString("root_NrNum_Layer"));
                    log_param.put("root_NrDl_Bler", val.getAsString("root_NrDl_Bler"));
                    log_param.put("root_NrPdsch_Sinr", val.getAsString("root_NrPdsch_Sinr"));
                    log_param.put("root_NrDrb_Type", val.getAsString("root_NrDrb_Type"));
                    log_param.put("root_BestSsbIndexNr", val.getAsString("root_NrBestSsbIndex"));
                    log_param.put("root_BestRsrpNRr", val.getAsString("root_NrBestRsrp"));
                    log_param.put("root_DlMcs1", val.getAsString("root_DlMcs1"));
                    log_param.put("root_DlMcs2", val.getAsString("root_DlMcs2"));
                    log_param.put("root_UlMcs1", val.getAsString("root_UlMcs1"));
                    log_param.put("root_PCellTM", val.getAsString("root_PCell_TM"));
                    // Main records are stored by row index; service-mode records are appended.
                    campainArray.put(i, log_dict);
                    // Service-mode records are collected only for rows whose isServiceModeEnabled
                    // column is true, so ServiceModeLogs can be shorter than
                    // NetworkCampaignEvents.
                    if (val.getAsBoolean("isServiceModeEnabled")) {
                        campainlogArray.put(log_param);
                    }
                    // CommonFunctions appends this row's neighbour-cell entries, tagged with the
                    // campaign id, to the shared array.
                    commonFunctions.addedNeighbourCellInfoToArrayList(campainneigbourArray, val, currentCampaignId);

                    // After the loop these hold the flags of the last and first rows sent, and
                    // they are also what the next pass compares against.
                    rowfinalvaluerow = val.getAsInteger("flag");
                    rowintialvaluerow = lastValInitial.getAsInteger("flag");

                }
                // The three arrays are attached and posted only when at least one row was read.
                if (numRows > 0) {
                    post_dict.put("NetworkCampaignEvents", campainArray);
                    post_dict.put("ServiceModeLogs", campainlogArray);
                    post_dict.put("NeighbourCellInfo", campainneigbourArray);

                    String personName = ApplicationSettings.getPref("url_address", null);
                    final String post_data = post_dict.toString();
                    // The query string carries the chunk's flag range, for example
                    // StartValue=12&EndValue=61.
                    String s = personName + "/service/testresults?StartValue" + "=" + rowintialvaluerow + "&EndValue" + "=" + rowfinalvaluerow;
                    writeToFile("REMOTE UPLOAD CE upload chunk : url" + s);

                    try {
                        // The post is started only when ConnectionDetector reports the device
                        // online; otherwise the thread is stopped and the chunk stays in the
                        // table.
                        if (ConnectionDetector.getInstance(context).isOnline()) {
                            writeToFile("REMOTE UPLOAD CE table posting initiated in upload chunk events function!");

                            // The CE post hands its result to the callback as a string. "unknown"
                            // stops the row thread, and any other string is parsed as the range to
                            // delete.
                            CEHTTPUtils.postUploadToServerAsyncForCe(context, s, post_data, new CEHTTPUtils.CEIHTTPResponseCallback() {
                                @Override
                                public void response(String response) {
                                    if (response.equals("unknown")) {
                                        if (mUploadThreadRow != null) {
                                            mUploadThreadRow.shutdown();
                                        }
                                        writeToFile("REMOTE Upload :: Shutting upload thread :: other than 200 Reply got from server");

                                    } else {
                                        // The reply carries the deleted row range as "<start>$<end>"
                                        String delimiter = "$";
                                        StringTokenizer tempStringTokenized = new StringTokenizer(response, delimiter);
                                        // Example: "12$61" gives the tokens "12" and "61" and
                                        // deletes rows 12 to 61 from campaign_events_row_failed.
                                        // If a token is missing, Integer.parseInt(null) throws
                                        // NumberFormatException and nothing is deleted.
                                        int inititalvalue = Integer.parseInt(tempStringTokenized.hasMoreTokens() ? tempStringTokenized.nextToken() : null);
                                        int finalvalue = Integer.parseInt(tempStringTokenized.hasMoreTokens() ? tempStringTokenized.nextToken() : null);
                                        // The delete uses the range from the reply rather than the
                                        // local bounds.
                                        db.deleteFailedTableWithRowCount(context, "campaign_events_row_failed", inititalvalue, finalvalue);
                                        Log.d("remoteuploader", "response: " + inititalvalue + "  " + finalvalue);
                                        writeToFile("REMOTE UPLOAD 200 Reply got from server inside upload dynamic events");


                                    }

                                }
                            });
                        } else {
                            // No connection: the row thread stops and the unsent chunk waits for a
                            // later upload run.
                            writeToFile("REMOTE UPLOAD Campaign events failed to upload due to connection failure or Server status");

                            if (mUploadThreadRow != null) {
                                mUploadThreadRow.shutdown();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while starting the post also stops the row thread.
                        writeToFile("REMOTE UPLOAD Campaign events failed to upload and exception is " + e);

                        if (mUploadThreadRow != null) {
                            mUploadThreadRow.shutdown();
                        }

                    }
                } else {
                    // Rows were found but none was read into the chunk, so the completion check
                    // runs instead.
                    checkIfDataIsCompletelyUploaded(db);
                }
            } catch (JSONException e) {
                // A JSON error skips this pass; the thread keeps running and rebuilds the chunk on
                // the next pass.
                e.printStackTrace();
            }
        } else {
            retryvaluerow++;
        }
        // The config cursor is closed on every path that returns normally from this method.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Sends the next chunk of up to 50 event rows, from the stream table when the campaign
     * includes a stream test and from campaign_events_failed otherwise. It follows the same
     * unchanged-first-row retry rule as uploadDynamicEventsRow, with retryvalue as the counter,
     * and deletes the range the server reports back.
     */
    private synchronized void uploadDynamicEvents(Context context, String mDbName) {
        String email = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        email = pref.getString("Email", null);

        Database db = Database.openDatabase(context, mDbName);
        JSONObject post_dict = new JSONObject();
        JSONArray array = new JSONArray();
        JSONArray array1 = new JSONArray();
        Cursor cursor = db.getConfigCursor();
        // The campaign config decides below which table is read and whether iperf fields are
        // added.
        CampaignConfig config = Database.getCampaignConfig(cursor);
        writeToFile("Upload dynamic events called!");
        String deviceId = getDeviceId(context);
        if (deviceId.isEmpty()) {
            deviceId = ApplicationSettings.getPref("null", "empty");
        }
        // At 50 unchanged passes the thread is asked to stop. shutdown resets retryvalue to 0, and
        // this pass still continues below.
        if (retryvalue == 50) {
            writeToFile("Retry value reached " + retryvalue + "Cancelling upload");
            if (mUploadThread != null) {
                mUploadThread.shutdown();
            }
        }
        String currentCampaignId = deviceId + "/" + Database.getCampaignDate(cursor);
        int numRows = 0;
        // Stream campaigns use stream_campaign_events_failed with the stream bounds; all others
        // use campaign_events_failed with the plain bounds.
        if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            List<ContentValues> allStreamCampaignEventsFailed = Database.getAllStreamCampaignEventsFailed(db);
            if (allStreamCampaignEventsFailed == null || allStreamCampaignEventsFailed.size() <= 0) {
                checkIfDataIsCompletelyUploaded(db);
            } else if (allStreamCampaignEventsFailed.get(0).getAsInteger("flag") != rowintialvalueStream) {
                retryvalue = 0;
                try {

                    List<ContentValues> allStreamCampaignEvents = Database.getAllStreamCampaignEventsFailed(db);

                    if (allStreamCampaignEvents != null) {
                        numRows = allStreamCampaignEvents.size();
                    }


                    // 50 is the same value as ROW_VALUE. With 120 pending stream rows, rows 0 to
                    // 49 are posted on this pass.
                    if (numRows >= 50) {
                        numRows = 50;
                    }


                    for (int i = 0; i < numRows; i++) {
                        ContentValues val = allStreamCampaignEvents.get(i);
                        ContentValues lastValInitial = allStreamCampaignEvents.get(0);
                        JSONObject log_dict = new JSONObject();
                        log_dict.put("CampaignId", currentCampaignId);
                        log_dict.put("TimeStamp", val.getAsLong("timestamp").longValue());
                        log_dict.put("DlByteRate", val.getAsString("dlbyterate"));
                        log_dict.put("Coordinate", val.getAsString("coordinate"));
                        log_dict.put("Status", val.getAsString("streamteststatus"));
                        log_dict.put("Iteration", val.getAsLong("iteration").longValue());
                        log_dict.put("Resolution", val.getAsString("videoresolution"));
                        log_dict.put("UserEmail", email);
                        array.put(i, log_dict);
                        // Stream bounds for this chunk. They are also what the next pass compares
                        // against.
                        rowfinalvalueStream = val.getAsInteger("flag");
                        rowintialvalueStream = lastValInitial.getAsInteger("flag");

                    }


                    if (numRows > 0) {
                        post_dict.put("StreamCampaignEvents", array);


                        final String post_data = post_dict.toString();

                        String personName = ApplicationSettings.getPref("url_address", null);
                        // The chunk's stream flag range goes in the query string, for example
                        // StartValue=101&EndValue=150.
                        String s = personName + "/service/testresults?StartValue" + "=" + rowintialvalueStream + "&EndValue" + "=" + rowfinalvalueStream;
                        writeToFile("CE upload chunk : url" + s);
                        try {
                            if (ConnectionDetector.getInstance(context).isOnline()) {
                                writeToFile("CE table posting initiated in upload  events function!");
                                writeToFile("Posting from upload dynamic events and data is :" + post_data);

                                CEHTTPUtils.postUploadToServerAsyncForCe(context, s, post_data, new CEHTTPUtils.CEIHTTPResponseCallback() {
                                    @Override
                                    public void response(String response) {
                                        // An "unknown" reply stops UploadThread, and the chunk
                                        // stays in the stream table.
                                        if (response.equals("unknown")) {
                                            if (mUploadThread != null) {
                                                mUploadThread.shutdown();
                                            }
                                            writeToFile("Remote Upload :: Shutting upload thread :: other than 200 Reply got from server");

                                        } else {
                                            String delimiter = "$";
                                            StringTokenizer tempStringTokenized = new StringTokenizer(response, delimiter);
                                            // The reply is split on "$" into the start and end of
                                            // the range to delete. For example, "101$150" deletes
                                            // rows 101 to 150 from stream_campaign_events_failed.
                                            int inititalvalue = Integer.parseInt(tempStringTokenized.hasMoreTokens() ? tempStringTokenized.nextToken() : null);
                                            int finalvalue = Integer.parseInt(tempStringTokenized.hasMoreTokens() ? tempStringTokenized.nextToken() : null);
                                            db.deleteFailedTableWithRowCount(context, "stream_campaign_events_failed", inititalvalue, finalvalue);
                                            Log.d("remoteuploade", "response: " + inititalvalue + "  " + finalvalue);
                                            writeToFile("200 Reply got from server inside upload dynamic events with intial and endvalues" + inititalvalue + "and" + finalvalue);


                                        }

                                    }
                                });
                            } else {
                                // No connection: UploadThread stops, and the rows wait for a later
                                // upload run.
                                writeToFile("Campaign events failed to upload due to connection failure or Server status");

                                if (mUploadThread != null) {
                                    mUploadThread.shutdown();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while starting the post also stops UploadThread.
                            writeToFile("Campaign events failed to upload and exception is " + e);

                            if (mUploadThread != null) {
                                mUploadThread.shutdown();
                            }

                        }
                    } else {
                        // No rows were read into the chunk, so the completion check runs instead.
                        checkIfDataIsCompletelyUploaded(db);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Unchanged first row: the previous chunk is still pending, so only a retry is
                // counted and nothing is posted.
                retryvalue++;
            }
        } else {
            List<ContentValues> allCampaignEventsFailed = db.getAllCampaignEventsFailed(db);
            if (allCampaignEventsFailed == null || allCampaignEventsFailed.size() <= 0) {
                checkIfDataIsCompletelyUploaded(db);
            } else if (allCampaignEventsFailed.get(0).getAsInteger("flag") != rowintialvalue) {
                // A new first flag: the retry count resets and the next plain-event chunk is
                // built.
                retryvalue = 0;
                try {
                    List<ContentValues> allCampaignEvents = db.getAllCampaignEventsFailed(db);
                    if (allCampaignEvents != null) {
                        numRows = allCampaignEvents.size();
                    }
                    if (numRows >= 50) {
                        numRows = 50;
                    }
                    for (int i = 0; i < numRows; i++) {
                        ContentValues val = allCampaignEvents.get(i);
                        ContentValues lastValInitial = allCampaignEvents.get(0);
                        JSONObject log_dict = new JSONObject();
                        log_dict.put("CampaignId", currentCampaignId);
                        log_dict.put("TimeStamp", val.getAsLong("timestamp").longValue());
                        log_dict.put("Param", val.getAsString("value"));
                        log_dict.put("Value", val.getAsString("coordinate"));
                        // Same crosswise pairing of keys and columns as in MyTask's CampaignEvents
                        // records, so both paths send the same shape.
                        log_dict.put("Coordinate", val.getAsString("param"));
                        // Iperf campaigns add the converted bit rate, jitter and datagram-loss
                        // text, as in MyTask.
                        if (config.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                            log_dict.put("Bitrate", UtilsFunction.getbitrateUnitconversionforIperf(val.getAsString("BitRate")));
                            String iperf_Jitter = val.getAsString("jitter");
                            String lossVSTotalDataGrams = val.getAsString("loss_VS_Total_DataGrams");
                            log_dict.put("IperfJitter", iperf_Jitter);
                            log_dict.put("datagrams", lossVSTotalDataGrams);
                        }
                        log_dict.put("Iteration", val.getAsLong("iteration").longValue());
                        log_dict.put("TestType", val.getAsString("testtype"));
                        log_dict.put("UserEmail", email);
                        array1.put(i, log_dict);
                        // Plain-event bounds for this chunk. After MyTask they replace the values
                        // that MyTask left behind.
                        rowfinalvalue = val.getAsInteger("flag");
                        rowintialvalue = lastValInitial.getAsInteger("flag");
                    }
                    if (numRows > 0) {
                        post_dict.put("CampaignEvents", array1);


                        final String post_data = post_dict.toString();
                        String personName = ApplicationSettings.getPref("url_address", null);
                        // The chunk's plain-event flag range goes in the query string, for example
                        // StartValue=51&EndValue=100.
                        String s = personName + "/service/testresults?StartValue" + "=" + rowintialvalue + "&EndValue" + "=" + rowfinalvalue;
                        writeToFile("CE upload chunk : url" + s);

                        try {
                            if (ConnectionDetector.getInstance(context).isOnline()) {
                                writeToFile("CE table posting initiated in upload  events function!");

                                CEHTTPUtils.postUploadToServerAsyncForCe(context, s, post_data, response -> {
                                    // An "unknown" reply stops UploadThread, and the rows stay for
                                    // a later run.
                                    if (response.equals("unknown")) {
                                        if (mUploadThread != null) {
                                            mUploadThread.shutdown();
                                        }
                                        writeToFile("REMOTE Upload :: Shutting upload thread :: other than 200 Reply got from server");

                                    } else {
                                        String delimiter = "$";
                                        StringTokenizer tempStringTokenized = new StringTokenizer(response, delimiter);
                                        // Same "$" parsing as above. For example, "51$100" deletes
                                        // rows 51 to 100 from campaign_events_failed.
                                        int inititalvalue = Integer.parseInt(tempStringTokenized.hasMoreTokens() ? tempStringTokenized.nextToken() : null);
                                        int finalvalue = Integer.parseInt(tempStringTokenized.hasMoreTokens() ? tempStringTokenized.nextToken() : null);
                                        db.deleteFailedTableWithRowCount(context, "campaign_events_failed", inititalvalue, finalvalue);
                                        Log.d("remoteuploade", "response: " + inititalvalue + "  " + finalvalue);
                                        writeToFile("REMOTE UPLOAD 200 Reply got from server inside upload dynamic events with intial and endvalues" + inititalvalue + "and" + finalvalue);


                                    }

                                });
                            } else {
                                // No connection: UploadThread stops, and the remaining rows wait.
                                writeToFile("REMOTE UPLOAD Campaign events failed to upload due to connection failure or Server status");

                                if (mUploadThread != null) {
                                    mUploadThread.shutdown();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while starting the post also stops UploadThread.
                            writeToFile("REMOTE UPLOAD Campaign events failed to upload and exception is " + e);

                            if (mUploadThread != null) {
                                mUploadThread.shutdown();
                            }

                        }
                    } else {
                        checkIfDataIsCompletelyUploaded(db);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The previous plain-event chunk is still pending, so only a retry is counted.
                retryvalue++;
            }
        }
        // The config cursor is closed after both branches.
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Builds a display name from Build.MANUFACTURER and Build.MODEL. A model that starts with the
     * manufacturer string is used alone; otherwise the result is "Manufacturer Model". For
     * example, "acme" and "X1" give "Acme X1", and "acme" and "acme X1" give "Acme X1".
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
     * Uppercases only the first character and leaves the rest unchanged. null or empty input gives
     * "", and a string whose first letter is already uppercase is returned as is.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Returns the versionName of this app's own package, or null when the package manager cannot
     * find it. A null result makes MyTask's AppVersion key disappear, because org.json drops keys
     * with null values.
     */
    public String getAppVersion(Context context) {
        String app_ver = null;
        try {
            app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app_ver;
    }

    /**
     * Returns TelephonyManager's phone-type constant for the device, which MyTask maps to "CDMA",
     * "GSM" or "SIP".
     */
    private int getPhoneType(Context context) {
        int phoneType;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneType = telephonyManager.getPhoneType();
        return phoneType;
    }

    /**
     * Returns AppDetails' Android ID value. Callers treat an empty string as absent and use the
     * stored fallback instead.
     */
    private String getDeviceId(Context context) {
        AppDetails appDetails = new AppDetails(context);
        String appID = appDetails.getAndroidID();
        return appID;

    }

    /**
     * Background scan of the given database names. It records the campaign name and database name
     * of each finished or failed-upload campaign in default preferences, so after the scan they
     * hold the last such database in list order.
     */
    private class ReadDbTask extends AsyncTask<String, Void, List<ItemData>> {
        Context mContext;

        public ReadDbTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<ItemData> doInBackground(String... strings) {
            // Go through the list of databases and look for those that end with ".db", i.e., campaign databases.
            List<ItemData> dbItems = new ArrayList<ItemData>();
            for (String name : strings) {
                // Same file-name filter as remoteUpload: only names ending in ".db" are scanned,
                // and one fixed name is excluded.
                if (name.endsWith(".db") && !name.equals("google_app_measurement_local.db")) {
                    Database db = null;
                    Cursor cursor = null;
                    try {
                        db = Database.openDatabase(mContext, name);
                        cursor = db.getConfigCursor();
                        if (cursor.moveToFirst()) {
                            // Unlike remoteUpload, this scan has no EXECUTING case and no break,
                            // so each qualifying database overwrites lastCampaignName and
                            // lastdbName in turn.
                            if (Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.ABORTED_UPLOAD_FAILED) || Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.UPLOAD_FAILED) || Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.COMPLETED) || Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)).equals(Database.TestStatus.ABORTED)) {
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putString("lastCampaignName", Database.getCampaignConfig(cursor).campaignName);
                                edit.putString("lastdbName", name);
                                edit.apply();
                                if (cursor != null) {
                                    cursor.close();
                                }
                                if (db != null) {
                                    db.closeDatabase();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A status that is not a TestStatus constant, or any read failure, is
                        // logged, and that database is skipped.
                        Log.d(TAG, "doInBackground: " + e.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.closeDatabase();
                        }
                    }
                }
            }
            Collections.sort(dbItems);
            // A context-only ItemData is inserted at index 0 of the returned list.
            dbItems.add(0, new ItemData(mContext));
            return dbItems;


        }

        @Override
        protected void onPostExecute(List<ItemData> dbItems) {

        }
    }

    /**
     * Entry describing one campaign database: its name, date, status and config. Entries sort
     * newest first.
     */
    private static class ItemData implements Comparable<ItemData> {
        private final Context context;
        String dbName;
        long date;
        Database.TestStatus status;
        CampaignConfig config;

        public ItemData(Context context) {
            this.context = context;
        }

        public ItemData(
                Context context,
                String dbName,
                long date,
                Database.TestStatus status,
                CampaignConfig config
        ) {
            this.context = context;
            this.dbName = dbName;
            this.date = date;
            this.status = status;
            this.config = config;
        }

        /**
         * Formats the date with time, date and abbreviated month, following the device locale.
         */
        public String getFormattedDate() {
            return DateUtils.formatDateTime(context,
                    date, DateUtils.FORMAT_SHOW_TIME |
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_MONTH);
        }

        @Override
        public int compareTo(ItemData another) {
            // Descending order by date: 200 compared with 100 returns -1, so the later date sorts
            // first, and equal dates return 0.
            if (date > another.date) return -1;
            else if (date < another.date) return 1;
            else return 0;
        }

        @Override
        public String toString() {
            // The title will be
            //   <dbName>: <campName>; <date>
            return String.format("%s: %s; %s", dbName, config.campaignName, getFormattedDate());
        }
    }

    /**
     * Counts the four pending queues: stream events, plain events, neighbour rows and handovers.
     * If all are empty, it updates the campaign status and stops every thread. Otherwise it stops
     * only the threads whose queue is empty, and UploadThread stops only when both event queues
     * are empty, since it serves either one.
     */
    private void checkIfDataIsCompletelyUploaded(Database db) {
        if (db != null) {
            Cursor cursor = db.getConfigCursor();
            // The status is read and the cursor closed before the counts are taken; the status
            // string is then passed to updateTestStatus.
            String statusnew = Database.getCampaignStatus(cursor);
            if (cursor != null) {
                cursor.close();
            }
            List<ContentValues> allStreamCampaignEventsFailed = Database.getAllStreamCampaignEventsFailed(db);
            int streamEventNumRows = 0;
            if (allStreamCampaignEventsFailed != null) {
                streamEventNumRows = allStreamCampaignEventsFailed.size();
            }
            List<ContentValues> allCampaignEventsFailed = db.getAllCampaignEventsFailed(db);
            int eventNumRows = 0;
            if (allCampaignEventsFailed != null) {
                eventNumRows = allCampaignEventsFailed.size();
            }
            List<ContentValues> allCampaignEventsFailedRow = Database.getAllCampaignEventsFailedRow(db);
            int rowNumRows = 0;
            if (allCampaignEventsFailedRow != null) {
                rowNumRows = allCampaignEventsFailedRow.size();
            }
            List<ContentValues> allHandoverDetails = db.getHandoverData(true);
            int allHandoverDetailsRow = allHandoverDetails.size();
            // Only this branch changes the campaign status. While any queue has rows, the campaign
            // keeps its current status.
            if ((eventNumRows <= 0 && rowNumRows <= 0 && allHandoverDetailsRow <= 0 && streamEventNumRows <= 0)) {
                updateTestStatus(statusnew, db);
                shutdownAllUploadThreads();
            } else {
                // The handover thread stops as soon as its own queue is empty, even while other
                // queues still have rows.
                if (allHandoverDetailsRow == 0 && mUploadHandoverDetails != null) {
                    mUploadHandoverDetails.shutDown();
                }

                // The row thread stops once campaign_events_row_failed is empty.
                if (rowNumRows == 0 && mUploadThreadRow != null) {
                    mUploadThreadRow.shutdown();
                }

                if (eventNumRows == 0 && streamEventNumRows == 0) {
                    if (mUploadThread != null) {
                        mUploadThread.shutdown();
                    }
                }
                Log.d(TAG, "checkIfDataIsCompletelyUploaded: ");
                writeToFile("MANUAL UPLOAD chunk task.Still Data is there in failed Array.Closing task");

            }

        }


    }

    /**
     * Maps the stored status, ignoring case. COMPLETED or UPLOAD_FAILED becomes UPLOADED; ABORTED,
     * EXECUTING or ABORTED_UPLOAD_FAILED becomes ABORTED_UPLOADED. Each change schedules a reload
     * timer 100 ms ahead. Other statuses, such as UPLOADED, are left unchanged, and a null db does
     * nothing.
     */
    private void updateTestStatus(String status, Database db) {
        if (db != null) {
            Log.d(TAG, "updateTestStatus: " + status);
            if (status.equalsIgnoreCase("COMPLETED") || status.equalsIgnoreCase("UPLOAD_FAILED")) {
                writeToFile("UPLOAD :: failed upload is empty .So changed status to Completed/uploaded");

                db.setCampaignStatus(Database.TestStatus.UPLOADED);
                // The timer is set 100 ms after the current time, and the alarm receiver takes the
                // value as a string.
                long alarmStart = System.currentTimeMillis() + 100;
                alarm.setOnetimeTimerForReload(mContext, String.valueOf(alarmStart));
            }
            if (status.equalsIgnoreCase("ABORTED") || status.equalsIgnoreCase("EXECUTING") || status.equalsIgnoreCase("ABORTED_UPLOAD_FAILED")) {
                writeToFile("UPLOAD :: failed upload is empty .So changed status to Aborted/uploaded");

                db.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                long alarmStart = System.currentTimeMillis() + 100;
                alarm.setOnetimeTimerForReload(mContext, String.valueOf(alarmStart));
                Log.d(TAG, "updateTestStatus: " + alarm);
            }
        }

    }

    /**
     * Calls shutdown on every thread field that is not null. The fields keep their references, so
     * calling this again only repeats the resets.
     */
    private void shutdownAllUploadThreads() {
        if (mUploadHandoverDetails != null) {
            mUploadHandoverDetails.shutDown();
        }
        if (mUploadThreadRow != null) {
            mUploadThreadRow.shutdown();
        }
        if (mUploadThread != null) {
            mUploadThread.shutdown();
        }
    }

    private void writeToFile(String data) {
    }
}
