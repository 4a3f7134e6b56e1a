/*
 * Lets the user build a test campaign (a CampaignConfig) from a seven-row list, edit each row in
 * its own dialog, and start it through CallTestService. onCreate takes the config from saved
 * state, from the launching intent or from fresh defaults, keeps a clone, and places the list
 * inside a NetworkView whose layout depends on the phone type; in indoor mode it also adds a map
 * on which the start point is picked. Each row opens a dialog from onCreateDialog: TextWatchers
 * gate its OK button, and OkClickListener writes the fields back into mConfig and sets mModified.
 * Starting checks that a test is set, that the service is not busy, and GPS; it may then pass
 * through the SSV cell-tower dialog, a push to synced indoor devices or an iperf port probe before
 * startTest. Background AsyncTasks check usage eligibility, fetch nearby cell towers and download
 * a remote floor plan into the "Indoormap" preferences that mapLoaded draws.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.IndoorSyncActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import uk.co.talridor.rantcell.freeapppro.common.service.LocationTracker;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import androidx.appcompat.widget.AppCompatEditText;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest.HttpWebText;
import android.graphics.BitmapFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import uk.co.talridor.rantcell.freeapppro.common.servercommunication.ServerCommunication;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass4;
import java.net.Socket;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import android.annotation.SuppressLint;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.BaseAdapter;
import android.widget.TwoLineListItem;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;

public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback {

    public static final String PREFES_NAME = "EXPORT";
    /**
     * Name of the preferences file that holds the skipMessage flag of the GPS alert. The code
     * below writes the literal "SkipPref" instead of using this constant, so both must change
     * together.
     */
    public static final  String PREFS_NAME = "SkipPref";
    /**
     * Checkbox of the GPS alert, looked up again on every buildAlertMessageNoGps call; both of
     * that dialog's button handlers read it to store skipMessage.
     */
    public CheckBox dontShowAgain ;
    /**
     * Intent extra key under which the launching intent may pass a ready CampaignConfig; onCreate
     * reads it only when there is no saved instance state.
     */
    public static final String EXTRA_CONFIG = "config";
    private static final Uri APN_URI = Uri.parse("content://telephony/carriers");

    private static final String TAG = "exception error";

    /**
     * Dialog ids for showDialog and onCreateDialog. Ids 0 to 6 are the list rows, and the code
     * passes the literal numbers 7 and 9 rather than these names.
     */
    private static final int DIALOG_CONFIRM_CANCEL = 7;
    private static final int DIALOG_CONTACTS = 8;
    private static final int DIALOG_CONTACTS_PHONES = 9;
    private static final int DIALOG_CONTACT_SMS = 10;

    /**
     * Bundle key for mConfig. onSaveInstanceState and onCreate both write this same string out
     * literally, so the three must match.
     */
    private static final String TAG_CAMPAIGNCONFIG = "uk.co.talridor.rantcell.freeapppro.common.CampaignConfig";

    /**
     * Row positions of the config list. They also serve as dialog ids in onCreateDialog and as
     * indexes into mTitles, and NUM_ITEMS matches the 7 that ConfigAdapter.getCount returns.
     */
    private static final int ITEM_CAMPAIGN_NAME = 0;
    private static final int ITEM_ITERATIONS = 1;
    private static final int ITEM_DELAY = 2;
    private static final int ITEM_PINGTEST = 3;
    private static final int ITEM_HTTPSPEEDTEST = 4;
    private static final int ITEM_STREAMTEST = 5;
    private static final int ITEM_WEBTEST = 6;
    private static final int NUM_ITEMS = 7;

    private static final long MIN_CLICK_INTERVAL = 1000;

    /**
     * Cap on iterations when a non-stop test is requested; OkClickListener applies the same 10 as
     * a literal.
     */
    private static final int MAX_NON_STOP_ITERATION = 10;

    private static final int MIN_DELAY = 0;

    /**
     * Static, so markers received with a remote indoor config outlive this activity instance and
     * stay readable from other classes until overwritten by the next remote config.
     * Static, so the markers and the chosen position outlive this activity instance and are shared
     * with any other code in the process.
     */
    public static String remotemarkers = null;

    /**
     * Ping packet size bounds in bytes. PingTextWatcher, PingTextNumberWatcher and OkClickListener
     * use 32 and 65500 as literals.
     */
    private final int pingMin = 32;
    private final int pingMax = 65500;
    /**
     * Map handed over by onMapReady; it is set before addADelayInMapLoad calls mapLoaded with it
     * one second later.
     */
    private GoogleMap mMap;
    /**
     * Set only when indoor mode or a remote indoor config is active. DownloadTask calls
     * getMapAsync on it again once a remote floor plan has been stored.
     */
    private SupportMapFragment mapFragment = null;

    /**
     * True when the launching intent's testtype extra is "Indoor". configIndoorTestRemotely acts
     * only when it is set, and DownloadTask clears it once the floor plan is stored.
     */
    private boolean remoteIndoorConfig = false;
    /**
     * Read from the IndoorSync preference only when Start is pressed with indoor mode on. The map
     * handlers and startTest use it to choose between a synced start and a local one.
     */
    private boolean isMultiIndoorEnable = false;

    private ListView mListView;
    /**
     * Set by every OK in a config dialog. While it is set, back and home ask for confirmation
     * through dialog 7 instead of leaving.
     */
    private boolean mModified;
    /**
     * Refreshed from UploadPref when the iterations dialog is confirmed without
     * AllowUnlimitedExport; its value selects the iteration limit that applies.
     */
    public boolean mUploadPref = true;

    /**
     * Row titles from R.array.new_campaign_titles, indexed by row position and dialog id. The
     * array must have at least seven entries.
     */
    private String[] mTitles;
    private long mLastClickTime;

    /**
     * Options menu kept from onCreateOptionsMenu so that the start items can be hidden while the
     * user picks a start point on the floor plan.
     */
    private Menu menuOption;

    /**
     * Campaign being edited. Every dialog writes into it, and startTest or CheckIperfPort sends it
     * to CallTestService.
     */
    private CampaignConfig mConfig;
    /**
     * Clone taken in onCreate before any edit is made.
     */
    private CampaignConfig mConfigOrig;
    private CampaignConfig mnConfig;
    /**
     * Adapter over mConfig; notifyDataSetChanged after each OK refreshes the row summaries and
     * checkboxes.
     */
    private ConfigAdapter mConfigAdapter;
    /**
     * Root view: a network monitor layout chosen by phone type, to which the map and the list are
     * added. It is started in onStart and stopped in onStop.
     */
    private NetworkView mNetworkView;

    /**
     * Contact and phone-number cursors from managedQuery. They are shared by the contact dialogs,
     * ContactsItemClickListener and dialog 9.
     */
    private Cursor mContactsCursor;
    private Cursor mPhonesCursor;

    private DialogInterface.OnClickListener mContactsClickListener;
    private DialogInterface.OnClickListener mPhoneClickListener;

    /**
     * Handler created in onCreate on the main thread; onMapReady posts the delayed mapLoaded on
     * it.
     */
    private Handler mHandler;

    private NetworkMonitor mNetworkMonitor;

    /**
     * Position from the last successful Update press in the cell-tower dialog. It is reset to 0.0
     * each time that dialog opens and is sent with the tower request.
     */
    private double mLong;
    private double mLat;
    /**
     * Default shared preferences, used here for the non-stop keys NonstoptestRequested,
     * Nonstoptest and CampaignName.
     */
    SharedPreferences nonstoptest;
    /**
     * Start point chosen on the floor plan, either by a map tap or by the marker titled "1". Being
     * static, it outlives this activity, and startTest hands it to synced clients.
     */
    public static LatLng mLatLong;
    /**
     * Floor-plan overlay added by mapLoaded; DownloadTask removes it before a newly downloaded
     * plan is stored and drawn.
     */
    private GroundOverlay groundOverlay;
    /**
     * Map container. It is added only in indoor mode and kept hidden until Start or a remote
     * config shows it.
     */
    private View mIndoorMap;
    /**
     * Copy of the testRunningStatusnew preference, refreshed on each Start press. Together with
     * Utils.isServiceRunning it decides whether the service counts as busy.
     */
    boolean Runningtestcheck;
    private SharedPreferences sharedPrefs;
    /**
     * IndoorPref flag read in onCreate. While it is on, Start shows the floor plan instead of
     * starting a test.
     */
    boolean mIndoorEnable;
    boolean isAppProEdition;
    String passPhrase;

    private SessionManagement sessionManagement;

    /**
     * Status icons for up to four synced devices; onCreate tints icon i green when stored device i
     * has btstatus 1.
     */
    ImageView btimage1,btimage2,btimage3,btimage4;
    ConstraintLayout indoorsynclayout;

    private Handler srhandler;

    /**
     * Dialog built by cellTowerUpdate. Its Start button stays disabled until
     * getTowerDetailsFromServer lists at least one tower.
     */
    private AlertDialog alertDialogForCellTower;
    private View cellTowerLayout;
    int mEXPORT;
    /**
     * Progress bar shown while DownloadTask fetches a remote floor plan.
     */
    LinearLayout mProgressBar;
    ProgressDialog pdia;
    TextView titletv;

    /**
     * Network-kind flags. onCreate sets them only on CDMA phones, marking CDMA with or without
     * Wi-Fi.
     */
    boolean tgnetwork = false;
    boolean fgnetwork = false;
    boolean gsmWithWifinetwork = false;
    boolean cdmaWithWifignetwork = false;
    boolean cdmaWithoutWifinetwork = false;
    boolean twognetwork = false;
    boolean nonetwork = false;

    /**
     * Known test server hosts. onCreate compares an incoming ftpServer with them to fill in a
     * missing FTP password, and SingaporeServer is the fallback whenever no NearestServer
     * preference exists.
     */
    String DefaultServer = "203.0.113.1";
    String SingaporeServer = "203.0.113.2";
    String BrasilServer = "203.0.113.3";
    String EuropeServer = "203.0.113.4";
    String Ireland = "203.0.113.5";
    String OhioServer = "203.0.113.6";
    String LondonServer = "203.0.113.7";
    String AustraliaServer = "203.0.113.8";
    String NVirginiaServer = "203.0.113.9";
    final String IndiaServer = "203.0.113.10";
    final String SiliconVallyServer = "203.0.113.11";
    final String DallasServer = "203.0.113.12";
    /**
     * FTP passwords filled in for those hosts: the first for DefaultServer, the second for every
     * other listed host.
     */
    String DefaultServerKey = "YOUR_DEFAULT_SERVER_KEY";
    String SecondryServerKey = "YOUR_SECONDARY_SERVER_KEY";

    /**
     * CIDs shown in the cell-tower dialog. The ArrayAdapter and getTowerDetailsFromServer hold
     * this same list object, so it is cleared and refilled but never replaced.
     */
    List<String> cellList = new ArrayList<>();

    /**
     * Base server URL, read when the activity object is constructed; CellTowerForUrl below is
     * derived from it once, at that time.
     */
    String server_address = ApplicationSettings.getPref("url_address", null);

    private String httpWebDefaultURL = "https://www.google.com"; // Default URL for web test

    private final String CellTowerForUrl = server_address + "/service/cellavailableinfo";

    int checkiperf = 0;
    /**
     * Counts from onCreate: how many sync devices are stored, and how many of the first four have
     * btstatus 1.
     */
    int totalbluetoothavailable = 0;
    int totalbluetoothcheck = 0;

    /**
     * Posted by onMapReady with a 1000 ms delay, so that mapLoaded runs on the main thread one
     * second after the map is handed over.
     */
    Runnable addADelayInMapLoad = new Runnable() {
        @Override
        public void run() {
            mapLoaded(mMap);
        }
    };

    /**
     * Encodes the bitmap as lossless PNG, where the quality of 100 has no effect, and returns it
     * as Base64 text with line breaks (the DEFAULT flag). This is the form in which floor plans
     * are stored under indoormapimage and decoded again by mapLoaded.
     */
    public static String ConvertBitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Reads the CellDetails preference as a JSON array. An empty or malformed value throws inside
     * and leaves the fresh empty array, so callers always get a non-null array. cellTowerUpdate
     * resets the value to "" before each lookup, so the first tower added starts a new array.
     */
    private static JSONArray getCellDetail(Context context) {

        JSONArray jsonArray = new JSONArray();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonData = prefs.getString("CellDetails", "");

        try {
            jsonArray = new JSONArray(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Posts the stored Email to the checktimeusage service on a background AsyncTask and records
     * the verdict in preferences. A 200 sets canSend true and stores the response message as
     * nextTimeUsage; 402 and 412 set canSend false, clear nextTimeUsage and show the expiry or
     * time-exceeded alert. Any other status, and any network or JSON error, leaves the preferences
     * as they were.
     */
    public static void checkEligibility(NewCampaignActivity _this)
    {
        // Local task class. Its constructor reads Email on the calling main thread, before
        // doInBackground runs.
        final class checkEligibility extends AsyncTask<Void, Boolean, Boolean> {
            SharedPreferences myPrefs;
            String Email;

            checkEligibility ()
            {
                myPrefs = PreferenceManager.getDefaultSharedPreferences(_this);
                Email = myPrefs.getString("Email", null);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(final Void... voids) {


                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject userInfo= new JSONObject();
                    userInfo.put("UserEmail",Email);
                    jsonObject.put("UserInfo",userInfo);


                    // Built on each call from the current url_address preference.
                    String url_address = ApplicationSettings.getPref("url_address", null)+"/service/checktimeusage";

                    // The platform's default TLS socket factory, registered for https on port 443
                    // next to plain http on port 80.
                    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

                    BasicHttpParams params1 = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params1, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params1, "UTF-8");

                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

                    // The connection manager and the client share params1, so the timeouts set
                    // just below on that same object apply to this client.
                    ThreadSafeClientConnManager clientConnectionManager = new ThreadSafeClientConnManager(params1, schemeRegistry);
                    DefaultHttpClient client = new DefaultHttpClient(clientConnectionManager, params1);

                    //Set the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 10000;
                    HttpConnectionParams.setConnectionTimeout(params1, timeoutConnection);
                    //Set the default socket timeout (SO_TIMEOUT)
                    //in milliseconds which is the timeout for waiting for data.
                    int timeoutSocket = 10000;
                    HttpConnectionParams.setSoTimeout(params1, timeoutSocket);


                    HttpPost httppost = new HttpPost(url_address);
                    StringEntity se = new StringEntity(jsonObject.toString());
                    se.setContentType("application/json");
                    httppost.setEntity(se);

                    // Runs the POST through the Firebase Performance wrapper, which records the
                    // request and returns the client's response.
                    HttpResponse httpResponse = FirebasePerfHttpClient.execute(client,httppost);
                    HttpEntity entity = httpResponse.getEntity();


                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 10000);
                    HttpConnectionParams.setSoTimeout(params, 10000);
                    // The status code alone picks the outcome in the branches below; the body is
                    // read only on 200.
                    int statuscode = httpResponse.getStatusLine().getStatusCode();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_this);
                    SharedPreferences nextTimeSp = PreferenceManager.getDefaultSharedPreferences(_this);

                    // Success: canSend is stored first, so a bad body below still leaves sending
                    // allowed.
                    if(statuscode == 200){
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean( "canSend"
                                , true );
                        editor.apply();
                        try {
                            // The body must be JSON whose message is a string; a missing or
                            // non-string value raises an exception that is caught and logged just
                            // below.
                            String rval = EntityUtils.toString(entity);
                            JSONObject respObject = new JSONObject(rval);
                            Log.v("resp_body",rval + respObject);
                            String nextTimeUsage = (String) respObject.get("message");
                            SharedPreferences.Editor nextTimeSpEditor = nextTimeSp.edit();
                            nextTimeSpEditor.putString("nextTimeUsage", nextTimeUsage);
                            nextTimeSpEditor.apply();

                        } catch (Exception e) {
                            Log.e("RantCell",e.getMessage());
                        }

                    }else if(statuscode == 402){
                        // Subscription expired. The alert is posted to the main looper because
                        // this code runs on a worker thread and the alert builds views.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean( "canSend"
                                , false );
                        editor.apply();

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _this.showExpiryAlert();
                            }
                        }, 0);

                        SharedPreferences.Editor nextTimeSpEditor = nextTimeSp.edit();
                        nextTimeSpEditor.putString("nextTimeUsage", null);
                        nextTimeSpEditor.apply();

                    }else if(statuscode == 412){
                        // Usage time used up: handled like 402, but with the time-exceeded alert.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean( "canSend"
                                , false );
                        editor.apply();

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _this.showTimeExceededAlert();
                            }
                        }, 0);

                        SharedPreferences.Editor nextTimeSpEditor = nextTimeSp.edit();
                        nextTimeSpEditor.putString("nextTimeUsage", null);
                        nextTimeSpEditor.apply();
                    }

                } catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                } catch(ClientProtocolException e){
                    e.printStackTrace();
                } catch(IOException e){
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The result is fixed; onPostExecute does nothing with it.
                return true;
            }


            @Override
            protected void onPostExecute(Boolean isEligible) {

            }
        }
        // Started with execute, which queues on AsyncTask's serial executor behind other tasks
        // started the same way.
        checkEligibility req = new checkEligibility();
        req.execute();
    }

    /**
     * Builds the config being edited and then the screen. The order matters, because later steps
     * read mConfig, the flags and views set earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Rantcell);

        // Network type text; below, only the value "WIFI" is checked, and only on CDMA phones.
        String check = GenerationManager.getNetworkType(this);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        isAppProEdition = sharedPrefs.getBoolean("AppIsPro", false);

        SharedPreferences myrefs = PreferenceManager.getDefaultSharedPreferences(this);
        nonstoptest = PreferenceManager.getDefaultSharedPreferences(this);
        // Last recorded running state of a test; onStart clears it when no test service is
        // running.
        Runningtestcheck = myrefs.getBoolean("testRunningStatusnew", false);

        passPhrase = sharedPrefs.getString("PWPassphrase", "unknown");

        mHandler = new Handler();

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Allows every operation on the main thread, disk and network included, for this thread
        // from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A restored config wins over the intent extra so that edits survive a configuration
        // change; the intent fix-ups below run only on first creation.
        if( savedInstanceState != null ) {
            mConfig = (CampaignConfig) savedInstanceState.getParcelable("uk.co.talridor.rantcell.freeapppro.common.CampaignConfig");
        } else {
            mConfig = (CampaignConfig) getIntent().getParcelableExtra(EXTRA_CONFIG);

            if (mConfig != null) {

                // A password that arrives with the config counts as saved.
                if (mConfig.ftpPassword != null) {
                    mConfig.savePassword = true;
                }

                // Saving FTP password for default server
                if (mConfig.ftpServer != null && mConfig.ftpPassword == null) {
                    // Example: an ftpServer equal to DefaultServer with no password gets
                    // DefaultServerKey, any other listed host gets SecondryServerKey, and an
                    // unknown host keeps a null password while a toast asks the user for one.
                    if (mConfig.ftpServer.equals(DefaultServer)) {
                        mConfig.ftpPassword = DefaultServerKey;
                    } else if (mConfig.ftpServer.equals(SingaporeServer) || mConfig.ftpServer.equals(BrasilServer) ||
                            mConfig.ftpServer.equals(EuropeServer) || mConfig.ftpServer.equals(OhioServer) ||
                            mConfig.ftpServer.equals(Ireland) || mConfig.ftpServer.equals(LondonServer) ||
                            mConfig.ftpServer.equals(AustraliaServer) || mConfig.ftpServer.equals(NVirginiaServer) ||
                            mConfig.ftpServer.equals(IndiaServer) || mConfig.ftpServer.equals(SiliconVallyServer) ||
                            mConfig.ftpServer.equals(DallasServer)) {
                        mConfig.ftpPassword = SecondryServerKey;
                    } else {

                        Toast.makeText(this, R.string.enter_password, Toast.LENGTH_LONG).show();
                    }
                }
                // change 50012 port to random number
                if (mConfig.iperfUrl != null && mConfig.iperfport.equals("50012")) {

                    // A port of "50012" is replaced by a random one from
                    // UtilsFunction.getRandomPort. Because equals is called on it, iperfport must
                    // be non-null whenever iperfUrl is set.
                    mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
                }

            } else {
                // No config given, so editing starts from the defaults of a new CampaignConfig.
                mConfig = new CampaignConfig(getApplicationContext());
            }
        }

        // Snapshot taken before any dialog edits mConfig.
        mConfigOrig = mConfig.clone();
        mTitles = getResources().getStringArray(R.array.new_campaign_titles);
        mConfigAdapter = new ConfigAdapter();

        // The list is created in code and given the id android.R.id.list; row taps go to
        // onListItemClick.
        mListView = new ListView(this);
        mListView.setOnItemClickListener((parent, v, position, id) ->
                NewCampaignActivity.this.onListItemClick((ListView) parent, v, position, id));
        mListView.setAdapter(mConfigAdapter);
        mListView.setId(android.R.id.list);

        // Default monitor layout, replaced just below on CDMA phones.
        mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_all_monitor, null);

        // CDMA network check
        if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)    {
            // Records in ApplicationSettings whether the phone is CDMA. On CDMA phones the Wi-Fi
            // or the non-Wi-Fi CDMA layout replaces the default, and the matching flag is set.
            ApplicationSettings.putPref("cdma", true);
            if(check.equals("WIFI")) {
                mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_cdma_wifi_monitor, null);

                tgnetwork = false;
                fgnetwork = false;
                gsmWithWifinetwork = false;
                cdmaWithWifignetwork = true;
            } else{
                mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_cdma_monitor, null);
                tgnetwork = false;
                fgnetwork = false;
                gsmWithWifinetwork = false;
                cdmaWithoutWifinetwork = true;
            }
            twognetwork = false;
            nonetwork = false;
        }
        else    {
            ApplicationSettings.putPref("cdma", false);
        }
        Bundle extras = getIntent().getExtras();
        // The launching intent marks a remotely configured indoor test with a testtype extra of
        // "Indoor".
        if( extras != null && extras.get("testtype") != null && extras.get("testtype").equals("Indoor")) {
            remoteIndoorConfig = true;
        }
        // The assignment is the left operand of ||, so mIndoorEnable is set from IndoorPref even
        // when only the remote flag opens this branch.
        if((mIndoorEnable = sharedPrefs.getBoolean("IndoorPref", false))||remoteIndoorConfig) {

            mIndoorMap = getLayoutInflater().inflate(R.layout.new_map_fragment, null);

            mNetworkView.addView(mIndoorMap, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The map fragment comes from the inflated map layout; getMapAsync leads to onMapReady
            // and then to mapLoaded one second later.
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            // Kept hidden until Start in indoor mode, or a remote config, shows it.
            mIndoorMap.setVisibility(View.GONE);

        }

        // The list is added after the map, so it follows the map inside the NetworkView.
        mNetworkView.addView(mListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(mNetworkView);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        titletv = findViewById(R.id.text_title);
        titletv.setText(R.string.new_test);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mProgressBar = findViewById(R.id.progress_bar);

        // Cleared before configIndoorTestRemotely so that markers from an earlier remote config
        // are not drawn for a local test.
        remotemarkers= null;
        configIndoorTestRemotely(extras);

        // Views of the indoor-sync device strip; they are looked up in every case, but only shown
        // for a sync server.
        indoorsynclayout = mNetworkView.findViewById(R.id.indoorsynclayout_gsm);
        btimage1 = mNetworkView.findViewById(R.id.btimage1);
        btimage2 = mNetworkView.findViewById(R.id.btimage2);
        btimage3 = mNetworkView.findViewById(R.id.btimage3);
        btimage4 = mNetworkView.findViewById(R.id.btimage4);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean indoorpref = mPrefs.getBoolean("IndoorPref", false);

        boolean isIndoorsyncChecked = mPrefs.getBoolean("IndoorSync", false);
        sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());

        int getserverorclient = sessionManagement.getserverorclient();

        // Only the sync server (getserverorclient returns 1), with both the indoor and the sync
        // preference on, shows the device strip.
        if (indoorpref && isIndoorsyncChecked && getserverorclient==1) {

            indoorsynclayout.setVisibility(View.VISIBLE);

            Database database = Database.openDatabase(NewCampaignActivity.this, "SyncUUIDtable.db");

            ArrayList<IndoorSyncActivity.DeviceModel> uuidMasterModels = database.getDeviceModelList();

            try {

                if (uuidMasterModels != null){
                    totalbluetoothavailable = uuidMasterModels.size();
                    // Only indexes 0 to 3 have an icon; devices beyond the fourth count toward
                    // totalbluetoothavailable but are never tinted. Example: btstatus values [1,
                    // 0, 1] tint icons 1 and 3 and give totalbluetoothcheck = 2.
                    for( int i=0; i < uuidMasterModels.size(); i++ ) {
                        if( (uuidMasterModels.get(i).btstatus == 1) && i==0 ) {
                            btimage1.setColorFilter( getResources().getColor(R.color.quantum_googgreen) );
                            totalbluetoothcheck++;
                        }
                        if( (uuidMasterModels.get(i).btstatus == 1) && i==1 ) {
                            btimage2.setColorFilter( getResources().getColor(R.color.quantum_googgreen) );
                            totalbluetoothcheck++;
                        }
                        if( (uuidMasterModels.get(i).btstatus == 1) && i==2 ) {
                            btimage3.setColorFilter( getResources().getColor(R.color.quantum_googgreen) );
                            totalbluetoothcheck++;
                        }
                        if( (uuidMasterModels.get(i).btstatus == 1) && i==3 ) {
                            btimage4.setColorFilter( getResources().getColor(R.color.quantum_googgreen) );
                            totalbluetoothcheck++;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                // The database is closed even when reading the device list throws.
                if (database!=null)
                    database.closeDatabase();
            }

        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Applies a remote indoor test. The JSON in the config extra gives the floor-plan geometry,
	 * stored in the Indoormap preferences, and the JSON in the testconfig extra overwrites fields
	 * of mConfig. A missing key throws a JSONException, which stops everything after it and leaves
	 * mConfig partly updated, with only a printed stack trace.
	 */
	private void configIndoorTestRemotely(Bundle bundle) {

		if (remoteIndoorConfig) {
			if (bundle != null) {
				try {
					JSONObject object = new JSONObject(bundle.getString("config"));
					SharedPreferences mapmMetaData = getSharedPreferences("Indoormap", MODE_PRIVATE);
					SharedPreferences.Editor editor = mapmMetaData.edit();
					// Latitude and longitude are stored as strings that mapLoaded parses back;
					// height, width and bearing are parsed here and stored as floats.
					editor.putString("latitude", object.getString("LATITUDE"));
					editor.putString("longitude", object.getString("LONGITUDE"));
					editor.putFloat("height", Float.parseFloat(object.getString("cHeight")));
					editor.putFloat("width", Float.parseFloat(object.getString("cWidth")));
					editor.putFloat("bearing", Float.parseFloat(object.getString("cBearing")));
					editor.putString("floorid", object.getString("cFloorId"));
					editor.putString("placename", object.getString("Placename"));
					editor.apply();
					String imageurl = object.getString("cImage");

					object = new JSONObject(bundle.getString("testconfig"));
					mConfig.campaignName = object.getString("testname");
					mConfig.iterations = object.getInt("iteration");
					mConfig.delay = object.getInt("delay");
					// A JSON null read through getString gives the text "null", so this comparison
					// detects an absent ping block; the FTP, HTTP, call and SMS blocks below use
					// the same test.
					if(!object.getString("pinghost").equals("null")){
						mConfig.pingHost = object.getString("pinghost");
						mConfig.pingPacketSize = object.getInt("pingpacket");
					}
					if(!object.getString("ftpserver").equals("null")){
						mConfig.ftpConnections = object.getInt("ftpconnection");
						mConfig.ftpServer = object.getString("ftpserver");
						mConfig.ftpUser = object.getString("ftpuser");
						mConfig.ftpPassword = object.getString("ftppassword");
						mConfig.savePassword = object.getBoolean("savepassword");
						mConfig.ftpFilePath = object.getString("filepath");
						mConfig.ftpFileSize = object.getLong("filesize");
					}
					if(!object.getString("httpServer").equals("null")){
						mConfig.httpServer = object.getString("httpServer");

					}
					if(!object.getString("phoneNumber").equals("null")){
						mConfig.phoneNumber = object.getString("phoneNumber");
						mConfig.callDuration = object.getInt("callDuration");
					}
					if(!object.getString("smsPhoneNumber").equals("null")){
						mConfig.smsPhoneNumber = object.getString("smsPhoneNumber");
						mConfig.smsWaitDuration = object.getInt("smsWaitDuration");
					}
					// Set before DownloadTask starts, so that mapLoaded draws these markers when
					// the map is requested again after the download.
					remotemarkers = bundle.getString("marker");
					new DownloadTask(this).execute(imageurl);
					// mIndoorMap exists here because remoteIndoorConfig also opened the map branch
					// in onCreate.
					mIndoorMap.setVisibility(View.VISIBLE);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles the home button and both Start items; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// Unsaved edits ask for confirmation through dialog 7 (createCancelDialog); otherwise
			// the launcher is opened with the activities above it cleared.
			if (mModified) {
				showDialog(7);
			}

			else {
				startActivity(new Intent(this, Launcher_Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
			break;

		case R.id.starttest:
		case R.id.starttesticon:
			// skipMessage comes from the GPS alert's checkbox; while it is true, the GPS check is
			// skipped and the test starts without it.
			boolean isSkipped = getSharedPreferences("SkipPref", Context.MODE_PRIVATE)
					.getBoolean("skipMessage", false);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Re-read here because a test may have started or stopped since onCreate.
			Runningtestcheck = sharedPreferences.getBoolean("testRunningStatusnew", false);

			// Indoor mode: Start only shows the floor plan and hides the start items. The test
			// itself starts from a tap on the map, or on the first marker, in mapLoaded.
			if (mIndoorEnable) {

				isMultiIndoorEnable = sharedPrefs.getBoolean("IndoorSync", false);
				if(!mConfig.isSsvModeSelected) {
					SharedPreferences mapmMetaData = getSharedPreferences("Indoormap", MODE_PRIVATE);
					String currentmapmage = mapmMetaData.getString("indoormapimage", null);
					// No stored floor plan: a toast is shown and the campaign list is opened.
					if (currentmapmage != null) {
						if (validate()) {
							mIndoorMap.setVisibility(View.VISIBLE);
							menuOption.findItem(R.id.starttesticon).setVisible(false);
							menuOption.findItem(R.id.starttest).setVisible(false);

							showMessage(this, "Please select Starting point on Floor plan.");

						}
					} else {
						Toast.makeText(NewCampaignActivity.this, R.string.default_test_map, Toast.LENGTH_SHORT).show();
						startActivity(new Intent(this, CampaignListActivity.class));
					}
				}else{
					showMessage(this, "Please Disable Indoor Feature to use Ssv Mode.");

				}
			} else {
				// Order of checks: a test must be configured and the service not busy. SSV without
				// a stream test then goes through GPS to the cell-tower dialog, and everything
				// else goes through GPS, or the skip flag, to startTest.
				if (validate()) {
					if (Utils.isServiceRunning(this) && Runningtestcheck) {
						Toast.makeText(getApplicationContext(), R.string.service_busy, Toast.LENGTH_LONG).show();

					} else if((mConfig.isSsvModeSelected)&&(!mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST))){
						// SSV needs a non-stop test not to have been requested and GPS to be on;
						// the cell-tower dialog then starts the test from its Start button.
						if (!sharedPreferences.getBoolean("NonstoptestRequested", false)) {
							if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								buildAlertMessageNoGps();
							} else {
								if (mConfig.isSsvModeSelected) {
									cellTowerUpdate();
								} else {

									Toast.makeText(getApplicationContext(), R.string.service_busy, Toast.LENGTH_LONG).show();

								}

							}
						}else{
							showMessage(getApplicationContext(), "Please disable Non-stop test to use Ssv mode.");

						}
				    }else {
						// Any other start clears the SSV flag, so a stream test combined with SSV
						// runs as a normal test.
						mConfig.isSsvModeSelected=false;
						if (!isSkipped) {

							if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								// A running SSV session, marked by isSsvEnabled, blocks the start
								// and only shows a short toast.
								if(sharedPreferences.getBoolean("isSsvEnabled", false)){
									showMessage(getApplicationContext(), "SSV");

								}else {

									// Iperf is refused with indoor sync; a synced start asks the
									// user to confirm paired devices first.
									if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
										Toast.makeText(NewCampaignActivity.this, "Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
									} else {
										if (isMultiIndoorEnable) {
											showConnectionAlert();

										} else {
											startTest();
										}
									}
								}
							} else {
								buildAlertMessageNoGps();
							}
						} else {
							// skipMessage is set: the same choices as above, without checking GPS.
							if(sharedPreferences.getBoolean("isSsvEnabled", false)){
								showMessage(getApplicationContext(), "SSV");

							}else {

								if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
									Toast.makeText(NewCampaignActivity.this, "Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
								} else {
									if (isMultiIndoorEnable) {
										showConnectionAlert();
									} else {
										startTest();
									}
									}
								}

						}
					}

				}
			}
			break;

		
		default:
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * The sync server (getserverorclient returns 1) asks the user to confirm paired devices before
	 * startTest; any other role starts at once.
	 */
	private void showConnectionAlert() {
		sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
		if(sessionManagement.getserverorclient()==1) {

			// Not cancellable, so the user must pick Cancel or Start Test.
			final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lDialog.setContentView(R.layout.customised_dialog_view);
			lDialog.setCancelable(false);
			lDialog.findViewById(R.id.ok).setVisibility(View.VISIBLE);

			((TextView) lDialog.findViewById(R.id.dialog_title)).setText("");
			((TextView) lDialog.findViewById(R.id.dialog_message)).setText("Please check necessary devices are paired and connected! ");
			((Button) lDialog.findViewById(R.id.cancel)).setText("Cancel");
			((Button) lDialog.findViewById(R.id.ok)).setText("Start Test");

			((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					lDialog.dismiss();
				}
			});

			((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startTest();
					lDialog.dismiss();
				}
			});

			lDialog.show();
		}else{
			startTest();
		}
	}

	/**
	 * Opens the SSV cell-tower dialog. Update reads the position from LocationTracker and enables
	 * Get list only when both coordinates are non-zero. Get list asks the server for towers within
	 * range and fills cellList. Start, enabled only after at least one tower arrives, calls
	 * startTest.
	 */
	private void cellTowerUpdate() {



		// Clearing CellDetails makes getCellDetail start a new array for this lookup; cellList and
		// the coordinates are reset for the same reason.
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putString("CellDetails", "");
		edit.apply();
		cellList.clear();
		mLat=0.0;
		mLong=0.0;
		Context context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Cell Tower List with in 1Km");

		LayoutInflater inflater = getLayoutInflater();
		cellTowerLayout = inflater.inflate(R.layout.cell_tower_dialog_layout, null);
		builder.setView(cellTowerLayout)
				.setCancelable(false)
				.setNegativeButton("Cancel", (dialog1, which) -> Log.d("exception error", "cellTowerUpdate: cancelled"))
				.setPositiveButton("Start", (dialog1, which) -> startTest());

		// Shown before getButton is called, because an AlertDialog only creates its buttons when
		// it is shown; the Start button is then disabled until towers are found.
		alertDialogForCellTower = builder.create();
		alertDialogForCellTower.show();
		//inhibit to close dialog while taking cell update
		alertDialogForCellTower.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);


		TextView latLngTextView = cellTowerLayout.findViewById(R.id.latlng_value);
		ListView listView = cellTowerLayout.findViewById(R.id.listView);
		View header = getLayoutInflater().inflate(R.layout.cell_tower_list_header,listView,false);
		// The header is added before setAdapter, so it appears above the tower rows.
		listView.addHeaderView(header);
		// Backed by cellList itself, so the rows the task adds appear after notifyDataSetChanged.
		ArrayAdapter<String> cellAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, android.R.id.text1, cellList);
		listView.setAdapter(cellAdapter);
		Button btnUpdate = cellTowerLayout.findViewById(R.id.btn_update);
		Button btnGetCellList = cellTowerLayout.findViewById(R.id.btn_getlocation);
		btnGetCellList.setEnabled(false);

		// A new LocationTracker is made on each press; its latitude and longitude become mLat and
		// mLong only when both are non-zero.
		btnUpdate.setOnClickListener(v -> {

			LocationTracker locationService = new LocationTracker(getApplicationContext());
			// A value of 0.0 on either axis counts as no fix: the text shows 0.0/0.0 and Get list
			// stays disabled.
			if ((locationService.getLongitude()!=0.0)&&(locationService.getLatitude()!=0.0)) {
				latLngTextView.setText(String.format("%s/%s", locationService.getLatitude(), locationService.getLongitude()));
				mLat=locationService.getLatitude();
				mLong=locationService.getLongitude();
				btnGetCellList.setEnabled(true);
			}else{
				latLngTextView.setText("0.0/0.0");
				btnGetCellList.setEnabled(false);
			}

		});

		// Uses mLat and mLong from the last successful Update press and shows the dialog's
		// progress bar until the task answers.
		btnGetCellList.setOnClickListener(v -> {

				cellTowerLayout.findViewById(R.id.cell_progress_bar).setVisibility(View.VISIBLE);
				requestCellTowerList(mLat, mLong,cellAdapter);
		});

	}

	/**
	 * Builds the request body {celldataLat, celldataLng, UserEmail} and starts the tower task with
	 * the dialog's layout, list, adapter and dialog; a JSONException here is only printed.
	 */
	private void requestCellTowerList(double lat, double lng,ArrayAdapter<String> cellAdapter) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("celldataLat", lat);
			jsonObject.put("celldataLng", lng);
			jsonObject.put("UserEmail",sharedPrefs.getString("Email",null));
			Log.d("celltowers", "requestCellTowerList: " + jsonObject.toString());
			new getTowerDetailsFromServer(cellTowerLayout, this,  CellTowerForUrl, sharedPrefs,cellAdapter,cellList,alertDialogForCellTower)
					.execute(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves mConfig under the same key that onCreate restores it from.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putParcelable("uk.co.talridor.rantcell.freeapppro.common.CampaignConfig", mConfig);
	}

	/**
	 * Starts the network monitor, clears stale running flags when no test service runs, checks
	 * eligibility when online and logged in, and hides the APN rows when the monitor reports them
	 * unsupported.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mNetworkView.start();
		// With no service running, any stored running or SSV flag is stale and is reset.
		if (!Utils.isServiceRunning(this)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("testRunningStatusnew", false);
			editor.putBoolean("isSsvEnabled", false);
			editor.apply();
		}
		final boolean logged = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("IsDataConnected", false);

		// IsDataConnected serves as the login flag here. The check is posted to a main-thread
		// handler, and checkEligibility then starts its own background task.
		if (ConnectionDetector.getInstance(this).isOnline() && logged) {

			Handler handler = new Handler();
			handler.post(() -> checkEligibility(NewCampaignActivity.this));
		}
		mNetworkMonitor = NetworkMonitor.getInstance(this);

		String networkState = mNetworkMonitor.GetApnDetails();

		// A value of "notSupported" from GetApnDetails hides both APN views.
		if (networkState != null && networkState.equals("notSupported")) {

			findViewById(R.id.apn_name_type_text).setVisibility(View.GONE);
			findViewById(R.id.apnname_value).setVisibility(View.GONE);

		}
		// Logs the device's total memory in bytes, despite the variable name.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		Long availableMegs = mi.totalMem;
		Log.e("MEMO", "" + availableMegs);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mNetworkView.stop();
	}

	/**
	 * Ids 0 to 6 build a row's config dialog from its layout, with a custom title, OK bound to
	 * OkClickListener and the field watchers from setListeners. Ids 7 to 10 return the cancel
	 * dialog, the contact pickers or the number picker, and other ids go to the superclass. Both
	 * IperfAllowed branches map the ids the same way.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		int layout = 0;
		boolean isIperfAllowed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
				("IperfAllowed", false);


		// The IperfAllowed preference picks between two switches with identical cases, so it does
		// not change the result.
		if(!isIperfAllowed) {
			switch (id) {
				case 0:
					layout = R.layout.config_campaign_name;
					break;
				case 1:
					layout = R.layout.config_iterations;
					break;
				case 2:
					layout = R.layout.config_delay;
					break;
				case 3:
					layout = R.layout.config_ping_test;
					break;
				case 4:

					layout = R.layout.config_httpspeed_test;
					break;

				case 5:
					layout = R.layout.config_stream_test;
					break;
				case 6:
					layout = R.layout.config_webtest;
					break;
				case 7:
					return createCancelDialog();
				case 8:
					return createContactsDialog();
				case 9:
					// Lists the numbers of the chosen contact from mPhonesCursor, which
					// ContactsItemClickListener fills before it shows this dialog.
					return new AlertDialog.Builder(this)
							.setTitle(R.string.choose_number)
							.setCursor(mPhonesCursor, mPhoneClickListener,
									ContactsContract.CommonDataKinds.Phone.NUMBER).create();
				case 10:

					return createContactsDialogSms();

				default:
					return super.onCreateDialog(id);
			}
		}else{
			switch (id) {
				case 0:
					layout = R.layout.config_campaign_name;
					break;
				case 1:
					layout = R.layout.config_iterations;
					break;
				case 2:
					layout = R.layout.config_delay;
					break;
				case 3:
					layout = R.layout.config_ping_test;
					break;
				case 4:

					layout = R.layout.config_httpspeed_test;
					break;

				case 5:
					layout = R.layout.config_stream_test;
					break;
				case 6:
					layout = R.layout.config_webtest;
					break;
				case 7:
					return createCancelDialog();
				case 8:
					return createContactsDialog();
				case 9:
					return new AlertDialog.Builder(this)
							.setTitle(R.string.choose_number)
							.setCursor(mPhonesCursor, mPhoneClickListener,
									ContactsContract.CommonDataKinds.Phone.NUMBER).create();
				case 10:

					return createContactsDialogSms();

				default:
					return super.onCreateDialog(id);
			}
		}
		// Only ids 0 to 6 reach this point; every other id has already returned above.
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(layout, null);

		// set title with color!
		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		// Indexes mTitles by the dialog id, which is also the row position.
		title.setText(mTitles[id]);

		AlertDialog ad = new AlertDialog.Builder(this,R.style.CustomDialogTheme).setCustomTitle(title).setView(view)
				.setPositiveButton(android.R.string.ok, new OkClickListener(view, id))
				.setNegativeButton(android.R.string.cancel, null).create();

		// Fields are filled before the listeners are attached, so setting their text does not
		// trigger the watchers.
		populateFields(id, view);
		setListeners(id, view, ad);


		//Http Server check

		if (id == 4) {


			// The HTTP dialog opens with the upload fields shown and with the file-size spinner
			// and the custom server field hidden.
			httpenableUploadFields(view);

			View layout_choose = view.findViewById(R.id.filesize_label);
			layout_choose.setVisibility(View.GONE);
			view.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
			View view2 = view.findViewById(R.id.httphost_label);
			view2.setVisibility(View.GONE);
			view2 = view.findViewById(R.id.httpserver_edit);
			view2.setVisibility(View.GONE);
		}
		// The stream dialog opens in list mode: the URL spinner is shown and the manual URL field
		// hidden.
		if (id == 5) {


			View view2 = view.findViewById(R.id.streamUrl_label);
			view2.setVisibility(View.VISIBLE);
			view2 = view.findViewById(R.id.streamUrl_spinner);
			view2.setVisibility(View.VISIBLE);
			view2 = view.findViewById(R.id.streamUrlM_label);
			view2.setVisibility(View.GONE);
			view2 = view.findViewById(R.id.streamUrl_edit);
			view2.setVisibility(View.GONE);
		}
		// The web-test URL field starts hidden, the state that matches the default-URL checkbox.
		if (id == 6) {
			View view2 = view.findViewById(R.id.http_web_url);
			view2.setVisibility(View.GONE);
		}
		return ad;
	}

	/**
	 * Dialogs from showDialog are cached by id, so onCreateDialog runs once per id and later opens
	 * reuse the same dialog without refilling its fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * A tap on a checked test row removes that test instead of opening its dialog. Any other tap
	 * opens the row's dialog, except the stream and web rows in SSV mode.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (hasCheckBox(position)) {
			// The checkbox of the tapped row view mirrors mConfig through
			// ConfigAdapter.getChecked.
			CheckBox checkBox = v.findViewById(android.R.id.checkbox);
			if (checkBox.isChecked()) {
				mConfigAdapter.uncheckItem(position);
				mConfigAdapter.notifyDataSetChanged();
				return;
			}
		}
		// Stream and web test dialogs are not available in SSV mode
		if (((position==5)||(position==6)) &&  (mConfig.isSsvModeSelected) )
		{
		
			showMessage(getApplicationContext(), "Ssv feature will not support Stream test and Web Test!");
			
			
		}	else {
			showDialog(position);
		}
	}

	private void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the menu so that the Start items can be hidden later in indoor mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuOption = menu;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.new_campaign, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Pops a fragment first. Otherwise unsaved edits ask for confirmation through dialog 7, and
	 * without edits the launcher is opened and this screen finishes.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();


		} else if (mModified) {
			showDialog(7);

		} else {
			startActivity(new Intent(this, Launcher_Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();

			super.onBackPressed();
		}

	}

	/**
	 * Offers the location settings and stores the don't-show-again choice on either button. Cancel
	 * also starts the test without GPS. Once skipMessage is true, the dialog is not shown at all.
	 */
	private void buildAlertMessageNoGps() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.view_chk, null);
		dontShowAgain = promptView.findViewById(R.id.skip);
		builder.setView(promptView);
		builder.setTitle(getString(R.string.gps_alert));
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.enable_gps_logging));
		// OK stores the checkbox state and opens the location settings; the test is not started
		// from this button.
		builder.setPositiveButton(getString(R.string.Ok), (dialog, which) -> {
			boolean checkBoxResult = dontShowAgain.isChecked();

			SharedPreferences skipMessage = getSharedPreferences("SkipPref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = skipMessage.edit();
			editor.putBoolean("skipMessage", checkBoxResult);
			editor.apply();

			startActivity(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		});
		// Cancel stores the checkbox state, starts the test and broadcasts the non-stop test list
		// start.
		builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
			boolean checkBoxResult = dontShowAgain.isChecked();
			SharedPreferences skipMessage = getSharedPreferences("SkipPref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = skipMessage.edit();
			editor.putBoolean("skipMessage", checkBoxResult);
			editor.apply();
			startTest();
			sendBroadcast(new Intent("Start nonstop test list"));
			dialog.cancel();
		});



		// Read after the dialog is built; with skipMessage already true, nothing is shown and
		// neither handler runs.
		boolean isSkipped = getSharedPreferences("SkipPref",
				Context.MODE_PRIVATE).getBoolean("skipMessage", false);
		if (!isSkipped) {
			builder.show();
		}
	}

	/**
	 * A long press of the menu key is reported as handled, whatever the superclass returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			result = true;
		}
		return result;
	}

	/**
	 * Queries contacts that have a phone number and a non-empty name, sorted by localized name,
	 * and lists their names. It returns null when the query gives no cursor.
	 */
	private Dialog createContactsDialog() {
		final String cols[] = {ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME};
		mContactsCursor = managedQuery(
				ContactsContract.Contacts.CONTENT_URI,
				cols,
				"((" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))",
				null,
				ContactsContract.Contacts.DISPLAY_NAME
						+ " COLLATE LOCALIZED ASC");
		if (mContactsCursor == null) {
			return null;
		}

		return new AlertDialog.Builder(this)
				.setTitle(R.string.choose_contact)
				.setCursor(mContactsCursor, mContactsClickListener,
						ContactsContract.Contacts.DISPLAY_NAME).create();
	}

	/**
	 * Same query and same click listener as createContactsDialog; it serves as dialog id 10.
	 */
	private Dialog createContactsDialogSms() {
		final String cols[] = {ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME};
		mContactsCursor = managedQuery(
				ContactsContract.Contacts.CONTENT_URI,
				cols,
				"((" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))",
				null,
				ContactsContract.Contacts.DISPLAY_NAME
						+ " COLLATE LOCALIZED ASC");
		if (mContactsCursor == null) {
			return null;
		}

		return new AlertDialog.Builder(this)
				.setTitle(R.string.choose_contact)
				.setCursor(mContactsCursor, mContactsClickListener,
						ContactsContract.Contacts.DISPLAY_NAME).create();
	}

	/**
	 * Yes opens the campaign list and finishes, dropping the edits; No only closes the dialog.
	 */
	private Dialog createCancelDialog() {
		return new AlertDialog.Builder(this)
				.setMessage(R.string.confirm_cancel)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(android.R.string.dialog_alert_title)
				.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
					startActivity(new Intent(NewCampaignActivity.this,
							CampaignListActivity.class));
					finish();
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}

    /**
     * Byte multipliers in binary units: KB = 1024 and MB = 1024 * 1024 = 1048576.
     * Binary multipliers: KB is 2^10 bytes and MB is 2^20 bytes.
     */
    private enum Unit {
        KB(1024),
        MB(1024 * 1024);

        private final long mValue;

        Unit(long value) {
            mValue = value;
        }

        public long value() {
            return mValue;
        }
    }

    // Shows the resolution fields for non-YouTube stream URLs and re-checks the OK button
    private class StreamText implements TextWatcher{

        private final AlertDialog mDialog;
        private final View mView;

        public StreamText(AlertDialog mDialog, View view) {
            this.mDialog = mDialog;
            mView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Example: a URL containing watch?v= matches the YouTube pattern, so the resolution
            // fields stay hidden; any other text shows them.
            String url = s.toString();

            boolean isNonYoutube = IsNonYouTube(url);
            android.util.Log.d("streamtest", "afterTextChanged: "+isNonYoutube);

            StreamResFields(mView, isNonYoutube);

            changeOkButtonEnabled(mDialog);

        }
    }

    // Enables the OK button only for an upload size between 1 and 9999
    private class SpeedTestWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public SpeedTestWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: 0 or 10000 disables OK, while 250 leaves the decision to
            // changeOkButtonEnabled, which also needs every other visible field filled.
            String text = s.toString();
            if (!text.equals("")) {
                int size = Integer.parseInt(text);
                if (size > 0 && size < 10000) {
                    changeOkButtonEnabled(mDialog);
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            } else {
                changeOkButtonDisabled(mDialog);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    // Enables the OK button only for a ping packet size between 32 and 65500
    private class PingTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public PingTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: 31 disables OK, while 64 enables it only if no other visible field is
            // empty.
            String text = s.toString();
            if (!text.equals("")) {
                int packetSize = Integer.parseInt(text);
                if (packetSize >= 32 && packetSize <= 65500) {
                    changeOkButtonEnabled(mDialog);
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            } else {
                changeOkButtonDisabled(mDialog);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    // Re-checks the OK button whenever a field changes
    private class MyTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public MyTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only checks that the fields are filled; range watchers added after this one on the
            // same field decide last.
            changeOkButtonEnabled(mDialog);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

  // Enables the OK button only for a positive delay
  private class DelayTextWatcher implements TextWatcher
  {
    private final AlertDialog mDialog;

    public DelayTextWatcher(AlertDialog dialog)
    {
      mDialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      final String strDelay = s.toString();
      // if the new value is empty, disable the OK button
      if (!strDelay.equals(""))
      {
        // Example: 0 disables OK, while 5 enables it if every visible field is filled.
        int delay = Integer.parseInt(strDelay);

        if (delay <= 0)
        {
          changeOkButtonDisabled(mDialog);
        }
        else
        {
          changeOkButtonEnabled(mDialog);
        }
      }
      else
      {
        changeOkButtonDisabled(mDialog);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

    /**
     * A campaign needs at least one test, as Campaign.validate(CampaignConfig) requires; without
     * one this says so and the start is refused. The dialogs' watchers have checked each value.
     */
    private boolean validate() {
        // One configured test type of any kind is enough; the loop returns at the first one it
        // finds.
        for (CampaignConfig.TestType type : CampaignConfig.TestType.values()) {
            if (mConfig.hasTest(type)) {
                return true;
            }
        }
        Toast.makeText(this, R.string.no_test_configured, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Starts mConfig in CallTestService and opens the live results. An iperf campaign goes through
     * CheckIperfPort first, which does the same once the server port answers.
     */
    private void startTest() {
        // A ticked non-stop box makes this the first campaign of a non-stop run, as a synced start does
        boolean nonStop = nonstoptest.getBoolean("NonstoptestRequested", false);
        // A pending request becomes a running non-stop run: the campaign name is stored for the
        // following runs and the request flag is cleared, so the next Start does not begin another
        // run.
        if (nonStop) {
            nonstoptest.edit().putString("CampaignName", mConfig.campaignName).putBoolean("Nonstoptest", true)
                    .putBoolean("NonstoptestRequested", false).apply();
        }
        // Iperf campaigns return here; CheckIperfPort starts the service only when the server port
        // answers, trying up to 4 ports.
        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
            new CheckIperfPort(mConfig, 4, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        // A synced indoor run hands the campaign and its start point to the connected clients.
        if (isMultiIndoorEnable && mLatLong != null)
            sendtoBluetooth1(mConfig, mLatLong, nonStop);
        // Starts the test service with mConfig as a parcel extra, then opens the live results,
        // broadcasts the start of the non-stop list and finishes with RESULT_OK for any caller.
        startService(new Intent(this, CallTestService.class).setAction(CallTestService.ACTION_START_TEST)
                .putExtra(CallTestService.EXTRA_CONFIG, mConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK));
        startActivity(new Intent(this, OngoingResultsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK));
        sendBroadcast(new Intent("Start nonstop test list"));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Fills a new config dialog from mConfig: the fields that OkClickListener reads back for the
     * same row, so that OK on an untouched dialog keeps the values.
     */
    private void populateFields(int id, View view) {
        // Each case writes exactly the views that OkClickListener reads back for the same id.
        switch (id) {
            case 0:
                Utils.setTextViewText(view, R.id.campaign_name_edit, mConfig.campaignName);
                break;
            case 1:
                Utils.setTextViewText(view, R.id.iterations_edit, String.valueOf(mConfig.iterations));
                break;
            case 2:
                Utils.setTextViewText(view, R.id.delay_edit, String.valueOf(mConfig.delay));
                break;
            case 3:
                Utils.setTextViewText(view, R.id.host_edit, mConfig.pingHost);
                Utils.setTextViewText(view, R.id.packet_size, String.valueOf(mConfig.pingPacketSize));
                break;
            case 4:
                // Whole megabytes are shown in MB and other sizes in KB; the button holds the unit.
                Unit unit = mConfig.httpUploadFileSize % Unit.MB.value() == 0 ? Unit.MB : Unit.KB;
                ((CheckBox) view.findViewById(R.id.http_server_timeout)).setChecked(mConfig.httpStopTime > 0);
                Utils.setTextViewText(view, R.id.http_stop_time_sec, String.valueOf(mConfig.httpStopTime));
                Utils.setTextViewText(view, R.id.httpserver_edit, mConfig.httpServer);
                ((CheckBox) view.findViewById(R.id.upload_checkbox)).setChecked(mConfig.httpUploadFileSize > 0);
                // Example: 2097152 bytes is exactly 2 MB, so the field shows 2 with MB. 1536000
                // bytes is not a whole MB, so it shows 1500 with KB. A size of 0 shows 0 with MB.
                Utils.setTextViewText(view, R.id.upload_size_btn, unit.name());
                Utils.setTextViewText(view, R.id.upload_size_edit, String.valueOf(mConfig.httpUploadFileSize / unit.value()));
                // The connections spinner is set to the connection count minus one, and
                // OkClickListener adds the one back.
                Utils.setTextViewText(view, R.id.httpuploadserver_edit, mConfig.httpUploadServer);
                ((Spinner) view.findViewById(R.id.connections_spinner)).setSelection(mConfig.httpConnections - 1);
                break;
            case 5:
                Utils.setTextViewText(view, R.id.streamUrl_edit, mConfig.streamUrl);
                break;
            case 6:
                Utils.setTextViewText(view, R.id.http_web_url, mConfig.webtestURL);
                break;
        }
    }

    /**
     * Attaches the field watchers of a config dialog by its id, then wires the checkbox of the
     * web-test dialog (id 6) and the checkboxes and unit button of the HTTP dialog (id 4).
     */
    private void setListeners(int dialogCampaignType,
                              View view, AlertDialog dialog) {


        EditText filesize2=view.findViewById(R.id.upload_size_edit);
        EditText timerEdit=view.findViewById(R.id.ftp_stop_time_sec);


        AppCompatEditText http_web_edit=view.findViewById(R.id.http_web_url);
        EditText timerEditHTTP=view.findViewById(R.id.http_stop_time_sec);
        EditText filesizeHTTP=view.findViewById(R.id.upload_size_edit);

        EditText httpUploadServer = view.findViewById(R.id.httpuploadserver_edit);

        RadioGroup iperfRadioVal = view.findViewById(R.id.iperf_radio);
        AppCompatEditText iperfUdpBandwidth = view.findViewById(R.id.iperf_udp_bandwidth);

        AppCompatEditText iperfDurationVal = view.findViewById(R.id.iperf_duration_value);
        AppCompatEditText iperfHostVal = view.findViewById(R.id.iperf_host_value);
        AppCompatEditText iperfPortVal = view.findViewById(R.id.iperfport);

        TextInputLayout iperfPortLayout = view.findViewById(R.id.iperftextInputLayout);
        ConstraintLayout iperfPortSel = view.findViewById(R.id.iperf_port);

        switch (dialogCampaignType){
            case 1: // traceroute test
                // re-check the OK button whenever a field changes
                MyTextWatcher tracertTextWatcher = new MyTextWatcher(dialog);
                // Row 1 is the iterations dialog; every visible EditText gets the fill check.
                ArrayList<EditText> editTexts = getEditTexts(view);
                for (EditText editText : editTexts) {
                    editText.addTextChangedListener(tracertTextWatcher);
                }
                // Ticking the continuous box sets iterations to 20 and unticking sets 1;
                // OkClickListener later caps a non-stop request at 10.
                CheckBox continuousTest=view.findViewById(R.id.continuoustest_checkbox);
                continuousTest.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(isChecked){
                        Utils.setTextViewText(view, R.id.iterations_edit, "20");
                    } else {
                        Utils.setTextViewText(view, R.id.iterations_edit, "1");
                    }
                });

                break;

            case 2: // DNS test
                MyTextWatcher dnsTextWatcher = new MyTextWatcher(dialog);
                for (EditText editText : getEditTexts(view)) {
                    editText.addTextChangedListener(dnsTextWatcher);
                }

                // Row 2 is the delay dialog. The delay watcher is added after the fill check, so
                // its verdict on a non-positive delay is the last one for that field.
                DelayTextWatcher delayTextWatcher = new DelayTextWatcher(dialog);
                EditText delayTextView = view.findViewById(R.id.delay_edit);
                delayTextView.addTextChangedListener(delayTextWatcher);

                break;

            case 3: // ping test
                MyTextWatcher pingTextWatcher = new MyTextWatcher(dialog);
                for (EditText editText : getEditTexts(view)) {
                    editText.addTextChangedListener(pingTextWatcher);
                }

                // The packet-size range check is added after the fill check, so it has the final
                // say on that field.
                PingTextWatcher pingTextSizeWatcher = new PingTextWatcher(dialog);
                EditText packetSize = view.findViewById(R.id.packet_size);
                packetSize.addTextChangedListener(pingTextSizeWatcher);

                // The host watcher re-checks the packet size too, so editing the host cannot
                // enable OK while the size is out of range.
                PingTextNumberWatcher pingTextNumberWatcher = new PingTextNumberWatcher(dialog, packetSize);
                EditText hostNumber = view.findViewById(R.id.host_edit);
                hostNumber.addTextChangedListener(pingTextNumberWatcher);

                break;

            case 4: // HTTP speed test
                MyTextWatcher httpTextWatcher = new MyTextWatcher(dialog);
                for (EditText editText : getEditTexts(view)) {
                    editText.addTextChangedListener(httpTextWatcher);

                }

                // The upload size gets a 1 to 9999 range check after the fill check; both server
                // fields re-check the same size through HttpSpeedTestWatcher.
                filesize2.addTextChangedListener(new SpeedTestWatcher(dialog));

                HttpSpeedTestWatcher httpSpeedTestWatcher = new HttpSpeedTestWatcher(dialog, filesize2);
                EditText httpServerEdit = view.findViewById(R.id.httpserver_edit);

                httpServerEdit.addTextChangedListener(httpSpeedTestWatcher);
                EditText httpUploadServerEdit = view.findViewById(R.id.httpuploadserver_edit);

                httpUploadServerEdit.addTextChangedListener(new HttpSpeedTestWatcher(dialog, filesize2));
                HttpTestTimerWatcher httpTestTimerWatcher = new HttpTestTimerWatcher(dialog);
                // The HTTP timer field gets its own range check.
                timerEditHTTP.addTextChangedListener(httpTestTimerWatcher);
                break;

            case 6: // HTTP web test
                // The web URL field's watcher comes from the httpwebtest package and receives only
                // the dialog.
                http_web_edit.addTextChangedListener(new HttpWebText(dialog));
                break;

            case 5: // streaming test
                // Every EditText in the stream dialog updates the resolution fields and the OK
                // state.
                StreamText streamText = new StreamText(dialog, view);
                for (EditText editText : getEditTexts(view)) {
                    editText.addTextChangedListener(streamText);
                }
                CheckBox streamCheckBox = view.findViewById(R.id.streamUrl_checkbox);
                // Ticking manual URL clears the field and disables OK until a URL is typed.
                // Unticking returns to list mode, hides the resolution fields and re-checks OK.
                streamCheckBox.setOnCheckedChangeListener((buttonView, isChecked)->{
                    if(isChecked){
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        disableStreamUrlFields(view);
                        Utils.setTextViewText(view, R.id.streamUrl_edit, null);

                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        enableStreamUrlFields(view);
                        StreamResFields(view,  false);
                        changeOkButtonEnabled(dialog);

                    }
                });
                RadioGroup radioGroup=view.findViewById(R.id.streamRadioGroup);
                // The YouTube radio shows the first URL spinner and the other radio the second;
                // only one is visible at a time.
                radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    if (checkedId == R.id.radio_youtube) {
                        Spinner youtube=view.findViewById(R.id.streamUrl_spinner);
                        youtube.setVisibility(Spinner.VISIBLE);
                        Spinner non_youtube=view.findViewById(R.id.streamUrl_spinner2);
                        non_youtube.setVisibility(Spinner.GONE);
                    } else {
                        Spinner youtube=view.findViewById(R.id.streamUrl_spinner);
                        youtube.setVisibility(Spinner.GONE);
                        Spinner non_youtube=view.findViewById(R.id.streamUrl_spinner2);
                        non_youtube.setVisibility(Spinner.VISIBLE);
                    }
                });
                break;

            default:
                break;
        }

        // The nested checks leave only id 6 for the web checkbox; id 4 takes the else branch
        // below.
        if(dialogCampaignType!=4){
            if(dialogCampaignType!=5){
                if(dialogCampaignType==6){
                    MaterialCheckBox customChechBox = view.findViewById(R.id.http_web_check_box);
                    customChechBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Default URL ticked: the field is hidden and OK re-checked. Unticked
                            // with an empty field: OK is disabled.
                            if (isChecked){
                                http_web_edit.setVisibility(View.GONE);
                                changeOkButtonEnabled(dialog);
                            }else {
                                http_web_edit.setVisibility(View.VISIBLE);
                                if (http_web_edit.getText().toString().isEmpty()) {
                                    changeOkButtonDisabled(dialog);
                                }

                            }

                        }
                    });
                }
            }

        }
        else{
            // Checkboxes of the HTTP dialog: custom URL, custom upload URL, upload and timer.
            CheckBox checkboxHTTP = view.findViewById(R.id.url_checkbox);
            CheckBox checkboxHTTPUpload=view.findViewById(R.id.uploadURL_checkbox);
            CheckBox uploadCheckbox=view.findViewById(R.id.upload_checkbox);
            CheckBox timeoutCheckbox=view.findViewById(R.id.http_server_timeout);
            // The HTTP dialog starts with the timer layout shown, which hides the connection,
            // file-size and upload rows.
            enableTimerField(view,true);

            Log.d("HTTP_TEST", "http_server_timeout checked: " + timeoutCheckbox.isChecked());

            // Unticking the custom upload URL resets the field to the nearest server's upload
            // endpoint on port 5551, with SingaporeServer as the fallback host.
            checkboxHTTPUpload.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked){
                    LinearLayout tem=view.findViewById(R.id.httpuploadurl);
                    tem.setVisibility(LinearLayout.VISIBLE);
                }else{
                    LinearLayout tem=view.findViewById(R.id.httpuploadurl);
                    tem.setVisibility(LinearLayout.GONE);
                    SharedPreferences myPreferences1 = PreferenceManager.getDefaultSharedPreferences(this);
                    String Server = myPreferences1.getString("NearestServer", SingaporeServer);
                    String uploadServer = "http://"+Server+":5551/upload";
                    Utils.setTextViewText(view, R.id.httpuploadserver_edit, uploadServer);
                }
            });

            // The URL checkbox logic lives in onHttpUrlCheckedChanged.
            checkboxHTTP.setOnCheckedChangeListener(new CampaignCheckedChangeListener(this, view, timeoutCheckbox, timerEditHTTP, dialog, uploadCheckbox, filesize2));

            // Ticking upload disables OK first and only the checks below re-enable it. A ticked
            // timer must be 10 to 300 seconds; with no timer, a size of 0 keeps OK off and any
            // other size turns it on. Example: size 5 with a ticked timer of 20 gives OK on, and
            // an empty size leaves it off.
            uploadCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    httpenableUploadFields(view);
                    String uploadsize = filesize2.getText().toString();
                    if (uploadsize.length() > 0) {
                        if(Integer.parseInt(uploadsize) == 0){
                            //When upload size is 0.
                            //Check timeout checkbox state
                            if(timeoutCheckbox.isChecked()){
                                String timeout = timerEditHTTP.getText().toString();
                                if (timeout.length() > 0) {
                                    int durationSecs = Integer.parseInt(timeout);
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                            setEnabled(durationSecs > 9 && durationSecs < 301);
                                }
                            }else{
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        }else{
                            //When upload size is not 0.
                            //Check timeout checkbox state
                            if(timeoutCheckbox.isChecked()){
                                String timeout = timerEditHTTP.getText().toString();
                                if (timeout.length() > 0) {
                                    int durationSecs = Integer.parseInt(timeout);
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                            setEnabled(durationSecs > 9 && durationSecs < 301);
                                }
                            }else{
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }

                        }
                    }
                } else {
                    // Unticking upload turns OK on and hides the upload views, but a ticked timer
                    // outside 10 to 300 seconds turns it off again.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    httpdisableUploadFields(view);
                    if(timeoutCheckbox.isChecked()){
                        String timeout = timerEditHTTP.getText().toString();
                        if (timeout.length() > 0) {
                            int durationSecs = Integer.parseInt(timeout);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                    setEnabled(durationSecs > 9 && durationSecs < 301);
                        }
                    }
                }
            });

            // Ticking the timer disables OK until a value of 10 to 300 seconds is present; an
            // empty field falls back to the fill check. Unticking hides the timer, and with upload
            // ticked a size of 0 keeps OK off.
            timeoutCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked){
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    String timeout = timerEditHTTP.getText().toString();
                    enableTimerField(view, true);
                    if (timeout.length() > 0) {
                        int durationSecs = Integer.parseInt(timeout);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                setEnabled(durationSecs > 9 && durationSecs < 301);
                    } else {
                        changeOkButtonEnabled(dialog);
                    }
                } else {
                    //When Timeout checkbox is "unchecked"
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    enableHttpTimerField(view, false);
                    // Check the state of upload checkbox with HTTP_test
                    if(uploadCheckbox.isChecked()){
                        String uploadSz = filesize2.getText().toString();
                        if (uploadSz.length() > 0) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                    setEnabled(Integer.parseInt(uploadSz) != 0);
                        }
                    } else {
                        changeOkButtonEnabled(dialog);
                    }

                }
            });

            // Set unit button handler
            final Button btnUploadSize =view.findViewById(R.id.upload_size_btn);
            // Toggles the unit text between KB and MB. OkClickListener reads it back with
            // Unit.valueOf, so the text must stay exactly one of the enum names.
            btnUploadSize.setOnClickListener(button -> {
                Button b = (Button)button;
                CharSequence buttontext = b.getText();
                b.setText((buttontext.equals(Unit.KB.name())) ? Unit.MB.name() : Unit.KB.name());
            });

        }

    }

    /**
     * The URL checkbox handler of the HTTP speed test dialog, set in setListeners through
     * CampaignCheckedChangeListener and setListenersLambda.
     */
    private void onHttpUrlCheckedChanged(View view, CheckBox timeoutCheckbox, EditText timerEditHTTP, AlertDialog dialog,
                                         CheckBox uploadCheckbox, EditText filesize2, CompoundButton buttonView, boolean isChecked) {
        // Custom URL ticked: the server field replaces the file-size spinner, and OK then follows
        // the timer range (10 to 300) if the timer is ticked, else a non-zero upload size if
        // upload is ticked, else the fill check. Unticked, the spinner returns and the upload size
        // is checked before the timer.
        if (isChecked) {
            disableUrlFields(view);
            if(timeoutCheckbox.isChecked()){
                String timeout = timerEditHTTP.getText().toString();
                if (timeout.length() > 0) {
                    int durationSecs = Integer.parseInt(timeout);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                            setEnabled(durationSecs > 9 && durationSecs < 301);
                }
            } else if(uploadCheckbox.isChecked()){
                String uploadSz = filesize2.getText().toString();
                if (uploadSz.length() > 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                            setEnabled(Integer.parseInt(uploadSz) != 0);
                }
            } else {
                changeOkButtonEnabled(dialog);
            }
        } else {
            enableUrlFields(view);
            if(uploadCheckbox.isChecked()){
                String uploadSz = filesize2.getText().toString();
                if (uploadSz.length() > 0) {
                    // Example: with the URL unticked and upload ticked, a size of 0 turns OK off
                    // even when the timer holds a valid value.
                    if(Integer.parseInt(uploadSz) == 0){
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }else{
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        if(timeoutCheckbox.isChecked()){
                            String timeout = timerEditHTTP.getText().toString();
                            if (timeout.length() > 0) {
                                int durationSecs = Integer.parseInt(timeout);
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                        setEnabled(durationSecs > 9 && durationSecs < 301);
                            }
                        }else{
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                }
            } else if(timeoutCheckbox.isChecked()){
                String timeout = timerEditHTTP.getText().toString();
                if (timeout.length() > 0) {
                    int durationSecs = Integer.parseInt(timeout);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                            setEnabled(durationSecs > 9 && durationSecs < 301);
                }
            } else {
                changeOkButtonEnabled(dialog);
            }
        }
    }

    /*http test 4*/
    protected void enableUrlFields(View view) {
        // List mode of the HTTP dialog: the file-size chooser is shown and the custom server label
        // and field are hidden.
        View label = view.findViewById(R.id.filesize_label);
        label.setVisibility(View.VISIBLE);

        View filesize = view.findViewById(R.id.filesize_spinner);
        filesize.setVisibility(View.VISIBLE);

        label = view.findViewById(R.id.httphost_label);
        label.setVisibility(View.GONE);

        EditText http_test_url = (EditText)view.findViewById(R.id.httpserver_edit);
        http_test_url.setVisibility(EditText.GONE);
    }

    /*http test 4*/
    protected void disableUrlFields(View view) {
        // Custom-URL mode: the file-size chooser is hidden and the server label and field are
        // shown.
        View label = view.findViewById(R.id.filesize_label);
        label.setVisibility(View.GONE);

        View filesize = view.findViewById(R.id.filesize_spinner);
        filesize.setVisibility(View.GONE);

        label = view.findViewById(R.id.httphost_label);
        label.setVisibility(View.VISIBLE);

        EditText http_test_url = (EditText)view.findViewById(R.id.httpserver_edit);
        http_test_url.setVisibility(EditText.VISIBLE);
        CheckBox checkBox1=view.findViewById(R.id.server_timeout);

    }

    protected void enableStreamUrlFields(View view) {

        // Back to list mode in the stream dialog; SpinnerControl then shows the spinner that
        // matches the checked radio button.
        RadioGroup radioGroup=view.findViewById(R.id.streamRadioGroup);
        radioGroup.setVisibility(RadioGroup.VISIBLE);

        View label = view.findViewById(R.id.streamUrl_label);
        label.setVisibility(View.VISIBLE);

        label = view.findViewById(R.id.streamUrlM_label);
        label.setVisibility(View.GONE);

        View http_test_url = view.findViewById(R.id.streamUrl_edit);
        http_test_url.setVisibility(View.GONE);
        SpinnerControl(view);

    }
    protected void SpinnerControl(View view) {
        RadioGroup radioGroup=view.findViewById(R.id.streamRadioGroup);
        // Shows only one spinner; the other keeps whatever visibility it had.
        if (radioGroup.getCheckedRadioButtonId() == R.id.radio_non_youtube){
            Spinner non_youtube=view.findViewById(R.id.streamUrl_spinner2);
            non_youtube.setVisibility(Spinner.VISIBLE);
        }else {
            Spinner youtube=view.findViewById(R.id.streamUrl_spinner);
            youtube.setVisibility(Spinner.VISIBLE);
        }
    }
    /**
     * StreamResFields method helps to make the resolution setting text and spinner disable/enable
     * dynamically based on the user selection in the stream URL values.
     * @param view
     * @param a A boolean value based on this action will take place
     */
    protected void StreamResFields(View view, boolean a) {
        if (a==true){
            view.findViewById(R.id.stream_url_resolution).setVisibility(View.VISIBLE);
            view.findViewById(R.id.stream_resolution).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.stream_url_resolution).setVisibility(View.GONE);
            view.findViewById(R.id.stream_resolution).setVisibility(View.GONE);
        }

    }
    /**
     * disableStreamUrlFields method helps to disable the URL list spinner and Radio button if user
     * decides to insert the url manually
     * @param view
     */
    protected void disableStreamUrlFields(View view){
        View label = view.findViewById(R.id.streamUrl_label);
        label.setVisibility(View.GONE);
        Spinner youtube = view.findViewById(R.id.streamUrl_spinner);
        youtube.setVisibility(Spinner.GONE);
        Spinner non_youtube = view.findViewById(R.id.streamUrl_spinner2);
        non_youtube.setVisibility(Spinner.GONE);
        label = view.findViewById(R.id.streamUrlM_label);
        label.setVisibility(View.VISIBLE);
        View http_test_url = view.findViewById(R.id.streamUrl_edit);
        http_test_url.setVisibility(View.VISIBLE);
        RadioGroup radioGroup=view.findViewById(R.id.streamRadioGroup);
        radioGroup.setVisibility(RadioGroup.GONE);

    }

    /*http test 4*/
    private void enableUploadFields(View view) {
        // Shows the upload size row without touching the custom upload URL views.
        View upload = view.findViewById(R.id.upload_size_label);
        upload.setVisibility(View.VISIBLE);

        Button btnUploadSize = view.findViewById(R.id.upload_size_btn);
        btnUploadSize.setVisibility(Button.VISIBLE);

        EditText upload_edit=(EditText) view.findViewById(R.id.upload_size_edit);
        upload_edit.setVisibility(EditText.VISIBLE);
    }

    /**
     * Also shows the custom-upload checkbox, but keeps its URL row hidden until that box is
     * ticked.
     */
    private void httpenableUploadFields(View view) {
        View upload = view.findViewById(R.id.upload_size_label);
        upload.setVisibility(View.VISIBLE);
        Button btnUploadSize = view.findViewById(R.id.upload_size_btn);
        btnUploadSize.setVisibility(Button.VISIBLE);
        EditText upload_edit=(EditText) view.findViewById(R.id.upload_size_edit);
        upload_edit.setVisibility(EditText.VISIBLE);
        LinearLayout tem=view.findViewById(R.id.httpuploadurl);
        tem.setVisibility(LinearLayout.GONE);
        CheckBox checkBox = view.findViewById(R.id.uploadURL_checkbox);
        checkBox.setVisibility(CheckBox.VISIBLE);

    }

    /**
     * This function decides how to construct the timer and related things
     * @param view
     * @param enable  This is basically a truth value and can be set for different scenarios
     */
    private void enableTimerField(View view, boolean enable){
        // true shows the timer and hides the connection, file-size and upload rows. false reverses
        // this, showing the file size only when server_checkbox is ticked.
        if(enable){
            view.findViewById(R.id.timer_edit_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.connections_label).setVisibility(View.GONE);
            view.findViewById(R.id.connections_spinner).setVisibility(View.GONE);
            view.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
            view.findViewById(R.id.filesize_label).setVisibility(View.GONE);
            view.findViewById(R.id.upload_layout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.timer_edit_layout).setVisibility(View.GONE);
            view.findViewById(R.id.connections_label).setVisibility(View.VISIBLE);
            view.findViewById(R.id.connections_spinner).setVisibility(View.VISIBLE);

            CheckBox chk_server=view.findViewById(R.id.server_checkbox);
            if(chk_server.isChecked()) {
                view.findViewById(R.id.filesize_spinner).setVisibility(View.VISIBLE);
                view.findViewById(R.id.filesize_label).setVisibility(View.VISIBLE);
            }else {
                view.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
                view.findViewById(R.id.filesize_label).setVisibility(View.GONE);
            }
            view.findViewById(R.id.upload_layout).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Like enableTimerField, but when hiding the timer it leaves the file-size rows as they are.
     */
    private void enableHttpTimerField(View view, boolean enable){
        if(enable){
            view.findViewById(R.id.timer_edit_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.connections_label).setVisibility(View.GONE);
            view.findViewById(R.id.connections_spinner).setVisibility(View.GONE);
            view.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
            view.findViewById(R.id.filesize_label).setVisibility(View.GONE);
            view.findViewById(R.id.upload_layout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.timer_edit_layout).setVisibility(View.GONE);
            view.findViewById(R.id.connections_label).setVisibility(View.VISIBLE);
            view.findViewById(R.id.connections_spinner).setVisibility(View.VISIBLE);
            view.findViewById(R.id.upload_layout).setVisibility(View.VISIBLE);
        }

    }
    /* Disable upload fields for http test */
    private void disableUploadFields(View view) {
        View upload = view.findViewById(R.id.upload_size_label);
        upload.setVisibility(View.GONE);

        Button btnUploadSize = view.findViewById(R.id.upload_size_btn);
        btnUploadSize.setVisibility(Button.GONE);

        EditText upload_edit=(EditText) view.findViewById(R.id.upload_size_edit);
        upload_edit.setVisibility(EditText.GONE);

    }
    private void httpdisableUploadFields(View view) {
        // Hides the upload size row and both custom upload URL views.
        View upload = view.findViewById(R.id.upload_size_label);
        upload.setVisibility(View.GONE);

        Button btnUploadSize = view.findViewById(R.id.upload_size_btn);
        btnUploadSize.setVisibility(Button.GONE);

        EditText upload_edit=(EditText) view.findViewById(R.id.upload_size_edit);
        upload_edit.setVisibility(EditText.GONE);

        LinearLayout tem=view.findViewById(R.id.httpuploadurl);
        tem.setVisibility(LinearLayout.GONE);

        CheckBox checkBox = view.findViewById(R.id.uploadURL_checkbox);
        checkBox.setVisibility(CheckBox.GONE);

    }

    /**
     * Hides the server credential and file name fields; the file-size chooser is shown only while
     * server_timeout is unticked.
     */
    private void disableServerFields(View toptipsLayout) {
        toptipsLayout.findViewById(R.id.server_edit).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.user_edit).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.password_edit).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.user_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.password_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.password_checkbox).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.server_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.file_name_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.file_name_edit).setVisibility(View.GONE);

        final CheckBox fileTimeoutCheckBox = toptipsLayout.findViewById(R.id.server_timeout);
        if (!fileTimeoutCheckBox.isChecked()) {
            toptipsLayout.findViewById(R.id.filesize_label).setVisibility(View.VISIBLE);
            toptipsLayout.findViewById(R.id.filesize_spinner).setVisibility(View.VISIBLE);
        } else {
            toptipsLayout.findViewById(R.id.filesize_label).setVisibility(View.GONE);
            toptipsLayout.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the server credential and file name fields and always hides the file-size chooser.
     */
    private void enableServerFields(View toptipsLayout) {
        toptipsLayout.findViewById(R.id.server_edit).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.user_edit).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.password_edit).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.user_label).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.password_label).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.password_checkbox).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.server_label).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.file_name_label).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.file_name_edit).setVisibility(View.VISIBLE);

        toptipsLayout.findViewById(R.id.filesize_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
    }

    /**
     * OK is enabled only when every EditText returned by getTouchables in the dialog's custom view
     * has text, the password field excepted. Fields inside hidden containers are not returned, so
     * they do not block OK. Ranges are not checked here, so range watchers must run after this one
     * to keep a bad value blocked.
     */
    private void changeOkButtonEnabled(final AlertDialog ad) {
        final ArrayList<EditText> etArray = getEditTexts(ad.findViewById(android.R.id.custom));
        boolean allFilled = true;
        for (final EditText i : etArray) {
            if (i.getText().toString().equals("") && i.getId() != R.id.password_edit) {
                allFilled = false;
                break;
            }
        }
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(allFilled);
    }

    /**
     * Disables OK whatever the fields hold.
     */
    private void changeOkButtonDisabled(final AlertDialog ad) {
        final ArrayList<EditText> etArray = getEditTexts(ad.findViewById(android.R.id.custom));
        for (final EditText i : etArray) {
        }
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Filters the touchable views of v down to EditTexts in place; the unchecked cast is correct
     * because only EditTexts remain in the list.
     */
    private ArrayList<EditText> getEditTexts(final View v) {
        final ArrayList<View> touchables = v.getTouchables();
        final Iterator<View> it = touchables.iterator();
        while (it.hasNext()) {
            final View t = it.next();
            if (!(t instanceof EditText)) {
                it.remove();
            }
        }
        return (ArrayList<EditText>)(ArrayList<? extends View>)touchables;
    }

    /**
     * Returns the text after youtu.be/, watch?v= or embed/, up to the first #, & or ?; text with
     * none of these is returned unchanged. Example: a watch?v= URL ending in &t=10 yields only the
     * id, without the time part.
     */
    private String getYouTubeId(String youTubeUrl) {
        String pattern = "(?<=youtu.be/|watch\\?v=|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);

        if (matcher.find()) {
            return matcher.group();
        } else {
            return youTubeUrl;
        }
    }

    /**
     * True when the pattern of getYouTubeId finds no id. The dot in youtu.be is unescaped, so it
     * matches any character.
     */
    private boolean IsNonYouTube(String youTubeUrl) {
        String pattern = "(?<=youtu.be/|watch\\?v=|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);

        if (matcher.find()) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Shown from OkClickListener when a campaign of several iterations needs data sharing; Enable
     * opens SettingsActivity.
     */
    private void showUploadEnableAlert() {
        final Dialog dialog = new Dialog(NewCampaignActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customised_dialog_view);
        dialog.setCancelable(false);
        final TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText("");
        final TextView message = dialog.findViewById(R.id.dialog_message);
        message.setText(getString(R.string.enable_share_data));
        final Button ok_button = dialog.findViewById(R.id.ok);
        ok_button.setText(getString(R.string.enable));
        final Button close = dialog.findViewById(R.id.cancel);
        close.setOnClickListener(v -> dialog.dismiss());
        ok_button.setOnClickListener(v -> {
            startActivity(new Intent(NewCampaignActivity.this, SettingsActivity.class));

            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Shown by checkEligibility on a 402. Purchase opens the subscription plans and finishes this
     * screen; close only dismisses.
     */
    private void showExpiryAlert() {
        final Dialog dialog = new Dialog(NewCampaignActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customised_dialog_view_expiry);
        dialog.setCancelable(false);

        final TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText(R.string.sub_alert);

        final TextView message = dialog.findViewById(R.id.dialog_message);
        message.setText(getString(R.string.expiry_exceeded_message));

        final Button purchaseNow = dialog.findViewById(R.id.ok);
        purchaseNow.setText(getString(R.string.enable_now));

        final Button close = dialog.findViewById(R.id.cancel);
        close.setOnClickListener(v -> dialog.dismiss());

        purchaseNow.setOnClickListener(v -> {
            final Intent subIntent = new Intent(getApplicationContext(), subscriptionPlanActvity.class);
            subIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(subIntent);
            finish();
            dialog.dismiss();

        });
        dialog.show();
    }

    /**
     * Shown by checkEligibility on a 412, with a single close button.
     */
    private void showTimeExceededAlert() {
        final Dialog dialog = new Dialog(NewCampaignActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customised_single_button_dialog);
        dialog.setCancelable(false);
        final TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText("");
        final TextView message = dialog.findViewById(R.id.dialog_message);
        message.setText(getString(R.string.time_exceeded_message));
        final Button close = dialog.findViewById(R.id.cancel);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Called for the map requested in onCreate, and again after DownloadTask stores a new floor
     * plan; each time mapLoaded runs 1000 ms later through addADelayInMapLoad.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        mHandler.postDelayed(addADelayInMapLoad, 1000);
    }

    /**
     * Draws the stored floor plan as a ground overlay and, for a remote config, its numbered
     * markers. It then installs the tap handlers that pick the start point and start the test.
     */
    private void mapLoaded(final GoogleMap googleMap) {
        googleMap.setIndoorEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        // No base tiles, so only the floor plan shows.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        // Decode the stored floor plan off the main thread, then place overlay and markers on the UI thread
        new Thread(() -> {
            final SharedPreferences indoordetails = getSharedPreferences("Indoormap", 0);
            // Coordinates default to 0 when no plan geometry is stored.
            final double lat = Double.parseDouble(indoordetails.getString("latitude", "0"));
            final double lng = Double.parseDouble(indoordetails.getString("longitude", "0"));
            final float height = indoordetails.getFloat("height", 0f);
            final float width = indoordetails.getFloat("width", 0f);
            final float bearing = indoordetails.getFloat("bearing", 0f);
            // With no stored image, the bundled plan drawable is encoded and decoded again as the
            // fallback; its black pixels are then made transparent like any other plan.
            final byte[] b = Base64.decode(indoordetails.getString("indoormapimage", ConvertBitmapToString(BitmapFactory.decodeResource(getResources(), R.drawable.plan))), Base64.DEFAULT);
            final BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(getTransparentImage(BitmapFactory.decodeByteArray(b, 0, b.length)));
            final LatLng pos = new LatLng(lat, lng);
            // The overlay size is the stored width and height times 10, in metres, centred on pos.
            // Example: width 12.5 and height 8 give a 125 by 80 m overlay turned by the stored
            // bearing.
            final GroundOverlayOptions openCampusImage = new GroundOverlayOptions()
                    .image(image)
                    .position(pos, width * 10f, height * 10f)
                    .bearing(bearing);
            // Map calls must run on the main thread, so the overlay, camera and markers are
            // handled through a main-looper handler.
            new Handler(getMainLooper()).post(() -> {
                groundOverlay=googleMap.addGroundOverlay(openCampusImage);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 20f));
                if(remotemarkers!=null)
                {
                    final JSONObject fetchedmarkers;
                    try {
                        fetchedmarkers = new JSONObject(remotemarkers);
                        int markcount = 0;
                        // Markers are keyed "1", "2", and so on, each holding "lat/lng" text, and
                        // their offset from the plan centre is scaled by 10 like the overlay.
                        // Example: a centre latitude of 51.0 and a stored 51.0001 give 51.0 -
                        // (51.0 - 51.0001) * 10 = 51.001.
                        while (markcount < fetchedmarkers.length()) {

                            final MarkerOptions markerOptions = new MarkerOptions();
                            final String[] latlogvalues = fetchedmarkers.getString(String.valueOf(markcount + 1)).split("/");
                            final double latvalue = lat - (lat - Double.parseDouble(latlogvalues[0])) * 10;
                            final double longvale = lng - (lng - Double.parseDouble(latlogvalues[1])) * 10;
                            final LatLng latLng = new LatLng(latvalue, longvale);
                            markerOptions.position(latLng);
                            final Marker mapMarker = googleMap.addMarker(markerOptions);
                            // The first marker is blue and is the only one that starts a test,
                            // through the marker handler below.
                            if (markcount == 0) {
                                mapMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                                mapMarker.setTitle(String.valueOf(markcount + 1));
                            } else {
                                mapMarker.setTitle(String.valueOf(markcount + 1));
                                mapMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker40));
                            }

                            markcount++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Without remote markers, any tap on the map becomes the start point.
                if(remotemarkers==null) {

                    // Runs the same checks as Start: a test configured, service not busy, then GPS
                    // or the skip flag.
                    googleMap.setOnMapClickListener(latLng -> {
                        mLatLong = latLng;
                        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        final SharedPreferences prefs = getSharedPreferences("SkipPref", MODE_PRIVATE);
                        final boolean skip = prefs.getBoolean("skipMessage", false);

                        // Taken at the tap and stored as syncTestStartTime so that a synced run
                        // shares one start time.
                        final long testStartTime = System.currentTimeMillis();
                        if (validate()) {
                            if (Utils.isServiceRunning(this) && (Runningtestcheck)) {
                                Toast.makeText(getApplicationContext(), R.string.service_busy, Toast.LENGTH_LONG).show();
                            } else {
                                if (!skip) {
                                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        // For a synced run, the start time is stored and the
                                        // config with the start point is sent through
                                        // ServerCommunication before the iperf check below.
                                        if (isMultiIndoorEnable) {
                                            SharedPreferences.Editor editor = sharedPrefs.edit();
                                            editor.putLong("syncTestStartTime", testStartTime);
                                            editor.apply();
                                            ServerCommunication serverCommunication = new ServerCommunication();
                                            String markerLatLong = new Gson().toJson(mLatLong, LatLng.class);
                                            serverCommunication.sendConfig(mConfig, markerLatLong, testStartTime, false);
                                        }
                                        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
                                            Toast.makeText(NewCampaignActivity.this,"Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
                                        } else if (isMultiIndoorEnable) {
                                            showConnectionAlert();
                                        }
                                        else {
                                            startTest();
                                        }

                                    } else {
                                        buildAlertMessageNoGps();
                                    }
                                } else {
                                    if (isMultiIndoorEnable) {
                                        SharedPreferences.Editor editor = sharedPrefs.edit();
                                        editor.putLong("syncTestStartTime", testStartTime);
                                        editor.apply();
                                        ServerCommunication serverCommunication = new ServerCommunication();
                                        String markerLatLong = new Gson().toJson(mLatLong, LatLng.class);
                                        serverCommunication.sendConfig(mConfig, markerLatLong, testStartTime, false);
                                    }
                                    if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
                                        Toast.makeText(NewCampaignActivity.this,"Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
                                    } else if (isMultiIndoorEnable) {
                                        showConnectionAlert();
                                    }
                                    else {
                                        startTest();
                                    }

                                }
                            }
                        }
                    });
                }

                // Only the marker titled "1" starts a test, and the others show a hint. Returning
                // false keeps the map's default marker behaviour.
                googleMap.setOnMarkerClickListener(marker1 -> {

                    if(marker1.getTitle().equals("1")) {
                        mLatLong = marker1.getPosition();
                        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        final SharedPreferences prefs = getSharedPreferences("SkipPref", MODE_PRIVATE);
                        final boolean skip = prefs.getBoolean("skipMessage", false);

                        if (validate()) {
                            if (Utils.isServiceRunning(this) && (Runningtestcheck)) {
                                Toast.makeText(getApplicationContext(), R.string.service_busy, Toast.LENGTH_LONG).show();
                            } else {
                                if (!skip) {
                                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
                                            Toast.makeText(NewCampaignActivity.this,"Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();

                                        } else if (isMultiIndoorEnable) {
                                            showConnectionAlert();
                                        }
                                        else startTest();
                                    } else {
                                        buildAlertMessageNoGps();
                                    }
                                } else {

                                    if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
                                        Toast.makeText(NewCampaignActivity.this,"Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
                                    } else if (isMultiIndoorEnable) {
                                        showConnectionAlert();
                                    }
                                    else startTest();
                                }

                            }
                        }

                    }
                    else Toast.makeText(this,"Please, Start test from Blue marker.",Toast.LENGTH_SHORT).show();
                    // false lets the map apply its default handling of the marker tap.
                    return false;
                });



            });
        }).start();
    }

    // Makes pure black pixels of the floor plan transparent
    private Bitmap getTransparentImage(final Bitmap Image) {
        final Bitmap sourceBitmap = Image;
        // Works on a mutable ARGB_8888 copy, so the input bitmap is left unchanged.
        final Bitmap transparentBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        final int black = Color.parseColor("#000000");


        for (int y= 0 ;y< transparentBitmap.getHeight();y++) {
            for (int x= 0 ;x < transparentBitmap.getWidth(); x++) {
                // Only exact opaque black (0xFF000000) matches; near-black pixels stay as they
                // are.
                if(transparentBitmap.getPixel(x, y)== black) {
                    transparentBitmap.setPixel(x, y, 0);
                }
            }
        }

        transparentBitmap.setHasAlpha(true);
        return transparentBitmap;
    }

    private String validHttpWebURL(String inputURL) {
        if (inputURL != null) {
            inputURL = inputURL.toLowerCase(Locale.ROOT);
        } else {
            return httpWebDefaultURL;
        }
        if (inputURL.contains("https://")) {
            return inputURL;
        } else if (inputURL.contains("http://")) {
            return inputURL;
        } else {
            inputURL = "https://" + inputURL;
            return inputURL;
        }
    }

    // Sends the campaign settings to every connected client device; each client gets its own B party numbers when configured.
    private void sendtoBluetooth1(CampaignConfig config, LatLng latLng, boolean nonStop) {

        try {

            // Connections held by the four client classes; a null one means nothing is written to
            // that slot.
            SendReceiveClass sendReceiver1 = ClientClass1.sendReceiveClass;
            SendReceiveClass2 sendReceiver2 = ClientClass2.sendReceiveClass;
            SendReceiveClass3 sendReceiver3 = ClientClass3.sendReceiveClass;
            SendReceiveClass4 sendReceiver4 = ClientClass4.sendReceiveClass;

            sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
            Database database = Database.openDatabase(getApplicationContext(),"SyncUUIDtable.db");
            JSONObject jsonObject = new JSONObject();
            // Tells the clients whether this run starts a non-stop series.
            if (nonStop) {
                jsonObject.put("nonstop", true);
            } else {
                jsonObject.put("nonstop", false);
            }
            // A web or a stream campaign sends only its own fields; any other mix sends the common
            // fields plus one block per configured test. Example: web plus ping sends only the web
            // fields.
            if (config.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                jsonObject.put("campaignName", config.campaignName == null ? "UNTITLED" : config.campaignName);
                jsonObject.put("delay", config.delay);
                jsonObject.put("iterations", config.iterations);
                jsonObject.put("webtestURL", config.webtestURL);
                jsonObject.put("firstpointlat",latLng.latitude);
                jsonObject.put("firstpointlong",latLng.longitude);
            } else if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                jsonObject.put("campaignName", config.campaignName == null ? "UNTITLED" : config.campaignName);
                jsonObject.put("delay", config.delay);
                jsonObject.put("iterations", config.iterations);
                jsonObject.put("streamRes", config.streamRes);
                jsonObject.put("streamUrl", config.streamUrl);
                jsonObject.put("videoduration", config.videoduration);
                jsonObject.put("firstpointlat",latLng.latitude);
                jsonObject.put("firstpointlong",latLng.longitude);
            } else {
                jsonObject.put("campaignName", config.campaignName == null ? "UNTITLED" : config.campaignName);
                jsonObject.put("delay", config.delay);
                jsonObject.put("iterations", config.iterations);
                jsonObject.put("firstpointlat",latLng.latitude);
                jsonObject.put("firstpointlong",latLng.longitude);

                if (config.hasTest(CampaignConfig.TestType.PING_TEST)) {
                    jsonObject.put("pingHost", config.pingHost);
                    jsonObject.put("pingPacketSize", config.pingPacketSize);
                }
                if (config.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                    jsonObject.put("ftpConnections", config.ftpConnections);
                    jsonObject.put("ftpFileSize", config.ftpFileSize);
                    jsonObject.put("ftpFilePath", config.ftpFilePath);
                    jsonObject.put("ftpServer", config.ftpServer);
                    jsonObject.put("ftpPassword", config.ftpPassword);
                    jsonObject.put("ftpUser", config.ftpUser);
                    jsonObject.put("ftpStopTime", config.ftpStopTime);
                }
                if (config.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                    jsonObject.put("httpConnections", config.httpConnections);
                    jsonObject.put("httpFileSize", config.httpFileSize);
                    jsonObject.put("httpServer", config.httpServer);
                    jsonObject.put("httpsavePassword", config.httpsavePassword);
                    jsonObject.put("httpUploadFileSize", config.httpUploadFileSize);
                    jsonObject.put("httpFilePath", config.httpFilePath);
                    jsonObject.put("httpUser", config.httpUser);
                    jsonObject.put("httpPassword", config.httpPassword);
                    jsonObject.put("httpUploadServer", config.httpUploadServer);
                    jsonObject.put("httpStopTime", config.httpStopTime);
                }
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject.put("callDuration", config.callDuration);
                    jsonObject.put("phoneNumber", config.phoneNumber);
                }
                if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                    jsonObject.put("smsPhoneNumber", config.smsPhoneNumber);
                    jsonObject.put("smsWaitDuration", config.smsWaitDuration);
                }
            }

            // Four separate copies, made by reparsing the text, so that the per-client changes
            // below do not affect one another.
            JSONObject jsonObject1 = new JSONObject(jsonObject.toString());
            JSONObject jsonObject2 = new JSONObject(jsonObject.toString());
            JSONObject jsonObject3 = new JSONObject(jsonObject.toString());
            JSONObject jsonObject4 = new JSONObject(jsonObject.toString());

            // A client with a stored script (getc1s non-empty) gets its own B party numbers when
            // they are set and the campaign's numbers otherwise.
            if (!sessionManagement.getc1s().isEmpty()) {
                CampaignConfig cConfig =database.getTestScriptvalues(sessionManagement.getc1s());
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject1.remove("phoneNumber");
                    if (cConfig.phoneNumber != null) {
                        jsonObject1.put("phoneNumber", cConfig.phoneNumber);
                    } else {
                        jsonObject1.put("phoneNumber", config.phoneNumber);
                    }

                } if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                    jsonObject1.remove("smsPhoneNumber");
                    if (cConfig.smsPhoneNumber!=null){
                        jsonObject1.put("smsPhoneNumber",cConfig.smsPhoneNumber);
                    } else {
                        jsonObject1.put("smsPhoneNumber",config.smsPhoneNumber);
                    }
                }
            }
            if (!sessionManagement.getc2s().isEmpty()) {
                CampaignConfig cConfig =database.getTestScriptvalues(sessionManagement.getc2s());
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject2.remove("phoneNumber");
                    if (cConfig.phoneNumber != null) {
                        jsonObject2.put("phoneNumber", cConfig.phoneNumber);
                    } else {
                        jsonObject2.put("phoneNumber",config.phoneNumber);
                    }
                } if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) { jsonObject2.remove("smsPhoneNumber");
                    if (cConfig.smsPhoneNumber!=null){
                        jsonObject2.put("smsPhoneNumber",cConfig.smsPhoneNumber);
                    } else {
                        jsonObject2.put("smsPhoneNumber",config.smsPhoneNumber);
                    }
                }
            }
            if (!sessionManagement.getc3s().isEmpty()) {
                CampaignConfig cConfig =database.getTestScriptvalues(sessionManagement.getc3s());
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject3.remove("phoneNumber");
                    if (cConfig.phoneNumber != null) {
                        jsonObject3.put("phoneNumber", cConfig.phoneNumber);
                    } else {
                        jsonObject3.put("phoneNumber",config.phoneNumber);
                    }
                } if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) { jsonObject3.remove("smsPhoneNumber");
                    if (cConfig.smsPhoneNumber!=null){
                        jsonObject3.put("smsPhoneNumber",cConfig.smsPhoneNumber);
                    } else {
                        jsonObject3.put("smsPhoneNumber",config.smsPhoneNumber);
                    }
                }
            }
            if (!sessionManagement.getc4s().isEmpty()) {
                CampaignConfig cConfig =database.getTestScriptvalues(sessionManagement.getc4s());
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject4.remove("phoneNumber");
                    if (cConfig.phoneNumber != null) {
                        jsonObject4.put("phoneNumber", cConfig.phoneNumber);
                    } else {
                        jsonObject4.put("phoneNumber",config.phoneNumber);
                    }
                } if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) { jsonObject4.remove("smsPhoneNumber");
                    if (cConfig.smsPhoneNumber!=null){
                        jsonObject4.put("smsPhoneNumber",cConfig.smsPhoneNumber);
                    } else {
                        jsonObject4.put("smsPhoneNumber",config.smsPhoneNumber);
                    }
                }
            }
            // Each JSON text is written as UTF-8 bytes to its client's connection.
            if (sendReceiver1!=null) {
                sendReceiver1.write(jsonObject1.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (sendReceiver2!=null) {
                sendReceiver2.write(jsonObject2.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (sendReceiver3!=null) {
                sendReceiver3.write(jsonObject3.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (sendReceiver4!=null) {
                sendReceiver4.write(jsonObject4.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (database!=null) {
                database.closeDatabase();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables OK for a duration of 60 to 250 seconds. With server_checkbox ticked it also needs
     * every visible field filled; without it, OK is enabled directly.
     */
    private class SpeedTestTimerWatcher implements TextWatcher{

        private final AlertDialog mDialog;

        public SpeedTestTimerWatcher(AlertDialog mDialog) {
            this.mDialog = mDialog;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // The watched text is the duration, despite the variable name.
            String phoneNumberEntered = s.toString();

            if (!phoneNumberEntered.equals("")){
                int time = Integer.parseInt(phoneNumberEntered);
                // Example: 59 disables OK, 120 enables it.
                if (time > 59 &&  time < 251){

                    CheckBox serverCheckBox = mDialog.findViewById(R.id.server_checkbox);

                    if(serverCheckBox.isChecked()){
                        changeOkButtonEnabled(mDialog);
                    }else {
                        Button button = (mDialog.getButton(Dialog.BUTTON_POSITIVE));
                        button.setEnabled(true);
                    }
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            } else {
                changeOkButtonDisabled(mDialog);
            }

        }
    }

    /**
     * Watches the number field. An empty number disables OK; otherwise the wait time in mEditText
     * must be 30 to 180 seconds when it is present. A sync server with no client script keeps OK
     * off.
     */
    private class SmsTextNumberWatcher implements TextWatcher{

        private final AlertDialog mDialog;
        private final EditText mEditText;
        public SmsTextNumberWatcher(AlertDialog mDialog, EditText editText) {
            this.mDialog = mDialog;
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String phoneNumberEntered = s.toString();
            // b becomes true when any of the four client slots has a stored script.
            sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
            boolean b = false;

            if(!sessionManagement.getc1s().isEmpty()){
                b=true;
            }
            if(!sessionManagement.getc2s().isEmpty()){
                b=true;
            }
            if(!sessionManagement.getc3s().isEmpty()){
                b=true;
            }
            if(!sessionManagement.getc4s().isEmpty()){
                b=true;
            }


            // An empty wait time leaves the decision to the fill check, which then finds the empty
            // field.
            if (!phoneNumberEntered.equals("")){
                String s1 = mEditText.getText().toString();
                if (!s1.equals("")){
                    int time = Integer.parseInt(s1);
                    if (time > 29 &&  time < 181){
                        changeOkButtonEnabled(mDialog);
                    } else {
                        changeOkButtonDisabled(mDialog);
                    }
                } else {
                    changeOkButtonEnabled(mDialog);
                }

            } else {
                changeOkButtonDisabled(mDialog);
            }

            // Indoor sync server rule: without any client script the B party numbers are missing,
            // so OK is disabled and a hint is shown.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
            boolean indoor = prefs.getBoolean("IndoorPref", false);
            boolean isSyncRequired = prefs.getBoolean("IndoorSync", false);
            int serverorclient =  sessionManagement.getserverorclient();
            if(indoor && isSyncRequired && serverorclient==1 && !b){
                changeOkButtonDisabled(mDialog);
                Toast.makeText(NewCampaignActivity.this,"Configure B party numbers for client devices",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the position to the cell-tower service, then on the main thread turns the response
     * into CIDs in cellList and entries in the CellDetails preference. The dialog view and the
     * context are held weakly; the list, adapter and dialog strongly.
     */
    private static class getTowerDetailsFromServer extends AsyncTask<JSONObject, Void, String> {

        private final String CellTowerForUrl;
        private final SharedPreferences sharedPrefs;
        private final WeakReference<View> referenceCellTowerLayout;
        private final WeakReference<Context> referenceContext;
        private final ArrayAdapter<String> adapter;
        private final List<String> cellList;
        private final AlertDialog alertDialog;

        public getTowerDetailsFromServer(View view, Context context, String cellTowerForUrl, SharedPreferences preferences, ArrayAdapter<String> mAdapter, List<String> cellList, AlertDialog alertDialog) {
            CellTowerForUrl = cellTowerForUrl;
            sharedPrefs = preferences;
            referenceCellTowerLayout = new WeakReference<>(view);
            referenceContext = new WeakReference<>(context);
            adapter = mAdapter;
            this.cellList = cellList;
            this.alertDialog = alertDialog;

        }

        @Override
        protected String doInBackground(JSONObject... jsonObjects) {

            // Create HTTP Client
            BasicHttpParams myParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(myParams, 10000);
            HttpConnectionParams.setSoTimeout(myParams, 10000);
            // Plain client with 10 s connect and read timeouts.
            DefaultHttpClient httpClient = new DefaultHttpClient(myParams);

            try {

                HttpPost httpPost  = new HttpPost(CellTowerForUrl);
                // Attach JsonObject to PostRequest
                StringEntity se = new StringEntity(jsonObjects[0].toString());
                se.setContentType("application/json");
                httpPost.setEntity(se);

                // Making Post Request
                HttpResponse response = FirebasePerfHttpClient.execute(httpClient , httpPost );

                // Getting Server Response as Entity
                HttpEntity entity = response.getEntity();

                return EntityUtils.toString(entity);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Network failures give an empty string, which fails JSON parsing in onPostExecute and
            // shows the connectivity toast.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {

            // Cleared before the weak references are checked, so the list loses its old entries
            // even when the dialog is gone.
            cellList.clear();

            View mView = referenceCellTowerLayout.get();
            Context context = referenceContext.get();

            if(mView!=null && context!=null) {
                mView.findViewById(R.id.cell_progress_bar).setVisibility(View.GONE);

                try {

                    // Expected shape: {message: [{technology, coords: [lat, lng], cid, and a "4G",
                    // "3G" or "2G" object holding that generation's azimuth}]}.
                    JSONObject jsonObject = new JSONObject(s);

                    JSONArray serverJsonArray = jsonObject.getJSONArray("message");

                    if (serverJsonArray.length() != 0) {
                        for (int i = 0; i < serverJsonArray.length(); i++) {

                            JSONObject perCellTower = serverJsonArray.getJSONObject(i);
                            String generation = perCellTower.getString("technology");

                            // Technology values other than 4G, 3G and 2G are skipped.
                            switch (generation) {
                                case "4G":
                                    String fourgAzimuth = perCellTower.getJSONObject("4G").getString("fourgAzimuth");
                                    // A JSON null azimuth reads as "null" and the tower is
                                    // skipped.
                                    if (!fourgAzimuth.equals("null")) {
                                        addCellDetailsToArray(context,perCellTower, fourgAzimuth);
                                    }
                                    break;
                                case "3G":
                                    String threegAzimuth = perCellTower.getJSONObject("3G").getString("threegAzimuth");
                                    if (!threegAzimuth.equals("null")) {
                                        addCellDetailsToArray(context,perCellTower, threegAzimuth);
                                    }
                                    break;
                                case "2G":
                                    String twogAzimuth = perCellTower.getJSONObject("2G").getString("twogAzimuth");
                                    if (!twogAzimuth.equals("null")) {
                                        addCellDetailsToArray(context,perCellTower, twogAzimuth);
                                    }
                                    break;
                            }
                        }

                        adapter.notifyDataSetChanged();

                        // Start becomes available only when at least one tower was kept.
                        if (cellList.size() != 0) {
                            if(alertDialog!=null)
                                alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);

                        } else Toast.makeText(context, "No Nearest Cell Tower Found", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, "No Nearest Cell Tower Found", Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    Toast.makeText(context, "Please check your internet connectivity and try again", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            super.onPostExecute(s);
        }

        /**
         * Skips towers whose azimuth is "NS", maps 0 to 360, appends {Lat, Long, CID,
         * AzimuthAngle} to the stored CellDetails array and adds the CID to cellList. Each call
         * reads and rewrites the whole array, relying on apply updating the in-memory preferences
         * at once.
         */
        private void addCellDetailsToArray(Context context,JSONObject perCellTower, String azimuthAngle) {

            if (!azimuthAngle.equals("NS")) {

                // Example: "0" is stored as "360", while "120" stays as it is.
                if (azimuthAngle.equals("0"))
                    azimuthAngle = "360";

                try {

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("Lat", perCellTower.getJSONArray("coords").get(0));
                    jsonObject.put("Long", perCellTower.getJSONArray("coords").get(1));
                    jsonObject.put("CID", perCellTower.get("cid"));
                    jsonObject.put("AzimuthAngle", azimuthAngle);


                    // Never null; on the first tower of a lookup it is a new empty array, because
                    // cellTowerUpdate stored "".
                    JSONArray cellTowerArray = getCellDetail(context);
                    if (cellTowerArray != null) {

                        cellTowerArray.put(jsonObject);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        android.util.Log.d("testingcell", "onClick: "+ cellTowerArray.toString());
                        editor.putString("CellDetails", cellTowerArray.toString());
                        editor.apply();

                        cellList.add(jsonObject.get("CID").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Public static entry to the private onHttpUrlCheckedChanged, passing the same arguments in
     * the same order.
     */
    public static void setListenersLambda(NewCampaignActivity newCampaignActivity, View inflate, CheckBox checkBox, EditText editText, AlertDialog alertDialog, CheckBox checkBox1, EditText editText1, CompoundButton compoundButton, boolean b) {
        newCampaignActivity.onHttpUrlCheckedChanged(inflate, checkBox, editText, alertDialog, checkBox1, editText1, compoundButton, b);
    }

    /**
     * Rows 3 to 6 are tests with a checkbox; rows 0 to 2 are campaign settings.
     */
    private boolean hasCheckBox(int testType) {
        return testType == 3 || testType == 4 || testType == 5 || testType == 6;
    }

    /**
     * Writes one dialog's fields back into mConfig by its row id, then refreshes the list and
     * marks the screen modified.
     */
    private class OkClickListener implements DialogInterface.OnClickListener {
        private final View mView;
        private final int mItem;

        public OkClickListener(View v, int which) {
            mView = v;
            mItem = which;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (mItem) {
                case 0:
                    // An empty name is stored as null, which the list shows as untitled.
                    String name = ((EditText) mView.findViewById(R.id.campaign_name_edit)).getText()
                            .toString();
                    if(name.length() == 0) {
                        name = null;
                    }
                    mConfig.campaignName = name;
                    break;
                case 1:
                    // Parsed without a guard, so the field must hold digits when OK is pressed.
                    mConfig.iterations =
                            Integer.parseInt(((EditText) mView.findViewById(R.id.iterations_edit))
                                    .getText().toString());

                    boolean allowUnlimitedExport = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this).getBoolean("AllowUnlimitedExport", false);
                    boolean nonstoptestrequested = nonstoptest.getBoolean("Nonstoptest",false);

                    // Non-stop box ticked: if a non-stop run is already active, the request is
                    // cleared; otherwise it is requested and iterations are capped at 10. Example:
                    // the 20 set by ticking the box becomes 10 here, before the limits below.
                    if(((CheckBox)mView.findViewById(R.id.continuoustest_checkbox)).isChecked()){
                        SharedPreferences.Editor nonstoptestpref = nonstoptest.edit();
                        if(nonstoptestrequested){
                            // Nonstop test already on: clear the request
                            nonstoptestpref.putBoolean("NonstoptestRequested", false);
                            nonstoptestpref.apply();
                        }
                        else{
                            // Request the nonstop test
                            nonstoptestpref.putBoolean("NonstoptestRequested", true);
                            nonstoptestpref.apply();
                            if(mConfig.iterations>10){
                                Toast.makeText(NewCampaignActivity.this, getString(R.string.continuous_iterations_alert), Toast.LENGTH_SHORT).show();
                                mConfig.iterations = 10;
                            }
                        }
                    }
                    else{
                        SharedPreferences.Editor nonstoptestpref = nonstoptest.edit();
                        nonstoptestpref.putBoolean("NonstoptestRequested", false);
                        nonstoptestpref.apply();
                    }




                    // Example with AllowUnlimitedExport on: 10 becomes 1 with the more-iterations
                    // toast, 3 stays 3 and 0 becomes 1 with the zero-iteration toast.
                    if(allowUnlimitedExport){
                        if (mConfig.iterations >= 6) {
                            Toast.makeText(NewCampaignActivity.this,
                                    getString(R.string.more_iterations_alert),
                                    Toast.LENGTH_SHORT).show();
                            mConfig.iterations = 1;
                        }
                        else{
                            if(mConfig.iterations<=0){
                                Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                mConfig.iterations = 1;
                            }

                        }
                    }
                    else {
                        // Without AllowUnlimitedExport, UploadPref and mEXPORT choose among the
                        // purchase screen at 51 or more, a limit of 5 and a limit of 1. Example:
                        // with UploadPref on and mEXPORT at 0, 60 opens PurchaseActivity and
                        // finishes, while 10 becomes 1.
                        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
                        mUploadPref = preference.getBoolean("UploadPref", true);
                        if(mUploadPref) {
                            if(mEXPORT<=0 && mConfig.iterations >= 51) {
                                startActivity(new Intent(NewCampaignActivity.this, PurchaseActivity.class));
                                mConfig.iterations = 1;
                                finish();
                            }
                            else{
                                if(mConfig.iterations<=0){
                                    Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                    mConfig.iterations = Integer.parseInt(((EditText) mView.findViewById(R.id.iterations_edit))
                                            .getText().toString());
                                    mConfig.iterations = 1;
                                }
                                else {
                                    if (mConfig.iterations >= 6) {
                                        Toast.makeText(NewCampaignActivity.this,
                                                getString(R.string.more_iterations_alert),
                                                Toast.LENGTH_SHORT).show();
                                        mConfig.iterations = 1;
                                    }
                                    else{
                                        if(mConfig.iterations<=0){
                                            Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                            mConfig.iterations = 1;
                                        }

                                    }
                                }
                            }
                        }
                        else {
                            // UploadPref off: with mEXPORT above 0 the limit is 5. Otherwise any
                            // count above 1 becomes 1 and the data-sharing alert is shown.
                            if(mEXPORT>0) {
                                if (mConfig.iterations >= 6) {
                                    Toast.makeText(NewCampaignActivity.this,
                                            getString(R.string.more_iterations_alert),
                                            Toast.LENGTH_SHORT).show();
                                    mConfig.iterations = 1;
                                }
                                else{
                                    if(mConfig.iterations<=0){
                                        Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                        mConfig.iterations = 1;
                                    }

                                }
                            }
                            else {
                                if (mConfig.iterations > 1) {
                                    showUploadEnableAlert();
                                    mConfig.iterations = 1;
                                }
                                    else {
                                  if (mConfig.iterations <= 0) {
                                     Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                     mConfig.iterations = 1;
                               }
                          }
                        }
                    }
                    }


                    break;
                case 2:
                    mConfig.delay =
                            Integer.parseInt(((EditText) mView.findViewById(R.id.delay_edit))
                                    .getText().toString());
                    break;
                case 3:
                    mConfig.pingHost =
                            ((EditText) mView.findViewById(R.id.host_edit))
                                    .getText().toString();
                    mConfig.pingPacketSize =
                            Integer.parseInt(((EditText) mView.findViewById(R.id.packet_size))
                                    .getText().toString());
                    // Sizes outside 32 to 65500 fall back to 32 with a toast.
                    if (mConfig.pingPacketSize < 32 || mConfig.pingPacketSize > 65500) {
                        mConfig.pingPacketSize = 32;
                        Toast.makeText(NewCampaignActivity.this,
                                getString(R.string.more_ping_durations_alert),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 4:
                    // testforever is the timer checkbox: ticked means a timed run of httpStopTime
                    // seconds, while unticked stores 0.
                    boolean testforever = ((CheckBox) mView.findViewById(R.id.http_server_timeout)).isChecked();
                    mConfig.httpStopTime = testforever ?
                            Long.parseLong(((EditText) mView.findViewById(R.id.http_stop_time_sec))
                            .getText().toString()) : 0;
                    String servername = "";

                    if (((CheckBox) mView.findViewById(R.id.url_checkbox)).isChecked()) {
                        mConfig.httpServer =
                                ((EditText) mView.findViewById(R.id.httpserver_edit))
                                        .getText().toString();
                    }
                    else {
                        String filename;
                        if(testforever){
                            filename = "1.5gb.txt";
                        }
                        else{
                            filename = ((Spinner) mView.findViewById(R.id.filesize_spinner)).getSelectedItem().toString() + ".txt";
                        }

                            servername = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this)
                                    .getString("NearestServer", SingaporeServer);

                        mConfig.httpServer = "http://" + servername +":5551/" + filename;
                    }

                    // The unit comes from the button text. Example: 3 with MB gives 3 * 1048576 =
                    // 3145728 bytes, and an unticked upload box stores 0.
                    Unit u = Unit.valueOf(((Button)mView.findViewById(R.id.upload_size_btn)).getText().toString());
                    long multiplier = u.value();
                    boolean checkthecheckbox = ((CheckBox) mView.findViewById(R.id.upload_checkbox)).isChecked();
                    if(testforever){
                        // 1.5 GB
                        mConfig.httpUploadFileSize = checkthecheckbox ? 1610612736L : 0;
                    }
                    else {
                        mConfig.httpUploadFileSize = checkthecheckbox ?
                                Long.parseLong(((EditText) mView.findViewById(R.id.upload_size_edit)).getText().toString()) * multiplier : 0;
                        if (((CheckBox) mView.findViewById(R.id.uploadURL_checkbox)).isChecked()) {
                            mConfig.httpUploadServer =
                                    ((EditText) mView.findViewById(R.id.httpuploadserver_edit))
                                            .getText().toString();
                        }
                    }
                    // Spinner position plus one is the connection count.
                    mConfig.httpConnections = ((Spinner)
                            mView.findViewById(R.id.connections_spinner))
                            .getSelectedItemPosition() + 1;

                    servername = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this)
                            .getString("NearestServer", SingaporeServer);

                    String uploadURL = "http://" + servername + ":5551/upload";
                    mConfig.httpServer.contains(servername);
                    // The upload server is set again here, whatever the block above chose: the
                    // custom text when ticked, otherwise the nearest server's upload URL.
                    if (((CheckBox) mView.findViewById(R.id.uploadURL_checkbox)).isChecked()) {
                        mView.findViewById(R.id.httpuploadserver_edit).setVisibility(View.VISIBLE);
                        mConfig.httpUploadServer =
                                ((EditText) mView.findViewById(R.id.httpuploadserver_edit))
                                        .getText().toString();
                    } else {
                        mConfig.httpUploadServer = uploadURL;
                        mView.findViewById(R.id.httpuploadserver_edit).setVisibility(View.GONE);
                    }



                    Log.d("testing", "onClick: "+mConfig.httpUploadFileSize +"   "+uploadURL);
                    break;

                case 5:
                    String serverName = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this)
                            .getString("NearestServer", SingaporeServer);
                    // Manual URL: a YouTube link is reduced to its id and gets no resolution. Any
                    // other URL keeps its text and takes the resolution spinner position, with 0
                    // to 5 mapping to the labels listed.
                    if (((CheckBox) mView.findViewById(R.id.streamUrl_checkbox)).isChecked()) {
                        mConfig.streamUrl =
                                getYouTubeId(((EditText) mView.findViewById(R.id.streamUrl_edit))
                                        .getText().toString());
                        if(IsNonYouTube(((EditText) mView.findViewById(R.id.streamUrl_edit)).getText().toString())) {
                            mConfig.streamRes = null;
                            int selectedPos = ((Spinner)
                                    mView.findViewById(R.id.stream_url_resolution))
                                    .getSelectedItemPosition();
                            if (selectedPos == 0) {
                                mConfig.streamRes = "240PX";
                            } else if (selectedPos == 1) {
                                mConfig.streamRes = "360PX";
                            } else if (selectedPos == 2) {
                                mConfig.streamRes = "480PX";
                            } else if (selectedPos == 3) {
                                mConfig.streamRes = "720PX";
                            } else if (selectedPos == 4) {
                                mConfig.streamRes = "1080PX";
                            } else if (selectedPos == 5) {
                                mConfig.streamRes = "HighRes";
                            }
                        }
                        else{
                            mConfig.streamRes = null;
                        }
                    } else {
                        // List mode: the YouTube spinner maps positions 0 to 5 to fixed video ids,
                        // and the other spinner offers one clip on the nearest server at 1080PX. A
                        // position not handled here leaves streamUrl null.
                        String configStreamUrl = null;
                        RadioGroup radioGroup = (RadioGroup) mView.findViewById(R.id.streamRadioGroup);
                        int radio_id = radioGroup.getCheckedRadioButtonId();
                        if(radio_id == R.id.radio_youtube) {
                            int selectedPos = ((Spinner)
                                    mView.findViewById(R.id.streamUrl_spinner))
                                    .getSelectedItemPosition();
                            if (selectedPos == 0) {
                                configStreamUrl = "GYnvqUPNI8w";
                            }
                            else if(selectedPos == 1) {
                                configStreamUrl = "So2hz2IqalQ";
                            }
                            else if(selectedPos == 2) {
                                configStreamUrl = "JUPta1R_KOo";
                            }
                            else if(selectedPos == 3) {
                                configStreamUrl = "g_2On3jDCDw";
                            }
                            else if(selectedPos == 4) {
                                configStreamUrl = "1Rpl3Go-kRo";
                            }
                            else if(selectedPos == 5) {
                                configStreamUrl = "T-A2asWE_1s";
                            }
                        }

                        else{
                            int selectedPos = ((Spinner)
                                    mView.findViewById(R.id.streamUrl_spinner2))
                                    .getSelectedItemPosition();
                            if (selectedPos == 0) {
                                  configStreamUrl = "http://" + serverName + ":5551/videos/RantcellLanding.mp4";

                                  mConfig.streamRes = "1080PX";
                            }
                        }
                        mConfig.streamUrl = configStreamUrl;

                    }
                    break;

                case 6:

                    if(((MaterialCheckBox)mView.findViewById(R.id.http_web_check_box)).isChecked())
                        mConfig.webtestURL = httpWebDefaultURL;
                    else{
                        AppCompatEditText button = (AppCompatEditText)mView.findViewById(R.id.http_web_url);

                        if (!button.getText().toString().equals("https://")
                        && !button.getText().toString().equals("http://") && !button.getText().toString().equals("") ) {
                            mConfig.webtestURL = validHttpWebURL(button.getText().toString());
                        } else {
                            showMessage(getApplicationContext(), "Enter URL/Host");
                        }
                    }


                    break;

            }
            // Runs for every row, so the summaries and checkboxes match mConfig.
            mConfigAdapter.notifyDataSetChanged();
            mModified = true;
        }
    }

    /**
     * Wait-time watcher: 30 to 180 seconds enables OK if every visible field is filled, and
     * anything else disables it. A sync server with no client script also disables it.
     */
    private class SMSTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public SMSTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        public void afterTextChanged(Editable s) {
            String inText = s.toString();
            sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
            boolean customNumPref = false;

            if (!sessionManagement.getc1s().isEmpty()){
                customNumPref = true;
            }
            if(!sessionManagement.getc2s().isEmpty()){
                customNumPref = true;
            }
            if(!sessionManagement.getc3s().isEmpty()){
                customNumPref = true;
            }
            if(!sessionManagement.getc4s().isEmpty()){
                customNumPref = true;
            }

            // Example: 29 disables OK, 60 enables it.
            if (!inText.equals("")) {
                int value = Integer.parseInt(inText);
                if (value > 29 && value < 181) {
                    changeOkButtonEnabled(mDialog);
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            }else{
                changeOkButtonDisabled(mDialog);
            }


            SharedPreferences smssend = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
            boolean preffcombo = smssend.getBoolean("IndoorPref", false);
            boolean isServer_Condition = smssend.getBoolean("IndoorSync", false);
            int condition = sessionManagement.getserverorclient();
            // Indoor sync server rule: at least one client slot must have a stored script.
            if(preffcombo && isServer_Condition && condition == 1) {
                if (!customNumPref){
                    changeOkButtonDisabled(mDialog);
                    Toast.makeText(NewCampaignActivity.this, "Configure B party numbers for client devices", Toast.LENGTH_SHORT).show();
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Host watcher: an empty host disables OK. Otherwise the packet size in mEditText must be 32
     * to 65500 when present, and an empty size leaves the decision to the fill check, which then
     * finds the empty field.
     */
    private class PingTextNumberWatcher implements TextWatcher {
        private final AlertDialog mDialog;
        private final EditText mEditText;

        public PingTextNumberWatcher(AlertDialog dialog, EditText editText) {
            mDialog = dialog;
            mEditText = editText;
        }

        public void afterTextChanged(Editable s) {
            String value = s.toString();
            // Example: host filled and size 20 disables OK; host filled and size 64 enables it.
            if (!value.equals("")) {
                String inText = mEditText.getText().toString();
                if (!inText.equals("")) {
                    int in = Integer.parseInt(inText);
                    if (in >= 32 && in <= 65500) {
                        changeOkButtonEnabled(mDialog);
                    } else {
                        changeOkButtonDisabled(mDialog);
                    }
                }
                else{
                    changeOkButtonEnabled(mDialog);
                }
            }
            else {
                changeOkButtonDisabled(mDialog);
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Copies the tapped number into the phone field and puts the cursor at its end.
     */
    private class PhoneItemClickListener implements DialogInterface.OnClickListener {
        private final EditText mPhoneView;

        public PhoneItemClickListener(EditText phone) {
            mPhoneView = phone;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ListView lw = ((AlertDialog) dialog).getListView();
            TextView clickedView = (TextView) lw.getAdapter().getView(which, null, null);
            mPhoneView.setText(clickedView.getText());
            mPhoneView.setSelection(mPhoneView.getText().length());
            // Removes dialog 9 so that the next contact's numbers build a new dialog instead of
            // reusing this cached one.
            removeDialog(9);
        }
    }

    /**
     * Socket factory whose sockets come from its own TLS context, initialised with trust managers
     * for the given store.
     */
    private static class SSLSocketFactoryEx extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryEx(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Validate server certificates against the given trust store, or the system one when null
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Both createSocket overrides take sockets from sslContext rather than from the
            // parent's setup.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

  /**
   * Timer watcher: 30 to 200 seconds keeps OK on, with the custom URL ticked also requiring every
   * visible field filled. Example: 25 disables OK and 60 enables it.
   */
  private class HttpTestTimerWatcher implements TextWatcher
  {
    private final AlertDialog mDialog;

    public HttpTestTimerWatcher(AlertDialog dialog)
    {
      mDialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      final String strDuration = s.toString();
      // if the new value is empty or out of bounds, disable the OK button
      if (!strDuration.equals(""))
      {
        final int duration = Integer.parseInt(strDuration);

        if (duration > 29 && duration < 201)
        {
          // if the url checkbox is also checked, enable the OK button
          final CheckBox checkbox = (CheckBox)mDialog.findViewById(R.id.url_checkbox);

          if (checkbox.isChecked())
          {
            changeOkButtonEnabled(mDialog);
          }
          else
          {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          }
        }
        else
        {
          changeOkButtonDisabled(mDialog);
        }
      }
      else
      {
        changeOkButtonDisabled(mDialog);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  /**
   * Server-field watcher that re-checks the upload size in mEditText: 1 to 9999 enables OK if
   * every visible field is filled, and 0 or 10000 disables it.
   */
  private class HttpSpeedTestWatcher implements TextWatcher
  {
    private final AlertDialog mDialog;
    private final EditText mEditText;

    public HttpSpeedTestWatcher(AlertDialog dialog, EditText editText)
    {
      mDialog = dialog;
      mEditText = editText;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      // if the new value is empty, disable the OK button
      if (!s.toString().equals(""))
      {
        // if the number is not between 1 and 9999, disable the OK button
        String strNrUrl = mEditText.getText().toString();
        // An empty upload size leaves the button as it was.
        if (!strNrUrl.equals(""))
        {

          int nrUrl = Integer.parseInt(strNrUrl);
          if (nrUrl > 0 && nrUrl < 10000)
          {
            changeOkButtonEnabled(mDialog);
          }
          else
          {
            changeOkButtonDisabled(mDialog);
          }
        }
      }
      else
      {
        changeOkButtonDisabled(mDialog);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  /**
   * Looks up the numbers of the tapped contact, super-primary first. Several numbers open dialog 9
   * to choose one, a single number is copied straight into the field, and none changes nothing.
   */
  private class ContactsItemClickListener implements DialogInterface.OnClickListener
  {
    private final Uri PHONE_URI = Phone.CONTENT_URI;
    private final String[] PROJECTION = { Phone._ID, Phone.NUMBER };
    private final String SELECTION = Phone.CONTACT_ID + "=?";

    private final EditText mPhoneView;

    public ContactsItemClickListener(EditText phoneNumberView)
    {
      mPhoneView = phoneNumberView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // The list position equals the cursor row, because the dialog was built from this cursor.
      mContactsCursor.moveToPosition(which);

      final String[] selectionArgs = { mContactsCursor.getString(mContactsCursor.getColumnIndex(Contacts._ID)) };

      // query the phone cursor
      mPhonesCursor = managedQuery(PHONE_URI, PROJECTION, SELECTION, selectionArgs, Phone.IS_SUPER_PRIMARY + " DESC");

      if (mPhonesCursor == null)
      {
        return;
      }

      // More than one number: dialog 9 reads mPhonesCursor, which was just set.
      if (mPhonesCursor.getCount() > 1)
      {
        // let the user pick one of the contact's numbers
        showDialog(9);
      }
      else
      {
        if (mPhonesCursor.moveToFirst())
        {
          mPhoneView.setText(mPhonesCursor.getString(mPhonesCursor.getColumnIndex(Phone.NUMBER)));
          mPhoneView.setSelection(mPhoneView.getText().length());
        }
      }
    }
  }

  /**
   * Call-duration watcher: 1 to 5400 seconds enables OK if every visible field is filled. A sync
   * server with no client script disables it and shows a hint.
   */
  private class CallTextWatcher implements TextWatcher
  {
    private final AlertDialog mDialog;

    public CallTextWatcher(AlertDialog dialog)
    {
      mDialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      final String strprotocol = s.toString();
      sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());

      // True when any of the four client slots has a stored script.
      boolean isFilled = (!sessionManagement.getc1s().isEmpty() || !sessionManagement.getc2s().isEmpty() || !sessionManagement.getc3s().isEmpty() || !sessionManagement.getc4s().isEmpty());

      // if the new value is empty, disable the OK button
      if (!strprotocol.equals(""))
      {
        int duration = Integer.parseInt(strprotocol);

        if (duration > 0 && duration < 5401)
        {
          changeOkButtonEnabled(mDialog);
        }
        else
        {
          changeOkButtonDisabled(mDialog);
        }

      }
      else
      {
        changeOkButtonDisabled(mDialog);
      }
      // an indoor sync server needs B party numbers for its clients
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
      boolean prefEnabled = preferences.getBoolean("IndoorPref", false);
      boolean indoorSyncEabled = preferences.getBoolean("IndoorSync", false);
      int serverOrClient = sessionManagement.getserverorclient();
      // Runs after the duration check, so a missing client script wins over a valid duration.
      if (prefEnabled && indoorSyncEabled && serverOrClient == 1 && !isFilled)
      {
        changeOkButtonDisabled(mDialog);
        Toast.makeText(NewCampaignActivity.this, "Configure B party numbers for client devices", Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  /**
   * Downloads the remote floor plan, makes black pixels transparent, stores it as Base64 under
   * indoormapimage and requests the map again so that mapLoaded redraws with it. The activity is
   * held weakly, and the UI is not touched once it is gone.
   */
  private static class DownloadTask extends AsyncTask<String, Void, Bitmap>
  {

    private final WeakReference<NewCampaignActivity> weakReference;

    public DownloadTask(NewCampaignActivity activity)
    {
      weakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute()
    {
      NewCampaignActivity activity = weakReference.get();

      if (activity != null)
      {
        activity.mProgressBar.setVisibility(View.VISIBLE);

      }
    }

    @Override
    protected Bitmap doInBackground(String... strings)
    {

      URL url = null;
      try
      {
        url = new URL(strings[0]);
      }
      catch (MalformedURLException e)
      {
        e.printStackTrace();
      }
      if (url != null)
      {
        HttpURLConnection conn = null;
        Bitmap bitmap = null;
        try
        {
          // Instrumented by Firebase Performance; the stream is decoded in full before the
          // connection is closed in finally.
          conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
          conn.connect();
          InputStream is = conn.getInputStream();
          BufferedInputStream bis = new BufferedInputStream(is);
          bitmap = BitmapFactory.decodeStream(bis);
          return bitmap;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        finally
        {
          if (conn != null)
          {
            conn.disconnect();
          }
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
      // A failed download hides the progress bar and leaves the stored plan unchanged.
      if (bitmap == null)
      {
        NewCampaignActivity failedActivity = weakReference.get();
        if (failedActivity != null)
        {
          failedActivity.mProgressBar.setVisibility(View.GONE);
        }
        return;
      }

      // This pixel pass runs on the main thread, in onPostExecute, over a mutable copy.
      Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
      int fromColor = Color.parseColor("#000000");

      // make black pixels transparent
      for (int x = 0; x < output.getHeight(); x++)
      {
        // Here x runs over rows and y over columns, the reverse of getTransparentImage, with the
        // same result.
        for (int y = 0; y < output.getWidth(); y++)
        {
          if (output.getPixel(y, x) == fromColor)
          {
            output.setPixel(y, x, Color.TRANSPARENT);
          }
        }
      }

      NewCampaignActivity activity = weakReference.get();

      if (activity != null)
      {
        // The old overlay is removed before the new plan is stored; the new one appears when
        // mapLoaded runs after getMapAsync.
        if (activity.groundOverlay != null)
        {
          activity.groundOverlay.remove();
        }

        SharedPreferences preferences1 = activity.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences1.edit();
        editor.putString("indoormapimage", ConvertBitmapToString(output));
        editor.apply();

        activity.mProgressBar.setVisibility(View.GONE);
        activity.remoteIndoorConfig = false;

        Toast.makeText(activity, "Please, Select starting point in map", Toast.LENGTH_SHORT).show();
        activity.mapFragment.getMapAsync(activity);


      }
    }
  }

  /**
   * Seven rows over mConfig: rows 3 to 6 use the checked layout, whose checkbox shows whether that
   * test is configured, and the others the drop-down layout. Two view types ensure a recycled row
   * keeps the layout it was inflated with.
   */
  private class ConfigAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      return 7;
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }

    @Override
    public int getViewTypeCount()
    {
      return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
      if (hasCheckBox(position))
      {
        // this row has a checkbox
        return 0;
      }

      // this row has a drop-down button
      return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // A recycled view always has the right layout, because getItemViewType splits rows by
      // hasCheckBox.
      TwoLineListItem listItem = (TwoLineListItem)convertView;

      if (listItem == null)
      {
        // inflate the right layout
        final int resId = hasCheckBox(position) ? R.layout.new_campaign_item_checked : R.layout.new_campaign_item_dropdown;
        listItem = (TwoLineListItem)getLayoutInflater().inflate(resId, null);
      }

      listItem.getText1().setText(mTitles[position]);

      // check the checkbox if the test is already added
      if (hasCheckBox(position))
      {
        final CheckBox checkbox = (CheckBox)listItem.findViewById(android.R.id.checkbox);
        checkbox.setChecked(getChecked(position));
      }

      String data = null;

      switch (position)
      {
      case 0: // campaign name
        data = (mConfig.campaignName != null) ? mConfig.campaignName : getString(R.string.untitled);
        break;
      case 1: // iterations
        data = String.valueOf(mConfig.iterations);
        break;
      case 2: // delay
        // Formatted with the delay_seconds string, which takes the delay as its argument.
        data = getString(R.string.delay_seconds, mConfig.delay);
        break;
      case 3: // ping host
        data = mConfig.pingHost;
        break;
      case 4: // http server
        data = mConfig.httpServer;
        break;
      case 5: // stream url
        data = mConfig.streamUrl;
        break;
      case 6: // web test
        data = mConfig.webtestURL;
        break;
      }

      listItem.getText2().setText(data);

      return listItem;
    }

    /**
     * A test counts as added when mConfig.hasTest reports it; uncheckItem clears the fields it
     * depends on.
     */
    private boolean getChecked(int position)
    {
      switch (position)
      {

      case 3:
        return mConfig.hasTest(CampaignConfig.TestType.PING_TEST);
      case 4:
        return mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST);
      case 5:
        return mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST);
      case 6:
        return mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);
      }

      return false;
    }

    /**
     * Removing a test clears its key fields. Example: unticking ping sets the host to null and the
     * packet size to 0.
     */
    public void uncheckItem(int position)
    {
      switch (position)
      {
      case 3:
        mConfig.pingHost = null;
        mConfig.pingPacketSize = 0;
        break;
      case 4:
        mConfig.httpServer = null;
        mConfig.httpConnections = 1;
        break;
      case 5:
        mConfig.streamUrl = null;
        break;
      case 6:
        mConfig.webtestURL = null;
        break;
      }
    }
  }

  /**
   * Probes the iperf server by running the bundled iperf3 client for 2 seconds in reverse mode.
   * Success starts the test service as startTest does. An error retries on a new random port until
   * iperfchecktemp reaches 0, and any other result is shown as a toast after a new port is chosen.
   */
  public class CheckIperfPort extends AsyncTask<Void, Integer, String>
  {
    CampaignConfig config;
    int iperfchecktemp;
    String data;
    private final WeakReference<NewCampaignActivity> weakReference;
    ProgressDialog progressDialog;

    public CheckIperfPort(CampaignConfig config, int iperfchecktemp, NewCampaignActivity activity)
    {
      this.config = config;
      this.iperfchecktemp = iperfchecktemp;
      weakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      NewCampaignActivity activity = weakReference.get();
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage("Checking for Iperf server availability!");
      progressDialog.show();
    }

    @SuppressLint("WrongThread")
    @Override
    protected String doInBackground(Void... voids)
    {
      String cmd, rt = "error";
      String doneCheck;

      NewCampaignActivity activity = weakReference.get();

      // The progress dialog is updated through the main looper because this runs on a worker
      // thread.
      new Handler(Looper.getMainLooper()).post(() -> progressDialog.setMessage("Checking for Iperf server availability!"));
      // UDP adds the bandwidth in Mbit/s and -u. Example: bandwidth 5 and port 5201 give "-i 1 -t
      // 2 -R -b 5m -u -p 5201".
      if (config.iperfIsUDPSelected)
      {
        cmd = "-i 1 -t 2 -R -b " + config.iperfBandwidth + "m -u -p " + config.iperfport;
      }
      else
      {
        cmd = "-i 1 -t 2 -R -p " + config.iperfport;
      }
      String cmd1;
      if(activity!=null)
      {
        // The iperf3 binary is a native library run as a program. The command is later split on
        // single spaces, so no argument may contain a space.
        cmd1 = activity.getApplicationInfo().nativeLibraryDir + "/libiperf3.9.so" + " -c " + config.iperfUrl + " " + cmd + " --forceflush";
      }
      else
      {
        cmd1 =  "" + " -c " + config.iperfUrl + " " + cmd + " --forceflush";
      }
      android.util.Log.e("CMD1------", cmd1);
      Process process = null;
      try
      {
        ProcessBuilder builder = new ProcessBuilder(cmd1.split(" "));
        // stderr is merged, so error lines are read from the same stream as normal output.
        builder.redirectErrorStream(true);
        process = builder.start();
        InputStream is = process != null ? process.getInputStream() : null;
        InputStreamReader isr = new InputStreamReader(is);

        BufferedReader readBuffer = new BufferedReader(isr);
        new Handler(Looper.getMainLooper()).post(() -> progressDialog.setMessage("Trying to Connect to the Iperf server port"));
        // Reads output lines, and a line containing Done, sender or order counts as success. If
        // the stream ends while the process is still running, or after a non-zero exit, the
        // resulting exception is caught below and the result is "error".
        while (true)
        {
          doneCheck = readBuffer.readLine();
          if (doneCheck == null && process.exitValue() == 0)
          {
            break;
          }
          else
          {
            if (doneCheck.contains("Done") || doneCheck.contains("sender"))
            {
              readBuffer.close();
              isr.close();
              return "success";
            }
            else if (doneCheck.contains("order"))
            {
              readBuffer.close();
              isr.close();
              if (process != null)
              {
                process.destroy();
              }
              return "success";
            }
          }
        }
        process.waitFor();
        readBuffer.close();
        isr.close();
        if (process != null)
        {
          process.destroy();
        }
        // Reached only after the stream ended, so doneCheck is null here and the result is
        // "error".
        return doneCheck != null ? doneCheck : rt;
      }
      catch (InterruptedException | IOException | RuntimeException e)
      {
        rt = "error";
      }
      finally
      {
        if (process != null)
          process.destroy();
      }
      return rt;
    }

    @Override
    protected void onPostExecute(String data)
    {
      super.onPostExecute(data);
      NewCampaignActivity activity = weakReference.get();

      if (activity.isDestroyed())
      {
        return;
      }

      if (progressDialog != null && progressDialog.isShowing())
      {
        progressDialog.dismiss();
      }

      // On an error, mConfig gets a new random port and one try fewer remains. Example: startTest
      // passes 4, so at most four probes run before the failure toast.
      if (data.equals("error"))
      {

        mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
        iperfchecktemp = iperfchecktemp - 1;
        if (iperfchecktemp == 0)
        {
          Toast.makeText(activity, "Error occurred, Please try run again!", Toast.LENGTH_SHORT).show();
        }
        else
        {
          android.util.Log.e("CHECKCHECK", iperfchecktemp + " times");
          progressDialog.setMessage("Retrying with other server port");
          new CheckIperfPort(mConfig, iperfchecktemp, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
      else if (data.equals("success"))
      {
        // With UDP selected, the upload flag is cleared before the config is sent.
        if (mConfig.iperfIsUDPSelected)
        {
          mConfig.isUploadSelectedForIperf = false;
        }
        // Same start sequence as startTest, with the action and extra key written literally
        // instead of using CallTestService's constants.
        startService(new Intent(activity, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK));
        android.util.Log.d("testing", "startTest: uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG");
        startActivity(new Intent(activity, OngoingResultsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK));
        // broadcast that the test list has started
        activity.sendBroadcast(new Intent("Start nonstop test list"));
        setResult(RESULT_OK);
        finish();
      }
      else
      {
        // Any other final result gets a new port and is shown to the user; no retry follows.
        mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
        Toast.makeText(activity, data, Toast.LENGTH_SHORT).show();
      }
    }
  }

    /*
     * Text watcher that checks the entered number and the indoor sync settings,
     * then enables or disables the OK button of the dialog.
     */
    private class CallTextNumberWatcher implements TextWatcher {
        private final AlertDialog mDialog;
        private final EditText mEditText;

        public CallTextNumberWatcher(AlertDialog mDialog, EditText mEditText) {
            this.mDialog = mDialog;
            this.mEditText = mEditText;
        }

        /**
         * callbacks after the text properties are changed
         *
         * @param s Text property that has been modified
         */
        @Override
        public void afterTextChanged(Editable s) {
            String userTextFieldB = s.toString();
            sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
            // True when at least one client B party number is configured.
            boolean cnum = !sessionManagement.getc1s().isEmpty();
            if (!sessionManagement.getc2s().isEmpty()) {
                cnum = true;
            }
            if (!sessionManagement.getc3s().isEmpty()) {
                cnum = true;
            }
            if (!sessionManagement.getc4s().isEmpty()) {
                cnum = true;
            }
            // Logic for the disabling button.
            if (!userTextFieldB.equals("")) {
                // Number entered: the duration in mEditText must be 1 to 5400 seconds when it is
                // present. Example: 6000 disables OK, and an empty duration leaves the decision to
                // the fill check.
                String passText = mEditText.getText().toString();
                if (!passText.equals("")) {
                    int number = Integer.parseInt(passText);
                    if (number > 0 && number < 5401){
                        changeOkButtonEnabled(mDialog);
                    } else {
                        changeOkButtonDisabled(mDialog);
                    }
                } else {
                    changeOkButtonEnabled(mDialog);
                }
               
                
            } else {
                changeOkButtonDisabled(mDialog);
                
            }
           
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
            boolean mPref = sharedPref.getBoolean("IndoorPref", false);
            boolean mSync = sharedPref.getBoolean("IndoorSync", false);
            int mode = sessionManagement.getserverorclient();


            // Indoor sync server rule, applied after the duration check: without any client
            // script, OK is disabled and a hint is shown.
            if (mPref && mSync && mode == 1 && (cnum == false)) {
                changeOkButtonDisabled(mDialog);
                Toast.makeText(NewCampaignActivity.this, "Configure B party numbers for client devices", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Unused Override method
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Unused Override method
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
