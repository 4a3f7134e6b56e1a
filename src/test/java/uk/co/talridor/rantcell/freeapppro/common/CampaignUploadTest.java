package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.apache.ftpserver.FtpServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/**
 * At a campaign's end Campaign.closeCampaign hands the database to CSVtoS3, whose CSV files go to
 * the FTP server; its results go to the backend once the backend grants the time usage (the stand-in refuses, so the
 * campaign ends UPLOAD_FAILED), which AutoUploadBroadcastReceiver's upload then sends.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignUploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void boot() throws Exception {
        Device.boot();
        Device.prefs().edit().putString("Email", "tester@example.org").putBoolean("UploadPref", true).commit();
    }

    @Test
    public void campaignEndSendsItsCsvFilesToFtp() throws Exception {
        File home = folder.newFolder("ftp");
        FtpServer server = Device.ftp(home, "FTP_USERNAME", "FTP_PASSWORD");
        try {
            ping("csv run").closeDatabase();
            File[] csv = {};
            for (int i = 0; i < 100 && csv.length == 0; i++) {
                Thread.sleep(100);
                csv = home.listFiles((dir, name) -> name.matches("csv run_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_ping\\.csv"));
            }
            assertEquals(1, csv.length);
            String sent = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_8).replace("\r", "");
            assertTrue(sent, sent.startsWith("Host,Resolved IP,Sent,Received,Lost,Min RTT(ms),Avg RTT(ms),Max RTT(ms),"
                    + "Jitter(ms),Successful Iterations\n127.0.0.1,127.0.0.1,4,4,0,"));
            assertFalse(new File(Device.app().getFilesDir(), csv[0].getName()).exists()); // the phone's copy goes once sent
        } finally {
            server.stop();
        }
    }

    /** The time usage refused, the campaign ends UPLOAD_FAILED; the upload behind the check sends its database. */
    @Test
    public void uploadSendsTheCampaignsDatabase() throws Exception {
        Database db = ping("upload run");
        String name = Device.prefs().getString("dbName", null);
        long date;
        try (Cursor c = db.getConfigCursor()) {
            assertEquals("UPLOAD_FAILED", Database.getCampaignStatus(c));
            date = Database.getCampaignDate(c);
        }
        Database.PingResults ping = (Database.PingResults) db.getResults(CampaignConfig.TestType.PING_TEST);
        db.closeDatabase();
        assertFalse(Device.prefs().getBoolean("canSend", true));
        assertNull(posted());

        AutoUploadBroadcastReceiver receiver = new AutoUploadBroadcastReceiver();
        receiver.onReceive(Device.app(), null, "upload run", name);
        receiver.new MyTask(Device.app(), name, "upload run").execute(); // what EligibityAsyncTask runs on a 200
        String status = null;
        for (int i = 0; i < 100 && !"UPLOADED".equals(status); i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(50);
            status = AutoUploadTest.status(name);
        }
        assertEquals("UPLOADED", status);
        JSONObject sent = new JSONObject(posted());
        assertEquals("upload run", sent.getString("UsersTestName"));
        assertEquals("tester@example.org", sent.getString("UserEmail"));
        assertTrue(sent.getString("CampaignId").endsWith("/" + date));
        assertEquals("127.0.0.1", sent.getString("PingTest_Host"));
        JSONObject iteration = sent.getJSONArray("PingTest").getJSONObject(0);
        assertEquals(ping.iterations.get(0).status, iteration.getString("Status"));
        assertEquals(ping.sent, iteration.getInt("Sent"));
        assertEquals(ping.received, iteration.getInt("Received"));
    }

    /** With the backend down the upload leaves the campaign UPLOAD_FAILED, for the next auto-upload to retry. */
    @Test
    public void uploadToADownBackendKeepsUploadFailed() throws Exception {
        Database db = Database.createDatabase(Device.app(), "down run");
        long start = System.currentTimeMillis() - 60000;
        db.setCampaignConfig("down run", start, start + 30000, "", 1, 0, false, "127.0.0.1", 32, null, null, null, null,
                0, 1, 0, null, null, null, 0, null, 0, null, null, 0, 1, 0, false, true, false, null, null, 0,
                false, false, "");
        db.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
        db.closeDatabase();
        Device.prefs().edit().putString("url_address", "http://127.0.0.1:9").commit();

        AutoUploadBroadcastReceiver receiver = new AutoUploadBroadcastReceiver();
        receiver.onReceive(Device.app(), null, "down run", "down run.db");
        AutoUploadBroadcastReceiver.MyTask upload = receiver.new MyTask(Device.app(), "down run.db", "down run");
        upload.execute();
        for (int i = 0; i < 100 && upload.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(android.os.AsyncTask.Status.FINISHED, upload.getStatus());
        assertEquals("UPLOAD_FAILED", AutoUploadTest.status("down run.db"));
    }

    /** The first set of results the backend received (the campaign's own, not its events). */
    private static String posted() throws Exception {
        for (Http.Received r : Device.servers().backendHttp.received()) {
            if (r.path.equals("/service/testresults") && r.query == null) {
                return r.body;
            }
        }
        return null;
    }

    /** Runs a one-iteration ping campaign, started as NewCampaignActivity.startTest starts it, to its end. */
    static Database ping(String name) throws Exception {
        CampaignConfig config = new CampaignConfig(Device.app());
        config.campaignName = name;
        config.delay = 1;
        config.pingHost = "127.0.0.1";
        Device.app().startService(new Intent(Device.app(), CallTestService.class)
                .setAction(CallTestService.ACTION_START_TEST).putExtra(CallTestService.EXTRA_CONFIG, config));
        Device.app().startActivity(new Intent(Device.app(), OngoingResultsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(shadowOf(CampaignEngineTest.runCampaign()).isStoppedBySelf());
        return Database.openDatabase(Device.app(), Device.prefs().getString("dbName", null));
    }
}
