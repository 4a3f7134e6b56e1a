package uk.co.talridor.rantcell.freeapppro.common.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.Log;

/**
 * App-wide radio, Wi-Fi and location monitor. Most values come from ParamHandler; the signal,
 * channel, NR, CDMA and Wi-Fi details are read from the registered cell and the Wi-Fi connection.
 * "NS" marks a value the device does not report. Listeners are told of every value that changed
 * since the previous read; a read happens on each telephony callback and, while cell polling runs,
 * once a second. Callbacks arrive on the main thread.
 */
public class NetworkMonitor {

    public interface NetworkStateListener {
        void onCallStateChanged(String state, String incomingNumber);
        void onSignalStrengthsChanged(String rssi);
        void onNetworkProviderChanged(String mcc, String mnc);
        void onNetworkProviderNameChanged(String name);
        void onNetworkGenerationTypeChanged(String genType);
        void onConnectivityTypeChanged(String connectivityType);
        void onRncChanged(String rnc);
        void onCidChanged(String cid);
        void onLacChanged(String lac);
        void onPscChanged(String psc);
        void onlteRSRPChanged(String rsrp);
        void onlteRSRQChanged(String rsrq);
        void onltePCIChanged(String pci);
        void onlteSNRChanged(String snr);
        void onlteCQIChanged(String cqi);
        void oncdmaRSSIChanged(String rssi);
        void oncdmaECIOChanged(String ecio);
        void oncdmaSNRChanged(String snr);
        void oncdmacellidChanged(String cellId);
        void onLatitudeChanged(String latitude);
        void onLongitudeChanged(String longitude);
        void onNrSsRsrp(String ssRsrp);
        void onNrSsRsrq(String ssRsrq);
        void onNrSsSinr(String ssSinr);
        void onWifiSSID(String ssid);
        void onWifiRssi(String rssi);
        void onWifiFrequency(String frequency);
        void onWifiDistance(String distance);
        void onWifiLinkSpeed(String linkSpeed);
    }

    private static final String NS = "NS";
    private static final int POLL_INTERVAL = 1000;
    private static final int EVENTS = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
            | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_CELL_LOCATION;
    private static NetworkMonitor mInstance;

