package uk.co.talridor.rantcell.freeapppro.common.service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.dto.CoOrdinatesAndAltitude;
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebview.HttpWebViewTestRecorder;
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebview.HttpWebViewTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfService;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfTestRecorder;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

/**
 * Runs a campaign on its own HandlerThread: it walks the configured test types once per iteration,
 * builds one test at a time and records network and location changes while the campaign runs.
 */
public class Campaign extends HandlerThread implements Handler.Callback ,LocationListener {
    public final Context mContext;
    public final CampaignConfig mConfig;
    private final CallTestBinder mBinder;
    private final Handler mServiceHandler;
    private Handler mHandler;
    private AbstractTest mCurrentTest;
    private long mTestStartTime;
    private Iterator<CampaignConfig.TestType> mTestTypeIter;
    private boolean mIsAborted;
    private boolean mIsForceclosed;
    public int mIteration;
    private int level;
    /**
     * Keeps track of network information changes while the campaign is running.
     */
    public final NetworkMonitor mNetworkMonitor;
    private final NetworkMonitor.NetworkStateListener mNetworkStateListener;

    public Database mDb;
    public String streamteststatus;

    /**
     * Tries the gps, network and passive providers in that order and returns the first result it
     * gets, or null if none of these providers exists.
     */
    private CoOrdinatesAndAltitude getCurrentCoordinate() {
        CoOrdinatesAndAltitude result = null;
        double lng = 0.0;
        double lat = 0.0;
        double height = 0.0;
        double speed = 0.0;

        /**
         * The providers are defined as such in order to keep the priority of the providers
         */
        final String[] PROVIDERS = { "gps", "network", "passive" };

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String providerStr : PROVIDERS)
        {
            try
            {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                criteria.setCostAllowed(true);

                // A provider missing on this device is skipped, and the next one is tried.
                LocationProvider provider = locationManager.getProvider(providerStr);
                if (provider == null)
                {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider.getName());
                // If reading the location fails, the error is logged and the values read so far
                // are kept. They start at 0.0.
                try{
                    lng = location.getLongitude();
                    lat = location.getLatitude();
                    height = location.getAltitude();
                    speed = location.getSpeed();

                }
                catch(Exception e)
                {
                    Log.d("Campaign","getCurrentCoordinate: "+e.getMessage()+" Provider Name:  "+provider.getName());
                }

                String coOrdinateString = lat + "/" + lng;

                // A result is built whenever the provider exists, so the loop stops at the first
                // provider that is present.
                result = new CoOrdinatesAndAltitude(coOrdinateString, height,speed);
                locationManager = null;
            }
            catch (Exception e)
            {
                uk.co.talridor.rantcell.freeapppro.common.Log.w(String.format("getCurrentCoordinate(): Exception getting coordinates; provider = %s", providerStr), e);
            }
            if (result != null)
            {
                break;
            }
        }

