/*
 * Runs one Bluetooth link on its own thread, reading JSON text messages from a connected socket
 * and turning each into an app action: showing an indoor floor map, opening the new campaign
 * screen, starting a test campaign, placing map markers, starting or stopping a survey, or
 * aborting tests. run() gets one message at a time from SendReceiveClass.readMessage, which keeps
 * leftover bytes in the pending buffer between calls. It passes the text to the first handler in a
 * fixed list whose key name appears in it. Each handler parses the text again and acts through
 * broadcasts, preference writes, or by starting services and activities. Outgoing bytes go through
 * write() or Thread3 on the same output stream, and resetConnection() closes the streams and
 * socket after a failed read.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivity;
import uk.co.talridor.rantcell.freeapppro.common.NonStopTest;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.SurveyModeActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;

/**
 * Thread that owns one connected BluetoothSocket. mState is static, so every instance shares it,
 * and run() keeps reading only while it equals STATE_CONNECTED.
 */
public class SendReceiveClass2 extends Thread {
    public static final int MSG1 = 1;
    static final int STATE_LISTENING = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECTION_FAILED = 4;
    static final int STATE_MESSAGE_RECEIVED = 5;
    static final int STATE_MESSAGE_RECEIVED_IMG = 6;
    public static Handler mHandler;
    public static int mState;
    public static int mNewState;
    private static final String APP_NAME = "BT";
    Context context;
    CampaignConfig config;

