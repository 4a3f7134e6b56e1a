/*
 * Runs on its own thread over a connected Bluetooth socket, reading back-to-back JSON objects and
 * acting on each one. readMessage cuts whole objects out of the byte stream, and run passes each
 * object to the first handler, in a fixed order, whose key name appears in its text. Handlers
 * broadcast map points or abort flags, save floor-plan and non-stop settings, start the test or
 * survey service with its activity, or start a floor-image download. A read failure broadcasts NOT
 * CONNECTED, records the status in the database and closes the socket.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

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

public class SendReceiveClass extends Thread {
    static final int STATE_LISTENING = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECTION_FAILED = 4;
    static final int STATE_MESSAGE_RECEIVED = 5;
    static final int STATE_MESSAGE_RECEIVED_IMG = 6;
    static final int MESSAGE_STATE_CHANGE = 7;
    /**
     * Static, so one value is shared by every instance and by other classes; the constructor sets
     * it to STATE_CONNECTED, and run checks it only between messages because each read blocks.
     */
    public static int mState = 0;
    public static int mNewState = 0;
    /**
     * The last campaign configuration built by startOngoingResults; it is replaced on each
     * campaign message and set to null when that message fails to parse.
     */
    CampaignConfig config;

    private static final String APP_NAME = "BT";

    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    // Bytes read from the link that do not yet make up a whole message.
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    Database db;
    Context context;

    /**
     * If either stream can't be obtained, the IOException is only printed and that stream stays
     * null; write then does nothing, while run fetches the input stream again on each pass.
     */
    SendReceiveClass(BluetoothSocket socket, Context context) {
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

        // Setting the shared state here is what lets run enter its loop; updateBTStatus(1,1)
        // records the link in the sync database, and the disconnect path in run writes (1,0).
        mState = STATE_CONNECTED;
        db = Database.openDatabase(context, "SyncUUIDtable.db");
        db.updateBTStatus(1,1);
        db.closeDatabase();
    }

    public synchronized int getBState() {
        return mState;
    }


    private synchronized void updateUserInterfaceTitle() {
        mState = getBState();
        Log.d("updateUserInterfaceTitle() " + mNewState + " -> " + mState);
        mNewState = mState;

    }
    /**
     * run routes a message here when its text contains abortnonstop anywhere, so the key may be
     * absent; getBoolean then throws a JSONException, which is swallowed, and the message is
     * ignored. A false value also does nothing.
     */
    private void sendnonstopabort(String response) {
        JSONObject Resp;
        try {
            Resp = new JSONObject(response);
            if(Resp.getBoolean("abortnonstop")){
                try {
                    SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    preferences.putBoolean("Nonstoptest", false);
                    preferences.apply();

                    AlarmManager alarmManager;
                    alarmManager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent1 = new Intent(context, NonStopTest.class);
                    // AlarmManager.cancel removes alarms whose PendingIntent matches this one,
                    // which needs request code 7845 and an Intent for the same NonStopTest class;
                    // extras play no part. Android 12 and later require a mutability flag.
                    PendingIntent pendingIntent=PendingIntent.getBroadcast(context,7845,intent1,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

                    if(alarmManager!=null) {
                        alarmManager.cancel(pendingIntent);
                    }
                } catch (Exception e) {
                    Log.e("SKIPPED"+e.getMessage());
                }
            }
        } catch (JSONException e) {
        }
    }
    private void sendsurveyabort(String response) {
        JSONObject Resp;
        try {
            Resp = new JSONObject(response);
            // A missing or non-boolean surveystop throws and the message is ignored; only true
            // sends the bsabort broadcast.
            if(Resp.getBoolean("surveystop")){
                try {
                    Intent intent = new Intent("bsabort");
                    intent.putExtra("bsabort", true);
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    Log.e("SKIPPED"+e.getMessage());
                }
            }
        } catch (JSONException e) {
        }
    }
    private void sendsurveypoints(String response) {
        JSONObject Resp;
        LatLng SURVEY_INIT = null;
        try {
            Resp = new JSONObject(response);
            // Both surveylat and surveylong are required; if either is missing, getDouble throws,
            // the stack trace is printed and no bsmarkers broadcast goes out.
            double lat = Resp.getDouble("surveylat");
            double lng = Resp.getDouble("surveylong");
            SURVEY_INIT = new LatLng(lat, lng);
            if(SURVEY_INIT!=null){
                try {
                    Intent intent = new Intent("bsmarkers");
                    intent.putExtra("bsmarkers", SURVEY_INIT);
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    Log.e("SKIPPED"+e.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void sendabortrequest(String response) {
        JSONObject Resp;
        try {
            Resp = new JSONObject(response);
            // The babort broadcast goes out only when abortrequest is true; a missing or
            // non-boolean value is dropped without a log.
            if(Resp.getBoolean("abortrequest")){
                try {
                    Intent intent = new Intent("babort");
                    intent.putExtra("babort", true);
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    Log.e("SKIPPED"+e.getMessage());
                }
            }
        } catch (JSONException e) {
        }
    }

    private void setMarkerPoints(String response) {
        JSONObject Resp;
        LatLng Current_LatLng = null;
        try {
            Resp = new JSONObject(response);
            // run sends any text containing markerpoints here, but the broadcast needs both
            // markerpointslat and markerpointslong as numbers; otherwise the JSONException is
            // printed and nothing is sent.
            double lat = Resp.getDouble("markerpointslat");
            double lng = Resp.getDouble("markerpointslong");
            Current_LatLng = new LatLng(lat, lng);
            if(Current_LatLng!=null){
                try {
                    Intent intent = new Intent("bmarkers");
                    intent.putExtra("bmarkers", Current_LatLng);
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startOngoingResults(String response) {

        // Runs first and parses the message on its own, so a message without firstpointlat and
        // firstpointlong only prints a stack trace and the campaign still starts.
        setFirstPoint(response);

        JSONObject Resp = null;
        try {
            Resp = new JSONObject(response);
            config = new CampaignConfig(context);
            // The kind of test is chosen by substring in the raw text: a message mentioning
            // webtestURL anywhere is a web test even if it also mentions streamUrl, and one with
            // neither gets the general settings.
            if(response.contains("webtestURL")) {
                config.campaignName = Resp.getString("campaignName");
                config.iterations = Resp.getInt("iterations");
                config.delay = Resp.getInt("delay");
                config.webtestURL = Resp.getString("webtestURL");
            } else if(response.contains("streamUrl")) {
                config.campaignName = Resp.getString("campaignName");
                config.iterations = Resp.getInt("iterations");
                config.delay = Resp.getInt("delay");
                config.streamUrl = Resp.getString("streamUrl");
                // isNull is true for a missing key as well as a JSON null, so streamRes becomes
                // null in both cases, while the other stream keys are required.
                config.streamRes = Resp.isNull("streamRes") ? null : Resp.getString("streamRes");
                config.videoduration = Resp.getInt("videoduration");
            } else {
                config.campaignName = Resp.getString("campaignName");
                config.iterations = Resp.getInt("iterations");
                config.delay = Resp.getInt("delay");
                // In this branch only campaignName, iterations and delay are required; optInt and
                // optBoolean give 0 or false for missing keys, and each isNull check turns a
                // missing or null string into a Java null.
                config.callDuration = Resp.optInt("callDuration");
                if (Resp.isNull("phoneNumber"))
                    config.phoneNumber = null;
                else
                    config.phoneNumber = Resp.optString("phoneNumber");
                if (Resp.isNull("smsPhoneNumber"))
                    config.smsPhoneNumber = null;
                else
                    config.smsPhoneNumber = Resp.getString("smsPhoneNumber");
                config.smsWaitDuration = Resp.optInt("smsWaitDuration");
                if (Resp.isNull("pingHost"))
                    config.pingHost = null;
                else
                    config.pingHost = Resp.getString("pingHost");
                config.pingPacketSize = Resp.optInt("pingPacketSize");
                config.ftpConnections = Resp.optInt("ftpConnections");
                config.ftpFileSize = Resp.optInt("ftpFileSize");
                if (Resp.isNull("ftpFilePath"))
                    config.ftpFilePath = null;
                else
                    config.ftpFilePath = Resp.getString("ftpFilePath");
                if (Resp.isNull("ftpServer"))
                    config.ftpServer = null;
                else
                    config.ftpServer = Resp.getString("ftpServer");
                if (Resp.isNull("ftpPassword"))
                    config.ftpPassword = null;
                else
                    config.ftpPassword = Resp.getString("ftpPassword");
                if (Resp.isNull("ftpUser"))
                    config.ftpUser = null;
                else
                    config.ftpUser = Resp.getString("ftpUser");
                config.ftpStopTime = Resp.optInt("ftpStopTime");
                config.httpConnections = Resp.optInt("httpConnections");
                config.httpFileSize = Resp.optInt("httpFileSize");

                if (Resp.isNull("httpServer"))
                    config.httpServer = null;
                else
                    config.httpServer = Resp.getString("httpServer");
                config.httpsavePassword = Resp.optBoolean("httpsavePassword");
                config.httpUploadFileSize = Resp.optInt("httpUploadFileSize");
                if (Resp.isNull("httpFilePath"))
                    config.httpFilePath = null;
                else
                    config.httpFilePath = Resp.getString("httpFilePath");

                if (Resp.isNull("httpUser"))
                    config.httpUser = null;
                else
                    config.httpUser = Resp.getString("httpUser");

                if (Resp.isNull("httpPassword"))
                    config.httpPassword = null;
                else
                    config.httpPassword = Resp.getString("httpPassword");

                if (Resp.isNull("httpUploadServer"))
                    config.httpUploadServer = null;
                else
                    config.httpUploadServer = Resp.getString("httpUploadServer");

                config.httpStopTime = Resp.optInt("httpStopTime");

            }

        } catch (JSONException e) {
            e.printStackTrace();
            config = null;
        }
        if(config!=null) {
            try {
                // config is non-null only when parsing succeeded, so Resp is set here. A missing
                // or null nonstop key leaves the non-stop preferences untouched.
                if(!Resp.isNull("nonstop")){
                    if(Resp.getBoolean("nonstop")) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("CampaignName",config.campaignName);
                        edit.apply();

                        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        preferences.putBoolean("Nonstoptest",true);
                        preferences.putBoolean("NonstoptestRequested",false);
                        preferences.apply();
                    }
                }
                Intent serviceIntent = new Intent(context, CallTestService.class)
                        .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                        .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                // From Android 8, startForegroundService is used, and the started service must
                // then call startForeground within a few seconds or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }

                android.util.Log.d("testing","startTest: uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG");
                Intent serviceIntent2 = new Intent(context, OngoingResultsActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(serviceIntent2);

                Intent intent2=new Intent("Start nonstop test list");
                context.sendBroadcast(intent2);
            } catch (Exception e) {
                // A failure while starting the service, the activity or the broadcast is printed,
                // and the steps after the failing one are skipped.
                e.printStackTrace();
            }

        }

    }

    private void setFirstPoint(String response) {
        JSONObject Resp;
        LatLng Current_LatLng = null;
        try {
            Resp = new JSONObject(response);
            double lat = Resp.getDouble("firstpointlat");
            double lng = Resp.getDouble("firstpointlong");
            Current_LatLng = new LatLng(lat, lng);
            // Stored in a static field of NewCampaignActivity; when either key is missing, the
            // previous value stays.
            NewCampaignActivity.mLatLong=Current_LatLng;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startnewcampaign(String response) {
        JSONObject Resp = null;
        try {
            Resp = new JSONObject(response);
            // Only a true newcampaign value opens NewCampaignActivity; a missing key prints a
            // stack trace.
            if(Resp.getBoolean("newcampaign"))
            {
                Intent intent = new Intent(context, NewCampaignActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    private void setFloor(String response) {
        try {
            String url = ApplicationSettings.getPref("url_address",null) + "/service/indoormap";
            JSONObject obj = new JSONObject(response);
            JSONObject job = new JSONObject();
            // cImage counts as stored in the sender's bucket when it contains this prefix followed
            // by the email value; such an image is fetched through the server with the job below,
            // and any other cImage is fetched directly as a URL by DownloadTask4.
            String s3bucket = "s3bucket_rantcell:" + obj.getString("email");

            job.put("getImageinformation", true);
            job.put("cEmail", obj.getString("email"));
            job.put("cFloorId", obj.getString("cFloorId"));
            job.put("placeName", obj.getString("sFloor"));
            job.put("cLat", obj.getString("lat"));
            job.put("cLong", obj.getString("long"));
            if (!obj.isNull("cFolderName")) {
                job.put("cFolderName", obj.getString("cFolderName"));
            }

            // getString throws instead of returning null for a missing key, so a message without
            // email or cImage ends in the JSONException handler before any download starts.
            if (obj.getString("email") != null && obj.getString("cImage").contains(s3bucket)) {
                DownloadImage image = new DownloadImage(context);
                image.execute(url,job.toString());
            } else {
                DownloadTask4 downloadTask = new DownloadTask4(context);
                downloadTask.execute(obj.getString("cImage"));
            }

            // The download runs asynchronously, so these values are saved while it may still be in
            // flight, and they stay saved if it fails.
            SharedPreferences.Editor preference = context.getSharedPreferences("Indoormap", Context.MODE_PRIVATE).edit();
            preference.putString("latitude", obj.getString("lat"));
            preference.putString("longitude", obj.getString("long"));
            // mapheight, mapwidth and maprotate arrive as strings; a non-numeric one throws
            // NumberFormatException, which passes this catch and reaches the one in run, leaving
            // the later preferences unsaved although the download has started.
            preference.putFloat("height", Float.parseFloat(obj.getString("mapheight")));
            preference.putFloat("width", Float.parseFloat(obj.getString("mapwidth")));
            preference.putFloat("bearing", Float.parseFloat(obj.getString("maprotate")));
            preference.putString("placename", obj.getString("sFloor"));
            preference.putString("floorid", obj.getString("cFloorId"));
            preference.putBoolean("defaultimage",true);
            preference.apply();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void run() {
        try {
            // The loop ends on a read failure through break, or when mState holds another value at
            // the check after a message.
            while (mState == STATE_CONNECTED) {
                try {
                    // Each pass takes the input stream from the socket again and stores it, so
                    // resetConnection closes the stream most recently used.
                    InputStream inputStream = this.inputStream = bluetoothSocket.getInputStream();
                    // Blocks until one whole JSON object is available; bytes after it stay in
                    // pending, so a second object from the same read is returned on the next pass
                    // without reading.
                    String strreceived = readMessage(inputStream, pending);
                    if (bluetoothSocket.isConnected()) {
                        try {
                            Log.e("TEMPMESS " + strreceived);
                            // Handlers are tried in this order, and only the first whose key name
                            // appears anywhere in the text runs; for example, a message holding
                            // both cFloorId and campaignName goes only to setFloor.
                            if (!strreceived.equals("") && strreceived.contains("cFloorId")) {
                                setFloor(strreceived);
                            } else if (!strreceived.equals("") && strreceived.contains("newcampaign")) {
                                startnewcampaign(strreceived);
                            } else if (!strreceived.equals("") && strreceived.contains("campaignName")) {

                                startOngoingResults(strreceived);

                            } else if (!strreceived.equals("") && strreceived.contains("markerpoints")) {
                                setMarkerPoints(strreceived);
                            } else if (!strreceived.equals("") && strreceived.contains("abortrequest")) {
                                sendabortrequest(strreceived);
                            } else if (!strreceived.equals("") && strreceived.contains("idlemode")) {
                                sendsurvey(strreceived);
                            } else if (!strreceived.equals("") && strreceived.contains("surveylat")) {
                                sendsurveypoints(strreceived);
                            } else if (!strreceived.equals("") && strreceived.contains("surveystop")) {
                                sendsurveyabort(strreceived);
                            } else
                                if (!strreceived.equals("") && strreceived.contains("abortnonstop")) {
                                    sendnonstopabort(strreceived);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch (IOException e) {
                    // A read failure, including EOFException when the stream ends, is treated as a
                    // lost link: NOT CONNECTED is broadcast under three actions and stored in
                    // IndoorSyncActivity.channel1state, the database status becomes (1,0), and the
                    // streams and socket are closed.
                    Intent i2=new Intent("statusbox");
                    i2.putExtra("statebox","NOT CONNECTED");
                    context.sendBroadcast(i2);

                    Intent i3=new Intent("statusboxcamp");
                    i3.putExtra("statebox","NOT CONNECTED");
                    context.sendBroadcast(i3);

                    IndoorSyncActivity.channel1state="NOT CONNECTED";
                    Intent i4=new Intent("cstatus");
                    i4.putExtra("state","NOT CONNECTED");
                    context.sendBroadcast(i4);

                    db = Database.openDatabase(context, "SyncUUIDtable.db");
                    db.updateBTStatus(1,0);
                    db.closeDatabase();

                    resetConnection();
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes and flushes the whole buffer, and does nothing once the output stream is null. A
     * write error is only printed, so the caller can't tell the bytes were not sent.
     */
    public void write(byte[] buffer) {
        try {
            OutputStream out = outputStream;
            if(out!=null){
                out.write(buffer);
                out.flush();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The master writes each message as one JSON object with nothing between them, and one read may
     * return part of a message or several: this returns the next whole object, reading more as
     * needed, and keeps in pending what follows it.
     */
    static String readMessage(InputStream in, ByteArrayOutputStream pending) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            // Each pass rescans pending from its start, counting brace depth outside strings;
            // inside a string a backslash skips the next byte, so an escaped quote doesn't end it.
            // Example: {"a":"}"}{"b":1} ignores the quoted brace, closes at index 8, returns the
            // first nine bytes and leaves {"b":1} pending.
            byte[] data = pending.toByteArray();
            int depth = 0;
            boolean quoted = false;
            // Bytes of multi-byte UTF-8 characters are all 0x80 or more, so they never match the
            // ASCII quote, backslash or braces, and a character split across two reads is rejoined
            // before decoding.
            for (int i = 0; i < data.length; i++) {
                if (quoted) {
                    if (data[i] == '\\') i++;
                    else if (data[i] == '"') quoted = false;
                } else if (data[i] == '"') quoted = true;
                else if (data[i] == '{') depth++;
                else if (data[i] == '}' && --depth == 0) {
                    pending.reset();
                    pending.write(data, i + 1, data.length - i - 1);
                    return new String(data, 0, i + 1, StandardCharsets.UTF_8);
                }
            }
            // No whole object yet: read up to 1024 more bytes and scan again. End of stream throws
            // EOFException, which run handles as a lost link.
            int bytes = in.read(buffer);
            if (bytes < 0) throw new EOFException();
            pending.write(buffer, 0, bytes);
        }
    }
    private void sendsurvey(String response) {
        // Used as the test name when the idlemode value can't be read; the survey starts either
        // way.
        String name = "UNTITLED";
        try {
            JSONObject jsonObject = new JSONObject(response);
            name = jsonObject.getString("idlemode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent serviceIntent = new Intent(context, SurveyService.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        //Called from Idlemode
        serviceIntent.putExtra("testname", name);
        serviceIntent.putExtra("isIndoor", false);
        serviceIntent.putExtra("isSsv", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        Intent startSurvery = new Intent(context, SurveyModeActivity.class);
        startSurvery.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startSurvery.putExtra("testname",name);
        context.startActivity(startSurvery);
    }
    /**
     * Public, so another thread can end the link; closing the socket aborts a read blocked in run
     * with an IOException, which takes its disconnect path. Close errors are ignored and each
     * field is set to null, so a repeat call does nothing and write becomes a no-op.
     */
    public void resetConnection() {
        if (inputStream != null) {
            try {inputStream.close();} catch (Exception ex) {}
            inputStream = null;
        }
        if (outputStream != null) {
            try {outputStream.close();} catch (Exception ex) {}
            outputStream = null;
        }
        if (bluetoothSocket != null) {
            try {bluetoothSocket.close();} catch (Exception ex) {}
            bluetoothSocket = null;
        }
    }
}
