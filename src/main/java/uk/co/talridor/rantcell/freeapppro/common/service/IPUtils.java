package uk.co.talridor.rantcell.freeapppro.common.service;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.Log;

/**
 * Country of the device's public address, from the backend's address lookup (ISPUtils.ISP_PATH).
 */
public class IPUtils {

    public interface OnCountryFetchedCallback {
        void onCountryFetched(String country);
    }

    /**
     * Calls back on a new thread with the two-letter country code, or "UNKNOWN" when the lookup
     * fails or names no country.
     */
    public static void getIPAsync(final OnCountryFetchedCallback callback) {
        new Thread() {
            public void run() {
                String country = "UNKNOWN";
                String reply = HTTPUtils.newservercallwithresponsemessage(null,
                        ApplicationSettings.getPref("url_address", null) + ISPUtils.ISP_PATH, null);
                try {
                    country = new JSONObject(reply).optString("country", country);
                } catch (JSONException e) {
                    Log.e("IPUtils: no country in " + reply, e);
                }
                callback.onCountryFetched(country.isEmpty() ? "UNKNOWN" : country);
            }
        }.start();
    }
}
