package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import java.util.List;
import java.util.Locale;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.TestResultDto;

public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
	/**
	 * This single Gson instance is shared by every Campaign to serialise TestResultDto.
	 */
	private static final Gson gson = new Gson();
	public Database mDb;
	private final List<Object> failedUploads;
	public String mobilenumber;
	boolean isAppProEdition = false;
	private String downloadFileSize;
	public String campaignId;
	private long startTimeStamp;
	private long endTimeStamp;
	private long elapsedStartTimeStamp;
	private String mUploadUrl;
	public final Context mContext;
	public final CampaignConfig mConfig;
	public final NetworkMonitor mNetworkMonitor;
	private int mPhoneType;
	private boolean mUploadPref;
	private boolean canSendData;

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
				// call set, and a null value throws here and ends in the catch below. Only a
				// single space sends the size lookup to the stored configuration.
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
}
