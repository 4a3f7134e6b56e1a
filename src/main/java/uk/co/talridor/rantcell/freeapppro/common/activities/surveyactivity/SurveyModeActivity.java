/*
 * Runs the on-screen part of a survey test: it shows live network readings, and beside them a
 * Google map on which every survey point is drawn. Points arrive through the
 * SurveyService.SurveyTestData callbacks (updateLatLong, closeCampaign). In indoor mode they also
 * come from taps on a floor-plan overlay that is drawn ten times its stored size. Camera snapshots
 * are saved to app storage and recorded in the survey database. Bluetooth sync clients receive
 * each tapped point, and their link status is shown as coloured icons. Stopping goes through
 * SurveyService; the "surveyservice" broadcast then returns the user to the campaign list.
 */
package uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.GenerationManager;
import uk.co.talridor.rantcell.freeapppro.common.NetworkView;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.loadedData.PreLoadedImage;
import uk.co.talridor.rantcell.freeapppro.common.servercommunication.ServerCommunication;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.LocationTracker;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.IndoorSyncActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;
import uk.co.talridor.rantcell.freeapppro.common.utils.S3Upload;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

public class SurveyModeActivity extends AppCompatActivity implements OnMapReadyCallback, SurveyService.SurveyTestData {
    private static final String TAG = "surveymodetest";
    public static BufferedWriter out;
    /**
     * Request code used to launch the camera; onActivityResult only handles results that carry
     * this code.
     */
    private static final int pic_id = 123;
    Context btcontext;
    ImageView btimage1, btimage2, btimage3, btimage4;
    public String download;
    public String httpdownload;
    public String upload;
    /**
     * Options for the floor-plan ground overlay built in loadedMap; overlayremove holds the
     * overlay the map returned.
     */
    GroundOverlayOptions overlay;
    /**
     * Centre of the floor plan, read in loadedMap. ClickOnMap, SnapClickOnMap and addPoint scale
     * points toward or away from this centre.
     */
    double Lat;
    double Long;
    /**
     * Floor-plan size and bearing from the "Indoormap" preferences. The overlay is drawn at ten
     * times this width and height, in metres.
     */
    float mapHeight;
    float mapWidth;
    float mapRotate;
    GroundOverlay overlayremove;
    ProgressDialog progressDialog;
    private Handler mHandler;
    private View mIndoorMap;
    /**
     * Survey test
     **/
    private final float normalTestZoomLevel = 18.0F;
    /**
     * Radius in metres of each survey circle. It is static, so the tablet value of 0.5 set in
     * onCreate stays for later instances in the same process.
     */
    private static float markerSize = 1;
    /**
     * Full floor-plan bitmap, set as a side effect of FloorPlanImage or copied from
     * PreLoadedImage. loadedMap saves it to a file when it records a new indoor map.
     */
    private Bitmap decodedImage;
    /**
     * Read from the "IndoorPref" setting. It decides between the floor-plan path and the outdoor
     * map path, and how snapshots are stored.
     */
    private boolean mIndoorEnable;
    private boolean isSsv = false;
    private boolean isMultiIndoorEnable;
    private NetworkMonitor mNetworkMonitor;
    private SharedPreferences.Editor editor;
    private UtilsFunction utilsFunction;
    private NetworkView mNetworkView;
    /**
     * Cid test
     **/
    private Map<Integer, String> azimuthIconColor;
    /**
     * Name of the survey database, taken from SurveyService before each direct database access.
     */
    private String dbName;
    boolean canSendData;
    SharedPreferences sharedpreferences;
    boolean surveytestStarted = false;
    /**
     * Record which network monitor layout onCreate inflated. They are set only in the CDMA branch
     * and otherwise stay false.
     */
    boolean tgnetwork=false;
    boolean fgnetwork=false;
    boolean gsmWithWifinetwork=false;
    boolean cdmaWithWifignetwork=false;
    boolean cdmaWithoutWifinetwork=false;
    boolean twognetwork=false;
    boolean nonetwork=false;
    private SharedPreferences sharedPrefs;
    int mPhoneType;
    /**
     ** Floor plan image **/
    private volatile BitmapDescriptor floorPlanImage = null;
    public String streamteststatus;
    public String videoresolution = "INITIALIZING";
    /**
     * FTP connection settings in two sets. uploadtos3 passes the neo2 set, with port 21, to
     * S3Upload.
     */
    static String neo2FtpHostName = ApplicationSettings.getPref("neo2FtpHostName", "203.0.113.10");
    static String neo2FtpUserName = "FTP_USERNAME";
    static String neo2FtpPassword = "FTP_PASSWORD";
    static String megronFtpHostName = "203.0.113.10";
    static String megronFtpUserName = "FTP_USERNAME";
    static String megronFtpPassword = "FTP_PASSWORD";
    /**
     * Static handle to the most recent instance. It is held weakly, so the activity can still be
     * collected after it is destroyed.
     */
    public static WeakReference<SurveyModeActivity> weakReference;

    /**
     * Survey service
     **/
    SurveyService surveyService = SurveyService.getInstance();

