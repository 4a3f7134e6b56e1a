package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;

/**
 * The app's start (MainActivity) asks for the permissions, names the device and routes: a new user to
 * name the server, a signed-in user home, or to the running test; and, for an active account, checks for an update.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        Device.create(CallTestService.class); // the home screen binds the test service
    }

    static Intent launcher() {
        return Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
    }

    @Test
    public void newUserIsSentToNameTheServer() throws Exception {
        Activity front = Device.launch(launcher());

        assertEquals(IpIdentificationActivity.class, front.getClass());
        assertTrue(Device.prefs().getBoolean("checkedPermissionStatus", false));
        assertEquals("Robolectric", Device.prefs().getString("DeviceModel", null));
        Device.screen(front, "main-new-user");
    }

    @Test
    public void refusedPermissionsStillRouteButAreAskedAgain() {
        shadowOf(Device.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));

        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);

        assertEquals(IpIdentificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Device.prefs().getBoolean("checkedPermissionStatus", false));
    }

    @Test
    public void signedInUserGoesHomeAndAStaleRunningFlagIsCleared() throws Exception {
        SignUpTest.signIn("routes@example.com", "secret1");
        Device.prefs().edit().putBoolean("testRunningStatusnew", true).commit(); // left by a test the app no longer runs

        Activity front = Device.launch(launcher());

        assertEquals(Launcher_Activity.class, front.getClass());
        assertFalse(Device.prefs().getBoolean("testRunningStatusnew", true));
    }

    @Test
    public void runningTestIsShownWhenTheAppIsOpenedAgain() throws Exception {
        SignUpTest.signIn("running@example.com", "secret1");
        Activity home = Device.launch(launcher());
        home.findViewById(R.id.starttestButton).performClick();
        Device.follow();

        // what ActivityManager lists now: the test service, started
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(Device.app(), CallTestService.class);
        running.started = true;
        shadowOf((ActivityManager) Device.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();

        assertEquals(OngoingResultsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        HomeSpeedTestTest.stop(home);
    }

    /** MainActivity's update check, begun behind its gate (AccountStatus, which the stand-in never grants). */
    @Test
    public void updateCheckReadsTheVersionPage() throws Exception {
        Device.servers().backend.latestVersion = "1.0.57";
        int from = Device.servers().backendHttps.received().size();
        MainActivity.DownloadFileFromURL check = new MainActivity.DownloadFileFromURL(Device.app());

        check.execute(Device.prefs().getString("url_address", null) + "/service/appupdate/RantCell.apk?appversion=1.0.56");

        assertEquals("200", check.get(10, TimeUnit.SECONDS));
        Http https = Device.servers().backendHttps; // it records a request once it has answered it
        assertTrue(Device.waitFor(() -> https.received().size() > from, Duration.ofSeconds(5)));
        assertEquals("[GET /service/version]", https.received().subList(from, https.received().size()).toString());
        assertFalse(Device.prefs().getBoolean("AppUpdateAvailable", true)); // the check never offers the update
    }

    @Test
    public void updateCheckWaitsForAnActiveAccount() throws Exception {
        SignUpTest.signIn("update@example.com", "secret1");
        int from = Device.servers().backendHttps.received().size();

        Device.launch(launcher());

        assertFalse(Device.prefs().getBoolean("AccountStatus", false));
        for (Http.Received r : Device.servers().backendHttps.received().subList(from, Device.servers().backendHttps.received().size())) {
            assertFalse(r.toString(), r.path.equals("/service/version"));
        }
    }
}
