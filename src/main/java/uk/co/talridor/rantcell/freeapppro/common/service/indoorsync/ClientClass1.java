package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Client thread for the first sync channel; the same flow as ClientClass3, using SendReceiveClass
 * and the "statusbox" broadcasts.
 */
public class ClientClass1 extends Thread {
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Static: one active SendReceiveClass shared by all ClientClass1 instances; each new
     * connection replaces it.
     */
    public static SendReceiveClass sendReceiveClass;
    Context context;

    public ClientClass1(String uuid, BluetoothDevice device, int pos, Context context) {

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
            synchronized (ClientClass1.class) {
                if (sendReceiveClass != null) {
                    sendReceiveClass.resetConnection();
                    sendReceiveClass = null;
                }
                sendReceiveClass = new SendReceiveClass(socket, context);
                sendReceiveClass.start();
            }
            // Channel 1 status uses the action "statusbox" with the extras "statebox" and "dev".
            Intent intent = new Intent("statusbox");
            intent.putExtra("statebox", "CONNECTED");
            intent.putExtra("dev", device.getName());
            context.sendBroadcast(intent);
        } catch (IOException e) {
            Intent intent = new Intent("statusbox");
            intent.putExtra("statebox", "NOT CONNECTED");
            intent.putExtra("dev", device.getName());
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
