/*
 * Drives a repeating, self-rescheduling call test whose configuration is kept in default
 * SharedPreferences as an intent URI. Each alarm broadcast reads the URI back, rewrites the
 * request for a run, brings the campaign list to the front and hands the intent to
 * GcmMessageHandler through a wakeful start. It then schedules the next one-shot exact alarm at
 * the saved interval in minutes. SetAlarm must run once with a configured intent to start the
 * cycle, since it is what saves the URI; CancelAlarm stops the cycle by cancelling request code
 * 404 and overwriting the URI. The other methods set or cancel fixed-delay timeout alarms, each
 * pairing an action string with its own request code.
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
import java.util.concurrent.TimeUnit;

import uk.co.talridor.rantcell.freeapppro.common.service.gcm.GcmMessageHandler;

public class AlarmCallContinuousBroadcastReceiver extends BroadcastReceiver {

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

        // The partial wake lock keeps the CPU running while the saved intent is read, the service
        // is started and the next alarm is scheduled; it is released at the end of onReceive.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RANTCELL_PRO_CONTINUOUS");

        wakeLock.acquire();
        writeToFile("Alarm received in broadcast receiver", context);
        Bundle extras = intent.getExtras();
        // The alarm intent built in SetAlarm carries no test data of its own, so the whole
        // configuration comes from the saved URI rather than from this broadcast.
        if (extras != null) {
            try {
                // Restores a copy of the saved configuration; this copy is the one rewritten and
                // sent to the service.
                innew= restoreContinuousIntent(context);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            Bundle extrasnew = innew.getExtras();
            if (extrasnew != null) {
                final String request = extrasnew.getString("Request");
                // continuousTime holds the interval in minutes as a decimal string. The field
                // keeps it only until SetAlarm is called further down.
                inComingContinuosInterval = extrasnew.getString("continuousTime");
                if (request != null) {
                    // Only a stored request of ContinuousTest is rewritten to
                    // StartCallContinuousTest, and only in this in-memory copy. The saved URI
                    // keeps ContinuousTest, so every later alarm is rewritten the same way.
                    if (request.equals("ContinuousTest")) {
                        innew.removeExtra("Request");
                        innew.putExtra("Request", "StartCallContinuousTest");
                        //Reset the technology flags
                        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // All three technology flags are set false, so each alarm's run starts
                        // with none of them marked.
                        preferences.putBoolean("2gTechnologyRan", false);
                        preferences.putBoolean("3gTechnologyRan", false);
                        preferences.putBoolean("4gTechnologyRan", false);
                        preferences.apply();
                    }
                }
            }
            writeToFile("Message sent to service for running test with config", context);
           // runTest sets the GcmMessageHandler component on innew, so the intent for the next
           // alarm is restored again below instead of reusing this modified one.
           runTest(context, innew);
            try {
                in= restoreContinuousIntent(context);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // SetAlarm saves this fresh copy and schedules the next alarm, so the cycle keeps
            // going until CancelAlarm runs. A null interval skips scheduling and ends the cycle.
            SetAlarm(context, inComingContinuosInterval, in);
            writeToFile("Above api kit kat alarm resheduled at interval =" + inComingContinuosInterval, context);
        }
        android.util.Log.d("AlarmCallTest", "onReceive: " + extras);
        writeToFile("AlarmCallTest  onReceive: " + extras, context);

        wakeLock.release();
    }
    //add intent to shared references
    public void saveContinuousIntent(Intent inten,Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // toURI encodes the intent's action, component and simple extras as a string, so
        // restoreContinuousIntent can rebuild it on a later alarm.
        editor.putString("lastcontinuosIntent", inten.toURI());
        editor.apply();
    }

    //delete intent from shared references
    public void deleteContinuousIntent(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The key is overwritten with a single space rather than removed, which is the same value
        // restoreContinuousIntent uses as its default when nothing was saved.
        editor.putString("lastcontinuosIntent"," ");
        editor.apply();
    }

    //retrieve the last intent from shared referencess
    public Intent restoreContinuousIntent(Context context) throws URISyntaxException {
        String lastIntent = PreferenceManager.getDefaultSharedPreferences(context).getString("lastcontinuosIntent", " ");
        // Intent.getIntent parses the stored URI into a new Intent and throws URISyntaxException
        // when the string cannot be parsed.
        return Intent.getIntent(lastIntent);
    }
    public void SetAlarm(Context context,String Interval,Intent in) {
        // A null interval skips both saving and scheduling, so no further alarm is set.
        if(Interval!=null) {
            saveContinuousIntent(in, context);
            // Interval is in minutes: 15 becomes 900000 ms, which the calendar step below adds
            // back as 900 seconds. A non-numeric string throws NumberFormatException.
            Long alarmTime =  TimeUnit.MINUTES.toMillis(Long.parseLong(Interval));
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, AlarmCallContinuousBroadcastReceiver.class);
            // Request code 404 with this explicit component is what CancelAlarm matches.
            // FLAG_CANCEL_CURRENT drops any earlier pending intent, so only one continuous alarm
            // exists at a time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 404,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, (int) (alarmTime / 1000));
            // RTC_WAKEUP with setExactAndAllowWhileIdle fires once at the given wall-clock time,
            // even in idle mode; onReceive reschedules because this alarm does not repeat.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingIntent);
            writeToFile("Call Continuous set in alarm manager at time (Marshmallow+) " + alarmTime, context);
        }
        android.util.Log.d("AlarmCallTest", "onReceive: " );
        writeToFile("AlarmCallTest  onReceive: ", context);
    }
    public void SetAlarmForAutoUpload(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 60000 * 10 is 600000 ms, so the upload receiver fires right away and then about every 10
        // minutes under request code 1011.
        long alarmTime = (60000 * 10);
        Intent intent = new Intent(context, AutoUploadBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1011,
                intent, PendingIntent.FLAG_IMMUTABLE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmTime, pendingIntent);
    }

    public void SetNetworkTimeout(Context context) {
        Intent intent;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        long breakTime;

        breakTime = 10;

        intent = new Intent("NetworkUnavailable");
        // The timeout alarms are implicit action broadcasts, and each action and request code pair
        // must match its Cancel method; here NetworkUnavailable pairs with 2434, due 10 seconds
        // after now.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2434,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.SECOND, (int) (breakTime));
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingIntent);
    }

    public void SetIntializeTimeout(Context context) {
        Intent intent;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        long breakTime;

        // The initialize, loading and buffer timeouts all fire 60 seconds after they are set. A
        // SecurityException from the exact-alarm call is swallowed, which leaves no alarm
        // scheduled.
        breakTime = 60;
        try {
            intent = new Intent("IntializeTimeoutReceived");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2431,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar calendar = Calendar.getInstance();

            calendar.add(Calendar.SECOND, (int) (breakTime));
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingIntent);
        } catch (SecurityException securityException) {
        }
    }

    public void SetLoadingTimeout(Context context) {
        Intent intent;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        long breakTime;

        breakTime = 60;
        try {
            intent = new Intent("LoadTimeoutReceived");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2432,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar calendar = Calendar.getInstance();

            calendar.add(Calendar.SECOND, (int) (breakTime));
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingIntent);
        } catch (SecurityException securityException) {
        }
    }

    public void SetBufferTimeout(Context context) {
        Intent intent;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long breakTime;

        breakTime = 60;
        try {

            intent = new Intent("BufferTimeoutReceived");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2433,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar calendar = Calendar.getInstance();

            calendar.add(Calendar.SECOND, (int) (breakTime));
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingIntent);
        } catch (SecurityException securityException) {
        }
    }

    public void SetStreamLimitTimeout(Context context) {
        Intent intent;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long breakTime;

        // 4200 seconds, so the stream limit broadcast fires 70 minutes after this call.
        breakTime = 4200;
        try {

            intent = new Intent("StreamTestLimitReached");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2435,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar calendar = Calendar.getInstance();

            calendar.add(Calendar.SECOND, (int) (breakTime));
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingIntent);
        } catch (SecurityException securityException) {
        }
    }

    public void CancelNetworkAlarm(Context context) {
        Intent intent;
        int alarmId;

        alarmId = 2434;

        intent = new Intent("NetworkUnavailable");
        PendingIntent pendingIntent;
        // Rebuilding a pending intent with the same action and request code identifies the one
        // made by SetNetworkTimeout, so AlarmManager.cancel removes that alarm. The other Cancel
        // methods pair their action and code the same way.
        pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void CancelInitializingAlarm(Context context) {
        Intent intent;
        int alarmId;

        alarmId = 2431;

        intent = new Intent("IntializeTimeoutReceived");

        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void CancelLoadingAlarm(Context context) {
        Intent intent;
        int alarmId;

        alarmId = 2432;

        intent = new Intent("LoadTimeoutReceived");

        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void CancelBufferingAlarm(Context context) {
        Intent intent;
        int alarmId;

        alarmId = 2433;

        intent = new Intent("BufferTimeoutReceived");

        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void CancelStreamTestLimitAlarm(Context context) {
        Intent intent;
        int alarmId;

        alarmId = 2435;

        intent = new Intent("StreamTestLimitReached");

        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    //Cancel alarm
    public void CancelAlarm(Context context) {
        // Matches SetAlarm's pending intent by component and request code 404, then blanks the
        // saved URI so the stored configuration is gone.
        Intent intent = new Intent(context, AlarmCallContinuousBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 404, intent, PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        deleteContinuousIntent(context);
    }

    //Bring the app to front and start the test service
    public void runTest(Context context, Intent intentnew) {
        // The service intent gets an explicit component in this package. The campaign list is
        // started first with FLAG_ACTIVITY_NEW_TASK, which a receiver's non-activity context
        // requires.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
        Intent intent = new Intent();
        intent.setClassName("uk.co.talridor.rantcell.freeapppro","uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // startWakefulService holds its own wake lock for the service until completeWakefulIntent
        // is called with this intent. That covers the time after onReceive releases its lock.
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