        return result;
    }

    /**
     * Marks the campaign as aborted. If a test is running, the campaign is not closed here; that
     * test is told to abort instead. With no test running, the campaign closes at once.
     */
    private void handleAbortCampaign() {
        mIsAborted = true;
        if (mCurrentTest != null) {
            // The toast is posted through mServiceHandler so it is not shown from this campaign
            // thread.
            mServiceHandler.post(() ->
                    Toast.makeText(mContext.getApplicationContext(), R.string.aborting_campaign, Toast.LENGTH_SHORT).show()
            );

            mCurrentTest.abort();
        }
        else {

            closeCampaign(R.string.campaign_aborted);
        }
    }

    private void continueBeginCampaign() {
        // here a new iteration is started, then its first test is run
        nextIteration();

        // Sends message 2 on mHandler, so the first test of the iteration starts from the handler
        // loop and not within this call.
        mHandler.sendEmptyMessage(2);
    }

    private void runNextTest() {
        // When the current iteration's tests are all used, this moves to the next iteration. Once
        // mConfig.iterations is reached, nextIteration changes nothing and no new test type is
        // chosen.
        if (!mTestTypeIter.hasNext()) { // still going past the first iteration
            nextIteration();
        }
        // Runs before the new test type is chosen, so every test starts from a freshly set
        // handover value.
        initializeHandoverValue();

        if (mTestTypeIter.hasNext()) {
            switch (mTestTypeIter.next()) {
                case PING_TEST:
                    mCurrentTest = new PingTest(mConfig.pingHost, mConfig.pingPacketSize,
                            new PingTestRecorder());
                    break;

                case SPEED_TEST:
                    Log.d("Campaign", "runNextTest: ");

                    mCurrentTest = new SpeedTest(mConfig.ftpServer, mConfig.ftpUser,
                            mConfig.ftpPassword, mConfig.ftpFilePath,
                            mConfig.ftpFileSize, mConfig.ftpConnections, mConfig.ftpStopTime,mConfig.isDefaultFTPServer,
                            new AppDetails(mContext).getPreFix(),new SpeedTestRecorder());
                    break;

                case CALL_TEST:
                    SharedPreferences sharedPreferencesTemp=PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                    boolean isDsNumber=sharedPreferencesTemp.getBoolean("DSEnabledCCT",false);
                    boolean isDefaultSM=sharedPreferencesTemp.getBoolean("EnabledCCT",false);
                    sharedPreferencesTemp.getString("DSlist","");

                    if(mConfig.phoneNumber.contains(",")&&isDefaultSM) {
                        // cycle through the comma-separated numbers, one per call test
                        StringTokenizer st1 = new StringTokenizer(mConfig.phoneNumber, ",");


                        ArrayList<String> arrayList = new ArrayList<String>();
                        while (st1.hasMoreTokens()) {
                            arrayList.add(st1.nextToken());
                        }
                        int totalCount = sharedPreferencesTemp.getInt("TotalCount", 0);
                        int numberNeedToBeSelected=sharedPreferencesTemp.getInt("NumberNeedtoBeSelected",0);
                        if (totalCount == 0) {
                            totalCount = arrayList.size();
                            numberNeedToBeSelected=0;
                        } else {
                            if(numberNeedToBeSelected>=arrayList.size()){
                                // Pulls a stored index that is past the end of the list back
                                // inside it. For example, 3 numbers with 1 call left gives index 3
                                // - 1 = 2.
                                numberNeedToBeSelected=arrayList.size()-totalCount;
                            }
                        }
                        // Rotates through the comma-separated numbers, one per call test. For
                        // "a,b,c": with TotalCount 0 it becomes 3 and index 0 calls a, saving
                        // index 1 and count 2. The next runs call b (index 2, count 1), then c
                        // (index 3 wraps to 0, count 0). At count 0 the cycle starts again from
                        // the first number.
                        mCurrentTest = new CallTest(arrayList.get(numberNeedToBeSelected), mConfig.callDuration, mContext,
                                new CallTestRecorder());
                        numberNeedToBeSelected=numberNeedToBeSelected+1;
                        if(numberNeedToBeSelected==arrayList.size()){
                            numberNeedToBeSelected=0;
                        }
                        totalCount = totalCount - 1;
                        SharedPreferences sharedPreferences = PreferenceManager.
                                getDefaultSharedPreferences(mContext.getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("NumberNeedtoBeSelected", numberNeedToBeSelected);
                        editor.putInt("TotalCount", totalCount);
                        editor.apply();
                    }else if(isDsNumber){
                        SharedPreferences defaultSharedPreferences=PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                        int totalCount = defaultSharedPreferences.getInt("DSTotalCount", 0);
                        if(isDsNumber) {
                            if (totalCount > 0) {
                                uk.co.talridor.rantcell.freeapppro.common.Log.i("INVOKED--------------1--");
                                if (isDsNumber) {
                                    // Each DSlist entry is split on "-" into a key and a value.
                                    // The LinkedHashMap keeps the keys in list order, so the saved
                                    // index picks the same key every time. A repeated key keeps
                                    // its first position and takes the last value. An entry
                                    // without "-" throws while it is being split.
                                    StringTokenizer st1 = new StringTokenizer(defaultSharedPreferences.getString("DSlist",""), ",");
                                        List<String> list = null;
                                        ArrayList<String> arrayList = new ArrayList<String>();
                                        HashMap<String, String> hashMap = new LinkedHashMap<>();
                                        while (st1.hasMoreTokens()) {
                                        String data = st1.nextToken();
                                        String[] dataArray = data.split("-");
                                        hashMap.put(dataArray[0], dataArray[1]);
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        list = hashMap.keySet().stream()
                                                .collect(Collectors.toList());
                                    }
                                    int numberNeedToBeSelected = defaultSharedPreferences.getInt("DSNumberNeedtoBeSelected", 0);
                                    SharedPreferences sharedPreferences = PreferenceManager.
                                            getDefaultSharedPreferences(mContext.getApplicationContext());
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // The index and count are written back as they were read, so
                                    // every call test in this mode dials the same entry.
                                    editor.putInt("DSNumberNeedtoBeSelected", numberNeedToBeSelected);
                                    editor.putInt("DSTotalCount", totalCount);
                                    // DSDN holds the value that belongs to the chosen key, and the
                                    // key itself becomes the number to call.
                                    editor.putString("DSDN", hashMap.get(list.get(numberNeedToBeSelected)));
                                    editor.apply();
                                    uk.co.talridor.rantcell.freeapppro.common.Log.e("IN----1---"+numberNeedToBeSelected+hashMap.get(list.get(numberNeedToBeSelected)));
                                    mConfig.phoneNumber = list.get(numberNeedToBeSelected);
                                    SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy_HH.mm");
                                    String date = df.format(new Date());

                                    // The name becomes DScn, then "_", the number, "_" and the
                                    // time, for example "name_123_05032024_14.30".
                                    mConfig.campaignName = defaultSharedPreferences.getString("DScn", "")+ "_" + (list.get(numberNeedToBeSelected)) + "_" + date;

                                    mCurrentTest = new CallTest(list.get(numberNeedToBeSelected), mConfig.callDuration, mContext,
                                            new CallTestRecorder());
                                }
                            } else {
                                // When DSTotalCount is 0 the stored DS state is cleared, so the
                                // next call test reads DSEnabledCCT as false.
                                SharedPreferences sharedPreferences = PreferenceManager.
                                        getDefaultSharedPreferences(mContext.getApplicationContext());
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("DSEnabledCCT", false);
                                    editor.putString("DSDN", "");
                                    editor.putInt("DSNumberNeedtoBeSelected", 0);
                                    editor.putInt("DSTotalCount", 0);
                                    editor.apply();

                                }
                            }



                    }else{
                        // Clears any leftover DS state before a plain call to mConfig.phoneNumber,
                        // so a later call test does not reuse an old DS selection.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("DSDN", "");
                            editor.putBoolean("DSEnabledCCT", false);
                            editor.putInt("DSNumberNeedtoBeSelected", 0);
                            editor.putInt("DSTotalCount", 0);
                            editor.apply();
                            mCurrentTest = new CallTest(mConfig.phoneNumber, mConfig.callDuration, mContext,
                                new CallTestRecorder());
                    }
                    updateFloatingWindow("Call Test", (mIteration + "/" + mConfig.iterations), "Call test in progress for (secs) " + mConfig.callDuration);
                    break;
                case HTTPSPEED_TEST:
                    mCurrentTest = new HttpSpeedTest(mContext, mConfig.httpServer,mConfig.httpConnections,
                            mConfig.httpStopTime,mConfig.httpUploadFileSize,mConfig.httpUploadServer,new HttpSpeedTestRecorder());
                    break;

                case SMS_TEST:
                    mCurrentTest = new SmsTest(mConfig.smsPhoneNumber, mConfig.smsWaitDuration, mContext,
                            new SmsTestRecorder());
                    updateFloatingWindow("SMS Test", (mIteration + "/" + mConfig.iterations), "Sms test " + mConfig.smsWaitDuration + " secs wait time");

                    break;

                case STREAM_TEST:
                    // A stream test is not built after an abort or force close.
                    if(!mIsAborted && !mIsForceclosed){

                streamteststatus ="INITIALIZING";

                    level=0;
                    // Only the StreamTest receives this flag, and it is true only in the final
                    // iteration.
                    boolean isLastIteration = mIteration==mConfig.iterations;

                    if(mConfig.streamRes != null) {
                        mCurrentTest = new UrlStreamTest(mContext, mConfig.streamRes, mConfig.streamUrl,
                                new UrlStreamTestRecorder());
                    }
                    else
                    {
                        mCurrentTest = new StreamTest(mContext, isLastIteration, mConfig.streamUrl,
                                new StreamTestRecorder());
                    }
                    }
                    break;


                case WEB_TEST:
                    mCurrentTest = new HttpWebViewTestService(mConfig.webtestURL, new HttpWebViewTestRecorder(mBinder, mHandler, mDb, mIteration,this), mContext.getApplicationInfo().uid);
                    break;
            case IPERF_TEST:
                // The iperf test is given the configured duration plus 3.
                mCurrentTest = new IperfService(mConfig.iperfUrl, mConfig.iperfDuration + 3, mContext, new IperfTestRecorder(mBinder,mHandler,this), mConfig.isUploadSelectedForIperf, mConfig.iperfIsUDPSelected, mConfig.iperfBandwidth,mConfig.iperfport);
                break;
            default:
                throw new IllegalStateException("Invalid test type");
        }
        }

        // The start time is set after the test is built and just before it runs, so it excludes
        // the time spent setting the test up.
        mTestStartTime = System.currentTimeMillis();

        if(mCurrentTest!=null){
            mCurrentTest.run();
        }
    }

    private void nextIteration() {
        // The iteration count never goes past mConfig.iterations. Each new iteration starts a
        // fresh iterator over the configured tests.
        if (mIteration < mConfig.iterations) {
            mIteration++;
            uk.co.talridor.rantcell.freeapppro.common.Log.e("nextIteration: "+mIteration);

            mTestTypeIter = getTestsIterator();

            // The binder is told about the iteration only after the iterator is ready.
            mBinder.onNewIteration(mIteration);
        }
    }
    private void startNetworkMonitor(){
            // A missing location permission only shows a toast. Any other error is logged, and the
            // starting network values below are still recorded.
            try {
                mNetworkMonitor.addListener(mNetworkStateListener);
            } catch (SecurityException e) {
                Toast.makeText(mContext, "Please grant location permissions to use this feature", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d("NetworkMonitor", "Unexpected error: " + e.getMessage());
            }

        // Each ISP value falls back to "unknown" when it has not been stored.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String ISP_COUNTRY = mPreferences.getString("ISP_COUNTRY", "unknown");
        String ISP = mPreferences.getString("ISP", "unknown");
        String ISP_CITY = mPreferences.getString("ISP_CITY", "unknown");
        String ISP_IP = mPreferences.getString("ISP_IP", "unknown");
        String ISP_REGION = mPreferences.getString("ISP_REGION", "unknown");
        // Saves the network state as it stands when the campaign starts, so later changes have a
        // starting point.
        if (mDb != null) {
            mDb.addNetworkParameterChange("OPERATORNAME", mNetworkMonitor.getOpName());
            mDb.addNetworkParameterChange("NETWORKTYPE", mNetworkMonitor.getAdvanceNetworkType());
            mDb.addNetworkParameterChange("OPERATOR", mNetworkMonitor.getMcc() + mNetworkMonitor.getMnc());
            mDb.addNetworkParameterChange("RNCID", mNetworkMonitor.getRnCid());
            mDb.addNetworkParameterChange("CID", mNetworkMonitor.getCid());
            mDb.addNetworkParameterChange("ECID", mNetworkMonitor.getCid());
            mDb.addNetworkParameterChange("LAC", mNetworkMonitor.getLac());
            mDb.addNetworkParameterChange("PSC", mNetworkMonitor.getPsc());
            mDb.addNetworkParameterChange("RSSI", mNetworkMonitor.getRssi());
            mDb.addNetworkParameterChange("DATA", mNetworkMonitor.getAdvanceDataType());
            mDb.addNetworkParameterChange("cdmaRSSI", mNetworkMonitor.getCDMARssi());
            mDb.addNetworkParameterChange("cdmaEcNo", mNetworkMonitor.getCDMAEcno());
            mDb.addNetworkParameterChange("cdmaSNR", mNetworkMonitor.getCDMASnr());
            mDb.addNetworkParameterChange("cdmaCellID", mNetworkMonitor.getCDMACid());
            mDb.addNetworkParameterChange("ltePCI", mNetworkMonitor.getltePCI());
            mDb.addNetworkParameterChange("SNR", mNetworkMonitor.getMlteSnr());
            mDb.addNetworkParameterChange("lteRSRP", mNetworkMonitor.getlteRsrp());
            mDb.addNetworkParameterChange("lteRSRQ", mNetworkMonitor.getlteRsrq());
            mDb.addNetworkParameterChange("ISP", ISP_IP);
            mDb.addNetworkParameterChange("ISP_IP", ISP);
            mDb.addNetworkParameterChange("ISP_REGION", ISP_REGION);
            mDb.addNetworkParameterChange("ISP_COUNTRY", ISP_COUNTRY);
            // A city stored as a single space is saved as "unknown".
            if (ISP_CITY.equals(" ")) {
                mDb.addNetworkParameterChange("ISP_CITY", "unknown");
            } else {
                mDb.addNetworkParameterChange("ISP_CITY", ISP_CITY);
            }
            mDb.addNetworkParameterChange("LATITUDE", mNetworkMonitor.getLat());
            mDb.addNetworkParameterChange("LONGITUDE", mNetworkMonitor.getLong());
        }

    }

    /**
     * Calls the reset hook on port 9000 of the iperf host for the configured iperf port.
     */
    private void httpconnection()
    {

        HttpURLConnection urlConnection =null;
        try {
            URL iperfControllerUrl = new URL("http://"+mConfig.iperfUrl+":9000/hooks/reset-iperf?port="+mConfig.iperfport);
            uk.co.talridor.rantcell.freeapppro.common.Log.e("Webhooks"+iperfControllerUrl.toString());
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(iperfControllerUrl.openConnection());
            InputStream in = urlConnection.getInputStream();
            InputStreamReader isw = new InputStreamReader(in);
            // Reading one character makes the request actually happen. The content of the response
            // is not used.
            isw.read();

        }
        catch (Exception ex) {


        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
