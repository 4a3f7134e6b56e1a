/*
 * Binds a list of CellInfo records to table rows in a list view, for LTE, GSM, WCDMA and, from
 * Android Q, NR cells. getView inflates or recycles a row and caches its TextViews in a
 * ViewHolder. It then picks the technology with instanceof and calls updateUi to set labels and
 * row visibility before the matching update method fills in the values. Identity values come from
 * each cell's CellIdentity. Serving-cell signal extras come from a static SignalStrength shared
 * through NeighborCellInfo's listener, or from TelephonyManager on Q and later, and some are
 * parsed out of toString text. Values the platform reports as unavailable are shown as "NS"
 * through getValidString.
 */
package uk.co.talridor.rantcell.freeapppro.common.neighborcell;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.R;

public class CustomAdapter extends ArrayAdapter<CellInfo> {

    /**
     * The same list is handed to ArrayAdapter, so the adapter's count matches it; getView reads
     * rows and the neighbour total directly from it.
     */
    private final List<CellInfo> list;
    /**
     * Layout inflated for each new row; it must contain every view id looked up in getView,
     * because the holder fields are used without null checks.
     */
    private final int resourceID;
    private final Context mContext;
    /**
     * Used only on Q and later, to read the current per-technology signal strengths for a
     * registered GSM or UMTS cell.
     */
    private final TelephonyManager telephonyManager;


    /**
     * Keeps the caller's context, layout id, list and TelephonyManager; the list is not copied, so
     * changes the caller makes to it show on the next getView.
     */
    public CustomAdapter(final Context context, int resourceId,
                         final List<CellInfo> list, TelephonyManager telephonyManager) {
        super(context, resourceId, list);
        this.list = list;
        resourceID = resourceId;
        mContext = context;
        this.telephonyManager = telephonyManager;
    }
    /**
     * Widens to long so both overloads share one sentinel check; an int Integer.MAX_VALUE prints
     * as "2147483647" and therefore becomes "NS".
     */
    private static String getValidString(int cellValue) {
        long lteLong = Long.valueOf(cellValue);
        return getValidString(lteLong);
    }

    /**
     * Compares the decimal text of the value with a fixed set of sentinel strings, including -1
     * and Integer.MAX_VALUE, and returns "NS" on a match or the text unchanged otherwise. For
     * example, 42 gives "42" and -1 gives "NS".
     */
    private static String getValidString(long cellValue) {
        String toStr = String.valueOf(cellValue);
        return (toStr.equals("-1")
                || toStr.equals("UNKNOWN")
                || toStr.equals(" ")
                || toStr.equals("2147483647")
                || toStr.equals("2.1474836E9"))
                ? "NS" : toStr;
    }

