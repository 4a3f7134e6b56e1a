package uk.co.talridor.rantcell.freeapppro.common;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The phone's total traffic counters are this machine's (/proc/net/dev, all interfaces), which carry the phone's
 * traffic with the stand-in servers on 127.0.0.1; Robolectric's own counters are fixed ints. Named in
 * robolectric.properties, so it is the phone of every test and of the start.
 */
@Implements(TrafficStats.class)
public class MachineTrafficStats extends ShadowTrafficStats {

    @Implementation
    protected static long getTotalRxBytes() {
        return bytes(0);
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return bytes(8);
    }

    /** Column 0 (received) or 8 (sent) of each interface's line, summed. */
    private static long bytes(int column) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
            long total = 0;
            for (String line : lines.subList(2, lines.size())) {
                total += Long.parseLong(line.substring(line.indexOf(':') + 1).trim().split("\\s+")[column]);
            }
            return total;
        } catch (IOException e) {
            return TrafficStats.UNSUPPORTED;
        }
    }
}
