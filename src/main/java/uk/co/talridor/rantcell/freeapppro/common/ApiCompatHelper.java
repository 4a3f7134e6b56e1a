/*
 * Thin static wrappers that call Android 8.0 (API 26) methods on a specific caller object:
 * foreground service starts, receiver registration with flags, and notification channel creation.
 * Each method passes its arguments straight to the platform call and returns that call's result.
 * @TargetApi(26) keeps lint from flagging these calls. Because the wrapped methods exist only from
 * API 26 onward, callers must check the SDK level before calling here.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.SurveyModeActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.gcm.FcmMessageHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.gcm.GcmMessageHandler;

/**
 * A helper for performing API compatible operations.
 */
@TargetApi(26)
public final class ApiCompatHelper {

    /**
     * There is one overload per concrete caller type, not a shared Context parameter, so a new
     * caller class needs its own overload. The returned ComponentName is passed back unchanged.
     */
    @SuppressWarnings("unused")
    public static ComponentName startForegroundService(Launcher_Activity context, Intent service) {
        return context.startForegroundService(service);
    }

    @SuppressWarnings("unused")
    public static ComponentName startForegroundService(CampaignListActivity context, Intent service) {
        return context.startForegroundService(service);
    }

    @SuppressWarnings("unused")
    public static ComponentName startForegroundService(GcmMessageHandler context, Intent service) {
        return context.startForegroundService(service);
    }

    @SuppressWarnings("unused")
    public static ComponentName startForegroundService(FcmMessageHandler context, Intent service) {
        return context.startForegroundService(service);
    }

    /**
     * Uses the three-argument registerReceiver, which takes receiver-export flags. The returned
     * Intent is passed back unchanged from the platform.
     */
    @SuppressWarnings("unused")
    public static Intent registerReceiver(CampaignListActivity receiver, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return receiver.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    @SuppressWarnings("unused")
    public static Intent registerReceiver(ResultsActivity receiver, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return receiver.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    @SuppressWarnings("unused")
    public static Intent registerReceiver(OngoingResultsActivity receiver, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return receiver.registerReceiver(broadcastReceiver, intentFilter, flags);
    }
@SuppressWarnings("unused")
    public static Intent registerReceiver(SurveyModeActivity receiver, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return receiver.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * Builds a channel from the given id, name and importance. Registering it with the
     * NotificationManager is left to the caller.
     */
    @SuppressWarnings("unused")
    public static NotificationChannel createNotificationChannel(
            String id, CharSequence appName, int importance) {
        return new NotificationChannel(id, appName, importance);
    }

}
