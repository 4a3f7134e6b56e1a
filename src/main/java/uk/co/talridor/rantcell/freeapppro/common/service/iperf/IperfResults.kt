/*
 * Builds a summary of iperf download and upload runs by reading SQLite tables when the object is
 * constructed. The init block walks every row of Iperf_Download_Result and then
 * Iperf_Upload_Result. For each row it brings bitrate and transfer text onto one scale, adds up
 * jitter and datagram counts, and wraps the row in an IperfDetails, which loads the matching
 * campaign_events rows as IperfBinaryDetails. Peak rates come from SQL MAX queries per unit,
 * trying Gbps first, then Mbps, then Kbps. The three rounding helpers shape the averaged jitter
 * and the loss percentage. All results land in public fields that nothing here changes after
 * construction.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.iperf

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import uk.co.talridor.rantcell.freeapppro.common.Log
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database

/**
 * All queries run inside the constructor, so db must already be open and hold the
 * Iperf_Download_Result, Iperf_Upload_Result and campaign_events tables.
 */
class IperfResults(db: SQLiteDatabase) : Database.Results(CampaignConfig.TestType.IPERF_TEST) {
    /**
     * These initializers run before the init block further down because Kotlin runs initializers
     * in declaration order. If they were moved below init, they would reset the computed totals.
     * The list gets download entries first, then upload entries, and each entry's isDownload flag
     * tells them apart.
     */
    @JvmField var iperfDetailsList = mutableListOf<IperfDetails>()
    /**
     * Stays "0" unless the summed datagram totals are nonzero. Otherwise it becomes
     * "first/second(p%)" as built in init.
     */
    @JvmField var avgDownloadLDP = "0"
    @JvmField var avgUploadLDP = "0"
    /**
     * Counts every row read, whatever its status. dl_success counts only rows whose status is
     * exactly "OK".
     */
    @JvmField var downloadIteration = 0
    @JvmField var dl_success = 0
    /**
     * Bitrate fields hold values after Kbps text is divided by 1024 and Gbps text is multiplied by
     * 1024. Other units are left unscaled.
     */
    @JvmField var avgDownloadBitRate = 0.0
    @JvmField var totalDownloadTransfer = 0.0
    @JvmField var avgDownloadjitter = 0.0
    @JvmField var peakDownloadBitRate = 0.0
    @JvmField var uploadIteration = 0
    @JvmField var ul_success = 0
    @JvmField var avgUploadBitRate = 0.0
    @JvmField var totalUploadTransfer = 0.0
    @JvmField var avgUploadjitter = 0.0
    @JvmField var peakUploadBitRate = 0.0


