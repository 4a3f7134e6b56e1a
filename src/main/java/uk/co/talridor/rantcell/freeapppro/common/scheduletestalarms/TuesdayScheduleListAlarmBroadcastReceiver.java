/*
 * Handles a weekly list of scheduled test campaigns kept as JSON under the Tuesday config key,
 * with one exact wake-up alarm set at a time for the next entry due. setListOfTest converts
 * incoming times, saves them and has setScheduleAlarmTest set an alarm for the first future entry
 * marked NeedToRun. When the alarm fires, onReceive takes the first NeedToRun entry, clears its
 * flag, sets the alarm for the one after it and starts the test built from it. Once the last entry
 * has run, or no alarm can be set, repeatThis advances every time by whole weeks and re-enables
 * all entries. Each step loads the list through ScheduleConfigures and saves it back, so stored
 * data carries the schedule between broadcasts.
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

public class TuesdayScheduleListAlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Base request code; entry i is scheduled as base plus i, and clearScheduleList rebuilds those
     * codes to cancel.
     */
    private static final int SCHEDULE_TIME_LIST = 222222;

    /**
     * Starts false as a field default; it stays true only while setScheduleAlarmTest performs its
     * own roll-forward, so the nested call does not roll forward again.
     */
    private boolean rolledForward;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The chosen entry's flag is cleared and the next alarm set before the test starts.
        CampaignConfig campaignConfig = getTestConfigDetails(context);
        writeToFile("Tuesday : New Started with Name: "+campaignConfig.campaignName, context);
        ScheduleConfigures.startTest(campaignConfig, context);
        Log.d("Schedulelist", "Tuesday : onReceive: "+ campaignConfig.campaignName);
    }

    /**
     * Returns a config for the first entry by position still marked NeedToRun; with none, or a
     * null list, the default CampaignConfig created below comes back unchanged.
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
                        // Clearing the flag and saving before the next alarm is set makes
                        // setScheduleAlarmTest, which reloads storage, skip this entry.
                        jsonObject.put("NeedToRun",false);
                        alarmList.put(i, jsonObject);
                        saveScheduleList(context, alarmList);
                        Log.d("ScheduleList", "setListOfTest: "+alarmList.toString());
                        writeToFile("setListOfTest - "+alarmList.toString(), context);
                        // If this entry was the last, for example index 0 of a one-entry list, the
                        // list is rolled forward before the next alarm is set.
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

        // Passed to startTest even if no entry matched.
        return campaignConfig;
    }
    /**
     * Rewrites the stored list with each time moved forward by whole weeks and every entry marked
     * to run.
     */
    private void repeatThis(Context context){
        JSONArray alarmList = getScheduleAlarmList(context);
        JSONArray modifyJsonArray = new JSONArray();
        if (alarmList != null) {
            writeToFile("Tuesday : "+alarmList.toString(), context);
            for (int i = 0; i < alarmList.length(); i++) {
                try {
                    JSONObject jsonObject = new JSONObject(alarmList.get(i).toString());
                    String scheduleDate= jsonObject.getString("scheduleDate");
                    long scheduleTime = Long.parseLong(scheduleDate);
                    // A time fifteen days ago gets three weeks added and ends six days ahead; a
                    // time not before now is left alone. A week, 604,800,000 ms, fits in an int.
                    while (scheduleTime < System.currentTimeMillis()) {
                        scheduleTime = scheduleTime + (1000 * 60 * 60 * 24 * 7);
                    }
                    // The same local time, should daylight saving have begun or ended in between
                    scheduleTime += TimeZone.getDefault().getOffset(Long.parseLong(scheduleDate)) - TimeZone.getDefault().getOffset(scheduleTime);
                    // Stored as a string here, while setListOfTest stores a number.
                    jsonObject.put("scheduleDate",String.valueOf(scheduleTime));
                    // Set even where the entry had been switched off as past, so the whole list
                    // runs again.
                    jsonObject.put("NeedToRun", true);

                    // Only entries read without a JSONException reach the new list; a failing
                    // entry is left out of what is saved.
                    modifyJsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Replaces the stored list; a null list means nothing is saved.
            saveScheduleList(context, modifyJsonArray);
            Log.d("Schedulelist", "Tuesday Re-Scheduled");
        }
    }

    /**
     * Stores the times shifted by the zone's offset, daylight saving included, and marks entries
     * already past as not to run.
     */
    public void setListOfTest(Context context, JSONArray alarmList) {
        Log.d("ScheduleList", "Tuesday : Received");
        JSONArray modifyJsonArray = new JSONArray();
        // The count includes entries later skipped for a parse error.
        showToast(alarmList.length()+" New Schedule Received.", context);
        for (int i = 0; i < alarmList.length(); i++) {
            // Now is sampled per entry.
            long systemTime = System.currentTimeMillis();
            try {
                TimeZone tz = TimeZone.getDefault();
                JSONObject jsonObject = new JSONObject(alarmList.get(i).toString());
                // For example, with a raw offset of -5:00, 1,000,000,000 becomes 1,018,000,000;
                // the daylight saving in force at that time is then subtracted too.
                long setTime = Long.parseLong(jsonObject.getString("scheduleDate")) - tz.getRawOffset();
                setTime -= tz.getOffset(setTime) - tz.getRawOffset();
                // Only a time strictly later than now is marked to run.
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
        // Saved before setting the alarm because setScheduleAlarmTest reads storage, not this
        // array.
        saveScheduleList(context, modifyJsonArray);
        setScheduleAlarmTest(context);
    }

    /**
     * Sets one exact RTC_WAKEUP alarm for the first entry, by position, marked NeedToRun and still
     * ahead, switching off enabled entries already past. Position decides, so an earlier time
     * listed after a later one is not armed first.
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
                            writeToFile("Tuesday : New test Schedule at Time: "+scheduleTime+" in ms", context);
                            // The fourth entry, for example, uses request code 222222 + 3 =
                            // 222225.
                            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i,
                                    new Intent(context, TuesdayScheduleListAlarmBroadcastReceiver.class), PendingIntent.FLAG_MUTABLE);

                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(scheduleTime), alarmIntent);
                            needTOSet = true;
                            // Entries after this one are not visited and are saved back as they
                            // were.
                            break;
                        } else {
                            jsonObj.put("NeedToRun", false);
                        }
                    }
                    // Returns the entry, flag possibly turned off, to the list saved below.
                    alarmList.put(i, jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Saved even with no alarm set, so flags switched off above are stored before
            // repeatThis reloads the list.
            saveScheduleList(context, alarmList);
            // If nothing was armed, the list rolls forward and this method runs again, at most
            // once per call.
            if (!needTOSet && !rolledForward) {
                rolledForward = true;
                repeatThis(context);
                setScheduleAlarmTest(context);
                rolledForward = false;
            }
        }
    }

    private JSONArray getScheduleAlarmList(Context context) {
        return ScheduleConfigures.getScheduleAlarmList(context, ScheduleConfigures.TUESDAY_CONFIG);
    }
    private void saveScheduleList(Context context, JSONArray alarmList) {
        ScheduleConfigures.saveScheduleList(context, alarmList, ScheduleConfigures.TUESDAY_CONFIG);
    }

    /**
     * Posts to the main looper so a toast can be shown when called from a thread without a looper.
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
            writeToFile("Tuesday Old Schedule Clear at "+System.currentTimeMillis()+"-"+ Calendar.getInstance().getTime()+alarmList.toString(), context);
            // Request codes are rebuilt from the stored length, so the list is read before it is
            // deleted.
            for (int i = 0; i < alarmList.length(); i++) {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i,
                        new Intent(context, TuesdayScheduleListAlarmBroadcastReceiver.class), PendingIntent.FLAG_MUTABLE);
                alarmManager.cancel(alarmIntent);
            }
        }
        // Called even when no list was stored.
        ScheduleConfigures.deleteScheduleList(context, ScheduleConfigures.TUESDAY_CONFIG);
    }

    /**
     * Appends a timestamped line to RantcellLogs.txt. Nothing is written if the cache dir is null.
     */
    public void writeToFile(String text, Context context) {
        try{
            File root = context.getExternalCacheDir();
            if (root != null && root.canWrite()) {
                File logFile = new File(root, "RantcellLogs.txt");
                // Opened for appending, so earlier log entries remain.
                FileWriter logWriter = new FileWriter(logFile,true);
                BufferedWriter out = new BufferedWriter(logWriter);
                Calendar calendar = Calendar.getInstance();
                // Calendar months count from 0.
                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);
                try {
                    // Numbers are unpadded on a 12-hour clock: 11:30:05 at night is written
                    // 11:30:5 :PM, and HOUR 0 shows as 12.
                    out.write("Logged at" + "" + calendar.get(Calendar.DAY_OF_MONTH) +"/"+ month +"/"+ year +"- Time :"+ (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) +":"+ calendar.get(Calendar.MINUTE) +":"+ calendar.get(calendar.SECOND) + " :" + ((calendar.get(Calendar.AM_PM) == 0) ? "AM" : "PM") + "\n" + text + "\n");
                } finally {
                    // Closing the BufferedWriter also closes the FileWriter inside it.
                    out.close();
                }
            }

        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
