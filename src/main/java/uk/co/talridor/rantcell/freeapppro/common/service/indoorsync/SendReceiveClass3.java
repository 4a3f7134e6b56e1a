/*
 * Runs one Bluetooth link as a thread that reads text messages and acts on each one according to
 * which JSON key its text contains. Depending on that key, a message broadcasts map or survey
 * points and abort flags, opens the campaign or survey screens, starts a test or survey service,
 * or downloads a floor image and saves its placement to preferences. The constructor takes the
 * socket's streams and opens the sync database, and run holds that database until it exits. When a
 * read fails, run broadcasts a NOT CONNECTED state, sets the status in the database to 0 and
 * closes the socket through resetConnection. write sends bytes over the same output stream that
 * resetConnection closes.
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

public class SendReceiveClass3 extends Thread {
    /**
     * resetConnection closes the socket and both streams and sets them to null, and write checks
     * its output stream for null first, so a write after a reset sends nothing.
     */
    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    // Bytes read from the link that do not yet make up a whole message.
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private static final String APP_NAME = "BT";
    /**
     * context sends every broadcast and starts every activity and service; db is opened in the
     * constructor and closed in run's finally block; config is rebuilt for each campaign message
     * and set to null when that message cannot be parsed.
     */
    Context context;
    Database db;
    CampaignConfig config;
    static final int STATE_LISTENING = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECTION_FAILED = 4;
    static final int STATE_MESSAGE_RECEIVED = 5;
    static final int STATE_MESSAGE_RECEIVED_IMG = 6;

    /**
     * If either stream getter throws, the stack trace is printed and that stream stays null; run
     * asks the socket for its input stream again on every pass, so a null inputStream here does
     * not stop reading.
     */
    SendReceiveClass3(BluetoothSocket socket, Context context) {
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
        db = Database.openDatabase(context,"SyncUUIDtable.db");
    }

    /**
     * Reacts only when abortnonstop is true: it clears the Nonstoptest preference and cancels the
     * NonStopTest alarm. A missing key or malformed JSON throws JSONException, which is silently
     * ignored, so nothing changes.
     */
    private void sendnonstopabort(String sendBy) {
        try{
            JSONObject nonstopabort = new JSONObject(sendBy);

            if (nonstopabort.getBoolean("abortnonstop")==true)
            {
                try {
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    prefs.putBoolean("Nonstoptest", false);
                    prefs.apply();
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                    // AlarmManager.cancel removes alarms whose PendingIntent matches this one by
                    // target intent and request code, so only an alarm registered with the same
                    // NonStopTest broadcast and code 7845 is cancelled.
                    Intent intentAlarm = new Intent(context, NonStopTest.class);
                    PendingIntent pendingIntentn = PendingIntent.getBroadcast
                            (context,7845, intentAlarm,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);

                    if (alarmManager!=null)
                    {
                        alarmManager.cancel(pendingIntentn);
                    }
                }catch (Exception e)
                {
                    Log.e("SKIPPED"+e.getMessage());
                }
            }
        } catch (JSONException ex)
        {

        }
    }

    /**
     * Broadcasts a bsabort intent with a true extra only when surveystop is true; false, a missing
     * key or bad JSON sends nothing.
     */
    private void sendsurveyabort(String sendBy) {
        try{
            JSONObject surveyabort = new JSONObject(sendBy);
            if (surveyabort.getBoolean("surveystop")==true)
            {
                try
                {
                    Intent bsurveyabort = new Intent("bsabort");
                    bsurveyabort.putExtra("bsabort",true);
                    context.sendBroadcast(bsurveyabort);
                }
                catch (Exception e)
                {
                    Log.e("SKIPPED"+e.getMessage());
                }
            }
        } catch (JSONException ex)
        {

        }
    }

    /**
     * Both surveylat and surveylong must be present and numeric, or the JSONException is printed
     * and no bsmarkers broadcast goes out. LatLng clamps latitude to the range -90 to 90 and wraps
     * longitude, so a longitude of 190 arrives at receivers as -170.
     */
    private void sendsurveypoints(String sendBy) {
        try{
            JSONObject surveyLatLong = new JSONObject(sendBy);
            LatLng surveypoint = null;

            surveypoint = new LatLng(surveyLatLong.getDouble("surveylat"),surveyLatLong.getDouble("surveylong"));
            try {
                Intent bluetoothsurveypoints = new Intent("bsmarkers");
                bluetoothsurveypoints.putExtra("bsmarkers",surveypoint);
                context.sendBroadcast(bluetoothsurveypoints);

            }catch (Exception e)
            {
                Log.e("SKIPPED"+e.getMessage());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as the survey abort, but it tests abortrequest and broadcasts babort.
     */
    private void sendabortrequest(String sendBy) {
        try{
            JSONObject firstLatLong = new JSONObject(sendBy);
            if (firstLatLong.getBoolean("abortrequest") ==true)
            {
                try
                {
                    Intent bluetoothMarkerabort = new Intent("babort");
                    bluetoothMarkerabort.putExtra("babort",true);
                    context.sendBroadcast(bluetoothMarkerabort);
                }
                catch (Exception e)
                {
                    Log.e("SKIPPED"+e.getMessage());
                }
            }
        } catch (JSONException ex){
        }
    }

    /**
     * Same as the survey point handler, but it reads markerpointslat and markerpointslong and
     * broadcasts the point as bmarkers.
     */
    private void setMarkerPoints(String sendBy) {
        try{
            JSONObject markerpoints = new JSONObject(sendBy);
            LatLng markerPoint = null;

            markerPoint = new LatLng(markerpoints.getDouble("markerpointslat"),markerpoints.getDouble("markerpointslong"));
            try {
                Intent bluetoothMarkerPoints = new Intent("bmarkers");
                bluetoothMarkerPoints.putExtra("bmarkers",markerPoint);
                context.sendBroadcast(bluetoothMarkerPoints);

            }catch (Exception e)
            {
                Log.e("SKIPPED"+e.getMessage());
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * setFirstPoint runs first and catches its own errors, so a message without a first point
     * still starts the campaign. The campaign type is picked by a raw substring search of the
     * whole message text, not by parsed keys: webtestURL is tested before streamUrl, and anything
     * else is treated as a call, SMS, ping, FTP or HTTP campaign.
     */
    private void startOngoingResults(String sendBy) {
        JSONObject ongoingresults = null;
        setFirstPoint(sendBy);
        try {
            ongoingresults =  new JSONObject(sendBy);
            config = new CampaignConfig(context);

            // campaignName, iterations and delay are read with get* in every branch, so if any one
            // is missing a JSONException is thrown, config becomes null and no test starts.
            if (sendBy.contains("webtestURL")==true) {
                config.campaignName = ongoingresults.getString("campaignName");
                config.iterations = ongoingresults.getInt("iterations");
                config.delay = ongoingresults.getInt("delay");
                config.webtestURL = ongoingresults.getString("webtestURL");

            }
            else if (sendBy.contains("streamUrl")==true)
            {
                config.campaignName = ongoingresults.getString("campaignName");
                config.iterations = ongoingresults.getInt("iterations");
                config.delay = ongoingresults.getInt("delay");
                config.streamUrl = ongoingresults.getString("streamUrl");
                // isNull is true both for an absent key and for a JSON null, so streamRes becomes
                // null in either case; videoduration is required.
                config.streamRes = ongoingresults.isNull("streamRes") ? null : ongoingresults.getString("streamRes");
                config.videoduration = ongoingresults.getInt("videoduration");

            }
            else
            {
                //Call Test Campaign
                config.campaignName = ongoingresults.getString("campaignName");
                config.iterations = ongoingresults.getInt("iterations");
                config.delay = ongoingresults.getInt("delay");

                // In this branch the opt* reads give 0 for a missing or non-numeric number and
                // false for a missing boolean, so a call-test message without SMS or FTP fields
                // still builds a config.
                config.callDuration = ongoingresults.optInt("callDuration");

                // A phone number that is absent or JSON null becomes null; any other value is read
                // as a string.
                config.phoneNumber = ongoingresults.isNull("phoneNumber") ? null : ongoingresults.optString("phoneNumber");

                // SMS Test Campaign
                config.smsPhoneNumber = ongoingresults.isNull("smsPhoneNumber") ? null : ongoingresults.getString("smsPhoneNumber");
                config.smsWaitDuration = ongoingresults.optInt("smsWaitDuration");

                // PING Test Campaign
                config.pingHost = ongoingresults.isNull("pingHost") ? null : ongoingresults.getString("pingHost");
                config.pingPacketSize = ongoingresults.optInt("pingPacketSize");

                // FTP Test Campaign
                config.ftpConnections = ongoingresults.optInt("ftpConnections");
                config.ftpFileSize = ongoingresults.optInt("ftpFileSize");
                config.ftpFilePath = ongoingresults.isNull("ftpFilePath") ? null : ongoingresults.getString("ftpFilePath");
                config.ftpServer = ongoingresults.isNull("ftpServer") ? null : ongoingresults.getString("ftpServer");
                config.ftpPassword = ongoingresults.isNull("ftpPassword") ? null : ongoingresults.getString("ftpPassword");
                config.ftpUser = ongoingresults.isNull("ftpUser") ? null : ongoingresults.getString("ftpUser");
                config.ftpStopTime = ongoingresults.optInt("ftpStopTime");

                // HTTP Test Campaign
                config.httpConnections = ongoingresults.optInt("httpConnections");
                config.httpFileSize = ongoingresults.optInt("httpFileSize");
                config.httpServer = ongoingresults.isNull("httpServer") ? null : ongoingresults.getString("httpServer");

                config.httpsavePassword = ongoingresults.optBoolean("httpsavePassword");

                config.httpUploadFileSize = ongoingresults.optInt("httpUploadFileSize");
                config.httpFilePath = ongoingresults.isNull("httpFilePath") ? null : ongoingresults.getString("httpFilePath");
                config.httpUser = ongoingresults.isNull("httpUser") ? null : ongoingresults.getString("httpUser");
                config.httpPassword = ongoingresults.isNull("httpPassword") ? null : ongoingresults.getString("httpPassword");
                config.httpUploadServer = ongoingresults.isNull("httpUploadServer") ? null : ongoingresults.getString("httpUploadServer");
                config.httpStopTime = ongoingresults.optInt("httpStopTime");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A null config makes the next block skip starting the service, the results screen and
            // the nonstop broadcast.
            config = null;
        }

        try{
            if (config!=null){
                // ongoingresults is not null here because config survives only when parsing
                // succeeded. When the nonstop key is missing or null, nonstop mode is left unset.
                if (!ongoingresults.isNull("nonstop"))
                {
                    if (ongoingresults.getBoolean("nonstop")==true)
                    {
                        String name = config.campaignName;

                        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedpreferences.edit();

                        // CampaignName is applied in one edit. A second edit then sets Nonstoptest
                        // and clears NonstoptestRequested; both edits write to the default
                        // preferences file.
                        editor.putString("CampaignName",name);
                        editor.apply();
                        SharedPreferences.Editor prefs = sharedpreferences.edit();
                        prefs.putBoolean("Nonstoptest", true);
                        prefs.putBoolean("NonstoptestRequested", false);
                        prefs.apply();  //  Marks the campaign as running in nonstop mode.
                    }
                }

                // Starts our Call TestService Service
                final Intent nonstopService = new Intent(context, CallTestService.class)
                        .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                        .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);


                // From Android 8.0 a background app must use startForegroundService, and the
                // started service must then call startForeground soon or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(nonstopService);
                } else {
                    context.startService(nonstopService);
                }

                android.util.Log.d("testing", "startTest: "+ "uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG");
                // Opens ongoingresultsactivity for us.
                context.startActivity(new Intent(context, OngoingResultsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));

                // This broadcast goes out whether or not nonstop was requested, but only after the
                // service start and the activity launch have not thrown.
                Intent nonstopint = new Intent("Start nonstop test list");
                context.sendBroadcast(nonstopint);
            }

        }
        catch (Exception e)
        {
            // An exception while starting the service or the activity is printed here, and every
            // step after the failing one is skipped.
            e.printStackTrace();
        }


    }

    /**
     * Writes the static NewCampaignActivity.mLatLong, which is state shared with that activity. If
     * either coordinate is missing, the exception is printed and the earlier value stays.
     */
    private void setFirstPoint(String sendBy)
    {
        try {
            JSONObject firstLatLong = new JSONObject(sendBy);
            NewCampaignActivity.mLatLong = new LatLng(firstLatLong.getDouble("firstpointlat"),firstLatLong.getDouble("firstpointlong"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens NewCampaignActivity in a new task only when newcampaign is true; a false value or a
     * parse error does nothing.
     */
    private void startnewcampaign(String sendBy) {
        try{
            JSONObject newcampaign = new JSONObject(sendBy);
            if (newcampaign.getBoolean("newcampaign")==true)
            {
                Intent intent = new Intent(context, NewCampaignActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of two image sources and then saves the floor's placement to the Indoormap
     * preferences.
     */
    private void setFloor(String sendBy)
    {
        try {
            String serverS3Url = ApplicationSettings.getPref("url_address",null);
            String baseUrl = serverS3Url+ "/service/indoormap";

            JSONObject receivedFloorData = new JSONObject(sendBy);

            // For an email value x, a cImage that contains s3bucket_rantcell:x sends the image
            // details to the indoormap endpoint through DownloadImage; any other cImage is handed
            // to DownloadTask4 as a URL.
            String SF3BUCKETEMAILPART = "s3bucket_rantcell:" + receivedFloorData.getString("email");
            JSONObject imageInformation = new JSONObject();
            imageInformation.put("getImageinformation",true);
            imageInformation.put("cEmail" , receivedFloorData.getString("email"));
            imageInformation.put("cFloorId",receivedFloorData.getString("cFloorId"));
            imageInformation.put("placeName" ,receivedFloorData.getString("sFloor") );
            imageInformation.put("cLat",receivedFloorData.getString("lat"));
            imageInformation.put("cLong",receivedFloorData.getString("long"));
            // cFolderName is optional and is copied only when present and not JSON null; every
            // other key read here is required.
            if(receivedFloorData.isNull("cFolderName")==false)
            {
                imageInformation.put("cFolderName",receivedFloorData.getString("cFolderName"));
            }
            if(receivedFloorData.getString("email")!=null && receivedFloorData.getString("cImage").contains(SF3BUCKETEMAILPART)) {
                DownloadImage downloadImage = new DownloadImage(context);
                downloadImage.execute(baseUrl, imageInformation.toString());
            }
            else
            {
                String imageUrl = receivedFloorData.getString("cImage");
                DownloadTask4 downloadTask = new DownloadTask4(context);
                downloadTask.execute(imageUrl);
            }

            // The download has already been started before these preferences are written. If
            // mapheight, mapwidth or maprotate is not a number, Float.parseFloat throws
            // NumberFormatException, which the JSONException handler does not catch. That
            // exception reaches run's per-message catch, so apply is never called and none of
            // these values are saved.
            SharedPreferences.Editor editor = context.getSharedPreferences("Indoormap", 0).edit();
            editor.putString("latitude", receivedFloorData.getString("lat"));
            editor.putString("longitude", receivedFloorData.getString("long"));
            editor.putFloat("height", Float.parseFloat(receivedFloorData.getString("mapheight")));
            editor.putFloat("width", Float.parseFloat(receivedFloorData.getString("mapwidth")));
            editor.putFloat("bearing", Float.parseFloat(receivedFloorData.getString("maprotate")));
            editor.putString("placename", receivedFloorData.getString("sFloor"));
            editor.putString("floorid", receivedFloorData.getString("cFloorId"));
            editor.putBoolean("defaultimage", true);
            editor.apply();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.getBoolean("IndoorPref", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

        @Override
        public void run() {
            try
            {
                // Sets the status for 3 to 1 before reading; the IOException path sets the same
                // status back to 0.
                db.updateBTStatus(3, 1);
                try
                {
                    // The loop only ends when an exception is thrown.
                    while (true)
                    {
                        inputStream = bluetoothSocket.getInputStream();
                        // The shared pending buffer is passed into every read, so bytes left over
                        // from one read remain available when the next message is assembled.
                        String tempMsg = SendReceiveClass.readMessage(inputStream, pending);
                        // A message that arrives while the socket reports it is not connected is
                        // read and then dropped without being handled.
                        if(bluetoothSocket.isConnected()) {
                            try {
                                Log.e("TEMPMESS "+tempMsg);

                                // The order of these checks decides routing: the first key found
                                // anywhere in the text wins. For example, a message that contains
                                // both cFloorId and campaignName goes only to setFloor, and a
                                // campaign message that mentions markerpoints goes only to
                                // startOngoingResults. An empty message matches no branch.
                                if (!(tempMsg.equals("")) && tempMsg.contains("cFloorId"))
                                {
                                    setFloor(tempMsg);
                                }else if (!(tempMsg.equals("")) && tempMsg.contains("newcampaign"))
                                {
                                    startnewcampaign(tempMsg);
                                }
                                else if (!(tempMsg.equals("")) && tempMsg.contains("campaignName"))
                                {
                                    startOngoingResults(tempMsg);
                                }
                                else if (!(tempMsg.equals("")) && tempMsg.contains("markerpoints"))
                                {
                                    setMarkerPoints(tempMsg);
                                }
                                else if (!(tempMsg.equals("")) && tempMsg.contains("abortrequest"))
                                {
                                    sendabortrequest(tempMsg);
                                }
                                else if (!(tempMsg.equals("")) && tempMsg.contains("idlemode"))
                                {
                                    sendsurvey(tempMsg);
                                }
                                else if (!(tempMsg.equals("")) && tempMsg.contains("surveylat"))
                                {
                                    sendsurveypoints(tempMsg);
                                }
                                else if (!(tempMsg.equals("")) && tempMsg.contains("surveystop"))
                                {
                                    sendsurveyabort(tempMsg);
                                }
                                else if (!(tempMsg.equals("")) && tempMsg.contains("abortnonstop"))
                                {
                                    sendnonstopabort(tempMsg);
                                }
                            } catch (Exception e) {
                                // A failure inside one handler is printed here and the loop goes
                                // on to read the next message.
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (IOException e) {
                    // The disconnected state is sent to three receivers under different actions
                    // and extra keys, and the static IndoorSyncActivity.channel3state is updated,
                    // before the database status is set to 0. This runs ahead of the finally block
                    // that closes the database.
                    Intent intent = new Intent("statusbox3");
                    intent.putExtra("statebox3","NOT CONNECTED");
                    context.sendBroadcast(intent);
                    Intent intent2 = new Intent("statusbox3camp");
                    intent2.putExtra("statebox3","NOT CONNECTED");
                    context.sendBroadcast(intent2);
                    IndoorSyncActivity.channel3state = "NOT CONNECTED";
                    Intent intent3 = new Intent("cstatus3");
                    intent3.putExtra("state3","NOT CONNECTED");
                    context.sendBroadcast(intent3);
                    db.updateBTStatus(3, 0);
                    // Closes the streams and the socket so that write sees null and sends nothing
                    // afterwards.
                    resetConnection();

                }
            }
            catch (Exception e)
            {
                // Any other failure just ends the thread; the database is closed below.
            }
            finally
            {
                // The finally block closes the database on every way out of run, including the
                // silent catch above.
                if (db != null)
                    db.closeDatabase();
            }
        }

        // Sends raw bytes to the connected device.

        public void write(byte[] bytes) {
            // The bytes are flushed after every write. An IOException is printed and not rethrown,
            // so callers get no sign that the send failed.
            try {

                // Copying the field into a local means that if resetConnection sets outputStream
                // to null between the null check and the write, the method still uses the same
                // stream object rather than dereferencing the cleared field.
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
     * Always starts the survey service and opens SurveyModeActivity, even when parsing fails. In
     * that case the test name stays UNTITLED, and the same name goes to both the service and the
     * activity.
     */
    private void sendsurvey(String sendby) {

        String msg = "UNTITLED";
        try {
            JSONObject surveymode = new JSONObject(sendby);
            msg = surveymode.getString("idlemode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent surveyintntservice = new Intent(context, SurveyService.class);
        surveyintntservice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        surveyintntservice.putExtra("testname",msg);
        surveyintntservice.putExtra("isIndoor",false);
        surveyintntservice.putExtra("isSsv",false);
        // On Android 8.0 and later the service has to be started as a foreground service, as with
        // the campaign service above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(surveyintntservice);
        } else {
            context.startService(surveyintntservice);
        }

        Intent surveyActivity = new Intent(context, SurveyModeActivity.class);
        surveyActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        surveyActivity.putExtra("testname",msg);
        context.startActivity(surveyActivity);

    }

    /**
     * Closes the input stream, the output stream and then the socket, ignores any close error and
     * sets each field to null. A second call finds every field null and does nothing.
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
}
