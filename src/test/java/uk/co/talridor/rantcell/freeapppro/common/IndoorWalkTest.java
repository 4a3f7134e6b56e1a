package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.standin.StandInMap;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowDialog;

import uk.co.talridor.rantcell.freeapppro.common.indoormap.MapConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

/**
 * A campaign on a floor plan (past the licence check: indoor tests on, a plan set up), its
 * walk tapped on the plan, stored with the results and drawn by the results screen's indoor map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {IndoorWalkTest.RealTabHost.class, IndoorWalkTest.RealTabSpec.class})
public class IndoorWalkTest {

    /** Robolectric's TabHost shadows keep tabs without their views; these leave the real TabHost at work. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Before
    public void setUp() throws Exception {
        Device.boot();
        Device.prefs().edit().putBoolean("IndoorPref", true).commit();
        Bitmap plan = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        plan.eraseColor(Color.WHITE);
        Device.app().getSharedPreferences(MapConfig.IndoormapSetting, Context.MODE_PRIVATE).edit()
                .putString("latitude", "51.5").putString("longitude", "-0.12").putFloat("height", 40)
                .putFloat("width", 60).putFloat("bearing", 0).putString("placename", "Level_1")
                .putString("floorid", "3").putString("indoormapimage", MapConfig.convertBitmapToString(plan))
                .putBoolean("defaultimage", true).commit();
        shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void walkTappedOnThePlanIsStoredAndShownWithTheResults() throws Exception {
        StandInMap planMap = StandInMap.create();
        NewCampaignActivity campaign = (NewCampaignActivity) NewCampaignActivityTest.newTest();
        AlertDialog dialog = configRow(campaign, 0);
        ((TextView) dialog.findViewById(R.id.campaign_name_edit)).setText("Lobby walk");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = configRow(campaign, 2);
        ((TextView) dialog.findViewById(R.id.delay_edit)).setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = configRow(campaign, 3);
        ((TextView) dialog.findViewById(R.id.host_edit)).setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Start: the plan is shown and the walk begins at the point tapped on it.
        shadowOf(campaign).clickMenuItem(R.id.starttest);
        campaign.onMapReady(planMap.map);
        await(() -> {
            Device.idle(Duration.ofMillis(200));
            return !planMap.shapes.isEmpty();
        });
        GroundOverlay overlay = planMap.shapes(GroundOverlay.class).get(0);
        assertEquals(600f, overlay.getWidth(), 0);
        planMap.clickMap(new LatLng(51.5, -0.12));
        OngoingResultsActivity ongoing = (OngoingResultsActivity) Device.follow();

        // The walk: the start point, then two taps while the campaign runs.
        StandInMap walkMap = StandInMap.create();
        ongoing.onMapReady(walkMap.map);
        Device.idle(Duration.ofMillis(1100));
        await(() -> rows("IndoorMap") == 1);
        await(() -> rows("campaign_events_row", "testtype = 'PingTest'") >= 1);
        walkMap.clickMap(new LatLng(51.501, -0.12));
        int first = rows("campaign_events_row", null);
        await(() -> rows("campaign_events_row", null) > first);
        walkMap.clickMap(new LatLng(51.501, -0.119));
        Device.screen(ongoing, "indoor_walk_ongoing");
        CallTestService service = Device.service(CallTestService.class);
        await(() -> {
            Device.idle(Duration.ofMillis(200));
            return shadowOf(service).isStoppedBySelf();
        });
        SQLiteDatabase db = Device.app().openOrCreateDatabase(Database.currentDb, Context.MODE_PRIVATE, null);
        try (Cursor walk = db.rawQuery("SELECT coordinate, testtype FROM campaign_events_row WHERE coordinate IN (?, ?, ?) ORDER BY flag",
                new String[] {"51.50000000/-0.12000000", "51.50010000/-0.12000000", "51.50010000/-0.11990000"})) {
            // The start point on the row logged when the walk began, each tap on the row logged then, during the ping.
            assertEquals(3, walk.getCount());
            for (String point : new String[] {"51.50000000/-0.12000000", "51.50010000/-0.12000000", "51.50010000/-0.11990000"}) {
                walk.moveToNext();
                assertEquals(point, walk.getString(0));
            }
            assertEquals("PingTest", walk.getString(1));
        } finally {
            db.close();
        }

        // The results screen's map tab lays the plan where it was and draws the tested points on it.
        shadowOf(ongoing).clickMenuItem(R.id.view);
        ResultsActivity results = (ResultsActivity) Device.follow();
        StandInMap resultsMap = StandInMap.create();
        results.onMapReady(resultsMap.map);
        Device.idle(Duration.ofMillis(2100));
        ((TabHost) results.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mapdetails");
        await(() -> {
            Device.idle(Duration.ofMillis(200));
            return drawn(resultsMap, new LatLng(51.5001, -0.12)) && drawn(resultsMap, new LatLng(51.5001, -0.1199));
        });
        assertEquals(new LatLng(51.5, -0.12), resultsMap.shapes(GroundOverlay.class).get(0).getPosition());
        Device.screen(results, "indoor_walk_results");
    }

    /** A plan set up, and tapped, before the campaign has logged its first row still takes the walk's taps. */
    @Test
    public void planSetUpBeforeTheFirstRowTakesTaps() throws Exception {
        StandInMap walkMap = StandInMap.create();
        walkScreen().get().onMapReady(walkMap.map);
        await(() -> {
            Device.idle(Duration.ofMillis(200));
            return rows("IndoorMap") == 1;
        });
        walkMap.clickMap(new LatLng(51.501, -0.12));
        assertEquals(1, walkMap.shapes(Circle.class).size()); // the tap is joined to the start point
        logRow();
        walkMap.clickMap(new LatLng(51.501, -0.12));
        assertEquals(1, rows("campaign_events_row", "coordinate = '51.50010000/-0.12000000'"));
    }

    /** With indoor sync on, each point the master sends is recorded once, also after the screen has been in the background. */
    @Test
    public void syncedPointIsRecordedOnce() throws Exception {
        Device.prefs().edit().putBoolean("IndoorSync", true).commit();
        ActivityController<OngoingResultsActivity> live = walkScreen();
        logRow();
        StandInMap walkMap = StandInMap.create();
        live.get().onMapReady(walkMap.map);
        await(() -> {
            Device.idle(Duration.ofMillis(200));
            return rows("IndoorMap") == 1;
        });
        // the start point, then one point per broadcast: a marker, or a circle once the next point is in
        Device.app().sendBroadcast(new Intent("bmarkers").putExtra("bmarkers", new LatLng(51.501, -0.12)));
        Device.idle(Duration.ofMillis(100));
        assertEquals(2, walkMap.shapes(Marker.class).size() + walkMap.shapes(Circle.class).size());
        live.pause().stop().restart().resume();
        Device.app().sendBroadcast(new Intent("bmarkers").putExtra("bmarkers", new LatLng(51.501, -0.119)));
        Device.idle(Duration.ofMillis(100));
        assertEquals(3, walkMap.shapes(Marker.class).size() + walkMap.shapes(Circle.class).size());
    }

    /** The live screen of a new, running indoor campaign that has logged nothing yet. */
    private static ActivityController<OngoingResultsActivity> walkScreen() {
        Database.createDatabase(Device.app(), "Early walk").closeDatabase();
        Device.prefs().edit().putBoolean("testRunningStatusnew", true).commit();
        Device.create(CallTestService.class); // the screen binds the test service
        return Robolectric.buildActivity(OngoingResultsActivity.class).setup();
    }

    /** A row of the campaign's radio log, as the running campaign logs it. */
    private static void logRow() {
        SQLiteDatabase db = Device.app().openOrCreateDatabase(Database.currentDb, Context.MODE_PRIVATE, null);
        ContentValues row = new ContentValues();
        row.put("timestamp", System.currentTimeMillis());
        row.put("iteration", 1);
        db.insert("campaign_events_row", null, row);
        db.close();
    }

    private static boolean drawn(StandInMap map, LatLng point) {
        try {
            for (Circle circle : map.shapes(Circle.class)) {
                if (Math.abs(circle.getCenter().latitude - point.latitude) < 1e-9
                        && Math.abs(circle.getCenter().longitude - point.longitude) < 1e-9) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int rows(String table) {
        return rows(table, null);
    }

    private static int rows(String table, String where) {
        SQLiteDatabase db = Device.app().openOrCreateDatabase(Database.currentDb, Context.MODE_PRIVATE, null);
        try (Cursor cursor = db.query(table, null, where, null, null, null, null)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    /** Opens the dialog of a row of the new-campaign list. */
    private static AlertDialog configRow(Activity campaign, int position) {
        shadowOf((ListView) campaign.findViewById(android.R.id.list)).performItemClick(position);
        Device.idle(Duration.ofMillis(100));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
