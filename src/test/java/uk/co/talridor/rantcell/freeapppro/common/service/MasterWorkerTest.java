package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.Device;

/**
 * Starting a campaign enqueues MasterWorker, which runs MasterThreadService's passive
 * logging into a private CSV file; it first sends to FTP the logs an earlier run left (a run that closes loses its
 * log: CSVtoS3 empties the private folder before the logger's own upload at the close).
 */
@RunWith(RobolectricTestRunner.class)
public class MasterWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CallTestService> service;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopLogging() {
        // a logger left going would write on into the next tests' phone
        ApplicationSettings.putPref("true", false);
        if (service != null) service.get().abortCampaign();
    }

    @Test
    public void campaignStartSendsTheLogAnEarlierRunLeftAndBeginsItsOwn() throws Exception {
        File home = folder.newFolder("ftp");
        FtpServer server = Device.ftp(home, MasterThreadService.neo2FtpUserName, MasterThreadService.neo2FtpPassword);
        try {
            MasterThreadService.neo2FtpHostName = "127.0.0.1";
            CSVtoS3.neo2FtpHostName = "127.0.0.1";
            File left = new File(app.getFilesDir(), "20240131_140509_earlier_TEST.csv");
            Files.write(left.toPath(), "TimeStamp,NetworkData\n14:05:10,LTE\n".getBytes(StandardCharsets.UTF_8));
            Device.runWorkers();

            startCampaign("Passive1");

            File log = null;
            for (int i = 0; i < 300 && (log == null || left.exists()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                File[] files = app.getFilesDir().listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (!f.equals(left) && f.getName().endsWith(".csv")
                            && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).startsWith("TimeStamp,NetworkData"))
                        log = f;
                }
            }
            assertNotNull(log);
            assertEquals("TimeStamp,NetworkData\n14:05:10,LTE\n",
                    new String(Files.readAllBytes(new File(home, left.getName()).toPath()), StandardCharsets.UTF_8));
            assertFalse(left.exists()); // the phone's copy goes once sent
        } finally {
            server.stop();
        }
    }

    /** A call that rings while the logger runs shows in its log's call events. */
    @Test
    public void callRingingWhileLoggingShowsInTheLog() throws Exception {
        Device.runWorkers();
        startCampaign("Passive2");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        String log = "";
        for (int i = 0; i < 300 && !log.contains(",Ringing,"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            File[] files = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".csv"));
            for (File f : files == null ? new File[0] : files) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                if (text.startsWith("TimeStamp,NetworkData")) { // the logger has begun: the phone rings
                    log = text;
                    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
                }
            }
        }
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(log.contains(",Ringing,"));
    }

    /** Starts a ping campaign as the app does; the logger starts beside it. */
    private void startCampaign(String name) {
        CampaignConfig campaign = new CampaignConfig(app);
        campaign.campaignName = name;
        campaign.pingHost = "127.0.0.1";
        service = Robolectric.buildService(CallTestService.class, new Intent(app, CallTestService.class)
                .setAction(CallTestService.ACTION_START_TEST)
                .putExtra(CallTestService.EXTRA_CONFIG, campaign)).create().startCommand(0, 1);
    }
}
