package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import java.util.concurrent.TimeUnit;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CallTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * A HandlerThread that runs one test campaign; it handles messages on its own looper and takes
 * location updates. The fields below are shared with the inner recorder, which reads them when
 * each call result arrives.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
    private final NetworkMonitor.NetworkStateListener mNetworkStateListener;
    private final CallTestBinder mBinder;
    public final CampaignConfig mConfig;
    public final Context mContext;
    public final NetworkMonitor mNetworkMonitor;
    private static final Gson gson = new Gson();
    public int mIteration;
    public String mobilenumber;

    private long mTestStartTime;
    private Handler mHandler;
    public Database mDb;
    private String mUploadUrl;
    private boolean canSendData;
    private boolean mUploadPref;
    public String campaignId;
    public String download;
    public String upload;
    public String httpdownload;
    public String httpupload;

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
                    long time = mTestStartTime + duration;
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
                        mHandler.sendEmptyMessage(2);
                        if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(mContext).isRunning()) {
                            boolean canUpload = canSendData;
                        }
                    } else {
                        mHandler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onCallTestResult(): CallTest Results", e);
                    mHandler.sendEmptyMessage(2);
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
