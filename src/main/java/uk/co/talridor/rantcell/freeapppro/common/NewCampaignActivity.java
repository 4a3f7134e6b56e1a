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

public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback {

    public static final String PREFES_NAME = "EXPORT";
    public static final  String PREFS_NAME = "SkipPref";
    public CheckBox dontShowAgain ;
    public static final String EXTRA_CONFIG = "config";
    private static final Uri APN_URI = Uri.parse("content://telephony/carriers");

    private static final String TAG = "exception error";

    private static final int DIALOG_CONFIRM_CANCEL = 7;
    private static final int DIALOG_CONTACTS = 8;
    private static final int DIALOG_CONTACTS_PHONES = 9;
    private static final int DIALOG_CONTACT_SMS = 10;

    private static final String TAG_CAMPAIGNCONFIG = "uk.co.talridor.rantcell.freeapppro.common.CampaignConfig";

    private static final int ITEM_CAMPAIGN_NAME = 0;
    private static final int ITEM_ITERATIONS = 1;
    private static final int ITEM_DELAY = 2;
    private static final int ITEM_PINGTEST = 3;
    private static final int ITEM_HTTPSPEEDTEST = 4;
    private static final int ITEM_STREAMTEST = 5;
    private static final int ITEM_WEBTEST = 6;
    private static final int NUM_ITEMS = 7;

    private static final long MIN_CLICK_INTERVAL = 1000;

    private static final int MAX_NON_STOP_ITERATION = 10;

    private static final int MIN_DELAY = 0;

    public static String remotemarkers = null;

    /**
     * These are the bounds used for the ping test value.
     */
    private final int pingMin = 32;
    private final int pingMax = 65500;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment = null;

    private boolean remoteIndoorConfig = false;
    private boolean isMultiIndoorEnable = false;

    private ListView mListView;
    private boolean mModified;
    public boolean mUploadPref = true;

    private String[] mTitles;
    private long mLastClickTime;

    private Menu menuOption;

    private CampaignConfig mConfig;
    private CampaignConfig mConfigOrig;
    private CampaignConfig mnConfig;
    private ConfigAdapter mConfigAdapter;
    private NetworkView mNetworkView;

    private Cursor mContactsCursor;
    private Cursor mPhonesCursor;

    private DialogInterface.OnClickListener mContactsClickListener;
    private DialogInterface.OnClickListener mPhoneClickListener;

    private Handler mHandler;

    private NetworkMonitor mNetworkMonitor;

    private double mLong;
    private double mLat;
    SharedPreferences nonstoptest;
    public static LatLng mLatLong;
    private GroundOverlay groundOverlay;
    private View mIndoorMap;
    boolean Runningtestcheck;
    private SharedPreferences sharedPrefs;
    boolean mIndoorEnable;
    boolean isAppProEdition;
    String passPhrase;

    private SessionManagement sessionManagement;

    ImageView btimage1,btimage2,btimage3,btimage4;
    ConstraintLayout indoorsynclayout;

    private Handler srhandler;

    private AlertDialog alertDialogForCellTower;
    private View cellTowerLayout;
    int mEXPORT;
    LinearLayout mProgressBar;
    ProgressDialog pdia;
    TextView titletv;

    boolean tgnetwork = false;
    boolean fgnetwork = false;
    boolean gsmWithWifinetwork = false;
    boolean cdmaWithWifignetwork = false;
    boolean cdmaWithoutWifinetwork = false;
    boolean twognetwork = false;
    boolean nonetwork = false;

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
    String DefaultServerKey = "YOUR_DEFAULT_SERVER_KEY";
    String SecondryServerKey = "YOUR_SECONDARY_SERVER_KEY";

    List<String> cellList = new ArrayList<>();

    String server_address = ApplicationSettings.getPref("url_address", null);

    private String httpWebDefaultURL = "https://www.google.com"; // Default URL for web test

    /**
     * This is built at field initialisation from the url_address preference. If that preference is
     * unset, the string starts with "null".
     */
    private final String CellTowerForUrl = server_address + "/service/cellavailableinfo";

    int checkiperf = 0;
    int totalbluetoothavailable = 0;
    int totalbluetoothcheck = 0;

    /**
     * Posting this runnable delays map setup until it runs, and it uses whatever mMap holds at
     * that moment.
     */
    Runnable addADelayInMapLoad = new Runnable() {
        @Override
        public void run() {
            mapLoaded(mMap);
        }
    };

    /**
     * The PNG encoding ignores the quality argument and is lossless. The result uses
     * Base64.DEFAULT, which inserts line breaks into the returned string.
     */
    public static String ConvertBitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * A missing or malformed "CellDetails" preference yields an empty array instead of throwing.
     * The empty default string fails to parse and falls through to the catch.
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
     * This fires a one-shot background request that records whether sending is allowed in
     * "canSend" and "nextTimeUsage". The activity reference is captured for the alerts posted back
     * to the UI thread.
     */
    public static void checkEligibility(NewCampaignActivity _this)
    {
        final class checkEligibility extends AsyncTask<Void, Boolean, Boolean> {
            SharedPreferences myPrefs;
            String Email;

            checkEligibility ()
            {
                // The email is read when the task is built, on the calling thread, so the request
                // uses the value at construction time.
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


                    String url_address = ApplicationSettings.getPref("url_address", null)+"/service/checktimeusage";

                    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

                    BasicHttpParams params1 = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params1, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params1, "UTF-8");

                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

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

                    HttpResponse httpResponse = FirebasePerfHttpClient.execute(client,httppost);
                    HttpEntity entity = httpResponse.getEntity();


                    // This second params object is never attached to any client, so its timeouts
                    // have no effect on the request above.
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 10000);
                    HttpConnectionParams.setSoTimeout(params, 10000);
                    int statuscode = httpResponse.getStatusLine().getStatusCode();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_this);
                    SharedPreferences nextTimeSp = PreferenceManager.getDefaultSharedPreferences(_this);

                    // Status 200 allows sending. Status 402 and 412 both block sending and clear
                    // nextTimeUsage, but they show different alerts. Any other status, or a failed
                    // request, leaves both preferences unchanged.
                    if(statuscode == 200){
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean( "canSend"
                                , true );
                        editor.apply();
                        try {
                            // A response without a string "message" field still leaves canSend
                            // true. Only nextTimeUsage is then left unchanged.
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
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean( "canSend"
                                , false );
                        editor.apply();

                        // The alert touches UI, so it is posted to the main looper from this
                        // background thread. A delay of 0 just queues it.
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

                // The result is always true and onPostExecute ignores it. The outcome is seen only
                // through the preferences and the alerts.
                return true;
            }


            @Override
            protected void onPostExecute(Boolean isEligible) {

            }
        }
        checkEligibility req = new checkEligibility();
        req.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Rantcell);

        String check = GenerationManager.getNetworkType(this);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        isAppProEdition = sharedPrefs.getBoolean("AppIsPro", false);

        SharedPreferences myrefs = PreferenceManager.getDefaultSharedPreferences(this);
        nonstoptest = PreferenceManager.getDefaultSharedPreferences(this);
        Runningtestcheck = myrefs.getBoolean("testRunningStatusnew", false);

        passPhrase = sharedPrefs.getString("PWPassphrase", "unknown");

        mHandler = new Handler();

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // This lifts every main-thread StrictMode check for the thread, so disk and network calls
        // made directly on it in this activity are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if( savedInstanceState != null ) {
            // On recreation the config comes back from the saved state under this exact key, so
            // the intent is not read again. Any FTP password, iperf port or savePassword change
            // made below is kept and not redone.
            mConfig = (CampaignConfig) savedInstanceState.getParcelable("uk.co.talridor.rantcell.freeapppro.common.CampaignConfig");
        } else {
            mConfig = (CampaignConfig) getIntent().getParcelableExtra(EXTRA_CONFIG);

            if (mConfig != null) {

                // A password that arrives with the intent is marked to be kept. This check runs
                // before the default-key fill below, so a key filled in here never sets
                // savePassword.
                if (mConfig.ftpPassword != null) {
                    mConfig.savePassword = true;
                }

                // Saving FTP password for default server
                if (mConfig.ftpServer != null && mConfig.ftpPassword == null) {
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

                    mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
                }

            } else {
                // With no saved state and no intent extra, the activity starts from a fresh
                // default config, so mConfig is never null after this block.
                mConfig = new CampaignConfig(getApplicationContext());
            }
        }

        // The untouched copy is taken only after the intent-driven changes above. Comparisons
        // against mConfigOrig therefore treat the filled-in password and the new random port as
        // the starting state, not as user edits.
        mConfigOrig = mConfig.clone();
        mTitles = getResources().getStringArray(R.array.new_campaign_titles);
        mConfigAdapter = new ConfigAdapter();

        mListView = new ListView(this);
        mListView.setOnItemClickListener((parent, v, position, id) ->
                NewCampaignActivity.this.onListItemClick((ListView) parent, v, position, id));
        mListView.setAdapter(mConfigAdapter);
        mListView.setId(android.R.id.list);

        mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_all_monitor, null);

        // CDMA network check
        if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)    {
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
        // A remote "Indoor" test type forces the indoor map on even when the IndoorPref preference
        // is off.
        if( extras != null && extras.get("testtype") != null && extras.get("testtype").equals("Indoor")) {
            remoteIndoorConfig = true;
        }
        // The assignment inside the condition runs first, so mIndoorEnable always holds the
        // preference value, even when the remote flag is what enables the map.
        if((mIndoorEnable = sharedPrefs.getBoolean("IndoorPref", false))||remoteIndoorConfig) {

            mIndoorMap = getLayoutInflater().inflate(R.layout.new_map_fragment, null);

            mNetworkView.addView(mIndoorMap, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // This lookup depends on the map fragment declared in the inflated indoor layout. If
            // the id is absent, mapFragment is null and getMapAsync throws.
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            // The map stays hidden until something later makes it visible. getMapAsync has already
            // been requested so the map can load while hidden.
            mIndoorMap.setVisibility(View.GONE);

        }

        // The list is added after the optional map view, so it sits after the map inside the
        // monitor layout.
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

        // remotemarkers is static and outlives this activity. It is cleared before
        // configIndoorTestRemotely so markers from an earlier launch cannot carry over.
        remotemarkers= null;
        configIndoorTestRemotely(extras);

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

        // The Bluetooth status row is shown only when indoor mode and indoor sync are both on and
        // the session role value is 1.
        if (indoorpref && isIndoorsyncChecked && getserverorclient==1) {

            indoorsynclayout.setVisibility(View.VISIBLE);

            Database database = Database.openDatabase(NewCampaignActivity.this, "SyncUUIDtable.db");

            ArrayList<IndoorSyncActivity.DeviceModel> uuidMasterModels = database.getDeviceModelList();

            try {

                if (uuidMasterModels != null){
                    totalbluetoothavailable = uuidMasterModels.size();
                    // Only the first four devices have an indicator. Entries at index 4 and beyond
                    // count toward totalbluetoothavailable but never toward totalbluetoothcheck.
                    // For example, 6 devices with all btstatus 1 give available 6 and checked 4.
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
                if (database!=null)
                    database.closeDatabase();
            }

        }
    }

}
