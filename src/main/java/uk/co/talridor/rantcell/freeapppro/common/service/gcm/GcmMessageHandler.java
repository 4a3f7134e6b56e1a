package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.firebase.messaging.RemoteMessage;

import uk.co.talridor.rantcell.freeapppro.common.R;

/*
 * Runs the remote-command intents that the alarm receivers replay: the one-shot schedule, the
 * continuous and call-continuous runs, and their re-arming at boot. FcmMessageHandler stored each
 * one with the FCM data keys as String extras, so the extras go back to its onMessageReceived as
 * a RemoteMessage and are handled there, behind the same checks.
 */
public class GcmMessageHandler extends FcmMessageHandler {

    private static final int NOTIFICATION_REMOTE = 5;
    private static final String REMOTE_REQUEST = "RemoteRequest";

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the receivers start this service with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(REMOTE_REQUEST, "Remote Request", NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION_REMOTE, new NotificationCompat.Builder(this, REMOTE_REQUEST)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Remote test request")
                    .build());
        }
    }

    /**
     * The replayed intent is handled as it is; FirebaseMessagingService would wait for an FCM
     * delivery instead.
     */
    @Override
    protected Intent getStartCommandIntent(Intent intent) {
        return intent;
    }

    /**
     * Runs on the service's background thread, as FCM messages do. Extras that are not Strings
     * (the wake-lock id) are left out of the message data.
     */
    @Override
    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        // Releases the wake lock taken by startWakefulService.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
