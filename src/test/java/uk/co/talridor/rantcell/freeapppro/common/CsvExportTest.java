package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.CsvExporter;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/**
 * The results screen's CSV export. The monthly allowance and the licence check (refused by the backend
 * stand-in) come first; CsvExporter, which they guard, writes a file per test type and hands them to a share app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CsvExportTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        ShortCampaign.phone();
        Device.prefs().edit().putString("Email", "tester@example.org").commit();
    }

    @Test
    public void exportIsRefusedByTheLicenceCheckAndWritesEachTestsFileBehindIt() throws Exception {
        ShortCampaign.start(ShortCampaign.config("Export1"));
        String db = ShortCampaign.awaitEnd();
        // ResultsActivity's licence client speaks HTTPS only: the backend as a phone reaches it
        Device.prefs().edit().putString("url_address", "https://" + Device.servers().deliveryReportHost()).commit();
        ResultsActivity results = (ResultsActivity) Device.launch(
                new Intent(Device.app(), ResultsActivity.class).putExtra(ResultsActivity.EXTRA_DBNAME, db));

        // no export allowance this month: the menu says so and asks nothing
        shadowOf(results).clickMenuItem(R.id.results_export);
        assertEquals("Export Limit Exceeded!", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(requested());

        // past the allowance (the alert the menu opens): the stand-in refuses the licence, nothing is exported
        results.ExportAlert();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Export Limit Alert", title(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NewCampaignActivityTest.await(() -> "Licence Expired".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals("Licence Expired", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(requested());
        assertEquals(0, Device.prefs().getInt("AppExportMonthLimit", 0));
        assertNull(shadowOf(Device.app()).peekNextStartedActivity());

        // past the licence check, as its answer starts the export: a file for each of the campaign's tests
        export(results, db);
        TreeMap<String, List<String>> files = csvFiles(results);
        assertEquals(files.keySet().toString(), 2, files.size());
        List<String> ping = files.get("ping.csv");
        assertEquals("Host,Resolved IP,Sent,Received,Lost,Min RTT(ms),Avg RTT(ms),Max RTT(ms),Jitter(ms),"
                + "Successful Iterations", ping.get(0));
        assertTrue(ping.get(1), ping.get(1).startsWith("127.0.0.1,127.0.0.1,4,4,0,"));
        List<String> http = files.get("http_speed.csv");
        assertEquals("Timestamp,Iteration,Host,Direction,Status,Avg(Bps),Peak(Bps),Total Bytes,Total Time(ms),"
                + "networkType", http.get(0));
        assertTrue(http.get(1), http.get(1).matches(".*,1,http://127.0.0.1:5551/1mb.txt,Download,OK,.*,LTE"));

        Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("RantCell " + Device.app().getPackageManager().getPackageInfo(Device.app().getPackageName(), 0)
                .versionName + " results: " + db.replace(".db", ""), share.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("uk.co.talridor.rantcell.freeapppro.provider", uris.get(0).getAuthority());
    }

    /** Every test type a campaign's config names gets its writer's file, with its header even without results. */
    @Test
    public void eachTestTypeHasItsFile() throws Exception {
        Database d = Database.createDatabase(Device.app(), "All");
        d.setCampaignConfig("All", System.currentTimeMillis(), 0, null, 1, 0, false, "127.0.0.1", 32, "127.0.0.1",
                "speed", null, "1mb.txt", 0, 1, 0, "http://127.0.0.1:5551/1mb.txt", "http://127.0.0.1:5551/upload",
                "+447700900001", 10, "+447700900002", 10, "http://127.0.0.1:5551/videos/RantcellLanding.mp4", "360p",
                0, 1, 0, false, false, false, "http://127.0.0.1:5551/", "127.0.0.1", 1, true, false, "");
        d.setCampaignStatus(Database.TestStatus.COMPLETED);
        d.closeDatabase();
        ResultsActivity results = (ResultsActivity) Device.launch(
                new Intent(Device.app(), ResultsActivity.class).putExtra(ResultsActivity.EXTRA_DBNAME, "All.db"));

        export(results, "All.db");
        TreeMap<String, List<String>> files = csvFiles(results);
        assertEquals(Arrays.asList("call.csv", "ftp_speed.csv", "http_speed.csv", "iperf.csv", "iperf_binary.csv",
                "ping.csv", "sms.csv", "stream.csv", "web.csv"), new ArrayList<>(files.keySet()));
        assertEquals("Phone Number,Attempted,Successful,Failed,Min Setup Time(ms),Avg Setup Time(ms),"
                + "Max Setup Time(ms)", files.get("call.csv").get(0));
        assertTrue(files.get("stream.csv").get(0).endsWith(",Lag Counts,Performance Rating,240p,360p,480p,720p,1080p,Higher"));
        assertTrue(files.get("iperf.csv").get(0).startsWith("Timestamp,Iteration,Host,Params,IsUDP,"));
        assertTrue(files.get("web.csv").get(0).startsWith("Timestamp,Iteration ID,Host,Web Response Time(ms),"));
        for (List<String> lines : files.values()) {
            assertEquals(1, lines.size());
        }
    }

    /** Runs CsvExporter as the licence answer starts it, to its end. */
    private static void export(ResultsActivity results, String db) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new CsvExporter(results, db, db.replace(".db", ""), new Database.CsvProgressListener() {
            public void setProgress(int progress) { }
            public void setMessageId(int messageId) { }
            public void setMax(int maxProgress) { }
            public void setMaxSteps(int maxSteps) { }
            public void finished() {
                done.countDown();
            }
        }).start();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        NewCampaignActivityTest.await(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
    }

    /** The export's files in the external cache, by writer name (what follows the campaign and date prefix). */
    private static TreeMap<String, List<String>> csvFiles(Activity activity) throws Exception {
        TreeMap<String, List<String>> files = new TreeMap<>();
        File[] all = activity.getExternalCacheDir().listFiles((dir, name) -> name.endsWith(".csv"));
        for (File f : all == null ? new File[0] : all) {
            files.put(f.getName().replaceFirst("^.*_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_", ""),
                    Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
        }
        return files;
    }

    private static String title(AlertDialog dialog) {
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static boolean requested() throws Exception {
        return Device.servers().backendHttps.received().stream().anyMatch(r -> r.toString()
                .equals("POST /service/checkuserexpiry {\"UserEmail\":\"tester@example.org\"}"));
    }
}
