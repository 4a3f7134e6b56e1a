package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.preference.PreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import uk.co.talridor.rantcell.freeapppro.common.AlarmContinuousBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;

/**
 * FCM Firebase cloud messaging services
 */

public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {

    private AlarmContinuousBroadcastReceiver continuousAlarm;
    private Context mContext;
    private NetworkMonitor mNetworkMonitor;
    private CampaignConfig m2gConfig;
    private CampaignConfig m3gConfig;
    private CampaignConfig m4gConfig;
    Intent innew;
    private boolean mRunning;
    private CampaignConfig mConfig;
    private Handler handler;
    /**
     * This field is static, so its value is shared by every instance of the handler. It is the
     * prefix of every campaign name built here.
     */
    static String inComingCampaignName;

// Auto command to change technology

    public void changetechnology(final String technolgyRequest) {
        final class ChangeTechnology extends AsyncTask<Void, Void, String>
        {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The 30-second wait runs inside doInBackground, so it holds an AsyncTask
                    // worker thread and not the main thread. Nothing happens until the wait ends,
                    // and only an "auto" request does anything.
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (null != technolgyRequest && technolgyRequest.equals("auto")) {
                    SharedPreferences getDeviceMode = PreferenceManager.getDefaultSharedPreferences(mContext);
                    boolean enableCCT = getDeviceMode.getBoolean("EnabledCCT", false);
                    // The stored index defaults to 0 and is used without a range check when a
                    // number is picked from the list.
                    int PhoneNumberIndexPosition = getDeviceMode.getInt("NumberNeedtoBeSelected", 0);
                    if (enableCCT) {
                    /*
                     * seperate phonenumber from phone number list
                     */
                        if (mConfig.phoneNumber.contains(",")) {
                            // StringTokenizer skips empty tokens, so "111,,222" gives a list of
                            // two numbers. The stored index refers to this list, not to the raw
                            // comma positions.
                            StringTokenizer tokens = new StringTokenizer(mConfig.phoneNumber, ",");
                            List<String> phoneNumberArray = new ArrayList<>();
                            while (tokens.hasMoreTokens()) {

                                phoneNumberArray.add(tokens.nextToken());
                            }
                            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                            Date date = new Date();
                            String DateStamp = dateFormat.format(date);
                            // The name is the incoming campaign name, "_", the chosen number, "_",
                            // and the stamp. The "ddMMyyyy_HH.mm" stamp is always 14 characters: 8
                            // digits of date, "_", then the 24-hour time as HH.mm.
                            mConfig.campaignName = inComingCampaignName + "_" + phoneNumberArray.get(PhoneNumberIndexPosition) + "_" + DateStamp;
                        } else {

                            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                            Date date = new Date();
                            String DateStamp = dateFormat.format(date);
                            // A single number with no comma uses the same "_AUTO_" name as the
                            // non-CCT path, so the number does not appear in the name.
                            mConfig.campaignName = inComingCampaignName +"_AUTO_"+ DateStamp;
                            }
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                        Date date = new Date();
                        String DateStamp = dateFormat.format(date);
                        mConfig.campaignName = inComingCampaignName +"_AUTO_"+ DateStamp;
                    }
                    
                    // The flag is set before startTest, so the 2G, 3G and 4G tasks that check
                    // mRunning do not start a second test.
                    mRunning = true;
                    startTest(mConfig);

                }
        return null;
    }
}
        // Each call creates and runs a separate task, so repeated calls queue separate waits.
        new ChangeTechnology().execute();
        }

// Auto command to change technology to 2G
        
