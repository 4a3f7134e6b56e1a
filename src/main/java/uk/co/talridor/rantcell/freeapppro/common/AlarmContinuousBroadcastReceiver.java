/*
 * Runs the same self-rescheduling continuous test as the call receiver, with one addition. When
 * the saved configuration holds a comma-separated PhoneNumber list and EnabledCCT is still false,
 * it stores the number count, sets EnabledCCT and resets NumberNeedtoBeSelected before sending the
 * run. The saved intent URI in default SharedPreferences is the shared state: SetAlarm writes it
 * and schedules the next exact alarm, onReceive reads it, rewrites it for the service and
 * reschedules, and CancelAlarm blanks it and cancels request code 404.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import uk.co.talridor.rantcell.freeapppro.common.service.gcm.GcmMessageHandler;

public class AlarmContinuousBroadcastReceiver extends BroadcastReceiver {

    public static final String KEY_REPEAT = "repeat_alarm";

    /**
     * How long to wait between requests.
     */
    public String inComingContinuosInterval;

    public static BufferedWriter out;
    Intent in,innew;
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RANTCELL_PRO_CONTINUOUS");

        wakeLock.acquire();
        writeToFile("Alarm received in broadcast receiver", context);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                innew= restoreContinuousIntent(context);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            Bundle extrasnew = innew.getExtras();
            if (extrasnew != null) {
                final String request = extrasnew.getString("Request");
                final String phoneNumber_call = extrasnew.getString("PhoneNumber");
                // The interval in minutes is kept only until SetAlarm is called below, where it is
                // parsed again.
                inComingContinuosInterval = extrasnew.getString("continuousTime");

                final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);

                // EnabledCCT gates the first-run setup. While it is false, the request is
                // rewritten to StartContinuousTest and the technology flags are reset. Once it is
                // true, later alarms send the restored request ContinuousTest unchanged and leave
                // the flags alone.
                boolean enabled = prefs.getBoolean("EnabledCCT", false);
                if (request != null) {
                    if (request.equals("ContinuousTest") && !enabled) {
                        writeToFile("Alarm received in broadcast receiver step1", context);
                        if(phoneNumber_call!=null && !enabled) {
                            // Only a list containing a comma sets up counting. A single number
                            // skips this block, so EnabledCCT stays false and the next alarm sends
                            // StartContinuousTest again.
                            if (phoneNumber_call.contains(",")) {
                                writeToFile("Alarm received in broadcast receiver step2", context);
                                int total;
                                StringTokenizer tokensNumber = new StringTokenizer(phoneNumber_call, ",");
                                // countTokens skips empty tokens, so a,b,c gives 3 and a,,b gives
                                // 2.
                                total = tokensNumber.countTokens();
                                SharedPreferences.Editor preferences = prefs.edit();
                                preferences.putInt("TotalCount", total);
                                preferences.putBoolean("EnabledCCT", true);
                                preferences.putInt("NumberNeedtoBeSelected", 0);
                                preferences.apply();
                            }
                        }
                        innew.removeExtra("Request");
                        innew.putExtra("Request", "StartContinuousTest");
                        //Reset the technology flags
                        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        preferences.putBoolean("2gTechnologyRan", false);
                        preferences.putBoolean("3gTechnologyRan", false);
                        preferences.putBoolean("4gTechnologyRan", false);
                        preferences.apply();
                    }
                }
            }
            writeToFile("Message sent to service for running test with config", context);
            runTest(context, innew);
            try {
                // A fresh copy is restored because runTest has already set a component on innew.
                // The saved URI still holds the original request, not the rewritten one.
                in= restoreContinuousIntent(context);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            SetAlarm(context, inComingContinuosInterval, in);
            writeToFile("Above api kit kat alarm resheduled at interval =" + inComingContinuosInterval, context);
        }
        android.util.Log.d("AlarmCallTest1", "onReceive: " + extras);
        writeToFile("AlarmCallTest 2222  onReceive: " + extras, context);

        wakeLock.release();
    }
    //add intent to shared references
    public void saveContinuousIntent(Intent inten,Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("lastcontinuosIntent", inten.toURI());
        editor.apply();
    }

    //delete intent from shared references
    public void deleteContinuousIntent(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("lastcontinuosIntent"," ");
        editor.apply();
    }

    //retrieve the last intent from shared referencess
    public Intent restoreContinuousIntent(Context context) throws URISyntaxException {
        String lastIntent = PreferenceManager.getDefaultSharedPreferences(context).getString("lastcontinuosIntent", " ");
        return Intent.getIntent(lastIntent);
    }
    public void SetAlarm(Context context,String Interval,Intent in) {
        saveContinuousIntent(in,context);
        // There is no null check here, so Interval must be a numeric minutes string; parseLong
        // throws NumberFormatException on null or other text. For example, 30 gives 1800000 ms,
        // which is added as 1800 seconds.
        Long alarmTime = TimeUnit.MINUTES.toMillis(Long.parseLong(Interval));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmContinuousBroadcastReceiver.class);
        // Request code 404 matches CancelAlarm. The explicit component keeps this pending intent
        // distinct from the call receiver's alarm with the same code, and FLAG_CANCEL_CURRENT
        // replaces any pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 404,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) (alarmTime / 1000));

        // This is a one-shot exact wake-up alarm; the chain continues only because onReceive calls
        // SetAlarm again.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingIntent);
        writeToFile("Continuous set in alarm manager at time(Marshmallow) " + (calendar.getTime().getTime()), context);

        android.util.Log.d("AlarmCallTest1", "onReceive: " );
        writeToFile("AlarmCallTest 222 onReceive: ", context);
    }
    public void SetAlarmForAutoUpload(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 600000 ms, so auto-upload broadcasts start immediately and repeat about every 10
        // minutes.
        long alarmTime = (60000 * 10);
        Intent intent = new Intent(context, AutoUploadBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1011,
                intent, PendingIntent.FLAG_MUTABLE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmTime, pendingIntent);
    }

    //Cancel alarm
    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmContinuousBroadcastReceiver.class);
        // The same component and request code as in SetAlarm are needed for AlarmManager.cancel to
        // find the alarm; the saved URI is then blanked.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 404, intent, PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        deleteContinuousIntent(context);
    }
    //Bring the app to front and start the test service
    public void runTest(Context context, Intent intentnew) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
        Intent intent = new Intent();
        intent.setClassName("uk.co.talridor.rantcell.freeapppro","uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The campaign list is brought to the front with FLAG_ACTIVITY_NEW_TASK. The intent then
        // goes to GcmMessageHandler under a wake lock that is held until completeWakefulIntent is
        // called for it.
        WakefulBroadcastReceiver.startWakefulService(context, (intentnew.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }

    //File logging is disabled
    public void writeToFile(String data, Context context) {
    }
    //Bring the app to front and start the test service without setting a result code
    public void runContinuousTest(Context context, Intent intentnew) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
        Intent intent = new Intent();
        intent.setClassName("uk.co.talridor.rantcell.freeapppro","uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        WakefulBroadcastReceiver.startWakefulService(context, (intentnew.setComponent(comp)));
    }
}
