/*
 * Exports iperf test results as CSV text: one header line of column names, then one line for each
 * per-interval sample recorded in each iperf run. createACsv always writes the header first. Only
 * when the results map holds non-empty IPERF_TEST results and the config cursor yields a campaign
 * config does it hand off to writeHttpWebResult, which walks every run and its samples. writeRow
 * then turns each sample into a line. It combines throughput, transfer and datagram figures taken
 * from the sample with radio, location and Wi-Fi values that netParams looks up over a time window
 * around the sample. One StringBuilder is reused for every row of a call, and the single date
 * formatter is shared by every call.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.csv

import android.database.Cursor
import java.io.IOException
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults

/**
 * Singleton holder; the only state it keeps across calls is the date formatter below, and
 * everything else is passed in per export.
 */
object IperfBinaryCsv {

    /**
     * Values are appended as they come back, with no quoting or escaping, so the column layout
     * assumes no value contains this character.
     */
    private const val SEPARATOR = ','
    /**
     * CRLF line ending, used after the last header piece and after the last value of each row in
     * place of a trailing separator.
     */
    private const val NL = "\r\n"
    /**
     * Renders epoch milliseconds as local date and time with milliseconds plus a numeric zone
     * offset such as +0100, using the default time zone; Locale.US keeps the digits and symbols
     * fixed whatever the device locale is.
     */
    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /**
     * Writer failures surface as IOException, and the caller owns opening and closing the writer.
     * Because the header is written before any check, an export with no iperf data still produces
     * a one-line file. The results map is keyed by test type, and only the IPERF_TEST entry is
     * read here.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createACsv(writer: Writer, db: Database?, resultsMap: Map<CampaignConfig.TestType, Database.Results>, configCursor: Cursor?, netParams: Database.NetParams, progressListener: Database.CsvProgressListener) {
        // The header is built from several literal pieces, each ending in a comma so that they
        // join into one list. Their order must match the order of appends in writeRow exactly, so
        // adding, removing or moving a column means changing both places together.
        writer.write("Timestamp,Iteration ID,Host,type,TransferData(MB),Bit Rate(Mbps),Jitter(ms),Lost/Total Datagrams,PSC,ECNO,Latitude,Longitude,Altitude(mt),Speed(m/s),networkOperator,networkOperatorName,networkType,networkData,Lac/Tac,lteRsrp,lteRsrq,ltePci,lteSnr,lteCqi,nrCsiRsrp,nrCsiRsrq,nrCsiSinr,nrSsRsrp,nrSsRsrq,nrSsSinr,nrPci,nrArfcn,nrCi,")

        //Wi-Fi
        writer.write("wifi SSID | BSSID, wifi Rssi,wifi Distance(m),wifi Frequency(MHz),wifi Link Speed(Mbps),")

        //BBS_BIGDATA
        writer.write("bcch,3gArfcn,RNCId,Earfcn,BSIC,CellID/ECI,eNBid,LCID,RSSI/RSCP,SINR,BAND,DLUL,BW,Tx_Pwr,VC,Uarfcn,Ecio,PSC(R),RSCP_CPICH,BCCH_arfcn,TCH_Rx_Lvl,Rx_Q,Tx_Pwr_Lvl,RXSE,TXSE,RB,MAXRB,RAC,RRC,RegistrationStatus,RAT,RxLvl,NOM,TimingAdvance,FreqHoppingStatus,RSSI/TX,SIB19,MIMO MODE/MIMO RI,Serving Cell,Ant RSRP DIFF,Scell RSRP DIFF,CA,SC_NUM,S1_BAND,S1_BW,S1_DL,S1_PCI,S1_TM,S1_RSRP,S1_RSRQ,S1_SINR,S2_BAND,S2_BW,S2_DL,S2_PCI,S2_TM,S2_RSRP,S2_RSRQ,S2_SINR,S3_BAND,S3_BW,S3_DL,S3_PCI,S3_TM,S3_RSRP,S3_RSRQ,S3_SINR,")

        //NR_SERVICE
        writer.write("root_NrENDC, root_NrscgFailureCause, root_NrMSTC, root_NrBand, root_NrArfcn, root_NrPci, root_NrChbw, root_NrBwp," +
                "root_NrSrb3, root_NrSsbIndex, root_NrSsbRsrp, root_NrScs," +
                "root_NrRsrp, root_NrRsrq, root_NrRSSI, root_NrAvgRSRP," +
                "root_NrAvgRSRQ, root_NrAntRsrpDiff, root_NrSINR, root_NrRI, root_NrCQI, root_NrActAnt, root_NrTxPwr, root_NrENDCTotalTxPwr," +
                "root_NrTotalDownload(Mbps), root_NrTotalUpload(Mbps)," +
                "root_NrDownload(Mbps), root_NrDownloadLte(Mbps), root_NrUpload(Mbps), root_NrUploadLte(Mbps), root_NrMcsDlUl," +
                "root_NrNumLayer, root_NrDlBler, root_NrPdschSinr, root_NrDrbTypeNr, root_BestSsbIndexNr, " +
                " root_BestRsrpNRr, " +
                " root_DlMcs1, " +
                " root_DlMcs2, " +
                " root_UlMcs1, " +
                " root_PCellTM, ")
        //neighbours
        writer.write("Nbr1_Cid,Nbr1_Tac,Nbr1_bcchArfcn,Nbr1_uArfcn,Nbr1_Rssi/Rscp,Nbr1_eArfcn,Nbr1_Rsrp,Nbr1_Rsrq,Nbr1_Pci,Nbr1_nrArfcn,Nbr1_ssRsrp,Nbr1_ssRsrq," +
                " Nbr2_Cid,Nbr2_Tac,Nbr2_bcchArfcn,Nbr2_uArfcn,Nbr2_Rssi/Rscp,Nbr2_eArfcn,Nbr2_Rsrp,Nbr2_Rsrq,Nbr2_Pci,Nbr2_nrArfcn,Nbr2_ssRsrp,Nbr2_ssRsrq," +
                " Nbr3_Cid,Nbr3_Tac,Nbr3_bcchArfcn,Nbr3_uArfcn,Nbr3_Rssi/Rscp,Nbr3_eArfcn,Nbr3_Rsrp,Nbr3_Rsrq,Nbr3_Pci,Nbr3_nrArfcn,Nbr3_ssRsrp,Nbr3_ssRsrq," +
                " Nbr4_Cid,Nbr4_Tac,Nbr4_bcchArfcn,Nbr4_uArfcn,Nbr4_Rssi/Rscp,Nbr4_eArfcn,Nbr4_Rsrp,Nbr4_Rsrq,Nbr4_Pci,Nbr4_nrArfcn,Nbr4_ssRsrp,Nbr4_ssRsrq," +
                " Nbr5_Cid,Nbr5_Tac,Nbr5_bcchArfcn,Nbr5_uArfcn,Nbr5_Rssi/Rscp,Nbr5_eArfcn,Nbr5_Rsrp,Nbr5_Rsrq,Nbr5_Pci,Nbr5_nrArfcn,Nbr5_ssRsrp,Nbr5_ssRsrq," +
                " Nbr6_Cid,Nbr6_Tac,Nbr6_bcchArfcn,Nbr6_uArfcn,Nbr6_Rssi/Rscp,Nbr6_eArfcn,Nbr6_Rsrp,Nbr6_Rsrq,Nbr6_Pci,Nbr6_nrArfcn,Nbr6_ssRsrp,Nbr6_ssRsrq," +
                " Nbr7_Cid,Nbr7_Tac,Nbr7_bcchArfcn,Nbr7_uArfcn,Nbr7_Rssi/Rscp,Nbr7_eArfcn,Nbr7_Rsrp,Nbr7_Rsrq,Nbr7_Pci,Nbr7_nrArfcn,Nbr7_ssRsrp,Nbr7_ssRsrq," +
                " Nbr8_Cid,Nbr8_Tac,Nbr8_bcchArfcn,Nbr8_uArfcn,Nbr8_Rssi/Rscp,Nbr8_eArfcn,Nbr8_Rsrp,Nbr8_Rsrq,Nbr8_Pci,Nbr8_nrArfcn,Nbr8_ssRsrp,Nbr8_ssRsrq," +
                " Nbr9_Cid,Nbr9_Tac,Nbr9_bcchArfcn,Nbr9_uArfcn,Nbr9_Rssi/Rscp,Nbr9_eArfcn,Nbr9_Rsrp,Nbr9_Rsrq,Nbr9_Pci,Nbr9_nrArfcn,Nbr9_ssRsrp,Nbr9_ssRsrq," +
                " Nbr10_Cid,Nbr10_Tac,Nbr10_bcchArfcn,Nbr10_uArfcn,Nbr10_Rssi/Rscp,Nbr10_eArfcn,Nbr10_Rsrp,Nbr10_Rsrq,Nbr10_Pci,Nbr10_nrArfcn,Nbr10_ssRsrp,Nbr10_ssRsrq," + NL)

        // A missing map entry gives null here. A non-null entry of a Results type other than
        // IperfResults throws ClassCastException, because the cast is to a nullable type, not a
        // safe cast.
        val results = resultsMap[CampaignConfig.TestType.IPERF_TEST] as IperfResults?
        val cfg: CampaignConfig? = Database.getCampaignConfig(configCursor)
        // All three conditions must hold. Without a config there is no value for the Host column,
        // and without runs there is nothing to write, so in either case the output stops after the
        // header.
        if (results != null && results.iperfDetailsList.size > 0 && cfg != null) {
            // The progress listener is passed along, and the iperf results and config become the
            // source of every data row.
            writeHttpWebResult(results, cfg, netParams, writer, progressListener)
        }

    }


    /**
     * Rows appear in list order, first by run and then by sample within each run. The iteration ID
     * and UDP flag come from the run, while the timestamp and measurements come from each sample.
     */
    @Throws(IOException::class)
    private fun writeHttpWebResult(result: IperfResults, cfg: CampaignConfig, netParams: Database.NetParams, writer: Writer, listener: Database.CsvProgressListener) {
        // A single builder serves every row of this export. writeRow clears it before use, and it
        // grows past the initial 128 characters as needed, since one row holds well over a hundred
        // fields.
        val sb = StringBuilder(128)
        for (details in result.iperfDetailsList) {
            // Read once per run because every sample in a run shares the same protocol; it selects
            // the UDP or TCP wording of the type column.
            val udpTest = details.isUDP
            val iperfBinaryDetailsList = details.iperfBinaryDetailsList
            // A run with no per-interval samples contributes no rows at all, so it does not appear
            // in the CSV even though it exists in the results.
            if (iperfBinaryDetailsList.isNotEmpty()) {
                for (binaryDetails in iperfBinaryDetailsList) {
                    // The sample's own time is the anchor both for the printed timestamp and for
                    // the window that writeRow uses to look up network values.
                    writeRow(writer, sb, binaryDetails, details.iteration, cfg, netParams, binaryDetails.time, udpTest)
                }
            }
        }
    }

