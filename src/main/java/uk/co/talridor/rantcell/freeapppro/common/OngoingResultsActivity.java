/*
 * Shows live results while a test runs, driven by Handler runnables that reschedule themselves.
 * One refreshes the UI every second, and one calls startViewResults with the stored menu every
 * five seconds. Another runs while the "testRunningStatusnew" preference is true: it reads the
 * serving cell id from NetworkMonitor, derives a hex color, records it in a four-slot recent-cell
 * history and places a map marker. A broadcast receiver tints one of four status images on indoor
 * sync failures, moves the map on "bmarkers" and aborts the campaign through CallTestBinder on
 * "babort". Static helpers convert bitmaps to PNG bytes or Base64, and the floor plan comes from
 * the "indoormapimage" preference.
 *
 * Builds the live results screen shown while a test runs. onCreate picks a NetworkView layout by
 * phone type and data network. Depending on the IndoorPref and IsSsvEnabled preferences it then
 * adds an indoor floor-plan map, a normal map with per-test tables, or only an expandable results
 * list. It binds CallTestService with this activity as the ServiceConnection and registers a
 * receiver that opens the results view once the menu exists; in multi-device indoor mode it also
 * colours Bluetooth status icons from a local database. uiUpdate fills the indoor network tables
 * from mNetworkMonitor, so that field must be set before it is called, and the static lists hold
 * indoor map state shared beyond a single instance.
 *
 * Shows live results while a test campaign runs and lets the user abort it or move on to the
 * stored results. The activity is its own ServiceConnection: once connected it keeps the
 * CallTestBinder, gives it a main-thread progress handler, and every abort path goes through that
 * binder. onStart starts the network view and the periodic runnables, and onStop removes them
 * again. Back, home and the finish menu item read the shared "testRunningStatusnew" preference
 * together with mConfig to choose a cancel dialog, a "Please Wait Loading" toast or a return to
 * the launcher. Per-connection rows for the speed and HTTP tests are built once per count, and
 * their progress bars are then looked up by row index.
 *
 * Shows live results of a running test campaign: speed gauges, throughput figures, ping, call,
 * SMS, web, stream and iperf panels, and a map of cell towers. Raw byte rates become "Kbps"/"Mbps"
 * text through getMbps, and become a needle angle through getPositionByRate, which setCurrentSpeed
 * animates on the UI thread. The static fields position, lastPosition, positioncheck and
 * ulpositioncheck carry needle state from one sample to the next, shared by download and upload.
 * clearFields resets every panel and the charts before a new run. When the map is ready, outdoor
 * mode centres on the device location and draws tower overlays parsed from the "CellDetails"
 * preference on a worker thread, then posts them back to the main looper.
 *
 * Shows an indoor floor plan as a ground overlay on a Google map and records a walk over it: each
 * accepted tap or remote-marker click drops a marker and stamps a coordinate onto the newest row
 * of `campaign_events_row`. The static lists `list`, `timeList` and `markerList` grow together,
 * one entry per recorded point, so index k in each refers to the same point. When a point
 * completes a pair, `indoorTesting` draws dashes between the two markers and starts a thread that
 * interpolates coordinates for the rows logged between them. `IndoorMapView` must run first,
 * because it sets `mMap`, records the starting point and installs the click listeners. Tapped
 * positions can also be broadcast as JSON to up to four Bluetooth peers.
 *
 * Shows the live progress of a running test campaign. MyProgressHandler receives the campaign
 * callbacks (new campaign, new iteration, FTP, HTTP, stream and iPerf events). It writes them into
 * the result list, the per-connection progress rows, the result texts and the two line charts. The
 * flags globalspeedclose and globalspeedcloseup are shared state: they block FTP updates for one
 * direction once its result has arrived, and every new iteration clears them. onNewCampaign must
 * run before the other callbacks, because they read mConfig. Helper classes send byte arrays over
 * Bluetooth, either straight to a socket in the background or through the SendReceiveClass2
 * handler.
 *
 * Shows the live results of a running measurement campaign. The inner MyProgressHandler receives
 * each test's progress callbacks: HTTP download and upload per connection, ping, call, SMS, video
 * stream and web page tests. It writes them into the matching result views, and some of them also
 * into mIndoorMap. Every callback depends on the view fields and mConfig already being set. The
 * menu items may still be null, so they are checked first. For HTTP, the CONNECT, TRANSFER and
 * CLOSE statuses arrive per connection, and onHttpResult then finishes every row. When
 * mIndoorEnable is false and mIndoorMap exists, ping, call, SMS and HTTP results are copied into
 * mIndoorMap.
 *
 * Shows live network test progress on screen as a test service reports it. MyProgressHandler
 * receives the callbacks: web page timings and status go into the views under mWebTestView, and
 * per-second iperf samples (TCP or UDP) are written to mIperf3View and plotted on the download or
 * upload line chart. The charts share their x-counters and data sets across both iperf callbacks,
 * so TCP and UDP samples extend the same series. When mIndoorEnable is false and mIndoorMap
 * exists, each iperf sample is also copied into the matching views under mIndoorMap. A bad sample
 * never reaches the caller: the iperf callbacks catch every exception and print it.
 *
 * Shows the live results of a test campaign as an expandable list with one group per configured
 * test, each holding a single child view that is inflated once and then kept. inflateItems reads
 * mConfig to decide which tests appear, in what order, and which layout each one uses.
 * LatestExpandableListAdapter hands back those same prebuilt views and never builds fresh ones.
 * MyProgressHandler receives iperf progress and final-result callbacks and writes status, host and
 * rate text into the iperf view. When indoor mode is off and mIndoorMap exists, it writes the same
 * text into the matching ids on mIndoorMap. mConfig and the views must exist before these
 * callbacks arrive.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.loadedData.PreLoadedImage;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.LocationTracker;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.lang.ref.WeakReference;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.IndoorSyncActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.HorizontalScrollView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.HashMap;
import org.json.JSONArray;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass4;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Message;
import android.text.format.DateFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.BaseExpandableListAdapter;

/**
 * mBinder is non-null only between onServiceConnected and onServiceDisconnected, so each abort
 * path checks it first and does nothing without it.
 * Serves as the map callback through onMapReady and also declares itself a ServiceConnection and a
 * BluetoothService1.SyncTestData receiver.
 * Map activity for an indoor walk; taps and remote-marker clicks on the floor plan turn into
 * coordinates on campaign rows.
 * The iperf callbacks below read and change the chart fields declared here, so the charts and data
 * sets must be created before the first sample arrives. A null data set or view throws inside the
 * callback's try block and that sample is dropped.
 * The views held in the fields below are filled in by MyProgressHandler and returned by the
 * adapter, so both work on the same widget instances.
 */
