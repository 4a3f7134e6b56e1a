package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;

/**
 * Job 21: starting a campaign enqueues MasterWorker, which runs MasterThreadService's passive
 * logging into a private CSV file.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CallTestService> service;

    @After
    public void stopLogging() {
        // Nothing in the app clears the flag the logger loops on; the test does, and ends the campaign.
        ApplicationSettings.putPref("true", false);
        if (service != null) service.get().abortCampaign();
    }

    @Test
    public void campaignStartBeginsThePassiveLog() throws Exception {
        // The log files are handed to FTP when the logger stops: keep that on this machine.
        MasterThreadService.neo2FtpHostName = "127.0.0.1";
        CSVtoS3.neo2FtpHostName = "127.0.0.1";
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName())
                .setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));

        CampaignConfig campaign = new CampaignConfig(app);
        campaign.campaignName = "Passive1";
        campaign.pingHost = "127.0.0.1";
        service = Robolectric.buildService(CallTestService.class, new Intent(app, CallTestService.class)
                .setAction(CallTestService.ACTION_START_TEST)
                .putExtra(CallTestService.EXTRA_CONFIG, campaign)).create().startCommand(0, 1);

        File log = null;
        for (int i = 0; i < 300 && log == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            File[] files = app.getFilesDir().listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.getName().endsWith(".csv")
                        && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).startsWith("TimeStamp,NetworkData"))
                    log = f;
            }
        }
        assertNotNull(log);
    }
}