    /**
     * Clears and refills the shared builder, then writes it as one line. Every network column is
     * queried from netParams with the same start and end bounds, so all of them describe the same
     * stretch of time around the sample. NumberFormatException from the numeric parsing below is
     * not caught, so it propagates out of createACsv.
     */
    @Throws(IOException::class)
    private fun writeRow(
            writer: Writer, row: StringBuilder, details: IperfResults.IperfBinaryDetails, iterationId: Int, cfg: CampaignConfig,
            netParams: Database.NetParams, ts: Long, isUdp: Boolean) {
        // Milliseconds to reach back before the sample time when choosing the lookup window.
        val minuts: Long = 1000
        // Milliseconds to reach forward after the sample time, making the window asymmetric: one
        // second before and two seconds after.
        val plus: Long = 2000

        // Worked example: for a sample at ts = 10000, tstartint is 9000 and tendint is 12000.
        // Whether the ends are inclusive is decided by the netParams lookups.
        val tstartint = ts - (minuts)
        val tendint = ts + plus
        // Resetting the length, not allocating a new builder, keeps the earlier row's text from
        // leaking into this one while reusing its capacity.
        row.setLength(0)

        val bitrate = details.bitRate.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
        // Normalises the rate to Mbps with a factor of 1024. Matching is case-sensitive on the
        // unit text: "512 Kbits/sec" gives 512 / 1024 = 0.5, "1.5 Gbits/sec" gives 1.5 * 1024 =
        // 1536.0, and any other unit text is taken as already in Mbps.
        val bitrateM = if (details.bitRate.contains("Kbps") || details.bitRate.contains("Kbits")) (bitrate / 1024).toDouble() else if (details.bitRate.contains(
                                "Gbps") || details.bitRate.contains("Gbits")) (bitrate * 1024).toDouble() else bitrate
        // Same digit-keeping strip as the bit rate, so "2.5 GBytes" parses as 2.5 and the same
        // NumberFormatException applies when nothing numeric remains.
        val mTransferData = details.transferData.replace("[^0-9?!\\.-]".toRegex(), "").toDouble()
        // Normalises the amount to MB with a factor of 1024. "2.5 GBytes" contains "GB" and gives
        // 2560.0, "512 KBytes" gives 0.5, and text with neither "KB" nor "GB" passes through
        // unchanged.
        val transferDataM = if (details.transferData.contains("KB")) (mTransferData / 1024) else if (details.transferData.contains(
                        "GB")) (mTransferData * 1024) else mTransferData.toDouble()
        // The label combines the direction taken from the sample's params string with the run's
        // UDP flag. Only the exact strings IPERF_DL_TEST and IPERF_UL_TEST are recognised; any
        // other value, including different casing, is written as "NA".
        val type = if (details.params == "IPERF_DL_TEST" && isUdp) "Download-UDP mode" else if (details.params == "IPERF_UL_TEST" && isUdp) "Upload-UDP mode" else if (details.params == "IPERF_DL_TEST" && !isUdp) "Download-TCP mode" else if (details.params == "IPERF_UL_TEST" && !isUdp) "Upload-TCP mode" else "NA"
        // The Timestamp column prints the raw sample time, not the window end (ts + 2000). A
        // sample taken at 10000 ms is therefore labelled as 10000 ms.
        row.append(getTimestampString(ts)).append(SEPARATOR)
                .append(iterationId).append(SEPARATOR)
                .append(cfg.iperfUrl).append(SEPARATOR)
                .append(type).append(SEPARATOR)
                .append(transferDataM).append(SEPARATOR)
                .append(bitrateM).append(SEPARATOR)
                .append(details.secjitter).append(SEPARATOR)
                .append(details.secDG).append(SEPARATOR)
                .append(netParams.getBinaryPscBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryEcnoBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLatitude(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLongitude(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryGPSAltitudeBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryGPSSpeedBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarynetworkOperatorBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarynetworkOperatorNameBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarynetworkTypeBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarynetworkDataBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLacBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLteRsrpBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLteRsrqBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLtePciBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLteSnrBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLteCqiBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrCsiRsrpBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrCsiRsrqBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrCsiSinrBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrSsRsrpBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrSsRsrqBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrSsSinrBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrPciBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrArfcnBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNrCiBetween(tstartint, tendint)).append(SEPARATOR)
                //Wi-Fi
                .append(netParams.getBinaryWifiSSIDBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryWifiRSSIBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryWifiDistanceBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryWifiFrequencyBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryWifiLinkSpeedBetween(tstartint, tendint)).append(SEPARATOR)
                //BBS_BIGDATA
                .append(netParams.getBinaryGsmArfcnBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryUtmsArfcnBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRncidBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLteEarfcnBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryBSIC(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryCidBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryeNBidBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryLCidBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRssiBetween(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarySinr(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryBand(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryDlulfrequency(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryBw(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryTxPwr(tstartint, tendint)).append(SEPARATOR)
                .append("UNKNOWN").append(SEPARATOR)
                .append(netParams.getBinaryUarfcn(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryEcio(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarySPSC(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRscpCpich(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryBcchArfcn(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryTchRxLvl(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRxQ(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryTxPwrLvl(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRXSE(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryTXSE(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRB(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryMAXRB(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRAC(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRRC(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRegistrationStatus(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRAT(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRxLvl(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNOM(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryTimingAdvance(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryFreqHopStatus(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRSSITX(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarySIB(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryMIMORI(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarySCID(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryRSRPDIFF(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarySCELLRSRPDIFF(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryCA(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinarySC_NUM(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS1_BAND(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS1_PW(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS1_DL(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS1_PCI(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS1_TM(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS1_RSRP(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS1_RSRQ(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS1_SINR(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS2_BAND(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS2_PW(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS2_DL(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS2_PCI(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS2_TM(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS2_RSRP(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS2_RSRQ(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS2_SINR(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS3_BAND(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS3_PW(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS3_DL(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS3_PCI(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS3_TM(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS3_RSRP(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS3_RSRQ(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryS3_SINR(tstartint, tendint)).append(SEPARATOR)

                .append(netParams.getBinaryNr_Service_Endc(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_SCG_Failure_Cause(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_MSTC(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Band(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Arfcn(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Pci(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Chbw(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Bwp(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Srb(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Ssb_Index(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Ssb_RSRP(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Scs(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Rsrp(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Rsrq(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Rssi(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Avg_Rsrp(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Avg_Rsrq(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Ant_Rsrp_Diff(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Sinr(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Ri(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Cqi(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Act_Ant(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Tx_Power(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Endc_Total_Tx_Pwr(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Total_Download(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Total_Upload(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Download(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Lte_Download(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Upload(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Lte_Upload(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Mcs_Dl_Ul(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Num_Layer(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Dl_Bler(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Pdsch_Sinr(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Drb_Type(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Best_Ssb_Index(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinaryNr_Service_Best_Rsrp(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_Service_Dl_Mcs_1(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_Service_Dl_Mcs_2(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_Service_Ul_Mcs_1(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_Service_Pcell_Tm(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_1(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_2(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_3(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_4(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_5(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_6(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_7(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_8(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_9(tstartint, tendint)).append(SEPARATOR)
                .append(netParams.getBinary_NeighbourCell_10(tstartint, tendint)).append(NL)
        // The row goes to the writer in a single call only after every lookup has finished, so an
        // exception part-way through building leaves no partial line in the output.
        writer.write(row.toString())
    }

    /**
     * Wraps the Long in a Date for the shared formatter. The result is the text of the first
     * column, with no separator added here.
     */
    private fun getTimestampString(timestamp: Long): CharSequence {
        // The output carries millisecond precision and the device's zone offset, so the same epoch
        // value prints differently on devices set to different time zones.
        return mDateFormat.format(Date(timestamp))
    }

}