public void changetechnology2G() {

final class ChangeTechnology2G extends AsyncTask<Void, Void, String>
{

    @Override
    protected String doInBackground(Void... params) {
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // The 60-second wait comes first. Both branches then start a 2G-config test if none is
        // running. The branch for a missing 2G network adds "_2GTF_" to the name instead of "_2G_"
        // and also shows a toast.
        if (mNetworkMonitor.is2G()) {

            // mRunning is set before the intent is restored, so later calls skip starting a test.
            // No code here sets it back to false, even when no test starts.
            if (!mRunning) {

                mRunning = true;

                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                Date date = new Date();
                String DateStamp = dateFormat.format(date);

                // If parsing throws, the exception is only printed. The innew field then keeps
                // whatever value it already held, and that value is used below.
                try {
                    innew = restoreContinuousIntent(mContext);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (innew != null) {

                    m2gConfig = restoreContinuousTest2gConfig(innew);
                    m2gConfig.campaignName = inComingCampaignName + "_2G_" + DateStamp;
                    startTest(m2gConfig);
                }
            }
        } else {

            if (!mRunning) {

                mRunning = true;

                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                Date date = new Date();
                String DateStamp = dateFormat.format(date);

                try {
                    innew = restoreContinuousIntent(mContext);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (innew != null) {

                    m2gConfig = restoreContinuousTest2gConfig(innew);
                    m2gConfig.campaignName = inComingCampaignName + "_2GTF_" + DateStamp;
                    startTest(m2gConfig);
                }
            }
            showToast("2G network is not available");
        }
        return null;
    }
}
        new ChangeTechnology2G().execute();



        }

// Auto command to change technology to 3G

public void changetechnology3G() {
        final class ChangeTechnology3G extends AsyncTask<Void, Void, String>
        {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // This has the same structure as the 2G task: wait 60 seconds, then use the 3G
                // config. A missing network gives the "_3GTF_" name and a toast.
                if (mNetworkMonitor.is3G()) {
                    if (!mRunning) {
                        mRunning = true;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                        Date date = new Date();
                        String DateStamp = dateFormat.format(date);
                        try {
                            innew = restoreContinuousIntent(mContext);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if (innew != null) {

                            m3gConfig = restoreContinuousTest3gConfig(innew);
                            m3gConfig.campaignName = inComingCampaignName + "_3G_" + DateStamp;
                            startTest(m3gConfig);
                        }
                    }
                } else {
                    if (!mRunning) {

                        mRunning = true;

                        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                        Date date = new Date();
                        String DateStamp = dateFormat.format(date);

                        try {
                            innew = restoreContinuousIntent(mContext);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if (innew != null) {

                            m3gConfig = restoreContinuousTest3gConfig(innew);
                            m3gConfig.campaignName = inComingCampaignName + "_3GTF_" + DateStamp;
                            startTest(m3gConfig);
                        }
                    }


                    showToast("3G network is not available!");
                }
                return null;
            }
        }
        new ChangeTechnology3G().execute();
        }

// Auto command to change technology to 4G

public void changetechnology4G() {

final class ChangeTechnology4G extends AsyncTask<Void, Void, String>
{
    @Override
    protected String doInBackground(Void... params) {
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // This has the same structure as the 2G task: wait 60 seconds, then use the 4G config. A
        // missing network gives the "_4GTF_" name and a toast.
        if (mNetworkMonitor.is4G()) {
            if (!mRunning) {
                mRunning = true;
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                Date date = new Date();
                String DateStamp = dateFormat.format(date);

                try {
                    innew = restoreContinuousIntent(mContext);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (innew != null) {

                    m4gConfig = restoreContinuousTest4gConfig(innew);
                    m4gConfig.campaignName = inComingCampaignName + "_4G_" + DateStamp;
                    startTest(m4gConfig);
                }
            }
        } else {
            if (!mRunning) {

                mRunning = true;
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HH.mm");
                Date date = new Date();
                String DateStamp = dateFormat.format(date);
                try {
                    innew = restoreContinuousIntent(mContext);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (innew != null) {

                    m4gConfig = restoreContinuousTest4gConfig(innew);
                    m4gConfig.campaignName = inComingCampaignName + "_4GTF_" + DateStamp;
                    startTest(m4gConfig);
                }
            }
            showToast("4G network is not available!");
        }
        return null;
    }
}
        new ChangeTechnology4G().execute();

        }

// Auto command to check & change Next technology

private void checkNextTest() {

        SharedPreferences get2gCampaign = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean get2gBool = get2gCampaign.getBoolean("2gTechnologyRan", false);

        SharedPreferences get3gCampaign = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean get3gBool = get3gCampaign.getBoolean("3gTechnologyRan", false);

        SharedPreferences get4gCampaign = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean get4gBool = get4gCampaign.getBoolean("4gTechnologyRan", false);

        SharedPreferences getNT = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default is the text "null", not a null reference, so equals below is always called
        // on a string.
        String networkTest = getNT.getString("currentNetworkTest", "null");

        // The next test is chained only when the current network test is "OtherNetworks".
        if (networkTest.equals("OtherNetworks")) {
        /*
                     * continue with the next test
                     */
        if (!get2gBool || !get3gBool || !get4gBool) {
        try {
        innew = restoreContinuousIntent(mContext);
        } catch (URISyntaxException e) {
        e.printStackTrace();
        }
        // When restoring throws, innew still holds its earlier value, and the extras are read from
        // that value.
        Bundle extras = innew.getExtras();

        if (extras != null) {


        String mRequest = extras.getString("Request");

        if (mRequest != null) {
        if (mRequest.equals("ContinuousTest")) {
        // A stored "ContinuousTest" request is changed to "StartContinuousTest" before the intent
        // is passed on. Other request values are passed on unchanged.
        innew.removeExtra("Request");
        innew.putExtra("Request",
        "StartContinuousTest");
        }

        }
        // This runs only when the intent has extras. An intent without extras is not passed on.
        continuousAlarm.runContinuousTest(mContext,
        innew);
        }
        }
        }
        }

    /**
     * This rebuilds the last continuous-test intent from its URI string in the default
     * preferences.
     */
    public Intent restoreContinuousIntent(Context context)
            throws URISyntaxException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored, the default is a single space and not an empty string. That
        // space is what Intent.getIntent is given to parse.
        String intentString = preferences.getString(
                "lastcontinuosIntent", " ");
        return Intent.getIntent(intentString);
        }

    }
