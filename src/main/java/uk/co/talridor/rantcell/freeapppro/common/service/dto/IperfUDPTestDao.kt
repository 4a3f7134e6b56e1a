/*
 * Mutable holder for the parsed figures of one UDP iperf run, all kept as strings.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto

class IperfUDPTestDao {
    /**
     * "NS" is the default for transfer and bit rate until a value is assigned.
     */
    var transferData: String = "NS"
    var bitRate: String = "NS"
        set(value) {
            // Every assignment rewrites the first unit found. For example, "10 Mbits/sec" is
            // stored as "10 Mbps/sec"; values without Mbits or Kbits are stored as given.
            field = when {
                value.contains("Mbits") -> value.replace("Mbits", "Mbps")
                value.contains("Kbits") -> value.replace("Kbits", "Kbps")
                else -> value
            }
        }
    var jitter: String = "0"
        /**
         * Jitter is readable but can only be changed through setjitter.
         */
        private set
    /**
     * The datagram count is private and is read and written only through getDG and setdg.
     */
    private var TotalDatagrams: String = "0"

    fun getDG(): String {
        return TotalDatagrams
    }

    fun setdg(dg: String) {
        TotalDatagrams = dg
    }

    fun setjitter(jitter: String) {
        this.jitter = jitter
    }

    override fun toString(): String {
        return "IperfUDPTestDao{transferData='" + transferData + "', bitRate='" + bitRate + "', Jitter='" + jitter +
                "', Total Datagrams='" + TotalDatagrams + "'}"
    }
}
