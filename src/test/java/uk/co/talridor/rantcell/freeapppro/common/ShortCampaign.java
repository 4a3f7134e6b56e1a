package uk.co.talridor.rantcell.freeapppro.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

/**
 * A short campaign run as the app runs one: a phone on an LTE cell with a GPS fix, one iteration of a ping of
 * this machine and an HTTP download of 1 MiB from the :5551 stand-in, as NewCampaignActivity's rows set them,
 * started as NewCampaignActivity.startTest starts it.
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
        // mobile data connected, its network named as a phone names it (Robolectric's have no type names)
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(lte, "mTypeName", "MOBILE");
        ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(lte);
    }

    static CampaignConfig config(String name) {
        CampaignConfig c = new CampaignConfig(Device.app());
        c.campaignName = name;
        c.iterations = 1;
        c.delay = 0;
        c.pingHost = "127.0.0.1";
        c.httpServer = "http://" + Device.prefs().getString("NearestServer", null) + ":5551/1mb.txt";
        c.httpUploadServer = "http://" + Device.prefs().getString("NearestServer", null) + ":5551/upload";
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
        for (int i = 0; i < 1200; i++) { // the HTTP test sleeps its handler thread 5 s of real time at each phase end
            CallTestService service = Device.service(CallTestService.class);
            if (service != null && shadowOf(service).isStoppedBySelf()) {
                // the campaign's close also writes its CSV files (CSVtoS3): let it be done with them
                for (int j = 0; j < 100 && ShadowLog.getLogs().stream()
                        .noneMatch(l -> l.msg != null && l.msg.startsWith("CsvExporter: uris: ")); j++) {
                    Device.idle(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
                return Device.prefs().getString("dbName", null);
            }
            tick();
        }
        throw new AssertionError("the campaign did not end");
    }
}
