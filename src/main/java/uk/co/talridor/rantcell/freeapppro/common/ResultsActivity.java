/*
 * Shows the stored results of one test campaign, whose SQLite database name comes in the launching
 * intent, as a results list, a details list and, when the database holds indoor, SSV or survey
 * data, a Google Map tab. onCreate reads the mode flags from the database, builds the tabs inside
 * a network status view and hands the two lists to ResultsData. Once the map is ready, a delayed
 * runnable picks the indoor floor-plan view or the outdoor marker view. From then on, spinner
 * choices query the database on worker threads and post circles, markers or overlays back to the
 * main looper. The export menu first asks a server whether the user's licence is valid through
 * SendPostReqAsyncTask, then runs CsvExporter with MyCsvProgressListener driving a progress
 * dialog, spending one unit of the monthly export allowance. Several static fields (map mode, zoom
 * scale, marker size, cached floor plan, database name) carry state between these paths and
 * outlive a single activity instance.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.service.CsvExporter;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.IndoorSyncActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * Serves as the TabHost's content factory, so each tab's view comes from createTabContent, and as
 * the map callback, so onMapReady starts the plotting. The fields below are read on the main
 * thread and also on the worker and Timer threads started for plotting. The static fields keep
 * their values when the activity is recreated.
 */
