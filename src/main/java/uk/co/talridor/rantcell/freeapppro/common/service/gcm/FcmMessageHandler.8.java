package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import androidx.preference.PreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.ISPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * Firebase messaging service that starts campaign tests on request and posts delivery reports. It
 * also acts as a ServiceConnection. The methods shown rely on mContext, mNetworkMonitor and
 * mConfig having been set before they run.
 */
public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {
    private CampaignConfig mConfig;
    private Context mContext;
    private NetworkMonitor mNetworkMonitor;
    private boolean isTestRunning;
    String inComingNonStopTest;
    String Email;
    private Handler handler;

    /**
     * Starts the test held in mConfig. If any other test is active, it shows a toast instead, and
     * the checks run in a fixed order: non-stop test, then survey test, then a running service.
     */
    public void startTest() {
        Log.e("CAMP123", "config.toString()");
        if (!validate()) {
            return;
        }
        // The preference flag alone is not treated as proof of a running test. It only blocks a
        // start together with Utils.isServiceRunning, so a flag left set after a crash does not
        // lock out new tests.
        isTestRunning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testRunningStatusnew", false);
        SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences SurveyPref = getSharedPreferences("SurveyTest", 0);
        boolean surveyTestRunning = SurveyPref.getBoolean("surveyTestStarted", false);
        boolean nStopTest = pref1.getBoolean("Nonstoptest", false);
        // A non-stop test in progress blocks every start. Its flag is only set further down, in
        // the branch that has already passed this check.
        if (nStopTest) {
            String nstopAlert = "Non stop test is running,Please abort Non stop test";
            showToast(nstopAlert);
        } else if (surveyTestRunning && Utils.isSurveyServiceRunning(FcmMessageHandler.this)) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else if (Utils.isServiceRunning(FcmMessageHandler.this) && isTestRunning) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else {
            // This compares with "enable" exactly, and a null value leaves the non-stop flag
            // unchanged. The flag is written before the test is launched, so any later start
            // request is refused here until it is cleared.
            if (inComingNonStopTest != null && inComingNonStopTest.equals("enable")) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FcmMessageHandler.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("Nonstoptest", true);
                editor.apply();
                showToast(getApplicationContext().getString(R.string.nonstop_alert));
            }
            // The port is drawn twice for iperf tests. The second draw, inside the next block, is
            // the value that the config carries forward.
            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
            }

            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
                // Iperf runs longer than 600 are refused with a toast, and no service or activity
                // is started for them.
                if (mConfig.iperfDuration > 600){
                    Toast.makeText(getApplicationContext(), "Please try with less Test duration/iterations", Toast.LENGTH_LONG).show();
                }else {
                    // For iperf tests, nothing here starts the service or opens a screen. The port
                    // check task is handed the config, and what happens after that is its
                    // responsibility.
                    new CheckIperfPort(mConfig, 4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                // From Android O on, a service launched from the background must be started with
                // startForegroundService. The service then has to promote itself to the foreground
                // shortly after starting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(FcmMessageHandler.this, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

                } else {
                    startService(new Intent(FcmMessageHandler.this, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

                }

                // Only when all three URLs are null does the campaign list open. If any one is
                // set, the ongoing results screen opens instead.
                if (mConfig.streamUrl == null && mConfig.webtestURL == null && mConfig.iperfUrl == null) {
                    // The new task flag is required because this is a Service context, not an
                    // Activity. Without it, startActivity throws.
                    startActivity(new Intent(FcmMessageHandler.this, CampaignListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startActivity(new Intent(FcmMessageHandler.this, OngoingResultsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                // This tells listeners that a test has been launched. It is sent only on the
                // non-iperf path, and after the service and screen are started.
                Intent showIntent = new Intent("Start nonstop test list");
                mContext.sendBroadcast(showIntent);
            }
        }
    }

    /**
     * Same flow as startTest(), but it works on the config that is passed in rather than mConfig.
     * A non-stop test in progress is reported with the generic busy message. This version never
     * sets the non-stop flag.
     */
    public void startTest(CampaignConfig campaignConfig) {
        Log.e("CAMP123", campaignConfig.toString());
        // Validation runs before any preference read. An invalid config therefore returns with no
        // toast and no side effects.
        if (!validate(campaignConfig)) {
            return;
        }
        isTestRunning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testRunningStatusnew", false);
        boolean nStopTest = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Nonstoptest", false);

        SharedPreferences SurveyPref = getSharedPreferences("SurveyTest", 0);
        boolean surveyTestRunning = SurveyPref.getBoolean("surveyTestStarted", false);

        if (nStopTest) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else if (surveyTestRunning && Utils.isSurveyServiceRunning(FcmMessageHandler.this)) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else if (Utils.isServiceRunning(FcmMessageHandler.this) && isTestRunning) {
            showToast(getApplicationContext().getString(R.string.busy));
        } else {

            if (campaignConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                campaignConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
            }

            // As in startTest(), the port from this second draw is the one the config keeps.
            if (campaignConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                campaignConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
                if (campaignConfig.iperfDuration > 600){
                    Toast.makeText(getApplicationContext(), "Please try with less Test duration/iterations", Toast.LENGTH_LONG).show();
                }else {
                    new CheckIperfPort(campaignConfig, 4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(FcmMessageHandler.this, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", campaignConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startService(new Intent(FcmMessageHandler.this, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", campaignConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                if (campaignConfig.streamUrl == null && campaignConfig.webtestURL == null && campaignConfig.iperfUrl == null) {
                    startActivity(new Intent(FcmMessageHandler.this, CampaignListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startActivity(new Intent(FcmMessageHandler.this, OngoingResultsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                Intent showIntent = new Intent("Start nonstop test list");
                mContext.sendBroadcast(showIntent);
            }
        }
    }


    /**
     * Builds a delivery report for inmsg and posts it to the primary and the secondary server.
     * When the device is offline, nothing is sent, no payload is built, and the task just returns.
     */
    private void sendMessage(final String inmsg) {
        // The work runs off the main thread because it reads preferences, network state and IP
        // addresses, and then makes two network calls.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {

                String deviceId = getDeviceId(mContext);
                String deviceName = getDeviceName();
                long timeInMicroSeconds = System.currentTimeMillis();
                if (ConnectionDetector.getInstance(getBaseContext()).isOnline()) {
                    try {
                        // The ISP lookup runs asynchronously. Its result updates the ISP
                        // preferences through addIspDetails, but it may not land before they are
                        // read just below. A report can therefore carry values stored by an
                        // earlier lookup, or "unknown".
                        ISPUtils.getISPAsync(new ISPUtils.ISPResponseCallback() {
                            @Override
                            public void response(String ip) {
                                addIspDetails(ip);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSONObject deliverReportJsonObject = new JSONObject();
                    JSONObject jsonObject = new JSONObject();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String latitude = pref2.getString("Latitude", null);
                    String longtitude = pref2.getString("Longitude", null);
                    // Every ISP field defaults to "unknown", so none of these strings is null
                    // before the blank checks that follow.
                    String ispCountry = pref.getString("ISP_COUNTRY", "unknown");
                    String isp = pref.getString("ISP", "unknown");
                    String ispCity = pref.getString("ISP_CITY", "unknown");
                    String ispPublicIp = pref.getString("ISP_IP", "unknown");
                    String ispRegion = pref.getString("ISP_REGION", "unknown");
                    // rssi and ltepci start as null and are then assigned on both branches further
                    // down.
                    String cid, rssi = null, ltepci = null;
                    int batteryline = getBatteryPercentage(mContext);
                    String batteryStatus = getCBatteryStatus(mContext);
                    String networkTypeStr = mNetworkMonitor.getNetworkType();
                    String operatorName;
                    String mccmnc = null;
                    // The combined code is used only as a flag that both parts are present. Mcc
                    // and Mnc are written to the payload separately.
                    if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                        mccmnc = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
                    }
                    if (mNetworkMonitor.getOpName() != null) {
                        operatorName = mNetworkMonitor.getOpName();
                    } else {
                        operatorName = null;
                    }

                    String DataType = null;
                    if (mNetworkMonitor.getNetworkType() != null) {

                        DataType = mNetworkMonitor.getAdvanceDataType();
                    }
                    // A single space stored for a field means it has no value, and that is turned
                    // into a JSON null. An empty string is not treated this way.
                    if (isp.equals(" ")) {
                        isp = null;
                    }
                    String ipv4address = getIpv4();
                    String ipv6address = getLocalIpV6();
                    String ispcheck = "";
                    // Example: with both addresses present, ispcheck becomes "IPv4-<v4>\n
                    // IPv6-<v6>". With only IPv6 present, it starts with the newline.
                    if (ipv4address != null) {
                        ispcheck = "IPv4-" + ipv4address;
                    }
                    if (ipv6address != null) {
                        ispcheck = ispcheck + "\n IPv6-" + ipv6address;
                    }

                    if (ispRegion.equals(" ")) {
                        ispRegion = null;
                    }
                    if (ispCountry.equals(" ")) {
                        ispCountry = null;
                    }
                    if (ispCity.equals(" ")) {
                        ispCity = null;
                    }


                    if (mNetworkMonitor.getCid() != null) {
                        cid = mNetworkMonitor.getCid();
                    } else cid = null;


                    String psc;
                    if (mNetworkMonitor.getPsc() != null) {
                        psc = mNetworkMonitor.getPsc();
                    } else psc = null;


                    String lac;
                    if (mNetworkMonitor.getLac() != null) {
                        lac = mNetworkMonitor.getLac();
                    } else lac = null;

                    if (mNetworkMonitor.getRssi() != null) {
                        rssi = mNetworkMonitor.getRssi();
                    } else rssi = null;

                    String cdmaRssi;
                    if (mNetworkMonitor.getCDMARssi() != null) {
                        cdmaRssi = mNetworkMonitor.getCDMARssi();
                    } else cdmaRssi = null;

                    String cdmaEcno;
                    if (mNetworkMonitor.getCDMAEcno() != null) {
                        cdmaEcno = mNetworkMonitor.getCDMAEcno();
                    } else cdmaEcno = null;

                    String cdmasnr;
                    if (mNetworkMonitor.getCDMASnr() != null) {
                        cdmasnr = mNetworkMonitor.getCDMASnr();
                    } else cdmasnr = null;

                    String cdmacid;
                    if (mNetworkMonitor.getCDMACid() != null) {
                        cdmacid = mNetworkMonitor.getCDMACid();
                    } else cdmacid = null;

                    String rsrp;
                    if (mNetworkMonitor.getlteRsrp() != null) {
                        rsrp = mNetworkMonitor.getlteRsrp();
                    } else rsrp = null;

                    String rsrq;
                    if (mNetworkMonitor.getlteRsrq() != null) {
                        rsrq = mNetworkMonitor.getlteRsrq();
                    } else rsrq = null;

                    if (mNetworkMonitor.getltePCI() != null) {
                        ltepci = mNetworkMonitor.getltePCI();
                    } else ltepci = null;

                    String nr_rsrp;
                    if (mNetworkMonitor.getNrSsRSRP() != null) {
                        nr_rsrp = mNetworkMonitor.getNrSsRSRP();
                    } else nr_rsrp = null;

                    String nr_rsrq;
                    if (mNetworkMonitor.getNrSsRSRQ() != null) {
                        nr_rsrq = mNetworkMonitor.getNrSsRSRQ();
                    } else nr_rsrq = null;

                    String nr_sinr;
                    if (mNetworkMonitor.getNrSsSINR() != null) {
                        nr_sinr = mNetworkMonitor.getNrSsSINR();
                    } else nr_sinr = null;

                    String nr_csi_rsrp;
                    if (mNetworkMonitor.getNrCsiRSRP() != null) {
                        nr_csi_rsrp = mNetworkMonitor.getNrCsiRSRP();
                    } else nr_csi_rsrp = null;

                    String nr_rsrq_csi;
                    if (mNetworkMonitor.getNrCsiRSRQ() != null) {
                        nr_rsrq_csi = mNetworkMonitor.getNrCsiRSRQ();
                    } else nr_rsrq_csi = null;

                    String nr_sinr_csi;
                    if (mNetworkMonitor.getNrCsiSINR() != null) {
                        nr_sinr_csi = mNetworkMonitor.getNrCsiSINR();
                    } else nr_sinr_csi = null;


                    // A missing or empty location is sent as "0", so Latitude and Longitude are
                    // never null in the payload.
                    if (latitude == null || latitude.equalsIgnoreCase("")) {
                        latitude = "0";
                    }
                    if (longtitude == null || longtitude.equalsIgnoreCase("")) {
                        longtitude = "0";
                    }

                    // A JSONException here stops the remaining puts in this block, but the report
                    // is still sent with whatever was added so far. This is why the later fields
                    // each have their own try.
                    try {
                        jsonObject.put("Latitude", latitude);
                        jsonObject.put("Longitude", longtitude);
                        jsonObject.put("NetworkType", mNetworkMonitor.getAdvanceNetworkType());
                        if (mccmnc != null) {
                            jsonObject.put("Mcc", mNetworkMonitor.getMcc());
                            jsonObject.put("Mnc", mNetworkMonitor.getMnc());
                        }

                        jsonObject.put("DataType", DataType);
                        jsonObject.put("OperatorName", operatorName);
                        // The "Isp" key holds the local IP addresses, and the "Ip" key holds the
                        // ISP name.
                        jsonObject.put("Isp", ispcheck);
                        // JSONObject.put with a null value removes the key. Every null field is
                        // therefore absent from the payload instead of appearing as a JSON null.
                        jsonObject.put("Ip", isp);
                        jsonObject.put("IspRegion", ispRegion);
                        jsonObject.put("IspCountry", ispCountry);
                        // a blank city was cleared to null above
                        if (ispCity != null && !ispCity.equals(" ")) {
                            jsonObject.put("IspCity", ispCity);
                        } else {
                            jsonObject.put("IspCity", "unknown");
                        }


                        jsonObject.put("Cid", cid);
                        jsonObject.put("Psc", psc);
                        jsonObject.put("Lac", lac);
                        jsonObject.put("Rssi", rssi);
                        jsonObject.put("CdmaRssi", cdmaRssi);
                        jsonObject.put("CdmaCellId", cdmacid);
                        jsonObject.put("EcNo", cdmaEcno);
                        jsonObject.put("CdmaSnr", cdmasnr);
                        // The LTE cell values are only sent when the generation type contains
                        // "LTE". Otherwise they are sent as "unknown".
                        if (mNetworkMonitor.getNetworkGenerationType().contains("LTE")) {
                            jsonObject.put("Pci", ltepci);
                            jsonObject.put("Rsrq", rsrq);
                            jsonObject.put("Rsrp", rsrp);
                        } else {
                            jsonObject.put("Pci", "unknown");
                            jsonObject.put("Rsrq", "unknown");
                            jsonObject.put("Rsrp", "unknown");
                        }

                        // The NR values are only sent when the advanced network type contains
                        // "5G". Otherwise all six are sent as "unknown".
                        if (mNetworkMonitor.getAdvanceNetworkType().contains("5G")) {
                            jsonObject.put("ssRsrp", nr_rsrp);
                            jsonObject.put("ssRsrq", nr_rsrq);
                            jsonObject.put("ssSinr", nr_sinr);
                            jsonObject.put("csiRsrp", nr_csi_rsrp);
                            jsonObject.put("csiRsrq", nr_rsrq_csi);
                            jsonObject.put("csiSinr", nr_sinr_csi);
                        } else {
                            jsonObject.put("ssRsrp", "unknown");
                            jsonObject.put("ssRsrq", "unknown");
                            jsonObject.put("ssSinr", "unknown");
                            jsonObject.put("csiRsrp", "unknown");
                            jsonObject.put("csiRsrq", "unknown");
                            jsonObject.put("csiSinr", "unknown");
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }


                    try {
                        jsonObject.put("UserEmail", Email);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        jsonObject.put("DeviceId", deviceId);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        // Despite the variable name, this value is epoch milliseconds taken from
                        // currentTimeMillis.
                        jsonObject.put("DeliveredTime", timeInMicroSeconds);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }


                    try {
                        jsonObject.put("Message", inmsg);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        jsonObject.put("DeviceName", deviceName);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        // The inner object is nested before the battery fields are added. They
                        // still appear in the payload, because the same object is serialised
                        // later, in toString, after those puts.
                        deliverReportJsonObject.put("DeliveryInfo", jsonObject);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        jsonObject.put("bat", batteryline);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        jsonObject.put("batStat", batteryStatus);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    String main_serverip = ApplicationSettings.getPref("ip_address", null);
                    String secondary_serverip = ApplicationSettings.getPref("secondary_ip", null);
                    String primaryserver = "https://" + main_serverip + "/service/deliveryreports";
                    // The same payload is posted to both servers in turn, primary first. Whether
                    // the second post depends on the first succeeding is not decided here.
                    sendMessageToBothServer(primaryserver, mContext, deliverReportJsonObject.toString());
                    String secondaryserver = "https://" + secondary_serverip + "/service/deliveryreports";
                    sendMessageToBothServer(secondaryserver, mContext, deliverReportJsonObject.toString());
                }
                return "Sent message";
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(inmsg, "NOTIFICATION");
    }


}
