package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.R;

/**
 * The service-mode settings (ServiceModePref, with the overlay permission the settings screen asks for): the
 * campaign's floating status window and the Samsung service-mode capture through a root shell, which on a phone
 * without the Samsung RIL app (or without root) gets nothing back; and the FloatingWindow service's overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceModeRunTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        Device.prefs().edit().putBoolean("ServiceModePref", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void campaignShowsItsStatusWindowAndRemovesItAtTheEnd() throws Exception {
        CampaignConfig config = CampaignRun.config("servicemode");
        config.phoneNumber = "+441632960001"; // no operator registered: the call test ends at once
        config.callDuration = 1;
        CampaignRun run = CampaignRun.start(config);
        View[] popup = {null};

        Database db = run.finish(() -> {
            if (popup[0] == null && !overlays().isEmpty()) {
                popup[0] = overlays().get(0);
            }
        }, 30);

        // what the window showed last, before the campaign's end took it away
        assertEquals("Call Test", ((TextView) popup[0].findViewById(R.id.currenttestTxt)).getText().toString());
        assertEquals("1/1", ((TextView) popup[0].findViewById(R.id.iterationTxt)).getText().toString());
        assertEquals("Setup Time Took(ms) : 0 Result :NO_NETWORK",
                ((TextView) popup[0].findViewById(R.id.DetailsTxt)).getText().toString());
        assertTrue(overlays().isEmpty());
        Database.CallTestResults calls = (Database.CallTestResults) db.getResults(CampaignConfig.TestType.CALL_TEST);
        assertEquals(ProgressHandler.CallResult.NO_NETWORK, calls.iterations.get(0).status);
        db.closeDatabase();
    }

    @Test
    public void floatingWindowShowsItsAbortButtonAndClosesOnIt() {
        FloatingWindow window = Robolectric.buildService(FloatingWindow.class,
                new Intent(Device.app(), FloatingWindow.class)).create().get();
        assertEquals(1, overlays().size());

        overlays().get(0).findViewById(R.id.btnAbort).performClick();

        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(window).isStoppedBySelf());
    }

    @Test
    public void floatingWindowsAbortButtonAbortsTheRunningCampaign() throws Exception {
        CampaignConfig config = CampaignRun.config("floating abort");
        config.pingHost = "127.0.0.1";
        config.iterations = 60; // a minute and more of pings, had nothing aborted it
        CampaignRun run = CampaignRun.start(config);
        FloatingWindow window = Robolectric.buildService(FloatingWindow.class,
                new Intent(Device.app(), FloatingWindow.class)).create().get();
        Device.idle(Duration.ofMillis(500));

        window.abort.performClick();

        Database db = run.finish(() -> { }, 30);
        assertTrue(Database.getCampaignStatus(db.getConfigCursor()).startsWith("ABORTED"));
        db.closeDatabase();
    }

    /** The windows with the popup's abort button (the others are the activities' own). */
    private static List<View> overlays() {
        WindowManager wm = (WindowManager) Device.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> popups = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.btnAbort) != null) {
                popups.add(view);
            }
        }
        return popups;
    }
}
