package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import java.io.IOException;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.PingTestDto;

/**
 * Handler thread that runs a test campaign. The ping test recorder forwards ping
 * events to the binder, collects network and ISP details and stores the results
 * in the database.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

	private static final int MSG_PING_TEST_FINISHED = 2;

	private static final Gson gson = new Gson();

	private long mTestStartTime;
	public int mIteration;

	private boolean canSendData = false;

	public final CampaignConfig mConfig;
	public final Context mContext;
	public Database mDb;
	public String campaignId, mobilenumber;
	private final CallTestBinder mBinder;

	private Handler mHandler;

	public final NetworkMonitor mNetworkMonitor;
	private final NetworkMonitor.NetworkStateListener mNetworkStateListener;

	private String mUploadUrl;
	private boolean mUploadPref;

	public String download, upload, httpupload, httpdownload;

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
}
