package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.talridor.rantcell.freeapppro.common.service.AutoUploadService;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/**
 * The auto-upload alarm, the home screen's heartbeat and AutoUploadService take finished and failed
 * campaigns to the backend's time-usage check, which the stand-in refuses as every licence answer: nothing is sent and
 * the status stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        Device.prefs().edit().putString("Email", "tester@example.org").commit();
        Device.runWorkers();
    }

    @Test
    public void autoUploadAlarmTakesTheFinishedCampaignToTheRefusedTimeCheck() throws Exception {
        String db = campaign("Alarm drive", Database.TestStatus.COMPLETED);
        int before = requests("/service/checktimeusage").size();
        new AlarmManagerBroadcastReceiver().SetAlarmForAutoUpload(Device.app(), System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Device.app()
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AutoUploadBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();

        List<String> checks = await("/service/checktimeusage", before + 1);
        assertEquals("{\"UserInfo\":{\"UserEmail\":\"tester@example.org\"}}", checks.get(before));
        for (int i = 0; i < 50 && !Device.prefs().contains("canSend"); i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertFalse(Device.prefs().getBoolean("canSend", true));
        assertEquals(0, requests("/service/testresults").size());
        assertEquals("COMPLETED", status(db));
    }

    /** The home screen starts ForegroundService, whose first check enqueues AutoUploadService at once. */
    @Test
    public void homeScreensHeartbeatTakesTheFinishedCampaignToTheTimeCheck() throws Exception {
        campaign("Heartbeat drive", Database.TestStatus.COMPLETED);
        int before = requests("/service/checktimeusage").size();

        HomeSpeedTestTest.home();

        await("/service/checktimeusage", before + 1);
    }

    /** Only COMPLETED, ABORTED and failed uploads are taken; a campaign still executing is left. */
    @Test
    public void autoUploadServiceTakesOnlyFinishedCampaigns() throws Exception {
        campaign("Worker drive 1", Database.TestStatus.COMPLETED);
        campaign("Worker drive 2", Database.TestStatus.UPLOAD_FAILED);
        campaign("Worker drive 3", null); // still executing
        int before = requests("/service/checktimeusage").size();

        // as ForegroundService enqueues it every five minutes
        WorkManager.getInstance(Device.app()).enqueue(new OneTimeWorkRequest.Builder(AutoUploadService.class).build());

        await("/service/checktimeusage", before + 2);
        Thread.sleep(1500);
        Device.idle(Duration.ofSeconds(1));
        assertEquals(before + 2, requests("/service/checktimeusage").size());
        assertEquals(0, requests("/service/testresults").size());
    }

    static String campaign(String name, Database.TestStatus status) {
        Database db = Database.createDatabase(Device.app(), name);
        long start = System.currentTimeMillis() - 60000;
        db.setCampaignConfig(name, start, start + 30000, "", 1, 0, false, "127.0.0.1", 32, null, null, null, null,
                0, 1, 0, null, null, null, 0, null, 0, null, null, 0, 1, 0, false, true, false, null, null, 0,
                false, false, "");
        if (status != null) {
            db.setCampaignStatus(status);
        }
        db.closeDatabase();
        return name + ".db";
    }

    static String status(String dbName) {
        Database db = Database.openDatabase(Device.app(), dbName);
        try (Cursor c = db.getConfigCursor()) {
            c.moveToFirst();
            return Database.getCampaignStatus(c);
        } finally {
            db.closeDatabase();
        }
    }

    /** The bodies the backend received on path, oldest first. */
    static List<String> requests(String path) throws Exception {
        return Device.servers().backendHttp.received().stream().filter(r -> r.path.equals(path))
                .map(r -> r.body).collect(Collectors.toList());
    }

    /** Runs the phone until the backend has received count requests on path (at most 10 s). */
    static List<String> await(String path, int count) throws Exception {
        for (int i = 0; i < 100 && requests(path).size() < count; i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        List<String> got = requests(path);
        assertEquals(count, got.size());
        return got;
    }
}
