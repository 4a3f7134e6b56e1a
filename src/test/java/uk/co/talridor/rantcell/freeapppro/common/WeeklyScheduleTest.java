package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.alarm;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.broadcast;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.fire;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.started;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.startedActivity;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.startedServices;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.FridayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.MondayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.SaturdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ScheduleConfigures;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.SundayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ThursdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.TuesdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.WednesdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.test.ScheduleActivity;
import uk.co.talridor.rantcell.freeapppro.common.test.ScheduleActivity_New;

/**
 * The weekly schedule lists. A day's list is handed to its receiver as FcmMessageHandler does for
 * ListOfTestFor&lt;Day&gt;; each alarm starts the listed test and re-arms it a week on; the schedule screens show them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeeklyScheduleTest {

    private static final long WEEK = 604800000L;
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    private static BroadcastReceiver[] receivers() {
        return new BroadcastReceiver[] {new MondayScheduleListAlarmBroadcastReceiver(), new TuesdayScheduleListAlarmBroadcastReceiver(),
                new WednesdayScheduleListAlarmBroadcastReceiver(), new ThursdayScheduleListAlarmBroadcastReceiver(),
                new FridayScheduleListAlarmBroadcastReceiver(), new SaturdayScheduleListAlarmBroadcastReceiver(),
                new SundayScheduleListAlarmBroadcastReceiver()};
    }

    /** Hands a one-test list to the day's receiver as the remote request does; the server sends local times. */
    private static void setList(BroadcastReceiver day, String campaign, long at) throws Exception {
        JSONArray list = new JSONArray("[{\"CampaignName\":\"" + campaign + "\",\"PingHost\":\"127.0.0.1\",\"Iterations\":\"1\","
                + "\"scheduleDate\":\"" + (at + TimeZone.getDefault().getOffset(at)) + "\"}]");
        day.getClass().getMethod("setListOfTest", Context.class, JSONArray.class).invoke(day, Device.app(), list);
    }

    @Test
    public void eachDayStartsItsListedTestAndRearmsItNextWeek() throws Exception {
        BroadcastReceiver[] days = receivers();
        long at = System.currentTimeMillis() + 3000;
        for (int i = 0; i < days.length; i++) {
            setList(days[i], DAYS[i] + "Ping", at);
            assertEquals(DAYS[i], at, alarm(days[i].getClass()).triggerAtTime);
        }
        while (System.currentTimeMillis() <= at)
            Thread.sleep(50); // the alarms are due

        for (int i = 0; i < days.length; i++) {
            fire(alarm(days[i].getClass()));
            Intent start = started(startedServices(), CallTestService.class);
            assertEquals(CallTestService.ACTION_START_TEST, start.getAction());
            CampaignConfig config = start.getParcelableExtra(CallTestService.EXTRA_CONFIG);
            assertEquals(DAYS[i] + "Ping", config.campaignName);
            assertEquals("127.0.0.1", config.pingHost);
            assertEquals(CampaignListActivity.class.getName(), startedActivity().getComponent().getClassName());
            assertEquals(DAYS[i], at + WEEK, alarm(days[i].getClass()).triggerAtTime);
        }
        assertTrue(broadcast("Start nonstop test list"));
    }

    @Test
    public void theScheduleScreensShowTheLists() throws Exception {
        long inAnHour = System.currentTimeMillis() + 3600000;
        setList(new MondayScheduleListAlarmBroadcastReceiver(), "MondayPing", inAnHour);
        setList(new TuesdayScheduleListAlarmBroadcastReceiver(), "TuesdayPing", inAnHour);

        Activity campaigns = Device.launch(new Intent(Device.app(), CampaignListActivity.class));
        shadowOf(campaigns).clickMenuItem(R.id.menu_schedule);
        Activity week = Device.follow();
        assertEquals(ScheduleActivity.class, week.getClass());
        String texts = "";
        for (int i = 0; i < 50 && !texts.contains("MondayPing"); i++) {
            Thread.sleep(50); // the day's tab fills its rows in a later pass of the main looper
            Device.idle(Duration.ofMillis(50));
            texts = Device.screen(week, "schedule-week");
        }
        assertTrue(texts, texts.contains("Mon") && texts.contains("Sun") && texts.contains("MondayPing"));

        shadowOf(campaigns).clickMenuItem(R.id.menu_schedule_list);
        Activity table = Device.follow();
        assertEquals(ScheduleActivity_New.class, table.getClass());
        assertTrue(Device.screen(table, "schedule-list").contains("MondayPing"));
        ((Spinner) table.findViewById(R.id.schedulelistSpinner)).setSelection(1);
        Device.idle(Duration.ofMillis(100));
        texts = Device.screen(table, "schedule-list");
        assertTrue(texts, texts.contains("TuesdayPing") && !texts.contains("MondayPing"));
    }

    /** The week screen recreated, as on rotation, builds its day pages again from their saved state. */
    @Test
    public void theWeekScreenRecreatedStillShowsTheDaysList() throws Exception {
        setList(new MondayScheduleListAlarmBroadcastReceiver(), "MondayPing", System.currentTimeMillis() + 3600000);
        ActivityController<ScheduleActivity> week = Robolectric.buildActivity(ScheduleActivity.class).setup();

        week.recreate();

        String texts = "";
        for (int i = 0; i < 50 && !texts.contains("MondayPing"); i++) {
            Device.idle(Duration.ofMillis(50)); // the day's tab fills its rows in a later pass of the main looper
            texts = Device.screen(week.get(), "schedule-week-recreated");
        }
        assertTrue(texts, texts.contains("MondayPing"));
    }

    /** A daywise call entry on a phone before Android N (Marshmallow) sets the day's numbers and names its campaign. */
    @Test
    public void aDaywiseCallEntryBeforeAndroidNSetsItsNumbers() throws Exception {
        CampaignConfig config = new CampaignConfig(Device.app());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            new ScheduleConfigures().configureTest(config, new JSONObject().put("CampaignName", "Calls")
                    .put("PhoneNumber", "5551234-A,5555678-B").put("enableCallContTestdaywise", "true"), Device.app());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(config.campaignName, config.campaignName.startsWith("Calls_5551234_"));
        assertTrue(Device.prefs().getBoolean("DSEnabledCCT", false));
        assertEquals("5551234-A,5555678-B", Device.prefs().getString("DSlist", null));
    }

    /** An entry already past when the list arrives is not run this week: every day's list rolls it to next week. */
    @Test
    public void anEntryAlreadyPastWaitsForNextWeek() throws Exception {
        BroadcastReceiver[] days = receivers();
        long anHourAgo = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < days.length; i++) {
            setList(days[i], DAYS[i] + "Ping", anHourAgo);
            assertEquals(DAYS[i], anHourAgo + WEEK, alarm(days[i].getClass()).triggerAtTime);
        }
    }

    /** In summer time the server's local times are an hour further ahead: each day's alarm is still at the time sent. */
    @Test
    public void aSummerTimeListIsArmedAtItsLocalTimes() throws Exception {
        TimeZone home = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            Calendar july = Calendar.getInstance();
            july.add(Calendar.YEAR, 1);
            july.set(Calendar.MONTH, Calendar.JULY); // a summer day next year
            BroadcastReceiver[] days = receivers();
            for (int i = 0; i < days.length; i++) {
                setList(days[i], DAYS[i] + "Ping", july.getTimeInMillis());
                assertEquals(DAYS[i], july.getTimeInMillis(), alarm(days[i].getClass()).triggerAtTime);
            }
        } finally {
            TimeZone.setDefault(home);
        }
    }

    /** An entry rolled on by weeks across a change of summer time keeps its local time. */
    @Test
    public void aRolledEntryKeepsItsLocalTimeAcrossSummerTime() throws Exception {
        TimeZone home = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            Calendar then = Calendar.getInstance();
            then.add(Calendar.HOUR, 3);
            Date at = then.getTime();
            do then.add(Calendar.WEEK_OF_YEAR, -1); // the same local time weeks ago, on the other side of a change
            while (TimeZone.getDefault().inDaylightTime(then.getTime()) == TimeZone.getDefault().inDaylightTime(at));
            BroadcastReceiver[] days = receivers();
            for (int i = 0; i < days.length; i++) {
                setList(days[i], DAYS[i] + "Ping", then.getTimeInMillis());
                assertEquals(DAYS[i], at.getTime(), alarm(days[i].getClass()).triggerAtTime);
            }
        } finally {
            TimeZone.setDefault(home);
        }
    }

    /** A schedule update with no entries leaves the day with nothing armed. */
    @Test
    public void anEmptyListArmsNothing() throws Exception {
        for (BroadcastReceiver day : receivers()) {
            day.getClass().getMethod("setListOfTest", Context.class, JSONArray.class).invoke(day, Device.app(), new JSONArray());
            assertNull(alarm(day.getClass()));
        }
    }

    /** An entry sent without its time is left out; the day's other test still runs and is armed again next week. */
    @Test
    public void anEntryWithoutATimeLeavesTheRestOfTheListRunning() throws Exception {
        BroadcastReceiver[] days = receivers();
        long at = System.currentTimeMillis() + 2000;
        for (int i = 0; i < days.length; i++) {
            JSONArray list = new JSONArray("[{\"CampaignName\":\"NoTime\",\"PingHost\":\"127.0.0.1\"},{\"CampaignName\":\"" + DAYS[i]
                    + "Ping\",\"PingHost\":\"127.0.0.1\",\"Iterations\":\"1\",\"scheduleDate\":\"" + (at + TimeZone.getDefault().getRawOffset()) + "\"}]");
            days[i].getClass().getMethod("setListOfTest", Context.class, JSONArray.class).invoke(days[i], Device.app(), list);
            assertEquals(DAYS[i], at, alarm(days[i].getClass()).triggerAtTime);
        }
        while (System.currentTimeMillis() <= at)
            Thread.sleep(50);
        for (int i = 0; i < days.length; i++) {
            fire(alarm(days[i].getClass()));
            assertEquals(DAYS[i], at + WEEK, alarm(days[i].getClass()).triggerAtTime);
        }
    }

    /** A busy phone skips the scheduled start, and the list still moves on to next week. */
    @Test
    public void aRunningNonStopTestSkipsTheScheduledStart() throws Exception {
        long at = System.currentTimeMillis() + 1000;
        setList(new MondayScheduleListAlarmBroadcastReceiver(), "MondayPing", at);
        Device.prefs().edit().putBoolean("Nonstoptest", true).commit();
        while (System.currentTimeMillis() <= at)
            Thread.sleep(50);
        fire(alarm(MondayScheduleListAlarmBroadcastReceiver.class));
        assertNull(started(startedServices(), CallTestService.class));
        assertFalse(broadcast("Start nonstop test list"));
        assertEquals(at + WEEK, alarm(MondayScheduleListAlarmBroadcastReceiver.class).triggerAtTime);
    }
}
