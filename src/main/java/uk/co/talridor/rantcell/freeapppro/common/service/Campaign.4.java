package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.preference.PreferenceManager;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

   public final CampaignConfig mConfig;
    public final Context mContext;
    public String campaignId;
    public Database mDb;

    /**
     * Shared by every Campaign instance. Fields that are only set inside a matched branch keep
     * their previous value when a later screen text lacks that key.
     */
    static String bcch = "UNKNOWN", RxLvl = "UNKNOWN", rxq = "UNKNOWN", txpwrlvl = "UNKNOWN", ecio = "UNKNOWN", psc = "UNKNOWN", Rscp = "UNKNOWN",
            RSSITX = "UNKNOWN", SIB19 = "UNKNOWN", Rac = "UNKNOWN", Band = "UNKNOWN", vc = "UNKNOWN", Rrc = "UNKNOWN", BandWidth = "UNKNOWN", sinr = "UNKNOWN", txpwr = "UNKNOWN";


    /**
     * Returns null when the stored "CellDetails" value is missing or not a JSON array. Callers
     * must null-check.
     */
    private JSONArray getCellDetail() {
        String clientLogpath = PreferenceManager.getDefaultSharedPreferences(mContext).getString("CellDetails", "");
        JSONArray clientLog = null;
        try {
            clientLog = new JSONArray(clientLogpath);
        } catch (JSONException ex) {
            clientLog = null;
        }
        return clientLog;
    }

    /**
     * Nothing is added when the preference does not parse or no database is attached.
     */
    private void updateDbWithSsvCellDetails() {
        if (getCellDetail() != null) {
            JSONArray clientLog = getCellDetail();
            if (mDb != null) {
                mDb.addedMultipleData(clientLog);
            }
        }
    }

    /**
     * Returns the first capture group with underscores removed, or "UNKNOWN" when nothing matches,
     * the group is empty, or it contains "--". The '.' does not cross line breaks, so "(.*)"
     * captures to the end of the matched line. For example, "BAND:_3" gives "3".
     */
    private String PatternMatcher(String s, String expr) {
        Pattern p = Pattern.compile(expr);
        Matcher m = p.matcher(s);

        String bandString = "UNKNOWN";

        if (m.find()) {
            if (m.group(1) != null) {
                bandString = m.group(1).replace("_", "");
            }
        }

        if (bandString.equals("") || bandString.contains("--"))
            bandString = "UNKNOWN";

        return bandString;
    }

    private void samsungA10SPattern(String om) {
        Band = PatternMatcher(om, "BAND:(.*)");
        sinr = PatternMatcher(om, "SNR:(.*)");
        BandWidth = PatternMatcher(om, "BW:(.*)");
        txpwr = PatternMatcher(om, "Tx Pwr:(.*)");

        // Both "AMR-NB " and "AMR NB " spellings are accepted, and the result is normalised to the
        // "AMR-NB " prefix.
        vc = PatternMatcher(om, "AMR-NB (.*)");
        if (!vc.equals("UNKNOWN")) {
            vc = "AMR-NB " + vc;
        } else {
            vc = PatternMatcher(om, "AMR NB (.*)");
            if (!vc.equals("UNKNOWN")) {
                vc = "AMR-NB " + vc;
            }
        }

        // When both are present, the speech version goes first, separated by two spaces. For
        // example, "V2" and "AMR-NB 12.2" give "V2  AMR-NB 12.2".
        String vc1 = PatternMatcher(om, "Speech VER:(.*)");

        if (!vc1.equals("UNKNOWN")) {
            if (vc.equals("UNKNOWN")) {
                vc = vc1;
            } else {
                vc = vc1 + "  " + vc;
            }
        }

        // "LTE RRC: " is tried before "RRC:" because the shorter pattern would also match the LTE
        // line. The precedence is LTE, then WCDMA, then GSM1800, then GSM900.
        String rrcLTE = PatternMatcher(om, "LTE RRC: (.*)");

        if (!rrcLTE.equals("UNKNOWN")) {
            // Keeps only the first space-separated word of the LTE RRC state.
            Rrc = rrcLTE.split(" ")[0];
        } else {
            String rrcWCDMA = PatternMatcher(om, "RRC:(.*)");

            if (!rrcWCDMA.equals("UNKNOWN")) {
                // Keeps only the text before the first comma of the WCDMA RRC state.
                Rrc = rrcWCDMA.split(",")[0];
            } else {
                String GSm1800 = PatternMatcher(om, "GSM1800 :(.*)");

                // A GSM match overrides any Band already parsed from "BAND:" with the GSM band
                // name.
                if (!GSm1800.equals("UNKNOWN")) {
                    Rrc = GSm1800;
                    Band = "GSM1800";
                } else {
                    String GSm900 = PatternMatcher(om, "GSM900 :(.*)");
                    if (!GSm900.equals("UNKNOWN")) {
                        Rrc = GSm900;
                        Band = "GSM900";
                    }

                }
            }
        }

        String a[] = null;

        bcch = PatternMatcher(om, "BCCH: (\\d*)");

        String lacdata = PatternMatcher(om, "LAC: (.*)");
        if (!lacdata.equals("UNKNOWN")) {
            a = lacdata.split(" ");
            Rac = a[2].replace("RAC:", "");
        }

        // Expects comma-separated RxL, RxQ and TxL parts in that order. Only RxQ is trimmed.
        String status = PatternMatcher(om, "RxL:(.*)");
        if (!status.equals("UNKNOWN")) {
            a = status.split(",");
            RxLvl = a[0];
            rxq = a[1].replace("RxQ:", "").trim();
            txpwrlvl = a[2].replace("TxL:", "");
        }

        String sig = PatternMatcher(om, "RX: (.*)");

        if (!sig.equals("UNKNOWN")) {
            a = sig.split(" ");
            RSSITX = a[1].replace("RI:", "");
        }

        // This is a fallback to the digits after "Band:", used only when neither "BAND:" nor a GSM
        // line produced a band.
        if (Band.equals("UNKNOWN")) {
            Band = PatternMatcher(om, "Band:(\\d*)");

        }

        String statusWcdma = PatternMatcher(om, "Eclo:(.*)");
        if (!statusWcdma.equals("UNKNOWN")) {
            a = statusWcdma.split(" ");
            ecio = a[0];
            Rscp = a[1].replace("RSCP:", "");
        }

        String pcsSig = PatternMatcher(om, "PSC:(.*)");
        if (!pcsSig.equals("UNKNOWN")) {
            a = pcsSig.split(" ");
            psc = a[0];
        }


        SIB19 = PatternMatcher(om, "SIB19(.*)");

    }



    /**
     * Synchronized so that concurrent calls do not build overlapping batches from the same
     * failed-event rows. A JSONException from building a batch abandons the whole call silently.
     */
    private synchronized void uploadDynamicEvents() {

        try {
            // Stream-test campaigns read the stream events table and use the
            // "StreamCampaignEvents" key. All other campaigns use the general events table under
            // "CampaignEvents".
            if (this.mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                String mailid = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);
                JSONObject toSend = new JSONObject();
                JSONArray mCampaignEvents = new JSONArray();
                List<ContentValues> mCampaignEvents1 = Database.getAllStreamCampaignEventsFailed(this.mDb);
                int tempLoopCount = 0;
                // A null list is treated as empty. At most 1500 events are sent per call, so a
                // larger backlog needs repeated calls.
                int count = mCampaignEvents1 != null ? mCampaignEvents1.size() : 0;
                if (count < 1500)
                    tempLoopCount = count;
                else
                    tempLoopCount = 1500;

                for (int i = 0; i < tempLoopCount; i++) {
                    ContentValues event = mCampaignEvents1.get(i);
                    ContentValues event2 = mCampaignEvents1.get(0);
                    JSONObject jEvent = new JSONObject();

                    jEvent.put("CampaignId", this.campaignId);
                    // getAsLong returns a Long, so unboxing here throws if the row has no
                    // timestamp. The same applies to iteration and flag.
                    jEvent.put("TimeStamp", event.getAsLong("timestamp").longValue());
                    jEvent.put("DlByteRate", event.getAsString("dlbyterate"));
                    jEvent.put("Coordinate", event.getAsString("coordinate"));
                    jEvent.put("Status", event.getAsString("streamteststatus"));
                    jEvent.put("Iteration", event.getAsLong("iteration").longValue());
                    jEvent.put("Resolution", event.getAsString("videoresolution"));
                    jEvent.put("UserEmail", mailid);

                    int flag = event.getAsInteger("flag");
                    int temp1 = event2.getAsInteger("flag");

                    mCampaignEvents.put(i, jEvent);
                }


                // An empty batch is never sent, and nothing is logged for it.
                if (tempLoopCount > 0) {
                    toSend.put("StreamCampaignEvents", mCampaignEvents);
                    String params1 = toSend.toString();
                    String url_address = ApplicationSettings.getPref("url_address", null);

                    try {
                        // Posting is only attempted when the device is online and the server
                        // reports running. Otherwise the failure is only written to the log file.
                        if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(this.mContext).isRunning()) {

                            writeToFile("CE table posting initiated in upload dynamic events function!");

                        } else {

                            writeToFile("Campaign events failed to upload due to connection failure or Server status");

                        }

                    } catch (Exception e) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                        writeToFile("Campaign events failed to upload and exception is " + e);
                    }
                }
            } else {
                // The email may be null when the preference was never set. The "UserEmail" value
                // then carries no address.
                String mailid = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Email", null);
                JSONObject jCampaign = new JSONObject();
                JSONArray mCampaignEvents = new JSONArray();
                List<ContentValues> mCampaignEvents1 = mDb.getAllCampaignEventsFailed(this.mDb);
                int tempLoopCount = 0;
                int count = mCampaignEvents1 != null ? mCampaignEvents1.size() : 0;
                if (count < 1500)
                    tempLoopCount = count;
                else
                    tempLoopCount = 1500;

                for (int i = 0; i < tempLoopCount; i++) {
                    ContentValues event = mCampaignEvents1.get(i);
                    ContentValues event2 = mCampaignEvents1.get(0);
                    JSONObject jEvent = new JSONObject();
                    jEvent.put("CampaignId", this.campaignId);
                    jEvent.put("TimeStamp", event.getAsLong("timestamp").longValue());
                    jEvent.put("Param", event.getAsString("value"));
                    jEvent.put("Value", event.getAsString("coordinate"));
                    // Iperf jitter, datagram loss and the unit-converted bitrate are added only
                    // for campaigns that include an iperf test.
                    if (this.mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                        String temp = UtilsFunction.getbitrateUnitconversionforIperf(event.getAsString("BitRate"));
                        String jitter = event.getAsString("jitter");
                        String loss = event.getAsString("loss_VS_Total_DataGrams");
                        jEvent.put("IperfJitter", jitter);
                        jEvent.put("datagrams", loss);
                        jEvent.put("Bitrate", temp);
                    }
                    jEvent.put("Coordinate", event.getAsString("param"));
                    jEvent.put("Iteration", event.getAsLong("iteration").longValue());
                    jEvent.put("TestType", event.getAsString("testtype"));
                    jEvent.put("UserEmail", mailid);

                    mCampaignEvents.put(i, jEvent);

                    int flag = event.getAsInteger("flag");
                    int temp1 = event2.getAsInteger("flag");

                    Log.d("indoor1", "uploadDynamicEvents: " + mCampaignEvents);
                }

                if (tempLoopCount > 0) {
                    jCampaign.put("CampaignEvents", mCampaignEvents);
                    String params1 = jCampaign.toString();
                    String url_address = ApplicationSettings.getPref("url_address", null);

                    try {
                        if (ConnectionDetector.getInstance(mContext).isOnline() && ServerStatus.getInstance(this.mContext).isRunning()) {

                            writeToFile("CE table posting initiated in upload dynamic events function!");

                            this.mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);
                        } else {

                            writeToFile("Campaign events failed to upload due to connection failure or Server status");

                        }
                    }  catch (Exception e) {
                        uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.closeCampaign(): JSON Exception;", e);
                        writeToFile("Campaign events failed to upload and exception is "+e);
                    }
                }

            }
        } catch (JSONException e) {
        }
    }


}
