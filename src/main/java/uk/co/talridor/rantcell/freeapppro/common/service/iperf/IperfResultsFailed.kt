/*
 * Builds iperf summary statistics from a SQLite database, all inside the constructor. The init
 * block reads every row of the failed download table and then the failed upload table. It converts
 * each bit rate to Mbps and each transfer size to MB, and sums jitter and datagram loss for UDP
 * rows. It then stores averages, totals, success counts and a peak rate in public fields. Each row
 * also becomes an IperfDetails in one shared list, and each IperfDetails queries campaign_events
 * for its own iteration's interval rows and peak rate.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.iperf

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database

/**
 * The database must be open when this is constructed, because all querying happens in init and no
 * method re-reads it later.
 */
class IperfResultsFailed(db: SQLiteDatabase) : Database.Results(CampaignConfig.TestType.IPERF_TEST) {

    /**
     * Holds download rows first, then upload rows, in cursor order, since both loops append to
     * this same list.
     */
    @JvmField
    var iperfDetailsList: MutableList<IperfDetails> = mutableListOf()
    /**
     * Stays "0" unless some UDP download row reported a nonzero datagram total; otherwise it takes
     * the form "lost/total(percent%)".
     */
    @JvmField
    var avgDownloadLDP = "0"
    @JvmField
    var avgUploadLDP = "0"

    //Download
    @JvmField
    var downloadIteration = 0
    @JvmField
    var dl_success = 0
    /**
     * Measured in Mbps, because Kbps and Gbps values are scaled by 1024 before summing.
     */
    @JvmField
    var avgDownloadBitRate = 0.0
    /**
     * Measured in MB, because KB and GB values are scaled by 1024 before summing.
     */
    @JvmField
    var totalDownloadTransfer = 0.0
    @JvmField
    var avgDownloadjitter = 0.0
    /**
     * Measured in Mbps and taken from all campaign_events rows for the download param, not only
     * from the failed-table rows.
     */
    @JvmField
    var peakDownloadBitRate = 0.0

    //Upload
    @JvmField
    var uploadIteration = 0
    @JvmField
    var ul_success = 0
    @JvmField
    var avgUploadBitRate = 0.0
    @JvmField
    var totalUploadTransfer = 0.0
    @JvmField
    var avgUploadjitter = 0.0
    @JvmField
    var peakUploadBitRate = 0.0

