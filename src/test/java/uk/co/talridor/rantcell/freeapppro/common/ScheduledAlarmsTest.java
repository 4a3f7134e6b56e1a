package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.MondayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.ReloadBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.gcm.FcmMessageHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.gcm.GcmMessageHandler;

/**
 * The alarms that replay a stored remote request (one-shot, continuous, call-continuous,
 * technology change), the stream time-outs, the restore after boot and the reload alarm. Each alarm is found with
 * ShadowAlarmManager and fired as the system fires it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduledAlarmsTest {

    private static final long MINUTE = 60000;

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm the app set that would deliver to that receiver (or action), or null. */
    static ScheduledAlarm alarm(Class<?> receiver) {
        return alarm(receiver.getName());
    }

    static ScheduledAlarm alarm(String receiverOrAction) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (receiverOrAction.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction()))
                return a;
        }
        return null;
    }

    /** As the system delivers an alarm: takes it off the schedule and sends its intent with the alarm count added. */
    static void fire(ScheduledAlarm alarm) throws Exception {
        ((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        alarm.operation.send(Device.app(), 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        Device.idle(Duration.ofMillis(100));
    }

    /** The services the app started since the last call, in order (bindService intents included, as Robolectric lists them). */
    static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(Device.app()).getNextStartedService()) != null; )
            started.add(i);
        return started;
    }

    static Intent startedActivity() {
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    static Intent started(List<Intent> intents, Class<?> component) {
        for (Intent i : intents) {
            if (i.getComponent().getClassName().equals(component.getName()))
                return i;
        }
        return null;
    }

    static boolean broadcast(String action) {
        for (Intent i : shadowOf(Device.app()).getBroadcastIntents()) {
            if (action.equals(i.getAction()))
                return true;
        }
        return false;
    }

    /** A remote request as FcmMessageHandler keeps it for its alarms: the message's data keys as String extras. */
    static Intent request(String request) {
        return new Intent(Device.app(), FcmMessageHandler.class).putExtra("Request", request)
                .putExtra("CampaignName", "Drive1").putExtra("PingHost", "127.0.0.1").putExtra("Iterations", "1");
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text))
                return true;
        }
        return false;
    }

    @Test
    public void oneShotAlarmReplaysTheRequestUpToTheAccountCheckAndTheTestStartsPastIt() throws Exception {
        // FcmMessageHandler's ScheduleTest request keeps the message and arms the one-shot alarm
        long at = System.currentTimeMillis() + 30 * MINUTE;
        new AlarmManagerBroadcastReceiver().setOnetimeTimer(Device.app(), String.valueOf(at),
                request("ScheduleTest").putExtra("scheduleDate", String.valueOf(at)));
        ScheduledAlarm alarm = alarm(AlarmManagerBroadcastReceiver.class);
        assertEquals(at, alarm.triggerAtTime);

        fire(alarm);
        Intent campaigns = startedActivity();
        assertEquals(CampaignListActivity.class.getName(), campaigns.getComponent().getClassName());
        Intent replay = started(startedServices(), GcmMessageHandler.class);
        assertEquals("StartScheduleTest", replay.getStringExtra("Request"));
        assertEquals("Drive1", replay.getStringExtra("CampaignName"));

        // the handling refuses it: no sign-in grants AccountStatus
        Device.startService(replay);
        for (int i = 0; i < 50 && !logged("remotetest", "User is Logged Out"); i++)
            Thread.sleep(100);
        assertTrue(logged("remotetest", "User is Logged Out"));
        for (Intent i : startedServices())
            assertFalse(CallTestService.ACTION_START_TEST.equals(i.getAction())); // no test started

        // past the check, the handling's startTest starts CallTestService with the request's campaign
        CampaignConfig config = new CampaignConfig(Device.app());
        config.campaignName = replay.getStringExtra("CampaignName");
        config.pingHost = replay.getStringExtra("PingHost");
        config.iterations = Integer.parseInt(replay.getStringExtra("Iterations"));
        CallTestService service = (CallTestService) Device.startService(new Intent(Device.app(), CallTestService.class)
                .setAction(CallTestService.ACTION_START_TEST).putExtra(CallTestService.EXTRA_CONFIG, config));
        assertEquals(NotificationHandler.NOTIFICATION_SERVICE, shadowOf(service).getLastForegroundNotificationId());
        for (int i = 0; i < 100 && !"Drive1".equals(Device.prefs().getString("CampaignName", null)); i++)
            Thread.sleep(50); // the campaign has stored its name and begun
        Activity list = Device.launch(campaigns);
        assertTrue(Device.screen(list, "scheduled-test").contains("Drive1"));
        ((CallTestBinder) service.onBind(null)).abortCampaign();
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Device.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void oneShotAlarmReplaysTheRequestOnce() throws Exception {
        long at = System.currentTimeMillis() + 30 * MINUTE;
        new AlarmManagerBroadcastReceiver().setOnetimeTimer(Device.app(), String.valueOf(at), request("ScheduleTest"));
        fire(alarm(AlarmManagerBroadcastReceiver.class));
        int replays = 0;
        for (Intent i : startedServices())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(GcmMessageHandler.class.getName()))
                replays++;
        assertEquals(1, replays);
    }

    @Test
    public void continuousAlarmSendsTheNextRunAndArmsTheOneAfter() throws Exception {
        // FcmMessageHandler's ContinuousTest request arms the continuous alarm with its interval
        new AlarmContinuousBroadcastReceiver().SetAlarm(Device.app(), "15", request("ContinuousTest").putExtra("continuousTime", "15"));
        Device.prefs().edit().putBoolean("3gTechnologyRan", true).commit();
        ScheduledAlarm alarm = alarm(AlarmContinuousBroadcastReceiver.class);
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 15 * MINUTE) < 5000);

        fire(alarm);
        assertEquals(CampaignListActivity.class.getName(), startedActivity().getComponent().getClassName());
        Intent run = started(startedServices(), GcmMessageHandler.class);
        assertEquals("StartContinuousTest", run.getStringExtra("Request"));
        assertEquals("Drive1", run.getStringExtra("CampaignName"));
        assertFalse(Device.prefs().getBoolean("3gTechnologyRan", true)); // each pass steps through the technologies again
        ScheduledAlarm next = alarm(AlarmContinuousBroadcastReceiver.class);
        assertTrue(Math.abs(next.triggerAtTime - System.currentTimeMillis() - 15 * MINUTE) < 5000);

        // the next run replays the same stored request
        fire(next);
        assertEquals("StartContinuousTest", started(startedServices(), GcmMessageHandler.class).getStringExtra("Request"));
        assertNotNull(alarm(AlarmContinuousBroadcastReceiver.class));
    }

    @Test
    public void callContinuousAndTechnologyChangeAlarmsSendTheirRuns() throws Exception {
        AlarmCallContinuousBroadcastReceiver callAlarm = new AlarmCallContinuousBroadcastReceiver();
        callAlarm.SetAlarm(Device.app(), "10", request("ContinuousTest").putExtra("continuousTime", "10").putExtra("PhoneNumber", "5551234"));
        ScheduledAlarm alarm = alarm(AlarmCallContinuousBroadcastReceiver.class);
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 10 * MINUTE) < 5000);
        fire(alarm);
        Intent run = started(startedServices(), GcmMessageHandler.class);
        assertEquals("StartCallContinuousTest", run.getStringExtra("Request"));
        assertEquals("5551234", run.getStringExtra("PhoneNumber"));
        fire(alarm(AlarmCallContinuousBroadcastReceiver.class)); // the run it armed goes on the same way
        assertEquals("StartCallContinuousTest", started(startedServices(), GcmMessageHandler.class).getStringExtra("Request"));

        // the campaign's check for the next technology fires TechnologyChangeBroadcastReceiver a minute later
        while (startedActivity() != null) ;
        Device.app().sendBroadcast(new Intent(Device.app(), TechnologyChangeBroadcastReceiver.class)
                .putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        Device.idle(Duration.ofMillis(100));
        assertEquals(CampaignListActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertEquals("StartContinuousTest", started(startedServices(), GcmMessageHandler.class).getStringExtra("Request"));
    }

    /** The abort requests cancel each alarm with the PendingIntent it was set with, and forget the stored request. */
    @Test
    public void cancellingFindsTheAlarmsThatWereSet() {
        AlarmManagerBroadcastReceiver oneShot = new AlarmManagerBroadcastReceiver();
        AlarmContinuousBroadcastReceiver continuous = new AlarmContinuousBroadcastReceiver();
        AlarmCallContinuousBroadcastReceiver callContinuous = new AlarmCallContinuousBroadcastReceiver();
        oneShot.setOnetimeTimer(Device.app(), String.valueOf(System.currentTimeMillis() + MINUTE), request("ScheduleTest"));
        continuous.SetAlarm(Device.app(), "15", request("ContinuousTest"));
        callContinuous.SetAlarm(Device.app(), "15", request("ContinuousTest"));
        assertEquals(3, alarms().getScheduledAlarms().size());

        oneShot.CancelAlarm(Device.app());
        continuous.CancelAlarm(Device.app());
        callContinuous.CancelAlarm(Device.app());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(" ", Device.prefs().getString("lastIntent", null));
        assertEquals(" ", Device.prefs().getString("lastcontinuosIntent", null));
    }

    /** The stream test's time-outs: each fires its action at its delay, and each cancel finds its own alarm. */
    @Test
    public void streamTimeoutsFireTheirActionsAndCancel() throws Exception {
        AlarmCallContinuousBroadcastReceiver timeouts = new AlarmCallContinuousBroadcastReceiver();
        timeouts.SetNetworkTimeout(Device.app());
        timeouts.SetIntializeTimeout(Device.app());
        timeouts.SetLoadingTimeout(Device.app());
        timeouts.SetBufferTimeout(Device.app());
        timeouts.SetStreamLimitTimeout(Device.app());
        long now = System.currentTimeMillis();
        String[] actions = {"NetworkUnavailable", "IntializeTimeoutReceived", "LoadTimeoutReceived", "BufferTimeoutReceived", "StreamTestLimitReached"};
        long[] seconds = {10, 60, 60, 60, 4200};
        for (int i = 0; i < actions.length; i++)
            assertTrue(actions[i], Math.abs(alarm(actions[i]).triggerAtTime - now - seconds[i] * 1000) < 5000);

        // the stream test listens for them as its receivers do
        final List<String> received = new ArrayList<>();
        BroadcastReceiver stream = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        Device.app().registerReceiver(stream, new IntentFilter("LoadTimeoutReceived"), Context.RECEIVER_NOT_EXPORTED);
        fire(alarm("LoadTimeoutReceived"));
        assertEquals(List.of("LoadTimeoutReceived"), received);

        timeouts.SetLoadingTimeout(Device.app());
        timeouts.CancelNetworkAlarm(Device.app());
        timeouts.CancelInitializingAlarm(Device.app());
        timeouts.CancelLoadingAlarm(Device.app());
        timeouts.CancelBufferingAlarm(Device.app());
        timeouts.CancelStreamTestLimitAlarm(Device.app());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootRearmsWhatWasSet() throws Exception {
        TimeZone home = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // the schedule requests carry the server's local times
        try {
            long inAnHour = System.currentTimeMillis() + 60 * MINUTE;
            String serverTime = String.valueOf(inAnHour + TimeZone.getDefault().getRawOffset());
            new MondayScheduleListAlarmBroadcastReceiver().setListOfTest(Device.app(), new JSONArray(
                    "[{\"CampaignName\":\"Mon1\",\"PingHost\":\"127.0.0.1\",\"scheduleDate\":\"" + serverTime + "\"}]"));
            // as FcmMessageHandler's ScheduleTest request arms it: at scheduleDate less the zone's offset
            new AlarmManagerBroadcastReceiver().setOnetimeTimer(Device.app(), String.valueOf(inAnHour),
                    request("ScheduleTest").putExtra("scheduleDate", serverTime));
            new AlarmContinuousBroadcastReceiver().SetAlarm(Device.app(), "15", request("ContinuousTest").putExtra("continuousTime", "15"));
            Device.prefs().edit().putBoolean("Nonstoptest", true).commit();

            for (ScheduledAlarm set : alarms().getScheduledAlarms()) // the phone restarts: no alarm survives
                ((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).cancel(set.operation);
            assertTrue(alarms().getScheduledAlarms().isEmpty());
            Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Device.idle(Duration.ofMillis(100));

            long now = System.currentTimeMillis();
            assertEquals(inAnHour, alarm(MondayScheduleListAlarmBroadcastReceiver.class).triggerAtTime);
            assertEquals(inAnHour, alarm(AlarmManagerBroadcastReceiver.class).triggerAtTime);
            assertTrue(Math.abs(alarm(AlarmContinuousBroadcastReceiver.class).triggerAtTime - now - 15 * MINUTE) < 5000);
            assertTrue(Math.abs(alarm(AutoUploadBroadcastReceiver.class).triggerAtTime - now - 5 * MINUTE) < 5000);
            assertEquals(4, alarms().getScheduledAlarms().size());
            assertFalse(Device.prefs().getBoolean("Nonstoptest", true)); // a non-stop loop does not resume
        } finally {
            TimeZone.setDefault(home);
        }
    }

    @Test
    public void bootDropsAScheduleAlreadyPast() throws Exception {
        long past = System.currentTimeMillis() - MINUTE;
        new AlarmManagerBroadcastReceiver().saveIntent(request("ScheduleTest").putExtra("scheduleDate", String.valueOf(past)), Device.app());
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle(Duration.ofMillis(100));
        assertNull(alarm(AlarmManagerBroadcastReceiver.class));
        assertNotNull(alarm(AutoUploadBroadcastReceiver.class));
    }

    @Test
    public void bootRearmsASummerTimeScheduleAtItsLocalTime() throws Exception {
        TimeZone home = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            Calendar july = Calendar.getInstance();
            july.add(Calendar.YEAR, 1);
            july.set(Calendar.MONTH, Calendar.JULY); // a summer day next year, sent as its local time
            long at = july.getTimeInMillis();
            new AlarmManagerBroadcastReceiver().saveIntent(request("ScheduleTest")
                    .putExtra("scheduleDate", String.valueOf(at + TimeZone.getDefault().getOffset(at))), Device.app());
            Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Device.idle(Duration.ofMillis(100));
            assertEquals(at, alarm(AlarmManagerBroadcastReceiver.class).triggerAtTime);
        } finally {
            TimeZone.setDefault(home);
        }
    }

    @Test
    public void reloadAlarmBroadcastsTheListReload() throws Exception {
        // the upload code arms it
        new AlarmManagerBroadcastReceiver().setOnetimeTimerForReload(Device.app(), String.valueOf(System.currentTimeMillis() + MINUTE));
        fire(alarm(ReloadBroadcastReceiver.class));
        assertTrue(broadcast("Start nonstop test list"));
    }
}
