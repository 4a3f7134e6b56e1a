package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import standin.Backend;
import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;

/**
 * On the home screen: the one-tap speed test (Debian's ping and the :5551 stand-in, through
 * CallTestService and Campaign) shown on the gauge and labels, stopped by STOP; and the nearest server picked from the
 * backend's address lookup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeSpeedTestTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
    }

    @After
    public void lookupAsBefore() throws Exception {
        Backend backend = Device.servers().backend;
        backend.country = backend.region = backend.city = backend.asn = backend.asnName = "";
    }

    /** The home screen as MainActivity opens it for a signed-in user; it binds the test service, which that creates. */
    static Launcher_Activity home() {
        Device.create(CallTestService.class);
        return (Launcher_Activity) Device.launch(new Intent(Device.app(), Launcher_Activity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** STOP, and "yes" in the dialog that asks; then waits for the campaign to end. */
    static void stop(Activity home) throws Exception {
        home.findViewById(R.id.starttestButton).performClick();
        Device.dialog(home).findViewById(R.id.dialog_button_yes).performClick();
        assertTrue(Device.waitFor(() -> !Device.prefs().getBoolean("testRunningStatusnew", true), Duration.ofSeconds(20)));
    }

    private static double shown(Activity home, int id) {
        String text = ((TextView) home.findViewById(id)).getText().toString().trim();
        return Double.parseDouble(text.substring(0, text.indexOf(' ')));
    }

    private static Fragment gauge(Launcher_Activity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void oneTapTestMeasuresPingDownloadAndUploadUntilStopped() throws Exception {
        Launcher_Activity home = home();
        int from = Device.servers().speed.received().size();

        home.findViewById(R.id.starttestButton).performClick();
        Device.follow();

        try { // a run left going would feed its progress to the next tests' screens
            assertTrue(Device.waitFor(() -> "DOWNLOAD".equals(gauge(home).getArguments().getString("label"))
                    && gauge(home).getArguments().getDouble("speed_value") > 0, Duration.ofSeconds(20)));
            assertTrue(((TextView) home.findViewById(R.id.AvgPingValue)).getText().toString().matches("\\d+ ms"));
            assertTrue(shown(home, R.id.MAX_SPEEDValue) > 0);
            Device.screen(home, "home-download");
            assertTrue(Device.waitFor(() -> "UPLOAD".equals(gauge(home).getArguments().getString("label"))
                    && gauge(home).getArguments().getDouble("speed_value") > 0, Duration.ofSeconds(30)));
            Device.screen(home, "home-upload");
        } finally {
            stop(home);
        }

        assertTrue(Device.waitFor(() -> home.findViewById(R.id.testAgainText).getVisibility() == View.VISIBLE, Duration.ofSeconds(5)));
        assertTrue(shown(home, R.id.ResultDownloadValue) > 0);
        assertTrue(shown(home, R.id.ResultUploadValue) > 0);
        List<Http.Received> served = Device.servers().speed.received();
        assertEquals("GET /1.5gb.txt", served.get(from).toString());
        assertTrue(served.subList(from, served.size()).stream().anyMatch(r -> r.path.equals("/upload")));
        Device.screen(home, "home-stopped");
    }

    @Test
    public void startRefusedDuringANonStopRunLeavesTheButtonAtStart() throws Exception {
        Launcher_Activity home = home();
        Device.prefs().edit().putBoolean("Nonstoptest", true).commit(); // a non-stop run, between its campaigns

        home.findViewById(R.id.starttestButton).performClick();
        Device.follow();

        assertFalse(Device.prefs().getBoolean("testRunningStatusnew", false));
        assertEquals("START", ((TextView) home.findViewById(R.id.starttestButton)).getText().toString());
    }

    @Test
    public void aDestroyedHomeScreenNoLongerUpdatesItsButton() throws Exception {
        Device.create(CallTestService.class);
        ActivityController<Launcher_Activity> home = Robolectric.buildActivity(Launcher_Activity.class).setup();
        home.pause().stop().destroy();

        Device.prefs().edit().putBoolean("testRunningStatusnew", true).commit();
        Device.idle(Duration.ofSeconds(1));

        assertEquals("START", ((TextView) home.get().findViewById(R.id.starttestButton)).getText().toString());
    }

    @Test
    public void homeScreenPicksTheServerForTheCountryOfItsAddress() throws Exception {
        Backend backend = Device.servers().backend;
        backend.country = "GB";
        backend.region = "England";
        backend.city = "London";
        backend.asn = "AS64500";
        backend.asnName = "ExampleNet";
        // each region's server at an address of its own, so that a wrong pick shows
        String[] regions = {"SingaporeServer", "BrasilServer", "EuropeServer", "LondonServer", "AustraliaServer",
                "NVirginiaServer", "IndiaServer"};
        SharedPreferences.Editor edit = Device.prefs().edit().remove("NearestServer");
        for (int i = 0; i < regions.length; i++) {
            edit.putString(regions[i], "127.0.0." + (i + 2));
        }
        edit.commit();

        home();

        assertTrue(Device.waitFor(() -> "127.0.0.5".equals(Device.prefs().getString("NearestServer", null))
                && "AS64500 ExampleNet".equals(Device.prefs().getString("ISP", null)), Duration.ofSeconds(10)));
        assertEquals("GB", Device.prefs().getString("ISPCountry", null));
        assertEquals("England", Device.prefs().getString("ISP_REGION", null));
    }

    @Test
    public void lookupThatNamesNoCountryKeepsTheServer() throws Exception {
        Device.prefs().edit().remove("NearestServer").commit();

        home();

        assertTrue(Device.waitFor(() -> Device.prefs().contains("StoredMCC"), Duration.ofSeconds(10)));
        assertFalse(Device.prefs().contains("NearestServer"));
        assertEquals("UNKNOWN", Device.prefs().getString("ISPCountry", "UNKNOWN"));
    }
}
