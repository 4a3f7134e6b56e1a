/*
 * Runs a device measurement session. onCreate registers a passive location listener and, on the
 * main looper, a phone-state listener, then calls MasterThread.run on the caller's thread, which
 * blocks while logging. run uploads CSV files already in private storage over FTP, opens a new CSV
 * log, starts a PsParamHandler thread and once a second appends one row built from ParamHandler,
 * PsParamHandler and MyPassivePhoneStateListener output. When the preference read under the key
 * "true" is false, it writes a call-count summary row, closes the file, queues every private file
 * for upload through uploadtos3 and opens a fresh file. The static fields hold the context,
 * telephony and location handles that the static helpers and exitFromApp use, so onCreate must run
 * before them.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.BufferedWriter;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

/**
 * Implements LocationListener only for fn_getlocation, which registers this instance with the GPS
 * provider; the passive fixes requested in onCreate go to MyPassiveLocationListener instead.
 */
public class MasterThreadService implements LocationListener  {
    private static Thread mMasterThread;
    /**
     * Application context stored by onCreate; getDataType, writeToFile and the upload task read
     * it, so they depend on onCreate having run first.
     */
    public static Context mContext = null;
    @SuppressLint("StaticFieldLeak")
    public static TelephonyManager mTm = null;
    @SuppressLint("StaticFieldLeak")
    static MyPassivePhoneStateListener phoneListener;
    static long startTimestamp=0;
    static int activecount=0;
    static int passivecount=0;
    private Timer mTimer = null;
    LocationManager locationManager;
    /**
     * Initialised when the class loads, so run logs its first ping result only after five minutes
     * have passed from that moment; run moves it forward each time a ping result is logged.
     */
    static long lastTimestamp = System.currentTimeMillis();
    boolean isGPSEnable = false;
    boolean isNetworkEnable = false;
    double latitude,longitude,accuracy;
    Location location;
    long notify_interval = 1000;
    MasterThread masterThrHdlr;
    boolean shouldContMasterThread = false;
    /**
     * Kept static with mlocManager so exitFromApp can unregister the passive listener that
     * onCreate registered.
     */
    static MyPassiveLocationListener mlocListener;
    static LocationManager mlocManager;
    /**
     * TelephonyManager on which onCreate registers phoneListener; exitFromApp and onCreate use it
     * to cancel that registration with LISTEN_NONE.
     */
    static TelephonyManager telephony;
    public static BufferedWriter out;
    static int FIFTEEN_MINUTES = 15*60*1000;
    static int PASSIVE_BG_INTERVAL;
    static long fifteenminutescheck;
    static long passiveBgMinutescheck;
    /**
     * 300000 ms, the minimum gap run keeps between two rows that carry a real ping result.
     */
    static int FIVE_MINUTES = 5*60*1000;
    static int Latency;
    static int PacketsLost;
    static int PacketsReceived;
    static int PacketsSent;
    /**
     * Private and set to true at its declaration, so each upload in this file selects the neo2
     * server settings; false would select the megron settings instead, still on port 21.
     */
    private static boolean UploadFilesToCustServer = true;

    static String megronFtpHostName = "203.0.113.10";
    static String megronFtpUserName = "ftp_user";
    static String megronFtpPassword = "<FTP_PASSWORD>";
    /**
     * Read once from ApplicationSettings when the class is initialised, so a later change to the
     * neo2FtpHostName preference does not reach uploads started afterwards.
     */
    static String neo2FtpHostName = ApplicationSettings.getPref("neo2FtpHostName", "203.0.113.10");
    static String neo2FtpUserName = "ftp_user";
    static String neo2FtpPassword = "<FTP_PASSWORD>";
    static int BUFSIZE = 512*1024;
    static long datavolumedownloadtwog =0;
    static long datavolumeuploadtwog = 0;
    static long datavolumedownloadthreeg =0;
    static long datavolumeuploadthreeg =0;
    static long datavolumedownloadfourg =0;
    static long datavolumeuploadfourg =0;
    static long datavolumedownloadfiveg =0;
    static long datavolumeuploadfiveg =0;

    static int indoorcount = 0;
    static int outdoorcount = 0;
    /**
     * The call counters here and their id twins are refreshed from MyPassivePhoneStateListener
     * just before each log rotation and written into the summary row of the file being closed.
     */
    static int outgoingcalls = 0;
    static int incomingcalls = 0;
    static int droppedcalls = 0;
    static int setupsuccesscalls = 0;
    static int avgoutcallduration = 0;
    static int setupfailedcalls = 0;
    static int twogcount =0;
    static int threegcount =0;
    static int fourgcount =0;
    static int fivegcount =0;
    static int nonetworkcount =0;
    static int twogdatacount =0;
    static int threegdatacount = 0;
    static int fourgdatacount = 0;
    static int fivegdatacount = 0;
    static int nodatacount = 0;
    static int wificount = 0;
    static int rscpcount = 0;
    static int rsrp_rsrqcount = 0;
    static int ssRsrpCount = 0;
    static int ssRsrqCount = 0;
    static int snrcount = 0;
    static int ssSnrCount = 0;

    static int rscp = 0;
    static int rssi = 0;
    static int rsrp = 0;
    static int rsrq = 0;
    static double snr = 0;
    static int ssrsrp = 0;
    static int ssrsrq = 0;
    static double sssnr = 0;

    static double ulbyterates = 0;
    static double ulbyteratesactive = 0;
    static double ulbyteratespassive = 0;
    static double ulbyterates2g = 0;
    static double ulbyterates3g = 0;
    static double ulbyterates4g = 0;
    static double ulbyterates5g = 0;

    static double dlbyterates= 0;
    static double dlbyteratesactive = 0;
    static double dlbyteratespassive = 0;
    static double dlbyterates2g = 0;
    static double dlbyterates3g = 0;
    static double dlbyterates4g = 0;
    static double dlbyterates5g = 0;

