/*
 * Opens a Bluetooth RFCOMM client link to one remote device on its own thread. Once connected, it
 * hands the socket to a SendReceiveClass3 kept in a static field, so only the newest link stays
 * live. The constructor builds the socket from a UUID string. run() blocks in connect(), swaps the
 * shared SendReceiveClass3 under a class lock, and reports the outcome with a "statusbox3"
 * broadcast. A failed connect closes the socket through resetConnection(). A main-looper handler
 * turns five message codes into toasts and "status"/"cstatus" broadcasts.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.UUID;

public class ClientClass3 extends Thread {
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Shared by all ClientClass3 instances and replaced only inside the ClientClass3.class lock in
     * run(), so the reset-then-replace step cannot interleave between two connecting threads.
     */
    public static SendReceiveClass3 sendReceiveClass;
    int pos;
    private static final String APP_NAME = "BT";
    Context context;

    public ClientClass3(String uuid, BluetoothDevice device, int pos, Context context) {

        this.device = device;
        this.pos = pos;
        this.context = context;
        try {
            // If socket creation throws IOException, it is only printed and socket stays null. A
            // malformed uuid string makes UUID.fromString throw IllegalArgumentException, which is
            // not caught here.
            socket = this.device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // connect() blocks until the link is up or throws IOException, which is why this work
            // runs on its own thread.
            socket.connect();
            synchronized (ClientClass3.class) {
                // The earlier instance is reset before it is dropped, so its link is closed and
                // the static field never refers to more than the newest connection.
                if (sendReceiveClass != null) {
                    sendReceiveClass.resetConnection();
                    sendReceiveClass = null;
                }
                sendReceiveClass = new SendReceiveClass3(socket, context);
                sendReceiveClass.start();
            }
            // Sent after the lock is released: "CONNECTED" under "statebox3" and the remote name
            // under "dev3".
            Intent intent = new Intent("statusbox3");
            intent.putExtra("statebox3", "CONNECTED");
            intent.putExtra("dev3", device.getName());
            context.sendBroadcast(intent);
        } catch (IOException e) {
            Intent intent = new Intent("statusbox3");
            intent.putExtra("statebox3", "NOT CONNECTED");
            intent.putExtra("dev3", device.getName());
            context.sendBroadcast(intent);
            // Closes the socket that failed to connect, so a retry needs a new ClientClass3.
            resetConnection();
        }
    }

    /**
     * Closes quietly and nulls the socket, so a second call does nothing and close errors are
     * swallowed.
     */
    public void resetConnection(){
        if (this.socket != null) {
            try{this.socket.close();}
            catch(Exception e){}
            this.socket=null;
        }
    }


    /**
     * Codes matched against msg.what in chandler below.
     */
    static final int STATE_LISTENING = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECTION_FAILED = 4;
    static final int STATE_MESSAGE_RECEIVED = 5;

    /**
     * Bound to the main looper, so toasts and broadcasts run on the UI thread whichever thread
     * posts the message. For the connected and failed codes, msg.arg1 is forwarded as the "pos"
     * extra.
     */
    Handler chandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case STATE_LISTENING:
                    Toast.makeText(context, "STATE_LISTENING", Toast.LENGTH_SHORT).show();
                    break;
                case STATE_CONNECTING:
                    Toast.makeText(context, "STATE_CONNECTING", Toast.LENGTH_SHORT).show();
                    break;
                case STATE_CONNECTED:
                    Toast.makeText(context, "STATE_CONNECTED", Toast.LENGTH_SHORT).show();
                    Intent intent3 = new Intent("status");
                    intent3.putExtra("state", "CONNECTED");
                    intent3.putExtra("pos", msg.arg1);
                    context.sendBroadcast(intent3);

                    Intent intentcstatus3 = new Intent("cstatus");
                    intentcstatus3.putExtra("state", "CONNECTED");
                    context.sendBroadcast(intentcstatus3);
                    break;
                case STATE_CONNECTION_FAILED:
                    Toast.makeText(context, "STATE_CONNECTION_FAILED", Toast.LENGTH_SHORT).show();
                    Intent intent4 = new Intent("status");
                    intent4.putExtra("state", "NOT CONNECTED");
                    intent4.putExtra("pos", msg.arg1);
                    context.sendBroadcast(intent4);


                    Intent intentcstatus4 = new Intent("cstatus");
                    intentcstatus4.putExtra("state", "NOT CONNECTED");
                    context.sendBroadcast(intentcstatus4);

                    break;
                case STATE_MESSAGE_RECEIVED:
                    // msg.obj must be a byte array and arg1 the count of valid bytes. With arg1 =
                    // 4, only bytes 0–3 are decoded, using the platform default charset.
                    byte[] readBuff = (byte[]) msg.obj;
                    String tempMsg = new String(readBuff, 0, msg.arg1);

                    Toast.makeText(context, tempMsg, Toast.LENGTH_LONG).show();
                    break;
            }
            // true marks every message as handled, including codes outside 1–5, which match no
            // case and do nothing.
            return true;
        }
    });

}
