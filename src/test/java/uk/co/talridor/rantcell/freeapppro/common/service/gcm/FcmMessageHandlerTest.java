package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.maps.standin.StandInMap;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.AlarmContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.AlarmManagerBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.JSONParser;
import uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivity;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.SurveyModeActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.ForceUploadService;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;

/**
 * The backend's commands as Firebase delivers them to FcmMessageHandler. With the licence stand-in refusing the
 * account, a message stops at the handler's gate; each command is then run behind the gate, through the handler's own
 * methods that onMessageReceived calls for it, with the values it computes from the message's data.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmMessageHandlerTest {

    private static final String SENDER = "1@fcm.googleapis.com";

    @Before
    public void boot() throws Exception {
        Device.boot();
    }

    /** A new instance of the service, created as Android creates it for a message Firebase delivers. */
    private static FcmMessageHandler handler() {
        FcmMessageHandler h = Robolectric.buildService(FcmMessageHandler.class).create().get();
        Device.idle(Duration.ZERO);
        // onCreate binds CallTestService; the shadow lists the bind among started services
        shadowOf(Device.app()).getNextStartedService();
        return h;
    }

    private static Map<String, String> data(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    /**
     * What onMessageReceived sets from the message's data past the gate, before it runs the request: the intent
     * that carries every key to the alarms, the nearest server, the non-stop flag and the default network's config.
     */
    private static void pastTheGate(FcmMessageHandler h, Map<String, String> data) throws Exception {
        Intent serviceIntent = new Intent(h, FcmMessageHandler.class);
        for (Map.Entry<String, String> e : data.entrySet()) {
            serviceIntent.putExtra(e.getKey(), e.getValue());
        }
        h.serviceIntent = serviceIntent;
        h.nearestServerHttp = Device.prefs().getString("NearestServer", null);
        FcmMessageHandler.inComingCampaignName = data.get("CampaignName");
        h.inComingNonStopTest = data.get("NonStopTest");
        CampaignConfig config = new CampaignConfig(h.getApplicationContext());
        config.campaignName = data.get("CampaignName");
        config.delay = Integer.parseInt(data.get("Delay"));
        config.iterations = Integer.parseInt(data.get("Iterations"));
        config.nonstoptest = data.get("NonStopTest");
        config.pingHost = data.get("PingHost");
        config.pingPacketSize = Integer.parseInt(data.get("pingPacketSize"));
        set(h, "mConfig", config);
    }

    private static Map<String, String> startTest() {
        return data("Request", "StartTest", "CampaignName", "Remote", "Iterations", "3", "Delay", "30",
                "NonStopTest", "enable", "PingHost", "127.0.0.1", "pingPacketSize", "48");
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object target, String name) throws Exception {
        Field f = FcmMessageHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = FcmMessageHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static CampaignConfig startedCampaign() {
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(CallTestService.class.getName(), started.getComponent().getClassName());
        assertEquals(CallTestService.ACTION_START_TEST, started.getAction());
        return started.getParcelableExtra(CallTestService.EXTRA_CONFIG);
    }

    /** The first request body the server received on path mentioning text, waiting up to 10 s for it. */
    private static JSONObject posted(Http server, String path, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Http.Received r : server.received()) {
                if (r.path.equals(path) && r.body.contains(text)) {
                    return new JSONObject(r.body);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing on " + path + " with " + text);
    }

    @Test
    public void messageStopsAtTheGateWhileTheAccountIsRefused() throws Exception {
        assertEquals("error", new JSONParser(Device.app()).checkAccountStatus("user@example.com"));

        handler().onMessageReceived(new RemoteMessage.Builder(SENDER).setData(startTest()).build());
        Device.idle(Duration.ofSeconds(1));

        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(Device.prefs().contains("Nonstoptest"));
    }

    @Test
    public void startTestAndStartScheduleTestStartTheMessagesCampaign() throws Exception {
        FcmMessageHandler h = handler();
        pastTheGate(h, startTest());

        h.startTest();

        CampaignConfig config = startedCampaign();
        assertEquals("Remote", config.campaignName);
        assertEquals(3, config.iterations);
        assertEquals(30, config.delay);
        assertEquals("127.0.0.1", config.pingHost);
        assertEquals(48, config.pingPacketSize);
        assertTrue(Device.prefs().getBoolean("Nonstoptest", false));

        // StartScheduleTest, the alarm's replay of the message, runs the same start on a new instance: refused
        // while the non-stop campaign runs
        FcmMessageHandler scheduled = handler();
        pastTheGate(scheduled, startTest());
        scheduled.startTest();
        Device.idle(Duration.ZERO);

        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertEquals("Non stop test is running,Please abort Non stop test", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iperfStartOverTheDurationLimitOnTheMessagingThreadIsRefusedWithAToast() throws Exception {
        Map<String, String> data = startTest();
        data.put("NonStopTest", "disable");
        FcmMessageHandler h = handler();
        pastTheGate(h, data);
        CampaignConfig config = get(h, "mConfig");
        config.iperfUrl = "127.0.0.1";
        config.iperfDuration = 601;

        // onMessageReceived runs on Firebase's worker thread, which has no looper
        Throwable[] thrown = {null};
        Thread messaging = new Thread(h::startTest);
        messaging.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        messaging.start();
        messaging.join();
        Device.idle(Duration.ZERO);

        assertNull(thrown[0]);
        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertEquals("Please try with less Test duration/iterations", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void abortScheduleTestStopsTheRunningTestAndCancelsTheOneShotAlarm() throws Exception {
        FcmMessageHandler first = handler();
        pastTheGate(first, startTest());
        first.startTest();
        // the system starts the campaign's service (the campaign list it also opens is left shut)
        CallTestService service = (CallTestService) Device.startService(shadowOf(Device.app()).getNextStartedService());
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        ((AlarmManagerBroadcastReceiver) get(first, "alarm"))
                .setOnetimeTimer(first, String.valueOf(System.currentTimeMillis() + 3_600_000), first.serviceIntent);
        ((AlarmContinuousBroadcastReceiver) get(first, "continuousAlarm")).SetAlarm(first, "15", first.serviceIntent);
        assertEquals(2, alarms().getScheduledAlarms().size());

        // AbortScheduleTest arrives at a new instance, which binds the running CallTestService: it aborts the test and
        // cancels the one-shot alarm; the continuous one stays
        FcmMessageHandler abort = handler();
        call(abort, "AbortTest");
        ((AlarmManagerBroadcastReceiver) get(abort, "alarm")).CancelAlarm(abort);

        assertFalse(Device.prefs().getBoolean("Nonstoptest", true));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmContinuousBroadcastReceiver.class.getName(), shadowOf(alarms().getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) { // the campaign closes in 2 s and more
            Device.idle(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        Database db = Database.openDatabase(Device.app(), Device.prefs().getString("dbName", null));
        assertTrue(Database.getCampaignStatus(db.getConfigCursor()).startsWith("ABORTED"));
        db.closeDatabase();
    }

    @Test
    public void scheduleTestArmsTheOneShotAlarmAtScheduleDate() throws Exception {
        long at = System.currentTimeMillis() + 3_600_000;
        Map<String, String> data = startTest();
        data.put("Request", "ScheduleTest");
        data.put("scheduleDate", String.valueOf(at + TimeZone.getDefault().getRawOffset()));
        FcmMessageHandler h = handler();
        pastTheGate(h, data);

        AlarmManagerBroadcastReceiver alarm = get(h, "alarm");
        long timeToSchedule = Long.parseLong(data.get("scheduleDate")) - TimeZone.getDefault().getRawOffset();
        alarm.setOnetimeTimer(h, String.valueOf(timeToSchedule), h.serviceIntent);

        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getNextScheduledAlarm();
        assertEquals(at, scheduled.getTriggerAtMs());
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(),
                shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
        Intent replay = alarm.restoreIntent(Device.app());
        assertEquals("ScheduleTest", replay.getStringExtra("Request"));
        assertEquals("127.0.0.1", replay.getStringExtra("PingHost"));
    }

    @Test
    public void continuousTestArmsTheRepeatingAlarmAndStepsThroughTheTechnologies() throws Exception {
        Map<String, String> data = startTest();
        data.putAll(data("Request", "ContinuousTest", "continuousTime", "15", "NonStopTest", "disable",
                "isenable2g", "true", "PingHost2g", "127.0.0.2", "pingPacketSize2g", "16",
                "isenable3g", "true", "PingHost3g", "127.0.0.3", "pingPacketSize3g", "24",
                "isenable4g", "true", "PingHost4g", "127.0.0.4", "pingPacketSize4g", "56"));
        FcmMessageHandler h = handler();
        pastTheGate(h, data);
        long now = System.currentTimeMillis();

        ((AlarmContinuousBroadcastReceiver) get(h, "continuousAlarm")).CancelAlarm(h);
        call(get(h, "callContinuousAlarm"), "CancelAlarm", h);
        ((AlarmContinuousBroadcastReceiver) get(h, "continuousAlarm")).SetAlarm(h, "15", h.serviceIntent);

        ShadowAlarmManager.ScheduledAlarm repeat = alarms().getNextScheduledAlarm();
        assertEquals(now + 15 * 60_000, repeat.getTriggerAtMs(), 2_000);
        assertEquals(AlarmContinuousBroadcastReceiver.class.getName(),
                shadowOf(repeat.operation).getSavedIntent().getComponent().getClassName());

        // Each step runs on the instance the alarm's StartContinuousTest reaches; its wait (60 s, or 30 s for the
        // default network) is cut short, then it starts the campaign of its generation from the saved message.
        cutAsyncTaskWaits();
        String[][] steps = {{"changetechnology2G", "2G", "127.0.0.2", "16"},
                {"changetechnology3G", "3G", "127.0.0.3", "24"}, {"changetechnology4G", "4G", "127.0.0.4", "56"}};
        for (String[] step : steps) {
            FcmMessageHandler next = handler();
            pastTheGate(next, data);
            call(next, step[0]);
            CampaignConfig config = startedCampaign();
            assertTrue(config.campaignName, config.campaignName.startsWith("Remote_" + step[1]));
            assertEquals(step[2], config.pingHost);
            assertEquals(Integer.parseInt(step[3]), config.pingPacketSize);
        }
        FcmMessageHandler auto = handler();
        pastTheGate(auto, data);
        auto.changetechnology("auto");
        CampaignConfig config = startedCampaign();
        assertTrue(config.campaignName, config.campaignName.startsWith("Remote_AUTO_"));
        assertEquals("127.0.0.1", config.pingHost);
    }

    /** Runs each AsyncTask at once with its thread interrupted, so the task's fixed Thread.sleep ends at once. */
    private static void cutAsyncTaskWaits() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread.currentThread().interrupt();
            task.run();
            Thread.interrupted();
        });
    }

    @Test
    public void onlineChecksReachTheBackend() throws Exception {
        Device.prefs().edit().putString("Email", "user@example.com").commit();
        FcmMessageHandler h = handler();

        call(h, "sendMessage", "OnlineTest");
        call(h, "sendAlarmMessage", "AlarmTest");

        JSONObject report = posted(Device.servers().backendHttps, "/service/deliveryreports", "OnlineTest")
                .getJSONObject("DeliveryInfo");
        assertEquals("OnlineTest", report.getString("Message"));
        assertEquals("user@example.com", report.getString("UserEmail"));
        JSONObject alarm = posted(Device.servers().backendHttp, "/service/activealarm", "AlarmTest");
        assertEquals("AlarmTest", alarm.getJSONObject("DelInf").getString("Msg"));
        assertEquals(80, alarm.getInt("Bat"));
    }

    @Test
    public void remoteUploadEnqueuesTheForcedUploadAndFailedCampaignListReportsThem() throws Exception {
        Database db = Database.createDatabase(Device.app(), "Failed");
        db.setCampaignConfig("Failed", 1000, 2000, null, 1, 0, false, "127.0.0.1", 32, null, null, null, null, 0,
                0, 0, null, null, null, 0, null, 0, null, null, 0, 1, 0, false, true, false, null, null, 0, false,
                false, "");
        db.setCampaignStatus(Database.TestStatus.UPLOAD_FAILED);
        db.closeDatabase();
        FcmMessageHandler h = handler();

        call(h, "remoteUploading", data("RemoteUpload", "true"));
        call(h, "remoteUploading", data("RemoteUpload", "false", "FailedCampaignList", "true"));

        List<WorkInfo> work = WorkManager.getInstance(Device.app()).getWorkInfosForUniqueWork("AUUP").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(ForceUploadService.class.getName()));
        JSONObject report = posted(Device.servers().backendHttps, "/service/deliveryreports", "FailedCampaignList")
                .getJSONObject("DeliveryInfo");
        JSONArray failed = new JSONArray(report.getString("FailedCampaignList"));
        assertEquals("Failed", new JSONObject(failed.getString(0)).getString("TestName"));
    }

    @Test
    public void networkSwitchesAndTogglesRunAsFarAsTheDeviceLets() throws Exception {
        WifiManager wifi = (WifiManager) Device.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // one instance per message, as Firebase creates them; each switch waits 10 s on the handler's timer
        call(handler(), "scheduleTechnologyChange", "4g");
        call(handler(), "scheduleTechnologyChange", "TurnOffWifi");
        FcmMessageHandler restart = handler();
        call(restart, "scheduleTechnologyChange", "RestartDevice");
        restart.stimer.cancel(); // its reboot (su) is left to a phone
        FcmMessageHandler airplane = handler();
        cutAsyncTaskWaits();
        new FcmMessageHandler.APTask(airplane).execute();
        airplane.stimer.cancel(); // the second toggle, 30 s on
        ShadowPausedAsyncTask.overrideExecutor(null);

        for (int i = 0; i < 150 && (wifi.isWifiEnabled() || networkTypes().isEmpty()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Integer.valueOf(11), networkTypes().get(0));
        assertFalse(wifi.isWifiEnabled());
        boolean airplaneToggled = false;
        for (Intent sent : shadowOf(Device.app()).getBroadcastIntents()) {
            airplaneToggled |= "gravitybox.intent.action.TOGGLE_AIRPLANE_MODE".equals(sent.getAction());
        }
        assertTrue(airplaneToggled);
    }

    private static List<Integer> networkTypes() {
        List<Integer> types = new ArrayList<>();
        for (Intent sent : shadowOf(Device.app()).getBroadcastIntents()) {
            if ("gravitybox.intent.action.CHANGE_NETWORK_TYPE".equals(sent.getAction())) {
                types.add(sent.getIntExtra("networkType", -1));
            }
        }
        return types;
    }

    @Test
    public void weeklyListsAreArmedAndTheirClearKeysClearThem() throws Exception {
        FcmMessageHandler h = handler();
        String[] days = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
        long at = System.currentTimeMillis() + 3_600_000;
        for (String day : days) {
            JSONArray list = new JSONArray("[{\"CampaignName\":\"Weekly\",\"PingHost\":\"127.0.0.1\","
                    + "\"scheduleDate\":\"" + (at + TimeZone.getDefault().getRawOffset()) + "\"}]");
            Object receiver = get(h, day + "ScheduleTestList");
            call(receiver, "clearScheduleList", Device.app());
            call(receiver, "setListOfTest", Device.app(), list);
        }
        assertEquals(7, alarms().getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertEquals(at, alarm.getTriggerAtMs());
        }

        // ListOfTestClearForMonday, then ClearListofAllWeekDays
        call(get(h, "mondayScheduleTestList"), "clearScheduleList", Device.app());
        assertEquals(6, alarms().getScheduledAlarms().size());
        for (String day : days) {
            call(get(h, day + "ScheduleTestList"), "clearScheduleList", Device.app());
        }
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void indoorSyncStopsAtIndoorStatusAndBehindItStartsTheSyncedTests() throws Exception {
        FcmMessageHandler h = handler();
        Map<String, String> survey = data("IndoorSync", "true", "IsSurvey", "true", "ClickPoint", "false",
                "syncTestStartTime", "1700000000000", "TestName", "Walk");

        // the login granted no indoor maps (IndoorStatus), so the message is ignored
        call(h, "SyncIndoorTestConfig", survey, Device.prefs());
        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertEquals(0, Device.prefs().getLong("syncTestStartTime", 0));

        // behind that check: a survey on this device
        call(h, "multipleDevice", null, true, "Walk");
        assertEquals(SurveyService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        Intent screen = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(SurveyModeActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Walk", screen.getStringExtra("testname"));

        // and an indoor test on the saved floor plan, with the config the peer sent
        Device.app().getSharedPreferences("Indoormap", Context.MODE_PRIVATE).edit()
                .putString("indoormapimage", "plan").commit();
        CampaignConfig sent = new Gson().fromJson(
                "{\"campaignName\":\"Sync\",\"iterations\":1,\"pingHost\":\"127.0.0.1\"}", CampaignConfig.class);
        call(h, "multipleDevice", sent, false, null);
        assertEquals("Sync", startedCampaign().campaignName);
        assertEquals(OngoingResultsActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Device.prefs().getBoolean("IndoorPref", false));
    }

    @Test
    public void indoorTestTypeOpensTheNewTestWithTheMapAndTestConfig() throws Exception {
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/plan.png", x -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        images.start();
        try {
            Map<String, String> data = data("testtype", "Indoor",
                    "mapconfig", "{\"LATITUDE\":\"51.5\",\"LONGITUDE\":\"-0.12\",\"cHeight\":\"20\",\"cWidth\":\"30\","
                            + "\"cBearing\":\"0\",\"cFloorId\":\"F1\",\"Placename\":\"Office\","
                            + "\"cImage\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/plan.png\"}",
                    "testconfig", "{\"testname\":\"Floor1\",\"iteration\":2,\"delay\":5,\"pinghost\":\"127.0.0.1\","
                            + "\"pingpacket\":32,\"ftpserver\":\"null\",\"httpServer\":\"null\","
                            + "\"phoneNumber\":\"null\",\"smsPhoneNumber\":\"null\"}",
                    "marker", "{\"1\":\"51.5/-0.12\"}");
            // the app is not in front, so the handler shows the notification whose tap opens the new test
            assertFalse(FcmMessageHandler.isRunning(Device.app()));
            Intent tap = new Intent(Device.app(), NewCampaignActivity.class).putExtra("testtype", "Indoor")
                    .putExtra("config", data.get("mapconfig")).putExtra("testconfig", data.get("testconfig"))
                    .putExtra("marker", data.get("marker")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // the plan's download waits until Play services has handed the screen its map and the overlay is placed
            List<Runnable> held = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            NewCampaignActivity screen = (NewCampaignActivity) Device.launch(tap);
            ShadowPausedAsyncTask.overrideExecutor(null);

            SharedPreferences plan = Device.app().getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
            assertEquals("51.5", plan.getString("latitude", null));
            assertEquals(30f, plan.getFloat("width", 0), 0);
            Field config = NewCampaignActivity.class.getDeclaredField("mConfig");
            config.setAccessible(true);
            assertEquals("Floor1", ((CampaignConfig) config.get(screen)).campaignName);
            assertEquals(2, ((CampaignConfig) config.get(screen)).iterations);

            screen.onMapReady(StandInMap.create().map);
            Field overlay = NewCampaignActivity.class.getDeclaredField("groundOverlay");
            overlay.setAccessible(true);
            for (int i = 0; i < 100 && overlay.get(screen) == null; i++) {
                Thread.sleep(20);
                Device.idle(Duration.ofMillis(100));
            }
            for (Runnable task : held) {
                new Thread(task).start();
            }
            for (int i = 0; i < 100 && !plan.contains("indoormapimage"); i++) {
                Thread.sleep(100);
                Device.idle(Duration.ofMillis(100));
            }
            assertTrue(plan.contains("indoormapimage"));
        } finally {
            images.stop(0);
        }
    }
}
