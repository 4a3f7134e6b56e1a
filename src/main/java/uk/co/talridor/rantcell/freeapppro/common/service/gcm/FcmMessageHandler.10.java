package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;
import androidx.preference.PreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {
    public static BufferedWriter out;
    private Handler handler;
    private CallTestBinder mBinder;
    private CampaignConfig mConfig;
    private Context mContext;

    private void addIspDetails(String data) {

        String ip = "unknown";
        String region = "unknown";
        String country = "unknown";
        String city = "unknown";
        String org = "unknown";
        JSONObject jsonObject;
        try {
            // Newlines are removed before parsing the JSON text.
            String datacleared = data.replace("\n", "");
            jsonObject = new JSONObject(datacleared);

            // Each field is read with a cast to String. A missing key throws a JSONException, and
            // the fields read before it are still used.
            country = (String) jsonObject.get("country");
            org = (String) jsonObject.get("org");
            city = (String) jsonObject.get("city");
            ip = (String) jsonObject.get("ip");
            region = (String) jsonObject.get("region");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Empty or single-space values are stored as "unknown", so every ISP key always gets a
        // non-empty value.
        if (country.equals("") || country.equals(" ")) {
            country = "unknown";
        }
        if (region.equals("") || region.equals(" ")) {
            region = "unknown";
        }
        if (city.equals("") || city.equals(" ")) {
            city = "unknown";
        }
        if (ip.equals("") || ip.equals(" ")) {
            ip = "unknown";
        }
        if (org.equals("") || org.equals(" ")) {
            org = "unknown";
        }
        // Each apply() queues an asynchronous write of the editor's changes so far. All five keys
        // end up in the same preferences file.
        editor.putString("ISP_COUNTRY", country);

        editor.apply();
        editor.putString("ISP_REGION", region);
        editor.apply();

        if (city.equals(" ")) {
            editor.putString("ISP_CITY", "unknown");
        } else {
            editor.putString("ISP_CITY", city);
        }

        editor.apply();
        editor.putString("ISP_IP", ip);
        editor.apply();
        editor.putString("ISP", org);
        editor.apply();

    }


    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Some devices repeat the manufacturer at the start of the model name. In that case the
        // model is used alone, to avoid output like "Samsung Samsung X".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is changed. "pixel" becomes "Pixel". Null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private String getDeviceId(Context context) {
        AppDetails app = new AppDetails(context);
        return app.getAndroidID();
    }

    private boolean validate(){
        boolean valid = false;

        for(CampaignConfig.TestType testType : CampaignConfig.TestType.values()){
            if(mConfig.hasTest(testType)){

                // An iperf test counts as a runnable test only when the "IperfAllowed" preference
                // is true. Otherwise it is skipped, and a campaign with only iperf is reported as
                // having no test configured.
                if(testType == CampaignConfig.TestType.IPERF_TEST
                        && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IperfAllowed",false)){
                   continue;
                }
                valid = true;
                break;
            }
        }
        // The toast is shown only when no usable test was found. The caller gets false either way.
        if(!valid){
            showToast(getApplicationContext().getString(R.string.no_test_configured));
        }
        return valid;
    }

    /**
     * This does the same check as validate(), but on the given config instead of mConfig.
     */
    private boolean validate(CampaignConfig config) {
        boolean valid = false;

        for (CampaignConfig.TestType testType : CampaignConfig.TestType.values()) {
            if (config.hasTest(testType)) {

                if (testType == CampaignConfig.TestType.IPERF_TEST
                        && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IperfAllowed", false)) {
                    continue;
                }
                valid = true;
                break;
            }
        }
        if (!valid) {
            showToast(getApplicationContext().getString(R.string.no_test_configured));
        }
        return valid;
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to CallTestBinder, so this connection expects CallTestService's
        // binder.
        mBinder = (CallTestBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // mBinder is cleared on disconnect, so callers must check it for null before use.
        mBinder = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler itself is the ServiceConnection passed to unbindService, so it must be the
        // same object that was bound.
        unbindService(this); // Unbind from the bound service to avoid leaks.
    }


    public void writeToFile(String data) {
        try {
            // Logs go to the app's external cache directory, which needs no storage permission.
            File dir = getApplicationContext().getExternalCacheDir();
            if (dir.canWrite()) {
                File file = new File(dir, "RantcellLogs.txt");
                // The writer opens in append mode, so each call adds an entry after the ones
                // already there.
                FileWriter fstream = new FileWriter(file, true);
                out = new BufferedWriter(fstream);
                Calendar c = Calendar.getInstance();
                int mYear, mMonth, mDay, mHour, mMinute, mSeconds, mTime;
                mDay = c.get(Calendar.DAY_OF_MONTH);
                mMonth = c.get(Calendar.MONTH);
                mYear = c.get(Calendar.YEAR);

                // Current Hour
                mHour = c.get(Calendar.HOUR);
                if (mHour == 0) mHour = 12;


                mMinute = c.get(Calendar.MINUTE);
                mSeconds = c.get(Calendar.SECOND);

                mTime = c.get(Calendar.AM_PM);

                // MONTH is zero-based, so 1 is added. March is stored as 2 and printed as 3.
                out.write("Logged at" + mDay + "/" + (mMonth + 1) + "/" + mYear + "- Time :" + mHour + ":" +
                        mMinute + ":" + mSeconds + " :" + ((mTime == 0) ? "AM" : "PM") + "\n");
                out.write(data + "\n");

                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID must match the one used when posting notifications. Re-creating an
            // existing channel does not change its importance.
            String CHANNEL_ID = "IndoorTest";
            String name = "Indoor Test";
            String description = "Indoor Test Config Received";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

        }
    }


    public String getIpv4() {
        try {
            String localip = "";
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.e("4ip1--:", inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            String data = inetAddress.getHostAddress().toString();
                            // Any "%zone" suffix is removed, so only the address part is kept.
                            if (!data.contains("dummy") && (data.contains("%"))) {
                                String[] splitted = data.split("%");
                                Log.e("4ip2--:", splitted[0]);
                                localip = localip + "//" + splitted[0];
                            } else if (!data.contains("dummy")) {
                                localip = localip + "//" + data;
                            }
                        }
                    }
                }
            }
            Log.e("Final string--:", localip);


            return localip;
        } catch (Exception ex) {
            Log.e("4IP Address", ex.toString());
            // An enumeration failure returns null, which is different from the "" returned when no
            // address exists.
            return null;
        }
    }

    public String getLocalIpV6() {
        try {
            String localip = "";
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.e("6ip1--:", inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet6Address) {
                            String data = inetAddress.getHostAddress().toString();
                            // Addresses with a "%" scope are left out, so link-local IPv6
                            // addresses, which carry a zone, are excluded.
                            if (!data.contains("dummy") && !(data.contains("%"))) {
                                localip = localip + "//" + data;
                            }
                        }
                    }
                }
            }
            Log.e("Final string 666--:", localip);

            return localip;

        } catch (Exception ex) {
            Log.e("6IP Address", ex.toString());
            return null;
        }
    }


    public String getLocalIpV6_old() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet6Address) {
                            String data = inetAddress.getHostAddress().toString();
                            // This returns only the first scoped IPv6 address found, with its zone
                            // removed, or null if there is none.
                            if (!data.contains("dummy") && (data.contains("%"))) {
                                String[] splitted = data.split("%");
                                Log.e("6ip3--:", splitted[0]);
                                return splitted[0];
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("6IP Address", ex.toString());
        }
        return null;
    }


    /**
     * An inner, non-static task, so it can start services and activities through the enclosing
     * service.
     */
    class CheckIperfPort extends AsyncTask<Void, Integer, String> {
        String data;
        ProgressDialog progressDialog;
        CampaignConfig mConfig;
        int iperfchecktemp;


        public CheckIperfPort(CampaignConfig config, int ipercheckintent) {
            mConfig = config;
            iperfchecktemp = ipercheckintent;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        // Runs a short reverse iperf3 test to check that the server port answers.
        @Override
        protected String doInBackground(Void... params) {
            Process process = null;
            String CheckPort = null;
            String Final = "";

            String iperf3cmd = "";

            // iperf3 ships as a native library so that it is extracted into nativeLibraryDir,
            // where it can be run as an executable.
            String command = getApplicationInfo().nativeLibraryDir + "/libiperf3.9.so";
            if (mConfig.iperfIsUDPSelected)
                iperf3cmd = "-i 1 -t 2 -R -b " + mConfig.iperfBandwidth + "m -u -p " + mConfig.iperfport;
            else
                iperf3cmd = "-i 1 -t 2 -R -p " + mConfig.iperfport;
            String runIperf = command + " -c " + mConfig.iperfUrl + " " + iperf3cmd + " --forceflush";
            // The command is split on single spaces. A URL, port or bandwidth value containing a
            // space would turn into separate arguments.
            String[] cmdBuilder = runIperf.split(" ");

            try {

                ProcessBuilder builder = new ProcessBuilder(cmdBuilder);
                // stderr is merged into stdout so that error text from iperf3 is read by the same
                // loop.
                builder.redirectErrorStream(true);
                process = builder.start();

                InputStream in = (process != null) ? process.getInputStream() : null;
                InputStreamReader inReader = new InputStreamReader(in);
                BufferedReader bufferReader = new BufferedReader(inReader);


                String currentLine;

                // The loop ends when iperf3 stops producing output. The first line naming "Done",
                // "sender" or "order" counts as proof that the server port answered.
                while (((currentLine = bufferReader.readLine()) != null) || (process.exitValue() != 0)) {

                    // "Done" and "sender" both count as a pass. The process is destroyed at once
                    // so the remaining two-second run is not waited out.
                    if (currentLine.contains("Done") || currentLine.contains("sender")) {
                        Final = "success";

                        bufferReader.close();
                        inReader.close();
                        if (null != process) process.destroy();
                        return Final;
                    } else if (currentLine.contains("order")) {
                        Final = "success";
                        bufferReader.close();
                        inReader.close();
                        if (null != process) process.destroy();
                        return Final;

                    }
                }

                if (null != process) process.waitFor();
                bufferReader.close();
                inReader.close();
                if (null != process) process.destroy();
                // This returns null when the output ended with no success marker. onPostExecute
                // then treats it as neither "error" nor "success".
                return CheckPort;

            } catch (InterruptedException e) {
                Final = "";
                Final = "error";
                if (null != process) process.destroy();
                return Final;

            } catch (IOException e) {
                Final = "";
                Final = "error";
                if (null != process) process.destroy();
                return Final;

            } catch (Exception e) {
                Final = "error";
            } finally {
                if (null != process) process.destroy();
            }
            return Final;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // After a failed probe, a new random port is stored in the shared config. The next
            // probe, or the test itself, then uses that port instead of the one that failed.
            if (s.equals("error")) {
                mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());

                // iperfchecktemp counts the probes left, including this one. Starting at 3 gives
                // up to three probes. When it reaches zero, the test starts anyway on the last
                // random port.
                if (--iperfchecktemp == 0) {

                    // From API 26, a service started from the background must use
                    // startForegroundService. The service then has to call startForeground
                    // promptly.
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(new Intent(mContext, CallTestService.class)
                                .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                                .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else
                        startService(new Intent(mContext, CallTestService.class)
                                .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                                .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                    // A campaign with no stream, web or iperf URL goes to the campaign list. Any
                    // other campaign opens the live results screen.
                    if (mConfig.streamUrl == null && mConfig.webtestURL == null && mConfig.iperfUrl == null) {
                        startActivity(new Intent(mContext, CampaignListActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else {
                        startActivity(new Intent(mContext, OngoingResultsActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    String action = "Start nonstop test list";
                    // The intent's action string also serves as the broadcast's identity.
                    // Receivers registered for "Start nonstop test list" pick it up.
                    Intent startNotscintent = new Intent(action);
                    // Sets the Action for the intent
                    startNotscintent.setAction(action);
                    mContext.sendBroadcast(startNotscintent);
                } else {
                    Log.e("CHECKCHECK", iperfchecktemp + " times");
                    // Each retry is a fresh task carrying the decremented count, because an
                    // AsyncTask instance can run only once.
                    CheckIperfPort checkiperf = new CheckIperfPort(mConfig, iperfchecktemp);
                    // The thread-pool executor lets the retry run without queueing behind other
                    // AsyncTasks on the default serial executor.
                    checkiperf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                    );
                }


            } else if (s.equals("success")) {
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(new Intent(mContext, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else
                    startService(new Intent(mContext, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                if (mConfig.streamUrl == null && mConfig.webtestURL == null && mConfig.iperfUrl == null) {
                    startActivity(new Intent(mContext, CampaignListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    startActivity(new Intent(mContext, OngoingResultsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                String action = "Start nonstop test list";
                Intent startNotscintent = new Intent(action);
                // Sets the Action for the intent
                startNotscintent.setAction(action);
                mContext.sendBroadcast(startNotscintent);

            } else {
                // Any other result is shown as a toast, and a new random port is stored for the
                // next attempt. The test is not started.
                mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
                Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
            }

        }
    }

    static class APTask extends AsyncTask<Object, Object, Object> {
        private final WeakReference<FcmMessageHandler> weakReference;

        public APTask(FcmMessageHandler context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // The 15-second sleep runs on the background thread before airplane mode is
                // requested.
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A weak reference lets the service be collected during the sleep. If it is gone,
            // nothing is broadcast.
            FcmMessageHandler activity = weakReference.get();
            if (activity != null) {
                activity.showToast("Turning on Airplane Mode");
                // This is a broadcast to another app's receiver. It has effect only where such a
                // receiver is installed.
                final Intent i = new Intent("gravitybox.intent.action.TOGGLE_AIRPLANE_MODE");
                i.putExtra("EXTRA_ENABLE", true);
                activity.sendBroadcast(i);
                activity.scheduleTechnologyChange("AirplaneToggle");
            }
            return null;
        }


    }

}
