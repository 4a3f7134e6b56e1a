package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.preference.PreferenceManager;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CampaignEventsDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CampaignEventsRowDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CoOrdinatesAndAltitude;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.StreamCampaignEventsDto;
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebview.HttpWebViewTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfService;
import uk.co.talridor.rantcell.freeapppro.common.utils.CommonFunctions;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * A handler thread for one test campaign that records handovers, campaign events and per-sample
 * radio rows against the current iteration and the last captured coordinate. Each event is written
 * to mDb twice, once through the plain call and once through the matching Failed call, and nothing
 * is written while mDb is null.
 */
public class Campaign extends HandlerThread implements Handler.Callback ,LocationListener {

	/**
	 * Held as "longitude/latitude", the same order getCurrentCoordinate_New builds. Null means no
	 * fix yet, and checkForHandOver then falls back to "unknown" for both values.
	 */
	public  String mLastCapturedCoordinate = null;

	public  final Context mContext;
	public  final CampaignConfig mConfig;
	public  final NetworkMonitor mNetworkMonitor;
	public String campaignId;
	private boolean mIsForceclosed = false;

	/**************************************** Network monitoring and Hand over *****************************************************/
	private String previousNetworkType;
	private String previousDataType;
	private long previousUploadBytes;
	private long previousDownloadBytes;
	private String previousCid;
	private boolean isStreamBuffering;


	/**
	 * Compares the current mobile byte counters, cell id and data type with the values saved on
	 * the previous call, and logs a handover when CommonFunctions.validateHanover returns a
	 * non-null result. The previous values are updated on every call, whether or not a handover
	 * was found, so each check only sees the change since the last one.
	 */
	public void checkForHandOver(long timeStamp, String operatorDetails) {
		String lon = "unknown", lat = "unknown";

		if (mLastCapturedCoordinate != null) {
			// Index 0 is longitude and index 1 is latitude. A stored value without a "/" makes
			// index 1 throw ArrayIndexOutOfBoundsException.
			String[] latLngSplitBuff = mLastCapturedCoordinate.split("/");
			lon = latLngSplitBuff[0];
			lat = latLngSplitBuff[1];
		}

		// These are cumulative counters since boot. On the first call the previous values are
		// still 0, so u and d hold the whole running total. For example, with 5,000,000 bytes sent
		// so far, u is 5,000,000 rather than a per-interval change.
		long uploadBytes = TrafficStats.getMobileTxBytes();
		long downloadBytes = TrafficStats.getMobileRxBytes();
		String dataType = mNetworkMonitor.getAdvanceDataType();
		String networkType = mNetworkMonitor.getAdvanceNetworkType();
		String cid = mNetworkMonitor.getCid();

		// These deltas show the traffic between two checks and are passed to validateHanover
		// together with the old and new cell id.
		long u = uploadBytes - previousUploadBytes;
		long d = downloadBytes - previousDownloadBytes;

		String result = CommonFunctions.validateHanover(dataType, cid, previousCid, u, d);
		if (result != null) {

			if(ApplicationSettings.getPref("hand_over_enabled",false)){
				boolean isFailedHandover = false;
				int resId;
				// The failure flag is worked out before result may be overwritten to "success" in
				// the stream case.
				boolean resultFailed = result.equalsIgnoreCase("failed");

				// A running stream test that is not buffering counts the hand over as successful
				if(mConfig != null && mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)
						&&  !isStreamBuffering){
					result = "success";
				}else{
					// The sound only follows the failed path when no stream test is running, or
					// when the stream is buffering. An unbuffered stream test always plays the
					// success sound.
					isFailedHandover = resultFailed;
				}
				resId = UtilsFunction.playSoundBasedOnNetworkChanges(isFailedHandover,networkType,previousNetworkType,dataType,previousDataType);
				if(resId!=-1){
					UtilsFunction.playSound(mContext, resId);
				}

			}
			// The toast is shown even when the hand_over_enabled preference is off. Only the sound
			// depends on that preference.
			Utils.showToastMessage(mContext, result);

			
			if (mDb != null) {
				// On WIFI the network types are stored as the before and after pair, and on other
				// links the data types are stored. This reads getAdvanceDataType again instead of
				// using the dataType captured above, so it can differ if the type changed in
				// between.
				if (mNetworkMonitor.getAdvanceDataType().equals("WIFI")) {

					mDb.putHandoverData(campaignId, timeStamp, lon, lat, previousCid, cid, previousNetworkType, networkType, result, operatorDetails, mNetworkMonitor.getOpName(), mNetworkMonitor.getMnc(), mNetworkMonitor.getMcc());
				} else {
					mDb.putHandoverData(campaignId, timeStamp, lon, lat, previousCid, cid, previousDataType, dataType, result, operatorDetails, mNetworkMonitor.getOpName(), mNetworkMonitor.getMnc(), mNetworkMonitor.getMcc());
				}
			}
		}

