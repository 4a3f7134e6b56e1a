/*
 * Schedules and handles the alarms that launch tests. A one-shot or continuous request intent is
 * saved in the default shared preferences as a URI string under "lastIntent" or
 * "lastcontinuosIntent", and the alarm broadcast itself carries none of that data. When an alarm
 * fires, onReceive reads the stored intent back and turns its "Request" extra into the matching
 * start command. It then opens the campaign list screen, starts the service component with that
 * intent and re-arms the continuous alarm from the stored continuous intent. Other receivers call
 * the setters here to arm one-shot, continuous, reload and auto-upload alarms.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.net.URISyntaxException;
import java.util.Calendar;

import uk.co.talridor.rantcell.freeapppro.common.service.ReloadBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.gcm.GcmMessageHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;

public class AlarmManagerBroadcastReceiver extends WakefulBroadcastReceiver {
    public static final String ACTION_ALARM_RECEIVER = "ACTION_ALARM_RECEIVER";
    /**
     * Request code shared by setOnetimeTimer, setOnetimeTimerForReload and CancelAlarm, so
     * building a PendingIntent with this code and the same target component yields the same one,
     * which is how CancelAlarm finds the pending one-shot alarm.
     */
    private static final int SINGLE_ALARM_ID = 65793;

    public static BufferedWriter out;
    /**
     * Filled anew on each onReceive: the intents read back from preferences and the interval extra
     * of the stored one-shot intent.
     */
    Intent savedContinuousIntent;
    String inComingContinuosInterval;
    Intent savedIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RANTCELL_PRO");
        // Keeps the CPU awake while the stored intents are read and the test is started; released
        // as the last step of onReceive.
        wakeLock.acquire();


        // Only the presence of an extras bundle on the incoming broadcast is checked; the data
        // actually used comes from the stored intent, not from these extras.
        if(intent.getExtras() != null){

            try {
                // Rebuilds the intent saved by saveIntent; a parse failure is only printed,
                // leaving savedIntent at its previous value.
                savedIntent = restoreIntent(context);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            Bundle Mybundle = savedIntent.getExtras();
            if( Mybundle != null){
                String request = Mybundle.getString("Request");

                // The interval is taken from the one-shot intent, and its presence alone decides
                // whether the continuous alarm is re-armed below.
                inComingContinuosInterval   =      Mybundle.getString("continuousTime");

                // Example: a stored Request of "ContinuousTest" becomes "StartContinuousTest" and
                // "ScheduleTest" becomes "StartScheduleTest"; any other value passes through
                // unchanged. Only this in-memory copy changes, preferences keep the original.
                if (request != null && request.equals("ContinuousTest")) {
                    savedIntent.removeExtra("Request");
                    savedIntent.putExtra("Request", "StartContinuousTest");
                }
                else if (request != null && request.equals("ScheduleTest")) {
                    savedIntent.removeExtra("Request");
                    savedIntent.putExtra("Request", "StartScheduleTest");
                }

            }

            runTest(context, savedIntent);
            try {
                savedContinuousIntent = restoreContinuousIntent(context);

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Each firing schedules the next through SetAlarm, so a continuous test keeps
            // repeating at the interval until a stored intent or interval is missing.
            if(savedContinuousIntent != null){
                if(inComingContinuosInterval != null){
                    SetAlarm(context,inComingContinuosInterval,savedContinuousIntent);
                }
            }


        }

        wakeLock.release();

    }
    /**
     * Stored as a URI string so restoreIntent can rebuild the intent with its component, action
     * and simple extras; apply writes to disk asynchronously.
     */
    public void saveIntent(Intent savedIntent,Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastIntent", savedIntent.toURI());
        editor.apply();
    }

    public void saveContinuousIntent(Intent savedIntent,Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastcontinuosIntent", savedIntent.toURI());
        editor.apply();
    }

    /**
     * Writes a single space rather than removing the key, the same default restoreIntent uses, so
     * a deleted entry and a never-saved one read back identically.
     */
    public void deleteIntent(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastIntent", " ");
        editor.apply();
    }

    /**
     * Throws URISyntaxException when the stored string cannot be parsed as an intent URI.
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
     * continuousTime is a whole number of minutes as text; Long.parseLong throws
     * NumberFormatException on anything else. The stored intent is saved first so the next
     * onReceive can restore it.
     */
    public void SetAlarm(Context context,String continuousTime,Intent intent) {

        saveContinuousIntent(intent,context);

            long minutes = Long.parseLong(continuousTime);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
            i.setAction(ACTION_ALARM_RECEIVER);

            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,  PendingIntent.FLAG_MUTABLE);
            Calendar cal = Calendar.getInstance();
            // Minutes become seconds: "15" gives 15 * 60 * 1000 / 1000 = 900, so the alarm fires
            // 900 seconds from now.
            cal.add(Calendar.SECOND, (int) (minutes * 60 * 1000 / 1000));
            // Request code 0 with this action forms a PendingIntent distinct from the one-shot
            // alarm; arming again replaces the previous continuous alarm rather than adding a
            // second.
            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pi);
    }

    /**
     * time is an epoch time in milliseconds; the alarm fires 300000 ms (five minutes) after it,
     * exactly and even in idle mode, and FLAG_ONE_SHOT lets its PendingIntent be used once.
     */
    public void SetAlarmForAutoUpload(Context context, Long time) {

        Intent i = new Intent(context, AutoUploadBroadcastReceiver.class);
        i.setAction(ACTION_ALARM_RECEIVER);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent intentAutoUploadPending = PendingIntent.getBroadcast(context, 1011, i,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            try {
                SessionManagement session;
                session = SessionManagement.getSessionManagement(context.getApplicationContext());

                String message = " Setting Alarm for: ";
                Log.d("AutoUpload", message);
                // fire five minutes after the given time
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (time + 300000L), intentAutoUploadPending);

                // Shifts the value so the time recorded in the session equals the actual firing
                // time, e.g. a time of now gives now + 300000.
                time += 300000L;
                session.insertalarm(time + "");

                message = "Alarm Set at: " + time;
                Log.d("AutoUpload", message);

                message = "----------3---" + session.getalarm();
                writeToFile(message, context);
            } catch (Exception e) {
                Log.d("AutoUpload", "Error setting alarm", e);
            }


    }

    /**
     * Clears the pending one-shot test alarm and its stored intent; the continuous alarm, built
     * with request code 0 and an action, is a different PendingIntent and stays armed.
     */
    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, SINGLE_ALARM_ID, intent, PendingIntent.FLAG_MUTABLE
        );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        deleteIntent(context);

    }

    /**
     * timeInMillis is an epoch time in milliseconds as text. A time already past is ignored
     * entirely, including not saving the intent; otherwise the intent is saved and any earlier
     * one-shot alarm is replaced.
     */
    public void setOnetimeTimer(Context context,String timeInMillis,Intent intent) {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        if (Long.parseLong(timeInMillis) >= currentTimeMillis) {
            saveIntent(intent,context);
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intentReceiver = new Intent(context, AlarmManagerBroadcastReceiver.class);
            PendingIntent pendingIntent=PendingIntent.getBroadcast(context, SINGLE_ALARM_ID,intentReceiver,  PendingIntent.FLAG_MUTABLE);
            am.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(timeInMillis), pendingIntent);
        }
    }

    /**
     * Shares the request code with the test alarm but targets another component, so the two
     * PendingIntents differ and neither replaces the other; no intent is saved.
     */
    public void setOnetimeTimerForReload(Context context,String timeInMillis) {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        if (Long.parseLong(timeInMillis) >= currentTimeMillis) {
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intentReceiver = new Intent(context, ReloadBroadcastReceiver.class);
            PendingIntent pendingIntent=PendingIntent.getBroadcast(context, SINGLE_ALARM_ID,intentReceiver,  PendingIntent.FLAG_MUTABLE);
            am.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(timeInMillis), pendingIntent);
        }
    }
    /**
     * Opens the campaign list in a new task, which a receiver context requires, then points the
     * passed intent at the service component and starts it. From API 26 it starts as a foreground
     * service; below that startWakefulService holds its own wake lock until the service completes
     * the intent.
     */
    public void runTest(Context context,Intent intent) {
        // send wake command to service
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmMessageHandler.class.getName());

        Intent i =new Intent();
        i.setClassName( "uk.co.talridor.rantcell.freeapppro","uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            // Code to run for Android SDK 26+
            // This is a new method provided in API 26
            intent.setComponent(comp);
            context.startForegroundService(intent);
        }
        else {

            startWakefulService(context, (intent.setComponent(comp)));

        }

        setResultCode(Activity.RESULT_OK);
    }
    public void writeToFile(String data,Context context) {
    }
}
