package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResultsFailed;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Database campaign(String name, long start) {
        Database db = Database.createDatabase(context, name);
        assertTrue(db.setCampaignConfig(name, start, 0, null, 2, 5, false, null, 32, null, null, null, null, 0, 1, 0,
                null, null, null, 0, null, 0, null, null, 0, 1, 0, false, true, false, null, "127.0.0.1", 10,
                false, false, ""));
        return db;
    }

    /** Iperf results and the failed-results queue read back what the iperf recorder stores. */
    @Test
    public void iperfResultsReadWhatTheRecorderStored() {
        Database db = campaign("Iperf", 1000L);
        db.addCampaignEvent(2000L, "51.5/-0.1", "IPERF_DL_TEST", "1.25 MB", 1, "IperfDownloadTest", "10.0 Mbps");
        db.addCampaignEvent(3000L, "51.5/-0.1", "IPERF_DL_TEST", "2.50 MB", 1, "IperfDownloadTest", "20.0 Mbps");
        assertEquals("3.75 MB,15.0 Mbps,-1,-1",
                db.addIperfResult(true, 1500L, 3500L, "OK", "3.75 MB", 1, "15.0 Mbps", "-1", "-1", false));

        IperfResults results = (IperfResults) db.getResults(CampaignConfig.TestType.IPERF_TEST);
        assertEquals(1, results.downloadIteration);
        assertEquals(1, results.dl_success);
        assertEquals(15.0, results.avgDownloadBitRate, 1e-9);
        assertEquals(3.75, results.totalDownloadTransfer, 1e-9);
        assertEquals(20.0, results.peakDownloadBitRate, 1e-9);
        assertEquals(0, results.uploadIteration);
        List<IperfResults.IperfBinaryDetails> samples = results.iperfDetailsList.get(0).iperfBinaryDetailsList;
        assertEquals(2, samples.size());
        assertEquals("", samples.get(0).secjitter);

        // The server took iteration 1: its failed row goes, the result stays.
        db.deleteFailedTableRow(context, "Iperf_Download_Result_Failed", 1);
        assertTrue(((IperfResultsFailed) db.getFailedResults(CampaignConfig.FailedTestType.IPERF_TEST_FAILED))
                .iperfDetailsList.isEmpty());
        assertEquals(1, ((IperfResults) db.getResults(CampaignConfig.TestType.IPERF_TEST)).downloadIteration);
        assertNull(db.getResults(CampaignConfig.TestType.PING_TEST));
        db.closeDatabase();
    }

    /** Status and sample ranges: the uploaders delete confirmed flags only from the failed copies. */
    @Test
    public void confirmedRangesLeaveTheRecordedEvents() {
        Database db = campaign("Drive", 5000L);
        for (int i = 0; i < 3; i++) {
            db.addCampaignEvent(6000L + i, "unknown/unknown", "DL_BYTERATE", "100", 1, "DownloadTest", "null");
            db.addCampaignEventFailed(6000L + i, "unknown/unknown", "DL_BYTERATE", "100", 1, "DownloadTest", "null");
        }
        List<android.content.ContentValues> failed = Database.getAllCampaignEventsFailed(db);
        db.deleteFailedTableWithRowCount(context, "campaign_events_failed", failed.get(0).getAsInteger("flag"),
                failed.get(1).getAsInteger("flag"));
        failed = Database.getAllCampaignEventsFailed(db);
        assertEquals(1, failed.size());
        assertEquals(6002L, (long) failed.get(0).getAsLong("timestamp"));

        db.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
        Cursor c = db.getConfigCursor();
        assertEquals("UPLOAD_FAILED", Database.getCampaignStatus(c));
        assertEquals(5000L, Database.getCampaignDate(c));
        assertEquals("Drive", Database.getCampaignConfig(c).campaignName);
        c.close();
        db.closeDatabase();
        assertEquals("Drive.db", Database.currentDb);
        Database.createDatabase(context, "Drive").closeDatabase();
        assertEquals("Drive_1.db", Database.currentDb);
    }
}