    static double peakdl = 0;
    static double peakdlactive = 0;
    static double peakdlpassive = 0;
    static double peakdl2g = 0;
    static double peakdl3g = 0;
    static double peakdl4g = 0;
    static double peakdl5g = 0;
    static double peakul = 0;
    static double peakulactive = 0;
    static double peakulpassive = 0;
    static double peakul2g = 0;
    static double peakul3g = 0;
    static double peakul4g = 0;
    static double peakul5g = 0;

    static int pingsent = 0;
    static int pingreceived = 0;
    static int pinglost = 0;
    static int pinglatency = 0;
    static int pinglatency2g = 0;
    static int pinglatency3g = 0;
    static int pinglatency4g = 0;
    static int pinglatency5g = 0;

    static int outofservicecount =0 ;
    static int emergencycount = 0;
    static int poweroffcount = 0 ;


    static long datavolumedownloadtwogid =0;
    static long datavolumeuploadtwogid = 0;
    static long datavolumedownloadthreegid =0;
    static long datavolumeuploadthreegid = 0;
    static long datavolumedownloadfourgid =0;
    static long datavolumeuploadfourgid = 0;
    static long datavolumedownloadfivegid =0;
    static long datavolumeuploadfivegid = 0;

    static int indoorcountid = 0;
    static int outdoorcountid = 0;
    /**
     * In the summary row each id variant is written before its plain twin, so the id values fall
     * under the Indoor columns of the header and the plain values under the Outdoor columns.
     */
    static int outgoingcallsid = 0;
    static int incomingcallsid = 0;
    static int droppedcallsid = 0;
    static int setupsuccesscallsid = 0;
    static int setupfailedcallsid = 0;
    static int twogcountid =0;
    static int threegcountid =0;
    static int fourgcountid =0;
    static int fivegcountid =0;
    static int nonetworkcountid =0;
    static int twogdatacountid =0;
    static int threegdatacountid = 0;
    static int fourgdatacountid = 0;
    static int fivegdatacountid = 0;
    static int nodatacountid = 0;
    static int rscpcountid = 0;
    static int rsrp_rsrqcountid = 0;
    static int ssRsrpCountId = 0;
    static int ssRsrqCountId = 0;
    static int snrcountid = 0;
    static int sssnrcountid = 0;


    static int rscpid = 0;
    static int rssiid = 0;
    static int rsrpid = 0;
    static int rsrqid = 0;
    static double snrid = 0;
    static int ssrsrpid = 0;
    static int ssrsrqid = 0;
    static double sssnrid = 0;


    static double ulbyteratesid = 0;
    static double ulbyteratesid2g = 0;
    static double ulbyteratesid3g = 0;
    static double ulbyteratesid4g = 0;
    static double ulbyteratesid5g = 0;
    static double dlbyteratesid = 0;
    static double dlbyteratesid2g = 0;
    static double dlbyteratesid3g = 0;
    static double dlbyteratesid4g = 0;
    static double dlbyteratesid5g = 0;
    static double peakdlid = 0;
    static double peakdlid2g = 0;
    static double peakdlid3g = 0;
    static double peakdlid4g = 0;
    static double peakdlid5g = 0;
    static double peakulid = 0;
    static double peakulid2g = 0;
    static double peakulid3g = 0;
    static double peakulid4g = 0;
    static double peakulid5g = 0;


    static int pingsentid = 0;
    static int pingreceivedid = 0;
    static int pinglostid = 0;
    static int pinglatencyid = 0;
    static int pinglatencyid2g = 0;
    static int pinglatencyid3g = 0;
    static int pinglatencyid4g = 0;
    static int pinglatencyid5g = 0;

    static int rowcount = 0;
    static int rowcountid = 0;
    static int rowcountdl = 0;
    static int rowcountdlactive = 0;
    static int rowcountdlpassive = 0;
    static int rowcountdlid = 0;
    static int rowcountul = 0;
    static int rowcountulactive = 0;
    static int rowcountulpassive = 0;
    static int rowcountulid = 0;
    static int rowcountdl2g = 0;
    static int rowcountdl3g = 0;
    static int rowcountdl4g = 0;
    static int rowcountdl5g = 0;
    static int rowcountdlid2g = 0;
    static int rowcountdlid3g = 0;
    static int rowcountdlid4g = 0;
    static int rowcountdlid5g = 0;
    static int rowcountul2g = 0;
    static int rowcountul3g = 0;
    static int rowcountul4g = 0;
    static int rowcountul5g = 0;
    static int rowcountulid2g = 0;
    static int rowcountulid3g = 0;
    static int rowcountulid4g = 0;
    static int rowcountulid5g = 0;
    static int pingcount = 0;
    static int pingcount2g = 0;
    static int pingcount3g = 0;
    static int pingcount4g = 0;
    static int pingcount5g = 0;
    static int pingidcount = 0;
    static int pingidcount2g = 0;
    static int pingidcount3g = 0;
    static int pingidcount4g = 0;
    static int pingidcount5g = 0;
    static int outofservicecountid =0 ;
    static int emergencycountid = 0;
    static int poweroffcountid = 0 ;
    static String mccmnc1 = "NULL";
    static String mccmnc2 = "NULL";
    static String mccmnc3 = "NULL";
    static String mccmnc4 = "NULL";
    static String mccmnc5 = "NULL";
    static String mccmnc6 = "NULL";
    static String mccmnc7 = "NULL";
    static String mccmnc8 = "NULL";
    static String mccmnc9 = "NULL";
    static String mccmnc10 = "NULL";
    static int mm1count =0;
    static int mm2count =0;
    static int mm3count =0;
    static int mm4count =0;
    static int mm5count =0;
    static int mm6count =0;
    static int mm7count =0;
    static int mm8count =0;
    static int mm9count =0;
    static int mm10count =0;
    static String currentMCCMNC = "NULL";

    private static DecimalFormat df2 = new DecimalFormat("#.##");
    static int numberOfUrlsToLog = 3;
    /**
     * When false, run still builds every sample row but does not append it to the log file;
     * summary rows at rotation are written regardless.
     */
    public static boolean logging = true;

