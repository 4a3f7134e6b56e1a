/*
 * Keeps a weekly list of scheduled test campaigns, stored as JSON under the Sunday config key, and
 * keeps one exact wake-up alarm set for the next entry due. setListOfTest converts and saves
 * incoming times, then setScheduleAlarmTest sets an alarm for the first future entry marked
 * NeedToRun. When that alarm fires, onReceive takes the first NeedToRun entry, clears its flag,
 * sets the alarm for the following one and starts the test built from it. After the last entry has
 * run, or when no alarm can be set, repeatThis moves every time forward by whole weeks and
 * re-enables all entries. Every step reads the list from ScheduleConfigures and saves it back, so
 * storage carries the state from one broadcast to the next.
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

public class SundayScheduleListAlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Base request code for this receiver's alarms; entry i uses base plus i, and
     * clearScheduleList rebuilds the same codes to cancel them.
     */
    private static final int SCHEDULE_TIME_LIST = 777777;

    /**
     * Set while setScheduleAlarmTest runs its own roll-forward, so the nested call it makes cannot
     * start another one.
     */
    private boolean rollingForward = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The entry is chosen, its flag cleared and the next alarm set before the test starts.
        CampaignConfig campaignConfig = getTestConfigDetails(context);
        writeToFile("Sunday : New Started with Name: "+campaignConfig.campaignName, context);
        ScheduleConfigures.startTest(campaignConfig, context);
        Log.d("Schedulelist", "Sunday : onReceive: "+ campaignConfig.campaignName);
    }

    /**
     * Looks for the first entry by position still marked NeedToRun; with none found, or a null
     * list, the plain CampaignConfig built below is returned as it is.
     */
    private CampaignConfig getTestConfigDetails(Context context){
        JSONArray alarmList = getScheduleAlarmList(context);
        CampaignConfig campaignConfig = new CampaignConfig(context);

        if (alarmList != null) {
            for (int i = 0; i < alarmList.length(); i++) {
                try {
                    JSONObject jsonObject = new JSONObject(alarmList.get(i).toString());
                    if (jsonObject.getBoolean("NeedToRun")) {
                        CampaignConfig campaignConfig1 = new CampaignConfig(context);
                        campaignConfig = new ScheduleConfigures().configureTest(campaignConfig1,jsonObject, context);
                        // The flag is cleared and the list saved before the next alarm is set, so
                        // setScheduleAlarmTest, which rereads storage, moves past this entry to
                        // the next.
                        jsonObject.put("NeedToRun",false);
                        alarmList.put(i, jsonObject);
                        saveScheduleList(context, alarmList);
                        Log.d("Schedulelist", "setListOfTest: "+alarmList.toString());
                        writeToFile("setListOfTest - "+alarmList.toString(), context);
                        // When the entry just taken is the last one, for example index 2 of a
                        // three-entry list, the whole list is rolled forward before an alarm is
                        // set.
                        if(alarmList.length()==(i+1)){
                            repeatThis(context);
                        }
                        setScheduleAlarmTest(context);
                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // This result reaches startTest even when no entry matched.
        return campaignConfig;
    }
    /**
     * Rebuilds the stored list with each time moved forward by whole weeks and every entry
     * re-enabled.
     */
    private void repeatThis(Context context){
        JSONArray alarmList = getScheduleAlarmList(context);
        JSONArray modifyJsonArray = new JSONArray();
        if (alarmList != null) {
            writeToFile("Sunday : "+alarmList.toString(), context);
            for (int i = 0; i < alarmList.length(); i++) {
                try {
                    JSONObject jsonObject = new JSONObject(alarmList.get(i).toString());
                    String scheduleDate= jsonObject.getString("scheduleDate");
                    long scheduleTime = Long.parseLong(scheduleDate);
                    // A time ten days ago gets a week added twice and ends up four days ahead; a
                    // time not before now is kept as it is. One week, 604,800,000 ms, still fits
                    // in an int.
                    while (scheduleTime < System.currentTimeMillis()) {
                        scheduleTime = scheduleTime + (1000 * 60 * 60 * 24 * 7);
                    }
                    // The same local time, should daylight saving have begun or ended in between
                    scheduleTime += TimeZone.getDefault().getOffset(Long.parseLong(scheduleDate)) - TimeZone.getDefault().getOffset(scheduleTime);
                    // Stored as a string here, while setListOfTest stores a number.
                    jsonObject.put("scheduleDate",String.valueOf(scheduleTime));
                    // Re-enabled even if it had been switched off as past, so the whole list runs
                    // again.
                    jsonObject.put("NeedToRun", true);

                    // An unreadable entry is left out; the others are still saved.
                    modifyJsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Replaces the stored list; with a null list nothing is saved.
            saveScheduleList(context, modifyJsonArray);
            Log.d("Schedulelist", "Sunday Re-Scheduled");
        }
    }

    /**
     * Accepts a new schedule list and stores each time shifted by the default zone's offset,
     * daylight saving included. Entries already in the past are stored with NeedToRun false.
     */
    public void setListOfTest(Context context, JSONArray alarmList) {
        Log.d("ScheduleList", "Sunday : Received");
        JSONArray modifyJsonArray = new JSONArray();
        // The count includes entries that later fail to parse and are left out.
        showToast(alarmList.length()+" New Schedule Received.", context);
        for (int i = 0; i < alarmList.length(); i++) {
            // Now is read again for each entry, so each comparison uses the current time.
            long systemTime = System.currentTimeMillis();
            try {
                TimeZone tz = TimeZone.getDefault();
                JSONObject jsonObject = new JSONObject(alarmList.get(i).toString());
                // For example, with a raw offset of +5:30, an incoming 1,000,000,000 becomes
                // 980,200,000; the daylight saving in force at that time is then subtracted too.
                long setTime = Long.parseLong(jsonObject.getString("scheduleDate")) - tz.getRawOffset();
                setTime -= tz.getOffset(setTime) - tz.getRawOffset();
                // Only a time strictly after now is marked to run; a time equal to now is not.
                if(systemTime < setTime){
                    jsonObject.put("NeedToRun",true);
                }
                else{
                    jsonObject.put("NeedToRun",false);
                }
                jsonObject.put("scheduleDate",setTime);
                modifyJsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Saved before the alarm is set because setScheduleAlarmTest reads the list back from
        // storage.
        saveScheduleList(context, modifyJsonArray);
        setScheduleAlarmTest(context);
    }

    /**
     * Sets one exact RTC_WAKEUP alarm for the first entry, by position, that is marked NeedToRun
     * and still ahead, and switches off enabled entries already past along the way. Position
     * decides, not time, so an earlier time placed later in the list is not armed first.
     */
    public void setScheduleAlarmTest(Context context) {
        JSONArray alarmList = getScheduleAlarmList(context);
        if (alarmList != null) {
            boolean needTOSet = false;
            for (int i = 0; i < alarmList.length(); i++) {
                try {
                    JSONObject jsonObj = new JSONObject(alarmList.get(i).toString());
                    if (jsonObj.getBoolean("NeedToRun")) {
                        String scheduleTime = jsonObj.getString("scheduleDate");

                        if (System.currentTimeMillis() < Long.parseLong(scheduleTime)) {
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            writeToFile("Sunday : New test Schedule at Time: "+scheduleTime+" in ms", context);
                            // The third entry, for example, uses request code 777777 + 2 = 777779.
                            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i,
                                    new Intent(context, SundayScheduleListAlarmBroadcastReceiver.class), PendingIntent.FLAG_MUTABLE);

                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(scheduleTime), alarmIntent);
                            needTOSet = true;
                            // Stopping here leaves later entries unvisited; they are saved back
                            // unchanged.
                            break;
                        } else {
                            jsonObj.put("NeedToRun", false);
                        }
                    }
                    // Writes the entry back, with its flag possibly turned off, into the list
                    // saved below.
                    alarmList.put(i, jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Saved even when no alarm was set, so the flags switched off above are stored before
            // any roll-forward reads the list.
            saveScheduleList(context, alarmList);
            // With nothing left to arm, the list rolls forward a week and this method runs again.
            // The roll-forward happens at most once per call, so an empty list stops here.
            if (!needTOSet && !rollingForward) {
                rollingForward = true;
                try {
                    repeatThis(context);
                    setScheduleAlarmTest(context);
                } finally {
                    rollingForward = false;
                }
            }
        }
    }

    private JSONArray getScheduleAlarmList(Context context) {
        return ScheduleConfigures.getScheduleAlarmList(context, ScheduleConfigures.SUNDAY_CONFIG);
    }
    private void saveScheduleList(Context context, JSONArray alarmList) {
        ScheduleConfigures.saveScheduleList(context, alarmList, ScheduleConfigures.SUNDAY_CONFIG);
    }

    /**
     * Posts to the main looper so a toast can be shown when the caller runs on a thread without
     * one.
     */
    public void showToast(final String toast, final Context context)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Cancels the alarm for each index of the stored list, then deletes the list.
     */
    public void clearScheduleList(Context context ){
        JSONArray alarmList = getScheduleAlarmList(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmList != null) {
            writeToFile("Sunday Old Schedule Clear at "+System.currentTimeMillis()+"-"+ Calendar.getInstance().getTime()+alarmList.toString(), context);
            // Only request codes up to the stored length are rebuilt, which is why the list is
            // read before it is deleted.
            for (int i = 0; i < alarmList.length(); i++) {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i,
                        new Intent(context, SundayScheduleListAlarmBroadcastReceiver.class), PendingIntent.FLAG_MUTABLE);
                alarmManager.cancel(alarmIntent);
            }
        }
        // Runs even when no list was stored.
        ScheduleConfigures.deleteScheduleList(context, ScheduleConfigures.SUNDAY_CONFIG);
    }

    /**
     * Appends a timestamped line to RantcellLogs.txt in the external cache dir. Nothing is
     * written when the cache dir is null.
     */
    public void writeToFile(String text, Context context) {
        try{
            File root = context.getExternalCacheDir();
            if (root != null && root.canWrite()) {
                File logFile = new File(root, "RantcellLogs.txt");
                // Opened in append mode, so earlier log entries are kept.
                FileWriter logWriter = new FileWriter(logFile,true);
                BufferedWriter out = new BufferedWriter(logWriter);
                Calendar calendar = Calendar.getInstance();
                // Calendar months start at 0.
                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);
                try {
                    // Fields are unpadded and on a 12-hour clock: 9:05:07 in the morning is
                    // written 9:5:7 :AM, and HOUR 0 is shown as 12.
                    out.write("Logged at" + "" + calendar.get(Calendar.DAY_OF_MONTH) +"/"+ month +"/"+ year +"- Time :"+ (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) +":"+ calendar.get(Calendar.MINUTE) +":"+ calendar.get(calendar.SECOND) + " :" + ((calendar.get(Calendar.AM_PM) == 0) ? "AM" : "PM") + "\n" + text + "\n");
                } finally {
                    // Closing the BufferedWriter also closes the FileWriter under it.
                    out.close();
                }
            }

        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
