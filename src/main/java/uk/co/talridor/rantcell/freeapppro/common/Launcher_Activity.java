/*
 * Runs the main speed test screen: a gauge fragment, live latency and speed readouts, a results
 * panel that replaces them, and a bottom bar that opens other screens. onStartSpeedTest fills the
 * shared CampaignConfig with URLs on the stored NearestServer and starts CallTestService. The
 * bound service reports ping and HTTP progress through MyProgressHandler, which updates the views
 * and swaps in new SpeedometerFragment instances. Two Runnables on one Handler poll
 * SharedPreferences, chiefly testRunningStatusnew, to keep the button and layout in step with the
 * service. On start, ISPTask and ISPStoringTask look up country and ISP details, and
 * storeCountryCode turns the country into the NearestServer used by the next test.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import static android.widget.Toast.LENGTH_LONG;
import static android.widget.Toast.LENGTH_SHORT;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentContainerView;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.fragment.SpeedometerFragment;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.IPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.ISPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * Implements SpeedTestListener for the start and stop entry points, and ServiceConnection so the
 * activity itself can be passed to bindService for CallTestService.
 */
public class Launcher_Activity extends AppCompatActivity implements SpeedometerFragment.SpeedTestListener, ServiceConnection {
    /**
     * PREFS_NAME is a separate preferences file from the default one and holds only the HTTP
     * upload flag. onHttpResult sets that flag, and the status poller and onPause clear it.
     */
    private static final String PREFS_NAME = "MyAppPreferences";
    private static final String HTTP_UPLOAD_KEY = "isHttpUpload";
    /**
     * These hold only the most recently created tasks. Each onStart can replace them, and one
     * onStart can create more than one of each.
     */
    ISPStoringTask fetchISPDetailsTask;
    ISPTask fetchISPTask;
    public String host;
    /**
     * Local copy of the testRunningStatusnew preference, refreshed by both handler loops. It
     * blocks navigation, turns back into a stop prompt and decides whether progress callbacks
     * touch the live views.
     */
    private boolean RunningTestCheck;
    public Runnable checkTestRunningStatusRunnable;
    private Runnable runnable;

    /**
     * Static and assigned in onCreate; the running-test callbacks and setHttpThroughputsText write
     * the current throughput text here.
     */
    static TextView MAX_SPEEDValue;
    TextView LatencyText, LatencyValue, MAX_SPEEDText, AvgPing, AvgPingValue, Jitter, JitterValue, ResultDownloadValue, ResultDownload;
    TextView textView4, ResultUploadValue, ResultUploadText, ResultPingText, ResultPingValue,ResultJitter, ResultJitterValue, ResultLostText, ResultLostValue;
    ImageView UploadDownloadImage, ResultDownloadImage, ResultUploadImage;
    View view1, view2, viewHorizontal;
    Button starttestButton, testAgainText;
    FragmentContainerView fragmentContainer;
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private boolean permissionDeniedShown = false;
    double currentSpeed;
    String LastDbName,Email;

    /**
     * These are field initializers, so they run when the activity is constructed, before onCreate.
     * Several read overrides through ApplicationSettings.getPref with the literal as fallback.
     * storeCountryCode copies one of these values into NearestServer.
     */
    String DefaultServer= "203.0.113.1";
    String SingaporeServer= ApplicationSettings.getPref("SingaporeServer", "203.0.113.2");
    String BrasilServer= ApplicationSettings.getPref("BrasilServer", "203.0.113.3");
    String EuropeServer= ApplicationSettings.getPref("EuropeServer", "203.0.113.4");
    String Ireland= "203.0.113.5";
    String OhioServer= "203.0.113.6";
    String LondonServer= ApplicationSettings.getPref("LondonServer", "203.0.113.7");
    String AustraliaServer= ApplicationSettings.getPref("AustraliaServer", "203.0.113.8");
    String NVirginiaServer= ApplicationSettings.getPref("NVirginiaServer", "203.0.113.9");
    final String IndiaServer= ApplicationSettings.getPref("IndiaServer", "203.0.113.10");
    final String SiliconVallyServer= "203.0.113.11";
    final String DallasServer= "203.0.113.12";