    /**
     * Checks a fixed list of system and data directories for a file named binaryName and stops at
     * the first one that exists; returns false when none of them holds it.
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;
        final String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True when a file named "su" exists in one of the directories findBinary scans.
     */
    private static boolean isRooted() {
        return findBinary("su");
    }



    /**
     * Builds a label from Build.MANUFACTURER and Build.MODEL. With manufacturer "abc" and model
     * "abc One" the model already starts with the maker, so the result is "Abc One"; with model
     * "X1" it is "Abc_X1". The prefix test is case-sensitive.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "_" + model;
        }
    }

    /**
     * Uppercases only the first character and returns the string unchanged when it already starts
     * uppercase, e.g. "abc" gives "Abc"; null or empty input gives "".
     */
    private static String capitalize(String s) {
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

    /**
     * Unregisters the passive location listener and the phone-state listener, then clears the
     * static MasterThread flag and waits for mMasterThread. It relies on onCreate having set
     * mlocManager, mlocListener, telephony and phoneListener first.
     */
    public static void exitFromApp() {
        Log.e("MasterThread : exitFromApp : Enter");
        mlocManager.removeUpdates(mlocListener);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        try {
            // Any exception raised while clearing the flag or joining is caught and only logged,
            // so exitFromApp always reaches its exit log.
            MasterThread.shouldContMasterThread = false;
            mMasterThread.join();
        }
        catch (Exception e) {
            Log.e("MasterThread : exitFromApp : exception raised while terminating master thread");
        }
        Log.e("MasterThread : exitFromApp : Exit");

    }

    @SuppressLint("StaticFieldLeak")
    public static void uploadtos3(String privateFileListOnRun)
    {
        // Local AsyncTask that captures privateFileListOnRun from the enclosing method, so the
        // upload trigger leaves the calling thread; each call creates and executes a new task.
        class uploadtos3 extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }

            @Override
            protected String doInBackground(Void... voids) {
                Log.e("MasterThread : run : Going to upload file as part of cleanup : ");
                // Only names containing ".csv" are uploaded; any other private file passed in is
                // ignored and the task ends with null.
                if (privateFileListOnRun.contains(".csv")) {
                    Thread myFTPClientThread1;
                    if (UploadFilesToCustServer) {
                        MyFTPClient uploadfiletoftpthreadbg = new MyFTPClient(privateFileListOnRun, mContext, neo2FtpHostName, neo2FtpUserName, neo2FtpPassword, 21);
                        myFTPClientThread1 = new Thread(uploadfiletoftpthreadbg);
                    } else {
                        MyFTPClient uploadfiletoftpthreadbg = new MyFTPClient(privateFileListOnRun, mContext, megronFtpHostName, megronFtpUserName, megronFtpPassword, 21);
                        myFTPClientThread1 = new Thread(uploadfiletoftpthreadbg);
                    }
                    // The transfer itself runs on a separate Thread driving MyFTPClient, so
                    // doInBackground returns at once and the AsyncTask completes before the upload
                    // finishes.
                    myFTPClientThread1.start();

                }
                return null;
            }
        }

