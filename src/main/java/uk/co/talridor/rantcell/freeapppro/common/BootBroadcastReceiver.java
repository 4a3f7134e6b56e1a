/*
 * Restores the app's scheduled work whenever this receiver's broadcast arrives, all under a
 * partial wake lock. It first clears the non-stop test flag and cancels that alarm, asks each of
 * the seven weekday schedule receivers to set its alarms and arms the auto-upload alarm. It then
 * reads the one-shot and continuous intents that AlarmManagerBroadcastReceiver stored in
 * preferences and re-arms each one whose request and time are still valid. A pending request to
 * switch mobile data is run once and then cleared. The preference keys and " " default here must
 * stay in step with AlarmManagerBroadcastReceiver's.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.FridayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.MondayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.SaturdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.SundayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ThursdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.TuesdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.WednesdayScheduleListAlarmBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.gcm.GcmMessageHandler;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

public class BootBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Same value as in AlarmManagerBroadcastReceiver, so setOnetimeTimer here builds the
     * PendingIntent that its CancelAlarm cancels.
     */
    private static final int SINGLE_ALARM_ID = 65793;
    private MondayScheduleListAlarmBroadcastReceiver mondayScheduleTestList;
    private TuesdayScheduleListAlarmBroadcastReceiver tuesdayScheduleTestList;
    private WednesdayScheduleListAlarmBroadcastReceiver wednesdayScheduleTestList;
    private ThursdayScheduleListAlarmBroadcastReceiver thursdayScheduleTestList;
    private FridayScheduleListAlarmBroadcastReceiver fridayScheduleTestList;
    private SaturdayScheduleListAlarmBroadcastReceiver saturdayScheduleTestList;
    private SundayScheduleListAlarmBroadcastReceiver sundayScheduleTestList;
    private AlarmManagerBroadcastReceiver alarm;
    private AlarmContinuousBroadcastReceiver alarmContinuous;
    private Context mContext;
    Intent savedIntent;
    Intent savedContinuousIntent;
    /**
     * Reads the global "mobile_data" setting, treating a missing value as enabled because the
     * default is 1.
     */
    private static boolean isMobileDataEnabledFromLollipop(Context context) {
        Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0);
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    boolean turnOnMobile;
    public static BufferedWriter out;

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RANTCELL_PRO");
        wakeLock.acquire();

        alarm = new AlarmManagerBroadcastReceiver();
        alarmContinuous = new AlarmContinuousBroadcastReceiver();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;


        // Read before being cleared below, so the network change runs on one arrival only.
        turnOnMobile = sharedPreferences.getBoolean("turnonMobileData",false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Nonstoptest", false);
        editor.apply();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentNonStopTestActivity = new Intent(context, NonStopTest.class);
        // cancel only affects an alarm whose PendingIntent has this request code and an equal
        // intent targeting NonStopTest.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 7845, intentNonStopTestActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        mondayScheduleTestList = new MondayScheduleListAlarmBroadcastReceiver();
        tuesdayScheduleTestList = new TuesdayScheduleListAlarmBroadcastReceiver();
        wednesdayScheduleTestList = new WednesdayScheduleListAlarmBroadcastReceiver();
        thursdayScheduleTestList = new ThursdayScheduleListAlarmBroadcastReceiver();
        fridayScheduleTestList = new FridayScheduleListAlarmBroadcastReceiver();
        saturdayScheduleTestList = new SaturdayScheduleListAlarmBroadcastReceiver();
        sundayScheduleTestList = new SundayScheduleListAlarmBroadcastReceiver();

        writeToFile("re-Scheduled alarms");

        Log.d("onboot", "onReceive: re-schedule");
        mondayScheduleTestList.setScheduleAlarmTest(context);
        tuesdayScheduleTestList.setScheduleAlarmTest(context);
        wednesdayScheduleTestList.setScheduleAlarmTest(context);
        thursdayScheduleTestList.setScheduleAlarmTest(context);
        fridayScheduleTestList.setScheduleAlarmTest(context);
        saturdayScheduleTestList.setScheduleAlarmTest(context);
        sundayScheduleTestList.setScheduleAlarmTest(context);

        if (alarm != null) {
            // With the current time passed in, SetAlarmForAutoUpload's 300000 ms offset makes the
            // upload fire five minutes from now.
            Long time = System.currentTimeMillis();
            alarm.SetAlarmForAutoUpload(context,time);
            writeToFile("Auto upload alarm set from boot broadcast receiver");

        }
        try {
            // Both are read in one try, so a failure on the first leaves the continuous intent at
            // its previous value.
            savedIntent = restoreIntent(context);
            savedContinuousIntent = restoreContinuousIntent(context);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        Bundle schedulebBundle = savedIntent.getExtras();
        if (schedulebBundle!= null) {
            String request = schedulebBundle.getString("Request");

            // Only a stored schedule request is re-armed from lastIntent; any other request value
            // is left alone.
            if (request != null && request.equals("ScheduleTest")) {
                String scheduleDate = schedulebBundle.getString("scheduleDate");
                if (scheduleDate != null) {
                    Calendar c = Calendar.getInstance();
                    long timeInMillis = c.getTimeInMillis();

                    // Shifted by the zone's offset, daylight saving included, as the schedule request was when it was set
                    String timeToSchedule = String.valueOf(Long.parseLong(scheduleDate) - TimeZone.getDefault().getOffset(Long.parseLong(scheduleDate) - TimeZone.getDefault().getRawOffset()));
                    // Example: at UTC+1 with no daylight saving, scheduleDate 10,000,000 becomes
                    // 6,400,000; a result already in the past is dropped.
                    if (Long.parseLong(timeToSchedule) >= timeInMillis) {
                        // Goes through AlarmManagerBroadcastReceiver, which re-saves the intent
                        // and checks the time again.
                        alarm.setOnetimeTimer(context, timeToSchedule, savedIntent);
                    }
                } else {
                    Toast.makeText(context, "Schedule Test is not set", Toast.LENGTH_SHORT).show();
                }
            }
        }

        Bundle continuousBundle = savedContinuousIntent.getExtras();
        if (continuousBundle!= null) {
            String request = continuousBundle.getString("Request");
            String phNumbersTobeDisabled = continuousBundle.getString("PhoneNumber");
            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context);
            // Read once here; used only when the stored continuous request has a phone number
            // list.
            boolean EnabledCCT = prefs2.getBoolean("EnabledCCT",false);



            if (request != null && request.equals("ContinuousTest")) {
                String continuousTime = continuousBundle.getString("continuousTime");
                writeToFile("Conitunous alarm set from boot broadcast receiver");
                if (continuousTime != null) {

                    if(phNumbersTobeDisabled !=null && EnabledCCT){
                        // With several numbers, e.g. "111,222", EnabledCCT is turned off and
                        // NumberNeedtoBeSelected reset to 0; a single number such as "111" leaves
                        // both unchanged.
                        if(phNumbersTobeDisabled.contains(",")){
                            writeToFile("Conitunous alarm set from boot broadcast receiver inside cctdisabling");
                            StringTokenizer stringTokenizer = new StringTokenizer(phNumbersTobeDisabled,",");
                            int countTokens = stringTokenizer.countTokens();
                            SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor2 = preferences2.edit();
                            editor2.putBoolean("EnabledCCT",false);
                            editor2.putInt("NumberNeedtoBeSelected",0);
                            editor2.apply();
                        }
                    }
                    // The continuous test is re-armed with the stored interval and intent, whether
                    // or not the phone list above changed anything.
                    alarmContinuous.SetAlarm(context,continuousTime,savedContinuousIntent);
                } else {
                    Toast.makeText(context, "Continuous Test is not set", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The flag is cleared before the change starts, so a later arrival does not repeat it.
        if(turnOnMobile){
            SharedPreferences prefs3 = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor3 = prefs3.edit();
            editor3.putBoolean("turnonMobileData", false);
            editor3.apply();
            changetechnology(context);
        }
        wakeLock.release();
    }

    /**
     * Runs on an AsyncTask thread, so its 10-second wait does not block onReceive. It broadcasts a
     * network-type change, waits, then broadcasts a request to enable mobile data only if the
     * global setting still reads as off.
     */
    public void changetechnology(Context cxt){

        final class ChangeTechnology extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... arg0) {

                Intent intent3gOnly = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
                intent3gOnly.putExtra("networkType", 9);
                cxt.sendBroadcast(intent3gOnly);

                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!isMobileDataEnabledFromLollipop(cxt)) {
                    Intent toggleIntent = new Intent("gravitybox.intent.action.TOGGLE_MOBILE_DATA");
                    toggleIntent.putExtra("EXTRA_ENABLE",true);
                    cxt.sendBroadcast(toggleIntent);
                }

                return null;
            }

        }
        new ChangeTechnology().execute();
    }

    /**
     * Same key and " " default as AlarmManagerBroadcastReceiver.restoreIntent, so both read the
     * same stored intent.
     */
    public Intent restoreIntent(Context context) throws URISyntaxException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Intent.getIntent(prefs.getString("lastIntent", " "));
    }

    public Intent restoreContinuousIntent(Context context) throws URISyntaxException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Intent.getIntent(prefs.getString("lastcontinuosIntent", " "));
    }

    /**
     * continuousTime is in minutes: "10" schedules 600 seconds ahead, exact and allowed while
     * idle. Request code 404 with AlarmContinuousBroadcastReceiver as target means re-arming
     * replaces the earlier alarm.
     */
    public void SetAlarm(Context context,String continuousTime,Intent intent) {
        long minutes = Long.parseLong(continuousTime);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmContinuousBroadcastReceiver.class);

        PendingIntent pi = PendingIntent.getBroadcast(context, 404, i, PendingIntent.FLAG_MUTABLE);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, (int) (minutes * 60 * 1000 / 1000));
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pi);
    }

    /**
     * Depends on mContext, which is set only once onReceive has run.
     */
    private String getDeviceId(){
            return new AppDetails(mContext).getAndroidID();
    }

    /**
     * Unlike AlarmManagerBroadcastReceiver.setOnetimeTimer it does not save the intent, but it
     * builds an equal PendingIntent, so it replaces the alarm set there.
     */
    public void setOnetimeTimer(Context context,String timeInMillis,Intent intent) {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        if (Long.parseLong(timeInMillis) >= currentTimeMillis) {
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmManagerBroadcastReceiver = new Intent(context, AlarmManagerBroadcastReceiver.class);
            PendingIntent _pending= PendingIntent.getBroadcast(context,SINGLE_ALARM_ID,alarmManagerBroadcastReceiver,  PendingIntent.FLAG_MUTABLE);
            am.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(timeInMillis), _pending);
        }
    }

    /**
     * Unlike AlarmManagerBroadcastReceiver.runTest there is no API 26 branch; the service is
     * always started through startWakefulService.
     */
    public void runTest(Context context,Intent intent) {
        // send wake command to service
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmMessageHandler.class.getName());
        Intent i =new Intent();
        i.setClassName( "uk.co.talridor.rantcell.freeapppro","uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
    public void writeToFile(String data) {
    }
}
