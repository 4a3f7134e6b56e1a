/*
 * Runs a weekly list of scheduled test campaigns saved as JSON under the Thursday config key,
 * keeping a single exact wake-up alarm set for the next entry due. setListOfTest shifts incoming
 * times into stored form, saves them and lets setScheduleAlarmTest set an alarm for the first
 * future entry marked NeedToRun. When that alarm fires, onReceive picks the first NeedToRun entry,
 * turns its flag off, sets the alarm for the next one and starts the test configured from it. Once
 * the final entry has run, or no alarm can be set, repeatThis pushes every time forward by whole
 * weeks and re-enables every entry. Each step loads the list through ScheduleConfigures and saves
 * it back, so the stored list links one broadcast to the next.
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

public class ThursdayScheduleListAlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Base request code; entry i is scheduled under base plus i, and clearScheduleList rebuilds
     * those codes to cancel.
     */
    private static final int SCHEDULE_TIME_LIST = 444444;

    /**
     * True only while setScheduleAlarmTest is inside its own roll-forward, which keeps the nested
     * call from rolling forward again.
     */
    private boolean rolledForward = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Choosing the entry also clears its flag and sets the next alarm before the test starts.
        CampaignConfig campaignConfig = getTestConfigDetails(context);
        writeToFile("Thursday : New Started with Name: "+campaignConfig.campaignName, context);
        ScheduleConfigures.startTest(campaignConfig, context);
        Log.d("Schedulelist", "Thursday : onReceive: "+ campaignConfig.campaignName);
    }

    /**
     * Takes the first entry by position still marked NeedToRun; if there is none, or the list is
     * null, the default CampaignConfig created below is returned.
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
                        // Turning the flag off and saving first lets setScheduleAlarmTest, which
                        // reloads storage, pass over this entry to the next.
                        jsonObject.put("NeedToRun",false);
                        alarmList.put(i, jsonObject);
                        saveScheduleList(context, alarmList);
                        Log.d("Schedulelist", "setListOfTest: "+alarmList.toString());
                        writeToFile("setListOfTest - "+alarmList.toString(), context);
                        // If this was the last entry, for example index 3 of four, the list is
                        // rolled forward before the next alarm is set.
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
        // Handed to startTest even when nothing matched.
        return campaignConfig;
    }
    /**
     * Rewrites the stored list so every time lies ahead by whole weeks and every entry is marked
     * to run.
     */
    private void repeatThis(Context context){
        JSONArray alarmList = getScheduleAlarmList(context);
        JSONArray modifyJsonArray = new JSONArray();
        if (alarmList != null) {
            writeToFile("Thursday : "+alarmList.toString(), context);
            for (int i = 0; i < alarmList.length(); i++) {
                try {
                    JSONObject jsonObject = new JSONObject(alarmList.get(i).toString());
                    String scheduleDate= jsonObject.getString("scheduleDate");
                    long scheduleTime = Long.parseLong(scheduleDate);
                    // A time three days ago gets one week added and lands four days ahead; a time
                    // not before now stays. The week in milliseconds, 604,800,000, fits in an int.
                    while (scheduleTime < System.currentTimeMillis()) {
                        scheduleTime = scheduleTime + (1000 * 60 * 60 * 24 * 7);
                    }
                    // The same local time, should daylight saving have begun or ended in between
                    scheduleTime += TimeZone.getDefault().getOffset(Long.parseLong(scheduleDate)) - TimeZone.getDefault().getOffset(scheduleTime);
                    // Kept as a string here, whereas setListOfTest saves a number.
                    jsonObject.put("scheduleDate",String.valueOf(scheduleTime));
                    // Set even for entries earlier switched off as past, so the whole list runs
                    // again.
                    jsonObject.put("NeedToRun", true);

                    // An unreadable entry is left out; the others are still saved.
                    modifyJsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Replaces the stored list; nothing is saved when the list was null.
            saveScheduleList(context, modifyJsonArray);
            Log.d("Schedulelist", "Thursday Re-Scheduled");
        }
    }

    /**
     * Stores the incoming times shifted by the zone's offset, daylight saving included. Past entries
     * get NeedToRun false.
     */
    public void setListOfTest(Context context, JSONArray alarmList) {
        Log.e("ScheduleList", "Thursday : Received");
        JSONArray modifyJsonArray = new JSONArray();
        // The count covers every incoming entry, including any later dropped for a parse error.
        showToast(alarmList.length()+" New Schedule Received.", context);
        for (int i = 0; i < alarmList.length(); i++) {
            // Current time is taken per entry.
            long systemTime = System.currentTimeMillis();
            try {
                TimeZone tz = TimeZone.getDefault();
                JSONObject jsonObject = new JSONObject(alarmList.get(i).toString());
                // For example, with a raw offset of +1:00, 1,000,000,000 becomes 996,400,000;
                // the daylight saving in force at that time is then subtracted too.
                long setTime = Long.parseLong(jsonObject.getString("scheduleDate")) - tz.getRawOffset();
                setTime -= tz.getOffset(setTime) - tz.getRawOffset();
                // A time equal to now counts as past and is not marked to run.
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
        // The list must be saved first because setScheduleAlarmTest loads it from storage.
        saveScheduleList(context, modifyJsonArray);
        setScheduleAlarmTest(context);
    }

    /**
     * Sets one exact RTC_WAKEUP alarm for the first entry, in list order, marked NeedToRun and
     * still ahead; enabled entries already past are switched off on the way. List order decides,
     * so a sooner time placed later in the list is not armed first.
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
                            writeToFile("Thursday : New test Schedule at Time: "+scheduleTime+" in ms", context);
                            // For example, the second entry uses request code 444444 + 1 = 444445.
                            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i,
                                    new Intent(context, ThursdayScheduleListAlarmBroadcastReceiver.class), PendingIntent.FLAG_MUTABLE);

                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(scheduleTime), alarmIntent);
                            needTOSet = true;
                            // Later entries are not visited and are saved back unchanged.
                            break;
                        } else {
                            jsonObj.put("NeedToRun", false);
                        }
                    }
                    // Puts the entry back, flag possibly switched off, into the list saved below.
                    alarmList.put(i, jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Saved whether or not an alarm was set, so past entries switched off above are stored
            // before repeatThis reloads the list.
            saveScheduleList(context, alarmList);
            // If nothing is armed, the list rolls forward and this method runs again. It runs
            // again only once per call, so a list that arms nothing stops there.
            if (!needTOSet && !rolledForward) {
                rolledForward = true;
                repeatThis(context);
                setScheduleAlarmTest(context);
                rolledForward = false;
            }
        }
    }

    private JSONArray getScheduleAlarmList(Context context) {
        return ScheduleConfigures.getScheduleAlarmList(context, ScheduleConfigures.THURSDAY_CONFIG);
    }
    private void saveScheduleList(Context context, JSONArray alarmList) {
        ScheduleConfigures.saveScheduleList(context, alarmList, ScheduleConfigures.THURSDAY_CONFIG);
    }

    /**
     * Posts to the main looper so a toast can be shown from a thread that has no looper.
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
     * Cancels one alarm per index of the stored list, then deletes the list.
     */
    public void clearScheduleList(Context context ){
        JSONArray alarmList = getScheduleAlarmList(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmList != null) {
            writeToFile("Thursday Old Schedule Clear at "+System.currentTimeMillis()+"-"+ Calendar.getInstance().getTime()+alarmList.toString(), context);
            // The request codes come from the stored length, so the list is read before deletion.
            for (int i = 0; i < alarmList.length(); i++) {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SCHEDULE_TIME_LIST + i,
                        new Intent(context, ThursdayScheduleListAlarmBroadcastReceiver.class), PendingIntent.FLAG_MUTABLE);
                alarmManager.cancel(alarmIntent);
            }
        }
        // Called even when no list was stored.
        ScheduleConfigures.deleteScheduleList(context, ScheduleConfigures.THURSDAY_CONFIG);
    }
    /**
     * Appends a timestamped entry to RantcellLogs.txt. Nothing is written if the cache dir is null.
     */
    public void writeToFile(String text, Context context) {
        try{
            File root = context.getExternalCacheDir();
            if (root != null && root.canWrite()) {
                File logFile = new File(root, "RantcellLogs.txt");
                // Append mode keeps earlier log entries.
                FileWriter logWriter = new FileWriter(logFile,true);
                BufferedWriter out = new BufferedWriter(logWriter);
                Calendar calendar = Calendar.getInstance();
                // Calendar months are numbered from 0.
                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);
                try {
                    // Values are unpadded on a 12-hour clock: 2:04:09 in the afternoon becomes
                    // 2:4:9 :PM, and HOUR 0 appears as 12.
                    out.write("Logged at" + "" + calendar.get(Calendar.DAY_OF_MONTH) +"/"+ month +"/"+ year +"- Time :"+ (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) +":"+ calendar.get(Calendar.MINUTE) +":"+ calendar.get(calendar.SECOND) + " :" + ((calendar.get(Calendar.AM_PM) == 0) ? "AM" : "PM") + "\n" + text + "\n");
                } finally {
                    // Closing the BufferedWriter closes the wrapped FileWriter too.
                    out.close();
                }
            }

        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
