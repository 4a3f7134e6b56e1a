package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.standin.StandInMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/** The running campaign's live screen, aborted from its menu, then its results opened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveResultsTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        ShortCampaign.phone();
    }

    @Test
    public void showsTheRunningTestAbortsItFromTheMenuAndOpensItsResults() throws Exception {
        CampaignConfig config = ShortCampaign.config("Live1");
        config.pingHost = null;
        config.httpServer = config.httpServer.replace("1mb.txt", "1.5gb.txt"); // the 1.5 GB file, timer ticked
        config.httpStopTime = 600;
        Activity live = ShortCampaign.start(config);
        assertTrue(live instanceof OngoingResultsActivity);

        TextView current = live.findViewById(R.id.httpdownload_current);
        for (int i = 0; i < 200 && !current.getText().toString().matches(".*[1-9].*"); i++) {
            ShortCampaign.tick();
        }
        String shown = Device.screen(live, "live-results");
        assertTrue(shown, shown.contains("Live1") && shown.contains("Stand-in Mobile") && shown.contains(config.httpServer));
        assertTrue(current.getText().toString(), current.getText().toString().matches(" *[0-9.]+ [KMG]bps") && current.getText().toString().matches(".*[1-9].*"));

        // the results open only once the campaign has ended
        shadowOf(live).clickMenuItem(R.id.resultsviewicon);
        assertSame(live, Device.follow());

        shadowOf(live).clickMenuItem(R.id.testrunningicon);
        String db = ShortCampaign.awaitEnd();
        Device.follow();
        shown = Device.screen(live, "live-results-aborted");
        assertTrue(shown, shown.contains("ABORTED"));
        shadowOf(live).clickMenuItem(R.id.resultsviewicon);
        Activity results = Device.follow();
        assertTrue(String.valueOf(results), results instanceof ResultsActivity);
        assertEquals(db, results.getIntent().getStringExtra(ResultsActivity.EXTRA_DBNAME));
        Database store = Database.openDatabase(results, db);
        try (Cursor c = store.getConfigCursor()) {
            assertEquals("ABORTED_UPLOAD_FAILED", Database.getCampaignStatus(c));
        }
        store.closeDatabase();
    }

    /** An outdoor SSV run's map marks the serving cell each second while the screen shows it, and stops once it is left. */
    @Test
    public void ssvMapMarksTheCellOnlyWhileShown() throws Exception {
        Device.prefs().edit().putBoolean("IsSsvEnabled", true).putBoolean("testRunningStatusnew", true).commit();
        Device.create(CallTestService.class); // the screen binds the test service
        ActivityController<OngoingResultsActivity> live = Robolectric.buildActivity(OngoingResultsActivity.class).setup();
        StandInMap map = StandInMap.create();
        live.get().onMapReady(map.map);
        live.pause().stop().restart().resume();
        Device.idle(Duration.ofSeconds(3));
        int marked = map.shapes(Marker.class).size();
        assertTrue(String.valueOf(marked), marked >= 3 && marked <= 5); // one chain, once a second

        live.pause().stop();
        marked = map.shapes(Marker.class).size();
        Device.idle(Duration.ofSeconds(5));
        assertEquals(marked, map.shapes(Marker.class).size());
    }

    /** A second of an iperf download at 512 Kbits, the unit iperf3 prints, is plotted as 0.5 Mbits. */
    @Test
    public void iperfKilobitSecondIsPlottedInMegabits() throws Exception {
        Device.prefs().edit().putBoolean("testRunningStatusnew", true).commit();
        CallTestService service = (CallTestService) Device.create(CallTestService.class); // the screen binds the test service
        OngoingResultsActivity live = Robolectric.buildActivity(OngoingResultsActivity.class).setup().get();
        CampaignConfig config = ShortCampaign.config("Iperf");
        config.pingHost = null;
        config.httpServer = null;
        config.iperfUrl = "127.0.0.1";
        CallTestBinder binder = (CallTestBinder) service.onBind(null);
        binder.onNewCampaign(config);
        binder.iperfEverySecData(System.currentTimeMillis(), true, "  64.0 K", "  512 Kbits");
        Device.idle(Duration.ofMillis(100));
        assertEquals(0.5f, live.download.getEntries().get(live.download.getEntryCount() - 1).getY(), 0);
    }
}
