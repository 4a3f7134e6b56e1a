/*
 * A started, unbound service that checks once a minute on the main looper. It enqueues a one-time
 * WorkManager request for AutoUploadService whenever at least five minutes have passed since the
 * last enqueue. START_STICKY asks the system to recreate the service if it is killed, and
 * onDestroy cancels the pending checks. On API 26 and above it also creates a low-importance
 * notification channel.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import uk.co.talridor.rantcell.freeapppro.common.service.AutoUploadService;

public class ForegroundService extends Service {
    private static final String CHANNEL_ID = "ForegroundServiceChannel";

    private AlarmManagerBroadcastReceiver alarm;
    /**
     * Starting at 0 makes the first check enqueue an upload at once, because the difference from
     * the current epoch time is far above five minutes.
     */
    private long lastUploadTime = 0; // Track last upload time

    private static final long UPLOAD_INTERVAL_MS = 5 * 60 * 1000; // 5 mins
    private static final long CHECK_INTERVAL_MS = 60 * 1000; // 1 min
    private Runnable checkRunnable;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        alarm = new AlarmManagerBroadcastReceiver();
        createNotificationChannel();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The thread only builds the runnable and posts it; the checks themselves run on the main
        // thread, because the handler uses the main looper.
        new Thread(() -> {
            android.util.Log.e("AutoUploadfromFG","Alarmthread");
            manageAlarm();
        }).start();
        // Each start command begins another check loop. All loops share lastUploadTime and run one
        // at a time on the main thread, so the five-minute gate still holds across them.
        return START_STICKY; // keep service alive
    }

    private void manageAlarm() {
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                // If the last enqueue was at time t, the checks near t+1 to t+4 minutes only log.
                // Because postDelayed makes each check slightly late, the check about five minutes
                // later enqueues the next upload.
                if (currentTime - lastUploadTime >= UPLOAD_INTERVAL_MS) {
                    android.util.Log.e("AutoUploadCheck","5 mins passed, triggering AutoUploadService...");

                    WorkManager.getInstance(getApplicationContext())
                            .enqueue(new OneTimeWorkRequest.Builder(AutoUploadService.class).build());

                    // The time is recorded when the work is enqueued, not when the upload finishes
                    // or succeeds.
                    lastUploadTime = currentTime;
                } else {
                    android.util.Log.d("AutoUploadCheck", "Not yet 5 mins. Waiting...");
                }

                // Reschedules itself until the callbacks are removed when the service is
                // destroyed.
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        };

        handler.post(checkRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("Service Stopped");
        // A null token removes every pending runnable on this handler, which stops every check
        // loop.
        handler.removeCallbacksAndMessages(null);

    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }
}
