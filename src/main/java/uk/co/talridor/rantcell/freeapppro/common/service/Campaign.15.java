package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import com.google.gson.Gson;
import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.AlarmCallContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.ConnectionDetector;
import uk.co.talridor.rantcell.freeapppro.common.ServerStatus;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.EnvelopeDto;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.StreamTestDto;

public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {

    public int mIteration;
    public String upload;
    public String httpdownload;
    public String httpupload;
    public String campaignId;
    double latitude;
    double longitude;
    public String mobilenumber;
    public final Context mContext;
    public final CampaignConfig mConfig;

    public Database mDb;
    private final CallTestBinder mBinder;
    public final NetworkMonitor mNetworkMonitor;
    private final NetworkMonitor.NetworkStateListener mNetworkStateListener;
    private Handler mHandler;
    private boolean mUploadPref;
    private String mUploadUrl;
    public String download;
    private static final Gson gson = new Gson();
    private long mTestStartTime;
    public static String status;
    public   String streamteststatus;
    public  String videoresolution;
    private final AlarmCallContinuousBroadcastReceiver alarmcall ;
    private  boolean isStreamBuffering;

    private int level;
    private boolean canSendData;
    static String psc="UNKNOWN";

    private class StreamTestRecorder implements StreamTest.StreamTestListener {

        private  String longitude;
        private String latitude;
        public  long dlbyteratestream=0;
        String networkOperator;
        String networkOperatorName;
        String networkType;
        String networkData;
        String ip;
        String isp;
        String ispCity;
        String ispCountry;
        String ispRegion;
        String cid;
        String rnc;
        String lac;
        String rssi;
        String cdmaEcNo;
        String cdmaSnr;
        String cdmaRssi;
        String ltePci;
        String lteRsrp;
        String lteRsrq;
        String cdmaCellId;
        String psc;

        @Override
        public void onStreamStatus(final ProgressHandler.StreamTestStatus status) {
            mBinder.onStreamStatus(status);
            // A callback that is not BUFFERING clears the flag, so it only tracks the latest
            // status.
            isStreamBuffering = status.equals(ProgressHandler.StreamTestStatus.BUFFERING);
            if (mDb != null) {
                // Every status change is logged with the label from the previous callback, since
                // streamteststatus is only updated further down.
                addStreamCampaignEvent(campaignId,System.currentTimeMillis(),dlbyteratestream,streamteststatus,videoresolution
               );
            }
            // Each phase arms its own timeout alarm and cancels the ones it supersedes, so a
            // stalled phase fires its alarm while a phase that moved on does not.
            if (status.equals(ProgressHandler.StreamTestStatus.INITIALIZING))
            {
                alarmcall.SetIntializeTimeout(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                // level records the last phase reached (1 initializing, 2 loading, 3 playing) and
                // feeds the buffering label below.
                level = 1;
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.LOADING))
            {
                alarmcall.SetLoadingTimeout(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                level = 2;
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.BUFFERING))
            {
                // Buffering arms its own alarm but leaves the phase alarms running and does not
                // change level.
                alarmcall.SetBufferTimeout(mContext);
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.LOADED))
            {
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.INITIALIZED))
            {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
            }

            else if (status.equals(ProgressHandler.StreamTestStatus.PLAYING))
            {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
                level = 3;
            }
            else if (status.equals(ProgressHandler.StreamTestStatus.STOPPED))
            {
                alarmcall.CancelInitializingAlarm(mContext);
                alarmcall.CancelLoadingAlarm(mContext);
                alarmcall.CancelBufferingAlarm(mContext);
                alarmcall.CancelNetworkAlarm(mContext);
            }

            // CLOSING is still recorded as "PLAYING", and only CLOSED is recorded as "ENDED".
            if(status.equals(ProgressHandler.StreamTestStatus.CLOSING))
            {
                streamteststatus = "PLAYING";

            }
            else if(  status.equals(ProgressHandler.StreamTestStatus.CLOSED))
            {
                streamteststatus = "ENDED";
            }
            else if(  status.equals(ProgressHandler.StreamTestStatus.BUFFERING))
            {
                // Label the buffering by the phase it happened in
                  if ((level == 1)||level==0) {
                    streamteststatus = "INITIALIZING BUFFER";

                }
                else if (level == 2) {
                    streamteststatus = "LOADING BUFFERING";
                }
                else {
                    streamteststatus = status.toString();
                }

            }
            else {


                streamteststatus = status.toString();

            }

        }

        @Override
        public void onStreamVideoSize(final long size) {
        }

        @Override
        public void onStreamResolutionChanged(String size) {
            // The resolution is saved before the event is written, so the event carries the new
            // size.
            mBinder.onStreamResolutionChanged(size);
            videoresolution=size;
            addStreamCampaignEvent(campaignId,System.currentTimeMillis(),dlbyteratestream,streamteststatus,videoresolution);
        }

        @Override
        public void onStreamLagged(final long lagTime, final int totalLagCount) {
            mBinder.onStreamLagged(lagTime, totalLagCount);
        }



        @Override
        public void onStreamResult(final String status, final long videoDurationMs, final long avgBps, final long peakBps, final long totalBytes,
                                   final int mLagCount, final long mInit,final long load,final long lagtime,final long total,final long startlaunch, final long endtime) {

            // Without a database no result can be stored or read back, so nothing is forwarded or
            // logged and the handler gets no message 2.
            if ( mDb == null){
                return;
            }
            mBinder.onStreamResult(status,videoDurationMs, avgBps, peakBps, totalBytes, mLagCount,mInit,load,lagtime,total,startlaunch,endtime);
                      // Any status other than "OK" replaces the phase label, so the failure reason
                      // is what the later event records.
                      if(!status.equals("OK")) {

                          Campaign.this.streamteststatus = status;

                      }
            try {
                // A SecurityException here is turned into a toast asking for location permission.
                // Any other failure is only logged, and the result is still processed.
                mNetworkMonitor.addListener(mNetworkStateListener);
            }
            catch (SecurityException e) {
                Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d("NetworkMonitor", "Unexpected error: " + e.getMessage());
            }


            SharedPreferences deviceDetails = PreferenceManager.getDefaultSharedPreferences(mContext);


            final String ispCountrys = deviceDetails.getString("ISP_COUNTRY", "unknown");
            final String  ispdetails = deviceDetails.getString("ISP", "unknown");
            String ispCityDetail = deviceDetails.getString("ISP_CITY","unknown");
            String ipStatus = deviceDetails.getString("ISP_IP","unknown");
            final String ispregion = deviceDetails.getString("ISP_REGION","unknown");

            if (mNetworkMonitor.getMcc() != null && mNetworkMonitor.getMnc() != null) {
                networkOperator = mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc();
            }
            if (mNetworkMonitor.getOpName() != null) {
                networkOperatorName = mNetworkMonitor.getOpName();
            }
            if (mNetworkMonitor.getAdvanceNetworkType() != null) {
                networkType = mNetworkMonitor.getAdvanceNetworkType();
            }
            if (mNetworkMonitor.getAdvanceDataType() != null) {
                networkData = mNetworkMonitor.getAdvanceDataType();
            }

            // Blank or single-space preference values leave the previous field value in place. The
            // "unknown" default is treated as a real value.
            if (!ispdetails.equals("") && ! ispdetails.equals(" ")) {
                // ip takes the "ISP" preference and isp takes "ISP_IP", so each field holds the
                // other key's value.
                ip = ispdetails;
            }
            if (!ipStatus.equals(" ") && !ipStatus.equals("")) {
                isp = ipStatus;
            }
            if(!ispregion.equals(" ")&&!ispregion.equals("")){
                ispRegion =ispregion;
            }

            if(!ispCountrys.equals(" ")&&!ispCountrys.equals("")){
                ispCountry =ispCountrys;
            }
            if(!ispCityDetail.equals(" ")&&!ispCityDetail.equals("")){
                ispCity =ispCityDetail;
            }
            if(mNetworkMonitor.getRnCid()!=null){
                rnc=mNetworkMonitor.getRnCid();
            }
            if(mNetworkMonitor.getCid()!=null){
                cid=mNetworkMonitor.getCid();
            }
            // This writes the outer static psc because the inner field of the same name is hidden
            // here. The value is shared by all instances and survives across iterations.
            if(mNetworkMonitor.getPsc()!=null){
               psc=mNetworkMonitor.getPsc();
            }

            if(mNetworkMonitor.getLac()!=null){
                lac=mNetworkMonitor.getLac();

            }
            if(mNetworkMonitor.getRssi()!=null){
                rssi=mNetworkMonitor.getRssi();

            }

            if(mNetworkMonitor.getCDMARssi()!=null){
                cdmaRssi=mNetworkMonitor.getCDMARssi();


            }

            if(mNetworkMonitor.getCDMAEcno()!=null){
                cdmaEcNo=mNetworkMonitor.getCDMAEcno();

            }
            if(mNetworkMonitor.getCDMASnr()!=null){
                cdmaSnr=mNetworkMonitor.getCDMASnr();


            }
            if(mNetworkMonitor.getCDMACid()!=null){
                cdmaCellId=mNetworkMonitor.getCDMACid();


            }


            if(mNetworkMonitor.getlteRsrp()!=null){
                lteRsrp=mNetworkMonitor.getlteRsrp();

            }
            if(mNetworkMonitor.getlteRsrq()!=null){
                lteRsrq=mNetworkMonitor.getlteRsrq();

            }
            if(mNetworkMonitor.getltePCI()!=null){
                ltePci=mNetworkMonitor.getltePCI();

            }

            // A missing or empty coordinate becomes "0" so the extra string never holds null for
            // position.
            latitude  = mNetworkMonitor.getLat();
            if(latitude!=null&&!latitude.equalsIgnoreCase(""))
                latitude = mNetworkMonitor.getLat();
            else latitude="0";

            longitude = mNetworkMonitor.getLong();
            if(longitude!=null&&!longitude.equalsIgnoreCase(""))
                longitude = mNetworkMonitor.getLong();
            else longitude="0";
            Log.e("longitude in ping test:", longitude);

            // The progress label reads iteration over total, for example "3/10" for the third of
            // ten iterations.
            updateFloatingWindow("Stream Test",mIteration+"/"+mConfig.iterations,status);

            final long now = System.currentTimeMillis();
            // The same result goes to both the result table and the failed-result table, with a
            // single timestamp shared by them and by the event below.
            mDb.addStreamTestResult(mIteration, mTestStartTime, videoDurationMs, avgBps,peakBps, totalBytes, mLagCount, now,status,mInit,load,lagtime,total,startlaunch,endtime);
            mDb.addStreamTestResultFailed(mIteration, mTestStartTime, videoDurationMs, avgBps,peakBps, totalBytes, mLagCount, now,status,mInit,load,lagtime,total,startlaunch,endtime);
            addStreamCampaignEvent(campaignId,now,dlbyteratestream,streamteststatus,videoresolution);
            mDb.setVideoDuration(videoDurationMs);

            final EnvelopeDto env = new EnvelopeDto();
            String opName = mNetworkMonitor.getOpName();
            // Missing operator parts become "UNKNOWN", so the tag reads like "UNKNOWN" + "UNKNOWN"
            // + "_UNKNOWN" instead of containing null.
            if (opName == null || opName.equals("")) opName= "UNKNOWN";
            String oc = mNetworkMonitor.getMcc();
            if (oc==null) oc="UNKNOWN";
            String oc1 = mNetworkMonitor.getMnc();
            if (oc1==null) oc1="UNKNOWN";

            // This local hides the networkType field, so the field set above is not used in the
            // extra string.
            String networkType = oc+oc1+"_"+opName;
            String rutrace = mNetworkMonitor.getRnCid();
            String cid = mNetworkMonitor.getCid();
            String smodel = getDeviceName();
            String tac = mNetworkMonitor.getLac();
            String endRedirection = mNetworkMonitor.getPsc();
            String pci = mNetworkMonitor.getltePci();
            String techno = mNetworkMonitor.getAdvanceNetworkType();
            String signalStrength = mNetworkMonitor.getAdvanceDataType();

            // The fields are joined with "/" in a fixed order, and null values appear as the text
            // "null". The field order is what identifies each value, so reordering or inserting
            // fields shifts every later one.
            String extra = cid+"/"+rutrace+"/"+smodel+"/"+networkType+"/"+techno+"/"+tac+"/"+endRedirection+"/"+pci+"/"+signalStrength+"/"+mConfig.campaignName+"/"+download+"/"+upload+"/"+httpdownload+"/"+httpupload+"/"+mobilenumber+"/"+latitude+"/"+longitude;

            try {
                // The result is read back from the database instead of using the callback
                // arguments, so the envelope reflects the stored derived values such as the rating
                // and the resolution counts.
                final Database.StreamTestResult r = (Database.StreamTestResult) mDb.getResults(CampaignConfig.TestType.STREAM_TEST);
                final List<Database.StreamTestResult.StreamResult.StreamTestIteration> si = r.streamResult.iterations;

                if (r != null) {
                    env.StreamTest = new StreamTestDto();
                    // Iterations are 1-based while the list is 0-based. If the list has fewer than
                    // mIteration entries an exception is thrown, and the catch below still sends
                    // message 2.
                    final Database.StreamTestResult.StreamResult.StreamTestIteration i = si.get(mIteration - 1);

                    env.StreamTest.CampaignId = campaignId;
                    env.StreamTest.Iteration = i.iteration;
                    env.StreamTest.StartTime = i.starttime;
                    env.StreamTest.EndTime = i.endtime;
                    env.StreamTest.Status = i.status;

                    env.StreamTest.AvgBps =i.avgBps;
                    env.StreamTest.PeakBps = i.peakBps;
                    env.StreamTest.TotalBytes = i.totalBytes;
                    env.StreamTest.TotalTime = i.totalTime;
                    env.StreamTest.InitializedTime = i.launchtime;
                    env.StreamTest.LoadedTime = i.loadtime;
                    env.StreamTest.LagsTime = i.lagtime;
                    env.StreamTest.LagCounts = i.stallevent;
                    env.StreamTest.PerformanceRating = i.perfomanceRatingString;
                    env.StreamTest.SmallResolutionCount = i.res240;
                    env.StreamTest.MediumResolutionCount = i.res360;
                    env.StreamTest.LargeResolutionCount = i.res480;
                    env.StreamTest.Hd720ResolutionCount = i.res720;
                    env.StreamTest.Hd1080ResolutionCount = i.res1080;
                    env.StreamTest.HighResolutionCount =i.resHigh;
                    env.StreamTest.ExtraData = extra;

                }

                // The serialized string is not kept, so this line has no lasting effect on env.
                gson.toJson(env);

                // With no stored address the URL starts with "null".
                final String cs= ApplicationSettings.getPref("url_address",null);
                mUploadUrl = cs+"/service/testresults";

                // Message 2 is sent on every path that reaches this point, including the exception
                // path, so the campaign loop moves to its next step whatever the upload setting or
                // outcome.
                if (mUploadPref) {

                    mHandler.sendEmptyMessage(2);
                    if(ConnectionDetector.getInstance(mContext).isOnline()&&(ServerStatus.getInstance(mContext).isRunning())) {
                        if (canSendData) {

                        }
                    }
                }
                else mHandler.sendEmptyMessage(2);

            } catch (final Exception e) {
                // Any failure building the envelope is logged under this tag, and the iteration is
                // still advanced.
                uk.co.talridor.rantcell.freeapppro.common.Log.e("Campaign.onStreamResults(): JSON Exception;", e);
                mHandler.sendEmptyMessage(2);
            }
        }
    }
}
