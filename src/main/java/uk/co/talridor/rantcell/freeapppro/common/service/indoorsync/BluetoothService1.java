package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;

import uk.co.talridor.rantcell.freeapppro.common.NotificationHandler;

/**
 * Foreground service that opens the channel-2 sync link: it connects to the device passed in the
 * "devicename" extra through ClientClass2, under the sync notification, so the link outlives the
 * screen that started it.
 */
public class BluetoothService1 extends Service {

    /**
     * Implemented by screens that take the socket of a synced device.
     */
    public interface SyncTestData {
        void updateDATA(BluetoothSocket socket);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NotificationHandler.SYNC_NOTIFICATION_SERVICE, new NotificationHandler(this).getSync2Notification());
        BluetoothDevice device = intent.getParcelableExtra("devicename");
        new ClientClass2(IndoorSyncActivity.myuuid2.toString(), device, 1, this).start();
        // START_NOT_STICKY: a restart would come with a null intent and no device to connect to.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