        uploadtos3 uf = new uploadtos3();
        uf.execute();

    }

  /**
   * Does nothing until onCreate has stored mContext; after that, each call only constructs an
   * AppDetails for that context.
   */
  public static void writeToFile(String data) {

      if(mContext != null)
      {
              new AppDetails(mContext);

      }
  }

    /**
     * Returns "-" when there is no connected active network, "WIFI" for a Wi-Fi connection, and
     * otherwise a label for the telephony data network type. mContext and mTm must already be set
     * by onCreate.
     */
    public static String getDataType() {

        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isWiFi = false;

        // A null active network and a network that exists but is not connected both lead to the
        // "-" result below.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {

            isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        } else {
            return "-";

        }

        if (isWiFi) {
            return "WIFI";

        } else {
            // From API 24 the data bearer type is read with getDataNetworkType, on older releases
            // with getNetworkType; any code not listed here maps to "UNKNOWN".
            switch (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? mTm.getDataNetworkType() : mTm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "1xRTT";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "CDMA";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "EDGE";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "EVDO_0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "EVDO_A";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "EVDO_B";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "GPRS";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "HSPA";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "IDEN";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "UMTS";
                case 20:
                    return "5G";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "HSPA+";
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "GSM";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "EHRPD";
                default:
                    return "UNKNOWN";
            }
        }
    }

      /**
       * Rounds by scaling to a whole number. For value 3.14159 and places 2, the factor is 100,
       * 314.159 rounds to 314 and the result is 3.14. A negative places throws
       * IllegalArgumentException.
       */
      public  static double round(double value, int places) {
          if (places < 0) throw new IllegalArgumentException();

          long factor = (long) Math.pow(10, places);
          value = value * factor;
          long tmp = Math.round(value);
          return (double) tmp / factor;
      }

    /**
     * Reads the sticky battery broadcast and returns level divided by scale as a whole percentage,
     * truncated. For level 50 and scale 100 this gives 0.5 and then 50.
     */
    public static int getBatteryPercentage(Context context) {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        Intent batteryStatus = null;
        // Passing a null receiver only returns the current sticky intent without registering
        // anything; from API 33 the export flag is passed explicitly.
        if (Build.VERSION.SDK_INT >= 33) {
            batteryStatus = context.registerReceiver(null, iFilter, Context.RECEIVER_EXPORTED);
        } else {
            batteryStatus = context.registerReceiver(null, iFilter);
        }

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // When no intent is returned, level and scale are both -1, their ratio is 1.0 and the
        // method returns 100.
        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100.0f);
    }

    @SuppressLint("MissingPermission")
    public void onCreate(Context appContext) {
        Log.e("MasterThread : onCreate : Enter");

        mContext = appContext;
        mlocManager = (LocationManager) mContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyPassiveLocationListener();
        // The passive provider with zero minimum time and distance delivers fixes that other
        // requests produce, without this code starting its own GPS requests.
        mlocManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());
        mTm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Reset on every onCreate, together with the three timestamps below, which all take
            // the current time.
            PASSIVE_BG_INTERVAL = 0;



        startTimestamp = System.currentTimeMillis();
        fifteenminutescheck = System.currentTimeMillis();
        passiveBgMinutescheck = System.currentTimeMillis();

        // MasterThread is used as a plain object here; its run is invoked directly further down
        // rather than on a new Thread.
        masterThrHdlr = new MasterThread(mContext);

        // Sets the static flag read by exitFromApp before run starts.
        MasterThread.shouldContMasterThread = true;


                    telephony=(TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // made on the main looper, as the location listener above: the caller's thread has none
                    new Handler(Looper.getMainLooper()).post(() -> {
                    phoneListener=new MyPassivePhoneStateListener(mContext.getApplicationContext());
                    // service state, call state, data connection state, signal strengths, display info
                    int events = 1048929;
                    telephony.listen(phoneListener,
                            events);
                    });

        // logs on the caller's thread until the campaign ends, then stops listening
        masterThrHdlr.run();
        // Reached once run has returned, which stops the phone-state updates that the posted
        // runnable registered.
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @SuppressLint("MissingPermission")
    private void fn_getlocation(int minTime, int minDistance) {
        locationManager = (LocationManager) mContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnable) {
            location = null;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
            if (locationManager != null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    accuracy = location.getAccuracy();
                    fn_update(location);
                }
            }
        }
    }

    /**
     * Ignores fixes whose latitude or longitude is exactly 0. Otherwise it hands the fix's
     * position, accuracy and speed to the application instance and stores the latitude and
     * longitude fields as strings under "Latitude" and "Longitude"; apply writes them
     * asynchronously.
     */
    private void fn_update(Location location) {
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
            CallTestApplication.getAppInstance().setLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getSpeed());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit();
            editor.putString("Latitude", String.valueOf(latitude));
            editor.putString("Longitude", String.valueOf(longitude));
            editor.apply();
        }
    }

    /**
     * Holds the logging session: run owns the current log file through mLogParamsToFile, the
     * ParamHandler singleton and the PsParamHandler thread. GetLogFilename needs DeviceID and
     * mParamHandler, which run sets before its first call.
     */
    public static class MasterThread {
        private final long max_log_file_len = 50*1024;
        /**
         * Sleep time in run between two sample rows, so rows are about one second apart plus the
         * time spent building each row.
         */
        private final int  logging_sampling_interval = 1*1000;  // in msecs
        public static boolean shouldContMasterThread;
        private Context mContext = null;
        private String DeviceID;
        /**
         * ParamsHeader, PsParamsHeader and CsParamsHeader joined give the same column list as
         * LogFileHeader; the first file gets the joined form, rotated files get LogFileHeader. A
         * column change must go into both and follow the order in which run appends the fields.
         */
        private final String ParamsHeader      = "TimeStamp,NetworkData,NetworkType,MCC,MNC,CID/ECI,LCID,eNodeBId,RNC ID,PCI,LAC/TAC,PSC,Earfcn,Latitude,Longitude,Accuracy(Meters),Location Type,GPS Speed(km/hr),Active/Passive,";
        private final String PsParamsHeader    = "ULThroughput(kbps),DLThroughput(kbps),Total TxBytes,Total RxBytes,";
        private final String CsParamsHeader    = "RSRP,RSRQ,SNR,nrSsRSRP,nrSsRSRQ,ssSINR,RSSI/RSCP,WiFi RSSI,Call Events,Packets Sent,Packets Received,Packets Lost,Latency,OperatorName,TimeStamp2,SSID1,SSID2,SSID3,SSID4,SSID5,SSID6,SSID7,SSID8,SSID9,SSID10,SSID11,SSID12,SSID13,SSID14,SSID15,SSID16,CallSetupSuccessIndoor,CallSetupSuccessOutdoor,OutgoingCallsIndoor,OutgoingCallsOutdoor,IncomingCallsIndoor,IncomingCallsOutdoor,AvgOutgoingCallDuration,AppVersion,Battery percentage";
        private final String LogFileHeader     = "TimeStamp,NetworkData,NetworkType,MCC,MNC,CID/ECI,LCID,eNodeBId,RNC ID,PCI,LAC/TAC,PSC,Earfcn,Latitude,Longitude,Accuracy(Meters),Location Type,GPS Speed(km/hr),Active/Passive,ULThroughput(kbps),DLThroughput(kbps),Total TxBytes,Total RxBytes,RSRP,RSRQ,SNR,nrSsRSRP,nrSsRSRQ,ssSINR,RSSI/RSCP,WiFi RSSI,Call Events,Packets Sent,Packets Received,Packets Lost,Latency,OperatorName,TimeStamp2,SSID1,SSID2,SSID3,SSID4,SSID5,SSID6,SSID7,SSID8,SSID9,SSID10,SSID11,SSID12,SSID13,SSID14,SSID15,SSID16,CallSetupSuccessIndoor,CallSetupSuccessOutdoor,OutgoingCallsIndoor,OutgoingCallsOutdoor,IncomingCallsIndoor,IncomingCallsOutdoor,AvgOutgoingCallDuration,AppVersion,Battery percentage\n";
        private final String onehourParamsHeader = "StartTimeStamp,EndTimeStamp,DLDataVolume2G(Bytes),I_DLDataVolume2G(Bytes),ULDataVolume2G(Bytes),I_ULDataVolume2G(Bytes),DLDataVolume3G(Bytes),I_DLDataVolume3G(Bytes),ULDataVolume3G(Bytes),I_ULDataVolume3G(Bytes),DLDataVolume4G(Bytes),I_DLDataVolume4G(Bytes),ULDataVolume4G(Bytes)," +
                "I_ULDataVolume4G(Bytes)," +
                "DLDataVolume5G(Bytes)," +
                "I_DLDataVolume5G(Bytes)," +
                "ULDataVolume5G(Bytes)," +
                "I_ULDataVolume5G(Bytes)," +
                "IndoorCount," +
                "OutdoorCount," +
                "CallCount," +
                "I_CallCount," +
                "InComingCallCount," +
                "I_IncomingCallCount," +
                "DroppedCallCount," +
                "I_DroppedCallCount," +
                "SetupSuccessCalls," +
                "I_SetupSuccessCalls," +
                "AvgOutgoingCallDuration," +
                "2GDataCount," +
                "I_2GDataCount," +
                "3GDataCount," +
                "I_3GDataCount," +
                "4GDataCount," +
                "I_4GDataCount," +
                "5GDataCount," +
                "I_5GDataCount," +
                "NoDataCount," +
                "I_NoDataCount," +
                "WifiCount," +
                "2GNetworkCount," +
                "I_2GNetworkCount," +
                "3GNetworkCount," +
                "I_3GNetworkCount," +
                "4GNetworkCount," +
                "I_4GNetworkCount," +
                "5GNetworkCount," +
                "I_5GNetworkCount," +
                "NoNetworkCount," +
                "I_NoNetworkCount," +
                "AverageRSSI," +
                "I_AverageRSSI," +
                "AverageRSCP," +
                "I_AverageRSCP," +
                "AverageRSRP," +
                "I_AverageRSRP," +
                "AverageRSRQ," +
                "I_AverageRSRQ," +
                "AverageSNR," +
                "I_AverageSNR," +
                "AveragessRSRP," +
                "I_AveragessRSRP," +
                "AveragessRSRQ," +
                "I_AveragessRSRQ," +
                "AveragessSNR," +
                "I_AveragessSNR," +
                "AverageDLThroughput(Kbps)," +
                "AverageDLThroughputActive(Kbps)," +
                "AverageDLThroughputPassive(Kbps)," +
                "AverageDLThroughput2G(Kbps)," +
                "AverageDLThroughput3G(Kbps)," +
                "AverageDLThroughput4G(Kbps)," +
                "AverageDLThroughput5G(Kbps)," +
                "I_AverageDLThroughput(Kbps)," +
                "I_AverageDLThroughput2G(Kbps)," +
                "I_AverageDLThroughput3G(Kbps)," +
                "I_AverageDLThroughput4G(Kbps)," +
                "I_AverageDLThroughput5G(Kbps)," +
                "AverageULThroughput(Kbps)," +
                "AverageULThroughputActive(Kbps)," +
                "AverageULThroughputPassive(Kbps)," +
                "AverageULThroughput2G(Kbps)," +
                "AverageULThroughput3G(Kbps)," +
                "AverageULThroughput4G(Kbps)," +
                "AverageULThroughput5G(Kbps)," +
                "I_AverageULThroughput(Kbps)," +
                "I_AverageULThroughput2G(Kbps)," +
                "I_AverageULThroughput3G(Kbps)," +
                "I_AverageULThroughput4G(Kbps)," +
                "I_AverageULThroughput5G(Kbps)," +
                "PeakDL(kbps)," +
                "PeakDLActive(kbps)," +
                "PeakDLPassive(kbps)," +
                "PeakDL2G(kbps)," +
                "PeakDL3G(kbps)," +
                "PeakDL4G(kbps)," +
                "PeakDL5G(kbps)," +
                "I_PeakDL(kbps)," +
                "I_PeakDL2G(kbps)," +
                "I_PeakDL3G(kbps)," +
                "I_PeakDL4G(kbps)," +
                "I_PeakDL5G(kbps)," +
                "PeakUL(kbps)," +
                "PeakULActive(kbps)," +
                "PeakULPassive(kbps)," +
                "PeakUL2G(kbps)," +
                "PeakUL3G(kbps)," +
                "PeakUL4G(kbps)," +
                "PeakUL5G(kbps)," +
                "I_PeakUL(kbps)," +
                "I_PeakUL2G(kbps)," +
                "I_PeakUL3G(kbps)," +
                "I_PeakUL4G(kbps)," +
                "I_PeakUL5G(kbps)," +
                "PingSent," +
                "I_PingSent," +
                "PingReceived," +
                "I_PingReceived," +
                "AvgPingLatency," +
                "AvgPingLatency2G," +
                "AvgPingLatency3G," +
                "AvgPingLatency4G," +
                "AvgPingLatency5G," +
                "I_AvgPingLatency," +
                "I_AvgPingLatency2G," +
                "I_AvgPingLatency3G," +
                "I_AvgPingLatency4G," +
                "I_AvgPingLatency5G," +
                "MCCMNC," +
                "EmergencyCount," +
                "I_EmergencyCount," +
                "OutOfServiceCount," +
                "I_OutOfServiceCount," +
                "PowerOffCount," +
                "I_PowerOffCount," +
                "AppVersion," +
                "PassiveOnly," +
                "ActiveCount," +
                "PassiveCount," +
                "BatteryPercentage\n";

        /**
         * Writer for the current per-second CSV; run reopens it under a new name at each rotation.
         */
        private LogParamsToFile mLogParamsToFile      = null;
        private LogParamsToFile mHourLogParamsToFile      = null;
        /**
         * ParamHandler singleton taken at the start of run; it supplies the radio, signal, Wi-Fi
         * and operator fields as well as the SIM codes used in file names.
         */
        private ParamHandler   mParamHandler          = null;
        double previousLat;
        double previousLong;
        boolean firstPreviousValue = true;

        public MasterThread(Context appContext) {
            mContext = appContext;
        }
        private String oneHourLogFileExt  = "_HourData.csv";
        private String LogFileExt = ".csv";

        /**
         * Builds the name from a zero-padded local timestamp (year, month, day, underscore, hour,
         * minute, second), then "_" and DeviceID, email, mobile number, SIM MNC, SIM MCC and
         * device name, in that order. A missing email or mobile number preference appears as the
         * text "null". Ends with ".csv".
         */
        private String GetLogFilename() {
            Log.e("MasterThread : GetLogFilename : Enter");

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String email = pref.getString("Email", null);
            String mobileNumber = pref.getString("Mobilenumber", null);
            String firstNameFromApp = pref.getString("UserName","TEST");

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            StringBuilder dateStamp = new StringBuilder("");
            dateStamp.append(cal.get(Calendar.YEAR));

            // Calendar months start at 0, so 1 is added; month index 2 becomes "03" after padding.
            // Each field below is padded the same way to two digits.
            if(((cal.get(Calendar.MONTH))+1)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append((cal.get(Calendar.MONTH))+1);

            if((cal.get(Calendar.DAY_OF_MONTH))<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.DAY_OF_MONTH));

            dateStamp.append("_");

            if((cal.get(Calendar.HOUR_OF_DAY))<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.HOUR_OF_DAY));

            if(cal.get(Calendar.MINUTE)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.MINUTE));

            if(cal.get(Calendar.SECOND)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.SECOND));

            String LogFilename = dateStamp.toString();
            Log.e("MasterThread : GetLogFilename : LogFilename time stamp = "+LogFilename);

            LogFilename += "_";   // separator

            LogFilename += DeviceID;
            LogFilename += "_";
            LogFilename += email;
            LogFilename += "_";
            LogFilename += mobileNumber;
            LogFilename += "_";
            LogFilename += mParamHandler.getSimMnc();
            LogFilename += "_";
            LogFilename += mParamHandler.getSimMcc();
            LogFilename += "_";
            // getDeviceName is trimmed so trailing spaces in the model do not end up inside the
            // file name.
            LogFilename += getDeviceName().trim();

            // The user name defaults to "TEST" and is appended unless it equals "UNKNOWN" in any
            // letter case.
            if(!(firstNameFromApp.equalsIgnoreCase("UNKNOWN"))) {
                LogFilename += "_";
                LogFilename += firstNameFromApp.trim();
            }
            LogFilename += LogFileExt;

            Log.e("MasterThread : GetLogFilename : LogFilename time stamp and device id = "+LogFilename);
            Log.e("MasterThread : GetLogFilename : Exit");

            return LogFilename;
        }

        /**
         * Same layout as GetLogFilename, but the user name has no default, is appended only when
         * present and not "UNKNOWN", and the suffix is "_HourData.csv".
         */
        private String GetHourDataLogFilename() {
            Log.e("MasterThread : GetLogFilename : Enter");

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String email = pref.getString("Email", null);
            String mobileNumber = pref.getString("Mobilenumber", null);
            String firstNameFromApp = pref.getString("UserName",null);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            StringBuilder dateStamp = new StringBuilder("");
            dateStamp.append(cal.get(Calendar.YEAR));

            if(((cal.get(Calendar.MONTH))+1)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append((cal.get(Calendar.MONTH))+1);

            if((cal.get(Calendar.DAY_OF_MONTH))<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.DAY_OF_MONTH));

            dateStamp.append("_");

            if((cal.get(Calendar.HOUR_OF_DAY))<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.HOUR_OF_DAY));

            if(cal.get(Calendar.MINUTE)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.MINUTE));

            if(cal.get(Calendar.SECOND)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.SECOND));

            String LogFilename = dateStamp.toString();
            Log.e("MasterThread : GetLogFilename : LogFilename time stamp = "+LogFilename);

            LogFilename += "_";   // separator

            LogFilename += DeviceID;
            LogFilename += "_";
            LogFilename += email;
            LogFilename += "_";
            LogFilename += mobileNumber;
            LogFilename += "_";
            LogFilename += mParamHandler.getSimMnc();
            LogFilename += "_";
            LogFilename += mParamHandler.getSimMcc();
            LogFilename += "_";
            LogFilename += getDeviceName().trim();

            if(firstNameFromApp != null && !(firstNameFromApp.equalsIgnoreCase("UNKNOWN"))) {
                LogFilename += "_";
                LogFilename += firstNameFromApp.trim();
            }
            LogFilename += oneHourLogFileExt;

            Log.e("MasterThread : GetLogFilename : LogFilename time stamp and device id = "+LogFilename);
            Log.e("MasterThread : GetLogFilename : Exit");

            return LogFilename;
        }

        /**
         * Returns local time as year, month, day, hour, minute and second joined by colons, each
         * field after the year padded to two digits; run uses it as the first field of the summary
         * row.
         */
        public  String GetTimeStamp() {
            Log.e("ParamHandler : GetTimeStamp : Enter");

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            StringBuilder dateStamp = new StringBuilder("");
            dateStamp.append(cal.get(Calendar.YEAR));
            dateStamp.append(":");

            if(((cal.get(Calendar.MONTH))+1)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append((cal.get(Calendar.MONTH))+1);
            dateStamp.append(":");

            if((cal.get(Calendar.DAY_OF_MONTH))<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.DAY_OF_MONTH));
            dateStamp.append(":");

            if((cal.get(Calendar.HOUR_OF_DAY))<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.HOUR_OF_DAY));
            dateStamp.append(":");

            if(cal.get(Calendar.MINUTE)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.MINUTE));
            dateStamp.append(":");

            if(cal.get(Calendar.SECOND)<10)
            {
                dateStamp.append(0);
            }
            dateStamp.append(cal.get(Calendar.SECOND));

            String TimeStamp = dateStamp.toString();
            Log.e("ParamHandler : GetTimeStamp : TimeStamp = "+TimeStamp);
            Log.e("MasterThread : GetTimeStamp : Exit");
            return TimeStamp;
        }

        /**
         * Returns the package's versionName, or null when the package lookup throws
         * NameNotFoundException, in which case the summary row gets the text "null".
         */
        private static String getAppVersion(Context context) {
            String result = null;
            try {
                result = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Uploads existing CSV files, opens the first log, starts the PS thread and then loops
         * while the preference under key "true" reads true. Each pass writes one row; a false
         * reading triggers the summary and rotation block. After the loop it deletes the current
         * file and stops the PS thread.
         */
        public void run() {
            Log.e("MasterThread : In run() method");
            mParamHandler = ParamHandler.getInstance(mContext);
            // Each private file whose name contains ".csv" gets its own FTP upload thread; none is
            // awaited, so logging starts while the uploads are still running.
            if(mContext.fileList()!=null)
            {
                String privateFileListOnRun[] = mContext.fileList();
                if(privateFileListOnRun.length>0) {
                    for (int i = 0; i <= privateFileListOnRun.length - 1; i++) {
                        Log.e("MasterThread : run : Going to upload file as part of cleanup : "+privateFileListOnRun[i]);
                        if (privateFileListOnRun[i].contains(".csv")) {
                            Thread myFTPClientThread1;
                            if(UploadFilesToCustServer) {
                                MyFTPClient uploadfiletoftpthreadbg = new MyFTPClient(privateFileListOnRun[i], mContext, neo2FtpHostName, neo2FtpUserName, neo2FtpPassword, 21);
                                myFTPClientThread1 = new Thread(uploadfiletoftpthreadbg);
                            }
                            else
                            {
                                MyFTPClient uploadfiletoftpthreadbg = new MyFTPClient(privateFileListOnRun[i], mContext, megronFtpHostName, megronFtpUserName, megronFtpPassword,21);
                                myFTPClientThread1 = new Thread(uploadfiletoftpthreadbg);
                            }
                            myFTPClientThread1.start();
                        }
                    }
                } else {
                    Log.e(" LogParamsToFile : removeAllPrivateFiles : No private files left to clean");
                }
            }
            // DeviceID must be set before GetLogFilename, which places it in the file name.
            AppDetails consdet = new AppDetails(mContext);
            DeviceID = consdet.getAndroidID();
            Log.e("MasterThread : run : DeviceID = "+DeviceID);

            mLogParamsToFile = new LogParamsToFile(mContext);
            String LogFilename = GetLogFilename();

            Log.e("MasterThread : run : Going to open Log file = "+LogFilename);
            // The header is written only after the start position has been saved, so the new file
            // begins with the header row.
            mLogParamsToFile.OpenParamsFile(LogFilename);

            String sddatadebug = mParamHandler.getLat();
            String sddatadebug2 = mParamHandler.getLong();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = pref.edit();
            // String.valueOf keeps a null coordinate as the text "null" in the saved preference.
            editor.putString("LatitudeStart", String.valueOf(sddatadebug));
            editor.putString("LongitudeStart", String.valueOf(sddatadebug2));
            editor.apply();

            MasterThreadService.writeToFile("START DIFF: Lat" + sddatadebug + "Lon " + sddatadebug2);

            mLogParamsToFile.WriteToParamsFile(ParamsHeader+PsParamsHeader+CsParamsHeader+"\n",0);

            Log.e("MasterThread : run : Written file header to logfile successfully");

            // PsParamHandler reads the static context, so it is assigned before the handler thread
            // starts; the static flag is cleared again after the loop to end that thread.
            PsParamHandler.mContext = mContext;
            PsParamHandler psHdlr = new PsParamHandler();
            Thread psHdlrThread = new Thread(psHdlr);
            PsParamHandler.shouldContPsParamHdlrThread = true;
            psHdlrThread.start();
            // Call counts start from zero for the first file, as they do after each rotation.
            MyPassivePhoneStateListener.clearCallCounts();
            String servername = "";
            ApplicationSettings.getPref("true", false);
            // The preference is read again on every pass, so any other code that sets it to false
            // ends the session after the current pass finishes.
            while(ApplicationSettings.getPref("true",false)){
                try {
                    Log.e("MasterThread : run : Going to sleep for 5000 msecs");
                    // The loop cannot be stopped during this sleep; an interrupt surfaces as an
                    // exception caught at the bottom of the loop.
                    Thread.sleep(logging_sampling_interval);
                    servername = pref.getString("NearestServer","203.0.113.20");

                    long curTime = System.currentTimeMillis();
                    int timeinminutes = FIFTEEN_MINUTES;
                    String RadioParamsStr = mParamHandler.GetRadioParams();
                    // Asks PsParamHandler for its throughput statistics, passing numberOfUrlsToLog
                    // (3).
                    RadioParamsStr += PsParamHandler.CalcAndGetPsStats(numberOfUrlsToLog);
                    RadioParamsStr += mParamHandler.Getsignalstrength();
                    RadioParamsStr += MyPassivePhoneStateListener.getCallEventStr();
                    // ping result at most once every five minutes, zeros otherwise
                    if (lastTimestamp < System.currentTimeMillis() - FIVE_MINUTES) {
                        RadioParamsStr += PsParamHandler.getPingResult();
                        lastTimestamp = System.currentTimeMillis();
                    } else {
                        RadioParamsStr += ",0,0,0,0";
                    }
                    RadioParamsStr +=  ","+mParamHandler.getOpName();
                    RadioParamsStr +=  ","+System.currentTimeMillis();
                    RadioParamsStr += ","+mParamHandler.GetWifiParams();
                    RadioParamsStr += "\n";
                    // The row carries the operator name, the epoch milliseconds and the Wi-Fi
                    // parameters after the call and ping fields, matching the trailing columns of
                    // the header.
                    if(logging) {
                        mLogParamsToFile.WriteToParamsFile(RadioParamsStr, 0);
                    }
                    String[] out = RadioParamsStr.split(",");

                    // Reads the same preference as the loop condition, so this block normally runs
                    // on the pass after which the loop ends.
                    if(!(ApplicationSettings.getPref("true",false))) {
                        if(!(ApplicationSettings.getPref("true",false))) {
                            Log.e("MasterThread : run : closing the log files as it reached max limit");
                            Log.e("MasterThread : run : Going to start MyFTPClient thread");

                            // Counts are copied from MyPassivePhoneStateListener before
                            // clearCallCounts below resets them, so the summary reflects the file
                            // being closed.
                            setupsuccesscallsid = MyPassivePhoneStateListener.getSetupcallcountid();
                            setupsuccesscalls = MyPassivePhoneStateListener.getSetupcallcount();
                            setupfailedcallsid = MyPassivePhoneStateListener.getSetupfailedcallcountid();
                            setupfailedcalls = MyPassivePhoneStateListener.getSetupfailedcallcount();
                            outgoingcallsid = MyPassivePhoneStateListener.getcallcountid();
                            outgoingcalls = MyPassivePhoneStateListener.getcallcount();
                            incomingcallsid = MyPassivePhoneStateListener.getincomingcallcountid();
                            incomingcalls = MyPassivePhoneStateListener.getincomingcallcount();
                            droppedcallsid = MyPassivePhoneStateListener.getDroppedcallcountid();
                            droppedcalls = MyPassivePhoneStateListener.getDroppedcallcount();
                            avgoutcallduration =  MyPassivePhoneStateListener.getAvgCallDuration();

                            // The summary row starts with a colon-separated timestamp followed by
                            // empty fields, then the call counts in the same order as the last
                            // nine header columns, ending with app version and battery percentage.
                            String hourdata = GetTimeStamp()+",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,";
                            hourdata+=",";
                            hourdata+=","+setupsuccesscallsid;
                            hourdata+=","+setupsuccesscalls;
                            hourdata+=","+outgoingcallsid;
                            hourdata+=","+outgoingcalls;
                            hourdata+=","+incomingcallsid;
                            hourdata+=","+incomingcalls;
                            hourdata+=","+avgoutcallduration;
                            hourdata+=","+getAppVersion(mContext);
                            hourdata+=","+getBatteryPercentage(mContext);
                            hourdata+="\n";
                            mLogParamsToFile.WriteToParamsFile(hourdata, 0);
                            // The file is closed before the upload loop below, so its contents are
                            // complete before it is handed to an upload task.
                            mLogParamsToFile.CloseParamsFile();
                        }

                        // Resets the call counts so the next file starts from zero, and restarts
                        // the session timestamp.
                        MyPassivePhoneStateListener.clearCallCounts();
                        startTimestamp = System.currentTimeMillis();
                        // Every private file name is passed to uploadtos3, which itself skips
                        // names without ".csv".
                        String privateFileListOnRun[] = mContext.fileList();
                        if(privateFileListOnRun.length>0) {
                            for (int i = 0; i <= privateFileListOnRun.length - 1; i++) {
                                   uploadtos3(privateFileListOnRun[i]);


                            }
                        } else {
                            Log.e(" LogParamsToFile : removeAllPrivateFiles : No private files left to clean");
                        }
                        writeToFile("COMPARING DIFF: DISTANCE >=100" + logging);

                        Log.e("MasterThread : run : Creating new log file");
                        // A new timestamped name is created, so the reopened file does not
                        // overwrite the one just queued for upload.
                        LogFilename = GetLogFilename();
                        mLogParamsToFile.OpenParamsFile(LogFilename);
                        Log.e("MasterThread : run : writing params header to the new log file");
                        mLogParamsToFile.WriteToParamsFile(LogFileHeader,0);
                        Log.e("MasterThread : run : Written file header to logfile successfully");
                    }
                } catch (Exception e) {
                    // Any exception during a pass, including an interrupted sleep or a failed
                    // write, is only logged, and the loop continues with the next sample.
                    Log.e("MasterThread : run : Exception raised in while loop in master thread "+e.toString());
                }
            }// end of while loop
            // LogFilename is the file opened last, which after a rotation on the final pass is the
            // freshly opened one holding only its header.
            File dir = mContext.getFilesDir();
            File file = new File(dir, LogFilename);
            boolean deleted = file.delete();
            if (deleted)
                Log.e("MasterThread : run : File has been deleted successfully : "+LogFilename);
            else
                Log.e("MasterThread : run : Failed to delete the file : "+LogFilename);

            Log.e("MasterThread : run : TERMINATING PS THREAD");
            // Clears the PS thread's flag and joins it, so run returns only after that thread has
            // exited; an exception from join is logged and ignored.
            try {
                PsParamHandler.shouldContPsParamHdlrThread = false;
                psHdlrThread.join();
            }
            catch (Exception e) {
                Log.e("MasterThread : run : exception raised while waiting for PS thread to be terminated");
            }
            Log.e("MasterThread : run : PS THREAD EXITTED");
        }

        /**
         * Writes a marker through writeToFile and reads the "PassiveBGDuration" preference, with
         * default "10"; a non-numeric stored value makes parseInt throw NumberFormatException.
         */
        private void backgroundLogging() {
            writeToFile("Background download trigger");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            int audiosetup = Integer.parseInt(sharedPreferences.getString("PassiveBGDuration", "10"));

        }
        /**
         * Returns true only when both scaled values are below 1, ping and latency parse to zero
         * and the call result string contains "NoCallEvents"; ping or latency text that is not a
         * number throws NumberFormatException.
         */
        private boolean checkStable(double latx, double latxminus1, String ping, String latency, String callresult)
        {
            latx = 1000000 * latx;
            latxminus1 = 1000000 * latxminus1;
            android.util.Log.d("testingtext","checkStable: " + latx +"  "+latxminus1+" "+ping + "  " +latency + "  " +callresult);
            // Scaling by one million means each input must be below 0.000001: 0.0000005 becomes
            // 0.5 and passes, while 0.00001 becomes 10 and fails.
            boolean stableLocation = latx < 1 && latxminus1 < 1;
            boolean noPing = Float.parseFloat(ping) == 0;
            boolean noLatency = Float.parseFloat(latency) == 0;
            boolean noCallEvents = callresult.contains("NoCallEvents");
            return (stableLocation && noPing && noLatency && noCallEvents);
        }

        public void handleMessage(Message msg) {

        }
    }

    private class TimerTaskToGetLocation extends TimerTask {
        @Override
        public void run() {
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


}
