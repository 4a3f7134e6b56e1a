package uk.co.talridor.rantcell.freeapppro.common.uploaddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.ForceUploadService;
import uk.co.talridor.rantcell.freeapppro.common.service.gcm.FcmMessageHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;

/**
 * Job 19, the FCM RemoteUpload command: FcmMessageHandler enqueues ForceUploadService behind its
 * account check, the worker takes a failed campaign to the backend's time-usage check (refused,
 * as every licence answer is), and UploadTestData's upload that the check guards posts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> checks = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private HttpServer backend;

    @Before
    public void start() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/service/checktimeusage")) checks.add(body);
            if (path.equals("/service/testresults")) results.add(body);
            exchange.sendResponseHeaders(path.equals("/service/checktimeusage") ? 402 : 200, -1);
            exchange.close();
        });
        backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("url_address", "http://127.0.0.1:" + backend.getAddress().getPort())
                .putString("Email", "tester@example.com")
                .commit();
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName())
                .setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    @After
    public void stopBackend() {
        backend.stop(0);
    }

    private String failedCampaign(String name) {
        Database db = Database.createDatabase(app, name);
        long start = System.currentTimeMillis() - 60000;
        db.setCampaignConfig(name, start, start + 30000, "", 1, 0, false, "127.0.0.1", 32, null, null, null, null,
                0, 1, 0, null, null, null, 0, null, 0, null, null, 0, 1, 0, false, true, false, null, null, 0,
                false, false, "");
        db.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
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

    private String await(BlockingQueue<String> queue, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = queue.poll(100, TimeUnit.MILLISECONDS);
            if (s != null) return s;
        }
        return null;
    }

    @Test
    public void remoteUploadForASignedOutDeviceEnqueuesNothing() throws Exception {
        FcmMessageHandler handler = Robolectric.buildService(FcmMessageHandler.class).create().get();
        handler.onMessageReceived(new RemoteMessage.Builder("backend").addData("RemoteUpload", "true").build());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("AUUP").get().isEmpty());
    }

    @Test
    public void forceUploadTakesTheFailedCampaignToTheRefusedTimeCheck() throws Exception {
        String db = failedCampaign("Drive1");
        // As FcmMessageHandler.tryToUploadTheFailedCampaign enqueues it.
        WorkManager.getInstance(app).enqueueUniqueWork("AUUP", null,
                new OneTimeWorkRequest.Builder(ForceUploadService.class).build());

        assertEquals("{\"UserInfo\":{\"UserEmail\":\"tester@example.com\"}}", await(checks, 30));
        // The start is recorded, so FcmMessageHandler turns away further requests for 70 s.
        assertNotEquals("0", SessionManagement.getSessionManagement(app).getForceUpload());
        assertNull(await(results, 3));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("canSend", true));
        assertEquals("UPLOAD_FAILED", status(db));
    }

    @Test
    public void uploadPastTheTimeCheckSendsTheFailedCampaignAsCompleted() throws Exception {
        String db = failedCampaign("Drive1");
        UploadTestData upload = new UploadTestData(app);

        // What EligibityAsyncTask runs once the backend grants the time.
        upload.new MyTask(app, db, "Drive1").execute();

        String posted = await(results, 30);
        assertNotNull(posted);
        assertTrue(posted, posted.contains("\"UsersTestName\":\"Drive1\"") && posted.contains("\"Status\":\"COMPLETED\""));
        for (int i = 0; i < 50 && !status(db).equals("UPLOADED"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("UPLOADED", status(db));
    }
}