    SurveyService.SurveyTestData surveyTestDataListener;
    public String mobilenumber = null;
    /**
     * Encodes the bitmap as PNG. The quality argument of 100 has no effect, because PNG is
     * lossless.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
    /**
     * Returns the bitmap as PNG bytes in Base64. With Base64.DEFAULT the text is broken into
     * lines, and Base64.decode in ImageToBitMap accepts that form.
     */
    public static String ConvertBitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream stringstream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stringstream);
        byte[] imagebyte = stringstream.toByteArray();
        return Base64.encodeToString(imagebyte, Base64.DEFAULT);
    }

    //● On Activity Result ● ////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the camera result for pic_id is handled. A cancelled result from any request shows
        // the "No Snapshot taken" toast.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pic_id && resultCode == RESULT_OK)
        {
            // The camera returns only the small bitmap in the "data" extra; no file location is
            // passed.
            Bitmap photo = (Bitmap) data.getExtras().get("data");

            String snapshotdata;
            // dbName must be set before saveSnap, because saveSnap calls SnapClickOnMap, which
            // opens that database.
            dbName = SurveyService.getInstance().dbName;

            // Slashes in the campaign id would create directory levels in the file name, so they
            // are replaced. For example, campaign "A/B" gives "<millis>_A_B.jpg".
            String EDITED_CAMPAIGN_ID = SurveyService.campaignId.replaceAll("\\/","_");
            snapshotdata = System.currentTimeMillis()+"_"+EDITED_CAMPAIGN_ID+".jpg";
            saveSnap(photo,snapshotdata);


                // The toast only reports connectivity; this method does not upload the snapshot.
                if (isNetworkAvailable()) {
                    Toast.makeText(this, "Snapshot saved", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(this, "Snapshot not uploaded", Toast.LENGTH_SHORT).show();
                }

        } else if (resultCode == RESULT_CANCELED)
        {
            Toast.makeText(this,"No Snapshot taken", Toast.LENGTH_SHORT).show();
        }
    }

    //● On Create ● ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog=new ProgressDialog(SurveyModeActivity.this);

        // Tablets get smaller survey circles, with a radius of 0.5 m instead of 1 m.
        if (getResources().getBoolean(R.bool.isTab)) {
            markerSize = 0.500F;
            System.out.println("tablet");
        }
        setTheme(R.style.Theme_Rantcell);
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mNetworkView =
                (NetworkView) getLayoutInflater().inflate(R.layout.network_all_monitor, null);

        // CDMA phones replace the default all-network monitor layout with a CDMA one, with or
        // without Wi-Fi. The matching flags record which layout was chosen. All other phone types
        // keep network_all_monitor.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            ApplicationSettings.putPref("cdma", true);

            if (GenerationManager.getNetworkType(this).equals("WIFI")) {
                mNetworkView =
                        (NetworkView) getLayoutInflater()
                                .inflate(R.layout.network_cdma_wifi_monitor, null);
                tgnetwork=false;
                fgnetwork=false;
                gsmWithWifinetwork=false;
                cdmaWithWifignetwork=true;
                cdmaWithoutWifinetwork=false;
                twognetwork=false;
                nonetwork=false;
            } else {
                mNetworkView =
                        (NetworkView) getLayoutInflater().inflate(R.layout.network_cdma_monitor, null);
                tgnetwork=false;
                fgnetwork=false;
                gsmWithWifinetwork=false;
                cdmaWithWifignetwork=false;
                cdmaWithoutWifinetwork=true;
                twognetwork=false;
                nonetwork=false;
            }
        }

        // The map layout is placed inside the network monitor view, so that one view tree becomes
        // the whole content view.
        mIndoorMap = getLayoutInflater().inflate(R.layout.new_map_fragment, null);
        mNetworkView.addView(mIndoorMap, new ViewGroup.LayoutParams(-2, -2));

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);


        setContentView(mNetworkView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SharedPreferences indoorpref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        sharedpreferences = getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
        mIndoorEnable = indoorpref.getBoolean("IndoorPref", false);
        // Decoding the floor plan and clearing its black pixels walks every pixel, so it runs on a
        // background thread. The result lands in floorPlanImage, which the delayed runnable polls
        // after the map is ready.
        if (mIndoorEnable) {
            Thread indoorMapPicture =
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    floorPlanImage = FloorPlanImage(sharedpreferences, getApplicationContext());
                                }
                            });
            indoorMapPicture.start();
        }
        // Main-thread handler that onMapReady uses to post the floor-plan runnable after one
        // second.
        mHandler = new Handler();
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        fablayout = (FloatingActionButton) findViewById(R.id.snapfab);
        boolean snapshot = indoorpref.getBoolean("SnapshotPref",false);
        // The camera listener is attached only when snapshots are enabled; the button is set to
        // GONE in both branches.
        if(snapshot)
        {
            fablayout.setVisibility(View.GONE);
            fablayout.setOnClickListener(


                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent imageCaptureIntent =
                                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(imageCaptureIntent, pic_id);
                        }
                    });




        }
        else
        {
            fablayout.setVisibility(View.GONE);
        }

        // onMapReady runs later on the main thread and picks the indoor, SSV or normal map path.
        mapFragment.getMapAsync(this);
        Bundle data = getIntent().getExtras();

        sharedPrefs = getSharedPreferences("SurveyTest", Context.MODE_PRIVATE);
        isMultiIndoorEnable = indoorpref.getBoolean("IndoorSync",false);

        // "canSend" defaults to true when the preference has never been written.
        canSendData = indoorpref.getBoolean("canSend", true);

        weakReference = null;
        weakReference = new WeakReference<>(this);
        String mTestName = null;

        // A "testname" extra marks a new test: the name is stored, and "surveyTestStarted" and
        // "testRunningStatusnew" are set to true. The surveytestStarted field stays false here, so
        // loadedMap records a new IndoorMap row on the first launch. When the activity is created
        // again without the extra, or recreated (e.g. on rotation) with it, the stored flag is
        // read and loadedMap replays the saved points instead.
        if(data!=null&&data.getString("testname")!=null&&savedInstanceState==null)
        {
            mTestName = data.getString("testname");
            editor = sharedPrefs.edit();
            editor.putString("testName", mTestName);
            editor.putBoolean("surveyTestStarted", true);
            editor.apply();
            SharedPreferences sp_capture_status = indoorpref;
            SharedPreferences.Editor editor_capture_status = sp_capture_status.edit();
            editor_capture_status.putBoolean("testRunningStatusnew",true);
            editor_capture_status.apply();
        }

        else
        {
            mTestName = sharedPrefs.getString("testName", "Untitled");
            surveytestStarted = sharedPrefs.getBoolean("surveyTestStarted", false);
        }

        if (mTestName != null) {
            ((TextView) findViewById(R.id.text_title)).setText(mTestName);
        }
        // Keeps the screen on and shows the survey over the lock screen for as long as this window
        // is visible.
        getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        indoorsynclayout =  (ConstraintLayout) mNetworkView.findViewById(R.id.indoorsynclayout_gsm);
        indoorsynclayout_header =  (ConstraintLayout) mNetworkView.findViewById(R.id.indoorsynclayout_gsm_header);
        btimage1 = (ImageView) mNetworkView.findViewById(R.id.btimage1);
        btimage2 = (ImageView) mNetworkView.findViewById(R.id.btimage2);
        btimage3 = (ImageView) mNetworkView.findViewById(R.id.btimage3);
        btimage4 = (ImageView) mNetworkView.findViewById(R.id.btimage4);

        // One receiver, brboxcampaign, serves all four sync-device status actions; onDestroy
        // unregisters it.
        IntentFilter intentBusCamp = new IntentFilter("statusboxcamp");
        ContextCompat.registerReceiver(this, brboxcampaign, intentBusCamp, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter intentBusCamp2 = new IntentFilter("statusbox2camp");
        ContextCompat.registerReceiver(this, brboxcampaign, intentBusCamp2, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter intentBusCamp3 = new IntentFilter("statusbox3camp");
        ContextCompat.registerReceiver(this, brboxcampaign, intentBusCamp3, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter intentBusCamp4 = new IntentFilter("statusbox4camp");
        ContextCompat.registerReceiver(this, brboxcampaign, intentBusCamp4, ContextCompat.RECEIVER_NOT_EXPORTED);
        btcontext = SurveyModeActivity.this;
        SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(SurveyModeActivity.this);
        boolean sharedPreferences = sp.getBoolean("IndoorPref", false);
        boolean sharedPreferences2 = sp.getBoolean("IndoorSync", false);
        SessionManagement sessionManagement = new SessionManagement(this);
        int role_original = sessionManagement.getserverorclient();
        // The sync status strip appears only when indoor mode and indoor sync are both on and the
        // session role is 1.
        if ((sharedPreferences == true) && (sharedPreferences2 == true) && (role_original == 1)) {
            indoorsynclayout_header.setVisibility(View.VISIBLE);
            indoorsynclayout.setVisibility(View.VISIBLE);
            Database db = Database.openDatabase(SurveyModeActivity.this, "SyncUUIDtable.db");
            ArrayList<IndoorSyncActivity.DeviceModel> deviceModelList = db.getDeviceModelList();
            try {
                if (deviceModelList != null) {
                    int count1 = deviceModelList.size();
                    // Positions 0 to 3 in the device list map to ClientClass1 to ClientClass4 and
                    // btimage1 to btimage4. A device marked connected (btstatus 1) without a live
                    // sendReceiveClass is set back to 0 in the database and shown red; otherwise
                    // it is shown green. Devices past the fourth are ignored.
                    for (int i = 0; i < count1; i++) {
                        if ((deviceModelList.get(i).btstatus == 1) && (i == 0)) {

                            if (ClientClass1.sendReceiveClass == null) {
                                db.updateBTStatus(1, 0);
                                btimage1.setColorFilter(getResources().getColor(R.color.quantum_googred));
                            } else {
                                btimage1.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
                            }
                        }
                        if ((deviceModelList.get(i).btstatus == 1) && (i == 1)) {

                            if (ClientClass2.sendReceiveClass == null) {
                                db.updateBTStatus(2, 0);
                                btimage2.setColorFilter(getResources().getColor(R.color.quantum_googred));
                            } else {
                                btimage2.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
                            }
                        }
                        if ((deviceModelList.get(i).btstatus == 1) && (i == 2)) {

                            if (ClientClass3.sendReceiveClass == null) {
                                db.updateBTStatus(3, 0);
                                btimage3.setColorFilter(getResources().getColor(R.color.quantum_googred));
                            } else {
                                btimage3.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
                            }
                        }
                        if ((deviceModelList.get(i).btstatus == 1) && (i == 3)) {

                            if (ClientClass4.sendReceiveClass == null) {
                                db.updateBTStatus(4, 0);
                                btimage4.setColorFilter(getResources().getColor(R.color.quantum_googred));
                            } else {
                                btimage4.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
                            }
                        }
                    }
                }
                // The database is closed only when the loop finishes; an exception inside it jumps
                // past this close.
                if (db != null) {
                    db.closeDatabase();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //● On Restart ● ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestart() {
        super.onRestart();
        uk.co.talridor.rantcell.freeapppro.common.Log.e("OnRestart");
        // Registers this activity again as the SurveyService listener when it comes back from
        // being stopped.
        surveyTestDataListener = this;
        surveyService.addListener(surveyTestDataListener);
    }

    //● On Start ● //////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStart() {
        super.onStart();
        mNetworkView.start();
        mNetworkMonitor = NetworkMonitor.getInstance(this);
        mPhoneType = mNetworkMonitor.getPhoneType();
        String mAPNTypeName = mNetworkMonitor.GetApnDetails();
        try {
            // SSV mode is copied from the service once per start. onMapReady reads it to choose
            // between the cell-id view and plain circles.
            if (surveyService.isSsv) {
                isSsv = surveyService.isSsv;
            }
        } catch (Exception e) {}
        // Listener registration is tried a second time if the first attempt throws, and a second
        // failure is swallowed.
        try {
            surveyTestDataListener = this;
            surveyService = SurveyService.getInstance();
            surveyService.addListener(surveyTestDataListener);
        } catch (Exception e) {
            try {
                surveyTestDataListener = this;
                surveyService = SurveyService.getInstance();
                surveyService.addListener(surveyTestDataListener);
            } catch (Exception ex) {}
        }
        // Hides the APN labels when the monitor reports that APN details are not supported.
        if (mAPNTypeName != null && mAPNTypeName.equals("notSupported")) {
            ((TextView) findViewById(R.id.apn_name_type_text)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.apnname_value)).setVisibility(View.GONE);
        }
        // UtilsFunction is created only here, so ssvSurveyTest skips tower drawing if the map
        // becomes ready before onStart.
        utilsFunction = new UtilsFunction(mNetworkMonitor);
    }

    //● On Stop ● ///////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStop() {
        uk.co.talridor.rantcell.freeapppro.common.Log.d("onStop");
        super.onStop();
        mNetworkView.stop();
    }

    //● On Map Ready ● //////////////////////////////////////////////////////////////////////////////

    GoogleMap mMap;

    /**
     * Chooses the map path. In indoor mode the overlay is drawn later by runnable, after a
     * one-second delay. Otherwise the progress bar is hidden and either the SSV cell-tower view or
     * the plain track is set up. Zoom, tilt and indoor gestures are turned off only on the outdoor
     * path; loadedMap handles tilt for indoor.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (mIndoorEnable) {
            mHandler.postDelayed(runnable, 1000);
        } else {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            if (isSsv) {
                azimuthIconColor = new HashMap<>();
                mIndoorMap.findViewById(R.id.cid_view).setVisibility(View.VISIBLE);
                ssvSurveyTest();
            } else {
                normalMapSurvey();
            }
            if (mMap != null) {
                mMap.getUiSettings().setZoomGesturesEnabled(false);
                mMap.setIndoorEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
            }
        }
    }

    // Waits until the preloaded floor plan is available, then draws the indoor map
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // This runs on the main thread, because mHandler was created there.
            Log.d("testingtime","run: "+System.currentTimeMillis());
            // Runs again every 100 ms until floorPlanImage is set, either by the background thread
            // from onCreate or by copying the image and its bitmap from PreLoadedImage, so the
            // main thread is never held while the plan decodes.
            if (floorPlanImage == null) {
                if (PreLoadedImage.floorPlanImage != null) {
                    floorPlanImage = PreLoadedImage.floorPlanImage;
                    decodedImage = PreLoadedImage.decodedImage;
                } else {
                    mHandler.postDelayed(this, 100);
                    return;
                }
            }
            loadedMap(mMap);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    };

    //● SSV Surveytest ● ////////////////////////////////////////////////////////////////////////////

    private void ssvSurveyTest() {
        // A latitude and longitude of exactly zero is treated as no fix, and the camera keeps its
        // current target at zoom 18.
        if (mMap != null) {
            LocationTracker locationTracker = new LocationTracker(getApplicationContext());

            if (locationTracker.getLatitude() != 0 && locationTracker.getLongitude() != 0) {
                LatLng currentLocation = new LatLng(locationTracker.getLatitude(), locationTracker.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, normalTestZoomLevel));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, normalTestZoomLevel));
            }
            if (utilsFunction != null) {
                // Draws the cell towers and copies the map from cell id to icon colour that
                // cidUpdateFunction uses for markers.
                utilsFunction.createCellTower(getApplicationContext(), mMap);
                azimuthIconColor = utilsFunction.azimuthIconColor;
            }
            // Draws the first point through the same path as live updates; with no fix this sends
            // "0.0/0.0".
            updateLatLong(locationTracker.getLatitude() + "/" + locationTracker.getLongitude());
        }
    }

    /**
     * Adds a coloured marker for the serving cell at the given point, but only while
     * "testRunningStatusnew" is true. A cid of "-" means no cell and adds nothing. The colour
     * comes from azimuthIconColor when the cell id is in it; otherwise a hex string derived from
     * the cid is used.
     */
    private void cidUpdateFunction(String lat, String lng) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sp_capture_status = prefs.getBoolean("testRunningStatusnew",false);
        if(sp_capture_status)
        {

            if (mNetworkMonitor != null) {
                String cid = mNetworkMonitor.getCid();
                if (!cid.equals("-")) {
                    String hex;
                    int cellID;
                    // Outside 4G the last eight digits of the cid are reversed and shown as hex.
                    // For example, "12345" becomes "54321", which gives "d431".
                    if (!mNetworkMonitor.is4G()) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < cid.length(); i++) {
                            sb.append(cid.charAt((cid.length() - 1) - i));
                            if (i == 7) {
                                break;
                            }
                        }
                        cellID = Integer.parseInt(cid);
                        hex = Integer.toHexString(Integer.parseInt(sb.toString()));
                    } else {
                        cellID = Integer.parseInt(cid);
                        // On 4G the low byte of the cid is multiplied by 10000 and shown as hex.
                        // For example, 12345 % 256 = 57, 57 * 10000 = 570000, which gives "8b290".
                        hex = Integer.toHexString((Integer.parseInt(cid) % 256) * 10000);
                    }

                    Log.d(TAG, "cidUpdateFunction: "+azimuthIconColor.size());
                    String mIconColorHex = hex;
                    if (azimuthIconColor.get(cellID) != null) {
                        mIconColorHex = azimuthIconColor.get(cellID);
                    }
                    TelephonyManager tm =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        // Updates the cell-id panel inside the indoor map view with the id and its
                        // colour.
                        utilsFunction.updateUIforCid(Integer.toString(cellID), mIconColorHex, mIndoorMap);
                    }

                    // Records the point so that a later snapshot can be placed here by
                    // SnapClickOnMap.
                    lastLatlng =
                            new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                    utilsFunction.setNewMarker(Double.parseDouble(lat), Double.parseDouble(lng), mIconColorHex, mMap);
                }
            }
        }
    }

    /**
     * Plain outdoor survey: centres on the tracker fix at zoom 18, or on the current target when
     * there is no fix, then draws the first circle through updateLatLong.
     */
    private void normalMapSurvey() {
        dbName = SurveyService.getInstance().dbName;
        if (mMap != null) {
            LocationTracker locationTracker = new LocationTracker(getApplicationContext());

            if (locationTracker.getLatitude() != 0 && locationTracker.getLongitude() != 0) {
                LatLng currentLocation = new LatLng(locationTracker.getLatitude(), locationTracker.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, normalTestZoomLevel));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, normalTestZoomLevel));
            }
            updateLatLong(locationTracker.getLatitude() + "/" + locationTracker.getLongitude());
        }
    }

    //● Indoormap ● /////////////////////////////////////////////////////////////////////////////////

    //● Image To BitMap ● ///////////////////////////////////////////////////////////////////////////

    private Bitmap ImageToBitMap(SharedPreferences sharedpreference, Context mContext) {

        // The stored floor plan is a Base64 image under "indoormapimage". The default, the
        // built-in plan drawable, is encoded on every call, because Java evaluates the argument
        // even when the key exists.
        String image = sharedpreference.getString("indoormapimage",
                ConvertBitmapToString(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.plan)));
        byte[] imageAsBytes = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

    }

    //● Floor Plan Image ● //////////////////////////////////////////////////////////////////////////

    private BitmapDescriptor FloorPlanImage(SharedPreferences sharedpreference, Context mContext) {

        // Also sets decodedImage, which loadedMap saves to disk; this runs on the background
        // thread started in onCreate.
        decodedImage = ImageToBitMap(sharedpreference,mContext);
        BitmapDescriptor bitmapBitmapDescriptor =
                BitmapDescriptorFactory.fromBitmap(getTransparentImage(decodedImage));

        return bitmapBitmapDescriptor;
    }

    //● Map Layers ● ////////////////////////////////////////////////////////////////////////////////

    private void loadedMap(GoogleMap googleMap)
        {
        // Coordinates are stored as strings. When they are missing, the current Lat and Long are
        // kept, which are 0.0 on a first run.
        double lat1 =
                Double.parseDouble(sharedpreferences.getString("latitude", String.valueOf(Lat)));
        double long1 =
                Double.parseDouble(sharedpreferences.getString("longitude", String.valueOf(Long)));
        Lat = lat1;
        Long = long1;
        mapHeight = sharedpreferences.getFloat("height", 0);
        mapWidth = sharedpreferences.getFloat("width", 0);
        mapRotate = sharedpreferences.getFloat("bearing", 0);
        BitmapDescriptor bitmap =
                (floorPlanImage != null)
                        ? floorPlanImage
                        : FloorPlanImage(sharedpreferences, getApplicationContext());

        // Clearing the map removes earlier circles and overlays before the plan is drawn again.
        // Map type NONE then hides the base map, so only the floor plan shows.
        googleMap.clear();
        googleMap.setIndoorEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        LatLng latLng = new LatLng(Lat, Long);
        // The overlay is ten times the stored size. ClickOnMap divides offsets from the centre by
        // ten and addPoint multiplies them by ten, so stored points stay at real scale while the
        // plan is drawn large.
        overlay  = new GroundOverlayOptions().image(bitmap).position(latLng, mapWidth * 10, mapHeight * 10).bearing(mapRotate);
        overlayremove = googleMap.addGroundOverlay(overlay);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);


        // First launch of a test: zoom to the plan centre and add an IndoorMap row to the survey
        // database. The row holds the plan geometry, the place and floor ids, and the path of a
        // fresh copy of the plan image.
        if (!surveytestStarted) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20F));

            dbName = SurveyService.getInstance().dbName;
            SQLiteDatabase db = getApplication().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();

            values.put("Latitude", Lat);
            values.put("Longitude", Long);
            values.put("Height", mapHeight);
            values.put("Width", mapWidth);
            values.put("Bearing", mapRotate);
            values.put("PlaceName", sharedpreferences.getString("placename", null));
            values.put("FloorId", sharedpreferences.getString("floorid", null));

            String imagename = dbName + System.currentTimeMillis() + ".jpg";
            // Same directory that saveImage writes to, so the stored path points at the file saved
            // on the next line.
            String dirpath = (getApplicationContext().getCacheDir().getParentFile().toString()+ "/images/");
            saveImage(decodedImage, imagename);
            values.put("Image", dirpath + imagename);
            values.put("IsSurvey", true);
            db.insert("IndoorMap", null, values);
            db.close();
        } else {
            // Resumed test: restore the camera saved in onPause, then redraw every recorded point
            // from campaign_events_row.
            double SurveyLatitude =
                    Double.parseDouble(sharedPrefs.getString("SurveyLat", String.valueOf(latLng.latitude)));
            double SurveyLongitude =
                    Double.parseDouble(sharedPrefs.getString("SurveyLong", String.valueOf(latLng.longitude)));
            LatLng sLatLng = new LatLng(SurveyLatitude, SurveyLongitude);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sLatLng, sharedPrefs.getFloat("SurveyZoom", 20F)));
            dbName = SurveyService.getInstance().dbName;
            SQLiteDatabase db = getApplication().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            String[] columns = {"Latitude", "Longitude"};
            Cursor cursor = db.query("campaign_events_row", columns, null, null, null, null, null);

            while (cursor.moveToNext()) {
                addPoint(cursor.getDouble(0), cursor.getDouble(1));
            }
            cursor.close();
            db.close();
        }

        // Each tap becomes a survey point. On a sync server (role 1) it is also sent to the
        // connected clients. ClickOnMap then scales it and passes it to SurveyService.
        googleMap.setOnMapClickListener(
                new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        lastLatlng = latLng;
                        if (isMultiIndoorEnable) {
                            SessionManagement sessionManagement = new SessionManagement(SurveyModeActivity.this);
                            int role_original = sessionManagement.getserverorclient();
                            if (role_original == 1)
                               sendtoBluetooth(latLng, 0);
                        }
                        ClickOnMap(latLng);
                    }
                });
    }
    //● Send to Bluetooth ● /////////////////////////////////////////////////////////////////////////

    private void sendtoBluetooth(LatLng latLng, int status) {
        // Status 0 sends the point as surveylat and surveylong; status 1 sends surveystop and
        // ignores latLng, so null is allowed there. The same JSON goes as UTF-8 to each of the
        // four client links that exists, and nothing is sent once SurveyService.endTest is set.
        JSONObject jsonObject = new JSONObject();
        SendReceiveClass mSendReceiveClass1 = ClientClass1.sendReceiveClass;
        SendReceiveClass2 mSendReceiveClass2 = ClientClass2.sendReceiveClass;
        SendReceiveClass3 mSendReceiveClass3 = ClientClass3.sendReceiveClass;
        SendReceiveClass4 mSendReceiveClass4 = ClientClass4.sendReceiveClass;
        try {
            if (status == 0) {
                jsonObject.put("surveylat", latLng.latitude);
                jsonObject.put("surveylong", latLng.longitude);
            } else if (status == 1) {
                jsonObject.put("surveystop", true);
            }
            if (!SurveyService.endTest) {
                if (mSendReceiveClass1 != null) {
                    mSendReceiveClass1.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (mSendReceiveClass2 != null) {
                    mSendReceiveClass2.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (mSendReceiveClass3 != null) {
                    mSendReceiveClass3.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (mSendReceiveClass4 != null) {
                    mSendReceiveClass4.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //● Map on clicked for indoor ● /////////////////////////////////////////////////////////////////

    public void ClickOnMap(LatLng latlng) {
        if (mMap != null) {
            // Converts a tap on the enlarged overlay back to real scale. The mapHeight factor
            // cancels, so the result is Lat - (Lat - tapped) / 10. For example, with Lat 51.0 and
            // a tap at 51.001, the point sent is 51.0001. The circle is drawn at the tapped spot,
            // and the scaled point goes to SurveyService.
            double distancefromlatlngx = Lat - latlng.latitude;
            double distancefromlatlngy = Long - latlng.longitude;
            double distmapw = mapHeight * 10;
            double disrmaph = mapWidth * 10;
            double percentagefromlatlngx = distancefromlatlngx / distmapw;
            double percentagefromlatlngy = distancefromlatlngy / disrmaph;
            double actuallatlngx = Lat - mapHeight * percentagefromlatlngx;
            double actuallatlngy = Long - mapWidth * percentagefromlatlngy;
            LatLng xy = new LatLng(actuallatlngx, actuallatlngy);
            mMap.addCircle(getCircleOption(latlng));
            String latLong = xy.latitude+"/"+xy.longitude;
            SurveyService surveyService = SurveyService.getInstance();
            if(surveyService != null) {
                surveyService.updateLatLong(latLong);
            }
        }
    }

    //● Map On Click snap ● /////////////////////////////////////////////////////////////////////////

    public void SnapClickOnMap() {
        if (mMap != null) {
            // Uses the same scaling as ClickOnMap, applied to lastLatlng. It needs an earlier
            // point from a tap or a location update; lastLatlng is null until then.
            double distancefromlatlngx = Lat - lastLatlng.latitude;
            double distancefromlatlngy = Long - lastLatlng.longitude;
            double distmapw = mapHeight * 10;
            double disrmaph = mapWidth * 10;
            double percentagefromlatlngx = distancefromlatlngx / distmapw;
            double percentagefromlatlngy = distancefromlatlngy / disrmaph;
            double actuallatlngx = Lat - mapHeight * percentagefromlatlngx;
            double actuallatlngy = Long - mapWidth * percentagefromlatlngy;
            LatLng xy = new LatLng(actuallatlngx, actuallatlngy);

            // Both branches add the same camera marker at the unscaled last point.
            if (isSsv) {
                mMap.addMarker(new MarkerOptions().position(lastLatlng).zIndex(5f).icon(UtilsFunction.BitmapFromVector(getApplicationContext(), R.drawable.ic_baseline_photo_camera_24)));
            } else {
                mMap.addMarker(new MarkerOptions().position(lastLatlng).zIndex(5f).icon(UtilsFunction.BitmapFromVector(getApplicationContext(), R.drawable.ic_baseline_photo_camera_24)));
            }

            SQLiteDatabase db = getApplication().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();

            // Indoor snapshots store the scaled point and report it to SurveyService. Outdoor
            // snapshots store the raw point and redraw it through updateLatLong. Both rows use
            // lastfileurl, so saveSnap must set it before this runs.
            if (mIndoorEnable) {

            values.put("snaplat", xy.latitude);
            values.put("snaplong", xy.longitude);
            values.put("snapimageurl", String.valueOf(lastfileurl));
            values.put("snaptimestamp", System.currentTimeMillis());
            db.insert("Snapshot", null, values);
            db.close();
                String latLong = xy.latitude+"/"+xy.longitude;
                SurveyService surveyService = SurveyService.getInstance();
                if(surveyService != null) {
                    surveyService.updateLatLong(latLong);
                }

            }

            else
            {
                values.put("snaplat", lastLatlng.latitude);
                values.put("snaplong", lastLatlng.longitude);
                values.put("snapimageurl", String.valueOf(lastfileurl));
                values.put("snaptimestamp", System.currentTimeMillis());
                db.insert("Snapshot", null, values);
                db.close();
                updateLatLong(lastLatlng.latitude+"/"+lastLatlng.longitude);
            }
        }

    }
    int doubleclick = 0;
    LatLng lastLatlng = null;
    //● Map Points ● ////////////////////////////////////////////////////////////////////////////////

    private void addPoint(Double latitude, Double longitude) {
        // Inverse of the ClickOnMap scaling: it moves a stored point ten times farther from the
        // plan centre so it lands on the enlarged overlay. For example, with Lat 51.0 and a stored
        // 51.0001, the circle is drawn at 51.001.
        double lat = Lat - (Lat - latitude)*10;
        double lon = Long - (Long - longitude)*10;
        LatLng newDot = new LatLng(lat, lon);
        mMap.addCircle(getCircleOption(newDot));
    }

    //● Option Menu ● ///////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ongoing_results, menu);
        MenuItem stopTest = menu.findItem(R.id.testing);
        // The running-test menu is reused, with its item renamed so that it ends the test.
        stopTest.setTitle("Finish test");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The finish item, the running icon and the Up arrow all open the same stop confirmation
        // instead of leaving.
        switch (item.getItemId()) {
            case R.id.testing:
                mDialog();
                return true;
            case R.id.testrunningicon:
                mDialog();
                return true;
            case android.R.id.home:
                mDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back also asks for confirmation before stopping, instead of closing the activity.
        mDialog();
    }

    FloatingActionButton fablayout;
    ConstraintLayout indoorsynclayout;
    ConstraintLayout indoorsynclayout_header;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // broadcastReceiver is registered in onResume, and brboxcampaign in onCreate.
        unregisterReceiver(broadcastReceiver);
        if(brboxcampaign!=null) {
            unregisterReceiver(brboxcampaign);
        }
        mHandler.removeCallbacks(runnable);
        // Closing the screen for good while its survey runs also starts a stop of the survey
        // through the service; a screen recreated (e.g. on rotation) keeps the survey, and one
        // finished after the stop (closeCampaign) stops nothing again.
        if (isFinishing() && sharedPrefs.getBoolean("surveyTestStarted", false)) {
            StopSurveyTest();
        }
    }

    @Override
    protected void onPause() {
        // Camera position is saved on every pause. loadedMap restores it when a test that has
        // already started is shown again.
        surveyTestDataListener = this;
        surveyService.addListener(surveyTestDataListener);
        if (mMap != null) {
            editor = sharedPrefs.edit();
            editor.putFloat("SurveyZoom", mMap.getCameraPosition().zoom);
            editor.putString("SurveyLat", String.valueOf(mMap.getCameraPosition().target.latitude));
            editor.putString("SurveyLong", String.valueOf(mMap.getCameraPosition().target.longitude));
            editor.apply();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surveyTestDataListener = this;
        surveyService.addListener(surveyTestDataListener);
        // These three actions drive stop completion, remote abort and remotely placed markers; see
        // broadcastReceiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("surveyservice"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("bsabort"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("bsmarkers"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    //● Dialog ● ////////////////////////////////////////////////////////////////////////////////////

    private void mDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setMessage("Would you like to Stop Survey Test?")
                .setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // With indoor sync on, clients are told to stop before the local
                                // survey stops.
                                if(isMultiIndoorEnable)
                                    sendtoBluetooth(null,1);
                                StopSurveyTest();
                            }
                        })
                .setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    //● Stop Survey Test ● //////////////////////////////////////////////////////////////////////////

    public void StopSurveyTest()
    {
        // Reads the sync start time, defaulting to now, and creates a ServerCommunication.
        if(isMultiIndoorEnable)
        {
            SharedPreferences indoorpref = PreferenceManager.getDefaultSharedPreferences(SurveyModeActivity.this);
            long testStartTime = indoorpref.getLong("syncTestStartTime", System.currentTimeMillis());
             ServerCommunication serverCommunication = new ServerCommunication();
        }
        // The dialog stays up until the "surveyservice" broadcast, handled in broadcastReceiver,
        // dismisses it and leaves for the campaign list.
        progressDialog.setMessage("Please Wait..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        SurveyService surveyService = SurveyService.getInstance();
        surveyService.stopSurveyTest();
    }

    BroadcastReceiver broadcastReceiver=new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("SurveyUploadStartIntent"))
            {
                    progressDialog.setMessage("Please Wait..");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
            }

            // End of a stop: hide the progress dialog if it is showing, then move to the campaign
            // list.
            if (intent.getAction().equals("surveyservice"))
            {
               if( progressDialog.isShowing())
               {
                   progressDialog.dismiss();
               }

               closeCampaign();
            }
            if (intent.getAction().equals("bsabort"))
            {
                // Both abort and markers act only when the extra named after the action is
                // present. A "bsmarkers" extra must hold a LatLng, which is handled exactly like a
                // tap.
                if (intent.hasExtra("bsabort")) {
                    StopSurveyTest();
                }
            }
            if (intent.getAction().equals("bsmarkers"))
            {
                if (intent.hasExtra("bsmarkers")) {
                    LatLng latLng = (LatLng) intent.getExtras().get("bsmarkers");
                    ClickOnMap(latLng);
                }
            }
        }
    };

    // Marks a synced device red once it reports a lost connection
    BroadcastReceiver brboxcampaign=new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("statusboxcamp"))
            {
                // Each device slot has its own action and extra key, from "statebox" to
                // "statebox4". A value starting with "NOT" turns that slot red; other values leave
                // the colour unchanged.
                if (intent.hasExtra("statebox") && intent.getStringExtra("statebox").startsWith("NOT")) {
                    btimage1.setColorFilter(getResources().getColor(R.color.quantum_googred));
                }
            }
            else if (intent.getAction().equals("statusbox2camp"))
            {
                if (intent.hasExtra("statebox2") && intent.getStringExtra("statebox2").startsWith("NOT")) {
                    btimage2.setColorFilter(getResources().getColor(R.color.quantum_googred));
                }
            }
            else if (intent.getAction().equals("statusbox3camp"))
            {
                if (intent.hasExtra("statebox3") && intent.getStringExtra("statebox3").startsWith("NOT")) {
                    btimage3.setColorFilter(getResources().getColor(R.color.quantum_googred));
                }
            }
            else if (intent.getAction().equals("statusbox4camp"))
            {
                if (intent.hasExtra("statebox4") && intent.getStringExtra("statebox4").startsWith("NOT")) {
                    btimage4.setColorFilter(getResources().getColor(R.color.quantum_googred));
                }
            }
        }
    };
