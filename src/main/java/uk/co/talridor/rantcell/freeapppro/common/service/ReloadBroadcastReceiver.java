/*
 * Relays an incoming broadcast that carries extras as a new "Start nonstop test list" broadcast,
 * holding a partial wake lock while onReceive runs.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class ReloadBroadcastReceiver extends WakefulBroadcastReceiver {
    public ReloadBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RANTCELL_PRO");
        wakeLock.acquire();
        Bundle bundle = intent.getExtras();
        // An intent with no extras is ignored, and the wake lock is released either way.
        if (bundle != null) {
            context.sendBroadcast(new Intent("Start nonstop test list"));
        }
        wakeLock.release();
    }
}
