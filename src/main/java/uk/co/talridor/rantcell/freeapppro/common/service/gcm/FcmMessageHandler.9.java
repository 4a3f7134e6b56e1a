package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.util.Log;
import androidx.preference.PreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.ISPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;

public class FcmMessageHandler
        extends FirebaseMessagingService implements ServiceConnection {

    private Context mContext;
    private NetworkMonitor mNetworkMonitor;
    String Email;
    private Handler handler;

    /**
     * Fire-and-forget upload: the response code passed to the callback is discarded.
     */
    private void sendMessageToBothServer(String url, Context context, String message) {
        HTTPUtils.postUploadToServerAsync(context, url, message, new HTTPUtils.IHTTPResponseCallback() {
            @Override
            public void response(int i) {
            }
        });
    }

    /**
     * Builds a delivery report for campaigns that failed and posts it off the main thread. inmsg
     * is sent unchanged as FailedCampaignList.
     */
    private void sendFailedCampaign(String inmsg) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                {
                    String deviceId = getDeviceId(mContext);
                    String deviceName = getDeviceName();
                    long millis = System.currentTimeMillis();
                    // Nothing is built or sent while offline; the task still returns "Sent
                    // message".
                    if (ConnectionDetector.getInstance(getBaseContext()).isOnline()) {
                        try {
                            // The ISP lookup runs asynchronously and its callback stores results
                            // through addIspDetails, while the preferences are read straight
                            // after. This report can therefore carry the ISP values saved by an
                            // earlier lookup, or the "unknown" defaults on a first run.
                            ISPUtils.getISPAsync(new ISPUtils.ISPResponseCallback() {
                                @Override
                                public void response(String s) {
                                    addIspDetails(s);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        JSONObject jsonObject = new JSONObject();
                        JSONObject idObject = new JSONObject();
                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        final SharedPreferences location_sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        String latitude = location_sharedPref.getString("Latitude", null);
                        String longitude = location_sharedPref.getString("Longitude", null);
                        String isp_country = sharedPref.getString("ISP_COUNTRY", "unknown");
                        String isp_ip = sharedPref.getString("ISP", "unknown");
                        String isp_city = sharedPref.getString("ISP_CITY", "unknown");
                        String isp_name = sharedPref.getString("ISP_IP", "unknown");
                        String isp_region = sharedPref.getString("ISP_REGION", "unknown");
                        String dataType = null;
                        String Mob = null;
                        int batPercentage = getBatteryPercentage(mContext);
                        String batStatus = getCBatteryStatus(mContext);
                        mNetworkMonitor.getAdvanceNetworkType();
                        String mmc;
                        String mnc;
                        String operName;
                        String psc = null;
                        String lac = null;
                        String pci = null;
                        String rssi = null;
                        String ecno = null;
                        String rnc = null;
                        String lteRsrq = null;
                        String lteRsrp = null;
                        String lteRssi = null;
                        String lteRssiqual = null;
                        String sstRsrp = null;
                        String sstRsrq = null;
                        String sstSinr = null;
                        String CsiRsrp = null;
                        String CsiRsrq = null;
                        String CsiSinr = null;
                        String cid = null;

                        // Every monitor reading below is copied only when non-null, so each field
                        // stays null when the reading is absent, and put then leaves that key out
                        // of the JSON.
                        if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                            mmc = mNetworkMonitor.getMcc();
                            mnc = mNetworkMonitor.getMnc();
                            Mob = mmc + mnc;
                        }
                        if (mNetworkMonitor.getOpName() != null) {
                            operName = mNetworkMonitor.getOpName();
                        } else operName = null;
                        if (mNetworkMonitor.getNetworkType() != null) {
                            dataType = mNetworkMonitor.getAdvanceDataType();
                        }
                        // A single space stored for an ISP field is turned into null, and
                        // JSONObject.put with a null value removes the key instead of storing it.
                        // So these fields drop out of the payload rather than being sent as
                        // blanks.
                        if (isp_ip.equals(" ")) isp_ip = null;
                        if (isp_name.equals(" ")) isp_name = null;
                        if (isp_region.equals(" ")) isp_region = null;
                        if (isp_country.equals(" ")) isp_country = null;
                        if (isp_city.equals(" ")) isp_city = null;

                        if (mNetworkMonitor.getCid() != null) cid = mNetworkMonitor.getCid();
                        if (mNetworkMonitor.getPsc() != null) psc = mNetworkMonitor.getPsc();
                        if (mNetworkMonitor.getLac() != null) lac = mNetworkMonitor.getLac();
                        if (mNetworkMonitor.getRssi() != null) rssi = mNetworkMonitor.getRssi();
                        if (mNetworkMonitor.getCDMARssi() != null)
                            lteRssi = mNetworkMonitor.getCDMARssi();
                        if (mNetworkMonitor.getCDMAEcno() != null) ecno = mNetworkMonitor.getCDMAEcno();
                        if (mNetworkMonitor.getCDMASnr() != null)
                            lteRssiqual = mNetworkMonitor.getCDMASnr();
                        if (mNetworkMonitor.getCDMACid() != null) rnc = mNetworkMonitor.getCDMACid();
                        if (mNetworkMonitor.getlteRsrp() != null)
                            lteRsrp = mNetworkMonitor.getlteRsrp();
                        if (mNetworkMonitor.getlteRsrq() != null)
                            lteRsrq = mNetworkMonitor.getlteRsrq();
                        if (mNetworkMonitor.getltePCI() != null) pci = mNetworkMonitor.getltePCI();

                        if (mNetworkMonitor.getNrSsRSRP() != null)
                            sstRsrp = mNetworkMonitor.getNrSsRSRP();
                        if (mNetworkMonitor.getNrSsRSRQ() != null)
                            sstRsrq = mNetworkMonitor.getNrSsRSRQ();
                        if (mNetworkMonitor.getNrSsSINR() != null)
                            sstSinr = mNetworkMonitor.getNrSsSINR();

                        if (mNetworkMonitor.getNrCsiRSRP() != null)
                            CsiRsrp = mNetworkMonitor.getNrCsiRSRP();
                        if (mNetworkMonitor.getNrCsiRSRQ() != null)
                            CsiRsrq = mNetworkMonitor.getNrCsiRSRQ();
                        if (mNetworkMonitor.getNrCsiSINR() != null)
                            CsiSinr = mNetworkMonitor.getNrCsiSINR();


                        // A missing or empty coordinate is sent as the string "0", so Latitude and
                        // Longitude are always present in the payload.
                        if (latitude != null && !latitude.equalsIgnoreCase(""))
                            ;
                        else latitude = "0";
                        if (longitude != null && !longitude.equalsIgnoreCase(""))
                            ;
                        else longitude = "0";

                        // A JSONException in this block stops the remaining puts inside it, but
                        // the separate try blocks that follow still run, so identity, time and
                        // campaign fields are added independently.
                        try {

                            jsonObject.put("Latitude", latitude);
                            jsonObject.put("Longitude", longitude);
                            jsonObject.put("NetworkType", mNetworkMonitor.getAdvanceNetworkType());
                            // Mcc and Mnc are added only when both were non-null above; Mob just
                            // marks that case and is never sent itself.
                            if (Mob != null) {
                                jsonObject.put("Mcc", mNetworkMonitor.getMcc());
                                jsonObject.put("Mnc", mNetworkMonitor.getMnc());
                            }
                            jsonObject.put("DataType", dataType);
                            jsonObject.put("OperatorName", operName);
                            jsonObject.put("Isp", isp_name);
                            jsonObject.put("Ip", isp_ip);
                            jsonObject.put("IspRegion", isp_region);
                            jsonObject.put("IspCountry", isp_country);
                            // isp_city was already nulled when it was a single space, so in
                            // practice this sends "unknown" whenever no city is stored.
                            if (isp_city != null && !isp_city.equals(" ")) {
                                jsonObject.put("IspCity", isp_city);
                            } else
                                jsonObject.put("IspCity", "unknown");

                            jsonObject.put("Cid", cid);
                            jsonObject.put("Psc", psc);
                            jsonObject.put("Lac", lac);
                            jsonObject.put("Rssi", rssi);
                            jsonObject.put("CdmaRssi", lteRssi);
                            jsonObject.put("CdmaCellId", rnc);
                            jsonObject.put("EcNo", ecno);
                            jsonObject.put("CdmaSnr", lteRssiqual);

                            // Pci, Rsrq and Rsrp are sent with real values only when the
                            // generation type contains "LTE"; every other generation gets the
                            // literal "unknown" for all three, so the keys are always present.
                            if (mNetworkMonitor.getNetworkGenerationType().contains("LTE")) {
                                jsonObject.put("Pci", pci);
                                jsonObject.put("Rsrq", lteRsrq);
                                jsonObject.put("Rsrp", lteRsrp);

                            } else {
                                jsonObject.put("Pci", "unknown");
                                jsonObject.put("Rsrq", "unknown");
                                jsonObject.put("Rsrp", "unknown");

                            }
                            // The six NR keys (ssRsrp through csiSinr) are filled from the monitor
                            // only when the advanced network type contains "5G"; otherwise each
                            // one is set to "unknown", keeping the payload shape fixed.
                            if (mNetworkMonitor.getAdvanceNetworkType().contains("5G")) {
                                jsonObject.put("ssRsrp", sstRsrp);
                                jsonObject.put("ssRsrq", sstRsrq);
                                jsonObject.put("ssSinr", sstSinr);
                                jsonObject.put("csiRsrp", CsiRsrp);
                                jsonObject.put("csiRsrq", CsiRsrq);
                                jsonObject.put("csiSinr", CsiSinr);
                            } else {
                                jsonObject.put("ssRsrp", "unknown");
                                jsonObject.put("ssRsrq", "unknown");
                                jsonObject.put("ssSinr", "unknown");
                                jsonObject.put("csiRsrp", "unknown");
                                jsonObject.put("csiRsrq", "unknown");
                                jsonObject.put("csiSinr", "unknown");
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        try {
                            jsonObject.put("UserEmail", Email);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("DeviceId", deviceId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // DeliveredTime is the epoch milliseconds taken at the start of
                            // doInBackground, not the moment of sending.
                            jsonObject.put("DeliveredTime", millis);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("FailedCampaignList", inmsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("DeviceName", deviceName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // DeliveryInfo holds a reference to jsonObject, not a copy, so the
                            // "bat" and "batStat" keys added after this line still appear when
                            // idObject is serialized below.
                            idObject.put("DeliveryInfo", jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject.put("bat", batPercentage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            jsonObject.put("batStat", batStatus);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String anIn = ApplicationSettings.getPref("ip_address", null);
                        String anOut = ApplicationSettings.getPref("secondary_ip", null);

                        // Each host gets its own POST; the callback ignores the response code, so
                        // a failure on one host does not affect the other.
                        String DLR_INDIA_URL = "https://" + anIn + "/service/deliveryreports";
                        sendMessageToBothServer(DLR_INDIA_URL, mContext, idObject.toString());

                        String DLR_OUT = "https://" + anOut + "/service/deliveryreports";
                        sendMessageToBothServer(DLR_OUT, mContext, idObject.toString());
                    }

                }
                return "Sent message";

            }


            @Override
            protected void onPostExecute(String result) {

            }

        }.execute(inmsg, "NOTIFICATION");
    }

    /**
     * Builds an active-alarm report with the current signal strength, cell identity and battery
     * state, and posts it to the URL in the "url_address" preference.
     */
    private void sendAlarmMessage(String inmsg) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The stored "signalStrength" preference, or "UNKNOWN", is the fallback when no
                // cell info below replaces it.
                String signalStrength = PreferenceManager.getDefaultSharedPreferences(mContext).getString("signalStrength", "UNKNOWN");
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                    for (CellInfo cellInfos : telephonyManager.getAllCellInfo()) {
                        if (cellInfos instanceof CellInfoGsm) {
                            // The list is fetched again and element 0 is read, so the value comes
                            // from the first reported cell, not necessarily the one matched by
                            // instanceof. When several cells match, later iterations overwrite the
                            // earlier result.
                            final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                            if (cellInfoList != null && cellInfoList.size() > 0) {

                                CellInfo cellInfo = cellInfoList.get(0);
                                int asu = getWcdmaRscp(cellInfo);
                                // Map the ASU reading to a dBm value
                                if (asu == 0) {
                                    signalStrength =  "-113";
                                } else if (asu == 31) {
                                    signalStrength =  "-51";
                                } else if (asu == 99) {
                                    signalStrength= "UNKNOWN";
                                } else if (asu > 0 & asu < 31) {
                                    signalStrength =  String.valueOf((2 * asu - 113));
                                }

                            }

                        } else if (cellInfos instanceof CellInfoCdma) {
                            ((CellInfoCdma) cellInfos).getCellSignalStrength();
                        } else if (cellInfos instanceof CellInfoLte) {
                            final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                            if (cellInfoList != null && cellInfoList.size() > 0) {

                                CellInfo cellInfo = cellInfoList.get(0);
                                // For LTE the RSRP value of the first cell is sent as the signal
                                // strength as is.
                                signalStrength = String.valueOf(getLteRsrp(cellInfo));


                            }
                        } else {
                            // An unrecognised cell type ends the loop through the catch below,
                            // keeping whatever signalStrength was set so far. A null list from
                            // getAllCellInfo ends the loop the same way.
                            throw new Exception("Unknown type of cell signal!");
                        }
                    }
                } catch (Exception e) {
                    // Lookup failures are only logged, so the alarm is still sent with the
                    // fallback strength.
                    Log.e("error", "onMessageReceived: fcmHandler");
                }


                int batPercentage = getBatteryPercentage(mContext);
                String batStatus = getBatteryStatus(mContext);
                String deviceId = getDeviceId(mContext);
                String deviceName = getDeviceName();
                String rnCid = mNetworkMonitor.getRnCid();
                String psc = mNetworkMonitor.getPsc();
                String lac = mNetworkMonitor.getLac();
                String opName = mNetworkMonitor.getOpName();
                String mcc = mNetworkMonitor.getMcc();
                String mnc = mNetworkMonitor.getMnc();
                String netWorkType = mNetworkMonitor.getNetworkGenerationType();
                String pci = mNetworkMonitor.getltePci();
                String cellId = mNetworkMonitor.getCid();
                String networkType = mNetworkMonitor.getNetworkType();

                // Device and network values are read even when offline, but the report is built
                // and sent only when online.
                if (ConnectionDetector.getInstance(getBaseContext()).isOnline()) {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject1 = new JSONObject();

                    try {
                        jsonObject1.put("Email", Email);
                        jsonObject1.put("Id", deviceId);
                        jsonObject1.put("Msg", inmsg);
                        jsonObject1.put("Device", deviceName);

                        jsonObject.put("CellId", cellId);
                        jsonObject.put("Sig", signalStrength);
                        jsonObject.put("rncid", rnCid);
                        jsonObject.put("psc", psc);
                        jsonObject.put("lac", lac);
                        jsonObject.put("operatorname", opName);
                        jsonObject.put("pci", pci);
                        jsonObject.put("mcc", mcc);
                        jsonObject.put("mnc", mnc);
                        jsonObject.put("networktype", netWorkType);
                        jsonObject.put("nettype", networkType);
                        jsonObject.put("Bat", batPercentage);
                        jsonObject.put("BatStat", batStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The identity fields sit nested under "DelInf", while the cell and
                        // battery fields are top-level keys.
                        jsonObject.put("DelInf", jsonObject1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ApplicationSettings.getPref("ip_address", null);
                    ApplicationSettings.getPref("secondary_ip", null);
                    String anURl = ApplicationSettings.getPref("url_address", null);
                    // The base URL is used as stored, so it must already contain the scheme; when
                    // the preference is unset the URL starts with "null".
                    String alarmus = anURl + "/service/activealarm";
                    sendMessageToBothServer(alarmus, mContext, jsonObject.toString());

                    // The full JSON sent is also written to the local file for tracing.
                    writeToFile("Message Sent for AlarmONline FCM " + jsonObject.toString());
                }
                return "Sent message";
            }


            @Override
            protected void onPostExecute(String result) {

            }

        }.execute(inmsg, "NOTIFICATION");
    }

}
