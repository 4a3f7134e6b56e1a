package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

@RunWith(RobolectricTestRunner.class)
public class CampaignListActivityTest {
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void runAsyncTasksOnDemand() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void listsStoredCampaignsAndOpensOneInResults() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A campaign stored the way Campaign.handleBeginCampaign and closeCampaign store one.
        CampaignConfig c = new CampaignConfig(ctx);
        Database db = Database.createDatabase(ctx, "Drive");
        db.setCampaignConfig("Drive", System.currentTimeMillis(), 0, c.apn, c.iterations, c.delay,
                c.hasPsCallTest, c.pingHost, c.pingPacketSize, c.ftpServer, c.ftpUser, null,
                c.ftpFilePath, c.ftpFileSize, c.ftpConnections, c.ftpStopTime, c.httpServer,
                c.httpUploadServer, null, c.callDuration, c.smsPhoneNumber, c.smsWaitDuration,
                c.streamUrl, c.streamRes, c.httpUploadFileSize, c.httpConnections, c.httpStopTime,
                c.isSsvModeSelected, c.isDefaultFTPServer, c.isSurveyTest, c.webtestURL, c.iperfUrl,
                c.iperfDuration, c.isUploadSelectedForIperf, c.iperfIsUDPSelected, c.iperfBandwidth);
        db.setCampaignStatus(Database.TestStatus.COMPLETED);
        db.closeDatabase();
        String dbName = null;
        for (String name : ctx.databaseList())
            if (name.endsWith(".db"))
                dbName = name;
        // A database that holds no campaign is not listed.
        ctx.openOrCreateDatabase("notes.db", Context.MODE_PRIVATE, null).close();

        CampaignListActivity activity = Robolectric.buildActivity(CampaignListActivity.class).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.campaign_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Drive", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(dbName, next.getStringExtra(ResultsActivity.EXTRA_DBNAME));
    }
}
