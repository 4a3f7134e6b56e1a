package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.startedActivity;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.startedServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

/**
 * The non-stop loop. A campaign started with the non-stop box ticked is followed, a second after it closes,
 * by the next one under the run's name, until an abort ends the run; NonStopTest starts a run's campaign too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NonStopLoopTest {

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    /** The next campaign start the app asked for, or null. */
    private static CampaignConfig nextStart() {
        for (Intent i : startedServices()) {
            if (CallTestService.ACTION_START_TEST.equals(i.getAction()))
                return i.getParcelableExtra(CallTestService.EXTRA_CONFIG);
        }
        return null;
    }

    private static int campaignsEnded() {
        int ended = 0;
        for (Intent i : shadowOf(Device.app()).getBroadcastIntents()) {
            if ("Start View Results".equals(i.getAction()))
                ended++;
        }
        return ended;
    }

    /** Waits up to that many tenths of a second for the next campaign start, as the phone goes on running. */
    private static CampaignConfig awaitStart(int tenths) throws InterruptedException {
        CampaignConfig next = null;
        for (int i = 0; i < tenths && next == null; i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(100);
            next = nextStart();
        }
        return next;
    }

    /** Runs the campaign in CallTestService until it has closed. */
    private static void run(CampaignConfig config, boolean abort) throws Exception {
        int ended = campaignsEnded();
        CallTestService service = (CallTestService) Device.startService(new Intent(Device.app(), CallTestService.class)
                .setAction(CallTestService.ACTION_START_TEST).putExtra(CallTestService.EXTRA_CONFIG, config));
        if (abort) {
            for (int i = 0; i < 100 && !config.campaignName.equals(Device.prefs().getString("CampaignName", null)); i++)
                Thread.sleep(50); // the campaign has stored its name and begun
            ((CallTestBinder) service.onBind(null)).abortCampaign();
        }
        for (int i = 0; i < 450 && campaignsEnded() == ended; i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(ended + 1, campaignsEnded());
    }

    /** The user opens a row of the new-campaign list, fills its dialog and taps OK. */
    private static void setRow(Activity campaign, int row, int[] fields, String[] values, int tick) {
        shadowOf((ListView) campaign.findViewById(android.R.id.list)).performItemClick(row);
        Device.idle(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (tick != 0)
            ((CheckBox) dialog.findViewById(tick)).setChecked(true);
        for (int i = 0; i < fields.length; i++)
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(Duration.ofMillis(100));
    }

    @Test
    public void nonStopRunStartsTheNextCampaignUntilAborted() throws Exception {
        shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity campaign = NewCampaignActivityTest.newTest();
        setRow(campaign, 0, new int[] {R.id.campaign_name_edit}, new String[] {"Loop"}, 0);
        setRow(campaign, 1, new int[] {R.id.iterations_edit}, new String[] {"1"}, R.id.continuoustest_checkbox);
        setRow(campaign, 2, new int[] {R.id.delay_edit}, new String[] {"1"}, 0);
        setRow(campaign, 3, new int[] {R.id.host_edit, R.id.packet_size}, new String[] {"127.0.0.1", "56"}, 0);
        shadowOf(campaign).clickMenuItem(R.id.starttest);
        CampaignConfig first = nextStart();
        assertEquals("Loop", first.campaignName);
        assertTrue(Device.prefs().getBoolean("Nonstoptest", false));

        run(first, false);
        CampaignConfig second = awaitStart(100); // the next one a second after the last closed
        assertNotNull(second);
        assertTrue(second.campaignName, second.campaignName.matches("Loop_\\d{8}_\\d{2}\\.\\d{2}"));
        assertEquals("127.0.0.1", second.pingHost);

        run(second, true);
        assertFalse(Device.prefs().getBoolean("Nonstoptest", true));
        assertNull(awaitStart(20));
    }

    /**
     * A continuous-call run (DSlist) whose campaign closes on EDGE: the campaign closes, and the next number's
     * campaign starts once, 15 s later, with one run fewer left.
     */
    @Test
    public void continuousCallRunClosingOnEdgeStartsTheNextNumberOnce() throws Exception {
        shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setDataNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        Device.prefs().edit().putBoolean("DSEnabledCCT", true).putInt("DSTotalCount", 3)
                .putString("DSlist", "111-A,222-B").commit();
        CampaignConfig config = new CampaignConfig(Device.app());
        config.campaignName = "CC";
        config.delay = 1;
        config.pingHost = "127.0.0.1";

        run(config, false);
        CampaignConfig next = awaitStart(200);
        assertNotNull(next);
        assertEquals("222", next.phoneNumber);
        assertNull(awaitStart(350));
        assertEquals(2, Device.prefs().getInt("DSTotalCount", 0));
    }

    /** The non-stop alarm's broadcast starts the configuration it carries under the run's name and shows the live results. */
    @Test
    public void nonStopAlarmStartsItsCampaignUnderTheRunName() {
        Device.prefs().edit().putString("CampaignName", "Drive_17122026_09.15").commit();
        CampaignConfig config = new CampaignConfig(Device.app());
        config.pingHost = "127.0.0.1";
        Device.app().sendBroadcast(new Intent(Device.app(), NonStopTest.class).putExtra("nonStopConfig", new Gson().toJson(config)));
        Device.idle(Duration.ofMillis(100));
        CampaignConfig started = nextStart();
        assertTrue(started.campaignName, started.campaignName.matches("Drive_\\d{8}_\\d{2}\\.\\d{2}"));
        assertEquals("127.0.0.1", started.pingHost);
        assertEquals(OngoingResultsActivity.class.getName(), startedActivity().getComponent().getClassName());
    }
}
