package uk.co.talridor.rantcell.freeapppro.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.Collections;

import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

/**
 * A short campaign run as the app runs one: a phone on an LTE cell with a GPS fix, a one-iteration HTTP
 * download from the :5551 stand-in set as NewCampaignActivity's HTTP row sets it (timer ticked, so the 1.5 GB
 * file, stopped after 2 s), started as NewCampaignActivity.startTest starts it.
 */
final class ShortCampaign {

    private static int received, sent;

    private ShortCampaign() {
    }

    /** One second on the phone's clock, in which its network counters grow by 2.5 MB received and 0.5 MB sent. */
    static void tick() throws InterruptedException {
        ShadowTrafficStats.setTotalRxBytes(received += 2_500_000);
        ShadowTrafficStats.setTotalTxBytes(sent += 500_000);
        Device.idle(Duration.ofSeconds(1));
        Thread.sleep(20);
    }

    /** The phone's radio and position, as the telephony and location shadows give them. */
    static void phone() {
        received = sent = 0;
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE));
        tm.setNetworkOperator("23415");
        tm.setNetworkOperatorName("Stand-in Mobile");
        tm.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tm.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>emptyList()).build());
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("15").setCi(65793).setPci(101)
                        .setTac(3001).setEarfcn(1300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).setRssnr(12)
                        .setCqi(9).build())
                .build();
        tm.setAllCellInfo(Collections.singletonList(cell));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    static CampaignConfig config(String name) {
        CampaignConfig c = new CampaignConfig(Device.app());
        c.campaignName = name;
        c.iterations = 1;
        c.delay = 0;
        c.httpServer = "http://" + Device.prefs().getString("NearestServer", null) + ":5551/1.5gb.txt";
        c.httpUploadServer = "http://" + Device.prefs().getString("NearestServer", null) + ":5551/upload";
        c.httpStopTime = 2;
        return c;
    }

    /** Starts the campaign as NewCampaignActivity.startTest does; returns the screen then in front. */
    static Activity start(CampaignConfig config) {
        Context app = Device.app();
        app.startService(new Intent(app, CallTestService.class).setAction(CallTestService.ACTION_START_TEST)
                .putExtra(CallTestService.EXTRA_CONFIG, config));
        app.startActivity(new Intent(app, OngoingResultsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK));
        return Device.follow();
    }

    /** Runs the clock until the campaign has closed and CallTestService stopped itself; returns its database. */
    static String awaitEnd() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            CallTestService service = Device.service(CallTestService.class);
            if (service != null && shadowOf(service).isStoppedBySelf()) {
                return Device.prefs().getString("dbName", null);
            }
            tick();
        }
        throw new AssertionError("the campaign did not end");
    }
}
