/*
 * Holds one BluetoothSocket in a lazily created single instance: getInstance builds it on the
 * first call and returns the same object after that, so setSocket and getSocket share one field.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

public class GlobalClass extends Application
{
    BluetoothSocket socket = null;
    private static GlobalClass globalClass = null;

    private GlobalClass() {

    }
    public static GlobalClass getInstance() {

        if (globalClass == null) {
            globalClass = new GlobalClass();
        }
        return globalClass;
    }
    public BluetoothSocket getSocket() {

        return socket;
    }
    public void setSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

}
