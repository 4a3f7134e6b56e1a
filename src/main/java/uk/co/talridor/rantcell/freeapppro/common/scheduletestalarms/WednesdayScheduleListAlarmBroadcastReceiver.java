/*
 * Keeps the Wednesday list of scheduled tests, stored through ScheduleConfigures under
 * WEDNESDAY_CONFIG as a JSON array whose entries hold a scheduleDate in milliseconds and a
 * NeedToRun flag. setListOfTest converts and saves an incoming list, then setScheduleAlarmTest
 * sets one exact wake-up alarm for the first entry that is still flagged and still ahead. When
 * that alarm fires, onReceive takes the first flagged entry, turns it into a CampaignConfig,
 * clears its flag, and sets the next alarm before the test starts. Once the last entry is used,
 * the whole list moves forward a week. clearScheduleList cancels the alarms and deletes the list.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

public class WednesdayScheduleListAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WednesdayScheduleListAl";
    /**
     * Base request code for the alarms: entry i uses SCHEDULE_TIME_LIST + i, so clearScheduleList
     * can rebuild the same PendingIntents index by index and cancel them.
     */
    private static final int SCHEDULE_TIME_LIST = 333333;

    /**
     * Set only while setScheduleAlarmTest is recursing, so the nested call cannot roll the list
     * forward again.
     */
    private boolean rolledForward;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses up one entry and sets the next alarm before startTest runs; if no entry is flagged,
        // a newly built CampaignConfig is passed on instead.
        CampaignConfig cpc = getTestConfigDetails(context);
        writeToFile("Wednesday : New Started with Name: " + cpc.campaignName, context);
        ScheduleConfigures.startTest(cpc, context);
        Log.d(TAG, "Wednesday : onReceive: " + cpc.campaignName);
    }

    /**
     * Scans in stored order, and the first entry with NeedToRun true is the one that runs.
     */
    private CampaignConfig getTestConfigDetails(Context context) {
        JSONArray scheduledAlarmList = getScheduleAlarmList(context);
        CampaignConfig wConfig = new CampaignConfig(context);

        if (scheduledAlarmList != null) {
            for (int i = 0; i < scheduledAlarmList.length(); i++) {
                try {
                    JSONObject scheduleObject = new JSONObject(scheduledAlarmList.get(i).toString());

                    if (scheduleObject.getBoolean("NeedToRun")) {

                        CampaignConfig cpc = new CampaignConfig(context);
                        ScheduleConfigures scheduleConfigures = new ScheduleConfigures();
                        wConfig = scheduleConfigures.configureTest(cpc, scheduleObject, context);
                        // The flag is cleared and the list saved before anything else, because
                        // repeatThis and setScheduleAlarmTest reload the list from storage and
                        // must see this entry as used.
                        scheduleObject.put("NeedToRun", false);
                        scheduledAlarmList.put(i, scheduleObject);
                        saveScheduleList(context, scheduledAlarmList);
                        Log.d(TAG, "setListOfTest: " + scheduledAlarmList.toString());
                        writeToFile("setListOfTest - " + scheduledAlarmList.toString(), context);
                        // True only for the last index: with 3 entries, i = 2 gives 3 == 3, so
                        // every entry has been used and the list is rolled forward.
                        if (scheduledAlarmList.length() == i + 1) {
                            repeatThis(context);
                        }
                        // After a roll forward, this arms the first rolled entry; otherwise it
                        // arms the next flagged one still ahead.
                        setScheduleAlarmTest(context);
                        return wConfig;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return wConfig;
    }

    /**
     * Rewrites every entry with a future scheduleDate and NeedToRun true; an entry that fails to
     * parse is left out and the rest are saved.
     */
    private void repeatThis(Context context) {
        JSONArray scheduledAlarmList = getScheduleAlarmList(context);
        JSONArray tempSchList = new JSONArray();
        if (scheduledAlarmList != null) {
            writeToFile("Wednesday : " + scheduledAlarmList.toString(), context);
            for (int i = 0; i < scheduledAlarmList.length(); i++) {
                try {
                    JSONObject scheduledObj = new JSONObject(scheduledAlarmList.get(i).toString());
                    String schedule_Date = scheduledObj.getString("scheduleDate");
                    long schedule_date = Long.parseLong(schedule_Date);

                    // Move the date forward a week at a time until it lies in the future
                    while (schedule_date < System.currentTimeMillis()) {
                        // One week is 604,800,000 ms, which fits in an int, so the product does
                        // not overflow. A date 10 days back moves forward twice and ends 4 days
                        // ahead.
                        schedule_date = schedule_date + (1000 * 60 * 60 * 24 * 7);
                    }
                    // The same local time, should daylight saving have begun or ended in between
                    schedule_date += TimeZone.getDefault().getOffset(Long.parseLong(schedule_Date)) - TimeZone.getDefault().getOffset(schedule_date);

                    // Stored as a string, since readers fetch it with getString and then
                    // Long.parseLong.
                    scheduledObj.put("scheduleDate", String.valueOf(schedule_date));
                    scheduledObj.put("NeedToRun", true);
                    // Entries go into a new array, so the list saved below holds only the entries
                    // that parsed.
                    tempSchList.put(scheduledObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveScheduleList(context, tempSchList);
            Log.d("Schedulelist", "Wednesday Re-Scheduled");
        }
    }

    public void setListOfTest(Context context, JSONArray scheduledAlarmList) {
        Log.d("ScheduleList", "Wednesday : Received");
        JSONArray tempSchList = new JSONArray();
        // The toast is posted to the main looper by showToast, so it can be called from any
        // thread.
        showToast(scheduledAlarmList.length() + " New Schedule Received." , context);

        for (int i = 0; i < scheduledAlarmList.length(); i++) {
            long currentTime = System.currentTimeMillis();
            try {
                TimeZone timeZone = TimeZone.getDefault();
                JSONObject scheduledObj = new JSONObject(scheduledAlarmList.get(i).toString());
                String startTime = scheduledObj.getString("scheduleDate");
                // Subtracts the raw zone offset, then the daylight saving in force at that time; in
                // a +5:30 zone, 19,800,000 ms is removed.
                long schedule_date = Long.parseLong(startTime) - timeZone.getRawOffset();
                schedule_date -= timeZone.getOffset(schedule_date) - timeZone.getRawOffset();
                // An entry already past once converted is kept but marked not to run.
                scheduledObj.put("NeedToRun", currentTime < schedule_date);
                scheduledObj.put("scheduleDate", schedule_date);
                tempSchList.put(scheduledObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The saved list replaces the stored one completely before the alarm is set from it.
        saveScheduleList(context, tempSchList);
        setScheduleAlarmTest(context);
    }

    /**
     * Walks the list in order. Flagged entries that are already due are marked not to run, and the
     * first flagged entry still ahead gets an exact RTC_WAKEUP alarm. The loop stops there, so
     * later entries are not touched.
     */
    public void setScheduleAlarmTest(Context context) {
        JSONArray scheduledAlarmList = getScheduleAlarmList(context);
        if (scheduledAlarmList != null) {
            boolean isOldListScheduled = true;

            for (int i = 0; i < scheduledAlarmList.length(); i++) {
                try {
                    JSONObject scheduledObj = new JSONObject(scheduledAlarmList.get(i).toString());
                    if (scheduledObj.getBoolean("NeedToRun")) {
                        String startTime = scheduledObj.getString("scheduleDate");
                        if (System.currentTimeMillis() < Long.parseLong(startTime)) {
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            Intent taskIntent = new Intent(context, WednesdayScheduleListAlarmBroadcastReceiver.class);
                            writeToFile("Wednesday : New test Schedule at Time: " + startTime + " in ms", context);
                            // The intent carries no extras, so onReceive finds its entry by flag,
                            // not by request code.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i, taskIntent, PendingIntent.FLAG_IMMUTABLE);
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(startTime), pendingIntent);
                            isOldListScheduled = false;
                            break;
                        } else {
                            scheduledObj.put("NeedToRun", false);
                        }
                    }
                    scheduledAlarmList.put(i, scheduledObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Saves the flags cleared on due entries, so they are skipped when the alarm next
            // fires.
            saveScheduleList(context, scheduledAlarmList);
            // No upcoming entry was found: roll the list forward and schedule again, at most
            // once per call
            if (isOldListScheduled && !rolledForward) {
                rolledForward = true;
                repeatThis(context);
                setScheduleAlarmTest(context);
                rolledForward = false;
            }

        }
    }

    private JSONArray getScheduleAlarmList(Context context) {
        return ScheduleConfigures.getScheduleAlarmList(context, ScheduleConfigures.WEDNESDAY_CONFIG);
    }

    private void saveScheduleList(Context context, JSONArray scheduledList) {
        ScheduleConfigures.saveScheduleList(context, scheduledList, ScheduleConfigures.WEDNESDAY_CONFIG);
    }

    /**
     * Toasts are created on the main looper through a Handler, because a broadcast or worker
     * thread may not have one.
     */
    public void showToast(final String toast, Context context)
    {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, toast, Toast.LENGTH_LONG).show());
    }


    /**
     * Cancels one alarm per stored index, rebuilding the same component intent and request code as
     * setScheduleAlarmTest. The stored list is deleted even when none existed.
     */
    public void clearScheduleList(Context context) {
        JSONArray schLists = getScheduleAlarmList(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (schLists != null) {
            writeToFile("Wednesday Old Schedule Clear at " + System.currentTimeMillis() + "-" + Calendar.getInstance().getTime() + schLists.toString(), context);
            for (int i = 0; i < schLists.length(); i++) {
                Intent taskIntent = new Intent(context, WednesdayScheduleListAlarmBroadcastReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast
                        (context, SCHEDULE_TIME_LIST + i, taskIntent, PendingIntent.FLAG_IMMUTABLE);

                alarmManager.cancel(pendingIntent);

            }
        }
        ScheduleConfigures.deleteScheduleList(context, ScheduleConfigures.WEDNESDAY_CONFIG);
    }

    /**
     * Appends to RantcellLogs.txt in the external cache directory. Nothing is written when that
     * directory is null or not writable, and IOExceptions are only printed.
     */
    public void writeToFile(String string, Context context) {
        try {
            File file = context.getExternalCacheDir();
            if (file != null && file.canWrite()) {
                file = new File(file, "RantcellLogs.txt");

                FileWriter fWriter;
                BufferedWriter writer;
                fWriter = new FileWriter(file, true);
                writer = new BufferedWriter(fWriter);
                try {
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH counts from zero, so January is 0 and is printed as 1.
                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);
                // HOUR runs from 0 to 11, so 0 is printed as 12, and AM_PM 0 means AM. Fields are
                // not zero-padded, so 9:05:07 prints as 9:5:7.
                writer.write("Logged at" + calendar.get(Calendar.DATE) + "/" + month + "/" + year + "- Time :" + (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + " :" + (calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM") + "\n" +
                        string + "\n"
                );
                } finally {
                    // Closing in finally flushes the buffered text even if write throws.
                    writer.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