    fun roundOffDecimal(number: Double): Double {
        val df = DecimalFormat("#.###", DecimalFormatSymbols(Locale.US))
        df.roundingMode = RoundingMode.FLOOR
        return df.format(number).toDouble()
    }
    /**
     * Rounds up to one decimal, e.g. 1.42 becomes 1.5.
     */
    fun roundOff(number : Double) : Double
    {
        val df = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
        df.roundingMode = RoundingMode.CEILING
        return df.format(number).toDouble()
    }
    // Rounds up only when the fractional part exceeds 0.5; otherwise the value is returned unchanged
    fun valueroundoff(number: Double): Double
    {
        var input = number
        try {
            val abs = Math.abs(number)
            var i = abs.toInt()
            // Works on the magnitude and restores the sign afterwards. For example, 12.7 becomes
            // 13.0 and -3.8 becomes -4.0, while 12.5 stays 12.5.
            if (abs - i > 0.5) {
                i++
                input = if (number < 0) -i.toDouble() else i.toDouble()
            }
        }
        catch (ex: Exception) {

        }
        return input
    }
    /**
     * Reads only the row the passed cursor is on and never moves that cursor, so the caller must
     * build it before calling moveToNext. Each instance runs four more queries against
     * campaign_events.
     */
    class IperfDetails(data: Cursor, isDownload : Boolean,db: SQLiteDatabase) {
        @JvmField var startTime = 0L
        @JvmField var endTime = 0L
        @JvmField var status: String
        @JvmField var transferData: String
        @JvmField var iteration: Int
        @JvmField var bitRate: String
        @JvmField var lossDatagram: String
        @JvmField var isUDP: Boolean
        @JvmField var jitter: String
        @JvmField var isDownload = false
        @JvmField var iperfBinaryDetailsList : MutableList<IperfBinaryDetails>
        /**
         * Assigned only when the peak block below finishes. Reading it on any other path throws
         * UninitializedPropertyAccessException.
         */
        lateinit var iperfDetailspeakbitRate :String
        init {
            startTime = data.getLong(data.getColumnIndex("start_time"))
            endTime = data.getLong(data.getColumnIndex("end_time"))
            status = data.getString(data.getColumnIndex("status"))
            transferData = data.getString(data.getColumnIndex("TransferData"))
            iteration = data.getInt(data.getColumnIndex("iteration"))
            bitRate=data.getString(data.getColumnIndex("BitRate"))
            lossDatagram=data.getString(data.getColumnIndex("loss_VS_Total_DataGrams"))
            // 0 maps to false and any other integer maps to true.
            isUDP=if (data.getInt(data.getColumnIndex("isTCPorUDP")) == 0) false else true
            jitter=data.getString(data.getColumnIndex("jitter"))
            this.isDownload = isDownload
            // Picks the campaign_events rows for the same direction as this result row.
            var param = if (isDownload)"IPERF_DL_TEST" else "IPERF_UL_TEST"
            // The iteration number links event rows to this result row.
            val cursor = db.query("campaign_events", null,"iteration =? And param =? ",arrayOf( iteration.toString(),param) , null, null, null)
            iperfBinaryDetailsList = mutableListOf<IperfBinaryDetails>()
            try {
                if (cursor.count>0)
                {
                    while (cursor.moveToNext())
                    {
                        // Adds one IperfBinaryDetails per matching event row, in the order the
                        // cursor returns them.
                        iperfBinaryDetailsList?.add(IperfBinaryDetails(cursor))
                    }
                }
            } finally {
                // The finally block closes the cursor even if building an IperfBinaryDetails
                // throws.
                cursor.close()
            }
            try {
                // SUBSTR drops the last four characters, and TRIM removes the space before them.
                // For example, "45.2 Kbps" becomes "45.2", which is cast and passed to MAX. Each
                // query only sees rows ending in its own unit.
                var Kbitcursor = db.rawQuery("select " +
                        "(MAX( " +
                        "CAST( " +
                        "TRIM(SUBSTR(BitRate, 1," +
                        "LENGTH(BitRate)-4)) " +
                        "as decimal)) )" +
                        " from campaign_events " +
                        "WHERE param like ? " +
                        "AND iteration = ? " +
                        " AND BitRate like '%Kbps' " +
                        " order by BitRate desc", arrayOf("$param" , iteration.toString())) // Highest Bitrate
                var Mbitcursor = db.rawQuery("select " +
                        "(MAX( " +
                        "CAST( " +
                        "TRIM(SUBSTR(BitRate, 1," +
                        "LENGTH(BitRate)-4)) " +
                        "as decimal)) )" +
                        " from campaign_events " +
                        "WHERE param like ? " +
                        "AND iteration = ? " +
                        " AND BitRate like '%Mbps' " +
                        " order by BitRate desc", arrayOf("$param" , iteration.toString())) // Highest Bitrate
                var Gbitcursor = db.rawQuery("select " +
                        "(MAX( " +
                        "CAST( " +
                        "TRIM(SUBSTR(BitRate, 1," +
                        "LENGTH(BitRate)-4)) " +
                        "as decimal)) )" +
                        " from campaign_events " +
                        "WHERE param like ? " +
                        "AND iteration = ? " +
                        " AND BitRate like '%Gbps' " +
                        " order by BitRate desc", arrayOf("$param" , iteration.toString())) // Highest Bitrate
                // Picks one unit for the peak. If the Gbps maximum reads as 0.0, it falls back to
                // Mbps, and if that also reads 0.0, to Kbps.
                if (Kbitcursor.count > 0 || Mbitcursor.count > 0) {
                    var getBitrate = ""
                    if (Gbitcursor.moveToFirst()) {
                        getBitrate = Gbitcursor.getDouble(0).toString() + " Gbps"
                        if (getBitrate.equals("0.0 Gbps")) {
                            if (Mbitcursor.moveToFirst()) {
                                getBitrate = Mbitcursor.getDouble(0).toString() + " Mbps"
                                if (getBitrate.equals("0.0 Mbps")) {
                                    if (Kbitcursor.moveToFirst()) {
                                        getBitrate = Kbitcursor.getDouble(0).toString() + " Kbps"
                                    }
                                }
                            }
                        }
                    }
                    //Convert to Mbps
                    var highestValue = getBitrate.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    // For example, "800.0 Kbps" gives 800.0, and 800.0 / 1024 = 0.78125. A Gbps
                    // value is multiplied by 1024 instead.
                    if (getBitrate.contains("Kbps") || getBitrate.contains("Kbits"))
                        highestValue /= 1024.0
                    else if (getBitrate.contains("Gbps") || getBitrate.contains("Gbits"))
                        highestValue *= 1024.0
                    // Stored as the text of the scaled number, not as a Double as in the outer
                    // class.
                    iperfDetailspeakbitRate = highestValue.toString()
                }

                Kbitcursor?.close()
                Mbitcursor?.close()
                Gbitcursor?.close()
            }
            catch (ex : Exception)
            {

            }
        }
    }

