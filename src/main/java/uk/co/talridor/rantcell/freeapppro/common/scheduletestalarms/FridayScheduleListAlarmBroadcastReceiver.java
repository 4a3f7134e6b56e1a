/*
 * Keeps a stored Friday list of scheduled tests and arms one exact alarm at a time for it. Each
 * entry holds a scheduleDate in milliseconds and a NeedToRun flag. setListOfTest replaces the list
 * and arms the first upcoming entry; when that alarm fires, onReceive takes the first flagged
 * entry, clears its flag, arms the next one and starts the test. Once nothing lies ahead, every
 * date moves forward by whole weeks and the list starts over. clearScheduleList rebuilds the
 * per-entry request codes to cancel the alarm.
 */
package uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

public class FridayScheduleListAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "FridayScheduleListAlarm";
    /**
     * Base request code; each alarm uses this plus its entry's index, so entry 2 gets 555557.
     */
    private static final int SCHEDULE_TIME_LIST = 555555;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The stored list is updated and the next alarm armed inside this call, before the test is
        // started.
        CampaignConfig testConfig = getTestConfigDetails(context);
        writeToFile("Friday : New Started with Name: " + testConfig.campaignName, context);
        ScheduleConfigures.startTest(testConfig, context);
        Log.d(TAG, "Friday : onReceive: " + testConfig.campaignName);
    }

    /**
     * The first flagged entry is the one setScheduleAlarmTest armed, since it unflagged earlier
     * past entries. With no flagged entry or no stored list, the default config built below is
     * returned.
     */
    private CampaignConfig getTestConfigDetails(Context context) {

        JSONArray scheduleArrayList = getScheduleAlarmList(context);
        CampaignConfig testConfigDetails = new CampaignConfig(context);


        if (scheduleArrayList != null) {
            for (int i = 0; i < scheduleArrayList.length(); i++) {
                try {
                    JSONObject scheduleTestDetails = new JSONObject(scheduleArrayList.get(i).toString());
                    if (scheduleTestDetails.getBoolean("NeedToRun")) {
                        CampaignConfig newConfig = new CampaignConfig(context);
                        ScheduleConfigures configures = new ScheduleConfigures();
                        testConfigDetails = configures.configureTest(newConfig, scheduleTestDetails, context);
                        // Cleared and saved before repeatThis and setScheduleAlarmTest run,
                        // because both reread the stored list rather than this copy.
                        scheduleTestDetails.put("NeedToRun", false);
                        scheduleArrayList.put(i, scheduleTestDetails);
                        saveScheduleList(context, scheduleArrayList);
                        Log.d(TAG, "setListOfTest: " + scheduleArrayList.toString());
                        writeToFile("setListOfTest - " + scheduleArrayList.toString(), context);
                        // i + 1 equal to the length means the entry just taken was the last, so
                        // the whole list moves to next week before the next alarm is chosen.
                        if (scheduleArrayList.length() == i + 1) repeatThis(context);
                        setScheduleAlarmTest(context);
                        return testConfigDetails;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return testConfigDetails;
    }

    /**
     * Rebuilds the list with every readable entry's date pushed into the future and flagged to
     * run again; unreadable entries are left out.
     */
    private void repeatThis(Context context) {
        // Read afresh, so it includes the flag just cleared by the caller; a missing list leaves
        // storage untouched.
        JSONArray scheduleArrayList = getScheduleAlarmList(context);

        JSONArray newArrayScheduleList = new JSONArray();

        if (scheduleArrayList != null) {
            writeToFile("Friday : " + scheduleArrayList.toString(), context);
            for (int i = 0; i < scheduleArrayList.length(); i++) {
                try {

                    JSONObject scheduleTestDetails = new JSONObject(scheduleArrayList.get(i).toString());

                    long scheduleTime = Long.parseLong(scheduleTestDetails.getString("scheduleDate"));

                    // Move the date forward a week at a time until it lies in the future
                    while (scheduleTime < System.currentTimeMillis()) {
                        // 604800000 ms is seven days; a date three days past needs one step and
                        // lands four days ahead, one ten days past needs two.
                        scheduleTime += 604800000;

                    }
                    // The same local time, should daylight saving have begun or ended in between
                    scheduleTime += TimeZone.getDefault().getOffset(Long.parseLong(scheduleTestDetails.getString("scheduleDate"))) - TimeZone.getDefault().getOffset(scheduleTime);

                    // Stored back as a string, whereas setListOfTest stores a number; both are
                    // read through getString and Long.parseLong.
                    scheduleTestDetails.put("scheduleDate", String.valueOf(scheduleTime));
                    // Every kept entry is flagged again, so the new week runs from the first
                    // entry.
                    scheduleTestDetails.put("NeedToRun", true);
                    newArrayScheduleList.put(scheduleTestDetails);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveScheduleList(context, newArrayScheduleList);
            Log.d("Schedulelist", "Friday Re-Scheduled");
        }

    }

    /**
     * Replaces the stored Friday list with the incoming one instead of merging, then arms the
     * first upcoming entry; an entry that fails to parse is printed and dropped.
     */
    public void setListOfTest(Context context, JSONArray scheduledTestList) {
        Log.d("ScheduleList", "Friday : Received");
        writeToFile("Friday New List " + scheduledTestList.toString(), context);
        JSONArray arrayListScheduleTest = new JSONArray();


        // The count covers every incoming entry, including any dropped below.
        showToast(scheduledTestList.length() + " New Schedule Received.", context);

        for (int i = 0; i < scheduledTestList.length(); i++) {

            long currentTime = System.currentTimeMillis();

            try {
                TimeZone tz = TimeZone.getDefault();
                JSONObject jsonObject = new JSONObject(scheduledTestList.get(i).toString());
                long scheduledTime = Long.parseLong(jsonObject.getString("scheduleDate"));
                // Subtracts the zone's raw offset, then the daylight saving in force at that time;
                // e.g. at UTC+1 without daylight saving a value of 3600000 ms becomes 0.
                scheduledTime -= tz.getRawOffset();
                scheduledTime -= tz.getOffset(scheduledTime) - tz.getRawOffset();
                // An entry already past after conversion is kept unflagged, waiting for the weekly
                // shift; the current time is sampled per entry.
                jsonObject.put("NeedToRun", (currentTime < scheduledTime));
                jsonObject.put("scheduleDate", scheduledTime);
                arrayListScheduleTest.put(jsonObject);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Saved before arming because setScheduleAlarmTest reads the stored list, not this array.
        saveScheduleList(context, arrayListScheduleTest);
        setScheduleAlarmTest(context);
    }


    /**
     * Arms one alarm for the first flagged entry whose date is still ahead, unflagging flagged
     * entries already past on the way; entries after the armed one are not rewritten. If the loop
     * reaches its last index without arming and some entry parsed, the list is shifted a week and
     * this runs again.
     */
    public void setScheduleAlarmTest(Context context) {
        JSONArray arraySchedulesTest = getScheduleAlarmList(context);
        boolean repeatScheduleList = false;
        boolean hasReadableEntry = false;
        if (arraySchedulesTest != null) {
            for (int i = 0; i < arraySchedulesTest.length(); i++) {

                try {
                    JSONObject jsonObject = new JSONObject(arraySchedulesTest.get(i).toString());
                    if (jsonObject.getBoolean("NeedToRun")) {
                        String scheduleDate = jsonObject.getString("scheduleDate");
                        if (System.currentTimeMillis() < Long.parseLong(scheduleDate)) {
                            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(context, uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.FridayScheduleListAlarmBroadcastReceiver.class);
                            writeToFile("Friday : New test Schedule at Time: " + scheduleDate + " in ms", context);
                            // The same request code that clearScheduleList rebuilds to cancel this
                            // alarm.
                            PendingIntent pi = PendingIntent.getBroadcast(context, (SCHEDULE_TIME_LIST + i), intent, PendingIntent.FLAG_MUTABLE);

                            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the
                            // break keeps it to one alarm per pass.
                            am.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(scheduleDate), pi);
                            break;
                        } else {
                            jsonObject.put("NeedToRun", false);
                        }
                    }
                    // Writes back the possibly unflagged copy so the save below keeps the change.
                    arraySchedulesTest.put(i, jsonObject);
                    hasReadableEntry = true;


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // No upcoming entry was found: the whole list has to be moved to next week
                if (i == (arraySchedulesTest.length() - 1)) repeatScheduleList = hasReadableEntry;
            }
            saveScheduleList(context, arraySchedulesTest);
            // With two flagged entries both in the past, both are unflagged, the last index sets
            // this, dates move a week ahead and the second pass arms entry 0; an empty list never
            // enters the loop and arms nothing.
            if (repeatScheduleList) {
                repeatThis(context);
                // Recurses after rescheduling only when some entry was readable; since repeatThis
                // moves every readable date into the future, the next pass finds an entry to arm.
                setScheduleAlarmTest(context);
            }
        }
    }

    private JSONArray getScheduleAlarmList(Context context) {
        // FRIDAY_CONFIG selects this receiver's own stored list.
        return ScheduleConfigures.getScheduleAlarmList(context, ScheduleConfigures.FRIDAY_CONFIG);
    }

    private void saveScheduleList(Context context, JSONArray arrayListScheduleTest) {
        ScheduleConfigures.saveScheduleList(context, arrayListScheduleTest, ScheduleConfigures.FRIDAY_CONFIG);
    }

    public void writeToFile(String data, Context context) {

    }

    public void showToast(String msg, Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets this be called from any thread, since a toast needs a
        // looper thread.
        handler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
    }

    /**
     * Cancels for every index because only one alarm is armed and its index is not kept in this
     * class; the stored list is deleted even when it is missing.
     */
    public void clearScheduleList(Context context) {
        JSONArray scheduleArrayList = getScheduleAlarmList(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (scheduleArrayList != null) {
            Calendar cal = Calendar.getInstance();

            writeToFile("Friday Old Schedule Clear at " + System.currentTimeMillis() + "-" + cal.getTime() + scheduleArrayList.toString(), context);
            for (int i = 0; i < scheduleArrayList.length(); i++) {
                Intent intent = new Intent(context, uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.FridayScheduleListAlarmBroadcastReceiver.class);
                // Same receiver class and request code as when armed, so cancel matches that
                // alarm; for indexes never armed nothing is removed.
                PendingIntent pi = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i, intent, PendingIntent.FLAG_MUTABLE);
                am.cancel(pi);
            }
        }
        ScheduleConfigures.deleteScheduleList(context, ScheduleConfigures.FRIDAY_CONFIG);
    }
}
