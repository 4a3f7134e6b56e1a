/*
 * Schedules and handles the SMS test timeout alarm. SetAlarm stores the test start time in shared
 * preferences and sets an exact wake-up alarm that targets this receiver. When the alarm fires,
 * onReceive reads the stored start time back and rebroadcasts it under the action held in
 * str_receiver with a "time" extra. CancelAlarm removes the pending alarm, and writeToFile appends
 * timestamped log lines to a file in the external cache directory.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class SmsTestTimeoutBroadcastReceiver extends WakefulBroadcastReceiver {

    Intent in;
    public static BufferedWriter out;
    Intent intent;
    /**
     * Action of the broadcast sent when the timeout fires; receivers of the timeout match on this
     * value.
     */
    public static String str_receiver = "uk.co.talridor.rantcell.freeapppro.common.SmsTestTimeoutBroadcastReceiver";
    Intent innew;
    /**
     * Bound to the looper of the thread that creates this receiver, which is where showToast posts
     * its toast.
     */
    private final Handler smshandler = new Handler();

    @Override
    public void onReceive(Context context, Intent intentReceived) {

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RANTCELL_SMS_TIMEOUT");
        // Held only around the log write and rebroadcast so the device stays awake until both are
        // done.
        wakeLock.acquire();
        // The start time comes from preferences rather than from the StartTime extra, and is 0 if
        // SetAlarm never stored one.
        long smsstarttime = restoreLastStartime(context);
        Intent smsIntent= new Intent(str_receiver);
        writeToFile("SMS TEST :: Alarm received in  broadcast receiver", context);
        smsIntent.putExtra("time",smsstarttime);
        context.sendBroadcast(smsIntent);

        wakeLock.release();
    }

    public void showToast(final String message, final Context cxt) {
        smshandler.post(new Runnable(){
            @Override
            public void run(){
                Toast.makeText(cxt, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void SetAlarm(Context context,Long SMSTIMEOUT,Long smsstartTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SmsTestTimeoutBroadcastReceiver.class);
        i.putExtra("StartTime", smsstartTime);
        // Request code 4444 and the same target component let CancelAlarm match this
        // PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one, so only the latest alarm
        // remains.
        PendingIntent pi = PendingIntent.getBroadcast(context, 4444, i, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);
        saveStartime(context, smsstartTime);
        final Calendar calendarsmstimeout = Calendar.getInstance();
        // SMSTIMEOUT is treated as seconds: for 30 the arithmetic gives 30 * 1000 / 1000 = 30
        // seconds added to the current time.
        calendarsmstimeout.add(Calendar.SECOND, (int) (SMSTIMEOUT * 1000 / 1000));
        writeToFile("SMS TEST :: Alarm set for above Marshmallow", context);
        // Exact and allowed while idle, so the timeout fires at the set time even in Doze.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarsmstimeout.getTime().getTime(), pi);
    }

    public void CancelAlarm(Context context) {
        //Cancel alarms
        PendingIntent pending = PendingIntent.getBroadcast(context, 4444, new Intent(context, SmsTestTimeoutBroadcastReceiver.class), PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
    }


    public void saveStartime(Context context,Long start){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("startTime", start);
        editor.apply();
    }

    public Long restoreLastStartime(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no start time has been saved.
        Long result =  prefs.getLong("startTime", 0);
        return result;
    }

    public void writeToFile(String data, Context mcontext) {
        try {
            File extcacheDir = mcontext.getExternalCacheDir();
            // Logging is skipped without error when the external cache directory is unavailable or
            // not writable.
            if (extcacheDir != null && extcacheDir.canWrite()) {
                File FileMobileSDAlarms = new File(extcacheDir, "RantcellLogs.txt");

                FileWriter fw0= new FileWriter(FileMobileSDAlarms, true);
                // Opened in append mode and closed after each call, so every log entry is written
                // out immediately.
                out = new BufferedWriter(fw0);

                Calendar ca = Calendar.getInstance();
                // Calendar months are zero-based, hence the +1; the hour uses a 12-hour clock with
                // 0 shown as 12, so 14:05:09 prints as 2:5:9 :PM, without zero padding.
                int month = ca.get(Calendar.MONTH) + 1;
                int year = ca.get(Calendar.YEAR);
                String logdata ="Logged at"+ca.get(Calendar.DAY_OF_MONTH)+"/"+month+"/"+year+
                        "- Time :"+(ca.get(Calendar.HOUR) == 0 ? 12 : ca.get(Calendar.HOUR))+":"+
                        ca.get( Calendar.MINUTE )+":"+ ca.get(Calendar.SECOND)+" :"+(ca.get(Calendar.AM_PM)==0?"AM":"PM")+"\n"+data+"\n";
                try {
                    out.write(logdata);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
