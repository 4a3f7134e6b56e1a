package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CoOrdinatesAndAltitude;

/**
 * The service-mode values are static fields, so every instance shares them. They are reset and
 * re-parsed only when the service-mode preference is on and no stream test is configured.
 * Otherwise each row reuses whatever the last parse left in them.
 */
public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
    static String RegStatus = "UNKNOWN";
    static String RAT = "UNKNOWN";
    static String bcch = "UNKNOWN";
    static String RxLvl = "UNKNOWN";
    static String Tch = "UNKNOWN";
    static String rxq = "UNKNOWN";
    static String NOM = "UNKNOWN";
    static String SerCID = "UNKNOWN";
    static String SerLAC = "UNKNOWN";
    static String TimAdv = "UNKNOWN";
    static String txpwrlvl = "UNKNOWN";
    static String FreqHopStatus = "UNKNOWN";
    static String uarfcn = "UNKNOWN";
    static String ecio = "UNKNOWN";
    static String psc = "UNKNOWN";
    static String Rscp = "UNKNOWN";
    static String RSSITX = "UNKNOWN";
    static String SIB19 = "UNKNOWN";
    static String Rac = "UNKNOWN";
    static String RXSE = "UNKNOWN";
    static String TXSE = "UNKNOWN";
    static String RBDL_UL = "UNKNOWN";
    static String MAXRBDL_UL = "UNKNOWN";
    static String Band = "UNKNOWN";
    static String vc = "UNKNOWN";
    static String Rrc = "UNKNOWN";
    static String BandWidth = "UNKNOWN";
    static String Dl = "UNKNOWN";
    static String Ul = "UNKNOWN";
    static String RI = "UNKNOWN";
    static String sinr = "UNKNOWN";
    static String SCID = "UNKNOWN";
    static String Tx = "UNKNOWN";
    static String txpwr = "UNKNOWN";
    static String RSRPDIFF = "UNKNOWN";
    static String SCELLRSRPDIFF = "UNKNOWN";
    static String CA = "UNKNOWN";
    static String SCNUM = "UNKNOWN";
    static String S1Band = "UNKNOWN";
    static String S1Bw = "UNKNOWN";
    static String S1DL = "UNKNOWN";
    static String S1PCI = "UNKNOWN";
    static String S1TM = "UNKNOWN";
    static String S1RSRP = "UNKNOWN";
    static String S1RSRQ = "UNKNOWN";
    static String S1SINR = "UNKNOWN";
    static String S2Band = "UNKNOWN";
    static String S2Bw = "UNKNOWN";
    static String S2DL = "UNKNOWN";
    static String S2PCI = "UNKNOWN";
    static String S2TM = "UNKNOWN";
    static String S2RSRP = "UNKNOWN";
    static String S2RSRQ = "UNKNOWN";
    static String S2SINR = "UNKNOWN";
    static String S3Band = "UNKNOWN";
    static String S3Bw = "UNKNOWN";
    static String S3DL = "UNKNOWN";
    static String S3PCI = "UNKNOWN";
    static String S3TM = "UNKNOWN";
    static String S3RSRP = "UNKNOWN";
    static String S3RSRQ = "UNKNOWN";
    static String S3SINR = "UNKNOWN";
    static String DlMcs1 = "UNKNOWN";
    static String DlMcs2 = "UNKNOWN";
    static String UlMcs1 = "UNKNOWN";
    static String pCellTM = "UNKNOWN";
    static String ENDCNr = "UNKNOWN";
    static String scgFailureCauseNr = "UNKNOWN";
    static String MSTCNr = "UNKNOWN";
    static String BandNr = "UNKNOWN";
    static String arfcnNr = "UNKNOWN";
    static String pciNr = "UNKNOWN";
    static String chbwNr = "UNKNOWN";
    static String bwpNr = "UNKNOWN";
    static String srb3Nr = "UNKNOWN";
    static String ssbIndexNr = "UNKNOWN";
    static String ssbRsrpNr = "UNKNOWN";
    static String scsNr = "UNKNOWN";
    static String rsrpNr = "UNKNOWN";
    static String rsrqNr = "UNKNOWN";
    static String rssiNr = "UNKNOWN";
    static String avgRSRPNr = "UNKNOWN";
    static String avgRSRQNr = "UNKNOWN";
    static String antRsrpDiffNr = "UNKNOWN";
    static String sinrNr = "UNKNOWN";
    static String riNr = "UNKNOWN";
    static String cqiNr = "UNKNOWN";
    static String actAntNr = "UNKNOWN";
    static String txPwrNr = "UNKNOWN";
    static String enDCTotalTxPwr = "UNKNOWN";
    static String totalDownloadNr = "UNKNOWN";
    static String totalUploadNr = "UNKNOWN";
    static String DownloadNr = "UNKNOWN";
    static String DownloadLte = "UNKNOWN";
    static String uploadNr = "UNKNOWN";
    static String uploadLte = "UNKNOWN";
    static String mcsDlUlNr = "UNKNOWN";
    static String numLayerNr = "UNKNOWN";
    static String dlBlerNr = "UNKNOWN";
    static String pdschSinrNr = "UNKNOWN";
    static String drbTypeNr = "UNKNOWN";
    static String bestSsbIndexNr = "UNKNOWN";
    public Database mDb;

    /**
     * Builds one campaign event row from the current location, radio, Wi-Fi and optional
     * service-mode readings, then writes it. Each probe sits in its own try block, so one failing
     * getter leaves only its own local at the default and the row is still written. The method is
     * synchronized because it rewrites the shared static service-mode fields.
     */
    synchronized private void updateDynamicEvents() {
        // default values to insert when we cannot get them.

        String cid = "unknown";
        String dataNetworkType = "unknown";
        String operatorCode = "unknown";
        String OperatorName = "unknown";
        String wcdmaCid = "unknown";
        String lac = "unknown";
        String rssi = "unknown";
        String scramblingCode = "unknown";
        String ecno = "unknown";
        String Uarfcn = "UNKNOWN";
        String arfcn = "UNKNOWN";
        String bsic = "UNKNOWN";
        String rncId = "unknown";
        String lteRsrp = "unknown";
        String lteRsrq = "unknown";
        String ltePci = "unknown";
        String lteSnr = "unknown";
        String lteCqi = "unknown";
        String lteEarfcn = "unknown";
        String nrcsirsrp = "unknown";
        String nrcsirsrq = "unknown";
        String nrcsisnr = "unknown";
        String nrssrsrp = "unknown";
        String nrssrsrq = "unknown";
        String nrssrsnr = "unknown";
        String nrpci = "unknown";
        String nrarfcn = "unknown";
        String nrci = "unknown";
        String longitude = "unknown";
        String latitude = "unknown";
        // Altitude and speed default to "0" rather than "unknown", so a row without a fix still
        // carries numeric values in those columns.
        String altitude = "0";
        String speed = "0";
        int MDSE = 0;
        // There are exactly ten neighbour slots, matching the ten neighbour arguments passed to
        // the row. Any slots left unfilled stay "unknown".
        String gsmNeighbouringCells[] = {"unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "unknown"};
        String LTEnr = "unknown";
        String ssid = "unknown";
        String wifiFrequency = "unknown";
        String wifiDistance = "unknown";
        String wifiRssi = "unknown";
        String wifiLinkSpeed = "unknown";
        String callType = "unknown";
        int mServiceModeDetails = 0;

        // A progress marker written to the app's log file before the row is assembled. It pairs
        // with the marker just before the row write.
        writeToFile("updateCampaignEvents 2285");


        saveLatitudeAndLongitude();

        /// update all data and get last co-ordinate info


        // Get current coordinates and convert the values to strings
        try {
            CoOrdinatesAndAltitude currentCoordinate = getCurrentCoordinate();
            if (currentCoordinate != null) {
                String coOrdinates = currentCoordinate.getCoOrdinates();
                if (coOrdinates != null) {
                    // The coordinate string is expected as "latitude/longitude". If there is no
                    // slash, index 1 throws and the outer catch skips altitude and speed as well.
                    String[] splitCoOrdinates = coOrdinates.split("/");
                    String capturedLatitude = splitCoOrdinates[0];
                    String capturedLongitude = splitCoOrdinates[1];
                    // The database always receives the real captured coordinates, even in
                    // indoor-map mode, where the row itself records unknown.
                    if (null != mDb) {
                        mDb.addNetworkParameterChange("LONGITUDE", capturedLongitude);
                        mDb.addNetworkParameterChange("LATITUDE", capturedLatitude);
                    }
                    if (mIndoormap) {
                        latitude = "unknown";
                        longitude = "unknown";
                        mLastCapturedCoordinate = "unknown/unknown";
                    } else {
                        mLastCapturedCoordinate = coOrdinates;
                        latitude = capturedLatitude;
                        longitude = capturedLongitude;
                    }

                } else {
                    uk.co.talridor.rantcell.freeapppro.common.Log.w("updateDynamicEvents(): Got null");
                }
                // Altitude and speed are read whenever a coordinate object exists, even if its
                // coordinate string was null.
                altitude = String.valueOf(currentCoordinate.getAltitude());
                speed = String.valueOf(currentCoordinate.getSpeed());
            }
            uk.co.talridor.rantcell.freeapppro.common.Log.d("updateDynamicEvents(): Current Co-ordinates: " + mLastCapturedCoordinate + "  speed : " + speed + "   Altitude : " + altitude);
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating current coordinate", e);
        }

        // Network type
        try {
            dataNetworkType = mNetworkMonitor.getAdvanceDataType();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Data", e);
        }

        try {
            LTEnr = mNetworkMonitor.getAdvanceNetworkType();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Data", e);
        }

        // Operator name
        try {
            OperatorName = mNetworkMonitor.getOpName();
            // An empty operator name is stored as "unknown", the same as a missing one.
            if (null == OperatorName || (OperatorName.equals("")))
                OperatorName = "unknown";
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating OperatorName", e);
            OperatorName = "unknown";
        }


        // Operator code
        try {
            // MCC and MNC are joined with no separator. For example, "234" and "30" become
            // "23430".
            operatorCode = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Operator", e);
        }


        // CellID
        if (mPhoneType == TelephonyManager.PHONE_TYPE_GSM
                || mPhoneType == TelephonyManager.PHONE_TYPE_NONE
                || mNetworkMonitor.isGsm()) {
            // Cell, LAC and per-technology radio values are collected only for GSM or no-phone
            // types, or when the monitor reports GSM. On any other phone type all of them,
            // including neighbours, keep their defaults.
            try {
                wcdmaCid = mNetworkMonitor.getCid();
            } catch (Exception e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Cid", e);
            }
            try {
                lac = mNetworkMonitor.getLac();
            } catch (Exception e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating lac", e);
            }


            if (mNetworkMonitor.is2G()) {
                try {
                    // Every non-digit is stripped, including the minus sign, and the "-" is then
                    // put back. The reading is therefore always recorded as negative. For example,
                    // "-85 dBm" becomes "85" and then "-85dBm".
                    rssi = mNetworkMonitor.getRssi().replaceAll("\\D+", "");
                    if(rssi.equals("")){
                        // "?" marks a reading that contained no digits at all, which is different
                        // from "unknown", meaning the getter itself failed.
                        rssi = "?";
                    }
                    else {
                        rssi = "-"+rssi+"dBm";
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rssi", e);
                }
                try {
                    arfcn = mNetworkMonitor.getBCCHarfcn();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating BcchArfcn", e);
                }
                try {
                    bsic = mNetworkMonitor.getBSIC();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating BSIC", e);
                }

            } else if (mNetworkMonitor.is3G()) {
                try {
                    // This uses the same digit stripping and negative prefix as the 2G branch.
                    rssi = mNetworkMonitor.getRssi().replaceAll("\\D+", "");
                    if(rssi.equals("")){
                        rssi = "?";
                    }
                    else {
                        rssi = "-"+rssi+"dBm";
                    }
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rssi", e);
                }
                try {
                    scramblingCode = mNetworkMonitor.getPsc();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating psc", e);
                }
                try {
                    ecno = mNetworkMonitor.getECNO();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating ecno", e);
                }
                try {
                    rncId = mNetworkMonitor.getRnCid();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating RnCid", e);
                }
                try {
                    Uarfcn = mNetworkMonitor.getUarfcn();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating RnCid", e);
                }

            } else if (mNetworkMonitor.is4G() || mNetworkMonitor.is5G()) {
                // 4G and 5G share this branch, so NR values are read even on LTE-only service. cid
                // is set only here, while wcdmaCid above is read for every technology.
                try {
                    cid = mNetworkMonitor.getCid();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Cid", e);
                }

                try {
                    lteRsrp = mNetworkMonitor.getlteRsrp();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rsrp", e);
                }
                try {
                    lteRsrq = mNetworkMonitor.getlteRsrq();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating rsrq", e);
                }
                try {
                    ltePci = mNetworkMonitor.getltePCI();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", e);
                }


                try {
                    lteSnr = mNetworkMonitor.getMlteSnr();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", e);
                }

                try {
                    lteCqi = mNetworkMonitor.getMlteCqi();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", e);
                }

                try {
                    lteEarfcn = mNetworkMonitor.getlteEarfcn();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating pci", e);
                }


                try {
                    nrcsirsrp = mNetworkMonitor.getNrCsiRSRP();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiRsrp", e);
                }
                try {
                    nrcsirsrq = mNetworkMonitor.getNrCsiRSRQ();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiRsrq", e);
                }
                try {
                    nrcsisnr = mNetworkMonitor.getNrCsiSINR();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCsiSinr", e);
                }
                try {
                    nrssrsrp = mNetworkMonitor.getNrSsRSRP();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsRsrp", e);
                }
                try {
                    nrssrsrq = mNetworkMonitor.getNrSsRSRQ();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsRsrq", e);
                }
                try {
                    nrssrsnr = mNetworkMonitor.getNrSsSINR();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrSsSinr", e);
                }
                try {
                    nrpci = mNetworkMonitor.getNrPCI();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrPci", e);
                }
                try {
                    nrarfcn = mNetworkMonitor.getNrArfcn();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrArfcn", e);
                }
                try {
                    nrci = mNetworkMonitor.getNrCi();
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating  nrCi", e);
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Neighbour collection defaults to on when the preference has never been set.
            boolean enableNeighbourCell = preferences.getBoolean("enableNeighbourCell", true);
                if (enableNeighbourCell) {
                    JSONArray jsonarray = mNetworkMonitor.getNeighbourDetailedObject();
                    // only the first slots that fit into the event row are kept
                    for (int i = 0; i < jsonarray.length() && i < gsmNeighbouringCells.length; i++) {
                        try {
                            // A slot that fails to read falls back to "unknown" without stopping
                            // the loop.
                            gsmNeighbouringCells[i] = jsonarray.get(i).toString();
                        } catch (JSONException e) {
                            gsmNeighbouringCells[i] = "unknown";
                        }
                    }
                    // MDSE is set once collection runs, even if the array was empty and every slot
                    // stayed "unknown".
                    MDSE = 1;
                }
        }

        //wifi info
        try {
            ssid = mNetworkMonitor.getSSID();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi SSID", e);
        }
        try {
            wifiFrequency = mNetworkMonitor.getWifiFrequency();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi Frequency", e);
        }
        try {
            wifiDistance = mNetworkMonitor.getWifiDistance();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi Distance", e);
        }
        try {
            wifiRssi = mNetworkMonitor.getWifiRssi();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi Rssi", e);
        }
        try {
            wifiLinkSpeed = mNetworkMonitor.getWifiLinkSpeed();
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating Wifi LinkSpeed", e);
        }

        try {
            if(mNetworkMonitor.isWifiCalling()){
                callType = "vo-Wifi";
            }
            else {
                callType = "NC";
            }

            // The call type is kept only for a CallTest, compared case-insensitively. Every other
            // test type records "-".
            String type = getCurrentTestType();
            if(!type.equalsIgnoreCase("CallTest")){
                callType = "-";
            }
        } catch (Exception e) {
            uk.co.talridor.rantcell.freeapppro.common.Log.i("Campaign.updateDynamicEvents(): Error updating callType", e);
            callType = "unknown";
        }


        SharedPreferences serviceModeCheck = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (serviceModeCheck.getBoolean("ServiceModePref", false)) {
            // Service-mode parsing is skipped while a stream test is configured. The static fields
            // then keep their previous values in the row.
            boolean isStreamType = mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST);
            if (!isStreamType) {
                //Perform ServiceMode operation when stream test type is not running - Start
                //initialise all parameters with initial value (i.e:UNKNOWN)
                Band = "UNKNOWN";
                // Every static service-mode field is reset to UNKNOWN first. Parsing below only
                // overwrites a field when its pattern matches, so without this reset a value from
                // an earlier dump would carry into this row. Several fallbacks also test for
                // UNKNOWN to decide whether to try a second pattern, so they depend on this reset.
                txpwr = "UNKNOWN";
                bcch = "UNKNOWN";
                Tch = "UNKNOWN";
                rxq = "UNKNOWN";
                uarfcn = "UNKNOWN";
                ecio = "UNKNOWN";
                psc = "UNKNOWN";
                Rscp = "UNKNOWN";
                vc = "UNKNOWN";
                RegStatus = "UNKNOWN";
                RAT = "UNKNOWN";
                RxLvl = "UNKNOWN";
                NOM = "UNKNOWN";
                Rac = "UNKNOWN";
                SerCID = "UNKNOWN";
                SerLAC = "UNKNOWN";
                TimAdv = "UNKNOWN";
                txpwrlvl = "UNKNOWN";
                FreqHopStatus = "UNKNOWN";
                RXSE = "UNKNOWN";
                TXSE = "UNKNOWN";
                RBDL_UL = "UNKNOWN";
                MAXRBDL_UL = "UNKNOWN";
                Rrc = "UNKNOWN";
                RSSITX = "UNKNOWN";
                SIB19 = "UNKNOWN";
                BandWidth = "UNKNOWN";
                Dl = "UNKNOWN";
                Ul = "UNKNOWN";
                SCID = "UNKNOWN";
                RI = "UNKNOWN";
                sinr = "UNKNOWN";
                Tx = "UNKNOWN";
                RSRPDIFF = "UNKNOWN";
                SCELLRSRPDIFF = "UNKNOWN";
                CA = "UNKNOWN";
                SCNUM = "UNKNOWN";
                S1Band = "UNKNOWN";
                S1Bw = "UNKNOWN";
                S1DL = "UNKNOWN";
                S1PCI = "UNKNOWN";
                S1TM = "UNKNOWN";
                S1RSRP = "UNKNOWN";
                S1RSRQ = "UNKNOWN";
                S1SINR = "UNKNOWN";
                S2Band = "UNKNOWN";
                S2Bw = "UNKNOWN";
                S2DL = "UNKNOWN";
                S2PCI = "UNKNOWN";
                S2TM = "UNKNOWN";
                S2RSRP = "UNKNOWN";
                S2RSRQ = "UNKNOWN";
                S2SINR = "UNKNOWN";
                S3Band = "UNKNOWN";
                S3Bw = "UNKNOWN";
                S3DL = "UNKNOWN";
                S3PCI = "UNKNOWN";
                S3TM = "UNKNOWN";
                S3RSRP = "UNKNOWN";
                S3RSRQ = "UNKNOWN";
                S3SINR = "UNKNOWN";
                DlMcs1 = "UNKNOWN";
                DlMcs2 = "UNKNOWN";
                UlMcs1 = "UNKNOWN";
                pCellTM = "UNKNOWN";




                ENDCNr = "UNKNOWN";
                scgFailureCauseNr = "UNKNOWN";
                MSTCNr = "UNKNOWN";
                BandNr = "UNKNOWN";
                arfcnNr = "UNKNOWN";
                pciNr = "UNKNOWN";
                chbwNr = "UNKNOWN";
                bwpNr = "UNKNOWN";
                srb3Nr = "UNKNOWN";
                ssbIndexNr = "UNKNOWN";
                ssbRsrpNr = "UNKNOWN";
                scsNr = "UNKNOWN";
                rsrpNr = "UNKNOWN";
                rsrqNr = "UNKNOWN";
                rssiNr = "UNKNOWN";
                avgRSRPNr = "UNKNOWN";
                avgRSRQNr = "UNKNOWN";
                antRsrpDiffNr = "UNKNOWN";
                sinrNr = "UNKNOWN";
                riNr = "UNKNOWN";
                cqiNr = "UNKNOWN";
                actAntNr = "UNKNOWN";
                txPwrNr = "UNKNOWN";
                enDCTotalTxPwr = "UNKNOWN";
                totalDownloadNr = "UNKNOWN";
                totalUploadNr = "UNKNOWN";
                DownloadNr = "UNKNOWN";
                DownloadLte = "UNKNOWN";
                uploadNr = "UNKNOWN";
                uploadLte = "UNKNOWN";
                mcsDlUlNr = "UNKNOWN";
                numLayerNr = "UNKNOWN";
                dlBlerNr = "UNKNOWN";
                pdschSinrNr = "UNKNOWN";
                drbTypeNr = "UNKNOWN";
                bestSsbIndexNr = "UNKNOWN";
                bestRsrpNRr = "UNKNOWN";

                CommandResult shellResult = null;
                // From Q onward the grep filters on "ModemServiceMode". Earlier versions use the
                // wider "ServiceMode", which also matches those lines. logcat -d dumps the buffer
                // and exits, and -t 500 limits it to the last 500 lines. The whole pipeline runs
                // as one root shell command.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shellResult = Shell.SU.run( "logcat -d -t 500  | grep \"ModemServiceMode\" ");
                } else {
                    shellResult = Shell.SU.run( "logcat -d -t 500  | grep \"ServiceMode\" ");
                }
                String deviceName = getDeviceName();
                // This one model's output goes to samsungA10SPattern. Every other model goes
                // through the inline parsing below, so a pattern change for that model belongs
                // there.
                if (deviceName.equals("Samsung SM-A107F")) {
                    if (!shellResult.isSuccessful()) {
                        writeToFile("ServiceMode failed");
                    } else {
                        writeToFile("ServiceMode:-\n" + shellResult.getStdout());
                        // The flag is set only when the shell command succeeded. It tells the row
                        // whether service-mode data was captured this pass.
                        mServiceModeDetails = 1;
                        String serviceModeData = shellResult.getStdout();
                        samsungA10SPattern(serviceModeData);
                    }
                } else {
                    if (!shellResult.isSuccessful()) {
                        writeToFile("ServiceMode failed");
                    } else {
                        writeToFile("ServiceMode:-\n" + shellResult.getStdout());
                        // This branch sets the same flag as the one above, for the same reason.
                        mServiceModeDetails = 1;
                        String mServiceModeDump = shellResult.getStdout();

                        try {
                            String testType = getCurrentTestType();
                            //Get the current test type and handle only call related test
                            if (testType.equals("CallTest")) {
                                //Pixel phones


                                //Pixel6  \n"    VC : WCDMA,    56K CSD (AMR)"
                                //Pixel6  \n"    VC : LTE,   Vo-LTE (AMR)"
                                //Galaxy Note 10+ |VoLTE for call|  \n"       CODEC:sophia 8.2 AMRWB"
                                //Galaxy Note 10+ |VoLTE for call|  \n"       CODEC:Echo 6.10 AMR"
                                //Pixel5  \n"    VC :  Vo-LTE(AMR)"
                                //Pixel5  \n"VC: VLC1: PCMU,PCMU,AMR-NB;;ot VLC2: PCMU,PCMU,AMR-NB;;; OLC"
                                String vcPixel = PatternMatcher(mServiceModeDump, "CODEC:(.*)");
                                // A "CODEC:" line wins when present. The "VC :" forms are tried
                                // only when it is absent. The code treats "UNKNOWN" from
                                // PatternMatcher as no match.
                                if (!vcPixel.equals("UNKNOWN")) {
                                    vc = vcPixel;
                                } else {
                                    Pattern mPattern;
                                    Matcher mMatcher;

                                    mPattern = Pattern.compile("VC : (.*?)AMR\\)");
                                    mMatcher = mPattern.matcher(mServiceModeDump);
                                    if (mMatcher.find()) {
                                        // The lazy group stops at the first "AMR)", and that text
                                        // is re-appended. For example, "VC : LTE,   Vo-LTE (AMR)"
                                        // gives "LTE,   Vo-LTE ( AMR)".
                                        vc = mMatcher.group(1) + " AMR)";
                                    } else {
                                        vc = "UNKNOWN";
                                        // The looser fallback takes the text after the last ": "
                                        // before "AMR" on a line, so it also covers lines with no
                                        // "VC : " prefix.
                                        mPattern = Pattern.compile(".*: (.*?)AMR");
                                        mMatcher = mPattern.matcher(mServiceModeDump);
                                        if (mMatcher.find()) {
                                            vc = mMatcher.group(1) + "AMR";
                                        }
                                        if (!vc.equals("")) {
                                            // The fallback result is cut to its first 10
                                            // characters.
                                            if (vc.length() >= 10) {
                                                vc = vc.substring(0, 10);
                                            }

                                        }
                                    }
                                }


                            }

                            // Z3 RX SE = no info RXp_Lev -89 6 0 0 0 0 0 0, TX SE = no info TXp_Lev 1 6 0 0 0 0 0 0
                            Pattern RxSePattern = Pattern.compile("RX SE = (.*)");
                            Matcher RxSeMatch = RxSePattern.matcher(mServiceModeDump);
                            if (RxSeMatch.find()) {
                                RXSE = RxSeMatch.group(1).trim();
                            }
                            // The ": RX:" form is tried only when the "RX SE =" form did not
                            // match. This relies on RXSE having just been reset to UNKNOWN.
                            if (RXSE.equals("UNKNOWN")) {
                                String rxse = PatternMatcher(mServiceModeDump, ": RX:(.*)");
                                if (!rxse.equals("UNKNOWN")) {
                                    RXSE = rxse.replaceAll(",", "");
                                }
                            }

                            Pattern TxSePattern = Pattern.compile("TX SE = (.*)");
                            Matcher TxSeMatch = TxSePattern.matcher(mServiceModeDump);
                            if (TxSeMatch.find()) {
                                TXSE = TxSeMatch.group(1).trim();
                            }
                            // This is the same fallback rule for TX, with commas removed and the
                            // result trimmed.
                            if (TXSE.equals("UNKNOWN")) {
                                String txse = PatternMatcher(mServiceModeDump, ": TX:(.*)");
                                if (!txse.equals("UNKNOWN")) {
                                    TXSE = txse.replaceAll(",", "").trim();
                                }
                            }
                            //Pattern 22 Try to find the number following RB and keep only that piece
                            // RB(DL/UL):100/100 ,  RB(DL/UL):25/25
                            Pattern RBDL_UL_Pattern = Pattern.compile("RB\\(DL/UL\\):(\\d*)/(\\d*)");
                            Matcher RBDL_UL_Match = RBDL_UL_Pattern.matcher(mServiceModeDump);
                            if (RBDL_UL_Match.find()) {
                                // For example, "RB(DL/UL):100/100" is stored as "(DL/UL):100/100".
                                RBDL_UL = "(DL/UL):" + RBDL_UL_Match.group(1) + "/" + RBDL_UL_Match.group(2);
                            }

                            //D3-  Max RB = (6/6)		D1/D2/D7-  Max RB = (25/25)
                            Pattern MaxRBDL_UL_Pattern = Pattern.compile("Max RB(.*)");
                            Matcher MaxRBDL_UL_Match = MaxRBDL_UL_Pattern.matcher(mServiceModeDump);
                            if (MaxRBDL_UL_Match.find()) {
                                MAXRBDL_UL = MaxRBDL_UL_Match.group(1);
                            }

                            // Set Band and Band Width
                            // Samsung Note 10+ " Band: 4 CH: 2175 BW: 20MHz MODE: IDLE CID: 31407 PCI: 138 MCC: 234 MNC: 30 TAC: 2003e"
                            // RM6750 " Band: 3 CH: 1600 BW: 20MHz EMM_STA: REGISTERED RRC: IDLE QCI: 9 CID: 2289 PCI: 230 MCC: 208 MNC: 88 TAC : 40d0 ENB ID : 8942 Ploss: 133.15 Max_PLoss: 134"
                            String Pattern19 = PatternMatcher(mServiceModeDump, ": Band:(.*)");
                            if (!Pattern19.equals("UNKNOWN")) {
                                // Band is the first space-separated token after ": Band:". It can
                                // be replaced later by the "WCDMA" match and then by the generic
                                // "Band:" match, and the last match wins.
                                Band = Pattern19.split(" ")[0];
                                // Bandwidth is searched only inside the text that follows ":
                                // Band:". For example, "BW: 20MHz" gives "20MHz".
                                BandWidth = PatternMatcher(Pattern19, "BW: (\\w*)");
                            }


                            // DL & UL Frequency: 1811 / 1716
                            Pattern DlPattern = Pattern.compile("DL & UL Frequency: (\\d*) / (\\d*)");
                            Matcher DlMatch = DlPattern.matcher(mServiceModeDump);
                            if (DlMatch.find()) {
                                Dl = DlMatch.group(1);
                                Ul = DlMatch.group(2);
                            }
                            // \d* can match zero digits, so an empty group is turned back into
                            // UNKNOWN. The same guard follows many digit patterns below.
                            if (Dl.equals("")) {
                                Dl = "UNKNOWN";
                            }
                            if (Ul.equals("")) {
                                Ul = "UNKNOWN";
                            }

                            //  Pattern 23 RI Z3 LTE D1     D2            D3
//            MIMO Mode/MIMO RI : 2/1        SCA/2       4_TxDiv/1    MIMO Mode/MIMO RI$
                            RI = PatternMatcher(mServiceModeDump, "MIMO Mode/MIMO RI:(.*)");
                            //  Pattern 24 SCID
                            String SCIDs1 = PatternMatcher(mServiceModeDump, "ServingCellID:(.*)");
                            if (!SCIDs1.equals("UNKNOWN")) {
                                SCID = SCIDs1;
                            } else {
                                SCID = PatternMatcher(mServiceModeDump, "Serving Cell ID:(.*)");
                            }

                            // Pattern 26 SINR Z3- LTE	D1/D2/D3- 3G
//         LTE Band: 3 DL: 1626.5MHz UL: 1521.5MHz (BW: 10Mhz, 10Mhz) TAC: 0 SINR: 17 FreqHopStatus: 4_TxDiv Cands: 2_Rx1
//         TAC(LAC) : 8463 Coverage: B BW(Hz) : 5000000 SINR : -29107616 MCS DL/UL:9/10 DLBLER : 20.1 ULBLER : 15.0 Cell : 122760477
                            String SINRs1 = PatternMatcher(mServiceModeDump, ": TAC:(.*)");
                            if (!SINRs1.equals("UNKNOWN")) {
                                // SINR is looked up only within the text after ": TAC:", so lines
                                // of the second, "TAC(LAC) :" form are not used here.
                                sinr = PatternMatcher(SINRs1, "SINR: (.*)");
                            }


//         D1/D2/D7-  Tx Pwr: 11  	RM6750	Tx Pwr: 11 DCI: 0  	RM6750 UL Pwr=34.52 , G15T: Tx Pwr: 17

                            txpwr = PatternMatcher(mServiceModeDump, ": Tx Pwr: (\\d*)");


//            Z3- Ant RSRP Diff: 3.00		D1- Scell RSRP Diff: 1.7 dBm
                            RSRPDIFF = PatternMatcher(mServiceModeDump, ": Ant RSRP Diff:(.*)");

                            Pattern SCELLRSRPDIFF_Pattern = Pattern.compile("Scell RSRP Diff:(.*)");
                            Matcher SCELLRSRPDIFF_Match = SCELLRSRPDIFF_Pattern.matcher(mServiceModeDump);
                            if (SCELLRSRPDIFF_Match.find()) {
                                SCELLRSRPDIFF = SCELLRSRPDIFF_Match.group(1);
                            }
                            if (SCELLRSRPDIFF.equals("")) {
                                SCELLRSRPDIFF = "UNKNOWN";
                            } else {
                                if (SCELLRSRPDIFF.contains("_")) {
                                    // Underscores, used as placeholders in the dump, are removed.
                                    // For example, "1.7_" becomes "1.7".
                                    SCELLRSRPDIFF = SCELLRSRPDIFF.replaceAll("[_]", "");
                                }
                            }

//         Pattern CA,  no info * CA:sa <<<<<< D1,    RM6750 * CA : sa     /  D2/D7,    G15t * CA : sa
                            Pattern CA_pattern = Pattern.compile("CA:(\\w*)");
                            Matcher CA_Match = CA_pattern.matcher(mServiceModeDump);
                            if (CA_Match.find()) {
                                // \w* stops at the first non-word character. For example, "CA:sa"
                                // gives "sa", and a form with a space before the colon does not
                                // match.
                                CA = CA_Match.group(1);
                            }
                            if (CA.equals("")) {
                                CA = "UNKNOWN";
                            }


                            //D1- SC_NUM:124 (S1)BAND:4,CH:2350,soli : on BW:20MHz DL:2132.5MHz UL:1777.5MHz FreqHopStatus: _Rx2  Serv Cells:0  Cands:1 (S1)PCI:136,TM:2_Rx2,D-RSRP:46.5,RSSI:16.5,RSRQ:NA,SINR:30.5  (S2)BAND: _CH: _ BW: __ DL: __ UL: __ PCI: __ TM: __ RSRP: __ RSSI: __ RSRQ: __ SINR: __  (S3)BAND: _ CH: _ BW: _ DL: _ UL: _ PCI: _ TM: _ RSRP: _ RSSI: _ RSRQ: _ SINR: _ 	D2/D7-  SC_NUM:12 Sophia: BAND(ALL):3,4,7 (S1)BAND:3,7,CH:3300,10024,soli : on BW:5MH,20M DL:1675MHz,2655MHz UL:1770MHz,2535MHz FreqHopStatus: _Rx2  Serv Cells:0  Cands:2 (S1)PCI:88,123,TM:4_Rx2,4_Rx2,D-RSRP:49.6,49.8,RSSI:16.2,16.6,RSRQ:NA,NA,SINR:27.5,26.1 (S2)BAND: _CH: _ BW: __ DL: __ UL: __ PCI: __ TM: __ RSRP: __ RSRQ: __ SINR: __ (S3)BAND: _ CH: _ BW: _ DL: _ UL: _ PCI: _ TM: _ RSRP: _ RSRQ: _ SINR: _   	//            RM6750   SCNUM:20 (S1)BAND:3,CH:1651,24319,soli : on BW:10MH,20MH UL:1556MHz,1771MHz DL:1651MHz,1866MHz FreqHopStatus: _Tx Diver  Serv Cells:1  Cands: 0 (S1)PCI:30,30,TM:_Tx Diver,_Tx Diver RSRP:61.7,62.7RSRQ:17.8,18.6SINR:124,102.9 (S2)BAND: _CH: _ BW: __ DL: __ UL: __ PCI: __ TM: __ RSRP: __ RSSI: __ SINR: __ (S3)BAND: _ CH: _ BW: _ DL: _ UL: _ PCI: _ TM: _ RSRP: _ RSSI: _ SINR: _
                            Pattern SCNUM_pattern = Pattern.compile("SC_NUM:(.*)");
                            Matcher SCNUM_Match = SCNUM_pattern.matcher(mServiceModeDump);
                            if (SCNUM_Match.find()) {
                                SCNUM = SCNUM_Match.group(1);
                            }
                            if (SCNUM.equals("")) {
                                SCNUM = "UNKNOWN";

                            } else {
                                String S1Sinr = "";
                                // Per-carrier values are parsed only when the SC_NUM text
                                // contained an underscore. After underscores are removed, the
                                // value must equal a count from 1 to 6. S1 is parsed for 1 to 6,
                                // S2 for 2 to 6, and S3 for 3 to 6.
                                if (SCNUM.contains("_")) {

                                    SCNUM = SCNUM.replaceAll("[_]", "");

                                    if (SCNUM.equals("1") || SCNUM.equals("1_") || SCNUM.equals("2") || SCNUM.equals("2_") || SCNUM.equals("3") ||
                                            SCNUM.equals("3_") || SCNUM.equals("4") || SCNUM.equals("4_") || SCNUM.equals("5") || SCNUM.equals("5_")
                                            || SCNUM.equals("6") || SCNUM.equals("6_")) {


                                        Pattern S1Band_pattern = Pattern.compile("\\(S1\\)BAND:(.*)");
                                        Matcher S1Band_Match = S1Band_pattern.matcher(mServiceModeDump);
                                        if (S1Band_Match.find()) {
                                            // S1Sinr holds the text after "(S1)BAND:". The BW and
                                            // DL patterns below search only inside it, so the BW
                                            // and DL from the first carrier entry are the ones
                                            // used.
                                            S1Sinr = S1Band_Match.group(1);
                                            S1Band = S1Sinr;
                                        }
                                        if (S1Band.equals("")) {
                                            S1Band = "UNKNOWN";
                                        } else {
                                            if (S1Band.contains("_")) {
                                                S1Sinr = S1Band.replaceAll("[_]", "");
                                                // With underscores present, only the first comma
                                                // value is kept. For example, "3,7,CH:..." gives
                                                // band "3".
                                                S1Band = S1Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S1Bw_pattern = Pattern.compile("BW:(\\w*)");
                                        Matcher S1Bw_Match = S1Bw_pattern.matcher(S1Sinr);
                                        if (S1Bw_Match.find()) {
                                            S1Bw = S1Bw_Match.group(1);
                                        }
                                        if (S1Bw.equals("")) {
                                            S1Bw = "UNKNOWN";
                                        }


                                        Pattern S1DL_pattern = Pattern.compile("DL:(\\d*)");
                                        Matcher S1DL_Match = S1DL_pattern.matcher(S1Sinr);
                                        if (S1DL_Match.find()) {
                                            S1DL = S1DL_Match.group(1);
                                        }
                                        if (S1DL.equals("")) {
                                            S1DL = "UNKNOWN";
                                        }


                                        Pattern S1PCI_pattern = Pattern.compile("\\(S1\\)PCI:(.*)");
                                        Matcher S1PCI_Match = S1PCI_pattern.matcher(mServiceModeDump);
                                        if (S1PCI_Match.find()) {
                                            // S1Sinr now becomes the text after "(S1)PCI:", so the
                                            // TM search below reads this carrier's TM. The
                                            // reassignment must stay before the TM lookup.
                                            S1Sinr = S1PCI_Match.group(1);
                                            S1PCI = S1Sinr;
                                        } else {
                                            // When no PCI line exists, the scope is cleared so
                                            // that TM cannot match text left over from the BAND
                                            // line.
                                            S1Sinr = "";
                                        }
                                        if (S1PCI.equals("")) {
                                            S1PCI = "UNKNOWN";
                                        } else {
                                            if (S1PCI.contains("_")) {
                                                S1Sinr = S1PCI.replaceAll("[_]", "");
                                                S1PCI = S1Sinr.split(",")[0];
                                            }

                                        }

                                        // TM keeps only the leading digits. For example,
                                        // "TM:4_Rx2" gives "4", and "TM:_Tx Diver" gives empty,
                                        // which becomes UNKNOWN.
                                        Pattern S1TM_pattern = Pattern.compile("TM:(\\d*)");
                                        Matcher S1TM_Match = S1TM_pattern.matcher(S1Sinr);
                                        if (S1TM_Match.find()) {
                                            S1TM = S1TM_Match.group(1);
                                        }
                                        if (S1TM.equals("")) {
                                            S1TM = "UNKNOWN";
                                        }


                                        //(S1)RSRP:49.4,47.2,RSSI:10.9,10.2,RSRQ:NA,NA,SINR:14.5,5.0
                                        Pattern S1RSRP_pattern = Pattern.compile("\\(S1\\)RSRP:(.*)");
                                        Matcher S1RSRP_Match = S1RSRP_pattern.matcher(mServiceModeDump);
                                        if (S1RSRP_Match.find()) {
                                            // The scope switches to the text after "(S1)RSRP:", so
                                            // the RSRQ and SINR searches read this carrier's
                                            // measurement line.
                                            S1Sinr = S1RSRP_Match.group(1);
                                            S1RSRP = S1Sinr;
                                        } else {
                                            S1Sinr = "";
                                        }
                                        if (S1RSRP.equals("")) {
                                            S1RSRP = "UNKNOWN";
                                        } else {
                                            if (S1RSRP.contains("_")) {
                                                S1Sinr = S1RSRP.replaceAll("[_]", "");
                                                S1RSRP = S1Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S1RSRQ_pattern = Pattern.compile("RSRQ:(.*)");
                                        Matcher S1RSRQ_Match = S1RSRQ_pattern.matcher(S1Sinr);
                                        if (S1RSRQ_Match.find()) {
                                            S1RSRQ = S1RSRQ_Match.group(1);
                                        }
                                        if (S1RSRQ.equals("")) {
                                            S1RSRQ = "UNKNOWN";
                                        } else {
                                            // Only the first carrier's RSRQ is kept. For example,
                                            // "NA,NA,SINR:14.5,5.0" gives "NA".
                                            S1RSRQ = S1RSRQ.split(",")[0];
                                        }


                                        Pattern S1SINR_pattern = Pattern.compile("SINR:(.*)");
                                        Matcher S1SINR_Match = S1SINR_pattern.matcher(S1Sinr);
                                        if (S1SINR_Match.find()) {
                                            S1SINR = S1SINR_Match.group(1);
                                        }
                                        // "__" is the dump's placeholder for an empty carrier, so
                                        // it is treated like no value.
                                        if (S1SINR.equals("") || S1SINR.equals("__")) {
                                            S1SINR = "UNKNOWN";
                                        }
                                    }


                                    if (SCNUM.equals("2") || (SCNUM.equals("2_")) || SCNUM.equals("3") ||
                                            (SCNUM.equals("3_")) || SCNUM.equals("4") || (SCNUM.equals("4_")) || SCNUM.equals("5") || (SCNUM.equals("5_"))
                                            || (SCNUM.equals("6")) || SCNUM.equals("6_")) {
                                        // The S2 block repeats the S1 steps with its own scope
                                        // string, and the same order rules apply.
                                        String S2Sinr = "";
                                        Pattern S2Band_pattern = Pattern.compile("\\(S2\\)BAND:(.*)");
                                        Matcher S2Band_Match = S2Band_pattern.matcher(mServiceModeDump);
                                        if (S2Band_Match.find()) {
                                            S2Sinr = S2Band_Match.group(1);
                                            S2Band = S2Sinr;
                                        }
                                        if (S2Band.equals("")) {
                                            S2Band = "UNKNOWN";
                                        } else {
                                            if (S2Band.contains("_")) {
                                                S2Sinr = S2Band.replaceAll("[_]", "");
                                                S2Band = S2Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S2Bw_pattern = Pattern.compile("BW:(\\w*)");
                                        Matcher S2Bw_Match = S2Bw_pattern.matcher(S2Sinr);
                                        if (S2Bw_Match.find()) {
                                            S2Bw = S2Bw_Match.group(1);
                                        }
                                        if (S2Bw.equals("")) {
                                            S2Bw = "UNKNOWN";
                                        }


                                        Pattern S2DL_pattern = Pattern.compile("DL:(\\d*)");
                                        Matcher S2DL_Match = S2DL_pattern.matcher(S2Sinr);
                                        if (S2DL_Match.find()) {
                                            S2DL = S2DL_Match.group(1);
                                        }
                                        if (S2DL.equals("")) {
                                            S2DL = "UNKNOWN";
                                        }


                                        Pattern S2PCI_pattern = Pattern.compile("\\(S2\\)PCI:(.*)");
                                        Matcher S2PCI_Match = S2PCI_pattern.matcher(mServiceModeDump);
                                        if (S2PCI_Match.find()) {
                                            S2Sinr = S2PCI_Match.group(1);
                                            S2PCI = S2Sinr;
                                        } else {
                                            S2Sinr = "";
                                        }
                                        if (S2PCI.equals("")) {
                                            S2PCI = "UNKNOWN";
                                        } else {
                                            if (S2PCI.contains("_")) {
                                                S2Sinr = S2PCI.replaceAll("[_]", "");
                                                S2PCI = S2Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S2TM_pattern = Pattern.compile("TM:(\\d*)");
                                        Matcher S2TM_Match = S2TM_pattern.matcher(S2Sinr);
                                        if (S2TM_Match.find()) {
                                            S2TM = S2TM_Match.group(1);
                                        }
                                        if (S2TM.equals("")) {
                                            S2TM = "UNKNOWN";
                                        }


                                        Pattern S2RSRP_pattern = Pattern.compile("\\(S2\\)RSRP:(.*)");
                                        Matcher S2RSRP_Match = S2RSRP_pattern.matcher(mServiceModeDump);
                                        if (S2RSRP_Match.find()) {
                                            S2Sinr = S2RSRP_Match.group(1);
                                            S2RSRP = S2Sinr;
                                        } else {
                                            S2Sinr = "";
                                        }
                                        if (S2RSRP.equals("")) {
                                            S2RSRP = "UNKNOWN";
                                        } else {
                                            if (S2RSRP.contains("_")) {
                                                S2Sinr = S2RSRP.replaceAll("[_]", "");
                                                S2RSRP = S2Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S2RSRQ_pattern = Pattern.compile("RSRQ:(.*)");
                                        Matcher S2RSRQ_Match = S2RSRQ_pattern.matcher(S2Sinr);
                                        if (S2RSRQ_Match.find()) {
                                            S2RSRQ = S2RSRQ_Match.group(1);
                                        }
                                        if (S2RSRQ.equals("")) {
                                            S2RSRQ = "UNKNOWN";
                                        } else {
                                            S2RSRQ = S2RSRQ.split(",")[0];
                                        }


                                        Pattern S2SINR_pattern = Pattern.compile("SINR:(.*)");
                                        Matcher S2SINR_Match = S2SINR_pattern.matcher(S2Sinr);
                                        if (S2SINR_Match.find()) {
                                            S2SINR = S2SINR_Match.group(1);
                                        }
                                        if (S2SINR.equals("") || S2SINR.equals("__")) {
                                            S2SINR = "UNKNOWN";
                                        }


                                    }
                                    if (SCNUM.equals("3") || (SCNUM.equals("3_")) || SCNUM.equals("4") || (SCNUM.equals("4_")) || SCNUM.equals("5") || (SCNUM.equals("5_"))
                                            || (SCNUM.equals("6")) || SCNUM.equals("6_")) {
                                        // The S3 block repeats the S1 steps with its own scope
                                        // string, and the same order rules apply.
                                        String S3Sinr = "";
                                        Pattern S3Band_pattern = Pattern.compile("\\(S3\\)BAND:(.*)");
                                        Matcher S3Band_Match = S3Band_pattern.matcher(mServiceModeDump);
                                        if (S3Band_Match.find()) {
                                            S3Sinr = S3Band_Match.group(1);
                                            S3Band = S3Sinr;
                                        }
                                        if (S3Band.equals("")) {
                                            S3Band = "UNKNOWN";
                                        } else {
                                            if (S3Band.contains("_")) {
                                                S3Sinr = S3Band.replaceAll("[_]", "");
                                                S3Band = S3Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S3Bw_pattern = Pattern.compile("BW:(\\w*)");
                                        Matcher S3Bw_Match = S3Bw_pattern.matcher(S3Sinr);
                                        if (S3Bw_Match.find()) {
                                            S3Bw = S3Bw_Match.group(1);
                                        }
                                        if (S3Bw.equals("")) {
                                            S3Bw = "UNKNOWN";
                                        }


                                        Pattern S3DL_pattern = Pattern.compile("DL:(\\d*)");
                                        Matcher S3DL_Match = S3DL_pattern.matcher(S3Sinr);
                                        if (S3DL_Match.find()) {
                                            S3DL = S3DL_Match.group(1);
                                        }
                                        if (S3DL.equals("")) {
                                            S3DL = "UNKNOWN";
                                        }


                                        Pattern S3PCI_pattern = Pattern.compile("\\(S3\\)PCI:(.*)");
                                        Matcher S3PCI_Match = S3PCI_pattern.matcher(mServiceModeDump);
                                        if (S3PCI_Match.find()) {
                                            S3Sinr = S3PCI_Match.group(1);
                                            S3PCI = S3Sinr;
                                        } else {
                                            S3Sinr = "";
                                        }
                                        if (S3PCI.equals("")) {
                                            S3PCI = "UNKNOWN";
                                        } else {
                                            if (S3PCI.contains("_")) {
                                                S3Sinr = S3PCI.replaceAll("[_]", "");
                                                S3PCI = S3Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S3TM_pattern = Pattern.compile("TM:(\\d*)");
                                        Matcher S3TM_Match = S3TM_pattern.matcher(S3Sinr);
                                        if (S3TM_Match.find()) {
                                            S3TM = S3TM_Match.group(1);
                                        }
                                        if (S3TM.equals("")) {
                                            S3TM = "UNKNOWN";
                                        }


                                        Pattern S3RSRP_pattern = Pattern.compile("\\(S3\\)RSRP:(.*)");
                                        Matcher S3RSRP_Match = S3RSRP_pattern.matcher(mServiceModeDump);
                                        if (S3RSRP_Match.find()) {
                                            S3Sinr = S3RSRP_Match.group(1);
                                            S3RSRP = S3Sinr;
                                        } else {
                                            S3Sinr = "";
                                        }
                                        if (S3RSRP.equals("")) {
                                            S3RSRP = "UNKNOWN";
                                        } else {
                                            if (S3RSRP.contains("_")) {
                                                S3Sinr = S3RSRP.replaceAll("[_]", "");
                                                S3RSRP = S3Sinr.split(",")[0];
                                            }

                                        }

                                        Pattern S3RSRQ_pattern = Pattern.compile("RSRQ:(.*)");
                                        Matcher S3RSRQ_Match = S3RSRQ_pattern.matcher(S3Sinr);
                                        if (S3RSRQ_Match.find()) {
                                            S3RSRQ = S3RSRQ_Match.group(1);
                                        }
                                        if (S3RSRQ.equals("")) {
                                            S3RSRQ = "UNKNOWN";
                                        } else {
                                            S3RSRQ = S3RSRQ.split(",")[0];
                                        }


                                        Pattern S3SINR_pattern = Pattern.compile("SINR:(.*)");
                                        Matcher S3SINR_Match = S3SINR_pattern.matcher(S3Sinr);
                                        if (S3SINR_Match.find()) {
                                            S3SINR = S3SINR_Match.group(1);
                                        }
                                        if (S3SINR.equals("") || S3SINR.equals("__")) {
                                            S3SINR = "UNKNOWN";
                                        }
                                    }
                                }
                            }




                            //Detecting WCDMA
                            Pattern uarfcn_Pattern = Pattern.compile("uarfcn:(\\d*)");
                            Matcher uarfcn_Match = uarfcn_Pattern.matcher(mServiceModeDump);
                            if (uarfcn_Match.find()) {
                                uarfcn = uarfcn_Match.group(1);
                            }
                            if (uarfcn.equals("")) {
                                uarfcn = "UNKNOWN";
                            }

                            Pattern ecio_Pattern = Pattern.compile("Ec/Io:-(\\d*)");
                            Matcher ecio_Match = ecio_Pattern.matcher(mServiceModeDump);
                            if (ecio_Match.find()) {
                                // The pattern consumes the minus sign, so it is added back. For
                                // example, "Ec/Io:-12" gives "-12".
                                ecio = "-" + ecio_Match.group(1);
                            }
                            if (ecio.equals("")) {
                                ecio = "UNKNOWN";
                            }


                            Pattern psc_Pattern = Pattern.compile("PSC : (\\d*)");
                            Matcher psc_Match = psc_Pattern.matcher(mServiceModeDump);
                            if (psc_Match.find()) {
                                psc = psc_Match.group(1);
                            }
                            if (psc.equals("")) {
                                psc = "UNKNOWN";
                            }


                            Pattern rscp_Pattern = Pattern.compile("RSCP_CPICH: -(\\d*)");
                            Matcher rscp_Match = rscp_Pattern.matcher(mServiceModeDump);
                            if (rscp_Match.find()) {
                                // This is the same sign restoration for RSCP. For example,
                                // "RSCP_CPICH: -95" gives "-95".
                                Rscp = "-" + rscp_Match.group(1);
                            }
                            if (Rscp.equals("")) {
                                Rscp = "UNKNOWN";
                            }



                            Pattern Rac_Pattern = Pattern.compile("RAC : (\\d*)");
                            Matcher Rac_Match = Rac_Pattern.matcher(mServiceModeDump);
                            if (Rac_Match.find()) {
                                // Rac can be replaced later by the " Rac : " form. Its empty check
                                // comes only after both forms have been tried.
                                Rac = Rac_Match.group(1);
                            }
                            Pattern Rrc_Pattern = Pattern.compile("RRC: (.*)");
                            Matcher Rrc_Match = Rrc_Pattern.matcher(mServiceModeDump);
                            if (Rrc_Match.find()) {
                                Rrc = Rrc_Match.group(1);
                            }
                            if (Rrc.equals("")) {
                                Rrc = "UNKNOWN";
                            } else {
                                // Only the first token is kept. For example, "IDLE QCI: 9" gives
                                // "IDLE".
                                Rrc = Rrc.split("\\s+")[0];
                            }

                            if (Rrc.contains("_")) {
                                Rrc = Rrc.replaceAll("[_]", "");
                            }


//         D1/D2/D7- RSSI/TX:-81/18	 RM6750 RSSI:-72, RSSITX:-94/0, TACRM6750 , EcioRM6750 : 39/22
                            RSSITX = PatternMatcher(mServiceModeDump, "RSSI/TX:(.*)");




                            //D1- WCDMA Band: 1  CH: 10713 RXattn: 0  TXattn: 15  HSDPA  HSUPA
                            //D2/D7,  Sophia: WCDMA Band: 25  CH: 9645 RXattn: 42  TXattn: 4  HSDPA  HSUPA
//            RM6750 	 * WfromJNI: WCDMA Band: 3  CH: 10652 $ TRM6750  * WCDMA Band: 0  CH: 0  TRM6750
                            Pattern Band1_Pattern = Pattern.compile("WCDMA (.*)");
                            Matcher Band1_Match = Band1_Pattern.matcher(mServiceModeDump);
                            if (Band1_Match.find()) {
                                // "WCDMA" is prefixed to whatever follows, so this Band keeps its
                                // spacing. For example, "WCDMA Band: 1  CH: 10713" gives
                                // "WCDMABand: 1  CH: 10713".
                                Band = "WCDMA" + Band1_Match.group(1);
                            }


//         SIB19 : D1- no info SIB19:1601	D2- no info SIB19:1601, RM6750 SIB : 216-00-118 SIB19:1521_
                            Pattern SIB19_Pattern = Pattern.compile("SIB19:(\\d*)");
                            Matcher SIB19_Match = SIB19_Pattern.matcher(mServiceModeDump);
                            if (SIB19_Match.find()) {
                                SIB19 = SIB19_Match.group(1);
                            }
                            if (SIB19.equals("")) {
                                SIB19 = "UNKNOWN";
                            }

//	 RegStatus: Z3- 1_	D3- 1_		D1- <3>
                            //D7-  Reg Status :<1>  EMMstate(Deregistered.Normal_Service)		RM6750 Reg Status :<1>		G15T6~7S EMMstate L(Registered.Norm)
                            Pattern RegStatus_Pattern = Pattern.compile("Reg Status :(.*)");
                            Matcher RegStatus_Match = RegStatus_Pattern.matcher(mServiceModeDump);
                            if (RegStatus_Match.find()) {
                                RegStatus = RegStatus_Match.group(1);
                            }
                            if (RegStatus.equals("")) {
                                RegStatus = "UNKNOWN";
                            } else {
                                if (RegStatus.contains("<")) {
                                    // Angle brackets and underscores are stripped. For example,
                                    // "<1>" becomes "1".
                                    RegStatus = RegStatus.replaceAll("[<_>]", "");
                                }
                            }

//         RAT: D1- EGPRS, Cell_type		D3- EGPRS, Cell_type		D2/D7- 2G		RM6750 2G	* RM6750 RAT: EGPRS

                            Pattern RAT_Pattern = Pattern.compile("RAT: (.*)");
                            Matcher RAT_Match = RAT_Pattern.matcher(mServiceModeDump);
                            if (RAT_Match.find()) {
                                RAT = RAT_Match.group(1);
                            }
                            if (RAT.equals("")) {
                                RAT = "UNKNOWN";
                            } else {
                                if (RAT.contains(",")) {
                                    // Only the part before the first comma is kept. For example,
                                    // "EGPRS, Cell_type" gives "EGPRS".
                                    RAT = RAT.split(",")[0];
                                }

                            }


    /*Z3-<Band:8 CH:3638 RXattn:0 TXattn:15 HSDPA HSUPA Vtow>	D1/D3-  WCDMA Band:8  CH:3638 RXattn:0  TXattn:15  HSDPA  HSUPA $	RM6750 * WCDMA Band:0  CH:0 	D2- * WCDMA Band:0 Mode: I	D7-  WCDMA Band:0	G15t * Band:8(W)  Mode:()
*/
                            Pattern band2_pattern = Pattern.compile("Band:(\\w*)");
                            Matcher band2_Match = band2_pattern.matcher(mServiceModeDump);
                            if (band2_Match.find()) {
                                // The generic "Band:" match runs last and overrides both earlier
                                // Band values whenever any "Band:" text appears.
                                Band = band2_Match.group(1);
                            }

//            BCCH arfcn: D1- 58		D3- 78		RM6750 BCCHARFCN:140
                            Pattern BCCH_Pattern = Pattern.compile("BCCH arfcn:(\\d*)");
                            Matcher BCCH_Match = BCCH_Pattern.matcher(mServiceModeDump);
                            if (BCCH_Match.find()) {
                                bcch = BCCH_Match.group(1);
                            }
                            if (bcch.equals("")) {
                                bcch = "UNKNOWN";
                            }


//            RxLvl: Z3- 1_		D1- -103		D3- -100		D7- -98		G15t * 2G Level:-76dBm		RM6750*
                            Pattern recRxLvl_pattern = Pattern.compile("Rx Lvl:-(\\w*)");
                            Matcher recRxLvl_Match = recRxLvl_pattern.matcher(mServiceModeDump);
                            if (recRxLvl_Match.find()) {
                                // The minus sign consumed by the pattern is re-added. For example,
                                // "Rx Lvl:-103" gives "-103".
                                RxLvl = "-" + recRxLvl_Match.group(1);
                            } else {
                                // With no negative form present, this cleans whatever RxLvl
                                // already holds, which after the reset is UNKNOWN.
                                if (RxLvl.contains("_")) {
                                    RxLvl = RxLvl.replaceAll("[_]", "");
                                }

                            }
                            Pattern Pattern28 = Pattern.compile("Rx Lvl: (\\w*)");
                            Matcher Match28 = Pattern28.matcher(mServiceModeDump);
                            if (Match28.find()) {
                                // The spaced form runs after the negative form, so it wins when
                                // both appear in the dump.
                                RxLvl = Match28.group(1);
                            }


                            if (RxLvl.equals("")) {
                                RxLvl = "UNKNOWN";
                            } else {
                                if (RxLvl.contains("_")) {
                                    RxLvl = RxLvl.replaceAll("[_]", "");
                                }

                            }

//            TCH Rx Lvl: 	Z3- 0_		D1- -106			D3- -99		G15t TCHRxLev -100dBm     RM6750 *
                            Pattern tchRxlev_pattern = Pattern.compile("TCH Rx Lvl:-(\\w*)");
                            Matcher tchRxlev_Match = tchRxlev_pattern.matcher(mServiceModeDump);
                            if (tchRxlev_Match.find()) {
                                Tch = "-" + tchRxlev_Match.group(1);
                            }

                            // The spaced TCH form likewise overrides the negative form when both
                            // appear.
                            Pattern tchRxlev_pattern1 = Pattern.compile("TCH Rx Lvl: (\\w*)");
                            Matcher tchRxlev_Match1 = tchRxlev_pattern1.matcher(mServiceModeDump);
                            if (tchRxlev_Match1.find()) {
                                Tch = tchRxlev_Match1.group(1);
                            }

                            // "-" alone arises when the negative form matched with no characters
                            // after it.
                            if (Tch.equals("") || Tch.equals("-")) {
                                Tch = "UNKNOWN";
                            }

//         Rx Q: Z3- 2_		D3- 1_		D1- 4		G15t - Rx Qual:2	RM6750*
                            Pattern RxQ_pattern = Pattern.compile("Rx Q:(\\w*)");
                            Matcher RxQ_Match = RxQ_pattern.matcher(mServiceModeDump);
                            if (RxQ_Match.find()) {
                                rxq = RxQ_Match.group(1);
                            }

                            // "-" is treated like an empty match here as well.
                            if (rxq.equals("") || rxq.equals("-")) {
                                rxq = "UNKNOWN";
                            }


//            NOM Z3- 0 <(8_bit)>		D1/D3- 0-2		D2/D7-  NOM : 0		RM6750 NOM:2 RAC:0x0A G15T NOM : 0
                            Pattern NOM_pattern = Pattern.compile("NOM : (\\d*)");
                            Matcher NOM_Match = NOM_pattern.matcher(mServiceModeDump);
                            if (NOM_Match.find()) {
                                NOM = NOM_Match.group(1);
                            }
                            if (NOM.equals("")) {
                                NOM = "UNKNOWN";
                            }


//                       RM6750*  Rac : 0xA  (note the whitespace in front of " Rac")
                            Pattern RACpattren1 = Pattern.compile(" Rac : (\\d*)");
                            // The leading space makes this the " Rac : " form rather than "RAC :
                            // ". \d* stops at the "x" of a hex value such as "0xA", giving "0".
                            Matcher RACmatching1 = RACpattren1.matcher(mServiceModeDump);
                            if (RACmatching1.find()) {
                                Rac = RACmatching1.group(1);
                            }


                            // D1- Timing Advance : 33	D2,D7-  Timing Advance : 56	RM6750 Timing Advance : 81
                            Pattern TimAdv_Pattern = Pattern.compile("Timing Advance : (\\d*)");
                            Matcher TimAdv_Match = TimAdv_Pattern.matcher(mServiceModeDump);
                            if (TimAdv_Match.find()) {
                                TimAdv = TimAdv_Match.group(1);
                            }
                            if (TimAdv.equals("")) {
                                TimAdv = "UNKNOWN";
                            }

//         Tx_Pwr_Lvl: Z3- 2_	RM6750		D1- 5		D3- 5_"D3-  PwrAlloc=20.2 , Pwr UL=0.6/18.6/23.6dBm"		D7-  PwrAlloc=20.2 , Pwr UL=0.6/18.6/23.6dBm	G15t Tx_Pwr_Lvl: 15  		 RM6750 Tx_Pwr_Lvl: 30
                            Pattern TxPwrLvl_pattern = Pattern.compile("Tx_Pwr_Lvl:-(\\w*)");
                            Matcher TxPwrLvl_Match = TxPwrLvl_pattern.matcher(mServiceModeDump);
                            if (TxPwrLvl_Match.find()) {
                                txpwrlvl = "-" + TxPwrLvl_Match.group(1);
                            }

                            // As with RxLvl, the spaced Tx_Pwr_Lvl form overrides the negative
                            // one.
                            Pattern TxPwrLvl_pattern1 = Pattern.compile("Tx_Pwr_Lvl: (\\w*)");
                            Matcher TxPwrLvl_Match1 = TxPwrLvl_pattern1.matcher(mServiceModeDump);
                            if (TxPwrLvl_Match1.find()) {
                                txpwrlvl = TxPwrLvl_Match1.group(1);
                            }


                            if (txpwrlvl.equals("") || (txpwrlvl.equals("-"))) {
                                txpwrlvl = "UNKNOWN";

                            } else {
                                if (txpwrlvl.contains("_")) {
                                    txpwrlvl = txpwrlvl.replaceAll("[_]", "");
                                }

                            }

//            FreqHopStatus Z3- 1_		D3- 2_		G15t - Freq Hopp:silent_Frac:100
                            Pattern FreqHopStatus_pattern = Pattern.compile("Freq Hopping Status: (.*)");
                            Matcher FreqHopStatus_Match = FreqHopStatus_pattern.matcher(mServiceModeDump);
                            if (FreqHopStatus_Match.find()) {
                                FreqHopStatus = FreqHopStatus_Match.group(1);
                            }
                            if (FreqHopStatus.equals("")) {
                                FreqHopStatus = "UNKNOWN";

                            } else {
                                if (FreqHopStatus.contains("<")) {
                                    // As with RegStatus, brackets and underscores are removed only
                                    // when a "<" is present.
                                    FreqHopStatus = FreqHopStatus.replaceAll("[<_>]", "");
                                }
                            }

                            if (Rac.equals("")) {
                                Rac = "UNKNOWN";
                            }


                            if (Band.equals("")) {
                                Band = "UNKNOWN";
                            } else {
                                if (Band.contains("_")) {
                                    Band = Band.replaceAll("[_]", "");
                                }

                            }


                            if (vc.equals("")) {
                                vc = "UNKNOWN";
                            }

                            if (RXSE.equals("")) {
                                RXSE = "UNKNOWN";
                            } else {
                                if (RXSE.contains("_")) {
                                    // Commas are removed only when an underscore is also present.
                                    RXSE = RXSE.replaceAll("[_,]", "");
                                }
                            }

                            if (TXSE.equals("")) {
                                TXSE = "UNKNOWN";
                            } else {
                                if (TXSE.contains("_")) {
                                    TXSE = TXSE.replaceAll("[_,]", "");
                                }
                            }

                            //  D1- RB(DL/UL):25/25		D3- RB(DL/UL):25/25		D2- RB(DL/UL):100/100		D7- RB(DL/UL):100/100	G15T RB(DL/UL):100/100
                            if (RBDL_UL.equals("")) {
                                RBDL_UL = "UNKNOWN";
                            } else {
                                if (RBDL_UL.contains("_")) {
                                    RBDL_UL = RBDL_UL.replaceAll("[_]", "");
                                }
                            }


                            if (MAXRBDL_UL.equals("")) {
                                MAXRBDL_UL = "UNKNOWN";
                            } else {
                                if (MAXRBDL_UL.contains("_")) {
                                    MAXRBDL_UL = MAXRBDL_UL.replaceAll("[_]", "");
                                }
                            }

                            // Pattern 50 ENDCNr
                            ENDCNr = PatternMatcher(mServiceModeDump, "ENDC Status: (\\w*)");
                            // Pattern Z3 scgFailureCauseNr
                            scgFailureCauseNr = PatternMatcher(mServiceModeDump, "SCG Failure Cause:(.*)");
                            // Pattern Z3 MSTCNr
                            MSTCNr = PatternMatcher(mServiceModeDump, "NR-MSTC: (\\w*)");
                            // Pattern Z3 BandNr
                            BandNr = PatternMatcher(mServiceModeDump, "NR Band: (\\w*)");
                            // Pattern Z3 arfcnNr
                            arfcnNr = PatternMatcher(mServiceModeDump, "NR-ARFCN: (\\w*)");
                            // Pattern Z3 pciNr
                            pciNr = PatternMatcher(mServiceModeDump, "PCI: (\\w*)");
                            // Pattern Z3 chbwNr
                            chbwNr = PatternMatcher(mServiceModeDump, "NR-CHBW: (\\w*)");
                            // Pattern Z3 bwpNr
                            bwpNr = PatternMatcher(mServiceModeDump, "BWP: (\\w*)");
                            // Pattern Z3 srb3Nr
                            srb3Nr = PatternMatcher(mServiceModeDump, "NR-SRB3: (\\w*)");
                            // Pattern Z3 ssbIndexNr
                            ssbIndexNr = PatternMatcher(mServiceModeDump, "NR-SSB Index:(\\w*)");
                            // Pattern Z3 ssbRsrpNr
                            ssbRsrpNr = PatternMatcher(mServiceModeDump, "NR-SSB RSRP:(.*)");
                            // Pattern Z3 scsNr
                            scsNr = PatternMatcher(mServiceModeDump, "NR-SCS: (\\w*)");
                            // Pattern Z3 rsrpNr and rsrqNr
                            String rssiModem2 = PatternMatcher(mServiceModeDump, "NR RSRP:(.*)");
                            if (!rssiModem2.equals("UNKNOWN")) {
                                rsrpNr = rssiModem2.split(",")[0];
                                // The group must contain a comma, as in "-80.5, RSRQ:-11". If it
                                // does not, index 1 throws and the catch below abandons the rest
                                // of the parse.
                                rsrqNr = rssiModem2.split(",")[1].replace(" RSRQ:", "");
                            }

                            // Pattern Z3 rssiNr
                            rssiNr = PatternMatcher(mServiceModeDump, "NR RSSI: (.*)");

                            // Pattern Z3 avgSiNr
                            String avgSiNr = PatternMatcher(mServiceModeDump, "NR AvgRSRP: (.*)");
                            if (!avgSiNr.equals("UNKNOWN")) {
                                avgRSRPNr = avgSiNr.split(",")[0];
                                // The same comma rule applies. For example, "-81.0, AvgRSRQ:
                                // -10.5" gives avgRSRPNr "-81.0" and avgRSRQNr "-10.5".
                                avgRSRQNr = avgSiNr.split(",")[1].replace(" AvgRSRQ: ", "");
                            }


                            //Pattern Z3 antRsrpDiffNr
                            if (!PatternMatcher(mServiceModeDump, "NR ANT RSRP Diff:(.*)").equals("UNKNOWN")) {
                                // The spaced "NR ANT RSRP Diff:" form carries the active antenna
                                // on its own line. The comma-joined form is handled in the else
                                // branch.
                                antRsrpDiffNr = PatternMatcher(mServiceModeDump, "NR ANT RSRP Diff:(.*)");
                                actAntNr = PatternMatcher(mServiceModeDump, "NR Act ANT : (.*)");
                            } else {
                                String anttu = PatternMatcher(mServiceModeDump, "NR Act ANT:(.*)");
                                if (!anttu.equals("UNKNOWN")) {
                                    actAntNr = anttu.split(",")[0];
                                    // This fallback expects "NR Act ANT:<ant>, RSRP Diff:<diff>".
                                    // The value before the comma is the active antenna, and the
                                    // value after it is the difference.
                                    antRsrpDiffNr = anttu.split(",")[1].replace(" RSRP Diff:", "");
                                }
                            }


                            // Pattern Z3 sinrNr
//            RM6750 * NR SINR: 22.3 RI:2 CQI:349
                            String sinrModem2 = PatternMatcher(mServiceModeDump, "NR SINR: (.*)");
                            if (!sinrModem2.equals("UNKNOWN")) {
                                sinrNr = sinrModem2.split(",")[0];
                                // This needs three comma-separated parts, SINR then RI then CQI.
                                // If fewer are present, the split index throws and the remaining
                                // NR fields stay UNKNOWN.
                                riNr = sinrModem2.split(",")[1].replace(" RI: ", "");
                                cqiNr = sinrModem2.split(",")[2].replace(" CQI: ", "");
                            }


                            // Pattern Z3 txPwrNr
                            txPwrNr = PatternMatcher(mServiceModeDump, "NR Tx Pwr: (.*)");
                            // Pattern 1-4 enDCTotalTxPwr
                            //   * EN-DC Total Tx Pwr:29.74212 =  LTETxPwr:23.51154 + NRTxPwr:19.61392
                            enDCTotalTxPwr = PatternMatcher(mServiceModeDump, "EN-DC Total Tx Pwr: (.*)");
                            // Pattern 51,52 totalDownloadNr

                            // TP ALL DL:128.466566Mbps, UL: 84.236237Mbps $
                            String downloadNr = PatternMatcher(mServiceModeDump, ": TP ALL DL:(.*)");
                            if (!downloadNr.equals("UNKNOWN")) {
                                // For example, with "TP ALL DL:128.466566Mbps, UL: 84.236237Mbps
                                // $", the download becomes "128.466566". The upload keeps its
                                // leading space and trailing text, giving " 84.236237 $".
                                totalDownloadNr = downloadNr.split(",")[0].replace("Mbps", "");
                                totalUploadNr = downloadNr.split(",")[1].replace("UL:", "").replace("Mbps", "");
                            }


                            // Pattern 53,54 DownloadNr
                            String nrdownload = PatternMatcher(mServiceModeDump, " TP DL:NR (.*)");
                            if (!nrdownload.equals("UNKNOWN")) {
                                DownloadNr = nrdownload.split(",")[0].replace("Mbps", "");
                                // The text after the first comma must start with "LTE ". For
                                // example, "150Mbps,LTE 40Mbps" gives "150" and "40".
                                DownloadLte = nrdownload.split(",")[1].replace("LTE ", "").replace("Mbps", "");
                            }

                            // Pattern 55,56 uploadNr
                            String uploadNrs = PatternMatcher(mServiceModeDump, " TP UL:NR (.*)");
                            if (!uploadNrs.equals("UNKNOWN")) {
                                uploadNr = uploadNrs.split(",")[0].replace("Mbps", "");
                                // This uses the same "NR <x>Mbps,LTE <y>Mbps" layout as the
                                // download pair above.
                                uploadLte = uploadNrs.split(",")[1].replace("LTE ", "").replace("Mbps", "");
                            }

                            // Pattern 57 mcsDlUlNr
                            mcsDlUlNr = PatternMatcher(mServiceModeDump, "MCS DL/UL : (.*)");
                            // Pattern 58 numLayerNr
                            // numLayer : 2
                            numLayerNr = PatternMatcher(mServiceModeDump, "numLayer : (\\d*)");
                            // Pattern 59 dlBlerNr
                            //   * DL BLER: 0.0%,0.0%
                            dlBlerNr = PatternMatcher(mServiceModeDump, "DL BLER: (\\d*)");
                            // Pattern 60 pdschSinrNr
                            //   * PDSCH_SINR : 22.5
                            pdschSinrNr = PatternMatcher(mServiceModeDump, "PDSCH_SINR : (.*)");
                            // Pattern 61 drbTypeNr
                            //   * DRB_TYPE : 16 (SBLB)
                            drbTypeNr = PatternMatcher(mServiceModeDump, "DRB_TYPE : (.*)");
                            // Pattern 62,63 bestSsbIndexNr
                            //   * Best serving SSB idx:56,RSRP:-> RM6750 * Serving SSB idx:61,RSRP:-80.5
                            String bestSsbNrs = PatternMatcher(mServiceModeDump, " Best serving SSB idx:(.*)");
                            if (!bestSsbNrs.equals("UNKNOWN")) {
                                bestSsbIndexNr = bestSsbNrs.split(",")[0];
                                // For example, "56,RSRP:-80.5" gives index "56" and RSRP "-80.5".
                                // This form needs a comma too, or the split throws.
                                bestRsrpNRr = bestSsbNrs.split(",")[1].replace("RSRP:", "");
                            }



                          /*RM6750 all below three lines.
                          D1 DL MCS1:		D1 DL MCS1:	D2/D7-   MCS: 0.0 , 0.0	RM6750  	RM6750   DL MCS1:3		UL MCS1:10		PCell TM:4_Tx Div	*/
                            DlMcs1 = PatternMatcher(mServiceModeDump, "DL MCS1:(.*)");
                            DlMcs2 = PatternMatcher(mServiceModeDump, "DL MCS2:(.*)");
                            UlMcs1 = PatternMatcher(mServiceModeDump, "UL MCS1:(.*)");
                            pCellTM = PatternMatcher(mServiceModeDump, "PCell TM:(.*)");

                            Log.d("servicemodeValue", "updateDynamicEvents: " + RXSE + "  " + TXSE);


                        } catch (Exception e) {
                            Log.d("servicemode", "updateDynamicEvents: error");
                        }

                    }
                }
            }
        }
        writeToFile("Campaign events row update 2782");
        // The row is written on every call, whether or not any probe succeeded. All arguments are
        // positional, so their order must match the parameters of addCampaignEventRow exactly. The
        // timestamp is taken at write time, after every probe and shell call has finished, not
        // when sampling started.
        addCampaignEventRow(campaignId, System.currentTimeMillis(), dataNetworkType, operatorCode, OperatorName, wcdmaCid, cid, rncId, lac, rssi, scramblingCode,
                ecno, arfcn, Uarfcn, lteSnr, lteRsrp, lteRsrq, ltePci, lteCqi, lteEarfcn, nrcsirsrp, nrcsirsrq, nrcsisnr, nrssrsrp, nrssrsrq, nrssrsnr, nrpci, nrarfcn, nrci, longitude, latitude, altitude,
                speed, LTEnr, vc, RXSE, TXSE, RBDL_UL, MAXRBDL_UL, Band, Rac, Rrc, RegStatus, RAT, bcch, RxLvl, Tch, rxq, NOM, TimAdv, txpwrlvl, FreqHopStatus, bsic, uarfcn, ecio,
                psc, Rscp, RSSITX, SIB19, BandWidth, Dl, Ul, RI, SCID, sinr, txpwr, RSRPDIFF, SCELLRSRPDIFF, CA, SCNUM, S1Band, S1Bw, S1DL, S1PCI, S1TM, S1RSRP, S1RSRQ,
                S1SINR, S2Band, S2Bw, S2DL, S2PCI, S2TM, S2RSRP, S2RSRQ, S2SINR, S3Band, S3Bw, S3DL, S3PCI, S3TM, S3RSRP, S3RSRQ, S3SINR, ssid, wifiFrequency, wifiDistance,
                wifiRssi, wifiLinkSpeed, callType, ENDCNr, scgFailureCauseNr, MSTCNr, BandNr, arfcnNr, pciNr, chbwNr, bwpNr, srb3Nr, ssbIndexNr, ssbRsrpNr, scsNr, rsrpNr,
                rsrqNr, rssiNr, avgRSRPNr, avgRSRQNr, antRsrpDiffNr, sinrNr, riNr, cqiNr, actAntNr, txPwrNr, enDCTotalTxPwr, totalDownloadNr, totalUploadNr, DownloadNr,
                DownloadLte, uploadNr, uploadLte, mcsDlUlNr, numLayerNr, dlBlerNr, pdschSinrNr, drbTypeNr, bestSsbIndexNr, bestRsrpNRr, DlMcs1, DlMcs2, UlMcs1, pCellTM, mServiceModeDetails, MDSE,
                gsmNeighbouringCells[0],gsmNeighbouringCells[1],gsmNeighbouringCells[2],gsmNeighbouringCells[3],gsmNeighbouringCells[4],gsmNeighbouringCells[5],gsmNeighbouringCells[6],
                gsmNeighbouringCells[7],gsmNeighbouringCells[8],gsmNeighbouringCells[9]);


    }
}
