package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import java.io.BufferedWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.AlarmCallContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.AlarmManagerBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONException;
import uk.co.talridor.rantcell.freeapppro.common.AlarmContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.NonStopTest;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.TechnologyChangeBroadcastReceiver;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.TestResultDto;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CoOrdinatesAndAltitude;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CampaignEventsDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CampaignEventsRowDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.StreamCampaignEventsDto;
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebview.HttpWebViewTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfService;
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;
import android.location.Criteria;
import android.location.LocationProvider;
import android.widget.Toast;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebview.HttpWebViewTestRecorder;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfTestRecorder;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import android.database.sqlite.SQLiteDatabase;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults;
import android.content.pm.PackageManager;
import android.os.Looper;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;
import static android.telephony.TelephonyManager.PHONE_TYPE_CDMA;
import static android.telephony.TelephonyManager.PHONE_TYPE_GSM;
import static android.telephony.TelephonyManager.PHONE_TYPE_NONE;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.CallTestResults;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SmsTestResults;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.StreamTestResult;
import android.database.Cursor;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.TimerTask;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.StreamTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.DownloadTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.UploadTestDto;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.SmsTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.PingTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.HttpDownloadTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.HttpUploadTestDto;
import android.app.ProgressDialog;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import java.io.BufferedReader;
import java.security.cert.CertificateException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import java.util.concurrent.TimeUnit;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CallTestDto;

/*
 * Handler thread that runs a measurement campaign and records the network parameter
 * changes seen while it runs.
 *
 * Runs a campaign on its own looper. Message 0 starts it, 1 aborts it, 2 decides after each test
 * whether to close or queue the next test, and 3 runs that next test.
 *
 * HandlerThread that runs one campaign: onLooperPrepared builds a Handler on this thread's looper
 * and posts message 0, so campaign work is handled here and not on the thread that started it.
 *
 * The service-mode values are static fields, so every instance shares them. They are reset and
 * re-parsed only when the service-mode preference is on and no stream test is configured.
 * Otherwise each row reuses whatever the last parse left in them.
 *
 * A handler thread for one test campaign that records handovers, campaign events and per-sample
 * radio rows against the current iteration and the last captured coordinate. Each event is written
 * to mDb twice, once through the plain call and once through the matching Failed call, and nothing
 * is written while mDb is null.
 *
 * Runs a campaign on its own HandlerThread: it walks the configured test types once per iteration,
 * builds one test at a time and records network and location changes while the campaign runs.
 *
 * Runs one test campaign on its own handler thread and receives location updates. closeCampaign
 * ends the campaign, stores its end state, uploads or queues the results, and schedules the
 * automatic upload alarm.
 *
 * Campaign to run the Tests
 *
 * Runs one test campaign on its own looper thread. It forwards stream-test callbacks to the
 * binder, records them in the database, and drives the stream alarms from the reported player
 * state.
 *
 * Runs a test campaign on its own handler thread, handling messages and location updates, and
 * records throughput samples and results in mDb.
 *
 * Handler thread that runs a test campaign. The ping test recorder forwards ping
 * events to the binder, collects network and ISP details and stores the results
 * in the database.
 *
 * Runs a campaign on its own handler thread; handleMessage receives messages such as code 2 and
 * location updates arrive through LocationListener.
 *
 * A HandlerThread that also acts as the handler callback and a location listener for one
 * measurement campaign. Its nested tasks read the outer fields directly, so FinalTask must set
 * mDbName and mErrId before FinalTaskWithoutServiceMode runs.
 *
 * A campaign runs on its own handler thread and also receives location updates. FinalTask below
 * re-sends rows that sit in the "failed" tables, and deletes a table only after the server accepts
 * it.
 *
 * A HandlerThread that runs one test campaign; it handles messages on its own looper and takes
 * location updates. The fields below are shared with the inner recorder, which reads them when
 * each call result arrives.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener{

	/*
	 * Posts location based summary data to the configured server.
	 */
	public class LBSUploadTask extends AsyncTask<Void, Integer, Void> {
		String data;

		public LBSUploadTask(String data) {
			this.data = data;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The query part is added directly after the path, so the stored address must not
			// already end with a slash or hold a query.
			String url = ApplicationSettings.getPref("url_address", null) + "/service/geohash?TestResultsSummary";
			HTTPUtils.postUploadToServer10secs(mContext, url, data);
			return null;
		}
	}

	private static final String TAG = "Campaign";

	// Message constants
	static final int MSG_BEGIN_CAMPAIGN = 0;
	static final int MSG_ABORT_CAMPAIGN = 1;
	static final int MSG_NEXT_TEST = 2;
	static final int MSG_RUN_NEXT_TEST = 3;

	/**
	 * This single Gson instance is shared by every Campaign to serialise TestResultDto.
	 */
	private static final Gson gson = new Gson();
	public final Context mContext;
	private final Handler mServiceHandler;
	public static BufferedWriter out;
	// Campaign attributes
	/**
	 * Static, so one value is shared by every Campaign instance.
	 */
	public static String status;
	/**
	 * Static, so a later eligibility check replaces the reference for every Campaign instance;
	 * handleBeginCampaign and runTaskForTImeUsage both assign it.
	 */
	static CheckEligibilityTask eligibilityTask;
	private waitThread mWaiter = null;
	// Set when the continuous-call close branch has already moved the DS list on, so the waiter leaves it
	private boolean dsListHandled = false;

	static boolean campaignNotClosed = true;
	/**
	 * Static and read in handleBeginCampaign: while true, the service mode broadcast is skipped
	 * for any campaign that begins.
	 */
	static boolean abortRequested=false;
	/**
	 * This flag is static, so it is shared by every Campaign instance. It is set to true when
	 * network-event posting starts and reset when that step ends or throws.
	 *
	 * Static flag shared across instances. It is set just before the campaign events post starts
	 * and cleared when that step ends or throws.
	 */
	static boolean waitingForReply = false;
	boolean isAppProEdition = true; // false in one part of the split source

	long notify_interval = 1000L;
	private Timer mTimer = null;

	private FinalTask FinalUploadTask;
	private FinalTaskWithoutServiceMode FinalUploadTaskWithoutServiceMode;
	private LBSUploadTask LBSuploadtask;

	double accuracy;
	TextView currenttesttxt;
	TextView detailstxt;
	TextView iterationstxt;
	double latitude;
	double longitude;
	JSONObject lbs_object;
	Location location;
	LocationManager locationManager;
	PowerManager.WakeLock wl;
	/**
	 * Created with no looper argument, so it binds to the looper of the thread that constructs the
	 * Campaign, not to this HandlerThread.
	 */
	final Handler handler = new Handler();
	private final int SCAN_TIMEOUT = Utils.samplingInterval;

	private final String DefaultServer = "203.0.113.1";
	private final String SingaporeServer = "203.0.113.2";
	private final String BrasilServer = "203.0.113.3";
	private final String EuropeServer = "203.0.113.4";
	private final String OhioServer = "203.0.113.5";
	private final String Ireland = "203.0.113.6";
	private final String LondonServer = "203.0.113.7";
	private final String AustraliaServer = "203.0.113.8";
	private final String NVirginiaServer = "203.0.113.9";
	private final String IndiaServer = "203.0.113.10";
	private final String SiliconVallyServer = "203.0.113.11";
	private final String DallasServer = "203.0.113.12";
	/**
	 * Holds payloads that were not sent. Entries are added on a non-200 response, when offline, or
	 * when building the payload fails.
	 */
	private final List<Object> failedUploads = new LinkedList<>();

	// Worker thread
	private Handler mHandler;
	private Iterator<CampaignConfig.TestType> mTestTypeIter;
	private AbstractTest mCurrentTest;
	private int mErrId;
	private boolean mIsAborted;
	private boolean mIsForceclosed = false;
	/**
	 * Keeps track of network information changes while the campaign is running.
	 *
	 * Used to monitor network related variables
	 */
	public final NetworkMonitor mNetworkMonitor;
	private int mPhoneType;
	/**
	 * Determines what is uploaded in this Campaign
	 */
	private boolean mUploadPref;
	private final boolean mIndoormap;
	public Database mDb;
	private String mDbName;
	private final CallTestBinder mBinder;
	/** Test Campaign's configuration */
	public final CampaignConfig mConfig;
	public int mIteration;
	private long mTestStartTime;

	public String streamteststatus;
	public String videoresolution = "INITIALIZING";
	public String mobilenumber = null;

	boolean uploadDone = false;
	private String downloadFileSize = " ";
	private boolean failedtablempty = true;
	private boolean failedpingTableempty = true;
	private boolean failedSpeedDlTableempty = true;
	private boolean failedSpeedUlTableempty = true;
	private boolean failedCallTestTableempty = true;
	private boolean failedHttpTableempty = true;
	private boolean failedHttpUlTableempty = true;
	private boolean failedStreamTableempty = true;
	private boolean failedSmsTableempty = true;
	private boolean failedCETableempty = true;
	private boolean failedSCETableempty = true;
	private boolean failedCETableemptyrow = true;
	private boolean failedWebTableempty = true;
	private boolean failedIperfTableempty = true;
	private boolean isPreviousCallFailed = false;
	private boolean isRedialedCall = false;

	/*
	 * Records every network parameter change in the campaign database.
	 */
	private final NetworkMonitor.NetworkStateListener mNetworkStateListener = new NetworkMonitor.NetworkStateListener() {
		@Override
		public void onCallStateChanged(String state, String detail) {
			if (detail != null && detail.length() > 0) {
				String callState = state + ": " + detail;
				try {
					if (mDb != null && !callState.equalsIgnoreCase("") && !callState.equalsIgnoreCase("null")) {
						mDb.addNetworkParameterChange("Callstate", callState);
					}
				} catch (Exception e) {
					Log.d("Campaign", "onCallStateChanged: " + e.getMessage());
				}
			}
		}

		@Override
		public void onSignalStrengthsChanged(String value) {
			try {
				if (mDb != null && value != null) {
					mDb.addNetworkParameterChange("RSSI", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onSignalStrengthsChanged: " + e.getMessage());
			}
		}

		@Override
		public void onNetworkProviderChanged(String mcc, String mnc) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("OPERATOR", mcc + mnc);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onNetworkProviderChanged: " + e.getMessage());
			}
		}

		@Override
		public void onRncChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("RNCID", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onRncChanged: " + e.getMessage());
			}
		}

		@Override
		public void onCidChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("CID", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onCidChanged: " + e.getMessage());
			}
		}

		@Override
		public void onLacChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("LAC", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onLacChanged: " + e.getMessage());
			}
		}

		@Override
		public void onPscChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("PSC", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onPscChanged: " + e.getMessage());
			}
		}

		@Override
		public void onConnectivityTypeChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("DATA", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onConnectivityTypeChanged: " + e.getMessage());
			}
		}

		@Override
		public void onlteRSRPChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("lteRSRP", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onlteRSRPChanged: " + e.getMessage());
			}
		}

		@Override
		public void onltePCIChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("ltePCI", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onltePCIChanged: " + e.getMessage());
			}
		}

		@Override
		public void onlteSNRChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("SNR", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onlteSNRChanged: " + e.getMessage());
			}
		}

		@Override
		public void onlteCQIChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("lteCQI", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onlteCQIChanged: " + e.getMessage());
			}
		}

		@Override
		public void onlteRSRQChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("lteRSRQ", value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onlteRSRQChanged: " + e.getMessage());
			}
		}

		@Override
		public void oncdmaRSSIChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("cdmaRSSI", value);
				}
			} catch (Exception e) {}
		}

		@Override
		public void oncdmaECIOChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("cdmaEcNo", value);
				}
			} catch (Exception e) {}
		}

		@Override
		public void oncdmaSNRChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("cdmaSNR", value);
				}
			} catch (Exception e) {}
		}

		@Override
		public void oncdmacellidChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("cdmaCellID", value);
				}
			} catch (Exception e) {}
		}

		@Override
		public void onLatitudeChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("LATITUDE", value);
				}
			} catch (Exception e) {}
		}

		@Override
		public void onLongitudeChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("LONGITUDE", value);
				}
			} catch (Exception e) {}
		}

		@Override
		public void onNetworkGenerationTypeChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("NETWORKTYPE", value + value);
				}
			} catch (Exception e) {
				Log.d("Campaign", "onNetworkGenerationTypeChanged: " + e.getMessage());
			}
		}

		@Override
		public void onNetworkProviderNameChanged(String value) {
			try {
				if (mDb != null) {
					mDb.addNetworkParameterChange("OPERATORNAME", value);
				}
			} catch (Exception e) {
				uk.co.talridor.rantcell.freeapppro.common.Log.d("cant get operator name");
			}
		}

		@Override
		public void onNrSsRsrp(String value) {}

		@Override
		public void onNrSsRsrq(String value) {}

		@Override
		public void onNrSsSinr(String value) {}

		@Override
		public void onWifiDistance(String value) {}

		@Override
		public void onWifiFrequency(String value) {}

		@Override
		public void onWifiLinkSpeed(String value) {}

		@Override
		public void onWifiRssi(String value) {}

		@Override
		public void onWifiSSID(String value) {}
	};

	private boolean isLatLongUpdated = false;
	private EventLoggerThread mEventLogger = null;
	/** TestessionId */
	public String campaignId = null;
	private long startTimeStamp = 0L;
	private long endTimeStamp = 0L;
	private long totalElaspedTime = 0L;
	private long elapsedStartTimeStamp = 0L;
	boolean isGPSEnable = false;
	/** URL to POST data to */
	private String mUploadUrl = null;
	/**
	 * Held as "longitude/latitude", the same order getCurrentCoordinate_New builds. Null means no
	 * fix yet, and checkForHandOver then falls back to "unknown" for both values.
	 */
	public String mLastCapturedCoordinate = null;
	private long previousUploadBytes = 0L;
	private long previousDownloadBytes = 0L;
	/**************************************** Network monitoring and Hand over *****************************************************/
	private String previousNetworkType = "none";
	private String previousDataType = "none";
	private String previousCid = "0";
	private boolean isStreamBuffering = false;

	public String download;
	public String upload;
	public String httpdownload;
	public String httpupload;
	private AlarmManagerBroadcastReceiver alarm;
	private final AlarmCallContinuousBroadcastReceiver alarmcall;
	private boolean canSendData;

	private WindowManager wm;
	private int level;
	WindowManager.LayoutParams parameters;
	private View ll;

	/**
	 * Constructor.
	 *
	 * @param mContext
	 *            Service context
	 * @param config
	 *            CampaignConfig object
	 * @param binder
	 *            CallTestBinder object used to send notification
	 * @param handler
	 *            Handler object for service
	 */
	public Campaign(Context mContext, CampaignConfig config,
					CallTestBinder binder, Handler handler) {
		super(TAG);

		this.mContext = mContext;
		this.mConfig = config;
		this.mBinder = binder;
		this.mServiceHandler = handler;
		mCurrentTest = null;

		// Obtain the (singleton) monitor object
		mNetworkMonitor = NetworkMonitor.getInstance(mContext);
		mPhoneType = mNetworkMonitor.getPhoneType();

		SharedPreferences shared2014preference = PreferenceManager.getDefaultSharedPreferences(mContext); // get the shared preference
		mUploadPref = shared2014preference.getBoolean("UploadPref", false); // obtain the upload specification
		mIndoormap = shared2014preference.getBoolean("IndoorPref", false); // obtain the indoor map specification

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		download = prefs.getString("Download", "unknown");
		upload = prefs.getString("Upload", "unknown");
		httpdownload = prefs.getString("HttpDownload", "unknown");
		httpupload = prefs.getString("HttpUpload", "unknown");
		alarm = new AlarmManagerBroadcastReceiver();
		alarmcall = new AlarmCallContinuousBroadcastReceiver();
		canSendData = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("canSend",true);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	private boolean Runningtestcheck;

	/**
	 * Shared by every Campaign instance. Fields that are only set inside a matched branch keep
	 * their previous value when a later screen text lacks that key.
	 */
	static String RegStatus = "UNKNOWN", BandNr="UNKNOWN", arfcnNr="UNKNOWN", pciNr="UNKNOWN", srb3Nr="UNKNOWN",
			rsrpNr="UNKNOWN", rsrqNr="UNKNOWN", rssiNr="UNKNOWN", avgRSRPNr="UNKNOWN", avgRSRQNr="UNKNOWN", antRsrpDiffNr="UNKNOWN", sinrNr="UNKNOWN",
			riNr="UNKNOWN", cqiNr="UNKNOWN", actAntNr="UNKNOWN",ENDCNr="UNKNOWN",MSTCNr="UNKNOWN",scgFailureCauseNr="UNKNOWN",RAT="UNKNOWN",  bcch="UNKNOWN", RxLvl="UNKNOWN", Tch="UNKNOWN", rxq="UNKNOWN", NOM="UNKNOWN", SerCID="UNKNOWN", SerLAC="UNKNOWN", TimAdv="UNKNOWN", txpwrlvl="UNKNOWN", FreqHopStatus="UNKNOWN", uarfcn="UNKNOWN", ecio="UNKNOWN",psc="UNKNOWN", Rscp="UNKNOWN",
			RSSITX = "UNKNOWN",SIB19="UNKNOWN",Rac="UNKNOWN", RXSE="UNKNOWN", TXSE="UNKNOWN", RBDL_UL="UNKNOWN", MAXRBDL_UL="UNKNOWN", Band="UNKNOWN",vc="UNKNOWN",Rrc="UNKNOWN", BandWidth="UNKNOWN", Dl="UNKNOWN", Ul="UNKNOWN", RI="UNKNOWN", sinr="UNKNOWN", SCID="UNKNOWN",Tx="UNKNOWN", txpwr="UNKNOWN";
	static String RSRPDIFF = "UNKNOWN",SCELLRSRPDIFF = "UNKNOWN",CA = "UNKNOWN",SCNUM = "UNKNOWN",S1Band = "UNKNOWN",S1Bw = "UNKNOWN",S1DL = "UNKNOWN",S1PCI = "UNKNOWN",S1TM = "UNKNOWN",S1RSRP = "UNKNOWN", S1RSRQ = "UNKNOWN", S1SINR = "UNKNOWN";
	static String S2Band = "UNKNOWN",S2Bw = "UNKNOWN",S2DL = "UNKNOWN",S2PCI = "UNKNOWN",S2TM = "UNKNOWN",S2RSRP = "UNKNOWN", S2RSRQ = "UNKNOWN", S2SINR = "UNKNOWN";
	static String S3Band = "UNKNOWN",S3Bw = "UNKNOWN",S3DL = "UNKNOWN",S3PCI = "UNKNOWN",S3TM = "UNKNOWN",S3RSRP = "UNKNOWN", S3RSRQ = "UNKNOWN", S3SINR = "UNKNOWN",DlMcs1="UNKNOWN",DlMcs2="UNKNOWN",UlMcs1="UNKNOWN",pCellTM="UNKNOWN";

	static String chbwNr="UNKNOWN", bwpNr="UNKNOWN", scsNr="UNKNOWN",ssbIndexNr="UNKNOWN", ssbRsrpNr="UNKNOWN";


	static String  txPwrNr="UNKNOWN", enDCTotalTxPwr="UNKNOWN";
	static String DownloadNr="UNKNOWN", DownloadLte="UNKNOWN", uploadNr="UNKNOWN", uploadLte="UNKNOWN", totalDownloadNr="UNKNOWN", totalUploadNr="UNKNOWN";

	static String mcsDlUlNr="UNKNOWN",numLayerNr="UNKNOWN", dlBlerNr="UNKNOWN", pdschSinrNr="UNKNOWN", drbTypeNr="UNKNOWN", bestSsbIndexNr="UNKNOWN", bestRsrpNRr="UNKNOWN";
	/**
	 * Static; set to true only when the service mode screen is about to be opened, and never reset
	 * in this class.
	 */
	private static boolean canOpen = false;

    /**
     * Static and synchronized, so two campaigns cannot build handover batches at the same time. A
     * null database or an empty row list does nothing, and a JSONException ends the call quietly.
     */
    private static synchronized void uploadHandoverData(Context mContext, Database mDb) {
        if (mDb != null) {
            List<ContentValues> rows = mDb.getHandoverData(true);
            if (rows.size() > 0) {
                try {
                    int rowId = 0;
                    JSONObject outputObj = new JSONObject();

                    JSONArray dataRows = new JSONArray();
                    for (ContentValues row : rows) {
                        // rowId starts at 0 and the loop breaks only once it passes 50, so at most
                        // 51 rows (rowId 0 to 50) go into one batch. Any remaining rows are left
                        // for a later call.
                        if (rowId > 50) {
                            break;
                        }
                        JSONObject rowObj = new JSONObject();
                        rowObj.put("ID", row.getAsInteger("ID"));
                        rowObj.put("CampaignId", row.getAsString("CampaignId"));
                        rowObj.put("TimeStamp", row.getAsString("TimeStamp"));
                        rowObj.put("Latitude", row.getAsString("Latitude"));
                        rowObj.put("Longitude", row.getAsString("Longitude"));
                        rowObj.put("PreviousCell", row.getAsString("PreviousCell"));
                        rowObj.put("CurrentCell", row.getAsString("CurrentCell"));
                        rowObj.put("PreviousNetwork", row.getAsString("PreviousNetwork"));
                        rowObj.put("CurrentNetwork", row.getAsString("CurrentNetwork"));
                        rowObj.put("Status", row.getAsString("Status"));
                        rowObj.put("Operator", row.getAsString("Operator"));
                        rowObj.put("MNC", row.getAsString("MNC"));
                        rowObj.put("MCC", row.getAsString("MCC"));
                        rowObj.put("TestType", row.getAsString("TestType"));
                        dataRows.put(rowObj);
                        rowId++;
                    }
                    int length = dataRows.length();
                    if (length > 0) {
                        dataRows.getJSONObject(0).getInt("ID");
                        dataRows.getJSONObject(length - 1).getInt("ID");
                    }
                    outputObj.put("HandoverDetails", dataRows);

                    ApplicationSettings.getPref("url_address", null);
                    outputObj.toString();
                    if (mContext != null) {
                        ConnectionDetector.getInstance(mContext).isOnline();
                    }
                    return;
                } catch (JSONException e) {
                    return;
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign: handleMessage: " + msg);
        // Both names point to the same default preferences, so writes made through one are visible
        // through the other.
        SharedPreferences getpid = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences getAbortpidprev = PreferenceManager.getDefaultSharedPreferences(mContext);
        switch (msg.what) {
            case MSG_BEGIN_CAMPAIGN:
                // canOpen is true only while a campaign is running. Every close path sets it back
                // to false.
                canOpen = true;
                handleBeginCampaign();
                campaignNotClosed = true;
                String TestRunningStatusnew = "testRunningStatusnew";
                SharedPreferences setStat = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editorAbort = setStat.edit();
                editorAbort.putBoolean(TestRunningStatusnew, true);
                editorAbort.apply();
                // The full wake lock keeps the screen and CPU on during the campaign. It is only
                // taken above API 23, so wl stays null on older devices.
                if (Build.VERSION.SDK_INT > 23) {
                    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "rantcell:wakelock");
                    wl.acquire();
                }
                String ServerStatusTxt = "Server status " + ServerStatus.getInstance(mContext).isRunning();
                writeToFile(ServerStatusTxt);
                // The usage-time task runs only when uploads are enabled, the server is up and a
                // next usage time has been stored.
                if (mUploadPref && ServerStatus.getInstance(mContext).isRunning()) {
                    SharedPreferences latestTimeStampPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String latestTimeStamp = latestTimeStampPref.getString("nextTimeUsage", null);
                    if (latestTimeStamp != null) {
                        runTaskForTImeUsage(latestTimeStamp);
                    }
                }
                updateFloatingWindow("Initiating", mIteration + "/" + mConfig.iterations, "");
                // Cleared at the end of setup so that an abort from a previous campaign does not
                // carry over into this one.
                abortRequested = false;
                break;

            case MSG_NEXT_TEST:
                boolean isForceClose = false;
                String ServerStatusTxt1 = "Server status " + ServerStatus.getInstance(mContext).isRunning();
                writeToFile(ServerStatusTxt1);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                isForceClose = settings.getBoolean("forceClose", false);
                // The force-close flag is cleared after the campaign closes, so the next campaign
                // does not shut down on its first check.
                if (isForceClose) {
                    String ss = "Forceclose true 599";
                    writeToFile(ss);
                    mIsForceclosed = true;
                    campaignNotClosed = false;
                    if (mEventLogger != null) {
                        mEventLogger.shutdown();
                    }
                    canOpen = false;
                    closeCampaign(0);
                    SharedPreferences.Editor editor = settings.edit();
                    String ForcecloseKey = "forceClose";
                    editor.putBoolean(ForcecloseKey, false);
                    editor.apply();
                } else {
                    // Abort stops the non-stop schedule first, then the event logger, then service
                    // mode and the overlay, and only then closes the campaign with the aborted
                    // message.
                    if (mIsAborted) {
                        SharedPreferences.Editor abortEditor = getAbortpidprev.edit();
                        abortEditor.putBoolean("Nonstoptest", false);
                        abortEditor.apply();
                        //Cancel the non-stop test alarm
                        AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
                        Intent intent = new Intent(mContext, NonStopTest.class);
                        PendingIntent pIntent = null;
                        // The intent and request code 7845 must match the ones used when the
                        // non-stop alarm was set, otherwise cancel() would find no matching alarm.
                        // From API 31 a PendingIntent must declare whether it is mutable.
                        if (Build.VERSION.SDK_INT >= 31) {
                            pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else if (Build.VERSION.SDK_INT < 31) {
                            pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                        } else {
                            pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        }
                        if (am != null) {
                            am.cancel(pIntent);
                        }
                        campaignNotClosed = false;
                        if (mEventLogger != null) {
                            mEventLogger.shutdown();
                        }
                        canOpen = false;
                        closeServiceMode();
                        if (Settings.canDrawOverlays(mContext)) {
                            closeFloatingWindow();
                        }
                        closeCampaign(R.string.campaign_aborted);
                    } else if ((!mTestTypeIter.hasNext() && mIteration >= mConfig.iterations &&
                            !checkIfCallTestNeedRedialling(getpid)) || isForceClose) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.d("runNextTest: quitting...");
                        campaignNotClosed = false;
                        if (mEventLogger != null) {
                            mEventLogger.shutdown();
                        }
                        canOpen = false;
                        closeServiceMode();
                        if (Settings.canDrawOverlays(mContext)) {
                            closeFloatingWindow();
                        }
                        closeCampaign(0);
                    } else {
                        // The next test is queued before any uploads start, so slow uploads do not
                        // push back the schedule. The delay is in seconds: a delay of 5 gives 5 *
                        // 1000 = 5000 ms before message 3 runs the next test.
                        mHandler.sendEmptyMessageDelayed(MSG_RUN_NEXT_TEST, mConfig.delay * 1000L);
                        if (mUploadPref && canSendData && ServerStatus.getInstance(mContext).isRunning()) {
                            if (!mNetworkMonitor.is2G()) {
                                uploadDynamicEvents();
                                uploadHandoverData(mContext, mDb);
                            }

                            SharedPreferences serviceModePref = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (serviceModePref.getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                writeToFile("Upload from next iteration");
                                if (mDb != null && !mNetworkMonitor.is2G()) {
                                    uploadDynamicEventsRow();
                                }
                            } else {
                                if (mDb != null && !mNetworkMonitor.is2G()) {
                                    uploadDynamicEventsRowWithoutServiceMode();
                                }
                            }
                        }
                    }
                }
                break;

            case MSG_ABORT_CAMPAIGN:
                // Set before cleanup so that other code reading the static flag sees the abort
                // while teardown is still going on.
                abortRequested = true;
                SharedPreferences.Editor editorNStop = getAbortpidprev.edit();
                editorNStop.putBoolean("Nonstoptest", false);
                editorNStop.apply();
                //Cancel the non-stop test alarm
                AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
                Intent intent = new Intent(mContext, NonStopTest.class);
                PendingIntent pIntent = null;
                if (Build.VERSION.SDK_INT >= 31) {
                    pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else if (Build.VERSION.SDK_INT < 31) {
                    pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                }else{
                    pIntent = PendingIntent.getBroadcast(mContext, 7845, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                if (am != null) {
                    am.cancel(pIntent);
                }
                campaignNotClosed = false;
                if (mEventLogger != null) {
                    mEventLogger.shutdown();
                }
                handleAbortCampaign();

                break;

            case MSG_RUN_NEXT_TEST:
                runNextTest();
                String ServerStatusTxt3 = "Server status " + ServerStatus.getInstance(mContext).isRunning();
                writeToFile(ServerStatusTxt3);

                // Runs on every 10th iteration, including iteration 0. Results are not uploaded on
                // 2G, but the eligibility check always runs.
                if (mIteration % 10 == 0) {
                    if (!mNetworkMonitor.is2G()) {
                        uploadTestResults();
                    }
                    eligibilityTask = new CheckEligibilityTask();
                    eligibilityTask.execute(new Void[0]);

                }
                String latestTimeStamppref = null;
                SharedPreferences prefsTest = PreferenceManager.getDefaultSharedPreferences(mContext);
                latestTimeStamppref = prefsTest.getString("nextTimeUsage", null);
                if (latestTimeStamppref != null) {
                    try {
                        // NumberFormat uses the device locale, so grouping separators in the
                        // stored value are read the way that locale writes them. A value that
                        // cannot be parsed is ignored, and only the 10-iteration schedule applies.
                        long ts = NumberFormat.getInstance().parse(latestTimeStamppref).longValue();
                        // Check more often when the next usage time is within ten minutes
                        if (ts <= 600000L) {
                            if (mIteration % 2 == 0) {
                                if (!mNetworkMonitor.is2G()) {
                                    uploadTestResults();
                                }
                                eligibilityTask = new CheckEligibilityTask();
                                eligibilityTask.execute(new Void[0]);
                            }
                        }

                    } catch (ParseException e) {
                        // nothing to do here.
                    }
                }
                uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign.handleMessage(): After run next test; trying to upload campaign events");
                SharedPreferences settings1 = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Read after the test has run, so a change to "canSend" takes effect at the next
                // message 2 upload decision.
                canSendData = settings1.getBoolean("canSend", true);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Takes baseline mobile byte counters and the current network, data type and cell, so later
     * handover checks compare against the values at this point.
     */
    private void initializeHandoverValue() {
        previousUploadBytes = TrafficStats.getMobileTxBytes();
        previousDownloadBytes = TrafficStats.getMobileRxBytes();
        previousNetworkType = mNetworkMonitor.getAdvanceNetworkType();
        previousDataType = mNetworkMonitor.getAdvanceDataType();
        previousCid = mNetworkMonitor.getCid();
        isStreamBuffering = false;
    }

    /**
     * Returns true at most once per failed call, and only when the "EnabledCCT" preference is on.
     * It consumes the failure flag and marks the next call as a redial, so calling it again
     * returns false until another call fails.
     */
    private boolean checkIfCallTestNeedRedialling(SharedPreferences prefs) {
        boolean result = false;
        boolean enable = prefs.getBoolean("EnabledCCT", false);
        if (enable && isPreviousCallFailed) {
            isPreviousCallFailed = false;
            result = true;
            isRedialedCall = true;
        }
        return result;
    }

    /**
     * Does nothing unless service mode is on and the campaign has no stream test. The same
     * condition decides whether the overlay exists.
     */
    private void closeServiceMode() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (settings.getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            if (Build.VERSION.SDK_INT >= 29) {
                // Needs root. On API 29 and later, the service mode app is found by its package
                // name in the calling package lines of the activity dump, and only then is the
                // results screen brought back to the front.
                CommandResult results = Shell.SU.run("dumpsys activity activities | head -15 | grep \"mCallingPackage\"");
                if (results.isSuccessful() && results.getStdout().contains("com.sec.android.RilServiceModeApp")) {
                    Intent indent = new Intent(mContext, OngoingResultsActivity.class);
                    indent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(indent);
                }
            } else {
                CommandResult results = Shell.SU.run("dumpsys activity activities | grep \"mFocusedActivity\" | cut -d . -f 5 | cut -d ' ' -f 1");
                // Older releases compare the trimmed activity name exactly, so any extra output
                // makes the comparison fail and nothing is started.
                if (results.isSuccessful() && results.getStdout().equals("ServiceModeApp")) {
                    Intent indent = new Intent(mContext, OngoingResultsActivity.class);
                    indent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(indent);
                }
            }
        }
    }

    public void openFloatingWindow() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The overlay is created only in service mode without a stream test. Otherwise ll and wm
        // stay unset, and the update and close methods skip their work.
        if (settings.getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            wm = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //inflate your layout
            ll = inflater.inflate(R.layout.popup, null);
            //get your button
            Button btnd = (Button) ll.findViewById(R.id.btnAbort);
            currenttesttxt = (TextView) ll.findViewById(R.id.currenttestTxt);
            iterationstxt = (TextView) ll.findViewById(R.id.iterationTxt);
            detailstxt = (TextView) ll.findViewById(R.id.DetailsTxt);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600);
            ll.setLayoutParams(params);

            // TYPE_APPLICATION_OVERLAY exists only from API 26, so older releases use
            // TYPE_SYSTEM_ALERT.
            int LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            //set layout parameters
            parameters = new WindowManager.LayoutParams(
                    450,
                    900,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            //initial position of the window
            parameters.x = 500;
            parameters.y = 1000;
            parameters.gravity = Gravity.NO_GRAVITY;
            wm.addView(ll, parameters);
            ll.setOnTouchListener(new View.OnTouchListener() {
                final WindowManager.LayoutParams updatedParameters = parameters;
                double x;
                double y;
                double pressedX;
                double pressedY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The window's position and the raw touch point are stored at press
                            // time, so each move sets the position to start + finger offset
                            // instead of adding up small deltas.
                            x = updatedParameters.x;
                            y = updatedParameters.y;
                            pressedX = event.getRawX();
                            pressedY = event.getRawY();
                            wm.updateViewLayout(ll, updatedParameters);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            updatedParameters.x = (int) (x + (event.getRawX() - pressedX));
                            updatedParameters.y = (int) (y + (event.getRawY() - pressedY));
                            wm.updateViewLayout(ll, updatedParameters);
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the touch unconsumed, so the abort button still gets
                    // its click.
                    return false;
                }
            });
            // Aborts the campaign and removes the overlay straight away, without waiting for the
            // close path.
            btnd.setOnClickListener((View v) -> {
                handleAbortCampaign();
                wm.removeView(ll);
            });
        }
    }

    public void updateFloatingWindow(String currenttest, String iteration, String details) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (settings.getBoolean("ServiceModePref", false)) {
            try {
                // ll is null when the overlay was never opened, and then nothing is updated.
                if (!mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && ll != null) {
                    TextView currenttesttxt = (TextView) ll.findViewById(R.id.currenttestTxt);
                    TextView iterationstxt = (TextView) ll.findViewById(R.id.iterationTxt);
                    TextView detailstxt = (TextView) ll.findViewById(R.id.DetailsTxt);
                    // Null or empty text leaves the current label as it is, so callers can update
                    // one field at a time.
                    if (currenttest != null) {
                        if (!currenttest.equals(""))
                            currenttesttxt.setText(currenttest);
                    }
                    if (iteration != null) {
                        if (!iteration.equals(""))
                            iterationstxt.setText(iteration);
                    }
                    if (details != null) {
                        if (!details.equals(""))
                            detailstxt.setText(details);
                    }

                    try {
                        wm.updateViewLayout(ll, parameters);

                    } catch (IllegalArgumentException e) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("window not attached");
                    }
                }
            } catch (Exception ex) {
                String exception = "Error occured while updating floating windows" + ex.toString();
                writeToFile(exception);
            }
        }
    }

    public void closeFloatingWindow() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (settings.getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            if (wm != null) {
                try {
                    // Removing a view that is not attached throws. That is caught, so calling
                    // close twice does no harm.
                    wm.removeView(ll);
                } catch (IllegalArgumentException e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("window not attached");
                }
            }
        }
    }

    /**
     * A campaign with no test type enabled is rejected with a toast and is never started.
     */
    private boolean validate() {
        boolean hasAnyTest = false;
        for (CampaignConfig.TestType type : CampaignConfig.TestType.values()) {
            if (mConfig.hasTest(type)) {
                hasAnyTest = true;
                break;
            }
        }
        if (!hasAnyTest) {
            showToast(mContext.getString(R.string.no_test_configured));
        }
        return hasAnyTest;
    }

    private boolean validate(CampaignConfig config) {
        boolean hasAnyTest = false;
        for (CampaignConfig.TestType type : CampaignConfig.TestType.values()) {
            if (config.hasTest(type)) {
                hasAnyTest = true;
                break;
            }
        }
        if (!hasAnyTest) {
            showToast(mContext.getString(R.string.no_test_configured));
        }
        return hasAnyTest;
    }

    public void startTest() {
        if (!validate()) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        Runningtestcheck = settings.getBoolean("testRunningStatusnew", false);
        // The campaign counts as busy only if the service is running and the running flag is set.
        // A stale flag left over from a killed service does not block a new start.
        if (Utils.isServiceRunning(mContext) && Runningtestcheck) {
            showToast(mContext.getString(R.string.busy));
        } else {
            Intent serviceIntent = new Intent(mContext, CallTestService.class);
            serviceIntent.setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                    .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startService(serviceIntent);
            Intent listIntent = new Intent(mContext, CampaignListActivity.class);
            listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(listIntent);
        }
    }

    public void startStreamNSTest() {
        if (!validate()) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        Runningtestcheck = settings.getBoolean("testRunningStatusnew", false);
        if (Utils.isServiceRunning(mContext) && Runningtestcheck) {
            showToast(mContext.getString(R.string.busy));
        } else {
            Intent serviceIntent = new Intent(mContext, CallTestService.class);
            serviceIntent.setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                    .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startService(serviceIntent);
            // Same as startTest, except that it opens the ongoing results screen instead of the
            // campaign list.
            Intent resultsIntent = new Intent(mContext, OngoingResultsActivity.class);
            resultsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(resultsIntent);
        }
    }

    private void checkNextTest() {
        new AlarmContinuousBroadcastReceiver();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean ran2g = settings.getBoolean("2gTechnologyRan", false);
        boolean ran3g = settings.getBoolean("3gTechnologyRan", false);
        boolean ran4g = settings.getBoolean("4gTechnologyRan", false);
        String currentNetworkTest = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("currentNetworkTest", "null");
        // Schedule the technology change check in one minute while not all technologies have run
        if (currentNetworkTest.equals("OtherNetworks") && (!ran2g || !ran3g || !ran4g)) {
            AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
            Intent intent = new Intent(mContext, TechnologyChangeBroadcastReceiver.class);
            PendingIntent pIntent = null;
            if (Build.VERSION.SDK_INT >= 31) {
                pIntent = PendingIntent.getBroadcast(mContext, 509, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else if (Build.VERSION.SDK_INT < 31) {
                pIntent = PendingIntent.getBroadcast(mContext, 509, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pIntent = PendingIntent.getBroadcast(mContext, 509, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            Calendar calendar = Calendar.getInstance();
            // 60 seconds from now in wall-clock time. RTC_WAKEUP with setExactAndAllowWhileIdle
            // fires even in Doze.
            calendar.add(Calendar.SECOND, 60);
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pIntent);
        }
    }

    /**
     * Waits 10 seconds on a background task, then broadcasts a network type change intent with
     * networkType 9. An interrupt during the wait is ignored and the broadcast still goes out.
     */
    public void changetechnology(final Context context) {
        AsyncTask task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                }
                final Intent setNetworkTypeIntent = new Intent(
                        "gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                setNetworkTypeIntent.putExtra("networkType", 9);
                context.sendBroadcast(setNetworkTypeIntent);
                return null;
            }
        };
        // The task is fire and forget; no reference is kept, so it cannot be cancelled.
        task.execute();
    }

    /**
     * Parses the argument with the default locale's NumberFormat and uses the result directly as a
     * delay in milliseconds. For example, "1,500" in an English locale gives 1500 ms. Nothing
     * converts hours.
     */
    private void runTaskForTImeUsage(String hours) {
        uk.co.talridor.rantcell.freeapppro.common.Log.e("in NextTime Usage");
        long number = 0;
        // If parsing fails, number stays 0 and the upload runs almost at once instead of being
        // skipped.
        try {
            number = NumberFormat.getInstance().parse(hours).longValue();
        } catch (ParseException e) {
        }

        // A negative value skips the scheduling entirely.
        if (number >= 0) {
            final long millisecondsToSeconds = number;
            handler.postDelayed(() -> {
                // Skipped on a 2G network, and it is not rescheduled here, so that time slot is
                // lost.
                if (!mNetworkMonitor.is2G()) {
                    uploadTestResultsOnTime();
                    eligibilityTask = new CheckEligibilityTask();
                    eligibilityTask.execute();
                }

            }, millisecondsToSeconds);

        }
    }

    /**
     * Runs the commands one after another: each command's completion callback starts the next one.
     * The list is consumed as it runs, so the caller's list is empty at the end. An empty list
     * returns at once.
     */
    private void runComamnds(final Shell.Interactive shell, final List<String> commands) {
        if (commands.size() == 0) {
            return;
        }

        try {
            // remove(0) takes the head of the list before adding it, so a callback never runs the
            // same command twice.
            shell.addCommand(
                    commands.remove(0),
                    0,
                    new Shell.OnCommandLineListener() {
                        public void onCommandResult(int commandCode, int exitCode) {
                            // Recursion happens on the callback and does not depend on exitCode,
                            // so a failing command does not stop the rest.
                            runComamnds(shell, commands);
                        }

                        public void onLine(String line) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // mHandler can only be built here, once the looper exists; before this point it is null.
        mHandler = new Handler(getLooper(), this);
        uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign: Created handler: " + mHandler);
        mHandler.sendEmptyMessage(MSG_BEGIN_CAMPAIGN);
    }

    /**
     * Sets up a new campaign: ids, phone number choice, database config, service mode screen,
     * alarms, monitors, and the first upload of the config. If the database cannot be created or
     * configured, it calls closeCampaign instead.
     */
    private void handleBeginCampaign(){
        startTimeStamp = System.currentTimeMillis();
        
        String deviceId = getDeviceId();

        eligibilityTask = new CheckEligibilityTask();
        eligibilityTask.execute();
        // The id has the form deviceId/startMillis, for example "abc/1700000000000". If there is
        // no device id, the stored "null" preference is used, falling back to "empty".
        campaignId = (deviceId == null ? ApplicationSettings.getPref("null", "empty") : deviceId) + "/" + startTimeStamp;

        elapsedStartTimeStamp = System.currentTimeMillis();

        String password = mConfig.savePassword ? mConfig.ftpPassword : null;
        String campaignName = mConfig.campaignName == null ? "UNTITLED" : mConfig.campaignName;

        boolean isCCEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("EnabledCCT", false);
        int numbertobeselected = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("NumberNeedtoBeSelected", 0);

        boolean isDDenabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("DSEnabledCCT", false);
        int selectedNumberIndx = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("DSNumberNeedtoBeSelected", 0);
        String dslist = PreferenceManager.getDefaultSharedPreferences(mContext).getString("DSlist", "");

        mDb = Database.createDatabase(mContext, mConfig.campaignName);

        if (mConfig.phoneNumber != null) {
            // Comma separated numbers with the CCT option on: numbertobeselected picks the zero
            // based entry. An index past the list throws, and it is not caught here.
            if (mConfig.phoneNumber.contains(",") && isCCEnabled) {
                StringTokenizer DualPhoneNo = new StringTokenizer(mConfig.phoneNumber, ",");
                List<String> myList = new ArrayList<String>();
                while (DualPhoneNo.hasMoreTokens()) {
                    String token = DualPhoneNo.nextToken();
                    myList.add(token);
                }
                mobilenumber = myList.get(numbertobeselected);

            } else if (isDDenabled) {
                try {
                    // DSlist holds comma separated "key-value" pairs. The LinkedHashMap keeps
                    // insertion order, so the index picks the n-th key. A duplicate key keeps its
                    // first position.
                    StringTokenizer tokenizer = new StringTokenizer(dslist, ",");

                    // A map to store key-value pairs
                    HashMap<String, String> tokenMap = new LinkedHashMap<>();

                    // Split key-value pairs and store them in the map
                    while (tokenizer.hasMoreTokens()) {
                        String pair = tokenizer.nextToken();
                        String[] keyValue = pair.split("-");
                        // A pair with no "-" throws here; the catch below then clears the DS
                        // preferences.
                        tokenMap.put(keyValue[0], keyValue[1]);
                    }

                    List<String> slotKeyList = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On API levels below N the list stays null, so the get call below throws
                        // and the fallback in the catch is used.
                        slotKeyList = tokenMap.keySet().stream().collect(Collectors.toList());
                    }

                    mobilenumber = slotKeyList.get(selectedNumberIndx);

                } catch (Exception e) {
                    // Any failure turns off the DS selection for good and falls back to the
                    // configured number.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString("DSDN", "");
                    editor.putInt("DSNumberNeedtoBeSelected", 0);
                    editor.putInt("DSTotalCount", 0);
                    editor.putBoolean("DSEnabledCCT", false);
                    editor.apply();
                    mobilenumber = mConfig.phoneNumber;
                }

            } else {
                // Without multi-number selection, the DS preferences are reset every time so a
                // stale selection cannot carry over.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putString("DSDN", "");
                editor.putInt("DSNumberNeedtoBeSelected", 0);
                editor.putInt("DSTotalCount", 0);
                editor.putBoolean("DSEnabledCCT", false);
                editor.apply();
                mobilenumber = mConfig.phoneNumber;
            }
        }

        // Continues only when the database exists and setCampaignConfig reports success; otherwise
        // the campaign is closed with db_creation_failed. The mobilenumber passed here is the one
        // chosen above and may be null if no phone number is configured.
        if (!(mDb == null || !mDb.setCampaignConfig(
                campaignName,
                startTimeStamp,
                0,
                mConfig.apn,
                mConfig.iterations,
                mConfig.delay,
                mConfig.hasPsCallTest,
                mConfig.pingHost,
                mConfig.pingPacketSize,
                mConfig.ftpServer,
                mConfig.ftpUser,
                password,
                mConfig.ftpFilePath,
                mConfig.ftpFileSize,
                mConfig.ftpConnections,
                mConfig.ftpStopTime,
                mConfig.httpServer,
                mConfig.httpUploadServer,
                mobilenumber,
                mConfig.callDuration,
                mConfig.smsPhoneNumber,
                mConfig.smsWaitDuration,

                mConfig.streamUrl,
                mConfig.streamRes,
                mConfig.httpUploadFileSize,
                mConfig.httpConnections,
                mConfig.httpStopTime,
                mConfig.isSsvModeSelected,
                mConfig.isDefaultFTPServer,

                mConfig.isSurveyTest,
                mConfig.webtestURL,
                mConfig.iperfUrl,
                mConfig.iperfDuration,
                mConfig.isUploadSelectedForIperf,
                mConfig.iperfIsUDPSelected,
                mConfig.iperfBandwidth
        ))) {
            if (mConfig.isSsvModeSelected) {
                updateDbWithSsvCellDetails();
            }
            // Must run after mDb is set up, because it writes the coordinates into the database.
            saveLatitudeAndLongitude();

            // Whether to open the service mode screen through a root broadcast
            boolean check = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false);

            // Only checks the permission; the floating window is not shown without it.
            boolean overlayPermission = Settings.canDrawOverlays(Campaign.this.mContext);
            if (overlayPermission)
                openFloatingWindow();

            if (check) {
                // The service mode screen is not opened for stream tests or indoor map campaigns.
                // On Q and later, the broadcast names the service mode package and createClick
                // follows; on older levels it is sent without a package.
                if (!abortRequested) {
                    if (!mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                        canOpen = true;
                        if (!this.mIndoormap) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Shell.SU
                                        .run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://0011 com.sec.android.RilServiceModeApp");
                                createClick();
                            } else {
                                Shell.SU
                                        .run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://0011");
                            }
                        }
                    }
                }
            }
            // Any earlier stream limit alarm is always cancelled first, so at most one is active,
            // and only when this campaign has a stream test.
            if (alarmcall != null) {
                alarmcall.CancelStreamTestLimitAlarm(mContext);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                if (alarmcall != null) {
                    // sets alarm for stopping the test running
                    alarmcall.SetStreamLimitTimeout(mContext);
                }
            }

            startNetworkMonitor();


            updateDynamicEvents();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putString("CampaignName", mConfig.campaignName);
            editor.apply();
            // The CampaignName preference is written before listeners are told about the new
            // campaign.
            mBinder.onNewCampaign(mConfig);

            mUploadPref = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("UploadPref", false);
            String Email = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);
            // The event logger starts only after continueBeginCampaign returns.
            continueBeginCampaign();
            mEventLogger = new EventLoggerThread(Campaign.this);
            mEventLogger.start();
            writeToFile("Db created with name :" + PreferenceManager.getDefaultSharedPreferences(mContext).getString("dbNameCreated", null));

            // The same condition is checked again below. canSendData and the server status are
            // read twice, and the second result decides.
            if (canSendData && ServerStatus.getInstance(mContext).isRunning()) {

                String url_address = ApplicationSettings.getPref("url_address", null);
                mUploadUrl = url_address + "/service/testresults";
                uk.co.talridor.rantcell.freeapppro.common.Log.d("Campaign.handleMessage(): At starting of campaign trying to upload campaign config" + mUploadUrl);
                mPhoneType = mNetworkMonitor.getPhoneType();
                String operatorName = mNetworkMonitor.getOpName();

                // A null operator name would throw here; the exception is not caught, because this
                // line is outside the try block.
                if (operatorName.equals(""))
                    operatorName = "UNKNOWN";

                String mcc = mNetworkMonitor.getMcc();
                if (mcc == null)
                    mcc = "UNKNOWN";
                String mnc = mNetworkMonitor.getMnc();
                if (mnc == null)
                    mnc = "UNKNOWN";

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String ip = prefs.getString("ISP_IP", "unknown");
                String publicipcountry = prefs.getString("ISP_COUNTRY", "unknown");
                String isp = prefs.getString("ISP", "unknown");

                if (canSendData && ServerStatus.getInstance(mContext).isRunning()) {
                    try {
                        TestResultDto r = new TestResultDto();

                        if (mConfig.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                            r.CallTest_Duration = mConfig.callDuration;
                            if (isAppProEdition) {
                                r.CallTest_PhoneNumber = mobilenumber;
                            } else {
                                // The free edition replaces every digit with '*', for example "+44
                                // 123" becomes "+** ***". A null number throws, and the catch
                                // below drops the whole upload.
                                r.CallTest_PhoneNumber = mobilenumber.replaceAll("[0-9]", "*");
                            }
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.SMS_TEST)) {

                            r.SmsTest_Duration = mConfig.smsWaitDuration;
                            if (isAppProEdition) {
                                r.SmsTest_PhoneNumber = mConfig.smsPhoneNumber;
                            } else {
                                r.SmsTest_PhoneNumber = mConfig.smsPhoneNumber.replaceAll("[0-9]", "*");
                            }
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                            r.StreamTest_VideoId = mConfig.streamUrl;
                            r.StreamTest_VideoDuration = 0;
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST)) {
                            r.PingTest_Host = mConfig.pingHost;
                            r.PingTest_PacketSize = mConfig.pingPacketSize;
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                            r.HttpWebTest_WebUrl = mConfig.webtestURL;
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                            r.IperfTest_Url = mConfig.iperfUrl;
                            r.IperfTest_Duration = mConfig.iperfDuration;
                            r.IperfTest_Bandwidth = mConfig.iperfBandwidth;
                            r.IperfTest_IsUdp = mConfig.iperfIsUDPSelected;
                            r.IperfTest_IsUpload = mConfig.isUploadSelectedForIperf;

                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                            // The free edition reports a region name instead of the server address
                            String ipAddress = "";
                            String mNetworkOperator = mConfig.ftpServer;
                            // Only the free edition uses the region label; any server not in the
                            // list is reported as "users server". A null ftpServer throws.
                            switch (mNetworkOperator) {
                                case "203.0.113.1":
                                    ipAddress = "Default";
                                    break;

                                case "203.0.113.2":
                                    ipAddress = "Brasil";
                                    break;

                                case "203.0.113.3":
                                    ipAddress = "Europe";
                                    break;

                                case "203.0.113.4":
                                    ipAddress = "Singapore";
                                    break;

                                case "203.0.113.5":
                                    ipAddress = "Ohio";
                                    break;

                                case "203.0.113.6":
                                    ipAddress = "Ireland";
                                    break;

                                case "203.0.113.7":
                                    ipAddress = "London";
                                    break;

                                case "203.0.113.8":
                                    ipAddress = "Australia";
                                    break;

                                case "203.0.113.9":
                                    ipAddress = "Virginia";
                                    break;

                                case "203.0.113.10":
                                    ipAddress = "India";
                                    break;

                                case "203.0.113.11":
                                    ipAddress = "Dallas";
                                    break;

                                case "203.0.113.12":
                                    ipAddress = "CA";
                                    break;

                                default:

                                    ipAddress = "users server";

                                    break;
                            }

                            if (isAppProEdition) {
                                r.SpeedTest_FtpHost = mConfig.ftpServer;
                            } else {
                                r.SpeedTest_FtpHost = ipAddress;
                            }
                            // Sizes are in bytes, with KB and MB as powers of 1024. For example,
                            // 5mb gives 5 × 1048576 = 5242880. An unlisted file name leaves
                            // downloadFileSize as it was; if it is still " ", the size is read
                            // from the database config below.
                            switch (mConfig.ftpFilePath) {
                                case "5mb.txt":
                                    downloadFileSize = "5242880";
                                    break;
                                case "1mb.txt":
                                    downloadFileSize = "1048576";
                                    break;
                                case "10mb.txt":
                                    downloadFileSize = "10485760";
                                    break;
                                case "15mb.txt":
                                    downloadFileSize = "15728640";
                                    break;
                                case "20mb.txt":
                                    downloadFileSize = "20971520";
                                    break;
                                case "50kb.txt":
                                    downloadFileSize = "51200";
                                    break;
                                case "100kb.txt":
                                    downloadFileSize = "102400";
                                    break;
                                case "150kb.txt":
                                    downloadFileSize = "153600";
                                    break;
                                case "200kb.txt":
                                    downloadFileSize = "204800";
                                    break;
                                case "300kb.txt":
                                    downloadFileSize = "307200";
                                    break;
                                case "50mb.txt":
                                    downloadFileSize = "6553600";
                                    break;
                                case "100mb.txt":
                                    downloadFileSize = "13107200";
                                    break;
                                case "200mb.txt":
                                    downloadFileSize = "209715200";
                                    break;
                                case "1.5gb.txt":
                                    downloadFileSize = "1610612736";
                                    break;
                            }
                            // Only the exact single space string makes it read the size from the
                            // database config.
                            if (!downloadFileSize.equals(" ")) {
                                r.SpeedTest_FtpDownloadSize = downloadFileSize;
                            } else {
                                r.SpeedTest_FtpDownloadSize = String.valueOf(Database.getFtpDownloadSize(mDb.getConfigCursor()));
                            }
                            r.SpeedTest_FtpUploadSize = mConfig.ftpFileSize;
                            r.SpeedTest_FtpNrConnections = mConfig.ftpConnections;
                            r.SpeedTest_FtpStopTime = mConfig.ftpStopTime;
                        }
                        if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                            r.SpeedTest_HttpHost = mConfig.httpServer;
                            r.SpeedTest_HttpDownloadSize = Database.getHttpDownloadSize(mDb.getConfigCursor());
                            r.SpeedTest_HttpUploadSize = mConfig.httpUploadFileSize;
                            r.SpeedTest_HttpUploadHost = mConfig.httpUploadServer;
                            r.SpeedTest_HttpConnections = mConfig.httpConnections;
                            r.SpeedTest_HttpStopTime = mConfig.httpStopTime;
                        }
                        // CampaignName is built as mcc + mnc + "_" + operator, for example
                        // "23410_UNKNOWN". The user's own name goes in UsersTestName, and a name
                        // of exactly " " is treated as untitled.
                        String usersTestName = mConfig.campaignName != null && !mConfig.campaignName.equals(" ") ? mConfig.campaignName : "UNTITLED";
                        r.DeviceId = getDeviceId();

                        r.CampaignName = mcc + mnc + "_" + operatorName;
                        r.NrOfIterations = mConfig.iterations;
                        r.DelayBetweenIterations = mConfig.delay;
                        r.StartTimeStamp = startTimeStamp;
                        r.EndTimeStamp = endTimeStamp;
                        // Both elapsed fields get the same total.
                        r.ElapsedTimeUpdates = totalElaspedTime;
                        r.TotalElapsedTime = totalElaspedTime;
                        r.CampaignId = campaignId;
                        r.Status = "EXECUTING";
                        r.UploadedTime = System.currentTimeMillis();
                        r.UsersTestName = usersTestName;
                        r.UserEmail = Email;
                        r.Locale = Locale.getDefault().toString();
                        r.DeviceName = getDeviceName();
                        r.PublicIpCountry = publicipcountry;
                        r.LocationType = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE).getString("TestType", "Unknown");
                        r.Isp = isp;
                        r.Isp_Country = publicipcountry;
                        r.Ip = ip;
                        if (isAppProEdition) {
                            r.PingTest_ResolvedIPAddress = "resolving..";
                        } else {
                            r.PingTest_ResolvedIPAddress = "Free version app's test Resolved ip";
                        }
                        r.AppVersion = getAppVersion();
                        if (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                            r.PhoneType = "CDMA";
                        } else if (mPhoneType == TelephonyManager.PHONE_TYPE_GSM || mPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                            r.PhoneType = "GSM";
                        } else {
                            r.PhoneType = "SIP";
                        }


                        // mDb is used here before the null check below.
                        if (this.mDb.getIndoorCount() > 0) {

                            SharedPreferences sharedPreferences = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
                            r.placeName = sharedPreferences.getString("placename", "unknown");
                            r.cLat = sharedPreferences.getString("latitude", "unknown");
                            r.cLong = sharedPreferences.getString("longitude", "unknown");
                            r.cFloorId = sharedPreferences.getString("floorid", "unknown");

                        }

                        r.IsSsvTest = mConfig.isSsvModeSelected;

                        if (mDb != null) {
                            String[] latlong = mDb.getLatLong();
                            r.latitude = latlong[0];
                            r.longitude = latlong[1];
                        }

                        String serializable = gson.toJson(r);

                        Log.d("mapdetails", "handleBeginCampaign: 1" + serializable);
                        // The serialized config is only queued when the device is offline or the
                        // server is down. When online, nothing in this block sends it.
                        if (!ConnectionDetector.getInstance(mContext).isOnline() || !ServerStatus.getInstance(mContext).isRunning()) {
                            failedUploads.add(serializable);
                        }


                    } catch (Exception e) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onHandleBeginCampaign(): Campaign config ", e);
                    }

                }

            }
        } else {
            closeCampaign(R.string.db_creation_failed);
        }
    }

    /**
     * Records the campaign position once per Campaign. The last GPS fix wins; the stored indoor
     * map point is used only when no GPS fix was written and indoor records exist.
     */
    private void saveLatitudeAndLongitude() {
        // This call uses mDb before the null check.
        Log.d("savelatlong", "saveLatitudeAndLongitude: " + isLatLongUpdated + "  " + mContext + "   " + mDb.getIndoorCount());
        if (mDb != null && mLastCapturedCoordinate != null && !isLatLongUpdated) {
            // Skip coordinates that carry no real position
            if (!(mLastCapturedCoordinate.contains("0/0") || mLastCapturedCoordinate.contains("0.0/0.0") || mLastCapturedCoordinate.equals("unknown/unknown"))) {
                String latitude = mLastCapturedCoordinate.split("/")[0];
                String longitude = mLastCapturedCoordinate.split("/")[1];


                mDb.setLatLong(latitude, longitude);
                isLatLongUpdated = true;
            }

        }
        // Runs only when the GPS branch did not set the flag, so an indoor point never overwrites
        // a GPS fix.
        if (mDb != null && !isLatLongUpdated && mContext != null && mDb.getIndoorCount() > 0) {

            SharedPreferences sharedPreferences = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
            String dlatitude = sharedPreferences.getString("latitude", "unknown");
            String dlongitude = sharedPreferences.getString("longitude", "unknown");
            mDb.setLatLong(dlatitude, dlongitude);
            isLatLongUpdated = true;
        }
    }

    /**
     * Returns null when the stored "CellDetails" value is missing or not a JSON array. Callers
     * must null-check.
     */
    private JSONArray getCellDetail() {
        String clientLogpath = PreferenceManager.getDefaultSharedPreferences(mContext).getString("CellDetails", "");
        JSONArray clientLog = null;
        try {
            clientLog = new JSONArray(clientLogpath);
        } catch (JSONException ex) {
            clientLog = null;
        }
        return clientLog;
    }

    /**
     * Nothing is added when the preference does not parse or no database is attached.
     */
    private void updateDbWithSsvCellDetails() {
        if (getCellDetail() != null) {
            JSONArray clientLog = getCellDetail();
            if (mDb != null) {
                mDb.addedMultipleData(clientLog);
            }
        }
    }

    /**
     * Returns the first capture group with underscores removed, or "UNKNOWN" when nothing matches,
     * the group is empty, or it contains "--". The '.' does not cross line breaks, so "(.*)"
     * captures to the end of the matched line. For example, "BAND:_3" gives "3".
     */
    private String PatternMatcher(String s, String expr) {
        Pattern p = Pattern.compile(expr);
        Matcher m = p.matcher(s);

        String bandString = "UNKNOWN";

        if (m.find()) {
            if (m.group(1) != null) {
                bandString = m.group(1).replace("_", "");
            }
        }

        if (bandString.equals("") || bandString.contains("--"))
            bandString = "UNKNOWN";

        return bandString;
    }

    private void samsungA10SPattern(String om) {
        Band = PatternMatcher(om, "BAND:(.*)");
        sinr = PatternMatcher(om, "SNR:(.*)");
        BandWidth = PatternMatcher(om, "BW:(.*)");
        txpwr = PatternMatcher(om, "Tx Pwr:(.*)");

        // Both "AMR-NB " and "AMR NB " spellings are accepted, and the result is normalised to the
        // "AMR-NB " prefix.
        vc = PatternMatcher(om, "AMR-NB (.*)");
        if (!vc.equals("UNKNOWN")) {
            vc = "AMR-NB " + vc;
        } else {
            vc = PatternMatcher(om, "AMR NB (.*)");
            if (!vc.equals("UNKNOWN")) {
                vc = "AMR-NB " + vc;
            }
        }

        // When both are present, the speech version goes first, separated by two spaces. For
        // example, "V2" and "AMR-NB 12.2" give "V2  AMR-NB 12.2".
        String vc1 = PatternMatcher(om, "Speech VER:(.*)");

        if (!vc1.equals("UNKNOWN")) {
            if (vc.equals("UNKNOWN")) {
                vc = vc1;
            } else {
                vc = vc1 + "  " + vc;
            }
        }

        // "LTE RRC: " is tried before "RRC:" because the shorter pattern would also match the LTE
        // line. The precedence is LTE, then WCDMA, then GSM1800, then GSM900.
        String rrcLTE = PatternMatcher(om, "LTE RRC: (.*)");

        if (!rrcLTE.equals("UNKNOWN")) {
            // Keeps only the first space-separated word of the LTE RRC state.
            Rrc = rrcLTE.split(" ")[0];
        } else {
            String rrcWCDMA = PatternMatcher(om, "RRC:(.*)");

            if (!rrcWCDMA.equals("UNKNOWN")) {
                // Keeps only the text before the first comma of the WCDMA RRC state.
                Rrc = rrcWCDMA.split(",")[0];
            } else {
                String GSm1800 = PatternMatcher(om, "GSM1800 :(.*)");

                // A GSM match overrides any Band already parsed from "BAND:" with the GSM band
                // name.
                if (!GSm1800.equals("UNKNOWN")) {
                    Rrc = GSm1800;
                    Band = "GSM1800";
                } else {
                    String GSm900 = PatternMatcher(om, "GSM900 :(.*)");
                    if (!GSm900.equals("UNKNOWN")) {
                        Rrc = GSm900;
                        Band = "GSM900";
                    }

                }
            }
        }

        String a[] = null;

        bcch = PatternMatcher(om, "BCCH: (\\d*)");

        String lacdata = PatternMatcher(om, "LAC: (.*)");
        if (!lacdata.equals("UNKNOWN")) {
            a = lacdata.split(" ");
            Rac = a[2].replace("RAC:", "");
        }

        // Expects comma-separated RxL, RxQ and TxL parts in that order. Only RxQ is trimmed.
        String status = PatternMatcher(om, "RxL:(.*)");
        if (!status.equals("UNKNOWN")) {
            a = status.split(",");
            RxLvl = a[0];
            rxq = a[1].replace("RxQ:", "").trim();
            txpwrlvl = a[2].replace("TxL:", "");
        }

        String sig = PatternMatcher(om, "RX: (.*)");

        if (!sig.equals("UNKNOWN")) {
            a = sig.split(" ");
            RSSITX = a[1].replace("RI:", "");
        }

        // This is a fallback to the digits after "Band:", used only when neither "BAND:" nor a GSM
        // line produced a band.
        if (Band.equals("UNKNOWN")) {
            Band = PatternMatcher(om, "Band:(\\d*)");

        }

        String statusWcdma = PatternMatcher(om, "Eclo:(.*)");
        if (!statusWcdma.equals("UNKNOWN")) {
            a = statusWcdma.split(" ");
            ecio = a[0];
            Rscp = a[1].replace("RSCP:", "");
        }

        String pcsSig = PatternMatcher(om, "PSC:(.*)");
        if (!pcsSig.equals("UNKNOWN")) {
            a = pcsSig.split(" ");
            psc = a[0];
        }


        SIB19 = PatternMatcher(om, "SIB19(.*)");

    }

    /**
     * Synchronized so that concurrent calls do not build overlapping batches from the same
     * failed-event rows. A JSONException from building a batch abandons the whole call silently.
     */
    private synchronized void uploadDynamicEvents() {

        try {
            // Stream-test campaigns read the stream events table and use the
            // "StreamCampaignEvents" key. All other campaigns use the general events table under
            // "CampaignEvents".
            if (this.mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                String mailid = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);
                JSONObject toSend = new JSONObject();
                JSONArray mCampaignEvents = new JSONArray();
                List<ContentValues> mCampaignEvents1 = Database.getAllStreamCampaignEventsFailed(this.mDb);
                int tempLoopCount = 0;
                // A null list is treated as empty. At most 1500 events are sent per call, so a
                // larger backlog needs repeated calls.
                int count = mCampaignEvents1 != null ? mCampaignEvents1.size() : 0;
                if (count < 1500)
                    tempLoopCount = count;
                else
                    tempLoopCount = 1500;

                for (int i = 0; i < tempLoopCount; i++) {
                    ContentValues event = mCampaignEvents1.get(i);
                    ContentValues event2 = mCampaignEvents1.get(0);
                    JSONObject jEvent = new JSONObject();

                    jEvent.put("CampaignId", this.campaignId);
                    // getAsLong returns a Long, so unboxing here throws if the row has no
                    // timestamp. The same applies to iteration and flag.
                    jEvent.put("TimeStamp", event.getAsLong("timestamp").longValue());
                    jEvent.put("DlByteRate", event.getAsString("dlbyterate"));
                    jEvent.put("Coordinate", event.getAsString("coordinate"));
                    jEvent.put("Status", event.getAsString("streamteststatus"));
                    jEvent.put("Iteration", event.getAsLong("iteration").longValue());
                    jEvent.put("Resolution", event.getAsString("videoresolution"));
                    jEvent.put("UserEmail", mailid);

                    int flag = event.getAsInteger("flag");
                    int temp1 = event2.getAsInteger("flag");

                    mCampaignEvents.put(i, jEvent);
                }


                // An empty batch is never sent, and nothing is logged for it.
                if (tempLoopCount > 0) {
                    toSend.put("StreamCampaignEvents", mCampaignEvents);
                    String params1 = toSend.toString();
                    String url_address = ApplicationSettings.getPref("url_address", null);

                    try {
                        // Posting is only attempted when the device is online and the server
                        // reports running. Otherwise the failure is only written to the log file.
                        if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(this.mContext).isRunning()) {

                            writeToFile("CE table posting initiated in upload dynamic events function!");

                        } else {

                            writeToFile("Campaign events failed to upload due to connection failure or Server status");

                        }

                    } catch (Exception e) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                        writeToFile("Campaign events failed to upload and exception is " + e);
                    }
                }
            } else {
                // The email may be null when the preference was never set. The "UserEmail" value
                // then carries no address.
                String mailid = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);
                JSONObject jCampaign = new JSONObject();
                JSONArray mCampaignEvents = new JSONArray();
                List<ContentValues> mCampaignEvents1 = mDb.getAllCampaignEventsFailed(this.mDb);
                int tempLoopCount = 0;
                int count = mCampaignEvents1 != null ? mCampaignEvents1.size() : 0;
                if (count < 1500)
                    tempLoopCount = count;
                else
                    tempLoopCount = 1500;

                for (int i = 0; i < tempLoopCount; i++) {
                    ContentValues event = mCampaignEvents1.get(i);
                    ContentValues event2 = mCampaignEvents1.get(0);
                    JSONObject jEvent = new JSONObject();
                    jEvent.put("CampaignId", this.campaignId);
                    jEvent.put("TimeStamp", event.getAsLong("timestamp").longValue());
                    jEvent.put("Param", event.getAsString("value"));
                    jEvent.put("Value", event.getAsString("coordinate"));
                    // Iperf jitter, datagram loss and the unit-converted bitrate are added only
                    // for campaigns that include an iperf test.
                    if (this.mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                        String temp = UtilsFunction.getbitrateUnitconversionforIperf(event.getAsString("BitRate"));
                        String jitter = event.getAsString("jitter");
                        String loss = event.getAsString("loss_VS_Total_DataGrams");
                        jEvent.put("IperfJitter", jitter);
                        jEvent.put("datagrams", loss);
                        jEvent.put("Bitrate", temp);
                    }
                    jEvent.put("Coordinate", event.getAsString("param"));
                    jEvent.put("Iteration", event.getAsLong("iteration").longValue());
                    jEvent.put("TestType", event.getAsString("testtype"));
                    jEvent.put("UserEmail", mailid);

                    mCampaignEvents.put(i, jEvent);

                    int flag = event.getAsInteger("flag");
                    int temp1 = event2.getAsInteger("flag");

                    Log.d("indoor1", "uploadDynamicEvents: " + mCampaignEvents);
                }

                if (tempLoopCount > 0) {
                    jCampaign.put("CampaignEvents", mCampaignEvents);
                    String params1 = jCampaign.toString();
                    String url_address = ApplicationSettings.getPref("url_address", null);

                    try {
                        if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(this.mContext).isRunning()) {

                            writeToFile("CE table posting initiated in upload dynamic events function!");

                            this.mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);
                        } else {

                            writeToFile("Campaign events failed to upload due to connection failure or Server status");

                        }
                    }  catch (Exception e) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                        writeToFile("Campaign events failed to upload and exception is "+e);
                    }
                }

            }
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the stored failed campaign event rows and converts up to 1500 of them into three
     * parallel JSON arrays: network events, service mode logs and neighbour cell info. It then
     * attempts an upload when the device is online and the server is running. The user email comes
     * from default preferences and may be null, in which case the UserEmail key is dropped from
     * every object.
     */
    private void uploadDynamicEventsRow () {
        try {
            // The email is read once per batch and applied to every object, so all rows in one
            // upload carry the same value.
            String emailId = PreferenceManager.getDefaultSharedPreferences ( mContext ).getString ( "Email", null );
            JSONObject dynamicEventsJo = new JSONObject ();
            JSONArray dynamicEventsJa = new JSONArray ();
            JSONArray dynamicEventsJaSm = new JSONArray ();
            JSONArray dynamicEventsJaNCI = new JSONArray ();
            writeToFile("CE table posting initiated in upload dynamic events function from upload dynamic events row!");
            List<ContentValues> failedCampaignEventsList = Database.getAllCampaignEventsFailedRow ( mDb );
            int numRow = (failedCampaignEventsList != null ? failedCampaignEventsList.size () : 0);
            // At most 1500 rows are sent per upload
            numRow = (numRow < 1500 ? numRow : 1500);
            ContentValues values;
            ContentValues firstRowValue;
            for (int rowId = 0; rowId < numRow; rowId++) {
                values = failedCampaignEventsList.get ( rowId );
                // Row 0 is read again on every iteration. The loop only runs when numRow is at
                // least 1, so index 0 always exists here.
                firstRowValue = failedCampaignEventsList.get ( 0 );
                JSONObject dynamicEventsJobj = new JSONObject ();
                JSONObject dynamicEventsJobjsm = new JSONObject ();
                dynamicEventsJobj.put ( "CampaignId", campaignId );
                // timestamp and iteration are unboxed. A row lacking either throws a
                // NullPointerException, which the JSONException handler does not catch, so it
                // leaves this method.
                dynamicEventsJobj.put ( "TimeStamp", values.getAsLong ( "timestamp" ).longValue () );
                dynamicEventsJobj.put ( "GENERATION", values.getAsString ( "GENERATION" ) );
                dynamicEventsJobj.put ( "DATA", values.getAsString ( "DATA" ) );
                dynamicEventsJobj.put ( "OPERATOR", values.getAsString ( "OPERATOR" ) );
                dynamicEventsJobj.put ( "OPERATORNAME", values.getAsString ( "OPERATORNAME" ) );
                dynamicEventsJobj.put ( "CID", values.getAsString ( "CID" ) );
                dynamicEventsJobj.put ( "RNCID", values.getAsString ( "RNCID" ) );
                dynamicEventsJobj.put ( "LAC", values.getAsString ( "LAC" ) );
                dynamicEventsJobj.put ( "RSSI", values.getAsString ( "RSSI" ) );
                dynamicEventsJobj.put ( "PSC", values.getAsString ( "PSC" ) );
                dynamicEventsJobj.put ( "ECNO", values.getAsString ( "ECNO" ) );
                dynamicEventsJobj.put ( "lteRSRP", values.getAsString ( "lteRSRP" ) );
                dynamicEventsJobj.put ( "lteRSRQ", values.getAsString ( "lteRSRQ" ) );
                dynamicEventsJobj.put ( "ltePCI", values.getAsString ( "ltePCI" ) );
                // The JSON key and the column name differ in several places: lteSNR reads SNR,
                // nrPci reads nrPCI, uArfcn reads utmsArfcn, bcchArfcn reads gsmArfcn and wifiSSID
                // reads SSID___BSSID. Renaming either side alone breaks the mapping.
                dynamicEventsJobj.put ( "lteSNR", values.getAsString ( "SNR" ) );
                dynamicEventsJobj.put ( "lteCQI", values.getAsString ( "lteCQI" ) );
                dynamicEventsJobj.put ( "LONGITUDE", values.getAsString ( "LONGITUDE" ) );
                dynamicEventsJobj.put ( "LATITUDE", values.getAsString ( "LATITUDE" ) );
                dynamicEventsJobj.put ( "Iteration", values.getAsLong ( "iteration" ).longValue () );
                // A null column value removes the key from the object instead of sending JSON
                // null, so the server must treat an absent key as an empty field.
                dynamicEventsJobj.put ( "TestType", values.getAsString ( "testtype" ) );
                dynamicEventsJobj.put ( "UserEmail", emailId );
                dynamicEventsJobj.put ( "nrCsiRsrp", values.getAsString ( "nrCsiRsrp" ) );
                dynamicEventsJobj.put ( "nrCsiRsrq", values.getAsString ( "nrCsiRsrq" ) );
                dynamicEventsJobj.put ( "nrCsiSinr", values.getAsString ( "nrCsiSinr" ) );
                dynamicEventsJobj.put ( "nrSsRsrp", values.getAsString ( "nrSsRsrp" ) );
                dynamicEventsJobj.put ( "nrSsRsrq", values.getAsString ( "nrSsRsrq" ) );
                dynamicEventsJobj.put ( "nrSsSinr", values.getAsString ( "nrSsSinr" ) );
                dynamicEventsJobj.put ( "nrPci", values.getAsString ( "nrPCI" ) );
                dynamicEventsJobj.put ( "nrArfcn", values.getAsString ( "nrArfcn" ) );
                dynamicEventsJobj.put ( "nrCi", values.getAsString ( "nrCi" ) );
                dynamicEventsJobj.put ( "lteEArfcn", values.getAsString ( "lteEarfcn" ) );
                dynamicEventsJobj.put ( "uArfcn", values.getAsString ( "utmsArfcn" ) );
                dynamicEventsJobj.put ( "bcchArfcn", values.getAsString ( "gsmArfcn" ) );
                dynamicEventsJobj.put ( "bsic", values.getAsString ( "BSIC" ) );
                dynamicEventsJobj.put ( "wifiSSID", values.getAsString ( "SSID___BSSID" ) );
                dynamicEventsJobj.put ( "wifiFrequency", values.getAsString ( "Wifi_Frequency" ) );
                dynamicEventsJobj.put ( "wifiRssi", values.getAsString ( "Wifi_Rssi" ) );
                dynamicEventsJobj.put ( "wifiLinkSpeed", values.getAsString ( "Wifi_Link_Speed" ) );
                dynamicEventsJobj.put ( "CallType", values.getAsString ( "CallType" ) );
                dynamicEventsJobj.put ( "GpsSpeed", values.getAsString ( "GpsSpeed" ) );
                dynamicEventsJobj.put ( "GpsAltitude", values.getAsString ( "GpsAltitude" ) );

                // The service mode object repeats CampaignId, TimeStamp and Iteration so that each
                // log can be joined to its network event on the server.
                dynamicEventsJobjsm.put ( "CampaignId", campaignId );
                dynamicEventsJobjsm.put ( "TimeStamp", values.getAsLong ( "timestamp" ).longValue () );
                dynamicEventsJobjsm.put ( "SINR", values.getAsString ( "SINR" ) );
                dynamicEventsJobjsm.put ( "BAND", values.getAsString ( "BAND" ) );
                dynamicEventsJobjsm.put ( "DLUL", values.getAsString ( "DLUL" ) );
                dynamicEventsJobjsm.put ( "BW", values.getAsString ( "BW" ) );
                dynamicEventsJobjsm.put ( "Tx_Pwr", values.getAsString ( "Tx_Pwr" ) );
                dynamicEventsJobjsm.put ( "uarfcn", values.getAsString ( "uarfcn" ) );
                dynamicEventsJobjsm.put ( "ECIo", values.getAsString ( "ECIo" ) );
                dynamicEventsJobjsm.put ( "RSCP_CPICH", values.getAsString ( "RSCP_CPICH" ) );
                dynamicEventsJobjsm.put ( "BCCH_arfcn", values.getAsString ( "BCCHarfcn" ) );
                dynamicEventsJobjsm.put ( "TCH_Rx_Lvl", values.getAsString ( "TCHRxLvl" ) );
                dynamicEventsJobjsm.put ( "Rx_Q", values.getAsString ( "RxQ" ) );
                dynamicEventsJobjsm.put ( "TX_PWR_Lvl", values.getAsString ( "TX_PWR_Lvl" ) );
                dynamicEventsJobjsm.put ( "Iteration", values.getAsLong ( "iteration" ).longValue () );
                String testType = values.getAsString ( "testtype" );
                dynamicEventsJobjsm.put ( "TestType", testType );
                String voiceCodec = values.getAsString ( "VC" );
                // The VC value is only meaningful for call tests
                if (!testType.equals ( "CallTest" )) {
                    voiceCodec = "UNKNOWN";
                }
                dynamicEventsJobjsm.put ( "VC", voiceCodec );
                dynamicEventsJobjsm.put ( "RXSE", values.getAsString ( "RXSE" ) );
                dynamicEventsJobjsm.put ( "TXSE", values.getAsString ( "TXSE" ) );
                dynamicEventsJobjsm.put ( "RB", values.getAsString ( "RB" ) );
                dynamicEventsJobjsm.put ( "MAXRB", values.getAsString ( "MAXRB" ) );
                dynamicEventsJobjsm.put ( "RAC", values.getAsString ( "RAC" ) );
                dynamicEventsJobjsm.put ( "RRC", values.getAsString ( "RRC" ) );
                dynamicEventsJobjsm.put ( "RegistrationStatus", values.getAsString ( "REGSTATUS" ) );
                dynamicEventsJobjsm.put ( "RAT", values.getAsString ( "RAT" ) );
                dynamicEventsJobjsm.put ( "RxLvl", values.getAsString ( "RxLvl" ) );
                dynamicEventsJobjsm.put ( "NOM", values.getAsString ( "NOM" ) );
                dynamicEventsJobjsm.put ( "TimingAdvance", values.getAsString ( "TIMINGADV" ) );
                dynamicEventsJobjsm.put ( "FreqHoppingStatus", values.getAsString ( "FreqHopStatus" ) );
                dynamicEventsJobjsm.put ( "RSSI/TX", values.getAsString ( "RSSITX" ) );
                dynamicEventsJobjsm.put ( "SIB19", values.getAsString ( "SIB" ) );
                dynamicEventsJobjsm.put ( "MIMO MODE/MIMO RI", values.getAsString ( "MIMORI" ) );
                dynamicEventsJobjsm.put ( "Serving Cell ID", values.getAsString ( "SCID" ) );
                dynamicEventsJobjsm.put ( "Ant RSRP DIFF", values.getAsString ( "RSRPDIFF" ) );
                dynamicEventsJobjsm.put ( "Scell RSRP DIFF", values.getAsString ( "SCELLRSRPDIFF" ) );
                dynamicEventsJobjsm.put ( "CA", values.getAsString ( "CA" ) );
                dynamicEventsJobjsm.put ( "SC_NUM", values.getAsString ( "SCNUM" ) );
                dynamicEventsJobjsm.put ( "S1_BAND", values.getAsString ( "S1_BAND" ) );
                // The S1 to S3 "BW" keys are read from the *_PW columns. Keep both names in step
                // when the schema changes.
                dynamicEventsJobjsm.put ( "S1_BW", values.getAsString ( "S1_PW" ) );
                dynamicEventsJobjsm.put ( "S1_DL", values.getAsString ( "S1_DL" ) );
                dynamicEventsJobjsm.put ( "S1_PCI", values.getAsString ( "S1_PCI" ) );
                dynamicEventsJobjsm.put ( "S1_TM", values.getAsString ( "S1_TM" ) );
                dynamicEventsJobjsm.put ( "S1_RSRP", values.getAsString ( "S1_RSRP" ) );
                dynamicEventsJobjsm.put ( "S1_RSRQ", values.getAsString ( "S1_RSRQ" ) );
                dynamicEventsJobjsm.put ( "S1_SINR", values.getAsString ( "S1_SINR" ) );
                dynamicEventsJobjsm.put ( "S2_BAND", values.getAsString ( "S2_BAND" ) );
                dynamicEventsJobjsm.put ( "S2_BW", values.getAsString ( "S2_PW" ) );
                dynamicEventsJobjsm.put ( "S2_DL", values.getAsString ( "S2_DL" ) );
                dynamicEventsJobjsm.put ( "S2_PCI", values.getAsString ( "S2_PCI" ) );
                dynamicEventsJobjsm.put ( "S2_TM", values.getAsString ( "S2_TM" ) );
                dynamicEventsJobjsm.put ( "S2_RSRP", values.getAsString ( "S2_RSRP" ) );
                dynamicEventsJobjsm.put ( "S2_RSRQ", values.getAsString ( "S2_RSRQ" ) );
                dynamicEventsJobjsm.put ( "S2_SINR", values.getAsString ( "S2_SINR" ) );
                dynamicEventsJobjsm.put ( "S3_BAND", values.getAsString ( "S3_BAND" ) );
                dynamicEventsJobjsm.put ( "S3_BW", values.getAsString ( "S3_PW" ) );
                dynamicEventsJobjsm.put ( "S3_DL", values.getAsString ( "S3_DL" ) );
                dynamicEventsJobjsm.put ( "S3_PCI", values.getAsString ( "S3_PCI" ) );
                dynamicEventsJobjsm.put ( "S3_TM", values.getAsString ( "S3_TM" ) );
                dynamicEventsJobjsm.put ( "S3_RSRP", values.getAsString ( "S3_RSRP" ) );
                dynamicEventsJobjsm.put ( "S3_RSRQ", values.getAsString ( "S3_RSRQ" ) );
                dynamicEventsJobjsm.put ( "S3_SINR", values.getAsString ( "S3_SINR" ) );
                dynamicEventsJobjsm.put ( "UserEmail", emailId );
                dynamicEventsJobjsm.put ( "root_NrENDC", values.getAsString ( "root_NrENDC" ) );
                dynamicEventsJobjsm.put ( "root_NrscgFailureCause", values.getAsString ( "root_NrscgFailureCause" ) );
                dynamicEventsJobjsm.put ( "root_NrMSTC", values.getAsString ( "root_NrMSTC" ) );
                dynamicEventsJobjsm.put ( "root_NrBand", values.getAsString ( "root_NrBand" ) );
                dynamicEventsJobjsm.put ( "root_NrARFCN", values.getAsString ( "root_NrARFCN" ) );
                dynamicEventsJobjsm.put ( "root_NrPCI", values.getAsString ( "root_NrPCI" ) );
                dynamicEventsJobjsm.put ( "root_NrCHBW", values.getAsString ( "root_NrCHBW" ) );
                dynamicEventsJobjsm.put ( "root_NrBWP", values.getAsString ( "root_NrBWP" ) );
                dynamicEventsJobjsm.put ( "root_NrSRB", values.getAsString ( "root_NrSRB" ) );
                dynamicEventsJobjsm.put ( "root_NrSsb_Index", values.getAsString ( "root_NrSsb_Index" ) );
                dynamicEventsJobjsm.put ( "root_NrSsb_Rsrp", values.getAsString ( "root_NrSsb_Rsrp" ) );
                dynamicEventsJobjsm.put ( "root_NrSCS", values.getAsString ( "root_NrSCS" ) );
                dynamicEventsJobjsm.put ( "root_NrRSRP", values.getAsString ( "root_NrRSRP" ) );
                dynamicEventsJobjsm.put ( "root_NrRSRQ", values.getAsString ( "root_NrRSRQ" ) );
                dynamicEventsJobjsm.put ( "root_NrRSSI", values.getAsString ( "root_NrRSSI" ) );
                dynamicEventsJobjsm.put ( "root_NrAvg_RSRP", values.getAsString ( "root_NrAvg_RSRP" ) );
                dynamicEventsJobjsm.put ( "root_NrAvg_RSRQ", values.getAsString ( "root_NrAvg_RSRQ" ) );
                dynamicEventsJobjsm.put ( "root_NrAnt_RSRP_Diff", values.getAsString ( "root_NrAnt_RSRP_Diff" ) );
                dynamicEventsJobjsm.put ( "root_NrSinr", values.getAsString ( "root_NrSinr" ) );
                dynamicEventsJobjsm.put ( "root_NrRi", values.getAsString ( "root_NrRi" ) );
                dynamicEventsJobjsm.put ( "root_NrCqi", values.getAsString ( "root_NrCqi" ) );
                dynamicEventsJobjsm.put ( "root_NrAct_Ant", values.getAsString ( "root_NrAct_Ant" ) );
                dynamicEventsJobjsm.put ( "root_NrTx_Pwr", values.getAsString ( "root_NrTx_Pwr" ) );
                dynamicEventsJobjsm.put ( "root_NrEndc_Total_Tx_Pwr", values.getAsString ( "root_NrEndc_Total_Tx_Pwr" ) );
                dynamicEventsJobjsm.put ( "root_NrTotal_Download", values.getAsString ( "root_NrTotal_Download" ) );
                dynamicEventsJobjsm.put ( "root_NrTotal_Upload", values.getAsString ( "root_NrTotal_Upload" ) );
                dynamicEventsJobjsm.put ( "root_NrDownload", values.getAsString ( "root_NrDownload" ) );
                dynamicEventsJobjsm.put ( "root_NrLTE_Download", values.getAsString ( "root_NrLTE_Download" ) );
                dynamicEventsJobjsm.put ( "root_NrUpload", values.getAsString ( "root_NrUpload" ) );
                dynamicEventsJobjsm.put ( "root_NrLTE_Upload", values.getAsString ( "root_NrLTE_Upload" ) );
                dynamicEventsJobjsm.put ( "root_NrMCS_Dl_Ul", values.getAsString ( "root_NrMCS_Dl_Ul" ) );
                dynamicEventsJobjsm.put ( "root_NrNum_Layer", values.getAsString ( "root_NrNum_Layer" ) );
                dynamicEventsJobjsm.put ( "root_NrDl_Bler", values.getAsString ( "root_NrDl_Bler" ) );
                dynamicEventsJobjsm.put ( "root_NrPdsch_Sinr", values.getAsString ( "root_NrPdsch_Sinr" ) );
                dynamicEventsJobjsm.put ( "root_NrDrb_Type", values.getAsString ( "root_NrDrb_Type" ) );
                // The key and column names are ordered differently here and in the next key
                // (root_BestSsbIndexNr reads root_NrBestSsbIndex), so they cannot be derived from
                // each other.
                dynamicEventsJobjsm.put ( "root_BestSsbIndexNr", values.getAsString ( "root_NrBestSsbIndex" ) );
                dynamicEventsJobjsm.put ( "root_BestRsrpNRr", values.getAsString ( "root_NrBestRsrp" ) );
                dynamicEventsJobjsm.put ( "root_DlMcs1", values.getAsString ( "root_DlMcs1" ) );
                dynamicEventsJobjsm.put ( "root_DlMcs2", values.getAsString ( "root_DlMcs2" ) );
                dynamicEventsJobjsm.put ( "root_UlMcs1", values.getAsString ( "root_UlMcs1" ) );
                dynamicEventsJobjsm.put ( "root_PCellTM", values.getAsString ( "root_PCell_TM" ) );

                // The index is set explicitly here. It matches rowId because every earlier
                // iteration also stored exactly one event, so NetworkCampaignEvents always holds
                // numRow entries in row order.
                dynamicEventsJa.put ( rowId, dynamicEventsJobj );
                // The row must carry isServiceModeEnabled, since the Boolean is unboxed. Only rows
                // with it set add a ServiceModeLogs entry, so that array can be shorter than
                // NetworkCampaignEvents. For example, 10 rows with 4 flagged give 10 events and 4
                // service mode logs. Entries are appended, so their positions do not match the row
                // index.
                if (values.getAsBoolean ( "isServiceModeEnabled" )) {
                    dynamicEventsJaSm.put ( dynamicEventsJobjsm );
                }
                addedNeighbourCellInfoToArrayList ( dynamicEventsJaNCI, values, campaignId );
                values.getAsInteger ( "flag" ).intValue ();
                firstRowValue.getAsInteger ( "flag" ).intValue ();
                Log.d ( "indoor2", "uploadDynamicEvents: " + dynamicEventsJaSm );
            }

            // The payload is only built when at least one row was read, so an empty store never
            // posts an empty document.
            if (numRow > 0) {
                dynamicEventsJo.put ( "NetworkCampaignEvents", dynamicEventsJa );
                // The ServiceModeLogs and NeighbourCellInfo arrays are always attached, even when
                // no row was flagged, so the payload shape stays fixed with possibly empty arrays.
                dynamicEventsJo.put ( "ServiceModeLogs", dynamicEventsJaSm );
                dynamicEventsJo.put ( "NeighbourCellInfo", dynamicEventsJaNCI );
                dynamicEventsJo.toString ();
                ApplicationSettings.getPref ( "url_address", null );

                try {
                    // Connectivity and server state are checked only after the payload is built.
                    // When either check fails, the rows are left as they are and the outcome is
                    // only written to the log file.
                    if (ConnectionDetector.getInstance ( mContext ).isOnline ()
                            && ServerStatus.getInstance ( mContext ).isRunning ()) {
                        writeToFile("CE table posting initiated in upload dynamic events row function!");
                        mConfig.hasTest ( CampaignConfig.TestType.WEB_TEST );
                    } else {
                        writeToFile("Campaign events failed to upload due to connection failure or Server status");
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e ( "Campaign.closeCampaign(): JSON Exception;", e );
                    writeToFile("Campaign events failed to upload and exception is " + e);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Builds one NeighbourCellInfo object from the ten NeighbourCell_N columns of a row and
     * appends it to the shared array. Missing columns arrive as null, and JSONObject.put with a
     * null value removes the key rather than storing JSON null. The JSONException is passed to the
     * caller, which abandons the whole batch.
     */
    private void addedNeighbourCellInfoToArrayList ( JSONArray neighbourCellArray, ContentValues values, String eventCampaignId ) throws JSONException {
        // IsNeighbourCellEnabled must be present in the row, since the Boolean is unboxed. Only
        // flagged rows add an entry. Each entry repeats CampaignId and TimeStamp so the server can
        // match it to its event without relying on array position. The other rows contribute
        // nothing to this array.
        if (values.getAsBoolean ( "IsNeighbourCellEnabled" )) {
            JSONObject neighbourCellJobj = new JSONObject ();
            neighbourCellJobj.put ( "CampaignId", eventCampaignId );
            // Unlike the event builders, this puts the boxed Long without unboxing it. A missing
            // timestamp therefore drops the key instead of throwing.
            neighbourCellJobj.put ( "TimeStamp", values.getAsLong ( "timestamp" ) );
            neighbourCellJobj.put ( "NeighbourCell_1", values.getAsString ( "NeighbourCell_1" ) );
            neighbourCellJobj.put ( "NeighbourCell_2", values.getAsString ( "NeighbourCell_2" ) );
            neighbourCellJobj.put ( "NeighbourCell_3", values.getAsString ( "NeighbourCell_3" ) );
            neighbourCellJobj.put ( "NeighbourCell_4", values.getAsString ( "NeighbourCell_4" ) );
            neighbourCellJobj.put ( "NeighbourCell_5", values.getAsString ( "NeighbourCell_5" ) );
            neighbourCellJobj.put ( "NeighbourCell_6", values.getAsString ( "NeighbourCell_6" ) );
            neighbourCellJobj.put ( "NeighbourCell_7", values.getAsString ( "NeighbourCell_7" ) );
            neighbourCellJobj.put ( "NeighbourCell_8", values.getAsString ( "NeighbourCell_8" ) );
            neighbourCellJobj.put ( "NeighbourCell_9", values.getAsString ( "NeighbourCell_9" ) );
            neighbourCellJobj.put ( "NeighbourCell_10", values.getAsString ( "NeighbourCell_10" ) );
            neighbourCellArray.put ( neighbourCellJobj );
        }
    }

    /**
     * Same row selection, cap and payload as uploadDynamicEventsRow, but without the
     * ServiceModeLogs array, so the per-row service mode fields are never read. The method is
     * synchronized on this Campaign instance, so two calls to it cannot build batches at the same
     * time. That lock does not cover uploadDynamicEventsRow.
     */
    private synchronized void uploadDynamicEventsRowWithoutServiceMode () {
        try {
            String emailId = PreferenceManager.getDefaultSharedPreferences ( mContext ).getString ( "Email", null );
            JSONObject dynamicEventsJo = new JSONObject ();
            JSONArray dynamicEventsJa = new JSONArray ();
            JSONArray dynamicEventsJaNCI = new JSONArray ();
            List<ContentValues> failedCampaignEventsList = Database.getAllCampaignEventsFailedRow ( mDb );
            int numRow = (failedCampaignEventsList != null ? failedCampaignEventsList.size () : 0);
            // At most 1500 rows are sent per upload
            numRow = (numRow < 1500 ? numRow : 1500);
            ContentValues values;
            ContentValues firstRowValue;
            for (int rowId = 0; rowId < numRow; rowId++) {
                values = failedCampaignEventsList.get ( rowId );
                // Index 0 is always valid here for the same reason as in the other builder: the
                // loop body only runs when numRow is at least 1.
                firstRowValue = failedCampaignEventsList.get ( 0 );
                JSONObject dynamicEventsJobj = new JSONObject ();
                dynamicEventsJobj.put ( "CampaignId", campaignId );
                // timestamp and iteration must be present in every row. A missing value throws a
                // NullPointerException that escapes this method.
                dynamicEventsJobj.put ( "TimeStamp", values.getAsLong ( "timestamp" ).longValue () );
                dynamicEventsJobj.put ( "GENERATION", values.getAsString ( "GENERATION" ) );
                dynamicEventsJobj.put ( "DATA", values.getAsString ( "DATA" ) );
                dynamicEventsJobj.put ( "OPERATOR", values.getAsString ( "OPERATOR" ) );
                dynamicEventsJobj.put ( "OPERATORNAME", values.getAsString ( "OPERATORNAME" ) );
                dynamicEventsJobj.put ( "CID", values.getAsString ( "CID" ) );
                dynamicEventsJobj.put ( "RNCID", values.getAsString ( "RNCID" ) );
                dynamicEventsJobj.put ( "LAC", values.getAsString ( "LAC" ) );
                dynamicEventsJobj.put ( "RSSI", values.getAsString ( "RSSI" ) );
                dynamicEventsJobj.put ( "PSC", values.getAsString ( "PSC" ) );
                dynamicEventsJobj.put ( "ECNO", values.getAsString ( "ECNO" ) );
                dynamicEventsJobj.put ( "lteRSRP", values.getAsString ( "lteRSRP" ) );
                dynamicEventsJobj.put ( "lteRSRQ", values.getAsString ( "lteRSRQ" ) );
                dynamicEventsJobj.put ( "ltePCI", values.getAsString ( "ltePCI" ) );
                dynamicEventsJobj.put ( "lteSNR", values.getAsString ( "SNR" ) );
                dynamicEventsJobj.put ( "lteCQI", values.getAsString ( "lteCQI" ) );
                dynamicEventsJobj.put ( "LONGITUDE", values.getAsString ( "LONGITUDE" ) );
                dynamicEventsJobj.put ( "LATITUDE", values.getAsString ( "LATITUDE" ) );
                dynamicEventsJobj.put ( "Iteration", values.getAsLong ( "iteration" ).longValue () );
                dynamicEventsJobj.put ( "TestType", values.getAsString ( "testtype" ) );
                dynamicEventsJobj.put ( "UserEmail", emailId );
                dynamicEventsJobj.put ( "nrCsiRsrp", values.getAsString ( "nrCsiRsrp" ) );
                dynamicEventsJobj.put ( "nrCsiRsrq", values.getAsString ( "nrCsiRsrq" ) );
                dynamicEventsJobj.put ( "nrCsiSinr", values.getAsString ( "nrCsiSinr" ) );
                dynamicEventsJobj.put ( "nrSsRsrp", values.getAsString ( "nrSsRsrp" ) );
                dynamicEventsJobj.put ( "nrSsRsrq", values.getAsString ( "nrSsRsrq" ) );
                dynamicEventsJobj.put ( "nrSsSinr", values.getAsString ( "nrSsSinr" ) );
                dynamicEventsJobj.put ( "nrPci", values.getAsString ( "nrPCI" ) );
                dynamicEventsJobj.put ( "nrArfcn", values.getAsString ( "nrArfcn" ) );
                dynamicEventsJobj.put ( "nrCi", values.getAsString ( "nrCi" ) );
                dynamicEventsJobj.put ( "lteEArfcn", values.getAsString ( "lteEarfcn" ) );
                dynamicEventsJobj.put ( "uArfcn", values.getAsString ( "utmsArfcn" ) );
                dynamicEventsJobj.put ( "bcchArfcn", values.getAsString ( "gsmArfcn" ) );
                dynamicEventsJobj.put ( "bsic", values.getAsString ( "BSIC" ) );
                dynamicEventsJobj.put ( "wifiSSID", values.getAsString ( "SSID___BSSID" ) );
                dynamicEventsJobj.put ( "wifiFrequency", values.getAsString ( "Wifi_Frequency" ) );
                dynamicEventsJobj.put ( "wifiRssi", values.getAsString ( "Wifi_Rssi" ) );
                dynamicEventsJobj.put ( "wifiLinkSpeed", values.getAsString ( "Wifi_Link_Speed" ) );
                dynamicEventsJobj.put ( "CallType", values.getAsString ( "CallType" ) );
                dynamicEventsJobj.put ( "GpsSpeed", values.getAsString ( "GpsSpeed" ) );
                dynamicEventsJobj.put ( "GpsAltitude", values.getAsString ( "GpsAltitude" ) );
                dynamicEventsJa.put ( rowId, dynamicEventsJobj );
                addedNeighbourCellInfoToArrayList ( dynamicEventsJaNCI, values, campaignId );
                values.getAsInteger ( "flag" ).intValue ();
                firstRowValue.getAsInteger ( "flag" ).intValue ();
                Log.d ( "indoor3", "uploadDynamicEventsRowWithoutServiceMode: " + dynamicEventsJa );
            }

            if (numRow > 0) {
                // The payload has no ServiceModeLogs key, so receivers must accept its absence.
                dynamicEventsJo.put ( "NetworkCampaignEvents", dynamicEventsJa );
                dynamicEventsJo.put ( "NeighbourCellInfo", dynamicEventsJaNCI );
                dynamicEventsJo.toString ();
                ApplicationSettings.getPref ( "url_address", null );

                try {
                    // As in the other path, rows stay stored when the device is offline or the
                    // server is not running. Only a log line records the outcome.
                    if (ConnectionDetector.getInstance ( mContext ).isOnline ()
                            && ServerStatus.getInstance ( mContext ).isRunning ()) {
                        writeToFile("CE table posting initiated in upload dynamic events without service mode  function!");
                        mConfig.hasTest ( CampaignConfig.TestType.WEB_TEST );
                    } else {
                        writeToFile("Campaign events failed to upload due to connection failure or Server status");
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e ( "Campaign.closeCampaign(): JSON Exception;", e );
                    writeToFile("Campaign events failed to upload and exception is " + e);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Builds one campaign event row from the current location, radio, Wi-Fi and optional
     * service-mode readings, then writes it. Each probe sits in its own try block, so one failing
     * getter leaves only its own local at the default and the row is still written. The method is
     * synchronized because it rewrites the shared static service-mode fields.
     */
    synchronized private void updateDynamicEvents() {
        // default values to insert when we cannot get them.

        String cid = "unknown";
        String dataNetworkType = "unknown";
        String operatorCode = "unknown";
        String OperatorName = "unknown";
        String wcdmaCid = "unknown";
        String lac = "unknown";
        String rssi = "unknown";
        String scramblingCode = "unknown";
        String ecno = "unknown";
        String Uarfcn = "UNKNOWN";
        String arfcn = "UNKNOWN";
        String bsic = "UNKNOWN";
        String rncId = "unknown";
        String lteRsrp = "unknown";
        String lteRsrq = "unknown";
        String ltePci = "unknown";
        String lteSnr = "unknown";
        String lteCqi = "unknown";
        String lteEarfcn = "unknown";
        String nrcsirsrp = "unknown";
        String nrcsirsrq = "unknown";
        String nrcsisnr = "unknown";
        String nrssrsrp = "unknown";
        String nrssrsrq = "unknown";
        String nrssrsnr = "unknown";
        String nrpci = "unknown";
        String nrarfcn = "unknown";
        String nrci = "unknown";
        String longitude = "unknown";
        String latitude = "unknown";
        // Altitude and speed default to "0" rather than "unknown", so a row without a fix still
        // carries numeric values in those columns.
        String altitude = "0";
        String speed = "0";
        int MDSE = 0;
        // There are exactly ten neighbour slots, matching the ten neighbour arguments passed to
        // the row. Any slots left unfilled stay "unknown".
        String gsmNeighbouringCells[] = {"unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown"};
        String LTEnr = "unknown";
        String ssid = "unknown";
        String wifiFrequency = "unknown";
        String wifiDistance = "unknown";
        String wifiRssi = "unknown";
        String wifiLinkSpeed = "unknown";
        String callType = "unknown";
        int mServiceModeDetails = 0;

        // A progress marker written to the app's log file before the row is assembled. It pairs
        // with the marker just before the row write.
        writeToFile("updateCampaignEvents 2285");


        saveLatitudeAndLongitude();

        /// update all data and get last co-ordinate info


        // Get current coordinates and convert the values to strings
        try {
            CoOrdinatesAndAltitude currentCoordinate = getCurrentCoordinate();
            if (currentCoordinate != null) {
                String coOrdinates = currentCoordinate.getCoOrdinates();
                if (coOrdinates != null) {
                    // The coordinate string is expected as "latitude/longitude". If there is no
                    // slash, index 1 throws and the outer catch skips altitude and speed as well.
                    String[] splitCoOrdinates = coOrdinates.split("/");
                    String capturedLatitude = splitCoOrdinates[0];
                    String capturedLongitude = splitCoOrdinates[1];
                    // The database always receives the real captured coordinates, even in
                    // indoor-map mode, where the row itself records unknown.
                    if (null != mDb) {
                        mDb.addNetworkParameterChange("LONGITUDE", capturedLongitude);
                        mDb.addNetworkParameterChange("LATITUDE", capturedLatitude);
                    }
                    if (mIndoormap) {
                        latitude = "unknown";
                        longitude = "unknown";
                        mLastCapturedCoordinate = "unknown/unknown";
                    } else {
                        mLastCapturedCoordinate = coOrdinates;
                        latitude = capturedLatitude;
                        longitude = capturedLongitude;
                    }

                } else {
                    uk.co.talridor.rantcell.freeapppro.common.Log.w("updateDynamicEvents(): Got null");
                }
                // Altitude and speed are read whenever a coordinate object exists, even if its
                // coordinate string was null.
                altitude = String.valueOf(currentCoordinate.getAltitude());
                speed = String.valueOf(currentCoordinate.getSpeed());
            }
            uk.co.talridor.rantcell.freeapppro.common.Log.d("updateDynamicEvents(): Current Co-ordinates: " + mLastCapturedCoordinate + "  speed : " + speed + "   Altitude : " + altitude);
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating current coordinate", e);
        }

        // Network type
        try {
            dataNetworkType = mNetworkMonitor.getAdvanceDataType();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Data", e);
        }

        try {
            LTEnr = mNetworkMonitor.getAdvanceNetworkType();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Data", e);
        }

        // Operator name
        try {
            OperatorName = mNetworkMonitor.getOpName();
            // An empty operator name is stored as "unknown", the same as a missing one.
            if (null == OperatorName || (OperatorName.equals("")))
                OperatorName = "unknown";
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating OperatorName", e);
            OperatorName = "unknown";
        }


        // Operator code
        try {
            // MCC and MNC are joined with no separator. For example, "234" and "30" become
            // "23430".
            operatorCode = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Operator", e);
        }


        // CellID
        if (mPhoneType == TelephonyManager.PHONE_TYPE_GSM
                || mPhoneType == TelephonyManager.PHONE_TYPE_NONE
                || mNetworkMonitor.isGsm()) {
            // Cell, LAC and per-technology radio values are collected only for GSM or no-phone
            // types, or when the monitor reports GSM. On any other phone type all of them,
            // including neighbours, keep their defaults.
            try {
                wcdmaCid = mNetworkMonitor.getCid();
            } catch (Exception e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Cid", e);
            }
            try {
                lac = mNetworkMonitor.getLac();
            } catch (Exception e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating lac", e);
            }


            if (mNetworkMonitor.is2G()) {
                try {
                    // Every non-digit is stripped, including the minus sign, and the "-" is then
                    // put back. The reading is therefore always recorded as negative. For example,
                    // "-85 dBm" becomes "85" and then "-85dBm".
                    rssi = mNetworkMonitor.getRssi().replaceAll("\\D+", "");
                    if(rssi.equals("")){
                        // "?" marks a reading that contained no digits at all, which is different
                        // from "unknown", meaning the getter itself failed.
                        rssi = "?";
                    }
                    else {
                        rssi = "-"+rssi+"dBm";
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rssi", e);
                }
                try {
                    arfcn = mNetworkMonitor.getBCCHarfcn();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating BcchArfcn", e);
                }
                try {
                    bsic = mNetworkMonitor.getBSIC();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating BSIC", e);
                }

            } else if (mNetworkMonitor.is3G()) {
                try {
                    // This uses the same digit stripping and negative prefix as the 2G branch.
                    rssi = mNetworkMonitor.getRssi().replaceAll("\\D+", "");
                    if(rssi.equals("")){
                        rssi = "?";
                    }
                    else {
                        rssi = "-"+rssi+"dBm";
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rssi", e);
                }
                try {
                    scramblingCode = mNetworkMonitor.getPsc();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating psc", e);
                }
                try {
                    ecno = mNetworkMonitor.getECNO();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating ecno", e);
                }
                try {
                    rncId = mNetworkMonitor.getRnCid();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating RnCid", e);
                }
                try {
                    Uarfcn = mNetworkMonitor.getUarfcn();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating RnCid", e);
                }

            } else if (mNetworkMonitor.is4G() || mNetworkMonitor.is5G()) {
                // 4G and 5G share this branch, so NR values are read even on LTE-only service. cid
                // is set only here, while wcdmaCid above is read for every technology.
                try {
                    cid = mNetworkMonitor.getCid();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Cid", e);
                }

                try {
                    lteRsrp = mNetworkMonitor.getlteRsrp();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rsrp", e);
                }
                try {
                    lteRsrq = mNetworkMonitor.getlteRsrq();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rsrq", e);
                }
                try {
                    ltePci = mNetworkMonitor.getltePCI();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", e);
                }


                try {
                    lteSnr = mNetworkMonitor.getMlteSnr();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", e);
                }

                try {
                    lteCqi = mNetworkMonitor.getMlteCqi();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", e);
                }

                try {
                    lteEarfcn = mNetworkMonitor.getlteEarfcn();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", e);
                }


                try {
                    nrcsirsrp = mNetworkMonitor.getNrCsiRSRP();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiRsrp", e);
                }
                try {
                    nrcsirsrq = mNetworkMonitor.getNrCsiRSRQ();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiRsrq", e);
                }
                try {
                    nrcsisnr = mNetworkMonitor.getNrCsiSINR();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiSinr", e);
                }
                try {
                    nrssrsrp = mNetworkMonitor.getNrSsRSRP();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsRsrp", e);
                }
                try {
                    nrssrsrq = mNetworkMonitor.getNrSsRSRQ();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsRsrq", e);
                }
                try {
                    nrssrsnr = mNetworkMonitor.getNrSsSINR();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsSinr", e);
                }
                try {
                    nrpci = mNetworkMonitor.getNrPCI();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrPci", e);
                }
                try {
                    nrarfcn = mNetworkMonitor.getNrArfcn();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrArfcn", e);
                }
                try {
                    nrci = mNetworkMonitor.getNrCi();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCi", e);
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Neighbour collection defaults to on when the preference has never been set.
            boolean enableNeighbourCell = preferences.getBoolean("enableNeighbourCell", true);
                if (enableNeighbourCell) {
                    JSONArray jsonarray = mNetworkMonitor.getNeighbourDetailedObject();
                    // only the first slots that fit into the event row are kept
                    for (int i = 0; i < jsonarray.length() && i < gsmNeighbouringCells.length; i++) {
                        try {
                            // A slot that fails to read falls back to "unknown" without stopping
                            // the loop.
                            gsmNeighbouringCells[i] = jsonarray.get(i).toString();
                        } catch (JSONException e) {
                            gsmNeighbouringCells[i] = "unknown";
                        }
                    }
                    // MDSE is set once collection runs, even if the array was empty and every slot
                    // stayed "unknown".
                    MDSE = 1;
                }
        }

        //wifi info
        try {
            ssid = mNetworkMonitor.getSSID();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi SSID", e);
        }
        try {
            wifiFrequency = mNetworkMonitor.getWifiFrequency();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi Frequency", e);
        }
        try {
            wifiDistance = mNetworkMonitor.getWifiDistance();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi Distance", e);
        }
        try {
            wifiRssi = mNetworkMonitor.getWifiRssi();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi Rssi", e);
        }
        try {
            wifiLinkSpeed = mNetworkMonitor.getWifiLinkSpeed();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi LinkSpeed", e);
        }

        try {
            if(mNetworkMonitor.isWifiCalling()){
                callType = "vo-Wifi";
            }
            else {
                callType = "NC";
            }

            // The call type is kept only for a CallTest, compared case-insensitively. Every other
            // test type records "-".
            String type = getCurrentTestType();
            if(!type.equalsIgnoreCase("CallTest")){
                callType = "-";
            }
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating callType", e);
            callType = "unknown";
        }


        SharedPreferences serviceModeCheck = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (serviceModeCheck.getBoolean("ServiceModePref", false)) {
            // Service-mode parsing is skipped while a stream test is configured. The static fields
            // then keep their previous values in the row.
            boolean isStreamType = mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST);
            if (!isStreamType) {
                //Perform ServiceMode operation when stream test type is not running - Start
                //initialise all parameters with initial value (i.e:UNKNOWN)
                Band = "UNKNOWN";
                // Every static service-mode field is reset to UNKNOWN first. Parsing below only
                // overwrites a field when its pattern matches, so without this reset a value from
                // an earlier dump would carry into this row. Several fallbacks also test for
                // UNKNOWN to decide whether to try a second pattern, so they depend on this reset.
                txpwr = "UNKNOWN";
                bcch = "UNKNOWN";
                Tch = "UNKNOWN";
                rxq = "UNKNOWN";
                uarfcn = "UNKNOWN";
                ecio = "UNKNOWN";
                psc = "UNKNOWN";
                Rscp = "UNKNOWN";
                vc = "UNKNOWN";
                RegStatus = "UNKNOWN";
                RAT = "UNKNOWN";
                RxLvl = "UNKNOWN";
                NOM = "UNKNOWN";
                Rac = "UNKNOWN";
                SerCID = "UNKNOWN";
                SerLAC = "UNKNOWN";
                TimAdv = "UNKNOWN";
                txpwrlvl = "UNKNOWN";
                FreqHopStatus = "UNKNOWN";
                RXSE = "UNKNOWN";
                TXSE = "UNKNOWN";
                RBDL_UL = "UNKNOWN";
                MAXRBDL_UL = "UNKNOWN";
                Rrc = "UNKNOWN";
                RSSITX = "UNKNOWN";
                SIB19 = "UNKNOWN";
                BandWidth = "UNKNOWN";
                Dl = "UNKNOWN";
                Ul = "UNKNOWN";
                SCID = "UNKNOWN";
                RI = "UNKNOWN";
                sinr = "UNKNOWN";
                Tx = "UNKNOWN";
                RSRPDIFF = "UNKNOWN";
                SCELLRSRPDIFF = "UNKNOWN";
                CA = "UNKNOWN";
                SCNUM = "UNKNOWN";
                S1Band = "UNKNOWN";
                S1Bw = "UNKNOWN";
                S1DL = "UNKNOWN";
                S1PCI = "UNKNOWN";
                S1TM = "UNKNOWN";
                S1RSRP = "UNKNOWN";
                S1RSRQ = "UNKNOWN";
                S1SINR = "UNKNOWN";
                S2Band = "UNKNOWN";
                S2Bw = "UNKNOWN";
                S2DL = "UNKNOWN";
                S2PCI = "UNKNOWN";
                S2TM = "UNKNOWN";
                S2RSRP = "UNKNOWN";
                S2RSRQ = "UNKNOWN";
                S2SINR = "UNKNOWN";
                S3Band = "UNKNOWN";
                S3Bw = "UNKNOWN";
                S3DL = "UNKNOWN";
                S3PCI = "UNKNOWN";
                S3TM = "UNKNOWN";
                S3RSRP = "UNKNOWN";
                S3RSRQ = "UNKNOWN";
                S3SINR = "UNKNOWN";
                DlMcs1 = "UNKNOWN";
                DlMcs2 = "UNKNOWN";
                UlMcs1 = "UNKNOWN";
                pCellTM = "UNKNOWN";




                ENDCNr = "UNKNOWN";
                scgFailureCauseNr = "UNKNOWN";
                MSTCNr = "UNKNOWN";
                BandNr = "UNKNOWN";
                arfcnNr = "UNKNOWN";
                pciNr = "UNKNOWN";
                chbwNr = "UNKNOWN";
                bwpNr = "UNKNOWN";
                srb3Nr = "UNKNOWN";
                ssbIndexNr = "UNKNOWN";
                ssbRsrpNr = "UNKNOWN";
                scsNr = "UNKNOWN";
                rsrpNr = "UNKNOWN";
                rsrqNr = "UNKNOWN";
                rssiNr = "UNKNOWN";
                avgRSRPNr = "UNKNOWN";
                avgRSRQNr = "UNKNOWN";
                antRsrpDiffNr = "UNKNOWN";
                sinrNr = "UNKNOWN";
                riNr = "UNKNOWN";
                cqiNr = "UNKNOWN";
                actAntNr = "UNKNOWN";
                txPwrNr = "UNKNOWN";
                enDCTotalTxPwr = "UNKNOWN";
                totalDownloadNr = "UNKNOWN";
                totalUploadNr = "UNKNOWN";
                DownloadNr = "UNKNOWN";
                DownloadLte = "UNKNOWN";
                uploadNr = "UNKNOWN";
                uploadLte = "UNKNOWN";
                mcsDlUlNr = "UNKNOWN";
                numLayerNr = "UNKNOWN";
                dlBlerNr = "UNKNOWN";
                pdschSinrNr = "UNKNOWN";
                drbTypeNr = "UNKNOWN";
                bestSsbIndexNr = "UNKNOWN";
                bestRsrpNRr = "UNKNOWN";

                CommandResult shellResult = null;
                // From Q onward the grep filters on "ModemServiceMode". Earlier versions use the
                // wider "ServiceMode", which also matches those lines. logcat -d dumps the buffer
                // and exits, and -t 500 limits it to the last 500 lines. The whole pipeline runs
                // as one root shell command.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shellResult = Shell.SU.run( "logcat -d -t 500  | grep \"ModemServiceMode\" ");
                } else {
                    shellResult = Shell.SU.run( "logcat -d -t 500  | grep \"ServiceMode\" ");
                }
                String deviceName = getDeviceName();
                // This one model's output goes to samsungA10SPattern. Every other model goes
                // through the inline parsing below, so a pattern change for that model belongs
                // there.
                if (deviceName.equals("Samsung SM-A107F")) {
                    if (!shellResult.isSuccessful()) {
                        writeToFile("ServiceMode failed");
                    } else {
                        writeToFile("ServiceMode:-\n" + shellResult.getStdout());
                        // The flag is set only when the shell command succeeded. It tells the row
                        // whether service-mode data was captured this pass.
                        mServiceModeDetails = 1;
                        String serviceModeData = shellResult.getStdout();
                        samsungA10SPattern(serviceModeData);
                    }
                } else {
                    if (!shellResult.isSuccessful()) {
                        writeToFile("ServiceMode failed");
                    } else {
                        writeToFile("ServiceMode:-\n" + shellResult.getStdout());
                        // This branch sets the same flag as the one above, for the same reason.
                        mServiceModeDetails = 1;
                        String mServiceModeDump = shellResult.getStdout();

                        try {
                            String testType = getCurrentTestType();
                            //Get the current test type and handle only call related test
                            if (testType.equals("CallTest")) {
                                //Pixel phones


                                //Pixel6  \n"    VC : WCDMA,    56K CSD (AMR)"
                                //Pixel6  \n"    VC : LTE,   Vo-LTE (AMR)"
                                //Galaxy Note 10+ |VoLTE for call|  \n"       CODEC:sophia 8.2 AMRWB"
                                //Galaxy Note 10+ |VoLTE for call|  \n"       CODEC:Echo 6.10 AMR"
                                //Pixel5  \n"    VC :  Vo-LTE(AMR)"
                                //Pixel5  \n"VC: VLC1: PCMU,PCMU,AMR-NB;;ot VLC2: PCMU,PCMU,AMR-NB;;; OLC"
                                String vcPixel = PatternMatcher(mServiceModeDump, "CODEC:(.*)");
                                // A "CODEC:" line wins when present. The "VC :" forms are tried
                                // only when it is absent. The code treats "UNKNOWN" from
                                // PatternMatcher as no match.
                                if (!vcPixel.equals("UNKNOWN")) {
                                    vc = vcPixel;
                                } else {
                                    Pattern mPattern;
                                    Matcher mMatcher;

                                    mPattern = Pattern.compile("VC : (.*?)AMR\\)");
                                    mMatcher = mPattern.matcher(mServiceModeDump);
                                    if (mMatcher.find()) {
                                        // The lazy group stops at the first "AMR)", and that text
                                        // is re-appended. For example, "VC : LTE,   Vo-LTE (AMR)"
                                        // gives "LTE,   Vo-LTE ( AMR)".
                                        vc = mMatcher.group(1) + " AMR)";
                                    } else {
                                        vc = "UNKNOWN";
                                        // The looser fallback takes the text after the last ": "
                                        // before "AMR" on a line, so it also covers lines with no
                                        // "VC : " prefix.
                                        mPattern = Pattern.compile(".*: (.*?)AMR");
                                        mMatcher = mPattern.matcher(mServiceModeDump);
                                        if (mMatcher.find()) {
                                            vc = mMatcher.group(1) + "AMR";
                                        }
                                        if (!vc.equals("")) {
                                            // The fallback result is cut to its first 10
                                            // characters.
                                            if (vc.length() >= 10) {
                                                vc = vc.substring(0, 10);
                                            }

                                        }
                                    }
                                }


                            }

                            // Z3 RX SE = no info RXp_Lev -89 6 0 0 0 0 0 0, TX SE = no info TXp_Lev 1 6 0 0 0 0 0 0
                            Pattern RxSePattern = Pattern.compile("RX SE = (.*)");
                            Matcher RxSeMatch = RxSePattern.matcher(mServiceModeDump);
                            if (RxSeMatch.find()) {
                                RXSE = RxSeMatch.group(1).trim();
                            }
                            // The ": RX:" form is tried only when the "RX SE =" form did not
                            // match. This relies on RXSE having just been reset to UNKNOWN.
                            if (RXSE.equals("UNKNOWN")) {
                                String rxse = PatternMatcher(mServiceModeDump, ": RX:(.*)");
                                if (!rxse.equals("UNKNOWN")) {
                                    RXSE = rxse.replaceAll(",", "");
                                }
                            }

                            Pattern TxSePattern = Pattern.compile("TX SE = (.*)");
                            Matcher TxSeMatch = TxSePattern.matcher(mServiceModeDump);
                            if (TxSeMatch.find()) {
                                TXSE = TxSeMatch.group(1).trim();
                            }
                            // This is the same fallback rule for TX, with commas removed and the
                            // result trimmed.
                            if (TXSE.equals("UNKNOWN")) {
                                String txse = PatternMatcher(mServiceModeDump, ": TX:(.*)");
                                if (!txse.equals("UNKNOWN")) {
                                    TXSE = txse.replaceAll(",", "").trim();
                                }
                            }
                            //Pattern 22 Try to find the number following RB and keep only that piece
                            // RB(DL/UL):100/100 ,  RB(DL/UL):25/25
                            Pattern RBDL_UL_Pattern = Pattern.compile("RB\\(DL/UL\\):(\\d*)/(\\d*)");
                            Matcher RBDL_UL_Match = RBDL_UL_Pattern.matcher(mServiceModeDump);
                            if (RBDL_UL_Match.find()) {
                                // For example, "RB(DL/UL):100/100" is stored as "(DL/UL):100/100".
                                RBDL_UL = "(DL/UL):" + RBDL_UL_Match.group(1) + "/" + RBDL_UL_Match.group(2);
                            }

                            //D3-  Max RB = (6/6)		D1/D2/D7-  Max RB = (25/25)
                            Pattern MaxRBDL_UL_Pattern = Pattern.compile("Max RB(.*)");
                            Matcher MaxRBDL_UL_Match = MaxRBDL_UL_Pattern.matcher(mServiceModeDump);
                            if (MaxRBDL_UL_Match.find()) {
                                MAXRBDL_UL = MaxRBDL_UL_Match.group(1);
                            }

                            // Set Band and Band Width
                            // Samsung Note 10+ " Band: 4 CH: 2175 BW: 20MHz MODE: IDLE CID: 31407 PCI: 138 MCC: 234 MNC: 30 TAC: 2003e"
                            // RM6750 " Band: 3 CH: 1600 BW: 20MHz EMM_STA: REGISTERED RRC: IDLE QCI: 9 CID: 2289 PCI: 230 MCC: 208 MNC: 88 TAC : 40d0 ENB ID : 8942 Ploss: 133.15 Max_PLoss: 134"
                            String Pattern19 = PatternMatcher(mServiceModeDump, ": Band:(.*)");
                            if (!Pattern19.equals("UNKNOWN")) {
                                // Band is the first space-separated token after ": Band:". It can
                                // be replaced later by the "WCDMA" match and then by the generic
                                // "Band:" match, and the last match wins.
                                Band = Pattern19.split(" ")[0];
                                // Bandwidth is searched only inside the text that follows ":
                                // Band:". For example, "BW: 20MHz" gives "20MHz".
                                BandWidth = PatternMatcher(Pattern19, "BW: (\\w*)");
                            }


                            // DL & UL Frequency: 1811 / 1716
                            Pattern DlPattern = Pattern.compile("DL & UL Frequency: (\\d*) / (\\d*)");
                            Matcher DlMatch = DlPattern.matcher(mServiceModeDump);
                            if (DlMatch.find()) {
                                Dl = DlMatch.group(1);
                                Ul = DlMatch.group(2);
                            }
                            // \d* can match zero digits, so an empty group is turned back into
                            // UNKNOWN. The same guard follows many digit patterns below.
                            if (Dl.equals("")) {
                                Dl = "UNKNOWN";
                            }
                            if (Ul.equals("")) {
                                Ul = "UNKNOWN";
                            }

                            //  Pattern 23 RI Z3 LTE D1     D2            D3
//            MIMO Mode/MIMO RI : 2/1        SCA/2       4_TxDiv/1    MIMO Mode/MIMO RI$
                            RI = PatternMatcher(mServiceModeDump, "MIMO Mode/MIMO RI:(.*)");
                            //  Pattern 24 SCID
                            String SCIDs1 = PatternMatcher(mServiceModeDump, "ServingCellID:(.*)");
                            if (!SCIDs1.equals("UNKNOWN")) {
                                SCID = SCIDs1;
                            } else {
                                SCID = PatternMatcher(mServiceModeDump, "Serving Cell ID:(.*)");
                            }

                            // Pattern 26 SINR Z3- LTE	D1/D2/D3- 3G
//         LTE Band: 3 DL: 1626.5MHz UL: 1521.5MHz (BW: 10Mhz, 10Mhz) TAC: 0 SINR: 17 FreqHopStatus: 4_TxDiv Cands: 2_Rx1
//         TAC(LAC) : 8463 Coverage: B BW(Hz) : 5000000 SINR : -29107616 MCS DL/UL:9/10 DLBLER : 20.1 ULBLER : 15.0 Cell : 122760477
                            String SINRs1 = PatternMatcher(mServiceModeDump, ": TAC:(.*)");
                            if (!SINRs1.equals("UNKNOWN")) {
                                // SINR is looked up only within the text after ": TAC:", so lines
                                // of the second, "TAC(LAC) :" form are not used here.
                                sinr = PatternMatcher(SINRs1, "SINR: (.*)");
                            }


//         D1/D2/D7-  Tx Pwr: 11  	RM6750	Tx Pwr: 11 DCI: 0  	RM6750 UL Pwr=34.52 , G15T: Tx Pwr: 17

                            txpwr = PatternMatcher(mServiceModeDump, ": Tx Pwr: (\\d*)");


//            Z3- Ant RSRP Diff: 3.00		D1- Scell RSRP Diff: 1.7 dBm
                            RSRPDIFF = PatternMatcher(mServiceModeDump, ": Ant RSRP Diff:(.*)");

                            Pattern SCELLRSRPDIFF_Pattern = Pattern.compile("Scell RSRP Diff:(.*)");
                            Matcher SCELLRSRPDIFF_Match = SCELLRSRPDIFF_Pattern.matcher(mServiceModeDump);
                            if (SCELLRSRPDIFF_Match.find()) {
                                SCELLRSRPDIFF = SCELLRSRPDIFF_Match.group(1);
                            }
                            if (SCELLRSRPDIFF.equals("")) {
                                SCELLRSRPDIFF = "UNKNOWN";
                            } else {
                                if (SCELLRSRPDIFF.contains("_")) {
                                    // Underscores, used as placeholders in the dump, are removed.
                                    // For example, "1.7_" becomes "1.7".
                                    SCELLRSRPDIFF = SCELLRSRPDIFF.replaceAll("[_]", "");
                                }
                            }

//         Pattern CA,  no info * CA:sa <<<<<< D1,    RM6750 * CA : sa     /  D2/D7,    G15t * CA : sa
                            Pattern CA_pattern = Pattern.compile("CA:(\\w*)");
                            Matcher CA_Match = CA_pattern.matcher(mServiceModeDump);
                            if (CA_Match.find()) {
                                // \w* stops at the first non-word character. For example, "CA:sa"
                                // gives "sa", and a form with a space before the colon does not
                                // match.
                                CA = CA_Match.group(1);
                            }
                            if (CA.equals("")) {
                                CA = "UNKNOWN";
                            }


                            //D1- SC_NUM:124 (S1)BAND:4,CH:2350,soli : on BW:20MHz DL:2132.5MHz UL:1777.5MHz FreqHopStatus: _Rx2  Serv Cells:0  Cands:1 (S1)PCI:136,TM:2_Rx2,D-RSRP:46.5,RSSI:16.5,RSRQ:NA,SINR:30.5  (S2)BAND: _CH: _ BW: __ DL: __ UL: __ PCI: __ TM: __ RSRP: __ RSSI: __ RSRQ: __ SINR: __  (S3)BAND: _ CH: _ BW: _ DL: _ UL: _ PCI: _ TM: _ RSRP: _ RSSI: _ RSRQ: _ SINR: _ 	D2/D7-  SC_NUM:12 Sophia: BAND(ALL):3,4,7 (S1)BAND:3,7,CH:3300,10024,soli : on BW:5MH,20M DL:1675MHz,2655MHz UL:1770MHz,2535MHz FreqHopStatus: _Rx2  Serv Cells:0  Cands:2 (S1)PCI:88,123,TM:4_Rx2,4_Rx2,D-RSRP:49.6,49.8,RSSI:16.2,16.6,RSRQ:NA,NA,SINR:27.5,26.1 (S2)BAND: _CH: _ BW: __ DL: __ UL: __ PCI: __ TM: __ RSRP: __ RSRQ: __ SINR: __ (S3)BAND: _ CH: _ BW: _ DL: _ UL: _ PCI: _ TM: _ RSRP: _ RSRQ: _ SINR: _   	//            RM6750   SCNUM:20 (S1)BAND:3,CH:1651,24319,soli : on BW:10MH,20MH UL:1556MHz,1771MHz DL:1651MHz,1866MHz FreqHopStatus: _Tx Diver  Serv Cells:1  Cands: 0 (S1)PCI:30,30,TM:_Tx Diver,_Tx Diver RSRP:61.7,62.7RSRQ:17.8,18.6SINR:124,102.9 (S2)BAND: _CH: _ BW: __ DL: __ UL: __ PCI: __ TM: __ RSRP: __ RSSI: __ SINR: __ (S3)BAND: _ CH: _ BW: _ DL: _ UL: _ PCI: _ TM: _ RSRP: _ RSSI: _ SINR: _
                            Pattern SCNUM_pattern = Pattern.compile("SC_NUM:(.*)");
                            Matcher SCNUM_Match = SCNUM_pattern.matcher(mServiceModeDump);
                            if (SCNUM_Match.find()) {
                                SCNUM = SCNUM_Match.group(1);
                            }
                            if (SCNUM.equals("")) {
                                SCNUM = "UNKNOWN";

                            } else {
                                String S1Sinr = "";
                                // Per-carrier values are parsed only when the SC_NUM text
                                // contained an underscore. After underscores are removed, the
                                // value must equal a count from 1 to 6. S1 is parsed for 1 to 6,
                                // S2 for 2 to 6, and S3 for 3 to 6.
                                if (SCNUM.contains("_")) {

                                    SCNUM = SCNUM.replaceAll("[_]", "");

                                    if (SCNUM.equals("1") || SCNUM.equals("1_") || SCNUM.equals("2") || SCNUM.equals("2_") || SCNUM.equals("3") ||
                                            SCNUM.equals("3_") || SCNUM.equals("4") || SCNUM.equals("4_") || SCNUM.equals("5") || SCNUM.equals("5_")
                                            || SCNUM.equals("6") || SCNUM.equals("6_")) {


                                        Pattern S1Band_pattern = Pattern.compile("\\(S1\\)BAND:(.*)");
                                        Matcher S1Band_Match = S1Band_pattern.matcher(mServiceModeDump);
                                        if (S1Band_Match.find()) {
                                            // S1Sinr holds the text after "(S1)BAND:". The BW and
                                            // DL patterns below search only inside it, so the BW
                                            // and DL from the first carrier entry are the ones
                                            // used.
                                            S1Sinr = S1Band_Match.group(1);
                                            S1Band = S1Sinr;
                                        }
                                        if (S1Band.equals("")) {
                                            S1Band = "UNKNOWN";
                                        } else {
                                            if (S1Band.contains("_")) {
                                                S1Sinr = S1Band.replaceAll("[_]", "");
                                                // With underscores present, only the first comma
                                                // value is kept. For example, "3,7,CH:..." gives
                                                // band "3".
                                                S1Band = S1Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S1Bw_pattern = Pattern.compile("BW:(\\w*)");
                                        Matcher S1Bw_Match = S1Bw_pattern.matcher(S1Sinr);
                                        if (S1Bw_Match.find()) {
                                            S1Bw = S1Bw_Match.group(1);
                                        }
                                        if (S1Bw.equals("")) {
                                            S1Bw = "UNKNOWN";
                                        }


                                        Pattern S1DL_pattern = Pattern.compile("DL:(\\d*)");
                                        Matcher S1DL_Match = S1DL_pattern.matcher(S1Sinr);
                                        if (S1DL_Match.find()) {
                                            S1DL = S1DL_Match.group(1);
                                        }
                                        if (S1DL.equals("")) {
                                            S1DL = "UNKNOWN";
                                        }


                                        Pattern S1PCI_pattern = Pattern.compile("\\(S1\\)PCI:(.*)");
                                        Matcher S1PCI_Match = S1PCI_pattern.matcher(mServiceModeDump);
                                        if (S1PCI_Match.find()) {
                                            // S1Sinr now becomes the text after "(S1)PCI:", so the
                                            // TM search below reads this carrier's TM. The
                                            // reassignment must stay before the TM lookup.
                                            S1Sinr = S1PCI_Match.group(1);
                                            S1PCI = S1Sinr;
                                        } else {
                                            // When no PCI line exists, the scope is cleared so
                                            // that TM cannot match text left over from the BAND
                                            // line.
                                            S1Sinr = "";
                                        }
                                        if (S1PCI.equals("")) {
                                            S1PCI = "UNKNOWN";
                                        } else {
                                            if (S1PCI.contains("_")) {
                                                S1Sinr = S1PCI.replaceAll("[_]", "");
                                                S1PCI = S1Sinr.split(",")[0];
                                            }

                                        }

                                        // TM keeps only the leading digits. For example,
                                        // "TM:4_Rx2" gives "4", and "TM:_Tx Diver" gives empty,
                                        // which becomes UNKNOWN.
                                        Pattern S1TM_pattern = Pattern.compile("TM:(\\d*)");
                                        Matcher S1TM_Match = S1TM_pattern.matcher(S1Sinr);
                                        if (S1TM_Match.find()) {
                                            S1TM = S1TM_Match.group(1);
                                        }
                                        if (S1TM.equals("")) {
                                            S1TM = "UNKNOWN";
                                        }


                                        //(S1)RSRP:49.4,47.2,RSSI:10.9,10.2,RSRQ:NA,NA,SINR:14.5,5.0
                                        Pattern S1RSRP_pattern = Pattern.compile("\\(S1\\)RSRP:(.*)");
                                        Matcher S1RSRP_Match = S1RSRP_pattern.matcher(mServiceModeDump);
                                        if (S1RSRP_Match.find()) {
                                            // The scope switches to the text after "(S1)RSRP:", so
                                            // the RSRQ and SINR searches read this carrier's
                                            // measurement line.
                                            S1Sinr = S1RSRP_Match.group(1);
                                            S1RSRP = S1Sinr;
                                        } else {
                                            S1Sinr = "";
                                        }
                                        if (S1RSRP.equals("")) {
                                            S1RSRP = "UNKNOWN";
                                        } else {
                                            if (S1RSRP.contains("_")) {
                                                S1Sinr = S1RSRP.replaceAll("[_]", "");
                                                S1RSRP = S1Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S1RSRQ_pattern = Pattern.compile("RSRQ:(.*)");
                                        Matcher S1RSRQ_Match = S1RSRQ_pattern.matcher(S1Sinr);
                                        if (S1RSRQ_Match.find()) {
                                            S1RSRQ = S1RSRQ_Match.group(1);
                                        }
                                        if (S1RSRQ.equals("")) {
                                            S1RSRQ = "UNKNOWN";
                                        } else {
                                            // Only the first carrier's RSRQ is kept. For example,
                                            // "NA,NA,SINR:14.5,5.0" gives "NA".
                                            S1RSRQ = S1RSRQ.split(",")[0];
                                        }


                                        Pattern S1SINR_pattern = Pattern.compile("SINR:(.*)");
                                        Matcher S1SINR_Match = S1SINR_pattern.matcher(S1Sinr);
                                        if (S1SINR_Match.find()) {
                                            S1SINR = S1SINR_Match.group(1);
                                        }
                                        // "__" is the dump's placeholder for an empty carrier, so
                                        // it is treated like no value.
                                        if (S1SINR.equals("") || S1SINR.equals("__")) {
                                            S1SINR = "UNKNOWN";
                                        }
                                    }


                                    if (SCNUM.equals("2") || (SCNUM.equals("2_")) || SCNUM.equals("3") ||
                                            (SCNUM.equals("3_")) || SCNUM.equals("4") || (SCNUM.equals("4_")) || SCNUM.equals("5") || (SCNUM.equals("5_"))
                                            || (SCNUM.equals("6")) || SCNUM.equals("6_")) {
                                        // The S2 block repeats the S1 steps with its own scope
                                        // string, and the same order rules apply.
                                        String S2Sinr = "";
                                        Pattern S2Band_pattern = Pattern.compile("\\(S2\\)BAND:(.*)");
                                        Matcher S2Band_Match = S2Band_pattern.matcher(mServiceModeDump);
                                        if (S2Band_Match.find()) {
                                            S2Sinr = S2Band_Match.group(1);
                                            S2Band = S2Sinr;
                                        }
                                        if (S2Band.equals("")) {
                                            S2Band = "UNKNOWN";
                                        } else {
                                            if (S2Band.contains("_")) {
                                                S2Sinr = S2Band.replaceAll("[_]", "");
                                                S2Band = S2Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S2Bw_pattern = Pattern.compile("BW:(\\w*)");
                                        Matcher S2Bw_Match = S2Bw_pattern.matcher(S2Sinr);
                                        if (S2Bw_Match.find()) {
                                            S2Bw = S2Bw_Match.group(1);
                                        }
                                        if (S2Bw.equals("")) {
                                            S2Bw = "UNKNOWN";
                                        }


                                        Pattern S2DL_pattern = Pattern.compile("DL:(\\d*)");
                                        Matcher S2DL_Match = S2DL_pattern.matcher(S2Sinr);
                                        if (S2DL_Match.find()) {
                                            S2DL = S2DL_Match.group(1);
                                        }
                                        if (S2DL.equals("")) {
                                            S2DL = "UNKNOWN";
                                        }


                                        Pattern S2PCI_pattern = Pattern.compile("\\(S2\\)PCI:(.*)");
                                        Matcher S2PCI_Match = S2PCI_pattern.matcher(mServiceModeDump);
                                        if (S2PCI_Match.find()) {
                                            S2Sinr = S2PCI_Match.group(1);
                                            S2PCI = S2Sinr;
                                        } else {
                                            S2Sinr = "";
                                        }
                                        if (S2PCI.equals("")) {
                                            S2PCI = "UNKNOWN";
                                        } else {
                                            if (S2PCI.contains("_")) {
                                                S2Sinr = S2PCI.replaceAll("[_]", "");
                                                S2PCI = S2Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S2TM_pattern = Pattern.compile("TM:(\\d*)");
                                        Matcher S2TM_Match = S2TM_pattern.matcher(S2Sinr);
                                        if (S2TM_Match.find()) {
                                            S2TM = S2TM_Match.group(1);
                                        }
                                        if (S2TM.equals("")) {
                                            S2TM = "UNKNOWN";
                                        }


                                        Pattern S2RSRP_pattern = Pattern.compile("\\(S2\\)RSRP:(.*)");
                                        Matcher S2RSRP_Match = S2RSRP_pattern.matcher(mServiceModeDump);
                                        if (S2RSRP_Match.find()) {
                                            S2Sinr = S2RSRP_Match.group(1);
                                            S2RSRP = S2Sinr;
                                        } else {
                                            S2Sinr = "";
                                        }
                                        if (S2RSRP.equals("")) {
                                            S2RSRP = "UNKNOWN";
                                        } else {
                                            if (S2RSRP.contains("_")) {
                                                S2Sinr = S2RSRP.replaceAll("[_]", "");
                                                S2RSRP = S2Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S2RSRQ_pattern = Pattern.compile("RSRQ:(.*)");
                                        Matcher S2RSRQ_Match = S2RSRQ_pattern.matcher(S2Sinr);
                                        if (S2RSRQ_Match.find()) {
                                            S2RSRQ = S2RSRQ_Match.group(1);
                                        }
                                        if (S2RSRQ.equals("")) {
                                            S2RSRQ = "UNKNOWN";
                                        } else {
                                            S2RSRQ = S2RSRQ.split(",")[0];
                                        }


                                        Pattern S2SINR_pattern = Pattern.compile("SINR:(.*)");
                                        Matcher S2SINR_Match = S2SINR_pattern.matcher(S2Sinr);
                                        if (S2SINR_Match.find()) {
                                            S2SINR = S2SINR_Match.group(1);
                                        }
                                        if (S2SINR.equals("") || S2SINR.equals("__")) {
                                            S2SINR = "UNKNOWN";
                                        }


                                    }
                                    if (SCNUM.equals("3") || (SCNUM.equals("3_")) || SCNUM.equals("4") || (SCNUM.equals("4_")) || SCNUM.equals("5") || (SCNUM.equals("5_"))
                                            || (SCNUM.equals("6")) || SCNUM.equals("6_")) {
                                        // The S3 block repeats the S1 steps with its own scope
                                        // string, and the same order rules apply.
                                        String S3Sinr = "";
                                        Pattern S3Band_pattern = Pattern.compile("\\(S3\\)BAND:(.*)");
                                        Matcher S3Band_Match = S3Band_pattern.matcher(mServiceModeDump);
                                        if (S3Band_Match.find()) {
                                            S3Sinr = S3Band_Match.group(1);
                                            S3Band = S3Sinr;
                                        }
                                        if (S3Band.equals("")) {
                                            S3Band = "UNKNOWN";
                                        } else {
                                            if (S3Band.contains("_")) {
                                                S3Sinr = S3Band.replaceAll("[_]", "");
                                                S3Band = S3Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S3Bw_pattern = Pattern.compile("BW:(\\w*)");
                                        Matcher S3Bw_Match = S3Bw_pattern.matcher(S3Sinr);
                                        if (S3Bw_Match.find()) {
                                            S3Bw = S3Bw_Match.group(1);
                                        }
                                        if (S3Bw.equals("")) {
                                            S3Bw = "UNKNOWN";
                                        }


                                        Pattern S3DL_pattern = Pattern.compile("DL:(\\d*)");
                                        Matcher S3DL_Match = S3DL_pattern.matcher(S3Sinr);
                                        if (S3DL_Match.find()) {
                                            S3DL = S3DL_Match.group(1);
                                        }
                                        if (S3DL.equals("")) {
                                            S3DL = "UNKNOWN";
                                        }


                                        Pattern S3PCI_pattern = Pattern.compile("\\(S3\\)PCI:(.*)");
                                        Matcher S3PCI_Match = S3PCI_pattern.matcher(mServiceModeDump);
                                        if (S3PCI_Match.find()) {
                                            S3Sinr = S3PCI_Match.group(1);
                                            S3PCI = S3Sinr;
                                        } else {
                                            S3Sinr = "";
                                        }
                                        if (S3PCI.equals("")) {
                                            S3PCI = "UNKNOWN";
                                        } else {
                                            if (S3PCI.contains("_")) {
                                                S3Sinr = S3PCI.replaceAll("[_]", "");
                                                S3PCI = S3Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S3TM_pattern = Pattern.compile("TM:(\\d*)");
                                        Matcher S3TM_Match = S3TM_pattern.matcher(S3Sinr);
                                        if (S3TM_Match.find()) {
                                            S3TM = S3TM_Match.group(1);
                                        }
                                        if (S3TM.equals("")) {
                                            S3TM = "UNKNOWN";
                                        }


                                        Pattern S3RSRP_pattern = Pattern.compile("\\(S3\\)RSRP:(.*)");
                                        Matcher S3RSRP_Match = S3RSRP_pattern.matcher(mServiceModeDump);
                                        if (S3RSRP_Match.find()) {
                                            S3Sinr = S3RSRP_Match.group(1);
                                            S3RSRP = S3Sinr;
                                        } else {
                                            S3Sinr = "";
                                        }
                                        if (S3RSRP.equals("")) {
                                            S3RSRP = "UNKNOWN";
                                        } else {
                                            if (S3RSRP.contains("_")) {
                                                S3Sinr = S3RSRP.replaceAll("[_]", "");
                                                S3RSRP = S3Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S3RSRQ_pattern = Pattern.compile("RSRQ:(.*)");
                                        Matcher S3RSRQ_Match = S3RSRQ_pattern.matcher(S3Sinr);
                                        if (S3RSRQ_Match.find()) {
                                            S3RSRQ = S3RSRQ_Match.group(1);
                                        }
                                        if (S3RSRQ.equals("")) {
                                            S3RSRQ = "UNKNOWN";
                                        } else {
                                            S3RSRQ = S3RSRQ.split(",")[0];
                                        }


                                        Pattern S3SINR_pattern = Pattern.compile("SINR:(.*)");
                                        Matcher S3SINR_Match = S3SINR_pattern.matcher(S3Sinr);
                                        if (S3SINR_Match.find()) {
                                            S3SINR = S3SINR_Match.group(1);
                                        }
                                        if (S3SINR.equals("") || S3SINR.equals("__")) {
                                            S3SINR = "UNKNOWN";
                                        }
                                    }
                                }
                            }




                            //Detecting WCDMA
                            Pattern uarfcn_Pattern = Pattern.compile("uarfcn:(\\d*)");
                            Matcher uarfcn_Match = uarfcn_Pattern.matcher(mServiceModeDump);
                            if (uarfcn_Match.find()) {
                                uarfcn = uarfcn_Match.group(1);
                            }
                            if (uarfcn.equals("")) {
                                uarfcn = "UNKNOWN";
                            }

                            Pattern ecio_Pattern = Pattern.compile("Ec/Io:-(\\d*)");
                            Matcher ecio_Match = ecio_Pattern.matcher(mServiceModeDump);
                            if (ecio_Match.find()) {
                                // The pattern consumes the minus sign, so it is added back. For
                                // example, "Ec/Io:-12" gives "-12".
                                ecio = "-" + ecio_Match.group(1);
                            }
                            if (ecio.equals("")) {
                                ecio = "UNKNOWN";
                            }


                            Pattern psc_Pattern = Pattern.compile("PSC : (\\d*)");
                            Matcher psc_Match = psc_Pattern.matcher(mServiceModeDump);
                            if (psc_Match.find()) {
                                psc = psc_Match.group(1);
                            }
                            if (psc.equals("")) {
                                psc = "UNKNOWN";
                            }


                            Pattern rscp_Pattern = Pattern.compile("RSCP_CPICH: -(\\d*)");
                            Matcher rscp_Match = rscp_Pattern.matcher(mServiceModeDump);
                            if (rscp_Match.find()) {
                                // This is the same sign restoration for RSCP. For example,
                                // "RSCP_CPICH: -95" gives "-95".
                                Rscp = "-" + rscp_Match.group(1);
                            }
                            if (Rscp.equals("")) {
                                Rscp = "UNKNOWN";
                            }



                            Pattern Rac_Pattern = Pattern.compile("RAC : (\\d*)");
                            Matcher Rac_Match = Rac_Pattern.matcher(mServiceModeDump);
                            if (Rac_Match.find()) {
                                // Rac can be replaced later by the " Rac : " form. Its empty check
                                // comes only after both forms have been tried.
                                Rac = Rac_Match.group(1);
                            }
                            Pattern Rrc_Pattern = Pattern.compile("RRC: (.*)");
                            Matcher Rrc_Match = Rrc_Pattern.matcher(mServiceModeDump);
                            if (Rrc_Match.find()) {
                                Rrc = Rrc_Match.group(1);
                            }
                            if (Rrc.equals("")) {
                                Rrc = "UNKNOWN";
                            } else {
                                // Only the first token is kept. For example, "IDLE QCI: 9" gives
                                // "IDLE".
                                Rrc = Rrc.split("\\s+")[0];
                            }

                            if (Rrc.contains("_")) {
                                Rrc = Rrc.replaceAll("[_]", "");
                            }


//         D1/D2/D7- RSSI/TX:-81/18	 RM6750 RSSI:-72, RSSITX:-94/0, TACRM6750 , EcioRM6750 : 39/22
                            RSSITX = PatternMatcher(mServiceModeDump, "RSSI/TX:(.*)");




                            //D1- WCDMA Band: 1  CH: 10713 RXattn: 0  TXattn: 15  HSDPA  HSUPA
                            //D2/D7,  Sophia: WCDMA Band: 25  CH: 9645 RXattn: 42  TXattn: 4  HSDPA  HSUPA
//            RM6750 	 * WfromJNI: WCDMA Band: 3  CH: 10652 $ TRM6750  * WCDMA Band: 0  CH: 0  TRM6750
                            Pattern Band1_Pattern = Pattern.compile("WCDMA (.*)");
                            Matcher Band1_Match = Band1_Pattern.matcher(mServiceModeDump);
                            if (Band1_Match.find()) {
                                // "WCDMA" is prefixed to whatever follows, so this Band keeps its
                                // spacing. For example, "WCDMA Band: 1  CH: 10713" gives
                                // "WCDMABand: 1  CH: 10713".
                                Band = "WCDMA" + Band1_Match.group(1);
                            }


//         SIB19 : D1- no info SIB19:1601	D2- no info SIB19:1601, RM6750 SIB : 216-00-118 SIB19:1521_
                            Pattern SIB19_Pattern = Pattern.compile("SIB19:(\\d*)");
                            Matcher SIB19_Match = SIB19_Pattern.matcher(mServiceModeDump);
                            if (SIB19_Match.find()) {
                                SIB19 = SIB19_Match.group(1);
                            }
                            if (SIB19.equals("")) {
                                SIB19 = "UNKNOWN";
                            }

//	 RegStatus: Z3- 1_	D3- 1_		D1- <3>
                            //D7-  Reg Status :<1>  EMMstate(Deregistered.Normal_Service)		RM6750 Reg Status :<1>		G15T6~7S EMMstate L(Registered.Norm)
                            Pattern RegStatus_Pattern = Pattern.compile("Reg Status :(.*)");
                            Matcher RegStatus_Match = RegStatus_Pattern.matcher(mServiceModeDump);
                            if (RegStatus_Match.find()) {
                                RegStatus = RegStatus_Match.group(1);
                            }
                            if (RegStatus.equals("")) {
                                RegStatus = "UNKNOWN";
                            } else {
                                if (RegStatus.contains("<")) {
                                    // Angle brackets and underscores are stripped. For example,
                                    // "<1>" becomes "1".
                                    RegStatus = RegStatus.replaceAll("[<_>]", "");
                                }
                            }

//         RAT: D1- EGPRS, Cell_type		D3- EGPRS, Cell_type		D2/D7- 2G		RM6750 2G	* RM6750 RAT: EGPRS

                            Pattern RAT_Pattern = Pattern.compile("RAT: (.*)");
                            Matcher RAT_Match = RAT_Pattern.matcher(mServiceModeDump);
                            if (RAT_Match.find()) {
                                RAT = RAT_Match.group(1);
                            }
                            if (RAT.equals("")) {
                                RAT = "UNKNOWN";
                            } else {
                                if (RAT.contains(",")) {
                                    // Only the part before the first comma is kept. For example,
                                    // "EGPRS, Cell_type" gives "EGPRS".
                                    RAT = RAT.split(",")[0];
                                }

                            }


    /*Z3-<Band:8 CH:3638 RXattn:0 TXattn:15 HSDPA HSUPA Vtow>	D1/D3-  WCDMA Band:8  CH:3638 RXattn:0  TXattn:15  HSDPA  HSUPA $	RM6750 * WCDMA Band:0  CH:0 	D2- * WCDMA Band:0 Mode: I	D7-  WCDMA Band:0	G15t * Band:8(W)  Mode:()
*/
                            Pattern band2_pattern = Pattern.compile("Band:(\\w*)");
                            Matcher band2_Match = band2_pattern.matcher(mServiceModeDump);
                            if (band2_Match.find()) {
                                // The generic "Band:" match runs last and overrides both earlier
                                // Band values whenever any "Band:" text appears.
                                Band = band2_Match.group(1);
                            }

//            BCCH arfcn: D1- 58		D3- 78		RM6750 BCCHARFCN:140
                            Pattern BCCH_Pattern = Pattern.compile("BCCH arfcn:(\\d*)");
                            Matcher BCCH_Match = BCCH_Pattern.matcher(mServiceModeDump);
                            if (BCCH_Match.find()) {
                                bcch = BCCH_Match.group(1);
                            }
                            if (bcch.equals("")) {
                                bcch = "UNKNOWN";
                            }


//            RxLvl: Z3- 1_		D1- -103		D3- -100		D7- -98		G15t * 2G Level:-76dBm		RM6750*
                            Pattern recRxLvl_pattern = Pattern.compile("Rx Lvl:-(\\w*)");
                            Matcher recRxLvl_Match = recRxLvl_pattern.matcher(mServiceModeDump);
                            if (recRxLvl_Match.find()) {
                                // The minus sign consumed by the pattern is re-added. For example,
                                // "Rx Lvl:-103" gives "-103".
                                RxLvl = "-" + recRxLvl_Match.group(1);
                            } else {
                                // With no negative form present, this cleans whatever RxLvl
                                // already holds, which after the reset is UNKNOWN.
                                if (RxLvl.contains("_")) {
                                    RxLvl = RxLvl.replaceAll("[_]", "");
                                }

                            }
                            Pattern Pattern28 = Pattern.compile("Rx Lvl: (\\w*)");
                            Matcher Match28 = Pattern28.matcher(mServiceModeDump);
                            if (Match28.find()) {
                                // The spaced form runs after the negative form, so it wins when
                                // both appear in the dump.
                                RxLvl = Match28.group(1);
                            }


                            if (RxLvl.equals("")) {
                                RxLvl = "UNKNOWN";
                            } else {
                                if (RxLvl.contains("_")) {
                                    RxLvl = RxLvl.replaceAll("[_]", "");
                                }

                            }

//            TCH Rx Lvl: 	Z3- 0_		D1- -106			D3- -99		G15t TCHRxLev -100dBm     RM6750 *
                            Pattern tchRxlev_pattern = Pattern.compile("TCH Rx Lvl:-(\\w*)");
                            Matcher tchRxlev_Match = tchRxlev_pattern.matcher(mServiceModeDump);
                            if (tchRxlev_Match.find()) {
                                Tch = "-" + tchRxlev_Match.group(1);
                            }

                            // The spaced TCH form likewise overrides the negative form when both
                            // appear.
                            Pattern tchRxlev_pattern1 = Pattern.compile("TCH Rx Lvl: (\\w*)");
                            Matcher tchRxlev_Match1 = tchRxlev_pattern1.matcher(mServiceModeDump);
                            if (tchRxlev_Match1.find()) {
                                Tch = tchRxlev_Match1.group(1);
                            }

                            // "-" alone arises when the negative form matched with no characters
                            // after it.
                            if (Tch.equals("") || Tch.equals("-")) {
                                Tch = "UNKNOWN";
                            }

//         Rx Q: Z3- 2_		D3- 1_		D1- 4		G15t - Rx Qual:2	RM6750*
                            Pattern RxQ_pattern = Pattern.compile("Rx Q:(\\w*)");
                            Matcher RxQ_Match = RxQ_pattern.matcher(mServiceModeDump);
                            if (RxQ_Match.find()) {
                                rxq = RxQ_Match.group(1);
                            }

                            // "-" is treated like an empty match here as well.
                            if (rxq.equals("") || rxq.equals("-")) {
                                rxq = "UNKNOWN";
                            }


//            NOM Z3- 0 <(8_bit)>		D1/D3- 0-2		D2/D7-  NOM : 0		RM6750 NOM:2 RAC:0x0A G15T NOM : 0
                            Pattern NOM_pattern = Pattern.compile("NOM : (\\d*)");
                            Matcher NOM_Match = NOM_pattern.matcher(mServiceModeDump);
                            if (NOM_Match.find()) {
                                NOM = NOM_Match.group(1);
                            }
                            if (NOM.equals("")) {
                                NOM = "UNKNOWN";
                            }


//                       RM6750*  Rac : 0xA  (note the whitespace in front of " Rac")
                            Pattern RACpattren1 = Pattern.compile(" Rac : (\\d*)");
                            // The leading space makes this the " Rac : " form rather than "RAC :
                            // ". \d* stops at the "x" of a hex value such as "0xA", giving "0".
                            Matcher RACmatching1 = RACpattren1.matcher(mServiceModeDump);
                            if (RACmatching1.find()) {
                                Rac = RACmatching1.group(1);
                            }


                            // D1- Timing Advance : 33	D2,D7-  Timing Advance : 56	RM6750 Timing Advance : 81
                            Pattern TimAdv_Pattern = Pattern.compile("Timing Advance : (\\d*)");
                            Matcher TimAdv_Match = TimAdv_Pattern.matcher(mServiceModeDump);
                            if (TimAdv_Match.find()) {
                                TimAdv = TimAdv_Match.group(1);
                            }
                            if (TimAdv.equals("")) {
                                TimAdv = "UNKNOWN";
                            }

//         Tx_Pwr_Lvl: Z3- 2_	RM6750		D1- 5		D3- 5_"D3-  PwrAlloc=20.2 , Pwr UL=0.6/18.6/23.6dBm"		D7-  PwrAlloc=20.2 , Pwr UL=0.6/18.6/23.6dBm	G15t Tx_Pwr_Lvl: 15  		 RM6750 Tx_Pwr_Lvl: 30
                            Pattern TxPwrLvl_pattern = Pattern.compile("Tx_Pwr_Lvl:-(\\w*)");
                            Matcher TxPwrLvl_Match = TxPwrLvl_pattern.matcher(mServiceModeDump);
                            if (TxPwrLvl_Match.find()) {
                                txpwrlvl = "-" + TxPwrLvl_Match.group(1);
                            }

                            // As with RxLvl, the spaced Tx_Pwr_Lvl form overrides the negative
                            // one.
                            Pattern TxPwrLvl_pattern1 = Pattern.compile("Tx_Pwr_Lvl: (\\w*)");
                            Matcher TxPwrLvl_Match1 = TxPwrLvl_pattern1.matcher(mServiceModeDump);
                            if (TxPwrLvl_Match1.find()) {
                                txpwrlvl = TxPwrLvl_Match1.group(1);
                            }


                            if (txpwrlvl.equals("") || (txpwrlvl.equals("-"))) {
                                txpwrlvl = "UNKNOWN";

                            } else {
                                if (txpwrlvl.contains("_")) {
                                    txpwrlvl = txpwrlvl.replaceAll("[_]", "");
                                }

                            }

//            FreqHopStatus Z3- 1_		D3- 2_		G15t - Freq Hopp:silent_Frac:100
                            Pattern FreqHopStatus_pattern = Pattern.compile("Freq Hopping Status: (.*)");
                            Matcher FreqHopStatus_Match = FreqHopStatus_pattern.matcher(mServiceModeDump);
                            if (FreqHopStatus_Match.find()) {
                                FreqHopStatus = FreqHopStatus_Match.group(1);
                            }
                            if (FreqHopStatus.equals("")) {
                                FreqHopStatus = "UNKNOWN";

                            } else {
                                if (FreqHopStatus.contains("<")) {
                                    // As with RegStatus, brackets and underscores are removed only
                                    // when a "<" is present.
                                    FreqHopStatus = FreqHopStatus.replaceAll("[<_>]", "");
                                }
                            }

                            if (Rac.equals("")) {
                                Rac = "UNKNOWN";
                            }


                            if (Band.equals("")) {
                                Band = "UNKNOWN";
                            } else {
                                if (Band.contains("_")) {
                                    Band = Band.replaceAll("[_]", "");
                                }

                            }


                            if (vc.equals("")) {
                                vc = "UNKNOWN";
                            }

                            if (RXSE.equals("")) {
                                RXSE = "UNKNOWN";
                            } else {
                                if (RXSE.contains("_")) {
                                    // Commas are removed only when an underscore is also present.
                                    RXSE = RXSE.replaceAll("[_,]", "");
                                }
                            }

                            if (TXSE.equals("")) {
                                TXSE = "UNKNOWN";
                            } else {
                                if (TXSE.contains("_")) {
                                    TXSE = TXSE.replaceAll("[_,]", "");
                                }
                            }

                            //  D1- RB(DL/UL):25/25		D3- RB(DL/UL):25/25		D2- RB(DL/UL):100/100		D7- RB(DL/UL):100/100	G15T RB(DL/UL):100/100
                            if (RBDL_UL.equals("")) {
                                RBDL_UL = "UNKNOWN";
                            } else {
                                if (RBDL_UL.contains("_")) {
                                    RBDL_UL = RBDL_UL.replaceAll("[_]", "");
                                }
                            }


                            if (MAXRBDL_UL.equals("")) {
                                MAXRBDL_UL = "UNKNOWN";
                            } else {
                                if (MAXRBDL_UL.contains("_")) {
                                    MAXRBDL_UL = MAXRBDL_UL.replaceAll("[_]", "");
                                }
                            }

                            // Pattern 50 ENDCNr
                            ENDCNr = PatternMatcher(mServiceModeDump, "ENDC Status: (\\w*)");
                            // Pattern Z3 scgFailureCauseNr
                            scgFailureCauseNr = PatternMatcher(mServiceModeDump, "SCG Failure Cause:(.*)");
                            // Pattern Z3 MSTCNr
                            MSTCNr = PatternMatcher(mServiceModeDump, "NR-MSTC: (\\w*)");
                            // Pattern Z3 BandNr
                            BandNr = PatternMatcher(mServiceModeDump, "NR Band: (\\w*)");
                            // Pattern Z3 arfcnNr
                            arfcnNr = PatternMatcher(mServiceModeDump, "NR-ARFCN: (\\w*)");
                            // Pattern Z3 pciNr
                            pciNr = PatternMatcher(mServiceModeDump, "PCI: (\\w*)");
                            // Pattern Z3 chbwNr
                            chbwNr = PatternMatcher(mServiceModeDump, "NR-CHBW: (\\w*)");
                            // Pattern Z3 bwpNr
                            bwpNr = PatternMatcher(mServiceModeDump, "BWP: (\\w*)");
                            // Pattern Z3 srb3Nr
                            srb3Nr = PatternMatcher(mServiceModeDump, "NR-SRB3: (\\w*)");
                            // Pattern Z3 ssbIndexNr
                            ssbIndexNr = PatternMatcher(mServiceModeDump, "NR-SSB Index:(\\w*)");
                            // Pattern Z3 ssbRsrpNr
                            ssbRsrpNr = PatternMatcher(mServiceModeDump, "NR-SSB RSRP:(.*)");
                            // Pattern Z3 scsNr
                            scsNr = PatternMatcher(mServiceModeDump, "NR-SCS: (\\w*)");
                            // Pattern Z3 rsrpNr and rsrqNr
                            String rssiModem2 = PatternMatcher(mServiceModeDump, "NR RSRP:(.*)");
                            if (!rssiModem2.equals("UNKNOWN")) {
                                rsrpNr = rssiModem2.split(",")[0];
                                // The group must contain a comma, as in "-80.5, RSRQ:-11". If it
                                // does not, index 1 throws and the catch below abandons the rest
                                // of the parse.
                                rsrqNr = rssiModem2.split(",")[1].replace(" RSRQ:", "");
                            }

                            // Pattern Z3 rssiNr
                            rssiNr = PatternMatcher(mServiceModeDump, "NR RSSI: (.*)");

                            // Pattern Z3 avgSiNr
                            String avgSiNr = PatternMatcher(mServiceModeDump, "NR AvgRSRP: (.*)");
                            if (!avgSiNr.equals("UNKNOWN")) {
                                avgRSRPNr = avgSiNr.split(",")[0];
                                // The same comma rule applies. For example, "-81.0, AvgRSRQ:
                                // -10.5" gives avgRSRPNr "-81.0" and avgRSRQNr "-10.5".
                                avgRSRQNr = avgSiNr.split(",")[1].replace(" AvgRSRQ: ", "");
                            }


                            //Pattern Z3 antRsrpDiffNr
                            if (!PatternMatcher(mServiceModeDump, "NR ANT RSRP Diff:(.*)").equals("UNKNOWN")) {
                                // The spaced "NR ANT RSRP Diff:" form carries the active antenna
                                // on its own line. The comma-joined form is handled in the else
                                // branch.
                                antRsrpDiffNr = PatternMatcher(mServiceModeDump, "NR ANT RSRP Diff:(.*)");
                                actAntNr = PatternMatcher(mServiceModeDump, "NR Act ANT : (.*)");
                            } else {
                                String anttu = PatternMatcher(mServiceModeDump, "NR Act ANT:(.*)");
                                if (!anttu.equals("UNKNOWN")) {
                                    actAntNr = anttu.split(",")[0];
                                    // This fallback expects "NR Act ANT:<ant>, RSRP Diff:<diff>".
                                    // The value before the comma is the active antenna, and the
                                    // value after it is the difference.
                                    antRsrpDiffNr = anttu.split(",")[1].replace(" RSRP Diff:", "");
                                }
                            }


                            // Pattern Z3 sinrNr
//            RM6750 * NR SINR: 22.3 RI:2 CQI:349
                            String sinrModem2 = PatternMatcher(mServiceModeDump, "NR SINR: (.*)");
                            if (!sinrModem2.equals("UNKNOWN")) {
                                sinrNr = sinrModem2.split(",")[0];
                                // This needs three comma-separated parts, SINR then RI then CQI.
                                // If fewer are present, the split index throws and the remaining
                                // NR fields stay UNKNOWN.
                                riNr = sinrModem2.split(",")[1].replace(" RI: ", "");
                                cqiNr = sinrModem2.split(",")[2].replace(" CQI: ", "");
                            }


                            // Pattern Z3 txPwrNr
                            txPwrNr = PatternMatcher(mServiceModeDump, "NR Tx Pwr: (.*)");
                            // Pattern 1-4 enDCTotalTxPwr
                            //   * EN-DC Total Tx Pwr:29.74212 =  LTETxPwr:23.51154 + NRTxPwr:19.61392
                            enDCTotalTxPwr = PatternMatcher(mServiceModeDump, "EN-DC Total Tx Pwr: (.*)");
                            // Pattern 51,52 totalDownloadNr

                            // TP ALL DL:128.466566Mbps, UL: 84.236237Mbps $
                            String downloadNr = PatternMatcher(mServiceModeDump, ": TP ALL DL:(.*)");
                            if (!downloadNr.equals("UNKNOWN")) {
                                // For example, with "TP ALL DL:128.466566Mbps, UL: 84.236237Mbps
                                // $", the download becomes "128.466566". The upload keeps its
                                // leading space and trailing text, giving " 84.236237 $".
                                totalDownloadNr = downloadNr.split(",")[0].replace("Mbps", "");
                                totalUploadNr = downloadNr.split(",")[1].replace("UL:", "").replace("Mbps", "");
                            }


                            // Pattern 53,54 DownloadNr
                            String nrdownload = PatternMatcher(mServiceModeDump, " TP DL:NR (.*)");
                            if (!nrdownload.equals("UNKNOWN")) {
                                DownloadNr = nrdownload.split(",")[0].replace("Mbps", "");
                                // The text after the first comma must start with "LTE ". For
                                // example, "150Mbps,LTE 40Mbps" gives "150" and "40".
                                DownloadLte = nrdownload.split(",")[1].replace("LTE ", "").replace("Mbps", "");
                            }

                            // Pattern 55,56 uploadNr
                            String uploadNrs = PatternMatcher(mServiceModeDump, " TP UL:NR (.*)");
                            if (!uploadNrs.equals("UNKNOWN")) {
                                uploadNr = uploadNrs.split(",")[0].replace("Mbps", "");
                                // This uses the same "NR <x>Mbps,LTE <y>Mbps" layout as the
                                // download pair above.
                                uploadLte = uploadNrs.split(",")[1].replace("LTE ", "").replace("Mbps", "");
                            }

                            // Pattern 57 mcsDlUlNr
                            mcsDlUlNr = PatternMatcher(mServiceModeDump, "MCS DL/UL : (.*)");
                            // Pattern 58 numLayerNr
                            // numLayer : 2
                            numLayerNr = PatternMatcher(mServiceModeDump, "numLayer : (\\d*)");
                            // Pattern 59 dlBlerNr
                            //   * DL BLER: 0.0%,0.0%
                            dlBlerNr = PatternMatcher(mServiceModeDump, "DL BLER: (\\d*)");
                            // Pattern 60 pdschSinrNr
                            //   * PDSCH_SINR : 22.5
                            pdschSinrNr = PatternMatcher(mServiceModeDump, "PDSCH_SINR : (.*)");
                            // Pattern 61 drbTypeNr
                            //   * DRB_TYPE : 16 (SBLB)
                            drbTypeNr = PatternMatcher(mServiceModeDump, "DRB_TYPE : (.*)");
                            // Pattern 62,63 bestSsbIndexNr
                            //   * Best serving SSB idx:56,RSRP:-> RM6750 * Serving SSB idx:61,RSRP:-80.5
                            String bestSsbNrs = PatternMatcher(mServiceModeDump, " Best serving SSB idx:(.*)");
                            if (!bestSsbNrs.equals("UNKNOWN")) {
                                bestSsbIndexNr = bestSsbNrs.split(",")[0];
                                // For example, "56,RSRP:-80.5" gives index "56" and RSRP "-80.5".
                                // This form needs a comma too, or the split throws.
                                bestRsrpNRr = bestSsbNrs.split(",")[1].replace("RSRP:", "");
                            }



                          /*RM6750 all below three lines.
                          D1 DL MCS1:		D1 DL MCS1:	D2/D7-   MCS: 0.0 , 0.0	RM6750  	RM6750   DL MCS1:3		UL MCS1:10		PCell TM:4_Tx Div	*/
                            DlMcs1 = PatternMatcher(mServiceModeDump, "DL MCS1:(.*)");
                            DlMcs2 = PatternMatcher(mServiceModeDump, "DL MCS2:(.*)");
                            UlMcs1 = PatternMatcher(mServiceModeDump, "UL MCS1:(.*)");
                            pCellTM = PatternMatcher(mServiceModeDump, "PCell TM:(.*)");

                            Log.d("servicemodeValue", "updateDynamicEvents: " + RXSE + "  " + TXSE);


                        } catch (Exception e) {
                            Log.d("servicemode", "updateDynamicEvents: error");
                        }

                    }
                }
            }
        }
        writeToFile("Campaign events row update 2782");
        // The row is written on every call, whether or not any probe succeeded. All arguments are
        // positional, so their order must match the parameters of addCampaignEventRow exactly. The
        // timestamp is taken at write time, after every probe and shell call has finished, not
        // when sampling started.
        addCampaignEventRow(campaignId, System.currentTimeMillis(), dataNetworkType, operatorCode, OperatorName, wcdmaCid, cid, rncId, lac, rssi, scramblingCode,
                ecno, arfcn, Uarfcn, lteSnr, lteRsrp, lteRsrq, ltePci, lteCqi, lteEarfcn, nrcsirsrp, nrcsirsrq, nrcsisnr, nrssrsrp, nrssrsrq, nrssrsnr, nrpci, nrarfcn, nrci, longitude, latitude, altitude,
                speed, LTEnr, vc, RXSE, TXSE, RBDL_UL, MAXRBDL_UL, Band, Rac, Rrc, RegStatus, RAT, bcch, RxLvl, Tch, rxq, NOM, TimAdv, txpwrlvl, FreqHopStatus, bsic, uarfcn, ecio,
                psc, Rscp, RSSITX, SIB19, BandWidth, Dl, Ul, RI, SCID, sinr, txpwr, RSRPDIFF, SCELLRSRPDIFF, CA, SCNUM, S1Band, S1Bw, S1DL, S1PCI, S1TM, S1RSRP, S1RSRQ,
                S1SINR, S2Band, S2Bw, S2DL, S2PCI, S2TM, S2RSRP, S2RSRQ, S2SINR, S3Band, S3Bw, S3DL, S3PCI, S3TM, S3RSRP, S3RSRQ, S3SINR, ssid, wifiFrequency, wifiDistance,
                wifiRssi, wifiLinkSpeed, callType, ENDCNr, scgFailureCauseNr, MSTCNr, BandNr, arfcnNr, pciNr, chbwNr, bwpNr, srb3Nr, ssbIndexNr, ssbRsrpNr, scsNr, rsrpNr,
                rsrqNr, rssiNr, avgRSRPNr, avgRSRQNr, antRsrpDiffNr, sinrNr, riNr, cqiNr, actAntNr, txPwrNr, enDCTotalTxPwr, totalDownloadNr, totalUploadNr, DownloadNr,
                DownloadLte, uploadNr, uploadLte, mcsDlUlNr, numLayerNr, dlBlerNr, pdschSinrNr, drbTypeNr, bestSsbIndexNr, bestRsrpNRr, DlMcs1, DlMcs2, UlMcs1, pCellTM, mServiceModeDetails, MDSE,
                gsmNeighbouringCells[0],gsmNeighbouringCells[1],gsmNeighbouringCells[2],gsmNeighbouringCells[3],gsmNeighbouringCells[4],gsmNeighbouringCells[5],gsmNeighbouringCells[6],
                gsmNeighbouringCells[7],gsmNeighbouringCells[8],gsmNeighbouringCells[9]);


    }

	/**
	 * Compares the current mobile byte counters, cell id and data type with the values saved on
	 * the previous call, and logs a handover when CommonFunctions.validateHanover returns a
	 * non-null result. The previous values are updated on every call, whether or not a handover
	 * was found, so each check only sees the change since the last one.
	 */
	public void checkForHandOver(long timeStamp, String operatorDetails) {
		String lon = "unknown", lat = "unknown";

		if (mLastCapturedCoordinate != null) {
			// Index 0 is longitude and index 1 is latitude. A stored value without a "/" makes
			// index 1 throw ArrayIndexOutOfBoundsException.
			String[] latLngSplitBuff = mLastCapturedCoordinate.split("/");
			lon = latLngSplitBuff[0];
			lat = latLngSplitBuff[1];
		}

		// These are cumulative counters since boot. On the first call the previous values are
		// still 0, so u and d hold the whole running total. For example, with 5,000,000 bytes sent
		// so far, u is 5,000,000 rather than a per-interval change.
		long uploadBytes = TrafficStats.getMobileTxBytes();
		long downloadBytes = TrafficStats.getMobileRxBytes();
		String dataType = mNetworkMonitor.getAdvanceDataType();
		String networkType = mNetworkMonitor.getAdvanceNetworkType();
		String cid = mNetworkMonitor.getCid();

		// These deltas show the traffic between two checks and are passed to validateHanover
		// together with the old and new cell id.
		long u = uploadBytes - previousUploadBytes;
		long d = downloadBytes - previousDownloadBytes;

		String result = CommonFunctions.validateHanover(dataType, cid, previousCid, u, d);
		if (result != null) {

			if(ApplicationSettings.getPref("hand_over_enabled",false)){
				boolean isFailedHandover = false;
				int resId;
				// The failure flag is worked out before result may be overwritten to "success" in
				// the stream case.
				boolean resultFailed = result.equalsIgnoreCase("failed");

				// A running stream test that is not buffering counts the hand over as successful
				if(mConfig != null && mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)
						&&  !isStreamBuffering){
					result = "success";
				}else{
					// The sound only follows the failed path when no stream test is running, or
					// when the stream is buffering. An unbuffered stream test always plays the
					// success sound.
					isFailedHandover = resultFailed;
				}
				resId = UtilsFunction.playSoundBasedOnNetworkChanges(isFailedHandover,networkType,previousNetworkType,dataType,previousDataType);
				if(resId!=-1){
					UtilsFunction.playSound(mContext, resId);
				}

			}
			// The toast is shown even when the hand_over_enabled preference is off. Only the sound
			// depends on that preference.
			Utils.showToastMessage(mContext, result);

			
			if (mDb != null) {
				// On WIFI the network types are stored as the before and after pair, and on other
				// links the data types are stored. This reads getAdvanceDataType again instead of
				// using the dataType captured above, so it can differ if the type changed in
				// between.
				if (mNetworkMonitor.getAdvanceDataType().equals("WIFI")) {

					mDb.putHandoverData(campaignId, timeStamp, lon, lat, previousCid, cid, previousNetworkType, networkType, result, operatorDetails, mNetworkMonitor.getOpName(), mNetworkMonitor.getMnc(), mNetworkMonitor.getMcc());
				} else {
					mDb.putHandoverData(campaignId, timeStamp, lon, lat, previousCid, cid, previousDataType, dataType, result, operatorDetails, mNetworkMonitor.getOpName(), mNetworkMonitor.getMnc(), mNetworkMonitor.getMcc());
				}
			}
		}

		// Saving the state here, after logging, keeps the previous values used in the handover
		// record as the pre-change ones.
		previousNetworkType = networkType;
		previousDataType = dataType;
		previousDownloadBytes = downloadBytes;
		previousUploadBytes = uploadBytes;
		previousCid = cid;


	}

	/****************************** Event recording **********************************************************/
	public  synchronized void addCampaignEvent(String campaignId, long timeStamp, String param, String value) {

		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userEmail = defaultPref.getString("Email", null);

		CampaignEventsDto campaignEventsDto=new CampaignEventsDto();
		campaignEventsDto.CampaignId = campaignId;
		campaignEventsDto.TimeStamp = timeStamp;
		campaignEventsDto.Coordinate = mLastCapturedCoordinate;
		campaignEventsDto.Param = param;
		campaignEventsDto.Value = value;
		campaignEventsDto.Iteration = mIteration;
		campaignEventsDto.UserEmail = userEmail;
		// getCurrentTestType also writes the "DLY" preference, so every event recorded here
		// updates it as a side effect.
		campaignEventsDto.TestType = getCurrentTestType();


		if (mDb != null) {
			mDb.addCampaignEvent(timeStamp, mLastCapturedCoordinate, param, value, mIteration,campaignEventsDto.TestType,"null");
			mDb.addCampaignEventFailed(timeStamp, mLastCapturedCoordinate, param, value, mIteration,campaignEventsDto.TestType,"null");
		}

	}

	/**
	 * Maps the running test to the label stored with each record. With no current test the label
	 * is "filler". The checks run in order and a later match replaces an earlier one. Download and
	 * upload variants get their own labels from the test's mode.
	 */
	public  String getCurrentTestType() {
		String testType = "filler";
		if (mCurrentTest != null) {
			testType = mCurrentTest.getClass().getSimpleName();
			if (mCurrentTest instanceof SpeedTest) {
				testType = ((SpeedTest) mCurrentTest).getIsDownloadMode() ? "DownloadTest" : "UploadTest";
			}

			if (mCurrentTest instanceof HttpSpeedTest) {
				testType = ((HttpSpeedTest) mCurrentTest).getIsDownloadMode() ? "HttpDownloadTest" : "HttpUploadTest";
			}

			if (mCurrentTest instanceof StreamTest) {
				testType = "StreamTest";
			}
			if (mCurrentTest instanceof UrlStreamTest) {
				testType = "StreamTest";
			}
			if (mCurrentTest instanceof HttpWebViewTestService) {
				testType = "WebTest";
			}
			if (mCurrentTest instanceof IperfService) {
				testType = ((IperfService) mCurrentTest).isDownloadMode() ? "IperfDownloadTest" : "IperfUploadTest";
			}

		}
		// This is written on every call, including the "filler" case, so the preference always
		// holds the label most recently computed.
		ApplicationSettings.putPref("DLY", testType);
		return testType;
	}

	/**
	 * Stream samples are only written while the campaign is neither aborted nor force-closed, and
	 * only when the campaign config includes a stream test.
	 */
	public  synchronized void addStreamCampaignEvent(String campaignId, long timeStamp, long streamDlByteRate, String testStatus, String streamResolution) {

		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userEmail = defaultPref.getString("Email", null);
		StreamCampaignEventsDto campaignEventsDto=new StreamCampaignEventsDto();

		campaignEventsDto.CampaignId = campaignId;
		campaignEventsDto.TimeStamp = timeStamp;
		campaignEventsDto.Coordinate = mLastCapturedCoordinate;
		campaignEventsDto.TestStatus = testStatus;
		campaignEventsDto.StreamResolution = streamResolution;
		campaignEventsDto.DlByteRate = streamDlByteRate;
		campaignEventsDto.Iteration = mIteration;
		campaignEventsDto.UserEmail = userEmail;
		campaignEventsDto.TestType = getCurrentTestType();
		if (mDb != null && !mIsAborted && !mIsForceclosed) {
			if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
				if (mDb != null) {
					mDb.addStreamCampaignEvent(timeStamp, mLastCapturedCoordinate, streamDlByteRate, testStatus, mIteration, streamResolution);
					mDb.addStreamCampaignEventFailed(timeStamp, mLastCapturedCoordinate, streamDlByteRate, testStatus, mIteration, streamResolution);
				}
			}
		}

	}

	/**
	 * Copies one radio sample into a row DTO and into the database. Dl and Ul are stored joined as
	 * "Dl_Ul"; for example, "10" and "5" become "10_5". The psc field on the DTO is set twice, and
	 * the value it ends with is rscp1.
	 */
	public  synchronized void addCampaignEventRow(String campaignId, long timeStamp, String data, String operator, String operatorName, String cid, String eci, String rncid, String lac, String rssi, String psc, String ecno, String gsmArfcn, String utmsArfcn, String snr, String rsrp, String rsrq, String pci, String cqi, String earfcn, String nrCsiRsrp, String nrCsiRsrq, String nrCsiSinr, String nrSsRsrp, String nrSsRsrq, String nrSsSinr, String nrPci, String nrArfcn, String nrCi, String longitude, String latitiude, String extra1, String extra2, String generation, String vc, String RXSE, String TXSE, String RBDLUL, String MAXRBDLUL, String band, String Rac, String Rrc, String RegStatus, String RAT, String bcch, String RxLvl, String Tch, String rxq, String nom, String timAdv, String txpwrlvl, String FreqHopStatus, String BSIC, String uarfcn, String ecio, String rscp1, String rscp, String RSSITX, String SIB19, String BandWidth, String Dl, String Ul, String RI, String SCID, String sinr, String txpwr, String RSRPDIFF, String SCELLRSRPDIFF, String CA, String SCNUM, String S1Band, String S1Bw, String S1DL, String S1PCI, String S1TM, String S1RSRP, String S1RSRQ, String S1SINR, String S2Band, String S2Bw, String S2DL, String S2PCI, String S2TM, String S2RSRP, String S2RSRQ, String S2SINR, String S3Band, String S3Bw, String S3DL, String S3PCI, String S3TM, String S3RSRP, String S3RSRQ, String S3SINR, String wifiSSID, String wifiFrequecny, String wifiDistance, String wifiRSSI, String wifiLinkSpeed, String CallType,String ENDCNr, String scgFailureCauseNr,String MSTCNr, String BandNr, String arfcnNr, String pciNr, String chbwNr, String bwpNr, String srb3Nr, String ssbIndexNr, String ssbRsrpNr, String scsNr, String rsrpNr, String rsrqNr, String rssiNr, String avgRSRPNr, String avgRSRQNr,
												String antRsrpDiff, String sinrNr, String riNr, String cqiNr, String actAntNr, String txPwrNr, String enDCTotalTxPwr, String totalDownloadNr, String totalUploadNr, String DownloadNr, String DownloadLte, String uploadNr
			, String uploadLte, String mcsDlUlNr, String numLayerNr, String dlBlerNr, String pdschSinrNr, String drbTypeNr, String extra3, String extra4, String extra5, String extra6, String extra7, String extra8, int LTENBINonLTECellCount, int LTEnFTMCount, String ssid, String operator1, String latitude, String longitude2, String br, String wifiBandRef, String txPwr, String txModeRef, String txMcsRef, String rxPwr) {


		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userEmail = defaultPref.getString("Email", null);

		CampaignEventsRowDto campaignEventsDto=new CampaignEventsRowDto();
		campaignEventsDto.CampaignId = campaignId;
		campaignEventsDto.TimeStamp = timeStamp;
		campaignEventsDto.Coordinate = mLastCapturedCoordinate;
		campaignEventsDto.Iteration = mIteration;
		campaignEventsDto.UserEmail = userEmail;
		campaignEventsDto.TestType = getCurrentTestType();
		campaignEventsDto.data= data;
		campaignEventsDto.operator= operator;
		campaignEventsDto.operatorName=operatorName;
		campaignEventsDto.cid=cid;
		campaignEventsDto.eci=eci;
		campaignEventsDto.rncid=rncid;
		campaignEventsDto.lac=lac;
		campaignEventsDto.rssi=rssi;
		campaignEventsDto.psc=psc;
		campaignEventsDto.ecno=ecno;
		campaignEventsDto.gsmArfcn=gsmArfcn;
		campaignEventsDto.utmsArfcn=utmsArfcn;
		campaignEventsDto.snr=snr;
		campaignEventsDto.rsrp=rsrp;
		campaignEventsDto.rsrq=rsrq;
		campaignEventsDto.pci=pci;
		campaignEventsDto.cqi=cqi;
		campaignEventsDto.earfcn=earfcn;
		campaignEventsDto.nrCsiRsrp=nrCsiRsrp;
		campaignEventsDto.nrCsiRsrq=nrCsiRsrq;
		campaignEventsDto.nrCsiSinr=nrCsiSinr;
		campaignEventsDto.nrSsRsrp=nrSsRsrp;
		campaignEventsDto.nrSsRsrq=nrSsRsrq;
		campaignEventsDto.nrSsSinr=nrSsSinr;
		campaignEventsDto.nrPci=nrPci;
		campaignEventsDto.nrArfcn=nrArfcn;
		campaignEventsDto.nrCi=nrCi;
		campaignEventsDto.CallType = CallType;
		campaignEventsDto.longitude=longitude;
		campaignEventsDto.latitiude=latitiude;
		campaignEventsDto.generation=generation;
		campaignEventsDto.vc=vc;
		campaignEventsDto.RXSE=RXSE;
		campaignEventsDto.TXSE=TXSE;
		campaignEventsDto.TXSE=TXSE ;
		campaignEventsDto.RBDL_UL=RBDLUL ;
		campaignEventsDto.MAXRBDL_UL=MAXRBDLUL ;
		campaignEventsDto.Band=band ;
		campaignEventsDto.Rac=Rac  ;
		campaignEventsDto.Rrc= Rrc    ;
		campaignEventsDto.RegStatus=  RegStatus ;
		campaignEventsDto.RAT=  RAT ;
		campaignEventsDto.bcch=  bcch ;
		campaignEventsDto.RxLvl=  RxLvl ;
		campaignEventsDto.Tch=  Tch ;
		campaignEventsDto.rxq=  rxq ;
		campaignEventsDto.NOM=  nom ;
		campaignEventsDto.TimAdv=  timAdv ;
		campaignEventsDto.txpwrlvl=  txpwrlvl ;
		campaignEventsDto.FreqHopStatus=  FreqHopStatus ;
		campaignEventsDto.BSIC=  BSIC ;
		campaignEventsDto.uarfcn=  uarfcn ;
		campaignEventsDto.ecio=  ecio ;
		// This overwrites the psc assigned above with rscp1, so the DTO ends up with rscp1 in psc.
		// The database calls below still receive the original psc.
		campaignEventsDto.psc=  rscp1 ;
		campaignEventsDto.Rscp=  rscp ;
		campaignEventsDto.RSSITX=  RSSITX ;
		campaignEventsDto.SIB19=  SIB19 ;
		campaignEventsDto.BandWidth=  BandWidth ;
		campaignEventsDto.Dl=  Dl ;
		campaignEventsDto.Ul=  Ul ;
		campaignEventsDto.RI=  RI ;
		campaignEventsDto.SCID=  SCID ;
		campaignEventsDto.sinr=  sinr ;
		campaignEventsDto.txpwr=  txpwr ;
		campaignEventsDto.RSRPDIFF=  RSRPDIFF ;
		campaignEventsDto.SCELLRSRPDIFF=  SCELLRSRPDIFF ;
		campaignEventsDto.CA=  CA ;
		campaignEventsDto.SCNUM=  SCNUM ;
		campaignEventsDto.S1Band=  S1Band ;
		campaignEventsDto.S1Bw=  S1Bw ;
		campaignEventsDto.S1DL=  S1DL ;
		campaignEventsDto.S1PCI=  S1PCI ;
		campaignEventsDto.S1TM=  S1TM ;
		campaignEventsDto.S1RSRP=  S1RSRP ;
		campaignEventsDto.S1RSRQ=  S1RSRQ ;
		campaignEventsDto.S1SINR=  S1SINR ;
		campaignEventsDto.S2Band=  S2Band ;
		campaignEventsDto.S2Bw=  S2Bw ;
		campaignEventsDto.S2DL=  S2DL ;
		campaignEventsDto.S2PCI=  S2PCI ;
		campaignEventsDto.S2TM=  S2TM ;
		campaignEventsDto.S2RSRP=  S2RSRP ;
		campaignEventsDto.S2RSRQ=  S2RSRQ ;
		campaignEventsDto.S2SINR=  S2SINR ;
		campaignEventsDto.S3Band=  S3Band ;
		campaignEventsDto.S3Bw=  S3Bw ;
		campaignEventsDto.S3DL=  S3DL ;
		campaignEventsDto.S3PCI=  S3PCI ;
		campaignEventsDto.S3TM=  S3TM ;
		campaignEventsDto.S3RSRP=  S3RSRP ;
		campaignEventsDto.S3RSRQ=  S3RSRQ ;
		campaignEventsDto.S3SINR=  S3SINR ;
		campaignEventsDto.ENDCNr=  ENDCNr ;
		campaignEventsDto.scgFailureCauseNr=  scgFailureCauseNr ;
		campaignEventsDto.MSTCNr=  MSTCNr ;
		campaignEventsDto.BandNr=  BandNr ;
		campaignEventsDto.arfcnNr=  arfcnNr ;
		campaignEventsDto.pciNr=  pciNr ;
		campaignEventsDto.chbwNr=  chbwNr ;
		campaignEventsDto.bwpNr=  bwpNr ;
		campaignEventsDto.srb3Nr=  srb3Nr ;
		campaignEventsDto.ssbIndexNr=  ssbIndexNr ;
		campaignEventsDto.ssbRsrpNr=  ssbRsrpNr ;
		campaignEventsDto.scsNr=  scsNr ;
		campaignEventsDto.rsrpNr=  rsrpNr ;
		campaignEventsDto.rsrqNr=  rsrqNr ;
		campaignEventsDto.rssiNr=  rssiNr ;
		campaignEventsDto.avgRSRPNr=  avgRSRPNr ;
		campaignEventsDto.avgRSRQNr=  avgRSRQNr ;
		campaignEventsDto.antRsrpDiff=  antRsrpDiff ;
		campaignEventsDto.sinrNr=  sinrNr ;
		campaignEventsDto.riNr=  riNr ;
		campaignEventsDto.cqiNr=  cqiNr ;
		campaignEventsDto.actAntNr=  actAntNr ;
		campaignEventsDto.txPwrNr=  txPwrNr ;
		campaignEventsDto.enDCTotalTxPwr=  enDCTotalTxPwr ;
		campaignEventsDto.totalDownloadNr=  totalDownloadNr ;
		campaignEventsDto.totalUploadNr=  totalUploadNr ;
		campaignEventsDto.DownloadNr=  DownloadNr ;
		campaignEventsDto.DownloadLte=  DownloadLte  ;
		campaignEventsDto.uploadNr=  uploadNr  ;
		campaignEventsDto.uploadLte= uploadLte ;
		campaignEventsDto.mcsDlUlNr=  mcsDlUlNr ;
		campaignEventsDto.numLayerNr=  numLayerNr ;
		campaignEventsDto.dlBlerNr=  dlBlerNr ;
		campaignEventsDto.pdschSinrNr=  pdschSinrNr ;
		campaignEventsDto.drbTypeNr=  drbTypeNr;
		campaignEventsDto.wifiSSID=  wifiSSID;
		campaignEventsDto.wifiDistance=wifiDistance;
		campaignEventsDto.wifiFrequecny=  wifiFrequecny;
		campaignEventsDto.wifiRSSI= wifiRSSI;
		campaignEventsDto.wifiLinkSpeed=  wifiLinkSpeed;


		if(mDb != null){
			// The argument order must match the addCampaignEventRows parameter list exactly.
			// Almost every argument is a String, so the compiler will not catch a swapped pair.
			mDb.addCampaignEventRows( timeStamp,mLastCapturedCoordinate,mIteration,data,operator,operatorName,cid,eci,rncid,lac,rssi,psc,ecno,gsmArfcn,utmsArfcn,snr,rsrp,rsrq,pci,cqi,earfcn,nrCsiRsrp,nrCsiRsrq,nrCsiSinr,nrSsRsrp,nrSsRsrq,nrSsSinr,nrPci,nrArfcn,nrCi,longitude,latitiude,extra1,extra2,generation,campaignEventsDto.TestType,sinr,band,Dl+"_"+Ul,BandWidth,txpwr,vc,uarfcn,ecio,rscp1,rscp,bcch,RxLvl,rxq,txpwrlvl,RXSE,TXSE,RBDLUL,MAXRBDLUL,Rac,Rrc,RegStatus, RAT,Tch,nom,timAdv,FreqHopStatus, BSIC,RSSITX, SIB19, RI,SCID,RSRPDIFF,SCELLRSRPDIFF,CA,SCNUM,S1Band,S1Bw,S1DL,S1PCI,S1TM,S1RSRP,S1RSRQ,S1SINR,S2Band,S2Bw,S2DL,S2PCI,S2TM,S2RSRP,S2RSRQ,S2SINR,
					S3Band,S3Bw,S3DL,S3PCI,S3TM,S3RSRP,S3RSRQ,S3SINR, wifiSSID, wifiFrequecny, wifiDistance, wifiRSSI, wifiLinkSpeed, CallType, ENDCNr, scgFailureCauseNr, MSTCNr, BandNr, arfcnNr, pciNr, chbwNr, bwpNr, srb3Nr, ssbIndexNr,
					ssbRsrpNr, scsNr,  rsrpNr,  rsrqNr,  rssiNr,  avgRSRPNr, avgRSRQNr, antRsrpDiff, sinrNr, riNr,  cqiNr, actAntNr,
					txPwrNr,  enDCTotalTxPwr,  totalDownloadNr,  totalUploadNr,  DownloadNr, DownloadLte,
					uploadNr ,uploadLte,  mcsDlUlNr,  numLayerNr,  dlBlerNr,  pdschSinrNr, drbTypeNr, extra3, extra4, extra5, extra6, extra7, extra8,LTENBINonLTECellCount,LTEnFTMCount,ssid,operator1,latitude,longitude2,br,wifiBandRef,txPwr,txModeRef,txMcsRef,rxPwr);
			mDb.addCampaignEventRowsFailed( timeStamp,mLastCapturedCoordinate,mIteration,data,operator,operatorName,cid,eci,rncid,lac,rssi,psc,ecno,gsmArfcn,utmsArfcn,snr,rsrp,rsrq,pci,cqi,earfcn,nrCsiRsrp,nrCsiRsrq,nrCsiSinr,nrSsRsrp,nrSsRsrq,nrSsSinr,nrPci,nrArfcn,nrCi,longitude,latitiude,extra1,extra2,generation,campaignEventsDto.TestType,sinr,band,Dl+"_"+Ul,BandWidth,txpwr,vc,uarfcn,ecio,rscp1,rscp,bcch,RxLvl,rxq,txpwrlvl,RXSE,TXSE,RBDLUL,MAXRBDLUL,Rac,Rrc,RegStatus, RAT,Tch,nom,timAdv,FreqHopStatus, BSIC,RSSITX, SIB19, RI,SCID,RSRPDIFF,SCELLRSRPDIFF,CA,SCNUM,S1Band,S1Bw,S1DL,S1PCI,S1TM,S1RSRP,S1RSRQ,S1SINR,S2Band,S2Bw,S2DL,S2PCI,S2TM,S2RSRP,S2RSRQ,S2SINR,
					S3Band,S3Bw,S3DL,S3PCI,S3TM,S3RSRP,S3RSRQ,S3SINR, wifiSSID, wifiFrequecny, wifiDistance, wifiRSSI, wifiLinkSpeed, CallType, ENDCNr, scgFailureCauseNr, MSTCNr, BandNr, arfcnNr, pciNr, chbwNr, bwpNr, srb3Nr, ssbIndexNr,
					ssbRsrpNr, scsNr,  rsrpNr,  rsrqNr,  rssiNr,  avgRSRPNr, avgRSRQNr, antRsrpDiff, sinrNr, riNr,  cqiNr, actAntNr,
					txPwrNr,  enDCTotalTxPwr,  totalDownloadNr,  totalUploadNr,  DownloadNr, DownloadLte,
					uploadNr ,uploadLte,  mcsDlUlNr,  numLayerNr,  dlBlerNr,  pdschSinrNr, drbTypeNr, extra3, extra4, extra5, extra6, extra7, extra8,LTENBINonLTECellCount,LTEnFTMCount,ssid,operator1,latitude,longitude2,br,wifiBandRef,txPwr,txModeRef,txMcsRef,rxPwr);

		}else{
			// When mDb is null the row is dropped, and only this marker line is written to the
			// file.
			writeToFile("3033 mdb null");
		}

	}

	/**
	 * Returns null when both sources give 0 for latitude or longitude, so a real fix on the
	 * equator or the prime meridian counts as no fix. The tracker's own values are tried before
	 * the Location object it returns.
	 */
	private CoOrdinatesAndAltitude getCurrentCoordinate_New() {



		LocationTracker locationTracker = new LocationTracker(mContext);
		// The log lines below dereference mLocation, so a null Location from the tracker throws
		// NullPointerException here, before the tracker's own values are even checked.
		Location mLocation = locationTracker.getLocation();
		uk.co.talridor.rantcell.freeapppro.common.Log.e("Latitude "+mLocation.getLatitude());
		uk.co.talridor.rantcell.freeapppro.common.Log.e("speed "+mLocation.getSpeed());
		if (locationTracker.getLongitude() != 0 && locationTracker.getLatitude() != 0) {
			return new CoOrdinatesAndAltitude(locationTracker.getLongitude() + "/" + locationTracker.getLatitude(), locationTracker.getAltitude(), locationTracker.getSpeed());
		} else if (mLocation.getLongitude() != 0 && mLocation.getLatitude() != 0) {
			return new CoOrdinatesAndAltitude(mLocation.getLongitude() + "/" + mLocation.getLatitude(), mLocation.getAltitude(), mLocation.getSpeed());
		}
		return null;

	}

    /**
     * Tries the gps, network and passive providers in that order and returns the last known fix of
     * the first one that has one, "0.0/0.0" if none has one, or null if none of them exists.
     */
    private CoOrdinatesAndAltitude getCurrentCoordinate() {
        CoOrdinatesAndAltitude result = null;
        double lng = 0.0;
        double lat = 0.0;
        double height = 0.0;
        double speed = 0.0;

        /**
         * The providers are defined as such in order to keep the priority of the providers
         */
        final String[] PROVIDERS = { "gps", "network", "passive" };

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String providerStr : PROVIDERS)
        {
            try
            {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                criteria.setCostAllowed(true);

                // A provider missing on this device is skipped, and the next one is tried.
                LocationProvider provider = locationManager.getProvider(providerStr);
                if (provider == null)
                {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider.getName());
                // If reading the location fails, the error is logged and the values read so far
                // are kept. They start at 0.0.
                try{
                    lng = location.getLongitude();
                    lat = location.getLatitude();
                    height = location.getAltitude();
                    speed = location.getSpeed();

                }
                catch(Exception e)
                {
                    Log.d("Campaign","getCurrentCoordinate: "+e.getMessage()+" Provider Name:  "+provider.getName());
                }

                String coOrdinateString = lat + "/" + lng;

                // A result is built whenever the provider exists, but the loop stops only at the
                // first provider that has a last known fix; without one, the next provider is tried.
                result = new CoOrdinatesAndAltitude(coOrdinateString, height,speed);
                if (location == null) continue;
                locationManager = null;
            }
            catch (Exception e)
            {
                uk.co.talridor.rantcell.freeapppro.common.Log.w(String.format("getCurrentCoordinate(): Exception getting coordinates; provider = %s", providerStr), e);
            }
            if (result != null)
            {
                break;
            }
        }

        return result;
    }

    /**
     * Marks the campaign as aborted. If a test is running, the campaign is not closed here; that
     * test is told to abort instead. With no test running, the campaign closes at once.
     */
    private void handleAbortCampaign() {
        mIsAborted = true;
        if (mCurrentTest != null) {
            // The toast is posted through mServiceHandler so it is not shown from this campaign
            // thread.
            mServiceHandler.post(() ->
                    Toast.makeText(mContext.getApplicationContext(), R.string.aborting_campaign, Toast.LENGTH_SHORT).show()
            );

            mCurrentTest.abort();
        }
        else {

            closeCampaign(R.string.campaign_aborted);
        }
    }

    private void continueBeginCampaign() {
        // here a new iteration is started, then its first test is run
        nextIteration();

        // Sends message 2 on mHandler, so the first test of the iteration starts from the handler
        // loop and not within this call.
        mHandler.sendEmptyMessage(MSG_NEXT_TEST);
    }

    private void runNextTest() {
        // When the current iteration's tests are all used, this moves to the next iteration. Once
        // mConfig.iterations is reached, nextIteration changes nothing and no new test type is
        // chosen.
        if (!mTestTypeIter.hasNext()) { // still going past the first iteration
            nextIteration();
        }
        // Runs before the new test type is chosen, so every test starts from a freshly set
        // handover value.
        initializeHandoverValue();

        if (mTestTypeIter.hasNext()) {
            switch (mTestTypeIter.next()) {
                case PING_TEST:
                    mCurrentTest = new PingTest(mConfig.pingHost, mConfig.pingPacketSize,
                            new PingTestRecorder());
                    break;

                case SPEED_TEST:
                    Log.d("Campaign", "runNextTest: ");

                    mCurrentTest = new SpeedTest(mConfig.ftpServer, mConfig.ftpUser,
                            mConfig.ftpPassword, mConfig.ftpFilePath,
                            mConfig.ftpFileSize, mConfig.ftpConnections, mConfig.ftpStopTime,mConfig.isDefaultFTPServer,
                            new AppDetails(mContext).getPreFix(),new SpeedTestRecorder());
                    break;

                case CALL_TEST:
                    SharedPreferences sharedPreferencesTemp=PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                    boolean isDsNumber=sharedPreferencesTemp.getBoolean("DSEnabledCCT",false);
                    boolean isDefaultSM=sharedPreferencesTemp.getBoolean("EnabledCCT",false);
                    sharedPreferencesTemp.getString("DSlist","");

                    if(mConfig.phoneNumber.contains(",")&&isDefaultSM) {
                        // cycle through the comma-separated numbers, one per call test
                        StringTokenizer st1 = new StringTokenizer(mConfig.phoneNumber, ",");


                        ArrayList<String> arrayList = new ArrayList<String>();
                        while (st1.hasMoreTokens()) {
                            arrayList.add(st1.nextToken());
                        }
                        int totalCount = sharedPreferencesTemp.getInt("TotalCount", 0);
                        int numberNeedToBeSelected=sharedPreferencesTemp.getInt("NumberNeedtoBeSelected",0);
                        if (totalCount == 0) {
                            totalCount = arrayList.size();
                            numberNeedToBeSelected=0;
                        } else {
                            if(numberNeedToBeSelected>=arrayList.size()){
                                // Pulls a stored index that is past the end of the list back
                                // inside it. For example, 3 numbers with 1 call left gives index 3
                                // - 1 = 2.
                                numberNeedToBeSelected=arrayList.size()-totalCount;
                            }
                        }
                        // Rotates through the comma-separated numbers, one per call test. For
                        // "a,b,c": with TotalCount 0 it becomes 3 and index 0 calls a, saving
                        // index 1 and count 2. The next runs call b (index 2, count 1), then c
                        // (index 3 wraps to 0, count 0). At count 0 the cycle starts again from
                        // the first number.
                        mCurrentTest = new CallTest(arrayList.get(numberNeedToBeSelected), mConfig.callDuration, mContext,
                                new CallTestRecorder());
                        numberNeedToBeSelected=numberNeedToBeSelected+1;
                        if(numberNeedToBeSelected==arrayList.size()){
                            numberNeedToBeSelected=0;
                        }
                        totalCount = totalCount - 1;
                        SharedPreferences sharedPreferences = PreferenceManager.
                                getDefaultSharedPreferences(mContext.getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("NumberNeedtoBeSelected", numberNeedToBeSelected);
                        editor.putInt("TotalCount", totalCount);
                        editor.apply();
                    }else if(isDsNumber){
                        SharedPreferences defaultSharedPreferences=PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                        int totalCount = defaultSharedPreferences.getInt("DSTotalCount", 0);
                        if(isDsNumber) {
                            if (totalCount > 0) {
                                uk.co.talridor.rantcell.freeapppro.common.Log.i("INVOKED--------------1--");
                                if (isDsNumber) {
                                    // Each DSlist entry is split on "-" into a key and a value.
                                    // The LinkedHashMap keeps the keys in list order, so the saved
                                    // index picks the same key every time. A repeated key keeps
                                    // its first position and takes the last value. An entry
                                    // without "-" throws while it is being split.
                                    StringTokenizer st1 = new StringTokenizer(defaultSharedPreferences.getString("DSlist",""), ",");
                                        List<String> list = null;
                                        ArrayList<String> arrayList = new ArrayList<String>();
                                        HashMap<String, String> hashMap = new LinkedHashMap<>();
                                        while (st1.hasMoreTokens()) {
                                        String data = st1.nextToken();
                                        String[] dataArray = data.split("-");
                                        hashMap.put(dataArray[0], dataArray[1]);
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        list = hashMap.keySet().stream()
                                                .collect(Collectors.toList());
                                    }
                                    int numberNeedToBeSelected = defaultSharedPreferences.getInt("DSNumberNeedtoBeSelected", 0);
                                    SharedPreferences sharedPreferences = PreferenceManager.
                                            getDefaultSharedPreferences(mContext.getApplicationContext());
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // The index and count are written back as they were read, so
                                    // every call test in this mode dials the same entry.
                                    editor.putInt("DSNumberNeedtoBeSelected", numberNeedToBeSelected);
                                    editor.putInt("DSTotalCount", totalCount);
                                    // DSDN holds the value that belongs to the chosen key, and the
                                    // key itself becomes the number to call.
                                    editor.putString("DSDN", hashMap.get(list.get(numberNeedToBeSelected)));
                                    editor.apply();
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("IN----1---"+numberNeedToBeSelected+hashMap.get(list.get(numberNeedToBeSelected)));
                                    mConfig.phoneNumber = list.get(numberNeedToBeSelected);
                                    SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy_HH.mm");
                                    String date = df.format(new Date());

                                    // The name becomes DScn, then "_", the number, "_" and the
                                    // time, for example "name_123_05032024_14.30".
                                    mConfig.campaignName = defaultSharedPreferences.getString("DScn", "")+ "_" + (list.get(numberNeedToBeSelected)) + "_" + date;

                                    mCurrentTest = new CallTest(list.get(numberNeedToBeSelected), mConfig.callDuration, mContext,
                                            new CallTestRecorder());
                                }
                            } else {
                                // When DSTotalCount is 0 the stored DS state is cleared, so the
                                // next call test reads DSEnabledCCT as false.
                                SharedPreferences sharedPreferences = PreferenceManager.
                                        getDefaultSharedPreferences(mContext.getApplicationContext());
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("DSEnabledCCT", false);
                                    editor.putString("DSDN", "");
                                    editor.putInt("DSNumberNeedtoBeSelected", 0);
                                    editor.putInt("DSTotalCount", 0);
                                    editor.apply();

                                }
                            }



                    }else{
                        // Clears any leftover DS state before a plain call to mConfig.phoneNumber,
                        // so a later call test does not reuse an old DS selection.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("DSDN", "");
                            editor.putBoolean("DSEnabledCCT", false);
                            editor.putInt("DSNumberNeedtoBeSelected", 0);
                            editor.putInt("DSTotalCount", 0);
                            editor.apply();
                            mCurrentTest = new CallTest(mConfig.phoneNumber, mConfig.callDuration, mContext,
                                new CallTestRecorder());
                    }
                    updateFloatingWindow("Call Test", (mIteration + "/" + mConfig.iterations), "Call test in progress for (secs) " + mConfig.callDuration);
                    break;
                case HTTPSPEED_TEST:
                    mCurrentTest = new HttpSpeedTest(mContext, mConfig.httpServer,mConfig.httpConnections,
                            mConfig.httpStopTime,mConfig.httpUploadFileSize,mConfig.httpUploadServer,new HttpSpeedTestRecorder());
                    break;

                case SMS_TEST:
                    mCurrentTest = new SmsTest(mConfig.smsPhoneNumber, mConfig.smsWaitDuration, mContext,
                            new SmsTestRecorder());
                    updateFloatingWindow("SMS Test", (mIteration + "/" + mConfig.iterations), "Sms test " + mConfig.smsWaitDuration + " secs wait time");

                    break;

                case STREAM_TEST:
                    // A stream test is not built after an abort or force close.
                    if(!mIsAborted && !mIsForceclosed){

                streamteststatus ="INITIALIZING";

                    level=0;
                    // Only the StreamTest receives this flag, and it is true only in the final
                    // iteration.
                    boolean isLastIteration = mIteration==mConfig.iterations;

                    if(mConfig.streamRes != null) {
                        mCurrentTest = new UrlStreamTest(mContext, mConfig.streamRes, mConfig.streamUrl,
                                new UrlStreamTestRecorder());
                    }
                    else
                    {
                        mCurrentTest = new StreamTest(mContext, isLastIteration, mConfig.streamUrl,
                                new StreamTestRecorder());
                    }
                    }
                    break;


                case WEB_TEST:
                    mCurrentTest = new HttpWebViewTestService(mConfig.webtestURL, new HttpWebViewTestRecorder(mBinder, mHandler, mDb, mIteration,this), mContext.getApplicationInfo().uid);
                    break;
            case IPERF_TEST:
                // The iperf test is given the configured duration plus 3.
                mCurrentTest = new IperfService(mConfig.iperfUrl, mConfig.iperfDuration + 3, mContext, new IperfTestRecorder(mBinder,mHandler,this), mConfig.isUploadSelectedForIperf, mConfig.iperfIsUDPSelected, mConfig.iperfBandwidth,mConfig.iperfport);
                break;
            default:
                throw new IllegalStateException("Invalid test type");
        }
        }

        // The start time is set after the test is built and just before it runs, so it excludes
        // the time spent setting the test up.
        mTestStartTime = System.currentTimeMillis();

        if(mCurrentTest!=null){
            mCurrentTest.run();
        }
    }

    private void nextIteration() {
        // The iteration count never goes past mConfig.iterations. Each new iteration starts a
        // fresh iterator over the configured tests.
        if (mIteration < mConfig.iterations) {
            mIteration++;
            uk.co.talridor.rantcell.freeapppro.common.Log.e("nextIteration: "+mIteration);

            mTestTypeIter = getTestsIterator();

            // The binder is told about the iteration only after the iterator is ready.
            mBinder.onNewIteration(mIteration);
        }
    }

    private void startNetworkMonitor(){
            // A missing location permission only shows a toast. Any other error is logged, and the
            // starting network values below are still recorded.
            try {
                mNetworkMonitor.addListener(mNetworkStateListener);
            } catch (SecurityException e) {
                Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d("NetworkMonitor", "Unexpected error: " + e.getMessage());
            }

        // Each ISP value falls back to "unknown" when it has not been stored.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String ISP_COUNTRY = mPreferences.getString("ISP_COUNTRY", "unknown");
        String ISP = mPreferences.getString("ISP", "unknown");
        String ISP_CITY = mPreferences.getString("ISP_CITY", "unknown");
        String ISP_IP = mPreferences.getString("ISP_IP", "unknown");
        String ISP_REGION = mPreferences.getString("ISP_REGION", "unknown");
        // Saves the network state as it stands when the campaign starts, so later changes have a
        // starting point.
        if (mDb != null) {
            mDb.addNetworkParameterChange("OPERATORNAME", mNetworkMonitor.getOpName());
            mDb.addNetworkParameterChange("NETWORKTYPE", mNetworkMonitor.getAdvanceNetworkType());
            mDb.addNetworkParameterChange("OPERATOR", mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc());
            mDb.addNetworkParameterChange("RNCID", mNetworkMonitor.getRnCid());
            mDb.addNetworkParameterChange("CID", mNetworkMonitor.getCid());
            mDb.addNetworkParameterChange("ECID", mNetworkMonitor.getCid());
            mDb.addNetworkParameterChange("LAC", mNetworkMonitor.getLac());
            mDb.addNetworkParameterChange("PSC", mNetworkMonitor.getPsc());
            mDb.addNetworkParameterChange("RSSI", mNetworkMonitor.getRssi());
            mDb.addNetworkParameterChange("DATA", mNetworkMonitor.getAdvanceDataType());
            mDb.addNetworkParameterChange("cdmaRSSI", mNetworkMonitor.getCDMARssi());
            mDb.addNetworkParameterChange("cdmaEcNo", mNetworkMonitor.getCDMAEcno());
            mDb.addNetworkParameterChange("cdmaSNR", mNetworkMonitor.getCDMASnr());
            mDb.addNetworkParameterChange("cdmaCellID", mNetworkMonitor.getCDMACid());
            mDb.addNetworkParameterChange("ltePCI", mNetworkMonitor.getltePCI());
            mDb.addNetworkParameterChange("SNR", mNetworkMonitor.getMlteSnr());
            mDb.addNetworkParameterChange("lteRSRP", mNetworkMonitor.getlteRsrp());
            mDb.addNetworkParameterChange("lteRSRQ", mNetworkMonitor.getlteRsrq());
            mDb.addNetworkParameterChange("ISP", ISP_IP);
            mDb.addNetworkParameterChange("ISP_IP", ISP);
            mDb.addNetworkParameterChange("ISP_REGION", ISP_REGION);
            mDb.addNetworkParameterChange("ISP_COUNTRY", ISP_COUNTRY);
            // A city stored as a single space is saved as "unknown".
            if (ISP_CITY.equals(" ")) {
                mDb.addNetworkParameterChange("ISP_CITY", "unknown");
            } else {
                mDb.addNetworkParameterChange("ISP_CITY", ISP_CITY);
            }
            mDb.addNetworkParameterChange("LATITUDE", mNetworkMonitor.getLat());
            mDb.addNetworkParameterChange("LONGITUDE", mNetworkMonitor.getLong());
        }

    }

    /**
     * Calls the reset hook on port 9000 of the iperf host for the configured iperf port.
     */
    private void httpconnection()
    {

        HttpURLConnection urlConnection =null;
        try {
            URL iperfControllerUrl = new URL("http://"+mConfig.iperfUrl+":9000/hooks/reset-iperf?port="+mConfig.iperfport);
            uk.co.talridor.rantcell.freeapppro.common.Log.e("Webhooks"+iperfControllerUrl.toString());
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(iperfControllerUrl.openConnection());
            InputStream in = urlConnection.getInputStream();
            InputStreamReader isw = new InputStreamReader(in);
            // Reading one character makes the request actually happen. The content of the response
            // is not used.
            isw.read();

        }
        catch (Exception ex) {


        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Finishes the campaign: fills in the indoor coordinates, sets the campaign status, uploads the
     * results when possible and schedules the automatic upload alarm.
     */
    private void closeCampaign(final int errResId) {
        Log.d("closeCampaign", "closcampaign entered");
        try {
            // Waits 2 s before telling listeners the test has completed, and only then starts the
            // cleanup.
            Thread.sleep(2000);
            Intent inte = new Intent("activeteststatus");
            inte.putExtra("TS", "completed");
            mContext.sendBroadcast(inte);
        } catch (Exception e) {

        }
        // Resets the preference with the key "true" to false.
        ApplicationSettings.putPref(
                "true", false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String presentLocation = sp.getString("dbNameCreated", null);
        // canOpen is static, so clearing it here affects every Campaign instance.
        canOpen = false;

        // Service mode is closed before the iperf follow-up and any database update.
        closeServiceMode();
        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
            httpconnection();
        }
        if (mDb != null) {
            // The -1 test is already covered by "> 0". Only a positive indoor count updates the
            // database.
            if (mDb.getIndoorCount() > 0 && mDb.getIndoorCount() != -1) {

                SharedPreferences sp1 = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);

                // The database named in dbNameCreated is opened directly. A null name makes
                // openOrCreateDatabase throw, and nothing outside the try block catches it.
                SQLiteDatabase database = mContext.openOrCreateDatabase(presentLocation, Context.MODE_PRIVATE, null);
                ContentValues contentValues = new ContentValues();
                String lastClickedLat = sp1.getString("lastClickedLat", "no data");
                String lastClickedLong = sp1.getString("lastClickedLong", "no data");
                // Rows still holding the "unknown/unknown" placeholder get the last clicked map
                // point. If no point was saved, they get "no data/no data".
                contentValues.put("coordinate", lastClickedLat+"/"+lastClickedLong);
                database.update("campaign_events", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.update("campaign_events_failed", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.update("stream_campaign_events", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.update("stream_campaign_events_failed", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});

                // The row tables also take separate LATITUDE and LONGITUDE columns. contentValues
                // keeps the coordinate value set above, so all three columns change together.
                contentValues.put("LATITUDE", lastClickedLat);
                contentValues.put("LONGITUDE", lastClickedLong);
                database.update("campaign_events_row", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.update("campaign_events_row_failed", contentValues, "coordinate = ?", new String[]{"unknown/unknown"});
                database.close();
            }
        }
        if (Settings.canDrawOverlays(mContext)) {
            closeFloatingWindow();
        }

        try {
            // The end time is taken here, after the indoor fix-up, and that same value is stored
            // and uploaded.
            endTimeStamp = System.currentTimeMillis();
            if (mDb != null) {
                mDb.setCampaignEndTime(endTimeStamp);
            }
            saveLatitudeAndLongitude();

            if (alarmcall != null) {
                alarmcall.CancelStreamTestLimitAlarm(mContext);
            }


            // A missing url_address gives the literal prefix "null" in the upload URL.
            mUploadUrl = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
            String mOperator = mNetworkMonitor.getOpName();
            // An empty operator name is sent as UNKNOWN. A null operator name would throw and skip
            // straight to the outer catch.
            if (mOperator.equals("")) {
                mOperator = "UNKNOWN";
            }
            String mCountryCode = mNetworkMonitor.getMcc();
            if (mCountryCode == null) {
                mCountryCode = "UNKNOWN";
            }
            String mMobileNetworkCode = mNetworkMonitor.getMnc();
            if (mMobileNetworkCode == null) {
                mMobileNetworkCode = "UNKNOWN";
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String userEmail = prefs.getString("Email", null);

            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mContext);
            String ispCountry = sh.getString("ISP_COUNTRY", "unknown");
            String ispIp = sh.getString("ISP_IP", "unknown");
            String isp = sh.getString("ISP", "unknown");

            boolean CCEnabled = sh.getBoolean("DSEnabledCCT", false);

            // With the continuous-call option on, a None, EDGE or GPRS network takes this branch
            // instead of the upload paths below. No result upload or final task is started from
            // here; the waiter closes the campaign, leaving the DS list to this branch.
            if (CCEnabled && (mNetworkMonitor.getAdvanceDataType().equals("None") ||

                    mNetworkMonitor.getAdvanceDataType().equals("EDGE") ||
                    (mNetworkMonitor.getAdvanceDataType().equals("GPRS"))
            )) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("EDGE entered---------");
                if (mDb != null) {
                    SharedPreferences sh1 = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor myEdit = sh1.edit();
                    myEdit.putBoolean("testRunningStatusnew", false);
                    myEdit.apply();
                    if (sh1.getBoolean("isSsvEnabled", false)) {
                        myEdit.putBoolean("isSsvEnabled", false);
                    }
                    myEdit.apply();
                    // An abort here is recorded as ABORTED, unlike the ABORTED_UPLOAD_FAILED used
                    // on the other paths.
                    mDb.setCampaignStatus((mErrId == R.string.campaign_aborted) ? Database.TestStatus.ABORTED :
                            Database.TestStatus.COMPLETED);
                    if (mErrId == R.string.campaign_aborted) {
                        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("showServerAbortToast", false);
                    }
                }
                boolean CCEnabl = sh.getBoolean("DSEnabledCCT", false);
                String name = sh.getString("DSlist", "");
                int totalCountNeedtoBeSelected = sh.getInt("DSTotalCount", 0);
                if (CCEnabl) {

                    if (totalCountNeedtoBeSelected > 0) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.i("INVOKED----------------");
                        if (CCEnabled) {
                            // DSlist is a comma-separated list of "key-value" entries. For
                            // example, "a-1,b-2" maps a to 1 and b to 2. An entry without '-'
                            // makes parts[1] throw, and the outer catch ends this step.
                            StringTokenizer tokenizer = new StringTokenizer(sh.getString("DSlist", ""), ",");
                            // LinkedHashMap keeps the order in which the entries were listed, so
                            // index-based selection below follows the stored list order. A
                            // duplicate key keeps its first position but takes the later value.
                            HashMap<String, String> totalCCList = new LinkedHashMap<>();
                            while (tokenizer.hasMoreTokens()) {
                                String member = tokenizer.nextToken();
                                String[] parts = member.split("-");
                                totalCCList.put(parts[0], parts[1]);
                            }
                            // result stays null below API level N, so result.size() further down
                            // throws there.
                            List<String> result = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                result = totalCCList.keySet().stream().collect(Collectors.toList());
                            }
                            // DSNumberNeedtoBeSelected is the index of the entry used last. It is
                            // advanced by one here for the next run.
                            int neededCCCount = sh.getInt("DSNumberNeedtoBeSelected", 0);
                            neededCCCount = neededCCCount + 1;
                            // DSTotalCount counts the runs still to go. For example, 3 becomes 2
                            // here and a further run is scheduled. A count of 1 becomes 0, and the
                            // else branch clears the state.
                            totalCountNeedtoBeSelected = totalCountNeedtoBeSelected - 1;
                            if (totalCountNeedtoBeSelected > 0) {
                                SharedPreferences.Editor edit = sh.edit();
                                // Start again from the first number once the end of the list is reached
                                if (neededCCCount == result.size()) {
                                    neededCCCount = 0;
                                }
                                edit.putInt("DSNumberNeedtoBeSelected", neededCCCount);
                                edit.putInt("DSTotalCount", totalCountNeedtoBeSelected);
                                // DSDN holds the value paired with the selected key. The key
                                // itself becomes the phone number for the next run.
                                edit.putString("DSDN", totalCCList.get(result.get(neededCCCount)));
                                edit.apply();
                                uk.co.talridor.rantcell.freeapppro.common.Log.e("IN-------" + neededCCCount + "." + totalCountNeedtoBeSelected
                                        + totalCCList.get(result.get(neededCCCount)));
                                mConfig.phoneNumber = result.get(neededCCCount);
                                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HH.mm");
                                String currentDateandTime = sdf.format(new Date());
                                // The next campaign name is the stored DScn prefix, then the key,
                                // then a local time stamp. For example, "X_k_05032024_14.30".
                                mConfig.campaignName = sh.getString("DScn", "") + "_" + result.get(neededCCCount) + "_" + currentDateandTime;
                                // The next run starts 15 s later on the looper of the field
                                // handler, after this campaign has finished closing.
                                new Handler(handler.getLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonFunctions commonFunctions = new CommonFunctions();
                                        commonFunctions.startTestNonStopTest(mContext, mConfig);
                                    }
                                }, 15000);
                            } else {
                                // No runs remain, so all continuous-call state is reset and the
                                // option is turned off.
                                SharedPreferences.Editor edit = sh.edit();
                                edit.putBoolean("DSEnabledCCT", false);
                                edit.putString("DSDN", "");
                                edit.putInt("DSNumberNeedtoBeSelected", 0);
                                edit.putInt("DSTotalCount", 0);
                                edit.apply();
                            }
                        }
                    } else {
                        // A total count of 0 or less means nothing is pending. The same reset runs
                        // so that later campaigns take the normal upload path.
                        SharedPreferences.Editor edit = sh.edit();
                        edit.putBoolean("DSEnabledCCT", false);
                        edit.putString("DSDN", "");
                        edit.putInt("DSNumberNeedtoBeSelected", 0);
                        edit.putInt("DSTotalCount", 0);
                        edit.apply();
                    }
                }
                dsListHandled = true;
                mWaiter = new waitThread();
                mWaiter.start();

            } else {

                int rsrpcheck = 0;

                try {
                    // Any parse failure leaves rsrpcheck at 0. That counts as a strong signal in
                    // every "<= -106" test below.
                    rsrpcheck = Integer.parseInt(mNetworkMonitor.getlteRsrp());
                } catch (Exception e) {

                }

                SharedPreferences sharedPreferences = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);

                // Snapshot survey runs take priority over every other check. They only set the
                // status and start the waiter, and never upload from here.
                if (sharedPreferences.getBoolean("SnapshotPref", false) && sharedPreferences.getBoolean("surveytestRunningStatus", false)) {
                    SharedPreferences sh2 = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor myEdit = sh2.edit();
                    myEdit.putBoolean("testRunningStatusnew", false);
                    myEdit.apply();
                    if (sh2.getBoolean("isSsvEnabled", false)) {
                        myEdit.putBoolean("isSsvEnabled", false);
                    }
                    myEdit.apply();
                    // An abort here is recorded as ABORTED_UPLOAD_FAILED rather than ABORTED,
                    // because no upload is attempted on this path.
                    mDb.setCampaignStatus((errResId == R.string.campaign_aborted) ? Database.TestStatus.ABORTED_UPLOAD_FAILED :
                            Database.TestStatus.COMPLETED);
                    // The toast check reads mErrId, while the status above reads errResId. The two
                    // can differ.
                    if (mErrId == R.string.campaign_aborted) {
                        boolean isToastShow = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("showServerAbortToast", false);
                        if (isToastShow) {
                            showToast(mContext.getString(R.string.abort_test_received));
                        }
                    }

                    mWaiter = new waitThread();
                    mWaiter.start();

                } else if (errResId == R.string.campaign_aborted
                        || (mNetworkMonitor.getAdvanceDataType().equals("None") ||
                        mNetworkMonitor.getAdvanceDataType().equals("EDGE") ||
                        mNetworkMonitor.getAdvanceDataType().equals("GPRS") || rsrpcheck <= -106)) {

                    Log.d("ConditionCheck", "errResId: " + errResId + ", campaign_aborted: " + (errResId == R.string.campaign_aborted) +
                            ", AdvanceDataType: " + mNetworkMonitor.getAdvanceDataType() +
                            ", isNone: " + (mNetworkMonitor.getAdvanceDataType().equals("None")) +
                            ", isEDGE: " + (mNetworkMonitor.getAdvanceDataType().equals("EDGE")) +
                            ", isGPRS: " + (mNetworkMonitor.getAdvanceDataType().equals("GPRS")) +
                            ", rsrpcheck: " + rsrpcheck + ", rsrpcheck <= -106: " + (rsrpcheck <= -106));

                    SharedPreferences sh2 = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor myEdit = sh2.edit();
                    myEdit.putBoolean("testRunningStatusnew", false);
                    // apply is called twice. The second call only persists the isSsvEnabled change
                    // when it was set.
                    myEdit.apply();
                    if (sh2.getBoolean("isSsvEnabled", false)) {
                        myEdit.putBoolean("isSsvEnabled", false);
                    }
                    myEdit.apply();
                    mDb.setCampaignStatus((errResId == R.string.campaign_aborted) ? Database.TestStatus.ABORTED_UPLOAD_FAILED :
                            Database.TestStatus.COMPLETED);
                    if (mErrId == R.string.campaign_aborted) {
                        boolean isToastShow = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("showServerAbortToast", false);
                        if (isToastShow) {
                            showToast(mContext.getString(R.string.abort_test_received));
                        }
                    }

                    mWaiter = new waitThread();
                    mWaiter.start();
                } else if (errResId != R.string.campaign_aborted) {
                    // Results are built and sent only when sending is enabled and the server
                    // reports it is running. Otherwise the block further down only schedules a
                    // final task.
                    if (canSendData && ServerStatus.getInstance(mContext).isRunning()) {
                        // Stays a blank payload when the results fail before the JSON is built
                        String jsonPayload = " ";
                        try {
                            TestResultDto testResultDto = new TestResultDto();
                            // The results are fetched before hasTest is checked, so they are read
                            // from the database even when that test was not configured.
                            Database.CallTestResults callTestResult = (Database.CallTestResults) mDb
                                    .getResults(CampaignConfig.TestType.CALL_TEST);
                            if (mConfig.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                                // Digits are masked unless this is the Pro edition
                                String numbr = null;
                                // Outside the Pro edition every digit becomes '*'. For example,
                                // "+44123" is sent as "+*****".
                                if (!isAppProEdition) {
                                    numbr = mobilenumber.replaceAll("[0-9]", "*");
                                } else {
                                    numbr = mobilenumber;
                                }
                                testResultDto.CallTest_PhoneNumber = numbr;
                                testResultDto.CallTest_Duration = mConfig.callDuration;

                                testResultDto.CallTest_AvgSetupTime = callTestResult.avgSetupTime;
                                testResultDto.CallTest_MaxSetupTime = callTestResult.maxSetupTime;
                                testResultDto.CallTest_MinSetupTime = callTestResult.minSetupTime;
                                testResultDto.CallTest_Attempted = callTestResult.attempted;
                                testResultDto.CallTest_Successful = callTestResult.successful;
                                testResultDto.CallTest_Failed = callTestResult.failed;
                            }
                            Database.SmsTestResults smsTestResult = (Database.SmsTestResults) mDb
                                    .getResults(CampaignConfig.TestType.SMS_TEST);
                            if (mConfig.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                                // Digits are masked unless this is the Pro edition
                                String numb = null;
                                if (!isAppProEdition) {
                                    numb = mConfig.smsPhoneNumber.replaceAll("[0-9]", "*");
                                } else {
                                    numb = mConfig.smsPhoneNumber;
                                }
                                testResultDto.SmsTest_PhoneNumber = numb;

                                testResultDto.SmsTest_Duration = mConfig.smsWaitDuration;
                                testResultDto.SmsTest_Attempted = smsTestResult.attempted;
                                testResultDto.SmsTest_ReceivedFailed = smsTestResult.failed;
                                testResultDto.SmsTest_ReceivedSuccess = smsTestResult.successful;
                                testResultDto.SmsTest_SentSuccessful = smsTestResult.sent;
                                testResultDto.SmsTest_SentFailed = smsTestResult.sentfailed;
                            }
                            Database.StreamTestResult streamTestResult = (Database.StreamTestResult) mDb
                                    .getResults(CampaignConfig.TestType.STREAM_TEST);
                            if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                testResultDto.StreamTest_VideoId = mConfig.streamUrl;
                                testResultDto.StreamTest_VideoDuration = Database.getVideoDuration(mDb.getConfigCursor());

                                testResultDto.StreamTest_AvgLagTime = streamTestResult.streamResult.AvgLagTime;
                                testResultDto.StreamTest_AvgLoadTime = streamTestResult.streamResult.AvgLoadTime;
                                testResultDto.StreamTest_TotalStalledEvents = streamTestResult.streamResult.TotalStalledEvents;
                            }
                            if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST)) {
                                testResultDto.PingTest_ResolvedIPAddress = Database.getPingResolvedIp(mDb.getConfigCursor());
                                testResultDto.PingTest_Host = mConfig.pingHost;
                                testResultDto.PingTest_PacketSize = mConfig.pingPacketSize;
                            }
                            if (mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                                testResultDto.SpeedTest_FtpHost = mConfig.ftpServer;
                                // Download size in bytes for the known test files
                                switch (mConfig.ftpFilePath) {
                                    case "1mb.txt": {
                                        downloadFileSize = "1048576";
                                        break;
                                    }
                                    case "10mb.txt": {
                                        downloadFileSize = "10485760";
                                        break;
                                    }
                                    case "15mb.txt": {
                                        downloadFileSize = "15728640";
                                        break;
                                    }
                                    case "20mb.txt": {
                                        downloadFileSize = "20971520";
                                        break;
                                    }
                                    case "50kb.txt": {
                                        downloadFileSize = "51200";
                                        break;
                                    }
                                    case "5mb.txt": {
                                        downloadFileSize = "5242880";
                                        break;
                                    }
                                    case "100kb.txt": {
                                        downloadFileSize = "102400";
                                        break;
                                    }
                                    case "150kb.txt": {
                                        downloadFileSize = "153600";
                                        break;
                                    }
                                    case "200kb.txt": {
                                        downloadFileSize = "204800";
                                        break;
                                    }
                                    case "300kb.txt": {
                                        downloadFileSize = "307200";
                                        break;
                                    }
                                    case "50mb.txt": {
                                        downloadFileSize = "6553600";
                                        break;
                                    }
                                    case "100mb.txt": {
                                        downloadFileSize = "13107200";
                                        break;
                                    }
                                    case "200mb.txt": {
                                        downloadFileSize = "209715200";
                                        break;
                                    }
                                    case "1.5gb.txt": {
                                        downloadFileSize = "1610612736";
                                        break;
                                    }
                                }

                                // The fallback to the database size happens only when the field
                                // holds exactly " ".
                                if (this.downloadFileSize.equals(" ")) {
                                    testResultDto.SpeedTest_FtpDownloadSize = String.valueOf(Database.getFtpDownloadSize(mDb.getConfigCursor()));
                                } else {
                                    testResultDto.SpeedTest_FtpDownloadSize = this.downloadFileSize;
                                }
                                testResultDto.SpeedTest_FtpUploadSize = mConfig.ftpFileSize;
                                testResultDto.SpeedTest_FtpNrConnections = mConfig.ftpConnections;
                                testResultDto.SpeedTest_FtpStopTime = mConfig.ftpStopTime;
                            }

                            if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                                testResultDto.SpeedTest_HttpHost = mConfig.httpServer;
                                testResultDto.SpeedTest_HttpDownloadSize = Database.getHttpDownloadSize(mDb.getConfigCursor());
                                testResultDto.SpeedTest_HttpUploadSize = mConfig.httpUploadFileSize;
                                testResultDto.SpeedTest_HttpUploadHost = mConfig.httpUploadServer;
                                testResultDto.SpeedTest_HttpConnections = mConfig.httpConnections;
                            }
                            if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                                testResultDto.HttpWebTest_WebUrl = mConfig.webtestURL;
                            }
                            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                                testResultDto.IperfTest_Url = mConfig.iperfUrl;
                                testResultDto.IperfTest_Duration = mConfig.iperfDuration;
                                testResultDto.IperfTest_Bandwidth = mConfig.iperfBandwidth;
                                testResultDto.IperfTest_IsUdp = mConfig.iperfIsUDPSelected;
                                testResultDto.IperfTest_IsUpload = mConfig.isUploadSelectedForIperf;
                            }
                            testResultDto.DeviceId = getDeviceId();
                            String userCampaignName;
                            if ((mConfig.campaignName != null) && (!mConfig.campaignName.equals(" "))) {
                                userCampaignName = mConfig.campaignName;
                            } else {
                                userCampaignName = "UNTITLED";
                            }
                            testResultDto.UserEmail = userEmail;
                            // CampaignName here is built from MCC, MNC and operator, for example
                            // "23415_UNKNOWN". The user's chosen name goes into UsersTestName
                            // instead.
                            testResultDto.CampaignName = mCountryCode + mMobileNetworkCode + "_" + mOperator;
                            testResultDto.NrOfIterations = mConfig.iterations;
                            testResultDto.DelayBetweenIterations = mConfig.delay;
                            testResultDto.StartTimeStamp = startTimeStamp;
                            testResultDto.EndTimeStamp = endTimeStamp;

                            // ElapsedTimeUpdates is measured from elapsedStartTimeStamp, while
                            // TotalElapsedTime is measured from the campaign start. The two differ
                            // when the elapsed counter was reset during the run.
                            testResultDto.ElapsedTimeUpdates = endTimeStamp - elapsedStartTimeStamp;
                            testResultDto.TotalElapsedTime = endTimeStamp - startTimeStamp;

                            testResultDto.PublicIpCountry = ispCountry;
                            testResultDto.LocationType = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE).getString("TestType", "Unknown");

                            testResultDto.Isp = isp;
                            testResultDto.Isp_Country = ispCountry;
                            testResultDto.Ip = ispIp;
                            testResultDto.CampaignId = campaignId;
                            testResultDto.UsersTestName = userCampaignName;
                            testResultDto.UploadedTime = System.currentTimeMillis();
                            testResultDto.Status = (errResId != R.string.campaign_aborted)
                                    ? Database.TestStatus.COMPLETED.toString()
                                    : Database.TestStatus.ABORTED.toString();
                            testResultDto.AppVersion = getAppVersion();
                            testResultDto.Locale = Locale.getDefault().toString();
                            testResultDto.DeviceName = getDeviceName();
                            // PHONE_TYPE_NONE is reported as GSM. Any other unlisted type is
                            // reported as SIP.
                            if (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                                testResultDto.PhoneType = "CDMA";
                            } else if (mPhoneType == TelephonyManager.PHONE_TYPE_GSM || mPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                                testResultDto.PhoneType = "GSM";
                            } else {
                                testResultDto.PhoneType = "SIP";
                            }
                            if (mDb.getIndoorCount() > 0) {
                                SharedPreferences sp2 = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
                                testResultDto.placeName = sp2.getString("placename", "unknown");
                                testResultDto.cLat = sp2.getString("latitude", "unknown");
                                testResultDto.cLong = sp2.getString("longitude", "unknown");
                                testResultDto.cFloorId = sp2.getString("floorid", "unknown");
                            }
                            testResultDto.IsSsvTest = mConfig.isSsvModeSelected;

                            if (mDb != null) {
                                String[] latlong = mDb.getLatLong();
                                testResultDto.latitude = latlong[0];
                                testResultDto.longitude = latlong[1];
                            }
                            // The network listener is removed before the upload, so later network
                            // changes no longer reach this campaign.
                            mNetworkMonitor.removeListener(mNetworkStateListener);

                            writeToFile("UPLOAD :: Inside closecampagin step 2B");
                            // Only the Gson form of testResultDto is uploaded. lbs_object is built
                            // alongside it and kept in the field.
                            String data = gson.toJson(testResultDto);
                            lbs_object = new JSONObject();
                            JSONObject lbs_summary_object = new JSONObject();
                            JSONObject lbs_ping_object = new JSONObject();
                            JSONObject lbs_call_object = new JSONObject();
                            JSONObject lbs_sms_object = new JSONObject();
                            JSONObject lbs_speed_object = new JSONObject();
                            JSONObject lbs_http_object = new JSONObject();
                            JSONObject lbs_web_object = new JSONObject();
                            JSONObject lbs_stream_object = new JSONObject();
                            JSONObject lbs_iperf_object = new JSONObject();
                            JSONObject lbs_radio_object = new JSONObject();

                            lbs_summary_object.put("campaign_id", campaignId);
                            lbs_summary_object.put("usertest_name", userCampaignName);
                            lbs_summary_object.put("device_name", getDeviceName());
                            lbs_summary_object.put("operator_name", mOperator);
                            lbs_summary_object.put("start_time", startTimeStamp);
                            lbs_summary_object.put("end_time", endTimeStamp);

                            lbs_summary_object.put("status",
                                    testResultDto.Status);
                            lbs_summary_object.put("campaign_name",
                                    testResultDto.CampaignName);
                            lbs_summary_object.put("latitude",
                                    testResultDto.latitude);
                            lbs_summary_object.put("longitude",
                                    testResultDto.longitude);
                            lbs_summary_object.put("user_email",
                                    testResultDto.UserEmail);
                            lbs_summary_object.put("IsSSvTest",
                                    testResultDto.IsSsvTest);
                            lbs_summary_object.put("isSurveyTest",
                                    mConfig.isSurveyTest);
                            boolean indoor = mDb.getIndoorCount() > 0;
                            lbs_summary_object.put("indoorTest", indoor);

                            lbs_summary_object.put("cFloorId", testResultDto.cFloorId);
                            lbs_summary_object.put("cLat", testResultDto.cLat);
                            lbs_summary_object.put("cLong", testResultDto.cLong);
                            lbs_summary_object.put("placeName", testResultDto.placeName);
                            Database.PingResults pingResult = (Database.PingResults) mDb
                                    .getResults(CampaignConfig.TestType.PING_TEST);
                            if(
                                    mConfig.hasTest(CampaignConfig.TestType.PING_TEST)){
                                lbs_ping_object.put("iterations",
                                        pingResult.iterations.size());
                                lbs_ping_object.put("min", pingResult.min);
                                lbs_ping_object.put("max", pingResult.max);
                                lbs_ping_object.put("average",
                                        pingResult.avg);
                                lbs_ping_object.put(
                                        "success_iterations",
                                        pingResult.successfulIterations);
                                // Failed ping iterations are derived from the counts. For example,
                                // 10 iterations with 7 successful give 3 failed.
                                lbs_ping_object.put(
                                        "failed_iterations",
                                        pingResult.iterations.size()
                                                - pingResult.successfulIterations);
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.CALL_TEST)){
                                lbs_call_object.put("CallTest_Successful",
                                        callTestResult.successful);
                                lbs_call_object.put("CallTest_Attempted",
                                        callTestResult.attempted);
                                lbs_call_object.put("CallTest_Failed", callTestResult.failed);
                                lbs_call_object.put("CallTest_AvgSetupTime",
                                        callTestResult.avgSetupTime);
                                lbs_call_object.put("CallTest_MaxSetupTime",
                                        callTestResult.maxSetupTime);
                                lbs_call_object.put("CallTest_MinSetupTime",
                                        callTestResult.minSetupTime);
                                lbs_call_object.put(
                                        "success_iterations", callTestResult.successful);
                                lbs_call_object.put("failed_iterations",
                                        callTestResult.failed);
                                lbs_call_object.put("iterations",
                                        callTestResult.iterations.size());
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.SMS_TEST)){
                                lbs_sms_object.put("SmsTest_Attempted",
                                        smsTestResult.attempted);
                                lbs_sms_object.put("SmsTest_ReceivedFailed",
                                        smsTestResult.failed);
                                lbs_sms_object.put("SmsTest_ReceivedSuccess",
                                        smsTestResult.successful);
                                lbs_sms_object.put("SmsTest_SentSuccessful",
                                        smsTestResult.sent);
                                lbs_sms_object.put("SmsTest_SentFailed",
                                        smsTestResult.sentfailed);
                                lbs_sms_object.put(
                                        "success_iterations", smsTestResult.successful);
                                lbs_sms_object.put("failed_iterations",
                                        smsTestResult.failed);
                                lbs_sms_object.put("iterations",
                                        smsTestResult.iterations.size());
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.SPEED_TEST)){
                                Database.SpeedTestResult speedTestResult = (Database.SpeedTestResult) mDb
                                        .getResults(CampaignConfig.TestType.SPEED_TEST);
                                lbs_speed_object.put("dlResult_avg",
                                        speedTestResult.dlResult.avgBps);
                                lbs_speed_object.put("ulResult_avg",
                                        speedTestResult.ulResult.avgBps);
                                lbs_speed_object.put("dlResult_peak",
                                        speedTestResult.dlResult.peakBps);
                                lbs_speed_object.put("ulResult_peak",
                                        speedTestResult.ulResult.peakBps);
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)){
                                Database.HttpSpeedTestResult httpTestResult = (Database.HttpSpeedTestResult) mDb
                                        .getResults(CampaignConfig.TestType.HTTPSPEED_TEST);
                                lbs_http_object.put("http_dlResult_avg",
                                        httpTestResult.dlResult.avgBps);
                                lbs_http_object.put("http_dlResult_peak",
                                        httpTestResult.dlResult.peakBps);
                                lbs_http_object.put("http_ulResult_avg",
                                        httpTestResult.ulResult.avgBps);
                                lbs_http_object.put("http_ulResult_peak",
                                        httpTestResult.ulResult.peakBps);
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.WEB_TEST)){
                                Database.HttpWebResults httpWebResult = (Database.HttpWebResults) mDb
                                        .getResults(CampaignConfig.TestType.WEB_TEST);
                                lbs_web_object.put("pageLoadingTime",
                                        httpWebResult.pageLoadingTime);
                                lbs_web_object.put("responseTime",
                                        httpWebResult.responseTime);
                                lbs_web_object.put("webtestURL", mConfig.webtestURL);
                                lbs_web_object.put("success_iterations",
                                        httpWebResult.successCount);
                                // Failed web iterations are the total iterations minus the success
                                // count, as for ping.
                                lbs_web_object.put("failed_iterations",
                                        httpWebResult
                                                .getTotalIterations()
                                                .size()
                                                - httpWebResult.successCount);
                                lbs_web_object.put("iterations",
                                        httpWebResult.getTotalIterations()
                                                .size());
                            }

                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.STREAM_TEST)){
                                lbs_stream_object.put("iterations",
                                        streamTestResult.streamResult.iterations);
                                lbs_stream_object.put("TotalFairRating",
                                        streamTestResult.streamResult.TotalFairRating);
                                lbs_stream_object.put("TotalGoodRating",
                                        streamTestResult.streamResult.TotalGoodRating);
                                lbs_stream_object.put("TotalPoorRating",
                                        streamTestResult.streamResult.TotalPoorRating);

                            }
                            if(mConfig
                                    .hasTest(CampaignConfig.TestType.IPERF_TEST)){
                                IperfResults iperfTestResult = (IperfResults) mDb
                                        .getResults(CampaignConfig.TestType.IPERF_TEST);
                                lbs_iperf_object.put("avgDownloadBitRate",
                                        String.valueOf(iperfTestResult.avgDownloadBitRate));
                                lbs_iperf_object.put("totalDownloadTransfer",
                                        String.valueOf(iperfTestResult.totalDownloadTransfer));
                                lbs_iperf_object.put("totalUploadTransfer",
                                        String.valueOf(iperfTestResult.totalUploadTransfer));
                                lbs_iperf_object.put("avgUploadBitRate",
                                        String.valueOf(iperfTestResult.avgUploadBitRate));
                                lbs_iperf_object.put("avgDownloadjitter",
                                        String.valueOf(iperfTestResult.avgDownloadjitter));
                                lbs_iperf_object.put("avgUploadjitter",
                                        String.valueOf(iperfTestResult.avgUploadjitter));
                                lbs_iperf_object.put("uploadIteration",
                                        iperfTestResult.uploadIteration);
                                lbs_iperf_object.put("downloadIteration",
                                        iperfTestResult.downloadIteration);
                            }

                            // On 5G the NR SS values are reported under the LTE key names. The
                            // "rssi" key then carries SINR.
                            lbs_radio_object.put("rsrq", (!mNetworkMonitor.is5G())?mNetworkMonitor.getlteRsrq():mNetworkMonitor.getNrSsRSRQ());
                            lbs_radio_object.put("rsrp", (!mNetworkMonitor.is5G())?mNetworkMonitor.getlteRsrp():mNetworkMonitor.getNrSsRSRP());
                            lbs_radio_object.put("rssi", (!mNetworkMonitor.is5G())?mNetworkMonitor.getRssi():mNetworkMonitor.getNrSsSINR());

                            lbs_object.put("lbs_call", lbs_call_object);
                            lbs_object.put("lbs_sms", lbs_sms_object);
                            lbs_object.put("lbs_ping", lbs_ping_object);
                            lbs_object.put("lbs_speed", lbs_speed_object);
                            lbs_object.put("lbs_http", lbs_http_object);
                            lbs_object.put("lbs_web", lbs_web_object);
                            lbs_object.put("lbs_summary", lbs_summary_object);
                            lbs_object.put("lbs_stream", lbs_stream_object);
                            lbs_object.put("lbs_iperf", lbs_iperf_object);

                            lbs_object.put("lbs_radio", lbs_radio_object);

                            jsonPayload = data;
                            Log.d("mapdetails", "handleBeginCampaign: 2"+jsonPayload);
                            writeToFile("UPLOAD :: Inside closecampagin step 2B-2 and data is " + jsonPayload);


                            // Connectivity and server state are checked again here, because they
                            // may have changed while the payload was being built.
                            if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
                                ApplicationSettings.getPref("url_address",
                                        null);

                                writeToFile("UPLOAD :: Finally uploading into test results! And data is " + jsonPayload + "Upload url is" + mUploadUrl);
                                // The callback runs after the post completes. On either outcome
                                // the same final task is chosen, and only a non-200 response also
                                // records the payload in failedUploads.
                                HTTPUtils.postUploadToServerAsync(mContext, mUploadUrl, data, (statuscode)->{
                                    if (200 != statuscode) {
                                        writeToFile("UPLOAD (Failed array is not empty):: Upload failed and returned with status" + statuscode);
                                        writeToFile("UPLOAD ::Failed data is" + data);
                                        failedUploads.add(data);
                                        // Service mode with no stream test uses FinalTask. Every
                                        // other case uses FinalTaskWithoutServiceMode.
                                        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                            FinalUploadTask = new FinalTask(presentLocation, errResId);
                                            FinalUploadTask.execute();

                                        } else {
                                            FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                            FinalUploadTaskWithoutServiceMode.execute();
                                        }
                                    } else {
                                        writeToFile("UPLOAD ::Success data upload ");
                                        writeToFile("UPLOAD success" + statuscode);
                                        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false) && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                            FinalUploadTask = new FinalTask(presentLocation, errResId);
                                            FinalUploadTask.execute();

                                        } else {
                                            FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                            FinalUploadTaskWithoutServiceMode.execute();
                                        }


                                    }
                                });
                            } else {
                                // Offline or server down: the payload is recorded as failed before
                                // any final task is considered.
                                failedUploads.add(jsonPayload);
                                if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false)) {
                                    if (!mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                        // Java binds && tighter than ||, so this runs when the
                                        // data type is none of None, EDGE or GPRS, or when
                                        // rsrpcheck is above -106. A rsrpcheck left at 0 after a
                                        // failed parse counts as above -106, so that case always
                                        // queues the final task.
                                        if (!(mNetworkMonitor.getAdvanceDataType().equals("None")) && !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) && !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) || !(rsrpcheck <= -106)) {
                                            FinalUploadTask = new FinalTask(presentLocation, errResId);
                                            FinalUploadTask.execute();
                                        }

                                    } else {
                                        // Same precedence as the service-mode check above: the
                                        // task runs unless the data type is None, EDGE or GPRS and
                                        // rsrpcheck is also at or below -106.
                                        if (!(mNetworkMonitor.getAdvanceDataType().equals("None")) && !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) && !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) || !(rsrpcheck <= -106)) {
                                            FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                            FinalUploadTaskWithoutServiceMode.execute();
                                        }

                                    }

                                } else {
                                    // Same grouping as above. The final task is skipped only when
                                    // a legacy data type and rsrpcheck at or below -106 occur
                                    // together.
                                    if (!(mNetworkMonitor.getAdvanceDataType().equals("None")) && !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) && !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) || !(rsrpcheck <= -106)) {
                                        FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                        FinalUploadTaskWithoutServiceMode.execute();
                                    }

                                }

                            }
                        } catch (Exception e) {
                            // Holds " " if the failure came before the JSON was built, or the full
                            // payload if it came after.
                            failedUploads.add(jsonPayload);

                            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false)
                                    && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                // Uses the same grouping as the online path. The task is skipped
                                // only when a legacy type and a weak reading occur together. Any
                                // other combination falls through to the FinalTask.
                                if (!(mNetworkMonitor.getAdvanceDataType().equals("None")) &&
                                        !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) &&
                                        !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) ||
                                        !(rsrpcheck <= -106)) {
                                    FinalUploadTask = new FinalTask(presentLocation, errResId);
                                    FinalUploadTask.execute();

                                }
                            } else if (((!mNetworkMonitor.getAdvanceDataType().equals("None")) &&
                                    !(mNetworkMonitor.getAdvanceDataType().equals("EDGE")) &&
                                    !(mNetworkMonitor.getAdvanceDataType().equals("GPRS")) ||
                                    !(rsrpcheck <= -106))
                            ) {
                                FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                FinalUploadTaskWithoutServiceMode.execute();

                            }

                            writeToFile("Upload exception adding into failed array");

                            uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                        }
                    } else {
                        // The labelled block lets both weak-signal branches leave without starting
                        // a final task. Code after the block, such as the toast and the CSV
                        // export, still runs.
                        upload:
                        {
                            boolean isServiceModeEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ServiceModePref", false);
                            // Stream tests never use FinalTask, even with service mode on. This
                            // matches the routing in the upload callback.
                            if (!isServiceModeEnabled || mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                                // Both conditions must hold to skip: a None, EDGE or GPRS data
                                // type and rsrpcheck at or below -106. Either one alone still
                                // queues the task.
                                if ((mNetworkMonitor.getAdvanceDataType().equals("None") ||
                                        mNetworkMonitor.getAdvanceDataType().equals("EDGE") ||
                                        mNetworkMonitor.getAdvanceDataType().equals("GPRS")) && (rsrpcheck <= -106)) {
                                    break upload;
                                }
                                FinalUploadTaskWithoutServiceMode = new FinalTaskWithoutServiceMode(presentLocation, errResId);
                                FinalUploadTaskWithoutServiceMode.execute();
                            } else if ((mNetworkMonitor.getAdvanceDataType().equals("None") ||
                                    mNetworkMonitor.getAdvanceDataType().equals("EDGE") ||
                                    mNetworkMonitor.getAdvanceDataType().equals("GPRS")) && (rsrpcheck <= -106)) {
                                break upload;
                            } else {
                                FinalUploadTask = new FinalTask(presentLocation, errResId);
                                FinalUploadTask.execute();
                            }
                        }
                    }

                }

            }

            // A non-zero errResId is shown as a toast on the service handler, because
            // closeCampaign runs on this thread and not the UI thread.
            if (errResId != 0) {
                mServiceHandler.post(() -> Toast.makeText(mContext.getApplicationContext(), errResId, Toast.LENGTH_LONG).show());
            }


            // The CSV export uses the database name with ".db" removed. A null presentLocation
            // throws here and skips the export.
            CSVtoS3 csv_to_s3 = new CSVtoS3(mContext, presentLocation, presentLocation.replace(".db", ""));
            csv_to_s3.start();


        } catch (Exception ex) {
            uk.co.talridor.rantcell.freeapppro.common.Log.e("closeCampaign(): Error while closing campaign", ex);
            Log.e("Error::::::::::::::::", "In Quitting");
        }
        SessionManagement sessionManagement = SessionManagement.getSessionManagement(mContext.getApplicationContext());
        AlarmManagerBroadcastReceiver alarmManagerBroadcastReceiver = new AlarmManagerBroadcastReceiver();
        long unixTime = System.currentTimeMillis();
        // The stored alarm time must parse as a long. Otherwise closeCampaign throws here, outside
        // the try block.
        long extract = Long.parseLong(sessionManagement.getalarm());
        Log.i("----------C1", unixTime + "");
        Log.i("----------C2", extract + "");
        // The very first close always sets the alarm and records that it has been set.
        if (sessionManagement.getalarmfirst() == 0) {
            alarmManagerBroadcastReceiver.SetAlarmForAutoUpload(mContext.getApplicationContext(), unixTime);
            sessionManagement.insertalarmfirst(1);
        } else {
            // Later closes reset the alarm only when more than 15 s have passed since the stored
            // alarm time. This avoids rescheduling on closes that come in quick succession.
            if (unixTime > extract + 15000L) {
                alarmManagerBroadcastReceiver.SetAlarmForAutoUpload(mContext.getApplicationContext(), unixTime);
                Log.d("AUTO", "Auto upload setting from CAMPAIGN LIST ACTIVITY");
            }
        }
    }

    public void SetAlarm(Context context, String time) {
        long min = Long.parseLong(time);
        /*  This alarm is for calltestContinuous only  */
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmCallContinuousBroadcastReceiver.class);
        // Request code 404 with FLAG_CANCEL_CURRENT means each call replaces any earlier pending
        // continuous-call alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 404, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        Calendar wakeUpTime = Calendar.getInstance();
        // The value is read as minutes; the expression reduces to minutes times 60 seconds, e.g.
        // "5" gives 300 seconds. Long.parseLong throws NumberFormatException on a non-numeric or
        // empty string, and the int cast truncates very large minute counts.
        wakeUpTime.add(Calendar.SECOND, (int) (min * 60 * 1000 / 1000));
        // The exact, idle-permitted variant is used so the alarm still fires while the device is
        // in Doze; the trigger is wall-clock time, so a clock change moves it.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime.getTime().getTime(), pi);
        writeToFile("Call Continuous set in alarm manager at time(Marshmallow) Camp " + wakeUpTime.getTime().getTime());
        Log.d("remotetest", "setAlarm: ");
    }

    public void SetAlarmNonStop(Context context, CampaignConfig config) {

        Handler mHandler = new Handler(Looper.getMainLooper());
        // The non-stop test is started on the main looper one second later, not on this thread, so
        // the caller returns first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new CommonFunctions().startTestNonStopTest(context, config);
            }
        }, 1000);
    }

    /**
     * Each active test type refreshes its own flag, and failedtablempty is overwritten by every
     * check in turn. Its final value therefore reflects only the last check, the stream campaign
     * events table, not whether all tables are empty.
     */
    public void checkTables() {
        if (mConfig.hasTest(TestType.PING_TEST)) {
            // Unlike the other tests, this result is not null-checked, so a null return from
            // getFailedResults would throw here.
            Database.PingResultsFailed pingResults = (Database.PingResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.PING_TEST_FAILED);
            List<Database.PingResultsFailed.PingTestFailedIteration> iterationsFailed = pingResults.iterations;
            if (iterationsFailed != null && iterationsFailed.size() > 0) {
                failedtablempty = false;
                failedpingTableempty = false;
            } else {
                failedtablempty = true;
                failedpingTableempty = true;
            }
        }
        if (mConfig.hasTest(TestType.CALL_TEST)) {
            Database.CallTestResultsFailed failedresultst = (Database.CallTestResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.CALL_TEST_FAILED);
            // When the lookup returns null, the flags keep whatever value they had from an earlier
            // call.
            if (failedresultst != null) {
                List<Database.CallTestResultsFailed.CallTestIterationFailed> iterations = failedresultst.iterations;
                if (iterations != null && iterations.size() > 0) {
                    failedtablempty = false;
                    failedCallTestTableempty = false;
                } else {
                    failedtablempty = true;
                    failedCallTestTableempty = true;
                }
            }
        }
        if (mConfig.hasTest(TestType.SMS_TEST)) {
            Database.SmsTestResultsFailed failedresults = (Database.SmsTestResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.SMS_TEST_FAILED);
            if (failedresults != null) {
                List<Database.SmsTestResultsFailed.SmsTestIterationFailed> iterations = failedresults.iterations;
                if (iterations != null && iterations.size() > 0) {
                    failedtablempty = false;
                    failedSmsTableempty = false;
                    writeToFile("sms false in empty table");
                } else {
                    failedtablempty = true;
                    failedSmsTableempty = true;
                    writeToFile("sms true in empty table");
                }
            }
        }
        if (mConfig.hasTest(TestType.SPEED_TEST)) {
            Database.SpeedTestResultFailed speedresultFailed = (Database.SpeedTestResultFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.SPEED_TEST_FAILED);
            if (speedresultFailed != null) {
                // Download and upload results are checked independently; a missing side leaves its
                // flag unchanged.
                if (speedresultFailed.dlResult != null) {
                    List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> iterationsFailed = speedresultFailed.dlResult.iterations;
                    if (iterationsFailed != null && iterationsFailed.size() > 0) {
                        failedtablempty = false;
                        failedSpeedDlTableempty = false;
                    } else {
                        failedtablempty = true;
                        failedSpeedDlTableempty = true;
                    }
                }
                if (speedresultFailed.ulResult != null) {
                    List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> iterationsFailed = speedresultFailed.ulResult.iterations;
                    if (iterationsFailed != null && iterationsFailed.size() > 0) {
                        failedtablempty = false;
                        failedSpeedUlTableempty = false;
                    } else {
                        failedtablempty = true;
                        failedSpeedUlTableempty = true;
                    }
                }
            }
        }
        if (mConfig.hasTest(TestType.HTTPSPEED_TEST)) {
            Database.HttpSpeedTestResultFailed HttpSpeedresultFailed = (Database.HttpSpeedTestResultFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.HTTPSPEED_TEST_FAILED);
            if (HttpSpeedresultFailed != null) {
                if (HttpSpeedresultFailed.dlResult != null) {
                    // The iterations list is dereferenced without a null check, unlike the FTP
                    // speed test above.
                    if (HttpSpeedresultFailed.dlResult.iterations.size() > 0) {
                        failedtablempty = false;
                        failedHttpTableempty = false;
                    } else {
                        failedtablempty = true;
                        failedHttpTableempty = true;
                    }
                }
                if (HttpSpeedresultFailed.ulResult != null) {
                    if (HttpSpeedresultFailed.ulResult.iterations.size() > 0) {
                        failedtablempty = false;
                        failedHttpUlTableempty = false;
                    } else {
                        failedtablempty = true;
                        failedHttpUlTableempty = true;
                    }
                }
            }
        }
        if (mConfig.hasTest(TestType.STREAM_TEST)) {
            Database.StreamTestResultFailed streamResultFailed = (Database.StreamTestResultFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.STREAM_TEST_FAILED);
            if (streamResultFailed != null && streamResultFailed.streamResult != null) {
                if (streamResultFailed.streamResult.iterations.size() > 0) {
                    failedtablempty = false;
                    failedStreamTableempty = false;
                } else {
                    failedtablempty = true;
                    failedStreamTableempty = true;
                }
            }
        }
        if (mConfig.hasTest(TestType.WEB_TEST)) {
            Database.HttpWebResultsFailed failedresults = (Database.HttpWebResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.WEB_TEST_FAILED);
            if (failedresults != null) {
                if (failedresults.getIterations() > 0) {
                    failedtablempty = false;
                    failedWebTableempty = false;
                } else {
                    failedtablempty = true;
                    failedWebTableempty = true;
                }
            }
        }
        if (mConfig.hasTest(TestType.IPERF_TEST)) {
            IperfResultsFailed failedresults = (IperfResultsFailed) mDb.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED);
            if (failedresults != null) {
                if (failedresults.iperfDetailsList.size() > 0) {
                    failedtablempty = false;
                    failedIperfTableempty = false;
                } else {
                    failedtablempty = true;
                    failedIperfTableempty = true;
                }
            }
        }
        // The campaign event checks run regardless of which tests are configured.
        List<ContentValues> rowContents = Database.getAllCampaignEventsFailedRow(mDb);
        if (rowContents != null && rowContents.size() > 0) {
            failedtablempty = false;
            failedCETableemptyrow = false;
        } else {
            failedtablempty = true;
            failedCETableemptyrow = true;
        }
        List<ContentValues> failedrowContents = mDb.getAllCampaignEventsFailed(mDb);
        if (failedrowContents != null && failedrowContents.size() > 0) {
            failedtablempty = false;
            failedCETableempty = false;
        } else {
            failedtablempty = true;
            failedCETableempty = true;
        }
        List<ContentValues> sfailedrowContents = Database.getAllStreamCampaignEventsFailed(mDb);
        if (sfailedrowContents != null && sfailedrowContents.size() > 0) {
            failedtablempty = false;
            failedSCETableempty = false;
        } else {
            failedtablempty = true;
            failedSCETableempty = true;
        }

    }

    /**
     * The preference is cleared on every call, even for toasts unrelated to a server abort.
     */
    public void showToast(final String msg) {
        // Reset the server-abort toast flag before showing the toast.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("showServerAbortToast", false);
        ed.apply();

        // The toast is posted to the service handler because Toast must be shown from a thread
        // with a looper, not from this worker thread.
        mServiceHandler.post(() -> Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }

    private String getDeviceId() {
        AppDetails appDetails = new AppDetails(mContext);
        return appDetails.getAndroidID();
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand when the model string already starts with it, e.g. a model
        // "Pixel 7" whose manufacturer is "Pixel".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public String getAppVersion() {
        // Returns null when the package cannot be found, since the exception is swallowed.
        String version = null;
        try {
            // Return the build version name, e.g. "1.0"
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Returns an empty string for null or empty input; only the first character is changed.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Tests are returned in enum declaration order, not in the order they were configured.
     */
    private Iterator<TestType> getTestsIterator() {
        List<TestType> activeTests = new ArrayList<>();
        for (TestType ttype : TestType.values()) {
            if (mConfig.hasTest(ttype)) {
                activeTests.add(ttype);
            }
        }

        return activeTests.iterator();
    }

    /**
     * A startTs of -1 means no timing was recorded, so the raw byte count is returned unchanged.
     * Otherwise the result is bytes per second, e.g. 5000 bytes over 2000 ms gives 2500. Equal
     * timestamps divide by zero and throw ArithmeticException.
     */
    private long bytesToByteRate(long bytes, long startTs, long endTs) {
        long byteRate = bytes;
        if (startTs != -1L) {
            byteRate = 1000L * bytes / (endTs - startTs);
        }
        return byteRate;
    }

    /**
     * The landing page byte count is only a fallback used when no start time was recorded; if it
     * is also -1 the TCP byte count is returned as is.
     */
    private long bytesToByteRateAlongWithBps(long tcpBytesRx, long startTs, long endTs, long landingPgBytesRx) {
        long byteRate = tcpBytesRx;
        if (startTs != -1) {
            // The int literal 1000 is promoted to long by tcpBytesRx, so the product does not
            // overflow as an int.
            byteRate = 1000 * tcpBytesRx / (endTs - startTs);
        } else if (landingPgBytesRx != -1) {
            byteRate = landingPgBytesRx;
        }
        return byteRate;
    }

	/*
	 * Builds the test result DTO from the stored results and configuration and
	 * serialises it. The JSON is queued in failedUploads when the device is
	 * offline or the server is not running.
	 */
	public void uploadTestResults() {
		long latestTimeStamp = System.currentTimeMillis();

		String opName = mNetworkMonitor.getOpName();
		if (opName.equals(""))
			opName = "UNKNOWN";
		String mcc = mNetworkMonitor.getMcc();
		if (mcc == null)
			mcc = "UNKNOWN";
		String mnc = mNetworkMonitor.getMnc();
		if (mnc == null)
			mnc = "UNKNOWN";

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String mailID = sharedPreferences.getString("Email", null);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String ISP_COUNTRY = sharedPreferences.getString("ISP_COUNTRY", "unknown");
		String ISP_IP = sharedPreferences.getString("ISP_IP", "unknown");
		String ISP = sharedPreferences.getString("ISP", "unknown");
		sharedPreferences.getString("ISP", "unknown");
		sharedPreferences.getString("ISP_CITY", "unknown");
		sharedPreferences.getString("ISP_IP", "unknown");
		sharedPreferences.getString("ISP_REGION", "unknown");

		// The preference reads above run even when one of these guards returns early. The guards
		// check in order: the upload setting, then the send flag, then the server state.
		if (!mUploadPref) {
			// Upload results disabled
			return;
		}
		if (!canSendData) {

			return;
		}
		// The server state is checked here and checked again after serialisation. Only the second
		// check queues the JSON. A server that is down at this point drops the results without
		// queuing them.
		if (!ServerStatus.getInstance(mContext).isRunning()) {
			return;
		}
		try {

			TestResultDto result = new TestResultDto();
			// Add the test configuration parameters to results
			Database.CallTestResults callTestResult = (Database.CallTestResults) mDb
					.getResults(CampaignConfig.TestType.CALL_TEST);
			Database.SmsTestResults smsTestResult = (Database.SmsTestResults) mDb
					.getResults(CampaignConfig.TestType.SMS_TEST);

			if (mConfig.hasTest(CampaignConfig.TestType.CALL_TEST)) {
				String callNumber;
				if (isAppProEdition) {
					callNumber = mobilenumber;
				} else {
					// Every digit is masked but other characters are kept, so "+44 20" becomes
					// "+** **". Only the Pro edition reports the real number.
					callNumber = mobilenumber.replaceAll("[0-9]", "*");
				}
				result.CallTest_PhoneNumber = callNumber;
				result.CallTest_Duration = mConfig.callDuration;
				result.CallTest_AvgSetupTime = callTestResult.avgSetupTime;
				result.CallTest_MaxSetupTime = callTestResult.maxSetupTime;
				result.CallTest_MinSetupTime = callTestResult.minSetupTime;
				result.CallTest_Attempted = callTestResult.attempted;
				result.CallTest_Successful = callTestResult.successful;
				result.CallTest_Failed = callTestResult.failed;
			}

			if (mConfig.hasTest(CampaignConfig.TestType.SMS_TEST)) {
				String smsNumber;
				if (isAppProEdition) {
					smsNumber = mConfig.smsPhoneNumber;
				} else {
					smsNumber = mConfig.smsPhoneNumber.replaceAll("[0-9]", "*");
				}
				result.SmsTest_PhoneNumber = smsNumber;
				result.SmsTest_Duration = mConfig.smsWaitDuration;
				result.SmsTest_Attempted = smsTestResult.attempted;
				result.SmsTest_ReceivedFailed = smsTestResult.failed;
				result.SmsTest_ReceivedSuccess = smsTestResult.successful;
				result.SmsTest_SentSuccessful = smsTestResult.sent;
				result.SmsTest_SentFailed = smsTestResult.sentfailed;
			}
			// The stream result is fetched even when no stream test is configured. Its fields are
			// only read inside the hasTest block.
			Database.StreamTestResult streamTestResult = (Database.StreamTestResult) mDb
					.getResults(CampaignConfig.TestType.STREAM_TEST);
			if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
				result.StreamTest_VideoId = mConfig.streamUrl;
				result.StreamTest_VideoDuration = Database.getVideoDuration(mDb.getConfigCursor());
				result.StreamTest_AvgLagTime = streamTestResult.streamResult.AvgLagTime;
				result.StreamTest_AvgLoadTime = streamTestResult.streamResult.AvgLoadTime;
				result.StreamTest_TotalStalledEvents = streamTestResult.streamResult.TotalStalledEvents;
			}

			if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST)) {
				result.PingTest_ResolvedIPAddress = Database.getPingResolvedIp(mDb.getConfigCursor());
				result.PingTest_Host = mConfig.pingHost;
				result.PingTest_PacketSize = mConfig.pingPacketSize;
			}

			Database.HttpWebResults webTestResult = (Database.HttpWebResults) mDb
					.getResults(CampaignConfig.TestType.WEB_TEST);
			if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST)) {
				result.HttpWebTest_WebUrl = mConfig.webtestURL;
			}

			if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
				result.IperfTest_Url = mConfig.iperfUrl;
				result.IperfTest_Duration = mConfig.iperfDuration;
				result.IperfTest_Bandwidth = mConfig.iperfBandwidth;
				result.IperfTest_IsUdp = mConfig.iperfIsUDPSelected;
				result.IperfTest_IsUpload = mConfig.isUploadSelectedForIperf;
			}

			if ((mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST))) {
				String str = mConfig.ftpServer;
				String currentAddress = "users server";
				// This turns a known FTP host address into a region label for the non-Pro report.
				// Any other host keeps the "users server" label.
				switch (str) {
				case "203.0.113.10":
					currentAddress = "Dallas";
					break;
				case "203.0.113.7":
					currentAddress = "Australia";
					break;
				case "203.0.113.4":
					currentAddress = "Ohio";
					break;
				case "203.0.113.8":
					currentAddress = "Virginia";
					break;
				case "203.0.113.9":
					currentAddress = "India";
					break;
				case "203.0.113.5":
					currentAddress = "Ireland";
					break;
				case "203.0.113.6":
					currentAddress = "London";
					break;
				case "203.0.113.2":
					currentAddress = "Europe";
					break;
				case "203.0.113.11":
					currentAddress = "CA";
					break;
				case "203.0.113.3":
					currentAddress = "Singapore";
					break;
				case "203.0.113.1":
					currentAddress = "Brasil";
					break;
				case "203.0.113.20":
					currentAddress = "Primary";
					break;
				}
				if (isAppProEdition) {
					result.SpeedTest_FtpHost = mConfig.ftpServer;
				} else {
					// Non-Pro editions report only the label, for example "Dallas server" or
					// "users server server", and never the raw host address.
					result.SpeedTest_FtpHost = currentAddress + " " + "server";
				}

				// This maps the configured file name to its size in bytes, as a string. For
				// example "1mb.txt" gives 1024 * 1024 = 1048576, and "50kb.txt" gives 50 * 1024 =
				// 51200.
				switch (mConfig.ftpFilePath) {
				case "1mb.txt":
					downloadFileSize = "1048576";
					break;
				case "5mb.txt":
					downloadFileSize = "5242880";
					break;
				case "10mb.txt":
					downloadFileSize = "10485760";
					break;
				case "15mb.txt":
					downloadFileSize = "15728640";
					break;
				case "20mb.txt":
					downloadFileSize = "20971520";
					break;
				case "50kb.txt":
					downloadFileSize = "51200";
					break;
				case "100kb.txt":
					downloadFileSize = "102400";
					break;
				case "150kb.txt":
					downloadFileSize = "153600";
					break;
				case "200kb.txt":
					downloadFileSize = "204800";
					break;
				case "300kb.txt":
					downloadFileSize = "307200";
					break;
				case "50mb.txt":
					downloadFileSize = "6553600";
					break;
				case "100mb.txt":
					downloadFileSize = "13107200";
					break;
				case "200mb.txt":
					downloadFileSize = "209715200";
					break;
				case "1.5gb.txt":
					downloadFileSize = "1610612736";
					break;
				}

				// A file name with no case above leaves downloadFileSize at whatever an earlier
				// call set, " " if none did. Only a single space sends the size lookup to the
				// stored configuration.
				if (!downloadFileSize.equals(" ")) {
					result.SpeedTest_FtpDownloadSize = downloadFileSize;
				} else {
					result.SpeedTest_FtpDownloadSize = String.valueOf(Database.getFtpDownloadSize(mDb.getConfigCursor()));
				}

				result.SpeedTest_FtpUploadSize = mConfig.ftpFileSize;
				result.SpeedTest_FtpNrConnections = mConfig.ftpConnections;
				result.SpeedTest_FtpStopTime = mConfig.ftpStopTime;
			}
			if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
				result.SpeedTest_HttpHost = mConfig.httpServer;
				result.SpeedTest_HttpDownloadSize = Database.getHttpDownloadSize(mDb.getConfigCursor());
				result.SpeedTest_HttpUploadSize = mConfig.httpUploadFileSize;
				result.SpeedTest_HttpUploadHost = mConfig.httpUploadServer;
				result.SpeedTest_HttpConnections = mConfig.httpConnections;
			}

			result.DeviceId = getDeviceId();
			String campaignName = mConfig.campaignName;
			// A null name, or one that is a single space, is reported as "UNTITLED". An empty
			// string is sent as it is.
			if (campaignName == null || campaignName.equals(" ")) {
				campaignName = "UNTITLED";
			}
			result.UserEmail = mailID;
			// CampaignName is built from network identity, not from the user's name, which goes to
			// UsersTestName. MCC "234", MNC "10" and operator "Op" give "23410_Op". Missing values
			// give "UNKNOWNUNKNOWN_UNKNOWN".
			result.CampaignName = mcc + mnc + "_" + opName;
			result.NrOfIterations = mConfig.iterations;
			result.DelayBetweenIterations = mConfig.delay;
			result.StartTimeStamp = startTimeStamp;
			result.EndTimeStamp = endTimeStamp;
			// TotalElapsedTime runs from the campaign start to this call. ElapsedTimeUpdates runs
			// from the previous upload attempt. A start of 1 000 ms with now at 61 000 ms gives 60
			// 000.
			result.TotalElapsedTime = latestTimeStamp - startTimeStamp;
			result.ElapsedTimeUpdates = latestTimeStamp - elapsedStartTimeStamp;
			result.PublicIpCountry = ISP_COUNTRY;
			SharedPreferences preferences = mContext.getSharedPreferences("TestPrefs",
					Context.MODE_PRIVATE);
			result.LocationType = preferences.getString("TestType", "Unknown");
			result.Isp = ISP;
			result.Isp_Country = ISP_COUNTRY;
			result.Ip = ISP_IP;
			result.CampaignId = campaignId;
			result.UsersTestName = campaignName;
			result.Status = "EXECUTING";
			result.UploadedTime = System.currentTimeMillis();
			result.AppVersion = "UPload";
			result.Locale = Locale.getDefault().toString();
			result.DeviceName = getDeviceName();
			String ss;
			// PHONE_TYPE_NONE is reported as "GSM". Any type other than CDMA, GSM or NONE is
			// reported as "SIP".
			if (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA)
				ss = "CDMA";
			else if (mPhoneType == TelephonyManager.PHONE_TYPE_GSM || mPhoneType == TelephonyManager.PHONE_TYPE_NONE)
				ss = "GSM";
			else
				ss = "SIP";
			result.PhoneType = ss;
			// Indoor place and floor fields are filled only when the database holds at least one
			// indoor record. Otherwise they stay unset in the JSON.
			int indoorcount = mDb.getIndoorCount();
			if (indoorcount > 0) {
				SharedPreferences mindoorPref = mContext.getSharedPreferences("Indoormap",
						Context.MODE_PRIVATE);
				result.placeName = mindoorPref.getString("placename", "unknown");
				result.cLat = mindoorPref.getString("latitude", "unknown");
				result.cLong = mindoorPref.getString("longitude", "unknown");
				result.cFloorId = mindoorPref.getString("floorid", "unknown");
			}
			result.IsSsvTest = mConfig.isSsvModeSelected;
			if (mDb != null) {
				// The result is read as a two-element array, latitude first and then longitude.
				String[] mLatlong = mDb.getLatLong();
				result.latitude = mLatlong[0];
				result.longitude = mLatlong[1];
			}

			String json = gson.toJson(result);
			Log.d("mapdetails", "handleBeginCampaign: 3" + json);

			// The upload URL is the stored server address with "/service/testresults" appended. If
			// no address is stored, it begins with "null".
			mUploadUrl = ApplicationSettings.getPref("url_address", null) + "/service/testresults";

			// This resets the base for ElapsedTimeUpdates. It happens after the DTO is built, so
			// the next call measures from this upload attempt. For example, calls at 10 000 ms and
			// then 25 000 ms give 15 000.
			elapsedStartTimeStamp = System.currentTimeMillis();
			// When the device is offline or the server is not running, the serialised JSON is
			// queued in failedUploads instead of being dropped.
			if (!ConnectionDetector.getInstance(mContext).isOnline()) {
				failedUploads.add(json);
				return;
			}
			if (!ServerStatus.getInstance(mContext).isRunning()) {
				failedUploads.add(json);
				return;
			}

		} catch (Exception e) {
			// Any exception while building or queuing the result is logged and swallowed, so
			// nothing is queued for that attempt.
			uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
		}
	}

	/** Builds the current test results and queues them when the server cannot be reached. */
	public void uploadTestResultsOnTime() {
		long uploadTimeStart = System.currentTimeMillis();
		TestResultDto dto;
		String opName = mNetworkMonitor.getOpName();
		if (opName.equals(""))
			opName = "UNKNOWN";

		String mcc = mNetworkMonitor.getMcc();
		if (mcc == null)
			mcc = "UNKNOWN";

		String mnc = mNetworkMonitor.getMnc();
		if (mnc == null)
			mnc = "UNKNOWN";

		SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userEmail = pref2.getString("Email", null);
		// Only ipDetailsCountry, isp and ipDetailsIp reach the DTO; ipDetailsCity, ipDetailsRegion
		// and ipDetailsIsp are read but not used below.
		String ipDetailsCountry, isp, ipDetailsIp,
				ipDetailsCity, ipDetailsRegion, ipDetailsIsp;
		SharedPreferences ipPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		ipDetailsCountry = ipPrefs.getString("ISP_COUNTRY", "unknown");
		ipDetailsIp = ipPrefs.getString("ISP_IP", "unknown");
		 isp = ipPrefs.getString("ISP",
				"unknown");
		ipDetailsIsp = ipPrefs.getString("ISP",
				"unknown");
		ipDetailsCity = ipPrefs.getString("ISP_CITY",
				"unknown");
		ipDetailsIp = ipPrefs.getString("ISP_IP",
				"unknown");
		ipDetailsRegion = ipPrefs.getString(
				"ISP_REGION", "unknown");

		// The preferences are read before this check, so an early return here still costs those
		// lookups but uploads nothing and queues nothing.
		if (!mUploadPref || !canSendData || !ServerStatus.getInstance(mContext).isRunning()) {
			return;
		}

		try {
			dto = new TestResultDto();

			// The call and SMS results are fetched even when those tests are not configured, and
			// are only dereferenced inside their hasTest blocks.
			CallTestResults callTestResults=	(CallTestResults) mDb.getResults(TestType.CALL_TEST);
			SmsTestResults smsTestResults=	(SmsTestResults) mDb.getResults(TestType.SMS_TEST);
			if(mConfig.hasTest(TestType.CALL_TEST)){
				// Outside the pro edition every digit is replaced with '*', so "+441234" is sent
				// as "+******".
				dto.CallTest_PhoneNumber = isAppProEdition ? mobilenumber : mobilenumber.replaceAll("[0-9]", "*");
				dto.CallTest_Duration=mConfig.callDuration;
				dto.CallTest_AvgSetupTime=callTestResults.avgSetupTime;
				dto.CallTest_MaxSetupTime=callTestResults.maxSetupTime;
				dto.CallTest_MinSetupTime=callTestResults.minSetupTime;
				dto.CallTest_Attempted=callTestResults.attempted;
				dto.CallTest_Successful=callTestResults.successful;
				dto.CallTest_Failed=callTestResults.failed;
			}

			if(mConfig.hasTest(TestType.SMS_TEST)){
				dto.SmsTest_PhoneNumber = isAppProEdition ? mConfig.smsPhoneNumber : mConfig.smsPhoneNumber.replaceAll("[0-9]", "*");
				dto.SmsTest_Duration=mConfig.smsWaitDuration;
				dto.SmsTest_Attempted=smsTestResults.attempted;
				dto.SmsTest_ReceivedFailed=smsTestResults.failed;
				dto.SmsTest_ReceivedSuccess=smsTestResults.successful;
				dto.SmsTest_SentSuccessful=smsTestResults.sent;
				dto.SmsTest_SentFailed=smsTestResults.sentfailed;
			}
			// streamResult is dereferenced only when a stream test is configured, so a null result
			// matters only in that case.
			StreamTestResult streamTestResults=	(StreamTestResult) mDb.getResults(TestType.STREAM_TEST);
			if(mConfig.hasTest(TestType.STREAM_TEST)){
				dto.StreamTest_VideoId=mConfig.streamUrl;
				dto.StreamTest_VideoDuration=Database.getVideoDuration(mDb.getConfigCursor());
				dto.StreamTest_AvgLagTime=streamTestResults.streamResult.AvgLagTime;
				dto.StreamTest_AvgLoadTime=streamTestResults.streamResult.AvgLoadTime;
				dto.StreamTest_TotalStalledEvents=streamTestResults.streamResult.TotalStalledEvents;
			}

			if(mConfig.hasTest(TestType.PING_TEST)){
				dto.PingTest_ResolvedIPAddress=Database.getPingResolvedIp(mDb.getConfigCursor());
				String ping1 = mConfig.pingHost;
				if (ping1.equals("203.0.113.1")) {
				} else if (ping1.equals("203.0.113.2")) {
				} else if (ping1.equals("203.0.113.3")) {
				} else if (ping1.equals("203.0.113.4")) {
				} else if (ping1.equals("203.0.113.5")) {
				} else if (ping1.equals("203.0.113.6") || ping1.equals("203.0.113.7")
						|| ping1.equals("203.0.113.8") || ping1.equals("203.0.113.9")
						|| ping1.equals("203.0.113.10")) {
				}else if (ping1.equals("203.0.113.11")){

				}

				dto.PingTest_Host=mConfig.pingHost;
				dto.PingTest_PacketSize=mConfig.pingPacketSize;
			}

			if(mConfig.hasTest(TestType.SPEED_TEST)){
				String ftp = mConfig.ftpServer;
				if (ftp.equals("203.0.113.1")) {
				} else if (ftp.equals("203.0.113.2")) {
				} else if (ftp.equals("203.0.113.3")) {
				} else if (ftp.equals("203.0.113.4")) {
				} else if (ftp.equals("203.0.113.5")) {
				} else if (ftp.equals("203.0.113.10")) {
				}else if (ftp.equals("203.0.113.11")){

				}
				dto.SpeedTest_FtpHost=mConfig.ftpServer;
				// Sizes are in bytes at 1024 per kilobyte, for example "200kb.txt" gives 200 *
				// 1024 = 204800.
				switch (mConfig.ftpFilePath) {
					case "50kb.txt":
						downloadFileSize = "51200" ;
						break;
					case "100kb.txt":
						downloadFileSize = "102400" ;
						break;
					case "150kb.txt":
						downloadFileSize = "153600" ;
						break;
					case "200kb.txt":
						downloadFileSize = "204800";
						break;
					case "300kb.txt":
						downloadFileSize = "307200";
						break;
					case "1mb.txt":
						downloadFileSize = "1048576" ;
						break;
					case "5mb.txt":
						downloadFileSize = "5242880" ;
						break;
					case "10mb.txt":
						downloadFileSize = "10485760" ;
						break;
					case "15mb.txt"	:
						downloadFileSize = "15728640" ;
						break;
					case "20mb.txt":
						downloadFileSize = "20971520";
						break;
					// These two entries do not follow the 1024-based pattern of the others: 50 *
					// 1048576 would be 52428800 and 100 * 1048576 would be 104857600.
					case "50mb.txt":
						downloadFileSize = "6553600" ;
						break;
					case "100mb.txt":
						downloadFileSize = "13107200" ;
						break;
					case "200mb.txt":
						downloadFileSize = "209715200";
						break;

					case "1.5gb.txt":
						downloadFileSize = "1610612736";

						break;
				}
				// downloadFileSize is only assigned by a matching case above, so a file name not
				// listed leaves it at its previous value; if no value was ever set, it is still " "
				// and the size is read from the stored configuration.
				if(!downloadFileSize.equals(" ")) {
					dto.SpeedTest_FtpDownloadSize = downloadFileSize;
				}else {
					dto.SpeedTest_FtpDownloadSize = String.valueOf(Database.getFtpDownloadSize(mDb.getConfigCursor()));
				}
				dto.SpeedTest_FtpUploadSize=mConfig.ftpFileSize;
				dto.SpeedTest_FtpNrConnections=mConfig.ftpConnections;
				dto.SpeedTest_FtpStopTime=mConfig.ftpStopTime;
			}
			if(mConfig.hasTest(TestType.HTTPSPEED_TEST)){
				dto.SpeedTest_HttpHost=mConfig.httpServer;
				dto.SpeedTest_HttpDownloadSize=Database.getHttpDownloadSize(mDb.getConfigCursor());
				dto.SpeedTest_HttpUploadSize=mConfig.httpUploadFileSize;
				dto.SpeedTest_HttpUploadHost=mConfig.httpUploadServer;
				dto.SpeedTest_HttpConnections=mConfig.httpConnections;
			}

			if(mConfig.hasTest(TestType.WEB_TEST)){
				dto.HttpWebTest_WebUrl=mConfig.webtestURL;
			}

			if(mConfig.hasTest(TestType.IPERF_TEST)){
				dto.IperfTest_Url=mConfig.iperfUrl;
				dto.IperfTest_Duration=mConfig.iperfDuration;
				dto.IperfTest_Bandwidth=mConfig.iperfBandwidth;
				dto.IperfTest_IsUdp=mConfig.iperfIsUDPSelected;
				dto.IperfTest_IsUpload=mConfig.isUploadSelectedForIperf;

			}
			dto.DeviceId = getDeviceId();
			String tmp = mConfig.campaignName;
			// A null name or a name of one space becomes "UNTITLED"; an empty name passes through
			// unchanged.
			String usersTestName = (tmp == null || tmp.equals(" ")) ? "UNTITLED" : tmp;
			dto.UserEmail=userEmail;
			dto.CampaignName=mcc + mnc + "_" + opName;
			dto.NrOfIterations=mConfig.iterations;
			dto.DelayBetweenIterations=mConfig.delay;
			dto.StartTimeStamp=startTimeStamp;
			dto.EndTimeStamp=endTimeStamp;
			// TotalElapsedTime counts from the campaign start, while ElapsedTimeUpdates counts
			// from elapsedStartTimeStamp, which is reset further down on each call.
			dto.TotalElapsedTime=uploadTimeStart - startTimeStamp;
			dto.ElapsedTimeUpdates=uploadTimeStart - elapsedStartTimeStamp;
			writeToFile("ELP3 elapsed" + dto.ElapsedTimeUpdates + "TotalE-" + dto.TotalElapsedTime);
			dto.PublicIpCountry=ipDetailsCountry;
			dto.LocationType=mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE).getString("TestType", "Unknown");
			dto.Isp=isp;
			dto.Isp_Country=ipDetailsCountry;
			dto.Ip=ipDetailsIp;
			dto.CampaignId=campaignId;
			dto.UsersTestName=usersTestName;
			dto.Status="EXECUTING";
			dto.UploadedTime=System.currentTimeMillis();
			dto.AppVersion="ontime";
			dto.Locale=Locale.getDefault().toString();
			dto.DeviceName=getDeviceName();
			// PHONE_TYPE_NONE is reported as GSM; any other type than CDMA, NONE or GSM is
			// reported as SIP.
			if (mPhoneType == PHONE_TYPE_CDMA) {
				dto.PhoneType = "CDMA";
			} else if (mPhoneType == PHONE_TYPE_NONE
					|| mPhoneType == PHONE_TYPE_GSM) {
				dto.PhoneType = "GSM";
			} else {
				dto.PhoneType = "SIP";
			}

			// The indoor place and floor fields are filled only when the database holds indoor
			// records; otherwise the DTO keeps its defaults.
			if (mDb.getIndoorCount() > 0) {
				SharedPreferences shared = mContext.getSharedPreferences(
						"Indoormap", Context.MODE_PRIVATE);
				dto.placeName=(shared.getString("placename", "unknown"));
				dto.cLat=(shared.getString("latitude", "unknown"));
				dto.cLong=(shared.getString("longitude", "unknown"));
				dto.cFloorId=(shared.getString("floorid", "unknown"));
			}
			dto.IsSsvTest = mConfig.isSsvModeSelected;
			
			// mDb has already been dereferenced above, so this check does not guard the earlier
			// calls. getLatLong must return at least two entries, latitude first.
			if (mDb!=null){

				String[] latlong = mDb.getLatLong();
				//pushing the lat/lon test
				dto.latitude=latlong[0];
				dto.longitude=latlong[1];
			}

			String jsonObj = gson.toJson(dto);
			Log.d("mapdetails", "handleBeginCampaign: 4"+jsonObj);
			// Resetting the elapsed base here makes the next call's ElapsedTimeUpdates measure the
			// time since this payload was built, not since the campaign began.
			elapsedStartTimeStamp = System.currentTimeMillis();

			String url=ApplicationSettings.getPref("url_address",null);

			mUploadUrl = url+ "/service/testresults";
			// The JSON is queued in failedUploads only when the device is offline or the server is
			// not running; when both are fine, this method sends nothing itself.
			if (!ConnectionDetector.getInstance(mContext).isOnline()
					|| !ServerStatus.getInstance(mContext).isRunning()) {
				failedUploads.add(jsonObj);
			}
		} catch (Exception e) {
			// Any failure while building the payload is logged and dropped, so nothing is queued
			// for that call.
			uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
		}


	}

	/**
	 * Converts bytes per second to bits: 131072 B/s / 1024 * 8 = 1024 Kbps, which meets the
	 * threshold and prints as 1.000 Mbps.
	 */
	private String getMbps(long speed) {

		double newSpeedInKb = speed / 1024.0 * 8.0;

		if (newSpeedInKb >= 1024) {
			double speedInMb = newSpeedInKb / 1024.0;
			return String.format("%8.3f Mbps", speedInMb);
		} else {
			return String.format("%8.3f Kbps", newSpeedInKb);
		}
	}

	/**
	 * Each comparison matches a type name against itself, so both flags become true for any
	 * connected network; the result is true if any network is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		boolean dataAvail = false;
		boolean wifiAvail = false;
		for (NetworkInfo ni : info) {

			if (ni.getTypeName().equals(ni.getTypeName())
					&& ni.isConnected()) {
				dataAvail = true;
			}

			if (ni.getTypeName().equalsIgnoreCase(ni.getTypeName())
					&& ni.isConnected()) {
				wifiAvail = true;
			}
		}

		return (dataAvail || wifiAvail);

	}

	/**
	 * Sends down, centre, down, centre key events through root shell commands, so it needs su on
	 * the device.
	 */
	private void createClick() {
		Shell.SU.run("input keyevent 20");
		Shell.SU.run("input keyevent 23");
		Shell.SU.run("input keyevent 20");
		Shell.SU.run("input keyevent 23");
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	/**
	 * T and D are passed on as the minimum time and distance for GPS updates. The last known GPS
	 * fix, if there is one, is applied at once and not awaited.
	 */
	private void fn_getlocation(final int T, final int D) {
		locationManager = (LocationManager) mContext
				.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);

		isGPSEnable = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isGPSEnable) {
			location = null;
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, T, D, (LocationListener) this);

			if (locationManager != null) {
				location = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					accuracy = location.getAccuracy();

					fn_update(location);
				}
			}
		}

	}

	private void fn_update(Location location2) {
		// A fix with latitude or longitude exactly 0 is ignored. The stored preference strings
		// come from the latitude and longitude fields, which fn_getlocation sets before calling
		// this method.
		if(location2.getLatitude()!=0 && location2.getLongitude()!=0) {
			CallTestApplication.getAppInstance().setLocation(location2.getLatitude(),
					location2.getLongitude(), location2.getAccuracy(),
					location2.getSpeed());
			SharedPreferences.Editor editor = android.preference.PreferenceManager
					.getDefaultSharedPreferences(this.mContext.getApplicationContext()).edit();
			editor.putString("Latitude", String.valueOf(latitude));
			editor.putString("Longitude", String.valueOf(longitude));
			editor.apply();
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void writeToFile(String s) {
	}

    // A thread that waits till all the uploads are done
    private class waitThread extends Thread {
        private boolean bwLoop = true;

        public waitThread() {
        }

        @Override
        public void run() {
            while (bwLoop) {
                try {
                    Thread.sleep(100);
                    if (!waitingForReply) {
                        bwLoop = false;
                        checkTables();
                        // The config cursor is read and closed before any status is written, so
                        // the status below reflects the state at the end of the run.
                        final Cursor cursor = mDb.getConfigCursor();

                        final String campaignStatus = Database.getCampaignStatus(cursor);
                        if (cursor != null) {
                            cursor.close();
                        }
                        boolean isHandOverDone = false;
                        // Handover counts as done only when no handover rows are pending. If mDb
                        // is null the flag stays false, which makes the upload count as failed.
                        if (mDb != null && mDb.getHandoverData(true).size() == 0) {
                            isHandOverDone = true;
                        }

                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // Final status needs every failed-upload check to pass: the in-memory list
                        // is empty, sending was allowed, each per-test failed table is empty, the
                        // CE row check passed and no handover rows remain. Any one failing marks
                        // the upload as failed below.
                        if (failedUploads.isEmpty() && canSendData && failedpingTableempty && failedSpeedDlTableempty && failedSpeedUlTableempty && failedCallTestTableempty && failedHttpTableempty && failedHttpUlTableempty && failedSmsTableempty && failedStreamTableempty && failedSCETableempty && failedCETableempty && failedCETableemptyrow && isHandOverDone && failedWebTableempty && failedIperfTableempty) {
                            // Status changes only when uploading is enabled. With uploading off,
                            // the stored COMPLETED or ABORTED status is left as it is.
                            if (mUploadPref) {
                                if (campaignStatus.equalsIgnoreCase("COMPLETED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.UPLOADED);
                                }
                                if (campaignStatus.equalsIgnoreCase("ABORTED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                                }
                            }
                        } else if (!canSendData) {
                            if (mUploadPref) {
                                if (campaignStatus.equalsIgnoreCase("COMPLETED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
                                }
                                if (campaignStatus.equalsIgnoreCase("ABORTED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.ABORTED_UPLOAD_FAILED);
                                }
                            }
                        } else if (!failedUploads.isEmpty() || !failedpingTableempty || !failedSpeedDlTableempty || !failedSpeedUlTableempty || !failedCallTestTableempty || !failedHttpTableempty || !failedHttpUlTableempty || !failedSmsTableempty || !failedStreamTableempty || !failedSCETableempty || !failedCETableempty || !failedCETableemptyrow || !isHandOverDone || !failedWebTableempty || !failedIperfTableempty) {

                            if (mUploadPref) {
                                if (campaignStatus.equalsIgnoreCase("COMPLETED")) {
                                    writeToFile("Failed array" + failedUploads.toString());
                                    mDb.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
                                }
                                if (campaignStatus.equalsIgnoreCase("ABORTED")) {
                                    mDb.setCampaignStatus(Database.TestStatus.ABORTED_UPLOAD_FAILED);
                                }
                            }
                        }

                        //reset the value
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("needToSwap", false);
                        edit.apply();

                        // Failed uploads are cleared and canOpen reset before the database is
                        // closed, so the next campaign starts from an empty state.
                        failedUploads.clear();
                        canOpen = false;

                        closeServiceMode();
                        // mDb is nulled after closing. Listener callbacks check mDb for null
                        // before inserting, so late stream updates are dropped instead of writing
                        // to a closed database.
                        mDb.closeDatabase();
                        mDb = null;
                        // Call update campaign handler
                        mServiceHandler.sendEmptyMessage(0);

                        if (mEventLogger != null) {
                            mEventLogger.shutdown();
                        }
                        mCurrentTest = null;

                        //Release wakelock
                        if (wl != null) {
                            // The wake lock is released only when it is held and only on SDK
                            // levels above 23. On lower levels it stays held.
                            if (Build.VERSION.SDK_INT > 23) {
                                if (wl.isHeld()) {
                                    wl.release();
                                }
                            }
                        }

                        // Start next scheduled test or stop scheduler
                        checkNextTest();
                        quit();

                        // Non-stop test
                        final SharedPreferences preferencesnonstop = PreferenceManager.getDefaultSharedPreferences(mContext);
                        if (preferencesnonstop.getBoolean("Nonstoptest", false)) {

                            String campaignName = preferencesnonstop.getString("CampaignName", "UNTITLED");
                            // The campaign name is cut back to the part before the first space or
                            // underscore, so repeated runs don't pile up timestamps. For example
                            // "Drive_01012024_10.30" becomes "Drive", then a new "_ddMMyyyy_HH.mm"
                            // suffix is added.
                            if (campaignName.contains("_")) {
                                String[] split = campaignName.split("[\\s_]+");
                                campaignName = split[0];
                            }
                            // The saved name can hold the literal text "null", so it is treated
                            // the same as a missing name.
                            if (campaignName == null || campaignName.equals("null")) {
                                campaignName = "UNTITLED";
                            }
                            final String timeStampsff = new SimpleDateFormat("ddMMyyyy_HH.mm", Locale.UK).format(new java.util.Date());
                            campaignName = campaignName + "_" + timeStampsff;
                            mConfig.campaignName = campaignName;
                            Log.d("nonstoptest", "run: " + new Gson().toJson(mConfig));
                            SetAlarmNonStop(mContext, mConfig);
                        }

                        final SharedPreferences cctpreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        boolean ccEnabledCCT = cctpreferences.getBoolean("EnabledCCT", false);
                        int total_Count = cctpreferences.getInt("TotalCount", 0);
                        if (ccEnabledCCT) {
                            // CCT repeats are rescheduled only while TotalCount is positive. At
                            // zero the CCT flag is cleared so the cycle stops.
                            if (total_Count > 0) {
                                SetAlarm(mContext, "1");
                            } else {
                                SharedPreferences.Editor editor = cctpreferences.edit();
                                editor.putBoolean("EnabledCCT", false);
                                editor.apply();
                            }
                        }


                        boolean dsenabledcct = cctpreferences.getBoolean("DSEnabledCCT", false);
                        cctpreferences.getString("DSlist", "");
                        int dstotal_count = cctpreferences.getInt("DSTotalCount", 0);
                        if (dsenabledcct && !dsListHandled) {
                            if (dstotal_count > 0) {
                                uk.co.talridor.rantcell.freeapppro.common.Log.i("INVOKED----------------");
                                if (dsenabledcct) {
                                    String dsdn = cctpreferences.getString("DSlist", "");
                                    // DSlist holds "key-value" entries separated by commas, for
                                    // example "111-A,222-B". A LinkedHashMap keeps their order so
                                    // the index below picks a stable entry. An entry without a "-"
                                    // throws, and the outer catch logs it.
                                    StringTokenizer token = new StringTokenizer(dsdn, ",");
                                    HashMap<String, String> map = new LinkedHashMap<String, String>();
                                    // Entries are "key-value" pairs separated by commas
                                    while (token.hasMoreTokens()) {
                                        String e = token.nextToken();
                                        String[] split = e.split("-");
                                        map.put(split[0], split[1]);
                                    }
                                    List<String> keyset = null;
                                    // keyset is built only on API N and above. On lower levels it
                                    // stays null, the keyset.get call below throws, and that pass
                                    // is logged by the outer catch.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        keyset = map.keySet().stream().collect(Collectors.toList());
                                    }
                                    // The selection index moves on by one entry each run and wraps
                                    // to 0 past the end. With 3 entries and a stored index of 2,
                                    // it becomes 3 and then wraps to 0.
                                    int dsNumberIndex = cctpreferences.getInt("DSNumberNeedtoBeSelected", 0);
                                    dsNumberIndex++;
                                    // DSTotalCount counts the runs left. The next run is scheduled
                                    // only if more than one remained. Otherwise all DS settings
                                    // are reset so no further runs start.
                                    int size = dstotal_count - 1;
                                    if (size > 0) {
                                        SharedPreferences.Editor editor = cctpreferences.edit();
                                        // Wrap around to the first entry after the last one
                                        if (dsNumberIndex >= map.size()) {
                                            dsNumberIndex = 0;
                                        }
                                        editor.putInt("DSNumberNeedtoBeSelected", dsNumberIndex);
                                        editor.putInt("DSTotalCount", size);
                                        editor.putString("DSDN", map.get(keyset.get(dsNumberIndex)));
                                        editor.apply();
                                        uk.co.talridor.rantcell.freeapppro.common.Log.e("IN-------" + dsNumberIndex + "." + size + map.get(keyset.get(dsNumberIndex)));
                                        mConfig.phoneNumber = keyset.get(dsNumberIndex);
                                        final SimpleDateFormat gmtDateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                                        String timeStamp = gmtDateFormat.format(new java.util.Date());
                                        mConfig.campaignName = cctpreferences.getString("DScn", "") + "_" + keyset.get(dsNumberIndex) + "_" + timeStamp;
                                        // The next test is posted on the looper of the handler
                                        // created with this object, 30 seconds later, which gives
                                        // this campaign time to finish shutting down.
                                        Looper looper = handler.getLooper();
                                        Handler mainHandler = new Handler(looper);
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                CommonFunctions commonFunctions = new CommonFunctions();
                                                commonFunctions.startTestNonStopTest(mContext, mConfig);
                                            }
                                        }, 30000L);
                                    } else {
                                        SharedPreferences.Editor editor = cctpreferences.edit();
                                        editor.putBoolean("DSEnabledCCT", false);
                                        editor.putString("DSDN", "");
                                        editor.putInt("DSNumberNeedtoBeSelected", 0);
                                        editor.putInt("DSTotalCount", 0);
                                        editor.apply();
                                    }
                                }
                            } else {
                                SharedPreferences.Editor editor = cctpreferences.edit();
                                editor.putBoolean("DSEnabledCCT", false);
                                editor.putString("DSDN", "");
                                editor.putInt("DSNumberNeedtoBeSelected", 0);
                                editor.putInt("DSTotalCount", 0);
                                editor.apply();
                            }
                        }

                        // The break leaves the polling loop after a single pass once no reply is
                        // awaited. bwLoop is already false at this point as well.
                        break;

                    }
                } catch (InterruptedException e) {
                    bwLoop = false;

                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("EventLoggerThread.run(): Exception: ", e);
                }
            }
            uk.co.talridor.rantcell.freeapppro.common.Log.d("EventLoggerThread.run(): Escaped the loop; thread exiting...");
        }

        public void shutdown() {
            bwLoop = false;
        }
    }

    /**
     * Receives callbacks from UrlStreamTest. On each result it gathers network, ISP and location
     * details and builds the upload envelope.
     */
    private class UrlStreamTestRecorder implements UrlStreamTest.StreamTestListener {
        public long dlbyteratestream = 0;
        private long prevTimeStamp = -1;

        String lteRsrp, lteRsrq, rssi, cdmaRssi, cdmaEcNo, cdmaCellId, cdmaSnr, ltePci, isp, rnc, psc, lac, cid, networkOperator, networkOperatorName, networkType, networkData, ispCity, ispRegion, ispCountry, ip;

        public UrlStreamTestRecorder() {
        }

        @Override
        public void onStreamThroughput(long timeStamp, long bytes, long bps, long tt, long filesize) {
            checkForHandOver(timeStamp, "Stream_Test");
            //Broadcast
            mBinder.onStreamThroughput(timeStamp, bytes, bps, tt, filesize);
            // database insert
            dlbyteratestream = bytesToByteRateAlongWithBps(bytes, prevTimeStamp, timeStamp, bps);
            if (mDb != null) {
                mDb.addStreamTestUpdate(mIteration, timeStamp, bytes);
                addStreamCampaignEvent(campaignId, timeStamp, dlbyteratestream, streamteststatus, videoresolution);
            }

            updateFloatingWindow("Stream Test", mIteration + "/" + mConfig.iterations, "Current Stream Test byterate" + getMbps(dlbyteratestream));
            // The timestamp is saved after the rate is worked out, so the next callback measures
            // against this one.
            prevTimeStamp = timeStamp;
        }

        @Override
        public void onStreamProgress(long max, long bytes) {
            //Broadcast
            mBinder.onStreamProgress(max, bytes);
            //Canceling Alarm

            if (bytes > 0 && alarmcall != null) {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
            }
        }

        @Override
        public void onStreamLoadedTime(long loadedTime) {
            //Broadcast
            mBinder.onStreamLoadedTime(loadedTime);
            // database insert
            long currentTimeMillis = System.currentTimeMillis();
            // The LOADED event reuses the last throughput rate worked out, or 0 if no throughput
            // callback has arrived yet.
            addStreamCampaignEvent(campaignId, currentTimeMillis, dlbyteratestream, "LOADED", videoresolution);
        }

        @Override
        public void onStreamInitialized(long initTime) {
            //Broadcast
            mBinder.onStreamInitialized(initTime);
            long currentTimeMillis = System.currentTimeMillis();

            // With no network at initialization a network timeout alarm is set. Otherwise any
            // pending one is cancelled.
            if (!isNetworkAvailable()) {
                // Initialising Alarm
                alarmcall.SetNetworkTimeout(mContext);
            } else {
                alarmcall.CancelNetworkAlarm(mContext);
            }
            // database insert
            addStreamCampaignEvent(campaignId, currentTimeMillis, dlbyteratestream, "INITIALIZED", videoresolution);
        }

        @Override
        public void onStreamLagged(long lagTime, int lagCount) {
            //Broadcast
            mBinder.onStreamLagged(lagTime, lagCount);
        }

        @Override
        public void onStreamResolutionChanged(String resolution) {
            mBinder.onStreamResolutionChanged(resolution);

            // Stored on the campaign, so later events from either recorder report the new
            // resolution.
            videoresolution = resolution;

            long timestamp = System.currentTimeMillis();
            addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, streamteststatus, videoresolution);
        }

        @Override
        public void onStreamVideoSize(long duration) {

        }

        @Override
        public void onStreamResult(String status, long totalBufferingDuration, long downloadedVideoSize, long avgBps, long peakBps, int lagCount, long initializedTime, long loadedTime, long lagTime, long totalTime, long s2resolution, long mediumResolution) {
            // With no database this returns before the binder is told of the result, so listeners
            // see nothing for this iteration.
            if (null == mDb) {
                // without a database the results are not stored
                return;
            }
            mBinder.onStreamResult(status, totalBufferingDuration, downloadedVideoSize, avgBps, peakBps, lagCount, initializedTime, loadedTime, lagTime, totalTime, s2resolution, mediumResolution);
            // An OK status keeps whatever label onStreamStatus last stored. Any other status
            // replaces it, so the event written below carries the failure text.
            if (!status.equals("OK")) {
                streamteststatus = status;
            }


            // A missing location permission shows a toast. Any other exception is only logged. In
            // both cases result recording carries on.
            try {
                mNetworkMonitor.addListener(mNetworkStateListener);
            } catch (SecurityException e) {
                Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                android.util.Log.d("NetworkMonitor", "Unexpected error: " + e.getMessage());
            }


            // Each key falls back to "unknown" when absent. A stored value that is empty or a
            // single space is ignored, and the field keeps its previous value.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String ispcountry = preferences.getString("ISP_COUNTRY", "unknown");
            String ispname = preferences.getString("ISP", "unknown");
            String ispcity = preferences.getString("ISP_CITY", "unknown");
            String ipnetwork = preferences.getString("ISP_IP", "unknown");
            String regionnetwork = preferences.getString("ISP_REGION", "unknown");

            // These fields belong to the recorder, so a getter that returns null keeps the value
            // from an earlier iteration rather than clearing it.
            if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                networkOperator = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
            }
            if (mNetworkMonitor.getOpName() != null) {
                networkOperatorName = mNetworkMonitor.getOpName();
            }
            if (mNetworkMonitor.getAdvanceNetworkType() != null) {
                networkType = mNetworkMonitor.getAdvanceNetworkType();
            }
            if (mNetworkMonitor.getAdvanceDataType() != null) {
                networkData = mNetworkMonitor.getAdvanceDataType();
            }

            if (!ispname.equals("") && !ispname.equals(" ")) {
                ip = ispname;
            }

            if (!ipnetwork.equals(" ") && !ipnetwork.equals("")) {
                isp = ipnetwork;
            }
            if (!regionnetwork.equals(" ") && !regionnetwork.equals("")) {
                ispRegion = regionnetwork;
            }
            if (!ispcountry.equals(" ") && !ispcountry.equals("")) {
                ispCountry = ispcountry;
            }
            if (!ispcity.equals(" ") && !ispcity.equals("")) {
                ispCity = ispcity;
            }
            if (mNetworkMonitor.getRnCid() != null) {
                rnc = mNetworkMonitor.getRnCid();
            }
            if (mNetworkMonitor.getCid() != null) {
                cid = mNetworkMonitor.getCid();
            }
            if (mNetworkMonitor.getPsc() != null) {
                psc = mNetworkMonitor.getPsc();
            }
            if (mNetworkMonitor.getLac() != null) {
                lac = mNetworkMonitor.getLac();
            }
            if (mNetworkMonitor.getRssi() != null) {
                rssi = mNetworkMonitor.getRssi();
            }

            if (mNetworkMonitor.getCDMARssi() != null) {
                cdmaRssi = mNetworkMonitor.getCDMARssi();
            }
            if (mNetworkMonitor.getCDMAEcno() != null) {
                cdmaEcNo = mNetworkMonitor.getCDMAEcno();
            }
            if (mNetworkMonitor.getCDMASnr() != null) {
                cdmaSnr = mNetworkMonitor.getCDMASnr();
            }
            if (mNetworkMonitor.getCDMACid() != null) {
                cdmaCellId = mNetworkMonitor.getCDMACid();
            }
            if (mNetworkMonitor.getlteRsrp() != null) {
                lteRsrp = mNetworkMonitor.getlteRsrp();
            }
            if (mNetworkMonitor.getlteRsrq() != null) {
                lteRsrq = mNetworkMonitor.getlteRsrq();
            }
            if (mNetworkMonitor.getltePCI() != null) {
                ltePci = mNetworkMonitor.getltePCI();
            }
            // A null or empty coordinate becomes "0", so the ExtraData string always has something
            // in that slot.
            String latitude = mNetworkMonitor.getLat();
            if (latitude == null || latitude.equalsIgnoreCase("")) {
                latitude = "0";
            } else {
                latitude = mNetworkMonitor.getLat();
            }

            String longitude = mNetworkMonitor.getLong();
            if (longitude == null || longitude.equalsIgnoreCase("")) {
                longitude = "0";
            } else {
                longitude = mNetworkMonitor.getLong();
            }
            Log.e("longitude in ping test:", longitude);


            updateFloatingWindow("Stream Test",
                    mIteration + "/" + mConfig.iterations, status);

            long timestamp = System.currentTimeMillis();


            // Both calls receive the same arguments, so each result is written through both
            // database methods.
            mDb.addStreamTestResult(mIteration, mTestStartTime, totalBufferingDuration, downloadedVideoSize, avgBps, peakBps, lagCount, timestamp, status, initializedTime, loadedTime, lagTime, totalTime, s2resolution, mediumResolution);
            mDb.addStreamTestResultFailed(mIteration, mTestStartTime, totalBufferingDuration, downloadedVideoSize, avgBps, peakBps, lagCount, timestamp, status, initializedTime, loadedTime, lagTime, totalTime, s2resolution, mediumResolution);

            addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, streamteststatus, videoresolution);

            mDb.setVideoDuration(totalBufferingDuration);

            EnvelopeDto envelope = new EnvelopeDto();

            String carrier = mNetworkMonitor.getOpName();
            if (carrier.equals("")) {
                carrier = "UNKNOWN";
            }
            String mcc = mNetworkMonitor.getMcc();
            if (mcc == null) {
                mcc = "UNKNOWN";
            }
            String mnc = mNetworkMonitor.getMnc();
            if (mnc == null) {
                mnc = "UNKNOWN";
            }
            // Built as mcc + mnc + "_" + carrier. For example, mcc "234", mnc "10" and carrier
            // "Net" give "23410_Net". A null mcc or mnc is written as "UNKNOWN".
            String opname = mcc + mnc + "_" + carrier;

            String ip1 = mNetworkMonitor.getRnCid();
            String ip6 = mNetworkMonitor.getCid();
            String ip8 = getDeviceName();
            String ip5 = mNetworkMonitor.getLac();
            String ip7 = mNetworkMonitor.getPsc();
            String ip9 = mNetworkMonitor.getltePci();
            // The fields are joined with "/" in a fixed order, which anyone reading ExtraData
            // relies on. String concatenation writes a null value as "null", so the slot count
            // stays the same.
            String appname = ip6 + "/" + ip1 + "/" + ip8 + "/" + opname + "/" + mNetworkMonitor.getAdvanceNetworkType() + "/" + ip5 + "/" + ip7 + "/" + ip9 + "/" + mNetworkMonitor.getAdvanceDataType() + "/" + mConfig.campaignName + "/" +
                    download + "/" + upload + "/" + httpdownload + "/" + mobilenumber + "/" + latitude + "/" + longitude;


            try {

                Database.StreamTestResult lastStreamTest = (Database.StreamTestResult) mDb.getResults(CampaignConfig.TestType.STREAM_TEST);

                List<Database.StreamTestResult.StreamResult.StreamTestIteration> streamTestList = lastStreamTest.streamResult.iterations;
                if (null != lastStreamTest) {
                    envelope.StreamTest = new StreamTestDto();

                    // mIteration counts from 1 and the iteration list from 0, so iteration 3 reads
                    // element 2.
                    Database.StreamTestResult.StreamResult.StreamTestIteration streamTest = streamTestList.get((mIteration - 1));
                    envelope.StreamTest.CampaignId = campaignId;
                    envelope.StreamTest.Iteration = streamTest.iteration;
                    envelope.StreamTest.StartTime = streamTest.starttime;
                    envelope.StreamTest.EndTime = streamTest.endtime;
                    envelope.StreamTest.Status = streamTest.status;
                    envelope.StreamTest.AvgBps = streamTest.avgBps;
                    envelope.StreamTest.PeakBps = streamTest.peakBps;
                    envelope.StreamTest.TotalBytes = streamTest.totalBytes;
                    envelope.StreamTest.TotalTime = streamTest.totalTime;
                    envelope.StreamTest.InitializedTime = streamTest.launchtime;
                    envelope.StreamTest.LoadedTime = streamTest.loadtime;
                    envelope.StreamTest.LagsTime = streamTest.lagtime;
                    envelope.StreamTest.LagCounts = streamTest.stallevent;
                    envelope.StreamTest.PerformanceRating = streamTest.perfomanceRatingString;
                    envelope.StreamTest.SmallResolutionCount = streamTest.res240;
                    envelope.StreamTest.MediumResolutionCount = streamTest.res360;
                    envelope.StreamTest.LargeResolutionCount = streamTest.res480;
                    envelope.StreamTest.Hd720ResolutionCount = streamTest.res720;
                    envelope.StreamTest.Hd1080ResolutionCount = streamTest.res1080;
                    envelope.StreamTest.HighResolutionCount = streamTest.resHigh;
                    envelope.StreamTest.ExtraData = appname;

                }

                gson.toJson(envelope);
                String serveradderess = ApplicationSettings.getPref("url_address", null);
                // The URL is rebuilt from the url_address preference on every result, so a changed
                // server address takes effect on the next iteration.
                mUploadUrl = serveradderess + "/service/testresults";


                // Message 2 is sent on every path, including the exception path, so the handler
                // moves on whether or not the envelope could be built.
                if (mUploadPref) {

                    mHandler.sendEmptyMessage(MSG_NEXT_TEST);

                    if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
                        // connectivity is checked only; nothing is sent from here
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                }
            } catch (Exception e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onStreamResults(): JSON Exception;", e);
                mHandler.sendEmptyMessage(MSG_NEXT_TEST);
            }
        }

        @Override
        public void onStreamStatus(ProgressHandler.StreamTestStatus status) {
            mBinder.onStreamStatus(status);

            // Set before the alarms are adjusted, so the flag always reflects the latest status,
            // including the statuses not handled below.
            isStreamBuffering = status.equals(ProgressHandler.StreamTestStatus.BUFFERING);

            if (null != mDb) {
                long timestamp = System.currentTimeMillis();
                addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, streamteststatus, videoresolution);
            }


            // The level records how far playback got: 1 means initializing, 2 loading and 3
            // playing. A later BUFFERING status uses it to say which phase stalled.
            if (status.equals(ProgressHandler.StreamTestStatus.INITIALIZING)) {
                alarmcall.SetIntializeTimeout(mContext);

                alarmcall.CancelBufferingAlarm(mContext);
                level = 1;
            } else if (status.equals(ProgressHandler.StreamTestStatus.LOADING)) {

                alarmcall.SetLoadingTimeout(mContext);

                alarmcall.CancelBufferingAlarm(mContext);
                level = 2;
            } else if (status.equals(ProgressHandler.StreamTestStatus.BUFFERING)) {

                alarmcall.SetBufferTimeout(mContext);

            } else if (status.equals(ProgressHandler.StreamTestStatus.LOADED)) {

                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
            } else if (status.equals(ProgressHandler.StreamTestStatus.INITIALIZED)) {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
            } else if (status.equals(ProgressHandler.StreamTestStatus.PLAYING)) {

                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
                level = 3;
            } else if (status.equals(ProgressHandler.StreamTestStatus.STOPPED)) {

                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
            }


            // CLOSING is stored as "PLAYING" and CLOSED as "ENDED". Every other status except
            // BUFFERING is stored under its enum name.
            if (status.equals(ProgressHandler.StreamTestStatus.CLOSING)) {
                streamteststatus = "PLAYING";
            } else if (status.equals(ProgressHandler.StreamTestStatus.CLOSED)) {
                streamteststatus = "ENDED";
            } else if (status.equals(ProgressHandler.StreamTestStatus.BUFFERING)) {
                // Level 0 means no phase has been seen yet in this campaign, and it is labelled
                // the same as initializing.
                if (level == 1 || level == 0) {
                    streamteststatus = "INITIALIZING BUFFER";
                } else if (level == 2) {
                    streamteststatus = "LOADING BUFFERING";
                } else {
                    streamteststatus = status.toString();
                }
            } else {
                streamteststatus = status.toString();
            }


        }
    }

    /**
     * Receives callbacks from StreamTest. It keeps the last byte rate and the previous timestamp
     * between calls.
     */
    private class StreamTestRecorder implements StreamTest.StreamTestListener {
        String networkOperator, networkOperatorName, networkType, networkData, ltePci, cdmaRssi,
                cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq;
        String ip, ispRegion, ispCountry, ispCity, rssi, lac, rnc, psc, cid, isp;
        public long dlbyteratestream = 0;
        private long prevTimeStamp = -1;
        private String latitude;
        private String longitude;

        @Override
        public void onStreamThroughput(long timestamp, long bytesTransferred, long startTime, long x, long y) {
            // store mbps data in database

            checkForHandOver(timestamp, "Stream_Test");
            mBinder.onStreamThroughput(timestamp, bytesTransferred, startTime, x, y);
            // The first call sees prevTimeStamp at -1, because it is saved only after the rate is
            // computed. Each later call measures against the previous callback.
            long byte_rate = bytesToByteRateAlongWithBps(bytesTransferred, prevTimeStamp, timestamp, startTime);
            dlbyteratestream = byte_rate;

            // Stream updates are persisted only when a database exists. The binder and the
            // floating window are updated either way.
            if (null != mDb) {
                mDb.addStreamTestUpdate(mIteration, timestamp, bytesTransferred);
                addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, streamteststatus, videoresolution);
            }

            updateFloatingWindow("Stream Test",
                    mIteration + "/" + mConfig.iterations, "Current Stream Test byterate" + getMbps(byte_rate));

            // save timestamp for next mbps measurement
            prevTimeStamp = timestamp;
        }

        @Override
        public void onStreamProgress(long bytesLoad, long videoDuration) {

            mBinder.onStreamProgress(bytesLoad, videoDuration);

            // Once a positive duration is known, the video has started loading, so the
            // initializing and loading timeouts are no longer needed.
            if (videoDuration > 0) {
                // This null check guards only this callback. Other callbacks call alarmcall
                // directly.
                if (alarmcall != null) {

                    alarmcall.CancelInitializingAlarm(mContext);
                    alarmcall.CancelLoadingAlarm(mContext);
                }
            }
        }

        @Override
        public void onStreamLoadedTime(long loadedTime) {
            mBinder.onStreamLoadedTime(loadedTime);

            long timestamp = System.currentTimeMillis();
            addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, "LOADED", videoresolution);


        }

        @Override
        public void onStreamInitialized(long initializedTime) {
            mBinder.onStreamInitialized(initializedTime);


            long timestamp = System.currentTimeMillis();

            // When no network is present at initialization, the network timeout is armed.
            // Otherwise any pending network alarm is cleared.
            boolean networkStatus = isNetworkAvailable();
            if (!networkStatus) {
                alarmcall.SetNetworkTimeout(mContext);
            } else {
                alarmcall.CancelNetworkAlarm(mContext);
            }

            addStreamCampaignEvent(campaignId, timestamp, dlbyteratestream, "INITIALIZED", videoresolution);
        }



        @Override
        public void onStreamStatus(final ProgressHandler.StreamTestStatus status) {
            mBinder.onStreamStatus(status);
            // A callback that is not BUFFERING clears the flag, so it only tracks the latest
            // status.
            isStreamBuffering = status.equals(ProgressHandler.StreamTestStatus.BUFFERING);
            if (mDb != null) {
                // Every status change is logged with the label from the previous callback, since
                // streamteststatus is only updated further down.
                addStreamCampaignEvent(campaignId,System.currentTimeMillis(),dlbyteratestream,streamteststatus,videoresolution
               );
            }
            // Each phase arms its own timeout alarm and cancels the ones it supersedes, so a
            // stalled phase fires its alarm while a phase that moved on does not.
            if (status.equals(ProgressHandler.StreamTestStatus.INITIALIZING))
            {
                alarmcall.SetIntializeTimeout(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                // level records the last phase reached (1 initializing, 2 loading, 3 playing) and
                // feeds the buffering label below.
                level = 1;
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.LOADING))
            {
                alarmcall.SetLoadingTimeout(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                level = 2;
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.BUFFERING))
            {
                // Buffering arms its own alarm but leaves the phase alarms running and does not
                // change level.
                alarmcall.SetBufferTimeout(mContext);
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.LOADED))
            {
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.INITIALIZED))
            {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
            }

            else if (status.equals(ProgressHandler.StreamTestStatus.PLAYING))
            {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
                level = 3;
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.STOPPED))
            {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
            }

            // CLOSING is still recorded as "PLAYING", and only CLOSED is recorded as "ENDED".
            if(status.equals(ProgressHandler.StreamTestStatus.CLOSING))
            {
                streamteststatus = "PLAYING";

            }
            else if(  status.equals(ProgressHandler.StreamTestStatus.CLOSED))
            {
                streamteststatus = "ENDED";
            }
            else if(  status.equals(ProgressHandler.StreamTestStatus.BUFFERING))
            {
                // Label the buffering by the phase it happened in
                  if ((level == 1)||level==0) {
                    streamteststatus = "INITIALIZING BUFFER";

                }
                else if (level == 2) {
                    streamteststatus = "LOADING BUFFERING";
                }
                else {
                    streamteststatus = status.toString();
                }

            }
            else {


                streamteststatus = status.toString();

            }

        }

        @Override
        public void onStreamVideoSize(final long size) {
        }

        @Override
        public void onStreamResolutionChanged(String size) {
            // The resolution is saved before the event is written, so the event carries the new
            // size.
            mBinder.onStreamResolutionChanged(size);
            videoresolution=size;
            addStreamCampaignEvent(campaignId,System.currentTimeMillis(),dlbyteratestream,streamteststatus,videoresolution);
        }

        @Override
        public void onStreamLagged(final long lagTime, final int totalLagCount) {
            mBinder.onStreamLagged(lagTime, totalLagCount);
        }

        @Override
        public void onStreamResult(final String status, final long videoDurationMs, final long avgBps, final long peakBps, final long totalBytes,
                                   final int mLagCount, final long mInit,final long load,final long lagtime,final long total,final long startlaunch, final long endtime) {

            // Without a database no result can be stored or read back, so nothing is forwarded or
            // logged and the handler gets no message 2.
            if ( mDb == null){
                return;
            }
            mBinder.onStreamResult(status,videoDurationMs, avgBps, peakBps, totalBytes, mLagCount,mInit,load,lagtime,total,startlaunch,endtime);
                      // Any status other than "OK" replaces the phase label, so the failure reason
                      // is what the later event records.
                      if(!status.equals("OK")) {

                          Campaign.this.streamteststatus = status;

                      }
            try {
                // A SecurityException here is turned into a toast asking for location permission.
                // Any other failure is only logged, and the result is still processed.
                mNetworkMonitor.addListener(mNetworkStateListener);
            }
            catch (SecurityException e) {
                Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d("NetworkMonitor", "Unexpected error: " + e.getMessage());
            }


            SharedPreferences deviceDetails = PreferenceManager.getDefaultSharedPreferences(mContext);


            final String ispCountrys = deviceDetails.getString("ISP_COUNTRY", "unknown");
            final String  ispdetails = deviceDetails.getString("ISP", "unknown");
            String ispCityDetail = deviceDetails.getString("ISP_CITY","unknown");
            String ipStatus = deviceDetails.getString("ISP_IP","unknown");
            final String ispregion = deviceDetails.getString("ISP_REGION","unknown");

            if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                networkOperator = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
            }
            if (mNetworkMonitor.getOpName() != null) {
                networkOperatorName = mNetworkMonitor.getOpName();
            }
            if (mNetworkMonitor.getAdvanceNetworkType() != null) {
                networkType = mNetworkMonitor.getAdvanceNetworkType();
            }
            if (mNetworkMonitor.getAdvanceDataType() != null) {
                networkData = mNetworkMonitor.getAdvanceDataType();
            }

            // Blank or single-space preference values leave the previous field value in place. The
            // "unknown" default is treated as a real value.
            if (!ispdetails.equals("") && ! ispdetails.equals(" ")) {
                // ip takes the "ISP" preference and isp takes "ISP_IP", so each field holds the
                // other key's value.
                ip = ispdetails;
            }
            if (!ipStatus.equals(" ") && !ipStatus.equals("")) {
                isp = ipStatus;
            }
            if(!ispregion.equals(" ")&&!ispregion.equals("")){
                ispRegion =ispregion;
            }

            if(!ispCountrys.equals(" ")&&!ispCountrys.equals("")){
                ispCountry =ispCountrys;
            }
            if(!ispCityDetail.equals(" ")&&!ispCityDetail.equals("")){
                ispCity =ispCityDetail;
            }
            if(mNetworkMonitor.getRnCid()!=null){
                rnc=mNetworkMonitor.getRnCid();
            }
            if(mNetworkMonitor.getCid()!=null){
                cid=mNetworkMonitor.getCid();
            }
            // This writes the outer static psc because the inner field of the same name is hidden
            // here. The value is shared by all instances and survives across iterations.
            if(mNetworkMonitor.getPsc()!=null){
               psc=mNetworkMonitor.getPsc();
            }

            if(mNetworkMonitor.getLac()!=null){
                lac=mNetworkMonitor.getLac();

            }
            if(mNetworkMonitor.getRssi()!=null){
                rssi=mNetworkMonitor.getRssi();

            }

            if(mNetworkMonitor.getCDMARssi()!=null){
                cdmaRssi=mNetworkMonitor.getCDMARssi();


            }

            if(mNetworkMonitor.getCDMAEcno()!=null){
                cdmaEcNo=mNetworkMonitor.getCDMAEcno();

            }
            if(mNetworkMonitor.getCDMASnr()!=null){
                cdmaSnr=mNetworkMonitor.getCDMASnr();


            }
            if(mNetworkMonitor.getCDMACid()!=null){
                cdmaCellId=mNetworkMonitor.getCDMACid();


            }


            if(mNetworkMonitor.getlteRsrp()!=null){
                lteRsrp=mNetworkMonitor.getlteRsrp();

            }
            if(mNetworkMonitor.getlteRsrq()!=null){
                lteRsrq=mNetworkMonitor.getlteRsrq();

            }
            if(mNetworkMonitor.getltePCI()!=null){
                ltePci=mNetworkMonitor.getltePCI();

            }

            // A missing or empty coordinate becomes "0" so the extra string never holds null for
            // position.
            latitude  = mNetworkMonitor.getLat();
            if(latitude!=null&&!latitude.equalsIgnoreCase(""))
                latitude = mNetworkMonitor.getLat();
            else latitude="0";

            longitude = mNetworkMonitor.getLong();
            if(longitude!=null&&!longitude.equalsIgnoreCase(""))
                longitude = mNetworkMonitor.getLong();
            else longitude="0";
            Log.e("longitude in ping test:", longitude);

            // The progress label reads iteration over total, for example "3/10" for the third of
            // ten iterations.
            updateFloatingWindow("Stream Test",mIteration+"/"+mConfig.iterations,status);

            final long now = System.currentTimeMillis();
            // The same result goes to both the result table and the failed-result table, with a
            // single timestamp shared by them and by the event below.
            mDb.addStreamTestResult(mIteration, mTestStartTime, videoDurationMs, avgBps,peakBps, totalBytes, mLagCount, now,status,mInit,load,lagtime,total,startlaunch,endtime);
            mDb.addStreamTestResultFailed(mIteration, mTestStartTime, videoDurationMs, avgBps,peakBps, totalBytes, mLagCount, now,status,mInit,load,lagtime,total,startlaunch,endtime);
            addStreamCampaignEvent(campaignId,now,dlbyteratestream,streamteststatus,videoresolution);
            mDb.setVideoDuration(videoDurationMs);

            final EnvelopeDto env = new EnvelopeDto();
            String opName = mNetworkMonitor.getOpName();
            // Missing operator parts become "UNKNOWN", so the tag reads like "UNKNOWN" + "UNKNOWN"
            // + "_UNKNOWN" instead of containing null.
            if (opName == null || opName.equals("")) opName= "UNKNOWN";
            String oc = mNetworkMonitor.getMcc();
            if (oc==null) oc="UNKNOWN";
            String oc1 = mNetworkMonitor.getMnc();
            if (oc1==null) oc1="UNKNOWN";

            // This local hides the networkType field, so the field set above is not used in the
            // extra string.
            String networkType = oc+oc1+"_"+opName;
            String rutrace = mNetworkMonitor.getRnCid();
            String cid = mNetworkMonitor.getCid();
            String smodel = getDeviceName();
            String tac = mNetworkMonitor.getLac();
            String endRedirection = mNetworkMonitor.getPsc();
            String pci = mNetworkMonitor.getltePci();
            String techno = mNetworkMonitor.getAdvanceNetworkType();
            String signalStrength = mNetworkMonitor.getAdvanceDataType();

            // The fields are joined with "/" in a fixed order, and null values appear as the text
            // "null". The field order is what identifies each value, so reordering or inserting
            // fields shifts every later one.
            String extra = cid+"/"+rutrace+"/"+smodel+"/"+networkType+"/"+techno+"/"+tac+"/"+endRedirection+"/"+pci+"/"+signalStrength+"/"+mConfig.campaignName+"/"+download+"/"+upload+"/"+httpdownload+"/"+httpupload+"/"+mobilenumber+"/"+latitude+"/"+longitude;

            try {
                // The result is read back from the database instead of using the callback
                // arguments, so the envelope reflects the stored derived values such as the rating
                // and the resolution counts.
                final Database.StreamTestResult r = (Database.StreamTestResult) mDb.getResults(CampaignConfig.TestType.STREAM_TEST);
                final List<Database.StreamTestResult.StreamResult.StreamTestIteration> si = r.streamResult.iterations;

                if (r != null) {
                    env.StreamTest = new StreamTestDto();
                    // Iterations are 1-based while the list is 0-based. If the list has fewer than
                    // mIteration entries an exception is thrown, and the catch below still sends
                    // message 2.
                    final Database.StreamTestResult.StreamResult.StreamTestIteration i = si.get(mIteration - 1);

                    env.StreamTest.CampaignId = campaignId;
                    env.StreamTest.Iteration = i.iteration;
                    env.StreamTest.StartTime = i.starttime;
                    env.StreamTest.EndTime = i.endtime;
                    env.StreamTest.Status = i.status;

                    env.StreamTest.AvgBps =i.avgBps;
                    env.StreamTest.PeakBps = i.peakBps;
                    env.StreamTest.TotalBytes = i.totalBytes;
                    env.StreamTest.TotalTime = i.totalTime;
                    env.StreamTest.InitializedTime = i.launchtime;
                    env.StreamTest.LoadedTime = i.loadtime;
                    env.StreamTest.LagsTime = i.lagtime;
                    env.StreamTest.LagCounts = i.stallevent;
                    env.StreamTest.PerformanceRating = i.perfomanceRatingString;
                    env.StreamTest.SmallResolutionCount = i.res240;
                    env.StreamTest.MediumResolutionCount = i.res360;
                    env.StreamTest.LargeResolutionCount = i.res480;
                    env.StreamTest.Hd720ResolutionCount = i.res720;
                    env.StreamTest.Hd1080ResolutionCount = i.res1080;
                    env.StreamTest.HighResolutionCount =i.resHigh;
                    env.StreamTest.ExtraData = extra;

                }

                // The serialized string is not kept, so this line has no lasting effect on env.
                gson.toJson(env);

                // With no stored address the URL starts with "null".
                final String cs= ApplicationSettings.getPref("url_address",null);
                mUploadUrl = cs+"/service/testresults";

                // Message 2 is sent on every path that reaches this point, including the exception
                // path, so the campaign loop moves to its next step whatever the upload setting or
                // outcome.
                if (mUploadPref) {

                    mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                    if(ConnectionDetector.getInstance(mContext).isOnline()&&(ServerStatus.getInstance(mContext).isRunning())) {
                        if (canSendData) {

                        }
                    }
                }
                else mHandler.sendEmptyMessage(MSG_NEXT_TEST);

            } catch (final Exception e) {
                // Any failure building the envelope is logged under this tag, and the iteration is
                // still advanced.
                uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onStreamResults(): JSON Exception;", e);
                mHandler.sendEmptyMessage(MSG_NEXT_TEST);
            }
        }
    }

    /**
     * Each run picks a location sampling rate and an Indoor or Outdoor label from the accuracy of
     * the current fix.
     */
    private class TimerTaskToGetLocation extends TimerTask {
        @Override
        public void run() {

            // A handler is created on the main looper only if none exists yet. An existing
            // mHandler is reused, whatever looper it has.
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            if (mContext == null) {
                return;
            }

            // The fused location request is started from the handler's thread, and its listeners
            // are registered there.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (mContext == null) {
                        return;
                    }

                    FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
                    fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {

                                    // A null fix leaves the stored TestType and the sampling rate
                                    // as they were.
                                    if (location == null) {
                                        return;
                                    }
                                    accuracy = location.getAccuracy();
                                    SharedPreferences prefs = mContext.getSharedPreferences("TestPrefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();


                                    // getAccuracy is in metres. A fix accurate to 8 m or worse is
                                    // treated as indoor and calls fn_getlocation(5000, 20). A
                                    // better fix is treated as outdoor and calls
                                    // fn_getlocation(1000, 10).
                                    if (accuracy >= 8) {
                                        fn_getlocation(5000, 20);
                                        editor.putString("TestType", "Indoor");
                                    } else {
                                        fn_getlocation(1000, 10);
                                        editor.putString("TestType", "Outdoor");
                                    }

                                    // apply writes to disk in the background, so a read straight
                                    // after still sees the new value in memory.
                                    editor.apply();
                                }

                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {

                                }

                            });

                }
            });


        }
    }

    /**
     * Receive the results for throughput tests
     */
    private class SpeedTestRecorder implements SpeedTest.SpeedTestListener {
        /**
         * -1 means no sample has been seen yet in this direction. Download and upload keep
         * separate previous timestamps so each rate is measured only against its own last sample.
         */
        private long prevTimeStamp = -1;
        private long prevTimeStampUL = -1;

        @Override
        public void onFtpThroughput(long ts, long bytesRead, long txTime, long bps, long peakBps, boolean isDownload) {
            mBinder.onFtpThroughput(ts, bytesRead, txTime, bps, peakBps, isDownload);

            String testName = isDownload ? "Ftp_Download_Test" : "Ftp_Upload_Test";
            checkForHandOver(ts, testName);

            if (mDb != null) {
                if (isDownload) {
                    // The byte rate is derived from this sample and the previous download
                    // timestamp. prevTimeStamp must be updated only after this call, or the
                    // interval would collapse to zero.
                    long bytesPerSec = bytesToByteRateAlongWithBps(bytesRead, prevTimeStamp, ts, txTime);
                    mDb.addDownloadUpdate(mIteration, ts, bytesRead);
                    addCampaignEvent(campaignId, ts, "DL_BYTERATE", String.valueOf(bytesPerSec));
                    updateFloatingWindow("DL Test", mIteration + "/" + mConfig.iterations, "Current DL rate " + getMbps(bytesPerSec));
                    prevTimeStamp = ts;
                }else{
                    long bytesPerSec = bytesToByteRateAlongWithBps(bytesRead, prevTimeStampUL, ts, txTime);
                    mDb.addUploadUpdate(mIteration, ts, bytesRead);
                    addCampaignEvent(campaignId, ts, "UL_BYTERATE", String.valueOf(bytesPerSec));
                    updateFloatingWindow("UL Test", mIteration + "/" + mConfig.iterations, "Current UL rate" + getMbps(bytesPerSec));
                    prevTimeStampUL = ts;
                }
            }
        }

        @Override
        public void onFtpProgress(int bytesChecked, long fileSize, long txTime, boolean isDownload) {
            mBinder.onFtpProgress(bytesChecked, fileSize, txTime, isDownload);
        }

        @Override
        public void onFtpStatus(int status, ProgressHandler.SpeedTestStatus state, boolean isDownload) {
            mBinder.onFtpStatus(status, state, isDownload);
        }

        @Override
        public void onFtpDownloadSize(long downloadSize) {
            mDb.setFtpDownloadSize(downloadSize);
        }

        @Override
        public void onFtpResult(String resultCode, String description, boolean isDownload) {
            if (mDb != null) {
                // Only "ok" and "abort requested" skip the zero-sample fill below. Any other
                // result code, compared in lower case, is treated as a failed test.
                switch (resultCode.toLowerCase()) {
                    case "abort requested":
                    case "ok":

                        break;
                    default:
                        // In case of failed testcases
                        long ts = System.currentTimeMillis();

                        if (isDownload) {
                            // A failed iteration that produced no samples gets two zero-byte
                            // samples one second apart, for example at ts-1000 and ts. This gives
                            // the iteration a time span with zero throughput instead of no data.
                            // It is skipped if any sample already exists.
                            if (mDb.getDownloadCount(mIteration) == 0) {
                                mDb.addDownloadUpdate(mIteration, (ts - 1000), 0);
                                addCampaignEvent(campaignId, (ts - 1000), "DL_BYTERATE", String.valueOf(0));

                                mDb.addDownloadUpdate(mIteration, ts, 0);
                                addCampaignEvent(campaignId, ts, "DL_BYTERATE", String.valueOf(0));
                            }
                        } else {
                            if (mDb.getUploadCount(mIteration) == 0) {
                                mDb.addUploadUpdate(mIteration, (ts - 1000), 0);
                                addCampaignEvent(campaignId, (ts - 1000), "UL_BYTERATE", String.valueOf(0));

                                mDb.addUploadUpdate(mIteration, ts, 0);
                                addCampaignEvent(campaignId, ts, "UL_BYTERATE", String.valueOf(0));
                            }
                        }
                }

                mBinder.onFtpResult(resultCode, description, isDownload);
                long ts = System.currentTimeMillis();

                if (isDownload){
                    // Each result is written both to the result table and to the failed table. The
                    // failed row is removed only after the server answers 200, so rows that were
                    // never sent stay in the failed table.
                    mDb.addDownloadResult(mIteration, mTestStartTime, ts, resultCode, description);
                    mDb.addDownloadResultFailed(mIteration, mTestStartTime, ts, resultCode, description);

                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = p.edit();
                    // The download end time is stored so that the following upload result can use
                    // it as its start time.
                    editor.putLong("dlEndTime", System.currentTimeMillis());
                    editor.apply();

                    updateFloatingWindow("DL Test", mIteration + "/" + mConfig.iterations, resultCode);
                }
                else {
                    updateFloatingWindow("UL Test", mIteration + "/" + mConfig.iterations, resultCode);

                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // If no download end time was ever stored, the upload start falls back to the
                    // campaign's test start time.
                    long dlEndTime = p.getLong("dlEndTime", mTestStartTime);

                    mDb.addUploadResult(mIteration, dlEndTime, ts, resultCode, description);
                    mDb.addUploadResultFailed(mIteration, dlEndTime, ts, resultCode, description);
                }

                // Message 2 is sent after every upload result. A download result sends it only
                // when ftpFileSize is 0 or the campaign was aborted.
                if (!isDownload || ((mConfig.ftpFileSize == 0) || (mIsAborted))) {
                    mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                }

                EnvelopeDto model = new EnvelopeDto();

                String operatorName = mNetworkMonitor.getOpName();
                // An empty operator name becomes "UNKNOWN". For example, mcc "234", mnc "10" and
                // an empty name give "23410_UNKNOWN".
                operatorName = operatorName.equals("") ? "UNKNOWN" : operatorName;

                // Safely get the values for concatenation
                String mcc = mNetworkMonitor.getMcc();
                String mccValue = (mcc != null) ? mcc : "UNKNOWN"; // Defaults to non-null string

                String mnc = mNetworkMonitor.getMnc();
                String mncValue = (mnc != null) ? mnc : "UNKNOWN"; // Defaults to non-null string

                String mccmnc = mccValue + mncValue + "_" + operatorName;
                String rncid = mNetworkMonitor.getRnCid();
                String cid = mNetworkMonitor.getCid();

                String DeviceName = getDeviceName();
                String advanceNetworkType = mNetworkMonitor.getAdvanceNetworkType();
                String lac = mNetworkMonitor.getLac();
                String psc = mNetworkMonitor.getPsc();
                String ltePci1 = mNetworkMonitor.getltePci();
                String advanceDataType = mNetworkMonitor.getAdvanceDataType();

                String lat = mNetworkMonitor.getLat();
                // A missing or empty latitude or longitude is sent as "0".
                if (lat == null || lat.equalsIgnoreCase(""))
                    lat = "0";
                else
                    lat = mNetworkMonitor.getLat();

                // Longitude
                String longitude = mNetworkMonitor.getLong();
                if (longitude == null || longitude.equalsIgnoreCase(""))
                    longitude = "0";
                else
                    longitude = mNetworkMonitor.getLong();

                // Details sent as extra data with the result
                String eventDetails = cid + "/" + rncid + "/" + DeviceName + "/" + mccmnc + "/" +
                        advanceNetworkType + "/" + lac + "/" + psc + "/" + ltePci1 + "/" + advanceDataType + "/" + mConfig.campaignName + "/"
                        + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/"  + lat + "/" + longitude;

                Database.SpeedTestResult result = null;

                try {
                    // Any exception from here on, including a cast failure, a missing iteration or
                    // a malformed connection time, is caught below. When that happens, the result
                    // is logged and not uploaded.
                    result = (Database.SpeedTestResult) mDb.getResults(CampaignConfig.TestType.SPEED_TEST);

                    List<Database.SpeedTestResult.FtpResult.SpeedTestIteration> dlSpeedTestResults = result.dlResult.iterations;
                    List<Database.SpeedTestResult.FtpResult.SpeedTestIteration> ulSpeedTestResults = result.ulResult.iterations;
                    Database.SpeedTestResult.FtpResult.SpeedTestIteration iterationResult;

                    if (isDownload){
                        // Download Test
                        model.DownloadTest = new DownloadTestDto();

                        // -1 because dlSpeedTestResults must have an index starting 0 not 1
                        iterationResult = dlSpeedTestResults.get(mIteration-1);
                        model.DownloadTest.CampaignId = campaignId;
                        model.DownloadTest.Iteration = iterationResult.iteration;
                        model.DownloadTest.StartTime = iterationResult.starttime;
                        model.DownloadTest.EndTime = iterationResult.endtime;
                        model.DownloadTest.Status = iterationResult.status;
                        model.DownloadTest.AvgBps = iterationResult.avgBps;
                        model.DownloadTest.PeakBps = iterationResult.peakBps;
                        model.DownloadTest.TotalBytes = iterationResult.totalBytes;
                        model.DownloadTest.TotalTime = iterationResult.totalTime;
                        String ftpConnSetupTime = iterationResult.ftpConnectionTime;
                        // ftpConnectionTime is expected to be "DET/FSA". Without a "/", index 1
                        // throws and the result is not sent.
                        String DET = ftpConnSetupTime.split("/")[0];
                        String FSA = ftpConnSetupTime.split("/")[1];
                        model.DownloadTest.DET = DET;
                        model.DownloadTest.FSA = FSA;
                        model.DownloadTest.ExtraData = eventDetails;
                    }
                    else{
                        // Upload Test
                        model.UploadTest = new UploadTestDto();

                        // -1 because ulSpeedTestResults must have an index starting 0 not 1
                        iterationResult = ulSpeedTestResults.get(mIteration-1);
                        model.UploadTest.CampaignId = campaignId;
                        model.UploadTest.Iteration = iterationResult.iteration;
                        model.UploadTest.StartTime = iterationResult.starttime;
                        model.UploadTest.EndTime = iterationResult.endtime;
                        model.UploadTest.Status = iterationResult.status;
                        model.UploadTest.AvgBps = iterationResult.avgBps;
                        model.UploadTest.PeakBps = iterationResult.peakBps;
                        model.UploadTest.TotalBytes = iterationResult.totalBytes;
                        model.UploadTest.TotalTime = iterationResult.totalTime;
                        String ftpConnSetupTime = iterationResult.ftpConnectionTime;
                        // ftpConnectionTime is expected to be "DET/FSA". Without a "/", index 1
                        // throws and the result is not sent.
                        String DET = ftpConnSetupTime.split("/")[0];
                        String FSA = ftpConnSetupTime.split("/")[1];
                        model.UploadTest.DET = DET;
                        model.UploadTest.FSA = FSA;
                        model.UploadTest.ExtraData = eventDetails;
                    }

                    String jsonTest = gson.toJson(model);

                    String appUrlPref = ApplicationSettings.getPref("url_address", null);
                    // The upload URL is rebuilt from the stored server address on every result, so
                    // a change to the address applies to the next result.
                    mUploadUrl = appUrlPref + "/service/testresults";

                    // The result is sent only when uploading is enabled, the device is online, the
                    // server reports that it is running, and canSendData is set. Otherwise the row
                    // stays in the failed table.
                    if (mUploadPref && ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
                        if (canSendData) {
                            HTTPUtils.postUploadToServerAsync10secs(mContext, mUploadUrl, jsonTest, response -> {
                                // This callback runs after the asynchronous post completes. Only a
                                // 200 response clears the failed-table row for this iteration. A
                                // deletion error is logged and does not affect the campaign.
                                if (200 == response) {
                                    if (isDownload) {
                                        try {
                                            mDb.deleteFailedTableRow(mContext, "download_result_failed", mIteration);
                                        } catch (Exception e) {
                                            uk.co.talridor.rantcell.freeapppro.common.Log.e("Error", e);
                                        }
                                    } else {
                                        try {
                                            mDb.deleteFailedTableRow(mContext, "upload_result_failed", mIteration);
                                        } catch (Exception e) {
                                            uk.co.talridor.rantcell.freeapppro.common.Log.e("Error", e);
                                        }
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onFtpResults(): JSON Exception;", e);
                }
            }
        }
    }

	private static class SSLSocketFactoryEx extends SSLSocketFactory {

		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			// The superclass needs the truststore argument to construct, but the sockets actually
			// handed out come from sslContext, not from it.
			super(truststore);

			// Validate server certificates against the system trust store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory load the platform's default trust anchors,
			// so server certificates are checked against the system CA set.
			tmf.init((KeyStore) null);
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		/**
		 * Layered sockets wrap an existing plain socket; autoClose decides whether closing the TLS
		 * socket also closes that underlying one.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
								   boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket,
					host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Collects one SMS test outcome, stores it in the database and builds the upload envelope.
	 * Each radio field keeps its previous value when the monitor returns null, so a missing
	 * reading repeats the last known one rather than blanking it.
	 */
	private class SmsTestRecorder implements SmsTest.SmsTestListener {
		String cdmaCellId, cdmaEcNo, cdmaRssi, cdmaSnr, cid;
		String ip, isp, ispCity, ispCountry, ispRegion, lac;
		String lteCqi, lteEarfcn, ltePci, lteRsrp, lteRsrq, lteSnr;
		String networkData, networkOperator, networkOperatorName, networkType;
		String nrArfcn, nrCi, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrPci, nrSsRsrp, nrSsRsrq, nrSsSinr;
		String psc, rnc, rssi;
		long smsDeleiveredTime;
		long smsResponseTime;
		String smsSentStatus;
		long smsSentTime;


		@Override
		public void onSmsSent(long time) {
			mBinder.onSmsSent(time);
			smsSentTime = time;
		}

		@Override
		public void onSmsSentStatus(String SentStatus) {
			smsSentStatus = SentStatus;
			mBinder.onSmsSentStatus(SentStatus);
		}

		@Override
		public void onSmsTestResult(long response_time, String sentstatus, long deliveredtime, ProgressHandler.SmsResult smsTestResult) {
			// The binder is passed mTestStartTime in place of response_time, so listeners see the
			// start timestamp, not the measured response.
			mBinder.onSmsTestResult(mTestStartTime, sentstatus, deliveredtime, smsTestResult);

			try {
				// Location access may throw SecurityException here; that only shows a toast and
				// the result is still recorded below.
				mNetworkMonitor.addListener(mNetworkStateListener);

			} catch (SecurityException e) {
				Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Log.d("NetworkMonitor", "Unexpected error: " + e.getMessage());
			}
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			String countryName = preferences.getString("ISP_COUNTRY", "unknown");
			String isp_name = preferences.getString("ISP", "unknown");
			String cityName = preferences.getString("ISP_CITY", "unknown");
			String progressisp = preferences.getString("ISP_IP", "unknown");
			String progressIspregion = preferences.getString("ISP_REGION", "unknown");
			if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
				networkOperator = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
			}
			if (mNetworkMonitor.getOpName() != null) {
				networkOperatorName = mNetworkMonitor.getOpName();
			}
			if (mNetworkMonitor.getAdvanceNetworkType() != null) {
				networkType = mNetworkMonitor.getAdvanceNetworkType();
			}
			if (mNetworkMonitor.getAdvanceDataType() != null) {
				networkData = mNetworkMonitor.getAdvanceDataType();
			}
			// The "ISP" preference goes into ip and "ISP_IP" into isp; the ISP defaults are the
			// literal "unknown" when unset, which passes these checks.
			if (!isp_name.equals("") && !isp_name.equals(" ")) {
				ip = isp_name;
			}
			if (!progressisp.equals(" ") && !progressisp.equals("")) {
				isp = progressisp;
			}
			if (!progressIspregion.equals(" ") && !progressIspregion.equals("")) {
				ispRegion = progressIspregion;
			}
			if (!countryName.equals(" ") && !countryName.equals("")) {
				ispCountry = countryName;
			}
			if (!cityName.equals(" ") && !cityName.equals("")) {
				ispCity = cityName;
			}
			if (mNetworkMonitor.getRnCid() != null) {
				rnc = mNetworkMonitor.getRnCid();
			}
			if (mNetworkMonitor.getCid() != null) {
				cid = mNetworkMonitor.getCid();
			}
			if (mNetworkMonitor.getPsc() != null) {
				psc = mNetworkMonitor.getPsc();
			}
			if (mNetworkMonitor.getLac() != null) {
				lac = mNetworkMonitor.getLac();
			}
			if (mNetworkMonitor.getRssi() != null) {
				rssi = mNetworkMonitor.getRssi();
			}
			if (mNetworkMonitor.getCDMARssi() != null) {
				cdmaRssi = mNetworkMonitor.getCDMARssi();
			}
			if (mNetworkMonitor.getCDMAEcno() != null) {
				cdmaEcNo = mNetworkMonitor.getCDMAEcno();
			}
			if (mNetworkMonitor.getCDMASnr() != null) {
				cdmaSnr = mNetworkMonitor.getCDMASnr();
			}
			if (mNetworkMonitor.getCDMACid() != null) {
				cdmaCellId = mNetworkMonitor.getCDMACid();
			}
			if (mNetworkMonitor.getlteRsrp() != null) {
				lteRsrp = mNetworkMonitor.getlteRsrp();
			}
			if (mNetworkMonitor.getlteRsrq() != null) {
				lteRsrq = mNetworkMonitor.getlteRsrq();
			}
			if (mNetworkMonitor.getltePCI() != null) {
				ltePci = mNetworkMonitor.getltePCI();
			}
			if (mNetworkMonitor.getMlteSnr() != null) {
				lteSnr = mNetworkMonitor.getMlteSnr();
			}
			if (mNetworkMonitor.getMlteCqi() != null) {
				lteCqi = mNetworkMonitor.getMlteCqi();
			}
			if (mNetworkMonitor.getlteEarfcn() != null) {
				lteEarfcn = mNetworkMonitor.getlteEarfcn();
			}
			if (mNetworkMonitor.getNrCsiRSRP() != null) {
				nrCsiRsrp = mNetworkMonitor.getNrCsiRSRP();
			}
			if (mNetworkMonitor.getNrCsiRSRQ() != null) {
				nrCsiRsrq = mNetworkMonitor.getNrCsiRSRQ();
			}
			if (mNetworkMonitor.getNrCsiSINR() != null) {
				nrCsiSinr = mNetworkMonitor.getNrCsiSINR();
			}
			if (mNetworkMonitor.getNrSsRSRP() != null) {
				nrSsRsrp = mNetworkMonitor.getNrSsRSRP();
			}
			if (mNetworkMonitor.getNrSsRSRQ() != null) {
				nrSsRsrq = mNetworkMonitor.getNrSsRSRQ();
			}
			if (mNetworkMonitor.getNrSsSINR() != null) {
				nrSsSinr = mNetworkMonitor.getNrSsSINR();
			}
			if (mNetworkMonitor.getNrPCI() != null) {
				nrPci = mNetworkMonitor.getNrPCI();
			}
			if (mNetworkMonitor.getNrArfcn() != null) {
				nrArfcn = mNetworkMonitor.getNrArfcn();
			}
			if (mNetworkMonitor.getNrCi() != null) {
				nrCi = mNetworkMonitor.getNrCi();
			}

			// An absent or empty coordinate is stored and sent as "0", so a 0 latitude or
			// longitude can mean no fix as well as a real position.
			String latitude = mNetworkMonitor.getLat();
			if (latitude == null || latitude.equalsIgnoreCase("")) {
				latitude = "0";
			} else {
				latitude = mNetworkMonitor.getLat();
			}
			String longitudes = mNetworkMonitor.getLong();
			if (longitudes == null || longitudes.equalsIgnoreCase("")) {
				longitudes = "0";
			} else {
				longitudes = mNetworkMonitor.getLong();
			}
			Log.e("longitude in ping test:", longitudes);

			long time = System.currentTimeMillis();
			// Both the normal and the failed result tables receive the same row for every outcome,
			// success included.
			if (mDb != null) {
				mDb.addSmsTestResult(mIteration, mTestStartTime, time, smsTestResult, mTestStartTime, sentstatus, deliveredtime, latitude, longitudes, networkOperator, networkOperatorName, networkData, networkType, ip, isp, ispRegion, ispCountry, ispCity, rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr, lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi);
				mDb.addSmsTestFailedResult(mIteration, mTestStartTime, time, smsTestResult, mTestStartTime, sentstatus, deliveredtime, latitude, longitudes, networkOperator, networkOperatorName, networkData, networkType, ip, isp, ispRegion, ispCountry, ispCity, rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr, lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi);

			}

			EnvelopeDto envelopeDto = new EnvelopeDto();

			envelopeDto.SmsTest = new SmsTestDto();

			// Example: MCC "234", MNC "15", no operator name gives "23415_UNKNOWN".
			String operatorName = networkOperatorName;
			if (operatorName == null || operatorName.equals("")) {
				operatorName = "UNKNOWN";
			}
			String mcc, mnc;
			String ne_mcc = mNetworkMonitor.getMcc();
			if (ne_mcc == null) {
				mcc = "UNKNOWN";
			} else {
				mcc = ne_mcc;
			}

			String ne_mnc = mNetworkMonitor.getMnc();
			if (ne_mnc == null) {
				mnc = "UNKNOWN";
			} else {
				mnc = ne_mnc;
			}

			String Networkname = mcc + mnc + "_" + operatorName;

			// Slash-separated cell, device, network and campaign details sent as ExtraData
			String networkinfo = cid + "/" + rnc + "/" + getDeviceName() + "/" + Networkname + "/" + networkType + "/" + lac + "/" + psc + "/" + ltePci + "/" + networkData + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + latitude + "/" + longitudes;
			// Message 2 is posted to the campaign handler before the upload is attempted, whatever
			// the result.
			mHandler.sendEmptyMessage(MSG_NEXT_TEST);

			try {
				String sentstatus2;
				// A non-OK result is reported as "No network" only when the sent status says so;
				// every other failure becomes "TimeOut". A null sentstatus here throws and skips
				// the rest of the upload block.
				if (smsTestResult.equals(ProgressHandler.SmsResult.OK)) {
					sentstatus2 = "Success";
				} else if (sentstatus.equals("No network")) {
					sentstatus2 = "No network";
				} else {
					sentstatus2 = "TimeOut";
				}

				envelopeDto.SmsTest.CampaignId = campaignId;
				envelopeDto.SmsTest.Iteration = mIteration;
				envelopeDto.SmsTest.StartTime = mTestStartTime;
				envelopeDto.SmsTest.EndTime = time;
				envelopeDto.SmsTest.Status = smsTestResult;
				// Duration is measured from the test start to the moment this callback runs, e.g.
				// start 1000 ms, callback 4200 ms gives 3200.
				envelopeDto.SmsTest.Duration = time - mTestStartTime;
				// SentTime uses the test start, not smsSentTime recorded in onSmsSent.
				envelopeDto.SmsTest.SentTime = mTestStartTime;
				envelopeDto.SmsTest.SentStatus = sentstatus;
				envelopeDto.SmsTest.ReceivedTime = deliveredtime;
				envelopeDto.SmsTest.ReceivedStatus = sentstatus2;
				envelopeDto.SmsTest.ExtraData = networkinfo;

				gson.toJson(envelopeDto);

				String url_path = ApplicationSettings.getPref("url_address", null);
				// With no saved "url_address" the prefix is the text "null".
				mUploadUrl = url_path + "/service/testresults";
				ConnectionDetector cd = ConnectionDetector.getInstance(mContext);
				// Uploading requires all three: device online, server reachable and the upload
				// preference on.
				if (cd.isOnline() && ServerStatus.getInstance(mContext).isRunning() && mUploadPref) {
					boolean sendData = canSendData;
				}
			} catch (Exception e) {
				// Any failure while building or sending the envelope is logged and dropped; the
				// database rows above are already written.
				uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onPingTestResult(): PingTest Results", e);
			}
		}
	}

	private static final int MSG_PING_TEST_FINISHED = 2;

	private class PingTestRecorder implements PingTest.PingTestListener {
		String networkOperator, networkOperatorName, networkType, networkData;
		String ip, isp, ispRegion, ispCountry, ispCity;
		String rnc, cid, psc, lac, rssi;
		String cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId;

		String lteRsrp, lteRsrq, ltePci, lteSnr, lteCqi, lteEarfcn;

		String nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi;

		private int[] mStats;
		/**
		 * mRttStats holds min, avg, max, mdev, jitter in that order; the envelope and both
		 * database rows read it by these positions.
		 */
		private int[] mRttStats;
		private String latitude;
		private String longitude;

		@Override
		public void onPingResolvedIp(String ipAddress) {
			// The binder is told first, so the resolved address reaches it even if the database
			// update fails.
			mBinder.onPingResolvedIp(ipAddress);

			try {
				if (mDb != null) {
					mDb.setPingResolvedIp(ipAddress);
				}
			}
			catch (IOException e) {
				uk.co.talridor.rantcell.freeapppro.common.Log.i("Ping resolved Ip update is failing" + e);
			}

			// Listening for network state starts only once the host has resolved; a missing
			// location permission shows a notice instead of stopping the test.
			try {
				mNetworkMonitor.addListener(mNetworkStateListener);
			}
			catch (SecurityException e) {
				Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
			}
			catch (Exception e) {
				android.util.Log.d("NetworkMonitor",
						"Unexpected error: " + e.getMessage());
			}
		}

		@Override
		public void onPingResponse(int ttl, int rtt) {
			mBinder.onPingResponse(ttl, rtt);
			updateFloatingWindow("PingTest", mIteration + "/" + mConfig.iterations, "TTL :" + ttl + " RTT :" + rtt);
		}

		@Override
		public void onPingErrorResponse(String error) {
			mBinder.onPingErrorResponse(error);
		}

		@Override
		public void onPingStatistics(int sent, int received, int errors, int duplicates) {
			// mStats holds sent, received, errors, duplicates in that order; duplicates is kept
			// here but never passed to the database or the envelope.
			mStats = new int[] { sent, received, errors, duplicates };
			mBinder.onPingStatistics(sent, received, errors, duplicates);
		}

		@Override
		public void onPingRttStatistics(int min, int avg, int max, int mdev, int jitter) {
			mRttStats = new int[] { min, avg, max, mdev, jitter };
			mBinder.onPingRttStatistics(min, avg, max, mdev, jitter);
		}

		@Override
		public void onPingResult(String status) {
			mBinder.onPingResult(status);
			// Statistics callbacks may not arrive before the result, so zero counts are filled in
			// to keep the indexed reads below from failing on null.
			if (mStats == null) {
				mStats = new int[] {0, 0, 0, 0};
			}
			// A value of -1 in every round-trip slot marks a run with no timing data, as distinct
			// from a real zero round-trip time.
			if (mRttStats == null) {
				mRttStats = new int[] {-1, -1, -1, -1, -1};
			}
			updateFloatingWindow("PingTest", mIteration + "/" + mConfig.iterations, status);
			SharedPreferences locationprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			String ispcoun = locationprefs.getString("ISP_COUNTRY", "unknown");
			String ispip = locationprefs.getString("ISP", "unknown");
			String ispcity = locationprefs.getString("ISP_CITY", "unknown");
			String ispcidr = locationprefs.getString("ISP_IP", "unknown");
			String ispregn = locationprefs.getString("ISP_REGION", "unknown");

			// Each field keeps its last non-null value between results, so a reading the monitor
			// cannot give this time falls back to the one from an earlier iteration.
			if(mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
				networkOperator = mNetworkMonitor.getMcc()+mNetworkMonitor.getMnc();
			}
			if(mNetworkMonitor.getOpName() != null) {
				networkOperatorName = mNetworkMonitor.getOpName();
			}
			if(mNetworkMonitor.getAdvanceNetworkType() != null) {
				networkType = mNetworkMonitor.getAdvanceNetworkType();
			}
			if(mNetworkMonitor.getAdvanceDataType() != null) {
				networkData = mNetworkMonitor.getAdvanceDataType();
			}
			// The preferences default to "unknown" when a key is absent; only a blank or
			// single-space value leaves the previous field unchanged.
			if(!ispip.equals(" ") && !ispip.equals(""))
				ip = ispip;
			if(!ispcidr.equals(" ") && !ispcidr.equals(""))
				isp = ispcidr;
			if(!ispregn.equals(" ") && !ispregn.equals(""))
				ispRegion = ispregn;
			if(!ispcoun.equals(" ") && !ispcoun.equals(""))
				ispCountry = ispcoun;
			if(!ispcity.equals(" ") &&  !ispcity.equals(""))
				ispCity = ispcity;
			if(mNetworkMonitor.getRnCid() != null)
				rnc = mNetworkMonitor.getRnCid();
			if(mNetworkMonitor.getCid() != null)
				cid = mNetworkMonitor.getCid();
			if(mNetworkMonitor.getPsc() != null)
				psc = mNetworkMonitor.getPsc();
			if(mNetworkMonitor.getLac() != null)
				lac = mNetworkMonitor.getLac();
			if(mNetworkMonitor.getRssi() != null)
				rssi = mNetworkMonitor.getRssi();
			if(mNetworkMonitor.getCDMARssi() != null)
				cdmaRssi = mNetworkMonitor.getCDMARssi();
			if(mNetworkMonitor.getCDMAEcno() != null)
				cdmaEcNo = mNetworkMonitor.getCDMAEcno();
			if(mNetworkMonitor.getCDMASnr() != null)
				cdmaSnr = mNetworkMonitor.getCDMASnr();
			if(mNetworkMonitor.getCDMACid() != null)
				cdmaCellId = mNetworkMonitor.getCDMACid();
			if(mNetworkMonitor.getlteRsrp() != null)
				lteRsrp = mNetworkMonitor.getlteRsrp();
			if(mNetworkMonitor.getlteRsrq() != null)
				lteRsrq = mNetworkMonitor.getlteRsrq();
			if(mNetworkMonitor.getltePCI() != null)
				ltePci = mNetworkMonitor.getltePCI();
			if(mNetworkMonitor.getMlteSnr() != null)
				lteSnr = mNetworkMonitor.getMlteSnr();
			if(mNetworkMonitor.getMlteCqi() != null)
				lteCqi = mNetworkMonitor.getMlteCqi();
			if(mNetworkMonitor.getlteEarfcn() != null)
				lteEarfcn = mNetworkMonitor.getlteEarfcn();

			if(mNetworkMonitor.getNrCsiRSRP() != null)
				nrCsiRsrp = mNetworkMonitor.getNrCsiRSRP();
			if(mNetworkMonitor.getNrCsiRSRQ() != null)
				nrCsiRsrq = mNetworkMonitor.getNrCsiRSRQ();
			if(mNetworkMonitor.getNrCsiSINR() != null)
				nrCsiSinr = mNetworkMonitor.getNrCsiSINR();
			if(mNetworkMonitor.getNrSsRSRP() != null)
				nrSsRsrp = mNetworkMonitor.getNrSsRSRP();
			if(mNetworkMonitor.getNrSsRSRQ() != null)
				nrSsRsrq = mNetworkMonitor.getNrSsRSRQ();
			if(mNetworkMonitor.getNrSsSINR() != null)
				nrSsSinr = mNetworkMonitor.getNrSsSINR();
			if(mNetworkMonitor.getNrPCI() != null)
				nrPci = mNetworkMonitor.getNrPCI();
			if(mNetworkMonitor.getNrArfcn() != null)
				nrArfcn = mNetworkMonitor.getNrArfcn();
			if(mNetworkMonitor.getNrCi() != null)
				nrCi = mNetworkMonitor.getNrCi();


			// A null or empty coordinate is stored and sent as "0", so a reading of 0 cannot be
			// told apart from no fix.
			latitude = mNetworkMonitor.getLat();
			if (latitude != null && !latitude.equalsIgnoreCase("")) {
				latitude = mNetworkMonitor.getLat();
			} else {
				latitude = "0";
			}

			longitude = mNetworkMonitor.getLong();
			if (longitude != null && !longitude.equalsIgnoreCase("")) {
				longitude = mNetworkMonitor.getLong();
			} else {
				longitude = "0";

			}

			Log.e("longitude in ping test:", longitude );

			long time = System.currentTimeMillis();
			// Without a database both rows are skipped, but the envelope is still built and the
			// handler is still told the test finished.
			if (mDb != null) {
				mDb.addPingTestResult(mIteration,
						mTestStartTime,
						time,
						status,
						mStats[0],
						mStats[1],
						mStats[2],
						mRttStats[0],
						mRttStats[1],
						mRttStats[2],
						mRttStats[3],
						mRttStats[4],
						latitude,
						longitude,
						networkOperator,
						networkOperatorName,
						networkData,
						networkType,
						ip,
						isp,
						ispRegion,
						ispCountry,
						ispCity,
						rnc,
						cid,
						psc,
						lac,
						rssi,
						cdmaRssi,
						cdmaEcNo,
						cdmaSnr,
						cdmaCellId,
						lteRsrp,
						lteRsrq,
						ltePci,
						lteSnr,
						lteCqi,
						lteEarfcn,
						nrCsiRsrp,
						nrCsiRsrq,
						nrCsiSinr,
						nrSsRsrp,
						nrSsRsrq,
						nrSsSinr,
						nrPci,
						nrArfcn,
						nrCi);

				// The same values go into both the result row and the failed-result row on every
				// call, whatever the status says.
				mDb.addPingTestFailedResult(mIteration,
						mTestStartTime,
						time,
						status,
						mStats[0],
						mStats[1],
						mStats[2],
						mRttStats[0],
						mRttStats[1],
						mRttStats[2],
						mRttStats[3],
						mRttStats[4],
						latitude,
						longitude,
						networkOperator,
						networkOperatorName,
						networkData,
						networkType,
						ip,
						isp,
						ispRegion,
						ispCountry,
						ispCity,
						rnc,
						cid,
						psc,
						lac,
						rssi,
						cdmaRssi,
						cdmaEcNo,
						cdmaSnr,
						cdmaCellId,
						lteRsrp,
						lteRsrq,
						ltePci,
						lteSnr,
						lteCqi,
						lteEarfcn,
						nrCsiRsrp,
						nrCsiRsrq,
						nrCsiSinr,
						nrSsRsrp,
						nrSsRsrq,
						nrSsSinr,
						nrPci,
						nrArfcn,
						nrCi);
			}

			EnvelopeDto envelope = new EnvelopeDto();
			envelope.PingTest = new PingTestDto();
			String netopname = networkOperatorName;
			// An unnamed operator becomes "UNKNOWN" so the key always has text after the
			// underscore; a missing MCC 234 with MNC 10 named "X" gives "23410_X", and with no MCC
			// it gives "UNKNOWN10_X".
			if (netopname == null || netopname.equals("")) {
				netopname = "UNKNOWN";
			}
			String mcc = mNetworkMonitor.getMcc();
			if (mcc == null) mcc = "UNKNOWN";
			String mnc = mNetworkMonitor.getMnc();
			if (mnc == null) mnc = "UNKNOWN";
			String OpKey = mcc + mnc + "_" + netopname;

			// The extra data is slash-separated and position-dependent; unset fields appear as
			// "null", and a value holding a slash would shift every later field.
			String uploadCSV = cid + "/"
					+ rnc + "/"
					+ getDeviceName() + "/"
					+ OpKey + "/"
					+ networkType + "/"
					+ lac + "/"
					+ psc + "/"
					+ ltePci;
			uploadCSV = uploadCSV + "/"
					+ networkData + "/"
					+ mConfig.campaignName + "/"
					+ download + "/"
					+ upload + "/"
					+ httpdownload + "/"
					+ httpupload + "/"
					+ mobilenumber + "/"
					+ latitude + "/"
					+ longitude;
			try {
				envelope.PingTest.CampaignId = campaignId;
				envelope.PingTest.Iteration = mIteration;
				envelope.PingTest.StartTime = mTestStartTime;
				envelope.PingTest.EndTime = time;
				envelope.PingTest.Status = status;
				envelope.PingTest.RTTAvg = mRttStats[1];
				envelope.PingTest.RTTMin = mRttStats[0];
				envelope.PingTest.RTTMax = mRttStats[2];
				envelope.PingTest.Jitter = mRttStats[4];
				envelope.PingTest.Sent = mStats[0];
				envelope.PingTest.Received = mStats[1];
				// Lost is worked out as sent minus received, so 10 sent and 7 received gives 3;
				// the errors count is not part of this figure.
				envelope.PingTest.Lost = mStats[0] - mStats[1];
				envelope.PingTest.ExtraData = uploadCSV;

				gson.toJson(envelope);
				// With no stored address the url becomes "null/service/testresults".
				String url = ApplicationSettings.getPref("url_address", null);
				mUploadUrl = url + "/service/testresults";

				writeToFile("Sending data from ping test");
				// MSG_PING_TEST_FINISHED is sent on every path, including the catch below, so the
				// handler thread always moves on whether or not the upload preference is set.
				if (mUploadPref) {

					mHandler.sendEmptyMessage(MSG_PING_TEST_FINISHED);

					if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
						// The result is not sent from here, whatever canSendData says.
						boolean sendAllowed = canSendData;
					}
				} else {
					writeToFile("UPLOAD :: PingTestRecorder() upload pref is not on");
					mHandler.sendEmptyMessage(MSG_PING_TEST_FINISHED);
				}

			}
			catch (Exception e) {
				uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onPingTestResult(): PingTest Results", e);
				mHandler.sendEmptyMessage(MSG_PING_TEST_FINISHED);
			}
		}
	}

    /**
     * Receives HTTP speed-test callbacks, passes each one on to the binder and records the samples
     * and results for the current iteration in the campaign database.
     */
    private class HttpSpeedTestRecorder implements HttpSpeedTest.HttpSpeedTestListener {
        private long prevTimeStamp = -1;

        @Override
        public void onHttpThroughput(long timeStamp, long totalBytes,
                                     long totalTime, long totalBytes2, long totalTime2, boolean isdownload) {
            mBinder.onHttpThroughput(timeStamp, totalBytes, totalTime,
                    totalBytes2, totalTime2, isdownload);
            String btype = isdownload ? "Http_Download_Test" : "Http_Upload_Test";
            checkForHandOver(timeStamp, btype);
            // The byte rate is taken from the gap since the previous sample; on the first sample
            // prevTimeStamp is still -1.
            long byteRate = bytesToByteRateAlongWithBps(totalBytes, prevTimeStamp, timeStamp, totalTime);
            if (mDb != null) {
                if (isdownload) {
                    mDb.addHttpDownloadUpdate(mIteration, timeStamp, totalBytes);
                    addCampaignEvent(campaignId, timeStamp, "HTTPDL_BYTERATE", String.valueOf(byteRate));
                } else {
                    mDb.addHttpUploadUpdate(mIteration, timeStamp, totalBytes);
                    addCampaignEvent(campaignId, timeStamp, "HTTPUL_BYTERATE", String.valueOf(byteRate));
                }
                // The previous timestamp only moves on when the sample was stored, so samples seen
                // while the database is closed do not count as intervals.
                prevTimeStamp = timeStamp;
            }
            // This label reads "DL" for upload samples too.
            updateFloatingWindow("Http Test", mIteration + "/" + mConfig.iterations, "Current Http DL byterate" + getMbps(byteRate));
        }

        @Override
        public void onHttpProgress(int percentage, long totalBytes, long totalTime, boolean isdownload) {
            mBinder.onHttpProgress(percentage, totalBytes, totalTime, isdownload);
        }

        @Override
        public void onHttpStatus(int retries, ProgressHandler.HttpSpeedTestStatus status, boolean isdownload) {
            mBinder.onHttpStatus(retries, status, isdownload);
        }

        @Override
        public void onHttpDownloadSize(long totalBytes) {
            // Unlike the other callbacks, this one does not check mDb for null first.
            mDb.setHttpDownloadSize(totalBytes);
        }

        @Override
        public void onHttpResult(String result, boolean isdownload) {
            // Nothing is recorded or reported when the database is not open; the binder is not
            // told of the result either.
            if (mDb != null) {
                // Only "ok" and "abort requested" count as normal endings; any other text,
                // including an empty string, is treated as a failure and may insert zero samples.
                String lowerResult = result.toLowerCase();
                switch (lowerResult) {
                    case "abort requested":
                    case "ok":
                        break;
                    default:
                        long time = System.currentTimeMillis();
                        if (isdownload) {
                            // When a failed run left no samples for this iteration, two zero-rate
                            // points one second apart are written so the iteration still has a
                            // flat zero trace to plot and average.
                            if (mDb.getHttpDownloadCount(mIteration) == 0) {
                                mDb.addHttpDownloadUpdate(mIteration, time - 1000L, 0);
                                addCampaignEvent(campaignId, time - 1000L, "HTTPDL_BYTERATE", String.valueOf(0));
                                mDb.addHttpDownloadUpdate(mIteration, time, 0);
                                addCampaignEvent(campaignId, time, "HTTPDL_BYTERATE", String.valueOf(0));
                            }
                        } else {
                            if (mDb.getHttpUploadCount(mIteration) == 0) {
                                mDb.addHttpUploadUpdate(mIteration, time - 1000L, 0);
                                addCampaignEvent(campaignId, time - 1000L, "HTTPUL_BYTERATE", String.valueOf(0));
                                mDb.addHttpUploadUpdate(mIteration, time, 0);
                                addCampaignEvent(campaignId, time, "HTTPUL_BYTERATE", String.valueOf(0));
                            }
                        }

                        break;
                }
                mBinder.onHttpResult(result, isdownload);
                if (isdownload) {
                    updateFloatingWindow("Http Test", mIteration + "/" + mConfig.iterations, result);
                    long end_time = System.currentTimeMillis();
                    mDb.addHttpDownloadResult(mIteration, mTestStartTime, end_time, result);
                    mDb.addHttpDownloadResultFailed(mIteration, mTestStartTime, end_time, result);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored so a following upload result can use the download end as its own
                    // start time.
                    editor.putLong("dlEndTime", System.currentTimeMillis());
                    editor.apply();
                } else {
                    long end_time = System.currentTimeMillis();
                    updateFloatingWindow("Http Test", mIteration + "/" + mConfig.iterations, result);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // The upload interval starts where the last download ended, read from
                    // preferences; if no download end was ever stored, the test start time is used
                    // instead.
                    long time = prefs.getLong("dlEndTime", mTestStartTime);
                    mDb.addHttpUploadResult(mIteration, time, end_time, result);
                    mDb.addHttpUploadResultFailed(mIteration, time, end_time, result);
                }
                EnvelopeDto envelop = new EnvelopeDto();
                String operatorName = mNetworkMonitor.getOpName();
                if (operatorName.equals(""))
                    operatorName = "UNKNOWN";

                String MCC = mNetworkMonitor.getMcc();
                if (MCC == null)
                    MCC = "UNKNOWN";
                String MNC = mNetworkMonitor.getMnc();
                if (MNC == null)
                    MNC = "UNKNOWN";
                // For example an MCC of "234" and an MNC of "10" with an empty operator name give
                // "23410_UNKNOWN".
                String opName = MCC + MNC + "_" + operatorName;
                String rnci = mNetworkMonitor.getRnCid();
                String ci = mNetworkMonitor.getCid();
                String deviceName = getDeviceName();
                String lac = mNetworkMonitor.getLac();
                String psc = mNetworkMonitor.getPsc();
                String pci = mNetworkMonitor.getltePci();
                String networkType = mNetworkMonitor.getAdvanceNetworkType();
                String datatype = mNetworkMonitor.getAdvanceDataType();
                String latitude = mNetworkMonitor.getLat();

                // A missing or empty coordinate is sent as "0" so the slash-separated field is
                // never empty.
                if (latitude == null || latitude.equalsIgnoreCase(""))
                    latitude = "0";
                else
                    latitude = mNetworkMonitor.getLat();

                String longitude = mNetworkMonitor.getLong();

                if (longitude == null || longitude.equalsIgnoreCase(""))
                    longitude = "0";
                else
                    longitude = mNetworkMonitor.getLong();

                // The order of these seventeen slash-separated fields forms the record layout, so
                // reordering or adding fields changes every parsed position; a value that itself
                // holds "/" shifts the later fields.
                String extraData = ci + "/" + rnci + "/" + deviceName + "/" + opName + "/" + networkType + "/" + lac + "/" + psc + "/"
                        + pci + "/" + datatype + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/"
                        + httpupload + "/" + mobilenumber + "/" + latitude + "/" + longitude;
                Database.HttpSpeedTestResult httpTestFullResults;
                List<Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration> httpDlResults;
                List<Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration> httpUlResults;
                try {
                    httpTestFullResults = (Database.HttpSpeedTestResult) mDb.getResults(CampaignConfig.TestType.HTTPSPEED_TEST);
                    // These lines dereference the results before the null checks below, so a null
                    // result from getResults also ends in the catch block.
                    httpDlResults = httpTestFullResults.dlResult.iterations;
                    httpUlResults = httpTestFullResults.ulResult.iterations;
                    if (isdownload) {
                        Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration dlIteration;
                        if (httpTestFullResults != null) {
                            envelop.HttpDownloadTest = new HttpDownloadTestDto();
                            // Iterations are counted from 1 while the list is indexed from 0; if
                            // the list has fewer entries than mIteration, get throws and the catch
                            // block below runs.
                            dlIteration = httpDlResults.get(mIteration - 1);
                            envelop.HttpDownloadTest.CampaignId = campaignId;
                            envelop.HttpDownloadTest.Iteration = dlIteration.iteration;
                            envelop.HttpDownloadTest.StartTime = dlIteration.starttime;
                            envelop.HttpDownloadTest.EndTime = dlIteration.endtime;
                            envelop.HttpDownloadTest.Status = dlIteration.status;
                            envelop.HttpDownloadTest.AvgBps = dlIteration.avgBps;
                            envelop.HttpDownloadTest.PeakBps = dlIteration.peakBps;
                            envelop.HttpDownloadTest.TotalBytes = dlIteration.totalBytes;
                            envelop.HttpDownloadTest.TotalTime = dlIteration.totalTime;
                            envelop.HttpDownloadTest.ExtraData = extraData;
                        }
                    } else {
                        if (httpTestFullResults != null) {
                            envelop.HttpUploadTest = new HttpUploadTestDto();
                            Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration ulIteration = httpUlResults.get(mIteration - 1);
                            envelop.HttpUploadTest.CampaignId = campaignId;
                            envelop.HttpUploadTest.Iteration = ulIteration.iteration;
                            envelop.HttpUploadTest.StartTime = ulIteration.starttime;
                            envelop.HttpUploadTest.EndTime = ulIteration.endtime;
                            envelop.HttpUploadTest.Status = ulIteration.status;
                            envelop.HttpUploadTest.AvgBps = ulIteration.avgBps;
                            envelop.HttpUploadTest.PeakBps = ulIteration.peakBps;
                            envelop.HttpUploadTest.TotalBytes = ulIteration.totalBytes;
                            envelop.HttpUploadTest.TotalTime = ulIteration.totalTime;
                            envelop.HttpUploadTest.ExtraData = extraData;
                        }
                    }
                    String campaignJson = gson.toJson(envelop);
                    String urlPath = ApplicationSettings.getPref("url_address", null);
                    mUploadUrl = urlPath + "/service/testresults";
                    if (mUploadPref) {
                        // Message 2 is sent after the upload result, or after the download result
                        // when no upload is configured (size 0) or the run was aborted, so it
                        // fires once per iteration pair.
                        if (!isdownload || mConfig.httpUploadFileSize == 0 || mIsAborted) {
                            mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                        }
                        if (ConnectionDetector.getInstance(mContext).isOnline()
                                && ServerStatus.getInstance(mContext).isRunning()) {
                            if (!canSendData) {
                            }
                        }
                    } else {
                        if (!isdownload || mConfig.httpUploadFileSize == 0 || mIsAborted) {
                            mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                        }

                    }
                } catch (Exception e) {
                    // The same completion rule is applied on any failure while building the
                    // envelope, so an exception here does not stop the handler from getting
                    // message 2.
                    if (!isdownload || mConfig.httpUploadFileSize == 0 || mIsAborted) {
                        mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                    }
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onFtpResults(): JSON Exception;", e);
                }
            }
        }
    }

    /**
     * The constructor writes the database name and error id into the enclosing campaign, so
     * building an instance changes that campaign's state even before the task is executed.
     *
     * Re-sends rows from the "failed" tables to the server, one test type at a time. A test type's
     * failed table is deleted only after its own POST returns HTTP 200, so rows that fail to send
     * stay for a later attempt.
     */
    public class FinalTaskWithoutServiceMode extends AsyncTask<Void, Integer, Void> {

        public FinalTaskWithoutServiceMode(String mDbName, int mErrorId) {
            Campaign.this.mDbName = mDbName;
            Campaign.this.mErrId = mErrorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background step, so this log line is
            // written first.
            writeToFile("CE table posting initiated in upload dynamic events function from final task 1!");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the upload preference is off or sending is not allowed, nothing is read or
            // posted, but onPostExecute still runs and finishes the campaign.
            if(mUploadPref && canSendData) {
                Database.NetParams np = null;
                Cursor config = null;
                try {
                    // Failed results are read from a database opened by mDbName. The network-event
                    // rows below are read from mDb instead, so both must refer to the campaign
                    // being closed.
                    Database db_obj = Database.openDatabase(mContext, mDbName);
                    final String TAG = "Campaign";
                    np = new Database.NetParams(db_obj);
                    config = db_obj.getConfigCursor();
                    CampaignConfig conf = Database.getCampaignConfig(config);


                    String mOperatorName = mNetworkMonitor.getOpName();

                    // An empty operator name becomes "UNKNOWN" so that PLMN always has a name
                    // part.
                    if (mOperatorName.equals("")) {
                        mOperatorName = "UNKNOWN";
                    }
                    String MCC = mNetworkMonitor.getMcc();
                    // A null MCC or MNC becomes "UNKNOWN". If both are null, PLMN starts with
                    // "UNKNOWNUNKNOWN_".
                    if (MCC == null) {
                        MCC = "UNKNOWN";
                    }

                    String MNC = mNetworkMonitor.getMnc();
                    if (MNC == null) {
                        MNC = "UNKNOWN";
                    }

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                    String UserEmail = preferences.getString("Email", null);


                    String userid = getDeviceId();


                    // An empty device id is replaced by a stored preference value, so CampaignId
                    // never starts with a bare "/".
                    if (userid.isEmpty()) {

                        userid = ApplicationSettings.getPref("null", "empty");
                    }
                    String campaignDate = String.valueOf(Database.getCampaignDate(config));
                    // CampaignId joins the device id and the campaign date with "/", for example
                    // "dev1" and "D" give "dev1/D". The same id is put on every record sent below.
                    String CampaignId = userid + "/" + campaignDate;
                    // PLMN joins MCC, MNC and the operator name, for example "234" + "10" + "_" +
                    // "OpX" gives "23410_OpX".
                    String PLMN = MCC + MNC + "_" + mOperatorName;

                    String country = PreferenceManager.getDefaultSharedPreferences(mContext).getString("ISP_COUNTRY", "unknown");

                    String deviceName = getDeviceName();

                    JSONObject campaignEventsJsonObject = new JSONObject();
                    JSONArray campaignEventsJsonArray = new JSONArray();

                    JSONArray neighborJsonArray = new JSONArray();

                    // A null list is treated like an empty one. end stays 0, so the loop and the
                    // post are skipped.
                    List<ContentValues> campaignEventArrayList = Database.getAllCampaignEventsFailedRow(mDb);
                    // If there are 2000 failed rows, only the first 1500 (indexes 0 to 1499) are
                    // built into this batch.
                    int start = 0, end = 0;

                    if (campaignEventArrayList != null) {
                        end = campaignEventArrayList.size();
                    }
                    // at most 1500 rows are sent in one batch
                    if (end >= 1500) {
                        end = 1500;
                    }

                    try {
                        if (campaignEventArrayList != null && end > 0) {
                            while (start < end) {
                                ContentValues content = campaignEventArrayList.get(start);

                                ContentValues content_last = campaignEventArrayList.get(0);

                                JSONObject where = new JSONObject();

                                where.put("CampaignId", CampaignId);
                                where.put("TimeStamp", content.getAsLong("timestamp").longValue());

                                where.put("GENERATION", content.getAsString("GENERATION"));
                                where.put("DATA", content.getAsString("DATA"));
                                where.put("OPERATOR", content.getAsString("OPERATOR"));
                                where.put("OPERATORNAME", content.getAsString("OPERATORNAME"));
                                where.put("CID", content.getAsString("CID"));
                                where.put("RNCID", content.getAsString("RNCID"));
                                where.put("LAC", content.getAsString("LAC"));
                                where.put("RSSI", content.getAsString("RSSI"));
                                where.put("PSC", content.getAsString("PSC"));
                                where.put("ECNO", content.getAsString("ECNO"));
                                where.put("lteRSRP", content.getAsString("lteRSRP"));
                                where.put("lteRSRQ", content.getAsString("lteRSRQ"));
                                where.put("ltePCI", content.getAsString("ltePCI"));
                                where.put("lteSNR", content.getAsString("SNR"));
                                where.put("lteCQI", content.getAsString("lteCQI"));
                                where.put("LONGITUDE", content.getAsString("LONGITUDE"));
                                where.put("LATITUDE", content.getAsString("LATITUDE"));
                                where.put("Iteration", content.getAsLong("iteration").longValue());
                                where.put("TestType", content.getAsString("testtype"));
                                where.put("UserEmail", UserEmail);

                                where.put("nrCsiRsrp", content.getAsString("nrCsiRsrp"));
                                where.put("nrCsiRsrq", content.getAsString("nrCsiRsrq"));
                                where.put("nrCsiSinr", content.getAsString("nrCsiSinr"));
                                where.put("nrSsRsrp", content.getAsString("nrSsRsrp"));
                                where.put("nrSsRsrq", content.getAsString("nrSsRsrq"));
                                where.put("nrSsSinr", content.getAsString("nrSsSinr"));
                                where.put("nrPci", content.getAsString("nrPCI"));
                                where.put("nrArfcn", content.getAsString("nrArfcn"));
                                where.put("nrCi", content.getAsString("nrCi"));
                                where.put("lteEArfcn", content.getAsString("lteEarfcn"));
                                where.put("uArfcn", content.getAsString("utmsArfcn"));
                                where.put("bcchArfcn", content.getAsString("gsmArfcn"));
                                where.put("bsic", content.getAsString("BSIC"));
                                where.put("wifiSSID", content.getAsString("SSID___BSSID"));
                                where.put("wifiFrequency", content.getAsString("Wifi_Frequency"));
                                where.put("wifiRssi", content.getAsString("Wifi_Rssi"));
                                where.put("wifiLinkSpeed", content.getAsString("Wifi_Link_Speed"));

                                where.put("CallType", content.getAsString("CallType"));

                                where.put("GpsSpeed", content.getAsString("GpsSpeed"));
                                where.put("GpsAltitude", content.getAsString("GpsAltitude"));


                                // The JSON index equals the loop index, so the array has no gaps.
                                campaignEventsJsonArray.put(start, where);

                                // Neighbour cells for each row are added to a separate array that
                                // goes into the same payload under "NeighbourCellInfo".
                                addedNeighbourCellInfoToArrayList(neighborJsonArray, content, CampaignId);

                                // the flags are read but not acted upon
                                content.getAsInteger("flag").intValue();
                                content_last.getAsInteger("flag").intValue();
                                start++;
                            }

                            if (end > 0) {
                                campaignEventsJsonObject.put("NetworkCampaignEvents", campaignEventsJsonArray);
                                campaignEventsJsonObject.put("NeighbourCellInfo", neighborJsonArray);
                                String json = campaignEventsJsonObject.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                try {
                                    waitingForReply = true;
                                    writeToFile("CE table posting initiated in upload dynamic events function from final task witohut service mode!");
                                    mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);
                                    waitingForReply = false;

                                } catch (Exception e) {
                                    waitingForReply = false;
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                                    writeToFile("Got exception for campaign events post and exception is" + e);
                                }

                            }
                        }
                        // Handover data is uploaded every time, whether or not any network events
                        // were found.
                        uploadHandoverData(mContext, mDb);

                        // When a stream test is configured, stream events are built first and then
                        // generic campaign events. Otherwise only generic events are built, with
                        // iperf fields added.
                        if (conf.hasTest(CampaignConfig.TestType.STREAM_TEST)) {// STREAM EVENTS

                            JSONObject campaignEventsJsonObject1 = new JSONObject();
                            JSONArray campaignEventsJsonArray1 = new JSONArray();

                            List<ContentValues> campaignEventArrayList1 = Database.getAllStreamCampaignEventsFailed(db_obj);
                            start = 0;
                            end = 0;

                            if (campaignEventArrayList1 != null) {
                                end = campaignEventArrayList1.size();
                            }
                            // The same 1500-row cap applies to stream events.
                            if (end >= 1500) {
                                end = 1500;
                            }


                            // Any row with a null timestamp, iteration or flag throws here. This
                            // ends the whole upload, including every later test module.
                            while (start < end) {
                                ContentValues content = campaignEventArrayList1.get(start);

                                ContentValues content_last = campaignEventArrayList1.get(0);

                                JSONObject where = new JSONObject();

                                where.put("CampaignId", CampaignId);
                                where.put("TimeStamp", content.getAsLong("timestamp").longValue());

                                where.put("DlByteRate", content.getAsString("dlbyterate"));
                                where.put("Coordinate", content.getAsString("coordinate"));
                                where.put("Status", content.getAsString("streamteststatus"));
                                where.put("Iteration", content.getAsLong("iteration").longValue());
                                where.put("Resolution", content.getAsString("videoresolution"));
                                where.put("UserEmail", UserEmail);


                                campaignEventsJsonArray1.put(start, where);

                                // the flags are read but not acted upon
                                content.getAsInteger("flag").intValue();
                                content_last.getAsInteger("flag").intValue();
                                start++;
                            }

                            if (end > 0) {
                                campaignEventsJsonObject1.put("StreamCampaignEvents", campaignEventsJsonArray1);
                                String json = campaignEventsJsonObject1.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                try {
                                    writeToFile("CE table posting initiated in final task without service mdoe (only ce) function!");


                                } catch (Exception e) {
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                                    writeToFile("Got exception for campaign events post and exception is" + e);
                                }

                            }

                            JSONObject campaignEventsJsonObject2 = new JSONObject();
                            JSONArray campaignEventsJsonArray2 = new JSONArray();

                            // Generic campaign events come from db_obj, not from mDb.
                            List<ContentValues> campaignEventArrayList2 = db_obj.getAllCampaignEventsFailed(db_obj);
                            start = 0;
                            end = 0;

                            if (campaignEventArrayList2 != null) {
                                end = campaignEventArrayList2.size();
                            }
                            // The same 1500-row cap applies to generic events.
                            if (end >= 1500) {
                                end = 1500;
                            }


                            while (start < end) {
                                ContentValues content = campaignEventArrayList2.get(start);

                                ContentValues content_last = campaignEventArrayList2.get(0);

                                JSONObject where = new JSONObject();


                                where.put("CampaignId", CampaignId);
                                where.put("TimeStamp", content.getAsLong("timestamp").longValue());
                                where.put("Param", content.getAsString("value"));
                                where.put("Value", content.getAsString("coordinate"));
                                where.put("Coordinate", content.getAsString("param"));
                                where.put("Iteration", content.getAsLong("iteration").longValue());
                                where.put("TestType", content.getAsString("testtype"));
                                where.put("UserEmail", UserEmail);


                                campaignEventsJsonArray2.put(start, where);

                                // the flags are read but not acted upon
                                content.getAsInteger("flag").intValue();
                                content_last.getAsInteger("flag").intValue();
                                start++;
                            }

                            if (end > 0) {
                                campaignEventsJsonObject2.put("CampaignEvents", campaignEventsJsonArray2);
                                String json = campaignEventsJsonObject2.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                try {
                                    writeToFile("CE table posting initiated in final task without service mdoe (only ce) function!");



                                } catch (Exception e) {
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                                    writeToFile("Got exception for campaign events post and exception is" + e);
                                }

                            }

                        }

                        else {

                            JSONObject campaignEventsJsonObject2 = new JSONObject();
                            JSONArray campaignEventsJsonArray2 = new JSONArray();

                            List<ContentValues> campaignEventArrayList2 = db_obj.getAllCampaignEventsFailed(db_obj);
                            start = 0;
                            end = 0;

                            if (campaignEventArrayList2 != null) {
                                end = campaignEventArrayList2.size();
                            }
                            if (end >= 1500) {
                                end = 1500;
                            }


                            while (start < end) {
                                ContentValues content = campaignEventArrayList2.get(start);

                                ContentValues content_last = campaignEventArrayList2.get(0);

                                JSONObject where = new JSONObject();


                                where.put("CampaignId", CampaignId);
                                where.put("TimeStamp", content.getAsLong("timestamp").longValue());
                                where.put("Param", content.getAsString("value"));
                                where.put("Value", content.getAsString("coordinate"));
                                where.put("Coordinate", content.getAsString("param"));

                                // This checks mConfig, the live campaign config, not conf, which
                                // is read from the database. The iperf fields therefore follow the
                                // running campaign's settings.
                                if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                                    String BitRate = content.getAsString("BitRate");
                                    // The raw bit-rate string is converted by the shared iperf
                                    // unit helper before it is sent.
                                    String bitratenew = UtilsFunction.getbitrateUnitconversionforIperf(BitRate);
                                    String jitter = content.getAsString("jitter");
                                    String loss_VS_Total = content.getAsString("loss_VS_Total_DataGrams");
                                    where.put("IperfJitter", jitter);

                                    where.put("datagrams",loss_VS_Total);
                                    where.put("Bitrate", bitratenew);
                                }



                                where.put("Iteration", content.getAsLong("iteration").longValue());
                                where.put("TestType", content.getAsString("testtype"));
                                where.put("UserEmail", UserEmail);


                                campaignEventsJsonArray2.put(start, where);

                                // the flags are read but not acted upon
                                content.getAsInteger("flag").intValue();
                                content_last.getAsInteger("flag").intValue();
                                start++;
                            }

                            if (end > 0) {
                                campaignEventsJsonObject2.put("CampaignEvents", campaignEventsJsonArray2);
                                String json = campaignEventsJsonObject2.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                try {


                                    writeToFile("CE table posting initiated in final task without service mdoe (only ce) function!");
                                    mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);



                                } catch (Exception e) {
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                                    writeToFile("Got exception for campaign events post and exception is" + e);
                                }

                            }

                        }

                        // Everything from here down runs once per configured test type. Each
                        // section builds its own payload and makes its own POST.
                        Log.d(TAG, "doInBackground: 2 ");

                        if (conf.hasTest(CampaignConfig.TestType.PING_TEST)) {// PING MODULE
                            Log.d(TAG, "doInBackground: 21 ");
                            Database.PingResultsFailed pingFailed =
                                    (Database.PingResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.PING_TEST_FAILED);

                            JSONArray jsonArrayPing = new JSONArray();
                            JSONObject jsonObjMainPing = new JSONObject();


                            // The result of getFailedResults is used without a null check here. A
                            // null result throws and ends the remaining uploads.
                            List<Database.PingResultsFailed.PingTestFailedIteration> pingFailedIterations = pingFailed.iterations;
                            int size = 0;
                            if (pingFailedIterations != null)
                                size = pingFailedIterations.size();
                            for (int i = 0; i < size; ++i) {
                                Log.d(TAG, "doInBackground: 212 ");
                                Database.PingResultsFailed.PingTestFailedIteration failedIteration = pingFailedIterations.get(i);


                                JSONObject json = new JSONObject();

                                // A range lookup can return several values separated by ";". Only
                                // the first value is kept, for example "101;102" becomes "101".
                                String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                String cidVal = "";
                                if (cidSet.contains(";"))
                                    cidVal = cidSet.split(";")[0];
                                else cidVal = cidSet;


                                String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                String lat, lon;

                                if (latSet.contains(";"))
                                    lat = latSet.split(";")[0];
                                else lat = latSet;

                                if (lonSet.contains(";"))
                                    lon = lonSet.split(";")[0];
                                else lon = lonSet;

                                String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                if (rnsSet.contains(";")) {
                                    rnsSet = rnsSet.split(";")[0];
                                }
                                String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                if (networkTypeSet.contains(";")) {
                                    networkTypeSet = networkTypeSet.split(";")[0];
                                }
                                String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                if (lacSet.contains(";")) {
                                    lacSet = lacSet.split(";")[0];
                                }

                                String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                if (pscSet.contains(";")) {
                                    pscSet = pscSet.split(";")[0];
                                }

                                String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                if (dataNetworkSet.contains(";")) {
                                    dataNetworkSet = dataNetworkSet.split(";")[0];
                                }
                                String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                if (ltePciSet.contains(";")) {
                                    ltePciSet = ltePciSet.split(";")[0];
                                }

                                // ExtraData is 17 fields joined by "/" in a fixed order. A field
                                // that itself contains "/" shifts every later field when the
                                // string is split.
                                String extraData = cidVal + '/' + rnsSet + '/' + deviceName + '/' + PLMN + '/' + networkTypeSet + '/' + lacSet + '/' +
                                        pscSet + '/' + ltePciSet + '/' + dataNetworkSet + '/' + mConfig.campaignName + '/' + download + '/' + upload + '/' + httpdownload + '/' + httpupload + '/' + mobilenumber + '/' + lat + '/' + lon;

                                json.put("CampaignId", CampaignId);
                                json.put("Iteration", failedIteration.iteration);
                                json.put("StartTime", failedIteration.starttime);
                                json.put("EndTime", failedIteration.endtime);
                                json.put("Status", failedIteration.status);
                                json.put("RTTAvg", failedIteration.avg);
                                json.put("RTTMin", failedIteration.min);
                                json.put("RTTMax", failedIteration.max);
                                json.put("Sent", failedIteration.sent);
                                json.put("Received", failedIteration.received);
                                json.put("Lost", failedIteration.lost);
                                json.put("ExtraData", extraData);

                                jsonArrayPing.put(i, json);
                            }
                            // The POST is made only when at least one failed iteration exists, so
                            // an empty table causes no request.
                            if (size > 0) {

                                jsonObjMainPing.put("PingTest", jsonArrayPing);
                                String resultVector = jsonObjMainPing.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                String Url = mServer_Url + "/service/testresults";
                                // This is the 10-second variant of the POST helper. The SMS
                                // section uses the plain one.
                                int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                Database.getCampaignStatus(config);
                                // Only HTTP 200 counts as success. Any other code keeps the failed
                                // table for the next attempt.
                                if (serviceAccess == 200) {
                                    // failedtablempty is overwritten by each module, so after the
                                    // task it reflects only the last module that posted.
                                    failedtablempty = true;
                                    db_obj.deleteFailedTable(mContext, "ping_test_failed");

                                } else {
                                    failedtablempty = false;

                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.CALL_TEST)) {// CALL MODULE
                            Database.CallTestResultsFailed pingFailed =
                                    (Database.CallTestResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.CALL_TEST_FAILED);


                            // Unlike the ping section, a null failed-result object is skipped here
                            // without throwing.
                            if (pingFailed != null) {
                                JSONArray jsonArrayCall = new JSONArray();
                                JSONObject jsonObjMainCall = new JSONObject();


                                List<Database.CallTestResultsFailed.CallTestIterationFailed> failedIterations = pingFailed.iterations;
                                int size = 0;
                                if (failedIterations != null)
                                    size = failedIterations.size();
                                for (int i = 0; i < size; ++i) {
                                    JSONObject json = new JSONObject();
                                    Database.CallTestResultsFailed.CallTestIterationFailed failedIteration = failedIterations.get(i);

                                    String cidSet = np.getCidBetween(failedIteration.startTime, failedIteration.endTime);
                                    String cidVal = "";
                                    if (cidSet.contains(";"))
                                        cidVal = cidSet.split(";")[0];
                                    else cidVal = cidSet;


                                    String latSet = np.getLatitude(failedIteration.startTime, failedIteration.endTime);
                                    String lonSet = np.getLongitude(failedIteration.startTime, failedIteration.endTime);

                                    String lat, lon;

                                    if (latSet.contains(";"))
                                        lat = latSet.split(";")[0];
                                    else lat = latSet;

                                    if (lonSet.contains(";"))
                                        lon = lonSet.split(";")[0];
                                    else lon = lonSet;

                                    String rnsSet = np.getRncidBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (rnsSet.contains(";")) {
                                        rnsSet = rnsSet.split(";")[0];
                                    }
                                    String networkTypeSet = np.getnetworkTypeBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (networkTypeSet.contains(";")) {
                                        networkTypeSet = networkTypeSet.split(";")[0];
                                    }
                                    String lacSet = np.getLacBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (lacSet.contains(";")) {
                                        lacSet = lacSet.split(";")[0];
                                    }

                                    String pscSet = np.getPscBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (pscSet.contains(";")) {
                                        pscSet = pscSet.split(";")[0];
                                    }

                                    String dataNetworkSet = np.getnetworkDataBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (dataNetworkSet.contains(";")) {
                                        dataNetworkSet = dataNetworkSet.split(";")[0];
                                    }
                                    String ltePciSet = np.getLtePciBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (ltePciSet.contains(";")) {
                                        ltePciSet = ltePciSet.split(";")[0];
                                    }

                                    String extraData = cidVal + '/' + rnsSet + '/' + deviceName + '/' + PLMN + '/' + networkTypeSet + '/' + lacSet + '/' +
                                            pscSet + '/' + ltePciSet + '/' + dataNetworkSet + '/' + mConfig.campaignName + '/' + download + '/' + upload + '/' + httpdownload + '/' + httpupload + '/' + mobilenumber + '/' + lat + '/' + lon;


                                    json.put("CampaignId", CampaignId);
                                    json.put("Iteration", failedIteration.iteration);
                                    json.put("StartTime", failedIteration.startTime);
                                    json.put("EndTime", failedIteration.endTime);
                                    json.put("Duration", failedIteration.duration);
                                    json.put("SetupTime", failedIteration.setupTime);
                                    json.put("Status", failedIteration.status);
                                    json.put("ExtraData", extraData);

                                    jsonArrayCall.put(i, json);
                                }
                                if (size > 0) {

                                    jsonObjMainCall.put("CallTest", jsonArrayCall);
                                    String resultVector = jsonObjMainCall.toString();
                                    String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                    String Url = mServer_Url + "/service/testresults";
                                    int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                    Database.getCampaignStatus(config);
                                    if (serviceAccess == 200) {
                                        failedtablempty = true;
                                        writeToFile("Call Test Deletion " + resultVector + "and whole row 1 ");
                                        db_obj.deleteFailedTable(mContext, "call_test_failed");


                                    } else {
                                        failedtablempty = false;

                                    }
                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.SMS_TEST)) {// SMS MODULE
                            Database.SmsTestResultsFailed pingFailed =
                                    (Database.SmsTestResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.SMS_TEST_FAILED);


                            if (pingFailed != null) {
                                JSONArray jsonArray = new JSONArray();
                                JSONObject jsonObjMain = new JSONObject();


                                List<Database.SmsTestResultsFailed.SmsTestIterationFailed> failedIterations = pingFailed.iterations;
                                int size = 0;
                                if (failedIterations != null)
                                    size = failedIterations.size();
                                for (int i = 0; i < size; ++i) {
                                    JSONObject json = new JSONObject();
                                    Database.SmsTestResultsFailed.SmsTestIterationFailed failedIteration = failedIterations.get(i);
                                    String receivedStatus = "";
                                    // A positive received time means "Success". Otherwise the sent
                                    // status "No network" is passed through, and anything else
                                    // becomes "TimeOut".
                                    if (failedIteration.receivedTime > 0) {
                                        receivedStatus = "Success";
                                    } else {
                                        if (failedIteration.sentStatus.equals("No network")) {
                                            receivedStatus = "No network";
                                        } else {
                                            receivedStatus = "TimeOut";
                                        }

                                    }

                                    String cidSet = np.getCidBetween(failedIteration.startTime, failedIteration.endTime);
                                    String cidVal = "";
                                    if (cidSet.contains(";"))
                                        cidVal = cidSet.split(";")[0];
                                    else cidVal = cidSet;


                                    String latSet = np.getLatitude(failedIteration.startTime, failedIteration.endTime);
                                    String lonSet = np.getLongitude(failedIteration.startTime, failedIteration.endTime);

                                    String lat, lon;

                                    if (latSet.contains(";"))
                                        lat = latSet.split(";")[0];
                                    else lat = latSet;

                                    if (lonSet.contains(";"))
                                        lon = lonSet.split(";")[0];
                                    else lon = lonSet;

                                    String rnsSet = np.getRncidBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (rnsSet.contains(";")) {
                                        rnsSet = rnsSet.split(";")[0];
                                    }
                                    String networkTypeSet = np.getnetworkTypeBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (networkTypeSet.contains(";")) {
                                        networkTypeSet = networkTypeSet.split(";")[0];
                                    }
                                    String lacSet = np.getLacBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (lacSet.contains(";")) {
                                        lacSet = lacSet.split(";")[0];
                                    }

                                    String pscSet = np.getPscBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (pscSet.contains(";")) {
                                        pscSet = pscSet.split(";")[0];
                                    }

                                    String dataNetworkSet = np.getnetworkDataBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (dataNetworkSet.contains(";")) {
                                        dataNetworkSet = dataNetworkSet.split(";")[0];
                                    }
                                    String ltePciSet = np.getLtePciBetween(failedIteration.startTime, failedIteration.endTime);
                                    if (ltePciSet.contains(";")) {
                                        ltePciSet = ltePciSet.split(";")[0];
                                    }
                                    String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                            pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                    json.put("CampaignId", CampaignId);
                                    json.put("Iteration", failedIteration.iteration);
                                    json.put("StartTime", failedIteration.startTime);
                                    json.put("EndTime", failedIteration.endTime);
                                    json.put("Duration", failedIteration.duration);
                                    json.put("SentTime", failedIteration.sentTime);
                                    json.put("SentStatus", failedIteration.sentStatus);
                                    json.put("ReceivedTime", failedIteration.receivedTime);
                                    json.put("ReceivedStatus", receivedStatus);
                                    json.put("Status", failedIteration.status);
                                    json.put("ExtraData", extraData);

                                    jsonArray.put(i, json);
                                }
                                if (size > 0) {

                                    jsonObjMain.put("SmsTest", jsonArray);
                                    String resultVector = jsonObjMain.toString();
                                    String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                    String Url = mServer_Url + "/service/testresults";
                                    // SMS results use the plain POST helper rather than the
                                    // 10-second one.
                                    int serviceAccess = HTTPUtils.postUploadToServer(mContext, Url, resultVector);
                                    Database.getCampaignStatus(config);
                                    if (serviceAccess == 200) {
                                        failedtablempty = true;
                                        db_obj.deleteFailedTable(mContext, "sms_test_failed");


                                    } else {
                                        failedtablempty = false;

                                    }
                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.SPEED_TEST)) {// FTP SPEED MODULE

                            // Download and upload FTP failures come from one result object and are
                            // posted as two separate requests. A failed upload POST does not undo
                            // a successful download deletion.
                            Database.SpeedTestResultFailed dlFailed = (Database.SpeedTestResultFailed)
                                    db_obj.getFailedResults(CampaignConfig.FailedTestType.SPEED_TEST_FAILED);
                            if (dlFailed != null) {
                                if (dlFailed.dlResult != null) {

                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();

                                    List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> failedIterations = dlFailed.dlResult.iterations;
                                    int size = 0;
                                    if (failedIterations != null)
                                        size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (rnsSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (networkTypeSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);

                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);
                                        String ftpConnection = failedIteration.ftpConnectionTime;
                                        // ftpConnectionTime must contain a "/" so that split[1]
                                        // exists. For example "120/340" gives DET "120" and FSA
                                        // "340". A value without "/" throws and ends all remaining
                                        // uploads.
                                        String split[] = ftpConnection.split("/");

                                        json.put("DET", split[0]);
                                        json.put("FSA", split[1]);
                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);
                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("DownloadTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            db_obj.deleteFailedTable(mContext, "download_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }
                                    }
                                }
                                if (dlFailed.ulResult != null) {
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();
                                    Database.SpeedTestResultFailed.FtpResult failedFtp = dlFailed.ulResult;

                                    List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> failedIterations = failedFtp.iterations;
                                    int size = 0;
                                    if (failedIterations != null)
                                        size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (rnsSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (networkTypeSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);

                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);
                                        String ftpConnection = failedIteration.ftpConnectionTime;
                                        String split[] = ftpConnection.split("/");

                                        json.put("DET", split[0]);
                                        json.put("FSA", split[1]);
                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);
                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("UploadTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            db_obj.deleteFailedTable(mContext, "upload_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }
                                    }
                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {// HTTP SPEED module
                            Database.HttpSpeedTestResultFailed dlFailed = (Database.HttpSpeedTestResultFailed)
                                    db_obj.getFailedResults(CampaignConfig.FailedTestType.HTTPSPEED_TEST_FAILED);
                            if (dlFailed != null) {
                                if (dlFailed.dlResult != null) {

                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();
                                    Database.HttpSpeedTestResultFailed.HttpResult failedFtp = dlFailed.dlResult;

                                    List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> failedIterations = failedFtp.iterations;
                                    // The iterations list is not null-checked here. A null list
                                    // throws and skips the remaining modules.
                                    int size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (rnsSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (networkTypeSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);


                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);

                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);
                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("HttpDownloadTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            // This deletes the table named
                                            // httpdownload_result_failed after the HTTP download
                                            // POST succeeds.
                                            db_obj.deleteFailedTable(mContext, "httpdownload_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }
                                    }
                                }
                                if (dlFailed.ulResult != null) {
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();
                                    Database.HttpSpeedTestResultFailed.HttpResult failedFtp = dlFailed.ulResult;

                                    List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> failedIterations = failedFtp.iterations;
                                    int size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (rnsSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (networkTypeSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);


                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);

                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);
                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("HttpUploadTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            // The upload table is deleted after the HTTP upload
                                            // POST succeeds.
                                            db_obj.deleteFailedTable(mContext, "httpupload_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }
                                    }
                                }
                            }

                        }

                        if (conf.hasTest(CampaignConfig.TestType.STREAM_TEST)) {// STREAM MODULE
                            Database.StreamTestResultFailed slFailed = (Database.StreamTestResultFailed)
                                    db_obj.getFailedResults(CampaignConfig.FailedTestType.STREAM_TEST_FAILED);
                            if (slFailed != null) {
                                if (slFailed.streamResult != null) {

                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObjMain = new JSONObject();
                                    Database.StreamTestResultFailed.StreamResultFailed failedFtp = slFailed.streamResult;

                                    List<Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed> failedIterations = failedFtp.iterations;
                                    // As in the HTTP section, a null iteration list throws here.
                                    int size = failedIterations.size();
                                    for (int i = 0; i < size; ++i) {
                                        Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed failedIteration = failedIterations.get(i);
                                        JSONObject json = new JSONObject();

                                        String cidSet = np.getCidBetween(failedIteration.starttime, failedIteration.endtime);
                                        String cidVal = "";
                                        if (cidSet.contains(";"))
                                            cidVal = cidSet.split(";")[0];
                                        else cidVal = cidSet;


                                        String latSet = np.getLatitude(failedIteration.starttime, failedIteration.endtime);
                                        String lonSet = np.getLongitude(failedIteration.starttime, failedIteration.endtime);

                                        String lat, lon;

                                        if (latSet.contains(";"))
                                            lat = latSet.split(";")[0];
                                        else lat = latSet;

                                        if (lonSet.contains(";"))
                                            lon = lonSet.split(";")[0];
                                        else lon = lonSet;

                                        String rnsSet = np.getRncidBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (rnsSet.contains(";")) {
                                            rnsSet = rnsSet.split(";")[0];
                                        }
                                        String networkTypeSet = np.getnetworkTypeBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (networkTypeSet.contains(";")) {
                                            networkTypeSet = networkTypeSet.split(";")[0];
                                        }
                                        String lacSet = np.getLacBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (lacSet.contains(";")) {
                                            lacSet = lacSet.split(";")[0];
                                        }

                                        String pscSet = np.getPscBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (pscSet.contains(";")) {
                                            pscSet = pscSet.split(";")[0];
                                        }

                                        String dataNetworkSet = np.getnetworkDataBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (dataNetworkSet.contains(";")) {
                                            dataNetworkSet = dataNetworkSet.split(";")[0];
                                        }
                                        String ltePciSet = np.getLtePciBetween(failedIteration.starttime, failedIteration.endtime);
                                        if (ltePciSet.contains(";")) {
                                            ltePciSet = ltePciSet.split(";")[0];
                                        }

                                        String extraData = cidVal + "/" + rnsSet + "/" + deviceName + "/" + PLMN + "/" + networkTypeSet + "/" + lacSet + "/" +
                                                pscSet + "/" + ltePciSet + "/" + dataNetworkSet + "/" + mConfig.campaignName + "/" + download + "/" + upload + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + lat + "/" + lon;

                                        json.put("CampaignId", CampaignId);
                                        json.put("Iteration", failedIteration.iteration);
                                        json.put("StartTime", failedIteration.starttime);
                                        json.put("EndTime", failedIteration.endtime);
                                        json.put("Status", failedIteration.status);

                                        json.put("AvgBps", failedIteration.avgBps);
                                        json.put("PeakBps", failedIteration.peakBps);

                                        json.put("TotalBytes", failedIteration.totalBytes);
                                        json.put("TotalTime", failedIteration.totalTime);

                                        // The stream timing and per-resolution counters are copied
                                        // unchanged from the failed iteration.
                                        json.put("InitializedTime", failedIteration.launchtime);
                                        json.put("LoadedTime", failedIteration.loadtime);
                                        json.put("LagsTime", failedIteration.lagtime);

                                        json.put("LagCounts", failedIteration.stallevent);
                                        json.put("PerformanceRating", failedIteration.perfomanceRatingString);
                                        json.put("SmallResolutionCount", failedIteration.res240);
                                        json.put("MediumResolutionCount", failedIteration.res360);
                                        json.put("LargeResolutionCount", failedIteration.res480);
                                        json.put("Hd720ResolutionCount", failedIteration.res720);
                                        json.put("Hd1080ResolutionCount", failedIteration.res1080);
                                        json.put("HighResolutionCount", failedIteration.resHigh);

                                        json.put("ExtraData", extraData);

                                        jsonArray.put(i, json);
                                    }
                                    if (size > 0) {
                                        jsonObjMain.put("StreamTest", jsonArray);
                                        String resultVector = jsonObjMain.toString();
                                        String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                        String Url = mServer_Url + "/service/testresults";
                                        int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                        Database.getCampaignStatus(config);
                                        if (serviceAccess == 200) {
                                            failedtablempty = true;
                                            db_obj.deleteFailedTable(mContext, "streamtest_result_failed");

                                        } else {
                                            failedtablempty = false;

                                        }

                                    }
                                }


                            }

                        }
                        if (conf.hasTest(CampaignConfig.TestType.WEB_TEST)) {// HTTPWEB MODULE

                            // The result is dereferenced without a null check below.
                            Database.HttpWebResultsFailed webFailed =
                                    (Database.HttpWebResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.WEB_TEST_FAILED);

                            JSONArray jsonArrayWebs = new JSONArray();
                            JSONObject jsonObjMainWeb = new JSONObject();


                            List<Database.HttpWebResultsFailed.HttpWebTestFailedIteration> failedIterations = webFailed.totalIterations;
                            int size = 0;
                            if (failedIterations != null)
                                size = failedIterations.size();
                            for (int i = 0; i < size; ++i) {
                                Database.HttpWebResultsFailed.HttpWebTestFailedIteration failedIteration = failedIterations.get(i);
                                JSONObject json = new JSONObject();

                                String cidSet = np.getCidBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                String cidVal = "";
                                if (cidSet.contains(";"))
                                    cidVal = cidSet.split(";")[0];
                                else cidVal = cidSet;


                                String latSet = np.getLatitude(failedIteration.getStarttime(), failedIteration.getEndtime());
                                String lonSet = np.getLongitude(failedIteration.getStarttime(), failedIteration.getEndtime());

                                String lat, lon;

                                if (latSet.contains(";"))
                                    lat = latSet.split(";")[0];
                                else lat = latSet;

                                if (lonSet.contains(";"))
                                    lon = lonSet.split(";")[0];
                                else lon = lonSet;

                                String rnsSet = np.getRncidBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                // Here each value is trimmed by its own ";" check, unlike the
                                // other sections, which key off the cell-id list.
                                if (rnsSet.contains(";")) {
                                    rnsSet = rnsSet.split(";")[0];
                                }
                                String networkTypeSet = np.getnetworkTypeBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (networkTypeSet.contains(";")) {
                                    networkTypeSet = networkTypeSet.split(";")[0];
                                }
                                String lacSet = np.getLacBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (lacSet.contains(";")) {
                                    lacSet = lacSet.split(";")[0];
                                }

                                String pscSet = np.getPscBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (pscSet.contains(";")) {
                                    pscSet = pscSet.split(";")[0];
                                }

                                String dataNetworkSet = np.getnetworkDataBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (dataNetworkSet.contains(";")) {
                                    dataNetworkSet = dataNetworkSet.split(";")[0];
                                }
                                String ltePciSet = np.getLtePciBetween(failedIteration.getStarttime(), failedIteration.getEndtime());
                                if (ltePciSet.contains(";")) {
                                    ltePciSet = ltePciSet.split(";")[0];
                                }

                                // The web and iperf sections take campaignName from conf, the
                                // stored config, rather than mConfig.
                                String extraData = cidVal + '/' + rnsSet + '/' + deviceName + '/' + PLMN + '/' + networkTypeSet + '/' + lacSet + '/' +
                                        pscSet + '/' + ltePciSet + '/' + dataNetworkSet + '/' + conf.campaignName + '/' + download + '/' + upload + '/' + httpdownload + '/' + httpupload + '/' + mobilenumber + '/' + lat + '/' + lon;

                                json.put("CampaignId", CampaignId);
                                json.put("Iteration", failedIteration.getIteration());
                                json.put("StartTime", failedIteration.getStarttime());
                                json.put("EndTime", failedIteration.getEndtime());
                                json.put("Status", failedIteration.getStatus());

                                json.put("TotalData", failedIteration.getData());

                                json.put("ResponseTime", failedIteration.getResponseTime());
                                json.put("VisibleTime", failedIteration.getVisibleTime());
                                json.put("PageLoadingTime", failedIteration.getPageLoadingTime());
                                json.put("TotalLoadingTime", failedIteration.getTotalPageLoading());

                                json.put("ExtraData", extraData);

                                jsonArrayWebs.put(i, json);
                            }
                            if (size > 0) {

                                jsonObjMainWeb.put("HttpWebTest", jsonArrayWebs);
                                String resultVector = jsonObjMainWeb.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                String Url = mServer_Url + "/service/testresults";
                                int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);
                                if (serviceAccess == 200) {
                                    failedtablempty = true;
                                    db_obj.deleteFailedTable(mContext, "HttpWebDetailsFailed");

                                } else {
                                    failedtablempty = false;

                                }
                            }
                        }
                        if (conf.hasTest(CampaignConfig.TestType.IPERF_TEST)) {// iperf MODULE
                            IperfResultsFailed ptFailed =
                                    (IperfResultsFailed) db_obj.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED);

                            JSONObject jsonObjMainWeb = new JSONObject();
                            JSONArray downloadJsonArrayWebs = new JSONArray();
                            JSONArray uploadJsonArrayWebs = new JSONArray();

                            List<IperfResultsFailed.IperfDetails> failedIterations = ptFailed.iperfDetailsList;
                            int size = 0;
                            if (failedIterations != null)
                                size = failedIterations.size();
                            for (int i = 0; i < size; ++i) {
                                IperfResultsFailed.IperfDetails failedIteration = failedIterations.get(i);
                                JSONObject json = new JSONObject();

                                String cidSet = np.getCidBetween(failedIteration.startTime, failedIteration.endTime);
                                String cidVal = "";
                                if (cidSet.contains(";"))
                                    cidVal = cidSet.split(";")[0];
                                else cidVal = cidSet;


                                String latSet = np.getLatitude(failedIteration.startTime,failedIteration.endTime);
                                String lonSet = np.getLongitude(failedIteration.startTime,failedIteration.endTime);

                                String lat, lon;

                                if (latSet.contains(";"))
                                    lat = latSet.split(";")[0];
                                else lat = latSet;

                                if (lonSet.contains(";"))
                                    lon = lonSet.split(";")[0];
                                else lon = lonSet;
                                uk.co.talridor.rantcell.freeapppro.common.Log.e("doInBackground: $iperfDetails" );
                                String rnsSet = np.getRncidBetween(failedIteration.startTime, failedIteration.endTime);
                                if (rnsSet.contains(";")) {
                                    rnsSet = rnsSet.split(";")[0];
                                }
                                String networkTypeSet = np.getnetworkTypeBetween(failedIteration.startTime, failedIteration.endTime);
                                if (networkTypeSet.contains(";")) {
                                    networkTypeSet = networkTypeSet.split(";")[0];
                                }
                                String lacSet = np.getLacBetween(failedIteration.startTime, failedIteration.endTime);
                                if (lacSet.contains(";")) {
                                    lacSet = lacSet.split(";")[0];
                                }

                                String pscSet = np.getPscBetween(failedIteration.startTime,failedIteration.endTime);
                                if (pscSet.contains(";")) {
                                    pscSet = pscSet.split(";")[0];
                                }

                                String dataNetworkSet = np.getnetworkDataBetween(failedIteration.startTime, failedIteration.endTime);
                                if (dataNetworkSet.contains(";")) {
                                    dataNetworkSet = dataNetworkSet.split(";")[0];
                                }
                                String ltePciSet = np.getLtePciBetween(failedIteration.startTime, failedIteration.endTime);
                                if (ltePciSet.contains(";")) {
                                    ltePciSet = ltePciSet.split(";")[0];
                                }

                                // The iperf ExtraData uses conf.phoneNumber where the other
                                // sections use mobilenumber.
                                String extraData = cidVal + '/' + rnsSet + '/' + deviceName + '/' + PLMN + '/' + networkTypeSet + '/' + lacSet + '/' +
                                        pscSet + '/' + ltePciSet + '/' + dataNetworkSet + '/' + conf.campaignName + '/' + download + '/' + upload + '/' + httpdownload + '/' + httpupload + '/' + conf.phoneNumber + '/' + lat + '/' + lon;

                                json.put("CampaignId", CampaignId);
                                json.put("Iteration", failedIteration.iteration);
                                json.put("StartTime", failedIteration.startTime);
                                json.put("EndTime", failedIteration.endTime);
                                json.put("Status", failedIteration.status);

                                String bitRate= failedIteration.bitRate;
                                String bitratenew = UtilsFunction.getbitrateUnitconversionforIperf(bitRate);
                                json.put("BitRate", bitratenew);

                                String transferdata= failedIteration.transferData;
                                // Transfer data and peak bit rate both go through the
                                // transfer-data unit helper. Only BitRate uses the bit-rate
                                // helper.
                                String transferdatanew = UtilsFunction.getTDunitconversionforIperf(transferdata);
                                json.put("TransferData", transferdatanew);

                                String peakbitrate= failedIteration.iperfDetailspeakbitRate;
                                String peakbitratenew = UtilsFunction.getTDunitconversionforIperf(peakbitrate);
                                json.put("PeakBitrate", peakbitratenew);
                                json.put("Jitter", failedIteration.jitter);
                                json.put("LossDatagram", failedIteration.lossDatagram);

                                json.put("IsUDP", failedIteration.isUDP);

                                json.put("ExtraData", extraData);


                                // Each iteration goes to exactly one array, chosen by its
                                // direction. Here put appends, so indexes do not follow i.
                                if (failedIteration.isDownload) {
                                    downloadJsonArrayWebs.put(json);
                                } else {
                                    uploadJsonArrayWebs.put(json);
                                }
                            }

                            if (downloadJsonArrayWebs.length() > 0) {
                                jsonObjMainWeb.put("IperfDownloadTest", downloadJsonArrayWebs);
                            }

                            if (uploadJsonArrayWebs.length() > 0) {
                                jsonObjMainWeb.put("IperfUploadTest", uploadJsonArrayWebs);
                            }

                            // The POST is made only when at least one direction has rows. A single
                            // 200 then deletes both the download and the upload tables.
                            if (jsonObjMainWeb.length() > 0) {
                                String resultVector = jsonObjMainWeb.toString();
                                String mServer_Url = ApplicationSettings.getPref("url_address", null);
                                String Url = mServer_Url + "/service/testresults";
                                int serviceAccess = HTTPUtils.postUploadToServer10secs(mContext, Url, resultVector);

                                if (serviceAccess == 200) {
                                    failedtablempty = true;
                                    db_obj.deleteFailedTable(mContext, "Iperf_Download_Result_Failed");
                                    db_obj.deleteFailedTable(mContext, "Iperf_Upload_Result_Failed");

                                } else {
                                    failedtablempty = false;

                                }
                            }
                        }
                    } catch (Throwable e) {
                        // any failure ends the upload; the config cursor is still closed below
                    }

                } catch (Throwable e) {
                    // any failure ends the upload; the config cursor is still closed below
                }

                // The cursor is closed on both the success path and the Throwable path, because
                // both catch blocks fall through to here.
                if (config != null)
                    config.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Without mDb no status is written and the wait thread is not started.
            if (mDb != null) {
                SharedPreferences mainPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor prefEditor = mainPref.edit();
                // The running flag is cleared and applied first. The editor is applied a second
                // time after the SSV flag may have been cleared.
                prefEditor.putBoolean("testRunningStatusnew", false);
                prefEditor.apply();
                if (mainPref.getBoolean("isSsvEnabled", false)) {
                    prefEditor.putBoolean("isSsvEnabled", false);
                }
                prefEditor.apply();

                // The campaign is recorded as ABORTED only when mErrId is campaign_aborted. Every
                // other id records COMPLETED.
                mDb.setCampaignStatus((mErrId == R.string.campaign_aborted) ?
                        Database.TestStatus.ABORTED : Database.TestStatus.COMPLETED);

                // The abort toast is shown only when the preference allows it.
                if (mErrId == R.string.campaign_aborted &&
                        PreferenceManager.getDefaultSharedPreferences(mContext).
                                getBoolean("showServerAbortToast", false)) {
                    showToast(mContext.getString(R.string.abort_test_received));
                }

                // The wait thread starts only after the final status has been written.
                mWaiter = new waitThread();
                mWaiter.start();
            }
        }
    }

    /**
     * Holds the database name and error id for the closing steps, storing them in the outer
     * Campaign.
     *
     * Background pass that re-uploads failed results, one table group after another, in this
     * order: campaign event rows, stream or plain campaign events, ping, call, SMS, FTP speed,
     * HTTP speed, stream, web and iperf. Each group is skipped when the campaign config does not
     * include that test. The single catch at the end means the first exception ends the whole
     * pass, so later groups wait for the next run.
     *
     * Runs when a campaign ends, and does nothing unless a database is open.
     */
    class FinalTask extends AsyncTask<Void, Integer, Void>{

        /**
         * These values are written into the outer instance, where FinalTaskWithoutServiceMode
         * later reads them. A later FinalTask overwrites them.
         */
        public FinalTask(String dbName, int errId) {
            mDbName = dbName;
            mErrId = errId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Upload to server if necessary

            writeToFile("Upload from final task");

            // Nothing is uploaded unless the user has enabled uploads and sending is currently
            // allowed. This check runs before any database or cursor is opened, so an early return
            // leaves nothing to close.
            if (!mUploadPref || !canSendData) {
                return null;
            }

            Database db = null;
            Cursor configCursor = null;

            try {
                // Opens its own handle by name for the duration of this task. The config cursor
                // read from it is closed in the finally block.
                db = Database.openDatabase(mContext, mDbName);

                // Looks up the radio parameters (cell id, LAC, PSC and the rest) recorded between
                // an iteration's start and end time, for the ExtraData strings built below.
                Database.NetParams params = new Database.NetParams(db);
                configCursor = db.getConfigCursor();
                // The test set comes from the stored config read through the cursor. The
                // instance's mConfig is still used for the campaign name and for the iperf check
                // in the campaign events loop.
                final CampaignConfig config = Database.getCampaignConfig(configCursor);

                String networkName = mNetworkMonitor.getOpName();
                // An empty operator name becomes "UNKNOWN", so networkType never ends in a bare
                // underscore. A null name is not handled here; it would throw and end the pass.
                if (networkName.equals("")) {
                    networkName = "UNKNOWN";
                }
                String mcc = mNetworkMonitor.getMcc();
                // MCC and MNC may be null when no operator is registered. They are replaced so the
                // concatenation below never produces "null".
                if (mcc == null) {
                    mcc = "UNKNOWN";
                }
                String mnc = mNetworkMonitor.getMnc();
                if (mnc == null) {
                    mnc = "UNKNOWN";
                }

                // Upload campaignEvents table to database

                // get preferences
                String userEmail = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);

                // Read table and create json data.
                String id = getDeviceId();
                // An empty device id falls back to a stored preference, so campaignId never starts
                // with "/".
                if(id.isEmpty()){
                    id = ApplicationSettings.getPref("null","empty");
                }
                // Example: id "abc" and a campaign date "D" give "abc/D". Every record in every
                // payload below carries this value.
                String campaignId = id + "/" + Database.getCampaignDate(configCursor);
                // Example: MCC "234", MNC "10" and name "Op" give "23410_Op".
                String networkType = mcc + mnc + "_" + networkName;
                String countryName = PreferenceManager
                        .getDefaultSharedPreferences(mContext)
                        .getString("ISP_COUNTRY", "unknown");
                final String device = getDeviceName();

                JSONObject jsonData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONArray jsonArray2 = new JSONArray();
                JSONArray jsonArray3 = new JSONArray();

                // At most 1500 rows are sent per pass. With 2000 failed rows, 1500 are sent now
                // and the remainder wait for a later run.
                int uploadInterval = 1500;
                int uploadCount;
                // Reads through the instance's mDb, not the db handle opened above.
                List<ContentValues> failedRows = Database.getAllCampaignEventsFailedRow(mDb);
                // A null list counts as zero rows, so the loop does not run and nothing is posted.
                int failedtesttable1contentvalue = failedRows != null ? failedRows.size() : 0;
                if(failedtesttable1contentvalue>uploadInterval){
                    uploadCount = 1500;
                }else {
                    uploadCount = failedtesttable1contentvalue;
                }

                for (int i = 0; i < uploadCount; i++) {
                    ContentValues content = failedRows.get(i);
                    // Row 0 is fetched on every iteration only so its "flag" can be read at the
                    // end of the loop. That read throws if row 0 has no flag.
                    ContentValues contentMessageType = failedRows.get(0);

                    JSONObject ceEvent = new JSONObject();
                    JSONObject fetchdata = new JSONObject();


                    ceEvent.put("CampaignId", campaignId);
                    // getAsLong(...).longValue() requires the row to contain "timestamp" and
                    // "iteration". A missing value throws and ends the whole pass.
                    ceEvent.put("TimeStamp", content.getAsLong("timestamp").longValue());
                    ceEvent.put("GENERATION", content.getAsString("GENERATION"));
                    ceEvent.put("DATA", content.getAsString("DATA"));
                    ceEvent.put("OPERATOR", content.getAsString("OPERATOR"));
                    ceEvent.put("OPERATORNAME", content.getAsString("OPERATORNAME"));
                    ceEvent.put("CID", content.getAsString("CID"));
                    ceEvent.put("RNCID", content.getAsString("RNCID"));
                    ceEvent.put("LAC", content.getAsString("LAC"));
                    ceEvent.put("RSSI", content.getAsString("RSSI"));
                    ceEvent.put("PSC", content.getAsString("PSC"));
                    ceEvent.put("ECNO", content.getAsString("ECNO"));
                    ceEvent.put("lteRSRP", content.getAsString("lteRSRP"));
                    ceEvent.put("lteRSRQ", content.getAsString("lteRSRQ"));
                    ceEvent.put("ltePCI", content.getAsString("ltePCI"));
                    // The JSON key is "lteSNR", but the value comes from the "SNR" column.
                    ceEvent.put("lteSNR", content.getAsString("SNR"));
                    ceEvent.put("lteCQI", content.getAsString("lteCQI"));
                    ceEvent.put("LONGITUDE", content.getAsString("LONGITUDE"));
                    ceEvent.put("LATITUDE", content.getAsString("LATITUDE"));
                    ceEvent.put("Iteration", content.getAsLong("iteration").longValue());
                    String testtypeofspeedtest;
                    // The result is discarded. The call still throws if the row has no "flag".
                    content.getAsLong("flag").longValue();
                    testtypeofspeedtest = content.getAsString("testtype");
                    ceEvent.put("TestType", testtypeofspeedtest);
                    ceEvent.put("UserEmail", userEmail);
                    ceEvent.put("nrCsiRsrp", content.getAsString("nrCsiRsrp"));
                    ceEvent.put("nrCsiRsrq", content.getAsString("nrCsiRsrq"));
                    ceEvent.put("nrCsiSinr", content.getAsString("nrCsiSinr"));
                    ceEvent.put("nrSsRsrp", content.getAsString("nrSsRsrp"));
                    ceEvent.put("nrSsRsrq", content.getAsString("nrSsRsrq"));
                    ceEvent.put("nrSsSinr", content.getAsString("nrSsSinr"));
                    ceEvent.put("nrPci", content.getAsString("nrPCI"));
                    ceEvent.put("nrArfcn", content.getAsString("nrArfcn"));
                    ceEvent.put("nrCi", content.getAsString("nrCi"));

                    ceEvent.put("lteEArfcn", content.getAsString("lteEarfcn"));
                    ceEvent.put("uArfcn", content.getAsString("utmsArfcn"));
                    ceEvent.put("bcchArfcn", content.getAsString("gsmArfcn"));
                    ceEvent.put("bsic", content.getAsString("BSIC"));
                    // The Wi-Fi SSID is read from the combined "SSID___BSSID" column.
                    ceEvent.put("wifiSSID", content.getAsString("SSID___BSSID"));
                    ceEvent.put("wifiFrequency", content.getAsString("Wifi_Frequency"));
                    ceEvent.put("wifiRssi", content.getAsString("Wifi_Rssi"));
                    ceEvent.put("wifiLinkSpeed", content.getAsString("Wifi_Link_Speed"));

                    ceEvent.put("CallType", content.getAsString("CallType"));
                    ceEvent.put("GpsSpeed", content.getAsString("GpsSpeed"));
                    ceEvent.put("GpsAltitude", content.getAsString("GpsAltitude"));

                    // fetchdata holds the service-mode record for the same row. It reuses the same
                    // CampaignId and TimeStamp so the two records can be matched.
                    fetchdata.put("CampaignId", campaignId);
                    fetchdata.put("TimeStamp", content.getAsLong("timestamp").longValue());

                    fetchdata.put("SINR", content.getAsString("SINR"));
                    fetchdata.put("BAND", content.getAsString("BAND"));
                    fetchdata.put("DLUL", content.getAsString("DLUL"));
                    fetchdata.put("BW", content.getAsString("BW"));
                    fetchdata.put("Tx_Pwr", content.getAsString("Tx_Pwr"));
                    fetchdata.put("uarfcn", content.getAsString("uarfcn"));
                    fetchdata.put("ECIo", content.getAsString("ECIo"));
                    fetchdata.put("RSCP_CPICH", content.getAsString("RSCP_CPICH"));

                    fetchdata.put("BCCH_arfcn", content.getAsString("BCCHarfcn"));
                    fetchdata.put("TCH_Rx_Lvl", content.getAsString("TCHRxLvl"));
                    fetchdata.put("Rx_Q", content.getAsString("RxQ"));
                    fetchdata.put("TX_PWR_Lvl", content.getAsString("TX_PWR_Lvl"));



                    // putting Iteration count

                    long iterationcount = content.getAsLong("iteration");
                    String testtype = content.getAsString("testtype");

                    fetchdata.put("Iteration", iterationcount);

                    String VC = content.getAsString("VC");
                    fetchdata.put("TestType", testtype);
                    // testtype must be non-null here. The VC value is sent only for call tests;
                    // every other test type sends "UNKNOWN".
                    if (testtype.equals("CallTest")){
                        fetchdata.put("VC", VC);
                    }else {
                        fetchdata.put("VC", "UNKNOWN");
                    }

                    fetchdata.put("RXSE", content.getAsString("RXSE"));
                    fetchdata.put("TXSE", content.getAsString("TXSE"));
                    fetchdata.put("RB", content.getAsString("RB"));
                    fetchdata.put("MAXRB", content.getAsString("MAXRB"));
                    fetchdata.put("RAC", content.getAsString("RAC"));
                    fetchdata.put("RRC", content.getAsString("RRC"));
                    fetchdata.put("RegistrationStatus", content.getAsString("REGSTATUS"));
                    fetchdata.put("RAT", content.getAsString("RAT"));
                    fetchdata.put("RxLvl", content.getAsString("RxLvl"));
                    fetchdata.put("NOM", content.getAsString("NOM"));
                    fetchdata.put("TimingAdvance", content.getAsString("TIMINGADV"));
                    fetchdata.put("FreqHoppingStatus", content.getAsString("FreqHopStatus"));
                    fetchdata.put("RSSI/TX", content.getAsString("RSSITX"));
                    fetchdata.put("SIB19", content.getAsString("SIB"));
                    fetchdata.put("MIMO MODE/MIMO RI", content.getAsString("MIMORI"));
                    fetchdata.put("Serving Cell ID", content.getAsString("SCID"));
                    fetchdata.put("Ant RSRP DIFF", content.getAsString("RSRPDIFF"));
                    fetchdata.put("Scell RSRP DIFF", content.getAsString("SCELLRSRPDIFF"));
                    fetchdata.put("CA", content.getAsString("CA"));
                    fetchdata.put("SC_NUM", content.getAsString("SCNUM"));
                    fetchdata.put("S1_BAND", content.getAsString("S1_BAND"));
                    // The S1, S2 and S3 "BW" keys are all read from the "_PW" columns.
                    fetchdata.put("S1_BW", content.getAsString("S1_PW"));
                    fetchdata.put("S1_DL", content.getAsString("S1_DL"));
                    fetchdata.put("S1_PCI", content.getAsString("S1_PCI"));
                    fetchdata.put("S1_TM", content.getAsString("S1_TM"));
                    fetchdata.put("S1_RSRP", content.getAsString("S1_RSRP"));
                    fetchdata.put("S1_RSRQ", content.getAsString("S1_RSRQ"));
                    fetchdata.put("S1_SINR", content.getAsString("S1_SINR"));
                    fetchdata.put("S2_BAND", content.getAsString("S2_BAND"));
                    fetchdata.put("S2_BW", content.getAsString("S2_PW"));
                    fetchdata.put("S2_DL", content.getAsString("S2_DL"));
                    fetchdata.put("S2_PCI", content.getAsString("S2_PCI"));
                    fetchdata.put("S2_TM", content.getAsString("S2_TM"));
                    fetchdata.put("S2_RSRP", content.getAsString("S2_RSRP"));
                    fetchdata.put("S2_RSRQ", content.getAsString("S2_RSRQ"));
                    fetchdata.put("S2_SINR", content.getAsString("S2_SINR"));
                    fetchdata.put("S3_BAND", content.getAsString("S3_BAND"));
                    fetchdata.put("S3_BW", content.getAsString("S3_PW"));
                    fetchdata.put("S3_DL", content.getAsString("S3_DL"));
                    fetchdata.put("S3_PCI", content.getAsString("S3_PCI"));
                    fetchdata.put("S3_TM", content.getAsString("S3_TM"));
                    fetchdata.put("S3_RSRP", content.getAsString("S3_RSRP"));
                    fetchdata.put("S3_RSRQ", content.getAsString("S3_RSRQ"));
                    fetchdata.put("S3_SINR", content.getAsString("S3_SINR"));
                    fetchdata.put("UserEmail", userEmail);

                    fetchdata.put("root_NrENDC", content.getAsString("root_NrENDC"));
                    fetchdata.put("root_NrscgFailureCause", content.getAsString("root_NrscgFailureCause"));
                    fetchdata.put("root_NrMSTC", content.getAsString("root_NrMSTC"));
                    fetchdata.put("root_NrBand", content.getAsString("root_NrBand"));
                    fetchdata.put("root_NrARFCN", content.getAsString("root_NrARFCN"));
                    fetchdata.put("root_NrPCI", content.getAsString("root_NrPCI"));
                    fetchdata.put("root_NrCHBW", content.getAsString("root_NrCHBW"));
                    fetchdata.put("root_NrBWP", content.getAsString("root_NrBWP"));
                    fetchdata.put("root_NrSRB", content.getAsString("root_NrSRB"));
                    fetchdata.put("root_NrSsb_Index", content.getAsString("root_NrSsb_Index"));
                    fetchdata.put("root_NrSsb_Rsrp", content.getAsString("root_NrSsb_Rsrp"));
                    fetchdata.put("root_NrSCS", content.getAsString("root_NrSCS"));
                    fetchdata.put("root_NrRSRP", content.getAsString("root_NrRSRP"));
                    fetchdata.put("root_NrRSRQ", content.getAsString("root_NrRSRQ"));
                    fetchdata.put("root_NrRSSI", content.getAsString("root_NrRSSI"));
                    fetchdata.put("root_NrAvg_RSRP", content.getAsString("root_NrAvg_RSRP"));
                    fetchdata.put("root_NrAvg_RSRQ", content.getAsString("root_NrAvg_RSRQ"));
                    fetchdata.put("root_NrAnt_RSRP_Diff", content.getAsString("root_NrAnt_RSRP_Diff"));
                    fetchdata.put("root_NrSinr", content.getAsString("root_NrSinr"));
                    fetchdata.put("root_NrRi", content.getAsString("root_NrRi"));
                    fetchdata.put("root_NrCqi", content.getAsString("root_NrCqi"));
                    fetchdata.put("root_NrAct_Ant", content.getAsString("root_NrAct_Ant"));
                    fetchdata.put("root_NrTx_Pwr", content.getAsString("root_NrTx_Pwr"));
                    fetchdata.put("root_NrEndc_Total_Tx_Pwr", content.getAsString("root_NrEndc_Total_Tx_Pwr"));
                    fetchdata.put("root_NrTotal_Download", content.getAsString("root_NrTotal_Download"));
                    fetchdata.put("root_NrTotal_Upload", content.getAsString("root_NrTotal_Upload"));
                    fetchdata.put("root_NrDownload", content.getAsString("root_NrDownload"));
                    fetchdata.put("root_NrLTE_Download", content.getAsString("root_NrLTE_Download"));
                    fetchdata.put("root_NrUpload", content.getAsString("root_NrUpload"));
                    fetchdata.put("root_NrLTE_Upload", content.getAsString("root_NrLTE_Upload"));
                    fetchdata.put("root_NrMCS_Dl_Ul", content.getAsString("root_NrMCS_Dl_Ul"));
                    fetchdata.put("root_NrNum_Layer", content.getAsString("root_NrNum_Layer"));
                    fetchdata.put("root_NrDl_Bler", content.getAsString("root_NrDl_Bler"));
                    fetchdata.put("root_NrPdsch_Sinr", content.getAsString("root_NrPdsch_Sinr"));
                    fetchdata.put("root_NrDrb_Type", content.getAsString("root_NrDrb_Type"));
                    fetchdata.put("root_BestSsbIndexNr", content.getAsString("root_NrBestSsbIndex"));
                    fetchdata.put("root_BestRsrpNRr", content.getAsString("root_NrBestRsrp"));
                    fetchdata.put("root_DlMcs1", content.getAsString("root_DlMcs1"));
                    fetchdata.put("root_DlMcs2", content.getAsString("root_DlMcs2"));
                    fetchdata.put("root_UlMcs1", content.getAsString("root_UlMcs1"));
                    fetchdata.put("root_PCellTM", content.getAsString("root_PCell_TM"));

                    contentMessageType.getAsInteger("flag").intValue();

                    // Writing at index i keeps event order equal to row order. Because i runs from
                    // 0 without gaps, the array stays dense.
                    jsonArray.put(i, ceEvent);
                    // Unboxing throws if the column is null. Only rows with service mode enabled
                    // add a ServiceModeLogs entry, so that array can be shorter than
                    // NetworkCampaignEvents.
                    boolean iscampintoAfter = content.getAsBoolean("isServiceModeEnabled");
                    if(iscampintoAfter){
                        jsonArray2.put(fetchdata);
                    }
                    // Neighbour cell entries for this row are appended to jsonArray3, tagged with
                    // the same campaignId.
                    addedNeighbourCellInfoToArrayList(jsonArray3,content,campaignId);

                    Log.d("indoor4", "doInBackground: "+jsonArray);
                }


                // The payload is built only when at least one row was read.
                if (uploadCount > 0) {
                    jsonData.put("NetworkCampaignEvents", jsonArray);
                    jsonData.put("ServiceModeLogs", jsonArray2);
                    jsonData.put("NeighbourCellInfo", jsonArray3);

                    String ce_data = jsonData.toString();
                    final String url = ApplicationSettings.getPref("url_address", null);  // Endpoint Address
                    try {
                        // The flag is raised before the posting step, and lowered when that
                        // step ends or throws.
                        waitingForReply = true;
                        writeToFile("CE table posting initiated in FinalTask function!");

                        mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);
                        waitingForReply = false;

                    } catch (Exception ex) {

                        waitingForReply = false;
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", ex);

                        writeToFile("Got exception for campaign events post and exception is" + ex);

                    }
                }

                // Upload stream campaign events, otherwise the plain campaign events
                if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                    JSONArray jsonArray5 = new JSONArray();
                    JSONObject jsonData5 = new JSONObject();
                    List<ContentValues> streamEvents = Database.getAllStreamCampaignEventsFailed(db);
                    int failedtesttable5contentvalue = streamEvents != null ? streamEvents.size() : 0;
                    if(failedtesttable5contentvalue>uploadInterval){
                        uploadCount = 1500;
                    }else {
                        uploadCount = failedtesttable5contentvalue;
                    }

                    for (int i = 0; i < uploadCount; i++) {
                        ContentValues content = streamEvents.get(i);
                        ContentValues contentMessageType = streamEvents.get(0);

                        JSONObject streamEvent = new JSONObject();

                        streamEvent.put("CampaignId", campaignId);
                        streamEvent.put("TimeStamp", content.getAsLong("timestamp").longValue());
                        streamEvent.put("DlByteRate", content.getAsString("dlbyterate"));
                        streamEvent.put("Coordinate", content.getAsString("coordinate"));
                        streamEvent.put("Status", content.getAsString("streamteststatus"));
                        streamEvent.put("Iteration", content.getAsLong("iteration").longValue());
                        streamEvent.put("Resolution", content.getAsString("videoresolution"));
                        streamEvent.put("UserEmail", userEmail);
                        // Both flag reads are discarded, but each throws if its row lacks "flag".
                        content.getAsInteger("flag").intValue();
                        contentMessageType.getAsInteger("flag").intValue();
                        jsonArray5.put(i, streamEvent);
                    }
                    if (uploadCount > 0) {
                        jsonData5.put("StreamCampaignEvents", jsonArray5);
                        String stream_ce_data = jsonData5.toString();
                        final String url = ApplicationSettings.getPref("url_address", null);  // Endpoint Address
                        try {
                            writeToFile("CE table posting initiated in Final task (only ce) function!");
                        } catch (Exception ex) {
                            uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", ex);
                            writeToFile("Got exception for campaign events post and exception is" + ex);
                        }
                    }
                }else {
                    JSONArray jsonArray5 = new JSONArray();
                    JSONObject jsonData5 = new JSONObject();
                    List<ContentValues> campaignEvents = db.getAllCampaignEventsFailed(db);
                    int failedtesttable5contentvalue = campaignEvents != null ? campaignEvents.size() : 0;
                    if(failedtesttable5contentvalue>uploadInterval){
                        uploadCount = 1500;
                    }else {
                        uploadCount = failedtesttable5contentvalue;
                    }



                    for (int i = 0; i < uploadCount; i++) {
                        ContentValues content = campaignEvents.get(i);
                        ContentValues contentMessageType = campaignEvents.get(0);

                        JSONObject ceEvent = new JSONObject();

                        ceEvent.put("CampaignId", campaignId);
                        ceEvent.put("TimeStamp", content.getAsLong("timestamp").longValue());
                        // "Param", "Value" and "Coordinate" are filled from the "value",
                        // "coordinate" and "param" columns respectively.
                        ceEvent.put("Param", content.getAsString("value"));
                        ceEvent.put("Value", content.getAsString("coordinate"));
                        ceEvent.put("Coordinate", content.getAsString("param"));
                        // Iperf fields are added only when the instance config includes an iperf
                        // test. The bitrate passes through the same unit conversion used for the
                        // iperf table upload.
                        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)){

                            String bitrate = (content.getAsString("BitRate"));
                            String jitter =content.getAsString("jitter");
                            String datagrams =content.getAsString("loss_VS_Total_DataGrams");
                            bitrate = UtilsFunction.getbitrateUnitconversionforIperf(bitrate);
                            ceEvent.put("IperfJitter", jitter);
                            ceEvent.put("datagrams", datagrams);
                            ceEvent.put("Bitrate", bitrate);

                        }

                        ceEvent.put("Iteration", content.getAsLong("iteration").longValue());
                        ceEvent.put("TestType", content.getAsString("testtype"));
                        ceEvent.put("UserEmail", userEmail);
                        content.getAsInteger("flag").intValue();
                        contentMessageType.getAsInteger("flag").intValue();
                        jsonArray5.put(i, ceEvent);
                        Log.d("indoor5", "doInBackground: "+jsonArray5);
                    }
                    if (uploadCount > 0) {
                        jsonData5.put("CampaignEvents", jsonArray5);
                        String ce_data = jsonData5.toString();
                        final String url = ApplicationSettings.getPref("url_address", null);  // Endpoint Address
                        try {
                            writeToFile("CE table posting initiated in Final task (only ce) function!");
                        } catch (Exception ex) {
                            uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", ex);
                            writeToFile("Got exception for campaign events post and exception is" + ex);
                        }
                    }

                }

                // Upload PingResults table
                if (config.hasTest(CampaignConfig.TestType.PING_TEST)) {
                    // The cast assumes getFailedResults returns this subtype for the ping key. Any
                    // other type throws ClassCastException and ends the pass.
                    Database.PingResultsFailed ping = (Database.PingResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.PING_TEST_FAILED);

                    JSONArray jsonArray6 = new JSONArray();
                    JSONObject jsonData6 = new JSONObject();

                    // Dereferences ping without a null check. A null result throws and ends the
                    // pass.
                    List<Database.PingResultsFailed.PingTestFailedIteration> list = ping.iterations;
                    int size = list != null ? list.size() : 0;


                    for (int i = 0; i < size; i++) {
                        Database.PingResultsFailed.PingTestFailedIteration iteration = list.get(i);
                        JSONObject pingEvent = new JSONObject();

                        // attach all the information
                        String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                        // A window that spans several cells comes back ";"-separated. Only the
                        // first value is kept. For example, "101;102" becomes "101".
                        String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;
                        String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                        String lng = params.getLongitude(iteration.starttime, iteration.endtime);


                        if (lat.contains(";")) {
                            lat = lat.split(";")[0];
                        }
                        if (lng.contains(";")) {
                            lng = lng.split(";")[0];
                        }

                        Log.d("Campaign", "doInBackground: "+ iteration);

                        String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                        if (rncId.contains(";")) {
                            rncId = rncId.split(";")[0];
                        }

                        String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                        if (nwtype.contains(";")) {
                            nwtype = nwtype.split(";")[0];
                        }
                        String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                        if (lac.contains(";")) {
                            lac = lac.split(";")[0];
                        }
                        String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                        if (psc.contains(";")) {
                            psc = psc.split(";")[0];
                        }
                        String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                        if (enodeBId.contains(";")) {
                            enodeBId = enodeBId.split(";")[0];
                        }
                        String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                        if (networkMeasureValue.contains(";")) {
                            networkMeasureValue = networkMeasureValue.split(";")[0];
                        }


                        // ExtraData is 17 fields joined by "/" in this fixed order: cell, RNC,
                        // device, networkType, nwtype, LAC, PSC, eNodeB/PCI, measure, campaign
                        // name, download, upload, HTTP download, HTTP upload, mobile number,
                        // latitude, longitude. A value that itself contains "/" shifts every later
                        // field. A null field is written as "null". The same layout is repeated in
                        // every block below.
                        StringBuilder extraData = new StringBuilder();
                        extraData.append(cellId);
                        extraData.append("/");
                        extraData.append(rncId);
                        extraData.append("/");
                        extraData.append(device);
                        extraData.append("/");
                        extraData.append(networkType);
                        extraData.append("/");
                        extraData.append(nwtype);
                        extraData.append("/");
                        extraData.append(lac);
                        extraData.append("/");
                        extraData.append(psc);
                        extraData.append("/");
                        extraData.append(enodeBId);
                        extraData.append("/");
                        extraData.append(networkMeasureValue);
                        extraData.append("/");
                        extraData.append(mConfig.campaignName);
                        extraData.append("/");
                        extraData.append(download);
                        extraData.append("/");
                        extraData.append(upload);
                        extraData.append("/");
                        extraData.append(httpdownload);
                        extraData.append("/");
                        extraData.append(httpupload);
                        extraData.append("/");
                        extraData.append(mobilenumber);
                        extraData.append("/");
                        extraData.append(lat);
                        extraData.append("/");
                        extraData.append(lng);

                        pingEvent.put("CampaignId", campaignId);
                        pingEvent.put("Iteration", iteration.iteration);
                        pingEvent.put("StartTime", iteration.starttime);
                        pingEvent.put("EndTime", iteration.endtime);
                        pingEvent.put("Status", iteration.status);
                        pingEvent.put("RTTAvg", iteration.avg);
                        pingEvent.put("RTTMin", iteration.min);
                        pingEvent.put("RTTMax", iteration.max);
                        pingEvent.put("Sent", iteration.sent);
                        pingEvent.put("Received", iteration.received);
                        pingEvent.put("Lost", iteration.lost);
                        pingEvent.put("ExtraData", extraData.toString());

                        jsonArray6.put(i, pingEvent);
                    }

                    if (size > 0) {
                        jsonData6.put("PingTest", jsonArray6);

                        String ce_ping_data = jsonData6.toString();
                        // The results endpoint is the stored base address plus
                        // "/service/testresults". If the preference is null, the URL text starts
                        // with "null".
                        final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";  // Endpoint Address
                        int response_code;
                        // Posts with the 10-second variant. Only a 200 response deletes the failed
                        // table, so any other code leaves the rows to be retried on a later run.
                        response_code = HTTPUtils.postUploadToServer10secs(mContext, url, ce_ping_data);
                        // The return value is not used.
                        Database.getCampaignStatus(configCursor);
                        if (response_code== 200) {
                            // failedtablempty holds the outcome of the most recent upload only. A
                            // later block overwrites it.
                            failedtablempty = true;
                            db.deleteFailedTable(mContext, "ping_test_failed");
                        } else {
                            failedtablempty = false;
                        }
                    }
                }

                // upload call test results
                {
                    // Only call results are sent in this block. A null result skips it without
                    // error.
                    if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                        // For call test, upload only CallTest table
                        final Database.CallTestResultsFailed result = (Database.CallTestResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.CALL_TEST_FAILED);
                        if (result != null) {
                            JSONArray jsonArray4 = new JSONArray();
                            JSONObject jsonData4 = new JSONObject();

                            List<Database.CallTestResultsFailed.CallTestIterationFailed> list1 = result.iterations;
                            int size1 = list1 != null ? list1.size() : 0;

                            for (int i = 0; i < size1; i++) {
                                JSONObject callEvent = new JSONObject();

                                Database.CallTestResultsFailed.CallTestIterationFailed call = list1.get(i);

                                String cidBetween = params.getCidBetween(call.startTime, call.endTime);
                                String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                String lat = params.getLatitude(call.startTime, call.endTime);
                                String lng = params.getLongitude(call.startTime, call.endTime);

                                if (lat.contains(";")) {
                                    lat = lat.split(";")[0];
                                }
                                if (lng.contains(";")) {
                                    lng = lng.split(";")[0];
                                }

                                String rncId = params.getRncidBetween(call.startTime, call.endTime);
                                if (rncId.contains(";")) {
                                    rncId = rncId.split(";")[0];
                                }
                                String nwtype =  params.getnetworkTypeBetween(call.startTime, call.endTime);
                                if (nwtype.contains(";")) {
                                    nwtype = nwtype.split(";")[0];
                                }

                                String lac =  params.getLacBetween(call.startTime, call.endTime);
                                if (lac.contains(";")) {
                                    lac = lac.split(";")[0];
                                }
                                String psc =  params.getPscBetween(call.startTime, call.endTime);
                                if (psc.contains(";")) {
                                    psc = psc.split(";")[0];
                                }
                                String enodeBId = params.getLtePciBetween(call.startTime, call.endTime);
                                if (enodeBId.contains(";")) {
                                    enodeBId = enodeBId.split(";")[0];
                                }
                                String networkMeasureValue = params.getnetworkDataBetween(call.startTime, call.endTime);
                                if (networkMeasureValue.contains(";")) {
                                    networkMeasureValue = networkMeasureValue.split(";")[0];
                                }

                                StringBuilder extraData = new StringBuilder();
                                extraData.append(cellId);
                                extraData.append("/");
                                extraData.append(rncId);
                                extraData.append("/");
                                extraData.append(device);
                                extraData.append("/");
                                extraData.append(networkType);
                                extraData.append("/");
                                extraData.append(nwtype);
                                extraData.append("/");
                                extraData.append(lac);
                                extraData.append("/");
                                extraData.append(psc);
                                extraData.append("/");
                                extraData.append(enodeBId);
                                extraData.append("/");
                                extraData.append(networkMeasureValue);
                                extraData.append("/");
                                extraData.append(mConfig.campaignName);
                                extraData.append("/");
                                extraData.append(download);
                                extraData.append("/");
                                extraData.append(upload);
                                extraData.append("/");
                                extraData.append(httpdownload);
                                extraData.append("/");
                                extraData.append(httpupload);
                                extraData.append("/");
                                extraData.append(mobilenumber);
                                extraData.append("/");
                                extraData.append(lat);
                                extraData.append("/");
                                extraData.append(lng);

                                callEvent.put("CampaignId", campaignId);
                                callEvent.put("Iteration", call.iteration);
                                callEvent.put("StartTime", call.startTime);
                                callEvent.put("EndTime", call.endTime);
                                callEvent.put("Duration", call.duration);
                                callEvent.put("SetupTime", call.setupTime);
                                callEvent.put("Status", call.status);
                                callEvent.put("ExtraData", extraData.toString());

                                jsonArray4.put(i, callEvent);
                            }

                            if (size1 > 0) {
                                jsonData4.put("CallTest", jsonArray4);

                                String callTestData = jsonData4.toString();
                                final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";  // Endpoint Address
                                int response_code;
                                response_code = HTTPUtils.postUploadToServer10secs(mContext, url, callTestData);
                                writeToFile("Sening call Test to url" + url + "And test data is " + callTestData);
                                Database.getCampaignStatus(configCursor);
                                if (response_code == 200) {
                                    writeToFile("Call Test Deletion " + callTestData + "and whole row 2 " );
                                    failedtablempty = true;
                                    db.deleteFailedTable(mContext, "call_test_failed");
                                } else {
                                    failedtablempty = false;
                                    writeToFile("Call Test status is failure and not deleting failed table" );
                                }
                            }
                        }
                    }
                }





              // upload sms test results
                if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                    // For sms test, upload only SmsTest table
                    final Database.SmsTestResultsFailed result = (Database.SmsTestResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.SMS_TEST_FAILED);
                    if (result != null) {
                        JSONArray smsArray = new JSONArray();
                        JSONObject smsData = new JSONObject();
                        List<Database.SmsTestResultsFailed.SmsTestIterationFailed> list = result.iterations;
                        int size = list != null ? list.size() : 0;

                        for (int i = 0; i < size; i++) {
                            JSONObject smsEvent = new JSONObject();

                            Database.SmsTestResultsFailed.SmsTestIterationFailed sms = list.get(i);
                            String status;
                            // ReceivedStatus is derived here. Any positive received time means
                            // "Success". Otherwise the status is "No network" when the send
                            // reported exactly that, and "TimeOut" in all other cases. sentStatus
                            // must be non-null when receivedTime is not positive.
                            if (sms.receivedTime > 0) {
                                status = "Success";
                            } else {
                                if (sms.sentStatus.equals("No network")) {
                                    status = "No network";
                                } else {
                                    status = "TimeOut";
                                }
                            }

                            String cidBetween = params.getCidBetween(sms.startTime, sms.endTime);
                            String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                            String lat = params.getLatitude(sms.startTime, sms.endTime);
                            String lng = params.getLongitude(sms.startTime, sms.endTime);

                            if (lat.contains(";")) {
                                lat = lat.split(";")[0];
                            }
                            if (lng.contains(";")) {
                                lng = lng.split(";")[0];
                            }

                            String rncId =  params.getRncidBetween(sms.startTime, sms.endTime);
                            if (rncId.contains(";")) {
                                rncId = rncId.split(";")[0];
                            }

                            String nwtype =  params.getnetworkTypeBetween(sms.startTime, sms.endTime);
                            if (nwtype.contains(";")) {
                                nwtype = nwtype.split(";")[0];
                            }

                            String lac =  params.getLacBetween(sms.startTime, sms.endTime);
                            if (lac.contains(";")) {
                                lac = lac.split(";")[0];
                            }
                            String psc =  params.getPscBetween(sms.startTime, sms.endTime);
                            if (psc.contains(";")) {
                                psc = psc.split(";")[0];
                            }
                            String enodeBId = params.getLtePciBetween(sms.startTime, sms.endTime);
                            if (enodeBId.contains(";")) {
                                enodeBId = enodeBId.split(";")[0];
                            }
                            String networkMeasureValue = params.getnetworkDataBetween(sms.startTime, sms.endTime);
                            if (networkMeasureValue.contains(";")) {
                                networkMeasureValue = networkMeasureValue.split(";")[0];
                            }

                            StringBuilder extraData = new StringBuilder();
                            extraData.append(cellId);
                            extraData.append("/");
                            extraData.append(rncId);
                            extraData.append("/");
                            extraData.append(device);
                            extraData.append("/");
                            extraData.append(networkType);
                            extraData.append("/");
                            extraData.append(nwtype);
                            extraData.append("/");
                            extraData.append(lac);
                            extraData.append("/");
                            extraData.append(psc);
                            extraData.append("/");
                            extraData.append(enodeBId);
                            extraData.append("/");
                            extraData.append(networkMeasureValue);
                            extraData.append("/");
                            extraData.append(mConfig.campaignName);
                            extraData.append("/");
                            extraData.append(download);
                            extraData.append("/");
                            extraData.append(upload);
                            extraData.append("/");
                            extraData.append(httpdownload);
                            extraData.append("/");
                            extraData.append(httpupload);
                            extraData.append("/");
                            extraData.append(mobilenumber);
                            extraData.append("/");
                            extraData.append(lat);
                            extraData.append("/");
                            extraData.append(lng);

                            smsEvent.put("CampaignId", campaignId);
                            smsEvent.put("Iteration", sms.iteration);
                            smsEvent.put("StartTime", sms.startTime);
                            smsEvent.put("EndTime", sms.endTime);
                            smsEvent.put("Duration", sms.duration);
                            smsEvent.put("SentTime", sms.sentTime);
                            smsEvent.put("SentStatus", sms.sentStatus);
                            smsEvent.put("ReceivedTime", sms.receivedTime);

                            smsEvent.put("ReceivedStatus", status);
                            smsEvent.put("Status", sms.status);
                            smsEvent.put("ExtraData", extraData.toString());
                            smsArray.put(i, smsEvent);
                        }

                        if (size > 0) {
                            smsData.put("SmsTest", smsArray);

                            String sms_data = smsData.toString();
                            final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";

                            int response_code;
                            // SMS uses the plain postUploadToServer call, not the 10-second
                            // variant used by the other blocks.
                            response_code = HTTPUtils.postUploadToServer(mContext, url, sms_data);
                            Database.getCampaignStatus(configCursor);
                            if (response_code == 200) {
                                failedtablempty = true;
                                db.deleteFailedTable(mContext, "sms_test_failed");
                            } else {
                                failedtablempty = false;
                            }
                        }
                    }
                }


                //Upload SpeedTestResult table
                if (config.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                    // For Speed test, upload only SpeedTest table
                    final Database.SpeedTestResultFailed result = (Database.SpeedTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.SPEED_TEST_FAILED);
                    if (result != null) {
                        // download
                        {
                            // Download and upload lists are handled and deleted independently. One
                            // can succeed while the other is kept for a retry.
                            if (result.dlResult != null) {
                                JSONArray jsonArray1 = new JSONArray();
                                JSONObject jsonData1 = new JSONObject();
                                List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> list = result.dlResult.iterations;

                                int size = list != null ? list.size() : 0;

                                for (int i = 0; i < size; i++) {
                                    Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed iteration = list.get(i);
                                    JSONObject dlEvent = new JSONObject();

                                    // attach all the information

                                    String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                    String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                    String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                    String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                    if (lat.contains(";")) {
                                        lat = lat.split(";")[0];
                                    }
                                    if (lng.contains(";")) {
                                        lng = lng.split(";")[0];
                                    }

                                    String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                    if (rncId.contains(";")) {
                                        rncId = rncId.split(";")[0];
                                    }

                                    String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                    if (nwtype.contains(";")) {
                                        nwtype = nwtype.split(";")[0];
                                    }

                                    String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                    if (lac.contains(";")) {
                                        lac = lac.split(";")[0];
                                    }
                                    String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                    if (psc.contains(";")) {
                                        psc = psc.split(";")[0];
                                    }
                                    String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                    if (enodeBId.contains(";")) {
                                        enodeBId = enodeBId.split(";")[0];
                                    }
                                    String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                    if (networkMeasureValue.contains(";")) {
                                        networkMeasureValue = networkMeasureValue.split(";")[0];
                                    }

                                    StringBuilder extraData = new StringBuilder();
                                    extraData.append(cellId);
                                    extraData.append("/");
                                    extraData.append(rncId);
                                    extraData.append("/");
                                    extraData.append(device);
                                    extraData.append("/");
                                    extraData.append(networkType);
                                    extraData.append("/");
                                    extraData.append(nwtype);
                                    extraData.append("/");
                                    extraData.append(lac);
                                    extraData.append("/");
                                    extraData.append(psc);
                                    extraData.append("/");
                                    extraData.append(enodeBId);
                                    extraData.append("/");
                                    extraData.append(networkMeasureValue);
                                    extraData.append("/");
                                    extraData.append(mConfig.campaignName);
                                    extraData.append("/");
                                    extraData.append(download);
                                    extraData.append("/");
                                    extraData.append(upload);
                                    extraData.append("/");
                                    extraData.append(httpdownload);
                                    extraData.append("/");
                                    extraData.append(httpupload);
                                    extraData.append("/");
                                    extraData.append(mobilenumber);
                                    extraData.append("/");
                                    extraData.append(lat);
                                    extraData.append("/");
                                    extraData.append(lng);

                                    dlEvent.put("CampaignId", campaignId);
                                    dlEvent.put("Iteration", iteration.iteration);
                                    dlEvent.put("StartTime", iteration.starttime);
                                    dlEvent.put("EndTime", iteration.endtime);
                                    dlEvent.put("Status", iteration.status);
                                    dlEvent.put("AvgBps", iteration.avgBps);
                                    dlEvent.put("PeakBps", iteration.peakBps);
                                    // ftpConnectionTime must contain at least one "/". For
                                    // example, "120/340" gives DET "120" and FSA "340". Without a
                                    // "/", split[1] throws and ends the whole pass.
                                    String[] split = (iteration.ftpConnectionTime.split("/"));
                                    dlEvent.put("DET", split[0]);
                                    dlEvent.put("FSA", split[1]);


                                    dlEvent.put("TotalBytes", iteration.totalBytes);
                                    dlEvent.put("TotalTime", iteration.totalTime);
                                    dlEvent.put("ExtraData", extraData.toString());

                                    jsonArray1.put(i, dlEvent);
                                }

                                if (size > 0) {
                                    jsonData1.put("DownloadTest", jsonArray1);

                                    String download_ce_data = jsonData1.toString();
                                    final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                    int response_code;
                                    response_code = HTTPUtils.postUploadToServer10secs(mContext, url, download_ce_data);
                                    Database.getCampaignStatus(configCursor);
                                    if (response_code == 200) {
                                        failedtablempty = true;
                                        db.deleteFailedTable(mContext, "download_result_failed");
                                    } else {
                                        failedtablempty = false;
                                    }
                                }
                            }
                        }

                        // upload
                        {
                            if (result.ulResult != null) {
                                JSONArray jsonArray1 = new JSONArray();
                                JSONObject jsonData1 = new JSONObject();
                                List<Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed> list = result.ulResult.iterations;

                                int size = list != null ? list.size() : 0;

                                for (int i = 0; i < size; i++) {
                                    Database.SpeedTestResultFailed.FtpResult.SpeedTestIterationFailed iteration = list.get(i);
                                    JSONObject ulEvent = new JSONObject();

                                    // attach all the information
                                    String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                    String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                    String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                    String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                    if (lat.contains(";")) {
                                        lat = lat.split(";")[0];
                                    }
                                    if (lng.contains(";")) {
                                        lng = lng.split(";")[0];
                                    }

                                    String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                    if (rncId.contains(";")) {
                                        rncId = rncId.split(";")[0];
                                    }

                                    String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                    if (nwtype.contains(";")) {
                                        nwtype = nwtype.split(";")[0];
                                    }

                                    String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                    if (lac.contains(";")) {
                                        lac = lac.split(";")[0];
                                    }
                                    String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                    if (psc.contains(";")) {
                                        psc = psc.split(";")[0];
                                    }
                                    String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                    if (enodeBId.contains(";")) {
                                        enodeBId = enodeBId.split(";")[0];
                                    }
                                    String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                    if (networkMeasureValue.contains(";")) {
                                        networkMeasureValue = networkMeasureValue.split(";")[0];
                                    }

                                    StringBuilder extraData = new StringBuilder();
                                    extraData.append(cellId);
                                    extraData.append("/");
                                    extraData.append(rncId);
                                    extraData.append("/");
                                    extraData.append(device);
                                    extraData.append("/");
                                    extraData.append(networkType);
                                    extraData.append("/");
                                    extraData.append(nwtype);
                                    extraData.append("/");
                                    extraData.append(lac);
                                    extraData.append("/");
                                    extraData.append(psc);
                                    extraData.append("/");
                                    extraData.append(enodeBId);
                                    extraData.append("/");
                                    extraData.append(networkMeasureValue);
                                    extraData.append("/");
                                    extraData.append(mConfig.campaignName);
                                    extraData.append("/");
                                    extraData.append(download);
                                    extraData.append("/");
                                    extraData.append(upload);
                                    extraData.append("/");
                                    extraData.append(httpdownload);
                                    extraData.append("/");
                                    extraData.append(httpupload);
                                    extraData.append("/");
                                    extraData.append(mobilenumber);
                                    extraData.append("/");
                                    extraData.append(lat);
                                    extraData.append("/");
                                    extraData.append(lng);

                                    ulEvent.put("CampaignId", campaignId);
                                    ulEvent.put("Iteration", iteration.iteration);
                                    ulEvent.put("StartTime", iteration.starttime);
                                    ulEvent.put("EndTime", iteration.endtime);
                                    ulEvent.put("Status", iteration.status);
                                    ulEvent.put("AvgBps", iteration.avgBps);
                                    ulEvent.put("PeakBps", iteration.peakBps);
                                    String[] split = (iteration.ftpConnectionTime.split("/"));
                                    ulEvent.put("DET", split[0]);
                                    ulEvent.put("FSA", split[1]);

                                    ulEvent.put("TotalBytes", iteration.totalBytes);
                                    ulEvent.put("TotalTime", iteration.totalTime);
                                    ulEvent.put("ExtraData", extraData.toString());
                                    jsonArray1.put(i, ulEvent);
                                }

                                if (size > 0) {
                                    jsonData1.put("UploadTest", jsonArray1);

                                    String upload_ce_data = jsonData1.toString();
                                    final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                    int response_code;
                                    response_code = HTTPUtils.postUploadToServer10secs(mContext, url, upload_ce_data);
                                    Database.getCampaignStatus(configCursor);
                                    if (response_code== 200) {
                                        failedtablempty = true;
                                        db.deleteFailedTable(mContext, "upload_result_failed");
                                    } else {
                                        failedtablempty = false;
                                    }
                                }
                            }
                        }
                    }
                }

                //HTTPSpeedTestResults result upload
                {
                    if (config.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                        // For HTTP speed test, upload only HttpSpeedTest table
                        final Database.HttpSpeedTestResultFailed result = (Database.HttpSpeedTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.HTTPSPEED_TEST_FAILED);
                        if (result != null) {
                            // download
                            {
                                if (result.dlResult != null) {
                                    JSONArray jsonArray1 = new JSONArray();
                                    JSONObject jsonData1 = new JSONObject();
                                    List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> list = result.dlResult.iterations;
                                    // There is no null check on the list here, unlike the FTP
                                    // blocks. A null iterations list throws.
                                    int size = list.size();
                                    for (int i = 0; i < size; i++) {
                                        Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed iteration = list.get(i);
                                        JSONObject dlEvent = new JSONObject();

                                        // attach all the information
                                        String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                        String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                        String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                        String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                        if (lat.contains(";")) {
                                            lat = lat.split(";")[0];
                                        }
                                        if (lng.contains(";")) {
                                            lng = lng.split(";")[0];
                                        }

                                        String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                        if (rncId.contains(";")) {
                                            rncId = rncId.split(";")[0];
                                        }

                                        String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                        if (nwtype.contains(";")) {
                                            nwtype = nwtype.split(";")[0];
                                        }

                                        String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                        if (lac.contains(";")) {
                                            lac = lac.split(";")[0];
                                        }
                                        String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                        if (psc.contains(";")) {
                                            psc = psc.split(";")[0];
                                        }
                                        String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                        if (enodeBId.contains(";")) {
                                            enodeBId = enodeBId.split(";")[0];
                                        }
                                        String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                        if (networkMeasureValue.contains(";")) {
                                            networkMeasureValue = networkMeasureValue.split(";")[0];
                                        }

                                        StringBuilder extraData = new StringBuilder();
                                        extraData.append(cellId);
                                        extraData.append("/");
                                        extraData.append(rncId);
                                        extraData.append("/");
                                        extraData.append(device);
                                        extraData.append("/");
                                        extraData.append(networkType);
                                        extraData.append("/");
                                        extraData.append(nwtype);
                                        extraData.append("/");
                                        extraData.append(lac);
                                        extraData.append("/");
                                        extraData.append(psc);
                                        extraData.append("/");
                                        extraData.append(enodeBId);
                                        extraData.append("/");
                                        extraData.append(networkMeasureValue);
                                        extraData.append("/");
                                        extraData.append(mConfig.campaignName);
                                        extraData.append("/");
                                        extraData.append(download);
                                        extraData.append("/");
                                        extraData.append(upload);
                                        extraData.append("/");
                                        extraData.append(httpdownload);
                                        extraData.append("/");
                                        extraData.append(httpupload);
                                        extraData.append("/");
                                        extraData.append(mobilenumber);
                                        extraData.append("/");
                                        extraData.append(lat);
                                        extraData.append("/");
                                        extraData.append(lng);


                                        // attach all the information

                                        dlEvent.put("CampaignId", campaignId);
                                        dlEvent.put("Iteration", iteration.iteration);
                                        dlEvent.put("StartTime", iteration.starttime);
                                        dlEvent.put("EndTime", iteration.endtime);
                                        dlEvent.put("Status", iteration.status);
                                        dlEvent.put("AvgBps", iteration.avgBps);
                                        dlEvent.put("PeakBps", iteration.peakBps);
                                        dlEvent.put("TotalBytes", iteration.totalBytes);
                                        dlEvent.put("TotalTime", iteration.totalTime);
                                        dlEvent.put("ExtraData", extraData.toString());

                                        jsonArray1.put(i, dlEvent);
                                    }
                                    if (size > 0) {
                                        jsonData1.put("HttpDownloadTest", jsonArray1);

                                        String dl_ce_data = jsonData1.toString();
                                        final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                        int response_code;
                                        response_code = HTTPUtils.postUploadToServer10secs(mContext, url, dl_ce_data);
                                        Database.getCampaignStatus(configCursor);
                                        if (response_code == 200) {
                                            failedtablempty = true;
                                            // Deletes the table named here when the server returns
                                            // 200.
                                            db.deleteFailedTable(mContext, "httpdownload_result_failed");
                                        } else {
                                            failedtablempty = false;
                                        }
                                    }
                                }
                            }


                            // upload
                            {
                                if (result.ulResult != null) {

                                    JSONArray jsonArray1 = new JSONArray();
                                    JSONObject jsonData1 = new JSONObject();
                                    List<Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed> list = result.ulResult.iterations;

                                    int size = list.size();

                                    for (int i = 0; i < size; i++) {
                                        Database.HttpSpeedTestResultFailed.HttpResult.HttpSpeedTestIterationFailed iteration = list.get(i);
                                        JSONObject ulEvent = new JSONObject();

                                        // attach all the information

                                        String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                        String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                        String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                        String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                        if (lat.contains(";")) {
                                            lat = lat.split(";")[0];
                                        }
                                        if (lng.contains(";")) {
                                            lng = lng.split(";")[0];
                                        }

                                        String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                        if (rncId.contains(";")) {
                                            rncId = rncId.split(";")[0];
                                        }

                                        String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                        if (nwtype.contains(";")) {
                                            nwtype = nwtype.split(";")[0];
                                        }

                                        String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                        if (lac.contains(";")) {
                                            lac = lac.split(";")[0];
                                        }
                                        String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                        if (psc.contains(";")) {
                                            psc = psc.split(";")[0];
                                        }
                                        String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                        if (enodeBId.contains(";")) {
                                            enodeBId = enodeBId.split(";")[0];
                                        }
                                        String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                        if (networkMeasureValue.contains(";")) {
                                            networkMeasureValue = networkMeasureValue.split(";")[0];
                                        }

                                        StringBuilder extraData = new StringBuilder();
                                        extraData.append(cellId);
                                        extraData.append("/");
                                        extraData.append(rncId);
                                        extraData.append("/");
                                        extraData.append(device);
                                        extraData.append("/");
                                        extraData.append(networkType);
                                        extraData.append("/");
                                        extraData.append(nwtype);
                                        extraData.append("/");
                                        extraData.append(lac);
                                        extraData.append("/");
                                        extraData.append(psc);
                                        extraData.append("/");
                                        extraData.append(enodeBId);
                                        extraData.append("/");
                                        extraData.append(networkMeasureValue);
                                        extraData.append("/");
                                        extraData.append(mConfig.campaignName);
                                        extraData.append("/");
                                        extraData.append(download);
                                        extraData.append("/");
                                        extraData.append(upload);
                                        extraData.append("/");
                                        extraData.append(httpdownload);
                                        extraData.append("/");
                                        extraData.append(httpupload);
                                        extraData.append("/");
                                        extraData.append(mobilenumber);
                                        extraData.append("/");
                                        extraData.append(lat);
                                        extraData.append("/");
                                        extraData.append(lng);

                                        ulEvent.put("CampaignId", campaignId);
                                        ulEvent.put("Iteration", iteration.iteration);
                                        ulEvent.put("StartTime", iteration.starttime);
                                        ulEvent.put("EndTime", iteration.endtime);
                                        ulEvent.put("Status", iteration.status);
                                        ulEvent.put("AvgBps", iteration.avgBps);
                                        ulEvent.put("PeakBps", iteration.peakBps);
                                        ulEvent.put("TotalBytes", iteration.totalBytes);
                                        ulEvent.put("TotalTime", iteration.totalTime);
                                        ulEvent.put("ExtraData", extraData.toString());
                                        jsonArray1.put(i, ulEvent);
                                    }
                                    if (size > 0) {
                                        jsonData1.put("HttpUploadTest", jsonArray1);

                                        String ul_ce_data = jsonData1.toString();
                                        final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                        int response_code;
                                        response_code = HTTPUtils.postUploadToServer10secs(mContext, url, ul_ce_data);
                                        Database.getCampaignStatus(configCursor);
                                        if (response_code == 200) {
                                            failedtablempty = true;
                                            db.deleteFailedTable(mContext, "httpupload_result_failed");
                                        } else {
                                            failedtablempty = false;
                                        }
                                    }

                                }

                            }


                        }
                    }
                }


                //StreamTestResults result upload
                {
                    // Runs independently of the stream events branch above. Both can upload during
                    // one pass when a stream test is configured.
                    if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {

                        // For StreamTestResults test, upload only StreamTestResults table
                        final Database.StreamTestResultFailed result = (Database.StreamTestResultFailed) db.getFailedResults(CampaignConfig.FailedTestType.STREAM_TEST_FAILED);

                        if (result != null) {

                            // stream result upload
                            {

                                if (result.streamResult != null) {

                                    JSONArray jsonArray1 = new JSONArray();
                                    JSONObject jsonData1 = new JSONObject();
                                    List<Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed> list = result.streamResult.iterations;
                                    // There is no null check on the list. A null iterations list
                                    // throws.
                                    int size = list.size();

                                    for (int i = 0; i < size; i++) {
                                        Database.StreamTestResultFailed.StreamResultFailed.StreamTestIterationFailed iteration = list.get(i);
                                        JSONObject ulEvent = new JSONObject();

                                        // attach all the information

                                        String cidBetween = params.getCidBetween(iteration.starttime, iteration.endtime);
                                        String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                                        String lat = params.getLatitude(iteration.starttime, iteration.endtime);
                                        String lng = params.getLongitude(iteration.starttime, iteration.endtime);

                                        if (lat.contains(";")) {
                                            lat = lat.split(";")[0];
                                        }
                                        if (lng.contains(";")) {
                                            lng = lng.split(";")[0];
                                        }

                                        String rncId =  params.getRncidBetween(iteration.starttime, iteration.endtime);
                                        if (rncId.contains(";")) {
                                            rncId = rncId.split(";")[0];
                                        }

                                        String nwtype =  params.getnetworkTypeBetween(iteration.starttime, iteration.endtime);
                                        if (nwtype.contains(";")) {
                                            nwtype = nwtype.split(";")[0];
                                        }

                                        String lac =  params.getLacBetween(iteration.starttime, iteration.endtime);
                                        if (lac.contains(";")) {
                                            lac = lac.split(";")[0];
                                        }
                                        String psc =  params.getPscBetween(iteration.starttime, iteration.endtime);
                                        if (psc.contains(";")) {
                                            psc = psc.split(";")[0];
                                        }
                                        String enodeBId = params.getLtePciBetween(iteration.starttime, iteration.endtime);
                                        if (enodeBId.contains(";")) {
                                            enodeBId = enodeBId.split(";")[0];
                                        }
                                        String networkMeasureValue = params.getnetworkDataBetween(iteration.starttime, iteration.endtime);
                                        if (networkMeasureValue.contains(";")) {
                                            networkMeasureValue = networkMeasureValue.split(";")[0];
                                        }

                                        StringBuilder extraData = new StringBuilder();
                                        extraData.append(cellId);
                                        extraData.append("/");
                                        extraData.append(rncId);
                                        extraData.append("/");
                                        extraData.append(device);
                                        extraData.append("/");
                                        extraData.append(networkType);
                                        extraData.append("/");
                                        extraData.append(nwtype);
                                        extraData.append("/");
                                        extraData.append(lac);
                                        extraData.append("/");
                                        extraData.append(psc);
                                        extraData.append("/");
                                        extraData.append(enodeBId);
                                        extraData.append("/");
                                        extraData.append(networkMeasureValue);
                                        extraData.append("/");
                                        extraData.append(mConfig.campaignName);
                                        extraData.append("/");
                                        extraData.append(download);
                                        extraData.append("/");
                                        extraData.append(upload);
                                        extraData.append("/");
                                        extraData.append(httpdownload);
                                        extraData.append("/");
                                        extraData.append(httpupload);
                                        extraData.append("/");
                                        extraData.append(mobilenumber);
                                        extraData.append("/");
                                        extraData.append(lat);
                                        extraData.append("/");
                                        extraData.append(lng);

                                        // attach all the information

                                        ulEvent.put("CampaignId", campaignId);
                                        ulEvent.put("Iteration", iteration.iteration);
                                        ulEvent.put("StartTime", iteration.starttime);
                                        ulEvent.put("EndTime", iteration.endtime);
                                        ulEvent.put("Status", iteration.status);
                                        ulEvent.put("AvgBps", iteration.avgBps);
                                        ulEvent.put("PeakBps", iteration.peakBps);
                                        ulEvent.put("TotalBytes", iteration.totalBytes);
                                        ulEvent.put("TotalTime", iteration.totalTime);
                                        // The timing, stall count and per-resolution counters are
                                        // sent as stored, with no conversion.
                                        ulEvent.put("InitializedTime", iteration.launchtime);
                                        ulEvent.put("LoadedTime", iteration.loadtime);
                                        ulEvent.put("LagsTime", iteration.lagtime);
                                        ulEvent.put("LagCounts", iteration.stallevent);
                                        ulEvent.put("PerformanceRating", iteration.perfomanceRatingString);
                                        ulEvent.put("SmallResolutionCount", iteration.res240);
                                        ulEvent.put("MediumResolutionCount", iteration.res360);
                                        ulEvent.put("LargeResolutionCount", iteration.res480);
                                        ulEvent.put("Hd720ResolutionCount", iteration.res720);
                                        ulEvent.put("Hd1080ResolutionCount", iteration.res1080);
                                        ulEvent.put("HighResolutionCount", iteration.resHigh);
                                        ulEvent.put("ExtraData", extraData.toString());

                                        jsonArray1.put(i, ulEvent);
                                    }
                                    if (size > 0) {
                                        jsonData1.put("StreamTest", jsonArray1);

                                        String stream_ce_data = jsonData1.toString();
                                        final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                                        int response_code;
                                        response_code = HTTPUtils.postUploadToServer10secs(mContext, url, stream_ce_data);
                                        Database.getCampaignStatus(configCursor);
                                        if (response_code == 200) {
                                            failedtablempty = true;
                                            db.deleteFailedTable(mContext, "streamtest_result_failed");
                                        } else {
                                            failedtablempty = false;
                                        }
                                    }

                                }

                            }
                        }
                    }
                }

                // WEB TEST UPLOAD
                {
                    // The web result is dereferenced without a null check. A null result throws
                    // and ends the pass before the iperf block.
                    if (config.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                        // For Web test, upload Html Web details test from Table
                        final Database.HttpWebResultsFailed result = (Database.HttpWebResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.WEB_TEST_FAILED);
                        JSONArray json_web_array = new JSONArray();
                        JSONObject json_web_data = new JSONObject();
                        List<Database.HttpWebResultsFailed.HttpWebTestFailedIteration> list = result.totalIterations;
                        int size = list != null ? list.size() : 0;
                        for (int i = 0; i < size; i++) {
                            JSONObject web_object = new JSONObject();

                            Database.HttpWebResultsFailed.HttpWebTestFailedIteration iteration = list.get(i);

                            // attach all the information

                            String cellId = params.getCidBetween(iteration.getStarttime(), iteration.getEndtime());

                            // Unlike the other blocks, every field here is trimmed on its own ";"
                            // rather than on the cell id's.
                            if (cellId.contains(";")) {
                                cellId = cellId.split(";")[0];
                            }

                            String lat = params.getLatitude(iteration.getStarttime(), iteration.getEndtime());
                            String lng = params.getLongitude(iteration.getStarttime(), iteration.getEndtime());

                            if (lat.contains(";")) {
                                lat = lat.split(";")[0];
                            }
                            if (lng.contains(";")) {
                                lng = lng.split(";")[0];
                            }
                            Log.d("Campaign", "doInBackground: " + iteration);
                            String rncId =  params.getRncidBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (rncId.contains(";")) {
                                rncId = rncId.split(";")[0];
                            }

                            String nwtype =  params.getnetworkTypeBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (nwtype.contains(";")) {
                                nwtype = nwtype.split(";")[0];
                            }

                            String lac =  params.getLacBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (lac.contains(";")) {
                                lac = lac.split(";")[0];
                            }
                            String psc =  params.getPscBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (psc.contains(";")) {
                                psc = psc.split(";")[0];
                            }
                            String enodeBId = params.getLtePciBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (enodeBId.contains(";")) {
                                enodeBId = enodeBId.split(";")[0];
                            }
                            String networkMeasureValue = params.getnetworkDataBetween(iteration.getStarttime(), iteration.getEndtime());
                            if (networkMeasureValue.contains(";")) {
                                networkMeasureValue = networkMeasureValue.split(";")[0];
                            }

                            StringBuilder extraData = new StringBuilder();
                            extraData.append(cellId);
                            extraData.append("/");
                            extraData.append(rncId);
                            extraData.append("/");
                            extraData.append(device);
                            extraData.append("/");
                            extraData.append(networkType);
                            extraData.append("/");
                            extraData.append(nwtype);
                            extraData.append("/");
                            extraData.append(lac);
                            extraData.append("/");
                            extraData.append(psc);
                            extraData.append("/");
                            extraData.append(enodeBId);
                            extraData.append("/");
                            extraData.append(networkMeasureValue);
                            extraData.append("/");
                            // The campaign name comes from the stored config, not from mConfig.
                            extraData.append(config.campaignName);
                            extraData.append("/");
                            extraData.append(download);
                            extraData.append("/");
                            extraData.append(upload);
                            extraData.append("/");
                            extraData.append(httpdownload);
                            extraData.append("/");
                            extraData.append(httpupload);
                            extraData.append("/");
                            extraData.append(mobilenumber);
                            extraData.append("/");
                            extraData.append(lat);
                            extraData.append("/");
                            extraData.append(lng);

                            web_object.put("CampaignId", campaignId);
                            web_object.put("Iteration", iteration.getIteration());
                            web_object.put("StartTime", iteration.getStarttime());
                            web_object.put("EndTime", iteration.getEndtime());
                            web_object.put("Status", iteration.getStatus());
                            web_object.put("TotalData", iteration.getData());
                            web_object.put("ResponseTime", iteration.getResponseTime());
                            web_object.put("VisibleTime", iteration.getVisibleTime());
                            web_object.put("PageLoadingTime", iteration.getPageLoadingTime());
                            web_object.put("TotalLoadingTime", iteration.getTotalPageLoading());
                            web_object.put("ExtraData", extraData.toString());
                            json_web_array.put(i, web_object);
                        }

                        if (size > 0) {
                            json_web_data.put("HttpWebTest", json_web_array);
                            String web_data = json_web_data.toString();
                            final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                            int response_code = HTTPUtils.postUploadToServer10secs(mContext, url, web_data);
                            // There is no getCampaignStatus call here. Deletion still happens only
                            // on 200.
                            if (response_code == 200) {
                                failedtablempty = true;
                                db.deleteFailedTable(mContext, "HttpWebDetailsFailed");
                            } else {
                                failedtablempty = false;
                            }
                        }
                    }
                }

                //Upload Iperf test table
                {
                    if (config.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                        // For Iperf test, upload only download and upload table
                        final IperfResultsFailed result = (IperfResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED);

                        JSONArray dl_iperfArray = new JSONArray();
                        JSONArray ul_iperfArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();


                        List<IperfResultsFailed.IperfDetails> list = result.iperfDetailsList;

                        int size = list != null ? list.size() : 0;

                        for (int i = 0; i < size; i++) {

                            IperfResultsFailed.IperfDetails iperfDetails = list.get(i);

                            JSONObject iperfjsonObject = new JSONObject();
                            // attach all the information
                            String cidBetween = params.getCidBetween(iperfDetails.startTime, iperfDetails.endTime);
                            String cellId = cidBetween.contains(";") ? cidBetween.split(";")[0] : cidBetween;

                            String lat = params.getLatitude(iperfDetails.startTime, iperfDetails.endTime);
                            String lng = params.getLongitude(iperfDetails.startTime, iperfDetails.endTime);

                            if (lat.contains(";")) {
                                lat = lat.split(";")[0];
                            }
                            if (lng.contains(";")) {
                                lng = lng.split(";")[0];
                            }
                            uk.co.talridor.rantcell.freeapppro.common.Log.e("doInBackground: $iperfDetails");
                            String rncId =  params.getRncidBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (rncId.contains(";")) {
                                rncId = rncId.split(";")[0];
                            }

                            String nwtype =  params.getnetworkTypeBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (nwtype.contains(";")) {
                                nwtype = nwtype.split(";")[0];
                            }

                            String lac =  params.getLacBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (lac.contains(";")) {
                                lac = lac.split(";")[0];
                            }
                            String psc =  params.getPscBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (psc.contains(";")) {
                                psc = psc.split(";")[0];
                            }
                            String enodeBId = params.getLtePciBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (enodeBId.contains(";")) {
                                enodeBId = enodeBId.split(";")[0];
                            }
                            String networkMeasureValue = params.getnetworkDataBetween(iperfDetails.startTime, iperfDetails.endTime);
                            if (networkMeasureValue.contains(";")) {
                                networkMeasureValue = networkMeasureValue.split(";")[0];
                            }

                            StringBuilder extraData = new StringBuilder();
                            extraData.append(cellId);
                            extraData.append("/");
                            extraData.append(rncId);
                            extraData.append("/");
                            extraData.append(device);
                            extraData.append("/");
                            extraData.append(networkType);
                            extraData.append("/");
                            extraData.append(nwtype);
                            extraData.append("/");
                            extraData.append(lac);
                            extraData.append("/");
                            extraData.append(psc);
                            extraData.append("/");
                            extraData.append(enodeBId);
                            extraData.append("/");
                            extraData.append(networkMeasureValue);
                            extraData.append("/");
                            extraData.append(config.campaignName);
                            extraData.append("/");
                            extraData.append(download);
                            extraData.append("/");
                            extraData.append(upload);
                            extraData.append("/");
                            extraData.append(httpdownload);
                            extraData.append("/");
                            extraData.append(httpupload);
                            extraData.append("/");
                            // The phone number slot is filled from the stored config instead of
                            // mobilenumber.
                            extraData.append(config.phoneNumber);
                            extraData.append("/");
                            extraData.append(lat);
                            extraData.append("/");
                            extraData.append(lng);


                            iperfjsonObject.put("CampaignId", campaignId);
                            iperfjsonObject.put("Iteration", iperfDetails.iteration);
                            iperfjsonObject.put("StartTime", iperfDetails.startTime);
                            iperfjsonObject.put("EndTime", iperfDetails.endTime);
                            iperfjsonObject.put("Status", iperfDetails.status);


                            // The bitrate, peak bitrate and transfer figures are converted to the
                            // server's units before sending. Jitter and loss are sent unchanged.
                            iperfjsonObject.put("BitRate", UtilsFunction.getbitrateUnitconversionforIperf(iperfDetails.bitRate));
                            iperfjsonObject.put("PeakBitrate", UtilsFunction.getbitrateUnitconversionforIperf(iperfDetails.iperfDetailspeakbitRate));
                            iperfjsonObject.put("TransferData", UtilsFunction.getTDunitconversionforIperf(iperfDetails.transferData));
                            iperfjsonObject.put("Jitter", iperfDetails.jitter);
                            iperfjsonObject.put("LossDatagram", iperfDetails.lossDatagram);
                            iperfjsonObject.put("IsUDP", iperfDetails.isUDP);
                            iperfjsonObject.put("ExtraData", extraData.toString());

                            // Each record goes to exactly one of the two arrays, based on its
                            // direction.
                            if (iperfDetails.isDownload) {
                                dl_iperfArray.put(iperfjsonObject);
                            } else {
                                ul_iperfArray.put(iperfjsonObject);
                            }

                        }


                        // A key is added only for a non-empty direction, so the payload can hold
                        // one direction, both, or neither.
                        if (dl_iperfArray.length() > 0) {
                            jsonObject.put("IperfDownloadTest", dl_iperfArray);
                        }

                        if (ul_iperfArray.length() > 0) {
                            jsonObject.put("IperfUploadTest", ul_iperfArray);

                        }
                        // length() counts keys, so this is zero only when both arrays were empty.
                        if (jsonObject.length() > 0) {
                            String iperf_data = jsonObject.toString();
                            final String url = ApplicationSettings.getPref("url_address", null) + "/service/testresults";
                            int response_code;
                            response_code = HTTPUtils.postUploadToServer10secs(mContext, url, iperf_data);
                            if (response_code == 200) {
                                failedtablempty = true;
                                // One successful post clears both direction tables together.
                                db.deleteFailedTable(mContext, "Iperf_Download_Result_Failed");
                                db.deleteFailedTable(mContext, "Iperf_Upload_Result_Failed");
                            } else {
                                failedtablempty = false;
                            }
                        }


                    }
                }

            } catch (Throwable err) {
                // Any failure stops the remaining uploads
            } finally {
                // The cursor is closed on every exit path, including after the catch has swallowed
                // an error.
                if (configCursor != null) {
                    configCursor.close();
                }
            }

            // The task has no result value. Success or failure shows only through failedtablempty
            // and the failed tables left behind.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (mDb != null) {
                SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.putBoolean("testRunningStatusnew", false);
                editor.apply();
                if (sharedPreference.getBoolean("isSsvEnabled",false)) {
                    editor.putBoolean("isSsvEnabled", false);
                }
                editor.apply();

                // Only the campaign_aborted error id marks the campaign ABORTED; every other
                // value, including no error, records it as COMPLETED.
                mDb.setCampaignStatus( mErrId == R.string.campaign_aborted
                        ? Database.TestStatus.ABORTED
                        : Database.TestStatus.COMPLETED);

                if((mErrId == R.string.campaign_aborted) && PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean("showServerAbortToast", false)){
                    showToast(mContext.getString(R.string.abort_test_received));
                }

                // A fresh waitThread is started for every finished campaign, replacing the
                // reference to any earlier one.
                mWaiter = new waitThread();
                mWaiter.start();
            }

        }
    }

    private class EventLoggerThread extends Thread {
        private boolean bLoop = true;
        private int checkValueDumpSys = 0;
        private Campaign campaign;

        public EventLoggerThread(Campaign campaign) {
            this.campaign = campaign;
        }

        @Override
        public void run() {
            // Each pass sleeps one sampling interval first, so the first dynamic-event update
            // comes one interval after start, and an interrupt during the sleep ends the loop.
            while(bLoop) {
                try {
                    sleep(SCAN_TIMEOUT);
                    // The counter only grows; with the check "% 5 == 0" the relaunch is tried on
                    // passes 5, 10, 15 and so on, about every five sampling intervals.
                    checkValueDumpSys++;
                    long t1 = System.currentTimeMillis();
                    if (campaignNotClosed) {
                        campaign.updateDynamicEvents();
                    } else {
                        writeToFile("Campaign closed 4703");
                    }


                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    boolean isServiceModeCheck = preferences.getBoolean("ServiceModePref", false);

                    // Service mode upkeep is skipped for stream tests; any pass without service
                    // mode, with a closed campaign or with a stream test closes the service mode
                    // app.
                    if (isServiceModeCheck && campaignNotClosed && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {

                        // Every fifth pass, reopen the service mode app if it is no longer in front
                        if (checkValueDumpSys % 5 == 0 && canOpen) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                // On Q and later the focused package is read from mCallingPackage,
                                // and the service mode app is relaunched by secret-code broadcast
                                // only when it is not already in front and no abort is pending;
                                // createClick runs only when that broadcast succeeds.
                                CommandResult activityStatus = Shell.SU.run("dumpsys activity activities | head -15 | grep \"mCallingPackage\"");

                                if (activityStatus.isSuccessful()
                                        && !activityStatus.getStdout().contains("com.sec.android.RilServiceModeApp")
                                        && !abortRequested
                                        && Shell.SU.run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://0011 com.sec.android.RilServiceModeApp")
                                        .isSuccessful()) {
                                    createClick();
                                }
                            } else {
                                // Before Q the focused activity name is taken as the fifth
                                // dot-separated field of the mFocusedActivity line, cut at the
                                // first space, and compared as a whole string with
                                // "ServiceModeApp".
                                CommandResult activityStatus = Shell.SU.run("dumpsys activity activities | grep \"mFocusedActivity\" | cut -d . -f 5 | cut -d ' ' -f 1");
                                if (activityStatus.isSuccessful()) {
                                    writeToFile("Testing :- " + activityStatus.getStdout());
                                    if (!activityStatus.getStdout().equals("ServiceModeApp") && !abortRequested) {
                                        Shell.SU.run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://0011");
                                    }
                                }

                            }
                        }
                    } else {
                        // Leaving service mode clears canOpen, so the periodic relaunch stays off
                        // until something sets it true again.
                        canOpen = false;
                        closeServiceMode();
                    }

                    uk.co.talridor.rantcell.freeapppro.common.Log.d("EventLoggerThread.run(): time taken = " + (System.currentTimeMillis() - t1));
                } catch(InterruptedException ie) {
                    // Any other exception is logged and the loop goes on, so only an interrupt or
                    // shutdown stops the thread.
                    bLoop = false;
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("EventLoggerThread.run(): Exception: ", e);
                }
            }
            uk.co.talridor.rantcell.freeapppro.common.Log.d("EventLoggerThread.run(): Escaped the loop; thread exiting...");
        }

        /**
         * Clearing the flag takes effect only when the current sleep and pass finish; it does not
         * wake a sleeping thread.
         */
        public void shutdown() {
            bLoop = false;
        }
    }

    /**
     * Asks the server whether the user, identified by the stored email, may still send results,
     * and stores the answer in "canSend" and "nextTimeUsage".
     */
    class CheckEligibilityTask extends AsyncTask< Void, Integer, Void> {
        SharedPreferences myPrefs;
        String Email;


        public CheckEligibilityTask(){
            myPrefs= PreferenceManager.getDefaultSharedPreferences(mContext);
            Email = myPrefs.getString("Email", null);


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject object = new JSONObject();

                JSONObject sourceObject=new JSONObject();
                sourceObject.put("UserEmail",Email);

                object.put("UserInfo",sourceObject);


                // If "url_address" is unset the URL begins with "null" and the request fails
                // inside the IOException handler.
                String urlSSV = ApplicationSettings.getPref("url_address", null)+"/service/checktimeusage";
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                final HttpParams params2 = new BasicHttpParams();
                HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params2, HTTP.UTF_8);

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                final Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);

                final Scheme httpsScheme = new Scheme("https", sf, 443);
                schemeRegistry.register(httpScheme);
                schemeRegistry.register(httpsScheme);

                final ClientConnectionManager cm = new ThreadSafeClientConnManager(params2, schemeRegistry);
                final HttpClient httpClient = new DefaultHttpClient(cm, params2);



                // Ten second connect and read timeouts are set on params2 after the client has
                // been built with it.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(params2, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(params2, timeoutSocket);
                final HttpPost httpPost = new HttpPost(urlSSV);
                String json = object.toString();
                HttpResponse response = null;
                HttpEntity httpEntity = null;

                StringEntity se = new StringEntity(json);
                se.setContentType("application/json");
                httpPost.setEntity(se);
                response = FirebasePerfHttpClient.execute(httpClient,httpPost);
                httpEntity = response.getEntity();
                String responseStr;
                HttpParams httpParams = new BasicHttpParams();
                int timeoutConnection1 = 10000;
                int struct = response.getStatusLine().getStatusCode();

                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection1);
                HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection1);
                // Status 200 allows sending and stores the server's "message" as the next usage
                // time; 402 and 412 forbid sending and clear it; any other status leaves both
                // preferences as they were.
                if ( struct == 200 ) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend",true);
                    editor.apply();

                    try {
                        // A missing or non-string "message" is only logged, and "canSend" stays
                        // true because it was written before the body was parsed.
                        responseStr = EntityUtils.toString(httpEntity);
                        JSONObject mJSON = new JSONObject(responseStr);
                        String data = (String) mJSON.get("message");
                        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor2.putString("nextTimeUsage",data);
                        editor2.apply();
                    } catch (Exception ex) {
                        Log.d("Campaign", "doInBackground: " + ex.getMessage());
                    }
                } else if ( struct == 402 ) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend",false);
                    editor.apply();
                    SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor2.putString("nextTimeUsage",null);
                    editor2.apply();
                } else if ( struct == 412){
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend",false);
                    editor.apply();
                    SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor2.putString("nextTimeUsage",null);
                    editor2.apply();
                }

            } catch (IOException | JSONException e)
            {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Runs a two second reverse iperf3 client against the configured host and port to check that
     * an iperf server answers there.
     */
    public class CheckIperfPort extends AsyncTask<Void, Integer, String> {
        String data;
        int iperfchecktemp;
        CampaignConfig config;
        ProgressDialog progressDialog;

        public CheckIperfPort(CampaignConfig config, int iperfchecktemp) {
            this.config = config;
            this.iperfchecktemp = iperfchecktemp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            Process process = null;
            String message = "error";
            String mIperfPath = "";

            String opts;
            if (config.iperfIsUDPSelected) {
                // In UDP mode the bandwidth value is sent in megabits, so iperfBandwidth 10
                // becomes "-b 10m".
                opts = "-i 1 -t 2 -R -b " + config.iperfBandwidth + "m -u -p " + config.iperfport;
            } else {
                opts = "-i 1 -t 2 -R -p " + config.iperfport;
            }
            if ( mContext != null ) {
                mIperfPath = mContext.getApplicationInfo().nativeLibraryDir;
                // The iperf binary ships as a native library, so it is run from nativeLibraryDir,
                // where the package manager unpacks it.
                mIperfPath = mIperfPath + "/libiperf3.9.so";
            }

            String cmd;
            cmd = mIperfPath+" -c " + config.iperfUrl +" " + opts +" --forceflush";

            // The command is split on single spaces, so a host, port or bandwidth holding a space
            // turns into extra arguments.
            String[] commands = cmd.split(" ");

            try {
                // Stderr is merged into stdout, so iperf error text is scanned by the same loop as
                // normal output.
                process = new ProcessBuilder(commands).redirectErrorStream(true).start();

                InputStreamReader processIn = new InputStreamReader(process != null ? process.getInputStream() : null);
                BufferedReader bufferedReader = new BufferedReader(processIn);
                String line;

                try {
                    while (true) {
                        line = bufferedReader.readLine();
                        // When output ends and the process exited with code 0, the method returns
                        // null rather than "success".
                        if (line == null && process.exitValue() == 0) {
                            if ( process != null )
                                process.waitFor();
                            bufferedReader.close();
                            processIn.close();
                            if ( process != null )
                                process.destroy();
                            return line;
                        }
                        // A line containing "Done" or "sender" means the test ran, and the method
                        // returns "success".
                        if ( line.contains("Done") || line.contains("sender") ) {
                            break;
                        }

                        // A line containing "order" also counts as success and returns at once,
                        // stopping the process.
                        if ( line.contains("order") ) {
                            bufferedReader.close();
                            processIn.close();
                            if ( process != null )
                                process.destroy();
                            return "success";
                        }
                    }
                    bufferedReader.close();
                    processIn.close();
                    message = "success"; /* We could still end up in the exception block if destroy throws an exception */
                } catch (InterruptedException | IOException e) {
                    message = "error";
                }
                if (process != null) {
                    process.destroy();
                }
                return message;
            } catch (Exception e) {
            }
            if (process != null) {
                process.destroy();
            }
            return message;
        }
    }

    /**
     * Turns each finished call into one stored row, campaign events and an upload envelope. Radio
     * and ISP fields persist across calls, so a reading that lacks a value reuses the last one
     * seen.
     */
    private class CallTestRecorder implements CallTest.CallTestListener {
        // Last known values; a value missing in the current reading keeps the previous one.
        String cdmaCellId;
        String cdmaEcNo;
        String cdmaRssi;
        String cdmaSnr;
        String cid;
        String ip;
        String isp;
        String ispCity;
        String ispCountry;
        String ispRegion;
        String lac;
        String latitude;
        String longitude;
        String lteCqi;
        String lteEarfcn;
        String ltePci;
        String lteRsrp;
        String lteRsrq;
        String lteSnr;
        String networkData;
        String networkOperator;
        String networkOperatorName;
        String networkType;
        String nrArfcn;
        String nrCi;
        String nrCsiRsrp;
        String nrCsiRsrq;
        String nrCsiSinr;
        String nrPci;
        String nrSsRsrp;
        String nrSsRsrq;
        String nrSsSinr;
        String psc;
        String rnc;
        String rssi;

        @Override
        public void onCallTestResult(int duration, long setupTime, ProgressHandler.CallResult result, String callNumber) {
            SharedPreferences handOver = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean handOverFlow = handOver.getBoolean("hand_over_enabled", false);
            // The drop and setup-failure sounds play only when the hand-over preference is on.
            if (handOverFlow) {
                playSoundForCallTest(result);
            }
            if (mDb != null) {
                // Registering the network listener can throw SecurityException without location
                // permission. The result is still recorded in that case, just without fresh
                // location-dependent readings.
                try {
                    mNetworkMonitor.addListener(mNetworkStateListener);
                } catch (SecurityException e) {
                    Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.d("NetworkMonitor", "Unexpected error: " + e.getMessage());
                }


                SharedPreferences CountryLog = PreferenceManager.getDefaultSharedPreferences(mContext);
                String ispCountryPref = CountryLog.getString("ISP_COUNTRY", "unknown");
                String ispPref = CountryLog.getString("ISP", "unknown");
                String ispCityPref = CountryLog.getString("ISP_CITY", "unknown");
                String ispIpPref = CountryLog.getString("ISP_IP", "unknown");
                String ispRegionPref = CountryLog.getString("ISP_REGION", "unknown");

                if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                    networkOperator = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
                }

                if (mNetworkMonitor.getOpName() != null) {
                    networkOperatorName = mNetworkMonitor.getOpName();
                }

                if (mNetworkMonitor.getAdvanceDataType() != null) {
                    networkData = mNetworkMonitor.getAdvanceDataType();
                }

                if (mNetworkMonitor.getAdvanceNetworkType() != null) {
                    networkType = mNetworkMonitor.getAdvanceNetworkType();
                }


                // The preference key and field names cross over here: the "ISP" value goes into ip
                // and "ISP_IP" goes into isp. The same names appear in the columns passed to the
                // database below. Blank or single-space values keep the earlier ones.
                if (!ispPref.equals("") && !ispPref.equals(" ")) {
                    ip = ispPref;
                }
                if (!ispIpPref.equals(" ") && !ispIpPref.equals("")) {
                    isp = ispIpPref;
                }
                if (!ispRegionPref.equals(" ") && !ispRegionPref.equals("")) {
                    ispRegion = ispRegionPref;
                }
                if (!ispCountryPref.equals(" ") && !ispCountryPref.equals("")) {
                    ispCountry = ispCountryPref;
                }
                if (!ispCityPref.equals("") && !ispCityPref.equals(" ")) {
                    ispCity = ispCityPref;
                }
                if (mNetworkMonitor.getRnCid() != null) {
                    rnc = mNetworkMonitor.getRnCid();
                }
                if (mNetworkMonitor.getCid() != null) {
                    cid = mNetworkMonitor.getCid();
                }
                if (mNetworkMonitor.getPsc() != null) {
                    psc = mNetworkMonitor.getPsc();
                }
                if (mNetworkMonitor.getLac() != null) {
                    lac = mNetworkMonitor.getLac();
                }
                if (mNetworkMonitor.getRssi() != null) {
                    rssi = mNetworkMonitor.getRssi();
                }
                if (mNetworkMonitor.getCDMARssi() != null) {
                    cdmaRssi = mNetworkMonitor.getCDMARssi();
                }
                if (mNetworkMonitor.getCDMAEcno() != null) {
                    cdmaEcNo = mNetworkMonitor.getCDMAEcno();
                }
                if (mNetworkMonitor.getCDMASnr() != null) {
                    cdmaSnr = mNetworkMonitor.getCDMASnr();
                }
                if (mNetworkMonitor.getCDMACid() != null) {
                    cdmaCellId = mNetworkMonitor.getCDMACid();
                }
                if (mNetworkMonitor.getlteRsrp() != null) {
                    lteRsrp = mNetworkMonitor.getlteRsrp();
                }
                if (mNetworkMonitor.getlteRsrq() != null) {
                    lteRsrq = mNetworkMonitor.getlteRsrq();
                }
                if (mNetworkMonitor.getltePCI() != null) {
                    ltePci = mNetworkMonitor.getltePCI();
                }
                if (mNetworkMonitor.getMlteSnr() != null) {
                    lteSnr = mNetworkMonitor.getMlteSnr();
                }
                if (mNetworkMonitor.getMlteCqi() != null) {
                    lteCqi = mNetworkMonitor.getMlteCqi();
                }
                if (mNetworkMonitor.getlteEarfcn() != null) {
                    lteEarfcn = mNetworkMonitor.getlteEarfcn();
                }
                if (mNetworkMonitor.getNrCsiRSRP() != null) {
                    nrCsiRsrp = mNetworkMonitor.getNrCsiRSRP();
                }
                if (mNetworkMonitor.getNrCsiRSRQ() != null) {
                    nrCsiRsrq = mNetworkMonitor.getNrCsiRSRQ();
                }
                if (mNetworkMonitor.getNrCsiSINR() != null) {
                    nrCsiSinr = mNetworkMonitor.getNrCsiSINR();
                }
                if (mNetworkMonitor.getNrSsRSRP() != null) {
                    nrSsRsrp = mNetworkMonitor.getNrSsRSRP();
                }
                if (mNetworkMonitor.getNrSsRSRQ() != null) {
                    nrSsRsrq = mNetworkMonitor.getNrSsRSRQ();
                }
                if (mNetworkMonitor.getNrSsSINR() != null) {
                    nrSsSinr = mNetworkMonitor.getNrSsSINR();
                }
                if (mNetworkMonitor.getNrPCI() != null) {
                    nrPci = mNetworkMonitor.getNrPCI();
                }
                if (mNetworkMonitor.getNrArfcn() != null) {
                    nrArfcn = mNetworkMonitor.getNrArfcn();
                }
                if (mNetworkMonitor.getNrCi() != null) {
                    nrCi = mNetworkMonitor.getNrCi();
                }
                // Unlike the other fields, a missing or empty latitude or longitude becomes "0"
                // rather than keeping the previous value.
                String lat = mNetworkMonitor.getLat();
                if (lat != null && !lat.equalsIgnoreCase("")) {
                    latitude = mNetworkMonitor.getLat();
                } else {
                    latitude = "0";
                }
                String lon = mNetworkMonitor.getLong();
                if (lon != null && !lon.equalsIgnoreCase("")) {
                    longitude = mNetworkMonitor.getLong();
                } else {
                    longitude = "0";
                }

                mBinder.onCallTestResult(duration, setupTime, result, callNumber);

                // This is the sign of setupTime as -1, 0 or 1. Only a positive setup time counts
                // as a real setup.
                int compare = (setupTime < 0) ? -1 : ((setupTime == 0) ? 0 : 1);
                if (compare > 0) {
                    // Event timestamps are offsets from the test start time. For example, a start
                    // of 1,000,000 and a setup of 2,500 ms give 1,002,500.
                    long time = mTestStartTime + setupTime;
                    addCampaignEvent(campaignId, time, "CALL_SETUP", String.valueOf(setupTime));
                }

                if (duration > 0) {
                    long time = mTestStartTime + duration * 1000;
                    // The CALL_END value is the timestamp itself, not the duration.
                    addCampaignEvent(campaignId, time, "CALL_END", String.valueOf(time));
                }

                // The end time is derived only when both a setup and a duration are known. For
                // example, with a start of 1,000,000, a setup of 2,500 and a duration of 30 s, it
                // is 1,000,000 + 2,500 + 30 × 1000 = 1,032,500. Otherwise the wall-clock time is
                // used.
                long endTime = System.currentTimeMillis();
                if (compare > 0 && duration > 0) {
                    endTime = mTestStartTime + setupTime + duration * 1000;
                }
                long time = endTime;

                SharedPreferences dsEnabled = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                // With the DSEnabledCCT preference on, a non-OK result also names the originating
                // number from "DSOR" and the called number. The same text is used for the envelope
                // Status below.
                if (dsEnabled.getBoolean("DSEnabledCCT", false) && !result.name().equals("OK")) {
                    addCampaignEvent(campaignId, time, "CALL_RESULT", result.name() + " from " + dsEnabled.getString("DSOR", "") + " to " + callNumber);
                } else {
                    addCampaignEvent(campaignId, time, "CALL_RESULT", result.name());
                }

                mDb.addCallTestResult(mIteration, mTestStartTime, endTime, duration, setupTime, result, latitude, longitude,
                        networkOperator, networkType, ip, isp, ispRegion, ispCountry,
                        ispCity, networkOperatorName, networkData,
                        rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr, lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi,callNumber);

                // The same row is also passed to the failed-result store. It is called for every
                // result, including OK.
                mDb.addCallTestFailedResult(mIteration, mTestStartTime, endTime, duration, setupTime, result, latitude, longitude,
                        networkOperator, networkType, ip, isp, ispRegion, ispCountry,
                        ispCity, networkOperatorName, networkData,
                        rnc, cid, psc, lac, rssi, cdmaRssi, cdmaEcNo, cdmaSnr, cdmaCellId, lteRsrp, lteRsrq, ltePci, lteSnr, lteCqi, lteEarfcn, nrCsiRsrp, nrCsiRsrq, nrCsiSinr, nrSsRsrp, nrSsRsrq, nrSsSinr, nrPci, nrArfcn, nrCi,callNumber);
                long setupTimeInSeconds = 0;
                if (compare > 0) {
                    // The conversion truncates, so 2,500 ms shows as 2 even though the label says
                    // milliseconds.
                    setupTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(setupTime);
                }

                updateFloatingWindow("Call Test", mIteration + "/" + mConfig.iterations, "Setup Time Took(ms) : " + setupTimeInSeconds + " Result :" + result);

                EnvelopeDto envelope = new EnvelopeDto();
                envelope.CallTest = new CallTestDto();
                String operatorName = networkOperatorName;
                // An operator name that is null or a single space is shown as UNKNOWN in the
                // network key.
                if (operatorName == null || operatorName.equals(" ")) {
                    operatorName = "UNKNOWN";
                }
                String mccName = mNetworkMonitor.getMcc();
                if (mccName == null) {
                    mccName = "UNKNOWN";
                }

                String mncName = mNetworkMonitor.getMnc();
                if (mncName == null) {
                    mncName = "UNKNOWN";
                }

                // This builds keys such as 23410_Operator. A null MCC or MNC becomes UNKNOWN,
                // giving UNKNOWNUNKNOWN_Operator.
                String networkKey = mccName + mncName + "_" + operatorName;
                // These are slash-separated fields in a fixed order. Any null field appears as the
                // text "null", so a reader that splits on "/" must not be reordered independently
                // of this list.
                String VectorDataSIM = cid + "/" + rnc + "/" + getDeviceName() + "/" + networkKey + "/" + networkType
                        + "/" + lac + "/" + psc + "/" + ltePci + "/" + networkData
                        + "/" + mConfig.campaignName + "/" + download + "/" + upload
                        + "/" + httpdownload + "/" + httpupload + "/" + mobilenumber + "/" + latitude + "/" + longitude;
                try {
                    envelope.CallTest.CampaignId = campaignId;
                    envelope.CallTest.Iteration = mIteration;
                    envelope.CallTest.StartTime = mTestStartTime;
                    envelope.CallTest.EndTime = endTime;
                    envelope.CallTest.Duration = duration;
                    envelope.CallTest.SetupTime = setupTime;
                    if (dsEnabled.getBoolean("DSEnabledCCT", false) && !result.name().equals("OK")) {
                        envelope.CallTest.Status = result.name() + " from " + dsEnabled.getString("DSOR", "") + " to " + callNumber;
                    } else {
                        envelope.CallTest.Status = result.name();
                    }
                    envelope.CallTest.ExtraData = VectorDataSIM;

                    gson.toJson(envelope);

                    String url_address = ApplicationSettings.getPref("url_address", null);
                    // If the url_address preference is unset, this becomes
                    // "null/service/testresults".
                    mUploadUrl = url_address + "/service/testresults";

                    // Message 2 is sent to the campaign handler on every path, including the
                    // exception path. This keeps the campaign advancing regardless of upload
                    // preference, connectivity or errors.
                    if (mUploadPref) {
                        mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                        if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
                            boolean canUpload = canSendData;
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onCallTestResult(): CallTest Results", e);
                    mHandler.sendEmptyMessage(MSG_NEXT_TEST);
                }
            }
        }

        private void playSoundForCallTest(ProgressHandler.CallResult result) {
            // Results are matched by their text, ignoring case. Only a dropped call or a setup
            // failure plays a sound.
            if (result.toString().equalsIgnoreCase("Dropped")) {
                // The sound plays on the main looper one second after the result, not on the
                // campaign thread.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    UtilsFunction.playSound(mContext, R.raw.call_dropped);
                }, 1000);

            } else if (result.toString().equalsIgnoreCase("CALL_SETUP_FAILURE")) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    UtilsFunction.playSound(mContext, R.raw.call_setup_failed);
                }, 1000);
            }
        }
    }
}
