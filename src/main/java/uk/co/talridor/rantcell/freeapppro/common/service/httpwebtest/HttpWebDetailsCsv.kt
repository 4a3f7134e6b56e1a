/*
 * Writes web-page test results as CSV text, one header line followed by one row per recorded test
 * iteration, each row pairing the page timings with the network readings logged during that
 * iteration. The only public entry point, createACsv, takes the web-test results out of the
 * results map and the campaign config out of the cursor. For each iteration it queries netParams
 * over that iteration's start-to-end time window. The row builder, the date formatter and the
 * separator are shared object state reused across rows and calls, and the helpers below only
 * format single values.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest

import android.database.Cursor
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import java.io.IOException
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no per-call data, so createACsv can be called repeatedly on different writers; every call
 * starts from a fresh header and writes rows only from its own arguments.
 */
object HttpWebDetailsCsv {
    /**
     * Every line, header and data rows alike, ends with a carriage return and line feed, so the
     * column check in csvField also looks for both characters.
     */
    private const val NL = "\r\n"
    /**
     * Fields are joined as they are, except that text fields holding a separator, quote or line
     * break are quoted, so every row has exactly one separator between columns.
     */
    private const val SEPARATOR = ','
    /**
     * A single formatter is reused for every timestamp; Locale.US keeps the digits and text stable
     * whatever the device language is. The time zone is the default one when formatting happens,
     * so epoch 0 formats as 1970-01-01T00:00:00.000+0000 only on a UTC device.
     */
    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /**
     * JvmStatic lets Java callers invoke this as a plain static method, and the Throws annotation
     * exposes the IOException that any writer.write call in the body may raise.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createACsv(
        writer: Writer,
        db: Database?,
        resultsMap: Map<CampaignConfig.TestType, out Database.Results>,
        configCursor: Cursor?,
        netParams: Database.NetParams
    ) {
        // A missing WEB_TEST entry gives null here and later skips all rows. An entry of a
        // different Results subtype makes this cast throw ClassCastException before anything is
        // written, so not even the header appears.
        val results = resultsMap[CampaignConfig.TestType.WEB_TEST] as Database.HttpWebResults?
        val config = Database.getCampaignConfig(configCursor)
        // The header is written before results and config are checked, so the output always
        // contains at least this line. The appends in the row builder must keep exactly this
        // column order: adding, removing or moving a header name needs the matching append moved
        // too, or every later value shifts under the wrong column.
        writer.write("Timestamp,Iteration ID,Host,Web Response Time(ms), Visible Time(ms),"
                + "Page Loading Time(ms),Total Web Page Load Time(ms),Web Page Size (bytes),"
                + "Average Bytes,Status,Webpage Performance Rating,PSC,ECNO,"
                + "Latitude,Longitude,networkOperator,networkOperatorName,"
                + "networkType,networkData,Lac/Tac,lteRsrp,lteRsrq,ltePci,lteSnr,lteCqi,"
                + "nrCsiRsrp,nrCsiRsrq,nrCsiSinr,nrSsRsrp,nrSsRsrq,nrSsSinr,nrPci,nrArfcn,nrCi,"
                + "wifi SSID | BSSID, wifi Rssi," + "wifi Distance(m),wifi Frequency(MHz),"
                + "wifi Link Speed(Mbps)," + "bcch,3gArfcn,RNCId,Earfcn,BSIC,CellID/ECI,"
                + "eNBid,LCID,RSSI/RSCP,SINR,BAND,DLUL,BW,Tx_Pwr,VC,Uarfcn," + "Ecio,PSC(R),RSCP_CPICH,"
                + "BCCH_arfcn,TCH_Rx_Lvl,Rx_Q,Tx_Pwr_Lvl,RXSE,TXSE,RB,MAXRB,RAC,RRC," + "RegistrationStatus,"
                + "RAT,RxLvl,NOM,TimingAdvance,FreqHoppingStatus,RSSI/TX,SIB19,MIMO MODE/MIMO RI,"
                + "Serving Cell,Ant RSRP DIFF,Scell RSRP DIFF,CA,SC_NUM,"
                + "S1_BAND,S1_BW,S1_DL,S1_PCI,S1_TM,S1_RSRP,S1_RSRQ,S1_SINR,"
                + "S2_BAND,S2_BW,S2_DL,S2_PCI,S2_TM,S2_RSRP,S2_RSRQ,S2_SINR,"
                + "S3_BAND,S3_BW,S3_DL,S3_PCI,S3_TM,S3_RSRP,S3_RSRQ,S3_SINR,root_NrENDC, root_NrscgFailureCause, root_NrMSTC, root_NrBand,"
                + " root_NrArfcn, root_NrPci, root_NrChbw, root_NrBwp,root_NrSrb3, root_NrSsbIndex, root_NrSsbRsrp,"
                + " root_NrScs,root_NrRsrp, root_NrRsrq, root_NrRSSI, root_NrAvgRSRP,root_NrAvgRSRQ, root_NrAntRsrpDiff, root_NrSINR, root_NrRI, root_NrCQI," +
                " root_NrActAnt, root_NrTxPwr, root_NrENDCTotalTxPwr,root_NrTotalDownload(Mbps), root_NrTotalUpload(Mbps)," +
                "root_NrDownload(Mbps), root_NrDownloadLte(Mbps), root_NrUpload(Mbps), root_NrUploadLte(Mbps), root_NrMcsDlUl," +
                "root_NrNumLayer, root_NrDlBler, root_NrPdschSinr, root_NrDrbTypeNr, root_BestSsbIndexNr,  root_BestRsrpNRr,  root_DlMcs1,  root_DlMcs2,  root_UlMcs1,  root_PCellTM," +
                NL)

        // With either value null the loop is skipped and the output is the header line alone.
        // Config is needed for the URL column and results for the iterations themselves.
        if (results != null && config != null) {
            // One builder is reused for all rows of this call. It starts at 128 characters and
            // grows as needed, because a full row is far longer.
            val timeString = StringBuilder(128)
            // Each element of totalIterations becomes exactly one CSV line. Its starttime and
            // endtime bound every netParams lookup for that line, so readings from other
            // iterations are never mixed in.
            for (d in results.totalIterations) {
                // Get network parameters sets for this period
                val networkType: String =
                    netParams.getnetworkTypeBetween(d.starttime, d.endtime)
                // The network-type string can list several types separated by semicolons. For
                // example, "LTE;UMTS" splits into two entries, which turns on both the LTE and the
                // UMTS columns below. An empty string splits into a single empty entry that
                // matches nothing, so both flags stay false.
                val isNetworkTypes =
                    networkType.split(";").toTypedArray()
                // When true, this allows the LTE RSRP, RSRQ, PCI, SNR and CQI columns and the
                // eNBid and LCID columns to be looked up. When false, those columns are written as
                // a dash.
                var isLTE = false
                for (type in isNetworkTypes) {
                    // Matching is exact and case-sensitive, so a variant such as "lte" or "LTE-CA"
                    // would not set the flag. The doubled forms are listed separately because the
                    // whole entry is compared, not a prefix.
                    if (("LTE" == type) || ("5G" == type) || ("LTELTE" == type)) {
                        isLTE = true //Found one, break out
                        break
                    }
                }

                // Set only from the second scan, this flag gates just the PSC and ECNO columns.
                // The same split entries can make both flags true at once.
                var isUMTS: Boolean = false
                for (PS in isNetworkTypes) {
                    // Equality is on the whole entry, so each accepted spelling, including the
                    // doubled ones, must be listed for the UMTS columns to be filled.
                    if (("UMTS" == PS) || ("WCDMA" == PS) || ("HSPA+" == PS) || ("HSPA" == PS) || ("HSUPA" == PS) || ("HSDPA" == PS) || ("UMTSUMTS" == PS) || ("WCDMAWCDMA" == PS) || ("HSPA+HSPA+" == PS) || ("HSPAHSPA" == PS) || ("HSUPAHSUPA" == PS) || ("HSDPAHSDPA" == PS)) {
                        isUMTS = true //Found one, break out
                        break
                    }

                }

                // Clearing the builder is needed because it is shared across iterations. Without
                // it, each written line would also repeat all earlier rows.
                timeString.setLength(0)
                // Only the URL, status, operator name and Wi-Fi SSID pass through csvField; every
                // other value is appended exactly as returned. The iteration ID column is always
                // 1. Average Bytes is bytes per second when the status is exactly "OK": 500000
                // bytes over 2000 ms gives 1000.0 × 500000 / 2000 = 250000.0. Any other status
                // gives 0.0. Because the product is a Double, a zero load time with status OK
                // yields Infinity, or NaN when data is also zero, rather than throwing. The VC
                // column is the fixed text UNKNOWN, and the network-type column is fetched again
                // and written with its semicolons, for example LTE;UMTS.
                timeString.append(getTimestampString(d.starttime))
                    .append(SEPARATOR)
                    .append(1) // Uniq ID
                    .append(SEPARATOR)
                    .append(csvField(config.webtestURL))
                    .append(SEPARATOR)
                    .append(d.responseTime)
                    .append(SEPARATOR)
                    .append(d.visibleTime)
                    .append(SEPARATOR)
                    .append(d.pageLoadingTime)
                    .append(SEPARATOR)
                    .append(d.totalPageLoading)
                    .append(SEPARATOR)
                    .append(d.data)
                    .append(SEPARATOR)
                    .append(if (d.status == "OK") (1000.0 * d.data / d.totalPageLoading) else 0.0)
                    .append(SEPARATOR)
                    .append(csvField(d.status))
                    .append(SEPARATOR)
                    .append(d.performanceString)
                    .append(SEPARATOR)
                    .append(if (isUMTS) netParams.getPscBetween(d.starttime, d.endtime) else "-").append(SEPARATOR)
                    .append(if (isUMTS) netParams.getEcnoBetween(d.starttime, d.endtime) else "-").append(SEPARATOR)
                    .append(netParams.getLatitude(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getLongitude(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(
                        netParams.getnetworkOperatorBetween(
                            d.starttime,
                            d.endtime
                        )
                    ).append(SEPARATOR)
                    .append(
                        csvField(netParams.getnetworkOperatorNameBetween(
                            d.starttime,
                            d.endtime
                        ))
                    ).append(SEPARATOR)
                    .append(netParams.getnetworkTypeBetween(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(
                        netParams.getnetworkDataBetween(
                            d.starttime,
                            d.endtime
                        )
                    ).append(SEPARATOR)
                    .append(netParams.getLacBetween(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(if (isLTE) netParams.getLteRsrpBetween(d.starttime, d.endtime) else "-")
                    .append(SEPARATOR)
                    .append(if (isLTE) netParams.getLteRsrqBetween(d.starttime, d.endtime) else "-")
                    .append(SEPARATOR)
                    .append(if (isLTE) netParams.getLtePciBetween(d.starttime, d.endtime) else "-")
                    .append(SEPARATOR)
                    .append(if (isLTE) netParams.getLteSnrBetween(d.starttime, d.endtime) else "-")
                    .append(SEPARATOR)
                    .append(if (isLTE) netParams.getLteCqiBetween(d.starttime, d.endtime) else "-")
                    .append(SEPARATOR)
                    .append(netParams.getNrCsiRsrpBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(netParams.getNrCsiRsrqBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(netParams.getNrCsiSinrBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(netParams.getNrSsRsrpBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(netParams.getNrSsRsrqBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(netParams.getNrSsSinrBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(netParams.getNrPciBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(netParams.getNrArfcnBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(netParams.getNrCiBetween(d.starttime, d.endtime))
                    .append(SEPARATOR)
                    .append(
                        csvField(netParams.getWifiSSIDBetween(
                            d.starttime,
                            d.endtime
                        ))
                    ).append(SEPARATOR)
                    .append(  // WifiRSSI
                        netParams.getWifiRSSIBetween(
                            d.starttime,
                            d.endtime
                        )
                    ).append(SEPARATOR)
                    .append(  // WifiDistance
                        netParams.getWifiDistanceBetween(
                            d.starttime,
                            d.endtime
                        )
                    ).append(
                        SEPARATOR
                    )
                    .append(  // WifiFrequency
                        netParams.getWifiFrequencyBetween(
                            d.starttime,
                            d.endtime
                        )
                    ).append(
                        SEPARATOR
                    )
                    .append(  // WifiLinkSpeed
                        netParams.getWifiLinkSpeedBetween(
                            d.starttime,
                            d.endtime
                        )
                    ).append(SEPARATOR)
                    .append(
                        netParams.getGsmArfcnBetween(
                            d.starttime,
                            d.endtime
                        )
                    ).append(SEPARATOR)
                    .append(netParams.getUtmsArfcnBetween(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRncidBetween(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getLteEarfcnBetween(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getBSIC(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getCidBetween(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(if (isLTE) netParams.geteNBidBetween(d.starttime, d.endtime) else "-")
                    .append(SEPARATOR)
                    .append(if (isLTE) netParams.getLCidBetween(d.starttime, d.endtime) else "-")
                    .append(SEPARATOR)
                    .append(netParams.getRssiBetween(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getSinr(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getBand(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getDlulfrequency(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getBw(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getTxPwr(d.starttime, d.endtime)).append(SEPARATOR)
                    .append("UNKNOWN").append(SEPARATOR)
                    .append(netParams.getUarfcn(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getEcio(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getSPSC(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRscpCpich(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getBcchArfcn(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getTchRxLvl(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRxQ(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getTxPwrLvl(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRXSE(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getTXSE(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRB(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getMAXRB(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRAC(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRRC(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRegistrationStatus(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRAT(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRxLvl(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNOM(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getTimingAdvance(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getFreqHopStatus(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRSSITX(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getSIB(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getMIMORI(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getSCID(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getRSRPDIFF(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getSCELLRSRPDIFF(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getCA(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getSC_NUM(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS1_BAND(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS1_PW(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS1_DL(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS1_PCI(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS1_TM(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS1_RSRP(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS1_RSRQ(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS1_SINR(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS2_BAND(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS2_PW(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS2_DL(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS2_PCI(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS2_TM(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS2_RSRP(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS2_RSRQ(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS2_SINR(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS3_BAND(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS3_PW(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS3_DL(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS3_PCI(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS3_TM(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS3_RSRP(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS3_RSRQ(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getS3_SINR(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Endc(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_SCG_Failure_Cause(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_MSTC(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Band(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Arfcn(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Pci(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Chbw(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Bwp(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Srb(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Ssb_Index(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Ssb_RSRP(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Scs(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Rsrp(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Rsrq(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Rssi(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Avg_Rsrp(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Avg_Rsrq(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Ant_Rsrp_Diff(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Sinr(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Ri(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Cqi(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Act_Ant(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Tx_Power(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Endc_Total_Tx_Pwr(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Total_Download(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Total_Upload(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Download(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Lte_Download(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Upload(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Lte_Upload(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Mcs_Dl_Ul(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Num_Layer(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Dl_Bler(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Pdsch_Sinr(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Drb_Type(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Best_Ssb_Index(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getNr_Service_Best_Rsrp(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getService_Dl_Mcs_1(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getService_Dl_Mcs_2(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getService_Ul_Mcs_1(d.starttime, d.endtime)).append(SEPARATOR)
                    .append(netParams.getService_Pcell_Tm(d.starttime, d.endtime))
                    .append(NL)

                // Each row is written as soon as it is built, so a writer failure partway through
                // leaves the header and the earlier rows already written. This method never
                // flushes or closes the writer; that stays with the caller.
                writer.write(timeString.toString())
            }
        }
    }

    /**
     * Takes epoch milliseconds. For example, 1500 formats with .500 as the millisecond part, one
     * and a half seconds after the epoch in the device's zone.
     */
    private fun getTimestampString(time: Long): CharSequence {
        // Goes through the shared formatter, so every timestamp column uses the same pattern and
        // locale as the mDateFormat field.
        return mDateFormat.format(Date(time))
    }

    /**
     * Quotes a text field when it holds a separator, quote or line break, doubling inner quotes.
     */
    private fun csvField(value: Any?): String {
        // Kotlin's toString on a nullable receiver turns null into the four-letter text "null", so
        // a missing value becomes that word rather than an empty field.
        val s = value.toString()
        // Quoting is used only when needed. The text North, East becomes "North, East" with the
        // quotes included, and say "hi" becomes "say ""hi""", so a CSV reader can recover the
        // original text.
        return if (s.any { it == SEPARATOR || it == '"' || it == '\r' || it == '\n' }) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else {
            // Plain text with none of those characters is returned unchanged, so most values carry
            // no quotes in the output.
            s
        }
    }
}
