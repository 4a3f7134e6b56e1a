package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Whether the backend at the url_address setting answers. It makes a network request, so it must
 * not be called on the main thread.
 */
public class ServerStatus {

    private static final int TIMEOUT = 10000;
    private static ServerStatus mInstance;

    private ServerStatus() {
    }

    public static synchronized ServerStatus getInstance(Context context) {
        if (mInstance == null)
            mInstance = new ServerStatus();
        return mInstance;
    }

    /**
     * True when the backend replies within ten seconds with anything short of a server error
     * (status 500 and up); false when no backend is set, it cannot be reached or it fails.
     */
    public boolean isRunning() {
        String address = ApplicationSettings.getPref("url_address", null);
        if (address == null)
            return false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            return code > 0 && code < HttpURLConnection.HTTP_INTERNAL_ERROR;
        } catch (IOException e) {
            Log.e("ServerStatus : isRunning : " + e.getMessage());
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
