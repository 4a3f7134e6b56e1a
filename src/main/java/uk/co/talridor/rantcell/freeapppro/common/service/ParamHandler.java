/*
 * Collects radio, Wi-Fi, location and clock readings from Android's telephony, connectivity and
 * Wi-Fi services and formats them as comma-separated text records. One instance is created through
 * getInstance, whose constructor stores the context and TelephonyManager in static fields that the
 * query methods read. GetRadioParams builds the main record from a timestamp, the network type,
 * MCC/MNC, a cell id, six identity fields chosen by the is4G/is3G/is2G checks, a channel number
 * and location values held by the application object. GetWifiParams and Getsignalstrength build
 * the Wi-Fi neighbour record and the signal-strength record. Most cell values come from the
 * registered entry of getAllCellInfo, falling back to the legacy GsmCellLocation, and readings
 * that cannot be obtained come out as placeholders such as "NS", "UNKNOWN", "?" or "-". The three
 * record builders share the ConsolParamsString field, and GetWifiParams keeps the previous scan in
 * oldlist so it can report "No change" between calls.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.app.ActivityCompat;

import java.io.BufferedWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class ParamHandler {

    /**
     * Placeholders returned when a reading is missing: "?" for values such as PSC, LAC and PCI,
     * "NA" for MCC and MNC, and "-" for an empty operator name, which GetRadioParams tests for
     * when deciding whether to append the service state.
     */
    private static final String UNKNOWN = "?";
    private static final String UNKNOWNMCCMNC = "NA";
    private static final String UNKNOWNOPNAME = "-";
    /**
     * Static cache of the LTE physical cell id as text. getltePCI overwrites it with a number or
     * "NS" on each call, and getltePci only reads it, so getltePci reflects whatever the last
     * getltePCI call stored.
     */
    public static String mltePCI = UNKNOWN;
    /**
     * Static cache of the last channel number read by getlteEarfcn. When a later call finds no
     * cell list, or a cell type it does not handle, the previous value is returned again; the
     * initial "?" is reported as "NS".
     */
    public static String mlteEarfcn = UNKNOWN;
    public static BufferedWriter out;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ParamHandler mInstance;
    /**
     * Static so that the static writeToFile can test it. The constructor sets it, and the
     * location, service-state and APN helpers all reach the application context through it.
     */
    public static Context mContext;
    /**
     * Static telephony handle shared by every cell query in the class; VersionedPsc receives the
     * same object.
     */
    public static TelephonyManager mTm;
    private final ConnectivityManager mCm;

    /**
     * Both mMcc and mMnc are overwritten by the network-operator getters and the SIM-operator
     * getters alike, so after a call each holds whichever source was read last.
     */
    private String mMcc = UNKNOWNMCCMNC;
    private String mMnc = UNKNOWNMCCMNC;
    /**
     * Output buffer shared by GetWifiParams, Getsignalstrength and GetRadioParams. Each of them
     * rebuilds it from scratch and returns it, so between calls it holds the last record built by
     * any of them.
     */
    private String ConsolParamsString;
    /**
     * Reset to an empty string at the start of every getWIFISSID call; between calls it holds the
     * last access-point description built.
     */
    private String mSSID = UNKNOWN;
    /**
     * Starts null. GetWifiParams stores a copy of each scan here (or null when getScanResults gave
     * null) and compares the next scan against it to choose its output branch.
     */
    private List<ScanResult> oldlist = null;
    /**
     * Supplies the PSC for getPsc; built from mTm in the constructor.
     */
    private final VersionedPsc mVersionedPsc;
    public static String userName = "Unknown";
    static String msisdn = "Unknown";
    /**
     * When true, getAdvanceNetworkType reports "5G" without checking for NR, and
     * getAdvanceDataType will not report "LTE+".
     */
    public boolean is5gSignalActive = false;
    /**
     * When true, and when is5gSignalActive is false and there is no NR connection,
     * getAdvanceDataType reports "LTE+" for a non-Wi-Fi connection.
     */
    public boolean isCarrierAggregation = false;
    public String locationProvider = UNKNOWN;


    /**
     * Private so that instances come only from getInstance. It resolves the telephony,
     * connectivity and Wi-Fi system services once from the given context.
     */
    private ParamHandler(Context context) {

        Log.e("ParamHandler : Constructor : Enter");

        mContext = context;
        mTm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mCm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must follow the telephony lookup, because VersionedPsc keeps the TelephonyManager passed
        // here and would otherwise hold null.
        mVersionedPsc=VersionedPsc.getInstance(mTm);

        Log.e("ParamHandler : Constructor : Exit");
        // GetWifiParams scans with this manager, which is obtained from the stored context;
        // getWifiRssi looks up its own manager from the application context.
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    }

    private WifiManager wifiManager;
    public Location lastKnownLocation;

    public LocationManager mlocManager;

    /**
     * Synchronized so that concurrent first calls create a single instance. The context argument
     * matters only on that first call and is ignored afterwards, and so is the static mContext it
     * sets.
     */
    public static synchronized ParamHandler getInstance(Context context) {
        if(mInstance == null)
            mInstance = new ParamHandler(context);

        return mInstance;
    }

    /**
     * Returns the fixed string "Blank" without querying the telephony service.
     */
    static String getPhoneNumber() {

        Log.e("ParamHandler : getPhoneNumber");
        String localPhoneNumber = "Blank";

        return localPhoneNumber;
    }

    /**
     * Yields -1 for any cell that is not LTE, so getltePCI can treat -1 together with 0 as "NS".
     */
    public static int getLtePci(CellInfo info){
        int pci=-1;
        if(info instanceof CellInfoLte){
            final CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
            pci=identity.getPci();
            Log.d("psc value in wcdma"+pci);
        }
        return pci;
    }
    /**
     * Constructs an AppDetails from the stored context when mContext has been set by the
     * constructor; it does nothing else.
     */
    public static void writeToFile(String info){
        if(mContext!=null) {
            new AppDetails(mContext);
        }
    }

    /**
     * getDataType answers "-" when there is no connected active network. That case becomes
     * "Unknown" here, and getAdvanceDataType passes it through.
     */
    public String getNetworkType(){
        String dataType=getDataType();
        return dataType.equals("-")?"Unknown":dataType;
    }

    /**
     * Takes the first three characters of the serving network's operator code, so "12345" gives
     * MCC "123"; a null or shorter string gives "NA". The result is also cached in mMcc.
     */
    public String getMcc() {

        Log.e("ParamHandler : getMcc : Enter");

        String simOperator = mTm.getNetworkOperator();

        if (simOperator != null && simOperator.length() >= 3)
            mMcc = simOperator.substring(0, 3);
        else
            mMcc = UNKNOWNMCCMNC;

        Log.e("ParamHandler : getMcc : mcc = " + simOperator);
        Log.e("ParamHandler : getMcc : Exit");

        return mMcc;
    }

    /**
     * Describes one access point as a single "_"-joined token so that it fits one comma-separated
     * column of GetWifiParams' record. The SSID comes first, then the signal level in dBm, the
     * BSSID, the capability string and the frequency.
     */
    public String getWIFISSID(ScanResult scanResult) {

        // Cleared first because mSSID is a field and would otherwise carry over the previous
        // access point's text.
        mSSID = "";
        try {

            // Before Android 11 only the basic fields are described, because getWifiStandard needs API 30.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                mSSID = mSSID + scanResult.SSID + "_" + scanResult.level + "_" + scanResult.BSSID + "_" + scanResult.capabilities + "_" + scanResult.frequency + "_" + scanResult.channelWidth + "_" + scanResult.getWifiStandard() + "_" + scanResult.centerFreq0 + "_" + scanResult.centerFreq1 + "_" + scanResult.operatorFriendlyName + "_" + scanResult.is80211mcResponder() + "_" + scanResult.isPasspointNetwork();
            } else {
                mSSID = mSSID + scanResult.SSID + "_" + scanResult.level + "_" + scanResult.BSSID + "_" + scanResult.capabilities + "_" + scanResult.frequency;
            }

        } catch (Exception e) {
            // the partially built description is returned
        }
        return mSSID;
    }

    /**
     * Reports the connected Wi-Fi signal as a number string, or "NS" when the Wi-Fi NetworkInfo is
     * missing or not connected. It does not depend on GetWifiParams' scan.
     */
    public String getWifiRssi() {

        ConnectivityManager connectionManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        String wifiRssi="NS";
        if (networkInfo != null && networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = null;
            if (wifiManager != null) {
                @SuppressLint("MissingPermission")
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                connectionInfo = wifiInfo;
            }
            if (String.valueOf(connectionInfo.getRssi()) != null) {
                wifiRssi=String.valueOf(connectionInfo.getRssi());
            }
        }
        return wifiRssi;
    }

    /**
     * An empty or null operator name becomes "-", the value GetRadioParams compares against to
     * decide that the phone has no operator.
     */
    public String getOpName() {

        String simOperator = mTm.getNetworkOperatorName();

        if (simOperator == null || simOperator.length() < 1)
            simOperator = UNKNOWNOPNAME;

        return simOperator;
    }

    /**
     * Same slicing as getMcc, but taken from the SIM's home operator code instead of the serving
     * network, and written into the same mMcc field.
     */
    public String getSimMcc() {

        Log.e("ParamHandler : getMcc : Enter");

        String simOperator = mTm.getSimOperator();

        if (simOperator != null && simOperator.length() >= 3)
            mMcc = simOperator.substring(0, 3);
        else
            mMcc = UNKNOWNMCCMNC;

        Log.e("ParamHandler : getMcc : mcc = " + simOperator);
        Log.e("ParamHandler : getMcc : Exit");

        return mMcc;
    }

    /**
     * Everything after the third character is the MNC, so two- and three-digit MNCs both work:
     * "12345" gives "45" and "123456" gives "456". A string of exactly three characters has no MNC
     * and yields "NA".
     */
    public String getMnc() {

        Log.e("ParamHandler : getMnc : Enter");

        String simOperator = mTm.getNetworkOperator();

        if (simOperator != null && simOperator.length() > 3)
            mMnc = simOperator.substring(3);
        else
            mMnc = UNKNOWNMCCMNC;

        Log.e("ParamHandler : getMnc : mnc = " + mMnc);
        Log.e("ParamHandler : getMnc : Exit");

        return mMnc;
    }


    /**
     * SIM-side counterpart of getMnc, using getSimOperator with the same length rule and writing
     * the same mMnc field.
     */
    public String getSimMnc() {

        Log.e("ParamHandler : getMnc : Enter");

        String simOperator = mTm.getSimOperator();

        if (simOperator != null && simOperator.length() > 3)
            mMnc = simOperator.substring(3);
        else
            mMnc = UNKNOWNMCCMNC;

        Log.e("ParamHandler : getMnc : mnc = " + mMnc);
        Log.e("ParamHandler : getMnc : Exit");

        return mMnc;
    }

    /**
     * Reads the PSC through the legacy GsmCellLocation held by VersionedPsc and maps -1 to "?".
     * GetRadioParams uses the separate getPSC instead, which prefers cell info.
     */
    public String getPsc() {

        Log.e("ParamHandler : getPsc : Enter");

        int psc = mVersionedPsc.getPsc();
        Log.e("ParamHandler : getPsc : psc = " + psc);
        Log.e("ParamHandler : getPsc : Exit");

        return psc == -1 ? UNKNOWN : String.valueOf(psc);

    }



    /**
     * Both lists must be non-null; GetWifiParams calls this only once oldlist is set. Order does
     * not matter, and matching is not one-to-one: with equal sizes, old [A, A] against new [A, B]
     * returns true, because both old entries match the same new A.
     */
    public boolean comparescan(List<ScanResult> oldlist,List<ScanResult> newlist) {

        int oldsize=oldlist.size();
        int newsize=newlist.size();
        boolean bvalue=false;
        // Differing sizes return false straight away, so any added or dropped access point counts
        // as a change.
        if(oldsize==newsize) {
            bvalue=true;

           for (ScanResult oldResult : oldlist)
            {
                boolean found=false;
                for (ScanResult newResult : newlist)
                {
                 // True only when every old entry matches some new entry on SSID and level. The
                 // break leaves just the inner loop.
                 if(oldResult.SSID.equals(newResult.SSID)&&oldResult.level==newResult.level)
                 {
                     found= true;
                  break;
                 }
                }
                // One unmatched old entry is enough for false, although the outer loop still runs
                // to the end.
                if(!found)
                    bvalue=false;
            }

        }

        return bvalue;
    }
    /**
     * Produces the Wi-Fi part of the log: up to sixteen access-point descriptions from
     * getWIFISSID, each followed by a comma and padded with "-". When the scan is unchanged or
     * empty, a placeholder row is written instead. Results beyond the sixteenth are not written.
     */
    public String GetWifiParams() {

        // wifiSize counts the results to report. It stays 0 for a null or empty list, and that
        // selects the "No neighbor wifi network" branch.
        int wifiSize = 0;
        List<ScanResult> mSSIDList =null;

        try {

            // startScan only requests a scan. getScanResults returns the latest results the
            // platform holds, which may come from an earlier scan.
            wifiManager.startScan();
            mSSIDList = wifiManager.getScanResults();
            if (mSSIDList != null) {
                if (mSSIDList.size() > 0) {

                wifiSize= mSSIDList.size();
            }
                Log.e("WIFI SIZE"+wifiSize);

        }
        } catch (Exception e) {
            // treated as no scan results
        }
        Log.e("ParamHandler : GetRadioParams : Enter");

        // Three outcomes once there are results. With no stored scan the full list is written.
        // When comparescan finds the same SSIDs and levels, a "No change" row is written.
        // Otherwise the full list is written again. Every outcome stores a copy of this scan as
        // the new baseline.
        if (wifiSize>=1) {
            if(oldlist==null)
                {

                // Worked case: with three results the record is the three descriptions followed by
                // "-" for slots four to sixteen, and every slot ends in a comma.
                ConsolParamsString = getWIFISSID(mSSIDList.get(0));
                ConsolParamsString +=",";
                ConsolParamsString +=wifiSize>=2? getWIFISSID(mSSIDList.get(1)):"-";
                ConsolParamsString +=",";
                ConsolParamsString +=wifiSize>=3?getWIFISSID(mSSIDList.get(2)):"-";
                ConsolParamsString +=",";
                ConsolParamsString +=wifiSize>=4?getWIFISSID(mSSIDList.get(3)):"-";
                ConsolParamsString +=",";
                ConsolParamsString +=wifiSize>=5?getWIFISSID(mSSIDList.get(4)):"-";
                ConsolParamsString +=",";
                ConsolParamsString +=wifiSize>=6?getWIFISSID(mSSIDList.get(5)):"-";
                ConsolParamsString +=",";
                ConsolParamsString +=wifiSize>=7?getWIFISSID(mSSIDList.get(6)):"-";
                ConsolParamsString +=",";
                ConsolParamsString +=wifiSize>=8?getWIFISSID(mSSIDList.get(7)):"-";
                ConsolParamsString +=",";
                ConsolParamsString +=wifiSize>=9? getWIFISSID(mSSIDList.get(8)):"-";
                ConsolParamsString +=",";
                ConsolParamsString += wifiSize>=10?getWIFISSID(mSSIDList.get(9)):"-";
                ConsolParamsString +=",";
                ConsolParamsString += wifiSize>=11? getWIFISSID(mSSIDList.get(10)):"-";
                ConsolParamsString +=",";
                ConsolParamsString += wifiSize>=12?getWIFISSID(mSSIDList.get(11)):"-";
                ConsolParamsString +=",";
                ConsolParamsString +=  wifiSize>=13?getWIFISSID(mSSIDList.get(12)):"-";
                ConsolParamsString +=",";
                ConsolParamsString += wifiSize>=14?getWIFISSID(mSSIDList.get(13)):"-";
                ConsolParamsString +=",";
                ConsolParamsString += wifiSize>=15?getWIFISSID(mSSIDList.get(14)):"-";
                ConsolParamsString +=",";
                ConsolParamsString += wifiSize>=16?getWIFISSID(mSSIDList.get(15)):"-";
                ConsolParamsString +=",";
                // The new ArrayList copies the list itself while sharing its ScanResult objects,
                // so the next comparescan sees this scan's entries.
                oldlist= new ArrayList<ScanResult>(mSSIDList);
    }
       else if (comparescan(oldlist,mSSIDList))
       {
           // Because comparescan looks only at SSID and level, a changed BSSID or frequency alone
           // still produces "No change".
           ConsolParamsString="No change";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +=  "-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           ConsolParamsString +="-";
           ConsolParamsString += ",";
           oldlist= new ArrayList<ScanResult>(mSSIDList);
       }
       else {
           ConsolParamsString = getWIFISSID(mSSIDList.get(0));
           ConsolParamsString +=",";
           ConsolParamsString +=wifiSize>=2? getWIFISSID(mSSIDList.get(1)):"-";
           ConsolParamsString +=",";
           ConsolParamsString +=wifiSize>=3?getWIFISSID(mSSIDList.get(2)):"-";
           ConsolParamsString +=",";
           ConsolParamsString +=wifiSize>=4?getWIFISSID(mSSIDList.get(3)):"-";
           ConsolParamsString +=",";
           ConsolParamsString +=wifiSize>=5?getWIFISSID(mSSIDList.get(4)):"-";
           ConsolParamsString +=",";
           ConsolParamsString +=wifiSize>=6?getWIFISSID(mSSIDList.get(5)):"-";
           ConsolParamsString +=",";
           ConsolParamsString +=wifiSize>=7?getWIFISSID(mSSIDList.get(6)):"-";
           ConsolParamsString +=",";
           ConsolParamsString +=wifiSize>=8?getWIFISSID(mSSIDList.get(7)):"-";
           ConsolParamsString +=",";
           ConsolParamsString +=wifiSize>=9? getWIFISSID(mSSIDList.get(8)):"-";
           ConsolParamsString +=",";
           ConsolParamsString += wifiSize>=10?getWIFISSID(mSSIDList.get(9)):"-";
           ConsolParamsString +=",";
           ConsolParamsString += wifiSize>=11? getWIFISSID(mSSIDList.get(10)):"-";
           ConsolParamsString +=",";
           ConsolParamsString += wifiSize>=12?getWIFISSID(mSSIDList.get(11)):"-";
           ConsolParamsString +=",";
           ConsolParamsString +=  wifiSize>=13?getWIFISSID(mSSIDList.get(12)):"-";
           ConsolParamsString +=",";
           ConsolParamsString += wifiSize>=14?getWIFISSID(mSSIDList.get(13)):"-";
           ConsolParamsString +=",";
           ConsolParamsString += wifiSize>=15?getWIFISSID(mSSIDList.get(14)):"-";
           ConsolParamsString +=",";
           ConsolParamsString += wifiSize>=16?getWIFISSID(mSSIDList.get(15)):"-";
           ConsolParamsString +=",";
           oldlist= new ArrayList<ScanResult>(mSSIDList);
       }
        }

        else {
            // Reached when the scan produced no results or threw.
            ConsolParamsString = "No neighbor wifi network";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString+="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString += "-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString +="-";
            ConsolParamsString +=",";
            ConsolParamsString += "-";
            ConsolParamsString +=",";
            // Stores an empty copy, or null if getScanResults returned null. Either way the next
            // non-empty scan is written in full: through the first branch when oldlist is null,
            // and through the size mismatch in comparescan when it is empty.
            oldlist= mSSIDList != null ? new ArrayList<ScanResult>(mSSIDList) : null;
        }

        return ConsolParamsString;
    }

    /**
     * Builds six comma-terminated fields. The first three are LTE RSRP, RSRQ and RSSNR from the
     * registered cell; the last three are NR SS-RSRP, SS-RSRQ and SS-SINR, parsed out of the
     * SignalStrength text.
     */
    public String Getsignalstrength(){
        String rsrp="NS",rsrq="NS",rssnr="NS",ssRsrp="NS",ssRsrq="NS",ssSinr="NS";
        List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
        try {
            if (mCellInfo != null) {
                if (mCellInfo.size() > 0) {
                    CellInfo cellInfo = getRegisteredCellInfo(mCellInfo);
                    // The LTE readings are taken only on Android 10 and later, and only when the
                    // registered cell is LTE; otherwise those three fields stay "NS". Values are
                    // written exactly as the platform returns them, without mapping unavailable
                    // readings to "NS".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (cellInfo instanceof CellInfoLte) {
                            CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                            CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                            rsrp = String.valueOf(cellSignalStrengthLte.getRsrp());
                            rsrq = String.valueOf(cellSignalStrengthLte.getRsrq());
                            rssnr = String.valueOf(cellSignalStrengthLte.getRssnr());
                        }
                    }
                }
            }
            // nrSignalParsing returns "UNKNOWN" before Android 10 or when no NR entry is found, so
            // these fields can read "UNKNOWN" rather than "NS". An exception in one call leaves
            // that field and the later NR fields at "NS", while results already read stand.
            ssRsrp=nrSignalParsing(mTm,"ssRsrp");
            ssRsrq=nrSignalParsing(mTm,"ssRsrq");
            ssSinr=nrSignalParsing(mTm,"ssSinr");

        }catch (Exception e){
            // values that could not be read stay "NS"
        }

        ConsolParamsString = rsrp;
        ConsolParamsString +=",";
        ConsolParamsString +=rsrq;
        ConsolParamsString +=",";
        ConsolParamsString +=rssnr;
        ConsolParamsString +=",";
        ConsolParamsString +=ssRsrp;
        ConsolParamsString +=",";
        ConsolParamsString +=ssRsrq;
        ConsolParamsString +=",";
        ConsolParamsString +=ssSinr;
        ConsolParamsString +=",";

        return ConsolParamsString;
    }

    /**
     * Builds the main radio record in this order: timestamp, data type, network type (with the
     * service state when there is no operator), MCC, MNC, cell id, six generation-specific
     * identity fields, channel number, latitude, longitude, accuracy, location type, speed in km/h
     * and the value of Utils.isActive. Only the last field has no trailing comma.
     */
    @SuppressLint({"MissingPermission", "MissingPermission", "MissingPermission", "MissingPermission", "MissingPermission"})
    public String GetRadioParams() {

        ConsolParamsString = GetTimeStamp();
        ConsolParamsString +=",";
        ConsolParamsString += getAdvanceDataType();
        ConsolParamsString +=",";
        // ApplicationSettings.getPref is read with "unknown" for both arguments. The suffix is
        // added only when the result is neither "IN SERVICE" nor "unknown" and getOpName reports
        // "-".
        String simstatus = ApplicationSettings.getPref("unknown", "unknown");
        if (!simstatus.equals("IN SERVICE") && !simstatus.equals("unknown") && getOpName().equalsIgnoreCase("-")) {
            // shows the service state (e.g. NO SERVICE) next to the network type
            ConsolParamsString += getAdvanceNetworkType() + "_" + simstatus;
        } else {
            ConsolParamsString += getAdvanceNetworkType();
        }
        ConsolParamsString += ",";
        ConsolParamsString += getMcc();
        ConsolParamsString +=",";
        ConsolParamsString += getMnc();
        ConsolParamsString += ",";
        // In the 4G branch getCid is called again, so the cell id written here and the one split
        // below come from separate queries.
        ConsolParamsString += getCid();
        ConsolParamsString +=",";

        // The generation checks run LTE first, then 3G, then 2G. Every branch writes exactly six
        // fields, so the columns after them stay aligned whatever the network.
        if (is4G()) {
            String mCid = getCid();
            try {
                // The LTE cell identity splits into an eNodeB id (cid / 256) and a sector (cid %
                // 256), written sector first; 1234567 gives sector 135 and eNodeB 4822. A cell id
                // of "-" from getCid makes parseInt throw, and the catch writes "0" for both.
                int enbId = Integer.parseInt(mCid) / 256;
                int Sector_id = Integer.parseInt(mCid) % 256;
                ConsolParamsString += Sector_id;
                ConsolParamsString +=",";
                ConsolParamsString +=enbId;
                ConsolParamsString +=",";
            } catch (NumberFormatException e) {
                ConsolParamsString += "0";
                ConsolParamsString +=",";
                ConsolParamsString +="0";
                ConsolParamsString +=",";
            }
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString +=",";
            // LTE layout: sector, eNodeB, "UNKNOWN", PCI from getltePCI, TAC from getLac,
            // "UNKNOWN".
            ConsolParamsString += getltePCI();
            ConsolParamsString +=",";

            ConsolParamsString +=  getLac();
            ConsolParamsString +=",";
            ConsolParamsString +=  "UNKNOWN";
            ConsolParamsString +=",";

        } else if (is3G()) {

            // 3G layout: "0", "0", RNC id, "UNKNOWN", LAC, PSC.
            ConsolParamsString += "0";
            ConsolParamsString +=",";
            ConsolParamsString +="0";
            ConsolParamsString +=",";
            ConsolParamsString += getRnCid();
            ConsolParamsString +=",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString +=",";
            ConsolParamsString +=  getLac();
            ConsolParamsString +=",";
            ConsolParamsString +=  getPSC();
            ConsolParamsString +=",";

        } else if (is2G()) {
            // The 2G layout keeps only the LAC, in the same fifth position that the other branches
            // use.
            ConsolParamsString += "0";
            ConsolParamsString +=",";
            ConsolParamsString +="0";
            ConsolParamsString +=",";
            ConsolParamsString +="UNKNOWN";
            ConsolParamsString +=",";
            ConsolParamsString +="UNKNOWN";
            ConsolParamsString +=",";
            ConsolParamsString +=getLac();
            ConsolParamsString +=",";
            ConsolParamsString +="UNKNOWN";
            ConsolParamsString +=",";
        } else {

            // No recognised generation: all six fields are placeholders.
            ConsolParamsString += "0";
            ConsolParamsString +=",";
            ConsolParamsString += "0";
            ConsolParamsString +=",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString +=",";
            ConsolParamsString += "UNKNOWN";
            ConsolParamsString +=",";
            ConsolParamsString +="UNKNOWN";
            ConsolParamsString +=",";
            ConsolParamsString +="UNKNOWN";
            ConsolParamsString +=",";
        }
        // Written for every generation; getlteEarfcn returns an ARFCN, UARFCN or EARFCN depending
        // on the registered cell type.
        ConsolParamsString +=getlteEarfcn();
        ConsolParamsString +=",";

        String mLat=getLat();
        String mLong=getLong();



        // The location fields come from the CallTestApplication object rather than from a location
        // query here, and the speed is converted to whole km/h.
        ConsolParamsString += mLat
                + "," + mLong + "," + getAccuracy() + ","
                +  getLocationType() + ","
                + getGpsSpeedInKm();
        ConsolParamsString +=",";
        ConsolParamsString += Utils.isActive(mContext);
        Log.e("ParamHandler : GetRadioParams : ConsolParamsString = " + ConsolParamsString);
        Log.e("ParamHandler : GetRadioParams : Exit");

        return ConsolParamsString;

    }

    /**
     * From Android 7 the voice network type is preferred, with the data type used when voice is
     * unknown. It returns 0, the NETWORK_TYPE_UNKNOWN value, when the context or telephony manager
     * is missing or READ_PHONE_STATE is not granted. is2G, is3G and getNetworkGenerationType fall
     * back to cell info when the type matches none of their cases.
     */
    private int getCurrentNetwork() {
        int networkType = 0;
        if (mContext != null && mTm != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mTm.getVoiceNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    networkType = mTm.getVoiceNetworkType();
                } else {
                    networkType = mTm.getDataNetworkType();
                }
            } else {
                networkType = mTm.getNetworkType();
            }
        }
        return networkType;
    }

    /**
     * Returns null rather than throwing when ACCESS_FINE_LOCATION is missing or either argument is
     * null. Every caller checks for null, and for an empty list, before calling
     * getRegisteredCellInfo.
     */
    @SuppressLint("MissingPermission")
    static List<CellInfo> getAllCellInfo(Context mContext, TelephonyManager mTelephonyManager) {
        if (mContext != null && mTelephonyManager != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            return mTelephonyManager.getAllCellInfo();
        }
        return null;
    }

    /**
     * Despite its name, it reports the channel of any GSM, WCDMA or LTE registered cell: ARFCN,
     * UARFCN or EARFCN. These identity getters need Android 7, so earlier releases get "UNKNOWN",
     * which the final mapping turns into "NS".
     */
    public String getlteEarfcn() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<CellInfo> mCellInfo = getAllCellInfo(mContext, mTm);
            // With no list, or with a registered cell of another type such as CDMA or NR, the
            // static mlteEarfcn keeps its previous value.
            if (mCellInfo != null && mCellInfo.size() != 0) {

                CellInfo registeredCellInfo = getRegisteredCellInfo(mCellInfo);
                if (registeredCellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) registeredCellInfo).getCellIdentity();
                    mlteEarfcn = String.valueOf(cellIdentityGsm.getArfcn());
                } else if (registeredCellInfo instanceof CellInfoWcdma) {
                    CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) registeredCellInfo).getCellIdentity();
                    mlteEarfcn = String.valueOf(cellIdentityWcdma.getUarfcn());


                } else if (registeredCellInfo instanceof CellInfoLte) {
                    CellIdentityLte cellIdentityLte = ((CellInfoLte) registeredCellInfo).getCellIdentity();
                    mlteEarfcn = String.valueOf(cellIdentityLte.getEarfcn());
                }
            }

        } else {
            mlteEarfcn = "UNKNOWN";
        }

        // These sentinels map to "NS": "-1", "UNKNOWN", a single space, "?" and "2147483647". The
        // last is Integer.MAX_VALUE, which the telephony API returns for an unavailable value, so
        // an LTE cell without an EARFCN yields "NS".
        return mlteEarfcn.equals("-1") || mlteEarfcn.equals("UNKNOWN") || mlteEarfcn.equals(" ") || mlteEarfcn.equals("2147483647") || mlteEarfcn.equals(UNKNOWN) ? "NS" : mlteEarfcn;


    }


    /**
     * Does not query the radio. On LTE it returns the cached mltePCI, or "UNKNOWN" if the cache
     * holds "0"; on any other network it returns "?".
     */
    public String getltePci() {
        String mPCI = UNKNOWN;
        int networkType = getCurrentNetwork();
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {

            mPCI = !mltePCI.equals("0") ? mltePCI : "UNKNOWN";
        }

        return mPCI;
    }

    /**
     * Precedence: an NR connection gives "5G", then the carrier-aggregation flag gives "LTE+",
     * otherwise the plain data type. Both are skipped while data goes over Wi-Fi, compared
     * case-insensitively with getDataType's "WIFI".
     */
    public String getAdvanceDataType() {
        if (isNRConnected() && !getNetworkType().equalsIgnoreCase("wifi")) {
            return "5G";
        } else if (isCarrierAggregation && !is5gSignalActive && !getNetworkType().equalsIgnoreCase("wifi")) {
            return "LTE+";
        } else {
            return getNetworkType();

        }
    }

    /**
     * Refreshes the static mltePCI. On LTE it stores the registered cell's PCI, writing -1 (not an
     * LTE cell) or 0 as "NS"; off LTE it stores "NS". An exception is logged, and the previous
     * cached value is kept and returned.
     */
    public String getltePCI() {

        if (getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_LTE) {

            try {
                List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
                int pci=-1;

                if (mCellInfo != null && mCellInfo.size()>0) {
                    pci=getLtePci(getRegisteredCellInfo(mCellInfo));
                }

                if (pci == -1 || pci == 0) {
                    mltePCI = "NS";
                } else {
                    mltePCI = String.valueOf(pci);
                }
            } catch (Exception e) {
                android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
            }
        } else {
            mltePCI = "NS";
        }
        return mltePCI;
    }

    /**
     * Derives the RNC id as the cell id divided by 65536, which keeps its upper bits. The branches
     * are tried in order: CDMA phone, Samsung device on 3G, Android 6 or earlier, LTE, 3G, then
     * any other non-CDMA network. Only the first match runs, so a Samsung device on 3G takes the
     * cell-info path even on Android 6.
     */
    public String getRnCid() {

        String RncId = "NS";
        int networkType = getCurrentNetwork();

        if (mTm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

            RncId = "NS";

        } else if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") && is3G()) {

            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
            RncId = "NS";
            int cid=-1;
            if(mCellInfo!= null)
            {
                if (mCellInfo.size() > 0) {
                    // A non-zero cell id from a WCDMA registered cell is used directly; -1 (not
                    // WCDMA) or 0 falls back to the legacy GsmCellLocation.
                    cid=getWcdmaCellInfo(getRegisteredCellInfo(mCellInfo));
                }
                if (cid == -1 || cid == 0) {
                    GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                    if (gsmCellLocation != null) {
                        cid = gsmCellLocation.getCid();
                        if (cid != -1) {
                            // Divides the cell id by 65536 to get the upper 16 bits; for example
                            // 131075 / 65536 gives 2.
                            RncId = String.valueOf(cid / 65536);
                        } else {
                            RncId = "NS";
                        }
                    } else {
                        RncId = "NS";
                    }

                } else {
                    // For example, a WCDMA cell id of 851970 gives RNC 13.
                    RncId = String.valueOf(cid / 65536);
                }

            }  else
            {
                GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                if (gsmCellLocation != null) {
                    cid = gsmCellLocation.getCid();
                    if (cid != -1 && cid != 0) {
                        RncId = String.valueOf(cid / 65536);
                    } else {
                        RncId = "NS";
                    }
                } else {
                    RncId = "NS";
                }

            }

        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            // On Android 6 and earlier only the legacy location is used, and a value is written
            // only while is3G holds.
            int cid;
            GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
            if (gsmCellLocation != null) {
                cid = gsmCellLocation.getCid();
                if (cid != -1 && cid != 0 && is3G()) {
                    RncId = String.valueOf(cid / 65536);
                } else {
                    RncId = "NS";
                }

            } else {
                RncId = "NS";
            }

        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE && mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {

            // LTE has no RNC, so the field is "NS".
            RncId = "NS";

        } else if (mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && is3G()) {

            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
            RncId = "NS";
            int cid=-1;
           if(mCellInfo!= null)
           {
               if (mCellInfo.size() > 0) {
                   cid=getWcdmaCellInfo(getRegisteredCellInfo(mCellInfo));
               }
               if (cid == -1 || cid == 0) {
                   GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                   if (gsmCellLocation != null) {
                       cid = gsmCellLocation.getCid();
                       if (cid != -1) {
                           RncId = String.valueOf(cid / 65536);
                       } else {
                           RncId = "NS";
                       }
                   } else {
                       RncId = "NS";
                   }

               } else {
                   RncId = String.valueOf(cid / 65536);
               }

           }  else
           {
               GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
               if (gsmCellLocation != null) {
                   cid = gsmCellLocation.getCid();
                   if (cid != -1 && cid != 0) {
                       RncId = String.valueOf(cid / 65536);
                   } else {
                       RncId = "NS";
                   }
               } else {
                   RncId = "NS";
               }

           }

        } else if (mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {

            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
            RncId = "NS";
            int cid=-1;
            if(mCellInfo!= null)
            {
                if (mCellInfo.size() > 0) {
                    // For 2G and other remaining non-CDMA networks the GSM cell id is used; a
                    // value below 65536, such as 4000, divides to "0".
                    cid=getGsmCellInfo(getRegisteredCellInfo(mCellInfo));
                }
                if (cid == -1 || cid == 0) {
                    GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                    if (gsmCellLocation != null) {
                        cid = gsmCellLocation.getCid();
                        if (cid != -1 && cid != 0) {
                            RncId = String.valueOf(cid / 65536);
                        } else {
                            RncId = "NS";
                        }
                    } else {
                        RncId ="NS";
                    }

                } else {
                    RncId = String.valueOf(cid / 65536);
                }

            }  else
            {
                GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                if (gsmCellLocation != null) {
                    cid = gsmCellLocation.getCid();
                    if (cid != -1 && cid != 0) {
                        RncId = String.valueOf(cid / 65536);
                    } else {
                        RncId = "NS";
                    }
                } else {
                    RncId = "NS";
                }

            }

        }
        return RncId;
    }

    /**
     * Returns the legacy cell location only when fine location is granted and the location is a
     * GsmCellLocation. Every other case, including a CDMA location, gives null.
     */
    @SuppressLint("MissingPermission")
    private GsmCellLocation getGsmCellLocation(TelephonyManager mTelephonyManager) {

        if (mContext != null && mTelephonyManager != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            CellLocation cellLocation = mTelephonyManager.getCellLocation();
            if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                return (GsmCellLocation) cellLocation;
            }
            return null;
        }
        return null;
    }

    /**
     * Falls back to "0" when the handler returns null; the handler reads the latitude from the
     * application object.
     */
    public String getLat() {

        if (GpsHandlerLat() != null) {

            return GpsHandlerLat();

        } else {

            return String.valueOf(0);

        }

    }

    /**
     * Longitude counterpart of getLat, with the same "0" fallback.
     */
    public String getLong() {

        if (GpsHandlerLong() != null) {

            return GpsHandlerLong();

        } else {

            return String.valueOf(0);
        }

    }

    /**
     * Accuracy as held by the application object, or "0" when the handler gives null.
     */
    public String getAccuracy() {
        if (GpsHandlerAccuracy() != null) {
            return GpsHandlerAccuracy();
        } else {
            return String.valueOf(0);
        }
    }

    /**
     * "unknown" when the application object has no location type.
     */
    public String getLocationType() {
        if (GpsHandlerLocationType() != null) {
            return GpsHandlerLocationType();
        } else {
            return "unknown";
        }
    }

    /**
     * Raw speed as the application object stores it; GetRadioParams reports getGpsSpeedInKm
     * instead.
     */
    public String getGpsSpeed() {

        if (GpsHandlerGpsSpeed() != null) {

            return GpsHandlerGpsSpeed();

        } else {

            return String.valueOf(0);
        }

    }

    public String getGpsSpeedInKm() {

        if (GpsHandlerSpeedInKm() != null) {

            return GpsHandlerSpeedInKm();

        } else {

            return String.valueOf(0);
        }

    }


    /**
     * Each GpsHandler method casts the application context to CallTestApplication, so the app's
     * Application class must be that type or the cast throws ClassCastException.
     */
    public String GpsHandlerLong() {

        return String.valueOf(((CallTestApplication) mContext.getApplicationContext()).getLongitude());

    }

    public String ServiceHandlerState() {

        return ((CallTestApplication) mContext.getApplicationContext()).getServiceStatus();

    }

    /**
     * "unknown" when the application object reports no service status.
     */
    public String getServicestatus() {
        if (ServiceHandlerState() != null) {
            return ServiceHandlerState();
        } else {
            return "unknown";
        }
    }

    public String GpsHandlerAccuracy() {
        return String.valueOf(((CallTestApplication) mContext.getApplicationContext()).getAccuracy());
    }

    public String GpsHandlerLocationType() {
        return ((CallTestApplication) mContext.getApplicationContext()).getLocationType();
    }

    public String GpsHandlerGpsSpeed() {

        return String.valueOf(((CallTestApplication) mContext.getApplicationContext()).getGpsSpeed());

    }

    public String GpsHandlerSpeedInKm() {

        // m/s to km/h
        double gpsSpeedInKm = (((CallTestApplication) mContext.getApplicationContext()).getGpsSpeed() * 3600.0 / 1000.0);

        // The int cast truncates toward zero: 12.5 m/s gives 45.0 and "45", while 10.9 m/s gives
        // 39.24 and "39".
        return String.valueOf((int) gpsSpeedInKm);
    }

    public String GpsHandlerLat() {

        return String.valueOf(((CallTestApplication) mContext.getApplicationContext()).getLatitude());

    }

    /**
     * Picks the WCDMA scrambling code using the same branch order as getRnCid: CDMA phone, Samsung
     * on 3G, Android 6 or earlier on 3G, then other 3G. Any network that is not 3G gives "?".
     */
    public String getPSC() {

        int mPSC=-1;
        String sPSC = " ";
        if (mTm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

            mPSC=-1;

        } else if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") && is3G()) {
            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);

            String psc = " ";
            if (mCellInfo != null && mCellInfo.size() > 0) {

                mPSC= getWcdmaPsc(getRegisteredCellInfo(mCellInfo));
                if (mPSC != 0 && mPSC != -1) {
                    psc = String.valueOf(mPSC);
                    sPSC=psc;
                }
            }



        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && is3G()) {
            String psc = " ";
            GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
            if (gsmCellLocation != null) {

                mPSC=gsmCellLocation.getPsc();
                // 65535 is rejected along with 0 and -1 on the legacy and generic 3G paths; the
                // final return applies the same three rejections to every path.
                if (mPSC != 0 && mPSC!=-1 &&mPSC!=65535) {
                    psc = String.valueOf(mPSC);
                    sPSC=psc;
                }
            }
        } else if (is3G()) {

            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
            String psc = " ";

            if(mCellInfo!=null && mCellInfo.size()>0) {
                mPSC=getWcdmaPsc(getRegisteredCellInfo(mCellInfo));
                if (mPSC != 0 && mPSC!=-1 &&mPSC!=65535) {
                    psc = String.valueOf(mPSC);
                    sPSC=psc;
                }
            }

        } else {
            mPSC=-1;

        }



        // For example, a PSC of 257 is returned as "257", while 0, -1 or 65535 all become "?".
        return mPSC==-1||mPSC==0 ||mPSC==65535?UNKNOWN:sPSC;

    }
    /**
     * Yields -1 for any non-WCDMA cell, which getPSC reports as "?".
     */
    public int getWcdmaPsc(CellInfo info){
        int psc = -1;
        if (info instanceof CellInfoWcdma) {
            final CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
            psc=identity.getPsc();
            Log.d("psc value in wcdma"+psc);
        }
        return psc;

    }

    /**
     * Reads the registered cell's area code by generation: GSM LAC for 2G, WCDMA LAC for 3G and
     * LTE TAC for 4G. The legacy GsmCellLocation is used only when the cell list is null or empty.
     * A CDMA phone that isGsm does not confirm as GSM gives "?".
     */
    public String getLac() {

        int mLac = -1;
        String sLac= " ";

        if (mTm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && !isGsm()) {

            mLac=-1;
        } else if (is2G()) {


            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);

            if (mCellInfo != null) {
                if(mCellInfo.size() > 0) {
                    // If the registered cell is not GSM, getGSMLac returns -1 and the method
                    // answers "?".
                    mLac=getGSMLac(getRegisteredCellInfo(mCellInfo));
                } else {
                    GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                    if(gsmCellLocation != null) {
                        mLac = gsmCellLocation.getLac();
                    }
                }
            } else
            {
                GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                if(gsmCellLocation != null) {
                    mLac = gsmCellLocation.getLac();
                }
            }
            // Integer.MAX_VALUE marks an unavailable value. It leaves sLac as a single space,
            // which is what the method returns in that case.
            if(mLac!=Integer.MAX_VALUE){
                sLac=String.valueOf(mLac);
            }


        }
        else if (is3G())
        {
            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);

            if (mCellInfo != null) {
                if(mCellInfo.size() > 0) {
                    mLac=getWcdmaLac(getRegisteredCellInfo(mCellInfo));
                } else {
                    GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                    if(gsmCellLocation != null) {
                        mLac = gsmCellLocation.getLac();
                    }
                }
            } else
            {
                GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                if(gsmCellLocation != null) {
                    mLac = gsmCellLocation.getLac();
                }
            }
            if(mLac!=Integer.MAX_VALUE){
                sLac=String.valueOf(mLac);
            }

        }
      else if (is4G())
        {
            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);

            if (mCellInfo != null) {
                if(mCellInfo.size() > 0) {
                    mLac=getLteLac(getRegisteredCellInfo(mCellInfo));
                } else {
                    GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                    if(gsmCellLocation != null) {
                        mLac = gsmCellLocation.getLac();
                    }
                }
            } else
            {
                GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                if(gsmCellLocation != null) {
                    mLac = gsmCellLocation.getLac();
                }
            }
            if(mLac!=Integer.MAX_VALUE){
                sLac=String.valueOf(mLac);
            }

        }
        else {
            mLac=-1;

        }

        // -1 covers a wrong cell type, a missing legacy location and the unmatched branches, and
        // all of them become "?".
        return mLac==-1?UNKNOWN:sLac;
    }
    /**
     * Returns the LTE tracking area code, which getLac reports in the LAC column.
     */
    private int getLteLac(CellInfo info){
        int Tac = -1;
        if (info instanceof CellInfoLte) {
            final CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
            Tac=identity.getTac();
            Log.d("lac value in wcdma"+Tac);
        }
        return Tac;
    }
    private int getWcdmaLac(CellInfo info){
        int lac = -1;
        if (info instanceof CellInfoWcdma) {
            final CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
            lac=identity.getLac();
            Log.d("lac value in wcdma"+lac);
        }
        return lac;
    }
 /**
  * Unlike is2G and is3G there is no cell-info fallback: only a current network type of
  * NETWORK_TYPE_LTE counts.
  */
 public boolean is4G() {

        if (getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_LTE) {

            return true;

        } else {

            return false;

        }

    }

    private int getGSMLac(CellInfo info){
        int lac = -1;
        if (info instanceof CellInfoGsm) {
            final CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
            lac=identity.getLac();
            Log.d("lac value in wcdma"+lac);
        }
        return lac;
    }
    /**
     * Returns the cell id as text, or "-". For 2G and 3G only the low 16 bits (cid & 0xFFFF) are
     * kept, while LTE keeps the full cell identity. On the cell-info paths, -1, 0 or anything
     * above 268435455 (the largest 28-bit number) triggers the legacy fallback.
     */
    public String getCid() {

        String sCid="-";
        int mCid = -1;

        if (mTm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && !isGsm()) {
            mCid = -1;


        } else if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") && is3G()) {

            List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
            int rncidCid=-1;
            int cid=-1;
            if(mCellInfo!=null)
            {
                if (mCellInfo.size() > 0) {
                    rncidCid= getWcdmaCellInfo(getRegisteredCellInfo(mCellInfo));
                }
                if (rncidCid == -1 || rncidCid == 0 || rncidCid > 268435455) {
                    GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                    if (gsmCellLocation != null) {
                        rncidCid = gsmCellLocation.getCid();
                        if (rncidCid != -1 && rncidCid <= 268435455) {
                            // For example, 851970 & 0xFFFF gives 2, from the same value that
                            // getRnCid turns into RNC 13.
                            cid = rncidCid & 0xFFFF;
                            sCid=String.valueOf(cid);
                        }


                    }

                } else {
                    cid = rncidCid & 0xFFFF;
                    sCid=String.valueOf(cid);
                }
            }else
            {
                GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                if (gsmCellLocation != null) {
                    rncidCid = gsmCellLocation.getCid();
                    if (rncidCid != -1 && rncidCid != 0 && rncidCid <= 268435455) {
                        cid = rncidCid & 0xFFFF;
                        sCid=String.valueOf(cid);
                    }
                }
            }

        } else {
            int networkType1 = getCurrentNetwork();

            // On Android 6 and earlier only the legacy location is used. The 16-bit mask applies
            // only when is3G or is2G holds, so an LTE id is kept whole.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                int cid;
                if (gsmCellLocation != null) {
                    cid = gsmCellLocation.getCid();
                    if (cid != -1 && cid != 0 && cid <= 268435455) {
                        if (is3G() || is2G()) {
                            mCid = cid & 0xFFFF;
                            sCid=String.valueOf(mCid);
                        } else {
                            mCid = cid;
                            sCid=String.valueOf(mCid);
                        }
                    }


                } else {
                    mCid = -1;
                }

            } else if (networkType1 == TelephonyManager.NETWORK_TYPE_LTE && (mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA || isGsm())) {
                // This branch also runs on a CDMA phone type when isGsm confirms a GSM signal. It
                // uses getCi, the LTE cell identity, without masking.
                List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
                int cid=-1;
               if(mCellInfo != null)
               {
                   if (mCellInfo.size() > 0) {
                       cid= getLteCellInfo(getRegisteredCellInfo(mCellInfo));
                   }
                   if (cid == -1 || cid == 0 || cid > 268435455) {
                       GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                       if (gsmCellLocation != null) {
                           cid = gsmCellLocation.getCid();
                           if (cid != -1 && cid != 0 && cid <= 268435455) {
                               mCid = cid;
                               sCid=String.valueOf(cid);
                           }
                       }
                   } else {
                       mCid = cid;
                       sCid=String.valueOf(cid);

                   }

               }else
               {
                   GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                   if (gsmCellLocation != null) {
                       cid = gsmCellLocation.getCid();
                       if (cid != -1 && cid != 0 && cid <= 268435455) {
                           mCid = cid;
                           sCid=String.valueOf(cid);
                       }
                   }

               }

            } else if (mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && is3G()) {
                List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
                int cid=-1;
                if(mCellInfo != null)
                {
                    if (mCellInfo.size() > 0) {
                        cid= getWcdmaCellInfo(getRegisteredCellInfo(mCellInfo));
                    }
                    if (cid == -1 || cid == 0 || cid > 268435455) {
                        GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                        if (gsmCellLocation != null) {
                            cid = gsmCellLocation.getCid();
                            if (cid != -1 && cid <= 268435455) {
                                mCid = cid & 0xFFFF;
                                sCid=String.valueOf(mCid);

                            }
                        }
                    } else {
                        mCid = cid & 0xFFFF;
                        sCid=String.valueOf(mCid);

                    }

                }else
                {
                    GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                    if (gsmCellLocation != null) {
                        cid = gsmCellLocation.getCid();
                        if (cid != -1 && cid != 0 && cid <= 268435455) {
                            mCid = cid & 0xFFFF;
                            sCid=String.valueOf(mCid);
                        }
                    }

                }

            } else if (mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {

                // Remaining non-CDMA networks, such as 2G, read the GSM cell id; a CDMA phone that
                // reaches the final else gives "-".
                List<CellInfo> mCellInfo=getAllCellInfo(mContext,mTm);
                int cid=-1;
                if(mCellInfo != null)
                {
                    if (mCellInfo.size() > 0) {
                        cid= getGsmCellInfo(getRegisteredCellInfo(mCellInfo));
                    }
                    if (cid == -1 || cid == 0 || cid > 268435455) {
                        GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                        if (gsmCellLocation != null) {
                            cid = gsmCellLocation.getCid();
                            if (cid != -1 && cid != 0 && cid <= 268435455) {
                                mCid = cid & 0xFFFF;
                                sCid=String.valueOf(mCid);
                            }
                        }
                    } else {
                        mCid = cid & 0xFFFF;
                        sCid=String.valueOf(mCid);

                    }

                }
                else
                {
                    GsmCellLocation gsmCellLocation = getGsmCellLocation(mTm);
                    if (gsmCellLocation != null) {
                        cid = gsmCellLocation.getCid();
                        if (cid != -1 && cid != 0 && cid <= 268435455) {
                            mCid = cid & 0xFFFF;
                            sCid=String.valueOf(mCid);
                        }
                    }

                }

            } else {
                mCid = -1;
            }
        }

        // mCid is only a working value; callers receive sCid, which is still "-" when nothing
        // valid was found.
        return sCid;
    }
    /**
     * Yields -1 for non-GSM cells, so getCid and getRnCid take the legacy fallback.
     */
    private int getGsmCellInfo(CellInfo info){

        int  mCid;
        if (info instanceof CellInfoGsm) {
            final CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
            mCid=identity.getCid();
        }  else
        {
            mCid=-1;
        }

        return mCid;
    }
    /**
     * getCi is the LTE cell identity; any other cell type gives -1.
     */
    private int getLteCellInfo(CellInfo info){
        int mCid;
        if (info instanceof CellInfoLte) {
            final CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
            mCid=identity.getCi();
        }  else
        {
            mCid=-1;
        }
        return mCid;
    }
    private int getWcdmaCellInfo(CellInfo info){
        int mCid;
        if (info instanceof CellInfoWcdma) {
            // The 28-bit UTRAN cell id: RNC id in the upper bits, cell id in the low 16.
            final CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
            mCid=identity.getCid();
        }  else
        {
            mCid=-1;
        }
        return mCid;
    }

    /**
     * Decides whether the phone is on a GSM-family network. From Android 10 this means no CDMA
     * entry among the current signal strengths; on Android 9 it uses SignalStrength.isGsm; earlier
     * releases use the phone type. On Android 9 and later, a null signal strength gives false.
     */
    boolean isGsm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mTm != null && mTm.getSignalStrength() != null && !checkIsCdmaNetwork(mTm.getSignalStrength().getCellSignalStrengths());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return mTm != null && mTm.getSignalStrength() != null && mTm.getSignalStrength().isGsm();
        }
        return mTm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA;
    }

    /**
     * A null or empty list yields false, so on Android 10 and later an empty signal-strength list
     * counts as GSM.
     */
    private boolean checkIsCdmaNetwork(List<CellSignalStrength> signalStrengths) {
        if (signalStrengths != null && signalStrengths.size() > 0) {
            for (CellSignalStrength signalStrength : signalStrengths) {
                if (signalStrength instanceof CellSignalStrengthCdma) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Names the active data connection: "-" when none is connected, "WIFI" for Wi-Fi, otherwise
     * the label for getCurrentData's code. The case values are TelephonyManager NETWORK_TYPE
     * codes. Any other code gives "UNKNOWN", including 0 when READ_PHONE_STATE is missing and 16,
     * which getNetworkGenerationType calls "GSM".
     */
    public String getDataType() {

        String returnVal = "-";
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connManager.getActiveNetworkInfo();
        if ((network != null) && (network.isConnected())) {
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {

                returnVal = "WIFI";
            } else {
                // Any connected network that is not Wi-Fi reaches this switch, which names the
                // cellular data type.
                int networkType = getCurrentData();

                switch (networkType) {

                    case 1:
                        returnVal = "GPRS";
                        break;
                    case 2:
                        returnVal = "EDGE";
                        break;
                    case 3:
                        returnVal = "UMTS";
                        break;
                    case 8:
                        returnVal = "HSDPA";
                        break;
                    case 9:
                        returnVal = "HSUPA";
                        break;
                    case 15:
                        returnVal = "HSPA+";
                        break;
                    case 13:
                        returnVal = "LTE";
                        break;
                    case 10:
                        returnVal = "HSPA";
                        break;
                    case 4:
                        returnVal = "CDMA";
                        break;
                    case 5:
                        returnVal = "EVDO_0";
                        break;
                    case 6:
                        returnVal = "EVDO_A";
                        break;
                    case 12:
                        returnVal = "EVDO_B";
                        break;
                    case 11:
                        returnVal = "IDEN";
                        break;
                    case 14:
                        returnVal = "EHRPD";
                        break;
                    case 7:
                        returnVal = "1xRTT";
                        break;
                    case 20:
                        returnVal = "5G";
                        break;
                    default:
                        returnVal = "UNKNOWN";
                }
            }
        }
        return returnVal;
    }

    /**
     * Unlike getAdvanceDataType, this ignores Wi-Fi and carrier aggregation. The 5G flag or an NR
     * connection gives "5G"; anything else gives the generation name.
     */
    public String getAdvanceNetworkType() {
        String networkType = UNKNOWN;
        boolean nr = isNRConnected();
        if (is5gSignalActive || nr) {
            networkType = "5G";
        } else {
            networkType = getNetworkGenerationType();
        }
        return networkType;

    }

    /**
     * Uses the same labels as getDataType plus "GSM" for 16, but works from the voice-preferred
     * getCurrentNetwork. An unlisted code, including 0, is resolved from the registered cell type,
     * which can yield "WCDMA", "GSM", "CDMA", "LTE", "5G" or "UNKNOWN".
     */
    public String getNetworkGenerationType() {

        String returnVal = UNKNOWN;
        int networkType = getCurrentNetwork();

        switch (networkType) {
            case 16:
                returnVal = "GSM";
                break;
            case 1:
                returnVal = "GPRS";
                break;
            case 2:
                returnVal = "EDGE";
                break;
            case 3:
                returnVal = "UMTS";
                break;
            case 8:
                returnVal = "HSDPA";
                break;
            case 9:
                returnVal = "HSUPA";
                break;
            case 15:
                returnVal = "HSPA+";
                break;
            case 13:
                returnVal = "LTE";
                break;
            case 10:
                returnVal = "HSPA";
                break;
            case 4:
                returnVal = "CDMA";
                break;
            case 5:
                returnVal = "EVDO_0";
                break;
            case 6:
                returnVal = "EVDO_A";
                break;
            case 12:
                returnVal = "EVDO_B";
                break;
            case 11:
                returnVal = "IDEN";
                break;
            case 14:
                returnVal = "EHRPD";
                break;
            case 7:
                returnVal = "1xRTT";
                break;
            case 20:
                returnVal = "5G";
                break;
            default:
                returnVal = "UNKNOWN";
                try {
                    List<CellInfo> mCellInfo = getAllCellInfo(mContext, mTm);

                    if (mCellInfo != null && mCellInfo.size() > 0) {
                        returnVal = getNetworkTypeOfCell(getRegisteredCellInfo(mCellInfo));
                    }

                } catch (Exception e) {
                    android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
                }
        }
        return returnVal;
    }
    // falls back to the first cell when none is marked registered
    CellInfo getRegisteredCellInfo(List<CellInfo> mCellInfoList) {

        // Returns the first cell marked registered, so when several are registered the earliest in
        // the list wins. The list must not be empty, since get(0) would throw; every caller checks
        // its size first.
        for(CellInfo cellInfo: mCellInfoList){
            if(cellInfo.isRegistered()) {
                android.util.Log.d("registeredCellInfo",cellInfo.toString());

                return cellInfo;
            }
        }
        return mCellInfoList.get(0);
    }

    /**
     * Maps the cell class to a label. CellInfoNr exists only from Android 10, hence the version
     * check before it is tested. A null cell gives "UNKNOWN".
     */
    private String getNetworkTypeOfCell(CellInfo cellInfo) {

        String returnVal = "UNKNOWN";
        if (cellInfo != null) {

            if (cellInfo instanceof CellInfoGsm) {
                returnVal = "GSM";
            } else if (cellInfo instanceof CellInfoCdma) {
                returnVal = "CDMA";
            } else if (cellInfo instanceof CellInfoLte) {
                returnVal = "LTE";
            } else if (cellInfo instanceof CellInfoWcdma) {
                returnVal = "WCDMA";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (cellInfo instanceof CellInfoNr) {
                    returnVal = "5G";
                }
            }
        }

        return returnVal;
    }

    /**
     * Returns the data network type only, without getCurrentNetwork's preference for voice; it
     * gives 0 when the permission or services are missing.
     */
    private int getCurrentData() {
        int dataType = 0;
        if (mContext != null && mTm != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dataType = mTm.getDataNetworkType();
            } else {
                dataType = mTm.getNetworkType();
            }
        }
        return dataType;
    }

    /**
     * GPRS, EDGE, 1xRTT and GSM count as 2G. Every other type, including LTE, is re-checked
     * against the registered cell, so a GSM registered cell makes this true; an exception while
     * reading cells gives false.
     */
    public boolean is2G() {
        int networkType = getCurrentNetwork();

        if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
                || networkType == TelephonyManager.NETWORK_TYPE_EDGE
                || networkType == TelephonyManager.NETWORK_TYPE_1xRTT
                || networkType == TelephonyManager.NETWORK_TYPE_GSM) {
            return true;
        } else {
            // otherwise decide from the registered cell
            boolean flag = false;
            try {
                List<CellInfo> mCellInfo = getAllCellInfo(mContext, mTm);
                if (mCellInfo != null && mCellInfo.size() > 0) {
                    String networkTypeRegisteredOfCell = getNetworkTypeOfCell(getRegisteredCellInfo(mCellInfo));

                    if (networkTypeRegisteredOfCell.equals("GSM"))
                        flag = true;
                    else
                        flag = false;

                }
            } catch (Exception e) {
                android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
            }
            return flag;
        }
    }

    /**
     * Adds code 15, which getDataType labels HSPA+, to the UMTS, HSPA and EVDO family. Other types
     * fall back to checking for a WCDMA registered cell, and an exception while reading cells
     * gives false.
     */
    public boolean is3G() {
        boolean flag = false;
        int networkType = getCurrentNetwork();

        if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
                || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
                || networkType == TelephonyManager.NETWORK_TYPE_EHRPD
                || networkType == 15) {

            return true;

        } else {

            // otherwise decide from the registered cell
            try {
                List<CellInfo> mCellInfo = getAllCellInfo(mContext, mTm);

                if (mCellInfo != null && mCellInfo.size() > 0) {
                    String networkTypeRegisteredOfCell = getNetworkTypeOfCell(getRegisteredCellInfo(mCellInfo));

                    if (networkTypeRegisteredOfCell.equals("WCDMA"))
                        flag = true;
                    else
                        flag = false;
                }
            } catch (Exception e) {
                android.util.Log.e("TAG", "Unable to obtain cell signal information", e);
            }
            return flag;
        }

    }

    /**
     * On Android 12 and later the decision rests on whether an NR SS-RSRP can be read; earlier
     * releases inspect the service-state text through reflection.
     */
    public boolean isNRConnected() {
        boolean connectedDual;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            connectedDual = isNrConnectedIn12();
        }else {
            connectedDual = isNrConnectedInBelow12();
        }
        return connectedDual;
    }

    private boolean isNrConnectedIn12(){
        // getNrSsRSRP gives "NS" for missing or sentinel values and when the phone is on neither
        // LTE nor NR, so any other value counts as connected.
        return !getNrSsRSRP().equals("NS");
    }

    /**
     * Reflection calls getServiceState on the manager's runtime class. getDeclaredMethod sees only
     * methods declared by that class itself, so an inherited method is not found. The resulting
     * NoSuchMethodException, like any other failure, leaves the answer false.
     */
    private boolean isNrConnectedInBelow12(){
        boolean isNrDualConnected = false;
        if(mTm!=null){
            Class serviceStateClass;
            try {
                serviceStateClass = Class.forName(mTm.getClass().getName());
                Method serviceStateMethod = serviceStateClass.getDeclaredMethod("getServiceState");
                Object serviceStateRef = serviceStateMethod.invoke(mTm);
                String serviceStateInfo = serviceStateRef.toString();
                // Any one of the three text markers in the service-state string counts as an NR
                // connection; the last one requires both of its parts together.
                if (serviceStateInfo.contains("nrState=CONNECTED") || serviceStateInfo.contains("nsaState=5") ||
                        (serviceStateInfo.contains("EnDc=true") && serviceStateInfo.contains("5G Allocated=true"))) {
                    isNrDualConnected = true;
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isNrDualConnected;
    }

    public String getNrSsRSRP(){
        String nrSsRsrp;
        // Read only on LTE or NR from Android 10; otherwise the answer is "NS".
        if ((is4G() || is5G()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            nrSsRsrp = nrSignalParsing(mTm, "ssRsrp");
        }else{
            nrSsRsrp = "UNKNOWN";
        }
        // All the listed sentinel strings become "NS", which isNrConnectedIn12 reads as no NR.
        return nrSsRsrp.equals("-1") || nrSsRsrp.equals("UNKNOWN") || nrSsRsrp.equals(" ") || nrSsRsrp.equals("2147483647") || nrSsRsrp.equals("2.1474836E9") ? "NS" : nrSsRsrp;
    }

    public boolean is5G(){
        // Requires Android 10, and compares NETWORK_TYPE_NR with getCurrentNetwork's
        // voice-preferred type.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                getCurrentNetwork() == TelephonyManager.NETWORK_TYPE_NR;
    }

    // reads an NR value out of the SignalStrength text representation
    static String nrSignalParsing(TelephonyManager tm, String value) {
        // Returns the text after a key inside the NR part of SignalStrength.toString. The string
        // is split on commas; fragments holding the NR marker lose the prefix and closing braces
        // and are split on "="; the piece after a match is split on spaces and index 1 is taken.
        // For "ssRsrp = -95 ssRsrq = -11", the pieces are "ssRsrp ", " -95 ssRsrq " and " -11", so
        // "ssRsrp" yields "-95".
        String nrSignal = "UNKNOWN";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null signal strength gives "NS", the value callers report when it is unavailable.
            SignalStrength signalStrength = tm.getSignalStrength();
            if (signalStrength == null) {
                return "NS";
            }
            String signalStrengthS = signalStrength.toString();
            String[] splitString = signalStrengthS.split(",");

            for (String s : splitString) {
                if (s.contains("mNr=CellSignalStrengthNr:")) {
                    s = s.replace("mNr=CellSignalStrengthNr:{", "").replace("}", "");

                    String[] split5g = s.split("=");
                    for (int j = 0; j < split5g.length; j++) {
                        // There is no break, so a later match overwrites an earlier one. A key in
                        // the final piece has no successor and raises
                        // ArrayIndexOutOfBoundsException for the caller to handle.
                        if (split5g[j].contains(value)) {
                            nrSignal = split5g[j + 1].split(" ")[1];
                        }
                    }
                }
            }
        }
        // "UNKNOWN" is returned before Android 10 or when no fragment matched.
        return nrSignal;
    }



    /**
     * Formats the current local time as year:month:day:hour:minute:second, with every field after
     * the year padded to two digits.
     */
    public String GetTimeStamp() {

        Log.e("ParamHandler : GetTimeStamp : Enter");
        final Calendar c = Calendar.getInstance();

        c.setTimeInMillis(System.currentTimeMillis());

        final StringBuilder mTimeStampStrBuilder = new StringBuilder("");

        int mTimeStampInt = 0;

        mTimeStampInt = c.get(Calendar.YEAR);
        mTimeStampStrBuilder.append(mTimeStampInt);
        mTimeStampStrBuilder.append(":");

        // Calendar months are zero-based, so month index 0 becomes "01".
        mTimeStampInt = c.get(Calendar.MONTH) + 1;

        // A single-digit value gets a leading 0, so second 7 is written "07".
        if (mTimeStampInt < 10)
            mTimeStampStrBuilder.append(0);

        mTimeStampStrBuilder.append(mTimeStampInt);
        mTimeStampStrBuilder.append(":");

        mTimeStampInt = c.get(Calendar.DAY_OF_MONTH);

        if (mTimeStampInt < 10)
            mTimeStampStrBuilder.append(0);

        mTimeStampStrBuilder.append(mTimeStampInt);
        mTimeStampStrBuilder.append(":");

        mTimeStampInt = c.get(Calendar.HOUR_OF_DAY);

        if (mTimeStampInt < 10)
            mTimeStampStrBuilder.append(0);

        mTimeStampStrBuilder.append(mTimeStampInt);
        mTimeStampStrBuilder.append(":");

        mTimeStampInt = c.get(Calendar.MINUTE);

        if (mTimeStampInt < 10)
            mTimeStampStrBuilder.append(0);

        mTimeStampStrBuilder.append(mTimeStampInt);
        mTimeStampStrBuilder.append(":");

        mTimeStampInt = c.get(Calendar.SECOND);

        if (mTimeStampInt < 10)
            mTimeStampStrBuilder.append(0);

        mTimeStampStrBuilder.append(mTimeStampInt);

        String TimeStamp = mTimeStampStrBuilder.toString();
        Log.e("ParamHandler : GetTimeStamp : TimeStamp = " + TimeStamp);
        Log.e("MasterThread : GetTimeStamp : Exit");

        return TimeStamp;


    }

    /**
     * Reads the preferred APN through the telephony carriers content provider and returns the
     * "apn" column of the first row. "notSupported" remains when the query throws, returns null,
     * or has no readable first row.
     */
    public String GetApnDetails() {

        Log.e("ParamHandler : GetApnDetails : Enter");

        String apn = "notSupported";

        try {

            Uri uri = Uri.parse("content://telephony/carriers/preferapn");
            if (uri != null) {

                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);

                if (cursor != null) {

                    // The inner finally closes the cursor before any exception reaches the outer
                    // catch, which then keeps "notSupported".
                    try {
                        cursor.moveToFirst();
                        apn = cursor.getString(cursor.getColumnIndex("name"));
                        apn = cursor.getString(cursor.getColumnIndex("apn"));
                    } finally {
                        cursor.close();
                    }

                }

            }

        } catch (Exception e) {

            Log.e("ParamHandler : GetApnDetails : Exception raised while trying retrieve APN");

        }

        Log.e("ParamHandler : GetApnDetails : Exit");

        return apn;

    }

    /**
     * Abstraction over how the PSC is read; getInstance returns a GingerbreadPsc for every
     * TelephonyManager.
     */
    private abstract static class VersionedPsc {
        public abstract int getPsc();

        public static VersionedPsc getInstance(TelephonyManager tm) {
            return new GingerbreadPsc(tm);
        }
    }

    private static class GingerbreadPsc extends VersionedPsc {
        private final TelephonyManager mTm;

        private GingerbreadPsc(TelephonyManager tm) {
            mTm=tm;
        }

        @Override
        public int getPsc() {
            // Uses the legacy getCellLocation and gives -1 when there is no location or it is not
            // GSM; getPsc turns -1 into "?".
            CellLocation cellLocation = mTm.getCellLocation();
            if(cellLocation != null) {
                if(cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
                    return gsmCellLocation.getPsc();
                }
            }
            return -1;
        }
    }


}