		// Saving the state here, after logging, keeps the previous values used in the handover
		// record as the pre-change ones.
		previousNetworkType = networkType;
		previousDataType = dataType;
		previousDownloadBytes = downloadBytes;
		previousUploadBytes = uploadBytes;
		previousCid = cid;


	}

	/****************************** Event recording **********************************************************/
	public  synchronized void addCampaignEvent(String campaignId, long timeStamp, String param, String value) {

		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userEmail = defaultPref.getString("Email", null);

		CampaignEventsDto campaignEventsDto=new CampaignEventsDto();
		campaignEventsDto.CampaignId = campaignId;
		campaignEventsDto.TimeStamp = timeStamp;
		campaignEventsDto.Coordinate = mLastCapturedCoordinate;
		campaignEventsDto.Param = param;
		campaignEventsDto.Value = value;
		campaignEventsDto.Iteration = mIteration;
		campaignEventsDto.UserEmail = userEmail;
		// getCurrentTestType also writes the "DLY" preference, so every event recorded here
		// updates it as a side effect.
		campaignEventsDto.TestType = getCurrentTestType();


		if (mDb != null) {
			mDb.addCampaignEvent(timeStamp, mLastCapturedCoordinate, param, value, mIteration,campaignEventsDto.TestType,"null");
			mDb.addCampaignEventFailed(timeStamp, mLastCapturedCoordinate, param, value, mIteration,campaignEventsDto.TestType,"null");
		}

	}

	/**
	 * Maps the running test to the label stored with each record. With no current test the label
	 * is "filler". The checks run in order and a later match replaces an earlier one. Download and
	 * upload variants get their own labels from the test's mode.
	 */
	public  String getCurrentTestType() {
		String testType = "filler";
		if (mCurrentTest != null) {
			testType = mCurrentTest.getClass().getSimpleName();
			if (mCurrentTest instanceof SpeedTest) {
				testType = ((SpeedTest) mCurrentTest).getIsDownloadMode() ? "DownloadTest" : "UploadTest";
			}

			if (mCurrentTest instanceof HttpSpeedTest) {
				testType = ((HttpSpeedTest) mCurrentTest).getIsDownloadMode() ? "HttpDownloadTest" : "HttpUploadTest";
			}

			if (mCurrentTest instanceof StreamTest) {
				testType = "StreamTest";
			}
			if (mCurrentTest instanceof UrlStreamTest) {
				testType = "StreamTest";
			}
			if (mCurrentTest instanceof HttpWebViewTestService) {
				testType = "WebTest";
			}
			if (mCurrentTest instanceof IperfService) {
				testType = ((IperfService) mCurrentTest).isDownloadMode() ? "IperfDownloadTest" : "IperfUploadTest";
			}

		}
		// This is written on every call, including the "filler" case, so the preference always
		// holds the label most recently computed.
		ApplicationSettings.putPref("DLY", testType);
		return testType;
	}


	/**
	 * Stream samples are only written while the campaign is neither aborted nor force-closed, and
	 * only when the campaign config includes a stream test.
	 */
	public  synchronized void addStreamCampaignEvent(String campaignId, long timeStamp, long streamDlByteRate, String testStatus, String streamResolution) {

		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userEmail = defaultPref.getString("Email", null);
		StreamCampaignEventsDto campaignEventsDto=new StreamCampaignEventsDto();

		campaignEventsDto.CampaignId = campaignId;
		campaignEventsDto.TimeStamp = timeStamp;
		campaignEventsDto.Coordinate = mLastCapturedCoordinate;
		campaignEventsDto.TestStatus = testStatus;
		campaignEventsDto.StreamResolution = streamResolution;
		campaignEventsDto.DlByteRate = streamDlByteRate;
		campaignEventsDto.Iteration = mIteration;
		campaignEventsDto.UserEmail = userEmail;
		campaignEventsDto.TestType = getCurrentTestType();
		if (mDb != null && !mIsAborted && !mIsForceclosed) {
			if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
				if (mDb != null) {
					mDb.addStreamCampaignEvent(timeStamp, mLastCapturedCoordinate, streamDlByteRate, testStatus, mIteration, streamResolution);
					mDb.addStreamCampaignEventFailed(timeStamp, mLastCapturedCoordinate, streamDlByteRate, testStatus, mIteration, streamResolution);
				}
			}
		}

	}

	/**
	 * Copies one radio sample into a row DTO and into the database. Dl and Ul are stored joined as
	 * "Dl_Ul"; for example, "10" and "5" become "10_5". The psc field on the DTO is set twice, and
	 * the value it ends with is rscp1.
	 */
	public  synchronized void addCampaignEventRow(String campaignId, long timeStamp, String data, String operator, String operatorName, String cid, String eci, String rncid, String lac, String rssi, String psc, String ecno, String gsmArfcn, String utmsArfcn, String snr, String rsrp, String rsrq, String pci, String cqi, String earfcn, String nrCsiRsrp, String nrCsiRsrq, String nrCsiSinr, String nrSsRsrp, String nrSsRsrq, String nrSsSinr, String nrPci, String nrArfcn, String nrCi, String longitude, String latitiude, String extra1, String extra2, String generation, String vc, String RXSE, String TXSE, String RBDLUL, String MAXRBDLUL, String band, String Rac, String Rrc, String RegStatus, String RAT, String bcch, String RxLvl, String Tch, String rxq, String nom, String timAdv, String txpwrlvl, String FreqHopStatus, String BSIC, String uarfcn, String ecio, String rscp1, String rscp, String RSSITX, String SIB19, String BandWidth, String Dl, String Ul, String RI, String SCID, String sinr, String txpwr, String RSRPDIFF, String SCELLRSRPDIFF, String CA, String SCNUM, String S1Band, String S1Bw, String S1DL, String S1PCI, String S1TM, String S1RSRP, String S1RSRQ, String S1SINR, String S2Band, String S2Bw, String S2DL, String S2PCI, String S2TM, String S2RSRP, String S2RSRQ, String S2SINR, String S3Band, String S3Bw, String S3DL, String S3PCI, String S3TM, String S3RSRP, String S3RSRQ, String S3SINR, String wifiSSID, String wifiFrequecny, String wifiDistance, String wifiRSSI, String wifiLinkSpeed, String CallType,String ENDCNr, String scgFailureCauseNr,String MSTCNr, String BandNr, String arfcnNr, String pciNr, String chbwNr, String bwpNr, String srb3Nr, String ssbIndexNr, String ssbRsrpNr, String scsNr, String rsrpNr, String rsrqNr, String rssiNr, String avgRSRPNr, String avgRSRQNr,
												String antRsrpDiff, String sinrNr, String riNr, String cqiNr, String actAntNr, String txPwrNr, String enDCTotalTxPwr, String totalDownloadNr, String totalUploadNr, String DownloadNr, String DownloadLte, String uploadNr
			, String uploadLte, String mcsDlUlNr, String numLayerNr, String dlBlerNr, String pdschSinrNr, String drbTypeNr, String extra3, String extra4, String extra5, String extra6, String extra7, String extra8, int LTENBINonLTECellCount, int LTEnFTMCount, String ssid, String operator1, String latitude, String longitude2, String br, String wifiBandRef, String txPwr, String txModeRef, String txMcsRef, String rxPwr) {


		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userEmail = defaultPref.getString("Email", null);

		CampaignEventsRowDto campaignEventsDto=new CampaignEventsRowDto();
		campaignEventsDto.CampaignId = campaignId;
		campaignEventsDto.TimeStamp = timeStamp;
		campaignEventsDto.Coordinate = mLastCapturedCoordinate;
		campaignEventsDto.Iteration = mIteration;
		campaignEventsDto.UserEmail = userEmail;
		campaignEventsDto.TestType = getCurrentTestType();
		campaignEventsDto.data= data;
		campaignEventsDto.operator= operator;
		campaignEventsDto.operatorName=operatorName;
		campaignEventsDto.cid=cid;
		campaignEventsDto.eci=eci;
		campaignEventsDto.rncid=rncid;
		campaignEventsDto.lac=lac;
		campaignEventsDto.rssi=rssi;
		campaignEventsDto.psc=psc;
		campaignEventsDto.ecno=ecno;
		campaignEventsDto.gsmArfcn=gsmArfcn;
		campaignEventsDto.utmsArfcn=utmsArfcn;
		campaignEventsDto.snr=snr;
		campaignEventsDto.rsrp=rsrp;
		campaignEventsDto.rsrq=rsrq;
		campaignEventsDto.pci=pci;
		campaignEventsDto.cqi=cqi;
		campaignEventsDto.earfcn=earfcn;
		campaignEventsDto.nrCsiRsrp=nrCsiRsrp;
		campaignEventsDto.nrCsiRsrq=nrCsiRsrq;
		campaignEventsDto.nrCsiSinr=nrCsiSinr;
		campaignEventsDto.nrSsRsrp=nrSsRsrp;
		campaignEventsDto.nrSsRsrq=nrSsRsrq;
		campaignEventsDto.nrSsSinr=nrSsSinr;
		campaignEventsDto.nrPci=nrPci;
		campaignEventsDto.nrArfcn=nrArfcn;
		campaignEventsDto.nrCi=nrCi;
		campaignEventsDto.CallType = CallType;
		campaignEventsDto.longitude=longitude;
		campaignEventsDto.latitiude=latitiude;
		campaignEventsDto.generation=generation;
		campaignEventsDto.vc=vc;
		campaignEventsDto.RXSE=RXSE;
		campaignEventsDto.TXSE=TXSE;
		campaignEventsDto.TXSE=TXSE ;
		campaignEventsDto.RBDL_UL=RBDLUL ;
		campaignEventsDto.MAXRBDL_UL=MAXRBDLUL ;
		campaignEventsDto.Band=band ;
		campaignEventsDto.Rac=Rac  ;
		campaignEventsDto.Rrc= Rrc    ;
		campaignEventsDto.RegStatus=  RegStatus ;
		campaignEventsDto.RAT=  RAT ;
		campaignEventsDto.bcch=  bcch ;
		campaignEventsDto.RxLvl=  RxLvl ;
		campaignEventsDto.Tch=  Tch ;
		campaignEventsDto.rxq=  rxq ;
		campaignEventsDto.NOM=  nom ;
		campaignEventsDto.TimAdv=  timAdv ;
		campaignEventsDto.txpwrlvl=  txpwrlvl ;
		campaignEventsDto.FreqHopStatus=  FreqHopStatus ;
		campaignEventsDto.BSIC=  BSIC ;
		campaignEventsDto.uarfcn=  uarfcn ;
		campaignEventsDto.ecio=  ecio ;
		// This overwrites the psc assigned above with rscp1, so the DTO ends up with rscp1 in psc.
		// The database calls below still receive the original psc.
		campaignEventsDto.psc=  rscp1 ;
		campaignEventsDto.Rscp=  rscp ;
		campaignEventsDto.RSSITX=  RSSITX ;
		campaignEventsDto.SIB19=  SIB19 ;
		campaignEventsDto.BandWidth=  BandWidth ;
		campaignEventsDto.Dl=  Dl ;
		campaignEventsDto.Ul=  Ul ;
		campaignEventsDto.RI=  RI ;
		campaignEventsDto.SCID=  SCID ;
		campaignEventsDto.sinr=  sinr ;
		campaignEventsDto.txpwr=  txpwr ;
		campaignEventsDto.RSRPDIFF=  RSRPDIFF ;
		campaignEventsDto.SCELLRSRPDIFF=  SCELLRSRPDIFF ;
		campaignEventsDto.CA=  CA ;
		campaignEventsDto.SCNUM=  SCNUM ;
		campaignEventsDto.S1Band=  S1Band ;
		campaignEventsDto.S1Bw=  S1Bw ;
		campaignEventsDto.S1DL=  S1DL ;
		campaignEventsDto.S1PCI=  S1PCI ;
		campaignEventsDto.S1TM=  S1TM ;
		campaignEventsDto.S1RSRP=  S1RSRP ;
		campaignEventsDto.S1RSRQ=  S1RSRQ ;
		campaignEventsDto.S1SINR=  S1SINR ;
		campaignEventsDto.S2Band=  S2Band ;
		campaignEventsDto.S2Bw=  S2Bw ;
		campaignEventsDto.S2DL=  S2DL ;
		campaignEventsDto.S2PCI=  S2PCI ;
		campaignEventsDto.S2TM=  S2TM ;
		campaignEventsDto.S2RSRP=  S2RSRP ;
		campaignEventsDto.S2RSRQ=  S2RSRQ ;
		campaignEventsDto.S2SINR=  S2SINR ;
		campaignEventsDto.S3Band=  S3Band ;
		campaignEventsDto.S3Bw=  S3Bw ;
		campaignEventsDto.S3DL=  S3DL ;
		campaignEventsDto.S3PCI=  S3PCI ;
		campaignEventsDto.S3TM=  S3TM ;
		campaignEventsDto.S3RSRP=  S3RSRP ;
		campaignEventsDto.S3RSRQ=  S3RSRQ ;
		campaignEventsDto.S3SINR=  S3SINR ;
		campaignEventsDto.ENDCNr=  ENDCNr ;
		campaignEventsDto.scgFailureCauseNr=  scgFailureCauseNr ;
		campaignEventsDto.MSTCNr=  MSTCNr ;
		campaignEventsDto.BandNr=  BandNr ;
		campaignEventsDto.arfcnNr=  arfcnNr ;
		campaignEventsDto.pciNr=  pciNr ;
		campaignEventsDto.chbwNr=  chbwNr ;
		campaignEventsDto.bwpNr=  bwpNr ;
		campaignEventsDto.srb3Nr=  srb3Nr ;
		campaignEventsDto.ssbIndexNr=  ssbIndexNr ;
		campaignEventsDto.ssbRsrpNr=  ssbRsrpNr ;
		campaignEventsDto.scsNr=  scsNr ;
		campaignEventsDto.rsrpNr=  rsrpNr ;
		campaignEventsDto.rsrqNr=  rsrqNr ;
		campaignEventsDto.rssiNr=  rssiNr ;
		campaignEventsDto.avgRSRPNr=  avgRSRPNr ;
		campaignEventsDto.avgRSRQNr=  avgRSRQNr ;
		campaignEventsDto.antRsrpDiff=  antRsrpDiff ;
		campaignEventsDto.sinrNr=  sinrNr ;
		campaignEventsDto.riNr=  riNr ;
		campaignEventsDto.cqiNr=  cqiNr ;
		campaignEventsDto.actAntNr=  actAntNr ;
		campaignEventsDto.txPwrNr=  txPwrNr ;
		campaignEventsDto.enDCTotalTxPwr=  enDCTotalTxPwr ;
		campaignEventsDto.totalDownloadNr=  totalDownloadNr ;
		campaignEventsDto.totalUploadNr=  totalUploadNr ;
		campaignEventsDto.DownloadNr=  DownloadNr ;
		campaignEventsDto.DownloadLte=  DownloadLte  ;
		campaignEventsDto.uploadNr=  uploadNr  ;
		campaignEventsDto.uploadLte= uploadLte ;
		campaignEventsDto.mcsDlUlNr=  mcsDlUlNr ;
		campaignEventsDto.numLayerNr=  numLayerNr ;
		campaignEventsDto.dlBlerNr=  dlBlerNr ;
		campaignEventsDto.pdschSinrNr=  pdschSinrNr ;
		campaignEventsDto.drbTypeNr=  drbTypeNr;
		campaignEventsDto.wifiSSID=  wifiSSID;
		campaignEventsDto.wifiDistance=wifiDistance;
		campaignEventsDto.wifiFrequecny=  wifiFrequecny;
		campaignEventsDto.wifiRSSI= wifiRSSI;
		campaignEventsDto.wifiLinkSpeed=  wifiLinkSpeed;


		if(mDb != null){
			// The argument order must match the addCampaignEventRows parameter list exactly.
			// Almost every argument is a String, so the compiler will not catch a swapped pair.
			mDb.addCampaignEventRows( timeStamp,mLastCapturedCoordinate,mIteration,data,operator,operatorName,cid,eci,rncid,lac,rssi,psc,ecno,gsmArfcn,utmsArfcn,snr,rsrp,rsrq,pci,cqi,earfcn,nrCsiRsrp,nrCsiRsrq,nrCsiSinr,nrSsRsrp,nrSsRsrq,nrSsSinr,nrPci,nrArfcn,nrCi,longitude,latitiude,extra1,extra2,generation,campaignEventsDto.TestType,sinr,band,Dl+"_"+Ul,BandWidth,txpwr,vc,uarfcn,ecio,rscp1,rscp,bcch,RxLvl,rxq,txpwrlvl,RXSE,TXSE,RBDLUL,MAXRBDLUL,Rac,Rrc,RegStatus, RAT,Tch,nom,timAdv,FreqHopStatus, BSIC,RSSITX, SIB19, RI,SCID,RSRPDIFF,SCELLRSRPDIFF,CA,SCNUM,S1Band,S1Bw,S1DL,S1PCI,S1TM,S1RSRP,S1RSRQ,S1SINR,S2Band,S2Bw,S2DL,S2PCI,S2TM,S2RSRP,S2RSRQ,S2SINR,
					S3Band,S3Bw,S3DL,S3PCI,S3TM,S3RSRP,S3RSRQ,S3SINR, wifiSSID, wifiFrequecny, wifiDistance, wifiRSSI, wifiLinkSpeed, CallType, ENDCNr, scgFailureCauseNr, MSTCNr, BandNr, arfcnNr, pciNr, chbwNr, bwpNr, srb3Nr, ssbIndexNr,
					ssbRsrpNr, scsNr,  rsrpNr,  rsrqNr,  rssiNr,  avgRSRPNr, avgRSRQNr, antRsrpDiff, sinrNr, riNr,  cqiNr, actAntNr,
					txPwrNr,  enDCTotalTxPwr,  totalDownloadNr,  totalUploadNr,  DownloadNr, DownloadLte,
					uploadNr ,uploadLte,  mcsDlUlNr,  numLayerNr,  dlBlerNr,  pdschSinrNr, drbTypeNr, extra3, extra4, extra5, extra6, extra7, extra8,LTENBINonLTECellCount,LTEnFTMCount,ssid,operator1,latitude,longitude2,br,wifiBandRef,txPwr,txModeRef,txMcsRef,rxPwr);
			mDb.addCampaignEventRowsFailed( timeStamp,mLastCapturedCoordinate,mIteration,data,operator,operatorName,cid,eci,rncid,lac,rssi,psc,ecno,gsmArfcn,utmsArfcn,snr,rsrp,rsrq,pci,cqi,earfcn,nrCsiRsrp,nrCsiRsrq,nrCsiSinr,nrSsRsrp,nrSsRsrq,nrSsSinr,nrPci,nrArfcn,nrCi,longitude,latitiude,extra1,extra2,generation,campaignEventsDto.TestType,sinr,band,Dl+"_"+Ul,BandWidth,txpwr,vc,uarfcn,ecio,rscp1,rscp,bcch,RxLvl,rxq,txpwrlvl,RXSE,TXSE,RBDLUL,MAXRBDLUL,Rac,Rrc,RegStatus, RAT,Tch,nom,timAdv,FreqHopStatus, BSIC,RSSITX, SIB19, RI,SCID,RSRPDIFF,SCELLRSRPDIFF,CA,SCNUM,S1Band,S1Bw,S1DL,S1PCI,S1TM,S1RSRP,S1RSRQ,S1SINR,S2Band,S2Bw,S2DL,S2PCI,S2TM,S2RSRP,S2RSRQ,S2SINR,
					S3Band,S3Bw,S3DL,S3PCI,S3TM,S3RSRP,S3RSRQ,S3SINR, wifiSSID, wifiFrequecny, wifiDistance, wifiRSSI, wifiLinkSpeed, CallType, ENDCNr, scgFailureCauseNr, MSTCNr, BandNr, arfcnNr, pciNr, chbwNr, bwpNr, srb3Nr, ssbIndexNr,
					ssbRsrpNr, scsNr,  rsrpNr,  rsrqNr,  rssiNr,  avgRSRPNr, avgRSRQNr, antRsrpDiff, sinrNr, riNr,  cqiNr, actAntNr,
					txPwrNr,  enDCTotalTxPwr,  totalDownloadNr,  totalUploadNr,  DownloadNr, DownloadLte,
					uploadNr ,uploadLte,  mcsDlUlNr,  numLayerNr,  dlBlerNr,  pdschSinrNr, drbTypeNr, extra3, extra4, extra5, extra6, extra7, extra8,LTENBINonLTECellCount,LTEnFTMCount,ssid,operator1,latitude,longitude2,br,wifiBandRef,txPwr,txModeRef,txMcsRef,rxPwr);

		}else{
			// When mDb is null the row is dropped, and only this marker line is written to the
			// file.
			writeToFile("3033 mdb null");
		}

	}

	/**************************************************************************************************/

	public  Database mDb;

	private  AbstractTest mCurrentTest;
	private  boolean mIsAborted = false;

	public  int mIteration;

	/**
	 * Returns null when both sources give 0 for latitude or longitude, so a real fix on the
	 * equator or the prime meridian counts as no fix. The tracker's own values are tried before
	 * the Location object it returns.
	 */
	private CoOrdinatesAndAltitude getCurrentCoordinate_New() {



		LocationTracker locationTracker = new LocationTracker(mContext);
		// The log lines below dereference mLocation, so a null Location from the tracker throws
		// NullPointerException here, before the tracker's own values are even checked.
		Location mLocation = locationTracker.getLocation();
		uk.co.talridor.rantcell.freeapppro.common.Log.e("Latitude "+mLocation.getLatitude());
		uk.co.talridor.rantcell.freeapppro.common.Log.e("speed "+mLocation.getSpeed());
		if (locationTracker.getLongitude() != 0 && locationTracker.getLatitude() != 0) {
			return new CoOrdinatesAndAltitude(locationTracker.getLongitude() + "/" + locationTracker.getLatitude(), locationTracker.getAltitude(), locationTracker.getSpeed());
		} else if (mLocation.getLongitude() != 0 && mLocation.getLatitude() != 0) {
			return new CoOrdinatesAndAltitude(mLocation.getLongitude() + "/" + mLocation.getLatitude(), mLocation.getAltitude(), mLocation.getSpeed());
		}
		return null;

	}
}