//save image
    private void saveImage(Bitmap bitmap, String imageName) {
        // Writes the bitmap as PNG into the app's data directory, under "images", replacing any
        // file with the same name. The name loadedMap passes includes the current time in
        // milliseconds, so replacement is rare. A failed write is only logged.
        String folderPath =
                getApplicationContext().getCacheDir().getParentFile().toString() + "/images/";
        File folder = new File(folderPath);

        // mkdir returns false when the folder already exists, which is the normal case after the
        // first save.
        boolean res = folder.mkdir();
        Log.d(TAG, "saveImage: Folder created : " + res);
        File file = new File(folder, imageName);
        if (file.exists()) {
            boolean del = file.delete();
            Log.d(TAG, "saveImage: Existing image deleted? " + del);
        }
        Log.d("saveImage", "LOAD" + folderPath + imageName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
//save snap
    Uri lastfileurl = null;
    /**
     * Saves the camera photo as a full-quality JPEG twice, under "snapimages" and "snapimages1".
     * Only after the second copy succeeds are lastfileurl set and the snapshot recorded on the map
     * and in the database. If that write throws, no Snapshot row is added, although the Uri of the
     * first copy is still returned.
     */
    private Uri saveSnap(Bitmap bitmap, String imageName) {

        String folderPath =getApplicationContext().getCacheDir().getParentFile().toString() + "/snapimages/";
        String folderPath2 = getApplicationContext().getCacheDir().getParentFile().toString() + "/snapimages1/";
        File folder = new File(folderPath);
        File folder2 = new File(folderPath2);
        boolean res = folder.mkdir();
        boolean res2 = folder2.mkdir();


        Log.d(TAG, "saveImage: Folder created : " + res);
        File file = new File(folder, imageName);

        File file1 = new File(folder2, imageName);

        if (file.exists()) {
            boolean del = file.delete();
            Log.d(TAG, "saveImage: Existing image deleted? " + del);
        }
        if (file1.exists()) {
            boolean del = file1.delete();
            Log.d(TAG, "saveImage: Existing image deleted? " + del);
        }

        Log.d("saveImage", "LOAD" + folderPath + imageName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file1);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            lastfileurl = Uri.fromFile(file1);
           SnapClickOnMap();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }
//Bitmap Transparency
    private Bitmap getTransparentImage(Bitmap bitmap) {
        // Makes a mutable ARGB copy and turns every fully opaque black pixel transparent. Black
        // parts of the floor plan then show the map through. Pixels that are not exactly
        // 0xFF000000 are left as they are.
        Bitmap myBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int colorToReplace = Color.parseColor("#000000");
        for(int y = 0; y < myBitmap.getHeight(); y++) {
            for(int x = 0; x < myBitmap.getWidth(); x++) {
                if (myBitmap.getPixel(x, y) == colorToReplace) {
                    myBitmap.setPixel(x, y, Color.TRANSPARENT);
                }
            }
        }
        myBitmap.setHasAlpha(true);
        return myBitmap;
    }

    @Override
    public void updateLatLong(String latLong) {
        // Callback from SurveyService with a point in "lat/long" form. It is ignored until the map
        // exists. The input must contain a "/", because both parts are indexed.
        if (mMap != null) {
            if (latLong != null) {
                String[] latLongSplit = latLong.split("/");
                // Decimal commas from some locales are changed to dots so parseDouble accepts
                // them. For example, "51,5/-0,12" gives 51.5 and -0.12.
                String lat = latLongSplit[0].replace(",", ".");
                String lng = latLongSplit[1].replace(",", ".");
                if (isSsv) {
                    runOnUiThread(() -> cidUpdateFunction(lat, lng));
                } else {
                    normalMapLatLong(lat, lng);
                }
            } else {
                uk.co.talridor.rantcell.freeapppro.common.Log.w("updateDynamicEvents(): Got null");
            }
        }
    }

    private void normalMapLatLong(String lat, String lng) {
        // Records the point for snapshots, then draws it. Map calls are posted to the main looper,
        // because this callback can come from the service rather than the UI thread.
        LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        lastLatlng = latLng;
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom
                        (latLng, normalTestZoomLevel));
                mMap.addCircle(getCircleOption(latLng));
            }
        });
    }

    private CircleOptions getCircleOption(LatLng latLng) {
        // Blue survey dot whose radius follows markerSize; zIndex 5 keeps it above the floor-plan
        // overlay.
        return new CircleOptions()
                .strokeColor(Color.BLUE)
                .fillColor(Color.BLUE)
                .radius(markerSize)
                .center(latLng)
                .zIndex(5f);
    }
    private CircleOptions getCircleOptionsnap(LatLng latLng) {
        return new CircleOptions()
                .strokeColor(Color.MAGENTA)
                .fillColor(Color.MAGENTA)
                .radius(1.5)
                .center(latLng)
                .zIndex(5f);
    }
    @Override
    public void closeCampaign() {
        // Returns to the campaign list and finishes this activity; the "surveyservice" broadcast
        // calls this.
        Intent intent=new Intent(this, CampaignListActivity.class);
        startActivity(intent);
        finish();
    }

    static public void uploadtos3(String filesoverrun, Context ctx) {
        // The AsyncTask only starts a separate thread for S3Upload with the neo2 FTP settings on
        // port 21, so doInBackground returns at once. onPostExecute does nothing.
        final class uploadtos3 extends AsyncTask<Void, Void, String> {
            protected void onPostExecute(final String filesoverrun) {

            }

            protected String doInBackground(Void[] params) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("MasterThread : run : Going to upload file as part of cleanup : ");
                new Thread(new S3Upload(filesoverrun, ctx, neo2FtpHostName, neo2FtpUserName, neo2FtpPassword, 21)).start();
                return null;
            }
        }
        uploadtos3 neofiles = new uploadtos3();
        neofiles.execute();
    }

    private boolean isNetworkAvailable()
    {
        // Returns true if any network reported by getAllNetworkInfo is connected; both flags test
        // the same condition, so either one is enough.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivity.getAllNetworkInfo();


        boolean wifi = false;
        boolean mobile = false;

        for (NetworkInfo networkInfo : info) {
            if (networkInfo.getTypeName().equals(networkInfo.getTypeName())) {
                if (networkInfo.isConnected()) {
                    wifi = true;
                }
            }
            if (networkInfo.getTypeName().equalsIgnoreCase(networkInfo.getTypeName())) {
                if (networkInfo.isConnected()) {
                    mobile = true;
                }
            }
        }

        if (wifi == true || mobile == true) {
            return true;
        } else {
            return false;
        }
    }


    public void writeToFile(final String data) {

    }

}
