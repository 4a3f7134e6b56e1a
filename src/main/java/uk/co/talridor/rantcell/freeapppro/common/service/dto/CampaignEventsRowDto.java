/*
 * Flattens one timestamped sample of a campaign iteration into a single wide row. The row holds
 * key fields first, then cellular radio readings, location and provider details, a second set of
 * readings with an Nr suffix, and Wi-Fi readings. Only TimeStamp and Iteration are numeric and
 * start at zero. Every other field is a String that starts at null, so a row can carry any subset
 * of columns, and a missing reading stays distinct from a reading of zero.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class CampaignEventsRowDto {

    /**
     * These keys use the same names as those in CampaignEventsDto, and TestType and UserEmail
     * below also match. A row can therefore be keyed on campaign, iteration and timestamp in the
     * same way as an event.
     */
    public String CampaignId = null;
    public long TimeStamp = 0;
    public String Coordinate = null;
    public long Iteration = 0;

    /**
     * Free-form text with no structure set by this class; it is null until assigned.
     */
    public String data = null;
    public String operator = null;
    public String operatorName = null;
    /**
     * Cellular identity and signal readings are stored as text. Any numeric comparison or sorting
     * needs parsing by the caller, and the caller must also handle null.
     */
    public String networkType = null;
    public String cid = null;
    public String eci = null;
    public String rncid = null;
    public String lac = null;
    public String rssi = null;
    public String psc = null;
    public String ecno = null;
    public String gsmArfcn = null;
    public String utmsArfcn = null;
    public String snr = null;
    public String cqi = null;
    public String earfcn = null;
    public String nrCsiRsrp = null;
    public String nrCsiRsrq = null;
    public String nrCsiSinr = null;
    public String nrSsRsrp = null;
    public String nrSsRsrq = null;
    public String nrSsSinr = null;
    public String nrPci = null;
    public String nrArfcn = null;
    public String nrCi = null;
    /**
     * The cdma-prefixed fields keep their own copies of rssi, ecno, snr and cell id. They are
     * separate from the unprefixed rssi, ecno and snr fields above, so both sets can be filled in
     * the same row.
     */
    public String cdmarssi = null;
    public String cdmaecno = null;
    public String cdmasnr = null;
    public String cdmacellid = null;
    public String rsrp = null;
    public String rsrq = null;
    public String pci = null;
    /**
     * These longitude and latitude strings sit beside the single Coordinate string. The class does
     * not keep the two forms in step, so whatever fills the row must set both if both are needed.
     */
    public String longitude = null;
    public String latitiude = null;
    /**
     * Provider details are held as separate strings for name, region, city, IP and country.
     */
    public String isp = null;
    public String ispRegion = null;
    public String ispCity = null;
    public String ispIp = null;
    public String ispCountry = null;
    public String generation = null;
    /**
     * TestStatus and StreamResolution use the same names as in StreamCampaignEventsDto, so one row
     * type can carry stream samples as well as plain samples.
     */
    public String TestType = null;
    public String UserEmail = null;
    public String TestStatus = null;
    public String StreamResolution = null;
    public String RegStatus = null;
    public String RAT = null;
    public String bcch = null;
    public String RxLvl = null;
    public String Tch = null;
    public String rxq = null;
    public String NOM = null;
    public String SerCID = null;
    public String SerLAC = null;
    public String TimAdv = null;
    public String txpwrlvl = null;
    public String FreqHopStatus = null;
    public String BSIC = null;
    public String uarfcn = null;
    public String ecio = null;
    public String Rscp = null;
    public String RSSITX = null;
    public String SIB19 = null;
    public String Rac = null;
    public String RXSE = null;
    public String TXSE = null;
    public String RBDL_UL = null;
    public String MAXRBDL_UL = null;
    public String Band = null;
    public String vc = null;
    public String Rrc = null;
    public String BandWidth = null;
    public String Dl = null;
    public String Ul = null;
    public String RI = null;
    public String sinr = null;
    public String SCID = null;
    public String txpwr = null;
    public String RSRPDIFF = null;
    public String SCELLRSRPDIFF = null;
    public String CA = null;
    public String SCNUM = null;

    /**
     * Fields S1, S2 and S3 repeat the same eight readings (Band, Bw, DL, PCI, TM, RSRP, RSRQ,
     * SINR), one block per numbered slot. A slot with nothing reported keeps all eight fields
     * null.
     */
    public String S1Band = null;
    public String S1Bw = null;
    public String S1DL = null;
    public String S1PCI = null;
    public String S1TM = null;
    public String S1RSRP = null;
    public String S1RSRQ = null;
    public String S1SINR = null;

    public String S2Band = null;
    public String S2Bw = null;
    public String S2DL = null;
    public String S2PCI = null;
    public String S2TM = null;
    public String S2RSRP = null;
    public String S2RSRQ = null;
    public String S2SINR = null;

    public String S3Band = null;
    public String S3Bw = null;
    public String S3DL = null;
    public String S3PCI = null;
    public String S3TM = null;
    public String S3RSRP = null;
    public String S3RSRQ = null;
    public String S3SINR = null;
    /**
     * From here on, readings carry an Nr suffix or prefix. They are separate from the same-named
     * readings earlier in the row, so rsrp and rsrpNr can both hold a value at once.
     */
    public String ENDCNr=null;
    public String scgFailureCauseNr=null;
    public String MSTCNr=null;
    public String BandNr=null;
    public String arfcnNr=null;
    public String pciNr=null;
    public String chbwNr=null;
    public String bwpNr=null;
    public String srb3Nr=null;
    public String ssbIndexNr=null;
    public String ssbRsrpNr=null;
    public String scsNr=null;
    public String rsrpNr=null;
    public String rsrqNr=null;
    public String rssiNr=null;
    public String avgRSRPNr=null;
    public String avgRSRQNr=null;
    public String antRsrpDiff=null;
    public String sinrNr=null;
    public String riNr=null;
    public String cqiNr=null;
    public String actAntNr=null;
    public String txPwrNr=null;
    public String enDCTotalTxPwr=null;
    public String totalDownloadNr=null;
    public String totalUploadNr=null;
    public String DownloadNr=null;
    public String DownloadLte=null;
    public String uploadNr=null;
    public String uploadLte=null;
    public String mcsDlUlNr=null;
    public String numLayerNr=null;
    public String dlBlerNr=null;
    public String pdschSinrNr=null;
    public String drbTypeNr=null;

    /**
     * Wi-Fi details are kept as strings like every other reading. A cellular-only sample leaves
     * all five fields null.
     */
    public String wifiSSID=null;
    public String wifiFrequecny=null;
    public String wifiRSSI=null;
    public String wifiDistance=null;
    public String wifiLinkSpeed=null;

    /**
     * CallType is the last column. It is text and is null unless set.
     */
    public String CallType=null;
}
