package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.preference.PreferenceManager;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class Campaign extends HandlerThread implements Handler.Callback, LocationListener {
    public final Context mContext;
    public final CampaignConfig mConfig;
    public Database mDb;
    private int mErrId;
    static boolean campaignNotClosed = true;
    static boolean abortRequested = false;
    private static boolean canOpen = false;
    private final int SCAN_TIMEOUT = Utils.samplingInterval;
    private waitThread mWaiter;

    private class EventLoggerThread extends Thread {
        private boolean bLoop = true;
        private int checkValueDumpSys = 0;
        private Campaign campaign;

        public EventLoggerThread(Campaign campaign) {
            this.campaign = campaign;
        }

        @Override
        public void run() {
            // Each pass sleeps one sampling interval first, so the first dynamic-event update
            // comes one interval after start, and an interrupt during the sleep ends the loop.
            while(bLoop) {
                try {
                    sleep(SCAN_TIMEOUT);
                    // The counter only grows; with the check "% 5 == 0" the relaunch is tried on
                    // passes 5, 10, 15 and so on, about every five sampling intervals.
                    checkValueDumpSys++;
                    long t1 = System.currentTimeMillis();
                    if (campaignNotClosed) {
                        campaign.updateDynamicEvents();
                    } else {
                        writeToFile("Campaign closed 4703");
                    }


                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    boolean isServiceModeCheck = preferences.getBoolean("ServiceModePref", false);

                    // Service mode upkeep is skipped for stream tests; any pass without service
                    // mode, with a closed campaign or with a stream test closes the service mode
                    // app.
                    if (isServiceModeCheck && campaignNotClosed && !mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {

                        // Every fifth pass, reopen the service mode app if it is no longer in front
                        if (checkValueDumpSys % 5 == 0 && canOpen) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                // On Q and later the focused package is read from mCallingPackage,
                                // and the service mode app is relaunched by secret-code broadcast
                                // only when it is not already in front and no abort is pending;
                                // createClick runs only when that broadcast succeeds.
                                CommandResult activityStatus = Shell.SU.run("dumpsys activity activities | head -15 | grep \"mCallingPackage\"");

                                if (activityStatus.isSuccessful()
                                        && !activityStatus.getStdout().contains("com.sec.android.RilServiceModeApp")
                                        && !abortRequested
                                        && Shell.SU.run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://0011 com.sec.android.RilServiceModeApp")
                                        .isSuccessful()) {
                                    createClick();
                                }
                            } else {
                                // Before Q the focused activity name is taken as the fifth
                                // dot-separated field of the mFocusedActivity line, cut at the
                                // first space, and compared as a whole string with
                                // "ServiceModeApp".
                                CommandResult activityStatus = Shell.SU.run("dumpsys activity activities | grep \"mFocusedActivity\" | cut -d . -f 5 | cut -d ' ' -f 1");
                                if (activityStatus.isSuccessful()) {
                                    writeToFile("Testing :- " + activityStatus.getStdout());
                                    if (!activityStatus.getStdout().equals("ServiceModeApp") && !abortRequested) {
                                        Shell.SU.run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://0011");
                                    }
                                }

                            }
                        }
                    } else {
                        // Leaving service mode clears canOpen, so the periodic relaunch stays off
                        // until something sets it true again.
                        canOpen = false;
                        closeServiceMode();
                    }

                    uk.co.talridor.rantcell.freeapppro.common.Log.d("EventLoggerThread.run(): time taken = " + (System.currentTimeMillis() - t1));
                } catch(InterruptedException ie) {
                    // Any other exception is logged and the loop goes on, so only an interrupt or
                    // shutdown stops the thread.
                    bLoop = false;
                } catch (Exception e) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("EventLoggerThread.run(): Exception: ", e);
                }
            }
            uk.co.talridor.rantcell.freeapppro.common.Log.d("EventLoggerThread.run(): Escaped the loop; thread exiting...");
        }

        /**
         * Clearing the flag takes effect only when the current sleep and pass finish; it does not
         * wake a sleeping thread.
         */
        public void shutdown() {
            bLoop = false;
        }
    }

    /**
     * Asks the server whether the user, identified by the stored email, may still send results,
     * and stores the answer in "canSend" and "nextTimeUsage".
     */
    class CheckEligibilityTask extends AsyncTask< Void, Integer, Void> {
        SharedPreferences myPrefs;
        String Email;


        public CheckEligibilityTask(){
            myPrefs= PreferenceManager.getDefaultSharedPreferences(mContext);
            Email = myPrefs.getString("Email", null);


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject object = new JSONObject();

                JSONObject sourceObject=new JSONObject();
                sourceObject.put("UserEmail",Email);

                object.put("UserInfo",sourceObject);


                // If "url_address" is unset the URL begins with "null" and the request fails
                // inside the IOException handler.
                String urlSSV = ApplicationSettings.getPref("url_address", null)+"/service/checktimeusage";
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                final HttpParams params2 = new BasicHttpParams();
                HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params2, HTTP.UTF_8);

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                final Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);

                final Scheme httpsScheme = new Scheme("https", sf, 443);
                schemeRegistry.register(httpScheme);
                schemeRegistry.register(httpsScheme);

                final ClientConnectionManager cm = new ThreadSafeClientConnManager(params2, schemeRegistry);
                final HttpClient httpClient = new DefaultHttpClient(cm, params2);



                // Ten second connect and read timeouts are set on params2 after the client has
                // been built with it.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(params2, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(params2, timeoutSocket);
                final HttpPost httpPost = new HttpPost(urlSSV);
                String json = object.toString();
                HttpResponse response = null;
                HttpEntity httpEntity = null;

                StringEntity se = new StringEntity(json);
                se.setContentType("application/json");
                httpPost.setEntity(se);
                response = FirebasePerfHttpClient.execute(httpClient,httpPost);
                httpEntity = response.getEntity();
                String responseStr;
                HttpParams httpParams = new BasicHttpParams();
                int timeoutConnection1 = 10000;
                int struct = response.getStatusLine().getStatusCode();

                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection1);
                HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection1);
                // Status 200 allows sending and stores the server's "message" as the next usage
                // time; 402 and 412 forbid sending and clear it; any other status leaves both
                // preferences as they were.
                if ( struct == 200 ) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend",true);
                    editor.apply();

                    try {
                        // A missing or non-string "message" is only logged, and "canSend" stays
                        // true because it was written before the body was parsed.
                        responseStr = EntityUtils.toString(httpEntity);
                        JSONObject mJSON = new JSONObject(responseStr);
                        String data = (String) mJSON.get("message");
                        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor2.putString("nextTimeUsage",data);
                        editor2.apply();
                    } catch (Exception ex) {
                        Log.d("Campaign", "doInBackground: " + ex.getMessage());
                    }
                } else if ( struct == 402 ) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend",false);
                    editor.apply();
                    SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor2.putString("nextTimeUsage",null);
                    editor2.apply();
                } else if ( struct == 412){
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend",false);
                    editor.apply();
                    SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor2.putString("nextTimeUsage",null);
                    editor2.apply();
                }

            } catch (IOException | JSONException e)
            {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Runs when a campaign ends, and does nothing unless a database is open.
     */
    class FinalTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (mDb != null) {
                SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.putBoolean("testRunningStatusnew", false);
                editor.apply();
                if (sharedPreference.getBoolean("isSsvEnabled",false)) {
                    editor.putBoolean("isSsvEnabled", false);
                }
                editor.apply();

                // Only the campaign_aborted error id marks the campaign ABORTED; every other
                // value, including no error, records it as COMPLETED.
                mDb.setCampaignStatus( mErrId == R.string.campaign_aborted
                        ? Database.TestStatus.ABORTED
                        : Database.TestStatus.COMPLETED);

                if((mErrId == R.string.campaign_aborted) && PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean("showServerAbortToast", false)){
                    showToast(mContext.getString(R.string.abort_test_received));
                }

                // A fresh waitThread is started for every finished campaign, replacing the
                // reference to any earlier one.
                mWaiter = new waitThread();
                mWaiter.start();
            }

        }

    }


    /**
     * Runs a two second reverse iperf3 client against the configured host and port to check that
     * an iperf server answers there.
     */
    public class CheckIperfPort extends AsyncTask<Void, Integer, String> {
        String data;
        int iperfchecktemp;
        CampaignConfig config;
        ProgressDialog progressDialog;

        public CheckIperfPort(CampaignConfig config, int iperfchecktemp) {
            this.config = config;
            this.iperfchecktemp = iperfchecktemp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            Process process = null;
            String message = "error";
            String mIperfPath = "";

            String opts;
            if (config.iperfIsUDPSelected) {
                // In UDP mode the bandwidth value is sent in megabits, so iperfBandwidth 10
                // becomes "-b 10m".
                opts = "-i 1 -t 2 -R -b " + config.iperfBandwidth + "m -u -p " + config.iperfport;
            } else {
                opts = "-i 1 -t 2 -R -p " + config.iperfport;
            }
            if ( mContext != null ) {
                mIperfPath = mContext.getApplicationInfo().nativeLibraryDir;
                // The iperf binary ships as a native library, so it is run from nativeLibraryDir,
                // where the package manager unpacks it.
                mIperfPath = mIperfPath + "/libiperf3.9.so";
            }

            String cmd;
            cmd = mIperfPath+" -c " + config.iperfUrl +" " + opts +" --forceflush";

            // The command is split on single spaces, so a host, port or bandwidth holding a space
            // turns into extra arguments.
            String[] commands = cmd.split(" ");

            try {
                // Stderr is merged into stdout, so iperf error text is scanned by the same loop as
                // normal output.
                process = new ProcessBuilder(commands).redirectErrorStream(true).start();

                InputStreamReader processIn = new InputStreamReader(process != null ? process.getInputStream() : null);
                BufferedReader bufferedReader = new BufferedReader(processIn);
                String line;

                try {
                    while (true) {
                        line = bufferedReader.readLine();
                        // When output ends and the process exited with code 0, the method returns
                        // null rather than "success".
                        if (line == null && process.exitValue() == 0) {
                            if ( process != null )
                                process.waitFor();
                            bufferedReader.close();
                            processIn.close();
                            if ( process != null )
                                process.destroy();
                            return line;
                        }
                        // A line containing "Done" or "sender" means the test ran, and the method
                        // returns "success".
                        if ( line.contains("Done") || line.contains("sender") ) {
                            break;
                        }

                        // A line containing "order" also counts as success and returns at once,
                        // stopping the process.
                        if ( line.contains("order") ) {
                            bufferedReader.close();
                            processIn.close();
                            if ( process != null )
                                process.destroy();
                            return "success";
                        }
                    }
                    bufferedReader.close();
                    processIn.close();
                    message = "success"; /* We could still end up in the exception block if destroy throws an exception */
                } catch (InterruptedException | IOException e) {
                    message = "error";
                }
                if (process != null) {
                    process.destroy();
                }
                return message;
            } catch (Exception e) {
            }
            if (process != null) {
                process.destroy();
            }
            return message;
        }
    }
}
