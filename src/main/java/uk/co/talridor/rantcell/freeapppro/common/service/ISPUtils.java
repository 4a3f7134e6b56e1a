package uk.co.talridor.rantcell.freeapppro.common.service;

import java.util.Arrays;
import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;

/**
 * ISP details of the device's public address, and the US test server nearest to a state.
 */
public class ISPUtils {

    /**
     * Path under the backend's url_address that answers the address lookup with JSON: ip, city,
     * region, country (two-letter code) and asn {asn, name}.
     */
    static final String ISP_PATH = "/service/ipinfo";

    private static final List<String> WEST = Arrays.asList("Alaska", "Arizona", "California",
            "Hawaii", "Idaho", "Nevada", "Oregon", "Utah", "Washington");
    private static final List<String> CENTRAL = Arrays.asList("Arkansas", "Colorado", "Kansas",
            "Louisiana", "Montana", "Nebraska", "New Mexico", "North Dakota", "Oklahoma",
            "South Dakota", "Texas", "Wyoming");
    private static final List<String> MIDWEST = Arrays.asList("Illinois", "Indiana", "Iowa",
            "Kentucky", "Michigan", "Minnesota", "Missouri", "Ohio", "Wisconsin");

    public interface ISPResponseCallback {
        void response(String data);
    }

    /**
     * Calls back on a new thread with the lookup's JSON reply; no call back when it fails.
     */
    public static void getISPAsync(final ISPResponseCallback callback) {
        new Thread() {
            public void run() {
                String reply = HTTPUtils.newservercallwithresponsemessage(null,
                        ApplicationSettings.getPref("url_address", null) + ISP_PATH, null);
                if (!"Error".equals(reply)) {
                    callback.response(reply);
                }
            }
        }.start();
    }

    /**
     * The server of the region holding the state (the region name as the lookup gives it), from
     * the same settings as Launcher_Activity's server table; N. Virginia for the east and for
     * unknown states.
     */
    public static String getUSStateServer(String state) {
        if (WEST.contains(state)) {
            return ApplicationSettings.getPref("SiliconVallyServer", "203.0.113.11");
        } else if (CENTRAL.contains(state)) {
            return ApplicationSettings.getPref("DallasServer", "203.0.113.12");
        } else if (MIDWEST.contains(state)) {
            return ApplicationSettings.getPref("OhioServer", "203.0.113.6");
        }
        return ApplicationSettings.getPref("NVirginiaServer", "203.0.113.9");
    }
}
