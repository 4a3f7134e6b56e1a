package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/**
 * Job 11: the home screen's ForegroundService heartbeat runs AutoUploadService, which takes each finished campaign to
 * the backend's time-usage check (refused, as every licence answer is); the upload that the check guards is started
 * as EligibityAsyncTask starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadHeartbeatTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        Device.prefs().edit().putString("Email", "drive@example.com").commit();
    }

    /** A finished campaign, as Campaign stores one. */
    private static String campaign(String name) {
        Database db = Database.createDatabase(Device.app(), name);
        long start = System.currentTimeMillis() - 60000;
        db.setCampaignConfig(name, start, start + 30000, "", 1, 0, false, "127.0.0.1", 32, null, null, null, null,
                0, 1, 0, null, null, null, 0, null, 0, null, null, 0, 1, 0, false, true, false, null, null, 0,
                false, false, "");
        db.setCampaignStatus(Database.TestStatus.COMPLETED);
        db.closeDatabase();
        return name + ".db";
    }

    private static String status(String dbName) {
        Database db = Database.openDatabase(Device.app(), dbName);
        Cursor c = db.getConfigCursor();
        c.moveToFirst();
        String status = Database.getCampaignStatus(c);
        c.close();
        db.closeDatabase();
        return status;
    }

    private static boolean received(int from, String request) throws Exception {
        List<Http.Received> all = Device.servers().backendHttp.received();
        return all.subList(from, all.size()).stream().anyMatch(r -> r.toString().startsWith(request));
    }

    @Test
    public void heartbeatTakesAFinishedCampaignToTheRefusedTimeCheck() throws Exception {
        String db = campaign("Drive1");
        int from = Device.servers().backendHttp.received().size();

        HomeSpeedTestTest.home(); // starts ForegroundService, whose first check enqueues AutoUploadService

        assertTrue(Device.waitFor(() -> Device.prefs().contains("canSend"), Duration.ofSeconds(20)));
        assertTrue(received(from, "POST /service/checktimeusage {\"UserInfo\":{\"UserEmail\":\"drive@example.com\"}}"));
        assertFalse(Device.prefs().getBoolean("canSend", true));
        assertFalse(received(from, "POST /service/testresults"));
        assertEquals("COMPLETED", status(db));
    }

    @Test
    public void uploadPastTheTimeCheckPostsTheCampaignAndMarksItUploaded() throws Exception {
        String db = campaign("Drive2");
        int from = Device.servers().backendHttp.received().size();

        new AutoUploadBroadcastReceiver().new MyTask(Device.app(), db, "Drive2").execute();

        assertTrue(Device.waitFor(() -> "UPLOADED".equals(status(db)), Duration.ofSeconds(20)));
        assertTrue(received(from, "POST /service/testresults"));
    }
}