    Context context;
    public static BufferedWriter out = null;
    private Handler handler;
    private static boolean isInternetAvailable=false;
    /**
     * Set to true only in onStartSpeedTest and to false in onStop. The ping callbacks show their
     * toasts only while it is true.
     */
    private boolean isActivityVisible=false;
    private boolean network2G=false;
    /**
     * Set when an upload result reports a timeout or failure. The status poller uses it, together
     * with mIsAborted and the upload flag, to show the results panel.
     */
    private boolean isTimeoutOccurred = false;
    /**
     * One-shot guard for the poller, so the results layout is applied once per stop rather than on
     * every 500 ms tick. It is reset when the stop conditions no longer hold.
     */
    private boolean uiIsUpdatedForAborted = false;
    /**
     * Null until onServiceConnected runs, so stopSpeedTest does nothing before the service is
     * bound.
     */
    private CallTestBinder mBinder;
    /**
     * Set only by stopSpeedTest after abortCampaign has been sent. The poller then shows results
     * once the service reports the test as no longer running.
     */
    public boolean mIsAborted;
    int isonetime = 0;
    /**
     * isHttpUpload is read in onResume. HttpUpload is the poller's per-tick copy of the same
     * stored key and is written back as false once it has been acted on.
     */
    private boolean isHttpUpload = false;
    private boolean HttpUpload = false;
    public double downloadRate;
    private CampaignConfig mNewConfig;
    /**
     * Latched by getMbpsSpeed whenever a reading is below 1024 kbps. No shown code sets it back to
     * false.
     */
    public boolean checkMbpsOrKbps = false;
    private TelephonyManager mTm;
    private NetworkMonitor mNetworkMonitor;
    /**
     * Created in onCreate with a receiver that only logs the action it gets.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Intent extra key that startViewResultsActivity uses to pass the database name to
     * ResultsActivity.
     */
    public static final String EXTRA_DBNAME="db_name";
    private Toast currentToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no fragment state is restored after
        // recreation, so the gauge always starts from the fresh fragment committed below.
        super.onCreate(null);
        // Locks the screen to portrait, so rotation does not recreate the activity and restart its
        // loops.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_launcher);
        getSupportActionBar().hide();
        Log.d("LACalled", "onCreate called");

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // commitAllowingStateLoss is used here and for every later gauge swap, because swaps can
        // arrive from callbacks after the state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new SpeedometerFragment())
                .commitAllowingStateLoss();

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);
        UploadDownloadImage = findViewById(R.id.UploadDownloadImage);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();
                // While a test runs, every tab tap is consumed with a toast, so the user cannot
                // leave through the bottom bar.
                if (RunningTestCheck){
                    Toast.makeText(Launcher_Activity.this, "Please stop the speedtest", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (itemId == R.id.ic_add) {
                    Intent intent = new Intent(Launcher_Activity.this, NewCampaignActivity.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.ic_profile) {
                    Intent intent = new Intent(Launcher_Activity.this, ProfileActivity.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.ic_settings) {
                    Intent intent = new Intent(Launcher_Activity.this, SettingsActivity1.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.ic_result) {
                    Intent intent = new Intent(Launcher_Activity.this, CampaignListActivity.class);
                    startActivity(intent);
                    return true;
                }
                // Unhandled item ids return false, so the bar does not mark them as selected.
                return false;
            }
        });

        // Shared NetworkMonitor instance, used for the MCC in onStart, the 2G check when a test
        // starts and cell-location polling in the status loop.
        mNetworkMonitor = NetworkMonitor.getInstance(this);
        LatencyValue= findViewById(R.id.LatencyValue);
        LatencyText= findViewById(R.id.LatencyText);
        MAX_SPEEDValue= findViewById(R.id.MAX_SPEEDValue);
        MAX_SPEEDText= findViewById(R.id.MAX_SPEEDText);
        AvgPingValue= findViewById(R.id.AvgPingValue);
        AvgPing= findViewById(R.id.AvgPing);
        JitterValue= findViewById(R.id.JitterValue);
        Jitter= findViewById(R.id.Jitter);
        textView4 = findViewById(R.id.textView4);

        ResultDownloadValue = findViewById(R.id.ResultDownloadValue);
        ResultDownload= findViewById(R.id.ResultDownload);
        ResultUploadValue = findViewById(R.id.ResultUploadValue);
        ResultUploadText= findViewById(R.id.ResultUploadText);
        ResultPingValue= findViewById(R.id.ResultPingValue);
        ResultJitterValue = findViewById(R.id.ResultJitterValue);
        ResultLostValue = findViewById(R.id.ResultLostValue);
        testAgainText= findViewById(R.id.testAgainText);
        viewHorizontal= findViewById(R.id.viewHorizontal);
        view1= findViewById(R.id.view1);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        view2= findViewById(R.id.view2);
        ResultDownloadImage= findViewById(R.id.ResultDownloadImage);
        ResultUploadImage= findViewById(R.id.ResultUploadImage);
        starttestButton = findViewById(R.id.starttestButton);
        // One CampaignConfig instance is reused for every start, and onStartSpeedTest overwrites
        // its fields each time.
        mNewConfig = new CampaignConfig(getApplicationContext());
        // Created on the main thread in onCreate, so both polling Runnables and showToast run on
        // the UI thread and may touch views directly.
        handler = new Handler();
        // Many other methods read this field, including writeToFile, addIspDetails and onResume.
        // ISPStoringTask's constructor assigns it again.
        context=Launcher_Activity.this;
        mTm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // The service is started unbound first. bindService with BIND_AUTO_CREATE then leads to
        // onServiceConnected, where the progress handler is attached.
        final Intent backgroundIntent=new Intent(this,ForegroundService.class);
        startService(backgroundIntent);
        bindService(new Intent(this, CallTestService.class), this, BIND_AUTO_CREATE);

        // The filter and the receiver below are only built here; the receiver just logs the action
        // it gets.
        IntentFilter intentFilter = new IntentFilter("Start View Results");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("BroadcastReceiverLauncher", "Received broadcast: " + intent.getAction());
            }
        };

        // Initial value of the public download rate field.
        downloadRate = 1;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Same default preferences file as preferences. The poller below captures this variable to
        // read the running flag.
        SharedPreferences testRunningStatuss = PreferenceManager.getDefaultSharedPreferences(this);
        checkTestRunningStatusRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Polling is restarted on every tick. Catching SecurityException when location
                    // permission is missing keeps the exception from skipping the reschedule at
                    // the end of run, which would end the loop.
                    mNetworkMonitor.startPollCellLocation();
                } catch (SecurityException e) {
                    Log.e("NetworkMonitor", "SecurityException: Missing required permissions", e);
                }

                // The service side sets and clears this flag. Reading it here keeps
                // RunningTestCheck current even when the activity missed the change.
                RunningTestCheck = testRunningStatuss.getBoolean("testRunningStatusnew", false);
                Log.d("runningstatusonping", "Running? " + RunningTestCheck);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Launcher_Activity.this);
                LastDbName = preferences.getString("dbName", null);
                boolean dynamicResult = preferences.getBoolean("DynamicResult", false);

                // While no test runs, the live readouts are zeroed and a LATENCY gauge at 0 is
                // committed again on every tick, which is every 500 ms while idle.
                runOnUiThread(() -> {
                    if(!RunningTestCheck) {
                        LatencyValue.setText("0.00 ms");
                        MAX_SPEEDValue.setText("0.00 mbps");
                        AvgPingValue.setText("0.0 ms");
                        JitterValue.setText("0.0 ms");

                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(0, "LATENCY", R.drawable.downloadnew,"ms"))
                                .commitAllowingStateLoss();
                    }
                    });

                boolean testRunning = PreferenceManager.getDefaultSharedPreferences(Launcher_Activity.this).getBoolean("testRunningStatusnew", false);
                // Appends a line to the log file on every tick, so the file grows about twice a
                // second while this activity exists.
                writeToFile("testRunning status:" + testRunning);
                SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences preferencess = PreferenceManager.getDefaultSharedPreferences(context);
                boolean startButtonClicked = preferencess.getBoolean("startButtonClicked", false);
                android.util.Log.d("AbortChecking", "abort:" + mIsAborted);
                android.util.Log.d("AbortChecking", "timeoccured:" + isTimeoutOccurred);

                SharedPreferences sharedPreferences2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Retrieve the value for 'isHttpUpload' (default is false if not found)
                HttpUpload = sharedPreferences2.getBoolean(HTTP_UPLOAD_KEY, false);

                android.util.Log.d("AbortChecking", "httpupload: " + HttpUpload);

                // Example: after the user aborts, mIsAborted is true, but the panel waits until
                // testRunning reads false. Only then does this branch run and show the results
                // instead of the gauge.
                if ((!testRunning) && (mIsAborted || isTimeoutOccurred || HttpUpload)) {
                    android.util.Log.d("AbortChecking", "Entering aborted test condition.");

                    // Checked first, so the layout switch and the flag reset run once; later ticks
                    // with the same conditions skip this block.
                    if (!uiIsUpdatedForAborted) {
                        uiIsUpdatedForAborted = true;
                        // Clearing both the field and the stored key means a finished upload
                        // triggers the panel once. The next tick reads false unless another upload
                        // completes.
                        HttpUpload = false;
                        starttestButton.setEnabled(true);
                        // Store the value in SharedPreferences
                        SharedPreferences sharedPreferences1 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences1.edit();
                        editor.putBoolean(HTTP_UPLOAD_KEY, HttpUpload);
                        editor.apply();

                        // Results layout: the result rows and the test-again button become
                        // visible.
                        textView4.setVisibility(View.VISIBLE);
                        ResultDownload.setVisibility(View.VISIBLE);
                        ResultDownloadValue.setVisibility(View.VISIBLE);
                        ResultUploadText.setVisibility(View.VISIBLE);
                        ResultUploadValue.setVisibility(View.VISIBLE);
                        ResultDownloadImage.setVisibility(View.VISIBLE);
                        ResultUploadImage.setVisibility(View.VISIBLE);
                        findViewById(R.id.placeholder_texts).setVisibility(View.VISIBLE);
                        viewHorizontal.setVisibility(View.VISIBLE);
                        testAgainText.setVisibility(View.VISIBLE);

                        // The live layout (gauge, latency, max speed and start button) is hidden.
                        // The testAgainText listener reverses exactly these changes.
                        AvgPing.setVisibility(View.INVISIBLE);
                        AvgPingValue.setVisibility(View.INVISIBLE);
                        view1.setVisibility(View.INVISIBLE);
                        Jitter.setVisibility(View.INVISIBLE);
                        JitterValue.setVisibility(View.INVISIBLE);
                        fragmentContainer.setVisibility(View.INVISIBLE);
                        LatencyText.setVisibility(View.INVISIBLE);
                        LatencyValue.setVisibility(View.INVISIBLE);
                        MAX_SPEEDText.setVisibility(View.INVISIBLE);
                        MAX_SPEEDValue.setVisibility(View.INVISIBLE);
                        view2.setVisibility(View.INVISIBLE);
                        starttestButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    android.util.Log.d("AbortChecking", "Entering else condition.");
                    // Reset the flag when the conditions are false
                    if (uiIsUpdatedForAborted) {
                        uiIsUpdatedForAborted = false;
                        android.util.Log.d("AbortChecking", "Reset UI Updated Flag");

                    }
                }

                // Self-rescheduling loop on the shared handler. onDestroy removes it, and nothing
                // else stops it.
                handler.postDelayed(this, 500); // Check again after 500 ms
            }
        };

        // Start the initial check
        handler.post(checkTestRunningStatusRunnable);

        // Read only for logging; nothing else in this activity uses the value.
        boolean wasRunning = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("ForegroundHasStopped", false);
        Log.d("ServiceData", "Was Running: " + wasRunning); // Print to logcat
        // Returns from the results layout to the live gauge layout. It does not start a test; the
        // user still presses the start button.
        testAgainText.setOnClickListener(view -> {
            ResultDownload.setVisibility(View.INVISIBLE);
            ResultDownloadValue.setVisibility(View.INVISIBLE);
            ResultUploadText.setVisibility(View.INVISIBLE);
            ResultUploadValue.setVisibility(View.INVISIBLE);
            findViewById(R.id.placeholder_texts).setVisibility(View.INVISIBLE);
            viewHorizontal.setVisibility(View.INVISIBLE);
            testAgainText.setVisibility(View.INVISIBLE);
            ResultDownloadImage.setVisibility(View.INVISIBLE);
            ResultUploadImage.setVisibility(View.INVISIBLE);
            textView4.setVisibility(View.INVISIBLE);

            AvgPing.setVisibility(View.INVISIBLE);
            AvgPingValue.setVisibility(View.INVISIBLE);
            view1.setVisibility(View.INVISIBLE);
            Jitter.setVisibility(View.INVISIBLE);
            JitterValue.setVisibility(View.INVISIBLE);

            fragmentContainer.setVisibility(View.VISIBLE);
            LatencyText.setVisibility(View.VISIBLE);
            LatencyValue.setVisibility(View.VISIBLE);
            MAX_SPEEDText.setVisibility(View.VISIBLE);
            MAX_SPEEDValue.setVisibility(View.VISIBLE);
            view2.setVisibility(View.VISIBLE);
            starttestButton.setVisibility(View.VISIBLE);
        });

        // Second loop, every 300 ms, that keeps the start button's label and click handler matched
        // to the stored running state.
        runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Launcher_Activity.this);
                RunningTestCheck = preferences.getBoolean("testRunningStatusnew", false);
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor myPreferancesEditor = settings.edit();

                // The listener is replaced on every tick, and the editor it captures belongs to
                // this tick.
                starttestButton.setOnClickListener(view -> {
                    // RunningTestCheck is a field, so its value at click time decides between the
                    // stop prompt and a new start.
                    if (RunningTestCheck) {
                        Log.d("TestStatus", "Test Running statusss: " + RunningTestCheck);
                        starttestButton.setText("STOP");
                        // Clears startButtonClicked before asking for confirmation, whether or not
                        // the user then confirms.
                        myPreferancesEditor.putBoolean("startButtonClicked", false);
                        myPreferancesEditor.apply();
                        onStopSpeedTest();
                    } else {

                        // This label is temporary: the tick at the end of run sets the label from
                        // RunningTestCheck within 300 ms.
                        starttestButton.setText("START");

                        onStartSpeedTest(mNewConfig);
                    }
                });
                starttestButton.setText(RunningTestCheck ? "STOP" : "START");

                handler.postDelayed(this, 300);
            }
        };
        // Starts the button loop right away; it then reschedules itself and is removed in
        // onDestroy.
        handler.post(runnable);
    }



    @Override
    protected void onStart() {
        super.onStart();
        android.util.Log.d("LaunAct","OnstartMethod Called");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Email = preferences.getString("Email", "unknown");
        writeToFile("Launcher Activity: Email" + Email);

        String ncMcc = mNetworkMonitor.getMcc();
        // A null MCC is logged and compared as "UNKNOWN".
        if (ncMcc == null) {
            ncMcc = "UNKNOWN";
        }
        writeToFile("Launcher Activity: Mcc" + ncMcc);
        SharedPreferences preferencess = PreferenceManager.getDefaultSharedPreferences(this);
        // "NO" is the fallback when no MCC has been stored. On a first run it differs from any MCC
        // read, or from "UNKNOWN", so the lookup always runs then.
        String sMcc = preferencess.getString("StoredMCC", "NO");
        writeToFile("Launcher Activity: sMcc" + sMcc);
        String country = preferencess.getString("ISPCountry", "UNKNOWN");
        String isp = preferencess.getString("ISP", "UNKNOWN");
        // A changed MCC starts a new lookup. ISPTask stores the new MCC, so later starts with the
        // same MCC skip this branch.
        if (!sMcc.equals(ncMcc)) {

            storeIsp();
            fetchISPTask = new ISPTask(this, ncMcc);
            fetchISPTask.execute();
        } else {
            Log.d("LAUNCHERISP", "MCC has not change, so No need to check for new Nearest server " + sMcc);
        }
        if (country != null) {
            // ISPTask writes ISPCountry only when the lookup returns a country other than
            // "UNKNOWN". Until that happens, every onStart retries here.
            if (country.equalsIgnoreCase("UNKNOWN")) {
                storeIsp();
                fetchISPTask = new ISPTask(this, ncMcc);
                fetchISPTask.execute();
            } else {
                Log.d("LAUNCHERISP", "ISP is not Unknown, so No need to check for new Nearest server " + country);
            }
            // The ISP string is stored only after addIspDetails gets a usable ISP, so an "unknown"
            // ISP keeps retrying on each onStart.
            if (isp.equalsIgnoreCase("unknown")) {
                storeIsp();
            }
        } else {
            storeIsp();
        }
    }

    /**
     * Creates and runs a new ISPStoringTask, which fetches the ISP details and passes them to
     * addIspDetails.
     */
    public void storeIsp()
    {
        fetchISPDetailsTask = new ISPStoringTask(this);
        fetchISPDetailsTask.execute();
    }
    private void UiState(){
        // Writes the one-shot guard's current value under the same name in the default
        // preferences.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor myPreferencesEditor = settings.edit();
        myPreferencesEditor.putBoolean("uiIsUpdatedForAborted",uiIsUpdatedForAborted);
        myPreferencesEditor.apply();
    }
    @Override
    protected void onStop() {
        // The handler loops are removed only in onDestroy, so the poller's next tick calls
        // startPollCellLocation again after this stops it.
        Log.d("LaunAct","onstop Called");
        isActivityVisible=false;
        mNetworkMonitor.stopPollCellLocation();
        super.onStop();
    }
    /**
     * Receives test progress from CallTestService, attached through the binder in
     * onServiceConnected. Each override maps one kind of progress onto the views and the gauge
     * fragment.
     */
    private class MyProgressHandler extends ProgressHandler {
        public MyProgressHandler(Handler handler) {
            super(handler);
        }

        @Override
        public void onPingResult(String pingResult) {
            Log.d("pingresult", "onPingResult: "+pingResult);
            // The start button is disabled from the ping stage. The TRANSFER status in
            // onHttpStatus enables it again, and so does the poller's results branch.
            if (RunningTestCheck) {
                starttestButton.setEnabled(false);
            }
            if (pingResult.equals("ERROR")) {
                ResultDownloadValue.setText("0.00 Mbps");
                ResultPingValue.setText("0 ms");
                ResultUploadValue.setText("0.00 Mbps");
                // Toasts appear only while isActivityVisible is true, which after onStop is false
                // until the next start.
                if(isActivityVisible){
                    Toast.makeText(Launcher_Activity.this,"Ping Time Out!",LENGTH_SHORT).show();
                }
                // After a ping timeout, the gauge is switched to DOWNLOAD at 0, ready for the HTTP
                // phase.
                runOnUiThread(() -> {
                            if (!isDestroyed()) {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(0.0, "DOWNLOAD",R.drawable.uploadneww,"mbps"))
                                        .commitAllowingStateLoss();
                            }
                        }
                );

            } else if(pingResult.contains("unreachable"))
            {
                // Matches any result text containing "unreachable"; an exact "ERROR" was handled
                // by the branch above.
                ResultDownloadValue.setText("0.00 Mbps");
                ResultPingValue.setText("0 ms");
                ResultUploadValue.setText("0.00 Mbps");
                if(isActivityVisible){
                    Toast.makeText(Launcher_Activity.this,"Please check the Network Connection",LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Each reply moves the latency readout and the LATENCY gauge to the reported rtt, for
         * example 23 gives "23 ms". This happens only while a test runs, and the max-speed readout
         * is reset at the same time.
         */
        @Override
        public void onPingResponse(int ttl, int rtt) {
            Log.d("LauncherPingResponse", "onPingResponse: ttl="+ttl+" rtt="+rtt);
            if (RunningTestCheck) {
                runOnUiThread(() -> {
                    if(LatencyValue!=null) {
                        LatencyValue.setText(rtt+" ms");
                    }else {
                        LatencyValue.setText("0 ms");
                    }
                });
                runOnUiThread(() -> {
                            if (!isDestroyed()) {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(rtt, "LATENCY",R.drawable.uploadneww,"ms"))
                                        .commitAllowingStateLoss();
                            }
                        }
                );
                MAX_SPEEDValue.setText("0.00 Mbps");
            }
                // These two resets run on every ping reply, whether or not a test is marked as
                // running.
                ResultUploadValue.setText("0.00 Mbps");
                ResultJitterValue.setText("0 ms");
        }
        /**
         * Shows the fourth argument as the loss value, with %% printing a literal percent sign;
         * for example 5 gives "5%". The other arguments are not used here.
         */
        @Override
        public void onPingStatistics(int packets, int rtt, int lostRate,int lastRTT) {
            android.util.Log.d("Pingaverage", " ping loss: " + lastRTT);
            ResultLostValue.setText(String.format("%d%%", lastRTT));

        }

        /**
         * The average goes to both the live and the result ping views, and lastRtt to both jitter
         * views. For example, rttAvg 31 and lastRtt 4 give "31 ms" and "4 ms".
         */
        @Override
        public void onPingRttStatistics(int rttMin, int rttAvg, int rttMax, int rttDev, int lastRtt) {
            android.util.Log.d("Pingaverage", " ping avg: " + rttAvg);

            AvgPingValue.setText(String.format("%d ms", rttAvg));
            JitterValue.setText(String.format("%d ms", lastRtt));
            ResultPingValue.setText(String.format("%d ms", rttAvg));
            ResultJitterValue.setText(String.format("%d ms", lastRtt));

        }
        @Override
        public void onStreamProgress(long bytes, int elapsed) {

        }

        @Override
        public void onPingResolvedIp(String ip) {

        }

        /**
         * Only logs the started flag; progress here does not change the views.
         */
        @Override
        public void onHttpProgress(int progress, long bytes, long milis, boolean started) {
            android.util.Log.d("progressforhttp", " ststaus:" + started);
        }
        /**
         * CONNECT switches the gauge to DOWNLOAD or UPLOAD at 0 before any throughput arrives.
         * TRANSFER enables the start button again. Other statuses only reach the superclass.
         */
        @Override
        public void onHttpStatus(int transId, HttpSpeedTestStatus status, boolean download) {
            super.onHttpStatus(transId, status, download);
            switch (status) {
                case CONNECT:
                    if (download == true) {
                        runOnUiThread(() -> {
                                    if (!isDestroyed()) {
                                        getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(0.0, "DOWNLOAD",R.drawable.uploadneww,"mbps"))
                                                .commitAllowingStateLoss();
                                    }
                                }
                        );
                    } else {
                        runOnUiThread(() -> {
                                    if (!isDestroyed()) {
                                        getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(0.0, "UPLOAD",R.drawable.uploadneww,"mbps"))
                                                .commitAllowingStateLoss();
                                    }
                                }
                        );
                    }
                    break;
                case TRANSFER:
                    starttestButton.setEnabled(true);
                    break;

            }
        }

        /**
         * Every throughput sample updates the max-speed text first and then the gauge and result
         * views. Both helpers get the same byte counts.
         */
        @Override
        public void onHttpThroughput(long elapsed, long bytes, long current, long peak, long total, boolean download) {
            android.util.Log.d("NNNNNNNNN","Httpcame");
            setHttpThroughputsText(download, current, peak, total);
            // Update UI with download or upload throughput
            setCurrentSpeedHttpTest(download, peak, total, current);

        }

        /**
         * contains is case-sensitive, so "failed" and "Failed" take different branches. A download
         * timeout or lowercase failure shows a toast and moves the gauge on to UPLOAD. A
         * capitalised "Failed" shows the raw result text.
         */
        @Override
        public void onHttpResult(String result, boolean download) {
            super.onHttpResult(result, download);
            android.util.Log.d("httpresult", "result:" + result);
            if (download) {
                if (result.contains("ETIMEDOUT") || result.contains("failed")) {
                    Toast.makeText(Launcher_Activity.this, "Download Time Out", LENGTH_LONG).show();
                    runOnUiThread(() -> {
                                if (!isDestroyed()) {
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(0.0, "UPLOAD",R.drawable.uploadneww,"mbps"))
                                            .commitAllowingStateLoss();
                                }
                            }
                    );
                } else if (result.contains("Failed")) {
                    Toast.makeText(Launcher_Activity.this, result, LENGTH_LONG).show();
                }
            } else {
                // An upload timeout also matches the lowercase "timeout". It sets
                // isTimeoutOccurred, which makes the poller show the results panel once the test
                // stops.
                if (result.contains("ETIMEDOUT") || result.contains("timeout") || result.contains("failed")) {
                    isTimeoutOccurred = true;
                    runOnUiThread(() -> {
                                if (!isDestroyed()) {
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(0.0, "UPLOAD",R.drawable.uploadneww,"mbps"))
                                            .commitAllowingStateLoss();
                                }
                            }
                    );
                } else if (result.contains("Failed")) {
                }
            }
            // Flag the finished upload so the results screen is shown
            if (RunningTestCheck && !download) {
                // Stored in PREFS_NAME because the poller reads HTTP_UPLOAD_KEY there. The panel
                // appears only after testRunningStatusnew turns false.
                SharedPreferences sharedPreferences2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences2.edit();
                editor.putBoolean(HTTP_UPLOAD_KEY, true);
                editor.apply();

                android.util.Log.d("httpresult", "isHttpUpload set to true");
            }
        }

    }
    /**
     * Treats the input as bytes per second and always returns Mbps, with no unit switch, because
     * the gauge takes a number. For example, 65536 gives 512 kbps, returns 0.5 and latches
     * checkMbpsOrKbps.
     */
    private double getMbpsSpeed(long speedInBps)
    {
        double speedInKbps=(speedInBps / 1024.0 * 8);
        if(!(speedInKbps>=1024))
        {
            checkMbpsOrKbps=true;
        }
        return speedInKbps/1024.0;
    }

    /***************************** ISP ************************************************************/
    static class ISPTask extends AsyncTask<Void, String, Void> {
        /**
         * Static task for the country lookup. incomingMcc is the MCC read in onStart and is
         * written as StoredMCC once the country callback arrives.
         */
        private final String incomingMcc;
        private String IspCountry="UNKNOWN";
        /**
         * A WeakReference lets the activity be collected while the lookup is pending; the callback
         * then returns without writing anything.
         */
        private final WeakReference<Launcher_Activity> weakReference;

        public ISPTask(Launcher_Activity launcherActivity, String incomingMcc) {
            this.weakReference = new WeakReference<>(launcherActivity);
            this.incomingMcc = incomingMcc;
        }
        /**
         * Only starts IPUtils.getIPAsync; the preferences are written inside its callback.
         * Exceptions thrown while starting the call are printed and swallowed, so onPostExecute
         * still runs.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                IPUtils.getIPAsync(new IPUtils.OnCountryFetchedCallback() {
                    @Override
                    public void onCountryFetched(String country) {
                        Launcher_Activity launcherActivity = weakReference.get();
                        if (launcherActivity == null) return; // Launcher_Activity has been garbage collected
                        IspCountry = country;
                        SharedPreferences.Editor preferencess = PreferenceManager.getDefaultSharedPreferences(launcherActivity).edit();
                        // An "UNKNOWN" country is neither stored nor mapped, so NearestServer
                        // keeps its earlier value and onStart keeps retrying.
                        if (!IspCountry.equals("UNKNOWN")) {
                            preferencess.putString("ISPCountry", IspCountry);
                            launcherActivity.storeCountryCode(IspCountry);
                        }
                        // StoredMCC is written even when the country is unknown, so a later
                        // onStart with the same MCC skips the MCC branch and relies on the country
                        // check alone.
                        preferencess.putString("StoredMCC", incomingMcc);
                        preferencess.apply();
                    }
                });
            } catch (Exception e) {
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
     * Inner, non-static task: it needs the enclosing activity for context and for addIspDetails,
     * which the ISP callback calls.
     */
    class ISPStoringTask extends AsyncTask<Void, String, Void> {
        /**
         * Assigns the outer activity's context field, which addIspDetails and other methods use.
         */
        public ISPStoringTask(Launcher_Activity sessionActivity) {
            Launcher_Activity.this.context = sessionActivity;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                String ISP = PreferenceManager.getDefaultSharedPreferences(Launcher_Activity.this.context).getString("ISP_COUNTRY", "unknown");
                // The callback passes the raw response text to addIspDetails, which parses it and
                // stores the fields.
                ISPUtils.getISPAsync(returnedData -> addIspDetails(returnedData));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void unused) {
            // Writes a fixed key and value through ApplicationSettings after the task completes.
            ApplicationSettings.putPref("NO","NO");
            super.onPostExecute(unused);
            if (!isFinishing()) {
            }
        }
    }
    /**
     * Expects a JSON object with country, city, ip and region strings and a nested asn object
     * holding asn and name. The ISP string is "asn name", and nothing is stored unless it is
     * known.
     */
    private void addIspDetails(String result) {
        String country = "unknown";
        String region = "unknown";
        String city = "unknown";
        String ip = "unknown";
        String isp = "unknown";
        // Newlines are removed before JSONObject parses the text.
        result = result.replace("\n", "");
        try {
            // Fields are read in order, so a JSONException keeps those read before it and leaves
            // the rest "unknown". For example, if the asn object is missing, the four location
            // fields keep their values but isp stays "unknown", so nothing is written.
            JSONObject ispResponse = new JSONObject(result);
            country = (String) ispResponse.get("country");
            city = (String) ispResponse.get("city");
            ip = (String) ispResponse.get("ip");
            region = (String) ispResponse.get("region");

            // If asn exists but has no name, isp already holds the asn value, so the partial ISP
            // counts as known and is stored.
            JSONObject asnJson = ispResponse.getJSONObject("asn");
            isp = (String) asnJson.get("asn");
            isp = isp + " " + (String) asnJson.get("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Store ISP details in shared preferences
        SharedPreferences.Editor preferencess = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // An empty or single-space value is stored as "unknown", the same as a missing one.
        if (country.equals("") || country.equals(" ")) {
            country = "unknown";
        }
        if (region.equals("") || region.equals(" ")) {
            region = "unknown";
        }
        if (city.equals("") || city.equals(" ")) {
            city = "unknown";
        }
        if (ip.equals("") || ip.equals(" ")) {
            ip = "unknown";
        }
        if (isp.equals("") || isp.equals(" ")) {
            isp = "unknown";
        }
        // All writes, including ISPCountry through a second editor, happen only inside this block.
        // With an unknown ISP the first editor is never applied.
        if (!(isp.equals("unknown"))) {
            SharedPreferences.Editor preferencesssss = PreferenceManager.getDefaultSharedPreferences(context).edit();
            preferencesssss.putString("ISPCountry", country);
            preferencesssss.apply();
        preferencess.putString("ISP_COUNTRY", country);
        preferencess.putString("ISP_REGION", region);
        preferencess.putString("ISP_CITY", city);
        preferencess.putString("ISP_IP", ip);
        preferencess.putString("ISP", isp);
        android.util.Log.d("IPcheck", "addIspDetails: " + isp);
        preferencess.apply();
    }
    }
    /**
     * Picks NearestServer by the country code's position in a fixed list of 269 entries, indexes 0
     * to 268. An unlisted code gets SingaporeServer, and a non-empty stored IperfIP overrides the
     * result at the end.
     */
    public void storeCountryCode(String result) {
        ArrayList<String> countrycodesList = new ArrayList<>();
        countrycodesList.add("AE");
        // "ZZ" appears several times, but indexOf returns the first match, index 1, so it always
        // maps to SingaporeServer and its later positions are never returned.
        countrycodesList.add("ZZ");
        countrycodesList.add("AM");
        countrycodesList.add("AP");
        countrycodesList.add("AZ");
        countrycodesList.add("ZZ");
        countrycodesList.add("BH");
        countrycodesList.add("BN");
        countrycodesList.add("ZZ");
        countrycodesList.add("CC");
        countrycodesList.add("CN");
        countrycodesList.add("CX");
        countrycodesList.add("CY");
        countrycodesList.add("GE");
        countrycodesList.add("HK");
        countrycodesList.add("ID");
        countrycodesList.add("IL");
        countrycodesList.add("ZZ");
        countrycodesList.add("IO");
        countrycodesList.add("IQ");
        countrycodesList.add("IR");
        countrycodesList.add("JO");
        countrycodesList.add("JP");
        countrycodesList.add("KG");
        countrycodesList.add("KH");
        countrycodesList.add("KP");
        countrycodesList.add("KR");
        countrycodesList.add("KW");
        countrycodesList.add("KZ");
        countrycodesList.add("LA");
        countrycodesList.add("LB");
        countrycodesList.add("ZZ");
        countrycodesList.add("MM");
        countrycodesList.add("MN");
        countrycodesList.add("MO");
        countrycodesList.add("MV");
        countrycodesList.add("MY");
        countrycodesList.add("ZZ");
        countrycodesList.add("OM");
        countrycodesList.add("PH");
        countrycodesList.add("ZZ");
        countrycodesList.add("PS");
        countrycodesList.add("QA");
        countrycodesList.add("SA");
        countrycodesList.add("SG");
        countrycodesList.add("SY");
        countrycodesList.add("TH");
        countrycodesList.add("TJ");
        countrycodesList.add("TL");
        countrycodesList.add("TM");
        countrycodesList.add("TW");
        countrycodesList.add("UZ");
        countrycodesList.add("VN");
        countrycodesList.add("YE");
        countrycodesList.add("AO");
        countrycodesList.add("BF");
        countrycodesList.add("BI");
        countrycodesList.add("BJ");
        countrycodesList.add("BW");
        countrycodesList.add("CD");
        countrycodesList.add("CF");
        countrycodesList.add("CG");
        countrycodesList.add("CI");
        countrycodesList.add("CM");
        countrycodesList.add("CV");
        countrycodesList.add("DJ");
        countrycodesList.add("DZ");
        countrycodesList.add("EG");
        countrycodesList.add("EH");
        countrycodesList.add("ER");
        countrycodesList.add("ET");
        countrycodesList.add("GA");
        countrycodesList.add("GH");
        countrycodesList.add("GM");
        countrycodesList.add("GN");
        countrycodesList.add("GQ");
        countrycodesList.add("GW");
        countrycodesList.add("KE");
        countrycodesList.add("KM");
        countrycodesList.add("LR");
        countrycodesList.add("LS");
        countrycodesList.add("LY");
        countrycodesList.add("MA");
        countrycodesList.add("MG");
        countrycodesList.add("ML");
        countrycodesList.add("MR");
        countrycodesList.add("MU");
        countrycodesList.add("MW");
        countrycodesList.add("MZ");
        countrycodesList.add("NA");
        countrycodesList.add("NE");
        countrycodesList.add("NG");
        countrycodesList.add("RE");
        countrycodesList.add("RW");
        countrycodesList.add("SC");
        countrycodesList.add("SD");
        countrycodesList.add("SH");
        countrycodesList.add("SL");
        countrycodesList.add("SN");
        countrycodesList.add("SO");
        countrycodesList.add("ST");
        countrycodesList.add("SZ");
        countrycodesList.add("TD");
        countrycodesList.add("TG");
        countrycodesList.add("TN");
        countrycodesList.add("TZ");
        countrycodesList.add("UG");
        countrycodesList.add("YT");
        countrycodesList.add("ZA");
        countrycodesList.add("ZM");
        countrycodesList.add("ZW");
        countrycodesList.add("AQ");
        countrycodesList.add("BV");
        countrycodesList.add("GS");
        countrycodesList.add("HM");
        countrycodesList.add("TF");
        countrycodesList.add("AD");
        countrycodesList.add("AL");
        countrycodesList.add("AT");
        countrycodesList.add("AX");
        countrycodesList.add("BA");
        countrycodesList.add("BE");
        countrycodesList.add("BG");
        countrycodesList.add("BY");
        countrycodesList.add("CH");
        countrycodesList.add("CZ");
        countrycodesList.add("DE");
        countrycodesList.add("DK");
        countrycodesList.add("EE");
        countrycodesList.add("ES");
        countrycodesList.add("EU");
        countrycodesList.add("FI");
        countrycodesList.add("ZZ");
        countrycodesList.add("FR");
        countrycodesList.add("FX");
        countrycodesList.add("ZZ");
        countrycodesList.add("ZZ");
        countrycodesList.add("GI");
        countrycodesList.add("GR");
        countrycodesList.add("HR");
        countrycodesList.add("HU");
        countrycodesList.add("IE");
        countrycodesList.add("ZZ");
        countrycodesList.add("ZZ");
        countrycodesList.add("IT");
        countrycodesList.add("ZZ");
        countrycodesList.add("LI");
        countrycodesList.add("LT");
        countrycodesList.add("LU");
        countrycodesList.add("LV");
        countrycodesList.add("MC");
        countrycodesList.add("MD");
        countrycodesList.add("ME");
        countrycodesList.add("MK");
        countrycodesList.add("MT");
        countrycodesList.add("NL");
        countrycodesList.add("NO");
        countrycodesList.add("PL");
        countrycodesList.add("PT");
        countrycodesList.add("RO");
        countrycodesList.add("RS");
        countrycodesList.add("RU");
        countrycodesList.add("SE");
        countrycodesList.add("SI");
        countrycodesList.add("SJ");
        countrycodesList.add("SK");
        countrycodesList.add("SM");
        countrycodesList.add("TR");
        countrycodesList.add("UA");
        countrycodesList.add("VA");
        countrycodesList.add("AG");
        countrycodesList.add("AI");
        countrycodesList.add("AN");
        countrycodesList.add("AW");
        countrycodesList.add("BB");
        countrycodesList.add("BL");
        countrycodesList.add("BM");
        countrycodesList.add("BS");
        countrycodesList.add("BZ");
        countrycodesList.add("ZZ");
        countrycodesList.add("CR");
        countrycodesList.add("CU");
        countrycodesList.add("DM");
        countrycodesList.add("DO");
        countrycodesList.add("GD");
        countrycodesList.add("ZZ");
        countrycodesList.add("GP");
        countrycodesList.add("GT");
        countrycodesList.add("HN");
        countrycodesList.add("HT");
        countrycodesList.add("JM");
        countrycodesList.add("KN");
        countrycodesList.add("KY");
        countrycodesList.add("LC");
        countrycodesList.add("MF");
        countrycodesList.add("MQ");
        countrycodesList.add("MS");
        countrycodesList.add("MX");
        countrycodesList.add("NI");
        countrycodesList.add("PA");
        countrycodesList.add("PM");
        countrycodesList.add("PR");
        countrycodesList.add("SV");
        countrycodesList.add("TC");
        countrycodesList.add("TT");
        countrycodesList.add("ZZ");
        countrycodesList.add("VC");
        countrycodesList.add("VG");
        countrycodesList.add("VI");
        countrycodesList.add("AR");
        countrycodesList.add("BO");
        countrycodesList.add("BR");
        countrycodesList.add("CL");
        countrycodesList.add("CO");
        countrycodesList.add("EC");
        countrycodesList.add("FK");
        countrycodesList.add("GF");
        countrycodesList.add("GY");
        countrycodesList.add("PE");
        countrycodesList.add("PY");
        countrycodesList.add("SR");
        countrycodesList.add("UY");
        countrycodesList.add("VE");
        countrycodesList.add("AS");
        countrycodesList.add("AU");
        countrycodesList.add("CK");
        countrycodesList.add("FJ");
        countrycodesList.add("FM");
        countrycodesList.add("GU");
        countrycodesList.add("KI");
        countrycodesList.add("MH");
        countrycodesList.add("MP");
        countrycodesList.add("NC");
        countrycodesList.add("NF");
        countrycodesList.add("NR");
        countrycodesList.add("NU");
        countrycodesList.add("NZ");
        countrycodesList.add("PF");
        countrycodesList.add("PG");
        countrycodesList.add("PN");
        countrycodesList.add("PW");
        countrycodesList.add("SB");
        countrycodesList.add("TK");
        countrycodesList.add("TO");
        countrycodesList.add("TV");
        countrycodesList.add("UM");
        countrycodesList.add("VU");
        countrycodesList.add("WF");
        countrycodesList.add("WS");
        countrycodesList.add("A1");
        countrycodesList.add("A2");
        countrycodesList.add("O1");
        countrycodesList.add("IM");
        countrycodesList.add("GB");
        countrycodesList.add("IS");
        countrycodesList.add("GL");
        countrycodesList.add("FO");
        countrycodesList.add("GG");
        countrycodesList.add("JE");
        countrycodesList.add("ZZ");
        countrycodesList.add("CA");
        countrycodesList.add("IN");
        countrycodesList.add("LK");
        countrycodesList.add("NP");
        countrycodesList.add("PK");
        countrycodesList.add("AF");
        countrycodesList.add("BD");
        countrycodesList.add("BT");
        countrycodesList.add("US");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Used only when the code is "US", at index 268, where ISPUtils chooses a server by the
        // stored ISP_REGION.
        String usState = preferences.getString("ISP_REGION", "unknown");
        SharedPreferences.Editor preferencess = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Every found index is at most 268, so each listed code reaches one of the branches below.
        int index = countrycodesList.indexOf(result);
        // Codes not in the list, including any value other than a two-character code, fall back to
        // SingaporeServer.
        if (index == -1) {
            //SingaporeServer
            preferencess.putString("NearestServer", SingaporeServer);
            preferencess.apply();
        } else if (index == 141) {// Ireland

            // Index 141 is "IE". It is tested before the ranges because it would otherwise fall
            // into the 116 to 169 range and get EuropeServer.
            preferencess.putString("NearestServer", LondonServer);
            preferencess.apply();
        } else if (index <= 53) {
            //SingaporeServer
            preferencess.putString("NearestServer", SingaporeServer);
            // Indexes 0 to 53, for example "JP" at 22.
            preferencess.apply();
        } else if (index <= 110) {
            // Indexes 54 to 110, for example "ZA" at 108.
            preferencess.putString("NearestServer", EuropeServer);
            preferencess.apply();
        } else if (index <= 115) {
            // Indexes 111 to 115, from "AQ" to "TF".
            preferencess.putString("NearestServer", BrasilServer);
            preferencess.apply();
        } else if (index <= 169) {
            // Indexes 116 to 169 other than 141, for example "DE" at 126.
            preferencess.putString("NearestServer", EuropeServer);
            preferencess.apply();
        } else if (index <= 208) {
            // Indexes 170 to 208, for example "MX" at 197.
            preferencess.putString("NearestServer", BrasilServer);
            preferencess.apply();
        } else if (index <= 222) {
            // Indexes 209 to 222, for example "BR" at 211.
            preferencess.putString("NearestServer", BrasilServer);
            preferencess.apply();
        } else if (index <= 248) {
            // AustraliaServer
            preferencess.putString("NearestServer", AustraliaServer);
            // Indexes 223 to 248, for example "AU" at 224.
            preferencess.apply();
        } else if (index <= 251) {
            // SingaporeServer
            preferencess.putString("NearestServer", SingaporeServer);
            // Indexes 249 to 251, the last three entries before "IM".
            preferencess.apply();
        } else if (index <= 258) {
            // LondonServer
            preferencess.putString("NearestServer", LondonServer);
            // Indexes 252 to 258, for example "GB" at 253.
            preferencess.apply();
        } else if (index <= 260) {
            // NVirginiaServer
            preferencess.putString("NearestServer", NVirginiaServer);
            // Index 260, "CA"; index 259 holds "ZZ", which indexOf never returns there.
            preferencess.apply();
        }
        else if (index <= 267) {
            // IndiaServer
            preferencess.putString("NearestServer", IndiaServer);
            // Indexes 261 to 267, for example "IN" at 261.
            preferencess.apply();
        } else if (index == 268) {
            // US: server chosen by state
            String usServer = ISPUtils.getUSStateServer(usState);
            preferencess.putString("NearestServer", usServer);
            preferencess.apply();
        }
        try {
            // A non-empty IperfIP wins over the country mapping. Any exception while reading or
            // writing it is swallowed, leaving the mapped value.
            String IperfIPArray = preferences.getString("IperfIP", "");
            if (!(IperfIPArray.equals("")) && (IperfIPArray != null)) {
                preferencess.putString("NearestServer", IperfIPArray);
                preferencess.apply();
            }
        } catch (Exception e) {
        }
    }

    /************** ISP **********************************************************************/
    @Override
    public void onStartSpeedTest(@NonNull CampaignConfig config) {
        // Rebuilds the shared config for one HTTP speed test against NearestServer and starts
        // CallTestService, unless a non-stop or survey test holds the service. The running flag is
        // stored before the service starts so both handler loops switch the UI to the running
        // state.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor myPreferancesEditor = settings.edit();
        // Marks the start in the default preferences; onResume and the stop path set it back to
        // false.
        myPreferancesEditor.putBoolean("startButtonClicked", true);
        myPreferancesEditor.apply();

        ResultDownloadValue.setText("0.00 Mbps");
        ResultUploadValue.setText("0.00 Mbps");
        // Allows the ping callbacks to show their toasts for this run.
        isActivityVisible=true;
        network2G=false;
        textView4.setVisibility(View.INVISIBLE);
        // Falls back to SingaporeServer when storeCountryCode has not yet written a NearestServer.
        String NearestServer=android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("NearestServer",SingaporeServer);
        writeToFile("LauncherActivity: Nearest Server:"+NearestServer);
        android.util.Log.d("NearestserverCheck", " nearestserver:" + NearestServer);
        // The name has minute resolution, so two starts within the same minute get the same
        // campaign name.
        String campaignName = new SimpleDateFormat("ddMMyyyy_HH.mm", Locale.getDefault())
                .format(new Date());
        config.campaignName = campaignName;
        // One iteration with no delay and 32-byte pings to the same host as the HTTP tests.
        config.iterations = 1;
        config.delay = 0;
        config.pingHost = NearestServer;
        config.pingPacketSize = 32;
        // Upload and download both use port 5551 on NearestServer, with fixed paths for the upload
        // endpoint and the download file.
        config.httpUploadServer = "http://" + NearestServer + ":5551/upload";
        boolean is2Gnew = mNetworkMonitor.is2G();
        // A 2G link gets one HTTP connection, and other networks get six in parallel.
        if (is2Gnew) {
            config.httpConnections = 1;
        } else {
            config.httpConnections = 6;
        }
        config.httpServer = "http://" + NearestServer + ":5551/1.5gb.txt";
        // 1536 * 1024 * 1024 = 1,610,612,736, which still fits in an int, whose maximum is
        // 2,147,483,647.
        config.httpUploadFileSize = 1536 * 1024 * 1024;
        // Stop time passed to the service for the HTTP phase.
        config.httpStopTime = 15;
        boolean valueisAvailable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Nonstoptest", false);
        SharedPreferences preferencess = getSharedPreferences("SurveyTest", Context.MODE_PRIVATE);
        boolean isSurveyTestStarted = preferencess.getBoolean("surveyTestStarted", false);
        boolean connected = Utils.isServiceRunning(this);
        android.util.Log.d("utilconnected", "service:" + connected);
        // Checked in order: the Nonstoptest preference first, then a survey test with its service
        // running, then this service already running a test. Only when none holds does the test
        // start.
        if (valueisAvailable) {
            showToast("Non stop test is running,Please abort Non stop test");
        } else if (isSurveyTestStarted && Utils.isSurveyServiceRunning(this)) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else if (Utils.isServiceRunning(this) && RunningTestCheck) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else {
            // Only a config that includes an iperf test gets a random port, and one longer than
            // 600 is refused with a toast.
            if (config.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                config.iperfport=String.valueOf(UtilsFunction.getRandomPort());
            }
            if (config.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                config.iperfport=String.valueOf(UtilsFunction.getRandomPort());
                if((config.iperfDuration)>600){
                    Toast.makeText(getApplicationContext(),"Please try with less Test duration/iterations",LENGTH_LONG).show();
                }
            }
            // When an iperf duration over 600 was refused above, this condition is false and
            // nothing starts.
            if (!config.hasTest(CampaignConfig.TestType.IPERF_TEST) || config.iperfDuration <= 600) {
                // Written before the service starts, so the 300 ms loop shows STOP and the poller
                // stops resetting the gauge.
                editor.putBoolean("testRunningStatusnew", true);
                editor.apply();
                // From Android O, a background-started service must be started as a foreground
                // service, so startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    startService(new Intent(this, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                // Stream, web or iperf URLs bring this activity back to the front with CLEAR_TOP.
                if (config.streamUrl != null || config.webtestURL != null || config.iperfUrl != null) {
                    startActivity(new Intent(this, Launcher_Activity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                // Sends the "Start nonstop test list" action to any listeners after the start
                // request.
                Intent newIntent = new Intent("Start nonstop test list");
                context.sendBroadcast(newIntent);
            }
        }
    }

    /**
     * Returns null when either argument is null or fine location permission is not granted;
     * otherwise it returns the TelephonyManager's cell list.
     */
    private static List<CellInfo> getAllCellInfo(TelephonyManager tm, Context context)
    {
        if (context == null || tm == null || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return null;
        }

        return tm.getAllCellInfo();
    }

    /**
     * Returns 0 when there is no context or TelephonyManager, or when READ_PHONE_STATE is not
     * granted.
     */
    private int getCurrentNetwork() {
        int networkType = 0;
        if (context == null || mTm == null) return networkType;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // From Android N, the voice network type is preferred and the data type is used only
            // when the voice type is 0.
            networkType = mTm.getVoiceNetworkType() != 0 ? mTm.getVoiceNetworkType() : mTm.getDataNetworkType();
        }
        else
        {
            networkType = mTm.getNetworkType();
        }
        return networkType;

    }
    /**
     * Returns the first registered cell, or the first element when none is registered. Callers
     * must pass a non-empty list, since with no elements get(0) throws IndexOutOfBoundsException.
     */
    private static CellInfo getRegisteredCellInfo(List<CellInfo> cellInfoList)
    {
        for (CellInfo cell: cellInfoList)
        {
            if (cell.isRegistered())
            {
                return cell;
            }
        }
        return cellInfoList.get(0);
    }
    /**
     * Maps the four handled CellInfo subclasses to a label; null and any other subclass give
     * "UNKNOWN".
     */
    private String getNetworkTypeOfCell(CellInfo cell)
    {
        if (cell == null)
        {
            return "UNKNOWN";
        }
        if (cell instanceof CellInfoGsm)
        {
            return "GSM";
        }
        else if (cell instanceof CellInfoCdma)
        {
            return "CDMA";
        }
        else if (cell instanceof CellInfoLte)
        {
            return "LTE";
        }
        else if (cell instanceof CellInfoWcdma)
        {
            return "WCDMA";
        }
        return "UNKNOWN";
    }

    /**
     * False when there is no active network, because getNetworkCapabilities then yields null, and
     * also when the active network lacks the internet capability.
     */
    public static boolean isInternetAvailable(Activity context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
        return (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }

    /**
     * Asks for confirmation in a custom dialog. Only the yes button aborts, and both buttons
     * dismiss the dialog.
     */
    @Override
    public void onStopSpeedTest() {
        final AlertDialog alertDialog=new AlertDialog.Builder(this).create();
        View dialogView= LayoutInflater.from(this).inflate(R.layout.dialog_custom,null);
        Button yesButton=(Button)dialogView.findViewById(R.id.dialog_button_yes);
        Button noButton=(Button)dialogView.findViewById(R.id.dialog_button_no);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aborts through the binder. If the service is not bound, this does nothing and
                // the dialog just closes.
                stopSpeedTest();
                alertDialog.dismiss();

            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }
    /**
     * Posting to the main-thread handler lets any thread call this. The application context keeps
     * the toast from depending on this activity's window.
     */
    public void showToast(String message) {
         handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, LENGTH_LONG).show();
            }
        });
    }
    /**
     * mIsAborted is set only when an abort was actually sent. The poller then shows results after
     * the service clears the running flag.
     */
    private void stopSpeedTest() {
        if (mBinder != null)
        {
            mBinder.abortCampaign();
            mIsAborted = true;
        }
    }
    /**
     * Called after bindService in onCreate. The new MyProgressHandler is built on the main thread
     * and attached to the service, so callbacks reach this activity from then on.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        Log.d("LauncherPingResponse", "onServiceConnected");
        mBinder = (CallTestBinder)iBinder;
        mBinder.setProgressHandler(new MyProgressHandler(new Handler()));
    }

    /**
     * Only logs; mBinder keeps its last value.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d("LauncherPingResponse", "onServiceDisConnected");
    }

    /**
     * Clears the upload flag, so only an upload that finishes after this pause can trigger the
     * poller's results panel.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(HTTP_UPLOAD_KEY, false);
        editor.apply();
        android.util.Log.d("AbortChecking", "Setting isHttpUpload to false in onPause()");
    }

      /**
       * Each argument overwrites the same view, so only the last one stays. From onHttpThroughput
       * that is the total, so MAX_SPEEDValue shows the total, not the peak. Nothing changes unless
       * a test is marked as running.
       */
      private void setHttpThroughputsText(boolean download, long... throughputs) {
        if(RunningTestCheck) {
            if (download) {
                android.util.Log.d("HttpThroughputs", "Download action detected.");
                for (long httpdownload_peak : throughputs) {
                    android.util.Log.d("HttpThroughputs", "httpdownload_peak value: " + getMbps(httpdownload_peak));
                    MAX_SPEEDValue.setText(getMbps(httpdownload_peak));
                }
            } else {

                android.util.Log.d("HttpThroughputs", "Upload action detected.");
                for (long httpdownload_peak : throughputs) {
                    android.util.Log.d("HttpThroughputs", "httpdownload_peak value: " + getMbps(httpdownload_peak));
                    MAX_SPEEDValue.setText(getMbps(httpdownload_peak));
                }
            }
        }
    }
    /**
     * For downloads, the total is formatted, stored as download_speed and read back into the
     * result view, and the gauge shows the current rate. For uploads, the gauge and the result
     * view are updated without storing anything.
     */
    private void setCurrentSpeedHttpTest(boolean download, long peakBytes, long totalBytes, long currentBytes) {
        android.util.Log.d("httpresult","status:"+download);
        if (download) {
            double currentVlueDNL=getMbpsSpeed(currentBytes);
            android.util.Log.d("CALCULATINGCURRENTVALUE", "currentVlueDNL " + currentVlueDNL);
            String mbps=getMbps(totalBytes);
            SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // commit writes synchronously, so the read on the next line and a later onResume both
            // see this value.
            sharedPreferences.edit().putString("download_speed", mbps).commit();
            String restoredSpeed = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("download_speed", "0.00 Mbps");
            ResultDownloadValue.setText(restoredSpeed);
            runOnUiThread(() -> {
                        if (!isDestroyed()) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(currentVlueDNL, "DOWNLOAD",R.drawable.downloadnew,"mbps"))
                                    .commitAllowingStateLoss();
                        }
                    }
            );
        } else {
            double currentVlueUPL = getMbpsSpeed(currentBytes);
            android.util.Log.d("CALCULATINGCURRENTVALUE", "currentVlueUPL " + currentVlueUPL);
            runOnUiThread(() -> {
                        if (!isDestroyed()) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragmentContainer, SpeedometerFragment.newInstance(currentVlueUPL, "UPLOAD",R.drawable.uploadneww,"mbps"))
                                    .commitAllowingStateLoss();
                        }
                    }
            );
            String mbps=getMbps(totalBytes);
            ResultUploadValue.setText(mbps);

        }
    }
    /**
     * Treats the input as bytes per second, multiplies by 8 and divides by 1024 for kbps,
     * switching to Mbps at 1024 kbps. For example, 131072 gives "    1.00 Mbps" and 64000 gives "
     * 500.00 Kbps", both padded to width 8.
     */
    public static String getMbps(long speedInBps) {
        double speedInKbps=(speedInBps / 1024.0 * 8);
        if(speedInKbps>=1024){
            double speedInMbps=speedInKbps/1024.0;
            return  String.format("%8.2f Mbps", speedInMbps);
        }
        return  String.format("%8.2f Kbps", speedInKbps);
    }
    /**
     * Does nothing while a test is marked as running. Otherwise it opens ResultsActivity with the
     * given database name, which may be null, and finishes this activity.
     */
    private void startViewResultsActivity(String dbname) {
        boolean valueisAvailable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testRunningStatusnew", false);
        if(valueisAvailable){

        }else {
            startActivity(new Intent(this, ResultsActivity.class)
                    .putExtra(EXTRA_DBNAME, dbname));
            finish();
        }
    }

    /**
     * During a test, back asks to stop instead of leaving. Otherwise it sends the user to the home
     * screen, so this activity is not finished.
     */
    @Override
    public void onBackPressed()
    {
        if (RunningTestCheck)
        {
            onStopSpeedTest();
        }
        else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Clears startButtonClicked, reloads the stored upload flag into isHttpUpload and puts the
     * last stored download total back into the result view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor myPreferancesEditor = settings.edit();
        myPreferancesEditor.putBoolean("startButtonClicked", false);
        myPreferancesEditor.apply();
        SharedPreferences sharedPreferences2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        isHttpUpload = sharedPreferences2.getBoolean(HTTP_UPLOAD_KEY, false);

        boolean isServiceRunning = Utils.isServiceRunning(this);
        android.util.Log.d("ServiceCheck", "Service running: " + isServiceRunning);

        android.util.Log.d("ServiceCheck", "Test running: " + RunningTestCheck);
        String restoredSpeed = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("download_speed", "0.00 Mbps");
        android.util.Log.d("Debug", "onResume Restored Speed: " + restoredSpeed);
        ResultDownloadValue.setText(restoredSpeed);
        // The listener is set again on every resume. It marks DetailsHere and opens the results
        // for the stored dbName.
        textView4.setOnClickListener(view -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("DetailsHere",true);
            editor.apply();
            startViewResultsActivity(PreferenceManager.getDefaultSharedPreferences(this).getString("dbName", null));
        });
    }
    /**
     * Appends a timestamp line and the given text to a log file in the external cache directory,
     * opening and closing the file on each call. Nothing is written if the directory is missing or
     * not writable.
     */
    public void writeToFile(String data) {

        try {

            // Log file lives in the external cache directory
            File filepath = context.getExternalCacheDir();
            File dir = filepath;
            if (dir != null && dir.canWrite()) {

                File myFile = new File(dir,
                        "RantcellLogs.txt");

                // Append the entry to RantcellLogs.txt
                FileWriter fileWriter
                        = new FileWriter(myFile, true);
                // The writer is kept in the static out field and closed in the finally block
                // below.
                out = new BufferedWriter(fileWriter);
                Calendar instance = Calendar.getInstance();
                // Calendar.MONTH starts at 0, so 1 is added to print the calendar month.
                int Month = instance.get(Calendar.MONTH) + 1;
                int Year = instance.get(Calendar.YEAR);
                try {
                    // Uses a 12-hour clock, with hour 0 printed as 12 and AM_PM 0 meaning AM.
                    // Minutes and seconds are not zero-padded, so 9:05:07 in the morning prints as
                    // "9:5:7 :AM".
                    out.write("Logged at" + instance.get(Calendar.DAY_OF_MONTH)+"/"+Month+ "/"+Year+ "- Time :" + (instance.get(Calendar.HOUR) == 0 ? 12 : instance.get(Calendar.HOUR)) + ":" + instance.get(Calendar.MINUTE) + ":" + instance.get(Calendar.SECOND) + " :" + (instance.get(Calendar.AM_PM) == 0 ? "AM" : "PM")+"\n" );
                    out.write(data + "\n");
                } finally {
                    // Closing in finally releases the file even when a write fails. The outer
                    // catch then prints the IOException.
                    out.close();
                }

            }
        }
        catch (IOException e) {
            // Handle file I/O error
            e.printStackTrace();
        }
    }
    /**
     * Both loops, the status poller and the button updater, are removed here. The handler is
     * shared by them and by showToast.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isonetime = 0;
        handler.removeCallbacks(checkTestRunningStatusRunnable);
        handler.removeCallbacks(runnable);
    }
}
