package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Client thread for the second sync channel; the same flow as ClientClass3, using
 * SendReceiveClass2 and the "statusbox2" broadcasts.
 */
public class ClientClass2 extends Thread {
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Static: one active SendReceiveClass2 shared by all ClientClass2 instances; each new
     * connection replaces it.
     */
    public static SendReceiveClass2 sendReceiveClass;
    Context context;

    public ClientClass2(String uuid, BluetoothDevice device, int pos, Context context) {

        this.device = device;
        this.context = context;
        try {
            socket = this.device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            socket.connect();
            synchronized (ClientClass2.class) {
                if (sendReceiveClass != null) {
                    sendReceiveClass.resetConnection();
                    sendReceiveClass = null;
                }
                sendReceiveClass = new SendReceiveClass2(socket, context);
                sendReceiveClass.start();
            }
            // Channel 2 status uses the action "statusbox2" with the extras "statebox2" and
            // "dev2".
            Intent intent = new Intent("statusbox2");
            intent.putExtra("statebox2", "CONNECTED");
            intent.putExtra("dev2", device.getName());
            context.sendBroadcast(intent);
        } catch (IOException e) {
            Intent intent = new Intent("statusbox2");
            intent.putExtra("statebox2", "NOT CONNECTED");
            intent.putExtra("dev2", device.getName());
            context.sendBroadcast(intent);
            resetConnection();
        }
    }

    /**
     * Closes quietly and nulls the socket; repeated calls are no-ops.
     */
    public void resetConnection(){
        if (this.socket != null) {
            try{this.socket.close();}
            catch(Exception e){}
            this.socket=null;
        }
    }
}
