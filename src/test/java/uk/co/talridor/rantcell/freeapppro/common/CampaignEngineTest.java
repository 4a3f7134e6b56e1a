package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivityTest.newTest;
import static uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivityTest.ok;
import static uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivityTest.row;
import static uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivityTest.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import org.apache.ftpserver.FtpServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ScheduleConfigures;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/**
 * The engine: CallTestService runs the campaign it is started with through Campaign,
 * each test type through its class against this machine, and records the results in the campaign's database.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CampaignEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void boot() throws Exception {
        Device.boot();
    }

    /**
     * Start on the new-test tab: CallTestService runs the typed ping campaign (PING_TEST, /system/bin/ping)
     * while the live results show.
     */
    @Test
    public void pingCampaignStartedFromTheNewTestTab() throws Exception {
        Activity screen = newTest();
        AlertDialog d = row(screen, 0);
        type(d, R.id.campaign_name_edit, "ping run");
        ok(d);
        d = row(screen, 2);
        type(d, R.id.delay_edit, "1");
        ok(d);
        d = row(screen, 3);
        type(d, R.id.host_edit, "127.0.0.1");
        type(d, R.id.packet_size, "56");
        ok(d);
        shadowOf(screen).clickMenuItem(R.id.starttest);
        assertTrue(Device.follow() instanceof OngoingResultsActivity);
        assertTrue(screen.isFinishing());

        CallTestService service = runCampaign();
        assertTrue(shadowOf(service).isStoppedBySelf());
        Database db = Database.openDatabase(Device.app(), "ping run.db");
        try (Cursor c = db.getConfigCursor()) {
            assertEquals("127.0.0.1", Database.getCampaignConfig(c).pingHost);
            assertEquals("127.0.0.1", Database.getPingResolvedIp(c));
        }
        Database.PingResults ping = (Database.PingResults) db.getResults(CampaignConfig.TestType.PING_TEST);
        assertEquals(1, ping.iterations.size());
        assertEquals("OK", ping.iterations.get(0).status);
        assertEquals(4, ping.sent);
        assertEquals(4, ping.received);
        db.closeDatabase();
    }

    /**
     * SPEED_TEST, set up as a weekly schedule entry sets it up (ScheduleConfigures): a 1 MiB download from and a 1 MiB
     * upload to the FTP server on 127.0.0.1:21, as the user the entry names.
     */
    @Test
    public void ftpSpeedTestAsAScheduleSetsItUp() throws Exception {
        File home = folder.newFolder("ftp");
        Files.write(new File(home, "1mb.txt").toPath(), new byte[1 << 20]);
        runScheduledFtpCampaign(home, new JSONObject().put("CampaignName", "ftp run").put("FtpPassword", "secret")
                .put("SavePassword", "true").put("UploadFileSize", "1"));

        Database db = Database.openDatabase(Device.app(), "ftp run.db");
        Database.SpeedTestResult ftp = (Database.SpeedTestResult) db.getResults(CampaignConfig.TestType.SPEED_TEST);
        assertEquals("OK", ftp.dlResult.iterations.get(0).status);
        assertEquals("OK", ftp.ulResult.iterations.get(0).status);
        try (Cursor c = db.getConfigCursor()) {
            assertEquals(1 << 20, Database.getFtpDownloadSize(c));
        }
        db.closeDatabase();
        File[] uploads = home.listFiles((dir, name) -> name.endsWith("upload_SpeedTest_Thread_1.dat"));
        assertEquals(1, uploads.length);
        assertTrue(uploads[0].length() > 0);
    }

    /** A transfer that fails is an iteration whose result is the server's answer; the campaign still ends. */
    @Test
    public void refusedFtpLoginIsTheIterationsResult() throws Exception {
        runScheduledFtpCampaign(folder.newFolder("ftp"), new JSONObject().put("CampaignName", "ftp refused")
                .put("FtpPassword", "wrong"));

        Database db = Database.openDatabase(Device.app(), "ftp refused.db");
        Database.SpeedTestResult ftp = (Database.SpeedTestResult) db.getResults(CampaignConfig.TestType.SPEED_TEST);
        assertEquals(1, ftp.dlResult.iterations.size());
        String status = ftp.dlResult.iterations.get(0).status;
        assertTrue(status, status.startsWith("Login failed: 530"));
        assertTrue(ftp.ulResult.iterations.isEmpty());
        try (Cursor c = db.getConfigCursor()) {
            assertEquals("COMPLETED", Database.getCampaignStatus(c));
        }
        db.closeDatabase();
    }

    /** An FTP speed test stopped in the seconds before its transfer starts still gives its result; the campaign closes. */
    @Test
    public void ftpSpeedTestAbortedBeforeItsTransferClosesTheCampaign() throws Exception {
        FtpServer server = Device.ftp(folder.newFolder("ftp"), "speed", "secret");
        try {
            ScheduleConfigures.startTest(new ScheduleConfigures().configureTest(new CampaignConfig(Device.app()),
                    new JSONObject().put("CampaignName", "ftp aborted").put("FtpPassword", "secret")
                            .put("Iterations", "1").put("Delay", "1").put("FtpServer", "127.0.0.1").put("FtpUser", "speed")
                            .put("FilePath", "1mb.txt").put("FtpConnections", "1"), Device.app()), Device.app());
            Device.follow();
            CallTestService service = Device.service(CallTestService.class);
            Object campaign = ReflectionHelpers.getField(service, "mCampaign");
            for (int i = 0; i < 200; i++) {
                Object test = ReflectionHelpers.getField(campaign, "mCurrentTest");
                if (test != null && test.getClass().getSimpleName().equals("SpeedTest")) {
                    break;
                }
                Device.idle(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            ((CallTestBinder) service.onBind(null)).abortCampaign();
            for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
                Device.idle(Duration.ofMillis(500));
                Thread.sleep(100);
            }
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            server.stop();
        }
        Database db = Database.openDatabase(Device.app(), "ftp aborted.db");
        Database.SpeedTestResult ftp = (Database.SpeedTestResult) db.getResults(CampaignConfig.TestType.SPEED_TEST);
        assertEquals("ABORTED", ftp.dlResult.iterations.get(0).status);
        db.closeDatabase();
    }

    /** Runs as a schedule does the entry's FTP campaign: 1 iteration, 1 s delay, 1mb.txt as "speed" on 127.0.0.1:21. */
    private static void runScheduledFtpCampaign(File home, JSONObject entry) throws Exception {
        FtpServer server = Device.ftp(home, "speed", "secret");
        try {
            entry.put("Iterations", "1").put("Delay", "1").put("FtpServer", "127.0.0.1").put("FtpUser", "speed")
                    .put("FilePath", "1mb.txt").put("FtpConnections", "1");
            ScheduleConfigures.startTest(new ScheduleConfigures().configureTest(new CampaignConfig(Device.app()), entry,
                    Device.app()), Device.app());
            assertTrue(shadowOf(runCampaign()).isStoppedBySelf());
        } finally {
            server.stop();
        }
    }

    /** HTTPSPEED_TEST typed on the new-test tab: 1 MiB from the :5551 server, then a 100 KiB upload to it. */
    @Test
    public void httpSpeedTestStartedFromTheNewTestTab() throws Exception {
        Activity screen = newTest();
        AlertDialog d = row(screen, 0);
        type(d, R.id.campaign_name_edit, "http run");
        ok(d);
        d = row(screen, 2);
        type(d, R.id.delay_edit, "1");
        ok(d);
        d = row(screen, 4);
        d.findViewById(R.id.upload_checkbox).performClick();
        type(d, R.id.upload_size_edit, "100");
        d.findViewById(R.id.upload_size_btn).performClick();
        ok(d);
        shadowOf(screen).clickMenuItem(R.id.starttest);
        assertTrue(shadowOf(runCampaign()).isStoppedBySelf());

        Database db = Database.openDatabase(Device.app(), "http run.db");
        try (Cursor c = db.getConfigCursor()) {
            CampaignConfig config = Database.getCampaignConfig(c);
            assertEquals("http://127.0.0.1:5551/1mb.txt", config.httpServer);
            assertEquals("http://127.0.0.1:5551/upload", config.httpUploadServer);
            assertEquals(100 * 1024, config.httpUploadFileSize);
            assertEquals(1 << 20, Database.getHttpDownloadSize(c));
        }
        Database.HttpSpeedTestResult http =
                (Database.HttpSpeedTestResult) db.getResults(CampaignConfig.TestType.HTTPSPEED_TEST);
        assertEquals("OK", http.dlResult.iterations.get(0).status);
        assertEquals("OK", http.ulResult.iterations.get(0).status);
        db.closeDatabase();
    }

    /** Two HTTP connections, one refused at once while the other still downloads: the upload waits for both. */
    @Test
    public void httpUploadWaitsForEveryDownloadConnection() throws Exception {
        AtomicInteger gets = new AtomicInteger();
        AtomicLong downloaded = new AtomicLong(), uploaded = new AtomicLong();
        try (Http server = new Http(0, null, x -> {
            if (x.path.equals("/upload")) {
                uploaded.compareAndSet(0, System.nanoTime());
                x.respond(200, null, "text/plain", x.countBody() + " bytes received");
            } else if (gets.getAndIncrement() == 0) {
                x.respond(503, "Service Unavailable", "text/plain", "busy");
            } else { // 10 KiB over 10 s
                OutputStream out = x.respond(200, null, "text/plain", 10 << 10);
                for (int i = 0; i < 10; i++) {
                    out.write(new byte[1 << 10]);
                    out.flush();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                downloaded.set(System.nanoTime());
            }
        })) {
            CampaignConfig config = new CampaignConfig(Device.app());
            config.campaignName = "two connections";
            config.httpServer = "http://127.0.0.1:" + server.port() + "/10kb.txt";
            config.httpUploadServer = "http://127.0.0.1:" + server.port() + "/upload";
            config.httpConnections = 2;
            config.httpUploadFileSize = 1 << 10;
            Device.app().startService(new Intent(Device.app(), CallTestService.class)
                    .setAction(CallTestService.ACTION_START_TEST).putExtra(CallTestService.EXTRA_CONFIG, config));
            assertTrue(shadowOf(runCampaign()).isStoppedBySelf());
        }
        assertTrue(downloaded.get() != 0);
        assertTrue(uploaded.get() > downloaded.get());
    }

    /** GPS on but without a fix yet, the network provider with one: the campaign's rows are recorded at the network fix. */
    @Test
    public void rowsTakeTheNetworkFixWhenGpsHasNone() throws Exception {
        LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(lm).simulateLocation(fix);
        CampaignUploadTest.ping("network fix").closeDatabase();

        SQLiteDatabase db = Device.app().openOrCreateDatabase(Device.prefs().getString("dbName", null), Context.MODE_PRIVATE, null);
        try (Cursor rows = db.rawQuery("SELECT DISTINCT coordinate FROM campaign_events_row", null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("48.85/2.35", rows.getString(0));
        } finally {
            db.close();
        }
    }

    /** Does the system's part and runs the campaign CallTestService was started with until it stops (at most 60 s). */
    static CallTestService runCampaign() throws InterruptedException {
        Device.follow();
        CallTestService service = Device.service(CallTestService.class);
        assertNotNull(service);
        for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
            Device.idle(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        return service;
    }
}
