/*
 * Connects as a Bluetooth RFCOMM client to one remote device on a background thread. After the
 * link is up, it passes the socket to a SendReceiveClass4 held in a static field, replacing and
 * resetting any earlier one. The constructor only prepares the socket from the UUID string. run()
 * does the blocking connect, the guarded swap of the shared reader and a "statusbox4" broadcast
 * with the state and device name. A failed connect broadcasts "NOT CONNECTED" and closes the
 * socket. A main-looper handler maps five message codes to toasts and "status"/"cstatus"
 * broadcasts.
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

public class ClientClass4 extends Thread {
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * One slot for all ClientClass4 instances. It is read and replaced only under the
     * ClientClass4.class lock, so each new connection first resets the one before it.
     */
    public static SendReceiveClass4 sendReceiveClass;
    int pos;
    private static final String APP_NAME = "BT";
    Context context;

    public ClientClass4(String uuid, BluetoothDevice device, int pos, Context context) {

        this.device = device;
        this.pos = pos;
        this.context = context;
        try {
            // An IOException here is printed and leaves socket null. A malformed uuid throws
            // IllegalArgumentException, which is not caught.
            socket = this.device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // Blocks until connected or an IOException is thrown, so this must not run on the UI
            // thread.
            socket.connect();
            synchronized (ClientClass4.class) {
                // Resetting before replacing closes the old link, leaving at most one live
                // SendReceiveClass4 in the field.
                if (sendReceiveClass != null) {
                    sendReceiveClass.resetConnection();
                    sendReceiveClass = null;
                }
                sendReceiveClass = new SendReceiveClass4(socket, context);
                sendReceiveClass.start();
            }
            // Receivers of "statusbox4" get "CONNECTED" under "statebox4" and the device name
            // under "dev4".
            Intent intent = new Intent("statusbox4");
            intent.putExtra("statebox4", "CONNECTED");
            intent.putExtra("dev4", device.getName());
            context.sendBroadcast(intent);

        } catch (IOException e) {
            Intent intent = new Intent("statusbox4");
            intent.putExtra("statebox4", "NOT CONNECTED");
            intent.putExtra("dev4", device.getName());
            context.sendBroadcast(intent);
            // Releases the socket that failed to connect. Retrying takes a new ClientClass4.
            resetConnection();
        }
    }

    /**
     * Idempotent: after the first call socket is null and later calls skip. Exceptions from close
     * are ignored.
     */
    public void resetConnection(){
        if (this.socket != null) {
            try{this.socket.close();}
            catch(Exception e){}
            this.socket=null;
        }
    }


    /**
     * Values expected in msg.what by chandler.
     */
    static final int STATE_LISTENING = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECTION_FAILED = 4;
    static final int STATE_MESSAGE_RECEIVED = 5;

    /**
     * Runs on the main looper, so the toasts are shown on the UI thread. For codes 3 and 4,
     * msg.arg1 is the list position passed on as "pos".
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
                    Intent intent4 = new Intent("status");
                    intent4.putExtra("state", "CONNECTED");
                    intent4.putExtra("pos", msg.arg1);
                    context.sendBroadcast(intent4);

                    Intent intentcstatus4 = new Intent("cstatus");
                    intentcstatus4.putExtra("state", "CONNECTED");
                    context.sendBroadcast(intentcstatus4);
                    break;
                case STATE_CONNECTION_FAILED:
                    Toast.makeText(context, "STATE_CONNECTION_FAILED", Toast.LENGTH_SHORT).show();
                    Intent intent5 = new Intent("status");
                    intent5.putExtra("state", "NOT CONNECTED");
                    intent5.putExtra("pos", msg.arg1);
                    context.sendBroadcast(intent5);


                    Intent intentcstatus5 = new Intent("cstatus");
                    intentcstatus5.putExtra("state", "NOT CONNECTED");
                    context.sendBroadcast(intentcstatus5);

                    break;
                case STATE_MESSAGE_RECEIVED:
                    // obj holds the received bytes and arg1 how many are valid. For example, arg1
                    // = 6 decodes bytes 0–5 with the default charset.
                    byte[] readBuff = (byte[]) msg.obj;
                    String tempMsg = new String(readBuff, 0, msg.arg1);

                    Toast.makeText(context, tempMsg, Toast.LENGTH_LONG).show();
                    break;
            }
            // Every message is reported as handled. An unknown code simply matches no case.
            return true;
        }
    });

}