    Database db;

    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    // Bytes read from the link that do not yet make up a whole message.
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * Gets the socket's streams once, up front. If getInputStream throws, both fields stay null,
     * and write() then does nothing. If only getOutputStream throws, the input stream is kept.
     */
    SendReceiveClass2(BluetoothSocket socket, Context context) {
        bluetoothSocket = socket;
        this.context = context;
        InputStream tempIn = null;
        OutputStream tempOut = null;

        try {
            tempIn = bluetoothSocket.getInputStream();
            tempOut = bluetoothSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        inputStream = tempIn;
        outputStream = tempOut;
    }

    /**
     * Handles a message whose "abortnonstop" value is true by switching off the Nonstoptest
     * preference and cancelling the matching alarm. getBoolean throws when the key is missing or
     * not a boolean, and the empty catch then drops the message.
     */
    private void sendnonstopabort(String s) {
        JSONObject msgobject = null;
        try {
            msgobject = new JSONObject(s);
            boolean stopnonstop = msgobject.getBoolean("abortnonstop");
            if (stopnonstop) {
                try {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("Nonstoptest", false);
                    editor.apply();
                    AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent serverIntent = new Intent(context, NonStopTest.class);
                    // The request code 7845 and the NonStopTest target must match those used when
                    // the alarm was scheduled, because AlarmManager.cancel only removes alarms
                    // whose PendingIntent matches.
                    PendingIntent alarmintent = PendingIntent.getBroadcast(context, 7845, serverIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    if (alarmmanager != null) {
                        alarmmanager.cancel(alarmintent);
                    }
                } catch (Exception e) {
                    Log.e("SKIPPED" + e.getMessage());
                }
            }
        } catch (JSONException e) {
        } // If not a json do nothing
    }

    /**
     * Broadcasts "bsabort" only when "surveystop" is true. A missing or non-boolean value is
     * swallowed by the empty JSONException catch.
     */
    private void sendsurveyabort(String s) {
        JSONObject msgobject = null;
        try {
            msgobject = new JSONObject(s);
            boolean stopsurvey = msgobject.getBoolean("surveystop");
            if (stopsurvey) {
                try {
                    Intent i = new Intent("bsabort");
                    i.putExtra("bsabort", true);
                    context.sendBroadcast(i);
                } catch (Exception e) {
                    Log.e("SKIPPED" + e.getMessage());
                }
            }
        } catch (JSONException e) {
        } // If not a json do nothing
    }

    /**
     * Needs both "surveylat" and "surveylong". org.json getDouble also accepts numeric strings, so
     * "51.5" parses the same as 51.5, while a missing or non-numeric value ends the handler with
     * no broadcast.
     */
    private void sendsurveypoints(String s) {
        JSONObject surveyobject = null;
        try {
            surveyobject = new JSONObject(s);
            LatLng drivetestlatlong = new LatLng(surveyobject.getDouble("surveylat"), surveyobject.getDouble("surveylong"));
            try {
                Intent i = new Intent("bsmarkers");
                i.putExtra("bsmarkers", drivetestlatlong);
                context.sendBroadcast(i);
            } catch (Exception e) {
                Log.e("SKIPPED" + e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts "babort" when "abortrequest" is true. As with the other abort handlers, a false
     * value sends nothing.
     */
    private void sendabortrequest(String s) {
        JSONObject msgobject = null;
        try {
            msgobject = new JSONObject(s);
            boolean abort = msgobject.getBoolean("abortrequest");
            if (abort) {
                try {
                    Intent i = new Intent("babort");
                    i.putExtra("babort", true);
                    context.sendBroadcast(i);
                } catch (Exception e) {
                    Log.e("SKIPPED" + e.getMessage());
                }
            }
        } catch (JSONException e) {
        } // If not a json do nothing
    }

    /**
     * run() routes here on the substring "markerpoints", which both "markerpointslat" and
     * "markerpointslong" contain. Both values must parse as doubles before the "bmarkers"
     * broadcast is sent.
     */
    private void setMarkerPoints(String pointsobject) {
        JSONObject mMarkerObj = null;
        try {
            mMarkerObj = new JSONObject(pointsobject);
            LatLng geofencepoints = new LatLng(mMarkerObj.getDouble("markerpointslat"), mMarkerObj.getDouble("markerpointslong"));
            try {
                Intent i = new Intent("bmarkers");
                i.putExtra("bmarkers", geofencepoints);
                context.sendBroadcast(i);
            } catch (Exception e) {
                Log.e("SKIPPED" + e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a CampaignConfig from the message and starts the test service and results screen. The
     * first point is stored before parsing, so it is set even when the config later fails. The
     * branch is chosen by substring: "webtestURL" gives a web test, "streamUrl" a stream test, and
     * anything else fills call, SMS, ping, FTP and HTTP fields.
     */
    private void startOngoingResults(String temp) {

        JSONObject settings = null;
        setFirstPoint(temp);
        try {
            settings = new JSONObject(temp);
            config = new CampaignConfig(context);
            if (temp.contains("webtestURL")) {
                config.campaignName = settings.getString("campaignName");
                config.iterations = settings.getInt("iterations");
                config.delay = settings.getInt("delay");
                config.webtestURL = settings.getString("webtestURL");
            } else if (temp.contains("streamUrl")) {
                config.campaignName = settings.getString("campaignName");
                config.iterations = settings.getInt("iterations");
                config.delay = settings.getInt("delay");
                config.streamUrl = settings.getString("streamUrl");
                config.streamRes = settings.isNull("streamRes") ? null : settings.getString("streamRes");
                config.videoduration = settings.getInt("videoduration");
            } else {
                // Only these three fields use getString or getInt, so only these are required
                // here. The opt calls below default to 0 or false, and isNull maps a missing key
                // or a JSON null to a null field. For example,
                // {"campaignName":"A","iterations":3,"delay":5} gives callDuration 0 and
                // phoneNumber null.
                config.campaignName = settings.getString("campaignName");
                config.iterations = settings.getInt("iterations");
                config.delay = settings.getInt("delay");

                config.callDuration = settings.optInt("callDuration");
                config.phoneNumber = settings.isNull("phoneNumber") ? null : settings.optString("phoneNumber");

                config.smsPhoneNumber = settings.isNull("smsPhoneNumber") ? null : settings.getString("smsPhoneNumber");
                config.smsWaitDuration = settings.optInt("smsWaitDuration");

                config.pingHost = settings.isNull("pingHost") ? null : settings.getString("pingHost");
                config.pingPacketSize = settings.optInt("pingPacketSize");

                config.ftpConnections = settings.optInt("ftpConnections");
                config.ftpFileSize = settings.optInt("ftpFileSize");
                config.ftpFilePath = settings.isNull("ftpFilePath") ? null : settings.getString("ftpFilePath");
                config.ftpServer = settings.isNull("ftpServer") ? null : settings.getString("ftpServer");
                config.ftpPassword = settings.isNull("ftpPassword") ? null : settings.getString("ftpPassword");
                config.ftpUser = settings.isNull("ftpUser") ? null : settings.getString("ftpUser");
                config.ftpStopTime = settings.optInt("ftpStopTime");

                config.httpConnections = settings.optInt("httpConnections");
                config.httpFileSize = settings.optInt("httpFileSize");
                config.httpServer = settings.isNull("httpServer") ? null : settings.getString("httpServer");
                config.httpsavePassword = settings.optBoolean("httpsavePassword");
                config.httpUploadFileSize = settings.optInt("httpUploadFileSize");
                config.httpFilePath = settings.isNull("httpFilePath") ? null : settings.getString("httpFilePath");
                config.httpUser = settings.isNull("httpUser") ? null : settings.getString("httpUser");
                config.httpPassword = settings.isNull("httpPassword") ? null : settings.getString("httpPassword");
                config.httpUploadServer = settings.isNull("httpUploadServer") ? null : settings.getString("httpUploadServer");
                config.httpStopTime = settings.optInt("httpStopTime");

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing required field leaves config null, so the block below starts nothing for
            // this message.
            config = null;
        }
        try {
            if (config != null) {
                Log.e("TEMPMESS0");
                // The isNull guard keeps a missing "nonstop" key from throwing. When the value is
                // true, the campaign name is saved, Nonstoptest is set and NonstoptestRequested is
                // cleared before the service starts.
                if (!settings.isNull("nonstop")) {
                    if (settings.getBoolean("nonstop")) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("CampaignName", config.campaignName);
                        editor.apply();
                        SharedPreferences.Editor editor1 = pref.edit();
                        editor1.putBoolean("Nonstoptest", true);
                        editor1.putBoolean("NonstoptestRequested", false);
                        editor1.apply();
                    }
                }
                Log.e("TEMPMESS1");
                // The service reads its settings from the CONFIG extra. The action string selects
                // the start-test path.
                Intent svcIntent = new Intent(context, CallTestService.class)
                        .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                        .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // From API 26 a background context must use startForegroundService. The service is
                // then expected to call startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svcIntent);
                } else {
                    context.startService(svcIntent);
                }

                android.util.Log.d("testing", "startTest: uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG");

                // FLAG_ACTIVITY_NEW_TASK is needed because the context here is not necessarily an
                // Activity.
                Intent i = new Intent(context, OngoingResultsActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                Intent inte = new Intent("Start nonstop test list");
                context.sendBroadcast(inte);
                Log.e("TEMPMESS2");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TEMPMESS3 " + e.getMessage());
        }
    }

    /**
     * Writes the static NewCampaignActivity.mLatLong that the campaign screen reads. If
     * "firstpointlat" or "firstpointlong" is missing, the earlier value is kept.
     */
    private void setFirstPoint(String temp) {
        JSONObject mMarkerObj = null;
        try {
            mMarkerObj = new JSONObject(temp);
            LatLng firstpoint = new LatLng(mMarkerObj.getDouble("firstpointlat"), mMarkerObj.getDouble("firstpointlong"));
            NewCampaignActivity.mLatLong = firstpoint;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens NewCampaignActivity only when "newcampaign" is true. Otherwise, or on a parse failure,
     * nothing happens.
     */
    private void startnewcampaign(String s) {
        JSONObject msgobject = null;
        try {
            msgobject = new JSONObject(s);
            boolean newcampaign = msgobject.getBoolean("newcampaign");
            if (newcampaign) {
                final Intent intent = new Intent(context, NewCampaignActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a floor plan and stores its placement. The image is requested from the configured
     * server's indoor map service when "cImage" contains the fixed prefix joined to the sender's
     * email. Otherwise it is downloaded straight from the "cImage" value.
     */
    private void setFloor(String s) {
        JSONObject data = null;
        String url = ApplicationSettings.getPref("url_address", null);
        String serviceurl = url + "/service/indoormap";
        try {
            JSONObject mMarkerObj = new JSONObject(s);
            String checkurl = "s3bucket_rantcell" + ":" + mMarkerObj.getString("email");
            data = new JSONObject();
            data.put("getImageinformation", true);
            data.put("cEmail", mMarkerObj.getString("email"));
            data.put("cFloorId", mMarkerObj.getString("cFloorId"));
            data.put("placeName", mMarkerObj.getString("sFloor"));
            data.put("cLat", mMarkerObj.getString("lat"));
            data.put("cLong", mMarkerObj.getString("long"));
            // "cFolderName" is optional and is sent only when present and not null.
            if (!mMarkerObj.isNull("cFolderName")) {
                data.put("cFolderName", mMarkerObj.getString("cFolderName"));
            }
            if (mMarkerObj.getString("email") != null && mMarkerObj.getString("cImage").contains(checkurl)) {
                DownloadImage2 downloadImage = new DownloadImage2(context);
                downloadImage.execute(serviceurl, data.toString());
            } else {
                DownloadTask4 downloadTask = new DownloadTask4(context);
                downloadTask.execute(mMarkerObj.getString("cImage"));
            }

            // Map geometry is saved to the "Indoormap" preferences for the map screen to read.
            // Float.parseFloat turns "12.5" into 12.5f, but a non-numeric size throws
            // NumberFormatException. That exception escapes this method's JSONException catch and
            // is caught in run().
            SharedPreferences pref = context.getSharedPreferences("Indoormap", 0); // 0 - for private mode
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("latitude", mMarkerObj.getString("lat"));
            editor.putString("longitude", mMarkerObj.getString("long"));
            editor.putFloat("height", Float.parseFloat(mMarkerObj.getString("mapheight")));
            editor.putFloat("width", Float.parseFloat(mMarkerObj.getString("mapwidth")));
            editor.putFloat("bearing", Float.parseFloat(mMarkerObj.getString("maprotate")));
            editor.putString("placename", mMarkerObj.getString("sFloor"));
            editor.putString("floorid", mMarkerObj.getString("cFloorId"));
            editor.putBoolean("defaultimage", true);
            editor.apply();

            SharedPreferences pref25 = PreferenceManager.getDefaultSharedPreferences(context);
            boolean SET_MAP = pref25.getBoolean("IndoorPref", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the sync database and reports the link status through updateBTStatus before entering
     * the read loop. The finally block closes the database however the loop ends.
     */
    public void run() {
        db = Database.openDatabase(context, "SyncUUIDtable.db");
        db.updateBTStatus(2, 1);
        mState = STATE_CONNECTED;
        try {
            db.updateBTStatus(2, 1);
            // One message is handled per pass. The readMessage call blocks until a whole message
            // is available or the stream fails.
            while (mState == STATE_CONNECTED) {
                try {
                    // The input stream is fetched again on each pass instead of reusing the field,
                    // which resetConnection may have set to null.
                    inputStream = bluetoothSocket.getInputStream();
                    String temp = SendReceiveClass.readMessage(inputStream, pending);
                    // A message that arrives after the socket has stopped reporting connected is
                    // dropped without being handled.
                    if (bluetoothSocket.isConnected() == true) {
                        try {
                            Log.e("TEMPMESS " + temp.length());
                            // Order matters, because only the first matching key wins. A floor
                            // message is checked before everything else, and "idlemode" is checked
                            // before "surveylat". For example, a message containing both
                            // "campaignName" and "markerpoints" goes only to startOngoingResults.
                            if (!temp.equals("") && temp.contains("cFloorId")) {
                                setFloor(temp);
                            } else if (!temp.equals("") && temp.contains("newcampaign")) {
                                startnewcampaign(temp);
                            } else if (!temp.equals("") && temp.contains("campaignName")) {
                                startOngoingResults(temp);
                            } else if (!temp.equals("") && temp.contains("markerpoints")) {
                                setMarkerPoints(temp);
                            } else if (!temp.equals("") && temp.contains("abortrequest")) {
                                sendabortrequest(temp);
                            } else if (!temp.equals("") && temp.contains("idlemode")) {
                                sendsurvey(temp);
                            } else if (!temp.equals("") && temp.contains("surveylat")) {
                                sendsurveypoints(temp);
                            } else if (!temp.equals("") && temp.contains("surveystop")) {
                                sendsurveyabort(temp);
                            } else if (!temp.equals("") && temp.contains("abortnonstop")) {
                                sendnonstopabort(temp);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    Intent i = new Intent("statusbox2");
                    i.putExtra("statebox2", "NOT CONNECTED");
                    context.sendBroadcast(i);
                    Intent ii = new Intent("statusbox2camp");
                    ii.putExtra("statebox2", "NOT CONNECTED");
                    context.sendBroadcast(ii);
                    IndoorSyncActivity.channel2state = "NOT CONNECTED";
                    Intent iii = new Intent("cstatus2");
                    iii.putExtra("state2", "NOT CONNECTED");
                    context.sendBroadcast(iii);
                    db.updateBTStatus(2, 0);
                    resetConnection();
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (db != null) db.closeDatabase();
        }
    }

    /**
     * synchronized stops two callers from interleaving their bytes on the stream. After
     * resetConnection sets outputStream to null, a write is skipped without any error.
     */
    public synchronized void write(byte[] bytes) {
        try {
            OutputStream out = outputStream;
            if (out != null) {
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runnable that sends one byte array on the shared output stream from whichever thread runs
     * it. It does this without the lock that write() takes.
     */
    public class Thread3 implements Runnable {
        private byte[] btarray;

        Thread3(byte[] array) {
            btarray = array;
        }

        public void run() {
            try {
                outputStream.write(btarray);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the input stream, output stream and socket, ignoring close errors, and sets each to
     * null so later writes are skipped. Closing a Bluetooth socket also makes a read blocked on it
     * throw IOException.
     */
    public void resetConnection() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            outputStream = null;
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception e) {
            }
            bluetoothSocket = null;
        }
    }

    /**
     * Starts SurveyService for an outdoor, non-SSV survey, then opens SurveyModeActivity with the
     * same test name. The name comes from the "idlemode" value and stays "UNTITLED" if that value
     * cannot be read as a string.
     */
    private void sendsurvey(String surveyJson) {
        Intent intents = new Intent(context, SurveyService.class);
        intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String testname = "UNTITLED";
        JSONObject settings = null;
        try {
            settings = new JSONObject(surveyJson);
            testname = settings.getString("idlemode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intents.putExtra("testname", testname);
        intents.putExtra("isIndoor", false);
        intents.putExtra("isSsv", false);
        // From API 26 a background context has to use startForegroundService to start the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intents);
        } else {
            context.startService(intents);
        }
        final Intent intent2 = new Intent(context, SurveyModeActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.putExtra("testname", testname);
        context.startActivity(intent2);
    }

}
