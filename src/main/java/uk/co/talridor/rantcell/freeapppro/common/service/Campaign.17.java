package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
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
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.SmsTestDto;

public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
	private static final Gson gson = new Gson();
	public Database mDb;
	private Handler mHandler;
	public int mIteration;
	private long mTestStartTime;
	public String mobilenumber;
	private final NetworkMonitor.NetworkStateListener mNetworkStateListener;
	public String campaignId;
	private String mUploadUrl;
	public final Context mContext;
	public final CampaignConfig mConfig;
	private final CallTestBinder mBinder;
	public final NetworkMonitor mNetworkMonitor;
	private boolean mUploadPref;
	public String download;
	public String upload;
	public String httpdownload;
	public String httpupload;
	private boolean canSendData;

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
			mHandler.sendEmptyMessage(2);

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

}
