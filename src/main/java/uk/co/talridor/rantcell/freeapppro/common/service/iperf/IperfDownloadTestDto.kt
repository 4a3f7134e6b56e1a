/*
 * Holds the values of one iperf test run in mutable public fields, each starting as null, zero or
 * false. @JvmField exposes each property as a plain Java field with no getter or setter. @Keep
 * stops code shrinking from removing or renaming the class.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.iperf

import androidx.annotation.Keep

@Keep
class IperfDownloadTestDto {
    @JvmField var CampaignId : String? = null
    @JvmField var StartTime : Long = 0
    @JvmField var EndTime : Long = 0
    @JvmField var BitRate : String? = null
    @JvmField var PeakBitrate : String? = null
    @JvmField var Jitter : String? = null
    @JvmField var LossDatagram : String? = null
    @JvmField var Status : String? = null
    @JvmField var IsUDP : Boolean = false
    @JvmField var Iteration : Int = 0
    @JvmField var ExtraData : String? = null
    @JvmField var TransferData : String? = null
}
