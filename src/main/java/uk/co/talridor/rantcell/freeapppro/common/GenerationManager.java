package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Name of the network the data goes over: "WIFI", or the mobile generation from NetworkManager.
 */
public class GenerationManager {

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI)
            return "WIFI";
        return NetworkManager.getNetworkClass(context);
    }
}
