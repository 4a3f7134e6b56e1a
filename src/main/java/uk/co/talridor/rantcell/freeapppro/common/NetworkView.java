/*
 * Shows live cellular, 5G NR and Wi-Fi readings from the shared NetworkMonitor in a LinearLayout
 * of text views. Readings of "?" appear as "NS", and signal values are coloured green, amber or
 * red by threshold. start() reads the "cdma" preference and takes one snapshot of the monitor
 * values to fill the views. It then registers the anonymous NetworkStateListener, whose callbacks
 * rewrite single fields, and posts a delayed call that starts cell-location polling. stop()
 * removes the listener and stops polling; mIsStarted links the two, so a repeated start() only
 * refreshes isCdma until stop() runs.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class NetworkView extends LinearLayout
{
    Context ncontext;
    public TelephonyManager telephonyManager;
    /**
     * Refreshed from the "cdma" preference on every start() call, even while already started. The
     * listener's onCidChanged and onLacChanged choose their branches by it, so it changes how cell
     * id and LAC are shown.
     */
    private boolean isCdma = false;//Check Device CDMA Support Status

    /**
     * Null when the view is built in edit mode; otherwise the instance returned by
     * NetworkMonitor.getInstance for the context. start(), stop() and every listener callback read
     * it.
     */
    private final NetworkMonitor mNetworkMonitor;
    /**
     * True from a start() that ran its body until the next stop(). It keeps start() from
     * registering the listener twice and lets stop() act only once. The delayed poll runnable also
     * reads it.
     */
    private boolean mIsStarted;

    public NetworkView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // isInEditMode() is true while a layout editor renders the view; in that case no monitor
        // is fetched and the final field is left null.
        mNetworkMonitor = (isInEditMode()) ? null
                : NetworkMonitor.getInstance(context);
        mIsStarted = false;
    }

    public NetworkView(Context context)
    {
        // Delegates with null attributes, so a view created in code gets the same monitor lookup
        // as an inflated one.
        this(context, null);
    }

    /**
     * Registered with the monitor in start() and removed in stop(). Each callback finds child text
     * views by id in this view's inflated layout. A literal "?" means the reading is unavailable.
     * Many callbacks use their argument only for that test and read the shown value again from the
     * monitor getter, so the text reflects the monitor at callback time.
     */
    private NetworkMonitor.NetworkStateListener mNetworkStateListener = new NetworkMonitor.NetworkStateListener()
    {

        @Override
        public void onSignalStrengthsChanged(String rssi)
        {
            // ARFCN is refreshed from the getter for the current generation, not from the
            // argument. The checks run in 2G, 3G, 4G, 5G order, the first true one wins, and when
            // none holds the field shows "NS".
            if (mNetworkMonitor.is2G()) {
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        mNetworkMonitor.getBCCHarfcn());

            } else if (mNetworkMonitor.is3G()) {
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        mNetworkMonitor.getUarfcn());

            } else if (mNetworkMonitor.is4G()) {
                writeToFile("LTE FREQ---"+mNetworkMonitor.getlteEarfcn());
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        mNetworkMonitor.getlteEarfcn());
            }else if (mNetworkMonitor.is5G()) {
                writeToFile("NR FREQ---"+mNetworkMonitor.getNrArfcn());
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        mNetworkMonitor.getNrArfcn());
            }
            else {
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        "NS");
            }
            // This is the eci_value view. In 2G and 3G the signal text and its colour go there. In
            // 4G, 5G or an unknown generation this callback does not show the argument at all.
            TextView rssi_value = (TextView) findViewById(R.id.eci_value);
            if (mNetworkMonitor.is3G()) {
                Utils.setTextViewText(NetworkView.this, R.id.eci_value, rssi);

                String rssiVal = "";
                // Stripping every non-digit also drops the minus sign, unit and spaces, so "-91
                // dBm" becomes "91". An input with no digits, such as "?", leaves an empty string
                // and is shown as "NS" in white.
                if (rssi != null && !rssi.equals("")) {
                    rssiVal = rssi.replaceAll("\\D+", "");
                }

                if (rssiVal.equals("")) {
                    rssi_value.setTextColor(Color.WHITE);
                    rssi_value.setText("NS");
                } else {

                    try {
                        int signalStrength = Integer.parseInt(rssiVal);

                        // Bands on the magnitude: below 88 is green and 88 to 97 is amber (97 is
                        // caught here before the next test). Above 97 is red. "-91 dBm" gives 91,
                        // so amber. A number too large for int makes parseInt throw; the empty
                        // catch leaves the colour unchanged.
                        if (signalStrength < 88)
                            rssi_value.setTextColor(Color.GREEN);
                        else if (signalStrength >= 88 && signalStrength <= 97)
                            rssi_value.setTextColor(0xFFFFCC00);
                        else if (signalStrength >= 97)
                            rssi_value.setTextColor(0xFFF00000);
                    } catch (Exception e) {

                    }
                }
            }else if (mNetworkMonitor.is2G()) {
                // Same text, stripping and colour bands as the 3G branch above, written into the
                // same eci_value view.
                Utils.setTextViewText(NetworkView.this, R.id.eci_value, rssi);

                String rssiVal = "";
                if (rssi != null && !rssi.equals("")) {
                    rssiVal = rssi.replaceAll("\\D+", "");
                }

                if (rssiVal.equals("")) {
                    rssi_value.setTextColor(Color.WHITE);
                    rssi_value.setText("NS");
                } else {

                    try {
                        int signalStrength = Integer.parseInt(rssiVal);

                        if (signalStrength < 88)
                            rssi_value.setTextColor(Color.GREEN);
                        else if (signalStrength >= 88 && signalStrength <= 97)
                            rssi_value.setTextColor(0xFFFFCC00);
                        else if (signalStrength >= 97)
                            rssi_value.setTextColor(0xFFF00000);
                    } catch (Exception e) {

                    }
                }
            }

        }

        @Override//Set network generation type
        public void onNetworkGenerationTypeChanged(String genType)
        {

            // Utils.showParamsBasedOnNetworkType runs both before and after the text is written,
            // each time with the monitor's current state.
            Utils.showParamsBasedOnNetworkType(NetworkView.this, mNetworkMonitor);
            // The raw value is written first, and "?" is then replaced with "UNKNOWN".
            Utils.setTextViewText(NetworkView.this, R.id.network_type,
                    genType);
            if (genType.equalsIgnoreCase("?") ) {
                TextView textView = (TextView) findViewById(R.id.network_type);
                textView.setText("UNKNOWN");
            }
            Utils.showParamsBasedOnNetworkType(NetworkView.this, mNetworkMonitor);

        }


        @Override//Set MCC and MNC
        public void onNetworkProviderChanged(String mcc, String mnc)
        {
            // The raw values are written first, and "?" is then replaced with "NS".
            Utils.setTextViewText(NetworkView.this, R.id.mcc_value, mcc);
            Utils.setTextViewText(NetworkView.this, R.id.mnc_value, mnc);
            // mcc is compared ignoring case and mnc exactly; for the literal "?" both tests behave
            // the same.
            if (mcc.equalsIgnoreCase("?")) {
                TextView textView = (TextView) findViewById(R.id.mcc_value);
                textView.setText("NS");
            }
            if (mnc.equals("?")) {
                TextView textView = (TextView) findViewById(R.id.mnc_value);
                textView.setText("NS");
            }

        }



        @Override
        public void onRncChanged(String rnc) {
            // An RNC of "0" is treated like "?" and shown as "NS". Any other value is not
            // displayed as passed: the text comes from getRnCid().
            if (rnc.equals("?")||rnc.equals("0")) {
                TextView textView = (TextView) findViewById(R.id.rnc_value);
                if (textView != null) {
                    textView.setText("NS");//not supported
                }
            } else {
                Utils.setTextViewText(NetworkView.this, R.id.rnc_value,
                        mNetworkMonitor.getRnCid());
            }
        }

        @SuppressLint("SetTextI18n")
        @Override//Set CellID
        public void onCidChanged(String cid) {
            // With the CDMA preference on and a 4G network, the cell id goes to eci_value and is
            // split into eNodeB and local cell id. In the CDMA non-4G case the id goes to
            // cid_value and eci_value is forced to "NS".
            if (isCdma) {
                if (mNetworkMonitor.is4G()) {
                    Utils.setTextViewText(NetworkView.this, R.id.eci_value, cid);

                    if (cid.equals("?")) {

                        Utils.setTextViewText(NetworkView.this, R.id.eci_value, "NS");//not supported

                    }
                    try {
                        // Integer division and remainder by 256 split the id into its upper part
                        // and its lowest eight bits. For "26625": 26625 / 256 = 104 and 26625 %
                        // 256 = 1, so lte_enb_value shows 104 and cid_value shows 1. "?" or any
                        // non-integer text throws NumberFormatException, and both fields show
                        // "NS".
                        int enb = Integer.parseInt(cid) / 256;
                        int lcid = (Integer.parseInt(cid)) % 256;

                        Utils.setTextViewText(NetworkView.this, R.id.cid_value, Integer.toString(lcid));
                        Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value, Integer.toString(enb));
                    } catch (NumberFormatException ex) {
                        Utils.setTextViewText(NetworkView.this, R.id.cid_value, "NS");
                        Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value, "NS");
                    }
                } else {

                    Utils.setTextViewText(NetworkView.this, R.id.cid_value, cid);
                    TextView te = (TextView) findViewById(R.id.eci_value);
                    te.setText("NS");

                    if (cid.equals("?")) {

                        TextView textView = (TextView) findViewById(R.id.cid_value);
                        textView.setText("NS");//not supported
                    }
                }

            } else if (mNetworkMonitor.is4G()) {

                // setTextColor(WHITE) clears any green, amber or red left on eci_value by
                // onSignalStrengthsChanged, which colours this same view in 2G and 3G.
                Utils.setTextViewText(NetworkView.this, R.id.eci_value, cid);
                TextView rssi_value = (TextView) findViewById(R.id.eci_value);
                rssi_value.setTextColor(Color.WHITE);
                if (cid.equals("?")) {

                    rssi_value.setText("NS");//not supported
                }
                //for LTE EnodeBId And CellId
                try {
                    // Same 256 split as the CDMA branch. For "?" the parse fails, so eci_value
                    // keeps the "NS" written above and both derived fields also become "NS".
                    int enb = Integer.parseInt(cid) / 256;
                    int lcid = (Integer.parseInt(cid)) % 256;

                    Utils.setTextViewText(NetworkView.this, R.id.cid_value, Integer.toString(lcid));
                    Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value, Integer.toString(enb));
                } catch (NumberFormatException ex) {
                    Utils.setTextViewText(NetworkView.this, R.id.cid_value, "NS");
                    Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value, "NS");
                }

            } else if (mNetworkMonitor.is2G()||mNetworkMonitor.is3G()) {

                // 2G and 3G show the raw cell id with no split. When no generation check matches
                // without the CDMA preference, for example in 5G, this callback writes no cell
                // field.
                Utils.setTextViewText(NetworkView.this, R.id.cid_value, cid);

                if (cid.equals("?")) {

                    Utils.setTextViewText(NetworkView.this, R.id.cid_value, "NS");//not supported
                }
            }


            // ARFCN is refreshed here with the same generation order and "NS" fallback as
            // onSignalStrengthsChanged. A cell change therefore updates it without waiting for a
            // signal callback.
            if (mNetworkMonitor.is2G()) {
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        mNetworkMonitor.getBCCHarfcn());

            } else if (mNetworkMonitor.is3G()) {
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        mNetworkMonitor.getUarfcn());

            } else if (mNetworkMonitor.is4G()) {
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        mNetworkMonitor.getlteEarfcn());

            }
            else if (mNetworkMonitor.is5G()) {
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        mNetworkMonitor.getNrArfcn());

            }
            else {
                Utils.setTextViewText(NetworkView.this, R.id.arfcn_value,
                        "NS");
            }

        }
        @Override//Set LAC
        public void onLacChanged(String lac)
        {
            // Under the CDMA preference a 4G LAC is shown with "?" as "NS". In any other
            // generation the field ends as "NS" whatever the argument, because the raw value
            // written first is overwritten at once.
            if (isCdma)
            {
                if (mNetworkMonitor.is4G())
                {
                    Utils.setTextViewText(NetworkView.this, R.id.lac_value,
                                lac);

                        TextView textView = (TextView) findViewById(R.id.lac_value);

                        if (lac.equals("?"))
                            textView.setText("NS");//not supported


                }
                else
                {

                    Utils.setTextViewText(NetworkView.this, R.id.lac_value, lac);

                    TextView textView = (TextView) findViewById(R.id.lac_value);
                    textView.setText("NS");

                    if (lac.equals("?"))
                    {
                        textView = (TextView) findViewById(R.id.lac_value);
                        textView.setText("NS");//not supported
                    }
                }
            }
            else
            {

                // Without the CDMA preference every generation shows the raw LAC, with "?"
                // replaced by "NS".
                Utils.setTextViewText(NetworkView.this, R.id.lac_value, lac);

                if (lac.equals("?"))
                {
                    TextView textView = (TextView) findViewById(R.id.lac_value);
                    textView.setText("NS");//not supported
                }
            }
        }

        @SuppressLint("SetTextI18n")
        @Override//Set PSC
        public void onPscChanged(String psc)
        {

            // Only "?" is tested on the argument; the shown PSC comes from getPsc(). In 4G,
            // onlteSNRChanged reuses psc_value for SNR, so whichever callback runs last decides
            // the text.
            if (!psc.equals("?"))
            {
                Utils.setTextViewText(NetworkView.this, R.id.psc_value,
                            mNetworkMonitor.getPsc());
            }
            else
            {
                TextView textView = (TextView) findViewById(R.id.psc_value);

                    if (textView != null)
                    {
                        textView.setText("NS");//not supported

                    }

            }

        }

        @Override//Set net type
        public void onConnectivityTypeChanged(String connectivityType)
        {
            Utils.showParamsBasedOnNetworkType(NetworkView.this, mNetworkMonitor);
            Utils.setTextViewText(NetworkView.this, R.id.net_type_value,
                    connectivityType);

            // This fallback tests the monitor's advanced network type, not connectivityType. So a
            // connectivity change can also turn the generation field to "UNKNOWN".
            if (mNetworkMonitor.getAdvanceNetworkType().equalsIgnoreCase("?") ) {
                TextView textView = (TextView) findViewById(R.id.network_type);
                textView.setText("UNKNOWN");
            }

            // Wi-Fi rows are shown only when the type equals "wifi" ignoring case. They are set to
            // GONE for every other value, including an empty string.
            if(connectivityType.equalsIgnoreCase("wifi"))
                Utils.setTextViewWifiVisibility(NetworkView.this, View.VISIBLE);
            else
                Utils.setTextViewWifiVisibility(NetworkView.this, View.GONE);

            // On a 2G or 3G connection the five LTE fields are set to "NS", so values from an
            // earlier LTE connection do not stay on screen.
            if (mNetworkMonitor.is2G()||mNetworkMonitor.is3G()) {
                Utils.setTextViewText(NetworkView.this, R.id.lte_lcid_value, "NS");
                Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value,"NS");
                Utils.setTextViewText(NetworkView.this, R.id.lte_pci_value,"NS");
                Utils.setTextViewText(NetworkView.this, R.id.lte_rsrp_value, "NS");
                Utils.setTextViewText(NetworkView.this, R.id.lte_rsrq_value,"NS");

            }
        }

        @SuppressLint("SetTextI18n")
        @Override//Set LTE RSRP
        public void onlteRSRPChanged(String rssi)
        {


            // RSRP is handled only in 4G; in any other generation the else branch sets the five
            // LTE fields to "NS". The argument only decides "?". The shown value and the number
            // used for the colour both come from getlteRsrp().
            if (mNetworkMonitor.is4G()) {
                TextView rssi_value = (TextView) findViewById(R.id.lte_rsrp_value);
                if (rssi != null && rssi_value != null) {
                    Utils.setTextViewText(NetworkView.this, R.id.lte_rsrp_value,
                            mNetworkMonitor.getlteRsrp());
                    if (mNetworkMonitor.is4G()) {
                        // The default "0" applies when getlteRsrp() returns null or empty: it
                        // parses to 0, which lands in the green band. Example: "-95" strips to 95
                        // and is coloured amber.
                        String rssiVal = "0";
                        String rsrpVal = mNetworkMonitor.getlteRsrp();
                        if (rsrpVal != null && !rsrpVal.equals("")) {
                            rssiVal = rsrpVal.replaceAll("\\D+", "");
                        }
                        if (rssi.equals("?")){ //not supported
                            rssi_value.setText("NS");
                            rssi_value.setTextColor(Color.WHITE);
                        } else {

                            try {

                                int signalStrength = Integer.parseInt(rssiVal);

                                // RSRP bands on the stripped magnitude: 89 and below is green, 90
                                // to 99 is amber, and 100 to 112 is red. Anything above 112 keeps
                                // its previous colour.
                                if ( signalStrength <= 89)
                                    rssi_value.setTextColor(Color.GREEN);
                                else if (signalStrength >= 90 && signalStrength <= 99)
                                    rssi_value.setTextColor(0xFFFFCC00);
                                else if (signalStrength >= 100 && signalStrength <= 112)
                                    rssi_value.setTextColor(0xFFF00000);
                            } catch (Exception e) {

                            }
                        }

                    }


                    // The "?" handling runs again after the colour step, so "NS" in white is the
                    // end state for an unavailable reading.
                    if (rssi.equals("?")) {

                        rssi_value.setText("NS");//not supported
                        rssi_value.setTextColor(Color.WHITE);
                    }

                    // On each RSRP update the eNodeB and local cell id are worked out again from
                    // getCid() with the 256 split. They are written to lte_enb_value and
                    // lte_lcid_value. A cell id that does not parse leaves both fields as they
                    // were.
                    String lcid1 = mNetworkMonitor.getCid();
                    try {//for LTE EnodeBId And CellId
                        int enb = Integer.parseInt(lcid1) / 256;
                        int lcid = (Integer.parseInt(lcid1)) % 256;

                        Utils.setTextViewText(NetworkView.this, R.id.lte_lcid_value, Integer.toString(lcid));
                        Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value, Integer.toString(enb));
                    } catch (NumberFormatException ex) {
                    }
                    if (rssi.equals("?")) {

                        rssi_value.setText("NS");//not supported
                    }



                }

            } else{

                Utils.setTextViewText(NetworkView.this, R.id.lte_lcid_value, "NS");
                Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value,"NS");
                Utils.setTextViewText(NetworkView.this, R.id.lte_pci_value,"NS");
                Utils.setTextViewText(NetworkView.this, R.id.lte_rsrp_value, "NS");
                Utils.setTextViewText(NetworkView.this, R.id.lte_rsrq_value,"NS");



            }

        }

        @SuppressLint("SetTextI18n")
        @Override//Set LTE RSRQ
        public void onlteRSRQChanged(String rssi)
        {
            writeToFile("View ssRsrp-"+rssi);
            // Unlike the RSRP callback there is no is4G check, so any non-"?" argument writes
            // getlteRsrq() in every generation.
            if (!rssi.equals("?")) {
                  Utils.setTextViewText(NetworkView.this, R.id.lte_rsrq_value,
                            mNetworkMonitor.getlteRsrq());

                      // rssiVal stays empty when getlteRsrq() is null or empty. parseInt then
                      // throws, and the catch leaves the colour unchanged.
                      String rssiVal = "";
                    String rsrpVal = mNetworkMonitor.getlteRsrq();
                    if (rsrpVal != null && !mNetworkMonitor.getlteRsrq().equals("")) {

                        rssiVal = mNetworkMonitor.getlteRsrq().replaceAll("\\D+", "");
                    }

                    if (rssi.equals("?")) {
                        TextView rssi_value = (TextView) findViewById(R.id.lte_rsrq_value);
                        rssi_value.setText("NS");//not supported
                        rssi_value.setTextColor(Color.WHITE);
                    } else {

                        try {
                            TextView rssi_value = (TextView) findViewById(R.id.lte_rsrq_value);
                            int signalStrength = Integer.parseInt(rssiVal);
                            // RSRQ bands on the stripped magnitude: below 7 is green, 7 to 9 is
                            // amber and 10 to 18 is red. Above 18 the colour is unchanged. "-11"
                            // becomes 11 and is red; "-8" becomes 8 and is amber.
                            if (signalStrength < 7)
                                rssi_value.setTextColor(Color.GREEN);
                            else if (signalStrength >= 7 && signalStrength <= 9)
                                rssi_value.setTextColor(0xFFFFCC00);
                            else if (signalStrength > 9 && signalStrength <= 18)
                                rssi_value.setTextColor(0xFFF00000);
                        } catch (Exception e) {

                        }
                    }


            } else {
                TextView rssi_value = (TextView) findViewById(R.id.lte_rsrq_value);
                if (rssi_value != null) {
                    rssi_value.setText("NS");//not supported
                    rssi_value.setTextColor(Color.WHITE);
                }
            }




        }

        @SuppressLint("SetTextI18n")
        @Override//Set LTE PCI
        public void onltePCIChanged(String rssi)
        {
            // As elsewhere, the argument is only tested for "?"; the text comes from getltePCI().
            if (!rssi.equals("?")) {

                  Utils.setTextViewText(NetworkView.this, R.id.lte_pci_value,
                            mNetworkMonitor.getltePCI());


            }
            else {
                TextView rssi_value = (TextView) findViewById(R.id.lte_pci_value);
                if (rssi_value != null) {
                    rssi_value.setText("NS");//not supported
                }

            }

        }



        @SuppressLint("SetTextI18n")
        @Override//Set LTE SNR
        public void onlteSNRChanged(String MlteSnr)
        {
            // In 4G the PSC row is relabelled "SNR" and shows the argument directly, with no "?"
            // substitution. Outside 4G the label returns to "PSC". In 3G the value is left for
            // onPscChanged; in any other generation it becomes "NS".
            if (mNetworkMonitor.is4G()) {
                TextView rssi_text = (TextView) findViewById(R.id.psc_text);
                rssi_text.setText("SNR");
                TextView rssi_value = (TextView) findViewById(R.id.psc_value);
                rssi_value.setText(MlteSnr);
            } else {
                TextView rssi_text = (TextView) findViewById(R.id.psc_text);
                rssi_text.setText("PSC");
                if(!mNetworkMonitor.is3G()){
                    TextView rssi_value = (TextView) findViewById(R.id.psc_value);
                    rssi_value.setText("NS");
                }

            }
        }

        @SuppressLint("SetTextI18n")
        @Override//Set LTE CQI
        public void onlteCQIChanged(String MlteCqi)
        {
            // Same relabelling for the RNC row: "CQI" with the raw argument in 4G, otherwise
            // "RNC". The 3G RNC value is kept, and other generations show "NS".
            if (mNetworkMonitor.is4G()) {
                TextView rssi_text = (TextView) findViewById(R.id.rnc_text);
                rssi_text.setText("CQI");
                TextView rssi_value = (TextView) findViewById(R.id.rnc_value);
                rssi_value.setText(MlteCqi);
            } else {
                TextView rssi_text = (TextView) findViewById(R.id.rnc_text);
                rssi_text.setText("RNC");
                if(!mNetworkMonitor.is3G())
                {
                    TextView rssi_value = (TextView) findViewById(R.id.rnc_value);
                    rssi_value.setText("NS");
                }


            }
        }

        @SuppressLint("SetTextI18n")
        @Override//Set CDMA RSSI Value
        public void oncdmaRSSIChanged(String rssi)
        {
            // Each of the four CDMA callbacks follows one pattern. A "?" argument shows "NS" if
            // the view exists; anything else shows the matching monitor getter, here
            // getCDMARssi(). No colour is set here, unlike the CDMA RSSI written by start().
            if (!rssi.equals("?"))
            {
                Utils.setTextViewText(NetworkView.this, R.id.cdma_rssi_value,
                        mNetworkMonitor.getCDMARssi());

            }
            else{
                TextView cdmarssi = (TextView) findViewById(R.id.cdma_rssi_value);
                if(cdmarssi!=null)
                    cdmarssi.setText("NS");
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void oncdmaECIOChanged(String ecio)
        {
            if (!ecio.equals("?"))
            {

               Utils.setTextViewText(NetworkView.this, R.id.cdma_ecno_value,
                        mNetworkMonitor.getCDMAEcno());

            }else{
                TextView cdmaco = (TextView) findViewById(R.id.cdma_ecno_value);
                if(cdmaco!=null)
                    cdmaco.setText("NS");
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void oncdmaSNRChanged(String snr)
        {
            if (!snr.equals("?"))
            {

                Utils.setTextViewText(NetworkView.this, R.id.cdma_snr_value,
                        mNetworkMonitor.getCDMASnr());

            }else{

                TextView cdmaSnr = (TextView) findViewById(R.id.cdma_snr_value);

                if(cdmaSnr!=null)
                    cdmaSnr.setText("NS");
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void oncdmacellidChanged(String cellid)
        {

            if (!cellid.equals("?"))
            {

               Utils.setTextViewText(NetworkView.this, R.id.cdma_cellid_value,
                        mNetworkMonitor.getCDMACid());

            }else{
                TextView cmdacellid = (TextView) findViewById(R.id.cdma_cellid_value);

                if(cmdacellid!=null)
                    cmdacellid.setText("NS");
            }
        }

        // Position updates reach this listener but are not shown by this view.
        @Override
        public void onLatitudeChanged(String latValue)
        {
        }

        @Override
        public void onLongitudeChanged(String longValue)
        {
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onNrSsRsrp(String nrSsRsrpVal) {
            writeToFile("View ssRsrp-"+nrSsRsrpVal);
            // The three NR callbacks show their own argument rather than a monitor getter, with
            // "?" as "NS". They set no colour and do not check is5G, so they write in any
            // generation.
            if (!nrSsRsrpVal.equals("?")) {
                Utils.setTextViewText(NetworkView.this, R.id.ssRsrp_value,
                        nrSsRsrpVal);
            }
            else
            Utils.setTextViewText(NetworkView.this, R.id.ssRsrp_value,
                    "NS");

        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onNrSsRsrq(String nrSsRsrqVal){
            writeToFile("View ssRsrq-"+nrSsRsrqVal);
            if (!nrSsRsrqVal.equals("?")) {
                Utils.setTextViewText(NetworkView.this, R.id.ssRsrq_value,
                        nrSsRsrqVal);
            }
            else
                Utils.setTextViewText(NetworkView.this, R.id.ssRsrq_value,
                        "NS");
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onNrSsSinr(String nrSsSinrVal){
            writeToFile("View ssSinr-"+nrSsSinrVal);
            if (!nrSsSinrVal.equals("?")) {
                Utils.setTextViewText(NetworkView.this, R.id.ssSinr_value,
                        nrSsSinrVal);
            }else
                Utils.setTextViewText(NetworkView.this, R.id.ssSinr_value,
                        "NS");

        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onCallStateChanged(String Call_State_Str,String Incoming_Call_No){

        }

        @Override
        public void onWifiSSID(String ssid) {
            // Wi-Fi callbacks treat the empty string, not "?", as unavailable and show "UNKNOWN".
            // start() shows "NS" for the same empty value. A non-empty argument displays getSSID()
            // from the monitor.
            if(!ssid.equals("")){
                Utils.setTextViewText(NetworkView.this, R.id.wifi_ssid_value,
                        mNetworkMonitor.getSSID());
            }else{
                TextView rssi_value = (TextView) findViewById(R.id.wifi_ssid_value);
                if(rssi_value!=null)
                    rssi_value.setText("UNKNOWN");//not supported
            }
        }

        @Override
        public void onWifiRssi(String rssi) {
            if(!rssi.equals("")){
                Utils.setTextViewText(NetworkView.this, R.id.wifi_rssi_value,
                        mNetworkMonitor.getWifiRssi());
            }else{
                TextView rssi_value = (TextView) findViewById(R.id.wifi_rssi_value);
                if(rssi_value!=null)
                    rssi_value.setText("UNKNOWN");//not supported
            }
        }

        @Override
        public void onWifiFrequency(String freq) {
            if(!freq.equals("")){
                Utils.setTextViewText(NetworkView.this, R.id.wifi_frequency_value,
                        mNetworkMonitor.getWifiFrequency());
            }else{
                TextView rssi_value = (TextView) findViewById(R.id.wifi_frequency_value);
                if(rssi_value!=null)
                    rssi_value.setText("UNKNOWN");//not supported
            }
        }

        @Override
        public void onWifiDistance(String dist) {
            if(!dist.equals("")){
                Utils.setTextViewText(NetworkView.this, R.id.wifi_distance_value,
                        mNetworkMonitor.getWifiDistance());
            }else{
                TextView rssi_value = (TextView) findViewById(R.id.wifi_distance_value);
                if(rssi_value!=null)
                    rssi_value.setText("UNKNOWN");//not supported
            }
        }

        @Override
        public void onWifiLinkSpeed(String link) {
                if(!link.equals("")){
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_link_speed_value,
                            mNetworkMonitor.getWifiLinkSpeed());
                }else{
                    TextView rssi_value = (TextView) findViewById(R.id.wifi_link_speed_value);
                    if(rssi_value!=null)
                        rssi_value.setText("UNKNOWN");//not supported
                }
        }

        @Override
        public void onNetworkProviderNameChanged(String name) {
            // An empty operator name shows "UNKNOWN", the same fallback start() uses for
            // opname_value.
            if(!name.equals("")){
                Utils.setTextViewText(NetworkView.this, R.id.opname_value, mNetworkMonitor.getOpName());
            }else{
                TextView rssi_value = (TextView) findViewById(R.id.opname_value);
                if(rssi_value!=null)
                    rssi_value.setText("UNKNOWN");//not supported
            }
        }


    };

    @SuppressLint("SetTextI18n")
    private static void updateRssi(NetworkView current,String rssi, TextView rssi_value)
    {
        Utils.setTextViewText(current, R.id.rssi_value, rssi);
        if (rssi_value != null) {
            String rssiVal = "";
            if (rssi != null && !rssi.equals("")) {
                rssiVal = rssi.replaceAll("\\D+", "");
            }

            if (rssiVal.equals("")) {
                rssi_value.setTextColor(Color.WHITE);
                rssi_value.setText("NS");
            } else {

                try {
                    int signalStrength = Integer.parseInt(rssiVal);

                    if (signalStrength < 88)
                        rssi_value.setTextColor(Color.GREEN);
                    else if (signalStrength >= 88 && signalStrength <= 97)
                        rssi_value.setTextColor(0xFFFFCC00);
                    else if (signalStrength >= 97)
                        rssi_value.setTextColor(0xFFF00000);
                } catch (Exception e) {

                }
            }
        }
    }



    @SuppressLint("SetTextI18n")
    public void start()
    {
        // The preference is read again on every call, including calls made while started. So the
        // CDMA choice used by the listener can change without a stop(), but the snapshot below is
        // only rebuilt after stop().
        isCdma = ApplicationSettings.getPref("cdma", false);

        if (isCdma)
        {

            // Runs once per start/stop cycle. The monitor values are first read into locals, so
            // fields written in this pass come from one snapshot, except where a getter is called
            // again at write time.
            if (!mIsStarted)
            {


                String opNameVal = mNetworkMonitor.getOpName();

                String netGenTypeVal = mNetworkMonitor
                        .getAdvanceNetworkType();
                String mccVal = mNetworkMonitor.getMcc();
                String mncVal = mNetworkMonitor.getMnc();
                String lacVal = mNetworkMonitor.getLac();
                String rncVal = mNetworkMonitor.getRnCid();
                String cidVal = mNetworkMonitor.getCid();
                String pscVal = mNetworkMonitor.getPsc();
                String rssiVal = mNetworkMonitor.getRssi();

                String lteRsrpVal = mNetworkMonitor.getlteRsrp();
                String lteRsrqVal = mNetworkMonitor.getlteRsrq();
                String ltePciVal = mNetworkMonitor.getltePci();
                String mlteSnrVal = mNetworkMonitor.getMlteSnr();
                String mlteCqiVal = mNetworkMonitor.getMlteCqi();
                String cdmaRssiVal = mNetworkMonitor.getCDMARssi();
                String cdmaCidVal = mNetworkMonitor.getCDMACid();
                String cdmaEcnoVal = mNetworkMonitor.getCDMAEcno();
                String cdmaSnrVal = mNetworkMonitor.getCDMASnr();
                String apn_value = mNetworkMonitor.GetApnDetails();

                String mNrSsRsrpValue = mNetworkMonitor.getNrSsRSRP();
                String mNrSsRsrqValue = mNetworkMonitor.getNrSsRSRQ();
                String mNrSsSinrValue = mNetworkMonitor.getNrSsSINR();

                String wifi_ssid_value = mNetworkMonitor.getSSID();
                String wifi_rssi_value = mNetworkMonitor.getWifiRssi();
                String wifi_frequency_value = mNetworkMonitor.getWifiFrequency();
                String wifi_distance_value = mNetworkMonitor.getWifiDistance();
                String wifi_link_speed_value = mNetworkMonitor.getWifiLinkSpeed();

                // Row visibility is set from the monitor's state before any text is written.
                Utils.showParamsBasedOnNetworkType(NetworkView.this, mNetworkMonitor);

                Utils.setTextViewText(NetworkView.this, R.id.wifi_ssid_value, wifi_ssid_value);
                // The Wi-Fi fields fall back to "NS" when the Wi-Fi value itself is empty.
                if ("".equals(wifi_ssid_value)) {

                    Utils.setTextViewText(NetworkView.this, R.id.wifi_ssid_value, "NS");

                }

                Utils.setTextViewText(NetworkView.this, R.id.wifi_rssi_value, wifi_rssi_value);
                if ("".equals(wifi_rssi_value)) {
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_rssi_value,"NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.wifi_frequency_value, wifi_frequency_value);
                if ("".equals(wifi_frequency_value)) {
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_frequency_value, "NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.wifi_distance_value, wifi_distance_value);
                if ("".equals(wifi_distance_value)) {
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_distance_value, "NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.wifi_link_speed_value, wifi_link_speed_value);
                if ("".equals(wifi_link_speed_value)) {
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_link_speed_value, "NS");
                }

                // The ISP name comes from the default shared preferences under "ISP", falling back
                // to "unknown". Every dot is removed, so "a.b" becomes "ab"; only this CDMA path
                // strips dots.
                String ISP = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getString("ISP", "unknown");
                ISP = ISP.replace(".","");

                // The listener is registered partway through the snapshot writes. Later callbacks
                // overwrite the snapshot values field by field.
                mNetworkMonitor.addListener(mNetworkStateListener);

                Utils.setTextViewText(NetworkView.this, R.id.opname_value,
                        opNameVal);
                if (opNameVal.equalsIgnoreCase("") ) {
                    Utils.setTextViewText(NetworkView.this, R.id.opname_value, "UNKNOWN");
                }

                Utils.setTextViewText(NetworkView.this, R.id.network_type,
                            netGenTypeVal);

                    if (netGenTypeVal.equalsIgnoreCase("")) {
                        Utils.setTextViewText(NetworkView.this, R.id.network_type,
                                "UNKNOWN");
                    }



                // The ISP and APN rows are written only when their views exist in the layout. An
                // empty APN string shows "un supported device".
                TextView textView = (TextView) findViewById(R.id.ispname_value);
                if(textView != null) {
                    Utils.setTextViewText(NetworkView.this, R.id.ispname_value,
                            ISP);
                    if (ISP.equalsIgnoreCase("")) {
                        Utils.setTextViewText(NetworkView.this, R.id.ispname_value,
                                "UNKNOWN");
                    }
                }

                    textView = (TextView) findViewById(R.id.apnname_value);
                    if(textView != null) {
                        Utils.setTextViewText(NetworkView.this, R.id.apnname_value,
                                apn_value);
                        if (apn_value.equalsIgnoreCase("")) {
                            Utils.setTextViewText(NetworkView.this, R.id.apnname_value, "un supported device");
                        }
                    }

                Utils.setTextViewText(NetworkView.this, R.id.mcc_value, mccVal);

                if (mccVal.equalsIgnoreCase("?") ) {
                    Utils.setTextViewText(NetworkView.this, R.id.mcc_value, "NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.mnc_value, mncVal);

                if ((mncVal.equalsIgnoreCase("?"))) {

                    Utils.setTextViewText(NetworkView.this, R.id.mnc_value, "NS");

                }

                // In the CDMA path RNC and PSC are written for every generation; an RNC of "0" is
                // also shown as "NS".
                Utils.setTextViewText(NetworkView.this, R.id.rnc_value, rncVal);
                if (rncVal.equals("?") || rncVal.equals("0"))
                {
                    Utils.setTextViewText(NetworkView.this, R.id.rnc_value, "NS");//not supported
                }


                // In 4G the EARFCN goes to arfcn_value and the cell id is split by 256 as in
                // onCidChanged; when the split works, eci_value gets the full id. A "?" id makes
                // the parse fail, so only cid_value gets "NS", and lte_enb_value and eci_value
                // keep their earlier text.
                if (mNetworkMonitor.is4G()) {

                    Utils.setTextViewText(NetworkView.this, R.id.arfcn_value, mNetworkMonitor.getlteEarfcn());//eARFCN
                    String lcid1 = mNetworkMonitor.getCid();
                    try {
                        int enb = Integer.parseInt(lcid1) / 256;
                        int lcid = (Integer.parseInt(lcid1)) % 256;

                        Utils.setTextViewText(NetworkView.this, R.id.cid_value, Integer.toString(lcid));
                        Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value, Integer.toString(enb));
                        Utils.setTextViewText(NetworkView.this, R.id.eci_value, lcid1);
                    } catch (NumberFormatException ex) {
                    }

                    if (cidVal.equals("?")) {
                        Utils.setTextViewText(NetworkView.this, R.id.cid_value, "NS");//not supported
                    }


                } else {
                    Utils.setTextViewText(NetworkView.this, R.id.cid_value, cidVal);
                    if (cidVal.equals("?")) {
                        Utils.setTextViewText(NetworkView.this, R.id.cid_value, "NS");
                    }


                }


                // Both branches write LAC the same way, raw with "?" as "NS". The CDMA non-4G
                // override to "NS" that onLacChanged applies is not done at start.
                if (mNetworkMonitor.is4G()) {
                    Utils.setTextViewText(NetworkView.this, R.id.lac_value,
                            lacVal);
                    if (lacVal.equals("?"))
                    {
                        Utils.setTextViewText(NetworkView.this, R.id.lac_value, "NS");//not supported


                    }


                } else {
                    Utils.setTextViewText(NetworkView.this, R.id.lac_value, lacVal);
                    if (lacVal.equals("?")) {
                        Utils.setTextViewText(NetworkView.this, R.id.lac_value, "NS");

                    }
                }

                Utils.setTextViewText(NetworkView.this, R.id.psc_value,
                        pscVal);
                if (pscVal.equals("?"))  {
                    Utils.setTextViewText(NetworkView.this, R.id.psc_value, "NS");

                }

                // This 3G RSSI block writes the value, shows "NS" only when it has no digits, and
                // otherwise only sets the colour.
                if (mNetworkMonitor.is3G()) {

                    Utils.setTextViewText(NetworkView.this, R.id.rssi_value, rssiVal);

                    TextView rssi_value = (TextView) findViewById(R.id.rssi_value);
                    if (rssi_value != null){

                        rssi_value.setText(rssiVal);

                        String rssiVal1 = "";
                        if (rssiVal != null && !rssiVal.equals("")) {
                            rssiVal1 = rssiVal.replaceAll("\\D+", "");
                        }

                        if (rssiVal1.equals("")) {
                            rssi_value.setTextColor(Color.WHITE);
                            rssi_value.setText("NS");
                        } else {

                            try {
                                int signalStrength = Integer.parseInt(rssiVal1);

                                // Here red starts at > 97. That gives the same result as the >= 97
                                // test elsewhere, because 97 is already amber.
                                if (signalStrength < 88) {
                                    rssi_value.setTextColor(Color.GREEN);
                                } else if (signalStrength >= 88 && signalStrength <= 97)
                                    rssi_value.setTextColor(0xFFFFCC00);
                                else if (signalStrength > 97)
                                    rssi_value.setTextColor(0xFFF00000);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                // The CDMA RSSI text is written only when it is not "?", but the stripping and
                // colouring below run for every value. "?" strips to empty and becomes "NS" in
                // white, while "-75" becomes 75 and is green. The whole block is skipped when the
                // layout has no cdma_rssi_value view.
                TextView cdmarssi = (TextView) findViewById(R.id.cdma_rssi_value);
                if(cdmarssi!=null) {
                    if (!cdmaRssiVal.equals("?"))
                        Utils.setTextViewText(NetworkView.this, R.id.cdma_rssi_value, cdmaRssiVal);

                        String rssiVal1 = "";
                        if (cdmaRssiVal != null && !cdmaRssiVal.equals("")) {
                            rssiVal1 = cdmaRssiVal.replaceAll("\\D+", "");
                        }

                        if (rssiVal1.equals("")) {
                            cdmarssi.setTextColor(Color.WHITE);
                            cdmarssi.setText("NS");
                        } else {
                            try {
                                int signalStrength = Integer.parseInt(rssiVal1);

                                if (signalStrength < 88) {
                                    cdmarssi.setTextColor(Color.GREEN);
                                } else if (signalStrength >= 88 && signalStrength <= 97)
                                    cdmarssi.setTextColor(0xFFFFCC00);
                                else if (signalStrength > 97)
                                    cdmarssi.setTextColor(0xFFF00000);
                            } catch (Exception e) {

                            }
                        }
                }

                // CDMA Ec/No, SNR and cell id are written raw, with "?" replaced by "NS" and no
                // colour.
                Utils.setTextViewText(NetworkView.this, R.id.cdma_ecno_value, cdmaEcnoVal);
                if (cdmaEcnoVal.equals("?")) {
                    Utils.setTextViewText(NetworkView.this, R.id.cdma_ecno_value,"NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.cdma_snr_value, cdmaSnrVal);
                if (cdmaSnrVal.equals("?")) {
                    Utils.setTextViewText(NetworkView.this, R.id.cdma_snr_value, "NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.cdma_cellid_value, cdmaCidVal);
                if (cdmaCidVal.equals("?")) {
                    Utils.setTextViewText(NetworkView.this, R.id.cdma_cellid_value,"NS");
                }

                // RSRP is written in every generation when both the snapshot and the view are
                // non-null, but it is only coloured in 4G.
                TextView rssi_value = (TextView) findViewById(R.id.lte_rsrp_value);
                if( lteRsrpVal != null && rssi_value != null)
                {
                    Utils.setTextViewText(NetworkView.this, R.id.lte_rsrp_value,
                            mNetworkMonitor.getlteRsrp());

                    if (mNetworkMonitor.is4G()) {

                        // Here the fallback is "?" rather than "0". An empty or null getlteRsrp()
                        // makes parseInt throw, and the colour stays as it was.
                        String rssiVal1 = "?";
                        String rsrpVal = mNetworkMonitor.getlteRsrp();
                        if (rsrpVal != null && !rsrpVal.equals("")) {
                            rssiVal1 = rsrpVal.replaceAll("\\D+", "");
                        }
                        if (lteRsrpVal.equals("?")) {
                            rssi_value.setText("NS");//not supported
                            rssi_value.setTextColor(Color.WHITE);
                        } else {

                            try {

                                int signalStrength = Integer.parseInt(rssiVal1);

                                // The start() path uses <= 89 for green, the same as the callback.
                                if (signalStrength <= 89)
                                    rssi_value.setTextColor(Color.GREEN);
                                else if (signalStrength >= 90 && signalStrength <= 99)
                                    rssi_value.setTextColor(0xFFFFCC00);
                                else if (signalStrength >= 100 && signalStrength <= 112)
                                    rssi_value.setTextColor(0xFFF00000);
                            } catch (Exception e) {

                            }
                        }
                    }

                    if (lteRsrpVal.equals("?")) {
                        rssi_value.setText("NS");//not supported
                        rssi_value.setTextColor(Color.WHITE);
                    }

                }


                // RSRQ follows the RSRP pattern with the 7/9/18 bands. In 4G this block also
                // relabels the PSC and RNC rows as SNR and CQI, and shows "NS" when those values
                // are "?" or "UNKNOWN".
                TextView rsrq_lte_value = (TextView) findViewById(R.id.lte_rsrq_value);
                if (lteRsrqVal != null && rsrq_lte_value != null)
                {

                    Utils.setTextViewText(NetworkView.this, R.id.lte_rsrq_value,
                            mNetworkMonitor.getlteRsrq());
                    if (mNetworkMonitor.is4G()) {


                        String rssiVal1 = "";
                        String rsrpVal = mNetworkMonitor.getlteRsrq();
                        if (rsrpVal != null && !rsrpVal.equals("")) {
                            rssiVal1 = rsrpVal.replaceAll("\\D+", "");
                        }

                        if (lteRsrqVal.equals("?")) {

                            rsrq_lte_value.setText("NS");//not supported
                            rsrq_lte_value.setTextColor(Color.WHITE);
                        } else {

                            try {
                                int signalStrength = Integer.parseInt(rssiVal1);

                                if (signalStrength < 7)
                                    rsrq_lte_value.setTextColor(Color.GREEN);
                                else if (signalStrength >= 7 && signalStrength <= 9)
                                    rsrq_lte_value.setTextColor(0xFFFFCC00);
                                else if (signalStrength > 9 && signalStrength <= 18)
                                    rsrq_lte_value.setTextColor(0xFFF00000);
                            } catch (Exception e) {

                            }
                        }

                        Utils.setTextViewText(NetworkView.this, R.id.psc_text, "SNR");
                        Utils.setTextViewText(NetworkView.this, R.id.psc_value, mlteSnrVal);
                        if (mlteSnrVal.equals("?") || mlteSnrVal.equals("UNKNOWN")) {
                            Utils.setTextViewText(NetworkView.this, R.id.psc_value, "NS");
                        }
                        Utils.setTextViewText(NetworkView.this, R.id.rnc_text, "CQI");
                        Utils.setTextViewText(NetworkView.this, R.id.rnc_value, mlteCqiVal);
                        if (mlteCqiVal.equals("?") || mlteCqiVal.equals("UNKNOWN")) {
                            Utils.setTextViewText(NetworkView.this, R.id.rnc_value, "NS");
                        }

                    }

                    if (lteRsrqVal.equals("?")) {
                        rsrq_lte_value.setText("NS");//not supported
                        rsrq_lte_value.setTextColor(Color.WHITE);
                    }

                }


                // The null check and "?" test use ltePciVal, read earlier through getltePci(). The
                // shown text is read again through getltePCI().
                TextView pci_value = (TextView) findViewById(R.id.lte_pci_value);
                if (ltePciVal != null && pci_value != null)
                {
                    Utils.setTextViewText(NetworkView.this, R.id.lte_pci_value,
                            mNetworkMonitor.getltePCI());

                    if (ltePciVal.equals("?")) {
                        Utils.setTextViewText(NetworkView.this, R.id.lte_pci_value,"NS");//not supported
                    }

                }

                    // The connection row shows getAdvanceDataType(), not the generation text held
                    // in netGenTypeVal.
                    Utils.setTextViewText(NetworkView.this, R.id.net_type_value,
                            mNetworkMonitor.
                                    getAdvanceDataType());

                    // The three NR values are written from the snapshot in every generation, with
                    // "?" as "NS".
                    if (!mNrSsRsrpValue.equals("?")) {
                        Utils.setTextViewText(NetworkView.this, R.id.ssRsrp_value,
                                mNrSsRsrpValue);
                    } else
                        Utils.setTextViewText(NetworkView.this, R.id.ssRsrp_value,
                                "NS");


                    if (!mNrSsRsrqValue.equals("?")) {
                        Utils.setTextViewText(NetworkView.this, R.id.ssRsrq_value,
                                mNrSsRsrqValue);
                    } else
                        Utils.setTextViewText(NetworkView.this, R.id.ssRsrq_value,
                                "NS");

                        if (!mNrSsSinrValue.equals("?")) {
                            Utils.setTextViewText(NetworkView.this, R.id.ssSinr_value,
                                    mNrSsSinrValue);
                        } else
                            Utils.setTextViewText(NetworkView.this, R.id.ssSinr_value,
                                    "NS");

                if(mNetworkMonitor.getNetworkType().equalsIgnoreCase("wifi"))
                    Utils.setTextViewWifiVisibility(NetworkView.this, View.VISIBLE);
                else
                    Utils.setTextViewWifiVisibility(NetworkView.this, View.GONE);

                // This is set before the delayed poll is posted. The poll checks it, so a stop()
                // that runs before the poll begins keeps the poll from starting.
                mIsStarted = true;
                // new Handler() binds to the calling thread's Looper, so start() must be called on
                // a thread that has one, such as the main thread. Under the CDMA preference the
                // poll is asked for after 10000 ms. A SecurityException from it is caught and
                // ignored, so polling stays off.
                Handler handle = new Handler();
                handle.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            if (mIsStarted)
                                mNetworkMonitor.startPollCellLocation();
                        }
                        catch (SecurityException e)
                        {
                        }
                    }

                }, 10000);
            }

        }
        else
        {
            // The non-CDMA path reads the same snapshot minus the four CDMA values and then writes
            // fields per generation. 2G, 3G and 4G each fill their own rows; in any other
            // generation only the shared rows are written.
            if (!mIsStarted)
            {

                String opNameVal = mNetworkMonitor.getOpName();

                String netGenTypeVal = mNetworkMonitor
                        .getAdvanceNetworkType();
                String mccVal = mNetworkMonitor.getMcc();
                String mncVal = mNetworkMonitor.getMnc();
                String lacVal = mNetworkMonitor.getLac();
                String rncVal = mNetworkMonitor.getRnCid();
                String cidVal = mNetworkMonitor.getCid();
                String pscVal = mNetworkMonitor.getPsc();
                String rssiVal = mNetworkMonitor.getRssi();

                String lteRsrpVal = mNetworkMonitor.getlteRsrp();
                String lteRsrqVal = mNetworkMonitor.getlteRsrq();
                String ltePciVal = mNetworkMonitor.getltePCI();

                String mlteSnrVal = mNetworkMonitor.getMlteSnr();
                String mlteCqiVal = mNetworkMonitor.getMlteCqi();
                String apn_value = mNetworkMonitor.GetApnDetails();
                String mNrSsRsrpValue = mNetworkMonitor.getNrSsRSRP();
                String mNrSsRsrqValue = mNetworkMonitor.getNrSsRSRQ();
                String mNrSsSinrValue = mNetworkMonitor.getNrSsSINR();

                String wifi_ssid_value = mNetworkMonitor.getSSID();
                String wifi_rssi_value = mNetworkMonitor.getWifiRssi();
                String wifi_frequency_value = mNetworkMonitor.getWifiFrequency();
                String wifi_distance_value = mNetworkMonitor.getWifiDistance();
                String wifi_link_speed_value = mNetworkMonitor.getWifiLinkSpeed();

                Utils.showParamsBasedOnNetworkType(NetworkView.this, mNetworkMonitor);

                Utils.setTextViewText(NetworkView.this, R.id.wifi_ssid_value, wifi_ssid_value);
                if ("".equals(wifi_ssid_value)) {

                    Utils.setTextViewText(NetworkView.this, R.id.wifi_ssid_value, "NS");

                }

                Utils.setTextViewText(NetworkView.this, R.id.wifi_rssi_value, wifi_rssi_value);
                if ("".equals(wifi_rssi_value)) {
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_rssi_value,"NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.wifi_frequency_value, wifi_frequency_value);
                if ("".equals(wifi_frequency_value)) {
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_frequency_value, "NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.wifi_distance_value, wifi_distance_value);
                if ("".equals(wifi_distance_value)) {
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_distance_value, "NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.wifi_link_speed_value, wifi_link_speed_value);
                if ("".equals(wifi_link_speed_value)) {
                    Utils.setTextViewText(NetworkView.this, R.id.wifi_link_speed_value, "NS");
                }

                mNetworkMonitor.addListener(mNetworkStateListener);

                // Unlike the CDMA path, the ISP preference is shown with its dots kept.
                String ISP = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getString("ISP", "unknown");

                Utils.setTextViewText(NetworkView.this, R.id.opname_value,
                        opNameVal);
                if (opNameVal.equalsIgnoreCase("") ) {
                    Utils.setTextViewText(NetworkView.this, R.id.opname_value, "UNKNOWN");
                }

                Utils.setTextViewText(NetworkView.this, R.id.network_type,
                        netGenTypeVal);

                if (netGenTypeVal.equalsIgnoreCase("")) {
                    Utils.setTextViewText(NetworkView.this, R.id.network_type,
                            "UNKNOWN");
                }



                TextView textView = (TextView) findViewById(R.id.ispname_value);
                if(textView != null) {
                    Utils.setTextViewText(NetworkView.this, R.id.ispname_value,
                            ISP);
                    if (ISP.equalsIgnoreCase("")) {
                        Utils.setTextViewText(NetworkView.this, R.id.ispname_value,
                                "UNKNOWN");
                    }
                }

                textView = (TextView) findViewById(R.id.apnname_value);
                if(textView != null) {
                    Utils.setTextViewText(NetworkView.this, R.id.apnname_value,
                            apn_value);
                    if (apn_value.equalsIgnoreCase("")) {
                        Utils.setTextViewText(NetworkView.this, R.id.apnname_value, "un supported device");
                    }
                }

                Utils.setTextViewText(NetworkView.this, R.id.mcc_value, mccVal);

                if (mccVal.equalsIgnoreCase("?") ) {
                    Utils.setTextViewText(NetworkView.this, R.id.mcc_value, "NS");
                }

                Utils.setTextViewText(NetworkView.this, R.id.mnc_value, mncVal);

                    if (mncVal.equalsIgnoreCase("?") ) {
                        Utils.setTextViewText(NetworkView.this, R.id.mnc_value, "NS");
                    }

                // Looked up once and shared by the 2G and 3G branches. It may be null when the
                // layout lacks the view, and both branches check that before colouring.
                TextView rssi_value = (TextView) findViewById(R.id.rssi_value);


                // In 2G the RSSI goes through updateRssi, and a BCCH ARFCN of "0" is shown as
                // "NS".
                if (mNetworkMonitor.is2G())
                {

                    updateRssi(NetworkView.this, rssiVal, rssi_value);
                    Utils.setTextViewText(NetworkView.this, R.id.lac_value,
                            lacVal);
                    if (lacVal.equals("?")){

                        Utils.setTextViewText(NetworkView.this, R.id.lac_value, "NS");//not supported

                    }

                    Utils.setTextViewText(NetworkView.this, R.id.cid_value, cidVal);

                    if (cidVal.equals("?")){
                        Utils.setTextViewText(NetworkView.this, R.id.cid_value, "NS");//not supported
                    }

                    String BCCHarfcn = mNetworkMonitor.getBCCHarfcn();
                    BCCHarfcn = BCCHarfcn.equals("0") ? "NS" : BCCHarfcn;
                    Utils.setTextViewText(NetworkView.this, R.id.arfcn_value, BCCHarfcn);
                }
                else if (mNetworkMonitor.is3G())
                {

                    // The BCCH ARFCN written here is replaced at the end of this branch by the
                    // UARFCN, so the UARFCN is what stays. A UARFCN of "0" shows "NS".
                    Utils.setTextViewText(NetworkView.this, R.id.arfcn_value, mNetworkMonitor.getBCCHarfcn());
                    Utils.setTextViewText(NetworkView.this, R.id.lac_value,
                            lacVal);
                    if (lacVal.equals("?"))// not supported
                        Utils.setTextViewText(NetworkView.this, R.id.lac_value, "NS");


                    Utils.setTextViewText(NetworkView.this, R.id.rssi_value, rssiVal);

                        if(rssi_value!=null)
                        {
                            String rssiVal1 = "";
                            if (rssiVal != null && !rssiVal.equals("")) {
                                rssiVal1 = rssiVal.replaceAll("\\D+", "");
                            }

                            if (rssiVal1.equals("")) {
                                rssi_value.setTextColor(Color.WHITE);
                                rssi_value.setText("NS");
                            } else {

                                try {
                                    int signalStrength = Integer.parseInt(rssiVal1);

                                    if (signalStrength < 88)
                                        rssi_value.setTextColor(Color.GREEN);
                                    else if (signalStrength >= 88 && signalStrength <= 97)
                                        rssi_value.setTextColor(0xFFFFCC00);
                                    else if (signalStrength >= 97)
                                        rssi_value.setTextColor(0xFFF00000);
                                } catch (Exception e) {

                                }
                            }
                        }

                    Utils.setTextViewText(NetworkView.this, R.id.psc_value, pscVal);
                    if (pscVal.equals("?")) {
                        Utils.setTextViewText(NetworkView.this, R.id.psc_value, "NS");
                    }
                    // An RNC of "0" or "?" shows "NS", the same rule as onRncChanged.
                    Utils.setTextViewText(NetworkView.this, R.id.rnc_value, rncVal);

                    if (rncVal.equals("?") || rncVal.equals("0")) {
                        Utils.setTextViewText(NetworkView.this, R.id.rnc_value, "NS");

                    }
                    Utils.setTextViewText(NetworkView.this, R.id.cid_value, cidVal);
                    if (cidVal.equals("?"))
                        Utils.setTextViewText(NetworkView.this, R.id.cid_value, "NS");

                    Utils.setTextViewText(NetworkView.this, R.id.arfcn_value, mNetworkMonitor.getUarfcn().equals("0") ? "NS" : mNetworkMonitor.getUarfcn());


                }
                else if (mNetworkMonitor.is4G())
                {

                    // In 4G the cell id is split by 256; if it does not parse, cid_value,
                    // lte_enb_value and eci_value keep their earlier text. The SNR and CQI values
                    // written below go in raw, with no "?" substitution.
                    String lcid1 = mNetworkMonitor.getCid();
                    try
                    {

                            int enb = Integer.parseInt(lcid1) / 256;
                            int lcid = (Integer.parseInt(lcid1)) % 256;

                            Utils.setTextViewText(NetworkView.this, R.id.cid_value, Integer.toString(lcid));
                            Utils.setTextViewText(NetworkView.this, R.id.lte_enb_value, Integer.toString(enb));
                            Utils.setTextViewText(NetworkView.this, R.id.eci_value, lcid1);


                    }
                    catch (NumberFormatException ex)
                    {
                    }

                        Utils.setTextViewText(NetworkView.this, R.id.lac_value,
                                lacVal);
                        if (lacVal.equals("?")) {
                            Utils.setTextViewText(NetworkView.this, R.id.lac_value, "NS");
                        }


                    Utils.setTextViewText(NetworkView.this, R.id.psc_text, "SNR");
                    Utils.setTextViewText(NetworkView.this, R.id.psc_value, mlteSnrVal);
                    Utils.setTextViewText(NetworkView.this, R.id.rnc_text, "CQI");
                    Utils.setTextViewText(NetworkView.this, R.id.rnc_value, mlteCqiVal);


                    TextView pci_value = (TextView) findViewById(R.id.lte_pci_value);
                    if (ltePciVal != null && pci_value != null) {
                        Utils.setTextViewText(NetworkView.this, R.id.lte_pci_value,
                                mNetworkMonitor.getltePCI());
                        if(ltePciVal.equals("?"))
                            Utils.setTextViewText(NetworkView.this, R.id.lte_pci_value,"NS");
                    }



                    String LteEarfcn = mNetworkMonitor.getlteEarfcn();
                    // An EARFCN of "0" is shown as "NS", as for the 2G and 3G channel numbers.
                    LteEarfcn = LteEarfcn.equals("0") ? "NS" : LteEarfcn;
                    Utils.setTextViewText(NetworkView.this, R.id.arfcn_value, LteEarfcn);

                    TextView rssi_value1 = (TextView) findViewById(R.id.lte_rsrp_value);

                    if (lteRsrpVal != null && rssi_value1 != null) {
                        Utils.setTextViewText(NetworkView.this, R.id.lte_rsrp_value, mNetworkMonitor.getlteRsrp());

                        if (mNetworkMonitor.is4G()) {

                            String rssiVal1 = "";
                            String rsrpVal = mNetworkMonitor.getlteRsrp();
                            if (rsrpVal != null && !rsrpVal.equals("")) {
                                rssiVal1 = rsrpVal.replaceAll("\\D+", "");
                            }

                            if (lteRsrpVal.equals("?")) {

                                rssi_value1.setText("NS");//not supported
                                rssi_value1.setTextColor(Color.WHITE);
                            } else {

                                try {
                                    int signalStrength = Integer.parseInt(rssiVal1);

                                    // The chained <= tests give the same bands as the callback for
                                    // non-negative values. 95 is above 89 and at most 99, so
                                    // amber; 120 matches none and keeps its colour.
                                    if (signalStrength <= 89)
                                        rssi_value1.setTextColor(Color.GREEN);
                                    else if (signalStrength <= 99)
                                        rssi_value1.setTextColor(0xFFFFCC00);
                                    else if (signalStrength <= 112)
                                        rssi_value1.setTextColor(0xFFF00000);
                                } catch (Exception e) {
                                }
                            }

                        }

                        if (lteRsrpVal.equals("?")) {
                            rssi_value1.setText("NS");//not supported
                            rssi_value1.setTextColor(Color.WHITE);
                        }
                        if (lteRsrpVal.equals("?")) {
                            rssi_value1.setText("NS");
                        }

                        // RSRQ sits inside the RSRP block, so it is written only when both the
                        // RSRP snapshot and the RSRP view are non-null.
                        TextView rsrq_lte_value = (TextView) findViewById(R.id.lte_rsrq_value);
                        if (lteRsrqVal != null && rsrq_lte_value != null) {

                            Utils.setTextViewText(NetworkView.this, R.id.lte_rsrq_value,
                                    mNetworkMonitor.getlteRsrq());
                            if (mNetworkMonitor.is4G()) {

                                String rssiVal1 = "";
                                String rsrpVal = mNetworkMonitor.getlteRsrq();
                                if (rsrpVal != null && !rsrpVal.equals("")) {
                                    rssiVal1 = rsrpVal.replaceAll("\\D+", "");
                                }

                                if (lteRsrqVal.equals("?")) {

                                    rsrq_lte_value.setText("NS");//not supported
                                    rsrq_lte_value.setTextColor(Color.WHITE);
                                } else {

                                    try {
                                        int signalStrength = Integer.parseInt(rssiVal1);

                                        // Same bands as the callback: 8 is at least 7 and at most
                                        // 9, so amber; 12 is red.
                                        if (signalStrength < 7)
                                            rsrq_lte_value.setTextColor(Color.GREEN);
                                        else if (signalStrength <= 9)
                                            rsrq_lte_value.setTextColor(0xFFFFCC00);
                                        else if (signalStrength <= 18)
                                            rsrq_lte_value.setTextColor(0xFFF00000);
                                    } catch (Exception e) {

                                    }
                                }

                            }


                            if (lteRsrqVal.equals("?")) {
                                rsrq_lte_value.setText("NS");//not supported
                                rsrq_lte_value.setTextColor(Color.WHITE);
                            }
                        }
                    }
                }

                // From here on every generation writes the connection type, the three NR values
                // and the Wi-Fi visibility.
                Utils.setTextViewText(NetworkView.this, R.id.net_type_value,
                        mNetworkMonitor.
                                getAdvanceDataType());

                if (!mNrSsRsrpValue.equals("?")) {
                    Utils.setTextViewText(NetworkView.this, R.id.ssRsrp_value,
                            mNrSsRsrpValue);
                }
                else
                    Utils.setTextViewText(NetworkView.this, R.id.ssRsrp_value,
                            "NS");


                if (!mNrSsRsrqValue.equals("?")) {
                    Utils.setTextViewText(NetworkView.this, R.id.ssRsrq_value,
                            mNrSsRsrqValue);
                }
                else
                    Utils.setTextViewText(NetworkView.this, R.id.ssRsrq_value,
                            "NS");

                if (!mNrSsSinrValue.equals("?")) {
                    Utils.setTextViewText(NetworkView.this, R.id.ssSinr_value,
                            mNrSsSinrValue);
                }
                else
                    Utils.setTextViewText(NetworkView.this, R.id.ssSinr_value,
                            "NS");

                if(mNetworkMonitor.getNetworkType().equalsIgnoreCase("wifi"))
                    Utils.setTextViewWifiVisibility(NetworkView.this, View.VISIBLE);
                else
                    Utils.setTextViewWifiVisibility(NetworkView.this, View.GONE);

                // Set before posting, as in the CDMA path; here the first poll is asked for after
                // 1000 ms.
                mIsStarted = true;
                Handler handle = new Handler();
                handle.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            if (mIsStarted)
                                mNetworkMonitor.startPollCellLocation();
                        }
                        catch (SecurityException e)
                        {
                        }
                    }

                }, 1000);
            }

        }

    }

    public void stop()
    {
        // Calling stop() when not started does nothing. Otherwise the listener is removed, polling
        // stops and the flag clears, so the next start() takes a fresh snapshot and registers
        // again.
        if (mIsStarted)
        {
            mNetworkMonitor.removeListener(mNetworkStateListener);
            mNetworkMonitor.stopPollCellLocation();
            mIsStarted = false;
        }
    }

    public void notifyDataSetChanged()
    {
        // Calls View.onAnimationStart() on this view and does nothing else.
        onAnimationStart();
    }

    public void writeToFile(String logData) {
    }

}
