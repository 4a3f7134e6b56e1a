package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.activities.bandactivity.BandAndFrequencyActivity;
import uk.co.talridor.rantcell.freeapppro.common.neighborcell.NeighborCellInfo;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;

/**
 * The screens that show the radio: the neighbour-cell list, band and frequency with the APN and the
 * ongoing results' network panel, each reached as the app reaches it, with the cells the telephony shadow reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class NetworkScreensTest {

    private ShadowTelephonyManager radio;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        radio = shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE));
        radio.setNetworkOperator("23415");
        radio.setNetworkOperatorName("Vodafone UK");
    }

    private static CellInfo lte(boolean registered, int ci, int tac, int earfcn, int rsrp) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("15").setCi(ci).setPci(101)
                        .setTac(tac).setEarfcn(earfcn).setBandwidth(20000).setLongOperatorName("Vodafone UK")
                        .setShortOperatorName("Voda").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(12)
                        .setCqi(9).setTimingAdvance(3).build())
                .build();
    }

    private static CellInfo wcdma(boolean registered, int uarfcn) {
        return CellInfoWcdmaBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("234").setMnc("15").setLac(410)
                        .setCid(12 * 65536 + 4321).setPsc(77).setUarfcn(uarfcn).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-88).build())
                .build();
    }

    private static CellInfo gsm(boolean registered, int arfcn) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("234").setMnc("15").setLac(520).setCid(3105)
                        .setArfcn(arfcn).setBsic(33).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setTimingAdvance(2).build())
                .build();
    }

    private static CellInfo nr(boolean registered, int nrarfcn) {
        return CellInfoNrBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("234").setMnc("15").setNci(68719476L)
                        .setPci(404).setTac(3001).setNrarfcn(nrarfcn).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).setSsRsrq(-11)
                        .setSsSinr(15).build())
                .build();
    }

    /**
     * What the modem reports: the network type, the cells heard, the serving cell's signal and
     * its location (a 3G cell's scrambling code travels there).
     */
    private void report(int networkType, CellInfo... cells) {
        radio.setVoiceNetworkType(networkType);
        radio.setDataNetworkType(networkType);
        List<CellSignalStrength> signal = new ArrayList<>();
        GsmCellLocation location = new GsmCellLocation();
        for (CellInfo cell : cells) {
            if (cell.isRegistered()) {
                signal.add(cell.getCellSignalStrength());
                if (cell instanceof CellInfoWcdma) {
                    CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
                    location.setLacAndCid(id.getLac(), id.getCid());
                    location.setPsc(id.getPsc());
                }
            }
        }
        radio.setCellLocation(location);
        radio.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(signal).build());
        radio.setAllCellInfo(Arrays.asList(cells));
    }

    /** The campaign list, then the item of its options menu, as the user opens the tools. */
    private static Activity fromMenu(int item) {
        Activity list = Device.launch(new Intent(Device.app(), CampaignListActivity.class));
        shadowOf(list).clickMenuItem(item);
        return Device.follow();
    }

    /** Back, as the user leaves the screen: the app reopens the campaign list and the screen is destroyed. */
    private static void leave(Activity screen) {
        screen.onBackPressed();
        assertTrue(Device.follow() instanceof CampaignListActivity);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void neighbourCellsListTheReportedCellsAndRefreshEachSecond() throws Exception {
        report(TelephonyManager.NETWORK_TYPE_LTE, lte(true, 1234567, 3001, 1300, -95),
                lte(false, Integer.MAX_VALUE, Integer.MAX_VALUE, 1300, -110), wcdma(false, 10788), gsm(false, 60));
        Activity screen = fromMenu(R.id.menu_neighbour_cells);
        assertTrue(screen instanceof NeighborCellInfo);

        // the next second's report: the serving cell weaker, the same neighbours
        report(TelephonyManager.NETWORK_TYPE_LTE, lte(true, 1234567, 3001, 1300, -97),
                lte(false, Integer.MAX_VALUE, Integer.MAX_VALUE, 1300, -110), wcdma(false, 10788), gsm(false, 60));
        Device.idle(Duration.ofMillis(1100));
        String shown = Device.screen(screen, "neighbour-cells");
        ListView list = screen.findViewById(R.id.neighbor_cell_list_view);
        assertEquals(4, list.getChildCount());

        View serving = list.getChildAt(0);
        assertEquals("Serving Cell : LTE Vodafone UK", text(serving, R.id.cell_network).trim());
        assertEquals("N : 3", text(serving, R.id.total_cellinfo));
        assertEquals(Arrays.asList("234", "15", "1300", "1234567", "101", "3001", "4822", "135", "-97", "-10", "12", "9", "3"),
                Arrays.asList(text(serving, R.id.neighbor_cell_mcc_value), text(serving, R.id.neighbor_cell_mnc_value),
                        text(serving, R.id.neighbor_cell_arfcn_value), text(serving, R.id.neighbor_cell_eci_value),
                        text(serving, R.id.neighbor_cell_pci_value), text(serving, R.id.neighbor_cell_tac_value),
                        text(serving, R.id.neighbor_cell_enb_value), text(serving, R.id.neighbor_cell_lcid_value),
                        text(serving, R.id.neighbor_cell_rsrp_value), text(serving, R.id.neighbor_cell_rsrq_value),
                        text(serving, R.id.neighbor_cell_sinr_value), text(serving, R.id.neighbor_cell_cqi_value),
                        text(serving, R.id.neighbor_cell_timing_value)));

        // a neighbour without identity: its unknown values, and the serving cell's CQI and SINR, show "NS"
        View neighbour = list.getChildAt(1);
        assertEquals("Neighbour Cell 1 : LTE", text(neighbour, R.id.cell_network));
        assertEquals(View.GONE, neighbour.findViewById(R.id.total_cellinfo).getVisibility());
        assertEquals(Arrays.asList("NS", "NS", "NS", "NS", "-110", "NS", "NS"),
                Arrays.asList(text(neighbour, R.id.neighbor_cell_eci_value), text(neighbour, R.id.neighbor_cell_tac_value),
                        text(neighbour, R.id.neighbor_cell_enb_value), text(neighbour, R.id.neighbor_cell_lcid_value),
                        text(neighbour, R.id.neighbor_cell_rsrp_value), text(neighbour, R.id.neighbor_cell_cqi_value),
                        text(neighbour, R.id.neighbor_cell_sinr_value)));

        // 3G and 2G rows relabel the fields: LAC, CID, RNC, PSC and RSCP; LAC, CID, BSIC and RSSI
        View umts = list.getChildAt(2);
        assertEquals("Neighbour Cell 2 : UMTS", text(umts, R.id.cell_network));
        assertEquals(Arrays.asList("Lac :", "410", "CID :", "4321", "Rnc :", "12", "Psc :", "77", "Rscp :", "-88", "10788"),
                Arrays.asList(text(umts, R.id.neighbor_cell_tac), text(umts, R.id.neighbor_cell_tac_value),
                        text(umts, R.id.neighbor_cell_enb), text(umts, R.id.neighbor_cell_enb_value),
                        text(umts, R.id.neighbor_cell_lcid), text(umts, R.id.neighbor_cell_lcid_value),
                        text(umts, R.id.neighbor_cell_timing), text(umts, R.id.neighbor_cell_timing_value),
                        text(umts, R.id.neighbor_cell_cqi), text(umts, R.id.neighbor_cell_cqi_value),
                        text(umts, R.id.neighbor_cell_arfcn_value)));
        assertEquals(View.GONE, umts.findViewById(R.id.row_1).getVisibility());
        View gsm = list.getChildAt(3);
        assertEquals("Neighbour Cell 3 : GSM", text(gsm, R.id.cell_network));
        assertEquals(Arrays.asList("520", "3105", "Bsic :", "33", "Rssi :", "-75", "60", "2"),
                Arrays.asList(text(gsm, R.id.neighbor_cell_tac_value), text(gsm, R.id.neighbor_cell_enb_value),
                        text(gsm, R.id.neighbor_cell_lcid), text(gsm, R.id.neighbor_cell_lcid_value),
                        text(gsm, R.id.neighbor_cell_cqi), text(gsm, R.id.neighbor_cell_cqi_value),
                        text(gsm, R.id.neighbor_cell_arfcn_value), text(gsm, R.id.neighbor_cell_timing_value)));
        assertTrue(shown, shown.contains("Neighbour Cell Info"));
        leave(screen);
    }

    @Test
    public void neighbourCellsShowNrCellsAndNoCellsInAirplaneMode() throws Exception {
        report(TelephonyManager.NETWORK_TYPE_NR, nr(true, 632628));
        Activity screen = fromMenu(R.id.menu_neighbour_cells);
        report(TelephonyManager.NETWORK_TYPE_NR, nr(true, 632628));
        Device.idle(Duration.ofMillis(1100));
        ListView list = screen.findViewById(R.id.neighbor_cell_list_view);
        View row = list.getChildAt(0);
        assertEquals("Serving Cell : NR", text(row, R.id.cell_network).trim());
        assertEquals(Arrays.asList("Pci :", "404", "Nci :", "68719476", "632628", "-100", "-11", "15"),
                Arrays.asList(text(row, R.id.neighbor_cell_enb), text(row, R.id.neighbor_cell_enb_value),
                        text(row, R.id.neighbor_cell_lcid), text(row, R.id.neighbor_cell_lcid_value),
                        text(row, R.id.neighbor_cell_arfcn_value), text(row, R.id.neighbor_cell_rsrp_value),
                        text(row, R.id.neighbor_cell_rsrq_value), text(row, R.id.neighbor_cell_sinr_value)));
        assertEquals(View.GONE, row.findViewById(R.id.neighbor_cell_cqi_value).getVisibility());

        // in airplane mode the cells the modem last knew are not shown
        // (a phone keeps the key under Settings.Global and redirects System reads and writes of it there; the shadow does not)
        Settings.System.putInt(Device.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        report(TelephonyManager.NETWORK_TYPE_NR, nr(true, 632628));
        Device.idle(Duration.ofMillis(1100));
        assertEquals(0, list.getAdapter().getCount());
        leave(screen);
    }

    @Test
    public void neighbourCellsShowNoCellsWhileTheModemReportsNone() throws Exception {
        report(TelephonyManager.NETWORK_TYPE_LTE);
        radio.setAllCellInfo(null);
        Activity screen = fromMenu(R.id.menu_neighbour_cells);
        Device.idle(Duration.ofMillis(1100));
        assertEquals(0, ((ListView) screen.findViewById(R.id.neighbor_cell_list_view)).getAdapter().getCount());
        leave(screen);
    }

    /** The phone's preferred APN, as its telephony provider answers content://telephony/carriers/preferapn. */
    public static class ApnProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"name", "apn"});
            cursor.addRow(new Object[] {"Vodafone Internet", "internet"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static List<String> band(Activity screen) {
        return Arrays.asList(text(screen.getWindow().getDecorView(), R.id.band_value),
                text(screen.getWindow().getDecorView(), R.id.ul_arfcn_value),
                text(screen.getWindow().getDecorView(), R.id.ul_frequency_value),
                text(screen.getWindow().getDecorView(), R.id.dl_frequency_value));
    }

    @Test
    public void bandScreenLooksUpTheServingCellsBandAndFrequenciesForEachGeneration() throws Exception {
        Robolectric.setupContentProvider(ApnProvider.class, "telephony");
        report(TelephonyManager.NETWORK_TYPE_LTE, lte(true, 1234567, 3001, 1300, -95), lte(false, 1234568, 3001, 1300, -110));
        Activity screen = fromMenu(R.id.menu_band_frequency);
        assertTrue(screen instanceof BandAndFrequencyActivity);
        Device.idle(Duration.ofSeconds(1));
        String shown = Device.screen(screen, "band-frequency");
        View root = screen.getWindow().getDecorView();

        // LTE EARFCN 1300 is band 3: 1805 MHz + 0.1 MHz a channel down, 95 MHz below it up
        assertEquals(Arrays.asList("B3", "19300", "1720", "1815"), band(screen));
        assertEquals("1.4,  3,  5,  10,  15,  20", text(root, R.id.channel_width_value));
        // the network panel around it, from the same cell
        assertEquals(Arrays.asList("Vodafone UK", "LTE", "internet", "234", "15", "1300", "3001", "-95"),
                Arrays.asList(text(root, R.id.opname_value), text(root, R.id.network_type), text(root, R.id.apnname_value),
                        text(root, R.id.mcc_value), text(root, R.id.mnc_value), text(root, R.id.arfcn_value),
                        text(root, R.id.lac_value), text(root, R.id.lte_rsrp_value)));
        assertTrue(shown, shown.contains("Band Information"));

        // NR (SA) on NR-ARFCN 632628 is n78: 3300 MHz + 15 kHz a channel above 620000, TDD
        report(TelephonyManager.NETWORK_TYPE_NR, nr(true, 632628));
        Device.idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("n78", "632628", "3489.4", "3489.4"), band(screen));
        assertEquals(View.GONE, root.findViewById(R.id.channel_width_value).getVisibility());

        // WCDMA (HSPA+) on UARFCN 10788 is band I: 5 channels a MHz, 190 MHz duplex
        report(TelephonyManager.NETWORK_TYPE_HSPAP, wcdma(true, 10788));
        Device.idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("I", "9838", "1967.6", "2157.6"), band(screen));

        // GSM on ARFCN 60 is P-GSM 900: 935.2 MHz + 0.2 MHz a channel after ARFCN 1, 45 MHz duplex
        report(TelephonyManager.NETWORK_TYPE_GSM, gsm(true, 60));
        Device.idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("P-GSM 900", "60", "902", "947"), band(screen));
        Device.screen(screen, "band-frequency-gsm");
        leave(screen);
    }

    @Test
    public void bandScreenShowsNsOutsideTheTableAndHidesTheApnTheDeviceDoesNotReport() throws Exception {
        // EARFCN 3600 lies in band 8; 9900 lies in no band of the table
        report(TelephonyManager.NETWORK_TYPE_LTE, lte(true, 1234567, 3001, 9900, -95));
        Activity screen = fromMenu(R.id.menu_band_frequency);
        Device.idle(Duration.ofSeconds(1));
        View root = screen.getWindow().getDecorView();
        assertEquals(Arrays.asList("NS", "NS", "NS", "NS"), band(screen));
        assertEquals(View.GONE, root.findViewById(R.id.channel_width_value).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.apnname_value).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.apn_name_type_text).getVisibility());

        report(TelephonyManager.NETWORK_TYPE_LTE, lte(true, 1234567, 3001, 3600, -95));
        Device.idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("B8", "21600", "895", "940"), band(screen));
        leave(screen);
    }

    @Test
    public void ongoingResultsPanelShowsTheServingCellAndFollowsAHandover() throws Exception {
        report(TelephonyManager.NETWORK_TYPE_LTE, lte(true, 1234567, 3001, 1300, -95));
        // while a test runs the test service is up, and its notification opens the live results
        Device.create(CallTestService.class);
        new NotificationHandler(Device.app()).getServiceNotification().contentIntent.send();
        Activity screen = Device.follow();
        assertTrue(String.valueOf(screen), screen instanceof OngoingResultsActivity);
        View root = screen.getWindow().getDecorView();
        assertEquals(Arrays.asList("Vodafone UK", "LTE", "234", "15", "1300", "3001", "135", "4822", "1234567", "-95", "-10", "12", "9"),
                Arrays.asList(text(root, R.id.opname_value), text(root, R.id.network_type), text(root, R.id.mcc_value),
                        text(root, R.id.mnc_value), text(root, R.id.arfcn_value), text(root, R.id.lac_value),
                        text(root, R.id.cid_value), text(root, R.id.lte_enb_value), text(root, R.id.eci_value),
                        text(root, R.id.lte_rsrp_value), text(root, R.id.lte_rsrq_value), text(root, R.id.psc_value),
                        text(root, R.id.rnc_value)));
        Device.screen(screen, "ongoing-results-lte");

        // handover to 3G: the monitor's listener brings the new cell to the panel, the LTE fields go to "NS"
        report(TelephonyManager.NETWORK_TYPE_HSPAP, wcdma(true, 10788));
        Device.idle(Duration.ofSeconds(2));
        Device.screen(screen, "ongoing-results-3g");
        assertEquals(Arrays.asList("HSPA+", "410", "4321", "12", "77", "10788", "-88", "NS", "NS"),
                Arrays.asList(text(root, R.id.network_type), text(root, R.id.lac_value), text(root, R.id.cid_value),
                        text(root, R.id.rnc_value), text(root, R.id.psc_value), text(root, R.id.arfcn_value),
                        text(root, R.id.eci_value), text(root, R.id.lte_rsrp_value), text(root, R.id.lte_enb_value)));
    }
}
