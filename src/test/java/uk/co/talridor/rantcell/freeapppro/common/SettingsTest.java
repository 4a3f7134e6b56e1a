package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jrummyapps.android.shell.Shell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * The settings screens: the home screen's settings tab (SettingsActivity1 with MySettingsFragment) and the settings
 * of the campaign list's menu (SettingsActivity), with band locking and what each preference the code reads
 * then changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    /** The next screen the app asked for (settings of the system included), or null. */
    private static Intent nextScreen() {
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    @Test
    public void homeSettingsTabOpensLocationSettingsSetsTheSamplingIntervalAndAutoPickup() throws Exception {
        Device.create(CallTestService.class); // the home screen binds the test service
        Activity home = Device.launch(new Intent(Device.app(), Launcher_Activity.class));
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.ic_settings);
        Activity screen = Device.follow();
        assertTrue(String.valueOf(screen), screen instanceof SettingsActivity1);
        MySettingsFragment settings = (MySettingsFragment) ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        String shown = Device.screen(screen, "settings-home-tab");
        assertTrue(shown, shown.contains("Current value is 1 sec."));

        settings.findPreference("enableDisableGps").performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextScreen().getAction());

        // sampling interval: the spinner's third entry is 3 s, which the recorders then sample at
        androidx.preference.Preference sampling = settings.findPreference("sampling_interval");
        sampling.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(2);
        ok();
        assertEquals(3000, Device.prefs().getInt("sampling_interval", 0));
        assertEquals(3000, Utils.samplingInterval);
        assertTrue(sampling.getSummary().toString().endsWith("Current value is 3 sec."));

        // auto pickup on: an ongoing notification says so, and a ringing call is answered
        settings.findPreference("auto_pickup_enabled").performClick();
        assertTrue(Device.prefs().getBoolean("auto_pickup_enabled", false));
        assertTrue(autoPickupNotified());
        ring();
        assertEquals(AcceptCallActivity.class.getName(), nextScreen().getComponent().getClassName());
        // and off again: the notification goes, a ringing call is left alone
        settings.findPreference("auto_pickup_enabled").performClick();
        assertFalse(autoPickupNotified());
        ring();
        assertNull(nextScreen());

        // upload results: the choice is kept for the uploads, which read UploadPref
        settings.findPreference("UploadPref").performClick();
        assertFalse(Device.prefs().getBoolean("UploadPref", true));
    }

    private static boolean autoPickupNotified() {
        NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (Device.app().getString(R.string.autopickup_notification_title).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return true;
            }
        }
        return false;
    }

    /** A call rings: the modem's call state and the system's PHONE_STATE broadcast. */
    private static void ring() {
        shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "07700900123");
        Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .setPackage(Device.app().getPackageName()));
        Device.idle(Duration.ofMillis(200));
    }

    private static PreferenceActivity settingsFromMenu() {
        Activity list = Device.launch(new Intent(Device.app(), CampaignListActivity.class));
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        Activity screen = Device.follow();
        assertTrue(String.valueOf(screen), screen instanceof SettingsActivity);
        return (PreferenceActivity) screen;
    }

    /** Taps the preference's row in the settings list. */
    @SuppressWarnings("deprecation")
    private static void tap(PreferenceActivity screen, String key) {
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == screen.findPreference(key)) {
                screen.getListView().performItemClick(null, i, i);
                Device.idle(Duration.ofMillis(100));
                return;
            }
        }
        fail("no preference " + key);
    }

    private static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(Duration.ofMillis(100));
    }

    private static String latestAlert() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void bandLockingOnAPhoneWithoutRootEndsInAnAlert() throws Exception {
        PreferenceActivity screen = settingsFromMenu();
        Device.screen(screen, "settings");
        // no shell from su can send the secret code to Samsung's RIL service-mode app (this machine: am is missing)
        tap(screen, "launchBandLocking");
        Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null, Duration.ofSeconds(10)); // su's answer
        assertTrue(latestAlert(), latestAlert().startsWith("This device is not rooted or not supported."));
        ok();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextScreen().getAction());
        assertTrue(screen == Device.follow());
        Shell.SU.closeConsole();
    }

    /** While su waits for the user at the superuser prompt, the screen is not held; its refusal then ends in the alert. */
    @Test
    public void bandLockingWaitsForTheSuperuserPromptWithoutHoldingTheScreen() throws Exception {
        PreferenceActivity screen = settingsFromMenu();
        Shell.Console su = Shell.SU.getConsole();
        CountDownLatch prompted = new CountDownLatch(1);
        Thread prompt = new Thread(() -> {
            synchronized (su) { // su busy with the prompt for three seconds
                prompted.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        prompt.start();
        prompted.await();
        long tapped = System.nanoTime();
        tap(screen, "launchBandLocking");
        assertTrue(System.nanoTime() - tapped < 1_000_000_000L);
        prompt.join();
        assertTrue(Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null, Duration.ofSeconds(10)));
        assertTrue(latestAlert(), latestAlert().startsWith("This device is not rooted or not supported."));
        Shell.SU.closeConsole();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void serviceModeAsksForTheOverlayAndIndoorEntriesStayOffWithoutTheServersGrant() throws Exception {
        PreferenceActivity screen = settingsFromMenu();
        tap(screen, "ServiceModePref");
        assertTrue(Device.prefs().getBoolean("ServiceModePref", false));
        assertTrue(latestAlert(), latestAlert().startsWith("Please do not enable this option if device is not rooted."));
        ok();
        Intent overlay = nextScreen();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:" + Device.app().getPackageName()), overlay.getData());

        // the backend grants no indoor maps (IndoorStatus), so the indoor entries do not stay on
        CheckBoxPreference indoor = (CheckBoxPreference) screen.findPreference("IndoorPref");
        tap(screen, "IndoorPref");
        assertFalse(indoor.isChecked());
        assertFalse(Device.prefs().getBoolean("IndoorPref", true));
        assertEquals(Device.app().getString(R.string.indoor_subcri), ShadowToast.getTextOfLatestToast());
        tap(screen, "IndoorSync");
        assertFalse(((CheckBoxPreference) screen.findPreference("IndoorSync")).isChecked());
        assertEquals("Please Enable Indoor Feature.", ShadowToast.getTextOfLatestToast());
        assertFalse(indoorMenu().findItem(R.id.menu_indoor_map).isVisible());

        // with indoor maps granted the box stays on (IndoorPref); indoor sync may then be chosen, and the campaign
        // list offers the indoor screens
        Device.prefs().edit().putBoolean("IndoorPref", true).commit();
        screen = settingsFromMenu();
        tap(screen, "IndoorSync");
        assertTrue(((CheckBoxPreference) screen.findPreference("IndoorSync")).isChecked());
        Menu menu = indoorMenu();
        assertTrue(menu.findItem(R.id.menu_indoor_map).isVisible());
        assertTrue(menu.findItem(R.id.menu_indoor_sync).isVisible());
    }

    /** The campaign list's options menu as it is prepared for showing. */
    private static Menu indoorMenu() {
        Activity list = Device.launch(new Intent(Device.app(), CampaignListActivity.class));
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        return menu;
    }
}
