package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults;

/**
 * IPERF_TEST run by the engine against Debian's iperf3 server on 127.0.0.1: IperfService runs the client it finds
 * as libiperf3.9.so in the app's native library folder, which the install here fills with a link to Debian's
 * iperf3 (the app's own build of iperf 3.9 is not in the tree). Each run measures download (-R) and then upload, and
 * the engine stores each direction's result and its per-second samples.
 */
@RunWith(RobolectricTestRunner.class)
public class IperfRunTest {

    /** Debian's iperf3 (package iperf3, /usr/bin/iperf3), found on the PATH. */
    private static final String IPERF3 = Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
            .map(dir -> new File(dir, "iperf3")).filter(File::canExecute).map(File::getPath).findFirst()
            .orElse("/usr/bin/iperf3");
    private Process server;
    private int port;

    @Before
    public void boot() throws Exception {
        Device.boot();
        CampaignRun.onLte();
        // the package manager's part: the app's native libraries unpacked into nativeLibraryDir
        File lib = new File(Device.app().getDataDir(), "lib");
        lib.mkdirs();
        File iperf = new File(lib, "libiperf3.9.so");
        iperf.delete();
        Files.createSymbolicLink(iperf.toPath(), new File(IPERF3).toPath());
        Device.app().getApplicationInfo().nativeLibraryDir = lib.getPath();
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(IPERF3, "-s", "-B", "127.0.0.1", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stop() {
        server.destroy();
    }

    @Test
    public void tcpDownloadThenUpload() throws Exception {
        Database db = run(false);

        // the results screen's reading: both directions, each with its per-second samples
        IperfResults results = (IperfResults) db.getResults(CampaignConfig.TestType.IPERF_TEST);
        assertEquals(2, results.iperfDetailsList.size());
        assertTrue(results.iperfDetailsList.get(0).isDownload);
        assertFalse(results.iperfDetailsList.get(1).isDownload);
        for (IperfResults.IperfDetails direction : results.iperfDetailsList) {
            assertEquals("OK", direction.status);
            assertFalse(direction.isUDP);
            assertFalse(direction.iperfBinaryDetailsList.isEmpty());
        }
        db.closeDatabase();
    }

    @Test
    public void udpDownloadThenUpload() throws Exception {
        Database db = run(true);

        for (ContentValues second : db.rows("campaign_events", "param = ?", new String[] {"IPERF_DL_TEST"}, null)) {
            assertTrue(second.getAsString("jitter"), second.getAsString("jitter").trim().matches("[0-9.]+"));
            assertTrue(second.getAsString("loss_VS_Total_DataGrams"),
                    second.getAsString("loss_VS_Total_DataGrams").matches("\\s*\\d+/\\d+ \\(.*%\\)\\s*"));
        }
        for (ContentValues second : db.rows("campaign_events", "param = ?", new String[] {"IPERF_UL_TEST"}, null)) {
            assertTrue(second.getAsString("loss_VS_Total_DataGrams"), second.getAsString("loss_VS_Total_DataGrams").matches("\\d+"));
        }
        db.closeDatabase();
    }

    @Test
    public void tcpResultHoldsTheSummaryRates() throws Exception {
        Database db = run(false);

        // each direction's stored result is iperf3's summary row (transfer and bit rate), not a -1 placeholder
        for (String direction : new String[] {"Iperf_Download_Result", "Iperf_Upload_Result"}) {
            ContentValues result = db.rows(direction, null, null, null).get(0);
            assertTrue(result.getAsString("TransferData"), result.getAsString("TransferData").matches("\\s*[0-9.]+ [KMG]?B"));
            assertTrue(result.getAsString("BitRate"), result.getAsString("BitRate").matches("\\s*[0-9.]+ [KMG]?bits"));
        }
        db.closeDatabase();
    }

    /**
     * One iteration of a second each way, as the iperf dialog configures it; checks each direction's stored result
     * and per-second samples (transfer and bit rate as iperf3 prints them) and returns the campaign's database.
     */
    private Database run(boolean udp) throws Exception {
        CampaignConfig config = CampaignRun.config(udp ? "iperf_udp" : "iperf_tcp");
        config.iperfUrl = "127.0.0.1";
        config.iperfport = String.valueOf(port);
        config.iperfDuration = 1;
        config.isUploadSelectedForIperf = true;
        config.iperfIsUDPSelected = udp;
        config.iperfBandwidth = "1";

        Database db = CampaignRun.start(config).finish(() -> { }, 90);

        for (String direction : new String[] {"Iperf_Download_Result", "Iperf_Upload_Result"}) {
            List<ContentValues> result = db.rows(direction, null, null, null);
            assertEquals(direction, 1, result.size());
            assertEquals("OK", result.get(0).getAsString("status"));
            assertEquals(udp ? 1 : 0, (int) result.get(0).getAsInteger("isTCPorUDP"));
        }
        for (String param : new String[] {"IPERF_DL_TEST", "IPERF_UL_TEST"}) {
            List<ContentValues> seconds = db.rows("campaign_events", "param = ?", new String[] {param}, null);
            assertFalse(param, seconds.isEmpty());
            for (ContentValues second : seconds) {
                assertTrue(second.getAsString("value"), second.getAsString("value").matches("\\s*[0-9.]+ [KMG]?B"));
                assertTrue(second.getAsString("BitRate"), second.getAsString("BitRate").matches("\\s*[0-9.]+ [KMG]?(bits|bps)"));
            }
        }
        return db;
    }
}
