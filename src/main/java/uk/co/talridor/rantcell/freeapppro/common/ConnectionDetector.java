package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a data connection (mobile or Wi-Fi) up. The application context of
 * the last getInstance call is kept in {@link #context} for the upload tasks.
 */
public class ConnectionDetector {

    public static Context context;
    private static ConnectionDetector mInstance;

    private ConnectionDetector() {
    }

    public static synchronized ConnectionDetector getInstance(Context ctx) {
        if (mInstance == null)
            mInstance = new ConnectionDetector();
        context = ctx.getApplicationContext();
        return mInstance;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
