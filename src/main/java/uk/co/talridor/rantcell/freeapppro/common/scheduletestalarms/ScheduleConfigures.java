/*
 * Keeps one schedule list per weekday as a JSON array string in the default SharedPreferences,
 * starts a scheduled test through CallTestService, and turns one saved schedule entry into a
 * CampaignConfig. saveScheduleList writes a day's list, getScheduleAlarmList reads and parses it
 * back, and deleteScheduleList clears it together with the "DS" keys that configureTest writes for
 * daywise call tests. configureTest reads a flat JSON object and sets only the config fields whose
 * keys are present, so any other values already in the passed config are kept. startTest checks
 * the config and the shared running flags before it starts the service and a results screen.
 * writeToFile appends timestamped lines to a text log in the external cache directory.
 */
package uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

public class ScheduleConfigures {
    /**
     * The seven day names match the string literals in the switch statements below, and any other
     * key matches no case. The fields are not final, and the switches compare against literals, so
     * reassigning a field does not change which preference key is used.
     */
    public static String MONDAY_CONFIG = "Monday";
    public static String TUESDAY_CONFIG = "Tuesday";
    public static String WEDNESDAY_CONFIG = "Wednesday";
    public static String THURSDAY_CONFIG = "Thursday";
    public static String FRIDAY_CONFIG = "Friday";
    public static String SATURDAY_CONFIG = "Saturday";
    public static String SUNDAY_CONFIG = "Sunday";

