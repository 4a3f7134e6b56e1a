/*
 * Turns the iperf detail records of one result set into CSV rows written to the given Writer, one
 * row per detail entry. createACsv always writes the header line first. Only when both iperf
 * results and a campaign config exist does it walk the detail list. For each entry it normalises
 * the bit rate to Mbps and the transfer size to MB, builds the row in a reused StringBuilder,
 * writes it and reports progress. The date formatter and the separator and line-ending constants
 * are shared by every row.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.csv

import android.database.Cursor
import java.io.IOException
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic
import uk.co.talridor.rantcell.freeapppro.common.R
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults

/**
 * Writes the details of the iperf test results as CSV.
 */
object IperfDetailsCsv {

    private const val SEPARATOR = ','
    /**
     * CRLF line endings are used for the header and for every row.
     */
    private const val NL = "\r\n"
    /**
     * Formats milliseconds since the epoch as local time with milliseconds and a numeric zone
     * offset such as +0100. The US locale keeps the digits ASCII whatever the device locale is.
     */
    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    private fun getTimestampString(timestamp: Long): CharSequence {
        return mDateFormat.format(Date(timestamp))
    }


    @JvmStatic
    @Throws(IOException::class)
    fun createACsv(
        writer: Writer,
        db: Database?,
        resultsMap: Map<CampaignConfig.TestType, Database.Results>,
        configCursor: Cursor?,
        netParams: Database.NetParams,
        progressListener: Database.CsvProgressListener
    ) {

        // The map value is cast to IperfResults. A missing IPERF_TEST entry gives null, so the
        // loop below is skipped and the output holds only the header.
        val iperfResults = resultsMap[CampaignConfig.TestType.IPERF_TEST] as IperfResults?
        val campaignConfig = Database.getCampaignConfig(configCursor)

        // The header and every row end with a separator before the CRLF, so each line carries a
        // trailing empty column.
        writer.write("Timestamp,Iteration,Host,Params,IsUDP, Transfer Data(MB),Bit Rate(Mbps),Jitter(ms),lost/total datagrams,Status,$NL")


        if (iperfResults != null && campaignConfig != null) {
            progressListener.setMessageId(R.string.csv_progress_iperf_detail)
            val count = iperfResults.iperfDetailsList.size
            // Progress is counted in rows: the maximum is the detail count, and each written row
            // advances it by one.
            progressListener.setMax(count)

            writer.run {
                var index = 0
                // One builder is reused across all rows and cleared before each row is built.
                val sb = StringBuilder(128)

                for (iperf in iperfResults.iperfDetailsList) {
                    // The network types seen between the entry's start and end time arrive as one
                    // semicolon-joined string. The !! throws if that string is null.
                    val timeString = netParams.getnetworkTypeBetween(iperf.startTime, iperf.endTime)
                    val arrayTimestamps = timeString!!.split(";")
                    val networkTypes = arrayTimestamps.toList()

                    var isLTE = false
                    var isWCDMA = false

                    if (networkTypes.contains("LTE") || networkTypes.contains("5G")) {
                        isLTE = true
                    }

                    if (networkTypes.contains("LTELTE")) {
                        isLTE = true
                    }

                    if (networkTypes.contains("UMTS") || networkTypes.contains("WCDMA") || networkTypes.contains(
                            "HSPA+"
                        ) || networkTypes.contains(
                            "HSPA"
                        ) || networkTypes.contains(
                            "HSUPA"
                        ) || networkTypes.contains(
                            "HSDPA"
                        )
                    ) {
                        isWCDMA = true
                    }

                    if (networkTypes.contains("UMTSUMTS") || networkTypes.contains("WCDMAWCDMA") || networkTypes.contains(
                            "HSPA+HSPA+"
                        ) || networkTypes.contains(
                            "HSPAHSPA"
                        ) || networkTypes.contains(
                            "HSUPAHSUPA"
                        ) || networkTypes.contains(
                            "HSDPAHSDPA"
                        )
                    ) {
                        isLTE = true
                    }


                    // reset sb
                    sb.setLength(0)

                    // Strips every character except digits, '?', '!', '.' and '-', then parses the
                    // rest. For example, "512 Kbits/sec" gives 512.0, which the Kbps branch turns
                    // into 0.5, and "1.2 Gbits/sec" becomes 1228.8.
                    var mBitRate = "[^0-9?!\\.-]".toRegex().replace(iperf.bitRate, "").toDouble()

                    if (iperf.bitRate.contains("Kbps") || iperf.bitRate.contains("Kbits")) {

                        mBitRate = mBitRate / 1024

                    } else if (iperf.bitRate.contains("Gbps") || iperf.bitRate.contains("Gbits")) {

                        mBitRate = mBitRate * 1024
                    }

                    // The transfer size is stripped the same way. "2.5 GBytes" gives 2.5, which is
                    // multiplied to 2560.0, while values containing neither KB nor GB are written
                    // unchanged.
                    var mTransferData =
                        "[^0-9?!\\.-]".toRegex().replace(iperf.transferData, "").toDouble()

                    if (iperf.transferData.contains("KB")) {


                        mTransferData = mTransferData / 1024

                    } else if (iperf.transferData.contains("GB")) {

                        mTransferData = mTransferData * 1024
                    }



                    sb.run {
                        // Columns follow the header order. The Params column receives DL or UL,
                        // and the IsUDP column receives UDP or TCP.
                        append(getTimestampString(iperf.startTime))
                        append(SEPARATOR)
                        append(iperf.iteration)
                        append(SEPARATOR)
                        // The host column is the campaign's configured iperf URL, so it is the
                        // same on every row.
                        append(campaignConfig.iperfUrl)
                        append(SEPARATOR)
                        append(if (iperf.isDownload) "DL" else "UL")
                        append(SEPARATOR)
                        append(if (iperf.isUDP) "UDP" else "TCP")
                        append(SEPARATOR)
                        append(mTransferData)
                        append(SEPARATOR)
                        append(mBitRate)
                        append(SEPARATOR)
                        append(iperf.jitter)
                        append(SEPARATOR)
                        append(iperf.lossDatagram)
                        append(SEPARATOR)
                        append(iperf.status)
                        append(SEPARATOR)
                        append(NL)
                    }

                    write(sb.toString())

                    progressListener.setProgress(index + 1)
                    index++
                }
            }

        }

    }


}
