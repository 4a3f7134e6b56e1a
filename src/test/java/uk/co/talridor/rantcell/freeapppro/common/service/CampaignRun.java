package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;

/**
 * A campaign started as NewCampaignActivity.startTest starts it: CallTestService with the config, and the ongoing
 * results screen bound to it (the stream and web tests play in that screen's views). The clock then runs in
 * half-second steps, the phone doing its part after each, until the engine closes the campaign and stops the service.
 */
final class CampaignRun {

    final CallTestService service;
    final OngoingResultsActivity screen;

    private CampaignRun(CampaignConfig config) {
        Intent start = new Intent(Device.app(), CallTestService.class).setAction(CallTestService.ACTION_START_TEST)
                .putExtra(CallTestService.EXTRA_CONFIG, config);
        service = Robolectric.buildService(CallTestService.class, start).create().get();
        shadowOf(Device.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Device.app(), CallTestService.class),
                new ComponentName(Device.app(), CallTestService.class), service.onBind(start));
        screen = Robolectric.buildActivity(OngoingResultsActivity.class).setup().get();
        service.onStartCommand(start, 0, 1);
    }

    static CampaignRun start(CampaignConfig config) {
        return new CampaignRun(config);
    }

    /**
     * The phone on an LTE network of operator 234/10, its mobile data connected and named as a phone names it
     * (Robolectric's default networks have no type names).
     */
    static void onLte() {
        TelephonyManager tm = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("23410");
        shadowOf(tm).setNetworkOperatorName("Stand-in Mobile");
        NetworkInfo lte = network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "LTE", true);
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "", false));
        shadowOf(cm).setActiveNetworkInfo(lte);
    }

    /** A config of the app's defaults with no test type set: one iteration, one second between tests. */
    static CampaignConfig config(String name) {
        CampaignConfig config = new CampaignConfig(Device.app());
        config.campaignName = name;
        config.delay = 1;
        return config;
    }

    private static NetworkInfo network(int type, int subtype, String typeName, String subtypeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, subtype,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    /**
     * Runs the campaign to its end, at most maxSeconds of the phone's clock, calling phone after each step, and
     * returns the campaign's database as the results screen opens it (the dbName preference).
     */
    Database finish(Runnable phone, int maxSeconds) throws InterruptedException {
        for (int i = 0; i < 2 * maxSeconds && !closed(); i++) {
            Device.idle(Duration.ofMillis(500));
            Thread.sleep(100);
            phone.run();
        }
        if (!closed()) {
            service.abortCampaign();
            throw new AssertionError("the campaign did not close in " + maxSeconds + " s");
        }
        return Database.openDatabase(Device.app(), Device.prefs().getString("dbName", null));
    }

    boolean closed() {
        return shadowOf(service).isStoppedBySelf();
    }
}
