package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.talridor.rantcell.freeapppro.common.service.AutoUploadService;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/**
 * Jobs 11 and 19: the auto-upload alarm and AutoUploadService take finished campaigns to the
 * backend's time-usage check, which (as a licence answer) refuses; the upload that the check
 * guards is started the way EligibityAsyncTask starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> checks = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private HttpServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/service/checktimeusage")) checks.add(body);
            if (path.equals("/service/testresults")) results.add(body);
            // The time-usage check is refused, as the backend stand-in refuses every licence answer.
            exchange.sendResponseHeaders(path.equals("/service/checktimeusage") ? 402 : 200, -1);
            exchange.close();
        });
        backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("url_address", "http://127.0.0.1:" + backend.getAddress().getPort())
                .putString("Email", "tester@example.com")
                .commit();
    }

    @After
    public void stopBackend() {
        backend.stop(0);
    }

    private String campaign(String name, Database.TestStatus status) {
        Database db = Database.createDatabase(app, name);
        long start = System.currentTimeMillis() - 60000;
        db.setCampaignConfig(name, start, start + 30000, "", 1, 0, false, "127.0.0.1", 32, null, null, null, null,
                0, 1, 0, null, null, null, 0, null, 0, null, null, 0, 1, 0, false, true, false, null, null, 0,
                false, false, "");
        if (status != null) db.setCampaignStatus(status);
        db.closeDatabase();
        return name + ".db";
    }

    private String status(String dbName) {
        Database db = Database.openDatabase(app, dbName);
        Cursor c = db.getConfigCursor();
        c.moveToFirst();
        String status = Database.getCampaignStatus(c);
        c.close();
        db.closeDatabase();
        return status;
    }

    private void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }

    private String await(BlockingQueue<String> queue, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = queue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (s != null) return s;
        }
        return null;
    }

    @Test
    public void autoUploadAlarmTakesTheFinishedCampaignToTheRefusedTimeCheck() throws Exception {
        String db = campaign("Drive1", Database.TestStatus.COMPLETED);
        new AlarmManagerBroadcastReceiver().SetAlarmForAutoUpload(app, System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AutoUploadBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();

        assertEquals("{\"UserInfo\":{\"UserEmail\":\"tester@example.com\"}}", await(checks, 30));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < 50 && !prefs.contains("canSend"); i++) idle();
        assertFalse(prefs.getBoolean("canSend", true));
        assertNull(await(results, 3));
        assertEquals("COMPLETED", status(db));
    }

    @Test
    public void autoUploadServiceTakesEachFinishedCampaignToTheTimeCheck() throws Exception {
        campaign("Drive1", Database.TestStatus.COMPLETED);
        campaign("Drive2", Database.TestStatus.UPLOAD_FAILED);
        campaign("Drive3", null);   // still executing
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName())
                .setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));

        // As ForegroundService enqueues it every five minutes.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(AutoUploadService.class).build());

        assertNotNull(await(checks, 30));
        assertNotNull(await(checks, 30));
        assertNull(await(checks, 3));
        assertNull(results.poll());
    }

    @Test
    public void uploadPastTheTimeCheckPostsTheCampaignAndMarksItUploaded() throws Exception {
        String db = campaign("Drive1", Database.TestStatus.COMPLETED);
        AutoUploadBroadcastReceiver receiver = new AutoUploadBroadcastReceiver();
        receiver.onReceive(app, null, "Drive1", db);
        assertNotNull(await(checks, 30));

        // What EligibityAsyncTask runs once the backend grants the time.
        receiver.new MyTask(app, db, "Drive1").execute();

        String posted = await(results, 30);
        assertNotNull(posted);
        assertTrue(posted, posted.contains("\"UsersTestName\":\"Drive1\"") && posted.contains("\"Status\":\"COMPLETED\""));
        for (int i = 0; i < 50 && !status(db).equals("UPLOADED"); i++) idle();
        assertEquals("UPLOADED", status(db));
    }
}