    private final Context mContext;
    private final TelephonyManager mTm;
    private final ParamHandler mParamHandler;
    private final List<NetworkStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PhoneStateListener mPhoneStateListener;
    private String[] mLastValues;
    private boolean mPolling;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            requestCellInfoUpdate();
            refresh();
            mHandler.postDelayed(this, POLL_INTERVAL);
        }
    };

    private NetworkMonitor(Context context) {
        mContext = context;
        mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mParamHandler = ParamHandler.getInstance(context);
        // From Android 10 the callbacks can be bound to the main thread whichever thread builds the
        // monitor; before that they follow the looper of the creating thread.
        mPhoneStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new RadioListener(ContextCompat.getMainExecutor(context)) : new RadioListener();
    }

    public static synchronized NetworkMonitor getInstance(Context context) {
        if (mInstance == null)
            mInstance = new NetworkMonitor(context.getApplicationContext());
        return mInstance;
    }

    /**
     * The first listener starts the telephony callbacks, and it is sent every current value on the
     * next read.
     */
    public void addListener(NetworkStateListener listener) {
        if (mListeners.contains(listener))
            return;
        mListeners.add(listener);
        if (mListeners.size() == 1) {
            mLastValues = null;
            listen(EVENTS);
        }
    }

    public void removeListener(NetworkStateListener listener) {
        if (mListeners.remove(listener) && mListeners.isEmpty())
            listen(PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Re-reads the cell once a second until stopPollCellLocation. Calling it again while it runs
     * does nothing.
     */
    public void startPollCellLocation() {
        if (!mPolling) {
            mPolling = true;
            mHandler.post(mPoll);
        }
    }

    public void stopPollCellLocation() {
        mPolling = false;
        mHandler.removeCallbacks(mPoll);
    }

    private void listen(int events) {
        try {
            mTm.listen(mPhoneStateListener, events);
        } catch (SecurityException e) {
            // without the phone or location permission only polling brings updates
            Log.e("NetworkMonitor : listen : " + e.getMessage());
        }
    }

    /**
     * From Android 10 getAllCellInfo answers from a cache; this asks the modem for fresh cells,
     * which the next poll reads.
     */
    private void requestCellInfoUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mTm.requestCellInfoUpdate(ContextCompat.getMainExecutor(mContext), new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cellInfo) {
                }
            });
        }
    }

    /**
     * Reads every value and passes the ones that changed to the listeners. MCC and MNC travel
     * together, so a change of either reports both.
     */
    void refresh() {
        if (mListeners.isEmpty())
            return;
        String[] v;
        try {
            v = new String[]{getMcc(), getMnc(), getOpName(), getAdvanceNetworkType(), getAdvanceDataType(),
                    getRnCid(), getCid(), getLac(), getPsc(), getRssi(), getlteRsrp(), getlteRsrq(), getltePCI(),
                    getMlteSnr(), getMlteCqi(), getCDMARssi(), getCDMAEcno(), getCDMASnr(), getCDMACid(),
                    getLat(), getLong(), getNrSsRSRP(), getNrSsRSRQ(), getNrSsSINR(),
                    getSSID(), getWifiRssi(), getWifiFrequency(), getWifiDistance(), getWifiLinkSpeed()};
        } catch (RuntimeException e) {
            Log.e("NetworkMonitor : refresh : " + e);
            return;
        }
        boolean[] c = new boolean[v.length];
        for (int i = 0; i < v.length; i++)
            c[i] = mLastValues == null || !TextUtils.equals(v[i], mLastValues[i]);
        mLastValues = v;
        for (NetworkStateListener l : mListeners) {
            if (c[0] || c[1]) l.onNetworkProviderChanged(v[0], v[1]);
            if (c[2]) l.onNetworkProviderNameChanged(v[2]);
            if (c[3]) l.onNetworkGenerationTypeChanged(v[3]);
            if (c[4]) l.onConnectivityTypeChanged(v[4]);
            if (c[5]) l.onRncChanged(v[5]);
            if (c[6]) l.onCidChanged(v[6]);
            if (c[7]) l.onLacChanged(v[7]);
            if (c[8]) l.onPscChanged(v[8]);
            if (c[9]) l.onSignalStrengthsChanged(v[9]);
            if (c[10]) l.onlteRSRPChanged(v[10]);
            if (c[11]) l.onlteRSRQChanged(v[11]);
            if (c[12]) l.onltePCIChanged(v[12]);
            if (c[13]) l.onlteSNRChanged(v[13]);
            if (c[14]) l.onlteCQIChanged(v[14]);
            if (c[15]) l.oncdmaRSSIChanged(v[15]);
            if (c[16]) l.oncdmaECIOChanged(v[16]);
            if (c[17]) l.oncdmaSNRChanged(v[17]);
            if (c[18]) l.oncdmacellidChanged(v[18]);
            if (c[19]) l.onLatitudeChanged(v[19]);
            if (c[20]) l.onLongitudeChanged(v[20]);
            if (c[21]) l.onNrSsRsrp(v[21]);
            if (c[22]) l.onNrSsRsrq(v[22]);
            if (c[23]) l.onNrSsSinr(v[23]);
            if (c[24]) l.onWifiSSID(v[24]);
            if (c[25]) l.onWifiRssi(v[25]);
            if (c[26]) l.onWifiFrequency(v[26]);
            if (c[27]) l.onWifiDistance(v[27]);
            if (c[28]) l.onWifiLinkSpeed(v[28]);
        }
    }

    private class RadioListener extends PhoneStateListener {
        RadioListener() {
            super();
        }

        RadioListener(Executor executor) {
            super(executor);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            String name = state == TelephonyManager.CALL_STATE_RINGING ? "RINGING"
                    : state == TelephonyManager.CALL_STATE_OFFHOOK ? "OFFHOOK" : "IDLE";
            for (NetworkStateListener l : mListeners)
                l.onCallStateChanged(name, incomingNumber);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            refresh();
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            refresh();
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            refresh();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            refresh();
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            // IsDataConnected: mobile data or Wi-Fi is up (NewCampaignActivity's eligibility check needs it)
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("IsDataConnected",
                    state == TelephonyManager.DATA_CONNECTED || ConnectionDetector.getInstance(mContext).isOnline()).apply();
            refresh();
        }
    }

    // values kept by ParamHandler

    public String getMcc() {
        return mParamHandler.getMcc();
    }

    public String getMnc() {
        return mParamHandler.getMnc();
    }

    public String getOpName() {
        return mParamHandler.getOpName();
    }

    public String getCid() {
        return mParamHandler.getCid();
    }

    public String getLac() {
        return mParamHandler.getLac();
    }

    public String getPsc() {
        return mParamHandler.getPsc();
    }

    public String getRnCid() {
        return mParamHandler.getRnCid();
    }

    /** The RNC id, shown in the RNC row of the 3G table. */
    public String getRnCi() {
        return mParamHandler.getRnCid();
    }

    public String getltePCI() {
        return mParamHandler.getltePCI();
    }

    public String getltePci() {
        return mParamHandler.getltePci();
    }

    public String getlteEarfcn() {
        return mParamHandler.getlteEarfcn();
    }

    public String getAdvanceNetworkType() {
        return mParamHandler.getAdvanceNetworkType();
    }

    public String getAdvanceDataType() {
        return mParamHandler.getAdvanceDataType();
    }

    public String getNetworkGenerationType() {
        return mParamHandler.getNetworkGenerationType();
    }

    public String getNetworkType() {
        return mParamHandler.getNetworkType();
    }

    public String getDataType() {
        return mParamHandler.getDataType();
    }

    public String getNrSsRSRP() {
        return mParamHandler.getNrSsRSRP();
    }

    public String GetApnDetails() {
        return mParamHandler.GetApnDetails();
    }

    public String getLat() {
        return mParamHandler.getLat();
    }

    public String getLong() {
        return mParamHandler.getLong();
    }

    public String getWifiRssi() {
        return mParamHandler.getWifiRssi();
    }

    public boolean is2G() {
        return mParamHandler.is2G();
    }

    public boolean is3G() {
        return mParamHandler.is3G();
    }

    public boolean is4G() {
        return mParamHandler.is4G();
    }

    public boolean is5G() {
        return mParamHandler.is5G();
    }

    public boolean isNRConnected() {
        return mParamHandler.isNRConnected();
    }

    public boolean isGsm() {
        return mParamHandler.isGsm();
    }

    public int getPhoneType() {
        return mTm.getPhoneType();
    }

    /** Voice over Wi-Fi: the voice network is IWLAN. */
    public boolean isWifiCalling() {
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && mTm.getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_IWLAN;
    }

    /** The channel of the current generation, for the band lookup: NR-ARFCN on 5G, else ParamHandler's. */
    public String getCurrentArfcn() {
        return is5G() ? getNrArfcn() : getlteEarfcn();
    }

    // values of the registered cell

    private CellInfo cell() {
        List<CellInfo> cells = ParamHandler.getAllCellInfo(mContext, mTm);
        return cells != null && cells.size() > 0 ? mParamHandler.getRegisteredCellInfo(cells) : null;
    }

    private static String valid(long value) {
        return MyPassivePhoneStateListener.getValidString(String.valueOf(value));
    }

    /** 2G RSSI or 3G RSCP in dBm. */
    public String getRssi() {
        CellInfo cell = cell();
        if (cell instanceof CellInfoGsm)
            return valid(((CellInfoGsm) cell).getCellSignalStrength().getDbm());
        if (cell instanceof CellInfoWcdma)
            return valid(((CellInfoWcdma) cell).getCellSignalStrength().getDbm());
        return NS;
    }

    public String getlteRsrp() {
        return valid(MyPassivePhoneStateListener.getLteRsrp(cell()));
    }

    public String getlteRsrq() {
        return valid(MyPassivePhoneStateListener.getLteRsrq(cell()));
    }

    public String getMlteSnr() {
        CellInfo cell = cell();
        return cell instanceof CellInfoLte && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? valid(((CellInfoLte) cell).getCellSignalStrength().getRssnr()) : NS;
    }

    public String getMlteCqi() {
        CellInfo cell = cell();
        return cell instanceof CellInfoLte && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? valid(((CellInfoLte) cell).getCellSignalStrength().getCqi()) : NS;
    }

    public String getBCCHarfcn() {
        CellInfo cell = cell();
        return cell instanceof CellInfoGsm && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? valid(((CellInfoGsm) cell).getCellIdentity().getArfcn()) : NS;
    }

    public String getBSIC() {
        CellInfo cell = cell();
        return cell instanceof CellInfoGsm && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? valid(((CellInfoGsm) cell).getCellIdentity().getBsic()) : NS;
    }

    public String getUarfcn() {
        CellInfo cell = cell();
        return cell instanceof CellInfoWcdma && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? valid(((CellInfoWcdma) cell).getCellIdentity().getUarfcn()) : NS;
    }

    public String getECNO() {
        CellInfo cell = cell();
        return cell instanceof CellInfoWcdma && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? valid(((CellInfoWcdma) cell).getCellSignalStrength().getEcNo()) : NS;
    }

    public String getCDMARssi() {
        CellInfo cell = cell();
        return cell instanceof CellInfoCdma ? valid(((CellInfoCdma) cell).getCellSignalStrength().getCdmaDbm()) : NS;
    }

    public String getCDMAEcno() {
        CellInfo cell = cell();
        return cell instanceof CellInfoCdma ? valid(((CellInfoCdma) cell).getCellSignalStrength().getCdmaEcio()) : NS;
    }

    public String getCDMASnr() {
        CellInfo cell = cell();
        return cell instanceof CellInfoCdma ? valid(((CellInfoCdma) cell).getCellSignalStrength().getEvdoSnr()) : NS;
    }

    public String getCDMACid() {
        CellInfo cell = cell();
        return cell instanceof CellInfoCdma ? valid(((CellInfoCdma) cell).getCellIdentity().getBasestationId()) : NS;
    }

    // NR: the cell may be a secondary (NSA) one, and its signal is read as ParamHandler reads ssRsrp

    private CellIdentityNr nrCell() {
        List<CellInfo> cells = ParamHandler.getAllCellInfo(mContext, mTm);
        if (cells != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (CellInfo cell : cells) {
                if (cell instanceof CellInfoNr)
                    return (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
            }
        }
        return null;
    }

    public String getNrArfcn() {
        CellIdentityNr nr = nrCell();
        return nr != null ? valid(nr.getNrarfcn()) : NS;
    }

    public String getNrPCI() {
        CellIdentityNr nr = nrCell();
        return nr != null ? valid(nr.getPci()) : NS;
    }

    public String getNrCi() {
        CellIdentityNr nr = nrCell();
        return nr != null && nr.getNci() != CellInfo.UNAVAILABLE_LONG ? String.valueOf(nr.getNci()) : NS;
    }

    private String nrSignal(String key) {
        try {
            return MyPassivePhoneStateListener.getValidString(ParamHandler.nrSignalParsing(mTm, key));
        } catch (RuntimeException e) {
            // no signal strength yet, or no such field in it
            return NS;
        }
    }

    public String getNrSsRSRQ() {
        return nrSignal("ssRsrq");
    }

    public String getNrSsSINR() {
        return nrSignal("ssSinr");
    }

    public String getNrCsiRSRP() {
        return nrSignal("csiRsrp");
    }

    public String getNrCsiRSRQ() {
        return nrSignal("csiRsrq");
    }

    public String getNrCsiSINR() {
        return nrSignal("csiSinr");
    }

    /**
     * The cells heard besides the registered one, one JSON object each with the technology, the
     * cell's identity and channel, and its signal in dBm.
     */
    public JSONArray getNeighbourDetailedObject() {
        JSONArray neighbours = new JSONArray();
        List<CellInfo> cells = ParamHandler.getAllCellInfo(mContext, mTm);
        if (cells == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return neighbours;
        for (CellInfo cell : cells) {
            if (cell.isRegistered())
                continue;
            try {
                JSONObject n = new JSONObject();
                if (cell instanceof CellInfoLte) {
                    CellInfoLte lte = (CellInfoLte) cell;
                    n.put("type", "LTE").put("pci", lte.getCellIdentity().getPci()).put("earfcn", lte.getCellIdentity().getEarfcn())
                            .put("rsrp", lte.getCellSignalStrength().getRsrp()).put("rsrq", lte.getCellSignalStrength().getRsrq());
                } else if (cell instanceof CellInfoWcdma) {
                    CellInfoWcdma wcdma = (CellInfoWcdma) cell;
                    n.put("type", "WCDMA").put("psc", wcdma.getCellIdentity().getPsc()).put("uarfcn", wcdma.getCellIdentity().getUarfcn())
                            .put("rscp", wcdma.getCellSignalStrength().getDbm());
                } else if (cell instanceof CellInfoGsm) {
                    CellInfoGsm gsm = (CellInfoGsm) cell;
                    n.put("type", "GSM").put("lac", gsm.getCellIdentity().getLac()).put("cid", gsm.getCellIdentity().getCid())
                            .put("arfcn", gsm.getCellIdentity().getArfcn()).put("bsic", gsm.getCellIdentity().getBsic())
                            .put("rssi", gsm.getCellSignalStrength().getDbm());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
                    CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
                    CellSignalStrengthNr ss = (CellSignalStrengthNr) ((CellInfoNr) cell).getCellSignalStrength();
                    n.put("type", "NR").put("pci", id.getPci()).put("nrarfcn", id.getNrarfcn())
                            .put("ssRsrp", ss.getSsRsrp()).put("ssRsrq", ss.getSsRsrq());
                } else {
                    continue;
                }
                neighbours.put(n);
            } catch (JSONException e) {
                Log.e("NetworkMonitor : getNeighbourDetailedObject : " + e.getMessage());
            }
        }
        return neighbours;
    }

    // Wi-Fi

    private WifiInfo wifi() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network == null || !network.isConnected())
            return null;
        return ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    public String getSSID() {
        WifiInfo info = wifi();
        return info != null ? info.getSSID().replace("\"", "") : NS;
    }

    /** In MHz. */
    public String getWifiFrequency() {
        WifiInfo info = wifi();
        return info != null ? String.valueOf(info.getFrequency()) : NS;
    }

    /** In Mbps. */
    public String getWifiLinkSpeed() {
        WifiInfo info = wifi();
        return info != null ? String.valueOf(info.getLinkSpeed()) : NS;
    }

    /**
     * Metres to the access point by free-space path loss:
     * 10 ^ ((27.55 - 20 log10(frequency in MHz) + |RSSI|) / 20); -60 dBm at 2412 MHz is about 10 m.
     */
    public String getWifiDistance() {
        WifiInfo info = wifi();
        if (info == null || info.getFrequency() <= 0)
            return NS;
        double exp = (27.55 - 20 * Math.log10(info.getFrequency()) + Math.abs(info.getRssi())) / 20.0;
        return String.format(Locale.UK, "%.2f", Math.pow(10.0, exp));
    }
}