    /**
     * Wraps one campaign_events row. It reads every field from the row the cursor currently points
     * at.
     */
    class IperfBinaryDetails(data: Cursor) {
        @JvmField var secjitter  = ""
        @JvmField var secDG  = ""
        @JvmField var time = 0L
        @JvmField var transferData: String
        @JvmField var bitRate: String
        var latLng: String
        var iteration : String
        @JvmField var params : String
        init {
            time = data.getLong(data.getColumnIndex("timestamp"))
            transferData = data.getString(data.getColumnIndex("value"))
            bitRate=data.getString(data.getColumnIndex("BitRate"))
            latLng=data.getString(data.getColumnIndex("coordinate"))
            iteration=data.getString(data.getColumnIndex("iteration"))
            params=data.getString(data.getColumnIndex("param"))
            // getColumnIndex returns -1 when the column is absent. In that case secjitter and
            // secDG keep their empty defaults.
            if(data.getColumnIndex("jitter")!=-1)
            {
                secjitter=data.getString(data.getColumnIndex("jitter"))
                secDG=data.getString(data.getColumnIndex("loss_VS_Total_DataGrams"))
            }
        }
    }

    /**
     * Processes downloads fully, closing their cursors, before opening any upload cursor.
     */
    init {
        val dl_results = db.query(
            "Iperf_Download_Result", null, null,
            null, null, null, null
        )
        val selectionArgs: Array<String> = arrayOf("IPERF_DL_TEST")
        // These peak queries cover the whole campaign_events table for downloads, not one
        // iteration. IperfDetails computes the per-iteration peaks.
        var maxKbitrate = db.rawQuery(
            "select " +
                    "(MAX( " +
                    "CAST( " +
                    "TRIM(SUBSTR(BitRate, 1," +
                    "LENGTH(BitRate)-4)) " +

                    "as decimal)) ) from campaign_events " +
                    "WHERE param like 'IPERF_DL_TEST'" +
                    " AND BitRate like '%Kbps'" +
                    " order by BitRate desc",
            null
        )
        var maxMbitrate = db.rawQuery(
            "select " +
                    "(MAX( " +
                    "CAST( " +
                    "TRIM(SUBSTR(BitRate, 1," +
                    "LENGTH(BitRate)-4)) " +
                    "as decimal)) ) from campaign_events " +
                    "WHERE param like 'IPERF_DL_TEST'" +
                    " AND BitRate like '%Mbps'" +
                    " order by BitRate desc",
            null
        )
        var maxGbitrate = db.rawQuery(
            "select " +
                    "(MAX( " +
                    "CAST( " +
                    "TRIM(SUBSTR(BitRate, 1," +
                    "LENGTH(BitRate)-4)) " +
                    "as decimal)) ) from campaign_events " +
                    "WHERE param like 'IPERF_DL_TEST'" +
                    " AND BitRate " +
                    "like '%Gbps'" +
                    " order by BitRate desc",
            null
        )
        // Declared outside the try so they survive the loop. The upload section declares its own
        // copies.
        var totalDataGram = 0L
        var totalLDG = 0L
        try {
            if (dl_results.getCount() > 0) {
                var totalBitrate = 0.0
                var totalTransferData = 0.0
                var totalJitter = 0.0
                var successSize=0f
                var validationSize=0f
                // Any parse error in a row jumps to the catch below. The remaining rows are then
                // skipped, and the fields computed after the loop keep their defaults.
                while (dl_results.moveToNext()) {
                    downloadIteration++
                    var status = dl_results.getString(dl_results.getColumnIndex("status"))
                    var bit = dl_results.getString(dl_results.getColumnIndex("BitRate"))
                    Log.e("LKLK" + bit)
                    // The regex keeps digits, '.', '-', '?' and '!', so "12.5 Mbits/sec" becomes
                    // "12.5" and parses as 12.5.
                    var bitrate = bit.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (bit.contains("Kbps") || bit.contains("Kbits")) {
                        bitrate /= 1024.0
                    } else if (bit.contains("Gbps") || bit.contains("Gbits")) {
                        bitrate *= 1024.0
                    }
                    totalBitrate += bitrate
                    var transfer =
                        dl_results.getString(dl_results.getColumnIndex("TransferData"))
                    var dataTransfer =
                        transfer.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    // For example, "2048 KBytes" gives 2048 / 1024 = 2.0. Text containing GB is
                    // multiplied by 1024 instead.
                    if (transfer.contains("KB")) {
                        dataTransfer /= 1024.0
                    } else if (transfer.contains("GB")) {
                        dataTransfer *= 1024.0
                    }
                    totalTransferData += dataTransfer
                    var isTCPorUDP =
                        dl_results.getString(dl_results.getColumnIndex("isTCPorUDP"))
                    // Only rows with value 1 (stored by IperfDetails as isUDP = true) add to
                    // jitter and datagram totals.
                    if (isTCPorUDP.toInt() == 1) {
                        var jitter =
                            dl_results.getString(dl_results.getColumnIndex("jitter"))
                        totalJitter += jitter.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                        val dataGram =
                            dl_results.getString(dl_results.getColumnIndex("loss_VS_Total_DataGrams"))
                        // For example, "3/200 (1.5%)" is cut at '(' and split on '/' into "3" and
                        // "200 ". Both are trimmed, and the first is added to totalDataGram, the
                        // second to totalLDG.
                        val lossInDataGram =
                            dataGram.substringBefore('(').split("/")
                        totalDataGram += lossInDataGram[0].trim().toLong()
                        totalLDG += lossInDataGram[1].trim().toLong()
                    }

                    // Only rows whose BitRate text differs from exactly "0 Mbits" count toward the
                    // averaging divisor.
                    if (!bit.equals("0 Mbits")) validationSize+=1
                    if (status.equals("OK")) successSize += 1
                    // Passes the cursor still positioned on this row, so IperfDetails reads the
                    // same record.
                    iperfDetailsList?.add(IperfDetails(dl_results,true,db))

                }
                dl_success = successSize.toInt()
                // The sum covers every row, but the divisor counts only valid rows. For example,
                // rates 10, 20 and "0 Mbits" give 30 / 2 = 15.0. With no valid rows the divisor is
                // 1.0, to avoid dividing by zero.
                avgDownloadBitRate = (if (validationSize!=0f)validationSize.toDouble() else 1.0).let { totalBitrate / it }
                totalDownloadTransfer = totalTransferData
                avgDownloadjitter = roundOffDecimal(
                        totalJitter / (if (validationSize!=0f)validationSize.toDouble() else 1.0))
                // For example, totals 3 and 16 give 18.75, which roundOff turns into 18.8.
                // valueroundoff then makes it 19.0, giving "3/16(19.0%)".
                if (totalLDG!=0L) avgDownloadLDP="${totalDataGram}/${totalLDG}(${valueroundoff(roundOff(((totalDataGram.toDouble()/totalLDG)*100)))}%)"
                // Uses the same unit fallback and Mbps scaling as IperfDetails, but stores the
                // result as a Double.
                if (maxKbitrate.count > 0 || maxMbitrate.count > 0) {
                    var getBitrate = ""
                    if (maxGbitrate.moveToFirst()) {
                        getBitrate = maxGbitrate.getDouble(0).toString() + " Gbps"
                        if (getBitrate.equals("0.0 Gbps")) {
                            if (maxMbitrate.moveToFirst()) {
                                getBitrate = maxMbitrate.getDouble(0).toString() + " Mbps"
                                if (getBitrate.equals("0.0 Mbps")) {
                                    if (maxKbitrate.moveToFirst()) {
                                        getBitrate = maxKbitrate.getDouble(0).toString() + " Kbps"
                                    }
                                }
                            }
                        }
                    }
                    //Convert to Mbps
                    var highestValue = getBitrate.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (getBitrate.contains("Kbps") || getBitrate.contains("Kbits"))
                        highestValue /= 1024.0
                    else if (getBitrate.contains("Gbps") || getBitrate.contains("Gbits"))
                        highestValue *= 1024.0
                    peakDownloadBitRate = highestValue
                    maxKbitrate.close()
                    maxMbitrate.close()
                    maxGbitrate.close()
                }
            }
        }
        catch (e : Exception)
        {

        }
        finally
        {
            // Runs whether the loop finished or threw, so every download cursor ends up closed.
            maxKbitrate?.close()
            maxMbitrate?.close()
            maxGbitrate?.close()
            dl_results?.close()
        }
        dl_results?.close()

        // Mirrors the download pass for upload rows, writing the ul and Upload fields.
        val ul_results = db.query(
            "Iperf_Upload_Result", null, null,
            null, null, null, null
        )

        // Reuses the download cursor variables, which were already closed in the finally above.
        maxKbitrate = db.rawQuery(
            "select " +
                    "MAX( " +
                    "CAST( " +
                    "TRIM(SUBSTR(BitRate, 1," +
                    "LENGTH(BitRate)-4)) " +
                    "as decimal) ) from campaign_events " +
                    "WHERE param like 'IPERF_UL_TEST'" +
                    " AND BitRate like '%Kbps'" +
                    " order by BitRate desc",
            null
        )
        maxMbitrate = db.rawQuery(
            "select " +
                    "MAX( " +
                    "CAST( " +
                    "TRIM(SUBSTR(BitRate, 1," +
                    "LENGTH(BitRate)-4)) " +
                    "as decimal) ) from campaign_events " +
                    "WHERE param like 'IPERF_UL_TEST'" +
                    " AND BitRate like '%Mbps'" +
                    " order by BitRate desc",
            null
        )
        maxGbitrate = db.rawQuery(
            "select " +
                    "MAX( " +
                    "CAST( " +
                    "TRIM(SUBSTR(BitRate, 1," +
                    "LENGTH(BitRate)-4)) " +
                    "as decimal) ) from campaign_events " +
                    "WHERE param like 'IPERF_UL_TEST'" +
                    " AND BitRate " +
                    "like '%Gbps'" +
                    " order by BitRate desc",
            null
        )
        try {
            if (ul_results.count > 0) {
                var totalBitrate = 0.0
                var totalTransferData = 0.0
                var totalJitter = 0.0
                var successSize=0f
                var validationSize=0f
                // These local totals shadow the outer ones, so upload datagram sums start from
                // zero instead of adding to the download totals.
                var totalDataGram = 0L
                var totalLDG = 0L
                while (ul_results.moveToNext()) {
                    // Like downloadIteration, this counts every upload row read.
                    uploadIteration++
                    var status = ul_results.getString(ul_results.getColumnIndex("status"))
                    var bit = ul_results.getString(ul_results.getColumnIndex("BitRate"))
                    var bitrate = bit.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (bit.contains("Kbps") || bit.contains("Kbits")) {
                        bitrate /= 1024.0
                    } else if (bit.contains("Gbps") || bit.contains("Gbits")) {
                        bitrate *= 1024.0
                    }
                    totalBitrate += bitrate
                    var transfer =
                        ul_results.getString(ul_results.getColumnIndex("TransferData"))
                    var dataTransfer =
                        transfer.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (transfer.contains("KB")) {
                        dataTransfer /= 1024.0
                    } else if (transfer.contains("GB")) {
                        dataTransfer *= 1024.0
                    }
                    totalTransferData += dataTransfer
                    var isTCPorUDP =
                        ul_results.getString(ul_results.getColumnIndex("isTCPorUDP"))
                    if (isTCPorUDP.toInt()==1) {
                        var jitter =
                            ul_results.getString(ul_results.getColumnIndex("jitter"))
                        totalJitter += jitter.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                        val dataGram =
                            ul_results.getString(ul_results.getColumnIndex("loss_VS_Total_DataGrams"))
                        val lossInDataGram =
                            dataGram.substringBefore('(').split("/")
                        totalDataGram += lossInDataGram[0].trim().toLong()
                        totalLDG += lossInDataGram[1].trim().toLong()
                    }
                    if (!bit.equals("0 Mbits")) validationSize+=1
                    if (status.equals("OK")) successSize += 1
                    // Upload entries are added after all download entries, with isDownload set to
                    // false.
                    iperfDetailsList?.add(IperfDetails(ul_results,false,db))
                }
                ul_success = successSize.toInt()
                // Same averaging rule as download: the total over all rows is divided by the count
                // of rows not reading "0 Mbits", or by 1.0 when there are none.
                avgUploadBitRate = (if (validationSize!=0f) validationSize.toDouble() else 1.0).let { totalBitrate / it }
                totalUploadTransfer = totalTransferData
                avgUploadjitter = roundOffDecimal(
                    totalJitter / if (validationSize!=0f) validationSize.toDouble() else 1.0)
                // Built with the same rounding chain as the download loss string.
                if (totalLDG!=0L) avgUploadLDP="${totalDataGram}/${totalLDG}(${valueroundoff(roundOff(((totalDataGram.toDouble()/totalLDG)*100)))}%)"
                // Uses the same Gbps, then Mbps, then Kbps fallback as the download peak.
                if (maxKbitrate.count > 0 || maxMbitrate.count > 0) {
                    var getBitrate = ""
                    if (maxGbitrate.moveToFirst()) {
                        getBitrate = maxGbitrate.getDouble(0).toString() + " Gbps"
                        if (getBitrate.equals("0.0 Gbps")) {
                            if (maxMbitrate.moveToFirst()) {
                                getBitrate = maxMbitrate.getDouble(0).toString() + " Mbps"
                                if (getBitrate.equals("0.0 Mbps")) {
                                    if (maxKbitrate.moveToFirst()) {
                                        getBitrate = maxKbitrate.getDouble(0).toString() + " Kbps"
                                    }
                                }
                            }
                        }
                    }
                    //Convert to Mbps
                    var highestValue = getBitrate.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
                    if (getBitrate.contains("Kbps") || getBitrate.contains("Kbits"))
                        highestValue /= 1024.0
                    else if (getBitrate.contains("Gbps") || getBitrate.contains("Gbits"))
                        highestValue *= 1024.0
                    peakUploadBitRate = highestValue
                    maxKbitrate.close()
                    maxMbitrate.close()
                    maxGbitrate.close()
                }
            }
        }
        catch (e : Exception)
        {

        }
        finally
        {
            // Closes the upload cursors whether the try block finished or threw.
            maxKbitrate?.close()
            maxMbitrate?.close()
            maxGbitrate?.close()
            ul_results?.close()
        }
        ul_results?.close()
    }

    companion object {
        private const val TAG = "IperfResults"
    }
}
