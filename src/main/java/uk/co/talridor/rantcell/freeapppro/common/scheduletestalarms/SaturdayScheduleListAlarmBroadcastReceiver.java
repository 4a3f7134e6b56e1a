/*
 * Runs a weekly Saturday list of scheduled tests through one-shot exact alarms. setListOfTest
 * converts and stores incoming entries, each holding a scheduleDate in milliseconds and a
 * NeedToRun flag. setScheduleAlarmTest then arms an alarm for the first flagged entry still in the
 * future. When that alarm fires, onReceive takes the first flagged entry, clears its flag, builds
 * and starts its config through ScheduleConfigures, then arms the next one. Once the list is used
 * up, repeatThis moves every date forward by whole weeks and flags all entries again, and each
 * method reloads the list from ScheduleConfigures storage before using it.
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

public class SaturdayScheduleListAlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Base request code for alarm PendingIntents; entry i uses 666666 + i, so clearScheduleList
     * can rebuild and cancel the same intents by index.
     */
    private static final int SCHEDULE_TIME_LIST = 666666;
    private static final String TAG = "SaturdayScheduleListAla";


    /**
     * Manifest-declared receivers need a public no-argument constructor so the system can create
     * them.
     */
    public SaturdayScheduleListAlarmBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent carries no extras; which test runs is decided only by the NeedToRun flags in
        // the stored list.
        CampaignConfig testConfig = getTestConfigDetails(context);
        writeToFile("Saturday : New Started with Name: " + testConfig.campaignName, context);
        // If no entry was flagged, the config from the bare constructor in getTestConfigDetails is
        // started.
        ScheduleConfigures.startTest(testConfig, context);
        Log.d("Schedulelist", "Saturday : onReceive: " + testConfig.campaignName);
    }

    /**
     * Picks the first entry with NeedToRun true without checking its time, relying on
     * setScheduleAlarmTest having already unflagged past entries. The flag is cleared and saved
     * before repeatThis and setScheduleAlarmTest run, since both reload the list from storage.
     */
    private CampaignConfig getTestConfigDetails(Context context) {
        JSONArray scheduleAlarmList = getScheduleAlarmList(context);
        CampaignConfig testConfig = new CampaignConfig(context);

        if (scheduleAlarmList != null) {
            for (int i = 0; i < scheduleAlarmList.length(); i++) {
                try {
                    JSONObject jObject = new JSONObject(scheduleAlarmList.get(i).toString());
                    if (jObject.getBoolean("NeedToRun")) {
                        CampaignConfig test = new CampaignConfig(context);
                        testConfig = new ScheduleConfigures().configureTest(test, jObject, context);

                        //Mark this test as done
                        jObject.put("NeedToRun", false);

                        //Re-Save this list
                        scheduleAlarmList.put(i, jObject);
                        saveScheduleList(context, scheduleAlarmList);
                        Log.d("Schedulelist", "setListOfTest: " + scheduleAlarmList.toString());
                        writeToFile("setListOfTest - " + scheduleAlarmList.toString(), context);
                        // Example: in a three-entry list, running index 2 triggers repeatThis,
                        // which flags all three again a week or more ahead.
                        if(scheduleAlarmList.length() == i+1){
                            //current running test is last test in list, repeat all here
                            repeatThis(context);
                        }
                        //Set new test for next run
                        setScheduleAlarmTest(context);
                        // Only one test is taken per alarm.
                        break;
                    }
                } catch (org.json.JSONException e) {
                    // An entry that fails to parse or has no NeedToRun is skipped and the scan
                    // goes on to the next one.
                    e.printStackTrace();
                }
            }
        }
        return testConfig;
    }

    /**
     * Builds a fresh list rather than editing in place, so entries that throw JSONException are
     * left out of the saved list.
     */
    private void repeatThis(Context context) {
        JSONArray scheduleAlarmList = getScheduleAlarmList(context);
        JSONArray newList = new JSONArray();
        if (scheduleAlarmList != null) {
            writeToFile("Saturday : "+scheduleAlarmList.toString(), context);

            for (int i = 0; i < scheduleAlarmList.length(); i++) {
                try {
                    JSONObject jObject = new JSONObject(scheduleAlarmList.get(i).toString());
                    String dateStr = jObject.getString("scheduleDate");
                    long new_scheduleDate = Long.parseLong(dateStr);
                    //add a week until the date is no longer before the current time
                    while (new_scheduleDate < System.currentTimeMillis()) {
                        // Example: a date 10 days in the past gets two additions of 604,800,000 ms
                        // and lands 4 days ahead.
                        new_scheduleDate = new_scheduleDate + AlarmManager.INTERVAL_DAY * 7;
                    }
                    // The same local time, should daylight saving have begun or ended in between
                    new_scheduleDate += TimeZone.getDefault().getOffset(Long.parseLong(dateStr)) - TimeZone.getDefault().getOffset(new_scheduleDate);
                    // Example of the adjustment above: with an old offset of +3,600,000 and a new
                    // offset of 0, 3,600,000 ms is added so the local clock time stays the same.
                    jObject.put("scheduleDate", String.valueOf(new_scheduleDate));
                    // Every entry is flagged again, including those whose dates were already in
                    // the future.
                    jObject.put("NeedToRun", true);
                    newList.put(jObject);
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
            // Saved even when entries were left out, so the stored list may shrink.
            saveScheduleList(context,newList);
            Log.d("Schedulelist", "Saturday Re-Scheduled");
        }
    }

    public void setListOfTest(Context context, JSONArray newlist) {
        //Shifts received local schedule times by the default time zone's offset, daylight saving included
        Log.d("ScheduleList", "Saturday : Received");
        writeToFile(newlist.toString(), context);
        JSONArray listOfTest = new JSONArray();
        // The toast counts all received entries, including any that fail to parse below.
        showToast(newlist.length() + " New Schedule Received.", context);

        for (int i = 0; i < newlist.length(); i++) {
            long currentTime = System.currentTimeMillis();
            try {
                TimeZone tz = TimeZone.getDefault();
                JSONObject jObject = new JSONObject(newlist.get(i).toString());
                String dateStr = jObject.getString("scheduleDate");
                // The incoming local time is shifted back by the zone's raw offset, then by the
                // daylight saving in force at that time. Example: with an offset of +1 hour
                // (3,600,000 ms) and no daylight saving, an input of 1,700,003,600,000 is stored as
                // 1,700,000,000,000.
                long scheduletimeInMilis = Long.parseLong(dateStr) - tz.getRawOffset();
                scheduletimeInMilis -= tz.getOffset(scheduletimeInMilis) - tz.getRawOffset();

                // Entries already in the past are kept but stored with NeedToRun false, so they
                // wait for the next weekly repeat.
                boolean NeedToRun = (currentTime < scheduletimeInMilis);
                jObject.put("NeedToRun", NeedToRun);
                // Stored as a number here; the other methods read it with getString and parse it
                // back.
                jObject.put("scheduleDate", scheduletimeInMilis);
                listOfTest.put(jObject);

            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }

        // The new list replaces the stored one; this method does not cancel alarms armed for the
        // old list.
        saveScheduleList(context, listOfTest);
        setScheduleAlarmTest(context);
    }

    /**
     * Arms at most one alarm: the first flagged entry whose time is still ahead. Flagged entries
     * scanned before it whose time has passed are unflagged, and entries after it are left as they
     * are.
     */
    public void setScheduleAlarmTest(Context context) {
        JSONArray scheduleAlarmList = getScheduleAlarmList(context);
        if (scheduleAlarmList != null) {
            boolean noMoreNewTest = true;

            for (int i = 0; i < scheduleAlarmList.length(); i++) {
                try {
                    JSONObject jObject = new JSONObject(scheduleAlarmList.get(i).toString());

                    if (jObject.getBoolean("NeedToRun")) {
                        String scheduleTime = jObject.getString("scheduleDate");
                        long currentTime = System.currentTimeMillis();
                        if (currentTime < Long.parseLong(scheduleTime)) {
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            noMoreNewTest = false;
                            //Set this test to start
                            Intent intent = new Intent(context, SaturdayScheduleListAlarmBroadcastReceiver.class);
                            writeToFile("Saturday : New test Schedule at Time: " + scheduleTime + " in ms", context);

                            // The same intent and request code are rebuilt in clearScheduleList to
                            // cancel this alarm.
                            PendingIntent pendingintent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i, intent, PendingIntent.FLAG_MUTABLE);
                            // setExact fires once, so the chain continues only because onReceive
                            // calls this method again.
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(scheduleTime), pendingintent);
                            break;
                        } else {
                            jObject.put("NeedToRun", false);
                        }
                    }
                    // Writes back the possibly unflagged copy, since jObject was parsed from a
                    // string and is separate from the list element.
                    scheduleAlarmList.put(i, jObject);
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }

            saveScheduleList(context, scheduleAlarmList);
            // With nothing left to arm, the whole list is moved forward by weeks and scanned
            // again. repeatThis leaves out entries that fail to parse, so the next scan finds an
            // entry to arm or an empty list.
            if (noMoreNewTest && scheduleAlarmList.length() > 0) {
                //re-schedule all tests to the coming week & run setScheduleAlarmTest
                repeatThis(context);
                // Example: two entries both in the past leave noMoreNewTest true; they move into
                // the coming weeks and this call arms the first of them in list order.
                setScheduleAlarmTest(context);
            }
        }
    }

    /**
     * Reads and writes go through ScheduleConfigures keyed by SATURDAY_CONFIG.
     */
    private JSONArray getScheduleAlarmList(Context context) {
        return ScheduleConfigures.getScheduleAlarmList(context, ScheduleConfigures.SATURDAY_CONFIG);
    }

    private void saveScheduleList(Context context, JSONArray jArray) {
        ScheduleConfigures.saveScheduleList(context,jArray,ScheduleConfigures.SATURDAY_CONFIG);
    }

    public void showToast(String s, final Context context) {
        final String message = s;
        // Posting to the main looper lets callers on any thread show the toast, since a Toast
        // needs a thread with a Looper.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Cancels by rebuilding each index's PendingIntent, so it must run while the old list is still
     * stored; deleting first would leave the loop nothing to cancel.
     */
    public void clearScheduleList(Context context) {
        //Clear current Alarms for testlist
        JSONArray scheduleAlarmList = getScheduleAlarmList(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (scheduleAlarmList != null) {
            writeToFile("Saturday Old Schedule Clear at " + System.currentTimeMillis() + "-" + Calendar.getInstance().getTime() + scheduleAlarmList.toString(), context);
            for (int i = 0; i < scheduleAlarmList.length(); i++) {
                //Cancel the alarm of this test
                Intent intent = new Intent(context, SaturdayScheduleListAlarmBroadcastReceiver.class);
                PendingIntent pendingintent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i, intent, PendingIntent.FLAG_MUTABLE);
                alarmManager.cancel(pendingintent);
            }
        }

        //Clear old test list
        ScheduleConfigures.deleteScheduleList(context,ScheduleConfigures.SATURDAY_CONFIG);
    }

    public void writeToFile(String message, Context context) {
        try {
            File Root = context.getExternalCacheDir();
            // getExternalCacheDir can return null when external storage is not available, in
            // which case nothing is logged.
            if (Root != null && Root.canWrite()) {
                File logFile = new File(Root, "RantcellLogs.txt");
                // Opened in append mode, so each call adds a timestamped entry to the same file.
                FileWriter logWriter = new FileWriter(logFile, true);
                BufferedWriter out = new BufferedWriter(logWriter);
                Calendar cal = Calendar.getInstance();
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);
                try {
                    // Calendar.MONTH counts from 0, hence month + 1; HOUR 0 is shown as 12, so
                    // 00:05:09 is written as 12:5:9 AM without zero padding.
                    out.write("Logged at" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (month + 1) + "/" + year + "- Time :" + (cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + " :" + (cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM") + "\n" + message + "\n");
                } finally {
                    // Closing in finally releases the file even when write throws; that
                    // IOException is then caught below.
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