    init {

        // A null projection returns every column, which IperfDetails relies on when it reads this
        // cursor's current row.
        val cursordownloadEvents = db.query("Iperf_Download_Result_Failed", null, null, null, null, null, null)
        val selectionArgs = arrayOf("IPERF_DL_TEST")
        // Each peak query is an aggregate, so it yields a single row. Its value comes from
        // stripping the last four characters of the unit suffix and casting the rest to a number.
        // This query matches rows ending in Kbps, this one in the next line matches Mbps, and the
        // one after matches Gbps.
        val cursordownloadPeakbiterateMb = db.rawQuery("select (MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal)) ) from campaign_events WHERE param like 'IPERF_DL_TEST' AND BitRate like '%Kbps'  order by BitRate desc", null)
        val cursordownloadPeakbiterateKb = db.rawQuery("select (MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal)) ) from campaign_events WHERE param like 'IPERF_DL_TEST' AND BitRate like '%Mbps'  order by BitRate desc", null)
        val cursordownloadPeakbiterateGb = db.rawQuery("select (MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal)) ) from campaign_events WHERE param like 'IPERF_DL_TEST' AND BitRate like '%Gbps'  order by BitRate desc", null)
        var dljitter = 0.0
        var dlpacketloss = 0L
        var dlpackettotal = 0L
        var isBitrate = 0F
        var dlSuccessCount = 0F
        try {
            // If any row fails to parse, the catch below ends the loop. The fields assigned after
            // the loop then keep their initial values, while downloadIteration and
            // iperfDetailsList keep whatever was added before the failure.
            if (cursordownloadEvents.count > 0) {
                var tot_dl_bitrate = 0.0
                var tot_dl_transfer = 0.0
                while (cursordownloadEvents.moveToNext()) {
                    downloadIteration++
                    val status = cursordownloadEvents.getString(cursordownloadEvents.getColumnIndex("status"))
                    val bitrate = cursordownloadEvents.getString(cursordownloadEvents.getColumnIndex("BitRate"))
                    // The regex keeps digits, dots, minus signs, '?' and '!'. For example, "512
                    // Kbits/sec" becomes "512".
                    var bitval = bitrate.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    // Converts to Mbps: 512 Kbits becomes 0.5, 2 Gbits becomes 2048.0, and Mbits
                    // is left unchanged.
                    if (bitrate.contains("Kbps") || bitrate.contains("Kbits")) bitval = bitval / 1024 else if (bitrate.contains("Gbps") || bitrate.contains("Gbits")) bitval = bitval * 1024
                    tot_dl_bitrate += bitval
                    val transfer = cursordownloadEvents.getString(cursordownloadEvents.getColumnIndex("TransferData"))
                    var transferval = transfer.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    // Converts to MB in the same way. Note that "MB" matches neither branch and so
                    // stays unscaled.
                    if (transfer.contains("KB")) transferval = transferval / 1024 else if (transfer.contains("GB")) transferval = transferval * 1024
                    tot_dl_transfer += transferval
                    // A value of exactly 1 marks a UDP row. Only UDP rows add jitter and loss, but
                    // the jitter average below is still divided by the count of all non-zero-rate
                    // rows.
                    val isUDP = cursordownloadEvents.getString(cursordownloadEvents.getColumnIndex("isTCPorUDP")).toInt()
                    if (isUDP == 1) {
                        val jitter = cursordownloadEvents.getString(cursordownloadEvents.getColumnIndex("jitter"))
                        dljitter += jitter.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                        val lossDatagrams = cursordownloadEvents.getString(cursordownloadEvents.getColumnIndex("loss_VS_Total_DataGrams"))
                        // For example, "7/300 (2.3%)" is cut at '(' and split on '/', which gives
                        // 7 lost out of 300 total.
                        val packetloss = lossDatagrams.substringBefore('(').split("/")
                        dlpacketloss += packetloss[0].trim().toLong()
                        dlpackettotal += packetloss[1].trim().toLong()
                    }
                    // This is an exact string comparison, so a zero rate written in any other form
                    // still counts toward the divisor.
                    if (bitrate != "0 Mbits") isBitrate = isBitrate + 1F
                    if (status == "OK") dlSuccessCount = dlSuccessCount + 1F
                    // This must run before the next moveToNext, because IperfDetails reads the
                    // cursor's current row.
                    this.iperfDetailsList.add(IperfDetails(cursordownloadEvents, true, db))
                }

                this.dl_success = dlSuccessCount.toInt()
                // The sum includes every row, while the divisor counts only non-zero-rate rows. A
                // zero divisor is replaced by 1 so that an empty sum gives 0.0.
                this.avgDownloadBitRate = tot_dl_bitrate / (if (isBitrate == 0F) 1F else isBitrate)
                this.totalDownloadTransfer = tot_dl_transfer
                this.avgDownloadjitter = roundOffDecimal(dljitter.div(if (isBitrate == 0F) 1F else isBitrate))
                // Worked example: 7/300 gives 2.333…%. roundOff raises this to 2.4, and
                // valueroundoff leaves it as is because 0.4 is not above 0.5, so the result is
                // "7/300(2.4%)".
                if (dlpackettotal != 0L) this.avgDownloadLDP = "$dlpacketloss/$dlpackettotal(${valueroundoff(roundOff(dlpacketloss.toDouble() / dlpackettotal * 100))}%)"
                var peakBitrateStr = ""
                // Peak bitrate: Gbps first, then Mbps, then Kbps when the higher unit is zero
                if (cursordownloadPeakbiterateMb.count > 0 || cursordownloadPeakbiterateKb.count > 0) {
                    if (cursordownloadPeakbiterateGb.moveToFirst()) {
                        peakBitrateStr = "" + cursordownloadPeakbiterateGb.getDouble(0) + " Gbps"
                        // Example: if the Gbps max reads 0.0 and the Mbps max is 85.3, the result
                        // is "85.3 Mbps". If that also reads 0.0, the Kbps max is used instead.
                        if (peakBitrateStr == "0.0 Gbps") {
                            if (cursordownloadPeakbiterateKb.moveToFirst()) {
                                peakBitrateStr = "" + cursordownloadPeakbiterateKb.getDouble(0) + " Mbps"
                                if (peakBitrateStr == "0.0 Mbps") {
                                    if (cursordownloadPeakbiterateMb.moveToFirst()) {
                                        peakBitrateStr = "" + cursordownloadPeakbiterateMb.getDouble(0) + " Kbps"
                                    }
                                }
                            }
                        }
                    }
                    // This re-parses the built string so that the same unit scaling applies. "1.2
                    // Gbps" becomes 1228.8 and "512.0 Kbps" becomes 0.5.
                    var bitpeak = peakBitrateStr.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (peakBitrateStr.contains("Kbps") || peakBitrateStr.contains("Kbits")) bitpeak = bitpeak / 1024 else if (peakBitrateStr.contains("Gbps") || peakBitrateStr.contains("Gbits")) bitpeak = bitpeak * 1024
                    this.peakDownloadBitRate = bitpeak
                }
            }
        } catch (e: Exception) {
            // The exception is only printed, so construction still succeeds with partial or
            // default values.
            e.printStackTrace()
        } finally {
            // All four cursors are closed here whether or not parsing failed.
            cursordownloadPeakbiterateMb.close()
            cursordownloadPeakbiterateKb.close()
            cursordownloadPeakbiterateGb.close()
            cursordownloadEvents.close()
        }

        // This mirrors the download block exactly, using the upload table, the IPERF_UL_TEST param
        // and the upload fields.
        val cursorUploadEvents = db.query("Iperf_Upload_Result_Failed", null, null, null, null, null, null)
        val uploadSelectionArgs = arrayOf("IPERF_UL_TEST")
        val cursoruploadPeakbiterateMb = db.rawQuery("select MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal) ) from campaign_events WHERE param like 'IPERF_UL_TEST' AND BitRate like '%Kbps'  order by BitRate desc", null)
        val cursoruploadPeakbiterateKb = db.rawQuery("select MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal) ) from campaign_events WHERE param like 'IPERF_UL_TEST' AND BitRate like '%Mbps' order by BitRate desc", null)
        val cursoruploadPeakbiterateGb = db.rawQuery("select MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal) ) from campaign_events WHERE param like 'IPERF_UL_TEST' AND BitRate like '%Gbps'  order by BitRate desc", null)
        var uljitter = 0.0
        var ulpacketloss = 0L
        var ulpackettotal = 0L
        var isULBitrate = 0F
        var ulSuccessCount = 0F
        // Declared outside the try, unlike the download totals, but they are still used only
        // within it.
        var tot_bitrate = 0.0
        var tot_transfer = 0.0
        try {
            if (cursorUploadEvents.count > 0) {
                while (cursorUploadEvents.moveToNext()) {
                    uploadIteration++
                    val status = cursorUploadEvents.getString(cursorUploadEvents.getColumnIndex("status"))
                    val bitrate = cursorUploadEvents.getString(cursorUploadEvents.getColumnIndex("BitRate"))
                    var bitval = bitrate.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (bitrate.contains("Kbps") || bitrate.contains("Kbits")) bitval = bitval / 1024 else if (bitrate.contains("Gbps") || bitrate.contains("Gbits")) bitval = bitval * 1024
                    tot_bitrate += bitval
                    val transfer = cursorUploadEvents.getString(cursorUploadEvents.getColumnIndex("TransferData"))
                    var transferval = transfer.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (transfer.contains("KB")) transferval = transferval / 1024 else if (transfer.contains("GB")) transferval = transferval * 1024
                    tot_transfer += transferval
                    val isUDP = cursorUploadEvents.getString(cursorUploadEvents.getColumnIndex("isTCPorUDP")).toInt()
                    if (isUDP == 1) {
                        val jitter = cursorUploadEvents.getString(cursorUploadEvents.getColumnIndex("jitter"))
                        uljitter += jitter.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                        val lossDatagrams = cursorUploadEvents.getString(cursorUploadEvents.getColumnIndex("loss_VS_Total_DataGrams"))
                        val packetloss = lossDatagrams.substringBefore('(').split("/")
                        ulpacketloss += packetloss[0].trim().toLong()
                        ulpackettotal += packetloss[1].trim().toLong()
                    }
                    if (bitrate != "0 Mbits") isULBitrate = isULBitrate + 1F
                    if (status == "OK") ulSuccessCount = ulSuccessCount + 1F
                    // The false flag makes IperfDetails look up the IPERF_UL_TEST interval rows.
                    this.iperfDetailsList.add(IperfDetails(cursorUploadEvents, false, db))
                }

                this.ul_success = ulSuccessCount.toInt()
                // Same averaging rule as for download: the divisor counts non-zero-rate rows and
                // falls back to 1.
                this.avgUploadBitRate = tot_bitrate / (if (isULBitrate == 0F) 1F else isULBitrate)
                this.totalUploadTransfer = tot_transfer
                this.avgUploadjitter = roundOffDecimal(uljitter.div(if (isULBitrate == 0F) 1F else isULBitrate))
                // Example: 1/6 gives 16.666…%. roundOff raises this to 16.7, and valueroundoff
                // rounds it to 17.0, so the result is "1/6(17.0%)".
                if (ulpackettotal != 0L) this.avgUploadLDP = "$ulpacketloss/$ulpackettotal(${valueroundoff(roundOff(ulpacketloss.toDouble() / ulpackettotal * 100))}%)"
                var peakBitrateStr = ""
                // Peak bitrate: Gbps first, then Mbps, then Kbps when the higher unit is zero
                if (cursoruploadPeakbiterateMb.count > 0 || cursoruploadPeakbiterateKb.count > 0) {
                    if (cursoruploadPeakbiterateGb.moveToFirst()) {
                        peakBitrateStr = "" + cursoruploadPeakbiterateGb.getDouble(0) + " Gbps"
                        if (peakBitrateStr == "0.0 Gbps") {
                            if (cursoruploadPeakbiterateKb.moveToFirst()) {
                                peakBitrateStr = "" + cursoruploadPeakbiterateKb.getDouble(0) + " Mbps"
                                if (peakBitrateStr == "0.0 Mbps") {
                                    if (cursoruploadPeakbiterateMb.moveToFirst()) {
                                        peakBitrateStr = "" + cursoruploadPeakbiterateMb.getDouble(0) + " Kbps"
                                    }
                                }
                            }
                        }
                    }
                    // Same scaling to Mbps as for download. An empty string here throws and leaves
                    // peakUploadBitRate at 0.0.
                    var bitpeak = peakBitrateStr.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (peakBitrateStr.contains("Kbps") || peakBitrateStr.contains("Kbits")) bitpeak = bitpeak / 1024 else if (peakBitrateStr.contains("Gbps") || peakBitrateStr.contains("Gbits")) bitpeak = bitpeak * 1024
                    this.peakUploadBitRate = bitpeak
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursoruploadPeakbiterateMb.close()
            cursoruploadPeakbiterateKb.close()
            cursoruploadPeakbiterateGb.close()
            cursorUploadEvents.close()
        }
    }

    /**
     * Truncates toward negative infinity to three decimals: 1.23456 becomes 1.234, and -1.23456
     * becomes -1.235.
     */
    fun roundOffDecimal(number: Double): Double {
        val df = DecimalFormat("#.###", DecimalFormatSymbols(Locale.US))
        df.roundingMode = RoundingMode.FLOOR
        return df.format(number).toDouble()
    }

    /**
     * Rounds up toward positive infinity to one decimal: 2.333 becomes 2.4, and 2.31 also becomes
     * 2.4.
     */
    fun roundOff(number: Double): Double {
        val df = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
        df.roundingMode = RoundingMode.CEILING
        return df.format(number).toDouble()
    }

    /**
     * Rounds away from zero only when the fractional part exceeds 0.5. Otherwise the input is
     * returned unchanged, so 2.4 stays 2.4 and 2.5 stays 2.5, but 16.7 becomes 17.0 and -16.7
     * becomes -17.0.
     */
    fun valueroundoff(number: Double): Double {
        var finalvalue = number
        try {
            val one_decimal = Math.abs(number)
            val truncated = one_decimal.toInt()
            val decimal = one_decimal - truncated
            // Because this comparison is strict, an exact .5 fraction is never rounded.
            if (decimal > 0.5) {
                finalvalue = (truncated + 1).toDouble()
                if (number < 0) finalvalue = -finalvalue
            }
        } catch (ignored: Exception) {
        }

        return finalvalue
    }

    companion object {
        private const val TAG = "IperfResults"
    }

    /**
     * Represents one campaign_events row for an iteration; every column read here must exist in
     * that row's cursor.
     */
    class IperfBinaryDetails(data: Cursor) {
        @JvmField
        var time: Long = data.getLong(data.getColumnIndex("timestamp"))
        @JvmField
        var transferData: String = data.getString(data.getColumnIndex("value"))
        @JvmField
        var bitRate: String = data.getString(data.getColumnIndex("BitRate"))
        var latLng: String = data.getString(data.getColumnIndex("coordinate"))
        @JvmField
        var secjitter: String = ""
        @JvmField
        var secDG: String = ""
        var iteration: String = data.getString(data.getColumnIndex("iteration"))
        @JvmField
        var params: String = data.getString(data.getColumnIndex("param"))

        init {
            // getColumnIndex returns -1 for an absent column. In that case the UDP-only fields
            // keep their empty-string defaults and the loss column is not read either.
            if (data.getColumnIndex("jitter") != -1) {
                secjitter = data.getString(data.getColumnIndex("jitter"))
                secDG = data.getString(data.getColumnIndex("loss_VS_Total_DataGrams"))
            }
        }
    }

    /**
     * Reads the failed-table cursor's current row, then runs its own queries. Each instance
     * therefore costs one interval query plus three peak queries on top of its parent's loop.
     */
    class IperfDetails(data: Cursor, isDownload: Boolean, db: SQLiteDatabase) {

        @JvmField
        var startTime: Long = data.getLong(data.getColumnIndex("start_time"))
        @JvmField
        var endTime: Long = data.getLong(data.getColumnIndex("end_time"))
        @JvmField
        var status: String = data.getString(data.getColumnIndex("status"))
        @JvmField
        var transferData: String = data.getString(data.getColumnIndex("TransferData"))
        @JvmField
        var iteration: Int = data.getInt(data.getColumnIndex("iteration"))
        @JvmField
        var bitRate: String = data.getString(data.getColumnIndex("BitRate"))
        @JvmField
        var lossDatagram: String = data.getString(data.getColumnIndex("loss_VS_Total_DataGrams"))
        /**
         * Any nonzero value counts as UDP here, whereas the parent loop treats only 1 as UDP.
         */
        @JvmField
        var isUDP: Boolean = (data.getInt(data.getColumnIndex("isTCPorUDP")) != 0)
        @JvmField
        var jitter: String = data.getString(data.getColumnIndex("jitter"))
        @JvmField
        var isDownload: Boolean = isDownload

        /**
         * This is assigned only inside the peak branch below. If that branch is skipped or throws,
         * reading it raises UninitializedPropertyAccessException.
         */
        lateinit var iperfDetailspeakbitRate: String
        @JvmField
        var iperfBinaryDetailsList: MutableList<IperfBinaryDetails> = mutableListOf()

        init {
            val param = if (isDownload) "IPERF_DL_TEST" else "IPERF_UL_TEST"
            // This matches on the iteration number and the direction param, so every
            // campaign_events row of that run becomes one IperfBinaryDetails.
            val cursorBinaryDetailsList = db.query("campaign_events", null, "iteration =? And param =? ", arrayOf(this.iteration.toString(), param), null, null, null)
            try {
                if (cursorBinaryDetailsList.count > 0) {
                    while (cursorBinaryDetailsList.moveToNext()) {
                        this.iperfBinaryDetailsList.add(IperfBinaryDetails(cursorBinaryDetailsList))
                    }
                }
            } finally {
                cursorBinaryDetailsList.close()
            }

            try {
                var peakBitrateStr = ""
                // These queries use the same unit-fallback rule as the parent, but are limited to
                // this iteration through bound arguments.
                val cursordownloadPeakbiterateMb = db.rawQuery("select (MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal)) ) from campaign_events WHERE param like ? AND iteration = ?  AND BitRate like '%Kbps'  order by BitRate desc", arrayOf(param, this.iteration.toString()))
                val cursordownloadPeakbiterateKb = db.rawQuery("select (MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal)) ) from campaign_events WHERE param like ? AND iteration = ?  AND BitRate like '%Mbps'  order by BitRate desc", arrayOf(param, this.iteration.toString()))
                val cursordownloadPeakbiterateGb = db.rawQuery("select (MAX( CAST( TRIM(SUBSTR(BitRate, 1,LENGTH(BitRate)-4)) as decimal)) ) from campaign_events WHERE param like ? AND iteration = ?  AND BitRate like '%Gbps' order by BitRate desc", arrayOf(param, this.iteration.toString()))
                if (cursordownloadPeakbiterateMb.count > 0 || cursordownloadPeakbiterateKb.count > 0) {
                    if (cursordownloadPeakbiterateGb.moveToFirst()) {
                        peakBitrateStr = "" + cursordownloadPeakbiterateGb.getDouble(0) + " Gbps"
                        if (peakBitrateStr == "0.0 Gbps") {
                            if (cursordownloadPeakbiterateKb.moveToFirst()) {
                                peakBitrateStr = "" + cursordownloadPeakbiterateKb.getDouble(0) + " Mbps"
                                if (peakBitrateStr == "0.0 Mbps") {
                                    if (cursordownloadPeakbiterateMb.moveToFirst()) {
                                        peakBitrateStr = "" + cursordownloadPeakbiterateMb.getDouble(0) + " Kbps"
                                    }
                                }
                            }
                        }
                    }
                    var bitpeak = peakBitrateStr.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (peakBitrateStr.contains("Kbps") || peakBitrateStr.contains("Kbits")) bitpeak = bitpeak / 1024 else if (peakBitrateStr.contains("Gbps") || peakBitrateStr.contains("Gbits")) bitpeak = bitpeak * 1024
                    // Stored as a string of the Mbps value, for example "1228.8" for a 1.2 Gbps
                    // peak.
                    this.iperfDetailspeakbitRate = bitpeak.toString()
                }
                // These closes run only when no exception occurred above, and any exception in
                // this block is dropped silently.
                cursordownloadPeakbiterateMb.close()
                cursordownloadPeakbiterateKb.close()
                cursordownloadPeakbiterateGb.close()
            } catch (e: Exception) {
            }
        }
    }
}