    /**
     * Returns -1 for any non-LTE cell, and that -1 is later shown as "NS".
     */
    public static int getLteRsrp(CellInfo cellInfo) {
        int rsrp = -1;
        if (cellInfo instanceof CellInfoLte) {
            CellSignalStrengthLte cellSignalStrengthLte = (
                    (CellInfoLte)cellInfo).getCellSignalStrength();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                rsrp = cellSignalStrengthLte.getRsrp();
            }else{
                // Before Oreo there is no getRsrp, so the value is taken from the third
                // space-separated token of toString(). All non-digits are stripped and a minus
                // sign is prefixed, so a token "x=95" yields -95. This assumes the third token
                // exists and holds digits, because otherwise indexing or parseInt throws.
                String string = cellSignalStrengthLte.toString();
                String[] parts = string.split(" ");
                String lteStr = parts[2];
                lteStr = lteStr.replaceAll("[^0-9]", "");
                lteStr = "-"+lteStr;
                rsrp = Integer.parseInt(lteStr);
            }
        }
        return rsrp;
    }

    /**
     * Same scheme as getLteRsrp, but it reads the fourth token on pre-Oreo builds; a token "y=11"
     * becomes -11.
     */
    public static int getLteRsrq(CellInfo cellInfo) {
        int rsrq = -1;
        if (cellInfo instanceof CellInfoLte) {
            CellSignalStrengthLte cellSignalStrengthLte = ((
                    CellInfoLte) cellInfo).getCellSignalStrength();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                rsrq = cellSignalStrengthLte.getRsrq();
            }else{
                String string = cellSignalStrengthLte.toString();
                String[] parts = string.split(" ");
                String lteStr2 = parts[3];
                lteStr2 = lteStr2.replaceAll("[^0-9]", "");
                lteStr2 = "-" + lteStr2;
                rsrq = Integer.parseInt(lteStr2);
            }
        }
        return rsrq;
    }

    /**
     * Extracts the LTE signal-to-noise value from the text of a SignalStrength. On Q and later it
     * scans the comma-separated segment containing the LTE strength, and the last token containing
     * "rssnr" wins after "rssnr=" is removed. Before Q it uses the whole string when it has no
     * spaces, or else token index 11. The token must be integer text, since Long.parseLong throws
     * otherwise.
     */
    private static String getlteSnr(String string) {
        String[] parts = string.split(" ");
            // Default when no rssnr token is found on Q and later; it parses as Integer.MAX_VALUE
            // and ends up as "NS".
            String lteSnr=String.valueOf(Integer.MAX_VALUE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String recievedString = string;
            String[] row = recievedString.split(",");

            for (String row1 : row) {
                if (row1.contains("mLte=CellSignalStrengthLte")) {
                    parts = row1.split(" ");
                    for (String part : parts) {
                        if (part.contains("rssnr")) {
                            String parsedResult = part.replace("rssnr=", "");
                            lteSnr = parsedResult;
                        }
                    }
                }
            }
        }else {
            if(parts.length == 1) {
               lteSnr = parts[0] ;
            }else {
                lteSnr = parts[11];
            }
        }

        long mLteLong = Long.parseLong(lteSnr);
        if(mLteLong != Integer.MAX_VALUE) {
            // Below R the raw value is divided by ten as a float, so "125" becomes "12.5"; from R
            // on the text is kept unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                 lteSnr = String.valueOf(Float.parseFloat(lteSnr) / 10);
            }
            lteSnr = ((lteSnr.equals("-1")
                    || lteSnr.equals("UNKNOWN")
                    || lteSnr.equals(" ")
                    || lteSnr.equals("2147483647")
                    || lteSnr.equals("2.1474836E9")
                    || lteSnr.equals("?"))
                    ? "NS" : lteSnr);
        }else{
            lteSnr = "NS";
        }
        return lteSnr;
    }

    /**
     * Works like getlteSnr but looks for a "cqi" token and uses token index 12 before Q. It does
     * no scaling. On Q and later the default "-1" applies when no cqi token is found, and it maps
     * to "NS".
     */
    private static String getlteCqi(String string) {
        String[] parts = string.split(" ");
        String lteCqi="";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            lteCqi = "-1";
            String recievedString = string;
            String[] row = recievedString.split(",");

            for (String row1 : row) {
                if (row1.contains("mLte=CellSignalStrengthLte")) {
                    parts = row1.split(" ");
                    for (String part : parts) {
                        if (part.contains("cqi")) {
                            String parsedResult = part.replace("cqi=", "");
                            lteCqi = parsedResult;
                        }
                    }
                }
            }
        }else {

            if(parts.length == 1) {
                lteCqi = parts[0] ;
            }else {
                lteCqi = parts[12];
            }
        }

        // The token must be integer text for this parse; Integer.MAX_VALUE goes straight to "NS",
        // and any other value still passes through the sentinel check.
        long mCqiLong = Long.parseLong(lteCqi);
        if(mCqiLong != Integer.MAX_VALUE) {
            lteCqi = ((lteCqi.equals("-1")
                    || lteCqi.equals("UNKNOWN")
                    || lteCqi.equals(" ")
                    || lteCqi.equals("2147483647")
                    || lteCqi.equals("2.1474836E9")
                    || lteCqi.equals("?"))
                    ? "NS" :  lteCqi);
        }else{
            lteCqi = "NS";
        }
        return lteCqi;
    }

    /**
     * Caches a row's views once per inflated row so recycled rows skip findViewById. The *Name
     * fields are labels that updateUi rewrites per technology, and the others hold values.
     */
    static class ViewHolder {
        public TextView mcc;
        public TextView mnc;
        public TextView tac;
        public TextView eci;
        public TextView pci;
        public TextView band;
        public TextView arfcn;
        public TextView cqi;
        public TextView enb;
        public TextView lcid;
        public TextView tacName;
        public TextView enbName;
        public TextView lcidName;
        public TextView cqiName;
        public TextView timingAdvanceName;
        public TextView timingAdvance;
        private TextView networkType;
        private TextView rsrp;
        private TextView rsrq;
        private TextView sinr;
        public TextView totalCell;
        public TableRow row1;
        public TableRow row2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomAdapter.ViewHolder holder;
        View rowView = convertView;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is stored as the view tag. Otherwise the tag gives back the holder built when
        // that view was first inflated.
        if (rowView == null) {
            holder = new CustomAdapter.ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params from the root of the resource are not
            // applied against the list.
            rowView = inflater.inflate(resourceID, null, false);

            holder.networkType = (TextView) rowView
                    .findViewById(R.id.cell_network);

            holder.mcc = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_mcc_value);
            holder.mnc = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_mnc_value);
            holder.tac = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_tac_value);
            holder.eci = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_eci_value);
            holder.pci = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_pci_value);
            holder.band = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_band_value);
            holder.arfcn = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_arfcn_value);
            holder.enb = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_enb_value);
            holder.lcid = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_lcid_value);
            holder.rsrp = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_rsrp_value);
            holder.rsrq = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_rsrq_value);
            holder.sinr = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_sinr_value);
            holder.timingAdvance = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_timing_value);
            holder.cqi = (TextView) rowView
                    .findViewById(R.id.neighbor_cell_cqi_value);
            holder.totalCell = rowView.findViewById(R.id.total_cellinfo);


            holder.tacName=rowView
                    .findViewById(R.id.neighbor_cell_tac);
            holder.enbName=rowView
                    .findViewById(R.id.neighbor_cell_enb);
            holder.lcidName=rowView
                    .findViewById(R.id.neighbor_cell_lcid);
            holder.cqiName=rowView
                    .findViewById(R.id.neighbor_cell_cqi);
            holder.timingAdvanceName = rowView
                    .findViewById(R.id.neighbor_cell_timing);

            holder.row1 = rowView.findViewById(R.id.row_1);
            holder.row2 = rowView.findViewById(R.id.row_2);

            rowView.setTag(holder);
        } else {
            holder = (CustomAdapter.ViewHolder) rowView.getTag();
        }

        CellInfo cell = list.get(position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d("testingcell", "getView: " + cell.getCellConnectionStatus());
        }

        // The total shows every entry but one; for a list of four cells the text is "N : 3".
        String signalPowerNEIGHText = "";
        if(list.size() != 0) {
             signalPowerNEIGHText = "N : " + (list.size() - 1);
        }else{
            signalPowerNEIGHText = "N : " + 0;
        }

        // Only a registered (serving) cell shows the neighbour total; the view is hidden otherwise
        // so a recycled serving row doesn't carry it over.
        if(cell.isRegistered()){
            holder.totalCell.setVisibility(View.VISIBLE);
            holder.totalCell.setText(signalPowerNEIGHText);
        } else{
            holder.totalCell.setVisibility(View.GONE);
        }

        // Static value shared with the phone-state listener; it can be null before the first
        // callback, and each update method checks for that before use.
        SignalStrength signalStrength = NeighborCellInfo.NeighBorCellPhoneStateListener.mySignalStrength;
        // Only these four types are filled in; a row for any other CellInfo type, or an NR cell
        // below Q, keeps whatever text its layout or its recycled view already holds.
        if(cell instanceof CellInfoLte){
            updateUi("LTE", holder);
            updateLteUiWithValues(holder, cell, signalStrength, position);
        }else if(cell instanceof  CellInfoGsm){
            updateUi("GSM", holder);
            updateGsmUiWithValues(holder, cell, signalStrength, position);
        }else if(cell instanceof  CellInfoWcdma){
            updateUi("UMTS", holder);
            updateUmtsUiWithValues(holder, cell, signalStrength, position);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr){
            updateUi("5G", holder);
            updateNrUiWithValues(holder, cell, signalStrength, position);
        }
        return rowView;
    }

    /**
     * Fills an NR row. The enb field shows the PCI and the lcid field the NCI, which match the
     * "Pci :" and "Nci :" labels set by updateUi. The timing-advance field shows getDbm under the
     * "Test Rsrp :" label.
     */
    private void updateNrUiWithValues(ViewHolder holder, CellInfo cell, SignalStrength signalStrength, int position) {


        if(cell.isRegistered()){
            String operatorName = getOperatorName(cell);
            holder.networkType.setText("Serving Cell : NR "+operatorName);
        }else {
            holder.networkType.setText("Neighbour Cell "+position+" : NR");
        }

        CellInfoNr cellinfonr =(CellInfoNr) cell;
        CellIdentityNr identityNr = (CellIdentityNr) cellinfonr.getCellIdentity();
        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellinfonr.getCellSignalStrength();
        String operatorMcc = identityNr.getMccString();
        String operatorMnc = identityNr.getMncString();

        // The MCC and MNC strings can be null, and then the views keep their previous text instead
        // of being set.
        if (operatorMcc != null) {
            holder.mcc.setText(operatorMcc);
        }
        if (operatorMnc != null) {
            holder.mnc.setText(operatorMnc);
        }

        holder.tac.setText(getValidString(identityNr.getTac()));
        holder.arfcn.setText(getValidString(identityNr.getNrarfcn()));
        // NCI is a long; Long.MAX_VALUE is checked here because the int-based sentinel check in
        // getValidString doesn't cover it.
        holder.lcid.setText(identityNr.getNci() == Long.MAX_VALUE ? "NS" : getValidString(identityNr.getNci()));
        holder.enb.setText(getValidString(identityNr.getPci()));
        holder.rsrp.setText(getValidString(cellSignalStrengthNr.getSsRsrp()));
        holder.rsrq.setText(getValidString(cellSignalStrengthNr.getSsRsrq()));
        // The SINR is turned into text, parsed back to int, and turned into text again; a value of
        // "NS" leaves parsedValue at Integer.MAX_VALUE, which also prints as "NS".
        String sinr = getValidString(cellSignalStrengthNr.getSsSinr());
        int parsedValue = Integer.MAX_VALUE;
        if(!sinr.equals("NS")) {
            parsedValue = Integer.parseInt(sinr);
        }
        holder.sinr.setText(getValidString(parsedValue));
        holder.timingAdvance.setText(getValidString(cellSignalStrengthNr.getDbm()));

    }

    /**
     * Fills a WCDMA row. The LAC goes in the tac field and the PSC in the timing-advance field,
     * matching the "Lac :" and "Psc :" labels. The CID is split into two parts, and a signal
     * figure is written to the cqi field under the "Rscp :" label.
     */
    private void updateUmtsUiWithValues(ViewHolder holder, CellInfo cell, SignalStrength signalStrength, int position) {

        if(cell.isRegistered()){
            String operatorName = getOperatorName(cell);
            holder.networkType.setText("Serving Cell : UMTS "+operatorName);
        }else {
            holder.networkType.setText("Neighbour Cell "+position+" : UMTS");
        }

        CellInfoWcdma cellinfoUmts = (CellInfoWcdma) cell;
        CellIdentityWcdma identityUmts = cellinfoUmts.getCellIdentity();
        CellSignalStrengthWcdma cellSignalStrengthUmts = cellinfoUmts.getCellSignalStrength();

        holder.mcc.setText(getValidString(identityUmts.getMcc()));
        holder.mnc.setText(getValidString(identityUmts.getMnc()));
        holder.tac.setText(getValidString(identityUmts.getLac()));
        holder.timingAdvance.setText(getValidString(identityUmts.getPsc()));
        // The lower 16 bits go to the enb field (labelled CID) and the quotient by 65536 to the
        // lcid field (labelled Rnc). For a CID of 1180648 this shows 1000 and 18.
        if(identityUmts.getCid() != Integer.MAX_VALUE) {
            holder.enb.setText(getValidString(identityUmts.getCid() & 0xffff));
            holder.lcid.setText(getValidString(identityUmts.getCid() / 65536));
        }else{
            holder.lcid.setText("NS");
            holder.enb.setText("NS");
        }

        // UARFCN exists only from Nougat, so on older builds the arfcn view is not set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.arfcn.setText(getValidString(identityUmts.getUarfcn()));
        }
        String asu="NS";
        // The live signal path is used only for the registered cell while a shared SignalStrength
        // exists; neighbours always fall back to the cell's own getDbm.
        if(signalStrength != null && cell.isRegistered() ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<CellSignalStrength> cellSignalStrengthumts = telephonyManager.getSignalStrength().getCellSignalStrengths();
                if(cellSignalStrengthumts.size() != 0) {
                    // An ASU of 255 from the first reported strength takes the fallback to the
                    // cell's dBm; any other value makes the code take the "ss=" text from the
                    // second space-separated token of the list's toString().
                    int asuLevelumts = cellSignalStrengthumts.get(0).getAsuLevel();
                    Log.d("cellinfor", "updated " + asuLevelumts);
                    if(asuLevelumts != 255) {
                        String rscp = cellSignalStrengthumts.toString();
                        String[] rscpString = rscp.split(" ");
                        if (rscpString.length >= 1 && rscpString[1].contains("ss")) {
                            String parsedResult = rscpString[1].replace("ss=", "");
                            asu = parsedResult;
                        }
                        Log.d("cellinfor11", "updated " + asu + " " + rscpString.length);
                    }else{
                        asu = getValidString(cellSignalStrengthUmts.getDbm());
                    }
                }else{
                    asu = getValidString(cellSignalStrengthUmts.getDbm());
                }
            }else {
                // Before Q the GSM ASU from SignalStrength is converted as 2 × ASU − 113 dBm, so
                // 20 gives -73; 99 means unknown and falls back to the cell's dBm.
                int asuLevelumts =signalStrength.getGsmSignalStrength();

                if (asuLevelumts != 99) {
                    int dBm = (asuLevelumts * 2) - 113;
                    asu = getValidString(dBm);
                }else{
                    asu = getValidString(cellSignalStrengthUmts.getDbm());
                }
            }
        }else{
            asu = getValidString(cellSignalStrengthUmts.getDbm());
        }
        holder.cqi.setText(asu);
    }

    /**
     * Fills a GSM row. The LAC goes in the tac field, the CID in enb, and the BSIC in lcid, under
     * the "Lac :", "CID :" and "Bsic :" labels. The RSSI goes in the cqi field.
     */
    private void updateGsmUiWithValues(ViewHolder holder, CellInfo cell, SignalStrength signalStrength, int position) {
        if(cell.isRegistered()){
            String operatorName = getOperatorName(cell);
            holder.networkType.setText("Serving Cell : GSM "+operatorName);
        }else {
            holder.networkType.setText("Neighbour Cell "+position+" : GSM");
        }

        CellInfoGsm cellinfogsm = (CellInfoGsm)cell;
        CellIdentityGsm identityGsm = cellinfogsm.getCellIdentity();
        CellSignalStrengthGsm cellSignalStrengthgsm = cellinfogsm.getCellSignalStrength();

        holder.mcc.setText(getValidString(identityGsm.getMcc()));
        holder.mnc.setText(getValidString(identityGsm.getMnc()));
        holder.tac.setText(getValidString(identityGsm.getLac()));
        holder.enb.setText(getValidString(identityGsm.getCid()));
        // ARFCN and BSIC exist only from Nougat; below it these two views are not set here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.arfcn.setText(getValidString(identityGsm.getArfcn()));
            holder.lcid.setText(getValidString(identityGsm.getBsic()));
        }
        // Timing advance needs Oreo; older builds show "NS" explicitly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.timingAdvance.setText(getValidString(cellSignalStrengthgsm.getTimingAdvance()));
        }else{
            holder.timingAdvance.setText("NS");
        }
        String rssi = "";
        if(signalStrength != null && cell.isRegistered()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<CellSignalStrength> cellSignalStrengthGsm = telephonyManager.getSignalStrength().getCellSignalStrengths();
                if(cellSignalStrengthGsm.size() != 0) {
                    int dbm = cellSignalStrengthGsm.get(0).getAsuLevel();
                    // An ASU of 31 or 99 falls back to the cell's own dBm; other values convert as
                    // 2 × ASU − 113, so 10 gives -93.
                    if(dbm == 31 || dbm == 99){
                        rssi = getValidString(cellSignalStrengthgsm.getDbm());
                    }else{
                        dbm = (dbm * 2) - 113;
                        rssi = getValidString(dbm);
                    }
                }else{
                    rssi = getValidString(cellSignalStrengthgsm.getDbm());
                }
            }else{
                // Before Q the ASU comes from the shared SignalStrength, and only 99 is treated as
                // unknown.
                int dbm = signalStrength.getGsmSignalStrength();
                if (dbm != 99) {
                    dbm = (dbm * 2) - 113;
                    rssi = getValidString(dbm);
                }else{
                    rssi = getValidString(cellSignalStrengthgsm.getDbm());
                }
            }
        }else{
            rssi = getValidString(cellSignalStrengthgsm.getDbm());
        }
        holder.cqi.setText(rssi);
    }

    /**
     * Fills an LTE row. The serving cell gets its operator name and the CQI and SNR parsed from
     * the shared SignalStrength text, and neighbours get "NS" for both. The identity fields, the
     * eNB and local cell split of the ECI, RSRP, RSRQ and timing advance are filled for every LTE
     * cell.
     */
    private void updateLteUiWithValues(ViewHolder holder, CellInfo cell, SignalStrength signalStrength, int position) {
        if(cell.isRegistered()){
            String operatorName = getOperatorName(cell);
            holder.networkType.setText("Serving Cell : LTE "+operatorName);
            if(signalStrength != null) {
                holder.cqi.setText(getlteCqi(signalStrength.toString()));
                holder.sinr.setText(getlteSnr(signalStrength.toString()));
            } else {
                holder.cqi.setText("NS");
                holder.sinr.setText("NS");
            }
        }else {
            holder.cqi.setText("NS");
            holder.sinr.setText("NS");
            // Also hides the neighbour total here, matching what getView already did for
            // unregistered cells.
            holder.totalCell.setVisibility(View.GONE);
            holder.networkType.setText("Neighbour Cell "+position+" : LTE");
        }

        CellInfoLte identityLte = (CellInfoLte)cell;
        CellIdentityLte boringIdentityLte = identityLte.getCellIdentity();
        CellSignalStrengthLte boringSignalStrengthLte = identityLte.getCellSignalStrength();

        holder.mcc.setText(getValidString(boringIdentityLte.getMcc()));
        holder.mnc.setText(getValidString(boringIdentityLte.getMnc()));
        // Bandwidth needs Pie and EARFCN needs Nougat; on older builds those views are not set by
        // this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            holder.band.setText(getValidString(boringIdentityLte.getBandwidth()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.arfcn.setText(getValidString(boringIdentityLte.getEarfcn()));
        }
        holder.eci.setText(getValidString(boringIdentityLte.getCi()));
        holder.tac.setText(getValidString(boringIdentityLte.getTac()));
        holder.pci.setText(getValidString(boringIdentityLte.getPci()));

        // The ECI is split as eNB = ECI / 256 and local cell = ECI % 256, so an ECI of 25601 shows
        // eNB 100 and local cell 1; an unavailable ECI shows "NS" in both.
        if(boringIdentityLte.getCi() != Integer.MAX_VALUE) {
            int enb = boringIdentityLte.getCi() / 256;
            int lcid = boringIdentityLte.getCi() % 256;
            holder.enb.setText(getValidString(enb));
            holder.lcid.setText(getValidString(lcid));
        }else{
            holder.enb.setText("NS");
            holder.lcid.setText("NS");
        }

        holder.rsrp.setText(getValidString(getLteRsrp(cell)));
        holder.rsrq.setText(getValidString(getLteRsrq(cell)));
        holder.timingAdvance.setText(getValidString(boringSignalStrengthLte.getTimingAdvance()));
    }

    /**
     * Returns the text between "mAlphaLong=" and "mAlphaShort=" in the cell's toString(),
     * including any trailing separator. For "mAlphaLong=Foo mAlphaShort=" it returns "Foo ". It
     * returns an empty string when the marker is absent.
     */
    private String getOperatorName(CellInfo cell){
        String cellInfo = cell.toString();
        String operatorNameString ="";
        if(cellInfo != null) {

            if(cellInfo.contains("mAlphaLong=")) {
                operatorNameString = cell.toString().split("mAlphaLong=")[1].split("mAlphaShort=")[0];
            }
        }

        return operatorNameString;
    }

    /**
     * Sets the per-technology labels and row visibility before the values are filled. Only "LTE",
     * "GSM", "UMTS" and "5G" are handled, and any other name only resets the CQI visibility.
     */
    private void updateUi(String networkName,  ViewHolder holder){
        // The 5G case hides the CQI label and value, so they are made visible again first; without
        // this a recycled 5G row would keep them hidden for other technologies.
        holder.cqiName.setVisibility(View.VISIBLE);
        holder.cqi.setVisibility(View.VISIBLE);
        switch (networkName){
            case "LTE":
            holder.tacName.setText("Tac :");
            holder.enbName.setText("eNB :");
            holder.lcidName.setText("Lcid :");
            holder.cqiName.setText("Cqi :");
                holder.timingAdvanceName.setText("TimingAdvance :");
            // LTE shows both extra rows, GSM and UMTS hide both, and 5G shows only row 2.
            holder.row2.setVisibility(View.VISIBLE);
            holder.row1.setVisibility(View.VISIBLE);
                break;
            case "GSM":
                holder.row2.setVisibility(View.GONE);
                holder.row1.setVisibility(View.GONE);
                holder.tacName.setText("Lac :");
                holder.enbName.setText("CID :");
                holder.lcidName.setText("Bsic :");
                holder.cqiName.setText("Rssi :");
                holder.timingAdvanceName.setText("TimingAdvance :");
                break;
            case "UMTS":
                holder.row1.setVisibility(View.GONE);
                holder.row2.setVisibility(View.GONE);
                holder.tacName.setText("Lac :");
                holder.enbName.setText("CID :");
                holder.lcidName.setText("Rnc :");
                holder.cqiName.setText("Rscp :");
                holder.timingAdvanceName.setText("Psc :");
                break;
            case "5G":
                holder.tacName.setText("Tac :");
                holder.enbName.setText("Pci :");
                holder.lcidName.setText("Nci :");
                holder.cqiName.setText("Cqi :");
                holder.timingAdvanceName.setText("Test Rsrp :");
                holder.row2.setVisibility(View.VISIBLE);
                holder.row1.setVisibility(View.GONE);
                holder.cqiName.setVisibility(View.GONE);
                holder.cqi.setVisibility(View.GONE);
                break;

        }
    }
}
