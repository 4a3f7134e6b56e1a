package uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.standin.StandInMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.indoormap.MapConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.ParamHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;

/** A survey started from the campaign list, logged by SurveyService, stopped and uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SurveyModeTest {

    private LocationManager location;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // A new phone: the radio monitors the app keeps for its process look at this one's radio.
        ReflectionHelpers.setStaticField(NetworkMonitor.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ParamHandler.class, "mInstance", null);
        Device.prefs().edit().putString("Email", "surveyor@site.example").commit();
        SurveyService.endTest = false;
        TelephonyManager phone = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(phone).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(phone).setNetworkOperator("23415");
        shadowOf(phone).setNetworkOperatorName("Vodafone UK");
        CellSignalStrengthLte signal = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11).build();
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(signal)).build());
        shadowOf(phone).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("15").setCi(2045781)
                        .setPci(101).setTac(17).setEarfcn(6300).build())
                .setCellSignalStrength(signal).build()));
        // The phone is on mobile data (LTE), its Wi-Fi off; networks carry their type names as on a phone.
        ConnectivityManager networks = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(networks).setActiveNetworkInfo(mobile);
        location = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).simulateLocation(fix(51.5007, -0.1246));
    }

    @Test
    public void surveyFromTheCampaignListLogsStopsAndUploads() throws Exception {
        StandInMap map = StandInMap.create();
        SurveyModeActivity survey = startSurvey("Floor walk");
        survey.onMapReady(map.map);
        await(() -> rows("Floor walk", "LATITUDE = '51.5007'") >= 1);
        shadowOf(location).simulateLocation(fix(51.5009, -0.1249));
        await(() -> rows("Floor walk", "LATITUDE = '51.5009' AND CID = '2045781'") >= 1);
        assertTrue(map.shapes(Circle.class).size() >= 2);
        Device.screen(survey, "survey_mode");

        shadowOf(survey).clickMenuItem(R.id.testing);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> Device.follow() instanceof CampaignListActivity);
        assertEquals("UPLOADED", status("Floor walk"));
        String summary = null, samples = null;
        for (Http.Received r : Device.servers().backendHttp.received()) {
            if (r.path.equals("/service/testresults") && r.body.contains("\"cSurvey\":\"SurveyTest\"")) {
                summary = r.body;
            } else if (r.path.equals("/service/testresults") && r.body.contains("NetworkCampaignEvents")) {
                samples = r.body;
            }
        }
        assertTrue(summary.contains("\"UsersTestName\":\"Floor walk\""));
        assertTrue(samples.contains("\"LATITUDE\":\"51.5009\""));
        assertTrue(samples.contains("\"CID\":\"2045781\""));
        assertTrue(samples.contains("\"lteRSRP\":\"-95\""));
    }

    /** A rotation recreates the survey screen: the survey goes on, and Finish then stops and uploads it once. */
    @Test
    public void surveyGoesOnThroughARotationAndStopsOnce() throws Exception {
        SurveyModeActivity survey = startSurvey("Stairs");
        survey.onMapReady(StandInMap.create().map);
        await(() -> rows("Stairs", null) >= 1);
        survey.recreate();
        SurveyModeActivity rotated = (SurveyModeActivity) Device.front();
        int logged = rows("Stairs", null);
        await(() -> rows("Stairs", null) > logged);

        shadowOf(rotated).clickMenuItem(R.id.testing);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> Device.follow() instanceof CampaignListActivity);
        Http backend = Device.servers().backendHttp;
        Device.waitFor(() -> summaries(backend, "Stairs") > 1, Duration.ofSeconds(2));
        assertEquals(1, summaries(backend, "Stairs"));
        assertEquals("UPLOADED", status("Stairs"));
    }

    private static int summaries(Http backend, String test) {
        int count = 0;
        for (Http.Received r : backend.received()) {
            if (r.path.equals("/service/testresults") && r.body.contains("\"UsersTestName\":\"" + test + "\"")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Indoors (past the licence check, with a floor plan set up) the service logs no track of its own:
     * each tap on the plan, drawn ten times its size, becomes a sample at the tap brought back to scale.
     */
    @Test
    public void indoorSurveyLogsTheTappedPoints() throws Exception {
        Device.prefs().edit().putBoolean("IndoorPref", true).commit();
        Device.app().getSharedPreferences(MapConfig.IndoormapSetting, Context.MODE_PRIVATE).edit()
                .putString("latitude", "51.5").putString("longitude", "-0.12").putFloat("height", 40)
                .putFloat("width", 60).putString("placename", "Level_1").putString("floorid", "3")
                .putString("indoormapimage", MapConfig.convertBitmapToString(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)))
                .commit();
        StandInMap map = StandInMap.create();
        SurveyModeActivity survey = startSurvey("Lobby");
        survey.onMapReady(map.map);
        // The plan is drawn a second after the map is ready, once its decode on another thread is done.
        assertTrue(Device.waitFor(() -> rows("Lobby", null, "IndoorMap") == 1, Duration.ofSeconds(10)));
        assertEquals(0, rows("Lobby", null));

        map.clickMap(new LatLng(51.501, -0.119));
        await(() -> rows("Lobby", "abs(LATITUDE - 51.5001) < 1e-9 AND abs(LONGITUDE + 0.1199) < 1e-9") == 1);
        assertEquals(1, map.shapes(Circle.class).size());
    }

    /** In a dense area more than ten neighbour cells are heard: the first ten are kept and the samples still log. */
    @Test
    public void surveyWithElevenNeighbourCellsLogsItsSamples() throws Exception {
        TelephonyManager phone = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cells = new ArrayList<>(phone.getAllCellInfo());
        for (int pci = 200; pci <= 210; pci++) {
            cells.add(CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setPci(pci).build())
                    .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-110).build()).build());
        }
        shadowOf(phone).setAllCellInfo(cells);
        startSurvey("Market");
        await(() -> rows("Market", null) >= 1);
    }

    /** The campaign list's survey item, a name, OK: the service and the survey screen start. */
    private static SurveyModeActivity startSurvey(String name) {
        Activity list = Device.launch(new Intent(Device.app(), CampaignListActivity.class));
        shadowOf(list).clickMenuItem(R.id.menu_survey);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.survey_name_edit)).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity front = Device.follow();
        assertTrue(Device.service(SurveyService.class) != null);
        return (SurveyModeActivity) front;
    }

    private static int rows(String test, String where) {
        return rows(test, where, "campaign_events_row");
    }

    private static int rows(String test, String where, String table) {
        SQLiteDatabase db = Device.app().openOrCreateDatabase(Device.prefs().getString("dbName", null), Context.MODE_PRIVATE, null);
        try (Cursor cursor = db.query(table, null, where, null, null, null, null)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    private static String status(String test) {
        SQLiteDatabase db = Device.app().openOrCreateDatabase(Device.prefs().getString("dbName", null), Context.MODE_PRIVATE, null);
        try (Cursor cursor = db.query("config", new String[] {"status", "campaign_name"}, null, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(test, cursor.getString(1));
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }

    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
