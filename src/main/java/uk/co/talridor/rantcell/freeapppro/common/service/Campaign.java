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

/*
 * Handler thread that runs a measurement campaign and records the network parameter
 * changes seen while it runs.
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

	private static final Gson gson = new Gson();
	public final Context mContext;
	private final Handler mServiceHandler;
	public static BufferedWriter out;
	public static String status;
	static CheckEligibilityTask eligibilityTask;
	private waitThread mWaiter = null;

	static boolean campaignNotClosed = true;
	static boolean abortRequested=false;
	static boolean waitingForReply = false;
	boolean isAppProEdition = true;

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
	private final List<Object> failedUploads = new LinkedList<>();

	// Worker thread
	private Handler mHandler;
	private Iterator<CampaignConfig.TestType> mTestTypeIter;
	private AbstractTest mCurrentTest;
	private int mErrId;
	private boolean mIsAborted;
	private boolean mIsForceclosed = false;
	public final NetworkMonitor mNetworkMonitor;
	private int mPhoneType;
	private boolean mUploadPref;
	private final boolean mIndoormap;
	public Database mDb;
	private String mDbName;
	private final CallTestBinder mBinder;
	public final CampaignConfig mConfig;
	public int mIteration;
	private long mTestStartTime;

	public String streamteststatus;
	public String videoresolution = "INITIALIZING";
	public String mobilenumber = null;

	boolean uploadDone = false;
	private String downloadFileSize = null;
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
	public String campaignId = null;
	private long startTimeStamp = 0L;
	private long endTimeStamp = 0L;
	private long totalElaspedTime = 0L;
	private long elapsedStartTimeStamp = 0L;
	boolean isGPSEnable = false;
	private String mUploadUrl = null;
	public String mLastCapturedCoordinate = null;
	private long previousUploadBytes = 0L;
	private long previousDownloadBytes = 0L;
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
	private static boolean canOpen = false;
}
