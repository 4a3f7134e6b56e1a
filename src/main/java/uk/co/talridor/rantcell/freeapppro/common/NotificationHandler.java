package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.SurveyModeActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.IndoorSyncActivity;

public class NotificationHandler {

    public static final int NOTIFICATION_AUTOPICKUP = 1;
    public static final int NOTIFICATION_SERVICE = 2;
    public static final int SURVEY_NOTIFICATION_SERVICE = 3;
    public static final int SYNC_NOTIFICATION_SERVICE =4;
    private static final String AUTO_CALL = "AutoCallPick";
    private static final String TEST_STATUS = "Test_Running";
    private static final String TEST_BL_STATUS = "Bluetooth Status";
    private static final String TEST_SURVEY_STATUS = "Survey_Test_Running";
    private static final String TEST_SYNC_STATUS = "SYNC_Test_Running";

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public NotificationHandler(Context context) {

        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void enableAutoPickupNotification(boolean enabled) {

        if (!enabled) {
            mNotificationManager.cancel(NOTIFICATION_AUTOPICKUP);
            return;
        }

        createNotificationChannelForAutoCall();
        final Intent intent = new Intent(mContext, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,PendingIntent.FLAG_MUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, AUTO_CALL);

        builder.setSmallIcon(R.drawable.service)
                .setContentTitle(mContext.getString(R.string.autopickup_notification_title))
                .setContentText(mContext.getString(R.string.autopickup_notification_text))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(NOTIFICATION_AUTOPICKUP, builder.build());

    }

    private void createNotificationChannelForAutoCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Rantcell";
            String description = "Auto Call Pickup is Enable";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(AUTO_CALL, name, importance);
            notificationChannel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public Notification getServiceNotification() {
        createNotificationChannel();

        final Intent intent = new Intent(mContext, OngoingResultsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, TEST_STATUS);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mContext.getString(R.string.service_notification_title))
                .setContentText(mContext.getString(R.string.service_notification_text))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        Notification notification = builder.build();

        notificationManager.notify(NOTIFICATION_SERVICE, notification);

        return notification;
    }

    public boolean isNotificationActive(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications) {
            if (notification.getId() == notificationId) {
                return true;
            }
        }
        return false;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Rantcell";
            String description = "Test is running";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(TEST_STATUS, name, importance);
            notificationChannel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    public Notification getSurveyServiceNotification() {
        android.util.Log.d("remotetest", "onMessageReceived: wakeup");
        createSurveyNotificationChannel();
        final Intent intent2 = new Intent(mContext, SurveyModeActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntentWithParentStack(intent2);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, TEST_SURVEY_STATUS);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Rantcell Survey Test")
                .setContentText(mContext.getString(R.string.service_notification_text))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        Notification notification = builder.build();

        notificationManager.notify(SURVEY_NOTIFICATION_SERVICE, notification);

        return notification;
    }





    public Notification getBlCNotification(int i,int from) {
        createBlCNotificationChannel();

        Intent intent2=null;
        if (from==1){
            intent2 = new Intent(mContext, CampaignListActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        if (from==2){
            intent2 = new Intent(mContext, OngoingResultsActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (from==3){
            intent2 = new Intent(mContext, ResultsActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntentWithParentStack(intent2);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String textText="";
        if (i == 1) {
            textText = "Device 1 is Disconnected";

        }else if (i == 2) {
            textText = "Device 2 is Disconnected";
        }else if (i == 3) {
            textText = "Device 3 is Disconnected";
        }else if (i == 4) {
            textText = "Device 4 is Disconnected";
        }


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, TEST_BL_STATUS);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Rantcell Bluetooth device status")
                .setContentText(textText)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        Notification notification = builder.build();

        notificationManager.notify(SURVEY_NOTIFICATION_SERVICE, notification);

        return notification;
    }

    public Notification getSync2Notification() {
        android.util.Log.d("remotetest", "onMessageReceived: wakeup");
        createSyncNotificationChannel();
        final Intent intent2 = new Intent(mContext, IndoorSyncActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntentWithParentStack(intent2);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, TEST_SYNC_STATUS);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Rantcell Sync Test")
                .setContentText(mContext.getString(R.string.service_notification_text))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        Notification notification = builder.build();

        notificationManager.notify(SYNC_NOTIFICATION_SERVICE, notification);

        return notification;
    }


    private void createSurveyNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Rantcell";
            String description = "Survey Test is running";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(TEST_SURVEY_STATUS, name, importance);
            notificationChannel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void createBlCNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Rantcell";
            String description = "Bluetooth Test";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(TEST_BL_STATUS, name, importance);
            notificationChannel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void createSyncNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Rantcell";
            String description = "Sync Test is running";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(TEST_SYNC_STATUS, name, importance);
            notificationChannel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
