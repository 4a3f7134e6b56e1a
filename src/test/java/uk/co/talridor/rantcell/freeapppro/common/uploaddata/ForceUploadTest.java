package uk.co.talridor.rantcell.freeapppro.common.uploaddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.ForceUploadService;
import uk.co.talridor.rantcell.freeapppro.common.service.gcm.FcmMessageHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;

/**
 * The FCM RemoteUpload command: FcmMessageHandler enqueues ForceUploadService behind its account check, and
 * the worker takes a failed campaign to the backend's time-usage check (refused, as every licence answer is).
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUploadTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        Device.prefs().edit().putString("Email", "tester@example.org").commit();
        Device.runWorkers();
    }

    @Test
    public void remoteUploadForASignedOutDeviceEnqueuesNothing() throws Exception {
        FcmMessageHandler handler = Robolectric.buildService(FcmMessageHandler.class).create().get();
        handler.onMessageReceived(new RemoteMessage.Builder("backend").addData("RemoteUpload", "true").build());
        Device.idle(Duration.ofSeconds(1));

        assertTrue(WorkManager.getInstance(Device.app()).getWorkInfosForUniqueWork("AUUP").get().isEmpty());
    }

    @Test
    public void forceUploadTakesTheFailedCampaignToTheRefusedTimeCheck() throws Exception {
        Database db = Database.createDatabase(Device.app(), "Forced drive");
        long start = System.currentTimeMillis() - 60000;
        db.setCampaignConfig("Forced drive", start, start + 30000, "", 1, 0, false, "127.0.0.1", 32, null, null, null,
                null, 0, 1, 0, null, null, null, 0, null, 0, null, null, 0, 1, 0, false, true, false, null, null, 0,
                false, false, "");
        db.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
        db.closeDatabase();
        int before = checks();

        // as FcmMessageHandler.tryToUploadTheFailedCampaign enqueues it
        WorkManager.getInstance(Device.app()).enqueueUniqueWork("AUUP", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(ForceUploadService.class).build());
        for (int i = 0; i < 100 && checks() == before; i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        assertEquals(before + 1, checks());
        // the start is recorded, so FcmMessageHandler turns away further requests for 70 s
        assertNotEquals("0", SessionManagement.getSessionManagement(Device.app()).getForceUpload());
        Thread.sleep(500);
        Device.idle(Duration.ofMillis(500));
        assertFalse(Device.prefs().getBoolean("canSend", true));
        assertTrue(Device.servers().backendHttp.received().stream().map(r -> r.path).collect(Collectors.toList())
                .stream().noneMatch("/service/testresults"::equals));
        Database check = Database.openDatabase(Device.app(), "Forced drive.db");
        try (android.database.Cursor c = check.getConfigCursor()) {
            c.moveToFirst();
            assertEquals("UPLOAD_FAILED", Database.getCampaignStatus(c));
        }
        check.closeDatabase();
    }

    private static int checks() throws Exception {
        return (int) Device.servers().backendHttp.received().stream()
                .filter(r -> r.path.equals("/service/checktimeusage")).count();
    }
}