public class ResultsActivity extends AppCompatActivity implements TabHost.TabContentFactory,
		 OnMapReadyCallback {
	/**
	 * Spinner entries for the SSV and survey map. Each entry's position is a case number in
	 * fetchingDataInThread, so reordering or inserting here changes which plot runs. Entries 2 to
	 * 8 are also passed as legend keys to networkRangeDetails.
	 */
	final String[] testTypes = {"CID", "PCI", "RSRP", "RSRQ", "RSSI/RSCP", "NetworkType", "ssRSRP", "ssRSRQ", "DataType"};
	public static final String EXTRA_DBNAME = "db_name";
	/**
	 * Dialog id shared by showDialog in the export task, onCreateDialog and removeDialog in
	 * MyCsvProgressListener; all three must use the same value.
	 */
	private static final int DIALOG_CSV_PROGRESS = 2;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate to restore the selected
	 * tab and the open groups of each list.
	 */
	private static final String TAG_SELECTED_TAB = "uk.co.talridor.calltest.selected_tab";
	private static final String TAG_RESULTS_EXPANDED = "uk.co.talridor.calltest.results_expanded";
	private static final String TAG_DETAILS_EXPANDED = "uk.co.talridor.calltest.details_expanded";
	/**
	 * Tab tags. They are given to newTabSpec in onCreate and matched in createTabContent and in
	 * the tab-change listener, so a renamed tag must change in all three places.
	 */
	private static final String TAB_RESULTS = "results";
	private static final String TAB_DETAILS = "details";
	private static final String TAB_MAP = "mapdetails";
	/**
	 * Written by SendPostReqAsyncTask from the server's message; true only when that message
	 * contains NotExpired. Being static, it keeps the last answer across activity instances.
	 */
	public static boolean LicenceValid;
	/**
	 * Cleared by the export task when the licence server answers with any status other than HTTP
	 * 200.
	 */
	public boolean ServerCheck = true;
	/**
	 * False while a licence request is in flight. onOptionsItemSelected starts a new export only
	 * when this is true, and onPostExecute sets it back to true.
	 */
	public boolean exportrunningcheck = true;
	static final String TAG = "IAP";
	public SendPostReqAsyncTask sendPostReqAsyncTask;
	public String LicenceValidationResult = null;
	/**
	 * Export preference value, refreshed by loadData in onCreate, in onStart and after the licence
	 * check; in this class it is only logged.
	 */
	int mEXPORT;
	/**
	 * Network-layout flags. Only the CDMA branch of onCreate changes them, recording whether the
	 * CDMA layout with or without Wi-Fi was chosen.
	 */
	boolean tgnetwork = false, fgnetwork = false, gsmWithWifinetwork = false, cdmaWithWifignetwork = false, cdmaWithoutWifinetwork = false, twognetwork = false, nonetwork = false;
	String result= "";
	private NetworkView mNetworkView;
	private TabHost mTabHost;
	public Context mContext;
	private ExpandableListView mResultsView;
	private ExpandableListView mDetailsView;
	private ProgressDialog mProgressDialog;
	private MyCsvProgressListener mCsvProgressListener;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change, so onDestroy
	 * can skip its service check for that teardown.
	 */
	private boolean mIsChangingConfigurations;
	private View indoorView;
	/**
	 * Replaced on every writeToFile call by a writer that appends to the log file, and closed
	 * again at the end of that call.
	 */
	public static BufferedWriter out;
	boolean isAppProEdition;
	private Handler mHandler;
	/**
	 * Current indoor test selection. It is static, and the map-type button and zoom spinner reuse
	 * it so they redraw the same data with new display settings.
	 */
	private static String testType = "RSRP";
	/**
	 * Floor-plan image with its black pixels made transparent. FloorPlan builds it on a worker
	 * thread in mMapLoadWithDelay so that addImageToMap can skip the slow pixel pass. It is static
	 * and rebuilt on each indoor map load.
	 */
	private static BitmapDescriptor loadedFloorPlan;
	/**
	 * Database name from the launching intent, kept static for the export task, which also derives
	 * the CSV base name from it by dropping .db.
	 */
	public static String _DBNAME = "";
	private GoogleMap MMap;
	/**
	 * Either Map or Indoor. Map draws the floor plan at its stored size over the chosen base map.
	 * Indoor hides the base map and stretches both the overlay and the points by mapZoomLevel.
	 */
	private static String mapViewSelected = "Map";
	ImageView btimage1,btimage2,btimage3,btimage4;
	ConstraintLayout indoorsynclayout;
	ConstraintLayout indoorLinearlayout;
	/**
	 * Camera zoom used when the map loads and when markers move the camera: 20 for indoor tests,
	 * 17 for SSV and survey tests.
	 */
	private int defaultMapzoom;
	/**
	 * Scale factor used in Indoor mode for the overlay size and for each point's offset from the
	 * floor-plan anchor; the zoom spinner sets it to 10, 20 or 30.
	 */
	private static int mapZoomLevel;
	/**
	 * Circle radius in metres for indoor points. onCreate halves it on tablets, and Indoor mode
	 * multiplies it by 20, giving 2 m on a phone or 1 m on a tablet.
	 */
	private static float markerSize = 0.1F;
	boolean isIndoorTest = false;
	boolean isSsvTest = false;
	boolean isSurvey = false;
	TextView titletv;

	/**
	 * Base map type, toggled between normal and satellite by the floating button. It applies only
	 * in Map mode, since Indoor mode sets the type to none.
	 */
	private int MMapType = GoogleMap.MAP_TYPE_NORMAL;
	/**
	 * Set before addImageToMap and cleared at the end of markPointOnMap. Spinner and button events
	 * that arrive while points are still being plotted are therefore ignored instead of starting a
	 * second load.
	 */
	private boolean IsLoadingDataPoint = false;
	/**
	 * Loading overlay inside the map view; shown when a plot starts and hidden by closeProgressBar
	 * once the worker finishes.
	 */
	private ConstraintLayout mProgressBar;
	/**
	 * Builds the screen in a fixed order. Settings and the database mode flags come first, because
	 * they decide which tabs and map views exist. Then come the tab host inside the network view,
	 * the content view and toolbar, the map setup, and last the list data and saved state. Any
	 * exception is printed, and the activity keeps whatever part of the screen was already built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Tablets get half-size markers; since markerSize is static, this stays in effect for
			// later instances too.
			if (this.getResources().getBoolean(R.bool.isTab)) {
				markerSize = 0.05f;
				System.out.println("tablet");
			}
			setTheme(R.style.Theme_Rantcell);
			String networktype = GenerationManager.getNetworkType(this);
			isAppProEdition = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("AppIsPro", false);
			loadData();
			mHandler = new Handler();
			CallTestApplication.acquireStaticLock(getApplicationContext());
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mResultsView = new ExpandableListView(this);
			mResultsView.setId(android.R.id.list);
			mDetailsView = new ExpandableListView(this);
			mDetailsView.setId(R.id.result);
			titletv = new TextView(this);
			// Stored statically so the export task, which holds the activity only weakly, can
			// still name the database and the CSV file.
			_DBNAME = getIntent().getStringExtra(EXTRA_DBNAME);

			// Opens the campaign database briefly to choose the display mode. Any row in IndoorMap
			// means an indoor test, and the first config row supplies the SSV and survey flags,
			// which stay false when config is empty. The connection is closed before any views are
			// built.
			SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
			Cursor cursor = db.query("IndoorMap", null, null, null, null, null, null);
			isIndoorTest = cursor.getCount() > 0;
			cursor.close();
			Cursor cursor1 = db.query("config", null, null, null, null, null, null);
			if (cursor1.moveToNext()) {
				isSsvTest = cursor1.getInt(cursor1.getColumnIndex("Is_Ssv_Enabled")) != 0;
				isSurvey =  cursor1.getInt(cursor1.getColumnIndex("Is_Survey")) !=0;
			}
			cursor1.close();
			db.close();

			// A TabHost inflated outside a TabActivity needs setup() before tabs can be added.
			// Each tab passes this activity as its content factory, so its view comes from
			// createTabContent.
			mTabHost = (TabHost) getLayoutInflater().inflate(R.layout.tabhost, null);
			mTabHost.setup();
			mTabHost.addTab(mTabHost.newTabSpec(TAB_RESULTS).setIndicator(getString(R.string.results)).setContent(this));
			mTabHost.addTab(mTabHost.newTabSpec(TAB_DETAILS).setIndicator(getString(R.string.details)).setContent(this));
			// The map tab exists only for indoor, SSV or survey campaigns. createTabContent
			// returns indoorView for it, which is inflated further down only under the same
			// condition.
			if (isIndoorTest || isSsvTest || isSurvey) {
				mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP).setIndicator("Map").setContent(this));
			}
			// Default network monitor layout. CDMA phones swap it for a CDMA variant chosen by
			// whether the current network type is WIFI, and the cdma preference records which
			// branch ran.
			mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_all_monitor, null);
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				ApplicationSettings.putPref("cdma", true);
				if (networktype.equals("WIFI")) {
					mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_cdma_wifi_monitor, null);
					tgnetwork = false;
					fgnetwork = false;
					gsmWithWifinetwork = false;
					cdmaWithWifignetwork = true;
				} else {
					mNetworkView = (NetworkView) getLayoutInflater().inflate(R.layout.network_cdma_monitor, null);
					tgnetwork = false;
					fgnetwork = false;
					gsmWithWifinetwork = false;
					cdmaWithoutWifinetwork = true;
				}
				twognetwork = false;
				nonetwork = false;
			} else {
				ApplicationSettings.putPref("cdma", false);

			}
			// The tab host becomes a child of the network view, so the network monitor and the
			// result tabs share one content view.
			mNetworkView.addView(mTabHost, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Window features must be requested before setContentView, so this call has to stay
			// above it.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(mNetworkView);

			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			titletv = findViewById(R.id.text_title);
			if(getSupportActionBar()!=null){
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			// Map setup runs only when the map tab exists. getMapAsync leads to onMapReady later,
			// which uses mProgressBar, so the progress view is looked up together with the
			// fragment.
			if(isSsvTest || isIndoorTest || isSurvey){
				indoorLinearlayout =  findViewById(R.id.network_layout);
				indoorView = getLayoutInflater().inflate(R.layout.indoormapfragment,
						null, false);
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				if (mapFragment != null) {
					mapFragment.getMapAsync(this);
					mProgressBar = indoorView.findViewById(R.id.progress_bar_view);
				}
				// Hides the network status layout while the map tab is shown, and shows it again
				// for the results and details tabs.
				mTabHost.setOnTabChangedListener(tabId -> {
					switch (tabId) {
						case TAB_MAP:
							indoorLinearlayout.setVisibility(View.GONE);
							break;
						case TAB_RESULTS:
						case TAB_DETAILS:
							indoorLinearlayout.setVisibility(View.VISIBLE);
							break;
					}
				});
			}

			// Both arrays stay null on a fresh start, or when a list had no adapter at save time.
			// ResultsData receives them and reopens the same groups.
			boolean[] resultsExpanded = null;
			boolean[] detailsExpanded = null;
			if (savedInstanceState != null) {
				mTabHost.setCurrentTab(savedInstanceState.getInt(TAG_SELECTED_TAB));
				resultsExpanded = savedInstanceState.getBooleanArray(TAG_RESULTS_EXPANDED);
				detailsExpanded = savedInstanceState.getBooleanArray(TAG_DETAILS_EXPANDED);
			}
			// ResultsData loads the campaign into the two expandable lists and the title view,
			// using the expanded-group arrays restored above.
			new ResultsData(this, mResultsView, resultsExpanded, mDetailsView, detailsExpanded, getIntent().getStringExtra(EXTRA_DBNAME),titletv).loadResults();
			//Indoor sync layout
			indoorsynclayout = mNetworkView.findViewById(R.id.indoorsynclayout_gsm);
			// Four device indicators in the indoor sync bar. onResume tints the first four
			// connected devices, and brboxcampaign tints them again when a status broadcast starts
			// with NOT.
			btimage1 = mNetworkView.findViewById(R.id.btimage1);
			btimage2 = mNetworkView.findViewById(R.id.btimage2);
			btimage3 = mNetworkView.findViewById(R.id.btimage3);
			btimage4 = mNetworkView.findViewById(R.id.btimage4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back always opens the campaign list and finishes this screen, instead of returning to
	 * whatever activity was underneath.
	 */
	@Override
	public void onBackPressed() {
		Intent viewcampaign = new Intent(ResultsActivity.this, CampaignListActivity.class);
		startActivity(viewcampaign);
		finish();
		super.onBackPressed();
	}

	/**
	 * Refreshes mEXPORT from the default shared preferences; an absent key gives 0.
	 */
	void loadData() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		mEXPORT = sp.getInt("EXPORT", 0);
		android.util.Log.d(TAG, "Loaded data: EXPORT = " + mEXPORT);
	}

	/**
	 * Each time the screen returns, shows the indoor sync bar and colours the device indicators,
	 * then routes the volume keys to the music stream.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isIndoorTestSettings = sp.getBoolean(("IndoorPref"), false);
		boolean IndoorSync = sp.getBoolean(("IndoorSync"), false);
		SessionManagement session = SessionManagement.getSessionManagement(getApplicationContext());
		int devicetype = session.getserverorclient();
		// The sync bar appears only when both indoor preferences are on and the session reports
		// device type 1; otherwise its visibility is left as the layout set it.
		if (isIndoorTestSettings && IndoorSync && devicetype == 1) {
			indoorsynclayout.setVisibility(View.VISIBLE);
			// The device list comes from the separate SyncUUIDtable database. List indexes 0 to 3
			// map to btimage1 to btimage4, and only devices with btstatus 1 are tinted, so a fifth
			// device or a disconnected one leaves its indicator unchanged. The helper is closed
			// even when the list is null.
			Database dbHelper = Database.openDatabase(this, "SyncUUIDtable.db");
			ArrayList<IndoorSyncActivity.DeviceModel> deviceModellist = dbHelper.getDeviceModelList();
			if (deviceModellist != null) {
				try {
					for (int indexdevices = 0; indexdevices < deviceModellist.size(); indexdevices++) {
						if (deviceModellist.get(indexdevices).btstatus == 1 && indexdevices == 0) {
							btimage1.setColorFilter(getResources().getColor(R.color.quantum_googgreen));

						}
						if (deviceModellist.get(indexdevices).btstatus == 1 && indexdevices == 1) {
							btimage2.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
						}
						if (deviceModellist.get(indexdevices).btstatus == 1 && indexdevices == 2) {
							btimage3.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
						}
						if (deviceModellist.get(indexdevices).btstatus == 1 && indexdevices == 3) {
							btimage4.setColorFilter(getResources().getColor(R.color.quantum_googgreen));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(dbHelper!=null){
				dbHelper.closeDatabase();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Runs the service check only when the activity is really going away, not during a
	 * configuration change, then unregisters the status receiver registered in onStart.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		android.util.Log.d(TAG, "Destroying helper.");
		if (!mIsChangingConfigurations) {
			Utils.isServiceRunning(this);
		}
		unregisterReceiver(brboxcampaign);
	}

	/**
	 * Home goes back to the campaign list, and the two export items start the licence check. An
	 * export needs no request already running, a connection, and an export month limit of at least
	 * 1 in preferences. With a limit of 0 the user sees only the limit-exceeded alert; with no
	 * connection, a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			Intent viewcampaign = new Intent(ResultsActivity.this, CampaignListActivity.class);
			startActivity(viewcampaign);
			finish();
		} else {
			if (itemId != R.id.results_export && itemId != R.id.export_icon) {
				return super.onOptionsItemSelected(item);
			}
			if (exportrunningcheck && isNetworkAvailable()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				int mAppExportMonthLimit = prefs.getInt("AppExportMonthLimit", 0);
				if (mAppExportMonthLimit >= 1) {
					ExportAlert();
				} else {
					ExportErrorAlert();
				}
			} else if (!isNetworkAvailable()) {
				Toast.makeText(ResultsActivity.this, "Check your connection!", Toast.LENGTH_LONG).show();
			}
		}
		return true;
	}

	/**
	 * Saves the open tab and the open groups of both lists so onCreate can restore them after
	 * recreation.
	 */
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(TAG_SELECTED_TAB, mTabHost.getCurrentTab());
		saveExpandedState(mResultsView, bundle, TAG_RESULTS_EXPANDED);
		saveExpandedState(mDetailsView, bundle, TAG_DETAILS_EXPANDED);
	}

	/**
	 * Records one boolean per group, true when that group is expanded. With no adapter yet nothing
	 * is stored, so onCreate later reads null for that key.
	 */
	private void saveExpandedState(ExpandableListView listView, Bundle bundle, String tag) {
		ExpandableListAdapter adapter = listView.getExpandableListAdapter();
		if (adapter != null) {
			boolean[] expandedGroups = new boolean[adapter.getGroupCount()];
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				expandedGroups[i] = listView.isGroupExpanded(i);
			}
			bundle.putBooleanArray(tag, expandedGroups);
		}
	}

	/**
	 * Adds the export action items that onOptionsItemSelected handles.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.results_export, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs every time the screen becomes visible. It reloads the export preference, starts the
	 * network view updates, hides the APN rows when the monitor reports notSupported, and
	 * registers the sync-status receiver for its four actions. API 33 and later use the
	 * registerReceiver overload that takes an export flag.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		loadData();
		mNetworkView.start();
		NetworkMonitor nmc = NetworkMonitor.getInstance(this);
		String apnstatus = nmc.GetApnDetails();
		if (apnstatus!=null && apnstatus.equals("notSupported")) {
			((TextView)findViewById(R.id.apn_name_type_text)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.apnname_value)).setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(brboxcampaign,new IntentFilter("statusboxcamp"), RECEIVER_EXPORTED);
		} else {
			registerReceiver(brboxcampaign,new IntentFilter("statusboxcamp"));
		}
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(brboxcampaign,new IntentFilter("statusbox2camp"), RECEIVER_EXPORTED);
		} else {
			registerReceiver(brboxcampaign,new IntentFilter("statusbox2camp"));
		}
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(brboxcampaign,new IntentFilter("statusbox3camp"), RECEIVER_EXPORTED);
		} else {
			registerReceiver(brboxcampaign,new IntentFilter("statusbox3camp"));
		}
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(brboxcampaign,new IntentFilter("statusbox4camp"), RECEIVER_EXPORTED);
		} else {
			registerReceiver(brboxcampaign,new IntentFilter("statusbox4camp"));
		}
	}

	/**
	 * Stops the network view updates and drops any pending delayed map load, so mMapLoadWithDelay
	 * cannot run after the screen is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mNetworkView.stop();
		mHandler.removeCallbacks(mMapLoadWithDelay);

	}

	/**
	 * Builds the CSV export progress dialog when showDialog asks for it. If an export listener
	 * already exists, the new dialog is handed to it so it shows the current step, maximum and
	 * progress; otherwise the dialog starts with an empty message.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == DIALOG_CSV_PROGRESS) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(getString(R.string.csv_export));
			if (mCsvProgressListener != null) {
				mCsvProgressListener.attachProgressDialog(mProgressDialog);
			} else {
				mProgressDialog.setMessage("");
			}
			return mProgressDialog;
		}
		return super.onCreateDialog(id, args);
	}

	/**
	 * A long press on the menu key is consumed; every other key keeps the result of the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = super.onKeyDown(keyCode, event);

		// check for long press on menu button
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return retval;
	}

	/**
	 * TabHost calls this for each tag added in onCreate. The map tag returns indoorView, which is
	 * null unless the campaign had indoor, SSV or survey data.
	 */
	public View createTabContent(String tag) {
		if (TAB_RESULTS.equals(tag)) {
			return mResultsView;
		} else if (TAB_DETAILS.equals(tag)) {
			return mDetailsView;
		} else if (TAB_MAP.equals(tag)) {
			return indoorView;
		}
		return null;
	}

	/**
	 * Prepares the map tab for SSV and survey campaigns. It clears the map, hides the floating
	 * map-type button and the zoom spinner, shows the legend and fills the test spinner with
	 * testTypes. The spinner reports its initial selection once laid out, and that first event
	 * triggers the first plot.
	 */
	private void ssvMapView(GoogleMap googleMap) {
		googleMap.clear();
		indoorView.findViewById(R.id.floatingbtn).setVisibility(View.GONE);
		Spinner spinnerTest = indoorView.findViewById(R.id.testType);
		indoorView.findViewById(R.id.mapView).setVisibility(View.GONE);
		indoorView.findViewById(R.id.network_details).setVisibility(View.VISIBLE);
		indoorView.findViewById(R.id.linear).setVisibility(View.VISIBLE);
		ArrayAdapter<String>
				itemsAdapterSheet = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, testTypes);
		itemsAdapterSheet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTest.setAdapter(itemsAdapterSheet);
		spinnerTest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				fetchingDataInThread(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Replots the map for one testTypes position. The map is cleared and the legend is set here on
	 * the main thread. The database work then runs on a new thread, where each plot method posts
	 * its markers to the main looper and hides the progress bar when done.
	 */
	private void fetchingDataInThread(int id) {
		MMap.clear();
		mProgressBar.setVisibility(View.VISIBLE);
		// Positions 2 to 8 use their own testTypes entry as the legend key. CID and PCI colour by
		// cell rather than by a band, so their legend is hidden with the key none.
		switch (id) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				networkRangeDetails(indoorView, testTypes[id]);
				break;
			case 0:
			case 1:
				networkRangeDetails(indoorView, "none");
				break;
		}
		// plotAzimuthCellTower runs first on the same thread because it refills azimuthIconColor,
		// which plotMarkerForCID reads to match marker colours to the sector icons.
		new Thread(() ->
		{
			plotAzimuthCellTower();
			switch (id) {
				case 0:
					plotMarkerForCID();
					break;
				case 1:
					plotMarkerForPCI();
					break;
				case 2:
					plotMarkerForRSRP();
					break;
				case 3:
					plotMarkerForRSRQ();
					break;
				case 4:
					plotMarkerForRSSI();
					break;
				case 5:
					plotMarkerForNetworkType();
					break;
				case 6:
					plotMarkerForSsRsrp();
					break;
				case 7:
					plotMarkerForSsRsrq();
					break;
				case 8:
					plotMarkerForDataType();
					break;
				case 9:
					SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
					indoorSnapshots(db,null,null,0.0f);
					break;
			}
		}).start();
	}

	/**
	 * Adds a sector icon with a dot icon over it, each a ground overlay 100 m wide and 100 m high
	 * at the cell position. The descriptor passed in is the sector image chosen by angle. The
	 * overlays are added on the main looper because this is called from a worker thread.
	 */
	private void addAzimuthIconToMap(GoogleMap googleMap, BitmapDescriptor descri, LatLng latLng) {
		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.azimuth_dot);
		new Handler(getMainLooper()).post(() -> {
			googleMap.addGroundOverlay(new GroundOverlayOptions()
					.image(descri).position(latLng, 100, 100));
			googleMap.addGroundOverlay(new GroundOverlayOptions()
					.image(descriptor).position(latLng, 100, 100));
		});
	}

	/**
	 * One sector icon per whole degree: entry n-1 is the icon for an angle of n, so the Angle
	 * values read from Ssv_Cell_Details must lie between 1 and 360.
	 */
	private final int[] azimuthIconArray = new int[]{R.drawable.azimuth_1, R.drawable.azimuth_2, R.drawable.azimuth_3, R.drawable.azimuth_4, R.drawable.azimuth_5, R.drawable.azimuth_6, R.drawable.azimuth_7, R.drawable.azimuth_8, R.drawable.azimuth_9, R.drawable.azimuth_10, R.drawable.azimuth_11, R.drawable.azimuth_12, R.drawable.azimuth_13, R.drawable.azimuth_14, R.drawable.azimuth_15, R.drawable.azimuth_16, R.drawable.azimuth_17, R.drawable.azimuth_18, R.drawable.azimuth_19, R.drawable.azimuth_20, R.drawable.azimuth_21, R.drawable.azimuth_22, R.drawable.azimuth_23, R.drawable.azimuth_24, R.drawable.azimuth_25, R.drawable.azimuth_26, R.drawable.azimuth_27, R.drawable.azimuth_28, R.drawable.azimuth_29, R.drawable.azimuth_30, R.drawable.azimuth_31, R.drawable.azimuth_32, R.drawable.azimuth_33, R.drawable.azimuth_34, R.drawable.azimuth_35, R.drawable.azimuth_36, R.drawable.azimuth_37, R.drawable.azimuth_38, R.drawable.azimuth_39, R.drawable.azimuth_40, R.drawable.azimuth_41, R.drawable.azimuth_42, R.drawable.azimuth_43, R.drawable.azimuth_44, R.drawable.azimuth_45, R.drawable.azimuth_46, R.drawable.azimuth_47, R.drawable.azimuth_48, R.drawable.azimuth_49, R.drawable.azimuth_50, R.drawable.azimuth_51, R.drawable.azimuth_52, R.drawable.azimuth_53, R.drawable.azimuth_54, R.drawable.azimuth_55, R.drawable.azimuth_56, R.drawable.azimuth_57, R.drawable.azimuth_58, R.drawable.azimuth_59, R.drawable.azimuth_60, R.drawable.azimuth_61, R.drawable.azimuth_62, R.drawable.azimuth_63, R.drawable.azimuth_64, R.drawable.azimuth_65, R.drawable.azimuth_66, R.drawable.azimuth_67, R.drawable.azimuth_68, R.drawable.azimuth_69, R.drawable.azimuth_70, R.drawable.azimuth_71, R.drawable.azimuth_72, R.drawable.azimuth_73, R.drawable.azimuth_74, R.drawable.azimuth_75, R.drawable.azimuth_76, R.drawable.azimuth_77, R.drawable.azimuth_78, R.drawable.azimuth_79, R.drawable.azimuth_80, R.drawable.azimuth_81, R.drawable.azimuth_82, R.drawable.azimuth_83, R.drawable.azimuth_84, R.drawable.azimuth_85, R.drawable.azimuth_86, R.drawable.azimuth_87, R.drawable.azimuth_88, R.drawable.azimuth_89, R.drawable.azimuth_90, R.drawable.azimuth_91, R.drawable.azimuth_92, R.drawable.azimuth_93, R.drawable.azimuth_94, R.drawable.azimuth_95, R.drawable.azimuth_96, R.drawable.azimuth_97, R.drawable.azimuth_98, R.drawable.azimuth_99, R.drawable.azimuth_100, R.drawable.azimuth_101, R.drawable.azimuth_102, R.drawable.azimuth_103, R.drawable.azimuth_104, R.drawable.azimuth_105, R.drawable.azimuth_106, R.drawable.azimuth_107, R.drawable.azimuth_108, R.drawable.azimuth_109, R.drawable.azimuth_110, R.drawable.azimuth_111, R.drawable.azimuth_112, R.drawable.azimuth_113, R.drawable.azimuth_114, R.drawable.azimuth_115, R.drawable.azimuth_116, R.drawable.azimuth_117, R.drawable.azimuth_118, R.drawable.azimuth_119, R.drawable.azimuth_120, R.drawable.azimuth_121, R.drawable.azimuth_122, R.drawable.azimuth_123, R.drawable.azimuth_124, R.drawable.azimuth_125, R.drawable.azimuth_126, R.drawable.azimuth_127, R.drawable.azimuth_128, R.drawable.azimuth_129, R.drawable.azimuth_130, R.drawable.azimuth_131, R.drawable.azimuth_132, R.drawable.azimuth_133, R.drawable.azimuth_134, R.drawable.azimuth_135, R.drawable.azimuth_136, R.drawable.azimuth_137, R.drawable.azimuth_138, R.drawable.azimuth_139, R.drawable.azimuth_140, R.drawable.azimuth_141, R.drawable.azimuth_142, R.drawable.azimuth_143, R.drawable.azimuth_144, R.drawable.azimuth_145, R.drawable.azimuth_146, R.drawable.azimuth_147, R.drawable.azimuth_148, R.drawable.azimuth_149, R.drawable.azimuth_150, R.drawable.azimuth_151, R.drawable.azimuth_152, R.drawable.azimuth_153, R.drawable.azimuth_154, R.drawable.azimuth_155, R.drawable.azimuth_156, R.drawable.azimuth_157, R.drawable.azimuth_158, R.drawable.azimuth_159, R.drawable.azimuth_160, R.drawable.azimuth_161, R.drawable.azimuth_162, R.drawable.azimuth_163, R.drawable.azimuth_164, R.drawable.azimuth_165, R.drawable.azimuth_166, R.drawable.azimuth_167, R.drawable.azimuth_168, R.drawable.azimuth_169, R.drawable.azimuth_170, R.drawable.azimuth_171, R.drawable.azimuth_172, R.drawable.azimuth_173, R.drawable.azimuth_174, R.drawable.azimuth_175, R.drawable.azimuth_176, R.drawable.azimuth_177, R.drawable.azimuth_178, R.drawable.azimuth_179, R.drawable.azimuth_180, R.drawable.azimuth_181, R.drawable.azimuth_182, R.drawable.azimuth_183, R.drawable.azimuth_184, R.drawable.azimuth_185, R.drawable.azimuth_186, R.drawable.azimuth_187, R.drawable.azimuth_188, R.drawable.azimuth_189, R.drawable.azimuth_190, R.drawable.azimuth_191, R.drawable.azimuth_192, R.drawable.azimuth_193, R.drawable.azimuth_194, R.drawable.azimuth_195, R.drawable.azimuth_196, R.drawable.azimuth_197, R.drawable.azimuth_198, R.drawable.azimuth_199, R.drawable.azimuth_200, R.drawable.azimuth_201, R.drawable.azimuth_202, R.drawable.azimuth_203, R.drawable.azimuth_204, R.drawable.azimuth_205, R.drawable.azimuth_206, R.drawable.azimuth_207, R.drawable.azimuth_208, R.drawable.azimuth_209, R.drawable.azimuth_210, R.drawable.azimuth_211, R.drawable.azimuth_212, R.drawable.azimuth_213, R.drawable.azimuth_214, R.drawable.azimuth_215, R.drawable.azimuth_216, R.drawable.azimuth_217, R.drawable.azimuth_218, R.drawable.azimuth_219, R.drawable.azimuth_220, R.drawable.azimuth_221, R.drawable.azimuth_222, R.drawable.azimuth_223, R.drawable.azimuth_224, R.drawable.azimuth_225, R.drawable.azimuth_226, R.drawable.azimuth_227, R.drawable.azimuth_228, R.drawable.azimuth_229, R.drawable.azimuth_230, R.drawable.azimuth_231, R.drawable.azimuth_232, R.drawable.azimuth_233, R.drawable.azimuth_234, R.drawable.azimuth_235, R.drawable.azimuth_236, R.drawable.azimuth_237, R.drawable.azimuth_238, R.drawable.azimuth_239, R.drawable.azimuth_240, R.drawable.azimuth_241, R.drawable.azimuth_242, R.drawable.azimuth_243, R.drawable.azimuth_244, R.drawable.azimuth_245, R.drawable.azimuth_246, R.drawable.azimuth_247, R.drawable.azimuth_248, R.drawable.azimuth_249, R.drawable.azimuth_250, R.drawable.azimuth_251, R.drawable.azimuth_252, R.drawable.azimuth_253, R.drawable.azimuth_254, R.drawable.azimuth_255, R.drawable.azimuth_256, R.drawable.azimuth_257, R.drawable.azimuth_258, R.drawable.azimuth_259, R.drawable.azimuth_260, R.drawable.azimuth_261, R.drawable.azimuth_262, R.drawable.azimuth_263, R.drawable.azimuth_264, R.drawable.azimuth_265, R.drawable.azimuth_266, R.drawable.azimuth_267, R.drawable.azimuth_268, R.drawable.azimuth_269, R.drawable.azimuth_270, R.drawable.azimuth_271, R.drawable.azimuth_272, R.drawable.azimuth_273, R.drawable.azimuth_274, R.drawable.azimuth_275, R.drawable.azimuth_276, R.drawable.azimuth_277, R.drawable.azimuth_278, R.drawable.azimuth_279, R.drawable.azimuth_280, R.drawable.azimuth_281, R.drawable.azimuth_282, R.drawable.azimuth_283, R.drawable.azimuth_284, R.drawable.azimuth_285, R.drawable.azimuth_286, R.drawable.azimuth_287, R.drawable.azimuth_288, R.drawable.azimuth_289, R.drawable.azimuth_290, R.drawable.azimuth_291, R.drawable.azimuth_292, R.drawable.azimuth_293, R.drawable.azimuth_294, R.drawable.azimuth_295, R.drawable.azimuth_296, R.drawable.azimuth_297, R.drawable.azimuth_298, R.drawable.azimuth_299, R.drawable.azimuth_300, R.drawable.azimuth_301, R.drawable.azimuth_302, R.drawable.azimuth_303, R.drawable.azimuth_304, R.drawable.azimuth_305, R.drawable.azimuth_306, R.drawable.azimuth_307, R.drawable.azimuth_308, R.drawable.azimuth_309, R.drawable.azimuth_310, R.drawable.azimuth_311, R.drawable.azimuth_312, R.drawable.azimuth_313, R.drawable.azimuth_314, R.drawable.azimuth_315, R.drawable.azimuth_316, R.drawable.azimuth_317, R.drawable.azimuth_318, R.drawable.azimuth_319, R.drawable.azimuth_320, R.drawable.azimuth_321, R.drawable.azimuth_322, R.drawable.azimuth_323, R.drawable.azimuth_324, R.drawable.azimuth_325, R.drawable.azimuth_326, R.drawable.azimuth_327, R.drawable.azimuth_328, R.drawable.azimuth_329, R.drawable.azimuth_330, R.drawable.azimuth_331, R.drawable.azimuth_332, R.drawable.azimuth_333, R.drawable.azimuth_334, R.drawable.azimuth_335, R.drawable.azimuth_336, R.drawable.azimuth_337, R.drawable.azimuth_338, R.drawable.azimuth_339, R.drawable.azimuth_340, R.drawable.azimuth_341, R.drawable.azimuth_342, R.drawable.azimuth_343, R.drawable.azimuth_344, R.drawable.azimuth_345, R.drawable.azimuth_346, R.drawable.azimuth_347, R.drawable.azimuth_348, R.drawable.azimuth_349, R.drawable.azimuth_350, R.drawable.azimuth_351, R.drawable.azimuth_352, R.drawable.azimuth_353, R.drawable.azimuth_354, R.drawable.azimuth_355, R.drawable.azimuth_356, R.drawable.azimuth_357, R.drawable.azimuth_358, R.drawable.azimuth_359, R.drawable.azimuth_360};
	/**
	 * Map from cell id to the colour string stored with each SSV cell. plotAzimuthCellTower
	 * rebuilds it on every plot, and plotMarkerForCID reads it.
	 */
	private Map<Integer, String> azimuthIconColor;

	/**
	 * Draws every row of Ssv_Cell_Details as a sector icon and records each cell's colour.
	 * Example: a row with Angle 90 uses azimuthIconArray[89], while an Angle of 0 or above 360
	 * would index outside the array and throw on this worker thread.
	 */
	private void plotAzimuthCellTower() {
		azimuthIconColor = new HashMap<>();
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("Ssv_Cell_Details", null, null, null, null, null, null);
		if(cursor.getCount()>0){
			while (cursor.moveToNext()){
				LatLng latlng = new LatLng(cursor.getDouble(cursor.getColumnIndex("Latitude")),cursor.getDouble(cursor.getColumnIndex("Longitude")));
				BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(azimuthIconArray[cursor.getInt(cursor.getColumnIndex("Angle"))-1]);
				azimuthIconColor.put(cursor.getInt(cursor.getColumnIndex("Cell_Id")), cursor.getString(cursor.getColumnIndex("Color")));
				addAzimuthIconToMap(MMap, descriptor, latlng);
			}
		}
		cursor.close();
		db.close();
	}

	/**
	 * Places one coloured dot marker per RSSI sample, skipping filler rows and the placeholder
	 * strings unknown, NS and ?. Values carry a dBm suffix that is stripped before parsing, so
	 * -95dBm becomes -95 and falls in the yellow band of polyLineColorRSSI.
	 */
	private void plotMarkerForRSSI() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		// The whole column list is one string, which SQLite accepts as a comma-separated list, so
		// index 0 is GENERATION and index 1 is RSSI. The getColumnIndex lookups for LATITUDE and
		// LONGITUDE match regardless of case.
		Cursor cursor = db.query("campaign_events_row", new String[]{"GENERATION,RSSI,Longitude,Latitude"}, "testtype != ?", new String[]{"filler"}, null, null, null, null);
		while (cursor.moveToNext()) {
			if (!cursor.getString(1).equals("unknown") && !cursor.getString(1).equals("NS") && !cursor.getString(1).equals("?")) {
				// Marker image chain: the colour int is written as hex, trimmed or padded to six
				// digits by StringTOColor, drawn as a rounded shape and turned into a bitmap
				// descriptor. For example, 0xFFFF0000 becomes ffff0000, then ff0000.
				BitmapDescriptor imageRSSI = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(Integer.toHexString(polyLineColorRSSI(Integer.parseInt(cursor.getString(1).replace("dBm", "")))))));
				setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), imageRSSI, i);
				// i counts only the plotted points and is passed to setNewMarker, which moves the
				// camera on every tenth one.
				++i;
			}
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Hides the loading overlay from a worker thread by posting to the main looper.
	 */
	private void closeProgressBar() {
		new Handler(getMainLooper()).post(() -> mProgressBar.setVisibility(View.GONE));
	}

	/**
	 * Same flow as the RSSI plot, but limited to LTE and 5G rows and coloured by
	 * polyLineColorRSRQ. RSRQ values are plain integers, so -9 parses directly and is yellow.
	 */
	private void plotMarkerForRSRQ() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("campaign_events_row", new String[]{"GENERATION,lteRSRQ,Longitude,Latitude"}, "GENERATION =? OR GENERATION =?", new String[]{"LTE","5G"}, null, null, null, null);
		while (cursor.moveToNext()) {
			if (!cursor.getString(1).equals("unknown") && !cursor.getString(1).equals("NS") && !cursor.getString(1).equals("?")) {
				BitmapDescriptor imageRSRQ = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(Integer.toHexString(polyLineColorRSRQ(Integer.parseInt(cursor.getString(1)))))));
				setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), imageRSRQ, i);
				++i;
			}
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Uses LTE and 5G rows only, coloured by polyLineColorRSRP: for example, -95 is yellow, -105
	 * red and -120 silver grey.
	 */
	private void plotMarkerForRSRP() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("campaign_events_row", new String[]{"GENERATION,lteRSRP,Longitude,Latitude"}, "GENERATION =? OR GENERATION =?", new String[]{"LTE", "5G"}, null, null, null, null);
		while (cursor.moveToNext()) {
			if (!cursor.getString(1).equals("unknown") && !cursor.getString(1).equals("NS") && !cursor.getString(1).equals("?")) {
				BitmapDescriptor imageRSRP = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(Integer.toHexString(polyLineColorRSRP(Integer.parseInt(cursor.getString(1)))))));
				setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), imageRSRP, i);
				++i;
			}
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Colours each LTE or 5G sample by its PCI rather than by a quality band: the PCI times 10000,
	 * written in hex, becomes the colour. Example: PCI 5 gives 50000, hex c350, which
	 * StringTOColor pads on the right to c35000.
	 */
	private void plotMarkerForPCI() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("campaign_events_row", new String[]{"GENERATION,ltePCI,Longitude,Latitude"}, "GENERATION =? OR GENERATION =?", new String[]{"LTE","5G"}, null, null, null, null);
		while (cursor.moveToNext()) {
			if (!cursor.getString(1).equals("unknown") && !cursor.getString(1).equals("NS") && !cursor.getString(1).equals("?")) {
				BitmapDescriptor imagePCI = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(Integer.toHexString(cursor.getInt(1) * 10000))));
				setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), imagePCI, i);
				++i;
			}
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Colours every non-filler sample by its cell id, so samples from the same cell share a
	 * colour. When the id appears in azimuthIconColor, the SSV cell's stored colour is used
	 * instead, matching the sector icon.
	 */
	private void plotMarkerForCID() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("campaign_events_row", new String[]{"GENERATION,CID,Longitude,Latitude"}, "testtype != ?", new String[]{"filler"}, null, null, null, null);
		while (cursor.moveToNext()) {
			String cIdString = "";
			String generation = cursor.getString(0);
			// Non-LTE ids are read as text and reversed, keeping at most eight characters from the
			// end. Example: 12345 becomes 54321, hex d431, padded to d43100, and a lone dash
			// becomes 000000. An id longer than eight characters keeps only its last eight
			// characters, reversed.
			if (!generation.equals("LTE")) {
				String CidValue = cursor.getString(1);
				StringBuilder stringBuilder = new StringBuilder();
				for (int cidindex = 0; cidindex < CidValue.length(); cidindex++) {
					stringBuilder.append(CidValue.charAt(CidValue.length() - 1 - cidindex));
					if (cidindex == 7) break;
				}
				cIdString = (stringBuilder.toString().equals("-")) ? "000000" : Integer.toHexString(Integer.parseInt(stringBuilder.toString()));
			} else {
				// LTE ids use only the value modulo 256, scaled by 10000: id 300 gives 44, then
				// 440000, hex 6b6c0, padded to 6b6c00.
				cIdString = Integer.toHexString((cursor.getInt(1) % 256) * 10000);
			}
			// The lookup uses the raw integer id for every generation, so it matches the Cell_Id
			// keys stored by plotAzimuthCellTower.
			if(azimuthIconColor.get(cursor.getInt(1)) !=null){
				cIdString = azimuthIconColor.get(cursor.getInt(1));
			}
				addIconToMap(cIdString, cursor, i);
				i++;
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Colours each non-filler sample by its GENERATION value through getNetworkTypeColor, skipping
	 * the placeholder strings.
	 */
	private void plotMarkerForNetworkType() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("campaign_events_row", new String[]{"GENERATION,RSSI,Longitude,Latitude"}, "testtype != ?", new String[]{"filler"}, null, null, null, null);
		while (cursor.moveToNext()) {
			String generation = cursor.getString(0);
			if (!generation.equals("unknown") && !generation.equals("NS") && !generation.equals("?")) {
				BitmapDescriptor imageNetworkType = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(Integer.toHexString(getNetworkTypeColor(cursor.getString(0))))));
				setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), imageNetworkType, i);
				++i;
			}
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Uses the 5G SS-RSRP column from non-filler rows whose DATA is 5G, with the same bands as LTE
	 * RSRP.
	 */
	private void plotMarkerForSsRsrp() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("campaign_events_row", new String[]{"nrSsRsrp,Longitude,Latitude"}, "testtype != ? and DATA = ?", new String[]{"filler","5G"}, null, null, null, null);
		while (cursor.moveToNext()) {
			String generation = cursor.getString(0);
			if (!generation.equals("unknown") && !generation.equals("NS") && !generation.equals("?")) {
				BitmapDescriptor imageNetworkType = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(Integer.toHexString(polyLineColorRSRP(Integer.parseInt(cursor.getString(0)))))));
				setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), imageNetworkType, i);
				++i;
			}
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Uses the 5G SS-RSRQ column from non-filler rows whose DATA is 5G, with the RSRQ bands.
	 */
	private void plotMarkerForSsRsrq() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("campaign_events_row", new String[]{"nrSsRsrq,Longitude,Latitude"}, "testtype != ? and DATA = ?", new String[]{"filler","5G"}, null, null, null, null);
		while (cursor.moveToNext()) {
			String generation = cursor.getString(0);
			if (!generation.equals("unknown") && !generation.equals("NS") && !generation.equals("?")) {
				BitmapDescriptor imageNetworkType = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(Integer.toHexString(polyLineColorRSRQ(Integer.parseInt(cursor.getString(0)))))));
				setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), imageNetworkType, i);
				++i;
			}
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Colours samples by the DATA column through the same table as network type, so WIFI gets its
	 * own colour while unlisted values fall to silver grey.
	 */
	private void plotMarkerForDataType() {
		int i = 0;
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("campaign_events_row", new String[]{"DATA,Longitude,Latitude"}, "testtype != ?", new String[]{"filler"}, null, null, null, null);
		while (cursor.moveToNext()) {
			String generation = cursor.getString(0);
			if (!generation.equals("unknown") && !generation.equals("NS") && !generation.equals("?")) {
				BitmapDescriptor imageNetworkType = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(Integer.toHexString(getNetworkTypeColor(cursor.getString(0))))));
				setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), imageNetworkType, i);
				++i;
			}
		}
		cursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Wraps the marker-image chain for a colour string that is already hex, which is what
	 * plotMarkerForCID produces.
	 */
	private void addIconToMap(String color, Cursor cursor, int i) {
		BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(color)));
		setNewMarker(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE")), image, i);
	}

	/**
	 * Sets up the map tab for indoor campaigns. The test spinner chooses which data to draw, the
	 * zoom spinner chooses Map or Indoor mode with its scale, and the floating button toggles
	 * between normal and satellite maps. Every control updates the legend and redraws through
	 * addImageToMap unless a load is already running.
	 */
	private void indoorMapView() {
		String[] testtype = {"Network", "RSRP", "RSRQ", "RSSI/RSCP", "Ping", "Download", "Upload", "Http Download", "Stream", "Call", "Sms Sent","Sms Received","Http Upload","Wifi Rssi","ssRsrp","ssRsrq","Web test","Iperf TCP DL","Iperf TCP UL","Iperf UDP DL","Iperf UDP UL"};
		String[] mapviewtype = {"Default", "Zoom 1", "Zoom 2", "Zoom 3"};
		((RelativeLayout) indoorView.findViewById(R.id.network_details)).setVisibility(View.VISIBLE);
		RelativeLayout linearLayout = (RelativeLayout) indoorView.findViewById(R.id.linear);
		Spinner spinnerTest = indoorView.findViewById(R.id.testType);
		linearLayout.setVisibility(View.VISIBLE);
		FloatingActionButton floatingActionButton = (FloatingActionButton) indoorView.findViewById(R.id.float_map_type);
		ArrayAdapter<String>
				itemsAdapterSheet = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, testtype);
		itemsAdapterSheet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTest.setAdapter(itemsAdapterSheet);

		Spinner spinnerMapView = indoorView.findViewById(R.id.mapView);
		ArrayAdapter<String>
				arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, mapviewtype);
		spinnerMapView.setAdapter(arrayAdapter);

		spinnerTest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position-to-key mapping. The keys must match the cases in markPointOnMap and
				// networkRangeDetails, and the order must follow the testtype array above.
				if (pos == 0) {
					testType = "NetworkType";
				} else if (pos == 1) {
					testType = "RSRP";
				} else if (pos == 2) {
					testType = "RSRQ";
				} else if (pos == 3) {
					testType = "RSSI";
				} else if (pos == 4) {
					testType = "PingTest";
				} else if (pos == 5) {
					testType = "DownloadTest";
				} else if (pos == 6) {
					testType = "UploadTest";
				} else if (pos == 7) {
					testType = "HttpDownloadTest";
				} else if (pos == 8) {
					testType = "StreamTest";
				} else if (pos == 9) {
					testType = "CallTest";
				} else if (pos == 10) {
					testType = "Sms";
				} else if (pos == 11) {
					testType = "Received";
				}
				else if (pos == 12) {
					testType = "HttpUploadTest";
				}
				else if (pos == 13) {
					testType = "Wifi";
				}
				else if (pos == 14) {
					testType = "ssRSRP";
				}
				else if (pos == 15) {
					testType = "ssRSRQ";
				}
				else if (pos == 16) {
					testType = "WebTest";
				}
				else if (pos == 17) {
					testType = "IperfTCPDownloadTest";
				}
				else if (pos == 18) {
					testType = "IperfTCPUploadTest";
				}
				else if (pos == 19) {
					testType = "IperfUDPDownloadTest";
				}
				else if (pos == 20) {
					testType = "IperfUDPUploadTest";
				}
				else if (pos == 21) {
					testType = "Snapshots";
				}
				// The legend is updated on every selection, but the redraw is skipped while
				// IsLoadingDataPoint is set, so a fast second selection changes only the legend
				// until the next event.
				networkRangeDetails(indoorView, testType);
				if (!IsLoadingDataPoint) {
					IsLoadingDataPoint = true;
					addImageToMap(MMap, testType);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The toggle matters only in Map mode, because Indoor mode sets the map type to none in
		// addImageToMap.
		floatingActionButton.setOnClickListener(view -> {
			if (MMapType == GoogleMap.MAP_TYPE_SATELLITE) {
				MMapType = GoogleMap.MAP_TYPE_NORMAL;
			} else if (MMapType == GoogleMap.MAP_TYPE_NORMAL) {
				MMapType = GoogleMap.MAP_TYPE_SATELLITE;
			}
			networkRangeDetails(indoorView, testType);
			if (!IsLoadingDataPoint) {
				IsLoadingDataPoint = true;
				addImageToMap(MMap, testType);
			}
		});

		// Position 0 is Map mode; positions 1 to 3 are Indoor mode with scale 10, 20 or 30,
		// applied to both the overlay size and the point offsets.
		spinnerMapView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mapViewSelected = mapviewtype[pos];
				if (pos == 0) {
					mapViewSelected = "Map";
				} else if (pos == 1) {
					mapViewSelected = "Indoor";
					mapZoomLevel = 10;
				} else if (pos == 2) {
					mapViewSelected = "Indoor";
					mapZoomLevel = 20;
				} else if (pos == 3) {
					mapViewSelected = "Indoor";
					mapZoomLevel = 30;
				}
				networkRangeDetails(indoorView, testType);
				if (!IsLoadingDataPoint) {
					IsLoadingDataPoint = true;
					addImageToMap(MMap, testType);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Appends a timestamped entry to RantcellLogs.txt in the external cache directory, and does
	 * nothing when that directory is not writable. Hours use the 12-hour field, with 0 shown as
	 * 12, and fields are not zero-padded: 00:05:09 is written as 12:5:9 :AM.
	 */
	public void writeToFile(String data) {
		try {
			File textfile = getApplicationContext().getExternalCacheDir();
			if (textfile != null && textfile.canWrite()) {
				File logfile = new File(textfile, "RantcellLogs.txt");
				FileWriter logWriter = new FileWriter(logfile, true);
				out = new BufferedWriter(logWriter);
				Calendar c = Calendar.getInstance();
				int Currentdate = c.get(java.util.Calendar.DATE);
				int Currentmonth = c.get(Calendar.MONTH) + 1;
				int CurrentYear = c.get(Calendar.YEAR);
				int Currenthours12 = c.get(Calendar.HOUR);
				if (Currenthours12 == 0) {
					Currenthours12 = 12;
				}
				int Currentmin = c.get(Calendar.MINUTE);
				int CurrentSEC = c.get(Calendar.SECOND);
				int AM_PM = c.get(Calendar.AM_PM);
				String AM_PM_UPDATE = "AM";
				if (AM_PM == 0) {
					AM_PM_UPDATE = "AM";
				} else {
					AM_PM_UPDATE = "PM";
				}
				try {
					out.write(("Logged at" + Currentdate + "/" + Currentmonth + "/" + CurrentYear + "-" + " Time :" + Currenthours12 + ":" + Currentmin + ":" + CurrentSEC + " :" + AM_PM_UPDATE + "\n" + data + "\n"));
				} finally {
					out.close();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true as soon as any network that ConnectivityManager reports is connected, whatever
	 * its type.
	 */
	private boolean isNetworkAvailable() {
		boolean cellalivability = false, wifiAliveviliability = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equals(ni.getTypeName()))
				if (ni.isConnected())
					cellalivability = true;
			if (ni.getTypeName().equalsIgnoreCase(ni.getTypeName()))
				if (ni.isConnected())
					wifiAliveviliability = true;
		}
		if (cellalivability || wifiAliveviliability)
			return true;
		return false;
	}

	/**
	 * Shown when the licence server answers Expired; OK just dismisses it.
	 */
	public void InvalidLicenseAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Licence Expired");
		alertDialog.setMessage("Please contact rantcell support! ");
		alertDialog.setPositiveButton("ok", (dialog, which) -> {
			dialog.cancel();
		});
		alertDialog.show();
	}

	/**
	 * Shown when the export allowance is used up, or when the licence answer is neither a usable
	 * NotExpired nor Expired.
	 */
	public void ExportErrorAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ResultsActivity.this);
		alertDialog.setTitle("Export Limit Exceeded!");
		alertDialog.setMessage("Please contact rantcell support!");
		alertDialog.setPositiveButton("ok", (dialog, which) -> dialog.cancel());
		alertDialog.show();
	}

	/**
	 * Confirms that an export spends one unit of the allowance. OK starts the licence request, and
	 * onPostExecute performs the export.
	 */
	public void ExportAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ResultsActivity.this);
		alertDialog.setTitle("Export Limit Alert");
		alertDialog.setMessage("One export count will be consumed. Do you want continue export?");
		alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendPostReqAsyncTask = new SendPostReqAsyncTask(ResultsActivity.this);
				sendPostReqAsyncTask.execute();
				dialog.cancel();
			}
		});
		alertDialog.show();

	}

	/**
	 * Decodes the image whose path is in column 8 of the first IndoorMap row and copies it into a
	 * mutable ARGB bitmap so its pixels can be changed. Every pure opaque-black pixel is made
	 * transparent, so only the plan's lines cover the map. The loop touches every pixel, which is
	 * why mMapLoadWithDelay runs it on a worker thread.
	 */
	private BitmapDescriptor FloorPlan() {
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("IndoorMap", null, null, null, null, null, null);
		cursor.moveToNext();
		Bitmap image = BitmapFactory.decodeFile(cursor.getString(8)).copy(Bitmap.Config.ARGB_8888, true);
		int color = Color.parseColor("#000000");
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getPixel(x, y) == color) {
					image.setPixel(x, y, Color.TRANSPARENT);
				}
			}
		}
		cursor.close();
		db.close();
		return BitmapDescriptorFactory.fromBitmap(image);
	}

	/**
	 * Clears the map, lays the floor plan as a ground overlay at the first IndoorMap row, and
	 * plots the chosen data one second later on a Timer thread. Columns 2 and 3 give the anchor,
	 * columns 5 and 4 the overlay width and height in metres, and column 6 the bearing. In Indoor
	 * mode the width and height are multiplied by mapZoomLevel, so a 40 m by 30 m plan at scale 10
	 * covers 400 m by 300 m.
	 */
	public void addImageToMap(GoogleMap googleMap, String testtype) {
		mProgressBar.setVisibility(View.VISIBLE);
		googleMap.clear();

		googleMap.setIndoorEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);

		SQLiteDatabase db;

		db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		Cursor cursor = db.query("IndoorMap", null, null, null, null, null, null);
		cursor.moveToNext();
		// Uses the bitmap cached by mMapLoadWithDelay when present; only otherwise does it repeat
		// the pixel pass on the calling thread.
		BitmapDescriptor descri = loadedFloorPlan != null ? loadedFloorPlan : FloorPlan();
		LatLng latLng = new LatLng(cursor.getDouble(2), cursor.getDouble(3));
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultMapzoom));
		float radius;
		if (mapViewSelected.equals("Indoor")) {
			googleMap.addGroundOverlay(new GroundOverlayOptions()
					.image(descri).position(latLng, cursor.getFloat(5) * mapZoomLevel, cursor.getFloat(4) * mapZoomLevel).bearing(cursor.getFloat(6)));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			// Indoor mode hides the base map and uses a radius 20 times markerSize, so the points
			// stay visible on the stretched plan.
			radius = markerSize * 20;
		} else {
			googleMap.addGroundOverlay(new GroundOverlayOptions()
					.image(descri).position(latLng, cursor.getFloat(5), cursor.getFloat(4)).bearing(cursor.getFloat(6)));
			googleMap.setMapType(MMapType);
			radius = markerSize;
		}
		cursor.close();
		db.close();
		float finalRadius = radius;
		// Point plotting runs off the main thread because it reads the database row by row;
		// createPoints posts each circle back to the main looper.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				markPointOnMap(googleMap, finalRadius, testtype, latLng);
			}
		}, 1000);

	}

	/**
	 * Reads the data for one test type and draws a coloured circle per sample through
	 * createPoints, projected around groundLoc in Indoor mode. Each call opens exactly one of the
	 * cursors below, so the else-if chain handles only that one. At the end the loading flag is
	 * cleared so the controls can redraw again.
	 */
	private void markPointOnMap(GoogleMap googleMap, float markerSize, String testtypes, LatLng groundLoc) {
		SQLiteDatabase db = getApplication().openOrCreateDatabase(getIntent().getStringExtra(EXTRA_DBNAME), Context.MODE_PRIVATE, null);
		String selectQuery = "SELECT Longitude,Latitude,lteRSRP,lteRSRQ,RSSI from campaign_events_row where testtype != \"filler\"";
		// flag is a column index in selectQuery: 2 for lteRSRP, 3 for lteRSRQ, 4 for RSSI. Other
		// test types leave it at 2 but do not use the shared query.
		int flag = 2;
		switch (testtypes) {
			case "RSRP":
				flag = 2;
				break;
			case "RSRQ":
				flag = 3;
				break;
			case "RSSI":
				flag = 4;
		}
		Cursor cursor = null;
		Cursor wifiRssiCursor = null;
		Cursor ssRsrpCursor = null;
		Cursor ssRsrqCursor = null;
		Cursor networkTypeCursor = null;
		Cursor callTestCursor = null;
		Cursor smsTestCursor = null;
		Cursor receivedCursor = null;
		Cursor downloadTestCursor = null;
		Cursor uploadTestCursor = null;
		Cursor pingCursor = null;
		Cursor streamCursor = null;
		Cursor httpuploadCursor = null;
		Cursor httpdownloadTestCursor = null;
		Cursor webtestCursor = null;
		Cursor iperfDownloadCursor = null;
		Cursor iperfUploadCursor = null;
		Cursor iperfudpDownloadCursor = null;
		Cursor iperfudpUploadCursor = null;
		switch (testtypes) {
			case "RSRP":
			case "RSRQ":
			case "RSSI":
				cursor = db.rawQuery(selectQuery, null);
				break;
			case "NetworkType":
				networkTypeCursor = db.query("campaign_events_row", new String[]{"Latitude", "Longitude", "GENERATION"}, "Latitude != ? and testtype != ?", new String[]{"unknown", "filler"}, null, null, null);
				break;
			case "CallTest":
				callTestCursor = db.query("call_test", new String[]{"iteration", "start_time", "end_time", "setup_time", "status"}, null, null, null, null, null);
				break;
			case "Sms":
				smsTestCursor = db.query("sms_test", new String[]{"sms_sent_time", "sms_sent_status"}, null, null, null, null, null);
				break;
			case "Received":
				receivedCursor = db.query("sms_test", new String[]{"end_time", "status"}, null, null, null, null, null);
				break;
			case "DownloadTest":
				downloadTestCursor = db.rawQuery("select * from campaign_events where testtype = \"DownloadTest\" and coordinate != \"unknown/unknown\"", null);
				break;
			case "UploadTest":
				uploadTestCursor = db.rawQuery("select * from campaign_events where testtype = \"UploadTest\" and coordinate != \"unknown/unknown\"", null);
				break;
			case "PingTest":
				pingCursor = db.rawQuery("SELECT C.Latitude,C.Longitude,P.rtt_avg FROM campaign_events_row C  Join  ping_test P on p.iteration = c.iteration where testtype = \"PingTest\"", null);
				break;
			case "StreamTest":
				streamCursor = db.query("stream_campaign_events", new String[]{"coordinate", "iteration"}, "coordinate != ?", new String[]{"unknown/unknown"}, null, null, null);
				break;
			case "HttpUploadTest":
				httpuploadCursor = db.rawQuery("select * from campaign_events where testtype = \"HttpUploadTest\" and coordinate != \"unknown/unknown\"", null);
				break;
			case "HttpDownloadTest":
				httpdownloadTestCursor = db.rawQuery("select * from campaign_events where testtype = \"HttpDownloadTest\" and coordinate != \"unknown/unknown\"", null);
				break;
			case "Wifi":
				wifiRssiCursor = db.query("campaign_events_row", new String[]{"Latitude", "Longitude", "Wifi_Rssi"}, "Wifi_Rssi != ? and testtype != ? ", new String[]{"NS", "filler"}, null, null, null);
				break;
			case "ssRSRP":
                ssRsrpCursor = db.query("campaign_events_row", new String[]{"Latitude", "Longitude", "nrSsRsrp"}, "DATA = ?", new String[]{"5G"}, null, null, null);
				break;
			case "ssRSRQ":
				ssRsrqCursor = db.query("campaign_events_row", new String[]{"Latitude", "Longitude", "nrSsRsrq"}, "DATA = ?", new String[]{"5G"}, null, null, null);
				break;
			case "WebTest":
				webtestCursor = db.rawQuery("SELECT C.coordinate,C.param FROM campaign_events C  where testtype = \"WebTest\" and coordinate != 'unknown'", null);
				break;
			case "IperfTCPDownloadTest":
				// TCP and UDP iperf results share the same testtype rows, so the first config row
				// with a positive iperf duration decides which kind ran. The TCP entries draw only
				// when Is_UDP_Test is 0, the UDP entries only when it is 1; otherwise nothing is
				// drawn.
				Cursor udpTest = db.rawQuery("SELECT C.Is_UDP_Test FROM config C where Iperf_Duration > 0 ", null);
				if (udpTest.moveToFirst()) {
					if(udpTest.getInt(0) == 0 ){
						iperfDownloadCursor = db.rawQuery("SELECT * FROM campaign_events C  where testtype = \"IperfDownloadTest\" and coordinate != 'unknown'", null);
					}
				}
				break;
			case "IperfUDPDownloadTest":
				Cursor udpTest1 = db.rawQuery("SELECT C.Is_UDP_Test FROM config C where Iperf_Duration > 0 ", null);
				if (udpTest1.moveToFirst()) {
					if(udpTest1.getInt(0) == 1 ){
						iperfudpDownloadCursor = db.rawQuery("SELECT * FROM campaign_events C  where testtype = \"IperfDownloadTest\" and coordinate != 'unknown'", null);
					}
				}
				break;
			case "IperfTCPUploadTest":
				Cursor udpTest2 = db.rawQuery("SELECT C.Is_UDP_Test FROM config C where Iperf_Duration > 0 ", null);
				if (udpTest2.moveToFirst()) {
					if(udpTest2.getInt(0) == 0 ){
						iperfUploadCursor = db.rawQuery("SELECT * FROM campaign_events C  where testtype = \"IperfUploadTest\" and coordinate != 'unknown'", null);
					}
				}
				break;
			case "IperfUDPUploadTest":
				Cursor udpTest3 = db.rawQuery("SELECT C.Is_UDP_Test FROM config C where Iperf_Duration > 0 ", null);
				if (udpTest3.moveToFirst()) {
					if(udpTest3.getInt(0) == 1 ){
						iperfudpUploadCursor = db.rawQuery("SELECT * FROM campaign_events C  where testtype = \"IperfUploadTest\" and coordinate != 'unknown'", null);
					}
				}
				break;
			case "Snapshots":
				// Snapshots are drawn by indoorSnapshots, which also closes the database and hides
				// the progress bar. No cursor is set here, so the loops below are skipped.
				indoorSnapshots(db, groundLoc, googleMap, markerSize);
				break;
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Placeholder strings are skipped before parsing. RSSI values keep a dBm suffix
				// that must be removed first, while RSRP and RSRQ values are plain integers.
				if (!cursor.getString(flag).equals("unknown") && !cursor.getString(flag).equals("NS") && !cursor.getString(flag).equals("?")) {
					int polyLineColor = 0;
					switch (flag) {
						case 2:
							polyLineColor = polyLineColorRSRP(Integer.parseInt(cursor.getString(flag)));
							break;
						case 3:
							polyLineColor = polyLineColorRSRQ(Integer.parseInt(cursor.getString(flag)));
							break;
						case 4:
							polyLineColor = polyLineColorRSSI(Integer.parseInt(cursor.getString(flag).replace("dBm", "")));
							break;
					}
					// Coordinates are passed as column 1 (Latitude) and then column 0 (Longitude),
					// following the column order of selectQuery.
					createPoints(groundLoc, cursor.getDouble(1), cursor.getDouble(0), googleMap, polyLineColor, markerSize);
				}
			}
			cursor.close();
		} else if (networkTypeCursor != null) {
			while (networkTypeCursor.moveToNext()) {
				int polyLineColor = getNetworkTypeColor(networkTypeCursor.getString(2));
				createPoints(groundLoc, networkTypeCursor.getDouble(0), networkTypeCursor.getDouble(1), googleMap, polyLineColor, markerSize);
			}
			networkTypeCursor.close();
		} else if (callTestCursor != null) {
			// For each call, the samples of that iteration are split by time: from the start to
			// start plus setup time, from then to the end time, and outside the call. Example:
			// start 1000, setup 300 and end 5000 give alertTone 1300. A sample at 1200 takes the
			// first colour, one at 2000 the failure or connected colour, and one at 6000 the
			// status colour, but only the first such outside sample is drawn.
			while (callTestCursor.moveToNext()) {
				long alertTone = callTestCursor.getLong(1) + callTestCursor.getLong(3);
				Cursor callRowCursor = db.rawQuery("SELECT timestamp,iteration,Latitude,Longitude from campaign_events_row where coordinate != \"unknown/unknown\" AND testtype = \"CallTest\"  AND iteration = \"" + callTestCursor.getInt(0) + "\"", null);
				boolean isAlerted = true;
				while (callRowCursor.moveToNext()) {
					int polyLineColor;
					if (callTestCursor.getLong(1) <= callRowCursor.getLong(0) && callRowCursor.getLong(0) <= alertTone) {
						polyLineColor = -16711936;
						createPoints(groundLoc, callRowCursor.getDouble(2), callRowCursor.getDouble(3), googleMap, polyLineColor, markerSize);
					} else if (alertTone < callRowCursor.getLong(0) && callRowCursor.getLong(0) <= callTestCursor.getLong(2)) {
						if (callTestCursor.getString(4).contains("CALL_SETUP_FAILURE")) {
							polyLineColor = -65536;
							createPoints(groundLoc, callRowCursor.getDouble(2), callRowCursor.getDouble(3), googleMap, polyLineColor, markerSize);
						} else {
							polyLineColor = -256;
							createPoints(groundLoc, callRowCursor.getDouble(2), callRowCursor.getDouble(3), googleMap, polyLineColor, markerSize);
						}
					} else if (isAlerted) {
						polyLineColor = callTestCursor.getString(4).contains("OK") ? -16711936 : -65536;
						createPoints(groundLoc, callRowCursor.getDouble(2), callRowCursor.getDouble(3), googleMap, polyLineColor, markerSize);
						isAlerted = false;
					}
				}
				callRowCursor.close();
			}
			callTestCursor.close();
		} else if (smsTestCursor != null) {
			while (smsTestCursor.moveToNext()) {
				// Each sent SMS is placed at the first sample recorded after its sent time.
				Cursor callRowCursor = db.rawQuery("SELECT timestamp, Latitude, Longitude from campaign_events_row where timestamp > "
						+ smsTestCursor.getLong(0) + " LIMIT 1", null);
				while (callRowCursor.moveToNext()) {
					int polyLineColor = smsTestCursor.getString(1).equals("Success") ? -16711936 : -65536;
					createPoints(groundLoc, callRowCursor.getDouble(1), callRowCursor.getDouble(2), googleMap, polyLineColor, markerSize);
				}
				callRowCursor.close();
			}
			smsTestCursor.close();
		} else if (receivedCursor != null) {
			while (receivedCursor.moveToNext()) {
				// Each received SMS is placed at the last sample recorded before its end time.
				Cursor callRowCursor = db.rawQuery("SELECT timestamp, Latitude, Longitude,flag from campaign_events_row where timestamp < "
						+ receivedCursor.getLong(0) + " ORDER by timestamp DESC limit 1", null);
				while (callRowCursor.moveToNext()) {
					int polyLineColor = receivedCursor.getString(1).equals("OK") ? -16711936 : -65536;
					createPoints(groundLoc, callRowCursor.getDouble(1), callRowCursor.getDouble(2), googleMap, polyLineColor, markerSize);
				}
				callRowCursor.close();
			}
			receivedCursor.close();
		} else if (downloadTestCursor != null) {
			// the iteration counter only advances on rows that do not match it
			for (int length = 0; downloadTestCursor.moveToNext(); ) {
				if (downloadTestCursor.getInt(downloadTestCursor.getColumnIndex("iteration")) == length) {
					int polyLineColor = getDownTestColor(downloadTestCursor.getInt(3) * 8);
					String[] i = downloadTestCursor.getString(1).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, polyLineColor, markerSize);
				} else {
					length++;
				}
			}
			downloadTestCursor.close();
		} else if (uploadTestCursor != null) {
			// Same iteration walk as the download loop, with column 3 times 8 coloured by
			// getUploadTestColor.
			for (int length = 0; uploadTestCursor.moveToNext(); ) {
				if (uploadTestCursor.getInt(uploadTestCursor.getColumnIndex("iteration")) == length) {
					int polyLineColor = getUploadTestColor(uploadTestCursor.getInt(3) * 8);
					String[] i = uploadTestCursor.getString(1).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, polyLineColor, markerSize);
				} else {
					length++;
				}
			}
			uploadTestCursor.close();
		} else if (pingCursor != null) {
			// Each ping sample is coloured by the average round-trip time joined in from ping_test
			// for the same iteration.
			while (pingCursor.moveToNext()) {
				int pingTestColor = getPingTestColor(pingCursor.getInt(2));
				createPoints(groundLoc, pingCursor.getDouble(0), pingCursor.getDouble(1), googleMap, pingTestColor, markerSize);
			}
			pingCursor.close();
		} else if (streamCursor != null) {
			// Stream results carry no quality value, so every drawn point uses one fixed colour;
			// the coordinate is in column 0.
			for (int length = 0; streamCursor.moveToNext(); ) {
				if (streamCursor.getInt(streamCursor.getColumnIndex("iteration")) == length) {
					String[] i = streamCursor.getString(0).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, -16711936, markerSize);
				} else {
					length++;
				}
			}
			streamCursor.close();
		} else if (httpuploadCursor != null) {
			for (int length = 0; httpuploadCursor.moveToNext(); ) {
				if (httpuploadCursor.getInt(httpuploadCursor.getColumnIndex("iteration")) == length) {
					int i1 = getUploadTestColor(httpuploadCursor.getInt(3) * 8);
					String[] i = httpuploadCursor.getString(1).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, i1, markerSize);
				} else {
					length++;
				}
			}
			httpuploadCursor.close();
		} else if (httpdownloadTestCursor != null) {
			for (int length = 0; httpdownloadTestCursor.moveToNext(); ) {
				if (httpdownloadTestCursor.getInt(httpdownloadTestCursor.getColumnIndex("iteration")) == length) {
					int i1 = getDownTestColor(httpdownloadTestCursor.getInt(3) * 8);
					String[] i = httpdownloadTestCursor.getString(1).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, i1, markerSize);
				} else {
					length++;
				}
			}
			httpdownloadTestCursor.close();
		} else if (wifiRssiCursor != null) {
			while (wifiRssiCursor.moveToNext()) {
				if (!wifiRssiCursor.getString(2).equals("unknown") && !wifiRssiCursor.getString(2).equals("NS") && !wifiRssiCursor.getString(2).equals("?")) {
					int polyLineColor = polyLineColorWifi(Integer.parseInt(wifiRssiCursor.getString(2)));
					createPoints(groundLoc, wifiRssiCursor.getDouble(0), wifiRssiCursor.getDouble(1), googleMap, polyLineColor, markerSize);
				}
			}
			wifiRssiCursor.close();
		} else if (ssRsrpCursor != null) {
			while (ssRsrpCursor.moveToNext()) {
				int index = ssRsrpCursor.getColumnIndex("nrSsRsrp");
				if (!ssRsrpCursor.getString(index).equalsIgnoreCase("unknown") && !ssRsrpCursor.getString(index).equals("NS") && !ssRsrpCursor.getString(index).equals("?")) {
					int polyLineColor = polyLineColorRSRP(Integer.parseInt(ssRsrpCursor.getString(index)));
					createPoints(groundLoc, ssRsrpCursor.getDouble(0), ssRsrpCursor.getDouble(1), googleMap, polyLineColor, markerSize);
				}
			}
			ssRsrpCursor.close();
		} else if (ssRsrqCursor != null) {
			while (ssRsrqCursor.moveToNext()) {
				int index = ssRsrqCursor.getColumnIndex("nrSsRsrq");
				if (!ssRsrqCursor.getString(index).equalsIgnoreCase("unknown") && !ssRsrqCursor.getString(index).equals("NS") && !ssRsrqCursor.getString(index).equals("?")) {
					int polyLineColor = polyLineColorRSRQ(Integer.parseInt(ssRsrqCursor.getString(index)));
					createPoints(groundLoc, ssRsrqCursor.getDouble(0), ssRsrqCursor.getDouble(1), googleMap, polyLineColor, markerSize);
				}
			}
			ssRsrqCursor.close();
		} else if (webtestCursor != null) {
			// The colour comes from the param column; coordinates containing unknown on either
			// side are skipped.
			while (webtestCursor.moveToNext()) {
				int polyLineColor = getWebTestColor(webtestCursor.getString(1));
				String[] i = webtestCursor.getString(0).split("/");
				if(i!=null && !i[0].contains("unknown") && !i[1].contains("unknown")) {
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, polyLineColor, markerSize);
				}
			}
			webtestCursor.close();
		}else if (iperfDownloadCursor != null) {
			// Column 4 holds the rate as text with its unit, which getIperfDownTestColor converts
			// before banding.
			for (int length = 0; iperfDownloadCursor.moveToNext(); ) {
				if (iperfDownloadCursor.getInt(iperfDownloadCursor.getColumnIndex("iteration")) == length) {
					int polyLineColor = getIperfDownTestColor(iperfDownloadCursor.getString(4));
					String[] i = iperfDownloadCursor.getString(1).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, polyLineColor, markerSize);
				} else {
					length++;
				}
			}
			iperfDownloadCursor.close();
		}else if (iperfUploadCursor != null) {
			for (int length = 0; iperfUploadCursor.moveToNext(); ) {
				if (iperfUploadCursor.getInt(iperfUploadCursor.getColumnIndex("iteration")) == length) {
					int polyLineColor = getIperfUploadTestColor(iperfUploadCursor.getString(4));
					String[] i = iperfUploadCursor.getString(1).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, polyLineColor, markerSize);
				} else {
					length++;
				}
			}
			iperfUploadCursor.close();
		}else if (iperfudpDownloadCursor != null) {
			for (int length = 0; iperfudpDownloadCursor.moveToNext(); ) {
				if (iperfudpDownloadCursor.getInt(iperfudpDownloadCursor.getColumnIndex("iteration")) == length) {
					int polyLineColor = getIperfDownTestColor(iperfudpDownloadCursor.getString(4));
					String[] i = iperfudpDownloadCursor.getString(1).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, polyLineColor, markerSize);
				} else {
					length++;
				}
			}
			iperfudpDownloadCursor.close();
		}else if (iperfudpUploadCursor != null) {
			for (int length = 0; iperfudpUploadCursor.moveToNext(); ) {
				if (iperfudpUploadCursor.getInt(iperfudpUploadCursor.getColumnIndex("iteration")) == length) {
					int polyLineColor = getIperfUploadTestColor(iperfudpUploadCursor.getString(4));
					String[] i = iperfudpUploadCursor.getString(1).split("/");
					createPoints(groundLoc, Double.parseDouble(i[0]), Double.parseDouble(i[1]), googleMap, polyLineColor, markerSize);
				} else {
					length++;
				}
			}
			iperfudpUploadCursor.close();
		}
		db.close();
		closeProgressBar();
		IsLoadingDataPoint = false;
	}

	/**
	 * Clears the marker-to-URI map and draws one camera marker per Snapshot row, tagged with its
	 * image URI. Indoor campaigns project the point through createPointsforSnapshot. Other
	 * campaigns add a plain marker at the stored position, and there groundLoc and googleMap may
	 * be null. Closes the database it was given and hides the progress bar.
	 */
	private void indoorSnapshots(SQLiteDatabase db, LatLng groundLoc, GoogleMap googleMap, float markerSize) {
		Cursor snapdcursor = db.rawQuery("SELECT C.snaplat,C.snaplong,C.snapimageurl FROM Snapshot C", null);
		allMarkersMap.clear();
		while (snapdcursor.moveToNext()) {
			String snap = String.valueOf(snapdcursor.getDouble(0));
			if(snap !=null) {
				// This colour value is the one createPointsforSnapshot checks for when deciding to
				// draw a camera marker instead of a circle.
				int polyLineColor = -65281;
				if(isIndoorTest){
					createPointsforSnapshot(groundLoc, snapdcursor.getDouble(0), snapdcursor.getDouble(1), googleMap, polyLineColor, markerSize,snapdcursor.getString(2));
				}else{
					setNewMarkerforsnapshot(snapdcursor.getDouble(0), snapdcursor.getDouble(1),null,snapdcursor.getString(2));
				}
			}
		}
		snapdcursor.close();
		db.close();
		closeProgressBar();
	}

	/**
	 * Adds one filled circle for a sample. In Indoor mode, the sample's offset from the overlay
	 * anchor is multiplied by mapZoomLevel to match the stretched overlay: anchor latitude 51.0,
	 * sample 51.0001 and scale 10 give 51.0 - (-0.0001 × 10) = 51.001. The circle is added on the
	 * main looper, since this runs on Timer or worker threads.
	 */
	private void createPoints(LatLng mLatLng, double lat, double lon, GoogleMap mMap, int color, float markerSize) {
		LatLng point;
		if (mapViewSelected.equals("Indoor")) {
			double latterm = mLatLng.latitude - ((mLatLng.latitude - lat)) * mapZoomLevel;
			double longterm = mLatLng.longitude - ((mLatLng.longitude - lon)) * mapZoomLevel;
			point = new LatLng(latterm, longterm);
		} else {
			point = new LatLng(lat, lon);
		}

		for(int i=0;i<500;i++){
			android.util.Log.d("testingindoorloading", "createPoints: ");
		}
		// The radius is in metres; z-index 20 keeps the circles above the floor-plan overlay.
		CircleOptions circleOptions = new CircleOptions()
				.center(point).radius(markerSize)
				.fillColor(color)
				.strokeColor(color);
		new Handler(getMainLooper()).post(() -> mMap.addCircle(circleOptions).setZIndex(20));
	}

	/**
	 * Projects a point the same way as createPoints. For the snapshot colour value it draws a
	 * camera marker tagged with the image URI; for any other colour it draws an ordinary circle.
	 */
	private void createPointsforSnapshot(LatLng mLatLng, double lat, double lon, GoogleMap googleMap, int color, float markerSize,String url) {
		LatLng point;
		if (mapViewSelected.equals("Indoor")) {
			double latterm = mLatLng.latitude - ((mLatLng.latitude - lat)) * mapZoomLevel;
			double longterm = mLatLng.longitude - ((mLatLng.longitude - lon)) * mapZoomLevel;
			point = new LatLng(latterm, longterm);
		} else {
			point = new LatLng(lat, lon);
		}
		for(int i=0;i<500;i++){
			android.util.Log.d("testingindoorloading", "createPoints: ");
		}
		if(color==-65281){
			MarkerOptions markerOptions = new MarkerOptions()
					.position(point)
					.title("Snapshot")
					.zIndex(20)
					.icon(UtilsFunction.BitmapFromVector(getApplicationContext(), R.drawable.ic_baseline_photo_camera_24));
			// addMarker must run on the UI thread, and the Marker it returns is needed for the tag
			// and for allMarkersMap, so all three steps run there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Marker m = googleMap.addMarker(markerOptions);
					m.setTag(url);
					allMarkersMap.put(m,url);
				}
			});

		}
		else{
			CircleOptions circleOptions = new CircleOptions()
					.center(point).radius(markerSize)
					.fillColor(color)
					.strokeColor(color);
			new Handler(getMainLooper()).post(() -> googleMap.addCircle(circleOptions).setZIndex(20));
		}

		// Installs the marker click handler again for each snapshot, each call replacing the
		// previous handler. A click compares the marker's tag with every stored URI; for a match
		// it shows the snapshot dialog and loads the image from that URI. Returning false keeps
		// the map's default click behaviour as well.
		new Handler(getMainLooper()).post(() -> googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				for (String addr : allMarkersMap.values()) {
					if (marker.getTag().equals(addr)) {

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ResultsActivity.this);

						alertDialogBuilder
								.setNegativeButton("Close", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// if this button is clicked, just close
										// the dialog box and do nothing
									}
								});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.setView(getLayoutInflater().inflate(R.layout.snapshotimage, null));
						alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						alertDialog.show();
						alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialogInterface) {

							}
						});

						ImageView mImageView = (ImageView) alertDialog.findViewById(R.id.snapshot_imageview);
						try {
							Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), Uri.parse(addr));
							if (mBitmap != null) {
								mImageView.setImageBitmap(mBitmap);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}
		}));
	}

	/**
	 * Maps a generation or data label to a colour. Matching is exact and case-sensitive, so a
	 * label such as Lte falls through to silver grey.
	 */
	private static int getNetworkTypeColor(String networkType) {
		switch (networkType) {
			case "HSUPA":
			case "UMTS":
			case "HSPA":
			case "HSPA+":
			case "3G":
			case "3g":
				return Color.YELLOW;

			case "EDGE":
			case "GPRS":
			case "2G":
			case "2g":
			case "GSM":
				return Color.RED;

			case "WIFI":
			case "wifi":
				return Color.BLUE;

			case "4G":
			case "4g":
			case "LTE":
			case "LTE+":
				return Color.GREEN;

			case "5G":
				return Color.rgb(110,11,11);
		}
		return Color.parseColor("#C0C0C0");
	}

	/**
	 * Licence check before export. It holds the activity only weakly, so the request does not keep
	 * a finished activity reachable, and each step checks that the activity still exists.
	 */
	public static class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
		private final WeakReference<ResultsActivity> weakReference;

		public SendPostReqAsyncTask(ResultsActivity activity) {
			this.weakReference = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			// Blocks further export taps until onPostExecute runs.
			ResultsActivity activity = weakReference.get();
			if (activity != null) {
				activity.exportrunningcheck = false;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Posts the stored account email as a JSON body to the checkuserexpiry path under the
			// url_address setting. On HTTP 200 it returns the message field, which also sets
			// LicenceValid. Any other status clears ServerCheck and returns null, as does any
			// network or JSON error.
			ResultsActivity activity = weakReference.get();
			if (activity != null) {
				String UserEmail = PreferenceManager.getDefaultSharedPreferences(activity).getString("Email", null);

				//Json object should hold the parameters should we wanted to send
				JSONObject json = new JSONObject();
				try {
					json.put("UserEmail", UserEmail);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String webAddress = ApplicationSettings.getPref("url_address", null);
				String postURL = webAddress + "/service/checkuserexpiry";
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				DefaultHttpClient httpclient = new DefaultHttpClient();
				SchemeRegistry registry = new SchemeRegistry();
				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier(hostnameVerifier);
				registry.register(new Scheme("https", socketFactory, 443));
				SingleClientConnManager mgr = new SingleClientConnManager(httpclient.getParams(), registry);
				DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpclient.getParams());
				HttpPost httpPost = new HttpPost(postURL);
				try {
					StringEntity se = new StringEntity(json.toString());
					se.setContentType("application/json");
					httpPost.setEntity(se);

					try {
						HttpResponse httpresponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
						HttpEntity resEntity = httpresponse.getEntity();
						StatusLine statusLine = httpresponse.getStatusLine();
						if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
							if (resEntity != null) {
								activity.result = EntityUtils.toString(resEntity);
								Log.d(" JSON Response: " + resEntity.toString());
								JSONObject myObject = new JSONObject(activity.result);
								String restStatus = null;
								try {
									restStatus = (String) myObject.get("message");
									LicenceValid = restStatus.contains("NotExpired");
									return restStatus;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							activity.ServerCheck = false;
						}
					} catch (UnsupportedEncodingException e) {
						System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + e);
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			ResultsActivity activity = weakReference.get();
			if (activity != null) {
				// A null result, meaning no usable answer, only re-enables the menu. Export runs
				// only when unlimited export is allowed, the message is exactly NotExpired and the
				// month limit is at least 1. Expired shows the licence alert, and every other case
				// shows the limit alert.
				if (result != null) {
					activity.loadData();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					boolean mAppExportUnlimited = prefs.getBoolean("AllowUnlimitedExport", false);
					int mAppExportMonthLimit = prefs.getInt("AppExportMonthLimit", 0);
					if (mAppExportUnlimited && result.equals("NotExpired")) {
						if (mAppExportMonthLimit >= 1) {
							try {
								// showDialog creates the dialog synchronously through
								// onCreateDialog, so mProgressDialog is set before the listener is
								// built with it. A BadTokenException, raised when the window is
								// gone, is ignored.
								activity.showDialog(DIALOG_CSV_PROGRESS);
							} catch (WindowManager.BadTokenException e) {
							}
							PreferenceManager.getDefaultSharedPreferences(activity).getString("dbName", null);
							activity.mCsvProgressListener = new MyCsvProgressListener(activity, activity.mProgressDialog);
							// The exporter reports through the listener. The CSV name is the
							// database name without .db, so campaign1.db exports as campaign1.
							new CsvExporter(activity, _DBNAME, _DBNAME.replace(".db", ""), activity.mCsvProgressListener).start();
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
							// The allowance is spent as soon as the export starts, not when it
							// finishes: a limit of 3 becomes 2.
							editor.putInt("AppExportMonthLimit", mAppExportMonthLimit - 1);
							editor.apply();
						} else {
							activity.ExportErrorAlert();
						}
					} else {
						if (result.equals("Expired")) {
							activity.InvalidLicenseAlert();
						} else {
							activity.ExportErrorAlert();
						}
					}
				}
				activity.exportrunningcheck = true;
			}
		}
	}

	/**
	 * Adds a marker with the given icon on the main looper, since callers run on worker threads.
	 * size is the caller's count of plotted points. Counts 0, 10, 20 and so on also move the
	 * camera there at defaultMapzoom, so the view follows the drawing. Nothing happens before
	 * onMapReady has set MMap.
	 */
	public void setNewMarker(double lati, double longi, BitmapDescriptor icon, int size) {
		boolean isTenthPoint = (size % 10 == 0);
		LatLng mLatLng = new LatLng(lati, longi);
		if (MMap != null) {
			new Handler(getMainLooper()).post(() -> {
				if (isTenthPoint)
					MMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, defaultMapzoom));
				Marker marker = MMap.addMarker(new MarkerOptions().position(mLatLng));
				if (marker != null) {
					marker.setIcon(icon);
				}
			});
		}
	}

	/**
	 * Adds a camera marker for a snapshot outside indoor campaigns and moves the camera to each
	 * one. It stores the marker and its URI for the click handler, always applying the camera
	 * drawable.
	 */
	public void setNewMarkerforsnapshot(double lati, double longi, BitmapDescriptor icon, String url) {
		LatLng mLatLng = new LatLng(lati, longi);

		if (MMap != null) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, defaultMapzoom));

					MarkerOptions markerOptions = new MarkerOptions()
							.position(mLatLng)
							.title("Snapshot")
							.icon(UtilsFunction.BitmapFromVector(getApplicationContext(), R.drawable.ic_baseline_photo_camera_24));
					Marker m = MMap.addMarker(markerOptions);
					m.setTag(url);
					allMarkersMap.put(m,url);
				}
			});

			// Click handling matches the version in createPointsforSnapshot: each matching URI
			// opens a dialog showing that image, and returning false keeps the default marker
			// behaviour.
			new Handler(getMainLooper()).post(() -> MMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					for (String addr : allMarkersMap.values()) {
						if (marker.getTag().equals(addr)) {

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ResultsActivity.this);

							alertDialogBuilder
									.setNegativeButton("Close", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// if this button is clicked, just close
											// the dialog box and do nothing
										}
									});

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.setView(getLayoutInflater().inflate(R.layout.snapshotimage, null));
							alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							alertDialog.show();
							alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
								@Override
								public void onShow(DialogInterface dialogInterface) {

								}
							});

							ImageView mImageView = (ImageView) alertDialog.findViewById(R.id.snapshot_imageview);
							try {
								Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), Uri.parse(addr));
								if (mBitmap != null) {
									mImageView.setImageBitmap(mBitmap);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return false;
				}
			}));
		}
	}

	/**
	 * Marker-to-URI table used by the snapshot click handlers; cleared at the start of
	 * indoorSnapshots and filled on the UI thread.
	 */
	private Map<Marker, String> allMarkersMap = new HashMap<>();

	/**
	 * Returns a bitmap drawable's own bitmap when it has one; otherwise renders the drawable into
	 * a new bitmap of its intrinsic size. Shapes from getRoundRect have no intrinsic size, so they
	 * are drawn at 25 by 25 pixels.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}
		Bitmap bitmap;
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Builds the filled round marker shape; corner radii of 25 on the 25-pixel bitmap from
	 * drawableToBitmap round it into a dot.
	 */
	public Drawable getRoundRect(String color) {
		float[] outerRadii = new float[]{25, 25, 25, 25, 25, 25, 25, 25};
		RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
		shapeDrawable.getPaint().setColor(StringTOColor(color));
		shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
		shapeDrawable.getPaint().setAntiAlias(true);
		shapeDrawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
		return shapeDrawable;
	}

	/**
	 * Turns a hex string into a colour. A string containing # goes to Color.parseColor as it is.
	 * Otherwise it is right-padded with zeros or cut to its last six digits, then parsed as
	 * #RRGGBB, which is always opaque. Examples: c350 becomes c35000, and ffff0000 becomes ff0000,
	 * dropping the alpha byte.
	 */
	private int StringTOColor(String color) {
		if (color.contains("#")) {
			return Color.parseColor(color);
		}
		if (color.length() < 6) {
			for (int i = 6 - color.length(); i > 0; --i) {
				color = String.format("%s0", color);
			}
		} else if (color.length() > 6) {
			color = color.substring(color.length() - 6);
		}
		return Color.parseColor("#" + color);
	}

	/**
	 * Sets the six-row legend under the map for one test type. Rows 1 to 4 are shown and rows 5
	 * and 6 hidden first; each case then sets icons and texts and hides the rows it does not use.
	 * Rows a case does not touch keep their previous icon and text, and a key such as Snapshots
	 * leaves rows 1 to 4 as they were.
	 */
	private void networkRangeDetails(View customMapView, String mapType) {
		LinearLayout layout1 = customMapView.findViewById(R.id.map_result_view_1);
		LinearLayout layout2 = customMapView.findViewById(R.id.map_result_view_2);
		LinearLayout layout3 = customMapView.findViewById(R.id.map_result_view_3);
		LinearLayout layout4 = customMapView.findViewById(R.id.map_result_view_4);
		LinearLayout layout5 = customMapView.findViewById(R.id.map_result_view_5);
		LinearLayout layout6 = customMapView.findViewById(R.id.map_result_view_6);
		LinearLayout icon1 = customMapView.findViewById(R.id.map_result_icon_1);
		LinearLayout icon2 = customMapView.findViewById(R.id.map_result_icon_2);
		LinearLayout icon3 = customMapView.findViewById(R.id.map_result_icon_3);
		LinearLayout icon4 = customMapView.findViewById(R.id.map_result_icon_4);
		LinearLayout icon5 = customMapView.findViewById(R.id.map_result_icon_5);
		LinearLayout icon6 = customMapView.findViewById(R.id.map_result_icon_6);
		TextView map_result_text_1 = customMapView.findViewById(R.id.map_result_text_1);
		TextView map_result_text_2 = customMapView.findViewById(R.id.map_result_text_2);
		TextView map_result_text_3 = customMapView.findViewById(R.id.map_result_text_3);
		TextView map_result_text_4 = customMapView.findViewById(R.id.map_result_text_4);
		TextView map_result_text_5 = customMapView.findViewById(R.id.map_result_text_5);
		TextView map_result_text_6 = customMapView.findViewById(R.id.map_result_text_6);
		layout1.setVisibility(View.VISIBLE);
		layout2.setVisibility(View.VISIBLE);
		layout3.setVisibility(View.VISIBLE);
		layout4.setVisibility(View.VISIBLE);
		layout5.setVisibility(View.GONE);
		layout6.setVisibility(View.GONE);
		switch (mapType) {
			case "RSRP":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				icon4.setBackgroundResource(R.drawable.ic_shape_silver);

				map_result_text_1.setText(R.string.indoor_rsrp_1);
				map_result_text_2.setText(R.string.indoor_rsrp_2);
				map_result_text_3.setText(R.string.indoor_rsrp_3);
				map_result_text_4.setText(R.string.indoor_rsrp_4);
				break;
			case "RSRQ":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				map_result_text_1.setText(R.string.indoor_rsrq_1);
				map_result_text_2.setText(R.string.indoor_rsrq_2);
				map_result_text_3.setText(R.string.indoor_rsrq_3);
				layout4.setVisibility(View.GONE);
				break;
			case "RSSI":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				icon4.setBackgroundResource(R.drawable.ic_shape_silver);

				map_result_text_1.setText(R.string.indoor_rssi_1);
				map_result_text_2.setText(R.string.indoor_rssi_2);
				map_result_text_3.setText(R.string.indoor_rssi_3);
				map_result_text_4.setText(R.string.indoor_rssi_4);
				break;
			case "PingTest":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				map_result_text_1.setText(R.string.indoor_ping_1);
				map_result_text_2.setText(R.string.indoor_ping_2);
				map_result_text_3.setText(R.string.indoor_ping_3);
				layout4.setVisibility(View.GONE);
				break;
			case "DownloadTest":
			case "HttpDownloadTest":
			case "IperfUDPDownloadTest":
			case "IperfTCPDownloadTest":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				map_result_text_1.setText(R.string.indoor_download_1);
				map_result_text_2.setText(R.string.indoor_download_2);
				map_result_text_3.setText(R.string.indoor_download_3);
				layout4.setVisibility(View.GONE);
				break;
			case "UploadTest":
			case "HttpUploadTest":
			case "IperfTCPUploadTest":
			case "IperfUDPUploadTest":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				map_result_text_1.setText(R.string.indoor_upload_1);
				map_result_text_2.setText(R.string.indoor_upload_2);
				map_result_text_3.setText(R.string.indoor_upload_3);
				layout4.setVisibility(View.GONE);
				break;
			case "CallTest":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				map_result_text_1.setText(R.string.indoor_call_1);
				map_result_text_2.setText(R.string.indoor_call_2);
				map_result_text_3.setText(R.string.indoor_call_3);
				layout4.setVisibility(View.GONE);
				break;
			case "Sms":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				map_result_text_1.setText(R.string.indoor_sms_sent_1);
				map_result_text_3.setText(R.string.indoor_sms_sent_2);
				layout2.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				break;
			case "Received":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				map_result_text_1.setText(R.string.indoor_sms_rec_1);
				map_result_text_3.setText(R.string.indoor_sms_rec_2);
				layout2.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				break;
			case "NetworkType":
				icon1.setBackgroundResource(R.drawable.ic_shape_brown);
				icon2.setBackgroundResource(R.drawable.ic_shape_green);
				icon3.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon4.setBackgroundResource(R.drawable.ic_shape_red);
				icon5.setBackgroundResource(R.drawable.ic_shape_silver);

				layout5.setVisibility(View.VISIBLE);
				map_result_text_1.setText(R.string.indoor_5G);
				map_result_text_2.setText(R.string.indoor_4G);
				map_result_text_3.setText(R.string.indoor_3G);
				map_result_text_4.setText(R.string.indoor_2G);
				map_result_text_5.setText(R.string.indoor_NS);
				break;
			case "DataType":
				icon1.setBackgroundResource(R.drawable.ic_shape_brown);
				icon2.setBackgroundResource(R.drawable.ic_shape_green);
				icon3.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon4.setBackgroundResource(R.drawable.ic_shape_red);
				icon5.setBackgroundResource(R.drawable.ic_shape_blue);
				icon6.setBackgroundResource(R.drawable.ic_shape_silver);

				layout5.setVisibility(View.VISIBLE);
				layout6.setVisibility(View.VISIBLE);

				map_result_text_1.setText(R.string.indoor_5G);
				map_result_text_2.setText(R.string.indoor_4G);
				map_result_text_3.setText(R.string.indoor_3G);
				map_result_text_4.setText(R.string.indoor_2G);
				map_result_text_5.setText(R.string.indoor_wifi);
				map_result_text_6.setText(R.string.indoor_NS);
				break;

			case "Wifi":
				icon1.setBackgroundResource(R.drawable.ic_shape_blue);
				icon2.setBackgroundResource(R.drawable.ic_shape_green);
				icon3.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon4.setBackgroundResource(R.drawable.ic_shape_red);

				map_result_text_1.setText(R.string.wifi_signal1);
				map_result_text_2.setText(R.string.wifi_signal2);
				map_result_text_3.setText(R.string.wifi_signal3);
				map_result_text_4.setText(R.string.wifi_signal4);
				break;
			case "StreamTest":
			case "none":
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				break;
			case "ssRSRP":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				icon4.setBackgroundResource(R.drawable.ic_shape_silver);

				map_result_text_1.setText(R.string.indoor_rsrp_1);
				map_result_text_2.setText(R.string.indoor_rsrp_2);
				map_result_text_3.setText(R.string.indoor_rsrp_3);
				map_result_text_4.setText(R.string.indoor_rsrp_4);
				break;
			case "ssRSRQ":
				icon1.setBackgroundResource(R.drawable.ic_shape_green);
				icon2.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon3.setBackgroundResource(R.drawable.ic_shape_red);
				map_result_text_1.setText(R.string.indoor_rsrq_1);
				map_result_text_2.setText(R.string.indoor_rsrq_2);
				map_result_text_3.setText(R.string.indoor_rsrq_3);
				layout4.setVisibility(View.GONE);
				break;
			case "WebTest":
				layout5.setVisibility(View.VISIBLE);
				layout6.setVisibility(View.VISIBLE);
				icon1.setBackgroundResource(R.drawable.ic_shape_brown);
				icon2.setBackgroundResource(R.drawable.ic_shape_blueweb);
				icon3.setBackgroundResource(R.drawable.ic_shape_yellow);
				icon4.setBackgroundResource(R.drawable.ic_shape_green);
				icon5.setBackgroundResource(R.drawable.ic_shape_red);
				icon6.setBackgroundResource(R.drawable.ic_shape_black);
				layout5.setVisibility(View.VISIBLE);
				map_result_text_1.setText("Response");
				map_result_text_2.setText("Visibility");
				map_result_text_3.setText("Loading");
				map_result_text_4.setText("OK");
				map_result_text_5.setText("Aborted");
				map_result_text_6.setText("Error");
				break;
			case "Snapshots":
				break;
		}
	}

	/**
	 * Stores the map, turns off indoor building maps and tilt, and delays the first load by two
	 * seconds through mMapLoadWithDelay; onStop removes that pending runnable.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mProgressBar.setVisibility(View.VISIBLE);
		MMap = googleMap;
		MMap.setIndoorEnabled(false);
		MMap.getUiSettings().setTiltGesturesEnabled(false);
		mHandler.postDelayed(mMapLoadWithDelay, 2000);
	}

	/**
	 * Chooses the map view, with indoor campaigns taking priority. For an indoor campaign it
	 * decodes the floor plan on a worker thread, then builds indoorMapView on the main looper. SSV
	 * or survey campaigns build ssvMapView directly.
	 */
	Runnable mMapLoadWithDelay = new Runnable() {
		@Override
		public void run() {
			if (isIndoorTest) {
				defaultMapzoom = 20;
				new Thread(() -> {
					loadedFloorPlan = FloorPlan();
					new Handler(getMainLooper()).post(() -> indoorMapView());
				}).start();
			} else if(isSsvTest || isSurvey) {
				defaultMapzoom = 17;
				ssvMapView(MMap);
			}
		}
	};

	/**
	 * Colours a ping round-trip time: 1 to 120 is green, above 120 yellow, and 0 or negative
	 * black. Example: 85 is green, 300 yellow.
	 */
	private static int getPingTestColor(int latency) {
		if (latency > 0 && latency <= 120) {
			return Color.GREEN;
		}else if (120 < latency) {
			return Color.YELLOW;
		}
		return Color.parseColor("#000000");
	}

	/**
	 * Colours a web test status. OK is an exact match and is checked first, the rest are substring
	 * checks in this order, and anything unmatched is black.
	 */
	private int getWebTestColor(String webtest) {
		if (webtest.equals("OK")) {
			return Color.GREEN;
		}else if (webtest.contains("Loading")) {
			return Color.YELLOW;
		}else if (webtest.contains("response")) {
			return  Color.parseColor("#6E0B0B");
		}else if (webtest.contains("Waiting for vis")) {
			return  Color.parseColor("#2471A3");
		}else if (webtest.contains("Aborted")) {
			return Color.RED;
		}
		return Color.parseColor("#000000");
	}

	/**
	 * Bands the value the callers pass, which is column 3 times 8: at least 1258291 is green, at
	 * least 419430 yellow, anything else red. Example: a column value of 100000 gives 800000,
	 * which is yellow.
	 */
	private static int getDownTestColor(int downSpeed) {
		if (downSpeed >= 1258291) {
			return Color.GREEN;
		} else if (419430 <= downSpeed) {
			return Color.YELLOW;
		}
		return Color.RED;
	}
	/**
	 * Strips everything except digits, dot, minus, ? and !, then parses the rest. Kbps or Kbits
	 * values are divided by 1024 and Gbps or Gbits values multiplied by 1024 before banding.
	 * Example: 800 Kbits/sec becomes 0.78, yellow, while 12.5 Mbits/sec stays 12.5, green.
	 */
	private static int getIperfDownTestColor(String downSpeed) {
		Double rate = Double.valueOf(downSpeed.replaceAll("[^0-9?!\\.-]",""));
		if (downSpeed.contains("Kbps") || downSpeed.contains("Kbits")) {
			rate = rate/1024;
		} else if (downSpeed.contains("Gbps") || downSpeed.contains("Gbits")){
			rate = rate*1024;
		}
		if (rate >= 1.2) {
			return Color.GREEN;
		} else if (0.4 <= rate && rate < 1.2) {
			return Color.YELLOW;
		}
		return Color.RED;
	}

	/**
	 * Same parsing as the download version, with lower bands: at least 0.5 is green, 0.2 up to 0.5
	 * yellow, anything else red. Example: 300 Kbits/sec becomes 0.29, which is yellow.
	 */
	private static int getIperfUploadTestColor(String downSpeed) {
		Double rate = Double.valueOf(downSpeed.replaceAll("[^0-9?!\\.-]",""));
		if (downSpeed.contains("Kbps") || downSpeed.contains("Kbits")) {
			rate = rate/1024;
		}else if (downSpeed.contains("Gbps") || downSpeed.contains("Gbits")){
			rate = rate*1024;
		}
		if (rate >= 0.5) {
			return Color.GREEN;
		} else if (0.2 <= rate && rate < 0.5) {
			return Color.YELLOW;
		}
		return Color.RED;
	}

	/**
	 * Bands column 3 times 8 for upload tests: at least 524288 is green, at least 209715 yellow,
	 * anything else red. Example: a multiplied value of 300000 is yellow.
	 */
	private static int getUploadTestColor(int uploadSpeed) {
		if (uploadSpeed >= 524288) {
			return Color.GREEN;
		} else if (209715 <= uploadSpeed ) {
			return Color.YELLOW;
		}
		return Color.RED;
	}

	/**
	 * The exact value 999999 is checked first and gets its own dark colour. Otherwise -113 or
	 * below is silver grey, -112 to -100 red, -99 to -90 yellow, and above -90 green.
	 */
	private static int polyLineColorRSRP(int rsrp) {
		if (rsrp == 999999) {
			return Color.parseColor("#1b1b1e");
		} else if (rsrp <= -113) {
			return Color.parseColor("#C0C0C0");
		} else if (rsrp <= -100) {
			return Color.RED;
		} else if (rsrp <= -90) {
			return Color.YELLOW;
		} else {
			return Color.GREEN;
		}
	}

	/**
	 * After the 999999 check, -10 or below is red, -9 and -8 are yellow, and above -8 is green.
	 */
	private static int polyLineColorRSRQ(int rsrq) {
		if (rsrq == 999999) {
			return Color.parseColor("#1b1b1e");
		} else if (rsrq <= -10) {
			return Color.RED;
		} else if (rsrq <= -8) {
			return Color.YELLOW;
		} else {
			return Color.GREEN;
		}
	}

	/**
	 * Same bands as RSRP: after the 999999 check, -113 or below is silver grey, down to -100 red,
	 * down to -90 yellow, and above that green. Example: -95 is yellow.
	 */
	private static int polyLineColorRSSI(int rssi) {
		if (rssi == 999999) {
			return Color.parseColor("#1b1b1e");
		} else if (rssi <= -113) {
			return Color.parseColor("#C0C0C0");
		} else if (rssi <= -100) {
			return Color.RED;
		} else if (rssi <= -90) {
			return Color.YELLOW;
		} else {
			return Color.GREEN;
		}
	}

	/**
	 * Wi-Fi signal bands: -70 or below is red, -69 to -60 yellow, -59 to -50 green, and above -50
	 * blue; 999999 gets the dark colour.
	 */
	private static int polyLineColorWifi(int rssi) {
		if (rssi == 999999) {
			return Color.parseColor("#1b1b1e");
		} else if (rssi <= -70) {
			return Color.RED;
		} else if (rssi <= -60) {
			return Color.YELLOW;
		} else if (rssi <= -50) {
			return Color.GREEN;
		} else {
			return Color.BLUE;
		}
	}

	/**
	 * Receives the sync-device status broadcasts registered in onStart, where each of the four
	 * actions has its own extra key. A value starting with NOT tints that device's indicator red
	 * and calls getBlCNotification with the device's number and 3. onReceive runs on the main
	 * thread, so the views can be changed directly.
	 */
	BroadcastReceiver brboxcampaign = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("statusboxcamp")) {
				if(intent.hasExtra("statebox")){
					if(intent.getStringExtra("statebox").startsWith("NOT")) {
						btimage1.setColorFilter(ResultsActivity.this.getResources().getColor(R.color.quantum_googred));
						new NotificationHandler(getApplicationContext()).getBlCNotification(1,3);
					}
				}

			} else if(intent.getAction().equals("statusbox2camp")) {
				if(intent.hasExtra("statebox2")){
					if(intent.getStringExtra("statebox2").startsWith("NOT")) {
						btimage2.setColorFilter(ResultsActivity.this.getResources().getColor(R.color.quantum_googred));
						new NotificationHandler(getApplicationContext()).getBlCNotification(2, 3);
					}
				}

			} else if(intent.getAction().equals("statusbox3camp")) {
				if(intent.hasExtra("statebox3")){
					if(intent.getStringExtra("statebox3").startsWith("NOT")) {
						btimage3.setColorFilter(ResultsActivity.this.getResources().getColor(R.color.quantum_googred));
						new NotificationHandler(getApplicationContext()).getBlCNotification(3, 3);
					}
				}

			} else if(intent.getAction().equals("statusbox4camp")) {
				if(intent.hasExtra("statebox4")){
					if(intent.getStringExtra("statebox4").startsWith("NOT")) {
						btimage4.setColorFilter(ResultsActivity.this.getResources().getColor(R.color.quantum_googred));
						new NotificationHandler(getApplicationContext()).getBlCNotification(4, 3);
					}
				}

			}
		}
	};

	/**
	 * Called during a configuration change, before onDestroy, so setting the flag here lets
	 * onDestroy tell a rotation from a real exit.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		mIsChangingConfigurations = true;
		return this;
	}

	/**
	 * Receives export progress from CsvExporter and forwards each call as a message to a Handler.
	 * As a result, the progress dialog is touched only on the thread that built the listener,
	 * which is the main thread in onPostExecute. It also keeps the last message, maximum and
	 * progress so attachProgressDialog can bring a recreated dialog up to date.
	 */
	private static class MyCsvProgressListener implements Database.CsvProgressListener {
		private static final int MSG_MESSAGE_ID = 1;
		private static final int MSG_PROGRESS = 2;
		private static final int MSG_MAX = 3;
		private static final int MSG_FINISHED = 4;
		private final Activity mActivity;
		private ProgressDialog mProgressDialog;
		private int mProgress;
		/**
		 * -1 means no maximum has been reported yet, and the dialog shows indeterminate progress.
		 */
		private int mMax = -1;
		private int mStep;
		private int mMaxSteps;
		private String mMessage = "";
		private final Handler mHandler;
		/**
		 * Time of the last forwarded progress update, used for throttling; resetting it to 0 lets
		 * the next update through.
		 */
		private long mPreviousProgressTime;

		public MyCsvProgressListener(Activity activity, ProgressDialog dialog) {
			mActivity = activity;
			mProgressDialog = dialog;
			mPreviousProgressTime = 0;

			mHandler = new Handler(message -> {
                switch (message.what) {
                    case MSG_MESSAGE_ID:
                        // A new step message increments the step counter, formats step_progress
                        // with it and mMaxSteps, appends the string from the resource id, and
                        // restarts progress at 0.
                        mMessage = mActivity.getString(R.string.step_progress, ++mStep, mMaxSteps) +
                                mActivity.getString(message.arg1);
                        mProgressDialog.setMessage(mMessage);
                        mProgressDialog.setProgress(mProgress = 0);
                        return true;
                    case MSG_PROGRESS:
                        mProgressDialog.setProgress(mProgress = message.arg1);
                        return true;
                    case MSG_MAX:
                        mMax = message.arg1;
                        mProgressDialog.setIndeterminate(mMax == -1);
                        if (mMax != -1) {
                            mProgressDialog.setMax(mMax);
                        }
                        return true;
                    case MSG_FINISHED:
                        // Removing the dialog rather than dismissing it makes the next export's
                        // showDialog build a fresh one through onCreateDialog.
                        mActivity.removeDialog(DIALOG_CSV_PROGRESS);
                        return true;
                }
                return false;
            });
		}

		/**
		 * Points the listener at a newly created dialog and copies the current message,
		 * indeterminate state, maximum and progress into it.
		 */
		public void attachProgressDialog(ProgressDialog dialog) {
			mPreviousProgressTime = 0;
			mProgressDialog = dialog;
			mProgressDialog.setMessage(mMessage);
			mProgressDialog.setIndeterminate(mMax == -1);
			if (mMax != -1) {
				mProgressDialog.setMax(mMax);
				mProgressDialog.setProgress(mProgress);
			}
		}

		@Override
		public void setProgress(int progress) {
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis - mPreviousProgressTime > 1000) {
				mPreviousProgressTime = currentTimeMillis;
				mHandler.obtainMessage(MSG_PROGRESS, progress, 0).sendToTarget();
			}
		}

		@Override
		public void setMessageId(int messageId) {
			mHandler.obtainMessage(MSG_MESSAGE_ID, messageId, 0).sendToTarget();
		}

		@Override
		public void setMax(int maxProgress) {
			mHandler.obtainMessage(MSG_MAX, maxProgress, 0).sendToTarget();
			mPreviousProgressTime = 0;
		}

		@Override
		public void finished() {
			mHandler.sendEmptyMessage(MSG_FINISHED);
		}

		@Override
		public void setMaxSteps(int maxSteps) {
			this.mMaxSteps = maxSteps;
		}
	}

}
