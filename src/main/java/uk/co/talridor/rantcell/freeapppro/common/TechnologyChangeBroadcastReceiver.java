/*
 * Reloads the last continuous-test Intent, saved as a URI string in preferences, on each broadcast
 * and passes it to AlarmContinuousBroadcastReceiver.runContinuousTest under a partial wake lock. A
 * saved Request of "ContinuousTest" is rewritten to "StartContinuousTest" before the hand-off, and
 * an Intent without extras is not run.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import java.net.URISyntaxException;

public class TechnologyChangeBroadcastReceiver extends BroadcastReceiver {
    private AlarmContinuousBroadcastReceiver continuousAlarm;
    Intent innew;
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RANTCELL_PRO_CONTINUOUS");
        // Held until runContinuousTest returns, so the device stays awake while the test is
        // restarted.
        wakeLock.acquire();
        continuousAlarm = new AlarmContinuousBroadcastReceiver();
        try {
            innew = restoreContinuousIntent(context);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        Bundle extras = innew.getExtras();
        if (extras != null) {
            String request = extras.getString("Request");
            if (request != null && request.equals("ContinuousTest"))
            {
                innew.removeExtra("Request");
                innew.putExtra("Request", "StartContinuousTest");
            }
            continuousAlarm.runContinuousTest(context,innew);
        }
        wakeLock.release();
    }


    public  Intent restoreContinuousIntent(Context context) throws URISyntaxException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored string is parsed by Intent.getIntent, which throws URISyntaxException on
        // malformed input; a single space is the default when nothing has been saved.
        String result = prefs.getString("lastcontinuosIntent", " ");
        return Intent.getIntent(result);
    }

}
