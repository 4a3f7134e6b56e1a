package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/**
 * The new-test tab (NewCampaignActivity, which the home screen's "add" item opens): the dialogs of its list rows and
 * their checks, the iteration limit, the eligibility check and the SSV cell-tower start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewCampaignActivityTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
    }

    /** What the user types into each row's dialog is the campaign that Start hands CallTestService. */
    @Test
    public void configureTypesEachDialogIntoTheCampaign() throws Exception {
        Activity screen = newTest();
        AlertDialog d = row(screen, 0);
        type(d, R.id.campaign_name_edit, "Drive test");
        ok(d);
        d = row(screen, 1);
        d.findViewById(R.id.continuoustest_checkbox).performClick();
        type(d, R.id.iterations_edit, "3");
        ok(d);
        d = row(screen, 2);
        type(d, R.id.delay_edit, "2");
        ok(d);
        d = row(screen, 3);
        type(d, R.id.host_edit, "127.0.0.1");
        type(d, R.id.packet_size, "64");
        ok(d);
        d = row(screen, 4);
        d.findViewById(R.id.url_checkbox).performClick();
        type(d, R.id.httpserver_edit, "http://127.0.0.1:5551/5mb.txt");
        d.findViewById(R.id.http_server_timeout).performClick();
        type(d, R.id.http_stop_time_sec, "30");
        d.findViewById(R.id.upload_checkbox).performClick();
        type(d, R.id.upload_size_edit, "200");
        d.findViewById(R.id.uploadURL_checkbox).performClick();
        type(d, R.id.httpuploadserver_edit, "http://127.0.0.1:5551/upload");
        ok(d);
        d = row(screen, 5);
        d.findViewById(R.id.streamUrl_checkbox).performClick();
        type(d, R.id.streamUrl_edit, "http://127.0.0.1:5551/videos/RantcellLanding.mp4");
        ok(d);

        String rows = Device.screen(screen, "new-test-configured");
        assertTrue(rows, rows.contains("Drive test\nIterations\n3\nDelay between iterations\n2 seconds\n"));
        assertTrue(rows, rows.contains("127.0.0.1\nHTTP speed test\nhttp://127.0.0.1:5551/5mb.txt\n"));
        ListView list = screen.findViewById(android.R.id.list);
        assertTrue(((CheckBox) list.getChildAt(3).findViewById(android.R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(4).findViewById(android.R.id.checkbox)).isChecked());
        assertTrue(Device.prefs().getBoolean("NonstoptestRequested", false));

        shadowOf(screen).clickMenuItem(R.id.starttest);
        CampaignConfig c = startedCampaign();
        assertEquals("Drive test", c.campaignName);
        assertEquals(3, c.iterations);
        assertEquals(2, c.delay);
        assertEquals("127.0.0.1", c.pingHost);
        assertEquals(64, c.pingPacketSize);
        assertEquals("http://127.0.0.1:5551/5mb.txt", c.httpServer);
        assertEquals(30, c.httpStopTime);
        assertEquals(1610612736L, c.httpUploadFileSize); // a timed upload sends up to 1.5 GiB
        assertEquals("http://127.0.0.1:5551/upload", c.httpUploadServer);
        assertEquals(1, c.httpConnections);
        assertEquals("http://127.0.0.1:5551/videos/RantcellLanding.mp4", c.streamUrl);
        assertNull(c.webtestURL);
    }

    /**
     * The dialogs' checks: an emptied host or a packet size out of range keeps OK off; 6 iterations or more fall back
     * to 1; without a test there is no start.
     */
    @Test
    public void badValuesAreRefused() throws Exception {
        Activity screen = newTest();
        AlertDialog d = row(screen, 3);
        type(d, R.id.host_edit, "127.0.0.1");
        type(d, R.id.host_edit, "");
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(d, R.id.host_edit, "127.0.0.1");
        type(d, R.id.packet_size, "31");
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        d = row(screen, 1);
        type(d, R.id.iterations_edit, "8");
        ok(d);
        assertEquals(screen.getString(R.string.more_iterations_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.screen(screen, "new-test-iterations").contains("Iterations\n1\n"));

        shadowOf(screen).clickMenuItem(R.id.starttest);
        Device.idle(Duration.ofMillis(100));
        assertEquals(screen.getString(R.string.no_test_configured), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertFalse(screen.isFinishing());
    }

    /** 51 iterations or more without export credit open the purchase screen, which answers unpaid. */
    @Test
    public void fiftyOneIterationsOpenThePurchaseScreen() throws Exception {
        Activity screen = newTest();
        AlertDialog d = row(screen, 1);
        type(d, R.id.iterations_edit, "51");
        ok(d);
        Activity front = Device.follow();
        assertTrue(front instanceof PurchaseActivity);
        assertTrue(screen.isFinishing());
        assertTrue(Device.screen(front, "purchase").contains(front.getString(R.string.purchase_unpaid)));
    }

    /**
     * On opening the tab the app asks the backend (checktimeusage) whether this user may send results; the
     * licence stand-in refuses (402), so sending stays off and the expiry alert shows. The alert does not stop a start.
     */
    @Test
    public void refusedEligibilityShowsTheExpiryAlert() throws Exception {
        Device.prefs().edit().putString("Email", "tester@example.org").commit();
        Activity screen = Device.launch(new Intent(Device.app(), NewCampaignActivity.class));
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.sub_alert), text(alert, R.id.dialog_title));
        assertEquals(screen.getString(R.string.expiry_exceeded_message), text(alert, R.id.dialog_message));
        assertFalse(Device.prefs().getBoolean("canSend", true));
        assertNull(Device.prefs().getString("nextTimeUsage", null));
        assertTrue(received("POST /service/checktimeusage {\"UserInfo\":{\"UserEmail\":\"tester@example.org\"}}"));

        alert.findViewById(R.id.cancel).performClick();
        AlertDialog d = row(screen, 3);
        type(d, R.id.host_edit, "127.0.0.1");
        ok(d);
        shadowOf(screen).clickMenuItem(R.id.starttest);
        assertEquals("127.0.0.1", startedCampaign().pingHost);
    }

    /**
     * In SSV mode Start first lists the cell towers within 1 km of the position (Update, then Get List, from
     * the backend's cell database); Start in that list runs the campaign, which stores the listed towers. No screen in
     * the tree turns SSV mode on: the campaign comes with the tab's EXTRA_CONFIG.
     */
    @Test
    public void ssvModeListsTheNearCellsAndRunsWithThem() throws Exception {
        Device.servers().backend.addCell("4G", 21101, 51.5010, -0.1420, "120");
        Device.servers().backend.addCell("3G", 31102, 51.6000, -0.1420, "240");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5007);
        here.setLongitude(-0.1416);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        CampaignConfig ssv = new CampaignConfig(Device.app());
        ssv.campaignName = "ssv walk";
        ssv.delay = 1;
        ssv.pingHost = "127.0.0.1";
        ssv.isSsvModeSelected = true;
        Activity screen = Device.launch(new Intent(Device.app(), NewCampaignActivity.class)
                .putExtra(NewCampaignActivity.EXTRA_CONFIG, ssv));

        shadowOf(screen).clickMenuItem(R.id.starttest);
        AlertDialog cells = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(cells.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        cells.findViewById(R.id.btn_update).performClick();
        assertEquals("51.5007/-0.1416", text(cells, R.id.latlng_value));
        cells.findViewById(R.id.btn_getlocation).performClick();
        assertTrue(await(() -> cells.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()));
        ListView list = cells.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals("21101", list.getAdapter().getItem(list.getHeaderViewsCount()));

        cells.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CallTestService service = CampaignEngineTest.runCampaign();
        assertTrue(shadowOf(service).isStoppedBySelf());
        Database db = Database.openDatabase(Device.app(), "ssv walk.db");
        try (Cursor c = db.getConfigCursor()) {
            assertTrue(Database.getCampaignConfig(c).isSsvModeSelected);
        }
        Database.PingResults ping = (Database.PingResults) db.getResults(CampaignConfig.TestType.PING_TEST);
        assertEquals("OK", ping.iterations.get(0).status);
        db.closeDatabase();
        SQLiteDatabase file = Device.app().openOrCreateDatabase("ssv walk.db", 0, null);
        try (Cursor towers = file.rawQuery("SELECT Cell_Id, Angle FROM Ssv_Cell_Details", null)) {
            assertEquals(1, towers.getCount());
            towers.moveToFirst();
            assertEquals(21101, towers.getInt(0));
            assertEquals(120, towers.getInt(1));
        } finally {
            file.close();
        }
    }

    // ---- the user's part on the new-test tab ----

    /**
     * The new-test tab as the home screen's "add" item opens it. On the connected phone its eligibility check is
     * refused: the user closes the alert that follows.
     */
    public static Activity newTest() throws InterruptedException {
        Activity screen = Device.launch(new Intent(Device.app(), NewCampaignActivity.class));
        assertTrue(await(() -> Device.dialog(screen) != null));
        Device.dialog(screen).findViewById(R.id.cancel).performClick();
        return screen;
    }

    /** Taps a row of the list and returns the dialog it opens. */
    static AlertDialog row(Activity screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        Device.idle(Duration.ofMillis(100));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void ok(AlertDialog d) {
        assertTrue("OK is enabled", d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(Duration.ofMillis(100));
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The campaign in the CallTestService start the app asked for, read back as CallTestService reads it. */
    static CampaignConfig startedCampaign() {
        Device.idle(Duration.ofMillis(100));
        Intent start = shadowOf(Device.app()).peekNextStartedService();
        assertEquals(CallTestService.ACTION_START_TEST, start.getAction());
        Parcel p = Parcel.obtain();
        try {
            start.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent read = Intent.CREATOR.createFromParcel(p);
            read.setExtrasClassLoader(CampaignConfig.class.getClassLoader());
            return read.getParcelableExtra(CallTestService.EXTRA_CONFIG);
        } finally {
            p.recycle();
        }
    }

    private static boolean received(String request) throws Exception {
        return await(() -> {
            try {
                return Device.servers().backendHttp.received().stream().anyMatch(r -> r.toString().equals(request));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs the phone (main looper and time) until the condition holds, for at most 10 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
