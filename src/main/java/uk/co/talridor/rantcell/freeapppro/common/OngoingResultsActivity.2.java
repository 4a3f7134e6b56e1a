/*
 * Builds the live results screen shown while a test runs. onCreate picks a NetworkView layout by
 * phone type and data network. Depending on the IndoorPref and IsSsvEnabled preferences it then
 * adds an indoor floor-plan map, a normal map with per-test tables, or only an expandable results
 * list. It binds CallTestService with this activity as the ServiceConnection and registers a
 * receiver that opens the results view once the menu exists; in multi-device indoor mode it also
 * colours Bluetooth status icons from a local database. uiUpdate fills the indoor network tables
 * from mNetworkMonitor, so that field must be set before it is called, and the static lists hold
 * indoor map state shared beyond a single instance.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.IndoorSyncActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;

public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection, OnMapReadyCallback,
        BluetoothService1.SyncTestData {


 /**
  * Static, so it outlives the activity; it is reset to null at the start of each indoor session so
  * an image from an earlier run is not reused.
  */
 private static Bitmap decodedImage;


    /**
     * Points for the indoor map, recreated only when indoor mode starts; outside indoor mode it
     * keeps whatever an earlier indoor instance left, or null.
     */
    private static List<LatLng> list;
    /**
     * Marker scale, 0.5 by default and set to 0.25 in onCreate on tablets; being static, the
     * tablet value then stays for later instances.
     */
    private static float markerSize = 0.5f;

    /**
     * Parsed from NewCampaignActivity.remotemarkers at indoor start; when that string is null or
     * fails to parse, the previous static value is kept.
     */
    private static JSONObject remoteJsonObject;

    /**
     * Created fresh in indoor mode only, as are the polyline lists below.
     */
    List<Marker> markerList;
    private static List<Integer> timeList;
    List<PolylineOptions> listPolylineOption;
    List<Polyline> listPolyLine;
    static List<Marker>   remoteMarkerList;
    /**
     * Geographic origin of the floor plan, read from the "Indoormap" preferences in indoor mode;
     * both fields start at 0.0, which becomes the default when a key is absent.
     */
    double Lat, Long;
    /**
     * Read only inside the indoor branch, so it stays false otherwise; together with mIndoorEnable
     * it gates the Bluetooth icon row and the status receivers.
     */
    private boolean isMultiIndoorEnable;
    ImageView btimage1,btimage2,btimage3,btimage4;
    TableLayout indoorsynclayout;

    private NetworkMonitor mNetworkMonitor;

    /**
     * Cleared in every onCreate and pointed at this instance only in indoor mode, so code that
     * reads it sees null whenever indoor mode is off.
     */
    public static WeakReference<OngoingResultsActivity> weakReference;
    /**
     * All four handlers are created in onCreate on the main thread, so anything posted to them
     * runs on the UI thread.
     */
    private Handler mHandler;
    private Handler mapHandler;
    private Handler srhandler;
    private Handler mMapHandler;

    private ExpandableListView mLatestView;
    private View mIndoorMap;
    ConstraintLayout constraintLayout;
    private NetworkView mNetworkView;

    /**
     * Reset to 0 at every indoor start.
     */
    private int markerCount;
    Thread thread;
    SupportMapFragment mapFragment;
    /**
     * Read only when indoor mode is off; it selects the normal map with per-test tables instead of
     * the plain results list.
     */
    private boolean isSsvTestSelected;
    TableLayout pinglayout, calllayout, smslayout, iperfdownload, iperfupload;
    RelativeLayout httplayout, speedlayout;
    /**
     * Colour codes loaded from resources in the SSV branch only; it stays null in the other modes.
     */
    private String[] azimuthHexCode;
    boolean mIndoorEnable;
    TextView titletv;
    public double downloadRate;
    /**
     * Floor-plan height, width and bearing from the "Indoormap" preferences, each 0 when not
     * stored.
     */
    float mapheight;
    float maprotate;
    float mapwidth;
    /**
     * The receiver registered in onCreate acts only once this menu reference is non-null.
     */
    Menu menu_2;
    SharedPreferences sharedpreferences;
    /**
     * The receiver needs this to be true and clears it after calling startViewResults, so one
     * arming triggers the call at most once.
     */
    boolean once;
    /**
     * Network-kind flags are assigned only in the CDMA branch of onCreate; on other phone types
     * all of them keep their default false.
     */
    boolean tgnetwork;
    boolean twognetwork;
    boolean nonetwork;
    boolean fgnetwork;
    boolean gsmWithWifinetwork;
    boolean cdmaWithWifignetwork;
    boolean cdmaWithoutWifinetwork;
    private BroadcastReceiver mReceiver;
    /**
     * Produced on a background thread started in onCreate, so it is null until that thread
     * finishes and readers must handle null.
     */
    private BitmapDescriptor floorPlanImage;
    /**
     * One receiver is registered for six status actions in multi-device indoor mode.
     */
    BroadcastReceiver brboxcampaign;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Markers are drawn at quarter scale on tablets to suit the larger screen.
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.isTab)) {
            markerSize = 0.25f;
            System.out.println("tablet");
        }

        // Read before any layout is chosen, because the CDMA branch compares it with "WIFI" to
        // pick its layout.
        String networkType = GenerationManager.getNetworkType(this);
        // The theme is set before any view is inflated so that it applies to them.
        setTheme(R.style.Theme_Rantcell);
        mHandler = new Handler();
        mapHandler = new Handler();
        mMapHandler = new Handler();
        srhandler = new Handler();
        // Lifts StrictMode thread checks on the main thread, so blocking disk or network calls
        // made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mLatestView = new ExpandableListView(this);
        // Gives the list the framework's android.R.id.list id.
        mLatestView.setId(android.R.id.list);
        // Default layout for every non-CDMA phone; the CDMA branch below replaces it.
        mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_all_monitor, null);
        // Cleared here so the static field never keeps pointing at an earlier instance when this
        // one is not in indoor mode.
        weakReference = null;
        // CDMA phones get one of two CDMA layouts depending on whether the current network type is
        // WIFI; the choice is recorded in the flags and in the "cdma" preference.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            ApplicationSettings.putPref("cdma", true);

            if (networkType.equals("WIFI")) {
                mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_cdma_wifi_monitor, null);
                tgnetwork = false;
                fgnetwork = false;
                gsmWithWifinetwork = false;
                cdmaWithWifignetwork = true;
                twognetwork = false;
                nonetwork = false;
            } else {
                mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_cdma_monitor, null);
                tgnetwork = false;
                fgnetwork = false;
                gsmWithWifinetwork = false;
                twognetwork = false;
                cdmaWithoutWifinetwork = true;
                nonetwork = false;
            }

        } else {
            ApplicationSettings.putPref("cdma", false);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // IndoorPref selects indoor floor-plan mode; when it is off, IsSsvEnabled chooses between
        // the normal map and the plain list.
        mIndoorEnable = prefs.getBoolean("IndoorPref", false);

        if (mIndoorEnable) {
            weakReference = new WeakReference<>(this);
            isMultiIndoorEnable = prefs.getBoolean("IndoorSync", false);
            this.floorPlanImage = null;
            decodedImage = null;
            // activity_maps holds the R.id.map fragment, so it is inflated and attached first;
            // getMapAsync then delivers the map to this activity through OnMapReadyCallback.
            mIndoorMap = getLayoutInflater().inflate(R.layout.activity_maps, null);
            mNetworkView.addView(mIndoorMap, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            // Every indoor start gets empty point, marker, time and polyline lists, so results
            // from an earlier session are not carried over.
            list = new ArrayList<LatLng>();
            markerList = new ArrayList<Marker>();
            timeList = new ArrayList<Integer>();
            listPolylineOption = new ArrayList<PolylineOptions>();
            listPolyLine = new ArrayList<Polyline>();
            remoteMarkerList = new ArrayList<Marker>();
            sharedpreferences = getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
            // Coordinates are stored as strings; with no stored value the default
            // String.valueOf(0.0) gives "0.0", which parses back to 0.0.
            Lat = Double.parseDouble(sharedpreferences.getString("latitude", String.valueOf(Lat)));
            Long = Double.parseDouble(sharedpreferences.getString("longitude", String.valueOf(Long)));
            this.mapheight = sharedpreferences.getFloat("height", 0);
            this.mapwidth = sharedpreferences.getFloat("width", 0);
            this.maprotate = sharedpreferences.getFloat("bearing", 0);

            markerCount = 0;
            // The floor plan is built off the main thread and assigned whenever it finishes,
            // without waiting here.
            new Thread(() -> floorPlanImage = FloorPlanImage(sharedpreferences, getApplicationContext())).start();
            try {
                // Malformed remote marker text is only logged, which leaves remoteJsonObject
                // unchanged.
                if (NewCampaignActivity.remotemarkers != null) {
                    remoteJsonObject = new JSONObject(NewCampaignActivity.remotemarkers);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // In indoor mode the results list goes under the map inside the same NetworkView.
            mNetworkView.addView(mLatestView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            this.isSsvTestSelected = prefs.getBoolean("IsSsvEnabled", false);
            if (this.isSsvTestSelected) {

                // The SSV branch inflates a normal map and a parameter panel, adds both, then
                // hides network_layout and shows normal_map_layout in their place.
                mIndoorMap = getLayoutInflater().inflate(R.layout.normalmapview, null);
                mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
                View mNormalMap = getLayoutInflater().inflate(R.layout.normal_map_network_params, null);
                mNetworkView.addView(mNormalMap, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                mNetworkView.addView(mIndoorMap, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mNetworkView.findViewById(R.id.network_layout).setVisibility(View.GONE);
                mNetworkView.findViewById(R.id.normal_map_layout).setVisibility(View.VISIBLE);
                azimuthHexCode = getResources().getStringArray(R.array.azimuth_hex_color_code);

                // Test result tables are looked up in the inflated map view, not in the activity,
                // because the content view has not been set yet.
                pinglayout = mIndoorMap.findViewById(R.id.pinglayout);
                httplayout = mIndoorMap.findViewById(R.id.httplayout);
                speedlayout = mIndoorMap.findViewById(R.id.speedlayout);
                calllayout = mIndoorMap.findViewById(R.id.calllayout);

                smslayout = mIndoorMap.findViewById(R.id.smslayout);

                iperfdownload = mIndoorMap.findViewById(R.id.table_layout_for_download);

                iperfupload = mIndoorMap.findViewById(R.id.table_layout_for_upload);

            } else {
                // With neither indoor nor SSV enabled, the results list fills the whole view.
                mNetworkView.addView(mLatestView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        // Set only after every child view is attached; the findViewById calls below depend on
        // this.
        setContentView(mNetworkView);

        if(mIndoorEnable) {


             // Indoor mode hides the standard network panel and shows the map panel instead.
             constraintLayout = mNetworkView.findViewById(R.id.network_layout);
            constraintLayout.setVisibility(View.GONE);
            mNetworkView.findViewById(R.id.normal_map_layout).setVisibility(View.VISIBLE);
            thread = new Thread() {
                @Override
                public void run() {
                }
            };
        }

        this.downloadRate = 1.0;
        // The toolbar is looked up from the content view set above, so this must follow
        // setContentView.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar((toolbar));
        titletv = findViewById(R.id.text_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // BIND_AUTO_CREATE creates CallTestService if it is not already running; the connection
        // callbacks arrive on this activity.
        Intent intent = new Intent(this, CallTestService.class);

        bindService(intent, this, Context.BIND_AUTO_CREATE);
        // Broadcasts with the "Start View Results" action open the results view through the menu,
        // guarded by the once flag and a non-null menu_2.
        IntentFilter intentFilter = new IntentFilter("Start View Results");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (once && !(menu_2 == null)) {
                    startViewResults(menu_2);
                    once = false;
                }
            }
        };

        // From API 33 the overload with a flag is used with RECEIVER_EXPORTED; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }

        // Keeps the screen on and shows this window over the lock screen for the length of the
        // test.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        SessionManagement sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
        // Only when this returns 1 and multi-device indoor mode is on is the Bluetooth status row
        // shown and coloured.
        int getserverorclient = sessionManagement.getserverorclient();
        if (isMultiIndoorEnable && getserverorclient==1) {
            btimage1 = mNetworkView.findViewById(R.id.inbtimage1);
            btimage2 = mNetworkView.findViewById(R.id.inbtimage2);
            btimage3 = mNetworkView.findViewById(R.id.inbtimage3);
            btimage4 = mNetworkView.findViewById(R.id.inbtimage4);
            indoorsynclayout = mNetworkView.findViewById(R.id.indoorsynclayout);
            indoorsynclayout.setVisibility(View.VISIBLE);
            // The device list is read from SyncUUIDtable.db and the database is closed right
            // after.
            Database database = Database.openDatabase(this, "SyncUUIDtable.db");
            ArrayList<IndoorSyncActivity.DeviceModel> deviceModel = database.getDeviceModelList();

            if (deviceModel != null) {
                try {
                    // List index i colours icon i+1, for the first four entries only; for example
                    // [btstatus 0, btstatus 1] turns only btimage2 green, and entries beyond the
                    // fourth are ignored.
                    for (int i = 0; i < deviceModel.size(); i++) {
                        if (deviceModel.get(i).btstatus == 1 && i == 0) {
                            btimage1.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
                        }
                        if (deviceModel.get(i).btstatus == 1 && i == 1) {
                            btimage2.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
                        }
                        if (deviceModel.get(i).btstatus == 1 && i == 2) {
                            btimage3.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
                        }
                        if (deviceModel.get(i).btstatus == 1 && i == 3) {
                            btimage4.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
                        }
                    }
                }catch(Exception e){
                    // An exception stops colouring the remaining icons but does not skip closing
                    // the database.
                    e.printStackTrace();
                }
            }
            if (database != null)
                database.closeDatabase();
        }
        // The same receiver is registered once per status action (four status boxes, markers and
        // abort), each with its own filter.
        if (isMultiIndoorEnable && mIndoorEnable) {
            IntentFilter filter = new IntentFilter("statusboxcamp");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(brboxcampaign, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(brboxcampaign, filter);
            }
            filter = new IntentFilter("statusbox2camp");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(brboxcampaign, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(brboxcampaign, filter);
            }
            filter = new IntentFilter("statusbox3camp");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(brboxcampaign, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(brboxcampaign, filter);
            }
            filter = new IntentFilter("statusbox4camp");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(brboxcampaign, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(brboxcampaign, filter);
            }
            filter = new IntentFilter("bmarkers");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(brboxcampaign, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(brboxcampaign, filter);
            }
            filter = new IntentFilter("babort");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(brboxcampaign, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(brboxcampaign, filter);
            }
        }

    }

    /**
     * Fills the indoor network tables from mNetworkMonitor, which must be non-null; the table
     * views come from the indoor layout. Only the GSM path shows tab 1; any other phone type hides
     * it.
     */
    @SuppressWarnings("deprecation")
    private void uiUpdate(TelephonyManager telephonyManager) {
        TextView textView = findViewById(R.id.opname_value1);
        TextView textView1 = findViewById(R.id.network_type1);
        TextView textView2 = findViewById(R.id.data_type1);

        // Operator, network type and data type are shown for every phone type before the GSM
        // check.
        String operatorName = mNetworkMonitor.getOpName();
        String networkType = mNetworkMonitor.getAdvanceNetworkType();
        String dataType = mNetworkMonitor.getAdvanceDataType();

        textView.setText(operatorName);
        textView1.setText(networkType);
        textView2.setText(dataType);

        TableLayout tableLayoutWifi = findViewById(R.id.indoorWifiLayout);
        TableLayout tableLayoutLte = findViewById(R.id.indoorLte);
        TableLayout tableLayoutTabs1 = findViewById(R.id.indoorMapTab1);
        TableLayout tableLayoutNr = findViewById(R.id.indoorNr_layout);

        // The tables are filled when the phone type is GSM or when the monitor reports GSM, which
        // covers cases where the two disagree.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM || this.mNetworkMonitor.isGsm()) {
            tableLayoutTabs1.setVisibility(View.VISIBLE);

            TextView mccTextView = findViewById(R.id.custom_network_params_value);
            TextView mncTextView = findViewById(R.id.custom_network_params_value1);
            TextView parameterOneTextView = findViewById(R.id.custom_network_params2);
            TextView parameterTwoTextView = findViewById(R.id.custom_network_params3);
            TextView parameterThreeTextView = findViewById(R.id.custom_network_params4);
            TextView parameterFourTextView = findViewById(R.id.custom_network_params5);
            TextView parameterFiveTextView = findViewById(R.id.custom_network_params6);

            TextView valueOneTextView = findViewById(R.id.custom_network_params_value2);
            TextView valueTwoTextView = findViewById(R.id.custom_network_params_value3);
            TextView valueThreeTextView = findViewById(R.id.custom_network_params_value4);
            TextView valueFourTextView = findViewById(R.id.custom_network_params_value5);
            TextView valueFiveTextView = findViewById(R.id.custom_network_params_value6);

            String lteRsrp = mNetworkMonitor.getlteRsrp();
            String lteRsrq = mNetworkMonitor.getlteRsrq();
            String rssi = mNetworkMonitor.getRssi();
            String mcc = mNetworkMonitor.getMcc();
            String mnc = mNetworkMonitor.getMnc();
            // "?" marks a value the monitor could not read
            mcc = mcc.equalsIgnoreCase("?") ? "NS" : mcc;
            mnc = mnc.equalsIgnoreCase("?") ? "NS" : mnc;
            mccTextView.setText(mcc);
            mncTextView.setText(mnc);

            // The fourth and fifth rows are made visible on each call because the 2G branch hides
            // them; without this they would stay hidden after a switch from 2G to 4G or 3G.
            valueFourTextView.setVisibility(View.VISIBLE);
            valueFiveTextView.setVisibility(View.VISIBLE);
            parameterFourTextView.setVisibility(View.VISIBLE);
            parameterFiveTextView.setVisibility(View.VISIBLE);
            // Branches are checked in the order 4G, 2G, 3G; if none matches, the labels and values
            // keep what an earlier call set.
            if (mNetworkMonitor.is4G()) {
                parameterOneTextView.setText(R.string.snr);
                parameterTwoTextView.setText(R.string.cqi);
                parameterThreeTextView.setText(R.string.lte_pci);

                String lteSnr = mNetworkMonitor.getMlteSnr();
                String lteCqi = mNetworkMonitor.getMlteCqi();
                String ltePci = mNetworkMonitor.getltePCI();

                valueOneTextView.setText(lteSnr);
                valueTwoTextView.setText(lteCqi);
                valueThreeTextView.setText(ltePci);
                valueFourTextView.setText(lteRsrp);
                valueFiveTextView.setText(lteRsrq);
                tableLayoutLte.setVisibility(View.VISIBLE);

                TextView valueSixTextView = findViewById(R.id.custom_network1_params_value);
                TextView valueSevenTextView = findViewById(R.id.custom_network1_params_value1);
                TextView valueEightTextView = findViewById(R.id.custom_network1_params_value2);
                TextView valueNineTextView = findViewById(R.id.custom_network1_params_value3);

                // Both parts stay 0 when the cell id is not numeric, so they show as "NS" below.
                int callid = 0;
                int highCallid = 0;
                String cellid = mNetworkMonitor.getCid();
                String lac1 = mNetworkMonitor.getLac();

                // split the LTE cell id into its high part and low byte
                try {
                    // Worked example: cell id "70000" gives 70000 / 256 = 273 and 70000 % 256 =
                    // 112.
                    highCallid = Integer.parseInt(cellid) / 256;
                    callid = Integer.parseInt(cellid) % 256;
                } catch (NumberFormatException ne) {
                    Log.e("errorlog", " lte Cid Error ");
                }
                String lowCallid = String.valueOf(callid);
                String highcallidStr = String.valueOf(highCallid);
                valueSixTextView.setText(cellid);
                valueSevenTextView.setText(lac1);
                // A zero part is shown as "NS"; this covers both a parse failure and a real zero
                // value.
                valueEightTextView.setText("0".equalsIgnoreCase(String.valueOf(lowCallid)) ? "NS" : String.valueOf(lowCallid));
                valueNineTextView.setText("0".equalsIgnoreCase(String.valueOf(highcallidStr)) ? "NS" : String.valueOf(highcallidStr));

                // The NR table is shown only while the monitor reports an NR connection and is
                // hidden otherwise.
                if (mNetworkMonitor.isNRConnected()) {
                    tableLayoutNr.setVisibility(View.VISIBLE);

                    TextView ssRsrpTextView = findViewById(R.id.indoor_ssRsrp_value);
                    TextView ssRsrqTextView = findViewById(R.id.indoor_ssRsrq_value);
                    TextView ssSinrTextView = findViewById(R.id.indoor_ssSinr_value);

                    ssRsrpTextView.setText(mNetworkMonitor.getNrSsRSRP());
                    ssRsrqTextView.setText(mNetworkMonitor.getNrSsRSRQ());
                    ssSinrTextView.setText(mNetworkMonitor.getNrSsSINR());

                } else {
                    tableLayoutNr.setVisibility(View.GONE);
                }

            } else if (mNetworkMonitor.is2G()) {
                // 2G uses only three rows (RSSI, cell id and LAC) and hides the LTE and NR tables.
                parameterOneTextView.setText(R.string.rssi);
                parameterTwoTextView.setText(R.string.cid);
                parameterThreeTextView.setText(R.string.lac);

                valueFourTextView.setVisibility(View.GONE);
                valueFiveTextView.setVisibility(View.GONE);
                parameterFourTextView.setVisibility(View.GONE);
                parameterFiveTextView.setVisibility(View.GONE);
                String cid = mNetworkMonitor.getCid();
                String lac1 = mNetworkMonitor.getLac();
                valueOneTextView.setText(rssi);
                valueTwoTextView.setText(cid);
                valueThreeTextView.setText(lac1);
                tableLayoutLte.setVisibility(View.GONE);
                tableLayoutNr.setVisibility(View.GONE);
            } else if (mNetworkMonitor.is3G()) {

                // 3G fills all five rows from the monitor's rssi, cell id, LAC, PSC and RNC-CI
                // values and hides the LTE and NR tables.
                parameterOneTextView.setText(R.string.rscp);
                parameterTwoTextView.setText(R.string.cid);
                parameterThreeTextView.setText(R.string.lac);
                parameterFourTextView.setText(R.string.psc);
                parameterFiveTextView.setText(R.string.rnc);
                String cid = mNetworkMonitor.getCid();
                String lac1 = mNetworkMonitor.getLac();
                String psc = mNetworkMonitor.getPsc();
                String rnci = mNetworkMonitor.getRnCi();


                valueOneTextView.setText(rssi);
                valueTwoTextView.setText(cid);
                valueThreeTextView.setText(lac1);
                valueFourTextView.setText(psc);
                valueFiveTextView.setText(rnci);
                tableLayoutLte.setVisibility(View.GONE);
                tableLayoutNr.setVisibility(View.GONE);
            }
            Log.d("current ", "run: ");
            // The Wi-Fi table depends only on the data type and not on the generation branch
            // above, so it can appear alongside any of them.
            if (mNetworkMonitor.getDataType().equalsIgnoreCase("wifi")) {
                tableLayoutWifi.setVisibility(View.VISIBLE);

                TextView ssidTextView = findViewById(R.id.custom_wifi_params_value);
                TextView frequencyTextView = findViewById(R.id.custom_wifi_params_value1);
                TextView distanceTextView = findViewById(R.id.custom_wifi_params_value2);
                TextView rssiTextView = findViewById(R.id.custom_wifi_params_value3);
                TextView linkSpeedTextView = findViewById(R.id.custom_wifi_params_value4);

                String ssid = mNetworkMonitor.getSSID();
                String distance = mNetworkMonitor.getWifiDistance();
                String frequency = mNetworkMonitor.getWifiFrequency();
                String rssiWifi = mNetworkMonitor.getWifiRssi();
                String linkSpeed = mNetworkMonitor.getWifiLinkSpeed();

                ssidTextView.setText(ssid);
                distanceTextView.setText(distance);
                frequencyTextView.setText(frequency);
                rssiTextView.setText(rssiWifi);
                linkSpeedTextView.setText(linkSpeed);
            } else {
                tableLayoutWifi.setVisibility(View.GONE);
            }
        } else {
            // On a non-GSM phone only tab 1 is hidden; the LTE, NR and Wi-Fi tables keep their
            // current visibility.
            tableLayoutTabs1.setVisibility(View.GONE);
        }
    }
}
