package uk.co.talridor.rantcell.freeapppro.common.service;
import static android.telephony.TelephonyManager.PHONE_TYPE_CDMA;
import static android.telephony.TelephonyManager.PHONE_TYPE_GSM;
import static android.telephony.TelephonyManager.PHONE_TYPE_NONE;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import com.jrummyapps.android.shell.Shell;
import java.util.List;
import java.util.Locale;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.CallTestResults;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.SmsTestResults;
import uk.co.talridor.rantcell.freeapppro.common.service.Database.StreamTestResult;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.TestResultDto;

public class Campaign extends HandlerThread implements Handler.Callback,
		LocationListener {
	private final static Gson gson = new Gson();
	LocationManager locationManager;
	Location location;
	double latitude, longitude, accuracy;
	boolean isGPSEnable;
	public final Context mContext;
	private Handler mHandler;

	private int mPhoneType;
	public String mobilenumber;
	public Database mDb;
	private final List<Object> failedUploads;
	
	/** URL to POST data to */
	private String mUploadUrl;

	/** Test Campaign's configuration */
	public final CampaignConfig mConfig;

	/** TestessionId */
	public String campaignId;

	/** Used to monitor network related variables */
	public final NetworkMonitor mNetworkMonitor;

	/**
	 * Determines what is uploaded in this Campaign
	 */
	private boolean mUploadPref;
	private boolean canSendData;
	private String downloadFileSize;

	private long startTimeStamp, endTimeStamp, elapsedStartTimeStamp;

	boolean isAppProEdition;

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
				// listed leaves it at its previous value; if no value was ever set, equals throws
				// and the catch below swallows it.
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

}