    /**
     * Clears one weekday's stored list. Writing null with putString removes that preference key,
     * so getScheduleAlarmList returns null for the day afterwards. A null Key throws
     * NullPointerException at the string switch.
     */
    public static void deleteScheduleList(Context context, String Key) {
        if (context != null) {
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            switch (Key) {
                case "Monday":
                    editor.putString("ScheduleListArrayForMonday", null);
                    break;
                case "Tuesday":
                    editor.putString("ScheduleListArrayForTuesday", null);
                    break;
                case "Wednesday":
                    editor.putString("ScheduleListArrayForWednesday", null);
                    break;
                case "Thursday":
                    editor.putString("ScheduleListArrayForThursday", null);
                    break;
                case "Friday":
                    editor.putString("ScheduleListArrayForFriday", null);
                    break;
                case "Saturday":
                    editor.putString("ScheduleListArrayForSaturday", null);
                    break;
                case "Sunday":
                    editor.putString("ScheduleListArrayForSunday", null);
                    break;
            }

            // The daywise call-test state is reset on every call, whichever day is cleared and
            // even when Key matches no day. The second write of DSTotalCount stores the same 0.
            // DScn and DSOR are left as they are.
            editor.putInt("DSTotalCount", 0);
            editor.putBoolean("DSEnabledCCT", false);
            editor.putString("DSDN", "");
            editor.putInt("DSNumberNeedtoBeSelected", 0);
            editor.putInt("DSTotalCount", 0);
            editor.putString("DSlist", "");

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    /**
     * Replaces the whole list for the given day with Array's JSON text. Array must be non-null,
     * because it is read for the log line before the switch runs. An unknown Key is still logged,
     * but nothing is stored.
     */
    public static void saveScheduleList(Context context, JSONArray Array, String Key) {
        if (context != null) {
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            writeToFile("Save New Schedule at " +System.currentTimeMillis() + "-" + Calendar.getInstance().getTime() + Array.toString(), context);
            switch (Key) {
                case "Monday":
                    editor.putString("ScheduleListArrayForMonday", Array.toString());
                    break;
                case "Tuesday":
                    editor.putString("ScheduleListArrayForTuesday", Array.toString());
                    break;
                case "Wednesday":
                    editor.putString("ScheduleListArrayForWednesday", Array.toString());
                    break;
                case "Thursday":
                    editor.putString("ScheduleListArrayForThursday", Array.toString());
                    break;
                case "Friday":
                    editor.putString("ScheduleListArrayForFriday", Array.toString());
                    break;
                case "Saturday":
                    editor.putString("ScheduleListArrayForSaturday", Array.toString());
                    break;
                case "Sunday":
                    editor.putString("ScheduleListArrayForSunday", Array.toString());
                    break;
            }

            editor.apply();
        }
    }

    /**
     * Starts one test run from a filled config unless validate rejects it or another test is
     * marked as running. In that case only a "busy" toast is shown, and the skip is logged only
     * for the third check.
     */
    public static void startTest(CampaignConfig config, Context context) {

        if (context != null) {
            if (!validate(config, context)) {
                return;
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isTestRunning = sharedPref.getBoolean("testRunningStatusnew", false);
            boolean isNonstopTest = sharedPref.getBoolean("Nonstoptest", false);
            boolean isSurveyTestStarted = sharedPref.getBoolean("surveyTestStarted", false);

            // The checks run in order. The Nonstoptest flag alone blocks a start. The survey flag
            // blocks only while the survey service is also running. The testRunningStatusnew flag
            // blocks only while Utils reports the service as running.
            if (isNonstopTest) {
                showToast(context.getString(R.string.busy), context);
            } else if (isSurveyTestStarted && Utils.isSurveyServiceRunning(context)) {
                showToast(context.getString(R.string.busy), context);
            } else if (Utils.isServiceRunning(context) && isTestRunning) {
                showToast(context.getString(R.string.busy), context);
                writeToFile("Another test is running. Schedule test with " +
                        " name: " + config.campaignName + "  is Skipped.", context);
            } else {
                // From Android 8.0 (API 26) a background start has to use startForegroundService,
                // and the started service must then call startForeground within the system's time
                // limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    context.startService(new Intent(context, CallTestService.class)
                            .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                            .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                // A config with a stream or web-test URL opens the live results screen, and any
                // other config opens the campaign list.
                if (config.streamUrl != null || config.webtestURL != null) {
                    context.startActivity(new Intent(context, OngoingResultsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    context.startActivity(new Intent(context, CampaignListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                // This broadcast is sent only after the service and the screen have been started.
                context.sendBroadcast(new Intent("Start nonstop test list"));
            }
        }
    }

    /**
     * Returns true as soon as any TestType is enabled in the config. If none is enabled, it shows
     * the "no test configured" toast and returns false.
     */
    private static boolean validate(CampaignConfig config, Context context) {
        boolean configured = false;
        for (CampaignConfig.TestType testType : CampaignConfig.TestType.values()) {
            if (config.hasTest(testType)) {
                configured = true;
                break;
            }
        }
        if (!configured) {
            showToast(context.getString(R.string.no_test_configured), context);
        }
        return configured;
    }


    /**
     * Posts the toast to the main looper, so it can be called from a worker thread where
     * Toast.makeText would fail without a Looper.
     */
    public static void showToast(final String msg, final Context mContext) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                                                     }
                                                 }
        );
    }

    /**
     * Appends one entry, a header line with the time and then the message, to the log file,
     * creating the file if it does not exist. Every IOException is swallowed, so logging never
     * breaks the caller.
     */
    public static void writeToFile(String messageLog, Context mContext) {

        try {
            // getExternalCacheDir can return null when external storage is unavailable, and then
            // nothing is logged.
            File file = mContext.getExternalCacheDir();
            if (file != null && file.canWrite()) {
                File logFile = new File(file, "RantcellLogs" + ".txt");

                FileWriter fileWritter = new FileWriter(logFile, true);
                BufferedWriter bufferWritter = new BufferedWriter(fileWritter);

                Calendar calender = Calendar.getInstance();
                // Calendar.MONTH counts from 0, hence the +1. Calendar.HOUR runs 0–11, so 0 is
                // shown as 12. AM_PM 0 means AM. Fields are not zero-padded: 00:05:07 comes out as
                // "12:5:7 :AM".
                int month = calender.get(Calendar.MONTH) + 1;
                int year = calender.get(Calendar.YEAR);

                try {
                bufferWritter.write("Logged at" +
                        calender.get(Calendar.DATE) + "/" +
                        month + "/" +
                        year +
                        "- Time :" +
                        (calender.get(Calendar.HOUR) == 0 ? 12 : calender.get(Calendar.HOUR)) +
                        ":" + calender.get(Calendar.MINUTE) +
                        ":" + calender.get(Calendar.SECOND) +
                        " :" + (calender.get(Calendar.AM_PM) == 0 ? "AM" : "PM") +
                        "\n" + messageLog + "\n");
                } finally {
                    // Closing in finally flushes the buffered text into the file, and it does so
                    // even if the write throws.
                    bufferWritter.close();
                }
            }

        } catch (IOException e) {
        }
    }

    /**
     * Returns the parsed list for a weekday, or null when nothing is stored, when Key is not one
     * of the seven names, or when the stored text is not a valid JSON array. Unlike the methods
     * above, it does not check for a null context.
     */
    public static JSONArray getScheduleAlarmList(Context context, String Key) {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String scheduleListForFridayAsAString = null;

        switch (Key) {
            case "Monday":
                scheduleListForFridayAsAString = sharedpreferences.getString("ScheduleListArrayForMonday", null);
                break;
            case "Tuesday":
                scheduleListForFridayAsAString = sharedpreferences.getString("ScheduleListArrayForTuesday", null);
                break;
            case "Wednesday":
                scheduleListForFridayAsAString = sharedpreferences.getString("ScheduleListArrayForWednesday", null);
                break;
            case "Thursday":
                scheduleListForFridayAsAString = sharedpreferences.getString("ScheduleListArrayForThursday", null);
                break;
            case "Friday":
                scheduleListForFridayAsAString = sharedpreferences.getString("ScheduleListArrayForFriday", null);
                break;
            case "Saturday":
                scheduleListForFridayAsAString = sharedpreferences.getString("ScheduleListArrayForSaturday", null);
                break;
            case "Sunday":
                scheduleListForFridayAsAString = sharedpreferences.getString("ScheduleListArrayForSunday", null);
                break;
        }

        if (scheduleListForFridayAsAString != null) {
            try {
                return new JSONArray(scheduleListForFridayAsAString);
            } catch (JSONException e) {
            }
        }
        return null;
    }




    /**
     * Maps a schedule entry's keys onto config and returns the same object. Integer and Long
     * fields go through parseInt or parseLong, so a non-numeric value throws NumberFormatException
     * out of this method. Only the daywise phone block catches its own errors.
     */
    public CampaignConfig configureTest(
            CampaignConfig config,
            JSONObject jsonObj,
            Context context) {
        // This NearestServer value is the default host for the FTP, HTTP and stream URLs built
        // below.
        String defaultServer = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("NearestServer", "203.0.113.1");
        JSONObject jsdupli = null;
        JSONObject jsToBeCompared = null;
        try {
            // There are two copies because Gson below needs a flat object, so jsdupli drops the
            // DeviceNames array. jsToBeCompared keeps the array for getRemoteDeviceName.
            jsdupli = new JSONObject(jsonObj.toString());
            jsToBeCompared = new JSONObject(jsonObj.toString());
            jsdupli.remove("DeviceNames");
        } catch (JSONException e) {
            jsToBeCompared = null;
        }

        // Gson's String adapter accepts string, number and boolean values, so "Iterations": 3
        // becomes "3". A nested object or array would not fit a String value.
        Map<String, String> mapJson = new Gson().fromJson(
                jsdupli.toString(), new TypeToken<HashMap<String, String>>() {
                }.getType()
        );


        if (mapJson.get("CampaignName") != null) {
            config.campaignName = mapJson.get("CampaignName");
        }


        String iterations = mapJson.get("Iterations");
        if (iterations != null) {
            config.iterations = Integer.parseInt(iterations);
        }
        String delay = mapJson.get("Delay");
        if (delay != null) {
            config.delay = Integer.parseInt(delay);
        }

        if (mapJson.get("httpWebUrl") != null) {
            config.webtestURL = mapJson.get("httpWebUrl");
        }

        // Boolean.valueOf(null) is false, so a missing IperfDefaultServer key takes the explicit
        // IperfUrl and IperfPort, which may both be null.
        Boolean isDefaultServerSelected = Boolean.valueOf(mapJson.get("IperfDefaultServer"));

        if (isDefaultServerSelected) {
            config.iperfUrl = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("NearestServer", "203.0.113.1");
            // The default server gets a random port from UtilsFunction instead of a configured
            // one.
            config.iperfport = String.valueOf(UtilsFunction.getRandomPort());
        } else {
            config.iperfUrl = mapJson.get("IperfUrl");
            config.iperfport = mapJson.get("IperfPort");
        }

        // The iperf defaults, bandwidth "8" and duration 60, apply only when an iperf URL was set.
        // A missing IperfIsUdp or IperfUploadSelected parses to false.
        if (config.iperfUrl != null) {
            if (mapJson.get("IperfBandwidth") == null) {
                config.iperfBandwidth = "8";
            } else {
                config.iperfBandwidth = mapJson.get("IperfBandwidth");
            }
            if (mapJson.get("IperfDuration") == null) {
                config.iperfDuration = 60;
            } else {
                config.iperfDuration = Integer.parseInt(mapJson.get("IperfDuration"));
            }
            config.iperfIsUDPSelected = Boolean.parseBoolean(mapJson.get("IperfIsUdp"));
            config.isUploadSelectedForIperf = Boolean.parseBoolean(mapJson.get("IperfUploadSelected"));
        }

        if (mapJson.get("PingHost") != null) {
            config.pingHost = mapJson.get("PingHost");
        }

        String pingPacketSize = mapJson.get("pingPacketSize");
        if (pingPacketSize != null) {
            config.pingPacketSize = Integer.parseInt(pingPacketSize);
        }

        // A present FtpUser selects a user-defined FTP server, with "unknown" for a missing
        // server, password or path. Otherwise, a FileSize key selects the default server, and the
        // FileSize value is used as the file path.
        if (mapJson.get("FtpUser") != null) {
            config.isDefaultFTPServer = false;
            String ftpServer = mapJson.get("FtpServer") != null ? mapJson.get("FtpServer") : "unknown";
            config.ftpServer = ftpServer;
            config.ftpUser = mapJson.get("FtpUser");
            config.ftpPassword = mapJson.get("FtpPassword") != null ? mapJson.get("FtpPassword") : "unknown";
            if (mapJson.get("FilePath") != null) {
                config.ftpFilePath = mapJson.get("FilePath");
            } else {
                config.ftpFilePath = "unknown";
            }
        } else if (mapJson.get("FileSize") != null) {
            String ftpServer = defaultServer;
            config.ftpServer = ftpServer;
            config.ftpUser = "demo-ftp-user";
            config.isDefaultFTPServer = true;
            // The password depends on which server NearestServer holds. A server in neither group
            // leaves config.ftpPassword as the passed config had it.
            if (config.ftpServer.equals("203.0.113.2")) {
                config.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
            } else if (config.ftpServer.equals("203.0.113.1") ||
                    config.ftpServer.equals("203.0.113.3") ||
                    config.ftpServer.equals("203.0.113.4") ||
                    config.ftpServer.equals("203.0.113.5") ||
                    config.ftpServer.equals("203.0.113.6") ||
                    config.ftpServer.equals("203.0.113.7") ||
                    config.ftpServer.equals("203.0.113.8") ||
                    config.ftpServer.equals("203.0.113.9") ||
                    config.ftpServer.equals("203.0.113.10") ||
                    config.ftpServer.equals("203.0.113.11") ||
                    config.ftpServer.equals("203.0.113.12")) {
                config.ftpPassword = "FTP_PASSWORD_2_PLACEHOLDER";
            }
            config.ftpFilePath = mapJson.get("FileSize");


        }

        String ftpConnections = mapJson.get("FtpConnections");
        if (ftpConnections != null) {
            config.ftpConnections = Integer.parseInt(ftpConnections);
        }

        String ftpStopTime = mapJson.get("ftptimetorun");
        if (ftpStopTime != null) {
            config.ftpStopTime = Long.parseLong(ftpStopTime);
        }

        String ftpUploadFileSize = mapJson.get("UploadFileSize");
        if (ftpUploadFileSize != null) {
            // Megabytes to bytes using long arithmetic. For example, "5" becomes 5 × 1024 × 1024 =
            // 5242880.
            config.ftpFileSize = Long.parseLong(ftpUploadFileSize) * 1024 * 1024;
        }


        if (mapJson.get("PhoneNumber") != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            // The daywise branch is taken only when there are several numbers.
            // A missing enableCallContTestdaywise key is treated as false.
            if (((mapJson.get("PhoneNumber")).contains(",")) && ("true".equals(mapJson.get("enableCallContTestdaywise")))) {
                // Everything in this try succeeds or is silently dropped. Any exception skips
                // edit.apply(), so none of the DS keys are saved and config.phoneNumber is not
                // set.
                try {
                    // countTokens is read before the loop consumes the tokenizer. For example,
                    // "111-A,222-B" gives DSTotalCount 2.
                    StringTokenizer st = new StringTokenizer(mapJson.get("PhoneNumber"), ",");
                    int count = st.countTokens();
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putInt("DSTotalCount", count);
                    edit.putBoolean("DSEnabledCCT", true);
                    edit.putInt("DSNumberNeedtoBeSelected", 0);
                    edit.putString("DSlist", mapJson.get("PhoneNumber"));
                    edit.putString("DScn", mapJson.get("CampaignName"));
                    // Entries are "number-deviceName" pairs
                    Map<String, String> PhenumbDevname = new LinkedHashMap<String, String>();
                    List keys = new ArrayList();
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        // Each entry is split on '-': the first part becomes the key and the
                        // second the device name. An entry without '-' throws
                        // ArrayIndexOutOfBoundsException, which the catch swallows. A repeated
                        // number keeps its first position, and the later device name replaces the
                        // earlier one.
                        final String[] split = s.split("-");
                        PhenumbDevname.put(split[0], split[1]);
                    }

                    // Both branches give the numbers in the order they were inserted, because the
                    // map is a LinkedHashMap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        keys = PhenumbDevname.keySet().stream().collect(Collectors.toList());
                    } else {
                        keys = new ArrayList(PhenumbDevname.keySet());
                    }

                    int number = sharedPref.getInt("DSNumberNeedtoBeSelected", 0);

                    // The "ddMMyyyy_HH.mm" stamp uses a 24-hour clock. With CampaignName "Daily"
                    // and first entry "111-A", the name becomes "Daily_111_" followed by the
                    // stamp.
                    String starttestDateTime =
                            new SimpleDateFormat("ddMMyyyy_HH.mm").format(new Date());

                    // Index 0 is always used, because the stored value is written as 0 just above
                    // and read straight back.
                    config.campaignName = mapJson.get("CampaignName")
                            + "_" + keys.get(number)
                            + "_" + starttestDateTime;
                    // The whole comma-separated list is stored here, not only the selected number.
                    config.phoneNumber = mapJson.get("PhoneNumber");
                    // DSDN holds the device name paired with the first number. DSOR holds the name
                    // that getRemoteDeviceName finds for this device's stored android_UUID.
                    edit.putString("DSDN", PhenumbDevname.get(keys.get(0)));
                    edit.putString("DSOR", getRemoteDeviceName(jsToBeCompared, sharedPref.getString("android_UUID", "")));
                    edit.apply();
                } catch (Exception e) {
                }


            } else {
                // A single number, or a list without daywise mode, is passed through as is.
                config.phoneNumber = mapJson.get("PhoneNumber");
            }
        }

        String callDuration = mapJson.get("CallDuration");
        if (callDuration != null) {
            config.callDuration = Integer.parseInt(callDuration);
        }

        if (mapJson.get("HttpUrl") != null) {
            config.httpServer = mapJson.get("HttpUrl");
        } else if (mapJson.get("HttpFileSize") != null) {
            config.httpServer = "http://" + defaultServer + ":5551/"
                    + mapJson.get("HttpFileSize");
        }

        String httpConnections = mapJson.get("HttpConnections");
        if (httpConnections != null) {
            config.httpConnections = Integer.parseInt(httpConnections);
        }

        String httpStopTime = mapJson.get("httptimetorun");
        if (httpStopTime != null) {
            config.httpStopTime = Long.parseLong(httpStopTime);
        }

        String httpUploadFileSize = mapJson.get("HttpUploadFileSize");
        if (httpUploadFileSize != null) {
            config.httpUploadFileSize = Long.parseLong(httpUploadFileSize) * 1024 * 1024;
            // The upload target is always the default server's /upload path, whatever HttpUrl
            // says.
            config.httpUploadServer = "http://" + defaultServer + ":5551/upload";
        }

        if (mapJson.get("SmsPhoneNumber") != null) {
            config.smsPhoneNumber = mapJson.get("SmsPhoneNumber");
        }

        String smsWaitDuration = mapJson.get("SmsWaitDuration");
        if (smsWaitDuration != null) {
            config.smsWaitDuration = Integer.parseInt(smsWaitDuration);
        }

        if (mapJson.get("streamVideoUrl") != null) {
            config.streamUrl = mapJson.get("streamVideoUrl");
        }

        if (mapJson.get("streamVideoRes") != null) {
            config.streamRes = mapJson.get("streamVideoRes");
            if (mapJson.get("IsDefaultNonYoutubeSelected") != null) {
                boolean isDefaults = Boolean.parseBoolean(mapJson.get("IsDefaultNonYoutubeSelected"));

                if (isDefaults) {
                    config.streamUrl = "http://" + defaultServer + ":5551/videos"
                            + config.streamUrl.split("videos")[1];
                }
            }
        }

        return config;
    }

    /**
     * Returns the name of the first DeviceNames entry whose JSON text contains uuid, looked up
     * with uuid as the key. If the match is in a value rather than a key, getString throws and the
     * local device name is used. The local name is also used when no entry matches or DeviceNames
     * is missing.
     */
    public String getRemoteDeviceName(JSONObject jsonObject, String uuid) {

        try {
            JSONArray jsonArray = jsonObject.getJSONArray("DeviceNames");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                if (jsonObject1.toString().contains(uuid)) {
                    return jsonObject1.getString(uuid);
                }

            }
        } catch (JSONException e) {
            return getDeviceName();
        }
        return getDeviceName();

    }

    /**
     * Builds a display name without repeating the maker. For example, maker "abc" with model "Z9"
     * gives "Abc Z9", and model "abc Z9" gives "Abc Z9".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged. Null or empty input gives
     * "".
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


}