public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection, OnMapReadyCallback, BluetoothService1.SyncTestData {

    /**
     * getMbpsSpeed sets this when a speed is below 1024 kbps; nothing shown here sets it back to
     * false.
     */
    public boolean checkMbpsOrKbps = false;
    /**
     * Period in milliseconds between runs of mStatusChecker.
     */
    private final int mInterval = 5000;
    /**
     * The three arrays are parallel, with index 0 the newest cell and index 3 the oldest; an empty
     * string marks a slot not yet filled, and such slots are skipped when drawn.
     */
    private final String[] cIDArray = {"", "", "", ""};
    private final String[] cColorArray = {"", "", "", ""};
    private final String[] cArfcnArray = {"", "", "", ""};
    /**
     * Per-cell color overrides keyed by the numeric cell id; markerUpdated reads it without a null
     * check, so it must be set before that runnable first runs with a cell.
     * Cell ID to the hex colour string picked for that cell's azimuth icon, refilled each time
     * NormalMapView runs.
     */
    Map<Integer, String> azimuthIconColor;
    /**
     * The receiver registered in onCreate acts only once this menu reference is non-null.
     * Holds the last menu passed to onCreateOptionsMenu or startViewResults.
     */
    Menu menu_2;
    /**
     * Runs addDelayToMap one second after the map is ready in indoor mode.
     */
    private Handler mMapHandler;
    /**
     * The last recorded cell id and ARFCN, compared in updateUIforCid to skip repeated entries.
     */
    private String previousCid = "";
    private String previousArfcn = "";
    /**
     * All four handlers are created in onCreate on the main thread, so anything posted to them
     * runs on the UI thread.
     */
    private Handler mHandler;
    /**
     * Static, so it holds the untouched floor plan bitmap across instances; it is filled from
     * PreLoadedImage or by FloorPlanImage.
     * Static, so it outlives the activity; it is reset to null at the start of each indoor session so
     * an image from an earlier run is not reused.
     * Floor-plan bitmap written to disk by `IndoorMapView` under a name built from the database
     * name and the current time.
     */
    private static Bitmap decodedImage;
    /**
     * Set to true when the user confirms the indoor cancel dialog, before the binder is checked.
     * When set, the first recorded point runs `uiup` once and clears the flag.
     */
    private boolean threadRun = true;
    /**
     * Read only when indoor mode is off; it selects the normal map with per-test tables instead of
     * the plain results list.
     */
    private boolean isSsvTestSelected = false;
    private CallTestBinder mBinder;
    public MenuItem itemFinish;
    /**
     * Menu items that become visible once an HTTP transfer starts or a ping reply arrives; they
     * stay null until the menu exists, hence the null checks.
     */
    private MenuItem itemCloseicon;
    /**
     * Set to true by every path that calls abortCampaign: the three dialogs and the finish menu
     * item.
     * Read by onFtpResult: while it is set, no upload arrow is shown after a download result.
     * When true, a finished download does not show the upload arrow.
     */
    public boolean mIsAborted;
    // INDOOR MAP & LOCATION
    /**
     * A second view carrying the same iperf ids. The handlers mirror text into it only when
     * mIndoorEnable is false and it is non-null.
     */
    private View mIndoorMap;
    private GoogleMap mMap;
    /**
     * Read only inside the indoor branch, so it stays false otherwise; together with mIndoorEnable
     * it gates the Bluetooth icon row and the status receivers.
     */
    private boolean isMultiIndoorEnable = false;
    /**
     * Stays null until a floor plan descriptor is available; addDelayToMap waits on it.
     * Produced on a background thread started in onCreate, so it is null until that thread
     * finishes and readers must handle null.
     */
    private volatile BitmapDescriptor floorPlanImage = null;

    private NetworkMonitor mNetworkMonitor;
    ImageView btimage1, btimage2, btimage3, btimage4;

    /**
     * The receiver needs this to be true and clears it after calling startViewResults, so one
     * arming triggers the call at most once.
     */
    boolean once = true;
    /**
     * Network-kind flags are assigned only in the CDMA branch of onCreate; on other phone types
     * all of them keep their default false.
     */
    boolean tgnetwork = false;
    boolean twognetwork = false;
    boolean nonetwork = false;
    boolean fgnetwork = false;
    boolean gsmWithWifinetwork = false;
    boolean cdmaWithWifignetwork = false;
    boolean cdmaWithoutWifinetwork = false;

    // Line Chart
    /**
     * Looked up inside mIperf3View. lineChartUpload is assigned only when upload is selected for
     * iperf.
     */
    LineChart lineChartDownload = null;
    LineChart lineChartUpload = null;
    /**
     * download and upload wrap downloadEntries and uploadEntries, and lineData and uplineData wrap
     * those datasets. xy and xyu are the x counters that onNewIteration sets back to 0.
     * Rolling download series. Once it holds more than 60 entries, the oldest point is removed
     * before each new one is added.
     */
    LineDataSet download = null;
    /**
     * Chart points for the download and upload line charts, emptied by clearFields.
     * Cleared at the end of iperfFinalResult whenever uploadFlag is true.
     */
    List<Entry> downloadEntries = new ArrayList<>();
    LineData lineData = null;
    /**
     * X coordinate of the next download point. It is incremented before use, so the first point
     * sits at x = 1, and nothing here resets it.
     */
    int xy = 0;
    // Upload Line Chart
    LineDataSet upload = null;
    List<Entry> uploadEntries = new ArrayList<>();
    LineData uplineData = null;
    /**
     * Upload x counter. It works like xy but counts separately, so download and upload points are
     * numbered independently.
     */
    int xyu = 0;

    private BroadcastReceiver mReceiver = null;

    // Runs every 1 Sec.
    Runnable uiup = new Runnable() {
        @Override
        public void run() {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                uiUpdate(telephonyManager);
            }
            // Rescheduling after the work makes the cadence one second plus run time; it keeps
            // going until removed from mHandler.
            mHandler.postDelayed(uiup, 1000);
        }
    };

    // Runs every 5 Sec.
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // menu_2 is null until a menu is stored, so early ticks only reschedule.
            if (menu_2 != null) startViewResults(menu_2);
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    // Runs every 1 Sec; moves the marker while a test is running.
    Runnable markerUpdated = new Runnable() {
        @Override
        public void run() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this);
            boolean isTestRunning = pref.getBoolean("testRunningStatusnew", false);

            if (isTestRunning && mNetworkMonitor != null) {
                String cellIdentity = mNetworkMonitor.getCid();
                // "-" means there is no cell data, so the map is not updated
                if (!cellIdentity.equals("-")) {
                    int number;
                    String colorHexValue;

                    // For 4G the color is (cid mod 256) × 10000 in hex; for example cid 1234567
                    // gives 135 × 10000 = 1350000, which is "149970", and the result is always at
                    // most six hex digits.
                    if (mNetworkMonitor.is4G()) {
                        number = Integer.parseInt(cellIdentity);

                        colorHexValue = Integer.toHexString(Integer.parseInt(cellIdentity) % 256 * 10000);
                    }
                    else {
                        // Reverse the last (up to) 8 digits of the cell id
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < cellIdentity.length(); i++) {
                            stringBuilder.append(cellIdentity.charAt(cellIdentity.length() - 1 - i));
                            if (i == 7) {
                                break;
                            }
                        }
                        String reversedId = stringBuilder.toString();

                        number = Integer.parseInt(cellIdentity);
                        colorHexValue = Integer.toHexString(Integer.parseInt(reversedId));
                    }

                    // A color stored for this cell replaces the derived one.
                    if (azimuthIconColor.get(number) != null) {
                        colorHexValue = azimuthIconColor.get(number);
                    }

                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        // The UI is refreshed here as well as by uiup, and the history is updated
                        // only when the TelephonyManager is available.
                        uiUpdate(telephonyManager);

                        // Update Recent CIDs
                        updateUIforCid(Integer.toString(number), colorHexValue);
                    }

                    LocationTracker gps = new LocationTracker(getApplicationContext());

                    double latitude = 0.0, longitude = 0.0;
                    // If either GPS coordinate is exactly zero, the position reported by
                    // NetworkMonitor is used instead.
                    if (gps.getLongitude() == 0 || gps.getLatitude() == 0) {
                        latitude = Double.parseDouble(mNetworkMonitor.getLat());
                        longitude = Double.parseDouble(mNetworkMonitor.getLong());
                    }
                    else {
                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();
                    }

                    setNewMarker(latitude, longitude, colorHexValue);
                }
            }

            // Rescheduled whether or not a test is running, so the preference is polled every
            // second.
            mapHandler.postDelayed(markerUpdated, 1000);
        }
    };

    // Waits for the preloaded floor plan, then shows the indoor map
    Runnable addDelayToMap = new Runnable() {
        @Override
        public void run() {
            // Runs again every 100 ms until floorPlanImage is set, by the background thread from
            // onCreate or by copying it and the decoded bitmap from PreLoadedImage, so the main
            // thread is never held while the plan decodes.
            if (floorPlanImage == null) {
                if (PreLoadedImage.floorPlanImage != null) {
                    floorPlanImage = PreLoadedImage.floorPlanImage;
                    decodedImage = PreLoadedImage.decodedImage;
                } else {
                    mMapHandler.postDelayed(this, 100);
                    return;
                }
            }
            // Whether or not IndoorMapView throws, the results layout is then shown and the
            // progress layout hidden.
            try {
                IndoorMapView(mMap);
            } catch (Exception e) {
            }
            findViewById(R.id.linear_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_layout_progress_bar).setVisibility(View.GONE);
        }
    };

    /**
     * Dispatches on the action string; each "statusbox…camp" action maps to one of the four images
     * and to box numbers 1 to 4 in the notification.
     * One receiver is registered for six status actions in multi-device indoor mode.
     * Registered in onCreate and again in onStart for six actions, but only for multi-indoor
     * indoor runs; onStart first unregisters it, so each action is handled once. onDestroy
     * unregisters it for good, ignoring any failure.
     */
    BroadcastReceiver brboxcampaign = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("statusboxcamp")) {
                    // Only a state starting with "NOT" tints the image red and raises a
                    // notification; other states leave the image as it is.
                    if (intent.hasExtra("statebox") && intent.getStringExtra("statebox").startsWith("NOT")) {
                        btimage1.setColorFilter(getResources().getColor(R.color.quantum_googred));
                        new NotificationHandler(getApplicationContext()).getBlCNotification(1, 2);
                    }
                } else if (intent.getAction().equals("statusbox2camp")) {
                    if (intent.hasExtra("statebox2") && intent.getStringExtra("statebox2").startsWith("NOT")) {
                        btimage2.setColorFilter(getResources().getColor(R.color.quantum_googred));
                        new NotificationHandler(getApplicationContext()).getBlCNotification(2, 2);
                    }
                } else if (intent.getAction().equals("statusbox3camp")) {
                    if (intent.hasExtra("statebox3") && intent.getStringExtra("statebox3").startsWith("NOT")) {
                        btimage3.setColorFilter(getResources().getColor(R.color.quantum_googred));
                        new NotificationHandler(getApplicationContext()).getBlCNotification(3, 2);
                    }
                } else if (intent.getAction().equals("statusbox4camp")) {
                    if (intent.hasExtra("statebox4") && intent.getStringExtra("statebox4").startsWith("NOT")) {
                        btimage4.setColorFilter(getResources().getColor(R.color.quantum_googred));
                        new NotificationHandler(getApplicationContext()).getBlCNotification(4, 2);
                    }
                } else if (intent.getAction().equals("bmarkers")) {
                    if (intent.hasExtra("bmarkers")) {
                        // Posted to mMapHandler so ClickOnMap runs on that handler's thread; the
                        // LatLng extra is read when the runnable runs.
                        mMapHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ClickOnMap((LatLng) intent.getExtras().get("bmarkers"));
                            }
                        });
                    }
                } else if (intent.getAction().equals("babort") && intent.hasExtra("babort") && mBinder != null) {
                    mBinder.abortCampaign();
                    mIsAborted = true;
                    itemFinish.setVisible(false);
                    itemCloseicon.setVisible(false);
                }
            } catch (Exception e) {
                // Any exception while handling, including from a null action, is printed and the
                // broadcast is otherwise dropped.
                e.printStackTrace();
            }
        }
    };

    /**
     * Points for the indoor map, recreated only when indoor mode starts; outside indoor mode it
     * keeps whatever an earlier indoor instance left, or null.
     * Stored (scaled-down) coordinate of each recorded point, in the same order as `markerList`
     * and `timeList`.
     * Static, so every instance shares it, and getList returns the same list object.
     * Static, so a single list is shared by every instance of this activity.
     */
    private static List<LatLng> list;
    /**
     * Marker scale, 0.5 by default and set to 0.25 in onCreate on tablets; being static, the
     * tablet value then stays for later instances.
     * Radius in metres of the circle that replaces a marker once its segment is drawn.
     */
    private static float markerSize = 0.5f;

    /**
     * Parsed from NewCampaignActivity.remotemarkers at indoor start; when that string is null or
     * fails to parse, the previous static value is kept.
     * Read by `remoteMarkerColorUpdate` under keys "2" up to its length, each value a "lat/long"
     * string.
     */
    private static JSONObject remoteJsonObject;

    /**
     * Created fresh in indoor mode only, as are the polyline lists below.
     * Markers for recorded points; a marker is removed from the map after its segment is drawn but
     * stays in this list, so indices stay aligned with `list` and `timeList`.
     */
    List<Marker> markerList;
    /**
     * Row count of `campaign_events_row` at the moment each point was recorded; the difference
     * between neighbours is how many rows lie between two points.
     */
    private static List<Integer> timeList;
    /**
     * Dash polylines drawn between consecutive points, kept both as options and as map objects.
     */
    List<PolylineOptions> listPolylineOption;
    List<Polyline> listPolyLine;
    /**
     * Only the not-yet-reached remote markers, so they can be removed before
     * `remoteMarkerColorUpdate` redraws them.
     */
    static List<Marker>   remoteMarkerList;
    /**
     * Geographic origin of the floor plan, read from the "Indoormap" preferences in indoor mode;
     * both fields start at 0.0, which becomes the default when a key is absent.
     * Centre of the floor-plan overlay; every coordinate conversion measures offsets from this
     * point.
     */
    double Lat, Long;
    TableLayout indoorsynclayout;

    /**
     * Cleared in every onCreate and pointed at this instance only in indoor mode, so code that
     * reads it sees null whenever indoor mode is off.
     */
    public static WeakReference<OngoingResultsActivity> weakReference;
    private Handler mapHandler;
    private Handler srhandler;

    private ExpandableListView mLatestView;
    ConstraintLayout constraintLayout;
    private NetworkView mNetworkView;

    /**
     * Reset to 0 at every indoor start.
     * Index of the first marker of the next segment still to be drawn; the segment is drawn when
     * `markerList` reaches `markerCount + 2` entries.
     */
    private int markerCount;
    Thread thread;
    SupportMapFragment mapFragment;
    TableLayout pinglayout, calllayout, smslayout, iperfdownload, iperfupload;
    RelativeLayout httplayout, speedlayout;
    /**
     * Colour codes loaded from resources in the SSV branch only; it stays null in the other modes.
     * Indexed by AzimuthAngle - 1 from the cell JSON, so angle 1 maps to element 0.
     */
    private String[] azimuthHexCode;
    // One marker icon per azimuth angle 1..360 for NormalMapView, the table ResultsActivity uses.
    private final int[] azimuthIconArray = new int[]{R.drawable.azimuth_1, R.drawable.azimuth_2, R.drawable.azimuth_3, R.drawable.azimuth_4, R.drawable.azimuth_5, R.drawable.azimuth_6, R.drawable.azimuth_7, R.drawable.azimuth_8, R.drawable.azimuth_9, R.drawable.azimuth_10, R.drawable.azimuth_11, R.drawable.azimuth_12, R.drawable.azimuth_13, R.drawable.azimuth_14, R.drawable.azimuth_15, R.drawable.azimuth_16, R.drawable.azimuth_17, R.drawable.azimuth_18, R.drawable.azimuth_19, R.drawable.azimuth_20, R.drawable.azimuth_21, R.drawable.azimuth_22, R.drawable.azimuth_23, R.drawable.azimuth_24, R.drawable.azimuth_25, R.drawable.azimuth_26, R.drawable.azimuth_27, R.drawable.azimuth_28, R.drawable.azimuth_29, R.drawable.azimuth_30, R.drawable.azimuth_31, R.drawable.azimuth_32, R.drawable.azimuth_33, R.drawable.azimuth_34, R.drawable.azimuth_35, R.drawable.azimuth_36, R.drawable.azimuth_37, R.drawable.azimuth_38, R.drawable.azimuth_39, R.drawable.azimuth_40, R.drawable.azimuth_41, R.drawable.azimuth_42, R.drawable.azimuth_43, R.drawable.azimuth_44, R.drawable.azimuth_45, R.drawable.azimuth_46, R.drawable.azimuth_47, R.drawable.azimuth_48, R.drawable.azimuth_49, R.drawable.azimuth_50, R.drawable.azimuth_51, R.drawable.azimuth_52, R.drawable.azimuth_53, R.drawable.azimuth_54, R.drawable.azimuth_55, R.drawable.azimuth_56, R.drawable.azimuth_57, R.drawable.azimuth_58, R.drawable.azimuth_59, R.drawable.azimuth_60, R.drawable.azimuth_61, R.drawable.azimuth_62, R.drawable.azimuth_63, R.drawable.azimuth_64, R.drawable.azimuth_65, R.drawable.azimuth_66, R.drawable.azimuth_67, R.drawable.azimuth_68, R.drawable.azimuth_69, R.drawable.azimuth_70, R.drawable.azimuth_71, R.drawable.azimuth_72, R.drawable.azimuth_73, R.drawable.azimuth_74, R.drawable.azimuth_75, R.drawable.azimuth_76, R.drawable.azimuth_77, R.drawable.azimuth_78, R.drawable.azimuth_79, R.drawable.azimuth_80, R.drawable.azimuth_81, R.drawable.azimuth_82, R.drawable.azimuth_83, R.drawable.azimuth_84, R.drawable.azimuth_85, R.drawable.azimuth_86, R.drawable.azimuth_87, R.drawable.azimuth_88, R.drawable.azimuth_89, R.drawable.azimuth_90, R.drawable.azimuth_91, R.drawable.azimuth_92, R.drawable.azimuth_93, R.drawable.azimuth_94, R.drawable.azimuth_95, R.drawable.azimuth_96, R.drawable.azimuth_97, R.drawable.azimuth_98, R.drawable.azimuth_99, R.drawable.azimuth_100, R.drawable.azimuth_101, R.drawable.azimuth_102, R.drawable.azimuth_103, R.drawable.azimuth_104, R.drawable.azimuth_105, R.drawable.azimuth_106, R.drawable.azimuth_107, R.drawable.azimuth_108, R.drawable.azimuth_109, R.drawable.azimuth_110, R.drawable.azimuth_111, R.drawable.azimuth_112, R.drawable.azimuth_113, R.drawable.azimuth_114, R.drawable.azimuth_115, R.drawable.azimuth_116, R.drawable.azimuth_117, R.drawable.azimuth_118, R.drawable.azimuth_119, R.drawable.azimuth_120, R.drawable.azimuth_121, R.drawable.azimuth_122, R.drawable.azimuth_123, R.drawable.azimuth_124, R.drawable.azimuth_125, R.drawable.azimuth_126, R.drawable.azimuth_127, R.drawable.azimuth_128, R.drawable.azimuth_129, R.drawable.azimuth_130, R.drawable.azimuth_131, R.drawable.azimuth_132, R.drawable.azimuth_133, R.drawable.azimuth_134, R.drawable.azimuth_135, R.drawable.azimuth_136, R.drawable.azimuth_137, R.drawable.azimuth_138, R.drawable.azimuth_139, R.drawable.azimuth_140, R.drawable.azimuth_141, R.drawable.azimuth_142, R.drawable.azimuth_143, R.drawable.azimuth_144, R.drawable.azimuth_145, R.drawable.azimuth_146, R.drawable.azimuth_147, R.drawable.azimuth_148, R.drawable.azimuth_149, R.drawable.azimuth_150, R.drawable.azimuth_151, R.drawable.azimuth_152, R.drawable.azimuth_153, R.drawable.azimuth_154, R.drawable.azimuth_155, R.drawable.azimuth_156, R.drawable.azimuth_157, R.drawable.azimuth_158, R.drawable.azimuth_159, R.drawable.azimuth_160, R.drawable.azimuth_161, R.drawable.azimuth_162, R.drawable.azimuth_163, R.drawable.azimuth_164, R.drawable.azimuth_165, R.drawable.azimuth_166, R.drawable.azimuth_167, R.drawable.azimuth_168, R.drawable.azimuth_169, R.drawable.azimuth_170, R.drawable.azimuth_171, R.drawable.azimuth_172, R.drawable.azimuth_173, R.drawable.azimuth_174, R.drawable.azimuth_175, R.drawable.azimuth_176, R.drawable.azimuth_177, R.drawable.azimuth_178, R.drawable.azimuth_179, R.drawable.azimuth_180, R.drawable.azimuth_181, R.drawable.azimuth_182, R.drawable.azimuth_183, R.drawable.azimuth_184, R.drawable.azimuth_185, R.drawable.azimuth_186, R.drawable.azimuth_187, R.drawable.azimuth_188, R.drawable.azimuth_189, R.drawable.azimuth_190, R.drawable.azimuth_191, R.drawable.azimuth_192, R.drawable.azimuth_193, R.drawable.azimuth_194, R.drawable.azimuth_195, R.drawable.azimuth_196, R.drawable.azimuth_197, R.drawable.azimuth_198, R.drawable.azimuth_199, R.drawable.azimuth_200, R.drawable.azimuth_201, R.drawable.azimuth_202, R.drawable.azimuth_203, R.drawable.azimuth_204, R.drawable.azimuth_205, R.drawable.azimuth_206, R.drawable.azimuth_207, R.drawable.azimuth_208, R.drawable.azimuth_209, R.drawable.azimuth_210, R.drawable.azimuth_211, R.drawable.azimuth_212, R.drawable.azimuth_213, R.drawable.azimuth_214, R.drawable.azimuth_215, R.drawable.azimuth_216, R.drawable.azimuth_217, R.drawable.azimuth_218, R.drawable.azimuth_219, R.drawable.azimuth_220, R.drawable.azimuth_221, R.drawable.azimuth_222, R.drawable.azimuth_223, R.drawable.azimuth_224, R.drawable.azimuth_225, R.drawable.azimuth_226, R.drawable.azimuth_227, R.drawable.azimuth_228, R.drawable.azimuth_229, R.drawable.azimuth_230, R.drawable.azimuth_231, R.drawable.azimuth_232, R.drawable.azimuth_233, R.drawable.azimuth_234, R.drawable.azimuth_235, R.drawable.azimuth_236, R.drawable.azimuth_237, R.drawable.azimuth_238, R.drawable.azimuth_239, R.drawable.azimuth_240, R.drawable.azimuth_241, R.drawable.azimuth_242, R.drawable.azimuth_243, R.drawable.azimuth_244, R.drawable.azimuth_245, R.drawable.azimuth_246, R.drawable.azimuth_247, R.drawable.azimuth_248, R.drawable.azimuth_249, R.drawable.azimuth_250, R.drawable.azimuth_251, R.drawable.azimuth_252, R.drawable.azimuth_253, R.drawable.azimuth_254, R.drawable.azimuth_255, R.drawable.azimuth_256, R.drawable.azimuth_257, R.drawable.azimuth_258, R.drawable.azimuth_259, R.drawable.azimuth_260, R.drawable.azimuth_261, R.drawable.azimuth_262, R.drawable.azimuth_263, R.drawable.azimuth_264, R.drawable.azimuth_265, R.drawable.azimuth_266, R.drawable.azimuth_267, R.drawable.azimuth_268, R.drawable.azimuth_269, R.drawable.azimuth_270, R.drawable.azimuth_271, R.drawable.azimuth_272, R.drawable.azimuth_273, R.drawable.azimuth_274, R.drawable.azimuth_275, R.drawable.azimuth_276, R.drawable.azimuth_277, R.drawable.azimuth_278, R.drawable.azimuth_279, R.drawable.azimuth_280, R.drawable.azimuth_281, R.drawable.azimuth_282, R.drawable.azimuth_283, R.drawable.azimuth_284, R.drawable.azimuth_285, R.drawable.azimuth_286, R.drawable.azimuth_287, R.drawable.azimuth_288, R.drawable.azimuth_289, R.drawable.azimuth_290, R.drawable.azimuth_291, R.drawable.azimuth_292, R.drawable.azimuth_293, R.drawable.azimuth_294, R.drawable.azimuth_295, R.drawable.azimuth_296, R.drawable.azimuth_297, R.drawable.azimuth_298, R.drawable.azimuth_299, R.drawable.azimuth_300, R.drawable.azimuth_301, R.drawable.azimuth_302, R.drawable.azimuth_303, R.drawable.azimuth_304, R.drawable.azimuth_305, R.drawable.azimuth_306, R.drawable.azimuth_307, R.drawable.azimuth_308, R.drawable.azimuth_309, R.drawable.azimuth_310, R.drawable.azimuth_311, R.drawable.azimuth_312, R.drawable.azimuth_313, R.drawable.azimuth_314, R.drawable.azimuth_315, R.drawable.azimuth_316, R.drawable.azimuth_317, R.drawable.azimuth_318, R.drawable.azimuth_319, R.drawable.azimuth_320, R.drawable.azimuth_321, R.drawable.azimuth_322, R.drawable.azimuth_323, R.drawable.azimuth_324, R.drawable.azimuth_325, R.drawable.azimuth_326, R.drawable.azimuth_327, R.drawable.azimuth_328, R.drawable.azimuth_329, R.drawable.azimuth_330, R.drawable.azimuth_331, R.drawable.azimuth_332, R.drawable.azimuth_333, R.drawable.azimuth_334, R.drawable.azimuth_335, R.drawable.azimuth_336, R.drawable.azimuth_337, R.drawable.azimuth_338, R.drawable.azimuth_339, R.drawable.azimuth_340, R.drawable.azimuth_341, R.drawable.azimuth_342, R.drawable.azimuth_343, R.drawable.azimuth_344, R.drawable.azimuth_345, R.drawable.azimuth_346, R.drawable.azimuth_347, R.drawable.azimuth_348, R.drawable.azimuth_349, R.drawable.azimuth_350, R.drawable.azimuth_351, R.drawable.azimuth_352, R.drawable.azimuth_353, R.drawable.azimuth_354, R.drawable.azimuth_355, R.drawable.azimuth_356, R.drawable.azimuth_357, R.drawable.azimuth_358, R.drawable.azimuth_359, R.drawable.azimuth_360};
    /**
     * When false, speed values are mirrored into mIndoorMap and the outdoor map path is used.
     * While this is false and mIndoorMap exists, FTP status and result callbacks switch to
     * speedlayout and copy the results onto the indoor map view.
     * When false and mIndoorMap is not null, the handler also writes ping, call, SMS and HTTP
     * results into mIndoorMap and passes the current test's layout id to
     * setLayoutVisibilityToCurrentTest.
     * Mirroring into mIndoorMap happens only while this is false and mIndoorMap is non-null.
     * Setting it true stops every later iperf sample from reaching those views.
     */
    boolean mIndoorEnable;
    TextView titletv;
    /**
     * Last rate computed by setCurrentSpeed, for upload samples as well as download.
     */
    public double downloadRate;
    /**
     * Floor-plan height, width and bearing from the "Indoormap" preferences, each 0 when not
     * stored.
     * Overlay size factors and bearing; the overlay is drawn at ten times these sizes.
     */
    float mapheight;
    float maprotate;
    float mapwidth;
    SharedPreferences sharedpreferences;

    /**
     * Static, so it is shared by every instance of this screen; createConnectionsLayout resets it
     * to 0 whenever it builds a fresh set of rows.
     */
    static int lastPosition;
    /**
     * Guards the finish item: 0 means it has not been pressed yet. The first press sets it to 1,
     * and later presses only show a toast. It goes back to 0 only in onDestroy.
     */
    int isonetime = 0;
    private BluetoothService1 mChatService = null;
    private View mSpeedView;
    private View mHttpSpeedView;
    /**
     * Holds one child row per FTP connection, indexed by the connection tag. Each row has a
     * progress bar and a conn_status text.
     */
    private LinearLayout mConnLayout;
    /**
     * HTTP download rows, indexed by tag like mConnLayout, with an httpconn_status text in each.
     * Row containers for HTTP download and upload, where child index id is the row for connection
     * id. Both getChildAt(id) and the result loops depend on that ordering.
     */
    private LinearLayout mHttpConnLayoutDownload;
    private LinearLayout mHttpConnLayoutUpload;
    /**
     * Set by onNewCampaign. onNewIteration and onFtpResult read iterations, campaignName,
     * ftpConnections and ftpFileSize from it.
     * Supplies httpConnections (how many rows the result loops visit), httpServer (shown with the
     * download result) and httpUploadFileSize (zero means no upload arrow is shown).
     * Decides which tests get views through hasTest and supplies file sizes, connection counts,
     * iperfUrl and the iperf UDP and upload flags. It must be non-null before inflateItems runs or
     * an Initialize status arrives.
     */
    private CampaignConfig mConfig;
    /**
     * Static copy of this activity's task id, refreshed on every focus change.
     */
    public static int mystaticvarTaskId;
	/**
	 * Group header whose text2 shows the arrow for the FTP direction in progress.
	 * Custom group headers for the speed and HTTP speed tests, returned by getGroupView in place
	 * of the plain text header.
	 */
	private View mSpeedGroupView;
	/**
	 * Each per-test view stays null unless its test is in mConfig. The adapter returns these
	 * objects directly, so every test has exactly one child view for the life of the activity.
	 */
	private View mPingView;
	private View mCallView;
	private View mSmsView;
	private View mWebTestView;
	private View mIperf3View;
	/**
	 * Target needle angle. It is static and written both by setCurrentSpeed and by the UI lambda
	 * it posts, so the lambda reads the value current when it runs.
	 */
	static int position;
	RotateAnimation rotate;
	/**
	 * Grace counters for zero readings, one for download and one for upload. lastPosition is the
	 * angle the needle last animated to.
	 */
	static int positioncheck =1, ulpositioncheck =1;
	public ImageView barImageViews;
	private View mHttpSpeedGroupView;
	private View mStreamView;
    LatLng initialLatLong;
    GroundOverlayOptions overlay;
    GroundOverlay overlayremove;
    private BluetoothSocket socket;
    /**
     * onFtpResult sets the flag for its direction and onNewIteration clears both. While a flag is
     * set, FTP progress and status callbacks for that direction are ignored, so the finished
     * "done" rows stay as they are.
     */
    boolean globalspeedclose=false,globalspeedcloseup=false;

    /**
     * Encodes the whole bitmap as PNG; getImage reverses it.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    // convert from byte array to bitmap
    public static Bitmap getImage(byte[] image) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Same PNG encoding as getBytes, then Base64 with the DEFAULT flag, which wraps lines.
     */
    public static String ConvertBitmapToString(Bitmap bitmap){
        String encodedImage ="";
        ByteArrayOutputStream stream=new  ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100, stream);
        byte[] imageByte=stream.toByteArray();
        encodedImage= Base64.encodeToString(imageByte, Base64.DEFAULT);
        return encodedImage;
    }

    private Bitmap ImageToBitMap(SharedPreferences sharedPref, Context context){
        // The fallback argument is evaluated on every call, so R.drawable.plan is decoded and
        // encoded even when the preference holds an image.
        String encodedImage = sharedPref.getString("indoormapimage", ConvertBitmapToString(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.plan)));
        byte[] b = Base64.decode(encodedImage,Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private BitmapDescriptor FloorPlanImage(SharedPreferences sharedPref, Context context) {
        Bitmap imageBitmap = ImageToBitMap(sharedPref, context);
        // The untouched bitmap is kept in decodedImage, and the descriptor is built from the
        // transparent copy.
        decodedImage = imageBitmap;
        imageBitmap =getTransparentImage(imageBitmap);
        return BitmapDescriptorFactory.fromBitmap(imageBitmap);
    }

    private void updateUIforCid(String cidUI, String colorCodeString) {
        // A new entry is pushed when the cell changes, or on every call while the last ARFCN was
        // "NS", so an unchanged cell is re-added until a real ARFCN arrives.
        if (!previousCid.equals(cidUI) || previousArfcn.equals("NS")) {
            previousCid = cidUI;
            // Shifting one slot down discards the oldest entry in slot 3.
            cIDArray[3] = cIDArray[2];
            cIDArray[2] = cIDArray[1];
            cIDArray[1] = cIDArray[0];
            cIDArray[0] = cidUI;

            cColorArray[3] = cColorArray[2];
            cColorArray[2] = cColorArray[1];
            cColorArray[1] = cColorArray[0];
            cColorArray[0] = colorCodeString;

            cArfcnArray[3] = cArfcnArray[2];
            cArfcnArray[2] = cArfcnArray[1];
            cArfcnArray[1] = cArfcnArray[0];
            // The ARFCN is read at the moment of the change, not taken from the caller.
            cArfcnArray[0] = mNetworkMonitor.getCurrentArfcn();
            previousArfcn = cArfcnArray[0];

            // Only filled slots are redrawn; with fewer than four changes, the remaining rows keep
            // whatever text they had.
            for (int indx = 0; indx < cIDArray.length; indx++) {
                if (!cIDArray[indx].equals("")) {
                    switch (indx) {
                        case 0:
                            updateTextColorAndText(R.id.recent_cid_changes1, cIDArray[indx], cColorArray[indx]);
                            updateTextColorAndText(R.id.recent_arfcn_changes1, cArfcnArray[indx], cColorArray[indx]);
                            break;
                        case 1:
                            updateTextColorAndText(R.id.recent_cid_changes2, cIDArray[indx], cColorArray[indx]);
                            updateTextColorAndText(R.id.recent_arfcn_changes2, cArfcnArray[indx], cColorArray[indx]);
                            break;
                        case 2:
                            updateTextColorAndText(R.id.recent_cid_changes3, cIDArray[indx], cColorArray[indx]);
                            updateTextColorAndText(R.id.recent_arfcn_changes3, cArfcnArray[indx], cColorArray[indx]);
                            break;
                        case 3:
                            updateTextColorAndText(R.id.recent_cid_changes4, cIDArray[indx], cColorArray[indx]);
                            updateTextColorAndText(R.id.recent_arfcn_changes4, cArfcnArray[indx], cColorArray[indx]);
                            break;
                    }
                }
            }
        }
    }

    private void updateTextColorAndText (int viewID, String newText, String newColorCode) {

        // mIndoorMap must be inflated and contain the recent-change views, since the lookup result
        // is used without a check.
        TextView textView = (TextView) mIndoorMap.findViewById(viewID);

        textView.setText(newText);
        // An empty color code leaves the view's current text color unchanged.
        if (!newColorCode.equals("")) {
            textView.setTextColor(StringTOColor(newColorCode));
        }
    }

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
                    android.util.Log.e("errorlog", " lte Cid Error ");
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
            android.util.Log.d("current ", "run: ");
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mystaticvarTaskId=this.getTaskId();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("onstart.ongoing results");
        // mStatusChecker runs once right away on the calling thread. onStop removes any of its
        // pending posts from mHandler.
        mNetworkView.start();
        mStatusChecker.run();
        // The marker updater runs only for outdoor runs (mIndoorEnable false) that have a map view
        // and an SSV test selected. onStop later removes its pending posts from mapHandler.
        if (!mIndoorEnable) {
            if (mIndoorMap != null) {
                if (isSsvTestSelected) {
                    markerUpdated.run();
                }
            }
        }
        // The monitor is fetched again on every start. The exact string "notSupported" hides both
        // APN rows, while null or any other value leaves them visible.
        mNetworkMonitor = NetworkMonitor.getInstance(this);
        String myapn = mNetworkMonitor.GetApnDetails();
        if (myapn != null) {
            if (myapn.equals("notSupported")) {
                TextView apntype = (TextView) findViewById(R.id.apn_name_type_text);
                apntype.setVisibility(View.GONE);
                TextView apnval = (TextView) findViewById(R.id.apnname_value);
                apnval.setVisibility(View.GONE);
            }
        }
        // The same receiver is registered for six actions, after the registrations of onCreate
        // or of an earlier start are dropped, so each broadcast is handled once. From Android 13
        // (TIRAMISU) a runtime receiver must state whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. Older versions have
        // no such overload, so the two-argument form is used there.
        if (isMultiIndoorEnable) {
            if (mIndoorEnable) {
                try {
                    unregisterReceiver(brboxcampaign);
                } catch (Exception ignored) {
                }
                IntentFilter intentFilter = new IntentFilter("statusboxcamp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter);
                }
                IntentFilter intentFilter1 = new IntentFilter("statusbox2camp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter1, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter1);
                }
                IntentFilter intentFilter2 = new IntentFilter("statusbox3camp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter2, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter2);
                }
                IntentFilter intentFilter3 = new IntentFilter("statusbox4camp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter3, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter3);
                }
                IntentFilter intentFilter4 = new IntentFilter("bmarkers");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter4, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter4);
                }
                IntentFilter intentFilter5 = new IntentFilter("babort");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter5, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter5);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is in front, the hardware volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onBackPressed() {
        boolean testRunningStatusnew = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getBoolean("testRunningStatusnew", false);
        if (mIndoorEnable && testRunningStatusnew && mConfig != null) {
            if (CampaignConfig.TestType.STREAM_TEST != null) {
                if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && testRunningStatusnew) {
                    createIndoorCancelDialog();
                } else {
                    createIndoorCancelDialog();
                }
            } else {
                createIndoorCancelDialog();
            }
        } else {
            if (mConfig != null) {
                if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && testRunningStatusnew) {
                    createCancelDialog();
                } else if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST) && testRunningStatusnew) {
                    webcreateCancelDialog();
                } else if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && testRunningStatusnew) {
                    webcreateCancelDialog();
                } else if (testRunningStatusnew) {
                    createCancelDialog();
                } else if (mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST) && testRunningStatusnew) {
                    createCancelDialog();
                } else {
                    Intent intent = new Intent(OngoingResultsActivity.this, Launcher_Activity.class);
                    // These flags clear the whole task, so the launcher becomes the only activity
                    // and back cannot return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Without a config the launcher is started with no flags, and this screen finishes
                // before the default back handling runs.
                startActivity(new Intent(OngoingResultsActivity.this, Launcher_Activity.class));
                finish();
                super.onBackPressed();
            }
        }
    }

    /**
     * Confirming aborts the campaign but keeps this screen open so the final results can be shown.
     * "No" only closes the dialog.
     */
    private void createCancelDialog() {
        new AlertDialog.Builder(OngoingResultsActivity.this).setMessage(R.string.interrupt_cancel).setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title).setPositiveButton(R.string.yes, (dialog, which) -> {
            if (mBinder != null) {
                mBinder.abortCampaign();
                mIsAborted = true;
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Unlike createCancelDialog, confirming always moves to the campaign list and finishes, even
     * when mBinder is null and nothing could be aborted.
     */
    private void webcreateCancelDialog() {
        new AlertDialog.Builder(OngoingResultsActivity.this).setMessage(R.string.interrupt_cancel).setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title).setPositiveButton(R.string.yes, (dialog, which) -> {
            if (mBinder != null) {
                mBinder.abortCampaign();
                mIsAborted = true;
                if (isMultiIndoorEnable) {
                    final long syncTestStartTime = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getLong("syncTestStartTime", System.currentTimeMillis());
                }
            }
            startActivity(new Intent(OngoingResultsActivity.this, CampaignListActivity.class));
            finish();
        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Indoor cancel. The menu items are hidden and the screen moves to the campaign list only when
     * a binder exists. Both menu items must already be set by onCreateOptionsMenu.
     */
    private void createIndoorCancelDialog() {
        new AlertDialog.Builder(OngoingResultsActivity.this).setMessage(R.string.interrupt_cancel).setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title).setPositiveButton(R.string.yes, (dialog, which) -> {
            threadRun = true;
            if (mBinder != null) {
                mBinder.abortCampaign();
                mIsAborted = true;
                if (isMultiIndoorEnable) {
                    final long syncTestStartTime = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getLong("syncTestStartTime", System.currentTimeMillis());
                }
                itemCloseicon.setVisible(false);
                itemFinish.setVisible(false);
                startActivity(new Intent(OngoingResultsActivity.this, CampaignListActivity.class));
                finish();
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    @Override
    protected void onStop() {
        Log.d("onStop");
        super.onStop();
        mNetworkView.stop();
        mHandler.removeCallbacks(mStatusChecker);
        mapHandler.removeCallbacks(markerUpdated);
        mHandler.removeCallbacks(uiup);
        mChatService = null;
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            } catch (IllegalStateException is) {
                Log.d("exception");
            } catch (Exception e) {
                Log.d("exception");
            }
            Log.d("onDestroy");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapHandler.removeCallbacks(addDelayToMap);
        isonetime = 0;
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            } catch (IllegalStateException is) {
                Log.d("exception");
            } catch (Exception e) {
                Log.d("exception");
            }
            Log.d("onDestroy");
        }
        if (mIndoorEnable) {
            mapFragment.onDestroy();
        }
        // The exception is ignored because brboxcampaign is registered only for multi-indoor
        // indoor runs. Unregistering a receiver that was never registered throws.
        if (brboxcampaign != null) {
            try {
                unregisterReceiver(brboxcampaign);
                brboxcampaign = null;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ongoing_results, menu);
        this.menu_2 = menu;
        itemFinish = menu.findItem(R.id.testrunningicon);
        itemCloseicon = menu.findItem(R.id.testing);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.testrunningicon) {
            // isonetime becomes 1 even if mBinder is null at that moment, so the item can trigger
            // at most one abort attempt per activity instance.
            if (isonetime == 0) {
                isonetime = 1;
                if (mBinder != null) {
                    mBinder.abortCampaign();
                    mIsAborted = true;
                    if (isMultiIndoorEnable) {
                        final long syncTestStartTime = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getLong("syncTestStartTime", System.currentTimeMillis());
                        // For multi-indoor runs, sendtoBluetooth is also called with null and 1
                        // after the local abort.
                        sendtoBluetooth(null, 1);
                    }
                    itemFinish.setVisible(false);
                    itemCloseicon.setVisible(false);
                }
            } else {
                Toast.makeText(OngoingResultsActivity.this, "Request processing", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (itemId == R.id.resultsviewicon || itemId == R.id.view) {
            // The database name comes from the "dbName" preference and may be null.
            // startViewResultsActivity does nothing while the test is still marked running.
            startViewResultsActivity(PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getString("dbName",
                    null));
            return true;
        } else if (itemId == android.R.id.home) {
            boolean testRunningStatusnew = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getBoolean("testRunningStatusnew", false);
            if (mIndoorEnable && testRunningStatusnew && mConfig != null) {
                if (CampaignConfig.TestType.STREAM_TEST != null) {
                    if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && testRunningStatusnew) {
                        createIndoorCancelDialog();
                    } else {
                        createIndoorCancelDialog();
                    }
                } else {
                    createIndoorCancelDialog();
                }
            } else {
                if (mConfig != null) {
                    if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && testRunningStatusnew) {
                        createCancelDialog();
                    } else if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST) && testRunningStatusnew) {
                        Toast.makeText(getApplicationContext(), "Please Wait Loading", Toast.LENGTH_LONG).show();
                    } else if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && testRunningStatusnew) {
                        Toast.makeText(getApplicationContext(), "Please Wait Loading", Toast.LENGTH_LONG).show();
                    } else if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST) && testRunningStatusnew) {
                        Toast.makeText(getApplicationContext(), "Please Wait Loading", Toast.LENGTH_LONG).show();
                    } else if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST) && testRunningStatusnew) {
                        Toast.makeText(getApplicationContext(), "Please Wait Loading", Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(OngoingResultsActivity.this, Launcher_Activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(OngoingResultsActivity.this, Launcher_Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both conditions must hold to count as still running: the service check and the preference
     * flag. In that case the view items are hidden. Otherwise the screen switches to finished
     * mode: finish and close are hidden, the view items are shown and notification id 2 is
     * cancelled.
     */
    public void startViewResults(final Menu menu) {
        this.menu_2 = menu;
        boolean testRunningStatusnew = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getBoolean("testRunningStatusnew", false);
        if (Utils.isServiceRunning(this) && testRunningStatusnew) {
            menu.findItem(R.id.view).setVisible(false);
            menu.findItem(R.id.resultsviewicon).setVisible(false);
        } else {
            itemCloseicon.setVisible(false);
            itemFinish.setVisible(false);
            menu.findItem(R.id.view).setVisible(true);
            menu.findItem(R.id.resultsviewicon).setVisible(true);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NotificationHandler.NOTIFICATION_SERVICE);
            }
            final Window window = getWindow();
        }
    }

    /**
     * Does nothing while "testRunningStatusnew" is true. Otherwise it opens ResultsActivity with
     * the name under "db_name" and finishes.
     */
    private void startViewResultsActivity(String dbName) {
        boolean testRunningStatusnew = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getBoolean("testRunningStatusnew", false);
        if (!testRunningStatusnew) {
            startActivity(
                    new Intent(this, ResultsActivity.class).putExtra("db_name", dbName));
            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("onServiceConnected");
        mBinder = (CallTestBinder) service;
        mBinder.setProgressHandler(new MyProgressHandler(new Handler()));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("onServiceDisconnected");
        mBinder = null;
    }

    /**
     * Appends one row per connection to connections_layout inside mSpeedView, labelled with
     * R.string.conn and i + 1. Example: numConns 3 gives rows for 1, 2 and 3. Existing rows are
     * not removed. Both directions are then reset to zero, and mConnLayout is set last, which lets
     * getProgressBar find the rows.
     */
    private void createConnectionsLayout(int numConns) {
        LinearLayout connLayout = (LinearLayout) mSpeedView.findViewById(R.id.connections_layout);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < numConns; i++) {
            View view = inflater.inflate(R.layout.ongoing_speed_connections, null);
            Utils.setTextViewText(view, R.id.conn_label, getString(R.string.conn, i + 1));
            connLayout.addView(view);
        }
        clearSmsfield();
        setThroughputsText(true, 0, 0, 0);
        setThroughputsText(false, 0, 0, 0);
        lastPosition = 0;
        setCurrentSpeed(true, 0);
        setCurrentSpeed(false, 0);
        mConnLayout = connLayout;
    }

    /**
     * numconnhttpDownload sets the row count for both the download and the upload lists. The
     * server texts are read from mConfig, so mConfig must be non-null here.
     */
    private void createHttpConnectionsLayout(int numconnhttpDownload) {
        LinearLayout connhttpLayoutDownload = (LinearLayout) mHttpSpeedView.findViewById(R.id.httpconnections_Download_layout);
        LinearLayout connhttpLayoutUpload = (LinearLayout) mHttpSpeedView.findViewById(R.id.httpconnections_Upload_layout);
        LayoutInflater inflater = getLayoutInflater();
        TextView server_view = (TextView) mHttpSpeedView.findViewById(R.id.httpserver_value);
        TextView server_view2 = (TextView) mHttpSpeedView.findViewById(R.id.httpserver_upload);
        server_view.setVisibility(View.VISIBLE);
        server_view2.setText(mConfig.httpUploadServer);
        Utils.setTextViewText(mHttpSpeedView, R.id.httpserver_value, mConfig.httpServer);
        for (int i = 0; i < numconnhttpDownload; i++) {
            View view = inflater.inflate(R.layout.ongoing_httpspeed_connections, null);
            Utils.setTextViewText(view, R.id.httpconn_label,
                    getString(R.string.conn, i + 1));
            connhttpLayoutDownload.addView(view);
        }
        for (int j = 0; j < numconnhttpDownload; j++) {
            View view1 = inflater.inflate(R.layout.ongoing_httpspeed_connections, null);
            Utils.setTextViewText(view1, R.id.httpconn_label,
                    getString(R.string.conn, j + 1));
            connhttpLayoutUpload.addView(view1);
        }
        clearSmsfield();
        setHttpThroughputsText(true, 0L, 0L, 0L);
        setHttpThroughputsText(false, 0L, 0L, 0L);
        mHttpConnLayoutDownload = connhttpLayoutDownload;
        mHttpConnLayoutUpload = connhttpLayoutUpload;
    }

    /**
     * conn is the zero-based row index. An index outside the row range makes getChildAt return
     * null, so this returns null. If mConnLayout is not set yet, the exception is caught with
     * layout still null, which also gives null. Callers must check the result for null.
     */
    private ProgressBar getProgressBar(int conn) {
        View layout = null;
        try {
            layout = mConnLayout.getChildAt(conn);
            ProgressBar progressBar = layout == null ? null :
                    (ProgressBar) layout.findViewById(R.id.progress);
            return progressBar;
        } catch (Exception e) {
            return layout == null ? null : (ProgressBar) layout.findViewById(R.id.progress);
        }
    }

    /**
     * Same lookup as getProgressBar, but over the HTTP download rows and their httpprogress bar.
     * It returns null for a bad index or before the rows are built.
     */
    private ProgressBar getHttpProgressBarDownload(int conn) {
        View layoutDownload = null;
        try {
            layoutDownload = mHttpConnLayoutDownload.getChildAt(conn);
            ProgressBar httpprogressBarDownload = layoutDownload == null ? null : (ProgressBar) layoutDownload.findViewById(R.id.httpprogress);
            return httpprogressBarDownload;
        } catch (Exception e) {
            return layoutDownload == null ? null : (ProgressBar) layoutDownload.findViewById(R.id.httpprogress);
        }
    }

    /**
     * Upload counterpart of getHttpProgressBarDownload. The upload list has the same row count, so
     * the same index is valid in both lists.
     */
    private ProgressBar getHttpProgressBarUpload(int conn) {
        View layoutUpload = null;
        try {
            layoutUpload = mHttpConnLayoutUpload.getChildAt(conn);
            ProgressBar httpprogressBarUpload = layoutUpload == null ? null : (ProgressBar) layoutUpload.findViewById(R.id.httpprogress);
            return httpprogressBarUpload;
        } catch (Exception e) {
            return layoutUpload == null ? null : (ProgressBar) layoutUpload.findViewById(R.id.httpprogress);
        }
    }

    /**
     * Hides every result table first, so exactly one test's table ends up visible. The upload
     * table is the exception: it also shows the download table. A NullPointerException from views
     * not yet set up is swallowed, leaving the visibility as it was at that point.
     */
    private void setLayoutVisibilityToCurrentTest(int visibleLayoutId) {
        try {
            setLayoutVisibilityToGone();
            if (visibleLayoutId == R.id.table_layout_for_upload) {
                mIndoorMap.findViewById(R.id.table_layout_for_download).setVisibility(View.VISIBLE);
                mIndoorMap.findViewById(visibleLayoutId).setVisibility(View.VISIBLE);
            } else {
                mIndoorMap.findViewById(visibleLayoutId).setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {    // some of the views may not be set up yet
        }
    }

    /**
     * All seven layout fields must be assigned. A null one throws, and
     * setLayoutVisibilityToCurrentTest catches the exception.
     */
    private void setLayoutVisibilityToGone() {
        pinglayout.setVisibility(View.GONE);
        httplayout.setVisibility(View.GONE);
        speedlayout.setVisibility(View.GONE);
        calllayout.setVisibility(View.GONE);
        smslayout.setVisibility(View.GONE);
        iperfupload.setVisibility(View.GONE);
        iperfdownload.setVisibility(View.GONE);
    }

	/**
	 * Must run after mConfig and the panel views are set, because it reads mConfig.httpServer,
	 * mConfig.streamUrl and the connection counts.
	 */
	private void clearFields() {
		setThroughputsText(true, 0, 0, 0);
		// Reset before the zero-speed calls so the zero-hold check in setCurrentSpeed sees no
		// earlier angle to keep.
		lastPosition =0;
		setCurrentSpeed(true,0);
		setThroughputsText(false, 0, 0, 0);
		setCurrentSpeed(false,0);
		setHttpThroughputsText(true, 0, 0, 0);
		setHttpThroughputsText(false, 0, 0, 0);

		setStreamThroughputsText(0,0,0);
		Utils.setTextViewText(mSpeedView, R.id.download_result, null);
		Utils.setTextViewText(mSpeedView, R.id.upload_result, null);

		// The indoor panel echoes these values only in non-indoor mode, so it is cleared only
		// then.
		if(!mIndoorEnable) {
			if (mIndoorMap != null) {
				ClearMapField();
			}
		}
		Utils.setTextViewText(mSpeedGroupView, android.R.id.text2, null);
		Utils.setTextViewText(mHttpSpeedView, R.id.httpdownload_result, null);
		Utils.setTextViewText(mHttpSpeedView, R.id.httpupload_result, null);
		// Stream and web fields go back to fixed placeholder strings rather than blank, matching
		// what they show before any test runs.
		Utils.setTextViewText(mStreamView, R.id.streamstatus_value, "Ready to play");
		Utils.setTextViewText(mStreamView, R.id.laggingTimeValue, "0");
		Utils.setTextViewText(mStreamView, R.id.videoResolutionValue, "NS");
		Utils.setTextViewText(mStreamView, R.id.loadedTimeValue, "0");
		Utils.setTextViewText(mStreamView, R.id.launchTime_value, "0");
		Utils.setTextViewText(mStreamView, R.id.stallingEventsValue, "0");
		Utils.setTextViewText(mHttpSpeedView, R.id.httpserver_value, mConfig.httpServer);
		Utils.setTextViewText(mStreamView, R.id.videoUrl_value, mConfig.streamUrl);


		Utils.setTextViewText(mHttpSpeedGroupView, android.R.id.text2, null);
		Utils.setTextViewText(mPingView, R.id.host, null);
		Utils.setTextViewText(mPingView, R.id.reply, null);
		Utils.setTextViewText(mPingView, R.id.stats, null);
		Utils.setTextViewText(mPingView, R.id.rtt, null);
		Utils.setTextViewText(mPingView, R.id.jitter, null);
		Utils.setTextViewText(mCallView, R.id.duration, null);
		Utils.setTextViewText(mCallView, R.id.setup_time, null);
		Utils.setTextViewText(mCallView, R.id.result, null);
		Utils.setTextViewText(mSmsView, R.id.sent_time, null);
		Utils.setTextViewText(mSmsView, R.id.received_time, null);
		Utils.setTextViewText(mSmsView, R.id.sms_result, null);
		Utils.setTextViewText(mSmsView, R.id.sent_status, null);
		Utils.setTextViewText(mSmsView, R.id.received_result, null);
		Utils.setTextViewText(mStreamView, R.id.cuurentTimeValue, "0");
		Utils.setTextViewText(mWebTestView, R.id.response_value, "NS");
		Utils.setTextViewText(mWebTestView, R.id.visible_value, "NS");
		Utils.setTextViewText(mWebTestView, R.id.page_loading_value, "NS");
		Utils.setTextViewText(mWebTestView, R.id.total_loading_value, "NS");
		Utils.setTextViewText(mWebTestView, R.id.web_result_value, null);
		Utils.setTextViewText(mWebTestView, R.id.web_result_data_value, null);
		Utils.setLinearProgressBarProgress(mWebTestView, R.id.linear_progress_bar, 0);

		Utils.setTextViewText(mIperf3View, R.id.iperf_host_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_download_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_upload_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_download_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_upload_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_result_value_download, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_result_value_upload, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_status_value_download, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_status_value_upload, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_arrow_download, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_arrow_upload, null);
		// Emptying the entry lists alone does not redraw the charts, so each chart is invalidated
		// when present.
		downloadEntries.clear();
		uploadEntries.clear();

		if(lineChartDownload != null){
			lineChartDownload.invalidate();
		}
		if(lineChartUpload != null){
			lineChartUpload.invalidate();
		}


		// Hides each per-connection progress bar and blanks its status, walking child views by
		// index up to the configured connection count.
		if (mConnLayout != null) {
			for (int i = 0; i < mConfig.ftpConnections; i++) {
				ProgressBar progressBar = getProgressBar(i);
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				Utils.setTextViewText(mConnLayout.getChildAt(i), R.id.conn_status, null);
			}
		}

		if (mHttpConnLayoutDownload != null) {
			for (int i = 0; i < mConfig.httpConnections; i++) {
				ProgressBar progressBar = getHttpProgressBarDownload(i);
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				Utils.setTextViewText(mHttpConnLayoutDownload.getChildAt(i), R.id.httpconn_status, null);
			}
		}

		if (mHttpConnLayoutUpload != null) {
			for (int i = 0; i < mConfig.httpConnections; i++) {
				ProgressBar progressBar = getHttpProgressBarUpload(i);
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				Utils.setTextViewText(mHttpConnLayoutUpload.getChildAt(i), R.id.httpconn_status, null);
			}
		}
	}

	/**
	 * Blanks the ping, speed, call, HTTP and SMS results that the setters mirror into the indoor
	 * panel.
	 */
	private void ClearMapField() {

		Utils.setTextViewText(mIndoorMap, R.id.host, null);
		Utils.setTextViewText(mIndoorMap, R.id.reply, null);
		Utils.setTextViewText(mIndoorMap, R.id.stats, null);
		Utils.setTextViewText(mIndoorMap, R.id.rtt, null);
		Utils.setTextViewText(mIndoorMap, R.id.jitter, null);
		Utils.setTextViewText(mIndoorMap, R.id.download_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.upload_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.duration, null);
		Utils.setTextViewText(mIndoorMap, R.id.setup_time, null);
		Utils.setTextViewText(mIndoorMap, R.id.result, null);
		Utils.setTextViewText(mIndoorMap, R.id.httpdownload_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.httpupload_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.sent_time, null);
		Utils.setTextViewText(mIndoorMap, R.id.received_time, null);
		Utils.setTextViewText(mIndoorMap, R.id.sms_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.sent_status, null);
		Utils.setTextViewText(mIndoorMap, R.id.received_result, null);
	}

	// Updates the speed text and rotates the gauge needle to the current rate
	private void setCurrentSpeed(boolean seqType, long... value) {
		// Only one text id, so value is expected to hold a single rate, as in
		// setCurrentSpeed(true, 0).
		final int[] ids = new int[] {R.id.myImageViewText};
		List<Double> downloadRates = new ArrayList<>();

		List<Double> uploadRates = new ArrayList<>();

		try {

			// seqType true is download and false is upload. Both branches share position and
			// lastPosition but keep separate zero counters.
			if (seqType) {
				for (int i = 0; i < value.length; i++) {
					Utils.setTextViewText(mSpeedView, ids[i], getMbps(value[i]));
					downloadRate = getMbpsSpeed(value[i]);
					downloadRates.add(downloadRate);



					// Angle example: 3 Mbps gives 3 * 6 + 30 = 48, and 15 Mbps gives 3 * 5 + 90 =
					// 105.
					position = getPositionByRate(downloadRate);

					Log.i("SpeedTest-position "+position);
					Log.i("SpeedTest-lastPosition "+lastPosition);
					android.util.Log.d("OngoingResultsActivity", "D setCurrentSpeed: "+downloadRate+" "+lastPosition+" "+position);

					// The rotation runs on the UI thread. It reads the static position when it
					// executes, not when it was posted.
					runOnUiThread(() -> {
						barImageViews = (ImageView) findViewById(R.id.barImageView);
						// Absorbs one stray zero. With the counter at 1 and the needle at 72, a
						// zero sample drops the counter to 0 and keeps 72. A second zero in a row
						// takes it to -1, resets it to 1 and lets the angle fall to 0.
						if(lastPosition >0 && position ==0){
							if(--positioncheck >=0){
								position=lastPosition;
							}else{
								positioncheck=1;
							}

						}else{
							positioncheck=1;
						}
						// Rotates about the image centre from the previous angle to the new one.
						// lastPosition is updated straight after, so the next sample starts from
						// here.
						rotate = new RotateAnimation(lastPosition,  position, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						lastPosition = position;
						rotate.setInterpolator(new LinearInterpolator());
						// Lasts 500 ms longer than Utils.samplingInterval, so the sweep is still
						// moving when the next sample arrives.
						rotate.setDuration(Utils.samplingInterval+500);
						// A zero angle starts no animation. lastPosition is still set to 0, so the
						// next sweep begins from zero.
						if(position>0){
							barImageViews.startAnimation(rotate);
						}

					});
				}
			}
			else {
				for (int i = 0; i < value.length; i++) {
					Utils.setTextViewText(mSpeedView, ids[i], getMbps(value[i]));
					downloadRate = getMbpsSpeed(value[i]);
					uploadRates.add(downloadRate);


					position = getPositionByRate(downloadRate);

					Log.i("SpeedTest-position "+position);
					Log.i("SpeedTest-lastPosition "+lastPosition);
					android.util.Log.d("OngoingResultsActivity", "setCurrentSpeed: "+downloadRate+" "+lastPosition+" "+position);



					runOnUiThread(() -> {
						barImageViews = (ImageView) findViewById(R.id.barImageView);
						// Same single-zero grace as the download branch, counted in
						// ulpositioncheck.
						if(lastPosition >0 && position ==0){
							if(--ulpositioncheck >=0){
								position=lastPosition;
							}else{
								ulpositioncheck=1;
							}

						}else{
							ulpositioncheck=1;
						}
						rotate = new RotateAnimation(lastPosition,  position, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						lastPosition = position;
						rotate.setInterpolator(new LinearInterpolator());
						rotate.setDuration(Utils.samplingInterval+500);
						if(position>0){
							barImageViews.startAnimation(rotate);
						}
					});
				}
			}
		} catch (NullPointerException e) {

			// A null view or ImageView met in this block is only logged, and any later values in
			// the call are skipped.
			e.printStackTrace();
		}

	}

	/**
	 * The values must come in the order current, average, peak to match the ids. Fewer values
	 * update only the leading fields.
	 */
	private void setThroughputsText(boolean download, long... value) {
		int[] ids;
		if (download)
			ids = new int[] {R.id.download_current, R.id.download_average, R.id.download_peak};
		else
			ids = new int[] {R.id.upload_current, R.id.upload_average, R.id.upload_peak};
		for (int i = 0; i < value.length; i++) {
			Utils.setTextViewText(mSpeedView, ids[i], getMbps(value[i]));
			if(!mIndoorEnable) {
				if (mIndoorMap != null) {
					Utils.setTextViewText(mIndoorMap, ids[i], getMbps(value[i]));
				}
			}
		}
	}

	/**
	 * HTTP counterpart of setThroughputsText, using the same current, average, peak order.
	 */
	private void setHttpThroughputsText(boolean httpDownload, long... value) {
		int[] ids;
		if (httpDownload)
			ids = new int[] {R.id.httpdownload_current, R.id.httpdownload_average, R.id.httpdownload_peak};
		else
			ids = new int[] {R.id.httpupload_current, R.id.httpupload_average, R.id.httpupload_peak};

		// Upload widgets are shown only once upload values arrive, so each upload call makes the
		// scroll view, labels and the touched value fields visible first.
		if(!httpDownload) {
			if (mHttpSpeedView != null) {
				HorizontalScrollView httpserver_upload_scrollView = (HorizontalScrollView) mHttpSpeedView.findViewById(R.id.httpserver_upload_scrollView);
				httpserver_upload_scrollView.setVisibility(View.VISIBLE);

				TextView upload = (TextView) mHttpSpeedView.findViewById(R.id.httpupload);
				TextView textViewupload_label = (TextView) mHttpSpeedView.findViewById(R.id.httpupload_result_label);
				textViewupload_label.setVisibility(View.VISIBLE);
				upload.setVisibility(View.VISIBLE);

				for (int i = 0; i < value.length; i++) {
					TextView textView = (TextView) mHttpSpeedView.findViewById(ids[i]);
					textView.setVisibility(View.VISIBLE);
				}
			}
		}



		for (int i = 0; i < value.length; i++) {
			Utils.setTextViewText(mHttpSpeedView, ids[i], getMbps(value[i]));
			if(!mIndoorEnable) {
				if (mIndoorMap != null) {
					Utils.setTextViewText(mIndoorMap, ids[i], getMbps(value[i]));
				}
			}


		}
	}

	/**
	 * Writes buffer throughput in the order current, average, peak.
	 */
	private void setStreamThroughputsText(long... value) {
		int[] ids;
		ids = new int[] {R.id.streamBuffer_current, R.id.streamBuffer_average, R.id.streamBuffer_peak};
		for (int i = 0; i < value.length; i++) {
			Utils.setTextViewText(mStreamView, ids[i], getMbps(value[i]));

		}
	}

	/**
	 * Converts using 1024 per step. 131072 bytes/s gives 128 * 8 = 1024 kbps, shown as "   1.000
	 * Mbps", while 1000 bytes/s gives "   7.813 Kbps". The %8.3f pads to width eight and follows
	 * the default locale.
	 */
	private String getMbps(long bytesPerSec) {
		double kbps = (bytesPerSec / 1024.0) * 8.0;
		if (kbps >= 1024.0)
			return String.format("%8.3f Mbps", kbps / 1024.0);

		else
			return String.format("%8.3f Kbps", kbps);



	}

	// Maps a rate in Mbps to a gauge needle angle; rates above 200 give 0
	public int getPositionByRate(double rate) {

		// Piecewise scale with joins at 1→30, 5→60, 10→90, 20→120, 50→150, 80→180, 120→210 and
		// 200→240 degrees. Casting to int truncates, so 0.99 gives 29.
		if (rate <=1 ) {
			int new_rate=(int)(rate*30);
			Log.i(" rate less than 1 "+rate+" -- new rate "+new_rate);
			return new_rate;
		} else if (rate <= 5) {
			int new_rate=(int)(rate*6);
			Log.i(" rate less than 5 "+rate+" -- new rate "+new_rate+"30");
			return new_rate+30;
		} else if (rate <= 10) {
			int newrate =(int)((rate*6)+30);
			Log.i(" rate less than 10 "+rate+" --new rate "+(int)(rate*10)+"30");
			return newrate;
		} else if (rate <= 20) {
			Log.i(" rate less than 20 "+rate);
			double mRate =(3*(rate-10.0))+90.0;
			return (int) mRate;
		} else if (rate <= 50) {
			Log.i(" rate less than 50 "+rate);
			double mRate = (rate-20.0)+120.0;
			return (int) mRate;
		} else if (rate <= 80) {
			Log.i(" rate less than 80 "+rate);
			double  mRate = (rate-50.0)+150.0;
			return (int) mRate;
		} else if (rate <= 120) {
			// 100 Mbps gives 0.75 * 20 + 180 = 195.
			Log.i(" rate less than 200 "+rate);
			double mRate = (0.75*(rate-80.0))+180.0;
			return (int) mRate;
		} else if (rate <= 200) {
			Log.i(" rate less than 200 "+rate);
			double mRate = (0.375*(rate-120.0))+210.0;
			return (int) mRate;
		} else {
			return 0;

		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// In indoor mode, map setup is left to addDelayToMap one second later, and the outdoor
		// camera and towers are skipped.
		if(mIndoorEnable){
			mMapHandler.postDelayed(addDelayToMap, 1000);
		}
		else {

			mMap.getUiSettings().setZoomGesturesEnabled(false);
			NormalMapView(googleMap);

		}

	}

	private void NormalMapView(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setIndoorEnabled(false);

		mMap.getUiSettings().setTiltGesturesEnabled(false);

		float zoomLevel = 17;

		// Latitude and longitude come back from NetworkMonitor as strings. A value that is not
		// numeric makes parseDouble throw and setup stops here.
		LatLng location = new LatLng(Double.parseDouble(mNetworkMonitor.getLat()),Double.parseDouble(mNetworkMonitor.getLong()));
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location,zoomLevel));

		// Returning true consumes marker taps, so the map shows no info window and does not
		// recentre.
		mMap.setOnMarkerClickListener(marker -> true);

		azimuthIconColor = new HashMap<>();

		// Reading preferences and parsing JSON happen off the main thread. Overlays are handed
		// back to the main looper in AddAzimuthIconToMap.
		new Thread(this::CreateCellTower).start();



	}

	private void CreateCellTower() {
		// getCellDetail reads and parses the preference again for the loop. A null result, from a
		// missing or invalid array, draws no towers.
		if (getCellDetail() != null) {
			JSONArray getCellTower = getCellDetail();
			for (int i = 0; i < getCellTower.length(); i++) {

				JSONObject cellObject;
				try {

					cellObject = new JSONObject(getCellTower.get(i).toString());
					android.util.Log.d("celltest", "CreateCellTower: "+ getCellTower.get(i).toString());
					LatLng latLng = new LatLng(cellObject.getDouble("Lat"), cellObject.getDouble("Long"));
					// Each entry needs Lat, Long, AzimuthAngle and CID. A missing or mistyped key
					// throws JSONException, and only that entry is skipped.
					BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(azimuthIconArray[cellObject.getInt("AzimuthAngle")-1]);
					azimuthIconColor.put(cellObject.getInt("CID"),azimuthHexCode[cellObject.getInt("AzimuthAngle")-1]);
					AddAzimuthIconToMap(mMap,icon,latLng);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void AddAzimuthIconToMap(GoogleMap googleMap, BitmapDescriptor icon, LatLng latLng) {

		BitmapDescriptor dot = BitmapDescriptorFactory.fromResource(R.drawable.azimuth_dot);
		// GoogleMap may only be changed on the main thread, and this method is called from the
		// tower worker thread.
		new Handler(getMainLooper()).post(() -> {

			// Both overlays are 100 m by 100 m on the tower position. The azimuth icon is added
			// first and the dot second.
			googleMap.addGroundOverlay(new GroundOverlayOptions()
					.image(icon)
					.position(latLng, 100f, 100f));

			googleMap.addGroundOverlay(new GroundOverlayOptions()
					.image(dot)
					.position(latLng, 100f, 100f));

		});
	}

	private JSONArray getCellDetail() {

		String json = null;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// When the key is absent, the empty default fails JSONArray parsing, so the method returns
		// null rather than an empty array.
		json = pref.getString("CellDetails", "");

		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	/**
	 * Does nothing until onMapReady has stored mMap. The camera pans to the point at the current
	 * zoom, and each call adds a new marker without removing earlier ones.
	 */
	public void setNewMarker(double latitude, double longitude,String text) {
		LatLng latLng = new LatLng(latitude, longitude);
		if(mMap != null) {
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));

			// The label drawable from getRoundRect(text) is turned into a bitmap, since marker
			// icons need a BitmapDescriptor.
			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(text)));
			if (marker != null) {
				marker.setIcon(icon);
			}
		}

	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		// A BitmapDrawable's own bitmap is returned directly, with no copy and no redraw.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null)
				return bitmapDrawable.getBitmap();
		}
		// Drawables without an intrinsic size, which report -1, are drawn into a 25 by 25 bitmap
		// instead.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		// The bounds are stretched to the whole canvas so the drawable fills the new bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

    /**
     * Builds a filled, anti-aliased rounded rectangle with 25 px radii on all four corners (eight
     * values, an x/y pair per corner) and no inner cutout.
     */
    public Drawable getRoundRect(String color) {
        RoundRectShape rr = new RoundRectShape(new float[]{25, 25, 25, 25, 25, 25, 25, 25}, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(StringTOColor(color));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        return drawable;
    }

    /**
     * Colours containing '#' go straight to `Color.parseColor`; otherwise the text is right-padded
     * with '0' to six characters or cut to its last six. For example, "ff0" becomes "#ff0000", and
     * "80ff0000" becomes "#ff0000".
     */
    private int StringTOColor(String color) {
        if (color.contains("#")) return Color.parseColor(color);
        else {
            if (color.length() < 6) {
                for (int i = 6 - color.length(); i > 0; i--) {
                    color = String.format("%s0", color);
                }
            } else if (color.length() > 6) {
                color = color.substring(color.length() - 6);
            }
            return Color.parseColor("#" + color);
        }
    }

    /**
     * Sets up the overlay view, stores the overlay settings in `IndoorMap`, records the starting
     * point as the first marker, and chooses the click handling for local taps or remote markers.
     */
    private void IndoorMapView(GoogleMap m) {
        mMap = m;
        BitmapDescriptor descriptor;
        // A cached descriptor is reused; otherwise one is built from the saved preferences.
        if (floorPlanImage == null) {
            descriptor = FloorPlanImage(sharedpreferences, getApplicationContext());
        } else descriptor = floorPlanImage;
        // Clearing the map first means repeated calls do not stack overlays or old markers.
        mMap.clear();
        initialLatLong = new LatLng(Lat, Long);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLong, 20));
        float height = mapheight * 10;
        float width = mapwidth * 10;
        // `GroundOverlayOptions.position` takes width and height in metres, so the plan is drawn
        // ten times the stored size and centred at (Lat, Long) with the stored bearing.
        overlay = new GroundOverlayOptions().image(descriptor).position(initialLatLong, width, height).bearing(maprotate);
        overlayremove = mMap.addGroundOverlay(overlay);
        // With map type NONE only the floor-plan overlay is visible, with no base tiles under it.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.setIndoorEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        // The starting point is the campaign's saved position, or (0, 0) when none is set.
        LatLng latLng = NewCampaignActivity.mLatLong;
        if (latLng == null) latLng = new LatLng(0, 0);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
        // Without a current campaign database nothing can be recorded, so the activity closes
        // before touching any tables.
        String DB = Database.currentDb;
        if (DB == null) {
            finish();
            return;
        }
        SQLiteDatabase dba = getApplication().openOrCreateDatabase(DB, MODE_PRIVATE, null);
        ContentValues cv = new ContentValues();
        cv.put("Latitude", Lat);
        cv.put("Longitude", Long);
        cv.put("Height", mapheight);
        cv.put("Width", mapwidth);
        cv.put("Bearing", maprotate);
        cv.put("PlaceName", sharedpreferences.getString("placename", null));
        cv.put("FloorId", sharedpreferences.getString("floorid", null));

        // The image name is the database name plus the current time in milliseconds, so each setup
        // writes a new file.
        String text = DB + System.currentTimeMillis() + ".jpg";

        String

                pathString = getApplicationContext().getCacheDir().getParentFile().toString() + "/images/";
        // The image is written on a background thread while the row below already stores its path,
        // so the file may not exist yet when the row is inserted.
        Thread savepath = new Thread(() -> {
            saveImage(decodedImage, text);

        });
        savepath.start();
        // The stored path is the app data directory's `images` folder plus the generated name.
        cv.put("Image", pathString + text);
        cv.put("IsSurvey", false);
        dba.insert("IndoorMap", null, cv);
        // The full row count of `campaign_events_row` is used as the flag of the newest row and as
        // this point's `timeList` entry.
        Cursor cursor2

                = dba.query("campaign_events_row", null, null, null, null, null, null);
        ContentValues values = new ContentValues();

        // Marker, row count and coordinate are appended together so the three static lists keep
        // matching indices.
        Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        }
        markerList.add(marker);
        timeList.add(cursor2.getCount());
        DecimalFormat df = new DecimalFormat("0.00000000");

        // Same conversion as `ClickOnMap`: `mapheight * (offset / (mapheight * 10))` reduces to
        // offset/10. For example, with Lat = 51.0 and a point at 51.001, the stored latitude is
        // 51.0001.
        double clickLat = Lat - latLng.latitude;
        double clickLng = Long - latLng.longitude;
        LatLng latLng1 = new LatLng(Lat - (mapheight * (clickLat / height)), Long - (mapwidth * (clickLng / width)));

        String val = df.format(latLng1.latitude) + "/" + df.format(latLng1.longitude);
        SharedPreferences.Editor edit = sharedpreferences.edit();
        edit.putString("lastClickedLat", String.valueOf(latLng1.latitude));
        edit.putString("lastClickedLong", String.valueOf(latLng1.longitude));
        edit.apply();
        // The cursor is put on the last row, if there is one, before `getString(3)` reads the
        // value used as the flag for the failed table.
        cursor2.moveToLast();
        values.put("coordinate", val);
        values.put("LONGITUDE", df.format(latLng1.longitude));
        values.put("LATITUDE", df.format(latLng1.latitude));
        // Updates the row whose flag equals the row count, and the failed-table rows whose flag
        // equals column 3 of the last row; with no row logged yet there is no last row, so the
        // failed table is left alone.
        dba.update("campaign_events_row", values, "flag = ?", new String[]{Integer.toString(cursor2.getCount())});
        if (cursor2.getCount() > 0) dba.update("campaign_events_row_failed", values, "flag = ?", new String[]{cursor2.getString(3)});
        list.add(latLng1);
        // Runs `uiup` synchronously on this thread, once only, because the flag is cleared first.
        if (threadRun) {
            threadRun = false;
            uiup.run();
        }
        cursor2.close();
        // Without remote markers the user taps to record points; marker taps are consumed
        // (returning true) so they record nothing.
        if (NewCampaignActivity.remotemarkers == null) {
            mMap.setOnMapClickListener(latLng2 -> {
                if (isMultiIndoorEnable) {
                    PreferenceManager.getDefaultSharedPreferences(this);
                }
                OngoingResultsActivity.this.ClickOnMap(latLng2);

            });
            mMap.setOnMarkerClickListener(marker1 -> true);
        } else {
            // With remote markers, points are recorded by clicking markers instead of tapping the
            // map; the markers are drawn first.
            remoteMarkerColorUpdate(Lat, Long);
            mMap.setOnMarkerClickListener(marker1 -> {

                if (marker1.getTitle() != null) {
                    // Only the marker titled one more than the number of recorded points (the next
                    // in sequence) is accepted; clicks on other markers are ignored.
                    if (marker1.getTitle().equals(String.valueOf(markerList.size() + 1))) {
                        double clickLat1 = Lat - marker1.getPosition().latitude;
                        double clickLng1 = Long - marker1.getPosition().longitude;
                        LatLng latLng2 = new LatLng(Lat - (mapheight * (clickLat1 / height)), Long - (mapwidth * (clickLng1 / width)));
                        SharedPreferences.Editor edit1 = sharedpreferences.edit();
                        edit1.putString("lastClickedLat", String.valueOf(latLng2.latitude));
                        edit1.putString("lastClickedLong", String.valueOf(latLng2.longitude));
                        edit1.apply();
                        marker1.remove();
                        // The marker is recorded at its map position; `indoorTesting` scales it
                        // the same way as a tap.
                        indoorTesting(marker1.getPosition(), height, width);

                        remoteMarkerColorUpdate(Lat, Long);

                    }

                }
                // Returning false lets the map's default marker-click behaviour run as well.
                return false;
            });


        }
        // Listeners registered above keep `height` and `width` but open their own database
        // connections, so closing here does not affect them.
        dba.close();
    }

    /**
     * Type 0 sends the raw map position as `markerpointslat`/`markerpointslong`, type 1 sends
     * `abortrequest`, and any other type sends an empty object. The same UTF-8 JSON goes to every
     * client connection that is not null.
     */
    private void sendtoBluetooth(LatLng latLngClient, int type) {

        JSONObject jsonObject = new JSONObject();
        // Each connection is read from a static field on its client class, so a peer that is not
        // connected is skipped.
        SendReceiveClass sendReceiveClass = ClientClass1.sendReceiveClass;
        SendReceiveClass2 sendReceiveClass2 = ClientClass2.sendReceiveClass;
        SendReceiveClass3 sendReceiveClass3 = ClientClass3.sendReceiveClass;
        SendReceiveClass4 sendReceiveClass4 = ClientClass4.sendReceiveClass;

        try {
            if (type == 0) {
                jsonObject.put("markerpointslat", latLngClient.latitude);
                jsonObject.put("markerpointslong", latLngClient.longitude);
            } else if (type == 1) {
                jsonObject.put("abortrequest", true);
            }
            if (sendReceiveClass != null) {
                sendReceiveClass.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (sendReceiveClass2 != null) {
                sendReceiveClass2.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (sendReceiveClass3 != null) {
                sendReceiveClass3.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (sendReceiveClass4 != null) {
                sendReceiveClass4.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Redraws the remote markers from `remoteJsonObject`. The map position of each is found by
     * reversing the divide-by-ten: position = Lat - (Lat - stored) * 10.
     */
    private void remoteMarkerColorUpdate(double Lat, double Long) {
        try {
            // Only markers kept in `remoteMarkerList` are removed before the redraw.
            for (int i = 0; i < remoteMarkerList.size(); i++) {

                remoteMarkerList.get(i).remove();

            }
            remoteMarkerList.clear();
            // Starts at 1 and reads key i+1, so keys "2" up to the object's length are drawn; each
            // marker is titled with its key.
            for (int i = 1; i < remoteJsonObject.length(); i++) {
                String[] remotemarkers = remoteJsonObject.getString(String.valueOf(i + 1)).split("/");
                double clickLat = Lat - Double.parseDouble(remotemarkers[0]);
                double clickLng = Long - Double.parseDouble(remotemarkers[1]);
                // For example, with Lat = 51.0 and a stored 51.0001, the offset is -0.0001 and the
                // marker is drawn at 51.001.
                LatLng latLng = new LatLng(Lat - (clickLat * 10), Long - (clickLng * 10));
                // Markers already reached (index below the recorded count) and the next one to
                // click (index equal to it) are blue; later ones use the `google_marker40` icon
                // and are tracked for removal.
                if (markerList.size() > 0 && markerList.size() > i) {
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                    marker.setTitle(String.valueOf(i + 1));

                } else if (i == markerList.size()) {
                    android.util.Log.d("fcmtest", "onMapReady: " + markerList.size());
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                    marker.setTitle(String.valueOf(i + 1));

                } else {
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
                    marker.setTitle(String.valueOf(i + 1));
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker40));
                    remoteMarkerList.add(marker);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a tap to a stored coordinate, saves it as the last clicked point, records it, and
     * in multi-device mode sends the raw tap position to the peers.
     */
    public void ClickOnMap(LatLng pos) {
        float height = mapheight * 10;
        float width = mapwidth * 10;
        double clickLat = Lat - pos.latitude;
        double clickLng = Long - pos.longitude;
        // Because the map size is ten times the stored size, this reduces to Lat - (Lat - pos)/10,
        // which pulls the tap ten times closer to the overlay centre.
        LatLng latLng = new LatLng(Lat - (mapheight * (clickLat / height)), Long - (mapwidth * (clickLng / width)));
        if (sharedpreferences != null) {
            SharedPreferences.Editor edit = sharedpreferences.edit();
            edit.putString("lastClickedLat", String.valueOf(latLng.latitude));
            edit.putString("lastClickedLong", String.valueOf(latLng.longitude));
            edit.apply();
        }
        if (mMap != null) {
            // Session type 1 is the only role that sends points to the Bluetooth peers.
            SessionManagement session2 = SessionManagement.getSessionManagement(getApplicationContext());
            int type = session2.getserverorclient();
            try {
                // Any exception here is swallowed, and if `indoorTesting` throws, the broadcast
                // below is skipped too.
                indoorTesting(pos, height, width);
                if (isMultiIndoorEnable) {
                    if (type == 1) {
                        sendtoBluetooth(pos, 0);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records a point only while the `testRunningStatusnew` preference is true and the test is not
     * aborted; otherwise no marker or row update happens.
     */
    private void indoorTesting(LatLng pos, float height, float width) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isTestingPaused = sharedPreferences.getBoolean("testRunningStatusnew", false);
        if (isTestingPaused && (!mIsAborted)) {

            if (threadRun) {
                threadRun = false;
                uiup.run();

            }
            String DB = Database.currentDb;
            SQLiteDatabase dba = getApplication().openOrCreateDatabase(DB, MODE_PRIVATE, null);
            // The total row count becomes this point's `timeList` entry and the flag of the row
            // that gets the coordinate.
            Cursor cursor2 = dba.query("campaign_events_row", null, null, null, null, null, null);
            ContentValues values = new ContentValues();

            Marker marker1 = mMap.addMarker(new MarkerOptions().position(pos));

            if (marker1 != null) {
                marker1.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            }

            markerList.add(marker1);
            timeList.add(cursor2.getCount());
            DecimalFormat df = new DecimalFormat("0.00000000");

            double clickLat1 = Lat - pos.latitude;
            double clickLng1 = Long - pos.longitude;
            LatLng latLng2 = new LatLng(Lat - (mapheight * (clickLat1 / height)), Long - (mapwidth * (clickLng1 / width)));
            String val = df.format(latLng2.latitude) + "/" + df.format(latLng2.longitude);
            cursor2.moveToLast();
            // DecimalFormat follows the default locale, which may use a comma; commas are replaced
            // so stored coordinates always use a dot.
            values.put("coordinate", val.replace(",", "."));
            values.put("LONGITUDE", df.format(latLng2.longitude).replace(",", "."));
            values.put("LATITUDE", df.format(latLng2.latitude).replace(",", "."));
            dba.update("campaign_events_row", values, "flag = ?", new String[]{Integer.toString(cursor2.getCount())});
            // Before the first row is logged there is no last row, and the failed table is left alone.
            if (cursor2.getCount() > 0) dba.update("campaign_events_row_failed", values, "flag = ?", new String[]{cursor2.getString(3)});
            list.add(latLng2);
            android.util.Log.d("indoormid1", "onMapClick: " + (markerCount + 2) + "   " + markerList.size());
            // True only when the point just added completes the pair starting at `markerCount`.
            if (markerList.size() >= 2 && markerCount + 2 == markerList.size()) {
                LatLng startLatLng = markerList.get(markerCount).getPosition();
                LatLng endLatLng = markerList.get(markerCount + 1).getPosition();
                // Number of rows logged between the two points. For example, `timeList` values 10
                // and 14 give 4, so three dashes are drawn at the quarter points.
                int lineTrack = timeList.get(markerCount + 1) - timeList.get(markerCount);
                double longDiff = startLatLng.longitude - endLatLng.longitude;
                double latDiff = startLatLng.latitude - endLatLng.latitude;
                double longStep = longDiff / lineTrack;
                double latStep = latDiff / lineTrack;
                // Each dash runs from one third of a step before each interior point to one third
                // after it. With 0 or 1 rows between the points the loop does not run, so the
                // division by zero above draws nothing.
                for (int i = 1; i < lineTrack; i++) {
                    double addLat = (startLatLng.latitude - (latStep * i)) + (latStep / 3);
                    double addLng = (startLatLng.longitude - (longStep * i)) + (longStep / 3);
                    double subLat = (startLatLng.latitude - (latStep * i)) - (latStep / 3);
                    double subLng = (startLatLng.longitude - (longStep * i)) - (longStep / 3);
                    LatLng latLngTrack = new LatLng(addLat, addLng);
                    LatLng latLngTrack2 = new LatLng(subLat, subLng);
                    PolylineOptions options = new PolylineOptions();
                    options.add(latLngTrack);
                    options.add(latLngTrack2);
                    listPolylineOption.add(options);
                    options.color(Color.BLUE);
                    listPolyLine.add(mMap.addPolyline(options));
                }
                // The start marker of the finished segment is swapped for a filled blue circle
                // drawn above the dashes (z-index 2).
                Marker marker = markerList.get(markerCount);
                mMap.addCircle(new CircleOptions().center(marker.getPosition()).fillColor(Color.BLUE).radius(markerSize).zIndex(2).strokeColor(Color.BLUE));
                marker.remove();
                // The current count is copied for the thread because `markerCount` is incremented
                // right after the thread starts.
                int finalMarkerCount = markerCount;
                // Writes interpolated coordinates for the rows recorded between the last two markers
                Thread logthread = new Thread(() -> {
                    // Interpolates evenly between the stored coordinates of the two points and
                    // writes the results to flags `timeList[k]+1` to `timeList[k+1]-1`. For
                    // example, 51.0 to 51.0004 over rows 10 to 14 gives 51.0001, 51.0002 and
                    // 51.0003 on rows 11 to 13.
                    DecimalFormat importantFormat = new DecimalFormat("0.00000000");
                    SQLiteDatabase locationdba = getApplication().openOrCreateDatabase(DB, MODE_PRIVATE, null);
                    Cursor cursor = locationdba.query("campaign_events_row", null, null, null, null, null, null);
                    // `lineTrack1` and `totalLineTrack` are the same difference; one sets the loop
                    // bound and the other the step size.
                    int lineTrack1 = timeList.get(finalMarkerCount + 1) - timeList.get(finalMarkerCount);
                    LatLng latLng3 = list.get(finalMarkerCount);
                    LatLng latLng4 = list.get(finalMarkerCount + 1);
                    int totalLineTrack = (timeList.get(finalMarkerCount + 1)) - timeList.get(finalMarkerCount);
                    double longDiff1 = latLng3.longitude - latLng4.longitude;
                    double latDiff1 = latLng3.latitude - latLng4.latitude;
                    double longStep1 = longDiff1 / totalLineTrack;
                    double latStep1 = latDiff1 / totalLineTrack;
                    ContentValues cv1;
                    for (int i = 1; i < lineTrack1; i++) {
                        double lineDotLat = latLng3.latitude - (latStep1 * i);
                        double lineDotLng = latLng3.longitude - (longStep1 * i);
                        String coordinates = importantFormat.format(lineDotLat) + "/" + importantFormat.format(lineDotLng);
                        android.util.Log.d("indoormid", "onMapClick: " + coordinates + "   " + cursor.getCount() + "  " + (timeList.get(finalMarkerCount) + i));
                        cv1 = new ContentValues();
                        cv1.put("coordinate", coordinates.replace(",", "."));
                        cv1.put("LONGITUDE", importantFormat.format(lineDotLng).replace(",", "."));
                        cv1.put("LATITUDE", importantFormat.format(lineDotLat).replace(",", "."));
                        locationdba.update("campaign_events_row", cv1, "flag = ?", new String[]{String.valueOf((timeList.get(finalMarkerCount) + i))});
                        locationdba.update("campaign_events_row_failed", cv1, "flag = ?", new String[]{String.valueOf((timeList.get(finalMarkerCount) + i))});
                    }

                    cursor.close();


                    // When `mConfig` is null, only the interpolated row coordinates are written
                    // and no event table is filled in.
                    if (mConfig != null) {
                        // For stream tests, each stream event still marked "unknown/unknown"
                        // copies the coordinate of a `campaign_events_row` row with a later
                        // timestamp, into both the stream table and its failed table.
                        if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                            Cursor phoneCursor = locationdba.query("stream_campaign_events", new String[]{"timestamp"}, "coordinate = ? ", new String[]{"unknown/unknown"}, null, null, null);
                            while (phoneCursor.moveToNext()) {
                                Cursor cursor1 = locationdba.rawQuery("SELECT timestamp,coordinate from campaign_events_row WHERE timestamp > \"" + phoneCursor.getLong(0) + "\" LIMIT 1", null);
                                if (cursor1.getCount() > 0) {
                                    cursor1.moveToFirst();
                                    android.util.Log.d("mapindoor", "onMapClick: " + cursor1.getString(1) + "  " + cursor1.getLong(0));
                                    ContentValues values1 = new ContentValues();
                                    values1.put("coordinate", cursor1.getString(1).replace(",", "."));
                                    locationdba.update("stream_campaign_events", values1, "timestamp = ?", new String[]{phoneCursor.getString(0)});
                                    locationdba.update("stream_campaign_events_failed", values1, "timestamp = ?", new String[]{phoneCursor.getString(0)});
                                }
                                cursor1.close();
                            }
                            phoneCursor.close();
                        } else {
                            // Walks the flags of this segment; on each pass it takes one event
                            // still marked "unknown/unknown" and fills it in when the row with
                            // that flag is not older than the event.
                            for (int i = timeList.get(finalMarkerCount); i < timeList.get(finalMarkerCount) + lineTrack1; i++) {
                                Cursor locationCursor = locationdba.rawQuery("select timestamp from campaign_events where coordinate = \"unknown/unknown\" LIMIT 1", null);
                                locationCursor.moveToFirst();
                                if (locationCursor.getCount() > 0) {
                                    Cursor cursor1 = locationdba.query("campaign_events_row", new String[]{"timestamp", "coordinate"}, "flag = ? ", new String[]{String.valueOf(i)}, null, null, null);

                                    if (cursor1.getCount() > 0) {
                                        cursor1.moveToFirst();
                                        // The row's coordinate is copied only when its timestamp
                                        // is at or after the event's, so an event never takes a
                                        // position recorded before it.
                                        if (cursor1.getLong(0) >= locationCursor.getLong(0)) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("coordinate", cursor1.getString(1).replace(",", "."));
                                            locationdba.update("campaign_events", cv, "timestamp = ?", new String[]{locationCursor.getString(0)});
                                            locationdba.update("campaign_events_failed", cv, "timestamp = ?", new String[]{locationCursor.getString(0)});
                                        }
                                    }
                                    cursor1.close();
                                }
                                locationCursor.close();
                            }
                        }
                    }
                    locationdba.close();
                });
                logthread.start();
            }
            // Increments for every recorded point, even when no segment was drawn, so it stays in
            // step with `markerList.size()`.
            markerCount++;


            cursor2.close();

            dba.close();
        }
    }

    //Handles Service Response
    /**
     * Each override calls the ProgressHandler super method first and then updates the views. The
     * Handler passed in is handed to the superclass.
     * Forwards HTTP, ping, call, SMS, stream and web test updates to the result views
     * and, when the indoor map is shown, to the indoor map as well.
     * Forwards each callback to ProgressHandler first and then updates the views. Exceptions are
     * caught and printed, so a missing view or a short result array does not reach the caller.
     */
    private class MyProgressHandler extends ProgressHandler {
        public MyProgressHandler(Handler handler) {
            super(handler);
        }

        @Override
        public void onNewCampaign(CampaignConfig config) {
            super.onNewCampaign(config);

            mConfig = config;
            setTitle(config.campaignName != null ? config.campaignName : getString(android.R.string.untitled));

            //update expandablelistview
            List<CampaignConfig.TestType> testTypeList = new ArrayList<CampaignConfig.TestType>();

            // inflateItems fills the empty list, and the adapter is then built from whatever it
            // added.
            inflateItems(testTypeList);

            LatestExpandableListAdapter adapter = new LatestExpandableListAdapter(testTypeList);
            mLatestView.setAdapter(adapter);

            //expand all group
            for (int i = 0; i < adapter.getGroupCount(); ++i) {
                mLatestView.expandGroup(i);
            }
        }

        public String convertDate(Long time, String format) {
            // time is unboxed here, so a null time throws a NullPointerException.
            return DateFormat.format(format, time.longValue()).toString();
        }

        @Override
        public void onNewIteration(int iterations) {
            super.onNewIteration(iterations);

            // Reopens FTP progress and status updates for both directions in the new iteration.
            globalspeedcloseup=false;
            globalspeedclose=false;


            clearFields();
            // For iteration 2 of a campaign with 5 iterations, named "Drive", the title becomes
            // "(2/5) Drive".
            setTitle(String.format(Locale.UK, "(%d/%d) %s", iterations, mConfig.iterations,
                    mConfig.campaignName != null ? mConfig.campaignName : getString(android.R.string.untitled)));
            titletv.setText(String.format(Locale.UK, "(%d/%d) %s", iterations, mConfig.iterations,
                    mConfig.campaignName != null ? mConfig.campaignName : getString(android.R.string.untitled)));

            // Clears the chart entries and sets the x counters xy and xyu back to 0, so the first
            // sample of the iteration plots from x = 0. The datasets are then rebuilt around the
            // same entry lists. Any exception is caught, so the title and fields set above still
            // stand.
            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {

                try {
                    downloadEntries.clear();
                    xy=0;
                    lineData.clearValues();
                    download.clear();

                    lineChartDownload.postInvalidate();

                    initialTheGraphDownload();
                    /*iPerf Update Upload*/
                    if (mConfig.isUploadSelectedForIperf) {
                        uploadEntries.clear();
                        xyu=0;
                        uplineData.clearValues();
                        upload.clear();

                        lineChartUpload.postInvalidate();

                        initialTheGraphUpload();
                    }
                }catch (Exception e){

                }

            }
        }

        @Override
        public void onFtpThroughput(long throughputBps, long kbps, long timeStamp, long iterations, long runTimeMs, boolean download) {
            super.onFtpThroughput(throughputBps, kbps, timeStamp, iterations, runTimeMs, download);

            // The download flag selects the direction for both the text and the current speed.
            setThroughputsText(download, timeStamp, iterations, runTimeMs);
            setCurrentSpeed(download, timeStamp);


            clearSmsfield();

        }

        @Override
        public void onStreamThroughput(long bytes, long chunks, long start, long end, long now) {
            super.onStreamThroughput(bytes, chunks, start, end, now);

            setStreamThroughputsText(start, end, now);

            clearSmsfield();

        }

        @Override
        public void onStreamLoadedTime(long ms) {
            super.onStreamLoadedTime(ms);

            // Milliseconds are shown as seconds, so 2500 becomes "2.5s".
            Utils.setTextViewText(mStreamView, R.id.loadedTimeValue, ms / 1000.0 + "s");
        }
        @Override
        public void onStreamLagged(long ms, int skipped) {
            super.onStreamLagged(ms, skipped);

            Utils.setTextViewText(mStreamView, R.id.laggingTimeValue, ms / 1000.0 + "s");
            Utils.setTextViewText(mStreamView, R.id.stallingEventsValue, skipped + " Time(s)");
        }

        @Override
        public void onStreamInitialized(long ms) {
            super.onStreamInitialized(ms);

            Utils.setTextViewText(mStreamView, R.id.launchTime_value, ms / 1000.0 + "s");
        }

        @Override
        public void onStreamStatus(StreamTestStatus status) {
            Log.d("onStreamStatus:  status="+status);
            super.onStreamStatus(status);

            Utils.setTextViewText(mStreamView, R.id.streamstatus_value, status.toString());
        }

        @Override
        public void onStreamProgress(long duration, long elapsed) {
            super.onStreamProgress(duration, elapsed);

            // The values are shown as given with "secs" added, without the /1000 used for the
            // loaded and lag times.
            Utils.setTextViewText(mStreamView, R.id.videoDuration_value, duration + "secs");
            Utils.setTextViewText(mStreamView, R.id.cuurentTimeValue, elapsed + "secs");
        }

        @Override
        public void onFtpProgress(int tag, long soFar, long total, boolean download) {
            super.onFtpProgress(tag, soFar, total, download);

            if (download)
            {
                if (!globalspeedclose)
                {
                    // Picks the row for this connection tag, so the tag must be less than the
                    // number of child rows.
                    ProgressBar progress = getProgressBar(tag);
                    int max = progress.getMax();
                    int value = (int) (total == 0 ? 0 : (max * soFar / total));

                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(value);

                    Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status,
                            String.format(Locale.UK, "%d %%", value * 100 / max));

                    clearSmsfield();
                }
            }
            else
                {
                    // Upload path: the same arithmetic, but gated by globalspeedcloseup.
                    if (!globalspeedcloseup) {
                        ProgressBar progress = getProgressBar(tag);
                        int max = progress.getMax();
                        int value = (int) (total == 0 ? 0 : (max * soFar / total));

                        progress.setVisibility(View.VISIBLE);
                        progress.setProgress(value);

                        Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status,
                                String.format(Locale.UK, "%d %%", value * 100 / max));

                        clearSmsfield();
                    }
            }


        }

        @Override
        public void onFtpStatus(int tag, SpeedTestStatus status, boolean download) {
            super.onFtpStatus(tag, status, download);

            if (!mIndoorEnable){
                if (mIndoorMap!=null){
                    setLayoutVisibilityToCurrentTest(R.id.speedlayout);
                }


            }


            if (download) {
                if (!globalspeedclose) {

                    switch (status) {
                        case CONNECT: {
                            // show the arrow in group view

                            TextView tv = mSpeedGroupView.findViewById(android.R.id.text2);
                            // An arrow is already shown, so later CONNECT events for other
                            // connections change nothing.
                            if (tv.getText() != null &&
                                    tv.getText().length() != 0) {
                                return; // do nothing
                            }
                            tv.setText("↓");
                            tv.setTextColor(Color.RED);

                        }
                        return;

                        case TRANSFER: {
                            ProgressBar progress = getProgressBar(tag);
                            progress.setVisibility(View.VISIBLE);
                            // Starts the bar at 0 and clears the status text, so the percentages
                            // from onFtpProgress follow.
                            progress.setProgress(0);

                            Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status, null);
                        }
                        return;

                        case CLOSE:
                            getProgressBar(tag).setVisibility(View.GONE);

                            clearSmsfield();
                            break;
                    }

                    // Reached only for CLOSE or for a status not handled in the switch. It writes
                    // the localized status name.
                    Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status, status.toString(OngoingResultsActivity.this));

                }
            }else{
                if (!globalspeedcloseup) {
                    switch (status) {
                        case CONNECT: {
                            // show the arrow in group view

                            TextView tv = mSpeedGroupView.findViewById(android.R.id.text2);
                            if (tv.getText() != null &&
                                    tv.getText().length() != 0) {
                                return; // do nothing
                            }
                            tv.setText("↓");
                            tv.setTextColor(Color.RED);

                        }
                        return;

                        case TRANSFER: {
                            ProgressBar progress = getProgressBar(tag);
                            progress.setVisibility(View.VISIBLE);
                            progress.setProgress(0);

                            Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status, null);
                        }
                        return;

                        case CLOSE:
                            getProgressBar(tag).setVisibility(View.GONE);

                            clearSmsfield();
                            break;
                    }

                    Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status, status.toString(OngoingResultsActivity.this));

                }
            }

        }

        @Override
        public void onFtpResult(String throughput, String firstReceivedTime, boolean download) {
            super.onFtpResult(throughput, firstReceivedTime, download);
            if (download) {
                globalspeedclose = true;
            }else {
                globalspeedcloseup = true;
            }
            for (int i = 0; i < mConfig.ftpConnections; i ++) {
                View v = mConnLayout.getChildAt(i);
                // ftpConnections can be larger than the number of rows in the layout, so missing
                // rows are skipped.
                if (null != v) {
                    v.findViewById(R.id.progress).setVisibility(View.GONE);
                    Utils.setTextViewText(v, R.id.conn_status, SpeedTestStatus.DONE.toString(OngoingResultsActivity.this));
                }
            }

            if (throughput != null) {
                // The text is trimmed only when it is non-null; a null is passed on to
                // setTextViewText unchanged.
                throughput = throughput.trim();
            }
            TextView tv = mSpeedGroupView.findViewById(android.R.id.text2);
            if (download) {
                // download result
                Utils.setTextViewText(mSpeedView, R.id.download_result, throughput);
                if (!mIndoorEnable){

                    if (mIndoorMap!=null){
                        setLayoutVisibilityToCurrentTest(R.id.speedlayout);
                        Utils.setTextViewText(mIndoorMap, R.id.download_result,throughput);
                    }

                }


                // The up arrow is shown only when ftpFileSize is non-zero and the run has not been
                // aborted.
                if (mConfig.ftpFileSize != 0 && !mIsAborted) {
                    tv.setText("↑");
                    tv.setTextColor(Color.BLUE);
                }
            } else {
                // upload result
                Utils.setTextViewText(mSpeedView, R.id.upload_result, throughput);
                if (!mIndoorEnable){

                    if (mIndoorMap!=null){
                        setLayoutVisibilityToCurrentTest(R.id.speedlayout);
                        Utils.setTextViewText(mIndoorMap, R.id.upload_result,throughput);
                    }

                }
                tv.setText(null);
            }
        }

        @Override
        public void onHttpThroughput(long throughputBps, long kbps, long timeStamp, long iterations, long runTimeMs, boolean download) {
            super.onHttpThroughput(throughputBps, kbps, timeStamp, iterations, runTimeMs, download);

            setHttpThroughputsText(download, timeStamp, iterations, runTimeMs);

            clearSmsfield();

        }

        @Override
        public void onHttpProgress(int tag, long soFar, long total, boolean download) {
            super.onHttpProgress(tag, soFar, total, download);

            if (download) {
                ProgressBar progress = getHttpProgressBarDownload(tag);
                int max = progress.getMax();
                int value = (int) (total == 0 ? 0 : (max * soFar / total));

                progress.setVisibility(View.VISIBLE);
                progress.setProgress(value);

                Utils.setTextViewText(mHttpConnLayoutDownload.getChildAt(tag), R.id.httpconn_status,
                        String.format(Locale.UK, "%d %%", value * 100 / max));
            } else {
                ProgressBar progress = getHttpProgressBarUpload(tag);
                int max = progress.getMax();
                int value = (int) (total == 0 ? 0 : (max * soFar / total));

                progress.setVisibility(View.VISIBLE);
                progress.setProgress(value);

                Utils.setTextViewText(mHttpConnLayoutUpload.getChildAt(tag), R.id.httpconn_status,
                        String.format(Locale.UK, "%d %%", value * 100 / max));
            }

            clearSmsfield();

        }

        /**
         * Each status calls super first, then updates only the row for connection id in the
         * download or upload container.
         */
        @Override
        public void onHttpStatus(int id, HttpSpeedTestStatus status, boolean isDownload) {
            super.onHttpStatus(id, status, isDownload);

            // Only the indoor layout is switched for HTTP status; the status text itself is never
            // copied into mIndoorMap.
            if(!mIndoorEnable && mIndoorMap!=null)
                setLayoutVisibilityToCurrentTest(R.id.httplayout);

            ProgressBar progressBar = null;
            switch (status) {
                // CONNECT draws a red down arrow only for downloads; an upload's up arrow is set
                // earlier, by onHttpResult once the download finishes.
                case CONNECT:
                    if (isDownload) {
                        TextView eView = mHttpSpeedView.findViewById(R.id.httpdownloadarrow);
                        eView.setText("\u2193");
                        eView.setTextSize(20);
                        eView.setTextColor(Color.RED);
                    }
                    break;

                // TRANSFER resets this connection's bar to 0 and clears its status text, so a
                // reused row starts empty.
                case TRANSFER:
                    if(itemCloseicon!=null) {
                        itemCloseicon.setVisible(true);
                        itemFinish.setVisible(true);

                    }
                    if (isDownload) {
                        progressBar = getHttpProgressBarDownload(id);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        Utils.setTextViewText(mHttpConnLayoutDownload.getChildAt(id), R.id.httpconn_status, null);

                    } else {
                        progressBar = getHttpProgressBarUpload(id);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        Utils.setTextViewText(mHttpConnLayoutUpload.getChildAt(id), R.id.httpconn_status, null);
                    }
                    break;

                // CLOSE hides the bar, calls clearSmsfield, then falls through so the row still
                // shows the CLOSE status text.
                case CLOSE:
                    if (isDownload) {
                        getHttpProgressBarDownload(id).setVisibility(View.GONE);
                    } else {
                        getHttpProgressBarUpload(id).setVisibility(View.GONE);
                    }
                    clearSmsfield();
                    // falls through to show the status text
                default:
                    if (isDownload) {
                        Utils.setTextViewText(mHttpConnLayoutDownload.getChildAt(id), R.id.httpconn_status,
                                status.toString(OngoingResultsActivity.this));
                    } else {
                        Utils.setTextViewText(mHttpConnLayoutUpload.getChildAt(id), R.id.httpconn_status,
                                status.toString(OngoingResultsActivity.this));
                    }
                    break;
            }
        }

        /**
         * Ends a direction for all connections at once and then shows the trimmed result text.
         */
        @Override
        public void onHttpResult(String result, boolean isDownload) {
            super.onHttpResult(result, isDownload);

            View itemView;
            if(isDownload) {
                // Loops up to mConfig.httpConnections but skips null rows, so having fewer rows
                // than the configured count does not throw.
                for (int c = 0; c < mConfig.httpConnections; ++c) {
                    itemView = mHttpConnLayoutDownload.getChildAt(c);
                    if (itemView != null) {
                        itemView.findViewById(R.id.httpprogress).setVisibility(View.GONE);
                        Utils.setTextViewText(itemView, R.id.httpconn_status,
                                HttpSpeedTestStatus.DONE.toString(OngoingResultsActivity.this));
                    }
                }
                // Clearing the arrow marks that direction as no longer running.
                TextView eView = mHttpSpeedView.findViewById(R.id.httpdownloadarrow);
                eView.setText(null);
            } else {
                for (int c = 0; c < mConfig.httpConnections; ++c) {
                    itemView = mHttpConnLayoutUpload.getChildAt(c);
                    if(itemView != null) {
                        itemView.findViewById(R.id.httpprogress).setVisibility(View.GONE);
                        Utils.setTextViewText(itemView, R.id.httpconn_status,
                                HttpSpeedTestStatus.DONE.toString(OngoingResultsActivity.this));
                    }
                }
                TextView eView = mHttpSpeedView.findViewById(R.id.httpuploadarrow);
                eView.setText(null);
            }

            // A null result is left as null and passed through unchanged; only non-null text is
            // trimmed.
            if (result != null) {
                result = result.trim();
            }
            // The group's subscript text is cleared only after the upload result, so it stays
            // visible through the download-to-upload step.
            TextView subscript = mHttpSpeedGroupView.findViewById(android.R.id.text2);
            if (isDownload) {
                Utils.setTextViewText(mHttpSpeedView, R.id.httpserver_value, mConfig.httpServer);
                Utils.setTextViewText(mHttpSpeedView, R.id.httpdownload_result, result);
                if(!mIndoorEnable && mIndoorMap!=null) {
                    setLayoutVisibilityToCurrentTest(R.id.httplayout);
                    Utils.setTextViewText(mIndoorMap, R.id.httpdownload_result, result);
                }
                // Example: with httpUploadFileSize 1024 and no abort, a blue up arrow appears on
                // the upload row right after the download result; with size 0 it never appears.
                if (mConfig.httpUploadFileSize != 0 && !mIsAborted) {
                    TextView eView = mHttpSpeedView.findViewById(R.id.httpuploadarrow);
                    eView.setText("\u2191");
                    eView.setTextSize(20);
                    eView.setTextColor(Color.BLUE);

                }
            } else {
                Utils.setTextViewText(mHttpSpeedView, R.id.httpupload_result, result);
                if(!mIndoorEnable && mIndoorMap!=null) {
                    setLayoutVisibilityToCurrentTest(R.id.httplayout);
                    Utils.setTextViewText(mIndoorMap, R.id.httpupload_result, result);
                }
                subscript.setText(null);
            }
        }

        /**
         * Shows the address the ping host resolved to and calls clearSmsfield, as the HTTP CLOSE
         * and call-result paths also do.
         */
        @Override
        public void onPingResolvedIp(String ipAddr) {
            super.onPingResolvedIp(ipAddr);
            Utils.setTextViewText(mPingView, R.id.host, ipAddr);
            clearSmsfield();
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.host, ipAddr);
            }
        }

        @Override
        public void onPingResponse(int seq, int bytes) {
            super.onPingResponse(seq, bytes);
            // ping_response_format receives bytes first and seq second, so the format string's
            // placeholders must follow that order.
            Utils.setTextViewText(mPingView, R.id.reply, String.format(getString(R.string.ping_response_format), bytes, seq));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.reply, String.format(getString(R.string.ping_response_format), bytes, seq));
            }
            // Each item is checked separately here, so either one can be missing.
            if (itemCloseicon != null)
                itemCloseicon.setVisible(true);
            if (itemFinish != null)
                itemFinish.setVisible(true);
        }

        /**
         * The error text replaces the same reply field used for normal replies and the final ping
         * result.
         */
        @Override
        public void onPingErrorResponse(String error) {
            super.onPingErrorResponse(error);
            Utils.setTextViewText(mPingView, R.id.reply, error);
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.reply, error);
            }
        }

        @Override
        public void onPingStatistics(int bytesTx, int bytesRx, int lost, int duplicate) {
            super.onPingStatistics(bytesTx, bytesRx, lost, duplicate);
            // ping_stats_format receives transmitted, received, lost and duplicate in that order.
            Utils.setTextViewText(mPingView, R.id.stats,
                    String.format(getString(R.string.ping_stats_format), bytesTx, bytesRx, lost, duplicate));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.stats,
                        String.format(getString(R.string.ping_stats_format), bytesTx, bytesRx, lost, duplicate));
            }
        }

        @Override
        public void onPingRttStatistics(int min, int avg, int max, int mdev, int jitter) {
            super.onPingRttStatistics(min, avg, max, mdev, jitter);
            // mdev goes into the formatted RTT text, while jitter has its own field as a plain
            // number.
            Utils.setTextViewText(mPingView, R.id.rtt,
                    String.format(getString(R.string.ping_rtt_format), min, avg, max, mdev));
            Utils.setTextViewText(mPingView, R.id.jitter, String.valueOf(jitter));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.rtt,
                        String.format(getString(R.string.ping_rtt_format), min, avg, max, mdev));
                Utils.setTextViewText(mIndoorMap, R.id.jitter, String.valueOf(jitter));
            }
        }

        /**
         * The final result overwrites the last reply line rather than adding a new one.
         */
        @Override
        public void onPingResult(String result) {
            super.onPingResult(result);
            Utils.setTextViewText(mPingView, R.id.reply, result);
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.reply, result);
            }
            clearSmsfield();
        }

        /**
         * Shows call duration, setup time and outcome, optionally with the calling and called
         * numbers.
         */
        @Override
        public void onCallTestResult(int duration, long setupDuration, CallResult result, String msisdn) {
            super.onCallTestResult(duration, setupDuration, result, msisdn);
            // Setup time uses integer division, so 2500 shows "2" and 999 shows "0"; zero or
            // negative input also shows "0".
            String callSetupDly = "0";
            if (setupDuration > 0) {
                callSetupDly = String.valueOf(setupDuration / 1000);
            }
            Utils.setTextViewText(mCallView, R.id.duration, String.valueOf(duration));

            Utils.setTextViewText(mCallView, R.id.setup_time,callSetupDly);
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // With the DSEnabledCCT preference on and an outcome other than "Success", the text
            // becomes e.g. "Failed from <DSOR value> to <msisdn>". mIndoorMap always gets the
            // plain outcome.
            if (mPrefs.getBoolean("DSEnabledCCT", false) && !result.toString(OngoingResultsActivity.this).equals("Success")) {
                Utils.setTextViewText(mCallView, R.id.result, result.toString(OngoingResultsActivity.this) + " from "
                        + mPrefs.getString("DSOR", "") + " to " + msisdn);
            }else
                Utils.setTextViewText(mCallView, R.id.result,result.toString(OngoingResultsActivity.this));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.calllayout);
                Utils.setTextViewText(mIndoorMap, R.id.duration, String.valueOf(duration));

                Utils.setTextViewText(mIndoorMap, R.id.setup_time,callSetupDly);
                Utils.setTextViewText(mIndoorMap, R.id.result,result.toString(OngoingResultsActivity.this));
            }
            clearSmsfield();
        }

        /**
         * Marks a new SMS as sending and blanks the received fields so values from the previous
         * message do not remain.
         */
        @Override
        public void onSmsSent(long date) {
            super.onSmsSent(date);
            // A date of 0 shows "Not sent" instead of being passed to convertDate.
            Utils.setTextViewText(mSmsView, R.id.sent_time,date!=0?String.valueOf(convertDate(date,"dd/MM/yyyy hh:mm:ss")):"Not sent");
            Utils.setTextViewText(mSmsView, R.id.sent_status,"sending");
            Utils.setTextViewText(mSmsView, R.id.received_result,"");
            Utils.setTextViewText(mSmsView, R.id.received_time,"");
            Utils.setTextViewText(mSmsView, R.id.sms_result,"");
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.smslayout);
                Utils.setTextViewText(mIndoorMap, R.id.sent_time,date!=0?String.valueOf(convertDate(date,"dd/MM/yyyy hh:mm:ss")):"Not sent");
                Utils.setTextViewText(mIndoorMap, R.id.sent_status,"sending");
                Utils.setTextViewText(mIndoorMap, R.id.received_result,"");
                Utils.setTextViewText(mIndoorMap, R.id.received_time,"");
                Utils.setTextViewText(mIndoorMap, R.id.sms_result,"");

            }

        }

        /**
         * Each status update also blanks the received fields, so they fill in only from
         * onSmsTestResult.
         */
        @Override
        public void onSmsSentStatus(String status) {
            super.onSmsSentStatus(status);
            Utils.setTextViewText(mSmsView, R.id.sent_status,status);
            Utils.setTextViewText(mSmsView, R.id.received_result,"");
            Utils.setTextViewText(mSmsView, R.id.received_time,"");
            Utils.setTextViewText(mSmsView, R.id.sms_result,"");
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.smslayout);
                Utils.setTextViewText(mIndoorMap, R.id.sent_status,status);
                Utils.setTextViewText(mIndoorMap, R.id.received_result,"");
                Utils.setTextViewText(mIndoorMap, R.id.received_time,"");
                Utils.setTextViewText(mIndoorMap, R.id.sms_result,"");

            }
        }

        /**
         * Writes the complete outcome of one SMS test and overwrites whatever the earlier SMS
         * callbacks showed.
         */
        @Override
        public void onSmsTestResult(long sentTS, String status, long deliveredTS, SmsResult result) {
            super.onSmsTestResult(sentTS, status, deliveredTS, result);
            Utils.setTextViewText(mSmsView, R.id.sent_time,sentTS!=0?String.valueOf(convertDate(sentTS,"dd/MM/yyyy hh:mm:ss")):"Not sent");
            Utils.setTextViewText(mSmsView, R.id.sent_status,status);
            // Delivery time is formatted only when result is SmsResult.OK; otherwise "0" is shown
            // and deliveredTS is ignored.
            Utils.setTextViewText(mSmsView, R.id.received_time,result==SmsResult.OK?String.valueOf(convertDate(deliveredTS,"dd/MM/yyyy hh:mm:ss")):"0");
            // A status of exactly "No network" overrides the Success/Timeout text in the received
            // field, whatever result holds.
            if(status.equals("No network"))
                Utils.setTextViewText(mSmsView, R.id.received_result, "No network");
            else
                Utils.setTextViewText(mSmsView, R.id.received_result,result==SmsResult.OK?"Success":"Timeout");
            Utils.setTextViewText(mSmsView, R.id.sms_result,result.toString(OngoingResultsActivity.this));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.smslayout);
                Utils.setTextViewText(mIndoorMap, R.id.sent_time,sentTS!=0?String.valueOf(convertDate(sentTS,"dd/MM/yyyy hh:mm:ss")):"Not sent");
                Utils.setTextViewText(mIndoorMap, R.id.sent_status,status);
                Utils.setTextViewText(mIndoorMap, R.id.received_time,result==SmsResult.OK?String.valueOf(convertDate(deliveredTS,"dd/MM/yyyy hh:mm:ss")):"0");
                if(status.equals("No network"))
                    Utils.setTextViewText(mIndoorMap, R.id.received_result, "No network");
                else
                    Utils.setTextViewText(mIndoorMap, R.id.received_result,result==SmsResult.OK?"Success":"Timeout");
                Utils.setTextViewText(mIndoorMap, R.id.sms_result,result.toString(OngoingResultsActivity.this));
            }
        }

        /**
         * Only stream lag, load, launch and stalling values are shown, and only in mStreamView;
         * the other arguments go to super alone.
         */
        @Override
        public void onStreamResult(String videoURL, long startTime, long launchTime, long loadedTime, long laggingTime,
                                      int stallingEvent, long TotalTime, long videoDuration, long totalData,
                                      long videoData, long audioData, long byRange) {
            super.onStreamResult(videoURL, startTime, launchTime, loadedTime, laggingTime,
                    stallingEvent, TotalTime, videoDuration, totalData, videoData, audioData, byRange);

            // Times are divided by 1000.00, so 1500 shows "1.5s"; lag is always written, even at 0
            // ("0.0s").
            Utils.setTextViewText(mStreamView, R.id.laggingTimeValue,String.valueOf(laggingTime/1000.00)+"s");
            // Zero load or launch times leave the previous value on screen.
            if(loadedTime!=0)
                Utils.setTextViewText(mStreamView, R.id.loadedTimeValue,String.valueOf(loadedTime/1000.00)+"s");
            if(launchTime!=0)
                Utils.setTextViewText(mStreamView, R.id.launchTime_value,String.valueOf(launchTime/1000.00)+"s");
            // The stall count is shown with the suffix "Time(s)" and no space, e.g. "3Time(s)".
            Utils.setTextViewText(mStreamView, R.id.stallingEventsValue,String.valueOf(stallingEvent)+"Time(s)");
        }

        @Override
        public void onStreamResolutionChanged(String res) {
            super.onStreamResolutionChanged(res);
            Utils.setTextViewText(mStreamView, R.id.videoResolutionValue,res);
        }

        /**
         * Shows the web result text and the total data converted by Utils.getByteToMbps.
         */
        @Override
        public void httpWebViewResult(int progress, String result, long avg_Mbps, long peak_Mbps, long totalBytes) {
            super.httpWebViewResult(progress, result, avg_Mbps, peak_Mbps, totalBytes);
            Utils.setTextViewText(mWebTestView, R.id.web_result_value, result);
            Utils.setTextViewText(mWebTestView, R.id.web_result_data_value,
                    Utils.getByteToMbps(totalBytes));
            // The bar is set to 100 on every call; the progress argument is passed only to super.
            Utils.setLinearProgressBarProgress(mWebTestView, R.id.linear_progress_bar, 100);
        }

        /**
         * Each web callback writes the raw long as a plain decimal string, with no unit or
         * formatting added.
         */
        @Override
        public void httpWebPageLoadingTime(long time) {
            super.httpWebPageLoadingTime(time);
            Utils.setTextViewText(mWebTestView, R.id.page_loading_value, String.valueOf(time));
        }

        @Override
        public void httpWebTotalLoadingTime(long time) {
            super.httpWebTotalLoadingTime(time);
            Utils.setTextViewText(mWebTestView, R.id.total_loading_value, String.valueOf(time));
        }

        @Override
        public void httpWebResponseTime(long time) {
            super.httpWebResponseTime(time);
            Utils.setTextViewText(mWebTestView, R.id.response_value, String.valueOf(time));
            // The progress bar is moved only to fixed steps: 10 when the response time arrives and
            // 40 when the visible time arrives.
            Utils.setLinearProgressBarProgress(mWebTestView, R.id.linear_progress_bar, 10);
        }

        @Override
        public void httpWebVisibleTime(long time) {
            super.httpWebVisibleTime(time);
            Utils.setTextViewText(mWebTestView, R.id.visible_value, String.valueOf(time));
            Utils.setLinearProgressBarProgress(mWebTestView, R.id.linear_progress_bar, 40);
        }

        @Override
        public void httpWebProgressStatus(String status) {
            super.httpWebProgressStatus(status);
            Utils.setTextViewText(mWebTestView, R.id.web_result_value, status);
        }

        @Override
        public void httpEverySecStatus(long loopCount, long totalCount, String status) {
            super.httpEverySecStatus(loopCount, totalCount, status);
            // Cycles the trailing dots of the loading text, restarting after three
            String nextText = "Loading Page";
            // Statuses without the loading phrase are ignored here, and the text already shown
            // stays as it is.
            if (status.contains("Loading Page")) {
                String text = Utils.getTextViewText(mWebTestView, R.id.web_result_value);
                // If the view's text cannot be read (null), nothing is written this second.
                if (text != null) {
                    switch (text) {
                        case "Loading Page":
                            nextText = "Loading Page.";
                            break;
                        case "Loading Page.":
                            nextText = "Loading Page..";
                            break;
                        case "Loading Page..":
                            nextText = "Loading Page...";
                            break;
                        // This branch covers "Loading Page..." and any unrelated text, so both
                        // fall back to "Loading Page". For example, a view showing "Page loaded"
                        // is overwritten with "Loading Page" on the next loading tick.
                        default:
                            break;
                    }

                    Utils.setTextViewText(mWebTestView, R.id.web_result_value, nextText);
                }
            }
        }

        @Override
        public void iperfEverySecData(long loopCount, boolean isDownload, String transferData, String bitRate) {
            super.iperfEverySecData(loopCount, isDownload, transferData, bitRate);
            try {
                // The two table layouts are passed to setLayoutVisibilityToCurrentTest only when
                // the indoor mirror is active, the same condition that guards the copy at the end.
                if (!mIndoorEnable && mIndoorMap != null) {
                    setLayoutVisibilityToCurrentTest(R.id.table_layout_for_download);
                    setLayoutVisibilityToCurrentTest(R.id.table_layout_for_upload);
                }

                // Keeps only digits, '.', '-', '?' and '!'. For example, "12.5 Mbits/sec" becomes
                // "12.5". A string with no digits leaves "" and parseFloat throws, which the catch
                // absorbs.
                String data = bitRate.replaceAll("[^0-9?!\\.-]", "");
                float val;
                // The check runs on the raw string before "bits" is rewritten. So "512 Kbits" gives
                // 512 / 1024 = 0.5, while any other unit string is plotted as its bare number.
                if (bitRate.contains("Kbits")) {
                    val = (float) (Float.parseFloat(data) / (1024));
                } else {
                    val = Float.parseFloat(data);
                }
                // This only changes the label text, after val has been taken. For example, "12.5
                // Mbits/sec" is shown as "12.5 Mbps/sec".
                if (bitRate.contains("bits")) {
                    bitRate = bitRate.replace("bits", "bps");
                }
                // Only the current direction's transfer and bit rate rows stay visible. Each
                // sample hides the other direction's rows, so the display follows whichever
                // direction reported last.
                if (isDownload) {
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_download_value, transferData);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_download_value, bitRate);
                    TextView mArrow;
                    // The cast assumes the arrow view is a TextView. Any other type throws a
                    // ClassCastException, the catch stops the sample here, and the chart is not
                    // updated.
                    mArrow = (TextView) mIperf3View.findViewById(R.id.iperf_arrow_download);
                    mArrow.setText("↓");
                    mArrow.setTextSize(20);
                    mArrow.setTextColor(Color.GREEN);
                    xy++;
                    // The window check runs before adding, so the series grows to 61 points and
                    // then stays there. With 61 entries, one is removed and one added, ending at
                    // 61 again.
                    if (download.getEntryCount() > 60) {
                        download.removeFirst();
                        lineData.removeDataSet(0);
                    }
                    // The entry uses the already incremented xy, so x values keep rising past 60
                    // while the window slides.
                    download.addEntry(new Entry(xy, val));
                    lineData.addDataSet(download);
                    // With no chart attached, points still pile up in the series and appear once a
                    // chart is set.
                    if (lineChartDownload != null) {
                        lineChartDownload.notifyDataSetChanged();
                        lineChartDownload.setData(lineData);
                        lineChartDownload.postInvalidate();
                        // Any touch listener on the chart is cleared on every sample, so one
                        // attached elsewhere does not survive the next update.
                        lineChartDownload.setOnTouchListener(null);
                    }
                } else {
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_upload_value, transferData);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_upload_value, bitRate);
                    TextView mArrow = (TextView) mIperf3View.findViewById(R.id.iperf_arrow_upload);
                    mArrow.setText("↑");
                    mArrow.setTextSize(20);
                    mArrow.setTextColor(Color.BLUE);
                    // Upload mirrors the download path, using xyu, upload and uplineData with the
                    // same 60-entry window.
                    xyu++;
                    if (upload.getEntryCount() > 60) {
                        upload.removeFirst();
                        uplineData.removeDataSet(0);
                    }
                    upload.addEntry(new Entry(xyu, val));
                    uplineData.addDataSet(upload);
                    // The upload chart gets only setData and postInvalidate. It is redrawn from
                    // uplineData each second.
                    if (lineChartUpload != null) {
                        lineChartUpload.setData(uplineData);
                        lineChartUpload.postInvalidate();
                        lineChartUpload.setOnTouchListener(null);
                    }
                }
                // Same show-one-direction rule as for mIperf3View, applied to the indoor map's
                // copies of these views. This runs only after the main panel and chart have been
                // updated without error.
                if (!mIndoorEnable && mIndoorMap != null) {
                    if (isDownload) {
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_transfer_data_download_value, transferData);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_bit_rate_download_value, bitRate);
                    } else {
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_transfer_data_upload_value, transferData);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_bit_rate_upload_value, bitRate);
                    }
                }
            } catch (Exception ex) {
                // Any failure (parse, cast or null) abandons the rest of this sample, including
                // the indoor mirror. The next callback starts fresh, and the counters keep any
                // increment already made.
                ex.printStackTrace();
            }
        }

        /**
         * Handles UDP samples with the same parsing, charting and mirroring as iperfEverySecData.
         * It writes to the same counters and data sets, so TCP and UDP points share one series per
         * direction.
         */
        @Override
        public void iperfUDPEverySecData(long loopCount, boolean isDownload, String transferData, String bitRate, String jitter, String lost) {
            try {
                if (!mIndoorEnable && mIndoorMap != null) {
                    setLayoutVisibilityToCurrentTest(R.id.table_layout_for_download);
                    setLayoutVisibilityToCurrentTest(R.id.table_layout_for_upload);
                }
                // Same digit filter and Kbits scaling as the TCP path. For example, "800 Kbits"
                // plots 800 / 1024 = 0.78125.
                String data = bitRate.replaceAll("[^0-9?!\\.-]", "");
                float val;
                if (bitRate.contains("Kbits")) {
                    val = (float) (Float.parseFloat(data) / (1024));
                } else {
                    val = Float.parseFloat(data);
                }
                if (bitRate.contains("bits")) {
                    bitRate = bitRate.replace("bits", "bps");
                }
                if (isDownload) {
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_download_value, transferData);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_download_value, bitRate);
                    TextView mArrow;
                    mArrow = (TextView) mIperf3View.findViewById(R.id.iperf_arrow_download);
                    mArrow.setText("↓");
                    mArrow.setTextSize(20);
                    mArrow.setTextColor(Color.GREEN);
                    // Incrementing the shared xy here keeps UDP download points after any earlier
                    // TCP points on the same x axis.
                    xy++;
                    if (download.getEntryCount() > 60) {
                        download.removeFirst();
                        lineData.removeDataSet(0);
                    }
                    download.addEntry(new Entry(xy, val));
                    lineData.addDataSet(download);
                    if (lineChartDownload != null) {
                        lineChartDownload.notifyDataSetChanged();
                        lineChartDownload.setData(lineData);
                        lineChartDownload.postInvalidate();
                        lineChartDownload.setOnTouchListener(null);
                    }
                } else {
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_upload_value, transferData);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_upload_value, bitRate);
                    TextView mArrow = (TextView) mIperf3View.findViewById(R.id.iperf_arrow_upload);
                    mArrow.setText("↑");
                    mArrow.setTextSize(20);
                    mArrow.setTextColor(Color.BLUE);
                    // Upload counter shared with the TCP callback, so a mixed run keeps numbering
                    // upward without gaps or overlap.
                    xyu++;
                    if (upload.getEntryCount() > 60) {
                        upload.removeFirst();
                        uplineData.removeDataSet(0);
                    }
                    upload.addEntry(new Entry(xyu, val));
                    uplineData.addDataSet(upload);
                    if (lineChartUpload != null) {
                        lineChartUpload.setData(uplineData);
                        lineChartUpload.postInvalidate();
                        lineChartUpload.setOnTouchListener(null);
                    }
                }
                // Copies this sample into the indoor map, under the same condition as the TCP
                // callback.
                if (!mIndoorEnable && mIndoorMap != null) {
                    if (isDownload) {
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_transfer_data_download_value, transferData);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_bit_rate_download_value, bitRate);
                    } else {
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_transfer_data_upload_value, transferData);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_bit_rate_upload_value, bitRate);
                    }
                }
            } catch (Exception ex) {
                // As in the TCP callback, the error is only printed, and the UI keeps whatever
                // parts were already updated.
                ex.printStackTrace();
            }
        }

        /**
         * res[0] is shown in white and res[1] is shown in green as the rate. TCP uses the
         * two-value message, and UDP uses the four-value one only when res has exactly 4 entries.
         * A UDP result of any other length leaves the result text unchanged, but the rows are
         * still hidden.
         */
        @Override
        public void iperfFinalResult(boolean uploadFlag, boolean isTcp, String[] res, String place, long source, long destination) {
            super.iperfFinalResult(uploadFlag, isTcp, res, place, source, destination);
            try {
                if (res != null) {
                    if (!mIndoorEnable && mIndoorMap != null) {
                        setLayoutVisibilityToCurrentTest(R.id.table_layout_for_download);
                        setLayoutVisibilityToCurrentTest(R.id.table_layout_for_upload);
                    }

                    // Only the first unit found is renamed, and Mbits is checked before Kbits. For
                    // example, "94.3 Mbits/sec" becomes "94.3 Mbps/sec", and replace changes every
                    // occurrence of that unit.
                    String strRate = res[1];
                    if (res[1].contains("Mbits")) {
                        strRate = res[1].replace("Mbits", "Mbps");
                    } else if (res[1].contains("Kbits")) {
                        strRate = res[1].replace("Kbits", "Kbps");
                    }

                    // In the code as written, uploadFlag true always targets the _download ids and
                    // false the _upload ids. The same mapping holds in iperfTestStatus.
                    if (isTcp) {
                        if (uploadFlag)
                            setSpannableTextWithColor((TextView) mIperf3View.findViewById(R.id.iperf_result_value_download), R.string.iperfresult_message, res[0], Color.WHITE, strRate, Color.GREEN);
                        else
                            setSpannableTextWithColor((TextView) mIperf3View.findViewById(R.id.iperf_result_value_upload), R.string.iperfresult_message, res[0], Color.WHITE, strRate, Color.GREEN);
                    } else {
                        if (res.length == 4) { // UDP
                            if (uploadFlag)
                                setSpannableTextWithColor((TextView) mIperf3View.findViewById(R.id.iperf_result_value_download), R.string.iperfresult_message_udp, res[0], Color.WHITE, strRate, Color.GREEN, res[2], res[3]);
                            else
                                setSpannableTextWithColor((TextView) mIperf3View.findViewById(R.id.iperf_result_value_upload), R.string.iperfresult_message_udp, res[0], Color.WHITE, strRate, Color.GREEN, res[2], res[3]);
                        }
                    }

                    // Once a final result arrives, the running transfer and bit-rate rows are
                    // hidden on both sides, leaving the result line as the figure shown.
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);

                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);

                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);

                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);

                    // Repeats the same text and hiding on the indoor map, gated by the same
                    // condition as the layout switch at the top of this method.
                    if (!mIndoorEnable && mIndoorMap != null) {
                        if (isTcp) {
                            if (uploadFlag)
                                setSpannableTextWithColor((TextView) mIndoorMap.findViewById(R.id.iperf_result_value_download), R.string.iperfresult_message, res[0], Color.WHITE, strRate, Color.GREEN);
                            else
                                setSpannableTextWithColor((TextView) mIndoorMap.findViewById(R.id.iperf_result_value_upload), R.string.iperfresult_message, res[0], Color.WHITE, strRate, Color.GREEN);
                        } else {
                            if (res.length == 4) { // UDP
                                if (uploadFlag)
                                    setSpannableTextWithColor((TextView) mIndoorMap.findViewById(R.id.iperf_result_value_download), R.string.iperfresult_message_udp, res[0], Color.WHITE, strRate, Color.GREEN, res[2], res[3]);
                                else
                                    setSpannableTextWithColor((TextView) mIndoorMap.findViewById(R.id.iperf_result_value_upload), R.string.iperfresult_message_udp, res[0], Color.WHITE, strRate, Color.GREEN, res[2], res[3]);
                            }
                        }

                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);

                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);

                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);

                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                    }

                }
                // Runs even when res is null, because it sits outside the null check but inside
                // the try.
                if (uploadFlag) {
                    downloadEntries.clear();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Formats the string resource with err and res, sets it as spannable text, then colours
         * the first place in the whole formatted string where each value appears. If the same
         * characters occur earlier in the text, that earlier match is the one coloured.
         */
        private void setSpannableTextWithColor(TextView tv, int stringId, String err, int errColor, String res, int resColor) {
            String finalText = getString(stringId, err, res);
            tv.setText(finalText, TextView.BufferType.SPANNABLE);
            Spannable s = (Spannable) tv.getText();
            int start = finalText.indexOf(err);
            s.setSpan(new ForegroundColorSpan(errColor), start, start + err.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = finalText.indexOf(String.valueOf(res));
            s.setSpan(new ForegroundColorSpan(resColor), start, start + String.valueOf(res).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Passes four format arguments to the resource, but only err and res receive colour spans.
         * mbps and jitter keep the view's default colour.
         */
        private void setSpannableTextWithColor(TextView tv, int stringId, String err, int errColor, String res, int resColor, String mbps, String jitter) {
            String finalText = getString(stringId, err, res, mbps, jitter);
            tv.setText(finalText, TextView.BufferType.SPANNABLE);
            Spannable s = (Spannable) tv.getText();
            int start = finalText.indexOf(err);
            s.setSpan(new ForegroundColorSpan(errColor), start, start + err.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = finalText.indexOf(String.valueOf(res));
            s.setSpan(new ForegroundColorSpan(resColor), start, start + String.valueOf(res).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Only acts on a non-null status. Initialize fills the host field with mConfig.iperfUrl,
         * and In Progress animates trailing dots. Any other status string is written into the
         * status field unchanged.
         */
        @Override
        public void iperfTestStatus(final boolean uploadFlag, final String res, final boolean isTcp, String[] statusLbls) {
            super.iperfTestStatus(uploadFlag, res, isTcp, statusLbls);
            if (res != null) {
                try {

                    if (!mIndoorEnable && mIndoorMap != null) {
                        setLayoutVisibilityToCurrentTest(R.id.table_layout_for_download);
                        setLayoutVisibilityToCurrentTest(R.id.table_layout_for_upload);
                    }

                    if (res == "Initialize") {
                        Utils.setTextViewText(mIperf3View, uploadFlag ? R.id.iperf_host_value_download : R.id.iperf_host_value_upload, mConfig.iperfUrl);
                    }

                    // The current on-screen text drives the dot cycle, so each In Progress call
                    // advances one step.
                    String str = Utils.getTextViewText(mIperf3View, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload);

                    // Cycle the trailing dots of the status text while the test runs
                    if (res == "In Progress" && str != null) {
                        String tempString;
                        // The cycle has four states. For example, "In Progress.." becomes "In
                        // Progress..." and "In Progress..." wraps back to "In Progress". Any other
                        // current text, such as "Initialize", restarts the cycle at "In Progress".
                        switch (str){
                            case "In Progress":
                                tempString = "In Progress.";
                                break;
                            case "In Progress.":
                                tempString = "In Progress..";
                                break;
                            case "In Progress..":
                                tempString = "In Progress...";
                                break;
                            case "In Progress...":
                                tempString = "In Progress";
                                break;
                            default:
                                tempString = "In Progress";
                        }
                        Utils.setTextViewText(mIperf3View, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload, tempString);
                    } else {
                        Utils.setTextViewText(mIperf3View, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload, res);
                    }

                    if (!mIndoorEnable && mIndoorMap != null) {
                        if (res == "Initialize")
                            Utils.setTextViewText(mIndoorMap, uploadFlag ? R.id.iperf_host_value_download : R.id.iperf_host_value_upload, mConfig.iperfUrl);
                        // The indoor map reads its own current text, so its dot cycle advances
                        // independently of the one in mIperf3View.
                        String tmp = Utils.getTextViewText(mIndoorMap, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload);
                        if (res == "In Progress" && tmp != null) {
                            switch (tmp) {
                                case "In Progress":
                                    tmp = "In Progress.";
                                    break;
                                case "In Progress.":
                                    tmp = "In Progress..";
                                    break;
                                case "In Progress..":
                                    tmp = "In Progress...";
                                    break;
                                case "In Progress...":
                                    tmp = "In Progress";
                                    break;
                                default:
                                    tmp = "In Progress";
                            }
                            Utils.setTextViewText(mIndoorMap, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload, tmp);
                        } else {
                            Utils.setTextViewText(mIndoorMap, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload, res);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Adds nothing beyond the ProgressHandler behaviour.
         */
        @Override
        public void iperfErrorOutOfOrder(String[] res) {
            super.iperfErrorOutOfOrder(res);

        }

        /**
         * Stream progress updates are ignored here.
         */
        @Override
        public void onStreamProgress(long end, int percentage) {

        }

        /**
         * Appends tests in a fixed order: ping, speed, call, HTTP speed, SMS, stream, web, iperf.
         * That order becomes the group order in the list. Views are inflated without a parent and
         * attached later by the list through the adapter.
         */
        private void inflateItems(List<CampaignConfig.TestType> groupList) {
            LayoutInflater li = getLayoutInflater();
            if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST)) {
                groupList.add(CampaignConfig.TestType.PING_TEST);
                mPingView = li.inflate(R.layout.ongoing_ping, null);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                groupList.add(CampaignConfig.TestType.SPEED_TEST);
                mSpeedView = li.inflate(R.layout.ongoing_speed, null);
                // With ftpFileSize of 0, the third column of the throughput table is collapsed and
                // the second row of the status table is hidden.
                if (mConfig.ftpFileSize == 0) {
                    TableLayout tl = mSpeedView.findViewById(R.id.throughput);
                    tl.setColumnCollapsed(2, true);
                    TableLayout tl1 = mSpeedView.findViewById(R.id.status_table);
                    View row = tl1.getChildAt(1);
                    row.setVisibility(View.GONE);
                }
                // The per-connection rows are created in createConnectionsLayout
                mSpeedGroupView = li.inflate(R.layout.ongoing_speed_group, null);
                Utils.setTextViewText(mSpeedGroupView, android.R.id.text1, CampaignConfig.TestType.SPEED_TEST.toString(OngoingResultsActivity.this));
                createConnectionsLayout(mConfig.ftpConnections);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                groupList.add(CampaignConfig.TestType.CALL_TEST);
                mCallView = li.inflate(R.layout.ongoing_call, null);
                Log.d("onservicelast");
            }
            if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                groupList.add(CampaignConfig.TestType.HTTPSPEED_TEST);
                mHttpSpeedView = li.inflate(R.layout.ongoing_httpspeed, null);
                // With httpUploadFileSize of 0, the whole HTTP upload layout is hidden.
                if (mConfig.httpUploadFileSize == 0) {
                    LinearLayout ll = mHttpSpeedView.findViewById(R.id.httpuploadlayout);
                    ll.setVisibility(View.GONE);
                }
                // The per-connection rows are created in createHttpConnectionsLayout
                mHttpSpeedGroupView = li.inflate(R.layout.ongoing_httpspeed_group, null);
                Utils.setTextViewText(mHttpSpeedGroupView, android.R.id.text1, CampaignConfig.TestType.HTTPSPEED_TEST.toString(OngoingResultsActivity.this));
                createHttpConnectionsLayout(mConfig.httpConnections);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                groupList.add(CampaignConfig.TestType.SMS_TEST);
                mSmsView = li.inflate(R.layout.ongoing_sms, null);
                Log.d("onservicelast");
            }
            if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                groupList.add(CampaignConfig.TestType.STREAM_TEST);
                // A non-null streamRes selects the URL stream layout, otherwise the plain stream
                // layout is used.
                if (mConfig.streamRes!=null)
                mStreamView = li.inflate(R.layout.ongoing_urlstreamtest, null);
                else mStreamView = li.inflate(R.layout.ongoing_streamtest, null);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                groupList.add(CampaignConfig.TestType.WEB_TEST);
                mWebTestView = li.inflate(R.layout.ongoing_http_webview, null);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                // The group is added before anything inside this try runs, so it is listed even if
                // inflation or chart setup throws. The exception is swallowed, and the remaining
                // steps in the block are skipped.
                try {
                    groupList.add(CampaignConfig.TestType.IPERF_TEST);
                    mIperf3View = li.inflate(R.layout.ongoing_iperf3, null);
                    lineChartDownload = mIperf3View.findViewById(R.id.line_chart_download);
                    initialTheGraphDownload();

                    // When upload is not selected, the upload part of the view is hidden and
                    // lineChartUpload is left unassigned.
                    if(mConfig.isUploadSelectedForIperf == false) {
                        hideIperfUploadUI(mIperf3View);
                    }else {
                        lineChartUpload = mIperf3View.findViewById(R.id.line_chart_upload);
                        initialTheGraphUpload();
                    }
                } catch (Exception e) {
                }

                // The UDP type labels are set on the indoor map under the same indoor condition as
                // the handlers, then on the iperf view.
                if (mConfig.iperfIsUDPSelected) {
                    if (!mIndoorEnable && mIndoorMap != null) {
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_type_label_download, "UDP");
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_type_label_upload, "UDP");
                    }
                    Utils.setTextViewText(mIperf3View, R.id.iperf_type_label_download, "UDP");
                    Utils.setTextViewText(mIperf3View, R.id.iperf_type_label_upload, "UDP");
                }
            }
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy in which every pixel exactly equal to opaque black becomes
     * 0 (fully transparent). Near-black pixels are kept. The outer loop runs over rows (height)
     * and the inner loop over columns, so getPixel(y, x) reads (column, row).
     */
    private Bitmap getTransparentImage(Bitmap bmpOrg) {

        Bitmap result = bmpOrg.copy(Bitmap.Config.ARGB_8888, true);
        int colorToReplace = Color.parseColor("#000000");

        for (int x = 0; x < result.getHeight(); x++) {
            for (int y = 0; y < result.getWidth(); y++) {
                int color = result.getPixel(y, x);
                if (color == colorToReplace) {
                    result.setPixel(y, x, 0);
                }
            }
        }
        // Marks the bitmap as having alpha so the cleared pixels are treated as transparent when
        // it is drawn or compressed.
        result.setHasAlpha(true);
        return result;
    }

    /**
     * Passes the byte array to SendReceiveClass2.mHandler as a message with what = 1 and the array
     * as obj. sendMessage queues it on that handler's looper. If the handler is null, the bytes
     * are dropped without any error.
     */
    class Thread3 implements Runnable {
        private byte[] message;

        Thread3(byte[] array) {
            message = array;
        }

        @Override
        public void run() {
            try {
                if (SendReceiveClass2.mHandler!=null){
                    Message message = SendReceiveClass2.mHandler.obtainMessage(1);
                    message.obj = this.message;
                    SendReceiveClass2.mHandler.sendMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts bytes to kbit with 8 * bytes / 1024, then divides by 1024 to get Mbit. For 262144
     * bytes: 2048 kbps, returned as 2.0. Anything under 131072 bytes is below 1024 kbps and sets
     * checkMbpsOrKbps.
     */
    private double getMbpsSpeed(long bytes) {
        final double kbps = 8.0 * bytes / 1024.0;

        if (!(kbps >= 1024)) {
            checkMbpsOrKbps = true;
        }


        return kbps / 1024.0;
    }

    /**
     * Writes the bitmap as a PNG to images/<name> under the parent of the cache directory,
     * deleting any file with that name first. mkdir creates only the last folder, and its result
     * is not checked. PNG is lossless, so the quality 90 has no effect. Exceptions are printed,
     * not thrown.
     */
    private void saveImage (Bitmap thumbnail, String name) {
        String path = getApplicationContext().getCacheDir().getParentFile().toString() + "/images/";

        File dir = new File(path);
        dir.mkdir();

        File file = new File(dir, name);
        if (file.exists()) file.delete();
        android.util.Log.d("saveImage", "LOAD" + path + name);

        FileOutputStream fOut = null;
        try {

            fOut = new FileOutputStream(file);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateDATA(BluetoothSocket socket) {

    }

    /**
     * Write the bytes on a background thread by calling execute(socket): only params[0] is used,
     * and it must be present. An IOException from the write or flush is printed and not passed
     * back to the caller.
     */
    private class ServerSendAsync extends AsyncTask<BluetoothSocket, Void, Void> {
        byte[] bytes;

        public ServerSendAsync (byte[] Array){
            bytes = Array;


        }
        @Override
        protected Void doInBackground(BluetoothSocket... params) {
            BluetoothSocket socket = params[0];
            try {

                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
                // bytes.toString() logs the array's type and hash, not its contents.
                android.util.Log.e("DCCCC ",""+bytes.toString());

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public List<LatLng> getList() {
        return list;
    }
    private void clearSmsfield() {

    }
    /**
     * Hides the upload table, chart and legend inside the given view.
     */
    private void hideIperfUploadUI(View view) {
        view.findViewById(R.id.table_layout_for_upload).setVisibility(View.GONE);
        view.findViewById(R.id.line_chart_upload).setVisibility(View.GONE);
        view.findViewById(R.id.uploadlegend).setVisibility(View.GONE);

    }
    /**
     * Builds a blue upload dataset drawn as a plain line, with no circles, values, icons or fill.
     * uplineData is rebuilt even when the chart is null; the chart is set up only if it exists.
     */
    private void initialTheGraphUpload() {
        upload = new LineDataSet(uploadEntries, "");// Your UPLOAD
        upload.setCircleColor(Color.BLUE);
        upload.setColor(Color.BLUE);
        upload.setFillColor(Color.BLACK);
        upload.setDrawFilled(false);
        upload.setDrawIcons(false);
        upload.setDrawValues(false);
        upload.setDrawCircles(false);
        uplineData = new LineData(upload);
        if (lineChartUpload!=null) {
            // Animates the x axis over 10000 ms.
            lineChartUpload.animateX(10000);
            lineChartUpload.getXAxis().setDrawLabels(true);

            lineChartUpload.getLegend().setEnabled(false);
            lineChartUpload.getDescription().setEnabled(false);
            lineChartUpload.getLegend().setTextColor(Color.WHITE);
            lineChartUpload.getXAxis().setTextColor(Color.WHITE);
            lineChartUpload.getAxisLeft().setTextColor(Color.WHITE);
            lineChartUpload.getAxisRight().setTextColor(Color.WHITE);
            // setData attaches the new LineData, invalidate redraws the chart and
            // notifyDataSetChanged makes it recompute from the data.
            lineChartUpload.setData(uplineData);
            lineChartUpload.invalidate();
            int i = 2;
            lineChartDownload.canScrollHorizontally(i);  // right

            lineChartUpload.notifyDataSetChanged();
            lineChartUpload.setOnTouchListener(null);
        }
    }
    /**
     * Same as the upload setup, but green, and refreshDrawableState runs before the chart is
     * configured.
     */
    private void initialTheGraphDownload() {

        download = new LineDataSet(downloadEntries, "");// Your DOWNLOAD
        download.setCircleColor(Color.GREEN);
        download.setColor(Color.GREEN);
        download.setFillColor(Color.BLACK);
        download.setDrawFilled(false);
        download.setDrawIcons(false);
        download.setDrawValues(false);
        download.setDrawCircles(false);
        lineData = new LineData(download);

        if (lineChartDownload!=null) {
            lineChartDownload.refreshDrawableState();
            lineChartDownload.animateX(10000);
            lineChartDownload.getXAxis().setDrawLabels(true);
            lineChartDownload.getLegend().setEnabled(false);
            lineChartDownload.getDescription().setEnabled(false);
            lineChartDownload.getLegend().setTextColor(Color.WHITE);
            lineChartDownload.getXAxis().setTextColor(Color.WHITE);
            lineChartDownload.getAxisLeft().setTextColor(Color.WHITE);
            lineChartDownload.getAxisRight().setTextColor(Color.WHITE);
            // The chart now points at the LineData built just above, so entries added to
            // downloadEntries after this appear once the chart is notified.
            lineChartDownload.setData(lineData);
            lineChartDownload.invalidate();
            int i = 2;
            lineChartDownload.canScrollHorizontally(i);  // right

            lineChartDownload.notifyDataSetChanged();

            lineChartDownload.setOnTouchListener(null);
        }



    }

    /**
     * Each group has exactly one child, which is the prebuilt view for that test. The child type
     * equals the group position and the type count equals the group count, so the list never
     * offers one test's view as convertView for another test.
     */
    private class LatestExpandableListAdapter extends BaseExpandableListAdapter {
        private final List<CampaignConfig.TestType> mGroupList;

        public LatestExpandableListAdapter(List<CampaignConfig.TestType> groupList) {
            // Keeps the caller's list itself rather than a copy, so later changes to that list
            // change what the adapter reports.
            this.mGroupList = groupList;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View res;
            switch (mGroupList.get(groupPosition)) {
                case PING_TEST:
                    res = mPingView;
                    break;
                case SPEED_TEST:
                    res = mSpeedView;
                    break;
                case CALL_TEST:
                    res = mCallView;
                    break;
                case HTTPSPEED_TEST:
                    res = mHttpSpeedView;
                    break;
                case SMS_TEST:
                    res = mSmsView;
                    break;
                case STREAM_TEST:
                    res = mStreamView;
                    break;
                case WEB_TEST:
                    res = mWebTestView;
                    break;
                case IPERF_TEST:
                    res = mIperf3View;
                    break;
                default:
                    // Only reached for a test type without a dedicated view, in which case
                    // whatever the list passed in is returned.
                    res = convertView;
            }
            return res;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Lies in the range 0 to size minus 1, matching getChildTypeCount.
            return groupPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public CampaignConfig.TestType getGroup(int groupPosition) {
            return mGroupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mGroupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The speed and HTTP speed groups always return their fixed header views. Every other
            // group reuses convertView as a TextView, or inflates ongoing_group when there is
            // nothing to reuse.
            if (getGroup(groupPosition) == CampaignConfig.TestType.SPEED_TEST)
                return mSpeedGroupView;
            else if (getGroup(groupPosition) == CampaignConfig.TestType.HTTPSPEED_TEST)
                return mHttpSpeedGroupView;
            TextView res = (TextView) convertView;
            if (res == null) {
                res = (TextView) getLayoutInflater().inflate(R.layout.ongoing_group, null);
            }

            res.setText(getGroup(groupPosition).toString(OngoingResultsActivity.this));
            return res;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Plain text headers get type 0 and the two custom headers get type 1, but every group
            // is type 0 when there is only one type. For example, [PING, SPEED] gives PING 0 and
            // SPEED 1. This stops a custom header from being recycled into a plain group, where it
            // would be cast to TextView.
            return (getGroupTypeCount() == 1 || (mGroupList.get(groupPosition) != CampaignConfig.TestType.SPEED_TEST && mGroupList.get(groupPosition) != CampaignConfig.TestType.HTTPSPEED_TEST)) ? 0 : 1;
        }

        @Override
        public int getGroupTypeCount() {
            // Returns 2 if SPEED is present, or if HTTPSPEED is present alongside at least one
            // other group; otherwise 1. For example, [PING, HTTPSPEED] gives 2, while [HTTPSPEED]
            // alone gives 1 because no plain header exists to share recycled views with.
            return mGroupList.contains(CampaignConfig.TestType.SPEED_TEST) || (this.mGroupList.contains(CampaignConfig.TestType.HTTPSPEED_TEST) && this.mGroupList.size() > 1) ? 2 : 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are simply positions, which stay stable as long as the group list is not changed
            // after construction.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows display results only and cannot be selected.
            return false;
        }

        @Override
        public int getChildTypeCount() {
            return mGroupList.size();
        }
    }
}
